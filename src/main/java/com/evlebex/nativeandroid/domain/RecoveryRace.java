/*
 * Races connection attempts for candidate nodes on a shared executor. select and firstValidated
 * keep at most three attempts running at once from the front of the list, refill freed slots, and
 * return the first node whose attempt finishes, or null on timeout, cancellation or exhaustion.
 * lowestLatency instead runs every node in groups of three and keeps the fastest. A failed attempt
 * may put its node into cooldown through the consumer when ClientFailure classifies the error as
 * penalizable, and every opened attempt is closed before the method returns.
 */
package com.evlebex.nativeandroid.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class RecoveryRace {
    public interface Attempt extends AutoCloseable {
        void run() throws Exception;
        void close();
    }
    public interface Factory { Attempt open(Node node) throws Exception; }
    private record Slot(Attempt attempt, Future<Node> future) {}
    public static Node select(List<Node> ordered, ExecutorService executor, Factory factory, Consumer<Node> cooldown, BooleanSupplier canceled) throws Exception {
        // Default budget is 1000 ms plus 10000 ms per started group of three among the first six
        // nodes: 6 nodes give 1000 + 2*10000 = 21000 ms, and 1 node gives 11000 ms.
        return select(ordered, executor, factory, cooldown, canceled, 1000L + ((Math.min(6, ordered.size()) + 2) / 3) * 10000L);
    }

    public static Node select(List<Node> ordered, ExecutorService executor, Factory factory, Consumer<Node> cooldown, BooleanSupplier canceled, long budgetMillis) throws Exception {
        return select(ordered, executor, factory, cooldown, canceled, budgetMillis, Math.min(6, ordered.size()));
    }

    public static Node firstValidated(List<Node> ordered, ExecutorService executor, Factory factory, Consumer<Node> cooldown, BooleanSupplier canceled) throws Exception {
        // Same formula over the whole list with no six-node cap: 7 nodes give 1000 + 3*10000 =
        // 31000 ms.
        return select(ordered, executor, factory, cooldown, canceled, 1000L + ((long) ordered.size() + 2) / 3 * 10000L, ordered.size());
    }

    private static Node select(List<Node> ordered, ExecutorService executor, Factory factory, Consumer<Node> cooldown, BooleanSupplier canceled, long budgetMillis, int raceLimit) throws Exception {
        if (budgetMillis <= 0) throw new IllegalArgumentException("RECOVERY_BUDGET");
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(budgetMillis);
        // Set when the race ends so attempts still running return null and skip the cooldown
        // penalty.
        AtomicBoolean closed = new AtomicBoolean();
        CompletionService<Node> completion = new ExecutorCompletionService<>(executor);
        int active = 0;
        int nextIndex = 0;
        List<Slot> slots = new ArrayList<>();
        try {
            while (!canceled.getAsBoolean() && System.nanoTime() < deadline) {
                while (nextIndex < raceLimit && active < 3) {
                    Node picked = ordered.get(nextIndex++);
                    // open runs on the calling thread; if it throws, the finally block still
                    // closes every slot opened so far.
                    Attempt attempt = factory.open(picked);
                    Future<Node> future;
                    try {
                        future = completion.submit(() -> {
                            try {
                                attempt.run();
                                // A finish after the race ended or was canceled does not count as
                                // a win.
                                return closed.get() || canceled.getAsBoolean() ? null : picked;
                            } catch (Exception e) {
                                // Penalizes only while the race is still live, so interruptions
                                // caused by cancel(true) do not cool a node down.
                                if (!closed.get() && System.nanoTime() < deadline
                                        && !canceled.getAsBoolean() && !Thread.currentThread().isInterrupted()
                                        && ClientFailure.penalize(ClientFailure.classify(e, true, false))) cooldown.accept(picked);
                                return null;
                            } finally {
                                attempt.close();
                            }
                        });
                    } catch (RuntimeException e) {
                        attempt.close();
                        throw e;
                    }
                    slots.add(new Slot(attempt, future));
                    active++;
                }
                // Zero active after refilling means every allowed node ran and none succeeded.
                if (active == 0) return null;
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) return null;
                // The 50 ms cap keeps the cancel flag and the deadline checked regularly even when
                // no attempt finishes.
                Future<Node> done = completion.poll(Math.min(remaining, TimeUnit.MILLISECONDS.toNanos(50)),
                        TimeUnit.NANOSECONDS);
                if (done == null) continue;
                active--;
                Node success = done.get();
                if (success != null && !canceled.getAsBoolean()) return success;
            }
        } finally {
            // The flag is set before cancelling so interrupted tasks see the race as over; close
            // can then run twice per attempt, here and in the task's own finally, so Attempt.close
            // must tolerate repeats.
            closed.set(true);
            for (Slot slot : slots) slot.future().cancel(true);
            for (Slot slot : slots) slot.attempt().close();
        }
        return null;
    }
    /** Runs attempts in batches of three and returns the node whose attempt finished fastest. */
    public static Node lowestLatency(List<Node> ordered, ExecutorService executor, Factory factory, Consumer<Node> cooldown, BooleanSupplier canceled) throws Exception {
        Node best = null; long bestNanos = Long.MAX_VALUE;
        for (int base=0; base<ordered.size() && !canceled.getAsBoolean(); base+=3) {
            // owned collects each attempt followed by a cancel action for its future; closing in
            // reverse cancels the task before closing its attempt.
            ExecutorCompletionService<Measurement> completion=new ExecutorCompletionService<>(executor); List<AutoCloseable> owned=new ArrayList<>(); int active=Math.min(3,ordered.size()-base);
            try {
                for (Node picked:ordered.subList(base,base+active)) { Attempt attempt=factory.open(picked); owned.add(attempt); Future<Measurement> future=completion.submit(() -> {
                    long started=System.nanoTime(); try { attempt.run(); return new Measurement(picked,System.nanoTime()-started);} catch (Exception e) { if(!canceled.getAsBoolean() && !Thread.currentThread().isInterrupted() && ClientFailure.penalize(ClientFailure.classify(e,true,false))) cooldown.accept(picked); return null; } finally { attempt.close(); }} ); owned.add(() -> future.cancel(true)); }
                // A timed-out poll restores the count, so the loop waits without a deadline until
                // every attempt in the group reports or cancellation is seen; only run time is
                // measured, not open.
                while (active-- >0 && !canceled.getAsBoolean()) { Future<Measurement> done=completion.poll(50,TimeUnit.MILLISECONDS); if(done==null){active++; continue;} Measurement measured=done.get(); if(measured!=null&&measured.nanos()<bestNanos){best=measured.node(); bestNanos=measured.nanos();}}
            } finally { for (int i=owned.size()-1;i>=0;i--) owned.get(i).close(); }
        }
        // Cancellation discards any result measured so far.
        return canceled.getAsBoolean()?null:best;
    }

    private record Measurement(Node node, long nanos) {}

    private RecoveryRace() {}
}
