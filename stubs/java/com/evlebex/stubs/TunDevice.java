// Stand-in for the device's TUN, which a JVM host has not: Robolectric shadows under which
// GuardVpnService's own TUN code runs. VpnService.Builder keeps what addAddress/addRoute/addDnsServer
// get (the framework parses them with Android's own InetAddress.parseNumericAddress) and establish()
// returns a descriptor over a scratch file (Robolectric's establish() gives null), publishing a VPN
// network as the active one, as the system does, until that descriptor is closed: then the network that
// was active before is again, and the others stay as they were. libcore's Os
// read/write/poll on the descriptor (an Os put in front of the host's, not a shadow of libcore.io.Linux:
// that object outlives a test and keeps the shadow it was made with) go to two in-memory packet queues:
// send() is a packet that an app writes into the TUN, receive() one that the service wrote back.
// VpnService.protect(DatagramSocket) answers true, as Robolectric's protect(Socket) does.
// Use with @Config(shadows = {TunDevice.Builder.class, TunDevice.Service.class}).
package com.evlebex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructPollfd;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import libcore.io.ForwardingOs;
import libcore.io.Libcore;
import libcore.io.Os;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

public final class TunDevice {
    private static final Map<FileDescriptor, TunDevice> OPEN = new ConcurrentHashMap<>();
    private static final Object SIGNAL = new Object();
    private static volatile TunDevice current;
    public final List<String> addresses, routes, dnsServers;
    private final BlockingQueue<byte[]> toService = new LinkedBlockingQueue<>(), fromService = new LinkedBlockingQueue<>();
    private final FileDescriptor fd;
    /** Its netId is TYPE_VPN: ShadowConnectivityManager finds the active network by the active NetworkInfo's type. */
    private final Network network = ShadowNetwork.newInstance(ConnectivityManager.TYPE_VPN);
    /** The active network's info before this TUN's. */
    private NetworkInfo before;

    private TunDevice(Builder config, FileDescriptor fd) { addresses = config.addresses; routes = config.routes; dnsServers = config.dnsServers; this.fd = fd; }

    /** The TUN last established (null before any). */
    public static TunDevice current() { return current; }
    public boolean closed() { return !fd.valid(); }
    /** A packet that an app sends into the TUN: the service reads it. */
    public void send(byte[] packet) { toService.add(packet); synchronized (SIGNAL) { SIGNAL.notifyAll(); } }
    /** The next packet the service wrote into the TUN, or null after the timeout. */
    public byte[] receive(long millis) throws InterruptedException { return fromService.poll(millis, TimeUnit.MILLISECONDS); }

    private static ConnectivityManager connectivity() { return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class); }

    private void publish() {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(capabilities).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        capabilities.setOwnerUid(Process.myUid());
        before = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).addNetwork(network, info);
        shadowOf(connectivity()).setNetworkCapabilities(network, capabilities);
        shadowOf(connectivity()).setActiveNetworkInfo(info);
    }

    private void withdraw() {
        if (current != this) return;
        ConnectivityManager connectivity = connectivity();
        shadowOf(connectivity).removeNetwork(network);
        Map<Network, NetworkInfo> others = new LinkedHashMap<>();
        for (Network other : connectivity.getAllNetworks()) others.put(other, connectivity.getNetworkInfo(other));
        // Robolectric's setter also rewrites its networks (null drops them all): the others are put back as they were.
        shadowOf(connectivity).setActiveNetworkInfo(before);
        shadowOf(connectivity).clearAllNetworks();
        others.forEach(shadowOf(connectivity)::addNetwork);
    }

    @Implements(VpnService.Builder.class)
    public static class Builder {
        @RealObject private VpnService.Builder real;
        private final List<String> addresses = new CopyOnWriteArrayList<>(), routes = new CopyOnWriteArrayList<>(), dnsServers = new CopyOnWriteArrayList<>();

        @Implementation protected VpnService.Builder addAddress(String address, int prefixLength) { addresses.add(address + "/" + prefixLength); return real; }
        @Implementation protected VpnService.Builder addRoute(String address, int prefixLength) { routes.add(address + "/" + prefixLength); return real; }
        @Implementation protected VpnService.Builder addDnsServer(String address) { dnsServers.add(address); return real; }

        @Implementation protected ParcelFileDescriptor establish() throws IOException {
            File file = File.createTempFile("tun", null);
            TunDevice[] made = new TunDevice[1];
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE,
                    new Handler(Looper.getMainLooper()), failure -> made[0].withdraw());
            made[0] = new TunDevice(this, descriptor.getFileDescriptor());
            OPEN.put(made[0].fd, made[0]);
            made[0].publish();
            TunOs.install();
            current = made[0];
            return descriptor;
        }
    }

    @Implements(VpnService.class)
    public static class Service extends ShadowVpnService {
        @Implementation protected boolean protect(DatagramSocket socket) { return true; }
    }

    /**
     * libcore's Os, put in front of the host's (Libcore.compareAndSetOs, as BlockGuardOs is): read,
     * write and poll of a TUN descriptor; any other descriptor as before.
     */
    private static final class TunOs extends ForwardingOs {
        TunOs(Os os) { super(os); }

        static void install() { Os os = Libcore.getOs(); if (!(os instanceof TunOs)) Libcore.compareAndSetOs(os, new TunOs(os)); }

        @Override public int read(FileDescriptor fd, byte[] bytes, int offset, int count) throws ErrnoException, InterruptedIOException {
            TunDevice tun = OPEN.get(fd);
            if (tun == null) return super.read(fd, bytes, offset, count);
            if (tun.closed()) throw new ErrnoException("read", OsConstants.EBADF);
            byte[] packet = tun.toService.poll();
            if (packet == null) throw new ErrnoException("read", OsConstants.EAGAIN);
            int length = Math.min(count, packet.length);
            System.arraycopy(packet, 0, bytes, offset, length);
            return length;
        }

        @Override public int write(FileDescriptor fd, byte[] bytes, int offset, int count) throws ErrnoException, InterruptedIOException {
            TunDevice tun = OPEN.get(fd);
            if (tun == null) return super.write(fd, bytes, offset, count);
            if (tun.closed()) throw new ErrnoException("write", OsConstants.EBADF);
            tun.fromService.add(Arrays.copyOfRange(bytes, offset, offset + count));
            return count;
        }

        /** A TUN is always writable, and readable while a sent packet waits. */
        @Override public int poll(StructPollfd[] fds, int timeoutMs) throws ErrnoException {
            boolean tuns = false;
            for (StructPollfd poll : fds) tuns |= OPEN.containsKey(poll.fd);
            if (!tuns) return super.poll(fds, timeoutMs);
            long end = System.currentTimeMillis() + Math.max(0, timeoutMs);
            synchronized (SIGNAL) {
                while (true) {
                    int ready = 0;
                    for (StructPollfd poll : fds) {
                        TunDevice tun = OPEN.get(poll.fd);
                        poll.revents = 0;
                        if (tun == null || tun.closed()) continue;
                        if ((poll.events & OsConstants.POLLIN) != 0 && !tun.toService.isEmpty()) poll.revents |= (short) OsConstants.POLLIN;
                        if ((poll.events & OsConstants.POLLOUT) != 0) poll.revents |= (short) OsConstants.POLLOUT;
                        if (poll.revents != 0) ready++;
                    }
                    long remaining = end - System.currentTimeMillis();
                    if (ready > 0 || remaining <= 0) return ready;
                    try { SIGNAL.wait(remaining); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return 0; }
                }
            }
        }
    }
}
