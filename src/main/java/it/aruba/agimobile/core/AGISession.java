package it.aruba.agimobile.core;

import it.aruba.adt.ADTDocument;
import it.aruba.adt.ADTSession;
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
import it.aruba.adt.graphometric.ADTGraphometricSignatureCompletionListener;
import it.aruba.adt.graphometric.ADTGraphometricSignatureParameters;
import it.aruba.adt.graphometric.ADTGraphometricSignatureResult;
import it.aruba.adt.internal.FileUtils;
import it.aruba.adt.internal.ListenerSet;
import it.aruba.agimobile.listener.AGICAdESSignatureCompletionListener;
import it.aruba.agimobile.listener.AGIDocFlyCheckCompletionListener;
import it.aruba.agimobile.listener.AGIDocFlyUploadCompletionListener;
import it.aruba.agimobile.listener.AGIGraphometricSignatureCompletionListener;
import it.aruba.agimobile.listener.AGIPAdESSignatureCompletionListener;
import it.aruba.agimobile.listener.AGIXAdESSignatureCompletionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps one ADTSession and its ADTDocument behind AGI types. The class registers itself as the ADT
 * completion listener for six operations and forwards each result to the matching set of AGI
 * listeners. A null m_oADTDocument marks a closed session: getters then return empty values and
 * operations throw "Session not open".
 */
public class AGISession implements ADTDocFlyUploadCompletionListener, ADTDocFlyCheckCompletionListener,
        ADTGraphometricSignatureCompletionListener, ADTPAdESSignatureCompletionListener,
        ADTCAdESSignatureCompletionListener, ADTXAdESSignatureCompletionListener {



    /**
     * Full destination path of the last CAdES signature started. It is read by
     * onCAdESSignatureCompleted to move the signed output into place.
     */
    private String m_szCAdESDestinationFileName;
    private AGIStorage m_oStorage;
    private ADTSession m_oADTSession;
    private ADTDocument m_oADTDocument;

    private ListenerSet<AGIGraphometricSignatureCompletionListener> m_oGraphometricSignatureCompletionListenerSet;
    private ListenerSet<AGIPAdESSignatureCompletionListener> m_oPAdESSignatureCompletionListenerSet;
    private ListenerSet<AGIDocFlyUploadCompletionListener> m_oDocFlyUploadCompletionListenerSet;
    private ListenerSet<AGIDocFlyCheckCompletionListener> m_oDocFlyCheckCompletionListenerSet;

    private ListenerSet<AGICAdESSignatureCompletionListener> m_oCAdESSignatureCompletionListenerSet;

    private ListenerSet<AGIXAdESSignatureCompletionListener> m_oXAdESSignatureCompletionListenerSet;

    /**
     * Package-private, so instances come only from code in this package.
     */
    AGISession(AGIStorage storage, ADTSession adtSession, ADTDocument adtDocument) {
        super();

        m_oStorage = storage;
        
        m_oADTSession = adtSession;
        // Gives the ADT session a back reference to this wrapper. close() sets it back to null, so
        // the two stay linked only while this session is open.
        m_oADTSession._internalSetAGISession(this);
        
        m_oADTDocument = adtDocument;

        // The listener sets are created before this object registers itself below, so they exist
        // before any callback on this object can use them.
        m_oGraphometricSignatureCompletionListenerSet = new ListenerSet<AGIGraphometricSignatureCompletionListener>();
        m_oPAdESSignatureCompletionListenerSet = new ListenerSet<AGIPAdESSignatureCompletionListener>();
        m_oDocFlyUploadCompletionListenerSet = new ListenerSet<AGIDocFlyUploadCompletionListener>();
        m_oDocFlyCheckCompletionListenerSet = new ListenerSet<AGIDocFlyCheckCompletionListener>();
        m_oCAdESSignatureCompletionListenerSet = new ListenerSet<AGICAdESSignatureCompletionListener>();
        m_oXAdESSignatureCompletionListenerSet = new ListenerSet<AGIXAdESSignatureCompletionListener>();
        
        // Subscribes to all six completion kinds. close() removes exactly these six, so a new kind
        // must be added in both places.
        m_oADTSession.addDocFlyUploadCompletionListener(this);
        m_oADTSession.addDocFlyCheckCompletionListener(this);
        m_oADTSession.addGraphometricSignatureCompletionListener(this);
        m_oADTSession.addPAdESSignatureCompletionListener(this);
        m_oADTSession.addCAdESSignatureCompletionListener(this);
        m_oADTSession.addXAdESSignatureCompletionListener(this);
    }

    
    //******************************************************************************************************************
    // Session management
    //******************************************************************************************************************
    
    /**
     * Return the id of this session
     * @return the session id, or null if the session is closed
     */
    public String id() {
        // A closed session returns null here, while proxyUrl() returns an empty string.
        if (m_oADTSession == null)
            return null;
        return m_oADTSession.id();
    }
    
    /**
     * Closes this session
     * <p>
     * Use this method to close this session.
     * </p><p>
     * You cannot use this session instance after calling this method.
     * </p>
     */
    public void close() {
        // Closing twice is harmless: after the first close the ADT session is null and this
        // returns. For the same reason delete() does nothing after close().
        if (m_oADTSession == null)
            return;

        // First, let's remove all the listener
        m_oADTSession.removeDocFlyUploadCompletionListener(this);
        // Removing this object from the ADT session before closing it means no completion callback
        // reaches this wrapper once its state is cleared below.
        m_oADTSession.removeDocFlyCheckCompletionListener(this);
        m_oADTSession.removeGraphometricSignatureCompletionListener(this);
        m_oADTSession.removePAdESSignatureCompletionListener(this);
        m_oADTSession.removeCAdESSignatureCompletionListener(this);
        m_oADTSession.removeXAdESSignatureCompletionListener(this);
        
        // Now let's also clear the reference to this session held by the
        // underlying session object
        m_oADTSession._internalSetAGISession(null);
        
        // Finally, it's time to clean up all our internal references
        m_oADTSession.close();
        
        // The document and the session are nulled together. Every method that guards on
        // m_oADTDocument then throws or returns its empty value, and id() returns null.
        m_oADTDocument = null;
        m_oADTSession = null;
        m_oStorage = null;
        
        // The AGI listener sets are emptied so a closed session holds no client listeners.
        // Listeners can still be added afterwards, but nothing will call them, since this object
        // is no longer registered with the ADT session.
        m_oGraphometricSignatureCompletionListenerSet.clear();
        m_oPAdESSignatureCompletionListenerSet.clear();
        m_oDocFlyUploadCompletionListenerSet.clear();
        m_oDocFlyCheckCompletionListenerSet.clear();
        m_oCAdESSignatureCompletionListenerSet.clear();
        m_oXAdESSignatureCompletionListenerSet.clear();
    }
    
    /**
     * Deletes this session
     * <p>Use this method to delete this session and then close it.
     * </p><p>
     * You cannot use this session instance after calling this method.
     * </p>
     */
    public void delete() {
        // The delete must run before close(), because close() nulls the ADT session it is called
        // on.
        if (m_oADTSession == null)
            return;
        m_oADTSession.delete();
        close();
    }

    /**
     * Set the URL of the proxy used by this session
     * @param proxyUrl the proxy URL
     */
    public void setProxyUrl(String proxyUrl) {
        if (m_oADTSession == null)
            return;
        m_oADTSession.setProxyUrl(proxyUrl);
    }

    /**
     * Return the URL of the proxy used by this session
     * @return the URL of the proxy used by this session, or an empty string if the session is closed
     */
    public String proxyUrl() {
        // An empty string, not null, when closed, unlike id().
        if (m_oADTSession == null)
            return "";
        return m_oADTSession.proxyUrl();
    }
    

    //******************************************************************************************************************
    // Document management
    //******************************************************************************************************************
    
    /**
     * Returns the document state
     * <p>You can use this information
     * to know in which state is the document inside this session
     * </p>
     * @return the document state in the session, possible values are {@link AGIDocumentState#NoDocument}
     * {@link AGIDocumentState#DocumentReady}, {@link AGIDocumentState#DocumentSentToDocFly}, {@link AGIDocumentState#DocumentArchivedByDocFly}
     * , {@link AGIDocumentState#GraphometricSignatureApplied}, {@link AGIDocumentState#PAdESSignatureApplied}
     * , {@link AGIDocumentState#XAdESSignatureApplied}
     */
    public AGIDocumentState documentState() {
        if (m_oADTDocument == null)
            return AGIDocumentState.NoDocument; 
        
        int stateFlags = m_oADTDocument.stateFlags();
        // The order of these tests is the precedence between flags, and the first match wins.
        // Flags with both sent-to-DocFly and PAdES-applied set report DocumentSentToDocFly, so
        // reordering the tests changes the reported state. With none of these flags set the
        // document is DocumentReady.
        if ((stateFlags & ADTDocument.STATE_FLAG_ARCHIVED_BY_DOCFLY) != 0)
            return AGIDocumentState.DocumentArchivedByDocFly;
        if ((stateFlags & ADTDocument.STATE_FLAG_SENT_TO_DOCFLY) != 0)
            return AGIDocumentState.DocumentSentToDocFly;
        if ((stateFlags & ADTDocument.STATE_FLAG_PADES_SIGNATURE_APPLIED) != 0)
            return AGIDocumentState.PAdESSignatureApplied;
        if ((stateFlags & ADTDocument.STATE_FLAG_GRAPHOMETRIC_SIGNATURE_APPLIED) != 0)
            return AGIDocumentState.GraphometricSignatureApplied;
        else if ((stateFlags & ADTDocument.STATE_FLAG_XADES_SIGNATURE_APPLIED) != 0)
            return AGIDocumentState.XAdESSignatureApplied;
        else
            return AGIDocumentState.DocumentReady;    
    }

    /**
     * Returns the document title
     * <p>
     * You can use this information to know the title of the current document
     * </p>
     * @return the document title or an empty string
     */
    public String documentTitle() {
        if (m_oADTDocument == null)
            return "";
        return m_oADTDocument.title();
    }
    
    /**
     * Returns the document author
     * <p>
     * You can use this information to know the author of the current document
     * </p>
     * @return the document author or an empty string
     */
    public String documentAuthor() {
        if (m_oADTDocument == null)
            return "";
        return m_oADTDocument.author();
    }
    
    /**
     * Returns the document page count
     * <p>
     * You can use this information to know the number of pages of current document
     * </p>
     * @return the document page count or 0
     */
    public int documentPageCount() {
        if (m_oADTDocument == null)
            return 0;
        return m_oADTDocument.pageCount();
    }

    /**
     * Return the document page width for the given page index
     * <p>
     * Use this method to get the width of a document page
     * </p>
     * @param index the zero based index page number
     * @return the page width, or 0 if there is no document
     */
    public double documentPageWidth(int index) {
        if (m_oADTDocument == null)
            return 0.0f;
        return m_oADTDocument.pageWidth(index);
    }
    
    /**
     * Return the document page height for the given page index
     * <p>
     * Use this method to get the height of a document page
     * </p>
     * @param index the zero based index page number
     * @return the page height, or 0 if there is no document
     */
    public double documentPageHeight(int index) {
        if (m_oADTDocument == null)
            return 0.0;
        return m_oADTDocument.pageHeight(index);
    }
    
    /**
     * Return the document signature lock
     * <p>
     * Use this method to get the signature lock of the document
     * </p>
     * @return the document signature lock, possibile values are {@link AGISignatureLock#LockDefault},
     * {@link AGISignatureLock#LockAllowNoModifications}, {@link AGISignatureLock#LockAllowFillingForms},
     * {@link AGISignatureLock#LockAllowFormModifications}.
     */
    public AGISignatureLock documentSignatureLock() {
        if (m_oADTDocument == null)
            return AGISignatureLock.LockDefault;

        // An unrecognized lock value falls back to LockDefault, the same value a closed session
        // returns.
        switch (m_oADTDocument.signatureLock()) {
        case Default:
            return AGISignatureLock.LockDefault;
        case AllowNoModifications:
            return AGISignatureLock.LockAllowNoModifications;
        case AllowFillingForms:
            return AGISignatureLock.LockAllowFillingForms;
        case AllowFormModifications:
            return AGISignatureLock.LockAllowFormModifications;
        default:
            return AGISignatureLock.LockDefault;
        }
    }

    /**
     * Return the document type
     * <p>
     * Use this method to get the type of the document
     * </p>
     * @return the document type, possible values are {@link AGIDocumentType#Pdf}, {@link AGIDocumentType#Xml},
     * {@link AGIDocumentType#Generic}, {@link AGIDocumentType#Unknown}. 
     */
    public AGIDocumentType documentType() {
        if (m_oADTDocument == null)
            return AGIDocumentType.Unknown;

        // Any type not listed maps to Unknown, the same value a closed session returns.
        switch (m_oADTDocument.type()) {
        case Pdf:
            return AGIDocumentType.Pdf;
        case Xml:
            return AGIDocumentType.Xml;
        case Generic:
            return AGIDocumentType.Generic;
        default:
            return AGIDocumentType.Unknown;
        }
    }

    /**
     * Return the document extension
     * <p>
     * Use this method to get the extension of the document.
     * </p>
     * @return the extension of the document, or an empty string if there is no document
     */
    public String documentExtension() {
        if (m_oADTDocument == null)
            return "";
        return m_oADTDocument.fileExtension();
    }
    
    /**
     * Return the document SHA-256
     * <p>
     * Use this method to get the SHA-256 of the document
     * </p>
     * @return the document SHA-256, or an empty string if there is no document
     */
    public String documentSHA256() {
        if (m_oADTDocument == null)
            return "";
        // The hash is requested from the document on each call; nothing is cached here.
        return m_oADTDocument.computeSHA256();
    }
    
    /**
     * Compute the SHA256 fingerprint of the Biometric Data Crypt certificate.
     * <p>
     * Use this static method to compute the SHA-256 fingerprint of the Biometric Data Crypt certificate.
     * @return The SHA256 fingerprint of the Biometric Data Crypt certificate
     */
    static public String getBiometricDataCryptCertificateSHA256() {
        // Static and independent of any session, so it works with no session open and after
        // close().
        return ADTSession.computeBiometricDataCryptCertificateSHA256();
    }
    
    /**
     * Adds a signature placeholder to the document
     * <p>
     * Use this method to create a signature placeholder that can be used
     * later for a signature.
     * </p>
     * @param pageIndex zero-based index of the page where the placeholder is placed
     * @param left left coordinate of signature location in the page
     * @param bottom bottom coordinate of signature location in the page 
     * @param width width of signature location in the page
     * @param height height of signature location in the page 
     * @throws Exception if no session is open
     * @return an instance of the AGISignatureLocation type wrapping the added placeholder
     */
    public AGISignatureLocation addSignaturePlaceholder(int pageIndex, double left, double bottom, double width, double height)
            throws Exception {
        if (m_oADTDocument == null)
            throw new Exception("Session not open");
        
        // The placeholder comes back wrapped. Its ADT location is recovered through
        // _internalADTSignatureLocation when it is later passed to createSignatureField or
        // startGraphometricSignature.
        ADTSignatureLocation adtLocation = m_oADTDocument.addSignaturePlaceholder(pageIndex, left, bottom, width, height);
        return new AGISignatureLocation(adtLocation);
    }

    /**
     * Return the document list of signature locations
     * <p>
     * Use this method to return a list of signature locations found in the document
     * </p>
     * @return the signature locations found in the document, or null
     */
    public List<AGISignatureLocation> signatureLocations() {
        if (m_oADTDocument == null)
            return null;
        
        // A null list from the document passes through as null. Otherwise a new list of fresh
        // wrappers is built on each call, so an empty list stays empty and changes to the returned
        // list do not reach the document.
        List<ADTSignatureLocation> adtLocations = m_oADTDocument.signatureLocations();
        if (adtLocations == null)
            return null;
        
        List<AGISignatureLocation> signatureLocations = new ArrayList<>();
        for (ADTSignatureLocation adtLocation : adtLocations) {
            signatureLocations.add(new AGISignatureLocation(adtLocation));
        }
        return signatureLocations;
    }

    /**
     * Finds a document signature location by name
     * <p></p>
     * @param fieldName name of the signature location previously added or named in the document
     * @return an AGISignatureLocation instance or null if the location was not found
     */
    public AGISignatureLocation findSignatureLocation(String fieldName) {
        if (m_oADTDocument == null)
            return null;

        // Returns null both for a closed session and for an unknown name, so callers cannot tell
        // the two cases apart from the result alone.
        ADTSignatureLocation adtLocation = m_oADTDocument.findSignatureLocation(fieldName);
        if (adtLocation == null)
            return null;
        else
            return new AGISignatureLocation(adtLocation);
    }
    
    /**
     * Get the document in byte array representation
     * <p>
     * Use this method to get the document representation in a byte array format
     * </p>
     * @return a byte[] with the document data
     * @throw Exception if no session is open
     */
    public byte[] getDocumentAsByteArray() throws Exception {
        if (m_oADTDocument == null)
            throw new Exception("Session not open");
        return m_oADTDocument.getAsByteArray();
    }
    
    /**
     * Export the current document
     * <p>
     * Use this method to write the current document to the given file
     * </p>
     * @param fileName path of the exported file
     * @throw Exception if no session is open or if an errors occurs
     */
    public void exportDocument(String fileName) throws Exception {
        if (m_oADTDocument == null)
            throw new Exception("Session not open");
        m_oADTDocument.export(fileName);
    }
    
    /**
     * Export a clean copy of the current document
     * <p>
     * Use this method to write a clean copy of the current document to the given file
     * </p>
     * @param fileName path of the exported file
     * @throw Exception if no session is open or if an errors occurs
     */
    public void exportCleanDocument(String fileName) throws Exception {
        if (m_oADTDocument == null)
            throw new Exception("Session not open");
        m_oADTDocument.exportClean(fileName);
    }

    /**
     * Load this document inside the session
     * <p>
     * Use this method to load this document inside the session
     * </p>
     * @throw Exception if no session is open or if an errors occurs
     */
    public void loadDocument() throws Exception {
        if (m_oADTDocument == null)
            throw new Exception("Session not open");
        m_oADTDocument.load();
    }

    /**
     * Create a signature field using a signature location
     * <p>
     * Use this method to create a new signature field
     * </p>
     * @param location signature location to use to create a signature field
     * @throw Exception if no session is open or if an errors occurs
     */
    public void createSignatureField(AGISignatureLocation location) throws Exception {
        if (m_oADTDocument == null)
            throw new Exception("Session not open");
        // location is dereferenced without a check and must not be null.
        m_oADTDocument.createSignatureField(location._internalADTSignatureLocation());
    }

    /**
     * Create a signature field
     * <p>
     * Use this method to create a new signature field
     * </p>
     * @param pageIndex zero-based index of the page where the signature field is placed
     * @param left left coordinate of signature field in the page
     * @param bottom bottom coordinate of signature field in the page 
     * @param width width of signature field in the page
     * @param height height of signature field in the page
     * @throw Exception if no session is open or if an errors occurs
     */
    public void createSignatureField(int pageIndex, double left, double bottom, double width, double height) throws Exception {
        if (m_oADTDocument == null)
            throw new Exception("Session not open");
        m_oADTDocument.createSignatureField(pageIndex, left, bottom, width, height);
    }

    
    //******************************************************************************************************************
    // Graphometric Signature
    //******************************************************************************************************************

    /**
     * Adds a listener to be notified when a graphometric signature is completed
     * @param listener the listener to add
     */
    public void addGraphometricSignatureCompletionListener(AGIGraphometricSignatureCompletionListener listener) {
        // Listener sets accept additions and removals whether or not the session is open.
        m_oGraphometricSignatureCompletionListenerSet.addListener(listener);
    }

    /**
     * Removes a listener
     * @param listener the listener to be removed
     */
    public void removeGraphometricSignatureCompletionListener(AGIGraphometricSignatureCompletionListener listener) {
        m_oGraphometricSignatureCompletionListenerSet.removeListener(listener);
    }

    /**
     * Starts a graphometric signature
     * <p>
     * Use this method to start a graphometric signature using a signature location
     * </p>
     * @param location location to use for graphometric signature
     * @param data graphometric data to use for graphometric signature
     * @param info signature information for graphometric signature
     * @throw Exception if no session is open or other errors occur
     */
    public void startGraphometricSignature(AGISignatureLocation location, AGIGraphometricData data, AGISignatureInfo info) throws Exception {
        if (m_oADTDocument == null)
            throw new Exception("Session not open");

        ADTGraphometricSignatureParameters adtParameters = new ADTGraphometricSignatureParameters();

        // location and data are dereferenced without checks and must not be null. info is
        // optional; when it is null, no signature info is set on the parameters.
        adtParameters.document = m_oADTDocument;
        adtParameters.location = location._internalADTSignatureLocation();
        adtParameters.graphometricData = data._internalADTGraphometricData();
        if (info != null) {
            // The four info fields are copied into a new ADTSignatureInfo, so the ADT parameters
            // hold their own info object rather than the AGI one.
            adtParameters.signatureInfo = new ADTSignatureInfo();
            adtParameters.signatureInfo.setSignatureContactInfo(info.signatureContactInfo());
            adtParameters.signatureInfo.setSignaturePlace(info.signaturePlace());
            adtParameters.signatureInfo.setSignatureReason(info.signatureReason());
            adtParameters.signatureInfo.setSignerName(info.signerName());
        }
        
        // The outcome is reported through onGraphometricSignatureCompleted, not as a return value.
        m_oADTSession.startGraphometricSignature(adtParameters);
    }
    
    /**
     * Starts a graphometric signature
     * <p>
     * Use this method to add a signature placeholder and start a graphometric signature on it.
     * </p>
     * @param pageIndex zero-based index of the page where the signature placeholder is placed
     * @param left left coordinate of signature placeholder in the page
     * @param bottom bottom coordinate of signature placeholder in the page 
     * @param width width of signature placeholder in the page
     * @param height height of signature placeholder in the page
     * @param data graphometric data to use for graphometric signature
     * @param info signature information for graphometric signature
     * @throw Exception if no session is open or other errors occur
     */
    public void startGraphometricSignature(int pageIndex, double left, double bottom, double width, double height,
            AGIGraphometricData data, AGISignatureInfo info) throws Exception {
        if (m_oADTDocument == null)
            throw new Exception("Session not open");

        // The placeholder is added before the parameters are built. A null result stops here with
        // an exception, and no signature is started.
        ADTSignatureLocation adtLocation = m_oADTDocument.addSignaturePlaceholder(pageIndex, left, bottom, width, height);
        if (adtLocation == null)
            throw new Exception("Failed to add a signature location");
        
        ADTGraphometricSignatureParameters adtParameters = new ADTGraphometricSignatureParameters();

        adtParameters.document = m_oADTDocument;
        adtParameters.location = adtLocation;
        adtParameters.graphometricData = data._internalADTGraphometricData();
        if (info != null) {
            adtParameters.signatureInfo = new ADTSignatureInfo();
            adtParameters.signatureInfo.setSignatureContactInfo(info.signatureContactInfo());
            adtParameters.signatureInfo.setSignaturePlace(info.signaturePlace());
            adtParameters.signatureInfo.setSignatureReason(info.signatureReason());
            adtParameters.signatureInfo.setSignerName(info.signerName());
        }
        
        m_oADTSession.startGraphometricSignature(adtParameters);
    }
   
    /**
     * Aborts a graphometric signature
     * <p>
     * Use this method to abort a graphometric signature.
     * </p>
     * @throw Exception if no session is open or other errors occur
     */
    public void abortGraphometricSignature() throws Exception {
        // Every abort and start method guards on the document only. The session is non-null
        // whenever the document is, because the constructor dereferences it and close() nulls
        // both.
        if (m_oADTDocument == null)
            throw new Exception("Session not open");
        m_oADTSession.abortGraphometricSignature();
    }

    @Override
    public void onGraphometricSignatureCompleted(ADTSession adtSession, ADTGraphometricSignatureResult adtResult) {
        // If none has registered then we can skip this call
        if (m_oGraphometricSignatureCompletionListenerSet.isEmpty())
            return;

        // The listener method is named by string together with its arguments, so the name and
        // argument order must match the AGI listener interface. The result location is wrapped
        // even when it is null.
        m_oGraphometricSignatureCompletionListenerSet.invokeMethodOnAllListeners("onGraphometricSignatureCompleted",
                this, new AGISignatureLocation(adtResult.location), adtResult.succeeded,
                adtResult.error);
    }

    
    //******************************************************************************************************************
    // PAdES Signature 
    //******************************************************************************************************************

    /**
     * Adds a listener to be notified when a PAdES signature is completed
     * @param listener the listener to add
     */
    public void addPAdESSignatureCompletionListener(AGIPAdESSignatureCompletionListener listener) {
        m_oPAdESSignatureCompletionListenerSet.addListener(listener);
    }

    /**
     * Removes a listener
     * @param listener the listener to be removed
     */
    public void removePAdESSignatureCompletionListener(AGIPAdESSignatureCompletionListener listener) {
        m_oPAdESSignatureCompletionListenerSet.removeListener(listener);
    }

    /**
     * Starts a PAdES signature
     * <p></p>
     * @param parameters an AGIPAdESSignatureParameters instance containing all the required parameters for this operation
     * @throw Exception if no session is open or other errors occur
     */
    public void startPAdESSignature(AGIPAdESSignatureParameters parameters) throws Exception {
        if (m_oADTDocument == null)
            throw new Exception("Session not open");
        
        ADTPAdESSignatureParameters adtParameters = new ADTPAdESSignatureParameters();

        // Each AGI field is copied one to one. A field added to AGIPAdESSignatureParameters has no
        // effect until it is also copied here.
        adtParameters.webServiceUrl = parameters.webServiceUrl;
        adtParameters.otp = parameters.otp;
        adtParameters.typeOTPAuth = parameters.typeOTPAuth;
        adtParameters.delegatedUsername = parameters.delegatedUsername;
        adtParameters.delegatedDomain = parameters.delegatedDomain;
        adtParameters.username = parameters.username;
        adtParameters.password = parameters.password;
        adtParameters.tsaUrl = parameters.tsaUrl;
        adtParameters.tsaUsername = parameters.tsaUsername;
        adtParameters.tsaPassword = parameters.tsaPassword;
        adtParameters.appearanceImage = parameters.appearanceImage;
        adtParameters.appearanceText = parameters.appearanceText;
        adtParameters.bottom = parameters.bottom;
        adtParameters.left = parameters.left;
        adtParameters.width = parameters.width;
        adtParameters.height = parameters.height;
        adtParameters.pageIndex = parameters.pageIndex;
        
        // Signature info is optional; when absent, the ADT parameters carry none.
        if (parameters.signatureInfo != null) {
            adtParameters.signatureInfo = new ADTSignatureInfo();
            adtParameters.signatureInfo.setSignatureContactInfo(parameters.signatureInfo.signatureContactInfo());
            adtParameters.signatureInfo.setSignaturePlace(parameters.signatureInfo.signaturePlace());
            adtParameters.signatureInfo.setSignatureReason(parameters.signatureInfo.signatureReason());
            adtParameters.signatureInfo.setSignerName(parameters.signatureInfo.signerName());
        }

        m_oADTSession.startPAdESSignature(adtParameters);
    }

    /**
     * Aborts a PAdES signature
     * <p>
     * Use this method to abort a PAdES signature.
     * </p>
     * @throw Exception if no session is open or other errors occur
     */
    public void abortPAdESSignature() throws Exception {
        if (m_oADTDocument == null)
            throw new Exception("Session not open");
        m_oADTSession.abortPAdESSignature();
    }

    @Override
    public void onPAdESSignatureCompleted(ADTSession adtSession, ADTPAdESSignatureResult adtResult) {
        // If none has registered then we can skip this call
        if (m_oPAdESSignatureCompletionListenerSet.isEmpty())
            return;

        boolean succeeded = adtResult.succeeded;
        String error = adtResult.error;
        AGISignatureLocation location = null;
        if (succeeded) {
            // Same single-document rule as the CAdES and XAdES callbacks: a null list or a count
            // other than one becomes a failure with a fixed error text.
            if ((adtResult.documents == null) || (adtResult.documents.size() != 1)) {
                succeeded = false;
                error = "Internal error: bad documents";
            } else {
                ADTPAdESSignatureResult.DocumentResult adtDRes = adtResult.documents.get(0);
                // The per-document outcome replaces the session-level one, and a location is taken
                // only from this document result.
                succeeded = adtDRes.succeeded;
                error = adtDRes.error;
                if (adtDRes.location != null)
                    location = new AGISignatureLocation(adtDRes.location);
            }
        }

        // Listeners always receive a non-null AGISignatureLocation. When the signature failed or
        // no location came back, it wraps null.
        if (location == null)
            location = new AGISignatureLocation(null);

        // Named by string, like the other callbacks, so it must match
        // AGIPAdESSignatureCompletionListener.
        m_oPAdESSignatureCompletionListenerSet.invokeMethodOnAllListeners("onPAdESSignatureCompleted", 
                this, location, succeeded, error);
    }
    
    
    
    //******************************************************************************************************************
    // Upload File To DocFly
    //******************************************************************************************************************

    /**
     * Adds a listener to be notified when a DocFly upload is completed
     * @param listener the listener to add
     */
    public void addDocFlyUploadCompletionListener(AGIDocFlyUploadCompletionListener listener) {
        m_oDocFlyUploadCompletionListenerSet.addListener(listener);
    }
    
    /**
     * Removes a listener
     * @param listener the listener to be removed
     */
    public void removeDocFlyUploadCompletionListener(AGIDocFlyUploadCompletionListener listener) {
        m_oDocFlyUploadCompletionListenerSet.removeListener(listener);
    }

    /**
     * Starts a DocFly upload
     * <p>
     * Use this method to start a DocFly upload operation
     * </p>
     * @param parameters an AGIDocFlyUploadParameters instance containing all the required parameters for this operation.
     * @throw Exception if no session is open or other errors occur
     */
    public void startDocFlyUpload(AGIDocFlyUploadParameters parameters) throws Exception {
        if (m_oADTDocument == null)
            throw new Exception("Session not open");

        ADTDocFlyUploadParameters adtParameters = new ADTDocFlyUploadParameters();
        
        // parameters must not be null. The uploaded document is always this session's document;
        // the caller's parameters supply only the target and the credentials.
        adtParameters.document = m_oADTDocument;
        adtParameters.archive = parameters.archive;
        adtParameters.destination = parameters.destination;
        adtParameters.documentClassName = parameters.documentClassName;
        adtParameters.documentIdentifier = parameters.documentId;
        adtParameters.fileName = parameters.fileName;
        adtParameters.webServiceUrl = parameters.webServiceUrl;
        adtParameters.ipdvData = parameters.ipdvData;
        adtParameters.username = parameters.username;
        adtParameters.password = parameters.password;
        
        m_oADTSession.startDocFlyUpload(adtParameters);
    }
   
    /**
     * Aborts a DocFly upload
     * <p>
     * Use this method to abort a DocFly upload operation.
     * </p>
     * @throw Exception if no session is open or other errors occur
     */
    public void abortDocFlyUpload() throws Exception {
        if (m_oADTDocument == null)
            throw new Exception("Session not open");
        m_oADTSession.abortDocFlyUpload();
    }

    @Override
    public void onDocFlyUploadCompleted(ADTSession adtSession, ADTDocFlyUploadResult adtResult) {
        // If none has registered then we can skip this call
        if (m_oDocFlyUploadCompletionListenerSet.isEmpty())
            return;

        // Upload listeners receive only the success flag and the error text; no location or status
        // is passed.
        m_oDocFlyUploadCompletionListenerSet.invokeMethodOnAllListeners("onDocFlyUploadCompleted", 
                this, adtResult.succeeded, adtResult.error);
    }
    

    //******************************************************************************************************************
    // Check File on DocFly
    //******************************************************************************************************************

    /**
     * Adds a listener to be notified when a DocFly check is completed
     * @param listener the listener to add
     */
    public void addDocFlyCheckCompletionListener(AGIDocFlyCheckCompletionListener listener) {
        m_oDocFlyCheckCompletionListenerSet.addListener(listener);
    }
    
    /**
     * Removes a listener
     * @param listener the listener to be removed
     */
    public void removeDocFlyCheckCompletionListener(AGIDocFlyCheckCompletionListener listener) {
        m_oDocFlyCheckCompletionListenerSet.removeListener(listener);
    }

    /**
     * Starts a DocFly check
     * <p>
     * Use this method to start a check file operation on DocFly
     * </p>
     * @param parameters an AGIDocFlyCheckParameters instance containing all the required parameters for this operation.
     * @throw Exception if no session is open or other errors occur
     */
    public void startDocFlyCheck(AGIDocFlyCheckParameters parameters) throws Exception {
        if (m_oADTDocument == null)
            throw new Exception("Session not open");
        
        ADTDocFlyCheckParameters adtParameters = new ADTDocFlyCheckParameters();
        
        adtParameters.document = m_oADTDocument;
        adtParameters.webServiceUrl = parameters.webServiceUrl;
        adtParameters.username = parameters.username;
        adtParameters.password = parameters.password;

        m_oADTSession.startDocFlyCheck(adtParameters);
    }
   
    /**
     * Aborts a DocFly check
     * <p>
     * Use this method to abort a check file operation on DocFly.
     * </p>
     * @throw Exception if no session is open or other errors occur
     */
    public void abortDocFlyCheck() throws Exception {
        if (m_oADTDocument == null)
            throw new Exception("Session not open");
        m_oADTSession.abortDocFlyCheck();
    }

    @Override
    public void onDocFlyCheckCompleted(ADTSession adtSession, ADTDocFlyCheckResult adtResult) {
        // If none has registered then we can skip this call
        if (m_oDocFlyCheckCompletionListenerSet.isEmpty())
            return;

        // CheckFailed is the starting value, so any status not listed below is reported as
        // CheckFailed.
        AGIDocFlyCheckStatus status = AGIDocFlyCheckStatus.CheckFailed;
        switch (adtResult.status) {
            case CheckFailed:
                status = AGIDocFlyCheckStatus.CheckFailed;
                break;
            case FileNotProcessedYet:
                status = AGIDocFlyCheckStatus.FileNotProcessedYet;
                break;
            case FileProcessingErrorOccurred:
                status = AGIDocFlyCheckStatus.FileProcessingErrorOccured;
                break;
            case FileProcessedButNotArchivedYet:
                status = AGIDocFlyCheckStatus.FileProcessedButNotArchivedYet;
                break;
            case FileArchived:
                status = AGIDocFlyCheckStatus.FileArchived;
                break;
            default:
                break;
        }

        // Listeners get both succeeded and the mapped status, and each must be read on its own.
        m_oDocFlyCheckCompletionListenerSet.invokeMethodOnAllListeners("onDocFlyCheckCompleted", 
                this, adtResult.succeeded, status, adtResult.error);
    }

    
    //******************************************************************************************************************
    // CAdES Signature
    //******************************************************************************************************************

    /**
     * Adds a listener to be notified when a CAdES signature is completed
     * @param listener the listener to add
     */
    public void addCAdESSignatureCompletionListener(AGICAdESSignatureCompletionListener listener) {
        m_oCAdESSignatureCompletionListenerSet.addListener(listener);
    }

    /**
     * Removes a listener
     * @param listener the listener to be removed
     */
    public void removeCAdESSignatureCompletionListener(AGICAdESSignatureCompletionListener listener) {
        m_oCAdESSignatureCompletionListenerSet.removeListener(listener);
    }

    /**
     * Starts a CAdES signature
     * <p></p>
     * @param parameters an AGICAdESSignatureParameters instance containing all the required parameters for this operation.
     * @throw Exception if no session is open or other errors occur
     */
    public void startCAdESSignature(AGICAdESSignatureParameters parameters) throws Exception {
        if (m_oADTDocument == null)
            throw new Exception("Session not open");
        
        // Checked before the parameters are built, because the slash search below dereferences it.
        if (parameters.destinationFileName == null)
            throw new Exception("Bad destination file name");
        
        ADTCAdESSignatureParameters adtParameters = new ADTCAdESSignatureParameters();

        // The remaining fields are copied one to one, as in the other start methods.
        adtParameters.includeOriginalDocumentsInOutputs = parameters.includeOriginalFileInOutput;
        // The destination must contain a forward slash, and only the directory part goes to the
        // signer. For "/data/out/doc.p7m" the directory is "/data/out", and the full name is used
        // later when the completion callback moves the output. A name with no slash, such as
        // "doc.p7m", is rejected before anything starts.
        int last = parameters.destinationFileName.lastIndexOf("/");
        if (last < 0)
            throw new Exception("Bad destination file name");
        adtParameters.destinationDirectory = parameters.destinationFileName.substring(0, last);

        adtParameters.delegatedDomain = parameters.delegatedDomain;
        adtParameters.delegatedUsername = parameters.delegatedUsername;
        adtParameters.otp = parameters.otp;
        adtParameters.typeOTPAuth = parameters.typeOTPAuth;
        adtParameters.password = parameters.password;
        adtParameters.username = parameters.username;
        adtParameters.tsaUrl = parameters.tsaUrl;
        adtParameters.tsaPassword = parameters.tsaPassword;
        adtParameters.tsaUsername = parameters.tsaUsername;
        adtParameters.webServiceUrl = parameters.webServiceUrl;
        
        // Keep the previous destination so it can be restored if the start fails
        String bkDestinationFileName = m_szCAdESDestinationFileName;
        // The destination is stored before the start so onCAdESSignatureCompleted can read it.
        // Only one destination is kept per session, so a later start replaces it. If the start
        // throws, the previous value is restored and the same exception is rethrown.
        m_szCAdESDestinationFileName = parameters.destinationFileName;
        
        try {
            m_oADTSession.startCAdESSignature(adtParameters);
        } catch (Exception ex) {
            m_szCAdESDestinationFileName = bkDestinationFileName;
            throw ex;
        }
    }

    /**
     * Aborts a CAdES signature
     * <p>
     * Use this method to abort a CAdES signature.
     * </p>
     * @throw Exception if no session is open or other errors occur
     */
    public void abortCAdESSignature() throws Exception {
        if (m_oADTDocument == null)
            throw new Exception("Session not open");
        m_oADTSession.abortCAdESSignature();
    }

    @Override
    public void onCAdESSignatureCompleted(ADTSession adtSession, ADTCAdESSignatureResult adtResult) {
        // If none has registered then we can skip this call
        if (m_oCAdESSignatureCompletionListenerSet.isEmpty())
            return;

        boolean succeeded = adtResult.succeeded;
        String error = adtResult.error;
        if (succeeded) {
            // Exactly one document result is expected. Null or any other count is reported as a
            // failure with a fixed error text, overriding the session-level success.
            if ((adtResult.documents == null) || (adtResult.documents.size() != 1)) {
                succeeded = false;
                error = "Internal error: bad documents";
            } else {
                ADTCAdESSignatureResult.DocumentResult adtDRes = adtResult.documents.get(0);
                // On a well-formed result the per-document outcome replaces the session-level one,
                // so a session success with a failed document is reported as failed.
                succeeded = adtDRes.succeeded;
                error = adtDRes.error;
                if (succeeded) {
                    // Move the signed output to the requested destination file
                    if (!adtDRes.outputFilePath.equals(m_szCAdESDestinationFileName)) {
                        // The signed output is moved only when it did not already land on the
                        // requested path. The move happens only here, so when no CAdES listener is
                        // registered the early return above leaves the output at outputFilePath.
                        File fSource = new File(adtDRes.outputFilePath);
                        // Any existing file at the destination is deleted first so the rename
                        // below has a free target. That file is gone even if the rename then
                        // fails.
                        FileUtils.deleteFile(m_szCAdESDestinationFileName);

                        File fDest = new File(m_szCAdESDestinationFileName);
                        // A failed rename turns a successful signature into a reported failure.
                        // Listeners then get succeeded false while the signed output is still at
                        // its source path.
                        if (!fSource.renameTo(fDest)) {
                            succeeded = false;
                            error = "Failed to copy the signature file to destination";
                        }
                    }
                }
            }
        }

        // Succeeded already reflects the move to the destination, not only the remote signature.
        m_oCAdESSignatureCompletionListenerSet.invokeMethodOnAllListeners("onCAdESSignatureCompleted", 
                this, succeeded, error);
    }
    

    //******************************************************************************************************************
    // XAdES Signature 
    //******************************************************************************************************************

    /**
     * Adds a listener to be notified when a XAdES signature is completed
     * @param listener the listener to add
     */
    public void addXAdESSignatureCompletionListener(AGIXAdESSignatureCompletionListener listener) {
        m_oXAdESSignatureCompletionListenerSet.addListener(listener);
    }

    /**
     * Removes a listener
     * @param listener the listener to be removed
     */
    public void removeXAdESSignatureCompletionListener(AGIXAdESSignatureCompletionListener listener) {
        m_oXAdESSignatureCompletionListenerSet.removeListener(listener);
    }

    /**
     * Starts a XAdES signature
     * <p>
     * Use this method to start a XAdES signature operation
     * </p>
     * @param parameters an AGIXAdESSignatureParameters instance containing all the required parameters for this operation.
     * @throw Exception if no session is open or other errors occur
     */
    public void startXAdESSignature(AGIXAdESSignatureParameters parameters) throws Exception {
        if (m_oADTDocument == null)
            throw new Exception("Session not open");
        
        // Fields are copied one to one; this operation passes no document and no destination
        // through these parameters.
        ADTXAdESSignatureParameters adtParameters = new ADTXAdESSignatureParameters();
        
        adtParameters.delegatedDomain = parameters.delegatedDomain;
        adtParameters.delegatedUsername = parameters.delegatedUsername;
        adtParameters.otp = parameters.otp;
        adtParameters.typeOTPAuth = parameters.typeOTPAuth;
        adtParameters.password = parameters.password;
        adtParameters.username = parameters.username;
        adtParameters.tsaUrl = parameters.tsaUrl;
        adtParameters.tsaPassword = parameters.tsaPassword;
        adtParameters.tsaUsername = parameters.tsaUsername;
        adtParameters.webServiceUrl = parameters.webServiceUrl;

        m_oADTSession.startXAdESSignature(adtParameters);
    }

    /**
     * Aborts a XAdES signature
     * <p>
     * Use this method to abort a XAdES signature.
     * </p>
     * @throw Exception if no session is open or other errors occur
     */
    public void abortXAdESSignature() throws Exception {
        if (m_oADTDocument == null)
            throw new Exception("Session not open");
        m_oADTSession.abortXAdESSignature();
    }

    @Override
    public void onXAdESSignatureCompleted(ADTSession adtSession, ADTXAdESSignatureResult adtResult) {
        // If none has registered then we can skip this call
        if (m_oXAdESSignatureCompletionListenerSet.isEmpty())
            return;

        boolean succeeded = adtResult.succeeded;
        String error = adtResult.error;
        if (succeeded) {
            // Same single-document rule as CAdES, but no output file is moved here.
            if ((adtResult.documents == null) || (adtResult.documents.size() != 1)) {
                succeeded = false;
                error = "Internal error: bad documents";
            } else {
                ADTXAdESSignatureResult.DocumentResult adtDRes = adtResult.documents.get(0);
                succeeded = adtDRes.succeeded;
                error = adtDRes.error;
            }
        }

        m_oXAdESSignatureCompletionListenerSet.invokeMethodOnAllListeners("onXAdESSignatureCompleted", 
                this, succeeded, error);
    }
    

    //******************************************************************************************************************
    // Internal Methods
    //******************************************************************************************************************
    ADTDocument _internalADTDocument() {
        // Returns null after close().
        return m_oADTDocument;
    }
}
