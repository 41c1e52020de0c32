package it.aruba.adt.verification.response;

import it.aruba.adt.internal.json.FastJSONArray;
import it.aruba.adt.internal.json.FastJSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a list of message strings read from and written to a JSON object's messages array.
 * decodeFromJSON hands the array to a helper that copies its entries into a new list, and
 * encodeToJSON uses a second helper to turn the list back into a FastJSONArray.
 */
public class ADTVOLHtmlMessage {
  /**
   * Left null until decoded. Null means no messages key, as opposed to an empty list.
   */
  public List<String> messages;

  public ADTVOLHtmlMessage() {
  }

  public String decodeFromJSON(FastJSONObject source) {
    if (source == null) {
      return "Invalid parameter: null object";
    }

    FastJSONArray messagesJSON = source.arrayField("messages", null);
    // A missing messages key resets the list to null rather than leaving an earlier list in place.
    if (messagesJSON == null) { messages = null; }
    else {
      messages = new ArrayList<>();
      String decodeErr = this._decodeFromJSONHelperDecodeArrayOfClassString(messagesJSON, messages);
      if (decodeErr != null && decodeErr.length() > 0) { return decodeErr; }
    }

    return "";
  }

  /**
   * Appends each array entry to destination in index order, returning null on success.
   */
  protected String _decodeFromJSONHelperDecodeArrayOfClassString(FastJSONArray source, List<String> destination) {
    if (source == null) { return "Invalid parameter: null source array"; }
    else if (destination == null) { return "Invalid parameter: null destination array"; }

    int i;
    int max = source.size();

    for (i = 0; i < max; i++) {
      // With null as the fallback, an entry that stringEntry does not yield as a string is stored
      // as null, so list size always equals array size.
      destination.add(source.stringEntry(i, null));
    }

    return null;
  }

  protected FastJSONArray _encodeToJSONHelperEncodeArrayOfClassString(List<String> array) {
    if (array == null) { return null; }
    FastJSONArray ret = new FastJSONArray();

    for (String element : array) {
      // Null strings are dropped, so a list like ["a", null, "b"] encodes as a two-element array.
      if (element != null) { ret.add(element); }
    }

    return ret;
  }

  public FastJSONObject encodeToJSON() {
    FastJSONObject ret = new FastJSONObject();

    if (messages != null) {
      // The helper only sees a non-null list here, so the value written is always an array.
      ret.set("messages", this._encodeToJSONHelperEncodeArrayOfClassString(messages));
    }

    return ret;
  }

  public String encodeToJSONString() {
    FastJSONObject obj = this.encodeToJSON();
    if (obj == null) { return "Internal error: JSON encode failed"; }

    return obj.toString();
  }
}
