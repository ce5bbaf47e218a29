/*
 * Parses a raw IPv4 or IPv6 packet after checking its lengths, and for IPv4 its header checksum
 * and fragment fields. It keeps copies of the addresses, protocol, payload and original header.
 * transportValid verifies the UDP, TCP or ICMP checksum. build and the reply helpers create
 * response packets with the addresses swapped, filling in the transport checksum and, for IPv4,
 * the header checksum. Static helpers read and write big-endian integers, concatenate arrays and
 * compute the one's-complement Internet checksum.
 */
package com.evlebex.nativeandroid.engine;

import java.io.IOException;
import java.util.Arrays;

public final class IpPacket {
  public final int version, protocol;
  public final byte[] source, destination, payload;
  /**
   * Kept so unreachableUdp can quote the received header inside the ICMP error.
   */
  private final byte[] originalHeader;

  public IpPacket(byte[] packet) throws IOException {
    if (packet.length < 1) throw invalid();
    version = (packet[0] & 0xff) >>> 4;
    if (version == 4) {
      if (packet.length < 20) throw invalid();
      // The IHL nibble counts 32-bit words, so a first byte of 0x45 gives a 20-byte header.
      int header = (packet[0] & 15) * 4, total = u16(packet, 2);
      // A valid header, including its stored checksum, sums to zero. Masking with 0xbf allows only
      // the DF flag, so fragments and the reserved bit are rejected.
      if (header < 20 || total < header || total != packet.length
          || checksum(Arrays.copyOf(packet, header)) != 0
          || (packet[6] & 0xbf) != 0 || packet[7] != 0) throw invalid();
      source = Arrays.copyOfRange(packet, 12, 16);
      destination = Arrays.copyOfRange(packet, 16, 20);
      protocol = packet[9] & 0xff;
      payload = Arrays.copyOfRange(packet, header, total);
      originalHeader = Arrays.copyOf(packet, header);
    } else if (version == 6) {
      // The payload length field plus the fixed 40-byte header must equal the array length. Only
      // TCP, UDP or ICMPv6 may follow directly, so any extension header is refused.
      if (packet.length < 40 || u16(packet, 4) + 40 != packet.length) throw invalid();
      protocol = packet[6] & 0xff;
      if (protocol != 6 && protocol != 17 && protocol != 58) throw new IOException("IPV6_EXTENSION_UNSUPPORTED");
      source = Arrays.copyOfRange(packet, 8, 24);
      destination = Arrays.copyOfRange(packet, 24, 40);
      payload = Arrays.copyOfRange(packet, 40, packet.length);
      originalHeader = Arrays.copyOf(packet, 40);
    } else throw invalid();
  }
  private static IOException invalid() { return new IOException("IP_PACKET"); }
  public static int u16(byte[] bytes, int offset) { return ((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff); }
  public static int u32(byte[] bytes, int offset) {
    return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16)
        | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
  }
  public static void put16(byte[] bytes, int offset, int value) { bytes[offset] = (byte) (value >>> 8); bytes[offset + 1] = (byte) value; }
  public static void put32(byte[] bytes, int offset, int value) {
    for (int i = 0; i < 4; i++) bytes[offset + i] = (byte) (value >>> (24 - i * 8));
  }
  public static byte[] join(byte[]... parts) {
    int length = 0;
    // addExact throws ArithmeticException instead of letting the total wrap.
    for (byte[] part : parts) length = Math.addExact(length, part.length);
    byte[] result = new byte[length]; int offset = 0;
    for (byte[] part : parts) { System.arraycopy(part, 0, result, offset, part.length); offset += part.length; }
    return result;
  }
  /**
   * Adds big-endian 16-bit words and pads an odd last byte with a zero low byte, so {1,2,3} adds
   * 0x0102 and 0x0300.
   */
  private static long sumWords(long sum, byte[] bytes) {
    int even = bytes.length & ~1;
    for (int i = 0; i < even; i += 2) sum += ((bytes[i] & 0xff) << 8) | (bytes[i + 1] & 0xff);
    if (even < bytes.length) sum += (bytes[even] & 0xff) << 8;
    return sum;
  }
  public static int checksum(byte[] bytes) {
    return finishChecksum(sumWords(0, bytes));
  }
  // pseudo-header: both addresses, protocol and segment length, then the segment itself
  private static int transportChecksum(byte[] source, byte[] destination, int protocol, byte[] segment) {
    // The protocol is added as a word with a zero high byte, and the length is added as its low
    // and high 16-bit halves.
    return finishChecksum(sumWords(sumWords(sumWords(0, source), destination) + (protocol & 0xff)
        + (segment.length & 0xffff) + (segment.length >>> 16), segment));
  }
  /**
   * The UDP length field must equal the payload size. A zero UDP checksum means none was sent,
   * which is accepted only over IPv4. ICMPv4 is summed without a pseudo-header; every other case
   * uses one.
   */
  public boolean transportValid() {
    if (payload.length > 65535) return false;
    if (protocol == 17) {
      if (payload.length < 8 || u16(payload, 4) != payload.length) return false;
      if (u16(payload, 6) == 0) return version == 4;
    }
    if (protocol == 6 && payload.length < 20) return false;
    return (version == 4 && protocol == 1 ? checksum(payload) : transportChecksum(source, destination, protocol, payload)) == 0;
  }
  public byte[] reply(byte[] body, int checksumOffset) throws IOException {
    return build(destination, source, protocol, body, checksumOffset);
  }
  /**
   * The body is cloned so the caller's array is untouched. 65515 keeps an IPv4 total within 65535.
   */
  public static byte[] build(byte[] source, byte[] destination, int protocol, byte[] body, int checksumOffset) throws IOException {
    if (source.length != destination.length || (source.length != 4 && source.length != 16)
        || body.length > 65515 || checksumOffset < 0 || checksumOffset + 1 >= body.length) throw invalid();
    body = body.clone(); body[checksumOffset] = body[checksumOffset + 1] = 0;
    int sum = source.length == 4 && protocol == 1
        ? checksum(body) : transportChecksum(source, destination, protocol, body);
    // A computed UDP checksum of zero is sent as 0xffff, because zero on the wire means no
    // checksum.
    if (protocol == 17 && sum == 0) sum = 0xffff;
    put16(body, checksumOffset, sum);
    byte[] header = new byte[source.length == 4 ? 20 : 40];
    header[0] = (byte) (source.length == 4 ? 0x45 : 0x60);
    if (source.length == 4) {
      // Sets total length, the DF flag and TTL 64. The header checksum is computed last, while its
      // own field is still zero.
      put16(header, 2, 20 + body.length); header[6] = 0x40; header[8] = 64; header[9] = (byte) protocol;
      System.arraycopy(source, 0, header, 12, 4); System.arraycopy(destination, 0, header, 16, 4);
      put16(header, 10, checksum(header));
    } else {
      put16(header, 4, body.length); header[6] = (byte) protocol; header[7] = 64;
      System.arraycopy(source, 0, header, 8, 16); System.arraycopy(destination, 0, header, 24, 16);
    }
    return join(header, body);
  }
  public byte[] udpReply(byte[] body) throws IOException {
    if (protocol != 17 || payload.length < 8) throw invalid();
    // Replies from the original destination port back to the original source port.
    return udpReply(body, destination, u16(payload, 2));
  }
  /**
   * The destination argument becomes the reply's source address, and sourcePort becomes its source
   * port.
   */
  public byte[] udpReply(byte[] body, byte[] destination, int sourcePort) throws IOException {
    if (protocol != 17 || payload.length < 8 || body.length > 65507) throw invalid();
    if (destination.length != source.length || sourcePort < 1 || sourcePort > 65535) throw invalid();
    byte[] udp = new byte[8 + body.length];
    put16(udp, 0, sourcePort); put16(udp, 2, u16(payload, 0));
    put16(udp, 4, udp.length); System.arraycopy(body, 0, udp, 8, body.length);
    return build(destination, source, 17, udp, 6);
  }
  public byte[] unreachableUdp() throws IOException {
    if (protocol != 17 || payload.length < 8) throw invalid();
    // ICMPv4 type 3 code 3 and ICMPv6 type 1 code 4 both report port unreachable. They quote the
    // original header and the first 8 bytes of the UDP segment, with the checksum at offset 2.
    byte[] icmp = new byte[8]; icmp[0] = (byte) (version == 4 ? 3 : 1); icmp[1] = (byte) (version == 4 ? 3 : 4);
    return build(destination, source, version == 4 ? 1 : 58, join(icmp, originalHeader, Arrays.copyOf(payload, 8)), 2);
  }
  public byte[] resetTcp() throws IOException {
    if (protocol != 6) return null;
    TcpMachine.Segment segment = new TcpMachine.Segment(payload);
    if ((segment.flags & TcpMachine.RST) != 0) return null;
    byte[] response = new byte[20];
    put16(response, 0, segment.destinationPort); put16(response, 2, segment.sourcePort); response[12] = 5 << 4;
    // With ACK set, the reset takes the peer's acknowledgement as its sequence. Otherwise it sends
    // RST|ACK acknowledging data length plus one each for SYN and FIN, so a bare SYN with sequence
    // 1000 gets acknowledgement 1001.
    if ((segment.flags & TcpMachine.ACK) != 0) { put32(response, 4, segment.acknowledgement); response[13] = TcpMachine.RST; }
    else {
      put32(response, 8, segment.sequence + segment.data.length + ((segment.flags & TcpMachine.SYN) != 0 ? 1 : 0) + ((segment.flags & TcpMachine.FIN) != 0 ? 1 : 0));
      response[13] = TcpMachine.RST | TcpMachine.ACK;
    }
    return reply(response, 16);
  }
  private static int finishChecksum(long sum) {
    while (sum > 0xffff) sum = (sum >>> 16) + (sum & 0xffff);
    return ~(int) sum & 0xffff;
  }
}
