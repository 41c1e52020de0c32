/*
 * Builds the JSON verification answer for a file's signatures or for a timestamp token. firme
 * chooses the path from the file's first bytes: "%PDF" goes through the PDFBox signature
 * dictionaries, a leading "<" (optionally after a BOM) goes through the JDK XML signature API, and
 * anything else is tried as a CMS envelope. When an envelope's signed content is itself an
 * envelope, firme runs again on it and nests the result as subLevel. Every signer ends in
 * firmatario, which combines signature integrity with certificato's check against the CA from
 * Chiavi at the reference date, plus any embedded timestamps and countersignatures. marcaDati and
 * marcaToken compare a token's message imprint with a SHA-256 of the content through marca. Some
 * fields hold fixed values rather than computed ones: the signature algorithm, the qualified flag,
 * the revocation flag and the timestamp v2 flag.
 */
package com.lorbetra.esignapp.host.firma;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.cms.CMSTimeStampedData;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

/**
 * Part of the signing services' replacement: the verification service. It computes, from the real
 * file, the answer the SDK's ADTVOL* decoders read (with their keys as the decoders spell them):
 * the signers of CAdES envelopes (nested ones as subLevel, countersignatures), of PAdES and XAdES
 * signatures, with their certificates checked against the test CA at the verification date, and
 * timestamp tokens (.tsr, .tst with the original, .tsd).
 */
public final class Verifica {

    private static final SimpleDateFormat DATA = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ITALY);

    private final Chiavi chiavi;

    public Verifica(Chiavi chiavi) {
        this.chiavi = chiavi;
    }

    /** The signatures of a file, at the date (epoch ms) or now. */
    public JSONObject firme(byte[] file, String nome, Long data) throws Exception {
        Date riferimento = data == null ? new Date() : new Date(data);
        JSONObject risposta = new JSONObject()
                .put("answerCurrentDate", String.valueOf(System.currentTimeMillis()))
                .put("originalFile", nome);
        if (data != null) {
            risposta.put("verificaAllaData", String.valueOf(data));
        }
        JSONArray firmatari = new JSONArray();
        if (inizia(file, "%PDF")) {
            firmePdf(file, riferimento, firmatari);
        } else if (inizia(file, "<") || inizia(file, "\uFEFF<")) {
            firmeXml(file, riferimento, firmatari);
        } else {
            CMSSignedData busta = busta(file);
            if (busta != null) {
                for (SignerInformation firmatario : busta.getSignerInfos().getSigners()) {
                    firmatari.put(firmatarioCades(busta, firmatario, riferimento, "CAdES"));
                }
                Object contenuto = busta.getSignedContent() == null ? null : busta.getSignedContent().getContent();
                if (contenuto instanceof byte[] && busta((byte[]) contenuto) != null) {
                    String interno = nome.toLowerCase(Locale.ROOT).endsWith(".p7m") ? nome.substring(0, nome.length() - 4) : nome;
                    risposta.put("subLevel", firme((byte[]) contenuto, interno, data));
                }
            }
        }
        return risposta.put("signers", firmatari);
    }

    /** A .tsd file: its timestamp token checked against the content it holds. */
    public JSONObject marcaDati(byte[] tsd, String nome) throws Exception {
        CMSTimeStampedData dati = new CMSTimeStampedData(tsd);
        TimeStampToken token = dati.getTimeStampTokens()[0];
        String originale = dati.getFileName() != null ? dati.getFileName()
                : nome.toLowerCase(Locale.ROOT).endsWith(".tsd") ? nome.substring(0, nome.length() - 4) : nome;
        return rispostaMarca(token, Marche.sha256(dati.getContent()), originale);
    }

    /** A .tsr (TSA response) or .tst (token) file, checked against the original it stamps. */
    public JSONObject marcaToken(byte[] marca, byte[] originale, String nomeOriginale) throws Exception {
        TimeStampToken token;
        try {
            token = new TimeStampResponse(marca).getTimeStampToken();
        } catch (Exception nonRisposta) {
            token = new TimeStampToken(new CMSSignedData(marca));
        }
        return rispostaMarca(token, Marche.sha256(originale), nomeOriginale);
    }

    private JSONObject rispostaMarca(TimeStampToken token, byte[] impronta, String originale) throws Exception {
        JSONObject marca = marca(token, impronta, true);
        boolean valida = marca.getBoolean("tsSignValid");
        JSONObject risposta = new JSONObject()
                .put("answerCurrentDate", String.valueOf(System.currentTimeMillis()))
                .put("originalFile", originale)
                .put("sigValidation", valida ? "Marca temporale valida" : "Marca temporale non valida")
                .put("sigValidationMessage", valida ? "La marca temporale corrisponde al documento" : "La marca temporale non corrisponde al documento o non e' integra")
                .put("certificate", marca.getJSONObject("certificate"))
                .put("timeStamp", marca);
        return risposta;
    }

    private static boolean inizia(byte[] file, String prefisso) {
        byte[] p = prefisso.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        return file.length >= p.length && Arrays.equals(Arrays.copyOf(file, p.length), p);
    }

    /** The file as a CMS signed envelope, or null when it is not one. */
    private static CMSSignedData busta(byte[] file) {
        try {
            CMSSignedData busta = new CMSSignedData(file);
            return busta.getSignerInfos().size() > 0 ? busta : null;
        } catch (Exception e) {
            return null;
        }
    }

    private void firmePdf(byte[] file, Date riferimento, JSONArray firmatari) throws Exception {
        try (PDDocument documento = Loader.loadPDF(file)) {
            for (PDSignature firma : documento.getSignatureDictionaries()) {
                // the CMS is followed by the zero padding of /Contents
                byte[] cms;
                try (org.bouncycastle.asn1.ASN1InputStream in = new org.bouncycastle.asn1.ASN1InputStream(firma.getContents(file))) {
                    cms = in.readObject().getEncoded();
                }
                byte[] firmato = firma.getSignedContent(file);
                CMSSignedData busta = new CMSSignedData(new CMSProcessableByteArray(firmato), cms);
                for (SignerInformation firmatario : busta.getSignerInfos().getSigners()) {
                    firmatari.put(firmatarioCades(busta, firmatario, riferimento, "PAdES"));
                }
            }
        }
    }

    private JSONObject firmatarioCades(CMSSignedData busta, SignerInformation firmatario, Date riferimento, String tipo) throws Exception {
        X509Certificate cert = certificato(busta, firmatario);
        boolean integra;
        try {
            integra = cert != null && firmatario.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
        } catch (Exception e) {
            integra = false;
        }
        AttributeTable firmati = firmatario.getSignedAttributes();
        Date momento = null;
        boolean certV2 = false;
        if (firmati != null) {
            Attribute ora = firmati.get(CMSAttributes.signingTime);
            if (ora != null) {
                momento = Time.getInstance(ora.getAttrValues().getObjectAt(0)).getDate();
            }
            certV2 = firmati.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2) != null;
        }
        JSONObject firmaJson = firmatario(tipo, cert, integra, momento, certV2, riferimento,
                Hex.toHexString(firmatario.getContentDigest() == null ? new byte[0] : firmatario.getContentDigest()));

        AttributeTable nonFirmati = firmatario.getUnsignedAttributes();
        if (nonFirmati != null && nonFirmati.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken) != null) {
            ASN1Encodable token = nonFirmati.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0);
            firmaJson.put("timeStamp", marca(new TimeStampToken(new CMSSignedData(token.toASN1Primitive().getEncoded())), Marche.sha256(firmatario.getSignature()), false));
        }
        Collection<SignerInformation> controfirme = firmatario.getCounterSignatures().getSigners();
        if (!controfirme.isEmpty()) {
            JSONArray controfirmatari = new JSONArray();
            for (SignerInformation controfirma : controfirme) {
                controfirmatari.put(firmatarioCades(busta, controfirma, riferimento, tipo));
            }
            firmaJson.put("counterSignature", controfirmatari);
        }
        return firmaJson;
    }

    private static X509Certificate certificato(CMSSignedData busta, SignerInformation firmatario) throws Exception {
        @SuppressWarnings("unchecked")
        Collection<X509CertificateHolder> trovati = busta.getCertificates().getMatches(firmatario.getSID());
        return trovati.isEmpty() ? null : new JcaX509CertificateConverter().getCertificate(trovati.iterator().next());
    }

    private void firmeXml(byte[] file, Date riferimento, JSONArray firmatari) throws Exception {
        Document documento;
        try {
            documento = Xades.leggi(file);
        } catch (Exception nonXml) {
            return;
        }
        for (Element proprieta : Xades.elementi(documento, Xades.XADES, "SignedProperties")) {
            proprieta.setIdAttribute("Id", true);
        }
        XMLSignatureFactory fabbrica = XMLSignatureFactory.getInstance("DOM");
        for (Element elemento : Xades.elementi(documento, XMLSignature.XMLNS, "Signature")) {
            final X509Certificate[] cert = new X509Certificate[1];
            DOMValidateContext contesto = new DOMValidateContext(new KeySelector() {
                @Override
                public KeySelectorResult select(KeyInfo info, Purpose scopo, AlgorithmMethod metodo, XMLCryptoContext ctx) throws KeySelectorException {
                    for (Object contenuto : info.getContent()) {
                        if (contenuto instanceof X509Data) {
                            for (Object dato : ((X509Data) contenuto).getContent()) {
                                if (dato instanceof X509Certificate) {
                                    cert[0] = (X509Certificate) dato;
                                    final Key chiave = cert[0].getPublicKey();
                                    return () -> chiave;
                                }
                            }
                        }
                    }
                    throw new KeySelectorException("nessun certificato nella firma");
                }
            }, elemento);
            boolean integra;
            XMLSignature firma = fabbrica.unmarshalXMLSignature(contesto);
            try {
                integra = firma.validate(contesto);
            } catch (Exception e) {
                integra = false;
            }
            Date momento = null;
            List<Element> ore = Xades.elementi(documento, Xades.XADES, "SigningTime");
            if (!ore.isEmpty()) {
                SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                formato.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                momento = formato.parse(ore.get(0).getTextContent());
            }
            boolean certV2 = !Xades.elementi(documento, Xades.XADES, "SigningCertificateV2").isEmpty();
            JSONObject firmaJson = firmatario("XAdES", cert[0], integra, momento, certV2, riferimento,
                    Hex.toHexString(firma.getSignedInfo().getReferences().isEmpty() ? new byte[0] : ((javax.xml.crypto.dsig.Reference) firma.getSignedInfo().getReferences().get(0)).getDigestValue()));
            List<Element> marche = Xades.elementi(documento, Xades.XADES, "EncapsulatedTimeStamp");
            if (!marche.isEmpty()) {
                byte[] token = Base64.getDecoder().decode(marche.get(0).getTextContent().trim());
                firmaJson.put("timeStamp", marca(new TimeStampToken(new CMSSignedData(token)), Marche.sha256(firma.getSignatureValue().getValue()), false));
            }
            firmatari.put(firmaJson);
        }
    }

    private JSONObject firmatario(String tipo, X509Certificate cert, boolean integra, Date momento, boolean certV2, Date riferimento, String impronta) throws JSONException {
        JSONObject certificato = certificato(cert, riferimento);
        boolean valida = integra && certificato.getBoolean("certValid");
        String esito = valida ? "Firma valida" : "Firma non valida";
        String motivo = !integra ? "La firma non corrisponde al documento: il documento o la firma sono stati alterati"
                : !certificato.getBoolean("certTrusted") ? "Il certificato del firmatario non e' emesso da un'autorita' riconosciuta"
                : !certificato.getBoolean("certTimeValid") ? "Il certificato del firmatario non era valido alla data di verifica"
                : "La firma e' integra e il certificato e' valido";
        JSONObject info = new JSONObject()
                .put("sigValid", valida)
                .put("sigCorrupted", !integra)
                .put("sigCertV2", certV2)
                .put("sigAlgorithm", "SHA256withRSA")
                .put("sigMessageDigest", impronta);
        if (momento != null) {
            info.put("sigTime", String.valueOf(momento.getTime()));
        }
        String nome = certificato.optString("certName", "sconosciuto");
        return new JSONObject()
                .put("sigType", tipo)
                .put("sigValidation", esito)
                .put("sigValidationMessage", motivo)
                .put("signatureInfo", info)
                .put("certificate", certificato)
                .put("htmlMessage", html("<h3>" + esito + " (" + tipo + ")</h3><p>Firmatario: " + nome + "</p>"
                        + (momento == null ? "" : "<p>Firmato il " + data(momento) + "</p>")
                        + "<p>" + motivo + "</p><p>Certificato emesso da " + certificato.getJSONObject("certIssuer").optString("issuerName")
                        + ", valido dal " + data(cert == null ? null : cert.getNotBefore()) + " al " + data(cert == null ? null : cert.getNotAfter()) + "</p>"));
    }

    private JSONObject marca(TimeStampToken token, byte[] impronta, boolean rispettoAOggi) throws Exception {
        X509Certificate tsa = null;
        @SuppressWarnings("unchecked")
        Collection<X509CertificateHolder> trovati = token.getCertificates().getMatches(token.getSID());
        if (!trovati.isEmpty()) {
            tsa = new JcaX509CertificateConverter().getCertificate(trovati.iterator().next());
        }
        Date generata = token.getTimeStampInfo().getGenTime();
        boolean integra;
        try {
            token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsa));
            integra = Arrays.equals(token.getTimeStampInfo().getMessageImprintDigest(), impronta);
        } catch (Exception e) {
            integra = false;
        }
        JSONObject certificato = certificato(tsa, generata);
        boolean valida = integra && certificato.getBoolean("certValid");
        String nomeTsa = tsa == null ? "" : X500Name.getInstance(tsa.getSubjectX500Principal().getEncoded()).toString();
        return new JSONObject()
                .put("certificate", certificato)
                .put("tsSignValid", valida)
                .put("tsSignCertV2", "true")
                .put("tsSignDigestAlg", "SHA-256")
                .put("tsDelib45Valid", valida)
                .put("tsDigestMessageImprint", Hex.toHexString(token.getTimeStampInfo().getMessageImprintDigest()))
                .put("tsGenTime", String.valueOf(generata.getTime()))
                .put("tsSerialNumber", token.getTimeStampInfo().getSerialNumber().toString())
                .put("tsPolicyOid", token.getTimeStampInfo().getPolicy().getId())
                .put("tsTsaName", nomeTsa)
                .put("htmlMessage", html("<h3>" + (valida ? "Marca temporale valida" : "Marca temporale non valida") + "</h3>"
                        + "<p>Emessa da " + certificato.optString("certName") + " il " + data(generata) + "</p>"
                        + "<p>Numero di serie " + token.getTimeStampInfo().getSerialNumber() + "</p>"));
    }

    private JSONObject certificato(X509Certificate cert, Date riferimento) throws JSONException {
        if (cert == null) {
            return new JSONObject().put("certValid", false).put("certTimeValid", false).put("certTrusted", false)
                    .put("certName", "sconosciuto").put("certIssuer", new JSONObject());
        }
        X509Certificate ca = chiavi.ca();
        boolean fidato;
        try {
            cert.verify(ca.getPublicKey());
            fidato = cert.getIssuerX500Principal().equals(ca.getSubjectX500Principal());
        } catch (Exception e) {
            fidato = false;
        }
        boolean inTempo = !riferimento.before(cert.getNotBefore()) && !riferimento.after(cert.getNotAfter());
        X500Name soggetto = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
        X500Name emittente = X500Name.getInstance(cert.getIssuerX500Principal().getEncoded());
        String impronta;
        String codificato;
        try {
            impronta = Hex.toHexString(Marche.sha256(cert.getEncoded()));
            codificato = Base64.getEncoder().encodeToString(cert.getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new JSONObject()
                .put("certValid", fidato && inTempo)
                .put("certName", valore(soggetto, BCStyle.CN))
                .put("certVersion", String.valueOf(cert.getVersion()))
                .put("certSerialNo", cert.getSerialNumber().toString(16))
                .put("certQualified", false)
                .put("certValFrom", String.valueOf(cert.getNotBefore().getTime()))
                .put("certValUntil", String.valueOf(cert.getNotAfter().getTime()))
                .put("certKeyUsage", usi(cert.getKeyUsage()))
                .put("certSubject", new JSONObject()
                        .put("subjectDistinguishedName", soggetto.toString())
                        .put("commonName", valore(soggetto, BCStyle.CN))
                        .put("codiceFiscale", valore(soggetto, BCStyle.SERIALNUMBER))
                        .put("country", valore(soggetto, BCStyle.C))
                        .put("organization", valore(soggetto, BCStyle.O)))
                .put("certIssuer", new JSONObject()
                        .put("issuerDistinguishedName", emittente.toString())
                        .put("issuerName", valore(emittente, BCStyle.CN)))
                .put("certPublicKey", new JSONObject()
                        .put("certPublicKey", Base64.getEncoder().encodeToString(cert.getPublicKey().getEncoded()))
                        .put("certPublicKeyLength", String.valueOf(((java.security.interfaces.RSAPublicKey) cert.getPublicKey()).getModulus().bitLength())))
                .put("certRevocation", new JSONObject().put("certRevoked", false))
                .put("certFinger256", impronta)
                .put("certTimeValid", inTempo)
                .put("certTrusted", fidato)
                .put("certCert", codificato);
    }

    private static String valore(X500Name nome, org.bouncycastle.asn1.ASN1ObjectIdentifier tipo) {
        RDN[] rdn = nome.getRDNs(tipo);
        return rdn.length == 0 ? "" : IETFUtils.valueToString(rdn[0].getFirst().getValue());
    }

    private static String usi(boolean[] uso) {
        if (uso == null) {
            return "";
        }
        String[] nomi = {"digitalSignature", "nonRepudiation", "keyEncipherment", "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly"};
        StringBuilder testo = new StringBuilder();
        for (int i = 0; i < uso.length && i < nomi.length; i++) {
            if (uso[i]) {
                testo.append(testo.length() == 0 ? "" : ", ").append(nomi[i]);
            }
        }
        return testo.toString();
    }

    private static JSONObject html(String corpo) throws JSONException {
        return new JSONObject().put("messages", new JSONArray().put("<html><body>" + corpo + "</body></html>"));
    }

    private static String data(Date data) {
        if (data == null) {
            return "-";
        }
        synchronized (DATA) {
            return DATA.format(data);
        }
    }
}
