/*
 * Keeps the app-side state of an Android VPN client: the session, the node catalogue and the
 * selected node, usage, latency probes and diagnostic receipts. It turns UI actions into
 * background jobs and into intents for GuardVpnService. Account and catalogue work goes through
 * run(), which sets busy, runs one job on a single worker thread and posts the result back to the
 * main looper. Any result is dropped if sessionEpoch has changed in the meantime. A catalogue
 * flows from fetchCatalogue, which commits the plan and snapshot to the vault, through
 * cataloguePublished to applyCatalogue, which sets bootstrap, nodes and the selection and
 * schedules the next refresh. Logout and an expired session both bump sessionEpoch and clear the
 * per-account fields.
 */
package com.evlebex.nativeandroid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.evlebex.nativeandroid.data.ControlAPI;
import com.evlebex.nativeandroid.data.DiagnosticJournal;
import com.evlebex.nativeandroid.data.DirectNodeProbe;
import com.evlebex.nativeandroid.data.GeoRepository;
import com.evlebex.nativeandroid.data.SecureVault;
import com.evlebex.nativeandroid.data.Usage;
import com.evlebex.nativeandroid.data.VpnPlan;
import com.evlebex.nativeandroid.domain.CatalogueContinuity;
import com.evlebex.nativeandroid.domain.ConnectionPolicy;
import com.evlebex.nativeandroid.domain.DiagnosticOperations;
import com.evlebex.nativeandroid.domain.DiagnosticReceipt;
import com.evlebex.nativeandroid.domain.Node;
import com.evlebex.nativeandroid.engine.NativeEngine;
import com.evlebex.nativeandroid.engine.ProtocolCapabilities;
import com.evlebex.nativeandroid.engine.ProxyFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public final class GuardStore {
    /**
     * Callbacks for the single attached screen. The last two methods fall back to notice, so an
     * implementation can override only the messages it shows differently.
     */
    public interface Listener {
        void changed();
        void notice(String text);
        void error(String text);
        void requestVpnPermission();
        default void connectionRulesProgress(String text) { notice(text); }
        default void vpnPermissionDeniedNotice(String text) { notice(text); }
    }
    /**
     * Background work that may throw any exception; run() hands the exception to its failure
     * consumer.
     */
    private interface Job<T> { T run() throws Exception; }
    /**
     * The only refresh intervals accepted, in minutes. The constructor falls back to 60 for any
     * other stored value, and setRefresh ignores other values.
     */
    private static final List<Integer> INTERVALS = List.of(60, 360, 1440);
    /**
     * Vault key for the connection plan. fetchCatalogue and prepareConnection write it, and logout
     * clears it.
     */
    private static final String PLAN = "vpn-plan";
    /**
     * Delay before resumePendingCatalogue tries again, either because another job was busy or
     * because the last attempt failed transiently.
     */
    private static final long PENDING_CATALOGUE_RETRY_MS = 15_000L;
    public final ConnectionPolicy policy = new ConnectionPolicy();
    public ConnectionPolicy.Mode mode = ConnectionPolicy.Mode.RULES;
    public final NativeEngine engine = new NativeEngine();
    public final SharedPreferences preferences;
    public JSONObject bootstrap;
    public DiagnosticReceipt.Draft diagnosticDraft;
    public DiagnosticReceipt diagnosticReceipt;
    public List<Node> nodes = List.of();
    public final Set<String> favorites = new HashSet<>();
    public Node selected;
    public Usage usage;
    public String usageError;
    public GeoRepository.Receipt geo;
    /**
     * True while a run() job is in flight. run() refuses new jobs while it is set, and most public
     * actions return early.
     */
    public boolean busy;
    /**
     * Cleared when restore's job reports back, whether it succeeds or fails; syncIfDue does
     * nothing until then.
     */
    public boolean restoring = true;
    /**
     * Wall-clock milliseconds of the catalogue now applied. syncIfDue compares it against
     * refreshMinutes.
     */
    public volatile long lastSync;
    public int refreshMinutes = 60;
    /**
     * probing holds ids with a probe in flight, failedProbes holds ids whose last probe gave no
     * value, and latencies holds the last round trip in ms. latencyText checks them in that order.
     */
    public final Set<String> probing = new HashSet<>();
    public final Set<String> failedProbes = new HashSet<>();
    public final Map<String, Double> latencies = new HashMap<>();
    /**
     * A null ms means the probe failed or found no value.
     */
    private record Sample(Node node, Double ms) {}
    /**
     * Three threads, which matches the limit of three concurrent probes in measure and the batch
     * size of three in measureAll.
     */
    private final ExecutorService probePool = Executors.newFixedThreadPool(3);
    /**
     * A single thread, so run() jobs execute one at a time in submission order. measureAll also
     * occupies this thread, so a job queued during a full measurement waits until it ends.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Automatic refresh; background mode suppresses the success notice.
     */
    private final Runnable refreshTask = () -> sync(true);
    private final Runnable pendingCatalogueTask = this::resumePendingCatalogue;
    private final Context context;
    private final SecureVault vault;
    private final ControlAPI api;
    public final GeoRepository geoRepository;
    private final DirectNodeProbe directProbe;
    /**
     * Uses a separate preferences file and turns account, VPN and probe actions into no-ops.
     */
    private final boolean offlinePreview;
    private Listener listener;
    private boolean restored;
    public boolean measuringAll;
    /**
     * Set after a login, or after a restore without a usable snapshot. It stays set until a
     * catalogue is applied, a non-transient failure occurs, or logout or session expiry clears it.
     */
    public boolean accountCataloguePending;
    /**
     * An elapsedRealtime deadline set one minute ahead after a transient sync failure. syncIfDue
     * waits for it; the initial zero imposes no wait.
     */
    private long nextAutomaticRefresh;
    /**
     * Every async callback captures this value and drops its result if it has changed. It is
     * volatile because worker threads read it.
     */
    private volatile long sessionEpoch;
    /**
     * The catalogue whose vault commit was last reported for this session. While it is set,
     * applyCatalogue ignores any other catalogue; after a reset to null, the next catalogue
     * offered is applied.
     */
    private volatile ControlAPI.Catalogue publishedCatalogue;

    public GuardStore(Context context) { this(context, false); }

    public GuardStore(Context context, boolean offlinePreview) {
        this.offlinePreview = offlinePreview;
        this.context = context.getApplicationContext();
        // Engine changes are posted to the main looper, so listener.changed runs there even when
        // the engine reports from another thread.
        engine.listener(() -> main.post(this::changed));
        preferences = context.getSharedPreferences(offlinePreview ? "guard-preview" : "guard", Context.MODE_PRIVATE);
        vault = new SecureVault(context);
        api = new ControlAPI(vault);
        geoRepository = new GeoRepository(context);
        directProbe = new DirectNodeProbe(context);
        // The value is read as a raw object and normalised by parseStored. The next line rewrites
        // the entry only when the normalised name differs from what was stored.
        Object stored = preferences.getAll().get("reconnect");
        policy.reconnect = ConnectionPolicy.parseStored(stored);
        if (stored != null && !policy.reconnect.name().equals(stored)) preferences.edit().putString("reconnect", policy.reconnect.name()).apply();
        // Drops any stored network-lock entry on every construction.
        preferences.edit().remove("network-lock").apply();
        refreshMinutes = preferences.getInt("refresh-minutes", 60);
        if (!INTERVALS.contains(refreshMinutes)) refreshMinutes = 60;
        // An unknown mode name makes valueOf throw, so the default RULES is kept.
        try { mode = ConnectionPolicy.Mode.valueOf(preferences.getString("mode", "RULES")); } catch (RuntimeException ignored) {}
        favorites.addAll(preferences.getStringSet("favorites", Set.of()));
        engine.record(NativeEngine.Event.APP_READY);
    }

    public void attach(Listener value) { listener = value; }
    /**
     * Clears the listener only if it is still the one passed in, so a late detach from an older
     * screen cannot remove a newer listener.
     */
    public void detach(Listener value) { if (listener == value) listener = null; }
    public boolean attached(Listener value) { return listener == value; }
    private void changed() { if (listener != null) listener.changed(); }
    public void notice(String value) { if (listener != null) listener.notice(value); }
    public void error(String value) { if (listener != null) listener.error(value); }
    /**
     * Posts to the main looper, so this can be called from any thread.
     */
    public void runtimeError(String value) { main.post(() -> error(value)); }

    /**
     * A call made while busy is dropped, not queued. The job runs on the worker thread, and its
     * result or exception is posted to the main looper. There busy is cleared, the matching
     * consumer runs and listeners are notified, unless sessionEpoch moved on. Every path that
     * bumps the epoch does so while busy is false or resets busy itself, so a stale callback can
     * safely leave busy untouched.
     */
    private <T> void run(Job<T> job, Consumer<T> success, Consumer<Exception> failed) {
        if (offlinePreview) { notice("界面预览，不执行账户或 VPN 操作。"); return; }
        if (busy) return;
        busy = true; changed();
        final long expectedSession = sessionEpoch;
        work.execute(() -> {
            try { T result = job.run(); main.post(() -> { if (expectedSession != sessionEpoch) return; busy = false; success.accept(result); changed(); }); }
            catch (Exception exception) { main.post(() -> { if (expectedSession != sessionEpoch) return; busy = false; failed.accept(exception); changed(); }); }
        });
    }

    /**
     * CancellationException comes from vault updates that found the plan or snapshot changed
     * underneath them, and is ignored silently. SESSION_EXPIRED stops a running tunnel, clears all
     * account and probe state and bumps the epoch, so in-flight results are dropped. Every other
     * error only shows its message.
     */
    private void failure(Exception exception) {
        if (exception instanceof CancellationException) return;
        if (exception instanceof ControlAPI.ApiFailure failed && failed.code.equals("SESSION_EXPIRED")) {
            if (engine.phase() != ConnectionPolicy.Phase.DISCONNECTED) {
                sendService("com.evlebex.nativeandroid.STOP_LOGOUT");
            }
            accountCataloguePending = false;
            main.removeCallbacks(pendingCatalogueTask);
            bootstrap = null; diagnosticDraft = null; diagnosticReceipt = null;
            nodes = List.of(); selected = null; usage = null; usageError = null;
            // The epoch is bumped in the same main-looper step that clears the fields, so no
            // queued callback from the old session can refill them.
            sessionEpoch++; publishedCatalogue = null; api.invalidate(); main.removeCallbacks(refreshTask);
            probing.clear(); latencies.clear(); failedProbes.clear(); measuringAll = false;
        }
        error(message(exception));
    }

    /**
     * Maps an exception to user text. API codes get specific texts, and unknown codes show the raw
     * code. Security errors split on the ENTRANCE_UNAVAILABLE message. JSON and argument errors
     * mean incomplete data, and everything else is treated as a network problem.
     */
    public static String message(Exception exception) {
        if (exception instanceof ControlAPI.ApiFailure failed) return switch (failed.code) {
            case "LOGIN_PASSWORD_TOO_LONG" -> "密码最多 128 位，请核对后重试。";
            case "LOGIN_PASSWORD_TOO_SHORT" -> "密码至少需要 8 位，请核对后重试。";
            case "LOGIN_PASSWORD_LETTERS_AND_DIGITS" -> "密码必须同时包含字母和数字。请核对输入，忘记密码可前往官网重置。";
            case "LOGIN_INVALID_INPUT" -> "登录信息未通过校验，请核对邮箱和密码后重试。";
            case "LOGIN_INVALID_PASSWORD" -> "密码格式不符合要求。请核对输入，忘记密码可前往官网重置。";
            case "LOGIN_INVALID_EMAIL" -> "邮箱格式不正确，请核对登录邮箱后重试。";
            case "LOGIN_EMAIL_TOO_LONG" -> "邮箱最多 200 个字符，请核对登录邮箱后重试。";
            case "LOGIN_RATE_LIMITED" -> "登录尝试过于频繁，请稍后再试。";
            case "INVALID_CREDENTIALS" -> "邮箱或密码不正确。忘记密码可前往官网重置。";
            case "ACCOUNT_DISABLED" -> "账号已停用，请联系官网客服。";
            case "SESSION_EXPIRED" -> "登录已失效，请重新登录。";
            default -> "服务暂不可用（" + failed.code + "）。";
        };
        if (exception instanceof GeneralSecurityException) return "ENTRANCE_UNAVAILABLE".equals(exception.getMessage()) ? "当前没有可用的服务入口，请检查网络后重试。" : "无法确认服务入口的身份，请检查网络或稍后重试。";
        if (exception instanceof JSONException || exception instanceof IllegalArgumentException) return "服务资料不完整，请重新同步。";
        return "暂时无法完成请求，请检查网络后重试。";
    }

    /**
     * Runs on the worker thread. It records the session and the current plan text before the
     * network fetch. Inside vault.update it cancels if either has changed since then, for example
     * because a connection plan or a logout wrote the plan. Otherwise it merges the new profile
     * and nodes into the plan and rewrites the snapshot. cataloguePublished is passed as the
     * second callback to update.
     */
    private ControlAPI.Catalogue fetchCatalogue() throws Exception {
        long catalogueSession = sessionEpoch;
        String previousPlan = vault.read(PLAN);
        ControlAPI.Catalogue fresh = api.catalogue();
        if (vault.update(PLAN, current -> {
            if (catalogueSession != sessionEpoch || !Objects.equals(current, previousPlan)) throw new CancellationException();
            String next = VpnPlan.refresh(current, fresh.profile(), fresh.nodes());
            // savedAt is a wall-clock time. restore later uses it as lastSync, and
            // prepareConnection copies it into the plan as catalogueSavedAt.
            vault.write("snapshot", new JSONObject().put("bootstrap", fresh.bootstrap()).put("profile", fresh.profile()).put("savedAt", System.currentTimeMillis()).toString());
            return next;
        }, () -> cataloguePublished(fresh, catalogueSession)) != null
                && (engine.phase() == ConnectionPolicy.Phase.CONNECTED || engine.phase() == ConnectionPolicy.Phase.RECOVERING))
            main.post(() -> sendService("com.evlebex.nativeandroid.UPDATE"));
        return fresh;
    }

    /**
     * Ignores a catalogue other than the published one. Selection is tried in order:
     * CatalogueContinuity.selection, then the previous or saved id, then the first non-notice
     * node, else null. For example, with a saved id "b" and nodes [notice a, b, c], and continuity
     * returning null, b is chosen; if b is gone, c is chosen.
     */
    private void applyCatalogue(ControlAPI.Catalogue fresh) {
        // Only the catalogue last published for this session may be applied.
        if (publishedCatalogue != null && publishedCatalogue != fresh) return;
        accountCataloguePending = false;
        main.removeCallbacks(pendingCatalogueTask);
        bootstrap = fresh.bootstrap();
        nodes = fresh.nodes();
        // The preferred id is read before selected is overwritten on the next line.
        String preferred = selected == null ? preferences.getString("selected", "") : selected.id;
        selected = CatalogueContinuity.selection(selected, nodes);
        if (selected == null) {
            selected = nodes.stream()
                    .filter(node -> !node.notice() && node.id.equals(preferred))
                    .findFirst()
                    .orElseGet(() -> nodes.stream().filter(node -> !node.notice()).findFirst().orElse(null));
        }
        if (selected != null) preferences.edit().putString("selected", selected.id).apply();
        lastSync = System.currentTimeMillis();
        engine.record(NativeEngine.Event.CATALOGUE_UPDATED);
        // Restarts the full refresh interval from now.
        scheduleRefresh();
    }

    /**
     * Runs at most once per instance. With no session, the job clears the vault session and
     * returns null, and the callback then only ends restoring. A missing or unreadable snapshot
     * becomes an empty object without bootstrap, which leads to a pending catalogue fetch. A valid
     * snapshot is applied at once and then refreshed with sync().
     */
    public void restore() {
        if (restored) return;
        restored = true;
        run(() -> {
            if (!api.hasSession()) { vault.clearSession(null); return null; }
            String stored = vault.read("snapshot");
            if (stored == null) return new JSONObject();
            try { return new JSONObject(stored); } catch (JSONException corrupt) { return new JSONObject(); }
        }, snapshot -> {
            restoring = false;
            if (snapshot != null) try {
                if (snapshot.has("bootstrap") && snapshot.has("profile")) {
                    JSONObject cachedBootstrap = snapshot.getJSONObject("bootstrap");
                    List<Node> cachedNodes = ControlAPI.parseNodes(snapshot.getJSONObject("profile"));
                    applyCatalogue(new ControlAPI.Catalogue(cachedBootstrap, snapshot.getJSONObject("profile"), cachedNodes));
                    // Overrides the current time set by applyCatalogue with the snapshot's own
                    // save time, so syncIfDue sees the real age of the data.
                    lastSync = snapshot.getLong("savedAt");
                    engine.record(NativeEngine.Event.SESSION_RESTORED);
                }
            } catch (Exception corrupt) { bootstrap = null; diagnosticDraft = null; diagnosticReceipt = null; nodes = List.of(); selected = null; error("正在重新同步账户资料。"); }
            // A session without a usable snapshot fetches the catalogue again; otherwise refresh it.
            main.post(() -> {
                if (snapshot != null && bootstrap == null) {
                    accountCataloguePending = true;
                    resumePendingCatalogue();
                } else if (snapshot != null) {
                    sync();
                }
            });
        }, exception -> { restoring = false; error("安全存储无法读取，请重新登录。"); });
        // Queued outside run(), so it still executes in preview mode or while busy. Because the
        // worker is single-threaded, it runs after any job already queued.
        work.execute(() -> {
            try { vault.write("guard-latch", null); } catch (Exception ignored) {}
        });
    }

    public void login(String email, String password) {
        if (!email.trim().matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+") || password.isEmpty()) {
            error("请填写登录邮箱和密码。"); return;
        }
        loginAndLoad(email, password, null);
    }

    /** @param result receives null on success or the error message; without it errors go to failure(). */
    private void loginAndLoad(String email, String password, Consumer<String> result) {
        // A catalogue still pending means the login already succeeded, so only the fetch is
        // retried.
        if (accountCataloguePending) { resumePendingCatalogue(); return; }
        // On success the pending flag is set before the fetch, so a failed fetch is retried by
        // resumePendingCatalogue rather than lost.
        run(() -> { api.login(email.trim(), password); return true; }, ignored -> {
            accountCataloguePending = true;
            if (result != null) result.accept(null);
            resumePendingCatalogue();
        }, exception -> { if (result == null) failure(exception); else result.accept(message(exception)); });
    }

    /**
     * Does nothing unless a catalogue is pending. Each call removes any queued retry first, so at
     * most one retry is ever scheduled. The job raises SESSION_EXPIRED when no session is stored,
     * which makes failure() clear account state. Transient failures keep the flag and retry after
     * 15 seconds; other failures clear it.
     */
    public void resumePendingCatalogue() {
        if (!accountCataloguePending) return;
        main.removeCallbacks(pendingCatalogueTask);
        if (busy) { main.postDelayed(pendingCatalogueTask, PENDING_CATALOGUE_RETRY_MS); return; }
        run(() -> { if (!api.hasSession()) throw new ControlAPI.ApiFailure("SESSION_EXPIRED"); return api.retryTransient(this::fetchCatalogue); },
            this::applyCatalogue, exception -> {
                if (ControlAPI.isTransient(exception)) {
                    notice("已登录，正在自动同步线路。");
                    main.postDelayed(pendingCatalogueTask, PENDING_CATALOGUE_RETRY_MS);
                } else { accountCataloguePending = false; failure(exception); }
            });
    }

    /**
     * Replaces any queued refresh. For example, 360 minutes gives 21,600,000 ms. Nothing is
     * scheduled without a loaded catalogue; after a session expiry bootstrap is null, so the
     * refresh stops.
     */
    private void scheduleRefresh() {
        main.removeCallbacks(refreshTask);
        if (!offlinePreview && bootstrap != null)
            main.postDelayed(refreshTask, refreshMinutes * 60_000L);
    }

    public void sync() { sync(false); }

    /**
     * background is true only from refreshTask or syncIfDue and suppresses the success notice. On
     * a transient failure the saved catalogue stays in use; syncIfDue is held off for a minute and
     * the full interval is rescheduled.
     */
    private void sync(boolean background) {
        if (bootstrap == null) return;
        if (busy) {
            // Busy: try again in a minute.
            main.removeCallbacks(refreshTask);
            // When busy, the refresh is retried in one minute instead of being dropped like other
            // actions.
            main.postDelayed(refreshTask, 60_000L);
            return;
        }
        run(() -> api.retryTransient(this::fetchCatalogue), catalogue -> {
            applyCatalogue(catalogue);
            if (!background) notice("订阅线路已更新");
        }, exception -> {
            if (ControlAPI.isTransient(exception)) {
                nextAutomaticRefresh = SystemClock.elapsedRealtime() + 60_000L;
                if (!background) notice("线路暂未更新，继续使用已保存的线路。");
            } else failure(exception);
            scheduleRefresh();
        });
    }

    /**
     * A failed catalogue fetch fails the whole job. A failed usage load is carried as problem, so
     * the new catalogue is still applied and only the usage text reports the error.
     */
    public void refreshUsage() {
        if (bootstrap == null || busy) return;
        run(() -> {
            ControlAPI.Catalogue catalogue = api.retryTransient(this::fetchCatalogue);
            try {
                return new UsageRefresh(catalogue, Usage.load(api), null);
            } catch (Exception usageFailure) {
                return new UsageRefresh(catalogue, null, usageFailure);
            }
        }, result -> {
            applyCatalogue(result.catalogue());
            usage = result.usage();
            usageError = result.problem() == null ? null : message(result.problem());
            // An expired session found while loading usage still logs the account out through
            // failure().
            if (result.problem() instanceof ControlAPI.ApiFailure failure && failure.code.equals("SESSION_EXPIRED"))
                failure(failure);
            else notice(usageError == null ? "用量已更新" : "账户已同步，用量暂未更新");
        }, exception -> {
            if (ControlAPI.isTransient(exception)) notice("暂时无法刷新用量，请稍后重试。");
            else failure(exception);
        });
    }

    /**
     * Lets the service capture the current session before starting its own work.
     */
    long sessionEpoch() { return sessionEpoch; }

    /**
     * The service may report expiry while a job here is still running. failure() bumps the epoch,
     * so that job's callback is dropped, which is why busy is reset here. Nothing happens if the
     * vault still holds a session or cannot be read.
     */
    void sessionExpiredFromService(long epoch, ControlAPI.ApiFailure expired) {
        // Acts only for the same session and only once no session remains stored.
        main.post(() -> {
            if (sessionEpoch != epoch) return;
            boolean cleared;
            try { cleared = !api.hasSession(); } catch (Exception exception) { runtimeError(message(exception)); return; }
            if (cleared) { busy = false; failure(expired); changed(); }
        });
    }

    /**
     * Called from fetchCatalogue's vault update on the worker thread; a catalogue from an older
     * session is ignored.
     */
    void cataloguePublished(ControlAPI.Catalogue catalogue, long epoch) {
        if (sessionEpoch == epoch) publishedCatalogue = catalogue;
    }

    /**
     * Accepts a catalogue fetched by the service only if it is the one published for the current
     * session. Its syncedAt replaces the time set by applyCatalogue.
     */
    void catalogueFromService(ControlAPI.Catalogue catalogue, long epoch, long syncedAt) {
        main.post(() -> {
            if (sessionEpoch == epoch && publishedCatalogue == catalogue) {
                applyCatalogue(catalogue);
                lastSync = syncedAt;
                changed();
            }
        });
    }

    public void syncIfDue() {
        if (restoring || busy || bootstrap == null) return;
        // For example, with refreshMinutes 60, no transient hold and lastSync 61 minutes ago, a
        // background sync starts.
        if (SystemClock.elapsedRealtime() >= nextAutomaticRefresh && refreshMinutes > 0
                && System.currentTimeMillis() - lastSync >= refreshMinutes * 60_000L)
            sync(true);
    }

    public void loadUsage() {
        if (bootstrap == null || busy) return;
        // The old error is cleared before the job starts, so the screen does not show it while
        // loading.
        usageError = null;
        run(() -> Usage.load(api), loaded -> { usage = loaded; usageError = null; },
            exception -> {
                usage = null;
                usageError = message(exception);
                if (exception instanceof ControlAPI.ApiFailure failure && failure.code.equals("SESSION_EXPIRED"))
                    failure(exception);
            });
    }

    public void choose(Node node) {
        // Notice entries cannot be selected. While recovering without an active node, only a
        // notice is shown. During connect, disconnect or preparation the choice is ignored. An
        // unsupported node shows an error and keeps the previous selection.
        if (busy || node.notice()) return;
        ConnectionPolicy.Phase phase = engine.phase();
        if (phase == ConnectionPolicy.Phase.RECOVERING && engine.activeId() == null) {
            notice("正在重新连接，请稍候或停止连接。"); return;
        }
        if (phase == ConnectionPolicy.Phase.CONNECTING || phase == ConnectionPolicy.Phase.DISCONNECTING
                || phase == ConnectionPolicy.Phase.PREPARING) return;
        String unavailable = ProxyFactory.unsupported(node);
        if (unavailable != null) { error(unavailable); return; }
        selected = node;
        preferences.edit().putString("selected", selected.id).apply();
        changed();
        // For example, when connected to node a, choosing b prepares a new connection, while
        // choosing a again only saves the selection.
        if (phase != ConnectionPolicy.Phase.CONNECTED && phase != ConnectionPolicy.Phase.RECOVERING
                || !node.id.equals(engine.activeId())) prepareConnection();
    }

    public void connect() {
        if (offlinePreview) return;
        ConnectionPolicy.Phase phase = engine.phase();
        // Acts as a toggle: it stops while connected, connecting or disconnecting, and otherwise
        // prepares a connection.
        if (phase == ConnectionPolicy.Phase.CONNECTED || phase == ConnectionPolicy.Phase.CONNECTING
                || phase == ConnectionPolicy.Phase.DISCONNECTING) stopVpn();
        else if (!busy) prepareConnection();
    }

    private void prepareConnection() {
        if (offlinePreview || selected == null || busy) return;
        String unavailable = ProxyFactory.unsupported(selected);
        if (unavailable != null) { engine.record(NativeEngine.Event.ENGINE_UNAVAILABLE); error(unavailable); return; }
        // The node and mode are captured now, so UI changes during the job do not alter this
        // connection.
        Node chosen = selected; ConnectionPolicy.Mode selectedMode = mode;
        engine.phase();
        // PREPARING is set before the job, so the rules progress callback below reports only while
        // preparation is still current.
        engine.state(ConnectionPolicy.Phase.PREPARING, engine.activeId(), NativeEngine.Event.STARTING);
        run(() -> {
            // Rules are prepared only in RULES mode; in other modes the receipt is null and geo is
            // left as it was.
            GeoRepository.Receipt rules = selectedMode != ConnectionPolicy.Mode.RULES ? null
                    : geoRepository.prepare(api, false, percent -> main.post(() -> { if (listener != null && engine.phase() == ConnectionPolicy.Phase.PREPARING) listener.connectionRulesProgress("正在准备分流规则 " + percent + "%"); }));
            // The plan is written only if the snapshot it was built from is still current.
            String source = vault.read("snapshot");
            // There is no plan without a stored catalogue snapshot.
            if (source == null) throw new IOException("SNAPSHOT_MISSING");
            JSONObject plan = new JSONObject()
                    .put("profile", new JSONObject(source).getJSONObject("profile"))
                    .put("catalogueSavedAt", new JSONObject(source).optLong("savedAt", 0L))
                    .put("selected", chosen.id).put("mode", selectedMode.name()).put("reconnect", policy.reconnect.name());
            // If the snapshot changed since it was read, the update cancels. The failure branch
            // then marks the engine FAILED, and failure() shows no message for the cancellation.
            vault.update(PLAN, current -> {
                if (!source.equals(vault.read("snapshot"))) throw new CancellationException();
                return plan.toString();
            });
            return rules;
        }, rules -> { if (rules != null) geo = rules; if (listener != null) listener.requestVpnPermission(); }, exception -> {
            engine.state(ConnectionPolicy.Phase.FAILED, null, NativeEngine.Event.FAILED);
            failure(exception); });
    }

    /**
     * STOP, STOP_LOGOUT and UPDATE use a plain service start, and any other action uses a
     * foreground start. Android can refuse to start services from the background with a
     * RuntimeException, which marks the connection FAILED.
     */
    private void sendService(String action) {
        if (offlinePreview) return;
        try {
            Intent request = new Intent(context, GuardVpnService.class).setAction(action);
            if (action.equals("com.evlebex.nativeandroid.STOP") || action.equals("com.evlebex.nativeandroid.STOP_LOGOUT") || action.equals("com.evlebex.nativeandroid.UPDATE")) context.startService(request);
            else context.startForegroundService(request);
        } catch (RuntimeException blocked) {
            engine.state(ConnectionPolicy.Phase.FAILED, null, NativeEngine.Event.FAILED);
            error("系统未能启动 VPN 服务，请回到 App 后重试。");
        }
    }

    public void startVpn() { sendService("com.evlebex.nativeandroid.CONNECT"); }
    public void stopVpn() { sendService("com.evlebex.nativeandroid.STOP"); }

    public void vpnPermissionDenied() {
        // Moves the engine to FAILED, so connect() will prepare again on the next attempt.
        engine.state(ConnectionPolicy.Phase.FAILED, null, NativeEngine.Event.PERMISSION_REVOKED);
        if (listener != null) listener.vpnPermissionDeniedNotice("未获得系统 VPN 授权，尚未开启守护。");
    }

    public String latencyText(Node node) {
        if (probing.contains(node.id)) return "测速中…";
        // For example, 42.6 ms is shown as "43 ms".
        if (latencies.containsKey(node.id)) return Math.round(latencies.get(node.id)) + " ms";
        if (failedProbes.contains(node.id)) return "超时 / 不可用";
        return "未测速";
    }

    public void measure(Node node) {
        // Skipped during a full measurement, for a node already being probed, or when three probes
        // are in flight, which is the pool size. The epoch is captured so that results arriving
        // after a logout are dropped.
        if (offlinePreview || node == null || node.notice() || measuringAll || probing.contains(node.id) || probing.size() >= 3) return;
        final long epoch = sessionEpoch;
        probing.add(node.id); failedProbes.remove(node.id); changed();
        probePool.execute(() -> {
            try {
                DirectNodeProbe.Path path = directProbe.path();
                // Another VPN or proxy may distort the result; warn but still measure.
                if (path.otherProxyDetected()) main.post(() -> { if (epoch == sessionEpoch) notice("检测到其他 VPN 或系统代理，测速结果可能不准。"); });
                Sample sample = probe(node, path);
                main.post(() -> { if (epoch != sessionEpoch) return; applySample(sample); changed(); });
            } catch (Exception noDirectPath) { main.post(() -> { if (epoch == sessionEpoch) { probing.remove(node.id); notice("没有可用的直连网络，未通过 VPN 测速。"); changed(); } }); }
        });
    }

    /**
     * Any measurement error becomes a null sample, which applySample records as a failed probe.
     */
    private Sample probe(Node node, DirectNodeProbe.Path path) {
        try { return new Sample(node, directProbe.measure(node, path)); }
        catch (Exception unavailable) { return new Sample(node, null); }
    }

    /**
     * A probe result replaces the previous one: a success clears the failure mark, and a failure
     * removes the old latency.
     */
    private void applySample(Sample sample) {
        probing.remove(sample.node.id);
        if (sample.ms == null) { latencies.remove(sample.node.id); failedProbes.add(sample.node.id); }
        else { latencies.put(sample.node.id, sample.ms); failedProbes.remove(sample.node.id); }
    }

    /**
     * Works on a copy of targets in batches of three on the worker thread. Each batch's probes go
     * to probePool and are awaited in order, and each result is posted separately. For example,
     * seven nodes give batches of 3, 3 and 1. The loop stops early once the session changes.
     */
    public void measureAll(List<Node> targets) {
        if (offlinePreview || measuringAll || !probing.isEmpty() || targets.isEmpty()) return;
        measuringAll = true; final long epoch = sessionEpoch; final List<Node> snapshot = new ArrayList<>(targets); changed();
        work.execute(() -> {
            try {
                DirectNodeProbe.Path path = directProbe.path();
                if (path.otherProxyDetected())
                    main.post(() -> { if (epoch == sessionEpoch) notice("检测到其他 VPN 或系统代理，测速结果可能不准。"); });
                for (int index = 0; index < snapshot.size() && epoch == sessionEpoch; index += 3) {
                    List<Node> batch = snapshot.subList(index, Math.min(index + 3, snapshot.size()));
                    main.post(() -> { if (epoch != sessionEpoch) return; for (Node node : batch) { probing.add(node.id); failedProbes.remove(node.id); } changed(); });
                    List<Future<Sample>> results = new ArrayList<>();
                    for (Node node : batch) results.add(probePool.submit(() -> probe(node, path)));
                    for (Future<Sample> result : results) {
                        // An ExecutionException or interruption from get() also ends in the catch
                        // below and stops the remaining batches.
                        Sample sample = result.get();
                        main.post(() -> { if (epoch == sessionEpoch) { applySample(sample); changed(); } });
                    }
                }
                main.post(() -> { if (epoch == sessionEpoch) notice("测速完成：TCP / UDP 直连往返延迟，不含代理认证或远端 DNS。"); });
            } catch (Exception noDirectNetwork) { main.post(() -> { if (epoch == sessionEpoch) notice("没有可用的直连网络，未通过 VPN 测速。"); }); }
            finally { main.post(() -> { if (epoch == sessionEpoch) { measuringAll = false; probing.clear(); changed(); } }); }
        });
    }

    /**
     * Toggles the node id and writes a fresh copy of the set, so later edits to favorites do not
     * touch the set handed to preferences.
     */
    public void favorite(Node node) { if (!favorites.add(node.id)) favorites.remove(node.id); preferences.edit().putStringSet("favorites", new HashSet<>(favorites)).apply(); changed(); }
    /**
     * Only allowed when idle and disconnected or failed; the new mode is used by the next
     * prepareConnection.
     */
    public void setMode(ConnectionPolicy.Mode value) { if (!busy && (engine.phase() == ConnectionPolicy.Phase.DISCONNECTED || engine.phase() == ConnectionPolicy.Phase.FAILED)) { mode = value; preferences.edit().putString("mode", value.name()).apply(); notice(value == ConnectionPolicy.Mode.RULES ? "国内域名与 IP 直连，其余流量经过 VPN。" : "所有用户流量经过 VPN。设置下次连接生效。"); changed(); } else notice("请先停止守护，再切换连接模式。"); }
    /**
     * Persists policy.reconnect after a caller has changed it; prepareConnection copies the value
     * into the plan.
     */
    public void savePolicy() { preferences.edit().putString("reconnect", policy.reconnect.name()).apply(); }
    public void setRefresh(int minutes) {
        if (!INTERVALS.contains(minutes)) return;
        // The refresh is rescheduled, so the new interval counts from now.
        refreshMinutes = minutes; preferences.edit().putInt("refresh-minutes", minutes).apply(); scheduleRefresh(); changed();
        notice("自动更新频率已设为 " + (minutes == 60 ? "60 分钟" : minutes == 360 ? "6 小时" : "24 小时"));
    }

    public void checkRules() { if (!busy) run(geoRepository::reusable, value -> geo = value, this::failure); }
    /**
     * Uses the same idle, disconnected-or-failed rule as setMode. force is passed to prepare, and
     * every progress step is posted as a notice.
     */
    public void prepareRules(boolean force) {
        if (busy || engine.phase() != ConnectionPolicy.Phase.DISCONNECTED && engine.phase() != ConnectionPolicy.Phase.FAILED) return;
        run(() -> geoRepository.prepare(api, force, percent -> main.post(() -> notice("正在准备分流规则 " + percent + "%"))), value -> { geo = value; notice("国内分流规则已准备好"); }, this::failure);
    }
    /**
     * A generic API call through run(). Like other jobs it is dropped while busy, and failures go
     * to failure().
     */
    public void request(String path, String method, JSONObject body, Consumer<JSONObject> result) { run(() -> api.request(path, method, body), result, this::failure); }
    private DiagnosticJournal diagnosticJournal() { return new DiagnosticJournal(vault); }

    /** Digest identifying the current account for diagnostic receipts. */
    public String diagnosticOwner() {
        JSONObject subscription = bootstrap == null ? null : bootstrap.optJSONObject("subscription");
        JSONObject account = bootstrap == null ? null : bootstrap.optJSONObject("account");
        String subscriptionId = subscription == null ? "" : subscription.optString("id");
        String email = account == null ? "" : account.optString("email");
        String value = offlinePreview ? "preview" : subscriptionId.isEmpty() ? "email:" + email.trim().toLowerCase(Locale.ROOT) : "subscription:" + subscriptionId;
        return DiagnosticReceipt.digest(value);
    }

    public DiagnosticReceipt.Draft diagnostic(boolean force) {
        String owner = diagnosticOwner();
        // A new draft is captured when forced, when none exists, or when the account owner has
        // changed.
        if (force || diagnosticDraft == null || !diagnosticDraft.receipt().owner().equals(owner)) {
            // While busy, keep the existing draft.
            if (busy && diagnosticDraft != null) return diagnosticDraft;
            // Combines the engine report with the protocol capabilities of the selected node.
            String runtime = "App 1.1.15 (74)\n" + engine.report() + "\n" + ProtocolCapabilities.report(selected);
            diagnosticDraft = DiagnosticReceipt.capture(owner, runtime); diagnosticReceipt = diagnosticDraft.receipt();
        }
        return diagnosticDraft;
    }

    public List<DiagnosticReceipt> diagnosticHistory() throws Exception { return diagnosticJournal().history(diagnosticOwner()); }

    public void sendDiagnostic(Runnable completed) {
        DiagnosticReceipt.Draft draft = diagnostic(false);
        // Only a receipt still in the LOCAL state is sent, so a receipt already sent is not
        // submitted again.
        if (diagnosticReceipt.state() != DiagnosticReceipt.State.LOCAL) return;
        // DiagnosticOperations.send gets a function that posts the report through the API, the
        // journal's save, and a consumer that posts intermediate receipt states to the main
        // looper.
        run(() -> DiagnosticOperations.send(draft, report -> {
            JSONObject created = api.request("/api/user/tickets", "POST", new JSONObject().put("subject", "Android 连接诊断").put("content", report).put("category", "CONNECTION").put("priority", "NORMAL"));
            Object remoteId = created.opt("id"); Object ticketNo = created.opt("ticketNo");
            // id and ticketNo are kept only when the response holds them as strings; otherwise
            // they are null.
            return new DiagnosticOperations.Ack(remoteId instanceof String id ? id : null, ticketNo instanceof String number ? number : null);
        }, diagnosticJournal()::save, state -> main.post(() -> { diagnosticReceipt = state; changed(); })), outcome -> {
            diagnosticReceipt = outcome.receipt();
            // A session lost during the request ends in logout instead of the receipt notice.
            try { if (!api.hasSession()) { failure(new ControlAPI.ApiFailure("SESSION_EXPIRED")); return; } }
            catch (Exception vaultFailure) { failure(vaultFailure); return; }
            // completed runs only on this path, not after a lost session or a failure.
            notice(outcome.saved() ? outcome.receipt().status() : "回执记录未能保存，请复制编号及状态。");
            completed.run();
        }, this::failure);
    }

    /** Looks up the ticket for an existing receipt without sending it again. */
    public void checkDiagnostic(DiagnosticReceipt previous, Runnable completed) {
        // A receipt from another account is ignored.
        if (!previous.owner().equals(diagnosticOwner())) return;
        // The reconciled receipt is saved to the journal on the worker thread before the callback
        // runs.
        run(() -> { DiagnosticReceipt next = DiagnosticJournal.reconcile(previous, api.tickets()); diagnosticJournal().save(next); return next; },
            receipt -> {
                // The journal is updated either way; only a matching shown receipt is replaced.
                if (diagnosticReceipt != null && diagnosticReceipt.id().equals(receipt.id())) diagnosticReceipt = receipt;
                notice(receipt.state() == DiagnosticReceipt.State.RECEIVED ? receipt.status() : "暂未找到匹配回执，不会自动重复发送。");
                completed.run();
            }, this::failure);
    }

    /**
     * The pending catalogue retry is cancelled even when busy, but nothing else happens then.
     * Otherwise the epoch is bumped before the job, so probe results and catalogues from the old
     * session are dropped. The job clears the plan, asks the service to stop, and revokes the
     * session on the server.
     */
    public void logout() {
        accountCataloguePending = false;
        main.removeCallbacks(pendingCatalogueTask);
        if (busy) return;
        // Results of work started under the old session are dropped from here on.
        sessionEpoch++; publishedCatalogue = null; api.invalidate(); main.removeCallbacks(refreshTask); probing.clear(); latencies.clear(); failedProbes.clear(); measuringAll = false;
        run(() -> {
            // The plan is cleared both before and after the server logout.
            vault.write(PLAN, null);
            // Posted, so the service intent is started from the main looper rather than the
            // worker.
            main.post(() -> sendService("com.evlebex.nativeandroid.STOP_LOGOUT"));
            boolean serverInvalidated = true;
            // If the server call fails, the local session is cleared directly and the result
            // reports false.
            try { api.logout(); } catch (Exception serverUnavailable) { serverInvalidated = false; vault.clearSession(); }
            finally { vault.write(PLAN, null); }
            return serverInvalidated;
        }, serverInvalidated -> {
            bootstrap = null; diagnosticDraft = null; diagnosticReceipt = null; nodes = List.of(); selected = null; usage = null; usageError = null; lastSync = 0;
            engine.record(NativeEngine.Event.SESSION_CLEARED);
            // With a system always-on or lockdown VPN setting, the user is told to lift it.
            // Otherwise a message appears only when server revocation was not confirmed.
            if (engine.systemAlwaysOn() || engine.systemLockdown())
                error(serverInvalidated ? "已退出账户；恢复直连请在系统 VPN 设置中解除始终开启与屏蔽连接限制。" : "本机已退出，服务端会话撤销未确认；系统限制请在系统 VPN 设置中解除。");
            else if (!serverInvalidated) error("本机已退出；服务端会话撤销未确认，请在账户安全中处理。");
        }, this::failure);
    }

    /**
     * The catalogue is always present. usage is null and problem is set when loading usage failed.
     */
    private record UsageRefresh(ControlAPI.Catalogue catalogue, Usage usage, Exception problem) {}
}
