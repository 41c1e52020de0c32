/*
 * Builds SDK exceptions that carry a type and a code besides the message, from strings that may be
 * JSON error objects, native error codes or plain text. fromError tries each reading in turn, and
 * setupOperationResult uses it to split a raw result error into separate fields.
 */
package it.aruba.adt;

import it.aruba.adt.common.ADTOperationResult;

import org.json.JSONObject;

public class ADTException extends Exception {
    private String m_sType;
    private String m_sCode;

    public ADTException(String sType, String sCode, String szMessage){
        super(szMessage);
        m_sType = sType;
        m_sCode = sCode;
    }

    /**
     * Tries three readings: a JSON object with error_type, error_code and error; then the string
     * passed to nativeGetError as a code, with its result parsed the same way; and if both throw,
     * the raw text becomes the message.
     */
    public static ADTException fromError(String szJSONErrorObject)
    {
        try
        {
            JSONObject oJSON = new JSONObject(szJSONErrorObject);
            String szType = oJSON.getString("error_type");
            String szCode = oJSON.getString("error_code");
            String szError = oJSON.getString("error");

            return new ADTException(szType, szCode, szError);
        }
        catch(Exception oException)
        {
            //Se non è un oggetto JSON può essere un codice di errore

            try
            {
                String szJSONError = nativeGetError(szJSONErrorObject);

                JSONObject oJSON = new JSONObject(szJSONError);
                String szType = oJSON.getString("error_type");
                String szCode = oJSON.getString("error_code");
                String szError = oJSON.getString("error");

                return new ADTException(szType, szCode, szError);
            }
            catch(Exception oInnerException)
            {
                // The fallback puts the fixed value in the type slot and leaves the code empty.
                return new ADTException("110008", "", szJSONErrorObject);
            }
        }
    }

    /**
     * Replaces a raw error string with its parsed message, code and type. A null result or an
     * empty error is left untouched, so error is expected to be non-null.
     */
    public static void setupOperationResult(ADTOperationResult oResult)
    {
        if(oResult == null)
            return;

        if(oResult.error.isEmpty())
            return;

        ADTException oException = fromError(oResult.error);
        oResult.error = oException.getMessage();
        oResult.errorCode = oException.getCode();
        oResult.errorType = oException.getType();
    }

    public String getType()
    {
        return m_sType;
    }

    public String getCode()
    {
        return m_sCode;
    }

    private static native String nativeGetError(String szErrorCode);
}
