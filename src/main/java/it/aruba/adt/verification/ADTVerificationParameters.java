package it.aruba.adt.verification;

/**
 * Plain holder of public fields; by default remote verification and basic authentication are both
 * off.
 */
public class ADTVerificationParameters
{
    // Set this to true if remote verification needs to be enabled
    public boolean enableRESTWebService = false;
    
    // Enter REST Web Service URL
    public String webServiceUrl;
    
    // Set this to true if authentication is required to query web service
    public boolean enableBasicAuthentication = false;
    
    // Enter Basic Auth usernames and password (if used)
    public String basicAuthUsername = null;
    public String basicAuthPassword = null;
}
