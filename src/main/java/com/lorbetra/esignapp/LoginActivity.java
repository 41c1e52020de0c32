/*
 * Drives the login screen. onCreate starts RecuperaUtenteLoggato, which either sends a user who is
 * still logged in straight to MainActivity or pre-fills the form. A button press sends the
 * credentials to requestHttpManager.notaryCertList, and the anonymous ResponseHttpManager checks
 * the reply with Utils.convertJsonResponseToObject. A good reply starts SalvaUtente, which stores
 * the user with an encrypted password and opens MainActivity; every failure goes through
 * mostraErrore, which clears the waiting state and shows an alert. The form views and the two
 * managers are set in onCreate and shared by all these callbacks, so onCreate must run before any
 * of them.
 */
package com.lorbetra.esignapp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.lorbetra.esignapp.database.DatabaseHelper;
import com.lorbetra.esignapp.entity.Cert;
import com.lorbetra.esignapp.entity.User;
import com.lorbetra.esignapp.http.RequestHttpManager;
import com.lorbetra.esignapp.http.ResponseHttpManager;
import com.lorbetra.esignapp.security.SecurityManager;
import com.lorbetra.esignapp.utility.Utils;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Login: controlla username e password sul server (la lista dei certificati del notaio e' la
 * prima richiesta che il server accetta solo con le credenziali giuste), salva l'utente con la
 * password cifrata e apre MainActivity. Un utente ancora loggato passa subito, a meno che
 * l'intent porti "logout".
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "LoginActivity";

    static {
        // Loaded in the static initializer so invokeNativeFunction is bound before any instance,
        // including the background tasks, calls it.
        System.loadLibrary("native-lib");
    }

    private EditText usernameEditText;
    private EditText passwordEditText;
    private CheckBox ricordaCredenziali;
    private Button loginButton;
    private ProgressBar progressBar;
    /**
     * Read from the launching intent and false when the extra is absent; RecuperaUtenteLoggato
     * uses it to choose between forwarding the user and disconnecting them.
     */
    private boolean logout;
    /**
     * Taken from the intent; in this class only its presence is logged.
     */
    private String registrationId;
    private RequestHttpManager requestHttpManager;
    private ResponseHttpManager responseHttpManager;

    /**
     * Dalla libreria nativa dell'app: la chiave di riserva quando manca l'id del dispositivo.
     */
    public static native String invokeNativeFunction();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        usernameEditText = (EditText) findViewById(R.id.username);
        passwordEditText = (EditText) findViewById(R.id.password);
        ricordaCredenziali = (CheckBox) findViewById(R.id.ricordaCredenziali);
        loginButton = (Button) findViewById(R.id.loginButton);
        progressBar = (ProgressBar) findViewById(R.id.loginProgress);
        loginButton.setOnClickListener(this);

        Intent intent = getIntent();
        if (intent != null) {
            logout = intent.getBooleanExtra("logout", false);
            registrationId = intent.getStringExtra("registrationId");
        }
        Log.d(TAG, "onCreate(): logout: " + logout + ", registrationId presente: " + (registrationId != null));

        requestHttpManager = new RequestHttpManager(this);
        // Replies to any request other than requestNotaryCertList are ignored. For that request a
        // null result from convertJsonResponseToObject means success, and any string is the
        // message to show.
        responseHttpManager = new ResponseHttpManager() {
            @Override
            public void onSuccess(Object response, String requestName, String folder) {
                if (!"requestNotaryCertList".equals(requestName)) {
                    return;
                }
                String errore;
                try {
                    // The parsed certificates go into a throwaway list, because only the error
                    // result matters for login.
                    errore = Utils.convertJsonResponseToObject((String) response, requestName, new ArrayList<Cert>(), folder);
                } catch (JSONException e) {
                    // A reply that is not valid JSON is shown as a generic server error instead of
                    // being thrown.
                    errore = getString(R.string.serverErrorResponseMsg);
                }
                if (errore != null) {
                    mostraErrore(errore);
                } else {
                    // The credentials are read again from the fields when the reply arrives,
                    // trimmed as in onClick, so they match what was sent unless the fields were
                    // edited while waiting.
                    final String username = usernameEditText.getText().toString().trim();
                    final String password = passwordEditText.getText().toString();
                    // Posted to the UI thread because AsyncTask.execute is meant to be started
                    // from it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new SalvaUtente(username, password, ricordaCredenziali.isChecked()).execute();
                        }
                    });
                }
            }

            @Override
            public void onError(Object error, String requestName) {
                // The error object must be the message string, or the cast throws
                // ClassCastException.
                mostraErrore((String) error);
            }
        };

        new RecuperaUtenteLoggato().execute();
    }

    @Override
    public void onClick(View v) {
        // Only the login button is registered on this listener, and the check keeps any other view
        // from starting a request.
        if (v.getId() != R.id.loginButton) {
            return;
        }
        String username = usernameEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString();
        // The username is trimmed and the password is not, so a password made only of spaces
        // counts as non-empty.
        if (username.isEmpty() || password.isEmpty()) {
            Utils.Alert(this, getString(R.string.credenzialiVuote), getString(R.string.attenzione_msg), true, R.mipmap.exclamation_point);
            return;
        }
        // Shows the spinner and disables the button so a second tap cannot send a parallel
        // request; mostraErrore or SalvaUtente.onPostExecute undo this.
        setInAttesa(true);
        requestHttpManager.notaryCertList(responseHttpManager, username, password);
    }

    private void mostraErrore(final String messaggio) {
        // It touches views, so the work is posted to the UI thread and callers on any thread can
        // use it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setInAttesa(false);
                // The no-connection case is recognised by comparing the text with the resource
                // string that Utils.parseNetworkError returns, and it gets its own alert.
                if (getString(R.string.NoConnection).equals(messaggio)) {
                    Utils.AlertNoConnection(LoginActivity.this);
                } else {
                    Utils.Alert(LoginActivity.this, messaggio, getString(R.string.loginFallitoTitle), true, R.mipmap.exclamation_point);
                }
            }
        });
    }

    private void setInAttesa(boolean inAttesa) {
        progressBar.setVisibility(inAttesa ? View.VISIBLE : View.GONE);
        loginButton.setEnabled(!inAttesa);
    }

    /**
     * The clear password travels separately because user.getPassword() may still hold the
     * encrypted form read from the database. finish() takes the login screen off the back stack,
     * so Back does not return here.
     */
    private void apriMainActivity(User user, String passwordInChiaro) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("username", user.getUsername());
        intent.putExtra("password", passwordInChiaro);
        intent.putExtra("userId", user.getId());
        intent.putExtra("clearDownload", user.isClearDownloads());
        startActivity(intent);
        finish();
    }

    /**
     * Cerca l'utente loggato. Senza "logout" lo fa entrare subito; con "logout" lo disconnette e
     * mostra il form, con le credenziali gia' scritte se l'utente aveva chiesto di ricordarle.
     * Senza utente loggato (il menu "Esci" lo ha gia' disconnesso) il form mostra l'utente che ha
     * chiesto di ricordarle.
     */
    private class RecuperaUtenteLoggato extends AsyncTask<Void, Void, User> {
        /**
         * Set in doInBackground and read in onPostExecute. It is true when the stored password
         * could not be decoded, and then nothing is shown or opened.
         */
        private boolean erroreDecodifica;

        @Override
        protected User doInBackground(Void... params) {
            DatabaseHelper db = new DatabaseHelper(LoginActivity.this);
            User user = db.retrieveLoggedUser();
            if (user == null) {
                // With no logged user, the fallback is a stored user with credentialSaved set. The
                // loop does not stop at the first match, so the last such user wins.
                for (User salvato : db.retrieveUserNamedLike("")) {
                    if (salvato.isCredentialSaved()) {
                        user = salvato;
                    }
                }
                if (user == null) {
                    return null;
                }
            }
            // Logout clears the logged flag both in the database and on this object, so
            // onPostExecute fills the form instead of forwarding; without saved credentials there
            // is nothing to fill.
            if (logout) {
                db.disconnettiUtente(user.getId());
                user.setLogged(false);
                if (!user.isCredentialSaved()) {
                    return null;
                }
            }
            // Decodes the password in place. decodePwdIfNecessary uses the native string only when
            // the device id is missing.
            erroreDecodifica = Utils.decodePwdIfNecessary(LoginActivity.this, invokeNativeFunction(), user);
            return user;
        }

        @Override
        protected void onPostExecute(User user) {
            // On a decode failure the form stays empty rather than showing the encrypted string.
            if (user == null || erroreDecodifica) {
                return;
            }
            if (user.isLogged()) {
                Log.d(TAG, "RecuperaUtenteLoggato: utente " + user.getUsername() + " ancora loggato");
                apriMainActivity(user, user.getPassword());
            } else {
                usernameEditText.setText(user.getUsername());
                passwordEditText.setText(user.getPassword());
                // Pre-fills the form with the decoded password and checks the remember box.
                ricordaCredenziali.setChecked(true);
            }
        }
    }

    /**
     * Salva l'utente accettato dal server, con la password cifrata e logged=1, e apre
     * MainActivity.
     */
    private class SalvaUtente extends AsyncTask<Void, Void, User> {
        private final String username;
        private final String password;
        /**
         * The state of the remember box at the moment the server reply arrived.
         */
        private final boolean credenzialiSalvate;

        SalvaUtente(String username, String password, boolean credenzialiSalvate) {
            this.username = username;
            this.password = password;
            this.credenzialiSalvate = credenzialiSalvate;
        }

        @Override
        protected User doInBackground(Void... params) {
            // The device id is the source of the key, with the native string as fallback when it
            // is null. decodePwdIfNecessary makes the same choice, so encoding and decoding derive
            // the same key on this device.
            String deviceId = Utils.getUniqueID(LoginActivity.this);
            if (deviceId == null) {
                deviceId = invokeNativeFunction();
            }
            User user = new User();
            user.setUsername(username);
            try {
                // encodeContent uses a fresh random IV, so the stored value changes on every login
                // even for the same password.
                user.setPassword(SecurityManager.encodeContent(password, SecurityManager.getSecretKeyFromDeviceId(deviceId)));
            } catch (Exception e) {
                Log.e(TAG, "SalvaUtente: errore in encodeContent: " + e.getMessage());
                // A null result makes onPostExecute show the decode error alert.
                return null;
            }
            user.setLogged(true);
            user.setCredentialSaved(credenzialiSalvate);
            DatabaseHelper db = new DatabaseHelper(LoginActivity.this);
            // loggaUtente riscrive anche push: un utente gia' noto conserva la sua scelta
            User esistente = db.retrieveUser(0, username);
            // A username not yet in the database starts with push enabled.
            user.setPush(esistente == null || esistente.isPush());
            db.loggaUtente(user);
            // Read back so the returned user carries the database id that apriMainActivity sends
            // as userId.
            return db.retrieveUser(0, username);
        }

        @Override
        protected void onPostExecute(User user) {
            // The waiting state is cleared on both outcomes.
            setInAttesa(false);
            if (user == null) {
                Utils.Alert(LoginActivity.this, getString(R.string.decodeErrorMsg), getString(R.string.loginFallitoTitle), true, R.mipmap.exclamation_point);
                return;
            }
            // Passes the clear password from the form, because the user read back holds the
            // encrypted one.
            apriMainActivity(user, password);
        }
    }
}
