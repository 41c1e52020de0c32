/*
 * Converts a verification response between a FastJSONObject and public string fields plus nested
 * certificate and time-stamp objects. decodeFromJSONString checks and parses the text, then hands
 * the object to decodeFromJSON, which fills the fields in order and passes the nested objects to
 * their own decoders. encodeToJSON does the reverse and writes only non-null fields. Errors come
 * back as text, and the empty string means success.
 */
package it.aruba.adt.verification.response;

import it.aruba.adt.internal.json.FastJSONObject;

public class ADTVOLTimestampTokenVerificationResponse
{
	public String				error					= null;
	public String				sigValidation			= null;
	public String				sigValidationMessage	= null;
	public String				answerCurrentDate		= null;
	public String				verificaAllaData		= null;
	public ADTVOLCertificate	certificate				= null;
	public ADTVOLTimeStamp		timeStamp				= null;

	/**
	 * @return an empty string if the JSON was valid, or an error otherwise.
	 */
	public String decodeFromJSON(FastJSONObject oJSON)
	{
		if (oJSON == null) {
			return "Invalid parameter: null object";
		}
		// Each string field is read with a null default, so a key that is absent resets that field
		// to null, even if an earlier decode had filled it.
		error = oJSON.stringField("error", null);
		sigValidation = oJSON.stringField("sigValidation", null);
		sigValidationMessage = oJSON.stringField("sigValidationMessage", null);
		answerCurrentDate = oJSON.stringField("answerCurrentDate", null);
		verificaAllaData = oJSON.stringField("verificaAllaData", null);
		FastJSONObject oCert = oJSON.objectField("certificate", null);
		if (oCert == null) {
			certificate = null;
		}
		else {
			certificate = new ADTVOLCertificate();
			// On a nested error the method returns at once. Fields assigned before this point keep
			// their new values, and timeStamp still holds whatever it had before.
			String szError = certificate.decodeFromJSON(oCert);
			if (szError != null && szError.length() > 0) {
				return szError;
			}
		}
		FastJSONObject oTimeStamp = oJSON.objectField("timeStamp", null);
		// A missing timeStamp still gets a fresh empty object, so after a successful decode
		// timeStamp is never null while certificate can be. Encoding that object again writes a
		// timeStamp entry that the input did not have.
		if (oTimeStamp == null) {
			timeStamp = new ADTVOLTimeStamp();
		}
		else {
			timeStamp = new ADTVOLTimeStamp();
			String szError = timeStamp.decodeFromJSON(oTimeStamp);
			if (szError != null && szError.length() > 0) {
				return szError;
			}
		}
		return "";
	}

	/**
	 * @return an empty string if the JSON was valid, or an error otherwise.
	 */
	public String decodeFromJSONString(String szJSON)
	{
		if (szJSON == null) {
			return "Invalid parameter: null string";
		}
		if (szJSON.length() < 1) {
			return "Invalid parameter: empty string";
		}
		FastJSONObject oJSON;
		oJSON = FastJSONObject.parse(szJSON);
		// parse signals unparsable text by returning null, which is reported here as "Bad JSON"
		// before decodeFromJSON is reached.
		if (oJSON == null) {
			return "Bad JSON";
		}
		return decodeFromJSON(oJSON);
	}

	/**
	 * @return a JSONObject containing the representation of this object.
	 */
	public FastJSONObject encodeToJSON()
	{
		FastJSONObject oJSON = new FastJSONObject();
		// Null fields are left out instead of being written as JSON null, so a string field that
		// was absent on decode stays absent on encode.
		if (error != null) {
			oJSON.set("error", error);
		}
		if (sigValidation != null) {
			oJSON.set("sigValidation", sigValidation);
		}
		if (sigValidationMessage != null) {
			oJSON.set("sigValidationMessage", sigValidationMessage);
		}
		if (answerCurrentDate != null) {
			oJSON.set("answerCurrentDate", answerCurrentDate);
		}
		if (verificaAllaData != null) {
			oJSON.set("verificaAllaData", verificaAllaData);
		}
		if (certificate != null) {
			oJSON.set("certificate", certificate.encodeToJSON());
		}
		if (timeStamp != null) {
			oJSON.set("timeStamp", timeStamp.encodeToJSON());
		}
		return oJSON;
	}

	/**
	 * @return a string containing the JSON representation of this object, or an error description if the encoding is unsuccessful.
	 */
	public String encodeToJSONString()
	{
		FastJSONObject oJSON = encodeToJSON();
		if (oJSON == null) {
			return "Internal error: JSON encode failed";
		}
		return oJSON.toString();
	}
}
