/*
 * Collects static helpers used across the app: building SQL and HTTP values, turning server JSON
 * and Volley errors into objects or messages, showing alerts on the main thread, handling file
 * names, paths and MIME types, and formatting dates and sizes. The class keeps no state apart from
 * constants, and helpers that touch storage or providers work through the Context they are given.
 * Callers rely on shared conventions: a null result from convertJsonResponseToObject means
 * success, and a Documento with a null name closes a remote list.
 */
package com.lorbetra.esignapp.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.lorbetra.esignapp.R;
import com.lorbetra.esignapp.entity.Cert;
import com.lorbetra.esignapp.entity.Documento;
import com.lorbetra.esignapp.entity.MultiSignFileManagerParameters;
import com.lorbetra.esignapp.entity.SignFileManagerParameters;
import com.lorbetra.esignapp.entity.User;
import com.lorbetra.esignapp.security.SecurityManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Funzioni di servizio usate da tutta l'app.
 */
public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * La cartella dell'app sotto la memoria esterna: lo stesso nome della risorsa app_name.
     */
    private static final String CARTELLA_APP = "FirmaDigitaleLorbetra";
    /**
     * Captures a 4xx or 5xx code that follows an HTML title tag or the words "HTTP Status", plus
     * the text up to the next '<'. Example: "<title>502 Bad Gateway</title>" matches "<title>502
     * Bad Gateway".
     */
    private static final Pattern ERRORE_HTTP = Pattern.compile("(?:<title>\\s*|HTTP Status\\s*)([45]\\d\\d)[^<]*", Pattern.CASE_INSENSITIVE);

    /**
     * Clausola "_id IN (?,?,...)" con n segnaposto, per una query con n argomenti.
     */
    public static String getQueryIn(int n) {
        // Example: n 3 gives "_id IN (?,?,?)", and n 0 gives "_id IN ()".
        StringBuilder sb = new StringBuilder("_id IN (");
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.append(")").toString();
    }

    /**
     * L'ANDROID_ID del dispositivo, o null se non disponibile.
     */
    public static String getUniqueID(Context context) {
        // The value belongs to this device, so a password encrypted with the key derived from it
        // does not decode on another device.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Decodifica sul posto la password dell'utente, se e' cifrata, con la chiave derivata
     * dall'id del dispositivo (key solo quando l'id manca). Restituisce true in caso di errore.
     */
    public static boolean decodePwdIfNecessary(Context context, String key, User user) {
        // A missing user or password counts as an error.
        if (user == null || user.getPassword() == null) {
            return true;
        }
        // A password that is already clear text is left alone and reported as success.
        if (!SecurityManager.isEncoded(user.getPassword())) {
            return false;
        }
        // The device id comes first and key is used only when the id is null, the same choice
        // LoginActivity.SalvaUtente makes when encrypting.
        String deviceId = context != null ? getUniqueID(context) : null;
        if (deviceId == null) {
            deviceId = key;
        }
        try {
            user.setPassword(SecurityManager.decodeContent(user.getPassword(), SecurityManager.getSecretKeyFromDeviceId(deviceId)));
            return false;
        } catch (Exception e) {
            Log.e(TAG, "decodePwdIfNecessary(): " + e.getMessage());
            // When decoding fails, the encrypted password stays in the user.
            return true;
        }
    }

    /**
     * Il valore dell'header Authorization: "Basic " e base64(username:password).
     */
    public static String generateBaseAuth(String username, String password) {
        String credenziali = username + ":" + password;
        // Example: user "a" and password "b" give "a:b", which encodes as "YTpi", so the result is
        // "Basic YTpi". NO_WRAP keeps the header on one line.
        return "Basic " + Base64.encodeToString(credenziali.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String getException(Exception e) {
        StringWriter sw = new StringWriter();
        // Collects the whole stack trace as text, in the form printStackTrace prints it.
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Il messaggio da mostrare per uno stato HTTP di errore.
     */
    public static String getErrorFromCode(Context context, int statusCode) {
        switch (statusCode) {
            case 400:
                return context.getString(R.string.error400);
            case 401:
            // 401 and 403 share the same message.
            case 403:
                return context.getString(R.string.error401);
            case 404:
                return context.getString(R.string.error404);
            case 502:
                return context.getString(R.string.error502);
            default:
                // Any other code is put into a generic formatted message.
                return context.getString(R.string.errorHttp, statusCode);
        }
    }

    /**
     * Il messaggio da mostrare per un errore di Volley senza risposta del server.
     */
    public static String parseNetworkError(Context context, VolleyError error) {
        // In Volley NoConnectionError is a subclass of NetworkError, so it must be tested before
        // the branch that checks NetworkError.
        if (error instanceof NoConnectionError) {
            // LoginActivity compares against this exact string to choose the no-connection alert.
            return context.getString(R.string.NoConnection);
        } else if (error instanceof TimeoutError) {
            return context.getString(R.string.errorTimeout);
        } else if (error instanceof AuthFailureError) {
            return context.getString(R.string.error401);
        } else if (error instanceof ServerError || error instanceof NetworkError || error instanceof ParseError) {
            return context.getString(R.string.serverErrorResponseMsg);
        }
        return context.getString(R.string.genericError);
    }

    /**
     * Mostra un avviso con un solo pulsante OK. Puo' essere chiamato da qualsiasi thread: il
     * dialog viene mostrato sul thread principale.
     */
    public static void Alert(final Context context, final String msg, final String title, final boolean cancelable, final int icon) {
        // Posting to the main looper lets background threads call Alert. The dialog is built
        // later, by which time the activity may be finishing, and the check below handles that
        // case.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A dialog cannot be attached to the window of an activity that is closing, so the
                // message is only logged.
                if (context instanceof Activity && ((Activity) context).isFinishing()) {
                    Log.d(TAG, "Alert(): activity in chiusura, messaggio non mostrato: " + msg);
                    return;
                }
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(msg)
                        .setIcon(icon)
                        .setCancelable(cancelable)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }
        });
    }

    public static void AlertNoConnection(Context context) {
        // The same single-button alert, using the no-connection text that parseNetworkError
        // returns.
        Alert(context, context.getString(R.string.NoConnection), context.getString(R.string.attenzione_msg), true, R.mipmap.exclamation_point);
    }

    /**
     * Interpreta la risposta JSON del server per la richiesta requestName. Le risposte hanno la
     * forma {"status":"SUCCESS"|"FAILURE","message":...}; quella della verifica e'
     * {"content":...}. Riempie lista quando la richiesta ne prevede una. Restituisce null se la
     * richiesta e' riuscita, altrimenti il messaggio da mostrare, che contiene "errore". Fa
     * eccezione requestForPushManager, che in caso di successo restituisce il messaggio del server.
     */
    @SuppressWarnings("unchecked")
    public static String convertJsonResponseToObject(String response, String requestName, List lista, String folder) throws JSONException {
        JSONObject json = new JSONObject(response);
        // A verification reply is recognised by the content key, before any status check.
        if ("requestForverifyFile".equals(requestName) && json.has("content")) {
            return null;
        }
        // A missing status also counts as a failure.
        if (!"SUCCESS".equals(json.optString("status"))) {
            return getMessaggioErrore(json);
        }
        switch (requestName) {
            case "requestNotaryCertList":
                // Each entry must have all five keys; a missing key throws JSONException to the
                // caller.
                JSONArray certificati = json.getJSONArray("message");
                for (int i = 0; i < certificati.length(); i++) {
                    JSONObject c = certificati.getJSONObject(i);
                    Cert cert = new Cert();
                    cert.setAlias(c.getString("alias"));
                    cert.setActalisAlias(c.getString("actalis_alias"));
                    cert.setCommonName(c.getString("common_name"));
                    cert.setSelectedUrl(c.getString("selected_url"));
                    cert.setUserId(c.getString("userId"));
                    lista.add(cert);
                }
                return null;
            case "requestfileListFolder":
                JSONArray files = json.getJSONArray("message");
                for (int i = 0; i < files.length(); i++) {
                    JSONObject f = files.getJSONObject(i);
                    Documento documento = new Documento();
                    documento.setNameDocument(f.getString("name"));
                    documento.setSizeDocument(f.getLong("size"));
                    documento.setDataUltimaModifica(f.getLong("lastModified"));
                    // type is optional; without it the extension is stored instead, and
                    // getMipMapFileExtension accepts either form.
                    documento.setMimeType(f.optString("type", getExtension(documento.getNameDocument())));
                    documento.setRemoto(true);
                    // The folder name decides whether these documents are marked as signed.
                    documento.setFirmato("firmati".equals(folder));
                    lista.add(documento);
                }
                // il segnaposto vuoto che chiude ogni lista
                lista.add(new Documento());
                return null;
            case "requestSignFile":
            case "requestTimestampFile":
                // un Documento per file: firmato dice se l'operazione e' riuscita, esitoFirmaRemota
                // ne dice l'esito
                JSONArray esiti = json.getJSONArray("message");
                for (int i = 0; i < esiti.length(); i++) {
                    JSONObject e = esiti.getJSONObject(i);
                    String esito = e.optString("esito");
                    Documento documento = new Documento();
                    // The name comes from fileName, or from src when fileName is absent.
                    documento.setNameDocument(e.optString("fileName", e.optString("src")));
                    // Only an esito of exactly "OK" counts as success.
                    documento.setFirmato("OK".equals(esito));
                    documento.setRemoto(true);
                    documento.setEsitoFirmaRemota(esito);
                    lista.add(documento);
                }
                return null;
            case "requestForPushManager":
                // Here a non-null result is the server's success message, unlike every other
                // request.
                return json.optString("message");
            default:
                // An unknown request with a SUCCESS status counts as success, with nothing parsed.
                return null;
        }
    }

    private static String getMessaggioErrore(JSONObject json) {
        JSONObject message = json.optJSONObject("message");
        // message.errore is used when message is an object that has it; otherwise the plain
        // message text, or a fixed fallback. Every result starts with "errore: ".
        if (message != null && message.has("errore")) {
            return "errore: " + message.optString("errore");
        }
        return "errore: " + json.optString("message", "risposta non valida");
    }

    /**
     * Il messaggio di una pagina di errore HTTP (per esempio "502 Bad Gateway" di un proxy)
     * arrivata al posto della risposta JSON, o null se il testo non ne contiene.
     */
    public static String getHttpError(String body) {
        if (body == null) {
            return null;
        }
        Matcher matcher = ERRORE_HTTP.matcher(body);
        if (matcher.find()) {
            // group(0) is the whole match including the title tag, which is then removed. Example:
            // "HTTP Status 404 - Not Found" gives "errore HTTP HTTP Status 404 - Not Found".
            return "errore HTTP " + matcher.group(0).replaceFirst("(?i)<title>", "").trim();
        }
        return null;
    }

    /**
     * Un parametro di firma per ogni documento: tipoFirma "1" CAdES, "2" PAdES, "3" XAdES;
     * graphic "1" per la firma grafica; con la marca contestuale le credenziali della TSA.
     */
    public static void makeParameterForRemoteSign(MultiSignFileManagerParameters parametri, ArrayList<Documento> documenti, String tipoFirma, String graphic,
                                                  boolean marcaContestuale, String tsaUser, String tsaPassword) {
        ArrayList<SignFileManagerParameters> lista = new ArrayList<>();
        for (Documento documento : documenti) {
            SignFileManagerParameters parametro = new SignFileManagerParameters();
            parametro.setSrc(documento.getNameDocument());
            // The source folder follows the document's firmato flag, so a document that is already
            // signed is read from firmati.
            parametro.setSrcFolder(documento.isFirmato() ? "firmati" : "daFirmare");
            parametro.setTipoFirma(tipoFirma);
            parametro.setTipoOpzione(graphic);
            // The timestamp flag is sent as the text "true" or "false".
            parametro.setTimestamp(String.valueOf(marcaContestuale));
            // The TSA credentials are set only with a contextual timestamp; otherwise they stay
            // unset.
            if (marcaContestuale) {
                parametro.setTsaUser(tsaUser);
                parametro.setTsaPassword(tsaPassword);
            }
            lista.add(parametro);
        }
        parametri.setListaParametri(lista);
    }

    /**
     * L'account di firma da un userId di certificato nella forma "account@dominio".
     */
    public static String splitUserId(String userId) {
        if (userId == null) {
            return null;
        }
        int chiocciola = userId.indexOf('@');
        // Example: "acct@dom" gives "acct", and text without '@' comes back whole.
        return chiocciola < 0 ? userId : userId.substring(0, chiocciola);
    }

    /**
     * L'estensione del nome, senza punto; "" se manca.
     */
    public static String getExtension(String nome) {
        if (nome == null) {
            return "";
        }
        int punto = nome.lastIndexOf('.');
        // A dot before the last slash belongs to a folder, not to the file. Example: "dir.v2/file"
        // gives "" and "a/b.tar.gz" gives "gz".
        if (punto < 0 || punto < nome.lastIndexOf('/')) {
            return "";
        }
        return nome.substring(punto + 1);
    }

    /**
     * Il nome senza l'estensione data (con il punto), se termina con essa.
     */
    public static String getNameFileWithoutExtension(String nome, String estensione) {
        if (nome != null && estensione != null && estensione.length() > 0 && nome.endsWith(estensione)) {
            // estensione must include the dot for it to be removed: "doc.pdf" with ".pdf" gives
            // "doc", and with "pdf" gives "doc.".
            return nome.substring(0, nome.length() - estensione.length());
        }
        return nome;
    }

    /**
     * Crea la cartella dell'utente con Firmati, tmp e Downloads. Restituisce true se alla fine
     * esistono tutte.
     */
    public static boolean mkPersonalUserDir(String username) {
        // getAttachmentsFromGoogleDrive builds its folder from the app_name resource instead, so
        // both point at the same place only while the two names match.
        File base = new File(Environment.getExternalStorageDirectory(), CARTELLA_APP + "/" + username);
        boolean ok = true;
        for (String sottocartella : new String[]{"Firmati", "tmp", "Downloads"}) {
            File cartella = new File(base, sottocartella);
            // Folders that already exist count as done. One failure leaves ok false, but the loop
            // still tries the remaining folders.
            ok &= cartella.isDirectory() || cartella.mkdirs();
        }
        return ok;
    }

    /**
     * Il tipo MIME del contenuto, o null se non si conosce.
     */
    public static String getMimeType(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // A content URI asks its provider for the type; other URIs fall back to the extension
            // of the last path segment, lower-cased for the lookup.
            return context.getContentResolver().getType(uri);
        }
        // A null last segment gives an empty extension and therefore a null type.
        String estensione = getExtension(uri.getLastPathSegment()).toLowerCase(Locale.ROOT);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(estensione);
    }

    /**
     * Il percorso del file sul dispositivo, o null se il contenuto non ne ha uno (per esempio
     * un documento che sta solo nel cloud).
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)
                && "com.android.externalstorage.documents".equals(uri.getAuthority())) {
            // External storage document ids have the form volume:relative path. Only the primary
            // volume maps to a known directory; any other volume gives null.
            String[] parti = DocumentsContract.getDocumentId(uri).split(":", 2);
            if (parti.length == 2 && "primary".equalsIgnoreCase(parti[0])) {
                return Environment.getExternalStorageDirectory() + "/" + parti[1];
            }
            return null;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) && MediaStore.AUTHORITY.equals(uri.getAuthority())) {
            // MediaStore content URIs are resolved through their DATA column.
            return getRealPathFromURI_API19(context, uri);
        }
        return null;
    }

    /**
     * Il percorso registrato da MediaStore per il contenuto, o null.
     */
    public static String getRealPathFromURI_API19(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            // Provider errors are logged and give null, and the cursor is closed on every path.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "getRealPathFromURI_API19(): " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Copia nella cartella dell'utente un contenuto che non ha un percorso sul dispositivo (per
     * esempio da Google Drive) e ne restituisce il Documento.
     */
    public static Documento getAttachmentsFromGoogleDrive(Context context, Uri uri, String username) throws IOException {
        String nome = null;
        // The display name from the provider is preferred, and the last path segment is the
        // fallback.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    nome = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        if (nome == null) {
            nome = uri.getLastPathSegment();
        }
        File cartella = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name) + "/" + username);
        // A folder that cannot be created is reported as an IOException before any copying starts.
        if (!cartella.isDirectory() && !cartella.mkdirs()) {
            throw new IOException("impossibile creare " + cartella);
        }
        // getName drops any folder part of the name, so the copy is written directly in cartella.
        // FileOutputStream replaces any existing file with the same name.
        File destinazione = new File(cartella, new File(nome).getName());
        InputStream in = context.getContentResolver().openInputStream(uri);
        // A null stream from the provider is turned into an IOException as well.
        if (in == null) {
            throw new IOException("contenuto non leggibile: " + uri);
        }
        OutputStream out = new FileOutputStream(destinazione);
        try {
            byte[] buffer = new byte[8192];
            int letti;
            // Copies in 8 KB blocks until the stream ends.
            while ((letti = in.read(buffer)) > 0) {
                out.write(buffer, 0, letti);
            }
        } finally {
            // Both streams are closed even when the copy fails, and a partly written file then
            // stays on disk.
            in.close();
            out.close();
        }
        return new Documento(destinazione);
    }

    /**
     * Termina il processo dell'app.
     */
    public static void quit() {
        // Ends the process at once, so the lifecycle callbacks of open activities do not run.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * La posizione del primo documento selezionato, o -1.
     */
    public static int getFirstSelectedDocument(ArrayList<Documento> documenti) {
        for (int i = 0; i < documenti.size(); i++) {
            if (documenti.get(i).isSelected()) {
                return i;
            }
        }
        // Also -1 for an empty list.
        return -1;
    }

    /**
     * I tipi di firma possibili per tutti i documenti selezionati: CAdES sempre, PAdES se sono
     * tutti PDF, XAdES se sono tutti XML.
     */
    public static List<String> getTypeOfSignFromExtensionsMultiFile(List<Documento> documenti, Context context) {
        // Both flags start false for an empty list, so only CAdES is offered. Example: a.pdf and
        // b.PDF keep tuttiPdf true, and adding c.xml makes both flags false.
        boolean tuttiPdf = !documenti.isEmpty();
        boolean tuttiXml = !documenti.isEmpty();
        for (Documento documento : documenti) {
            String estensione = getExtension(documento.getNameDocument()).toLowerCase(Locale.ROOT);
            tuttiPdf &= estensione.equals("pdf");
            tuttiXml &= estensione.equals("xml");
        }
        List<String> tipi = new ArrayList<>();
        tipi.add(context.getString(R.string.tipoFirmaCAdES));
        if (tuttiPdf) {
            tipi.add(context.getString(R.string.tipoFirmaPAdES));
        }
        if (tuttiXml) {
            tipi.add(context.getString(R.string.tipoFirmaXAdES));
        }
        return tipi;
    }

    /**
     * True per i file che possono contenere una firma o una marca temporale.
     */
    public static boolean isVerificableDocument(Documento documento) {
        // Case is ignored, so "A.P7M" counts.
        String estensione = getExtension(documento.getNameDocument()).toLowerCase(Locale.ROOT);
        switch (estensione) {
            case "p7m":
            case "p7s":
            case "pdf":
            case "xml":
            case "tsd":
            case "tsr":
            case "tst":
                return true;
            default:
                return false;
        }
    }

    /**
     * Aggiunge a selezionati i documenti selezionati di documenti (il segnaposto escluso).
     */
    public static void recuperaIdSelezionatiDaFirmare(List<Documento> documenti, ArrayList<Documento> selezionati) {
        for (Documento documento : documenti) {
            // The null-name check leaves out the empty placeholder that closes remote lists.
            if (documento.isSelected() && documento.getNameDocument() != null) {
                selezionati.add(documento);
            }
        }
    }

    /**
     * True se i documenti selezionati sono quelli del server.
     */
    public static boolean isListaSelezionatiRemoti(List<Documento> selezionati) {
        for (Documento documento : selezionati) {
            if (!documento.isRemoto()) {
                return false;
            }
        }
        // An empty selection counts as not remote.
        return !selezionati.isEmpty();
    }

    /**
     * L'icona del tipo di file; mimeType puo' essere un tipo MIME o un'estensione.
     */
    public static int getMipMapFileExtension(String mimeType) {
        String tipo = mimeType == null ? "" : mimeType.toLowerCase(Locale.ROOT);
        // The order matters: p7m is tested first, so a name such as x.pdf.p7m gets the p7m icon
        // even though it also contains pdf.
        if (tipo.contains("p7m") || tipo.contains("pkcs7")) {
            return R.mipmap.file_p7m;
        } else if (tipo.contains("pdf")) {
            return R.mipmap.file_pdf;
        } else if (tipo.contains("xml")) {
            return R.mipmap.file_xml;
        } else if (tipo.contains("tsd") || tipo.contains("tsr") || tipo.contains("tst") || tipo.contains("timestamp")) {
            return R.mipmap.file_marca;
        }
        return R.mipmap.file_generico;
    }

    public static String convertLongDateToStringDate(long data) {
        // Formats in the device's default time zone with a new formatter on each call.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY).format(new Date(data));
    }

    /**
     * Data e ora da millisecondi scritti come testo; "" se il testo non e' un numero.
     */
    public static String convertLongToDateTime(String millisecondi) {
        if (millisecondi == null) {
            return "";
        }
        try {
            // Spaces around the number are trimmed before parsing.
            return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ITALY).format(new Date(Long.parseLong(millisecondi.trim())));
        } catch (NumberFormatException e) {
            return "";
        }
    }

    public static String humanReadableByteCount(long bytes) {
        // Below 1024 the exponent would be 0, which has no letter in the prefix list.
        if (bytes < 1024) {
            return bytes + " B";
        }
        // esponente is the largest power of 1024 not above bytes. Example: 1536 gives esponente 1
        // and "1,5 KB", with the decimal comma of the Italian locale.
        int esponente = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.ITALY, "%.1f %sB", bytes / Math.pow(1024, esponente), "KMGTPE".charAt(esponente - 1));
    }

    /**
     * Seleziona nella lista dei firmati remoti i file appena firmati con successo.
     */
    public static void selezionaFileFirmati(ArrayList<Documento> firmatiRemoti, ArrayList<Documento> esitiPositivi) {
        for (Documento firmato : firmatiRemoti) {
            for (Documento esito : esitiPositivi) {
                // Matches by name only. Every remote file whose name appears in esitiPositivi gets
                // selected, and none is deselected.
                if (firmato.getNameDocument() != null && firmato.getNameDocument().equals(esito.getNameDocument())) {
                    firmato.setSelected(true);
                }
            }
        }
    }

    /**
     * I nomi comuni dei certificati, nello stesso ordine.
     */
    public static ArrayList<String> listaCertificatiToString(ArrayList<Cert> certificati, Context context) {
        // The names keep the order of certificati, so an index from getIndexNameCertificato also
        // points into certificati.
        ArrayList<String> nomi = new ArrayList<>();
        for (Cert cert : certificati) {
            nomi.add(cert.getCommonName());
        }
        return nomi;
    }

    /**
     * La posizione del nome nella lista, o -1.
     */
    public static int getIndexNameCertificato(ArrayList<String> nomi, String nome) {
        // indexOf compares with equals, so the first exact match wins.
        return nome == null ? -1 : nomi.indexOf(nome);
    }

    /**
     * Il certificato con quel nome comune, o null.
     */
    public static Cert getCertFromNameCertificato(ArrayList<Cert> certificati, String nome) {
        for (Cert cert : certificati) {
            // The first certificate with that common name wins.
            if (cert.getCommonName() != null && cert.getCommonName().equals(nome)) {
                return cert;
            }
        }
        return null;
    }

    /**
     * Il valore CN di un distinguished name, o il nome intero se non ne ha.
     */
    public static String getCNName(String distinguishedName) {
        if (distinguishedName == null) {
            // A null name gives an empty string, not null.
            return "";
        }
        for (String parte : distinguishedName.split(",")) {
            String p = parte.trim();
            // Matches the CN= prefix ignoring case. Example: "O=X, cn=Test" gives "Test".
            if (p.regionMatches(true, 0, "CN=", 0, 3)) {
                return p.substring(3);
            }
        }
        return distinguishedName;
    }
}
