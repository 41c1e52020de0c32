/*
 * These tests check login and logout against the backend replacement. accedi builds LoginActivity
 * with a registration id extra, types both fields and presses the button. Each test then reads the
 * next started activity, the alert shown, or the user row DatabaseHelper saved. Two tests start
 * from a user already logged in through Prove.utenteLoggato, one skipping the form and one logging
 * out from the main screen's drawer.
 */
package com.lorbetra.esignapp;

import android.content.Intent;
import android.widget.EditText;

import com.lorbetra.esignapp.database.DatabaseHelper;
import com.lorbetra.esignapp.entity.User;
import com.lorbetra.esignapp.host.Telefono;
import com.lorbetra.esignapp.host.backend.Backend;
import com.lorbetra.esignapp.security.SecurityManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.lorbetra.esignapp.Prove.PASSWORD;
import static com.lorbetra.esignapp.Prove.UTENTE;
import static com.lorbetra.esignapp.Prove.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2: log in, J3: log out. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Rule
    public TemporaryFolder dati = new TemporaryFolder();

    @Before
    public void avvia() throws Exception {
        Telefono.prepara();
        Backend.avvia(dati.getRoot());
        // Static state survives between tests in one run, so no logged user carries into this
        // test.
        MainActivity.utenteLoggato = null;
    }

    private LoginActivity accedi(String username, String password) {
        // The activity is built with the registration id extra, then the fields are filled and the
        // button pressed in that order.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("registrationId", "id")).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    @Test
    public void credenzialiGiusteSalvanoLUtenteEApronoLaMainActivity() throws Exception {
        accedi(UTENTE, PASSWORD);
        Intent main = Prove.prossimaAttivita(15000);

        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // On success the main activity gets the typed credentials plus the id of the saved user
        // row.
        assertEquals(UTENTE, main.getStringExtra("username"));
        assertEquals(PASSWORD, main.getStringExtra("password"));
        User salvato = new DatabaseHelper(context()).retrieveLoggedUser();
        assertEquals(salvato.getId(), main.getIntExtra("userId", 0));
        // The stored password is encoded, and decoding it with the key derived from the device id
        // gives back the typed one.
        assertTrue(SecurityManager.isEncoded(salvato.getPassword()));
        assertEquals(PASSWORD, SecurityManager.decodeContent(salvato.getPassword(), SecurityManager.getSecretKeyFromDeviceId(Telefono.ANDROID_ID)));
    }

    @Test
    public void credenzialiRifiutateDalServerMostranoUnMessaggio() {
        accedi(UTENTE, "sbagliata");

        // A password the server rejects shows the 401 message; no activity starts and no user is
        // saved.
        assertEquals(context().getString(R.string.error401), Prove.messaggioAvviso());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(new DatabaseHelper(context()).retrieveLoggedUser());
    }

    @Test
    public void unCampoVuotoMostraUnMessaggio() {
        accedi(UTENTE, "");

        // An empty password is caught before any request and shows the empty-credentials message.
        assertEquals(context().getString(R.string.credenzialiVuote), Prove.messaggioAvviso());
    }

    @Test
    public void unUtenteAncoraLoggatoPassaSubito() throws Exception {
        int id = Prove.utenteLoggato();
        // Built with no extras: a user still logged in goes straight to the main activity with the
        // stored password and id.
        Robolectric.buildActivity(LoginActivity.class).setup();
        Intent main = Prove.prossimaAttivita(10000);

        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(PASSWORD, main.getStringExtra("password"));
        assertEquals(id, main.getIntExtra("userId", 0));
    }

    @Test
    public void esciDalMenuTornaAlLoginConLeCredenzialiRicordate() throws Exception {
        int id = Prove.utenteLoggato();
        DatabaseHelper db = new DatabaseHelper(context());
        User ricordato = db.retrieveUser(id, null);
        // Saved credentials are switched on, so the login form must be prefilled after logout.
        ricordato.setCredentialSaved(true);
        db.loggaUtente(ricordato);
        Intent credenziali = new Intent().putExtra("username", UTENTE).putExtra("password", PASSWORD).putExtra("userId", id);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, credenziali).setup().get();
        Telefono.concediPermessi(main);
        // The drawer is used only once the main list has an adapter, so the logout runs on a fully
        // started screen.
        Telefono.attendi(() -> Prove.lista(main).getAdapter() != null, 10000);
        ((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_esci, 0);
        Intent login = Prove.prossimaAttivita(10000);

        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Logout returns to LoginActivity flagged as a logout and marks the user as no longer
        // logged in.
        assertTrue(login.getBooleanExtra("logout", false));
        assertFalse(db.retrieveUser(id, null).isLogged());
        LoginActivity form = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        Telefono.attendi(() -> ((android.widget.CheckBox) form.findViewById(R.id.ricordaCredenziali)).isChecked(), 5000);
        assertEquals(UTENTE, ((EditText) form.findViewById(R.id.username)).getText().toString());
        assertEquals(PASSWORD, ((EditText) form.findViewById(R.id.password)).getText().toString());
        Intent dopo = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The prefilled form must not log in again by itself, so no further activity with a
        // component is started.
        assertTrue(dopo == null || dopo.getComponent() == null);

        // a new login in the same run opens on the local list again
        MainActivity ancora = Robolectric.buildActivity(MainActivity.class, credenziali).setup().get();
        Telefono.attendi(() -> Prove.lista(ancora).getAdapter() != null, 10000);
        // The new main activity must open on the local to-sign list, whatever list was shown
        // before logout.
        assertEquals(context().getString(R.string.toolbar_locali_daFirmare), ancora.getSupportActionBar().getTitle().toString());
    }
}
