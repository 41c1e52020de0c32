package it.aruba.agimobile.listener;

import it.aruba.agimobile.core.AGIGraphometricData;
import it.aruba.agimobile.core.AGIGraphometricView;

/**
 * Callbacks from an AGIGraphometricView; only the confirm callback delivers the captured
 * AGIGraphometricData.
 */
public interface AGIGraphometricViewListener {

    /**
     * Called when an error occurs in the graphometric view.
     */
    void onGraphometricViewErrorOccurred(final AGIGraphometricView a_oView, final Throwable a_oException);

    /**
     * Called after the user has touched the cancel button of the view.
     */
    void onGraphometricViewCancelPressed(final AGIGraphometricView a_oView);

    /**
     * Called after the user has touched the confirm button of the view.
     */
    void onGraphometricViewConfirmPressed(final AGIGraphometricView a_oView, final AGIGraphometricData a_oGraphicData);

}
