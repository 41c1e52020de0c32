/*
 * Exposes signing, export and DocFly operations over documents held in an AGIStorage. Each
 * document is an AGISession named by the id returned from putDocumentToSign. Nearly every
 * operation reopens the session by that name through switchSession, which registers this object as
 * the session's completion listener and applies the configured proxy. Session, view and tap
 * callbacks arrive here and are passed on to the single Listener, with the session replaced by its
 * id string. close releases the storage and drops the listener, and from then on callbacks are
 * ignored.
 */
package it.aruba.agimobile;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import it.aruba.adt.internal.FileUtils;
import it.aruba.agimobile.core.AGICAdESSignatureParameters;
import it.aruba.agimobile.core.AGIDocFlyCheckParameters;
import it.aruba.agimobile.core.AGIDocFlyCheckStatus;
import it.aruba.agimobile.core.AGIDocFlyUploadParameters;
import it.aruba.agimobile.core.AGIDocumentType;
import it.aruba.agimobile.core.AGIGraphometricData;
import it.aruba.agimobile.core.AGIGraphometricView;
import it.aruba.agimobile.core.AGIPAdESSignatureParameters;
import it.aruba.agimobile.core.AGIPDFView;
import it.aruba.agimobile.core.AGISession;
import it.aruba.agimobile.core.AGISignatureDeviceType;
import it.aruba.agimobile.core.AGISignatureInfo;
import it.aruba.agimobile.core.AGISignatureLocation;
import it.aruba.agimobile.core.AGIStorage;
import it.aruba.agimobile.core.AGIXAdESSignatureParameters;
import it.aruba.agimobile.listener.AGICAdESSignatureCompletionListener;
import it.aruba.agimobile.listener.AGIDocFlyCheckCompletionListener;
import it.aruba.agimobile.listener.AGIDocFlyUploadCompletionListener;
import it.aruba.agimobile.listener.AGIGraphometricSignatureCompletionListener;
import it.aruba.agimobile.listener.AGIGraphometricViewListener;
import it.aruba.agimobile.listener.AGIPAdESSignatureCompletionListener;
import it.aruba.agimobile.listener.AGISignatureTapListener;
import it.aruba.agimobile.listener.AGIXAdESSignatureCompletionListener;
import it.aruba.utils.ParametersForCanvas;

import java.io.File;
import java.util.ArrayList;

public class AGIGraphometricLibrary implements AGIDocFlyCheckCompletionListener, AGIDocFlyUploadCompletionListener, AGIGraphometricSignatureCompletionListener, AGIGraphometricViewListener, AGISignatureTapListener, AGIPAdESSignatureCompletionListener, AGICAdESSignatureCompletionListener, AGIXAdESSignatureCompletionListener {
    /**
     * Coarse status derived from the session's document state in getSignDocumentStatus. Every
     * state not mapped there becomes NoSuchFile.
     */
    public enum FileStatus {
        NoSuchFile,

        NeverSigned,

        Signed,

        DigitallyClosed
    }

    /**
     * proxyUrl is pushed to a session each time it is attached. It stays null, and so unused,
     * until setConfiguration is called.
     */
    public static class Configuration {
        public String proxyUrl;
    }

    /**
     * Receives the events this object relays. Sessions are identified only by their id string, the
     * same value the document methods take as nameSession.
     */
    public interface Listener {

        void onGraphometricViewConfirmPressed(View oBiometricView, AGIGraphometricData oGraphometricData);

        void onGraphometricViewCancelPressed(View oBiometricView);

        void onGraphometricViewErrorOccurred(View oGraphometricView, Throwable oError);

        void onSignatureTap(String nameSession, View oPDFView, AGISignatureLocation oTapLocation);

        void onGraphometricSignatureCompleted(String nameSession, AGISignatureLocation oLocation, boolean bSucceded, String szErrorOrWarning);

        void onPAdESSignatureCompleted(String nameSession, AGISignatureLocation oLocation, boolean bSucceded, String szErrorOrWarning);

        void onCAdESSignatureCompleted(String nameSession, boolean bSucceded, String szErrorOrWarning);

        void onXAdESSignatureCompleted(String nameSession, boolean bSucceded, String szErrorOrWarning);

        void onDocFlyCheckCompleted(String nameSession, boolean bSucceded, AGIDocFlyCheckStatus oDocStatus, String szErrorOrWarning);

        void onDocFlyUploadCompleted(String nameSession, boolean bSucceded, String szError);
    }

    private Configuration m_oConfiguration;
    private Context m_oContext;
    private Listener m_oListener;
    private AGIStorage m_oStorage;
    private String m_szLicensingServiceVoucher;

    /**
     * The permission is checked before the storage is opened, so on API 23 and later a missing
     * grant fails construction without touching storage. On lower API levels the check is skipped.
     */
    public AGIGraphometricLibrary(Context oContext, String szLicensingServiceVoucher, Listener oListener) throws Exception {
        this.m_szLicensingServiceVoucher = szLicensingServiceVoucher;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (oContext.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                throw new Exception("The WRITE_EXTERNAL_STORAGE permission must be granted for this library to work");
            }
        }

        // The storage is rooted in the app's internal files directory and opened with the
        // licensing voucher. The configuration and listener are set only after this call succeeds.
        m_oStorage = AGIStorage.open(oContext, szLicensingServiceVoucher, oContext.getFilesDir().getAbsolutePath());

        this.m_oContext = oContext;

        m_oConfiguration = new Configuration();

        this.m_oListener = oListener;
    }

    /**
     * A name that opens no session is ignored without error. Otherwise the listeners that
     * switchSession just added are removed before the session is closed, so no further callbacks
     * arrive from it.
     */
    public void closeSession(String nameSession) throws Exception {
        AGISession session = this.switchSession(nameSession);

        if (session == null) {
            return;
        }

        this.detachFromSession(session);

        session.close();
    }

    /**
     * Undoes the six registrations made by attachToSession. The proxy setting applied there is
     * left as it is.
     */
    private void detachFromSession(AGISession oSession) {
        if (oSession == null) {
            return;
        }

        oSession.removeDocFlyCheckCompletionListener(this);
        oSession.removeDocFlyUploadCompletionListener(this);
        oSession.removeGraphometricSignatureCompletionListener(this);
        oSession.removePAdESSignatureCompletionListener(this);
        oSession.removeCAdESSignatureCompletionListener(this);
        oSession.removeXAdESSignatureCompletionListener(this);
    }

    /**
     * Called on every switchSession and on creation, so one session may receive these add calls
     * many times. How repeated adds behave is up to AGISession.
     */
    private void attachToSession(AGISession oSession) {
        if (oSession == null) {
            return;
        }

        oSession.addGraphometricSignatureCompletionListener(this);
        oSession.addPAdESSignatureCompletionListener(this);
        oSession.addDocFlyCheckCompletionListener(this);
        oSession.addDocFlyUploadCompletionListener(this);
        oSession.addCAdESSignatureCompletionListener(this);
        oSession.addXAdESSignatureCompletionListener(this);

        // After setConfiguration, proxyUrl is never null, so an empty string is passed when no
        // proxy was given.
        if (this.m_oConfiguration.proxyUrl != null) {
            oSession.setProxyUrl(this.m_oConfiguration.proxyUrl);
        }
    }

    /**
     * Afterwards m_oStorage is null, so any method that reaches switchSession or the storage must
     * not be called on this instance again. The null listener makes every relayed callback return
     * early.
     */
    public void close() {
        if (this.m_oStorage != null) {
            this.m_oStorage.close();
            this.m_oStorage = null;
        }

        this.m_oListener = null;
    }

    /**
     * The session is opened by name on each call instead of being cached here. openSession may
     * yield null, as closeSession's check allows, and attachToSession ignores a null session.
     */
    private AGISession switchSession(String nameSession) throws Exception {
        AGISession session = this.m_oStorage.openSession(nameSession);

        this.attachToSession(session);

        return session;
    }

    public static String getBiometricDataCryptCertificateSHA256() {
        return AGISession.getBiometricDataCryptCertificateSHA256();
    }

    /**
     * The returned id is the nameSession that every later call on this document uses.
     */
    public String putDocumentToSign(String nameFileToSign) throws Exception {
        AGISession session = this.m_oStorage.createSession(nameFileToSign);

        this.attachToSession(session);

        return session.id();
    }

    public String putDocumentToSign(byte[] abFileToSign, String szDocumentExtension) throws Exception {
        AGISession session = this.m_oStorage.createSession(abFileToSign, szDocumentExtension);

        this.attachToSession(session);

        return session.id();
    }

    /**
     * Keeps the older byte-only signature working by treating the bytes as a PDF.
     */
    @Deprecated
    public String putDocumentToSign(byte[] abFileToSign) throws Exception {
        return this.putDocumentToSign(abFileToSign, "pdf");
    }

    /**
     * Its only effect is opening the session and attaching this object's listeners and proxy.
     */
    public void openExistingDocument(String nameSession) throws Exception {
        this.switchSession(nameSession);
    }

    /**
     * Detaching before delete keeps callbacks from the deleted session from reaching the listener.
     */
    public void deleteDocument(String nameSession) throws Exception {
        AGISession oSession = this.switchSession(nameSession);

        this.detachFromSession(oSession);

        oSession.delete();
    }

    public ArrayList<String> enumerateDocuments() {
        return this.m_oStorage.enumerateSessions();
    }

    public boolean deleteAllDocuments() {
        return this.m_oStorage.deleteAllSessions();
    }

    /**
     * Example: a session whose state is GraphometricSignatureApplied yields Signed.
     * PAdESSignatureApplied, XAdESSignatureApplied and either DocFly state yield DigitallyClosed.
     */
    public FileStatus getSignDocumentStatus(String nameSession) throws Exception {
        AGISession oSession = this.switchSession(nameSession);

        switch (oSession.documentState()) {
            case DocumentReady:
                return FileStatus.NeverSigned;
            case GraphometricSignatureApplied:
                return FileStatus.Signed;
            case PAdESSignatureApplied:
            case XAdESSignatureApplied:
            case DocumentArchivedByDocFly:
            case DocumentSentToDocFly:
                return FileStatus.DigitallyClosed;
            default:
                return FileStatus.NoSuchFile;
        }
    }

    public String getDocumentSHA256(String nameSession) throws Exception {
        AGISession oSession = this.switchSession(nameSession);

        return oSession.documentSHA256();
    }

    public String getDocumentExtension(String nameSession) throws Exception {
        AGISession oSession = this.switchSession(nameSession);

        return oSession.documentExtension();
    }

    public AGIDocumentType getDocumentType(String nameSession) throws Exception {
        AGISession oSession = this.switchSession(nameSession);

        return oSession.documentType();
    }

    /**
     * Writes the full document to the given path, while getLiteFile writes the clean export.
     */
    public void getFile(String nameSession, String nameFileToWrite) throws Exception {
        AGISession oSession = this.switchSession(nameSession);

        oSession.exportDocument(nameFileToWrite);
    }

    public byte[] getFile(String nameSession) throws Exception {
        AGISession oSession = this.switchSession(nameSession);

        return oSession.getDocumentAsByteArray();
    }

    public void getLiteFile(String nameSession, String nameFileToWrite) throws Exception {
        AGISession oSession = this.switchSession(nameSession);

        oSession.exportCleanDocument(nameFileToWrite);
    }

    public byte[] getLiteFile(String nameSession) throws Exception {
        AGISession oSession = this.switchSession(nameSession);

        // The clean export can only write to a path, so the bytes go through a temporary file in
        // the cache directory. The file is deleted afterwards, also when the export or the read
        // fails.
        File file = File.createTempFile("agilite", oSession.documentExtension(), this.m_oContext.getCacheDir());

        byte[] result;
        try {
            oSession.exportCleanDocument(file.getAbsolutePath());

            result = FileUtils.readFile(file);
        } finally {
            // Deleting in finally also runs when the export or the read throws, so result is
            // returned only after both have succeeded.
            file.delete();
        }

        return result;
    }

    /**
     * Only starts the signature. The outcome arrives through onGraphometricSignatureCompleted,
     * which this object registered for in switchSession.
     */
    public void graphometricSignDocument(String nameSession, AGISignatureLocation oSignatureLocation, AGIGraphometricData oGraphometricData, AGISignatureInfo oSignatureInfo) throws Exception {
        AGISession oSession = this.switchSession(nameSession);

        oSession.startGraphometricSignature(oSignatureLocation, oGraphometricData, oSignatureInfo);
    }

    public void graphometricSignDocument(String nameSession, int iOnPage, double dX1, double dY1, double dX2, double dY2, AGIGraphometricData oGraphometricData, AGISignatureInfo oSignatureInfo) throws Exception {
        AGISession oSession = this.switchSession(nameSession);

        oSession.startGraphometricSignature(iOnPage, dX1, dY1, dX2, dY2, oGraphometricData, oSignatureInfo);
    }

    /**
     * Starts a PAdES signature, whose outcome is relayed by onPAdESSignatureCompleted together
     * with the signature location.
     */
    public void digitalSignDocumentRemoteSign(String nameSession, AGIPAdESSignatureParameters oParameters) throws Exception {
        AGISession oSession = this.switchSession(nameSession);

        oSession.startPAdESSignature(oParameters);
    }

    public void startCAdESSignature(String nameSession, AGICAdESSignatureParameters oParameters) throws Exception {
        AGISession oSession = this.switchSession(nameSession);

        oSession.startCAdESSignature(oParameters);
    }

    public void startXAdESSignature(String nameSession, AGIXAdESSignatureParameters oParameters) throws Exception {
        AGISession oSession = this.switchSession(nameSession);

        oSession.startXAdESSignature(oParameters);
    }

    /**
     * The object is kept by reference, so the caller's later edits also reach sessions attached
     * afterwards. Sessions already open pick up the new proxy on their next switchSession. A null
     * argument is not handled and throws.
     */
    public void setConfiguration(Configuration oConfiguration) {
        this.m_oConfiguration = oConfiguration;

        if (this.m_oConfiguration.proxyUrl == null) {
            this.m_oConfiguration.proxyUrl = "";
        }
    }

    /**
     * Returns the live object, not a copy, so changes to it affect later attachments.
     */
    public Configuration getConfiguration() throws Exception {
        return this.m_oConfiguration;
    }

    public String addSignaturePlaceholder(String nameSession, int iOnPage, double dX1, double dY1, double dX2, double dY2) throws Exception {
        AGISession oSession = this.switchSession(nameSession);

        // Only the placeholder's id is returned. The placeholder itself stays with the session.
        return oSession.addSignaturePlaceholder(iOnPage, dX1, dY1, dX2, dY2).id();
    }

    /**
     * The view is bound to no session. Confirm, cancel and error events from it reach the listener
     * with the view itself as the first argument, and the AGIGraphometricData from confirm has the
     * type graphometricSignDocument takes.
     */
    public View showSignBox(double dTouchRoundSize, String szDialogTitle, String szDialogText, String szConfirmButtonTitle, AGISignatureDeviceType oDisplayDeviceType) throws Exception {
        AGIGraphometricView oBiometricView = new AGIGraphometricView(null, this.m_oContext, dTouchRoundSize, szDialogTitle, szDialogText, szConfirmButtonTitle, oDisplayDeviceType);

        oBiometricView.addGraphometricViewListener(this);

        return oBiometricView;
    }

    /**
     * Same as showSignBox, except that the caller's canvas parameters are passed in where
     * showSignBox passes null.
     */
    public View showCustomerSignBox(double dTouchRoundSize, String szDialogTitle, String szDialogText, String szConfirmButtonTitle, AGISignatureDeviceType oDisplayDeviceType, ParametersForCanvas paramForCanvas) throws Exception {
        AGIGraphometricView oBiometricView = new AGIGraphometricView(paramForCanvas, this.m_oContext, dTouchRoundSize, szDialogTitle, szDialogText, szConfirmButtonTitle, oDisplayDeviceType);

        oBiometricView.addGraphometricViewListener(this);

        return oBiometricView;
    }

    public View showDocumentPreview(String nameSession) throws Exception {
        AGISession oSession = this.switchSession(nameSession);

        // The preview is bound to the session, so onSignatureTap can recover the session id from
        // the view.
        AGIPDFView oPDFView = new AGIPDFView(this.m_oContext);

        oPDFView.addSignatureTapListener(this);

        oPDFView.setSession(oSession);

        return oPDFView;
    }

    /**
     * Starts an upload whose result comes back through onDocFlyUploadCompleted.
     */
    public void sendToDocFly(String nameSession, AGIDocFlyUploadParameters oParameters) throws Exception {
        AGISession oSession = this.switchSession(nameSession);

        oSession.startDocFlyUpload(oParameters);
    }

    /**
     * The status is not returned here. It arrives later in onDocFlyCheckCompleted as an
     * AGIDocFlyCheckStatus.
     */
    public void getDocFlyDocStatus(String nameSession, AGIDocFlyCheckParameters oParameters) throws Exception {
        AGISession oSession = this.switchSession(nameSession);

        oSession.startDocFlyCheck(oParameters);
    }

    @Override
    public void onDocFlyCheckCompleted(AGISession oSession, boolean bSucceded, AGIDocFlyCheckStatus oDocStatus, String szError) {
        // The listener is null only after close, and then every relayed callback returns here
        // without effect.
        if (this.m_oListener == null) return;

        this.m_oListener.onDocFlyCheckCompleted(oSession.id(), bSucceded, oDocStatus, szError);
    }

    @Override
    public void onDocFlyUploadCompleted(AGISession oSession, boolean bSucceded, String szError) {
        if (this.m_oListener == null) return;

        this.m_oListener.onDocFlyUploadCompleted(oSession.id(), bSucceded, szError);
    }

    @Override
    public void onGraphometricSignatureCompleted(AGISession oSession, AGISignatureLocation oLocation, boolean bSucceded, String szErrorOrWarning) {
        if (this.m_oListener == null) return;

        this.m_oListener.onGraphometricSignatureCompleted(oSession.id(), oLocation, bSucceded, szErrorOrWarning);
    }

    @Override
    public void onPAdESSignatureCompleted(AGISession oSession, AGISignatureLocation oLocation, boolean bSucceded, String szErrorOrWarning) {
        if (this.m_oListener == null) return;

        this.m_oListener.onPAdESSignatureCompleted(oSession.id(), oLocation, bSucceded, szErrorOrWarning);
    }

    @Override
    public void onGraphometricViewConfirmPressed(AGIGraphometricView oGraphometricView, AGIGraphometricData oGraphometricData) {
        if (this.m_oListener == null) return;

        this.m_oListener.onGraphometricViewConfirmPressed(oGraphometricView, oGraphometricData);
    }

    @Override
    public void onGraphometricViewCancelPressed(AGIGraphometricView oGraphometricView) {
        if (this.m_oListener == null) return;

        this.m_oListener.onGraphometricViewCancelPressed(oGraphometricView);
    }

    @Override
    public void onGraphometricViewErrorOccurred(AGIGraphometricView oGraphometricView, Throwable oError) {
        if (this.m_oListener == null) return;

        this.m_oListener.onGraphometricViewErrorOccurred(oGraphometricView, oError);
    }

    @Override
    public void onSignatureTap(AGIPDFView oPDFView, AGISignatureLocation oTapLocation) {
        if (this.m_oListener == null) return;

        // Taps from a view without a session are dropped, since there is no id to report.
        AGISession session = oPDFView.session();

        if (session == null) {
            return;
        }

        this.m_oListener.onSignatureTap(session.id(), oPDFView, oTapLocation);
    }

    @Override
    public void onCAdESSignatureCompleted(AGISession oSession, boolean bSucceded, String szErrorOrWarning) {
        if (this.m_oListener == null) return;

        this.m_oListener.onCAdESSignatureCompleted(oSession.id(), bSucceded, szErrorOrWarning);
    }

    @Override
    public void onXAdESSignatureCompleted(AGISession oSession, boolean bSucceded, String szErrorOrWarning) {
        if (this.m_oListener == null) return;

        this.m_oListener.onXAdESSignatureCompleted(oSession.id(), bSucceded, szErrorOrWarning);
    }
}
