package it.aruba.agimobile.core;

/**
 * Stato del documento
 */
public enum AGIDocumentState {
    /**
     * Nessun documento caricato in questo momento
     */
    NoDocument,
    
    /**
     * Il documento è pronto per essere firmato tramite tavoletta grafometrica
     */
    DocumentReady,
    
    /**
     * Il documento è stato firmato con una firma grafometrica
     */
    GraphometricSignatureApplied,
    
    /**
     * Il documento è stato firmato con una firma XAdES
     */
    XAdESSignatureApplied,
    
    /**
     * Il documento è stato firmato con una firma PAdES
     */
    PAdESSignatureApplied,
    
    /**
     * Il documento è stato inviato al portale documentale
     */
    DocumentSentToDocFly,
    
    /**
     * Il documento è stato archiviato dal portale documentale e non più utilizzabile
     */
    DocumentArchivedByDocFly
}
