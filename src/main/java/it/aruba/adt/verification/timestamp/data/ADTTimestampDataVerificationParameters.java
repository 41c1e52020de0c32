package it.aruba.adt.verification.timestamp.data;

import it.aruba.adt.ADTDocument;
import it.aruba.adt.verification.ADTVerificationParameters;

/**
 * Parameters of the verification of a timestamped data file (.tsd).
 */
public class ADTTimestampDataVerificationParameters extends ADTVerificationParameters
{
    // The .tsd document to verify
    public ADTDocument document;
}
