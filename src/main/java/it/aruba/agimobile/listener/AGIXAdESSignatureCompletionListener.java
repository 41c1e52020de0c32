/*
 * Callback for a finished XAdES signature, with session, success flag and error text.
 */
package it.aruba.agimobile.listener;

import it.aruba.agimobile.core.AGISession;

public interface AGIXAdESSignatureCompletionListener {

    void onXAdESSignatureCompleted(AGISession a_oAgiSession, boolean a_bSuccess, String a_sError);

}
