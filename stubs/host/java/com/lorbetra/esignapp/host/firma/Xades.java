/*
 * Builds an enveloped XAdES signature. It parses the XML and builds QualifyingProperties holding
 * the signing time and the SHA-256 digest of the certificate. It then signs two references with
 * the account's key from Chiavi: the whole document minus the signature, and the SignedProperties
 * element by its Id. On request it adds a Marche timestamp over the signature value, and finally
 * serializes the document. Verifica reuses leggi and elementi.
 */
package com.lorbetra.esignapp.host.firma;

import com.lorbetra.esignapp.host.backend.Utenti;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Part of the signing services' replacement: XAdES-BES enveloped signatures, made with the JDK's
 * XML signature API; on request a signature timestamp from Marche in the unsigned properties.
 */
public final class Xades {

    public static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
    private static final String DS = XMLSignature.XMLNS;

    private final Chiavi chiavi;
    private final Marche marche;

    public Xades(Chiavi chiavi) {
        this.chiavi = chiavi;
        this.marche = new Marche(chiavi);
    }

    static Document leggi(byte[] xml) throws Exception {
        DocumentBuilderFactory fabbrica = DocumentBuilderFactory.newDefaultInstance();
        fabbrica.setNamespaceAware(true);
        return fabbrica.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    /** The XML with the account's enveloped signature as last child of its root element. */
    public byte[] firma(byte[] xml, Utenti.Account account, boolean conMarca) throws Exception {
        Document documento = leggi(xml);
        X509Certificate cert = chiavi.certificato(account);
        String idFirma = "Firma-" + UUID.randomUUID();
        String idProprieta = idFirma + "-SignedProperties";

        Element qualificanti = documento.createElementNS(XADES, "xades:QualifyingProperties");
        qualificanti.setAttribute("Target", "#" + idFirma);
        Element firmate = figlio(qualificanti, "SignedProperties");
        firmate.setAttribute("Id", idProprieta);
        Element proprieta = figlio(firmate, "SignedSignatureProperties");
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        formato.setTimeZone(TimeZone.getTimeZone("UTC"));
        figlio(proprieta, "SigningTime").setTextContent(formato.format(new Date()));
        Element certDigest = figlio(figlio(figlio(proprieta, "SigningCertificateV2"), "Cert"), "CertDigest");
        Element metodo = documento.createElementNS(DS, "ds:DigestMethod");
        metodo.setAttribute("Algorithm", DigestMethod.SHA256);
        certDigest.appendChild(metodo);
        Element valore = documento.createElementNS(DS, "ds:DigestValue");
        valore.setTextContent(Base64.getEncoder().encodeToString(Marche.sha256(cert.getEncoded())));
        certDigest.appendChild(valore);

        XMLSignatureFactory fabbrica = XMLSignatureFactory.getInstance("DOM");
        DigestMethod sha256 = fabbrica.newDigestMethod(DigestMethod.SHA256, null);
        Transform c14n = fabbrica.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null);
        Reference documentoIntero = fabbrica.newReference("", sha256,
                Arrays.asList(fabbrica.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null), c14n), null, null);
        Reference riferimentoProprieta = fabbrica.newReference("#" + idProprieta, sha256,
                Collections.singletonList(c14n), "http://uri.etsi.org/01903#SignedProperties", null);
        SignedInfo informazioni = fabbrica.newSignedInfo(
                fabbrica.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                fabbrica.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
                Arrays.asList(documentoIntero, riferimentoProprieta));
        KeyInfoFactory chiaviInfo = fabbrica.getKeyInfoFactory();
        KeyInfo infoChiave = chiaviInfo.newKeyInfo(Collections.singletonList(chiaviInfo.newX509Data(Collections.singletonList(cert))));
        XMLObject oggetto = fabbrica.newXMLObject(Collections.singletonList(new DOMStructure(qualificanti)), null, null, null);
        XMLSignature firma = fabbrica.newXMLSignature(informazioni, infoChiave, Collections.singletonList(oggetto), idFirma, null);

        DOMSignContext contesto = new DOMSignContext(chiavi.chiave(account), documento.getDocumentElement());
        contesto.setDefaultNamespacePrefix("ds");
        contesto.setIdAttributeNS(firmate, null, "Id");
        firma.sign(contesto);

        if (conMarca) {
            Element nonFirmate = figlio(figlio(qualificanti, "UnsignedProperties"), "UnsignedSignatureProperties");
            byte[] valoreFirma = firma.getSignatureValue().getValue();
            figlio(figlio(nonFirmate, "SignatureTimeStamp"), "EncapsulatedTimeStamp")
                    .setTextContent(Base64.getEncoder().encodeToString(marche.token(Marche.sha256(valoreFirma)).getEncoded()));
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newDefaultInstance().newTransformer().transform(new DOMSource(documento), new StreamResult(out));
        return out.toByteArray();
    }

    private static Element figlio(Element padre, String nome) {
        Element figlio = padre.getOwnerDocument().createElementNS(XADES, "xades:" + nome);
        padre.appendChild(figlio);
        return figlio;
    }

    static List<Element> elementi(Document documento, String ns, String nome) {
        org.w3c.dom.NodeList nodi = documento.getElementsByTagNameNS(ns, nome);
        java.util.ArrayList<Element> lista = new java.util.ArrayList<>();
        for (int i = 0; i < nodi.getLength(); i++) {
            lista.add((Element) nodi.item(i));
        }
        return lista;
    }
}
