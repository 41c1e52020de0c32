package com.lorbetra.esignapp.host.adt;

import android.content.Context;

import it.aruba.adt.ADTSession;
import it.aruba.adt.ADTStorage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Replacement for the SDK's native core ("agicore", which cannot be had), used by the shadows of
 * ADTStorage, ADTSession, ADTDocument and ADTException: the storage of sessions and documents on
 * disk, the handles the Java side holds, and the operations that end in one callback each.
 * A handle is a direct ByteBuffer holding an id in this registry.
 */
public final class Nucleo {

    private static final Map<Long, Object> MANIGLIE = new ConcurrentHashMap<>();
    private static final AtomicLong PROSSIMA = new AtomicLong(1);
    /** The operations run here one at a time, off the caller's thread, as the native core's worker does. */
    static final ExecutorService LAVORI = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "agicore");
        t.setDaemon(true);
        return t;
    });

    private Nucleo() {
    }

    static ByteBuffer maniglia(Object oggetto) {
        long id = PROSSIMA.getAndIncrement();
        MANIGLIE.put(id, oggetto);
        ByteBuffer maniglia = ByteBuffer.allocateDirect(8);
        maniglia.putLong(0, id);
        return maniglia;
    }

    @SuppressWarnings("unchecked")
    static <T> T oggetto(ByteBuffer maniglia) {
        return maniglia == null ? null : (T) MANIGLIE.get(maniglia.getLong(0));
    }

    static void rilascia(ByteBuffer maniglia) {
        if (maniglia != null) {
            MANIGLIE.remove(maniglia.getLong(0));
        }
    }

    /**
     * The step after the licence: a storage opened as the core opens it once the licensing
     * service has accepted the voucher. The licensing service's stand-in never does (see
     * Licenza), so only the host's tests begin here; the app always meets the refusal.
     */
    public static ADTStorage storageDopoLaLicenza(Context contesto, String nome, String cartella) {
        ADTStorage storage = ReflectionHelpers.callConstructor(ADTStorage.class,
                ReflectionHelpers.ClassParameter.from(Context.class, contesto.getApplicationContext()));
        Archivio archivio = new Archivio();
        archivio.apri(new File(cartella), nome);
        ReflectionHelpers.setField(storage, "m_ptr", maniglia(archivio));
        return storage;
    }

    /** Hands the result to the session's callback (package-private on the Java side). */
    static void richiama(ADTSession sessione, String metodo, JSONObject risultato) {
        try {
            Method callback = ADTSession.class.getDeclaredMethod(metodo, String.class);
            callback.setAccessible(true);
            callback.invoke(sessione, risultato.toString());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(metodo, e);
        }
    }

    static String errore(String tipo, String codice, String messaggio) {
        try {
            return new JSONObject().put("error_type", tipo).put("error_code", codice).put("error", messaggio).toString();
        } catch (JSONException e) {
            return messaggio;
        }
    }

    /** A storage: a folder holding sessions, each holding documents. */
    static final class Archivio {
        File cartella;
        /** The sessions the core holds open, by id. */
        final Map<String, Sessione> aperte = new ConcurrentHashMap<>();

        void apri(File dati, String nome) {
            cartella = new File(dati, "adt-" + nome.replaceAll("[^A-Za-z0-9_.-]", "_"));
            new File(cartella, "sessioni").mkdirs();
        }

        boolean aperto() {
            return cartella != null;
        }

        File sessione(String id) {
            return new File(cartella, "sessioni/" + id);
        }

        String nuovaSessione() throws IOException {
            String id = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            File cartella = sessione(id);
            new File(cartella, "documenti").mkdirs();
            Files.write(new File(cartella, "documenti.json").toPath(), "[]".getBytes(StandardCharsets.UTF_8));
            aperte.put(id, new Sessione(this, id));
            return id;
        }

        List<String> sessioni() {
            List<String> id = new ArrayList<>();
            File[] cartelle = new File(cartella, "sessioni").listFiles();
            if (cartelle != null) {
                java.util.Arrays.sort(cartelle, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
                for (File c : cartelle) {
                    if (new File(c, "documenti.json").isFile()) {
                        id.add(c.getName());
                    }
                }
            }
            return id;
        }
    }

    /** A session: its folder and its documents' ids, in insertion order. */
    static final class Sessione {
        final Archivio archivio;
        final String id;
        final File cartella;
        String proxy;

        Sessione(Archivio archivio, String id) {
            this.archivio = archivio;
            this.id = id;
            this.cartella = archivio.sessione(id);
        }

        synchronized List<String> documenti() throws IOException, JSONException {
            JSONArray id = new JSONArray(new String(Files.readAllBytes(new File(cartella, "documenti.json").toPath()), StandardCharsets.UTF_8));
            List<String> lista = new ArrayList<>();
            for (int i = 0; i < id.length(); i++) {
                lista.add(id.getString(i));
            }
            return lista;
        }

        synchronized Documento aggiungi(String nome, File contenuto, boolean copia) throws IOException, JSONException {
            String idDocumento = String.valueOf(documenti().size() + 1) + "-" + UUID.randomUUID().toString().substring(0, 8);
            File cartellaDocumento = new File(cartella, "documenti/" + idDocumento);
            cartellaDocumento.mkdirs();
            File percorso = contenuto;
            int flags = 0;
            if (copia) {
                percorso = new File(cartellaDocumento, nome);
                Files.copy(contenuto.toPath(), percorso.toPath());
                flags = 0x20;
            }
            Documento documento = new Documento(this, idDocumento);
            documento.scrivi(new JSONObject().put("nome", nome).put("percorso", percorso.getAbsolutePath()).put("flags", flags));
            List<String> lista = documenti();
            lista.add(idDocumento);
            Files.write(new File(cartella, "documenti.json").toPath(), new JSONArray(lista).toString().getBytes(StandardCharsets.UTF_8));
            return documento;
        }

        Documento documento(String idDocumento) throws IOException, JSONException {
            return documenti().contains(idDocumento) ? new Documento(this, idDocumento) : null;
        }

        synchronized void togli(String idDocumento) throws IOException, JSONException {
            List<String> lista = documenti();
            lista.remove(idDocumento);
            Files.write(new File(cartella, "documenti.json").toPath(), new JSONArray(lista).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A document of a session: its name, the file holding its current content and its flags. */
    static final class Documento {
        final Sessione sessione;
        final String id;
        final File cartella;

        Documento(Sessione sessione, String id) {
            this.sessione = sessione;
            this.id = id;
            this.cartella = new File(sessione.cartella, "documenti/" + id);
        }

        JSONObject leggi() throws IOException, JSONException {
            return new JSONObject(new String(Files.readAllBytes(new File(cartella, "meta.json").toPath()), StandardCharsets.UTF_8));
        }

        void scrivi(JSONObject meta) throws IOException {
            Files.write(new File(cartella, "meta.json").toPath(), meta.toString().getBytes(StandardCharsets.UTF_8));
        }

        String nome() throws IOException, JSONException {
            return leggi().getString("nome");
        }

        File contenuto() throws IOException, JSONException {
            return new File(leggi().getString("percorso"));
        }

        int flags() throws IOException, JSONException {
            return leggi().getInt("flags");
        }

        void aggiungiFlags(int flags) throws IOException, JSONException {
            JSONObject meta = leggi();
            scrivi(meta.put("flags", meta.getInt("flags") | flags));
        }

        /** The new content becomes the stored document, under the same file name. */
        void sostituisci(byte[] dati, int flags) throws IOException, JSONException {
            JSONObject meta = leggi();
            File memorizzato = new File(cartella, meta.getString("nome"));
            Files.write(memorizzato.toPath(), dati);
            scrivi(meta.put("percorso", memorizzato.getAbsolutePath()).put("flags", meta.getInt("flags") | flags | 0x20));
        }
    }
}
