package it.aruba.agimobile.core;

import it.aruba.adt.graphometric.ADTGraphometricData;

import java.io.Serializable;

/**
 * Rappresenta i dati (lettere X e Y) acquisiti dall'area {@link AGIGraphometricCanvas} e pronti  
 * per essere scritti sul documento
 */
public class AGIGraphometricData implements Serializable {

	public ADTGraphometricData getM_oData() {
		return m_oData;
	}

	public void setM_oData(ADTGraphometricData m_oData) {
		this.m_oData = m_oData;
	}

	private ADTGraphometricData m_oData;
    
	/**
	 * Package-private. Outside callers get instances from capture() or _internalAllocate.
	 */
	AGIGraphometricData(ADTGraphometricData p) {
        m_oData = p;
    }
    
    ADTGraphometricData _internalADTGraphometricData() {
        return m_oData;
    }
    
    /**
     * Allocazione interna del dato
     */
    public static AGIGraphometricData _internalAllocate(ADTGraphometricData d){
        return new AGIGraphometricData(d);
    }
    
    /**
     * Ritorna true se il dataset è vuoto
     * @return
     */
    public boolean isEmpty() {
        // Throws NullPointerException when the wrapped data is null, which both the constructor
        // and setM_oData allow.
        return m_oData.isEmpty();
    }
}
