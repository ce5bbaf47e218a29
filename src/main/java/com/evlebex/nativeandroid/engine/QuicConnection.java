/*
 * Runs a client QUIC connection over an already connected DatagramSocket (sends pass no address),
 * using QuicTls for the handshake and QuicWire for packet encoding and protection. A reader thread
 * queues raw datagrams. A worker thread holds the connection monitor while it runs timers and loss
 * detection, opens packets and applies their frames, then flushes queued items under congestion,
 * pacing and size limits. Application threads share that monitor: Stream, open and datagram queue
 * items or wait for credit and data, and notifyAll wakes them. The constructor returns once the
 * handshake completes, and abort records the first fatal error, which check() then rethrows.
 */
package com.evlebex.nativeandroid.engine;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.X509TrustManager;

/** Minimal QUIC client. */
public final class QuicConnection implements Closeable {
    /**
     * Largest sealed packet allowed; flush treats anything bigger as fatal. Congestion avoidance
     * also uses it as the growth step per acknowledged window.
     */
    private static final int MTU = 1200;
    /**
     * Initial receive credit per stream, capacity of each space's crypto reorder buffer, and the
     * largest CRYPTO frame data accepted.
     */
    private static final int INITIAL_STREAM_WINDOW = 256 * 1024;
    /**
     * Capacity of each stream's receive buffer, and the amount by which receive credit is extended
     * once less than half of it remains.
     */
    private static final int STREAM_WINDOW = 2 * 1024 * 1024;

    /**
     * An ack-eliciting packet awaiting acknowledgement. It keeps the queued item so the item can
     * be re-sent, the send time in milliseconds for the loss timer and RTT, and the size on the
     * wire that is charged to bytesInFlight.
     */
    private record Flight(Item item, long time, int bytes) {
    }

    /**
     * State of one packet-number space; index 0 uses Initial keys, 1 handshake keys and 2
     * application keys. sent is the next packet number, largest the highest number received (-1
     * for none), and acked the highest the peer has acknowledged. flights keeps insertion order,
     * which is packet-number order.
     */
    private static final class Space {
        QuicWire.Keys read, write;
        long sent, largest = -1, acked = -1;
        boolean ackPending;
        final QuicAckHistory received = new QuicAckHistory();
        final Map<Long, Flight> flights = new LinkedHashMap<>();
        final QuicBuffer crypto = new QuicBuffer(INITIAL_STREAM_WINDOW);
    }

    /**
     * A frame payload queued for one space. Eliciting items are tracked in flights, limited by
     * cwnd and paced. Reliable items are queued again when lost, and attempts counts those
     * retransmissions, both to back off the loss timer and to give up after eight.
     */
    private record Item(int level, byte[] payload, boolean eliciting, boolean reliable, int attempts) {
    }

    /** QUIC stream with per-stream and connection flow credit. */
    public final class Stream implements Closeable {
        public final long id;
        /**
         * True for server-opened streams. These are receive-only, so send refuses them and retire
         * needs no send side for them.
         */
        private final boolean remote;
        private final QuicBuffer in = new QuicBuffer(STREAM_WINDOW);
        /**
         * sent is the next send offset. sendLimit is the peer's credit for this stream and rises
         * only through MAX_STREAM_DATA. receiveLimit is the credit last advertised to the peer.
         */
        private long sent, sendLimit, receiveLimit = INITIAL_STREAM_WINDOW;
        private boolean sendClosed, cancelled;
        private IOException error;

        private Stream(long id, boolean remote, long sendLimit) {
            this.id = id;
            this.remote = remote;
            this.sendLimit = sendLimit;
        }

        /**
         * Splits data into chunks of at most 1000 bytes. Each chunk is queued as a STREAM frame
         * with offset and length: type 0x0e, or 0x0f carrying FIN on the last chunk when finish is
         * set. A single 15 second deadline covers the whole call. Empty data still queues one
         * zero-length frame, so an empty send with finish closes the stream.
         */
        public void send(byte[] data, boolean finish) throws Exception {
            synchronized (QuicConnection.this) {
                long deadline = now() + 15000L;
                for (int offset = 0; ; ) {
                    check();
                    if (error != null) throw error;
                    if (cancelled || sendClosed || remote) throw new IOException("QUIC_STREAM_CLOSED");
                    int chunk = Math.min(1000, data.length - offset);
                    // Back-pressure: waits while the chunk would exceed the stream limit or the
                    // connection limit remoteData, or while 1024 items are already queued (enqueue
                    // fails hard at 2048). wait(50) releases the monitor so the worker can apply
                    // incoming credit updates.
                    while (sent + chunk > sendLimit || sentData + chunk > remoteData || pending.size() >= 1024) {
                        if (now() >= deadline) throw new SocketTimeoutException("QUIC_FLOW_CREDIT");
                        QuicConnection.this.wait(50);
                        check();
                        if (error != null) throw error;
                    }
                    boolean last = offset + chunk == data.length;
                    byte[] slice = Arrays.copyOfRange(data, offset, offset + chunk);
                    byte[] frame = IpPacket.join(QuicWire.values(last && finish ? 15 : 14, id, sent, chunk), slice);
                    enqueue(new Item(2, frame, true, true, 0));
                    sent += chunk;
                    sentData += chunk;
                    // FIN completes the send side; retire removes the stream only if its receive
                    // side has also finished.
                    if (last && finish) {
                        sendClosed = true;
                        retire(this);
                    }
                    offset += chunk;
                    if (offset >= data.length) return;
                }
            }
        }

        /**
         * Returns up to 65536 contiguous bytes, or null once the peer's FIN has been reached and
         * all data read. A timeout of zero makes a single attempt and throws
         * SocketTimeoutException when nothing is buffered. Otherwise it waits in slices of at most
         * 100 ms until the deadline.
         */
        public byte[] receive(int timeout) throws Exception {
            synchronized (QuicConnection.this) {
                long deadline = now() + timeout;
                while (true) {
                    check();
                    if (error != null) throw error;
                    if (cancelled) throw new IOException("QUIC_STREAM_CLOSED");
                    byte[] data = in.poll(65536);
                    if (data != null) {
                        // Reading frees connection credit, so consumed may queue MAX_DATA.
                        consumed(data.length);
                        // Example: receiveLimit is 262144 and 4000 bytes have been consumed. The
                        // remaining 258144 is below 1048576, so the limit becomes 4000 + 2097152
                        // and a MAX_STREAM_DATA frame (0x11) is queued. The first read therefore
                        // always enlarges the initial window.
                        if (receiveLimit - in.consumed() < STREAM_WINDOW / 2) {
                            receiveLimit = in.consumed() + STREAM_WINDOW;
                            control(QuicWire.values(17, id, receiveLimit));
                        }
                        return data;
                    }
                    // End of stream with nothing left to read: the stream is retired if its send
                    // side is also done.
                    if (in.ended()) {
                        retire(this);
                        return null;
                    }
                    if (timeout == 0 || now() >= deadline) throw new SocketTimeoutException("QUIC_STREAM_READ");
                    QuicConnection.this.wait(Math.min(100, Math.max(1, deadline - now())));
                }
            }
        }

        public boolean ended() {
            synchronized (QuicConnection.this) {
                return in.ended();
            }
        }

        /**
         * Abandons the stream in both directions. An open local send side is reset with code 256
         * at its current final size. A receive side that can still get data is asked to stop,
         * except on client unidirectional streams (id & 3 == 2), which have no receive side.
         * Buffered data is discarded and credited to the connection window. Later calls return at
         * once, and queueing errors are ignored.
         */
        @Override
        public void close() {
            synchronized (QuicConnection.this) {
                if (cancelled) return;
                cancelled = true;
                // Once the connection is closed, no frames are queued; the stream is only marked
                // cancelled and waiters are woken.
                if (!closed) {
                    try {
                        if (!sendClosed && !remote) control(QuicWire.values(4, id, 256L, sent));
                        sendClosed = true;
                        if (!in.ended() && (id & 3L) != 2) {
                            control(QuicWire.values(5, id, 256L));
                        }
                        consumed(in.discard());
                        retire(this);
                    } catch (IOException ignored) {
                    }
                }
                QuicConnection.this.notifyAll();
            }
        }
    }

    /**
     * Must already be connected, because every send omits the address.
     */
    private final DatagramSocket socket;
    private final Space[] spaces = {new Space(), new Space(), new Space()};
    /**
     * source is the client's connection ID and is matched against each incoming packet's
     * destination. original is the first destination ID: Initial keys are derived from it, and the
     * server must echo it in its transport parameters.
     */
    private final byte[] source = random(8), original = random(8);
    /**
     * destination is the ID written into outgoing packets. It changes on a Retry, on the server's
     * first Initial, and when NEW_CONNECTION_ID retires the ID in use. retryCid is set at most
     * once.
     */
    private byte[] destination = original.clone(), retryCid;
    private byte[] serverInitial;
    /**
     * Retry token; only Initial packets carry it.
     */
    private byte[] token = new byte[0];
    private final QuicTls tls;
    /**
     * Items waiting to be sealed, in send order; ACKs and lost reliable items are put at the
     * front.
     */
    private final Deque<Item> pending = new ArrayDeque<>();
    /**
     * Packets that arrived before their space's keys existed, copied one packet each and capped at
     * 16.
     */
    private final Deque<byte[]> earlyPackets = new ArrayDeque<>();
    private final Map<Long, Stream> streams = new LinkedHashMap<>();
    /**
     * Maps each retired stream id to its final size, in insertion order, trimmed to the newest
     * 1024. Late frames for these streams are checked against it or ignored.
     */
    private final Map<Long, Long> retired = new LinkedHashMap<>();
    /**
     * nextBidi and nextUni are the next client ids (low bits 0 and 2, stepping by 4). remoteBidi
     * and remoteUni are how many of each the peer allows. peerUniLimit is how many server
     * unidirectional streams this side allows, compared against id / 4.
     */
    private long nextBidi, nextUni = 2, remoteBidi, remoteUni, peerUniLimit = 16;
    /**
     * Server-opened streams waiting for peerStream(int); a full queue ends the connection.
     */
    private final BlockingQueue<Stream> peerStreams = new ArrayBlockingQueue<>(16);
    /**
     * Received DATAGRAM payloads; new ones are dropped while the queue is full.
     */
    private final BlockingQueue<byte[]> datagrams = new ArrayBlockingQueue<>(128);
    /**
     * Peer connection IDs and stateless reset tokens by sequence number; TreeMap ordering lets the
     * lowest remaining sequence become the destination.
     */
    private final Map<Long, byte[]> peerCids = new TreeMap<>(), resetTokens = new TreeMap<>();
    private long peerCidSequence;
    /**
     * Completed by receive when application keys are installed, or exceptionally by abort; the
     * constructor waits on it.
     */
    private final CompletableFuture<Void> handshake = new CompletableFuture<>();
    /**
     * Datagrams passed from the reader thread to the worker; overflow is counted in incomingDrops.
     */
    private final BlockingQueue<byte[]> incoming = new ArrayBlockingQueue<>(512);
    /**
     * Capacity one, so any number of wake-ups collapse into one signal for the worker's timed
     * poll.
     */
    private final BlockingQueue<Boolean> workerWake = new ArrayBlockingQueue<>(1);
    private final Thread worker, reader;
    /**
     * Connection flow control in bytes. remoteData is the peer's limit on sentData. localData is
     * the limit advertised for receivedData, which counts only growth of each stream's highest
     * offset. consumedData is what the application has read or discarded.
     */
    private long remoteData, localData = 8388608L, receivedData, sentData, consumedData;
    /**
     * Millisecond times of the last authenticated packet received, the last packet sent, and
     * construction; used for idle limits and keep-alive.
     */
    private long inbound = now(), outbound = now(), began = now();
    /**
     * Congestion state in bytes. cwnd starts at ten 1200-byte packets, and ssthresh stays
     * unbounded until the first loss.
     */
    private long cwnd = 12000L, ssthresh = Long.MAX_VALUE, bytesInFlight;
    /**
     * RTT estimates in milliseconds, seeded with 333 and 166 until a sample exists; minRtt at
     * Long.MAX_VALUE means no sample yet. sendReady is the time pacing next allows a send, or 0.
     */
    private long latestRtt = 333L, smoothedRtt = 333L,
            rttVar = 166L, minRtt = Long.MAX_VALUE, sendReady;
    /**
     * Peer ack delay exponent and maximum ack delay in ms, at defaults until validateParameters
     * reads them.
     */
    private long ackExponent = 3, ackDelay = 25;
    /**
     * Pacing rate in bytes per second (0 disables it) and the time tokens were last refilled.
     */
    private long rateLimit, rateTime = now();
    /**
     * Counters written only by the reader thread and reported in the idle-timeout error.
     */
    private volatile long receivedPackets, oversizePackets, incomingDrops;
    /**
     * Largest DATAGRAM frame the peer accepts; 0 disables datagram().
     */
    private volatile int maxDatagram;
    private volatile int biggestPacket;
    private double tokens;
    /**
     * Key phase bits of the current application read and write keys; each flips on a key update.
     */
    private boolean readPhase, writePhase;
    /**
     * Read keys of the previous phase, kept until previousReadUntil so reordered older packets can
     * still be opened.
     */
    private QuicWire.Keys previousRead;
    /**
     * keyPackets counts packets sealed with the current write keys. readChange is the first packet
     * number of the current read phase, or -1 before any update.
     */
    private long keyPackets, previousReadUntil, readChange = -1;
    /**
     * First abort reason, rethrown by check.
     */
    private IOException failure;
    private volatile boolean closed;
    /**
     * Set by HANDSHAKE_DONE. From then on Initial and Handshake packets are ignored and write key
     * updates may start.
     */
    private volatile boolean confirmed;

    /** Monotonic clock in milliseconds. */
    private static long now() {
        return System.nanoTime() / 1_000_000L;
    }

    /**
     * Starts the handshake and blocks for up to 15 seconds. A blocking receive (timeout 0) suits
     * the reader thread, which waits in receive until abort closes the socket. The ClientHello is
     * put straight into pending because neither thread runs yet; if building it fails, the TLS key
     * is released before rethrowing. On failure or timeout the connection is closed and the cause
     * rethrown.
     */
    public QuicConnection(DatagramSocket socket, String host, X509TrustManager trust) throws Exception {
        this.socket = socket;
        socket.setSoTimeout(0);
        try {
            // Asks for a receive buffer of at least 4 MiB; a refusal is ignored.
            socket.setReceiveBufferSize(Math.max(socket.getReceiveBufferSize(), 4 * 1024 * 1024));
        } catch (SocketException ignored) {
        }
        spaces[0].write = QuicWire.initial(original, true);
        spaces[0].read = QuicWire.initial(original, false);
        tls = new QuicTls(host, source, trust);
        try {
            pending.add(new Item(0, crypto(0, tls.hello()), true, true, 0));
        } catch (IOException error) {
            tls.closeKey();
            throw error;
        }
        worker = new Thread(this::run, "guard-quic");
        reader = new Thread(this::readPackets, "guard-quic-receive");
        worker.setDaemon(true);
        reader.setDaemon(true);
        reader.start();
        worker.start();
        try {
            handshake.get(15000L, TimeUnit.MILLISECONDS);
        } catch (Exception error) {
            close();
            // get wraps abort's reason in ExecutionException, so that reason is unwrapped. A
            // timeout is rethrown as is, and a non-Exception cause is wrapped in QUIC_HANDSHAKE.
            Throwable cause = error instanceof ExecutionException ? error.getCause() : error;
            if (cause instanceof Exception exception) throw exception;
            throw new IOException("QUIC_HANDSHAKE", cause);
        }
    }

    /** Configures exact-rate UDP pacing; zero keeps send-window pacing only. */
    public synchronized void rate(long bytesPerSecond) throws IOException {
        // The bucket starts at 50 ms worth of rate, clamped to 2400..76800 bytes; for example,
        // 500000 bytes per second gives 25000 bytes. With zero the bucket is still set, but flush
        // skips pacing.
        if (bytesPerSecond < 0) throw new IOException("QUIC_RATE");
        rateLimit = bytesPerSecond;
        tokens = Math.max(2400.0, Math.min(76800.0, bytesPerSecond / 20.0));
        rateTime = now();
    }

    private static byte[] random(int length) {
        byte[] value = new byte[length];
        new SecureRandom().nextBytes(value);
        return value;
    }

    /**
     * Builds a CRYPTO frame (type 6) from the stream offset, the length and the message.
     */
    private static byte[] crypto(long offset, byte[] message) throws IOException {
        return IpPacket.join(QuicWire.values(6, offset, message.length), message);
    }

    /**
     * Once closed, every caller gets the same abort reason.
     */
    private void check() throws IOException {
        if (closed) throw failure != null ? failure : new IOException("QUIC_CLOSED");
    }

    public boolean isClosed() {
        return closed;
    }

    synchronized long nextApplicationPacket() {
        return spaces[2].sent;
    }

    /**
     * True once the peer's largest acknowledged application packet is at least packet.
     */
    synchronized boolean acknowledgedSince(long packet) {
        return spaces[2].acked >= packet;
    }

    synchronized int confirmationBudgetMillis() {
        // Twice (smoothed RTT + 4 × variance + peer ack delay), clamped to 500..4000 ms. With the
        // seed values: (333 + 664 + 25) × 2 = 2044 ms.
        return (int) Math.max(500, Math.min(4000, (smoothedRtt + 4 * rttVar + ackDelay) * 2));
    }

    /** Sends a PING and waits until it is acknowledged within the confirmation budget. */
    synchronized boolean confirmForNewDatagram() throws Exception {
        // The PING is numbered at least this value, so an acknowledgement of any packet at or
        // above it ends the wait. wait releases the monitor fully, so the worker can send the PING
        // and process the ACK.
        long packet = nextApplicationPacket();
        control(new byte[]{0x01});
        long deadline = now() + confirmationBudgetMillis();
        while (!acknowledgedSince(packet)) {
            check();
            long remaining = deadline - now();
            if (remaining <= 0) return false;
            wait(remaining);
        }
        return true;
    }

    public int datagramLimit() {
        return maxDatagram;
    }

    /**
     * Adds an item from any thread and wakes the worker through workerWake and monitor waiters
     * through notifyAll. Throws once closed or when 2048 items are queued.
     */
    private synchronized void enqueue(Item item) throws IOException {
        check();
        if (pending.size() >= 2048) throw new IOException("QUIC_SEND_QUEUE");
        pending.add(item);
        workerWake.offer(Boolean.TRUE);
        notifyAll();
    }

    /**
     * Queues reliable, ack-eliciting application frames: credit updates, resets, PING and
     * connection ID frames.
     */
    private void control(byte[] payload) throws IOException {
        enqueue(new Item(2, payload, true, true, 0));
    }

    /**
     * Reader thread loop. The 65535-byte buffer is reused, so each datagram is copied at its
     * received length before being queued. Datagrams over 1472 bytes are counted and dropped, as
     * are datagrams that find incoming full. An IOException, including the one receive throws
     * after abort closes the socket, ends the loop through abort, which ignores repeated calls.
     */
    private void readPackets() {
        byte[] backing = new byte[65535];
        try {
            while (!closed) {
                DatagramPacket packet = new DatagramPacket(backing, backing.length);
                socket.receive(packet);
                receivedPackets++;
                biggestPacket = Math.max(biggestPacket, packet.getLength());
                if (packet.getLength() > 1472) {
                    oversizePackets++;
                    continue;
                }
                byte[] data = Arrays.copyOf(backing, packet.getLength());
                if (!closed) {
                    if (!incoming.offer(data)) incomingDrops++;
                    workerWake.offer(Boolean.TRUE);
                }
            }
        } catch (IOException error) {
            abort(error);
        }
    }

    /**
     * Worker thread loop. Each round holds the monitor only while it runs timers, handles up to 64
     * queued datagrams and flushes. It then computes how long it may sleep and waits on workerWake
     * outside the monitor, so application threads can take it. Any exception becomes the
     * connection's abort reason.
     */
    private void run() {
        try {
            while (!closed) {
                long wait;
                synchronized (this) {
                    tick();
                    for (int work = 64; work-- > 0; ) {
                        byte[] datagram = incoming.poll();
                        if (datagram == null) break;
                        receive(datagram);
                    }
                    flush();
                    if (closed) return;
                    long now = now();
                    // Sleeps no longer than the next idle deadline. Before the handshake completes
                    // that is 15 s from start. Afterwards it is the sooner of 30 s without
                    // receiving and 10 s without sending, the point at which tick queues a
                    // keep-alive.
                    wait = tls.complete()
                            ? Math.min(30000L - (now - inbound), 10000L - (now - outbound))
                            : 15000L - (now - began);
                    // Uses the same loss timeout as tick, so the worker wakes when the earliest
                    // flight expires.
                    long timeout = Math.max(200, smoothedRtt + Math.max(4 * rttVar, 10) + ackDelay);
                    for (Space space : spaces)
                        for (Flight entry : space.flights.values())
                            wait = Math.min(wait, entry.time + Math.min(8000L, timeout * (1L << Math.min(entry.item.attempts, 4))) - now);
                    // If the head item could be sent now, wake at the pacing time; a sendReady of
                    // 0 gives the 1 ms minimum.
                    Item queued = pending.peek();
                    if (queued != null && spaces[queued.level].write != null && (!queued.eliciting || bytesInFlight < cwnd || queued.attempts > 0))
                        wait = Math.min(wait, Math.max(1, sendReady - now));
                    // While datagrams remain queued there is no sleep; Thread.yield lets other
                    // threads take the monitor before the next round.
                    if (!incoming.isEmpty()) wait = 0;
                }
                if (wait <= 0) Thread.yield();
                else workerWake.poll(Math.max(1, wait), TimeUnit.MILLISECONDS);
            }
        } catch (Exception error) {
            abort(error instanceof IOException ioError ? ioError : new IOException("QUIC_TRANSPORT", error));
        }
    }

    /**
     * Runs first in every worker round. Fails with diagnostic counters when the handshake exceeds
     * 15 s, or when nothing has been received for 30 s after it. Then it declares flights lost,
     * halves cwnd on loss, queues a keep-alive PING and drops expired previous read keys.
     */
    private void tick() throws Exception {
        long now = now();
        if (!tls.complete() && now - began > 15000L
                || tls.complete() && now - inbound > 30000L)
            throw new IOException("QUIC_IDLE_RX_" + receivedPackets + "_BIG_" + biggestPacket
                    + "_DROP_" + oversizePackets + "_QUEUE_DROP_" + incomingDrops);
        // Base loss timeout, doubled per attempt up to 16 times and capped at 8000 ms. With the
        // seed values: max(200, 333 + 664 + 25) = 1022 ms; attempt 2 waits 4088 ms; attempt 3
        // would be 8176 and is capped to 8000.
        long timeout = Math.max(200, smoothedRtt + Math.max(4 * rttVar, 10) + ackDelay);
        boolean loss = false;
        for (Space space : spaces) {
            for (var iterator = space.flights.entrySet().iterator(); iterator.hasNext(); ) {
                var sent = iterator.next();
                Flight flight = sent.getValue();
                // A flight is lost when a packet at least three numbers later has been
                // acknowledged, or when its backed-off timer expires.
                if (sent.getKey() + 3 <= space.acked || now - flight.time >= Math.min(8000L, timeout * (1L << Math.min(flight.item.attempts, 4)))) {
                    iterator.remove();
                    bytesInFlight -= flight.bytes;
                    loss = true;
                    // Reliable payloads are requeued at the front with one more attempt, and the
                    // connection fails once eight retransmissions have been made. Unreliable
                    // payloads such as datagrams are forgotten.
                    if (flight.item.reliable) {
                        if (flight.item.attempts >= 8) throw new IOException("QUIC_RETRANSMIT_LIMIT");
                        pending.addFirst(new Item(flight.item.level, flight.item.payload, true, true, flight.item.attempts + 1));
                    }
                }
            }
        }
        // One halving per tick however many flights were lost, never below 2400 bytes; ssthresh
        // follows, so later growth is congestion avoidance.
        if (loss) ssthresh = cwnd = Math.max(2400L, cwnd / 2);
        // Keep-alive PING (frame 0x01) once nothing has been sent for 10 s and nothing else is
        // queued.
        if (tls.complete() && now - outbound >= 10000L && pending.isEmpty())
            pending.add(new Item(2, new byte[]{1}, true, true, 0));
        // Previous read keys last about three probe timeouts after a key update; after that,
        // old-phase packets no longer open.
        if (previousRead != null && now > previousReadUntil) previousRead = null;
    }

    /**
     * Sends up to 32 items from the head of pending and stops at the first one that keys,
     * congestion or pacing hold back, so later items wait behind it. Each sent packet uses the
     * space's next packet number. Ack-eliciting packets are recorded in flights and bytesInFlight.
     */
    private void flush() throws Exception {
        sendReady = 0;
        for (int index = 0; index < spaces.length; index++) {
            Space space = spaces[index];
            // ACKs go to the front as unreliable, non-eliciting items, so they are never tracked,
            // congestion-limited or paced. They are built only once the space has write keys.
            if (space.ackPending && space.write != null) {
                pending.addFirst(new Item(index, ack(space), false, false, 0));
                space.ackPending = false;
            }
        }
        for (int budget = 32; !pending.isEmpty() && budget-- > 0; ) {
            Item item = pending.peek();
            Space space = spaces[item.level];
            // A missing write key for the head item's space blocks the whole queue until the keys
            // arrive.
            if (space.write == null) break;
            // New ack-eliciting data waits for cwnd; retransmissions (attempts > 0) bypass it.
            if (item.eliciting && bytesInFlight >= cwnd && item.attempts == 0) break;
            // The packet is sealed with the current number before the pacing check. If pacing
            // holds it back, it is discarded and later sealed again with the same number, because
            // sent advances only after a send.
            byte[] packet = QuicWire.seal(item.level, destination, source,
                    item.level == 0 ? token : new byte[0], space.sent, item.level == 2 && writePhase,
                    item.payload, space.write);
            if (packet.length > MTU) throw new IOException("QUIC_MTU");
            // Token bucket: it refills at rateLimit bytes per second and is capped at 50 ms of
            // rate. Example at 1000000 B/s with 200 tokens and a 1200-byte packet: the 1000-byte
            // shortfall gives sendReady = now + ceil(1000 × 1000 / 1000000) = now + 1 ms, and the
            // item stays queued.
            if (rateLimit > 0 && item.eliciting) {
                long now = now();
                double maximum = Math.max(2400.0, Math.min(76800.0, rateLimit / 20.0));
                tokens = Math.min(maximum, tokens + (now - rateTime) * rateLimit / 1000.0);
                rateTime = now;
                if (tokens < packet.length) {
                    sendReady = now + (long) Math.ceil((packet.length - tokens) * 1000.0 / rateLimit);
                    return;
                }
                tokens -= packet.length;
            }
            // Removed only after pacing passes, so a held packet stays at the head.
            pending.remove();
            socket.send(new DatagramPacket(packet, packet.length));
            outbound = now();
            if (item.eliciting) {
                spaces[item.level].flights.put(spaces[item.level].sent, new Flight(item, outbound, packet.length));
                bytesInFlight += packet.length;
            }
            spaces[item.level].sent++;
            // After 2^20 packets under one write key, once the handshake is confirmed and the peer
            // has acknowledged an application packet, the write keys are updated and the phase bit
            // flips.
            if (item.level == 2 && ++keyPackets >= 1048576L && confirmed && spaces[2].acked >= 0) {
                spaces[2].write = spaces[2].write.update();
                writePhase = !writePhase;
                keyPackets = 0;
            }
            notifyAll();
        }
    }

    /**
     * Processes every packet coalesced in one datagram. Each packet is matched to this
     * connection's ID. It is then either handled as a Retry, or opened with its space's keys,
     * checked for key-phase consistency, recorded for ACKs and its frames applied. As TLS
     * progresses, handshake and then application keys are installed, and parked packets are
     * retried at the end.
     */
    private void receive(byte[] datagram) throws Exception {
        int offset = 0;
        while (offset < datagram.length) {
            final QuicWire.Header header;
            try {
                // A header that cannot be parsed ends the rest of the datagram, since the next
                // packet's start comes from this header's end.
                header = QuicWire.header(datagram, offset, source.length);
            } catch (IOException malformed) {
                return;
            }
            offset = header.end();
            // Skips packets for another connection ID and version negotiation packets.
            if (!Arrays.equals(header.destination(), source) || header.negotiation()) continue;
            if (header.retry()) {
                // A Retry is taken at most once, only before handshake keys exist, and only with a
                // valid integrity check and a non-empty server ID. It switches the destination and
                // stores the token, the bytes between the packet number offset and the trailing 16
                // bytes. It then re-derives Initial keys from the new ID, forgets Initial flights
                // and queued Initial items, and queues the ClientHello again.
                if (retryCid == null && tls.serverHandshake == null
                        && QuicWire.retryValid(original, Arrays.copyOfRange(datagram, header.start(), header.end()))
                        && header.source().length != 0) {
                    retryCid = header.source();
                    destination = retryCid.clone();
                    token = Arrays.copyOfRange(datagram, header.pnOffset(), header.end() - 16);
                    spaces[0].read = QuicWire.initial(destination, false);
                    spaces[0].write = QuicWire.initial(destination, true);
                    clearFlight(spaces[0]);
                    pending.removeIf(item -> item.level == 0);
                    pending.addFirst(new Item(0, crypto(0, tls.hello()), true, true, 0));
                }
                continue;
            }
            // After confirmation only application packets are processed.
            if (confirmed && header.level() < 2) continue;
            Space space = spaces[header.level()];
            if (space.read == null) {
                // Park packets until their keys are available.
                if (earlyPackets.size() < 16)
                    earlyPackets.add(Arrays.copyOfRange(datagram, header.start(), header.end()));
                continue;
            }
            QuicWire.Opened opened;
            try {
                opened = QuicWire.open(datagram, header, space.read, space.largest);
            } catch (Exception authFailure) {
                opened = null;
                if (header.level() == 2) {
                    // Try the previous read keys, then the next key phase.
                    if (previousRead != null) try {
                        // Old keys are valid only for a packet that carries the old phase bit and
                        // is numbered below readChange.
                        opened = QuicWire.open(datagram, header, previousRead, space.largest);
                        if (((opened.first() & 0x04) != 0) == readPhase || opened.number() >= readChange)
                            opened = null;
                    } catch (Exception ignored) {
                        opened = null;
                    }
                    // Next, tries the next generation of keys. A packet that carries the other
                    // phase bit and is newer than any received starts a peer key update. The
                    // current keys become previousRead for about three probe timeouts, and
                    // readChange marks where the new phase begins. If the write phase lags, the
                    // write keys are updated too, so both directions share the phase.
                    if (opened == null && tls.complete()) try {
                        QuicWire.Keys candidate = space.read.update();
                        QuicWire.Opened updated = QuicWire.open(datagram, header, candidate, space.largest);
                        if (((updated.first() & 0x04) != 0) != readPhase && updated.number() > space.largest) {
                            previousRead = space.read;
                            previousReadUntil = now() + 3 * (smoothedRtt + 4 * rttVar + ackDelay);
                            readChange = updated.number();
                            space.read = candidate;
                            readPhase = !readPhase;
                            if (writePhase != readPhase) {
                                space.write = space.write.update();
                                writePhase = readPhase;
                                keyPackets = 0;
                            }
                            opened = updated;
                        }
                    } catch (Exception ignored) {
                    }
                }
                if (opened == null) {
                    // A packet that opens with no key may be a stateless reset. If the datagram is
                    // at least 21 bytes and its last 16 bytes equal a known reset token (compared
                    // with MessageDigest.isEqual), the connection ends.
                    if (datagram.length >= 21)
                        for (byte[] token : resetTokens.values())
                            if (MessageDigest.isEqual(token, Arrays.copyOfRange(datagram, datagram.length - 16, datagram.length)))
                                throw new IOException("QUIC_STATELESS_RESET");
                }
            }
            // Undecryptable packets are dropped silently.
            if (opened == null) continue;
            // A packet opened with the current keys must carry the current phase bit. The other
            // bit is accepted only for a packet below readChange while previous keys are still
            // held.
            if (header.level() == 2 && ((opened.first() & 0x04) != 0) != readPhase
                    && (previousRead == null || opened.number() >= readChange))
                throw new IOException("QUIC_KEY_PHASE");
            inbound = now();
            // largest is also the number a key-update packet must exceed.
            boolean duplicate = !space.received.add(opened.number());
            space.largest = Math.max(space.largest, opened.number());
            if (header.level() == 0) {
                // The first Initial fixes the server's connection ID, which becomes the
                // destination and peer ID sequence 0; later Initials from another ID are skipped.
                if (serverInitial == null) {
                    serverInitial = header.source();
                    if (serverInitial.length == 0) throw new IOException("QUIC_SERVER_CID");
                    destination = serverInitial.clone();
                    peerCids.put(0L, destination);
                } else if (!Arrays.equals(serverInitial, header.source())) continue;
            }
            // ackPending is set for a new ack-eliciting packet or for any duplicate; frames runs
            // only for new packets.
            if (!duplicate && frames(header.level(), opened.payload()) || duplicate) space.ackPending = true;
            // Handshake keys are installed as soon as QuicTls exposes the server handshake secret.
            if (tls.serverHandshake != null && spaces[1].read == null) {
                spaces[1].read = new QuicWire.Keys(tls.serverHandshake);
                spaces[1].write = new QuicWire.Keys(tls.clientHandshake);
            }
            // When TLS completes, the server's transport parameters are checked first. Then
            // application keys are installed, and the client Finished is queued ahead of
            // everything as a Handshake CRYPTO frame at offset 0. Completing the future releases
            // the constructor.
            if (tls.complete() && spaces[2].read == null) {
                validateParameters();
                spaces[2].read = new QuicWire.Keys(tls.serverApplication);
                spaces[2].write = new QuicWire.Keys(tls.clientApplication);
                pending.addFirst(new Item(1, crypto(0, tls.clientFinished), true, true, 0));
                handshake.complete(null);
            }
        }
        // Parked packets are retried now that keys may exist. The list is copied and earlyPackets
        // cleared first, because the recursive receive may park them again. Parked copies start at
        // their packet, so headers are parsed from offset 0.
        if (!earlyPackets.isEmpty()) {
            List<byte[]> parked = new ArrayList<>(earlyPackets);
            earlyPackets.clear();
            for (byte[] parkedDatagram : parked) {
                QuicWire.Header parkedHeader = QuicWire.header(parkedDatagram, 0, source.length);
                if (spaces[parkedHeader.level()].read != null) receive(parkedDatagram);
                else if (earlyPackets.size() < 16) earlyPackets.add(parkedDatagram);
            }
        }
    }

    /**
     * Checks that the server echoed the IDs it was sent: the original destination ID, its own
     * first Initial source ID, and a Retry source ID exactly when a Retry was taken. Then reads
     * the peer's connection data limit, stream counts and ack delay settings. It also reads the
     * DATAGRAM size, capped at QuicWire.DATAGRAM_FRAME_LIMIT, and the stateless reset token,
     * stored as sequence 0.
     */
    private void validateParameters() throws Exception {
        Map<Long, byte[]> parameters = tls.peerParameters;
        if (!Arrays.equals(parameters.get(0x00L), original) || !Arrays.equals(parameters.get(0x0fL), serverInitial)
                || retryCid != null && !Arrays.equals(parameters.get(0x10L), retryCid)
                || retryCid == null && parameters.containsKey(0x10L))
            throw new IOException("QUIC_TRANSPORT_CID");
        remoteData = tls.parameter(0x04, 0);
        remoteBidi = tls.parameter(0x08, 0);
        remoteUni = tls.parameter(0x09, 0);
        ackExponent = tls.parameter(0x0a, 3);
        ackDelay = tls.parameter(0x0b, 25);
        maxDatagram = (int) Math.min(QuicWire.DATAGRAM_FRAME_LIMIT, tls.parameter(0x20, 0));
        byte[] token = parameters.get(0x02L);
        if (token != null) resetTokens.put(0L, token);
    }

    /**
     * Forgets a space's flights without retransmitting them and returns their bytes to the
     * congestion window.
     */
    private void clearFlight(Space space) {
        for (Flight flight : space.flights.values()) bytesInFlight -= flight.bytes;
        space.flights.clear();
    }

    private byte[] ack(Space space) throws IOException {
        return space.received.encode();
    }

    /**
     * Applies an ACK frame. It validates and expands the ranges and removes acknowledged flights.
     * It updates the RTT estimate from the largest acknowledged packet when that packet was still
     * tracked, and grows cwnd by the acknowledged bytes.
     */
    private void acknowledge(int level, QuicWire.Cursor cursor, boolean ecn) throws Exception {
        Space space = spaces[level];
        long largest = cursor.integer(), delay = cursor.integer(), count = cursor.integer(), first = cursor.integer();
        // Rejects an ACK for a packet never sent, more than 256 extra ranges, or a first range
        // reaching below zero.
        if (largest >= space.sent || count > 256L || first > largest)
            throw new IOException("QUIC_ACK_RANGE");
        List<long[]> ranges = new ArrayList<>();
        // Ranges run downward from largest, and each gap skips gap + 1 unacknowledged numbers.
        // Example: largest 10 with first 2 gives [8, 10]; then gap 1 and length 3 give high = 8 -
        // 1 - 2 = 5 and the range [2, 5].
        long low = largest - first;
        ranges.add(new long[]{low, largest});
        for (int i = 0; i < count; i++) {
            long gap = cursor.integer(), length = cursor.integer();
            if (low < gap + 2) throw new IOException("QUIC_ACK_GAP");
            long high = low - gap - 2;
            if (length > high) throw new IOException("QUIC_ACK_RANGE");
            low = high - length;
            ranges.add(new long[]{low, high});
        }
        if (ecn) {
            // Skip the ECN counts.
            cursor.integer();
            cursor.integer();
            cursor.integer();
        }
        // Fetched before the flights are removed. Only a packet still tracked gives an RTT sample,
        // so repeated ACKs or ACKs of ACK-only packets give none.
        Flight largestAcknowledged = space.flights.get(largest);
        long acked = 0;
        for (var iterator = space.flights.entrySet().iterator(); iterator.hasNext(); ) {
            var sent = iterator.next();
            for (long[] range : ranges)
                if (sent.getKey() >= range[0] && sent.getKey() <= range[1]) {
                    acked += sent.getValue().bytes;
                    bytesInFlight -= sent.getValue().bytes;
                    iterator.remove();
                    break;
                }
        }
        space.acked = Math.max(space.acked, largest);
        if (largestAcknowledged != null) {
            latestRtt = Math.max(1, now() - largestAcknowledged.time);
            boolean firstSample = minRtt == Long.MAX_VALUE;
            minRtt = Math.min(minRtt, latestRtt);
            long adjusted = latestRtt;
            // Only application ACKs subtract ack delay. The delay is scaled by 2^ackExponent
            // microseconds, converted to ms and capped at the peer's maximum. The guard keeps the
            // shift from overflowing, and the delay is not subtracted if it would take the sample
            // below minRtt.
            if (level == 2 && delay < (Long.MAX_VALUE >> ackExponent)) {
                long reportedDelay = Math.min(ackDelay, (delay << ackExponent) / 1000);
                if (latestRtt >= minRtt + reportedDelay) adjusted -= reportedDelay;
            }
            // Example: samples of 100 then 140 give srtt 100 and rttVar 50, then rttVar (150 + 40)
            // / 4 = 47 and srtt (700 + 140) / 8 = 105.
            if (firstSample) {
                smoothedRtt = adjusted;
                rttVar = Math.max(1, adjusted / 2);
            } else {
                rttVar = (3 * rttVar + Math.abs(smoothedRtt - adjusted)) / 4;
                smoothedRtt = (7 * smoothedRtt + adjusted) / 8;
            }
        }
        // Slow start adds every acknowledged byte. Above ssthresh the window grows by about one
        // MTU per acknowledged window: cwnd 24000 with 1200 bytes acked adds 1200 × 1200 / 24000 =
        // 60. The window is capped at 4 MiB.
        if (acked > 0) {
            if (cwnd < ssthresh) cwnd += acked;
            else cwnd += Math.max(1, acked * MTU / cwnd);
            cwnd = Math.min(4194304L, cwnd);
        }
        // Wakes confirmForNewDatagram, which waits for acked to advance.
        notifyAll();
    }

    /**
     * Applies every frame in a decrypted payload and returns whether any frame other than PADDING
     * and ACK was present, which decides if the packet needs an ACK. Outside the application space
     * only PADDING, ACK, PING, CRYPTO and CONNECTION_CLOSE are allowed. An unknown frame type, or
     * more than 2048 frames, ends the connection.
     */
    private boolean frames(int level, byte[] payload) throws Exception {
        QuicWire.Cursor cursor = new QuicWire.Cursor(payload);
        boolean ackEliciting = false;
        for (int frames = 0; cursor.remaining() > 0; ) {
            if (++frames > 2048) throw new IOException("QUIC_FRAME_LIMIT");
            long type = cursor.integer();
            if (type == 0) continue;
            if (type == 2 || type == 3) {
                acknowledge(level, cursor, type == 3);
                continue;
            }
            if (type != 2 && type != 3) ackEliciting = true;
            if (type == 1) continue;
            if (type == 6) {
                Space space = spaces[level];
                space.crypto.offer(cursor.integer(), cursor.vector(INITIAL_STREAM_WINDOW), false);
                // Handshake messages may span lossy UDP datagrams; process only the
                // contiguous TLS stream and retain later fragments in ordered state.
                for (byte[] ready; (ready = space.crypto.poll()) != null; )
                    tls.accept(level, ready);
            } else if (type == 0x1c || type == 0x1d) {
                // A peer close ends the connection with its error code and, for a transport close
                // (0x1c), the offending frame type; the reason phrase is read and discarded.
                long code = cursor.integer(), failedFrame = type == 0x1c ? cursor.integer() : 0;
                cursor.vector(4096);
                throw new IOException("QUIC_PEER_CLOSED_" + code + "_FRAME_" + failedFrame);
            } else {
                if (level != 2) throw new IOException("QUIC_FRAME_LEVEL");
                // STREAM frame: bit 0x04 marks an offset, 0x02 a length (without it the data runs
                // to the end of the packet), and 0x01 FIN.
                if (type >= 8 && type <= 0x0f) {
                    long id = cursor.integer();
                    long offset = (type & 4) != 0 ? cursor.integer() : 0;
                    byte[] data = (type & 2) != 0 ? cursor.vector(65535) : cursor.take(cursor.remaining());
                    boolean fin = (type & 1) != 0;
                    // Frames go to known streams, or to unretired ids that are peer-initiated or
                    // client bidirectional ids not yet opened. peerStream then creates only server
                    // unidirectional streams and rejects the rest. A client bidirectional id below
                    // nextBidi that is neither open nor remembered is ignored.
                    if (streams.containsKey(id) || !retired.containsKey(id) && ((id & 3) != 0 || id >= nextBidi)) {
                        Stream stream = peerStream(id);
                        // Bytes are charged by increment so that an overlap cannot double-charge.
                        long end = Math.max(stream.in.highest(), offset + data.length);
                        long increment = end - stream.in.highest();
                        // Example of the charge: with highest 1000, a frame at offset 500 with 700
                        // bytes ends at 1200 and charges 200. The connection check is written as a
                        // subtraction so the sum cannot overflow.
                        if (offset > QuicWire.MAX_INTEGER - data.length || end > stream.receiveLimit || receivedData > localData - increment)
                            throw new IOException("QUIC_FLOW_CONTROL");
                        stream.in.offer(offset, data, fin);
                        receivedData += increment;
                        // A locally cancelled stream still accepts and charges data, but discards
                        // it at once so the connection window is returned.
                        if (stream.cancelled) {
                            consumed(stream.in.discard());
                            retire(stream);
                        }
                        notifyAll();
                    } else {
                        Long finalSize = retired.get(id);
                        // For a retired stream, data must stay within the recorded final size, and
                        // a FIN must end exactly at it.
                        if (finalSize != null && (offset > finalSize - data.length || fin && offset + data.length != finalSize))
                            throw new IOException("QUIC_FINAL_SIZE");
                    }
                } else if (type == 4) {
                    // RESET_STREAM: the final size may not be below the data already received, nor
                    // exceed the stream or connection limits. The gap up to it is charged as
                    // received, then the buffer is discarded and credited back. Finally the error
                    // is stored for readers and the stream retired.
                    long id = cursor.integer(), code = cursor.integer(), size = cursor.integer();
                    if (streams.containsKey(id) || !retired.containsKey(id) && ((id & 3) != 0 || id >= nextBidi)) {
                        Stream stream = peerStream(id);
                        long increment = size - stream.in.highest();
                        if (increment < 0 || size > stream.receiveLimit || receivedData > localData - increment)
                            throw new IOException("QUIC_RESET_SIZE");
                        receivedData += increment;
                        stream.in.offer(size, new byte[0], true);
                        consumed(stream.in.discard());
                        stream.error = new IOException("QUIC_STREAM_RESET");
                        retire(stream);
                        notifyAll();
                    } else {
                        // Retransmitted RESET_STREAM is accepted only for an identical final size.
                        Long finalSize = retired.get(id);
                        if (finalSize != null && size != finalSize) throw new IOException("QUIC_FINAL_SIZE");
                    }
                } else if (type == 5) {
                    long id = cursor.integer(), code = cursor.integer();
                    Stream stream = streams.get(id);
                    // STOP_SENDING never creates stream state; unknown streams are
                    // tolerated only when they are retired or already used locally.
                    if (stream == null) {
                        if ((id & 3) != 0 || id >= nextBidi)
                            if (!retired.containsKey(id)) throw new IOException("QUIC_STREAM_STATE");
                    } else {
                        // The peer stopped reading, so the send side is closed and reset with code
                        // 256 at the current offset; later send calls fail.
                        stream.sendClosed = true;
                        control(QuicWire.values(4, id, 256L, stream.sent));
                        notifyAll();
                    }
                } else if (type == 0x10) {
                    // Credit limits only grow; smaller values are ignored. Waiting senders and
                    // open are woken.
                    remoteData = Math.max(remoteData, cursor.integer());
                    notifyAll();
                } else if (type == 0x11) {
                    long id = cursor.integer(), limit = cursor.integer();
                    Stream stream = streams.get(id);
                    if (stream != null) stream.sendLimit = Math.max(stream.sendLimit, limit);
                    notifyAll();
                } else if (type == 0x12 || type == 0x13) {
                    long limit = cursor.integer();
                    // Stream count limits above 2^60 are invalid.
                    if (limit > 1152921504606846976L) throw new IOException("QUIC_STREAM_LIMIT");
                    if (type == 0x12) remoteBidi = Math.max(remoteBidi, limit);
                    else remoteUni = Math.max(remoteUni, limit);
                    notifyAll();
                } else if (type == 0x14 || type == 0x16 || type == 0x17) {
                    // Blocked signals are read and ignored.
                    cursor.integer();
                } else if (type == 0x15) {
                    cursor.integer();
                    cursor.integer();
                } else if (type == 0x18) {
                    // NEW_CONNECTION_ID: retire-prior-to may not exceed the sequence, and the ID
                    // must be 1 to 20 bytes plus a 16-byte reset token. A repeated sequence must
                    // match exactly. IDs below retire-prior-to are dropped, with a
                    // RETIRE_CONNECTION_ID (0x19) queued for each, and more than two remaining
                    // ends the connection. If the ID in use was retired, the lowest remaining one
                    // becomes the destination.
                    long sequence = cursor.integer(), retire = cursor.integer();
                    int length = cursor.octet();
                    if (retire > sequence || length < 1 || length > 20) throw new IOException("QUIC_NEW_CID");
                    byte[] cid = cursor.take(length), reset = cursor.take(16);
                    if (peerCids.containsKey(sequence) && (!Arrays.equals(peerCids.get(sequence), cid) || !Arrays.equals(resetTokens.get(sequence), reset)))
                        throw new IOException("QUIC_CID_CONFLICT");
                    peerCids.put(sequence, cid);
                    resetTokens.put(sequence, reset);
                    List<Long> toRetire = new ArrayList<>();
                    for (long old : peerCids.keySet()) if (old < retire) toRetire.add(old);
                    for (long old : toRetire) {
                        peerCids.remove(old);
                        resetTokens.remove(old);
                        control(QuicWire.values(0x19, old));
                    }
                    // Allow overlap while avoiding an unbounded peer-created table.
                    if (peerCids.size() > 2) throw new IOException("QUIC_CID_LIMIT");
                    if (peerCidSequence < retire) {
                        peerCidSequence = ((TreeMap<Long, byte[]>) peerCids).firstKey();
                        destination = peerCids.get(peerCidSequence);
                    }
                } else if (type == 0x19) {
                    if (cursor.integer() != 0) throw new IOException("QUIC_RETIRE_CID");
                    // Retiring the only local connection ID ends the connection.
                    throw new IOException("QUIC_LOCAL_CID_RETIRED");
                } else if (type == 0x1a) {
                    // PATH_CHALLENGE is answered with a PATH_RESPONSE carrying the same 8 bytes.
                    control(IpPacket.join(new byte[]{0x1b}, cursor.take(8)));
                } else if (type == 0x1b) cursor.take(8);
                else if (type == 0x1e) {
                    // HANDSHAKE_DONE confirms the handshake: Initial and Handshake flights, queued
                    // items and keys are discarded.
                    confirmed = true;
                    clearFlight(spaces[0]);
                    clearFlight(spaces[1]);
                    pending.removeIf(item -> item.level < 2);
                    spaces[0].write = spaces[0].read = spaces[1].write = spaces[1].read = null;
                } else if (type == 0x30 || type == 0x31) {
                    // DATAGRAM with a length (0x31) or without one (0x30); payloads are dropped
                    // while 128 are waiting.
                    byte[] data = type == 0x31 ? cursor.vector(65535) : cursor.take(cursor.remaining());
                    datagrams.offer(data);
                } else if (type == 7) {
                    // NEW_TOKEN is read and ignored.
                    cursor.vector(4096);
                } else throw new IOException("QUIC_UNKNOWN_FRAME");
            }
        }
        return ackEliciting;
    }

    /**
     * Finds the stream for an incoming frame. A new stream is created only for a server
     * unidirectional id below peerUniLimit × 4, and only while fewer than 256 streams exist; with
     * peerUniLimit 16, ids 3, 7, ..., 63 qualify. A new stream is announced through peerStreams,
     * and the connection fails if 16 are already waiting.
     */
    private Stream peerStream(long id) throws Exception {
        Stream stream = streams.get(id);
        if (stream != null) {
            if ((id & 3) == 2) throw new IOException("QUIC_STREAM_DIRECTION");
            return stream;
        }
        if ((id & 3) != 3 || id / 4 >= peerUniLimit || streams.size() >= 256)
            throw new IOException("QUIC_STREAM_STATE");
        stream = new Stream(id, true, 0);
        streams.put(id, stream);
        if (!peerStreams.offer(stream)) throw new IOException("QUIC_PEER_STREAM_LIMIT");
        return stream;
    }

    /**
     * Counts bytes read or discarded. Example: with localData 8388608, consuming past 4194304
     * bytes moves the limit to consumed + 8388608 and queues MAX_DATA (0x10).
     */
    private void consumed(long bytes) throws IOException {
        consumedData += bytes;
        // Extend the connection window once half of it has been consumed.
        if (localData - consumedData < 4194304L) {
            localData = consumedData + 8388608L;
            control(QuicWire.values(0x10, localData));
        }
    }

    /**
     * Removes a stream once both directions are done: the send side is absent or closed, and the
     * receive side has ended or been reset. remove(id, stream) succeeds only for the mapped
     * object, so repeated calls act once. The final size is remembered and the oldest of more than
     * 1024 entries dropped. Each retired server stream grants the peer one more unidirectional
     * stream through MAX_STREAMS (0x13).
     */
    private void retire(Stream stream) throws IOException {
        if ((stream.remote || stream.sendClosed) && (stream.in.ended() || stream.error != null)
                && streams.remove(stream.id, stream)) {
            retired.put(stream.id, stream.in.finalSize());
            while (retired.size() > 1024) retired.remove(retired.keySet().iterator().next());
            if (stream.remote) control(QuicWire.values(0x13, ++peerUniLimit));
        }
    }

    /**
     * Opens a client stream. It waits up to 8 s for the peer's stream count, checked as id / 4 <
     * limit: id 8 is the third bidirectional stream and needs a limit of 3. The send limit starts
     * at the peer's initial stream data parameter, 0x07 for unidirectional or 0x06 for
     * bidirectional streams, and at most 256 streams may be active.
     */
    public Stream open(boolean unidirectional) throws Exception {
        synchronized (this) {
            check();
            long id = unidirectional ? nextUni : nextBidi;
            long limit = unidirectional ? remoteUni : remoteBidi;
            long deadline = now() + 8000L;
            while (id / 4 >= limit) {
                if (now() >= deadline) throw new SocketTimeoutException("QUIC_STREAM_CREDIT");
                wait(50);
                check();
                limit = unidirectional ? remoteUni : remoteBidi;
            }
            if (streams.size() >= 256) throw new IOException("QUIC_STREAM_CAPACITY");
            if (unidirectional) nextUni += 4;
            else nextBidi += 4;
            Stream stream = new Stream(id, false, tls.parameter(unidirectional ? 0x07 : 0x06, 0));
            streams.put(id, stream);
            return stream;
        }
    }

    /**
     * Returns the next server-opened stream, or null once timeout milliseconds pass.
     */
    public Stream peerStream(int timeout) throws InterruptedException {
        return peerStreams.poll(timeout, TimeUnit.MILLISECONDS);
    }

    /**
     * Does not take the monitor, since BlockingQueue handles concurrent access. Returns null on
     * timeout; the checks before and after make a closed connection throw instead.
     */
    public byte[] receiveDatagram(int timeout) throws Exception {
        check();
        byte[] value = datagrams.poll(timeout, TimeUnit.MILLISECONDS);
        check();
        return value;
    }

    public void datagram(byte[] payload) throws Exception {
        // The payload must fit within the peer's limit minus three bytes, and a limit of 0 refuses
        // datagrams. The frame is paced, tracked and congestion-limited like other ack-eliciting
        // data.
        if (maxDatagram == 0 || payload.length > maxDatagram - 3) throw new IOException("QUIC_DATAGRAM_SIZE");
        byte[] frame = IpPacket.join(QuicWire.values(0x31, payload.length), payload);
        // Datagrams are never retransmitted.
        enqueue(new Item(2, frame, true, false, 0));
    }

    /** Fails every waiter and keeps the terminal reason in connection state. */
    private synchronized void abort(IOException error) {
        // Only the first reason is kept. Closing the socket breaks the reader out of receive. The
        // wake signal and notifyAll let the worker and monitor waiters see closed, and failing the
        // future releases a waiting constructor.
        if (closed) return;
        failure = error;
        closed = true;
        tls.closeKey();
        workerWake.offer(Boolean.TRUE);
        socket.close();
        pending.clear();
        earlyPackets.clear();
        datagrams.clear();
        incoming.clear();
        handshake.completeExceptionally(error);
        notifyAll();
    }

    /**
     * If application keys exist, sends one CONNECTION_CLOSE (application type 0x1d, code 0x100),
     * using up a packet number, while a one-second DeadlineIO.closeAfter task is scheduled around
     * the send and cancelled afterwards. Send errors are ignored. abort then records QUIC_CLOSED
     * unless an earlier reason exists.
     */
    @Override
    public synchronized void close() {
        if (!closed && spaces[2].write != null && !socket.isClosed()) {
            ScheduledFuture<?> closing = DeadlineIO.closeAfter(socket, 1000L);
            try {
                byte[] packet = QuicWire.seal(2, destination, source, new byte[0], spaces[2].sent++, writePhase, QuicWire.values(0x1d, 0x100, 0), spaces[2].write);
                socket.send(new DatagramPacket(packet, packet.length));
            } catch (Exception ignored) {
            } finally {
                closing.cancel(false);
            }
        }
        abort(new IOException("QUIC_CLOSED"));
    }

}
