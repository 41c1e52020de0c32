package it.aruba.adt.verification.response;

import it.aruba.adt.internal.json.FastJSONObject;

/**
 * Holds the subject fields of a certificate (distinguished name, common name, codiceFiscale, role,
 * country, organization) and maps them to and from JSON under keys equal to the field names.
 * Decoders report problems through a returned string, which is empty on success.
 */
public class ADTVOLCertSubject {
  public String subjectDistinguishedName = null;
  public String commonName = null;
  public String codiceFiscale = null;
  public String role = null;
  public String country = null;
  public String organization = null;

  public ADTVOLCertSubject() {
  }

  public String decodeFromJSON(FastJSONObject source) {
    if (source == null) {
      return "Invalid parameter: null object";
    }

    // All six fields are reassigned on every decode, so keys absent from the source reset earlier
    // values to null.
    subjectDistinguishedName = source.stringField("subjectDistinguishedName", null);
    commonName = source.stringField("commonName", null);
    codiceFiscale = source.stringField("codiceFiscale", null);
    role = source.stringField("role", null);
    country = source.stringField("country", null);
    organization = source.stringField("organization", null);

    return "";
  }

  public String decodeFromJSONString(String source) {
    // A null string and an empty string are rejected before parsing, each with its own message.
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

    // Each non-null field becomes one key, so a subject with only commonName set encodes as a
    // one-key object.
    if (subjectDistinguishedName != null) { ret.set("subjectDistinguishedName", subjectDistinguishedName); }
    if (commonName != null) { ret.set("commonName", commonName); }
    if (codiceFiscale != null) { ret.set("codiceFiscale", codiceFiscale); }
    if (role != null) { ret.set("role", role); }
    if (country != null) { ret.set("country", country); }
    if (organization != null) { ret.set("organization", organization); }

    return ret;
  }

  public String encodeToJSONString() {
    FastJSONObject obj = this.encodeToJSON();
    if (obj == null) { return "Internal error: JSON encode failed"; }

    return obj.toString();
  }
}
