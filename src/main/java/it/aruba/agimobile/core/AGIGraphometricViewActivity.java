/*
 * Hosts an AGIGraphometricView in its default layout, configured from intent extras, and finishes
 * with a result code for the caller. The captured data does not travel in the result intent. It is
 * left in a static slot, which the caller reads once through retrieveAcquiredData after RESULT_OK.
 */
package it.aruba.agimobile.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import it.aruba.agimobile.listener.AGIGraphometricViewListener;

/**
 * Implementazione di default della view per l'acquisizione dei dati grafometrici
 * 
 */
public class AGIGraphometricViewActivity extends Activity implements AGIGraphometricViewListener {

    /**
     * {@link Activity#setResult} result code.
     */
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER + 1;
    
    private AGIGraphometricView m_oView;
    /**
     * A single slot shared by the whole process rather than by one activity instance; each
     * confirm, cancel or error overwrites it.
     */
    private static AGIGraphometricData m_oGlobalData;
    
    private static void putAcquiredData(AGIGraphometricData data){
        m_oGlobalData = data;
    }
    
    /**
     * Read-and-clear: a second call after one capture returns null.
     */
    public static AGIGraphometricData retrieveAcquiredData(){
        AGIGraphometricData dat = m_oGlobalData;
        m_oGlobalData = null;
        return dat;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing aspectRatio extra yields 0.
        double currentAspectRatio = intent.getDoubleExtra("aspectRatio", 0);
        String confirmText = intent.getStringExtra("confirmText");
        if (confirmText == null || confirmText.isEmpty()) {
            confirmText = "Confirm";
        }
        String cancelText = intent.getStringExtra("cancelText");
        if (cancelText == null || cancelText.isEmpty()) {
            cancelText = "Cancel";
        }
        // May stay null or empty, in which case the view shows no clear button.
        String resetText = intent.getStringExtra("resetText");
        AGISignatureDeviceType signatureDevice = (AGISignatureDeviceType) intent.getSerializableExtra("signatureDevice");
        
        // Without a device type the activity sets no content view and finishes with the default
        // canceled result.
        if (signatureDevice == null){
            Log.e("AGIMobile", "Invalid signature device");
            finish();
            return;
        }
        
        // null customizations selects the view's default layout.
        m_oView = new AGIGraphometricView(null, this, currentAspectRatio, confirmText, cancelText, resetText, signatureDevice);
        m_oView.addGraphometricViewListener(this);
        setContentView(m_oView);
    }
    
    @Override
    protected void onResume() {
        
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        
        super.onDestroy();
    }
    
    @Override
    public void onGraphometricViewConfirmPressed(
            AGIGraphometricView view,
            AGIGraphometricData data) {
     
        putAcquiredData(data);
        // The result intent is empty; the data reaches the caller only through the static slot.
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onGraphometricViewCancelPressed(
            AGIGraphometricView view) {
        
        // Clears any earlier capture, so retrieveAcquiredData returns null after a cancel.
        putAcquiredData(null);
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onGraphometricViewErrorOccurred(
            AGIGraphometricView view,
            Throwable exception) {
        
        putAcquiredData(null);
        Intent in = new Intent();
        // Stored as a Serializable extra under "throwable". RESULT_ERROR is RESULT_FIRST_USER + 1,
        // which is 2.
        in.putExtra("throwable", exception);
        setResult(RESULT_ERROR, in);
        finish();
    }
}
