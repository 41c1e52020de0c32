package it.aruba.agimobile.core;

import android.content.Context;
import android.view.ViewGroup;

import it.aruba.adt.graphometric.ADTGraphometricData;
import it.aruba.adt.graphometric.ui.ADTGraphometricCanvas;
import it.aruba.adt.graphometric.ui.ADTSignatureDeviceType;

/**
 * Area per l'acquisizione (lato UI) dei dati grafometrici.
 * Utilizzare {@link #capture()} per ottenere i dati attualmente disegnati dall'utente.
 *
 */
public class AGIGraphometricCanvas extends ViewGroup {
   
    private ADTGraphometricCanvas m_oCanvas;
    
    /**
     * Wraps a single ADTGraphometricCanvas child and sizes itself to it. The aspect ratio and
     * device type are passed through unchanged.
     */
    public AGIGraphometricCanvas(
            Context ctx,
            double aspectRatio,
            AGISignatureDeviceType signatureDevice) {
        
        super(ctx);
        
        // Huawei is the fallback when no case matches. signatureDevice must not be null, because
        // switching on a null enum throws NullPointerException.
        ADTSignatureDeviceType adtSignatureDevice = ADTSignatureDeviceType.Huawei;
        switch (signatureDevice) {
        case Huawei:
            adtSignatureDevice = ADTSignatureDeviceType.Huawei;
            break;
            
        case Samsung:
            adtSignatureDevice = ADTSignatureDeviceType.Samsung;
            break;
        }
        
        m_oCanvas = new ADTGraphometricCanvas(ctx, aspectRatio, adtSignatureDevice);
        addView(m_oCanvas);
    }
    
    /**
     * Implementazione interna
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if(m_oCanvas == null){
            return;
        }
        m_oCanvas.layout(l,t,r,b);
    }
    
    /**
     * Implementazione interna
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The wrapper takes the child's measured size, so the child is measured with the same
        // specs first.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        m_oCanvas.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(m_oCanvas.getMeasuredWidth(), m_oCanvas.getMeasuredHeight());
    }
    
    /**
     * Reinizializza il canvas e toglie qualsiasi cosa sia stata disegnata sopra
     */
    public void clear() {
        if(m_oCanvas == null){
            return;
        }
        m_oCanvas.clear();
    }
    
    /**
     * Acquisisce (lettere X e Y) ciò che l'utente ha disegnato sul canvas. 
     * @return Se <code>null</code> si è verificato un errore o il canvas non è disponibile.
     * Altrimenti i dati acquisiti, pronti per essere scritti sul documento.
     */
    public AGIGraphometricData capture() {
        if(m_oCanvas == null){
            return null;
        }
        
        // A null capture from the inner canvas is returned as null rather than wrapped.
        ADTGraphometricData data = m_oCanvas.capture();
        if (data == null) {
            return null;
        }
        
        return new AGIGraphometricData(data);
    }
}
