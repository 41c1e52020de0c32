package it.aruba.adt.timestamp;

// Timestamp generation parameters
public class ADTTimestampParameters
{
    // Type of timestamp to be generated
    public static enum TimestampType
    {
        TSD,
        TST,    // Timestamp token
        TSR     // Timestamp response
    }
    
    // Type of timestamp to be generated
    public TimestampType type;
    
    // Timestamp authority details
    public String tsaServiceUrl = null;
    /**
     * These fields stay null unless the caller assigns them.
     */
    public String tsaUsername = null;
    public String tsaPassword = null;
    public String policyOID = null;
    
    // Destination directory where timestamp will be stored
    public String destinationDirectory;
}
