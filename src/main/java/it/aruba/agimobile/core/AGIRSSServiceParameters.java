package it.aruba.agimobile.core;

/**
 * Parametri d'accesso per un servizio di tipo CSS
 */
public class AGIRSSServiceParameters {
    
    /**
     * Url del web service di tipo CSS
     */
    public String webServiceUrl = null;
    
    /**
     * Tipo di autenticazione: kerberos oppure LDAP
     */
    public String typeOTPAuth = null;
    
    /**
     * Dominio dell'utente nel caso di login tramite LDAP
     */
    public String delegatedDomain = null;
    
    /**
     * Username
     */
    public String username = null;
    
    /**
     * Password
     */
    public String password = null;
    
    /**
     * Password OTP da inviare al sistema, se richiesta
     */
    public String otp = null;
    
    /**
     * Nome utente da usare per l'impersonalizzazione (opzionale)
     */
    public String delegatedUsername = null;
    
    /**
     * Url del servizio TSA
     */
    public String tsaUrl = null;
    
    /**
     * Username del servizio TSA
     */
    public String tsaUsername = null;
    
    /**
     * Password del servizio TSA
     */
    public String tsaPassword = null;
}
