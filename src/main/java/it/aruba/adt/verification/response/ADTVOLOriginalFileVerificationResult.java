package it.aruba.adt.verification.response;

import it.aruba.adt.ADTException;
import it.aruba.adt.internal.json.FastJSONObject;

/**
 * Verification result object for a loaded Original File.
 */
public class ADTVOLOriginalFileVerificationResult {
  /** indicates whether the verification operation for the loaded file succeeded or not */
  public boolean succeeded = false;

  /** A message about verification operation for the loaded file in case of error */
  public String error = null;

  /** An error code returned in case of error */
  public String errorCode = null;

  /** A generic error type returned in case of error */
  public String errorType = null;

  /** contains the result of verification operation for the loaded file */
  public ADTVOLSignatureVerificationResponse response = null;

  public ADTVOLOriginalFileVerificationResult() {
  }

  /**
   * Returns "" on success or the error from the nested response decode.
   */
  public String decodeFromJSON(FastJSONObject source) {
    if (source == null) {
      return "Invalid parameter: null object";
    }

    String erroString;

    succeeded = source.booleanField("succeeded", false);
    erroString = source.stringField("error", null);
    // ADTException.fromError splits the raw error string into message, code and type. Without an
    // "error" key, these three fields keep whatever they held before.
    if (erroString!=null) {
      ADTException e = ADTException.fromError(erroString);
      error = e.getMessage();
      errorCode = e.getCode();
      errorType = e.getType();
    }
    // A nested decode error is returned after succeeded and the error fields are already set.
    FastJSONObject responseJSON = source.objectField("response", null);
    if (responseJSON == null) { response = null; }
    else {
      response = new ADTVOLSignatureVerificationResponse();
      String decodeErr = response.decodeFromJSON(responseJSON);
      if (decodeErr != null && decodeErr.length() > 0) { return decodeErr; }
    }

    return "";
  }

  public String decodeFromJSONString(String source) {
    if (source == null) {
      return "Invalid parameter: null string";
    } else if (source.length() < 1) {
      return "Invalid parameter: empty string";
    }

    FastJSONObject obj = FastJSONObject.parse(source);
    if (obj == null) { return "Bad JSON"; }

    return this.decodeFromJSON(obj);
  }

  public FastJSONObject encodeToJSON() {
    FastJSONObject ret = new FastJSONObject();

    ret.set("succeeded", succeeded);
    // The written "error" is the message from fromError, not the raw source string. It sits
    // alongside separate errorCode and errorType keys.
    if (error != null) { ret.set("error", error); }
    if (errorCode != null) { ret.set("errorCode", errorCode); }
    if (errorType != null) { ret.set("errorType", errorType); }

    if (response != null) {
      ret.set("response", response.encodeToJSON());
    }

    return ret;
  }

  public String encodeToJSONString() {
    FastJSONObject obj = this.encodeToJSON();
    if (obj == null) { return "Internal error: JSON encode failed"; }

    return obj.toString();
  }
}
