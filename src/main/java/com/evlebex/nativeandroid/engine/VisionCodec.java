package com.evlebex.nativeandroid.engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class VisionCodec {
    /**
     * Returns 16 bytes with the most significant half first, which is the UUID's big-endian byte
     * order.
     */
    private static byte[] identity(UUID identity) {
        return ByteBuffer.allocate(16).putLong(identity.getMostSignificantBits()).putLong(identity.getLeastSignificantBits()).array();
    }

    private VisionCodec() {
    }

    /**
     * direct is true only for data carried by an end block with command 2.
     */
    public record Chunk(byte[] data, boolean direct) {
    }

    /**
     * Watches peer TLS records until the ServerHello shows whether TLS 1.3 was negotiated.
     */
    public static final class PeerTls {
        private final Tls13.Decoder messages = new Tls13.Decoder();
        private byte[] buffered = new byte[0];
        private volatile boolean tls13;
        private boolean ended;

        /**
         * Returns whether the peer negotiated TLS 1.3.
         *
         * @return TLS 1.3 state
         */
        public boolean tls13() {
            return tls13;
        }

        /**
         * Returns whether observation has finished.
         *
         * @return terminal state
         */
        public boolean complete() {
            return ended;
        }

        /**
         * Feeds peer bytes into the TLS record observer.
         *
         * @param value peer bytes
         */
        public void observe(byte[] value) {
            if (ended)
                return;
            // If 64 KiB accumulate without a ServerHello, observation stops and tls13 stays false.
            if ((long) buffered.length + value.length > 65536) {
                ended = true;
                return;
            }
            buffered = IpPacket.join(buffered, value);
            try {
                while (true) {
                    if (buffered.length < 5)
                        return;
                    int record = buffered[0] & 255;
                    int length = IpPacket.u16(buffered, 3);
                    // Only record headers with major version 3, minor version 1 to 3, content type
                    // 20 to 23 and at most 18432 bytes are followed. Anything else ends
                    // observation.
                    if (buffered[1] != 3 || buffered[2] < 1 || buffered[2] > 3
                            || !List.of(20, 21, 22, 23).contains(record) || length > 18432)
                        break;
                    // A partial record stays buffered until more bytes arrive.
                    if (buffered.length < 5 + length)
                        return;
                    byte[] fragment = Arrays.copyOfRange(buffered, 5, 5 + length);
                    buffered = Arrays.copyOfRange(buffered, 5 + length, buffered.length);
                    if (record == 22) {
                        // Handshake messages may span several records, and the message decoder
                        // joins their fragments.
                        for (Tls13.Message message : messages.append(fragment)) {
                            // ServerHello: supported_versions must select 0x0304 with a TLS 1.3 cipher suite
                            if (message.type() == 2) {
                                Tls13.Cursor cursor = new Tls13.Cursor(message.body());
                                // Skips the legacy version and 32-byte random, then the session
                                // id. It reads the suite and skips the compression byte.
                                cursor.take(34);
                                cursor.vector(1);
                                int suite = cursor.number(2);
                                cursor.number(1);
                                Map<Integer, byte[]> extensions = RealityStream.extensions(cursor.vector(2));
                                cursor.end();
                                // TLS 1.3 requires extension 43 to hold exactly 0x0304 and the
                                // suite to fall between 0x1301 and 0x1303.
                                tls13 = Arrays.equals(extensions.get(43), new byte[]{3, 4}) && suite >= 4865 && suite <= 4867;
                                ended = true;
                                return;
                            }
                        }
                        continue;
                    }
                    // ChangeCipherSpec records are skipped. An alert or application data arriving
                    // before the ServerHello ends observation with tls13 false.
                    if (record != 20) {
                        ended = true;
                        return;
                    }
                }
                ended = true;
            } catch (IOException e) {
                // A malformed handshake message also ends observation with tls13 unchanged.
                ended = true;
            }
        }
    }

    /**
     * Frames outbound plaintext as Vision blocks. After a block with command 1 or 2, all further
     * bytes pass through unframed.
     */
    public static final class Encoder {
        private final byte[] id;
        private final SecureRandom random = new SecureRandom();
        private byte[] buffered = new byte[0];
        private boolean first = true;
        private boolean tls;
        private boolean classified;
        private int count;
        private boolean ended;

        /**
         * Builds a Vision encoder.
         *
         * @param identity selected VLESS identity
         */
        public Encoder(UUID identity) {
            id = identity(identity);
        }

        private Chunk block(byte[] value, int command) throws IOException {
            if (value.length > 65535)
                throw new IOException("VISION_CONTENT");
            // Padding is 32 to 255 random bytes.
            int pad = random.nextInt(224) + 32;
            byte[] padding = new byte[pad];
            random.nextBytes(padding);
            // The header is the command byte, then content and padding lengths as big-endian
            // 16-bit values. This is why content above 65535 bytes is refused.
            byte[] header = {(byte) command, (byte) (value.length >>> 8), (byte) value.length, (byte) (pad >>> 8), (byte) pad};
            // Only the first block carries the 16-byte identity.
            byte[] output = IpPacket.join(first ? id : new byte[0], header, value, padding);
            first = false;
            ended = command != 0;
            return new Chunk(output, command == 2);
        }

        /**
         * Frames complete TLS records and flushes remaining plaintext at stream end.
         *
         * @param value plaintext bytes
         * @param peerTls13 whether the peer negotiated TLS 1.3
         * @return Vision chunks
         * @throws IOException if the buffer exceeds its limit
         */
        public List<Chunk> append(byte[] value, boolean peerTls13) throws IOException {
            // Once framing has ended, bytes go out raw with direct false.
            if (ended)
                return value.length == 0 ? List.of() : List.of(new Chunk(value, false));
            if ((long) buffered.length + value.length > 131072)
                throw new IOException("VISION_BUFFER");
            buffered = IpPacket.join(buffered, value);
            if (!classified) {
                if (buffered.length == 0)
                    return List.of();
                if ((buffered[0] & 255) == 22) {
                    if (buffered.length < 3)
                        return List.of();
                    // The stream counts as TLS only if it starts with a handshake record header of
                    // version 3.1 to 3.3. Classification waits until three bytes are present.
                    tls = buffered[1] == 3 && buffered[2] >= 1 && buffered[2] <= 3;
                }
                classified = true;
            }
            // Non-TLS data goes out as a single end block, so every later byte is unframed.
            if (!tls) {
                byte[] all = buffered;
                buffered = new byte[0];
                return List.of(block(all, 1));
            }
            List<Chunk> output = new ArrayList<>();
            while (buffered.length >= 5) {
                int record = buffered[0] & 255;
                int length = IpPacket.u16(buffered, 3);
                if (buffered[1] != 3 || buffered[2] < 1 || buffered[2] > 3
                        || !List.of(20, 21, 22, 23).contains(record) || length > 18432)
                    break;
                if (buffered.length < 5 + length)
                    return output;
                byte[] plain = Arrays.copyOf(buffered, 5 + length);
                buffered = Arrays.copyOfRange(buffered, 5 + length, buffered.length);
                count++;
                int command;
                // Application data ends padding, using command 2 (direct) when the peer has TLS 1.3.
                // Other records stay padded with command 0 until the sixteenth record.
                if (record == 23)
                    command = peerTls13 ? 2 : 1;
                else
                    command = count >= 16 ? 1 : 0;
                output.add(block(plain, command));
                // Bytes after the end block go out raw in the same call.
                if (ended) {
                    if (buffered.length > 0)
                        output.add(new Chunk(buffered, false));
                    buffered = new byte[0];
                    return output;
                }
            }
            // A partial record header waits for more bytes; anything else that is not a record ends framing.
            if (buffered.length < 5)
                return output;
            byte[] all = buffered;
            buffered = new byte[0];
            output.add(block(all, 1));
            return output;
        }

        /**
         * Frames any bytes remaining when upstream ends without a TLS boundary.
         *
         * @return final Vision chunks
         * @throws IOException if framing fails
         */
        public List<Chunk> finish() throws IOException {
            // Sends an end block even with nothing buffered, so the peer sees framing stop.
            if (ended)
                return List.of();
            byte[] all = buffered;
            buffered = new byte[0];
            return List.of(block(all, 1));
        }
    }

    /**
     * Strips the identity prefix and Vision framing from inbound bytes. After an end block, bytes
     * pass through unchanged.
     */
    public static final class Decoder {
        private final byte[] id;
        private byte[] buffered = new byte[0];
        private boolean first = true;
        private boolean ended;

        /**
         * Builds a Vision inbound decoder.
         *
         * @param identity selected VLESS identity
         */
        public Decoder(UUID identity) {
            id = identity(identity);
        }

        /**
         * Returns whether the content stream has a partial Vision block.
         *
         * @return incomplete block state
         */
        public boolean incomplete() {
            // Also true while fewer than 16 identity bytes have arrived.
            return buffered.length != 0;
        }

        /**
         * Returns whether a complete Vision end block has been decoded.
         *
         * @return terminal state
         */
        public boolean ended() {
            return ended;
        }

        /**
         * Decodes Vision plaintext and any bytes following the end block.
         *
         * @param value inbound bytes
         * @return decoded plaintext and direct-eligible state
         * @throws IOException if framing is invalid
         */
        public Chunk append(byte[] value) throws IOException {
            if (ended)
                return new Chunk(value, false);
            if ((long) buffered.length + value.length > 262144)
                throw new IOException("VISION_BUFFER");
            buffered = IpPacket.join(buffered, value);
            if (first) {
                // Identity bytes are checked as they arrive, so a wrong prefix fails before all 16
                // are received.
                for (int i = 0; i < Math.min(16, buffered.length); i++)
                    if (buffered[i] != id[i])
                        throw new IOException("VISION_IDENTITY");
                if (buffered.length < 16)
                    return new Chunk(new byte[0], false);
                buffered = Arrays.copyOfRange(buffered, 16, buffered.length);
                first = false;
            }
            ByteArrayOutputStream plaintext = new ByteArrayOutputStream();
            boolean direct = false;
            int offset = 0;
            while (buffered.length - offset >= 5) {
                int command = buffered[offset] & 255;
                int contentLength = IpPacket.u16(buffered, offset + 1);
                int paddingLength = IpPacket.u16(buffered, offset + 3);
                // An unknown command fails as soon as its header is seen, before the block is
                // complete.
                if (command > 2)
                    throw new IOException("VISION_COMMAND");
                // Waits for the whole block, padding included. The padding itself is discarded.
                if (buffered.length - offset < 5 + contentLength + paddingLength)
                    break;
                plaintext.write(buffered, offset + 5, contentLength);
                offset += 5 + contentLength + paddingLength;
                if (command == 0)
                    continue;
                // Commands 1 and 2 end framing. Any bytes after that block are already raw, so
                // they are returned in this chunk.
                ended = true;
                direct = command == 2;
                plaintext.write(buffered, offset, buffered.length - offset);
                offset = buffered.length;
                break;
            }
            buffered = Arrays.copyOfRange(buffered, offset, buffered.length);
            return new Chunk(plaintext.toByteArray(), direct);
        }
    }
}
