package it.aruba.agimobile.core;

/**
 * Informazioni per l'appearance
 * 
 */
public class AGISignatureInfo {
    
    /**
     * All four fields start as empty strings, so the getters return null only after a setter was
     * given null.
     */
    private String m_szSignerName = "";
    private String m_szSignatureReason = "";
    private String m_szSignaturePlace = "";
    private String m_szSignatureContactInfo = "";
    
    /**
     * Imposta il nome del firmatario
     * @param name Nome del firmatario
     */
    public void setSignerName(String name) {
        // Stored exactly as given, with no trimming or null check, like the other setters.
        m_szSignerName = name;
    }
    
    /**
     * Ritorna il nome del firmatario
     * @return Nome del firmatario
     */
    public String signerName() {
        return m_szSignerName;
    }
    
    /**
     * Imposta il luogo in cui è stata apposta la firma
     * @param place Luogo della firma
     */
    public void setSignaturePlace(String place) {
        m_szSignaturePlace = place;
    }
    
    /**
     * Ritorna il luogo in cui è stata apposta la firma
     * @return Luogo della firma
     */
    public String signaturePlace() {
        return m_szSignaturePlace;
    }
    
    /**
     * Informazioni di contatto del firmatario
     * @param info Informazioni di contatto del firmatario
     */
    public void setSignatureContactInfo(String info) {
        m_szSignatureContactInfo = info;
    }
    
    /**
     * Ritorna le informazioni di contatto del firmatario
     * @return Informazioni di contatto del firmatario
     */
    public String signatureContactInfo() {
        return m_szSignatureContactInfo;
    }
    
    /**
     * Imposta il motivo della firma
     * @param reason Motivo della firma
     */
    public void setSignatureReason(String reason) {
        m_szSignatureReason = reason;
    }
    
    /**
     * Ritorna il motivo della firma
     * @return Motivo della firma
     */
    public String signatureReason() {
        return m_szSignatureReason;
    }
}
