/*
 * Outcome of a graphometric signature operation, carrying the resulting document and the location
 * used on top of the common result.
 */
package it.aruba.adt.graphometric;

import it.aruba.adt.ADTDocument;
import it.aruba.adt.arss.signature.ADTSignatureLocation;
import it.aruba.adt.common.ADTOperationResult;

public class ADTGraphometricSignatureResult extends ADTOperationResult
{
    public ADTDocument document;

    public ADTSignatureLocation location;
}
