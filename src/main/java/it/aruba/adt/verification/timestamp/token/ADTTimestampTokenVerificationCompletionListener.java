package it.aruba.adt.verification.timestamp.token;

import it.aruba.adt.ADTSession;

public interface ADTTimestampTokenVerificationCompletionListener {

    /**
     * Receives the session and the outcome of the verification.
     */
    void onTimestampTokenVerificationCompleted(ADTSession session, ADTTimestampTokenVerificationResult result);

}
