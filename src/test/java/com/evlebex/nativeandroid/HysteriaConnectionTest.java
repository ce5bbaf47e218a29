package com.evlebex.nativeandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evlebex.nativeandroid.engine.IpPacket;
import com.evlebex.stubs.ControlHarness;
import com.evlebex.stubs.ControlServer;
import com.evlebex.stubs.Hysteria2Server;
import com.evlebex.stubs.TunDevice;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Issue 10: a Hysteria2 node (the stand-in on 127.0.0.5) from the connection tab. The run (VpnRun) starts with its
 * v2ray node; the hy2 node comes in by the routes tab's catalogue update from the control stand-in, and is chosen
 * there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunDevice.Builder.class, TunDevice.Service.class})
public class HysteriaConnectionTest {
    private Hysteria2Server node;
    private ControlServer control;
    private VpnRun run;

    @Before public void start() throws Exception {
        node = new Hysteria2Server("127.0.0.5", "node-secret");
        control = new ControlServer("run@example.com", "passw0rd1");
        control.sessions.add("run-session");
        run = new VpnRun("东京 01");
        ControlHarness.install(run.store(), control);
        node.trust();
    }

    @After public void stop() throws Exception { if (run != null) run.close(); control.close(); node.close(); }

    private void choose(String password) throws Exception {
        run.choose(control, "hy2://" + password + "@127.0.0.5:" + node.port + "#%E5%A4%A7%E9%98%AA%20H", "大阪 H");
    }

    @Test public void speedTestThenTcpAndDnsGoThroughTheNode() throws Exception {
        choose("node-secret");
        // The routes tab's speed test of a hy2 node is QUIC version negotiation.
        String id = run.store().selected.id;
        Ui.click(run.activity, "线路");
        run.activity.getWindow().getDecorView().findViewWithTag("measure:" + id).performClick();
        run.await(() -> run.store().latencies.containsKey(id), "hy2 node measured");
        Ui.click(run.activity, "连接");
        run.connect("全局守护");
        assertTrue(Ui.screen(run.activity).contains("大阪 H"));
        assertEquals("hello through hy2", run.echo(VpnRun.LOOPBACK, run.echo.getLocalPort(), "hello through hy2"));
        assertEquals("203.0.113.1", run.resolve("example.org"));
        assertTrue(run.cloudflare.asked.contains("example.org"));
    }

    /** A UDP echo on this machine answers each of a steady stream of datagrams (one every 2 ms); every answer reaches the app. */
    @Test public void aSteadyUdpStreamComesBackWhole() throws Exception {
        choose("node-secret");
        Ui.click(run.activity, "连接");
        run.connect("全局守护");
        try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            Thread answers = new Thread(() -> { DatagramPacket packet = new DatagramPacket(new byte[64], 64); try { while (true) { echo.receive(packet); echo.send(packet); } } catch (Exception closed) { } });
            answers.setDaemon(true);
            answers.start();
            Set<Integer> back = new HashSet<>();
            // The first datagram opens the session; the stream follows once its answer is back.
            send(echo.getLocalPort(), -1);
            receive(echo.getLocalPort(), back, 15_000);
            for (int i = 0; i < 300; i++) { send(echo.getLocalPort(), i); Thread.sleep(2); receive(echo.getLocalPort(), back, 0); }
            while (back.size() < 301 && receive(echo.getLocalPort(), back, 2_000)) { }
            assertEquals(301, back.size());
        }
    }

    private void send(int port, int number) throws Exception {
        byte[] data = new byte[4];
        IpPacket.put32(data, 0, number);
        run.sendUdp(VpnRun.LOOPBACK, 50_000, port, data);
    }

    /** Takes the packets the service wrote into the TUN, noting the numbers the echo on port answered; false once none came within millis. */
    private boolean receive(int port, Set<Integer> numbers, long millis) throws Exception {
        boolean any = false;
        for (byte[] bytes; (bytes = run.tun().receive(any ? 0 : millis)) != null; any = true) {
            IpPacket packet = new IpPacket(bytes);
            if (packet.protocol == 17 && IpPacket.u16(packet.payload, 0) == port) numbers.add(IpPacket.u32(packet.payload, 8));
        }
        return any;
    }

    @Test public void wrongPasswordIsAnAuthenticationFailure() throws Exception {
        choose("wrong-secret");
        Ui.click(run.activity, "连接");
        Ui.click(run.activity, "全局守护");
        run.pressConnectionButton();
        run.consent(Activity.RESULT_OK);
        // HY2_AUTH_REJECTED is an IOException whose message the report does not copy.
        run.await(() -> run.store().engine.report().contains("startupFailure=AUTHENTICATION/IOException"), "authentication failure");
        assertTrue(run.store().engine.report().contains("PROXY_AUTH_FAILED"));
    }
}
