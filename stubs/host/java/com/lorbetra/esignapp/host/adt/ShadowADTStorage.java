package com.lorbetra.esignapp.host.adt;

import it.aruba.adt.ADTStorage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Replacement for ADTStorage's native side ("agicore" cannot be had): a storage is a folder of
 * sessions (see Nucleo). Opening it asks the licensing service's stand-in, which always refuses.
 */
@Implements(value = ADTStorage.class, isInAndroidSdk = false)
public class ShadowADTStorage {

    @Implementation
    protected ByteBuffer nativeCreate() {
        return Nucleo.maniglia(new Nucleo.Archivio());
    }

    @Implementation
    protected boolean nativeDestroy(ByteBuffer ptr) {
        Nucleo.rilascia(ptr);
        return true;
    }

    /** The voucher names the storage, the last argument is the data folder. */
    @Implementation
    protected String nativeOpen(ByteBuffer ptr, String voucher, String idDispositivo, String cartella) {
        String rifiuto = Licenza.verifica(voucher, idDispositivo);
        if (!rifiuto.isEmpty()) {
            return rifiuto;
        }
        Nucleo.<Nucleo.Archivio>oggetto(ptr).apri(new File(cartella), voucher);
        return "";
    }

    @Implementation
    protected String nativeCreateSession(ByteBuffer ptr) {
        try {
            return "id:" + Nucleo.<Nucleo.Archivio>oggetto(ptr).nuovaSessione();
        } catch (IOException e) {
            return "Impossibile creare la sessione: " + e.getMessage();
        }
    }

    @Implementation
    protected ByteBuffer nativeFindSession(ByteBuffer ptr, String id) {
        Nucleo.Sessione sessione = Nucleo.<Nucleo.Archivio>oggetto(ptr).aperte.get(id);
        return sessione == null ? null : Nucleo.maniglia(sessione);
    }

    @Implementation
    protected String nativeEnumerateSessions(ByteBuffer ptr) {
        return String.join(",", Nucleo.<Nucleo.Archivio>oggetto(ptr).sessioni());
    }

    @Implementation
    protected String nativeOpenSession(ByteBuffer ptr, String id) {
        Nucleo.Archivio archivio = Nucleo.oggetto(ptr);
        if (!archivio.sessioni().contains(id)) {
            return "Sessione non trovata: " + id;
        }
        archivio.aperte.put(id, new Nucleo.Sessione(archivio, id));
        return "";
    }
}
