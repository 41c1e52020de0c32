/*
 * Builds a signature screen in code: a confirm button at the top left, a cancel button at the top
 * right with an optional reset button before it, and an ADTGraphometricCanvas filling the space
 * beneath. Taps go to confirmAction, resetAction and cancelAction. These either clear the canvas
 * or report to every registered ADTGraphometricViewListener through the ListenerSet, naming the
 * listener method and passing this view plus any data or error. Confirm reports only a non-empty
 * capture, and turns any Throwable raised while capturing or notifying into an error callback.
 */
package it.aruba.adt.graphometric.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import it.aruba.adt.graphometric.ADTGraphometricData;
import it.aruba.adt.internal.ListenerSet;

public class ADTGraphometricView extends RelativeLayout
{
    private Context m_oCtx;
    /**
     * Registered listeners; every callback goes through this set and is skipped when the set is
     * empty.
     */
    private ListenerSet<ADTGraphometricViewListener> m_oListeners;
    private ADTGraphometricCanvas m_oCanvas;

    public ADTGraphometricView(Context oCtx, double dAspectRatio, String sConfirmText, String sCancelText, String sResetText,
                               ADTSignatureDeviceType oSignatureDevice)
    {
        super(oCtx);

        m_oCtx = oCtx;
        m_oListeners = new ListenerSet<>();

        Button oConfirmButton = new Button(oCtx);
        oConfirmButton.setText(sConfirmText);
        // The canvas is positioned below the child with this id.
        oConfirmButton.setId(0xCAFE);

        RelativeLayout.LayoutParams oConfirmButtonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        oConfirmButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        oConfirmButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addView(oConfirmButton, oConfirmButtonParams);

        oConfirmButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                confirmAction();
            }
        });

        // A LinearLayout is horizontal by default, so reset, when present, sits left of cancel
        // with a 10 pixel gap.
        LinearLayout oRightGroup = new LinearLayout(oCtx);
        RelativeLayout.LayoutParams oRightGroupParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        oRightGroupParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        oRightGroupParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(oRightGroup, oRightGroupParams);

        // A null or empty reset label means no reset button is created at all.
        if(sResetText != null && sResetText.length() > 0)
        {
            Button oResetButton = new Button(oCtx);
            oResetButton.setText(sResetText);
            oResetButton.setId(0xBEEF);
            LinearLayout.LayoutParams oResetButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            oResetButtonParams.setMargins(0, 0, 10, 0);
            oRightGroup.addView(oResetButton, oResetButtonParams);

            oResetButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    resetAction();
                }
            });
        }

        // Cancel is always added after reset, so it ends up at the far right.
        Button oCancelButton = new Button(oCtx);
        oCancelButton.setText(sCancelText);
        oCancelButton.setId(0xBABE);
        LinearLayout.LayoutParams oCancelButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        oRightGroup.addView(oCancelButton, oCancelButtonParams);

        oCancelButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                cancelAction();
            }
        });

        m_oCanvas = new ADTGraphometricCanvas(oCtx, dAspectRatio, oSignatureDevice);

        if (m_oCanvas != null)
        {
            RelativeLayout.LayoutParams oCanvasParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            oCanvasParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            oCanvasParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            oCanvasParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Only the confirm button is referenced, so the canvas top follows that button's
            // bottom edge, while the left, right and bottom rules stretch it to the parent edges.
            oCanvasParams.addRule(RelativeLayout.BELOW, oConfirmButton.getId());
            addView(m_oCanvas, oCanvasParams);
        }

        setBackgroundColor(Color.WHITE);
    }

    /**
     * Reports cancel with this view as the only argument; the canvas is left untouched.
     */
    void cancelAction()
    {
        if (m_oListeners.hasListeners())
            m_oListeners.invokeMethodOnAllListeners("onGraphometricViewCancelPressed", this);
    }

    /**
     * Drops the drawing by having the canvas build a fresh surface; no listener is told.
     */
    void resetAction()
    {
        m_oCanvas.clear();
    }

    /**
     * A missing surface, a null capture or a capture with an empty blob ends here with no callback
     * at all, so nothing happens and the user can keep drawing.
     */
    void confirmAction()
    {
        if (m_oCanvas == null)
            return;

        try
        {
            ADTGraphometricData oGraphometricData = m_oCanvas.capture();
            if (oGraphometricData == null)
                return;

            if (oGraphometricData.isEmpty())
                return;

            if (m_oListeners.hasListeners())
                m_oListeners.invokeMethodOnAllListeners("onGraphometricViewConfirmPressed", this, oGraphometricData);
        }
        catch (Throwable e)
        {
            // Because Throwable is caught, an Error from capture or from a confirm listener is
            // reported here instead of escaping the click handler.
            if (m_oListeners.hasListeners())
                m_oListeners.invokeMethodOnAllListeners("onGraphometricViewErrorOccurred", this, e);
        }
    }

    public void addGraphometricViewListener(ADTGraphometricViewListener oListener)
    {
        m_oListeners.addListener(oListener);
    }
    public void removeGraphometricViewListener(ADTGraphometricViewListener oListener)
    {
        m_oListeners.removeListener(oListener);
    }
}
