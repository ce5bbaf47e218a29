/*
 * Runs the server end of one client TCP connection, starting from the client's SYN. Client
 * segments enter through receive, are put back in order and leave as Upstream actions. Bytes
 * handed to remoteData leave as segments sized by the client window and the congestion window. No
 * method does I/O itself: each returns Actions (packets to write, upstream data, End, Closed) for
 * the caller to carry out. Callers call begin after construction to emit the SYN-ACK and call tick
 * often with the same clock so retransmissions and zero-window probes happen. All sequence
 * comparisons go through less and distance so they hold across 32-bit wraparound.
 */
package com.evlebex.nativeandroid.engine;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Server side of a client TCP connection: reassembly, bounded congestion control, and retransmission. */
public final class TcpMachine {
    /**
     * Bit values of the TCP header flags byte, which frame writes at offset 13 and Segment reads
     * from there.
     */
    public static final int FIN = 1, SYN = 2, RST = 4, PSH = 8, ACK = 16;
    /**
     * Default cap on remote bytes held but not yet acknowledged (pending plus in flight); it also
     * caps congestionWindow, and expandDownloadBuffer can double it once.
     */
    public static final int DOWNLOAD_BUFFER_LIMIT = 256 * 1024;
    /**
     * Milliseconds: the ceiling for the zero-window probe interval and the grace period tick
     * allows after remoteFailure before it aborts.
     */
    private static final long MAX_LOCAL_PERSIST_INTERVAL = 5_000;
    private final IpPacket template;
    private final int clientPort, serverPort, mss;
    /**
     * receiveNext is the next client sequence expected, sendUna the oldest unacknowledged local
     * sequence, sendNext the next one to use, and clientWindow the client window in bytes after
     * scaling.
     */
    private int receiveNext, sendUna, sendNext, clientWindow, congestionWindow;
    private boolean fastRecovery;
    /**
     * recoveryEnd holds sendNext from the moment fast recovery began; an ACK reaching it ends
     * recovery.
     */
    private int recoveryEnd, recoveryThreshold, duplicateAcks;
    private int downloadBufferLimit = DOWNLOAD_BUFFER_LIMIT;
    private long downloadBytes, fastRetransmissions, timeoutRetransmissions, windowUpdates;
    /**
     * upstreamBuffered counts bytes emitted as Upstream that upstreamConsumed has not yet
     * released; it shrinks the advertised window.
     */
    private int upstreamBuffered, peakFlight;
    /**
     * Sent but unacknowledged segments in sequence order; the head is always the one retransmitted
     * or probed.
     */
    private final Deque<Flight> flight = new ArrayDeque<>();
    /**
     * Chunks copied from remoteData; pendingOffset bytes of the head chunk have already been moved
     * into flight.
     */
    private final Deque<byte[]> pending = new ArrayDeque<>();
    private int pendingBytes, pendingOffset;
    /**
     * Out-of-order client data keyed by absolute sequence number; insert keeps the chunks from
     * overlapping, and receive trims them at pendingFin.
     */
    private final Map<Integer, byte[]> deferred = new HashMap<>();
    private Integer pendingFin;
    /**
     * Starting at MIN_VALUE makes the Math.max in tick use oldest.sent until the first ACK that
     * moves sendUna forward.
     */
    private long lastAckProgressAt = Long.MIN_VALUE;
    /**
     * A probeAt of 0 means no zero-window probe is scheduled.
     */
    private long probeAt, probeInterval = 1_000, failureDeadline;
    private final boolean windowScaling;
    private final int clientScale;
    private boolean remoteEnded, remoteFailed, finSent, localEnded;
    private Phase phase = Phase.SYN_RECEIVED;

    public TcpMachine(IpPacket syn, int initialSequence) throws IOException {
        this(syn, initialSequence, 1200);
    }

    /**
     * Example: a client MSS of 1460 with the default cap gives mss 1200 and an initial
     * congestionWindow of 12000; a SYN without an MSS option gives 536 from Segment, so mss is
     * 536.
     */
    public TcpMachine(IpPacket syn, int initialSequence, int maximumSegmentBytes)
            throws IOException {
        if (maximumSegmentBytes < 64 || maximumSegmentBytes > 65_475) throw invalid();
        if (syn.protocol != 6 || !syn.transportValid()) throw invalid();
        Segment s = new Segment(syn.payload);
        // Only a bare SYN is accepted: no RST, ACK or FIN, and no payload.
        if ((s.flags & SYN) == 0 || (s.flags & (RST | ACK | FIN)) != 0 || s.data.length != 0)
            throw invalid();
        template = syn;
        clientPort = s.sourcePort;
        serverPort = s.destinationPort;
        // The client SYN takes up one sequence number, so data begins one past it.
        receiveNext = s.sequence + 1;
        sendUna = sendNext = initialSequence;
        clientWindow = s.window;
        // Segment reports -1 when the client sent no window scale option, which turns scaling off
        // and leaves a shift of 0.
        windowScaling = s.windowScale >= 0;
        clientScale = Math.max(0, s.windowScale);
        mss = Math.min(maximumSegmentBytes, Math.max(64, s.mss));
        congestionWindow = mss * 10;
    }

    public int downloadBufferLimit() {
        return downloadBufferLimit;
    }

    /**
     * One-time doubling: this returns false once already expanded or after the connection has
     * closed.
     */
    public boolean expandDownloadBuffer() {
        if (phase == Phase.CLOSED || downloadBufferLimit != DOWNLOAD_BUFFER_LIMIT) return false;
        downloadBufferLimit = DOWNLOAD_BUFFER_LIMIT * 2;
        return true;
    }

    /**
     * Snapshot of the running counters; peakFlight is the largest sendNext - sendUna seen in
     * flush.
     */
    public Metrics metrics() {
        return new Metrics(downloadBytes, fastRetransmissions, timeoutRetransmissions,
                windowUpdates, peakFlight);
    }

    private static IOException invalid() {
        return new IOException("TCP_SEGMENT");
    }

    /**
     * Uses the sign of the wrapped difference, so less(0xFFFFFFF0, 0x10) is true because the
     * difference is -32.
     */
    private static boolean less(int left, int right) {
        return left - right < 0;
    }

    /**
     * Unsigned forward distance from right to left, e.g. distance(5, 0xFFFFFFFE) is 7.
     */
    private static long distance(int left, int right) {
        return Integer.toUnsignedLong(left - right);
    }

    public Phase phase() {
        return phase;
    }

    /**
     * Bytes remoteData may still take: with limit 262144, 100000 pending and 50000 in flight this
     * gives 112144.
     */
    public int remoteCapacity() {
        return Math.max(0, downloadBufferLimit - pendingBytes
                - (int) distance(sendNext, sendUna));
    }

    /**
     * The advertised window is 65535 minus undelivered and out-of-order bytes; it is sent unscaled
     * because frame advertises a shift of 0.
     */
    private int receiveWindow() {
        int deferredBytes = 0;
        for (byte[] bytes : deferred.values()) deferredBytes += bytes.length;
        return Math.max(0, 65_535 - upstreamBuffered - deferredBytes);
    }

    private byte[] frame(int sequence, byte[] data, int flags) throws IOException {
        // Options appear only on the SYN-ACK: MSS takes 4 bytes, and NOP plus window scale add 4
        // more when the client offered scaling.
        int optionBytes = (flags & SYN) != 0 ? (windowScaling ? 8 : 4) : 0;
        int headerBytes = 20 + optionBytes;
        byte[] tcp = new byte[headerBytes];
        IpPacket.put16(tcp, 0, serverPort);
        IpPacket.put16(tcp, 2, clientPort);
        IpPacket.put32(tcp, 4, sequence);
        IpPacket.put32(tcp, 8, receiveNext);
        // The header length goes in the high nibble in 32-bit words: 24 bytes gives 6 << 4.
        tcp[12] = (byte) (headerBytes / 4 << 4);
        tcp[13] = (byte) flags;
        IpPacket.put16(tcp, 14, receiveWindow());
        if ((flags & SYN) != 0) {
            tcp[20] = 2;
            tcp[21] = 4;
            IpPacket.put16(tcp, 22, mss);
            if (windowScaling) {
                // A NOP pad followed by a window scale option with shift 0, so the 16-bit window
                // written above is the real value.
                tcp[24] = 1;
                tcp[25] = 3;
                tcp[26] = 3;
                tcp[27] = 0;
            }
        }
        return template.reply(IpPacket.join(tcp, data), 16);
    }

    private Packet ack() throws IOException {
        return new Packet(frame(sendNext, new byte[0], ACK));
    }

    /**
     * Sends the SYN-ACK once; it consumes one sequence number, and keeping it in flight lets tick
     * and duplicate SYNs resend it.
     */
    public List<Action> begin(long now) throws IOException {
        if (!flight.isEmpty() || phase != Phase.SYN_RECEIVED) return List.of();
        Flight f = new Flight(sendNext++, SYN | ACK, new byte[0], now);
        flight.add(f);
        return List.of(new Packet(frame(f.sequence, f.data, f.flags)));
    }

    public List<Action> receive(IpPacket input, long now) throws IOException {
        if (phase == Phase.CLOSED) return List.of();
        if (input.protocol != 6 || !input.transportValid()
                || !Arrays.equals(input.source, template.source)
                || !Arrays.equals(input.destination, template.destination)) throw invalid();
        Segment s = new Segment(input.payload);
        if (s.sourcePort != clientPort || s.destinationPort != serverPort) throw invalid();
        // A RST counts only at exactly receiveNext; any other RST just gets an ACK of the current
        // state.
        if ((s.flags & RST) != 0) {
            if (s.sequence == receiveNext) {
                phase = Phase.CLOSED;
                return List.of(new Closed());
            }
            return List.of(ack());
        }
        // A repeated SYN during the handshake resends the queued SYN-ACK; after that SYNs are
        // ignored.
        if ((s.flags & SYN) != 0) {
            Flight f = flight.peekFirst();
            if (phase == Phase.SYN_RECEIVED && f != null)
                return List.of(new Packet(frame(f.sequence, f.data, f.flags)));
            return List.of();
        }
        if ((s.flags & ACK) == 0) return List.of();

        // A FIN takes one sequence number, and segmentEnd is the last sequence used: seq 100 with
        // 10 bytes and FIN gives length 11, end 110.
        int segmentLength = s.data.length + ((s.flags & FIN) != 0 ? 1 : 0);
        int segmentEnd = s.sequence + Math.max(0, segmentLength - 1);
        // The floor of 1 still admits a segment exactly at receiveNext when the upstream buffer is
        // full; unlike receiveWindow, this bound leaves deferred bytes out.
        int localReceiveWindow = Math.max(1, 65_535 - upstreamBuffered);
        boolean acceptableSequence = !less(s.sequence, receiveNext)
                && distance(s.sequence, receiveNext) < localReceiveWindow;
        boolean acceptableEnd = segmentLength > 0
                && !less(segmentEnd, receiveNext)
                && distance(segmentEnd, receiveNext) < localReceiveWindow;
        // A segment entirely outside the window is ignored apart from a re-ACK.
        if (!acceptableSequence && !acceptableEnd) return List.of(ack());
        // An ACK of data never sent is answered with an ACK and dropped.
        if (less(sendNext, s.acknowledgement)) return List.of(ack());
        if (phase == Phase.SYN_RECEIVED) {
            // The handshake completes only on an exact ACK of the SYN-ACK starting at receiveNext;
            // anything else is silently dropped.
            if (s.acknowledgement != sendNext || s.sequence != receiveNext) return List.of();
            phase = Phase.ESTABLISHED;
        }

        List<Action> out = new ArrayList<>();
        int peerWindow = s.window << clientScale;
        boolean sameWindow = clientWindow == peerWindow;
        // Only ACKs not older than sendUna update the window, so a late reordered ACK cannot
        // overwrite it.
        if (!less(s.acknowledgement, sendUna)) {
            if (!sameWindow) windowUpdates++;
            clientWindow = s.window << clientScale;
            // An open window cancels probing and resets the backoff; a zero window schedules a
            // probe in one second and leaves fast recovery.
            if (clientWindow > 0) {
                probeAt = 0;
                probeInterval = 1_000;
            } else {
                if (probeAt == 0) probeAt = now + 1_000;
                fastRecovery = false;
                duplicateAcks = 0;
            }
        }
        if (less(sendUna, s.acknowledgement)) {
            int newlyAcknowledged = s.acknowledgement - sendUna;
            sendUna = s.acknowledgement;
            lastAckProgressAt = now;
            duplicateAcks = 0;
            // Fully acknowledged flights are dropped; a partly acknowledged data flight keeps only
            // its unacknowledged tail, e.g. 1200 bytes at 1000 with ACK 1500 becomes 700 bytes at
            // 1500 with counters reset.
            while (!flight.isEmpty()) {
                Flight f = flight.peekFirst();
                int length = f.data.length + ((f.flags & (SYN | FIN)) != 0 ? 1 : 0);
                if (!less(sendUna, f.sequence + length)) {
                    flight.removeFirst();
                    continue;
                }
                if (less(f.sequence, sendUna) && (f.flags & (SYN | FIN)) == 0) {
                    f.data = Arrays.copyOfRange(f.data, sendUna - f.sequence,
                            f.data.length);
                    f.sequence = sendUna;
                    f.retries = 0;
                    f.timeoutBackoffs = 0;
                }
                break;
            }
            // A full ACK ends recovery with cwnd = min(threshold, max(flight, mss) + mss); a
            // partial ACK shrinks cwnd by the bytes acknowledged, adds one mss back when at least
            // one mss was acknowledged, and resends the new head.
            if (fastRecovery) {
                if (!less(s.acknowledgement, recoveryEnd)) {
                    fastRecovery = false;
                    int flightSize = (int) distance(sendNext, sendUna);
                    congestionWindow = Math.min(recoveryThreshold,
                            Math.max(flightSize, mss) + mss);
                } else {
                    int deflation = newlyAcknowledged >= mss ? mss : 0;
                    congestionWindow = Math.max(mss,
                            Math.min(downloadBufferLimit,
                                    congestionWindow - newlyAcknowledged + deflation));
                    Flight next = flight.peekFirst();
                    if (next != null) {
                        next.sent = now;
                        next.retries++;
                        fastRetransmissions++;
                        out.add(new Packet(frame(next.sequence, next.data, next.flags)));
                    }
                }
            } else {
                // Outside recovery each advancing ACK adds at most one mss, capped at
                // downloadBufferLimit.
                congestionWindow = Math.min(downloadBufferLimit,
                        congestionWindow + Math.min(newlyAcknowledged, mss));
            }
        } else if (s.acknowledgement == sendUna && s.data.length == 0
                && (s.flags & (SYN | FIN)) == 0 && sameWindow && clientWindow > 0
                && !flight.isEmpty() && flight.peekFirst().data.length > 0) {
            // Reached only for a pure duplicate ACK with an unchanged open window and data at the
            // flight head; during recovery each one inflates cwnd by one mss.
            if (fastRecovery) {
                congestionWindow = Math.min(downloadBufferLimit,
                        congestionWindow + mss);
            } else if (++duplicateAcks == 3) {
                // On the third duplicate: with flight 24000 and mss 1200, the threshold is 12000
                // and cwnd 15600, and the head is resent at once.
                int flightSize = (int) distance(sendNext, sendUna);
                recoveryThreshold = Math.max(2 * mss, flightSize / 2);
                recoveryEnd = sendNext;
                fastRecovery = true;
                congestionWindow = Math.min(downloadBufferLimit,
                        recoveryThreshold + 3 * mss);
                Flight lost = flight.peekFirst();
                lost.sent = now;
                lost.retries++;
                fastRetransmissions++;
                out.add(new Packet(frame(lost.sequence, lost.data, lost.flags)));
            }
        } else {
            // Any other ACK breaks the run of duplicates.
            duplicateAcks = 0;
        }

        // Records the client FIN position if it lies inside the window; when several FINs disagree
        // the earliest wins.
        if ((s.flags & FIN) != 0 && !localEnded) {
            int fin = s.sequence + s.data.length;
            if (!less(fin, receiveNext)
                    && distance(fin, receiveNext) < localReceiveWindow) {
                Integer current = pendingFin;
                if (current == null || less(fin, current)) pendingFin = fin;
            }
        }
        // Data at or past the FIN is removed or cut short: a 100-byte chunk at 500 with the FIN at
        // 550 keeps 50 bytes.
        if (pendingFin != null) {
            Iterator<Map.Entry<Integer, byte[]>> it =
                    deferred.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, byte[]> e = it.next();
                if (!less(e.getKey(), pendingFin)) it.remove();
                else if (distance(pendingFin, e.getKey()) < e.getValue().length) {
                    e.setValue(Arrays.copyOf(e.getValue(),
                            pendingFin - e.getKey()));
                }
            }
        }
        if (s.data.length > 0 && !localEnded) {
            insert(s.data, s.sequence);
            // insert also files in-order data in deferred, so this loop moves every now-contiguous
            // chunk out as Upstream.
            for (byte[] part; (part = deferred.remove(receiveNext)) != null; ) {
                receiveNext += part.length;
                upstreamBuffered += part.length;
                out.add(new Upstream(part));
            }
            out.add(ack());
        }
        // Once every byte before the FIN has been delivered, the FIN's sequence is consumed,
        // acknowledged and reported as End; later client data is ignored.
        if (pendingFin != null && pendingFin == receiveNext && !localEnded) {
            receiveNext++;
            localEnded = true;
            pendingFin = null;
            deferred.clear();
            out.add(ack());
            out.add(new End());
        }
        // An ACK may have opened room in the window, so pending data is flushed on every accepted
        // segment.
        out.addAll(flush(now));
        // The connection closes once both sides have ended and the local FIN has been
        // acknowledged, which empties flight.
        if (finSent && flight.isEmpty() && localEnded) {
            phase = Phase.CLOSED;
            out.add(new Closed());
        }
        return out;
    }

    /**
     * Cuts off the part already received, limits the data to the window and the FIN, then stores
     * only gaps that existing chunks do not cover: with receiveNext 1000, an existing 1100..1200
     * and new 1050..1250, it adds 1050..1100 and 1200..1250.
     */
    private void insert(byte[] bytes, int sequence) {
        if (less(sequence, receiveNext)) {
            int skip = (int) Math.min(bytes.length, distance(receiveNext, sequence));
            bytes = Arrays.copyOfRange(bytes, skip, bytes.length);
            sequence += skip;
        }
        if (bytes.length == 0 || less(sequence, receiveNext)) return;
        int offset = (int) distance(sequence, receiveNext);
        int limit = 65_535 - upstreamBuffered;
        if (pendingFin != null) {
            limit = Math.min(limit, (int) distance(pendingFin, receiveNext));
        }
        if (offset >= limit) return;
        bytes = Arrays.copyOf(bytes, Math.min(bytes.length, limit - offset));
        int end = offset + bytes.length;
        List<Integer> ordered = new ArrayList<>(deferred.keySet());
        // Chunks are ordered by distance from receiveNext rather than by raw key, so wraparound
        // cannot reorder them.
        ordered.sort(Comparator.comparingLong(key -> distance(key, receiveNext)));
        Map<Integer, byte[]> additions = new LinkedHashMap<>();
        int cursor = offset;
        for (int key : ordered) {
            int existingOffset = (int) distance(key, receiveNext);
            int existingEnd = existingOffset + deferred.get(key).length;
            if (existingEnd <= cursor) continue;
            if (existingOffset >= end) break;
            if (cursor < existingOffset) {
                int gapEnd = Math.min(end, existingOffset);
                additions.put(receiveNext + cursor,
                        Arrays.copyOfRange(bytes, cursor - offset,
                                gapEnd - offset));
            }
            cursor = Math.max(cursor, Math.min(end, existingEnd));
        }
        if (cursor < end) {
            additions.put(receiveNext + cursor,
                    Arrays.copyOfRange(bytes, cursor - offset, end - offset));
        }
        for (Map.Entry<Integer, byte[]> addition : additions.entrySet()) {
            // deferred holds at most 64 chunks; gaps beyond that are dropped and stay
            // unacknowledged.
            if (deferred.size() < 64)
                deferred.put(addition.getKey(), addition.getValue());
        }
    }

    /** Backpressure: sends a window update once the receive window climbs back to 32 KiB. */
    public List<Action> upstreamConsumed(int bytes) throws IOException {
        // An ACK goes out only when the window crosses 32768 from below, e.g. 20000 to 40000, and
        // not for 40000 to 50000.
        if (bytes < 0 || bytes > upstreamBuffered) throw invalid();
        int before = receiveWindow();
        upstreamBuffered -= bytes;
        return before < 32_768 && receiveWindow() >= 32_768 && phase != Phase.CLOSED
                ? List.of(ack()) : List.of();
    }

    public List<Action> remoteData(byte[] data, long now) throws IOException {
        return remoteData(data, 0, data.length, now);
    }

    public List<Action> remoteData(byte[] data, int offset, int length, long now)
            throws IOException {
        // Written as offset > data.length - length so offset + length cannot overflow.
        if (offset < 0 || length < 0 || offset > data.length - length)
            throw new IndexOutOfBoundsException();
        // Callers must keep length within remoteCapacity() and stop after remoteEnd or
        // remoteFailure, or this throws TCP_BUFFER.
        if (remoteEnded || length > remoteCapacity()) throw new IOException("TCP_BUFFER");
        if (clientWindow == 0 && probeAt == 0) probeAt = now + 1_000;
        if (length > 0) {
            // The bytes are copied, so the caller may reuse its array.
            pending.addLast(Arrays.copyOfRange(data, offset, offset + length));
            pendingBytes += length;
            downloadBytes += length;
        }
        return flush(now);
    }

    public List<Action> remoteEnd(long now) throws IOException {
        remoteEnded = true;
        return flush(now);
    }

    public List<Action> remoteFailure(long now) throws IOException {
        // With nothing yet downloaded this resets at once; otherwise buffered data drains first,
        // and tick aborts after the grace period.
        if (downloadBytes == 0) return abort();
        remoteFailed = true;
        remoteEnded = true;
        failureDeadline = now + MAX_LOCAL_PERSIST_INTERVAL;
        return flush(now);
    }

    private List<Action> flush(long now) throws IOException {
        if (phase != Phase.ESTABLISHED && phase != Phase.CLOSING) return List.of();
        List<Action> out = new ArrayList<>();
        while (pendingBytes > 0) {
            // Each pass sends at most mss bytes into min(clientWindow, congestionWindow) minus the
            // bytes in flight: window 65535, cwnd 12000 and mss 1200 give ten full segments.
            int allowed = Math.min(clientWindow, congestionWindow);
            int flightSize = (int) distance(sendNext, sendUna);
            int room = allowed - flightSize;
            if (room <= 0) break;
            byte[] first = pending.peekFirst();
            int length = Math.min(first.length - pendingOffset, Math.min(mss, room));
            byte[] data = Arrays.copyOfRange(first, pendingOffset,
                    pendingOffset + length);
            pendingOffset += length;
            pendingBytes -= length;
            if (pendingOffset == first.length) {
                pending.removeFirst();
                pendingOffset = 0;
            }
            Flight f = new Flight(sendNext, PSH | ACK, data, now);
            flight.add(f);
            out.add(new Packet(frame(sendNext, data, f.flags)));
            sendNext += length;
            peakFlight = Math.max(peakFlight, (int) distance(sendNext, sendUna));
        }
        // After a remote failure, a RST replaces the FIN once everything sent has been
        // acknowledged.
        if (remoteFailed) {
            if (pendingBytes == 0 && flight.isEmpty()) {
                out.addAll(abort());
                return out;
            }
        } else if (pendingBytes == 0 && remoteEnded && !finSent
                && distance(sendNext, sendUna) < clientWindow) {
            // The FIN waits until all pending data is sent and the window has room past the
            // flight; it takes one sequence number.
            Flight f = new Flight(sendNext, FIN | ACK, new byte[0], now);
            flight.add(f);
            out.add(new Packet(frame(sendNext++, f.data, f.flags)));
            finSent = true;
            phase = Phase.CLOSING;
        }
        return out;
    }

    public List<Action> tick(long now) throws IOException {
        if (phase == Phase.CLOSED) return List.of();
        if (remoteFailed && now >= failureDeadline) return abort();
        // With a zero window and something left to send, this runs the persist timer, whose
        // interval goes 1, 2, 4, then 5 seconds at most.
        if (phase != Phase.SYN_RECEIVED && clientWindow == 0
                && (pendingBytes > 0 || !flight.isEmpty()
                || remoteEnded && !finSent)) {
            fastRecovery = false;
            duplicateAcks = 0;
            if (probeAt == 0) probeAt = now + 1_000;
            if (now >= probeAt) {
                long current = probeInterval;
                probeAt = now + current;
                probeInterval = Math.min(MAX_LOCAL_PERSIST_INTERVAL, current * 2);
                Flight probe = flight.peekFirst();
                if (probe != null) {
                    probe.sent = now;
                    // Probes carry one byte of the head segment with only ACK set and are not
                    // counted as retransmissions.
                    if (probe.data.length > 0) return List.of(new Packet(frame(
                            probe.sequence, new byte[]{probe.data[0]}, ACK)));
                    return List.of(new Packet(frame(probe.sequence, probe.data,
                            probe.flags)));
                }
                // With nothing in flight, the probe uses sequence sendUna - 1, carrying a zero
                // byte when data is pending.
                return List.of(new Packet(frame(sendUna - 1,
                        pendingBytes > 0 ? new byte[]{0}
                                : new byte[0], ACK)));
            }
            return List.of();
        }
        Flight oldest = flight.peekFirst();
        if (oldest == null) return List.of();
        // The timer runs from the later of the last send and the last ACK progress; RTO doubles
        // from 1 s per timeout, capped at 32 s.
        long clock = Math.max(oldest.sent, lastAckProgressAt);
        long rto = Math.min(32_000L,
                1_000L << Math.min(6, oldest.timeoutBackoffs));
        if (now - clock < rto) return List.of();
        // After six retransmissions of the head, the connection closes without sending a RST.
        if (oldest.retries >= 6) {
            phase = Phase.CLOSED;
            return List.of(new Closed());
        }
        fastRecovery = false;
        duplicateAcks = 0;
        // A timeout ends recovery and shrinks cwnd to two segments.
        congestionWindow = mss * 2;
        timeoutRetransmissions++;
        oldest.retries++;
        oldest.timeoutBackoffs++;
        oldest.sent = now;
        return List.of(new Packet(frame(oldest.sequence, oldest.data, oldest.flags)));
    }

    /**
     * Drops all state silently: no RST and no Closed action.
     */
    public void discard() {
        phase = Phase.CLOSED;
        pending.clear();
        pendingBytes = 0;
        pendingOffset = 0;
        flight.clear();
        deferred.clear();
    }

    /**
     * Builds the RST|ACK at sendNext before the buffers are cleared, then returns it followed by
     * Closed; once closed it returns nothing.
     */
    public List<Action> abort() throws IOException {
        if (phase == Phase.CLOSED) return List.of();
        byte[] frame = frame(sendNext, new byte[0], RST | ACK);
        phase = Phase.CLOSED;
        pending.clear();
        pendingBytes = 0;
        pendingOffset = 0;
        deferred.clear();
        flight.clear();
        return List.of(new Packet(frame), new Closed());
    }

    /**
     * CLOSING means the local FIN has been queued; CLOSED makes receive and tick return nothing.
     */
    public enum Phase { SYN_RECEIVED, ESTABLISHED, CLOSING, CLOSED }

    public interface Action {}

    /**
     * Bytes built by frame for delivery to the client.
     */
    public record Packet(byte[] data) implements Action {}

    /**
     * In-order client bytes; the caller reports them as consumed through upstreamConsumed to
     * reopen the window.
     */
    public record Upstream(byte[] data) implements Action {}

    /**
     * The client's FIN has been reached, after all earlier data.
     */
    public record End() implements Action {}

    public record Closed() implements Action {}

    public record Metrics(long downloadBytes, long fastRetransmissions,
                          long timeoutRetransmissions, long windowUpdates,
                          int peakFlight) {}

    /**
     * Parses a TCP header: the data offset bounds the options and payload, and MSS defaults to 536
     * while windowScale stays -1 when the option is absent.
     */
    public static final class Segment {
        public final int sourcePort, destinationPort, sequence;
        public final int acknowledgement, flags, window;
        public final byte[] data;
        public final int mss, windowScale;

        public Segment(byte[] payload) throws IOException {
            if (payload.length < 20) throw invalid();
            // The data offset nibble times 4, so a valid header is 20 to 60 bytes.
            int headerBytes = ((payload[12] & 0xff) >>> 4) * 4;
            if (headerBytes < 20 || headerBytes > payload.length) throw invalid();
            sourcePort = IpPacket.u16(payload, 0);
            destinationPort = IpPacket.u16(payload, 2);
            sequence = IpPacket.u32(payload, 4);
            acknowledgement = IpPacket.u32(payload, 8);
            flags = payload[13] & 0xff;
            window = IpPacket.u16(payload, 14);
            data = Arrays.copyOfRange(payload, headerBytes, payload.length);
            int advertisedMss = 536;
            int advertisedScale = -1;
            for (int offset = 20; offset < headerBytes;) {
                int kind = payload[offset] & 0xff;
                // Kind 0 ends the options and kind 1 is a one-byte pad; every other option needs a
                // length of at least 2 that fits within the header.
                if (kind == 0) break;
                if (kind == 1) {
                    offset++;
                    continue;
                }
                if (offset + 1 >= headerBytes || (payload[offset + 1] & 0xff) < 2
                        || offset + (payload[offset + 1] & 0xff) > headerBytes)
                    throw invalid();
                if (kind == 2) {
                    if (payload[offset + 1] != 4) throw invalid();
                    advertisedMss = IpPacket.u16(payload, offset + 2);
                }
                if (kind == 3) {
                    if (payload[offset + 1] != 3) throw invalid();
                    // Only the first window scale option counts, and it is capped at 14.
                    if (advertisedScale < 0) {
                        advertisedScale = Math.min(14, payload[offset + 2] & 0xff);
                    }
                }
                offset += payload[offset + 1] & 0xff;
            }
            mss = advertisedMss;
            windowScale = advertisedScale;
        }
    }

    /**
     * One sent segment: retries counts every retransmission including fast ones, while
     * timeoutBackoffs counts only timeouts and sets the RTO.
     */
    private static final class Flight {
        int sequence, flags, retries, timeoutBackoffs;
        byte[] data;
        long sent;

        Flight(int sequence, int flags, byte[] data, long sent) {
            this.sequence = sequence;
            this.flags = flags;
            this.data = data;
            this.sent = sent;
        }
    }
}
