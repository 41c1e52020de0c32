/*
 * Callbacks that ADTGraphometricView fires for cancel, for confirm with non-empty captured data,
 * and for a Throwable raised while confirming.
 */
package it.aruba.adt.graphometric.ui;

import it.aruba.adt.graphometric.ADTGraphometricData;

public interface ADTGraphometricViewListener
{
    void onGraphometricViewCancelPressed(ADTGraphometricView oView);
    void onGraphometricViewConfirmPressed(ADTGraphometricView oView, ADTGraphometricData oData);
    void onGraphometricViewErrorOccurred(ADTGraphometricView oView, Throwable oException);
}
