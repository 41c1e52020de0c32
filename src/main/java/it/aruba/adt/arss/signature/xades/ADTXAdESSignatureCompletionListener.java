/*
 * Callback that receives the session and the result when an XAdES signing operation completes.
 */
package it.aruba.adt.arss.signature.xades;

import it.aruba.adt.ADTSession;

public interface ADTXAdESSignatureCompletionListener {

    void onXAdESSignatureCompleted(ADTSession session, ADTXAdESSignatureResult result);

}
