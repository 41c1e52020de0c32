/*
 * Plain data holder whose public fields share names with the signer fields read elsewhere, such as
 * sigType, certificate, timeStamp and counterSignature. Every reference field starts as null and
 * level starts at 0, with no constructor logic to fill them.
 */
package com.lorbetra.esignapp.data_for_verification;

import it.aruba.adt.verification.response.ADTVOLCertificate;
import it.aruba.adt.verification.response.ADTVOLHtmlMessage;
import it.aruba.adt.verification.response.ADTVOLSignatureInfo;
import it.aruba.adt.verification.response.ADTVOLSigner;
import it.aruba.adt.verification.response.ADTVOLTimeStamp;

import java.util.ArrayList;

public class LevelItem {
	
	public String                  sigType                  = null;
	public String                  sigValidation            = null;
	public String                  sigValidationMessage     = null;
	public ADTVOLSignatureInfo     signatureInfo            = null;
	public ADTVOLCertificate       certificate              = null;
	public ADTVOLTimeStamp         timeStamp                = null;
	public ArrayList<ADTVOLSigner> counterSignature         = null;
	public ADTVOLHtmlMessage       htmlMessage              = null;
	
	public int                     level;
}
