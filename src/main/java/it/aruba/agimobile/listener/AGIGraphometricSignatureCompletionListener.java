/*
 * Callback for a finished graphometric signature, receiving the session, signature location,
 * success flag and error text.
 */
package it.aruba.agimobile.listener;

import it.aruba.agimobile.core.AGISession;
import it.aruba.agimobile.core.AGISignatureLocation;

public interface AGIGraphometricSignatureCompletionListener {
    void onGraphometricSignatureCompleted(AGISession a_oAgiSession, AGISignatureLocation a_oAgiSignatureLocation, boolean a_bSuccess, String a_sError);

}
