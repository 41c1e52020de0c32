package com.lorbetra.esignapp.http;

/**
 * This interface is for manage callback of async http request.
 */
public interface ResponseHttpManager {

    /**
     * Executed when the http request succeeds.
     *
     * @param response    Http request response passed back to the caller.
     * @param requestName Name of the request that succeeded.
     * @param folder      Server folder of the request, or null.
     */
    void onSuccess(Object response, String requestName, String folder);

    /**
     * Executed when error occourred.
     *
     * @param error       Error occourred in getting http url.
     * @param requestName Name of the request that failed.
     */
    void onError(Object error, String requestName);
}
