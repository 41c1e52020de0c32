/*
 * Callback for a finished CAdES signature, with session, success flag and error text.
 */
package it.aruba.agimobile.listener;

import it.aruba.agimobile.core.AGISession;

public interface AGICAdESSignatureCompletionListener {

    void onCAdESSignatureCompleted(AGISession a_oAgiSession, boolean a_bSuccess, String a_sError);

}
