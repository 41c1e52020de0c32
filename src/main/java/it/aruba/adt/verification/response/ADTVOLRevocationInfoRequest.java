package it.aruba.adt.verification.response;

import it.aruba.adt.internal.json.FastJSONObject;

/**
 * Holds the three values of a revocation lookup: Serialnumber, Issuerdn and crldistributionpoint.
 * It maps them to and from JSON under keys spelled exactly as the field names. The decoders report
 * failure through a returned message and success through an empty string.
 */
public class ADTVOLRevocationInfoRequest {
  public String Serialnumber = null;
  public String Issuerdn = null;
  public String crldistributionpoint = null;

  public ADTVOLRevocationInfoRequest() {
  }

  public String decodeFromJSON(FastJSONObject source) {
    if (source == null) {
      return "Invalid parameter: null object";
    }

    // Key lookup uses the exact mixed case shown, so a source using, for example, serialNumber
    // would leave Serialnumber null.
    Serialnumber = source.stringField("Serialnumber", null);
    Issuerdn = source.stringField("Issuerdn", null);
    crldistributionpoint = source.stringField("crldistributionpoint", null);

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

    // Unset fields are omitted, and the keys keep the same capitalisation used when decoding, so
    // decoding this object's output gives the same values.
    if (Serialnumber != null) { ret.set("Serialnumber", Serialnumber); }
    if (Issuerdn != null) { ret.set("Issuerdn", Issuerdn); }
    if (crldistributionpoint != null) { ret.set("crldistributionpoint", crldistributionpoint); }

    return ret;
  }

  public String encodeToJSONString() {
    FastJSONObject obj = this.encodeToJSON();
    if (obj == null) { return "Internal error: JSON encode failed"; }

    return obj.toString();
  }
}
