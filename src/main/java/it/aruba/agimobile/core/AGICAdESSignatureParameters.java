package it.aruba.agimobile.core;

/**
 * Parametri necessari per la generazione di una firma CAdES
 * 
 */
public class AGICAdESSignatureParameters extends AGIRSSServiceParameters {
    
    /**
     * Specifica se includere il file **NON** firmato nell'output
     */
    public boolean includeOriginalFileInOutput = true;
    
    /**
     * Filename del file finale
     */
    public String destinationFileName;
}
