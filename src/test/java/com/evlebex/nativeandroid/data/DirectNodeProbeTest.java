/*
 * Tests the probe that times nodes over a network other than the VPN. Each test first makes one
 * network the only one the ConnectivityManager shadow knows. It then checks either that path()
 * refuses that network or that measure() opens a TCP connection bound to it. The capability set
 * decides which case applies, and the two tests differ in whether NOT_VPN is present.
 */
package com.evlebex.nativeandroid.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.evlebex.nativeandroid.domain.Node;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class DirectNodeProbeTest {
    private final ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);

    /**
     * Replaces every network with a single one whose capabilities are just the given ones. NOT_VPN
     * is removed first, so the network counts as a VPN unless the caller lists it.
     */
    private Network only(int... capabilities) {
        shadowOf(connectivity).clearAllNetworks();
        Network network = ShadowNetwork.newInstance(7);
        shadowOf(connectivity).addNetwork(network, null);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        for (int capability : capabilities) shadowOf(caps).addCapability(capability);
        shadowOf(connectivity).setNetworkCapabilities(network, caps);
        return network;
    }

    @Test public void onlyVpnNetworkLeavesNoDirectPath() {
        only(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Internet and validated are not enough here: without NOT_VPN, path() must fail with the
        // DIRECT_PATH_UNAVAILABLE message.
        IOException failure = assertThrows(IOException.class, () -> new DirectNodeProbe(RuntimeEnvironment.getApplication()).path());
        assertEquals("DIRECT_PATH_UNAVAILABLE", failure.getMessage());
    }

    @Test public void vlessRoundTripIsTcpConnectOverTheBoundNetwork() throws Exception {
        Network network = only(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        DirectNodeProbe probe = new DirectNodeProbe(RuntimeEnvironment.getApplication());
        DirectNodeProbe.Path path = probe.path();
        assertEquals(network, path.network());
        // Declared outside the try so the last assertion, which runs after the listener has
        // closed, can reach the same port.
        int port;
        try (ServerSocket server = new ServerSocket()) {
            server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), 0));
            port = server.getLocalPort();
            double ms = probe.measure(node(port), path);
            assertTrue(ms >= 0 && ms < 5_000);
            // Exactly one socket bound to the network shows that the connect went through that
            // network.
            assertEquals(1, shadowOf(network).boundSocketCount());
        }
        // With the listener closed, the same connect is refused, and the refusal surfaces as an
        // IOException.
        assertThrows(IOException.class, () -> probe.measure(node(port), path));
    }

    private static Node node(int port) throws Exception {
        return new Node("vless://0b5e7e5c-8f1e-4d1a-9c59-2f0e1d3c4b5a@127.0.0.2:" + port + "#probe", null, null, null, false, false, null);
    }
}
