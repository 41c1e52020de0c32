package it.aruba.adt.verification.response;

import it.aruba.adt.internal.json.FastJSONObject;

/**
 * Contiene informazioni circa la marca temporale applicata ad una busta crittografica.
 *
 */
public class ADTVOLTimeStamp{

  /**
   * ADTVOLCertificate
   */
  public ADTVOLCertificate certificate = null;


  /**
   * valore booleano relativo alla validità della firma della marca temporale.
   */
  public boolean tsSignValid = false;


  /**
   * valore relativo alla verifica della marcatura temporale al cambio effettivo
   * del certificato del TSS ad un Algoritmo di Hash più sicuro (SHA-256)
   * all’atto della marcatura temporale.
   */
  public String tsSignCertV2 = null;


  /**
   * Algoritmo utilizzato per l’impronta di tipo hash per la firma della marca
   */
  public String tsSignDigestAlg = null;


  /**
   * Contiene informazioni circa lo stato di revoca del certificato utilizzato
   * per la firma di validazione temporale rispetto alla “Delibera nº 45”.
   */
  public ADTVOLDelib45Valid tsSignDelib45Valid = null;


  /**
   * Indica se il certificato era valido o scaduto alla data di apposizione della marca (delibera 45)
   */
  public boolean tsDelib45Valid = false;


  /**
   * Rappresenta l’impronta di tipo hash con cui è stata effettuata la marcatura temporale.
   */
  public String tsDigestMessageImprint = null;


  /**
   * data e ora nel formato indicato nel TSR.
   */
  public String tsGenTime = null;


  /**
   * Rappresenta il numero seriale del TSR.
   */
  public String tsSerialNumber = null;


  /**
   * Rappresenta l’OID della policy utilizzata nella terminazione.
   */
  public String tsPolicyOid = null;


  /**
   * Rappresenta l’indirizzo della Timestamp Authority.
   */
  public String tsTsaName = null;


  /**
   * Rappresenta una stringa in formato html che illustra in modo chiaro lo stato della marcatura.
   */
  public ADTVOLHtmlMessage htmlMessage = null;




  /**
   * decode serialized JSON object.
   *
   * @param src parsed source JSON object
   * @return empty string if OK, an error string if failed
   */
  public String decodeFromJSON(FastJSONObject src) {
    // certificate is decoded first, so a failure there returns before any timestamp field changes.
    // A failure in tsSignDelib45Valid leaves the fields after it with their previous values.
    if (src == null) {
      return "Invalid parameter: null object";
    }

    FastJSONObject tmpjsonobj = null;

    // Becomes null when the key is missing or not an object, otherwise a fresh instance.
    tmpjsonobj = src.objectField("certificate", null);
    if (tmpjsonobj == null) {
      certificate = null;
    }else{
      certificate = new ADTVOLCertificate();
      String res = certificate.decodeFromJSON(tmpjsonobj);
      if (res != null && res.length() > 0)
        return res;
    }

    tsSignValid = src.booleanField("tsSignValid", false);
    // tsSignCertV2 is kept as a string, not a boolean, and is passed through unchanged.
    tsSignCertV2 = src.stringField("tsSignCertV2", null);
    tsSignDigestAlg = src.stringField("tsSignDigestAlg", null);

    // Replaced on each decode, and cleared to null when absent.
    tmpjsonobj = src.objectField("tsSignDelib45Valid", null);
    if (tmpjsonobj == null) {
      tsSignDelib45Valid = null;
    }else{
      tsSignDelib45Valid = new ADTVOLDelib45Valid();
      String res = tsSignDelib45Valid.decodeFromJSON(tmpjsonobj);
      if (res != null && res.length() > 0)
        return res;
    }


    // An absent tsDelib45Valid reads as false, the same as an explicit false.
    tsDelib45Valid = src.booleanField("tsDelib45Valid", false);
    tsDigestMessageImprint = src.stringField("tsDigestMessageImprint", null);
    // tsGenTime stays a string in whatever form the JSON carries. No date parsing happens here.
    tsGenTime = src.stringField("tsGenTime", null);
    tsSerialNumber = src.stringField("tsSerialNumber", null);
    tsPolicyOid = src.stringField("tsPolicyOid", null);
    tsTsaName = src.stringField("tsTsaName", null);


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

    if ( certificate != null ) {
      retval.set("certificate", certificate.encodeToJSON());
    }
    // Both flags are always written, and strings and nested objects only when non-null.
    retval.set("tsSignValid", tsSignValid);
    if ( tsSignCertV2 != null ) {
      retval.set("tsSignCertV2", tsSignCertV2);
    }
    if ( tsSignDigestAlg != null ) {
      retval.set("tsSignDigestAlg", tsSignDigestAlg);
    }

    if ( tsSignDelib45Valid != null ) {
      retval.set("tsSignDelib45Valid", tsSignDelib45Valid.encodeToJSON());
    }

    retval.set("tsDelib45Valid", tsDelib45Valid);
    if ( tsDigestMessageImprint != null ) {
      retval.set("tsDigestMessageImprint", tsDigestMessageImprint);
    }
    if ( tsGenTime != null ) {
      retval.set("tsGenTime", tsGenTime);
    }
    if ( tsSerialNumber != null ) {
      retval.set("tsSerialNumber", tsSerialNumber);
    }
    if ( tsPolicyOid != null ) {
      retval.set("tsPolicyOid", tsPolicyOid);
    }
    if ( tsTsaName != null ) {
      retval.set("tsTsaName", tsTsaName);
    }
    if ( htmlMessage != null ) {
      retval.set("htmlMessage", htmlMessage.encodeToJSON());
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
