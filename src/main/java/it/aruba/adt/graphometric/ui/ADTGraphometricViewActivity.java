/*
 * Full-screen host for ADTGraphometricView, configured by intent extras and answering through the
 * standard Activity result. The captured data goes through a static field instead of the result
 * intent, so a caller reads it with retrieveAcquiredData after getting RESULT_OK. The cancel and
 * error paths set that field to null first. An error result carries the Throwable in the intent
 * under "throwable", with RESULT_ERROR as its code.
 */
package it.aruba.adt.graphometric.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import it.aruba.adt.graphometric.ADTGraphometricData;

public class ADTGraphometricViewActivity extends Activity implements ADTGraphometricViewListener
{
    private ADTGraphometricView m_oView;

    /**
     * 2 is past RESULT_FIRST_USER (1), so it cannot collide with RESULT_OK (-1) or RESULT_CANCELED
     * (0).
     */
    public final static int RESULT_ERROR = 2;
    /**
     * Shared by every instance of this Activity and by the caller; it holds only the most recent
     * outcome.
     */
    private static ADTGraphometricData m_oGlobalData;

    private static void putAcquiredData(ADTGraphometricData oGraphometricData)
    {
        m_oGlobalData = oGraphometricData;
    }
    /**
     * Reading also clears the field, so a second call returns null until another confirm stores
     * new data.
     */
    public static ADTGraphometricData retrieveAcquiredData()
    {
        ADTGraphometricData ret = m_oGlobalData;
        m_oGlobalData = null;
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent oCallingIntent = getIntent();

        // The default 0 reaches ADTGraphometricCanvas as no aspect constraint, so the surface
        // fills its whole area.
        double dAspectRatio = oCallingIntent.getDoubleExtra("aspectRatio", 0);

        String sConfirmText = oCallingIntent.getStringExtra("confirmText");
        if (sConfirmText == null || sConfirmText.isEmpty())
            sConfirmText = "Confirm";

        String sCancelText = oCallingIntent.getStringExtra("cancelText");
        if (sCancelText == null || sCancelText.isEmpty())
            sCancelText = "Cancel";

        // Left as given: null or empty hides the reset button instead of getting a default label.
        String sResetText = oCallingIntent.getStringExtra("resetText");

        // getSerializableExtra returns null when the extra is absent; a value of another type
        // would fail the cast with ClassCastException.
        ADTSignatureDeviceType oSignatureDevice = (ADTSignatureDeviceType) oCallingIntent.getSerializableExtra("signatureDevice");
        // Without a device type, onCreate finishes before any view is set, with the default
        // canceled result.
        if (oSignatureDevice == null)
        {
            Log.e("ADTMobile", "Invalid signature device");
            finish();
            return;
        }

        m_oView = new ADTGraphometricView(this, dAspectRatio, sConfirmText, sCancelText, sResetText, oSignatureDevice);
        m_oView.addGraphometricViewListener(this);
        setContentView(m_oView);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onGraphometricViewConfirmPressed(ADTGraphometricView oView, ADTGraphometricData oData)
    {
        // The data is stored before finish so it is already in place when the caller receives the
        // result; the result intent itself stays empty.
        putAcquiredData(oData);
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onGraphometricViewCancelPressed(ADTGraphometricView oView)
    {
        // Clears any earlier capture so retrieveAcquiredData returns null after a cancel.
        putAcquiredData(null);
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onGraphometricViewErrorOccurred(ADTGraphometricView oView, Throwable oException)
    {
        // Clearing first keeps a capture from an earlier confirm from being read after an error.
        putAcquiredData(null);

        // imbusta l'eccezione nel risultato
        Intent oResultIntent = new Intent();
        // Throwable is Serializable, so putExtra stores it as a serializable extra.
        oResultIntent.putExtra("throwable", oException);
        setResult(RESULT_ERROR, oResultIntent);
        finish();
    }
}
