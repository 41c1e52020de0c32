package com.lorbetra.esignapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.lorbetra.esignapp.database.DatabaseHelper;
import com.lorbetra.esignapp.entity.User;
import com.lorbetra.esignapp.host.Telefono;
import com.lorbetra.esignapp.security.SecurityManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** Helpers the tests share. */
final class Prove {

    static final String UTENTE = "mario.rossi";
    static final String PASSWORD = "Rossi.2024";

    private Prove() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A user who logged in before: the Users row as LoginActivity stores it. */
    static int utenteLoggato() throws Exception {
        User user = new User();
        user.setUsername(UTENTE);
        user.setPassword(SecurityManager.encodeContent(PASSWORD, SecurityManager.getSecretKeyFromDeviceId(Telefono.ANDROID_ID)));
        user.setLogged(true);
        user.setPush(true);
        DatabaseHelper db = new DatabaseHelper(context());
        db.loggaUtente(user);
        return db.retrieveUser(0, UTENTE).getId();
    }

    /** The next activity the app starts, waiting for it; the system's permission dialog aside. */
    static Intent prossimaAttivita(long timeoutMs) {
        Intent[] prossimo = new Intent[1];
        Telefono.attendi(() -> {
            prossimo[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return prossimo[0] != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(prossimo[0].getAction());
        }, timeoutMs);
        return prossimo[0];
    }

    /** The message of the alert the app shows, waiting for it. */
    static String messaggioAvviso() {
        Telefono.attendi(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
