package it.aruba.agimobile.core;

/**
 * Type of tablet 
 */
public enum AGISignatureDeviceType {
    
    /** Samsung */
    Samsung,
    
    /** Huawei */
    Huawei
}
