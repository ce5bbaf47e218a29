/*
 * Hands packets from producers to a consumer through a normal lane and a priority lane, each with
 * its own packet-count limit, all under the queue's monitor. A Session is the producer's ticket:
 * start or publish installs a new owner, empties both lanes and wakes waiters, so offers with an
 * older Session then return false. poll serves priority first but lets a waiting normal packet
 * through after eight priority packets in a row, and close ends both offer and poll.
 */
package com.evlebex.nativeandroid.engine;

import java.util.ArrayDeque;

/** Bounded two-lane packet handoff owned by one session at a time. */
public final class TunPacketQueue {
    public static final class Session {
        /**
         * Copied into every Packet this session offers.
         */
        private final long generation;
        public Session(long generation) { this.generation = generation; }
    }

    public record Packet(long generation, byte[] bytes) {}

    private final ArrayDeque<Packet> normal = new ArrayDeque<>(), priority = new ArrayDeque<>();
    private final int capacity, priorityCapacity;
    private Session owner;
    private boolean open;
    private long blockedOffers;
    private int peak, priorityBurst;

    public TunPacketQueue(int capacity, int priorityCapacity) {
        if (capacity < 1 || priorityCapacity < 1) throw new IllegalArgumentException();
        this.capacity = capacity;
        this.priorityCapacity = priorityCapacity;
    }

    public synchronized Session start(long generation) {
        Session session = new Session(generation);
        publish(session);
        return session;
    }

    public synchronized void publish(Session session) {
        owner = session;
        open = true;
        normal.clear();
        priority.clear();
        priorityBurst = 0;
        notifyAll();
    }

    /** Blocks under packet-count backpressure and returns false once the session is no longer live. */
    public synchronized boolean offer(Session value, byte[] packet, boolean hasPriority) throws InterruptedException {
        ArrayDeque<Packet> lane = hasPriority ? priority : normal;
        int limit = hasPriority ? priorityCapacity : capacity;
        boolean blocked = false;
        // Waits only while the lane is full and the caller is still the open owner; a publish or
        // close wakes it and it returns false.
        while (open && value == owner && lane.size() >= limit) {
            if (!blocked) {
                // Counted once per offer, however many wakeups it takes.
                ++blockedOffers;
                blocked = true;
            }
            wait();
        }
        if (!open || value != owner) return false;
        lane.addLast(new Packet(value.generation, packet));
        // peak is the combined depth of both lanes after each add.
        peak = Math.max(peak, normal.size() + priority.size());
        notifyAll();
        return true;
    }

    public synchronized Packet poll(int milliseconds) throws InterruptedException {
        long deadline = System.nanoTime() + milliseconds * 1_000_000L;
        while (open && normal.isEmpty() && priority.isEmpty()) {
            long remaining = deadline - System.nanoTime();
            // A timeout of 0 or less returns null at once when both lanes are empty.
            if (remaining <= 0) return null;
            wait(remaining / 1_000_000L, (int) (remaining % 1_000_000L));
        }
        if (!open) return null;
        Packet result;
        // With both lanes busy, eight priority packets go out, then one normal packet resets the
        // burst count.
        if (!priority.isEmpty() && (normal.isEmpty() || priorityBurst < 8)) {
            result = priority.removeFirst();
            ++priorityBurst;
        } else {
            result = normal.pollFirst();
            priorityBurst = 0;
        }
        // Wakes offers blocked on a full lane.
        notifyAll();
        return result;
    }

    public synchronized void close() {
        open = false;
        owner = null;
        normal.clear();
        priority.clear();
        notifyAll();
    }

    public synchronized long blockedOffers() { return blockedOffers; }
    public synchronized int peak() { return peak; }
}
