package com.evlebex.nativeandroid.engine;

import java.io.Closeable;
import java.io.IOException;

/**
 * One UDP relay transport in which each datagram is labelled with its destination or sender as a
 * UdpAddress.
 */
public interface UdpSession extends Closeable {
    /**
     * Sends one SOCKS UDP relay packet to its destination.
     *
     * @param payload UDP payload
     * @param address UDP destination
     * @throws Exception if transport fails
     */
    void sendTo(byte[] payload, UdpAddress address) throws Exception;

    /**
     * Receives one destination-labelled SOCKS UDP relay packet.
     *
     * @return received datagram
     * @throws Exception if transport fails
     */
    Datagram receiveFrom() throws Exception;

    /**
     * Applies one receive timeout.
     *
     * @param milliseconds receive timeout in milliseconds
     * @throws IOException if the transport rejects timeout
     */
    void timeout(int milliseconds) throws IOException;

    /**
     * Closes the SOCKS UDP transport.
     */
    @Override
    void close();

    record Datagram(byte[] payload, UdpAddress address) {
        /**
         * Builds one datagram, rejecting a missing or oversized payload and a missing address.
         *
         * @param payload UDP payload
         * @param address UDP sender
         */
        public Datagram {
            // 65507 is the largest IPv4 UDP payload: 65535 minus a 20-byte IP header and an 8-byte
            // UDP header. An empty payload is allowed.
            if (payload == null || payload.length > 65507 || address == null)
                throw new IllegalArgumentException("UDP_DATAGRAM");
        }
    }
}
