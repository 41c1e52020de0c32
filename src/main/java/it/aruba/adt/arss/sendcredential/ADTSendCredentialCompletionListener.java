/*
 * Callback that receives the session and the outcome once a credential-sending operation finishes.
 */
package it.aruba.adt.arss.sendcredential;

import it.aruba.adt.ADTSession;

public interface ADTSendCredentialCompletionListener {

    void onSendCredentialCompleted(ADTSession session, ADTSendCredentialResult result);

}
