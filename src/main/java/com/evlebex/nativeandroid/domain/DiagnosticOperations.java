/*
 * Uploads a captured diagnostic draft and records its receipt around the request. send first
 * checks that the payload still matches the receipt. It persists a SENDING copy and reports it to
 * the listener, then posts the payload. It maps the reply or failure to RECEIVED or UNCONFIRMED
 * and persists the result, returning it with an error code.
 */
package com.evlebex.nativeandroid.domain;

import java.util.function.Consumer;

public final class DiagnosticOperations {
    private DiagnosticOperations() {}

    public interface Persistence { void save(DiagnosticReceipt receipt) throws Exception; }
    public interface Sender { Ack post(String payload) throws Exception; }

    public record Ack(String id, String ticketNo) {}
    /**
     * error is null on success; saved is false when the final receipt could not be stored.
     */
    public record Outcome(DiagnosticReceipt receipt, boolean saved, String error) {}

    /**
     * Failures in the checks, the first save or the listener propagate before any request is made.
     */
    public static Outcome send(
            DiagnosticReceipt.Draft draft,
            Sender sender,
            Persistence persistence,
            Consumer<DiagnosticReceipt> changed) throws Exception {
        DiagnosticReceipt initial = draft.receipt();
        initial.validate();
        // Length, header and digest together reject any payload that differs from the one captured
        // with this receipt.
        if (initial.state() != DiagnosticReceipt.State.LOCAL
                || draft.payload().length() > 5_000
                || !draft.payload().startsWith("diagnosticId=" + initial.id() + "\n")
                || !DiagnosticReceipt.digest(draft.payload()).equals(initial.hash())) {
            throw new IllegalArgumentException("DIAGNOSTIC_SNAPSHOT_CHANGED");
        }
        // SENDING is stored before the request, so an interrupted upload is found later as SENDING
        // and restore turns it into UNCONFIRMED.
        DiagnosticReceipt current = initial.withState(DiagnosticReceipt.State.SENDING);
        persistence.save(current);
        changed.accept(current);
        String error = null;
        try {
            Ack ack = sender.post(draft.payload());
            // An acknowledgement with an invalid id comes back UNCONFIRMED, which this check
            // reports as ACK_ID_MISSING.
            current = current.acknowledged(ack.id(), ack.ticketNo());
            if (current.state() != DiagnosticReceipt.State.RECEIVED) error = "ACK_ID_MISSING";
        } catch (Exception requestError) {
            // Any exception, including a null Ack, counts as unconfirmed because the server may
            // still have received it.
            current = current.withState(DiagnosticReceipt.State.UNCONFIRMED);
            error = "REQUEST_UNCONFIRMED";
        }
        try {
            persistence.save(current);
            return new Outcome(current, true, error);
        } catch (Exception saveError) {
            return new Outcome(current, false, "HISTORY_UNSAVED");
        }
    }
}
