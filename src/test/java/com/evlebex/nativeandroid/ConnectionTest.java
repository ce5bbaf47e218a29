/*
 * Robolectric tests that connect through the connection tab with the TUN device shadowed, using a
 * VpnRun that starts with one v2ray node named "东京 01". Each test gets a fresh run from start, and
 * stop closes it. Tests connect in a mode, then check four things. They look at what the screen
 * and the foreground notification show. They send traffic with echo or resolve, and confirm it by
 * the node's carried flows and by which resolver (cloudflare or domestic) was asked. They also
 * cover disconnect, reconnect, the usage page and a refused consent.
 */
package com.evlebex.nativeandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;

import com.evlebex.stubs.TunDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 3 through the connection tab, and the process-usage page of job 5, against a v2ray node. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunDevice.Builder.class, TunDevice.Service.class})
public class ConnectionTest {
    // Built anew in start for every test; it is null in stop only when the constructor threw.
    private VpnRun run;

    @Before public void start() throws Exception { run = new VpnRun("东京 01"); }
    // The null check keeps a failed start from hiding its own exception behind a
    // NullPointerException here.
    @After public void stop() throws Exception { if (run != null) run.close(); }

    // Shared by both mode tests: the node name on screen, the notification text, where its tap
    // leads and the default route are all expected to be the same whichever mode was picked.
    private void connected(String mode) throws Exception {
        run.connect(mode);
        assertTrue(Ui.screen(run.activity).contains("东京 01"));
        Notification shown = shadowOf(run.service.get()).getLastForegroundNotification();
        assertEquals("连接已验证", shown.extras.getString(Notification.EXTRA_TEXT));
        // Sending the content intent records the started activity on the shadow application, which
        // the next line reads back.
        shown.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(run.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(run.tun().routes.contains("0.0.0.0/0"));
    }

    @Test public void connectsInGlobalMode() throws Exception { connected("全局守护"); }

    @Test public void connectsInRulesMode() throws Exception { connected("智能分流"); }

    @Test public void tcpThroughTheTunReachesAnEchoServerThroughTheNode() throws Exception {
        run.connect("全局守护");
        assertEquals("hello through v2ray", run.echo(VpnRun.LOOPBACK, run.echo.getLocalPort(), "hello through v2ray"));
        assertTrue(run.nodes.get(0).carried("tcp:127.0.0.1:" + run.echo.getLocalPort()));
    }

    @Test public void nameOutsideTheRulesIsResolvedThroughTheNode() throws Exception {
        run.connect("智能分流");
        // A name outside the rules must be answered by the cloudflare resolver through the node,
        // and the domestic one must never see it.
        assertEquals("203.0.113.1", run.resolve("example.org"));
        assertTrue(run.cloudflare.asked.contains("example.org"));
        assertFalse(run.domestic.asked.contains("example.org"));
    }

    @Test public void rulesModeGoesDirectForListedDomainsAndAddresses() throws Exception {
        run.connect("智能分流");
        // A listed domain is answered without the cloudflare resolver, and a TCP round trip to the
        // domestic address must not show up among the node's flows.
        assertEquals("203.0.113.2", run.resolve("www.baidu.com"));
        assertFalse(run.cloudflare.asked.contains("www.baidu.com"));
        assertEquals("domestic", run.echo(VpnRun.DOMESTIC, run.domesticEcho.getLocalPort(), "domestic"));
        assertFalse(run.nodes.get(0).carried("tcp:223.5.5.5"));
    }

    @Test public void buttonAgainDisconnectsAndClosesTheTun() throws Exception {
        run.connect("全局守护");
        run.pressConnectionButton();
        // The service must actually stop before the screen text is checked; checking the text
        // alone could pass while the service still runs.
        run.await(() -> run.service == null, "service stopped");
        run.awaitText("尚未连接");
        assertTrue(run.tun().closed());
        // Pressing again after a full stop must bring up a new tunnel that carries traffic through
        // the same node.
        run.pressConnectionButton();
        run.awaitText("守护已开启");
        assertEquals("again", run.echo(VpnRun.LOOPBACK, run.echo.getLocalPort(), "again"));
        assertTrue(run.nodes.get(0).carried("tcp:127.0.0.1:" + run.echo.getLocalPort()));
    }

    @Test public void processUsagePageListsTheTrafficOfTheRun() throws Exception {
        run.connect("全局守护");
        // Traffic is sent before disconnecting so the run has counted bytes for the usage page to
        // list.
        run.echo(VpnRun.LOOPBACK, run.echo.getLocalPort(), "counted");
        run.pressConnectionButton();
        run.awaitText("尚未连接");
        Ui.click(run.activity, "用量");
        Ui.click(run.activity, "进程用量");
        run.awaitText("上传 / 下载");
        // The empty-period message must be absent, meaning at least one process row was recorded.
        assertFalse(Ui.screen(run.activity).contains("该周期暂无代理流量记录"));
    }

    @Test public void refusedConsentLeavesTheVpnOff() throws Exception {
        run.pressConnectionButton();
        // Cancelling the system consent dialog must end with the message shown and no service ever
        // started.
        run.consent(Activity.RESULT_CANCELED);
        run.awaitText("未获得系统 VPN 授权，尚未开启守护。");
        assertNull(run.service);
    }
}
