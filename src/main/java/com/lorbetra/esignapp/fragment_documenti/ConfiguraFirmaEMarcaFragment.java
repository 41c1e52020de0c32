/*
 * Configures and launches a CAdES, PAdES or XAdES signature, or a timestamp, on the documents in
 * MainActivity.listaSelezionati, from a preference screen whose toolbar item starts the work.
 * onActivityCreated reads the extras or the saved state, shapes the preferences by azioneDaFare
 * ("firma" or "marca") and wires listeners that enable controls and reveal the action item. With
 * remota false the ADT library does the work: open storage, create a session with this fragment as
 * listener, import each file, start the operation and handle the result in a completion callback.
 * With remota true an HTTP request goes out and responseHttpManager handles the reply; both paths
 * end in EseguiOperazioniSuDB, whose branch is the shared actionOnDb field set just before
 * execute().
 */
package com.lorbetra.esignapp.fragment_documenti;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorbetra.esignapp.ConfigurazioneFirmaRemota;
import com.lorbetra.esignapp.LoginActivity;
import com.lorbetra.esignapp.MainActivity;
import com.lorbetra.esignapp.R;
import com.lorbetra.esignapp.SignPdfWithBox;
import com.lorbetra.esignapp.configurations.ConfigurationFileClass;
import com.lorbetra.esignapp.database.DatabaseHelper;
import com.lorbetra.esignapp.entity.Cert;
import com.lorbetra.esignapp.entity.CustomException;
import com.lorbetra.esignapp.entity.DeviceFileInfos;
import com.lorbetra.esignapp.entity.DeviceTimeStamp;
import com.lorbetra.esignapp.entity.Documento;
import com.lorbetra.esignapp.entity.EsitoErroreFirma;
import com.lorbetra.esignapp.entity.MultiSignFileManagerParameters;
import com.lorbetra.esignapp.http.RequestHttpManager;
import com.lorbetra.esignapp.http.ResponseHttpManager;
import com.lorbetra.esignapp.utility.Utils;

import it.aruba.adt.ADTDocument;
import it.aruba.adt.ADTSession;
import it.aruba.adt.ADTStorage;
import it.aruba.adt.arss.signature.cades.ADTCAdESSignatureCompletionListener;
import it.aruba.adt.arss.signature.cades.ADTCAdESSignatureParameters;
import it.aruba.adt.arss.signature.cades.ADTCAdESSignatureResult;
import it.aruba.adt.arss.signature.pades.ADTPAdESSignatureCompletionListener;
import it.aruba.adt.arss.signature.pades.ADTPAdESSignatureParameters;
import it.aruba.adt.arss.signature.pades.ADTPAdESSignatureResult;
import it.aruba.adt.arss.signature.xades.ADTXAdESSignatureCompletionListener;
import it.aruba.adt.arss.signature.xades.ADTXAdESSignatureParameters;
import it.aruba.adt.arss.signature.xades.ADTXAdESSignatureResult;
import it.aruba.adt.timestamp.ADTTimestampCompletionListener;
import it.aruba.adt.timestamp.ADTTimestampParameters;
import it.aruba.adt.timestamp.ADTTimestampResult;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * The fragment is itself the listener for every ADT completion callback and for toolbar clicks:
 * attachToSession registers this instance on the session and onActivityCreated registers it on the
 * toolbar, so results and menu clicks arrive as calls to the methods below.
 */
public class ConfiguraFirmaEMarcaFragment extends PreferenceFragment implements
        ADTPAdESSignatureCompletionListener,
        ADTCAdESSignatureCompletionListener,
        ADTXAdESSignatureCompletionListener,
        Toolbar.OnMenuItemClickListener,
        ADTTimestampCompletionListener {

    private static final String TAG = "ConfiguraFirmaEMarcaF";
    private static final int FINISH_OPERATION_SIGN = 1;
    private static final int ITERATE = 2;

    /**
     * Follows the marcaContestuale switch only through that switch's change listener.
     * loadConfigurationAndLaunchSign receives it as an argument, and the signature builders put
     * TSA credentials into their parameters only when it is true. A setChecked call on the switch
     * does not run that listener, so this field does not follow such calls.
     */
    private boolean marcaContestualeEnabled = false;
    /**
     * True only when the listModeSign value is exactly "Firma Grafica". It sends a single local
     * PAdES signature to SignPdfWithBox and is passed to the remote request as "1" or "0".
     */
    private boolean firmaGrafica;

    /**
     * Read together with remota when a PAdES type is picked: the mode list is enabled only when
     * both are false.
     */
    private boolean multipla;
    private String username;
    private String password;
    private int userId;
    private ProgressDialog progressDialog;
    private ProgressDialog pDialogM;
    /**
     * Picks the path both toolbar actions take: false works locally through the ADT session, true
     * goes through requestHttpManager. It is also written to the saved state.
     */
    private boolean remota;
    /**
     * Signature type names passed by the caller. In sign mode a deselect entry is inserted at
     * index 0, so a size of 1 there means the caller passed no type, which is exactly what the
     * marcaContestuale listener tests.
     */
    private ArrayList<String> listTipoFirmaString;
    /**
     * "TSD", "TSR" or null, derived from the listFormatTimestamp value by its listener. A null
     * value makes loadConfigurationAndLaunchMark show MarcaErrorMsg instead of starting, and
     * EseguiOperazioniSuDB reads it to decide whether cancellaDocumento is called for a marked
     * document.
     */
    private String tipoMarcaScelta;
    /**
     * Destination folder for local timestamp results, built once in onActivityCreated from the
     * username field.
     */
    private String pathToMoveSignedFile;
    /**
     * Branch selector for every step of EseguiOperazioniSuDB. All task instances share this one
     * field, so it must be set right before execute(), and a task reads whatever value was set
     * last.
     */
    private String actionOnDb;

    private ListPreference listaCertificati;
    private ListPreference listTipoFirma;
    private ListPreference listModeSign;
    private ListPreference listFormatTimestamp;

    private LinearLayout linearLayoutAlert;
    private SwitchPreference marcaContestuale;
    private SwitchPreference presoAtto;
    /**
     * Certificates passed by the caller. Sign mode appends a deselect entry at the end, so the
     * last index stands for no certificate.
     */
    private ArrayList<Cert> listCerts;
    private ArrayList<String> listaCertificatiToString;
    /**
     * Name of the certificate last picked in listaCertificati, used to find both its index and its
     * Cert.
     */
    private String defaultCertif;
    /**
     * Position of the chosen certificate in listaCertificatiToString, or -1 when the name was not
     * found; -1 makes the code select the final deselect entry instead.
     */
    private int indexCertifSelected;
    /**
     * Certificate written to the database by the ScegliCertificatoDefault task; null stores a
     * deselected state.
     */
    private Cert certificatoDefault;
    /**
     * Starts empty and becomes the picked signature type name. Later checks use contains for
     * "CAdES", "PAdES", "XAdES" and "Nessun", so the empty start matches none of them.
     */
    private String tipoFirmaSelected = "";
    /**
     * One of "firma", "marca" or "" once onActivityCreated has turned a null value into "".
     */
    private String azioneDaFare;
    private String defaultUserId;

    private CharSequence[] listaModSignStr;


    /**
     * Credentials typed into the signature dialog. They live in fields because the CAdES, PAdES
     * and XAdES builders read them after the dialog has closed: pinStr becomes the OTP and
     * otherPasswordStr the password.
     */
    private String pinStr;
    private String otherPasswordStr;
    /**
     * ADT handles. The storage must be open before createSession, the session holds every imported
     * document, and m_oDocument keeps only the last one imported.
     */
    private ADTSession m_oSession = null;
    private ADTStorage m_oStorage = null;
    private ADTDocument m_oDocument = null;


    /**
     * requestHttpManager sends the remote sign and timestamp requests; responseHttpManager,
     * created in onActivityCreated, receives their replies.
     */
    private RequestHttpManager requestHttpManager;
    private ResponseHttpManager responseHttpManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onActivityCreated looks every preference up by key, so it relies on this hierarchy
        // having been loaded first.
        addPreferencesFromResource(R.xml.pref_firma_remota);

    }

    //va chiamata dopo l'attach
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The saved state is read first and the intent extras after it, so when the intent carries
        // extras their values replace the restored ones.
        if (savedInstanceState != null) {
            password = savedInstanceState.getString("password");
            Log.d(TAG, "onActivityCreated: savedInstanceState.getString().password: ***");
            username = savedInstanceState.getString("username");
            Log.d(TAG, "onActivityCreated: savedInstanceState.getString().username: " + username);
            userId = savedInstanceState.getInt("userId");
            multipla = savedInstanceState.getBoolean("multipla");
            Log.d(TAG, "onActivityCreated: savedInstanceState.getString().nomeFile: " + multipla);
            listTipoFirmaString = savedInstanceState.getStringArrayList("tipoFirma");
            listCerts = savedInstanceState.getParcelableArrayList("listCerts");
            remota = savedInstanceState.getBoolean("remota", false);
            Log.d(TAG, "onActivityCreated: remota: " + remota);
            azioneDaFare = savedInstanceState.getString("azioneDaFare");
            // A null action becomes "" so the many azioneDaFare.equals calls below cannot throw;
            // "" selects neither menu and neither the "firma" nor the "marca" branch of the
            // listeners.
            if (azioneDaFare == null)
                azioneDaFare = "";
        }
        Intent intent = getActivity().getIntent();
        if (intent != null && intent.getExtras() != null) {
            // Copies: the entries added below must not go into the lists the intent holds, or
            // every rebuild of the screen would add them again.
            listTipoFirmaString = new ArrayList<>(intent.getStringArrayListExtra("tipoFirma"));
            ArrayList<Cert> certificati = intent.getParcelableArrayListExtra("listCerts");
            // The certificates may be absent from the intent; that null then reaches the
            // no-certificate branch below.
            listCerts = certificati == null ? null : new ArrayList<>(certificati);
            Log.d(TAG, "onActivityCreated: " + listTipoFirmaString.size());

            // userId becomes -1, and both flags false, when the caller did not set them.
            userId = intent.getIntExtra("userId", -1);
            multipla = intent.getBooleanExtra("multipla", false);
            username = intent.getStringExtra("username");
            password = intent.getStringExtra("password");
            remota = intent.getBooleanExtra("remota", false);
            Log.d(TAG, "onActivityCreated: remota: " + remota);
            azioneDaFare = intent.getStringExtra("azioneDaFare");
            if (azioneDaFare == null)
                azioneDaFare = "";
            Log.d(TAG, "onActivityCreated: azioneDaFare: " + azioneDaFare);
        } else {
            Log.d(TAG, "onActivityCreated: intent o extras sono nulli");
        }
        final Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar_for_settings);

        // The toolbar is required. Without it the screen backs out, or detaches when there is no
        // activity, and the return skips all further setup, so no listener gets wired.
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "onViewCreated(): onBackPressed()");
                    getActivity().onBackPressed();
                }
            });
        } else {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            } else {
                onDetach();
            }
            return;
        }
        // Example: with external storage at /storage/emulated/0, app name App and username user1,
        // the path is /storage/emulated/0/App/user1/Firmati/.
        pathToMoveSignedFile = Environment.getExternalStorageDirectory() +
                "/" + getString(R.string.app_name) + "/" +
                username + "/Firmati/";

        // These keys must exist in pref_firma_remota; the casts and the calls made on the results
        // below assume each lookup finds its preference.
        listaCertificati = (ListPreference) findPreference("listaCertificati");
        listTipoFirma = (ListPreference) findPreference("listTipoFirma");
        listModeSign = (ListPreference) findPreference("listModeSign");
        listaModSignStr = listModeSign.getEntries();
        listFormatTimestamp = (ListPreference) findPreference("listFormatTimestamp");

        marcaContestuale = (SwitchPreference) findPreference("marcaContestuale");
        presoAtto = (SwitchPreference) findPreference("presoAtto");
        // Both switches are reset on every build, so the screen starts with presoAtto off and with
        // marcaContestuale off, matching marcaContestualeEnabled, which starts false.
        presoAtto.setChecked(false);
        marcaContestuale.setChecked(false);

        linearLayoutAlert = (LinearLayout) getActivity().findViewById(R.id.LinearLayoutAlert);
        // This first reference to the activity's list is later replaced by the list inside each
        // error dialog built in EseguiOperazioniSuDB.
        recyclerView = getActivity().findViewById(R.id.list_error);

        // Each mode gets its own menu. The listeners below look up actionToolbarFirma from
        // preferences shown in sign mode and actionToolbarMarca from the format list, which stays
        // on screen only in mark mode.
        if (azioneDaFare.equals("marca")) {
            toolbar.inflateMenu(R.menu.action_toolbar_conf_marca);
        } else if (azioneDaFare.equals("firma")) {
            toolbar.inflateMenu(R.menu.action_toolbar_conf_firma);
        }
        toolbar.setOnMenuItemClickListener(this);
        requestHttpManager = new RequestHttpManager(getActivity());

        // Receives the replies to both remote requests, told apart by nameRequest. An outcome ends
        // in an alert, in the database task, or, for a non-null parse result without "errore", in
        // no further step.
        responseHttpManager = new ResponseHttpManager() {
            @Override
            public void onSuccess(Object response, String nameRequest, final String folder) {
                // The shared static list is replaced before each reply is parsed.
                // convertJsonResponseToObject receives it and the
                // aggiornaDocumentiMultipliFirmatiRemoti branch reads it later, so entries from an
                // earlier reply are not mixed in.
                MainActivity.listaEsitiPositiviFirmatiRemoti = new ArrayList<>();
                switch (nameRequest) {
                    case "requestSignFile":
                        try {
                            Log.d(TAG, " ResponseHttpManager(requestSignFile):response: " + (String) response);
                            // Three outcomes follow. A result containing "errore" dismisses the
                            // dialog and alerts; any other non-null result leaves this case with
                            // no further step; null means the parse reported no error and the raw
                            // text is checked next.
                            String responseError = Utils.convertJsonResponseToObject((String) response, nameRequest, MainActivity.listaEsitiPositiviFirmatiRemoti, null);
                            Log.d(TAG, "ResponseHttpManager(requestSignFile):response.error: " + responseError);
                            if (responseError != null) {
                                if (responseError.contains("errore")) {
                                    if (progressDialog != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressDialog.dismiss();
                                            }
                                        });
                                    }
                                    Utils.Alert(getActivity(), responseError, getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
                                    Log.d(TAG, "ResponseHttpManager():Errore: " + responseError);
                                    return;
                                }
                            } else {
                                // The dialog is dismissed before the raw-text checks below, so
                                // each of their outcomes starts with it closed.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(TAG, "ResponseHttpManager() showProgress(false) ");
                                        progressDialog.dismiss();
                                    }
                                });
                                // getHttpError looks for an HTTP error in the raw text, and a
                                // non-null result becomes the alert message.
                                final String finalErrore = Utils.getHttpError((String) response);

                                if (finalErrore != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Utils.Alert(getActivity(), finalErrore, getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
                                        }
                                    });

                                    Log.d(TAG, "ResponseHttpManager():Errore: " + finalErrore);
                                } else {
                                    // A case-sensitive check on the raw reply: text containing
                                    // "Error" gets the generic message, and only a reply that
                                    // passes every check reaches the database step.
                                    if (((String) response).contains("Error")) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Utils.Alert(getActivity(), getString(R.string.genericError), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
                                            }
                                        });
                                    } else {
                                        // Set before execute() because the task reads actionOnDb
                                        // in onPreExecute, doInBackground and onPostExecute.
                                        actionOnDb = "aggiornaDocumentiMultipliFirmatiRemoti";

                                        new EseguiOperazioniSuDB().execute();
                                    }
                                }

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "ResponseHttpManager():Errore in JSONException");
                            if (progressDialog != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                    }
                                });
                            }

                            Utils.Alert(getActivity(), getString(R.string.serverErrorResponseMsg), getString(R.string.serverErrorResponseTitle), true, R.mipmap.exclamation_point);
                        }
                        break;
                    // Same flow as the sign reply, with one more raw-text check for "502 Bad
                    // Gateway" ahead of the "Error" check; here each error branch dismisses the
                    // dialog itself instead of once up front.
                    case "requestTimestampFile":
                        try {
                            Log.d(TAG, " ResponseHttpManager(requestTimestampFile):response: " + (String) response);
                            String responseError = Utils.convertJsonResponseToObject((String) response, nameRequest, MainActivity.listaEsitiPositiviFirmatiRemoti, null);
                            String resp = (String) response;
                            Log.d(TAG, "ResponseHttpManager(requestSignFile):response.error: " + responseError);
                            if (responseError != null) {
                                if (responseError.contains("errore")) {
                                    if (progressDialog != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressDialog.dismiss();
                                            }
                                        });
                                    }
                                    Utils.Alert(getActivity(), responseError, getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
                                    Log.d(TAG, "ResponseHttpManager():Errore: " + responseError);
                                    return;
                                }
                            } else {
                                if (resp.contains("502 Bad Gateway")) {
                                    if (progressDialog != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressDialog.dismiss();
                                            }
                                        });
                                    }
                                    Utils.Alert(getActivity(), getString(R.string.error502), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
                                    Log.d(TAG, "ResponseHttpManager():Errore: " + responseError);
                                } else {
                                    if (((String) response).contains("Error")) {
                                        if (progressDialog != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressDialog.dismiss();
                                                }
                                            });
                                        }
                                        Utils.Alert(getActivity(), getString(R.string.genericError), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
                                    } else {
                                        actionOnDb = "aggiornaDocumentiMultipliFirmatiRemoti";
                                        new EseguiOperazioniSuDB().execute();
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "ResponseHttpManager():Errore in JSONException");
                            if (progressDialog != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                    }
                                });
                            }

                            Utils.Alert(getActivity(), getString(R.string.serverErrorResponseMsg), getString(R.string.serverErrorResponseTitle), true, R.mipmap.exclamation_point);
                        }
                        break;
                }
            }

            // Network or transport failures: the dialog closes, a response equal to the
            // NoConnection string gets the dedicated no-connection alert, and any other response
            // is shown as text.
            @Override
            public void onError(Object response, String nameRequest) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if ((getString(R.string.NoConnection)).equals(response)) {
                    Utils.AlertNoConnection(getActivity());
                } else {
                    Utils.Alert(getActivity(), (String) response, getString(R.string.serverErrorResponseTitle), true, R.mipmap.exclamation_point);
                }
            }
        };

        // Sign mode (any action other than "marca") fills the certificate and type lists and hides
        // the timestamp format; mark mode removes every sign-only preference and keeps the format
        // list.
        if (!azioneDaFare.equals("marca")) {
            if (listCerts != null && listCerts.size() > 0) {
                Log.d(TAG, "onActivityCreated() listaCertificati.size() " + listCerts.size() + " certificato di default: " + ConfigurazioneFirmaRemota.utenteLoggato.getDefaultCertif());
                // The deselect entry goes last, so its index is size()-1, which is the fallback
                // whenever no default certificate matches.
                Cert deselectCert = new Cert();
                deselectCert.setCommonName(getString(R.string.deselectCertif));
                listCerts.add(deselectCert);
                listaCertificatiToString = Utils.listaCertificatiToString(listCerts, getActivity());
                if (ConfigurazioneFirmaRemota.utenteLoggato.getDefaultCertif() != null) {
                    Log.d(TAG, "onActivityCreated() listaCertificati.size() " + listaCertificatiToString.size() + " certificato di default: " + ConfigurazioneFirmaRemota.utenteLoggato.getDefaultCertif().getCommonName());
                    // Example: three certificates plus the deselect entry give four names. If the
                    // default's name is the second, the index is 1 and the list shows it; if it is
                    // not found, the index is -1 and value index 3, the deselect entry, is
                    // selected.
                    indexCertifSelected = Utils.getIndexNameCertificato(listaCertificatiToString, ConfigurazioneFirmaRemota.utenteLoggato.getDefaultCertif().getCommonName());
                } else {
                    Log.d(TAG, "onActivityCreated() listaCertificati.size() " + listaCertificatiToString.size() + " certificato di default è nullo!! ");
                    indexCertifSelected = -1;
                }
                // Entries and values are the same strings, so the change listener receives the
                // displayed certificate name.
                listaCertificati.setEntries(listaCertificatiToString.toArray(new CharSequence[listaCertificatiToString.size()]));
                listaCertificati.setEntryValues(listaCertificatiToString.toArray(new CharSequence[listaCertificatiToString.size()]));
                if (indexCertifSelected > -1) {
                    listaCertificati.setValueIndex(indexCertifSelected);
                    listaCertificati.setSummary(ConfigurazioneFirmaRemota.utenteLoggato.getDefaultCertif().getCommonName());
                } else {
                    listaCertificati.setValueIndex(listaCertificatiToString.size() - 1);
                    listaCertificati.setSummary(getString(R.string.deselectCertif));
                }
            } else {
                Log.d(TAG, "onActivityCreated() onSuccess(): listaCertificati vuota ");
                // With no certificates the list shows a single message entry and gets no entry
                // values; the change listener only turns that message into the summary before the
                // database task runs.
                CharSequence[] csa = new CharSequence[1];
                csa[0] = getString(R.string.noCertifMsg);
                listaCertificati.setEntries(csa);
            }

            // A preference not found by key is replaced with a detached ListPreference so the
            // calls below do not fail; nothing here adds it to the screen.
            if (listTipoFirma == null) {
                Log.d(TAG, "onActivityCreated(): è nulla");
                listTipoFirma = new ListPreference(getActivity());
                listTipoFirma.setSummary(getString(R.string.tipologia_firma_lista));
            }
            // The deselect type goes to index 0 and is selected. setValueIndex does not run the
            // change listener, so tipoFirmaSelected stays "" until the user picks a type.
            listTipoFirmaString.add(0, getString(R.string.deselectTipoFirma));
            listTipoFirma.setEntries(listTipoFirmaString.toArray(new CharSequence[listTipoFirmaString.size()]));
            listTipoFirma.setEntryValues(listTipoFirmaString.toArray(new CharSequence[listTipoFirmaString.size()]));
            listTipoFirma.setValueIndex(0);

            // This local variable shadows the field of the same name; the field keeps its own
            // reference and later gets the format listener even though the preference is no longer
            // on screen.
            Preference listFormatTimestamp = findPreference("listFormatTimestamp");
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            preferenceScreen.removePreference(listFormatTimestamp);

            Preference listModeSign = findPreference("listModeSign");
            boolean foundPades = false;

            // The mode list is added back for each entry containing "PAdES" and stays disabled
            // until a PAdES type is picked; the qualified name reaches the field because the local
            // variable shadows it. When no entry matches, the list is removed.
            for (int i = 0; i < listTipoFirma.getEntries().length; i++) {
                Log.d(TAG, "onActivityCreated() " + listTipoFirma.getEntries()[i].toString());
                if (listTipoFirma.getEntries()[i].toString().contains("PAdES")) {
                    Log.d(TAG, "onActivityCreated() TROVATA PADES! ");
                    preferenceScreen.addPreference(listModeSign);
                    ConfiguraFirmaEMarcaFragment.this.listModeSign.setEnabled(false);
                    foundPades = true;
                }
            }
            if (foundPades == false) {
                Log.d(TAG, "onActivityCreated() NON TROVATA PADES! ");
                preferenceScreen.removePreference(listModeSign);
            }
        } else {
            // Mark mode removes presoAtto, the certificate and type lists, the contextual
            // timestamp switch and the mode list, leaving the format list; the field objects stay
            // referenced and still get their listeners below.
            Preference presoAtto = findPreference("presoAtto");
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            preferenceScreen.removePreference(presoAtto);

            Preference listaCertificati = findPreference("listaCertificati");
            preferenceScreen.removePreference(listaCertificati);

            Preference listTipoFirma = findPreference("listTipoFirma");
            preferenceScreen.removePreference(listTipoFirma);

            Preference marcaContestuale = findPreference("marcaContestuale");
            preferenceScreen.removePreference(marcaContestuale);

            // The first format is selected and enabled, but setValueIndex does not run the
            // listener, so tipoMarcaScelta stays null; the listener that sets it and shows the
            // mark item runs only when the user picks a format.
            listFormatTimestamp.setValueIndex(0);
            listFormatTimestamp.setEnabled(true);

            Preference listModeSign = findPreference("listModeSign");
            preferenceScreen.removePreference(listModeSign);


        }


        // presoAtto gates the rest of the form: checking enables the controls of the current mode,
        // and unchecking disables them and, in sign mode, hides the sign action and clears the
        // type summary.
        presoAtto.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean checked = (boolean) newValue;
                Log.d(TAG, "presoAtto.setOnPreferenceChangeListener(): azioneDaFare: " + azioneDaFare);
                if (checked) {
                    if (azioneDaFare.equals("firma")) {
                        listaCertificati.setEnabled(checked);
                        listTipoFirma.setEnabled(checked);
                    } else if (azioneDaFare.equals("marca")) {
                        marcaContestuale.setEnabled(true);
                        // setChecked does not run marcaContestuale's change listener, so
                        // marcaContestualeEnabled keeps its value here.
                        marcaContestuale.setChecked(true);
                        listFormatTimestamp.setEnabled(true);

                    }
                } else {
                    if (azioneDaFare.equals("firma")) {
                        toolbar.getMenu().findItem(R.id.actionToolbarFirma).setVisible(false);
                        listaCertificati.setEnabled(checked);
                        listTipoFirma.setEnabled(checked);
                        listTipoFirma.setSummary("");
                    } else if (azioneDaFare.equals("marca")) {
                        marcaContestuale.setEnabled(false);
                        marcaContestuale.setChecked(false);
                        listFormatTimestamp.setEnabled(false);
                    }
                }
                // Applied in every mode after the branches, so in sign mode this line alone
                // enables or disables the contextual timestamp switch.
                marcaContestuale.setEnabled(checked);
                return true;
            }
        });

        // Every pick ends by saving the choice through the ScegliCertificatoDefault task. A known
        // name stores its Cert; an unknown name or the deselect entry stores null and selects the
        // last entry; the no-certificate message only becomes the summary while certificatoDefault
        // keeps its previous value.
        listaCertificati.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                String textValue = o.toString();
                Log.d(TAG, "setOnPreferenceChangeListener: listPreferenceCertificati: textValue: " + textValue);
                if (!textValue.equals(getString(R.string.noCertifMsg)) && !textValue.equals(getString(R.string.deselectCertif))) {
                    defaultCertif = textValue;
                    indexCertifSelected = Utils.getIndexNameCertificato(listaCertificatiToString, defaultCertif);
                    if (indexCertifSelected > -1) {
                        listaCertificati.setValueIndex(indexCertifSelected);
                        listaCertificati.setSummary(defaultCertif);
                        // getCertFromNameCertificato maps the displayed name back to its Cert in
                        // listCerts.
                        certificatoDefault = Utils.getCertFromNameCertificato(listCerts, textValue);
                        Log.d(TAG, "listPreferenceCertificati: index(" + indexCertifSelected + "), imposto come Summary: " + defaultCertif);
                    } else {
                        certificatoDefault = null;
                        listaCertificati.setValueIndex(listaCertificatiToString.size() - 1);
                        listaCertificati.setSummary(getString(R.string.deselectCertif));
                        Log.d(TAG, "listPreferenceCertificati(else): index(zero), imposto come Summary: " + getString(R.string.deselectCertif));
                    }
                } else {
                    if (textValue.equals(getString(R.string.deselectCertif))) {
                        certificatoDefault = null;
                        listaCertificati.setValueIndex(listaCertificatiToString.size() - 1);
                        listaCertificati.setSummary(getString(R.string.deselectCertif));
                        Log.d(TAG, "listPreferenceCertificati(else if): index(zero), imposto come Summary: " + getString(R.string.deselectCertif));
                    } else {
                        listaCertificati.setSummary(textValue);
                        Log.d(TAG, "listPreferenceCertificati(else if): index(zero), imposto come Summary: " + getString(R.string.deselectCertif));

                    }
                }
                // Runs for every change. The task writes certificatoDefault and reloads
                // utenteLoggato, whose getDefaultCertif() the sign action checks, so the action
                // sees a new pick only after this task has finished.
                actionOnDb = "ScegliCertificatoDefault";
                new EseguiOperazioniSuDB().execute();
                return true;
            }
        });


        // The picked type decides the mode list and the sign action. Example: picking a PAdES type
        // with multipla and remota both false enables the mode list and leaves the action to the
        // mode listener; with either flag true the mode list is disabled and the action appears at
        // once. The deselect entry contains none of the three names and changes neither.
        listTipoFirma.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                findPreference("listModeSign");
                getPreferenceScreen();
                String textValue = o.toString();
                tipoFirmaSelected = textValue;
                listTipoFirma.setSummary(tipoFirmaSelected);
                Log.d(TAG, "onActivityCreated():onPreferenceChange(): " + textValue);
                if (textValue.contains("CAdES") || textValue.contains("XAdES")) {
                    // CAdES and XAdES take no mode choice, so the action becomes available at
                    // once.
                    listModeSign.setEnabled(false);
                    toolbar.getMenu().findItem(R.id.actionToolbarFirma).setVisible(true);
                }
                if (textValue.contains("PAdES")) {
                    if (multipla == false && remota == false) {
                        listModeSign.setEnabled(true);
                    } else {
                        listModeSign.setEnabled(false);
                        toolbar.getMenu().findItem(R.id.actionToolbarFirma).setVisible(true);
                    }
                }
                return true;
            }
        });

        // o is the new Boolean, whose string form is "true" or "false". In sign mode, turning it
        // on disables the mode list when only the deselect type exists or a CAdES type is picked;
        // in mark mode it drives the format list.
        marcaContestuale.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {

                String marca = o.toString();

                Log.d(TAG, "onActivityCreated(): marcaContestuale.onPreferenceChange(): " + marca);
                if (marca.contains("true")) {
                    marcaContestualeEnabled = true;

                    if (!azioneDaFare.equals("marca")) {
                        if (listTipoFirmaString.size() == 1 || tipoFirmaSelected.contains("CAdES")) {
                            listModeSign.setEnabled(false);
                        }
                    } else {
                        Log.d(TAG, "onActivityCreated(): marcaContestuale.onPreferenceChange(): azioneDaFare: " + azioneDaFare);
                        listFormatTimestamp.setEnabled(true);
                    }
                } else {
                    marcaContestualeEnabled = false;
                    if (azioneDaFare.equals("marca")) {
                        listFormatTimestamp.setEnabled(false);
                    }
                }

                return true;
            }
        });


        // Maps the picked format to tipoMarcaScelta by substring. Example: a value containing
        // ".TSD" gives "TSD", one containing ".TSR" gives "TSR", and any other gives null, which
        // loadConfigurationAndLaunchMark rejects. The mark action is shown for every pick.
        listFormatTimestamp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                String textValue = o.toString();
                listFormatTimestamp.setSummary(textValue);
                toolbar.getMenu().findItem(R.id.actionToolbarMarca).setVisible(true);
                Log.d(TAG, "onActivityCreated(): listFormatTimestamp.onPreferenceChange(): textValue: " + textValue);
                if (textValue.contains(".TSD")) {
                    tipoMarcaScelta = "TSD";
                } else {
                    if (textValue.contains(".TSR")) {
                        tipoMarcaScelta = "TSR";
                    } else {
                        tipoMarcaScelta = null;
                    }
                }
                return true;
            }
        });

        // Shows the sign action once a mode is picked; only the exact text "Firma Grafica" sets
        // firmaGrafica, and any other mode clears it.
        listModeSign.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                String textValue = o.toString();
                listModeSign.setSummary(textValue);
                toolbar.getMenu().findItem(R.id.actionToolbarFirma).setVisible(true);
                if (textValue.equals("Firma Grafica")) {
                    firmaGrafica = true;
                } else {
                    firmaGrafica = false;
                }
                return true;
            }
        });

    }


    /**
     * Saves the fields that onActivityCreated restores when the intent has no extras; both lists
     * are saved as they stand, including the deselect entries added to them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState(): ");
        outState.putString("password", password);
        outState.putInt("userId", userId);
        outState.putString("username", username);
        outState.putBoolean("multipla", multipla);
        outState.putString("azioneDaFare", azioneDaFare);
        outState.putBoolean("remota", remota); //se è false, vuol dire che nel firmare devo ricontrollare se devo usare la SignPdfWithBox
        outState.putStringArrayList("tipoFirma", listTipoFirmaString);
        outState.putParcelableArrayList("listCerts", listCerts);
    }

    /**
     * Handles both toolbar actions. Mark runs loadConfigurationAndLaunchMark locally or sends a
     * DeviceTimeStamp request remotely. Sign checks that a default certificate and a type are set,
     * then asks for PIN and password and starts the local or remote signature. Handled items
     * return true except the local mark, which returns false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.actionToolbarMarca:
                Log.d(TAG, "actionToolbarMarca: CLICKED");
                if (!remota) {
                    loadConfigurationAndLaunchMark();
                    return false;
                } else {
                    // The dialog is created once and reused; the Runnable closes it if it is
                    // showing, then sets the remote timestamp message and shows it again.
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(getActivity());

                    }

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            if (progressDialog != null) {
                                progressDialog.setMessage(getActivity().getString(R.string.MarcaRemotaInCorsoMessage));
                                progressDialog.setTitle(getActivity().getString(R.string.app_name));
                                progressDialog.setCancelable(false);
                                if (!progressDialog.isShowing()) {
                                    progressDialog.show();
                                }
                            }
                        }
                    });
                    // One DeviceFileInfos per selected document, in list order; the folder is
                    // "firmati" for a signed document and "daFirmare" otherwise.
                    DeviceTimeStamp deviceTimeStamp = new DeviceTimeStamp();
                    for (Documento doc : MainActivity.listaSelezionati) {
                        DeviceFileInfos fileInfos = new DeviceFileInfos();
                        fileInfos.setFileName(doc.getNameDocument());

                        fileInfos.setFolder(doc.isFirmato() ? "firmati" : "daFirmare");

                        deviceTimeStamp.getListaParametri().add(fileInfos);
                    }


                    // "TSD" is sent as type "2", and any other choice as "3".
                    if (tipoMarcaScelta.equals("TSD")) {
                        deviceTimeStamp.setTipoMarcaturaTemporale("2");

                    } else {
                        deviceTimeStamp.setTipoMarcaturaTemporale("3");
                    }
                    // The logged user's username and password serve both as TSA credentials and as
                    // the credentials of the HTTP request itself.
                    deviceTimeStamp.setTsaUsername(ConfigurazioneFirmaRemota.utenteLoggato.getUsername());
                    deviceTimeStamp.setTsaPassword(ConfigurazioneFirmaRemota.utenteLoggato.getPassword());
                    requestHttpManager.timestampFile(deviceTimeStamp,
                            responseHttpManager,
                            ConfigurazioneFirmaRemota.utenteLoggato.getUsername(),
                            ConfigurazioneFirmaRemota.utenteLoggato.getPassword());

                }


                return true;

            case R.id.actionToolbarFirma:
                // The certificate comes from utenteLoggato, which the ScegliCertificatoDefault
                // task reloads after each certificate pick.
                final Cert cert = ConfigurazioneFirmaRemota.utenteLoggato.getDefaultCertif();
                if (cert == null) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.certificatoFirma_title));
                    builder.setMessage(getString(R.string.certificatoNonSelezionato));
                    builder.setIcon(R.mipmap.exclamation_point);
                    builder.setCancelable(true);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else if (tipoFirmaSelected.contains("Nessun")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.tipologia_firma_title));
                    builder.setMessage(getString(R.string.tipoFirmaNonSelezionato));
                    builder.setIcon(R.mipmap.exclamation_point);
                    builder.setCancelable(true);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    // The dialog layout holds a password field and a PIN field, both read when Ok
                    // is pressed.
                    final View dialogLayout = inflater.inflate(R.layout.alert_dialog_otp_layout, null);
                    final AppCompatEditText otherPassword = (AppCompatEditText) dialogLayout.findViewById(R.id.password);

                    final AppCompatEditText pin = (AppCompatEditText) dialogLayout.findViewById(R.id.pin);
                    builder.setView(dialogLayout);
                    builder.setTitle(getString(R.string.credenzialiDiFirma));
                    builder.setCancelable(true);
                    builder.setIcon(R.mipmap.launcher);

                    builder.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.d(TAG, "actionToolbarFirma: CLICKED");

                                    // Stored in fields because the signature builders read them
                                    // after this dialog has closed.
                                    pinStr = pin.getText().toString();
                                    otherPasswordStr = otherPassword.getText().toString();
                                    // With both fields present, the checks reduce to the PIN and
                                    // the password both being non-empty; an empty one shows the
                                    // credenzialiDiFirmaVuote alert instead.
                                    if (pinStr != null && otherPassword != null && (pinStr == null || pinStr.length() != 0) &&
                                            (otherPassword == null || otherPassword.getText().length() != 0)) {
                                        // Hides the soft keyboard before the work starts.
                                        getActivity().getWindow().setSoftInputMode(
                                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                        if (!remota) {
                                            // The graphic route needs all four conditions: local,
                                            // a PAdES type, exactly one selected document and
                                            // firmaGrafica. It hands every credential to
                                            // SignPdfWithBox and finishes this activity, so
                                            // nothing else here runs for that document.
                                            if (tipoFirmaSelected.contains("PAdES") && MainActivity.listaSelezionati.size() == 1 && firmaGrafica) {

                                                Intent startSignPdfWithBoxIntent = new Intent(getActivity(), SignPdfWithBox.class);
                                                startSignPdfWithBoxIntent.putExtra("firmaGrafica", firmaGrafica);
                                                startSignPdfWithBoxIntent.putExtra("userId", userId);
                                                startSignPdfWithBoxIntent.putExtra("username", username);
                                                startSignPdfWithBoxIntent.putExtra("password", password);
                                                startSignPdfWithBoxIntent.putExtra("pin", pinStr);
                                                startSignPdfWithBoxIntent.putExtra("otherPassword", otherPasswordStr);
                                                // TSA credentials are added only with the contextual
                                                // timestamp on; otherwise SignPdfWithBox receives no
                                                // tsa extras.
                                                if (marcaContestualeEnabled) {
                                                    startSignPdfWithBoxIntent.putExtra("tsaUser", ConfigurazioneFirmaRemota.utenteLoggato.getUsername());
                                                    startSignPdfWithBoxIntent.putExtra("tsaPassword", ConfigurazioneFirmaRemota.utenteLoggato.getPassword());
                                                }

                                                Log.d(TAG, "onCreate(): firma.setOnClickListener: userId: " + userId);

                                                getActivity().startActivity(startSignPdfWithBoxIntent);
                                                getActivity().finish();
                                            } else {
                                                // The dialog is shown through runOnUiThread, then
                                                // loadConfigurationAndLaunchSign runs on this click
                                                // thread; the outcome comes back through one of the
                                                // completion callbacks.
                                                if (progressDialog == null) {
                                                    progressDialog = new ProgressDialog(getActivity());
                                                }
                                                progressDialog.setMessage(getActivity().getString(R.string.FirmaInCorsoMessage));
                                                progressDialog.setCancelable(false);
                                                progressDialog.setTitle(getActivity().getString(R.string.app_name));

                                                if (progressDialog != null && !progressDialog.isShowing()) {
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            progressDialog.show();
                                                        }
                                                    });
                                                }

                                                loadConfigurationAndLaunchSign(marcaContestualeEnabled);
                                            }
                                            dialog.cancel();
                                        } else {
                                            if (progressDialog == null) {
                                                progressDialog = new ProgressDialog(getActivity());
                                            }
                                            progressDialog.setMessage(getActivity().getString(R.string.FirmaRemotaInCorsoMessage));
                                            progressDialog.setCancelable(false);
                                            progressDialog.setTitle(getActivity().getString(R.string.app_name));

                                            if (progressDialog != null && !progressDialog.isShowing()) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progressDialog.show();
                                                    }
                                                });
                                            }

                                            // Maps the picked type to the remote code: CAdES "1",
                                            // PAdES "2", XAdES "3"; a name matching none keeps
                                            // "1".
                                            String tipoRemota = "1";
                                            MultiSignFileManagerParameters multiSignFileManagerParameters = new MultiSignFileManagerParameters();
                                            multiSignFileManagerParameters.setPassword(otherPasswordStr);
                                            multiSignFileManagerParameters.setPin(pinStr);
                                            // Common name and user id come from the default
                                            // certificate already checked for null above.
                                            multiSignFileManagerParameters.setCommonName(ConfigurazioneFirmaRemota.utenteLoggato.getDefaultCertif().getCommonName());
                                            multiSignFileManagerParameters.setUserId(ConfigurazioneFirmaRemota.utenteLoggato.getDefaultCertif().getUserId());
                                            if (tipoFirmaSelected.contains("CAdES")) {
                                                tipoRemota = "1";
                                            } else if (tipoFirmaSelected.contains("PAdES")) {
                                                tipoRemota = "2";
                                            } else if (tipoFirmaSelected.contains("XAdES")) {
                                                tipoRemota = "3";
                                            }

                                            String usernameTimestamp = ConfigurazioneFirmaRemota.utenteLoggato.getUsername();
                                            String tsaPassword = ConfigurazioneFirmaRemota.utenteLoggato.getPassword();
                                            // makeParameterForRemoteSign receives the selected
                                            // documents, the type code, "1" or "0" for the graphic
                                            // signature, the timestamp flag and the TSA
                                            // credentials.
                                            Utils.makeParameterForRemoteSign(multiSignFileManagerParameters, MainActivity.listaSelezionati, tipoRemota, firmaGrafica ? "1" : "0",
                                                    marcaContestualeEnabled, usernameTimestamp, tsaPassword);


                                            // The reply is handled by responseHttpManager, which
                                            // ends in an alert or in the
                                            // aggiornaDocumentiMultipliFirmatiRemoti database
                                            // step.
                                            requestHttpManager.signFile(multiSignFileManagerParameters,
                                                    responseHttpManager,
                                                    ConfigurazioneFirmaRemota.utenteLoggato.getUsername(),
                                                    ConfigurazioneFirmaRemota.utenteLoggato.getPassword());

                                        }
                                    } else {
                                        AlertDialog.Builder builderInner = new AlertDialog.Builder(getActivity());
                                        builderInner.setIcon(R.mipmap.exclamation_point);
                                        builderInner.setTitle(getString(R.string.credenzialiDiFirma))
                                                .setMessage(getString(R.string.credenzialiDiFirmaVuote))
                                                .setCancelable(false);
                                        builderInner.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                        AlertDialog alertDialogFiredInner = builderInner.create();
                                        alertDialogFiredInner.show();
                                    }
                                }
                            });
                    builder.setNegativeButton("Annulla",
                            new DialogInterface.OnClickListener() {


                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Runs the local timestamp: open storage, create a session, import every selected document,
     * then start a TSD or TSR timestamp. Each step that fails dismisses the dialog, shows the
     * exception message and returns; an import failure also closes session and storage, and a
     * start failure closes only the session.
     */
    private void loadConfigurationAndLaunchMark() {
        // A null choice means no usable format was picked, so nothing is opened and MarcaErrorMsg
        // is shown.
        if (tipoMarcaScelta != null) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity());
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (progressDialog != null) {
                        progressDialog.setMessage(getActivity().getString(R.string.MarcaInCorsoMessage));
                        progressDialog.setTitle(getActivity().getString(R.string.app_name));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                }
            });

            try {
                openStorage();
                Log.d(TAG, "loadConfigurationAndLaunchMark(): openStorage()!!");

            } catch (Exception e) {
                //set the storage to null
                m_oStorage = null;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();

                }
                Utils.Alert(getActivity(), e.getMessage(), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
                e.printStackTrace();
                return;
            }
            try {
                createSession();
                Log.d(TAG, "loadConfigurationAndLaunchMark(): createSession()!!");
            } catch (Exception e) {
                //set the session to null
                m_oSession = null;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Utils.Alert(getActivity(), e.getMessage(), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
                e.printStackTrace();
                return;
            }
            // All selected documents go into one session, so a single start call covers them all.
            for (Documento doc : MainActivity.listaSelezionati) {
                try {
                    importDocumentFromFile(doc.getPathDocument());
                } catch (Exception e) {
                    closeSession();
                    closeStorage();
                    //set the session to null
                    //set the storage to null
                    m_oStorage = null;
                    m_oSession = null;
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();

                    }
                    Utils.Alert(getActivity(), e.getMessage(), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
                    e.printStackTrace();
                    return;
                }
            }
            // Any value other than "TSD" starts a TSR timestamp.
            if (tipoMarcaScelta.equals("TSD")) {
                Log.d(TAG, " loadConfigurationAndLaunchMark() tipoMarcaScelta: TSD");
                try {
                    startMarcaTemporale(ADTTimestampParameters.TimestampType.TSD);
                } catch (Exception e) {
                    closeSession();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Utils.Alert(getActivity(), e.getMessage(), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);

                    e.printStackTrace();
                    return;
                }
            } else {
                Log.d(TAG, " loadConfigurationAndLaunchMark() tipoMarcaScelta: TSR");
                try {
                    startMarcaTemporale(ADTTimestampParameters.TimestampType.TSR);
                } catch (Exception e) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    closeSession();
                    Utils.Alert(getActivity(), e.getMessage(), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);

                    e.printStackTrace();
                    return;
                }
            }
        } else {
            Utils.Alert(getActivity(), getString(R.string.MarcaErrorMsg), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
        }
    }

    /**
     * Position in MainActivity.listaSelezionati of the result being handled. Each completion
     * callback resets it to 0 and advances it once per document result, so the n-th result updates
     * the n-th selected document; this mapping relies on results coming back in import order.
     */
    private int inLavorazione = 0;

    /**
     * Same storage, session and import steps as loadConfigurationAndLaunchMark, then the work is
     * chosen by azioneDaFare and the picked type; a sign type matching none of the three names
     * logs an error and falls back to CAdES. The parameter hides the field of the same name and
     * carries the caller's value.
     */
    private void loadConfigurationAndLaunchSign(boolean marcaContestualeEnabled) {
        try {
            openStorage();
            Log.d(TAG, "loadConfigurationAndLaunchSign(): openStorage()!!");

        } catch (Exception e) {
            //set the storage to null
            m_oStorage = null;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Utils.Alert(getActivity(), e.getMessage(), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
            e.printStackTrace();
            return;
        }
        try {
            createSession();
            Log.d(TAG, "loadConfigurationAndLaunchSign(): createSession()!!");
        } catch (Exception e) {
            //set the session to null
            m_oSession = null;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Utils.Alert(getActivity(), e.getMessage(), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
            e.printStackTrace();
            return;
        }
        for (Documento doc : MainActivity.listaSelezionati) {
            try {
                importDocumentFromFile(doc.getPathDocument());
            } catch (Exception e) {
                closeSession();
                closeStorage();
                //set the session to null
                //set the storage to null
                m_oStorage = null;
                m_oSession = null;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Utils.Alert(getActivity(), e.getMessage(), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
                e.printStackTrace();
                return;
            }
        }
        if (azioneDaFare.equals("firma")) {
            if (tipoFirmaSelected.contains("CAdES")) {
                try {
                    onCAdESSignature(marcaContestualeEnabled);
                } catch (Exception e) {
                    closeSession();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Utils.Alert(getActivity(), e.getMessage(), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);

                    e.printStackTrace();
                    return;
                }
            } else {
                if (tipoFirmaSelected.contains("PAdES")) {
                    try {
                        onPAdESSignature(marcaContestualeEnabled);
                    } catch (Exception e) {
                        //set the session to null
                        closeSession();
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Utils.Alert(getActivity(), e.getMessage(), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);


                        e.printStackTrace();
                        return;
                    }
                } else {
                    if (tipoFirmaSelected.contains("XAdES")) {
                        try {
                            onXAdESSignature(marcaContestualeEnabled);
                        } catch (Exception e) {
                            //set the session to null
                            closeSession();
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            Utils.Alert(getActivity(), e.getMessage(), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);


                            e.printStackTrace();
                            return;
                        }
                    } else {
                        Log.e(TAG, " tipo di firma non trovato");
                        try {
                            onCAdESSignature(marcaContestualeEnabled);
                        } catch (Exception e) {
                            //set the session to null
                            closeSession();
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            Utils.Alert(getActivity(), e.getMessage(), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);


                            e.printStackTrace();
                            return;
                        }
                    }
                }
            }
        } else if (azioneDaFare.equals("marca")) {
            // The mark branch relies on tipoMarcaScelta being non-null, since equals is called on
            // it.
            if (tipoMarcaScelta.equals("TSD")) {
                Log.d(TAG, " loadConfigurationAndLaunchMark() tipoMarcaScelta: TSD");
                try {
                    startMarcaTemporale(ADTTimestampParameters.TimestampType.TSD);
                } catch (Exception e) {
                    closeSession();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Utils.Alert(getActivity(), e.getMessage(), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);

                    e.printStackTrace();
                    return;
                }
            } else {
                Log.d(TAG, " loadConfigurationAndLaunchMark() tipoMarcaScelta: TSR");
                try {
                    startMarcaTemporale(ADTTimestampParameters.TimestampType.TSR);
                } catch (Exception e) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    closeSession();
                    Utils.Alert(getActivity(), e.getMessage(), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);

                    e.printStackTrace();
                    return;
                }
            }
        }

    }

    /**
     * Opens a fresh storage in the app's files directory, closing any storage already open so at
     * most one is held. The REST and basic-auth flags come from ConfigurationFileClass and the
     * credentials from the logged user; createSession needs this to have run.
     */
    private void openStorage() throws Exception {
        //If there is an opened storage, close it.
        if (m_oStorage != null)
            closeStorage();
        //Open the storage using the LicensingServiceVoucher.
        m_oStorage = ADTStorage.open(
                getActivity(),  // Activity context
                ConfigurationFileClass.LicensingServiceVoucher,  // Licensing Service Voucher
                getActivity().getFilesDir().getAbsolutePath());  // Data path

        m_oStorage.enableRESTForARSSService = ConfigurationFileClass.ARSSEnableREST;
        Log.d(TAG, "openStorage(): enableRESTForARSSService: " + m_oStorage.enableRESTForARSSService);
        m_oStorage.enableHttpBasicAuthForARSSService = ConfigurationFileClass.ARSSEnableBasicAuthentication;
        Log.d(TAG, "openStorage(): enableHttpBasicAuthForARSSService: " + m_oStorage.enableHttpBasicAuthForARSSService);
        m_oStorage.httpBasicAuthARSSUsername = ConfigurazioneFirmaRemota.utenteLoggato.getUsername();
        Log.d(TAG, "openStorage(): basicAuthARSSUsername: " + m_oStorage.httpBasicAuthARSSUsername);
        m_oStorage.httpBasicAuthARSSPassword = ConfigurazioneFirmaRemota.utenteLoggato.getPassword();
        Log.d(TAG, "openStorage(): httpBasicAuthARSSPassword: ***");

    }

    /**
     * With no open storage it does nothing; clearing the field lets openStorage and createSession
     * see the closed state.
     */
    private void closeStorage() {
        if (m_oStorage != null) {
            m_oStorage.close();
            m_oStorage = null;
        }
    }

    /**
     * Needs an open storage and throws CustomException with the nullStorageErr text otherwise. Any
     * session still open is closed first, and the new session gets this fragment's listeners
     * before any document is added.
     */
    private void createSession() throws Exception {
        //If there isn’t an opened storage, show up an error message.
        if (m_oStorage == null) {
            String message = getString(R.string.SignError, getString(R.string.nullStorageErr));
            throw new CustomException(message);
        }
        //If there is an opened session, close it.
        if (m_oSession != null)
            closeSession();
        //Create a new session on the opened storage.
        m_oSession = m_oStorage.createSession();
        //Attach notification listeners to the session.
        attachToSession();
    }

    /**
     * Listeners are removed before the session closes, so this fragment is no longer registered on
     * it; the field is cleared afterwards so later null checks see no session.
     */
    private void closeSession() {
        //If there isn’t an opened session, exit.
        if (m_oSession == null)
            return;
        //Detach notification listeners from the session.
        detachFromSession();
        //Close the session to free resources.
        m_oSession.close();
        m_oSession = null;
    }

    /**
     * Registers this fragment for all four kinds of completion at once, whatever operation is
     * started later.
     */
    private void attachToSession() throws Exception {
        //If there isn’t an opened session, show up an error message.
        if (m_oSession == null) {
            String message = getString(R.string.SignError, getString(R.string.nullSessionErr));
            throw new CustomException(message);
        }

        //Attach the listeners for signature and timestamp notifications on the session.
        m_oSession.addCAdESSignatureCompletionListener(this);
        m_oSession.addXAdESSignatureCompletionListener(this);
        m_oSession.addPAdESSignatureCompletionListener(this);
        m_oSession.addTimestampCompletionListener(this);
    }

    private void detachFromSession() {
        if (m_oSession != null) {
            //Detach all listeners.
            m_oSession.removeXAdESSignatureCompletionListener(this);
            m_oSession.removeCAdESSignatureCompletionListener(this);
            m_oSession.removePAdESSignatureCompletionListener(this);
            m_oSession.removeTimestampCompletionListener(this);
        }
    }

    /**
     * Needs an open session and throws CustomException otherwise. Each call overwrites
     * m_oDocument, so after the import loop it refers to the last document while the session holds
     * all of them.
     */
    private void importDocumentFromFile(String filepath) throws Exception {

        Log.d(TAG, "loadConfigurationAndLaunchSign(): importDocumentFromFile(" + filepath + ")...!!");
        //If there isn’t an opened session, show up an error message.
        if (m_oSession == null) {
            String message = getString(R.string.SignError, getString(R.string.nullSessionErr));
            throw new CustomException(message);
        }
        if (m_oDocument != null) {
            m_oDocument = null;
        }

        m_oDocument = m_oSession.addDocument(filepath, false);

        Log.d(TAG, "loadConfigurationAndLaunchSign(): importDocumentFromFile(" + filepath + ") AGGIUNTO!!");

    }

    //<editor-fold desc="CAdES FUNCTIONS">
    private void onCAdESSignature(boolean timestamp) throws Exception {
        // Needs an open session and throws CustomException otherwise. Unlike the PAdES and XAdES
        // builders it sets destinationDirectory, and onCAdESSignatureCompleted takes each file
        // from outputFilePath instead of exporting it.
        Log.d("MyPreferenceFragment", "onCAdESSignatureMenuItemSelected()...");
        if (m_oSession == null) {
            String message = getString(R.string.SignError, getString(R.string.nullSessionErr));
            Log.e("MyPreferenceFragment", "onCAdESSignatureMenuItemSelected(): m_oSession == null");
            throw new CustomException(message);

        }
        // Crea il set dei parametri di firma per la firma CAdES remota.
        ADTCAdESSignatureParameters sigPar = new ADTCAdESSignatureParameters();
        //Imposta la destination directory segli oggetti firmati con il nome che avevano i documenti originali.
        sigPar.destinationDirectory =
                Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/" +
                        ConfigurazioneFirmaRemota.utenteLoggato.getUsername() + "/Firmati/";
        sigPar.webServiceUrl = ConfigurationFileClass.ARSSWebServiceUrl;
        sigPar.typeOTPAuth = ConfigurationFileClass.ARSSTypeOTPAuth;
        Log.d(TAG, "onCAdESSignature(): typeOTPAuth: " + sigPar.typeOTPAuth);
        // The signing user name is derived from the default certificate's user id by splitUserId,
        // apart from the login username used for the TSA.
        sigPar.username = Utils.splitUserId(ConfigurazioneFirmaRemota.utenteLoggato.getDefaultCertif().getUserId());
        Log.d(TAG, "onCAdESSignature(): username: " + sigPar.username);
        sigPar.password = otherPasswordStr;
        Log.d(TAG, "onCAdESSignature(): password: ***");
        sigPar.otp = pinStr;
        Log.d(TAG, "onCAdESSignature(): otp: ***");
        sigPar.enableRESTWebService = true;

        // TSA credentials are set only when a contextual timestamp was requested.
        if (timestamp) {
            sigPar.tsaUsername = ConfigurazioneFirmaRemota.utenteLoggato.getUsername();
            sigPar.tsaPassword = ConfigurazioneFirmaRemota.utenteLoggato.getPassword();
        }

        //Firma dei documenti presenti nella sessione.
        m_oSession.startCAdESSignature(sigPar);
    }

    /**
     * On success each signed document updates its own entry in listaSelezionati and joins
     * completati, while each failure joins inErrore; then the sessions are deleted and the
     * database task runs. On failure an alert is shown, and its Ok returns to MainActivity.
     */
    @Override
    public void onCAdESSignatureCompleted(ADTSession session, ADTCAdESSignatureResult result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Reset before the loop so the first document result maps to index 0 of listaSelezionati.
        inLavorazione = 0;

        if (result.succeeded) {
            //String per contenere l'esito delle firme effettuate.
            String message = "CAdES Signature apposta su " + String.valueOf(result.documents.size()) + " documenti.\n\n";
            // Fresh lists for each result so EseguiOperazioniSuDB sees only this operation's
            // documents.
            completati = new ArrayList<>();
            inErrore = new ArrayList<>();
            //Per ciascun risultato di firma di un documento.

            for (ADTCAdESSignatureResult.DocumentResult doc : result.documents) {
                //Se la firma del documento è andata a buon fine.
                if (doc.succeeded) {
                    //Aggiunge un messaggio di successo al riepilogo.
                    message += "Document " + doc.document.fileName() + " succeeded: " + doc.outputFilePath + "\n";
                    // Example: a source file atto.pdf gives the name atto.pdf.p7m and the path
                    // .../Firmati/atto.pdf.p7m; the MIME type is read from the output file and
                    // falls back to the extension of that name.
                    String nomeDocFirmato = doc.document.fileName() + ".p7m";
                    Log.d(TAG, "onCAdESSignatureCompleted(): Firmato e salvato in: " + doc.outputFilePath);
                    // This Documento is the shared list's own object, so the changes below are
                    // seen by every holder of listaSelezionati.
                    Documento daAggiungere = MainActivity.listaSelezionati.get(inLavorazione);
                    String dest = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/" +
                            ConfigurazioneFirmaRemota.utenteLoggato.getUsername() + "/Firmati/";
                    File file = new File(doc.outputFilePath);
                    String ext = Utils.getMimeType(getActivity(), Uri.fromFile(file));
                    if (ext == null) {
                        ext = Utils.getExtension(nomeDocFirmato);
                    }
                    daAggiungere.setMimeType(ext);
                    // Marked as not remote because this path signs through the local session.
                    daAggiungere.setRemoto(false);
                    daAggiungere.setNameDocument(nomeDocFirmato);
                    Log.d(TAG, "onCAdESSignatureCompleted(): NameDocument: " + daAggiungere.getNameDocument());

                    daAggiungere.setPathDocument(dest + nomeDocFirmato);
                    Log.d(TAG, "onCAdESSignatureCompleted(): PathDocument: " + daAggiungere.getPathDocument());

                    daAggiungere.setSizeDocument(file.length());
                    Log.d(TAG, "onCAdESSignatureCompleted(): SizeDocument: " + daAggiungere.getSizeDocument());

                    daAggiungere.setDataUltimaModifica(file.lastModified());
                    Log.d(TAG, "onCAdESSignatureCompleted(): DataUltimaModifica: " + daAggiungere.getDataUltimaModifica());

                    completati.add(daAggiungere);

                } else {
                    //Aggiunge un messaggio di errore al riepilogo.
                    message += "Document " + doc.document.fileName() + " failed: " + doc.error + "\n";
                    // Failures keep the library's file name and error text for the error list
                    // dialog.
                    inErrore.add(new EsitoErroreFirma(doc.document.fileName(), doc.error));

                }
                inLavorazione++;
            }
            //Release the session.
            onDeleteAllSessions();
            actionOnDb = "aggiornaDocumentiMultipliFirmati";
            new EseguiOperazioniSuDB().execute();

        } else {
            Log.e(TAG, "onCAdESSignatureCompleted(): Errore durante la firma: " + result.error);
            String mex = getString(R.string.erroreFirmaMsg, result.error);

            new AlertDialog.Builder(getActivity()).setTitle(R.string.firmaNonRiuscitaTitle).setMessage(mex).setIcon(R.mipmap.exclamation_point).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    onDeleteAllSessions();
                    Intent startAttoLorbetraActivity = new Intent(getActivity(), MainActivity.class);
                    startAttoLorbetraActivity.putExtra("firmati", true);
                    startAttoLorbetraActivity.putExtra("userId", userId);
                    startActivity(startAttoLorbetraActivity);
                    getActivity().finish();
                }
            }).create().show();
        }
    }

    //</editor-fold>

    private void onXAdESSignature(boolean timestamp) throws Exception {
        //If there isn’t an opened session, return.
        if (m_oSession == null)
            return;

        //Create XAdES signature parameters.
        ADTXAdESSignatureParameters sigPar = new ADTXAdESSignatureParameters();

        //Set Remote Signature parameters.
        sigPar.webServiceUrl = ConfigurationFileClass.ARSSWebServiceUrl;
        // Unlike onCAdESSignature, a missing session makes this method return without error, and
        // no destinationDirectory is set, so onXAdESSignatureCompleted exports each signed
        // document itself.
        sigPar.typeOTPAuth = ConfigurationFileClass.ARSSTypeOTPAuth;
        Log.d(TAG, "onXAdESSignature(): typeOTPAuth: " + sigPar.typeOTPAuth);
        sigPar.username = Utils.splitUserId(ConfigurazioneFirmaRemota.utenteLoggato.getDefaultCertif().getUserId());
        Log.d(TAG, "onXAdESSignature(): username: " + sigPar.username);
        sigPar.password = otherPasswordStr;
        Log.d(TAG, "onXAdESSignature(): password: ***");
        sigPar.otp = pinStr;
        Log.d(TAG, "onXAdESSignature(): otp: ***");
        sigPar.enableRESTWebService = true;

        if (timestamp) {
            sigPar.tsaUsername = ConfigurazioneFirmaRemota.utenteLoggato.getUsername();
            sigPar.tsaPassword = ConfigurazioneFirmaRemota.utenteLoggato.getPassword();
        }

        //Start XAdES signature.
        m_oSession.startXAdESSignature(sigPar);
    }

    /**
     * Filled by each completion callback, completati with the updated documents and inErrore with
     * the failures, and read by EseguiOperazioniSuDB; each callback replaces both lists.
     */
    private ArrayList<Documento> completati;
    private ArrayList<EsitoErroreFirma> inErrore;

    /**
     * Exports every signed document into Firmati under its own file name, then updates the
     * matching selected document with name, path, size, MIME type and date, marks it selected and
     * sets the user id; failures go to inErrore. Sessions are then deleted and the database task
     * runs.
     */
    @Override
    public void onXAdESSignatureCompleted(ADTSession session, ADTXAdESSignatureResult result) {
        inLavorazione = 0;

        if (progressDialog != null && progressDialog.isShowing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            });
        }
        //Se XAdES signature notification is called, it means that XAdES signature process is completed
        if (result.succeeded) {
            //Signature succeeded. Details about each kind of result can be found by inspecting
            //document result.
            //Initialize result message.
            String message = "XAdES Signature apposta su " + String.valueOf(result.documents.size()) + " documenti.\n\n";
            completati = new ArrayList<>();
            inErrore = new ArrayList<>();
            //For each document result.
            for (ADTXAdESSignatureResult.DocumentResult doc : result.documents) {
                //If signature for this document succeeded
                if (doc.succeeded) {
                    //Add a success message to the result.
                    message += "Document " + doc.document.fileName() + " succeeded\n";
                    //Export the signed document on external storage, using the same filename of the original document.
                    String destinationDirectory = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/" +
                            ConfigurazioneFirmaRemota.utenteLoggato.getUsername() + "/Firmati/";
                    // Example: a document named atto.xml is written to .../Firmati/atto.xml, and
                    // its Documento gets that name and absolute path.
                    String fileName = doc.document.fileName();
                    Log.d(TAG, "onXAdESSignatureCompleted(): doc.document.fileName(): " + doc.document.fileName());
                    try {
                        // If export fails, the alert is shown and the document is not recorded as
                        // signed.
                        doc.document.export(destinationDirectory + fileName);
                    } catch (Exception e) {
                        String mess = getString(R.string.fileFirmatoNonSalvatoErr, e.getMessage());
                        new AlertDialog.Builder(getActivity()).setTitle(R.string.fileFirmatoNonSalvatoErrTitle).setMessage(mess).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).create().show();
                        e.printStackTrace();
                        // Advanced here because continue skips the increment at the loop's end;
                        // without it the next result would update the wrong selected document.
                        inLavorazione++;
                        continue;
                    }

                    Log.d(TAG, "onXAdESSignatureCompleted(): Firmato e salvato in: " + destinationDirectory + fileName);
                    File fileAfterSigned = new File(destinationDirectory + fileName);
                    Documento daAggiungere = MainActivity.listaSelezionati.get(inLavorazione);
                    // Falls back to the extension of the exported name when no MIME type is found.
                    String tipo = Utils.getMimeType(getActivity(), Uri.fromFile(fileAfterSigned));
                    if (tipo == null) {
                        tipo = Utils.getExtension(fileName);
                    }
                    daAggiungere.setNameDocument(fileAfterSigned.getName());
                    Log.d(TAG, "onXAdESSignatureCompleted(): NameDocument: " + daAggiungere.getNameDocument());

                    daAggiungere.setPathDocument(fileAfterSigned.getAbsolutePath());
                    Log.d(TAG, "onXAdESSignatureCompleted(): PathDocument: " + daAggiungere.getPathDocument());

                    daAggiungere.setSizeDocument(fileAfterSigned.length());
                    Log.d(TAG, "onXAdESSignatureCompleted(): SizeDocument: " + daAggiungere.getSizeDocument());

                    daAggiungere.setMimeType(tipo);
                    daAggiungere.setDataUltimaModifica(fileAfterSigned.lastModified());
                    // Selected and given this user's id before the database task inserts it.
                    daAggiungere.setSelected(true);
                    daAggiungere.setUserId(userId);
                    completati.add(daAggiungere);

                } else {
                    //Aggiunge un messaggio di errore al riepilogo.
                    message += "Document " + doc.document.fileName() + " failed: " + doc.error + "\n";
                    inErrore.add(new EsitoErroreFirma(doc.document.fileName(), doc.error));
                }
                inLavorazione++;
            }
            //Release the session.
            onDeleteAllSessions();
            actionOnDb = "aggiornaDocumentiMultipliFirmati";
            new EseguiOperazioniSuDB().execute();

        } else {
            //XAdES signature failed.
            Log.e(TAG, "onXAdESSignatureCompleted(): Errore durante la firma: " + result.error);
            // Same failure handling as the CAdES callback: an alert whose Ok deletes the sessions
            // and returns to MainActivity.
            String mex = getString(R.string.erroreFirmaMsg, result.error);
            new AlertDialog.Builder(getActivity()).setTitle(R.string.firmaNonRiuscitaTitle).setMessage(mex).setIcon(R.mipmap.exclamation_point).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    onDeleteAllSessions();
                    Intent startAttoLorbetraActivity = new Intent(getActivity(), MainActivity.class);
                    startAttoLorbetraActivity.putExtra("firmati", true);
                    startAttoLorbetraActivity.putExtra("userId", userId);
                    startActivity(startAttoLorbetraActivity);
                    getActivity().finish();
                }
            }).create().show();
        }
    }

    /**
     * Builds the PAdES parameters like the XAdES builder, adding an appearance image decoded from
     * the sigillo_old raw resource. It has no session check of its own, and
     * loadConfigurationAndLaunchSign reports any exception it throws.
     */
    private void onPAdESSignature(boolean timestamp) throws Exception {

        //Crea l'oggetto per la proprietà dei parametri di firma
        ADTPAdESSignatureParameters parameters = new ADTPAdESSignatureParameters();
        //Setta i parametri remoti
        parameters.webServiceUrl = ConfigurationFileClass.ARSSWebServiceUrl;
        parameters.typeOTPAuth = ConfigurationFileClass.ARSSTypeOTPAuth;
        Log.d(TAG, "onPAdESSignature(): typeOTPAuth: " + parameters.typeOTPAuth);
        parameters.username = Utils.splitUserId(ConfigurazioneFirmaRemota.utenteLoggato.getDefaultCertif().getUserId());
        Log.d(TAG, "onPAdESSignature(): username: " + parameters.username);
        parameters.password = otherPasswordStr;
        Log.d(TAG, "onPAdESSignature(): password: ***");
        parameters.otp = pinStr;
        Log.d(TAG, "onPAdESSignature(): otp: ***");
        parameters.enableRESTWebService = true;
        //aggiungo un'immagine da appore come visual sign
        parameters.appearanceImage = BitmapFactory.decodeStream(getResources().openRawResource(R.raw.sigillo_old));

        // TSA credentials are set only when a contextual timestamp was requested.
        if (timestamp) {
            parameters.tsaUsername = ConfigurazioneFirmaRemota.utenteLoggato.getUsername();
            parameters.tsaPassword = ConfigurazioneFirmaRemota.utenteLoggato.getPassword();
        }

        //Start PAdES signature.
        m_oSession.startPAdESSignature(parameters);

    }

    /**
     * Mirrors the XAdES callback: export into Firmati under the same name, update the matching
     * selected document, collect failures, delete the sessions and run the database task.
     */
    @Override
    public void onPAdESSignatureCompleted(ADTSession session, ADTPAdESSignatureResult result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    progressDialog.dismiss();
                }
            });
        }
        //Se la firma è riuscita
        inLavorazione = 0;
        if (result.succeeded) {
            //Inizializza il messaggio di esito.
            String message = "PAdES Signature apposta su " + String.valueOf(result.documents.size()) + " documenti.\n\n";
            completati = new ArrayList<>();
            inErrore = new ArrayList<>();
            //Per ciascun documento firmato.
            for (ADTPAdESSignatureResult.DocumentResult doc : result.documents) {
                //Se la firma del documento è andata a buon fine.
                if (doc.succeeded) {
                    //Aggiunge un messaggio di successo al riepilogo.
                    message += "Document " + doc.document.fileName() + " succeeded\n";
                    String destinationDirectory = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/" +
                            ConfigurazioneFirmaRemota.utenteLoggato.getUsername() + "/Firmati/";
                    String fileName = doc.document.fileName();
                    Log.d(TAG, "onPAdESSignatureCompleted(): doc.document.fileName(): " + doc.document.fileName());
                    try {
                        doc.document.export(destinationDirectory + fileName);
                    } catch (Exception e) {
                        String mess = getString(R.string.fileFirmatoNonSalvatoErr, e.getMessage());
                        new AlertDialog.Builder(getActivity()).setTitle(R.string.fileFirmatoNonSalvatoErrTitle).setMessage(mess).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).create().show();
                        e.printStackTrace();
                        // Advanced before continue so the next result still maps to the next
                        // selected document.
                        inLavorazione++;
                        continue;
                    }

                    Log.d(TAG, "onPAdESSignatureCompleted(): Firmato e salvato in: " + destinationDirectory + fileName);
                    File fileAfterSigned = new File(destinationDirectory + fileName);
                    Documento daAggiungere = MainActivity.listaSelezionati.get(inLavorazione);
                    // Falls back to the extension of the exported name when no MIME type is found.
                    String tipo = Utils.getMimeType(getActivity(), Uri.fromFile(fileAfterSigned));
                    if (tipo == null) {
                        tipo = Utils.getExtension(fileName);
                    }
                    daAggiungere.setNameDocument(fileAfterSigned.getName());
                    Log.d(TAG, "onPAdESSignatureCompleted(): NameDocument: " + daAggiungere.getNameDocument());

                    daAggiungere.setPathDocument(fileAfterSigned.getAbsolutePath());
                    Log.d(TAG, "onPAdESSignatureCompleted(): PathDocument: " + daAggiungere.getPathDocument());

                    daAggiungere.setSizeDocument(fileAfterSigned.length());
                    Log.d(TAG, "onPAdESSignatureCompleted(): SizeDocument: " + daAggiungere.getSizeDocument());

                    daAggiungere.setMimeType(tipo);
                    daAggiungere.setDataUltimaModifica(fileAfterSigned.lastModified());
                    daAggiungere.setSelected(true);
                    daAggiungere.setUserId(userId);
                    completati.add(daAggiungere);

                } else {
                    //Aggiunge un messaggio di errore al riepilogo.
                    message += "Document " + doc.document.fileName() + " failed: " + doc.error + "\n";
                    inErrore.add(new EsitoErroreFirma(doc.document.fileName(), doc.error));

                }
                inLavorazione++;
            }
            //Release the session.
            onDeleteAllSessions();
            actionOnDb = "aggiornaDocumentiMultipliFirmati";
            new EseguiOperazioniSuDB().execute();
        } else {
            //Errore durante la firma.
            Log.e(TAG, "onPAdESSignatureCompleted(): Errore durante la firma: " + result.error);
            // Same failure handling as the other callbacks: Ok deletes the sessions and returns to
            // MainActivity.
            String mex = getString(R.string.erroreFirmaMsg, result.error);
            new AlertDialog.Builder(getActivity()).setTitle(R.string.firmaNonRiuscitaTitle).setMessage(mex).setIcon(R.mipmap.exclamation_point).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    onDeleteAllSessions();
                    Intent startAttoLorbetraActivity = new Intent(getActivity(), MainActivity.class);
                    startAttoLorbetraActivity.putExtra("firmati", true);
                    startAttoLorbetraActivity.putExtra("userId", userId);
                    startActivity(startAttoLorbetraActivity);
                    getActivity().finish();
                }
            }).create().show();
        }
    }

    //<editor-fold desc="MARCA TEMPORALE FUNCTIONS">
    private void startMarcaTemporale(ADTTimestampParameters.TimestampType timestampType) throws Exception {
        //If there isn’t an opened session, show up an error message.
        if (m_oSession == null) {
            // Needs an open session and throws CustomException with the MarcaError text otherwise.
            // The TSA credentials come from the logged user, the type is the TSD or TSR value
            // passed in, and results go to pathToMoveSignedFile.
            String message = getString(R.string.MarcaError, getString(R.string.nullSessionErr));
            throw new CustomException(message);
        }
        //Crea il set dei parametri di marcatura temporale (timestamp / timestamp-sign)
        ADTTimestampParameters parameters = new ADTTimestampParameters();
        //Recupera l'url del servizio di TSA.
        parameters.tsaServiceUrl = ConfigurationFileClass.TSAWebServiceUrl;
        //imposto l'username del titolare della marca temporale stessa
        parameters.tsaUsername = ConfigurazioneFirmaRemota.utenteLoggato.getUsername();
        //imposto il corrispettivo password
        parameters.tsaPassword = ConfigurazioneFirmaRemota.utenteLoggato.getPassword();
        Log.d(TAG, "startMarcaTemporale() username: " + parameters.tsaUsername + ", password: ***");
        //inserisco il tipo di marca scelta
        parameters.type = timestampType;
        //imposto la destination directory in cui salvare il file marcato
        parameters.destinationDirectory = pathToMoveSignedFile;
        Log.d(TAG, "startMarcaTemporale(): destinationDirectory: " + parameters.destinationDirectory);
        // The outcome arrives in onTimestampCompleted through the listener attached in
        // createSession.
        m_oSession.startTimestamp(parameters);
    }

    /**
     * On success each marked document gets setMarcato(true) and takes the output file's name,
     * path, size, MIME type and date, then joins completati; failures join inErrore and are
     * logged. Sessions are then deleted and the database task records the results.
     */
    @Override
    public void onTimestampCompleted(ADTSession session, ADTTimestampResult result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        inLavorazione = 0;
        //Se il timestamp è andato a buon fine
        if (result.succeeded) {
            //Inizializza il messaggio di risultato per l'utente.
            String message = tipoMarcaScelta + " Timestamp apposta su " + String.valueOf(result.documents.size()) + " documenti.\n\n";
            completati = new ArrayList<>();
            inErrore = new ArrayList<>();
            //Per oggetto marcato.
            for (ADTTimestampResult.DocumentResult doc : result.documents) {
                //Se la marca temporale è andata a buon fine.
                if (doc.succeeded) {
                    Log.d(TAG, "onTimestampCompleted(): Marcato e salvato in: " + doc.outputFilePath);
                    Documento daAggiungere = MainActivity.listaSelezionati.get(inLavorazione);
                    // Set here so EseguiOperazioniSuDB takes its marked branch; the document keeps
                    // whatever firmato value it had.
                    daAggiungere.setMarcato(true);
                    String dest = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/" +
                            username + "/Firmati/";
                    File file = new File(doc.outputFilePath);
                    String ext = Utils.getMimeType(getActivity(), Uri.fromFile(file));
                    if (ext == null) {
                        ext = Utils.getExtension(file.getName());
                    }
                    daAggiungere.setMimeType(ext);

                    // The name is the output file's own, so it can differ from the name the
                    // document was imported with.
                    daAggiungere.setNameDocument(file.getName());
                    Log.d(TAG, "onTimestampCompleted(): NameDocument: " + daAggiungere.getNameDocument());

                    daAggiungere.setPathDocument(file.getAbsolutePath());
                    Log.d(TAG, "onTimestampCompleted(): PathDocument: " + daAggiungere.getPathDocument());

                    daAggiungere.setSizeDocument(file.length());
                    Log.d(TAG, "onTimestampCompleted(): SizeDocument: " + daAggiungere.getSizeDocument());

                    daAggiungere.setDataUltimaModifica(file.lastModified());
                    Log.d(TAG, "onTimestampCompleted(): DataUltimaModifica: " + daAggiungere.getDataUltimaModifica());

                    completati.add(daAggiungere);
                } else {
                    //Aggiungi un messaggio di errore al messaggio riepilogativo.
                    message += "Documento " + doc.document.fileName() + " failed: " + doc.error + "\n";
                    // Logs the running message, which by now holds every failure met so far.
                    Log.e(TAG,message);
                    inErrore.add(new EsitoErroreFirma(doc.document.fileName(), doc.error));

                }
                inLavorazione++;
            }

            //Release the session.
            onDeleteAllSessions();
            actionOnDb = "aggiornaDocumentiMultipliFirmati";
            new EseguiOperazioniSuDB().execute();
        } else {
            //Errore durante la firma.
            Log.e(TAG, "onTimestampCompleted(): Errore durante la firma: " + result.error);
            // Same failure handling as the signature callbacks, with the timestamp title and
            // message.
            String mex = getString(R.string.erroreMarcaMsg, result.error);
            new AlertDialog.Builder(getActivity()).setTitle(R.string.marcaNonRiuscitaTitle).setMessage(mex).setIcon(R.mipmap.exclamation_point).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    onDeleteAllSessions();
                    Intent startAttoLorbetraActivity = new Intent(getActivity(), MainActivity.class);
                    startAttoLorbetraActivity.putExtra("firmati", true);
                    startAttoLorbetraActivity.putExtra("userId", userId);
                    startActivity(startAttoLorbetraActivity);
                    getActivity().finish();
                }
            }).create().show();
        }

    }
    //</editor-fold>

    private void onDeleteAllSessions() {
        //If there isn’t an opened storage, return.
        if (m_oStorage == null)
            return;
        //If there is an opened session, close it.
        if (m_oSession != null)
            closeSession();
        //Delete all sessions present in the storage.
        m_oStorage.deleteAllSessions();
    }


    /**
     * Runs the database step chosen by actionOnDb on a background thread, then navigates or shows
     * the errors. Its data come from fields, not from the task arguments: completati, inErrore,
     * certificatoDefault and MainActivity.listaEsitiPositiviFirmatiRemoti.
     */
    public class EseguiOperazioniSuDB extends AsyncTask<Documento, Object, Documento> {
        /**
         * Opened anew in doInBackground for each run.
         */
        DatabaseHelper db = null;
        /**
         * Set only by the ScegliCertificatoDefault branch and cleared by the remote branch; when
         * true, onPostExecute shows the decoding error and skips every navigation.
         */
        private boolean erroreDecodifica = false;

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread, where runOnUiThread runs the Runnable at once,
            // so pDialogM exists before the switch below uses it.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pDialogM == null)
                        pDialogM = new ProgressDialog(getActivity());
                }
            });

            switch (actionOnDb) {
                case "ScegliCertificatoDefault":
                    pDialogM.setMessage(getString(R.string.SalvataggioMsg));
                    break;
                default:
                    break;
            }
        }

        @Override
        protected Documento doInBackground(Documento... documentos) {
            inLavorazione = 0;
            //apro il db
            db = new DatabaseHelper(getActivity());

            switch (actionOnDb) {
                case "aggiornaDocumentiMultipliFirmati":
                    Log.d(TAG, "EseguiOperazioniSuDB(): aggiornaDocumentiMultipliFirmati");
                    // Each completed document is inserted as firmato, timestamped ones included.
                    // cancellaDocumento is first called for a document neither signed nor marked,
                    // and for a marked one only with a TSD choice. Example: an unsigned file given
                    // a TSR mark has isMarcato true and tipoMarcaScelta "TSR", so no
                    // cancellaDocumento call happens and it is inserted as firmato.
                    for (Documento doc : completati) {
                        if (!doc.isFirmato() && !doc.isMarcato()) {
                            db.cancellaDocumento(doc, 0, null, null);

                            Log.d(TAG, "EseguiOperazioniSuDB(): cancello da daFirmare il file " + doc.getNameDocument());
                        } else {
                            if (tipoMarcaScelta != null) {
                                if (doc.isMarcato() && tipoMarcaScelta.equals("TSD")) {
                                    //cancellalo dal daFirmare!!!
                                    db.cancellaDocumento(doc, 0, null, null);
                                    Log.d(TAG, "EseguiOperazioniSuDB(tsd): cancello da daFirmare il file " + doc.getNameDocument());
                                }
                            }
                        }
                        doc.setFirmato(true);
                        db.insertDocument(doc);
                    }
                    break;
                case "ScegliCertificatoDefault":
                    Log.d(TAG, "EseguiOperazioniSuDB(): doInBackground(): DatabaseInfo.SCEGLI_CERTIFICATO_DEFAULT");
                    // Writes the chosen certificate, then reloads the logged user, whose
                    // getDefaultCertif() the sign action reads. The reloaded password goes through
                    // decodePwdIfNecessary again, here so that onPostExecute checks the outcome,
                    // and username is refreshed from it.
                    db.impostaCertificatoUtente(userId, certificatoDefault);
                    ConfigurazioneFirmaRemota.utenteLoggato = db.retrieveLoggedUser();
                    erroreDecodifica = Utils.decodePwdIfNecessary(getActivity(), LoginActivity.invokeNativeFunction(), ConfigurazioneFirmaRemota.utenteLoggato);
                    username = ConfigurazioneFirmaRemota.utenteLoggato.getUsername();

                    break;
                // Moves every failed remote result from the shared list to inErrore, leaving only
                // successes. The i-- keeps the index on the element that shifted into the removed
                // slot. Example: [ok, fail, fail, ok] removes index 1 twice and ends as [ok, ok]
                // with two errors.
                case "aggiornaDocumentiMultipliFirmatiRemoti":
                    erroreDecodifica = false;

                    inErrore = new ArrayList<>();
                    for (int i = 0; i < MainActivity.listaEsitiPositiviFirmatiRemoti.size(); i++) {
                        if (!MainActivity.listaEsitiPositiviFirmatiRemoti.get(i).isFirmato()) {
                            Documento doc = MainActivity.listaEsitiPositiviFirmatiRemoti.get(i);
                            inErrore.add(new EsitoErroreFirma(doc.getNameDocument(), doc.getEsitoFirmaRemota()));
                            MainActivity.listaEsitiPositiviFirmatiRemoti.remove(i);
                            i--;
                        }
                    }
                    break;
                default:
                    break;
            }
            // Every branch returns null; onPostExecute reads the fields instead.
            return null;
        }

        @Override
        protected void onPostExecute(final Documento doc) {
            // Already on the UI thread, so the Runnable runs at once and the dialog closes before
            // any navigation.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pDialogM != null && pDialogM.isShowing()) {
                        pDialogM.dismiss();
                    }
                }
            });
            if (erroreDecodifica) {
                Utils.Alert(getActivity(), getString(R.string.decodeErrorMsg), getString(R.string.serverErrorResponseTitle), true, R.mipmap.exclamation_point);
            } else {
                switch (actionOnDb) {
                    case "ScegliCertificatoDefault":
                        break;
                    case "aggiornaDocumentiMultipliFirmati":
                        Log.d(TAG, "onPostExecute(FINISH_OPERATION_SIGN)");
                        // Any failure shows the error list; on Ok the screen goes to
                        // MainActivity's local signed view when at least one document completed,
                        // and backs out otherwise. With no failures it goes there directly.
                        if (inErrore != null && inErrore.size() > 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            LayoutInflater inflater = getActivity().getLayoutInflater();
                            final View dialogLayout = inflater.inflate(R.layout.dialog_for_error_result_signed_file, null);
                            builder.setView(dialogLayout);

                            // The field now points at the dialog's list, replacing the activity's
                            // one.
                            recyclerView = dialogLayout.findViewById(R.id.list_error);

                            setupRecyclerView((RecyclerView) recyclerView, inErrore);
                            builder.setIcon(R.mipmap.exclamation_point);
                            builder.setTitle(getString(R.string.erroreFirmaTitle));
                            builder.setCancelable(false);

                            builder.setPositiveButton("Ok",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            //go back to main
                                            Intent startAttoLorbetraActivity = new Intent(getActivity(), MainActivity.class);
                                            if (completati != null && completati.size() > 0) {
                                                startAttoLorbetraActivity.putExtra("doveVado", "selezioneFirmatiLocali");
                                                startAttoLorbetraActivity.putExtra("userId", userId);
                                                startActivity(startAttoLorbetraActivity);
                                                getActivity().finish();
                                            } else {
                                                getActivity().onBackPressed();
                                            }
                                        }
                                    });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } else {
                            Intent startAttoLorbetraActivity = new Intent(getActivity(), MainActivity.class);
                            startAttoLorbetraActivity.putExtra("doveVado", "selezioneFirmatiLocali");
                            startAttoLorbetraActivity.putExtra("userId", userId);
                            startActivity(startAttoLorbetraActivity);
                            getActivity().finish();
                        }


                        break;
                    case "aggiornaDocumentiMultipliFirmatiRemoti":
                        // inErrore was rebuilt by doInBackground for this branch, so it is
                        // non-null here; the shared list now holds only successes and decides
                        // where Ok leads.
                        if (inErrore.size() > 0) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    LayoutInflater inflater = getActivity().getLayoutInflater();
                                    final View dialogLayout = inflater.inflate(R.layout.dialog_for_error_result_signed_file, null);
                                    builder.setView(dialogLayout);

                                    recyclerView = dialogLayout.findViewById(R.id.list_error);

                                    setupRecyclerView((RecyclerView) recyclerView, inErrore);
                                    builder.setIcon(R.mipmap.exclamation_point);
                                    builder.setTitle(getString(R.string.erroreFirmaTitle));
                                    builder.setCancelable(false);

                                    builder.setPositiveButton("Ok",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                    Intent startAttoLorbetraActivity = new Intent(getActivity(), MainActivity.class);
                                                    if (MainActivity.listaEsitiPositiviFirmatiRemoti.size() > 0) {
                                                        startAttoLorbetraActivity.putExtra("doveVado", "selezioneFirmatiRemoti");
                                                        startAttoLorbetraActivity.putExtra("userId", userId);
                                                        startActivity(startAttoLorbetraActivity);
                                                        getActivity().finish();
                                                    } else {
                                                        getActivity().onBackPressed();
                                                    }
                                                }
                                            });
                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                                }
                            });
                        } else {
                            Intent startAttoLorbetraActivity = new Intent(getActivity(), MainActivity.class);
                            startAttoLorbetraActivity.putExtra("doveVado", "selezioneFirmatiRemoti");
                            startAttoLorbetraActivity.putExtra("userId", userId);
                            startActivity(startAttoLorbetraActivity);
                            getActivity().finish();
                        }

                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * First set from the activity layout in onActivityCreated, then replaced by the list inside
     * each error dialog.
     */
    private View recyclerView;


    /**
     * A null list gets an empty adapter so the dialog still shows; notifyDataSetChanged redraws
     * the list after the adapter is set.
     */
    private void setupRecyclerView(@NonNull RecyclerView recyclerView, ArrayList<EsitoErroreFirma> listaEsiti) {
        if (listaEsiti != null) {
            recyclerView.setAdapter(new SimpleItemRecyclerViewAdapter(listaEsiti));

        } else {
            ArrayList<EsitoErroreFirma> listaEsitiVuota = new ArrayList<>();
            recyclerView.setAdapter(new SimpleItemRecyclerViewAdapter(listaEsitiVuota));
            Log.d(TAG, "setupRecyclerView(): setAdapter(" + "vuoto)");
        }
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Shows one row per EsitoErroreFirma, holding the list it is given by reference.
     */
    public class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<ViewHolder> {

        private ArrayList<EsitoErroreFirma> listaEsiti;

        public SimpleItemRecyclerViewAdapter(ArrayList<EsitoErroreFirma> listaEsiti) {
            this.listaEsiti = listaEsiti;
            Log.d(TAG, "SimpleItemRecyclerViewAdapter(): setAdapter(" + "this.listaEsiti.size(): " + this.listaEsiti.size() + ")");
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_esito, parent, false);
            Log.d(TAG, "onCreateViewHolder(): inflate view...");

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            Log.d(TAG, "onBindViewHolder(): position: " + position);
            // The holder keeps its row's entry so the click listener below shows that row's path
            // and error.
            holder.esito = listaEsiti.get(position);
            holder.error.setText(holder.esito.getErrore());
            holder.pathFile.setText(holder.esito.getPathFile());
            Log.d(TAG, "onBindViewHolder(): esito.getPathFile(): " + holder.esito.getPathFile());
            Log.d(TAG, "onBindViewHolder(): esito.getErrore(): " + holder.esito.getErrore());

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String mex = getString(R.string.signFileErrorMsg, holder.esito.getPathFile(), holder.esito.getErrore());
                    AlertDialog.Builder builder;

                    // The flagged Html.fromHtml exists from Android N onward, and earlier releases
                    // use the one-argument form. The title shows the path in blue followed by "non
                    // è stato firmato!", and the message shows the error in red.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        builder = new AlertDialog.Builder(getActivity()).setTitle(Html.fromHtml("<font color='#0565ff'>" + holder.esito.getPathFile() + "</font>&nbsp;non è stato firmato!", Html.FROM_HTML_MODE_LEGACY));
                        builder.setMessage(Html.fromHtml("<font color='#f44336'>" + holder.esito.getErrore() + "</font>", Html.FROM_HTML_MODE_LEGACY));
                    } else {

                        builder = new AlertDialog.Builder(getActivity()).setTitle(Html.fromHtml("<font color='#0565ff'>" + holder.esito.getPathFile() + "</font>&nbsp;non è stato firmato!"));
                        builder.setMessage(Html.fromHtml("<font color='#f44336'>" + holder.esito.getErrore() + "</font>"));

                    }
                    builder.setIcon(R.mipmap.exclamation_point);
                    builder.setCancelable(true)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            });
        }

        @Override
        public int getItemCount() {
            // The row count follows the size of the list given to the constructor.
            return listaEsiti.size();
        }
    }

    /**
     * Holds the row views from list_esito: the path text, the error text and the whole row, which
     * is the click target.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView pathFile;
        public final TextView error;
        public EsitoErroreFirma esito;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            pathFile = (TextView) view.findViewById(R.id.pathFile);
            error = (TextView) view.findViewById(R.id.error);
        }
    }

}
