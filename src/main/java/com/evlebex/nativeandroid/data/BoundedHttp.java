/*
 * Request helper whose public fetch overloads require an https URI without user info or fragment.
 * They fill in defaults: a plain URL connection, then an always-active flag. clockChallenge
 * accepts only one exact plain-HTTP health URL and opens it without a proxy. Every request ends in
 * perform, which turns off redirects and caching and reads the reply in 16 KiB chunks. Between
 * chunks it checks a byte cap, a 90-second overall deadline and cancellation.
 */
package com.evlebex.nativeandroid.data;

import com.evlebex.nativeandroid.domain.EntranceTrust;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/** Small HTTPS client with deliberate redirect and body-size limits. */
public final class BoundedHttp {
    private BoundedHttp() { }
    /**
     * Called after each chunk with the bytes read so far and the Content-Length, which is -1 when
     * the server sent none.
     */
    public interface Progress { void update(long transferred, long expected); }
    /**
     * The opener only builds the connection; limits, timeouts and headers are still applied by
     * perform.
     */
    public interface Opener { HttpsURLConnection open(URI endpoint) throws IOException; }
    public record Reply(int status, byte[] bytes, Map<String, List<String>> headers, String contentType) {
        public String text() { return new String(bytes, StandardCharsets.UTF_8); }
    }
    public static Reply fetch(URI endpoint, String method, byte[] body, Map<String, String> headers,
            int maximumBytes, int timeoutMilliseconds, Progress progress) throws IOException {
        // This cast runs only after the full overload has checked the scheme, so it only sees
        // https URIs.
        return fetch(endpoint, method, body, headers, maximumBytes, timeoutMilliseconds, progress,
                candidate -> (HttpsURLConnection) candidate.toURL().openConnection());
    }
    public static Reply fetch(URI endpoint, String method, byte[] body, Map<String, String> headers,
            int maximumBytes, int timeoutMilliseconds, Progress progress, Opener opener) throws IOException {
        return fetch(endpoint, method, body, headers, maximumBytes, timeoutMilliseconds, progress, opener, () -> true);
    }
    public static Reply fetch(URI endpoint, String method, byte[] body, Map<String, String> headers,
            int maximumBytes, int timeoutMilliseconds, Progress progress, Opener opener,
            BooleanSupplier active) throws IOException {
        if (!"https".equals(endpoint.getScheme()) || endpoint.getUserInfo() != null
                || endpoint.getFragment() != null) throw new IOException("HTTP_ORIGIN");
        return perform(opener.open(endpoint), method, body, headers, maximumBytes,
                timeoutMilliseconds, progress, active);
    }

    /**
     * Sends a direct, proxy-free GET to the fixed entrance health endpoint.
     *
     * @param endpoint exact entrance health request
     * @param timeoutMilliseconds upper connection and read time
     * @param active reports whether the request should continue
     * @return bounded plaintext reply
     * @throws IOException when the origin, protocol, timeout, or size is invalid
     */
    static Reply clockChallenge(URI endpoint, int timeoutMilliseconds,
            BooleanSupplier active) throws IOException {
        // Passes only for http on a host in EntranceTrust.SEEDS with no explicit port. The query
        // must be exactly "nonce=" plus 64 lowercase hex digits. An uppercase digit, an extra
        // parameter or ":80" all give CLOCK_ORIGIN.
        if (!"http".equals(endpoint.getScheme())
                || !EntranceTrust.SEEDS.contains(endpoint.getHost()) || endpoint.getPort() != -1
                || endpoint.getUserInfo() != null || endpoint.getFragment() != null
                || !"/api/client/v4/domain-health".equals(endpoint.getRawPath())
                || endpoint.getRawQuery() == null
                || !endpoint.getRawQuery().matches("nonce=[a-f0-9]{64}")) {
            throw new IOException("CLOCK_ORIGIN");
        }
        HttpURLConnection connection =
                (HttpURLConnection) endpoint.toURL().openConnection(Proxy.NO_PROXY);
        // The reply is capped at 16384 bytes, and no progress callback is used.
        return perform(connection, "GET", null, Map.of("Cache-Control", "no-store"),
                16384, timeoutMilliseconds, null, active);
    }

    private static Reply perform(HttpURLConnection connection, String method, byte[] body,
            Map<String, String> headers, int maximumBytes, int timeoutMilliseconds,
            Progress progress, BooleanSupplier active) throws IOException {
        // Redirects are not followed, so a 3xx comes back as a Reply with its status and headers.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(timeoutMilliseconds);
        connection.setReadTimeout(timeoutMilliseconds);
        connection.setRequestMethod(method);
        // Asking for identity encoding keeps the byte cap and the Content-Length in terms of the
        // same raw bytes.
        connection.setRequestProperty("Accept-Encoding", "identity");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // This fixed 90-second budget is separate from timeoutMilliseconds, which limits each
        // connect or read on its own. The budget is only checked between chunks.
        long deadlineNanos = System.nanoTime() + 90_000_000_000L;
        try {
            // Cancellation is checked before sending and again once the status arrives, so a
            // cancelled request never reads its body.
            if (!active.getAsBoolean()) throw new InterruptedIOException("HTTP_CANCELLED");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                try (var output = connection.getOutputStream()) { output.write(body); }
            }
            int status = connection.getResponseCode();
            if (!active.getAsBoolean()) throw new InterruptedIOException("HTTP_CANCELLED");
            long expected = connection.getContentLengthLong();
            // A declared length over the cap fails at once. An unknown length (-1) passes, and the
            // loop below enforces the cap.
            if (expected > maximumBytes) throw new IOException("HTTP_SIZE");
            try (var input = status < 400
                    ? connection.getInputStream() : connection.getErrorStream()) {
                var buffer = new ByteArrayOutputStream();
                if (input != null) {
                    byte[] chunk = new byte[16384];
                    int count;
                    while ((count = input.read(chunk)) != -1) {
                        if (Thread.currentThread().isInterrupted()
                                || !active.getAsBoolean()) throw new InterruptedIOException();
                        if (System.nanoTime() > deadlineNanos) throw new IOException("HTTP_DEADLINE");
                        // Subtracting in long arithmetic avoids int overflow. With a cap of 16384,
                        // 10000 bytes buffered and an 8000-byte chunk, 10000 > 8384, so it throws
                        // before writing. A body of exactly the cap is accepted.
                        if (buffer.size() > (long) maximumBytes - count) throw new IOException("HTTP_SIZE");
                        buffer.write(chunk, 0, count);
                        if (progress != null) progress.update(buffer.size(), expected);
                    }
                }
                return new Reply(status, buffer.toByteArray(), connection.getHeaderFields(),
                        connection.getContentType());
            }
        } finally {
            // Runs on every path, including cancellation and size errors.
            connection.disconnect();
        }
    }
}
