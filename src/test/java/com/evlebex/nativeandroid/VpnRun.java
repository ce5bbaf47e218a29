package com.evlebex.nativeandroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;

import com.evlebex.nativeandroid.data.SecureVault;
import com.evlebex.nativeandroid.engine.DnsMessage;
import com.evlebex.nativeandroid.engine.IpPacket;
import com.evlebex.nativeandroid.engine.TcpMachine;
import com.evlebex.stubs.AndroidKeyStoreStandIn;
import com.evlebex.stubs.DnsStub;
import com.evlebex.stubs.TunDevice;
import com.evlebex.stubs.V2rayNode;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;

/**
 * One run of the app against this machine: the host's physical network, v2ray nodes on 127.0.0.2
 * and up, the public DNS stand-ins (1.1.1.1 and 8.8.8.8 answer 203.0.113.1, 223.5.5.5 answers
 * 203.0.113.2), echo servers on 127.0.0.1 and 223.5.5.5, and a stored account whose catalogue lists
 * the nodes. It also plays the system's side of VpnService: the consent dialog, starting the service
 * for startService/startForegroundService and destroying it once it stops itself. Packets go into
 * the TUN stand-in as an app on 198.18.0.2 would send them.
 */
final class VpnRun implements AutoCloseable {
    static final byte[] APP = {(byte) 198, 18, 0, 2}, TUN_DNS = {(byte) 198, 18, 0, 53}, LOOPBACK = {127, 0, 0, 1}, DOMESTIC = {(byte) 223, 5, 5, 5};
    final Application app = RuntimeEnvironment.getApplication();
    final List<V2rayNode> nodes = new ArrayList<>();
    final DnsStub cloudflare, google, domestic;
    final ServerSocket echo, domesticEcho;
    final MainActivity activity;
    ServiceController<GuardVpnService> service;
    private int startId, nextPort = 40_000;
    /** SystemClock runs this many times faster than the wall clock while awaiting. */
    int clockRate = 1;

    VpnRun(String... nodeNames) throws Exception {
        AndroidKeyStoreStandIn.install();
        V2rayNode.trust();
        physicalNetwork();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        cloudflare = new DnsStub("1.1.1.1", "203.0.113.1");
        google = new DnsStub("8.8.8.8", "203.0.113.1");
        domestic = new DnsStub("223.5.5.5", "203.0.113.2");
        echo = echo("127.0.0.1");
        domesticEcho = echo("223.5.5.5");
        JSONArray profile = new JSONArray();
        for (int i = 0; i < nodeNames.length; i++) {
            nodes.add(new V2rayNode("127.0.0." + (2 + i)));
            profile.put(new JSONObject().put("link", nodes.get(i).link(nodeNames[i])).put("groupId", "test").put("groupName", "测试分组"));
        }
        JSONObject bootstrap = new JSONObject().put("apiVersion", 1).put("account", new JSONObject().put("email", "run@example.com"))
                .put("subscription", new JSONObject().put("managed", true).put("status", "ACTIVE"));
        // Without nodes no account is stored: the app opens on its login screen.
        if (nodeNames.length > 0) {
            SecureVault vault = new SecureVault(app);
            vault.write("session", "run-session");
            vault.write("snapshot", new JSONObject().put("bootstrap", bootstrap).put("profile", new JSONObject().put("nodes", profile))
                    .put("savedAt", System.currentTimeMillis()).toString());
        }
        activity = Ui.launch();
        // The restored account syncs at once; the control server is not here, so that ends in a notice.
        if (nodeNames.length > 0) await(() -> store().bootstrap != null && !store().busy, "restored account, sync over");
    }

    GuardStore store() { return ((GuardApplication) app).store(); }

    /** A validated Wi-Fi network with default routes: the only path off the (stand-in) device. */
    private void physicalNetwork() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Network wifi = ShadowNetwork.newInstance(7);
        shadowOf(connectivity).clearAllNetworks();
        shadowOf(connectivity).addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(wifi, capabilities);
        LinkProperties link = new LinkProperties();
        link.addRoute(new RouteInfo(new IpPrefix(InetAddress.getByName("0.0.0.0"), 0), null, null, RouteInfo.RTN_UNICAST));
        link.addRoute(new RouteInfo(new IpPrefix(InetAddress.getByName("::"), 0), null, null, RouteInfo.RTN_UNICAST));
        shadowOf(connectivity).setLinkProperties(wifi, link);
    }

    private static ServerSocket echo(String host) throws Exception {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName(host));
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) try {
                Socket client = server.accept();
                new Thread(() -> { try (client) { client.getInputStream().transferTo(client.getOutputStream()); } catch (Exception ignored) { } }).start();
            } catch (Exception ignored) { }
        }, "echo-" + host);
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    /** Runs the main looper, the clock and the system's side of the service until the condition holds (60 s). */
    void await(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 60_000, last = System.currentTimeMillis();
        while (true) {
            system();
            Ui.idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + " on\n" + Ui.screen(activity) + store().engine.report());
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            long now = System.currentTimeMillis();
            ShadowSystemClock.advanceBy(Duration.ofMillis((now - last) * clockRate));
            last = now;
        }
    }

    void awaitText(String text) { await(() -> Ui.screen(activity).contains(text), text); }

    /** The control stand-in's catalogue, updated from the routes tab, lists this node, which is chosen there. */
    void choose(com.evlebex.stubs.ControlServer control, String link, String name) throws Exception {
        control.nodes.put(new JSONObject().put("link", link).put("groupId", "test").put("groupName", "测试分组"));
        Ui.click(activity, "线路");
        Ui.click(activity, "更新");
        awaitText(name);
        Ui.click(activity, name);
        await(() -> store().selected != null && store().selected.name.equals(name), name + " chosen");
    }

    /** The system: starts the service for each start request, and destroys it once it stopped itself for its latest start. */
    void system() {
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) start(next);
        if (service != null && shadowOf(service.get()).isStoppedBySelf() && shadowOf(service.get()).getStopSelfResultId() == startId) {
            service.destroy();
            service = null;
        }
    }

    /** Starts the service with this intent (null: the system restarting it). */
    void start(Intent intent) {
        if (service == null) service = Robolectric.buildService(GuardVpnService.class, intent).create();
        service.get().onStartCommand(intent, 0, ++startId);
    }

    /** The system's VPN consent dialog, answered with result; granting it is remembered, as the system does. */
    void consent(int result) {
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, "VPN consent asked");
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        if (result == Activity.RESULT_OK) ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(asked.intent, result, null);
    }

    void pressConnectionButton() { activity.getWindow().getDecorView().findViewWithTag("guard-connection-button").performClick(); Ui.idle(); }

    /** From the connection tab: mode ("全局守护" or "智能分流"), the button, consent granted, connected. */
    void connect(String mode) {
        Ui.click(activity, mode);
        pressConnectionButton();
        consent(Activity.RESULT_OK);
        awaitText("守护已开启");
    }

    TunDevice tun() { return TunDevice.current(); }

    static byte[] tcp(byte[] destination, int sourcePort, int port, int sequence, int acknowledgement, int flags, byte[] data) throws Exception {
        byte[] segment = Arrays.copyOf(new byte[20], 20 + data.length);
        IpPacket.put16(segment, 0, sourcePort); IpPacket.put16(segment, 2, port);
        IpPacket.put32(segment, 4, sequence); IpPacket.put32(segment, 8, acknowledgement);
        segment[12] = 5 << 4; segment[13] = (byte) flags; IpPacket.put16(segment, 14, 65_535);
        System.arraycopy(data, 0, segment, 20, data.length);
        return IpPacket.build(APP, destination, 6, segment, 16);
    }

    /** The next packet the service writes into the TUN from destination:port to the app's sourcePort. */
    private IpPacket reply(byte[] destination, int port, int sourcePort, int protocol) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            byte[] bytes = tun().receive(100);
            if (bytes == null) continue;
            IpPacket packet = new IpPacket(bytes);
            if (packet.protocol == protocol && Arrays.equals(packet.source, destination) && IpPacket.u16(packet.payload, 0) == port && IpPacket.u16(packet.payload, 2) == sourcePort) return packet;
        }
        throw new AssertionError("no reply from " + InetAddress.getByAddress(destination).getHostAddress() + ":" + port);
    }

    /** A TCP connection from the app through the TUN: handshake, text, its echo back, FIN. */
    String echo(byte[] destination, int port, String text) throws Exception {
        int sourcePort = nextPort++, sequence = 1_000;
        tun().send(tcp(destination, sourcePort, port, sequence, 0, TcpMachine.SYN, new byte[0]));
        TcpMachine.Segment synAck = new TcpMachine.Segment(reply(destination, port, sourcePort, 6).payload);
        if (synAck.flags != (TcpMachine.SYN | TcpMachine.ACK)) throw new AssertionError("no SYN-ACK: flags " + synAck.flags);
        int received = synAck.sequence + 1;
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        tun().send(tcp(destination, sourcePort, port, ++sequence, received, TcpMachine.ACK | TcpMachine.PSH, data));
        sequence += data.length;
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        while (answer.size() < data.length) {
            TcpMachine.Segment segment = new TcpMachine.Segment(reply(destination, port, sourcePort, 6).payload);
            if (segment.data.length == 0 || segment.sequence != received) continue;
            answer.write(segment.data);
            received += segment.data.length;
            tun().send(tcp(destination, sourcePort, port, sequence, received, TcpMachine.ACK, new byte[0]));
        }
        tun().send(tcp(destination, sourcePort, port, sequence, received, TcpMachine.FIN | TcpMachine.ACK, new byte[0]));
        return answer.toString(StandardCharsets.UTF_8);
    }

    /** An A query from the app to the TUN's DNS server; the address answered. */
    String resolve(String name) throws Exception {
        int sourcePort = nextPort++;
        byte[] query = DnsMessage.query(sourcePort, name, 1);
        sendUdp(TUN_DNS, sourcePort, 53, query);
        byte[] payload = reply(TUN_DNS, 53, sourcePort, 17).payload;
        return InetAddress.getByAddress(DnsMessage.addresses(query, Arrays.copyOfRange(payload, 8, payload.length)).get(0).value()).getHostAddress();
    }

    /** A UDP datagram from the app's sourcePort to destination:port, into the TUN. */
    void sendUdp(byte[] destination, int sourcePort, int port, byte[] data) throws Exception {
        byte[] udp = Arrays.copyOf(new byte[8], 8 + data.length);
        IpPacket.put16(udp, 0, sourcePort); IpPacket.put16(udp, 2, port); IpPacket.put16(udp, 4, udp.length);
        System.arraycopy(data, 0, udp, 8, data.length);
        tun().send(IpPacket.build(APP, destination, 17, udp, 6));
    }

    @Override public void close() throws Exception {
        if (service != null) service.destroy();
        for (V2rayNode node : nodes) node.close();
        for (AutoCloseable closeable : new AutoCloseable[]{cloudflare, google, domestic, echo, domesticEcho}) closeable.close();
    }
}
