package it.aruba.agimobile.core;

import android.content.Context;
import android.view.ViewGroup;

import it.aruba.adt.ADTDocument;
import it.aruba.adt.arss.signature.ADTSignatureLocation;
import it.aruba.adt.internal.ListenerSet;
import it.aruba.adt.internal.pdfviewer.PDFView;
import it.aruba.adt.ui.pdf.ADTPDFView;
import it.aruba.adt.ui.pdf.ADTPDFViewSignatureTapListener;
import it.aruba.agimobile.listener.AGISignatureTapListener;

/**
 * Visualizzatore di documenti PDF.
 * L'oggetto contiene un oggetto sotto-stante {@link PDFView}
 *
 */
public class AGIPDFView extends ViewGroup implements ADTPDFViewSignatureTapListener {
    
    private ADTPDFView m_oADTView;
    private ListenerSet<AGISignatureTapListener> m_oSignatureTapListeners;
    
    /**
     * Taps on the inner ADTPDFView are forwarded to AGISignatureTapListener instances as
     * AGISignatureLocation wrappers.
     */
    public AGIPDFView(Context ctx) {
        super(ctx);
        m_oADTView = new ADTPDFView(ctx);
        m_oADTView.addSignatureTapListener(this);
        addView(m_oADTView);
        m_oSignatureTapListeners = new ListenerSet<AGISignatureTapListener>();
    }
    
    /**
     * Aggiunge un listener per gli eventi di tap su campi nel documento
     * @param listener 
     */
    public void addSignatureTapListener(AGISignatureTapListener listener) {
        m_oSignatureTapListeners.addListener(listener);
    }
    
    /**
     * Rimuove un listener per gli eventi di tap su campi nel documento
     * @param listener 
     */
    public void removeSignatureTapListener(AGISignatureTapListener listener) {
        m_oSignatureTapListeners.removeListener(listener);
    }
    
    /**
     * Setta il documento da visualizzare.
     * Se null non mostra niente
     * @param session 
     */
    public void setSession(AGISession session) {
        // A null session clears the displayed document instead of keeping the previous one.
        if (session == null) {
            m_oADTView.setDocument(null);
            return;
        }
        m_oADTView.setDocument(session._internalADTDocument());
    }
    
    /**
     * Ritorna il documento impostato tramite {@link #setSession}
     */
    public AGISession session() {
        ADTDocument dc = m_oADTView.document();
        if (dc == null) {
            return null;
        }
        // Maps back through the document's own session, so the result follows whatever document
        // the inner view holds.
        return dc.session()._internalAGISession();
    }
    
    /**
     * Mostra una pagina del documento
     * @param index indice 0-based
     */
    public void setCurrentPage(int index) {
        m_oADTView.setCurrentPage(index);
    }
    
    /**
     * Implementazione interna
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        m_oADTView.layout(0, 0, right - left, bottom - top);
    }
    
    /**
     * Implementazione interna
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size follows the inner view, which is measured with the same specs before its size
        // is copied.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        m_oADTView.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(m_oADTView.getMeasuredWidth(), m_oADTView.getMeasuredHeight());
    }
    
    /**
     * Implementazione interna
     */
    @Override
    public void onPDFViewSignatureTap(ADTPDFView view, ADTDocument document, ADTSignatureLocation location) {
        // With no listeners, returns before allocating a wrapper.
        if (m_oSignatureTapListeners.isEmpty()) {
            return;
        }
        // The listener method is named by a string and must match AGISignatureTapListener.
        m_oSignatureTapListeners.invokeMethodOnAllListeners(
                "onSignatureTap", 
                this, 
                new AGISignatureLocation(location));
    }
    
    /**
     * Ritorna la view interna
     * @return
     */
    public ADTPDFView getADTPDFView(){
        // Gives direct access to the inner view. A document set there is also what session()
        // reports.
        return m_oADTView;
    }
    
    /**
     * Ritorna la view di visualizzazione pdf interna {@link PDFView}
     * @return
     */
    public PDFView getPDFView(){
        return m_oADTView.getPdfView();
    }
}
