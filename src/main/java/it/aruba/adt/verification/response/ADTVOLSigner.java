package it.aruba.adt.verification.response;

import it.aruba.adt.internal.json.FastJSONArray;
import it.aruba.adt.internal.json.FastJSONObject;

import java.util.ArrayList;

/**
 * Contiene i dati relativi a ciascun firmatario presente in una busta .cades.
 *
 */
public class ADTVOLSigner{

  /**
   * Tipo di busta crittografica.
   */
  public String sigType = null;


  /**
   * Indica lo stato generale della validazione della firma.
   */
  public String sigValidation = null;


  /**
   * Rappresenta un messaggio di spiegazione del valore di sigValidation.
   */
  public String sigValidationMessage = null;


  /**
   * Contiene le informazioni riguardanti la validità della firma.
   */
  public ADTVOLSignatureInfo signatureInfo = null;

  /**
   * ADTVOLCertificate
   */
  public ADTVOLCertificate certificate = null;


  /**
   * Contiene le informazioni riguardanti la validità della marca temporale.
   */
  public ADTVOLTimeStamp timeStamp = null;


  /**
   * array of ADTVOLSigner
   */
  public ArrayList<ADTVOLSigner> counterSignature = null;


  /**
   * Rappresenta una stringa in formato html che illustra in modo chiaro lo stato della firma.
   */
  public ADTVOLHtmlMessage htmlMessage = null;


  /**
   * Identificatore del firmatario.
   */
  public String signerIdentifier = null;

  /**
   * Profondità nella busta.
   */
  public int level;




  /**
   * decode serialized JSON object.
   *
   * @param src parsed source JSON object
   * @return empty string if OK, an error string if failed
   */
  public String decodeFromJSON(FastJSONObject src) {
    // Fields are decoded in order, and decoding stops at the first nested failure. Earlier fields
    // keep their new values, and later ones keep whatever a previous decode left.
    if (src == null) {
      return "Invalid parameter: null object";
    }

    // Absent strings become null.
    sigType = src.stringField("sigType", null);
    sigValidation = src.stringField("sigValidation", null);
    sigValidationMessage = src.stringField("sigValidationMessage", null);

    FastJSONObject tmpjsonobj = null;
    FastJSONArray tmpjsonarray = null;


    // Each nested object is rebuilt. It is null when its key is missing or not an object,
    // otherwise a fresh instance.
    tmpjsonobj = src.objectField("signatureInfo", null);
    if (tmpjsonobj == null) {
      signatureInfo = null;
    }else{
      signatureInfo = new ADTVOLSignatureInfo();
      String res = signatureInfo.decodeFromJSON(tmpjsonobj);
      if (res != null && res.length() > 0)
        return res;
    }
    tmpjsonobj = src.objectField("certificate", null);
    if (tmpjsonobj == null) {
      certificate = null;
    }else{
      certificate = new ADTVOLCertificate();
      String res = certificate.decodeFromJSON(tmpjsonobj);
      if (res != null && res.length() > 0)
        return res;
    }
    tmpjsonobj = src.objectField("timeStamp", null);
    if (tmpjsonobj == null) {
      timeStamp = null;
    }else{
      timeStamp = new ADTVOLTimeStamp();
      String res = timeStamp.decodeFromJSON(tmpjsonobj);
      if (res != null && res.length() > 0)
        return res;
    }

    // Unlike signers in the top-level response, a missing counterSignature stays null instead of
    // becoming an empty list, so null and empty carry different meanings here.
    tmpjsonarray = src.arrayField("counterSignature", null);
    // array field not present: leave null
    if (tmpjsonarray == null) {
      counterSignature = null;
    }else{
      counterSignature = new ArrayList<ADTVOLSigner>();
      // Counter-signatures are themselves signers, so this recurses through decodeFromJSON to
      // whatever depth the JSON nests.
      String res = _decodeFromJSONHelperDecodeArrayOfClassADTVOLSigner(tmpjsonarray,
        counterSignature);
      if (res != null && res.length() > 0) {
        return res;
      }
    }
    tmpjsonobj = src.objectField("htmlMessage", null);
    if (tmpjsonobj == null) {
      htmlMessage = null;
    }else{
      htmlMessage = new ADTVOLHtmlMessage();
      String res = htmlMessage.decodeFromJSON(tmpjsonobj);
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
    // Returns null on success, not the empty string that decodeFromJSON returns.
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
      // Non-object entries keep their position as null slots.
      tmpitem = src.objectEntry(ival, null);
      if (tmpitem == null) {
        dst.add(null);
      }else{
        //
        // Caso in cui,come presumibilmente in nostro caso, ho un oggetto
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

    if ( sigType != null ) {
      retval.set("sigType", sigType);
    }
    if ( sigValidation != null ) {
      retval.set("sigValidation", sigValidation);
    }
    if ( sigValidationMessage != null ) {
      retval.set("sigValidationMessage", sigValidationMessage);
    }


    if ( signatureInfo != null ) {
      retval.set("signatureInfo", signatureInfo.encodeToJSON());
    }

    if ( certificate != null ) {
      retval.set("certificate", certificate.encodeToJSON());
    }
    if ( timeStamp != null ) {
      retval.set("timeStamp", timeStamp.encodeToJSON());
    }

    // A null list omits the key entirely, and an empty list is written as an empty array.
    if ( counterSignature != null ) {
      retval.set("counterSignature", _encodeToJSONHelperEncodeArrayOfClassADTVOLSigner(counterSignature));
    }
    if ( htmlMessage != null ) {
      retval.set("htmlMessage", htmlMessage.encodeToJSON());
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
      // Null entries are skipped, so counter-signatures after a null slot move to lower indices in
      // the output.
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

}
