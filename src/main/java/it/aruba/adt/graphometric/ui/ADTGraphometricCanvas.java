/*
 * Hosts a single drawing surface, made by GraphometricCanvasFactory for the chosen device type,
 * and returns what was drawn on it as ADTGraphometricData. The constructor calls clear, which
 * builds the first surface. Calling clear again drops that surface and starts over, and capture
 * delegates to whichever surface is current, or returns null if there is none. While the view is
 * attached to an Activity's window, the screen orientation is locked, and the previous request is
 * restored on detach; detaching also removes and closes the surface. onLayout keeps the surface
 * centered at the requested aspect ratio with a small margin.
 */
package it.aruba.adt.graphometric.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.view.ViewGroup;

import it.aruba.adt.graphometric.ADTGraphometricData;
import it.aruba.adt.internal.signatureview.GraphometricCanvas;
import it.aruba.adt.internal.signatureview.GraphometricCanvasFactory;

public class ADTGraphometricCanvas extends ViewGroup
{
    private Context m_oCtx;
    private GraphometricCanvas m_oCanvas;
    private double m_dAspectRatio;
    private ADTSignatureDeviceType m_eSignatureDevice;

    // supporto per la rotazione dello schermo
    private int m_iSavedRequestedOrientation = -1; // previene problemi di cambio di orientazione

    public ADTGraphometricCanvas(Context oCtx, double dAspectRatio, ADTSignatureDeviceType oSignatureDevice)
    {
        super(oCtx);

        m_oCtx = oCtx;
        m_dAspectRatio = dAspectRatio;
        m_oCanvas = null;
        m_eSignatureDevice = oSignatureDevice;

        setBackgroundColor(Color.rgb(0xC0, 0xC0, 0xC0));

        // Building the surface here means capture can already return data before the view is
        // attached.
        clear();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        if (m_oCtx instanceof Activity)
        {
            // The request in force is saved before locking so that detach can put back exactly
            // that value.
            Activity oActivity = (Activity) m_oCtx;

            // evita problemi di rotazione
            m_iSavedRequestedOrientation = oActivity.getRequestedOrientation();
            oActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        if (m_oCtx instanceof Activity)
        {
            Activity oActivity = (Activity)m_oCtx;

            // -1 is also the value of SCREEN_ORIENTATION_UNSPECIFIED, so a saved unspecified
            // request and nothing saved both end with the unspecified request.
            if (m_iSavedRequestedOrientation != -1)
                oActivity.setRequestedOrientation(m_iSavedRequestedOrientation); // evita problemi di rotazione
            else
                oActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        if (m_oCanvas != null)
        {
            // The child is removed and released on detach, and capture() returns null until clear()
            // creates a new one.
            removeView(m_oCanvas);
            m_oCanvas.close();
            m_oCanvas = null;
        }

        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // non ho figli
        if (m_oCanvas == null)
            return;

        // A zero or negative ratio means no constraint, so the child fills the whole rectangle,
        // in this view's own coordinates.
        if (m_dAspectRatio <= 0)
        {
            m_oCanvas.layout(0, 0, r - l, b - t);
            return;
        }

        // Width and height here count both edge pixels, so l=0, r=999, t=0, b=499 gives 1000 by
        // 500. With an aspect ratio of 4.0, 1000/500=2.0 is below it, so the first branch runs:
        // width 990, height round(247.5)=248, left (1000-990)/2=5, top (500-248)/2=126, and the
        // child spans 5..995 by 126..374.
        int iRectangleWidth = r-l+1;
        int iRectangleHeight = b-t+1;

        // Guards the division just below against a zero height.
        if (iRectangleHeight < 1)
            return;

        int iCanvasWidth, iCanvasHeight;

        // A rectangle proportionally narrower than the ratio is limited by its width, otherwise by
        // its height; the other side is then derived from the ratio.
        if (iRectangleWidth / ((double)iRectangleHeight) < m_dAspectRatio)
        {
            iCanvasWidth = iRectangleWidth - 5 - 5; // 5 di margine
            iCanvasHeight = (int) Math.round(iCanvasWidth / m_dAspectRatio);
        }
        else
        {
            iCanvasHeight = iRectangleHeight - 5 - 5; // 5 di margine
            iCanvasWidth = (int) Math.round(iCanvasHeight * m_dAspectRatio);
        }

        // layout centrato
        int iCenteredLeft = (iRectangleWidth - iCanvasWidth) / 2;
        int iCenteredTop = (iRectangleHeight - iCanvasHeight) / 2;

        m_oCanvas.layout(iCenteredLeft, iCenteredTop, iCenteredLeft + iCanvasWidth, iCenteredTop + iCanvasHeight);
    }

    /**
     * The old surface is hidden, removed and closed before the factory is asked for a new one, so
     * at most one child exists at a time and its strokes are discarded.
     */
    public void clear()
    {
        if (m_oCanvas != null)
        {
            m_oCanvas.setVisibility(GONE);
            removeView(m_oCanvas);
            m_oCanvas.close();
            m_oCanvas = null;
        }

        try
        {
            // A factory exception becomes an Error carrying its message, so a failed creation
            // reaches whoever called clear, including the constructor.
            m_oCanvas = GraphometricCanvasFactory.createSignatureView(getContext(), m_eSignatureDevice);
        } catch (Exception e)
        {
            e.printStackTrace();
            throw new Error("Failed to create graphometric canvas: "+e.getMessage());
        }

        // A null from the factory leaves no child, and capture then returns null.
        if (m_oCanvas != null)
        {
            addView(m_oCanvas); // lasciala visibile
            requestLayout(); // ridisponi
        }
    }

    /**
     * Returns null when no surface exists, for instance after detach until clear runs again;
     * otherwise the current surface builds the data.
     */
    public ADTGraphometricData capture()
    {
        if (m_oCanvas == null)
            return null;

        return m_oCanvas.captureADTGraphometricData();
    }
}
