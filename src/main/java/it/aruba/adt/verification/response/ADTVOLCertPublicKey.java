package it.aruba.adt.verification.response;

import it.aruba.adt.internal.json.FastJSONObject;

/**
 * Carries a certificate's public key and its length, both kept as strings exactly as found in the
 * JSON. decodeFromJSON fills the fields, and encodeToJSON writes back only those that are not
 * null.
 */
public class ADTVOLCertPublicKey {
  public String certPublicKey = null;
  public String certPublicKeyLength = null;

  public ADTVOLCertPublicKey() {
  }

  public String decodeFromJSON(FastJSONObject source) {
    if (source == null) {
      return "Invalid parameter: null object";
    }

    certPublicKey = source.stringField("certPublicKey", null);
    // The length is read as a string and not parsed as a number, so any text under this key is
    // kept unchanged.
    certPublicKeyLength = source.stringField("certPublicKeyLength", null);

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

    // A null field yields no key, so an object decoded from {} encodes back to {}.
    if (certPublicKey != null) { ret.set("certPublicKey", certPublicKey); }
    if (certPublicKeyLength != null) { ret.set("certPublicKeyLength", certPublicKeyLength); }

    return ret;
  }

  public String encodeToJSONString() {
    FastJSONObject obj = this.encodeToJSON();
    if (obj == null) { return "Internal error: JSON encode failed"; }

    return obj.toString();
  }
}
