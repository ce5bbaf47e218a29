package com.evlebex.nativeandroid.engine;

/** Per-flow TUN traffic accounting. */
public interface ProcessTrafficMeter {
    /** Open a counter for the flow of the given packet. */
    Counter open(IpPacket packet);

    /** Per-flow traffic sink. */
    interface Counter { void add(long up, long down); }
}
