/*
 * Callback interface that hands back the session and outcome of a graphometric signature
 * operation.
 */
package it.aruba.adt.graphometric;

import it.aruba.adt.ADTSession;

public interface ADTGraphometricSignatureCompletionListener
{
    void onGraphometricSignatureCompleted(ADTSession oSession, ADTGraphometricSignatureResult oResult);
}
