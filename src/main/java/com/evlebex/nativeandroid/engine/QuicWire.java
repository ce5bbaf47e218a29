/*
 * Encodes and decodes QUIC version 1 packets: variable-length integers, long and short headers,
 * packet and header protection, and Retry integrity tags. Received data flows through header(),
 * which locates one packet inside a datagram, then open(), which removes header protection,
 * recovers the full packet number from the largest one seen so far and decrypts the payload with a
 * Keys instance. Sending goes through seal(), which builds the header, encrypts, and then applies
 * header protection in that order. Keys come from initial() for the first packets, from a traffic
 * secret, or from update() for the next key phase.
 */
package com.evlebex.nativeandroid.engine;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Small QUIC v1 wire coder. */
public final class QuicWire {
    static final int DATAGRAM_FRAME_LIMIT = 1120;
    /**
     * Largest value a 62-bit variable-length integer can hold.
     */
    public static final long MAX_INTEGER = (1L << 62) - 1;
    private QuicWire() {}

    /**
     * Big-endian bytes with the two top bits of the first byte giving the size; for example 300
     * (0x012c) needs two bytes and becomes 0x41 0x2c.
     */
    public static byte[] integer(long value) throws IOException {
        if (value < 0 || value > MAX_INTEGER) throw new IOException("QUIC_INTEGER");
        int size = value < 64 ? 1 : value < 16384 ? 2 : value < 1 << 30 ? 4 : 8;
        byte[] out = new byte[size];
        for (int index = size - 1; index >= 0; index--) { out[index] = (byte) value; value >>>= 8; }
        out[0] |= (size == 1 ? 0 : size == 2 ? 1 : size == 4 ? 2 : 3) << 6;
        return out;
    }

    public static byte[] values(long... values) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (long value : values) output.write(integer(value));
        return output.toByteArray();
    }

    /**
     * Reads a byte array from a movable position; every read checks the bytes left and throws
     * EOFException on truncation, leaving pos where the failing read began.
     */
    public static final class Cursor {
        public final byte[] bytes; public int pos;
        public Cursor(byte[] bytes) { this.bytes = bytes; }
        public int remaining() { return bytes.length - pos; }
        public byte[] take(int count) throws IOException {
            if (count < 0 || count > remaining()) throw new EOFException("QUIC_TRUNCATED");
            byte[] result = Arrays.copyOfRange(bytes, pos, pos + count); pos += count; return result;
        }
        public int octet() throws IOException {
            if (remaining() == 0) throw new EOFException("QUIC_TRUNCATED"); return bytes[pos++] & 0xff;
        }
        public long integer() throws IOException {
            // The two top bits choose 1, 2, 4 or 8 bytes, so extra is 0, 1, 3 or 7; 0x41 0x2c
            // reads back as 300.
            int first = octet(); long value = first & 0x3f; int extra = (1 << (first >>> 6)) - 1;
            for (int i = 0; i < extra; i++) value = value << 8 | octet(); return value;
        }
        public byte[] vector(int maximum) throws IOException {
            // The length is checked against the caller's limit before take() checks it against the
            // bytes left, so the int cast cannot overflow.
            long length = integer(); if (length > maximum) throw new IOException("QUIC_VECTOR_LIMIT");
            return take((int) length);
        }
    }

    public static final class Keys {
        public final byte[] secret;
        public final byte[] key;
        public final byte[] iv;
        public final byte[] hp;

        /**
         * The payload key, IV and header protection key are each derived from the secret through
         * Tls13.expand with its own label and an empty context.
         */
        public Keys(byte[] secret) throws GeneralSecurityException {
            this.secret = secret.clone();
            key = Tls13.expand(secret, "quic key", new byte[0], 16);
            iv = Tls13.expand(secret, "quic iv", new byte[0], 12);
            hp = Tls13.expand(secret, "quic hp", new byte[0], 16);
        }
        /** Next key phase; the header protection key is carried over unchanged. */
        public Keys update() throws GeneralSecurityException {
            // A new 32-byte secret is expanded from the current one; its own hp is then
            // overwritten, because header protection keeps the same key across phases.
            Keys keys = new Keys(Tls13.expand(secret, "quic ku", new byte[0], 32));
            System.arraycopy(hp, 0, keys.hp, 0, hp.length); return keys;
        }
        /**
         * Encrypting the 16-byte sample with the hp key gives the mask whose first byte hides the
         * low header bits and next four bytes hide the packet number.
         */
        private byte[] mask(byte[] sample) throws GeneralSecurityException {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hp, "AES")); return cipher.doFinal(sample);
        }
        private byte[] crypt(int mode, long number, byte[] aad, byte[] body) throws GeneralSecurityException {
            // The packet number is XORed big-endian into the last eight IV bytes, so number 1
            // flips only the lowest bit of the final byte.
            byte[] nonce = iv.clone(); for (int i = 0; i < 8; i++) nonce[nonce.length - 1 - i] ^= (byte) (number >>> (8 * i));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            // In decrypt mode a wrong key or altered packet makes doFinal throw, which open()
            // passes on.
            cipher.updateAAD(aad); return cipher.doFinal(body);
        }
    }

    public static Keys initial(byte[] destinationIdentifier, boolean client) throws GeneralSecurityException {
        byte[] salt = hex("38762cf7f55934b34d179ae6a4c80cadccbb7f0a");
        // The destination connection ID is HMAC'd under a fixed salt; the client or server label
        // then picks which direction's secret is expanded.
        byte[] initial = Tls13.hmac(salt, destinationIdentifier, "HmacSHA256");
        return new Keys(Tls13.expand(initial, client ? "client in" : "server in", new byte[0], 32));
    }

    public static byte[] hex(String value) {
        // Two hex characters make each byte; an odd trailing character is dropped and a non-hex
        // pair throws NumberFormatException.
        byte[] output = new byte[value.length() / 2];
        for (int i = 0; i < output.length; i++) output[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        return output;
    }

    public static long packetNumber(long encoded, int length, long largest) throws IOException {
        // The decoded number is placed within half a window of largest + 1; with largest 250, a
        // one-byte encoded 3 gives candidate 3, and since 3 + 128 <= 251 it becomes 259.
        long expected = largest + 1, window = 1L << (8 * length), half = window / 2;
        long mask = window - 1, candidate = (expected & ~mask) | encoded;
        if (candidate + half <= expected && candidate < MAX_INTEGER - window) candidate += window;
        else if (candidate > expected + half && candidate >= window) candidate -= window;
        if (candidate > MAX_INTEGER) throw new IOException("QUIC_PACKET_NUMBER"); return candidate;
    }

    public static final record Header(int level, int start, int pnOffset, int end, byte[] destination, byte[] source,
            byte[] token, boolean retry, boolean negotiation) {}

    /**
     * Returns where the packet number starts and where the packet ends, so a caller can parse a
     * following coalesced packet by calling again at end.
     */
    public static Header header(byte[] data, int start, int localDestinationLength) throws IOException {
        Cursor cursor = new Cursor(data); cursor.pos = start; int first = cursor.octet();
        if ((first & 0x80) == 0) {
            if ((first & 0x40) == 0) throw new IOException("QUIC_FIXED_BIT");
            // Short headers carry no connection ID length, so the caller gives its own ID length;
            // the packet runs to the end of the datagram at level 2.
            return new Header(2, start, cursor.pos + localDestinationLength, data.length, cursor.take(localDestinationLength), new byte[0], new byte[0], false, false);
        }
        int version = cursor.octet()<<24 | cursor.octet()<<16 | cursor.octet()<<8 | cursor.octet();
        int destinationLength = cursor.octet(); if (destinationLength > 20) throw new IOException("QUIC_CID");
        byte[] destination = cursor.take(destinationLength); int sourceLength = cursor.octet(); if (sourceLength > 20) throw new IOException("QUIC_CID");
        byte[] source = cursor.take(sourceLength);
        // Version 0 marks version negotiation, returned with level -1 before the fixed bit and
        // type are looked at.
        if (version == 0) return new Header(-1, start, cursor.pos, data.length, destination, source, new byte[0], false, true);
        if (version != 1 || (first & 0x40) == 0) throw new IOException("QUIC_VERSION");
        int packetType = (first >>> 4) & 3;
        // Type 3 is Retry, which has no length field, so the rest of the datagram is returned
        // untouched.
        if (packetType == 3) return new Header(-1, start, cursor.pos, data.length, destination, source, new byte[0], true, false);
        if (packetType == 1) throw new IOException("QUIC_UNEXPECTED_EARLY_DATA");
        byte[] token = packetType == 0 ? cursor.vector(4096) : new byte[0];
        // The length covers packet number and payload; at least 20 bytes are needed for open() to
        // take a sample, and it may not run past the datagram.
        long length = cursor.integer(); if (length < 20 || length > cursor.remaining()) throw new IOException("QUIC_PACKET_LENGTH");
        int pnOffset = cursor.pos;
        // Level 0 is Initial and level 1 is Handshake; type 1 was rejected above.
        int level = packetType == 0 ? 0 : 1;
        return new Header(level, start, pnOffset, pnOffset + (int) length, destination, source, token, false, false);
    }

    public static final record Opened(long number, byte[] payload, int first) {}
    public static Opened open(byte[] datagram, Header header, Keys keys, long largest) throws Exception {
        int pnRelative = header.pnOffset - header.start; byte[] packet = Arrays.copyOfRange(datagram, header.start, header.end);
        // The sample always starts four bytes after the packet number's start, whatever its real
        // length.
        if (pnRelative + 4 + 16 > packet.length) throw new IOException("QUIC_HEADER_SAMPLE");
        byte[] mask = keys.mask(Arrays.copyOfRange(packet, pnRelative + 4, pnRelative + 20));
        // Long headers protect the low four bits and short headers the low five, which include the
        // key phase bit.
        packet[0] ^= (byte) (mask[0] & ((packet[0] & 0x80) != 0 ? 0x0f : 0x1f));
        int length = (packet[0] & 3) + 1, first = packet[0] & 0xff;
        // After unmasking, the reserved bits must be zero: bits 0x0c on long headers and 0x18 on
        // short ones.
        if (((packet[0] & 0x80) != 0 && (packet[0] & 0x0c) != 0) || ((packet[0] & 0x80) == 0 && (packet[0] & 0x18) != 0)) throw new IOException("QUIC_RESERVED_BITS");
        // The packet number bytes are unmasked in place, so the copied prefix used as AAD below is
        // the unprotected header.
        long encoded = 0; for (int i = 0; i < length; i++) encoded = (encoded << 8) | (packet[pnRelative + i] ^= mask[1 + i]) & 0xff;
        long number = packetNumber(encoded, length, largest); int payloadOffset = pnRelative + length;
        // first is the unprotected first byte, from which a caller can read bits such as the key
        // phase.
        return new Opened(number, keys.crypt(Cipher.DECRYPT_MODE, number, Arrays.copyOf(packet, payloadOffset), Arrays.copyOfRange(packet, payloadOffset, packet.length)), first);
    }

    public static byte[] seal(int type, byte[] destination, byte[] source, byte[] token, long number, boolean keyPhase, byte[] payload, Keys keys) throws Exception {
        if (number < 0 || number > MAX_INTEGER || destination.length > 20 || source.length > 20) throw new IOException("QUIC_PACKET_NUMBER");
        byte[] plaintext = payload.clone(); byte[] header;
        // Initial packets are padded to 1200 bytes; the header length depends on the payload length, so retry a few times.
        for (int attempt = 0; ; attempt++) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Short header with fixed bit and a 4-byte packet number length; keyPhase sets bit
            // 0x04.
            if (type == 2) { output.write(0x43 | (keyPhase ? 0x04 : 0)); output.write(destination); }
            else {
                // Long header for Initial (type 0) or Handshake (any other type), version 1
                // written as four bytes, then the destination ID length.
                output.write(0xc0 | (type == 0 ? 0x00 : 0x20) | 0x03); output.write(new byte[]{0,0,0,1,(byte) destination.length});
                output.write(destination); output.write(source.length); output.write(source);
                if (type == 0) { output.write(integer(token.length)); output.write(token); }
                // The length field counts the 4-byte packet number, the plaintext and the 16-byte
                // GCM tag.
                output.write(integer(plaintext.length + 4 + 16));
            }
            // The packet number is always sent in four bytes, matching the length bits 0x03
            // written in the first byte.
            byte[] encodedNumber = new byte[4]; IpPacket.put32(encodedNumber, 0, (int) number); output.write(encodedNumber);
            header = output.toByteArray(); int padding = type == 0 ? 1200 - header.length - plaintext.length - 16 : 0;
            // Padding grows the plaintext, which can lengthen the length field and shift the
            // total, so the loop rebuilds until the Initial packet is exactly 1200 bytes or the
            // payload alone already exceeds that.
            if (padding == 0 || type != 0 || (padding < 0 && plaintext.length == payload.length)) break;
            if (attempt > 2) throw new IOException("QUIC_INITIAL_SIZE");
            // A negative padding after earlier growth shrinks the plaintext back, but never below
            // the original payload.
            plaintext = Arrays.copyOf(plaintext, Math.max(payload.length, plaintext.length + padding));
        }
        byte[] packet = IpPacket.join(header, keys.crypt(Cipher.ENCRYPT_MODE, number, header, plaintext));
        int offset = header.length - 4;
        // The sample is taken from the ciphertext four bytes after the packet number, the same
        // place open() reads it.
        byte[] mask = keys.mask(Arrays.copyOfRange(packet, offset + 4, offset + 20));
        packet[0] ^= (byte) (mask[0] & (type == 2 ? 0x1f : 0x0f));
        for (int i = 0; i < 4; i++) packet[offset + i] ^= mask[1 + i];
        return packet;
    }

    public static boolean retryValid(byte[] original, byte[] datagram) throws Exception {
        // Shortest possible Retry: one type byte, four version bytes, two zero-length connection
        // ID length bytes and a 16-byte tag.
        if (datagram.length < 23) return false;
        byte[] tag = Arrays.copyOfRange(datagram, datagram.length - 16, datagram.length);
        byte[] packetWithoutTag = Arrays.copyOf(datagram, datagram.length - 16);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex("be479947cc73f43fb75d8a5364ef1a5a"), "AES"),
            new GCMParameterSpec(128, hex("461599d35d632bf2239825bb")));
        // The AAD is a pseudo-packet: the original destination ID prefixed by its length, then the
        // Retry packet without its tag.
        cipher.updateAAD(IpPacket.join(new byte[]{(byte) original.length}, original, packetWithoutTag));
        // GCM over an empty plaintext yields only the tag, compared with the received one by
        // MessageDigest.isEqual.
        return MessageDigest.isEqual(cipher.doFinal(new byte[0]), tag);
    }

}
