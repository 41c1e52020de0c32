package it.aruba.adt.timestamp;

import it.aruba.adt.ADTSession;

public interface ADTTimestampCompletionListener {

    /**
     * Receives the session and the combined outcome of a timestamp request.
     */
    void onTimestampCompleted(ADTSession session, ADTTimestampResult result);

}
