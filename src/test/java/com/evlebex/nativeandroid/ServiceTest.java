/*
 * VpnService tests through VpnRun with the TUN device shadowed. They cover recovery when the first
 * of two nodes stops, waiting for the current node when auto reconnect is off, and a start by the
 * system. A last test swaps in StandInApplication so the service's recovery API talks to a
 * ControlServer. firstNodeFails is shared by the recovery tests: it closes the first node after
 * connecting and speeds up the health-check clock. stop closes whichever run a test created.
 */
package com.evlebex.nativeandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.VpnService;

import com.evlebex.nativeandroid.data.BoundedHttp;
import com.evlebex.nativeandroid.data.ControlAPI;
import com.evlebex.nativeandroid.data.SecureVault;
import com.evlebex.nativeandroid.domain.ConnectionPolicy;
import com.evlebex.stubs.ControlHarness;
import com.evlebex.stubs.ControlServer;
import com.evlebex.stubs.TunDevice;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 7: the VPN service on its own (recovery, waiting for the node, a start by the system). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunDevice.Builder.class, TunDevice.Service.class})
public class ServiceTest {
    // Each test creates its own run, since node count and application differ between tests.
    private VpnRun run;

    @After public void stop() throws Exception { if (run != null) run.close(); }

    /** Connected through the first of two nodes, whose v2ray then stops; health checks run on a fast clock. */
    private void firstNodeFails() throws Exception {
        // Connecting first means the node fails while in use, and the factor of 10 makes health
        // checks notice sooner.
        run.connect("全局守护");
        run.nodes.get(0).close();
        run.clockRate = 10;
    }

    @Test public void withAutoReconnectTheServiceRecoversToTheOtherNode() throws Exception {
        run = new VpnRun("东京 01", "东京 02");
        firstNodeFails();
        // Both conditions must hold together: the engine phase being CONNECTED and the second
        // node's name on screen.
        run.await(() -> run.store().engine.phase() == ConnectionPolicy.Phase.CONNECTED && Ui.screen(run.activity).contains("东京 02"), "守护已开启 through 东京 02");
        assertEquals("after recovery", run.echo(VpnRun.LOOPBACK, run.echo.getLocalPort(), "after recovery"));
        // The echo must now be carried by the second node.
        assertTrue(run.nodes.get(1).carried("tcp:127.0.0.1:" + run.echo.getLocalPort()));
    }

    @Test public void withAutoReconnectOffTheTabWaitsForTheCurrentNode() throws Exception {
        run = new VpnRun("东京 01", "东京 02");
        Ui.click(run.activity, "自动选择同一分组");
        // Item 0 of the dialog is the choice that turns auto reconnect off; idling applies it
        // before the node fails.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Ui.idle();
        firstNodeFails();
        run.awaitText("等待当前节点恢复");
        // The screen keeps showing the first node while the service waits for it.
        assertTrue(Ui.screen(run.activity).contains("东京 01"));
    }

    @Test public void aStartByTheSystemStopsTheService() throws Exception {
        run = new VpnRun("东京 01");
        TunDevice before = TunDevice.current();
        // SERVICE_INTERFACE is the action the system uses when it starts a VpnService itself, and
        // a null intent is what a restarted sticky service receives; each must stop the service.
        run.start(new Intent(run.app, GuardVpnService.class).setAction(VpnService.SERVICE_INTERFACE));
        run.await(() -> run.service == null, "service stopped after the VpnService action");
        run.start(null);
        run.await(() -> run.service == null, "service stopped after a null intent");
        // Neither start may build a new TUN, so the current device is the one from before.
        assertSame(before, TunDevice.current());
        run.awaitText("尚未连接");
    }

    /** The application as the service meets it, its recovery API behind the control stand-in's entrance. */
    public static class StandInApplication extends GuardApplication {
        /**
         * Static because Robolectric creates the application itself; the test sets it before the
         * run so recoveryApi finds it when the service calls it.
         */
        static ControlServer control;
        @Override public ControlAPI recoveryApi(SecureVault vault, BoundedHttp.Opener opener) {
            // Checked exceptions from the harness are rethrown unchecked to fit the overridden
            // signature.
            try { return ControlHarness.api(vault, control); } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }

    // Only this test runs under StandInApplication.
    @Test @Config(application = StandInApplication.class)
    public void whileConnectedTheServiceRefreshesTheCatalogue() throws Exception {
        ControlServer control = StandInApplication.control = new ControlServer("run@example.com", "passw0rd1");
        control.sessions.add("run-session");
        try {
            run = new VpnRun("东京 01");
            // Both catalogue entries use the first node's link, and "东京 03" is the name that is
            // new to the store.
            control.nodes.put(new JSONObject().put("link", run.nodes.get(0).link("东京 01")).put("groupId", "test").put("groupName", "测试分组"))
                    .put(new JSONObject().put("link", run.nodes.get(0).link("东京 03")).put("groupId", "test").put("groupName", "测试分组"));
            // The stored catalogue is two hours old: the first monitor tick finds a refresh due.
            SecureVault vault = new SecureVault(run.app);
            // savedAt is moved back 7,200,000 ms (two hours), so the first monitor tick finds a
            // refresh due.
            vault.write("snapshot", new JSONObject(vault.read("snapshot")).put("savedAt", System.currentTimeMillis() - 7_200_000).toString());
            run.connect("全局守护");
            run.await(() -> run.store().nodes.stream().anyMatch(node -> node.name.equals("东京 03")), "the catalogue refreshed while connected");
            // The bootstrap request shows the refresh went through the control server.
            assertTrue(control.requests.contains("GET /api/client/v1/bootstrap"));
        } finally { control.close(); }
    }
}
