package it.aruba.adt.verification.timestamp.token;

import it.aruba.adt.ADTDocument;
import it.aruba.adt.verification.ADTVerificationParameters;

/**
 * Parameters of the verification of a timestamp token or response (.tst, .tsr).
 */
public class ADTTimestampTokenVerificationParameters extends ADTVerificationParameters
{
    // The timestamp document to verify
    public ADTDocument document;

    // The document the timestamp was made for
    public ADTDocument originalDocument;
}
