/*
 * Shows the current user's trashed documents from the local database and lets the user select some
 * or all of them, then restore or permanently delete them. Every database step runs in
 * EseguiOperazioniSuDB, which picks its work from the string in actionOnDb at the moment the task
 * is created. It writes the reloaded list into cestinati and the chosen ids into selezionati, then
 * redraws through setupRecyclerView. Rows whose file is missing can be deleted or replaced by a
 * file picked from storage or downloaded from Google Drive. The user comes from the launching
 * intent's extras or from the logged user stored in the database.
 */
package com.lorbetra.esignapp.configurations;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.lorbetra.esignapp.LoginActivity;
import com.lorbetra.esignapp.MainActivity;
import com.lorbetra.esignapp.R;
import com.lorbetra.esignapp.database.DatabaseHelper;
import com.lorbetra.esignapp.entity.Cert;
import com.lorbetra.esignapp.entity.Documento;
import com.lorbetra.esignapp.entity.User;
import com.lorbetra.esignapp.utility.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * Fragment state is shared by the UI callbacks and the background tasks, which read and write the
 * same fields without locking.
 */
public class CestinatiFragment extends Fragment {

    private static final String TAG = "CestinatiFragment";
    /**
     * Set to false before some list refreshes.
     */
    private boolean executeOnStartRefresh = true;

    /**
     * Last list of trashed documents loaded by a database task; it is assigned in doInBackground
     * and drawn only from onPostExecute or UI callbacks.
     */
    private ArrayList<Documento> cestinati;

    private ArrayList<Cert> listaCerts;
    private String username;
    private String password;
    /**
     * Stays 0 when the intent has no extras, and is -1 when the extras lack "userId"; every
     * database query filters on it.
     */
    private int userId;
    private User utenteLoggato;
    private LinearLayout fatherActivity;
    private Button ripristinaBut;
    private Button cancellaBut;
    private RecyclerView listaCestinati;
    private LinearLayout layoutCestinatiBut;
    private Switch checkSelectAll;
    private TextView noItemInListView;
    /**
     * When non-null, the next file picked with PICK_A_FILE updates this record (same id and flags)
     * instead of inserting a new document.
     */
    private Documento docToRemove;
    /**
     * Ids of the documents that the restore and delete buttons act on; replaced by the select-all
     * switch, by row taps and after each restore or delete.
     */
    private ArrayList<Integer> selezionati = new ArrayList<>();
    private ProgressDialog pDialogM;
    /**
     * Name of the operation for the next EseguiOperazioniSuDB; it must be set before the task is
     * constructed, because the task copies it then.
     */
    private String actionOnDb;
    private View recyclerView;
    /**
     * Request code for the document chooser; its result is turned into a trashed document in
     * onActivityResult.
     */
    private final static int PICK_A_FILE = 1;

    /**
     * Last state of the select-all switch, read by the database task and again when the result is
     * shown.
     */
    private boolean checkall;
    /**
     * Request code for the storage permission; onRequestPermissionsResult reacts only to this
     * code.
     */
    private final static int EXTERNAL_STORAGE_PERMISSION_REQUEST_ID = 0;
    private final static int RESULT_CHOOSER_INTENT = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user is read from the host activity's intent; without extras it is looked up in the
        // database instead. AsyncTask.execute runs tasks one at a time in call order, so this
        // lookup finishes before the list load queued in onViewCreated.
        Intent intent = getActivity().getIntent();
        if (intent != null && intent.getExtras() != null) {
            username = intent.getExtras().getString("username");
            Log.d(TAG, "onCreate() username: " + username);
            password = intent.getExtras().getString("password");
            Log.d(TAG, "onCreate(): password presente: " + (password != null));
            // userId is not restored by the database lookup below, which fills only utenteLoggato
            // and username.
            userId = intent.getIntExtra("userId", -1);
            Log.d(TAG, "onCreate(): userId: " + userId);
        } else {
            Log.d(TAG, "onCreate():intent o extras sono nulli");
            actionOnDb = "recuperaUtenteLoggato";
            new EseguiOperazioniSuDB().execute();
        }
        // A missing username or password also triggers the database lookup, which decodes the
        // stored password when needed.
        if (username == null || password == null) {
            actionOnDb = "recuperaUtenteLoggato";
            new EseguiOperazioniSuDB().execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.cestinati_layout_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The host's included layout is hidden while this fragment is shown and made visible again
        // in onDetach.
        fatherActivity = (LinearLayout) getActivity().findViewById(R.id.include);
        if (fatherActivity != null)
            fatherActivity.setVisibility(View.GONE);
        checkSelectAll = (Switch) view.findViewById(R.id.selezionaTutti);
        listaCestinati = (RecyclerView) view.findViewById(R.id.listaCestinati);
        ripristinaBut = (Button) view.findViewById(R.id.ripristinaBut);
        cancellaBut = (Button) view.findViewById(R.id.cancellaBut);
        recyclerView = view.findViewById(R.id.listaCestinati);
        noItemInListView = (TextView) view.findViewById(R.id.noItemInListView2);
        layoutCestinatiBut = (LinearLayout) view.findViewById(R.id.layoutCestinatiBut);

        // Toggling the switch marks every trashed document as selected or not in the database,
        // then reloads the list so rows are redrawn with the new selection colour.
        checkSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                checkall = b;
                actionOnDb = "selezionaTuttiICestinati";
                new EseguiOperazioniSuDB().execute();
            }
        });

        // Restore asks for confirmation first; only the Ok button queues the task, which acts on
        // the ids in selezionati at the time it runs.
        ripristinaBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onCreate(): ripristinaBut.onClick(): ");

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.ripristinaCestinatiTitle));
                builder.setCancelable(true);
                builder.setMessage(getString(R.string.ripristinaCestinatiMsg));
                builder.setIcon(R.mipmap.launcher);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Log.d(TAG, "onCreate(): ripristinaBut.setOnClickListener: CLICKED");
                        actionOnDb = "ripristinaTuttiICestinati";
                        new EseguiOperazioniSuDB().execute();
                        dialogInterface.cancel();
                    }
                });
                builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();

            }
        });

        // Delete follows the same confirm-then-queue flow as restore, with
        // "rimuoviTuttiICestinati" as the operation.
        cancellaBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onCreate(): eliminaBut.onClick(): ");

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.eliminaCestinatiTitle));
                builder.setMessage(getString(R.string.eliminaCestinatiMsg));
                builder.setCancelable(true);
                builder.setIcon(R.mipmap.launcher);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Log.d(TAG, "onCreate(): ripristinaBut.setOnClickListener: CLICKED");
                        actionOnDb = "rimuoviTuttiICestinati";
                        new EseguiOperazioniSuDB().execute();
                        dialogInterface.cancel();
                    }
                });
                builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();

            }
        });

        // Initial load of the trashed list once the views exist, because the adapter constructor
        // touches checkSelectAll, noItemInListView and layoutCestinatiBut.
        actionOnDb = "RecuperaCestinati";
        new EseguiOperazioniSuDB().execute();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach()");
        if (fatherActivity != null)
            fatherActivity.setVisibility(View.VISIBLE);
        super.onDetach();
    }

    /**
     * Replaces the adapter so its constructor can reset the switch, the empty-list message and the
     * button bar. A null list becomes an empty one, which shows the "no items" text instead of
     * failing in getItemCount.
     */
    private void setupRecyclerView(@NonNull RecyclerView recyclerView, List<Documento> items) {

        if (items == null) {
            recyclerView.setAdapter(null);
            List<Documento> vuoto = new ArrayList<>();
            recyclerView.setAdapter(new SimpleItemRecyclerViewAdapter(vuoto));
            Log.d(TAG, "setupRecyclerView(): setAdapter(vuoto)");
        } else {
            recyclerView.setAdapter(null);
            recyclerView.setAdapter(new SimpleItemRecyclerViewAdapter(items));
        }
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Opens the chooser only when write access to external storage is granted, after creating the
     * app's signed-files folder. Otherwise it asks for the permission, first showing an
     * explanation dialog when the platform says one is due.
     */
    private void startPermissionStorageManagerListener(Intent intent) {

        Log.d(TAG, "startPermissionStorageManagerListener()");
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "startPermissionStorageManagerListener(): PERMISSION_GRANTED");
            String root_sd = Environment.getExternalStorageDirectory() + "/FirmaDigitaleLorbetra/firmati/";
            Log.d(TAG, "startPermissionStorageManagerListener(): creo la directory: " + root_sd);
            File dir = new File(root_sd);
            try {
                // A failure to create the folder is only printed; the chooser still opens.
                FileUtils.forceMkdir(dir);

            } catch (IOException e) {
                e.printStackTrace();
            }

            startActivityForResult(Intent.createChooser(intent, "Scegli un documento"), PICK_A_FILE);

        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (getActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Log.d(TAG, "startPermissionStorageManagerListener(): PERMISSION_DENIED  and .shouldShowRequestPermissionRationale");

                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.permission_storage_title)
                        .setMessage(R.string.permission_storage_msg)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                ActivityCompat.requestPermissions(getActivity(), permissions, EXTERNAL_STORAGE_PERMISSION_REQUEST_ID);
                            }
                        })
                        .create()
                        .show();
            } else {
                Log.d(TAG, "startPermissionStorageManagerListener(): PERMISSION_DENIED  altrimenti");
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(getActivity(), permissions, EXTERNAL_STORAGE_PERMISSION_REQUEST_ID);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {

        // An empty grantResults array, as when the request is interrupted, does nothing; a grant
        // re-enters startPermissionStorageManagerListener with a fresh picker intent, which now
        // takes the granted branch.
        if (grantResults.length > 0 && requestCode == EXTERNAL_STORAGE_PERMISSION_REQUEST_ID) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Intent intent = makeIntentForFilePicker();
                startPermissionStorageManagerListener(intent);
            } else {

                AlertDialog ad = new AlertDialog.Builder(getActivity()).setTitle(R.string.permission_storage_title)
                        .setMessage(R.string.permission_storage_msg)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                            }
                        }).create();

                ad.show();

            }
        }

    }

    /**
     * Asks for any openable document through the storage access framework; the same settings are
     * built inline for the missing-file reload dialog.
     */
    private Intent makeIntentForFilePicker() {

        Intent intent = new Intent();

        intent.setType("*/*");
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only PICK_A_FILE with RESULT_OK changes data; a cancelled pick leaves docToRemove and
        // the list as they were.
        switch (requestCode) {
            case PICK_A_FILE:
                if (resultCode == Activity.RESULT_OK) {
                    // Get the Uri of the selected file

                    Uri uri = data.getData();
                    Log.d(TAG, "data: " + data.getDataString());
                    // URIs whose text contains the Drive storage authority cannot be turned into a
                    // file path, so the file is downloaded by ScaricaFileDaGoogleDrive, which
                    // inserts it itself.
                    if(uri.toString().contains("com.google.android.apps.docs.storage")) {
                        executeOnStartRefresh = false;
                        new ScaricaFileDaGoogleDrive().execute(uri);
                        return;
                    }

                    String path = null;
                    try {
                        // If resolving the path throws, the API 19 helper is tried; a null from
                        // that fallback ends the handling with no document created.
                        path = Utils.getPath(getActivity(), uri);
                    } catch (Exception e) {
                        e.printStackTrace();
                        path = Utils.getRealPathFromURI_API19(getActivity(), uri);
                        if(path==null) {
                            return;
                        }
                    }

                    Log.d(TAG, " path: " + path);
                    File file = new File(path);
                    Log.d("MainActivity", "file.getName(): " + file.getName());
                    Log.d("MainActivity", "file.getPath(): " + file.getAbsoluteFile());
                    Log.d("MainActivity", "file.lastModified(): " + file.lastModified());
                    Log.d("MainActivity", "file.length(): " + file.length());

                    // A picked file is always stored as trashed, so it shows up in this list after
                    // the reload.
                    Documento doc = new Documento(file);
                    String mimetype = Utils.getMimeType(getActivity(), uri);
                    doc.setMimeType(mimetype);
                    doc.setCestinato(true);

                    // With docToRemove set, the missing document's id and its verified, signed and
                    // marked flags are copied, so the update replaces the file behind the existing
                    // record.
                    if (docToRemove == null) {
                        actionOnDb = "inserisciDocumento";
                    } else {
                        actionOnDb = "aggiornaCestinato";
                        doc.setId(docToRemove.getId());
                        doc.setVerificato(docToRemove.isVerificato());
                        doc.setFirmato(docToRemove.isFirmato());
                        doc.setMarcato(docToRemove.isMarcato());
                    }
                    doc.setUserId(userId);
                    new EseguiOperazioniSuDB(doc).execute();
                }
                break;
            // Redraws the current in-memory list without a database round trip.
            case RESULT_CHOOSER_INTENT:

                Log.d(TAG, "RESULT_CHOOSER_INTENT: REFRESH LISTITEM");
                executeOnStartRefresh = false;
                setupRecyclerView((RecyclerView) recyclerView, cestinati);

        }
    }

    /**
     * Collects the ids in list order, for example documents with ids 4 and 9 give [4, 9]; an empty
     * list gives an empty result and a null list throws.
     */
    public ArrayList<Integer> recuperaICestinati(ArrayList<Documento> cestinati) {

        ArrayList<Integer> cest = new ArrayList<>();
        for (Documento doc : cestinati) {
            cest.add(doc.getId());
        }
        return cest;
    }

    /**
     * Runs one database operation on a background thread and refreshes the list on the UI thread.
     * The constructor chosen decides which input is filled: doc for single-document operations,
     * daEliminare for "eliminaDocumenti".
     */
    public class EseguiOperazioniSuDB extends AsyncTask<User, Object, User> {

        /**
         * Set by the user lookup when the stored password could not be decoded; onPostExecute then
         * shows an error and skips the redraw.
         */
        boolean erroreDecodifica = false;
        // The operation as actionOnDb stood when this task was created.
        String azione = actionOnDb;
        Documento doc;
        ArrayList<Integer> daEliminare;
        /**
         * A new helper is opened in each run, on the background thread.
         */
        DatabaseHelper db = null;

        public EseguiOperazioniSuDB(Documento doc) {
            this.doc = doc;
        }


        public EseguiOperazioniSuDB(ArrayList<Integer> daEliminare) {
            this.daEliminare = daEliminare;
        }

        public EseguiOperazioniSuDB() {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected User doInBackground(User... params) {


            // Every call in this class executes with no arguments, so user stays null and null is
            // returned.
            User user = null;
            if (params != null && params.length > 0) {
                user = params[0];
            }

            db = new DatabaseHelper(getActivity());
            // The operation is the one chosen when the task was created, even when another task
            // has set actionOnDb since. A value that matches no case leaves cestinati unchanged.
            switch (azione) {

                case "RecuperaCestinati":

                    Log.d(TAG, "EseguiOperazioniSuDB(): doInBackground(): RECUPERA_CESTINATI ");
                    cestinati = (ArrayList<Documento>) db.recuperaDocumentiCestinati(userId);
                    break;
                case "recuperaUtenteLoggato":

                    Log.d(TAG, "EseguiOperazioniSuDB(): doInBackground(): RECUPERA_UTENTE ");
                    // The key from the native call is passed to the decoding helper together with
                    // the user just loaded.
                    utenteLoggato = db.retrieveLoggedUser();
                    //quando recupero l'utente dalla pagina di login in ogni altra pagina rifaccio la decodifica della pwd
                    String key = LoginActivity.invokeNativeFunction();
                    Log.d(TAG, "invokeNativeFunction()");
                    erroreDecodifica = Utils.decodePwdIfNecessary(getActivity(), key, utenteLoggato);
                    username = utenteLoggato.getUsername();
                    break;
                case "selezionaTuttiICestinati":

                    Log.d(TAG, "EseguiOperazioniSuDB(): SELEZIONA_TUTTI_CESTINATI: ");
                    // The database flag is set for all trashed documents of the user, and
                    // selezionati below mirrors it in memory.
                    db.selezionaTuttiICestinati(checkall, userId);
                    cestinati = (ArrayList<Documento>) db.recuperaDocumentiCestinati(userId);
                    // Restore and delete both act on selezionati, so it is refilled here with the
                    // ids of every trashed document just reloaded, or emptied when the switch is
                    // turned off. Item clicks refill it through getElementSelected.
                    selezionati = checkall ? recuperaICestinati(cestinati) : new ArrayList<Integer>();
                    break;
                case "ripristinaTuttiICestinati":

                    Log.d(TAG, "EseguiOperazioniSuDB(): RIPRISTINA_TUTTI_CESTINATI: ");
                    // Passes the selected ids with false to aggiornaCestino, then reloads and
                    // empties the selection so the next action starts from nothing selected.
                    db.aggiornaCestino(selezionati, false);
                    cestinati = (ArrayList<Documento>) db.recuperaDocumentiCestinati(userId);
                    selezionati = new ArrayList<>();
                    break;
                case "rimuoviTuttiICestinati":

                    Log.d(TAG, "EseguiOperazioniSuDB(): RIMUOVI_TUTTI_CESTINATI: ");
                    // Permanently removes the selected ids, then reloads and empties the
                    // selection.
                    db.cancellaDocumenti(selezionati);
                    cestinati = (ArrayList<Documento>) db.recuperaDocumentiCestinati(userId);
                    selezionati = new ArrayList<>();
                    break;
                case "inserisciDocumento":

                    Log.d(TAG, "EseguiOperazioniSuDB(): INSERISCI_DOCUMENTO");
                    int docId = db.insertDocument(doc);
                    Log.d(TAG, "EseguiOperazioniSuDB(): INSERISCI_DOCUMENTO: name: " + doc.getNameDocument());
                    Log.d(TAG, "EseguiOperazioniSuDB(): INSERISCI_DOCUMENTO: path: " + doc.getPathDocument());
                    Log.d(TAG, "EseguiOperazioniSuDB(): INSERISCI_DOCUMENTO: userId: " + doc.getUserId());
                    Log.d(TAG, "EseguiOperazioniSuDB(): INSERISCI_DOCUMENTO: docId: " + docId);
                    // A non-positive id means the insert was refused; the operation is renamed so
                    // onPostExecute shows the "file already present" dialog, and cestinati keeps
                    // its previous contents.
                    if (docId > 0) {
                        doc.setId(docId);
                        cestinati = (ArrayList<Documento>) db.recuperaDocumentiCestinati(userId);
                        Log.d(TAG, "EseguiOperazioniSuDB(): INSERISCI_DOCUMENTO: listaDaFirmareLocali.size(): " + cestinati.size());
                    } else {
                        azione = "erroreFilePresente";
                    }
                    break;
                case "aggiornaCestinato":

                    Log.d(TAG, "EseguiOperazioniSuDB(): AGGIORNA_CESTINATO");
                    db.updateDocument(doc);
                    cestinati = (ArrayList<Documento>) db.recuperaDocumentiCestinati(userId);
                    break;
                case "eliminaDocumento":

                    Log.d(TAG, "EseguiOperazioniSuDB(): ELIMINA_DOCUMENTO");
                    // Only the id and signed flag of doc are set by the caller for this operation.
                    db.cancellaDocumento(doc, 0, null, null);
                    cestinati = (ArrayList<Documento>) db.recuperaDocumentiCestinati(userId);
                    break;
                case "eliminaDocumenti":

                    Log.d(TAG, "EseguiOperazioniSuDB(): doInBackground(): ELIMINA_DOCUMENTI ");
                    db.cancellaDocumenti(daEliminare);
                    cestinati = (ArrayList<Documento>) db.recuperaDocumentiCestinati(userId);
                    break;
                case "deselezionaDocumento":

                    Log.d(TAG, "EseguiOperazioniSuDB(): AGGIORNA_CESTINATO");
                    // Same database call as "aggiornaCestinato"; a separate name keeps the
                    // deselection path distinct when reading the log.
                    db.updateDocument(doc);
                    cestinati = (ArrayList<Documento>) db.recuperaDocumentiCestinati(userId);
                    break;
            }

            return user;

        }

        @Override
        protected void onPostExecute(User user) {

            // A decoding error stops here, before any list redraw.
            if (erroreDecodifica) {
                Utils.Alert(getActivity(), getString(R.string.decodeErrorMsg), getString(R.string.serverErrorResponseTitle), true, R.mipmap.exclamation_point);
                return;
            }

            // The UI branch follows this task's own operation, captured when it was created.
            switch (azione) {
                // Redraws the unchanged list only after the user closes the dialog.
                case "erroreFilePresente":
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.attenzione_msg)
                            .setMessage(R.string.file_gia_presente_msg)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    setupRecyclerView((RecyclerView) recyclerView, cestinati);
                                    dialogInterface.dismiss();
                                }
                            }).setIcon(R.mipmap.exclamation_point).show();
                    break;
                // Select-all shows the restore and delete buttons only while the switch is on.
                case "selezionaTuttiICestinati":
                    if (checkall) {
                        layoutCestinatiBut.setVisibility(View.VISIBLE);
                    } else {
                        layoutCestinatiBut.setVisibility(View.GONE);
                    }
                    // prosegue: la lista viene comunque aggiornata
                case "RecuperaCestinati":
                case "eliminaDocumento":
                case "deselezionaDocumento":
                case "inserisciDocumento":
                case "aggiornaCestinato":
                case "eliminaDocumenti":
                case "ripristinaTuttiICestinati":
                case "rimuoviTuttiICestinati":

                    setupRecyclerView((RecyclerView) recyclerView, cestinati);

            }
        }

    }

    /**
     * Holds the views of one row from filedafirmare_list_content and the document bound to it;
     * mItem is replaced on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final TextView nameDoc;
        public final TextView sizeDoc;
        public final TextView lastModified;
        public final TextView localOrRemote;
        public final ImageView imageView;
        public ImageView fileNotFoundIcon;
        public ProgressBar loadingSpinner;
        public Documento mItem;
        public LinearLayout loading;

        public ViewHolder(View view) {
            super(view);
            Log.d(TAG, "ViewHolder() ");
            mView = view;
            imageView = (ImageView) view.findViewById(R.id.imageView);
            nameDoc = (TextView) view.findViewById(R.id.nameDoc);
            localOrRemote = (TextView) view.findViewById(R.id.localOrRemote);
            sizeDoc = (TextView) view.findViewById(R.id.sizeDoc);
            lastModified = (TextView) view.findViewById(R.id.lastModified);
            loadingSpinner = (ProgressBar) view.findViewById(R.id.loading_spinner);
            fileNotFoundIcon = (ImageView) view.findViewById(R.id.fileNotFoundIcon);
            loading = (LinearLayout) view.findViewById(R.id.loading);

        }

        @Override
        public String toString() {
            return super.toString() + " '" + nameDoc.getText() + "'";
        }
    }

    /**
     * Checks off the UI thread whether a row's file still exists and marks the document clickable
     * only then. A document without a path counts as clickable. Until the check ends the spinner
     * is shown and the row is not clickable.
     */
    private class CheckIfFileExists extends AsyncTask<Object, Object, Object> {

        private ViewHolder viewHolder;

        CheckIfFileExists(ViewHolder viewHolder) {
            this.viewHolder = viewHolder;
            if (viewHolder != null) {
                Log.d(TAG, "CheckIfFileExists(): viewHolder != null");
            } else {
                Log.d(TAG, "CheckIfFileExists(): viewHolder == null");
            }
        }

        @Override
        protected void onPreExecute() {
            viewHolder.loadingSpinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Clickable is cleared first, so a tap before the check ends is treated as a missing
            // file.
            viewHolder.mItem.setCliccable(false);
            if (viewHolder.mItem.getPathDocument() != null) {
                Log.d(TAG, "CheckIfFileExists(): onPreExecute() pathDocument: " + viewHolder.mItem.getPathDocument());
                File file = new File(viewHolder.mItem.getPathDocument());
                if (file.exists()) {
                    viewHolder.mItem.setCliccable(true);
                    Log.d(TAG, "CheckIfFileExists(doInBackground): il file " + viewHolder.mItem.getNameDocument() + "  esiste");
                } else {
                    Log.d(TAG, "CheckIfFileExists(doInBackground): il file " + viewHolder.mItem.getNameDocument() + " non esiste");
                }
            } else {
                viewHolder.mItem.setCliccable(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // A missing file keeps the loading area visible with the not-found icon in place of
            // the spinner.
            if (!viewHolder.mItem.isCliccable()) {
                viewHolder.loading.setVisibility(View.VISIBLE);
                viewHolder.loadingSpinner.setVisibility(View.GONE);
                viewHolder.fileNotFoundIcon.setVisibility(View.VISIBLE);
                viewHolder.mItem.setCliccable(false);
            } else {
                viewHolder.loading.setVisibility(View.GONE);
                viewHolder.loadingSpinner.setVisibility(View.INVISIBLE);

            }

        }
    }

    /**
     * Adapter over one list instance; the selection flags it toggles live on the Documento
     * objects, which are the same objects as in cestinati when built from that list.
     */
    public class SimpleItemRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {

        private List<Documento> documentos;

        public SimpleItemRecyclerViewAdapter(List<Documento> docs) {

            documentos = docs;
            // The constructor also sets the fragment's controls: an empty list hides the switch
            // and the buttons and shows the empty message.
            if (documentos != null && documentos.size() == 0) {

                checkSelectAll.setVisibility(View.GONE);
                noItemInListView.setVisibility(View.VISIBLE);
                noItemInListView.setText(getString(R.string.noCestinatiMsg));
                layoutCestinatiBut.setVisibility(View.GONE);
            } else {
                checkSelectAll.setVisibility(View.VISIBLE);
                noItemInListView.setVisibility(View.GONE);
                layoutCestinatiBut.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.filedafirmare_list_content, parent, false);
            Log.d(TAG, "onCreateViewHolder(): inflate view...");
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int posizione) {
            // Documents without a name show no text, and their clicks are ignored below.
            final Documento documentoDaPOS = documentos.get(posizione);
            holder.mItem = documentos.get(posizione);

            if (holder.mItem.getNameDocument() != null) {
                holder.nameDoc.setText(documentos.get(posizione).getNameDocument());
                holder.lastModified.setText(Utils.convertLongDateToStringDate(documentos.get(posizione).getDataUltimaModifica()));
                // Selected rows are drawn in a pink tint, all others in white.
                holder.mView.setBackgroundColor(holder.mItem.isSelected() ? 0xffefabab : Color.WHITE);

                if(documentos.get(posizione).isGoogleCloudDocument()) {
                    holder.localOrRemote.setText("locale_goole_drive");
                } else if (documentos.get(posizione).isRemoto()) {
                    holder.localOrRemote.setText("remoto");
                } else {
                    // The part of the path before the name is shown as the folder. For example,
                    // "/sdcard/Download/a.pdf" split on "a.pdf" gives "/sdcard/Download/". The name
                    // is quoted, so characters such as "(" or "[" are matched literally.
                    String[] pathDoc = holder.mItem.getPathDocument().split(Pattern.quote(holder.mItem.getNameDocument()));
                    holder.localOrRemote.setText(pathDoc[0]);
                }
                holder.sizeDoc.setText(String.valueOf(Utils.humanReadableByteCount(documentos.get(posizione).getSizeDocument())));
            }

            // A tap toggles selection only on a clickable row. A non-clickable row opens a dialog
            // that either reloads the file through the picker, keeping the record's id and flags
            // in docToRemove, or deletes the record.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "onBindViewHolder(): click intercettato");
                    if (holder.mItem.getNameDocument() != null) {
                        if (holder.mItem.isCliccable()) {
                            int count = toggleSelection(posizione);
                            Log.d(TAG, "onBindViewHolder(" + posizione + "): è un file locale");
                            // The button bar follows the selection count, for example from 1 to 0
                            // selected it is hidden.
                            if (count > 0) {
                                Log.d(TAG, " count " + count);
                                layoutCestinatiBut.setVisibility(View.VISIBLE);
                            } else {
                                Log.d(TAG, " count(else) " + count);
                                layoutCestinatiBut.setVisibility(View.GONE);
                            }
                            holder.mView.setBackgroundColor(holder.mItem.isSelected() ? 0xffefabab : Color.WHITE);

                            // Every toggle recomputes selezionati. A deselection is also written
                            // back through updateDocument and the list is redrawn; a selection
                            // stays in memory.
                            selezionati = getElementSelected();
                            if (!holder.mItem.isSelected()) {
                                actionOnDb = "deselezionaDocumento";
                                new EseguiOperazioniSuDB(holder.mItem).execute();
                            }
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.fileNotFoundTitle);
                            builder.setMessage(R.string.fileNotFoundMsg);
                            builder.setCancelable(true);
                            builder.setIcon(R.mipmap.exclamation_point);
                            builder.setPositiveButton(R.string.fileNotFoundButtonRicarica, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    Intent intent = new Intent();
                                    intent.setType("*/*");
                                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                                    docToRemove = new Documento();
                                    docToRemove.setId(holder.mItem.getId());
                                    docToRemove.setFirmato(holder.mItem.isFirmato());
                                    docToRemove.setMarcato(holder.mItem.isMarcato());
                                    docToRemove.setVerificato(holder.mItem.isVerificato());
                                    docToRemove.setUserId(userId);
                                    startPermissionStorageManagerListener(intent);
                                    dialogInterface.cancel();
                                }
                            });
                            builder.setNegativeButton(R.string.fileNotFoundButtonElimina, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // docTemp carries only the id and signed flag that the delete
                                    // call needs.
                                    actionOnDb = "eliminaDocumento";
                                    Documento docTemp = new Documento();
                                    docTemp.setId(holder.mItem.getId());
                                    docTemp.setFirmato(holder.mItem.isFirmato());

                                    new EseguiOperazioniSuDB(docTemp).execute();
                                    dialogInterface.cancel();
                                }
                            });

                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                }
            });

            // A new existence check starts on every bind, including each time a row is recycled
            // for another position.
            new CheckIfFileExists(holder).execute(documentoDaPOS);
        }


        /**
         * Clears the selected flag on every document of this adapter without touching the database
         * or redrawing.
         */
        private void clearSelection() {
            for (Documento d : documentos) {
                if (d.isSelected()) {
                    d.setSelected(false);
                }
            }
        }

        private int getCountSelected() {
            int count = 0;
            for (Documento d : documentos) {
                if (d.isSelected()) {
                    // The increment sits inside the log call, so changing that call changes the
                    // returned count.
                    Log.d(TAG, "getCountSelected(" + d.getNameDocument() + "): " + (++count));
                }
            }
            return count;
        }

        /**
         * Flips one document's flag and returns the total selected, for example with two already
         * selected, selecting a third returns 3.
         */
        private int toggleSelection(int pos) {
            if (documentos.get(pos).isSelected()) {
                documentos.get(pos).setSelected(false);
            } else {
                documentos.get(pos).setSelected(true);
            }
            return getCountSelected();
        }

        /**
         * Returns the ids of selected documents in list order; this list becomes selezionati after
         * each tap.
         */
        private ArrayList<Integer> getElementSelected() {
            ArrayList<Integer> elementi = new ArrayList<>();
            for (Documento d : documentos) {
                if (d.isSelected()) {
                    Log.d(TAG, "getElementSelected(): " + d.getNameDocument());
                    elementi.add(d.getId());
                }
            }
            return elementi;
        }

        @Override
        public int getItemCount() {
            return documentos.size();
        }

    }

    /**
     * Scarica un file da Google Drive e lo aggiunge ai documenti cestinati.
     */
    private class ScaricaFileDaGoogleDrive extends AsyncTask<Uri, Object, Documento> {

        /**
         * Created when the task is constructed, so the fragment must be attached to an activity at
         * that point.
         */
        ProgressDialog pDialogM = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            pDialogM.setMessage(getString(R.string.downloadMsg));
            if (pDialogM != null && !pDialogM.isShowing()) {
                pDialogM.show();
            }
        }

        @Override
        protected Documento doInBackground(Uri... uris) {
            Documento doc;
            try {
                // The username comes from the fragment first, then its loaded user, then
                // MainActivity's static user; with none available an empty Documento is returned
                // and inserted.
                if (username != null) {
                    doc = Utils.getAttachmentsFromGoogleDrive(getActivity(), uris[0], username);
                } else if (utenteLoggato != null) {
                    doc = Utils.getAttachmentsFromGoogleDrive(getActivity(), uris[0], utenteLoggato.getUsername());
                } else if (MainActivity.utenteLoggato != null) {
                    doc = Utils.getAttachmentsFromGoogleDrive(getActivity(), uris[0], MainActivity.utenteLoggato.getUsername());
                } else {
                    doc = new Documento();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }


            return doc;
        }

        @Override
        protected void onPostExecute(Documento doc) {
            Log.d(TAG, "ScaricaFileDaGoogleDrive.onPostExecute()");
            if (pDialogM != null && pDialogM.isShowing()) {
                pDialogM.dismiss();
            }
            if (doc == null) {
                Log.d(TAG, "ScaricaFileDaGoogleDrive.onPostExecute(): doc == null");
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.not_file_retrieved_title));
                builder.setMessage(getString(R.string.not_file_retrieved_msg));
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                Log.d(TAG, "ScaricaFileDaGoogleDrive.onPostExecute(): doc != null");
                doc.setGoogleCloudDocument(true);
                // Trashed and of this user, as a picked local file, so it appears in this list.
                doc.setCestinato(true);
                doc.setUserId(userId);
                // The insert runs as a new database task, which also reloads and redraws the list.
                actionOnDb = "inserisciDocumento";
                new EseguiOperazioniSuDB(doc).execute();
            }
        }
    }

}
