/*
 * Turns raw traffic counters into charged per-direction totals and formats byte counts and
 * percentages for display.
 */
package com.evlebex.nativeandroid.domain;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

public final class TrafficFormat {
    public record ChargedDirections(BigInteger upload, BigInteger download) {}

    public static ChargedDirections processCharge(long rawUp, long rawDown) {
        BigInteger up = BigInteger.valueOf(Math.max(0, rawUp));
        BigInteger down = BigInteger.valueOf(Math.max(0, rawDown));
        BigInteger raw = up.add(down);
        if (raw.signum() == 0) return new ChargedDirections(BigInteger.ZERO, BigInteger.ZERO);
        // The charge is 2.2 times raw, truncated, and split in proportion with the remainder going
        // to download: up 3, down 7 gives charged 22, up 22*3/10 = 6, down 16; negative inputs
        // count as zero.
        BigInteger charged = raw.multiply(BigInteger.valueOf(22)).divide(BigInteger.TEN);
        BigInteger chargedUp = charged.multiply(up).divide(raw);
        return new ChargedDirections(chargedUp, charged.subtract(chargedUp));
    }
    /**
     * Dividing by 1024 is exact in BigDecimal; "1536" becomes 1.5 KiB, while negative or
     * non-integer text gives "—".
     */
    public static String bytes(String text){try{BigDecimal v=new BigDecimal(new BigInteger(text));if(v.signum()<0)return"—";String[] u={"B","KiB","MiB","GiB","TiB","PiB","EiB"};int i=0;while(v.compareTo(BigDecimal.valueOf(1024))>=0&&i<u.length-1){v=v.divide(BigDecimal.valueOf(1024));i++;}return v.setScale(i==0?0:2,RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()+" "+u[i];}catch(RuntimeException e){return"—";}}
    /**
     * Rounds down and clamps to 0..100: part 1 of total 3 gives 33; a non-positive total or
     * unparsable text gives 0.
     */
    public static int percent(String part,String total){try{BigDecimal t=new BigDecimal(total);if(t.signum()<=0)return 0;return new BigDecimal(part).multiply(BigDecimal.valueOf(100)).divide(t,0,RoundingMode.DOWN).max(BigDecimal.ZERO).min(BigDecimal.valueOf(100)).intValue();}catch(RuntimeException e){return 0;}}
    private TrafficFormat(){}
}
