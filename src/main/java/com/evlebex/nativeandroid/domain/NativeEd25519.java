/*
 * Loads the native library once during class initialization and treats it as available only if the
 * load succeeds and version() matches; load failures just yield false.
 */
package com.evlebex.nativeandroid.domain;

public final class NativeEd25519 {
    private static final boolean AVAILABLE = load();
    private NativeEd25519() {}
    private static boolean load() { try { System.loadLibrary("lged25519"); return version() == 1022; } catch (LinkageError | SecurityException e) { return false; } }
    public static boolean available() { return AVAILABLE; }
    private static native int version();
    static native boolean verify(byte[] key, byte[] message, byte[] signature);
}
