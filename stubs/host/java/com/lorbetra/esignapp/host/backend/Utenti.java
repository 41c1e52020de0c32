package com.lorbetra.esignapp.host.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the backend replacement: the users and their signing accounts, read from the data file
 * stubs/host/resources/backend/utenti.json. Each certificate is a signing account with its own
 * password and OTP (a plain stand-in for the OTP service).
 */
public final class Utenti {

    /** A signing account: the certificate the app lists, and what signing with it needs. */
    public static final class Account {
        public final String username;
        public final String alias;
        public final String actalisAlias;
        public final String commonName;
        public final String selectedUrl;
        public final String userId;
        public final String passwordFirma;
        public final String otp;

        Account(String username, JSONObject c) throws JSONException {
            this.username = username;
            alias = c.getString("alias");
            actalisAlias = c.getString("actalis_alias");
            commonName = c.getString("common_name");
            selectedUrl = c.getString("selected_url");
            userId = c.getString("userId");
            passwordFirma = c.getString("passwordFirma");
            otp = c.getString("otp");
        }

        /** The signing account's name: userId without its "@domain". */
        public String nomeAccount() {
            int chiocciola = userId.indexOf('@');
            return chiocciola < 0 ? userId : userId.substring(0, chiocciola);
        }
    }

    private static Utenti istanza;
    private final JSONArray utenti;
    private final List<Account> account = new ArrayList<>();

    private Utenti(JSONArray utenti) throws JSONException {
        this.utenti = utenti;
        for (int i = 0; i < utenti.length(); i++) {
            JSONObject u = utenti.getJSONObject(i);
            JSONArray certificati = u.getJSONArray("certificati");
            for (int j = 0; j < certificati.length(); j++) {
                account.add(new Account(u.getString("username"), certificati.getJSONObject(j)));
            }
        }
    }

    public static synchronized Utenti get() {
        if (istanza == null) {
            try (InputStream in = Utenti.class.getResourceAsStream("/backend/utenti.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                istanza = new Utenti(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("utenti"));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("utenti.json non leggibile", e);
            }
        }
        return istanza;
    }

    /** True when the username exists and the password is its own. */
    public boolean credenzialiValide(String username, String password) {
        for (int i = 0; i < utenti.length(); i++) {
            JSONObject u = utenti.optJSONObject(i);
            if (u.optString("username").equals(username)) {
                return u.optString("password").equals(password);
            }
        }
        return false;
    }

    public List<Account> accountDi(String username) {
        List<Account> risultato = new ArrayList<>();
        for (Account a : account) {
            if (a.username.equals(username)) {
                risultato.add(a);
            }
        }
        return risultato;
    }

    /** The account with this userId ("name@domain") or this bare account name, or null. */
    public Account account(String userIdONome) {
        for (Account a : account) {
            if (a.userId.equals(userIdONome) || a.nomeAccount().equals(userIdONome)) {
                return a;
            }
        }
        return null;
    }

    public List<Account> tuttiGliAccount() {
        return account;
    }
}
