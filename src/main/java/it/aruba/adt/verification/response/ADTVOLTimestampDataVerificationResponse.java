package it.aruba.adt.verification.response;

import android.util.Base64;

import it.aruba.adt.internal.json.FastJSONObject;

/**
 * incapsula i dati di risposta da una richiesta di verifica
 * di una busta di tipo tsd.
 *
 */
public class ADTVOLTimestampDataVerificationResponse{


  /**
   * errorString
   */
  public String error = null;


  /**
   * Indica lo stato della validazione della marca temporale.
   */
  public String sigValidation = null;

  /**
   * Rappresenta una descrizione del valore di sigValidation.
   */
  public String sigValidationMessage = null;


  /**
   * Date as a string.
   */
  public String answerCurrentDate = null;

  /**
   * Date as a string.
   */
  public String verificaAllaData = null;


  /**
   * base64 encoded (string)
   */
  public String originalFile = null;

  /**
   * ADTVOLCertificate
   */
  public ADTVOLCertificate certificate = null;


  /**
   * Contiene le informazioni riguardante la marcatura temporale.
   */
  public ADTVOLTimeStamp timeStamp = null;


  /**
   * decode serialized JSON object.
   *
   * @param src parsed source JSON object
   * @return empty string if OK, an error string if failed
   */
  public String decodeFromJSON(FastJSONObject src) {
    // Top-level result for a tsd verification. Decoding stops at the first nested error, and
    // fields already set keep their new values.
    if (src == null) {
      return "Invalid parameter: null object";
    }

    // Absent strings become null. A non-null error does not stop decoding.
    error = src.stringField("error", null);
    sigValidation = src.stringField("sigValidation", null);
    sigValidationMessage = src.stringField("sigValidationMessage", null);
    answerCurrentDate = src.stringField("answerCurrentDate", null);
    verificaAllaData = src.stringField("verificaAllaData", null);
    originalFile = src.stringField("originalFile", null);



    FastJSONObject tmpjsonobj = null;

    // Becomes null when the key is missing or not an object.
    tmpjsonobj = src.objectField("certificate", null);
    if (tmpjsonobj == null) {
      certificate = null;
    }else{
      certificate = new ADTVOLCertificate();
      String res = certificate.decodeFromJSON(tmpjsonobj);
      if (res != null && res.length() > 0) { return res; }
    }

    // After a decode that gets this far, timeStamp is never null. A missing or non-object field
    // gives a default instance with false flags and null fields, which encode then writes out with
    // both flags false.
    tmpjsonobj = src.objectField("timeStamp", null);
    if (tmpjsonobj == null) {
      timeStamp = new ADTVOLTimeStamp();
    }else{
      timeStamp = new ADTVOLTimeStamp();
      String res = timeStamp.decodeFromJSON(tmpjsonobj);
      if (res != null && res.length() > 0) { return res; }
    }



    // success:
    return "";
  }


  /*
   * decode serialized JSON object, given as a JSON string.
   *
   * @param src JSON source string
   * @return empty string if OK, an error string if failed
   */
  public String decodeFromJSONString(String src) {
    if (src == null) {
      return "Invalid parameter: null string";
    }
    if (src.length() < 1) {
      return "Invalid parameter: empty string";
    }

    FastJSONObject jsonobj = FastJSONObject.parse(src);
    if (jsonobj == null) {
      return "Bad JSON";
    }

    return decodeFromJSON(jsonobj);
  }


  /**
   * encode object as JSON object.
   */
  public FastJSONObject encodeToJSON() {
    FastJSONObject retval = new FastJSONObject();

    if ( error != null ) {
      retval.set("error", error);
    }
    if ( sigValidation != null ) {
      retval.set("sigValidation", sigValidation);
    }
    if ( sigValidationMessage != null ) {
      retval.set("sigValidationMessage", sigValidationMessage);
    }
    if ( answerCurrentDate != null ) {
      retval.set("answerCurrentDate", answerCurrentDate);
    }
    if ( verificaAllaData != null ) {
      retval.set("verificaAllaData", verificaAllaData);
    }
    if ( originalFile != null ) {
      retval.set("originalFile", originalFile);
    }



    if ( certificate != null ) {
      retval.set("certificate", certificate.encodeToJSON());
    }
    if ( timeStamp != null ) {
      retval.set("timeStamp", timeStamp.encodeToJSON());
    }


    return retval;
  }


  /**
   * encode object as JSON string.
   */
  public String encodeToJSONString() {
    FastJSONObject jsobj = encodeToJSON();
    if (jsobj == null) { return "Internal error: JSON encode failed"; }
    return jsobj.toString();
  }

  /**
   * returns base64 decoded version of originalFile.
   *
   * @return base64 decoded byte array, or null if originalFile is null.
   */
  public byte[] originalFileAsByteArray() {
    if (originalFile == null) { return null; }
    // Android Base64 with DEFAULT flags throws IllegalArgumentException on malformed input. The
    // string is decoded again on every call, so callers may want to keep the result.
    return Base64.decode(originalFile, Base64.DEFAULT);
  }

}
