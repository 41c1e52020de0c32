/*
 * Static factory that picks a GraphometricCanvas for a signing device type, with one overload per
 * device-type enum; both overloads always throw, so callers must handle the Exception.
 */
package it.aruba.adt.internal.signatureview;

import android.content.Context;

import it.aruba.adt.graphometric.ui.ADTSignatureDeviceType;
import it.aruba.agimobile.core.AGISignatureDeviceType;

public class GraphometricCanvasFactory
{
    /**
     * The private constructor stops instantiation, so the class is used only through its static
     * methods.
     */
    private GraphometricCanvasFactory ()
    {
    }

    public static GraphometricCanvas createSignatureView (Context context, AGISignatureDeviceType deviceType) throws Exception
    {
        // Every AGISignatureDeviceType value ends here, since no device type is checked first.
        throw new Exception ("Unsupported signing hardware");
    }

    public static GraphometricCanvas createSignatureView (Context context, ADTSignatureDeviceType deviceType) throws Exception
    {
        throw new Exception ("Unsupported signing hardware");
    }
}
