package com.lorbetra.esignapp.host.firma;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.tsp.cms.CMSTimeStampedDataGenerator;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Part of the signing services' replacement: the timestamp authority. It answers RFC 3161
 * requests (BouncyCastle) with the TSA key of Chiavi, and writes the three timestamp files: the
 * response (.tsr), the token (.tst) and RFC 5544 TimeStampedData with the content (.tsd).
 */
public final class Marche {

    /** The TSA's policy. */
    public static final ASN1ObjectIdentifier POLITICA = new ASN1ObjectIdentifier("1.3.6.1.4.1.57264.1.1");
    private static final AtomicLong SERIALE = new AtomicLong(System.currentTimeMillis());

    private final Chiavi chiavi;

    public Marche(Chiavi chiavi) {
        this.chiavi = chiavi;
    }

    public static byte[] sha256(byte[] dati) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(dati);
    }

    /** The TSA's RFC 3161 response for data with this SHA-256 hash. */
    public TimeStampResponse risposta(byte[] hashSha256) throws Exception {
        TimeStampRequestGenerator richiesta = new TimeStampRequestGenerator();
        richiesta.setCertReq(true);
        TimeStampRequest request = richiesta.generate(TSPAlgorithms.SHA256, hashSha256, BigInteger.valueOf(System.nanoTime()));

        DigestCalculator sha256 = new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256));
        TimeStampTokenGenerator generatore = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", chiavi.chiaveTsa(), chiavi.certificatoTsa()),
                sha256, POLITICA);
        generatore.addCertificates(new JcaCertStore(Collections.singletonList(chiavi.certificatoTsa())));
        TimeStampResponse risposta = new TimeStampResponseGenerator(generatore, TSPAlgorithms.ALLOWED)
                .generate(request, BigInteger.valueOf(SERIALE.incrementAndGet()), new Date());
        risposta.validate(request);
        return risposta;
    }

    public TimeStampToken token(byte[] hashSha256) throws Exception {
        return risposta(hashSha256).getTimeStampToken();
    }

    /** The .tsr file: the TSA's response for the data. */
    public byte[] tsr(byte[] dati) throws Exception {
        return risposta(sha256(dati)).getEncoded();
    }

    /** The .tst file: the timestamp token for the data. */
    public byte[] tst(byte[] dati) throws Exception {
        return token(sha256(dati)).getEncoded();
    }

    /** The .tsd file: RFC 5544 TimeStampedData holding the data and its token. */
    public byte[] tsd(byte[] dati) throws Exception {
        return new CMSTimeStampedDataGenerator().generate(token(sha256(dati)), dati).getEncoded();
    }
}
