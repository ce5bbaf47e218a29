package com.evlebex.nativeandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.evlebex.stubs.AndroidKeyStoreStandIn;
import com.evlebex.stubs.ControlHarness;
import com.evlebex.stubs.ControlServer;

import java.util.ArrayList;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Sign in, restore, sync, domestic rules and sign out against the control stand-in (issue 6). */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest {
    static final String EMAIL = "user@example.com", PASSWORD = "passw0rd1";
    ControlServer server;
    GuardApplication app;

    @Before public void start() throws Exception { app = (GuardApplication) RuntimeEnvironment.getApplication(); server = standIn(app); }

    /** The stand-in with one account and three nodes in two groups, and the app's store behind it. */
    static ControlServer standIn(GuardApplication app) throws Exception {
        AndroidKeyStoreStandIn.install();
        ControlServer server = new ControlServer(EMAIL, PASSWORD);
        server.nodes.put(node("HK%2001", "127.0.0.2", "hk", "香港")).put(node("HK%2002", "127.0.0.3", "hk", "香港")).put(node("JP%2001", "127.0.0.4", "jp", "日本"));
        ControlHarness.install(app.store(), server);
        return server;
    }

    @After public void stop() { server.close(); }

    static JSONObject node(String name, String host, String group, String title) throws Exception {
        return new JSONObject().put("link", "vless://6f1c8f38-5b4b-4c2a-9f36-1c1d0a1b2c3d@" + host + ":443?security=tls&sni=node.example#" + name).put("groupId", group).put("groupName", title);
    }

    static MainActivity signedIn() { return signedIn(Ui.launch(), PASSWORD); }

    static MainActivity signedIn(MainActivity activity, String password) {
        Ui.awaitText(activity, "欢迎回来");
        Ui.type(activity, "login-email", EMAIL);
        Ui.type(activity, "login-password", password);
        Ui.click(activity, "登录并继续");
        Ui.awaitText(activity, "下一站，自由。");
        return activity;
    }

    /** Every text of the dialog shown last, or "" when none is showing. */
    static String dialog() {
        Dialog shown = ShadowDialog.getLatestDialog();
        if (shown == null || !shown.isShowing()) return "";
        return Ui.texts(shown.getWindow().getDecorView(), new ArrayList<>()).stream().map(view -> view.getText().toString()).collect(Collectors.joining("\n"));
    }

    static void awaitDialog(String text) { Ui.await(() -> dialog().contains(text), text + " in a dialog: " + dialog()); }

    static void clickDialog(String button) {
        for (TextView view : Ui.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()))
            if (view.getText().toString().equals(button)) { view.performClick(); Ui.idle(); return; }
        throw new AssertionError("no " + button + " in " + dialog());
    }

    @Test public void signInListsTheNodesByGroupAndRefusesBadInput() {
        MainActivity activity = Ui.launch();
        Ui.awaitText(activity, "欢迎回来");
        Ui.type(activity, "login-email", EMAIL);
        assertFalse(Ui.find(activity, "登录并继续").isEnabled());
        Ui.type(activity, "login-email", "user@example");
        Ui.type(activity, "login-password", PASSWORD);
        Ui.click(activity, "登录并继续");
        assertTrue(dialog().contains("请填写登录邮箱和密码。"));
        assertTrue(server.requests.isEmpty());
        clickDialog("知道了");
        Ui.type(activity, "login-email", EMAIL);
        Ui.type(activity, "login-password", "wrongpass1");
        Ui.click(activity, "登录并继续");
        awaitDialog("邮箱或密码不正确。忘记密码可前往官网重置。");
        clickDialog("知道了");
        Ui.type(activity, "login-password", PASSWORD);
        Ui.click(activity, "登录并继续");
        Ui.awaitText(activity, "下一站，自由。");
        Ui.click(activity, "线路");
        Ui.awaitText(activity, "香港   2 条");
        Ui.find(activity, "日本   1 条");
        Ui.find(activity, "HK 02");
    }

    @Test public void newStartShowsTheSavedAccountAtOnceThenSyncs() throws Exception {
        signedIn();
        app.onCreate(); // a new process: the vault and preferences stay, the store is new
        ControlHarness.install(app.store(), server);
        MainActivity activity;
        synchronized (server) { // holds every stand-in reply: what shows now is the saved account
            activity = Ui.launch();
            Ui.awaitText(activity, "HK 01");
        }
        Ui.awaitText(activity, "订阅线路已更新");
        Ui.await(() -> !app.store().busy, "the sync to end");
        synchronized (server) { server.nodes.put(node("JP%2002", "127.0.0.5", "jp", "日本")); }
        Ui.click(activity, "线路");
        Ui.click(activity, "更新");
        Ui.awaitText(activity, "日本   2 条");
        Ui.find(activity, "订阅线路已更新");
    }

    @Test public void rulesDownloadFetchesTheStandInFiles() throws Exception {
        server.geosite = app.getAssets().open("geo/geosite.dat").readAllBytes();
        server.geoip = app.getAssets().open("geo/geoip.dat").readAllBytes();
        MainActivity activity = signedIn();
        Ui.click(activity, "我的");
        Ui.click(activity, "系统设置");
        Ui.click(activity, "国内分流规则");
        Ui.awaitText(activity, "随应用内置");
        Ui.click(activity, "重新下载规则");
        Ui.awaitText(activity, "国内分流规则已准备好");
        assertTrue(server.requests.containsAll(java.util.List.of("GET /sub/geo/geosite.dat", "GET /sub/geo/geoip.dat")));
        Ui.find(activity, "14 条");
        assertNotEquals("随应用内置", app.store().geo.preparedAt());
    }

    @Test public void signOutEndsTheStandInSessionAndShowsTheLoginScreen() {
        MainActivity activity = signedIn();
        assertEquals(1, server.sessions.size());
        Ui.click(activity, "我的");
        Ui.click(activity, "退出当前账户");
        clickDialog("退出账户");
        Ui.awaitText(activity, "欢迎回来");
        assertTrue(server.sessions.isEmpty());
        assertTrue(server.requests.contains("POST /api/auth/logout"));
    }
}
