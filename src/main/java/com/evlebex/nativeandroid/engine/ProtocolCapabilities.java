/*
 * Builds a fixed-format capability report for a node, exposing its requested fingerprint only
 * after filtering it and deriving the browser ClientHello flag from ClientHelloProfile.
 */
package com.evlebex.nativeandroid.engine;

import com.evlebex.nativeandroid.domain.Node;

import java.io.IOException;

/** User-visible native protocol capability report. */
public final class ProtocolCapabilities {
    public static final String REALITY_PROFILE = "evlebex-tls13-x25519-aead-v2";
    public static final String REALITY_WIRE_VERSION = "1.1.0";
    private ProtocolCapabilities() { }

    /** Returns only a safe-looking ClientHello profile request, otherwise a redaction marker. */
    public static String fingerprintRequest(Node node) {
        // Prefers the "fp" parameter, then "fingerprint"; a null node yields an empty value.
        String value = node == null ? "" : node.parameters.getOrDefault("fp", node.parameters.getOrDefault("fingerprint", ""));
        // Up to 32 letters, digits, underscores or hyphens pass through unchanged; anything longer
        // or containing other characters becomes "[redacted]".
        return value.matches("[a-zA-Z0-9_-]{0,32}") ? value : "[redacted]";
    }

    public static String report(Node node) {
        String effective;
        // A node whose profile request throws IOException is reported as "unsupported", which
        // keeps the browser flag false.
        try { effective = node == null ? "native" : ClientHelloProfile.request(node); } catch (IOException e) { effective = "unsupported"; }
        boolean browser = node != null && "reality".equals(node.parameters.get("security"))
                && "chrome120-classic".equals(effective);
        return "core=evlebex-original\n"
                + "realityProfile=" + REALITY_PROFILE + "\n"
                + "realityWireVersion=" + REALITY_WIRE_VERSION + "\n"
                + "requestedFingerprint=" + fingerprintRequest(node) + "\n"
                + "browserClientHelloImplemented=" + (browser ? "true" : "false") + "\n"
                + "wholeBrowserEmulation=false\n"
                + "browserClientHelloProfile=" + (browser ? "chrome120-classic" : "none") + "\n"
                + "ECH=GREASE-only; postQuantum=false\n"
                + "TLS=1.3; X25519; AES128-GCM/SHA256; AES256-GCM/SHA384; "
                + "ChaCha20-Poly1305/SHA256; Ed25519 server authentication";
    }
}
