/*
 * Sends the app's form-encoded POST calls to a remote service through Volley and passes each
 * result to a ResponseHttpManager callback. Each public entry method first checks connectivity and
 * calls onError at once when there is none. Otherwise it builds an Authorization value with
 * Utils.generateBaseAuth, gets a request from its matching factory method, sets a retry policy
 * with a 30-second timeout and queues the request on VolleySingleton. The StringRequest factories
 * report success from parseNetworkResponse, and their error listeners map a failure to a message.
 * Every callback carries a fixed request name such as "requestSignFile" so one receiver can tell
 * the calls apart. The two InputStreamVolleyRequest factories receive raw bytes, save them to a
 * local path and report that path, or report an error taken from a JSON reply.
 */
package com.lorbetra.esignapp.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.lorbetra.esignapp.R;
import com.lorbetra.esignapp.entity.DeviceTimeStamp;
import com.lorbetra.esignapp.entity.FileParameter;
import com.lorbetra.esignapp.entity.MultiSignFileManagerParameters;
import com.lorbetra.esignapp.entity.PushManagerParameters;
import com.lorbetra.esignapp.utility.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance holds the Context and the latest Authorization value. Each entry method takes its
 * own callback, so one instance can issue every kind of call.
 */
public class RequestHttpManager {

    public static int TIMEOUT = 5000;//5seconds
    public static int DEFAULT_MAX_RETRIES = 2;
    /**
     * Used for URL and message string resources, for the ConnectivityManager lookup and to reach
     * the VolleySingleton queue.
     */
    public Context context;
    private ProgressDialog pDialog;
    private String TAG = RequestHttpManager.class.getSimpleName();
    private String risposta;
    /**
     * Shared by every StringRequest this instance builds. Each entry method overwrites it before
     * queuing, and getHeaders reads it when Volley builds the headers, so the request sends
     * whatever value the field holds at that moment.
     */
    private String authStringEnc;

    public RequestHttpManager(Context context) {
        this.context = context;
    }


    /**
     * Registers the device for push messages. The server reply reaches risposta.onSuccess with the
     * tag "requestForPushManager". A failure, or a missing connection, reaches risposta.onError
     * with the same tag.
     */
    public void pushManager(final PushManagerParameters pushManagerParameters, final ResponseHttpManager risposta, String username, String password) {
        // The connectivity check happens only once, here. If the network drops after queuing, the
        // failure comes back through the error listener instead.
        if (isNetworkAvailable()) {
            Log.d(TAG, "pushManager(): dentro ");
            String url = context.getString(R.string.pushManagerUrl);
            // This must be set before queuing, because getHeaders reads the field later rather
            // than receiving it as an argument.
            authStringEnc = Utils.generateBaseAuth(username, password);
            StringRequest stringRequest = requestForPushManager(url, pushManagerParameters, risposta);
            // This uses Volley's DefaultRetryPolicy constants, not this class's TIMEOUT and
            // DEFAULT_MAX_RETRIES fields. With a backoff multiplier of 1, each retry raises the
            // timeout by itself: the first try allows 30000 ms and a retry allows 60000 ms.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
            Log.d(TAG, "pushManager(): invio richiesta al server.. ");
        } else {
            Log.e(TAG, "pushManager(): noConnection");
            // Called synchronously on the caller's thread with a localized no-connection message,
            // and nothing is queued.
            risposta.onError(context.getString(R.string.NoConnection), "requestForPushManager");
        }
    }

    /**
     * Builds the push-registration request without queuing it. The caller must set authStringEnc
     * first, because the headers come from that field.
     */
    public StringRequest requestForPushManager(final String url, final PushManagerParameters pushManagerParameters, final ResponseHttpManager risposta) {
        return new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    // Left empty on purpose: success is already reported from
                    // parseNetworkResponse, so this listener only receives the decoded string and
                    // drops it.
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError errore) {
                        NetworkResponse response = errore.networkResponse;
                        Log.e(TAG, Utils.getException(errore));
                        Log.e(TAG, "requestForPushManager(): response.statusCode: " + errore);
                        // A reply with a body means the server answered with an error status, so
                        // the message comes from the status code. For example, a 401 with a body
                        // goes to Utils.getErrorFromCode(context, 401). A timeout or a failed
                        // connection has no body and falls to the else branch.
                        if (response != null && response.data != null) {
                            Log.e(TAG, "requestForPushManager(): status code: " + response.statusCode);
                            Log.e(TAG, "requestForPushManager(): response.data: " + new String(response.data));
                            risposta.onError(Utils.getErrorFromCode(context, response.statusCode), "requestForPushManager");
                        }
                        else {
                            // This covers errors with no networkResponse, and also responses whose
                            // data is null. Utils.parseNetworkError turns the VolleyError into a
                            // message.
                            risposta.onError(Utils.parseNetworkError(context, errore), "requestForPushManager");
                        }
                    }
                }) {

            //The data contains body of the POST request in UTF-8 charset
            protected Map<String, String> getParams() throws AuthFailureError {
                // All six fields are required and are checked in a fixed order: deviceID, osType,
                // osVersion, language, appVersion, push. The first null one stops the check, so if
                // both osType and push are null, only the osType failure is logged.
                Map<String, String> params = new HashMap<>();
                if (pushManagerParameters.getRegistrationId() != null) {
                    params.put("deviceID", pushManagerParameters.getRegistrationId());
                    Log.d(TAG, "requestForPushManager: " + "getParams():deviceId: " + pushManagerParameters.getRegistrationId());
                }
                else {
                    Log.e(TAG, "requestForPushManager: " + "getParams():deviceId: " + "nullo");
                    risposta.onError("parametro nullo", "requestForPushManager");
                    // After reporting the missing field, the throw aborts this request before any
                    // body is sent. The fields already put in params are discarded.
                    throw new AuthFailureError();
                }
                if (pushManagerParameters.getOsType() != null) {
                    params.put("osType", pushManagerParameters.getOsType());
                    Log.d(TAG, "requestForPushManager: " + "getParams():osType: " + pushManagerParameters.getOsType());
                }
                else {
                    Log.e(TAG, "requestForPushManager: " + "getParams():OsType: " + "nullo");
                    risposta.onError("parametro nullo", "requestForPushManager");
                    throw new AuthFailureError();
                }
                if (pushManagerParameters.getOsVersion() != null) {
                    params.put("osVersion", pushManagerParameters.getOsVersion());
                    Log.d(TAG, "requestForPushManager: " + "getParams():osVersion: " + pushManagerParameters.getOsVersion());
                }
                else {
                    Log.e(TAG, "requestForPushManager: " + "getParams():OsVersion: " + "nullo");
                    risposta.onError("parametro nullo", "requestForPushManager");
                    throw new AuthFailureError();
                }
                if (pushManagerParameters.getLanguage() != null) {
                    params.put("language", pushManagerParameters.getLanguage());
                    Log.d(TAG, "requestForPushManager: " + "getParams():language: " + pushManagerParameters.getLanguage());
                }
                else {
                    Log.e(TAG, "requestForPushManager: " + "getParams():Language: " + "nullo");
                    risposta.onError("parametro nullo", "requestForPushManager");
                    throw new AuthFailureError();
                }
                if (pushManagerParameters.getAppVersion() != null) {
                    params.put("appVersion", pushManagerParameters.getAppVersion());
                    Log.d(TAG, "requestForPushManager: " + "getParams():appVersion: " + pushManagerParameters.getAppVersion());
                }
                else {
                    Log.e(TAG, "requestForPushManager: " + "getParams():AppVersion: " + "nullo");
                    risposta.onError("parametro nullo", "requestForPushManager");
                    throw new AuthFailureError();
                }
                if (pushManagerParameters.getPush() != null) {
                    params.put("push", pushManagerParameters.getPush());
                    Log.d(TAG, "requestForPushManager: " + "getParams():push: " + pushManagerParameters.getPush());
                }
                else {
                    Log.e(TAG, "requestForPushManager: " + "getParams():Push: " + "nullo");
                    risposta.onError("parametro nullo", "requestForPushManager");
                    throw new AuthFailureError();
                }
                // Volley form-encodes these pairs into the POST body, which matches the
                // Content-Type set in getHeaders.
                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Log.d(TAG, "requestForPushManager(" + url + "): parseNetworkResponse: status code: " + response.statusCode);
                Log.d(TAG, "requestForPushManager(" + url + "): parseNetworkResponse: data: " + new String(response.data));
                // Success is reported here with the raw body decoded by the platform default
                // charset. Volley runs parseNetworkResponse on its worker thread, so the callback
                // runs off the main thread. It fires for every reply Volley treats as a success,
                // whatever the JSON inside says.
                risposta.onSuccess(new String(response.data), "requestForPushManager", null);
                // The superclass decodes the body again using the response charset and builds the
                // cache entry. That result only reaches the empty onResponse listener.
                return super.parseNetworkResponse(response);
            }

            public Map<String, String> getHeaders() throws AuthFailureError {
                Log.d(TAG, "requestForPushManager(" + url + "): getHeaders()");
                // Volley's base getHeaders returns an immutable empty map, and put on it would
                // throw. Any empty result is therefore replaced by a new HashMap before the two
                // headers are added.
                Map<String, String> headers = super.getHeaders();
                if (headers == null || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<>();
                }
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                // This reads the shared field as it stands when Volley builds the headers.
                headers.put("Authorization", authStringEnc);
                return headers;
            }
        };
    }

    /**
     * Fetches the notary certificate list with no form fields. Only the credentials identify what
     * is asked for. The result carries the tag "requestNotaryCertList".
     */
    public void notaryCertList(final ResponseHttpManager risposta, String username, String password) {
        if (isNetworkAvailable()) {
            Log.d(TAG, "notaryCertList(): dentro ");
            String url = context.getString(R.string.notaryCertListUrl);
            authStringEnc = Utils.generateBaseAuth(username, password);
            StringRequest stringRequest = requestNotaryCertList(url, risposta);
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
            Log.d(TAG, "notaryCertList(): invio richiesta al server.. ");
        } else {
            Log.e(TAG, "requestNotaryCertList(): noConnection");
            risposta.onError(context.getString(R.string.NoConnection), "requestNotaryCertList");
        }

    }

    /**
     * This follows the same pattern as requestForPushManager: success from parseNetworkResponse, a
     * status-code or network message on error, and a form Content-Type plus the shared
     * Authorization value.
     */
    public StringRequest requestNotaryCertList(final String url, final ResponseHttpManager risposta) {
        return new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError errore) {
                        NetworkResponse response = errore.networkResponse;
                        Log.e(TAG, Utils.getException(errore));
                        Log.e(TAG, "requestNotaryCertList(): response.statusCode: " + errore);
                        if (response != null && response.data != null) {
                            Log.e(TAG, "requestNotaryCertList(): status code: " + response.statusCode);
                            Log.e(TAG, "requestNotaryCertList(): response.data: " + new String(response.data));
                            risposta.onError(Utils.getErrorFromCode(context, response.statusCode), "requestNotaryCertList");
                        }
                        else {
                            risposta.onError(Utils.parseNetworkError(context, errore), "requestNotaryCertList");
                        }
                    }
                }) {

            //The data contains body of the POST request in UTF-8 charset
            protected Map<String, String> getParams() throws AuthFailureError {
                // No fields are sent. An empty map is returned so that the POST carries no form
                // body, rather than null being returned.
                Map<String, String> params = new HashMap<>();
                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Log.d(TAG, "requestNotaryCertList(" + url + "): parseNetworkResponse: status code: " + response.statusCode);
                Log.d(TAG, "requestNotaryCertList(" + url + "): parseNetworkResponse: data: " + new String(response.data));
                // The third onSuccess argument is null here because no folder context is needed.
                risposta.onSuccess(new String(response.data), "requestNotaryCertList", null);
                return super.parseNetworkResponse(response);
            }

            public Map<String, String> getHeaders() throws AuthFailureError {
                Log.d(TAG, "requestNotaryCertList(" + url + "): getHeaders()");
                Map<String, String> headers = super.getHeaders();
                if (headers == null || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<>();
                }
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("Authorization", authStringEnc);
                return headers;
            }
        };
    }

    /**
     * Lists the files in one remote folder. The folder name travels in the form body and is passed
     * back as the third onSuccess argument, so the receiver knows which folder the list belongs
     * to.
     */
    public void fileListFolder(final ResponseHttpManager risposta, final String folder, String username, String password) {

        if (isNetworkAvailable()) {

            Log.d(TAG, "fileListFolder(): folder: " + folder + ", username: " + username);
            String url = context.getString(R.string.fileListUrl);
            authStringEnc = Utils.generateBaseAuth(username, password);
            StringRequest stringRequest = requestfileListFolder(url, folder, risposta);
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
            Log.d(TAG, "fileListFolder(): invio richiesta al server.. ");
        } else {
            Log.e(TAG, "requestfileListFolder(): noConnection");
            risposta.onError(context.getString(R.string.NoConnection), "requestfileListFolder");
        }
    }

    public StringRequest requestfileListFolder(final String url, final String folder, final ResponseHttpManager risposta) {
        return new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError errore) {
                        NetworkResponse response = errore.networkResponse;
                        Log.e(TAG, Utils.getException(errore));
                        Log.e(TAG, "requestfileListFolder(): response.statusCode: " + errore);
                        if (response != null && response.data != null) {
                            Log.e(TAG, "requestfileListFolder(): status code: " + response.statusCode);
                            Log.e(TAG, "requestfileListFolder(): response.data: " + new String(response.data));
                            risposta.onError(Utils.getErrorFromCode(context, response.statusCode), "requestfileListFolder");
                        }
                        else {
                            risposta.onError(Utils.parseNetworkError(context, errore), "requestfileListFolder");
                        }
                    }
                }) {

            //The data contains body of the POST request in UTF-8 charset
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Put without a null check, unlike the required fields in the push request, so the
                // caller must supply a folder.
                params.put("folder", folder);
                Log.d(TAG, "requestfileListFolder: " + "getParams():folder: " + folder);

                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Log.d(TAG, "requestfileListFolder(" + url + "): parseNetworkResponse: status code: " + response.statusCode);
                Log.d(TAG, "requestfileListFolder(" + url + "): parseNetworkResponse: status code: " + new String(response.data));
                // The folder is passed back with the decoded body so that replies for several
                // folders can be matched to their requests.
                risposta.onSuccess(new String(response.data), "requestfileListFolder", folder);
                return super.parseNetworkResponse(response);
            }

            public Map<String, String> getHeaders() throws AuthFailureError {
                Log.d(TAG, "requestfileListFolder(" + url + "): getHeaders()");
                Map<String, String> headers = super.getHeaders();
                if (headers == null || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<>();
                }
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("Authorization", authStringEnc);
                return headers;
            }
        };
    }

    /**
     * Asks the server to verify a signed file, named by file name and folder, optionally at a
     * given verifyDate. Unlike the other StringRequest calls, this one also reports success from
     * its onResponse listener.
     */
    public void verifyFile(final FileParameter verifyFileParameters, final ResponseHttpManager risposta, String username, String password) {
        if (isNetworkAvailable()) {
            Log.d(TAG, "verifyFile(): dentro ");
            String url = context.getString(R.string.verifyFileUrl);
            authStringEnc = Utils.generateBaseAuth(username, password);
            StringRequest stringRequest = requestForverifyFile(url, verifyFileParameters, risposta);
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            // The request is queued the same way as the others.
            VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
        } else {
            Log.e(TAG, "requestForverifyFile(): noConnection");
            risposta.onError(context.getString(R.string.NoConnection), "requestForverifyFile");
        }
    }

    public StringRequest requestForverifyFile(final String url, final FileParameter fileParameter, final ResponseHttpManager risposta) {
        return new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // This success report comes on top of the one made in
                        // parseNetworkResponse. For one reply the receiver gets onSuccess twice
                        // with the tag "requestForverifyFile": first with the raw byte array and
                        // the folder, then with the decoded String and null.
                        risposta.onSuccess(response, "requestForverifyFile", null);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError errore) {
                        NetworkResponse response = errore.networkResponse;
                        Log.e(TAG, Utils.getException(errore));
                        Log.e(TAG, "requestForverifyFile(): response.statusCode: " + errore);
                        if (response != null && response.data != null) {
                            Log.e(TAG, "requestForverifyFile(): status code: " + response.statusCode);
                            Log.e(TAG, "requestForverifyFile(): response.data: " + new String(response.data));
                            risposta.onError(Utils.getErrorFromCode(context, response.statusCode), "requestForverifyFile");
                        }
                        else {
                            risposta.onError(Utils.parseNetworkError(context, errore), "requestForverifyFile");
                        }
                    }
                }) {

            //The data contains body of the POST request in UTF-8 charset
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // fileName and folder are always put. If one of them is null, the map holds a null
                // value and that value goes on to encoding.
                params.put("fileName", fileParameter.getFileName());
                Log.d(TAG, "requestForverifyFile: " + "getParams():fileName: " + fileParameter.getFileName());
                params.put("folder", fileParameter.getFolder());
                Log.d(TAG, "requestForverifyFile: " + "getParams():folder: " + fileParameter.getFolder());
                // verifyDate is optional. It is left out of the body when null, although the log
                // line below still prints it, as "null".
                if (fileParameter.getVerifyData() != null) {
                    params.put("verifyDate", fileParameter.getVerifyData());
                }
                Log.d(TAG, "requestForverifyFile: " + "getParams():verifyDate: " + fileParameter.getVerifyData());
                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Log.d(TAG, "requestForverifyFile(" + url + "): parseNetworkResponse: status code: " + response.statusCode);
                Log.d(TAG, "requestfileListFolder(" + url + "): parseNetworkResponse: data: " + new String(response.data));
                // Passes the raw byte array rather than a String, together with the folder, so the
                // receiver's onSuccess must accept byte[] data for this tag.
                risposta.onSuccess(response.data, "requestForverifyFile", fileParameter.getFolder());
                return super.parseNetworkResponse(response);
            }

            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                if (headers == null || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<>();
                }
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("Authorization", authStringEnc);
                return headers;
            }
        };
    }

    /**
     * Sends a signing request built from MultiSignFileManagerParameters: the data string to sign,
     * the pin, the password, the user id and the common name. The server reply arrives with the
     * tag "requestSignFile".
     */
    public void signFile(final MultiSignFileManagerParameters signFileParameters, final ResponseHttpManager risposta, String username, String password) {
        if (isNetworkAvailable()) {
            Log.d(TAG, "signFile(): dentro ");
            String url = context.getString(R.string.signFileUrl);
            authStringEnc = Utils.generateBaseAuth(username, password);
            StringRequest stringRequest = requestSignFile(url, signFileParameters, risposta);
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
            Log.d(TAG, "signFile(): invio richiesta al server.. ");
        } else {
            Log.e(TAG, "requestSignFile(): noConnection");
            risposta.onError(context.getString(R.string.NoConnection), "requestSignFile");
        }
    }

    public StringRequest requestSignFile(final String url, final MultiSignFileManagerParameters signFileParameters, final ResponseHttpManager risposta) {
        return new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError errore) {
                        NetworkResponse response = errore.networkResponse;
                        Log.e(TAG, Utils.getException(errore));
                        Log.e(TAG, "requestSignFile(): response.statusCode: " + errore);
                        if (response != null && response.data != null) {
                            Log.e(TAG, "requestSignFile(): status code: " + response.statusCode);
                            Log.e(TAG, "requestSignFile(): response.data: " + new String(response.data));
                            risposta.onError(Utils.getErrorFromCode(context, response.statusCode), "requestSignFile");
                        }
                        else {
                            risposta.onError(Utils.parseNetworkError(context, errore), "requestSignFile");
                        }
                    }
                }) {

            //The data contains body of the POST request in UTF-8 charset
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The string to sign is taken as a whole from the parameter object. Its format is
                // set by MultiSignFileManagerParameters, not here.
                String signDataStrings = signFileParameters.getSignDataString();
                params.put("signDataString", signDataStrings);
                Log.d(TAG, "requestSignFile: " + "getParams():signDataString: " + signDataStrings);
                params.put("pin", signFileParameters.getPin());
                // The pin and the password are logged only as set and never by value. userId,
                // common_name and signDataString are logged in full.
                Log.d(TAG, "requestSignFile: " + "getParams():pin set");
                params.put("password", signFileParameters.getPassword());
                Log.d(TAG, "requestSignFile: " + "getParams():password set");
                params.put("userId", signFileParameters.getUserId());
                Log.d(TAG, "requestSignFile: " + "getParams():userId: " + signFileParameters.getUserId());
                params.put("common_name", signFileParameters.getCommonName());
                Log.d(TAG, "requestSignFile: " + "getParams():common_name: " + signFileParameters.getCommonName());
                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Log.d(TAG, "requestSignFile(" + url + "): parseNetworkResponse: status code: " + response.statusCode);
                Log.d(TAG, "requestSignFile(" + url + "): parseNetworkResponse: data: " + new String(response.data));
                risposta.onSuccess(new String(response.data), "requestSignFile", null);
                return super.parseNetworkResponse(response);
            }

            public Map<String, String> getHeaders() throws AuthFailureError {
                Log.d(TAG, "requestSignFile(" + url + "): getHeaders()");
                Map<String, String> headers = super.getHeaders();
                if (headers == null || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<>();
                }
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("Authorization", authStringEnc);
                return headers;
            }
        };
    }

    /**
     * Posts a device timestamp string taken from DeviceTimeStamp and reports the server reply with
     * the tag "requestTimestampFile".
     */
    public void timestampFile(final DeviceTimeStamp deviceTimeStamp, final ResponseHttpManager risposta, String username, String password) {
        if (isNetworkAvailable()) {
            Log.d(TAG, "timestampFile(): dentro ");
            String url = context.getString(R.string.timestampFileUrl);
            authStringEnc = Utils.generateBaseAuth(username, password);
            StringRequest stringRequest = requestTimestampFile(url, deviceTimeStamp, risposta);
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
            Log.d(TAG, "timestampFile(): invio richiesta al server.. ");
        } else {
            Log.e(TAG, "requestTimestampFile(): noConnection");
            risposta.onError(context.getString(R.string.NoConnection), "requestTimestampFile");
        }
    }

    public StringRequest requestTimestampFile(final String url, final DeviceTimeStamp deviceTimeStamp, final ResponseHttpManager risposta) {
        return new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError errore) {
                        NetworkResponse response = errore.networkResponse;
                        Log.e(TAG, Utils.getException(errore));
                        Log.e(TAG, "requestTimestampFile(): response.statusCode: " + errore);
                        if (response != null && response.data != null) {
                            Log.e(TAG, "requestTimestampFile(): status code: " + response.statusCode);
                            Log.e(TAG, "requestTimestampFile(): response.data: " + new String(response.data));
                            risposta.onError(Utils.getErrorFromCode(context, response.statusCode), "requestTimestampFile");
                        }
                        else {
                            risposta.onError(Utils.parseNetworkError(context, errore), "requestTimestampFile");
                        }
                    }
                }) {

            //The data contains body of the POST request in UTF-8 charset
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // This is the only form field. Its format comes from
                // DeviceTimeStamp.getDeviceTimeStamp and is passed through unchanged.
                params.put("deviceTimeStamp", deviceTimeStamp.getDeviceTimeStamp());

                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Log.d(TAG, "requestTimestampFile(" + url + "): parseNetworkResponse: status code: " + response.statusCode);
                Log.d(TAG, "requestTimestampFile(" + url + "): parseNetworkResponse: data: " + new String(response.data));
                risposta.onSuccess(new String(response.data), "requestTimestampFile", null);
                return super.parseNetworkResponse(response);
            }

            public Map<String, String> getHeaders() throws AuthFailureError {
                Log.d(TAG, "requestTimestampFile(" + url + "): getHeaders()");
                Map<String, String> headers = super.getHeaders();
                if (headers == null || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<>();
                }
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("Authorization", authStringEnc);
                return headers;
            }
        };
    }

    /**
     * Downloads one remote file, named by folder and file name, and saves it at localPathName. On
     * success the receiver gets that path rather than the file content.
     */
    public void getFile(final ResponseHttpManager risposta, final String localPathName, final String fileName, final String folder, String username, String password) {

        if (isNetworkAvailable()) {
            Log.d(TAG, "filePreview(): dentro ");
            String url = context.getString(R.string.getFileUrl);
            authStringEnc = Utils.generateBaseAuth(username, password);
            // The form fields are built here, before the request exists. getParams then returns
            // this same map.
            Map<String, String> mParam = new HashMap<>();
            mParam.put("folder", folder);
            Log.d(TAG, "getFileRequest: " + "getParams():folder: " + folder);
            mParam.put("fileName", fileName);
            // The Authorization value is passed in explicitly, so this request keeps the
            // credential computed on the line above. It does not read the field when headers are
            // built.
            InputStreamVolleyRequest getFileRequest = getFileRequest(url, localPathName, mParam, risposta, authStringEnc);
            getFileRequest.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));

            // Queued on the shared VolleySingleton queue, as the other requests.
            VolleySingleton.getInstance(context).addToRequestQueue(getFileRequest);
        } else {
            Log.e(TAG, "requestGetFile(): noConnection");
            risposta.onError(context.getString(R.string.NoConnection), "requestGetFile");
        }
    }

    /**
     * Builds the byte-array download request. The authStringEnc parameter hides the field of the
     * same name inside this method and also goes to the InputStreamVolleyRequest constructor.
     */
    public InputStreamVolleyRequest getFileRequest(String url, final String localPathNameString, final Map<String, String> mParam, final ResponseHttpManager risposta,
            final String authStringEnc) {
        {
            // This outer bare block has no effect on behaviour. It only wraps the return.
            return new InputStreamVolleyRequest(url,

                    new Response.Listener<byte[]>() {
                        @Override
                        public void onResponse(byte[] response) {
                            Log.d(TAG, "getFileRequest(): onResponse():: localPathName: " + localPathNameString);
                            Log.d(TAG, "getFileRequest(): onResponse():: response.length: " + response.length);
                            // Short responses may be a JSON failure message instead of file content
                            if (response.length <= 113) {
                                // A reply is treated as a JSON failure only if it is at most 113
                                // bytes long and contains the exact text "status":"FAILURE". For
                                // example, a 90-byte failure reply takes this path, but a 500-byte
                                // reply is always written to disk, whatever it contains.
                                if (new String(response).contains("\"status\":\"FAILURE\"")) {
                                    Log.d(TAG, "getFileRequest(): onResponse():: response: " + new String(response));
                                    try {
                                        // The error text is read from message.errore. For example,
                                        // {"status":"FAILURE","message":{"errore":"X"}} leads to
                                        // onError("X", "requestGetFile").
                                        JSONObject jsonResponse = new JSONObject(new String(response));
                                        JSONObject jsonMessage = jsonResponse.getJSONObject("message");
                                        String message = jsonMessage.getString("errore");
                                        risposta.onError(message, "requestGetFile");
                                        // The return stops the failure reply from also being
                                        // written to localPathName.
                                        return;
                                    } catch (JSONException e) {
                                        // If the reply cannot be parsed, or lacks message.errore,
                                        // it is not reported as an error. Control falls through
                                        // and the bytes are saved as if they were the file.
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if (response != null) {
                                try {
                                    File localPathName = new File(localPathNameString);
                                    // Creates the file, or empties an existing one, at the given
                                    // path. If the parent directory does not exist, this throws
                                    // and the outer catch reports the error.
                                    FileOutputStream outputStream = new FileOutputStream(localPathName);
                                    try {
                                        outputStream.write(response);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        // A failed write is reported by the catch below, not
                                        // as a download.
                                        throw e;
                                    } finally {
                                        // Closing in finally releases the stream even when the
                                        // write fails.
                                        outputStream.close();
                                    }
                                    Log.e(TAG, "getFileRequest(): file salvato in " + localPathNameString);
                                    // Success is reported only after the whole byte array has been
                                    // written and the stream closed.
                                    risposta.onSuccess(localPathNameString, "requestGetFile", null);
                                } catch (Exception e) {
                                    Log.e(TAG, "getFileRequest(): " + e.getMessage());
                                    // Any failure while opening, writing or closing is reported
                                    // with the exception message, which may be null.
                                    risposta.onError(e.getMessage(), "requestGetFile");
                                    e.printStackTrace();
                                }

                            }
                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError errore) {
                            // The error path has the same two branches as the StringRequest
                            // listeners. A reply with a body is mapped by status code, and
                            // anything else by Utils.parseNetworkError.
                            errore.printStackTrace();
                            NetworkResponse response = errore.networkResponse;
                            Log.e(TAG, Utils.getException(errore));
                            Log.e(TAG, "getFileRequest(): response.statusCode: " + errore);
                            if (response != null && response.data != null) {
                                Log.e(TAG, "getFileRequest(): status code: " + response.statusCode);
                                Log.e(TAG, "getFileRequest(): response.data: " + new String(response.data));
                                risposta.onError(Utils.getErrorFromCode(context, response.statusCode), "requestGetFile");
                            }
                            else {
                                risposta.onError(Utils.parseNetworkError(context, errore), "requestGetFile");
                            }
                        }
                    }, authStringEnc) {


                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Log.d(TAG, "getFileRequest(): getParams() OK");
                    // Returns the map the caller built, so the fields are fixed when the request
                    // is created.
                    return mParam;
                }

                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Unlike the StringRequest versions, this builds a new map without calling
                    // super. Only these two headers are sent.
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    headers.put("Authorization", authStringEnc);
                    Log.d(TAG, "getFileRequest(): getHeaders()");
                    return headers;
                }
            };
        }
    }

    /**
     * Downloads one page of a remote file as a preview and saves it at localPathName. The folder,
     * the file name and the page number, given as a string, go in the form body.
     */
    public void filePreview(final ResponseHttpManager risposta, final String localPathName, final String folder, final String fileName, final String page, String username, String password) {

        if (isNetworkAvailable()) {
            Log.d(TAG, "filePreview(): dentro ");
            String url = context.getString(R.string.filePreviewUrl);
            authStringEnc = Utils.generateBaseAuth(username, password);
            // The fields are built before the request exists, as in getFile, and returned
            // unchanged by getParams.
            Map<String, String> mParam = new HashMap<>();
            mParam.put("folder", folder);
            Log.d(TAG, "filePreviewRequest: " + "getParams():folder: " + folder);
            mParam.put("fileName", fileName);
            Log.d(TAG, "filePreviewRequest: " + "getParams():fileName: " + fileName);
            mParam.put("page", page);
            Log.d(TAG, "filePreviewRequest: " + "getParams():page: " + page);

            // The credential is passed in, so this request keeps the value computed above and does
            // not read the field later.
            InputStreamVolleyRequest filePreviewRequest = filePreviewRequest(url, localPathName, mParam, risposta, authStringEnc);
            filePreviewRequest.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));

            // Queued on the shared VolleySingleton queue, as the other requests.
            VolleySingleton.getInstance(context).addToRequestQueue(filePreviewRequest);

        } else {
            Log.e(TAG, "requestfilePreview(): noConnection");
            risposta.onError(context.getString(R.string.NoConnection), "requestfilePreview");
        }
    }

    /**
     * Builds the preview download request. A JSON error reply is told apart from page bytes by
     * running the reply through Utils.convertJsonResponseToObject.
     */
    public InputStreamVolleyRequest filePreviewRequest(String url, final String localPathName, final Map<String, String> mParam, final ResponseHttpManager risposta,
                                                       final String authStringEnc) {
        {
            return new InputStreamVolleyRequest(url,

                    new Response.Listener<byte[]>() {
                        @Override
                        public void onResponse(byte[] response) {
                            Log.d(TAG, "filePreviewRequest(): onResponse():: localPathName: " + localPathName);
                            Log.d(TAG, "filePreviewRequest(): onResponse():: response.length: " + response.length);
                            // The whole reply is decoded and logged, even when it is binary page
                            // data.
                            Log.d(TAG, "filePreviewRequest(): onResponse():: response: " + new String(response));
                            if (response != null) {
                                try {
                                    String responseText = new String(response);
                                    String error = null;
                                    try {
                                        // Any exception from the conversion is swallowed and
                                        // leaves error as null. The reply is then saved as page
                                        // content in the else branch.
                                        error = Utils.convertJsonResponseToObject(responseText, "requestfilePreview", null, null);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    Log.d(TAG, "filePreviewRequest: " + "ResponseHttpManager():response.error: " + error);
                                    // A reply counts as an error only if the converted result is
                                    // non-null and contains the text "errore". Any other result,
                                    // including null, means the bytes are saved.
                                    if ((error != null) && (error.contains("errore"))) {
                                        // The server's error is delivered through onSuccess, not
                                        // onError, with the converted text in place of a file
                                        // path. The receiver must tell the two apart for the tag
                                        // "requestfilePreview".
                                        risposta.onSuccess(error, "requestfilePreview", null);
                                    } else {
                                        // Creates the file, or empties an existing one, at
                                        // localPathName. An open or write failure is reported by
                                        // the outer catch through onError.
                                        File file = new File(localPathName);
                                        FileOutputStream outputStream = new FileOutputStream(file);
                                        // The page is written as it came: a one-page PDF.
                                        outputStream.write(response);
                                        outputStream.close();
                                        // The path is reported only after the bytes have been
                                        // written and the stream closed.
                                        risposta.onSuccess(localPathName, "requestfilePreview", null);
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "filePreviewRequest(): " + e.getMessage());
                                    // Reports any failure to open, write or close with the
                                    // exception message, which may be null.
                                    risposta.onError(e.getMessage(), "requestfilePreview");
                                    e.printStackTrace();
                                }

                            }
                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError errore) {
                            errore.printStackTrace();
                            NetworkResponse response = errore.networkResponse;
                            Log.e(TAG, Utils.getException(errore));
                            Log.e(TAG, "filePreviewRequest(): response.statusCode: " + errore);
                            if (response != null && response.data != null) {
                                Log.e(TAG, "filePreviewRequest(): status code: " + response.statusCode);
                                Log.e(TAG, "filePreviewRequest(): response.data: " + new String(response.data));
                                risposta.onError(Utils.getErrorFromCode(context, response.statusCode), "requestfilePreview");
                            }
                            else {
                                risposta.onError(Utils.parseNetworkError(context, errore), "requestfilePreview");
                            }
                        }
                    }, authStringEnc) {


                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Log.d(TAG, "filePreviewRequest(): getParams() OK");
                    // Returns the map built by filePreview, so the fields are fixed when the
                    // request is built.
                    return mParam;
                }

                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    headers.put("Authorization", authStringEnc);
                    Log.d(TAG, "filePreviewRequest(): getHeaders()");
                    return headers;
                }
            };
        }
    }

    /**
     * Gates every entry method. It relies on the app holding the permission to read network state,
     * because getActiveNetworkInfo needs it.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null result means there is no active network at all. isConnected then rejects a
        // network that exists but is not yet usable. Reachability of the server is not checked.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
