/*
 * Callback that receives the session and the result when a PAdES signing operation completes.
 */
package it.aruba.adt.arss.signature.pades;

import it.aruba.adt.ADTSession;

public interface ADTPAdESSignatureCompletionListener {

    void onPAdESSignatureCompleted(ADTSession session, ADTPAdESSignatureResult result);

}
