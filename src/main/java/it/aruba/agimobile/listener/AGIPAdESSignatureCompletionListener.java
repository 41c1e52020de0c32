/*
 * Callback for a finished PAdES signature, receiving the session, signature location, success flag
 * and error text.
 */
package it.aruba.agimobile.listener;

import it.aruba.agimobile.core.AGISession;
import it.aruba.agimobile.core.AGISignatureLocation;

public interface AGIPAdESSignatureCompletionListener {

    void onPAdESSignatureCompleted(AGISession a_oAgiSession, AGISignatureLocation a_oAgiSignatureLocation, boolean a_bSuccess, String a_sError);

}
