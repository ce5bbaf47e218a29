/*
 * Counts request failures and fires a one-shot recovery trigger, either when failures reach
 * FAILURE_LIMIT or when the caller invokes trigger after demand was set or a failure was recorded.
 * reset clears everything and re-arms it.
 */
package com.evlebex.nativeandroid.domain;

public final class RequestFailureWindow {
    public static final int FAILURE_LIMIT = 10;
    public static final long OBSERVATION_MS = 2_000L;
    public static final long HOLD_MS = 5_000L;
    public static final int RECHECK_BUDGET_MS = 2_500;
    private int failures;
    private boolean demand;
    private boolean triggered;
    public void demand() { demand = true; }
    public boolean hasFailures() { return failures > 0; }
    /**
     * The count saturates at the limit, so only the call that reaches ten while untriggered
     * returns true.
     */
    public boolean failed() { if (failures < FAILURE_LIMIT) failures++; return !triggered && failures >= FAILURE_LIMIT && trigger(); }
    public boolean trigger() {
        // Fires at most once until reset, and never with no demand and no failures.
        if (triggered || !demand && failures == 0) return false;
        triggered = true;
        return true;
    }
    public void reset() { failures = 0; triggered = false; demand = false; }
}
