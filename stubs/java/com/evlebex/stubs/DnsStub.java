// Test-side stand-in for the public DNS servers that the engine names (1.1.1.1, 8.8.8.8 proxied;
// 223.5.5.5 direct): a UDP responder on port 53 of one of those addresses, which the test's network
// namespace puts on loopback. It answers the root NS query (the health probe) with one NS record, an
// A query with its own fixed address (so a reply tells which server answered), and anything else
// with no records; it keeps the names it was asked.
package com.evlebex.stubs;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DnsStub implements AutoCloseable {
    public final List<String> asked = new CopyOnWriteArrayList<>();
    private final DatagramSocket socket;

    /** Answers on server:53, every A query with answer. */
    public DnsStub(String server, String answer) throws Exception {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(server), 53));
        byte[] address = InetAddress.getByName(answer).getAddress();
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[4096];
            while (!socket.isClosed()) try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] reply = reply(buffer, packet.getLength(), address);
                if (reply != null) socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (Exception ignored) { }
        }, "dns-stub-" + server);
        thread.setDaemon(true);
        thread.start();
    }

    private byte[] reply(byte[] query, int length, byte[] address) {
        // Header (12 bytes), then one question: labels up to the zero byte, type, class.
        int end = 12;
        StringBuilder name = new StringBuilder();
        while (end < length && query[end] != 0) { name.append(name.length() > 0 ? "." : "").append(new String(query, end + 1, query[end], StandardCharsets.US_ASCII)); end += query[end] + 1; }
        if (end + 5 > length) return null;
        int type = ((query[end + 1] & 0xff) << 8) | (query[end + 2] & 0xff);
        asked.add(name.toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean ns = type == 2 && name.length() == 0, a = type == 1;
        out.write(query, 0, 2);
        out.writeBytes(new byte[]{(byte) 0x81, (byte) 0x80, 0, 1, 0, (byte) (ns || a ? 1 : 0), 0, 0, 0, 0});
        out.write(query, 12, end + 5 - 12);
        // Answer: the question's name (pointer to offset 12), type, class IN, TTL 300, data.
        byte[] data = ns ? new byte[]{1, 'a', 12, 'r', 'o', 'o', 't', '-', 's', 'e', 'r', 'v', 'e', 'r', 's', 3, 'n', 'e', 't', 0} : address;
        if (ns || a) {
            out.writeBytes(new byte[]{(byte) 0xc0, 12, 0, (byte) type, 0, 1, 0, 0, 1, 44, 0, (byte) data.length});
            out.writeBytes(data);
        }
        return out.toByteArray();
    }

    @Override public void close() { socket.close(); }
}
