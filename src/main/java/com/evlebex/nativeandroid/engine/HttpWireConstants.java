package com.evlebex.nativeandroid.engine;

// SKELETON: being written.
final class HttpWireConstants {
    static final String[][] FIELDS = new String[99][2];
    static final int[] CODES = new int[257];
    static final int[] LENGTHS = new int[257];
    private HttpWireConstants() { }
}
