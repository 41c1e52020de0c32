/*
 * Mutable holder for descriptive signature metadata: signer name, reason, place and contact info,
 * each with a setter and a getter.
 */
package it.aruba.adt.arss.signature;

public class ADTSignatureInfo {

    /**
     * Every field starts as an empty string, so the getters return non-null values until a setter
     * stores null; the setters do not check their argument.
     */
    public ADTSignatureInfo() {
        m_szSignerName = "";
        m_szSignatureReason = "";
        m_szSignaturePlace = "";
        m_szSignatureContactInfo = "";
    }

    public void setSignerName(String szSignerName) {
        m_szSignerName = szSignerName;
    }
    public String signerName() {
        return m_szSignerName;
    }
    private String m_szSignerName;

    public void setSignaturePlace(String szSignaturePlace) {
        m_szSignaturePlace = szSignaturePlace;
    }
    public String signaturePlace() {
        return m_szSignaturePlace;
    }
    private String m_szSignaturePlace;

    public void setSignatureContactInfo(String szContactInfo) {
        m_szSignatureContactInfo = szContactInfo;
    }
    public String signatureContactInfo() {
        return m_szSignatureContactInfo;
    }
    private String m_szSignatureContactInfo;

    public void setSignatureReason(String szReason) {
        m_szSignatureReason = szReason;
    }
    public String signatureReason() {
        return m_szSignatureReason;
    }
    private String m_szSignatureReason;

}
