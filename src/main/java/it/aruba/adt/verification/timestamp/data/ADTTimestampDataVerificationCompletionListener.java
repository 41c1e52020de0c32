package it.aruba.adt.verification.timestamp.data;

import it.aruba.adt.ADTSession;

public interface ADTTimestampDataVerificationCompletionListener {

    /**
     * Receives the session and the outcome of the verification.
     */
    void onTimestampDataVerificationCompleted(ADTSession session, ADTTimestampDataVerificationResult result);

}
