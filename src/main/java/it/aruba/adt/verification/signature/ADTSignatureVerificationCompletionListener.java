package it.aruba.adt.verification.signature;

import it.aruba.adt.ADTSession;

public interface ADTSignatureVerificationCompletionListener {

    /**
     * Receives the session and the outcome of the verification.
     */
    void onSignatureVerificationCompleted(ADTSession session, ADTSignatureVerificationResult result);

}
