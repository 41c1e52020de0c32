package com.lorbetra.esignapp.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.lorbetra.esignapp.R;
import com.lorbetra.esignapp.entity.Cert;
import com.lorbetra.esignapp.entity.User;
import com.lorbetra.esignapp.security.SecurityManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Funzioni di servizio usate da tutta l'app.
 */
public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Clausola "_id IN (?,?,...)" con n segnaposto, per una query con n argomenti.
     */
    public static String getQueryIn(int n) {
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
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Decodifica sul posto la password dell'utente, se e' cifrata, con la chiave derivata
     * dall'id del dispositivo (key solo quando l'id manca). Restituisce true in caso di errore.
     */
    public static boolean decodePwdIfNecessary(Context context, String key, User user) {
        if (user == null || user.getPassword() == null) {
            return true;
        }
        if (!SecurityManager.isEncoded(user.getPassword())) {
            return false;
        }
        String deviceId = context != null ? getUniqueID(context) : null;
        if (deviceId == null) {
            deviceId = key;
        }
        try {
            user.setPassword(SecurityManager.decodeContent(user.getPassword(), SecurityManager.getSecretKeyFromDeviceId(deviceId)));
            return false;
        } catch (Exception e) {
            Log.e(TAG, "decodePwdIfNecessary(): " + e.getMessage());
            return true;
        }
    }

    /**
     * Il valore dell'header Authorization: "Basic " e base64(username:password).
     */
    public static String generateBaseAuth(String username, String password) {
        String credenziali = username + ":" + password;
        return "Basic " + Base64.encodeToString(credenziali.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String getException(Exception e) {
        StringWriter sw = new StringWriter();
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
            case 403:
                return context.getString(R.string.error401);
            case 404:
                return context.getString(R.string.error404);
            case 502:
                return context.getString(R.string.error502);
            default:
                return context.getString(R.string.errorHttp, statusCode);
        }
    }

    /**
     * Il messaggio da mostrare per un errore di Volley senza risposta del server.
     */
    public static String parseNetworkError(Context context, VolleyError error) {
        if (error instanceof NoConnectionError) {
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
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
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
        Alert(context, context.getString(R.string.NoConnection), context.getString(R.string.attenzione_msg), true, R.mipmap.exclamation_point);
    }

    /**
     * Interpreta la risposta JSON del server per la richiesta requestName. Le risposte hanno la
     * forma {"status":"SUCCESS"|"FAILURE","message":...}. Riempie lista quando la richiesta ne
     * prevede una e restituisce null se tutto e' andato bene, altrimenti il messaggio da mostrare.
     */
    @SuppressWarnings("unchecked")
    public static String convertJsonResponseToObject(String response, String requestName, List lista, String extra) throws JSONException {
        JSONObject json = new JSONObject(response);
        String status = json.optString("status");
        if (!"SUCCESS".equals(status)) {
            return getMessaggioErrore(json);
        }
        switch (requestName) {
            case "requestNotaryCertList":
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
            default:
                return null;
        }
    }

    private static String getMessaggioErrore(JSONObject json) {
        JSONObject message = json.optJSONObject("message");
        if (message != null && message.has("errore")) {
            return "errore: " + message.optString("errore");
        }
        return "errore: " + json.optString("message", "risposta non valida");
    }
}
