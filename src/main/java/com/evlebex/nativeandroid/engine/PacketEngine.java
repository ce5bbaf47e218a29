/*
 * Turns raw IP packets from a tunnel into TCP, UDP and DNS traffic that goes either out through a
 * proxy node or straight to the destination, and writes the reply packets back through the output
 * consumer. accept parses each packet and hands it to a per-connection TcpFlow or UdpFlow, or to
 * the DNS pool for port-53 datagrams. Each flow opens its upstream on the readers pool, reads in a
 * loop there, and sends on the writers pool. DNS answers fill an address table that later decides
 * which destinations bypass the proxy. A 250 ms clock drives TCP timers and idle expiry, pause
 * tears down live traffic, and close also stops every pool.
 */
package com.evlebex.nativeandroid.engine;

import com.evlebex.nativeandroid.domain.ClientFailure;
import com.evlebex.nativeandroid.domain.GeoRules;
import com.evlebex.nativeandroid.domain.Node;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.net.ssl.X509TrustManager;

/**
 * Owns the flow maps, the thread pools and the observer hooks. Once closed it drops every packet
 * and shuts its executors, and nothing shown reopens it.
 */
public final class PacketEngine implements Closeable {
    /**
     * Tunnel MTU. TcpFlow derives its segment size from it by subtracting 40 bytes of IPv4+TCP
     * headers or 60 of IPv6+TCP, so IPv4 gives 9000 - 40 = 8960.
     */
    public static final int TUN_MTU = 9000;
    /**
     * Millisecond limits: how long a stream DNS exchange may take, how long a UDP DNS reply may
     * take, and how long a cached resolver channel may sit unused before it is replaced.
     */
    private static final int DNS_TCP_REPLY_MS = 3000, DNS_UDP_REPLY_MS = 1500, DNS_CHANNEL_IDLE_MS = 15000;
    /**
     * Shared by every engine and by the static health probes: six daemon threads and a six-slot
     * queue. Beyond that, submit throws RejectedExecutionException instead of blocking.
     */
    private static final ThreadPoolExecutor HEALTH = new ThreadPoolExecutor(6, 6, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(6), runnable -> { Thread thread = new Thread(runnable, "guard-health"); thread.setDaemon(true); return thread; }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * Socket source for the engine. datagramAssociation disconnects the socket datagram returns,
     * so one socket can exchange with any peer, and closes it if disconnect fails. By default the
     * network-aware overload ignores the network, directUdpNetwork reports 0, and traceTcp does
     * nothing.
     */
    public interface Platform extends VlessClient.Connector { DatagramSocket datagram(String host, int port) throws Exception; default DatagramSocket datagramAssociation(String host, int port) throws Exception { DatagramSocket socket = datagram(host, port); try { socket.disconnect(); } catch (RuntimeException e) { socket.close(); throw e; } return socket; } default DatagramSocket datagramAssociation(String host, int port, long network) throws Exception { return datagramAssociation(host, port); } default long directUdpNetwork(byte[] destination) throws Exception { return 0; } default void traceTcp(long flowId, int sourcePort, boolean opening, boolean remote, int bytes) {} }
    /**
     * Receives a request failure together with the generation that was current when the request
     * began.
     */
    public interface RequestFailureObserver { void failed(long generation, Exception exception); }
    /**
     * Told when an owner (a flow or a DNS request) starts or stops waiting on the proxy.
     */
    public interface DemandObserver { void observe(long generation, Object owner, boolean active); }
    /**
     * Owner token that resolve passes to demand for a proxied lookup; it also exposes the caller's
     * cancellation check.
     */
    private record DnsDemand(BooleanSupplier cancelled) implements BooleanSupplier { @Override public boolean getAsBoolean() { return cancelled.getAsBoolean(); } }
    /**
     * Per-flow report handed to the flow observer when a TcpFlow closes.
     */
    public record TransferSample(long flowId, int clientLocalPort, TcpMachine.Metrics metrics, TransferTiming timing) { }
    /**
     * Sanitised failure report; stage and code only hold fixed labels, never raw exception text.
     */
    public record TransferFailure(long flowId, String stage, String kind, String type, String code) { }
    /**
     * Read-loop timing counters, filled only when timing diagnostics were on when the flow was
     * created.
     */
    public record TransferTiming(long proxyReadNs, long capacityWaitNs, int chunks8192, int chunks16384, int otherChunks, int initialUploadBytes) { }
    /**
     * Milliseconds from the monotonic clock, so expiry checks are unaffected by wall-clock
     * changes.
     */
    private static long now() { return System.nanoTime() / 1_000_000; }
    /**
     * Base64 of raw address bytes, used as a string map key for both IPv4 and IPv6.
     */
    private static String address(byte[] value) { return Base64.getEncoder().encodeToString(value); }
    /**
     * Learned from a DNS answer: whether the address may bypass the proxy, and its expiry time in
     * now() milliseconds.
     */
    private record Binding(boolean direct, long expires) { }
    /**
     * A per-thread proxied UDP DNS session and the time it was last used.
     */
    private record ResolverChannel(ProxySession session, long lastUse) { }

    /**
     * TCP flows keyed by source and destination address and port, capped at 96 in accept.
     */
    private final Map<String, TcpFlow> tcp = new ConcurrentHashMap<>();
    /**
     * Global budget of four enlarged download buffers. A TcpFlow takes one when its receive
     * capacity hits zero and gives it back on close.
     */
    private final Semaphore downloadExpansionSlots = new Semaphore(4);
    /**
     * UDP flows keyed per source socket and route, capped at 32 in accept.
     */
    private final Map<String, UdpFlow> udp = new ConcurrentHashMap<>();
    /**
     * Insertion-ordered DNS address table, capped at 4096 entries by evicting the oldest inserted
     * key first. Access is guarded by synchronizing on the map.
     */
    private final Map<String, Binding> bindings = new LinkedHashMap<>();
    /**
     * Opens upstreams and runs blocking read loops. A SynchronousQueue hands each task straight to
     * a thread, so once 128 threads are busy execute rejects and the new flow fails.
     */
    private final ThreadPoolExecutor readers = new ThreadPoolExecutor(0, 128, 30, TimeUnit.SECONDS, new SynchronousQueue<>(), runnable -> { Thread thread = new Thread(runnable, "guard-flow"); thread.setDaemon(true); return thread; }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * Runs the drain loops that push queued TCP and UDP data upstream.
     */
    private final ExecutorService writers = Executors.newFixedThreadPool(8);
    /**
     * Three resolver threads with a 64-task queue; further DNS work is rejected and counted as
     * dropped.
     */
    private final ThreadPoolExecutor dns = new ThreadPoolExecutor(3, 3, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(64), runnable -> { Thread thread = new Thread(runnable, "guard-dns"); thread.setDaemon(true); return thread; }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * Single thread that runs tick every 250 ms.
     */
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
    private final AtomicBoolean closed = new AtomicBoolean();
    private final SecureRandom random = new SecureRandom();
    /**
     * Counts bytes read from the proxy. Its snapshot is part of requestGeneration and also serves
     * as a baseline for liveProxyDuringFailure.
     */
    private final ProxyReadActivity proxyActivity = new ProxyReadActivity();
    /**
     * Counts failures reported by proxied, non-DNS TCP flows at any stage, not only while opening.
     */
    private final AtomicLong proxyOpenFailures = new AtomicLong();
    private final AtomicLong flowSequence = new AtomicLong();
    /**
     * Bumped by retireRequestFailures so that failures tagged with an older generation are
     * ignored.
     */
    private final AtomicLong confirmedRequestPath = new AtomicLong();
    /**
     * One cached resolver channel per resolver thread. Access is guarded by synchronizing on the
     * map.
     */
    private final Map<Thread, ResolverChannel> resolverSessions = new HashMap<>();
    /**
     * paused stops emitting and accepting packets. accepted counts packets that reached flow
     * handling, and dropped counts rejected or failed ones.
     */
    private volatile boolean paused; private final AtomicLong accepted = new AtomicLong(), dropped = new AtomicLong();
    private volatile boolean transferTimingEnabled; private volatile RequestFailureObserver requestFailureObserver; private volatile DemandObserver demandObserver; private volatile Runnable requestProgressObserver; private volatile ProcessTrafficMeter processUsage; private volatile Consumer<TcpMachine.Metrics> transferObserver; private volatile Consumer<TransferSample> flowObserver; private volatile Consumer<TransferFailure> transferFailureObserver;
    /**
     * udpIdentity is baked into proxied UDP flow keys. Writes to it happen under the udp lock.
     */
    private volatile Node node; private String udpIdentity; private final Platform platform; private final ProxyFactory proxies; private final GeoRules rules; private final Consumer<byte[]> output;
    public void observeProcessUsage(ProcessTrafficMeter value) { processUsage = value; }
    /**
     * Starts the 250 ms tick right away, so flows may be ticked as soon as they exist.
     */
    public PacketEngine(Node node, Platform platform, GeoRules rules, Consumer<byte[]> output, X509TrustManager trustManager) { this.node = node; this.udpIdentity = ProxyFactory.identity(node); this.platform = platform; this.proxies = new ProxyFactory(platform, trustManager); this.rules = rules; this.output = output; this.clock.scheduleWithFixedDelay(this::tick, 250, 250, TimeUnit.MILLISECONDS); }
    public PacketEngine(Node node, Platform platform, GeoRules rules, Consumer<byte[]> output) { this(node, platform, rules, output, null); }
    /**
     * Enlarged buffers in use, computed as the budget minus the free permits: with one permit left
     * this returns 3.
     */
    public int expandedDownloadFlows() { return 4 - downloadExpansionSlots.availablePermits(); }
    public long proxyReadSnapshot() { return proxyActivity.snapshot(); }
    /**
     * Delegates to the read-activity counter, comparing against a baseline taken earlier with
     * proxyReadSnapshot.
     */
    public boolean liveProxyDuringFailure(ClientFailure.Kind kind, long baseline) { return proxyActivity.keepAfterProbeFailure(kind, baseline); }
    public void observeTransfers(Consumer<TcpMachine.Metrics> value) { transferObserver = value; }
    /**
     * True while any flow has sent what looks like a TLS ClientHello through the proxy and has not
     * read a reply yet.
     */
    public boolean awaitingProxyHandshakeReply() { for (TcpFlow flow : tcp.values()) if (flow.awaitingHandshake) return true; return false; }
    public long proxyOpenFailures() { return proxyOpenFailures.get(); }
    public void enableTransferTimingDiagnostics() { transferTimingEnabled = true; }
    public void observeFlows(Consumer<TransferSample> value) { flowObserver = value; }

    /**
     * Sum of proxy read activity and the retirement counter. A request captures it when it starts,
     * and requestFailed reports the failure only if the sum still equals that value.
     */
    public long requestGeneration() { return proxyReadSnapshot() + confirmedRequestPath.get(); }
    /**
     * Moves the generation forward so that failures of requests already in flight are no longer
     * reported, then notifies the progress observer.
     */
    public void retireRequestFailures() { confirmedRequestPath.incrementAndGet(); Runnable observer = requestProgressObserver; if (observer != null) observer.run(); }
    public void observeDemand(DemandObserver value) { demandObserver = value; }
    private void demand(long generation, Object owner, boolean active) { DemandObserver observer = demandObserver; if (observer != null) observer.observe(generation, owner, active); }
    public void observeRequestProgress(Runnable value) { requestProgressObserver = value; }
    /**
     * The progress observer runs only when bytes were actually read, but the activity counter is
     * always updated.
     */
    private void receivedProxyBusiness(int bytes) { proxyActivity.received(bytes); Runnable observer = requestProgressObserver; if (bytes > 0 && observer != null) observer.run(); }
    public void observeRequestFailures(RequestFailureObserver value) { requestFailureObserver = value; }
    /**
     * Suppresses the report when there is no observer, the engine is closed or paused, or the
     * generation has moved since the request started.
     */
    private void requestFailed(long generation, Exception exception) { RequestFailureObserver observer = requestFailureObserver; if (observer == null || closed.get() || paused || generation != requestGeneration()) return; observer.failed(generation, exception); }
    public void observeTransferFailures(Consumer<TransferFailure> value) { transferFailureObserver = value; }
    private void transferFailed(String stage, Throwable error) { transferFailed(0, stage, error); }
    /**
     * Builds a TransferFailure with no raw text. The stage may come from a ProxyStageException in
     * the cause chain, the code from an allow-list or from exception types, and the type from a
     * checked class name.
     */
    private void transferFailed(long flowId, String stage, Throwable error) {
        Consumer<TransferFailure> observer = transferFailureObserver; if (observer == null || closed.get()) return;
        // Walks at most eight causes and takes the first ProxyStageException's stage in place of
        // the caller's label.
        String safeStage = stage; Throwable stageCause = error; for (int i = 0; i < 8 && stageCause != null; i++, stageCause = stageCause.getCause()) if (stageCause instanceof ProxyStageException) { safeStage = ((ProxyStageException) stageCause).stage.name(); break; }
        // Finds the deepest cause, stopping after eight steps so a long or cyclic chain cannot
        // loop forever.
        Throwable root = error; for (int i = 0; i < 8 && root.getCause() != null; i++) root = root.getCause();
        // Only messages in this fixed list pass through unchanged; any other message becomes
        // REDACTED.
        String message = root.getMessage(), code = message != null && Set.of("REALITY_SERVER_AUTH", "TLS_CERTIFICATE_VERIFY", "TLS_FINISHED", "VLESS_VERSION", "TLS_RECORD", "TLS_INNER", "TLS_SEQUENCE", "TLS_SECRET", "TLS_RECORD_SIZE", "TLS_RECORDS_CLOSED", "VISION_READ_BOUNDARY", "VISION_IDENTITY", "STREAM_TRUNCATED", "VLESS_TRUNCATED", "TCP_BUFFER", "VPN_CONNECT").contains(message) ? message : "REDACTED";
        // Timeout, reset and broken-pipe roots get stable codes. An Android ErrnoException is read
        // by reflection as ERRNO_ followed by its number, and stays unchanged if the field is
        // missing.
        if (root instanceof SocketTimeoutException) code = "SOCKET_TIMEOUT";
        else if ("Connection reset".equals(message) || "Connection reset by peer".equals(message)) code = "CONNECTION_RESET";
        else if ("Broken pipe".equals(message)) code = "BROKEN_PIPE";
        else if ("android.system.ErrnoException".equals(root.getClass().getName())) { try { code = "ERRNO_" + root.getClass().getField("errno").getInt(root); } catch (ReflectiveOperationException ignored) { } }
        // A record-authentication failure anywhere in the chain overrides every earlier code with
        // its own diagnostic code.
        for (Throwable cause = error; cause != null; cause = cause.getCause()) if (cause instanceof Tls13.RecordAuthenticationException) { code = ((Tls13.RecordAuthenticationException) cause).diagnosticCode(); break; }
        // The class name is kept only if it matches a short identifier pattern; otherwise it is
        // reported as Exception.
        String type = root.getClass().getSimpleName(); if (!type.matches("[A-Za-z][A-Za-z0-9_$]{0,63}")) type = "Exception";
        // Classifies the whole chain, not just the root, for the kind field.
        observer.accept(new TransferFailure(flowId, safeStage, ClientFailure.classify(error, true, false).name(), type, code));
    }
    /**
     * Flow key in the form source:port>destination:port, with Base64 addresses, e.g.
     * "<src>:51000><dst>:443".
     */
    private String key(IpPacket packet) { return address(packet.source) + ":" + IpPacket.u16(packet.payload, 0) + ">" + address(packet.destination) + ":" + IpPacket.u16(packet.payload, 2); }
    /**
     * An address goes direct when the rules list it, or when an unexpired DNS binding marked it
     * direct. With no rules, every address goes through the proxy.
     */
    private boolean direct(byte[] address) { GeoRules rules = this.rules; if (rules == null) return false; if (rules.containsAddress(address)) return true; synchronized (bindings) { Binding binding = bindings.get(address(address)); return binding != null && binding.expires > now() && binding.direct; } }
    /**
     * Paused or closed engines write nothing to the tunnel, so late replies from worker threads
     * are discarded.
     */
    private void emit(byte[] packet) { if (!closed.get() && !paused && packet != null) output.accept(packet); }
    public long accepted() { return accepted.get(); }
    public long dropped() { return dropped.get(); }
    /**
     * Accepted only for the same node id or the same transport. When the proxy identity changes,
     * proxied UDP flows are closed, and their keys carry the old identity, so new datagrams start
     * fresh flows.
     */
    public void updateNode(Node value) { synchronized (udp) { if (!node.id.equals(value.id) && !node.sameTransport(value)) return; String identity = ProxyFactory.identity(value); node = value; if (!udpIdentity.equals(identity)) { udpIdentity = identity; for (UdpFlow flow : udp.values()) if (!flow.directRoute) flow.close(); } } }
    /**
     * Handles only TCP and UDP packets with a valid transport header and at least four payload
     * bytes, so both ports can be read. UDP to port 53 goes to the resolver without the 8-byte
     * header. Other UDP is keyed by source socket and route: direct keys include the platform
     * network and proxied keys include udpIdentity. A stopped flow is replaced. The datagram is
     * queued before start, because the reader drains the queue once its socket opens. Unknown TCP
     * without SYN, or beyond 96 flows, gets a reset. putIfAbsent settles races: only the winning
     * flow is started with the SYN, and other packets go to receive.
     */
    public void accept(byte[] packet) { if (closed.get() || paused) { dropped.incrementAndGet(); return; } try { IpPacket parsed = new IpPacket(packet); if ((parsed.protocol != 6 && parsed.protocol != 17) || !parsed.transportValid() || parsed.payload.length < 4) { dropped.incrementAndGet(); return; } accepted.incrementAndGet(); if (parsed.protocol == 17) { if (IpPacket.u16(parsed.payload, 2) == 53) { submitDns(parsed, Arrays.copyOfRange(parsed.payload, 8, parsed.payload.length)); return; } boolean directRoute = direct(parsed.destination); long network = directRoute ? platform.directUdpNetwork(parsed.destination) : 0; UdpFlow flow; boolean fresh; synchronized (udp) { if (paused || closed.get()) return; if (!node.udp && !directRoute) { emit(parsed.unreachableUdp()); dropped.incrementAndGet(); return; } String flowKey = address(parsed.source) + ":" + IpPacket.u16(parsed.payload, 0) + (directRoute ? ":direct:" + network : ":proxy:" + udpIdentity); flow = udp.get(flowKey); fresh = flow == null || flow.stopped; if (fresh) { if (flow != null) udp.remove(flowKey, flow); if (udp.size() >= 32) { emit(parsed.unreachableUdp()); dropped.incrementAndGet(); return; } flow = new UdpFlow(flowKey, parsed, directRoute, node, network); udp.put(flowKey, flow); } } flow.send(new UdpSession.Datagram(Arrays.copyOfRange(parsed.payload, 8, parsed.payload.length), new UdpAddress(parsed.destination, parsed.version == 4 ? 1 : 3, IpPacket.u16(parsed.payload, 2)))); if (fresh) flow.start(); return; } String flowKey = key(parsed); TcpFlow flow = tcp.get(flowKey); if (flow == null) { if ((new TcpMachine.Segment(parsed.payload).flags & TcpMachine.SYN) == 0) { emit(parsed.resetTcp()); return; } if (tcp.size() >= 96) { emit(parsed.resetTcp()); return; } flow = new TcpFlow(flowKey, parsed); TcpFlow winner = tcp.putIfAbsent(flowKey, flow); flow = winner != null ? winner : flow; if (winner == null) { flow.start(); return; } } flow.receive(parsed); } catch (Exception ignored) { dropped.incrementAndGet(); } }
    /**
     * Captures the generation before queueing so the failure is tied to the moment the query
     * arrived. If resolution fails, it tries to answer with a DNS failure reply; a full pool
     * counts as a drop.
     */
    private void submitDns(IpPacket packet, byte[] query) { long generation = requestGeneration(); try { dns.execute(() -> { try { ProcessTrafficMeter.Counter traffic = processUsage == null ? null : processUsage.open(packet); emit(packet.udpReply(resolve(query, traffic, () -> false, generation))); } catch (Exception ignored) { try { byte[] failure = DnsMessage.failure(query); if (failure != null) emit(packet.udpReply(failure)); } catch (IOException ignoredToo) { } } }); } catch (RejectedExecutionException ignored) { dropped.incrementAndGet(); } }
    private byte[] resolve(byte[] query) throws Exception { return resolve(query, null); }
    private byte[] resolve(byte[] query, ProcessTrafficMeter.Counter traffic) throws Exception { return resolve(query, traffic, () -> false, requestGeneration()); }
    /**
     * Replaces the query id with a random one and restores the client's id on the answer. Listed
     * domains resolve directly; other queries go through the proxy and mark demand while in
     * flight. A mismatched answer or a parse error discards this thread's cached channel. Each
     * answered address updates its binding: it is direct only if the domain is listed and no
     * earlier binding said proxy, and its expiry never shrinks. For example, a TTL of 60 at now =
     * 1000 gives 61000. Traffic adds 2 bytes per direction when the node lacks UDP, to count
     * stream length prefixes.
     */
    private byte[] resolve(byte[] query, ProcessTrafficMeter.Counter traffic, BooleanSupplier cancelled, long generation) throws Exception { query = DnsMessage.sanitize(query); DnsMessage.Question question = DnsMessage.question(query, false); GeoRules rules = this.rules; boolean directDomain = rules != null && rules.containsDomain(question.name()); int originalId = question.id(); IpPacket.put16(query, 0, random.nextInt(0x10000)); DnsDemand token = directDomain ? null : new DnsDemand(cancelled); byte[] response; if (directDomain) response = directDns(query, question.type()); else { if (!cancelled.getAsBoolean()) demand(generation, token, true); try { response = proxyDns(query); } catch (Exception error) { if (!cancelled.getAsBoolean()) requestFailed(generation, error); demand(generation, token, false); throw error; } } List<DnsMessage.Address> addresses; try { if (response == null || !DnsMessage.matches(query, response)) throw new IOException("DNS_MISMATCH"); addresses = DnsMessage.addresses(query, response); if (!directDomain) { receivedProxyBusiness(response.length); if (traffic != null) traffic.add(query.length + (node.udp ? 0 : 2), response.length + (node.udp ? 0 : 2)); } } catch (IOException error) { if (!directDomain && !cancelled.getAsBoolean()) requestFailed(generation, error); synchronized (resolverSessions) { ResolverChannel dead = resolverSessions.remove(Thread.currentThread()); if (dead != null) dead.session.close(); } throw error; } finally { if (token != null) demand(generation, token, false); } synchronized (bindings) { long now = now(); bindings.entrySet().removeIf(item -> item.getValue().expires <= now); for (DnsMessage.Address address : addresses) { String key = address(address.value()); Binding previous = bindings.get(key); boolean direct = directDomain && (previous == null || previous.direct); long expires = Math.max(previous == null ? 0 : previous.expires, now + address.ttl() * 1000); bindings.put(key, new Binding(direct, expires)); } while (bindings.size() > 4096) bindings.remove(bindings.keySet().iterator().next()); } IpPacket.put16(response, 0, originalId); return response; }
    /**
     * Eight-second budget: the first server may use four seconds, and the second gets the rest.
     * AAAA queries (type 28) try the IPv6 server first. The retry happens only on an IOException,
     * including a timeout, and only while the engine is open and the thread is not interrupted.
     */
    private byte[] directDns(byte[] query, int type) throws Exception { long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(8), partial = deadline - TimeUnit.SECONDS.toNanos(4); String primary = type == 28 ? "2400:3200::1" : "223.5.5.5", secondary = type == 28 ? "223.5.5.5" : "2400:3200::1"; try { return directDnsQuery(query, primary, partial); } catch (IOException error) { if (closed.get() || Thread.currentThread().isInterrupted()) throw error; return directDnsQuery(query, secondary, deadline); } }
    /**
     * The socket is connected to the server, so only its replies arrive; at most 4096 bytes are
     * read, and the transaction must match the query.
     */
    private byte[] directDnsQuery(byte[] query, String server, long deadline) throws Exception { try (DatagramSocket socket = platform.datagram(server, 53)) { socket.setSoTimeout(DeadlineIO.remainingMillis(deadline)); socket.send(new DatagramPacket(query, query.length)); byte[] response = new byte[4096]; DatagramPacket packet = new DatagramPacket(response, response.length); socket.receive(packet); response = Arrays.copyOf(response, packet.getLength()); if (!DnsMessage.matches(query, response)) throw new IOException("DNS_MISMATCH"); return response; } }
    /**
     * Nodes without UDP use the stream path. Otherwise the thread reuses its cached session unless
     * it has been idle for at least 15 s, and a new session is cached only while the engine is
     * open. A good reply refreshes lastUse. On any failure the session is dropped, and the stream
     * path is tried only if the error is classified as a proxy-path failure and the engine is
     * still open.
     */
    private byte[] proxyDns(byte[] query) throws Exception { if (!node.udp) return tcpDns(query); Thread thread = Thread.currentThread(); ProxySession existing = null, session = null; try { synchronized (resolverSessions) { ResolverChannel value = resolverSessions.get(thread); if (value != null && now() - value.lastUse >= DNS_CHANNEL_IDLE_MS) { resolverSessions.remove(thread); value.session.close(); existing = null; } else existing = value == null ? null : value.session; } session = existing == null ? proxies.open(node, new byte[] { 1, 1, 1, 1 }, 1, 53, true) : existing; if (existing == null) synchronized (resolverSessions) { if (closed.get() || paused) { session.close(); throw new IOException("ENGINE_CLOSED"); } resolverSessions.put(thread, new ResolverChannel(session, now())); } session.timeout(DNS_UDP_REPLY_MS); session.send(query, false); byte[] response = session.receive(); if (response == null || !DnsMessage.matches(query, response)) throw new IOException("DNS_MISMATCH"); synchronized (resolverSessions) { if (closed.get() || paused) throw new IOException("ENGINE_CLOSED"); resolverSessions.put(thread, new ResolverChannel(session, now())); } return response; } catch (Exception error) { synchronized (resolverSessions) { resolverSessions.remove(thread); } if (session != null) session.close(); if (closed.get() || paused || Thread.currentThread().isInterrupted() || ClientFailure.classify(error, true, false) != ClientFailure.Kind.PROXY_PATH) throw error; return tcpDns(query); } }
    /**
     * The stream reply carries a 2-byte length prefix. The loop reads until prefix plus body has
     * arrived, e.g. prefix 64 needs 66 bytes, and shrinks the timeout toward one shared 3 s
     * deadline. Lengths above 4096 or more than 4098 buffered bytes are rejected.
     */
    private byte[] tcpDns(byte[] query) throws Exception { try (ProxySession session = proxies.open(node, new byte[] { 1, 1, 1, 1 }, 1, 53, false)) { long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(DNS_TCP_REPLY_MS); session.timeout(DNS_TCP_REPLY_MS); session.send(VlessWire.datagram(query), false); ByteArrayOutputStream input = new ByteArrayOutputStream(); int expected = -1; while (expected < 0 || input.size() < expected + 2) { session.timeout(DeadlineIO.remainingMillis(deadline)); byte[] chunk = session.receive(); if (chunk == null) throw new EOFException(); input.write(chunk); byte[] bytes = input.toByteArray(); if (bytes.length >= 2) expected = IpPacket.u16(bytes, 0); if (expected > 4096 || input.size() > 4098) throw new IOException("DNS_TCP_SIZE"); } return Arrays.copyOfRange(input.toByteArray(), 2, 2 + expected); } }
    public static void health(Node node, VlessClient.Connector platform) throws Exception { health(node, platform, null); }
    public static void health(Node node, VlessClient.Connector platform, X509TrustManager trustManager) throws Exception { health(node, platform, trustManager, 10000); }
    /**
     * Reuses the factory's live Hysteria client instead of opening a new one. It returns false
     * when there is none and true once the race returns without throwing.
     */
    public boolean probeExistingHysteria(Node node, int budgetMillis) throws Exception {
        HysteriaClient client = proxies.existingHysteria(node); if (client == null || client.isClosed()) return false;
        // Each probe opens a stream to port 53 on its target through the existing client.
        ProbeChannel channel = (target, udp) -> client.open(InetAddress.getByAddress(target).getHostAddress() + ":53", udp); long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(budgetMillis);
        // Races two probes to two fixed resolver addresses on the shared health pool; the opened
        // flag records whether any tunnel got established.
        AtomicBoolean opened = new AtomicBoolean(); CompletionService<Boolean> completion = new ExecutorCompletionService<>(HEALTH); List<Future<Boolean>> futures = new ArrayList<>(); try { for (byte[] target : new byte[][] { { 1, 1, 1, 1 }, { 8, 8, 8, 8 } }) futures.add(completion.submit(() -> { healthBlocking(node, channel, target, deadline, opened); return true; }));
        // Whatever the outcome, unfinished probes are cancelled and cancelled tasks are purged
        // from the shared queue.
        HealthProbeRace.await(completion, futures.size(), deadline, opened::get); return true; } finally { for (Future<Boolean> future : futures) future.cancel(true); HEALTH.purge(); }
    }
    /**
     * Budget must be 1 to 24000 ms. The bounded wrapper reports the budget as open timeout, and a
     * plain connector gets a platform whose datagram calls fail with QUIC_PLATFORM_REQUIRED. Each
     * of the two probes uses its own ProxyFactory, and all of them are closed afterward.
     */
    public static void health(Node node, VlessClient.Connector platform, X509TrustManager trustManager, int budgetMillis) throws Exception { if (budgetMillis < 1 || budgetMillis > 24_000) throw new IllegalArgumentException("HEALTH_BUDGET"); long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(budgetMillis); Platform origin = platform instanceof Platform ? (Platform) platform : new Platform() { @Override public Socket connect(String host, int port) throws Exception { return platform.connect(host, port); } @Override public Socket connect(String host, int port, long deadline) throws Exception { return platform.connect(host, port, deadline); } @Override public DatagramSocket datagram(String host, int port) throws Exception { throw new IOException("QUIC_PLATFORM_REQUIRED"); } }; Platform bounded = new Platform() { @Override public Socket connect(String host, int port) throws Exception { return origin.connect(host, port); } @Override public Socket connect(String host, int port, long deadline) throws Exception { return origin.connect(host, port, deadline); } @Override public int openTimeoutMillis() { return budgetMillis; } @Override public DatagramSocket datagram(String host, int port) throws Exception { return origin.datagram(host, port); } @Override public DatagramSocket datagramAssociation(String host, int port) throws Exception { return origin.datagramAssociation(host, port); } }; List<ProxyFactory> factories = new ArrayList<>(); AtomicBoolean opened = new AtomicBoolean(); List<Future<Boolean>> futures = new ArrayList<>(); CompletionService<Boolean> completion = new ExecutorCompletionService<>(HEALTH); try { for (byte[] target : new byte[][] { { 1, 1, 1, 1 }, { 8, 8, 8, 8 } }) { ProxyFactory proxies = new ProxyFactory(bounded, trustManager); factories.add(proxies); futures.add(completion.submit(() -> { healthBlocking(node, (probeTarget, udp) -> proxies.open(node, probeTarget, 1, 53, udp), target, deadline, opened); return true; })); } HealthProbeRace.await(completion, futures.size(), deadline, opened::get); } finally { for (Future<Boolean> future : futures) future.cancel(true); for (ProxyFactory proxies : factories) proxies.close(); HEALTH.purge(); } }
    /**
     * Opens a probe session to a target, over UDP or a stream.
     */
    private interface ProbeChannel { ProxySession open(byte[] target, boolean udp) throws Exception; }
    /**
     * Sends one DNS query through a fresh session and throws unless a healthy answer comes back
     * before the deadline.
     */
    private static void healthBlocking(Node node, ProbeChannel channel, byte[] target, long deadline, AtomicBoolean opened) throws Exception {
        // Opens over UDP when the node supports it. A hysteria2 node that refuses UDP with
        // UDP_DISABLED is retried over a stream, and the framing switches with it.
        byte[] query = DnsMessage.query(new SecureRandom().nextInt(65536), "", 2); boolean preferred = node.udp; ProxySession session; try { session = channel.open(target, preferred); } catch (IOException error) { if (!node.protocol.equals("hysteria2") || !"UDP_DISABLED".equals(error.getMessage())) throw error; session = channel.open(target, false); preferred = false; }
        // opened is set only after a session exists, so the race can tell connect failures from
        // reply failures. The timeout rounds the remaining nanoseconds up: 1_500_001 ns gives 2
        // ms. Stream replies are unframed as in tcpDns, and a socket timeout becomes
        // TargetUnavailable.
        opened.set(true); try (ProxySession tunnel = session) { long remaining = deadline - System.nanoTime(); if (remaining <= 0) throw new SocketTimeoutException("HEALTH_TIMEOUT"); session.timeout((int) Math.max(1, (remaining + 999_999) / 1_000_000)); session.send(preferred ? query : VlessWire.datagram(query), false); byte[] response; if (preferred) response = session.receive(); else { ByteArrayOutputStream input = new ByteArrayOutputStream(); int expected = -1; while (expected < 0 || input.size() < expected + 2) { byte[] chunk = session.receive(); if (chunk == null) throw new EOFException(); input.write(chunk); byte[] bytes = input.toByteArray(); if (bytes.length >= 2) expected = IpPacket.u16(bytes, 0); if (expected > 4096 || input.size() > 4098) throw new IOException("HEALTH_SIZE"); } response = Arrays.copyOfRange(input.toByteArray(), 2, 2 + expected); } if (response == null) throw new IOException("HEALTH_NO_REPLY"); if (!HealthDns.healthy(query, response)) throw new ClientFailure.TargetUnavailable(); return; } catch (SocketTimeoutException ignored) { throw new ClientFailure.TargetUnavailable(); } }
    /**
     * Gives TCP machines their time-driven step and expires idle UDP flows.
     */
    private void tick() { if (closed.get()) return; for (TcpFlow flow : tcp.values()) flow.tick(); for (UdpFlow flow : udp.values()) flow.expire(); }
    /**
     * Closes the proxy factory, every flow and every cached resolver channel. Executors keep
     * running, so close must follow to stop them.
     */
    public void pause() { paused = true; proxies.close(); for (TcpFlow flow : tcp.values()) flow.close(); for (UdpFlow flow : udp.values()) flow.close(); synchronized (resolverSessions) { for (ResolverChannel channel : resolverSessions.values()) channel.session.close(); resolverSessions.clear(); } }
    /**
     * Runs once: the compare-and-set makes repeated calls return at once.
     */
    @Override public void close() { if (!closed.compareAndSet(false, true)) return; pause(); clock.shutdownNow(); dns.shutdownNow(); readers.shutdownNow(); writers.shutdownNow(); }

    /**
     * One tunneled TCP connection. TcpMachine speaks TCP to the tunnel, while the upstream is a
     * proxy session, a direct socket, or, for port 53, the local resolver. Actions from the
     * machine are applied under the flow's monitor, and upload actions queue for the drain thread.
     */
    private final class TcpFlow implements Closeable {
        /**
         * receipt is the generation of the latest request sent upstream, and touched is the
         * last-activity time for the 120 s idle limit. queued counts upload bytes not yet sent,
         * capped at 65535. readFailurePending freezes the queue after a read failure.
         */
        final String id; final IpPacket first; final TcpMachine machine; final ArrayDeque<TcpMachine.Action> queue = new ArrayDeque<>(); final ByteArrayOutputStream dnsInput = new ByteArrayOutputStream(); final AtomicBoolean draining = new AtomicBoolean(); final boolean directRoute; final boolean collectTiming = transferTimingEnabled; final long flowId = flowSequence.incrementAndGet(); long receipt = requestGeneration(), demandActivity, touched = now(); volatile Socket direct; volatile ProxySession proxy; ProcessTrafficMeter.Counter processTraffic; volatile boolean stopped, localEnd, receivedReply, awaitingHandshake, waitingForResponse, readFailurePending; int queued, initialTakenBytes, initialUploadBytes; long proxyReadNs, capacityWaitNs; int chunks8192, chunks16384, otherChunks; private boolean downloadExpanded;
        /**
         * The route is fixed at creation; the segment size is the MTU minus IP and TCP headers.
         */
        TcpFlow(String id, IpPacket first) throws IOException { this.id = id; this.first = first; directRoute = direct(first.destination); machine = new TcpMachine(first, random.nextInt(), TUN_MTU - (first.version == 4 ? 40 : 60)); }
        /**
         * DNS and proxied flows answer the SYN at once, while direct flows answer only after the
         * direct socket connects. DNS flows never start a reader. The proxied open is pipelined
         * with the first queued upload, and those bytes count as consumed once the session exists.
         * The read loop blocks while receive capacity is zero, feeds upstream bytes into the
         * machine, and a stream end closes the remote side. An error is reported as TCP_OPEN
         * before any upstream exists, and TCP_READ after.
         */
        synchronized void start() throws IOException { boolean dns = IpPacket.u16(first.payload, 2) == 53; if (!directRoute || dns) apply(machine.begin(now())); if (dns) return; if (!directRoute) demand(receipt, this, true); try { readers.execute(() -> { try { if (directRoute) { Socket socket = platform.connect(InetAddress.getByAddress(first.destination).getHostAddress(), IpPacket.u16(first.payload, 2)); synchronized (this) { if (stopped || closed.get()) { socket.close(); return; } direct = socket; apply(machine.begin(now())); } direct.setSoTimeout(0); } else { platform.traceTcp(flowId, IpPacket.u16(first.payload, 0), true, false, 0); ProxySession session = proxies.openPipelined(node, first.destination, first.version == 4 ? 1 : 3, IpPacket.u16(first.payload, 2), false, this::takeInitialUpload); ProcessTrafficMeter.Counter traffic = processUsage == null ? null : processUsage.open(first); synchronized (this) { processTraffic = traffic; initialUploadBytes = initialTakenBytes; if (traffic != null && initialTakenBytes > 0) traffic.add(initialTakenBytes, 0); if (stopped || closed.get()) { session.close(); return; } session.timeout(0); proxy = session; if (!waitingForResponse) demand(receipt, this, false); if (initialUploadBytes > 0) { queued -= initialUploadBytes; apply(machine.upstreamConsumed(initialUploadBytes)); } } } if (stopped) { close(); return; } scheduleDrain(); byte[] buffer = proxy instanceof ProxySession.StreamReader || direct != null ? new byte[65_536] : null; while (!stopped && !closed.get()) { int capacity; synchronized (this) { capacity = readCapacity(); if (capacity == 0) { waitForCapacity(); continue; } } long waitStarted = collectTiming ? System.nanoTime() : 0; byte[] source; int length; if (proxy != null) { ProxySession current = proxy; if (current instanceof ProxySession.StreamReader) { length = ((ProxySession.StreamReader) current).receiveInto(buffer, 0, Math.min(buffer.length, capacity)); source = buffer; } else { source = proxy.receive(); length = source == null ? -1 : source.length; } if (length > 0) { waitingForResponse = false; receivedReply = true; awaitingHandshake = false; receivedProxyBusiness(length); ProcessTrafficMeter.Counter traffic = processTraffic; if (traffic != null) traffic.add(0, length); } } else { source = buffer; length = direct.getInputStream().read(buffer, 0, Math.min(16_384, capacity)); } synchronized (this) { if (collectTiming) { proxyReadNs += System.nanoTime() - waitStarted; if (length > 0) { if (length == 8192) chunks8192++; else if (length == 16_384) chunks16384++; else otherChunks++; } } if (stopped) return; touched = now(); if (length < 0) { waitingForResponse = false; apply(machine.remoteEnd(now())); return; } appendRemote(source, length); } } } catch (Exception error) { failed(proxy == null && direct == null ? "TCP_OPEN" : "TCP_READ", error); } }); } catch (RejectedExecutionException ignored) { fail(); } }
        /**
         * Called by the pipelined open: hands over the first queued upload at most once, and only
         * if it heads the queue. queued is reduced later in start, not here.
         */
        private synchronized byte[] takeInitialUpload() { if (stopped || closed.get() || initialTakenBytes != 0) return null; Object head = queue.peekFirst(); if (!(head instanceof TcpMachine.Upstream)) return null; queue.removeFirst(); initialTakenBytes = ((TcpMachine.Upstream) head).data().length; return ((TcpMachine.Upstream) head).data(); }
        /**
         * Feeds remote bytes in slices no larger than current capacity, waiting for ACKs to free
         * room, e.g. 20000 bytes with 8000 free go in as 8000 first. The caller holds the monitor,
         * and wait releases it.
         */
        private void appendRemote(byte[] source, int length) throws IOException, InterruptedException { int offset = 0; while (offset < length && !stopped) { int accepted = Math.min(readCapacity(), length - offset); if (accepted == 0) { waitForCapacity(); continue; } apply(machine.remoteData(source, offset, accepted, now())); offset += accepted; } }
        /**
         * Waits at most one second, so stop flags are rechecked even without a notify.
         */
        private void waitForCapacity() throws InterruptedException { long waitStarted = collectTiming ? System.nanoTime() : 0; try { wait(1000); } finally { if (collectTiming) capacityWaitNs += System.nanoTime() - waitStarted; } }
        /**
         * When the window is full, tries one global slot to enlarge the download buffer. If
         * enlarging fails the slot is released at once, and a flow enlarges at most once.
         */
        private int readCapacity() { int capacity = machine.remoteCapacity(); if (stopped || capacity != 0 || downloadExpanded || !downloadExpansionSlots.tryAcquire()) return capacity; if (machine.expandDownloadBuffer()) downloadExpanded = true; else downloadExpansionSlots.release(); return machine.remoteCapacity(); }
        /**
         * Before a direct connect completes, client packets get no reply; only a reset (flags byte
         * at offset 13 of the TCP header) closes the flow. notifyAll wakes readers waiting for
         * capacity.
         */
        synchronized void receive(IpPacket packet) throws IOException { if (stopped) return; touched = now(); if (directRoute && direct == null && IpPacket.u16(first.payload, 2) != 53) { if ((packet.payload[13] & TcpMachine.RST) != 0) close(); return; } apply(machine.receive(packet, now())); notifyAll(); }
        /**
         * Packets go to the tunnel, Closed closes the flow, and other actions queue unless a read
         * failed. Proxied uploads mark demand once per wait, or again after proxy reads moved the
         * activity count. A ClientHello-shaped first upload sets awaitingHandshake. More than
         * 65535 queued bytes aborts the flow.
         */
        private void apply(List<TcpMachine.Action> actions) { for (TcpMachine.Action action : actions) { if (action instanceof TcpMachine.Packet) emit(((TcpMachine.Packet) action).data()); else if (action instanceof TcpMachine.Closed) close(); else if (!readFailurePending) { queue.addLast(action); if (action instanceof TcpMachine.End) localEnd = true; if (action instanceof TcpMachine.Upstream) { byte[] data = ((TcpMachine.Upstream) action).data(); queued += data.length; if (!directRoute && IpPacket.u16(first.payload, 2) != 53 && data.length > 0) { long generation = requestGeneration(); if (!waitingForResponse || demandActivity != proxyReadSnapshot()) { demandActivity = proxyReadSnapshot(); receipt = generation; demand(generation, this, true); platform.traceTcp(flowId, IpPacket.u16(first.payload, 0), false, proxy != null, data.length); } waitingForResponse = true; } if (!receivedReply && data.length >= 6 && data[0] == 0x16 && data[1] == 0x03 && data[5] == 0x01 && !directRoute) awaitingHandshake = true; } } } if (queued > 65_535) { fail(); return; } scheduleDrain(); }
        /**
         * At most one drain runs per flow, and non-DNS flows wait until an upstream exists.
         */
        private void scheduleDrain() { if (stopped || readFailurePending || queue.isEmpty() || (IpPacket.u16(first.payload, 2) != 53 && proxy == null && direct == null) || !draining.compareAndSet(false, true)) return; try { writers.execute(this::drain); } catch (RejectedExecutionException ignored) { draining.set(false); fail(); } }
        /**
         * Merges consecutive uploads of non-DNS flows into one send of at most 65536 bytes. Direct
         * writes are guarded by a 15 s watchdog that closes a stuck socket. Only after the send is
         * queued reduced and the machine told, which reopens the client's window. End half-closes
         * the upstream; a DNS flow ends the remote side itself. The finally block reschedules, so
         * actions queued during the run are not stranded.
         */
        private void drain() { try { while (!stopped && !readFailurePending) { TcpMachine.Action action; synchronized (this) { action = queue.pollFirst(); if (action instanceof TcpMachine.Upstream && IpPacket.u16(first.payload, 2) != 53 && queue.peekFirst() instanceof TcpMachine.Upstream) { ByteArrayOutputStream coalesced = new ByteArrayOutputStream(); byte[] first = ((TcpMachine.Upstream) action).data(); coalesced.write(first, 0, first.length); Object next; while ((next = queue.peekFirst()) instanceof TcpMachine.Upstream && coalesced.size() + ((TcpMachine.Upstream) next).data().length <= 65_536) { queue.removeFirst(); byte[] payload = ((TcpMachine.Upstream) next).data(); coalesced.write(payload, 0, payload.length); } action = new TcpMachine.Upstream(coalesced.toByteArray()); } } if (action == null) break; if (action instanceof TcpMachine.Upstream) { byte[] data = ((TcpMachine.Upstream) action).data(); if (IpPacket.u16(first.payload, 2) == 53) consumeDns(data); else if (proxy != null) { proxy.send(data, false); ProcessTrafficMeter.Counter traffic = processTraffic; if (traffic != null) traffic.add(data.length, 0); } else { ScheduledFuture<?> watchdog = DeadlineIO.closeAfter(direct, 15_000); try { direct.getOutputStream().write(data); } finally { watchdog.cancel(false); } } synchronized (this) { queued -= data.length; apply(machine.upstreamConsumed(data.length)); } } else if (action instanceof TcpMachine.End) { if (proxy != null) proxy.send(new byte[0], true); else if (direct != null) direct.shutdownOutput(); else synchronized (this) { apply(machine.remoteEnd(now())); } } } } catch (Exception error) { failed("TCP_WRITE", error); } finally { draining.set(false); synchronized (this) { scheduleDrain(); } } }
        /**
         * Splits buffered bytes into length-prefixed queries, rejecting lengths under 12 or over
         * 4096. A partial message stays buffered, e.g. 30 bytes holding prefix 29 leave one byte.
         * Each query resolves on the DNS pool, and answers go back as framed remote data; if even
         * a failure reply cannot be built, the flow aborts.
         */
        private void consumeDns(byte[] data) throws Exception { dnsInput.write(data); if (dnsInput.size() > 4098) throw new IOException("DNS_TCP_SIZE"); byte[] input = dnsInput.toByteArray(); int offset = 0; while (input.length - offset >= 2) { int length = IpPacket.u16(input, offset); if (length > 4096 || length < 12) throw new IOException("DNS_TCP_SIZE"); if (input.length - offset < length + 2) break; byte[] query = Arrays.copyOfRange(input, offset + 2, offset + 2 + length); offset += length + 2; long generation = requestGeneration(); dns.execute(() -> { byte[] reply; try { reply = resolve(query, processUsage == null ? null : processUsage.open(first), () -> stopped, generation); } catch (Exception ignored) { reply = DnsMessage.failure(query); } if (reply == null) { fail(); return; } try { synchronized (this) { if (!stopped) apply(machine.remoteData(VlessWire.datagram(reply), now())); } } catch (IOException ignored) { fail(); } }); } dnsInput.reset(); dnsInput.write(input, offset, input.length - offset); }
        /**
         * After 120 s without activity, a flow still awaiting a proxied reply reports a deadline
         * failure; others abort silently.
         */
        synchronized void tick() { if (stopped) return; try { if (now() - touched > 120_000) { if (waitingForResponse && !localEnd && !readFailurePending) { failed("TCP_DEADLINE", new SocketTimeoutException("TCP_IDLE_DEADLINE")); } else fail(); return; } apply(machine.tick(now())); } catch (IOException ignored) { fail(); } }
        /**
         * Lets the machine emit its abort packets, then closes even if that fails.
         */
        synchronized void fail() { if (stopped) return; try { apply(machine.abort()); } catch (IOException ignored) { } close(); }
        /**
         * A proxied, non-DNS failure counts toward proxy failures and the request failure hook. A
         * read failure stops uploads and closes the upstream, but leaves the machine to finish the
         * close toward the client. Other stages abort.
         */
        private synchronized void failed(String stage, Exception error) { if (stopped || closed.get() || readFailurePending) return; if (IpPacket.u16(first.payload, 2) != 53 && !directRoute) { proxyOpenFailures.incrementAndGet(); requestFailed(receipt, error); } transferFailed(flowId, stage, error); if (stage.equals("TCP_READ")) { readFailurePending = true; queue.clear(); queued = 0; notifyAll(); try { apply(machine.remoteFailure(now())); } catch (IOException ignored) { fail(); } ProxySession failedProxy = proxy; if (failedProxy != null) failedProxy.close(); Socket failedDirect = direct; if (failedDirect != null) try { failedDirect.close(); } catch (IOException ignored) { } } else fail(); }
        /**
         * Runs once. It ends demand, returns any download slot, reports metrics and the transfer
         * sample, and removes the map entry only if it still points to this flow.
         */
        @Override public synchronized void close() { if (stopped) return; stopped = true; demand(receipt, this, false); machine.discard(); if (downloadExpanded) { downloadExpanded = false; downloadExpansionSlots.release(); } Consumer<TcpMachine.Metrics> observer = transferObserver; if (observer != null) observer.accept(machine.metrics()); Consumer<TransferSample> samples = flowObserver; if (samples != null) samples.accept(new TransferSample(flowId, IpPacket.u16(first.payload, 0), machine.metrics(), new TransferTiming(proxyReadNs, capacityWaitNs, chunks8192, chunks16384, otherChunks, initialUploadBytes))); tcp.remove(id, this); queue.clear(); notifyAll(); if (proxy != null) proxy.close(); Socket socket = direct; if (socket != null) try { socket.close(); } catch (IOException ignored) { } }
    }

    /**
     * One UDP source socket on one route. It forwards datagrams to any destination and writes
     * replies back to the tunnel as if sent by the replying address.
     */
    private final class UdpFlow implements Closeable {
        /**
         * Up to 16 queued datagrams; send drops any more. touched drives the 30 s idle expiry.
         */
        final String id; final IpPacket first; final boolean directRoute; final Node routeNode; final long network; final BlockingQueue<UdpSession.Datagram> queue = new ArrayBlockingQueue<>(16); final AtomicBoolean draining = new AtomicBoolean(); volatile UdpSession proxy; volatile DatagramSocket direct; volatile boolean stopped; volatile long touched = now(); ProcessTrafficMeter.Counter processTraffic; long receipt;
        /**
         * The node is captured per flow, so updateNode does not change an open flow's route.
         */
        UdpFlow(String id, IpPacket first, boolean directRoute, Node routeNode, long network) { this.id = id; this.first = first; this.directRoute = directRoute; this.routeNode = routeNode; this.network = network; }
        /**
         * Opens a disconnected direct socket with a 1 s read timeout, so expiry is checked while
         * idle, or a proxy session that blocks indefinitely. Then it sends what queued meanwhile.
         * Replies of address type 2, or from a different IP family than the client, are dropped,
         * since the reply packet reuses the client's family. Any exit closes the flow.
         */
        void start() { try { readers.execute(() -> { try { if (stopped) return; if (directRoute) { DatagramSocket socket = platform.datagramAssociation(InetAddress.getByAddress(first.destination).getHostAddress(), IpPacket.u16(first.payload, 2), network); synchronized (this) { if (stopped) { socket.close(); return; } direct = socket; } socket.setSoTimeout(1000); } else { UdpSession session = proxies.openUdp(routeNode, new UdpAddress(first.destination, first.version == 4 ? 1 : 3, IpPacket.u16(first.payload, 2))); synchronized (this) { if (stopped) { session.close(); return; } proxy = session; } session.timeout(0); if (processUsage != null) processTraffic = processUsage.open(first); } drain(); byte[] buffer = directRoute ? new byte[65_507] : null; while (!stopped) { UdpSession.Datagram response; try { if (proxy != null) response = proxy.receiveFrom(); else { DatagramPacket packet = new DatagramPacket(buffer, buffer.length); direct.receive(packet); response = new UdpSession.Datagram(Arrays.copyOf(buffer, packet.getLength()), UdpAddress.from(packet.getAddress(), packet.getPort())); } } catch (SocketTimeoutException ignored) { if (expire()) return; continue; } if (response == null) return; if (proxy != null) { receivedProxyBusiness(response.payload().length); ProcessTrafficMeter.Counter traffic = processTraffic; if (traffic != null) traffic.add(0, response.payload().length); } if (response.address().type == 2 || response.address().bytes().length != first.source.length) { dropped.incrementAndGet(); continue; } synchronized (this) { if (stopped) return; touched = now(); emit(first.udpReply(response.payload(), response.address().bytes(), response.address().port)); } } } catch (Exception error) { failed(error); } finally { close(); } }); } catch (RejectedExecutionException ignored) { close(); } }
        /**
         * Records the request generation on every datagram and marks demand only for proxied,
         * non-empty payloads.
         */
        synchronized void send(UdpSession.Datagram datagram) { if (stopped || !queue.offer(datagram)) { dropped.incrementAndGet(); return; } receipt = requestGeneration(); if (!directRoute && datagram.payload().length > 0) demand(receipt, this, true); touched = now(); drain(); }
        /**
         * Single writer per flow. After it finishes it checks the queue again, so a datagram
         * offered during shutdown is still sent.
         */
        void drain() { if (stopped || (proxy == null && direct == null) || !draining.compareAndSet(false, true)) return; try { writers.execute(() -> { try { UdpSession.Datagram next; while (!stopped && (next = queue.poll()) != null) { if (proxy != null) { proxy.sendTo(next.payload(), next.address()); ProcessTrafficMeter.Counter traffic = processTraffic; if (traffic != null) traffic.add(next.payload().length, 0); } else direct.send(new DatagramPacket(next.payload(), next.payload().length, next.address().socketAddress())); } } catch (Exception error) { failed(error); } finally { draining.set(false); if (!queue.isEmpty()) drain(); } }); } catch (RejectedExecutionException ignored) { draining.set(false); close(); } }
        /**
         * Only proxied flows report request failures.
         */
        private synchronized void failed(Exception error) { if (stopped) return; if (!directRoute) requestFailed(receipt, error); close(); }
        /**
         * Returns true once idle for more than 30 s, so the read loop can exit.
         */
        boolean expire() { synchronized (this) { if (now() - touched > 30_000) { close(); return true; } } return false; }
        /**
         * Not guarded, so each call repeats the demand end and cleanup; the map entry is removed
         * only if it still maps to this flow.
         */
        @Override public synchronized void close() { stopped = true; demand(receipt, this, false); udp.remove(id, this); if (proxy != null) proxy.close(); if (direct != null) direct.close(); queue.clear(); }
    }
}
