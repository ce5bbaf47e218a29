/*
 * Runs a VPN service that routes all IPv4 and IPv6 traffic into a TUN interface and hands each
 * captured packet to a PacketEngine, which forwards it through the selected proxy node and returns
 * replies through a queue drained by a writer thread. Each start, stop or revoke bumps the
 * generation counter; asynchronous steps carry the generation they began under and stop once it no
 * longer matches, so stale work cannot publish state, engines or sockets. Connects, plan updates,
 * periodic monitor passes and request-failure rounds all run on the single control executor, fed
 * by network callbacks, idle broadcasts, a 3 s timer and failure reports from the engine. Failed
 * health probes or bursts of request failures lead to recovery, which races candidate nodes and
 * swaps in a new engine while keeping the TUN up. The transition monitor guards publication of the
 * pipeline, TUN teardown and state changes, while requestLock guards the state of a pending
 * request-failure round.
 */
package com.evlebex.nativeandroid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.InetAddresses;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;
import android.util.Log;
import android.util.LruCache;

import com.evlebex.nativeandroid.data.ControlAPI;
import com.evlebex.nativeandroid.data.DirectNodeProbe;
import com.evlebex.nativeandroid.data.SecureVault;
import com.evlebex.nativeandroid.data.VpnPlan;
import com.evlebex.nativeandroid.domain.BackgroundRefreshPolicy;
import com.evlebex.nativeandroid.domain.CatalogueContinuity;
import com.evlebex.nativeandroid.domain.ClientFailure;
import com.evlebex.nativeandroid.domain.ConnectionHealthPolicy;
import com.evlebex.nativeandroid.domain.ConnectionPolicy;
import com.evlebex.nativeandroid.domain.GeoRules;
import com.evlebex.nativeandroid.domain.Node;
import com.evlebex.nativeandroid.domain.ProbeContinuity;
import com.evlebex.nativeandroid.domain.RecoveryBackoff;
import com.evlebex.nativeandroid.domain.RecoveryRace;
import com.evlebex.nativeandroid.domain.RequestFailureWindow;
import com.evlebex.nativeandroid.engine.CloseScope;
import com.evlebex.nativeandroid.engine.DeadlineIO;
import com.evlebex.nativeandroid.engine.IpPacket;
import com.evlebex.nativeandroid.engine.NativeEngine;
import com.evlebex.nativeandroid.engine.PacketEngine;
import com.evlebex.nativeandroid.engine.ProxyFactory;
import com.evlebex.nativeandroid.engine.TcpMachine;
import com.evlebex.nativeandroid.engine.TunPacketQueue;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class GuardVpnService extends VpnService {
    /**
     * Intent actions understood by onStartCommand: CONNECT starts or replaces a session, STOP and
     * STOP_LOGOUT end it, UPDATE reloads the stored plan without reconnecting, and RESUME falls
     * through to the connect path like CONNECT; RESTORE, like a null intent, only publishes
     * DISCONNECTED and stops.
     */
    public static final String CONNECT = "com.evlebex.nativeandroid.CONNECT";
    public static final String STOP = "com.evlebex.nativeandroid.STOP";
    public static final String STOP_LOGOUT = "com.evlebex.nativeandroid.STOP_LOGOUT";
    public static final String RESUME = "com.evlebex.nativeandroid.RESUME";
    public static final String RESTORE = "com.evlebex.nativeandroid.RESTORE";
    public static final String UPDATE = "com.evlebex.nativeandroid.UPDATE";
    private static final String CHANNEL = "guard-vpn";
    /**
     * Connects, plan reloads, monitor passes and request rounds are all queued here, so they never
     * overlap; plain fields such as idleWaiting, lastHealthCheck and lastProxyActivity are written
     * from this thread without locking.
     */
    private final ExecutorService control = Executors.newSingleThreadExecutor();
    /**
     * Guards swapping the pipeline, closing the TUN and publishing engine state; it is also the
     * wait/notify object on which the TUN reader waits until an engine has been published.
     */
    private final Object transition = new Object();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    /**
     * Runs the two prepared checks of a request hold in parallel: the first recheck of the
     * original node and the candidate race.
     */
    private final ExecutorService preparation = Executors.newFixedThreadPool(2);
    /**
     * Runs the origin health probe inside originalFailed, so the calling thread can poll it in
     * short slices and give up when its budget ends.
     */
    private final ExecutorService originChecks = Executors.newFixedThreadPool(2);
    /**
     * Demands the engine reported as opened during the pending request round; identity-based, so
     * two distinct demand objects are never merged even if they compare equal.
     */
    private final Set<Object> demands = Collections.newSetFromMap(new IdentityHashMap<>());
    private final ExecutorService probes = Executors.newFixedThreadPool(3);
    /**
     * Old engines are closed here, so cancel and onDestroy do not block on engine shutdown.
     */
    private final ExecutorService retiredEngines = Executors.newSingleThreadExecutor();
    /**
     * At most one thread and a SynchronousQueue with AbortPolicy: a second catalogue fetch
     * submitted while one runs is rejected, and refreshRecoveryCatalogue ignores that rejection.
     * An idle thread ends after 10 s.
     */
    private final ExecutorService catalogueWork = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS,
            new SynchronousQueue<>(), task -> {
                Thread thread = new Thread(task, "guard-recovery-catalogue");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * Set while a monitor pass is queued or running, so timer ticks and callbacks cannot pile up
     * duplicate passes.
     */
    private final AtomicBoolean monitoring = new AtomicBoolean();
    /**
     * A pending request for the next monitor pass to treat the link as needing confirmation; set
     * by forced requests and by probes interrupted by sleep.
     */
    private final AtomicBoolean wakeCheck = new AtomicBoolean();
    /**
     * Counts device-idle mode changes; ProbeContinuity compares it before and after a probe to
     * tell whether the device slept during it.
     */
    private final AtomicLong idleEpoch = new AtomicLong();
    private final BackgroundRefreshPolicy catalogueRefresh = new BackgroundRefreshPolicy();
    private final AtomicLong generation = new AtomicLong();
    /**
     * Bumped on every physical network change; each platform compares it with its cached value and
     * empties its route cache when they differ.
     */
    private final AtomicLong routeRevision = new AtomicLong();
    /**
     * Every socket opened by a platform, so cancel and onDestroy can close them all; each socket's
     * close override removes itself again.
     */
    private final Set<Closeable> sockets = ConcurrentHashMap.newKeySet();
    /**
     * Physical network each socket was bound to, so onLost can close exactly the sockets bound to
     * the network that went away.
     */
    private final Map<Closeable, Network> boundNetworks = new ConcurrentHashMap<>();
    /**
     * Non-VPN internet networks currently reported available. Its own monitor guards it and also
     * serves as the wait/notify object for bindPhysical retries after EPERM.
     */
    private final Set<Network> availablePaths = new HashSet<>();
    private final ConnectivityManager.NetworkCallback paths = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            // A new path may cure earlier failures, so the engine's recorded request failures are
            // retired and a forced monitor pass is requested.
            routeRevision.incrementAndGet();
            synchronized (availablePaths) {
                availablePaths.add(network);
                availablePaths.notifyAll();
            }
            PacketEngine current = pipeline;
            if (current != null) {
                current.retireRequestFailures();
            }
            requestMonitor(true);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            routeRevision.incrementAndGet();
            // Only a validated network triggers a pass, and that pass is not forced.
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                requestMonitor(false);
            }
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
            routeRevision.incrementAndGet();
        }

        @Override
        public void onLost(Network network) {
            // Sockets are gathered under the lock but closed after it is released; closing them
            // makes their pending operations fail at once instead of waiting for a timeout on a
            // network that no longer exists.
            routeRevision.incrementAndGet();
            List<Closeable> affected = new ArrayList<>();
            synchronized (availablePaths) {
                availablePaths.remove(network);
                for (Map.Entry<Closeable, Network> entry : boundNetworks.entrySet()) {
                    if (network.equals(entry.getValue())) affected.add(entry.getKey());
                }
            }
        PacketEngine current = pipeline;
        if (current != null) current.retireRequestFailures();
        for (Closeable socket : affected) try {
            socket.close();
        } catch (IOException ignored) {
        }
            requestMonitor(true);
        }
    };
    private final BroadcastReceiver wakeups = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Idle-mode changes advance idleEpoch so running probes can detect the sleep;
            // screen-on also lands here. The pass is forced unless the device is still in
            // restricted idle.
            if (PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(intent.getAction())) {
                idleEpoch.incrementAndGet();
            }
            requestMonitor(!restrictedIdle());
        }
    };
    /**
     * Packets produced by the engine wait here for the TUN writer thread; each packet carries the
     * session generation it was offered under, and the writer drops those from an older
     * generation.
     */
    private final TunPacketQueue outbound = new TunPacketQueue(256, 32);
    private final RecoveryBackoff recoveryBackoff = new RecoveryBackoff(SystemClock::elapsedRealtime);
    private final ConnectionHealthPolicy healthPolicy = new ConnectionHealthPolicy();
    private final Object requestLock = new Object();
    /**
     * Counts failures and demands within one request round and decides when they warrant holding
     * the original node; guarded by requestLock.
     */
    private final RequestFailureWindow requestFailures = new RequestFailureWindow();
    /**
     * Bumped by UPDATE; a request round created under an older revision no longer counts as
     * current, and background recovery aborts when it changes.
     */
    private final AtomicLong planRevision = new AtomicLong();
    /**
     * Counters reported only in debug flow logs.
     */
    private final AtomicLong tunQueueDrops = new AtomicLong();
    private final AtomicLong tunWriteTimeouts = new AtomicLong();
    private GuardStore store;
    private SecureVault vault;
    private ControlAPI recoveryApi;
    private volatile ParcelFileDescriptor tun;
    private volatile Thread tunWriter;
    private volatile PacketEngine pipeline;
    /**
     * Request round under observation, or null. While it is set for an engine, advisory probes and
     * background recovery refuse to start.
     */
    private volatile RequestRound pendingRequestRound;
    /**
     * Incremented whenever a new request round begins; a background selectRoute compares it to
     * notice that a request round has taken over and abandons its result.
     */
    private volatile long businessFailureBatch;
    private Future<Node> candidateCheck;
    private Future<Boolean> firstOriginCheck;
    private ScheduledFuture<?> requestAlarm;
    private Future<?> advisory;
    private volatile Future<ControlAPI.Catalogue> catalogueJob;
    private volatile VpnPlan plan;
    private volatile boolean destroyed;
    /**
     * True while a monitor pass has seen restricted idle; the first pass after it acts as a forced
     * pass.
     */
    private boolean idleWaiting;
    /**
     * Set when a forced pass finds the phase CONNECTED; the notification keeps the unconfirmed
     * text until traffic or a probe confirms the link.
     */
    private boolean awaitingWakeConfirmation;
    /**
     * Start id of the command that began the current generation; stopCurrent hands it to
     * stopSelfResult.
     */
    private int epochStartId;
    /**
     * Engine proxy-read snapshot at the last check; a different value means real traffic flowed
     * through the proxy since then.
     */
    private long lastProxyActivity;
    private long lastHealthCheck;
    private volatile long lastRecovery;
    private Node activeNode;
    /**
     * Node the user selected when the session began, refreshed across catalogue updates; used as
     * the restart target when reconnect is OFF.
     */
    private Node recoveryOrigin;

    /**
     * Connections of the recovery API are opened directly on the physical network with no proxy,
     * so catalogue fetches go around the VPN; any failure there surfaces as IOException
     * RECOVERY_NETWORK.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        store = ((GuardApplication) getApplication()).store();
        vault = new SecureVault(this);
        recoveryApi = ((GuardApplication) getApplication()).recoveryApi(vault, uri -> {
            try {
                return (HttpsURLConnection) new DirectNodeProbe(this).path().network()
                        .openConnection(uri.toURL(), Proxy.NO_PROXY);
            } catch (Exception failure) {
                throw new IOException("RECOVERY_NETWORK");
            }
        });
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "网络守护", NotificationManager.IMPORTANCE_LOW));
        // The callback only sees networks with internet access that are not VPNs, so the service's
        // own tunnel never enters availablePaths.
        getSystemService(ConnectivityManager.class).registerNetworkCallback(
                new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        .build(), paths);
        IntentFilter filters = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filters.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        // On API 33 and later the receiver is registered as not exported, so other apps cannot
        // send to it; the system broadcasts it listens for still arrive.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(wakeups, filters, RECEIVER_NOT_EXPORTED);
        else registerReceiver(wakeups, filters);
        // Baseline non-forced monitor request every 3 s; monitor itself applies the 15 s probe
        // spacing.
        timer.scheduleWithFixedDelay(() -> requestMonitor(false), 3, 3, TimeUnit.SECONDS);
    }

    /**
     * Builds the ongoing notification and reposts it under the same id on every call, so each
     * phase change just replaces its text; API 34 and later need the foreground service type
     * passed explicitly.
     */
    private void foreground(String message) {
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.dog_icon)
                .setContentTitle("老狗")
                .setContentText(message)
                .setContentIntent(open)
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(547, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else startForeground(547, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as RESTORE, which publishes DISCONNECTED and stops without
        // reconnecting.
        String action = intent == null ? RESTORE : intent.getAction();
        if (STOP.equals(action) || STOP_LOGOUT.equals(action)) {
            // cancel bumps the generation synchronously, so the state calls below apply to the new
            // generation while anything still running under the old one fails its checks.
            long expected = cancel(startId, false);
            state(ConnectionPolicy.Phase.DISCONNECTING, null, NativeEngine.Event.STOPPED, expected);
            state(ConnectionPolicy.Phase.DISCONNECTED, null, NativeEngine.Event.STOPPED, expected);
            stopCurrent(expected);
            return START_NOT_STICKY;
        }
        if (UPDATE.equals(action)) {
            // UPDATE keeps the generation; bumping planRevision and resetting the window under
            // requestLock invalidates any pending request round before the new plan is read.
            synchronized (requestLock) {
                planRevision.incrementAndGet();
                PacketEngine current = pipeline;
                if (current != null) current.retireRequestFailures();
                resetRequestWindow();
            }
            // The plan is re-read on the control thread under the current generation; a read or
            // apply failure is dropped, leaving the old plan in force.
            control.execute(() -> {
                try {
                    applyPlan(new VpnPlan(vault.read("vpn-plan")), generation.get());
                    requestMonitor(true);
                } catch (Exception ignored) {
                }
            });
            return START_NOT_STICKY;
        }
        // Called before any work so the service enters the foreground promptly after being
        // started.
        foreground("正在准备网络守护");
        // When CONNECT arrives while a TUN exists, the interface is kept and the outbound queue
        // restarts under the new generation, so apps keep the interface across the reconnect.
        long expected = cancel(startId, CONNECT.equals(action) && tun != null);
        control.execute(() -> {
            Node attempted = null;
            try {
                if (RESTORE.equals(action) || VpnService.SERVICE_INTERFACE.equals(action)) {
                    state(ConnectionPolicy.Phase.DISCONNECTED, null, NativeEngine.Event.STOPPED, expected);
                    stopCurrent(expected);
                    return;
                }
                check(expected);
                // Cleared before the read, so if reading the plan throws, plan stays null and the
                // failure is recorded without a node.
                plan = null;
                activeNode = null;
                plan = new VpnPlan(vault.read("vpn-plan"));
                long savedAt = plan.catalogueSavedAt;
                // A zero catalogueSavedAt in the plan falls back to the savedAt of the stored
                // snapshot, which also defaults to 0.
                if (savedAt == 0) {
                    String snapshot = vault.read("snapshot");
                    if (snapshot != null) savedAt = new JSONObject(snapshot).optLong("savedAt", 0);
                }
                catalogueRefresh.observe(savedAt, System.currentTimeMillis(), SystemClock.elapsedRealtime());
                recoveryOrigin = plan.selected;
                // VpnService.prepare returns an intent when the user has not granted VPN consent;
                // the session then ends as FAILED with PERMISSION_REVOKED instead of trying to
                // establish.
                if (prepare(this) != null) {
                    synchronized (transition) {
                        check(expected);
                        closeTun();
                    }
                    state(ConnectionPolicy.Phase.FAILED, null,
                            NativeEngine.Event.PERMISSION_REVOKED, expected);
                    stopCurrent(expected);
                    return;
                }
                store.engine.manualResumeRequired(false);
                recoveryBackoff.clear();
                // Clearing the backoff lets the selected node be tried at once even if earlier
                // attempts penalized it.
                state(ConnectionPolicy.Phase.CONNECTING, null, NativeEngine.Event.STARTING, expected);
                start(plan.selected, expected);
            } catch (Exception failure) {
                // Failures of a superseded generation are dropped, because a newer command now
                // owns the service.
                if (expected == generation.get()) {
                    recordNodeFailure(plan == null ? attempted : plan.selected, expected, failure);
                    startupFailed(expected, failure);
                }
            }
        });
        return START_NOT_STICKY;
    }

    private void state(ConnectionPolicy.Phase phase, String detail,
                       NativeEngine.Event event, long expected) {
        // State is published only for the current generation and while not destroyed, so late
        // callbacks cannot overwrite a newer session; the notification text follows the phase.
        synchronized (transition) {
            if (destroyed || expected != generation.get()) return;
            store.engine.systemProtection(isAlwaysOn(), isLockdownEnabled());
            store.engine.state(phase, detail, event);
            if (phase == ConnectionPolicy.Phase.CONNECTED) {
                // The backoff is reset only when the node that connected is the active node, as
                // judged by the detail id.
                if (activeNode != null && activeNode.id.equals(detail)) recoveryBackoff.connected(activeNode);
                foreground("连接已验证");
            } else if (phase == ConnectionPolicy.Phase.RECOVERING) {
                foreground("正在等待线路恢复");
            } else if (phase == ConnectionPolicy.Phase.CONNECTING
                    || phase == ConnectionPolicy.Phase.PREPARING) {
                foreground("正在连接，尚未验证");
            } else if (phase == ConnectionPolicy.Phase.FAILED) {
                foreground("连接失败，请重新连接");
            }
        }
    }

    private void check(long expected) throws IOException {
        // Thrown by every long step whose generation has gone stale; callers let it unwind their
        // work.
        if (destroyed || expected != generation.get()) throw new IOException("VPN_CANCELLED");
    }

    private void stopCurrent(long expected) {
        synchronized (transition) {
            if (!destroyed && expected == generation.get()) {
                stopForeground(STOP_FOREGROUND_REMOVE);
                // stopSelfResult stops the service only if epochStartId is still its most recent
                // start id, so a newer start command keeps it alive.
                stopSelfResult(epochStartId);
            }
        }
    }

    private PacketEngine.Platform platform(long expected) {
        return platform(expected, null);
    }

    private PacketEngine.Platform platform(long expected, CloseScope probeScope) {
        // Creates the socket factory handed to an engine or health probe: each socket is excluded
        // from the VPN with protect, bound to a physical network and registered for bulk closing;
        // when probeScope is given, the sockets are also watched by it.
        return new PacketEngine.Platform() {
            private final DirectNodeProbe probe = new DirectNodeProbe(GuardVpnService.this);
            // Destination-to-network cache for this platform instance, emptied whenever
            // routeRevision moved since the last lookup.
            private final LruCache<InetAddress, Network> routes = new LruCache<>(128);
            private long cachedRevision = -1;

            @Override
            public void traceTcp(long flowId, int clientPort, boolean connect,
                                 boolean connected, int bytes) {
                if (Log.isLoggable("EvleBexPerf", Log.DEBUG)) {
                    Log.d("EvleBexPerf", (connect ? "TCP_DIAL" : "TCP_DEMAND")
                            + " flow=" + flowId + " appPort=" + clientPort
                            + " opened=" + connected + " bytes=" + bytes);
                }
            }

            // With a null target this returns the default physical path, used for DNS resolution;
            // synchronized because cachedRevision and the evict-then-fill sequence are shared by
            // every caller of this platform.
            private synchronized Network network(InetAddress target) throws Exception {
                check(expected);
                if (probeScope != null) probeScope.check();
                if (target == null) return probe.path().network();
                long revision = routeRevision.get();
                if (cachedRevision != revision) {
                    routes.evictAll();
                    cachedRevision = revision;
                }
                Network cached = routes.get(target);
                if (cached == null) {
                    cached = probe.path(target).network();
                    routes.put(target, cached);
                }
                return cached;
            }

            // The socket is recorded in boundNetworks before binding, so onLost can close it even
            // mid-bind; a network neither in availablePaths nor known to ConnectivityManager
            // counts as lost and fails at once.
            private void bindPhysical(Network network, Closeable socket,
                                      SocketBinding binding, long deadline)
                    throws Exception {
                synchronized (availablePaths) {
                    if (!availablePaths.contains(network)
                            && getSystemService(ConnectivityManager.class)
                            .getNetworkCapabilities(network) == null) {
                        throw new SocketException("PHYSICAL_NETWORK_LOST");
                    }
                    boundNetworks.put(socket, network);
                }
                try {
                    binding.bind();
                } catch (SocketException failure) {
                    // Only an EPERM errno is retried; it waits for the network to appear in
                    // availablePaths for at most 1.5 s or until the deadline, whichever is sooner,
                    // then binds once more. Example: with Long.MAX_VALUE as deadline the wait is
                    // exactly the 1.5 s cap.
                    Throwable cause = failure.getCause();
                    if (!(cause instanceof ErrnoException)
                            || ((ErrnoException) cause).errno != OsConstants.EPERM) throw failure;
                    long wake = Math.min(deadline,
                            System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(1500));
                    synchronized (availablePaths) {
                        while (!availablePaths.contains(network)) {
                            // Waiters are woken by onAvailable and by cancel, so a cancelled
                            // generation aborts here instead of sleeping out the wait.
                            check(expected);
                            if (probeScope != null) probeScope.check();
                            long remaining = wake - System.nanoTime();
                            if (remaining <= 0) throw failure;
                            TimeUnit.NANOSECONDS.timedWait(availablePaths, remaining);
                        }
                    }
                    check(expected);
                    if (probeScope != null) probeScope.check();
                    binding.bind();
                }
            }

            @Override
            public Socket connect(String host, int port) throws Exception {
                return connect(host, port, System.nanoTime()
                        + TimeUnit.MILLISECONDS.toNanos(10_000));
            }

            @Override
            public Socket connect(String host, int port, long deadline) throws Exception {
                check(expected);
                List<InetAddress> addresses = InetAddresses.isNumericAddress(host)
                        ? List.of(InetAddresses.parseNumericAddress(host))
                        : probe.resolve(network(null), host, DeadlineIO.remainingMillis(deadline));
                check(expected);
                if (probeScope != null) probeScope.check();
                Exception last = null;
                int remainingAttempts = addresses.size();
                for (InetAddress address : addresses) {
                    int remainingTime = DeadlineIO.remainingMillis(deadline);
                    // Anonymous subclass whose close also removes the socket from sockets and
                    // boundNetworks, whoever closes it.
                    Socket socket = new Socket(Proxy.NO_PROXY) {
                        @Override
                        public synchronized void close() throws IOException {
                            try {
                                super.close();
                            } finally {
                                sockets.remove(this);
                                boundNetworks.remove(this);
                            }
                        }
                    };
                    sockets.add(socket);
                    if (probeScope != null) probeScope.watch(socket);
                    try {
                        Network network = network(address);
                        socket.bind(new InetSocketAddress(0));
                        // protect keeps this socket's traffic out of the VPN, so proxy connections
                        // do not loop back into the TUN.
                        if (!protect(socket)) throw new IOException("VPN_PROTECT");
                        bindPhysical(network, socket, () -> network.bindSocket(socket), deadline);
                        InetSocketAddress target = new InetSocketAddress(address, port);
                        socket.connect(target, remainingAttempts == 1 ? remainingTime
                                : Math.min(3_000, remainingTime));
                        // After connecting, reads time out at the remaining deadline as well, so
                        // the whole exchange stays within one budget.
                        socket.setSoTimeout(DeadlineIO.remainingMillis(deadline));
                        socket.setTcpNoDelay(true);
                        if (Log.isLoggable("EvleBexPerf", Log.DEBUG)) {
                            Log.d("EvleBexPerf", "TCP_BOUND net=" + network.getNetworkHandle()
                                    + " local=" + socket.getLocalPort()
                                    + " probe=" + (probeScope != null));
                        }
                        check(expected);
                        return socket;
                    } catch (Exception failure) {
                        last = failure;
                        socket.close();
                        // Checked after closing the failed socket, so a cancelled generation stops
                        // the loop rather than trying the next address.
                        check(expected);
                    }
                    remainingAttempts--;
                }
                throw new IOException("VPN_CONNECT", last);
            }

            @Override
            public DatagramSocket datagram(String host, int port) throws Exception {
                // A hostname is resolved over the physical network and only its first address is
                // used.
                InetAddress target = InetAddresses.isNumericAddress(host)
                        ? InetAddresses.parseNumericAddress(host) : probe.resolve(network(null), host).get(0);
                return boundDatagram(network(target), target, port);
            }

            @Override
            public long directUdpNetwork(byte[] addressBytes) throws Exception {
                return network(InetAddress.getByAddress(addressBytes)).getNetworkHandle();
            }

            @Override
            public DatagramSocket datagramAssociation(String host, int port,
                                                      long directNetwork) throws Exception {
                // Connecting in boundDatagram checks the route to the given host; disconnecting
                // afterwards lets the association exchange datagrams with other peers as well.
                DatagramSocket socket = boundDatagram(Network.fromNetworkHandle(directNetwork),
                        InetAddresses.parseNumericAddress(host), port);
                try {
                    socket.disconnect();
                    return socket;
                } catch (RuntimeException failure) {
                    socket.close();
                    throw failure;
                }
            }

            private DatagramSocket boundDatagram(Network network, InetAddress target,
                                                 int port) throws Exception {
                check(expected);
                DatagramSocket socket = new DatagramSocket((SocketAddress) null) {
                    @Override
                    public void close() {
                        try {
                            super.close();
                        } finally {
                            sockets.remove(this);
                            boundNetworks.remove(this);
                        }
                    }
                };
                sockets.add(socket);
                if (probeScope != null) probeScope.watch(socket);
                try {
                    socket.bind(new InetSocketAddress(0));
                    if (!protect(socket)) throw new IOException("VPN_PROTECT");
                    // No caller deadline applies here, so an EPERM retry waits at most the 1.5 s
                    // cap in bindPhysical.
                    bindPhysical(network, socket, () -> network.bindSocket(socket), Long.MAX_VALUE);
                    socket.connect(new InetSocketAddress(target, port));
                    check(expected);
                    return socket;
                } catch (Exception failure) {
                    sockets.remove(socket);
                    socket.close();
                    throw failure;
                }
            }
        };
    }

    private void start(Node node, long expected) throws Exception {
        start(node, expected, true, () -> true);
    }

    /**
     * Builds a new engine for the node, makes sure the TUN exists, swaps the engine in under the
     * transition lock and then optionally verifies it. authoritative lets recovery abort the swap
     * when its selection is no longer valid; it is checked before the TUN step, after it and again
     * inside the swap.
     */
    private void start(Node node, long expected, boolean verify,
                       BooleanSupplier authoritative) throws Exception {
        check(expected);
        if (ProxyFactory.unsupported(node) != null)
            throw new UnsupportedOperationException("VPN_PROTOCOL");
        GeoRules rules;
        try {
            // Geo rules are loaded only in RULES mode; any load failure is reported as a
            // LocalFailure.
            rules = plan.mode == ConnectionPolicy.Mode.RULES ? store.geoRepository.loadCurrent()
                    : null;
        } catch (Exception failure) {
            throw new ClientFailure.LocalFailure();
        }
        PacketEngine.Platform platform = platform(expected);
        check(expected);
        if (!authoritative.getAsBoolean()) throw new CancellationException();
        try {
            ensureTun(expected);
            // Without verification, startup waits until the system reports a VPN as the active
            // network before the new engine is published.
            if (!verify) awaitPublishedVpn(expected);
        } catch (Exception failure) {
            check(expected);
            throw new ClientFailure.LocalFailure();
        }
        check(expected);
        if (!authoritative.getAsBoolean()) throw new CancellationException();
        TunPacketQueue.Session stream = new TunPacketQueue.Session(expected);
        PacketEngine replacement = new PacketEngine(node, platform, rules, packet -> {
            // Output of an engine from an older generation is discarded.
            if (expected != generation.get()) return;
            // Marks replies whose source port is 53 as DNS for the queue. IPv4 uses the header
            // length from the low nibble times 4; IPv6 uses the fixed 40-byte header. Example: an
            // IPv4 header byte 0x45 gives a 20-byte header, so bytes 20 and 21 are read.
            boolean dns = (packet[0] & 0xff) >>> 4 == 4
                    ? packet.length >= ((packet[0] & 0x0f) * 4 + 2)
                    && IpPacket.u16(packet, (packet[0] & 0x0f) * 4) == 53
                    : packet.length >= 42 && IpPacket.u16(packet, 40) == 53;
            try {
                outbound.offer(stream, packet, dns);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        },
                ((GuardApplication) getApplication()).transportTrust());
        replacement.observeProcessUsage(((GuardApplication) getApplication()).processUsage());
        replacement.observeRequestFailures((reported, failure) ->
                onRequestFailure(replacement, expected, reported, failure));
        replacement.observeDemand((reported, demand, opened) ->
                observeDemand(replacement, expected, reported, demand, opened));
        replacement.observeRequestProgress(() -> requestProgress(replacement));
        // An AUTHENTICATION transfer failure is recorded only while this engine is the live one of
        // the current generation.
        replacement.observeTransferFailures(failure -> {
            if (expected == generation.get() && pipeline == replacement
                    && ClientFailure.Kind.AUTHENTICATION.name().equals(failure.kind())) {
                store.engine.failure(ClientFailure.Kind.AUTHENTICATION);
            }
            if (Log.isLoggable("EvleBexPerf", Log.DEBUG)) {
                Log.d("EvleBexPerf", "FAULT flow=" + failure.flowId()
                        + " stage=" + failure.stage() + " kind=" + failure.kind()
                        + " type=" + failure.type() + " code=" + failure.code());
            }
        });
        if (Log.isLoggable("EvleBexPerf", Log.DEBUG)) replacement.enableTransferTimingDiagnostics();
        replacement.observeFlows(sample -> {
            TcpMachine.Metrics flow = sample.metrics();
            if (Log.isLoggable("EvleBexPerf", Log.DEBUG)) {
                Log.d("EvleBexPerf", "TCP flow=" + sample.flowId()
                        + " appPort=" + sample.clientLocalPort()
                        + " bytes=" + flow.downloadBytes()
                        + " fast=" + flow.fastRetransmissions()
                        + " timeout=" + flow.timeoutRetransmissions()
                        + " window=" + flow.windowUpdates()
                        + " peak=" + flow.peakFlight()
                        + " queueDrops=" + tunQueueDrops.get()
                        + " writeTimeouts=" + tunWriteTimeouts.get()
                        + " queueWaits=" + outbound.blockedOffers()
                        + " queuePeak=" + outbound.peak()
                        + " proxyReadMs=" + sample.timing().proxyReadNs() / 1_000_000
                        + " capacityWaitMs=" + sample.timing().capacityWaitNs() / 1_000_000
                        + " chunks8192=" + sample.timing().chunks8192()
                        + " chunks16384=" + sample.timing().chunks16384()
                        + " otherChunks=" + sample.timing().otherChunks()
                        + " firstUpload=" + sample.timing().initialUploadBytes());
            }
        });
        // Proxy-read baseline taken before publication; any later increase means real traffic went
        // through this engine.
        long baseline = replacement.proxyReadSnapshot();
        PacketEngine old = null;
        try {
            // Publishing the queue session and the engine together, then notifying, wakes a TUN
            // reader waiting in forwardingEngine; the old engine is closed only after the lock is
            // released.
            synchronized (transition) {
                check(expected);
                if (!authoritative.getAsBoolean()) throw new CancellationException();
                old = pipeline;
                outbound.publish(stream);
                pipeline = replacement;
                transition.notifyAll();
            }
        } catch (Exception failure) {
            replacement.close();
            throw failure;
        }
        if (old != null) old.close();
        check(expected);
        activeNode = node;
        logNodeIdentity(node, expected);
        if (verify) {
            // A verified start sits in RECOVERING until the probe passes. Without a physical
            // network no probe is run and the phase stays RECOVERING for monitor to settle.
            state(ConnectionPolicy.Phase.RECOVERING, node.id, NativeEngine.Event.RECOVERING, expected);
            if (physicalReady()) try {
                // Run as an advisory probe, so the start of a request-failure round can cancel it.
                runAdvisory(replacement, () -> {
                    verifyInitialNode(node, expected);
                    return null;
                });
                check(expected);
                replacement.retireRequestFailures();
                state(ConnectionPolicy.Phase.CONNECTED, node.id, NativeEngine.Event.CONNECTED, expected);
            } catch (Exception failure) {
                check(expected);
                ClientFailure.Kind kind = ClientFailure.classify(failure, true, false);
                if (kind != ClientFailure.Kind.CANCELLED)
                    store.engine.failure(kind);
                // A failed probe still yields CONNECTED if real traffic arrived meanwhile; a
                // LOCAL_RUNTIME failure with no traffic ends the session, and any other failure
                // leaves it RECOVERING.
                if (replacement.proxyReadSnapshot() != baseline)
                    state(ConnectionPolicy.Phase.CONNECTED, node.id, NativeEngine.Event.CONNECTED, expected);
                else if (kind == ClientFailure.Kind.LOCAL_RUNTIME) {
                    localFailure(expected);
                    return;
                }
            }
        } else state(ConnectionPolicy.Phase.CONNECTED, node.id, NativeEngine.Event.CONNECTED, expected);
        // Starts the 15 s probe spacing afresh and aligns the activity baseline with the new
        // engine.
        lastHealthCheck = SystemClock.elapsedRealtime();
        healthPolicy.healthy();
        lastProxyActivity = baseline;
    }

    private void verifyInitialNode(Node initialNode, long expected) throws Exception {
        // The probe gets its own CloseScope, so its sockets are released when it ends; a startup
        // failure is recorded only for a current, non-interrupted probe, then rethrown.
        try (CloseScope probeScope = new CloseScope()) {
            PacketEngine.health(initialNode, platform(expected, probeScope),
                    ((GuardApplication) getApplication()).transportTrust());
        } catch (Exception failure) {
            synchronized (transition) {
                if (!destroyed && expected == generation.get()
                        && !(failure instanceof InterruptedException))
                    store.engine.startupFailure(failure);
            }
            throw failure;
        }
    }

    private void awaitPublishedVpn(long expected) throws Exception {
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        // Polls every 25 ms for at most 3 s, so roughly 120 checks before VPN_ROUTE_NOT_READY.
        long wake = SystemClock.elapsedRealtime() + 3_000;
        while (SystemClock.elapsedRealtime() < wake) {
            check(expected);
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(
                    manager.getActiveNetwork());
            if (capabilities != null && capabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_VPN)) return;
            Thread.sleep(25);
        }
        throw new IOException("VPN_ROUTE_NOT_READY");
    }

    /**
     * Synchronized on the service, as closeTun also is, so creating the interface and closing it
     * cannot interleave; an existing TUN is reused.
     */
    private synchronized void ensureTun(long expected) throws Exception {
        check(expected);
        if (tun != null) return;
        // The descriptor is non-blocking, which is why both threads poll with a 100 ms timeout and
        // re-check destroyed and the TUN identity after every wakeup.
        ParcelFileDescriptor created = new VpnService.Builder().setSession("老狗")
                .setMtu(PacketEngine.TUN_MTU).addAddress("198.18.0.2", 30).addAddress("fd26:6c67::2", 126)
                .addRoute("0.0.0.0", 0).addRoute("::", 0).addDnsServer("198.18.0.53")
                .setBlocking(false).establish();
        if (created == null) throw new IOException("VPN_NOT_PREPARED");
        tun = created;
        FileDescriptor descriptor = created.getFileDescriptor();
        Thread reader = new Thread(() -> {
            // The buffer is reused for every read, so each packet is copied before it goes to the
            // engine.
            byte[] buffer = new byte[65_535];
            while (!destroyed && tun == created) try {
                StructPollfd poll = new StructPollfd();
                poll.fd = descriptor;
                poll.events = (short) OsConstants.POLLIN;
                if (Os.poll(new StructPollfd[]{poll}, 100) <= 0) continue;
                if (tun != created) break;
                int count = Os.read(descriptor, buffer, 0, buffer.length);
                if (count <= 0) continue;
                traceSyn(buffer, count, false);
                store.engine.packetReceived();
                // Blocks until an engine is published for this TUN; gets null once the TUN was
                // replaced or closed, and the packet is then dropped.
                PacketEngine current = forwardingEngine(created);
                if (current != null) current.accept(Arrays.copyOf(buffer, count));
            } catch (Exception failure) {
                // A read error on the current TUN tears the session down on the control thread;
                // errors after the TUN changed just end this thread.
                if (tun == created && !destroyed)
                    control.execute(() -> {
                        if (tun == created) failed(generation.get());
                    });
                break;
            }
        }, "guard-tun-read");
        reader.setDaemon(true);
        reader.start();
        Thread writer = new Thread(() -> {
            while (!destroyed && tun == created) try {
                TunPacketQueue.Packet queued = outbound.poll(100);
                if (queued == null) continue;
                byte[] packet = queued.bytes();
                // Packets of an older generation are dropped. The write happens under transition,
                // so closeTun cannot close the descriptor in the middle of a write.
                while (!destroyed && tun == created && queued.generation() == generation.get())
                    try {
                        synchronized (transition) {
                            if (tun != created || queued.generation() != generation.get()) break;
                            if (Os.write(descriptor, packet, 0, packet.length) != packet.length)
                                throw new IOException("VPN_PACKET_WRITE");
                            traceSyn(packet, packet.length, true);
                        }
                        store.engine.packetWritten();
                        break;
                    } catch (ErrnoException failure) {
                        // EINTR retries at once; EAGAIN means the interface is full, so it counts
                        // a write timeout, waits up to 100 ms for POLLOUT and tries the same
                        // packet again; any other errno ends the thread.
                        if (failure.errno == OsConstants.EINTR) continue;
                        if (failure.errno != OsConstants.EAGAIN) throw failure;
                        tunWriteTimeouts.incrementAndGet();
                        StructPollfd poll = new StructPollfd();
                        poll.fd = descriptor;
                        poll.events = (short) OsConstants.POLLOUT;
                        Os.poll(new StructPollfd[]{poll}, 100);
                    }
            } catch (Exception failure) {
                if (tun == created && !destroyed)
                    control.execute(() -> {
                        if (tun == created) failed(generation.get());
                    });
                break;
            }
        }, "guard-tun-write");
        writer.setDaemon(true);
        tunWriter = writer;
        writer.start();
    }

    /**
     * Debug-only SYN trace. Byte 9 of IPv4 or byte 6 of IPv6 must be 6, meaning TCP. The app port
     * is read from the source field for packets coming from apps and from the destination field
     * for packets going to them.
     */
    private static void traceSyn(byte[] packet, int length, boolean outbound) {
        if (!Log.isLoggable("EvleBexPerf", Log.DEBUG) || length < 40) return;
        int version = (packet[0] & 0xff) >>> 4;
        int header = version == 4 ? (packet[0] & 0x0f) * 4 : version == 6 ? 40 : 0;
        if (header < 20 || length < header + 20
                || (packet[version == 4 ? 9 : 6] & 0xff) != 6
                || (packet[header + 13] & TcpMachine.SYN) == 0) return;
        int portOffset = header + (outbound ? 2 : 0);
        int port = ((packet[portOffset] & 0xff) << 8) | (packet[portOffset + 1] & 0xff);
        Log.d("EvleBexPerf", "SYN direction=" + (outbound ? "OUT" : "IN")
                + " appPort=" + port
                + " monoNs=" + SystemClock.elapsedRealtimeNanos());
    }

    /**
     * One health pass, acting only in CONNECTED or RECOVERING. It waits out restricted idle,
     * refreshes the catalogue when due, restarts recovery when no engine runs, accepts fresh proxy
     * traffic as proof of health, and otherwise probes the node at most once per 15 s.
     */
    private void monitor() {
        if (destroyed || plan == null) return;
        ConnectionPolicy.Phase phase = store.engine.phase();
        if (phase != ConnectionPolicy.Phase.CONNECTED
                && phase != ConnectionPolicy.Phase.RECOVERING) return;
        long epoch = generation.get();
        if (restrictedIdle()) {
            // Restricted idle is recorded once per idle period; no probe runs until the device
            // leaves it.
            if (!idleWaiting) {
                idleWaiting = true;
                store.engine.record(NativeEngine.Event.SYSTEM_IDLE_WAIT);
                foreground("系统休眠中，唤醒后检查连接");
            }
            return;
        }
        // A pending wake request or the first pass after idle counts as forced.
        boolean force = wakeCheck.getAndSet(false) || idleWaiting;
        if (force && phase == ConnectionPolicy.Phase.CONNECTED) {
            awaitingWakeConfirmation = true;
            foreground("正在检查连接，尚未确认");
        }
        if (idleWaiting) {
            idleWaiting = false;
            healthPolicy.healthy();
            store.engine.record(NativeEngine.Event.BACKGROUND_RESUMED);
        }
        int minutes = store.preferences.getInt("refresh-minutes", 60);
        // Only 60, 360 or 1440 minutes are accepted, anything else falls back to 60. Example: 360
        // gives a period of 21,600,000 ms.
        if (!List.of(60, 360, 1_440).contains(minutes)) minutes = 60;
        if (catalogueRefresh.due(SystemClock.elapsedRealtime(), minutes * 60_000L)) {
            store.engine.record(NativeEngine.Event.CATALOGUE_REFRESH_DUE);
            refreshRecoveryCatalogue(epoch);
            if (destroyed || epoch != generation.get()) return;
            phase = store.engine.phase();
        }
        PacketEngine current = pipeline;
        if (current == null) {
            // With no engine, recovery restarts only when not waiting for a manual resume and at
            // least 3 s after the last recovery attempt.
            if (phase == ConnectionPolicy.Phase.RECOVERING
                    && !store.engine.manualResumeRequired()
                    && SystemClock.elapsedRealtime() - lastRecovery >= 3_000)
                recover(activeNode == null ? plan.selected : activeNode, epoch);
            return;
        }
        Node node = activeNode == null ? plan.selected : activeNode;
        long now = SystemClock.elapsedRealtime();
        long activity = current.proxyReadSnapshot();
        boolean activityChanged = activity != lastProxyActivity;
        boolean physical = physicalReady();
        // No probe runs when the physical network is missing, when the pass is forced, or when
        // traffic flowed; each case only resets the timers. A forced pass thus leaves confirmation
        // to later traffic or the next probe.
        if (!physical || force || activityChanged) {
            lastProxyActivity = activity;
            lastHealthCheck = now;
            healthPolicy.healthy();
            if (!physical && phase == ConnectionPolicy.Phase.CONNECTED)
                state(ConnectionPolicy.Phase.RECOVERING, node.id,
                        NativeEngine.Event.PHYSICAL_NETWORK_WAIT, epoch);
            if (awaitingWakeConfirmation && activityChanged && physical) {
                awaitingWakeConfirmation = false;
                foreground("连接已验证");
            }
            if (activityChanged && physical
                    && phase == ConnectionPolicy.Phase.RECOVERING)
                state(ConnectionPolicy.Phase.CONNECTED, node.id, NativeEngine.Event.CONNECTED, epoch);
            return;
        }
        // Probes need at least 15 s since the last check.
        if (now - lastHealthCheck < 15_000) return;
        ProbeContinuity continuity = probeContinuity();
        try (CloseScope probeScope = new CloseScope()) {
            runAdvisory(current, () -> {
                // For hysteria2 a probe on the existing connection is tried first; a full health
                // probe runs if it is unavailable or fails.
                if (!node.protocol.equals("hysteria2")
                        || !current.probeExistingHysteria(node, ConnectionHealthPolicy.PROBE_MILLIS))
                    PacketEngine.health(node, platform(epoch, probeScope),
                            ((GuardApplication) getApplication()).transportTrust(), ConnectionHealthPolicy.PROBE_MILLIS);
                return null;
            });
            check(epoch);
            current.retireRequestFailures();
            healthPolicy.healthy();
            if (phase == ConnectionPolicy.Phase.RECOVERING)
                state(ConnectionPolicy.Phase.CONNECTED, node.id, NativeEngine.Event.CONNECTED, epoch);
            awaitingWakeConfirmation = false;
            foreground("连接已验证");
        } catch (Exception failure) {
            if (failure instanceof CancellationException || epoch != generation.get()
                    || current != pipeline) return;
            // A probe that spanned sleep proves nothing, so it is dropped and the next pass is
            // forced instead.
            if (restrictedIdle() || interrupted(continuity)) {
                healthPolicy.healthy();
                store.engine.record(NativeEngine.Event.HEALTH_SUSPEND_INTERRUPTED);
                wakeCheck.set(true);
                return;
            }
            ClientFailure.Kind kind = ClientFailure.classify(failure, physicalReady(), false);
            // Traffic during the failed probe shows the path still works, so the phase goes back
            // to CONNECTED and the failure is not recorded.
            boolean businessActive = current.proxyReadSnapshot() != activity;
            ConnectionHealthPolicy.Decision health =
                    healthPolicy.failed(kind, businessActive);
            if (businessActive && phase == ConnectionPolicy.Phase.RECOVERING)
                state(ConnectionPolicy.Phase.CONNECTED, node.id, NativeEngine.Event.CONNECTED, epoch);
            if (!businessActive) store.engine.failure(kind);
            if (health == ConnectionHealthPolicy.Decision.DISCONNECT) {
                state(ConnectionPolicy.Phase.RECOVERING, node.id, NativeEngine.Event.HEALTH_FAILED, epoch);
                // On a DISCONNECT decision the node, as kept in the current catalogue, is probed
                // again before switching; recovery follows only if that also fails while the
                // network is up, awake, still silent, and the failure does not classify as
                // HEALTH_TARGET.
                if (plan.policy.reconnect != ConnectionPolicy.Reconnect.OFF)
                    try (CloseScope replacementScope = new CloseScope()) {
                        Node retained = CatalogueContinuity.retained(node, plan.nodes);
                        if (retained != null) {
                            runAdvisory(current, () -> {
                                PacketEngine.health(retained, platform(epoch, replacementScope),
                                        ((GuardApplication) getApplication()).transportTrust());
                                return null;
                            });
                            check(epoch);
                            current.retireRequestFailures();
                            healthPolicy.healthy();
                            state(ConnectionPolicy.Phase.CONNECTED, node.id,
                                    NativeEngine.Event.CONNECTED, epoch);
                        }
                        else throw new IOException("CURRENT_NODE_UNAVAILABLE");
                    } catch (Exception replacementFailure) {
                        if (!(replacementFailure instanceof CancellationException)
                                && epoch == generation.get() && current == pipeline
                                && physicalReady() && !restrictedIdle()
                                && !interrupted(continuity)
                                && current.proxyReadSnapshot() == activity
                                && ClientFailure.classify(replacementFailure, true, false)
                                != ClientFailure.Kind.HEALTH_TARGET)
                            recover(node, epoch);
                    }
            }
        } finally {
            // Measured after the probe, so the next pass only treats traffic that arrives from now
            // on as fresh activity.
            if (current == pipeline) lastProxyActivity = current.proxyReadSnapshot();
            lastHealthCheck = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Reports whether DirectNodeProbe can find a physical path, treating any exception as no path.
     */
    private boolean physicalReady() {
        try {
            new DirectNodeProbe(this).path();
            return true;
        } catch (Exception failure) {
            return false;
        }
    }

    private ProbeContinuity probeContinuity() {
        return new ProbeContinuity(idleEpoch.get(), SystemClock.elapsedRealtime(),
                SystemClock.uptimeMillis());
    }

    private boolean interrupted(ProbeContinuity continuity) {
        return continuity.interrupted(idleEpoch.get(), SystemClock.elapsedRealtime(),
                SystemClock.uptimeMillis());
    }
    private void recordNodeFailure(Node node, long epoch) {
        recordNodeFailure(node, epoch, new IOException("PROXY_PATH_UNVERIFIED"));
    }

    /**
     * Failures are ignored in restricted idle. The node enters backoff only for kinds that
     * ClientFailure.penalize accepts and only while its generation is current.
     */
    private void recordNodeFailure(Node node, long epoch, Throwable cause) {
        if (restrictedIdle()) return;
        ClientFailure.Kind kind = ClientFailure.classify(cause, physicalReady(),
                destroyed || epoch != generation.get());
        store.engine.failure(kind);
        if (node == null || !ClientFailure.penalize(kind)) return;
        synchronized (transition) {
            if (!destroyed && epoch == generation.get()) recoveryBackoff.failed(node);
        }
    }

    /**
     * Runs a probe on the probes pool and publishes it as advisory, so cancel or a new request
     * round can cancel it; it refuses to start while a request round is pending for the same
     * engine, and unwraps ExecutionException to the underlying Exception.
     */
    private void runAdvisory(PacketEngine current, Callable<Void> probe) throws Exception {
        Future<?> task;
        synchronized (requestLock) {
            if (pendingRequestRound != null && pendingRequestRound.engine() == current)
                throw new CancellationException();
            task = probes.submit(probe);
            advisory = task;
        }
        try {
            task.get();
        } catch (ExecutionException failure) {
            Throwable cause = failure.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            throw failure;
        } finally {
            synchronized (requestLock) {
                if (advisory == task) advisory = null;
            }
        }
    }

    private void onRequestFailure(PacketEngine current, long expected, long requestGeneration,
                                  Exception failure) {
        VpnPlan configured = plan;
        if (configured == null || configured.policy.reconnect == ConnectionPolicy.Reconnect.OFF
                || destroyed || expected != generation.get() || current != pipeline
                || !physicalReady() || restrictedIdle()) return;
        // Permission, interruption and cancellation causes anywhere in the chain are not held
        // against the node; a SocketTimeoutException is an InterruptedIOException but still counts
        // as a real failure.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof SecurityException
                    || cause instanceof InterruptedException
                    || cause instanceof CancellationException
                    || cause instanceof InterruptedIOException
                    && !(cause instanceof SocketTimeoutException)
                    || "DIRECT_PATH_UNAVAILABLE".equals(cause.getMessage())
                    || "VPN_PROTECT".equals(cause.getMessage())
                    || "VPN_CANCELLED".equals(cause.getMessage())
                    || "ENGINE_CLOSED".equals(cause.getMessage())
                    || cause instanceof ErrnoException && (((ErrnoException) cause).errno
                    == OsConstants.EPERM || ((ErrnoException) cause).errno == OsConstants.EACCES
                    || ((ErrnoException) cause).errno == OsConstants.ENETDOWN)) return;
        }
        ClientFailure.Kind kind = ClientFailure.classify(failure, true, false);
        if (!ClientFailure.penalize(kind)) return;
        observeBusiness(current, expected, requestGeneration, null);
    }

    private void observeDemand(PacketEngine current, long expected,
                               long requestGeneration, Object demand, boolean opened) {
        // An opened demand joins the request round; when the last tracked demand closes with no
        // failures recorded, the round resets.
        if (opened && plan != null
                && plan.policy.reconnect != ConnectionPolicy.Reconnect.OFF)
            observeBusiness(current, expected, requestGeneration, demand);
        else if (!opened && pendingRequestRound != null) synchronized (requestLock) {
            if (pendingRequestRound != null && pendingRequestRound.engine() == current
                    && demands.remove(demand) && demands.isEmpty()
                    && !requestFailures.hasFailures()) resetRequestWindow();
        }
    }

    private void observeBusiness(PacketEngine current, long expected,
                                 long requestGeneration, Object demand) {
        synchronized (requestLock) {
            if (destroyed || expected != generation.get() || current != pipeline
                    || requestGeneration != current.requestGeneration()) return;
            // Rounds compare by value, so a change in engine, read activity, plan revision or
            // request generation starts a fresh round. Example: any proxy read since the previous
            // failure changes activity and begins a new window.
            RequestRound round = new RequestRound(current, current.proxyReadSnapshot(),
                    planRevision.get(), requestGeneration);
            try {
                if (!round.equals(pendingRequestRound)) {
                    resetRequestWindow();
                    pendingRequestRound = round;
                    // The request generation may advance during the reset; a stale round is
                    // dropped rather than observed.
                    if (requestGeneration != current.requestGeneration()) {
                        resetRequestWindow();
                        return;
                    }
                    businessFailureBatch++;
                    // Starting a round cancels any advisory probe and arms an observation alarm,
                    // which holds the original node only if the window triggers by then.
                    Future<?> active = advisory;
                    if (active != null) active.cancel(true);
                    requestAlarm = timer.schedule(() -> {
                        synchronized (requestLock) {
                            if (!currentRequestRound(expected, round))
                                clearRound(round);
                            else if (!physicalReady() || restrictedIdle())
                                resetRequestWindow();
                            else if (requestFailures.trigger())
                                holdOriginal(expected, round);
                        }
                    }, RequestFailureWindow.OBSERVATION_MS, TimeUnit.MILLISECONDS);
                }
                if (demand != null) {
                    demands.add(demand);
                    requestFailures.demand();
                } else if (requestFailures.failed()) holdOriginal(expected, pendingRequestRound);
            } catch (RejectedExecutionException failure) {
                resetRequestWindow();
            }
        }
    }

    /**
     * Starts an origin recheck and a candidate race in parallel and schedules runRequestRound
     * after HOLD_MS; the race cancels itself as soon as the round stops being current, the network
     * drops or the device idles.
     */
    private void holdOriginal(long expected, RequestRound round) {
        if (requestAlarm != null) requestAlarm.cancel(false);
        Node currentNode = activeNode;
        if (currentNode == null) {
            resetRequestWindow();
            return;
        }
        store.engine.record(NativeEngine.Event.REQUEST_FAILURE_HOLD);
        firstOriginCheck = preparation.submit(() -> originalFailed(expected, round, currentNode));
        candidateCheck = preparation.submit(() -> validatedCandidate(
                plan.policy.probeCandidates(currentNode, plan.nodes, false,
                        node -> ProxyFactory.unsupported(node) == null),
                expected, probeContinuity(), () -> !currentRequestRound(expected, round)
                        || !physicalReady() || restrictedIdle()));
        requestAlarm = timer.schedule(() -> {
            try {
                control.execute(() -> runRequestRound(expected, round));
            } catch (RejectedExecutionException ignored) {
                clearRound(round);
            }
        }, RequestFailureWindow.HOLD_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Callers hold requestLock; it cancels the alarm and both prepared checks and empties the
     * window.
     */
    private void resetRequestWindow() {
        if (requestAlarm != null) requestAlarm.cancel(false);
        requestAlarm = null;
        if (firstOriginCheck != null) firstOriginCheck.cancel(true);
        if (candidateCheck != null) candidateCheck.cancel(true);
        firstOriginCheck = null;
        candidateCheck = null;
        demands.clear();
        pendingRequestRound = null;
        requestFailures.reset();
    }

    /**
     * Once the engine's request generation moves past the round's receipt, requests are flowing
     * again and the round is dropped.
     */
    private void requestProgress(PacketEngine current) {
        RequestRound round = pendingRequestRound;
        if (round != null && round.engine() == current
                && round.receipt() != current.requestGeneration()) clearRound(round);
    }

    private void clearRound(RequestRound round) {
        synchronized (requestLock) {
            if (pendingRequestRound == round) resetRequestWindow();
        }
    }

    /**
     * A round stays current only while it still has a failure or an open demand. A demand that is
     * a BooleanSupplier returning true counts as settled, and the generation, engine, plan
     * revision and reconnect policy must all be unchanged.
     */
    private boolean currentRequestRound(long expected, RequestRound round) {
        synchronized (requestLock) {
            return pendingRequestRound == round
                    && (requestFailures.hasFailures() || demands.stream()
                    .anyMatch(demand -> !(demand instanceof BooleanSupplier)
                            || !((BooleanSupplier) demand).getAsBoolean()))
                    && !destroyed && expected == generation.get()
                    && pipeline == round.engine()
                    && round.receipt() == round.engine().requestGeneration()
                    && round.revision() == planRevision.get()
                    && plan.policy.reconnect != ConnectionPolicy.Reconnect.OFF;
        }
    }

    /**
     * Switching needs two confirmations: the prepared origin check must report failure, then a
     * fresh originalFailed must agree; only then is the prepared candidate used. The round is
     * always cleared at the end.
     */
    private void runRequestRound(long expected, RequestRound round) {
        try {
            Node currentNode = activeNode;
            if (currentNode == null || !currentRequestRound(expected, round) || !physicalReady()
                    || restrictedIdle()) return;
            Future<Boolean> first;
            synchronized (requestLock) {
                if (!currentRequestRound(expected, round)) return;
                first = firstOriginCheck;
            }
            if (first == null || !first.get()) return;
            if (!originalFailed(expected, round, currentNode)
                    || !currentRequestRound(expected, round) || !physicalReady()) return;
            store.engine.record(NativeEngine.Event.REQUEST_FAILURE_SELECTION);
            selectRoute(currentNode, expected, round);
        } catch (InterruptedException failure) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException | CancellationException ignored) {
        } finally {
            clearRound(round);
        }
    }

    /**
     * Returns true when the original node should be abandoned. It probes the node for up to 2.6 s
     * in 50 ms slices: success marks it CONNECTED and returns false; a penalized or HEALTH_TARGET
     * failure, or a probe still unfinished at the budget's end, returns true if the round stays
     * current, the network is up and the device stayed awake.
     */
    private boolean originalFailed(long expected, RequestRound round, Node node) {
        ProbeContinuity continuity = probeContinuity();
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(2_600);
        try (CloseScope probeScope = new CloseScope()) {
            Future<?> check = originChecks.submit(() -> {
                PacketEngine.health(node, platform(expected, probeScope),
                        ((GuardApplication) getApplication()).transportTrust(), RequestFailureWindow.RECHECK_BUDGET_MS);
                return null;
            });
            try {
                while (System.nanoTime() < end && currentRequestRound(expected, round)
                        && !interrupted(continuity))
                    try {
                        check.get(50, TimeUnit.MILLISECONDS);
                        if (currentRequestRound(expected, round)) {
                            round.engine().retireRequestFailures();
                            healthPolicy.healthy();
                            state(ConnectionPolicy.Phase.CONNECTED, node.id,
                                    NativeEngine.Event.CONNECTED, expected);
                        }
                        return false;
                    } catch (TimeoutException ignored) {
                    } catch (ExecutionException failure) {
                        ClientFailure.Kind kind = ClientFailure.classify(failure.getCause(),
                                physicalReady(), false);
                        return currentRequestRound(expected, round) && physicalReady()
                                && !interrupted(continuity) && !restrictedIdle()
                                && (ClientFailure.penalize(kind)
                                || kind == ClientFailure.Kind.HEALTH_TARGET);
                    }
                return currentRequestRound(expected, round) && physicalReady()
                        && !interrupted(continuity) && !restrictedIdle();
            } finally {
                check.cancel(true);
            }
        } catch (InterruptedException failure) {
            Thread.currentThread().interrupt();
            return false;
        } catch (RejectedExecutionException | CancellationException ignored) {
            return false;
        }
    }

    private void recover(Node origin, long expected) {
        selectRoute(origin, expected, null);
    }

    private void selectRoute(Node origin, long expected, RequestRound round) {
        // A background recovery yields to a pending request round, and its result is abandoned
        // once a new request batch has started.
        long failureBatch = businessFailureBatch;
        if (round == null && pendingRequestRound != null) return;
        BooleanSupplier cancelled = () -> round == null && businessFailureBatch != failureBatch;
        lastRecovery = SystemClock.elapsedRealtime();
        if (restrictedIdle() || !physicalReady()) {
            state(ConnectionPolicy.Phase.RECOVERING, origin.id, NativeEngine.Event.RECOVERING, expected);
            return;
        }
        if (expected != generation.get()) return;
        ProbeContinuity continuity = probeContinuity();
        PacketEngine current = pipeline;
        long activity = round != null ? round.activity()
                : current == null ? 0 : current.proxyReadSnapshot();
        long revision = round != null ? round.revision() : planRevision.get();
        // With reconnect OFF, recovery only restarts the original selection, and only when no
        // engine runs and its backoff allows it.
        if (plan.policy.reconnect == ConnectionPolicy.Reconnect.OFF) {
            if (current != null) return;
            Node target = CatalogueContinuity.retained(recoveryOrigin, plan.nodes);
            if (target == null || !recoveryBackoff.ready(target)) return;
            try { start(target, expected); }
            catch (Exception failure) { if (generation.get() == expected && !destroyed) {
                recordNodeFailure(target, expected, failure);
                startupFailed(expected, failure);
            } }
            return;
        }
        // Only background recovery refreshes the catalogue; request rounds pick among the current
        // nodes and ignore backoff.
        if (round == null) refreshRecoveryCatalogue(expected);
        if (expected != generation.get() || !physicalReady()) return;
        Node base = activeNode == null ? origin : activeNode;
        List<Node> candidates = plan.policy.probeCandidates(base, plan.nodes, current == null,
                node -> ProxyFactory.unsupported(node) == null
                        && (round != null || recoveryBackoff.ready(node)));
        state(ConnectionPolicy.Phase.RECOVERING, origin.id, NativeEngine.Event.RECOVERING, expected);
        Node selected = null;
        try {
            if (round != null) {
                Future<Node> first;
                synchronized (requestLock) {
                    if (!currentRequestRound(expected, round)) return;
                    first = candidateCheck;
                }
                // In a request round the candidate race started by holdOriginal is reused instead
                // of racing again.
                if (first != null) selected = first.get();
            } else {
                BooleanSupplier invalidated = () -> cancelled.getAsBoolean()
                        || destroyed || expected != generation.get()
                        || revision != planRevision.get()
                        || restrictedIdle() || interrupted(continuity) || !physicalReady()
                        || current != null && current.proxyReadSnapshot() != activity;
                selected = validatedCandidate(candidates, expected, continuity, invalidated);
            }
        } catch (Exception failure) {
            debugFailure("recovery round", failure);
        }
        if (cancelled.getAsBoolean() || expected != generation.get()
                || revision != planRevision.get()) return;
        if (restrictedIdle() || interrupted(continuity)) {
            store.engine.record(NativeEngine.Event.HEALTH_SUSPEND_INTERRUPTED);
            wakeCheck.set(true);
            return;
        }
        // If traffic flowed on the current engine during selection, the engine is kept and marked
        // CONNECTED.
        if (current != null && current.proxyReadSnapshot() != activity) {
            healthPolicy.healthy();
            state(ConnectionPolicy.Phase.CONNECTED, origin.id, NativeEngine.Event.CONNECTED, expected);
            return;
        }
        if (selected != null) {
            try {
                BooleanSupplier invalid = () -> cancelled.getAsBoolean() || revision != planRevision.get()
                        || !physicalReady()
                        || round != null && !currentRequestRound(expected, round)
                        || current != null && current.proxyReadSnapshot() != activity;
                // The chosen node starts without a verification probe, since the race already
                // validated it; the swap is cancelled if the selection became invalid meanwhile.
                start(selected, expected, false, () -> !invalid.getAsBoolean()); return; }
            catch (Exception failure) { recordNodeFailure(selected, expected, failure); if (current == null && ClientFailure.classify(failure, true, false) == ClientFailure.Kind.LOCAL_RUNTIME) { localFailure(expected); return; } debugFailure("recovery start", failure); }
        }
        // Without a live engine and no node that started, the session fails, landing in RECOVERING
        // when reconnect is enabled.
        if (current == null) failed(expected);
    }

    private Node validatedCandidate(List<Node> nodes, long expected,
                                    ProbeContinuity continuity, BooleanSupplier cancelled)
            throws Exception {
        // Each attempt probes one node with its own CloseScope, released on close; failed nodes
        // are penalized unless the device slept, and cancelled lets callers abort the whole race.
        return RecoveryRace.firstValidated(nodes, probes,
                (Node node) -> new RecoveryRace.Attempt() {
                    final CloseScope scope = new CloseScope();

                    @Override
                    public void run() throws Exception {
                        try {
                            PacketEngine.health(node, platform(expected, scope),
                                    ((GuardApplication) getApplication()).transportTrust());
                        } catch (Exception failure) {
                            if (ClientFailure.classify(failure, true, false)
                                    == ClientFailure.Kind.HEALTH_TARGET)
                                store.engine.failure(ClientFailure.Kind.HEALTH_TARGET);
                            throw failure;
                        }
                    }

                    @Override
                    public void close() {
                        scope.close();
                    }
                }, node -> {
                    if (!interrupted(continuity)) recordNodeFailure(node, expected);
                }, cancelled);
    }

    /**
     * Debug-only fingerprint: each field is prefixed with its 4-byte big-endian length before
     * hashing, so ("ab","c") and ("a","bc") give different digests; only VLESS nodes contribute
     * their security, flow, fp, pbk and sid parameters.
     */
    private static void logNodeIdentity(Node node, long expected) {
        if (!Log.isLoggable("EvleBexPerf", Log.DEBUG)) return;
        try {
            boolean vless = node.protocol.equals("vless");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String field : List.of(node.protocol, node.host,
                    Integer.toString(node.port), node.credential,
                    node.parameters.getOrDefault("sni", node.host),
                    vless ? node.parameters.getOrDefault("security", "none") : "tls",
                    vless ? node.parameters.getOrDefault("flow", "") : "",
                    vless ? node.parameters.getOrDefault("fp", "chrome") : "",
                    vless ? node.parameters.getOrDefault("pbk", "") : "",
                    vless ? node.parameters.getOrDefault("sid", "") : "")) {
                byte[] bytes = field.getBytes(StandardCharsets.UTF_8);
                digest.update(new byte[]{(byte) (bytes.length >>> 24),
                        (byte) (bytes.length >>> 16), (byte) (bytes.length >>> 8),
                        (byte) bytes.length});
                digest.update(bytes);
            }
            StringBuilder hex = new StringBuilder();
            for (byte value : digest.digest())
                hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            Log.d("EvleBexPerf", "NODE nodeId=" + node.id
                    + " fingerprint=" + hex + " generation=" + expected);
        } catch (NoSuchAlgorithmException failure) {
            Log.d("EvleBexPerf", "NODE_IDENTITY_UNAVAILABLE");
        }
    }

    private void applyPlan(VpnPlan next, long expected) throws IOException {
        check(expected);
        plan = next;
        catalogueRefresh.observe(next.catalogueSavedAt, System.currentTimeMillis(),
                SystemClock.elapsedRealtime());
        // Nodes are matched across catalogues with CatalogueContinuity.retained; if the active
        // node is missing from the new plan, activeNode and the engine stay untouched.
        Node origin = CatalogueContinuity.retained(recoveryOrigin, next.nodes);
        if (origin != null) recoveryOrigin = origin;
        Node old = activeNode;
        if (old != null) {
            Node refreshed = CatalogueContinuity.retained(old, next.nodes);
            if (refreshed == null) return;
            activeNode = refreshed;
            PacketEngine current = pipeline;
            if (current != null) current.updateNode(refreshed);
            synchronized (transition) {
                if (!destroyed && expected == generation.get() && !old.id.equals(refreshed.id))
                    store.engine.refreshActiveNode(old.id, refreshed.id);
            }
            logNodeIdentity(refreshed, expected);
        }
    }

    private void refreshRecoveryCatalogue(long expected) {
        // begin gates the refresh; it is skipped in restricted idle and when no plan is stored.
        if (!catalogueRefresh.begin(SystemClock.elapsedRealtime()) || restrictedIdle()) return;
        long session = store.sessionEpoch();
        Future<ControlAPI.Catalogue> job = null;
        try {
            String stored = vault.read("vpn-plan");
            if (stored == null) return;
            job = catalogueWork.submit(() -> recoveryApi.catalogue(3_000));
            catalogueJob = job;
            // The fetch runs on the one-thread pool and is waited for at most 3 s.
            ControlAPI.Catalogue fresh = job.get(3, TimeUnit.SECONDS);
            check(expected);
            long savedAt = System.currentTimeMillis();
            // The update aborts when the session changed or the stored plan differs from what was
            // read before fetching, so a concurrent plan write is never overwritten; the snapshot
            // is written inside the same update.
            String updated = vault.update("vpn-plan", current -> {
                check(expected);
                if (session != store.sessionEpoch() || !Objects.equals(current, stored))
                    throw new CancellationException();
                String merged = VpnPlan.refresh(current, fresh.profile(), fresh.nodes());
                vault.write("snapshot", new JSONObject()
                        .put("bootstrap", fresh.bootstrap())
                        .put("profile", fresh.profile())
                        .put("savedAt", savedAt).toString());
                return merged;
            }, () -> store.cataloguePublished(fresh, session));
            check(expected);
            applyPlan(new VpnPlan(updated), expected);
            catalogueRefresh.refreshed(new VpnPlan(updated).catalogueSavedAt,
                    SystemClock.elapsedRealtime());
            store.catalogueFromService(fresh, session, savedAt);
        } catch (RejectedExecutionException | CancellationException ignored) {
        } catch (Exception failure) {
            try {
                if (job != null) {
                    job.cancel(true);
                    recoveryApi.invalidate();
                }
                if (expected != generation.get() || session != store.sessionEpoch()) return;
                // The cause is the failure unwrapped from the fetch job; SESSION_EXPIRED is passed
                // to the store, and anything else is recorded as a CONTROL_PLANE failure.
                Throwable cause = failure.getCause();
                if (cause instanceof ControlAPI.ApiFailure
                        && ((ControlAPI.ApiFailure) cause).code.equals("SESSION_EXPIRED"))
                    store.sessionExpiredFromService(
                            session, (ControlAPI.ApiFailure) cause);
                else {
                    store.engine.failure(ClientFailure.Kind.CONTROL_PLANE);
                    debugFailure("background catalogue", failure);
                }
            } finally {
                if (catalogueJob == job) catalogueJob = null;
            }
        } finally {
            if (catalogueJob == job) catalogueJob = null;
        }
    }

    /**
     * LOCAL_RUNTIME ends the session outright. Failures that point at the node or network keep it
     * in RECOVERING even with reconnect OFF; with reconnect OFF the node is also backed off on
     * HEALTH_TARGET or when no physical network exists. Example: reconnect OFF and PROXY_PATH
     * gives RECOVERING without backoff while the network is up.
     */
    private void startupFailed(long expected, Exception failure) {
        ClientFailure.Kind kind = ClientFailure.classify(failure, true, false);
        if (kind == ClientFailure.Kind.LOCAL_RUNTIME) {
            localFailure(expected);
            return;
        }
        boolean nodeSuspect = kind == ClientFailure.Kind.PROXY_PATH
                || kind == ClientFailure.Kind.HEALTH_TARGET
                || kind == ClientFailure.Kind.PHYSICAL_NETWORK;
        if (plan != null && nodeSuspect && plan.policy.reconnect == ConnectionPolicy.Reconnect.OFF
                && (kind == ClientFailure.Kind.HEALTH_TARGET || !physicalReady()))
            recoveryBackoff.failed(plan.selected);
        failed(expected, plan != null && (nodeSuspect
                || plan.policy.reconnect != ConnectionPolicy.Reconnect.OFF),
                NativeEngine.Event.FAILED);
    }

    private void failed(long expected) {
        failed(expected, plan != null
                && plan.policy.reconnect != ConnectionPolicy.Reconnect.OFF,
                NativeEngine.Event.FAILED);
    }

    /**
     * Detaches the engine and closes the TUN under transition, closes the engine after the lock is
     * released, then publishes RECOVERING or FAILED; only FAILED stops the service.
     */
    private void failed(long expected, boolean recovering, NativeEngine.Event event) {
        PacketEngine old;
        synchronized (transition) {
            if (destroyed || expected != generation.get()) return;
            old = pipeline;
            pipeline = null;
            closeTun();
        }
        if (old != null) old.close();
        state(recovering ? ConnectionPolicy.Phase.RECOVERING
                : ConnectionPolicy.Phase.FAILED, null, event, expected);
        if (!recovering) stopCurrent(expected);
    }

    private void localFailure(long expected) {
        failed(expected, false, NativeEngine.Event.LOCAL_RUNTIME_FAILED);
    }

    /**
     * The fast path reads the volatile pipeline without locking; otherwise it waits on transition
     * until start publishes an engine or closeTun wakes it, and returns null if the TUN was
     * replaced.
     */
    private PacketEngine forwardingEngine(ParcelFileDescriptor source)
            throws InterruptedException {
        PacketEngine ready = pipeline;
        if (ready != null) return tun == source ? ready : null;
        synchronized (transition) {
            while (!destroyed && tun == source && pipeline == null) transition.wait();
            return tun == source ? pipeline : null;
        }
    }

    /**
     * Takes transition and then the service monitor, the same monitor ensureTun holds;
     * interrupting the writer wakes it from the queue poll, and notifyAll releases readers waiting
     * in forwardingEngine.
     */
    private void closeTun() {
        synchronized (transition) {
            ParcelFileDescriptor old;
            synchronized (this) {
                old = tun;
                tun = null;
                Thread writer = tunWriter;
                tunWriter = null;
                if (writer != null) writer.interrupt();
                if (old != null) try {
                    old.close();
                } catch (IOException ignored) {
                }
                outbound.close();
            }
            transition.notifyAll();
        }
    }

    /**
     * Opens a new generation: everything from the old one fails its checks from here on. With hold
     * the queue restarts for the new generation and the TUN stays open; without it both are
     * closed.
     */
    private long cancel(int startId, boolean hold) {
        long expected;
        PacketEngine old;
        synchronized (transition) {
            expected = generation.incrementAndGet();
            epochStartId = startId;
            old = pipeline;
            pipeline = null;
            if (hold) outbound.start(expected);
            else outbound.close();
            synchronized (requestLock) {
                resetRequestWindow();
                if (advisory != null) advisory.cancel(true);
            }
        }
        Future<ControlAPI.Catalogue> work = catalogueJob;
        if (work != null) work.cancel(true);
        // Wakes bindPhysical waiters, so they re-check the generation and throw instead of
        // sleeping out their wait.
        synchronized (availablePaths) { availablePaths.notifyAll(); }
        ControlAPI currentApi = recoveryApi;
        if (currentApi != null) currentApi.invalidate();
        if (!hold) closeTun();
        if (old != null) retiredEngines.execute(old::close);
        ((GuardApplication) getApplication()).processUsage().flushAsync();
        // Closing every tracked socket makes in-flight probes and connects of the old generation
        // fail at once.
        for (Closeable socket : sockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        sockets.clear();
        return expected;
    }

    /**
     * Consent was withdrawn, so the session ends as FAILED and the service stops.
     */
    @Override
    public void onRevoke() {
        long expected = cancel(epochStartId, false);
        state(ConnectionPolicy.Phase.FAILED, null, NativeEngine.Event.PERMISSION_REVOKED, expected);
        stopCurrent(expected);
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        // Set before the generation bump, so every check from here on fails whichever generation
        // it holds.
        destroyed = true;
        generation.incrementAndGet();
        closeTun();
        ConnectionPolicy.Phase phase = store.engine.phase();
        // Any phase that is not already terminal is forced to FAILED, since the service is going
        // away.
        if (phase != ConnectionPolicy.Phase.DISCONNECTED
                && phase != ConnectionPolicy.Phase.DISCONNECTING
                && phase != ConnectionPolicy.Phase.FAILED)
            store.engine.state(ConnectionPolicy.Phase.FAILED, null, NativeEngine.Event.FAILED);
        PacketEngine old = pipeline;
        pipeline = null;
        if (old != null) retiredEngines.execute(old::close);
        // shutdown rather than shutdownNow, so the engine close just queued still runs.
        retiredEngines.shutdown();
        ((GuardApplication) getApplication()).processUsage().flushAsync();
        for (Closeable socket : sockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        sockets.clear();
        timer.shutdownNow();
        probes.shutdownNow();
        preparation.shutdownNow();
        originChecks.shutdownNow();
        catalogueWork.shutdownNow();
        ControlAPI currentApi = recoveryApi;
        if (currentApi != null) currentApi.invalidate();
        control.shutdownNow();
        try {
            getSystemService(ConnectivityManager.class).unregisterNetworkCallback(paths);
        } catch (RuntimeException ignored) {
        }
        unregisterReceiver(wakeups);
        super.onDestroy();
    }

    /**
     * True only in device idle mode while the app is not exempt from battery optimizations.
     */
    private boolean restrictedIdle() {
        PowerManager power = getSystemService(PowerManager.class);
        return power.isDeviceIdleMode()
                && !power.isIgnoringBatteryOptimizations(getPackageName());
    }

    /**
     * force sets wakeCheck even when a pass is already pending, so a later pass still honours it;
     * a rejected submit clears the monitoring flag so future requests can queue again.
     */
    private void requestMonitor(boolean force) {
        if (force) wakeCheck.set(true);
        if (destroyed || !monitoring.compareAndSet(false, true)) return;
        try {
            control.execute(() -> {
                try {
                    monitor();
                } finally {
                    monitoring.set(false);
                }
            });
        } catch (RejectedExecutionException ignored) {
            monitoring.set(false);
        }
    }

    @FunctionalInterface
    private interface SocketBinding {
        void bind() throws IOException;
    }

    /**
     * Key of one request-failure round: engine, proxy-read snapshot, plan revision and request
     * generation at the first report.
     */
    private record RequestRound(PacketEngine engine, long activity, long revision,
                                long receipt) {
    }

    private static void debugFailure(String operation,
                                     Throwable failure) {
    }
}
