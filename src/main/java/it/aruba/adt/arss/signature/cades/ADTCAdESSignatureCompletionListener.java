/*
 * Callback that receives the session and the result when a CAdES signing operation completes.
 */
package it.aruba.adt.arss.signature.cades;

import it.aruba.adt.ADTSession;

public interface ADTCAdESSignatureCompletionListener {

    void onCAdESSignatureCompleted(ADTSession session, ADTCAdESSignatureResult result);

}
