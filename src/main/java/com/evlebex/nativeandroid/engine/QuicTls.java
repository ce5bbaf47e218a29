/*
 * Runs the client side of a TLS 1.3 handshake carried inside QUIC. It builds one ClientHello that
 * offers only X25519, TLS_AES_128_GCM_SHA256, ALPN "h3" and this endpoint's transport parameters,
 * then takes the server's handshake bytes, per encryption level, through accept. A stage counter
 * from 0 to 5 forces the order ServerHello, EncryptedExtensions, Certificate, CertificateVerify,
 * Finished. A running transcript feeds the key schedule, the signature check and both Finished
 * computations. Derived secrets and the client Finished message are published in public fields,
 * and the peer's checked transport parameters are exposed through peerParameters and parameter.
 */
package com.evlebex.nativeandroid.engine;

import com.evlebex.nativeandroid.domain.Ed25519Verifier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.IDN;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class QuicTls {
    private final String host;
    private final X509TrustManager trust;
    private final X25519Key key;
    /**
     * Encoded ClientHello; the constructor writes it first into the transcript, and hello() hands
     * out copies of it.
     */
    private final byte[] clientHello;
    /**
     * Concatenated encoded handshake messages in order. It is hashed for the key schedule,
     * CertificateVerify and both Finished values, so a message must be appended only at the point
     * the protocol includes it.
     */
    private final ByteArrayOutputStream transcript = new ByteArrayOutputStream();
    /**
     * One reassembly decoder per encryption level, indexed by the level argument of accept: 0
     * carries ServerHello, 1 the encrypted handshake messages, 2 post-handshake tickets.
     */
    private final Tls13.Decoder[] decoders = {new Tls13.Decoder(), new Tls13.Decoder(), new Tls13.Decoder()};
    private Tls13.Schedule schedule;
    private X509Certificate leaf;
    /**
     * 0 awaits ServerHello, 1 EncryptedExtensions, 2 Certificate, 3 CertificateVerify, 4 Finished;
     * 5 means the handshake is done.
     */
    private int stage;
    /**
     * Handshake secrets are filled when ServerHello is accepted; the application secrets and
     * clientFinished are filled only once the server Finished has been verified.
     */
    public byte[] clientHandshake;
    public byte[] serverHandshake;
    public byte[] clientApplication;
    public byte[] serverApplication;
    public byte[] clientFinished;
    /**
     * Stays an empty map until EncryptedExtensions supplies the server's parameters.
     */
    public Map<Long, byte[]> peerParameters = Map.of();

    /**
     * The key pair is made before the hello so its public half can go into the key share. If
     * building the hello fails, the key is closed before the error is rethrown, so no private key
     * outlives a failed constructor.
     */
    public QuicTls(String serverName, byte[] source, X509TrustManager trustManager) throws Exception {
        host = serverName;
        trust = Objects.requireNonNull(trustManager);
        key = X25519Key.generate();
        try {
            clientHello = hello(source, key.publicRaw());
            transcript.write(clientHello);
        } catch (Exception error) {
            key.close();
            throw error;
        }
    }

    public boolean complete() {
        return stage == 5;
    }

    /**
     * Initialising the factory with a null KeyStore selects the platform's default trust anchors.
     * The first X509TrustManager it offers is returned, and the call fails if there is none.
     */
    public static X509TrustManager systemTrust() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager x509) return x509;
        }
        throw new GeneralSecurityException("TLS_SYSTEM_TRUST");
    }

    /**
     * Extension bodies follow the TLS 1.3 layouts: each list carries its own length prefix ahead
     * of its entries. The signature schemes offered here (0x0403, 0x0804, 0x0805, 0x0807) are
     * exactly the ones verifyCertificate can check.
     */
    private byte[] hello(byte[] source, byte[] publicKey) throws IOException {
        ByteArrayOutputStream extensions = new ByteArrayOutputStream();
        // Server name indication is sent only for host names; an IP literal is left out.
        if (!isIp(host)) {
            byte[] name = IDN.toASCII(host).getBytes(StandardCharsets.US_ASCII);
            // One entry of name type 0, holding the ASCII name under a two-byte length, wrapped in
            // a two-byte list length.
            byte[] names = Tls13.vector(IpPacket.join(new byte[]{0}, Tls13.vector(name, 2)), 2);
            extensions.write(extension(0, names));
        }
        // List length 2, then the single version 0x0304.
        extensions.write(extension(43, new byte[]{2, 3, 4}));
        extensions.write(extension(10, new byte[]{0, 2, 0, 0x1d}));
        extensions.write(extension(13, new byte[]{0, 8, 4, 3, 8, 4, 8, 5, 8, 7}));
        // One key share for group 0x001d, holding the raw public key under a two-byte length.
        byte[] share = Tls13.vector(IpPacket.join(new byte[]{0, 0x1d}, Tls13.vector(publicKey, 2)), 2);
        extensions.write(extension(51, share));
        // ALPN list of three bytes holding one two-byte protocol name, "h3"; EncryptedExtensions
        // must echo exactly these bytes.
        extensions.write(extension(16, new byte[]{0, 3, 2, 'h', '3'}));

        ByteArrayOutputStream parameters = new ByteArrayOutputStream();
        parameter(parameters, 1L, QuicWire.integer(30_000L));
        parameter(parameters, 3L, QuicWire.integer(1_472L));
        parameter(parameters, 4L, QuicWire.integer(8_388_608L));
        parameter(parameters, 5L, QuicWire.integer(262_144L));
        parameter(parameters, 6L, QuicWire.integer(262_144L));
        parameter(parameters, 7L, QuicWire.integer(262_144L));
        parameter(parameters, 8L, QuicWire.integer(128L));
        parameter(parameters, 9L, QuicWire.integer(16L));
        parameter(parameters, 10L, QuicWire.integer(3L));
        parameter(parameters, 11L, QuicWire.integer(25L));
        parameter(parameters, 12L, new byte[0]);
        parameter(parameters, 14L, QuicWire.integer(2L));
        // The caller's source bytes go into parameter 15 unchanged.
        parameter(parameters, 15L, source);
        parameter(parameters, 32L, QuicWire.integer(QuicWire.DATAGRAM_FRAME_LIMIT));
        extensions.write(extension(57, parameters.toByteArray()));

        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        // Body layout: legacy version 0x0303, 32 random bytes, an empty session id, a two-byte
        // suite list with only 0x1301, one null compression method, then the extensions.
        return new Tls13.Message(1, IpPacket.join(
                new byte[]{3, 3}, random, new byte[]{0, 0, 2, 0x13, 0x01, 1, 0},
                Tls13.vector(extensions.toByteArray(), 2))).encoded();
    }

    /**
     * Lets the owner release the key pair when the handshake is abandoned before a ServerHello has
     * been accepted and closed it.
     */
    void closeKey() {
        key.close();
    }

    /**
     * Each parameter is written as id, length, value, with the id and length as QUIC
     * variable-length integers.
     */
    private static void parameter(OutputStream output, long id, byte[] value) throws IOException {
        output.write(QuicWire.integer(id));
        output.write(QuicWire.integer(value.length));
        output.write(value);
    }

    /**
     * Two-byte big-endian type, followed by the body under a two-byte length.
     */
    private static byte[] extension(int type, byte[] body) throws IOException {
        return IpPacket.join(new byte[]{(byte) (type >>> 8), (byte) type}, Tls13.vector(body, 2));
    }

    public byte[] hello() {
        return clientHello.clone();
    }

    /**
     * Bytes for one level are buffered in that level's decoder, and each complete message is
     * handled in order. ServerHello, Finished and tickets take their own branches and continue.
     * The messages of stages 1 to 3 fall through to the shared append and transcript size check at
     * the loop's end, and they are appended only after processing, so CertificateVerify is
     * verified over the transcript that excludes itself.
     */
    public void accept(int level, byte[] bytes) throws Exception {
        if (level < 0 || level > 2) throw new IOException("QUIC_TLS_LEVEL");
        for (Tls13.Message message : decoders[level].append(bytes)) {
            // After completion only NewSessionTicket (type 4) at level 2 is allowed; it is checked
            // for shape and is never added to the transcript.
            if (stage == 5) {
                if (level != 2 || message.type() != 4) throw new IOException("QUIC_TLS_POST_HANDSHAKE");
                validateTicket(message.body());
                continue;
            } else if (stage == 0 && level == 0 && message.type() == 2) {
                Tls13.Cursor body = new Tls13.Cursor(message.body());
                if (body.number(2) != 0x0303) throw new IOException("QUIC_TLS_VERSION");
                // A server random equal to this fixed value is rejected with the retry error
                // rather than being treated as a ServerHello.
                if (Arrays.equals(body.take(32), QuicWire.hex("cf21ad74e59a6111be1d8c021e65b891c2a211167abb8c5e079e09e2c8a8339c"))) {
                    throw new IOException("QUIC_TLS_RETRY_UNSUPPORTED");
                }
                // The session id echo must be empty, because the hello sent none, and the suite
                // and compression must match the only ones offered.
                if (body.vector(1).length != 0 || body.number(2) != 0x1301
                        || body.number(1) != 0) {
                    throw new IOException("QUIC_TLS_SELECTION");
                }
                Map<Integer, byte[]> extensions = RealityStream.extensions(body.vector(2));
                body.end();
                // Exactly supported_versions and key_share must be present, and the version must
                // be 0x0304.
                if (!extensions.keySet().equals(Set.of(43, 51))
                        || !Arrays.equals(extensions.get(43), new byte[]{3, 4})) {
                    throw new IOException("QUIC_TLS_EXTENSIONS");
                }
                Tls13.Cursor share = new Tls13.Cursor(extensions.get(51));
                if (share.number(2) != 0x1d) throw new IOException("QUIC_TLS_GROUP");
                byte[] remote = share.vector(2);
                share.end();
                // ServerHello joins the transcript before the schedule is made, because the
                // handshake secrets hash both hellos.
                transcript.write(message.encoded());
                byte[] shared;
                try {
                    // The private key is closed right after the single agreement, even if it
                    // fails. Afterwards the shared secret is zeroed once the schedule has been
                    // derived from it.
                    shared = key.shared(remote);
                } finally {
                    key.close();
                }
                try {
                    schedule = Tls13.Schedule.make(shared, transcript.toByteArray());
                } finally {
                    Arrays.fill(shared, (byte) 0);
                }
                clientHandshake = schedule.clientHandshake();
                serverHandshake = schedule.serverHandshake();
                stage = 1;
                continue;
            } else if (level != 1) {
                throw new IOException("QUIC_TLS_HANDSHAKE_LEVEL");
            } else if (stage == 1 && message.type() == 8) {
                Tls13.Cursor body = new Tls13.Cursor(message.body());
                Map<Integer, byte[]> extensions = RealityStream.extensions(body.vector(2));
                body.end();
                // Only server_name, ALPN and transport parameters are allowed. Because
                // Arrays.equals with a missing ALPN entry is false, ALPN is effectively required,
                // and a server_name entry must be empty.
                if (!extensions.keySet().stream().allMatch(type -> type == 0 || type == 16 || type == 57)
                        || !Arrays.equals(extensions.get(16), new byte[]{0, 3, 2, 'h', '3'})
                        || !extensions.containsKey(57)
                        || extensions.containsKey(0) && extensions.get(0).length != 0) {
                    throw new IOException("QUIC_TLS_ALPN");
                }
                peerParameters = parseParameters(extensions.get(57));
                stage = 2;
            } else if (stage == 2 && message.type() == 11) {
                leaf = certificates(message.body());
                stage = 3;
            } else if (stage == 3 && message.type() == 15) {
                // The transcript passed here ends with the Certificate, because CertificateVerify
                // is appended only after this branch.
                verifyCertificate(message.body(), transcript.toByteArray());
                stage = 4;
            } else if (stage == 4 && message.type() == 20) {
                // The expected value uses the server handshake secret over the transcript through
                // CertificateVerify; a constant-time comparison is used.
                if (!MessageDigest.isEqual(message.body(), Tls13.finished(
                        serverHandshake, transcript.toByteArray()))) {
                    throw new IOException("QUIC_TLS_FINISHED");
                }
                // Server Finished is appended first, because the application secrets and the
                // client Finished both cover it.
                transcript.write(message.encoded());
                byte[][] application = schedule.application(transcript.toByteArray());
                clientApplication = application[0];
                serverApplication = application[1];
                clientFinished = new Tls13.Message(20, Tls13.finished(
                        clientHandshake, transcript.toByteArray())).encoded();
                stage = 5;
                continue;
            } else {
                throw new IOException("QUIC_TLS_HANDSHAKE_ORDER");
            }
            transcript.write(message.encoded());
            // The size is checked only after stage 1 to 3 messages, capping the transcript at 256
            // KiB.
            if (transcript.size() > 262_144) throw new IOException("QUIC_TLS_TRANSCRIPT_LIMIT");
        }
    }

    /**
     * The whole block may be at most 16 KiB; each id may appear once, and there may be at most 128
     * entries. Integer-valued ids must hold exactly one variable-length integer with no trailing
     * bytes, plus range checks: 3 at least 1200, 10 at most 20, 11 at most 16383, 14 at least 2, 8
     * and 9 at most 2^60. Id 2 must be 16 bytes and id 12 empty. Unknown ids are kept unchecked.
     */
    public static Map<Long, byte[]> parseParameters(byte[] data) throws IOException {
        if (data.length > 16_384) throw new IOException("QUIC_TRANSPORT_LIMIT");
        QuicWire.Cursor input = new QuicWire.Cursor(data);
        Map<Long, byte[]> output = new HashMap<>();
        while (input.remaining() > 0) {
            long id = input.integer();
            byte[] value = input.vector(4096);
            if (output.put(id, value) != null || output.size() > 128) {
                throw new IOException("QUIC_TRANSPORT_DUPLICATE");
            }
        }
        long[] ids = {1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 14, 32};
        for (int i = 0; i < 12; i++) {
            long id = ids[i];
            if (!output.containsKey(id)) continue;
            QuicWire.Cursor value = new QuicWire.Cursor(output.get(id));
            long number = value.integer();
            if (value.remaining() != 0 || id == 3 && number < 1_200 || id == 10 && number > 20
                    || id == 11 && number > 16_383 || id == 14 && number < 2
                    || (id == 8 || id == 9) && number > 1L << 60) {
                throw new IOException("QUIC_TRANSPORT_VALUE");
            }
        }
        if (output.containsKey(2L) && output.get(2L).length != 16
                || output.containsKey(12L) && output.get(12L).length != 0) {
            throw new IOException("QUIC_TRANSPORT_VALUE");
        }
        return Collections.unmodifiableMap(output);
    }

    /**
     * Decodes the first variable-length integer of the peer's value for the id, or returns the
     * fallback when the peer did not send it.
     */
    public long parameter(long id, long fallback) throws IOException {
        byte[] value = peerParameters.get(id);
        return value == null ? fallback : new QuicWire.Cursor(value).integer();
    }

    /**
     * The request context must be empty. At most eight entries are read, each 1 to 65,536 bytes,
     * with no bytes left over after the DER certificate. Only the first certificate is checked for
     * validity dates, extended key usage (serverAuth or anyExtendedKeyUsage when the extension is
     * present) and host name, after the trust manager accepts the whole chain.
     */
    private X509Certificate certificates(byte[] data) throws Exception {
        Tls13.Cursor message = new Tls13.Cursor(data);
        if (message.vector(1).length != 0) throw new IOException("QUIC_TLS_CERT_CONTEXT");
        Tls13.Cursor input = new Tls13.Cursor(message.vector(3));
        message.end();
        List<X509Certificate> chain = new ArrayList<>();
        CertificateFactory type = CertificateFactory.getInstance("X.509");
        while (input.remaining() > 0) {
            byte[] encoded = input.vector(3);
            if (encoded.length < 1 || encoded.length > 65_536 || chain.size() >= 8) {
                throw new IOException("QUIC_TLS_CERT_LIMIT");
            }
            ByteArrayInputStream source = new ByteArrayInputStream(encoded);
            X509Certificate certificate = (X509Certificate) type.generateCertificate(source);
            if (source.available() != 0) throw new IOException("QUIC_TLS_CERT_TRAILING");
            chain.add(certificate);
            // The entry's extension block is read so the cursor reaches the next entry; its
            // contents are not kept.
            RealityStream.extensions(input.vector(2));
        }
        if (chain.isEmpty()) throw new IOException("QUIC_TLS_CERT_MISSING");
        X509Certificate endpoint = chain.get(0);
        endpoint.checkValidity();
        List<String> usages = endpoint.getExtendedKeyUsage();
        if (usages != null && !usages.contains("1.3.6.1.5.5.7.3.1")
                && !usages.contains("2.5.29.37.0")) {
            throw new CertificateException("TLS_SERVER_USAGE");
        }
        String signatureAlgorithmType = endpoint.getPublicKey().getAlgorithm();
        // The auth type passed to the trust manager is derived from the leaf key algorithm: "EC"
        // and "RSA" pass through, and every other algorithm becomes "UNKNOWN".
        trust.checkServerTrusted(chain.toArray(new X509Certificate[0]),
                signatureAlgorithmType.equals("EC") ? "EC" :
                        signatureAlgorithmType.equals("RSA") ? "RSA" : "UNKNOWN");
        if (!hostname(endpoint, host)) throw new CertificateException("TLS_HOSTNAME");
        return endpoint;
    }

    static boolean isIp(String name) {
        return name.contains(":") || name.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}");
    }

    /**
     * IP hosts match only iPAddress entries (type 7) by comparing their parsed bytes. Names match
     * only dNSName entries (type 2), lower-cased, either exactly or through a single leading
     * wildcard over one label. For example, "*.example.com" matches "a.example.com" because the
     * label is substring(0, 13 - 13 + 1) = "a", but not "b.a.example.com", whose label "b.a"
     * contains a dot. "*.com" is refused because "com" has no dot, and a label starting with
     * "xn--" never matches a wildcard.
     */
    public static boolean hostname(X509Certificate certificate, String host) throws Exception {
        Collection<List<?>> names = certificate.getSubjectAlternativeNames();
        if (names == null) return false;
        boolean address = isIp(host);
        String expected = address ? host : IDN.toASCII(host, IDN.USE_STD3_ASCII_RULES)
                .toLowerCase(Locale.ROOT);
        for (List<?> name : names) {
            if (name.size() < 2 || !(name.get(0) instanceof Integer type)
                    || !(name.get(1) instanceof String value)) continue;
            if (address && type == 7 && Arrays.equals(InetAddress.getByName(host).getAddress(),
                    InetAddress.getByName(value).getAddress())) return true;
            if (!address && type == 2) {
                String pattern = value.toLowerCase(Locale.ROOT);
                if (pattern.equals(expected)) return true;
                if (pattern.startsWith("*.") && pattern.indexOf('*', 1) < 0
                        && pattern.substring(2).contains(".") && expected.endsWith(pattern.substring(1))) {
                    String label = expected.substring(0, expected.length() - pattern.length() + 1);
                    if (!label.isEmpty() && !label.contains(".") && !label.startsWith("xn--")) return true;
                }
            }
        }
        return false;
    }

    private void verifyCertificate(byte[] data, byte[] priorTranscript) throws Exception {
        Tls13.Cursor input = new Tls13.Cursor(data);
        int scheme = input.number(2);
        byte[] signature = input.vector(2);
        input.end();
        // Signed content: 64 spaces, context string, a zero byte, then the transcript hash.
        byte[] padding = new byte[64];
        Arrays.fill(padding, (byte) 0x20);
        byte[] content = IpPacket.join(
                padding,
                "TLS 1.3, server CertificateVerify".getBytes(StandardCharsets.US_ASCII),
                new byte[]{0}, Tls13.digest(priorTranscript));
        // For Ed25519 the leaf's encoded key is the 44-byte SubjectPublicKeyInfo, whose last 32
        // bytes are the raw key handed to the verifier.
        if (scheme == 0x0807) {
            byte[] encoded = leaf.getPublicKey().getEncoded();
            if (encoded.length != 44 || !Ed25519Verifier.verify(
                    Arrays.copyOfRange(encoded, 12, 44), content, signature)) {
                throw new IOException("QUIC_TLS_CERT_VERIFY");
            }
            return;
        }
        Signature verifier;
        if (scheme == 0x0804 || scheme == 0x0805) {
            String digest = scheme == 0x0804 ? "SHA-256" : "SHA-384";
            try {
                // Some providers lack the generic "RSASSA-PSS" name; the fallback spells it as,
                // for example, "SHA256withRSA/PSS". Either way, the salt length equals the digest
                // length (32 or 48) with trailer field 1.
                verifier = Signature.getInstance("RSASSA-PSS");
            } catch (NoSuchAlgorithmException missing) {
                verifier = Signature.getInstance(digest.replace("-", "") + "withRSA/PSS");
            }
            verifier.setParameter(new PSSParameterSpec(
                    digest, "MGF1", new MGF1ParameterSpec(digest), scheme == 0x0804 ? 32 : 48, 1));
        } else if (scheme == 0x0403) {
            verifier = Signature.getInstance("SHA256withECDSA");
        } else {
            throw new IOException("QUIC_TLS_SIGNATURE_SCHEME");
        }
        verifier.initVerify(leaf.getPublicKey());
        verifier.update(content);
        if (!verifier.verify(signature)) throw new IOException("QUIC_TLS_CERT_VERIFY");
    }

    /**
     * NewSessionTicket layout: eight bytes of lifetime and age-add are skipped, then the nonce, a
     * ticket that must not be empty, and extensions. Nothing is stored.
     */
    private static void validateTicket(byte[] data) throws IOException {
        Tls13.Cursor ticket = new Tls13.Cursor(data);
        ticket.take(8);
        ticket.vector(1);
        byte[] identity = ticket.vector(2);
        if (identity.length == 0) throw new IOException("QUIC_TLS_TICKET");
        RealityStream.extensions(ticket.vector(2));
        ticket.end();
    }

}
