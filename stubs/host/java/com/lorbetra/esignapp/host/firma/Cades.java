package com.lorbetra.esignapp.host.firma;

import com.lorbetra.esignapp.host.backend.Utenti;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

/**
 * Part of the signing services' replacement: CAdES-BES signatures (BouncyCastle CMS) with the
 * signing-certificate-v2 attribute; on request a signature timestamp from Marche. Envelopes can be
 * attached (.p7m) or detached (the CMS of a PAdES signature); a signer can be added beside the
 * others (parallel) or under one of them (countersignature).
 */
public final class Cades {

    private final Chiavi chiavi;
    private final Marche marche;

    public Cades(Chiavi chiavi) {
        this.chiavi = chiavi;
        this.marche = new Marche(chiavi);
    }

    private SignerInfoGenerator firmatario(Utenti.Account account) throws Exception {
        X509Certificate cert = chiavi.certificato(account);
        ESSCertIDv2 id = new ESSCertIDv2(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), Marche.sha256(cert.getEncoded()));
        Hashtable<org.bouncycastle.asn1.ASN1ObjectIdentifier, Attribute> attributi = new Hashtable<>();
        attributi.put(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(new SigningCertificateV2(new ESSCertIDv2[]{id}))));
        CMSAttributeTableGenerator firmati = new DefaultSignedAttributeTableGenerator(new AttributeTable(attributi));
        return new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .setSignedAttributeGenerator(firmati)
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(chiavi.chiave(account)), cert);
    }

    private CMSSignedDataGenerator generatore(Utenti.Account account, Collection<X509Certificate> altri) throws Exception {
        CMSSignedDataGenerator generatore = new CMSSignedDataGenerator();
        generatore.addSignerInfoGenerator(firmatario(account));
        List<X509Certificate> certificati = new ArrayList<>(altri);
        certificati.add(chiavi.certificato(account));
        generatore.addCertificates(new JcaCertStore(certificati));
        return generatore;
    }

    /** The signer with a signature timestamp token over its signature value. */
    private SignerInformation marca(SignerInformation firmatario) throws Exception {
        AttributeTable non = firmatario.getUnsignedAttributes();
        ASN1EncodableVector vettore = non == null ? new ASN1EncodableVector() : non.toASN1EncodableVector();
        vettore.add(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                new DERSet(marche.token(Marche.sha256(firmatario.getSignature())).toCMSSignedData().toASN1Structure())));
        return SignerInformation.replaceUnsignedAttributes(firmatario, new AttributeTable(vettore));
    }

    private static CMSSignedData conFirmatari(CMSSignedData dati, List<SignerInformation> firmatari) {
        return CMSSignedData.replaceSigners(dati, new SignerInformationStore(firmatari));
    }

    /**
     * Signs the content: attached (a .p7m holding it) or detached.
     */
    public byte[] firma(byte[] contenuto, Utenti.Account account, boolean allegato, boolean conMarca) throws Exception {
        CMSTypedData dati = new CMSProcessableByteArray(contenuto);
        CMSSignedData firmato = generatore(account, new ArrayList<X509Certificate>()).generate(dati, allegato);
        if (conMarca) {
            SignerInformation unico = firmato.getSignerInfos().getSigners().iterator().next();
            firmato = conFirmatari(firmato, Arrays.asList(marca(unico)));
        }
        return firmato.getEncoded();
    }

    /**
     * Adds a signer beside those of an attached .p7m (a parallel signature).
     */
    public byte[] firmaParallela(byte[] p7m, Utenti.Account account, boolean conMarca) throws Exception {
        CMSSignedData esistente = new CMSSignedData(p7m);
        byte[] contenuto = (byte[]) esistente.getSignedContent().getContent();
        Collection<X509Certificate> certificati = certificati(esistente);
        CMSSignedData nuovo = generatore(account, certificati).generate(new CMSProcessableByteArray(contenuto), true);
        SignerInformation firmatario = nuovo.getSignerInfos().getSigners().iterator().next();
        if (conMarca) {
            firmatario = marca(firmatario);
        }
        List<SignerInformation> firmatari = new ArrayList<>(esistente.getSignerInfos().getSigners());
        firmatari.add(firmatario);
        CMSSignedData risultato = conFirmatari(esistente, firmatari);
        return CMSSignedData.replaceCertificatesAndCRLs(risultato, new JcaCertStore(unisci(certificati, chiavi.certificato(account))), null, null).getEncoded();
    }

    /**
     * Countersigns the signer with this identifier ("0" the first signer, "0.1" the second
     * countersignature of the first signer).
     */
    public byte[] controfirma(byte[] p7m, String idFirmatario, Utenti.Account account) throws Exception {
        CMSSignedData esistente = new CMSSignedData(p7m);
        Collection<X509Certificate> certificati = certificati(esistente);
        String[] percorso = idFirmatario.split("\\.");
        List<SignerInformation> firmatari = new ArrayList<>(esistente.getSignerInfos().getSigners());
        int indice = Integer.parseInt(percorso[0]);
        firmatari.set(indice, controfirma(firmatari.get(indice), percorso, 1, account));
        CMSSignedData risultato = conFirmatari(esistente, firmatari);
        return CMSSignedData.replaceCertificatesAndCRLs(risultato, new JcaCertStore(unisci(certificati, chiavi.certificato(account))), null, null).getEncoded();
    }

    private SignerInformation controfirma(SignerInformation firmatario, String[] percorso, int livello, Utenti.Account account) throws Exception {
        if (livello == percorso.length) {
            SignerInformationStore controfirme = generatore(account, new ArrayList<X509Certificate>()).generateCounterSigners(firmatario);
            return SignerInformation.addCounterSigners(firmatario, controfirme);
        }
        List<SignerInformation> controfirme = new ArrayList<>(firmatario.getCounterSignatures().getSigners());
        int indice = Integer.parseInt(percorso[livello]);
        controfirme.set(indice, controfirma(controfirme.get(indice), percorso, livello + 1, account));
        AttributeTable non = firmatario.getUnsignedAttributes();
        ASN1EncodableVector vettore = new ASN1EncodableVector();
        if (non != null) {
            for (int i = 0; i < non.toASN1EncodableVector().size(); i++) {
                Attribute attributo = Attribute.getInstance(non.toASN1EncodableVector().get(i));
                if (!attributo.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_counterSignature)) {
                    vettore.add(attributo);
                }
            }
        }
        SignerInformation senza = SignerInformation.replaceUnsignedAttributes(firmatario, new AttributeTable(vettore));
        return SignerInformation.addCounterSigners(senza, new SignerInformationStore(controfirme));
    }

    /** The certificates an envelope carries. */
    static List<X509Certificate> certificati(CMSSignedData dati) throws Exception {
        List<X509Certificate> certificati = new ArrayList<>();
        org.bouncycastle.cert.jcajce.JcaX509CertificateConverter convertitore = new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter();
        for (org.bouncycastle.cert.X509CertificateHolder holder : dati.getCertificates().getMatches(null)) {
            certificati.add(convertitore.getCertificate(holder));
        }
        return certificati;
    }

    private static List<X509Certificate> unisci(Collection<X509Certificate> certificati, X509Certificate nuovo) {
        List<X509Certificate> tutti = new ArrayList<>(certificati);
        if (!tutti.contains(nuovo)) {
            tutti.add(nuovo);
        }
        return tutti;
    }
}
