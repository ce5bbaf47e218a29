/*
 * Opens a REALITY-authenticated TLS 1.3 client session on an already connected socket, then
 * carries application bytes over it. The constructor runs handshake. It sends a ClientHello whose
 * session ID is sealed with a key derived from the server's X25519 key. It then checks the
 * ServerHello and the encrypted server flight, and requires the leaf certificate to carry an HMAC
 * keyed by that same derived secret. After that, send and receive frame data as TLS records, until
 * directRead or directWrite switches a direction to raw socket bytes. Writes, including KeyUpdate
 * replies sent from receive, are serialized on the writing lock.
 */
package com.evlebex.nativeandroid.engine;

import com.evlebex.nativeandroid.domain.Ed25519Verifier;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Client side of an XTLS REALITY connection over TLS 1.3.
public final class RealityStream implements java.io.Closeable {
    private final Socket socket;
    private final java.io.InputStream input;
    /**
     * When true, the client Finished flight is kept in initialFlightPrefix and goes out in the
     * same socket write as the first send.
     */
    private final boolean coalesceInitialRequest;
    // Volatile so close() is seen by threads blocked in reads or writes.
    private volatile boolean closed;
    private final OutputStream output;
    private final Object writing = new Object();
    /**
     * Application-traffic record protection, set only when the handshake completes; close releases
     * it.
     */
    private Tls13.Records write;
    private Tls13.Records read;
    /**
     * Reassembles post-handshake messages from receive, which may be split across records, across
     * calls.
     */
    private final Tls13.Decoder post = new Tls13.Decoder();
    private boolean readEnded;
    private boolean writeEnded;
    /**
     * Once set, that direction bypasses TLS framing and uses raw socket bytes.
     */
    private boolean directRead;
    private boolean directWrite;
    private byte[] initialFlightPrefix;
    private int negotiatedCipherSuite;
    /**
     * Stays "native" unless a handshake completes, which replaces it with
     * ClientHelloProfile.name(profile).
     */
    private String handshakeProfile = "native";

    public int negotiatedCipherSuite() { return negotiatedCipherSuite; }
    public String handshakeProfile() { return handshakeProfile; }

    /**
     * A null cipher suite means any suite the server selects is accepted.
     */
    public RealityStream(Socket active, String server, byte[] key, String shortId) throws Exception {
        this(active, server, key, shortId, "", null);
    }

    public RealityStream(
        Socket active,
        String server,
        byte[] key,
        String shortId,
        String profile,
        Integer cipherSuite
    ) throws Exception { this(active, server, key, shortId, profile, cipherSuite, false); }

    /**
     * The only way to get a stream whose client Finished waits for the first send.
     */
    static RealityStream forInitialRequest(
        Socket active,
        String server,
        byte[] key,
        String shortId,
        String profile,
        Integer cipherSuite
    ) throws Exception { return new RealityStream(active, server, key, shortId, profile, cipherSuite, true); }

    private RealityStream(
        Socket active,
        String server,
        byte[] key,
        String shortId,
        String profile,
        Integer cipherSuite,
        boolean coalesceInitialRequest
    ) throws Exception {
        this.coalesceInitialRequest = coalesceInitialRequest;
        socket = active;
        // Every read goes through this buffer, so handshake records and later direct reads share
        // one byte position.
        input = new java.io.BufferedInputStream(active.getInputStream(), 65_536);
        output = active.getOutputStream();
        // A failed handshake closes the socket before the exception propagates, so no half-open
        // stream escapes the constructor.
        try { handshake(server, key, shortId, profile, cipherSuite); } catch (Exception error) { close(); throw error; }
    }

    private static IOException failure(String reason) { return new IOException(reason); }
    private static byte[] random(int bytes) { byte[] output = new byte[bytes]; new SecureRandom().nextBytes(output); return output; }
    private static byte[] ext(int type, byte[] body) throws IOException { return IpPacket.join(new byte[] { (byte) (type >>> 8), (byte) type }, Tls13.vector(body, 2)); }

    // The session ID is the AEAD seal of version, timestamp and short ID. Its key comes from
    // HKDF-SHA256 over ECDH(server X25519 key, ephemeral X25519 key) with client random [0,20)
    // as salt and "REALITY" as info; client random [20,32) is the AEAD nonce.
    private static Hello hello(String server, byte[] publicKey, String shortId, String profile, Integer cipherSuite) throws Exception {
        // Server must be a DNS-style host name of at most 253 characters, with alphanumeric labels
        // of up to 63 characters that may contain inner hyphens. shortId must be 0 to 16 hex
        // digits taken in pairs.
        if (server.isEmpty() || server.length() > 253 || !server.matches("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*") ||
            publicKey.length != 32 || !shortId.matches("([0-9a-fA-F]{2}){0,8}"))
            throw failure("REALITY_OPTIONS");
        byte[] clientRandom = random(32);
        X25519Key key = X25519Key.generate();
        byte[] auth = null;
        try {
            byte[] shared = key.shared(publicKey);
            try {
                auth = Tls13.expandRaw(Tls13.hmac(java.util.Arrays.copyOf(clientRandom, 20),
                    shared, "HmacSHA256"), "REALITY".getBytes(StandardCharsets.US_ASCII), 32);
            } finally { java.util.Arrays.fill(shared, (byte) 0); }
            byte[] message = ClientHelloProfile.hello(server, clientRandom, key.publicRaw(), profile, cipherSuite);
            // Layout of the 16 plaintext bytes: bytes 0 to 2 are 1, 1, 0, byte 3 is 0, bytes 4 to
            // 7 hold the epoch seconds cut to 32 bits, and bytes 8 to 15 hold the short ID
            // zero-padded. For example, "a1b2" sets byte 8 to 0xa1 and byte 9 to 0xb2.
            byte[] plain = new byte[16];
            plain[0] = 1;
            plain[1] = 1;
            IpPacket.put32(plain, 4, (int) Instant.now().getEpochSecond());
            for (int i = 0; i < shortId.length(); i += 2) plain[8 + i / 2] = (byte)
                Integer.parseInt(shortId.substring(i, i + 2), 16);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(auth, "AES"),
                new GCMParameterSpec(128, java.util.Arrays.copyOfRange(clientRandom, 20, 32)));
            // The AAD is the whole ClientHello as ClientHelloProfile built it, before its session
            // ID bytes are overwritten below.
            cipher.updateAAD(message);
            byte[] identity = cipher.doFinal(plain);
            // The 16 plaintext bytes plus the 16-byte GCM tag give 32 bytes. Offset 39 is the
            // 4-byte handshake header plus the 2-byte version, the 32-byte random and the 1-byte
            // session ID length.
            System.arraycopy(identity, 0, message, 39, 32);
            return new Hello(message, identity, auth, key);
        } catch (Throwable error) {
            if (auth != null) java.util.Arrays.fill(auth, (byte) 0);
            key.close();
            throw error;
        }
    }

    /**
     * Reads entries made of a 2-byte type and a 2-byte-length body until the input is used up, so
     * empty input gives an empty map. A repeated type is rejected.
     */
    public static Map<Integer, byte[]> extensions(byte[] data) throws IOException {
        Tls13.Cursor cursor = new Tls13.Cursor(data);
        Map<Integer, byte[]> output = new HashMap<>();
        while (cursor.remaining() > 0)
            if (output.put(cursor.number(2), cursor.vector(2)) != null) throw failure("TLS_DUPLICATE_EXTENSION");
        return output;
    }

    /**
     * The record type byte is left to callers. 16,640 is the TLS 1.3 ciphertext limit of 16,384
     * plus 256.
     */
    private byte[] record() throws IOException {
        byte[] header = exact(input, 5);
        int length = IpPacket.u16(header, 3);
        if (header[1] != 3 || header[2] != 3 || length > 16_640) throw failure("TLS_RECORD_HEADER");
        byte[] output = java.util.Arrays.copyOf(header, 5 + length);
        exact(input, output, 5, length);
        return output;
    }

    /**
     * Loops because read may return fewer bytes than asked. EOF before length bytes throws
     * EOFException, while length 0 returns an empty array.
     */
    public static byte[] exact(java.io.InputStream input, int length) throws IOException {
        byte[] output = new byte[length];
        exact(input, output, 0, length);
        return output;
    }

    private static void exact(java.io.InputStream input, byte[] output, int offset, int length) throws IOException {
        int position = offset, end = offset + length;
        for (; position < end; ) {
            int read = input.read(output, position, end - position);
            if (read < 0) throw new java.io.EOFException("STREAM_TRUNCATED");
            position += read;
        }
    }

    private void handshake(String server, byte[] publicKey, String shortId, String profile, Integer cipherSuite) throws Exception {
        Hello client = hello(server, publicKey, shortId, profile, cipherSuite);
        int suite;
        try {
            // Record type 22 (handshake) with legacy version 3,1 and a 2-byte big-endian length.
            output.write(IpPacket.join(new byte[] {22, 3, 1, (byte) (client.message.length >>> 8), (byte) client.message.length}, client.message));
            output.flush();
            Tls13.Decoder decoder = new Tls13.Decoder();
            Tls13.Message serverHello = null;
            // The ServerHello may span up to 8 plaintext records. It must arrive alone and end
            // exactly at a record boundary, so any later message bytes in those records fail the
            // handshake.
            for (int attempt = 0; attempt < 8 && serverHello == null; attempt++) {
                byte[] record = record();
                if (record[0] != 22) throw failure("TLS_EXPECTED_HELLO");
                List<Tls13.Message> messages = decoder.append(Arrays.copyOfRange(record, 5, record.length));
                if (messages.isEmpty()) continue;
                if (messages.size() != 1 || decoder.incomplete()) throw failure("TLS_HELLO_BOUNDARY");
                serverHello = messages.get(0);
            }
            if (serverHello == null || serverHello.type() != 2) throw failure("TLS_HELLO_MISSING");
            Tls13.Cursor parsed = new Tls13.Cursor(serverHello.body());
            if (parsed.number(2) != 0x0303) throw failure("TLS_VERSION");
            // A server random equal to the SHA-256 of "HelloRetryRequest" marks a
            // HelloRetryRequest, which this client cannot answer.
            if (java.util.Arrays.equals(parsed.take(32), Tls13.digest("HelloRetryRequest".getBytes(StandardCharsets.US_ASCII))))
                throw failure("TLS_RETRY_UNSUPPORTED");
            // The server must echo the sealed session ID; anything else means it did not answer
            // this ClientHello.
            if (!Arrays.equals(parsed.vector(1), client.identity)) throw failure("TLS_SERVER_SELECTION");
            suite = parsed.number(2);
            Tls13.hashSize(suite);
            // If a suite was requested, the server must pick it. The compression method must be 0.
            if ((cipherSuite != null && suite != cipherSuite) || parsed.number(1) != 0)
                throw failure("TLS_SERVER_SELECTION");
            Map<Integer, byte[]> values = extensions(parsed.vector(2));
            parsed.end();
            // The extensions must be exactly supported_versions (43), naming TLS 1.3 as 3,4, and
            // key_share (51).
            if (!Arrays.equals(values.get(43), new byte[] {3, 4}) ||
                !values.keySet().equals(Set.of(43, 51))) throw failure("TLS_SERVER_EXTENSIONS");
            Tls13.Cursor shareCursor = new Tls13.Cursor(values.get(51));
            // Group 29 is x25519, whose public key is 32 bytes.
            if (shareCursor.number(2) != 29) throw failure("TLS_KEY_GROUP");
            byte[] serverPublic = shareCursor.vector(2); shareCursor.end();
            if (serverPublic.length != 32) throw failure("TLS_KEY_SIZE");
            // The transcript holds handshake messages without record headers, starting from
            // ClientHello plus ServerHello.
            byte[] transcript = IpPacket.join(client.message, serverHello.encoded());
            byte[] shared = client.key.shared(serverPublic);
            Tls13.Schedule schedule;
            try {
                // The ECDH secret is wiped once the schedule exists, even if make throws.
                schedule = Tls13.Schedule.make(shared, transcript, suite);
            } finally {
                Arrays.fill(shared, (byte) 0);
            }
            try {
                try (
                    Tls13.Records serverKeys = new Tls13.Records(schedule.serverHandshake(), suite);
                    Tls13.Records clientKeys = new Tls13.Records(schedule.clientHandshake(), suite)
                ) {
                    // The state steps 0 to 4 expect, in order, EncryptedExtensions, Certificate or
                    // CompressedCertificate, CertificateVerify and Finished. Each message joins
                    // the transcript only after its check, so CertificateVerify is checked against
                    // the transcript through Certificate and Finished against the transcript
                    // through CertificateVerify.
                    boolean alps = false;
                    int changeCipherSpecs = 0;
            byte[] authentication = null;
            int state = 0, records = 0;
            while (records < 64 && state != 4) {
                byte[] wire = record();
                // Up to two compatibility ChangeCipherSpec records are allowed, each exactly the
                // 6-byte record with body 1; they count toward the 64-record limit.
                if (wire[0] == 20) {
                    if (++changeCipherSpecs > 2 || !Arrays.equals(wire, new byte[] {20, 3, 3, 0, 1, 1}))
                        throw failure("");
                    records++; continue;
                }
                // The decoder carries over from the ServerHello, which left no pending bytes, so
                // messages may straddle encrypted records.
                Tls13.Message protectedMessage = serverKeys.open(wire);
                if (protectedMessage.type() != 22) throw failure("TLS_HANDSHAKE_TYPE");
                for (Tls13.Message message : decoder.append(protectedMessage.body())) {
                    if (state == 0 && message.type() == 8) {
                        // EncryptedExtensions
                        alps = ClientHelloProfile.serverExtensions(message.body(), profile);
                        state = 1;
                    } else if (state == 1 && (message.type() == 11 || message.type() == 25)) {
                        // Compressed certificates are accepted only when the profile is a browser
                        // profile.
                        if (message.type() == 25 && !ClientHelloProfile.browser(profile))
                            throw failure("TLS_UNOFFERED_CERT_COMPRESSION");
                        byte[] certificatePayload = message.type() == 25
                            ? CertificateCompression.decode(message.body()) : message.body();
                        // Only the leaf key that the REALITY HMAC binds is kept for
                        // CertificateVerify.
                        authentication = certificate(certificatePayload, client.authenticationKey);
                        state = 2;
                    } else if (state == 2 && message.type() == 15) {
                        Tls13.Cursor signature = new Tls13.Cursor(message.body());
                        // 0x0807 is the ed25519 signature scheme.
                        if (signature.number(2) != 0x0807) throw failure("TLS_SIGNATURE_SCHEME");
                        byte[] value = signature.vector(2); signature.end();
                        // Ed25519 signature over the TLS 1.3 server CertificateVerify content.
                        byte[] prefix = new byte[64]; Arrays.fill(prefix, (byte) 32);
                        byte[] preimage = IpPacket.join(prefix,
                            "TLS 1.3, server CertificateVerify".getBytes(StandardCharsets.US_ASCII),
                            new byte[] { 0 }, Tls13.digest(transcript, suite));
                        if (!Ed25519Verifier.verify(authentication, preimage, value))
                            throw failure("TLS_CERTIFICATE_VERIFY");
                        state = 3;
                    } else if (state == 3 && message.type() == 20) {
                        // Constant-time comparison of the server verify data.
                        if (!MessageDigest.isEqual(message.body(),
                            Tls13.finished(schedule.serverHandshake(), transcript, suite)))
                            throw failure("TLS_FINISHED");
                        state = 4;
                    } else throw failure("TLS_HANDSHAKE_ORDER");
                    transcript = IpPacket.join(transcript, message.encoded());
                    if (transcript.length > 262_144) throw failure("TLS_TRANSCRIPT_LIMIT");
                }
                records++;
            }
            if (state != 4 || decoder.incomplete()) throw failure("TLS_FINISHED_MISSING");
            // Application secrets come from the transcript through the server Finished. Index 0
            // keys client writes and index 1 keys server reads.
            byte[][] application = schedule.application(transcript);
            // The client handshake messages chosen by alps precede Finished in the same record.
            // Only the client Finished MAC covers them; the application secrets above do not.
            byte[] clientExtensions = ClientHelloProfile.clientExtensions(alps);
            byte[] finished = new Tls13.Message(20,
                Tls13.finished(schedule.clientHandshake(), IpPacket.join(transcript, clientExtensions), suite)).encoded();
            byte[] encryptedFinished = clientKeys.seal(IpPacket.join(clientExtensions, finished), 22, 0);
            // A plaintext ChangeCipherSpec precedes the encrypted client flight, matching the one
            // allowed from the server.
            byte[] clientFlight = IpPacket.join(new byte[] {20, 3, 3, 0, 1, 1}, encryptedFinished);
            if (coalesceInitialRequest) initialFlightPrefix = clientFlight; else {
                output.write(clientFlight); output.flush();
            }
            read = new Tls13.Records(application[1], suite);
            write = new Tls13.Records(application[0], suite);
            Arrays.fill(application[0], (byte) 0);
            Arrays.fill(application[1], (byte) 0);
            negotiatedCipherSuite = suite;
            handshakeProfile = ClientHelloProfile.name(profile);
                }
            } finally {
                // Handshake secrets are wiped whether the server flight passed or failed.
                Arrays.fill(schedule.handshake(), (byte) 0);
                Arrays.fill(schedule.clientHandshake(), (byte) 0);
                Arrays.fill(schedule.serverHandshake(), (byte) 0);
            }
        } finally {
            // Authentication secrets are discarded whether the handshake succeeds or fails.
            Arrays.fill(client.authenticationKey, (byte) 0);
            client.key.close();
        }
    }

    /**
     * The certificate context must be empty. The first entry is the leaf, 1 to 65,536 bytes; at
     * most 8 entries are allowed. Every entry's extensions are parsed only to reject duplicates,
     * and only the leaf is examined.
     */
    private static byte[] certificate(byte[] body, byte[] authentication) throws Exception {
        Tls13.Cursor certificate = new Tls13.Cursor(body);
        if (certificate.vector(1).length != 0) throw failure("TLS_CERT_CONTEXT");
        Tls13.Cursor entries = new Tls13.Cursor(certificate.vector(3)); certificate.end();
        byte[] first = entries.vector(3); if (first.length == 0 || first.length > 65_536) throw failure("TLS_CERT_SIZE");
        extensions(entries.vector(2));
        int count = 1;
        while (entries.remaining() > 0) {
            if (++count > 8) throw failure("TLS_CERT_CHAIN"); entries.vector(3); extensions(entries.vector(2));
        }
        Tls13.Cursor derCursor = new Tls13.Cursor(first);
        Der leaf = Der.read(derCursor); derCursor.end();
        if (leaf.tag != 0x30) throw failure("REALITY_CERTIFICATE");
        // The leaf must be a SEQUENCE of three parts: a SEQUENCE body, an algorithm identifier
        // equal to the ed25519 bytes, and a 65-byte BIT STRING whose leading unused-bits byte is
        // 0.
        List<Der> fields = leaf.children(); byte[] ed25519 = {0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70};
        if (fields.size() != 3 || fields.get(0).tag != 0x30 ||
            !Arrays.equals(fields.get(1).encoded, ed25519) || fields.get(2).tag != 3 ||
            fields.get(2).body.length != 65 || fields.get(2).body[0] != 0)
            throw failure("REALITY_CERTIFICATE");
        List<Der> tbs = fields.get(0).children();
        // An explicit [0] version field moves every later field up by one. The subject public key
        // info is then the sixth field after it, following serial, signature, issuer, validity and
        // subject.
        int timeIndex = tbs.get(0).tag == 0xa0 ? 1 : 0;
        if (tbs.size() < timeIndex + 6) throw failure("REALITY_CERTIFICATE");
        List<Der> subjectPublicKey = tbs.get(timeIndex + 5).children();
        if (subjectPublicKey.size() != 2 || !Arrays.equals(subjectPublicKey.get(0).encoded, ed25519) ||
            subjectPublicKey.get(1).tag != 3 || subjectPublicKey.get(1).body.length != 33 ||
            subjectPublicKey.get(1).body[0] != 0) throw failure("REALITY_CERT_KEY");
        // The 33-byte BIT STRING minus its unused-bits byte gives the 32-byte Ed25519 key.
        byte[] serverKey = Arrays.copyOfRange(subjectPublicKey.get(1).body, 1, 33);
        // Instead of a CA check, the 64-byte signature field must equal HMAC-SHA512 of the public
        // key keyed by the REALITY secret, which only a server holding the matching X25519 private
        // key can derive.
        if (!MessageDigest.isEqual(Arrays.copyOfRange(fields.get(2).body, 1, 65),
            Tls13.hmac(authentication, serverKey, "HmacSHA512")))
            throw failure("REALITY_SERVER_AUTH");
        return serverKey;
    }

    int receiveDirectInto(byte[] output, int offset, int length) throws Exception {
        // The check is written as offset > length - count so that offset + length cannot overflow.
        // For example, offset 10 and length Integer.MAX_VALUE on a 20-byte array gives 10 > 20 -
        // MAX, which is true, so it is rejected.
        if (offset < 0 || length < 0 || offset > output.length - length) throw new IndexOutOfBoundsException("REALITY_READ_RANGE");
        if (length == 0) return 0;
        // A zero-length read succeeds even before direct mode. Otherwise raw reads are refused
        // until directRead has been called.
        if (!directRead) throw failure("VISION_DIRECT_BOUNDARY_REQUIRED");
        if (closed || readEnded) return -1;
        int count = input.read(output, offset, length);
        if (count < 0) readEnded = true;
        return count;
    }

    public byte[] receive() throws Exception {
        if (closed || readEnded) return null;
        // Raw mode returns up to 65,536 bytes, handing back the full buffer without a copy when
        // the read filled it.
        if (directRead) {
            byte[] output = new byte[65_536];
            int count = input.read(output);
            if (count < 0) { readEnded = true; return null; }
            return count == output.length ? output : Arrays.copyOf(output, count);
        }
        // Up to 64 records are read looking for application data or an alert. Empty records and
        // tolerated handshake messages are consumed silently.
        for (int messages = 0; messages < 64; messages++) {
            Tls13.Message message = read.open(record());
            if (message.type() == 23) {
                // Application data may not interrupt a partially received handshake message.
                if (post.incomplete()) throw failure("TLS_POST_BOUNDARY");
                return message.body();
            }
            if (message.type() == 21) {
                // Only close_notify is accepted, at warning level (1,0) or fatal level (2,0);
                // either ends reading.
                if (!Arrays.equals(message.body(), new byte[] {1, 0}) &&
                    !Arrays.equals(message.body(), new byte[] {2, 0})) throw failure("TLS_ALERT");
                readEnded = true; return null;
            }
            for (Tls13.Message handshake : post.append(message.body())) {
                // KeyUpdate carries one request byte. Read keys rotate at once; when the peer sets
                // 1, a KeyUpdate with 0 is sealed under the old write keys before those rotate.
                if (handshake.type() == 24) {
                    if (handshake.body().length != 1 || handshake.body()[0] > 1 || post.incomplete())
                        throw failure("TLS_KEY_UPDATE");
                    read.update();
                    if (handshake.body()[0] == 1) synchronized (writing) {
                        output.write(write.seal(new Tls13.Message(24, new byte[] { 0 }).encoded(), 22, 0));
                        write.update(); output.flush();
                    }
                    continue;
                }
                // Apart from KeyUpdate, only NewSessionTicket (4) of at most 8,192 bytes is
                // allowed, and it is ignored.
                if (handshake.type() != 4 || handshake.body().length > 8_192) throw failure("TLS_POST_HANDSHAKE");
            }
        }
        throw failure("TLS_POST_LIMIT");
    }

    /**
     * Runs only inside send's writing lock; the pending Finished flight is cleared so it goes out
     * once.
     */
    private void writeFlight(byte[] data) throws IOException {
        // A pending client-finished flight is sent in the same socket write as the first data.
        byte[] prefix = initialFlightPrefix;
        initialFlightPrefix = null;
        output.write(prefix == null ? data : IpPacket.join(prefix, data));
    }

    /**
     * Data is sealed in chunks of up to 16,384 bytes. For example, 40,000 bytes become records of
     * 16,384, 16,384 and 7,232 bytes, while an empty body writes nothing but still flushes.
     */
    public void send(byte[] body, boolean half) throws Exception {
        synchronized (writing) {
            if (closed || writeEnded) throw failure("REALITY_CLOSED");
            if (directWrite) writeFlight(body);
            else for (int offset = 0; offset < body.length; offset += 16_384)
                writeFlight(write.seal(
                java.util.Arrays.copyOfRange(body, offset, Math.min(body.length, offset + 16_384)), 23, 0));
            // A half close sends close_notify only in TLS mode, then shuts down the socket output.
            // Later sends fail because writeEnded is set.
            if (half) {
                writeEnded = true;
                if (!directWrite) writeFlight(write.seal(new byte[] {1, 0}, 21, 0));
                output.flush();
                socket.shutdownOutput();
            } else output.flush();
        }
    }
    public void directRead() { directRead = true; }
    public void directWrite() { synchronized (writing) { directWrite = true; } }
    public boolean directReading() { return directRead; }
    public boolean directWriting() { synchronized (writing) { return directWrite; } }

    /**
     * The flag is set first so later receive and send calls stop. Record keys are released even if
     * closing the socket throws, and they may be null after a failed handshake.
     */
    @Override public void close() {
        closed = true;
        try { socket.close(); } catch (IOException ignored) {}
        finally {
            if (read != null) read.close();
            if (write != null) write.close();
        }
    }

    /**
     * A minimal DER reader; encoded keeps the raw tag, length and body bytes for whole-element
     * comparisons.
     */
    private record Der(int tag, byte[] body, byte[] encoded) {
        static Der read(Tls13.Cursor input) throws IOException {
            int start = input.pos, tag = input.number(1), first = input.number(1);
            // High-tag-number form is rejected.
            if ((tag & 31) == 31) throw failure("");
            int length = first;
            // Long-form lengths must use 1 to 3 octets with no leading zero and must be at least
            // 128. For example, 0x82 0x01 0x00 gives 256.
            if (first >= 128) {
                int octets = first & 127;
                if (octets < 1 || octets > 3 || input.remaining() < octets ||
                    input.bytes[input.pos] == 0) throw failure("DER_LENGTH");
                length = input.number(octets);
                if (length < 128) throw failure("DER_LENGTH");
            }
            byte[] body = input.take(length);
            return new Der(tag, body, java.util.Arrays.copyOfRange(input.bytes, start, input.pos));
        }
        List<Der> children() throws IOException {
            // Only constructed elements (bit 0x20) have children, capped at 64.
            if ((tag & 0x20) == 0) throw failure("DER_CONSTRUCTED");
            Tls13.Cursor input = new Tls13.Cursor(body);
            List<Der> output = new ArrayList<>();
            while (input.remaining() > 0) {
                if (output.size() >= 64) throw failure("DER_ELEMENTS");
                output.add(read(input));
            }
            return output;
        }
    }

    /**
     * authenticationKey is the REALITY secret reused for the certificate HMAC; handshake wipes it
     * and closes key when done.
     */
    private record Hello(byte[] message, byte[] identity, byte[] authenticationKey, X25519Key key) {}
}
