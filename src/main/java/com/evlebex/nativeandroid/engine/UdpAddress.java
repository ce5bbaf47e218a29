package com.evlebex.nativeandroid.engine;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Address types are 1 for a 4-byte IPv4 address, 3 for a 16-byte IPv6 address and 2 for a hostname
 * of 1 to 255 ASCII bytes. Instances cannot be changed after construction.
 */
public final class UdpAddress {
    private final byte[] bytes;
    public final int type;
    public final int port;

    /**
     * Builds an address from raw SOCKS bytes.
     *
     * @param bytes raw address bytes
     * @param type SOCKS address type
     * @param port UDP port
     * @throws IOException if the bytes or type are invalid
     */
    public UdpAddress(byte[] bytes, int type, int port) throws IOException {
        // Port 0 is rejected. A length that does not match its type, such as 16 bytes with type 1,
        // also fails here.
        if (bytes == null || port < 1 || port > 65535 || (type != 1 || bytes.length != 4) && (type != 3 || bytes.length != 16) && (type != 2 || bytes.length <= 0 || bytes.length > 255))
            throw new IOException("UDP_ADDRESS");
        // Hostnames must be visible ASCII without ':', '[' or ']'. This way wire() output never
        // looks like an IPv6 literal, and it parses back to the same address.
        if (type == 2) for (byte c : bytes) {
            char ch = (char) (c & 255);
            if (ch <= 32 || ch >= 127 || c == ':' || c == '[' || c == ']')
                throw new IOException("UDP_ADDRESS");
        }
        // The array is copied so later changes by the caller cannot alter this address.
        this.bytes = bytes.clone();
        this.type = type;
        this.port = port;
    }

    /**
     * Builds an address from a socket-layer address.
     *
     * @param host socket-layer address
     * @param port UDP port
     * @return SOCKS UDP address
     * @throws IOException if no SOCKS address type fits the host
     */
    public static UdpAddress from(InetAddress host, int port) throws IOException {
        byte[] bytes = host.getAddress();
        // getAddress() gives 4 bytes for IPv4 and 16 for IPv6, so any length other than 4 is taken
        // as type 3.
        return new UdpAddress(bytes, bytes.length == 4 ? 1 : 3, port);
    }

    /**
     * Parses one SOCKS UDP wire address.
     *
     * @param wire SOCKS UDP wire address
     * @return normalized address
     * @throws IOException if the address is malformed
     */
    public static UdpAddress parse(String wire) throws IOException {
        if (wire == null || wire.length() > 2048 || wire.chars().anyMatch(c -> c < 33 || c > 126))
            throw new IOException("UDP_ADDRESS");
        // The last colon splits off the port, because IPv6 hosts contain colons. A separator at
        // index 0 means the host is empty.
        int separator = wire.lastIndexOf(':');
        // Five digits always fit in an int. The constructor rejects 0 and values above 65535, such
        // as 99999.
        if (separator < 1 || !wire.substring(separator + 1).matches("[0-9]{1,5}"))
            throw new IOException("UDP_ADDRESS");
        int port = Integer.parseInt(wire.substring(separator + 1));
        String host = wire.substring(0, separator);
        // An IPv6 literal must be bracketed: "[::1]:53" is accepted and "::1:53" is rejected.
        if (host.startsWith("[") && host.endsWith("]"))
            host = host.substring(1, host.length() - 1);
        else if (host.indexOf(':') >= 0)
            throw new IOException("UDP_ADDRESS");
        if (host.indexOf(':') >= 0) {
            // Only hex digits, colons and dots reach getByName, so it parses a literal rather than
            // looking up a name. An invalid literal fails there with UnknownHostException, which
            // is an IOException.
            if (!host.matches("[0-9a-fA-F:.]+"))
                throw new IOException("UDP_ADDRESS");
            return from(InetAddress.getByName(host), port);
        }
        if (host.matches("[0-9.]+")) {
            // The -1 limit keeps trailing empty parts, so "1.2.3.4." gives five parts and is
            // rejected.
            String[] parts = host.split("\\.", -1);
            if (parts.length != 4)
                throw new IOException("UDP_ADDRESS");
            byte[] bytes = new byte[4];
            for (int i = 0; i < 4; i++) {
                if (!parts[i].matches("[0-9]{1,3}"))
                    throw new IOException("UDP_ADDRESS");
                // Leading zeros are read as decimal, so "010" becomes 10.
                int item = Integer.parseInt(parts[i]);
                if (item > 255)
                    throw new IOException("UDP_ADDRESS");
                bytes[i] = (byte) item;
            }
            return new UdpAddress(bytes, 1, port);
        }
        // Everything else is a hostname, e.g. "example.com:53", and the constructor checks it.
        return new UdpAddress(host.getBytes(StandardCharsets.US_ASCII), 2, port);
    }

    /**
     * Returns a defensive copy of raw SOCKS address bytes.
     *
     * @return address bytes
     */
    public byte[] bytes() {
        return bytes.clone();
    }

    /**
     * Returns the host form without port or brackets.
     *
     * @return host text
     * @throws IOException if decoding fails
     */
    public String host() throws IOException {
        return type == 2 ? new String(bytes, StandardCharsets.US_ASCII) : InetAddress.getByAddress(bytes).getHostAddress();
    }

    /**
     * Returns one SOCKS UDP wire address.
     *
     * @return SOCKS UDP wire address
     * @throws IOException if decoding fails
     */
    public String wire() throws IOException {
        String host = host();
        // Only IPv6 is bracketed, so parse accepts the result. For example, "[::1]:53" comes back
        // as "[0:0:0:0:0:0:0:1]:53".
        return (type == 3 ? "[" + host + "]" : host) + ":" + port;
    }

    /**
     * Returns a socket-layer address when this target is numeric.
     *
     * @return socket-layer address
     * @throws IOException if this is a hostname target
     */
    public InetSocketAddress socketAddress() throws IOException {
        // Hostnames are never resolved here; the caller has to resolve them first.
        if (type == 2)
            throw new IOException("UDP_NUMERIC_ADDRESS_REQUIRED");
        return new InetSocketAddress(InetAddress.getByAddress(bytes), port);
    }

    @Override
    public boolean equals(Object value) {
        // Hostnames compare by exact bytes, so "Example.com" and "example.com" are unequal.
        return value instanceof UdpAddress address && type == address.type && port == address.port && Arrays.equals(bytes, address.bytes);
    }

    @Override
    public int hashCode() {
        return (type * 31 + port) * 31 + Arrays.hashCode(bytes);
    }
}
