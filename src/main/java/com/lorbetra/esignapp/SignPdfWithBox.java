/*
 * Lets the user place a seal image over a PDF page and then requests a PAdES signature, through
 * the ADT session API, for the files imported from MainActivity.listaSelezionati. On creation,
 * EseguiOperazioniSuDB runs in caricaConfigurazioneFirma mode: off the UI thread it opens the ADT
 * storage and a session, then imports each selected file into the shared ADTPDFView. The floating
 * buttons switch into box placement, where touch, pinch and drag update SignBoxPoints and the
 * fields widthPoint and heightPoint; makePAdESSignature turns those into page points. The
 * completion callback exports each signed file and updates the matching Documento. It then reruns
 * the task to write the database before returning to MainActivity.
 */
package com.lorbetra.esignapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorbetra.esignapp.configurations.ConfigurationFileClass;
import com.lorbetra.esignapp.database.DatabaseHelper;
import com.lorbetra.esignapp.entity.CustomException;
import com.lorbetra.esignapp.entity.Documento;
import com.lorbetra.esignapp.entity.EsitoErroreFirma;
import com.lorbetra.esignapp.signedBoxUtilityClass.MoveGestureDetector;
import com.lorbetra.esignapp.signedBoxUtilityClass.RotateGestureDetector;
import com.lorbetra.esignapp.signedBoxUtilityClass.SignBoxPoints;
import com.lorbetra.esignapp.utility.Utils;

import it.aruba.adt.ADTDocument;
import it.aruba.adt.ADTSession;
import it.aruba.adt.ADTStorage;
import it.aruba.adt.arss.signature.ADTSignatureInfo;
import it.aruba.adt.arss.signature.ADTSignatureLocation;
import it.aruba.adt.arss.signature.pades.ADTPAdESSignatureCompletionListener;
import it.aruba.adt.arss.signature.pades.ADTPAdESSignatureParameters;
import it.aruba.adt.arss.signature.pades.ADTPAdESSignatureResult;
import it.aruba.adt.ui.pdf.ADTPDFView;
import it.aruba.adt.ui.pdf.ADTPDFViewSignatureTapListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

public class SignPdfWithBox extends AppCompatActivity
        implements ADTPAdESSignatureCompletionListener, ADTPDFViewSignatureTapListener, View.OnTouchListener, View.OnClickListener {

    public static String TAG = "SignPdfWithBox";
    /**
     * Intent extra key for the index, in MainActivity.listaSelezionati, of the document whose name
     * appears in the toolbar and in the progress messages.
     */
    public static final String ARG_ITEM_ID = "item_id";
    private static final String STATE_CURRENT_PAGE_INDEX = "current_page_index";
    /**
     * actionOnDb selects which branch EseguiOperazioniSuDB runs in each of its callbacks, so it
     * must be assigned before each execute(). pin, otherPassword, tsaUser and tsaPassword come
     * from the launching intent and go into the signature parameters; username also names the
     * output folder for signed files.
     */
    private String typeDocument, otherPassword, pin, tsaUser, tsaPassword, username, password, actionOnDb, typeOfFile;
    private ProgressDialog progressDialog;
    private ScaleGestureDetector mScaleDetector;
    /**
     * inLavorazione starts as the intent's item index, and onPAdESSignatureCompleted reuses it as
     * a running index into MainActivity.listaSelezionati. widthPoint is written by onTouch and
     * divides the horizontal box position in makePAdESSignature.
     */
    private int inLavorazione, pagePdfHeightPoint, widthPoint;
    /**
     * mScaleFactor scales the seal on screen; it starts at 0.5 and ScaleListener keeps it between
     * 0.1 and 1.0. The page point sizes are read when box placement starts; heightPoint is the
     * vertical counterpart of widthPoint, also written by onTouch.
     */
    private float mScaleFactor = .5f, pagePdfWidthPoint, heightPoint, altezzaActivity;

    private LinearLayout mLayoutPreview;
    /**
     * The image sizes are the seal bitmap's pixel size divided by screen density, before
     * mScaleFactor is applied; mRotationDegree is applied around the scaled image centre in
     * onTouch.
     */
    private float mRotationDegree = 0.f, mImageHeight, mImageWidth;
    /**
     * Running sums of MoveGestureDetector deltas in view pixels, taken by onTouch as the seal's
     * centre; cancelling a box does not reset them.
     */
    private float mFocusX = 0.f, mFocusY = 0.f;
    /**
     * Pixel height from the theme's actionBarSize, subtracted from the touched view's height in
     * onTouch.
     */
    private int actionBarHeight = 0;
    /**
     * toSelectArea is true while the seal box is on screen; actionButton uses it to decide whether
     * to tear the box down. When firmaGrafica is false, makePAdESSignature skips the box check and
     * the position fields.
     */
    private boolean firmaGrafica, toSelectArea = false;
    private ArrayList<EsitoErroreFirma> inErrore;
    /**
     * Filled by onPAdESSignatureCompleted and read by the inserisciFirmatoAggiornaDaFirmare step
     * of EseguiOperazioniSuDB, which also reads inErrore to build the error dialog.
     */
    private ArrayList<Documento> completati;
    private RelativeLayout relativelayout;
    private Documento mItem;
    private View recyclerView;
    View.OnClickListener mOnClickListener;
    private MoveGestureDetector mMoveDetector;
    /**
     * Seal bitmap at density-independent size; once it is set, makePAdESSignature sends a PNG copy
     * of it as the appearance image.
     */
    private Bitmap scaledLogo;
    private ImageView signBoxView;
    /**
     * Image matrix of signBoxView; onTouch rebuilds it from reset on every event, so scale,
     * rotation and translation never compound across events.
     */
    private Matrix matrix = new Matrix();
    /**
     * Box state shared between onTouch, which writes it, and makePAdESSignature, which reads it;
     * replaced by a new instance whenever the box is cancelled.
     */
    private SignBoxPoints signBoxPoints;
    /**
     * The ADT objects: the storage creates the session, the session holds the imported documents,
     * and the view shows one of them. They are closed session first, then storage.
     */
    private ADTPDFView m_oView = null;
    private ADTDocument m_oDocument = null;
    private ADTStorage m_oStorage = null;
    private ADTSession m_oSession = null;

    private Animation fab_open, fab_close, rotate_forward, rotate_backward;
    private FloatingActionButton actionButton, annullaButton, selectAreaButton, firmaButton;
    private CoordinatorLayout mainView;
    /**
     * Whether the three secondary buttons are expanded; only animateFAB flips it.
     */
    private Boolean isFabOpen = false;
    private int userId;
    /**
     * Adapter for the per-file failure list in the dialog shown after signing. Each row displays a
     * file name and its error, and tapping a row opens an alert with the same two values.
     */
    public class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SignPdfWithBox.ViewHolder> {

        private ArrayList<EsitoErroreFirma> listaEsiti;

        public SimpleItemRecyclerViewAdapter(ArrayList<EsitoErroreFirma> errori) {
            listaEsiti = errori;
            Log.d(TAG, "SimpleItemRecyclerViewAdapter(): setAdapter(this.listaEsiti.size(): " + this.listaEsiti.size()+ ")");
        }

        @Override
        public SignPdfWithBox.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows are inflated from list_esito without attaching to the parent, since
            // RecyclerView adds them itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_esito, parent, false);
            Log.d(TAG, "onCreateViewHolder(): inflate view...");
            return new SignPdfWithBox.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final SignPdfWithBox.ViewHolder holder, int position) {
            Log.d(TAG, "onBindViewHolder(): position: " + position);
            // The holder keeps its bound EsitoErroreFirma, so the click listener below reads the
            // row's current item at tap time even after the holder is recycled.
            holder.esito = listaEsiti.get(position);
            holder.error.setText(holder.esito.getErrore());
            holder.pathFile.setText(holder.esito.getPathFile());
            Log.d(TAG, "onBindViewHolder(): esito.getPathFile(): " + holder.esito.getPathFile());
            Log.d(TAG, "onBindViewHolder(): esito.getErrore(): " + holder.esito.getErrore());
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String msg = getString(R.string.signFileErrorMsg, holder.esito.getPathFile(), holder.esito.getErrore());
                    AlertDialog.Builder dlg;

                    // Html.fromHtml with a flags argument exists from API 24 (N); older devices
                    // use the one-argument form, which gives the legacy behaviour.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        dlg = new AlertDialog.Builder(SignPdfWithBox.this)
                                .setTitle(Html.fromHtml("<font color='#0565ff'>" + holder.esito.getPathFile() + "</font>&nbsp;non è stato firmato!", Html.FROM_HTML_MODE_LEGACY));
                        dlg.setMessage(Html.fromHtml("<font color='#f44336'>" + holder.esito.getErrore() + "</font>", Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        dlg = new AlertDialog.Builder(SignPdfWithBox.this)
                                .setTitle(Html.fromHtml("<font color='#0565ff'>" + holder.esito.getPathFile() + "</font>&nbsp;non è stato firmato!"));
                        dlg.setMessage(Html.fromHtml("<font color='#f44336'>" + holder.esito.getErrore() + "</font>"));
                    }
                    dlg.setIcon(R.mipmap.exclamation_point);
                    dlg.setCancelable(true)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();

                }
            });
        }


        @Override
        public int getItemCount() {
            return listaEsiti.size();
        }
    }

    /**
     * Caches the row's two TextViews from list_esito so onBindViewHolder needs no view lookups.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        setContentView(R.layout.activity_sign_pdf_with_box);


        mainView = (CoordinatorLayout) findViewById(R.id.SignPdfWithBoxId);
        actionButton = (FloatingActionButton) findViewById(R.id.actionButton);
        firmaButton = (FloatingActionButton) findViewById(R.id.firmaButton);
        annullaButton = (FloatingActionButton) findViewById(R.id.annullaButton);
        selectAreaButton = (FloatingActionButton) findViewById(R.id.selectAreaButton);
        relativelayout = (RelativeLayout) findViewById(R.id.relativeLayoutId);
        signBoxView = new ImageView(this);
        signBoxPoints = new SignBoxPoints();
        altezzaActivity = mainView.getHeight();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onViewCreated(): onCreate()");
                onBackPressed();
            }
        });

        // Measured once here; onTouch reuses the value for every event.
        actionBarHeight = getHeightActionBar();
        Log.d(TAG, "onStart(): actionBarHeight: " + actionBarHeight);

        Intent intent = getIntent();
        // Saved state is read first; if the intent carries extras, the assignments below overwrite
        // it, so the intent wins whenever both exist.
        if (savedInstanceState != null) {
            // Restore last state
            typeDocument = savedInstanceState.getString("typeDocument");
            firmaGrafica = savedInstanceState.getBoolean("firmaGrafica");
            userId = savedInstanceState.getInt("userId");

        }
        if (intent != null && null != intent.getExtras()) {
            typeDocument = intent.getExtras().getString("typeDocument");
            // Graphic signing is the default when the extra is absent.
            firmaGrafica = intent.getBooleanExtra("firmaGrafica", true);
            Log.d(TAG, "onCreate(): firmaGrafica: " + firmaGrafica);

            // -1 stands for a missing user id.
            userId = intent.getExtras().getInt("userId", -1);
            Log.d(TAG, "onCreate(): userId: " + userId);

            username = intent.getExtras().getString("username");
            Log.d(TAG, "onCreate(): username: " + username);
            password = intent.getExtras().getString("password");

            inLavorazione = intent.getExtras().getInt(ARG_ITEM_ID);
            // The displayed item is looked up by index in the static selection list shared with
            // MainActivity; an index outside that list throws here.
            mItem = MainActivity.listaSelezionati.get(inLavorazione);
            pin = intent.getExtras().getString("pin");
            otherPassword = intent.getExtras().getString("otherPassword");
            tsaUser = intent.getExtras().getString("tsaUser");
            tsaPassword = intent.getExtras().getString("tsaPassword");

            toolbar.setSubtitle(mItem.getNameDocument());
            Log.d(TAG, "onCreate() toShow(): " + mItem.getNameDocument());
            mLayoutPreview = (LinearLayout) findViewById(R.id.previewDocumentId);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Create the PDF view instance
            m_oView = new ADTPDFView(this);
            // The activity registers as tap listener here; box selection unregisters it and
            // cancelling the box registers it again.
            m_oView.addSignatureTapListener(this);
            // Attach the PDF view to the parent container
            m_oView.setLayoutParams(params);
            mLayoutPreview.addView(m_oView);
            // Load file from external storage
            actionOnDb = "caricaConfigurazioneFirma";
            // Storage, session and imports are handled by the background task; its onPreExecute
            // shows the loading dialog and its onPostExecute closes it.
            new EseguiOperazioniSuDB().execute();
        }
        mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "mOnClickListener()");
                animateFAB();
            }
        };

        // Animations shared by animateFAB and onClick; the same instance is started on several
        // buttons at once.
        fab_open = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_open);
        fab_close = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_close);
        rotate_forward = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_forward);
        rotate_backward = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_backward
        );
        // All four buttons route to onClick, which switches on the view id.
        actionButton.setOnClickListener(this);
        firmaButton.setOnClickListener(this);
        annullaButton.setOnClickListener(this);
        selectAreaButton.setOnClickListener(this);

        // mItem is only assigned inside the extras block above, so the activity must be started
        // with extras to get past this line without a null dereference.
        typeOfFile = Utils.getExtension(mItem.getNameDocument());


        Log.d(TAG, "onCreate(): density screen: " + getResources().getDisplayMetrics().density);


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState(): ");
        // Save current typeDocument
        outState.putString("typeDocument", typeDocument);
        outState.putBoolean("firmaGrafica", firmaGrafica);

    }

    // Metodo per recuperare l'altezza della barra di azione (actionBar)
    public int getHeightActionBar() {
        // Resolves android.R.attr.actionBarSize from the current theme; getDimension converts it
        // to pixels for this screen and returns 0 when the attribute is missing. Example: 56dp at
        // density 3 gives 168.
        TypedArray array = this.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        return (int) array.getDimension(0, 0);
    }

    /**
     * Toggles the button menu. Closing rotates the main button back, plays the close animation on
     * the three secondary buttons and makes them unclickable; opening does the reverse.
     * Clickability is set by hand because a view animation moves only what is drawn, not where
     * touches land.
     */
    public void animateFAB() {

        if (isFabOpen) {
            actionButton.startAnimation(rotate_backward);
            firmaButton.startAnimation(fab_close);
            annullaButton.startAnimation(fab_close);
            selectAreaButton.startAnimation(fab_close);
            firmaButton.setClickable(false);
            annullaButton.setClickable(false);
            selectAreaButton.setClickable(false);
            isFabOpen = false;
            Log.d(TAG, "animateFAB(): close");
        } else {
            actionButton.startAnimation(rotate_forward);
            firmaButton.startAnimation(fab_open);
            annullaButton.startAnimation(fab_open);
            selectAreaButton.startAnimation(fab_open);
            firmaButton.setClickable(true);
            annullaButton.setClickable(true);
            selectAreaButton.setClickable(true);
            isFabOpen = true;
            Log.d(TAG, "animateFAB(): open");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Log.d(TAG, "onClick(" + id + ")");
        // Dispatches by view id; each case also animates, shows or hides the buttons so that the
        // visible set matches the current mode.
        switch (id) {
            case R.id.actionButton:
                Log.d("SignPdfWithBox", "actionButton: SELEZIONATO");
                Log.d("SignPdfWithBox", "actionButton(toSelectArea: " + toSelectArea + ") SELEZIONATO");
                // The menu toggles first, and the branches below then decide which secondary
                // buttons remain.
                animateFAB();
                if (firmaGrafica) {
                    // With a box on screen, the same teardown as annullaButton runs, but the
                    // buttons are hidden outright instead of animated.
                    if (toSelectArea == true) {
                        Snackbar.make(v, "Box annullato!", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                        Log.d(TAG, "onClick(" + id + "): verificaButton");
                        // Removing the touch listener and the seal view, then restoring the PDF
                        // view's tap listener and clicks, hands touches back to the PDF.
                        relativelayout.setOnTouchListener(null);
                        relativelayout.removeView(signBoxView);
                        signBoxPoints = new SignBoxPoints();
                        m_oView.addSignatureTapListener(this);
                        m_oView.setClickable(true);
                        annullaButton.hide();
                        selectAreaButton.hide();
                        firmaButton.hide();
                        toSelectArea = false;
                    } else {
                        Log.d("SignPdfWithBox", "annullaButton -- isShow: " + annullaButton.isShown() + ", isEnabled: " + annullaButton.isEnabled() + ", isActivated: " + annullaButton.isActivated() +
                                ", isInLayout: " + annullaButton.isInLayout() + ", isSaveFromParentEnabled: " + annullaButton.isSaveFromParentEnabled());
                        // No box yet: the cancel and sign options close and area selection is
                        // offered.
                        annullaButton.startAnimation(fab_close);
                        Log.d("SignPdfWithBox", "annullaButton -- isShow: " + annullaButton.isShown() + ", isEnabled: " + annullaButton.isEnabled() + ", isActivated: " + annullaButton.isActivated() +
                                ", isInLayout: " + annullaButton.isInLayout() + ", isSaveFromParentEnabled: " + annullaButton.isSaveFromParentEnabled());
                        selectAreaButton.show();
                        firmaButton.startAnimation(fab_close);
                    }
                } else {
                    // In non-graphic mode no box is needed, so only the sign button is offered.
                    selectAreaButton.startAnimation(fab_close);
                    annullaButton.startAnimation(fab_close);
                    firmaButton.show();
                }

                Log.d(TAG, "onClick(" + id + "): actionButton");
                break;
            case R.id.firmaButton:
                Log.d(TAG, "onClick(" + id + "): firmaButton");
                try{
                    // Signing needs the logged user, whose credentials filled the storage and
                    // supply the signature username; with no user the tap does nothing.
                    if (ConfigurazioneFirmaRemota.utenteLoggato != null) {
                        makePAdESSignature();
                    }
                }
                catch(Exception ex){
                    closeSession();
                    Utils.Alert(this, ex.getMessage(), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
                    ex.printStackTrace();
                    return;
                }
                break;
            case R.id.annullaButton:
                Snackbar.make(v, "Box annullato!", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                Log.d("SignPdfWithBox", "annullaButton: SELEZIONATO");
                // Same teardown as the actionButton cancel path, but here the buttons animate back
                // to the selection state.
                relativelayout.setOnTouchListener(null);
                relativelayout.removeView(signBoxView);
                signBoxPoints = new SignBoxPoints();
                m_oView.addSignatureTapListener(this);
                m_oView.setClickable(true);
                toSelectArea = false;
                Log.d("SignPdfWithBox", "annullaButton -- isShow: " + annullaButton.isShown() + ", isEnabled: " + annullaButton.isEnabled() + ", isActivated: " + annullaButton.isActivated() +
                        ", isInLayout: " + annullaButton.isInLayout() + ", isSaveFromParentEnabled: " + annullaButton.isSaveFromParentEnabled());
                annullaButton.startAnimation(fab_close);
                selectAreaButton.startAnimation(fab_open);
                firmaButton.startAnimation(fab_close);
                break;
            case R.id.selectAreaButton:
                Log.d("SignPdfWithBox", "selectAreaButton: SELEZIONATO");
                // From here on, touches on signBoxView drive the box until a cancel or a finished
                // signature resets this flag.
                toSelectArea = true;
                annullaButton.startAnimation(fab_open);
                selectAreaButton.startAnimation(fab_close);
                firmaButton.startAnimation(fab_open);
                Snackbar.make(v, "Seleziona l'area di firma", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                Log.d(TAG, "onClick(" + id + "): selectArea");
                // The zoom is reset so page geometry is at its base scale when the offsets and
                // page point sizes are read below.
                m_oView.getPdfView().resetZoom();
                m_oView.getPdfView().jumpTo(m_oView.getPdfView().getCurrentPage() + 1);
                // With the PDF view's taps and clicks disabled, touches are left to the seal view
                // added at the end of this case.
                m_oView.addSignatureTapListener(null);
                m_oView.setClickable(false);
                DisplayMetrics metrics = new DisplayMetrics();
                this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

                // New detectors for each selection; their listeners write mScaleFactor and
                // mFocusX/mFocusY, which onTouch reads.
                mScaleDetector = new ScaleGestureDetector(getApplicationContext(), new ScaleListener());
                mMoveDetector = new MoveGestureDetector(getApplication(), new MoveListener());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Both side margins take the current horizontal offset, matching the doubled
                // offset that onTouch subtracts from the screen width.
                params.leftMargin = (int) m_oView.getPdfView().getCurrentXOffset();
                params.rightMargin = (int) m_oView.getPdfView().getCurrentXOffset();
                signBoxView.setLayoutParams(params);
                // The MATRIX scale type makes the ImageView draw through the matrix set below,
                // which onTouch later rebuilds.
                signBoxView.setScaleType(ImageView.ScaleType.MATRIX); //required

                // Pick the seal image matching the screen density
                Bitmap bm;
                // A density above 2 takes the largest seal, 1.5 to 2 inclusive the middle one,
                // anything lower the smallest. Example: density 2.625 takes the first branch, 2.0
                // the second, 1.0 the third.
                if (getResources().getDisplayMetrics().density > 2) {
                    bm = BitmapFactory.decodeResource(getResources(), R.drawable.sigillo_1024_selezione);
                } else if (getResources().getDisplayMetrics().density >= 1.5 && getResources().getDisplayMetrics().density <= 2) {
                    bm = BitmapFactory.decodeResource(getResources(), R.drawable.sigillo_359_selezione);
                } else {
                    bm = BitmapFactory.decodeResource(getResources(), R.drawable.sigillo_160_selezione);
                }
                // Bitmap pixels divided by density give the density-independent size. Example: a
                // 900-pixel-wide bitmap at density 3 gives mImageWidth 300; the int casts below
                // drop any fraction.
                mImageHeight = (float) bm.getHeight() / getResources().getDisplayMetrics().density;
                Log.d("SignPdfWithBox", "mImageHeight: " + mImageHeight);
                mImageWidth = (float) bm.getWidth() / getResources().getDisplayMetrics().density;
                Log.d("SignPdfWithBox", "mImageWidth: " + mImageWidth);
                // Ottieni la larghezza e l'altezza in punti della pagina corrente
                pagePdfWidthPoint = m_oView.getPdfView().getPdfiumCore().getPageWidthPoint(m_oView.getPdfView().getPdfDocument(), m_oView.getPdfView().getCurrentPage());
                pagePdfHeightPoint = m_oView.getPdfView().getPdfiumCore().getPageHeightPoint(m_oView.getPdfView().getPdfDocument(), m_oView.getPdfView().getCurrentPage());
                Log.d("SignPdfWithBox", "pageWidthPoint: " + pagePdfWidthPoint);
                Log.d("SignPdfWithBox", "PageHeightPoint: " + pagePdfHeightPoint);
                Log.d("SignPdfWithBox", "densityDpi: " + getResources().getDisplayMetrics().densityDpi);
                Log.d("SignPdfWithBox", "heightPixels: " + getResources().getDisplayMetrics().heightPixels);
                Log.d("SignPdfWithBox", "widthPixels: " + getResources().getDisplayMetrics().widthPixels);
                Log.d("SignPdfWithBox", "scaledDensity: " + getResources().getDisplayMetrics().scaledDensity);
                Log.d("SignPdfWithBox", "xdpi: " + getResources().getDisplayMetrics().xdpi + ", ydpi: " + getResources().getDisplayMetrics().ydpi);
                // The bitmap is resampled to the density-independent size, and the drawn size is
                // then mScaleFactor times that.
                scaledLogo = Bitmap.createScaledBitmap(bm, (int) mImageWidth, (int) mImageHeight, true);
                signBoxView.setImageBitmap(scaledLogo);
                // postScale multiplies onto whatever the matrix already holds; onTouch resets it
                // on the first touch.
                matrix.postScale(mScaleFactor, mScaleFactor);
                signBoxView.setImageMatrix(matrix);
                signBoxView.setOnTouchListener(this);

                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mLayoutPreview.getLayoutParams();
                // The seal starts at the preview's top margin, level with the top of the PDF area.
                signBoxView.setY(mlp.topMargin);
                relativelayout.addView(signBoxView);

                break;

            default:
                break;
        }
    }

    /**
     * Runs inside doInBackground. It opens storage, creates a session, then imports each selected
     * file in list order. A failure at any stage shows an alert and stops. An import failure also
     * closes both session and storage, so a later signing attempt finds no session and returns
     * early.
     */
    private void loadConfigurationAndLaunchSign() {
        try {
            openStorage();
            Log.d(TAG, "loadConfigurationAndLaunchSign(): openStorage()!!");
        } catch (Exception e) {
            m_oStorage = null;
            Utils.Alert(this, e.getMessage(), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
            e.printStackTrace();
            return;
        }
        try {
            createSession();
            Log.d(TAG, "loadConfigurationAndLaunchSign(): createSession()!!");
        } catch (Exception e) {
            m_oSession = null;
            Utils.Alert(this, e.getMessage(), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
            e.printStackTrace();
            return;
        }
        // Load files from external storage
        for (Documento doc : MainActivity.listaSelezionati) {
            try {
                // Each import replaces m_oDocument and the view's document, so after the loop the
                // view shows the last file in the list.
                importDocumentFromFile(doc.getPathDocument());
            } catch (Exception e) {
                closeSession();
                closeStorage();
                m_oStorage = null;
                m_oSession = null;
                Utils.Alert(this, e.getMessage(), getString(R.string.serverErrorTitle), true, R.mipmap.exclamation_point);
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Opens a new storage in the app's private files directory, closing any open one first. It
     * then configures ARSS transport and basic authentication from ConfigurationFileClass and the
     * logged user. A null utenteLoggato makes the credential lines throw, which the caller reports
     * as an open failure.
     */
    private void openStorage() throws Exception {
        if (m_oStorage != null) {
            closeStorage();
        }

        // Create the storage by specifying the file name (licensing service voucher code)
        m_oStorage = ADTStorage.open(this, ConfigurationFileClass.LicensingServiceVoucher, this.getFilesDir().getAbsolutePath());

        // Configure the storage for REST services, if enabled
        m_oStorage.enableRESTForARSSService = ConfigurationFileClass.ARSSEnableREST;

        // Configure the HTTP basic auth credentials for the storage
        m_oStorage.enableHttpBasicAuthForARSSService = ConfigurationFileClass.ARSSEnableBasicAuthentication;
        m_oStorage.httpBasicAuthARSSUsername = ConfigurazioneFirmaRemota.utenteLoggato.getUsername();
        Log.d(TAG, "openStorage(): basicAuthARSSUsername: " + m_oStorage.httpBasicAuthARSSUsername);
        m_oStorage.httpBasicAuthARSSPassword = ConfigurazioneFirmaRemota.utenteLoggato.getPassword();
    }

    /**
     * Does nothing when no storage is open; nulling the field is how openStorage and createSession
     * detect a closed storage.
     */
    private void closeStorage() {
        if (m_oStorage != null) {
            m_oStorage.close(); // Close the storage
            m_oStorage = null;
        }
    }

    /**
     * Needs an open storage, otherwise it throws a CustomException with a localized message. Any
     * previous session is closed first, so only one session is attached at a time; the new one
     * gets this activity as completion listener.
     */
    private void createSession() throws Exception {
        if (m_oStorage == null) {
            String messageToShow = getString(R.string.SignError, getString(R.string.nullStorageErr));
            throw new CustomException(messageToShow);
        }
        if (m_oSession != null) {
            closeSession();
        }

        // Creiamo ex-novo la sessione
        m_oSession = m_oStorage.createSession();

        attachToSession();
    }

    /**
     * Detaching before close means no completion callback reaches this activity once the session
     * is gone; does nothing when there is no session.
     */
    private void closeSession() {
        if (m_oSession == null) {
            return;
        }

        detachFromSession();

        // Otherwise close the session
        m_oSession.close();
        m_oSession = null;
    }

    /**
     * Registers this activity for PAdES completion; it must follow session creation and throws
     * when there is no session.
     */
    private void attachToSession() throws Exception {
        if (m_oSession == null) {
            String messageToShow = getString(R.string.SignError, getString(R.string.nullSessionErr));
            throw new CustomException(messageToShow);
        }

        // Attach the required listener
        m_oSession.addPAdESSignatureCompletionListener(this);
    }

    private void detachFromSession() {
        if (m_oSession == null) {
            return;
        }

        // Detach listeners to prevent any further notification
        m_oSession.removePAdESSignatureCompletionListener(this);
    }

    /**
     * Adds the file at filePath to the current session and hands the resulting document to the PDF
     * view on the UI thread; throws CustomException when no session exists.
     */
    private void importDocumentFromFile(String filePath) throws Exception {
        Log.d(TAG, "loadConfigurationAndLaunchSign(): importDocumentFromFile(" + filePath + ")...!!");
        if (m_oSession == null) {
            String messageToShow = getString(R.string.SignError, getString(R.string.nullSessionErr));
            throw new CustomException(messageToShow);
        }

        if (m_oDocument != null) {
            m_oDocument = null;
        }

        // Add the document from file
        m_oDocument = m_oSession.addDocument(filePath);
        // Imports run on the background task; the view is changed on the UI thread.
        final ADTDocument documento = m_oDocument;
        runOnUiThread(new Runnable() {
            public void run() {
                m_oView.setDocument(documento);
            }
        });
        Log.d(TAG, "loadConfigurationAndLaunchSign(): importDocumentFromFile(" + filePath + ") AGGIUNTO!!");
    }

    /**
     * Builds the PAdES parameters and starts the asynchronous signature on the session. The
     * progress dialog shown first is dismissed on each early return or exception here; otherwise
     * onPAdESSignatureCompleted dismisses it. In graphic mode the box must have nonzero width and
     * height, as written by onTouch; otherwise an alert is shown and nothing is sent.
     */
    private void makePAdESSignature() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.firma));
        progressDialog.setMessage(getString(R.string.FirmaInCorsoMessage) + " " + mItem.getNameDocument());
        progressDialog.show();


        // Without a session, for example after a failed import, there is nothing to sign.
        if (m_oSession == null) {
            progressDialog.dismiss();
            return;
        }

        ADTPAdESSignatureParameters oParams = new ADTPAdESSignatureParameters();

        if (firmaGrafica) {
            if (signBoxPoints.getWidthBox() != 0 && signBoxPoints.getHeightBox() != 0) {

                // Page index : 0-based
                oParams.pageIndex = signBoxPoints.getPage();
                // Left : 0-based
                oParams.left = signBoxPoints.getLeft();
                Log.d("MyPreferenceFrag", "makePAdESSignature(): oParams.left: " + oParams.left);
                // Bottom : 0-based
                oParams.bottom = signBoxPoints.getBottom();
                Log.d("MyPreferenceFrag", "makePAdESSignature(): oParams.bottom: " + oParams.bottom);
                // Dimensions
                oParams.width = signBoxPoints.getWidthBox() / getResources().getDisplayMetrics().density;
                Log.d("MyPreferenceFrag", "makePAdESSignature(): oParams.width: " + oParams.width);
                oParams.height = signBoxPoints.getHeightBox() / getResources().getDisplayMetrics().density;
                Log.d("MyPreferenceFrag", "makePAdESSignature(): oParams.height: " + oParams.height);

                // Appearance
                oParams.signatureInfo = new ADTSignatureInfo();
                oParams.signatureInfo.setSignerName("");
                // Text to be written on the signature field
                oParams.appearanceText = "";
                // Convert the box position from view pixels to PDF page points
                oParams.left = ((pagePdfWidthPoint * signBoxPoints.getLeft()) / widthPoint);
                Log.d("MyPreferenceFrag", "makePAdESSignature(): oParams.left: " + oParams.left);
                // These overwrite the raw left and bottom set above and need widthPoint and
                // heightPoint from the last onTouch. Example: a page 595 points wide, widthPoint
                // 1000 and getLeft() 500 give left 297.5; a page 842 points tall, heightPoint 1600
                // and getBottom() 800 give bottom 421.
                oParams.bottom = ((pagePdfHeightPoint * signBoxPoints.getBottom()) / heightPoint);
                Log.d("MyPreferenceFrag", "makePAdESSignature(): oParams.bottom: " + oParams.bottom);

            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.firmaNonRiuscitaTitle)
                        .setMessage(R.string.signBoxNotPositioned)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
                progressDialog.dismiss();
                return;
            }
        }

        // Web service URL
        oParams.webServiceUrl = ConfigurationFileClass.ARSSWebServiceUrl;
        // TSA credentials
        if (tsaUser != null && tsaPassword != null) {
            oParams.tsaUsername = tsaUser;
            oParams.tsaPassword = tsaPassword;
        }
        // One-Time-Password authentication
        oParams.typeOTPAuth = ConfigurationFileClass.ARSSTypeOTPAuth;
        Log.d(TAG, "onCAdESSignature(): typeOTPAuth: " + oParams.typeOTPAuth);
        // The signer id comes from the logged user's default certificate, passed through
        // Utils.splitUserId; the password and OTP come from the intent extras.
        oParams.username = Utils.splitUserId(ConfigurazioneFirmaRemota.utenteLoggato.getDefaultCertif().getUserId());
        Log.d(TAG, "onCAdESSignature(): username: " + oParams.username);
        oParams.password = otherPassword;
        oParams.otp = pin;
        // Enable REST web service
        oParams.enableRESTWebService = true;

        // The seal goes through PNG into a new Bitmap; PNG is lossless, so the quality argument 0
        // is ignored.
        if (scaledLogo != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            scaledLogo.compress(Bitmap.CompressFormat.PNG, 0, stream);
            byte[] bytes = stream.toByteArray();
            oParams.appearanceImage = BitmapFactory.decodeStream(new ByteArrayInputStream(bytes));
        }

        // The outcome arrives later through onPAdESSignatureCompleted; a synchronous failure here
        // only closes the dialog.
        try {
            // Start the signature operation
            m_oSession.startPAdESSignature(oParams);
        } catch (Exception e) {
            progressDialog.dismiss();
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // The session goes first because it belongs to the storage; both helpers do nothing when
        // already closed.
        super.onDestroy();
        closeSession();
        closeStorage();
    }

    /**
     * Closes the open session, detaching this listener, then deletes every session kept in the
     * storage; the storage stays open until onDestroy.
     */
    private void onDeleteAllSessions() {
        if (m_oStorage == null) {
            return;
        }
        if (m_oSession != null) {
            closeSession();
        }
        m_oStorage.deleteAllSessions();
    }


    /**
     * Runs when the session finishes signing. On success it walks the per-document results,
     * exports each signed file, and points the matching entry of MainActivity.listaSelezionati at
     * the signed copy. This relies on oResult.documents having the same order as that list,
     * because inLavorazione indexes both. It then deletes the sessions and runs the database step.
     * On overall failure it only shows an alert.
     */
    @Override
    public void onPAdESSignatureCompleted(ADTSession oSession, ADTPAdESSignatureResult oResult) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Reset to 0 so it counts through the result list; every path through the loop, including
        // an export failure, advances it by one.
        inLavorazione = 0;
        if (oResult.succeeded) {
            String stringToShow = "PAdES Signature apposta su " + String.valueOf(oResult.documents.size()) + " documenti.\n\n";
            File firmato;
            Documento da_firmare;
            completati = new ArrayList<>();
            inErrore = new ArrayList<>();
            for (ADTPAdESSignatureResult.DocumentResult doc : oResult.documents) {
                if (doc.succeeded) {
                    stringToShow += "Document " + doc.document.fileName() + " succeeded\n";
                    // Signed files go under the app-name folder of external storage, in the
                    // username's Firmati subfolder, keeping the name the document reports.
                    String pathSign = Environment.getExternalStorageDirectory()+"/"+getString(R.string.app_name)+"/"+username+"/Firmati/";
                    String NameDocumentoFirmato = doc.document.fileName();
                    Log.d(TAG, "onPAdESSignatureCompleted(): doc.document.fileName(): " + doc.document.fileName());
                    // Salva il documento firmato
                    try {
                        doc.document.export(pathSign+NameDocumentoFirmato);
                    } catch (Exception e) {
                        String messaggio = getString(R.string.fileFirmatoNonSalvatoErr, e.getMessage());
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.fileFirmatoNonSalvatoErrTitle)
                                .setMessage(messaggio)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                })
                                .create().show();
                        e.printStackTrace();
                        // Not saved: the document is not recorded as signed.
                        inLavorazione += 1;
                        continue;
                    }
                    Log.d(TAG, "onPAdESSignatureCompleted(): Firmato e salvato in: " + pathSign+NameDocumentoFirmato);
                    firmato = new File(pathSign+NameDocumentoFirmato);
                    // Same index as the result entry: the third result updates the third selected
                    // document.
                    da_firmare = MainActivity.listaSelezionati.get(inLavorazione);
                    String mime = Utils.getMimeType(this, Uri.fromFile(firmato));
                    // When no MIME type is found, the file extension is stored in its place.
                    if( mime == null )
                        mime = Utils.getExtension(NameDocumentoFirmato);
                    da_firmare.setNameDocument(firmato.getName());
                    Log.d(TAG, "onPAdESSignatureCompleted(): NameDocument: " + da_firmare.getNameDocument());
                    da_firmare.setPathDocument(firmato.getAbsolutePath());
                    Log.d(TAG, "onPAdESSignatureCompleted(): PathDocument: " + da_firmare.getPathDocument());
                    da_firmare.setSizeDocument(firmato.length());
                    Log.d(TAG, "onPAdESSignatureCompleted(): SizeDocument: " + da_firmare.getSizeDocument());
                    da_firmare.setMimeType(mime);
                    da_firmare.setDataUltimaModifica(firmato.lastModified());
                    // The updated document stays selected and is tagged with the current user
                    // before the database step reads completati.
                    da_firmare.setSelected(true);
                    da_firmare.setUserId(userId);
                    completati.add(da_firmare);
                } else {
                    stringToShow += "Document " + doc.document.fileName() + " failed: " + doc.error + "\n";
                    // A per-document failure keeps the file name and error for the dialog built
                    // after the database step.
                    inErrore.add(new EsitoErroreFirma(doc.document.fileName(), doc.error));
                }
                inLavorazione += 1;
            }

            // Close and delete all sessions after use
            onDeleteAllSessions();

            // The database work runs in the background; its onPostExecute then clears the box and
            // moves on to MainActivity.
            actionOnDb = "inserisciFirmatoAggiornaDaFirmare";
            new EseguiOperazioniSuDB().execute();

        } else {
            // A failed request leaves completati and inErrore untouched, skips the database step
            // and stays on this screen.
            Log.e(TAG, "onPAdESSignatureCompleted(): Errore durante la firma: " + oResult.error);
            String messaggio = getString(R.string.erroreFirmaMsg, oResult.error);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.firmaNonRiuscitaTitle)
                    .setMessage(messaggio)
                    .setIcon(R.mipmap.exclamation_point)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        }
    }

    /**
     * Receives every touch on the seal view. It recomputes the visible page size in pixels, feeds
     * the event to the scale and move detectors, and takes the box's top-left corner from the
     * accumulated focus, clamped to the page. It stores the result in signBoxPoints and redraws
     * the seal through the matrix. Returning true keeps the gesture's later events coming to this
     * listener.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {


        Log.d("SignPdfWithBox", "onTouch() *************************************************************");
        // The offset is doubled before subtraction. Example: widthPixels 1080 and an offset of 40
        // give widthPoint 1000.
        float currentOffset = m_oView.getPdfView().getCurrentXOffset() * 2;
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // heightPoint and widthPoint are kept in fields because makePAdESSignature divides by
        // them.
        heightPoint = v.getHeight() - actionBarHeight;
        widthPoint = (int) (metrics.widthPixels - currentOffset);
        Log.d("SignPdfWithBox", "onTouch(): v.getHeight()(" + v.getHeight() + ") - actionBarHeight(" + actionBarHeight + ") =  " + heightPoint);
        Log.d("SignPdfWithBox", "onTouch(): widthPixels(" + metrics.widthPixels + ") - currentOffset*2(" + currentOffset + ") = " + widthPoint);

        // getCurrentXOffset() e getCurrentYOffset(): Scroll value in screen pixel.
        float x = m_oView.getPdfView().getCurrentXOffset();
        Log.d("SignPdfWithBox", "onTouch(): x: " + x);
        if (x < 0) {
            x = m_oView.getPdfView().getCurrentXOffset();
        }
        float y = m_oView.getPdfView().getCurrentYOffset() + (int) event.getY();
        if (y < 0) {
            y = 0;
        }
        Log.d("SignPdfWithBox", "onTouch(): event.getX(): " + event.getX());
        Log.d("SignPdfWithBox", "onTouch(): event.getY(): " + event.getY());
        Log.d("SignPdfWithBox", "onTouch(): y: " + y);
        Log.d("SignPdfWithBox", "onTouch(): mFocusX: " + mFocusX);
        Log.d("SignPdfWithBox", "onTouch(): mFocusY: " + mFocusY);
        Log.d("SignPdfWithBox", "x: " + (x + mFocusX));
        Log.d("SignPdfWithBox", "y: " + (y + mFocusY));
        // The detectors run before the position maths, so this event's pinch and drag already
        // count.
        mScaleDetector.onTouchEvent(event);
        mMoveDetector.onTouchEvent(event);

        // Scale image's center point
        float scaleImageCenterX = mImageWidth * mScaleFactor / 2;
        float scaleImageCenterY = mImageHeight * mScaleFactor / 2;
        signBoxPoints.setPage(m_oView.getPdfView().getCurrentPage());
        // Width and height are stored unscaled, with mScaleFactor stored beside them.
        signBoxPoints.setWidthBox(mImageWidth);
        signBoxPoints.setHeightBox(mImageHeight);
        signBoxPoints.setScaleBox(mScaleFactor);

        Log.d("SignPdfWithBox", "onTouch(): scaleImageCenterX: " + scaleImageCenterX);
        Log.d("SignPdfWithBox", "onTouch(): scaleImageCenterY: " + scaleImageCenterY);
        Log.d("SignPdfWithBox", "onTouch():  m_oView.getCurrentXOffset(): " + m_oView.getPdfView().getCurrentXOffset());
        Log.d("SignPdfWithBox", "onTouch():  m_oView.getCurrentYOffset(): " + m_oView.getPdfView().getCurrentYOffset());

        Rect rect = new Rect();
        v.getLocalVisibleRect(rect);
        Log.d("SignPdfWithBox", "onTouch():  view contains(X,Y): " + rect);

        // The top-left corner is the focus minus half the scaled image. Example: mFocusX 900 and a
        // centre of 75 give aX 825.
        float aX = mFocusX - scaleImageCenterX;
        float aY = mFocusY - scaleImageCenterY;
        Log.d("SignPdfWithBox", "onTouch(): aX: " + aX);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (aX < 0) {
                Log.d("SignPdfWithBox", "onTouch(): aX E' MINORE DI  0): ");
                aX = 0;
            }
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (aX < m_oView.getPdfView().getCurrentXOffset()) {
                Log.d("SignPdfWithBox", "onTouch(): aX E' MINORE DI  0): ");
                aX = 0;
            }
        }

        Log.d("SignPdfWithBox", "onTouch(): aY: " + aY);
        if (aY < 0) {
            Log.d("SignPdfWithBox", "onTouch(): aY E' MINORE DI  0): ");
            aY = 0;
        }

        // The overflow test adds the unscaled image width and height, not the scaled ones.
        float x2 = aX + mImageWidth;
        float y2 = aY + mImageHeight;
        Log.d("SignPdfWithBox", "onTouch():  x2: " + x2);
        Log.d("SignPdfWithBox", "onTouch():  y2: " + y2);

        // Keep the box inside the visible page
        if (x2 > widthPoint) {
            Log.d("SignPdfWithBox", "onTouch():x2: " + x2 + " E' MAGGIORE DI  .getOptimalPageWidth(): " + widthPoint);
            Log.d("SignPdfWithBox", "onTouch(): aX: " + aX);
            aX = widthPoint - mImageWidth;
            Log.d("SignPdfWithBox", "onTouch(): aX: " + aX);
            Log.d("SignPdfWithBox", "onTouch(): aX (alternativo): " + (widthPoint - scaleImageCenterX));
        }
        if (y2 > heightPoint) {
            Log.d("SignPdfWithBox", "onTouch():y2: " + y2 + " E' MAGGIORE DI  .getOptimalPageHeight(): " + heightPoint);
            Log.d("SignPdfWithBox", "onTouch():  aY: " + aY);
            aY = heightPoint - mImageHeight;
            Log.d("SignPdfWithBox", "onTouch():  aY: " + aY);
            Log.d("SignPdfWithBox", "onTouch(): aY (alternativo): " + (heightPoint - scaleImageCenterY));
        }

        signBoxPoints.setAx(aX);
        signBoxPoints.setAy(aY);
        signBoxPoints.setWidthView(widthPoint);
        signBoxPoints.setHeightView(heightPoint);

        Log.d("SignPdfWithBox", "onTouch(): -------------------------------------------");
        signBoxPoints.stampa();
        Log.d("SignPdfWithBox", "onTouch(): -------------------------------------------");

        ImageView imageView = (ImageView) v;
        // Order matters: scale first, then rotate about the scaled centre, then translate to the
        // clamped corner, so rotation turns the seal in place.
        matrix.reset();
        matrix.postScale(mScaleFactor, mScaleFactor);
        matrix.postRotate(mRotationDegree, scaleImageCenterX, scaleImageCenterY);
        matrix.postTranslate(signBoxPoints.getAx(), signBoxPoints.getAy());
        imageView.setImageMatrix(matrix);
        return true;

    }

    @Override
    public void onPDFViewSignatureTap(ADTPDFView oView, ADTDocument oDocument, ADTSignatureLocation oLocation) {

    }


    /**
     * A null list becomes an empty adapter so the dialog can still be built; notifyDataSetChanged
     * follows the adapter swap.
     */
    private void setupRecyclerView(@NonNull RecyclerView recyclerView, ArrayList<EsitoErroreFirma> errori) {
        if (errori == null) {
            ArrayList empty = new ArrayList();
            recyclerView.setAdapter(new SignPdfWithBox.SimpleItemRecyclerViewAdapter(empty));
            Log.d(TAG, "setupRecyclerView(): setAdapter(vuoto)");
        } else {
            recyclerView.setAdapter(new SignPdfWithBox.SimpleItemRecyclerViewAdapter(errori));
        }
        recyclerView.getAdapter().notifyDataSetChanged();
    }
    /**
     * Runs database and ADT set-up work off the UI thread and picks its work in each callback from
     * the shared actionOnDb. caricaConfigurazioneFirma opens storage and session and imports the
     * files; inserisciFirmatoAggiornaDaFirmare stores the signed documents; recuperaUtenteLoggato
     * loads the logged user and then starts signing. The field is read again in onPostExecute, so
     * reassigning it before that callback changes which branch finishes.
     */
    public class EseguiOperazioniSuDB extends AsyncTask<Documento, Object, Documento>  {

        DatabaseHelper db = null;
        /**
         * Set only by the recuperaUtenteLoggato branch; when true, onPostExecute shows a decode
         * alert and skips every branch.
         */
        boolean erroreDecodifica = false;

        @Override
        protected void onPreExecute() {
            switch (actionOnDb) {
                case "recuperaUtenteLoggato":
                    break;
                // Only the loading step shows a dialog here; the signing dialog is created by
                // makePAdESSignature.
                case "caricaConfigurazioneFirma":
                    progressDialog = new ProgressDialog(SignPdfWithBox.this);
                    progressDialog.setTitle(getString(R.string.firma));
                    progressDialog.setMessage(getString(R.string.caricamentoMsg) + " " + mItem.getNameDocument());
                    progressDialog.show();
                default:
            }
        }

        @Override
        protected Documento doInBackground(Documento... params) {
            // A new helper for each run, created on the background thread.
            db = new DatabaseHelper(SignPdfWithBox.this);
            switch (actionOnDb) {
                case "recuperaUtenteLoggato":
                    ConfigurazioneFirmaRemota.utenteLoggato = db.retrieveLoggedUser();
                    // Decodes the stored password when needed, using the value returned by
                    // LoginActivity.invokeNativeFunction(); a true result stops onPostExecute from
                    // signing.
                    erroreDecodifica = Utils.decodePwdIfNecessary(getApplicationContext(), LoginActivity.invokeNativeFunction(), ConfigurazioneFirmaRemota.utenteLoggato);
                    username = ConfigurazioneFirmaRemota.utenteLoggato.getUsername();
                    break;
                case "inserisciFirmatoAggiornaDaFirmare":
                    Log.d(TAG, "EseguiOperazioniSuDB(): INSERISCI_FIRMATO_AGGIORNA_DA_FIRMARE_LOCALI");
                    for (Documento d : completati) {
                        // A document not yet marked signed has its old record deleted; each
                        // completed document is then marked signed and inserted. Example: an
                        // unsigned entry yields one deletion and one insertion, while an entry
                        // already signed is only inserted.
                        if (d.isFirmato() == false) {
                            db.cancellaDocumento(d, 0, null, null);
                        }
                        d.setFirmato(true);
                        db.insertDocument(d);
                    }
                    break;
                case "caricaConfigurazioneFirma":
                    // Runs loadConfigurationAndLaunchSign on this worker thread; that method posts
                    // its view updates to the UI thread itself.
                    loadConfigurationAndLaunchSign();
                default:
            }

            return null;
        }

        @Override
        protected void onPostExecute(Documento doc) {
            if(erroreDecodifica)
                Utils.Alert(SignPdfWithBox.this, getString(R.string.decodeErrorMsg), getString(R.string.serverErrorResponseTitle), true, R.mipmap.exclamation_point);
            else
            {
                switch (actionOnDb) {
                    case "recuperaUtenteLoggato":
                        // With the user loaded, signing starts on the main thread.
                        makePAdESSignature();
                        break;
                    case "inserisciFirmatoAggiornaDaFirmare":
                        progressDialog.dismiss();
                        // Box mode is torn down and the button menu toggled before the screen is
                        // left.
                        relativelayout.setOnTouchListener(null);
                        relativelayout.removeView(signBoxView);
                        m_oView.addSignatureTapListener(SignPdfWithBox.this);
                        m_oView.setClickable(true);
                        toSelectArea = false;
                        animateFAB();
                        // ERRORI RESTITUITI
                        if (inErrore != null && inErrore.size() > 0) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(SignPdfWithBox.this);
                            LayoutInflater inflater = getLayoutInflater();
                            // The error list is a RecyclerView inside a custom dialog layout; the
                            // dialog is not cancelable, so only OK leads back to MainActivity.
                            View view = inflater.inflate(R.layout.dialog_for_error_result_signed_file, null);
                            alert.setView(view);
                            recyclerView = view.findViewById(R.id.list_error);
                            setupRecyclerView((RecyclerView) recyclerView, inErrore);
                            alert.setIcon(R.mipmap.exclamation_point);
                            alert.setTitle(getString(R.string.erroreFirmaTitle));
                            alert.setCancelable(false);
                            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    //Tornare alla list aggiornata
                                    Intent i = new Intent(SignPdfWithBox.this, MainActivity.class);
                                    i.putExtra("doveVado", "selezioneFirmatiLocali");
                                    i.putExtra("userId", userId);
                                    startActivity(i);
                                    //chiudere l'activity
                                    finish();
                                }
                            });
                            alert.create().show();
                        } else {//Home
                            // Without errors the activity goes straight to MainActivity with
                            // doveVado set to selezioneFirmatiLocali and the same user id.
                            Intent i = new Intent(SignPdfWithBox.this, MainActivity.class);
                            i.putExtra("doveVado", "selezioneFirmatiLocali");
                            i.putExtra("userId", userId);
                            startActivity(i);
                            //chiudere l'activity
                            finish();
                        }
                        break;
                    case "caricaConfigurazioneFirma":
                        // Loading is done, so only the dialog closes; errors were already reported
                        // inside the background step.
                        progressDialog.dismiss();
                    default:
                }
            }
        }
    }


    /**
     * Multiplies each pinch ratio into mScaleFactor and clamps the result to 0.1–1.0. Example: 0.5
     * × 1.5 = 0.75 is kept, 0.8 × 1.5 = 1.2 becomes 1.0, and 0.15 × 0.5 = 0.075 becomes 0.1.
     */
    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScaleFactor *= detector.getScaleFactor();
            Log.d("SignPdfWithBox", "ScaleListener onScale(): mScaleFactor: " + mScaleFactor);
            Log.d("SignPdfWithBox", "ScaleListener onScale(): Math.min(mScaleFactor, 1.0f): " + Math.min(mScaleFactor, 1.0f));
            mScaleFactor = Math.min(1.0f, Math.max(mScaleFactor, 0.1f));
            Log.d("SignPdfWithBox", "ScaleListener onScale(): mScaleFactor: " + mScaleFactor);
            return true;
        }
    }

    /**
     * Subtracts each rotation delta from mRotationDegree, the angle onTouch applies around the
     * scaled image centre.
     */
    private class RotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {
        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            mRotationDegree -= detector.getRotationDegreesDelta();
            return true;
        }
    }

    /**
     * Adds each focus delta to mFocusX and mFocusY, which therefore hold the total drag distance
     * since the activity started; onTouch reads them after each event.
     */
    private class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {
        @Override
        public boolean onMove(MoveGestureDetector detector) {
            PointF d = detector.getFocusDelta();
            Log.d("SignPdfWithBox", "");
            mFocusX += d.x;
            mFocusY += d.y;
            Log.d("SignPdfWithBox", "MoveListener: d.x: " + d.x);
            Log.d("SignPdfWithBox", "MoveListener: d.y: " + d.y);
            Log.d("SignPdfWithBox", "MoveListener: mFocusX: " + mFocusX);
            Log.d("SignPdfWithBox", "MoveListener: mFocusY: " + mFocusY);

            return true;
        }
    }

}
