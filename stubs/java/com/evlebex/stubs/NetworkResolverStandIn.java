// Test-side stand-in for the device's per-network DNS. Robolectric's ShadowNetwork leaves
// Network.getAllByName/getByName to the framework, which calls libcore's
// InetAddress.getAllByNameOnNet/getByNameOnNet, absent on the JVM (NoSuchMethodError); the same
// lookup backs Network.openConnection (its Dns) and getSocketFactory().createSocket(host, port).
// This shadow keeps ShadowNetwork's socket binding and resolves through the JVM's resolver (inside
// the test's network namespace, its DNS stub). Use with @Config(shadows = NetworkResolverStandIn.class).
package com.evlebex.stubs;

import android.net.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

import java.net.InetAddress;
import java.net.UnknownHostException;

@Implements(Network.class)
public class NetworkResolverStandIn extends ShadowNetwork {
    @Implementation protected InetAddress[] getAllByName(String host) throws UnknownHostException { return InetAddress.getAllByName(host); }
    @Implementation protected InetAddress getByName(String host) throws UnknownHostException { return InetAddress.getByName(host); }
}
