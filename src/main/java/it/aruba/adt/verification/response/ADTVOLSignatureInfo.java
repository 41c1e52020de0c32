package it.aruba.adt.verification.response;

import it.aruba.adt.internal.json.FastJSONObject;

/**
 * Contiene le informazioni circa la validità della firma.
 *
 */
public class ADTVOLSignatureInfo{

  /**
   * Signature validity data as carried in JSON. Booleans start false, and the strings and the
   * nested object start null until decoded.
   */
  public boolean sigValid = false;
  public boolean sigCorrupted = false;
  public String sigTime = null;
  public boolean sigCertV2 = false;
  public String sigAlgorithm = null;
  public String sigValue = null;
  public String sigMessageDigest = null;
  public ADTVOLDelib45Valid sigDelib45Valid = null;


  /**
   * decode serialized JSON object.
   *
   * @param src parsed source JSON object
   * @return empty string if OK, an error string if failed
   */
  public String decodeFromJSON(FastJSONObject src) {
    if (src == null) {
      return "Invalid parameter: null object";
    }

    // The three flags read false when their key is absent, so a missing key cannot be told apart
    // from an explicit false.
    sigValid = src.booleanField("sigValid", false);
    sigCorrupted = src.booleanField("sigCorrupted", false);
    sigTime = src.stringField("sigTime", null);
    sigCertV2 = src.booleanField("sigCertV2", false);
    sigAlgorithm = src.stringField("sigAlgorithm", null);
    sigValue = src.stringField("sigValue", null);
    sigMessageDigest = src.stringField("sigMessageDigest", null);

    FastJSONObject tmpjsonobj = null;

    // A missing or non-object sigDelib45Valid clears any earlier value to null.
    tmpjsonobj = src.objectField("sigDelib45Valid", null);
    if (tmpjsonobj == null) {
      sigDelib45Valid = null;
    }else{
      sigDelib45Valid = new ADTVOLDelib45Valid();
      String res = sigDelib45Valid.decodeFromJSON(tmpjsonobj);
      // The nested error string is returned as is, and the fields set above stay changed.
      if (res != null && res.length() > 0)
        return res;
    }


    // success:
    return "";
  }


  /**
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

    // Booleans are always written, strings and the nested object only when non-null. Decoding the
    // result gives back the same values.
    retval.set("sigValid", sigValid);
    retval.set("sigCorrupted", sigCorrupted);
    if ( sigTime != null ) {
      retval.set("sigTime", sigTime);
    }
    retval.set("sigCertV2", sigCertV2);
    if ( sigAlgorithm != null ) {
      retval.set("sigAlgorithm", sigAlgorithm);
    }
    if ( sigValue != null ) {
      retval.set("sigValue", sigValue);
    }
    if ( sigMessageDigest != null ) {
      retval.set("sigMessageDigest", sigMessageDigest);
    }

    if ( sigDelib45Valid != null ) {
      retval.set("sigDelib45Valid", sigDelib45Valid.encodeToJSON());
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

}
