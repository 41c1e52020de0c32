package it.aruba.adt.verification.response;

import it.aruba.adt.internal.json.FastJSONObject;

/**
 * Holds a certificate's revocation status, with an optional nested ADTVOLCrlInfo. decodeFromJSON
 * reads the flat fields first and then delegates the crlInfo object to
 * ADTVOLCrlInfo.decodeFromJSON, passing back any error it reports. encodeToJSON mirrors this,
 * embedding crlInfo's own encoding.
 */
public class ADTVOLCertRevocation {
  public boolean certRevoked = false;
  public String revocationReason = null;
  public String revocationDate = null;
  public ADTVOLCrlInfo crlInfo = null;

  public ADTVOLCertRevocation() {
  }

  public String decodeFromJSON(FastJSONObject source) {
    if (source == null) {
      return "Invalid parameter: null object";
    }

    // A missing certRevoked key is read as false, so absence and an explicit false cannot be told
    // apart after decoding.
    certRevoked = source.booleanField("certRevoked", false);
    revocationReason = source.stringField("revocationReason", null);
    revocationDate = source.stringField("revocationDate", null);

    // When crlInfo is present, a fresh ADTVOLCrlInfo is decoded from it. If that fails, the error
    // is returned at once, while revocationReason and revocationDate keep the values already set.
    FastJSONObject crlInfoJSON = source.objectField("crlInfo", null);
    if (crlInfoJSON == null) { crlInfo = null; }
    else {
      crlInfo = new ADTVOLCrlInfo();
      String decodeErr = crlInfo.decodeFromJSON(crlInfoJSON);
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

    // The boolean is always written, even when false, unlike the string fields, which are omitted
    // when null.
    ret.set("certRevoked", certRevoked);
    if (revocationReason != null) { ret.set("revocationReason", revocationReason); }
    if (revocationDate != null) { ret.set("revocationDate", revocationDate); }

    // The nested object is added only when crlInfo is set. A null crlInfo drops the key entirely.
    if (crlInfo != null) {
      ret.set("crlInfo", crlInfo.encodeToJSON());
    }

    return ret;
  }

  public String encodeToJSONString() {
    FastJSONObject obj = this.encodeToJSON();
    if (obj == null) { return "Internal error: JSON encode failed"; }

    return obj.toString();
  }
}
