/*
 * Callback interface that receives the session and result once a DocFly upload finishes.
 */
package it.aruba.adt.docfly.upload;

import it.aruba.adt.ADTSession;

public interface ADTDocFlyUploadCompletionListener
{
    void onDocFlyUploadCompleted(ADTSession oSession, ADTDocFlyUploadResult oResult);
}
