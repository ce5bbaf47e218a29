package com.evlebex.nativeandroid.engine;

import java.io.Closeable;
import java.io.IOException;

/** Upstream proxy stream. */
public interface ProxySession extends Closeable {
    void send(byte[] value, boolean finish) throws Exception;
    byte[] receive() throws Exception;
    /** Optional direct read into a caller-supplied buffer. */
    interface StreamReader {
        int receiveInto(byte[] buffer, int offset, int length) throws Exception;
    }
    void timeout(int milliseconds) throws IOException;
    /**
     * Narrows Closeable.close so callers need no IOException handling.
     */
    void close();
}
