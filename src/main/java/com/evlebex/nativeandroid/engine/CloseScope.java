/*
 * Collects Closeable resources registered through watch, so that one close call releases them all
 * and makes later check and watch calls throw PROBE_CANCELLED. The instance monitor guards all
 * state, so another thread can cancel work that is in progress.
 */
package com.evlebex.nativeandroid.engine;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class CloseScope implements Closeable {
    private final Set<Closeable> owned = new HashSet<>();
    private boolean closed;

    public synchronized void check() throws IOException {
        if (closed) {
            throw new IOException("PROBE_CANCELLED");
        }
    }

    /**
     * If the scope is already closed, the item is closed at once before throwing, so the caller is
     * never left holding an untracked resource. The set keeps a single entry for an item
     * registered twice.
     */
    public synchronized <T extends Closeable> T watch(T item) throws IOException {
        if (closed) {
            item.close();
            throw new IOException("PROBE_CANCELLED");
        }
        owned.add(item);
        return item;
    }

    @Override
    public void close() {
        List<Closeable> items;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            // The items are copied and cleared under the lock but closed outside it, so a slow
            // close does not block watch or check. Only IOException is swallowed.
            items = new ArrayList<>(owned);
            owned.clear();
        }
        for (Closeable item : items) {
            try {
                item.close();
            } catch (IOException ignored) {
            }
        }
    }
}
