package com.evlebex.nativeandroid;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.evlebex.stubs.ControlServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The routes tab: search, favourites, choosing a node, and the speed test's direct round trips (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest {
    /**
     * Package-private so the helpers here and in other tests can share the same pattern.
     */
    ControlServer server;
    ServerSocket listening;

    @Before public void start() throws Exception {
        GuardApplication app = (GuardApplication) RuntimeEnvironment.getApplication();
        server = AccountFlowTest.standIn(app);
        // Bound but never accepting: the kernel still completes TCP handshakes into the listen
        // backlog, which is all a direct round-trip measurement needs.
        listening = new ServerSocket();
        listening.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), 0));
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.3"));
        int silent = closed.getLocalPort();
        closed.close();
        // Removing from the last index down keeps the remaining indexes valid while the array
        // shrinks.
        for (int i = server.nodes.length() - 1; i >= 0; i--) server.nodes.remove(i);
        // Order matters: the third test reads store.nodes.get(1) as the "Silent" node.
        server.nodes.put(node("Listening", "127.0.0.2:" + listening.getLocalPort())).put(node("Silent", "127.0.0.3:" + silent));
    }

    @After public void stop() throws Exception { listening.close(); server.close(); }

    /**
     * Every node uses the same fixed VLESS link over TLS with its name after "#" and sits in group
     * "hk", so only name and address differ.
     */
    static JSONObject node(String name, String address) throws Exception {
        return new JSONObject().put("link", "vless://6f1c8f38-5b4b-4c2a-9f36-1c1d0a1b2c3d@" + address + "?security=tls&sni=node.example#" + name).put("groupId", "hk").put("groupName", "香港");
    }

    /** After sign-in, the host's only network is a physical one with INTERNET, or a VPN. */
    static void onlyNetwork(boolean vpn) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Clearing first makes the added network the only one the app can see.
        shadowOf(connectivity).clearAllNetworks();
        Network network = ShadowNetwork.newInstance(7);
        shadowOf(connectivity).addNetwork(network, null);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // A VPN network lacks NOT_VPN and carries TRANSPORT_VPN; a direct one has NOT_VPN.
        if (vpn) { shadowOf(caps).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN); shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN); }
        else shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(connectivity).setNetworkCapabilities(network, caps);
    }

    @Test public void measuringAllGivesTheListeningNodeItsTimeAndTheOtherATimeout() {
        MainActivity activity = AccountFlowTest.signedIn();
        // Set only after sign-in, as onlyNetwork's comment requires.
        onlyNetwork(false);
        Ui.click(activity, "线路");
        Ui.click(activity, "测速");
        Ui.awaitText(activity, "测速完成：TCP / UDP 直连往返延迟，不含代理认证或远端 DNS。");
        // " ms" comes from the listening node and the timeout label from the silent one; find
        // throws if either is missing.
        Ui.awaitText(activity, " ms");
        Ui.find(activity, "超时 / 不可用");
    }

    @Test public void withoutADirectNetworkNothingIsMeasured() {
        MainActivity activity = AccountFlowTest.signedIn();
        onlyNetwork(true);
        Ui.click(activity, "线路");
        Ui.click(activity, "测速");
        // With no network carrying NOT_VPN, the speed test must stop with this message instead of
        // measuring through the VPN.
        Ui.awaitText(activity, "没有可用的直连网络，未通过 VPN 测速。");
    }

    @Test public void searchFavouritesChoosingANodeAndTheRefreshInterval() {
        MainActivity activity = AccountFlowTest.signedIn();
        GuardStore store = ((GuardApplication) RuntimeEnvironment.getApplication()).store();
        String silent = store.nodes.get(1).id;
        Ui.click(activity, "线路");
        // "sil" matches only "Silent", so the other node must drop out of the list.
        Ui.typeInto(activity, "搜索城市、线路或分组", "sil");
        Ui.find(activity, "Silent");
        assertFalse(Ui.screen(activity).contains("Listening"));
        Ui.typeInto(activity, "搜索城市、线路或分组", "");
        // The favourite toggle is found by its tag "favorite:" plus the node id, and the "收藏"
        // filter then shows only that node.
        activity.getWindow().getDecorView().findViewWithTag("favorite:" + silent).performClick();
        Ui.click(activity, "收藏");
        Ui.find(activity, "Silent");
        assertFalse(Ui.screen(activity).contains("Listening"));
        Ui.click(activity, "Silent");
        // Choosing is applied asynchronously, so the store's selected id is polled until it equals
        // the silent node's.
        Ui.await(() -> store.selected != null && store.selected.id.equals(silent), "the node chosen");
        Ui.click(activity, "我的");
        Ui.click(activity, "系统设置");
        Ui.click(activity, "线路自动更新");
        Ui.click(activity, "6 小时");
        Ui.awaitText(activity, "自动更新频率已设为 6 小时");
    }
}
