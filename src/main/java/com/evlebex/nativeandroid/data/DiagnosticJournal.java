/*
 * Stores diagnostic receipts as a JSON array under the vault key "diagnostic-receipts". all()
 * parses and validates the whole array. history filters it by owner, and save upserts by id, sorts
 * newest first and keeps 16. The synchronized methods serialize this read-modify-write on one
 * instance. The static acknowledge and reconcile methods update a receipt from server ticket JSON
 * and never touch storage.
 */
package com.evlebex.nativeandroid.data;

import com.evlebex.nativeandroid.domain.DiagnosticReceipt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Persists diagnostic receipts in the vault, capped at 16 entries. */
public final class DiagnosticJournal {
    private final SecureVault vault;
    public DiagnosticJournal(SecureVault vault) { this.vault = vault; }
    /**
     * A missing key yields an empty list. Oversized text, more than 16 entries, a missing field or
     * a failed validate throws, which makes the whole history unreadable rather than skipping the
     * bad entry.
     */
    private List<DiagnosticReceipt> all() throws Exception {
        String raw = vault.read("diagnostic-receipts");
        if (raw == null) return new ArrayList<>();
        if (raw.length() > 65_536) throw new IOException("DIAGNOSTIC_HISTORY_SIZE");
        var document = new JSONArray(raw);
        if (document.length() > 16) throw new IOException("DIAGNOSTIC_HISTORY_SIZE");
        var values = new ArrayList<DiagnosticReceipt>();
        for (int index = 0; index < document.length(); index++) {
            var object = document.getJSONObject(index);
            DiagnosticReceipt.State state;
            // A state name that is not an enum constant becomes UNCONFIRMED instead of failing the
            // load.
            try { state = DiagnosticReceipt.State.valueOf(object.getString("state")); }
            catch (IllegalArgumentException unknown) { state = DiagnosticReceipt.State.UNCONFIRMED; }
            var receipt = new DiagnosticReceipt(
                    object.getString("id"), object.getString("owner"), object.getString("hash"),
                    object.getLong("created"), state, text(object, "serverId"), text(object, "ticketNo"));
            receipt.validate();
            values.add(receipt.restore());
        }
        return values;
    }

    /** Returns the value under key when it is a string, otherwise null. */
    private static String text(JSONObject object, String key) {
        Object value = object.opt(key);
        // A non-string value, such as the number 42 under "ticketNo", reads as null rather than
        // "42".
        return value instanceof String raw ? raw : null;
    }
    public synchronized List<DiagnosticReceipt> history(String owner) throws Exception {
        // Owner matching is exact and case-sensitive. The result is an immutable list, newest
        // first.
        var values = all(); values.removeIf(value -> !value.owner().equals(owner));
        values.sort(Comparator.comparingLong(DiagnosticReceipt::created).reversed());
        return List.copyOf(values);
    }
    public synchronized void save(DiagnosticReceipt receipt) throws Exception {
        // Validating before loading means an invalid receipt fails without rewriting the stored
        // list. Dropping the same id first makes save a replace-or-insert.
        receipt.validate(); var values = all(); values.removeIf(value -> value.id().equals(receipt.id()));
        values.add(receipt); values.sort(Comparator.comparingLong(DiagnosticReceipt::created).reversed());
        var document = new JSONArray();
        // With 16 stored and one new receipt, the oldest of the 17 by created time is dropped,
        // which can be the new receipt itself.
        for (DiagnosticReceipt value : values.subList(0, Math.min(16, values.size()))) {
            document.put(new JSONObject().put("id", value.id()).put("owner", value.owner())
                    .put("hash", value.hash()).put("created", value.created()).put("state", value.state().name())
                    .put("serverId", value.serverId()).put("ticketNo", value.ticketNo()));
        }
        vault.write("diagnostic-receipts", document.toString());
    }

    /** Applies the ticket's id and number to the receipt; missing fields are passed as null. */
    public static DiagnosticReceipt acknowledge(DiagnosticReceipt receipt, JSONObject body) {
        return receipt.acknowledged(text(body, "id"), text(body, "ticketNo"));
    }

    /** Returns the receipt as received when a ticket message carries its exact content, else unconfirmed. */
    public static DiagnosticReceipt reconcile(DiagnosticReceipt receipt, JSONArray tickets) throws Exception {
        // Tickets and messages that are not JSON objects are skipped. A message matches only if
        // its content is at most 5000 characters, starts with "diagnosticId=<id>" and a newline,
        // and hashes to the stored hash. A match counts only when acknowledging with that ticket
        // yields RECEIVED; otherwise the scan continues.
        for (int i = 0; i < tickets.length(); i++) {
            var ticket = tickets.optJSONObject(i);
            if (ticket == null) continue;
            var messages = ticket.optJSONArray("messages");
            if (messages == null) continue;
            for (int j = 0; j < messages.length(); j++) {
                var message = messages.optJSONObject(j);
                if (message == null) continue;
                var content = text(message, "content");
                if (content != null && content.length() <= 5000
                        && content.startsWith("diagnosticId=" + receipt.id() + "\n")
                        && DiagnosticReceipt.digest(content).equals(receipt.hash())) {
                    var confirmed = acknowledge(receipt, ticket);
                    if (confirmed.state() == DiagnosticReceipt.State.RECEIVED) return confirmed;
                }
            }
        }
        // A receipt that was RECEIVED is still downgraded when no ticket in this list carries its
        // content.
        return receipt.withState(DiagnosticReceipt.State.UNCONFIRMED);
    }
}
