/*
 * Waits for a given number of probe results from a CompletionService and turns them into one
 * return or exception. The first probe that completes with TRUE ends the wait normally. Otherwise
 * results are collected until every probe has reported or the deadline, a System.nanoTime value,
 * passes. ClientFailure.classify sorts failures: HEALTH_TARGET blames the target rather than the
 * path, and an authentication failure outranks every other outcome. The channelOpened supplier is
 * read after each failure and at the deadline.
 */
package com.evlebex.nativeandroid.engine;

import com.evlebex.nativeandroid.domain.ClientFailure;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

public final class HealthProbeRace {
    /**
     * With no channel ever open, a missed deadline throws TimeoutException unless an
     * authentication failure came first.
     */
    public static void await(CompletionService<Boolean> group, int probes, long deadlineNanos) throws Exception {
        await(group, probes, deadlineNanos, () -> false);
    }

    public static void await(CompletionService<Boolean> group, int probes, long deadlineNanos,
            BooleanSupplier channelOpened) throws Exception {
        // failure keeps the last non-target error, allDefinitive stays true only while every
        // failure so far is HEALTH_TARGET, and authentication keeps the last authentication
        // failure.
        Exception failure = null;
        boolean allDefinitive = true;
        ExecutionException authentication = null;
        for (int i = 0; i < probes; i++) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("HEALTH_CANCELLED");
            }
            long remaining = deadlineNanos - System.nanoTime();
            // With no time left the group is not polled at all, which is handled like a poll that
            // timed out.
            Future<Boolean> future = remaining > 0
                    ? group.poll(remaining, TimeUnit.NANOSECONDS) : null;
            // When the deadline passes, an authentication failure takes priority over
            // an opened channel, which takes priority over a plain timeout.
            if (future == null) {
                if (authentication != null) {
                    throw authentication;
                }
                if (channelOpened.getAsBoolean()) {
                    throw new ClientFailure.TargetUnavailable();
                }
                throw new TimeoutException("HEALTH_DEADLINE");
            }
            try {
                if (Boolean.TRUE.equals(future.get())) {
                    return;
                }
                // A FALSE result means the probe finished without verifying the path, which counts
                // as a non-target failure.
                allDefinitive = false;
                failure = new IOException("PROXY_PATH_UNVERIFIED");
            } catch (ExecutionException error) {
                ClientFailure.Kind kind = ClientFailure.classify(error, true, false);
                // With a channel open, a timeout while reading the VLESS response is treated as a
                // target failure rather than a path failure.
                if (channelOpened.getAsBoolean()
                        && error.getCause() instanceof ProxyStageException stage
                        && stage.stage == ProxyStageException.Stage.VLESS_RESPONSE
                        && stage.getCause() instanceof SocketTimeoutException) {
                    kind = ClientFailure.Kind.HEALTH_TARGET;
                }
                // Authentication errors are not HEALTH_TARGET, so they also count as non-target
                // failures.
                if (kind != ClientFailure.Kind.HEALTH_TARGET) {
                    failure = error;
                    allDefinitive = false;
                }
                if (kind == ClientFailure.Kind.AUTHENTICATION) {
                    authentication = error;
                }
            }
        }
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("HEALTH_CANCELLED");
        }
        // After every probe reported without success, authentication comes first, then the last
        // non-target failure, and TargetUnavailable only when every probe failed as HEALTH_TARGET.
        if (authentication != null) {
            throw authentication;
        }
        if (!allDefinitive) {
            throw failure != null ? failure : new IOException("PROXY_PATH_UNVERIFIED");
        }
        throw new ClientFailure.TargetUnavailable();
    }

    private HealthProbeRace() {
    }
}
