/*
 * Encodes outbound UDP payloads into XUDP frames and decodes an inbound byte stream back into
 * datagrams. packet builds one self-contained frame: a two-byte metadata length, then the metadata
 * (session, status, option, destination), then a two-byte payload length and the payload. Decoder
 * is stateful. append accumulates chunks, returns every complete data frame, keeps a trailing
 * partial frame for the next call, and refuses further bytes once an end frame has been seen.
 */
package com.evlebex.nativeandroid.engine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** XUDP packet encoding and strict decoding. */
public final class XudpWire {
    private XudpWire() {}

    public static byte[] packet(UdpAddress address, byte[] payload, boolean newSession)
            throws IOException {
        // 65507 is the same payload ceiling the decoder enforces on incoming frames.
        if (payload.length > 65507) throw new IOException("XUDP_PAYLOAD_LIMIT");
        byte[] ip = address.bytes();
        // Metadata holds 4 bytes of session, status and option, plus 4 of network, port and type,
        // then the address, with a length byte only for type 2. For example, a 4-byte address
        // gives meta 12, and a 100-byte payload then gives a 2+12+2+100 = 116-byte frame.
        int meta = 4 + 4 + (address.type == 2 ? 1 : 0) + ip.length;
        byte[] datagram = new byte[2 + meta + 2 + payload.length];
        IpPacket.put16(datagram, 0, meta);
        // Bytes 2 and 3 stay zero, which the decoder requires. Status is 1 for a new session and 2
        // otherwise; option 1 sets the payload-present bit, and network byte 2 is the value the
        // decoder accepts.
        datagram[4] = (byte) (newSession ? 1 : 2);
        datagram[5] = 1;
        datagram[6] = 2;
        IpPacket.put16(datagram, 7, address.port);
        datagram[9] = (byte) address.type;
        int offset = 10;
        if (address.type == 2) datagram[offset++] = (byte) ip.length;
        System.arraycopy(ip, 0, datagram, offset, ip.length);
        offset += ip.length;
        IpPacket.put16(datagram, offset, payload.length);
        System.arraycopy(payload, 0, datagram, offset + 2, payload.length);
        return datagram;
    }

    /** Reassembles the incoming byte stream into complete XUDP packets. */
    public static final class Decoder {
        private final UdpAddress initial;
        /**
         * Unconsumed bytes; between calls this holds at most one partial frame.
         */
        private byte[] pending = new byte[0];
        private boolean ended;

        public Decoder(UdpAddress initial) { this.initial = initial; }

        public boolean incomplete() { return pending.length != 0; }
        public boolean ended() { return ended; }

        public List<UdpSession.Datagram> append(byte[] chunk) throws IOException {
            if (ended && chunk.length != 0) throw new IOException("XUDP_AFTER_END");
            // The long arithmetic avoids int overflow; the joined buffer may not exceed 131072
            // bytes.
            if ((long) pending.length + chunk.length > 131072L) throw new IOException("XUDP_BUFFER_LIMIT");
            pending = IpPacket.join(pending, chunk);
            List<UdpSession.Datagram> frames = new ArrayList<>();
            int offset = 0;
            // offset advances only past whole frames. Each break leaves it at the start of the
            // partial frame, so that frame is parsed again from its header when more bytes arrive.
            while (pending.length - offset >= 2) {
                int meta = IpPacket.u16(pending, offset);
                if (meta < 4 || meta > 512) throw new IOException("XUDP_METADATA");
                if (pending.length - offset < 2 + meta) break;
                int start = offset + 2;
                int end = start + meta;
                if (IpPacket.u16(pending, start) != 0) throw new IOException("XUDP_SESSION");
                int status = pending[start + 2] & 0xff;
                int option = pending[start + 3] & 0xff;
                // Only bit 0 (payload present) may be set; any other bit, including bit 1, is
                // treated as a remote error.
                if ((option & 0xfc) != 0 || (option & 2) != 0) {
                    throw new IOException("XUDP_REMOTE_ERROR");
                }
                if (status != 2 && status != 3 && status != 4) {
                    throw new IOException("XUDP_STATUS");
                }

                // Frames without their own address are attributed to the address the decoder was
                // created with.
                UdpAddress source = initial;
                if (status == 2 && meta > 4) {
                    // A data frame with more than 4 metadata bytes carries a source: network byte
                    // 2, then a 2-byte port and a type byte, so at least 3 bytes must follow.
                    if (pending[start + 4] != 2 || end - (start + 5) < 3) {
                        throw new IOException("XUDP_NETWORK");
                    }
                    int port = IpPacket.u16(pending, start + 5);
                    int type = pending[start + 7] & 0xff;
                    int address = start + 8;
                    // Type 1 has 4 address bytes and type 3 has 16. Type 2 reads its length from
                    // the next byte, so a byte of 11 means 11 bytes follow. Any other type yields
                    // -1 and fails.
                    int length = type == 1 ? 4 : type == 3 ? 16 :
                            type == 2 && address < end ? pending[address++] & 0xff : -1;
                    if (length < 0 || address + length > end) {
                        throw new IOException("XUDP_ADDRESS");
                    }
                    source = new UdpAddress(Arrays.copyOfRange(pending, address, address + length),
                            type, port);
                }

                boolean hasPayload = (option & 1) != 0;
                int payloadLength = 0;
                if (hasPayload) {
                    if (pending.length - end < 2) break;
                    payloadLength = IpPacket.u16(pending, end);
                    end += 2;
                    if (payloadLength > 65507) throw new IOException("XUDP_PAYLOAD_LIMIT");
                    if (pending.length - end < payloadLength) break;
                }
                offset = end + payloadLength;
                // Status 4 frames, and any payload on a status 3 frame, are consumed but not
                // returned.
                if (status == 2 && hasPayload) {
                    byte[] payload = Arrays.copyOfRange(pending, end, offset);
                    frames.add(new UdpSession.Datagram(payload, source));
                }
                if (status == 3) {
                    ended = true;
                    // An end frame must be the last thing in the buffer; ended then makes later
                    // non-empty chunks fail.
                    if (offset != pending.length) throw new IOException("XUDP_AFTER_END");
                }
            }
            // Keeps only the tail after the last whole frame.
            pending = Arrays.copyOfRange(pending, offset, pending.length);
            return frames;
        }
    }
}
