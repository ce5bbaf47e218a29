package com.evlebex.nativeandroid.engine;

import com.evlebex.nativeandroid.domain.ClientFailure;

import java.util.concurrent.atomic.AtomicLong;

/** Monotonic count of bytes received from the upstream proxy. */
public final class ProxyReadActivity {
    private final AtomicLong bytes = new AtomicLong();

    public void received(int count) {
        // Zero or negative counts, such as an end-of-stream -1, are ignored.
        if (count > 0) bytes.addAndGet(count);
    }

    public long snapshot() { return bytes.get(); }

    public boolean progressed(long previous) { return bytes.get() > previous; }

    /** True only for a proxy-path failure after bytes arrived since the given snapshot. */
    public boolean keepAfterProbeFailure(ClientFailure.Kind kind, long previous) {
        // Any other failure kind, or no new bytes since previous, returns false.
        return kind == ClientFailure.Kind.PROXY_PATH && progressed(previous);
    }
}
