package com.lorbetra.esignapp.host.adt;

import it.aruba.adt.ADTException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Replacement for ADTException's native side: the core's error codes as JSON. The only code this
 * core reports is the licensing service's refusal; any other text is not a code ("").
 */
@Implements(value = ADTException.class, isInAndroidSdk = false)
public class ShadowADTException {

    @Implementation
    protected static String nativeGetError(String codice) {
        if (Licenza.CODICE_RIFIUTO.equals(codice)) {
            return Nucleo.errore("110001", codice, "Licenza non valida: il servizio di licenza ha rifiutato il voucher per questo dispositivo");
        }
        return "";
    }
}
