// A test-side stand-in for a Hysteria2 node server, which no served package runs: QUIC v1 and
// TLS 1.3 (ALPN h3; one self-signed EC certificate per host for the run, made with the JDK's keytool) from netty's QUIC
// codec (quiche and BoringSSL, native on x86_64 and aarch64), which also answers version negotiation
// and sends a Retry first. The glue is written from the client's side: a control stream with empty
// SETTINGS; the HTTP/3 auth request (POST /auth, hysteria-auth) answered :status 233 with
// hysteria-udp and hysteria-cc-rx (QPACK static table and literals), any other answered 404; TCP
// requests on bidirectional streams (varint 0x401, address, padding; reply status, message,
// padding, then the bytes both ways); UDP messages in QUIC DATAGRAM frames (session, packet,
// fragment index and count, address, payload). It relays only to IP literals on this machine.
package com.evlebex.stubs;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.ChannelInputShutdownEvent;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.codec.quic.InsecureQuicTokenHandler;
import io.netty.handler.codec.quic.QuicChannel;
import io.netty.handler.codec.quic.QuicServerCodecBuilder;
import io.netty.handler.codec.quic.QuicSslContextBuilder;
import io.netty.handler.codec.quic.QuicStreamChannel;
import io.netty.handler.codec.quic.QuicStreamType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class Hysteria2Server implements AutoCloseable {
    /** QPACK static table entries 0 to 23 (RFC 9204 Appendix A): the ones a request can name. */
    private static final String[][] STATIC = {{":authority", ""}, {":path", "/"}, {"age", "0"}, {"content-disposition", ""}, {"content-length", "0"}, {"cookie", ""}, {"date", ""}, {"etag", ""},
            {"if-modified-since", ""}, {"if-none-match", ""}, {"last-modified", ""}, {"link", ""}, {"location", ""}, {"referer", ""}, {"set-cookie", ""}, {":method", "CONNECT"}, {":method", "DELETE"},
            {":method", "GET"}, {":method", "HEAD"}, {":method", "OPTIONS"}, {":method", "POST"}, {":method", "PUT"}, {":scheme", "http"}, {":scheme", "https"}};
    private static final Map<String, KeyStore> KEYS = new HashMap<>();
    public final X509Certificate certificate;
    public final int port;
    private final String password;
    private final EventLoopGroup group = new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory());
    private final ExecutorService relays = Executors.newCachedThreadPool(task -> { Thread thread = new Thread(task, "hy2-stand-in-relay"); thread.setDaemon(true); return thread; });
    private final Channel channel;

    /** Listens on host (an address of this machine, written into the certificate) at an ephemeral UDP port. */
    public Hysteria2Server(String host, String password) throws Exception {
        this.password = password;
        KeyStore keys = keys(host);
        certificate = (X509Certificate) keys.getCertificate("node");
        var codec = new QuicServerCodecBuilder()
                .sslContext(QuicSslContextBuilder.forServer((PrivateKey) keys.getKey("node", "stand-in".toCharArray()), null, certificate).applicationProtocols("h3").build())
                .maxIdleTimeout(30, TimeUnit.SECONDS).initialMaxData(8 << 20).initialMaxStreamDataBidirectionalRemote(1 << 20).initialMaxStreamDataUnidirectional(1 << 20)
                .initialMaxStreamsBidirectional(128).initialMaxStreamsUnidirectional(16).datagram(256, 256).tokenHandler(InsecureQuicTokenHandler.INSTANCE)
                .handler(new ChannelInitializer<QuicChannel>() { @Override protected void initChannel(QuicChannel quic) { quic.pipeline().addLast(new Connection()); } })
                .streamHandler(new ChannelInitializer<QuicStreamChannel>() { @Override protected void initChannel(QuicStreamChannel stream) { if (stream.type() == QuicStreamType.BIDIRECTIONAL) { stream.config().setAllowHalfClosure(true); stream.pipeline().addLast(new Request()); } } })
                .build();
        try {
            channel = new Bootstrap().group(group).channel(NioDatagramChannel.class).handler(codec).bind(host, 0).sync().channel();
        } catch (Exception error) { close(); throw error; }
        port = ((InetSocketAddress) channel.localAddress()).getPort();
    }

    /** One key and certificate per host for the whole run, so that every stand-in on a host is trusted alike. */
    private static synchronized KeyStore keys(String host) throws Exception {
        if (KEYS.containsKey(host)) return KEYS.get(host);
        File store = File.createTempFile("hy2", ".p12"); store.delete();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "node", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-validity", "30", "-dname", "CN=" + host, "-ext", "SAN=ip:" + host, "-keystore", store.getPath(), "-storetype", "PKCS12",
                    "-storepass", "stand-in", "-keypass", "stand-in").redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool: " + output);
            try (InputStream input = new FileInputStream(store)) { keys.load(input, "stand-in".toCharArray()); }
        } finally { Files.deleteIfExists(store.toPath()); }
        KEYS.put(host, keys);
        return keys;
    }

    /**
     * Makes the certificate the JVM's default trust store for the rest of the run, as the app's Hysteria2 client reads it
     * (QuicTls.systemTrust: TrustManagerFactory over the default key store) while GuardApplication.transportTrust() is null.
     */
    public void trust() throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12"); trusted.load(null, null); trusted.setCertificateEntry("node", certificate);
        File store = File.createTempFile("hy2-trust", ".p12"); store.deleteOnExit();
        try (var output = Files.newOutputStream(store.toPath())) { trusted.store(output, "stand-in".toCharArray()); }
        System.setProperty("javax.net.ssl.trustStore", store.getPath()); System.setProperty("javax.net.ssl.trustStoreType", "PKCS12"); System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
    }

    @Override public void close() { if (channel != null) channel.close().awaitUninterruptibly(); group.shutdownGracefully(0, 1, TimeUnit.SECONDS).awaitUninterruptibly(); relays.shutdownNow(); }

    /** One QUIC connection: its control stream, whether it has authenticated, and its UDP sessions. */
    private final class Connection extends ChannelInboundHandlerAdapter {
        volatile boolean authenticated;
        private final Map<Integer, DatagramSocket> sessions = new ConcurrentHashMap<>();
        private final Map<Long, byte[][]> fragments = new HashMap<>();

        @Override public void channelActive(ChannelHandlerContext context) {
            // Control stream type 0, then an empty SETTINGS frame (type 4): no dynamic QPACK table.
            ((QuicChannel) context.channel()).createStream(QuicStreamType.UNIDIRECTIONAL, new ChannelInboundHandlerAdapter())
                    .addListener(opened -> { if (opened.isSuccess()) ((QuicStreamChannel) opened.getNow()).writeAndFlush(Unpooled.wrappedBuffer(new byte[]{0, 4, 0})); });
            context.fireChannelActive();
        }

        @Override public void channelRead(ChannelHandlerContext context, Object message) {
            // New streams pass through here too, on their way to the stream handler.
            if (!(message instanceof ByteBuf buffer)) { context.fireChannelRead(message); return; }
            byte[] bytes = ByteBufUtil.getBytes(buffer); buffer.release();
            if (!authenticated) return;
            try {
                Reader in = new Reader(bytes); int session = (int) in.fixed(4), packet = (int) in.fixed(2), index = (int) in.fixed(1), count = (int) in.fixed(1);
                String address = new String(in.take((int) in.varint()), StandardCharsets.UTF_8); byte[] payload = in.take(in.remaining());
                if (count > 1) {
                    byte[][] parts = fragments.computeIfAbsent((long) session << 16 | packet, key -> new byte[count][]); parts[index] = payload;
                    if (Arrays.stream(parts).anyMatch(part -> part == null)) return;
                    fragments.remove((long) session << 16 | packet); ByteArrayOutputStream whole = new ByteArrayOutputStream(); for (byte[] part : parts) whole.writeBytes(part); payload = whole.toByteArray();
                }
                DatagramSocket socket = sessions.get(session);
                if (socket == null) { socket = new DatagramSocket(); sessions.put(session, socket); DatagramSocket bound = socket; relays.execute(() -> answer((QuicChannel) context.channel(), session, bound)); }
                socket.send(new DatagramPacket(payload, payload.length, local(address)));
            } catch (IOException | RuntimeException dropped) { /* A malformed or unrelayable message is dropped, as UDP is. */ }
        }

        /** Replies from one session's socket go back as messages of that session, split to fit a DATAGRAM frame. */
        private void answer(QuicChannel quic, int session, DatagramSocket socket) {
            byte[] buffer = new byte[65535];
            for (int packet = 0; !socket.isClosed(); packet++) try {
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length); socket.receive(reply);
                String host = reply.getAddress().getHostAddress(); byte[] address = ((host.contains(":") ? "[" + host + "]" : host) + ":" + reply.getPort()).getBytes(StandardCharsets.UTF_8);
                int chunk = 1000, count = Math.max(1, (reply.getLength() + chunk - 1) / chunk);
                for (int index = 0; index < count; index++) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    out.write(session >>> 24); out.write(session >>> 16); out.write(session >>> 8); out.write(session); out.write(packet >>> 8); out.write(packet); out.write(index); out.write(count);
                    out.writeBytes(varint(address.length)); out.writeBytes(address); out.write(buffer, index * chunk, Math.min(chunk, reply.getLength() - index * chunk));
                    quic.writeAndFlush(Unpooled.wrappedBuffer(out.toByteArray()));
                }
            } catch (IOException closed) { return; }
        }

        @Override public void channelInactive(ChannelHandlerContext context) { sessions.values().forEach(DatagramSocket::close); context.fireChannelInactive(); }
    }

    /** One client-opened bidirectional stream: the auth request, or a TCP request and then its relay. */
    private final class Request extends ChannelInboundHandlerAdapter {
        private byte[] pending = new byte[0];
        private volatile Socket relay;
        private boolean started;

        @Override public void channelRead(ChannelHandlerContext context, Object message) throws Exception {
            ByteBuf buffer = (ByteBuf) message; byte[] bytes = ByteBufUtil.getBytes(buffer); buffer.release();
            if (relay != null) { relay.getOutputStream().write(bytes); return; }
            pending = join(pending, bytes);
            if (started) return;
            QuicStreamChannel stream = (QuicStreamChannel) context.channel(); Connection connection = stream.parent().pipeline().get(Connection.class);
            Reader in = new Reader(pending);
            try {
                long type = in.varint();
                if (type == 1) {
                    // HEADERS: the auth request, answered on the same stream, which then ends.
                    byte[] block = in.take((int) in.varint()); started = true;
                    Map<String, String> fields = fields(block);
                    boolean valid = "/auth".equals(fields.get(":path")) && password.equals(fields.get("hysteria-auth"));
                    ByteArrayOutputStream headers = new ByteArrayOutputStream(); headers.write(0); headers.write(0);
                    if (valid) {
                        // :status by static name reference (index 24), then hysteria-udp and hysteria-cc-rx as literal names.
                        prefix(headers, 24, 4, 0x50); string(headers, "233");
                        for (String[] field : new String[][]{{"hysteria-udp", "true"}, {"hysteria-cc-rx", "0"}}) { prefix(headers, field[0].length(), 3, 0x20); headers.writeBytes(field[0].getBytes(StandardCharsets.US_ASCII)); string(headers, field[1]); }
                    } else prefix(headers, 27, 6, 0xc0); // :status 404, static index 27.
                    byte[] reply = headers.toByteArray();
                    stream.writeAndFlush(Unpooled.wrappedBuffer(join(varint(1), varint(reply.length), reply))).addListener(QuicStreamChannel.SHUTDOWN_OUTPUT);
                    if (valid) connection.authenticated = true;
                } else if (type == 0x401) {
                    String address = new String(in.take((int) in.varint()), StandardCharsets.UTF_8); in.take((int) in.varint()); started = true;
                    if (!connection.authenticated) { stream.close(); return; }
                    int end = pending.length - in.remaining();
                    relays.execute(() -> connect(stream, address, end));
                } else stream.close();
            } catch (IndexOutOfBoundsException incomplete) { /* More of the request is still to come. */ }
        }

        /** Connects, replies, passes on what the client sent after its request (on the event loop, so in order), then relays. */
        private void connect(QuicStreamChannel stream, String address, int end) {
            Socket socket = new Socket();
            try { socket.connect(local(address), 5000); }
            catch (IOException | RuntimeException failed) {
                byte[] text = String.valueOf(failed.getMessage()).getBytes(StandardCharsets.UTF_8);
                stream.writeAndFlush(Unpooled.wrappedBuffer(join(new byte[]{1}, varint(text.length), text, varint(0)))).addListener(QuicStreamChannel.SHUTDOWN_OUTPUT);
                return;
            }
            byte[] padding = new byte[16]; new SecureRandom().nextBytes(padding);
            stream.writeAndFlush(Unpooled.wrappedBuffer(join(new byte[]{0}, varint(0), varint(padding.length), padding)));
            byte[] buffer = new byte[16384];
            try (socket) {
                stream.eventLoop().submit(() -> { socket.getOutputStream().write(pending, end, pending.length - end); relay = socket; return null; }).sync();
                for (int read; (read = socket.getInputStream().read(buffer)) > 0; ) stream.writeAndFlush(Unpooled.wrappedBuffer(Arrays.copyOf(buffer, read)));
            }
            catch (Exception ignored) { }
            stream.shutdownOutput();
        }

        @Override public void userEventTriggered(ChannelHandlerContext context, Object event) {
            if (event instanceof ChannelInputShutdownEvent && relay != null) try { relay.shutdownOutput(); } catch (IOException ignored) { }
            context.fireUserEventTriggered(event);
        }

        /** The client resets a stream it closes: that ends the stream and its relay. */
        @Override public void exceptionCaught(ChannelHandlerContext context, Throwable cause) { context.close(); }

        @Override public void channelInactive(ChannelHandlerContext context) throws IOException { if (relay != null) relay.close(); context.fireChannelInactive(); }
    }

    /** "host:port" with an IP literal host (IPv6 in brackets) that is an address of this machine. */
    private static InetSocketAddress local(String address) throws IOException {
        int colon = address.lastIndexOf(':'); String host = address.substring(0, colon).replace("[", "").replace("]", "");
        if (!host.matches("[0-9a-fA-F:.]+")) throw new IOException("only IP literals are relayed");
        InetAddress ip = InetAddress.getByName(host);
        if (!ip.isLoopbackAddress() && NetworkInterface.getByInetAddress(ip) == null) throw new IOException("not an address of this machine");
        return new InetSocketAddress(ip, Integer.parseInt(address.substring(colon + 1)));
    }

    /** Decodes a static-only QPACK field section: indexed, name reference and literal name lines, no Huffman. */
    private static Map<String, String> fields(byte[] block) throws IOException {
        Reader in = new Reader(block); Map<String, String> fields = new HashMap<>();
        if (in.prefix(8) != 0 || in.prefix(7) != 0) throw new IOException("dynamic table");
        while (in.remaining() > 0) {
            int first = in.peek();
            if ((first & 0xc0) == 0xc0) { String[] entry = STATIC[in.prefix(6)]; fields.put(entry[0], entry[1]); }
            else if ((first & 0xd0) == 0x50) { String name = STATIC[in.prefix(4)][0]; fields.put(name, in.string()); }
            else if ((first & 0xe8) == 0x20) { String name = new String(in.take(in.prefix(3)), StandardCharsets.UTF_8); fields.put(name, in.string()); }
            else throw new IOException("unsupported field line");
        }
        return fields;
    }

    private static void prefix(ByteArrayOutputStream out, int value, int bits, int mask) {
        int limit = (1 << bits) - 1;
        if (value < limit) { out.write(mask | value); return; }
        out.write(mask | limit); value -= limit;
        for (; value >= 128; value >>>= 7) out.write(0x80 | value & 127);
        out.write(value);
    }

    private static void string(ByteArrayOutputStream out, String value) { byte[] bytes = value.getBytes(StandardCharsets.UTF_8); prefix(out, bytes.length, 7, 0); out.writeBytes(bytes); }

    /** QUIC variable-length integer (RFC 9000 16). */
    private static byte[] varint(long value) {
        int length = value < 64 ? 1 : value < 16384 ? 2 : value < 1L << 30 ? 4 : 8; byte[] out = new byte[length];
        for (int i = length - 1; i >= 0; i--, value >>>= 8) out[i] = (byte) value;
        out[0] |= (byte) (Integer.numberOfTrailingZeros(length) << 6);
        return out;
    }

    private static byte[] join(byte[]... parts) { ByteArrayOutputStream out = new ByteArrayOutputStream(); for (byte[] part : parts) out.writeBytes(part); return out.toByteArray(); }

    /** Reads past its end with IndexOutOfBoundsException, so a caller can wait for more bytes. */
    private static final class Reader {
        private final byte[] bytes; private int at;
        Reader(byte[] bytes) { this.bytes = bytes; }
        int remaining() { return bytes.length - at; }
        int peek() { if (at >= bytes.length) throw new IndexOutOfBoundsException(); return bytes[at] & 0xff; }
        byte[] take(int length) { if (length < 0 || length > remaining()) throw new IndexOutOfBoundsException(); at += length; return Arrays.copyOfRange(bytes, at - length, at); }
        long fixed(int length) { long value = 0; for (byte b : take(length)) value = value << 8 | b & 0xff; return value; }
        long varint() { int length = 1 << (peek() >>> 6); return fixed(length) & (1L << (8 * length - 2)) - 1; }
        int prefix(int bits) { int limit = (1 << bits) - 1, value = take(1)[0] & limit; if (value < limit) return value; for (int shift = 0, b; ; shift += 7) { b = take(1)[0] & 0xff; value += (b & 127) << shift; if ((b & 128) == 0) return value; } }
        String string() throws IOException { if ((peek() & 0x80) != 0) throw new IOException("Huffman strings are not decoded"); return new String(take(prefix(7)), StandardCharsets.UTF_8); }
    }
}
