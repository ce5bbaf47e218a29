/*
 * Helps enforce absolute System.nanoTime deadlines on blocking I/O. remainingMillis turns a
 * deadline into a positive millisecond timeout, and closeAfter schedules a resource to be closed
 * after a delay. Scheduled closes run on one shared daemon thread, which does not keep the JVM
 * alive.
 */
package com.evlebex.nativeandroid.engine;

import java.io.Closeable;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class DeadlineIO {
    private static final ScheduledExecutorService CLOCK =
            Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "guard-io-deadline");
                thread.setDaemon(true);
                return thread;
            });

    private DeadlineIO() {}

    public static int remainingMillis(long deadlineNanos) throws SocketTimeoutException {
        // For example, 1.5 ms left gives toMillis 1, and the non-zero remainder raises it to 2.
        // The result is at least 1, so a zero timeout is never returned, and it is clamped to
        // Integer.MAX_VALUE.
        long remaining = deadlineNanos - System.nanoTime();
        if (remaining <= 0) {
            throw new SocketTimeoutException("TCP_OPEN_TIMEOUT");
        }
        long millis = TimeUnit.NANOSECONDS.toMillis(remaining);
        // Round up so that a partial millisecond still counts.
        if (remaining % 1_000_000L != 0) {
            millis++;
        }
        return (int) Math.min(Integer.MAX_VALUE, Math.max(1, millis));
    }

    public static ScheduledFuture<?> closeAfter(Closeable item, long millis) {
        // Cancelling the returned future before the delay ends stops the close. Any exception from
        // close is discarded.
        return CLOCK.schedule(() -> {
            try {
                item.close();
            } catch (Exception ignored) {
            }
        }, millis, TimeUnit.MILLISECONDS);
    }
}
