/*
 * Checks QUIC Retry integrity tags and Initial key derivation against fixed vectors. ORIGINAL is
 * the first argument to both checks.
 */
package com.evlebex.nativeandroid.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** RFC 9001 Appendix A vectors. */
public class QuicWireTest {
    private static final byte[] ORIGINAL = QuicWire.hex("8394c8f03e515708");

    @Test public void retryIntegrityTagMatchesA4AndRejectsAnyChange() throws Exception {
        byte[] retry = QuicWire.hex("ff000000010008f067a5502a4262b5746f6b656e04a265ba2eff4d829058fb3f0f2496ba");
        assertTrue(QuicWire.retryValid(ORIGINAL, retry));
        // Flipping a single bit in the packet must make the tag check fail.
        retry[10] ^= 1;
        assertFalse(QuicWire.retryValid(ORIGINAL, retry));
    }

    @Test public void initialKeysMatchA1() throws Exception {
        // true derives the client side and false the server side. The client's key, IV and
        // header-protection key are all checked, but only the server's key.
        QuicWire.Keys client = QuicWire.initial(ORIGINAL, true), server = QuicWire.initial(ORIGINAL, false);
        assertArrayEquals(QuicWire.hex("1f369613dd76d5467730efcbe3b1a22d"), client.key);
        assertArrayEquals(QuicWire.hex("fa044b2f42a3fd3b46fb255c"), client.iv);
        assertArrayEquals(QuicWire.hex("9f50449e04a0e810283a1e9933adedd2"), client.hp);
        assertArrayEquals(QuicWire.hex("cf3a5331653c364c88f0f379b6067e37"), server.key);
    }
}
