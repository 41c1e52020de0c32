/*
 * Verifies the signatures or timestamp of the first selected document and shows the result as a
 * multilevel list, whose items load their HTML detail into a WebView. Verification runs either
 * locally, through an ADT library session, or remotely, through an HTTP request. onCreate reads
 * the credentials, file name, original file and remote flag, then derives the extension that picks
 * the kind of check: tsd for timestamp data, tsr or tst for timestamp token, and any other for
 * signatures. onViewCreated starts the check, after EseguiOperazioniSuDB loads the logged-in user
 * whenever the static user is still null. Local checks go openStorage, createSession,
 * importDocumentFromFile, then a start call whose completion callback builds the list. The static
 * dataVerifica, set through the date and time pickers, carries a chosen verification moment into
 * later runs, including those of later instances of this fragment.
 */
package com.lorbetra.esignapp.fragment_documenti;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lorbetra.esignapp.ConfigurazioneFirmaRemota;
import com.lorbetra.esignapp.LoginActivity;
import com.lorbetra.esignapp.MainActivity;
import com.lorbetra.esignapp.R;
import com.lorbetra.esignapp.Splashscreen;
import com.lorbetra.esignapp.adapter.ExpandableListAdapter;
import com.lorbetra.esignapp.configurations.ConfigurationFileClass;
import com.lorbetra.esignapp.data_for_verification.BaseItem;
import com.lorbetra.esignapp.data_for_verification.DataProvider;
import com.lorbetra.esignapp.data_for_verification.GroupItem;
import com.lorbetra.esignapp.database.DatabaseHelper;
import com.lorbetra.esignapp.entity.CustomException;
import com.lorbetra.esignapp.entity.Documento;
import com.lorbetra.esignapp.entity.FileParameter;
import com.lorbetra.esignapp.http.RequestHttpManager;
import com.lorbetra.esignapp.http.ResponseHttpManager;
import com.lorbetra.esignapp.utility.Utils;

import it.aruba.adt.ADTDocument;
import it.aruba.adt.ADTSession;
import it.aruba.adt.ADTStorage;
import it.aruba.adt.internal.json.FastJSONObject;
import it.aruba.adt.verification.response.ADTVOLCertificate;
import it.aruba.adt.verification.response.ADTVOLSignatureVerificationResponse;
import it.aruba.adt.verification.response.ADTVOLSigner;
import it.aruba.adt.verification.response.ADTVOLTimestampDataVerificationResponse;
import it.aruba.adt.verification.response.ADTVOLTimestampTokenVerificationResponse;
import it.aruba.adt.verification.signature.ADTSignatureVerificationCompletionListener;
import it.aruba.adt.verification.signature.ADTSignatureVerificationParameters;
import it.aruba.adt.verification.signature.ADTSignatureVerificationResult;
import it.aruba.adt.verification.timestamp.data.ADTTimestampDataVerificationCompletionListener;
import it.aruba.adt.verification.timestamp.data.ADTTimestampDataVerificationParameters;
import it.aruba.adt.verification.timestamp.data.ADTTimestampDataVerificationResult;
import it.aruba.adt.verification.timestamp.token.ADTTimestampTokenVerificationCompletionListener;
import it.aruba.adt.verification.timestamp.token.ADTTimestampTokenVerificationParameters;
import it.aruba.adt.verification.timestamp.token.ADTTimestampTokenVerificationResult;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;

import pl.melraro.multilevellistview.ItemInfo;
import pl.melraro.multilevellistview.MultiLevelListView;
import pl.melraro.multilevellistview.OnItemClickListener;

/**
 * Classe che rappresenta il fragment per la verifica (locale o remota) del file selezionato
 */
public class VerificaFragment extends Fragment implements ADTSignatureVerificationCompletionListener, ADTTimestampDataVerificationCompletionListener, ADTTimestampTokenVerificationCompletionListener, Toolbar.OnMenuItemClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    private static final String TAG = "VerificaFragment";
    private String username;
    private String nomeFile;
    private String fileDiOrigine;
    private String password;
    private int userId;
    /**
     * Selects the branch in EseguiOperazioniSuDB. It is set to "recuperaUtenteLoggato" before the
     * task runs. Only that value has a case in the task's switches; the remote success path writes
     * another value but runs no task.
     */
    private String actionOnDb;
    /**
     * Verification moment in epoch milliseconds, chosen in onTimeSet. Null means verify at the
     * current time. Because it is static, it outlives this instance and is never reset here, so a
     * new fragment reuses the last chosen date. It reaches the library as verificationDate and the
     * server as setVerifyData, both through String.valueOf.
     */
    public static Long dataVerifica;

    /**
     * Shared by the local and remote flows. It is created lazily, reused, given a new message per
     * run, and dismissed by the verification callbacks or the remote response.
     */
    private ProgressDialog progressDialog;

    private Toolbar toolbar;
    private WebView myWebView;

    private RequestHttpManager requestHttpManager;
    private ResponseHttpManager responseHttpManager;

    private LinearLayout dettaglioVerificaItem;

    private ImageView iconaFirmaIntegra;
    private TextView textFirmaIntegra;
    private TextView textFirmaIntegraDetails;
    private ImageView iconaCertificato;
    private TextView textCertificato;
    private TextView textCertificatoDetails;
    private ImageView iconaDelibera;
    private TextView textDelibera;

    /**
     * Extension of the first selected document's name, compared case-sensitively with "tsd", "tsr"
     * and "tst". Any other value, including uppercase forms, takes the signature path.
     */
    private String extension;

    /**
     * True sends the file to the server through requestHttpManager; false verifies it on the
     * device with the ADT session.
     */
    private boolean remota;

    private MultiLevelListView listaVerifica;
    private DataProvider data;
    private ExpandableListAdapter listAdapter;

    /**
     * Storage, session and document form a chain. A session comes from the storage and documents
     * are added to the session, so they are opened in that order and closed in reverse.
     */
    private ADTStorage m_oStorage = null;
    private ADTSession m_oSession = null;
    private ADTDocument m_oDocument = null;
    private ADTSignatureVerificationResult risultatoVerifica;

    private DatePickerDialog dateDialog;
    private TimePickerDialog timeDialog;
    /**
     * The date picked in onDateSet is kept in these fields until onTimeSet combines it with the
     * picked time.
     */
    private int firstYear;
    private int firstMonth;
    private int firstDay;
    private int firstHour;
    private int firstMinute;
    /**
     * The moment the date menu item was tapped, used in onTimeSet as the latest verification time
     * allowed.
     */
    private long defaultTimeInLong;

    /**
     * Nothing is set up unless the window's decor view is shown; otherwise the activity is
     * finished and Splashscreen is started. Saved state is read first and intent extras second, so
     * when the intent has extras they win. For example, a saved "remota" of true is replaced by a
     * missing intent extra's default of false. The extension is taken from
     * MainActivity.listaSelezionati.get(0), so that list must hold at least one document here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate(): INSIDE");

        // Without an attached activity, neither the window check nor the intent can be reached.
        if(getActivity() == null) return;

        if(getActivity().getWindow().getDecorView().isShown()) {
           Intent intent = getActivity().getIntent();
            if(savedInstanceState != null) {
                password = savedInstanceState.getString("password");
                Log.d(TAG, "onCreate(): savedInstanceState.getString().password set: " + (password != null));
                username = savedInstanceState.getString("username");
                Log.d(TAG, "onCreate(): savedInstanceState.getString().username: " + username);
                userId = savedInstanceState.getInt("userId");
                nomeFile = savedInstanceState.getString("nomeFile");
                Log.d(TAG, "onCreate(): savedInstanceState.getString().nomeFile: " + nomeFile);
                fileDiOrigine = savedInstanceState.getString("fileDiOrigine");
                Log.d(TAG, "onCreate(): fileDiOrigine: " + fileDiOrigine);
                remota = savedInstanceState.getBoolean("remota", false);
                Log.d(TAG, "onCreate(): remota: " + remota);
            }

            // userId falls back to -1 when the extra is absent, while the string fields become
            // null.
            if(intent != null && intent.getExtras() != null) {
                userId = intent.getIntExtra("userId", -1);
                Log.d(TAG, "onCreate(): userId: " + userId);
                username = intent.getStringExtra("username");
                Log.d(TAG, "onCreate(): username: " + username);
                password = intent.getStringExtra("password");
                Log.d(TAG, "onCreate(): password set: " + (password != null));
                nomeFile = intent.getStringExtra("nomeFile");
                Log.d(TAG, "onCreate(): nomeFile: " + nomeFile);
                fileDiOrigine = intent.getStringExtra("fileDiOrigine");
                Log.d(TAG, "onCreate(): fileDiOrigine: " + fileDiOrigine);
                remota = intent.getBooleanExtra("remota", false);
                Log.d(TAG, "onCreate(): remota: " + remota);
            }

            // Getting extensions
            extension  = Utils.getExtension(MainActivity.listaSelezionati.get(0).getNameDocument());

        }else{
            // The fragment cannot run without its activity state, so the app restarts from the
            // splash screen.
            getActivity().finish();
            Intent intent = new Intent(getActivity(), Splashscreen.class);
            startActivity(intent);
        }

    }

    /**
     * Saves the same keys that onCreate reads back. The extension is left out because onCreate
     * derives it again from the selected list.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState(): ");
        outState.putString("password", password);
        outState.putInt("userId", userId);
        outState.putString("username", username);
        outState.putString("nomeFile", nomeFile);
        outState.putString("fileDiOrigine", fileDiOrigine);
        outState.putBoolean("remota", remota);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop(): INSIDE");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume(): INSIDE");
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView(): INSIDE");
        return inflater.inflate(R.layout.verifica_layout_fragment, container, false);
    }

    /**
     * Binds the views and the HTTP response handler, then starts verification. responseHttpManager
     * must exist before any remote request, including the one sent later from
     * EseguiOperazioniSuDB.onPostExecute and onTimeSet. That is why it is built here, before the
     * branch at the end.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated(): INSIDE");

        // The toolbar and the list are looked up in the activity's layout, not in this fragment's
        // view. The activity's layout must therefore contain toolbar_for_settings and listView.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar_for_settings);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onViewCreated(): onBackPressed()");
                getActivity().onBackPressed();
            }
        });

        // Routes toolbar menu taps, including the date item added after a signed result, to
        // onMenuItemClick.
        toolbar.setOnMenuItemClickListener(this);

        listaVerifica = (MultiLevelListView) getActivity().findViewById(R.id.listView);

        // Hidden until an item is tapped; both click callbacks in mOnItemClickListener make it
        // visible.
        dettaglioVerificaItem = (LinearLayout) view.findViewById(R.id.dettaglioVerificaItem);

        // Imposto la maniglia con il WebView
        myWebView = (WebView) view.findViewById(R.id.htmlMsg);

        // Preparo il manager per le richieste HTTP per verificare le firme.
        requestHttpManager = new RequestHttpManager(getActivity());

        // Preparo la response relativa all'operazione di verifica remota del file.
        responseHttpManager = new ResponseHttpManager() {
            // A byte[] body is a JSON verification result; its "content" object is decoded into
            // the response type that matches the extension. A String body is an error or status
            // text parsed by Utils.convertJsonResponseToObject. All view work is posted with
            // runOnUiThread, so this callback may arrive on any thread.
            @Override
            public void onSuccess(Object body, String requestName, String folder) {
                // Filled by Utils.convertJsonResponseToObject and not read again here.
                ArrayList<Documento> documenti = new ArrayList<>();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is dismissed before the body is examined, so it closes on
                        // every success path, even one that ends in an error alert.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                });
                // Only "requestForverifyFile" is handled; any other request name falls through and
                // does nothing.
                switch (requestName) {
                    case "requestForverifyFile": {
                        if(body instanceof byte[]){
                            if(extension.equals("tsd")){

                                final ADTTimestampDataVerificationResult oResult = new ADTTimestampDataVerificationResult();
                                // new String(byte[]) decodes with the platform default charset
                                // before the JSON is parsed. Only the "content" field is passed to
                                // decodeFromJSON.
                                FastJSONObject content = FastJSONObject.parse(new String((byte[])body));
                                content = content.objectField("content");
                                oResult.response = new ADTVOLTimestampDataVerificationResponse ();
                                oResult.response.decodeFromJSON(content);

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        buildDataProviderForTimeStampDataVerification(oResult.response);

                                    }
                                });

                            }else if(extension.equals("tsr") || extension.equals("tst")){

                                // Same decoding as the tsd branch, but into a token response,
                                // which then goes to
                                // buildDataProviderForTimeStampTokenVerification.
                                final ADTTimestampTokenVerificationResult oResult = new ADTTimestampTokenVerificationResult();
                                FastJSONObject content = FastJSONObject.parse(new String((byte[])body));
                                content = content.objectField("content");
                                oResult.response = new ADTVOLTimestampTokenVerificationResponse();
                                oResult.response.decodeFromJSON(content);

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        buildDataProviderForTimeStampTokenVerification(oResult.response);
                                    }
                                });

                            }else {

                                // Si aggiunge voce al menu per la verifica in wizard
                                if(toolbar.getMenu().findItem(R.id.actionToolbarVerificaData) == null){
                                    // The findItem check keeps repeated verifications from
                                    // inflating the date menu item a second time.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            toolbar.inflateMenu(R.menu.action_toolbar_verifica_data);
                                        }
                                    });
                                }

                                // For signature files, the decoded signers decide between showing
                                // the tree and showing the no-signature dialog.
                                final ADTSignatureVerificationResult oResult = new ADTSignatureVerificationResult();
                                FastJSONObject content = FastJSONObject.parse(new String((byte[]) body));
                                content = content.objectField("content");
                                oResult.response = new ADTVOLSignatureVerificationResponse();
                                oResult.response.decodeFromJSON(content);


                                // Mostro finestre di dialogo a secondo che la response abbia firmatari o meno
                                if (oResult.response.signers != null && !oResult.response.signers.isEmpty()) {

                                    // buildDataProviderForSign touches the list and adapter, so it
                                    // runs on the UI thread.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            buildDataProviderForSign(oResult.response);
                                        }
                                    });

                                } else {

                                    // The text is read from resources here, before posting, and
                                    // then captured by the Runnable as a final local.
                                    final String message = getString(R.string.firmaNonPresente);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            new AlertDialog.Builder(getActivity())
                                                    .setTitle(R.string.firmaNonPresenteTitle)
                                                    .setMessage(message)
                                                    .setIcon(R.mipmap.exclamation_point)
                                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            // On the remote path no storage is normally open, so
                                                            // onDeleteAllSessions returns at its first null
                                                            // check before going back.
                                                            onDeleteAllSessions();
                                                            getActivity().onBackPressed();
                                                        }
                                                    })
                                                    .create()
                                                    .show();
                                        }
                                    });
                                }
                            }
                        }else{

                            try {

                                // Returns an error text, or null when the JSON holds none;
                                // malformed JSON throws JSONException and ends in the catch below.
                                String error = Utils.convertJsonResponseToObject((String)body, requestName,documenti, null);
                                Log.d(TAG, "ResponseHttpManager(requestSignFile):response.error: " + error);
                                String response = (String) body;
                                // A non-null error is shown only when it contains "errore"; any
                                // other non-null error produces no alert.
                                if(error != null){
                                    if(error.contains("errore")){
                                        Utils.Alert(getActivity(), error, getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
                                        Log.d(TAG, "ResponseHttpManager():Errore: " + error);
                                    }
                                }else if(response.contains("502 Bad Gateway")){
                                    Utils.Alert(getActivity(), getString(R.string.error502), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
                                    Log.d(TAG, "ResponseHttpManager():Errore: " + error);

                                }else if(response.contains("Error")){
                                    Utils.Alert(getActivity(), getString(R.string.genericError), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
                                }else{
                                    // A String body with no error markers only records this action
                                    // name; no task or view update follows here.
                                    actionOnDb = "aggiornaDocumentiMultipliFirmatiRemoti";
                                }
                            } catch (JSONException e) {
                                // A response that cannot be parsed gets the generic
                                // server-response alert instead of a crash.
                                e.printStackTrace();
                                Log.e(TAG, "ResponseHttpManager():Errore in JSONException");
                                Utils.Alert(getActivity(), getString(R.string.serverErrorResponseMsg), getString(R.string.serverErrorResponseTitle), true, R.mipmap.exclamation_point);
                            }
                        }
                        break;
                    }
                }
            }

            // The error object is cast to String. It is compared with the NoConnection resource
            // text so that missing connectivity gets its own dialog.
            @Override
            public void onError(Object error, String requestName) {
                final String risposta = (String) error;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getString(R.string.NoConnection).equals(risposta)) {
                            Utils.AlertNoConnection(getActivity());
                        } else {
                            Utils.Alert(getActivity(), risposta, getString(R.string.serverErrorResponseTitle), true, R.mipmap.exclamation_point);
                        }
                    }
                });
            }
        };

        // Eseguo le operazioni sul DB per recuperare i dati
        if(ConfigurazioneFirmaRemota.utenteLoggato == null){

            // With no user in memory, the task first loads it from the database. Its onPostExecute
            // then runs the same local-or-remote choice as the else branch below.
            actionOnDb = "recuperaUtenteLoggato";
            new EseguiOperazioniSuDB().execute();

        }else{

            // Verifica remota o verifica locale del file
            if (!remota) {
                Log.d(TAG, "verifica locale start...");

                // Null means the first run or no chosen date, so local verification runs at the
                // current time. A value from an earlier date choice makes it run at that date.
                if(dataVerifica == null){
                    initAndVerifySign(false);
                }else {
                    Log.d(TAG, "onPostExecute(): dataVerifica: " + dataVerifica);
                    initAndVerifySign(true);
                }

            } else {
                Log.d(TAG, "verifica remota start...");


                // The server finds the file by its name and a folder: "firmati" when the first
                // selected document is marked signed, "daFirmare" otherwise.
                FileParameter fileParameter = new FileParameter();
                fileParameter.setFileName(nomeFile);

                fileParameter.setFolder(MainActivity.listaSelezionati.get(0).isFirmato()?  "firmati" : "daFirmare");
                // Timestamp files get no verification date; only signature verification sends one.
                if(!extension.equals("tsr") && !extension.equals("tst") && !extension.equals("tsd")){

                    if(dataVerifica != null)
                        fileParameter.setVerifyData(String.valueOf(dataVerifica));
                }

                Log.d(TAG, "onPostExecute(): username: " + ConfigurazioneFirmaRemota.utenteLoggato.getUsername());

                // The dialog is created once per fragment and reused; only its message changes for
                // a remote run.
                if (progressDialog == null)
                    progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getActivity().getString(R.string.VerificaRemotaInCorsoMessage));

                // show() is posted to the UI thread like the other dialog calls in this flow.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.show();
                    }
                });

                // The request carries the static user's credentials; its result comes back through
                // responseHttpManager.
                requestHttpManager.verifyFile(fileParameter, responseHttpManager, ConfigurazioneFirmaRemota.utenteLoggato.getUsername(), ConfigurazioneFirmaRemota.utenteLoggato.getPassword());
            }
        }

    }

    /**
     * Only the date item is handled; other ids return false, so the toolbar passes them on. The
     * current moment is read twice from one Calendar: once to cap the date picker, and once to fix
     * the upper bound that onTimeSet checks against.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.actionToolbarVerificaData:
                final Calendar c = Calendar.getInstance();

                firstYear = c.get(Calendar.YEAR);
                firstMonth = c.get(Calendar.MONTH);
                firstDay = c.get(Calendar.DAY_OF_MONTH);
                firstHour = c.get(Calendar.HOUR_OF_DAY);
                firstMinute = c.get(Calendar.MINUTE);

                // set(year, month, day) leaves the time-of-day fields untouched, so timeInLong is
                // still the current moment. As the max date, it stops the picker at today.
                c.set(firstYear, firstMonth, firstDay);
                // Set the Calendar new time
                long timeInLong = c.getTimeInMillis();

                // Setting hour and minute still keeps the current seconds and milliseconds. For
                // example, at 14:37:25.500 defaultTimeInLong is today at 14:37:25.500.
                c.set(firstYear, firstMonth, firstDay, firstHour, firstMinute);
                defaultTimeInLong = c.getTimeInMillis();

                Log.d(TAG, "onDateSet(): defaultTimeInLong: " + defaultTimeInLong);

                // Launch DatePickerDialog
                dateDialog = new DatePickerDialog(getActivity(), this, firstYear, firstMonth, firstDay);
                // The maximum must be set before show(), so future days are never selectable.
                dateDialog.getDatePicker().setMaxDate(timeInLong);
                dateDialog.show();
                return true;
        }

        return false;
    }
    
    // Apertura dello storage
    private void openStorage() throws Exception {
        // Any storage still held is closed first, so only one is open at a time. The library is
        // opened with the licensing voucher and the app's files directory. Both the ARSS and VOL
        // services then get their REST and basic-auth switches from ConfigurationFileClass and the
        // static user's credentials. ConfigurazioneFirmaRemota.utenteLoggato must be non-null
        // before this runs.
        if (m_oStorage != null)
            closeStorage();

        // si imposta l'inizializzazione della libreria
        m_oStorage = ADTStorage.open(getActivity(), ConfigurationFileClass.LicensingServiceVoucher, getActivity().getFilesDir().getAbsolutePath());
        m_oStorage.enableRESTForARSSService = ConfigurationFileClass.ARSSEnableREST;
        Log.d(TAG, "openStorage(): enableRESTForARSSService: " + m_oStorage.enableRESTForARSSService);
        m_oStorage.enableHttpBasicAuthForARSSService = ConfigurationFileClass.ARSSEnableBasicAuthentication;
        Log.d(TAG, "openStorage(): enableHttpBasicAuthForARSSService: " + m_oStorage.enableHttpBasicAuthForARSSService);
        // ARSS basic-auth credentials come from the same logged-in user who is used for the remote
        // HTTP requests.
        m_oStorage.httpBasicAuthARSSUsername = ConfigurazioneFirmaRemota.utenteLoggato.getUsername();
        Log.d(TAG, "openStorage(): basicAuthARSSUsername: " + m_oStorage.httpBasicAuthARSSUsername);
        m_oStorage.httpBasicAuthARSSPassword = ConfigurazioneFirmaRemota.utenteLoggato.getPassword();
        Log.d(TAG, "openStorage(): httpBasicAuthARSSPassword set: " + (m_oStorage.httpBasicAuthARSSPassword != null));

        // The VOL service settings apply to the verification calls, which all pass
        // ConfigurationFileClass.VOLWebServiceUrl.
        m_oStorage.enableRESTForVOLService = ConfigurationFileClass.VOLEnableREST;
        m_oStorage.enableHttpBasicAuthForVOLService = ConfigurationFileClass.VOLEnableBasicAuthentication;
        m_oStorage.httpBasicAuthVOLUsername = ConfigurazioneFirmaRemota.utenteLoggato.getUsername();
        Log.d(TAG, "openStorage(): httpBasicAuthVOLUsername: " + m_oStorage.httpBasicAuthVOLUsername);
        m_oStorage.httpBasicAuthVOLPassword = ConfigurazioneFirmaRemota.utenteLoggato.getPassword();
        Log.d(TAG, "openStorage(): httpBasicAuthVOLPassword set: " + (m_oStorage.httpBasicAuthVOLPassword != null));
    }

    // Chiusura dello storage
    private void closeStorage() {
        // The null check lets callers such as initAndVerifySign call this again after a failure.
        if(m_oStorage != null) {
            m_oStorage.close();
            m_oStorage = null;
        }
    }

    // Creazione e configurazione della sessione
    private void createSession() throws Exception {
        // Configurazione della libreria
        if(m_oStorage == null) {
            // A missing storage is reported as a CustomException; initAndVerifySign shows its
            // message in an alert.
            throw new CustomException(getString(R.string.SignError, getString(R.string.nullStorageErr)));
        }

        // Closing the old session also detaches this fragment from it, so callbacks come from the
        // new session only.
        if (m_oSession != null)
            closeSession();

        m_oSession = m_oStorage.createSession();

        // Listeners are attached before any document or start call, so no completion can arrive
        // unheard.
        attachToSession();
    }

    // Chiusura della sessione
    private void closeSession() {
        // Listeners are removed before close(). After this, session callbacks no longer reach the
        // fragment.
        if(m_oSession == null)
            return;

        detachFromSession();

        m_oSession.close();
        m_oSession = null;
    }

    // Associazione dei LISTENER alla sessione
    private void attachToSession() throws Exception {
        // All three listener kinds are registered, whichever verification is started later.
        if(m_oSession == null) {
            throw new CustomException(getString(R.string.SignError, getString(R.string.nullSessionErr)));
        }

        m_oSession.addSignatureVerificationCompletionListener(this);
        m_oSession.addTimestampDataVerificationCompletionListener(this);
        m_oSession.addTimestampTokenVerificationCompletionListener(this);
    }

    // Dissociazione dei LISTENER
    private void detachFromSession() {
        if(m_oSession != null) {
            m_oSession.removeSignatureVerificationCompletionListener(this);
            m_oSession.removeTimestampDataVerificationCompletionListener(this);
            m_oSession.removeTimestampTokenVerificationCompletionListener(this);
        }
    }

    // Rimozione di tutte le sessioni
    private void onDeleteAllSessions() {
        // Keeps the storage open, closes the current session, then asks the storage to delete
        // every stored session. It is run from each dialog's OK button and after a successful
        // signature result.
        if(m_oStorage == null) return;
        if(m_oSession != null)
            closeSession();

        m_oStorage.deleteAllSessions();
    }

    // Importazione del documento da verificare (ed eventualmente del file di origine)
    private void importDocumentFromFile(String docToSign) throws Exception {
        // Each call replaces m_oDocument, so after initAndVerifySign's loop it points at the last
        // selected document. fileDiOrigine, when set, is added on every call. For example, one
        // selected .tsr plus an original file gives session documents [tsr, original], the two
        // entries that startTimestampTokenVerification requires.
        Log.d(TAG, " importDocumentFromFile("+docToSign+")...!!");

        // This message uses the MarcaError resource, while createSession and attachToSession use
        // SignError.
        if(m_oSession == null) {
            throw new CustomException(getString(R.string.MarcaError, getString(R.string.nullSessionErr)));
        }
        if (m_oDocument != null) {
            m_oDocument = null;
        }
        m_oDocument = m_oSession.addDocument(docToSign, false);
        Log.d(TAG, "importDocumentFromFile("+docToSign+") AGGIUNTO!!");

        // The original file is needed only as the second document for token verification, at index
        // 1.
        if(fileDiOrigine != null){
            Log.d(TAG, "importDocumentFromFile() fileDiOrigine: " + fileDiOrigine + " AGGIUNTO!!");
            m_oSession.addDocument(fileDiOrigine, false);
        }
    }

    // Avvio il processo di verifica per la firma
    private void initAndVerifySign(boolean dataOrDataPicker) {
        // The flag picks the dialog message and whether dataVerifica becomes the verification
        // date. Each of the four steps, open storage, create session, import documents and start,
        // ends the method with an alert on failure. When all succeed, the result arrives later in
        // one of the three completion callbacks, which dismiss the dialog.
        if (progressDialog == null)
            progressDialog = new ProgressDialog(getActivity());

        if(dataOrDataPicker){
            progressDialog.setMessage(getActivity().getString(R.string.VerificaDataInCorsoMessage));
        }else{
            progressDialog.setMessage(getActivity().getString(R.string.VerificaInCorsoMessage));
        }

        progressDialog.setTitle(getActivity().getString(R.string.app_name));
        progressDialog.show();

        try {
            // Si inizializza l'oggetto 'storage'
            openStorage();
            Log.d(TAG, "loadConfigurationAndLaunchSign(): openStorage()!!");
        } catch (Exception e) {
            // The reference is cleared so a later openStorage does not try to close a storage that
            // failed to open.
            m_oStorage = null;

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            Utils.Alert(getActivity(), e.getMessage(), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
            e.printStackTrace();
            return;
        }

        try {
            // Si crea la session
            createSession();
            Log.d(TAG, "loadConfigurationAndLaunchSign(): createSession()!!");
        } catch (Exception e) {
            m_oSession = null;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Utils.Alert(getActivity(), e.getMessage(), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
            e.printStackTrace();
            return;
        }

        // Every selected document is imported, each with the original file when one is set.
        for (Documento doc : MainActivity.listaSelezionati) {
            try {
                // Si importa il documento selezionato
                importDocumentFromFile(doc.getPathDocument());
            } catch (Exception e) {
                // An import failure releases both the session and the storage before alerting,
                // leaving nothing open.
                closeSession();
                closeStorage();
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

        // The extension picks the verification kind and its callback. Only signature verification
        // receives the date flag.
        try {
            // A secondo che il file sia un TimeStampData (tsd), un TimeStampToken (tsr/tst) o un qualsiasi altro file verrà invocato il metodo di verifica opportuno
            if(extension.equals("tsd"))
                startTimestampDataVerification();
            else {
                if(extension.equals("tsr") || extension.equals("tst"))
                    startTimestampTokenVerification();
                else
                    startSignatureVerification(dataOrDataPicker);
            }
            return;
        } catch (Exception e) {
            // A start failure closes the session but keeps the storage. The next openStorage call
            // closes it before opening a new one.
            closeSession();

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Utils.Alert(getActivity(), e.getMessage(), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
            e.printStackTrace();
            return;
        }
    }

    /* Avvia verifica per il file .tsr/.tst */
    private void startTimestampTokenVerification() throws Exception {
        // Requires the imported token as m_oDocument and exactly two session documents. The token
        // must sit at index 0 and the original at index 1, as importDocumentFromFile adds them for
        // a single selection.
        Log.d(TAG, "startTimestampTokenVerification(): start");
        // Thrown, so that initAndVerifySign closes the session, dismisses its dialog and shows
        // the message.
        if(m_oDocument == null) {
            throw new CustomException(getString(R.string.verificationErrorMsg));
        }

        // For example, a .tst selected without fileDiOrigine leaves one document, so this throws
        // and the original-file error is shown.
        if(m_oSession.documents().size() != 2) {
            throw new CustomException(getString(R.string.verificationOriginalFileErrore));
        }

        //costruisco parametri di verifica
        ADTTimestampTokenVerificationParameters oParams = new ADTTimestampTokenVerificationParameters();
        oParams.webServiceUrl = ConfigurationFileClass.VOLWebServiceUrl;
        oParams.document = m_oDocument; // documento in formato TSR/TST
        oParams.originalDocument = m_oSession.documents().get(1); // documento originale

        // Start errors are alerted here rather than passed up, so initAndVerifySign's catch does
        // not run for them.
        try {
            m_oSession.startTimestampTokenVerification(oParams);
        } catch (Exception e) {
            Utils.Alert(getActivity(), e.getMessage(), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
        }
    }

    /* Callback restituisce il risultato della verifica per il main file .tsr/.tst */
    @Override
    public void onTimestampTokenVerificationCompleted(ADTSession session, ADTTimestampTokenVerificationResult result) {
        // A failed result shows the error as "[type-code] text". For example, type X, code 5 and
        // error "bad" give "Timestamp Token Verification Failed: [X-5] bad" inside the
        // erroreVerificaMsg text. OK then clears the sessions and leaves the screen. A success
        // becomes one root signer.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (!result.succeeded) {
            String error = "Timestamp Token Verification Failed: [" +
                    result.errorType + "-" + result.errorCode + "] " + result.error;
            Log.d(TAG, "onTimestampTokenVerificationCompleted(): " + error);

            String advice = getString(R.string.erroreVerificaMsg, error);
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.verificaNonRiuscitaTitle)
                    .setMessage(advice)
                    .setIcon(R.mipmap.exclamation_point)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            onDeleteAllSessions();
                            getActivity().onBackPressed();
                        }
                    })
                    .create()
                    .show();
        } else {
            Log.d(TAG, "onTimestampTokenVerificationCompleted(): SUCCESSED");

            // A synthetic root signer carries the certificate name, the timestamp and its HTML
            // message, with no counter-signatures to nest beneath it.
            ADTVOLSigner signer = new ADTVOLSigner();
            signer.certificate = new ADTVOLCertificate();
            signer.certificate.certName = result.response.certificate.certName;
            signer.sigType = "root";
            signer.timeStamp = result.response.timeStamp;
            signer.htmlMessage = result.response.timeStamp.htmlMessage;
            signer.counterSignature = null;

            // Each result builds a new provider and adapter and binds the click listener again,
            // replacing any earlier list.
            data = new DataProvider(signer);
            listAdapter = new ExpandableListAdapter(getActivity(), data, nomeFile);
            listaVerifica.setAdapter(listAdapter);
            listaVerifica.setOnItemClickListener(this.mOnItemClickListener);
            listAdapter.setDataItems(data.getInitialItems());
        }
    }

    /* Avvia verifica della firma del file */
    private void startSignatureVerification(boolean dataOrDataPicker) throws Exception {
        // Unlike the token variant, a missing document alerts and returns instead of throwing.
        // initAndVerifySign therefore returns normally, without its catch.
        if(m_oDocument == null) {
            Utils.Alert(getActivity(), getString(R.string.verificationErrorMsg), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
            return;
        }

        //costruisco parametri di verifica
        ADTSignatureVerificationParameters oParams = new ADTSignatureVerificationParameters();
        oParams.document = m_oDocument;
        oParams.webServiceUrl = ConfigurationFileClass.VOLWebServiceUrl;
        // With recursive checking, the response can hold a chain of subLevel responses, which
        // retrieveAllLevelSigns flattens.
        oParams.recursive = true; // verifica ricorsiva

        // The static moment becomes the library's date string; without the flag, none is set.
        if(dataOrDataPicker){
            oParams.verificationDate = String.valueOf(dataVerifica);
        }

        Log.d(TAG, "startSignatureVerification(): start()!!");
        m_oSession.startSignatureVerification(oParams);
    }

    /**
     * Walks the response and its subLevel chain, appending every signer to p.signers and modifying
     * each one in place. The first signer at a level becomes "father" and the rest "child"; each
     * also gets its level and the name of the content signed there. For example, two signers at
     * level 1 and one in its subLevel give p.signers = [father L1, child L1, father L2].
     */
    public void retrieveAllLevelSigns(ADTVOLSignatureVerificationResponse p, ADTVOLSignatureVerificationResponse response, int level, String fileName){
        Log.d(TAG, "retrieveAllLevelSigns(): LIVELLO: " + level);

        // A null response ends the recursion; a null signers list just skips to the subLevel.
        if(response != null){

            Log.d(TAG, "retrieveAllLevelSigns(): response != null");

            if(response.signers != null){

                // The accumulator's list is created on first use, so later levels append to the
                // same list.
                if(p.signers == null){
                    p.signers = new ArrayList<ADTVOLSigner>();
                }

                String nomeFile = fileName;
                for(int i = 0; i< response.signers.size(); i++){

                    // Order decides the role: index 0 at each level is "father", every other index
                    // is "child".
                    if(i == 0)
                        response.signers.get(i).sigType = "father";
                    else
                        response.signers.get(i).sigType = "child";

                    response.signers.get(i).level = level;

                    // At level 1 the signed content is the full file name itself.
                    if(level == 1){
                        response.signers.get(i).sigValidation = fileName;
                    }else{

                        // At level n, n-1 extensions are stripped from the file name to name the
                        // content signed at that level. For example, with one signer per level and
                        // "doc.pdf.p7m.p7m", level 1 keeps "doc.pdf.p7m.p7m", level 2 gets
                        // "doc.pdf.p7m" and level 3 gets "doc.pdf". Each signer starts again from
                        // the full name.
                        nomeFile = fileName;
                        for(int z = 0; z < level -1; z++){

                            String ext = "." + Utils.getExtension(nomeFile);

                            if(ext.length() > 0){
                                nomeFile = Utils.getNameFileWithoutExtension(nomeFile,ext);
                                Log.d(TAG, "getViewForObject(): livello: "+level+", ext: "+ext+", fileName: " +nomeFile);
                            }
                        }

                        response.signers.get(i).sigValidation = nomeFile;
                    }

                    // The same signer objects are shared between p and the original response, not
                    // copies.
                    p.signers.add(response.signers.get(i));
                }

                Log.d(TAG, "retrieveAllLevelSigns(): modificate " + response.signers.size() + " firme");
            }

            // The original file name is passed on unchanged; the deeper level strips more
            // extensions from it.
            if(response.subLevel != null){

                Log.d(TAG, "retrieveAllLevelSigns(): sublevel != null");
                retrieveAllLevelSigns(p, response.subLevel, level + 1, fileName);
            }
        }
    }

    /* Popolo la lista espandibile delle firme */
    public void buildDataProviderForSign(ADTVOLSignatureVerificationResponse response){

        // Flattens all signature levels into p, then wraps them as counter-signatures of a
        // synthetic signer named "root". DataProvider builds the list from that root. It rebinds
        // the adapter and listener to listaVerifica, so it must run on the UI thread, as both
        // callers ensure.
        ADTVOLSignatureVerificationResponse p = new ADTVOLSignatureVerificationResponse();

        retrieveAllLevelSigns(p, response,1, nomeFile);

        // The root signer has no certificate data of its own and only groups the real signers
        // beneath it.
        ADTVOLSigner signer = new ADTVOLSigner();
        signer.certificate = new ADTVOLCertificate();
        signer.certificate.certName = "root";
        signer.sigType = "root";
        signer.counterSignature = p.signers;

        // nomeFile is passed to the adapter with the data; each new call replaces the previous
        // adapter.
        data = new DataProvider(signer);
        listAdapter = new ExpandableListAdapter(getActivity(), data,nomeFile);
        listaVerifica.setAdapter(listAdapter);
        listaVerifica.setOnItemClickListener(this.mOnItemClickListener);
        listAdapter.setDataItems(data.getInitialItems());
    }

    /* Popolo la lista espandibile con il timeStamp corrispondente */
    public void buildDataProviderForTimeStampDataVerification(ADTVOLTimestampDataVerificationResponse response){
        // Builds the same single root signer as the success branch of
        // onTimestampDataVerificationCompleted. It is used for the decoded remote tsd response and
        // expects a non-null certificate and timestamp.
        ADTVOLSigner signer = new ADTVOLSigner();
        signer.certificate = new ADTVOLCertificate();
        signer.certificate.certName = response.certificate.certName;
        signer.sigType = "root";
        signer.timeStamp = response.timeStamp;
        signer.htmlMessage = response.timeStamp.htmlMessage;
        signer.counterSignature = null;

        data = new DataProvider(signer);
        listAdapter = new ExpandableListAdapter(getActivity(), data, nomeFile);
        listaVerifica.setAdapter(listAdapter);
        listaVerifica.setOnItemClickListener(this.mOnItemClickListener);
        listAdapter.setDataItems(data.getInitialItems());
    }

    /* Popolo la lista espandibile con il timeStamp corrispondente */
    public void buildDataProviderForTimeStampTokenVerification(ADTVOLTimestampTokenVerificationResponse response){
        // Token counterpart of the method above, used for remote tsr and tst responses.
        ADTVOLSigner signer = new ADTVOLSigner();
        signer.certificate = new ADTVOLCertificate();
        signer.certificate.certName = response.certificate.certName;
        signer.sigType = "root";
        signer.timeStamp = response.timeStamp;
        signer.htmlMessage = response.timeStamp.htmlMessage;
        signer.counterSignature = null;

        data = new DataProvider(signer);
        listAdapter = new ExpandableListAdapter(getActivity(), data, nomeFile);
        listaVerifica.setAdapter(listAdapter);
        listaVerifica.setOnItemClickListener(this.mOnItemClickListener);
        listAdapter.setDataItems(data.getInitialItems());
    }

    /* Callback restituisce il risultato della verifica della firma */
    @Override
    public void onSignatureVerificationCompleted(ADTSession session, ADTSignatureVerificationResult result) {
        // Success with signers shows the tree and deletes the sessions at once. Success without
        // signers, or failure, shows a dialog whose OK button deletes them and goes back.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (result.succeeded) {
            // Mostro finestre di dialogo a secondo che la response abbia firmatari o meno
            if (result.response.signers != null && !result.response.signers.isEmpty()) {
                // si aggiunge controllo sull'esistenza della verifica in wizard
                if(toolbar.getMenu().findItem(R.id.actionToolbarVerificaData) == null){
                    // The date menu is offered only after a signed result, so verifying at another
                    // date applies only to signature files.
                    toolbar.inflateMenu(R.menu.action_toolbar_verifica_data);
                }

                // The tree is built from result.response, which this callback already holds, so
                // the sessions can be deleted right after.
                buildDataProviderForSign(result.response);
                onDeleteAllSessions();

            } else {

                // A valid response with no signers means the file carries no signature; OK returns
                // to the previous screen.
                String advice = getString(R.string.firmaNonPresente);
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.firmaNonPresenteTitle)
                        .setMessage(advice)
                        .setIcon(R.mipmap.exclamation_point)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                onDeleteAllSessions();
                                getActivity().onBackPressed();
                            }
                        })
                        .create()
                        .show();
            }

        } else {
            // Only result.error is shown here, whereas the timestamp callbacks also include the
            // type and code.
            Log.e(TAG, "onSignatureVerificationCompleted(): Errore durante la verifica: " + result.error);

            String advice = getString(R.string.erroreVerificaMsg, result.error);
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.verificaNonRiuscitaTitle)
                    .setMessage(advice)
                    .setIcon(R.mipmap.exclamation_point)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            onDeleteAllSessions();
                            getActivity().onBackPressed();
                        }
                    })
                    .create()
                    .show();
        }
    }

    /* Avvia verifica per il file .tsd (TIMESTAMP DATA FILE) */
    private void startTimestampDataVerification() throws Exception {
        // A missing document is alerted and the method returns, so no callback follows and
        // initAndVerifySign returns normally.
        if(m_oDocument == null) {
            Utils.Alert(getActivity(), getString(R.string.verificationErrorMsg), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
            return;
        }


        //costruisco parametri di verifica
        ADTTimestampDataVerificationParameters oParams = new ADTTimestampDataVerificationParameters();
        oParams.webServiceUrl = ConfigurationFileClass.VOLWebServiceUrl;
        oParams.document = m_oDocument; // documento in formato TSD

        Log.d(TAG, "startTimestampDataVerification(): start()!!");
        // The result arrives in onTimestampDataVerificationCompleted; the date flag plays no part
        // here.
        m_oSession.startTimestampDataVerification(oParams);
    }


    /* Callback restituisce il risultato della verifica per il main file .tsd */
    @Override
    public void onTimestampDataVerificationCompleted(ADTSession session, ADTTimestampDataVerificationResult result) {
        // Mirrors onTimestampTokenVerificationCompleted: it dismisses the dialog and then either
        // alerts with [type-code] text or builds a single root signer. Sessions are deleted only
        // from the error dialog's OK button.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (!result.succeeded) {
            String error = "Timestamp Data Verification Failed: [" +
                    result.errorType + "-" + result.errorCode + "] " + result.error;
            Log.d(TAG, "onTimestampDataVerificationCompleted(): " + error);

            String advice = getString(R.string.erroreVerificaMsg, error);
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.verificaNonRiuscitaTitle)
                    .setMessage(advice)
                    .setIcon(R.mipmap.exclamation_point)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            onDeleteAllSessions();
                            getActivity().onBackPressed();
                        }
                    })
                    .create()
                    .show();
        } else {
            Log.d(TAG, "onTimestampTokenVerificationCompleted(): SUCCESSED");

            // A success yields no counter-signatures, so the list has only the root signer with
            // its timestamp data.
            ADTVOLSigner signer = new ADTVOLSigner();
            signer.certificate = new ADTVOLCertificate();
            signer.certificate.certName = result.response.certificate.certName;
            signer.sigType = "root";
            signer.timeStamp = result.response.timeStamp;
            signer.htmlMessage = result.response.timeStamp.htmlMessage;
            signer.counterSignature = null;

            data = new DataProvider(signer);
            listAdapter = new ExpandableListAdapter(getActivity(), data, nomeFile);
            listaVerifica.setAdapter(listAdapter);
            listaVerifica.setOnItemClickListener(this.mOnItemClickListener);
            listAdapter.setDataItems(data.getInitialItems());
        }
    }


    /**
     * Both callbacks reveal the detail panel and load the first HTML message of the tapped item's
     * signer into the WebView. They differ only for BaseItem in onItemClicked, which reads the
     * signer's timestamp message instead of its own. The message list must hold at least one
     * entry, since get(0) is called.
     */
    private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClicked(MultiLevelListView parent, View view, Object item, ItemInfo itemInfo) {
           Log.d(TAG, "onItemClicked()");
            if(item instanceof BaseItem){
                Log.d(TAG, "onItemClicked(BaseItem)");
                dettaglioVerificaItem.setVisibility(View.VISIBLE);
                // loadData takes the HTML string itself, with its mime type and UTF-8 encoding,
                // not a URL.
                myWebView.loadData(((BaseItem)item).getSign().timeStamp.htmlMessage.messages.get(0), "text/html; charset=utf-8", "UTF-8");
            }else if(item instanceof GroupItem){
                Log.d(TAG, "onItemClicked(BaseItem)");
                dettaglioVerificaItem.setVisibility(View.VISIBLE);
                myWebView.loadData(((GroupItem)item).getSign().htmlMessage.messages.get(0), "text/html; charset=utf-8", "UTF-8");
            }
        }

        @Override
        public void onGroupItemClicked(MultiLevelListView parent, View view, Object item, ItemInfo itemInfo) {
            Log.d(TAG, "onGroupItemClicked()");
            if(item instanceof BaseItem){
                Log.d(TAG, "onGroupItemClicked(BaseItem)");
                dettaglioVerificaItem.setVisibility(View.VISIBLE);
                myWebView.loadData(((BaseItem)item).getSign().htmlMessage.messages.get(0), "text/html; charset=utf-8", "UTF-8");
            }else if(item instanceof GroupItem){
                Log.d(TAG, "onGroupItemClicked(GroupItem)");
                dettaglioVerificaItem.setVisibility(View.VISIBLE);
                myWebView.loadData(((GroupItem)item).getSign().htmlMessage.messages.get(0), "text/html; charset=utf-8", "UTF-8");
            }
        }

        private void showItemDescription(Object object, ItemInfo itemInfo) {

        }

    };

    /* Listener che definisce i metodi che risponderanno agli eventi scatenati dal dialog per la selezione di una data */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

        // The date is read from the picker view, which gives the same values as the parameters.
        // The time dialog then opens at the current hour and minute in 24-hour form. Its result
        // goes to onTimeSet.
        Log.d(TAG, "onDateSet: " + "Year: " + view.getYear() + " Month: " + view.getMonth() + " Day: " + view.getDayOfMonth());
        firstYear = view.getYear();
        firstMonth = view.getMonth();
        firstDay = view.getDayOfMonth();

        // A new Calendar supplies the current time as the time picker's starting value.
        final Calendar c = Calendar.getInstance();
        firstHour = c.get(Calendar.HOUR_OF_DAY);
        firstMinute = c.get(Calendar.MINUTE);

        // Launch Time Picker Dialog
        timeDialog = new TimePickerDialog(getActivity(), this, firstHour, firstMinute, true);
                // onTimeSet receives the chosen time, and with it, this date becomes a full
                // verification moment.
                timeDialog.show();
    }

    /* Listener che definisce i metodi che risponderanno agli eventi scatenati dal dialog per la selezione di un orario */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Joins the stored date with the picked time and rejects any moment later than
        // defaultTimeInLong. For example, if the menu was opened today at 10:30, picking today at
        // 11:00 shows a toast and reopens the picker. Picking 09:15 sets dataVerifica and verifies
        // again, locally or remotely.
        Log.d(TAG, "onTimeSet: " + "hourOfDay: " + hourOfDay + " minute: " + minute);

        // Set the Calendar new time
        final Calendar c = Calendar.getInstance();

        // The seconds and milliseconds stay those of the moment this Calendar was made, as with
        // defaultTimeInLong.
        c.set(firstYear, firstMonth, firstDay, hourOfDay, minute);
        long timeSelected = c.getTimeInMillis();

        if(timeSelected > defaultTimeInLong){

            Toast.makeText(getContext(), getString(R.string.timeNotValid), Toast.LENGTH_SHORT).show();
            Log.d(TAG, "onTimeSet(GONE): timeSelected: " + timeSelected +" defaultTimeInLong: " + defaultTimeInLong);
            // Launch Time Picker Dialog
            timeDialog = new TimePickerDialog(getActivity(), this, firstHour, firstMinute, true);
            timeDialog.show();
        }else{
            // The chosen moment is stored statically, so later runs, and later fragments, reuse it
            // until it changes.
            dataVerifica = timeSelected;
            // The detail view is cleared so the previous result's HTML is not shown beside the new
            // run.
            myWebView.loadUrl("about:blank");
            Log.d(TAG, "verifica remota start...");
            // Verifica remota o verifica locale del file
            if (!remota) {
                // The true flag sets the verification date on the library parameters and picks the
                // date message.
                initAndVerifySign(true);
            } else {
                // Builds the same request as onViewCreated; the date is added whenever it is set.
                FileParameter fileParameter = new FileParameter();
                fileParameter.setFileName(nomeFile);

                fileParameter.setFolder(MainActivity.listaSelezionati.get(0).isFirmato()?  "firmati" : "daFirmare");
                if(dataVerifica != null){
                    fileParameter.setVerifyData(String.valueOf(dataVerifica));
                }

                if (progressDialog == null)
                    progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getActivity().getString(R.string.VerificaRemotaInCorsoMessage));

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.show();
                    }
                });

                requestHttpManager.verifyFile(fileParameter, responseHttpManager, ConfigurazioneFirmaRemota.utenteLoggato.getUsername(), ConfigurazioneFirmaRemota.utenteLoggato.getPassword());
            }
        }


    }

    /* ASYNCK per le operazioni sul database */
    public class EseguiOperazioniSuDB extends AsyncTask<Documento, Object, Documento> {

        // connessione con il Database
        DatabaseHelper db = null;
        /**
         * Runs the database step named by actionOnDb off the UI thread and then continues
         * verification in onPostExecute. The dialog is made when the task is constructed, so the
         * fragment must be attached at that point.
         */
        ProgressDialog pDialogM = new ProgressDialog(getActivity());
        /**
         * Set by the background step and read in onPostExecute; true stops verification and shows
         * the decode error.
         */
        private boolean erroreDecodifica = false;

        @Override
        protected void onPreExecute() {
            // impostazione di progressDialog che informa l'utente dell'operazione in corso
            if (pDialogM != null) {
                // The show call is posted with runOnUiThread even though onPreExecute already runs
                // on the UI thread.
                pDialogM.setMessage(getString(R.string.inizializzazioneMsg));
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pDialogM.show();
                    }
                });
            }
        }

        @Override
        protected Documento doInBackground(Documento... documenti) {
            // Loads the logged-in user into the static field that openStorage and the remote
            // requests read. The native signature is then passed to Utils.decodePwdIfNecessary,
            // whose true result marks a decode error. The Documento arguments are unused and the
            // result is always null.
            db = new DatabaseHelper(getActivity());
            switch (actionOnDb) {
                case "recuperaUtenteLoggato": {

                    Log.d(TAG, "EseguiOperazioniSuDB(): doInBackground(): DatabaseInfo.RECUPERA_UTENTE_LOGGATO");
                    // The user must be found here: the next lines call methods on it, and later
                    // steps use its credentials.
                    ConfigurazioneFirmaRemota.utenteLoggato = db.retrieveLoggedUser();

                    String signature = LoginActivity.invokeNativeFunction();
                    Log.d(TAG, "invokeNativeFunction(): " + (signature != null ? "ok" : "null"));
                    erroreDecodifica = Utils.decodePwdIfNecessary(getActivity(), signature, ConfigurazioneFirmaRemota.utenteLoggato);
                    // Copies the username into the fragment field that onSaveInstanceState writes
                    // out.
                    username = ConfigurazioneFirmaRemota.utenteLoggato.getUsername();

                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Documento doc) {
            // Runs on the UI thread after doInBackground. A decode error ends the flow with an
            // alert; otherwise the same local-or-remote choice as onViewCreated follows.
            if (pDialogM != null && pDialogM.isShowing()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pDialogM.dismiss();
                    }
                });
            }
            if (erroreDecodifica) {
                Utils.Alert(getActivity(), getString(R.string.decodeErrorMsg), getString(R.string.serverErrorResponseTitle), true, R.mipmap.exclamation_point);
            } else {
                // Azione da eseguire in base all'informazione scatenante
                switch (actionOnDb) {
                    case "recuperaUtenteLoggato": {



                        // Verifica remota o verifica locale del file
                        if (!remota) {
                            // Local verification runs with the date flag when a moment was chosen
                            // earlier, even by another instance, since dataVerifica is static.
                            Log.d(TAG, "verifica locale start...");

                            if(dataVerifica == null){
                                Log.d(TAG, "onPostExecute(): dataVerifica: " + "null");
                                initAndVerifySign(false);
                            }else {
                                Log.d(TAG, "onPostExecute(): dataVerifica: " + dataVerifica);
                                initAndVerifySign(true);
                            }

                        } else {
                            Log.d(TAG, "verifica remota start...");

                            // Unlike the remote branch in onViewCreated, this path shows no
                            // progress dialog and adds the date whenever it is set, whatever the
                            // extension.
                            FileParameter fileParameter = new FileParameter();
                            fileParameter.setFileName(nomeFile);

                            fileParameter.setFolder(MainActivity.listaSelezionati.get(0).isFirmato()?  "firmati" : "daFirmare");
                            if(dataVerifica != null){
                                fileParameter.setVerifyData(String.valueOf(dataVerifica));
                            }

                            requestHttpManager.verifyFile(fileParameter, responseHttpManager, ConfigurazioneFirmaRemota.utenteLoggato.getUsername(), ConfigurazioneFirmaRemota.utenteLoggato.getPassword());
                        }
                    }

                }
            }
        }
    }

}
