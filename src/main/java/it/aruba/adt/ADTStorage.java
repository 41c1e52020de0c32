/*
 * Opens a native storage handle and manages the sessions inside it, keeping one Java wrapper per
 * session id in a map. open() creates and opens the handle and throws if that fails; createSession
 * and openSession resolve a native session handle, initialise a wrapper, copy the public
 * connection settings into it and register it. close() closes every registered session before
 * destroying the handle, and after that the session calls throw or return null or false.
 */
package it.aruba.adt;

import android.content.Context;
import android.provider.Settings;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

public class ADTStorage {
    private Context m_oContext;
    private HashMap<String, ADTSession> m_hSessions;
    private ByteBuffer m_ptr = null;

    /**
     * These public settings are read only when a session is created or opened, so changing them
     * later does not affect sessions that are already registered.
     */
    public String proxyUrl = null;

    public boolean enableRESTForARSSService = false;
    public boolean enableHttpBasicAuthForARSSService = false;

    public String httpBasicAuthARSSUsername = null;
    public String httpBasicAuthARSSPassword = null;

    public boolean enableRESTForVOLService = false;
    public boolean enableHttpBasicAuthForVOLService = false;

    public String httpBasicAuthVOLUsername = null;
    public String httpBasicAuthVOLPassword = null;

    static {
        // Runs when the class is initialised, so the native library is loaded before any native
        // method here can be called.
        System.loadLibrary("agicore");
    }

    private ADTStorage(Context oApplicationContext) {
        m_oContext = oApplicationContext;
        m_hSessions = new HashMap<String, ADTSession>();
    }

    /**
     * Factory: an open failure throws, and no half-open storage is returned to the caller.
     */
    public static ADTStorage open(Context oApplicationContext, String szStoragePath, String szPassword) throws ADTException {
        ADTStorage oStorage = new ADTStorage(oApplicationContext);
        String szError = oStorage.internalOpen(szStoragePath, szPassword);
        if (szError != null && szError.length() > 0)
            throw ADTException.fromError(szError);

        return oStorage;
    }

    /**
     * The device's ANDROID_ID goes to native open as the copy-protection id. On error the new
     * handle is destroyed and m_ptr reset, so the object stays closed.
     */
    private String internalOpen(String szStoragePath, String szPassword) {
        if (m_ptr != null)
            close();

        m_ptr = nativeCreate();
        if (m_ptr == null)
            return "Allocation failed";

        String szAndroidId = Settings.Secure.getString(m_oContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        String szError = nativeOpen(m_ptr, szStoragePath, szAndroidId, szPassword);

        if (szError != null && szError.length() > 0) {
            nativeDestroy(m_ptr);
            m_ptr = null;
        }

        return szError;
    }

    /**
     * Copies each connection and basic-auth setting onto the new session; the proxy goes through
     * setProxyUrl and the rest are plain field assignments.
     */
    private void internalInitSession(ADTSession oSession) {
        oSession.setProxyUrl(this.proxyUrl);

        oSession.enableRESTForARSSService = this.enableRESTForARSSService;
        oSession.enableHttpBasicAuthForARSSService = this.enableHttpBasicAuthForARSSService;
        oSession.httpBasicAuthARSSUsername = this.httpBasicAuthARSSUsername;
        oSession.httpBasicAuthARSSPassword = this.httpBasicAuthARSSPassword;

        oSession.enableRESTForVOLService = this.enableRESTForVOLService;
        oSession.enableHttpBasicAuthForVOLService = this.enableHttpBasicAuthForVOLService;
        oSession.httpBasicAuthVOLUsername = this.httpBasicAuthVOLUsername;
        oSession.httpBasicAuthVOLPassword = this.httpBasicAuthVOLPassword;
    }

    public void close() {
        if (m_ptr == null)
            return;

        // The loop runs over a snapshot of the map values, so removals from m_hSessions through
        // internalSessionClosing while sessions close cannot disturb it.
        ArrayList<ADTSession> aSessions = new ArrayList<ADTSession>();

        aSessions.addAll(m_hSessions.values());

        for (ADTSession oSession : aSessions) {
            oSession.close();
        }

        m_hSessions.clear();

        nativeDestroy(m_ptr);
        m_ptr = null;
    }

    @Override
    public void finalize() throws Throwable {
        if (m_ptr != null)
            close();

        super.finalize();
    }

    public ADTSession createSession() throws ADTException {
        if (m_ptr == null)
            throw ADTException.fromError("Storage not open");

        // The native reply is "id:<ID>" on success, and any other text is treated as the error, so
        // "id:abc" yields the id "abc".
        String szID = nativeCreateSession(m_ptr);

        if (szID == null || szID.length() < 1)
            throw ADTException.fromError("Bad native return value");

        //ID è nella forma id:<ID>

        if (!szID.startsWith("id:"))
            throw ADTException.fromError(szID);

        szID = szID.substring(3);

        ByteBuffer ptrSession = nativeFindSession(m_ptr, szID);

        if (ptrSession == null)
            throw ADTException.fromError("Session not found");

        ADTSession oSession = new ADTSession(this, m_oContext, szID, ptrSession);

        // The session is registered only after init succeeds; a failed init closes it and throws a
        // generic error.
        String szError = oSession._internalInit();

        if (szError != null && szError.length() > 0) {
            oSession.close();

            throw ADTException.fromError("Failed to initialize the session");
        }

        internalInitSession(oSession);
        m_hSessions.put(szID, oSession);

        return oSession;
    }

    public ADTSession openSession(String szSessionId) throws ADTException {
        if (m_ptr == null)
            throw ADTException.fromError("Storage not open");

        // Returns the wrapper already registered for this id, so one id always maps to one live
        // wrapper.
        ADTSession oSession = m_hSessions.get(szSessionId);
        if (oSession != null)
            return oSession;

        ByteBuffer ptrSession = nativeFindSession(m_ptr, szSessionId);

        // A session not yet loaded natively is opened first, then looked up again.
        if (ptrSession == null) {
            String szError = nativeOpenSession(m_ptr, szSessionId);

            if (szError != null && szError.length() > 0)
                throw ADTException.fromError(szError);

            ptrSession = nativeFindSession(m_ptr, szSessionId);

            if (ptrSession == null)
                throw ADTException.fromError("Session was opened but it does not exist anymore");
        }

        oSession = new ADTSession(this, m_oContext, szSessionId, ptrSession);

        String szError = oSession._internalInit();

        if (szError != null && szError.length() > 0) {
            oSession.close();

            throw ADTException.fromError("Failed to initialize the session");
        }

        internalInitSession(oSession);
        m_hSessions.put(szSessionId, oSession);

        return oSession;
    }

    public ArrayList<String> enumerateSessions() {
        if (m_ptr == null)
            return null;

        // The native list is comma separated and empty tokens are skipped, so "a,,b" gives [a, b];
        // null means closed storage or no native result.
        String szSessions = nativeEnumerateSessions(m_ptr);

        if (szSessions == null)
            return null;

        ArrayList<String> aSessions = new ArrayList<String>();

        String[] aTokens = szSessions.split(",");

        if (aTokens == null)
            return null;

        for (String szToken : aTokens) {
            if (szToken == null || szToken.length() < 1)
                continue;

            aSessions.add(szToken);
        }

        return aSessions;
    }

    /**
     * Opens and deletes every enumerated session. A session that fails to open is logged and
     * skipped, and the result is then false; with no sessions it returns true.
     */
    public boolean deleteAllSessions() {
        if (m_ptr == null)
            return false;

        ArrayList<String> aSessionIDs = enumerateSessions();

        if (aSessionIDs == null)
            return false;

        boolean byOK = true;

        for (String szID : aSessionIDs) {
            ADTSession oSession = null;

            try {
                oSession = openSession(szID);
            } catch (Exception oException) {
                oException.printStackTrace();

                byOK = false;

                continue;
            }

            oSession.delete();
        }

        return byOK;
    }

    /**
     * Removes the wrapper keyed by the session's id, so a later openSession builds a new one.
     */
    void internalSessionClosing(ADTSession oSession) {
        m_hSessions.remove(oSession.id());
    }

    private native ByteBuffer nativeCreate();

    private native boolean nativeDestroy(ByteBuffer ptr);

    private native String nativeOpen(ByteBuffer ptr, String szStoragePath, String szCopyProtectionId, String szPassword);

    private native ByteBuffer nativeFindSession(ByteBuffer ptr, String szID);

    private native String nativeCreateSession(ByteBuffer ptr);

    private native String nativeEnumerateSessions(ByteBuffer ptr);

    private native String nativeOpenSession(ByteBuffer ptr, String szID);

}
