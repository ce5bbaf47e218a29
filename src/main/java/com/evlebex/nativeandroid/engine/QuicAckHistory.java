/*
 * Records received QUIC packet numbers as merged inclusive ranges and encodes the newest ranges as
 * an ACK frame. add() joins each number with adjacent ranges and caps the history, while encode()
 * reads ranges from highest down.
 */
package com.evlebex.nativeandroid.engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/** Finite packet-number ranges, encoded newest-first as required by RFC 9000. */
public final class QuicAckHistory {
    /**
     * Maps range start to inclusive end; ranges never overlap or touch, because add() merges
     * neighbours.
     */
    private final NavigableMap<Long, Long> ranges = new TreeMap<>();
    /**
     * Number of packet numbers tracked across all ranges.
     */
    private int count;

    public boolean add(long packetNumber) {
        if (packetNumber < 0 || packetNumber > QuicWire.MAX_INTEGER) throw new IllegalArgumentException("QUIC_PACKET_NUMBER");
        Map.Entry<Long, Long> previous = ranges.floorEntry(packetNumber);
        // Already covered, so a duplicate returns false and changes nothing.
        if (previous != null && previous.getValue() >= packetNumber) return false;
        long start = packetNumber;
        // Adding 5 to {3-4, 6-8} joins the lower range here, then the upper one below, leaving
        // {3-8}.
        if (previous != null && previous.getValue() == packetNumber - 1) {
            start = previous.getKey();
            ranges.remove(start);
        }
        long end = packetNumber;
        Map.Entry<Long, Long> next = ranges.ceilingEntry(packetNumber);
        if (next != null && next.getKey() == end + 1) {
            end = next.getValue();
            ranges.remove(next.getKey());
        }
        ranges.put(start, end);
        // Past 4096 numbers the lowest one is dropped by trimming the first range at its start.
        if (++count > 4_096) {
            Map.Entry<Long, Long> oldest = ranges.pollFirstEntry();
            if (!oldest.getKey().equals(oldest.getValue())) ranges.put(oldest.getKey() + 1, oldest.getValue());
            count--;
        }
        return true;
    }

    /** Encode up to 65 of the newest ranges as an ACK frame. */
    public byte[] encode() throws IOException {
        if (ranges.isEmpty()) throw new IOException("QUIC_EMPTY_ACK");
        final int limit = 65;
        List<Map.Entry<Long, Long>> newest = new ArrayList<>();
        for (var entry : ranges.descendingMap().entrySet()) {
            newest.add(entry);
            if (newest.size() == limit) break;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        var first = newest.get(0);
        // Type 2, largest acknowledged, zero ack delay, number of extra ranges, and first range
        // length as end minus start.
        output.write(QuicWire.values(2, first.getValue(), 0, newest.size() - 1,
                first.getValue() - first.getKey()));
        for (int index = 1; index < newest.size(); index++) {
            var newer = newest.get(index - 1);
            var older = newest.get(index);
            // The gap is the count of missing numbers minus one: ranges 3-4 and 7-9 give 7-4-2 = 1
            // for the missing 5 and 6.
            output.write(QuicWire.values(newer.getKey() - older.getValue() - 2,
                    older.getValue() - older.getKey()));
        }
        return output.toByteArray();
    }
}
