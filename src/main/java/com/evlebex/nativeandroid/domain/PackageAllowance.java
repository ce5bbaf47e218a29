/*
 * Converts a decimal byte-count string into a GiB figure scaled to economy-node equivalents, and
 * builds a package name carrying that figure.
 */
package com.evlebex.nativeandroid.domain;

import java.math.BigInteger;
import java.util.Locale;

public final class PackageAllowance {
    public static final String CATEGORY = "套餐额度 · 以经济线路等值为准";
    public static final String NOTE = "所示为经济节点等值额度。";

    public static String amount(String usageBytes) {
        if (!usageBytes.matches("[0-9]{1,128}")) throw new IllegalArgumentException("USAGE_COUNT");
        var usage = new BigInteger(usageBytes);
        // The result is floor(usage × 250 / 2^30) in hundredths of a GiB, so 2^30 bytes gives 250,
        // shown as "2.5 GiB".
        var centi = usage.multiply(BigInteger.valueOf(250)).divide(BigInteger.ONE.shiftLeft(30));
        if (usage.signum() > 0 && centi.signum() == 0) return "不足 0.01 GiB";
        var parts = centi.divideAndRemainder(BigInteger.valueOf(100));
        // Trailing zeros are trimmed: a remainder of 50 gives "5", and 0 gives "" with no decimal
        // point.
        var hundredths = String.format(Locale.ROOT, "%02d", parts[1].intValue()).replaceAll("0+$", "");
        return parts[0] + (hundredths.isEmpty() ? "" : "." + hundredths) + " GiB";
    }

    public static String name(String personalName, String normalUsageBytes) {
        // Strips a trailing amount such as "100 GiB" from the name before appending the computed
        // one.
        return personalName.replaceFirst("(?i)\\s*[\\d,.]+\\s*(?:标准\\s*)?GiB\\s*$", "").trim()
                + " " + amount(normalUsageBytes) + "（经济节点折算）";
    }

    private PackageAllowance() {}
}
