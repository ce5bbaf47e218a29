/*
 * Holds one X25519 key pair for Diffie-Hellman key agreement, either as a platform XDH PrivateKey
 * or as a raw 32-byte scalar for the native multiply routine. generate prefers the platform
 * provider and falls back to generateNative when any XDH primitive is missing. shared then uses
 * whichever of the two fields is set. shared and close both synchronize on the instance, so close
 * cannot wipe the scalar while a derivation is using it, and a closed key rejects further
 * derivations.
 */
package com.evlebex.nativeandroid.engine;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.security.auth.DestroyFailedException;

/** X25519 key backed either by the platform XDH provider or by a native scalar. */
final class X25519Key implements AutoCloseable {
    private static final int KEY_BYTES = 32;

    /**
     * Holder class, so the library load and the SecureRandom are set up only when the native path
     * is first touched.
     */
    private static final class NativeLibrary {
        private static final SecureRandom RANDOM = new SecureRandom();
        private static final boolean AVAILABLE = load();

        /**
         * Returns false instead of throwing when the library cannot be linked or loading is
         * denied, so callers see X25519_UNAVAILABLE rather than a linkage error.
         */
        private static boolean load() {
            try {
                System.loadLibrary("lged25519");
                return true;
            } catch (LinkageError | SecurityException ignored) {
                return false;
            }
        }
    }

    private final byte[] publicKey;
    private PrivateKey platformKey;
    /**
     * Exactly one of platformKey and scalar is non-null until close sets both to null.
     */
    private byte[] scalar;

    private X25519Key(byte[] publicKey, PrivateKey platformKey, byte[] scalar) {
        this.publicKey = publicKey;
        this.platformKey = platformKey;
        this.scalar = scalar;
    }

    static X25519Key generate() throws GeneralSecurityException {
        KeyPairGenerator generator;
        try {
            generator = KeyPairGenerator.getInstance("XDH");
            /* Probe that every XDH primitive is available before using the platform path. */
            KeyFactory.getInstance("XDH");
            KeyAgreement.getInstance("XDH");
        } catch (NoSuchAlgorithmException ignored) {
            return generateNative();
        }
        // With the standard XDH provider, a size of 255 bits selects the X25519 curve.
        generator.initialize(255);
        KeyPair pair = generator.generateKeyPair();
        return new X25519Key(Tls13.publicRaw(pair.getPublic()), pair.getPrivate(), null);
    }

    /** Generates a random X25519 scalar and derives its public key natively. */
    static X25519Key generateNative() throws GeneralSecurityException {
        if (!NativeLibrary.AVAILABLE) throw new GeneralSecurityException("X25519_UNAVAILABLE");
        byte[] privateScalar = new byte[KEY_BYTES];
        byte[] publicKey = new byte[KEY_BYTES];
        try {
            NativeLibrary.RANDOM.nextBytes(privateScalar);
            // Called with a null peer, multiply fills publicKey from the scalar; false means no
            // public key was produced.
            if (!multiply(privateScalar, null, publicKey)) {
                throw new GeneralSecurityException("X25519_UNAVAILABLE");
            }
            return new X25519Key(publicKey, null, privateScalar);
        } catch (Throwable e) {
            Arrays.fill(privateScalar, (byte) 0);
            throw e;
        }
    }

    /**
     * Returns a clone so callers cannot alter the stored key.
     */
    byte[] publicRaw() { return publicKey.clone(); }

    /** Derives the shared secret with the given raw peer public key. */
    synchronized byte[] shared(byte[] peerRaw) throws GeneralSecurityException {
        if (peerRaw.length != KEY_BYTES) throw new GeneralSecurityException("X25519_KEY");
        if (platformKey != null) return Tls13.shared(platformKey, peerRaw);
        // After close both fields are null, so either kind of key ends up here.
        if (scalar == null) throw new GeneralSecurityException("X25519_CLOSED");
        byte[] shared = new byte[KEY_BYTES];
        if (!multiply(scalar, peerRaw, shared)) throw new GeneralSecurityException("X25519_ZERO");
        return shared;
    }

    @Override
    public synchronized void close() {
        if (scalar != null) {
            Arrays.fill(scalar, (byte) 0);
            scalar = null;
        }
        if (platformKey != null) {
            try {
                // A failed destroy is ignored, but finally still drops the reference, so a second
                // close does nothing.
                platformKey.destroy();
            } catch (DestroyFailedException ignored) {
            } finally {
                platformKey = null;
            }
        }
    }

    static native boolean multiply(byte[] scalar, byte[] peerRaw, byte[] shared);
}
