package com.evlebex.nativeandroid;

import static com.evlebex.nativeandroid.AccountFlowTest.clickDialog;
import static com.evlebex.nativeandroid.AccountFlowTest.signedIn;
import static org.junit.Assert.assertEquals;


import com.evlebex.nativeandroid.domain.DiagnosticReceipt;
import com.evlebex.stubs.ControlServer;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Usage, notifications, account security, other devices, diagnostics and the update check against the stand-in (issue 7). */
@RunWith(RobolectricTestRunner.class)
public class AccountPagesTest {
    ControlServer server;
    GuardApplication app;

    @Before public void start() throws Exception { app = (GuardApplication) RuntimeEnvironment.getApplication(); server = AccountFlowTest.standIn(app); }

    @After public void stop() { server.close(); }

    /** Types into the visible field that shows this hint. */
    static JSONObject notification(String id, String title, String content) throws Exception {
        return new JSONObject().put("id", id).put("title", title).put("createdAt", "2026-12-0" + id.charAt(1) + "T08:00:00Z").put("content", content).put("readAt", JSONObject.NULL);
    }

    @Test public void usageTabShowsTheBootstrapAndEveryUsagePage() throws Exception {
        server.balance = "12.50"; server.todayBytes = "1572864"; server.freeUsedBytes = "1048576"; server.freeLimitBytes = "10485760";
        server.rewards.add(ControlServer.item("r1", "签到赠送", "", 1 << 30, 1 << 29, "2026-12-01T08:00:00Z", false));
        server.packages.add(ControlServer.item("p1", "月度套餐", "经济线路", 10L << 30, 1L << 30, null, false));
        server.packages.add(ControlServer.item("p2", "流量加油包", "经济线路", 5L << 30, 0, null, false));
        server.pageSize = 1;
        MainActivity activity = signedIn();
        Ui.click(activity, "用量");
        Ui.awaitText(activity, "流量加油包");
        for (String text : new String[]{"1.5 MiB", "¥ 12.50", "剩余 9 MiB / 10 MiB", "有效剩余 512 MiB / 1 GiB", "月度套餐"}) Ui.find(activity, text);
        assertEquals(2, server.requests.stream().filter(call -> call.startsWith("GET /api/client/v1/usage")).count());
    }

    @Test public void notificationsPageOpenMarkReadAndNextPage() throws Exception {
        server.notifications.add(notification("n1", "维护通知", "今晚维护一小时。"));
        server.notifications.add(notification("n2", "新线路上线", "新增日本线路。"));
        server.notifications.add(notification("n3", "春节活动", "赠送流量。"));
        server.pageSize = 2;
        MainActivity activity = signedIn();
        Ui.click(activity, "我的");
        Ui.click(activity, "公告与通知");
        Ui.awaitText(activity, "● 新线路上线");
        Ui.click(activity, "● 维护通知");
        Ui.awaitText(activity, "今晚维护一小时。");
        Ui.await(() -> !server.notifications.get(0).isNull("readAt"), "n1 marked read");
        Ui.click(activity, "‹");
        Ui.await(() -> Ui.find(activity, "下一页").isEnabled(), "下一页 enabled");
        Ui.click(activity, "下一页");
        Ui.awaitText(activity, "● 春节活动");
        Ui.find(activity, "第 2 页");
    }

    @Test public void passwordChangeNeedsTheSixDigitCodeAndTheNewPasswordSignsIn() {
        MainActivity activity = signedIn();
        Ui.click(activity, "我的");
        Ui.click(activity, "账户安全");
        Ui.click(activity, "修改密码");
        Ui.click(activity, "获取验证码");
        Ui.awaitText(activity, "验证码已发送，请检查邮箱。");
        String code = server.codes.get("SEND_PASSWORD_CODE");
        Ui.typeInto(activity, "6 位验证码", code.substring(1));
        Ui.click(activity, "下一步");
        Ui.find(activity, "请填写 6 位数字验证码。");
        Ui.typeInto(activity, "6 位验证码", code);
        Ui.click(activity, "下一步");
        Ui.typeInto(activity, "输入新密码", "newpassw0rd2");
        Ui.typeInto(activity, "再次输入新密码", "newpassw0rd2");
        Ui.click(activity, "确认修改密码");
        Ui.awaitText(activity, "密码已更新，下次登录请使用新密码。");
        assertEquals("newpassw0rd2", server.password);
        Ui.click(activity, "我的");
        Ui.click(activity, "退出当前账户");
        clickDialog("退出账户");
        signedIn(activity, "newpassw0rd2");
    }

    @Test public void emailChangeConfirmsTheCurrentAddressThenTheNewOne() {
        MainActivity activity = signedIn();
        Ui.click(activity, "我的");
        Ui.click(activity, "账户安全");
        Ui.click(activity, "更换登录邮箱");
        Ui.await(() -> Ui.find(activity, "获取验证码").isEnabled(), "the status read"); // the page first asks whether the address is confirmed
        Ui.click(activity, "获取验证码");
        Ui.awaitText(activity, "验证码已发送，请检查邮箱。");
        Ui.typeInto(activity, "6 位验证码", server.codes.get("SEND_CURRENT_EMAIL_CODE"));
        Ui.click(activity, "验证并继续");
        Ui.awaitText(activity, "绑定新邮箱");
        Ui.typeInto(activity, "输入新邮箱地址", "new@example.com");
        Ui.click(activity, "获取验证码");
        Ui.awaitText(activity, "验证码已发送至 new@example.com");
        Ui.typeInto(activity, "6 位验证码", server.codes.get("SEND_NEW_EMAIL_CODE"));
        Ui.click(activity, "确认更换邮箱");
        Ui.awaitText(activity, "订阅线路已更新"); // 登录邮箱已更换。 then the sync's notice
        assertEquals("new@example.com", server.email);
        Ui.find(activity, "安心，由你掌握。");
        Ui.find(activity, "new@example.com");
    }

    @Test public void signingOutOtherDevicesReportsTheRevokedCount() {
        server.sessions.add("other-device-1");
        server.sessions.add("other-device-2");
        MainActivity activity = signedIn();
        Ui.click(activity, "我的");
        Ui.click(activity, "账户安全");
        Ui.click(activity, "退出其他设备");
        clickDialog("确认退出其他设备");
        Ui.awaitText(activity, "已撤销其他会话：2 个。");
        assertEquals(1, server.sessions.size());
    }

    @Test public void diagnosticsSendMakesATicketAndACheckFindsALostReply() {
        MainActivity activity = signedIn();
        Ui.click(activity, "我的");
        Ui.click(activity, "连接诊断");
        Ui.click(activity, "发送诊断结果");
        clickDialog("确认发送");
        Ui.await(() -> app.store().diagnosticReceipt.state() == DiagnosticReceipt.State.RECEIVED, "the receipt");
        Ui.find(activity, "服务端回执：TK000001");
        server.loseTicketReply = true;
        Ui.click(activity, "重新生成诊断");
        Ui.click(activity, "发送诊断结果");
        clickDialog("确认发送");
        Ui.await(() -> app.store().diagnosticReceipt.state() == DiagnosticReceipt.State.UNCONFIRMED, "接收状态未确认");
        Ui.click(activity, "核对接收状态");
        Ui.awaitText(activity, "服务端回执：TK000002");
        assertEquals(2, server.tickets.size());
    }

    @Test public void updateCheckFindsNoSignedRelease() throws Exception {
        MainActivity activity = signedIn();
        Field busy = app.updates().getClass().getDeclaredField("busy");
        busy.setAccessible(true);
        Ui.await(() -> { try { return !busy.getBoolean(app.updates()); } catch (IllegalAccessException e) { throw new AssertionError(e); } }, "the automatic check");
        Ui.click(activity, "我的");
        Ui.click(activity, "系统设置");
        Ui.click(activity, "检测更新");
        Ui.await(() -> "暂时无法检测更新，请稍后重试。".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), "the update answer: " + ShadowToast.getTextOfLatestToast());
    }

    @Test public void aboutOpensTheLicences() {
        MainActivity activity = signedIn();
        Ui.click(activity, "我的");
        Ui.click(activity, "关于老狗");
        Ui.click(activity, "查看软件与数据说明");
        Ui.awaitText(activity, "org.brotli:dec");
    }
}
