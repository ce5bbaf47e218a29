/*
 * Implements the TLS 1.3 key schedule on top of HMAC-based HKDF. expandRaw and expand build every
 * derived secret, derive hashes a transcript into the label context, and Schedule chains them from
 * an X25519 shared secret (made by shared) to handshake and then application traffic secrets.
 * Records turns one traffic secret into an AEAD key and IV, then seals or opens records with a
 * nonce built from a per-record sequence. Decoder, Message, vector and Cursor frame and parse
 * handshake bytes. The overloads without a suite use 0x1301, and an unknown suite makes hashSize
 * throw before any key or record cryptography runs.
 */
package com.evlebex.nativeandroid.engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** TLS 1.3 key schedule, record protection and handshake framing helpers. */
public final class Tls13 {
    /**
     * Cipher suite codes; 0x1303 is written inline and selects ChaCha20-Poly1305 in Records.
     */
    private static final int AES_128_GCM = 0x1301;
    private static final int AES_256_GCM = 0x1302;

    /**
     * Returns the hash length in bytes: 32 selects SHA-256 and 48 selects SHA-384 everywhere in
     * this class, and any other code throws.
     */
    public static int hashSize(int suite) throws GeneralSecurityException {
        switch (suite) { case AES_128_GCM: case 0x1303: return 32; case AES_256_GCM: return 48; default: throw new GeneralSecurityException("TLS_CIPHER_SUITE"); }
    }

    private static String macAlgorithm(int suite) throws GeneralSecurityException { return hashSize(suite) == 48 ? "HmacSHA384" : "HmacSHA256"; }

    /**
     * Like the other suite-less overloads, this falls back to 0x1301, so it hashes with SHA-256.
     */
    public static byte[] digest(byte[] value) throws GeneralSecurityException { return digest(value, AES_128_GCM); }

    public static byte[] digest(byte[] value, int suite) throws GeneralSecurityException {
        return MessageDigest.getInstance(hashSize(suite) == 48 ? "SHA-384" : "SHA-256").digest(value);
    }

    /**
     * Plain HMAC; Schedule also uses it as HKDF-Extract, passing the salt as key and the input
     * keying material as message.
     */
    public static byte[] hmac(byte[] key, byte[] value, String algorithm) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key, algorithm));
        return mac.doFinal(value);
    }

    /** HKDF-Expand of an already extracted pseudorandom key. */
    public static byte[] expandRaw(byte[] secret, byte[] info, int length) throws GeneralSecurityException {
        return expandRaw(secret, info, length, AES_128_GCM);
    }

    public static byte[] expandRaw(byte[] secret, byte[] info, int length, int suite) throws GeneralSecurityException {
        // The cap is 255 hash blocks because the block counter is a single byte; a length of 0
        // skips the loop and returns an empty array.
        if (length < 0 || length > hashSize(suite) * 255) throw new GeneralSecurityException("");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] previous = new byte[0];
        // Each block is HMAC(secret, previous block || info || counter), with counter starting at
        // 1; e.g. 48 bytes under SHA-256 takes two 32-byte blocks, the second cut to 16 bytes.
        for (int counter = 1; output.size() < length; ++counter) {
            byte[] current = hmac(secret, IpPacket.join(previous, info, new byte[]{(byte) counter}), macAlgorithm(suite));
            // Wipes the prior block once it has been fed into the next HMAC; previous starts
            // empty, so the first fill does nothing.
            java.util.Arrays.fill(previous, (byte) 0);
            output.write(current, 0, Math.min(current.length, length - output.size()));
            previous = current;
        }
        // The final block is wiped too; only the bytes already copied into output survive.
        java.util.Arrays.fill(previous, (byte) 0);
        return output.toByteArray();
    }

    /** HKDF-Expand-Label with the "tls13 " label prefix, using the suite's hash. */
    public static byte[] expand(byte[] secret, String label, byte[] context, int length) throws GeneralSecurityException {
        return expand(secret, label, context, length, AES_128_GCM);
    }

    public static byte[] expand(byte[] secret, String label, byte[] context, int length, int suite) throws GeneralSecurityException {
        byte[] fullLabel = ("tls13 " + label).getBytes(StandardCharsets.US_ASCII);
        if (fullLabel.length > 255 || context.length > 255) throw new GeneralSecurityException("TLS_LABEL");
        // info is a 2-byte big-endian output length, a 1-byte label length, the prefixed label, a
        // 1-byte context length and the context; the check above keeps both one-byte lengths from
        // overflowing.
        byte[] info = IpPacket.join(new byte[]{(byte) (length >>> 8), (byte) length, (byte) fullLabel.length}, fullLabel, new byte[]{(byte) context.length}, context);
        return expandRaw(secret, info, length, suite);
    }

    public static byte[] derive(byte[] secret, String label, byte[] messages) throws GeneralSecurityException {
        return derive(secret, label, messages, AES_128_GCM);
    }

    public static byte[] derive(byte[] secret, String label, byte[] messages, int suite) throws GeneralSecurityException {
        // The context is the hash of the messages and the output is one hash length, so the result
        // can feed the next HKDF step; empty messages give the hash of empty input.
        return expand(secret, label, digest(messages, suite), hashSize(suite), suite);
    }

    /** Compute one side's TLS Finished verify data over the handshake messages so far, which it hashes. */
    public static byte[] finished(byte[] trafficSecret, byte[] transcript) throws GeneralSecurityException {
        return finished(trafficSecret, transcript, AES_128_GCM);
    }

    public static byte[] finished(byte[] trafficSecret, byte[] transcript, int suite) throws GeneralSecurityException {
        // The finished key comes from the traffic secret with an empty context, then keys an HMAC
        // of the transcript hash; the finally block wipes the key even if hashing throws.
        byte[] finishedKey = expand(trafficSecret, "finished", new byte[0], hashSize(suite), suite);
        try {
            return hmac(finishedKey, digest(transcript, suite), macAlgorithm(suite));
        } finally {
            java.util.Arrays.fill(finishedKey, (byte) 0);
        }
    }

    /** Encode a big-endian vector with a 1..3 byte length prefix. */
    public static byte[] vector(byte[] body, int lengthBytes) throws IOException {
        // The body must fit the prefix, e.g. under 65536 bytes with 2 length bytes; a 300-byte
        // body then gets prefix 0x01 0x2C.
        if (lengthBytes < 1 || lengthBytes > 3 || body.length >= (1 << (8 * lengthBytes))) throw new IOException("WIRE_SIZE");
        byte[] length = new byte[lengthBytes];
        for (int i = 0; i < lengthBytes; ++i) length[i] = (byte) (body.length >>> (8 * (lengthBytes - i - 1)));
        return IpPacket.join(length, body);
    }

    public static byte[] publicRaw(PublicKey key) throws GeneralSecurityException {
        byte[] encoded = key.getEncoded();
        // Only a 44-byte encoding is accepted, and its last 32 bytes are the raw key that shared
        // later rebuilds by prepending a fixed 12-byte header.
        if (encoded.length != 44) throw new GeneralSecurityException("X25519_KEY");
        return java.util.Arrays.copyOfRange(encoded, 12, 44);
    }

    /** X25519 shared secret, rejecting wrong-length public input and an all-zero result. */
    public static byte[] shared(PrivateKey privateKey, byte[] publicRaw) throws GeneralSecurityException {
        if (publicRaw.length != 32) throw new GeneralSecurityException("X25519_KEY");
        // Wraps the 32 raw bytes in a fixed 12-byte header so KeyFactory can parse them as an
        // X.509 encoding.
        PublicKey publicKey = KeyFactory.getInstance("XDH").generatePublic(new X509EncodedKeySpec(IpPacket.join(new byte[]{0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x6e, 0x03, 0x21, 0x00}, publicRaw)));
        KeyAgreement agreement = KeyAgreement.getInstance("XDH");
        agreement.init(privateKey);
        agreement.doPhase(publicKey, true);
        byte[] output = agreement.generateSecret();
        int all = 0;
        // ORs every byte without stopping early, so the result is 0 only when all bytes are 0.
        for (byte item : output) all |= item;
        if (all == 0) throw new GeneralSecurityException("X25519_ZERO");
        return output;
    }

    private Tls13() { }

    /** Handshake secret with the client and server handshake traffic secrets. */
    public record Schedule(byte[] handshake, byte[] clientHandshake, byte[] serverHandshake, int suite) {
        public static Schedule make(byte[] shared, byte[] helloTranscript) throws GeneralSecurityException { return make(shared, helloTranscript, AES_128_GCM); }

        /**
         * early is HKDF-Extract over zero-filled salt and input of one hash length; its "derived"
         * secret, whose context hashes no messages, salts the extract of the shared secret. Both
         * handshake traffic secrets hash the same hello transcript. early and derived are wiped,
         * while handshake stays in the record for application.
         */
        public static Schedule make(byte[] shared, byte[] helloTranscript, int suite) throws GeneralSecurityException {
            byte[] zeros = new byte[hashSize(suite)];
            byte[] early = hmac(zeros, zeros, macAlgorithm(suite));
            byte[] derived = derive(early, "derived", new byte[0], suite);
            try {
                byte[] handshake = hmac(derived, shared, macAlgorithm(suite));
                return new Schedule(handshake,
                        derive(handshake, "c hs traffic", helloTranscript, suite),
                        derive(handshake, "s hs traffic", helloTranscript, suite), suite);
            } finally {
                java.util.Arrays.fill(early, (byte) 0); java.util.Arrays.fill(derived, (byte) 0);
            }
        }

        /** Derive the client and server application traffic secrets. */
        public byte[][] application(byte[] transcript) throws GeneralSecurityException {
            // Repeats the "derived" step from the handshake secret, extracts the master secret
            // with zero-filled input, and returns {client, server} traffic secrets over the
            // transcript; derived and master are wiped before returning.
            byte[] derived = derive(handshake, "derived", new byte[0], suite);
            byte[] master = hmac(derived, new byte[hashSize(suite)], macAlgorithm(suite));
            try {
                return new byte[][]{derive(master, "c ap traffic", transcript, suite), derive(master, "s ap traffic", transcript, suite)};
            } finally {
                java.util.Arrays.fill(derived, (byte) 0); java.util.Arrays.fill(master, (byte) 0);
            }
        }
    }

    /** Bounded AEAD record layer keyed by one TLS traffic secret. */
    public static final class Records implements AutoCloseable {
        private final int suite;
        /**
         * secret is kept so update can derive the next one; key and iv come from it, and clear
         * wipes all three together.
         */
        private byte[] secret, key, iv;
        /**
         * Shared by seal and open: each advances it only on success, and init resets it to 0.
         */
        private long sequence;
        private boolean closed;
        /**
         * One cached instance per mode, re-initialised with a fresh nonce for every record; clear
         * and a tag failure drop them, so the next record builds a new one.
         */
        private Cipher encryptCipher, decryptCipher;
        public Records(byte[] initialSecret) throws GeneralSecurityException { this(initialSecret, AES_128_GCM); }
        /**
         * hashSize runs first so an unknown suite throws before any field is set.
         */
        public Records(byte[] initialSecret, int suite) throws GeneralSecurityException { hashSize(suite); this.suite = suite; init(initialSecret); }

        private void init(byte[] initialSecret) throws GeneralSecurityException {
            if (initialSecret.length != hashSize(suite)) throw new GeneralSecurityException("TLS_SECRET");
            // Key and IV are derived before clear runs, so a failing expand leaves the previous
            // state usable; 0x1301 gets a 16-byte key and the other suites 32 bytes.
            byte[] newKey = expand(initialSecret, "key", new byte[0], suite == AES_128_GCM ? 16 : 32, suite), newIv = expand(initialSecret, "iv", new byte[0], 12, suite);
            // The secret is cloned, so the caller may wipe its own array afterwards.
            clear(); secret = initialSecret.clone(); key = newKey; iv = newIv; sequence = 0;
        }
        private void clear() { encryptCipher = null; decryptCipher = null; if (secret != null) java.util.Arrays.fill(secret, (byte) 0); if (key != null) java.util.Arrays.fill(key, (byte) 0); if (iv != null) java.util.Arrays.fill(iv, (byte) 0); }
        /**
         * After close, every seal, open and update throws through requireOpen.
         */
        @Override public synchronized void close() { closed = true; clear(); }
        private void requireOpen() throws GeneralSecurityException { if (closed) throw new GeneralSecurityException("TLS_RECORDS_CLOSED"); }

        private Cipher cipher(int mode, byte[] aad) throws GeneralSecurityException {
            requireOpen();
            // Refuses to build a nonce once the counter has reached -1, the all-ones value, before
            // it could wrap back to 0.
            if (sequence == -1) throw new GeneralSecurityException("TLS_SEQUENCE");
            byte[] nonce = iv.clone();
            // XORs the big-endian sequence into the last 8 IV bytes; e.g. sequence 1 flips only
            // the low bit of nonce[11].
            for (int i = 0; i < 8; ++i) nonce[11 - i] ^= (byte) (sequence >>> (8 * i));
            Cipher cached = mode == Cipher.ENCRYPT_MODE ? encryptCipher : decryptCipher;
            // Both AEADs here carry a 16-byte tag, which the length arithmetic in seal and open
            // relies on.
            Cipher created = cached == null ? Cipher.getInstance(suite == 0x1303 ? "ChaCha20-Poly1305" : "AES/GCM/NoPadding") : cached;
            if (mode == Cipher.ENCRYPT_MODE) encryptCipher = created; else decryptCipher = created;
            if (suite == 0x1303) created.init(mode, new SecretKeySpec(key, "ChaCha20"), new IvParameterSpec(nonce));
            else created.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            // The AAD is the 5-byte record header, so any change to the header fails
            // authentication.
            created.updateAAD(aad);
            return created;
        }

        public synchronized byte[] seal(byte[] body, int innerType, int padding) throws GeneralSecurityException {
            requireOpen();
            // The long cast keeps a huge padding value from overflowing the sum, which limits
            // body, type byte and padding to 16385 bytes.
            if (((innerType != 21 && innerType != 22 && innerType != 23) || body.length > 16384 || padding < 0 || (long) body.length + padding + 1 > 16385)) throw new GeneralSecurityException("TLS_RECORD_SIZE");
            // copyOf zero-fills the tail, so the plaintext is the body, one type byte, then
            // padding zeros.
            byte[] plaintext = java.util.Arrays.copyOf(body, body.length + 1 + padding);
            plaintext[body.length] = (byte) innerType;
            // The header length counts the tag; e.g. a 100-byte body with no padding gives 101
            // plaintext bytes, length 117 and a 122-byte record.
            int recordLength = plaintext.length + 16;
            byte[] aad = new byte[]{23, 3, 3, (byte) (recordLength >>> 8), (byte) recordLength};
            byte[] sealed = IpPacket.join(aad, cipher(Cipher.ENCRYPT_MODE, aad).doFinal(plaintext));
            // The sequence advances only after doFinal succeeds.
            ++sequence;
            return sealed;
        }

        public synchronized Message open(byte[] record) throws GeneralSecurityException {
            requireOpen();
            // The 22-byte minimum is header, tag and type byte, and the header length must match
            // the bytes that follow; 16645 is 5 + 16384 + 256.
            if (record.length < 5 + 16 + 1 || record[0] != 23 || record[1] != 3 || record[2] != 3 || IpPacket.u16(record, 3) != record.length - 5 || record.length > 16645) {
                throw new GeneralSecurityException("TLS_RECORD");
            }
            byte[] plaintext;
            try {
                plaintext = cipher(Cipher.DECRYPT_MODE, java.util.Arrays.copyOf(record, 5)).doFinal(record, 5, record.length - 5);
            } catch (AEADBadTagException exception) {
                decryptCipher = null;
                boolean freshCipher = true;
                try {
                    byte[] diagnosticPlaintext = cipher(Cipher.DECRYPT_MODE, java.util.Arrays.copyOf(record, 5)).doFinal(record, 5, record.length - 5);
                    java.util.Arrays.fill(diagnosticPlaintext, (byte) 0);
                } catch (GeneralSecurityException ignored) {
                    freshCipher = false;
                } finally { decryptCipher = null; }
                throw new RecordAuthenticationException(suite, sequence, record.length, freshCipher, exception);
            }
            int end = plaintext.length;
            while (end > 0 && plaintext[end - 1] == 0) --end;
            // All-zero plaintext leaves end at 0 and is rejected here.
            if (end < 1 || (plaintext[end - 1] != 21 && plaintext[end - 1] != 22 && plaintext[end - 1] != 23) || end - 1 > 16384) throw new GeneralSecurityException("TLS_INNER");
            ++sequence;
            return new Message(plaintext[end - 1] & 0xff, java.util.Arrays.copyOf(plaintext, end - 1));
        }

        /** Advance to the next traffic secret and restart the record sequence. */
        public synchronized void update() throws GeneralSecurityException {
            requireOpen();
            // The next secret is Expand-Label("traffic upd") of one hash length; init clones it,
            // so this copy is wiped, and the sequence restarts at 0.
            byte[] next = expand(secret, "traffic upd", new byte[0], hashSize(suite), suite);
            try { init(next); } finally { java.util.Arrays.fill(next, (byte) 0); }
        }
    }

    /** Record authentication failure carrying only suite, sequence, record size and retry outcome. */
    public static final class RecordAuthenticationException extends AEADBadTagException {
        public final int suite;
        public final long sequence;
        public final int recordBytes;
        /**
         * True when the retry on a newly created cipher authenticated the same record.
         */
        public final boolean freshCipherVerified;
        private RecordAuthenticationException(int suite, long sequence, int recordBytes, boolean freshCipherVerified,
            AEADBadTagException cause) {
            super("TLS_RECORD_AUTHENTICATION");
            this.suite = suite;
            this.sequence = sequence;
            this.recordBytes = recordBytes;
            this.freshCipherVerified = freshCipherVerified;
            initCause(cause);
        }
        public String diagnosticCode() {
            // The sequence is printed unsigned, so the full 64-bit range appears without a minus
            // sign.
            return "TLS_AUTH_SUITE_" + suite + "_SEQ_" + Long.toUnsignedString(sequence)
                + "_BYTES_" + recordBytes + "_FRESH_" + freshCipherVerified;
        }
    }

    public record Message(int type, byte[] body) {
        public byte[] encoded() throws IOException {
            // The header is the type plus a 3-byte big-endian length; bodies over 0x40000 bytes
            // are refused, the same limit Decoder enforces.
            if (body.length > 0x40000) throw new IOException("TLS_HANDSHAKE_SIZE");
            return IpPacket.join(new byte[]{(byte) type, (byte) (body.length >>> 16), (byte) (body.length >>> 8), (byte) body.length}, body);
        }
    }

    /** Reassembles complete handshake messages from a byte stream. */
    public static final class Decoder {
        /**
         * Holds bytes of a not-yet-complete message between append calls; incomplete is true while
         * any are left.
         */
        private byte[] pending = new byte[0];
        public boolean incomplete() { return pending.length != 0; }
        public List<Message> append(byte[] bytes) throws IOException {
            // Rejects before joining when buffered plus new bytes exceed one maximal message with
            // its 4-byte header.
            if (pending.length + (long) bytes.length > 4 + 0x40000L) throw new IOException("TLS_HANDSHAKE_SIZE");
            pending = IpPacket.join(pending, bytes);
            ArrayList<Message> messages = new ArrayList<>();
            int offset = 0;
            while (pending.length - offset >= 4) {
                // Reads the 3-byte length at offsets 1..3; e.g. header 1, 0, 1, 0 gives type 1 and
                // a 256-byte body.
                int length = ((pending[offset + 1] & 0xff) << 16) | IpPacket.u16(pending, offset + 2);
                if (length > 0x40000) throw new IOException("TLS_HANDSHAKE_SIZE");
                // A partial message ends the loop and waits in pending for the next append.
                if (pending.length - offset < 4 + length) break;
                messages.add(new Message(pending[offset] & 0xff, java.util.Arrays.copyOfRange(pending, offset + 4, offset + 4 + length)));
                offset += 4 + length;
            }
            pending = java.util.Arrays.copyOfRange(pending, offset, pending.length);
            return messages;
        }
    }

    /** Bounds-checked wire reader; numbers are read big-endian. */
    public static final class Cursor {
        /**
         * take checks bounds against pos before every read.
         */
        public int pos;
        public final byte[] bytes;
        public Cursor(byte[] bytes) { this.bytes = bytes; }
        public int remaining() { return bytes.length - pos; }
        public byte[] take(int count) throws IOException {
            // A negative or oversized count throws without moving pos.
            if (count < 0 || count > remaining()) throw new IOException("WIRE_TRUNCATED");
            byte[] value = java.util.Arrays.copyOfRange(bytes, pos, pos + count);
            pos += count;
            return value;
        }
        public int number(int bytesCount) throws IOException {
            int value = 0;
            // Big-endian; e.g. bytes 0x01 0x2C give 300.
            for (byte item : take(bytesCount)) value = (value << 8) | (item & 0xff);
            return value;
        }
        /**
         * Reads a lengthBytes-wide length prefix, then that many bytes.
         */
        public byte[] vector(int lengthBytes) throws IOException { return take(number(lengthBytes)); }
        public void end() throws IOException { if (remaining() != 0) throw new IOException("WIRE_TRAILING"); }
    }
}
