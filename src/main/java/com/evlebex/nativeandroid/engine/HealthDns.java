/*
 * Decides whether a reply to the client's fixed 17-byte probe, a query for the root's NS records,
 * counts as healthy. The query bytes and response header are checked first, then the response's
 * question, and then every record is walked with a name reader that accepts only backward
 * pointers. A malformed reply throws an IOException with the message HEALTH_DNS_MALFORMED. A
 * well-formed reply that lacks a root NS answer or reports an error returns false.
 */
package com.evlebex.nativeandroid.engine;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Strict acceptor for this client's fixed health-check probe. */
public final class HealthDns {
    private record Name(String value, int end) {
    }

    private static IOException invalid() {
        return new IOException("HEALTH_DNS_MALFORMED");
    }

    /**
     * Walk is bounded by the seen set and 128 hops; a negative offset cannot arise because pointer
     * targets are masked to 14 bits.
     */
    private static Name name(byte[] packet, int offset) throws IOException {
        Set<Integer> seen = new HashSet<>();
        List<String> labels = new ArrayList<>();
        int end = -1;
        int wire = 0;
        for (int hop = 0; hop < 128; hop++) {
            if (offset >= packet.length || !seen.add(offset)) {
                throw invalid();
            }
            int length = packet[offset++] & 0xff;
            if (length == 0) {
                return new Name(String.join(".", labels).toLowerCase(Locale.ROOT),
                        end < 0 ? offset : end);
            }
            if ((length & 0xc0) == 0xc0) {
                if (offset >= packet.length) {
                    throw invalid();
                }
                if (end < 0) {
                    end = offset + 1;
                }
                // offset - 1 is the pointer's first byte, so the check below passes only targets
                // strictly before the pointer.
                int target = ((length & 0x3f) << 8) | (packet[offset] & 0xff);
                // Only backward pointers are accepted.
                if (target >= offset - 1) {
                    throw invalid();
                }
                offset = target;
                continue;
            }
            // Labels over 63 bytes, labels past the packet and names whose labels plus length
            // bytes exceed 254 are rejected.
            if (length > 63 || offset + length > packet.length || wire + length + 1 > 254) {
                throw invalid();
            }
            for (int i = 0; i < length; i++) {
                int c = packet[offset + i] & 0xff;
                if (c <= 0x20 || c >= 0x7f || c == '.') {
                    throw invalid();
                }
            }
            labels.add(new String(packet, offset, length, StandardCharsets.US_ASCII));
            offset += length;
            wire += length + 1;
        }
        throw invalid();
    }

    public static boolean healthy(byte[] query, byte[] response) throws IOException {
        // The query must be the 12-byte header, the root name as one zero byte, type 2 and class
        // 1. The response must echo its id, have QR set with zero opcode (top five bits of byte 2
        // equal to 0x80), and hold one question.
        if (query.length != 17 || response.length < 17 || response.length > 4096
                || !Arrays.equals(Arrays.copyOfRange(query, 12, 17),
                        new byte[]{0, 0, 2, 0, 1})
                || IpPacket.u16(query, 0) != IpPacket.u16(response, 0)
                || (response[2] & 0xf8) != 0x80
                || IpPacket.u16(response, 4) != 1) {
            throw invalid();
        }
        Name q = name(response, 12);
        int offset = q.end;
        // The response's question must also be the root with type 2 and class 1.
        if (!q.value.isEmpty() || offset + 4 > response.length
                || IpPacket.u16(response, offset) != 2
                || IpPacket.u16(response, offset + 2) != 1) {
            throw invalid();
        }
        offset += 4;
        int records = IpPacket.u16(response, 6) + IpPacket.u16(response, 8)
                + IpPacket.u16(response, 10);
        // Each section is capped at 128 records, so at most 384 records are walked.
        if (IpPacket.u16(response, 6) > 128 || IpPacket.u16(response, 8) > 128
                || IpPacket.u16(response, 10) > 128) {
            throw invalid();
        }
        boolean nsAnswer = false;
        boolean extendedRcode = false;
        for (int i = 0; i < records; i++) {
            Name name = name(response, offset);
            offset = name.end;
            if (offset + 10 > response.length) {
                throw invalid();
            }
            int type = IpPacket.u16(response, offset);
            int clazz = IpPacket.u16(response, offset + 2);
            int length = IpPacket.u16(response, offset + 8);
            long ttl = IpPacket.u32(response, offset + 4);
            offset += 10;
            if (offset + length > response.length) {
                throw invalid();
            }
            // Every NS record in any section must hold exactly one non-empty name, but only a
            // root-owned class-1 NS record in the answer section counts.
            if (type == 2) {
                Name nameServer = name(response, offset);
                if (nameServer.end != offset + length || nameServer.value.isEmpty()) {
                    throw invalid();
                }
                if (i < IpPacket.u16(response, 6) && name.value.isEmpty() && clazz == 1) {
                    nsAnswer = true;
                }
            }
            // The top byte of an OPT record's TTL holds the upper bits of the extended response
            // code, so any nonzero value marks failure.
            if (type == 41 && (ttl >>> 24) != 0) {
                extendedRcode = true;
            }
            offset += length;
        }
        if (offset != response.length) {
            throw invalid();
        }
        // Also requires a zero response code in the low four bits of byte 3 and the TC bit (0x02
        // of byte 2) clear.
        return nsAnswer && !extendedRcode && (response[3] & 0x0f) == 0 && (response[2] & 2) == 0;
    }

    private HealthDns() {
    }
}
