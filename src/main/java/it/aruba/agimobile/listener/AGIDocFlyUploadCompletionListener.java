/*
 * Callback for a finished DocFly upload, with session, success flag and error text.
 */
package it.aruba.agimobile.listener;

import it.aruba.agimobile.core.AGISession;

public interface AGIDocFlyUploadCompletionListener {

    void onDocFlyUploadCompleted(AGISession a_oAgiSession, boolean a_bSuccess, String a_sError);

}
