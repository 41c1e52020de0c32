/*
 * Holds the issuer part of a certificate description and converts it to and from a FastJSONObject.
 * decodeFromJSONString parses text and hands the object to decodeFromJSON, and encodeToJSONString
 * renders what encodeToJSON builds. Decoders return an empty string on success and an error
 * message otherwise.
 */
package it.aruba.adt.verification.response;

import it.aruba.adt.internal.json.FastJSONObject;

public class ADTVOLCertIssuer {
  public String issuerDistinguishedName = null;
  public String issuerName = null;
  public String issuerPartitaIva = null;

  public ADTVOLCertIssuer() {
  }

  public String decodeFromJSON(FastJSONObject source) {
    if (source == null) {
      return "Invalid parameter: null object";
    }

    // Null is passed as the fallback for each key, so a key missing from the source leaves its
    // field null. Each call overwrites any earlier value.
    issuerDistinguishedName = source.stringField("issuerDistinguishedName", null);
    issuerName = source.stringField("issuerName", null);
    issuerPartitaIva = source.stringField("issuerPartitaIva", null);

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

    // Only non-null fields become keys, so a field that is null produces no key rather than a JSON
    // null.
    if (issuerDistinguishedName != null) { ret.set("issuerDistinguishedName", issuerDistinguishedName); }
    if (issuerName != null) { ret.set("issuerName", issuerName); }
    if (issuerPartitaIva != null) { ret.set("issuerPartitaIva", issuerPartitaIva); }

    return ret;
  }

  public String encodeToJSONString() {
    FastJSONObject obj = this.encodeToJSON();
    if (obj == null) { return "Internal error: JSON encode failed"; }

    return obj.toString();
  }
}
