// Test-side: a VPN node server, the real package (Debian's v2ray 4.34, /usr/bin/v2ray): a VLESS
// inbound with TLS on 127.0.0.x and a freedom outbound. All nodes share one self-signed certificate
// (made with openssl, for IP 127.0.0.2 and 127.0.0.3); trust() makes it the JVM's default trust,
// which the app's VLESS client uses. v2ray's access log is kept, to tell what went through a node.
package com.evlebex.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class V2rayNode implements AutoCloseable {
    private static File certificates;
    public final String host, id = UUID.randomUUID().toString();
    public final int port;
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final Process process;

    public V2rayNode(String host) throws Exception {
        this.host = host;
        File dir = certificates();
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName(host))) { port = free.getLocalPort(); }
        File config = new File(dir, host + "-" + port + ".json");
        Files.writeString(config.toPath(), "{\"log\":{\"loglevel\":\"warning\",\"access\":\"\"},\"inbounds\":[{\"listen\":\"" + host + "\",\"port\":" + port
                + ",\"protocol\":\"vless\",\"settings\":{\"clients\":[{\"id\":\"" + id + "\"}],\"decryption\":\"none\"},\"streamSettings\":{\"network\":\"tcp\",\"security\":\"tls\","
                + "\"tlsSettings\":{\"certificates\":[{\"certificateFile\":\"" + dir + "/cert.pem\",\"keyFile\":\"" + dir + "/key.pem\"}]}}}],\"outbounds\":[{\"protocol\":\"freedom\"}]}");
        process = new ProcessBuilder("v2ray", "-config", config.getPath()).redirectErrorStream(true).start();
        // A test that fails before its close() must not leave the node running after the JVM.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null; ) log.add(line);
            } catch (Exception ignored) { }
        }, "v2ray-log");
        reader.setDaemon(true);
        reader.start();
        for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(50)) {
            try (Socket probe = new Socket()) { probe.connect(new InetSocketAddress(host, port), 200); break; }
            catch (Exception notYet) { if (!process.isAlive() || System.currentTimeMillis() > end) throw new IllegalStateException("v2ray did not start: " + log); }
        }
    }

    /** The node as the catalogue lists it. */
    public String link(String name) { return "vless://" + id + "@" + host + ":" + port + "?security=tls&type=tcp&encryption=none#" + java.net.URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"); }

    /**
     * Whether the node carried a connection to this destination, as v2ray logs it (e.g. "tcp:127.0.0.1:7"). v2ray writes
     * its access log from a queue of its own, so the line may come after the connection's data: this waits up to 3 s for it.
     */
    public boolean carried(String destination) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 3_000; System.currentTimeMillis() < end; Thread.sleep(50))
            if (log.stream().anyMatch(line -> line.contains("accepted " + destination))) return true;
        return false;
    }

    @Override public void close() throws InterruptedException { process.destroy(); process.waitFor(); }

    private static synchronized File certificates() throws Exception {
        if (certificates != null) return certificates;
        File dir = Files.createTempDirectory("v2ray-node").toFile();
        Process openssl = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:prime256v1", "-nodes",
                "-keyout", dir + "/key.pem", "-out", dir + "/cert.pem", "-days", "2", "-subj", "/CN=node",
                "-addext", "subjectAltName=IP:127.0.0.2,IP:127.0.0.3").redirectErrorStream(true).start();
        openssl.getInputStream().readAllBytes();
        if (openssl.waitFor() != 0) throw new IllegalStateException("openssl failed");
        return certificates = dir;
    }

    /** Makes the nodes' certificate the JVM's default trust (SSLContext.setDefault). */
    public static void trust() throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        try (InputStream pem = new FileInputStream(new File(certificates(), "cert.pem"))) {
            trusted.setCertificateEntry("node", CertificateFactory.getInstance("X.509").generateCertificate(pem));
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        factory.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(null, factory.getTrustManagers(), null);
        SSLContext.setDefault(context);
    }
}
