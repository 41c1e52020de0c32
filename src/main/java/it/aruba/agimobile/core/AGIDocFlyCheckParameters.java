package it.aruba.agimobile.core;

/**
 * Parametri per il controllo dello stato del salvataggio di un file su un portale documentale
 */
public class AGIDocFlyCheckParameters {
    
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
}
