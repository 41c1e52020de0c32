package it.aruba.adt.verification.response;

import it.aruba.adt.internal.json.FastJSONArray;
import it.aruba.adt.internal.json.FastJSONObject;

import java.util.ArrayList;

/**
 * Holds one certificate's verification details and converts them to and from JSON. Scalar fields
 * are read directly. Subject, issuer, public key and revocation are each decoded by their own
 * class's decodeFromJSON, and the certPolicy array is decoded through a helper that builds
 * ADTVOLCertPolicy entries. Decoding runs top to bottom and stops at the first nested error,
 * returning its message. Encoding walks the same fields in the same order, calling each nested
 * encodeToJSON.
 */
public class ADTVOLCertificate {
  public boolean certValid = false;
  public String certName = null;
  public String certVersion = null;
  public String certSerialNo = null;
  public boolean certQualified = false;
  public String certValFrom = null;
  public String certValUntil = null;
  public String certKeyUsage = null;
  public ADTVOLCertSubject certSubject = null;
  public ADTVOLCertIssuer certIssuer = null;
  public ADTVOLCertPublicKey certPublicKey = null;
  /**
   * Null means the certPolicy key was absent, while an empty list means it held an empty array.
   */
  public ArrayList<ADTVOLCertPolicy> certPolicy = null;
  public ADTVOLCertRevocation certRevocation = null;
  public String certFinger256 = null;
  public boolean certTimeValid = false;
  public boolean certTrusted = false;
  public String certCert = null;

  public ADTVOLCertificate() {
  }

  public String decodeFromJSON(FastJSONObject source) {
    if (source == null) {
      return "Invalid parameter: null object";
    }

    // Missing boolean keys read as false and missing string keys as null.
    certValid = source.booleanField("certValid", false);
    certName = source.stringField("certName", null);
    certVersion = source.stringField("certVersion", null);
    certSerialNo = source.stringField("certSerialNo", null);
    certQualified = source.booleanField("certQualified", false);
    certValFrom = source.stringField("certValFrom", null);
    certValUntil = source.stringField("certValUntil", null);
    certKeyUsage = source.stringField("certKeyUsage", null);

    // Every nested object follows one pattern: an absent key sets the field to null, otherwise a
    // new instance is decoded and any non-empty error is returned at once. Fields later in the
    // method then keep whatever values they held before this call.
    FastJSONObject certSubjectJSON = source.objectField("certSubject", null);
    if (certSubjectJSON == null) { certSubject = null; }
    else {
      certSubject = new ADTVOLCertSubject();
      String decodeErr = certSubject.decodeFromJSON(certSubjectJSON);
      if (decodeErr != null && decodeErr.length() > 0) { return decodeErr; }
    }

    FastJSONObject certIssuerJSON = source.objectField("certIssuer", null);
    if (certIssuerJSON == null) { certIssuer = null; }
    else {
      certIssuer = new ADTVOLCertIssuer();
      String decodeErr = certIssuer.decodeFromJSON(certIssuerJSON);
      if (decodeErr != null && decodeErr.length() > 0) { return decodeErr; }
    }

    FastJSONObject certPublicKeyJSON = source.objectField("certPublicKey", null);
    if (certPublicKeyJSON == null) { certPublicKey = null; }
    else {
      certPublicKey = new ADTVOLCertPublicKey();
      String decodeErr = certPublicKey.decodeFromJSON(certPublicKeyJSON);
      if (decodeErr != null && decodeErr.length() > 0) { return decodeErr; }
    }

    // A fresh list is created before filling, so entries from an earlier decode never carry over.
    FastJSONArray certPolicyJSON = source.arrayField("certPolicy", null);
    if (certPolicyJSON == null) { certPolicy = null; }
    else {
      certPolicy = new ArrayList<>();
      // The helper returns null on success rather than an empty string, which is why the check
      // tests both null and length.
      String decodeErr = this._decodeFromJSONHelperDecodeArrayOfClassADTVOLCertPolicy(certPolicyJSON, certPolicy);
      if (decodeErr != null && decodeErr.length() > 0) { return decodeErr; }
    }

    FastJSONObject certRevocationJSON = source.objectField("certRevocation", null);
    if (certRevocationJSON == null) { certRevocation = null; }
    else {
      certRevocation = new ADTVOLCertRevocation();
      String decodeErr = certRevocation.decodeFromJSON(certRevocationJSON);
      if (decodeErr != null && decodeErr.length() > 0) { return decodeErr; }
    }

    // These fields are read only after all nested objects decode without error, so a nested
    // failure leaves them unchanged.
    certFinger256 = source.stringField("certFinger256", null);
    certTimeValid = source.booleanField("certTimeValid", false);
    certTrusted = source.booleanField("certTrusted", false);
    certCert = source.stringField("certCert", null);

    return "";
  }

  /**
   * Decodes each array element into an ADTVOLCertPolicy, appending to destination in array order.
   */
  protected String _decodeFromJSONHelperDecodeArrayOfClassADTVOLCertPolicy(FastJSONArray source, ArrayList<ADTVOLCertPolicy> destination) {
    if (source == null) { return "Invalid parameter: null source array"; }
    else if (destination == null) { return "Invalid parameter: null destination array"; }

    int i;
    int max = source.size();

    for (i = 0; i < max; i++) {
      FastJSONObject entryJSON = source.objectEntry(i, null);
      // An element that objectEntry does not return as an object is stored as a null entry, so
      // list positions still match array indices.
      if (entryJSON == null) { destination.add(null); }
      else {
        ADTVOLCertPolicy decodedValue = new ADTVOLCertPolicy();
        String decodeErr = decodedValue.decodeFromJSON(entryJSON);
        // The first failing entry aborts the loop and returns its message. Entries already
        // appended stay in destination.
        if (decodeErr != null && decodeErr.length() > 0) { return decodeErr; }
        else {
          destination.add(decodedValue);
        }
      }
    }

    // Null signals success here, unlike the public decoders, which return an empty string.
    return null;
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

    // Booleans are always emitted, strings only when non-null.
    ret.set("certValid", certValid);
    if (certName != null) { ret.set("certName", certName); }
    if (certVersion != null) { ret.set("certVersion", certVersion); }
    if (certSerialNo != null) { ret.set("certSerialNo", certSerialNo); }
    ret.set("certQualified", certQualified);
    if (certValFrom != null) { ret.set("certValFrom", certValFrom); }
    if (certValUntil != null) { ret.set("certValUntil", certValUntil); }
    if (certKeyUsage != null) { ret.set("certKeyUsage", certKeyUsage); }

    if (certSubject != null) {
      ret.set("certSubject", certSubject.encodeToJSON());
    }

    if (certIssuer != null) {
      ret.set("certIssuer", certIssuer.encodeToJSON());
    }

    if (certPublicKey != null) {
      ret.set("certPublicKey", certPublicKey.encodeToJSON());
    }

    if (certPolicy != null) {
      // The helper receives a non-null list here, so it never returns null at this call.
      ret.set("certPolicy", this._encodeToJSONHelperEncodeArrayOfClassADTVOLCertPolicy(certPolicy));
    }

    if (certRevocation != null) {
      ret.set("certRevocation", certRevocation.encodeToJSON());
    }

    if (certFinger256 != null) { ret.set("certFinger256", certFinger256); }
    ret.set("certTimeValid", certTimeValid);
    ret.set("certTrusted", certTrusted);
    if (certCert != null) { ret.set("certCert", certCert); }

    return ret;
  }

  /**
   * Encodes each policy into a FastJSONArray and returns null only for a null list.
   */
  protected FastJSONArray _encodeToJSONHelperEncodeArrayOfClassADTVOLCertPolicy(ArrayList<ADTVOLCertPolicy> array) {
    if (array == null) { return null; }
    FastJSONArray ret = new FastJSONArray();

    for (ADTVOLCertPolicy element : array) {
      // Null elements are skipped, so a list of three entries where the middle one is null encodes
      // as a two-element array.
      if (element != null) { ret.add(element.encodeToJSON()); }
    }

    return ret;
  }

  public String encodeToJSONString() {
    FastJSONObject obj = this.encodeToJSON();
    if (obj == null) { return "Internal error: JSON encode failed"; }

    return obj.toString();
  }
}
