package it.aruba.agimobile.core;

/**
 * Status del controllo di elaborazione di un file sul portale documentale
 */
public enum AGIDocFlyCheckStatus {
    /**
     * Il controllo è fallito. Nessuna informazione riguardo lo status del processing è 
     * disponibile
     */
    CheckFailed,
    
    /**
     * Il file specificato non è stato ancora processato
     */
    FileNotProcessedYet,
    
    /**
     * Il file specificato non è stato processato correttamente
     */
    FileProcessingErrorOccured,
    
    /**
     * Il file specificato è stato processato ma non ancora archiviato. E' presente quindi sul contesto 
     * temporaneo del portale documentale ma non ancora in quello definitivo
     */
    FileProcessedButNotArchivedYet,
    
    /**
     * Il file specificato è stato completamente archiviato nella destinazione
     * definitiva
     */
    FileArchived
}
