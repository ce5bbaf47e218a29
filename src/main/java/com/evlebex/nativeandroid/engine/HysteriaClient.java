/*
 * Runs one Hysteria2 session over a QuicConnection and multiplexes proxy channels on it. The
 * constructor opens three client unidirectional streams and starts a daemon control thread. It
 * then sends a POST /auth request and accepts only a final status of 233 with well-formed
 * hysteria-udp and hysteria-cc-rx headers. The control thread checks the server's unidirectional
 * streams against HTTP/3 rules and routes incoming datagrams by session id into UDP channel
 * queues. TCP channels each own a bidirectional stream, while UDP channels share the connection's
 * datagrams. The retired flag, channels and pendingOpens together decide when a retired client
 * closes itself.
 */
package com.evlebex.nativeandroid.engine;

import com.evlebex.nativeandroid.domain.Node;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.X509TrustManager;

/** One Hysteria2 session: QUIC handshake, HTTP/3 authentication, then TCP streams or UDP datagrams. */
public final class HysteriaClient implements Closeable {
  /**
   * Thrown only when proveIngress is requested and the connection cannot show that the server is
   * receiving packets, so callers can tell it apart from other IOExceptions by type.
   */
  static final class UnconfirmedTransport extends IOException {
    UnconfirmedTransport() { super("HY2_TRANSPORT_UNCONFIRMED"); }
  }

  /**
   * openChannel refuses a new channel once the channels set holds this many.
   */
  private static final int MAX_CHANNELS = 128;
  private final QuicConnection connection;
  private final Thread control;
  /**
   * Maps a UDP session id to its channel so the control thread can route datagrams; TCP channels
   * are never put here.
   */
  private final Map<Integer, Channel> udp = new ConcurrentHashMap<>();
  private final Set<Channel> channels = ConcurrentHashMap.newKeySet();
  /**
   * Starts at a random int, and each UDP channel takes incrementAndGet, so ids run consecutively
   * from a random base and wrap on overflow.
   */
  private final AtomicInteger session = new AtomicInteger(new SecureRandom().nextInt());
  private final HysteriaWire.Assembler assembler = new HysteriaWire.Assembler();
  /**
   * Counts open calls in progress, so closeIfUnused does not close a retired client while a
   * channel is still being set up.
   */
  private final AtomicInteger pendingOpens = new AtomicInteger();
  /**
   * Milliseconds derived from nanoTime, meaningful only as a difference against a later reading.
   */
  private volatile long lastUsed = System.nanoTime() / 1_000_000L;
  /**
   * Keeps the three client unidirectional streams opened by the constructor referenced for the
   * life of the session.
   */
  private final List<QuicConnection.Stream> critical = new ArrayList<>();
  private boolean udpAllowed;
  private volatile boolean closed;
  private volatile boolean retired;

  /** Returns the reason this node cannot be used, or null when it is supported. */
  public static String unsupported(Node node) {
    // Credentials are limited to 4096 UTF-8 bytes; an insecure or allowInsecure value other than
    // "0" or "false" (any case) is rejected, and absent keys pass.
    if (node.credential.getBytes(StandardCharsets.UTF_8).length > 4096) return "Hysteria2 认证资料过长。";
    if (!node.protocol.equals("hysteria2")) return "非 Hysteria2 线路。";
    for (String key : List.of("insecure", "allowInsecure")) if (node.parameters.containsKey(key) && !List.of("0", "false").contains(node.parameters.get(key).toLowerCase(Locale.ROOT))) return "不允许跳过证书校验。";
    if (!node.parameters.getOrDefault("pinSHA256", "").isEmpty()) return "该线路的证书指纹约束尚未接入。";
    if (!node.parameters.getOrDefault("obfs", "").isEmpty()) return "该 Hysteria2 混淆方式尚未接入。";
    return null;
  }

  public HysteriaClient(Node node, DatagramSocket socket, X509TrustManager trust) throws Exception {
    // The socket is closed here because no QuicConnection exists yet to take ownership of it.
    if (unsupported(node) != null) { socket.close(); throw new IOException("HY2_OPTIONS"); }
    connection = new QuicConnection(socket, node.parameters.getOrDefault("sni", node.host), trust);
    control = new Thread(this::control, "guard-h3-control");
    control.setDaemon(true);
    try {
      QuicConnection.Stream local = connection.open(true);
      critical.add(local); local.send(Http3Wire.settings(), false);
      QuicConnection.Stream encoder = connection.open(true), decoder = connection.open(true);
      critical.add(encoder); critical.add(decoder);
      // The encoder and decoder streams carry only their type byte and nothing more.
      encoder.send(new byte[]{2}, false); decoder.send(new byte[]{3}, false);
      // Starts before authentication so the server's control and QPACK streams are consumed while
      // the auth response is awaited.
      control.start();
      // 24 random bytes become a 32-character base64url value without padding.
      byte[] padding = new byte[24]; new SecureRandom().nextBytes(padding);
      List<Http3Wire.Field> headers = List.of(new Http3Wire.Field(":method", "POST"), new Http3Wire.Field(":scheme", "https"), new Http3Wire.Field(":authority", "hysteria"), new Http3Wire.Field(":path", "/auth"), new Http3Wire.Field("hysteria-auth", node.credential), new Http3Wire.Field("hysteria-cc-rx", "0"), new Http3Wire.Field("hysteria-padding", Base64.getUrlEncoder().withoutPadding().encodeToString(padding)));
      try (QuicConnection.Stream request = connection.open(false)) {
        request.send(Http3Wire.frame(1, Http3Wire.headers(headers)), true);
        Http3Wire.Decoder h3 = new Http3Wire.Decoder(); Map<String, String> fields = null;
        // Allows up to 64 reads of up to 8 s each, skipping 1xx responses; for example, a 100
        // followed by a 233 sets fields on the second HEADERS frame and ends the loop.
        for (int attempts = 0; attempts < 64 && fields == null; attempts++) {
          byte[] bytes = request.receive(8000);
          if (bytes == null) throw new IOException("HY2_AUTH_EOF");
          // Frame type 1 is HEADERS and type 0 is DATA; DATA arriving before the final headers is
          // an error.
          for (Http3Wire.Frame frame : h3.append(bytes)) if (frame.type() == 1) {
            Map<String, String> candidate = new HashMap<>();
            // A repeated header name rejects the whole response.
            for (Http3Wire.Field field : Http3Wire.headers(frame.payload())) if (candidate.put(field.name(), field.value()) != null) throw new IOException("HY2_AUTH_HEADERS");
            String status = candidate.get(":status"); if (status == null || !status.matches("[1-5][0-9]{2}")) throw new IOException("HY2_AUTH_STATUS");
            if (!status.startsWith("1")) fields = candidate;
          } else if (frame.type() == 0 && fields == null) throw new IOException("HY2_AUTH_ORDER");
        }
        if (fields == null || !"233".equals(fields.get(":status"))) throw new IOException("HY2_AUTH_REJECTED");
        String allow = fields.get("hysteria-udp"), cap = fields.get("hysteria-cc-rx");
        // The cc-rx value is capped at 18 digits, so Long.parseLong cannot overflow; "auto" leaves
        // the connection's rate untouched.
        if (!("true".equals(allow) || "false".equals(allow)) || cap == null || !(cap.equals("auto") || cap.matches("[0-9]{1,18}"))) throw new IOException("HY2_AUTH_HEADERS");
        udpAllowed = allow.equals("true");
        if (!cap.equals("auto")) connection.rate(Long.parseLong(cap));
      }
    } catch (Exception error) { close(); throw error; }
  }
  /**
   * Marks the client to close once its last channel closes and no open is in flight, and closes it
   * now if that already holds.
   */
  void retireWhenUnused() { retired = true; closeIfUnused(); }
  private void closeIfUnused() { if (retired && channels.isEmpty() && pendingOpens.get() == 0) close(); }
  /** True when no channel is open and the client has not been used for 30 seconds. */
  public boolean idle() { return channels.isEmpty() && System.nanoTime() / 1_000_000L - lastUsed > 30_000L; }

  public boolean isClosed() { return closed || connection.isClosed(); }

  /**
   * Polls every stream with short waits (5 ms to accept, 1 ms per read) so a single thread serves
   * all streams and datagrams; any exception closes the whole client.
   */
  private void control() {
    List<Peer> peers = new ArrayList<>();
    Set<Long> required = new HashSet<>();
    try {
      while (!closed && !connection.isClosed()) {
        QuicConnection.Stream accepted = connection.peerStream(5);
        if (accepted != null) peers.add(new Peer(accepted));
        for (Iterator<Peer> it = peers.iterator(); it.hasNext(); ) {
          Peer peer = it.next(); byte[] bytes;
          // A timeout on one stream just moves on to the next stream.
          try { bytes = peer.stream.receive(1); } catch (SocketTimeoutException ignored) { continue; }
          if (bytes == null) {
            // The end of a control (0) or QPACK (2, 3) stream ends the session, while other stream
            // types are simply dropped.
            if (peer.kind == 0 || peer.kind == 2 || peer.kind == 3) throw new IOException("H3_CLOSED_CRITICAL_STREAM");
            it.remove(); continue;
          }
          // A kind of -1 means the stream-type varint is not yet decoded; bytes accumulate in
          // prefix, and because a varint is at most 8 bytes, a longer incomplete prefix is an
          // error.
          if (peer.kind < 0) {
            peer.prefix = IpPacket.join(peer.prefix, bytes); QuicWire.Cursor cursor = new QuicWire.Cursor(peer.prefix);
            try { peer.kind = cursor.integer(); } catch (EOFException incomplete) { if (peer.prefix.length <= 8) continue; throw incomplete; }
            // Each critical stream type may appear only once per connection.
            if ((peer.kind == 0 || peer.kind == 2 || peer.kind == 3) && !required.add(peer.kind)) throw new IOException("H3_DUPLICATE_STREAM");
            // Bytes after the type varint are handled as stream data in this same pass.
            bytes = cursor.take(cursor.remaining()); peer.prefix = new byte[0];
          }
          if (peer.kind == 0) for (Http3Wire.Frame frame : peer.frames.append(bytes)) {
            // The first frame must be SETTINGS (type 4), and any later SETTINGS is an error.
            if (!peer.settings && frame.type() != 4 || peer.settings && frame.type() == 4) throw new IOException("H3_SETTINGS_ORDER");
            // After SETTINGS, DATA, HEADERS, type 5 and type 13 frames are errors, GOAWAY (7) ends
            // the session, and any other frame type is ignored.
            if (frame.type() == 4) { Http3Wire.parseSettings(frame.payload()); peer.settings = true; }
            else if (frame.type() == 0 || frame.type() == 1 || frame.type() == 5 || frame.type() == 13) throw new IOException("H3_CONTROL_FRAME");
            else if (frame.type() == 7) throw new IOException("H3_GOAWAY");
          } else if (peer.kind == 2) { for (byte b : bytes) if (b != 32) throw new IOException("QPACK_DYNAMIC_DISABLED"); }
          else if (peer.kind == 3 && bytes.length > 0) throw new IOException("QPACK_UNEXPECTED_ACK");
        }
        // Every datagram already queued is delivered in this pass; only the first waits, for 1 ms.
        for (byte[] datagram = connection.receiveDatagram(1); datagram != null; datagram = connection.receiveDatagram(0)) try {
          // Datagrams for unknown session ids are dropped, and the assembler returns null until
          // every fragment of a packet has arrived.
          HysteriaWire.Datagram wire = HysteriaWire.datagram(datagram); Channel channel = udp.get(wire.session());
          // offer drops the datagram when the channel's queue is full, so the control thread never
          // blocks here.
          if (channel != null) { UdpAddress address = UdpAddress.parse(wire.address()); byte[] payload = assembler.accept(wire, System.nanoTime() / 1_000_000L); if (payload != null) channel.messages.offer(new UdpSession.Datagram(payload, address)); }
        } catch (IOException malformed) { /* Malformed datagrams are dropped. */ }
      }
    } catch (Exception ignored) { close(); }
  }
  private static final class Peer {
    /**
     * prefix buffers a partial stream-type varint; settings records whether this control stream
     * has sent SETTINGS yet.
     */
    final QuicConnection.Stream stream; byte[] prefix = new byte[0]; long kind = -1; boolean settings; final Http3Wire.Decoder frames = new Http3Wire.Decoder();
    Peer(QuicConnection.Stream stream) { this.stream = stream; }
  }

  /** An ordered TCP stream or a Hysteria2 UDP session. */
  public final class Channel implements ProxySession, UdpSession {
    /**
     * Null for UDP channels; which constructor ran decides the branch taken by every method.
     */
    private final QuicConnection.Stream stream;
    private final String address;
    private final int sessionId;
    /**
     * Bounded to 16 entries and filled only by the control thread.
     */
    private final BlockingQueue<UdpSession.Datagram> messages = new ArrayBlockingQueue<>(16);
    /**
     * Packet id counter, masked to 16 bits on each send.
     */
    private int packet;
    /**
     * Holds bytes read past the TCP response header; receive returns them before reading the
     * stream again.
     */
    private byte[] buffered = new byte[0];
    private int pos;
    /**
     * Milliseconds; 0 means wait without limit, polling in slices so closure is still noticed.
     */
    private int timeout = 8000;
    private volatile boolean stopped;
    private Channel(String address, QuicConnection.Stream stream) { this.address = address; this.sessionId = 0; this.stream = stream; }
    private Channel(String address, int sessionId) { this.address = address; this.sessionId = sessionId; this.stream = null; }
    /**
     * Refills from the stream when the buffer is used up; a null from the stream means end of
     * stream.
     */
    private int octet() throws Exception { if (pos == buffered.length) { buffered = stream.receive(timeout); pos = 0; if (buffered == null) throw new EOFException("HY2_TCP_EOF"); } return buffered[pos++] & 0xff; }
    /**
     * Decodes a QUIC variable-length integer whose top two bits give a length of 1, 2, 4 or 8
     * bytes; for example, 0x40 0x25 gives length 2 and value 37.
     */
    private long integer() throws Exception { int first = octet(), length = 1 << (first >>> 6); long value = first & 0x3f; for (int i=1; i<length; i++) value = value << 8 | octet(); return value; }
    private byte[] exact(int length) throws Exception { byte[] out = new byte[length]; for (int i=0; i<length; i++) out[i] = (byte) octet(); return out; }
    /**
     * On a UDP channel a send with fin set sends nothing.
     */
    @Override public synchronized void send(byte[] data, boolean fin) throws Exception {
      if (stopped || HysteriaClient.this.isClosed()) throw new IOException("HY2_CHANNEL_CLOSED");
      if (stream != null) stream.send(data, fin);
      else if (!fin) sendTo(data, UdpAddress.parse(address));
    }
    @Override public synchronized void sendTo(byte[] data, UdpAddress receiver) throws Exception {
      if (stopped || HysteriaClient.this.isClosed()) throw new IOException("HY2_CHANNEL_CLOSED");
      if (stream != null) throw new IOException("HY2_NOT_UDP");
      // Fragments use the datagram limit minus 3 bytes.
      for (byte[] part : HysteriaWire.fragment(sessionId, packet++ & 0xffff, receiver.wire(), data, connection.datagramLimit() - 3)) connection.datagram(part);
    }
    @Override public byte[] receive() throws Exception {
      if (stopped || HysteriaClient.this.isClosed()) throw new IOException("HY2_CHANNEL_CLOSED");
      if (stream != null) {
        // Returns leftover bytes from the header read first, so no data is lost.
        if (pos < buffered.length) { byte[] out = Arrays.copyOfRange(buffered, pos, buffered.length); buffered = new byte[0]; pos = 0; return out; }
        // With timeout 0, waits in 1000 ms slices and checks for closure between them.
        while (true) try { return stream.receive(timeout == 0 ? 1000 : timeout); }
        catch (SocketTimeoutException retry) {
          if (timeout != 0) throw retry;
          if (stopped || HysteriaClient.this.isClosed()) throw new IOException("HY2_CHANNEL_CLOSED");
        }
      }
      return receiveFrom().payload();
    }
    @Override public UdpSession.Datagram receiveFrom() throws Exception {
      if (stream != null) throw new IOException("HY2_NOT_UDP");
      long deadline = timeout == 0 ? Long.MAX_VALUE : System.nanoTime() / 1_000_000L + timeout;
      // Polls in slices of at most 100 ms so that closure and the deadline are both checked.
      while (!stopped && !HysteriaClient.this.isClosed()) { UdpSession.Datagram message = messages.poll(timeout == 0 ? 100 : Math.min(100, timeout), TimeUnit.MILLISECONDS); if (message != null) return message; if (System.nanoTime() / 1_000_000L >= deadline) throw new SocketTimeoutException("HY2_UDP_READ"); }
      throw new IOException("HY2_CHANNEL_CLOSED");
    }
    /**
     * Accepts only 0 to 120000 ms.
     */
    @Override public void timeout(int milliseconds) throws IOException { if (milliseconds < 0 || milliseconds > 120_000) throw new IOException("HY2_TIMEOUT"); timeout = milliseconds; }
    @Override public void close() {
      if (stopped) return; stopped = true;
      // remove(key, value) deletes the mapping only if it still points to this channel.
      if (stream != null) stream.close(); else udp.remove(sessionId, this);
      channels.remove(this);
      lastUsed = System.nanoTime() / 1_000_000L;
      // Closing the last channel of a retired client closes the client too.
      messages.clear(); closeIfUnused();
    }
  }

  public Channel open(String address, boolean udp) throws Exception {
    return open(address, udp, false);
  }

  Channel open(String address, boolean udp, boolean proveIngress) throws Exception {
    // Incremented before opening and rechecked in finally, so a retire that happens during an open
    // still closes the client afterwards.
    pendingOpens.incrementAndGet();
    try {
      return openChannel(address, udp, proveIngress);
    } finally {
      pendingOpens.decrementAndGet();
      closeIfUnused();
    }
  }

  private Channel openChannel(String address, boolean udp, boolean proveIngress) throws Exception {
    lastUsed = System.nanoTime() / 1_000_000L;
    if (isClosed()) throw new IOException("HY2_CLOSED");
    if (channels.size() >= MAX_CHANNELS) throw new IOException("HY2_CHANNEL_LIMIT");
    if (udp) {
      if (!udpAllowed || connection.datagramLimit() == 0) throw new IOException("UDP_DISABLED");
      if (proveIngress && !connection.confirmForNewDatagram()) throw new UnconfirmedTransport();
      Channel channel = new Channel(address, session.incrementAndGet());
      this.udp.put(channel.sessionId, channel); this.channels.add(channel);
      return channel;
    }
    QuicConnection.Stream stream = connection.open(false); Channel channel = new Channel(address, stream);
    try {
      byte[] padding = new byte[16]; new SecureRandom().nextBytes(padding);
      // The packet number is taken before the request is sent, so acknowledgedSince can tell
      // whether the server acknowledged anything sent after it.
      long packet = connection.nextApplicationPacket();
      stream.send(HysteriaWire.tcp(address, padding), false);
      int status;
      // Waits the confirmation budget first; if that times out but the server has acknowledged
      // packets since, it waits the rest of 8000 ms, for example 5000 ms after a 3000 ms budget.
      if (proveIngress) {
        int budget = connection.confirmationBudgetMillis();
        channel.timeout(budget);
        try {
          status = channel.octet();
        } catch (SocketTimeoutException unanswered) {
          if (!connection.acknowledgedSince(packet)) throw new UnconfirmedTransport();
          channel.timeout(8000 - budget);
          status = channel.octet();
        } finally {
          // Restores the default 8000 ms for reads made later through the channel.
          channel.timeout(8000);
        }
      } else {
        status = channel.octet();
      }
      // Two length-prefixed fields, each at most 4096 bytes, are read and discarded, and the
      // status is checked only after both have been consumed.
      long size = channel.integer(); if (size > 4096) throw new IOException("HY2_TCP_RESPONSE"); channel.exact((int) size);
      size = channel.integer(); if (size > 4096) throw new IOException("HY2_TCP_RESPONSE"); channel.exact((int) size);
      if (status != 0) throw new IOException("HY2_TCP_REJECTED");
      // A channel is tracked only after a zero status; on any failure its stream is closed.
      channels.add(channel); return channel;
    } catch (Exception error) { stream.close(); throw error; }
  }
  @Override public void close() {
    // Setting closed first makes nested calls back into close, made through channel.close and
    // closeIfUnused, return at once.
    if (closed) return; closed = true; connection.close();
    for (Channel channel : channels) channel.close();
    channels.clear();
    udp.clear();
    // Interrupts the control thread in case it is blocked waiting.
    control.interrupt();
  }
}
