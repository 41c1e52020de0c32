package com.lorbetra.esignapp.http;

/**
 * This interface is for manage callback of async http request.
 */
public interface ResponseHttpManager {

    /**
     * Executed when the http request succeeds.
     *
     * @param view   Object passed back to the caller.
     * @param result Http request response.
     * @param url    Requested url.
     */
    void onSuccess(Object view, String result, String url);

    /**
     * Executed when error occourred.
     *
     * @param view  Object passed back to the caller.
     * @param error Error occourred in getting http url.
     */
    void onError(Object view, String error);
}
