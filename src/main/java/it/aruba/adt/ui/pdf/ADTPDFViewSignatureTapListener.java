package it.aruba.adt.ui.pdf;

import it.aruba.adt.ADTDocument;
import it.aruba.adt.arss.signature.ADTSignatureLocation;

/**
 * Notified when the user taps a signature location shown by an ADTPDFView.
 */
public interface ADTPDFViewSignatureTapListener
{
    void onPDFViewSignatureTap(ADTPDFView view, ADTDocument document, ADTSignatureLocation location);
}
