/*
 * Holds the engine's connection state, a bounded event log and startup diagnostics, and renders
 * them as a text report. Callers push lifecycle changes through state() and refreshActiveNode(),
 * which bump the revision, log an event and run the listener; failure() and startupFailure() only
 * add diagnostics. Scalar state is volatile so the getters read it without locking, while the
 * event buffer, event counts and startup error are touched only inside synchronized methods. A
 * STARTING event clears the stored startup error, so the next attempt's first failure can be
 * recorded.
 */
package com.evlebex.nativeandroid.engine;

import com.evlebex.nativeandroid.domain.ClientFailure;
import com.evlebex.nativeandroid.domain.ConnectionPolicy;
import com.evlebex.nativeandroid.domain.Node;

import java.net.SocketException;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/** Bounded lifecycle state and redaction-safe diagnostics for the native engine. */
public final class NativeEngine {
    /**
     * Written under the lock by state(); volatile so phase() and the other getters see the latest
     * value without locking.
     */
    private volatile ConnectionPolicy.Phase phase = ConnectionPolicy.Phase.DISCONNECTED;
    private volatile String activeId;
    private volatile long revision;
    /**
     * manualResumeRequired is cleared whenever state() moves to DISCONNECTED; the two system flags
     * change only through systemProtection() and are printed by report().
     */
    private volatile boolean systemAlwaysOn, systemLockdown, manualResumeRequired;
    /**
     * Defaults to a no-op, so state changes made before listener() is called need no null check.
     */
    private volatile Runnable listener = () -> { };
    /** Tunnel packets are high-frequency counters, not per-packet report events. */
    private final AtomicLong tunRead = new AtomicLong(), tunWritten = new AtomicLong();
    /**
     * Timestamped event names, oldest first, capped by record(); guarded by this object's lock.
     */
    private final Deque<String> events = new ArrayDeque<>();
    /**
     * Redacted text of the first startup failure since the last STARTING event, or null, which
     * report() prints as "none".
     */
    private String startupError;
    /** Lifetime counts are retained even when the report buffer drops old entries. */
    private final EnumMap<Event, Long> eventCounts = new EnumMap<>(Event.class);

    public boolean manualResumeRequired() { return manualResumeRequired; }
    public void manualResumeRequired(boolean value) { manualResumeRequired = value; }
    public void packetReceived() { tunRead.incrementAndGet(); }
    public void packetWritten() { tunWritten.incrementAndGet(); }
    public long packetsReceived() { return tunRead.get(); }
    public long packetsWritten() { return tunWritten.get(); }

    /** @return a monotonic state revision. */
    public long revision() { return revision; }
    public ConnectionPolicy.Phase phase() { return phase; }
    public String activeId() { return activeId; }
    public boolean systemAlwaysOn() { return systemAlwaysOn; }
    public boolean systemLockdown() { return systemLockdown; }
    public void systemProtection(boolean alwaysOn, boolean lockdown) {
        systemAlwaysOn = alwaysOn;
        systemLockdown = lockdown;
    }

    /** Advertise only lines whose profile the native proxy factory supports. */
    public boolean available(Node node) { return node != null && ProxyFactory.unsupported(node) == null; }

    /**
     * Returns the same fixed user-facing message whatever the node.
     */
    public String unavailableReason() {
        return "该线路尚未接入当前 Android 自研引擎，请选择支持的线路。";
    }

    /** Attach the callback run after every state change. */
    public void listener(Runnable value) { listener = value; }

    /** Update the lifecycle state, record the event and notify the listener. */
    public synchronized void state(ConnectionPolicy.Phase value, String id, Event event) {
        // The whole update runs under the lock and the listener is invoked while it is still held,
        // so synchronized calls from other threads wait until the listener returns.
        revision++;
        phase = value;
        if (event == Event.STARTING) startupError = null;
        if (value == ConnectionPolicy.Phase.DISCONNECTED) manualResumeRequired = false;
        activeId = id;
        record(event);
        listener.run();
    }

    public synchronized void record(Event event) {
        eventCounts.merge(event, 1L, Long::sum);
        // Each entry is the Instant's ISO-8601 text, a space and the event name.
        events.addLast(Instant.now() + " " + event.name());
        // Keep only the most recent 48 entries.
        while (events.size() > 48) events.removeFirst();
    }

    /** @return total lifetime count, including events pruned from the compact report buffer. */
    public synchronized long eventCount(Event event) {
        return eventCounts.getOrDefault(event, 0L);
    }

    /**
     * Replace the active identity while connected to the previous one. Lifecycle phase remains
     * untouched.
     */
    public synchronized void refreshActiveNode(String previousId, String replacementId) {
        // A refresh while not connected, or for a node that is no longer active, is silently
        // ignored.
        if (phase != ConnectionPolicy.Phase.CONNECTED || !Objects.equals(activeId, previousId)) return;
        activeId = replacementId;
        revision++;
        record(Event.CATALOGUE_UPDATED);
        listener.run();
    }

    /** Record the event matching a classified client failure. */
    public synchronized void failure(ClientFailure.Kind kind) {
        // Kinds without their own case, such as PROXY_PATH, fall through to PROXY_PATH_UNVERIFIED.
        Event event = switch (kind) {
            case PHYSICAL_NETWORK -> Event.PHYSICAL_NETWORK_WAIT;
            case HEALTH_TARGET -> Event.HEALTH_TARGET_UNAVAILABLE;
            case AUTHENTICATION -> Event.PROXY_AUTH_FAILED;
            case CONTROL_PLANE -> Event.CONTROL_PLANE_UNAVAILABLE;
            case LOCAL_RUNTIME -> Event.LOCAL_RUNTIME_FAILED;
            case CANCELLED -> Event.OPERATION_CANCELLED;
            case BUSINESS_RESPONSE -> Event.BUSINESS_RESPONSE_RECEIVED;
            default -> Event.PROXY_PATH_UNVERIFIED;
        };
        record(event);
    }

    /** Record the first startup exception with sensitive material removed. */
    public synchronized void startupFailure(Throwable value) {
        // Only the first failure of an attempt is kept; later ones are dropped until state()
        // receives STARTING.
        if (startupError != null) return;
        Throwable cause = value;
        String stage = "";
        // Follows at most eight cause links toward the root, keeping the stage of the deepest
        // ProxyStageException passed; ProxyStageException(TLS_AUTH) wrapping
        // IOException("TLS_FINISHED") sets stage "TLS_AUTH/" and stops at the IOException.
        for (int depth = 0; depth < 8 && cause.getCause() != null; depth++, cause = cause.getCause()) {
            if (cause instanceof ProxyStageException stageException) stage = stageException.stage.name() + "/";
        }
        String name = cause.getClass().getSimpleName();
        // A SocketException whose message mentions "reset" in any letter case is reported as
        // CONNECTION_RESET instead of its class name.
        if (cause instanceof SocketException && cause.getMessage() != null
                && cause.getMessage().toLowerCase(Locale.ROOT).contains("reset")) {
            name = "CONNECTION_RESET";
        }
        // A message is echoed only when it equals one of these fixed markers; any other message is
        // replaced by the name, so free-form exception text never reaches the report.
        String detail = Set.of("REALITY_SERVER_AUTH", "TLS_FINISHED",
                "TLS_CERTIFICATE_VERIFY", "VLESS_VERSION").contains(Objects.toString(cause.getMessage(), ""))
                ? cause.getMessage() : name;
        // Continuing the example gives "<kind>/TLS_AUTH/TLS_FINISHED", where the kind comes from
        // classifying the outermost exception.
        startupError = ClientFailure.classify(value, true, false).name() + "/" + stage + detail;
    }

    public synchronized String report() {
        // Copies the buffer so the last 32 of up to 48 retained entries can be sliced; with 10
        // entries the start is max(0, -22) = 0 and all are printed.
        List<String> values = new ArrayList<>(events);
        return "EvleBex native Android\n"
                + "state=" + phase.name() + "\n"
                + "startupFailure=" + Objects.toString(startupError, "none") + "\n"
                + "engineReady=" + (phase == ConnectionPolicy.Phase.CONNECTED) + "\n"
                + "systemAlwaysOn=" + systemAlwaysOn + "\n"
                + "systemLockdown=" + systemLockdown + "\n"
                + "eventCounts=" + eventCounts + "\n"
                + String.join("\n", values.subList(Math.max(0, values.size() - 32), values.size()));
    }

    /** Report event vocabulary. */
    public enum Event {
        /**
         * Constant order also sets the order of the eventCounts line in report(), since EnumMap
         * iterates by ordinal; events never recorded do not appear there.
         */
        APP_READY, SYSTEM_IDLE_WAIT, HEALTH_SUSPEND_INTERRUPTED, BACKGROUND_RESUMED,
        CATALOGUE_REFRESH_DUE, SESSION_RESTORED, CATALOGUE_UPDATED, ENGINE_UNAVAILABLE,
        PROBE_UNAVAILABLE, SESSION_CLEARED, STARTING, CONNECTED, STOPPED, HEALTH_FAILED,
        REQUEST_FAILURE_HOLD, REQUEST_FAILURE_SELECTION, RECOVERING, SWITCHED, PERMISSION_REVOKED,
        FAILED, PHYSICAL_NETWORK_WAIT, HEALTH_TARGET_UNAVAILABLE, PROXY_AUTH_FAILED,
        PROXY_PATH_UNVERIFIED, CONTROL_PLANE_UNAVAILABLE, LOCAL_RUNTIME_FAILED, OPERATION_CANCELLED,
        BUSINESS_RESPONSE_RECEIVED
    }
}
