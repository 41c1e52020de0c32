package it.aruba.agimobile.core;

/**
 * Obblighi rispetto alle modifiche possibili sul documento dopo l'inserimento di una certa 
 * firma. Dopo l'applicazione non sarà possibile cambiare il proprio policy
 * 
 */
public enum AGISignatureLock {
    /**
     * Comportamento di default
     */
    LockDefault,
    
    /**
     * Non sono ammesse modifiche di alcun tipo sul documento (nemmeno ad altre firme)
     */
    LockAllowNoModifications,
    
    /**
     * Sono ammesse approvazioni di campi al documento ma non altre modifiche
     */
    LockAllowFillingForms,
    
    /**
     * Sono ammesse modifiche al documento che non riguardino campi già approvati
     */
    LockAllowFormModifications
}
