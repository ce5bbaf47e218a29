package com.evlebex.nativeandroid.engine;

import java.security.SecureRandom;
import java.util.Arrays;

/** Long-header probe with a reserved version, and recognition of the matching version negotiation reply. */
public final class QuicPing {
    private final byte[] destination, source;
    public QuicPing() { this(random(), random()); }
    public QuicPing(byte[] destination, byte[] source) {
        // Exactly 8 bytes each, matching the length bytes request() writes.
        if (destination.length != 8 || source.length != 8) throw new IllegalArgumentException("QUIC_CID");
        this.destination = destination.clone(); this.source = source.clone();
    }
    private static byte[] random() { byte[] value = new byte[8]; new SecureRandom().nextBytes(value); return value; }

    /** 1200-byte zero-padded packet carrying version 0x0a0a0a0a and both 8-byte connection IDs. */
    public byte[] request() {
        // 0xc0 sets the long-header and fixed bits; bytes 1 to 4 hold the version.
        byte[] packet = new byte[1200]; packet[0] = (byte) 0xc0;
        java.util.Arrays.fill(packet, 1, 5, (byte) 0x0a);
        packet[5] = 8; System.arraycopy(destination, 0, packet, 6, 8);
        packet[14] = 8; System.arraycopy(source, 0, packet, 15, 8);
        return packet;
    }

    /** True for a version negotiation packet echoing our connection IDs that lists version 1 or 0x6b3343cf
     *  and does not list the reserved version we sent. */
    public boolean accepts(byte[] packet) {
        // A version negotiation reply is a long header whose version field is zero.
        if (packet.length < 7 || (packet[0] & 0x80) == 0 || packet[1] != 0 || packet[2] != 0 || packet[3] != 0 || packet[4] != 0) return false;
        int at = 5, local = packet[at++] & 0xff;
        // The reply's destination ID must echo our source ID, and each ID must leave a byte after
        // it.
        if (local > 20 || at + local >= packet.length || !java.util.Arrays.equals(source, java.util.Arrays.copyOfRange(packet, at, at + local))) return false;
        at += local; int remote = packet[at++] & 0xff;
        if (remote > 20 || at + remote >= packet.length || !java.util.Arrays.equals(destination, java.util.Arrays.copyOfRange(packet, at, at + remote))) return false;
        at += remote;
        // The rest must be whole 4-byte versions; an empty list yields false.
        if ((packet.length - at) % 4 != 0) return false;
        boolean supported = false;
        while (at < packet.length) {
            int value = (packet[at] & 0xff) << 24 | (packet[at + 1] & 0xff) << 16 | (packet[at + 2] & 0xff) << 8 | packet[at + 3] & 0xff;
            if (value == 0x0a0a0a0a) return false; if (value == 1 || value == 0x6b3343cf) supported = true; at += 4;
        }
        return supported;
    }
}
