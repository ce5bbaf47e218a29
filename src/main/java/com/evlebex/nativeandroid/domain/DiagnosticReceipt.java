/*
 * Describes one diagnostic report: its id, owner, payload digest, creation time, delivery state
 * and server-side identifiers. capture builds a LOCAL receipt with the exact payload whose SHA-256
 * it stores. withState, acknowledged and restore return new copies for each transition. validate
 * checks field formats before a receipt is used.
 */
package com.evlebex.nativeandroid.domain;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public record DiagnosticReceipt(
        String id,
        String owner,
        String hash,
        long created,
        State state,
        String serverId,
        String ticketNo) {
    /**
     * Moves LOCAL to SENDING, then to RECEIVED or UNCONFIRMED.
     */
    public enum State { LOCAL, SENDING, RECEIVED, UNCONFIRMED }
    public record Draft(DiagnosticReceipt receipt, String payload) {}

    /**
     * Owner must be 64 lowercase hex characters. Snapshot length (10–4000) is measured before
     * trimming, and any SENSITIVE match rejects it.
     */
    public static Draft capture(String owner, String snapshot) {
        if (owner == null || !owner.matches("[a-f0-9]{64}") || snapshot == null || snapshot.length() < 10 || snapshot.length() > 4_000
                || SENSITIVE.matcher(snapshot).find()) {
            throw new IllegalArgumentException("DIAGNOSTIC_CONTENT_INVALID");
        }
        // UUID text is lowercase hex, so the id matches validate's LGD- plus 32 hex characters.
        String id = "LGD-" + UUID.randomUUID().toString().replace("-", "");
        long created = System.currentTimeMillis();
        // The digest covers the header too, so changing the id or the ISO-8601 UTC time changes
        // the hash.
        String payload = "diagnosticId=" + id + "\ncapturedAt=" + Instant.ofEpochMilli(created) + "\n" + snapshot.trim();
        return new Draft(new DiagnosticReceipt(id, owner, digest(payload), created, State.LOCAL, null, null), payload);
    }

    public static String digest(String payload) {
        try {
            // SHA-256 is a required MessageDigest algorithm, so the catch only wraps a checked
            // exception.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(payload.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            for (byte value : digest) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return result.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Accepts 1–128 ASCII letters, digits, underscores or hyphens.
     */
    public static boolean serverIdentity(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{1,128}");
    }

    /**
     * An invalid ticket is dropped to null but still RECEIVED; an invalid id gives UNCONFIRMED
     * with both server fields cleared.
     */
    public DiagnosticReceipt acknowledged(String acknowledgedId, String ticket) {
        return serverIdentity(acknowledgedId)
                ? new DiagnosticReceipt(id, owner, hash, created, State.RECEIVED, acknowledgedId, serverIdentity(ticket) ? ticket : null)
                : withState(State.UNCONFIRMED);
    }

    /**
     * Server fields survive only when the target is RECEIVED; a RECEIVED copy without a valid
     * serverId fails validate.
     */
    public DiagnosticReceipt withState(State value) {
        return new DiagnosticReceipt(id, owner, hash, created, value,
                value == State.RECEIVED ? serverId : null,
                value == State.RECEIVED ? ticketNo : null);
    }

    /**
     * For receipts loaded from storage: SENDING there means the upload never finished.
     */
    public DiagnosticReceipt restore() { return state == State.SENDING ? withState(State.UNCONFIRMED) : this; }

    public String status() {
        return switch (state) {
            case LOCAL -> "仅本地生成，尚未上传";
            case SENDING -> "正在发送，等待服务端确认";
            case RECEIVED -> "服务端已收到";
            case UNCONFIRMED -> "接收状态未确认";
        };
    }

    public void validate() {
        // created and ticketNo are not checked.
        if (id == null || !id.matches("LGD-[a-f0-9]{32}") || owner == null || !owner.matches("[a-f0-9]{64}")
                || hash == null || !hash.matches("[a-f0-9]{64}") || state == null
                || state == State.RECEIVED && !serverIdentity(serverId)) throw new IllegalArgumentException("DIAGNOSTIC_RECEIPT_INVALID");
    }

    /**
     * Case-insensitive: URL schemes after a word boundary, or key names followed by optional
     * spaces and ':' or '='. "Token = abc" matches, "token abc" does not.
     */
    private static final Pattern SENSITIVE = Pattern.compile("\\b(?:https?|vless|hy2|hysteria2)://|\\b(?:password|authorization|cookie|privatekey|token|pbk)\\s*[:=]", Pattern.CASE_INSENSITIVE);
}
