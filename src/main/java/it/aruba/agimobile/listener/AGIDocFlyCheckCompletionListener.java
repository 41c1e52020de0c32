/*
 * Callback for a finished DocFly check, receiving the session, success flag, check status and
 * error text.
 */
package it.aruba.agimobile.listener;

import it.aruba.agimobile.core.AGIDocFlyCheckStatus;
import it.aruba.agimobile.core.AGISession;

public interface AGIDocFlyCheckCompletionListener {

    void onDocFlyCheckCompleted(AGISession a_oAgiSession, boolean a_bSuccess, AGIDocFlyCheckStatus a_oDocFlyCheckStatus, String a_sError);

}
