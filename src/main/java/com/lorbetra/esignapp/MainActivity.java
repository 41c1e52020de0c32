package com.lorbetra.esignapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.lorbetra.esignapp.configurations.SettingsHamburgerFragment;
import com.lorbetra.esignapp.database.DatabaseHelper;
import com.lorbetra.esignapp.entity.Cert;
import com.lorbetra.esignapp.entity.Documento;
import com.lorbetra.esignapp.entity.User;
import com.lorbetra.esignapp.http.RequestHttpManager;
import com.lorbetra.esignapp.http.ResponseHttpManager;
import com.lorbetra.esignapp.interfaces.OnBackPressedListener;
import com.lorbetra.esignapp.utility.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;

/**
 * The activity is its own click listener for the floating add button (onClick) and its own
 * listener for the drawer menu (onNavigationItemSelected), both registered in onCreate.
 */
public class MainActivity extends AppCompatActivity
        implements View.OnClickListener,
        NavigationView.OnNavigationItemSelectedListener {


    protected NavigationView navigationView;

    protected ActionBarDrawerToggle toggle;
    protected DrawerLayout drawer;
    public static String TAG = "MainActivity";
    /**
     * Created in onStart, and created again in onResume if still null, so header and tab actions
     * that fetch remote lists find it ready.
     */
    private RequestHttpManager requestHttpManager;

    /**
     * Full-screen loading overlay. progressShow makes it visible; setupRecyclerView and the HTTP
     * error paths hide it again.
     */
    private RelativeLayout progressBar;

    /**
     * Single callback object handed to every RequestHttpManager call in this class; onSuccess
     * branches on the request name it receives back.
     */
    private ResponseHttpManager responseHttpManager;

    /**
     * Header tabs for remote and local documents, repainted with the selection colors below
     * whenever the source changes.
     */
    private TextView headerRemoti;
    private TextView headerLocali;
    private static final int RESULT_CHOOSER_INTENT = 2;
    /**
     * Message shown by the adapter's refreshState when a list holds only the placeholder row.
     */
    private TextView noItemInListView;
    /**
     * Kept as a plain View and cast to RecyclerView at each use.
     */
    private View recyclerView;
    private SwipeRefreshLayout swipeContainer;

    public static User userLogged;
    private SettingsHamburgerFragment settings;
    private TextView emailTextView;
    /**
     * Last view passed to onClick, later used as the Snackbar anchor after an insert;
     * onPostExecute falls back to the content view when it is null.
     */
    private View viewToStartActivity;
    /**
     * Set when the user chooses to reload a missing file, so insertNewDocument updates that record
     * (same id and flags) instead of inserting a new one. Every EseguiOperazioniSuDB completion
     * resets it to null, so the update path depends on no other DB task finishing between the tap
     * and the returned pick.
     */
    private Documento docToRemove;

    /**
     * Logged user loaded from the database; null until a "recupera…" DB action runs, and reset by
     * clearData. Many paths check it and schedule a retrieval when it is missing.
     */
    public static User utenteLoggato;
    /**
     * Read from the launching intent or the saved state. When true, createDirectoryForUser empties
     * the user's Downloads folder once and then sets it back to false.
     */
    private boolean clearDownload;
    /**
     * Rotation animations loaded once in onCreate and played alternately by animateFAB.
     */
    private Animation rotate_forward;
    private Animation rotate_backward;

    /**
     * Tracks which of the two rotations animateFAB plays next.
     */
    private Boolean isFabOpen = false;
    private FloatingActionButton fab;
    /**
     * Which remote folder a pull-to-refresh reloads: "RemotiDaFirmare", "RemotiFirmati" or ""
     * (local views, where the swipe is disabled). refreshState and actionWhenLocalSelect keep it
     * in step with the view.
     */
    private String swipeContainerAction = "RemotiDaFirmare";
    /**
     * Key of the view on screen: one of the four "selezione…" strings or "". Static and also saved
     * in the instance state, so the view survives recreation; several bind paths reset it to ""
     * after drawing, and then the restore chains in onStart and onResume match no branch.
     */
    private static String doveMiTrovo = "selezioneDaFirmareLocali";
    private Toolbar toolbar;

    /**
     * Document lists per source and signing state, static so they outlive the activity and are
     * reused when a tab is revisited; clearData nulls them at logout.
     */
    public static List<Documento> listaDaFirmareRemoti;
    /**
     * After every database load of a local list a blank Documento is appended as a placeholder
     * row, so a local list of size 1 holds no real document; the code treats size <= 1 like null
     * and reloads.
     */
    public static List<Documento> listaDaFirmareLocali;
    public static List<Documento> listaFirmatiLocali;
    public static List<Documento> listaFirmatiRemoti;
    public static List<Documento> listaSelezionatiRemoti;

    /**
     * Filled from the current adapter's selected items right before sign, mark, verify, view,
     * rename or share, and read later by onPostExecute and the action-mode handlers.
     */
    public static ArrayList<Documento> listaSelezionati;
    /**
     * When non-empty, the signed remote list is matched against it through
     * Utils.selezionaFileFirmati after each fetch; the cancel action on the file-action bar clears
     * it.
     */
    public static List<Documento> listaEsitiPositiviFirmatiRemoti;
    /**
     * Dispatch key shared by all EseguiOperazioniSuDB tasks. A task reads the field both in
     * doInBackground and in onPostExecute, so a reassignment between the two stages changes which
     * branch its onPostExecute takes; doInBackground itself rewrites it to "erroreFilePresente"
     * when an insert fails.
     */
    private String actionOnDb;
    /**
     * Request code for the document picker; its result is handled in onActivityResult.
     */
    private static final int PICK_A_FILE = 1;
    /**
     * Bottom tab in use: "daFirmare" or "firmati". It selects which list actionWhen*Select, trash
     * and onDestroyActionMode work on.
     */
    private String bottomTabBar = "daFirmare";
    /**
     * ARGB background colors for the selected and unselected header tab.
     */
    private static final int BACKGROUND_SELECTED = 0xFF740505;
    private static final int BACKGROUND_NOT_SELECTED = 0xFF9F3122;
    /**
     * Text colors for the header tabs; the tab on screen uses NOT_SELECTED (white).
     */
    private static final int SELECTED = 0xD3736E6E;
    private static final int NOT_SELECTED = Color.WHITE;
    /**
     * Source of the current view, "Remoti" or "Locali"; the bottom navigation listener reads it to
     * decide whether to fetch from the server or read the database.
     */
    private String headerTapped = "Remoti";
    /**
     * Ids of the selected local documents, filled by recuperIdDocumentsDaRimuovere with action
     * "rimuovi" and consumed by the two trash DB actions.
     */
    private List<Integer> listaDaRimuovere;
    /**
     * Credentials of the session, taken from intent extras or saved state and overwritten by
     * buildUtenteLoggato with the database user; they are passed to remote requests and to
     * ConfigurazioneFirmaRemota.
     */
    public static String password;
    public static int userId;
    public static String username;
    /**
     * Request code for the storage permission, checked in onRequestPermissionsResult.
     */
    private static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_ID = 0;


    /**
     * Builds the views, restores session values, starts the user or folder setup, and wires the
     * HTTP callbacks and the header, refresh and FAB listeners. The list itself is first shown by
     * onStart or onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_hamburger_activity_main);

        // Starts on the remote to-sign title to match the header colors below;
        // actionWhenLocalSelect and actionWhenRemoteSelect retitle later.
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.toolbar_remoti_daFirmare));
        setSupportActionBar(toolbar);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Links the drawer to the toolbar's hamburger icon; syncState after adding the listener
        // makes the icon match the drawer's current state.
        toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        this.navigationView = (NavigationView) findViewById(R.id.nav_view);
        this.navigationView.setNavigationItemSelectedListener(this);


        swipeContainer  = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);

        headerRemoti = (TextView) findViewById(R.id.headerRemoti);
        headerLocali = (TextView) findViewById(R.id.headerLocali);

        // Initial paint shows the remote header as selected, consistent with the toolbar title.
        headerRemoti.setTextColor(NOT_SELECTED);
        headerLocali.setBackgroundColor(BACKGROUND_NOT_SELECTED);
        headerRemoti.setBackgroundColor(BACKGROUND_SELECTED);

        noItemInListView = (TextView) findViewById(R.id.noItemInListView);
        recyclerView = findViewById(R.id.filedafirmare_list);
        progressBar = (RelativeLayout) findViewById(R.id.progressBar);

        //Inizializzazioni pulsante fluttuante
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Hidden until actionWhenLocalSelect shows it for the local to-sign view, the one view
        // where files can be added.
        fab.setVisibility(View.GONE);

        rotate_forward = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_forward);
        rotate_backward = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_backward);

        fab.setOnClickListener(this);

        Intent intent = getIntent();
        // Values saved by onSaveInstanceState. The intent block below runs afterwards, and a
        // recreated activity gets its launching intent again, so extras win for password, userId,
        // username and clearDownload; doveMiTrovo comes from the bundle alone.
        if(savedInstanceState != null){

            password = savedInstanceState.getString("password");
            Log.d(TAG,"onCreate(): savedInstanceState.getString().password recuperata");
            username = savedInstanceState.getString("username");
            Log.d(TAG,"onCreate(): savedInstanceState.getString().password: "+username);
            userId = savedInstanceState.getInt("userId");
            Log.d(TAG,"onCreate(): savedInstanceState.getString().password: "+userId);
            clearDownload = savedInstanceState.getBoolean("clearDownload");
            doveMiTrovo = savedInstanceState.getString("doveMiTrovo");

        }
        // A launching intent with extras carries the credentials; without extras the session
        // relies on the static fields and the database user.
        if(intent!=null){

            if(intent.getExtras()!=null) {

                password = intent.getExtras().getString("password");

                Log.d(TAG,"onCreate(): intent:getExtras().password recuperata");
                userId = intent.getExtras().getInt("userId");
                Log.d(TAG,"onCreate(): intent:getExtras().userId: "+userId);
                username = intent.getExtras().getString("username");
                Log.d(TAG,"onCreate(): intent:getExtras().username: "+username);
                clearDownload = intent.getBooleanExtra("clearDownload", false);


                // With a username the drawer greeting is set at once and folder setup starts.
                // Without one, the user is loaded from the database first, and onPostExecute then
                // calls buildUtenteLoggato, which greets and sets up folders.
                if (username != null) {

                    // The greeting lives in the first header view of the navigation drawer.
                    emailTextView = (TextView)navigationView.getHeaderView(0).findViewById(R.id.email);
                    String text = (getString(R.string.welcomeMsg)+",  "+username);
                    if(emailTextView!=null) {
                        emailTextView.setText(text);
                    }else{

                        Log.e(TAG,"emailTextView è nullo");
                    }
                    // From API level M the storage permission must be granted at run time, so
                    // folder creation goes through the permission check; older levels create the
                    // folders directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        // Null intent and action: only the permission and folder steps run,
                        // nothing is launched afterwards.
                        startPermissionStorageManagerListener(null,null);

                    } else {

                        createDirectoryForUser();
                    }

                }else{

                    //recupera utente loggato
                    actionOnDb = "recuperaUtenteLoggato";

                    new EseguiOperazioniSuDB().execute();


                }
            }

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Callbacks for RequestHttpManager. "requestfileListFolder" results become the remote
        // lists; "requestGetFile" results are opened in a viewer.
        responseHttpManager = new ResponseHttpManager() {

            @Override
            public void onSuccess(Object  response, String requestName, String folder) {


                switch (requestName){

                    case "requestfileListFolder":

                        // Filled in place by Utils.convertJsonResponseToObject for the folder
                        // named in the callback.
                        ArrayList<Documento> listaRemoti = new ArrayList<>();
                        try{

                            // Returns null on a normal reply; any non-null string is shown as the
                            // alert message instead of the list. A JSONException lands in the
                            // catch below.
                            String tokenScaduto = Utils.convertJsonResponseToObject((String)response, requestName, listaRemoti, folder);

                            Log.d(TAG,"responseHttpManager() onSuccess(): response "+tokenScaduto);

                            if(tokenScaduto==null) {


                                // Even after a successful parse, a body containing "Error" or
                                // "nginx" is treated as a server error page and only an alert is
                                // shown.
                                if (!((String) response).contains("Error") && !((String) response).contains("nginx")) {

                                    // The folder echoed back by the request decides which static
                                    // list receives the result.
                                    if (folder.equals("firmati")) {
                                        actionOnDb = "InserisciDocumentiFirmatiRemoti";
                                        listaFirmatiRemoti = listaRemoti;

                                        // Matches the fetched signed files against the stored
                                        // positive results before binding.
                                        if (listaEsitiPositiviFirmatiRemoti != null && listaEsitiPositiviFirmatiRemoti.size() > 0) {
                                            Utils.selezionaFileFirmati((ArrayList<Documento>) listaFirmatiRemoti, (ArrayList<Documento>) listaEsitiPositiviFirmatiRemoti);

                                        }
                                        // The "Inserisci…" actions do no database work; the task
                                        // runs only so its onPostExecute builds the user and binds
                                        // the list stored just above on the UI thread.
                                        new EseguiOperazioniSuDB().execute();

                                    }else if(folder.equals("daFirmare")){

                                        actionOnDb = "InserisciDocumentiDaFirmareRemoti";
                                        listaDaFirmareRemoti = listaRemoti;

                                        new EseguiOperazioniSuDB().execute();

                                    }

                                } else {

                                    // Error alerts leave the lists unchanged; the spinner and
                                    // refresh indicator are not touched on this path.
                                    com.lorbetra.esignapp.utility.Utils.Alert(MainActivity.this, getString(R.string.genericError), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
                                }

                            } else {

                                // The string returned by the converter is shown verbatim as the
                                // alert message.
                                com.lorbetra.esignapp.utility.Utils.Alert(MainActivity.this, tokenScaduto, getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
                            }

                        }catch(JSONException e) {

                            // A reply that cannot be parsed shows a download error and then stops
                            // both the pull-to-refresh indicator and the overlay.
                            com.lorbetra.esignapp.utility.Utils.Alert(MainActivity.this, getString(R.string.errorDownloadFileRemotiMsg), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);

                            e.printStackTrace();
                            Log.e(TAG, "MainActivity: ResponseHttpManager():Errore in JSONException");

                            // Both UI updates go through runOnUiThread, so they work whichever
                            // thread delivers the callback; if that is already the UI thread they
                            // run at once.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (MainActivity.this.swipeContainer.isRefreshing()) {

                                        MainActivity.this.swipeContainer.setRefreshing(false);

                                    }
                                }
                            });
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    progressBar.setVisibility(View.GONE);

                                }
                            });


                        }

                        break;

                    // The response of a file download is the local path of the saved file.
                    case "requestGetFile":

                        // Hides the overlay that the view action showed before starting the
                        // download.
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                progressBar.setVisibility(View.GONE);

                            }
                        });

                        Log.d(TAG,"responseHttpManager() onSuccess(): response "+response);
                        File file = new File((String)response);
                        Intent i = new Intent(Intent.ACTION_VIEW);

                        String ext = Utils.getExtension(file.getName());
                        Uri uri = Uri.fromFile(file);
                        // Picks the MIME type from the file extension so the chooser offers
                        // matching viewers.
                        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

                        if(!ext.equalsIgnoreCase("") && mime != null){

                            i.setDataAndType(uri, mime);

                        } else {

                            i.setDataAndType(uri, "text/*");
                        }
                        Intent remoteDetailIntent = Intent.createChooser(i, getString(R.string.chooser_title));
                        // The request code only makes onActivityResult log the return; nothing is
                        // refreshed.
                        startActivityForResult(remoteDetailIntent, RESULT_CHOOSER_INTENT);

                        break;

                }

            }

            // Failure path for any request: stops the refresh indicator, hides the overlay and
            // shows an alert, all on the UI thread.
            @Override
            public void onError(Object buf, String requestName) {

                // The failure payload is expected to be a String, since it is cast before use.
                final String risposta = (String)buf;

                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (MainActivity.this.swipeContainer.isRefreshing()) {

                            MainActivity.this.swipeContainer.setRefreshing(false);

                        }
                        progressBar.setVisibility(View.GONE);
                        // A payload equal to the NoConnection string resource gets the dedicated
                        // no-connection dialog; any other text is shown as a server error.
                        if(getString(R.string.NoConnection).equals(risposta)) {

                            com.lorbetra.esignapp.utility.Utils.AlertNoConnection(MainActivity.this);

                        }else {

                            com.lorbetra.esignapp.utility.Utils.Alert(MainActivity.this, risposta, getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);

                        }
                    }
                });
            }

        };


        // Tapping the remote header switches the list to the server documents for the current
        // bottom tab.
        headerRemoti.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                actionWhenRemoteSelect();
            }
        });


        // Tapping the local header switches the list to the database documents for the current
        // bottom tab.
        headerLocali.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                actionWhenLocalSelect();


            }
        });


        // Listener that plays the FAB rotation through animateFAB; it is only stored in the field
        // here.
        mOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.d(TAG, "mOnClickListener()");
                animateFAB();
            }
        };



        // Pull-to-refresh reloads the remote folder named by swipeContainerAction. With a known
        // user the request goes out directly; otherwise the user is loaded first with a combined
        // action whose onPostExecute sends the request.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                Log.d(TAG, "swipeContainer.setOnRefreshListener(): doveMiTrovo: " + doveMiTrovo);


                // A DB retrieval is needed when the user is null, because the request takes its
                // credentials from utenteLoggato.
                if(utenteLoggato!=null){


                    if (swipeContainerAction.equals("RemotiDaFirmare")) {

                        requestHttpManager.fileListFolder(responseHttpManager, "daFirmare", utenteLoggato.getUsername(), utenteLoggato.getPassword());
                        // Keeps the indicator spinning until setupRecyclerView or onError turns it
                        // off.
                        swipeContainer.setRefreshing(true);

                    } else if (swipeContainerAction.equals("RemotiFirmati")) {

                        requestHttpManager.fileListFolder(responseHttpManager, "firmati", utenteLoggato.getUsername(), utenteLoggato.getPassword());
                        swipeContainer.setRefreshing(true);

                    }

                }else{

                    if(swipeContainerAction.equals("RemotiDaFirmare")) {

                        actionOnDb = "recuperaUtenteLoggatoEAggiornaDaFirmareRemoti";
                        new EseguiOperazioniSuDB().execute();

                    }else if(swipeContainerAction.equals("RemotiFirmati")) {

                        actionOnDb = "recuperaUtenteLoggatoEAggiornaFirmatiRemoti";
                        new EseguiOperazioniSuDB().execute();

                    }

                }


            }
        });

        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

    }

    /**
     * Creates the HTTP manager, loads the user if none is cached, and, when the intent has extras,
     * opens the view they point to. Launches without extras are handled by onResume, so between
     * the two each start shows one view.
     */
    @Override
    protected void onStart(){
        super.onStart();
        // A new manager on every start, bound to this activity instance.
        requestHttpManager = new RequestHttpManager(this);
        Log.d(TAG,"onStart() doveMiTrovo: "+doveMiTrovo);
        if(utenteLoggato==null){
            //recupera utente loggato
            actionOnDb = "recuperaUtenteLoggato";

            new EseguiOperazioniSuDB().execute();
        }
        // The bottom navigation listener also writes "doveVado" into this intent, so later starts
        // can take this branch as well.
        if(getIntent()!=null && getIntent().getExtras()!=null){
            Log.d(TAG,"onStart() getIntent()!=null&&getIntent().getExtras()!=null");
            String doveVado = getIntent().getExtras().getString("doveVado");
            Log.d(TAG,"onStart() doveVado: "+doveVado);
            if(doveVado!=null){

                // For the signed views the cached lists of that source are dropped, so the
                // actionWhen*Select call below finds them null and reloads them.
                if(doveVado.equals("selezioneFirmatiLocali")){
                    bottomTabBar = "firmati";

                    listaFirmatiLocali = null;
                    listaDaFirmareLocali = null;

                    actionWhenLocalSelect();

                }else if(doveVado.equals("selezioneFirmatiRemoti")){
                    bottomTabBar = "firmati";

                    listaFirmatiRemoti = null;
                    listaDaFirmareRemoti = null;

                    actionWhenRemoteSelect();
                }

            }else{

                // Without "doveVado", the saved doveMiTrovo picks the tab pair to restore; the
                // value "" matches none and leaves the view as it is.
                if(doveMiTrovo.equals("selezioneDaFirmareLocali")) {
                    Log.d(TAG,"onStart() daFirmare: locali");

                    bottomTabBar = "daFirmare";

                    actionWhenLocalSelect();

                }else if(doveMiTrovo.equals("selezioneFirmatiLocali")) {
                    bottomTabBar = "firmati";

                    actionWhenLocalSelect();

                }else if(doveMiTrovo.equals("selezioneDaFirmareRemoti")){
                    bottomTabBar = "daFirmare";

                    actionWhenRemoteSelect();

                }else if(doveMiTrovo.equals("selezioneFirmatiRemoti")){

                    bottomTabBar = "firmati";

                    actionWhenRemoteSelect();

                }
            }
        }
    }
    /**
     * Restores the view from doveMiTrovo when the intent has no extras; with extras the view was
     * set in onStart.
     */
    @Override
    protected  void onResume(){

        super.onResume();

        Log.d(TAG,"onResume() start");
        // Guards a resume that is not preceded by onStart on this instance.
        if(requestHttpManager==null){
            requestHttpManager = new RequestHttpManager(this);
        }
        // Once the bottom navigation has put "doveVado" into the intent, this restore is skipped;
        // onStart's doveVado branch handles only the two signed values, so a later
        // "selezioneDaFirmareLocali" extra leaves the view as it is.
        if(!(getIntent()!=null && getIntent().getExtras()!=null)) {

            if(doveMiTrovo.equals("selezioneDaFirmareLocali")) {
                Log.d(TAG,"onResume() daFirmare: locali");

                bottomTabBar = "daFirmare";

                actionWhenLocalSelect();

            }else if(doveMiTrovo.equals("selezioneFirmatiLocali")) {
                bottomTabBar = "firmati";

                actionWhenLocalSelect();

            }else if(doveMiTrovo.equals("selezioneDaFirmareRemoti")){
                bottomTabBar = "daFirmare";

                actionWhenRemoteSelect();

            }else if(doveMiTrovo.equals("selezioneFirmatiRemoti")){

                bottomTabBar = "firmati";

                actionWhenRemoteSelect();

            }
        }

    }

    /**
     * Switches to local documents: repaints the headers, disables pull-to-refresh (local lists
     * come from the database), shows the FAB only on the to-sign tab, and binds the cached list or
     * reloads it from the database.
     */
    private void actionWhenLocalSelect() {

        Log.d(TAG, "headerLocali.setOnClickListener(" + bottomTabBar + "): doveMiTrovo: " + doveMiTrovo + "  progressShow()");
        headerTapped = "Locali";
        // An empty refresh action makes onRefresh do nothing while local lists are shown.
        swipeContainerAction = "";
        headerRemoti.setTextColor(SELECTED);
        headerLocali.setTextColor(NOT_SELECTED);
        headerLocali.setBackgroundColor(BACKGROUND_SELECTED);
        headerRemoti.setBackgroundColor(BACKGROUND_NOT_SELECTED);
        swipeContainer.setEnabled(false);

        if(bottomTabBar.equals("daFirmare")) {

            fab.setVisibility(View.VISIBLE);
            toolbar.setTitle(getString(R.string.toolbar_locali_daFirmare));
            doveMiTrovo = "selezioneDaFirmareLocali";
            // A size of 1 means only the placeholder row, so it is reloaded like a null list. For
            // example a cached [doc, placeholder] of size 2 is bound at once, while [placeholder]
            // triggers "recuperaDaFirmareLocali".
            if (listaDaFirmareLocali == null || (listaDaFirmareLocali != null && listaDaFirmareLocali.size() <= 1)) {
                Log.d(TAG, "mOnclickHeaderLocali(): Da Firmare: doveMiTrovo: " + doveMiTrovo + " listaDaFirmareLocali == null o listaDaFirmareLocali.size()<=1");
                progressShow();

                actionOnDb = "recuperaDaFirmareLocali";
                new EseguiOperazioniSuDB().execute();

            } else {

                Log.d(TAG, "mOnclickHeaderLocali(): Da Firmare: doveMiTrovo: " + doveMiTrovo + " listaDaFirmareLocali != null ");
                // The cached list is bound straight away; setupRecyclerView also hides any
                // overlay.
                setupRecyclerView((RecyclerView) recyclerView, listaDaFirmareLocali);
            }
        }else if(bottomTabBar.equals("firmati")){

            // The FAB is hidden because files are only added to the to-sign list.
            fab.setVisibility(View.GONE);
            toolbar.setTitle(getString(R.string.toolbar_locali_firmati));
            Log.d(TAG,"mOnclickHeaderLocali(): Firmati: doveMiTrovo: "+doveMiTrovo);
            doveMiTrovo = "selezioneFirmatiLocali";
            // Same placeholder rule as the to-sign branch: size <= 1 means no real document, so
            // the list is read again.
            if (listaFirmatiLocali==null || (listaFirmatiLocali!=null&&listaFirmatiLocali.size()<=1)) {
                Log.d(TAG, "mOnclickHeaderLocali(): firmati: doveMiTrovo: " +doveMiTrovo + " listaFirmatiLocali == null o listaFirmatiLocali.size()<=1");
                progressShow();

                actionOnDb = "recuperaFirmatiLocali";
                new EseguiOperazioniSuDB().execute();
            } else {
                Log.d(TAG, "mOnclickHeaderLocali(): Firmati: doveMiTrovo: " + doveMiTrovo + " listaFirmatiLocali != null ");
                setupRecyclerView((RecyclerView) recyclerView, listaFirmatiLocali);
            }
        }

    }

    /**
     * Switches to remote documents: shows the overlay first, repaints the headers, hides the FAB,
     * enables pull-to-refresh, and binds the cached remote list or loads the user and then fetches
     * the folder from the server.
     */
    private void actionWhenRemoteSelect() {

        Log.d(TAG, "headerRemoti.setOnClickListener(" + bottomTabBar + "): doveMiTrovo: " + doveMiTrovo + "  progressShow()");
        // Shown before deciding the branch; setupRecyclerView or the HTTP callbacks hide it again.
        progressShow();
        headerTapped = "Remoti";
        headerRemoti.setTextColor(NOT_SELECTED);
        headerLocali.setTextColor(SELECTED);
        headerLocali.setBackgroundColor(BACKGROUND_NOT_SELECTED);
        headerRemoti.setBackgroundColor(BACKGROUND_SELECTED);
        fab.setVisibility(View.GONE);

        swipeContainer.setEnabled(true);
        if(bottomTabBar.equals("daFirmare")) {


            Log.d(TAG, "mOnclickHeaderRemoti(): Da Firmare");

            toolbar.setTitle(getString(R.string.toolbar_remoti_daFirmare));
            doveMiTrovo = "selezioneDaFirmareRemoti";

            // A list with a single entry is handled like a null one, so it is fetched again from
            // the server through the user-loading action.
            if (listaDaFirmareRemoti == null || (listaDaFirmareRemoti != null && listaDaFirmareRemoti.size() <= 1)) {
                Log.d(TAG, "mOnclickHeaderRemoti(): listaDaFirmareRemoti == null");
                actionOnDb = "recuperaUtenteLoggatoEAggiornaDaFirmareRemoti";

                new EseguiOperazioniSuDB().execute();
            } else {
                Log.d(TAG, "mOnclickHeaderRemoti(): listaDaFirmareRemoti != null");

                // Cached remote list is bound without contacting the server.
                setupRecyclerView((RecyclerView) recyclerView, listaDaFirmareRemoti);
            }
        }else if(bottomTabBar.equals("firmati")){

            Log.d(TAG,"mOnclickHeaderRemoti(): Firmati");

            toolbar.setTitle(getString(R.string.toolbar_remoti_firmati));
            doveMiTrovo = "selezioneFirmatiRemoti";

            // Same rule for the signed folder: null or size <= 1 triggers a fresh fetch via
            // "recuperaUtenteLoggatoEAggiornaFirmatiRemoti".
            if (listaFirmatiRemoti==null || (listaFirmatiRemoti!=null&&listaFirmatiRemoti.size()<=1)) {
                Log.d(TAG, "mOnclickHeaderRemoti(): listaFirmatiRemoti == null");
                actionOnDb = "recuperaUtenteLoggatoEAggiornaFirmatiRemoti";
                new EseguiOperazioniSuDB().execute();
            } else {
                Log.d(TAG, "mOnclickHeaderRemoti(): listaFirmatiRemoti != null");
                setupRecyclerView((RecyclerView) recyclerView, listaFirmatiRemoti);
            }
        }

    }

    /**
     * Makes the overlay visible on the UI thread, so it can be called from callbacks running on
     * any thread.
     */
    private void progressShow() {

        Log.d(TAG,"progressShow(): dentro");
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                progressBar.setVisibility(View.VISIBLE);
                Log.d(TAG,"progressShow(): pDialogM.show()");

            }
        });


    }

    /**
     * Stores the five values that onCreate reads back from savedInstanceState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.d(TAG,"onSaveInstanceState(): ");
        outState.putString("password", password);
        outState.putInt("userId",userId);
        outState.putString("username",username);
        outState.putBoolean("clearDownload",clearDownload);
        outState.putString("doveMiTrovo",doveMiTrovo);
    }

    /**
     * Ensures <external storage>/<app_name>/<username>/ exists with its Firmati, tmp and Downloads
     * subfolders. When the folder already exists and the user is known, it empties tmp and, if
     * clearDownload is set, Downloads; with no known user it loads the user and is reached again
     * through onPostExecute.
     */
    public void createDirectoryForUser(){

        // Built from the static username, which buildUtenteLoggato sets from the database user.
        String path = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/" + username + "/";
        File dirPersonal = new File(path);
        if (!dirPersonal.exists()) {

            Log.d(TAG, "createDirectoryForUser(): path: " + path + " NON esiste!!");
            // Utils.mkPersonalUserDir is tried first; only when it returns false are the folders
            // created here one by one.
            if (!Utils.mkPersonalUserDir(username)) {

                Log.d(TAG, "createDirectoryForUser(): Directory Firmati, tmp, Downloads NON sono state create!!");

                try {

                    // forceMkdir creates missing parents and throws IOException if a folder cannot
                    // be made, which skips the remaining folders and is only printed.
                    FileUtils.forceMkdir(new File(path));

                     path = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/" + username + "/Firmati";
                    FileUtils.forceMkdir(new File(path));

                     path = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/" + username + "/tmp";
                    FileUtils.forceMkdir(new File(path));

                     path = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/" + username + "/Downloads";
                    FileUtils.forceMkdir(new File(path));

                    Log.d(TAG, "createDirectoryForUser(): Directory Firmati, tmp, Downloads  sono state create...spero");

                } catch (IOException e) {

                    e.printStackTrace();

                }
            }

        }else{

            Log.d(TAG, "createDirectoryForUser(): path: "+path+" esiste!!");

            // Cleanup needs the user because the Downloads path below is built from
            // utenteLoggato's username.
            if (utenteLoggato != null) {
                String tmp = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/" + username + "/tmp";

                try {


                    // tmp is removed on every call, even when clearDownload is false;
                    // buildUtenteLoggato and the "…ECreaDirectory" action can both reach this
                    // branch.
                    FileUtils.deleteDirectory(new File(tmp));

                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (clearDownload) {

                    String downloadsPath = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/" + utenteLoggato.getUsername() + "/Downloads";
                    File dir = new File(downloadsPath);

                    // listFiles returns null when the path is not a directory or cannot be read,
                    // and then nothing is deleted.
                    File[] listaFile = dir.listFiles();

                    if (listaFile != null) {

                        try {

                            // An existing but empty Downloads folder is left as it is.
                            if (listaFile.length > 0) {

                                for (int i = 0; i < listaFile.length; i++) {

                                    // A plain delete is tried first; forceDelete throws an
                                    // IOException when it also fails, ending the loop and skipping
                                    // the recreate below.
                                    if(!listaFile[i].delete()){
                                        FileUtils.forceDelete(listaFile[i]);
                                    }

                                }
                                if(!dir.delete()) {

                                    FileUtils.deleteDirectory(dir);
                                }

                                // Recreates an empty Downloads folder after the old one was
                                // removed.
                                FileUtils.forceMkdir(new File(downloadsPath));


                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reset even when a deletion failed, so the cleanup is attempted once per
                    // launch that asked for it.
                    clearDownload = false;
                }
            }else{

                //recupera utente loggato
                actionOnDb = "recuperaUtenteLoggatoECreaDirectory";
                // After the user is loaded, onPostExecute runs buildUtenteLoggato and, for this
                // action, the permission or folder step again.
                new EseguiOperazioniSuDB().execute();


            }
        }
    }


    /**
     * Checks the storage write permission. When granted it ensures the user folders and then
     * launches the given intent: a picker chooser for "seleziona" (result via PICK_A_FILE) or a
     * share chooser for "condividi". When not granted it asks for the permission, showing a
     * rationale dialog first if the platform suggests one.
     */
    private void startPermissionStorageManagerListener(final Intent intent, final String action) {

        Log.d(TAG,"startPermissionStorageManagerListener()");
        // Answers immediately from the current grant state, without prompting the user.
        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionStatus == PackageManager.PERMISSION_GRANTED) {

            Log.d(TAG,"startPermissionStorageManagerListener(): PERMISSION_GRANTED: username: "+username);
            // Folder setup needs both the username and the database user; otherwise the user is
            // loaded and onPostExecute reaches the folder step through buildUtenteLoggato.
            if(username != null && utenteLoggato != null) {

                createDirectoryForUser();
            }else{

                Log.d(TAG,"startPermissionStorageManagerListener(): username == null");
                //recupera utente loggato
                actionOnDb = "recuperaUtenteLoggato";
                new EseguiOperazioniSuDB().execute();

            }
            // A null action does only the permission and folder work.
            if(action != null) {

                if (action.equals("seleziona")) {

                    startActivityForResult(Intent.createChooser(intent, getString(R.string.selectFileMsg)), PICK_A_FILE);

                } else if (action.equals("condividi")) {

                    startActivity(Intent.createChooser(intent, getString(R.string.shareFileMsg)));

                }
            }
        } else if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            Log.d(TAG,"startPermissionStorageManagerListener(): PERMISSION_DENIED  and .shouldShowRequestPermissionRationale");
            // The system asks for a rationale after an earlier denial; the request is made only
            // after the user confirms this dialog.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.permission_storage_title)
                    .setMessage(R.string.permission_storage_msg)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The answer comes back in onRequestPermissionsResult with
                                // EXTERNAL_STORAGE_PERMISSION_REQUEST_ID.
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        EXTERNAL_STORAGE_PERMISSION_REQUEST_ID);
                            }
                        })
                    .create()
                    .show();
        } else {

            Log.d(TAG,"startPermissionStorageManagerListener(): PERMISSION_DENIED  altrimenti");
            // First request, or the user chose not to be asked again; in the latter case the
            // system answers denied without a prompt.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    EXTERNAL_STORAGE_PERMISSION_REQUEST_ID);
        }
    }


    /**
     * Handles the storage permission answer. Only the first result is read because a single
     * permission was requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {

        // An empty results array (request interrupted) is ignored.
        if(grantResults.length > 0 && requestCode == EXTERNAL_STORAGE_PERMISSION_REQUEST_ID) {

            if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The intent passed to the original check is not kept. On a local view a fresh
                // picker intent is built so the user can go on adding a file; on other views only
                // the folder step runs, and a pending share is not resumed.
                if(doveMiTrovo.equals("selezioneDaFirmareLocali")||doveMiTrovo.equals("selezioneFirmatiLocali")){
                    startPermissionStorageManagerListener(makeIntentForFilePicker(),"seleziona");
                }else{
                    startPermissionStorageManagerListener(null,null);
                }
            } else {

                // On denial a dialog explains why the permission is needed; dismissing it does
                // nothing more.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.permission_storage_title)
                        .setMessage(R.string.permission_storage_msg)
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                        .create()
                        .show();

            }
        }
    }

    /**
     * Handles the floating add button: builds a document-picker intent and opens it, through the
     * permission check from API level M.
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();

        // Remembered as the anchor for the Snackbar shown after the insert.
        viewToStartActivity = v;

        // Any file type may be picked; CATEGORY_OPENABLE limits the choice to documents that can
        // be opened as a stream.
        if(id ==  R.id.fab){
            Intent i = new Intent();
            i.setType("*/*");
            // Note that you can use ACTION_GET_CONTENT instead of
            // ACTION_OPEN_DOCUMENT
            i.setAction(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);

            // From API level M the picker opens only once the storage permission is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                startPermissionStorageManagerListener(i,"seleziona");
            }else{

                createDirectoryForUser();
                // Below level M the permission is granted at install, so the folders are created
                // and the picker opens directly.
                startActivityForResult(Intent.createChooser(i, "Scegli un documento"), PICK_A_FILE);
            }

        }

    }

    /**
     * Builds the same picker intent as the FAB, for resuming after a permission grant.
     */
    private Intent makeIntentForFilePicker() {

        Intent i = new Intent();
        i.setType("*/*");
        // Note that you can use ACTION_GET_CONTENT instead of
        // ACTION_OPEN_DOCUMENT
        i.setAction(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);

        return i;

    }

    /**
     * Turns a picked file into a Documento and stores it, either as a new record or as a
     * replacement for docToRemove, then rebinds the local to-sign list through onPostExecute.
     */
    public void insertNewDocument(String pathDocument, Uri uri) {
        String tmpName;
        File file = new File(pathDocument);
        Log.d(TAG, "insertNewDocument(): file.getName(): " + file.getName());
        Log.d(TAG, "insertNewDocument(): file.getPath(): " + file.getAbsoluteFile());
        Log.d(TAG, "insertNewDocument(): file.lastModified(): " + file.lastModified());
        Log.d(TAG, "insertNewDocument(): file.length(): " + file.length());
        // Name, size and dates come from the File itself; Documento's constructor reads them.
        Documento documento = new Documento(file);
        // Marked selected so the rebound list scrolls to it (getFirstSelectedDocument) and the new
        // adapter opens with the file-action bar.
        documento.setSelected(true);

        // The MIME type from the content URI is preferred; when it is null the file extension is
        // stored instead.
        tmpName = Utils.getMimeType(this,uri);
        if(tmpName==null) {
            tmpName = Utils.getExtension(file.getName());
        }
        documento.setMimeType(tmpName);


        // No pending missing-file replacement means a plain insert.
        if(docToRemove==null){

            actionOnDb = "inserisciDocumento";
        }else{

            // Reuses the old record's id and its verified, signed and marked flags, so the
            // database row is updated in place.
            actionOnDb = "aggiornaDocumentoDaFirmare";
            documento.setId(docToRemove.getId());
            documento.setVerificato(docToRemove.isVerificato());
            documento.setFirmato(docToRemove.isFirmato());
            documento.setMarcato(docToRemove.isMarcato());

        }
        Log.d(TAG,"userId: "+userId);
        // Owner id from the static userId, which also scopes the list reloaded after the insert.
        documento.setUserId(userId);
        // Set before the task so the rebind in onPostExecute targets the local to-sign view.
        doveMiTrovo = "selezioneDaFirmareLocali";
        // The document travels as the task's first argument and comes back as onPostExecute's
        // result.
        new EseguiOperazioniSuDB().execute(documento);
    }
    /**
     * Handles the picker result by resolving a file path or downloading the content, and logs
     * returns from the viewer chooser.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        Log.d(TAG,"onActivityResult(): requestCode: "+requestCode+", resultCode: "+resultCode);

        switch(requestCode){

            // Cancelled picks (resultCode not RESULT_OK) do nothing.
            case PICK_A_FILE:

                String path = null;
                if (resultCode == RESULT_OK) {

                    boolean canGoAhead = false;
                    // The picked content URI, used for path lookup, MIME type and, if needed, the
                    // download.
                    Uri uri = resultData.getData();
                    Log.d(TAG, "data: " + resultData.getDataString());
                    try {

                        // Utils.getPath maps the URI to a file path; it can throw or return null
                        // for content that has no file on the device.
                        path = Utils.getPath(this, uri);

                    } catch (Exception e) {

                        e.printStackTrace();
                        // A failed lookup sends the URI to the download path instead of aborting.
                        canGoAhead = true;

                    }
                    Log.d(TAG, "data: " + resultData.getDataString() + " path: " + path);

                    //se scarichi il file da google doc e quindi non esiste un pah nella root del dispositivo

                    if(canGoAhead||path==null) {

                        // Content with no local path is copied by ScaricaFileDaGoogleDrive, which
                        // then inserts it.
                        new ScaricaFileDaGoogleDrive().execute(uri);

                    } else {

                        if (path == null) {

                            path = Utils.getRealPathFromURI_API19(this, uri);

                        }
                        Log.d(TAG, " path: " + path);
                        Log.d(TAG, "onActivityResult() sto per chiamare la insertNewDocument(path,uri)");

                        // A resolved path is inserted directly, with the URI used for the MIME
                        // type.
                        insertNewDocument(path, uri);
                    }


                }
                break;

            // Return from the viewer chooser; only logged.
            case RESULT_CHOOSER_INTENT:

                Log.d(TAG, "RESULT_CHOOSER_INTENT: REFRESH LISTITEM : doveMiTrovo: " + doveMiTrovo);
                break;
        }

    }

    /**
     * Copies picked content that has no device path into app storage on a background thread, with
     * a progress dialog, then inserts the resulting Documento, or shows an error dialog when the
     * copy fails.
     */
    private class ScaricaFileDaGoogleDrive extends AsyncTask<Uri, Object, Documento> {

        String uri;
        /**
         * Created with the task and shown in onPreExecute; dismissed in onPostExecute.
         */
        ProgressDialog pDialogM = new ProgressDialog(MainActivity.this);

        @Override
        protected void onPreExecute() {

            // The message is set before show() so the dialog opens with it.
            pDialogM.setMessage(MainActivity.this.getString(R.string.downloadMsg));
            if(pDialogM!=null&&!pDialogM.isShowing()) {

                pDialogM.show();
            }
        }

        @Override
        protected Documento doInBackground(Uri... uris) {

            // The URI string is kept for the provider check in onPostExecute.
            uri = uris[0].toString();

            try {

                // The static username is preferred; the database user is the fallback for the
                // target folder.
                if (username != null) {

                    return Utils.getAttachmentsFromGoogleDrive(MainActivity.this, uris[0], username);

                } else if (utenteLoggato != null) {

                    return Utils.getAttachmentsFromGoogleDrive(MainActivity.this, uris[0], utenteLoggato.getUsername());

                }

            } catch (Exception e) {

                e.printStackTrace();
                return null;
            }
            // Reached only when neither username is known; the blank Documento is still passed to
            // the insert in onPostExecute.
            return new Documento();

        }

        @Override
        protected void onPostExecute(Documento doc) {

            Log.d(TAG, "ScaricaFileDaGoogleDrive.onPostExecute()");
            if(pDialogM!=null &&pDialogM.isShowing())
            {
                pDialogM.dismiss();
            }

            // Null means the copy threw; a non-cancelable dialog reports it and nothing is stored.
            if(doc == null) {
                Log.d(TAG, "ScaricaFileDaGoogleDrive.onPostExecute(): doc == null");

                AlertDialog.Builder notRetrivedFileDialogBuilder = new AlertDialog.Builder(MainActivity.this);

                // The user must press the button to close it.
                notRetrivedFileDialogBuilder.setCancelable(false);
                notRetrivedFileDialogBuilder.setTitle(getString(R.string.not_file_retrieved_title));
                notRetrivedFileDialogBuilder.setMessage(getString(R.string.not_file_retrieved_msg));

                notRetrivedFileDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                notRetrivedFileDialogBuilder.create().show();
            } else {

                Log.d(TAG, "ScaricaFileDaGoogleDrive.onPostExecute(): doc != null");
                // URIs from the Google Drive storage provider are flagged, so the list row is
                // labelled "locale_goole_drive".
                if(uri.contains("com.google.android.apps.docs.storage")){

                    doc.setGoogleCloudDocument(true);
                }
                // Owner and type are filled here because the helper returns only the file data.
                doc.setUserId(userId);
                // Stores the extension as the type, the same fallback insertNewDocument uses when
                // no MIME type is known.
                doc.setMimeType(Utils.getExtension(doc.getNameDocument()));
                actionOnDb = "inserisciDocumento";
                new EseguiOperazioniSuDB().execute(doc);

            }
        }
    }

    /**
     * Set in onCreate to a listener that calls animateFAB.
     */
    View.OnClickListener mOnClickListener;

    /**
     * Alternates the FAB between the forward and backward rotation, flipping isFabOpen each time.
     */
    public void animateFAB(){

        if(isFabOpen){

            fab.startAnimation(rotate_backward);
            isFabOpen = false;
            Log.d(TAG,"close");

        } else {

            fab.startAnimation(rotate_forward);
            isFabOpen = true;
            Log.d(TAG,"open");

        }
    }

    /**
     * Drawer menu: settings opens SettingsHamburgerFragment in the frame container; exit clears
     * cached data, marks the user disconnected in the database and, in onPostExecute, opens
     * LoginActivity with a logout flag and finishes. The drawer is closed and true returned for
     * both.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        int id = item.getItemId();

        if(id == R.id.menu_settings){

            Log.d(TAG,"onNavigationItemSelected(menu_settings):");
            // A new fragment on each tap replaces whatever the container holds, under the tag
            // "SettingFragmentTag".
            settings = new SettingsHamburgerFragment();
            getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).replace(R.id.frameLayoutFragmentSetting, settings,"SettingFragmentTag").commit();


        }else if(id == R.id.menu_esci){

            Log.d(TAG,"onNavigationItemSelected(menu_esci):");
            // clearData leaves userId as it is, so the "disconnettiUtente" task still knows which
            // user to disconnect.
            clearData();
            actionOnDb = "disconnettiUtente";
            new EseguiOperazioniSuDB().execute();

        }

        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        // Returning true marks the tapped drawer item as selected.
        return true;
    }

    /**
     * The lists, the user and the tab are static and outlive this activity, so after logout the
     * next login starts with none cached, on "Locali / Da firmare" as a first start does.
     */
    public void clearData(){

        doveMiTrovo = "selezioneDaFirmareLocali";
        utenteLoggato = null;
        // The settings fragment keeps its own static copy of the user, which is cleared as well.
        SettingsHamburgerFragment.utenteLoggato = null;
        listaFirmatiLocali = null;
        listaFirmatiRemoti = null;
        listaSelezionati = null;
        listaDaFirmareRemoti = null;
        listaDaFirmareLocali = null;
        listaDaRimuovere = null;

    }

    /**
     * Reloads the local to-sign list from the database when that view is on screen; in any other
     * view it does nothing.
     */
    public void refreshMyData(){

        if(doveMiTrovo.equals("selezioneDaFirmareLocali")) {
            actionOnDb = "recuperaDaFirmareLocali";
            new EseguiOperazioniSuDB().execute();
        }

    }

    /**
     * Passes Back to each visible fragment that implements OnBackPressedListener; when none does,
     * it asks for confirmation before closing the app.
     */
    @Override
    public void onBackPressed() {

        boolean retryToExit = true;
        // The fragment list may be null, so it is checked before looping.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {

            Log.d(TAG, "onBackPressed(): lista fragment non vuota");
            for (Fragment fragment : fragments) {

                // Every visible listener fragment receives the event, and any one of them
                // suppresses the exit dialog.
                if (fragment instanceof OnBackPressedListener && fragment.isVisible()) {

                    Log.d(TAG, "onBackPressed(): trovato fragment");
                    ((OnBackPressedListener) fragment).onBackPressed();
                    retryToExit = false;
                }

            }

        }
        if(retryToExit) {

            AlertDialog.Builder exitConfirmDialogBuilder = new AlertDialog.Builder(MainActivity.this);
            String titolo = (getString(R.string.exitMsgitle, getString(R.string.app_name)));
            String message = (getString(R.string.exitMsg, getString(R.string.app_name)));

            exitConfirmDialogBuilder.setTitle(titolo);

            exitConfirmDialogBuilder.setMessage(message);
            exitConfirmDialogBuilder.setIcon(R.mipmap.launcher);
            exitConfirmDialogBuilder.setCancelable(true);

            exitConfirmDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // Closes this activity, then Utils.quit handles the rest of the app.
                    MainActivity.this.finish();
                    Utils.quit();
                }
            });

            exitConfirmDialogBuilder.setNegativeButton(getString(R.string.annulla), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            exitConfirmDialogBuilder.create().show();
        }
    }

    /**
     * Binds a document list through a new adapter. A null list binds an empty one; otherwise the
     * view scrolls to the first selected document. Then the overlay is hidden and the refresh
     * indicator stopped, so every path that ends here also ends the loading state.
     */
    private void setupRecyclerView(@NonNull RecyclerView recyclerView, List<Documento> documenti) {

        if(documenti == null){

            // With an empty list the adapter's refreshState takes the non-empty branch (size 0,
            // not 1), so the empty-list message is hidden.
            recyclerView.setAdapter(null);
            ArrayList<Documento> vuoto = new ArrayList<>();
            recyclerView.setAdapter(new SimpleItemRecyclerViewAdapter(vuoto));
            Log.d(TAG,"setupRecyclerView(): setAdapter(vuoto)");

        }else{

            recyclerView.setAdapter(null);
            recyclerView.setAdapter(new SimpleItemRecyclerViewAdapter(documenti));
            // Utils.getFirstSelectedDocument returns -1 when nothing is selected, and then the
            // scroll position is left as it is.
            int position = Utils.getFirstSelectedDocument((ArrayList<Documento>) documenti);
            if(position!=-1) {

                recyclerView.getLayoutManager().scrollToPosition(position);
            }
        }

        // Redraws the newly set adapter.
        recyclerView.getAdapter().notifyDataSetChanged();
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                progressBar.setVisibility(View.GONE);
                Log.d(TAG, "onCreateViewHolder():  doveMiTrovo: " + doveMiTrovo + " azione:" + bottomTabBar + " showProgress(GONE)");
                // The refresh indicator is stopped only when the swipe container is on screen.
                if(swipeContainer.isShown()){

                    swipeContainer.setRefreshing(false);
                    Log.d(TAG, "onCreateViewHolder():  swipeContainer.setRefreshing(false)");
                }
            }
        });

    }

    /**
     * Returns the first selected document of the list, or null when none is selected.
     */
    private Documento recuperaNomeFileSelezionato(List<Documento> docList){

        Log.d(TAG,"recuperaNomeFileSelezionato: ");
        for(Documento doc: docList) {

            if (doc.isSelected()) {

                return doc;

            }
        }
        return null;
    }

    /**
     * Rebuilds listaDaRimuovere and listaSelezionati from the selected documents. Local ones give
     * ids for "rimuovi" and objects for "rinomina" or "condividi"; remote ones are collected only
     * for "visualizza". For example two selected local files with "rimuovi" give two ids and an
     * empty listaSelezionati.
     */
    private void recuperIdDocumentsDaRimuovere(List<Documento> docList, String action) {
        listaDaRimuovere = new ArrayList<>();
        listaSelezionati = new ArrayList<>();
        Log.d(TAG, "id documenti da eliminare: ");
        for (Documento doc : docList) {

            if (doc.isSelected()) {
                Log.d(TAG, "id: " + doc.getId());
                // Local and remote documents are told apart by the isRemoto flag.
                if (!doc.isRemoto()) {

                    if (action.equals("rimuovi")) {

                        listaDaRimuovere.add(doc.getId());
                    }

                    if (action.equals("rinomina") || action.equals("condividi")) {

                        listaSelezionati.add(doc);
                        Log.d(TAG, "action: " + action + " listaSelezionati.size(): " + listaSelezionati.size());

                    }
                } else {

                    // A selected remote document is taken only for viewing; every other action
                    // skips it.
                    if (action.equals("visualizza")) {

                        listaSelezionati.add(doc);
                        Log.d(TAG, "action: " + action + " listaSelezionati.size(): " + listaSelezionati.size());

                    }
                }
            }
        }

    }

    /**
     * Collects the selected remote documents that are not signed yet into a new
     * listaSelezionatiRemoti.
     */
    private void recuperaIdSelezionatiRemotiDaFirmare(List<Documento> docList) {
        listaSelezionatiRemoti = new ArrayList<>();
        Log.d(TAG, "id documenti da eliminare: ");
        for (Documento doc : docList) {

            if (doc.isSelected()) {
                Log.d(TAG, "id: " + doc.getId());

                if (doc.isRemoto() && !doc.isFirmato()) {

                    listaSelezionatiRemoti.add(doc);


                }
            }
        }

    }

    /**
     * Runs the database step named by actionOnDb on a background thread, reloading the static
     * lists it touches, then updates the UI in onPostExecute according to the same key. An
     * optional Documento argument is the subject of the action and is handed back as the result.
     */
    public class EseguiOperazioniSuDB extends AsyncTask<Documento, Object, Documento> {
        /**
         * A new helper is made on every run in doInBackground.
         */
        DatabaseHelper db = null;

        ArrayList<Cert> listaCertificati;
        String newFileName;
        private Documento docToReturn;
        /**
         * Rename outcome, written in doInBackground and read by onPostExecute's dialog.
         */
        boolean rinominato = false;

        public EseguiOperazioniSuDB(){}

        /**
         * Rename tasks pass the new name here; every other action uses the empty constructor.
         */
        public EseguiOperazioniSuDB(String newFileName){

            this.newFileName = newFileName;

        }

        @Override
        protected void onPreExecute() {
            Log.d(TAG, "EseguiOperazioniSuDB: actionOnDb: " + actionOnDb);

        }

        @Override
        protected Documento doInBackground(Documento... Documenti) {

            // Copy of the static id, used to scope every list query below.
            int userId = MainActivity.userId;
            // Blank Documento appended as the placeholder row in some branches.
            Documento doc = new Documento();

            Documento firstDoc = null;

            // Actions started without a document leave firstDoc null; the branches that use it are
            // only started with one.
            if (Documenti != null && Documenti.length > 0) {

                firstDoc = Documenti[0];
            }

            db = new DatabaseHelper(MainActivity.this);

            // Actions not listed here, such as the "…Remota" ones, do no database work but still
            // reach onPostExecute.
            switch (actionOnDb) {

                case "inserisciDocumento":

                    Log.d(TAG, "EseguiOperazioniSuDB(doInBackground): INSERISCI_DOCUMENTO");
                    Log.d(TAG, "EseguiOperazioniSuDB(doInBackground): INSERISCI_DOCUMENTO: name: " + firstDoc.getNameDocument());
                    Log.d(TAG, "EseguiOperazioniSuDB(doInBackground): INSERISCI_DOCUMENTO: path: " + firstDoc.getPathDocument());
                    Log.d(TAG, "EseguiOperazioniSuDB(doInBackground): INSERISCI_DOCUMENTO: userId: " + firstDoc.getUserId());
                    // An id above 0 means the row was stored. Otherwise the action becomes
                    // "erroreFilePresente" and onPostExecute shows the file-already-present
                    // dialog.
                    int docId = db.insertDocument(firstDoc);
                    Log.d(TAG, "EseguiOperazioniSuDB(doInBackground): INSERISCI_DOCUMENTO: docId: " + docId);
                    if (docId > 0) {

                        Log.d(TAG, "EseguiOperazioniSuDB(doInBackground): INSERISCI_DOCUMENTO: documento inserito correttamente");

                        firstDoc.setId(docId);
                        docToReturn = firstDoc;
                        // Reloads the unsigned documents (firmato = 0) of this user and appends
                        // the placeholder row.
                        listaDaFirmareLocali = db.getSpecificListOfDocument(0, "firmato", userId);
                        listaDaFirmareLocali.add(new Documento());
                        Log.d(TAG, "EseguiOperazioniSuDB(doInBackground): INSERISCI_DOCUMENTO: listaDaFirmareLocali.size(): " + listaDaFirmareLocali.size());

                    } else {

                        actionOnDb = "erroreFilePresente";
                        Log.d(TAG, "EseguiOperazioniSuDB(doInBackground): ERRORE_FILE_PRESENTE");
                    }
                    break;

                // Loads both local lists (firmato 1 and 0), each with its placeholder, and the
                // logged user.
                case "recuperaTuttiILocali":

                    Log.d(TAG, "EseguiOperazioniSuDB(): RECUPERA_TUTTI_LOCALI");
                    listaFirmatiLocali = db.getAllLocalDocuments(1, "firmato", userId);
                    listaFirmatiLocali.add(doc);
                    Log.d(TAG, "EseguiOperazioniSuDB(): recuperati listaFirmatiLocali...");
                    listaDaFirmareLocali = db.getAllLocalDocuments(0, "firmato", userId);
                    listaDaFirmareLocali.add(doc);
                    Log.d(TAG, "EseguiOperazioniSuDB(): recuperati listaDaFirmareLocali...");

                    // The user is loaded on every run of this action, not only when missing.
                    utenteLoggato = db.retrieveLoggedUser();

                    break;

                case "recuperaDaFirmareLocali":

                    Log.d(TAG, "EseguiOperazioniSuDB(): RECUPERA_DA_FIRMARE_LOCALI");
                    listaDaFirmareLocali = db.getAllLocalDocuments(0, "firmato", userId);
                    listaDaFirmareLocali.add(new Documento());
                    // The user is loaded only when the static field is still empty.
                    if (utenteLoggato == null) {

                        utenteLoggato = db.retrieveLoggedUser();
                    }
                    break;

                case "recuperaFirmatiLocali":

                    Log.d(TAG, "EseguiOperazioniSuDB(): RECUPERA_FIRMATI_LOCALI");
                    listaFirmatiLocali = db.getAllLocalDocuments(1, "firmato", userId);
                    listaFirmatiLocali.add(new Documento());
                    if (utenteLoggato == null) {

                        utenteLoggato = db.retrieveLoggedUser();
                    }
                    break;

                case "recuperaFirmatiRemoti":

                    Log.d(TAG, "EseguiOperazioniSuDB(): RECUPERA_FIRMATI_REMOTI");
                    // Remote lists read from the database get no placeholder row.
                    listaFirmatiRemoti = db.getAllRemoteDocuments(1, "firmato", userId);
                    if (utenteLoggato == null) {

                        utenteLoggato = db.retrieveLoggedUser();
                    }

                    break;

                case "recuperaDaFirmareRemoti":

                    Log.d(TAG, "EseguiOperazioniSuDB(): RECUPERA_DA_FIRMARE_REMOTI");
                    listaDaFirmareRemoti = db.getAllRemoteDocuments(0, "firmato", userId);
                    if (utenteLoggato == null) {

                        utenteLoggato = db.retrieveLoggedUser();
                    }
                    break;

                // Deletes the record, reloads the list for its signed state and nulls the other
                // one. onPostExecute tests listaFirmatiLocali first, so for an unsigned document
                // it finds that list null and binds the just-reloaded listaDaFirmareLocali.
                case "eliminaDocumento":

                    Log.d(TAG, "EseguiOperazioniSuDB(): ELIMINA_DOCUMENTO");
                    db.cancellaDocumento(firstDoc, 0, null, null);

                    // The isFirmato flag of the argument decides which list is reloaded; callers
                    // pass copies carrying at least the id and this flag.
                    if (firstDoc.isFirmato()) {
                        listaFirmatiLocali = db.getSpecificListOfDocument(1, "firmato", userId);
                        listaFirmatiLocali.add(new Documento());
                        listaDaFirmareLocali = null;
                    } else {
                        listaDaFirmareLocali = db.getSpecificListOfDocument(0, "firmato", userId);
                        listaDaFirmareLocali.add(new Documento());
                        listaFirmatiLocali = null;

                    }
                    break;

                // Moves one document to the trash by id and reloads like the delete branch,
                // nulling the other list for the same reason.
                case "cestinaDocumento":

                    Log.d(TAG, "EseguiOperazioniSuDB(): cestinaDocument");
                    db.cestinaDocumento(firstDoc.getId());

                    if (firstDoc.isFirmato()) {
                        listaFirmatiLocali = db.getSpecificListOfDocument(1, "firmato", userId);
                        listaFirmatiLocali.add(new Documento());
                        listaDaFirmareLocali = null;
                    } else {
                        listaDaFirmareLocali = db.getSpecificListOfDocument(0, "firmato", userId);
                        listaDaFirmareLocali.add(new Documento());
                        listaFirmatiLocali = null;

                    }
                    break;

                // Trashes every id in listaDaRimuovere, filled just before by the action mode,
                // then reloads the to-sign list.
                case "cestinaSelezionatiDaFirmare":

                    Log.d(TAG, "EseguiOperazioniSuDB(): cestinaSelezionatiDaFirmare");
                    db.aggiornaCestino(listaDaRimuovere, true);
                    listaDaFirmareLocali = db.getSpecificListOfDocument(0, "firmato", userId);
                    listaDaFirmareLocali.add(new Documento());
                    break;

                case "cestinaSelezionatiFirmati":

                    Log.d(TAG, "EseguiOperazioniSuDB(): cestinaSelezionatiFirmati");
                    db.aggiornaCestino(listaDaRimuovere, true);
                    listaFirmatiLocali = db.getSpecificListOfDocument(1, "firmato", userId);
                    listaFirmatiLocali.add(new Documento());
                    break;

                // All three update actions write the document and reload the list matching its
                // signed flag.
                case "deselezionaDocumento":
                case "aggiornaDocumentoFirmato":
                case "aggiornaDocumentoDaFirmare":

                    Log.d(TAG, "EseguiOperazioniSuDB(): aggiornaDocumento");
                    db.updateDocument(firstDoc);
                    if (firstDoc.isFirmato()) {

                        listaFirmatiLocali = db.getSpecificListOfDocument(1, "firmato", userId);
                        listaFirmatiLocali.add(new Documento());

                    } else {

                        listaDaFirmareLocali = db.getSpecificListOfDocument(0, "firmato", userId);
                        listaDaFirmareLocali.add(new Documento());
                    }
                    break;

                // Marks the documents in listaSelezionati as selected in the database (value 1);
                // onPostExecute then opens the signing configuration.
                case "selezionaEFirma":
                case "selezionaEMarca":
                case "selezionaEVerifica":

                    Log.d(TAG, "EseguiOperazioniSuDB(): selezionaDocumenti");
                    // The same helper with 0 clears the database selection for
                    // "deselezionaDocumenti".
                    db.selezionaoNoDocumenti(listaSelezionati, 1);

                    break;

                case "deselezionaDocumenti":

                    Log.d(TAG, "EseguiOperazioniSuDB(): deselezionaDocumenti");
                    db.selezionaoNoDocumenti(listaSelezionati, 0);
                    break;

                // Nothing to do in the background: the HTTP callback already stored the list, and
                // onPostExecute binds it.
                case "InserisciDocumentiDaFirmareRemoti":

                    Log.d(TAG, "EseguiOperazioniSuDB(): InserisciDocumentiDaFirmareRemoti");

                    break;

                case "InserisciDocumentiFirmatiRemoti":

                    Log.d(TAG, "EseguiOperazioniSuDB(): InserisciDocumentiDaFirmareRemoti");

                    break;

                case "disconnettiUtente":

                    Log.d(TAG, "EseguiOperazioniSuDB(): disconnettiUtente");
                    // The user id is the static one, which clearData does not reset.
                    db.disconnettiUtente(userId);
                    break;

                // Renames the file in its own folder to newFileName. On success the record gets
                // the new name, path and extension-based type and the matching list is reloaded;
                // on failure nothing changes and rinominato is false.
                case "RinominaFile":

                    File file = new File(firstDoc.getPathDocument());

                    Log.d(TAG, "EseguiOperazioniSuDB(): " + firstDoc.getPathDocument() + " RinominaFile in " + file.getParent() + "/" + newFileName);
                    // The new name is used as typed, in the same parent folder as the old file.
                    File rename = new File(file.getParent() + "/" + newFileName);
                    // renameTo returns false when the rename fails, and then neither the file nor
                    // the record changes.
                    if (file.renameTo(rename)) {

                        Log.d(TAG, "EseguiOperazioniSuDB(): file " + newFileName + " rinominato correttamente");
                        firstDoc.setNameDocument(newFileName);
                        firstDoc.setPathDocument(rename.getAbsolutePath());
                        firstDoc.setMimeType(Utils.getExtension(rename.getName()));
                        // The stored record is updated only after the file itself was renamed.
                        db.updateDocument(firstDoc);
                        if (firstDoc.isFirmato()) {

                            listaFirmatiLocali = db.getSpecificListOfDocument(1, "firmato", userId);
                            listaFirmatiLocali.add(doc);

                        } else {

                            listaDaFirmareLocali = db.getSpecificListOfDocument(0, "firmato", userId);
                            listaDaFirmareLocali.add(doc);
                        }
                        rinominato = true;
                    } else {

                        Log.d(TAG, "EseguiOperazioniSuDB(): file " + newFileName + " non è stato rinominato ");
                        rinominato = false;
                    }
                    break;

                // The four user actions share this load; onPostExecute decides what follows.
                case "recuperaUtenteLoggatoEAggiornaFirmatiRemoti":
                case "recuperaUtenteLoggatoEAggiornaDaFirmareRemoti":
                case "recuperaUtenteLoggato":
                case "recuperaUtenteLoggatoECreaDirectory":

                    utenteLoggato = db.retrieveLoggedUser();
                    break;

            }
            // The first argument is returned unchanged, with the id set for successful inserts;
            // actions with no argument yield null.
            if (firstDoc != null && Documenti.length > 0) {

                return firstDoc;
            }
            return null;

        }

        /**
         * Runs on the UI thread and reacts to actionOnDb as doInBackground left it, including the
         * switch to "erroreFilePresente".
         */
        @Override
        protected void onPostExecute(Documento doc) {

            // Clears any pending missing-file replacement whichever action finished.
            docToRemove = null;


            switch (actionOnDb) {

                // Successful insert: offers an undo Snackbar and rebinds the local to-sign list. A
                // null result (no argument) only rebinds.
                case "inserisciDocumento":

                    Log.d(TAG, "doveMiTrovo: " + doveMiTrovo);

                    if (doc != null) {

                        // Snackbar needs a view inside the layout; the content view is used when
                        // no click was recorded.
                        if (viewToStartActivity == null) {

                            viewToStartActivity = findViewById(android.R.id.content);
                        }
                        Snackbar.make(viewToStartActivity, "Aggiunto " + doc.getNameDocument(), Snackbar.LENGTH_LONG)
                                .setAction("Annulla", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        Log.d(TAG, "Cliccato Annulla!");
                                        // Undo deletes the same Documento, which carries the id
                                        // set by the insert, through "eliminaDocumento".
                                        actionOnDb = "eliminaDocumento";
                                        new EseguiOperazioniSuDB().execute(doc);

                                    }
                                }).show();
                    }
                    setupRecyclerView((RecyclerView) recyclerView, listaDaFirmareLocali);
                    break;

                // Insert refused by the database: the list is rebound only after the user confirms
                // the dialog.
                case "erroreFilePresente":

                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(R.string.attenzione_msg)
                            .setMessage(R.string.file_gia_presente_msg)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setupRecyclerView((RecyclerView) recyclerView, listaDaFirmareLocali);
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(R.mipmap.exclamation_point)
                            .show();
                    break;

                case "recuperaTuttiILocali":

                    if (utenteLoggato != null) {

                        buildUtenteLoggato();
                    }
                    Log.d(TAG, "doveMiTrovo: " + doveMiTrovo);
                    if (doveMiTrovo.equals("selezioneDaFirmareLocali")) {
                        setupRecyclerView((RecyclerView) recyclerView, listaDaFirmareLocali);

                    } else if (doveMiTrovo.equals("selezioneFirmatiLocali")) {

                        setupRecyclerView((RecyclerView) recyclerView, listaFirmatiLocali);
                        // Resetting doveMiTrovo to "" after binding makes the restore chains in
                        // onStart and onResume match no branch until the key is set again.
                        doveMiTrovo = "";

                    }
                    break;
                // Remote signed list, stored by the HTTP callback or read from the database, is
                // bound after the user's password is decoded.
                case "InserisciDocumentiFirmatiRemoti":
                case "recuperaFirmatiRemoti":

                    if (utenteLoggato != null) {

                        buildUtenteLoggato();
                    }
                    setupRecyclerView((RecyclerView) recyclerView, listaFirmatiRemoti);
                    break;

                // doInBackground nulled the other list, so whichever list is non-null is the
                // reloaded one.
                case "eliminaDocumento":

                    if (listaFirmatiLocali != null) {

                        Log.d(TAG, "EseguiOperazioniSuDB(): ELIMINA_DOCUMENTO: listaFirmatiLocali!=null ");
                        setupRecyclerView((RecyclerView) recyclerView, listaFirmatiLocali);

                    } else if (listaDaFirmareLocali != null) {

                        Log.d(TAG, "EseguiOperazioniSuDB(): ELIMINA_DOCUMENTO: listaDaFirmareLocali!=null ");
                        setupRecyclerView((RecyclerView) recyclerView, listaDaFirmareLocali);

                    }
                    break;
                // Same selection rule as the delete branch.
                case "cestinaDocumento":
                    if (listaFirmatiLocali != null) {

                        setupRecyclerView((RecyclerView) recyclerView, listaFirmatiLocali);

                    } else if (listaDaFirmareLocali != null) {

                        setupRecyclerView((RecyclerView) recyclerView, listaDaFirmareLocali);

                    }
                    break;

                case "cestinaSelezionatiDaFirmare":

                    setupRecyclerView((RecyclerView) recyclerView, listaDaFirmareLocali);
                    break;

                // Three actions share this branch; each rebinds the list it reloaded and sets
                // doveMiTrovo to that view.
                case "cestinaSelezionatiFirmati":

                case "recuperaFirmatiLocali":

                case "recuperaDaFirmareLocali":

                    if (utenteLoggato != null) {

                        buildUtenteLoggato();
                    }
                    // Trashing from the signed tab shows the signed list, like
                    // "recuperaFirmatiLocali".
                    if (actionOnDb.equals("recuperaFirmatiLocali") || actionOnDb.equals("cestinaSelezionatiFirmati")) {

                        doveMiTrovo = "selezioneFirmatiLocali";
                        Log.d(TAG, "EseguiOperazioniSuDB(): RECUPERA_FIRMATI_LOCALI: size: " + listaFirmatiLocali.size());
                        setupRecyclerView((RecyclerView) recyclerView, listaFirmatiLocali);

                    } else if (actionOnDb.equals("recuperaDaFirmareLocali")) {

                        doveMiTrovo = "selezioneDaFirmareLocali";
                        Log.d(TAG, "EseguiOperazioniSuDB(): SELEZIONE_DA_FIRMARE_LOCALI: size: " + listaDaFirmareLocali.size());

                        setupRecyclerView((RecyclerView) recyclerView, listaDaFirmareLocali);
                    }
                    ((RecyclerView) recyclerView).getAdapter().notifyDataSetChanged();

                    break;

                // After an update or a deselection the list bound follows the current view; other
                // views get no rebind.
                case "deselezionaDocumento":
                case "aggiornaDocumentoDaFirmare":

                    if (utenteLoggato != null) {

                        buildUtenteLoggato();
                    }
                    Log.d(TAG, "doveMiTrovo: " + doveMiTrovo);
                    if (doveMiTrovo.equals("selezioneDaFirmareLocali")) {
                        setupRecyclerView((RecyclerView) recyclerView, listaDaFirmareLocali);

                    } else if (doveMiTrovo.equals("selezioneFirmatiLocali")) {
                        setupRecyclerView((RecyclerView) recyclerView, listaFirmatiLocali);
                        doveMiTrovo = "";

                    }

                    break;

                // A signed document update rebinds the signed local list whatever view is on
                // screen.
                case "aggiornaDocumentoFirmato":

                    setupRecyclerView((RecyclerView) recyclerView, listaFirmatiLocali);

                    break;

                case "selezioneFirmatiLocali":

                    if (utenteLoggato != null) {

                        buildUtenteLoggato();
                    }
                    Log.d(TAG, "doveMiTrovo: " + doveMiTrovo);
                    if (doveMiTrovo.equals("selezioneDaFirmareLocali")) {
                        setupRecyclerView((RecyclerView) recyclerView, listaDaFirmareLocali);

                    } else if (doveMiTrovo.equals("selezioneFirmatiLocali")) {
                        setupRecyclerView((RecyclerView) recyclerView, listaFirmatiLocali);
                        doveMiTrovo = "";

                    }

                    break;

                // Remote to-sign list, stored by the HTTP callback or read from the database, is
                // bound after the user is built.
                case "InserisciDocumentiDaFirmareRemoti":
                case "recuperaDaFirmareRemoti":

                    if (utenteLoggato != null) {

                        buildUtenteLoggato();
                    }

                    setupRecyclerView((RecyclerView) recyclerView, listaDaFirmareRemoti);
                    break;

                // The user was just loaded; buildUtenteLoggato decodes the password and greets,
                // then the two refresh actions fetch the matching remote folder and the directory
                // action repeats the permission or folder step.
                case "recuperaUtenteLoggatoEAggiornaDaFirmareRemoti":
                case "recuperaUtenteLoggatoEAggiornaFirmatiRemoti":
                case "recuperaUtenteLoggato":
                case "recuperaUtenteLoggatoECreaDirectory":

                    // Reads utenteLoggato as loaded by doInBackground.
                    buildUtenteLoggato();
                    if (actionOnDb.equals("recuperaUtenteLoggatoEAggiornaFirmatiRemoti")) {

                        Log.d(TAG, "EseguiOperazioneSuDB(): RECUPERA_UTENTE_LOGGATO_E_AGGIORNA_FIRMATI_REMOTI: progressShow()");
                        MainActivity.this.progressShow();
                        // Uses the decoded password just set by buildUtenteLoggato.
                        requestHttpManager.fileListFolder(responseHttpManager, "firmati", utenteLoggato.getUsername(), utenteLoggato.getPassword());

                    } else if (actionOnDb.equals("recuperaUtenteLoggatoEAggiornaDaFirmareRemoti")) {

                        Log.d(TAG, "EseguiOperazioneSuDB(): RECUPERA_UTENTE_LOGGATO_E_AGGIORNA_DAFIRMARE_REMOTI: progressShow()");
                        MainActivity.this.progressShow();
                        requestHttpManager.fileListFolder(responseHttpManager, "daFirmare", utenteLoggato.getUsername(), utenteLoggato.getPassword());

                    } else if (actionOnDb.equals("recuperaUtenteLoggatoECreaDirectory")) {

                        // Same API-level split as in onCreate.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            startPermissionStorageManagerListener(null, null);

                        } else {

                            createDirectoryForUser();
                        }
                    }
                    break;

                // Shows the rename outcome; pressing Ok rebinds the list of the current local
                // view.
                case "RinominaFile":

                    AlertDialog.Builder messageFinish = new AlertDialog.Builder(MainActivity.this);

                    if (rinominato) {

                        // Both messages take the new file name as their format argument.
                        messageFinish.setMessage(getString(R.string.renameSuccess, newFileName));

                    } else {

                        messageFinish.setMessage(getString(R.string.renameUnsuccess, newFileName));

                    }

                    messageFinish.setCancelable(false);
                    messageFinish.setIcon(R.mipmap.launcher);
                    messageFinish.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Only the two local views are rebound; in any other view the dialog
                            // just closes.
                            if (doveMiTrovo.equals("selezioneDaFirmareLocali")) {

                                setupRecyclerView((RecyclerView) recyclerView, listaDaFirmareLocali);

                            } else if (doveMiTrovo.equals("selezioneFirmatiLocali")) {

                                setupRecyclerView((RecyclerView) recyclerView, listaFirmatiLocali);
                            }

                            dialog.cancel();
                        }
                    });
                    messageFinish.create().show();
                    break;

                // Opens ConfigurazioneFirmaRemota for the documents in listaSelezionati, with the
                // signature types, the requested action (firma, marca or verifica), a remote flag
                // and the session credentials. Local variants arrive here after the database
                // marked the documents; remote variants skip the database step.
                case "selezionaEFirmaRemota":
                case "selezionaEMarcaRemota":
                case "selezionaEVerificaRemota":
                case "selezionaEFirma":
                case "selezionaEMarca":
                case "selezionaEVerifica":

                    // Signature types are derived from the extensions of all selected files.
                    List<String> typeOfSign = Utils.getTypeOfSignFromExtensionsMultiFile(listaSelezionati, MainActivity.this);
                    Intent configurationSignIntent = new Intent(MainActivity.this, ConfigurazioneFirmaRemota.class);
                    configurationSignIntent.putStringArrayListExtra("tipoFirma", (ArrayList<String>) typeOfSign);
                    configurationSignIntent.putExtra("userId",userId);
                    // More than one document gets the "multipla" flag and a generic toolbar title;
                    // a single one passes its file name.
                    if(listaSelezionati.size()>1){

                        configurationSignIntent.putExtra("multipla",true);
                        configurationSignIntent.putExtra("nomeFile",getString(R.string.titleForMultiConfToolbar));

                    }else{

                        configurationSignIntent.putExtra("nomeFile",listaSelezionati.get(0).getNameDocument());

                    }
                    // The action name decides the "azioneDaFare" extra; the local and remote forms
                    // map to the same value.
                    if(actionOnDb.equals("selezionaEMarca") || actionOnDb.equals("selezionaEMarcaRemota")){

                        configurationSignIntent.putExtra("azioneDaFare","marca");

                    }
                    if(actionOnDb.equals("selezionaEFirma") || actionOnDb.equals("selezionaEFirmaRemota")){

                        configurationSignIntent.putExtra("azioneDaFare","firma");

                    }
                    if(actionOnDb.equals("selezionaEVerifica") || actionOnDb.equals("selezionaEVerificaRemota")){

                        // Only the first selected document is checked for verifiability.
                        if(!Utils.isVerificableDocument(listaSelezionati.get(0))){

                            com.lorbetra.esignapp.utility.Utils.Alert(MainActivity.this, getString(R.string.documentoNonVerificabile), getString(R.string.problema), true, R.mipmap.exclamation_point);
                            // This break leaves the switch, so the configuration screen is not
                            // opened.
                            break;

                        }
                        configurationSignIntent.putExtra("azioneDaFare","verifica");

                    }

                    // Every action ending in "Remota" tells the configuration screen that the
                    // files are on the server.
                    if(actionOnDb.contains("Remota")){

                        Log.d(TAG,"EseguiOperazioniSuDB(): "+actionOnDb+": "+username);

                        configurationSignIntent.putExtra("remota",true);

                    }
                    // Static credentials, set from the intent or by buildUtenteLoggato.
                    configurationSignIntent.putExtra("username",username);
                    configurationSignIntent.putExtra("password",password);

                    startActivity(configurationSignIntent);

                    break;

                // Logout: opens the login screen with a logout flag and closes this activity.
                case "disconnettiUtente":

                    Intent intent = new Intent(MainActivity.this,LoginActivity.class);
                    intent.putExtra("logout",true);

                    startActivity(intent);
                    // Finishing removes this screen, so Back from the login screen does not return
                    // here.
                    finish();

                    break;
            }

        }

        /**
         * Completes the loaded user: decodes the stored password with a key derived from the
         * device id, copies password and username into the static fields, runs the storage
         * permission or folder step, and writes the greeting into the drawer header.
         */
        private void buildUtenteLoggato() {

            // Utils.getUniqueID is tried first; the native method is the fallback when it returns
            // null.
            String deviceID = Utils.getUniqueID(MainActivity.this);

            Log.d(TAG, "onPostExecute() onSuccess(): deviceId recuperato: " + (deviceID != null));

            if (deviceID == null) {

                deviceID = invokeNativeFunction();

                Log.d(TAG, "onPostExecute() onSuccess(): deviceId recuperato: " + (deviceID != null));

            }
            Log.d(TAG, "onPostExecute() onSuccess(): deviceId != null");
            try {


                Log.d(TAG, "onPostExecute() onSuccess(): decodifica password");
                // The stored password is decoded with SecurityManager using a key derived from the
                // device id; the result becomes the static password.
                password = com.lorbetra.esignapp.security.SecurityManager.decodeContent(utenteLoggato.getPassword(), com.lorbetra.esignapp.security.SecurityManager.getSecretKeyFromDeviceId(deviceID));
                utenteLoggato.setPassword(password);
                Log.d(TAG, "onPostExecute() onSuccess(): password decodificata");

            } catch (Exception e) {

                // On a decoding error the static password keeps its earlier value, which the next
                // lines write back into the user.
                Log.e(TAG, " onPostExecute():Errore in encodeContent: " + e.getMessage());
            }

            // The static username now follows the database user, and the folder step below uses
            // it.
            username = utenteLoggato.getUsername();
            // The user ends up holding whatever the static password holds, decoded or earlier.
            utenteLoggato.setPassword(password);
            // Every call, and so every bind that builds the user, goes through the permission
            // check or the folder setup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                startPermissionStorageManagerListener(null, null);

            } else {

                createDirectoryForUser();
            }
            // The greeting lives in the first header view of the drawer.
            View headerView = navigationView.getHeaderView(0);
            emailTextView = (TextView) headerView.findViewById(R.id.email);

            String welcomeMsg = (getString(R.string.welcomeMsg));
            emailTextView.setText(welcomeMsg + ",  " + username);
        }

    }

    /**
     * Adapter for one document list that also drives the two bottom bars: the tab navigation while
     * nothing is selected and the file-action bar while items are selected. It holds the
     * long-press action mode and the click handlers for selecting, opening or repairing rows.
     */
    public class SimpleItemRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {

        /**
         * The list passed in, not a copy; selection flags are toggled on these same objects.
         */
        private List<Documento> documentos;
        /**
         * True while a long press started a multi-selection through the action mode; taps then
         * toggle items without the file-action bar.
         */
        private boolean longItemSelected = false;
        /**
         * Current action mode, or null. Since setupRecyclerView builds a new adapter on each bind,
         * this state starts over every time.
         */
        private ActionMode actionMode;

        private ActionModeCallback actionModeCallback = null;
        /**
         * Bar of file actions (view, sign, mark, verify, cancel) shown instead of the tab
         * navigation while items are selected.
         */
        private  BottomNavigationViewEx actionsOnFile;
        /**
         * Bottom tabs for the to-sign and signed lists.
         */
        private BottomNavigationView navigation;

        /**
         * Takes the list, resets both bars to the tab navigation, switches to the file-action bar
         * when items are already selected, and updates the empty message and bottom tab through
         * refreshState.
         */
        public SimpleItemRecyclerViewAdapter(List<Documento> items) {

            documentos = items;

            if(doveMiTrovo.contains("Firmati") && actionMode != null){

                actionMode.finish();
                actionMode = null;
            }

            // Fixed layout for the action bar: no animation, no shifting modes, labels always
            // visible.
            actionsOnFile = (BottomNavigationViewEx)findViewById(R.id.actionsOnFile);
            actionsOnFile.enableAnimation(false);
            actionsOnFile.enableShiftingMode(false);
            actionsOnFile.enableItemShiftingMode(false);
            actionsOnFile.setTextVisibility(true);
            actionsOnFile.setOnNavigationItemSelectedListener(actionsOnFileSelectedListener);

            navigation = (BottomNavigationView) findViewById(R.id.navigation);
            navigation.getMenu();
            navigation.setVisibility(View.VISIBLE);
            // Starts from the tab navigation; the check below switches bars when the list already
            // has selected items.
            actionsOnFile.setVisibility(View.GONE);
            Log.d(TAG,"SimpleItemRecyclerViewAdapter("+doveMiTrovo+"): -->headerTapped: "+headerTapped);

            // The tab listener is set before refreshState, which selects a tab and so triggers it.
            navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

            // A list with selected documents, such as one holding a just-inserted file, opens with
            // the action bar.
            if(getCountSelected()!=0){

                navigation.setVisibility(View.GONE);
                actionsOnFile.setVisibility(View.VISIBLE);

            }
            // Called with the full list size, placeholder row included.
            refreshState(items.size());
        }

        /**
         * Shows or hides the empty-list message, selects the bottom tab that matches doveMiTrovo
         * and sets the pull-to-refresh target. An itemsSize of 1 whose only entry has no name
         * counts as empty.
         */
        public void refreshState(int itemsSize){
            // The placeholder appended after local loads has no name, so a list holding only it is
            // reported empty.
            if(itemsSize == 1 && documentos.get(0).getNameDocument()== null){
                Log.d(TAG,"SimpleItemRecyclerViewAdapter("+doveMiTrovo+"): -->empty");
                if(doveMiTrovo.equals("selezioneDaFirmareRemoti")) {
                    noItemInListView.setText(R.string.scrollDownMsgDaFirmareRemoti);
                    // setSelectedItemId acts like a tap and calls the tab listener. doveMiTrovo
                    // still equals the tab's view at that moment, so the listener skips its
                    // reload; it is set to "" only afterwards.
                    navigation.setSelectedItemId(R.id.navigation_da_firmare);
                    // Cleared after the empty view is drawn, so the restore chains in onStart and
                    // onResume match no branch until the key is set again.
                    doveMiTrovo = "";
                    swipeContainerAction = "RemotiDaFirmare";
                    Log.e(TAG,"refreshState("+doveMiTrovo+"): navigation_da_firmare");
                }else if(doveMiTrovo.equals("selezioneFirmatiRemoti")) {
                    noItemInListView.setText(R.string.scrollDownMsgFirmatiRemoti);
                    navigation.setSelectedItemId(R.id.navigation_firmati);
                    doveMiTrovo = "";
                    swipeContainerAction = "RemotiFirmati";
                    Log.e(TAG,"refreshState("+doveMiTrovo+"): navigation_firmati");

                }else if(doveMiTrovo.equals("selezioneDaFirmareLocali")) {

                    noItemInListView.setText(R.string.warningMsgDaFirmareLocali);
                    navigation.setSelectedItemId(R.id.navigation_da_firmare);
                    doveMiTrovo = "";
                    swipeContainerAction = "";
                    Log.e(TAG,"refreshState("+doveMiTrovo+"): navigation_da_firmare");
                }else if(doveMiTrovo.equals("selezioneFirmatiLocali")){

                    noItemInListView.setText(R.string.warningMsgFirmatiLocali);
                    navigation.setSelectedItemId(R.id.navigation_firmati);
                    doveMiTrovo = "";
                    swipeContainerAction = "";

                    Log.e(TAG,"refreshState("+doveMiTrovo+"): navigation_da_firmare");
                }

                // The message is shown for any empty list, even when doveMiTrovo matched none of
                // the four views and its text was not changed.
                noItemInListView.setVisibility(View.VISIBLE);
            }else{

                Log.d(TAG,"SimpleItemRecyclerViewAdapter("+doveMiTrovo+"): -->NOT empty");
                // Looks the view up again if the field was not set yet.
                if(noItemInListView==null) {

                    noItemInListView = (TextView)findViewById(R.id.noItemInListView);
                }
                noItemInListView.setVisibility(View.GONE);
                // Non-empty lists select the tab of the current view; as in the empty branch, the
                // listener sees its own view and does not reload.
                if(doveMiTrovo.equals("selezioneDaFirmareRemoti")) {

                    navigation.setSelectedItemId(R.id.navigation_da_firmare);
                    swipeContainerAction = "RemotiDaFirmare";

                }else if(doveMiTrovo.equals("selezioneFirmatiRemoti")) {

                    navigation.setSelectedItemId(R.id.navigation_firmati);
                    swipeContainerAction = "RemotiFirmati";

                }else if(doveMiTrovo.equals("selezioneDaFirmareLocali")) {

                    navigation.setSelectedItemId(R.id.navigation_da_firmare);
                    swipeContainerAction = "";

                }else if(doveMiTrovo.equals("selezioneFirmatiLocali")){

                    navigation.setSelectedItemId(R.id.navigation_firmati);
                    swipeContainerAction = "";

                }
            }
        }
        /**
         * Handles the file-action bar: cancel clears the selection, sign, mark and verify open the
         * configuration through a DB task, and view opens the one selected document locally or
         * from the server.
         */
        private BottomNavigationView.OnNavigationItemSelectedListener actionsOnFileSelectedListener
                = new BottomNavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                Intent i;
                switch (item.getItemId()){
                    // Cancel: switches back to the tab bar, collects the selected items into
                    // listaSelezionati for the database deselection, then clears them in memory.
                    case R.id.action_annulla:
                        navigation.setVisibility(View.VISIBLE);
                        actionsOnFile.setVisibility(View.GONE);

                        // The list is built before clearSelection, otherwise it would be empty.
                        listaSelezionati = new ArrayList<>();
                        Utils.recuperaIdSelezionatiDaFirmare(documentos,listaSelezionati);

                        // In-memory only; the database is cleared by the "deselezionaDocumenti"
                        // task below.
                        clearSelection();
                        if(listaEsitiPositiviFirmatiRemoti!=null){

                            listaEsitiPositiviFirmatiRemoti.clear();

                        }
                        // Runs in the background while the list is rebound right away with the
                        // already-cleared items.
                        actionOnDb = "deselezionaDocumenti";
                        new EseguiOperazioniSuDB().execute();
                        // A new adapter over the same list, now with nothing selected.
                        setupRecyclerView((RecyclerView) recyclerView, documentos);
                        return true;

                    // Sign: a selection judged remote by Utils.isListaSelezionatiRemoti uses the
                    // "…Remota" action, which skips the database step in doInBackground.
                    case R.id.action_firma:

                        listaSelezionati = new ArrayList<>();
                        Utils.recuperaIdSelezionatiDaFirmare(documentos,listaSelezionati);
                        // Mark and verify below follow the same local or remote split.
                        if(Utils.isListaSelezionatiRemoti(listaSelezionati)){

                            actionOnDb = "selezionaEFirmaRemota";

                        }else{

                            actionOnDb = "selezionaEFirma";
                        }

                        // onPostExecute of this task opens ConfigurazioneFirmaRemota.
                        new EseguiOperazioniSuDB().execute();

                        break;

                    case R.id.action_marca:

                        listaSelezionati = new ArrayList<>();
                        Utils.recuperaIdSelezionatiDaFirmare(documentos,listaSelezionati);

                        if(Utils.isListaSelezionatiRemoti(listaSelezionati)){

                            actionOnDb = "selezionaEMarcaRemota";

                        }else{

                            actionOnDb = "selezionaEMarca";
                        }
                        new EseguiOperazioniSuDB().execute();

                        break;

                    case R.id.action_verifica:

                        listaSelezionati = new ArrayList<>();
                        Utils.recuperaIdSelezionatiDaFirmare(documentos,listaSelezionati);
                        if(Utils.isListaSelezionatiRemoti(listaSelezionati)){

                            actionOnDb = "selezionaEVerificaRemota";

                        }else{

                            actionOnDb = "selezionaEVerifica";
                        }
                        new EseguiOperazioniSuDB().execute();

                        break;
                    // View: acts only when exactly one document is selected; otherwise the tap is
                    // consumed with no effect.
                    case R.id.action_visualizza:

                        if(getCountSelected()==1) {

                            Documento docToOpen = recuperaNomeFileSelezionato(documentos);
                            // Local files open in an external viewer through the chooser; remote
                            // ones are shown in-app (PDF) or downloaded first.
                            if(!docToOpen.isRemoto()) {

                                i = new Intent(Intent.ACTION_VIEW);

                                String ext = Utils.getExtension(docToOpen.getNameDocument());
                                Uri uri = Uri.fromFile(new File(docToOpen.getPathDocument()));
                                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

                                if (!ext.equalsIgnoreCase("") && mime != null) {

                                    i.setDataAndType(uri, mime);

                                } else {

                                    i.setDataAndType(uri, "text/*");
                                }
                                Intent remoteDetailIntent = Intent.createChooser(i, getString(R.string.chooser_title));

                                startActivityForResult(remoteDetailIntent, RESULT_CHOOSER_INTENT);
                            }else{

                                // Rebuilds listaSelezionati with the remote selection; index 0 is
                                // the document to show.
                                recuperIdDocumentsDaRimuovere(documentos, "visualizza");

                                Documento doc = listaSelezionati.get(0);

                                // PDFs open in RemoteDocumentDetailActivity with the credentials;
                                // the selected document stays in the static listaSelezionati
                                // filled just above.
                                if(Utils.getExtension(doc.getNameDocument()).contains("pdf")){

                                    i = new Intent(MainActivity.this, RemoteDocumentDetailActivity.class);
                                    i.putExtra("username", username);
                                    i.putExtra("password", password);
                                    startActivity(i);

                                }else{
                                    // Other types are downloaded into the user's Downloads folder
                                    // and then opened by the "requestGetFile" callback.
                                    String downloadsDir = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/" + MainActivity.username + "/Downloads";
                                    String path = downloadsDir + "/" + doc.getNameDocument();
                                    // The server-supplied name must resolve inside Downloads. For
                                    // example "../../x.txt" resolves outside, so the generic error
                                    // is shown and no download starts.
                                    if (!isInsideFolder(new File(downloadsDir), new File(path))) {

                                        com.lorbetra.esignapp.utility.Utils.Alert(MainActivity.this, getString(R.string.genericError), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
                                        return true;
                                    }
                                    // The server folder to read from follows the document's signed
                                    // flag.
                                    final String folder;
                                    if (doc.isFirmato()) {
                                        folder = "firmati";
                                    } else {
                                        folder = "daFirmare";
                                    }

                                    MainActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            MainActivity.this.progressShow();
                                        }
                                    });
                                    // The overlay stays visible until onSuccess or onError hides
                                    // it.
                                    requestHttpManager.getFile(responseHttpManager, path, doc.getNameDocument(), folder, username, password);

                                }
                            }
                        }

                        // The tap is consumed in every case of this action.
                        return true;

                }
                return true;
            }
        };


        /**
         * Inflates one list row and wraps it in a ViewHolder.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Create a new view.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.filedafirmare_list_content, parent, false);
            Log.d(TAG,"onCreateViewHolder(): inflate view...");
            return new ViewHolder(view);

        }

        /**
         * Fills one row, attaches the click and long-press handlers and, for local documents,
         * starts the background existence check that decides whether the row can be clicked.
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int posizione) {

            Documento  doc = documentos.get(posizione);

            // The row keeps the Documento itself, so handlers and CheckIfFileExists change the
            // same object stored in the list.
            holder.mItem = documentos.get(posizione);
            // The placeholder row has no name; it gets no icon and none of the text fields.
            if(holder.mItem.getNameDocument()!=null) {

                holder.imageView.setVisibility(View.VISIBLE);
                // The icon is chosen from the stored type, a MIME type or an extension depending
                // on how the document was added.
                holder.imageView.setImageResource(Utils.getMipMapFileExtension(documentos.get(posizione).getMimeType()));

                holder.nameDoc.setText(documentos.get(posizione).getNameDocument());
                // The modification time is stored as a long and formatted by
                // Utils.convertLongDateToStringDate.
                holder.lastModified.setText(Utils.convertLongDateToStringDate(documentos.get(posizione).getDataUltimaModifica()));
                // Selected rows get a tinted background; all others are white.
                holder.mView.setBackgroundColor(holder.mItem.isSelected() ? 0xFFEFABAB : NOT_SELECTED);
                // The source label is checked in this order: Google Drive copy, then remote, then
                // the local folder of the file.
                if (documentos.get(posizione).isGoogleCloudDocument()) {

                    holder.localOrRemote.setText("locale_goole_drive");

                } else if (documentos.get(posizione).isRemoto()) {

                    holder.localOrRemote.setText("remoto");

                } else {

                    // tmp[0] is the part of the path before the name. For example, path
                    // "/sdcard/Docs/a.pdf" with name "a.pdf" shows "/sdcard/Docs/". The name is
                    // quoted, so characters such as "(" or "[" are matched literally.
                    String[] tmp = holder.mItem.getPathDocument().split(java.util.regex.Pattern.quote(holder.mItem.getNameDocument()));
                    holder.localOrRemote.setText(tmp[0]);

                }
                // Size is formatted by Utils.humanReadableByteCount.
                holder.sizeDoc.setText(String.valueOf(Utils.humanReadableByteCount(documentos.get(posizione).getSizeDocument())));
            }else{

                // Only the icon is hidden for the placeholder row.
                holder.imageView.setVisibility(View.GONE);
            }


            // A tap toggles selection. In long-press mode it updates the action-mode menu;
            // otherwise it switches between the two bottom bars. A row whose file is missing opens
            // the reload-or-delete dialog instead.
            holder.mView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Log.d(TAG, "onBindViewHolder(): click intercettato");

                    // Taps on the placeholder row are ignored.
                    if(holder.mItem.getNameDocument() !=null) {

                        // isCliccable is set by CheckIfFileExists, and stays false while the check
                        // runs, so a tap during the check takes the missing-file branch.
                        if (holder.mItem.isCliccable()) {

                            // Long-press mode: rename and share are offered only while exactly one
                            // item is selected.
                            if (longItemSelected) {

                                int count = toggleSelection(posizione);
                                holder.mView.setBackgroundColor(holder.mItem.isSelected() ? 0xFFB4B4B4 : NOT_SELECTED);

                                // With two or more items, the single-file actions are hidden from
                                // the action-mode menu.
                                if (count > 1) {

                                    actionMode.getMenu().findItem(R.id.action_rename).setVisible(false);
                                    actionMode.getMenu().findItem(R.id.action_share).setVisible(false);
                                } else if (count == 1 && actionMode != null && actionMode.getMenu() != null) {

                                    actionMode.getMenu().findItem(R.id.action_rename).setVisible(true);
                                    actionMode.getMenu().findItem(R.id.action_share).setVisible(true);
                                }

                            } else {
                                // Tap mode: toggleSelection returns the new count, which decides
                                // the bar layout below.
                                int count = toggleSelection(posizione);
                                Log.d(TAG, "onBindViewHolder(" + posizione + "): mimetype: " + holder.mItem.getMimeType());

                                // The action bar replaces the tab bar; the branch below puts the
                                // tab bar back when the count drops to 0.
                                navigation.setVisibility(View.GONE);
                                actionsOnFile.setVisibility(View.VISIBLE);
                                actionsOnFile.getMenu();
                                // Items 1 and 3, which the single-selection branch titles
                                // "Visualizza" and "Verifica", get a hidden icon and a blank title
                                // when several files are selected.
                                if (count > 1) {

                                    Log.d(TAG, " getCountSelected()>1 && type = 1");
                                    actionsOnFile.getIconAt(1).setVisibility(View.INVISIBLE);
                                    actionsOnFile.getMenu().getItem(1).setTitle(" ");

                                    actionsOnFile.getIconAt(3).setVisibility(View.INVISIBLE);
                                    actionsOnFile.getMenu().getItem(3).setTitle(" ");


                                } else if(count==1) {

                                    // Restores icon and titles for a single selection, undoing the
                                    // multi-selection layout.
                                    actionsOnFile.getMenu().getItem(1).setIcon(getDrawable(R.drawable.view_file));
                                    actionsOnFile.getIconAt(1).setVisibility(View.VISIBLE);
                                    actionsOnFile.getMenu().getItem(1).setTitle("Visualizza");

                                    actionsOnFile.getIconAt(3).setVisibility(View.VISIBLE);
                                    actionsOnFile.getMenu().getItem(3).setTitle("Verifica");
                                }else{

                                    // Nothing selected any more, so the tab navigation returns.
                                    navigation.setVisibility(View.VISIBLE);
                                    actionsOnFile.setVisibility(View.GONE);
                                }
                                holder.mView.setBackgroundColor(holder.mItem.isSelected() ? 0xFFEFABAB : NOT_SELECTED);

                                // Deselecting a local document is written to the database;
                                // selections themselves are not stored here.
                                if (!holder.mItem.isSelected() && !holder.mItem.isRemoto()) {
                                    actionOnDb = "deselezionaDocumento";

                                    new EseguiOperazioniSuDB().execute(holder.mItem);
                                }

                            }
                        } else {

                            // The file is missing: offer to pick a replacement (not in signed
                            // views) or to delete the record.
                            AlertDialog.Builder fileNotExistsDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                            fileNotExistsDialogBuilder.setTitle(R.string.fileNotFoundTitle);

                            fileNotExistsDialogBuilder.setMessage(R.string.fileNotFoundMsg);
                            fileNotExistsDialogBuilder.setIcon(R.mipmap.exclamation_point);
                            fileNotExistsDialogBuilder.setCancelable(true);


                            // doveMiTrovo decides whether reloading is offered; signed views only
                            // offer delete.
                            if (!doveMiTrovo.contains("Firmati")) {

                                fileNotExistsDialogBuilder.setPositiveButton(R.string.fileNotFoundButtonRicarica, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {


                                        Intent i = new Intent();
                                        i.setType("*/*");
                                        // Note that you can use ACTION_GET_CONTENT instead of
                                        // ACTION_OPEN_DOCUMENT
                                        i.setAction(Intent.ACTION_OPEN_DOCUMENT);
                                        i.addCategory(Intent.CATEGORY_OPENABLE);
                                        // docToRemove carries the old id and flags, so
                                        // insertNewDocument updates this record with the picked
                                        // file.
                                        docToRemove = new Documento();
                                        docToRemove.setId(holder.mItem.getId());
                                        docToRemove.setFirmato(holder.mItem.isFirmato());
                                        docToRemove.setMarcato(holder.mItem.isMarcato());
                                        docToRemove.setVerificato(holder.mItem.isVerificato());
                                        docToRemove.setUserId(userId);
                                        // Goes through the permission check, which opens the
                                        // picker when storage access is granted.
                                        startPermissionStorageManagerListener(i, "seleziona");
                                        dialog.cancel();
                                    }
                                });


                            }
                            // Delete passes a copy holding only id and signed flag, which is all
                            // "eliminaDocumento" reads.
                            fileNotExistsDialogBuilder.setNegativeButton(R.string.fileNotFoundButtonElimina, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {

                                    actionOnDb = "eliminaDocumento";
                                    // The copy keeps the list's object out of the background task.
                                    Documento copiaDoc = new Documento();
                                    copiaDoc.setId(holder.mItem.getId());
                                    copiaDoc.setFirmato(holder.mItem.isFirmato());

                                    new EseguiOperazioniSuDB().execute(copiaDoc);

                                    dialog.cancel();
                                }
                            });

                            fileNotExistsDialogBuilder.create().show();
                        }
                    }
                }
            });
            // Long press on a local row with no selection yet starts the action mode and selects
            // the row; with items already selected, on remote rows and on the placeholder it does
            // nothing.
            holder.mView.setOnLongClickListener( new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {

                    // Remote rows and the placeholder do not start the long-press mode.
                    if( holder.mItem.getNameDocument()!=null && !holder.mItem.isRemoto()){

                        // Type 0 inflates the long-press menu (rename, trash, share).
                        actionModeCallback = new ActionModeCallback(0);
                        // A long press only starts a new selection when nothing is selected yet.
                        if (getCountSelected() == 0) {

                            if (holder.mItem.isCliccable()) {

                                // startSupportActionMode shows the contextual bar;
                                // onDestroyActionMode later clears the selection and rebinds.
                                actionMode = startSupportActionMode(actionModeCallback);

                                 // Alternates longItemSelected between presses and toggles the row
                                 // each time.
                                 if(!longItemSelected) {

                                    toggleSelection(posizione);
                                     holder.mView.setBackgroundColor(holder.mItem.isSelected() ? 0xFFB4B4B4 : NOT_SELECTED);

                                    longItemSelected = true;

                                 }else{

                                     toggleSelection(posizione);
                                     holder.mView.setBackgroundColor(holder.mItem.isSelected() ? 0xFFB4B4B4 : NOT_SELECTED);

                                     longItemSelected = false;
                                }
                            } else {

                                AlertDialog.Builder fileNotExistsDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                                fileNotExistsDialogBuilder.setTitle(R.string.fileNotFoundTitle);
                                fileNotExistsDialogBuilder.setMessage(R.string.fileNotFoundMsg);
                                fileNotExistsDialogBuilder.setCancelable(true);
                                fileNotExistsDialogBuilder.setIcon(R.mipmap.exclamation_point);
                                fileNotExistsDialogBuilder.setPositiveButton(R.string.fileNotFoundButtonRicarica, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {

                                        Intent i = new Intent();
                                        i.setType("*/*");
                                        // Note that you can use ACTION_GET_CONTENT instead of
                                        // ACTION_OPEN_DOCUMENT
                                        i.setAction(Intent.ACTION_OPEN_DOCUMENT);
                                        i.addCategory(Intent.CATEGORY_OPENABLE);
                                        docToRemove = new Documento();
                                        docToRemove.setId(holder.mItem.getId());
                                        docToRemove.setFirmato(holder.mItem.isFirmato());
                                        docToRemove.setMarcato(holder.mItem.isMarcato());
                                        docToRemove.setVerificato(holder.mItem.isVerificato());
                                        // This copy of the dialog takes the owner id from
                                        // utenteLoggato rather than the static userId.
                                        docToRemove.setUserId(utenteLoggato.getId());
                                        startPermissionStorageManagerListener(i, "seleziona");
                                        dialog.cancel();
                                    }
                                });
                                fileNotExistsDialogBuilder.setNegativeButton(R.string.fileNotFoundButtonElimina, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {

                                        actionOnDb = "eliminaDocumento";
                                        Documento copiaDoc = new Documento();
                                        copiaDoc.setId(holder.mItem.getId());
                                        copiaDoc.setFirmato(holder.mItem.isFirmato());

                                        new EseguiOperazioniSuDB().execute(copiaDoc);
                                        dialog.cancel();
                                    }
                                });
                                fileNotExistsDialogBuilder.create().show();
                            }
                        }
                    }
                    // Returning true consumes the long press, so no click is delivered after it.
                    return true;
                }
            });
            // Remote rows are not checked on the device.
            if(!documentos.get(posizione).isRemoto()){
                new CheckIfFileExists(holder).execute(doc);

            }
        }

        /**
         * Clears selection flags of this adapter's documents in memory; the database is not
         * touched.
         */
        private void clearSelection(){

            for (Documento des : this.documentos) {

                if (des.isSelected()) {

                    des.setSelected(false);

                }
            }
        }

        /**
         * Counts the selected documents of this list by a full scan.
         */
        private int getCountSelected(){

            int numSelected =0;
            for(Documento sel : this.documentos){

                if(sel.isSelected()){

                    numSelected++;
                    Log.d(TAG,"getCountSelected("+sel.getNameDocument()+"): "+numSelected);

                }
            }
            return numSelected;
        }

        private Documento retrieveDocumentSelected(){

            for(Documento doc : this.documentos){

                if(doc.isSelected()){

                    return doc;

                }
            }
            return null;
        }

        /**
         * Flips one item's selection and returns the new total. In action mode a total of 0 ends
         * the mode, otherwise the count becomes its title; for example two selected, one toggled
         * off, gives title "1".
         */
        private int toggleSelection(int position){

            // The flag lives on the shared Documento, so the static list sees the change too.
            this.documentos.get(position).setSelected(!this.documentos.get(position).isSelected());

            int count = getCountSelected();
            // Without an action mode only the count is returned.
            if(actionMode!=null) {

                // Ending the mode runs onDestroyActionMode, which clears the selection and rebinds
                // the list.
                if (count == 0) {

                    actionMode.finish();
                } else {

                    // invalidate asks the action mode to prepare its menu again after the title
                    // change.
                    actionMode.setTitle(String.valueOf(count));
                    actionMode.invalidate();
                }
            }

            return count;
        }

        @Override
        public int getItemCount() {
            return documentos.size();
        }

        /**
         * Callback for the contextual action mode; type 0 uses the long-press menu, any other
         * value the general file menu.
         */
        private class ActionModeCallback implements ActionMode.Callback {
            private int type;
            private final String TAG = ActionModeCallback.class.getSimpleName();
            public ActionModeCallback(int type){

                this.type = type;

            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                // The menu file is chosen once, when the mode is created.
                if(this.type==0) {
                    mode.getMenuInflater().inflate(R.menu.actions_long_press_files, menu);
                }else{
                    mode.getMenuInflater().inflate(R.menu.actions_files, menu);
                }

                return true;
            }

            /**
             * False tells the framework that the menu was not changed here.
             */
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                switch (item.getItemId()) {

                    // Rename: shows a dialog prefilled with the first selected local file's name
                    // and starts "RinominaFile" with the typed text when Ok is pressed.
                    case R.id.action_rename:
                        Log.d(TAG,"menu_rename");

                            AlertDialog.Builder renameDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                            View rowList = getLayoutInflater().inflate(R.layout.dialog_for_rename_file, null);

                            final AppCompatEditText rename = (AppCompatEditText) rowList.findViewById(R.id.editTextRename);

                            // Fills listaSelezionati with the selected local documents; index 0 is
                            // the one renamed.
                            recuperIdDocumentsDaRimuovere(documentos, "rinomina");
                            rename.setText(listaSelezionati.get(0).getNameDocument());
                            renameDialogBuilder.setView(rowList);
                            renameDialogBuilder.setTitle(getString(R.string.rinominaFile));
                            renameDialogBuilder.setCancelable(true);
                            renameDialogBuilder.setIcon(R.mipmap.launcher);
                            renameDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {

                                    Log.d(TAG, "onCreate(): firmaRemota.setOnClickListener: CLICKED");
                                    actionOnDb = "RinominaFile";
                                    // The new name goes to the task constructor and the document
                                    // as its argument.
                                    new EseguiOperazioniSuDB(rename.getText().toString()).execute(listaSelezionati.get(0));
                                    dialog.cancel();
                                }
                            });
                            renameDialogBuilder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {

                                    dialog.cancel();
                                }
                            });
                            renameDialogBuilder.create().show();
                            // Finishing the mode right away clears the selection and rebinds,
                            // while the dialog stays open on its own.
                            mode.finish();
                            return true;

                    // Trash: collects the selected local ids and trashes them with the action for
                    // the current bottom tab, then closes the mode.
                    case R.id.action_cestina:

                        Log.d(TAG,"menu_cestina");
                        recuperIdDocumentsDaRimuovere(documentos,"rimuovi");

                        // The bottom tab decides which list is reloaded after the trash.
                        if(bottomTabBar.equals("daFirmare")){

                            actionOnDb = "cestinaSelezionatiDaFirmare";

                            new EseguiOperazioniSuDB().execute();

                        }else if(bottomTabBar.equals("firmati")){

                            actionOnDb = "cestinaSelezionatiFirmati";

                            new EseguiOperazioniSuDB().execute();

                        }

                        // Closing the mode clears the in-memory selection and rebinds.
                        mode.finish();
                        return true;

                    // Share: sends the first selected local file through the system share chooser
                    // after the storage permission check; the mode stays open.
                    case R.id.action_share:

                        Log.d(TAG,"menu_share");
                        recuperIdDocumentsDaRimuovere(documentos,"condividi");

                        // Only index 0 is shared, matching the menu that offers share for a single
                        // selection.
                        File file = new File(listaSelezionati.get(0).getPathDocument());
                        Intent share = new Intent();
                        share.setAction(Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_STREAM,(Uri.fromFile(file)));
                        share.setType("*/*");
                        // Lets the receiving app read the shared URI.
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // The chooser opens only if the permission is already granted; after a new
                        // grant it is not reopened.
                        startPermissionStorageManagerListener(share,"condividi");

                        // The mode is left open so the selection stays visible.
                        return true;

                    default:
                        return false;
                }
            }

            /**
             * Runs whenever the mode ends (finish, back or close): clears the selection and
             * rebinds the local list of the current tab, which also creates a new adapter.
             */
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                Log.d(TAG, "onDestroyActionMode: doveMiTrovo: "+doveMiTrovo);
                // Clears the flags before the rebind so the new adapter opens with the tab bar.
                clearSelection();
                // Rebinds a local list according to bottomTabBar.
                if(bottomTabBar.equals("daFirmare")){

                    setupRecyclerView((RecyclerView) recyclerView, listaDaFirmareLocali);

                }else if(bottomTabBar.equals("firmati")){

                    setupRecyclerView((RecyclerView) recyclerView, listaFirmatiLocali);
                }
                // The adapter is replaced on the rebind above, so this only clears the reference
                // on the old one.
                actionMode = null;
            }
        }

        /**
         * Bottom tabs. A tab acts only when doveMiTrovo is not already its view, so selections
         * made by refreshState for the current view do not reload. Remote views bind a cached list
         * of more than one entry or fetch the folder; local views bind a cached list or read the
         * database.
         */
        public BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.navigation_da_firmare:

                        Log.d(TAG,"OnNavigationItemSelectedListener("+doveMiTrovo+"): navigation_da_firmare: headerTapped: "+headerTapped);
                        bottomTabBar = "daFirmare";

                        // "Remoti" plus a different current view means the to-sign folder of the
                        // server must be shown.
                        if(headerTapped.equals("Remoti") && !doveMiTrovo.equals("selezioneDaFirmareRemoti")) {
                            Log.d(TAG,"OnNavigationItemSelectedListener(): navigation_da_firmare: PRIMO IF progressShow()");

                            toolbar.setTitle(getString(R.string.toolbar_remoti_daFirmare));
                            MainActivity.this.progressShow();
                            Log.d(TAG,"OnNavigationItemSelectedListener(): navigation_da_firmare: PRIMO IF");
                            headerRemoti.setTextColor(NOT_SELECTED);
                            headerLocali.setTextColor(SELECTED);
                            // More than one entry means real documents are cached; otherwise the
                            // folder is fetched with the static credentials and the callback binds
                            // the result.
                            if((listaDaFirmareRemoti!=null&&listaDaFirmareRemoti.size()>1)) {
                                Log.d(TAG,"OnNavigationItemSelectedListener(): navigation_da_firmare: listaDaFirmareRemoti: "+listaDaFirmareRemoti+" doveMiTrovo: "+doveMiTrovo);
                                doveMiTrovo = "selezioneDaFirmareRemoti";
                                setupRecyclerView((RecyclerView) recyclerView, listaDaFirmareRemoti);
                                notifyDataSetChanged();

                            }else {

                                Log.d(TAG, "OnNavigationItemSelectedListener(): navigation_da_firmare: listaDaFirmareRemoti==null doveMiTrovo: " + doveMiTrovo);
                                doveMiTrovo = "selezioneDaFirmareRemoti";
                                // Uses the static username and password directly, without loading
                                // the user from the database.
                                requestHttpManager.fileListFolder(responseHttpManager, "daFirmare", username, password);
                            }

                        }else if(headerTapped.equals("Locali")&& !doveMiTrovo.equals("selezioneDaFirmareLocali")) {

                            Log.d(TAG,"OnNavigationItemSelectedListener("+doveMiTrovo+"): navigation_da_firmare: ELSE IF  ");
                            toolbar.setTitle(getString(R.string.toolbar_locali_daFirmare));
                            headerRemoti.setTextColor(SELECTED);
                            headerLocali.setTextColor(NOT_SELECTED);
                            fab.setVisibility(View.VISIBLE);
                            doveMiTrovo = "selezioneDaFirmareLocali";

                            // Records the view in the launching intent; from then on onResume
                            // skips its restore because the intent has extras.
                            getIntent().putExtra("doveVado", "selezioneDaFirmareLocali");

                            // Same placeholder rule: only a local list of more than one entry
                            // holds documents.
                            if ((listaDaFirmareLocali!=null&&listaDaFirmareLocali.size()>1) ) {
                                setupRecyclerView((RecyclerView) recyclerView, listaDaFirmareLocali);
                            } else {

                                actionOnDb = "recuperaDaFirmareLocali";
                                new EseguiOperazioniSuDB().execute();
                            }
                        }
                        return true;
                    case R.id.navigation_firmati:

                        Log.d(TAG,"OnNavigationItemSelectedListener("+doveMiTrovo+"): navigation_firmati: headerTapped: "+headerTapped);

                        // An open action mode is closed first, so its selection is cleared before
                        // the signed list appears.
                        if (actionMode != null) {
                            actionMode.finish();
                            actionMode = null;
                        }

                        bottomTabBar= "firmati";
                        fab.setVisibility(View.GONE);

                        // Same pattern as the to-sign tab, for the server's signed folder.
                        if(headerTapped.equals("Remoti") && !doveMiTrovo.equals("selezioneFirmatiRemoti")) {
                            Log.d(TAG,"OnNavigationItemSelectedListener(): navigation_firmati: PRIMO IF progressShow()");

                            toolbar.setTitle(getString(R.string.toolbar_remoti_firmati));
                            MainActivity.this.progressShow();
                            Log.d(TAG,"OnNavigationItemSelectedListener(): navigation_firmati: PRIMO IF");
                            headerRemoti.setTextColor(NOT_SELECTED);
                            headerLocali.setTextColor(SELECTED);

                            doveMiTrovo = "selezioneFirmatiRemoti";
                            // The cached signed list is used only when it has more than one entry.
                            if((listaFirmatiRemoti!=null&&listaFirmatiRemoti.size()>1)) {
                                Log.d(TAG,"OnNavigationItemSelectedListener(): navigation_firmati: listaFirmatiRemoti!=null doveMiTrovo: "+doveMiTrovo);
                                setupRecyclerView((RecyclerView) recyclerView, listaFirmatiRemoti);
                                notifyDataSetChanged();

                            }else {

                                Log.d(TAG, "OnNavigationItemSelectedListener(): navigation_firmati: listaFirmatiRemoti: " + listaFirmatiRemoti + " doveMiTrovo: " + doveMiTrovo);
                                requestHttpManager.fileListFolder(responseHttpManager, "firmati", username, password);
                            }

                        }else if(headerTapped.equals("Locali")&& !doveMiTrovo.equals("selezioneFirmatiLocali")) {

                            Log.d(TAG,"OnNavigationItemSelectedListener(): navigation_firmati: ELSE IF listaFirmatiLocali: "+listaFirmatiLocali);
                            toolbar.setTitle(getString(R.string.toolbar_locali_firmati));
                            headerRemoti.setTextColor(SELECTED);
                            headerLocali.setTextColor(NOT_SELECTED);
                            doveMiTrovo = "selezioneFirmatiLocali";

                            // A cached local signed list of more than one entry is bound;
                            // otherwise it is read from the database.
                            if ((listaFirmatiLocali!=null && listaFirmatiLocali.size()>1)) {

                                setupRecyclerView((RecyclerView) recyclerView, listaFirmatiLocali);

                            } else {

                                actionOnDb = "recuperaFirmatiLocali";

                                new EseguiOperazioniSuDB().execute();
                            }
                        }
                        Log.d(TAG,"OnNavigationItemSelectedListener(after): navigation_firmati: headerTapped: "+headerTapped+" doveMiTrovo: "+doveMiTrovo);
                        return true;
                }
                return false;
            }

        };
    }

    /**
     * Holds the views of one list row and the Documento bound to it.
     */
    public class ViewHolder  extends RecyclerView.ViewHolder {

        public final View mView;
        public final ImageView imageView;
        public final TextView nameDoc;
        public final TextView localOrRemote;
        public final TextView sizeDoc;
        public final TextView lastModified;
        public ProgressBar loadingSpinner;
        public ImageView fileNotFoundIcon;
        public LinearLayout loading;
        /**
         * Set in onBindViewHolder; the click handlers and CheckIfFileExists read and change it.
         */
        public Documento mItem;

        public ViewHolder(View view) {

            super(view);
            Log.d(TAG,"ViewHolder() ");

            mView =  view;
            imageView = (ImageView) view.findViewById(R.id.imageView);
            nameDoc = (TextView) view.findViewById(R.id.nameDoc);
            localOrRemote = (TextView) view.findViewById(R.id.localOrRemote);
            sizeDoc = (TextView) view.findViewById(R.id.sizeDoc);
            lastModified = (TextView) view.findViewById(R.id.lastModified);
            loadingSpinner = (ProgressBar) view.findViewById(R.id.loading_spinner);
            fileNotFoundIcon = (ImageView) view.findViewById(R.id.fileNotFoundIcon);
            loading = (LinearLayout) view.findViewById(R.id.loading);

        }

        /**
         * Adds the shown file name to the default description, for logging.
         */
        @Override
        public String toString() {

            return super.toString() + " '" + nameDoc.getText() +  "'";

        }
    }

    /**
     * Native method used by buildUtenteLoggato as the device-id fallback when Utils.getUniqueID
     * returns null.
     */
    private native String invokeNativeFunction();

    /**
     * Reports whether a file lies inside a folder by comparing canonical paths, which resolve ".."
     * and symbolic links.
     */
    private static boolean isInsideFolder(File folder, File file) {

        try {

            // The trailing separator keeps a sibling such as ".../Downloads2/a" from matching
            // ".../Downloads".
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);

        } catch (IOException e) {

            // A path that cannot be resolved counts as outside, so the caller refuses it.
            return false;
        }
    }

    /**
     * Checks on a background thread whether a row's local file exists, and marks the row clickable
     * or shows the not-found icon on it.
     */
    private class CheckIfFileExists extends AsyncTask<Object, Object, Object>{

        private  ViewHolder viewHolder;

        CheckIfFileExists(ViewHolder viewHolder){

            this.viewHolder=  viewHolder;
            if(viewHolder!=null) {

                Log.d(TAG, "CheckIfFileExists(): viewHolder != null");
            }else{
                Log.d(TAG, "CheckIfFileExists(): viewHolder == null");
            }

        }

        /**
         * The spinner shows while the check runs.
         */
        @Override
        protected void onPreExecute() {

            viewHolder.loadingSpinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params) {

            // The row is not clickable until the check finishes.
            viewHolder.mItem.setCliccable(false);
            if(!viewHolder.mItem.isRemoto()) {

                // A local document with no stored path is treated as clickable.
                if(viewHolder.mItem.getPathDocument() != null) {

                    Log.d(TAG,"CheckIfFileExists(): onPreExecute() pathDocument: "+viewHolder.mItem.getPathDocument());
                    File file = new File(viewHolder.mItem.getPathDocument());
                    if (file.exists()) {
                        viewHolder.mItem.setCliccable(true);
                        Log.d(TAG, "CheckIfFileExists(doInBackground): il file " + viewHolder.mItem.getNameDocument() + "  esiste");
                    }else{

                        Log.d(TAG, "CheckIfFileExists(doInBackground): il file " + viewHolder.mItem.getNameDocument() + " non esiste");

                    }
                }else{

                    // No path to check, so the row stays usable.
                    viewHolder.mItem.setCliccable(true);

                }
            }else{

                // Remote documents need no local file.
                viewHolder.mItem.setCliccable(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Missing file: shows the loading container with the not-found icon in place of the
            // spinner.
            if(!viewHolder.mItem.isCliccable()){

                // The loading container holds both the spinner and the not-found icon.
                viewHolder.loading.setVisibility(View.VISIBLE);
                viewHolder.loadingSpinner.setVisibility(View.GONE);
                viewHolder.fileNotFoundIcon.setVisibility(View.VISIBLE);
                viewHolder.mItem.setCliccable(false);

            }else{
                // File found: the whole loading container is hidden.
                viewHolder.loading.setVisibility(View.GONE);
                viewHolder.loadingSpinner.setVisibility(View.INVISIBLE);
            }


        }

    }
}
