package it.aruba.agimobile.core;

import it.aruba.adt.arss.signature.ADTSignatureLocation;

/**
 * Contiene informazioni su una locazione in un documento PDF
 */
public class AGISignatureLocation {
    
    private ADTSignatureLocation m_oLocation;
    
    /**
     * Package-private: instances are built inside this package, for example by AGIPDFView on a
     * tap.
     */
    AGISignatureLocation(ADTSignatureLocation l) {
        m_oLocation = l;
    }
    
    ADTSignatureLocation _internalADTSignatureLocation() {
        return m_oLocation;
    }
    
    /**
     * ID alfanumerico della locazione
     */
    public String id() {
        return m_oLocation.id();
    }
    
    /**
     * Tipo della locazione
     */
    public enum Type {
        
        /**
         * Placeholder: il campo è tecnicamente vuoto ma limita una zona particolare della pagina 
         * all'interno del quale può essere apposta soltanto una certa firma 
         */
        Placeholder,
        
        /**
         * Campo vuoto che può contenere qualsiasi firma
         */
        EmptyField,
        
        /**
         * Campo che su può firmare ma che contiene già una firma
         */
        Signature
    }
    
    /**
     * Tipo della locazione
     */
    public Type type() {
        // Only Placeholder and Signature are mapped explicitly; every other value becomes
        // EmptyField. A null type throws NullPointerException in the switch.
        switch (m_oLocation.type()) {
            case Placeholder:
                return Type.Placeholder;
            case Signature:
                return Type.Signature;
        }
        
        return Type.EmptyField;
    }
    
    /**
     * Indice della pagina su cui è presente questa locazione
     */
    public int pageIndex() {
        // AGIPAdESSignatureParameters documents its pageIndex as 0-based.
        return m_oLocation.pageIndex();
    }
    
    /**
     * Coordinata X del primo angolo in basso a sinistra
     */
    public double left() {
        // Values are passed through unchanged. AGIPAdESSignatureParameters points here for its
        // left, bottom, width and height.
        return m_oLocation.left();
    }
    
    /**
     * Coordinata Y del primo angolo in basso a sinistra
     */
    public double bottom() {
        return m_oLocation.bottom();
    }
    
    /**
     * Larghezza della locazione
     */
    public double width() {
        return m_oLocation.width();
    }
    
    /**
     * Altezza della locazione
     */
    public double height() {
        return m_oLocation.height();
    }
    
    /**
     * Larghezza della pagina
     */
    public double pageWidth() {
        return m_oLocation.pageWidth();
    }
    
    /**
     * Altezza della pagina
     */
    public double pageHeight() {
        return m_oLocation.pageHeight();
    }
}
