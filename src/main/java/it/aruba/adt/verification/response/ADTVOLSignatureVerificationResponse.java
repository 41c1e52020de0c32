package it.aruba.adt.verification.response;

import android.util.Base64;

import it.aruba.adt.internal.json.FastJSONArray;
import it.aruba.adt.internal.json.FastJSONObject;

import java.util.ArrayList;

/**
 * Top-level result of a signature verification. subLevel holds another response of the same type,
 * so decode and encode recurse as deep as the JSON nests.
 */
public class ADTVOLSignatureVerificationResponse{

  /**
   * errorString
   */
  public String error = null;


  /**
   * Date as a string.
   */
  public String answerCurrentDate = null;


  /**
   * Date as a string.
   */
  public String verificaAllaData = null;


  /**
   * base64 encoded
   */
  public String originalFile = null;

  /**
   * array of ADTVOLSigner
   */
  public ArrayList<ADTVOLSigner> signers = null;

  /**
   * ADTVOLSignatureVerificationResponse
   */
  public ADTVOLSignatureVerificationResponse subLevel = null;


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

    // A non-null error does not stop decoding, and the remaining fields are still read.
    error = src.stringField("error", null);
    answerCurrentDate = src.stringField("answerCurrentDate", null);
    verificaAllaData = src.stringField("verificaAllaData", null);
    originalFile = src.stringField("originalFile", null);

    FastJSONObject tmpjsonobj = null;
    FastJSONArray tmpjsonarray = null;


    // After a decode that gets this far, signers is never null. A missing array gives an empty
    // list.
    tmpjsonarray = src.arrayField("signers", null);
    // array field not present: leave default empty array
    if (tmpjsonarray == null) {
      signers = new ArrayList<ADTVOLSigner>();
    }else{
      signers = new ArrayList<ADTVOLSigner>();
      // Decoding stops at the first signer that fails. Signers decoded before it stay in the list.
      String res = _decodeFromJSONHelperDecodeArrayOfClassADTVOLSigner(tmpjsonarray,
        signers);
      if (res != null && res.length() > 0) {
        return res;
      }
    }
    tmpjsonobj = src.objectField("subLevel", null);
    if (tmpjsonobj == null) {
      subLevel = null;
    }else{
      subLevel = new ADTVOLSignatureVerificationResponse();
      String res = subLevel.decodeFromJSON(tmpjsonobj);
      if (res != null && res.length() > 0)
        return res;
    }


    // success:
    return "";
  }

  /**
   * helper to decode array of other JSON object from JSON array.
   *
   * @param src parsed source JSON array
   * @param dst destination list
   * @return null if OK, an error string if failed
   */
  protected String _decodeFromJSONHelperDecodeArrayOfClassADTVOLSigner(
    FastJSONArray src, ArrayList<ADTVOLSigner> dst) {
    // Unlike the public decoders, this helper returns null on success, so callers test for both
    // null and empty.
    if (src == null) {
      return "Invalid parameter: null source array";
    }
    if (dst == null) {
      return "Invalid parameter: null destination array";
    }

    int ival = 0;
    FastJSONObject tmpitem = null;
    ADTVOLSigner dstitem = null;

    for (ival = 0; ival < src.size(); ival++) {
      // Entries that are not JSON objects become null slots, which keeps list positions matching
      // array positions.
      tmpitem = src.objectEntry(ival, null);
      if (tmpitem == null) {
        dst.add(null);
      }else{
        //
        // Caso in cui, come presumibilmente in nostri casi, ho un oggetto
        // all interno dell array
        //
        dstitem = new ADTVOLSigner();
        String tmpres = dstitem.decodeFromJSON(tmpitem);
        if (tmpres != null && tmpres.length() > 0) {
          return tmpres;
        }
        dst.add(dstitem);
      }
    }


    return null;
  }


  /*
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

    if ( error != null ) {
      retval.set("error", error);
    }
    if ( answerCurrentDate != null ) {
      retval.set("answerCurrentDate", answerCurrentDate);
    }
    if ( verificaAllaData != null ) {
      retval.set("verificaAllaData", verificaAllaData);
    }
    if ( originalFile != null ) {
      retval.set("originalFile", originalFile);
    }
    // An empty list is written as an empty array. Only a null list omits the key.
    if (signers != null) {
      retval.set("signers", _encodeToJSONHelperEncodeArrayOfClassADTVOLSigner(signers));
    }
    if ( subLevel != null ) {
      retval.set("subLevel", subLevel.encodeToJSON());
    }

    return retval;
  }

  /**
   * helper to build array of JSON objects from array.
   *
   * @param src source list
   * @return JSON array, or null if src is null
   */
  protected FastJSONArray _encodeToJSONHelperEncodeArrayOfClassADTVOLSigner(
    ArrayList<ADTVOLSigner> src) {

    if (src == null) { return null; }
    FastJSONArray retval = new FastJSONArray();
    for (ADTVOLSigner tmpitem : src) {
      // Null slots are dropped, so the array can be shorter than the list, and later signers move
      // to lower indices.
      if (tmpitem != null) {
        retval.add(tmpitem.encodeToJSON());
      }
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

  /**
   * returns base64 decoded version of originalFile.
   *
   * @return base64 decoded byte array, or null if originalFile is null.
   */
  public byte[] originalFileAsByteArray() {
    if (originalFile == null) {
      return null;
    }

    // Android Base64 with DEFAULT flags throws IllegalArgumentException on malformed input instead
    // of returning null. The string is decoded again on every call.
    return Base64.decode(originalFile, Base64.DEFAULT);
  }
}
