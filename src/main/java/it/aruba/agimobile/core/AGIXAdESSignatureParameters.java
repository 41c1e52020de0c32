/*
 * Parameter type for XAdES signatures, adding nothing to AGIRSSServiceParameters.
 */
package it.aruba.agimobile.core;

public class AGIXAdESSignatureParameters extends AGIRSSServiceParameters {


}
