/*
 * Keeps a time estimate supplied by the server and builds a TLS socket factory whose
 * server-certificate check validates chains at that time instead of the device wall clock. accept
 * stores an issued/expires window together with the elapsedRealtime reading at which it arrived.
 * now extrapolates from that reading with the monotonic clock and returns null once the window is
 * stale or expired. The factory's server check calls now on every handshake, so until accept has
 * succeeded every connection made through the factory fails. The factory is built once and cached
 * under the object's lock.
 */
package com.evlebex.nativeandroid.data;

import android.os.SystemClock;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

final class ServiceClock {
    /**
     * Written under the lock in accept but read without locking in now(); volatile makes the
     * newest anchor visible there.
     */
    private volatile Anchor anchor;
    /**
     * Cached after the first successful build and guarded by the synchronized socketFactory
     * method.
     */
    private SSLSocketFactory socketFactory;

    /**
     * Example: issued 12:00:00 and received at 50 000 ms; a call at elapsedRealtime 170 000 gives
     * elapsed 120 000 and returns 12:02:00, provided that is still before expires.
     */
    Instant now() {
        Anchor current = anchor;
        if (current == null) {
            return null;
        }
        long elapsed = SystemClock.elapsedRealtime() - current.received();
        // Negative spans and spans of ten minutes or more both reject the anchor, so accept must
        // run again within that window for now() to stay non-null.
        if (elapsed < 0 || elapsed >= 600000L) {
            return null;
        }
        Instant value = current.issued().plusMillis(elapsed);
        // Reaching expires exactly also yields null.
        return value.isBefore(current.expires()) ? value : null;
    }

    /**
     * sent and received must be elapsedRealtime readings, because now() subtracts received from
     * that clock. Example: sent 1000 and received 1800 give an 800 ms round trip, so issued must
     * be more than 800 ms before expires. Round trips that are negative or over 3000 ms are
     * rejected.
     */
    synchronized void accept(Instant issued, Instant expires, long sent, long received) throws GeneralSecurityException {
        long roundTrip = received - sent;
        if (roundTrip < 0 || roundTrip > 3000L
            || !issued.plusMillis(roundTrip).isBefore(expires)) {
            throw new GeneralSecurityException("CLOCK_CHALLENGE_TIMEOUT");
        }
        // A response whose receive time is older than the stored one is dropped without error, so
        // a late reply cannot replace a newer anchor; an equal time replaces it.
        if (anchor == null || received >= anchor.received()) {
            anchor = new Anchor(issued, expires, received);
        }
    }

    /**
     * Any setup failure is wrapped in IOException and leaves the cache null, so the next call
     * tries again.
     */
    synchronized SSLSocketFactory socketFactory() throws IOException {
        if (socketFactory != null) {
            return socketFactory;
        }

        try {
            KeyStore system = KeyStore.getInstance("AndroidCAStore");
            system.load(null);
            Set<TrustAnchor> anchors = new HashSet<>();
            Enumeration<String> aliases = system.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Only aliases with the "system:" prefix are kept, which leaves out user-added CA
                // certificates in the Android store.
                if (alias.startsWith("system:")) {
                    Certificate certificate = system.getCertificate(alias);
                    if (certificate instanceof X509Certificate trusted) {
                        anchors.add(new TrustAnchor(trusted, null));
                    }
                }
            }

            SSLContext context = SSLContext.getInstance("TLS");
            // Passing no key managers means the client presents no certificate. Client checks
            // always throw.
            context.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    throw new CertificateException("CLIENT_CERTIFICATE_UNEXPECTED");
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    Instant now = now();
                    // Fails the handshake when no server time is available or the chain or auth
                    // type is empty.
                    if (now == null || chain == null || chain.length == 0 || authType == null || authType.isEmpty()) {
                        throw new CertificateException("CONTROL_CERTIFICATE");
                    }
                    try {
                        X509CertSelector target = new X509CertSelector();
                        target.setCertificate(chain[0]);
                        // The leaf must equal chain[0], must be an end-entity certificate (-2),
                        // and must carry the TLS server-authentication extended key usage.
                        target.setBasicConstraints(-2);
                        target.setExtendedKeyUsage(Set.of("1.3.6.1.5.5.7.3.1"));
                        PKIXBuilderParameters parameters = new PKIXBuilderParameters(anchors, target);
                        // Validity periods are checked against the server-derived time, so the
                        // device's wall clock does not affect the outcome.
                        parameters.setDate(Date.from(now));
                        parameters.setRevocationEnabled(false);
                        // The peer's own chain is the only source of intermediates; the PKIX
                        // builder picks whichever of them lead to a system anchor.
                        parameters.addCertStore(CertStore.getInstance(
                            "Collection",
                            new CollectionCertStoreParameters(Arrays.asList(chain))
                        ));
                        CertPathBuilder.getInstance("PKIX").build(parameters);
                    } catch (GeneralSecurityException | IOException exception) {
                        throw new CertificateException("CONTROL_CERTIFICATE", exception);
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return anchors.stream().map(TrustAnchor::getTrustedCert).toArray(X509Certificate[]::new);
                }
            }}, null);
            socketFactory = context.getSocketFactory();
            return socketFactory;
        } catch (GeneralSecurityException exception) {
            throw new IOException("CONTROL_TLS_SETUP", exception);
        }
    }

    private record Anchor(Instant issued, Instant expires, long received) {
    }
}
