package com.lorbetra.esignapp.interfaces;

/**
 * This interface is for determinate if some firm process can be starting or not.
 */
public interface AutoLoginComunicator {

    /**
     * Implementations decide from this message whether the process may start.
     */
    void isReadyToStart(String message);
}
