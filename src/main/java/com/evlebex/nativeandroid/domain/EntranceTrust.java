/*
 * Checks signed domain-health responses against a fixed Ed25519 trust root, builds the list of
 * candidate entrance hosts, and pins profile URLs to a verified origin. Every public verify or
 * verifyChallenge overload ends in the private verify. That method checks identity fields and host
 * shapes, then the signature over Health.canonical, then the time window, and finally the caller's
 * minimum generations; the first failure throws a GeneralSecurityException with a short code.
 * quote and array produce the JSON text whose UTF-8 bytes are signed, so their output must stay
 * byte-for-byte stable.
 */
package com.evlebex.nativeandroid.domain;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/** 固定 trust root 的健康响应验签、候选域名生成与 profile 源站绑定。 */
public final class EntranceTrust {
    public static final String KEY_ID = "client-control-2026-08-ba2da1c8aa010038";
    public static final List<String> SEEDS = List.of("entrance-seed-one.example", "entrance-seed-two.example");

    private static final String KEY = "IkiMOODehpciPf7u5OY8D_QM5KuX90_pKtwTHJNARmY";

    /**
     * Parsed health response fields; signature is base64url text checked against canonical(nonce)
     * under keyId.
     */
    public record Health(
            String host,
            String status,
            int generation,
            List<String> domains,
            int eternalGeneration,
            List<String> eternalDomains,
            String issuedAt,
            String expiresAt,
            String keyId,
            String signature) {
        public byte[] canonical() {
            return canonical(null);
        }

        /**
         * Writes fields in a fixed order with no spaces. A null nonce selects the v3 contract
         * without a nonce field, and a non-null nonce selects v4 with the nonce appended last, so
         * a v3 signature cannot satisfy a challenge.
         */
        public byte[] canonical(String nonce) {
            String contract = nonce == null ? "lgring-domain-health-v3" : "lgring-domain-health-v4";
            StringBuilder sb = new StringBuilder();
            sb.append("{\"contract\":").append(quote(contract));
            sb.append(",\"host\":").append(quote(host));
            sb.append(",\"status\":").append(quote(status));
            sb.append(",\"generation\":").append(generation);
            sb.append(",\"domains\":").append(array(domains));
            sb.append(",\"eternalGeneration\":").append(eternalGeneration);
            sb.append(",\"eternalDomains\":").append(array(eternalDomains));
            sb.append(",\"issuedAt\":").append(quote(issuedAt));
            sb.append(",\"expiresAt\":").append(quote(expiresAt));
            sb.append(",\"keyId\":").append(quote(keyId));
            if (nonce != null) sb.append(",\"nonce\":").append(quote(nonce));
            sb.append("}");
            return sb.toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * Accepts exactly 20 lowercase hex characters, a dot, and one listed TLD; uppercase letters,
     * subdomains or other TLDs fail.
     */
    public static boolean contractHost(String host) {
        return host != null && host.matches("[a-f0-9]{20}\\.(xyz|shop|online|live|com|casa|best|cam|click)");
    }

    /**
     * Uses the embedded base64url key and KEY_ID, with no nonce.
     */
    public static void verify(Health health, String resolvedAuthority, int minTouch, int minEternal, Instant now)
            throws GeneralSecurityException {
        verify(health, resolvedAuthority, minTouch, minEternal, now,
                Base64.getUrlDecoder().decode(KEY), KEY_ID);
    }

    public static void verifyChallenge(Health health, String resolvedAuthority, int minTouch, int minEternal,
                                       String nonce, String expectedNonce, Instant now)
            throws GeneralSecurityException {
        verifyChallenge(health, resolvedAuthority, minTouch, minEternal, nonce, expectedNonce, now,
                Base64.getUrlDecoder().decode(KEY), KEY_ID);
    }

    public static void verifyChallenge(Health health, String resolvedAuthority, int minTouch, int minEternal,
                                       String nonce, String expectedNonce, Instant now,
                                       byte[] trustedKey, String trustedKeyId)
            throws GeneralSecurityException {
        // The nonce must be 64 lowercase hex characters and equal to the one the caller issued;
        // only then is it passed down, where it also changes the signed bytes.
        if (!nonce.matches("[a-f0-9]{64}") || !nonce.equals(expectedNonce)) {
            throw new GeneralSecurityException("HEALTH_NONCE");
        }
        verify(health, resolvedAuthority, minTouch, minEternal, now, trustedKey, trustedKeyId, nonce);
    }

    public static void verify(Health health, String resolvedAuthority, int minTouch, int minEternal,
                              Instant now, PublicKey trustedKey, String trustedKeyId)
            throws GeneralSecurityException {
        // A 44-byte X.509 encoding of an Ed25519 key is a 12-byte header followed by the raw
        // 32-byte key, which is the only part kept.
        byte[] encoded = trustedKey.getEncoded();
        if (encoded == null || encoded.length != 44) throw new GeneralSecurityException("HEALTH_KEY");
        verify(health, resolvedAuthority, minTouch, minEternal, now,
                Arrays.copyOfRange(encoded, 12, 44), trustedKeyId);
    }

    public static void verify(Health health, String resolvedAuthority, int minTouch, int minEternal,
                              Instant now, byte[] trustedKey, String trustedKeyId)
            throws GeneralSecurityException {
        verify(health, resolvedAuthority, minTouch, minEternal, now, trustedKey,
                trustedKeyId, null);
    }

    /**
     * Cheap identity and shape checks run first, then the signature, then time, then rollback. A
     * HEALTH_ROLLBACK code therefore means the response was authentic and current but older than
     * the caller's minimums.
     */
    private static void verify(Health health, String resolvedAuthority, int minTouch, int minEternal,
                               Instant now, byte[] trustedKey, String trustedKeyId,
                               String nonce)
            throws GeneralSecurityException {
        if (!contractHost(resolvedAuthority)
                || !resolvedAuthority.equals(health.host)
                || !health.status.equals("ok")
                || !trustedKeyId.equals(health.keyId)
                || health.generation < 0
                || health.eternalGeneration < 0
                || health.domains.size() > 16 || health.eternalDomains.size() > 16) {
            throw new GeneralSecurityException("HEALTH_IDENTITY");
        }
        for (List<String> group : List.of(health.domains, health.eternalDomains)) {
            for (String item : group) {
                // Entries may carry a suffix after '@'; only the part before the first '@' must be
                // a contract host, so "abc…@x" is checked as "abc…".
                if (!contractHost(item.split("@", -1)[0])) {
                    throw new GeneralSecurityException("HEALTH_DOMAIN");
                }
            }
        }
        try {
            // Bad base64 from the decoder surfaces as IllegalArgumentException and is mapped to
            // HEALTH_FORMAT below.
            if (!Ed25519Verifier.verify(trustedKey, health.canonical(nonce),
                    Base64.getUrlDecoder().decode(health.signature))) {
                throw new GeneralSecurityException("HEALTH_SIGNATURE");
            }
            Instant issuedAt = Instant.parse(health.issuedAt), expiresAt = Instant.parse(health.expiresAt);
            // Tolerates issuedAt up to 60 seconds in the future, and requires expiresAt after both
            // now and issuedAt within 600 seconds of issuance. For example, a validity of 601
            // seconds fails, and so does expiresAt equal to now.
            if (issuedAt.isAfter(now.plusSeconds(60)) || !expiresAt.isAfter(now) || !expiresAt.isAfter(issuedAt)
                    || java.time.Duration.between(issuedAt, expiresAt).getSeconds() > 600) {
                throw new GeneralSecurityException("HEALTH_EXPIRED");
            }
        } catch (IllegalArgumentException | java.time.format.DateTimeParseException rejected) {
            throw new GeneralSecurityException("HEALTH_FORMAT");
        }
        if (health.generation < minTouch || health.eternalGeneration < minEternal) {
            throw new GeneralSecurityException("HEALTH_ROLLBACK");
        }
    }

    /**
     * Parses profileValue and returns it only when it stays on allowedOrigin's https contract host
     * and port (both −1 when absent). The path must be under /api/client/v1/profile/, already
     * normalised, and free of user info, fragment, trailing slash, ".." and backslashes. A syntax
     * error from URI.create becomes PROFILE_ORIGIN as well.
     */
    public static URI profile(String profileValue, URI allowedOrigin) throws GeneralSecurityException {
        try {
            URI profileUri = URI.create(profileValue);
            if (!"https".equals(allowedOrigin.getScheme()) || !contractHost(allowedOrigin.getHost())
                    || !"https".equals(profileUri.getScheme()) || !allowedOrigin.getHost().equals(profileUri.getHost())
                    || allowedOrigin.getPort() != profileUri.getPort() || profileUri.getUserInfo() != null
                    || profileUri.getFragment() != null || !profileUri.getPath().startsWith("/api/client/v1/profile/")
                    || profileUri.getPath().endsWith("/") || !profileUri.normalize().equals(profileUri)
                    || profileUri.getPath().contains("..") || profileUri.getPath().contains("\\")) {
                throw new GeneralSecurityException("PROFILE_ORIGIN");
            }
            return profileUri;
        } catch (IllegalArgumentException rejected) {
            throw new GeneralSecurityException("PROFILE_ORIGIN");
        }
    }

    /** 本地 seed 加上按年、月与代数推导出的候选域名。 */
    public static List<String> candidates(int generation, Instant now) {
        // Insertion-ordered set: seeds come first, and repeated hosts keep their first position.
        LinkedHashSet<String> candidates = new LinkedHashSet<>(SEEDS);
        // Year and month are taken at a fixed +08:00 offset, so near a month boundary they can
        // differ from UTC.
        ZonedDateTime china = now.atZone(ZoneOffset.ofHours(8));
        ZonedDateTime previous = china.minusMonths(1);
        // Five labels: this and last year, this and last month, and the generation clamped to at
        // least 1. In January the previous-month label uses the prior year and month 12.
        List<String> labels = List.of("exampley" + china.getYear() + "1",
                "exampley" + (china.getYear() - 1) + "1",
                String.format(Locale.ROOT, "examplem%04d%02d1", china.getYear(), china.getMonthValue()),
                String.format(Locale.ROOT, "examplem%04d%02d1", previous.getYear(), previous.getMonthValue()),
                "examplegen" + Math.max(1, generation));
        // TLD-major order yields at most two seeds plus 7 × 5 hashed hosts.
        for (String tld : List.of("casa", "best", "cam", "xyz", "shop", "click", "com")) {
            for (String label : labels) candidates.add(ContractHash.label(label) + "." + tld);
        }
        return new ArrayList<>(candidates);
    }

    /**
     * Produces a JSON array of quoted strings with no spaces; an empty list gives "[]".
     */
    private static String array(List<String> values) {
        return "[" + String.join(",", values.stream().map(EntranceTrust::quote).toArray(String[]::new)) + "]";
    }

    /** 按 JSON 规则转义字符串，用于生成签名的规范字节。 */
    public static String quote(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            switch (character) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    if (character < 0x20) {
                        out.append(String.format(Locale.ROOT, "\\u%04x", (int) character));
                    } else {
                        out.append(character);
                    }
                }
            }
        }
        return out.append('"').toString();
    }

    private EntranceTrust() {}
}
