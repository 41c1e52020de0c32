package it.aruba.agimobile.core;

import android.graphics.Bitmap;

/**
 * Parametri necessari per la generazione di una firma PAdES
 * 
 */
public class AGIPAdESSignatureParameters extends AGIRSSServiceParameters {
    
    /**
     * Pagina che conterrà la firma. Indice 0-based numerico
     */
    public int pageIndex;
    
    /**
     * Vedere {@link AGISignatureLocation#left()} per informazioni su come calcolare il valore
     */
    public double left;
    
    /**
     * Vedere {@link AGISignatureLocation#bottom()} per informazioni su come calcolare il valore
     */
    public double bottom;
    
    /**
     * Vedere {@link AGISignatureLocation#width()} per informazioni su come calcolare il valore
     */
    public double width;
    
    /**
     * Vedere {@link AGISignatureLocation#height()} per informazioni su come calcolare il valore
     */
    public double height;
    
    /**
     * Rappresentazione grafica della firma. Può essere <code>null</code>
     */
    public Bitmap appearanceImage = null;
    
    /**
     * Testo della firma. Può essere <code>null</code>
     */
    public String appearanceText = null;
    
    /**
     * Informazioni per l'appearance
     */
    public AGISignatureInfo signatureInfo = null;
}
