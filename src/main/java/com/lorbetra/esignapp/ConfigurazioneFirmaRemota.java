/*
 * Builds the screen that prepares a signature ("firma"), a timestamp ("marca") or a verification
 * ("verifica"), chosen by the azioneDaFare value taken from saved state or the launching intent.
 * onCreate shows a progress dialog, reads the inputs, fetches a pin, wires an HTTP response
 * handler and starts EseguiOperazioniSuDB, which loads the logged user from the database, decodes
 * its password and, for a .tsr/.tst verification, looks up candidate original files. onPostExecute
 * then dismisses the dialog and picks the next step: ConfiguraFirmaEMarcaFragment for "marca",
 * VerificaFragment for "verifica" (possibly after the user picks an original file), or a notary
 * certificate request whose success handler shows ConfiguraFirmaEMarcaFragment. Results are handed
 * on by writing extras such as "listCerts", "fileDiOrigine", "nomeFile" and "azioneDaFare" into
 * this activity's own intent before the fragment replaces R.id.pref_content, so that write must
 * come first.
 */
package com.lorbetra.esignapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorbetra.esignapp.database.DatabaseHelper;
import com.lorbetra.esignapp.entity.Cert;
import com.lorbetra.esignapp.entity.Documento;
import com.lorbetra.esignapp.entity.User;
import com.lorbetra.esignapp.fragment_documenti.ConfiguraFirmaEMarcaFragment;
import com.lorbetra.esignapp.fragment_documenti.VerificaFragment;
import com.lorbetra.esignapp.http.RequestHttpManager;
import com.lorbetra.esignapp.http.ResponseHttpManager;
import com.lorbetra.esignapp.utility.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Activity state is split between static fields shared with other screens (utenteLoggato) and
 * instance fields filled in onCreate/onResume and by the background task; the progress dialog
 * stays up until one of the branches in onPostExecute or the HTTP callbacks dismisses it.
 */
public class ConfigurazioneFirmaRemota extends AppCompatActivity {

    private static final String TAG = "ConfigFirmaRemota";
    /**
     * Static, so it survives across instances of this activity; it is filled by the background
     * task from the database or copied from MainActivity.utenteLoggato in onResume, and onResume
     * only reloads it while it is still null.
     */
    public static User utenteLoggato;
    public static List<Documento> documentiDaFirmare;
    /**
     * Rebuilt as a new list on every successful certificate response, then stored in the intent
     * under "listCerts".
     */
    private ArrayList<Cert> listaCerts;
    /**
     * Drives every branch: "firma" and "marca" pick toolbar menus and configuration flows,
     * "verifica" goes to VerificaFragment; a null value makes onCreateOptionsMenu finish the
     * activity.
     */
    private String azioneDaFare;
    private String username;
    private String password;
    /**
     * Created and shown in onCreate; every path that ends loading checks isShowing before
     * dismissing, so a dialog already closed is left alone.
     */
    private ProgressDialog pDialogM;

    /**
     * Obtained from LoginActivity.invokeNativeFunction in onCreate and passed with the user to
     * Utils.decodePwdIfNecessary, both in onResume and in the background task, so it must be set
     * before either runs.
     */
    private String pin;
    /**
     * When true, verification skips the search for original files and opens VerificaFragment
     * directly.
     */
    private boolean remota;
    private String nomeFile;
    /**
     * Written by row clicks in SimpleItemRecyclerViewAdapter and read by the OK button of the
     * original-file chooser; an empty string or null means no row is chosen.
     */
    private String fileDiOrigineString;

    private RequestHttpManager requestHttpManager;
    private ResponseHttpManager responseHttpManager;

    /**
     * Switch key read by EseguiOperazioniSuDB.doInBackground; only "recuperaUtenteLoggato" has a
     * case, so any other value makes the task do no background work.
     */
    private String actionOnDb;

    private static final String MARCA_CONTESTUALE = "marcaContestuale";
    private static final String TIPO_FIRMA = "tipoFirma";
    private static final String MODO_FIRMA = "modoFirma";

    /**
     * Candidate original files for a timestamp verification; stays null unless the task handles a
     * "verifica" of a .tsr or .tst document.
     */
    private ArrayList<Documento> listaDocumentiOriginali = null;

    /**
     * Kept as a plain View and cast to RecyclerView when handed to setupRecyclerView.
     */
    private View recyclerView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configurazione_firma_remota);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_for_settings);
        //Visualizzazione progrssdialog
        pDialogM = new ProgressDialog(this);
        if (pDialogM != null && !pDialogM.isShowing()) {
            pDialogM.setMessage(getString(R.string.caricamentoMsg));
            runOnUiThread(new Runnable() {
                public void run() {
                    pDialogM.show();
                }
            });
        }

        // On recreation the saved bundle wins over the intent; the keys match those written in
        // onSaveInstanceState, and onResume will read the intent extras again anyway.
        if (savedInstanceState != null) {
            azioneDaFare = savedInstanceState.getString("azioneDaFare");
            Log.d(TAG, "azioneDaFare: " + azioneDaFare);
            username = savedInstanceState.getString("username");
            Log.d(TAG, "username: " + username);
            password = savedInstanceState.getString("password");
            remota = savedInstanceState.getBoolean("remota", false);
            Log.d(TAG, "remota: " + remota);
            nomeFile = savedInstanceState.getString("nomeFile");
            Log.d(TAG, "nomeFile: " + nomeFile);
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                Bundle extras = intent.getExtras();
                // Without extras every field keeps its default (null strings, remota false), which
                // later leads onCreateOptionsMenu to finish the activity for a null action.
                if (extras != null) {
                    azioneDaFare = intent.getStringExtra("azioneDaFare");
                    Log.d(TAG, "azioneDaFare: " + azioneDaFare);
                    username = intent.getStringExtra("username");
                    Log.d(TAG, "username: " + username);
                    password = intent.getStringExtra("password");
                    remota = intent.getBooleanExtra("remota", false);
                    Log.d(TAG, "remota: " + remota);
                    nomeFile = intent.getStringExtra("nomeFile");
                    Log.d(TAG, "nomeFile: " + nomeFile);
                }
            }
        }

        //Recupero del pin tramite la funzione nativa
        pin = LoginActivity.invokeNativeFunction();

        // The toolbar title is replaced only by a non-empty file name; otherwise the layout's own
        // title stays.
        if (null != nomeFile && nomeFile.length() > 0) {
            toolbar.setTitle(nomeFile);
        }
        // The Up arrow enabled here is handled in onOptionsItemSelected, which navigates to
        // MainActivity.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Requests sent through this manager report back to the anonymous handler built just
        // below.
        requestHttpManager = new RequestHttpManager(this);
        // onSuccess only reacts to requestType "requestNotaryCertList"; any other type passes
        // through the switch untouched and leaves the progress dialog showing.
        responseHttpManager = new ResponseHttpManager() {
            @Override
            public void onSuccess(Object object, String requestType, String folder) {
                try {

                    String respMsg = null;
                    switch (requestType) {
                        case "requestNotaryCertList":

                            if (pDialogM != null && pDialogM.isShowing()) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        pDialogM.dismiss();
                                    }
                                });
                            }
                            listaCerts = new ArrayList<>();

                            // The helper fills listaCerts in place and returns null when parsing
                            // succeeded or a message to show otherwise; malformed JSON surfaces as
                            // the JSONException caught below.
                            respMsg = Utils.convertJsonResponseToObject((String) object, requestType, listaCerts, folder);
                            Log.d(TAG, "responseHttpManager() onSuccess(): response " + respMsg);
                            // A non-null message is shown as a server error and no fragment is
                            // opened, so the screen stays empty behind the alert.
                            if (respMsg != null) {
                                Utils.Alert(ConfigurazioneFirmaRemota.this, respMsg, getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
                            } else {//visualizza la view con la listaCerts
                                Log.d(TAG, "responseHttpManager() onSuccess(): trovati " + listaCerts.size() + " certificati");
                                // The certificates are placed in this activity's intent before the
                                // fragment is created, so they are already there when
                                // ConfiguraFirmaEMarcaFragment replaces pref_content.
                                getIntent().putParcelableArrayListExtra("listCerts", listaCerts);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        getFragmentManager().beginTransaction().replace(R.id.pref_content, new ConfiguraFirmaEMarcaFragment()).commit();
                                    }
                                });
                            }

                            break;
                    }

                } catch (JSONException e) {
                    // Parse failure path: close the loading dialog and report a certificate
                    // download error instead of the raw server text.
                    if (pDialogM != null && pDialogM.isShowing()) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                pDialogM.dismiss();
                            }
                        });
                    }

                    Utils.Alert(ConfigurazioneFirmaRemota.this, getString(R.string.errorDownloadCertsMsg), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);

                    e.printStackTrace();
                    Log.e(TAG, " ResponseHttpManager():Errore in JSONException");
                }
            }

            @Override
            public void onError(Object object, String requestName) {
                // The error payload is treated as a message string and compared with the
                // NoConnection resource to choose between the connection dialog and a generic
                // server-error alert.
                final String risposta = (String) object;

                //Ripristino della UI
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (pDialogM != null && pDialogM.isShowing()) {
                            pDialogM.dismiss();
                        }
                        // equals is called on the resource string, so a null payload simply falls
                        // to the generic alert branch.
                        if (getString(R.string.NoConnection).equals(risposta)) {
                            Utils.AlertNoConnection(ConfigurazioneFirmaRemota.this);
                        } else {
                            Utils.Alert(ConfigurazioneFirmaRemota.this, risposta, getString(R.string.serverErrorResponseTitle), true, R.mipmap.exclamation_point);
                        }
                    }
                });
            }
        };

        // First database load; onResume can start another task of the same kind when it finds
        // neither a username nor a loaded user.
        actionOnDb = "recuperaUtenteLoggato";
        new EseguiOperazioniSuDB().execute();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the same five inputs under the keys onCreate reads back, so a rotated or
        // recreated activity resumes the same action on the same file.
        savedInstanceState.putString("azioneDaFare", azioneDaFare);
        savedInstanceState.putString("username", username);
        savedInstanceState.putString("password", password);
        savedInstanceState.putBoolean("remota", remota);
        savedInstanceState.putString("nomeFile", nomeFile);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Extras are re-read on every resume; because onPostExecute writes "azioneDaFare" and, for
        // verification, "nomeFile" back into the intent, later resumes pick up those written
        // values.
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                azioneDaFare = intent.getStringExtra("azioneDaFare");
                Log.d(TAG, "azioneDaFare: " + azioneDaFare);
                username = intent.getStringExtra("username");
                Log.d(TAG, "username: " + username);
                password = intent.getStringExtra("password");
                remota = intent.getBooleanExtra("remota", false);
                Log.d(TAG, "remota: " + remota);
                nomeFile = intent.getStringExtra("nomeFile");
                Log.d(TAG, "nomeFile: " + nomeFile);
            }
        }

        // username is null when neither the intent nor saved state supplied one; the user is then
        // taken, in order, from this class's static field, from MainActivity, or from the
        // database.
        if (username == null) {

            if (utenteLoggato == null) {
                // Reusing MainActivity's user avoids a database read; its password is decoded with
                // the pin here on the UI thread.
                if (MainActivity.utenteLoggato != null) {
                    utenteLoggato = MainActivity.utenteLoggato;
                    Utils.decodePwdIfNecessary(getApplicationContext(), pin, utenteLoggato);
                } else {
                    actionOnDb = "recuperaUtenteLoggato";
                    new EseguiOperazioniSuDB().execute();
                }
            } else {
                // A user is already loaded, so only the username field needs filling.
                username = utenteLoggato.getUsername();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // "firma" and "marca" each inflate their own toolbar menu, "verifica" adds no items;
        // returning true still shows whatever was inflated.
        if (null != azioneDaFare) {
            Log.d(TAG, " onCreateOptionsMenu(): azioneDaFare: " + azioneDaFare);
            if (azioneDaFare.equals("firma")) {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.action_toolbar_conf_firma, menu);
            }
            if (azioneDaFare.equals("marca")) {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.action_toolbar_conf_marca, menu);
            }
        } else {
            Log.e(TAG, " onCreateOptionsMenu(): azioneDaFare è nullo");
            finish();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up navigates explicitly to MainActivity through navigateUpTo.
        if (id == android.R.id.home) {
            navigateUpTo(new Intent(this, MainActivity.class));
            return true;
        }

        // The three toolbar actions are consumed here by returning true, with no further work in
        // this method.
        if (id == R.id.actionToolbarFirma) {
            return true;
        }

        if (id == R.id.actionToolbarMarca) {
            return true;
        }

        if (id == R.id.actionToolbarVerificaData) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * A null list is swapped for an empty one so the adapter's size calls never meet null;
     * notifyDataSetChanged follows the new adapter so the list redraws at once.
     */
    private void setupRecyclerView(@NonNull RecyclerView recyclerView, ArrayList<Documento> listaDocumentiOriginali) {

        if (listaDocumentiOriginali == null) {
            ArrayList<Documento> list = new ArrayList<>();
            recyclerView.setAdapter(new SimpleItemRecyclerViewAdapter(list));
            Log.d(TAG, "setupRecyclerView(): setAdapter(vuoto)");
        } else {
            recyclerView.setAdapter(new SimpleItemRecyclerViewAdapter(listaDocumentiOriginali));
        }

        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Selection state lives on the holder itself (the selected flag and the background colour),
     * not on the Documento it shows.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final TextView pathFile;
        public boolean selected;
        public Documento documento;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            pathFile = (TextView) view.findViewById(R.id.pathFile);
        }

    }

    /**
     * Adapter for the original-file chooser; the list passed in must be non-null, since the
     * constructor logs its size.
     */
    public class SimpleItemRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {

        private ArrayList<Documento> listaFileOrigine;

        public SimpleItemRecyclerViewAdapter(ArrayList<Documento> items) {
            listaFileOrigine = items;
            Log.d(TAG, "SimpleItemRecyclerViewAdapter(): setAdapter(this.listaFileOrigine.size(): " + listaFileOrigine.size() + ")");
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.lista_file_origine, parent, false);
            Log.d(TAG, "onCreateViewHolder(): inflate view...");
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

            Log.d(TAG, "onBindViewHolder(): position: " + position);

            // The bound Documento is kept on the holder so the click listener can read its path
            // later.
            holder.documento = listaFileOrigine.get(position);

            holder.pathFile.setText(holder.documento.getPathDocument());

            Log.d(TAG, "onBindViewHolder(): esito.getPathFile(): " + holder.documento.getPathDocument());

            // A new listener is set on each bind. The last click decides fileDiOrigineString:
            // selecting a row stores its path and highlights it, deselecting a row stores an empty
            // string and whitens it, which the chooser's OK button treats as no choice.
            holder.mView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    //Selezione del path
                    if(holder.selected) {
                        holder.mView.setBackgroundColor(Color.WHITE);
                        holder.selected = false;
                        fileDiOrigineString = "";
                        Log.d(TAG, "onBindViewHolder(): onClick(WHITE): " + fileDiOrigineString);
                    } else {
                        holder.mView.setBackgroundColor(0xFFEFABAB);
                        holder.selected = true;
                        fileDiOrigineString = holder.documento.getPathDocument();
                        Log.d(TAG, "onBindViewHolder(): onClick(0xFFEFABAB): " + fileDiOrigineString);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return listaFileOrigine.size();
        }

    }

    /**
     * Declared with Documento parameter and result types, but it is started with no arguments and
     * doInBackground returns null, so onPostExecute decides what to do from the fields set in the
     * background (erroreDecodifica, estensione, listaDocumentiOriginali) and from the outer
     * activity's fields.
     */
    public class EseguiOperazioniSuDB extends AsyncTask<Documento, Object, Documento> {

        /**
         * Set only for a "verifica" action; for other actions it stays null.
         */
        String estensione = null;
        DatabaseHelper db = null;
        ArrayList<Cert> listaCertificati;
        /**
         * Result of Utils.decodePwdIfNecessary; true makes onPostExecute show decodeErrorMsg and
         * stop there.
         */
        boolean erroreDecodifica = false;


        @Override
        protected void onPreExecute() {
            Log.d(TAG, "EseguiOperazioniSuDB: actionOnDb: " + actionOnDb);

            // Istanziazione dell'oggetto di comunicazione con il Database.
            db = new DatabaseHelper(ConfigurazioneFirmaRemota.this);
        }

        @Override
        protected Documento doInBackground(Documento... parametri) {

            Documento documento = null;

            switch (actionOnDb) {
                case "recuperaUtenteLoggato":
                    // The logged user is loaded first because the username, the password decoding
                    // and the later certificate request all depend on it.
                    utenteLoggato = db.retrieveLoggedUser();

                    //Decodifica della password utente, se necessaria
                    erroreDecodifica = Utils.decodePwdIfNecessary(getApplicationContext(), pin, utenteLoggato);
                    username = utenteLoggato.getUsername();

                    // The document to verify is the first entry of MainActivity.listaSelezionati;
                    // its extension decides whether original files must be searched.
                    if ("verifica".equals(azioneDaFare)) {
                        documento = MainActivity.listaSelezionati.get(0);
                        estensione = Utils.getExtension(documento.getNameDocument());
                        // For .tsr the lookup runs twice, with 0 and then 1 as the third argument,
                        // and the second result is appended to the first list; for .tst only the 0
                        // lookup runs. The base name is computed by Utils with "." + estensione as
                        // the suffix argument.
                        if (estensione.equals("tsr")) {//Ricerca dei file di origine corrispondenti al tsr
                            final String nomeCompletoFileWithoutExtension = Utils.getNameFileWithoutExtension(documento.getNameDocument(), "." + estensione);
                            listaDocumentiOriginali = db.retrieveOriginalFileForVerifyTimestamp(documento.getNameDocument(), nomeCompletoFileWithoutExtension, 0, "firmato", documento.getUserId());
                            ArrayList<Documento> listaTmp = db.retrieveOriginalFileForVerifyTimestamp(documento.getNameDocument(), nomeCompletoFileWithoutExtension, 1, "firmato", documento.getUserId());
                            listaDocumentiOriginali.addAll(listaTmp);
                        } else {
                            if (estensione.equals("tst")) {//Ricerca dei file di origine corrispondenti al tst
                                final String nomeCompletoFileWithoutExtension = Utils.getNameFileWithoutExtension(documento.getNameDocument(), "." + estensione);
                                listaDocumentiOriginali = db.retrieveOriginalFileForVerifyTimestamp(documento.getNameDocument(), nomeCompletoFileWithoutExtension, 0, "firmato", documento.getUserId());
                            }
                        }
                    }
                    break;
            }

            // Always null: the outcome is carried by fields, not by the result passed to
            // onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(final Documento result) {

            // onPostExecute runs on the UI thread, so the dialog can be dismissed directly; after
            // a decoding error no fragment and no request follow.
            if (erroreDecodifica){//Errore nella decodifica della password utente
                if (pDialogM != null && pDialogM.isShowing()) {
                    pDialogM.dismiss();
                }
                Utils.Alert(ConfigurazioneFirmaRemota.this, getString(R.string.decodeErrorMsg), getString(R.string.serverErrorResponseTitle), true, R.mipmap.exclamation_point);
            } else {
                if (null != azioneDaFare) {

                    // The action is written back into the intent's extras before any fragment is
                    // shown.
                    getIntent().putExtra("azioneDaFare", azioneDaFare);
                    // Timestamp configuration needs no network data, so its fragment is shown
                    // immediately.
                    if (azioneDaFare.equals("marca")) {
                        if (pDialogM != null && pDialogM.isShowing()) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    pDialogM.dismiss();
                                }
                            });
                        }
                        //visualizza il fragment di configurazione
                        getFragmentManager().beginTransaction()
                                .replace(R.id.pref_content, new ConfiguraFirmaEMarcaFragment())
                                .commit();
                    } else {
                        if (azioneDaFare.equals("verifica")) {
                            // For verification the "nomeFile" extra is replaced by the name of the
                            // selected document.
                            getIntent().putExtra("nomeFile", MainActivity.listaSelezionati.get(0).getNameDocument());
                            // Local verification of a .tsr or .tst needs an original file; other
                            // local files and any remote verification open VerificaFragment
                            // without one.
                            if (!remota) {
                                if (estensione.equals("tsr") || estensione.equals("tst")) {
                                    // No original found: a non-cancelable alert is shown and its
                                    // OK button leaves the screen through onBackPressed.
                                    if (listaDocumentiOriginali.size() == 0) {
                                        if (pDialogM != null && pDialogM.isShowing()) {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    pDialogM.dismiss();
                                                }
                                            });
                                        }

                                        AlertDialog.Builder builder = new AlertDialog.Builder(ConfigurazioneFirmaRemota.this)
                                                .setTitle(getString(R.string.serverErrorTitle));
                                        builder.setMessage(getString(R.string.FileDiOrigineNonTrovato));
                                        builder.setIcon(R.mipmap.exclamation_point);
                                        builder.setCancelable(false)
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        Log.d(TAG, "EseguiOperazioniSuDB(): onPostExecute(verifica): non è stato trovato alcun file di origine");
                                                        onBackPressed();
                                                    }
                                                })
                                                .create().show();
                                    } else {
                                        // Exactly one candidate is used without asking, stored as
                                        // "fileDiOrigine" before the fragment is created.
                                        if (listaDocumentiOriginali.size() == 1) {
                                            if (pDialogM != null && pDialogM.isShowing()) {
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        pDialogM.dismiss();
                                                    }
                                                });
                                            }
                                            getIntent().putExtra("fileDiOrigine", listaDocumentiOriginali.get(0).getPathDocument());
                                            getSupportFragmentManager().beginTransaction()
                                                    .replace(R.id.pref_content, new VerificaFragment())
                                                    .commit();
                                        } else {//trovati più file di origine possibili
                                            // Several candidates: the user picks one in a dialog
                                            // listing their paths.
                                            if (pDialogM != null && pDialogM.isShowing()) {
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        pDialogM.dismiss();
                                                    }
                                                });
                                            }
                                            final AlertDialog.Builder builder = new AlertDialog.Builder(ConfigurazioneFirmaRemota.this);
                                            LayoutInflater inflater = getLayoutInflater();
                                            // Inflated with no parent because the dialog supplies
                                            // the container once setView is called.
                                            View view = inflater.inflate(R.layout.dialog_for_error_result_signed_file, null);
                                            builder.setView(view);

                                            recyclerView = view.findViewById(R.id.list_error);
                                            setupRecyclerView((RecyclerView) recyclerView, listaDocumentiOriginali);
                                            builder.setIcon(R.mipmap.exclamation_point);
                                            builder.setTitle(getString(R.string.fileOrigineTrovati));
                                            builder.setCancelable(false);
                                            // OK with no row chosen shows a second alert and opens
                                            // nothing; with a row chosen its path becomes
                                            // "fileDiOrigine" and VerificaFragment is shown.
                                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {

                                                    if (fileDiOrigineString == null || fileDiOrigineString.length() == 0) {
                                                        final AlertDialog.Builder builderErroreNonSelezionato = new AlertDialog.Builder(ConfigurazioneFirmaRemota.this)
                                                                .setTitle(getString(R.string.serverErrorTitle));
                                                        builderErroreNonSelezionato.setMessage(getString(R.string.NonHaiSelezionatoAlcunFile));

                                                        builderErroreNonSelezionato.setIcon(R.mipmap.launcher);
                                                        builderErroreNonSelezionato.setCancelable(false)
                                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        dialog.dismiss();
                                                                        Log.d(TAG, "EseguiOperazioniSuDB(): onPostExecute(verifica): l'utente non ha selezionato alcun file di origine");
                                                                    }
                                                                })
                                                                .create().show();
                                                    } else {
                                                        getIntent().putExtra("fileDiOrigine", fileDiOrigineString);
                                                        getSupportFragmentManager().beginTransaction()
                                                                .replace(R.id.pref_content, new VerificaFragment())
                                                                .commit();
                                                    }
                                                }
                                            });
                                            // Cancelling the chooser leaves the screen through
                                            // onBackPressed.
                                            builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                    onBackPressed();
                                                }
                                            });
                                            builder.create().show();
                                        }
                                    }
                                } else {
                                    // Local verification of a file that is neither .tsr nor .tst
                                    // goes straight to VerificaFragment.
                                    if (pDialogM != null && pDialogM.isShowing()) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                pDialogM.dismiss();
                                            }
                                        });
                                    }
                                    getSupportFragmentManager().beginTransaction()
                                            .replace(R.id.pref_content, new VerificaFragment())
                                            .commit();
                                }
                            } else {
                                // Remote verification opens VerificaFragment without searching for
                                // original files.
                                if (pDialogM != null && pDialogM.isShowing()) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            pDialogM.dismiss();
                                        }
                                    });
                                }
                                getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.pref_content, new VerificaFragment())
                                        .commit();
                            }

                        } else {
                            // Signing needs the notary certificate list; the request uses the
                            // loaded user's credentials and its answer arrives in
                            // responseHttpManager.onSuccess, which dismisses the dialog.
                            if (azioneDaFare.equals("firma")) {
                                requestHttpManager.notaryCertList(responseHttpManager, utenteLoggato.getUsername(), utenteLoggato.getPassword());
                            }
                        }
                    }

                } else {
                    // With no action set, the same certificate request is sent.
                    requestHttpManager.notaryCertList(responseHttpManager, utenteLoggato.getUsername(), utenteLoggato.getPassword());
                }
            }
        }
    }

}
