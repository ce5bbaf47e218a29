/*
 * Opens upstream proxy sessions for nodes, using a new VLESS connection per session or a shared
 * Hysteria client per node identity. Every session is wrapped and registered so close() can shut
 * it down, and sockets still being connected sit in the opening set so close() can abort them.
 * Because close() can run while creation is in progress, each path re-checks the closed flag after
 * registering what it made and closes it itself if the factory was shut in between. Hysteria
 * clients are created under one lock, capped at four live or draining, and replaced clients drain
 * until unused.
 */
package com.evlebex.nativeandroid.engine;

import com.evlebex.nativeandroid.domain.Node;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.X509TrustManager;

/** Single owner for upstream VLESS sockets, Hysteria clients and session lifecycles. */
public final class ProxyFactory implements Closeable {
    /**
     * Source of TCP and UDP sockets and of the connect timeout.
     */
    private final PacketEngine.Platform platform;
    /**
     * Trust manager for Hysteria TLS; null selects QuicTls.systemTrust().
     */
    private final X509TrustManager trust;
    /**
     * Set first by close(); volatile so creation paths on other threads observe it between their
     * steps.
     */
    private volatile boolean closed;
    /**
     * Sockets between creation and hand-off, kept here so close() can close them mid-connect.
     */
    private final Set<Closeable> opening = ConcurrentHashMap.newKeySet();
    /**
     * Live wrapped sessions; each Session removes itself when closed.
     */
    private final Set<ProxySession> sessions = ConcurrentHashMap.newKeySet();
    /** Authenticated Hysteria clients, shared per node identity. */
    private final Map<String, HysteriaClient> clients = new ConcurrentHashMap<>();
    /**
     * Serializes Hysteria client creation, pruning and the connection limit check.
     */
    private final Object hysteriaCreation = new Object();
    /** Superseded clients kept until their remaining streams finish. */
    private final Set<HysteriaClient> draining = ConcurrentHashMap.newKeySet();

    public ProxyFactory(PacketEngine.Platform platform, X509TrustManager trust) {
        this.platform = platform;
        this.trust = trust;
    }

    public ProxyFactory(PacketEngine.Platform platform) { this(platform, null); }

    /**
     * Returns null when the node is supported, otherwise a reason; any protocol other than "vless"
     * is judged by HysteriaClient.
     */
    public static String unsupported(Node node) {
        return node.protocol.equals("vless") ? VlessClient.unsupported(node)
                : HysteriaClient.unsupported(node);
    }

    private void check() throws IOException {
        if (closed) throw new IOException("PROXY_FACTORY_CLOSED");
    }

    /**
     * Hashes host, port, credential and parameters into a stable key, so nodes with identical
     * settings share one Hysteria client.
     */
    static String identity(Node node) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        // The TreeMap sorts parameters by key, so the key does not depend on map iteration order.
        for (String item : List.of(node.host, Integer.toString(node.port),
                node.credential, new TreeMap<>(node.parameters).toString())) {
            byte[] bytes = item.getBytes(StandardCharsets.UTF_8);
            // Each field is prefixed with its UTF-8 length as four big-endian bytes (write(int)
            // keeps the low eight bits), so 300 becomes 0,0,1,44 and ("a","bc") cannot collide
            // with ("ab","c").
            value.write(bytes.length >>> 24); value.write(bytes.length >>> 16);
            value.write(bytes.length >>> 8); value.write(bytes.length);
            value.write(bytes, 0, bytes.length);
        }
        try {
            return Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(value.toByteArray()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private HysteriaClient authenticatedClient(String key, Node node, HysteriaClient expired)
            throws Exception {
        synchronized (hysteriaCreation) {
            check();
            HysteriaClient current = clients.get(key);
            // A live client is reused unless it is the one the caller passed as expired.
            if (current != null && !current.isClosed() && current != expired) return current;
            draining.removeIf(HysteriaClient::isClosed);
            /* Remove closed or idle clients before checking the connection limit. */
            for (var entry : clients.entrySet()) {
                HysteriaClient value = entry.getValue();
                // remove(key, value) succeeds only if the mapping is unchanged, so a client is
                // closed only when this loop actually removed it.
                if ((value.isClosed() || value.idle()) && clients.remove(entry.getKey(), value)) value.close();
            }
            // Live plus draining clients are capped; with three installed and one draining, a new
            // client is refused.
            if (clients.size() + draining.size() >= 4) throw new IOException("PROXY_CONNECTION_LIMIT");
            DatagramSocket socket = platform.datagram(node.host, node.port);
            // Registered before the client is built so a concurrent close() can close the socket.
            opening.add(socket);
            HysteriaClient created;
            try {
                check();
                created = new HysteriaClient(node, socket,
                        trust == null ? QuicTls.systemTrust() : trust);
                // A previous client that is still open is moved to draining and retired once
                // unused instead of being closed at once.
                if (current != null && !current.isClosed()) {
                    draining.add(current);
                    current.retireWhenUnused();
                }
                clients.put(key, created);
                // Rechecked after installing, since close() may have cleared the maps before the
                // put; both clients are then closed here.
                if (closed) {
                    created.close();
                    if (current != null) current.close();
                    throw new IOException("PROXY_FACTORY_CLOSED");
                }
            } catch (Throwable e) {
                opening.remove(socket);
                socket.close();
                throw e;
            }
            opening.remove(socket);
            return created;
        }
    }

    /** Observation of the currently installed Hysteria client for a node. */
    HysteriaClient existingHysteria(Node node) { return clients.get(identity(node)); }

    public ProxySession open(Node node, byte[] host, int addressType, int port, boolean udp)
            throws Exception {
        return create(node, host, addressType, port, udp, false, null);
    }

    /** Open a UDP proxy session with the complete destination address. */
    public UdpSession openUdp(Node node, UdpAddress destination) throws Exception {
        return create(node, destination.bytes(), destination.type, destination.port, true, true, null);
    }

    /** Open a session whose initial upload is taken from the given source. */
    public ProxySession openPipelined(Node node, byte[] host, int addressType, int port,
                                      boolean udp, VlessClient.InitialUpload initial) throws Exception {
        return create(node, host, addressType, port, udp, false, initial);
    }

    private Session create(Node node, byte[] host, int addressType, int port, boolean udp,
                           boolean xudp, VlessClient.InitialUpload initial) throws Exception {
        // Rejects a closed factory, an unsupported profile, or UDP on a node that disables it,
        // before any socket is opened.
        check();
        if (unsupported(node) != null) throw new IOException("UNSUPPORTED_PROFILE");
        if (udp && !node.udp) throw new IOException("UDP_DISABLED");
        ProxySession opened;
        if (node.protocol.equals("vless")) {
            // Sockets opened by this session's connector; the finally block takes them out of
            // opening whether construction succeeds or fails.
            Set<Socket> pending = new HashSet<>();
            try {
                opened = new VlessClient(node, host, addressType, port, udp, xudp,
                        new VlessClient.Connector() {
                    @Override public int openTimeoutMillis() { return platform.openTimeoutMillis(); }

                    @Override public Socket connect(String destinationHost, int destinationPort)
                            throws Exception {
                        // Each connect re-checks closure so no new socket is started after
                        // close().
                        check();
                        return track(platform.connect(destinationHost, destinationPort));
                    }

                    @Override public Socket connect(String destinationHost, int destinationPort,
                                                    long deadlineNanos) throws Exception {
                        check();
                        return track(platform.connect(destinationHost, destinationPort, deadlineNanos));
                    }

                    private Socket track(Socket value) throws IOException {
                        opening.add(value);
                        pending.add(value);
                        // Covers close() running during the connect: the socket is registered
                        // first, then closed here if the flag is already set.
                        if (closed) {
                            value.close();
                            throw new IOException("PROXY_FACTORY_CLOSED");
                        }
                        return value;
                    }
                }, initial == null ? null : () -> {
                    // The initial upload is taken only while the factory is still open.
                    check();
                    return initial.take();
                });
            } finally {
                opening.removeAll(pending);
            }
        } else {
            String id = identity(node);
            HysteriaClient existing = clients.get(id);
            /* IPv6 literals are bracketed in host:port form. */
            String rawTarget = addressType == 2
                    ? new String(host, StandardCharsets.UTF_8)
                    : InetAddress.getByAddress(host).getHostAddress();
            String target = (rawTarget.contains(":") ? "[" + rawTarget + "]" : rawTarget) + ":" + port;
            if (existing != null && !existing.isClosed()) {
                try {
                    opened = existing.open(target, udp, true);
                } catch (IOException stale) {
                    // Only an UnconfirmedTransport failure, or the client having closed, leads to
                    // one retry on a replacement client; other errors propagate.
                    if (!(stale instanceof HysteriaClient.UnconfirmedTransport) && !existing.isClosed()) throw stale;
                    // Passing the failed client as expired forces a new client even though it is
                    // still installed.
                    opened = authenticatedClient(id, node, existing).open(target, udp);
                }
            } else {
                opened = authenticatedClient(id, node, null).open(target, udp);
            }
        }
        /* Only non-UDP sessions that support direct reads expose the stream reader. */
        Session session = udp || !(opened instanceof ProxySession.StreamReader reader)
                ? new Session(opened) : new BufferedSession(opened, reader);
        // Registered before the closed check, so a concurrent close() either finds it in the set
        // or this check closes it.
        sessions.add(session);
        if (closed) {
            session.close();
            throw new IOException("PROXY_FACTORY_CLOSED");
        }
        return session;
    }

    /**
     * Setting closed first makes in-flight creation paths close what they produce; the
     * ConcurrentHashMap key sets tolerate Session.close() removing entries during this iteration.
     */
    @Override public void close() {
        closed = true;
        // IOException from closing a pending socket is ignored so shutdown carries on to the
        // remaining resources.
        for (Closeable value : opening) {
            try { value.close(); } catch (IOException ignored) { }
        }
        for (ProxySession session : sessions) session.close();
        for (HysteriaClient client : clients.values()) client.close();
        for (HysteriaClient client : draining) client.close();
        draining.clear();
        clients.clear();
        opening.clear();
        sessions.clear();
    }

    /** Tracked wrapper that unregisters itself from the factory on close. */
    private class Session implements ProxySession, UdpSession {
        private final ProxySession delegate;

        Session(ProxySession delegate) { this.delegate = delegate; }

        /**
         * Fails with PROXY_NOT_UDP when the wrapped session has no datagram support, so UDP calls
         * on a stream session throw instead of a failed cast.
         */
        private UdpSession datagrams() throws IOException {
            if (!(delegate instanceof UdpSession value)) throw new IOException("PROXY_NOT_UDP");
            return value;
        }

        @Override public void sendTo(byte[] payload, UdpAddress destination) throws Exception {
            datagrams().sendTo(payload, destination);
        }

        @Override public UdpSession.Datagram receiveFrom() throws Exception { return datagrams().receiveFrom(); }
        @Override public void send(byte[] payload, boolean finish) throws Exception { delegate.send(payload, finish); }
        @Override public byte[] receive() throws Exception { return delegate.receive(); }
        @Override public void timeout(int milliseconds) throws IOException { delegate.timeout(milliseconds); }
        /**
         * The delegate is closed before the wrapper leaves the factory's set.
         */
        @Override public void close() { delegate.close(); sessions.remove(this); }
    }

    /** Tracked wrapper that also exposes the delegate's stream reader. */
    private final class BufferedSession extends Session implements ProxySession.StreamReader {
        private final ProxySession.StreamReader reader;

        /**
         * Only built for non-UDP delegates that implement StreamReader, and reader is that same
         * delegate.
         */
        BufferedSession(ProxySession delegate, ProxySession.StreamReader reader) {
            super(delegate);
            this.reader = reader;
        }

        @Override public int receiveInto(byte[] buffer, int offset, int length) throws Exception {
            return reader.receiveInto(buffer, offset, length);
        }
    }
}
