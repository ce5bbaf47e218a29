/*
 * Drives one VisionCodec.Encoder through a handshake record, a record split across two appends and
 * an application-data record, then checks that later raw bytes come back unchanged.
 */
package com.evlebex.nativeandroid.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.UUID;

import org.junit.Test;

public class VisionCodecTest {
    /**
     * Builds a five-byte header (content type, then 3 and 3, then the length in byte 4 only, so
     * lengths stay under 256) followed by a zero body; record(22, 40) is 45 bytes.
     */
    private static byte[] record(int type, int length) { byte[] r = new byte[5 + length]; r[0] = (byte) type; r[1] = 3; r[2] = 3; r[4] = (byte) length; return r; }

    /** Handshake records stay padded across writes; the first application data record ends the framing. */
    @Test public void paddingLastsUntilApplicationData() throws Exception {
        VisionCodec.Encoder encoder = new VisionCodec.Encoder(UUID.randomUUID());
        List<VisionCodec.Chunk> hello = encoder.append(record(22, 40), false);
        assertEquals(1, hello.size());
        assertEquals(0, hello.get(0).data()[16]);
        // Three header bytes alone give no chunk yet; the next append completes the header (length
        // 8) and its eight body bytes.
        assertEquals(List.of(), encoder.append(new byte[] {22, 3, 3}, false));
        List<VisionCodec.Chunk> finished = encoder.append(new byte[] {0, 8, 0, 0, 0, 0, 0, 0, 0, 0}, false);
        assertEquals(0, finished.get(0).data()[0]);
        assertEquals(1, encoder.append(record(23, 10), false).get(0).data()[0]);
        byte[] raw = {1, 2, 3};
        assertArrayEquals(raw, encoder.append(raw, false).get(0).data());
    }
}
