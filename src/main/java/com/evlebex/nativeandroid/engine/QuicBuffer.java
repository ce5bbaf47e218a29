/*
 * Reassembles one stream's bytes from pieces tagged with offsets. offer drops bytes already read,
 * requires any overlap to repeat the same content, and parks only new ranges as non-overlapping
 * chunks keyed by start offset. The poll methods take chunks that begin exactly at the consumed
 * offset, so reads stop at the first gap.
 */
package com.evlebex.nativeandroid.engine;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/** Per-stream reassembly: order is enforced, gaps stay parked, the read API is bounded. */
public final class QuicBuffer {
    /**
     * Chunks never overlap and every key is at or above consumed, so poll finds the next readable
     * chunk by exact key.
     */
    private final TreeMap<Long, byte[]> pending = new TreeMap<>();
    private final int limit;
    /**
     * finalSize stays -1 until a FIN fixes the final size; ended() needs that size and every byte
     * consumed.
     */
    private long consumed, highest, finalSize = -1;
    private int buffered;

    public QuicBuffer(int limit) { this.limit = limit; }
    public long consumed() { return consumed; }
    public long highest() { return highest; }
    public boolean ended() { return finalSize >= 0 && consumed == finalSize; }
    public int buffered() { return buffered; }
    public long finalSize() { return finalSize; }

    /** Hard stream cancellation: account every received-but-unconsumed byte, then
     *  release it and make future duplicates no-ops at the old high-water mark. */
    public long discard() {
        // The span counts gaps below highest as well as the bytes that are parked.
        long discarded = highest - consumed;
        pending.clear();
        buffered = 0;
        consumed = highest;
        return discarded;
    }

    public void offer(long offset, byte[] data, boolean fin) throws IOException {
        if (offset < 0 || offset > QuicWire.MAX_INTEGER - data.length) throw new IOException("QUIC_STREAM_OFFSET");
        long end = offset + data.length;
        // A FIN must end at or beyond every byte seen. Once the final size is fixed, no data may
        // pass it and a later FIN must repeat it.
        if ((finalSize >= 0 && (end > finalSize || (fin && end != finalSize))) || (fin && end < highest)) throw new IOException("QUIC_FINAL_SIZE");
        if (fin) finalSize = end;
        highest = Math.max(highest, end);
        if (end <= consumed) return;
        // Example: consumed 100, offset 90 and 30 bytes give skip 10, so the stored slice starts
        // at 100 with 20 bytes.
        int skip = (int) Math.max(0, consumed - offset), index = 0;
        long effective = offset + skip; byte[] slice = Arrays.copyOfRange(data, skip, data.length);
        while (index < slice.length) {
            Map.Entry<Long, byte[]> existing = pending.floorEntry(effective);
            // Bytes already parked must match the repeated ones exactly. Matched bytes are skipped
            // rather than stored again.
            if (existing != null && existing.getKey() + existing.getValue().length > effective) {
                int startIn = (int) (effective - existing.getKey()), count = Math.min(slice.length - index, existing.getValue().length - startIn);
                for (int k = 0; k < count; k++) if (slice[index + k] != existing.getValue()[startIn + k]) throw new IOException("QUIC_OVERLAP");
                effective += count; index += count; continue;
            }
            Long first = pending.ceilingKey(effective);
            // Fill only up to the next parked chunk, so new pieces plug gaps without overlapping.
            int count = first == null ? slice.length - index : (int) Math.min(slice.length - index, first - effective);
            if (count <= 0) throw new IOException("QUIC_REASSEMBLY");
            // The chunk-count cap is limit/512 clamped to 512..8192, so a 1 MiB limit allows 2048
            // chunks. Data starting more than limit past consumed is refused.
            if (buffered + count > limit || pending.size() >= Math.max(512, Math.min(8192, limit / 512)) || effective - consumed > limit) throw new IOException("QUIC_REASSEMBLY_LIMIT");
            pending.put(effective, Arrays.copyOfRange(slice, index, index + count));
            buffered += count; effective += count; index += count;
        }
    }

    public byte[] poll() {
        byte[] value = pending.remove(consumed);
        if (value == null) return null;
        consumed += value.length; buffered -= value.length;
        return value;
    }

    public byte[] poll(int max) {
        if (max <= 0) throw new IllegalArgumentException("QUIC_READ_SIZE");
        byte[] first = pending.get(consumed); if (first == null) return null;
        // An oversized head chunk is split: max bytes are returned and the rest is parked again at
        // the new consumed offset.
        if (first.length > max) {
            pending.remove(consumed);
            byte[] head = Arrays.copyOf(first, max);
            pending.put(consumed + max, Arrays.copyOfRange(first, max, first.length));
            consumed += max; buffered -= max; return head;
        }
        int total = first.length;
        // Only whole chunks are joined. With chunks of 3, 4 and 5 bytes and max 10, the loop stops
        // at 7 rather than splitting the third.
        while (total < max) { byte[] next = pending.get(consumed + total); if (next == null || next.length > max - total) break; total += next.length; }
        if (total == first.length) return poll();
        byte[] out = new byte[total]; int at = 0;
        while (at < total) { byte[] part = poll(); System.arraycopy(part, 0, out, at, part.length); at += part.length; }
        return out;
    }
}
