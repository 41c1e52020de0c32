package it.aruba.adt.verification.response;

import it.aruba.adt.internal.json.FastJSONObject;

/**
 * Holds a certificate policy entry (certCpsUri, certPolText) and maps it to and from JSON.
 * Decoding returns an empty string on success or an error message, and encoding writes only the
 * fields that are set.
 */
public class ADTVOLCertPolicy {
  public String certCpsUri = null;
  public String certPolText = null;

  public ADTVOLCertPolicy() {
  }

  public String decodeFromJSON(FastJSONObject source) {
    if (source == null) {
      return "Invalid parameter: null object";
    }

    // Each decode replaces both fields, and a missing key gives null.
    certCpsUri = source.stringField("certCpsUri", null);
    certPolText = source.stringField("certPolText", null);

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

    // Null fields are skipped, so an empty policy encodes as an empty object.
    if (certCpsUri != null) { ret.set("certCpsUri", certCpsUri); }
    if (certPolText != null) { ret.set("certPolText", certPolText); }

    return ret;
  }

  public String encodeToJSONString() {
    FastJSONObject obj = this.encodeToJSON();
    if (obj == null) { return "Internal error: JSON encode failed"; }

    return obj.toString();
  }
}
