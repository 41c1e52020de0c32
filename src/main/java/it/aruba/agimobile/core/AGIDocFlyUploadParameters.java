package it.aruba.agimobile.core;

/**
 * Parametri del file da archiviare sulla destinazione documentale
 */
public class AGIDocFlyUploadParameters {
    
    /**
     * Username
     */
    public String username;
    
    /**
     * Password
     */
    public String password;
    
    /**
     * URL del servizio web
     */
    public String webServiceUrl = null;
    
    /**
     * Archivio 
     */
    public String archive;
    
    /**
     * Classe di documento
     */
    public String documentClassName;
    
    /**
     * ID assegnato alla sessione di invio
     */
    public String documentId;
    
    /**
     * Dati IPDV del file
     */
    public String ipdvData;
    
    /**
     * Destinazione documentale 
     */
    public String destination;
    
    /**
     * Nome del file
     */
    public String fileName;
}
