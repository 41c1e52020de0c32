/*
 * Callback for a tap on a signature location in an AGIPDFView, receiving the view and that
 * location.
 */
package it.aruba.agimobile.listener;

import it.aruba.agimobile.core.AGIPDFView;
import it.aruba.agimobile.core.AGISignatureLocation;

public interface AGISignatureTapListener {

    void onSignatureTap(final AGIPDFView a_oAGIPDFView, final AGISignatureLocation a_oSignatureLocationAtPoint);

}
