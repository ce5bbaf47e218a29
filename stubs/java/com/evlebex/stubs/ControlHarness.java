// Test-side: starts a run behind the entrance check. It puts into a running GuardStore a ControlAPI
// made with the public (SecureVault, BoundedHttp.Opener) constructor, whose opener sends
// https://ControlServer.HOST/… to the stand-in on 127.0.0.1 and trusts its certificate, with that
// origin marked verified (reflection on ControlAPI's private origin and verifiedUntil). The app's
// plain transport (BoundedHttp's default opener, which GeoRepository's download uses) reaches the
// same host through a JVM-wide http(s) handler, which refuses every host off this machine.
package com.evlebex.stubs;

import com.evlebex.nativeandroid.GuardStore;
import com.evlebex.nativeandroid.data.ControlAPI;
import com.evlebex.nativeandroid.data.SecureVault;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class ControlHarness {
    private ControlHarness() { }
    /** Hold the JDK's own handlers: made before the JVM-wide handler is set. */
    private static final URL DEFAULT = url("https://127.0.0.1/"), DEFAULT_HTTP = url("http://127.0.0.1/");
    private static volatile ControlServer routed;

    public static ControlAPI install(GuardStore store, ControlServer server) throws Exception {
        ControlAPI api = api((SecureVault) field(GuardStore.class, "vault").get(store), server);
        field(GuardStore.class, "api").set(store, api);
        return api;
    }

    /** A ControlAPI over this vault whose verified origin is the stand-in. */
    public static ControlAPI api(SecureVault vault, ControlServer server) throws Exception {
        ControlAPI api = new ControlAPI(vault, endpoint -> open(server, endpoint.toURL()));
        field(ControlAPI.class, "origin").set(api, URI.create("https://" + ControlServer.HOST));
        field(ControlAPI.class, "verifiedUntil").set(api, Instant.now().plus(Duration.ofDays(1)));
        routed = server;
        try {
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") && !protocol.equals("http") ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws IOException { return openConnection(u, null); }
                @Override protected URLConnection openConnection(URL u, Proxy p) throws IOException { return route(u, p); }
            });
        } catch (Error alreadySet) { /* set by an earlier test of this JVM: it reads routed */ }
        return api;
    }

    /**
     * The JVM-wide handler: https://HOST/… to the stand-in, loopback literals to the JDK's own
     * handlers, and anything else refused before any lookup, so that the app's other clients (the
     * update check's own ControlAPI probing the real entrance candidates) send nothing off this machine.
     */
    private static URLConnection route(URL u, Proxy p) throws IOException {
        ControlServer server = routed;
        if (server != null && u.getProtocol().equals("https") && ControlServer.HOST.equals(u.getHost())) return open(server, u);
        if (!u.getHost().matches("127(\\.[0-9]{1,3}){3}|\\[::1\\]|localhost")) throw new IOException("OFF_MACHINE: " + u.getHost());
        URL own = new URL(u.getProtocol().equals("https") ? DEFAULT : DEFAULT_HTTP, u.toString());
        return p == null ? own.openConnection() : own.openConnection(p);
    }

    /** https://HOST/… (default port only) to the stand-in's 127.0.0.1:port, trusting its certificate alone. */
    static HttpsURLConnection open(ControlServer server, URL endpoint) throws IOException {
        if (!ControlServer.HOST.equals(endpoint.getHost()) || endpoint.getPort() != -1) throw new IOException("NOT_THE_STAND_IN: " + endpoint.getHost());
        HttpsURLConnection connection = (HttpsURLConnection) new URL(DEFAULT, "https://127.0.0.1:" + server.port() + endpoint.getFile()).openConnection();
        try {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType()); trusted.load(null, null); trusted.setCertificateEntry("control", server.certificate);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()); trust.init(trusted);
            SSLContext tls = SSLContext.getInstance("TLS"); tls.init(null, trust.getTrustManagers(), null);
            connection.setSSLSocketFactory(tls.getSocketFactory());
        } catch (Exception e) { throw new IOException(e); }
        connection.setHostnameVerifier((host, session) -> host.equals("127.0.0.1"));
        return new Patchable(connection);
    }

    private static Field field(Class<?> type, String name) throws Exception { Field field = type.getDeclaredField(name); field.setAccessible(true); return field; }
    private static URL url(String value) { try { return new URL(value); } catch (MalformedURLException e) { throw new IllegalArgumentException(e); } }

    /**
     * The JDK's HttpURLConnection refuses PATCH, which Android's accepts: PATCH goes out as POST
     * with X-HTTP-Method-Override, which the stand-in honours. Forwards what data/BoundedHttp calls.
     */
    private static final class Patchable extends HttpsURLConnection {
        private final HttpsURLConnection d;
        Patchable(HttpsURLConnection d) { super(d.getURL()); this.d = d; }
        @Override public void setRequestMethod(String method) throws ProtocolException { if (!method.equals("PATCH")) d.setRequestMethod(method); else { d.setRequestMethod("POST"); d.setRequestProperty("X-HTTP-Method-Override", "PATCH"); } }
        @Override public void setInstanceFollowRedirects(boolean value) { d.setInstanceFollowRedirects(value); }
        @Override public void setUseCaches(boolean value) { d.setUseCaches(value); }
        @Override public void setConnectTimeout(int value) { d.setConnectTimeout(value); }
        @Override public void setReadTimeout(int value) { d.setReadTimeout(value); }
        @Override public void setRequestProperty(String key, String value) { d.setRequestProperty(key, value); }
        @Override public void setDoOutput(boolean value) { d.setDoOutput(value); }
        @Override public void setFixedLengthStreamingMode(int length) { d.setFixedLengthStreamingMode(length); }
        @Override public OutputStream getOutputStream() throws IOException { return d.getOutputStream(); }
        @Override public int getResponseCode() throws IOException { return d.getResponseCode(); }
        @Override public long getContentLengthLong() { return d.getContentLengthLong(); }
        @Override public InputStream getInputStream() throws IOException { return d.getInputStream(); }
        @Override public InputStream getErrorStream() { return d.getErrorStream(); }
        @Override public Map<String, List<String>> getHeaderFields() { return d.getHeaderFields(); }
        @Override public String getContentType() { return d.getContentType(); }
        @Override public void connect() throws IOException { d.connect(); }
        @Override public void disconnect() { d.disconnect(); }
        @Override public boolean usingProxy() { return d.usingProxy(); }
        @Override public String getCipherSuite() { return d.getCipherSuite(); }
        @Override public Certificate[] getLocalCertificates() { return d.getLocalCertificates(); }
        @Override public Certificate[] getServerCertificates() throws javax.net.ssl.SSLPeerUnverifiedException { return d.getServerCertificates(); }
    }
}
