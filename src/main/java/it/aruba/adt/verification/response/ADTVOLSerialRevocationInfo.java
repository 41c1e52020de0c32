package it.aruba.adt.verification.response;

import it.aruba.adt.internal.json.FastJSONObject;

/**
 * Contiene informazioni circa lo stato di revoca di un certificato.
 *
 */
public class ADTVOLSerialRevocationInfo{

  /**
   * Holds one certificate's revocation state as read from or written to JSON. Every field stays
   * null or false until a decode sets it.
   */
  public String serialNumber = null;
  public boolean certRevoked = false;
  public String invalidityReason = null;
  public String revocationReason = null;
  public String revocationDate = null;
  public ADTVOLCrlInfo crlInfo = null;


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

    // Absent string fields decode as null and an absent certRevoked as false, so a missing flag
    // reads the same as "not revoked".
    serialNumber = src.stringField("serialNumber", null);
    certRevoked = src.booleanField("certRevoked", false);
    invalidityReason = src.stringField("invalidityReason", null);
    revocationReason = src.stringField("revocationReason", null);
    revocationDate = src.stringField("revocationDate", null);

    FastJSONObject tmpjsonobj = null;

    // crlInfo is replaced on every decode. It becomes null when the key is missing or not an
    // object, otherwise a fresh instance.
    tmpjsonobj = src.objectField("crlInfo", null);
    if (tmpjsonobj == null) {
      crlInfo = null;
    }else{
      crlInfo = new ADTVOLCrlInfo();
      String res = crlInfo.decodeFromJSON(tmpjsonobj);
      // A nested failure returns at once, and the scalar fields above already hold their new
      // values.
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

    if ( serialNumber != null ) {
      retval.set("serialNumber", serialNumber);
    }
    // certRevoked is always written, even when false. Null strings are left out rather than
    // written as null.
    retval.set("certRevoked", certRevoked);
    if ( invalidityReason != null ) {
      retval.set("invalidityReason", invalidityReason);
    }
    if ( revocationReason != null ) {
      retval.set("revocationReason", revocationReason);
    }
    if ( revocationDate != null ) {
      retval.set("revocationDate", revocationDate);
    }

    if ( crlInfo != null ) {
      retval.set("crlInfo", crlInfo.encodeToJSON());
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
