package it.aruba.agimobile.core;

/**
 * Tipo del documento
 */
public enum AGIDocumentType {
    /**
     * Documento PDF
     */
    Pdf,
    
    /**
     * Documento XML
     */
    Xml,
    
    /**
     * Tipo generico, sconosciuto
     */
    Generic,
    
    /**
     * Tipo sconosciuto
     */
    Unknown
}
