package it.aruba.adt.verification.signature;

import it.aruba.adt.ADTDocument;
import it.aruba.adt.verification.ADTVerificationParameters;

/**
 * Parameters of a signature verification.
 */
public class ADTSignatureVerificationParameters extends ADTVerificationParameters
{
    // The signed document to verify
    public ADTDocument document;

    // Verification date (epoch milliseconds as text), or null/empty for the current time
    public String verificationDate = null;

    // Set this to true to verify nested envelopes too
    public boolean recursive = false;
}
