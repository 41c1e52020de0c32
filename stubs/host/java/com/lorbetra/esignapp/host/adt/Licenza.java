package com.lorbetra.esignapp.host.adt;

/**
 * Stand-in for the SDK's licensing service (a licence server cannot be had and is not rebuilt):
 * it always refuses the voucher, whatever the voucher and the device, so ADTStorage.open throws
 * for every caller of this build.
 */
final class Licenza {

    static final String CODICE_RIFIUTO = "LIC_REFUSED";

    private Licenza() {
    }

    /** The refusal, as the core reports an error: "" would mean accepted, and never happens. */
    static String verifica(String voucher, String idDispositivo) {
        return CODICE_RIFIUTO;
    }
}
