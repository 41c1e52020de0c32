/*
 * Abstract Android ViewGroup that signature-capture views extend; each subclass supplies close and
 * captureADTGraphometricData, which returns the captured signature data.
 */
package it.aruba.adt.internal.signatureview;

import android.content.Context;
import android.view.ViewGroup;

import it.aruba.adt.graphometric.ADTGraphometricData;

public abstract class GraphometricCanvas extends ViewGroup
{
    protected GraphometricCanvas (Context context)
    {
        super (context);
    }

    public abstract void close ();
    public abstract ADTGraphometricData captureADTGraphometricData ();
}
