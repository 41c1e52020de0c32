/*
 * Sends an authenticated POST through Volley and hands the raw response bytes to the listener.
 * getHeaders adds the Authorization value given to the constructor, parseNetworkResponse wraps the
 * body unchanged together with its cache headers, and deliverResponse passes it on. Errors go to
 * the error listener given to the superclass.
 */
package com.lorbetra.esignapp.http;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

/**
 * POST il cui corpo viene da getParams e la cui risposta sono i byte ricevuti, cosi' come sono
 * (il contenuto di un file).
 */
public class InputStreamVolleyRequest extends Request<byte[]> {

    private final Response.Listener<byte[]> listener;
    /**
     * The full Authorization header value, for example the output of Utils.generateBaseAuth; it is
     * sent exactly as given.
     */
    private final String authStringEnc;

    public InputStreamVolleyRequest(String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener, String authStringEnc) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        this.authStringEnc = authStringEnc;
        // i file non vanno nella cache di Volley
        setShouldCache(false);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // An empty map, so the POST carries no form parameters.
        return new HashMap<>();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", authStringEnc);
        return headers;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // There is no decoding or size check: the body array is delivered exactly as received.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        listener.onResponse(response);
    }
}
