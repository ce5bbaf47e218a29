/*
 * Ed25519 signature verification over the field modulo 2^255 − 19 in pure BigInteger arithmetic,
 * used only when NativeEd25519 reports itself unavailable. verify checks the input sizes, splits
 * the signature into R and s, and decodes the key and R with decode. It then hashes R, the key and
 * the message into a challenge k. verificationPoint evaluates s·B − k·A in one joint loop built
 * from add and twice, and equal compares that point with R. The class keeps no mutable state;
 * every point is an immutable Point record.
 */
package com.evlebex.nativeandroid.domain;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

/** Ed25519 验签器；原生实现可用时优先使用原生实现。 */
public final class Ed25519Verifier {
    private static final BigInteger TWO = BigInteger.valueOf(2);
    private static final BigInteger P = TWO.pow(255).subtract(BigInteger.valueOf(19));
    /**
     * Order of the base-point group; verify rejects s ≥ L, and it requires the key and R to give
     * the identity when multiplied by L.
     */
    private static final BigInteger L = TWO.pow(252).add(new BigInteger("27742317777372353535851937790883648493"));
    private static final BigInteger D = BigInteger.valueOf(-121665)
            .multiply(BigInteger.valueOf(121666).modInverse(P))
            .mod(P);
    /**
     * Computed as 2^((P−1)/4) mod P, which squares to P − 1; decode multiplies by it when the
     * first square-root candidate squares to −x² instead of x².
     */
    private static final BigInteger SQRT_MINUS_ONE = TWO.modPow(P.subtract(BigInteger.ONE).divide(BigInteger.valueOf(4)), P);
    /**
     * Identity in extended coordinates (X, Y, Z, T), where x = X/Z, y = Y/Z and T = XY/Z, so (0,
     * 1, 1, 0) is the affine point (0, 1).
     */
    private static final Point ID = new Point(BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO);
    private static final Point BASE = base();

    private record Point(BigInteger x, BigInteger y, BigInteger z, BigInteger t) {}

    /**
     * Runs during static initialisation through the same decode path as keys, so BASE always comes
     * back with Z = 1.
     */
    private static Point base() {
        byte[] encoded = new byte[32];
        Arrays.fill(encoded, (byte) 0x66);
        encoded[0] = 0x58;
        return decode(encoded);
    }

    private static BigInteger mod(BigInteger value) {
        return value.mod(P);
    }

    /**
     * Reads the bytes as an unsigned little-endian number by reversing a copy, so the caller's
     * array is left unchanged; for example {0x01, 0x02} becomes 0x0201 = 513.
     */
    private static BigInteger little(byte[] value) {
        byte[] copy = value.clone();
        for (int left = 0, right = copy.length - 1; left < right; left++, right--) {
            byte temp = copy[left];
            copy[left] = copy[right];
            copy[right] = temp;
        }
        return new BigInteger(1, copy);
    }

    private static Point decode(byte[] encoded) {
        if (encoded.length != 32) throw new IllegalArgumentException("ED25519_POINT");
        byte[] bytes = encoded.clone();
        // The top bit of the last byte holds the parity of x; it is masked off before y is read,
        // so y has at most 255 bits.
        int sign = bytes[31] & 0xff;
        sign >>>= 7;
        bytes[31] &= 0x7f;
        BigInteger y = little(bytes);
        // Values of y from P up to 2^255 − 1 would be second encodings of a smaller y, so they are
        // rejected rather than reduced.
        if (y.compareTo(P) >= 0) throw new IllegalArgumentException("ED25519_CANONICAL");
        BigInteger y2 = mod(y.multiply(y));
        BigInteger denominator = mod(D.multiply(y2).add(BigInteger.ONE));
        if (denominator.signum() == 0) throw new IllegalArgumentException("ED25519_POINT");
        // Solves the curve equation for x² = (y² − 1) / (d·y² + 1).
        BigInteger x2 = mod(y2.subtract(BigInteger.ONE).multiply(denominator.modInverse(P)));
        // Raising to (P + 3)/8 gives a candidate root whose square is either x² or −x²; the next
        // line handles the second case.
        BigInteger x = x2.modPow(P.add(BigInteger.valueOf(3)).divide(BigInteger.valueOf(8)), P);
        if (!mod(x.multiply(x)).equals(x2)) x = mod(x.multiply(SQRT_MINUS_ONE));
        // Rejects a y with no valid x, and also x = 0 with the sign bit set, because 0 has no odd
        // negative.
        if (!mod(x.multiply(x)).equals(x2) || (x.signum() == 0 && sign == 1)) throw new IllegalArgumentException("ED25519_POINT");
        // Flips x to P − x when its low bit disagrees with the encoded sign bit.
        if ((x.testBit(0) ? 1 : 0) != sign) x = P.subtract(x);
        return new Point(x, y, BigInteger.ONE, mod(x.multiply(y)));
    }

    /**
     * Adds two points in extended coordinates using their T values. The result is not normalised
     * (Z need not be 1), so points must be compared with equal rather than by their fields.
     */
    private static Point add(Point left, Point right) {
        BigInteger a = mod(left.y.subtract(left.x).multiply(right.y.subtract(right.x)));
        BigInteger b = mod(left.y.add(left.x).multiply(right.y.add(right.x)));
        BigInteger c = mod(left.t.multiply(TWO).multiply(D).multiply(right.t));
        BigInteger d = mod(left.z.multiply(TWO).multiply(right.z));
        BigInteger e = mod(b.subtract(a));
        BigInteger f = mod(d.subtract(c));
        BigInteger g = mod(d.add(c));
        BigInteger h = mod(b.add(a));
        return new Point(mod(e.multiply(f)), mod(g.multiply(h)), mod(f.multiply(g)), mod(e.multiply(h)));
    }

    /**
     * Doubling that reads only X, Y and Z; the T it returns is still consistent, so its output can
     * be passed straight to add.
     */
    private static Point twice(Point source) {
        BigInteger a = mod(source.x.multiply(source.x));
        BigInteger b = mod(source.y.multiply(source.y));
        BigInteger c = mod(source.z.multiply(source.z).shiftLeft(1));
        BigInteger h = mod(a.negate());
        BigInteger e = mod(source.x.add(source.y).multiply(source.x.add(source.y)).subtract(a).subtract(b));
        BigInteger g = mod(h.add(b));
        BigInteger f = mod(g.subtract(c));
        BigInteger negativeA = mod(h.subtract(b));
        return new Point(mod(e.multiply(f)), mod(g.multiply(negativeA)), mod(f.multiply(g)), mod(e.multiply(negativeA)));
    }

    /**
     * Computes s·B − k·A with a single left-to-right double-and-add over both scalars at once. The
     * negated key is formed by negating x and T, and B + (−A) is precomputed for bits where both
     * scalars are set.
     */
    private static Point verificationPoint(BigInteger signatureScalar, Point key, BigInteger challenge) {
        Point negativeKey = new Point(mod(key.x.negate()), key.y, key.z, mod(key.t.negate()));
        Point bothKeys = add(BASE, negativeKey);
        Point result = ID;
        int bits = Math.max(signatureScalar.bitLength(), challenge.bitLength());
        for (int bit = bits - 1; bit >= 0; bit--) {
            result = twice(result);
            // Bit 0 comes from s and bit 1 from k: s=1, k=0 adds B, s=0, k=1 adds −A, and both set
            // adds the precomputed sum.
            int selector = (signatureScalar.testBit(bit) ? 1 : 0) | (challenge.testBit(bit) ? 2 : 0);
            if (selector != 0) result = add(result, selector == 1 ? BASE : selector == 2 ? negativeKey : bothKeys);
        }
        return result;
    }

    /**
     * Right-to-left double-and-add; a zero value returns ID. verify uses it only to multiply by L.
     */
    private static Point scalar(Point source, BigInteger value) {
        Point result = ID;
        Point current = source;
        for (int i = 0; i < value.bitLength(); i++) {
            if (value.testBit(i)) result = add(result, current);
            current = twice(current);
        }
        return result;
    }

    /**
     * Compares x and y by cross-multiplying with the other point's Z, so (X, Y, Z) and (2X, 2Y,
     * 2Z) are equal.
     */
    private static boolean equal(Point left, Point right) {
        return mod(left.x.multiply(right.z)).equals(mod(right.x.multiply(left.z)))
                && mod(left.y.multiply(right.z)).equals(mod(right.y.multiply(left.z)));
    }

    /**
     * Every rejection, including malformed points and input limits, returns false instead of
     * throwing.
     */
    public static boolean verify(byte[] publicKey, byte[] message, byte[] signature) {
        if (publicKey == null || publicKey.length != 32 || signature == null || signature.length != 64
                || message == null || message.length > 65_536) return false;
        if (NativeEd25519.available()) return NativeEd25519.verify(publicKey, message, signature);
        try {
            byte[] encodedR = Arrays.copyOfRange(signature, 0, 32);
            BigInteger scalar = little(Arrays.copyOfRange(signature, 32, 64));
            // Requires s < L before any point work.
            if (scalar.compareTo(L) >= 0) return false;
            Point key = decode(publicKey);
            Point r = decode(encodedR);
            // Requires the key and R to be neither the identity nor outside the order-L group.
            if (equal(key, ID) || equal(r, ID) || !equal(scalar(key, L), ID) || !equal(scalar(r, L), ID)) return false;
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            digest.update(encodedR);
            digest.update(publicKey);
            digest.update(message);
            // The 64-byte SHA-512 output is read little-endian and reduced mod L. The hash takes R
            // as received, with no re-encoding.
            BigInteger challenge = little(digest.digest()).mod(L);
            Point verification = verificationPoint(scalar, key, challenge);
            return equal(verification, r);
        } catch (IllegalArgumentException ignored) {
            return false;
        } catch (GeneralSecurityException unexpected) {
            return false;
        }
    }

    private Ed25519Verifier() {}
}
