/*
 * Opens a VLESS proxy session to a node over TLS or REALITY and carries a TCP stream, a
 * single-target UDP flow, or multiplexed XUDP packets. The static profile check gates
 * construction. The constructor then connects, authenticates and writes the request header, plus
 * any first TCP payload, all within one deadline. Outgoing data goes through send or sendTo into
 * sendBody, which applies Vision padding when the flow needs it and can switch REALITY to direct
 * writing. Incoming bytes are pulled by receiveBodyCore through the response decoder and, for
 * Vision, the Vision decoder, then queued and handed out by receiveInto, receive or receiveFrom.
 */
package com.evlebex.nativeandroid.engine;

import com.evlebex.nativeandroid.domain.Node;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class VlessClient implements ProxySession, ProxySession.StreamReader, UdpSession {
  /**
   * Returns null when the node is accepted, otherwise a user-facing message; checks run in order
   * and the first failure wins, so security=tls with a Vision flow is rejected before ALPN is
   * looked at.
   */
  public static String unsupported(Node node) {
    if (!node.protocol.equals("vless")) return "Hysteria2 自研 QUIC 数据通路尚未接入。";
    var query = node.parameters;
    // Reject certificate-validation exemptions before any other profile check.
    for (var key : List.of("insecure", "allowInsecure")) {
      // Any value other than "0" or "false", ignoring case, counts as enabled, so "FALSE" passes
      // but "no" or an empty value is rejected.
      if (query.containsKey(key)
          && !List.of("0", "false").contains(query.get(key).toLowerCase(Locale.ROOT))) return "不允许跳过证书校验。";
    }
    // A missing security key defaults to "" and is rejected here, which lets every later check
    // call query.get("security") without a null check.
    if (!List.of("tls", "reality").contains(query.getOrDefault("security", "")))
      return "暂不支持该 VLESS 安全类型。";
    var flow = query.getOrDefault("flow", "");
    if (!List.of("", "xtls-rprx-vision", "xtls-rprx-vision-udp443").contains(flow))
      return "暂不支持该 VLESS flow。";
    if (query.get("security").equals("tls") && !flow.isEmpty()) return "普通 TLS 上的 Vision 尚未支持。";
    // An absent type or encryption key is accepted; when present they must be tcp/raw and none.
    if ((query.containsKey("type") && !List.of("tcp", "raw").contains(query.get("type")))
        || (query.containsKey("encryption")
            && !query.get("encryption").equals("none"))) return "暂不支持该 VLESS 传输。";
    if (!query.getOrDefault("pqv", "").isEmpty()) return "暂不支持 REALITY ML-DSA 认证。";
    if (!query.getOrDefault("pinSHA256", "").isEmpty()) return "当前线路包含尚未支持的证书指纹约束。";
    if (query.containsKey("sni") && query.get("sni").isEmpty()) return "证书主机名无效。";
    try {
      // An IOException from ClientHelloProfile.request is reported as an unsupported or
      // conflicting profile; any profile other than "native" requires REALITY.
      if (!ClientHelloProfile.request(node).equals("native")
          && !query.get("security").equals("reality")) return "浏览器握手样式目前仅支持 REALITY。";
    } catch (IOException ignored) {
      return "浏览器握手样式不支持或参数冲突。";
    }
    if (query.get("security").equals("reality")
        && query.containsKey("alpn")
        && !query.get("alpn").equals("h2,http/1.1")) return "当前握手配置不支持该 ALPN 限制。";
    if (query.get("security").equals("reality")) {
      try {
        // pbk must URL-base64-decode to exactly 32 bytes and sid must be 0 to 16 hex digits in
        // pairs, e.g. "" or "a1b2"; a decode error falls through to the incomplete-profile
        // message.
        if (Base64.getUrlDecoder().decode(query.getOrDefault("pbk", "")).length == 32
            && query.getOrDefault("sid", "").matches("([0-9a-fA-F]{2}){0,8}")) return null;
      } catch (IllegalArgumentException ignored) {
      }
      return "REALITY 线路资料不完整。";
    }
    return null;
  }

  private final Socket rawSocket;
  private final Socket socket;
  private final RealityStream reality;
  private final InputStream input;
  private final OutputStream output;
  private final VisionCodec.Encoder encoder;
  private final VisionCodec.Decoder decoder;
  private final VlessWire.Decoder response;
  /**
   * Decoded response payloads waiting to be handed out in arrival order; filled only by
   * receiveBodyCore.
   */
  private final Deque<byte[]> incoming = new ArrayDeque<>();
  private final boolean udp;
  private final boolean xudp;
  /**
   * Destination given at construction: the only target allowed for plain UDP and the default
   * target for XUDP sends without an address.
   */
  private final UdpAddress initial;
  /**
   * Null unless xudp is set.
   */
  private final XudpWire.Decoder packets;
  private final Deque<UdpSession.Datagram> datagrams = new ArrayDeque<>();
  /**
   * Plain UDP never uses Vision; TCP and XUDP do when the flow starts with xtls-rprx-vision, and
   * such flows pass the profile check only with REALITY, so reality is non-null whenever this is
   * true.
   */
  private final boolean vision;
  /**
   * Records the TLS traffic seen in decoded data; sendBody reads its TLS 1.3 flag and
   * receiveBodyCore uses its completeness to skip the decoders.
   */
  private final VisionCodec.PeerTls peer = new VisionCodec.PeerTls();
  /**
   * Chunk partly consumed by receiveInto; receive returns its remainder before reading anything
   * new.
   */
  private byte[] bufferedReceive;
  private int bufferedReceiveOffset;
  /**
   * Set once the underlying stream reports end; reads then return end after the queue drains.
   */
  private boolean ended;
  /**
   * Volatile so a close from another thread stops the read loops.
   */
  private volatile boolean closed;
  /**
   * False until the first XUDP packet is sent, and passed to XudpWire.packet as the first-packet
   * flag.
   */
  private boolean sentXudp;

  // Opens the raw TCP connection to the proxy server within an absolute deadline.
  @FunctionalInterface
  public interface Connector {
    /**
     * The constructor rejects values outside 1 to 30000 milliseconds.
     */
    default int openTimeoutMillis() {
      return 10000;
    }

    /**
     * The constructor calls only this overload; the default drops the deadline and calls the
     * two-argument form.
     */
    default Socket connect(String host, int port, long deadlineNanoTime) throws Exception {
      return connect(host, port);
    }

    Socket connect(String host, int port) throws Exception;
  }

  @FunctionalInterface
  public interface InitialUpload {
    /**
     * Supplies the first TCP payload during open; null or empty means none.
     */
    byte[] take() throws Exception;
  }

  public VlessClient(
      Node node,
      byte[] destination,
      int destinationType,
      int destinationPort,
      boolean udp,
      Connector connector)
      throws Exception {
    // Plain TCP or single-target UDP, with no initial upload.
    this(node, destination, destinationType, destinationPort, udp, false, connector);
  }

  public VlessClient(
      Node node,
      byte[] destination,
      int destinationType,
      int destinationPort,
      boolean udp,
      boolean xudp,
      Connector connector)
      throws Exception {
    this(node, destination, destinationType, destinationPort, udp, xudp, connector, null);
  }

  public VlessClient(
      Node node,
      byte[] destination,
      int destinationType,
      int destinationPort,
      boolean udp,
      boolean xudp,
      Connector connector,
      InitialUpload initialUpload)
      throws Exception {
    if (unsupported(node) != null) throw new IOException("UNSUPPORTED_PROFILE");
    if (udp && !node.udp) throw new IOException("UDP_DISABLED");
    this.udp = udp;
    if (xudp && !udp) throw new IOException("XUDP_REQUIRES_UDP");
    this.xudp = xudp;
    initial = new UdpAddress(destination, destinationType, destinationPort);
    packets = xudp ? new XudpWire.Decoder(initial) : null;
    // E.g. udp=true, xudp=false gives false even when a Vision flow is configured.
    vision = (!udp || xudp) && node.parameters.getOrDefault("flow", "").startsWith("xtls-rprx-vision");
    var id = UUID.fromString(node.credential);
    // Only plain UDP responses are split into length-prefixed datagrams; TCP and XUDP bodies pass
    // through whole.
    response = new VlessWire.Decoder(udp && !xudp);
    encoder = new VisionCodec.Encoder(id);
    decoder = new VisionCodec.Decoder(id);
    // Every blocking connect, TLS/REALITY, and VLESS request write shares this absolute deadline.
    int timeoutMillis = connector.openTimeoutMillis();
    if (timeoutMillis < 1 || timeoutMillis > 30000)
      throw new IOException("TCP_OPEN_BUDGET");
    long deadlineNanoTime = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
    try {
      rawSocket = connector.connect(node.host, node.port, deadlineNanoTime);
    } catch (Exception error) {
      throw new ProxyStageException(ProxyStageException.Stage.TCP_CONNECT, error);
    }
    // If connecting used up the whole budget, the socket is closed and the failure is reported as
    // a TCP connect timeout.
    long remainingNanos = deadlineNanoTime - System.nanoTime();
    if (remainingNanos <= 0) {
      try {
        rawSocket.close();
      } catch (IOException ignored) {
      }
      throw new ProxyStageException(
          ProxyStageException.Stage.TCP_CONNECT, new SocketTimeoutException("TCP_OPEN_TIMEOUT"));
    }
    // Rounds up to whole milliseconds with a floor of 1, e.g. 1,000,001 ns left gives 2 ms.
    var remainingMillis = Math.max(1L, (remainingNanos + 999_999L) / 1_000_000L);
    var timeout = DeadlineIO.closeAfter(rawSocket, remainingMillis);
    var failureStage = ProxyStageException.Stage.TLS_AUTH;
    try {
      // Per-read timeout is bounded by the remaining budget; the int cast holds because the budget
      // is at most 30000 ms.
      rawSocket.setSoTimeout((int) remainingMillis);
      var serverName = node.parameters.getOrDefault("sni", node.host);
      if (node.parameters.get("security").equals("reality")) {
        failureStage = ProxyStageException.Stage.REALITY_AUTH;
        reality =
            RealityStream.forInitialRequest(
                rawSocket, serverName, Base64.getUrlDecoder().decode(node.parameters.get("pbk")),
                node.parameters.getOrDefault("sid", ""),
                ClientHelloProfile.request(node), null);
        // REALITY carries its own encryption inside RealityStream, so socket stays the raw socket
        // and all I/O goes through reality.
        socket = rawSocket;
      } else {
        // Standard TLS with hostname verification over the raw socket.
        var factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        // autoClose is true, so closing the TLS socket also closes rawSocket.
        var tls = (SSLSocket) factory.createSocket(rawSocket, serverName, node.port, true);
        var parameters = tls.getSSLParameters();
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        // A name containing a colon is an IPv6 literal, which cannot be sent as an SNI host name.
        if (!serverName.contains(":")) parameters.setServerNames(List.of(new SNIHostName(serverName)));
        tls.setSSLParameters(parameters);
        tls.startHandshake();
        socket = tls;
        reality = null;
      }
      input = socket.getInputStream();
      output = socket.getOutputStream();
      failureStage = ProxyStageException.Stage.VLESS_REQUEST;
      if (System.nanoTime() >= deadlineNanoTime) throw new SocketTimeoutException("TCP_OPEN_TIMEOUT");
      // Cancellation is observed before the first protocol write.
      if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("VLESS_OPEN_INTERRUPTED");
      // Only TCP has a client-sent first payload.
      byte[] taken = !udp && initialUpload != null ? initialUpload.take() : null;
      var header =
          xudp
              ? VlessWire.muxRequest(id, vision)
              : VlessWire.request(id, destination, destinationType, destinationPort, udp, vision);
      // Header and first payload go out as one write without half-closing.
      write(initialRequest(header, taken), false);
    } catch (Exception error) {
      // Any failure closes the raw socket and is wrapped with the last stage reached.
      try {
        rawSocket.close();
      } catch (IOException ignored) {
      }
      throw new ProxyStageException(failureStage, error);
    } finally {
      // The open-phase timer is cancelled whether opening succeeded or failed.
      timeout.cancel(false);
    }
  }

  /**
   * Appends the first payload to the header, Vision-padded in 16384-byte slices when vision is
   * set; e.g. 40000 bytes become slices of 16384, 16384 and 7232. Payloads over 65536 bytes are
   * rejected.
   */
  private byte[] initialRequest(byte[] header, byte[] payload) throws Exception {
    if (payload == null || payload.length == 0) return header;
    if (payload.length > 65_536) throw new IOException("VLESS_INITIAL_SIZE");
    var request = new ByteArrayOutputStream();
    request.write(header, 0, header.length);
    if (!vision) {
      request.write(payload, 0, payload.length);
      return request.toByteArray();
    }
    for (var offset = 0; offset < payload.length; offset += 16384) {
      for (var chunk :
          encoder.append(
              Arrays.copyOfRange(payload, offset, Math.min(payload.length, offset + 16384)),
              false)) {
        // Initial data must never switch Vision to direct mode.
        if (chunk.direct()) throw new IOException("VISION_INITIAL_DIRECT");
        var data = chunk.data();
        request.write(data, 0, data.length);
      }
    }
    return request.toByteArray();
  }

  /**
   * REALITY sessions delegate framing and half-close to RealityStream; otherwise bytes are
   * written, flushed and, on finish, output is shut down.
   */
  private void write(byte[] bytes, boolean finish) throws Exception {
    if (reality != null) reality.send(bytes, finish);
    else {
      output.write(bytes);
      output.flush();
      if (finish) socket.shutdownOutput();
    }
  }

  @Override
  public void timeout(int milliseconds) throws IOException {
    // Sets the read timeout on the TLS socket, or on the raw socket for REALITY.
    socket.setSoTimeout(milliseconds);
  }

  /**
   * Always false for plain TLS sessions.
   */
  public boolean directReading() {
    return reality != null && reality.directReading();
  }

  public boolean directWriting() {
    return reality != null && reality.directWriting();
  }

  @Override
  public synchronized void send(byte[] payload, boolean finish) throws Exception {
    // Plain VLESS UDP has no half-close; a finish request is ignored.
    if (udp && !xudp && finish) return;
    // XUDP data without finish goes to the initial target; an XUDP finish falls through and is
    // sent unframed with the half-close.
    if (xudp && !finish) {
      sendTo(payload, initial);
      return;
    }
    sendBody(udp && !xudp && !finish ? VlessWire.datagram(payload) : payload, finish);
  }

  @Override
  public synchronized void sendTo(byte[] payload, UdpAddress address) throws Exception {
    if (!udp) throw new IOException("VLESS_NOT_UDP");
    // Plain UDP is bound to its initial destination; only XUDP may address other targets.
    if (!xudp && !initial.equals(address)) throw new IOException("VLESS_FIXED_UDP_TARGET");
    sendBody(
        xudp ? XudpWire.packet(address, payload, !sentXudp) : VlessWire.datagram(payload), false);
    sentXudp = true;
  }

  /**
   * Each call is bounded by a 15-second close timer. Once REALITY writes directly, bytes skip
   * Vision padding.
   */
  private void sendBody(byte[] rawPayload, boolean finish) throws Exception {
    if (closed) throw new IOException("VLESS_CLOSED");
    var timeout = DeadlineIO.closeAfter(rawSocket, 15000L);
    try {
      if (vision && reality.directWriting()) {
        write(rawPayload, finish);
        return;
      }
      var payload = rawPayload;
      if (vision) {
        for (var offset = 0; offset < payload.length; offset += 16384) {
          for (var chunk :
              encoder.append(
                  Arrays.copyOfRange(payload, offset, Math.min(payload.length, offset + 16384)),
                  peer.tls13())) {
          // The chunk flagged direct is still written padded; only later writes go direct.
          write(chunk.data(), false);
          if (chunk.direct()) reality.directWrite();
        }
        }
        // On finish, the encoder's closing chunks are flushed, then an empty write carries the
        // half-close.
        if (finish) {
          for (var chunk : encoder.finish()) write(chunk.data(), false);
          write(new byte[0], true);
        }
      } else {
        write(payload, finish);
      }
    } finally {
      timeout.cancel(false);
    }
  }

  @Override
  public int receiveInto(byte[] destination, int offset, int length) throws Exception {
    if (offset < 0 || length < 0 || offset > destination.length - length)
      throw new IndexOutOfBoundsException("VLESS_READ_RANGE");
    if (udp) throw new IOException("VLESS_STREAM_READ_NOT_UDP");
    if (length == 0) return 0;
    if (closed) return -1;
    if (bufferedReceive == null) {
      if (vision
          && response.headerReady()
          && reality.directReading()
          && incoming.isEmpty()) {
        var read = reality.receiveDirectInto(destination, offset, length);
        if (read < 0) ended = true;
        return read;
      }
      if (!vision && response.headerReady() && incoming.isEmpty()) {
        if (reality == null) {
          var read = input.read(destination, offset, length);
          if (read < 0) ended = true;
          return read;
        }
        bufferedReceive = reality.receive();
      } else bufferedReceive = receiveBody();
      bufferedReceiveOffset = 0;
      if (bufferedReceive == null) {
        ended = true;
        return -1;
      }
    }
    // Copies what fits and keeps the rest; e.g. a 10000-byte chunk read 4096 at a time yields
    // 4096, 4096, then 1808.
    var count = Math.min(length, bufferedReceive.length - bufferedReceiveOffset);
    System.arraycopy(bufferedReceive, bufferedReceiveOffset, destination, offset, count);
    bufferedReceiveOffset += count;
    if (bufferedReceiveOffset == bufferedReceive.length) {
      bufferedReceive = null;
      bufferedReceiveOffset = 0;
    }
    return count;
  }

  @Override
  public byte[] receive() throws Exception {
    if (closed) return null;
    if (bufferedReceive != null) {
      var result = Arrays.copyOfRange(bufferedReceive, bufferedReceiveOffset, bufferedReceive.length);
      bufferedReceive = null;
      bufferedReceiveOffset = 0;
      return result;
    }
    if (xudp) {
      var datagram = receiveFrom();
      return datagram == null ? null : datagram.payload();
    }
    return receiveBody();
  }

  @Override
  public UdpSession.Datagram receiveFrom() throws Exception {
    if (!udp) throw new IOException("VLESS_NOT_UDP");
    // Plain UDP tags every datagram with the initial destination.
    if (!xudp) {
      var data = receiveBody();
      return data == null ? null : new UdpSession.Datagram(data, initial);
    }
    // Loops until a datagram is queued, the XUDP stream ends, or the session closes.
    while (!closed) {
      if (!datagrams.isEmpty()) return datagrams.removeFirst();
      if (packets.ended()) return null;
      var body = receiveBody();
      if (body == null) {
        // The stream ending in the middle of an XUDP packet is an error rather than a normal end.
        if (packets.incomplete()) throw new EOFException("XUDP_TRUNCATED");
        return null;
      }
      datagrams.addAll(packets.append(body));
    }
    return null;
  }

  /**
   * Failures are labelled as VLESS response errors only until the response header has been fully
   * parsed.
   */
  private byte[] receiveBody() throws Exception {
    try {
      return receiveBodyCore();
    } catch (Exception error) {
      // Failures before the response header is complete belong to the VLESS response stage.
      if (!response.headerReady())
        throw new ProxyStageException(ProxyStageException.Stage.VLESS_RESPONSE, error);
      throw error;
    }
  }

  /**
   * Drains queued payloads first, then reads one record or buffer, decodes it, and loops until
   * something is queued, the stream ends, or the session closes.
   */
  private byte[] receiveBodyCore() throws Exception {
    while (!closed) {
      if (!incoming.isEmpty()) return incoming.removeFirst();
      if (ended) return null;
      byte[] payload;
      if (reality != null)
        payload = reality.receive();
      else {
        // Plain TLS reads at most 16384 bytes per pass.
        var buffer = new byte[16384];
        var count = input.read(buffer);
        payload = count < 0 ? null : Arrays.copyOf(buffer, count);
      }
      if (payload == null) {
        ended = true;
        // An end of stream with a partial header, leftover framed bytes or an unfinished Vision
        // frame is a truncation; otherwise the next pass returns null after the queue drains.
        if (response.incomplete() || (vision && decoder.incomplete()))
          throw new EOFException("VLESS_TRUNCATED");
        continue;
      }
      // Once Vision reads directly, or its padding has ended with a complete peer TLS state,
      // payloads bypass the VLESS and Vision decoders.
      if (vision && !udp && response.headerReady() && (reality.directReading() || (decoder.ended() && peer.complete()))) return payload;
      // Padding-only Vision frames decode to empty data and are not queued.
      for (var responsePayload : response.append(payload)) {
      if (vision) {
        var decoded = decoder.append(responsePayload);
        peer.observe(decoded.data());
        // A direct marker switches later reads to direct mode.
        if (decoded.direct()) reality.directRead();
        if (decoded.data().length > 0) incoming.addLast(decoded.data());
      } else incoming.addLast(responsePayload);
      }
    }
    return null;
  }

  @Override
  public void close() {
    // Set before closing so concurrent read loops stop; close errors are ignored.
    closed = true;
    try {
      rawSocket.close();
    } catch (IOException ignored) {
    }
    if (reality != null) reality.close();
    try {
      socket.close();
    } catch (IOException ignored) {
    }
  }
}
