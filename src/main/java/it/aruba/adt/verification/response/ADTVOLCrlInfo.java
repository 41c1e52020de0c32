package it.aruba.adt.verification.response;

import it.aruba.adt.internal.json.FastJSONObject;

/**
 * Holds CRL details for a certificate and maps them to and from JSON under keys equal to the field
 * names. One boolean status is joined by five string fields, and the same decode, encode and
 * string-wrapper pattern is used as in the other response classes.
 */
public class ADTVOLCrlInfo {
  public boolean crlStatus = false;
  public String clStatusInfo = null;
  public String crlThisUpdate = null;
  public String crlNextUpdate = null;
  public String serial = null;
  public String expiredCertsOnCrl = null;

  public ADTVOLCrlInfo() {
  }

  public String decodeFromJSON(FastJSONObject source) {
    if (source == null) {
      return "Invalid parameter: null object";
    }

    // A missing crlStatus key becomes false. The string fields fall back to null.
    crlStatus = source.booleanField("crlStatus", false);
    // The key is spelled clStatusInfo, matching the field. Decoding and encoding must use the same
    // spelling, or the value is silently lost.
    clStatusInfo = source.stringField("clStatusInfo", null);
    crlThisUpdate = source.stringField("crlThisUpdate", null);
    crlNextUpdate = source.stringField("crlNextUpdate", null);
    // serial and expiredCertsOnCrl are kept as raw strings, with no numeric parsing or validation.
    serial = source.stringField("serial", null);
    expiredCertsOnCrl = source.stringField("expiredCertsOnCrl", null);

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

    // crlStatus is always present in the output. Each string key appears only when its field is
    // non-null.
    ret.set("crlStatus", crlStatus);
    if (clStatusInfo != null) { ret.set("clStatusInfo", clStatusInfo); }
    if (crlThisUpdate != null) { ret.set("crlThisUpdate", crlThisUpdate); }
    if (crlNextUpdate != null) { ret.set("crlNextUpdate", crlNextUpdate); }
    if (serial != null) { ret.set("serial", serial); }
    if (expiredCertsOnCrl != null) { ret.set("expiredCertsOnCrl", expiredCertsOnCrl); }

    return ret;
  }

  public String encodeToJSONString() {
    FastJSONObject obj = this.encodeToJSON();
    if (obj == null) { return "Internal error: JSON encode failed"; }

    return obj.toString();
  }
}
