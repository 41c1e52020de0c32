/*
 * Runs a settings screen for the logged-in user with a push notification switch and a switch that
 * clears downloaded files, and places a trashed-items fragment and a certificate list fragment
 * into the host activity. Credentials come first from the saved state or the launching intent,
 * then are overwritten when the inner task reads the stored user from the database. Nearly all
 * work goes through one inner AsyncTask whose branch is picked by the shared actionOnDb string,
 * which must be set before each execute(). Its onPostExecute can start HTTP requests whose answers
 * arrive in responseHttpManager, which can set actionOnDb again and start another task. The static
 * utenteLoggato is the one User that the listeners, the task and the response handler all read and
 * change.
 */
package com.lorbetra.esignapp.configurations;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.lorbetra.esignapp.BuildConfig;
import com.lorbetra.esignapp.LoginActivity;
import com.lorbetra.esignapp.MainActivity;
import com.lorbetra.esignapp.R;
import com.lorbetra.esignapp.Splashscreen;
import com.lorbetra.esignapp.database.DatabaseHelper;
import com.lorbetra.esignapp.entity.Cert;
import com.lorbetra.esignapp.entity.PushManagerParameters;
import com.lorbetra.esignapp.entity.User;
import com.lorbetra.esignapp.http.RequestHttpManager;
import com.lorbetra.esignapp.http.ResponseHttpManager;
import com.lorbetra.esignapp.interfaces.OnBackPressedListener;
import com.lorbetra.esignapp.utility.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;

public class SettingsHamburgerFragment extends Fragment implements OnBackPressedListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private static final String TAG = "SettingsHamburgerFrag";
    private Switch switchNotifiche;
    private Switch switchClearDownloads;
    /**
     * Filled in place by Utils.convertJsonResponseToObject when the certificate list answer
     * arrives, then handed as a parcelable list to ListaCertificatiDefaultFragment.
     */
    private ArrayList<Cert> listaCerts;
    private Button ripristinaBut;
    private Button cancellaBut;
    /**
     * Built by the push switch listener and read again in onPostExecute for
     * "recuperaUtenteLoggatoEAbilitaNotifiche", so the request sent after the user is reloaded
     * carries the switch value chosen before.
     */
    private PushManagerParameters param;
    /**
     * Every method of EseguiOperazioniSuDB reads this field when it runs, not when the task is
     * created, so a new value set while a task is running changes the branch its later steps take.
     */
    private String actionOnDb;
    /**
     * Key for the database writes of the push and clear flags; -1 when the intent lacks the extra.
     */
    private int userId;
    private ResponseHttpManager responseHttpManager;
    private ProgressDialog pDialogM;
    private RequestHttpManager requestHttpManager;
    /**
     * Static, so it outlives this fragment instance. When it is still null at view creation, the
     * clear switch falls back to MainActivity.utenteLoggato.
     */
    public static User utenteLoggato;
    private String password;
    private String username;
    private SharedPreferences.Editor editor;
    /**
     * Counts top-level entries removed by the latest clear run; it is reset at the start of each
     * run and shown in the result toast.
     */
    private int countRimossi=0;
    private boolean noticheEnabled=true;
    private int certificatiClickedCount=0;
    /**
     * Names of entries that could not be deleted. A new list is made before each deletion and
     * after the result is shown, so one run's failures are never reported again.
     */
    private ArrayList<String> erroriClearDownloads;
    /**
     * Included header layout, hidden while this fragment is shown and made visible again in
     * onDetach.
     */
    private LinearLayout fatherActivity;

    public SettingsHamburgerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is read first, but intent extras below override it when present, and the
        // task started in onViewCreated replaces username and password again with the stored
        // user's.
        if (savedInstanceState != null) {
            password = savedInstanceState.getString("password");
            Log.d(TAG, "onCreate(): savedInstanceState.getString().password");
            username = savedInstanceState.getString("username");
            Log.d(TAG, "onCreate(): savedInstanceState.getString().password: " + username);
            userId= savedInstanceState.getInt("userId");

        }
        Intent intent=  getActivity().getIntent();
        if(intent!=null&&intent.getExtras()!=null){
            username=intent.getExtras().getString("username");
            Log.d(TAG, "onCreate() username: "+username );
            password= intent.getExtras().getString("password");
            Log.d(TAG, "onCreate(): password");
            userId= intent.getIntExtra("userId",-1);
            Log.d(TAG, "onCreate(): userId: "+userId);

        }
        // Both objects take the activity as context, so they are created here, after the fragment
        // is attached.
        requestHttpManager = new RequestHttpManager(getActivity());
        pDialogM = new ProgressDialog(getActivity());
        erroriClearDownloads= new ArrayList<>();

        // Mostra i cestinati
        Bundle bundle;
        // Placed with the activity's framework FragmentManager, while onBackPressed uses the
        // support one; R.id.listaCestinati must exist in the activity's views when the transaction
        // runs.
        CestinatiFragment nextFrag= new CestinatiFragment();
        bundle = new Bundle();
        nextFrag.setArguments(bundle);
        this.getActivity().getFragmentManager().beginTransaction()
                .replace(R.id.listaCestinati, nextFrag)
                .commit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState(): ");
        // Saved together with username and userId so onCreate can restore all three after the
        // fragment is recreated.
        outState.putString("password",password);
        outState.putInt("userId",userId);
        outState.putString("username",username);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView=inflater.inflate(R.layout.fragment_settings_hamburger, container, false);
        return rootView;
}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // get layout father_layout to set it visibility
        fatherActivity = (LinearLayout) getActivity().findViewById(R.id.include);
        if(fatherActivity!=null){
            fatherActivity.setVisibility(View.GONE);
        }

        switchNotifiche = (Switch) view.findViewById(R.id.switchNotifiche);
        switchClearDownloads= (Switch) view.findViewById(R.id.switchCancellaDownloads);
        ripristinaBut = (Button) view.findViewById(R.id.ripristinaBut);
        cancellaBut = (Button) view.findViewById(R.id.cancellaBut);

        switchNotifiche.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The switch set to the stored flag (recuperaUtenteLoggato) asks the server nothing.
                if(b==utenteLoggato.isPush()) return;
                // Example: turning the switch on gives "ENABLE". The flag is set on the user
                // before the request, so a repeat of the same value is caught by the check above.
                String actionPush=(b==true)?"ENABLE":"DISABLE";

                utenteLoggato.setPush(b);
                param= new PushManagerParameters(Splashscreen.firebaseRegistrationId,"Android",""+Build.VERSION.RELEASE, "" + Locale.getDefault().getLanguage(),BuildConfig.VERSION_NAME, actionPush); // Parametri notificaChiamataPushManager

                // With credentials already known the request goes out directly; otherwise the task
                // first reloads the user, which fills username and password, and then sends param
                // from its onPostExecute.
                if(username!=null&& password!=null)
                    requestHttpManager.pushManager(param,responseHttpManager,username,password);
                else{
                    actionOnDb="recuperaUtenteLoggatoEAbilitaNotifiche";
                    new EseguiOperazioniSuDB().execute();
                }

            }
        });
        // Initial state is taken from this fragment's user if set, else from MainActivity's; with
        // neither, the switch keeps its layout default. This runs before the listener below is
        // attached, so it starts no task.
        if(utenteLoggato!=null)
            switchClearDownloads.setChecked(utenteLoggato.isClearDownloads());
        else if(MainActivity.utenteLoggato!=null){
            switchClearDownloads.setChecked(MainActivity.utenteLoggato.isClearDownloads());
        }

        switchClearDownloads.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Each toggle stores the flag and, only when it is on, empties the user's
                // downloads folder.
                utenteLoggato.setClearDownloads(b);
                actionOnDb="clearDownloadsUtente";
                new EseguiOperazioniSuDB().execute();
            }
        });

        // The listeners above read this field when they fire, not when they are created, so
        // assigning it after them is enough.
        responseHttpManager = new ResponseHttpManager() {
            @Override
            public void onSuccess(Object response, String requestName,String folder) {
                // The progress dialog is closed for every response before the request-specific
                // handling.
                if (pDialogM != null && pDialogM.isShowing()) {
                    pDialogM.dismiss();
                }
                // requestName names the request that produced the response.
                switch (requestName) {
                    case "requestNotaryCertList": // dopo login
                        if (pDialogM != null && pDialogM.isShowing()) {
                            pDialogM.dismiss();
                        }
                        listaCerts = new ArrayList<>();
                        try {
                            // Returns an error text or null; malformed JSON comes out as
                            // JSONException instead.
                            String error = Utils.convertJsonResponseToObject((String) response, requestName, listaCerts,folder);
                            Log.d(TAG, "responseHttpManager() onSuccess(): response " + error);
                            // Errori messi da me
                            if (error == null) {
                                // An empty list with no error shows nothing and leaves the
                                // certificate container as it was.
                                if (listaCerts.size() > 0) {
                                    Log.d(TAG, "responseHttpManager() onSuccess(): trovati " + listaCerts.size() + " certificati");
                                    // deve essere runOnUI Thread, altrimenti risulta fuori dal thread
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Chiamo ListaCertificatiDefaultFragment passandogli la lista dei certificati
                                            Bundle args = new Bundle();
                                            args.putParcelableArrayList("listaCertificati", listaCerts);
                                            ListaCertificatiDefaultFragment firstFragment = new ListaCertificatiDefaultFragment();
                                            firstFragment.setArguments(args);
                                            // replace swaps out any certificate fragment already
                                            // in R.id.listCertifFragment, so opening the screen
                                            // again does not stack copies.
                                            getActivity().getFragmentManager().beginTransaction()
                                                    .replace(R.id.listCertifFragment, firstFragment) // se si aggiunge l'id nel layout, ossia sempre
                                                    .commit(); // se si aggiunge l'id nel layout, allora non si deve aggiungere lo stesso fragment ancora
                                        }
                                    });
                                }
                            } else {
                                // The error text from the conversion is shown as it is.
                                Utils.Alert(getActivity(), error, getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
                            }
                        } catch (JSONException e) {
                            Utils.Alert(getActivity(), getString(R.string.errorDownloadCertsMsg), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
                            e.printStackTrace();
                            Log.e(TAG, " ResponseHttpManager():Errore in JSONException");


                        }
                        break;
                    case "requestForPushManager":
                        try {
                            Log.d(TAG, " ResponseHttpManager():response: "+response);
                            // No list is filled for this request; the returned string carries both
                            // outcomes.
                            String error = Utils.convertJsonResponseToObject((String) response, requestName,null,folder);
                            Log.d(TAG, " ResponseHttpManager():response.error: "+error);

                            // A non-null result counts as success unless it contains "errore".
                            // Example: a message without that word sets actionOnDb to
                            // "aggiornaNotificheUtente" and starts the task that saves the flag.
                            if (error != null) {
                                if (error.contains("errore")) {
                                    Utils.Alert(getActivity(), error, getString(R.string.serverErrorResponseTitle), true, R.mipmap.exclamation_point);
                                    Log.d(TAG, "ResponseHttpManager():Errore: " + error);
                                }else{
                                    actionOnDb="aggiornaNotificheUtente";
                                    // setto il valore dello switch in realtà non serve ?!
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Copies the switch state into the user, which the
                                            // "aggiornaNotificheUtente" branch writes to the
                                            // database.
                                            utenteLoggato.setPush(switchNotifiche.isChecked());
                                        }
                                    });
                                    new EseguiOperazioniSuDB().execute();

                                }
                            } else {
                                // A null result is treated as a failure and shown in an alert.
                                Utils.Alert(getActivity(), error, getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "ResponseHttpManager():Errore in JSONException");

                            Utils.Alert(getActivity(), getString(R.string.serverErrorResponseMsg), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
                        }
                        break;
                }
            }

            @Override
            public void onError(Object responseError,final String requestType) {
                // The error payload is cast to String, so any other type throws ClassCastException
                // here.
                final String risposta = (String) responseError;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pDialogM != null && pDialogM.isShowing()) {
                            pDialogM.dismiss();
                        }
                        // Matching the NoConnection resource text picks the no-connection alert;
                        // any other text is shown as a server error.
                        if (getString(R.string.NoConnection).equals(risposta)) {
                            Utils.AlertNoConnection(getActivity());
                        } else {
                            Utils.Alert(getActivity(), risposta, getString(R.string.serverErrorResponseTitle), true, R.mipmap.exclamation_point);
                        }
                    }
                });
            }
        };

        // onViewCreated runs on the UI thread, so runOnUiThread runs the Runnable at once. The
        // task's onPreExecute then finds the dialog showing and keeps the recuperoCertificatiMsg
        // text.
        if (pDialogM != null && !pDialogM.isShowing()) {
            pDialogM.setMessage(getString(R.string.recuperoCertificatiMsg)); //richiedo la lista dei certificati la quale mi contiene i dati che mi servono, che popolerà il bundle
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pDialogM.show();
                }
            });
        }

        // A ogni apertura l'utente loggato e' riletto dal database (un nuovo login, il certificato scelto nella schermata di firma):
        // nell'onPostExecute chiamiamo la funzione notaryCertList e gli switch mostrano l'utente letto.
        actionOnDb = "recuperaUtenteLoggatoERecuperaCertificati";
        new EseguiOperazioniSuDB().execute();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Relies on onViewCreated having set fatherActivity and on the host being a MainActivity,
        // because of the cast below.
        Log.d(TAG, "onDetach()");
        fatherActivity.setVisibility(View.VISIBLE);
        // refresh data
        ((MainActivity)getActivity()).refreshMyData();
        super.onDetach();
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
        // Removing the fragment leads to onDetach, which shows the header again and refreshes the
        // activity data.
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
    }

    // AsyncTask
    public class EseguiOperazioniSuDB extends AsyncTask<User, Object, User>{

        /**
         * A new helper is created in every doInBackground call.
         */
        DatabaseHelper db=null;
        /**
         * Set only by the user-reading branches; every execute() uses a new task instance, so it
         * starts false each time.
         */
        private boolean erroreDecodifica=false;

        /**
         * Runs on the UI thread before doInBackground; "aggiornaNotificheUtente" shows no dialog.
         */
        @Override
        protected void onPreExecute() {
            if(pDialogM==null) pDialogM= new ProgressDialog(getActivity());
            switch (actionOnDb) {
                case "recuperaUtenteLoggato":
                case "recuperaUtenteLoggatoERecuperaCertificati":
                case "recuperaUtenteLoggatoEAbilitaNotifiche":
                    if(pDialogM!=null&&!pDialogM.isShowing()){
                        pDialogM.setMessage(getString(R.string.recuperoUtenteMsg));
                        pDialogM.show();
                    }
                    break;
                case "clearDownloadsUtente":

                    // The message is set even if the dialog is already showing, so a dialog left
                    // open by another step switches to the clear text.
                    pDialogM.setMessage(getString(R.string.clearDocumentsMsg));
                    if(pDialogM!=null&&!pDialogM.isShowing()){
                        pDialogM.show();
                    }
                    break;
            }


        }

        /**
         * Every call in this fragment uses execute() with no arguments, so myUsers is empty and
         * null is returned; onPostExecute works from the fields instead.
         */
        @Override
        protected User doInBackground(User... myUsers) {
            User myuser= null;
            if(myUsers!=null&&myUsers.length>0)
                myuser= myUsers[0];

            db= new DatabaseHelper(getActivity());

            switch (actionOnDb){

                case "recuperaUtenteLoggatoERecuperaCertificati":
                case "recuperaUtenteLoggato":
                case "recuperaUtenteLoggatoEAbilitaNotifiche":
                    Log.d(TAG, "EseguiOperazioniSuDB(): doInBackground(): "+actionOnDb);
                    // Replaces the static user shared with the listeners; username and password
                    // follow it, so later HTTP calls use the stored credentials.
                    utenteLoggato= db.retrieveLoggedUser();
                    String key= LoginActivity.invokeNativeFunction();
                    Log.d(TAG, "invokeNativeFunction()");
                    // The key comes from LoginActivity's native call. A true result is stored as
                    // erroreDecodifica, and then onPostExecute shows the decode error alert and
                    // skips every branch.
                    erroreDecodifica= Utils.decodePwdIfNecessary(getActivity(),key,utenteLoggato);

                    username=utenteLoggato.getUsername();
                    password= utenteLoggato.getPassword();
                    break;
                case "aggiornaNotificheUtente":
                    Log.d(TAG, "EseguiOperazioniSuDB(): doInBackground(): AGGIORNA_NOTIFICHE_UTENTE : utenteLoggato.isPush(): "+utenteLoggato.isPush());
                    // Writes the push flag under userId.
                    db.notificheUtente(userId,utenteLoggato.isPush());
                    break;
                case "clearDownloadsUtente":
                    Log.d(TAG, "EseguiOperazioniSuDB(): doInBackground(): CLEAR_DOWNLOADS_UTENTE : utenteLoggato.isClearDownloads(): "+utenteLoggato.isClearDownloads());
                    // The flag is stored before any deletion. Turning it off only stores the flag.
                    // The count is this run's: files removed by earlier runs are not counted again.
                    countRimossi=0;
                    // Writes the clear flag under userId.
                    db.clearDownloadsUtente(userId,utenteLoggato.isClearDownloads());
                    // Ottenere lista file documenti e foti da eliminare se clear_downloads==true
                    boolean isDeleted;
                    if(utenteLoggato.isClearDownloads()){
                        // Path is external storage root, then app name, then username, then
                        // Downloads; for user "u1" it ends in "/u1/Downloads/".
                        String filePath=Environment.getExternalStorageDirectory().getPath() + "/" +
                                getString(R.string.app_name) + "/" + username + "/Downloads/";
                        File directory = new File(filePath);
                        File[] files = directory.listFiles();
                        erroriClearDownloads= new ArrayList<>();
                        // listFiles() restituisce null se la cartella non esiste
                        if (files != null) {
                            for (int i = 0; i < files.length; i++) {
                                // File.delete fails on a non-empty folder, so forceDelete then
                                // removes it with its contents; if that throws, the name is
                                // recorded and not counted. Example: two files and one full folder
                                // all removed gives countRimossi 3.
                                isDeleted= files[i].delete();
                                if(!isDeleted){// file not deleted
                                    try {
                                        FileUtils.forceDelete(files[i]);
                                        // countRimossi counts top-level entries.
                                        countRimossi++;
                                    } catch (IOException e) {
                                        erroriClearDownloads.add(files[i].getName());
                                        e.printStackTrace();
                                    }

                                }else {
                                    countRimossi++;
                                }
                            }
                        }
                        Log.d(TAG, "EseguiOperazioniSuDB(): doInBackground(): CLEAR_DOWNLOADS_UTENTE : rimossi: "+countRimossi);

                    }
                    break;
                // Only logs; onPostExecute has no branch for this action.
                case "RecuperaCestinati":
                    Log.d(TAG, "EseguiOperazioniSuDB(): doInBackground(): RECUPERA_CESTINATI ");
                    break;
            }
            return myuser;
        }

        @Override
        protected void onPostExecute(User myuser) {
            // A decode error takes priority over every action and only closes the dialog and
            // alerts.
            if(erroreDecodifica){
                if (pDialogM!=null&&pDialogM.isShowing()) pDialogM.dismiss();
                Utils.Alert(getActivity(), getString(R.string.decodeErrorMsg), getString(R.string.serverErrorResponseTitle), true, R.mipmap.exclamation_point);
            }else{
                switch (actionOnDb){
                    case "recuperaUtenteLoggatoERecuperaCertificati":
                        Log.d(TAG, "EseguiOperazioniSuDB(): onPostExecute(utenteLoggato): RECUPERA_UTENTE_LOGGATO_E_ABILITA_NOTIFICHE : username: " + username);
                        // username and password were filled in doInBackground from the stored
                        // user. The switches are then set as in "recuperaUtenteLoggato".
                        requestHttpManager.notaryCertList(responseHttpManager, username, password);
                    // Also reached from the case above, because it has no break.
                    case "recuperaUtenteLoggato":
                        if (pDialogM!=null&&pDialogM.isShowing()) pDialogM.dismiss();
                        // setChecked fires the switch listeners when the value changes. The push
                        // listener sends nothing for the stored flag; a changed clear flag starts
                        // another task.
                        if(SettingsHamburgerFragment.utenteLoggato != null)
                        {
                            Log.d(TAG, "EseguiOperazioniSuDB(): onPostExecute(utenteLoggato): RECUPERA_UTENTE_LOGGATO  - isPush(): "+utenteLoggato.isPush());
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    switchNotifiche.setChecked(utenteLoggato.isPush());
                                    switchClearDownloads.setChecked(utenteLoggato.isClearDownloads());
                                }
                            });

                        }
                        break;

                    case "recuperaUtenteLoggatoEAbilitaNotifiche":
                        Log.d(TAG, "EseguiOperazioniSuDB(): onPostExecute(utenteLoggato): RECUPERA_UTENTE_LOGGATO_E_ABILITA_NOTIFICHE   ");
                        // Sends param with the credentials just loaded in doInBackground.
                        requestHttpManager.pushManager(param,responseHttpManager,username,password);
                        break;

                    case "clearDownloadsUtente":
                        Log.d(TAG, "EseguiOperazioniSuDB(): onPostExecute(): CLEAR_DOWNLOADS_UTENTE : rimossi: "+countRimossi);
                        if(pDialogM!=null&&pDialogM.isShowing())
                            pDialogM.dismiss();

                        // With no failures the toast shows the count, e.g. "3" after three
                        // removals. Turning the switch off also lands here, showing 0, because the
                        // count was reset and nothing was deleted.
                        if(erroriClearDownloads.size()==0){
                            Log.d(TAG, "EseguiOperazioniSuDB(): onPostExecute(): CLEAR_DOWNLOADS_UTENTE : erroriClearDownloads.size(): "+erroriClearDownloads.size());
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.rimossiNfiles,String.valueOf(countRimossi)), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }else{
                            // Failed names are joined into one text, e.g. "a.pdf, b.jpg", for the
                            // deleteNotWork message.
                            final String fileErrore= TextUtils.join(", ", erroriClearDownloads);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.deleteNotWork,fileErrore), Toast.LENGTH_LONG).show();
                                }
                            });
                            Log.d(TAG, "EseguiOperazioniSuDB(): onPostExecute(): CLEAR_DOWNLOADS_UTENTE : erroriClearDownloads.size(): "+erroriClearDownloads.size());
                        }
                        // Emptied here so the next clear run starts without old failure names.
                        erroriClearDownloads= new ArrayList<>();

                        break;
                    case "aggiornaNotificheUtente":
                        // The label offers the opposite action: with push on, it shows the disable
                        // text.
                        if ((utenteLoggato.isPush())){
                            switchNotifiche.setText(getActivity().getString(R.string.disabilitaNotifcheMsg));
                        }else{
                            switchNotifiche.setText(getActivity().getString(R.string.abilitaNotifcheMsg));

                        }
                        break;
                }
            }
        }
    }
}
