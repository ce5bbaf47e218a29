// A test-side stand-in for a REALITY node server, written from the client's side (engine/RealityStream,
// ClientHelloProfile, VlessWire, VlessClient, VisionCodec): no served package runs one. It authenticates
// the ClientHello as the client seals it: X25519 of its private key with the client's key share,
// HKDF-SHA256 with the random's first 20 bytes as salt and "REALITY" as info gives the auth key, and the
// session id is AES-256-GCM (nonce: the random's last 12 bytes; AAD: the ClientHello with the session id
// zeroed) over version, time and short id; the short id must be SHORT_ID. It answers as a TLS 1.3 server
// (TLS_AES_128_GCM_SHA256, X25519) with an Ed25519 certificate whose signature is HMAC-SHA512 of the auth
// key over its public key, sent as a CompressedCertificate (RFC 8879) when the client offers brotli: a
// brotli stream of one uncompressed meta-block (RFC 7932 9.2), valid brotli with no encoder. A hello that
// does not authenticate is answered as the camouflage site would: the same handshake with a plain
// self-signed certificate, which the client refuses (REALITY_SERVER_AUTH). Then it speaks VLESS for the
// one user: TCP (command 1) and UDP (command 2; no XUDP) to addresses of this machine only, with Vision's
// framing (the user's UUID, then blocks of command, content and padding lengths) when the request carries
// the flow.
package com.evlebex.stubs;

import com.evlebex.nativeandroid.engine.IpPacket;
import com.evlebex.nativeandroid.engine.RealityStream;
import com.evlebex.nativeandroid.engine.Tls13;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Accepts each connection on its own pooled daemon thread and tracks it in open; serve runs the
 * TLS 1.3 handshake, and only when the client's key authenticates and its Finished matches does it
 * pass the opened stream to vless, which checks the user, relays and records each target in
 * relayed. close shuts the listener, every socket still open and the pool, which ends the relays
 * that are blocked on those sockets.
 */
public final class RealityServer implements AutoCloseable {
    public static final String SHORT_ID = "0123abcd";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] ED25519 = {0x30, 5, 6, 3, 0x2b, 0x65, 0x70}, CCS = {20, 3, 3, 0, 1, 1};
    private static final byte[] VISION = IpPacket.join(new byte[] {0x0a, 16}, "xtls-rprx-vision".getBytes(StandardCharsets.US_ASCII));
    /** The VLESS user. */
    public final UUID user = UUID.randomUUID();
    /** The node's pbk: its X25519 public key, base64url without padding. */
    public final String publicKey;
    /** What it relayed: "tcp:127.0.0.1:7", "vision:tcp:127.0.0.1:7", "udp:1.1.1.1:53". */
    public final Set<String> relayed = ConcurrentHashMap.newKeySet();
    private final byte[] id = ByteBuffer.allocate(16).putLong(user.getMostSignificantBits()).putLong(user.getLeastSignificantBits()).array();
    private final PrivateKey key;
    private final ServerSocket listener;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final ExecutorService threads = Executors.newCachedThreadPool(task -> { Thread thread = new Thread(task, "reality-stand-in"); thread.setDaemon(true); return thread; });

    /** Listens on host (127.0.0.x), an ephemeral port. */
    public RealityServer(String host) throws Exception {
        KeyPair pair = x25519();
        key = pair.getPrivate();
        publicKey = Base64.getUrlEncoder().withoutPadding().encodeToString(Tls13.publicRaw(pair.getPublic()));
        listener = new ServerSocket(0, 50, InetAddress.getByName(host));
        threads.execute(() -> {
            while (!listener.isClosed()) try {
                Socket socket = listener.accept();
                open.add(socket);
                threads.execute(() -> { try (socket) { serve(socket); } catch (Exception ignored) { } finally { open.remove(socket); } });
            } catch (IOException ignored) { }
        });
    }

    public int port() { return listener.getLocalPort(); }

    /** A vless:// profile link to this node; fingerprint "native" or "chrome", flow "" or "xtls-rprx-vision". */
    public String link(String name, String fingerprint, String flow, String pbk) {
        return "vless://" + user + "@" + listener.getInetAddress().getHostAddress() + ":" + port() + "?security=reality&encryption=none&type=tcp&sni=www.example.com&fp=" + fingerprint
            + "&pbk=" + pbk + "&sid=" + SHORT_ID + (flow.isEmpty() ? "" : "&flow=" + flow) + "#" + java.net.URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    @Override public void close() {
        try { listener.close(); } catch (IOException ignored) { }
        for (Socket socket : open) try { socket.close(); } catch (IOException ignored) { }
        threads.shutdownNow();
    }

    private static KeyPair x25519() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("XDH");
        generator.initialize(255);
        return generator.generateKeyPair();
    }

    private static byte[] random(int length) { byte[] value = new byte[length]; RANDOM.nextBytes(value); return value; }
    private static byte[] ext(int type, byte[] body) throws IOException { return IpPacket.join(new byte[] {(byte) (type >>> 8), (byte) type}, Tls13.vector(body, 2)); }
    private static byte[] record(int type, byte[] body) { return IpPacket.join(new byte[] {(byte) type, 3, 3, (byte) (body.length >>> 8), (byte) body.length}, body); }
    private static byte[] record(InputStream input) throws IOException { byte[] header = RealityStream.exact(input, 5); return IpPacket.join(header, RealityStream.exact(input, IpPacket.u16(header, 3))); }

    private static byte[] der(int tag, byte[] body) {
        byte[] length = body.length < 128 ? new byte[] {(byte) body.length} : body.length < 256 ? new byte[] {(byte) 0x81, (byte) body.length} : new byte[] {(byte) 0x82, (byte) (body.length >>> 8), (byte) body.length};
        return IpPacket.join(new byte[] {(byte) tag}, length, body);
    }

    /** RFC 7932: WBITS 16 (one 0 bit); ISLAST 0, MNIBBLES 4, MLEN - 1, ISUNCOMPRESSED 1, padding, the bytes; then ISLAST 1, ISLASTEMPTY 1. */
    private static byte[] brotli(byte[] data) {
        int bits = (data.length - 1) << 4 | 1 << 20;
        return IpPacket.join(new byte[] {(byte) bits, (byte) (bits >>> 8), (byte) (bits >>> 16)}, data, new byte[] {3});
    }

    private void serve(Socket socket) throws Exception {
        InputStream input = new BufferedInputStream(socket.getInputStream());
        OutputStream output = socket.getOutputStream();
        byte[] first = record(input);
        if (first[0] != 22) return;
        byte[] hello = Arrays.copyOfRange(first, 5, first.length);
        Tls13.Cursor cursor = new Tls13.Cursor(hello);
        if (cursor.number(1) != 1) return;
        cursor.take(5);
        byte[] random = cursor.take(32);
        int sessionAt = cursor.pos + 1;
        byte[] session = cursor.vector(1);
        cursor.vector(2); cursor.vector(1);
        Map<Integer, byte[]> extensions = RealityStream.extensions(cursor.vector(2));
        byte[] share = null;
        Tls13.Cursor shares = new Tls13.Cursor(new Tls13.Cursor(extensions.get(51)).vector(2));
        while (shares.remaining() > 0) { int group = shares.number(2); byte[] value = shares.vector(2); if (group == 29) share = value; }
        boolean brotli = false;
        if (extensions.containsKey(27)) for (Tls13.Cursor offered = new Tls13.Cursor(new Tls13.Cursor(extensions.get(27)).vector(1)); offered.remaining() > 0; ) brotli |= offered.number(2) == 2;
        byte[] auth = Tls13.expandRaw(Tls13.hmac(Arrays.copyOf(random, 20), Tls13.shared(key, share), "HmacSHA256"), "REALITY".getBytes(StandardCharsets.US_ASCII), 32);
        boolean authenticated;
        try {
            byte[] aad = hello.clone();
            Arrays.fill(aad, sessionAt, sessionAt + session.length, (byte) 0);
            Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
            gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(auth, "AES"), new GCMParameterSpec(128, Arrays.copyOfRange(random, 20, 32)));
            gcm.updateAAD(aad);
            byte[] plain = gcm.doFinal(session);
            authenticated = Arrays.equals(Arrays.copyOfRange(plain, 8, 16), Arrays.copyOf(java.util.HexFormat.of().parseHex(SHORT_ID), 8));
        } catch (GeneralSecurityException refused) { authenticated = false; }

        KeyPair ephemeral = x25519();
        byte[] serverHello = new Tls13.Message(2, IpPacket.join(new byte[] {3, 3}, random(32), Tls13.vector(session, 1), new byte[] {0x13, 0x01, 0},
            Tls13.vector(IpPacket.join(ext(43, new byte[] {3, 4}), ext(51, IpPacket.join(new byte[] {0, 29}, Tls13.vector(Tls13.publicRaw(ephemeral.getPublic()), 2)))), 2))).encoded();
        output.write(IpPacket.join(record(22, serverHello), CCS));
        byte[] transcript = IpPacket.join(hello, serverHello);
        Tls13.Schedule schedule = Tls13.Schedule.make(Tls13.shared(ephemeral.getPrivate(), share), transcript);

        KeyPair signing = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        byte[] raw = Arrays.copyOfRange(signing.getPublic().getEncoded(), 12, 44);
        byte[] name = der(0x30, new byte[0]);
        byte[] tbs = der(0x30, IpPacket.join(der(0xa0, der(2, new byte[] {2})), der(2, random(8)), ED25519, name,
            der(0x30, IpPacket.join(der(0x17, "250101000000Z".getBytes(StandardCharsets.US_ASCII)), der(0x17, "350101000000Z".getBytes(StandardCharsets.US_ASCII)))),
            name, der(0x30, IpPacket.join(ED25519, der(3, IpPacket.join(new byte[] {0}, raw))))));
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(signing.getPrivate());
        signer.update(tbs);
        byte[] certificate = der(0x30, IpPacket.join(tbs, ED25519, der(3, IpPacket.join(new byte[] {0}, authenticated ? Tls13.hmac(auth, raw, "HmacSHA512") : signer.sign()))));
        byte[] entries = IpPacket.join(new byte[] {0}, Tls13.vector(IpPacket.join(Tls13.vector(certificate, 3), new byte[] {0, 0}), 3));
        byte[] encrypted = new Tls13.Message(8, new byte[] {0, 0}).encoded();
        byte[] certificateMessage = brotli
            ? new Tls13.Message(25, IpPacket.join(new byte[] {0, 2, (byte) (entries.length >>> 16), (byte) (entries.length >>> 8), (byte) entries.length}, Tls13.vector(brotli(entries), 3))).encoded()
            : new Tls13.Message(11, entries).encoded();
        transcript = IpPacket.join(transcript, encrypted, certificateMessage);
        byte[] prefix = new byte[64];
        Arrays.fill(prefix, (byte) 32);
        signer.initSign(signing.getPrivate());
        signer.update(IpPacket.join(prefix, "TLS 1.3, server CertificateVerify".getBytes(StandardCharsets.US_ASCII), new byte[] {0}, Tls13.digest(transcript)));
        byte[] verify = new Tls13.Message(15, IpPacket.join(new byte[] {8, 7}, Tls13.vector(signer.sign(), 2))).encoded();
        transcript = IpPacket.join(transcript, verify);
        byte[] finished = new Tls13.Message(20, Tls13.finished(schedule.serverHandshake(), transcript)).encoded();
        output.write(new Tls13.Records(schedule.serverHandshake()).seal(IpPacket.join(encrypted, certificateMessage, verify, finished), 22, 0));
        output.flush();
        transcript = IpPacket.join(transcript, finished);

        byte[] clientRecord = record(input);
        if (Arrays.equals(clientRecord, CCS)) clientRecord = record(input);
        Tls13.Message clientFinished = new Tls13.Records(schedule.clientHandshake()).open(clientRecord);
        if (!authenticated || clientFinished.type() != 22 || !Arrays.equals(clientFinished.body(), new Tls13.Message(20, Tls13.finished(schedule.clientHandshake(), transcript)).encoded())) return;
        byte[][] application = schedule.application(transcript);
        Plain plain = new Plain(input, new Tls13.Records(application[0]));
        Tls13.Records writer = new Tls13.Records(application[1]);
        vless(socket, new DataInputStream(plain), plain, output, writer);
    }

    private void vless(Socket socket, DataInputStream request, Plain plain, OutputStream output, Tls13.Records writer) throws Exception {
        if (request.readUnsignedByte() != 0 || !Arrays.equals(request.readNBytes(16), id)) return;
        byte[] addons = request.readNBytes(request.readUnsignedByte());
        boolean vision = addons.length != 0;
        if (vision && !Arrays.equals(addons, VISION)) return;
        int command = request.readUnsignedByte(), port = request.readUnsignedShort(), type = request.readUnsignedByte();
        // Address type 2, a domain name, ends the connection here without a reply, whereas VLESS
        // names that type for a domain the server resolves; tests must give IPv4 or IPv6 literals.
        if (type != 1 && type != 3) return;
        InetAddress target = InetAddress.getByAddress(request.readNBytes(type == 1 ? 4 : 16));
        // Relays only to this machine: loopback, or an address on one of its interfaces (the test's namespace).
        if (!target.isLoopbackAddress() && NetworkInterface.getByInetAddress(target) == null) return;
        relayed.add((vision ? "vision:" : "") + (command == 1 ? "tcp:" : "udp:") + target.getHostAddress() + ":" + port);
        // Only command 1, and command 2 without Vision, are served; any other command, such as
        // VLESS mux (command 3), and UDP with Vision get no response header, and the connection
        // just closes once the request is read.
        if (command == 1) {
            try (Socket upstream = new Socket(target, port)) {
                send(output, writer, new byte[] {0, 0});
                Future<?> down = threads.submit(() -> { relay(upstream.getInputStream(), socket, output, writer, vision); return null; });
                if (vision) {
                    if (!Arrays.equals(request.readNBytes(16), id)) return;
                    for (int block = 0; block == 0; ) {
                        block = request.readUnsignedByte();
                        int content = request.readUnsignedShort(), padding = request.readUnsignedShort();
                        if (block > 2) return;
                        upstream.getOutputStream().write(request.readNBytes(content));
                        request.skipNBytes(padding);
                        // Command 2: the client writes raw on the socket from the next byte on.
                        plain.direct = block == 2;
                    }
                }
                request.transferTo(upstream.getOutputStream());
                upstream.shutdownOutput();
                down.get();
            }
        } else if (command == 2 && !vision) {
            try (DatagramSocket upstream = new DatagramSocket()) {
                upstream.connect(target, port);
                send(output, writer, new byte[] {0, 0});
                threads.execute(() -> {
                    byte[] buffer = new byte[65_535];
                    try { for (DatagramPacket packet = new DatagramPacket(buffer, buffer.length); ; packet.setLength(buffer.length)) { upstream.receive(packet); send(output, writer, Tls13.vector(Arrays.copyOf(buffer, packet.getLength()), 2)); } }
                    catch (Exception ignored) { }
                });
                for (int length; (length = read16(request)) >= 0; ) { byte[] datagram = request.readNBytes(length); upstream.send(new DatagramPacket(datagram, datagram.length)); }
            }
        }
    }

    private static int read16(DataInputStream input) throws IOException { int high = input.read(); return high < 0 ? -1 : high << 8 | input.readUnsignedByte(); }

    /** Upstream to client: the first bytes in one Vision block that ends the framing (command 1), then close_notify at upstream's end. */
    private void relay(InputStream upstream, Socket socket, OutputStream output, Tls13.Records writer, boolean vision) throws Exception {
        byte[] buffer = new byte[16_384];
        for (int count; (count = upstream.read(buffer)) >= 0; ) {
            byte[] data = Arrays.copyOf(buffer, count);
            if (vision) {
                int padding = RANDOM.nextInt(256);
                data = IpPacket.join(id, new byte[] {1, (byte) (count >>> 8), (byte) count, 0, (byte) padding}, data, random(padding));
                vision = false;
            }
            send(output, writer, data);
        }
        synchronized (writer) { output.write(writer.seal(new byte[] {1, 0}, 21, 0)); output.flush(); }
        socket.shutdownOutput();
    }

    private static void send(OutputStream output, Tls13.Records writer, byte[] data) throws Exception {
        synchronized (writer) {
            for (int offset = 0; offset < data.length; offset += 16_384)
                output.write(writer.seal(Arrays.copyOfRange(data, offset, Math.min(data.length, offset + 16_384)), 23, 0));
            output.flush();
        }
    }

    /** The client's records opened into a stream; after a Vision command 2 the raw socket bytes. */
    private static final class Plain extends InputStream {
        private final InputStream raw;
        private final Tls13.Records reader;
        private byte[] pending = new byte[0];
        private int at;
        private boolean ended;
        volatile boolean direct;

        Plain(InputStream raw, Tls13.Records reader) { this.raw = raw; this.reader = reader; }

        @Override public int read() throws IOException { byte[] one = new byte[1]; return read(one, 0, 1) < 0 ? -1 : one[0] & 255; }

        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) return 0;
            while (at == pending.length) {
                if (direct) return raw.read(buffer, offset, length);
                if (ended) return -1;
                Tls13.Message message;
                try { message = reader.open(record(raw)); } catch (GeneralSecurityException e) { throw new IOException(e); }
                if (message.type() == 21) ended = true;
                else if (message.type() == 23) { pending = message.body(); at = 0; }
            }
            int count = Math.min(length, pending.length - at);
            System.arraycopy(pending, at, buffer, offset, count);
            at += count;
            return count;
        }
    }
}
