/*
 * Wraps an ADTStorage opened with a path and password, and hands out AGISession objects that each
 * pair one ADTSession with one ADTDocument. open builds the wrapper and calls internalOpen, then
 * turns any error text into an exception through ADTException.fromError. The storage field is null
 * until opened and again after close. In that state the session methods throw "Storage not open",
 * enumerateSessions returns null and deleteAllSessions returns false.
 */
package it.aruba.agimobile.core;

import android.content.Context;

import it.aruba.adt.ADTDocument;
import it.aruba.adt.ADTException;
import it.aruba.adt.ADTSession;
import it.aruba.adt.ADTStorage;

import java.util.ArrayList;

public class AGIStorage {

    private Context m_oContext;
    private ADTStorage m_oADTStorage;

    static {
        // Runs once when the class is initialized, so the native library is loaded before any open
        // call; a load failure fails class initialization.
        System.loadLibrary("agicore");
    }

    /**
     * Private, so instances come only from open, which throws unless the storage opened.
     */
    private AGIStorage(Context a_oContext) {
        m_oContext = a_oContext;
        m_oADTStorage = null;
    }

    public static AGIStorage open(Context a_oContext, String a_sPath, String a_sPassword) throws Exception {
        AGIStorage oRet = new AGIStorage(a_oContext);

        String sError = oRet.internalOpen(a_sPath, a_sPassword);

        // A null or empty string means success, since internalOpen returns "" when ADTStorage.open
        // does not throw.
        if ((sError != null) && (sError.length() > 0))
            throw(ADTException.fromError(sError));

        return(oRet);
    }

    /**
     * Returns an empty string on success, otherwise the message of the exception raised by
     * ADTStorage.open, or the exception itself as text when it has no message.
     */
    private String internalOpen(String a_sPath, String a_sPassword) {
        String sRet;

        // Closes any storage already held before opening another, so one wrapper never holds two.
        if (m_oADTStorage != null)
            close();

        try {
            m_oADTStorage = ADTStorage.open(m_oContext, a_sPath, a_sPassword);
            sRet = "";
        } catch(Exception oEx) {
            sRet = (oEx.getMessage() != null) ? oEx.getMessage() : oEx.toString();
        }

        return(sRet);
    }

    public void close() {
        if (m_oADTStorage == null)
            return;

        m_oADTStorage.close();
        // Clearing the field makes a second close a no-op and makes later session calls throw.
        m_oADTStorage = null;
    }

    @Override
    public void finalize() throws Throwable {
        // Releases the storage if the caller never called close, at whatever time garbage
        // collection runs this.
        if (m_oADTStorage != null)
            close();

        super.finalize();
    }

    public AGISession createSession(String a_sFilePath) throws Exception {
        if (m_oADTStorage == null)
            throw(new Exception("Storage not open"));

        ADTSession oADTSession = m_oADTStorage.createSession();
        ADTDocument oADTDocument = oADTSession.addDocument(a_sFilePath, true);
        AGISession oRet = new AGISession(this, oADTSession, oADTDocument);

        return(oRet);
    }

    public AGISession createSession(byte[] a_dData, String a_sExtension) throws Exception {
        if (m_oADTStorage == null)
            throw(new Exception("Storage not open"));

        ADTSession oADTSession = m_oADTStorage.createSession();
        // The document name is the session id, a dot and a_sExtension: id "s1" with "pdf" gives
        // "s1.pdf".
        ADTDocument oADTDocument = oADTSession.addDocument(a_dData, oADTSession.id() + "." + a_sExtension);
        AGISession oRet = new AGISession(this, oADTSession, oADTDocument);

        return(oRet);
    }

    public AGISession openSession(String a_sSessionId) throws Exception {
        if (m_oADTStorage == null)
            throw(new Exception("Storage not open"));

        ADTSession oADTSession = m_oADTStorage.openSession(a_sSessionId);

        if (oADTSession == null)
            return(null);

        // AGISession wraps a single document, so a session with zero or several documents is
        // rejected rather than partly wrapped.
        if (oADTSession.documents().size() != 1)
            throw(new Exception("This session was created with a newer API, you should use ADTStorage/ADTSession instead"));

        // Returns the AGISession already attached to this ADT session instead of building a second
        // wrapper for it.
        if (oADTSession._internalAGISession() != null)
            return(oADTSession._internalAGISession());

        ADTDocument oDocument = oADTSession.documents().get(0);

        return(new AGISession(this, oADTSession, oDocument));
    }

    public ArrayList<String> enumerateSessions() {
        if (m_oADTStorage == null)
            return(null);

        return(m_oADTStorage.enumerateSessions());
    }

    public boolean deleteAllSessions() {
        if (m_oADTStorage == null)
            return(false);

        return(m_oADTStorage.deleteAllSessions());
    }
}
