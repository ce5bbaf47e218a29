/*
 * Turns a string of at most 64 UTF-8 bytes into a 20-character hex label. It does so with one
 * seven-round compression over a 16-word state seeded from fixed constants. label packs the input
 * into message words and runs mix over columns and then diagonals each round, reordering the
 * message words between rounds. It then folds the state and keeps ten output bytes. Nothing is
 * shared between calls.
 */
package com.evlebex.nativeandroid.domain;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class ContractHash {
    private static final int[] IV = {0x6A09E667, 0xBB67AE85, 0x3C6EF372, 0xA54FF53A, 0x510E527F, 0x9B05688C, 0x1F83D9AB, 0x5BE0CD19};
    private static final int[] PERM = {2, 6, 3, 10, 7, 0, 4, 13, 1, 11, 12, 5, 9, 14, 15, 8};
    private ContractHash() {}

    // Single-block BLAKE3-style compression; the label is the hex of the first and last five output bytes.
    public static String label(String value) {
        byte[] input = value.getBytes(StandardCharsets.UTF_8);
        // The limit is on bytes, not characters: 22 characters of three UTF-8 bytes each is 66
        // bytes and is rejected.
        if (input.length > 64) throw new IllegalArgumentException("CONTRACT_INPUT");
        int[] message = new int[16];
        for (int i = 0; i < input.length; i++) {
            // Packs bytes little-endian four per word, so byte 5 lands in bits 8–15 of word 1;
            // shorter input leaves the remaining words zero.
            message[i / 4] |= (input[i] & 0xff) << (8 * (i % 4));
        }
        // Words 0–7 and 8–11 come from IV, words 12–13 stay zero, word 14 holds the byte length
        // and word 15 a fixed constant.
        int[] chain = new int[16];
        System.arraycopy(IV, 0, chain, 0, 8);
        System.arraycopy(IV, 0, chain, 8, 4);
        chain[14] = input.length;
        chain[15] = 11;
        // Each round feeds message words 0–7 in pairs to the four column mixes, then words 8–15 to
        // the four diagonal mixes.
        for (int round = 0; round < 7; round += 1) {
            for (int column = 0; column < 4; column += 1) {
                int offset = column * 2;
                mix(chain, column, column + 4, column + 8, column + 12, message[offset], message[offset + 1]);
            }
            mix(chain, 0, 5, 10, 15, message[8], message[9]);
            mix(chain, 1, 6, 11, 12, message[10], message[11]);
            mix(chain, 2, 7, 8, 13, message[12], message[13]);
            mix(chain, 3, 4, 9, 14, message[14], message[15]);
            int[] next = new int[16];
            // A gather (next[i] takes message[PERM[i]]); reversing the direction would change
            // every label.
            for (int i = 0; i < next.length; i += 1) next[i] = message[PERM[i]];
            message = next;
        }
        byte[] bytes = new byte[64];
        for (int i = 0; i < 16; i += 1) {
            // The lower eight output words fold the two state halves together. The upper eight XOR
            // the mixed upper half with IV.
            int word = (i < 8 ? chain[i] ^ chain[i + 8] : chain[i] ^ IV[i - 8]);
            for (int byteIndex = 0; byteIndex < 4; byteIndex += 1) {
                bytes[i * 4 + byteIndex] = (byte) (word >>> (8 * byteIndex));
            }
        }
        StringBuilder result = new StringBuilder();
        // Bytes 0–4 are the low bytes of word 0 and the low byte of word 1; bytes 59–63 are the
        // top byte of word 14 and all of word 15.
        for (int index : new int[]{0, 1, 2, 3, 4, 59, 60, 61, 62, 63}) {
            result.append(String.format(Locale.ROOT, "%02x", bytes[index] & 0xff));
        }
        return result.toString();
    }

    // Quarter-round mixing function.
    private static void mix(int[] state, int a, int b, int c, int d, int x, int y) {
        // Updates state in place with wrapping int arithmetic and rotations of 16, 12, 8 and 7.
        // The diagonal calls therefore read the column results of the same round.
        state[a] += state[b] + x;
        state[d] = Integer.rotateRight(state[d] ^ state[a], 16);
        state[c] += state[d];
        state[b] = Integer.rotateRight(state[b] ^ state[c], 12);
        state[a] += state[b] + y;
        state[d] = Integer.rotateRight(state[d] ^ state[a], 8);
        state[c] += state[d];
        state[b] = Integer.rotateRight(state[b] ^ state[c], 7);
    }
}
