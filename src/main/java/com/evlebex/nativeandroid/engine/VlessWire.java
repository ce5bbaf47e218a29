/*
 * Builds VLESS request headers and plain-UDP datagram frames, and decodes the server response
 * stream. request and muxRequest share header for the version, user id, optional Vision addon and
 * command byte; request then appends the port, address type and address. Decoder strips the
 * response header once, then passes TCP bytes through or splits UDP frames, keeping partial data
 * between calls.
 */
package com.evlebex.nativeandroid.engine;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

// VLESS request header and response framing:
// client -> version, UUID, option bytes, command 0x01 TCP / 0x02 UDP / 0x03 mux, big-endian destination port,
// address type 0x01 IPv4 / 0x02 domain / 0x03 IPv6, host.
// Server response: version 0, addons length, addon bytes, then payload. Plain UDP datagrams are
// prefixed by a big-endian length.
public final class VlessWire {
  private VlessWire() {}

  /**
   * Port must be 1 to 65535; type 1 needs 4 bytes, type 3 needs 16, type 2 needs 1 to 255 bytes.
   * E.g. domain "a.b" on port 443 ends 0x01 0xBB 0x02 0x03 then the three bytes.
   */
  public static byte[] request(
      UUID user, byte[] destination, int type, int port, boolean udp, boolean withOptions) {
    if (port < 1 || port > 65535 || (type != 1 || destination.length != 4) && (type != 3 || destination.length != 16) && (type != 2 || destination.length == 0 || destination.length > 255)) throw new IllegalArgumentException("VLESS_DESTINATION");
    if (type == 2)
      for (var value : destination) {
        var octet = value & 0xff;
        // Rejects spaces, control bytes, DEL and any non-ASCII byte.
        if (octet <= 32 || octet >= 127) throw new IllegalArgumentException("VLESS_DOMAIN");
      }
    var result = header(user, withOptions, udp ? 2 : 1);
    result.write(port >>> 8);
    result.write(port & 0xff);
    result.write(type);
    // Only domains carry a length byte.
    if (type == 2) result.write(destination.length);
    result.write(destination, 0, destination.length);
    return result.toByteArray();
  }

  // XUDP has no final destination: every UDP packet carries its own address inside XudpWire.
  public static byte[] muxRequest(UUID user, boolean withOptions) {
    return header(user, withOptions, 3).toByteArray();
  }

  private static ByteArrayOutputStream header(UUID user, boolean withOptions, int command) {
    var result = new ByteArrayOutputStream();
    result.write(0);
    // The UUID goes out as 16 big-endian bytes, most significant half first.
    var raw = ByteBuffer.allocate(16).putLong(user.getMostSignificantBits()).putLong(user.getLeastSignificantBits()).array();
    result.write(raw, 0, 16);
    var flow = "xtls-rprx-vision".getBytes(StandardCharsets.UTF_8);
    // Options length is 18 with Vision (tag, length and the 16-byte flow name), otherwise 0.
    result.write(withOptions ? flow.length + 2 : 0);
    if (withOptions) {
      // The Vision flow is encoded as protobuf field 1, wire type 2.
      result.write(0x0a);
      result.write(flow.length);
      result.write(flow, 0, flow.length);
    }
    result.write(command);
    return result;
  }


  public static final class Decoder {
    private final boolean udp;
    private byte[] buffered = new byte[0];
    private boolean ready;
    public Decoder(boolean udp) { this.udp = udp; }
    /**
     * True until the header is parsed, or while bytes remain, such as half a UDP frame.
     */
    public boolean incomplete() { return !ready || buffered.length != 0; }
    boolean headerReady() { return ready; }
    public List<byte[]> append(byte[] received) {
      // Buffered plus new data is capped at 256 KiB.
      if (buffered.length + (long) received.length > 256 * 1024) throw new IllegalArgumentException("VLESS_BUFFER");
      var offset = buffered.length;
      buffered = Arrays.copyOf(buffered, offset + received.length);
      System.arraycopy(received, 0, buffered, offset, received.length);
      if (!ready) {
        if (buffered.length < 2) return List.of();
        if (buffered[0] != 0) throw new IllegalArgumentException("VLESS_VERSION");
        // E.g. bytes 00 00 mean no addons and a 2-byte header.
        var skip = 2 + (buffered[1] & 0xff);
        if (buffered.length < skip) return List.of();
        buffered = Arrays.copyOfRange(buffered, skip, buffered.length);
        ready = true;
      }
      if (!udp) {
        if (buffered.length == 0) return List.of();
        var payload = buffered;
        buffered = new byte[0];
        return List.of(payload);
      }
      var result = new ArrayList<byte[]>();
      var position = 0;
      // E.g. 00 03 61 62 63 00 yields one 3-byte frame and keeps the trailing byte.
      while (buffered.length - position >= 2) {
        var length = ((buffered[position] & 0xff) << 8) | (buffered[position + 1] & 0xff);
        if (buffered.length - position < length + 2) break;
        position += 2;
        result.add(Arrays.copyOfRange(buffered, position, position + length));
        position += length;
      }
      buffered = Arrays.copyOfRange(buffered, position, buffered.length);
      return result;
    }
  }

  /**
   * Prefixes a 2-byte big-endian length, e.g. 300 bytes get 0x01 0x2C.
   */
  public static byte[] datagram(byte[] payload) {
    if (payload.length > 65535) throw new IllegalArgumentException("VLESS_DATAGRAM");
    var result = new byte[payload.length + 2];
    result[0] = (byte) (payload.length >>> 8);
    result[1] = (byte) payload.length;
    System.arraycopy(payload, 0, result, 2, payload.length);
    return result;
  }
}
