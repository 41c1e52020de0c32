package it.aruba.adt.verification.response;

import it.aruba.adt.internal.json.FastJSONObject;

/**
 * Holds a warning flag and its cause text, and converts both to and from JSON. Decoding returns an
 * empty string on success or an error message otherwise.
 */
public class ADTVOLDelib45Valid {
  public boolean warnDelib45 = false;
  public String warnDelib45Cause = null;

  public ADTVOLDelib45Valid() {
  }

  public String decodeFromJSON(FastJSONObject source) {
    if (source == null) {
      return "Invalid parameter: null object";
    }

    // With no warnDelib45 key the flag reads false, and with no cause key the cause is null.
    warnDelib45 = source.booleanField("warnDelib45", false);
    warnDelib45Cause = source.stringField("warnDelib45Cause", null);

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

    // The flag is always written, so even an untouched instance encodes as {"warnDelib45":false}.
    ret.set("warnDelib45", warnDelib45);
    if (warnDelib45Cause != null) { ret.set("warnDelib45Cause", warnDelib45Cause); }

    return ret;
  }

  public String encodeToJSONString() {
    FastJSONObject obj = this.encodeToJSON();
    if (obj == null) { return "Internal error: JSON encode failed"; }

    return obj.toString();
  }
}
