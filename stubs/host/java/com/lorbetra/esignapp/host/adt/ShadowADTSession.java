package com.lorbetra.esignapp.host.adt;

import android.os.Handler;
import android.os.Looper;

import com.lorbetra.esignapp.configurations.ConfigurationFileClass;
import com.lorbetra.esignapp.host.backend.Utenti;
import com.lorbetra.esignapp.host.firma.Cades;
import com.lorbetra.esignapp.host.firma.Marche;
import com.lorbetra.esignapp.host.firma.Pades;
import com.lorbetra.esignapp.host.firma.Verifica;
import com.lorbetra.esignapp.host.firma.Xades;

import it.aruba.adt.ADTDocument;
import it.aruba.adt.ADTSession;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Replacement for ADTSession's native side: documents of a session, and the operations (CAdES,
 * XAdES, PAdES, timestamps, verification, OTP request, DocFly) run on the core's worker and ended
 * by one callback into the session, or stopped by an abort. Handwritten (graphometric) signatures
 * are refused, as in this build's flavor. The web services behind them are the in-process
 * stand-ins of Servizi, signing with the backend replacement's code (host/firma).
 */
@Implements(value = ADTSession.class, isInAndroidSdk = false)
public class ShadowADTSession {

    @RealObject
    private ADTSession reale;

    /** The abort flag of the last operation of each kind, by its callback. */
    private final Map<String, AtomicBoolean> inCorso = new ConcurrentHashMap<>();
    /** The abort flag of the operation the worker's thread runs. */
    private static final ThreadLocal<AtomicBoolean> FERMATA = new ThreadLocal<>();

    /** One document's work: the output file's path. */
    interface Lavoro {
        String esegui(Nucleo.Documento documento) throws Exception;
    }

    private static Nucleo.Sessione sessione(ByteBuffer ptr) {
        return Nucleo.oggetto(ptr);
    }

    private static boolean vuota(String s) {
        return s == null || s.isEmpty();
    }

    private static String messaggio(Exception e) {
        return e.getMessage() == null ? e.toString() : e.getMessage();
    }

    /**
     * The work leaves for the worker once the caller's thread is free again, as a request leaves
     * for the network. An aborted operation calls nothing back; a late result after close is
     * dropped by the session itself.
     */
    private void richiama(String callback, Nucleo.Sessione sessione, Operazione operazione) {
        final AtomicBoolean fermata = new AtomicBoolean();
        inCorso.put(callback, fermata);
        new Handler(Looper.myLooper()).post(() -> Nucleo.LAVORI.execute(() -> {
            FERMATA.set(fermata);
            JSONObject risultato;
            try {
                risultato = operazione.esegui();
            } catch (Exception e) {
                risultato = new JSONObject();
                try {
                    risultato.put("succeeded", false).put("error", messaggio(e)).put("documents", new JSONArray());
                } catch (org.json.JSONException ignorata) {
                    // the keys are plain strings
                }
            }
            if (!fermata.get()) {
                Nucleo.richiama(reale, callback, risultato);
            }
        }));
    }

    /** An abort: what the operation has not yet done is not done. */
    private String interrompi(String callback) {
        inCorso.get(callback).set(true);
        return "";
    }

    /** Before each change an operation makes to the session's documents or to a service. */
    private static void seguita() {
        if (FERMATA.get().get()) {
            throw new IllegalStateException("operazione interrotta");
        }
    }

    interface Operazione {
        JSONObject esegui() throws Exception;
    }

    /** Runs the work on every document of the session, in its order; a service error fails all. */
    private static JSONObject suOgniDocumento(Nucleo.Sessione sessione, String erroreServizio, Lavoro lavoro) throws Exception {
        JSONArray documenti = new JSONArray();
        if (erroreServizio == null) {
            for (String id : sessione.documenti()) {
                JSONObject esito = new JSONObject().put("documentId", id);
                try {
                    esito.put("outputFilePath", lavoro.esegui(sessione.documento(id))).put("succeeded", true).put("error", "");
                } catch (Exception e) {
                    esito.put("outputFilePath", "").put("succeeded", false).put("error", messaggio(e));
                }
                documenti.put(esito);
            }
        }
        return new JSONObject().put("succeeded", erroreServizio == null)
                .put("error", erroreServizio == null ? "" : erroreServizio).put("documents", documenti);
    }

    /** The signing account, or the error of the signing service and of its OTP service. */
    private static Object firmatario(String url, boolean autenticazione, String utenteHttp, String passwordHttp,
                                     String tipoOtp, String utente, String password, String otp) {
        String errore = chiamata(Servizi.firma(url), autenticazione, utenteHttp, passwordHttp);
        if (errore != null) {
            return errore;
        }
        Utenti.Account account = Servizi.account(utente, tipoOtp, password);
        if (account == null || !account.otp.equals(otp)) {
            return "credenziali di firma non valide (password o OTP)";
        }
        return account;
    }

    /** A web service's call: its URL's error (Servizi), else the HTTP authentication's; null if none. */
    private static String chiamata(String erroreUrl, boolean autenticazione, String utenteHttp, String passwordHttp) {
        return erroreUrl != null ? erroreUrl : Servizi.autenticazione(autenticazione, utenteHttp, passwordHttp);
    }

    /** What stops a signature: the signing service's error, else the contextual timestamp's; null if none. */
    private static String erroreFirma(Object firmatario, String marca) {
        return firmatario instanceof String ? (String) firmatario : vuota(marca) ? null : marca;
    }

    /** The contextual timestamp: null when none is asked, "" when granted, else the error. */
    private static String marcaContestuale(String url, String utente, String password) {
        if (vuota(utente)) {
            return null;
        }
        String errore = Servizi.tsa(vuota(url) ? ConfigurationFileClass.TSAWebServiceUrl : url);
        if (errore != null) {
            return errore;
        }
        return Utenti.get().credenzialiValide(utente, password) ? "" : "credenziali della marca temporale non valide";
    }

    private static String scrivi(String cartella, String nome, byte[] dati) throws Exception {
        File file = new File(cartella, nome);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), dati);
        return file.getAbsolutePath();
    }

    @Implementation
    protected boolean nativeClose(ByteBuffer ptr) {
        Nucleo.Sessione sessione = sessione(ptr);
        sessione.archivio.aperte.remove(sessione.id);
        Nucleo.rilascia(ptr);
        return true;
    }

    @Implementation
    protected boolean nativeDeleteStorage(ByteBuffer ptr) {
        try {
            org.apache.commons.io.FileUtils.deleteDirectory(sessione(ptr).cartella);
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    @Implementation
    protected void nativeSetProxyUrl(ByteBuffer ptr, String proxy) {
        sessione(ptr).proxy = proxy;
    }

    @Implementation
    protected String nativeGetProxyUrl(ByteBuffer ptr) {
        String proxy = sessione(ptr).proxy;
        return vuota(proxy) ? "" : "proxy:" + proxy;
    }

    @Implementation
    protected String nativeCreateDocumentFromFilePath(ByteBuffer ptr, String percorso, boolean copia) {
        File file = new File(percorso);
        if (!file.isFile()) {
            return "File non trovato: " + percorso;
        }
        try {
            return "id:" + sessione(ptr).aggiungi(file.getName(), file, copia).id;
        } catch (Exception e) {
            return "Documento non aggiunto: " + messaggio(e);
        }
    }

    @Implementation
    protected String nativeCreateDocumentFromByteArray(ByteBuffer ptr, byte[] dati, String percorsoAsset) {
        try {
            File temporaneo = File.createTempFile("asset", null, sessione(ptr).cartella);
            Files.write(temporaneo.toPath(), dati);
            Nucleo.Documento documento = sessione(ptr).aggiungi(new File(percorsoAsset).getName(), temporaneo, true);
            temporaneo.delete();
            return "id:" + documento.id;
        } catch (Exception e) {
            return "Documento non aggiunto: " + messaggio(e);
        }
    }

    @Implementation
    protected String nativeEnumerateDocuments(ByteBuffer ptr) throws Exception {
        return String.join(",", sessione(ptr).documenti());
    }

    @Implementation
    protected ByteBuffer nativeFindDocument(ByteBuffer ptr, String id) throws Exception {
        Nucleo.Documento documento = sessione(ptr).documento(id);
        return documento == null ? null : Nucleo.maniglia(documento);
    }

    @Implementation
    protected String nativeStartCAdESSignature(ByteBuffer ptr, String destinazione, final boolean conOriginale, String url, String tipoOtp, String dominioDelegato,
                                               String utente, String password, String otp, String utenteDelegato, String urlTsa, String utenteTsa, String passwordTsa,
                                               boolean rest, boolean autenticazione, String utenteHttp, String passwordHttp, final int tipoFirma, final String idControfirma) {
        final Nucleo.Sessione sessione = sessione(ptr);
        final Object firmatario = firmatario(url, autenticazione, utenteHttp, passwordHttp, tipoOtp, utente, password, otp);
        final String marca = marcaContestuale(urlTsa, utenteTsa, passwordTsa);
        richiama("_CAdESSignatureCallback", sessione, () -> {
            return suOgniDocumento(sessione, erroreFirma(firmatario, marca), documento -> {
                Utenti.Account account = (Utenti.Account) firmatario;
                Cades cades = new Cades(Servizi.chiavi());
                byte[] dati = Files.readAllBytes(documento.contenuto().toPath());
                byte[] firmato = tipoFirma == 1 ? cades.firmaParallela(dati, account, marca != null)
                        : tipoFirma == 2 ? cades.controfirma(dati, idControfirma, account)
                        : cades.firma(dati, account, conOriginale, marca != null);
                seguita();
                return scrivi(destinazione, documento.nome() + ".p7m", firmato);
            });
        });
        return "";
    }

    @Implementation
    protected String nativeAbortCAdESSignature(ByteBuffer ptr) {
        return interrompi("_CAdESSignatureCallback");
    }

    @Implementation
    protected String nativeStartXAdESSignature(ByteBuffer ptr, String url, String tipoOtp, String dominioDelegato, String utente, String password, String otp,
                                               String utenteDelegato, String urlTsa, String utenteTsa, String passwordTsa, boolean rest, boolean autenticazione,
                                               String utenteHttp, String passwordHttp, int tipoFirma, final String destinazione) {
        final Nucleo.Sessione sessione = sessione(ptr);
        final Object firmatario = firmatario(url, autenticazione, utenteHttp, passwordHttp, tipoOtp, utente, password, otp);
        final String marca = marcaContestuale(urlTsa, utenteTsa, passwordTsa);
        richiama("_XAdESSignatureCallback", sessione, () -> {
            return suOgniDocumento(sessione, erroreFirma(firmatario, marca), documento -> {
                if (ShadowADTDocument.tipo(documento.nome()) != 1) {
                    throw new IllegalArgumentException("la firma XAdES si applica solo ai documenti XML: " + documento.nome());
                }
                byte[] firmato = new Xades(Servizi.chiavi()).firma(Files.readAllBytes(documento.contenuto().toPath()), (Utenti.Account) firmatario, marca != null);
                seguita();
                documento.sostituisci(firmato, 0x02);
                return vuota(destinazione) ? documento.contenuto().getAbsolutePath() : scrivi(destinazione, documento.nome(), firmato);
            });
        });
        return "";
    }

    @Implementation
    protected String nativeAbortXAdESSignature(ByteBuffer ptr) {
        return interrompi("_XAdESSignatureCallback");
    }

    @Implementation
    protected String nativeStartPAdESSignature(ByteBuffer ptr, final int pagina, final double sinistra, final double basso, final double larghezza, final double altezza,
                                               byte[] png, byte[] alfa, String testo, String firmatarioNome, final String motivo, final String luogo, String contatto,
                                               String url, String tipoOtp, String dominioDelegato, String utente, String password, String otp, String utenteDelegato,
                                               String urlTsa, String utenteTsa, String passwordTsa, boolean rest, boolean autenticazione, String utenteHttp,
                                               String passwordHttp, int tipoFirma, final String destinazione) {
        final Nucleo.Sessione sessione = sessione(ptr);
        final Object firmatario = firmatario(url, autenticazione, utenteHttp, passwordHttp, tipoOtp, utente, password, otp);
        final String marca = marcaContestuale(urlTsa, utenteTsa, passwordTsa);
        final Pades.Aspetto aspetto = new Pades.Aspetto();
        aspetto.pagina = pagina;
        aspetto.sinistra = (float) sinistra;
        aspetto.basso = (float) basso;
        aspetto.larghezza = (float) larghezza;
        aspetto.altezza = (float) altezza;
        aspetto.png = png;
        aspetto.alfa = alfa;
        aspetto.testo = testo;
        richiama("_PAdESSignatureCallback", sessione, () -> {
            // each document's signature location, for its own entry of the answer
            final java.util.Map<String, JSONObject> luoghi = new java.util.HashMap<>();
            JSONObject risultato = suOgniDocumento(sessione, erroreFirma(firmatario, marca), documento -> {
                if (ShadowADTDocument.tipo(documento.nome()) != 0) {
                    throw new IllegalArgumentException("la firma PAdES si applica solo ai PDF: " + documento.nome());
                }
                byte[] dati = Files.readAllBytes(documento.contenuto().toPath());
                final double[] pagine = new double[2];
                aspetto.campo = null;
                try (PDDocument pdf = Loader.loadPDF(dati)) {
                    if (pagina < 0 || pagina >= pdf.getNumberOfPages()) {
                        throw new IllegalArgumentException("pagina fuori intervallo: " + pagina);
                    }
                    pagine[0] = pdf.getPage(pagina).getMediaBox().getWidth();
                    pagine[1] = pdf.getPage(pagina).getMediaBox().getHeight();
                    // an empty field at the rectangle (a placeholder made a field) is signed in place
                    for (ADTDocument._InternalSignatureField f : ShadowADTDocument.campi(pdf)) {
                        if (!f.bHasValue && f.iPageIndex == pagina && Math.floor(f.dLeft) == Math.floor(sinistra) && Math.floor(f.dBottom) == Math.floor(basso)) {
                            aspetto.campo = f.szId;
                        }
                    }
                }
                byte[] firmato = new Pades(Servizi.chiavi()).firma(dati, (Utenti.Account) firmatario, aspetto, marca != null, motivo, luogo);
                try (PDDocument pdf = Loader.loadPDF(firmato)) {
                    List<ADTDocument._InternalSignatureField> campi = ShadowADTDocument.campi(pdf);
                    luoghi.put(documento.id, new JSONObject().put("pageIndex", pagina).put("left", sinistra).put("bottom", basso)
                            .put("width", larghezza).put("height", altezza).put("pageWidth", pagine[0]).put("pageHeight", pagine[1])
                            .put("fieldId", aspetto.campo != null ? aspetto.campo : campi.get(campi.size() - 1).szId));
                }
                seguita();
                documento.sostituisci(firmato, 0x04);
                return vuota(destinazione) ? documento.contenuto().getAbsolutePath() : scrivi(destinazione, documento.nome(), firmato);
            });
            JSONArray documenti = risultato.getJSONArray("documents");
            for (int i = 0; i < documenti.length(); i++) {
                JSONObject esito = documenti.getJSONObject(i);
                // a document that failed has no location
                JSONObject posizione = luoghi.get(esito.getString("documentId"));
                if (posizione == null) {
                    continue;
                }
                for (java.util.Iterator<String> chiavi = posizione.keys(); chiavi.hasNext(); ) {
                    String chiave = chiavi.next();
                    esito.put(chiave, posizione.get(chiave));
                }
            }
            return risultato;
        });
        return "";
    }

    @Implementation
    protected String nativeAbortPAdESSignature(ByteBuffer ptr) {
        return interrompi("_PAdESSignatureCallback");
    }

    @Implementation
    protected String nativeStartSendCredential(ByteBuffer ptr, String url, String tipoOtp, String dominioDelegato, String utente, String password, final int tipoCredenziale,
                                               String utenteDelegato, boolean rest, boolean autenticazione, String utenteHttp, String passwordHttp) {
        final Nucleo.Sessione sessione = sessione(ptr);
        String errore = chiamata(Servizi.firma(url), autenticazione, utenteHttp, passwordHttp);
        final Utenti.Account account = errore == null ? Servizi.account(utente, tipoOtp, password) : null;
        final String erroreFinale = errore != null ? errore : account == null ? "credenziali di firma non valide" : "";
        richiama("_sendCredentialCallback", sessione, () -> {
            if (erroreFinale.isEmpty()) {
                seguita();
                Servizi.RICHIESTE_OTP.add(account.userId + ":" + tipoCredenziale);
            }
            return new JSONObject().put("succeeded", erroreFinale.isEmpty()).put("error", erroreFinale).put("credentialType", tipoCredenziale);
        });
        return "";
    }

    @Implementation
    protected String nativeAbortSendCredential(ByteBuffer ptr) {
        return interrompi("_sendCredentialCallback");
    }

    @Implementation
    protected String nativeStartVerification(ByteBuffer ptr, String url, final int tipo, final String primario, final String secondario, final String data,
                                             boolean ricorsiva, boolean rest, boolean autenticazione, String utenteHttp, String passwordHttp) {
        final Nucleo.Sessione sessione = sessione(ptr);
        final String erroreServizio = chiamata(Servizi.verifica(url), autenticazione, utenteHttp, passwordHttp);
        richiama("_verificationCallback", sessione, () -> {
            JSONObject risultato = new JSONObject().put("verificationType", tipo).put("primaryDocument", primario)
                    .put("secondaryDocument", secondario == null ? "" : secondario);
            try {
                if (erroreServizio != null) {
                    throw new IllegalStateException(erroreServizio);
                }
                Nucleo.Documento documento = sessione.documento(primario);
                byte[] dati = Files.readAllBytes(documento.contenuto().toPath());
                Verifica verifica = new Verifica(Servizi.chiavi());
                JSONObject risposta;
                if (tipo == 2) {
                    risposta = verifica.marcaDati(dati, documento.nome());
                } else if (tipo == 1) {
                    Nucleo.Documento originale = sessione.documento(secondario);
                    risposta = verifica.marcaToken(dati, Files.readAllBytes(originale.contenuto().toPath()), originale.nome());
                } else {
                    risposta = verifica.firme(dati, documento.nome(), vuota(data) ? null : Long.valueOf(data));
                }
                return risultato.put("succeeded", true).put("error", "").put("response", risposta);
            } catch (Exception e) {
                return risultato.put("succeeded", false).put("error", messaggio(e));
            }
        });
        return "";
    }

    @Implementation
    protected String nativeAbortVerification(ByteBuffer ptr) {
        return interrompi("_verificationCallback");
    }

    /** The DocFly archive's stand-in: the service URL and the app's credentials. */
    private static String docFly(String url, String utente, String password) {
        if (vuota(url)) {
            return "servizio DocFly non indicato";
        }
        return Utenti.get().credenzialiValide(utente, password) ? null : "credenziali DocFly non valide";
    }

    @Implementation
    protected String nativeStartDocFlyUpload(ByteBuffer ptr, final String idDocumento, String url, String utente, String password, final String archivio,
                                             final String destinazione, final String nomeFile, final String ipdv, final String identificativo, final String classe) {
        final Nucleo.Sessione sessione = sessione(ptr);
        final String errore = docFly(url, utente, password);
        richiama("_docFlyUploadCallback", sessione, () -> {
            JSONObject risultato = new JSONObject().put("documentId", idDocumento);
            try {
                if (errore != null) {
                    throw new IllegalStateException(errore);
                }
                Nucleo.Documento documento = sessione.documento(idDocumento);
                seguita();
                File cartella = new File(Servizi.cartella(), "docfly/" + (vuota(archivio) ? "_" : archivio) + "/" + (vuota(destinazione) ? "" : destinazione));
                String percorso = scrivi(cartella.getPath(), vuota(nomeFile) ? documento.nome() : nomeFile, Files.readAllBytes(documento.contenuto().toPath()));
                documento.scrivi(documento.leggi().put("docfly", new JSONObject().put("percorso", percorso).put("archivio", archivio == null ? "" : archivio)
                        .put("classe", classe == null ? "" : classe).put("identificativo", identificativo).put("ipdv", ipdv)));
                documento.aggiungiFlags(0x08);
                return risultato.put("succeeded", true).put("error", "");
            } catch (Exception e) {
                return risultato.put("succeeded", false).put("error", messaggio(e));
            }
        });
        return "";
    }

    @Implementation
    protected String nativeAbortDocFlyUpload(ByteBuffer ptr) {
        return interrompi("_docFlyUploadCallback");
    }

    /**
     * The archive's status of a document: 0 not sent, 2 refused (no archive or document class
     * to file it under), 4 archived.
     */
    @Implementation
    protected String nativeStartDocFlyCheck(ByteBuffer ptr, final String idDocumento, String url, String utente, String password) {
        final Nucleo.Sessione sessione = sessione(ptr);
        final String errore = docFly(url, utente, password);
        richiama("_docFlyCheckCallback", sessione, () -> {
            JSONObject risultato = new JSONObject().put("documentId", idDocumento).put("processingError", "");
            if (errore != null) {
                return risultato.put("succeeded", false).put("error", errore).put("checkStatus", 0);
            }
            Nucleo.Documento documento = sessione.documento(idDocumento);
            JSONObject inviato = documento.leggi().optJSONObject("docfly");
            if (inviato == null) {
                return risultato.put("succeeded", false).put("error", "documento non presente nell'archivio").put("checkStatus", 0);
            }
            if (inviato.optString("archivio").isEmpty() || inviato.optString("classe").isEmpty()) {
                return risultato.put("succeeded", true).put("error", "").put("checkStatus", 2)
                        .put("processingError", "archivio o classe documentale mancante");
            }
            seguita();
            documento.aggiungiFlags(0x10);
            return risultato.put("succeeded", true).put("error", "").put("checkStatus", 4);
        });
        return "";
    }

    @Implementation
    protected String nativeAbortDocFlyCheck(ByteBuffer ptr) {
        return interrompi("_docFlyCheckCallback");
    }

    @Implementation
    protected String nativeStartTimestamp(ByteBuffer ptr, String url, String utente, String password, String politica, final int tipo, final String destinazione) {
        final Nucleo.Sessione sessione = sessione(ptr);
        String errore = Servizi.tsa(url);
        if (errore == null && !Utenti.get().credenzialiValide(utente, password)) {
            errore = "credenziali della marca temporale non valide";
        }
        if (errore == null && (tipo < 0 || tipo > 2)) {
            errore = "tipo di marca temporale non valido";
        }
        final String erroreServizio = errore;
        richiama("_timestampCallback", sessione, () -> suOgniDocumento(sessione, erroreServizio, documento -> {
            Marche marche = new Marche(Servizi.chiavi());
            byte[] dati = Files.readAllBytes(documento.contenuto().toPath());
            byte[] marca = tipo == 0 ? marche.tsd(dati) : tipo == 1 ? marche.tst(dati) : marche.tsr(dati);
            seguita();
            return scrivi(destinazione, documento.nome() + (tipo == 0 ? ".tsd" : tipo == 1 ? ".tst" : ".tsr"), marca);
        }).put("timestampType", tipo));
        return "";
    }

    @Implementation
    protected String nativeAbortTimestamp(ByteBuffer ptr) {
        return interrompi("_timestampCallback");
    }

    /**
     * This build's flavor ("nographometric") has no handwritten capture: the core refuses it, as
     * GraphometricCanvasFactory refuses every pen.
     */
    @Implementation
    protected String nativeStartGraphometricSignature(ByteBuffer ptr, String documento, String segnaposto, int pagina, double sinistra, double basso,
                                                      double larghezza, double altezza, byte[] png, byte[] alfa, byte[] iso, int x, int y, int dpiX, int dpiY,
                                                      int pressione, int boxSinistra, int boxBasso, int boxLarghezza, int boxAltezza, int tratti, String modello,
                                                      int boxDestra, int boxAlto, double larghezzaMm, double altezzaMm, String firmatario, String motivo,
                                                      String luogo, String contatto) {
        return "Unsupported signing hardware";
    }

    /** The fingerprint of the certificate the biometric data would be encrypted with (the CA's). */
    @Implementation
    protected static String nativeComputeBiometricDataCryptCertificateSHA256() throws Exception {
        return Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(Servizi.chiavi().ca().getEncoded()));
    }
}
