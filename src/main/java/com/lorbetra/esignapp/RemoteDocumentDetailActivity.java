/*
 * Shows a remote document one page at a time. Each page is fetched from the server as its own
 * single-page PDF file and cached in the user's tmp folder, then rendered with PdfRenderer into a
 * bitmap in an ImageView that can be dragged and pinch-zoomed. The page index indicePagina sets
 * both the cache file name and the page requested. The Previous and Next buttons, onStart and the
 * database task all request pages through requestHttpManager, and responseHttpManager either
 * renders the answer or steps the index back when no PDF comes back. Credentials come from the
 * intent extras, or from the logged user that EseguiOperazioniSuDB loads before the first request.
 * The action button downloads the whole document, and going back deletes the page cache.
 */
package com.lorbetra.esignapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorbetra.esignapp.database.DatabaseHelper;
import com.lorbetra.esignapp.entity.Cert;
import com.lorbetra.esignapp.entity.Documento;
import com.lorbetra.esignapp.entity.User;
import com.lorbetra.esignapp.http.RequestHttpManager;
import com.lorbetra.esignapp.http.ResponseHttpManager;
import com.lorbetra.esignapp.utility.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

/**
 * Shows a page-by-page preview of a remote document.
 */
public class RemoteDocumentDetailActivity extends AppCompatActivity implements View.OnClickListener{

    public static final String ARG_ITEM_ID = "item_id";
    public static String TAG ="RemoteDocumentDetail";
    /**
     * Selects the work EseguiOperazioniSuDB does. Only "recuperaUtenteLoggato" is handled, which
     * loads the logged user; any other value makes the task do nothing.
     */
    private String actionOnDb;
    private User utenteLoggato;
    /**
     * Credentials sent with every preview and download request. They come from the intent extras
     * or are filled in by EseguiOperazioniSuDB, and onStart waits until both are set.
     */
    private String typeDocument,username,password;
    private String typeOfFile;
    private Documento mItem;
    /**
     * dirPath is the per-user tmp folder that holds the cached page files and is deleted on back;
     * fileName is the cache path of the page last requested or rendered.
     */
    private String dirPath,fileName;
    private ResponseHttpManager responseHttpManager;
    private RequestHttpManager requestHttpManager;
    /**
     * Target of the full-document download started by the action button: the user's Downloads
     * folder, with the file named after the document.
     */
    private String localPathDownload;

    /**
     * Shown from onCreate until the first preview response or error dismisses it.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Overlay shown while a page or the full document is being fetched.
     */
    private RelativeLayout progressBar;

    /**
     * Decides which rotation animateFAB plays next; it starts false, so the first toggle rotates
     * forward.
     */
    private Boolean isFabOpen = false;
    private Animation fab_open,fab_close,rotate_forward,rotate_backward;
    View.OnClickListener mOnClickListener;
    private FloatingActionButton actionButton;

    /**
     * Descriptor, renderer and open page for the current single-page file; chiudiPdf releases them
     * before another file is opened and when the activity is destroyed.
     */
    private ParcelFileDescriptor parcelFileDescriptor;
    private ImageView mImageView;
    private PdfRenderer pdfRenderer;
    private PdfRenderer.Page mCurrentPage;
    private Button mButtonPrevious,mButtonNext;
    private File previewSinglePage;
    /**
     * Zero-based index of the page on screen. It is the prefix of the cache file name and the page
     * number sent to the server, and it is stepped back whenever a page request yields no PDF.
     */
    private int indicePagina=0;
    /**
     * Server folder of the document: "firmati" when it is signed, "daFirmare" otherwise. It is set
     * in onCreate and passed with each request.
     */
    private String folder=null;

    private static final String STATE_CURRENT_PAGE_INDEX = "current_page_index";

    /**
     * matrix is the transform drawn on the image; savedMatrix holds it at the start of a drag or
     * pinch, so each move is applied to that snapshot and never accumulates.
     */
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();

    // We can be in one of these 3 states
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    /**
     * Current gesture: DRAG after the first finger goes down, ZOOM after a second finger lands
     * more than 5 pixels away, NONE after any finger lifts.
     */
    int mode = NONE;

    // Remember some things for zooming
    PointF start = new PointF();
    PointF mid = new PointF();
    /**
     * Finger distance when the pinch began; every move's scale is measured against it.
     */
    float oldDist = 1f;

    private byte[] imagePreview;

    /**
     * The minimum zoom level allowed.
     */
    private static final float MIN_ZOOM = 1f,MAX_ZOOM = 1f;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_detail_old);


        actionButton = (FloatingActionButton) findViewById(R.id.actionButton);
        mImageView = (ImageView) findViewById(R.id.image);
        mButtonPrevious = (Button) findViewById(R.id.previous);
        mButtonNext = (Button) findViewById(R.id.next);
        matrix = new Matrix();
        savedMatrix = new Matrix();
        start = new PointF();
        mid = new PointF();

        progressBar = (RelativeLayout) findViewById(R.id.progressBar);
        // Pans and pinch-zooms the page image by building a Matrix from the gesture, always
        // relative to the snapshot taken when the gesture started.
        mImageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d(TAG, "onTouch(): START");
                ImageView view = (ImageView) v;
                // setImageMatrix only affects drawing in MATRIX scale type, so the view is
                // switched to it on touch.
                view.setScaleType(ImageView.ScaleType.MATRIX);
                dumpEvent(event);

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d(TAG, "onTouch(): CASE ACTION_DOWN");
                        savedMatrix.set(matrix);
                        start.set(event.getX(), event.getY());
                        Log.d(TAG, "mode=DRAG");
                        mode = DRAG;
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.d(TAG, "onTouch(): CASE ACTION_UP");
                    // ACTION_UP reaches here by falling through, so lifting any finger ends the
                    // gesture; after a pinch, dragging only resumes with a new first touch.
                    case MotionEvent.ACTION_POINTER_UP:
                        Log.d(TAG, "onTouch(): CASE ACTION_POINTER_UP");
                        mode = NONE;
                        Log.d(TAG, "mode=NONE");
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        Log.d(TAG, "onTouch(): CASE ACTION_POINTER_DOWN");
                        oldDist = spacing(event);
                        Log.d(TAG, "oldDist=" + oldDist);
                        // A spacing of 5 pixels or less is ignored, so the scale ratio is never
                        // taken against a near-zero distance.
                        if (oldDist > 5f) {
                            savedMatrix.set(matrix);
                            midPoint(mid, event);
                            mode = ZOOM;
                            Log.d(TAG, "mode=ZOOM");
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:

                        if (mode == DRAG) {
                            Log.d(TAG, "onTouch(): CASE ACTION_MOVE: DRAG");
                            // The offset is the total movement since the touch started, applied to
                            // the saved matrix. For example, a finger going from (100,100) to
                            // (130,90) translates by (30,-10), however many moves came in between.
                            matrix.set(savedMatrix);
                            matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                        } else if (mode == ZOOM) {
                            Log.d(TAG, "onTouch(): CASE ACTION_MOVE: ZOOM");
                            float newDist = spacing(event);
                            Log.d(TAG, "newDist=" + newDist);
                            if (newDist > 5f) {
                                matrix.set(savedMatrix);
                                // For example, fingers 50 pixels apart at the start and 100 now
                                // give a scale of 2, doubling the image around the midpoint saved
                                // at pinch start.
                                float scale = newDist / oldDist;
                                matrix.postScale(scale, scale, mid.x, mid.y);
                            }
                        }
                        break;
                }

                view.setImageMatrix(matrix);

                // Returning true consumes the event, so the view keeps receiving the rest of the
                // gesture.
                return true;
            }
        });
        /*Scroll to previous page*/
        mButtonPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressBar.setVisibility(View.VISIBLE);


                // Stepping below zero is undone and hides Previous. At page 0 the index goes to
                // -1, is reset to 0, and page 0 is shown again. Going from 1 to 0 leaves Previous
                // visible until it is pressed once more.
                indicePagina--;
                if (indicePagina < 0) {
                    indicePagina = 0;
                    mButtonPrevious.setVisibility(View.INVISIBLE);


                } else {
                    mButtonPrevious.setVisibility(View.VISIBLE);
                }
                // Next becomes visible because moving back always leaves a later page.
                mButtonNext.setVisibility(View.VISIBLE);

                // The cache path is the tmp folder plus the index prefixed to the document name,
                // so index 2 of contratto.pdf is tmp/2contratto.pdf. A cached page is rendered
                // without contacting the server.
                fileName = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/" + username + "/tmp/" +indicePagina+ MainActivity.listaSelezionati.get(0).getNameDocument();

                if (!new File(fileName).exists()) {
                    requestHttpManager.filePreview(responseHttpManager, fileName,folder,MainActivity.listaSelezionati.get(0).getNameDocument(),String.valueOf(indicePagina), username, password);
                } else {
                    initRenderFile(fileName);
                }

                Log.d(TAG,"mButtonPrevious.setOnClickListener(): indicePagina: " + indicePagina);
            }
        });


        mButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressBar.setVisibility(View.VISIBLE);
                // The index advances before the request; if the server has no such page, the
                // response handler steps it back and hides Next.
                indicePagina++;


                fileName = Environment.getExternalStorageDirectory()+ "/" + getString(R.string.app_name) + "/" + username + "/tmp/" +indicePagina+ MainActivity.listaSelezionati.get(0).getNameDocument();

                // Previous becomes visible because moving forward always leaves an earlier page.
                mButtonPrevious.setVisibility(View.VISIBLE);
                if (!new File(fileName).exists()) {

                    requestHttpManager.filePreview(responseHttpManager, fileName,folder,MainActivity.listaSelezionati.get(0).getNameDocument(),String.valueOf(indicePagina), username, password);
                }
                else{
                    initRenderFile(fileName);
                }
            }
        });

        if (null != savedInstanceState) {
            savedInstanceState.getInt(STATE_CURRENT_PAGE_INDEX, 0);
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.detail_toolbar);
        setSupportActionBar(toolbar);

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Log.d(TAG,"toolbar.setNavigationOnClickListener(): onClick");
                onBackPressed();
            }
        });

        // This blocking dialog stays up until the first preview response or error dismisses it.
        if(progressDialog == null)
        {
            progressDialog = new ProgressDialog(RemoteDocumentDetailActivity.this);
        }
        progressDialog.setMessage(RemoteDocumentDetailActivity.this.getString(R.string.downloadMsg));
        progressDialog.setTitle(getString(R.string.app_name));
        progressDialog.show();


        requestHttpManager = new RequestHttpManager(this);



        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getExtras() != null) {
                typeDocument = intent.getExtras().getString("typeDocument");
                // The document comes from the first entry of MainActivity's selection list, not
                // from the intent, so that list must be non-empty when the activity starts.
                mItem = MainActivity.listaSelezionati.get(0);

                actionBar.setTitle(mItem.getNameDocument());

                username = intent.getExtras().getString("username");
                password = intent.getExtras().getString("password");

                if (username != null) {
                    // forceMkdir creates the tmp folder and any missing parents so page files can
                    // be saved there; a failure is only logged.
                    dirPath = Environment.getExternalStorageDirectory() + "/" + this.getString(R.string.app_name) + "/" +username+"/tmp";
                    localPathDownload = Environment.getExternalStorageDirectory() + "/" + this.getString(R.string.app_name) + "/" +username+"/Downloads/"+ mItem.getNameDocument();
                    try {
                        FileUtils.forceMkdir(new File(dirPath));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
        }

        // If the intent did not carry both credentials, the logged user is loaded from the
        // database; that task sends the first page request when it finishes.
        if (username == null || password == null) {
            actionOnDb = "recuperaUtenteLoggato";
            new EseguiOperazioniSuDB().execute(new Documento[0]);
        }

        // The first page has no predecessor, so Previous starts hidden.
        mButtonPrevious.setVisibility(View.INVISIBLE);
        if(MainActivity.listaSelezionati.get(0).isFirmato()){
            folder = "firmati";}
        else{
            folder = "daFirmare";
        }

        mOnClickListener = new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Log.d(TAG,"mOnClickListener()");
                animateFAB();

            }
        };

        fab_open = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.fab_open);
        fab_close = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.fab_close);
        rotate_forward = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.rotate_forward);
        rotate_backward = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.rotate_backward);

        // The activity's own onClick handles the action button and starts the full download.
        actionButton.setOnClickListener(this);

        typeOfFile = Utils.getExtension(mItem.getNameDocument());



        // Handles both request kinds by name: "requestfilePreview" answers a page request and
        // "requestGetFile" answers a full download.
        responseHttpManager = new ResponseHttpManager(){
            @Override
            public void onSuccess(final Object risposta, String requestName, String folder) {
                switch (requestName){
                    case "requestfilePreview":
                        RemoteDocumentDetailActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null){
                                    if(progressDialog.isShowing()){
                                        progressDialog.dismiss();
                                    }
                                }
                            }
                        });
                        String rispostaPreview = (String) risposta;
                        // A response containing "pdf" is taken as the path of the saved page file
                        // and rendered; any other text is a message from the server.
                        if (rispostaPreview.contains("pdf")) {
                            initRenderFile(rispostaPreview);
                        } else {
                            // "non esiste" marks the end of the document. Next is hidden, the user
                            // is told the preview is finished, and the index returns to the last
                            // page that existed, which stays on screen.
                            if(rispostaPreview.contains("non esiste")){
                                        mButtonNext.setVisibility(View.INVISIBLE);
                                        progressBar.setVisibility(View.GONE);
                                        Toast.makeText(RemoteDocumentDetailActivity.this,getString(R.string.documentPreviewFinish),Toast.LENGTH_SHORT).show();
                                indicePagina--;
                            }else{
                                // Other messages are shown in an alert unless they contain
                                // "FAILURE"; either way, the index is stepped back to the page
                                // still shown.
                                if(!rispostaPreview.contains("FAILURE")) {
                                    Utils.Alert(RemoteDocumentDetailActivity.this, rispostaPreview, RemoteDocumentDetailActivity.this.getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
                                }
                                mButtonPrevious.setVisibility(View.INVISIBLE);
                                indicePagina--;
                            }
                        }
                        break;
                    case "requestGetFile":
                        RemoteDocumentDetailActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                        Log.d(TAG,"responseHttpManager() onSuccess(): response " + risposta);
                        // The toast names the document and the folder it was saved to, which is
                        // the parent of localPathDownload.
                        String text = RemoteDocumentDetailActivity.this.getString(R.string.downloadFolderMsg,mItem.getNameDocument(),new File(localPathDownload).getParent());
                        final Toast toast = Toast.makeText(RemoteDocumentDetailActivity.this,text,Toast.LENGTH_LONG);
                        RemoteDocumentDetailActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                               toast.show();
                            }
                        });
                        break;
                }
            }
            @Override
            public void onError(Object risposta, String requestName) {
                final String risp = (String) risposta;
                RemoteDocumentDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        if (progressDialog != null){
                            if(progressDialog.isShowing()){
                                progressDialog.dismiss();
                            }
                        }
                        // An error equal to the NoConnection string gets the dedicated
                        // no-connection alert; any other text is shown as a server error.
                        if(RemoteDocumentDetailActivity.this.getString(R.string.NoConnection).equals(risp)) {
                            Utils.AlertNoConnection(RemoteDocumentDetailActivity.this);
                        }else{
                            Utils.Alert(RemoteDocumentDetailActivity.this, risp, RemoteDocumentDetailActivity.this.getString(R.string.serverErrorResponseTitle), true, R.mipmap.exclamation_point);
                        }
                    }
                });
            }
        };
    }
    /**
     * Opens the given single-page file through convertFileInPdf and shows it. If opening throws,
     * an error alert appears and the index is stepped back to the page still on screen.
     */
    private void initRenderFile(String rispostaPreview) {
        previewSinglePage = new File(rispostaPreview);
        try {
            convertFileInPdf(previewSinglePage.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            Utils.Alert(RemoteDocumentDetailActivity.this, getString(R.string.errorDownloadPreview), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
            indicePagina--;
            return;
        }
        // Index 0 of this file, not indicePagina, because each cached file holds only its one
        // page.
        showPage(0);
        progressBar.setVisibility(View.GONE);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Each start requests the current index from the server, without checking the page cache
        // as the buttons do. While the credentials are still loaded from the database, that load
        // sends the first request once it is done.
        if (username == null || password == null) {
            return;
        }
        // Uses the same cache path format as the buttons, so a later press of Previous or Next
        // finds this page already cached.
        fileName = Environment.getExternalStorageDirectory()+ "/" + getString(R.string.app_name) + "/" + username + "/tmp/" +indicePagina+ MainActivity.listaSelezionati.get(0).getNameDocument();

        requestHttpManager.filePreview(responseHttpManager,fileName,folder,MainActivity.listaSelezionati.get(0).getNameDocument(),String.valueOf(indicePagina), username, password);

    }
    /**
     * Runs a database operation off the UI thread as chosen by actionOnDb. For
     * "recuperaUtenteLoggato" it fills in username and password and then requests the current
     * page, or closes the activity if the stored password cannot be decoded.
     */
    public class EseguiOperazioniSuDB extends AsyncTask<Documento, Object, Documento> {

        ProgressDialog pDialogM = null;
        DatabaseHelper db = null;
        boolean erroreDecodifica = false;
        ArrayList<Cert> listaCertificati;


        @Override
        protected void onPreExecute() {

            Log.d(TAG,"EseguiOperazioniSuDB: actionOnDb: " + actionOnDb);
            // The helper is created here on the UI thread, before doInBackground uses it.
            db = new DatabaseHelper(RemoteDocumentDetailActivity.this);
            pDialogM = new ProgressDialog(RemoteDocumentDetailActivity.this);
            if (pDialogM != null) {
                if (!pDialogM.isShowing()) {
                    pDialogM.setMessage(RemoteDocumentDetailActivity.this.getString(R.string.caricamentoMsg));
                    RemoteDocumentDetailActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            pDialogM.show();
                        }
                    });
                }
            }
        }



        @Override
        protected Documento doInBackground(Documento... params) {
            // -1 means no known operation, so nothing runs and onPostExecute sees the credentials
            // unchanged.
            int operazioni = -1;
            switch (actionOnDb) {
                case "recuperaUtenteLoggato":
                    operazioni = 0;
                    break;
            }


            switch (operazioni) {
                case 0:
                    utenteLoggato = db.retrieveLoggedUser();
                    // decodePwdIfNecessary reports failure through its return value, which
                    // onPostExecute checks before using the credentials.
                    erroreDecodifica = Utils.decodePwdIfNecessary(RemoteDocumentDetailActivity.this.getApplicationContext(),LoginActivity.invokeNativeFunction(), utenteLoggato);
                    // These fields are read in onPostExecute, which AsyncTask runs on the UI
                    // thread after this method returns.
                    username = utenteLoggato.getUsername();
                    password = utenteLoggato.getPassword();
                    break;
            }

            // null is returned; the task passes its results through the activity fields.
            return null;
        }

        @Override
        protected void onPostExecute(Documento result) {
            if (pDialogM != null) {
                if (pDialogM.isShowing()) {
                    pDialogM.dismiss();
                }
            }



            // A decoding failure ends the activity after the alert, so no page is requested.
            if(erroreDecodifica){
                Utils.Alert(RemoteDocumentDetailActivity.this, RemoteDocumentDetailActivity.this.getString(R.string.decodeErrorMsg), RemoteDocumentDetailActivity.this.getString(R.string.serverErrorResponseTitle), true, R.mipmap.exclamation_point);
                RemoteDocumentDetailActivity.this.finish();
            }else {
               // Repeats the path setup from onCreate, which was skipped when the intent had no
               // username, then requests the current page.
               if(username != null){
                   dirPath = Environment.getExternalStorageDirectory() + "/" + RemoteDocumentDetailActivity.this.getString(R.string.app_name) + "/" +username+"/tmp";
                   localPathDownload = Environment.getExternalStorageDirectory() + "/" + RemoteDocumentDetailActivity.this.getString(R.string.app_name) + "/" +username+"/Downloads/"+ mItem.getNameDocument();
                   try {
                       FileUtils.forceMkdir(new File(dirPath));
                   } catch (IOException e) {
                       e.printStackTrace();
                   }
                   fileName = Environment.getExternalStorageDirectory()+ "/" + getString(R.string.app_name) + "/" + username + "/tmp/" +indicePagina+ MainActivity.listaSelezionati.get(0).getNameDocument();
                   requestHttpManager.filePreview(responseHttpManager,fileName,folder,MainActivity.listaSelezionati.get(0).getNameDocument(),String.valueOf(indicePagina), username, password);

               }
            }
        }
    }

    /**
     * Opens and at once closes a stream on the file, only logging a FileNotFoundException, then
     * hands the path to renderPDF. An IOException from renderPDF propagates to initRenderFile.
     */
    public void convertFileInPdf(String rispostaPreview) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        BufferedInputStream bufferedInputStream = null;
        try {
            bufferedInputStream = new BufferedInputStream(new FileInputStream(rispostaPreview));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (bufferedInputStream != null) {
            bufferedInputStream.close();
        }

        Log.d(TAG,"convertFileInPdf(pdf)");
        renderPDF(rispostaPreview);


    }
    public void renderPDF(String rispostaPreview) throws IOException {
        Log.d(TAG, "renderPDF(" + rispostaPreview + ")");
        // PdfRenderer needs a seekable descriptor. The descriptor and renderer are kept in fields
        // because pages are opened from them later in showPage; the previous page's are closed
        // first.
        chiudiPdf();
        // Opening the descriptor throws if the file is missing, and the PdfRenderer constructor
        // throws on a file that is not a readable PDF; both reach the handler in initRenderFile.
        parcelFileDescriptor = ParcelFileDescriptor.open(new File(rispostaPreview), ParcelFileDescriptor.MODE_READ_WRITE);
        Log.d(TAG, "renderPDF(" + rispostaPreview + ")" + ": parcelFileDescriptor open");
        pdfRenderer = new PdfRenderer(parcelFileDescriptor);

    }
    /** Closes the open page, the renderer and its descriptor, if any. */
    private void chiudiPdf() throws IOException {
        // The page is closed before its renderer, as PdfRenderer requires. The fields are nulled,
        // so a second call, such as from onDestroy after a render, does nothing.
        if (mCurrentPage != null) {
            mCurrentPage.close();
            mCurrentPage = null;
        }
        if (pdfRenderer != null) {
            pdfRenderer.close();
            pdfRenderer = null;
            parcelFileDescriptor.close();
        }
    }

    /**
     * Releases the renderer and its descriptor; a close failure is only logged, so destruction
     * continues.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            chiudiPdf();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void updateUi() {
        Log.d(TAG,"updateUi()");
        int index = mCurrentPage.getIndex();
        int pageCount = pdfRenderer.getPageCount();
    }

    /**
     * Renders page index of the open renderer into a new ARGB bitmap and shows it; an index past
     * the last page leaves the current image as it is. Page size is given in PDF points, so an A4
     * page of 595 by 842 points gives a 595 by 842 pixel bitmap whatever the screen density.
     */
    private void showPage(int index) {

        Log.d(TAG, "showPage("+index+")");

        if (pdfRenderer.getPageCount() <= index) {
            return;
        }
        // Close the current page before opening another one.
        if (mCurrentPage != null) {
            mCurrentPage.close();
        }

        // Use `openPage` to open a specific page in PDF.
        mCurrentPage = pdfRenderer.openPage(index);


        // Important: the destination bitmap must be ARGB (not RGB).
        Bitmap bitmap = Bitmap.createBitmap(mCurrentPage.getWidth(), mCurrentPage.getHeight(), Bitmap.Config.ARGB_8888);

        // Here, we render the page onto the Bitmap.
        // To render a portion of the page, use the second and third parameter. Pass nulls to get the default result.
        // Pass either RENDER_MODE_FOR_DISPLAY or RENDER_MODE_FOR_PRINT for the last parameter.
        mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

        // Display the page
        mImageView.setImageBitmap(bitmap);
        updateUi();
    }

    /**
     * Alternates the action button between the forward and backward rotation animations, flipping
     * isFabOpen on each call.
     */
    public void animateFAB(){
        if(isFabOpen){
            actionButton.startAnimation(rotate_backward);
            isFabOpen = false;
            Log.d(TAG,"close");
        } else {
            actionButton.startAnimation(rotate_forward);
            isFabOpen = true;
            Log.d(TAG,"open");
        }
    }


    /**
     * The Up item navigates back to MainActivity; other items get the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // This ID represents the Home or Up button.
            navigateUpTo(new Intent(this, MainActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles clicks for views that use the activity as their listener. The action button starts
     * downloading the whole document to localPathDownload, and the answer arrives as
     * "requestGetFile".
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        Log.d(TAG,"onClick("+id+")");
        switch (id) {
            case R.id.actionButton: {
                progressBar.setVisibility(View.VISIBLE);
                requestHttpManager.getFile(responseHttpManager,localPathDownload,mItem.getNameDocument(),folder,username,password);
                Log.d(TAG,"onClick("+id+"): " + "actionButton");
                break;
            }
            case R.id.marcaButton: {
                Snackbar.make(v, "Marca il documento", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                Log.d(TAG,"onClick("+id+"): " + "marcaButton");
                break;
            }
            case R.id.firmaButton: {
                Snackbar.make(v, "Firma il documento", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                Log.d(TAG,"onClick("+id+"): " + "firmaButton");
                break;
            }
            case R.id.verificaButton: {
                Snackbar.make(v, "Verifica il documento", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                Log.d(TAG,"onClick("+id+"): " + "verificaButton");
                break;
            }
            case R.id.previous: {
                showPage(0);
                break;
            }
            case R.id.next: {
                showPage(0);
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Deleting the tmp folder drops every cached page for this user, so the next viewing
            // fetches pages again; the empty folder is recreated for later saves. Failures are
            // only logged, and back navigation still happens.
            FileUtils.deleteDirectory(new File(dirPath));
            File mydir = new File(dirPath);
            if(!mydir.exists()) {
                mydir.mkdir();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onBackPressed();
    }

    /** Show an event in the LogCat view, for debugging */
    private void dumpEvent(MotionEvent event) {
        // Logs the action name; for pointer down or up it also logs the pointer index taken from
        // the high bits, then the id and coordinates of each pointer.
        Log.d(TAG,"dumpEvent(): START");
        String names[] = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" ,
                "POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
        StringBuilder sb = new StringBuilder();
        int action = event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        // names is indexed by the masked action code; for example, ACTION_POINTER_DOWN is 5.
        sb.append("event ACTION_" ).append(names[actionCode]);
        if (actionCode == MotionEvent.ACTION_POINTER_DOWN
                || actionCode == MotionEvent.ACTION_POINTER_UP) {
            // For a second finger landing, getAction() is 0x105: masking gives 5, which is
            // POINTER_DOWN, and shifting right by ACTION_POINTER_ID_SHIFT, which is 8, gives 1.
            sb.append("(pid " ).append(action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
            sb.append(")" );
        }
        sb.append("[" );
        for (int i = 0; i < event.getPointerCount(); i++) {
            sb.append("#" ).append(i);
            sb.append("(pid " ).append(event.getPointerId(i));
            sb.append(")=" ).append((int) event.getX(i));
            sb.append("," ).append((int) event.getY(i));
            // The separator goes only between entries, so two pointers log as [#0(pid
            // 0)=10,20;#1(pid 1)=30,40].
            if (i + 1 < event.getPointerCount())
                sb.append(";" );
        }
        sb.append("]" );
        Log.d("Touch Events ---------" , sb.toString());
    }
    /** Determine the space between the first two fingers */
    private float spacing(MotionEvent event) {
        // Euclidean distance between pointers 0 and 1; for example, (100,200) and (130,240) are 50
        // apart. It is only called on a second finger down or a move in ZOOM mode, so two pointers
        // are always present.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    /** Calculate the mid point of the first two fingers */
    private void midPoint(PointF point, MotionEvent event) {
        // Averages the first two pointers; (100,200) and (130,240) give (115,220), which becomes
        // the pivot for scaling.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }


}
