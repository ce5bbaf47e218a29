/*
 * Parses, checks and rebuilds DNS messages held as raw byte arrays. Client queries are checked and
 * rebuilt as minimal fresh queries or error replies, and IPv4 and IPv6 addresses are read from
 * responses that match a query. Every parser walks the wire format with the private name reader.
 * That reader follows compression pointers and returns a lowercase dotted name plus the offset
 * just past the name where it is stored. Record sections are walked in order, and each walk
 * requires the records to end exactly at the packet's end. Malformed input throws an IOException
 * with the message DNS_MESSAGE, except in failure and matches, which return null and false
 * instead.
 */
package com.evlebex.nativeandroid.engine;

import com.evlebex.nativeandroid.domain.GeoRules;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class DnsMessage {
    private static final int HEADER_BYTES = 12;

    private static IOException invalid() {
        return new IOException("DNS_MESSAGE");
    }

    /**
     * value is the lowercase dotted name, empty for the root; end is the offset just past the name
     * where it sits in the packet, not where a pointer led.
     */
    private record Name(String value, int end) {
    }

    /**
     * The seen set rejects any offset visited twice, so pointer loops fail, and 128 hops bound the
     * walk. Example: bytes 3 'w' 'w' 'w' 0 at offset 12 give "www" with end 17.
     */
    private static Name name(byte[] packet, int offset) throws IOException {
        StringBuilder value = new StringBuilder();
        Set<Integer> seen = new HashSet<>();
        int end = -1;
        int wire = 0;
        for (int hop = 0; hop < 128; hop++) {
            if (offset < 0 || offset >= packet.length || !seen.add(offset)) {
                throw invalid();
            }
            int length = packet[offset++] & 0xff;
            if (length == 0) {
                return new Name(value.toString().toLowerCase(Locale.ROOT), end < 0 ? offset : end);
            }
            if ((length & 0xc0) == 0xc0) {
                // Compression pointer: the name ends after the first pointer.
                if (offset >= packet.length) {
                    throw invalid();
                }
                if (end < 0) {
                    // offset points at the pointer's second byte here, so offset + 1 is just past
                    // the two-byte pointer; only the first pointer sets end.
                    end = offset + 1;
                }
                // The low six bits of the first byte and the whole second byte form a 14-bit
                // absolute offset; targets before or after the pointer are both accepted, and
                // loops are caught by seen.
                offset = ((length & 0x3f) << 8) | (packet[offset] & 0xff);
                continue;
            }
            // Besides labels over 63 bytes, this rejects the unused length prefixes 0x40 to 0xbf,
            // labels running past the packet, and names whose labels plus length bytes pass 254,
            // so with the closing zero the name is at most 255 bytes.
            if (length > 63 || offset + length > packet.length || wire + length + 1 > 254) {
                throw invalid();
            }
            if (value.length() > 0) {
                value.append('.');
            }
            for (int i = 0; i < length; i++) {
                int c = packet[offset++] & 0xff;
                // Only printable ASCII other than space and dot is allowed, so the dotted result
                // splits back into the same labels.
                if (c <= 0x20 || c >= 0x7f || c == '.') {
                    throw invalid();
                }
                value.append((char) c);
            }
            wire += length + 1;
        }
        throw invalid();
    }

    /**
     * flags is the whole second 16-bit header word; the class is not kept because question
     * requires it to be 1.
     */
    public record Question(int id, String name, int type, int flags) {
    }

    public static Question question(byte[] packet, boolean response) throws IOException {
        // Requires 12 to 4096 bytes, the QR bit (0x80 of byte 2) equal to response, zero opcode
        // bits (0x78), and exactly one question.
        if (packet.length < HEADER_BYTES || packet.length > 4096
                || ((packet[2] & 0x80) != 0) != response || (packet[2] & 0x78) != 0
                || IpPacket.u16(packet, 4) != 1) {
            throw invalid();
        }
        Name name = name(packet, HEADER_BYTES);
        if (name.end + 4 > packet.length) {
            throw invalid();
        }
        // A non-root name must be accepted by GeoRules.domain, and the question class must be 1.
        if ((!name.value.isEmpty() && GeoRules.domain(name.value) == null)
                || IpPacket.u16(packet, name.end + 2) != 1) {
            throw invalid();
        }
        return new Question(IpPacket.u16(packet, 0), name.value, IpPacket.u16(packet, name.end),
                IpPacket.u16(packet, 2));
    }

    /**
     * Writes uncompressed length-prefixed labels ended by a zero byte; the empty string gives just
     * the zero byte. Empty labels, as in "a..b" or a leading dot, throw, but String.split drops
     * trailing empty strings, so a trailing dot is accepted.
     */
    private static byte[] encodedName(String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!name.isEmpty()) {
            for (String label : name.split("\\.")) {
                byte[] bytes = label.getBytes(StandardCharsets.US_ASCII);
                if (bytes.length == 0 || bytes.length > 63) {
                    throw invalid();
                }
                out.write(bytes.length);
                out.write(bytes, 0, bytes.length);
            }
        }
        out.write(0);
        return out.toByteArray();
    }

    /**
     * Accepts only a query with no answer or authority records and at most 16 additional records,
     * checks each additional record, and builds a new query from the parsed question instead of
     * copying the input.
     */
    public static byte[] sanitize(byte[] query) throws IOException {
        Question question = question(query, false);
        if (IpPacket.u16(query, 6) != 0 || IpPacket.u16(query, 8) != 0
                || IpPacket.u16(query, 10) > 16) {
            throw invalid();
        }
        // The name is read again because Question does not keep its end; the 4 skips the type and
        // class.
        int offset = name(query, HEADER_BYTES).end + 4;
        boolean dnssec = false;
        boolean opt = false;
        for (int i = 0; i < IpPacket.u16(query, 10); i++) {
            Name name = name(query, offset);
            offset = name.end;
            if (offset + 10 > query.length) {
                throw invalid();
            }
            int type = IpPacket.u16(query, offset);
            int length = IpPacket.u16(query, offset + 8);
            if (offset + 10 + length > query.length) {
                throw invalid();
            }
            // An OPT record (type 41) must be the only one and be owned by the root, and byte
            // offset+5, the version byte of its TTL field, must be zero; the top bit of the next
            // byte is the DO flag.
            if (type == 41) {
                if (opt || !name.value.isEmpty() || query[offset + 5] != 0) {
                    throw invalid();
                }
                dnssec = (query[offset + 6] & 0x80) != 0;
                opt = true;
            }
            offset += 10 + length;
        }
        if (offset != query.length) {
            throw invalid();
        }
        byte[] header = new byte[HEADER_BYTES];
        IpPacket.put16(header, 0, question.id);
        // Only RD (0x0100) and CD (0x0010) survive, so input flags 0x0130 become 0x0110.
        IpPacket.put16(header, 2, question.flags & 0x0110);
        header[5] = 1;
        // ARCOUNT is 1 only when the new OPT record is appended; every other additional record,
        // including any EDNS options, is dropped.
        header[11] = (byte) (dnssec ? 1 : 0);
        byte[] tail = new byte[4];
        IpPacket.put16(tail, 0, question.type);
        tail[3] = 1;
        // EDNS0 OPT record: 1232-byte payload with the DO bit set.
        byte[] addition = dnssec
                ? new byte[]{0, 0, 41, 4, (byte) 0xd0, 0, 0, (byte) 0x80, 0, 0, 0}
                : new byte[0];
        // The lowercased name from question is re-encoded without compression.
        return IpPacket.join(header, encodedName(question.name), tail, addition);
    }

    /**
     * Builds a one-question query with RD set, class 1 and every other count zero; it throws only
     * for an empty or over-long label.
     */
    public static byte[] query(int id, String name, int type) throws IOException {
        byte[] header = new byte[HEADER_BYTES];
        IpPacket.put16(header, 0, id);
        header[2] = 1;
        header[5] = 1;
        byte[] tail = new byte[4];
        IpPacket.put16(tail, 0, type);
        tail[3] = 1;
        return IpPacket.join(header, encodedName(name), tail);
    }

    /**
     * Sets QR and replaces the response code with 2 (server failure) on the sanitized query,
     * keeping RD, CD and any OPT record; a query that fails sanitizing gives null.
     */
    public static byte[] failure(byte[] query) {
        try {
            byte[] response = sanitize(query);
            response[2] = (byte) (0x80 | response[2]);
            response[3] = (byte) ((response[3] & 0xf0) | 2);
            return response;
        } catch (IOException ignored) {
            return null;
        }
    }

    public static boolean matches(byte[] query, byte[] response) {
        try {
            Question q = question(query, false);
            Question a = question(response, true);
            // Class is not compared because question already requires 1 on both sides.
            return q.id == a.id && q.name.equals(a.name) && q.type == a.type;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * begin and end bound the record data inside the response.
     */
    private record Resource(String owner, int type, int clazz, long ttl, int begin, int end) {
    }

    public record Address(byte[] value, long ttl) {
    }

    public static List<Address> addresses(byte[] query, byte[] response) throws IOException {
        if (!matches(query, response)) {
            throw invalid();
        }
        Question q = question(response, true);
        // A truncated reply (TC, 0x0200) or any nonzero response code gives an empty list rather
        // than an exception.
        if ((q.flags & 0x020f) != 0) {
            return List.of();
        }
        int answers = IpPacket.u16(response, 6);
        int records = answers + IpPacket.u16(response, 8) + IpPacket.u16(response, 10);
        // All three sections are walked so the records must fill the packet exactly, but only
        // answer-section records are kept.
        if (records > 256) {
            throw invalid();
        }
        int offset = name(response, HEADER_BYTES).end + 4;
        List<Resource> all = new ArrayList<>();
        for (int i = 0; i < records; i++) {
            Name name = name(response, offset);
            offset = name.end;
            if (offset + 10 > response.length) {
                throw invalid();
            }
            Resource record = new Resource(name.value, IpPacket.u16(response, offset),
                    IpPacket.u16(response, offset + 2),
                    Integer.toUnsignedLong(IpPacket.u32(response, offset + 4)),
                    offset + 10, offset + 10 + IpPacket.u16(response, offset + 8));
            if (record.end > response.length) {
                throw invalid();
            }
            if (i < answers) {
                all.add(record);
            }
            offset = record.end;
        }
        if (offset != response.length) {
            throw invalid();
        }
        // Each class-1 CNAME must hold exactly one name that passes GeoRules.domain, and a second
        // CNAME for the same owner must name the same target. putIfAbsent runs only when both
        // earlier checks pass, since && binds tighter than ||.
        Map<String, Resource> cnames = new HashMap<>();
        for (Resource record : all) {
            if (record.type == 5 && record.clazz == 1) {
                Name target = name(response, record.begin);
                if (target.end != record.end
                        || GeoRules.domain(target.value) == null
                        || cnames.putIfAbsent(record.owner, record) != null
                                && !name(response, cnames.get(record.owner).begin).value.equals(target.value)) {
                    throw invalid();
                }
            }
        }
        Map<String, Long> valid = new HashMap<>();
        String current = q.name;
        long allowed = 3600;
        // Records each name reached from the question, with the smallest TTL so far, starting at
        // 3600. A repeated name means a loop; at most 32 hops are followed. Example: a CNAME b at
        // TTL 60, b CNAME c at TTL 600 gives a:3600, b:60, c:60.
        for (int hop = 0; hop < 33; hop++) {
            if (valid.putIfAbsent(current, allowed) != null) {
                throw invalid();
            }
            Resource next = cnames.get(current);
            if (next == null) {
                break;
            }
            if (hop == 32) {
                throw invalid();
            }
            allowed = Math.min(allowed, next.ttl);
            current = name(response, next.begin).value;
        }
        List<Address> addresses = new ArrayList<>();
        for (Resource record : all) {
            // A records need 4 data bytes and AAAA records 16, and any name in the chain may own
            // them, not only its last one.
            if (record.clazz == 1 && valid.containsKey(record.owner)
                    && (record.type == 1 && record.end - record.begin == 4
                            || record.type == 28 && record.end - record.begin == 16)) {
                // With c's A record at TTL 300 this is min(3600, min(300, 60)) = 60; a result of
                // zero drops the address.
                long ttl = Math.min(3600, Math.min(record.ttl, valid.get(record.owner)));
                if (ttl > 0) {
                    addresses.add(new Address(Arrays.copyOfRange(response, record.begin, record.end), ttl));
                }
            }
        }
        return addresses;
    }
}
