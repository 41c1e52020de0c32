package com.lorbetra.esignapp.host.firma;

import com.lorbetra.esignapp.host.backend.Utenti;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the signing services' replacement (backend, SDK core): the keys and certificates of
 * a test CA, of its timestamp authority and of every signing account in Utenti. They are made
 * once (BouncyCastle) and kept in the services' folder, in chiavi.p12.
 */
public final class Chiavi {

    /** The signing accounts' certificates are valid from this date (1 January 2024 UTC). */
    public static final long INIZIO_VALIDITA_ACCOUNT = 1704067200000L;
    private static final long INIZIO_VALIDITA_CA = 1672531200000L;
    private static final long FINE_VALIDITA = 2082758400000L;
    private static final char[] PASSWORD = "chiavi".toCharArray();
    private static final Map<String, Chiavi> CARICATE = new HashMap<>();

    private final KeyStore archivio;

    private Chiavi(KeyStore archivio) {
        this.archivio = archivio;
    }

    /** The keys kept in this folder, made the first time. */
    public static synchronized Chiavi di(File cartella) {
        try {
            File file = new File(cartella, "chiavi.p12").getCanonicalFile();
            Chiavi chiavi = CARICATE.get(file.getPath());
            if (chiavi == null) {
                chiavi = new Chiavi(file.exists() ? carica(file) : crea(file));
                CARICATE.put(file.getPath(), chiavi);
            }
            return chiavi;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("chiavi non disponibili in " + cartella, e);
        }
    }

    private static KeyStore carica(File file) throws IOException, GeneralSecurityException {
        KeyStore archivio = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            archivio.load(in, PASSWORD);
        }
        return archivio;
    }

    private static KeyStore crea(File file) throws IOException, GeneralSecurityException {
        KeyStore archivio = KeyStore.getInstance("PKCS12");
        archivio.load(null, PASSWORD);
        try {
            KeyPair ca = coppia();
            X500Name nomeCa = nome("Lorbetra Test CA", null);
            X509Certificate certCa = certificato(nomeCa, ca, nomeCa, ca.getPrivate(), 1, INIZIO_VALIDITA_CA, true, null);
            archivio.setKeyEntry("ca", ca.getPrivate(), PASSWORD, new Certificate[]{certCa});

            KeyPair tsa = coppia();
            X509Certificate certTsa = certificato(nome("Lorbetra TSA", null), tsa, nomeCa, ca.getPrivate(), 2, INIZIO_VALIDITA_CA, false, KeyPurposeId.id_kp_timeStamping);
            archivio.setKeyEntry("tsa", tsa.getPrivate(), PASSWORD, new Certificate[]{certTsa, certCa});

            int seriale = 100;
            for (Utenti.Account account : Utenti.get().tuttiGliAccount()) {
                KeyPair coppia = coppia();
                X509Certificate cert = certificato(nome(account.commonName, account.userId), coppia, nomeCa, ca.getPrivate(), seriale++, INIZIO_VALIDITA_ACCOUNT, false, null);
                archivio.setKeyEntry(account.userId, coppia.getPrivate(), PASSWORD, new Certificate[]{cert, certCa});
            }
        } catch (Exception e) {
            throw new GeneralSecurityException("creazione delle chiavi", e);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            archivio.store(out, PASSWORD);
        }
        return archivio;
    }

    private static KeyPair coppia() throws GeneralSecurityException {
        KeyPairGenerator generatore = KeyPairGenerator.getInstance("RSA");
        generatore.initialize(2048);
        return generatore.generateKeyPair();
    }

    private static X500Name nome(String cn, String seriale) {
        X500NameBuilder nome = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.C, "IT").addRDN(BCStyle.O, "Lorbetra");
        if (seriale != null) {
            nome.addRDN(BCStyle.SERIALNUMBER, seriale);
        }
        return nome.addRDN(BCStyle.CN, cn).build();
    }

    private static X509Certificate certificato(X500Name soggetto, KeyPair coppia, X500Name emittente, PrivateKey chiaveEmittente, long seriale,
                                               long inizio, boolean ca, KeyPurposeId uso) throws Exception {
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(emittente, BigInteger.valueOf(seriale),
                new Date(inizio), new Date(FINE_VALIDITA), soggetto, coppia.getPublic());
        JcaX509ExtensionUtils estensioni = new JcaX509ExtensionUtils();
        builder.addExtension(Extension.subjectKeyIdentifier, false, estensioni.createSubjectKeyIdentifier(coppia.getPublic()));
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (ca) {
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        } else if (uso != null) {
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
            builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(uso));
        } else {
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(chiaveEmittente)));
    }

    private PrivateKey chiave(String alias) {
        try {
            return (PrivateKey) archivio.getKey(alias, PASSWORD);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private X509Certificate certificato(String alias) {
        try {
            return (X509Certificate) archivio.getCertificate(alias);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public X509Certificate ca() {
        return certificato("ca");
    }

    public PrivateKey chiaveTsa() {
        return chiave("tsa");
    }

    public X509Certificate certificatoTsa() {
        return certificato("tsa");
    }

    public PrivateKey chiave(Utenti.Account account) {
        return chiave(account.userId);
    }

    public X509Certificate certificato(Utenti.Account account) {
        return certificato(account.userId);
    }
}
