package it.aruba.adt;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import it.aruba.adt.arss.sendcredential.ADTSendCredentialCompletionListener;
import it.aruba.adt.arss.sendcredential.ADTSendCredentialParameters;
import it.aruba.adt.arss.sendcredential.ADTSendCredentialResult;
import it.aruba.adt.arss.signature.ADTSignatureInfo;
import it.aruba.adt.arss.signature.ADTSignatureLocation;
import it.aruba.adt.arss.signature.cades.ADTCAdESSignatureCompletionListener;
import it.aruba.adt.arss.signature.cades.ADTCAdESSignatureParameters;
import it.aruba.adt.arss.signature.cades.ADTCAdESSignatureResult;
import it.aruba.adt.arss.signature.pades.ADTPAdESSignatureCompletionListener;
import it.aruba.adt.arss.signature.pades.ADTPAdESSignatureParameters;
import it.aruba.adt.arss.signature.pades.ADTPAdESSignatureResult;
import it.aruba.adt.arss.signature.xades.ADTXAdESSignatureCompletionListener;
import it.aruba.adt.arss.signature.xades.ADTXAdESSignatureParameters;
import it.aruba.adt.arss.signature.xades.ADTXAdESSignatureResult;
import it.aruba.adt.docfly.check.ADTDocFlyCheckCompletionListener;
import it.aruba.adt.docfly.check.ADTDocFlyCheckParameters;
import it.aruba.adt.docfly.check.ADTDocFlyCheckResult;
import it.aruba.adt.docfly.upload.ADTDocFlyUploadCompletionListener;
import it.aruba.adt.docfly.upload.ADTDocFlyUploadParameters;
import it.aruba.adt.docfly.upload.ADTDocFlyUploadResult;
import it.aruba.adt.graphometric.ADTGraphometricData;
import it.aruba.adt.graphometric.ADTGraphometricSignatureCompletionListener;
import it.aruba.adt.graphometric.ADTGraphometricSignatureParameters;
import it.aruba.adt.graphometric.ADTGraphometricSignatureResult;
import it.aruba.adt.internal.BitmapHelper;
import it.aruba.adt.internal.ListenerSet;
import it.aruba.adt.internal.json.FastJSONArray;
import it.aruba.adt.internal.json.FastJSONObject;
import it.aruba.adt.timestamp.ADTTimestampCompletionListener;
import it.aruba.adt.timestamp.ADTTimestampParameters;
import it.aruba.adt.timestamp.ADTTimestampResult;
import it.aruba.adt.verification.response.ADTVOLSignatureVerificationResponse;
import it.aruba.adt.verification.response.ADTVOLSigner;
import it.aruba.adt.verification.response.ADTVOLTimestampDataVerificationResponse;
import it.aruba.adt.verification.response.ADTVOLTimestampTokenVerificationResponse;
import it.aruba.adt.verification.signature.ADTSignatureVerificationCompletionListener;
import it.aruba.adt.verification.signature.ADTSignatureVerificationParameters;
import it.aruba.adt.verification.signature.ADTSignatureVerificationResult;
import it.aruba.adt.verification.timestamp.data.ADTTimestampDataVerificationCompletionListener;
import it.aruba.adt.verification.timestamp.data.ADTTimestampDataVerificationParameters;
import it.aruba.adt.verification.timestamp.data.ADTTimestampDataVerificationResult;
import it.aruba.adt.verification.timestamp.token.ADTTimestampTokenVerificationCompletionListener;
import it.aruba.adt.verification.timestamp.token.ADTTimestampTokenVerificationParameters;
import it.aruba.adt.verification.timestamp.token.ADTTimestampTokenVerificationResult;
import it.aruba.agimobile.core.AGISession;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Rappresenta una sessione di operazioni di firma digitale.
 */
@SuppressWarnings({"WeakerAccess", "UnusedReturnValue", "unused"})
public class ADTSession
{
    //
    // Public interface
    //

    /**
     * Restituisce l'identificatore di questa sessione.
     * @return Stringa contenente l'identificatore della sessione.
     */
    public String id()
    {
        // After close, m_ptr is null and the id is no longer reported even though m_szId is still
        // stored.
        if (m_ptr == null)
            return null;

        return m_szId;
    }

    /** Chiude una sessione di firma digitale.
     * Revoca l'accesso a tutti i documenti della sessione e rimuove tutti i listener e le operazioni in attesa.
     */
    public void close()
    {
        // A closed session has m_ptr set to null; every public operation checks it first, so
        // calling close twice or using the session after close does nothing or throws "Session not
        // open".
        if (m_ptr == null)
            return;

        //
        // Revoke access to all the documents that belongs to this session.
        //

        for (ADTDocument oDocument : m_aDocuments)
        {
            // Documents are closed before the native session is closed, so no ADTDocument keeps
            // working on native data that nativeClose is about to release.
            oDocument._internalClose();
        }

        //
        // Close this session in the storage.
        //

        m_oStorage.internalSessionClosing(this);

        //
        // Close this session.
        //

        nativeClose(m_ptr);
        m_ptr = null;
        m_aDocuments.clear();
        m_oStorage = null;

        // The listener sets are cleared but kept non-null, so add and remove calls after close
        // still work and simply have no effect.
        m_oCAdESSignatureCompletionListenerSet.clear();
        m_oXAdESSignatureCompletionListenerSet.clear();
        m_oPAdESSignatureCompletionListenerSet.clear();
        m_oSendCredentialCompletionListenerSet.clear();
        m_oGraphometricSignatureCompletionListenerSet.clear();
        m_oSignatureVerificationCompletionListenerSet.clear();
        m_oTimestampTokenVerificationCompletionListenerSet.clear();
        m_oTimestampDataVerificationCompletionListenerSet.clear();
        m_oDocFlyUploadCompletionListenerSet.clear();
        m_oDocFlyCheckCompletionListenerSet.clear();
        m_oTimestampCompletionListenerSet.clear();

        // Every operation handler is cleared under the session lock, the same lock each native
        // callback takes before posting. Once close leaves this block, any result the native side
        // still delivers finds a null handler and is dropped, and removeCallbacksAndMessages also
        // drops results already posted but not yet run.
        synchronized (this)
        {
            if (m_oCAdESSignatureCompletionHandler != null)
            {
                m_oCAdESSignatureCompletionHandler.removeCallbacksAndMessages(null);
                m_oCAdESSignatureCompletionHandler = null;
            }

            if (m_oXAdESSignatureCompletionHandler != null)
            {
                m_oXAdESSignatureCompletionHandler.removeCallbacksAndMessages(null);
                m_oXAdESSignatureCompletionHandler = null;
            }

            if (m_oPAdESSignatureCompletionHandler != null)
            {
                m_oPAdESSignatureCompletionHandler.removeCallbacksAndMessages(null);
                m_oPAdESSignatureCompletionHandler = null;
            }

            if (m_oSendCredentialCompletionHandler != null)
            {
                m_oSendCredentialCompletionHandler.removeCallbacksAndMessages(null);
                m_oSendCredentialCompletionHandler = null;
            }

            if (m_oGraphometricSignatureCompletionHandler != null)
            {
                m_oGraphometricSignatureCompletionHandler.removeCallbacksAndMessages(null);
                m_oGraphometricSignatureCompletionHandler = null;
            }

            if (m_oVerificationCompletionHandler != null)
            {
                m_oVerificationCompletionHandler.removeCallbacksAndMessages(null);
                m_oVerificationCompletionHandler = null;
            }

            if (m_oDocFlyCheckCompletionHandler != null)
            {
                m_oDocFlyCheckCompletionHandler.removeCallbacksAndMessages(null);
                m_oDocFlyCheckCompletionHandler = null;
            }

            if (m_oDocFlyUploadCompletionHandler != null)
            {
                m_oDocFlyUploadCompletionHandler.removeCallbacksAndMessages(null);
                m_oDocFlyUploadCompletionHandler = null;
            }

            if (m_oTimestampCompletionHandler != null)
            {
                m_oTimestampCompletionHandler.removeCallbacksAndMessages(null);
                m_oTimestampCompletionHandler = null;
            }
        }
    }

    /** Chiude e cancella una sessione di firma digitale.
     * Revoca l'accesso a tutti i documenti della sessione, cancella i dati della sessione e poi la chiude.
     */
    public void delete()
    {
        // Documents are closed and the storage data deleted while m_ptr is still valid; close()
        // then releases the native session and resets every field and handler.
        if (m_ptr == null)
            return;

        //
        // Revoke access to all the documents that belongs to this session.
        //

        for (ADTDocument oDocument : m_aDocuments)
        {
            oDocument._internalClose();
        }

        //
        // Delete this session.
        //

        nativeDeleteStorage(m_ptr);

        //
        // Close this session.
        //

        close();
    }

    /** Imposta un proxy per le operazioni successive.
     * @param szProxyUrl È l'url di proxy.
     */
    public void setProxyUrl(String szProxyUrl)
    {
        // Setting a proxy on a closed session is silently ignored.
        if (m_ptr == null)
            return;

        nativeSetProxyUrl(m_ptr, szProxyUrl);
    }

    /** Restituisce l'url di proxy impostato (vedere setProxyUrl).
     * @return  Se non viene impostato nessun proxy tramite setProxyUrl, restituisce una stringa vuota, altrimenti restituisce l'url del proxy
     */
    public String proxyUrl()
    {
        // A closed session reports no proxy in the same way as an open one with none set.
        if (m_ptr == null)
            return "";

        // The native value is expected to start with "proxy:"; anything else, including null or
        // empty, is reported as no proxy.
        String szProxyUrl = nativeGetProxyUrl(m_ptr);
        if (szProxyUrl == null || szProxyUrl.length() < 1)
            return "";

        if (!szProxyUrl.startsWith("proxy:"))
            return "";

        // Drops the six characters of "proxy:". Example: "proxy:host:8080" returns "host:8080".
        return szProxyUrl.substring(6);
    }

    /** Aggiunge alla sessione un documento a partire dal percorso specificato.
     * @param szFilePath È una string contenente il percorso di un file in un qualsiasi formato che si vuole firmare.
     * Non verranno fatte verifiche sul formato del file.
     * L'applicazione dovrà accertarsi che si tratti di un file firmabile con il formato di firma digitale richiesto.
     * I file contenenti dati non compatibili con la firma digitale potrebbero dare errori in fase di firma.
     * @return Impostata all'oggetto ADTDocument che serve a rappresentare il documento appena aggiunto.
     * @exception ADTException
     */
    public ADTDocument addDocument(String szFilePath) throws ADTException
    {
        //
        // By default, the document is copied.
        //

        return addDocument(szFilePath, true);
    }

    /** Aggiunge alla sessione un documento a partire dal percorso specificato, con possibilità di specificare se il file deve essere copiato.
     * @param szFilePath È una string contenente il percorso di un file in un qualsiasi formato che si vuole firmare.
     * Non verranno fatte verifiche sul formato del file.
     * L'applicazione dovrà accertarsi che si tratti di un file firmabile con il formato di firma digitale richiesto.
     * I file contenenti dati non compatibili con la firma digitale potrebbero dare errori in fase di firma.
     * @param bCopy Se true, una copia del documento viene inclusa nella sessione.
     * @return Impostata all'oggetto ADTDocument che serve a rappresentare il documento appena aggiunto.
     * @exception ADTException
     */
    public ADTDocument addDocument(String szFilePath, boolean bCopy) throws ADTException
    {
        // A closed session and an empty or null path are refused before any native call.
        if (m_ptr == null)
            throw ADTException.fromError("Session not open");
        if (szFilePath == null || szFilePath.length() < 1)
            throw ADTException.fromError("Bad document path");

        // bCopy is passed through unchanged; the one-argument overload always passes true.
        String szDocumentTrailer = nativeCreateDocumentFromFilePath(m_ptr, szFilePath, bCopy);

        return _importDocumentTrailer(szDocumentTrailer);
    }

    /** Aggiunge alla sessione un documento a partire da un array di bytes.
     * @param aData È un array di bytes contenente i dati di un file in un qualsiasi formato che si vuole firmare.
     * Non verranno fatte verifiche sul formato del file.
     * L'applicazione dovrà accertarsi che si tratti di un file firmabile con il formato di firma digitale richiesto.
     * I file contenenti dati non compatibili con la firma digitale potrebbero dare errori in fase di firma.
     * @return Impostata all'oggetto ADTDocument che serve a rappresentare il documento appena aggiunto.
     * @exception ADTException
     */
    public ADTDocument addDocument(byte[] aData, String szAssetPath) throws ADTException
    {
        // Only the open-session check is made here; the data and asset path go straight to the
        // native side.
        if (m_ptr == null)
            throw ADTException.fromError("Session not open");

        String szDocumentTrailer = nativeCreateDocumentFromByteArray(m_ptr, aData, szAssetPath);

        return _importDocumentTrailer(szDocumentTrailer);
    }

    // The native create calls return "id:" followed by the new document id on success and an error
    // message otherwise. Example: "id:7" yields id "7"; "Cannot read file" is thrown as the error.
    private ADTDocument _importDocumentTrailer(String szDocumentTrailer) throws ADTException
    {
        if (szDocumentTrailer == null || szDocumentTrailer.length() < 1)
            throw ADTException.fromError("Bad native return value");

        if (!szDocumentTrailer.startsWith("id:"))
            throw ADTException.fromError(szDocumentTrailer);

        //
        // The document has been created successfully.
        //

        String szId = szDocumentTrailer.substring(3);
        // The document pointer is looked up by id after creation; the ADTDocument is added to
        // m_aDocuments only when the pointer is found, so a lookup failure leaves the session's
        // Java list unchanged.
        ByteBuffer ptrDocument = nativeFindDocument(m_ptr, szId);
        if (ptrDocument == null)
            throw ADTException.fromError("Document not found");

        ADTDocument oResultDocument = new ADTDocument(this, szId, ptrDocument);

        // Every document created through addDocument is kept in m_aDocuments, the list that
        // _documentById, close and exportAllDocuments walk.
        m_aDocuments.add(oResultDocument);

        return oResultDocument;
    }

    /** Aggiunge alla sessione un documento a partire da un asset dell'applicazione.
     * @param szAssetPath È il percorso di un asset in un qualsiasi formato che si vuole firmare.
     * Non verranno fatte verifiche sul formato del file.
     * L'applicazione dovrà accertarsi che si tratti di un file firmabile con il formato di firma digitale richiesto.
     * I file contenenti dati non compatibili con la firma digitale potrebbero dare errori in fase di firma.
     * @return Impostata all'oggetto ADTDocument che serve a rappresentare il documento appena aggiunto.
     * @exception ADTException
     */
    public ADTDocument addDocument(Context oContext, String szAssetPath) throws ADTException, IOException
    {
        // A null asset path is refused here, but an empty one is passed on to the asset manager.
        if (m_ptr == null)
            throw ADTException.fromError("Session not open");
        if (szAssetPath == null)
            throw ADTException.fromError("Bad asset name");

        byte[] aResultBuffer;
        InputStream oInputStream;

        try
        {
            oInputStream = oContext.getAssets().open(szAssetPath);

            // The asset is read to its end (available() may be less than its size), and the asset
            // path is passed to the native side along with the bytes.
            java.io.ByteArrayOutputStream oBuffer = new java.io.ByteArrayOutputStream();
            byte[] aChunk = new byte[8192];
            int nRead;
            while ((nRead = oInputStream.read(aChunk)) != -1)
                oBuffer.write(aChunk, 0, nRead);
            aResultBuffer = oBuffer.toByteArray();
            oInputStream.close();
        }
        catch (IOException e)
        {
            // I/O errors from opening or reading the asset are rethrown unchanged, so callers see
            // IOException and not ADTException; no document is created.
            throw e;
        }

        String szDocumentTrailer = nativeCreateDocumentFromByteArray(m_ptr, aResultBuffer, szAssetPath);

        return _importDocumentTrailer(szDocumentTrailer);
    }

    /** Restituisce l'elenco dei file contenuti nella sessione
     * @return I file in entrata della sessione.
     */
    public List<ADTDocument> documents()
    {
        // Returns the session's own list, not a copy, so changes made by the caller change the
        // session's documents.
        return m_aDocuments;
    }

    /** Estrae tutti i file della sessione in una directory.
     * Ogni file viene copiato mantenendo il suo nome.
     * I file vengono scritti uno a uno, quindi, se l'operazione genera errore, alcuni file potrebbero essere stati esportati e altri no.
     * @param szDirectoryPath è la directory in cui copiare i file.
     * @exception ADTException
     */
    public void exportAllDocuments(String szDirectoryPath) throws ADTException
    {
        // Files are written one at a time in list order; the first export that throws stops the
        // loop and leaves later documents unexported.
        if (m_ptr == null)
            throw ADTException.fromError("Session not open");

        for (ADTDocument oDocument : m_aDocuments)
        {
            // The target path is the directory, a slash and the document's file name. Example:
            // "/data/out" and "a.pdf" give "/data/out/a.pdf"; a directory ending in a slash gives
            // a double slash.
            oDocument.export(szDirectoryPath + "/" + oDocument.fileName());
        }
    }

    // Returns the first document whose id equals szId, or null for a null or empty id or when no
    // document matches. The callback parsers rely on the null to mark a result as failed.
    ADTDocument _documentById(String szId)
    {
        if (szId == null)
            return null;
        if (szId.length() < 1)
            return null;

        for (ADTDocument oDocument : m_aDocuments)
        {
            // Compares with equals on each document's id, so the first match in list order wins if
            // two documents share an id.
            if (oDocument.id().equals(szId))
                return oDocument;
        }

        return null;
    }

    // Removes the document from the session list only; no native call is made here.
    void _internalDocumentDeleted(ADTDocument oDocument)
    {
        m_aDocuments.remove(oDocument);
    }

    //
    // Private interface.
    //

    private native boolean nativeClose(ByteBuffer ptr);
    private native boolean nativeDeleteStorage(ByteBuffer ptr);

    private native void nativeSetProxyUrl(ByteBuffer ptr, String szProxyUrl);

    private native String nativeGetProxyUrl(ByteBuffer ptr);

    private native String nativeCreateDocumentFromFilePath(ByteBuffer ptr, String szFilePath, boolean bCopy);
    private native String nativeCreateDocumentFromByteArray(ByteBuffer ptr, byte[] aData, String szAssetPath);

    private native String nativeEnumerateDocuments(ByteBuffer ptr);
    private native ByteBuffer nativeFindDocument(ByteBuffer ptr, String szId);

    private native String nativeStartCAdESSignature(ByteBuffer ptr, String szDestinationFolder, boolean bIncludeOriginalDocuments, String szWebServiceUrl, String szTypeOTPAuth, String szDelegatedDomain, String szUsername, String szPassword, String szOtp, String szDelegatedUsername, String szTsaUrl, String szTsaUsername, String szTsaPassword, boolean bEnableREST, boolean bEnableHttpBasicAuth, String szHttpBasicAUsername, String szHttpBasicAPassword, int nSignatureType, String szCounterSignatureId);
    private native String nativeAbortCAdESSignature(ByteBuffer ptr);

    private native String nativeStartXAdESSignature(ByteBuffer ptr, String szWebServiceUrl, String szTypeOTPAuth, String szDelegatedDomain, String szUsername, String szPassword, String szOtp, String szDelegatedUsername, String szTsaUrl, String szTsaUsername, String szTsaPassword, boolean bEnableREST, boolean bEnableHttpBasicAuth, String szHttpBasicAUsername, String szHttpBasicAPassword, int nSignatureType, String szDestinationFolder);
    private native String nativeAbortXAdESSignature(ByteBuffer ptr);

    private native String nativeStartPAdESSignature(ByteBuffer ptr, int nPageIndex, double dLeft, double dBottom, double dWidth, double dHeight, byte[] aAppearancePNG, byte[] aAppearanceAlpha, String szAppearanceText, String szSignerName, String szSignatureReason, String szSignatureLocation, String szSignatureContact, String szWebServiceUrl, String szTypeOTPAuth, String szDelegatedDomain, String szUsername, String szPassword, String szOtp, String szDelegatedUsername, String szTsaUrl, String szTsaUsername, String szTsaPassword, boolean bEnableREST, boolean bEnableHttpBasicAuth, String szHttpBasicAUsername, String szHttpBasicAPassword, int nSignatureType, String szDestinationFolder);
    private native String nativeAbortPAdESSignature(ByteBuffer ptr);

    private native String nativeStartSendCredential(ByteBuffer ptr, String szWebServiceUrl, String szTypeOTPAuth, String szDelegatedDomain, String szUsername, String szPassword, int nCredentialType, String szDelegatedUsername, boolean bEnableREST, boolean bEnableHttpBasicAuth, String szHttpBasicAUsername, String szHttpBasicAPassword);
    private native String nativeAbortSendCredential(ByteBuffer ptr);

    private native String nativeStartGraphometricSignature(ByteBuffer ptr, String szSignedDocument, String szPlaceholderId, int nPageIndex, double dLeft, double dBottom, double dWidth, double dHeight, byte[] aAppearanceBitmap, byte[] aAppearanceAlpha, byte[] aIsoBlob, int nOffsetX, int nOffsetY, int nDpiX, int nDpiY, int nMaxPressure, int nSignBoxLeft, int nSignBoxBottom, int nSignBoxWidth, int nSignBoxHeight, int nStrokeCount, String szDeviceModel, int nSignBoxRight, int nSignBoxTop, double dPhysicalWidthMm, double dPhysicalHeightMm, String szSignerName, String szSignatureReason, String szSignatureLocation, String szSignatureContact);
    private native String nativeAbortGraphometricSignature(ByteBuffer ptr);

    private native String nativeStartVerification(ByteBuffer ptr, String szWsUrl, int nVerificationType, String szPrimarySignedDocument, String szSecondaryDocument, String szVerificationDate, boolean bRecursive, boolean bEnableREST, boolean bEnableHttpBasicAuth, String szHttpBasicAUsername, String szHttpBasicAPassword);
    private native String nativeAbortVerification(ByteBuffer ptr);

    private native String nativeStartDocFlyCheck(ByteBuffer ptr, String szFileId, String szDfsServiceUrl, String szUser, String szPassword);
    private native String nativeAbortDocFlyCheck(ByteBuffer ptr);

    private native String nativeStartDocFlyUpload(ByteBuffer ptr, String szFileId, String szDfsServiceUrl, String szUser, String szPassword, String szArchive, String szDestination, String szFileName, String szIpdvData, String szDocuIdentifier, String szDocuClassName);
    private native String nativeAbortDocFlyUpload(ByteBuffer ptr);

    private native String nativeStartTimestamp(ByteBuffer ptr, String szTsaServiceUrl, String szUsername, String szPassword, String szPolicyOID, int nType, String szDestinationFolder);
    private native String nativeAbortTimestamp(ByteBuffer ptr);

    private static native String nativeComputeBiometricDataCryptCertificateSHA256();

    //
    // Initialization.
    //

    ADTSession(ADTStorage oStorage, Context oContext, String szId, ByteBuffer ptr)
    {
        // The Context is kept for display metrics in the graphometric signature; the storage is
        // kept so close can notify it.
        m_oStorage = oStorage;
        m_oContext = oContext;
        m_szId = szId;
        m_ptr = ptr;

        //
        // Initialize to empty the array that will contain the list of documents of this session.
        //

        m_aDocuments = new ArrayList<>();

        //
        // Initialize all the completion listener sets.
        //

        m_oCAdESSignatureCompletionListenerSet = new ListenerSet<>();
        m_oXAdESSignatureCompletionListenerSet = new ListenerSet<>();
        m_oPAdESSignatureCompletionListenerSet = new ListenerSet<>();
        m_oSendCredentialCompletionListenerSet = new ListenerSet<>();
        m_oGraphometricSignatureCompletionListenerSet = new ListenerSet<>();
        m_oSignatureVerificationCompletionListenerSet = new ListenerSet<>();
        m_oTimestampDataVerificationCompletionListenerSet = new ListenerSet<>();
        m_oTimestampTokenVerificationCompletionListenerSet = new ListenerSet<>();
        m_oDocFlyCheckCompletionListenerSet = new ListenerSet<>();
        m_oDocFlyUploadCompletionListenerSet = new ListenerSet<>();
        m_oTimestampCompletionListenerSet = new ListenerSet<>();
    }

    // Called after construction to load the documents the native session already holds. Returns an
    // empty string on success and an error message otherwise; documents added before a failed
    // lookup stay in m_aDocuments.
    String _internalInit()
    {
        // The constructor stores the pointer as given, so a null pointer makes initialisation
        // report an error.
        if (m_ptr == null)
            return "Internal error: _internalInit shouldn't be called on a closed session";

        ArrayList<String> aDocumentIds = _internalInitEnumerateDocumentIds();

        if (aDocumentIds == null)
            return "Failed to enumerate document identifiers";

        for (String szId : aDocumentIds)
        {
            ByteBuffer ptrDocument = nativeFindDocument(m_ptr, szId);
            if (ptrDocument == null)
                return "Document with id " + szId + " does not exist";

            ADTDocument oDocument = new ADTDocument(this, szId, ptrDocument);
            m_aDocuments.add(oDocument);
        }

        //
        // Success.
        //

        return "";
    }

    // The native side lists the document ids as one comma-separated string. Empty parts are
    // skipped: "a,,b," gives ["a", "b"]. A null string gives null, which _internalInit reports as
    // an enumeration failure.
    private ArrayList<String> _internalInitEnumerateDocumentIds()
    {
        if (m_ptr == null)
            return null;

        String szDocumentIds = nativeEnumerateDocuments(m_ptr);
        if (szDocumentIds == null)
            return null;

        ArrayList<String> aResult = new ArrayList<>();

        //noinspection ConstantConditions
        String[] aSplitResult = szDocumentIds.split(",");
        // String.split never returns null, so this branch is never taken.
        if (aSplitResult == null)
            return null;

        for (String szSplitPart : aSplitResult)
        {
            //noinspection ConstantConditions
            if (szSplitPart != null && szSplitPart.length() > 0)
                aResult.add(szSplitPart);
        }

        return aResult;
    }

    private AGISession m_oAGISession = null;

    // Only stores the reference; nothing in this class reads it except _internalAGISession.
    public void _internalSetAGISession(AGISession oAGISession)
    {
        m_oAGISession = oAGISession;
    }

    public AGISession _internalAGISession()
    {
        return m_oAGISession;
    }

    //
    // Private instance data.
    //

    private Context m_oContext;             // L'application context (utilizzato per ottenere le metriche del display).

    // Returned by id() only while the session is open; after close id() returns null.
    private String m_szId;                  // identificativo univoco della sessione.
    // Null once the session is closed; every public method tests it to tell an open session from a
    // closed one.
    private ByteBuffer m_ptr;               // puntatore verso la struttura nativa in C++.
    private ADTStorage m_oStorage;          // lo storage che contiene questa sessione.

    //
    // m_aDocuments è l'elenco di tutti i file presenti in questa sessione.
    //

    private ArrayList<ADTDocument> m_aDocuments;

    //
    // Flags for enabling REST and HTTP basic authentication.
    //

    public boolean enableRESTForARSSService             = false;
    // These ARSS defaults apply to CAdES, XAdES and PAdES signatures and to send credential. They
    // are read when an operation starts, so changing them affects only later starts.
    public boolean enableHttpBasicAuthForARSSService    = false;
    public String httpBasicAuthARSSUsername             = null;
    public String httpBasicAuthARSSPassword             = null;

    // These VOL defaults apply to the three verification kinds, with the same per-call override
    // and fallback rules as the ARSS fields.
    public boolean enableRESTForVOLService             = false;
    public boolean enableHttpBasicAuthForVOLService    = false;
    public String httpBasicAuthVOLUsername             = null;
    public String httpBasicAuthVOLPassword             = null;

    //
    // List of CAdES signature completion listeners.
    //

    private ListenerSet<ADTCAdESSignatureCompletionListener> m_oCAdESSignatureCompletionListenerSet;

    /** Aggiunge l'oggetto alla lista degli oggetti notificati al completamento dell'operazione
     * @param oListener è l'oggetto che riceverà le notifiche asincrone.
     */
    public void addCAdESSignatureCompletionListener(ADTCAdESSignatureCompletionListener oListener)
    {
        m_oCAdESSignatureCompletionListenerSet.addListener(oListener);
    }

    /** Rimuove l'oggetto dalla lista degli oggetti notificati al completamento dell'operazione
     * @param oListener è l'oggetto che riceverà le notifiche asincrone.
     */
    public void removeCAdESSignatureCompletionListener(ADTCAdESSignatureCompletionListener oListener)
    {
        m_oCAdESSignatureCompletionListenerSet.removeListener(oListener);
    }

    //
    // Start a CAdES signature.
    //

    private Handler m_oCAdESSignatureCompletionHandler = null;

    public void startCAdESSignature(ADTCAdESSignatureParameters oParameters) throws ADTException
    {
        // A closed session is refused before the handler is claimed, so it never leaves a CAdES
        // signature marked as in progress.
        if (m_ptr == null)
            throw ADTException.fromError("Session not open");

        //
        // Only allow one CAdES sign operation at the same time.
        //

        synchronized (this)
        {
            if (m_oCAdESSignatureCompletionHandler != null)
                throw ADTException.fromError("A CAdES signature process is already in progress");

            // The no-argument Handler binds to the Looper of the thread calling
            // startCAdESSignature, so that thread must have a Looper and the completion listeners
            // later run on it. A non-null handler also marks the operation as in progress: it
            // blocks a second start and lets abort and the native callback tell whether a result
            // is still wanted.
            m_oCAdESSignatureCompletionHandler = new Handler();
        }

        //
        // Obtain the HTTP basic authentication username and password.
        //

        String szHttpBasicAuthUsername, szHttpBasicAuthPassword;
        // Basic authentication is on when either the parameters or the session-wide ARSS flag asks
        // for it. Each of the username and password falls back to the session value separately
        // when the parameter value is null or empty, so a per-call username can be paired with the
        // session password. When it is off both are passed as null.
        if (oParameters.enableBasicAuthentication || enableHttpBasicAuthForARSSService)
        {
            szHttpBasicAuthUsername = (oParameters.basicAuthUsername != null && oParameters.basicAuthUsername.length() > 0) ? oParameters.basicAuthUsername : httpBasicAuthARSSUsername;
            szHttpBasicAuthPassword = (oParameters.basicAuthPassword != null && oParameters.basicAuthPassword.length() > 0) ? oParameters.basicAuthPassword : httpBasicAuthARSSPassword;
        }
        else
        {
            szHttpBasicAuthUsername = null;
            szHttpBasicAuthPassword = null;
        }

        //
        // Start the signature.
        //

        String szExceptionError = nativeStartCAdESSignature(m_ptr, oParameters.destinationDirectory, oParameters.includeOriginalDocumentsInOutputs, oParameters.webServiceUrl, oParameters.typeOTPAuth, oParameters.delegatedDomain, oParameters.username, oParameters.password, oParameters.otp, oParameters.delegatedUsername, oParameters.tsaUrl, oParameters.tsaUsername, oParameters.tsaPassword, oParameters.enableRESTWebService || enableRESTForARSSService, oParameters.enableBasicAuthentication || enableHttpBasicAuthForARSSService, szHttpBasicAuthUsername, szHttpBasicAuthPassword, oParameters.signatureType.getValue(), oParameters.counterSignatureId);

        //
        // Check errors.
        //

        if (szExceptionError == null || szExceptionError.length() < 1)
            return;

        //
        // Invalidate the current completion handler.
        //

        synchronized (this)
        {
            // Clearing the handler when the native start fails lets the caller retry at once;
            // otherwise every later start would be refused as already in progress.
            m_oCAdESSignatureCompletionHandler = null;
        }

        //
        // Report the error.
        //

        throw ADTException.fromError(szExceptionError);
    }

    //
    // Abort a CAdES signature operation.
    //

    public void abortCAdESSignature() throws ADTException
    {
        if (m_ptr == null)
            throw ADTException.fromError("Session not open");

        //
        // Make sure an operation is in progress.
        //

        synchronized (this)
        {
            if (m_oCAdESSignatureCompletionHandler == null)
                throw ADTException.fromError("No CAdES signature operation in progress");

            //
            // Remove any pending callbacks, we're about to cancel the operation.
            //

            m_oCAdESSignatureCompletionHandler.removeCallbacksAndMessages(null);
            m_oCAdESSignatureCompletionHandler = null;
        }

        //
        // Cancel the CAdES signature operation and report errors if any.
        //

        String szExceptionError = nativeAbortCAdESSignature(m_ptr);

        //
        // Check errors.
        //

        if (szExceptionError == null || szExceptionError.length() < 1)
            return;

        //
        // Report the error.
        //

        throw ADTException.fromError(szExceptionError);
    }

    //
    // CAdES async callback (the native code calls this method when the CAdES signature is completed).
    //

    void _CAdESSignatureCallbackOnProperThread(final String szResult)
    {
        //
        // Invalidate the current completion handler.
        //

        synchronized (this)
        {
            // The handler is cleared before the listeners run, so a listener may start a new CAdES
            // signature from inside onCAdESSignatureCompleted without being refused.
            m_oCAdESSignatureCompletionHandler = null;
        }

        //
        // This is the callback handler, now running in the main UI thread.
        //

        //
        // Check if we have any listeners to deliver the callback to.
        //

        if (!m_oCAdESSignatureCompletionListenerSet.hasListeners())
            return;

        //
        // Parse the JSON result.
        //

        ADTCAdESSignatureResult oResult = new ADTCAdESSignatureResult();
        oResult.documents = new ArrayList<>();

        FastJSONObject oDoc = FastJSONObject.parse(szResult);
        if (oDoc == null)
        {
            //
            // The callback json is bad, this should never happen.
            //

            oResult.succeeded = false;
            oResult.error = "Internal error: invalid callback JSON";
        }
        else
        {
            //
            // Retrieve the error field.
            //

            oResult.succeeded = oDoc.booleanField("succeeded");
            // The overall error comes from the JSON and may be replaced below if the documents
            // array is missing or malformed.
            oResult.error = oDoc.stringField("error", "");

            //
            // Retrieve the documents array.
            //

            FastJSONArray oDocumentsArrayJson = oDoc.arrayField("documents");
            if (oDocumentsArrayJson == null)
            {
                //
                // The callback json is bad, this should never happen.
                //

                oResult.succeeded = false;
                oResult.error = "Internal error: invalid callback JSON (missing documents array)";
            }
            else
            {
                //
                // Enumerate each document in the documents array.
                //

                int n, nSize = oDocumentsArrayJson.count();
                // The loop stops at the first malformed entry or unknown document id. Documents
                // already added to oResult.documents stay in the list, so a failed result can
                // still carry a partial list of per-document outcomes.
                for (n = 0; n < nSize; n++)
                {
                    //
                    // Read the current document object from the array.
                    //

                    FastJSONObject oDocumentJson = oDocumentsArrayJson.objectEntry(n);
                    if (oDocumentJson == null)
                    {
                        //
                        // Internal error: bad json (this should never happen).
                        //

                        oResult.error = "Internal error: invalid callback JSON (bad documents array)";
                        oResult.succeeded = false;
                        break;
                    }

                    //
                    // Create a document result object, as we're now able to fill it in.
                    //

                    ADTCAdESSignatureResult.DocumentResult oDocument = new ADTCAdESSignatureResult.DocumentResult();

                    //
                    // Find the documents corresponding to the specified identifier.
                    //

                    oDocument.document = _documentById(oDocumentJson.stringField("documentId"));
                    // A document id in the callback that is not in m_aDocuments, for example one
                    // removed through _internalDocumentDeleted while the operation ran, ends the
                    // loop and marks the whole result as failed.
                    if (oDocument.document == null)
                    {
                        //
                        // Internal error: bad document identifier in the callback json (this should never happen).
                        //

                        oResult.error = "Document is missing";
                        oResult.succeeded = false;
                        break;
                    }

                    //
                    // Save the document error and outputFilePath, if any.
                    //

                    oDocument.succeeded = oDocumentJson.booleanField("succeeded");
                    oDocument.error = oDocumentJson.stringField("error");
                    oDocument.outputFilePath = oDocumentJson.stringField("outputFilePath");

                    //
                    // Configure the operation result with the generated exception object (if any).
                    //

                    ADTException.setupOperationResult(oDocument);

                    //
                    // Add the document to the CAdESSign operation results for the current session.
                    //

                    oResult.documents.add(oDocument);
                }
            }
        }

        //
        // Configure the operation result with the generated exception object (if any).
        //

        ADTException.setupOperationResult(oResult);

        //
        // Invoke the listeners.
        //

        m_oCAdESSignatureCompletionListenerSet.invokeMethodOnAllListeners("onCAdESSignatureCompleted", this, oResult);
    }

    // Called by the native code on its own worker thread when the CAdES operation ends. The null
    // check and the post happen under the same lock that abortCAdESSignature and close use, so a
    // result that arrives after either of them has cleared the handler is dropped here and never
    // reaches the listeners.
    void _CAdESSignatureCallback(final String szResult)
    {
        //
        // This callback method is called from a native thread, the native code knows nothing about this, we need to move the execution to main UI thread (the same thread in which the current session was created).
        // We have to be careful: if the CAdES sign operation has been canceled, we are waiting to receive a callback from a completely meaningless operation, just discard the data and get out of here.
        //

        synchronized (this)
        {
            if (m_oCAdESSignatureCompletionHandler == null)
                return;

            //
            // Post the callback handler delegate to the main UI thread.
            //

            Runnable oRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // Captures the native result string; the runnable runs later on the thread
                    // whose Looper the handler was bound to in startCAdESSignature.
                    _CAdESSignatureCallbackOnProperThread(szResult);
                }
            };

            m_oCAdESSignatureCompletionHandler.post(oRunnable);
        }
    }

    //
    // List of XAdES signature completion listeners.
    //

    private ListenerSet<ADTXAdESSignatureCompletionListener> m_oXAdESSignatureCompletionListenerSet;

    /** Aggiunge l'oggetto alla lista degli oggetti notificati al completamento dell'operazione
     * @param oListener è l'oggetto che riceverà le notifiche asincrone.
     */
    public void addXAdESSignatureCompletionListener(ADTXAdESSignatureCompletionListener oListener)
    {
        m_oXAdESSignatureCompletionListenerSet.addListener(oListener);
    }

    /** Rimuove l'oggetto dalla lista degli oggetti notificati al completamento dell'operazione
     * @param oListener è l'oggetto che riceverà le notifiche asincrone.
     */
    public void removeXAdESSignatureCompletionListener(ADTXAdESSignatureCompletionListener oListener)
    {
        m_oXAdESSignatureCompletionListenerSet.removeListener(oListener);
    }

    //
    // Start a XAdES signature.
    //

    private Handler m_oXAdESSignatureCompletionHandler = null;

    public void startXAdESSignature(ADTXAdESSignatureParameters oParameters) throws ADTException
    {
        // Same in-progress rules as CAdES: the handler is claimed under the lock and released on a
        // native start error, on abort, on close and when the callback runs.
        if (m_ptr == null) throw ADTException.fromError("Session not open");

        //
        // Only allow one XAdES sign operation at a time.
        //

        synchronized (this)
        {
            if (m_oXAdESSignatureCompletionHandler != null) throw ADTException.fromError("A XAdES signature process is already in progress");

            m_oXAdESSignatureCompletionHandler = new Handler();
        }

        //
        // Obtain the HTTP basic authentication username and password.
        //

        String szHttpBasicAuthUsername, szHttpBasicAuthPassword;
        if (oParameters.enableBasicAuthentication || enableHttpBasicAuthForARSSService)
        {
            szHttpBasicAuthUsername = (oParameters.basicAuthUsername != null && oParameters.basicAuthUsername.length() > 0) ? oParameters.basicAuthUsername : httpBasicAuthARSSUsername;
            szHttpBasicAuthPassword = (oParameters.basicAuthPassword != null && oParameters.basicAuthPassword.length() > 0) ? oParameters.basicAuthPassword : httpBasicAuthARSSPassword;
        }
        else
        {
            szHttpBasicAuthUsername = null;
            szHttpBasicAuthPassword = null;
        }

        //
        // Start the signature.
        //

        String szExceptionError = nativeStartXAdESSignature(m_ptr, oParameters.webServiceUrl, oParameters.typeOTPAuth, oParameters.delegatedDomain, oParameters.username, oParameters.password, oParameters.otp, oParameters.delegatedUsername, oParameters.tsaUrl, oParameters.tsaUsername, oParameters.tsaPassword, oParameters.enableRESTWebService || enableRESTForARSSService, oParameters.enableBasicAuthentication || enableHttpBasicAuthForARSSService, szHttpBasicAuthUsername, szHttpBasicAuthPassword, oParameters.signatureType.getValue(), oParameters.alternateDestinationDirectory);

        //
        // Check errors.
        //

        if (szExceptionError == null || szExceptionError.length() < 1) return;

        //
        // Invalidate the current completion handler.
        //

        synchronized (this)
        {
            m_oXAdESSignatureCompletionHandler = null;
        }

        //
        // Report the error.
        //

        throw ADTException.fromError(szExceptionError);
    }

    //
    // Abort a XAdES signature operation.
    //

    public void abortXAdESSignature() throws ADTException
    {
        if (m_ptr == null) throw ADTException.fromError("Session not open");

        //
        // Make sure an operation is in progress.
        //

        synchronized (this)
        {
            if (m_oXAdESSignatureCompletionHandler == null) throw ADTException.fromError("No XAdES signature operation in progress");

            //
            // Remove any pending callbacks, we're about to cancel the operation.
            //

            m_oXAdESSignatureCompletionHandler.removeCallbacksAndMessages(null);
            // Cleared before the native abort so a late native result is discarded by
            // _XAdESSignatureCallback.
            m_oXAdESSignatureCompletionHandler = null;
        }

        //
        // Cancel the XAdES signature operation and report errors if any.
        //

        String szExceptionError = nativeAbortXAdESSignature(m_ptr);

        //
        // Check errors.
        //

        if (szExceptionError == null || szExceptionError.length() < 1) return;

        //
        // Report the error.
        //

        throw ADTException.fromError(szExceptionError);
    }

    //
    // XAdES async callback (the native code calls this method when the XAdES signature is completed).
    //

    void _XAdESSignatureCallbackOnProperThread(final String szResult)
    {
        //
        // Invalidate the current completion handler.
        //

        synchronized (this)
        {
            // Cleared before the listeners run, so a listener may start another XAdES signature at
            // once.
            m_oXAdESSignatureCompletionHandler = null;
        }

        //
        // This is the callback handler, now running in the main UI thread.
        //

        //
        // Check if we have any listeners to deliver the callback to.
        //

        if (!m_oXAdESSignatureCompletionListenerSet.hasListeners()) return;

        //
        // Parse the JSON result.
        //

        ADTXAdESSignatureResult oResult = new ADTXAdESSignatureResult();
        oResult.documents = new ArrayList<>();

        FastJSONObject oDoc = FastJSONObject.parse(szResult);
        if (oDoc == null)
        {
            //
            // The callback json is bad, this should never happen.
            //

            oResult.succeeded = false;
            oResult.error = "Internal error: invalid callback JSON";
        }
        else
        {
            //
            // Retrieve the error field.
            //

            oResult.succeeded = oDoc.booleanField("succeeded");
            // The overall error comes from the JSON and may be replaced below if the documents
            // array is missing or malformed.
            oResult.error = oDoc.stringField("error", "");

            //
            // Retrieve the documents array.
            //

            FastJSONArray oDocumentsArrayJson = oDoc.arrayField("documents");
            if (oDocumentsArrayJson == null)
            {
                //
                // The callback json is bad, this should never happen.
                //

                oResult.succeeded = false;
                oResult.error = "Internal error: invalid callback JSON (missing documents array)";
            }
            else
            {
                //
                // Enumerate each document in the documents array.
                //

                int n, nSize = oDocumentsArrayJson.count();
                for (n = 0; n < nSize; n++)
                {
                    //
                    // Read the current document object from the array.
                    //

                    FastJSONObject oDocumentJson = oDocumentsArrayJson.objectEntry(n);
                    if (oDocumentJson == null)
                    {
                        //
                        // Internal error: bad json (this should never happen).
                        //

                        oResult.error = "Internal error: invalid callback JSON (bad documents array)";
                        oResult.succeeded = false;
                        break;
                    }

                    //
                    // Create a document result object, as we're now able to fill it in.
                    //

                    ADTXAdESSignatureResult.DocumentResult oDocument = new ADTXAdESSignatureResult.DocumentResult();

                    //
                    // Find the documents corresponding to the specified identifier.
                    //

                    oDocument.document = _documentById(oDocumentJson.stringField("documentId"));
                    if (oDocument.document == null)
                    {
                        //
                        // Internal error: bad document identifier in the callback json (this should never happen).
                        //

                        oResult.error = "Document is missing";
                        oResult.succeeded = false;
                        break;
                    }

                    //
                    // Save the document error and outputFilePath, if any.
                    //

                    oDocument.succeeded = oDocumentJson.booleanField("succeeded");
                    oDocument.error = oDocumentJson.stringField("error");
                    oDocument.outputFilePath = oDocumentJson.stringField("outputFilePath");

                    //
                    // Configure the operation result with the generated exception object (if any).
                    //

                    ADTException.setupOperationResult(oDocument);

                    //
                    // Add the document to the XAdESSign operation results for the current session.
                    //

                    oResult.documents.add(oDocument);
                }
            }
        }

        //
        // Configure the operation result with the generated exception object (if any).
        //

        ADTException.setupOperationResult(oResult);

        //
        // Invoke the listeners.
        //

        m_oXAdESSignatureCompletionListenerSet.invokeMethodOnAllListeners("onXAdESSignatureCompleted", this, oResult);
    }

    // Runs on the native thread; a result arriving after abort or close finds a null handler and
    // is dropped.
    void _XAdESSignatureCallback(final String szResult)
    {
        //
        // This callback method is called from a native thread, the native code knows nothing about this, we need to move the execution to main UI thread (the same thread in which the current session was created).
        // We have to be careful: if the XAdES sign operation has been canceled, we are waiting to receive a callback from a completely meaningless operation, just discard the data and get out of here.
        //

        synchronized (this)
        {
            if (m_oXAdESSignatureCompletionHandler == null) return;

            //
            // Post the callback handler delegate to the main UI thread.
            //

            Runnable oRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    _XAdESSignatureCallbackOnProperThread(szResult);
                }
            };

            m_oXAdESSignatureCompletionHandler.post(oRunnable);
        }
    }

    //
    // List of PAdES signature completion listeners.
    //

    private ListenerSet<ADTPAdESSignatureCompletionListener> m_oPAdESSignatureCompletionListenerSet;

    /** Aggiunge l'oggetto alla lista degli oggetti notificati al completamento dell'operazione
     * @param oListener è l'oggetto che riceverà le notifiche asincrone.
     */
    public void addPAdESSignatureCompletionListener(ADTPAdESSignatureCompletionListener oListener)
    {
        m_oPAdESSignatureCompletionListenerSet.addListener(oListener);
    }

    /** Rimuove l'oggetto dalla lista degli oggetti notificati al completamento dell'operazione
     * @param oListener è l'oggetto che riceverà le notifiche asincrone.
     */
    public void removePAdESSignatureCompletionListener(ADTPAdESSignatureCompletionListener oListener)
    {
        m_oPAdESSignatureCompletionListenerSet.removeListener(oListener);
    }

    //
    // Start a PAdES signature.
    //

    private Handler m_oPAdESSignatureCompletionHandler = null;

    public void startPAdESSignature(ADTPAdESSignatureParameters oParameters) throws ADTException
    {
        if (m_ptr == null) throw ADTException.fromError("Session not open");
        // Both checks run before the handler is claimed, so a closed session or null parameters do
        // not leave a PAdES signature marked as in progress.
        if (oParameters == null) throw ADTException.fromError("Invalid parameters");

        // A missing signatureInfo is replaced by an empty one on the caller's own parameters
        // object, so the calls to signerName and the rest below cannot hit null; the caller sees
        // the replaced field afterwards.
        if (oParameters.signatureInfo == null)
            oParameters.signatureInfo = new ADTSignatureInfo();

        //
        // Only allow one PAdES sign operation at a time.
        //

        synchronized (this)
        {
            if (m_oPAdESSignatureCompletionHandler != null) throw ADTException.fromError("A PAdES signature process is already in progress");

            m_oPAdESSignatureCompletionHandler = new Handler();
        }

        //
        // Create the appearance bitmap and it's alpha channel, if necessary
        //

        byte[] aAppearanceBitmap = null, aAppearanceBitmapAlpha = null;

        if (oParameters.appearanceImage != null)
        {
            // The appearance image is sent twice: as PNG data and as a separate alpha mask taken
            // from the same image. Both stay null when no image is given.
            aAppearanceBitmap = BitmapHelper.compressToPNG(oParameters.appearanceImage);

            //
            // Extract the alpha mask of the appearance image to pass it to the signature methods.
            //

            aAppearanceBitmapAlpha = BitmapHelper.extractAlpha(oParameters.appearanceImage);
        }

        //
        // Obtain the HTTP basic authentication username and password.
        //

        String szHttpBasicAuthUsername, szHttpBasicAuthPassword;
        if (oParameters.enableBasicAuthentication || enableHttpBasicAuthForARSSService)
        {
            szHttpBasicAuthUsername = (oParameters.basicAuthUsername != null && oParameters.basicAuthUsername.length() > 0) ? oParameters.basicAuthUsername : httpBasicAuthARSSUsername;
            szHttpBasicAuthPassword = (oParameters.basicAuthPassword != null && oParameters.basicAuthPassword.length() > 0) ? oParameters.basicAuthPassword : httpBasicAuthARSSPassword;
        }
        else
        {
            szHttpBasicAuthUsername = null;
            szHttpBasicAuthPassword = null;
        }

        //
        // Start the signature.
        //

        String szExceptionError = nativeStartPAdESSignature(m_ptr, oParameters.pageIndex, oParameters.left, oParameters.bottom, oParameters.width, oParameters.height, aAppearanceBitmap, aAppearanceBitmapAlpha, oParameters.appearanceText, oParameters.signatureInfo.signerName(), oParameters.signatureInfo.signatureReason(), oParameters.signatureInfo.signaturePlace(), oParameters.signatureInfo.signatureContactInfo(), oParameters.webServiceUrl, oParameters.typeOTPAuth, oParameters.delegatedDomain, oParameters.username, oParameters.password, oParameters.otp, oParameters.delegatedUsername, oParameters.tsaUrl, oParameters.tsaUsername, oParameters.tsaPassword, oParameters.enableRESTWebService || enableRESTForARSSService, oParameters.enableBasicAuthentication || enableHttpBasicAuthForARSSService, szHttpBasicAuthUsername, szHttpBasicAuthPassword, oParameters.signatureType.getValue(), oParameters.alternateDestinationDirectory);

        //
        // Check errors.
        //

        if (szExceptionError == null || szExceptionError.length() < 1)
            return;

        //
        // Invalidate the current completion handler.
        //

        synchronized (this)
        {
            m_oPAdESSignatureCompletionHandler = null;
        }

        //
        // Report the error.
        //

        throw ADTException.fromError(szExceptionError);
    }

    //
    // Abort a PAdES signature operation.
    //

    public void abortPAdESSignature() throws ADTException
    {
        if (m_ptr == null) throw ADTException.fromError("Session not open");

        //
        // Make sure an operation is in progress.
        //

        synchronized (this)
        {
            if (m_oPAdESSignatureCompletionHandler == null) throw ADTException.fromError("No PAdES signature operation in progress");

            //
            // Remove any pending callbacks, we're about to cancel the operation.
            //

            m_oPAdESSignatureCompletionHandler.removeCallbacksAndMessages(null);
            // Cleared before the native abort so a late native result is discarded by
            // _PAdESSignatureCallback.
            m_oPAdESSignatureCompletionHandler = null;
        }

        //
        // Cancel the PAdES signature operation and report errors if any.
        //

        String szExceptionError = nativeAbortPAdESSignature(m_ptr);

        //
        // Check errors.
        //

        if (szExceptionError == null || szExceptionError.length() < 1) return;

        //
        // Report the error.
        //

        throw ADTException.fromError(szExceptionError);
    }

    //
    // PAdES async callback (the native code calls this method when the PAdES signature is completed).
    //

    void _PAdESSignatureCallbackOnProperThread(final String szResult)
    {
        //
        // Invalidate the current completion handler.
        //

        synchronized (this)
        {
            // Cleared before the listeners run, so a listener may start another PAdES signature at
            // once.
            m_oPAdESSignatureCompletionHandler = null;
        }

        //
        // This is the callback handler, now running in the main UI thread.
        //

        //
        // Check if we have any listeners to deliver the callback to.
        //

        if (!m_oPAdESSignatureCompletionListenerSet.hasListeners()) return;

        //
        // Parse the JSON result.
        //

        ADTPAdESSignatureResult oResult = new ADTPAdESSignatureResult();
        oResult.documents = new ArrayList<>();

        FastJSONObject oDoc = FastJSONObject.parse(szResult);
        if (oDoc == null)
        {
            //
            // The callback json is bad, this should never happen.
            //

            oResult.succeeded = false;
            oResult.error = "Internal error: invalid callback JSON";
        }
        else
        {
            //
            // Retrieve the error field.
            //

            oResult.succeeded = oDoc.booleanField("succeeded");
            oResult.error = oDoc.stringField("error", "");

            //
            // Retrieve the documents array.
            //

            FastJSONArray oDocumentsArrayJson = oDoc.arrayField("documents");
            if (oDocumentsArrayJson == null)
            {
                //
                // The callback json is bad, this should never happen.
                //

                oResult.succeeded = false;
                oResult.error = "Internal error: invalid callback JSON (missing documents array)";
            }
            else
            {
                //
                // Enumerate each document in the documents array.
                //

                int n, nSize = oDocumentsArrayJson.count();
                for (n = 0; n < nSize; n++)
                {
                    //
                    // Read the current document object from the array.
                    //

                    FastJSONObject oDocumentJson = oDocumentsArrayJson.objectEntry(n);
                    if (oDocumentJson == null)
                    {
                        //
                        // Internal error: bad json (this should never happen).
                        //

                        oResult.error = "Internal error: invalid callback JSON (bad documents array)";
                        oResult.succeeded = false;
                        break;
                    }

                    //
                    // Create a document result object, as we're now able to fill it in.
                    //

                    ADTPAdESSignatureResult.DocumentResult oDocument = new ADTPAdESSignatureResult.DocumentResult();

                    //
                    // Find the documents corresponding to the specified identifier.
                    //

                    oDocument.document = _documentById(oDocumentJson.stringField("documentId"));
                    if (oDocument.document == null)
                    {
                        //
                        // Internal error: bad document identifier in the callback json (this should never happen).
                        //

                        oResult.succeeded = false;
                        oResult.error = "Document is missing";
                        break;
                    }

                    //
                    // Save the document error and outputFilePath, if any.
                    //

                    oDocument.succeeded = oDocumentJson.booleanField("succeeded");
                    oDocument.error = oDocumentJson.stringField("error");
                    oDocument.outputFilePath = oDocumentJson.stringField("outputFilePath");

                    //
                    // Configure the signature location.
                    //

                    int nSignaturePageIndex = oDocumentJson.intField("pageIndex", 0);
                    double dSignatureLeft = oDocumentJson.doubleField("left", 0.0);
                    double dSignatureBottom = oDocumentJson.doubleField("bottom", 0.0);
                    double dSignatureWidth = oDocumentJson.doubleField("width", 0.0);
                    double dSignatureHeight = oDocumentJson.doubleField("height", 0.0);
                    double dSignaturePageWidth = oDocumentJson.doubleField("pageWidth", 0.0);
                    // Page size is read like the rectangle above, from this document's entry with
                    // 0.0 as the fallback.
                    double dSignaturePageHeight = oDocumentJson.doubleField("pageHeight", 0.0);
                    String szSignatureFieldId = oDocumentJson.stringField("fieldId", "");

                    //
                    // Notify the document that the signature has been applied.
                    //

                    oDocument.document._internalPAdESSignatureCompleted(nSignaturePageIndex, dSignatureLeft, dSignatureBottom);

                    //
                    // Create an instance representing the applied signature.
                    //

                    oDocument.location = new ADTSignatureLocation(ADTDocument._internalDocumentHandle(), oDocument.document, szSignatureFieldId, nSignaturePageIndex, dSignatureLeft, dSignatureBottom, dSignatureWidth, dSignatureHeight, dSignaturePageWidth, dSignaturePageHeight);

                    //
                    // Configure the operation result with the generated exception object (if any).
                    //

                    ADTException.setupOperationResult(oDocument);

                    //
                    // Add the document to the PAdESSign operation results for the current session.
                    //

                    oResult.documents.add(oDocument);
                }
            }
        }

        //
        // Configure the operation result with the generated exception object (if any).
        //

        ADTException.setupOperationResult(oResult);

        //
        // Invoke the listeners.
        //

        m_oPAdESSignatureCompletionListenerSet.invokeMethodOnAllListeners("onPAdESSignatureCompleted", this, oResult);
    }

    // Runs on the native thread; the post goes to the thread that called startPAdESSignature, and
    // a result arriving after abort or close is dropped.
    void _PAdESSignatureCallback(final String szResult)
    {
        //
        // This callback method is called from a native thread, the native code knows nothing about this, we need to move the execution to main UI thread (the same thread in which the current session was created).
        // We have to be careful: if the PAdES sign operation has been canceled, we are waiting to receive a callback from a completely meaningless operation, just discard the data and get out of here.
        //

        synchronized (this)
        {
            if (m_oPAdESSignatureCompletionHandler == null)
                return;

            //
            // Post the callback handler delegate to the main UI thread.
            //

            Runnable oRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    _PAdESSignatureCallbackOnProperThread(szResult);
                }
            };

            m_oPAdESSignatureCompletionHandler.post(oRunnable);
        }
    }

    //
    // List of SendCredential completion listeners.
    //

    private ListenerSet<ADTSendCredentialCompletionListener> m_oSendCredentialCompletionListenerSet;

    /** Aggiunge l'oggetto alla lista degli oggetti notificati al completamento dell'operazione
     * @param oListener è l'oggetto che riceverà le notifiche asincrone.
     */
    public void addSendCredentialCompletionListener(ADTSendCredentialCompletionListener oListener)
    {
        m_oSendCredentialCompletionListenerSet.addListener(oListener);
    }

    /** Rimuove l'oggetto dalla lista degli oggetti notificati al completamento dell'operazione
     * @param oListener è l'oggetto che riceverà le notifiche asincrone.
     */
    public void removeSendCredentialCompletionListener(ADTSendCredentialCompletionListener oListener)
    {
        m_oSendCredentialCompletionListenerSet.removeListener(oListener);
    }

    //
    // Start a SendCredential operation.
    //

    private Handler m_oSendCredentialCompletionHandler = null;

    public void startSendCredential(ADTSendCredentialParameters oParameters) throws ADTException
    {
        if (m_ptr == null) throw ADTException.fromError("Session not open");

        //
        // Only allow one send credential operation at a time.
        //

        synchronized (this)
        {
            if (m_oSendCredentialCompletionHandler != null) throw ADTException.fromError("A send credential process is already in progress");

            m_oSendCredentialCompletionHandler = new Handler();
        }

        //
        // Obtain the HTTP basic authentication username and password.
        //

        String szHttpBasicAuthUsername, szHttpBasicAuthPassword;
        if (oParameters.enableBasicAuthentication || enableHttpBasicAuthForARSSService)
        {
            szHttpBasicAuthUsername = (oParameters.basicAuthUsername != null && oParameters.basicAuthUsername.length() > 0) ? oParameters.basicAuthUsername : httpBasicAuthARSSUsername;
            szHttpBasicAuthPassword = (oParameters.basicAuthPassword != null && oParameters.basicAuthPassword.length() > 0) ? oParameters.basicAuthPassword : httpBasicAuthARSSPassword;
        }
        else
        {
            szHttpBasicAuthUsername = null;
            szHttpBasicAuthPassword = null;
        }

        //
        // Start the send credential operation.
        //

        String szExceptionError = nativeStartSendCredential(m_ptr, oParameters.webServiceUrl, oParameters.typeOTPAuth, oParameters.delegatedDomain, oParameters.username, oParameters.password, oParameters.credentialType.getValue(), oParameters.delegatedUsername, oParameters.enableRESTWebService || enableRESTForARSSService, oParameters.enableBasicAuthentication || enableHttpBasicAuthForARSSService, szHttpBasicAuthUsername, szHttpBasicAuthPassword);

        //
        // Check errors.
        //

        if (szExceptionError == null || szExceptionError.length() < 1) return;

        //
        // Invalidate the current completion handler.
        //

        synchronized (this)
        {
            m_oSendCredentialCompletionHandler = null;
        }

        //
        // Report the error.
        //

        throw ADTException.fromError(szExceptionError);
    }

    //
    // Abort a SendCredential operation.
    //

    public void abortSendCredential() throws ADTException
    {
        if (m_ptr == null) throw ADTException.fromError("Session not open");

        //
        // Make sure an operation is in progress.
        //

        synchronized (this)
        {
            if (m_oSendCredentialCompletionHandler == null) throw ADTException.fromError("No send credential operation in progress");

            //
            // Remove any pending callbacks, we're about to cancel the operation.
            //

            m_oSendCredentialCompletionHandler.removeCallbacksAndMessages(null);
            // Cleared before the native abort so a late native result is discarded by
            // _sendCredentialCallback.
            m_oSendCredentialCompletionHandler = null;
        }

        //
        // Cancel the SendCredential operation and report errors if any.
        //

        String szExceptionError = nativeAbortSendCredential(m_ptr);

        //
        // Check errors.
        //

        if (szExceptionError == null || szExceptionError.length() < 1) return;

        //
        // Report the error.
        //

        throw ADTException.fromError(szExceptionError);
    }

    //
    // Send credential async callback (the native code calls this method when the send credential operation is completed).
    //

    void _sendCredentialCallbackOnProperThread(final String szResult)
    {
        //
        // Invalidate the current completion handler.
        //

        synchronized (this)
        {
            // Cleared before the listeners run, so a listener may start another send credential
            // operation.
            m_oSendCredentialCompletionHandler = null;
        }

        //
        // This is the callback handler, now running in the main UI thread.
        //

        //
        // Check if we have any listeners to deliver the callback to.
        //

        if (!m_oSendCredentialCompletionListenerSet.hasListeners()) return;

        //
        // Parse the JSON result.
        //

        ADTSendCredentialResult oResult = new ADTSendCredentialResult();

        FastJSONObject oJSONResult = FastJSONObject.parse(szResult);
        if (oJSONResult == null)
        {
            //
            // The callback json is bad, this should never happen.
            //

            oResult.succeeded = false;
            oResult.error = "Internal error: invalid callback JSON";
        }
        else
        {
            //
            // Retrieve the error field.
            //

            oResult.succeeded = oJSONResult.booleanField("succeeded");
            oResult.error = oJSONResult.stringField("error", "");

            //
            // Retrieve the credential type enum value.
            //

            int nCredentialType = oJSONResult.intField("credentialType");
            // The credential type is mapped back from its integer value with the same enum that
            // startSendCredential used to send it.
            oResult.credentialType = ADTSendCredentialParameters.CredentialType.findByIntValue(nCredentialType);
        }

        //
        // Configure the operation result with the generated exception object (if any).
        //

        ADTException.setupOperationResult(oResult);

        //
        // Invoke the listeners.
        //

        m_oSendCredentialCompletionListenerSet.invokeMethodOnAllListeners("onSendCredentialCompleted", this, oResult);
    }

    // Runs on the native thread; a result arriving after abort or close finds a null handler and
    // is dropped.
    void _sendCredentialCallback(final String szResult)
    {
        //
        // This callback method is called from a native thread, the native code knows nothing about this, we need to move the execution to main UI thread (the same thread in which the current session was created).
        // We have to be careful: if the send credential operation has been canceled, we are waiting to receive a callback from a completely meaningless operation, just discard the data and get out of here.
        //

        synchronized (this)
        {
            if (m_oSendCredentialCompletionHandler == null)
                return;

            //
            // Post the callback handler delegate to the main UI thread.
            //

            Runnable oRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    _sendCredentialCallbackOnProperThread(szResult);
                }
            };

            m_oSendCredentialCompletionHandler.post(oRunnable);
        }
    }

    //
    // List of Graphometric Signature completion listeners.
    //

    private ListenerSet<ADTGraphometricSignatureCompletionListener> m_oGraphometricSignatureCompletionListenerSet;

    /** Aggiunge l'oggetto alla lista degli oggetti notificati al completamento dell'operazione
     * @param oListener è l'oggetto che riceverà le notifiche asincrone.
     */
    public void addGraphometricSignatureCompletionListener(ADTGraphometricSignatureCompletionListener oListener)
    {
        m_oGraphometricSignatureCompletionListenerSet.addListener(oListener);
    }

    /** Rimuove l'oggetto dalla lista degli oggetti notificati al completamento dell'operazione
     * @param oListener è l'oggetto che riceverà le notifiche asincrone.
     */
    public void removeGraphometricSignatureCompletionListener(ADTGraphometricSignatureCompletionListener oListener)
    {
        m_oGraphometricSignatureCompletionListenerSet.removeListener(oListener);
    }

    //
    // Start a graphometric signature.
    //

    public void startGraphometricSignature(final ADTGraphometricSignatureParameters oParameters) throws ADTException
    {
        // These checks come before any native call or handler use, so a bad parameter throws
        // without side effects. The open-session check happens later in
        // startGraphometricSignatureInternal.
        if (oParameters == null) throw ADTException.fromError("Invalid parameter");
        if (oParameters.document == null) throw ADTException.fromError("Invalid parameter: bad document");
        if (oParameters.location == null) throw ADTException.fromError("Invalid parameter: bad location");
        if (oParameters.graphometricData == null) throw ADTException.fromError("Invalid parameter: bad graphometric data");

        //
        // Apply the signature according to the signature location type.
        //

        switch (oParameters.location.type())
        {
            case Signature:

                //
                // This operation only applies to placeholders or empty signature fields.
                //

                throw ADTException.fromError("Cannot add a signature over an existing signature");

            case EmptyField:

                startGraphometricSignatureInternal(
                        oParameters.document,
                        oParameters.location.id(),
                        oParameters.location.pageIndex(),
                        oParameters.location.left(),
                        oParameters.location.bottom(),
                        oParameters.location.width(),
                        oParameters.location.height(),
                        oParameters.graphometricData,
                        oParameters.signatureInfo);

                break;

            case Placeholder:

                startGraphometricSignatureInternal(
                        oParameters.document,
                        "",
                        oParameters.location.pageIndex(),
                        oParameters.location.left(),
                        oParameters.location.bottom(),
                        oParameters.location.width(),
                        oParameters.location.height(),
                        oParameters.graphometricData,
                        oParameters.signatureInfo);

                break;
        }
    }

    //
    // Start a graphometric signature at the given location.
    //

    private Handler m_oGraphometricSignatureCompletionHandler = null;

    private void startGraphometricSignatureInternal(
            ADTDocument oDocument,
            String szFieldId,
            int nSignaturePageIndex,
            double dSignatureLeft,
            double dSignatureBottom,
            double dSignatureWidth,
            double dSignatureHeight,
            ADTGraphometricData oGraphometricData,
            ADTSignatureInfo oSignatureInfo) throws ADTException
    {
        if (m_ptr == null) throw ADTException.fromError("Session not open");

        //
        // Check if the document belongs to this session.
        //

        if (m_aDocuments.indexOf(oDocument) < 0) throw ADTException.fromError("Invalid parameter: document does not belong to this session");

        //
        // Check if the document is locked/readonly.
        //

        if (oDocument.signatureLock() == ADTDocument.Lock.AllowNoModifications) throw ADTException.fromError("The document is locked and cannot be signed");

        //
        // Check if the document can be signed.
        //

        if (oDocument.type() != ADTDocument.Type.Pdf) throw ADTException.fromError("Graphometric signatures can be applied only to pdf files");

        //
        // Get a valid signature info object.
        //

        ADTSignatureInfo oRealSignatureInfo;
        if (oSignatureInfo == null)
            oRealSignatureInfo = new ADTSignatureInfo();
        else
            oRealSignatureInfo = oSignatureInfo;

        //
        // Start the signature operation.
        //

        synchronized (this)
        {
            // The handler is claimed only after all the document checks above have passed.
            if (m_oGraphometricSignatureCompletionHandler != null) throw ADTException.fromError("A graphometric signature process is already in progress");

            m_oGraphometricSignatureCompletionHandler = new Handler();
        }

        //
        // Get the screen DPI.
        //

        WindowManager oWindow = (WindowManager) m_oContext.getSystemService(Context.WINDOW_SERVICE);
        Display oDisplay = oWindow.getDefaultDisplay();
        DisplayMetrics oMetrics = new DisplayMetrics();
        oDisplay.getMetrics(oMetrics);

        //
        // Start the signature.
        //

        String szExceptionError = nativeStartGraphometricSignature(
                m_ptr,
                oDocument.id(),
                szFieldId,
                nSignaturePageIndex,
                dSignatureLeft,
                dSignatureBottom,
                dSignatureWidth,
                dSignatureHeight,
                oGraphometricData._internalAppearanceBitmap(),
                oGraphometricData._internalAppearanceBitmapAlpha(),
                oGraphometricData._internalIsoBlob(),
                oGraphometricData._internalMinX(),
                oGraphometricData._internalMinY(),
                (int)(oGraphometricData._internalMaxX() / oMetrics.xdpi * 2.54 * 1000.0),
                (int)(oGraphometricData._internalMaxY() / oMetrics.ydpi * 2.54 * 1000.0),
                oGraphometricData._internalMaxPressure(),
                oGraphometricData._internalSignBoxLeft(),
                oGraphometricData._internalSignBoxBottom(),
                oGraphometricData._internalSignBoxWidth(),
                oGraphometricData._internalSignBoxHeight(),
                oGraphometricData._internalStrokeCount(),
                Build.MANUFACTURER + " " + Build.MODEL,
                oGraphometricData._internalMaxX(),
                oGraphometricData._internalMaxY(),
                oGraphometricData._internalMaxX() / oMetrics.xdpi * 2.54,
                2.54 * (oGraphometricData._internalMaxY() / oMetrics.ydpi),
                oRealSignatureInfo.signerName(),
                oRealSignatureInfo.signatureReason(),
                oRealSignatureInfo.signaturePlace(),
                oRealSignatureInfo.signatureContactInfo());

        //
        // Check errors.
        //

        if (szExceptionError == null || szExceptionError.length() < 1)
            return;

        //
        // Invalidate the current completion handler.
        //

        synchronized (this)
        {
            // Released on a native start error so a later graphometric signature can start.
            m_oGraphometricSignatureCompletionHandler = null;
        }

        //
        // Report the error.
        //

        throw ADTException.fromError(szExceptionError);
    }

    //
    // Abort a graphometric signature operation.
    //

    public void abortGraphometricSignature() throws ADTException
    {
        if (m_ptr == null) throw ADTException.fromError("Session not open");

        //
        // Make sure an operation is in progress.
        //

        synchronized (this)
        {
            if (m_oGraphometricSignatureCompletionHandler == null) throw ADTException.fromError("No graphometric signature operation in progress");

            //
            // Remove any pending callbacks, we're about to cancel the operation.
            //

            m_oGraphometricSignatureCompletionHandler.removeCallbacksAndMessages(null);
            // Cleared before the native abort so a late native result is discarded by
            // _graphometricSignatureCallback.
            m_oGraphometricSignatureCompletionHandler = null;
        }

        //
        // Cancel the graphometric signature operation and report errors if any.
        //

        String szExceptionError = nativeAbortGraphometricSignature(m_ptr);

        //
        // Check errors.
        //

        if (szExceptionError == null || szExceptionError.length() < 1) return;

        //
        // Report the error.
        //

        throw ADTException.fromError(szExceptionError);
    }

    //
    // Graphometric signature async callback (the native code calls this method when the graphometric signature is completed).
    //

    void _graphometricSignatureCallbackOnProperThread(final String szResult)
    {
        //
        // Invalidate the current completion handler.
        //

        synchronized (this)
        {
            m_oGraphometricSignatureCompletionHandler = null;
        }

        //
        // This is the callback handler, now running in the main UI thread.
        //

        //
        // Parse the JSON result.
        //

        ADTGraphometricSignatureResult oResult = new ADTGraphometricSignatureResult();

        FastJSONObject oJSONResult = FastJSONObject.parse(szResult);
        if (oJSONResult == null)
        {
            //
            // The callback json is bad, this should never happen.
            //

            oResult.succeeded = false;
            oResult.error = "Internal error: invalid callback JSON";
        }
        else
        {
            //
            // Retrieve the error field.
            //

            oResult.succeeded = oJSONResult.booleanField("succeeded");
            oResult.error = oJSONResult.stringField("error", "");

            //
            // Find the documents corresponding to the specified identifier.
            //

            oResult.document = _documentById(oJSONResult.stringField("documentId", ""));
            if (oResult.document == null)
            {
                //
                // Internal error: bad document identifier in the callback json (this should never happen).
                //

                oResult.succeeded = false;
                oResult.error = "Internal error: document not found";
            }
            else
            {
                //
                // Configure the signature location.
                //

                int nSignaturePageIndex = oJSONResult.intField("pageIndex", 0);
                double dSignatureLeft = oJSONResult.doubleField("left", 0.0);
                double dSignatureBottom = oJSONResult.doubleField("bottom", 0.0);
                double dSignatureWidth = oJSONResult.doubleField("width", 0.0);
                double dSignatureHeight = oJSONResult.doubleField("height", 0.0);
                double dSignaturePageWidth = oJSONResult.doubleField("pageWidth", 0.0);
                double dSignaturePageHeight = oJSONResult.doubleField("pageHeight", 0.0);
                String szSignatureFieldId = oJSONResult.stringField("fieldId", "");

                //
                // Notify the document that the signature has been applied.
                //

                oResult.document._internalGraphometricSignatureCompleted(nSignaturePageIndex, dSignatureLeft, dSignatureBottom);

                //
                // Create an instance representing the applied signature.
                //

                oResult.location = new ADTSignatureLocation(ADTDocument._internalDocumentHandle(), oResult.document, szSignatureFieldId, nSignaturePageIndex, dSignatureLeft, dSignatureBottom, dSignatureWidth, dSignatureHeight, dSignaturePageWidth, dSignaturePageHeight);
            }
        }

        //
        // Configure the operation result with the generated exception object (if any).
        //

        ADTException.setupOperationResult(oResult);

        //
        // Check if we have any listeners to deliver the callback to.
        //

        if (!m_oGraphometricSignatureCompletionListenerSet.hasListeners()) return;

        //
        // Invoke the listeners.
        //

        m_oGraphometricSignatureCompletionListenerSet.invokeMethodOnAllListeners("onGraphometricSignatureCompleted", this, oResult);
    }

    // Runs on the native thread; a result arriving after abort or close finds a null handler and
    // is dropped.
    void _graphometricSignatureCallback(final String szResult)
    {
        //
        // This callback method is called from a native thread, the native code knows nothing about this, we need to move the execution to main UI thread (the same thread in which the current session was created).
        // We have to be careful: if the graphometric sign operation has been canceled, we are waiting to receive a callback from a completely meaningless operation, just discard the data and get out of here.
        //

        synchronized (this)
        {
            if (m_oGraphometricSignatureCompletionHandler == null)
                return;

            //
            // Post the callback handler delegate to the main UI thread.
            //

            Runnable oRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    _graphometricSignatureCallbackOnProperThread(szResult);
                }
            };

            m_oGraphometricSignatureCompletionHandler.post(oRunnable);
        }
    }

    //
    // Start a signature verification operation.
    //

    private ListenerSet<ADTSignatureVerificationCompletionListener> m_oSignatureVerificationCompletionListenerSet;

    public void addSignatureVerificationCompletionListener(ADTSignatureVerificationCompletionListener oListener)
    {
        m_oSignatureVerificationCompletionListenerSet.addListener(oListener);
    }

    public void removeSignatureVerificationCompletionListener(ADTSignatureVerificationCompletionListener oListener)
    {
        m_oSignatureVerificationCompletionListenerSet.removeListener(oListener);
    }

    public void startSignatureVerification(ADTSignatureVerificationParameters oParameters) throws ADTException
    {
        // Checked before the basic-auth lookup; the open-session check and the in-progress check
        // happen in _startVerification.
        if (oParameters == null)
            throw ADTException.fromError("Invalid parameter");
        if (oParameters.document == null)
            throw ADTException.fromError("Invalid parameter: bad document");

        //
        // Obtain the HTTP basic authentication username and password.
        //

        String szHttpBasicAuthUsername, szHttpBasicAuthPassword;
        // Basic authentication is on when either the parameters or the session-wide VOL flag asks
        // for it. A non-empty username or password in the parameters wins; an empty or null one
        // falls back to the session value. Example: parameters username "" with
        // httpBasicAuthVOLUsername "svc" sends "svc".
        if (oParameters.enableBasicAuthentication || enableHttpBasicAuthForVOLService)
        {
            szHttpBasicAuthUsername = (oParameters.basicAuthUsername != null && oParameters.basicAuthUsername.length() > 0) ? oParameters.basicAuthUsername : httpBasicAuthVOLUsername;
            szHttpBasicAuthPassword = (oParameters.basicAuthPassword != null && oParameters.basicAuthPassword.length() > 0) ? oParameters.basicAuthPassword : httpBasicAuthVOLPassword;
        }
        else
        {
            szHttpBasicAuthUsername = null;
            szHttpBasicAuthPassword = null;
        }

        //
        // Start the signature verification operation.
        //

        _startVerification(oParameters.webServiceUrl, 0, oParameters.document.id(), "", oParameters.verificationDate, oParameters.recursive, oParameters.enableRESTWebService || enableRESTForVOLService, oParameters.enableBasicAuthentication || enableHttpBasicAuthForVOLService, szHttpBasicAuthUsername, szHttpBasicAuthPassword);
    }

    public void abortSignatureVerification() throws ADTException
    {
        // Aborts whichever verification is pending, because signature, timestamp data and
        // timestamp token verification share one handler.
        _abortVerification();
    }

    //
    // Start a timestamp data verification operation.
    //

    private ListenerSet<ADTTimestampDataVerificationCompletionListener> m_oTimestampDataVerificationCompletionListenerSet;

    public void addTimestampDataVerificationCompletionListener(ADTTimestampDataVerificationCompletionListener oListener)
    {
        m_oTimestampDataVerificationCompletionListenerSet.addListener(oListener);
    }

    public void removeTimestampDataVerificationCompletionListener(ADTTimestampDataVerificationCompletionListener oListener)
    {
        m_oTimestampDataVerificationCompletionListenerSet.removeListener(oListener);
    }

    public void startTimestampDataVerification(ADTTimestampDataVerificationParameters oParameters) throws ADTException
    {
        if (oParameters == null)
            throw ADTException.fromError("Invalid parameter");
        if (oParameters.document == null)
            throw ADTException.fromError("Invalid parameter: bad document");

        //
        // Obtain the HTTP basic authentication username and password.
        //

        String szHttpBasicAuthUsername, szHttpBasicAuthPassword;
        if (oParameters.enableBasicAuthentication || enableHttpBasicAuthForVOLService)
        {
            szHttpBasicAuthUsername = (oParameters.basicAuthUsername != null && oParameters.basicAuthUsername.length() > 0) ? oParameters.basicAuthUsername : httpBasicAuthVOLUsername;
            szHttpBasicAuthPassword = (oParameters.basicAuthPassword != null && oParameters.basicAuthPassword.length() > 0) ? oParameters.basicAuthPassword : httpBasicAuthVOLPassword;
        }
        else
        {
            szHttpBasicAuthUsername = null;
            szHttpBasicAuthPassword = null;
        }

        //
        // Start the timestamp data verification operation.
        //

        _startVerification(oParameters.webServiceUrl, 2, oParameters.document.id(), "", "", false, oParameters.enableRESTWebService || enableRESTForVOLService, oParameters.enableBasicAuthentication || enableHttpBasicAuthForVOLService, szHttpBasicAuthUsername, szHttpBasicAuthPassword);
    }

    public void abortTimestampDataVerification() throws ADTException
    {
        // Same shared abort as abortSignatureVerification; it cancels any pending verification,
        // not only a timestamp data one.
        _abortVerification();
    }

    //
    // Start a timestamp token verification operation.
    //

    private ListenerSet<ADTTimestampTokenVerificationCompletionListener> m_oTimestampTokenVerificationCompletionListenerSet;

    public void addTimestampTokenVerificationCompletionListener(ADTTimestampTokenVerificationCompletionListener oListener)
    {
        m_oTimestampTokenVerificationCompletionListenerSet.addListener(oListener);
    }

    public void removeTimestampTokenVerificationCompletionListener(ADTTimestampTokenVerificationCompletionListener oListener)
    {
        m_oTimestampTokenVerificationCompletionListenerSet.removeListener(oListener);
    }

    public void startTimestampTokenVerification(ADTTimestampTokenVerificationParameters oParameters) throws ADTException
    {
        if (oParameters == null)
            throw ADTException.fromError("Invalid parameter");
        if (oParameters.document == null)
            throw ADTException.fromError("Invalid parameter: bad document");
        // The original document is required because its id is sent as the secondary document for
        // type 1.
        if (oParameters.originalDocument == null)
            throw ADTException.fromError("Invalid parameter: null original document");

        //
        // Obtain the HTTP basic authentication username and password.
        //

        String szHttpBasicAuthUsername, szHttpBasicAuthPassword;
        if (oParameters.enableBasicAuthentication || enableHttpBasicAuthForVOLService)
        {
            szHttpBasicAuthUsername = (oParameters.basicAuthUsername != null && oParameters.basicAuthUsername.length() > 0) ? oParameters.basicAuthUsername : httpBasicAuthVOLUsername;
            szHttpBasicAuthPassword = (oParameters.basicAuthPassword != null && oParameters.basicAuthPassword.length() > 0) ? oParameters.basicAuthPassword : httpBasicAuthVOLPassword;
        }
        else
        {
            szHttpBasicAuthUsername = null;
            szHttpBasicAuthPassword = null;
        }

        //
        // Start the timestamp token verification operation.
        //

        _startVerification(oParameters.webServiceUrl, 1, oParameters.document.id(), oParameters.originalDocument.id(), "", false, oParameters.enableRESTWebService || enableRESTForVOLService, oParameters.enableBasicAuthentication || enableHttpBasicAuthForVOLService, szHttpBasicAuthUsername, szHttpBasicAuthPassword);
    }

    public void abortTimestampTokenVerification() throws ADTException
    {
        // Same shared abort as the other verification kinds.
        _abortVerification();
    }

    //
    // Start a verification operation.
    //

    private void _startVerification(String szWebServiceUrl, int nVerificationType, String szPrimaryDocument, String szSecondaryDocument, String szVerificationDate, boolean bRecursive, boolean bEnableREST, boolean bEnableBasicAuth, String szBasicAuthUsername, String szBasicAuthPassword) throws ADTException
    {
        if (m_ptr == null)
            throw ADTException.fromError("Session not open");

        // Only the three type codes used by the public start methods are accepted: 0 for signature
        // verification, 1 for timestamp token verification and 2 for timestamp data verification.
        // The check runs before the handler is claimed, so a bad type does not leave a
        // verification marked as in progress.
        switch (nVerificationType)
        {
            case 0:
            case 1:
            case 2:
                break;

            default:
                throw ADTException.fromError("Bad verification type");
        }

        //
        // Only one operation at a time is allowed.
        //

        synchronized (this)
        {
            // All three verification kinds share m_oVerificationCompletionHandler, so only one
            // verification of any kind may run at a time; starting a timestamp verification while
            // a signature verification is pending is refused.
            if (m_oVerificationCompletionHandler != null)
                throw ADTException.fromError("A verification process is already in progress");

            m_oVerificationCompletionHandler = new Handler();
        }

        //
        // Call the native code to start the operation.
        //

        String szExceptionError = nativeStartVerification(m_ptr, szWebServiceUrl, nVerificationType, szPrimaryDocument, szSecondaryDocument, szVerificationDate, bRecursive, bEnableREST, bEnableBasicAuth, szBasicAuthUsername, szBasicAuthPassword);

        //
        // Check errors.
        //

        if (szExceptionError == null || szExceptionError.length() < 1) return;

        //
        // Invalidate the current completion handler.
        //

        synchronized (this)
        {
            m_oVerificationCompletionHandler = null;
        }

        //
        // Report the error.
        //

        throw ADTException.fromError(szExceptionError);
    }

    private void _abortVerification() throws ADTException
    {
        if (m_ptr == null)
            throw ADTException.fromError("Session not open");

        //
        // Make sure an operation is in progress.
        //

        synchronized (this)
        {
            if (m_oVerificationCompletionHandler == null)
                throw ADTException.fromError("No verification operation in progress");

            //
            // Remove any pending callbacks, we're about to cancel the operation.
            //

            m_oVerificationCompletionHandler.removeCallbacksAndMessages(null);
            // Cleared before the native abort so a late native result is discarded by
            // _verificationCallback.
            m_oVerificationCompletionHandler = null;
        }

        //
        // Cancel the verification operation and report errors if any.
        //

        String szExceptionError = nativeAbortVerification(m_ptr);

        //
        // Check errors.
        //

        if (szExceptionError == null || szExceptionError.length() < 1)
            return;

        //
        // Report the error.
        //

        throw ADTException.fromError(szExceptionError);
    }

    //
    // Verification async callback (the native code calls this method when the verification operation is completed).
    //

    private Handler m_oVerificationCompletionHandler = null;

    private void _verificationCallbackOnProperThread(final String szResult)
    {
        //
        // Invalidate the current completion handler.
        //

        synchronized (this)
        {
            // Cleared before parsing, so every exit below, including an early return on bad JSON,
            // leaves the session free for a new verification.
            m_oVerificationCompletionHandler = null;
        }

        //
        // Parse the JSON result.
        //

        FastJSONObject oJSONResult = FastJSONObject.parse(szResult);
        // Unparsable JSON ends the callback without notifying any listener; the handler has
        // already been cleared, so the session is free for a new verification but the caller gets
        // no completion.
        if (oJSONResult == null)
            return;

        // verificationType selects which listener set is notified; a missing field defaults to -1
        // and, like any value other than 0, 1 or 2, matches no case, so nothing is delivered.
        int nVerificationType = oJSONResult.intField("verificationType", -1);
        switch (nVerificationType)
        {
            case 0:
            {
                ADTSignatureVerificationResult oResult = new ADTSignatureVerificationResult();

                oResult.succeeded = oJSONResult.booleanField("succeeded");
                // Unlike the other callbacks, a missing error field here is read without a
                // fallback value.
                oResult.error = oJSONResult.stringField("error");
                oResult.document = _documentById(oJSONResult.stringField("primaryDocument"));

                if (oResult.document == null)
                {
                    oResult.succeeded = false;
                    oResult.error = "Internal error: document not found";
                }
                else
                {
                    // The service response is decoded only when the native side reported success;
                    // on failure the result carries the native error and a null response.
                    if (oResult.succeeded)
                    {
                        FastJSONObject oJSONResponse = oJSONResult.objectField("response");
                        if (oJSONResponse == null)
                        {
                            oResult.succeeded = false;
                            oResult.error = "Internal error: missing response field";
                        }
                        else
                        {
                            oResult.response = new ADTVOLSignatureVerificationResponse();
                            String szDecodeError = oResult.response.decodeFromJSON(oJSONResponse);

                            if (szDecodeError != null && szDecodeError.length() > 0)
                            {
                                oResult.succeeded = false;
                                oResult.error = "Failed to decode the verification service response";
                            }
                            else
                            {
                                //
                                // Calculate the signers and counter signature identifiers.
                                //

                                int nIndex = 0;
                                // Top-level signers are numbered by their position: the first is
                                // "0", the second "1". Counter-signatures are then numbered below
                                // each of them by _setNestedSignerIdentifier.
                                for (ADTVOLSigner oSigner : oResult.response.signers)
                                {
                                    oSigner.signerIdentifier = String.valueOf(nIndex);
                                    _setNestedSignerIdentifier(oSigner);
                                    nIndex++;
                                }
                            }
                        }
                    }
                }

                //
                // Configure the operation result with the generated exception object (if any).
                //

                ADTException.setupOperationResult(oResult);

                //
                // Check if we have any listeners to deliver the callback to.
                //

                if (!m_oSignatureVerificationCompletionListenerSet.hasListeners()) return;

                //
                // Invoke the listeners.
                //

                m_oSignatureVerificationCompletionListenerSet.invokeMethodOnAllListeners("onSignatureVerificationCompleted", this, oResult);
            }
            break;

            case 1:
            {
                ADTTimestampTokenVerificationResult oResult = new ADTTimestampTokenVerificationResult();

                oResult.succeeded = oJSONResult.booleanField("succeeded");
                oResult.error = oJSONResult.stringField("error");
                oResult.document = _documentById(oJSONResult.stringField("primaryDocument"));

                if (oResult.document == null)
                {
                    oResult.succeeded = false;
                    oResult.error = "Internal error: document not found";
                }
                else
                {
                    if (oResult.succeeded)
                    {
                        // For timestamp token verification the secondary document is the original
                        // the token refers to, as passed by startTimestampTokenVerification.
                        oResult.originalDocument = _documentById(oJSONResult.stringField("secondaryDocument"));
                        if (oResult.originalDocument == null)
                        {
                            oResult.succeeded = false;
                            oResult.error = "Internal error: secondary document not found";
                        }
                        else
                        {
                            FastJSONObject oJSONResponse = oJSONResult.objectField("response");
                            if (oJSONResponse == null)
                            {
                                oResult.succeeded = false;
                                oResult.error = "Internal error: missing response field";
                            }
                            else
                            {
                                oResult.response = new ADTVOLTimestampTokenVerificationResponse();
                                String szDecodeError = oResult.response.decodeFromJSON(oJSONResponse);

                                if (szDecodeError != null && szDecodeError.length() > 0)
                                {
                                    oResult.succeeded = false;
                                    oResult.error = "Failed to decode the verification service response";
                                }
                            }
                        }
                    }
                }

                //
                // Configure the operation result with the generated exception object (if any).
                //

                ADTException.setupOperationResult(oResult);

                //
                // Check if we have any listeners to deliver the callback to.
                //

                if (!m_oTimestampTokenVerificationCompletionListenerSet.hasListeners()) return;

                //
                // Invoke the listeners.
                //

                m_oTimestampTokenVerificationCompletionListenerSet.invokeMethodOnAllListeners("onTimestampTokenVerificationCompleted", this, oResult);
            }
            break;

            case 2:
            {
                ADTTimestampDataVerificationResult oResult = new ADTTimestampDataVerificationResult();

                oResult.succeeded = oJSONResult.booleanField("succeeded");
                oResult.error = oJSONResult.stringField("error");
                oResult.document = _documentById(oJSONResult.stringField("primaryDocument"));

                if (oResult.document == null)
                {
                    oResult.succeeded = false;
                    oResult.error = "Internal error: document not found";
                }
                else
                {
                    if (oResult.succeeded)
                    {
                        FastJSONObject oJSONResponse = oJSONResult.objectField("response");
                        if (oJSONResponse == null)
                        {
                            oResult.succeeded = false;
                            oResult.error = "Internal error: missing response field";
                        }
                        else
                        {
                            oResult.response = new ADTVOLTimestampDataVerificationResponse();
                            String szDecodeError = oResult.response.decodeFromJSON(oJSONResponse);

                            if (szDecodeError != null && szDecodeError.length() > 0)
                            {
                                oResult.succeeded = false;
                                oResult.error = "Failed to decode the verification service response";
                            }
                        }
                    }
                }

                //
                // Configure the operation result with the generated exception object (if any).
                //

                ADTException.setupOperationResult(oResult);

                //
                // Check if we have any listeners to deliver the callback to.
                //

                if (!m_oTimestampDataVerificationCompletionListenerSet.hasListeners()) return;

                //
                // Invoke the listeners.
                //

                m_oTimestampDataVerificationCompletionListenerSet.invokeMethodOnAllListeners("onTimestampDataVerificationCompleted", this, oResult);
            }
            break;
        }
    }

    // One callback serves all three verification kinds; the verificationType field in the JSON
    // chooses which listeners hear about it.
    void _verificationCallback(final String szResult)
    {
        //
        // This callback method is called from a native thread, the native code knows nothing about this, we need to move the execution to main UI thread (the same thread in which the current session was created).
        // We have to be careful: if the verification operation has been canceled, we are waiting to receive a callback from a completely meaningless operation, just discard the data and get out of here.
        //

        synchronized (this)
        {
            if (m_oVerificationCompletionHandler == null)
                return;

            //
            // Post the callback handler delegate to the main UI thread.
            //

            Runnable oRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    _verificationCallbackOnProperThread(szResult);
                }
            };

            m_oVerificationCompletionHandler.post(oRunnable);
        }
    }

    // Gives each counter-signer the parent's identifier plus a dot and its position, recursing
    // into deeper counter-signatures. Example: the second counter-signer of signer "0" becomes
    // "0.1", and its first counter-signer becomes "0.1.0". A signer with no counter-signature list
    // is left unchanged.
    private void _setNestedSignerIdentifier(ADTVOLSigner oParentSigner)
    {
        if (oParentSigner.counterSignature == null)
            return;
        int nIndex = 0;
        for (ADTVOLSigner oCounterSigner : oParentSigner.counterSignature)
        {
            oCounterSigner.signerIdentifier = oParentSigner.signerIdentifier + "." + String.valueOf(nIndex);
            _setNestedSignerIdentifier(oCounterSigner);
            nIndex++;
        }
    }

    //
    // Start DocFly Upload Operation.
    //

    private ListenerSet<ADTDocFlyUploadCompletionListener> m_oDocFlyUploadCompletionListenerSet;

    public void addDocFlyUploadCompletionListener(ADTDocFlyUploadCompletionListener oListener)
    {
        m_oDocFlyUploadCompletionListenerSet.addListener(oListener);
    }

    public void removeDocFlyUploadCompletionListener(ADTDocFlyUploadCompletionListener oListener)
    {
        m_oDocFlyUploadCompletionListenerSet.removeListener(oListener);
    }

    private Handler m_oDocFlyUploadCompletionHandler = null;

    public void startDocFlyUpload(ADTDocFlyUploadParameters oParameters) throws ADTException
    {
        if (m_ptr == null)
            throw ADTException.fromError("Session not open");
        // Parameters and document are checked before the handler is claimed, so bad input never
        // leaves an upload marked as in progress.
        if (oParameters == null)
            throw ADTException.fromError("Invalid parameters");
        if (oParameters.document == null)
            throw ADTException.fromError("Invalid parameter: invalid document");

        //
        // Only one DocFly upload operation is allowed at the same time.
        //

        synchronized (this)
        {
            if (m_oDocFlyUploadCompletionHandler != null)
                throw ADTException.fromError("A doc fly upload process is already in progress");

            m_oDocFlyUploadCompletionHandler = new Handler();
        }

        //
        // Call the native code to start the operation.
        //

        String szExceptionError = nativeStartDocFlyUpload(m_ptr, oParameters.document.id(), oParameters.webServiceUrl, oParameters.username, oParameters.password, oParameters.archive, oParameters.destination, oParameters.fileName, oParameters.ipdvData, oParameters.documentIdentifier, oParameters.documentClassName);

        //
        // Check errors.
        //

        if (szExceptionError == null || szExceptionError.length() < 1)
            return;

        //
        // Invalidate the current completion handler.
        //

        synchronized (this)
        {
            m_oDocFlyUploadCompletionHandler = null;
        }

        //
        // Report the error.
        //

        throw ADTException.fromError(szExceptionError);
    }

    public void abortDocFlyUpload() throws ADTException
    {
        if (m_ptr == null)
            throw ADTException.fromError("Session not open");

        //
        // Make sure an operation is in progress.
        //

        synchronized (this)
        {
            if (m_oDocFlyUploadCompletionHandler == null)
                throw ADTException.fromError("No DocFly upload operation in progress");

            //
            // Remove any pending callbacks, we're about to cancel the operation.
            //

            m_oDocFlyUploadCompletionHandler.removeCallbacksAndMessages(null);
            // Cleared before the native abort so a late native result is discarded by
            // _docFlyUploadCallback.
            m_oDocFlyUploadCompletionHandler = null;
        }

        //
        // Cancel the DocFly upload operation and report errors if any.
        //

        String szExceptionError = nativeAbortDocFlyUpload(m_ptr);

        //
        // Check errors.
        //

        if (szExceptionError == null || szExceptionError.length() < 1)
            return;

        //
        // Report the error.
        //

        throw ADTException.fromError(szExceptionError);
    }

    //
    // DocFly upload async callback (the native code calls this method when the upload operation is completed).
    //

    void _docFlyUploadCallbackOnProperThread(final String szResult)
    {
        //
        // Invalidate the current completion handler.
        //

        synchronized (this)
        {
            // Cleared before the listener check, so the session is free for a new upload even when
            // nobody listens.
            m_oDocFlyUploadCompletionHandler = null;
        }

        //
        // Check if we have any listeners before actually creating the objects.
        //

        if (!m_oDocFlyUploadCompletionListenerSet.hasListeners())
            return;

        //
        // Parse the JSON result.
        //

        ADTDocFlyUploadResult oResult = new ADTDocFlyUploadResult();

        FastJSONObject oJSONResult = FastJSONObject.parse(szResult);
        if (oJSONResult == null)
        {
            oResult.succeeded = false;
            oResult.error = "Internal error: invalid callback JSON";
        }
        else
        {
            oResult.succeeded = oJSONResult.booleanField("succeeded");
            oResult.error = oJSONResult.stringField("error", "");
            // A missing or unknown document id turns the result into a failure, whatever the
            // native side reported.
            oResult.document = _documentById(oJSONResult.stringField("documentId", ""));
            if (oResult.document == null)
            {
                oResult.succeeded = false;
                oResult.error = "Internal error: document not found";
            }
        }

        //
        // Configure the operation result with the generated exception object (if any).
        //

        ADTException.setupOperationResult(oResult);

        //
        // Invoke the listeners.
        //

        m_oDocFlyUploadCompletionListenerSet.invokeMethodOnAllListeners("onDocFlyUploadCompleted", this, oResult);
    }

    // Runs on the native thread; a result arriving after abort or close finds a null handler and
    // is dropped.
    void _docFlyUploadCallback(final String szResult)
    {
        //
        // This callback method is called from a native thread, the native code knows nothing about this, we need to move the execution to main UI thread (the same thread in which the current session was created).
        // We have to be careful: if the upload operation has been canceled, we are waiting to receive a callback from a completely meaningless operation, just discard the data and get out of here.
        //

        synchronized (this)
        {
            if (m_oDocFlyUploadCompletionHandler == null)
                return;

            //
            // Post the callback handler delegate to the main UI thread.
            //

            Runnable oRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    _docFlyUploadCallbackOnProperThread(szResult);
                }
            };

            m_oDocFlyUploadCompletionHandler.post(oRunnable);
        }
    }

    //
    // Start DocFly Check Operation.
    //

    private ListenerSet<ADTDocFlyCheckCompletionListener> m_oDocFlyCheckCompletionListenerSet;

    public void addDocFlyCheckCompletionListener(ADTDocFlyCheckCompletionListener oListener)
    {
        m_oDocFlyCheckCompletionListenerSet.addListener(oListener);
    }

    public void removeDocFlyCheckCompletionListener(ADTDocFlyCheckCompletionListener oListener)
    {
        m_oDocFlyCheckCompletionListenerSet.removeListener(oListener);
    }

    private Handler m_oDocFlyCheckCompletionHandler = null;

    public void startDocFlyCheck(ADTDocFlyCheckParameters oParameters) throws ADTException
    {
        if (m_ptr == null)
            throw ADTException.fromError("Session not open");
        // Parameters and document are checked before the handler is claimed, so bad input never
        // leaves a check marked as in progress.
        if (oParameters == null)
            throw ADTException.fromError("Invalid parameters");
        if (oParameters.document == null)
            throw ADTException.fromError("Invalid parameter: invalid document");

        //
        // Only one DocFly check operation is allowed at the same time.
        //

        synchronized (this)
        {
            if (m_oDocFlyCheckCompletionHandler != null)
                throw ADTException.fromError("A doc fly check process is already in progress");

            m_oDocFlyCheckCompletionHandler = new Handler();
        }

        //
        // Call the native code to start the operation.
        //

        String szExceptionError = nativeStartDocFlyCheck(m_ptr, oParameters.document.id(), oParameters.webServiceUrl, oParameters.username, oParameters.password);

        //
        // Check errors.
        //

        if (szExceptionError == null || szExceptionError.length() < 1)
            return;

        //
        // Invalidate the current completion handler.
        //

        synchronized (this)
        {
            m_oDocFlyCheckCompletionHandler = null;
        }

        //
        // Report the error.
        //

        throw ADTException.fromError(szExceptionError);
    }

    public void abortDocFlyCheck() throws ADTException
    {
        if (m_ptr == null)
            throw ADTException.fromError("Session not open");

        //
        // Make sure an operation is in progress.
        //

        synchronized (this)
        {
            if (m_oDocFlyCheckCompletionHandler == null)
                throw ADTException.fromError("No DocFly check operation in progress");

            //
            // Remove any pending callbacks, we're about to cancel the operation.
            //

            m_oDocFlyCheckCompletionHandler.removeCallbacksAndMessages(null);
            // Cleared before the native abort so a late native result is discarded by
            // _docFlyCheckCallback.
            m_oDocFlyCheckCompletionHandler = null;
        }

        //
        // Cancel the DocFly check operation and report errors if any.
        //

        String szExceptionError = nativeAbortDocFlyCheck(m_ptr);

        //
        // Check errors.
        //

        if (szExceptionError == null || szExceptionError.length() < 1)
            return;

        //
        // Report the error.
        //

        throw ADTException.fromError(szExceptionError);
    }

    //
    // DocFly check async callback (the native code calls this method when the check operation is completed).
    //

    void _docFlyCheckCallbackOnProperThread(final String szResult)
    {
        //
        // Invalidate the current completion handler.
        //

        synchronized (this)
        {
            // Cleared before the listener check, so the session is free for a new check even when
            // nobody listens.
            m_oDocFlyCheckCompletionHandler = null;
        }

        //
        // Check if we have any listeners before actually creating the objects.
        //

        if (!m_oDocFlyCheckCompletionListenerSet.hasListeners())
            return;

        //
        // Parse the JSON result.
        //

        ADTDocFlyCheckResult oResult = new ADTDocFlyCheckResult();

        FastJSONObject oJSONResult = FastJSONObject.parse(szResult);
        if (oJSONResult == null)
        {
            // Every failure path sets status to CheckFailed, so listeners never see a result
            // without a status.
            oResult.status = ADTDocFlyCheckResult.Status.CheckFailed;
            oResult.succeeded = false;
            oResult.error = "Internal error: invalid callback JSON";
        }
        else
        {
            oResult.succeeded = oJSONResult.booleanField("succeeded");
            oResult.error = oJSONResult.stringField("error", "");
            oResult.document = _documentById(oJSONResult.stringField("documentId", ""));
            if (oResult.document == null)
            {
                oResult.status = ADTDocFlyCheckResult.Status.CheckFailed;
                oResult.succeeded = false;
                oResult.error = "Internal error: document not found";
            }
            else
            {
                // checkStatus 0 to 4 map to the five Status values in order. Only 2 replaces the
                // error with the processingError text; any other value is treated as an internal
                // failure.
                switch (oJSONResult.intField("checkStatus"))
                {
                    case 0:
                        //noinspection ConstantConditions
                        oResult.status = ADTDocFlyCheckResult.Status.CheckFailed;
                        break;
                    case 1:
                        //noinspection ConstantConditions
                        oResult.status = ADTDocFlyCheckResult.Status.FileNotProcessedYet;
                        break;
                    case 2:
                        //noinspection ConstantConditions
                        oResult.status = ADTDocFlyCheckResult.Status.FileProcessingErrorOccurred;
                        //noinspection ConstantConditions
                        oResult.error = oJSONResult.stringField("processingError");
                        break;
                    case 3:
                        //noinspection ConstantConditions
                        oResult.status = ADTDocFlyCheckResult.Status.FileProcessedButNotArchivedYet;
                        break;
                    case 4:
                        //noinspection ConstantConditions
                        oResult.status = ADTDocFlyCheckResult.Status.FileArchived;
                        break;
                    default:
                        //noinspection ConstantConditions
                        oResult.status = ADTDocFlyCheckResult.Status.CheckFailed;
                        oResult.succeeded = false;
                        oResult.error = "Internal error: invalid DocFlyCheckStatus";
                        break;
                }
            }
        }

        //
        // Configure the operation result with the generated exception object (if any).
        //

        ADTException.setupOperationResult(oResult);

        //
        // Invoke the listeners.
        //

        m_oDocFlyCheckCompletionListenerSet.invokeMethodOnAllListeners("onDocFlyCheckCompleted", this, oResult);
    }

    // Runs on the native thread; a result arriving after abort or close finds a null handler and
    // is dropped.
    void _docFlyCheckCallback(final String szResult)
    {
        //
        // This callback method is called from a native thread, the native code knows nothing about this, we need to move the execution to main UI thread (the same thread in which the current session was created).
        // We have to be careful: if the check operation has been canceled, we are waiting to receive a callback from a completely meaningless operation, just discard the data and get out of here.
        //

        synchronized (this)
        {
            if (m_oDocFlyCheckCompletionHandler == null)
                return;

            //
            // Post the callback handler delegate to the main UI thread.
            //

            Runnable oRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    _docFlyCheckCallbackOnProperThread(szResult);
                }
            };

            m_oDocFlyCheckCompletionHandler.post(oRunnable);
        }
    }

    //
    // Start Timestamp data.
    //

    private ListenerSet<ADTTimestampCompletionListener> m_oTimestampCompletionListenerSet;

    public void addTimestampCompletionListener(ADTTimestampCompletionListener oListener)
    {
        m_oTimestampCompletionListenerSet.addListener(oListener);
    }

    public void removeTimestampCompletionListener(ADTTimestampCompletionListener oListener)
    {
        m_oTimestampCompletionListenerSet.removeListener(oListener);
    }

    private Handler m_oTimestampCompletionHandler = null;

    public void startTimestamp(ADTTimestampParameters oParameters) throws ADTException
    {
        if (m_ptr == null)
            throw ADTException.fromError("Session not open");

        //
        // Only allow one timestamp operation at a time.
        //

        synchronized (this)
        {
            if (m_oTimestampCompletionHandler != null)
                throw ADTException.fromError("A timestamp process is already in progress");

            // The handler is claimed before the type is mapped, and the parameters are first used
            // after that, so null parameters fail only once the operation is already marked as in
            // progress.
            m_oTimestampCompletionHandler = new Handler();
        }

        //
        // Start the timestamp operation.
        //

        int nType;
        // TSD is sent as 0, TST as 1 and TSR as 2; any other value is sent as -1. The callback
        // maps the same numbers back.
        switch (oParameters.type)
        {
            case TSD:
                nType = 0;
                break;
            case TST:
                nType = 1;
                break;
            case TSR:
                nType = 2;
                break;
            default:
                nType = -1;
                break;
        }

        String szExceptionError = nativeStartTimestamp(m_ptr, oParameters.tsaServiceUrl, oParameters.tsaUsername, oParameters.tsaPassword, oParameters.policyOID, nType, oParameters.destinationDirectory);

        //
        // Check errors.
        //

        if (szExceptionError == null || szExceptionError.length() < 1)
            return;

        //
        // Invalidate the current completion handler.
        //

        synchronized (this)
        {
            // Released on a native start error so a later timestamp operation can start.
            m_oTimestampCompletionHandler = null;
        }

        //
        // Report the error.
        //

        throw ADTException.fromError(szExceptionError);
    }

    public void abortTimestamp() throws ADTException
    {
        if (m_ptr == null)
            throw ADTException.fromError("Session not open");

        //
        // Make sure an operation is in progress.
        //

        synchronized (this)
        {
            if (m_oTimestampCompletionHandler == null)
                throw ADTException.fromError("No timestamp operation in progress");

            //
            // Remove any pending callbacks, we're about to cancel the operation.
            //

            m_oTimestampCompletionHandler.removeCallbacksAndMessages(null);
            // Cleared before the native abort so a late native result is discarded by
            // _timestampCallback.
            m_oTimestampCompletionHandler = null;
        }

        //
        // Cancel the timestamp operation and report errors if any.
        //

        String szExceptionError = nativeAbortTimestamp(m_ptr);

        //
        // Check errors.
        //

        if (szExceptionError == null || szExceptionError.length() < 1)
            return;

        //
        // Report the error.
        //

        throw ADTException.fromError(szExceptionError);
    }

    //
    // Timestamp async callback (the native code calls this method when the timestamp operation is completed).
    //

    void _timestampCallbackOnProperThread(final String szResult)
    {
        //
        // Invalidate the current completion handler.
        //

        synchronized (this)
        {
            // Cleared before the listeners run, so a listener may start another timestamp
            // operation at once.
            m_oTimestampCompletionHandler = null;
        }

        //
        // This is the callback handler, now running in the main UI thread.
        //

        //
        // Check if we have any listeners to deliver the callback to.
        //

        if (!m_oTimestampCompletionListenerSet.hasListeners())
            return;

        //
        // Parse the JSON result.
        //

        ADTTimestampResult oResult = new ADTTimestampResult();
        oResult.documents = new ArrayList<>();

        FastJSONObject oDoc = FastJSONObject.parse(szResult);
        if (oDoc == null)
        {
            //
            // The callback json is bad, this should never happen.
            //

            oResult.succeeded = false;
            oResult.error = "Internal error: invalid callback JSON";
        }
        else
        {
            //
            // Retrieve the error field.
            //

            oResult.succeeded = oDoc.booleanField("succeeded");
            // The overall error comes from the JSON and may be replaced below if the documents
            // array is missing or malformed.
            oResult.error = oDoc.stringField("error", "");

            //
            // Retrieve the timestamp type field.
            //

            int nTimestampType = oDoc.intField("timestampType", -1);

            // A missing or unknown timestampType leaves oResult.type at its initial value, while
            // the rest of the result is still filled in.
            switch (nTimestampType)
            {
                case 0: oResult.type = ADTTimestampParameters.TimestampType.TSD; break;
                case 1: oResult.type = ADTTimestampParameters.TimestampType.TST; break;
                case 2: oResult.type = ADTTimestampParameters.TimestampType.TSR; break;
            }

            //
            // Retrieve the documents array.
            //

            FastJSONArray oDocumentsArrayJson = oDoc.arrayField("documents");
            if (oDocumentsArrayJson == null)
            {
                //
                // The callback json is bad, this should never happen.
                //

                oResult.succeeded = false;
                oResult.error = "Internal error: invalid callback JSON (missing documents array)";
            }
            else
            {
                //
                // Enumerate each document in the documents array.
                //

                int n, nSize = oDocumentsArrayJson.count();
                // Same stop-at-first-bad-entry rule as the signature callbacks; entries already
                // read stay in oResult.documents.
                for (n = 0; n < nSize; n++)
                {
                    //
                    // Read the current document object from the array.
                    //

                    FastJSONObject oDocumentJson = oDocumentsArrayJson.objectEntry(n);
                    if (oDocumentJson == null)
                    {
                        //
                        // Internal error: bad json (this should never happen).
                        //

                        oResult.succeeded = false;
                        oResult.error = "Internal error: invalid callback JSON (bad documents array)";
                        break;
                    }

                    //
                    // Create a document result object, as we're now able to fill it in.
                    //

                    ADTTimestampResult.DocumentResult oDocument = new ADTTimestampResult.DocumentResult();

                    //
                    // Find the documents corresponding to the specified identifier.
                    //

                    oDocument.document = _documentById(oDocumentJson.stringField("documentId"));
                    if (oDocument.document == null)
                    {
                        //
                        // Internal error: bad document identifier in the callback json (this should never happen).
                        //

                        oResult.succeeded = false;
                        oResult.error = "Document is missing";
                        break;
                    }

                    //
                    // Save the document error and outputFilePath, if any.
                    //

                    oDocument.succeeded = oDocumentJson.booleanField("succeeded");
                    oDocument.error = oDocumentJson.stringField("error");
                    oDocument.outputFilePath = oDocumentJson.stringField("outputFilePath");

                    //
                    // Configure the operation result with the generated exception object (if any).
                    //

                    ADTException.setupOperationResult(oDocument);

                    //
                    // Add the document to the timestamp operation results for the current session.
                    //

                    oResult.documents.add(oDocument);
                }
            }
        }

        //
        // Configure the operation result with the generated exception object (if any).
        //

        ADTException.setupOperationResult(oResult);

        //
        // Invoke the listeners.
        //

        m_oTimestampCompletionListenerSet.invokeMethodOnAllListeners("onTimestampCompleted", this, oResult);
    }

    // Runs on the native thread; a result arriving after abort or close finds a null handler and
    // is dropped.
    void _timestampCallback(final String szResult)
    {
        //
        // This callback method is called from a native thread, the native code knows nothing about this, we need to move the execution to main UI thread (the same thread in which the current session was created).
        // We have to be careful: if the timestamp operation has been canceled, we are waiting to receive a callback from a completely meaningless operation, just discard the data and get out of here.
        //

        synchronized (this)
        {
            if (m_oTimestampCompletionHandler == null)
                return;

            //
            // Post the callback handler delegate to the main UI thread.
            //

            Runnable oRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    _timestampCallbackOnProperThread(szResult);
                }
            };

            m_oTimestampCompletionHandler.post(oRunnable);
        }
    }

    //
    // Restituisce l'hash SHA-256 del certificato usato per cifrare i dati biometrici.
    //
    public static String computeBiometricDataCryptCertificateSHA256()
    {
        // Static, so it needs no open session and does not touch m_ptr.
        return nativeComputeBiometricDataCryptCertificateSHA256();
    }
}
