/*
 * Callback that receives the session and the result once a document status check completes.
 */
package it.aruba.adt.docfly.check;

import it.aruba.adt.ADTSession;

public interface ADTDocFlyCheckCompletionListener {

    void onDocFlyCheckCompleted(ADTSession session, ADTDocFlyCheckResult result);

}
