package com.lorbetra.esignapp.host.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import com.lorbetra.esignapp.host.firma.Cades;
import com.lorbetra.esignapp.host.firma.Chiavi;
import com.lorbetra.esignapp.host.firma.Marche;
import com.lorbetra.esignapp.host.firma.Pades;
import com.lorbetra.esignapp.host.firma.Verifica;
import com.lorbetra.esignapp.host.firma.Xades;

/**
 * Replacement for the app's backend server (it cannot be had): one HTTP server on 127.0.0.1:18089,
 * where the app's URL string resources point. Every request is a form-encoded POST authenticated
 * with "Basic base64(user:password)" (the app login; 401 otherwise). Users and signing accounts
 * come from Utenti; each user's documents live in the data folder, under
 * utenti/&lt;username&gt;/daFirmare and utenti/&lt;username&gt;/firmati. Answers are JSON:
 * {"status":"SUCCESS"|"FAILURE","message":...}, file contents, or {"content":...} for verifyFile.
 * Signing, timestamping and verifying are done for real by the firma package (BouncyCastle,
 * PDFBox, the JDK's XML signatures) with the keys of Chiavi, kept in the data folder.
 */
public final class Backend {

    public static final int PORTA = 18089;

    /** What an endpoint does with the user's request. */
    interface Operazione {
        Risposta esegui(String username, Map<String, String> campi) throws Exception;
    }

    /** An answer: a status, a content type and the bytes. */
    static final class Risposta {
        final int stato;
        final String tipo;
        final byte[] dati;

        Risposta(int stato, String tipo, byte[] dati) {
            this.stato = stato;
            this.tipo = tipo;
            this.dati = dati;
        }

        static Risposta json(Object json) {
            return new Risposta(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Risposta successo(Object message) throws JSONException {
            return json(new JSONObject().put("status", "SUCCESS").put("message", message));
        }

        static Risposta fallimento(String errore) throws JSONException {
            return json(new JSONObject().put("status", "FAILURE").put("message", new JSONObject().put("errore", errore)));
        }

        static Risposta file(byte[] dati) {
            return new Risposta(200, "application/octet-stream", dati);
        }
    }

    private static Backend attivo;

    private final HttpServer server;
    private final File dati;
    private final Map<String, Operazione> operazioni = new HashMap<>();
    /** The devices registered for push, per user: deviceID and state, as the app sent them. */
    private final Map<String, Map<String, String>> dispositivi = new LinkedHashMap<>();

    private Backend(File dati) throws IOException {
        this.dati = dati;
        operazioni.put("/esign/notaryCertList", this::notaryCertList);
        operazioni.put("/esign/fileList", this::fileList);
        operazioni.put("/esign/getFile", this::getFile);
        operazioni.put("/esign/filePreview", this::filePreview);
        operazioni.put("/esign/pushManager", this::pushManager);
        operazioni.put("/esign/signFile", this::signFile);
        operazioni.put("/esign/timestampFile", this::timestampFile);
        operazioni.put("/esign/verifyFile", this::verifyFile);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORTA), 0);
        server.createContext("/", this::gestisci);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * Starts the server on the data folder, or restarts it when it runs on another folder.
     */
    public static synchronized Backend avvia(File dati) throws IOException {
        File cartella = dati.getAbsoluteFile();
        if (attivo != null) {
            if (attivo.dati.equals(cartella)) {
                return attivo;
            }
            attivo.ferma();
        }
        cartella.mkdirs();
        attivo = new Backend(cartella);
        return attivo;
    }

    public static synchronized Backend attivo() {
        return attivo;
    }

    public synchronized void ferma() {
        server.stop(0);
        if (attivo == this) {
            attivo = null;
        }
    }

    /** The user's folder "daFirmare" or "firmati", created if missing. */
    public File cartella(String username, String folder) {
        File cartella = new File(dati, "utenti/" + username + "/" + folder);
        cartella.mkdirs();
        return cartella;
    }

    public File getDati() {
        return dati;
    }

    /** The last push registration of the user: deviceID and push, or null. */
    public synchronized Map<String, String> dispositivo(String username) {
        return dispositivi.get(username);
    }

    private void gestisci(HttpExchange scambio) throws IOException {
        Risposta risposta;
        try {
            String username = autentica(scambio.getRequestHeaders().getFirst("Authorization"));
            Operazione operazione = operazioni.get(scambio.getRequestURI().getPath());
            if (!"POST".equals(scambio.getRequestMethod()) || operazione == null) {
                risposta = new Risposta(404, "text/plain; charset=utf-8", "risorsa non trovata".getBytes(StandardCharsets.UTF_8));
            } else if (username == null) {
                risposta = new Risposta(401, "application/json; charset=utf-8", "{\"status\":\"FAILURE\",\"message\":{\"errore\":\"credenziali non valide\"}}".getBytes(StandardCharsets.UTF_8));
            } else {
                risposta = operazione.esegui(username, leggiCampi(scambio.getRequestBody()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            risposta = new Risposta(500, "text/plain; charset=utf-8", ("errore interno: " + e).getBytes(StandardCharsets.UTF_8));
        }
        scambio.getResponseHeaders().set("Content-Type", risposta.tipo);
        scambio.getResponseHeaders().set("Cache-Control", "no-store");
        scambio.sendResponseHeaders(risposta.stato, risposta.dati.length);
        try (OutputStream out = scambio.getResponseBody()) {
            out.write(risposta.dati);
        }
    }

    /** The username of valid Basic credentials, or null. */
    private static String autentica(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String credenziali;
        try {
            credenziali = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int duePunti = credenziali.indexOf(':');
        if (duePunti < 0) {
            return null;
        }
        String username = credenziali.substring(0, duePunti);
        return Utenti.get().credenzialiValide(username, credenziali.substring(duePunti + 1)) ? username : null;
    }

    private static Map<String, String> leggiCampi(InputStream corpo) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = corpo.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        Map<String, String> campi = new HashMap<>();
        String testo = new String(out.toByteArray(), StandardCharsets.UTF_8);
        for (String coppia : testo.split("&")) {
            if (coppia.isEmpty()) {
                continue;
            }
            int uguale = coppia.indexOf('=');
            String chiave = URLDecoder.decode(uguale < 0 ? coppia : coppia.substring(0, uguale), "UTF-8");
            String valore = uguale < 0 ? "" : URLDecoder.decode(coppia.substring(uguale + 1), "UTF-8");
            campi.put(chiave, valore);
        }
        return campi;
    }

    /** The file in the user's folder, or null when the name or the folder is not acceptable. */
    File fileUtente(String username, String folder, String fileName) {
        if (fileName == null || fileName.isEmpty() || fileName.contains("/") || fileName.contains("\\") || fileName.equals("..")
                || !("daFirmare".equals(folder) || "firmati".equals(folder))) {
            return null;
        }
        return new File(cartella(username, folder), fileName);
    }

    private Risposta notaryCertList(String username, Map<String, String> campi) throws JSONException {
        JSONArray certificati = new JSONArray();
        for (Utenti.Account a : Utenti.get().accountDi(username)) {
            certificati.put(new JSONObject()
                    .put("alias", a.alias)
                    .put("actalis_alias", a.actalisAlias)
                    .put("common_name", a.commonName)
                    .put("selected_url", a.selectedUrl)
                    .put("userId", a.userId));
        }
        return Risposta.successo(certificati);
    }

    private Risposta fileList(String username, Map<String, String> campi) throws JSONException {
        String folder = campi.get("folder");
        if (!"daFirmare".equals(folder) && !"firmati".equals(folder)) {
            return Risposta.fallimento("cartella sconosciuta: " + folder);
        }
        File[] files = cartella(username, folder).listFiles();
        JSONArray lista = new JSONArray();
        if (files != null) {
            java.util.Arrays.sort(files);
            for (File f : files) {
                if (f.isFile()) {
                    String nome = f.getName();
                    int punto = nome.lastIndexOf('.');
                    lista.put(new JSONObject()
                            .put("name", nome)
                            .put("size", f.length())
                            .put("lastModified", f.lastModified())
                            .put("type", punto < 0 ? "" : nome.substring(punto + 1)));
                }
            }
        }
        return Risposta.successo(lista);
    }

    private Risposta getFile(String username, Map<String, String> campi) throws Exception {
        File file = fileUtente(username, campi.get("folder"), campi.get("fileName"));
        if (file == null || !file.isFile()) {
            return Risposta.fallimento("file non trovato");
        }
        return Risposta.file(Files.readAllBytes(file.toPath()));
    }

    private Risposta filePreview(String username, Map<String, String> campi) throws Exception {
        File file = fileUtente(username, campi.get("folder"), campi.get("fileName"));
        if (file == null || !file.isFile()) {
            return Risposta.fallimento("file non trovato");
        }
        int pagina;
        try {
            pagina = Integer.parseInt(campi.get("page"));
        } catch (NumberFormatException | NullPointerException e) {
            return Risposta.fallimento("numero di pagina non valido");
        }
        byte[] anteprima = Pdf.pagina(file, pagina);
        if (anteprima == null) {
            return Risposta.fallimento("la pagina " + (pagina + 1) + " non esiste");
        }
        return Risposta.file(anteprima);
    }

    private Risposta pushManager(String username, Map<String, String> campi) throws JSONException {
        String push = campi.get("push");
        String deviceId = campi.get("deviceID");
        if (deviceId == null || !("ENABLE".equals(push) || "DISABLE".equals(push))) {
            return Risposta.fallimento("parametri di registrazione non validi");
        }
        Map<String, String> dispositivo = new LinkedHashMap<>(campi);
        synchronized (this) {
            dispositivi.put(username, dispositivo);
        }
        return Risposta.successo("ENABLE".equals(push)
                ? "notifiche attivate per il dispositivo " + deviceId
                : "notifiche disattivate per il dispositivo " + deviceId);
    }

    private Chiavi chiavi() {
        return Chiavi.di(dati);
    }

    private Risposta signFile(String username, Map<String, String> campi) throws Exception {
        Utenti.Account account = Utenti.get().account(campi.get("userId"));
        if (account == null || !account.username.equals(username)) {
            return Risposta.fallimento("account di firma non valido");
        }
        boolean credenziali = account.passwordFirma.equals(campi.get("password")) && account.otp.equals(campi.get("pin"));
        JSONArray richieste = new JSONArray(campi.get("signDataString"));
        JSONArray esiti = new JSONArray();
        for (int i = 0; i < richieste.length(); i++) {
            JSONObject richiesta = richieste.getJSONObject(i);
            String src = richiesta.optString("src");
            JSONObject esito = new JSONObject().put("src", src);
            esiti.put(esito);
            File file = fileUtente(username, richiesta.optString("srcFolder"), src);
            if (!credenziali) {
                esito.put("esito", "credenziali di firma non valide (password o OTP)");
                continue;
            }
            if (file == null || !file.isFile()) {
                esito.put("esito", "file non trovato");
                continue;
            }
            boolean conMarca = "true".equals(richiesta.optString("timestamp"));
            if (conMarca && !Utenti.get().credenzialiValide(richiesta.optString("tsaUser"), richiesta.optString("tsaPassword"))) {
                esito.put("esito", "credenziali della marca temporale non valide");
                continue;
            }
            byte[] dati = Files.readAllBytes(file.toPath());
            String nomeFirmato;
            byte[] firmato;
            try {
                switch (richiesta.optString("tipoFirma")) {
                    case "2":
                        if (!src.toLowerCase(java.util.Locale.ROOT).endsWith(".pdf")) {
                            esito.put("esito", "la firma PAdES si applica solo ai PDF");
                            continue;
                        }
                        nomeFirmato = src;
                        firmato = new Pades(chiavi()).firma(dati, account, null, conMarca, "Firma remota", "Lorbetra");
                        break;
                    case "3":
                        nomeFirmato = src;
                        firmato = new Xades(chiavi()).firma(dati, account, conMarca);
                        break;
                    default:
                        nomeFirmato = src + ".p7m";
                        firmato = new Cades(chiavi()).firma(dati, account, true, conMarca);
                        break;
                }
            } catch (Exception e) {
                esito.put("esito", "firma non riuscita: " + e.getMessage());
                continue;
            }
            Files.write(new File(cartella(username, "firmati"), nomeFirmato).toPath(), firmato);
            esito.put("fileName", nomeFirmato).put("esito", "OK");
        }
        return Risposta.successo(esiti);
    }

    private Risposta timestampFile(String username, Map<String, String> campi) throws Exception {
        JSONObject richiesta = new JSONObject(campi.get("deviceTimeStamp"));
        boolean credenziali = Utenti.get().credenzialiValide(richiesta.optString("tsaUsername"), richiesta.optString("tsaPassword"));
        boolean tsd = "2".equals(richiesta.optString("tipoMarcaturaTemporale"));
        JSONArray file = richiesta.getJSONArray("deviceFileInfos");
        JSONArray esiti = new JSONArray();
        Marche marche = new Marche(chiavi());
        for (int i = 0; i < file.length(); i++) {
            JSONObject info = file.getJSONObject(i);
            String nome = info.optString("fileName");
            JSONObject esito = new JSONObject().put("src", nome);
            esiti.put(esito);
            File sorgente = fileUtente(username, info.optString("folder"), nome);
            if (!credenziali) {
                esito.put("esito", "credenziali della marca temporale non valide");
            } else if (sorgente == null || !sorgente.isFile()) {
                esito.put("esito", "file non trovato");
            } else {
                byte[] dati = Files.readAllBytes(sorgente.toPath());
                String nomeMarca = nome + (tsd ? ".tsd" : ".tsr");
                Files.write(new File(cartella(username, "firmati"), nomeMarca).toPath(), tsd ? marche.tsd(dati) : marche.tsr(dati));
                esito.put("fileName", nomeMarca).put("esito", "OK");
            }
        }
        return Risposta.successo(esiti);
    }

    private Risposta verifyFile(String username, Map<String, String> campi) throws Exception {
        String nome = campi.get("fileName");
        String folder = campi.get("folder");
        File file = fileUtente(username, folder, nome);
        if (file == null || !file.isFile()) {
            return Risposta.fallimento("file non trovato");
        }
        byte[] dati = Files.readAllBytes(file.toPath());
        String estensione = nome.substring(nome.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ROOT);
        Verifica verifica = new Verifica(chiavi());
        JSONObject contenuto;
        if (estensione.equals("tsd")) {
            contenuto = verifica.marcaDati(dati, nome);
        } else if (estensione.equals("tsr") || estensione.equals("tst")) {
            String nomeOriginale = nome.substring(0, nome.length() - estensione.length() - 1);
            File originale = fileUtente(username, folder, nomeOriginale);
            if (originale == null || !originale.isFile()) {
                originale = fileUtente(username, "firmati".equals(folder) ? "daFirmare" : "firmati", nomeOriginale);
            }
            if (originale == null || !originale.isFile()) {
                return Risposta.fallimento("file originale della marca non trovato: " + nomeOriginale);
            }
            contenuto = verifica.marcaToken(dati, Files.readAllBytes(originale.toPath()), nomeOriginale);
        } else {
            String data = campi.get("verifyDate");
            contenuto = verifica.firme(dati, nome, data == null || data.isEmpty() ? null : Long.valueOf(data));
        }
        return Risposta.json(new JSONObject().put("content", contenuto));
    }
}
