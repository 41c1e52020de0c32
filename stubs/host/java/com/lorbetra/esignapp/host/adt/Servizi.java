package com.lorbetra.esignapp.host.adt;

import com.lorbetra.esignapp.configurations.ConfigurationFileClass;
import com.lorbetra.esignapp.host.backend.Backend;
import com.lorbetra.esignapp.host.backend.Utenti;
import com.lorbetra.esignapp.host.firma.Chiavi;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-ins for the web services the SDK's core reaches (remote signing with its OTP service,
 * the TSA, the verification service, the DocFly archive), run in-process and chosen by URL. They
 * sign with the same code and keys as the backend replacement (host/firma, the Backend's data
 * folder when it runs).
 */
final class Servizi {

    /** What the OTP service was asked: account and credential type, in order. */
    static final List<String> RICHIESTE_OTP = Collections.synchronizedList(new ArrayList<String>());

    private Servizi() {
    }

    static File cartella() {
        Backend backend = Backend.attivo();
        return backend != null ? backend.getDati() : new File(System.getProperty("java.io.tmpdir"), "esignapp-servizi");
    }

    static Chiavi chiavi() {
        return Chiavi.di(cartella());
    }

    /** Null when the URL is the service's, else the error. */
    static String raggiungibile(String url, String atteso) {
        return atteso.equals(url) ? null : "servizio non raggiungibile: " + url;
    }

    static String firma(String url) {
        return raggiungibile(url, ConfigurationFileClass.ARSSWebServiceUrl);
    }

    static String tsa(String url) {
        return raggiungibile(url, ConfigurationFileClass.TSAWebServiceUrl);
    }

    static String verifica(String url) {
        return raggiungibile(url, ConfigurationFileClass.VOLWebServiceUrl);
    }

    /** The app's HTTP basic credentials, when the call sends them: null when accepted. */
    static String autenticazione(boolean attiva, String utente, String password) {
        if (attiva && !Utenti.get().credenzialiValide(utente, password)) {
            return "HTTP 401: credenziali del servizio non valide";
        }
        return null;
    }

    /** The signing account (name, and the OTP domain), checked with its password: null if refused. */
    static Utenti.Account account(String nome, String dominio, String password) {
        Utenti.Account account = Utenti.get().account(dominio == null ? nome : nome + "@" + dominio);
        if (account == null) {
            account = Utenti.get().account(nome);
        }
        return account != null && account.passwordFirma.equals(password) ? account : null;
    }
}
