/*
 * VLESS over REALITY tests against a RealityServer on 127.0.0.4. A control server with one account
 * and session is installed into the run's store, and the REALITY link is chosen through it. Each
 * working test echoes through the node under one fingerprint and flow pair, then checks the flow
 * name the node relayed. A link carrying a different server key must fail as an authentication
 * error and never connect.
 */
package com.evlebex.nativeandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evlebex.nativeandroid.engine.Tls13;
import com.evlebex.stubs.ControlHarness;
import com.evlebex.stubs.ControlServer;
import com.evlebex.stubs.RealityServer;
import com.evlebex.stubs.TunDevice;

import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Issue 9: VLESS over REALITY (fp native and chrome, with and without Vision) from the connection tab,
 * through the REALITY node stand-in on 127.0.0.4. The run (VpnRun) starts with its v2ray node; the
 * REALITY node comes in by the routes tab's catalogue update from the control stand-in, and is chosen there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunDevice.Builder.class, TunDevice.Service.class})
public class RealityConnectionTest {
    private RealityServer node;
    private ControlServer control;
    private VpnRun run;

    // ControlHarness.install needs the run's store, so the run has to exist before the control
    // server is installed into it.
    @Before public void start() throws Exception {
        node = new RealityServer("127.0.0.4");
        control = new ControlServer("run@example.com", "passw0rd1");
        control.sessions.add("run-session");
        run = new VpnRun("东京 01");
        ControlHarness.install(run.store(), control);
    }

    // The run is closed before the servers it talks to.
    @After public void stop() throws Exception { if (run != null) run.close(); control.close(); node.close(); }

    // run.choose leaves the routes tab showing, so the connection tab is opened before connecting.
    private void choose(String link) throws Exception {
        run.choose(control, link, "首尔 R");
        Ui.click(run.activity, "连接");
    }

    private void echoes(String fingerprint, String flow) throws Exception {
        choose(node.link("首尔 R", fingerprint, flow, node.publicKey));
        run.connect("全局守护");
        assertTrue(Ui.screen(run.activity).contains("首尔 R"));
        String text = "hello through REALITY " + fingerprint + " " + flow;
        assertEquals(text, run.echo(VpnRun.LOOPBACK, run.echo.getLocalPort(), text));
        assertTrue(node.relayed.contains((flow.isEmpty() ? "" : "vision:") + "tcp:127.0.0.1:" + run.echo.getLocalPort()));
    }

    @Test public void nativeProfile() throws Exception { echoes("native", ""); }
    @Test public void chromeProfile() throws Exception { echoes("chrome", ""); }
    @Test public void nativeVision() throws Exception { echoes("native", "xtls-rprx-vision"); }
    @Test public void chromeVision() throws Exception { echoes("chrome", "xtls-rprx-vision"); }

    @Test public void nodeWithAnotherKeyIsRefusedAsAnAuthenticationFailure() throws Exception {
        // A fresh X25519 public key, encoded as the link carries keys (base64url without padding),
        // so it cannot match the node's key.
        String otherKey = Base64.getUrlEncoder().withoutPadding().encodeToString(Tls13.publicRaw(KeyPairGenerator.getInstance("X25519").generateKeyPair().getPublic()));
        choose(node.link("首尔 R", "chrome", "xtls-rprx-vision", otherKey));
        // The steps of connect are done by hand here, since this connection is expected to fail
        // rather than reach the connected state.
        Ui.click(run.activity, "全局守护");
        run.pressConnectionButton();
        run.consent(Activity.RESULT_OK);
        // The report must name the whole failure chain, and the screen must never show the
        // connected text.
        run.await(() -> run.store().engine.report().contains("startupFailure=AUTHENTICATION/REALITY_AUTH/REALITY_SERVER_AUTH"), "authentication failure");
        assertFalse(Ui.screen(run.activity).contains("守护已开启"));
    }
}
