package com.evlebex.nativeandroid.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.InetAddresses;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Process;

import com.evlebex.nativeandroid.domain.Node;
import com.evlebex.nativeandroid.engine.DeadlineIO;
import com.evlebex.nativeandroid.engine.QuicPing;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Direct (non-VPN) network paths, DNS over them, and direct round trips to nodes. Made on every
 * monitor tick, so the constructor only looks up the system service.
 */
public final class DirectNodeProbe {
    private static final int TIMEOUT = 5_000;
    // Network.getAllByName has no timeout of its own, so lookups run here and are waited on.
    private static final ExecutorService DNS = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "guard-direct-dns");
        thread.setDaemon(true);
        return thread;
    });

    public static final class Path {
        private final Network network;
        private final boolean otherProxyDetected;
        Path(Network network, boolean otherProxyDetected) { this.network = network; this.otherProxyDetected = otherProxyDetected; }
        public Network network() { return network; }
        public boolean otherProxyDetected() { return otherProxyDetected; }
    }

    private final ConnectivityManager connectivity;

    public DirectNodeProbe(Context context) { connectivity = context.getSystemService(ConnectivityManager.class); }

    public Path path() throws Exception { return path(null); }

    /**
     * A non-VPN network with internet access, validated ones first, the default network first
     * among equals. With a target, only a network whose routes cover it counts.
     */
    public Path path(InetAddress target) throws Exception {
        List<Network> networks = new ArrayList<>();
        Network active = connectivity.getActiveNetwork();
        if (active != null) networks.add(active);
        networks.addAll(Arrays.asList(connectivity.getAllNetworks()));
        Network chosen = null;
        for (Network network : networks) {
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
            if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    || target != null && !reaches(connectivity.getLinkProperties(network), target)) continue;
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) { chosen = network; break; }
            if (chosen == null) chosen = network;
        }
        if (chosen == null) throw new IOException("DIRECT_PATH_UNAVAILABLE");
        return new Path(chosen, otherProxy(chosen));
    }

    private static boolean reaches(LinkProperties properties, InetAddress target) {
        return properties != null && properties.getRoutes().stream().anyMatch(route -> route.matches(target));
    }

    // Another app's VPN (the owner uid is visible only to the owner, so this app's own VPN shows
    // its uid) or a system HTTP proxy on the default or the chosen network.
    private boolean otherProxy(Network chosen) {
        if (connectivity.getDefaultProxy() != null) return true;
        LinkProperties properties = connectivity.getLinkProperties(chosen);
        if (properties != null && properties.getHttpProxy() != null) return true;
        for (Network network : connectivity.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    && capabilities.getOwnerUid() != Process.myUid()) return true;
        }
        return false;
    }

    public List<InetAddress> resolve(Network network, String host) throws Exception { return resolve(network, host, TIMEOUT); }

    public List<InetAddress> resolve(Network network, String host, int timeoutMillis) throws Exception {
        Future<InetAddress[]> lookup = DNS.submit(() -> network.getAllByName(host));
        try {
            InetAddress[] addresses = lookup.get(timeoutMillis, TimeUnit.MILLISECONDS);
            if (addresses == null || addresses.length == 0) throw new UnknownHostException(host);
            return List.of(addresses);
        } catch (TimeoutException slow) {
            lookup.cancel(true);
            throw new SocketTimeoutException("DNS_TIMEOUT");
        } catch (ExecutionException failure) {
            throw failure.getCause() instanceof Exception ? (Exception) failure.getCause() : failure;
        }
    }

    /**
     * Direct round trip in ms: TCP connect for vless nodes, a QUIC version negotiation exchange
     * for hysteria2 nodes. Name resolution comes before the clock starts.
     */
    public double measure(Node node, Path path) throws Exception {
        Network network = path.network();
        InetAddress address = InetAddresses.isNumericAddress(node.host)
                ? InetAddresses.parseNumericAddress(node.host) : resolve(network, node.host).get(0);
        if (node.protocol.equals("vless")) {
            try (Socket socket = new Socket()) {
                network.bindSocket(socket);
                long start = System.nanoTime();
                socket.connect(new InetSocketAddress(address, node.port), TIMEOUT);
                return (System.nanoTime() - start) / 1e6;
            }
        }
        QuicPing ping = new QuicPing();
        try (DatagramSocket socket = new DatagramSocket()) {
            network.bindSocket(socket);
            socket.connect(new InetSocketAddress(address, node.port));
            byte[] request = ping.request();
            long start = System.nanoTime(), deadline = start + TimeUnit.MILLISECONDS.toNanos(TIMEOUT);
            socket.send(new DatagramPacket(request, request.length));
            byte[] buffer = new byte[2048];
            // Unrelated datagrams are skipped until the matching reply or the deadline.
            while (true) {
                socket.setSoTimeout(DeadlineIO.remainingMillis(deadline));
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                socket.receive(reply);
                if (ping.accepts(Arrays.copyOf(reply.getData(), reply.getLength()))) return (System.nanoTime() - start) / 1e6;
            }
        }
    }
}
