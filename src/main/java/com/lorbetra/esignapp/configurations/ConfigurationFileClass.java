/*
 * Holds the signing, timestamp and verification service endpoints and their authentication and
 * REST switches as public static fields that other code reads directly; being non-final, any code
 * can reassign them at runtime.
 */
package com.lorbetra.esignapp.configurations;

public class ConfigurationFileClass {
	
	public static String LicensingServiceVoucher = "YOUR_LICENSING_VOUCHER";

	public static String ARSSWebServiceUrl = "https://sign-api.example/ArubaSignService/rest/ArubaSignService";
	public static boolean ARSSEnableBasicAuthentication = true;
	public static boolean ARSSEnableREST = true;
	public static String ARSSTypeOTPAuth = "lorbetra";
	
	public static String TSAWebServiceUrl = "https://tsa.example/webra/tss.do";	
	
	public static boolean VOLEnableBasicAuthentication = true;
	public static boolean VOLEnableREST = true;
	public static String VOLWebServiceUrl = "https://sign-api.example/actalisVol/webresources/VerificationServiceImpl";

}
