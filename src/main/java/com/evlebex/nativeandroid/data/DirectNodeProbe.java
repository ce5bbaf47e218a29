package com.evlebex.nativeandroid.data;

import android.content.Context;
import android.net.Network;

import com.evlebex.nativeandroid.domain.Node;

import java.net.InetAddress;
import java.util.List;

// SKELETON: being written (issue 5).
public final class DirectNodeProbe {
    public static final class Path {
        public Network network() { return null; }
        public boolean otherProxyDetected() { return false; }
    }
    public DirectNodeProbe(Context context) { }
    public Path path() throws Exception { throw new UnsupportedOperationException(); }
    public Path path(InetAddress target) throws Exception { throw new UnsupportedOperationException(); }
    public List<InetAddress> resolve(Network network, String host, int timeoutMillis) throws Exception { throw new UnsupportedOperationException(); }
    public List<InetAddress> resolve(Network network, String host) throws Exception { throw new UnsupportedOperationException(); }
    public double measure(Node node, Path path) throws Exception { throw new UnsupportedOperationException(); }
}
