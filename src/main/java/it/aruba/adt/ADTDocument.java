/*
 * Wraps a native document handle held in a ByteBuffer and exposes the document's metadata, page
 * geometry and signature locations, all read through native calls. The handle is the open flag:
 * once _internalClose or delete sets it to null, the accessors that check it return empty defaults
 * and the operations that change the document throw. Signature locations merge in-memory
 * placeholders from addSignaturePlaceholder with the native signature fields, in a list that is
 * built lazily and dropped whenever either side changes. Attached PDF views get a callback after
 * each such change and when the document closes. For native calls that return a String, null or
 * empty means success, and any other text goes to ADTException.fromError.
 */
package it.aruba.adt;

import it.aruba.adt.arss.signature.ADTSignatureLocation;
import it.aruba.adt.internal.FileUtils;
import it.aruba.adt.ui.pdf.ADTPDFView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ADTDocument
{
    /**
     * Bit flags that can be combined in the value returned by stateFlags(); test one with
     * (stateFlags() & flag) != 0, so 0x05 means the graphometric and PAdES bits are both set.
     */
    public static int STATE_FLAG_GRAPHOMETRIC_SIGNATURE_APPLIED = 0x00000001;
    public static int STATE_FLAG_XADES_SIGNATURE_APPLIED        = 0x00000002;
    public static int STATE_FLAG_PADES_SIGNATURE_APPLIED        = 0x00000004;
    public static int STATE_FLAG_SENT_TO_DOCFLY                 = 0x00000008;
    public static int STATE_FLAG_ARCHIVED_BY_DOCFLY             = 0x00000010;
    public static int STATE_FLAG_PRESENT_IN_STORAGE             = 0x00000020;

    /**
     * Built from the native type code in type(): 0, 1 and 2 map to the first three values, and a
     * closed document or any other code gives Unknown.
     */
    public enum Type
    {
        Pdf,
        Xml,
        Generic,
        Unknown
    }

    public enum Lock
    {
        Default,
        AllowNoModifications,
        AllowFillingForms,
        AllowFormModifications
    }

    /**
     * Only ADTDocument can construct this, because the constructor is private, so the single
     * instance below can be handed out as a token that code outside the class cannot make for
     * itself.
     */
    public static class _InternalDocumentHandle
    {
        private _InternalDocumentHandle()
        {
        }
    }

    /**
     * Shared token passed to every ADTSignatureLocation this class creates;
     * _internalDocumentHandle() gives package code access to it.
     */
    private static _InternalDocumentHandle m_oInternalDocumentFriend = new _InternalDocumentHandle();

    private ADTSession m_oSession;
    private String m_szId;
    /**
     * Native document handle; null means closed, and every guard in this class tests this field.
     */
    private ByteBuffer m_ptr;
    /**
     * Placeholders are kept only in Java and never written natively; createSignatureField or a
     * completed signature removes them once a real field exists.
     */
    private ArrayList<ADTSignatureLocation> m_aPlaceholders;
    /**
     * Cached result of native field enumeration; null means not yet enumerated, or invalidated
     * after the document changed.
     */
    private _InternalSignatureField[] m_aSignatureFields;
    /**
     * Cached merged list returned by signatureLocations(); null forces a rebuild on the next call.
     */
    private ArrayList<ADTSignatureLocation> m_aSignatureLocations;
    /**
     * Null whenever no view is attached, so loops over it check for null first.
     */
    private ArrayList<ADTPDFView> m_aPDFViews;

    /**
     * Package-private, so documents are created by session code that already owns the native
     * handle; the field and location caches start null and are filled on demand.
     */
    ADTDocument(ADTSession oSession, String szId, ByteBuffer ptr)
    {
        m_oSession = oSession;
        m_szId = szId;
        m_ptr = ptr;
        m_aPlaceholders = new ArrayList<ADTSignatureLocation>();
        m_aSignatureFields = null;
        m_aSignatureLocations = null;
        m_aPDFViews = null;
    }

    /**
     * Safe to call repeatedly: the null check makes every call after the first do nothing.
     */
    void _internalClose()
    {
        if(m_ptr == null)
            return;

        // The native handle is released before views are told, so a view reacting to the callback
        // already finds the document closed and gets defaults instead of calling into freed native
        // state.
        nativeClose(m_ptr);

        if(m_aPDFViews != null)
        {
            for(ADTPDFView oView: m_aPDFViews)
            {
                oView._internalOnDocumentClosed();
            }

            m_aPDFViews.clear();
        }

        m_aPDFViews = null;
        m_aPlaceholders.clear();
        m_aSignatureFields = null;
        m_aSignatureLocations = null;

        m_oSession = null;
        m_szId = null;
        m_ptr = null;
    }

    boolean _internalIsOpen()
    {
        return (m_ptr != null);
    }

    public String id()
    {
        return m_szId;
    }

    public ADTSession session()
    {
        return m_oSession;
    }

    public String fileName()
    {
        if(m_ptr == null)
            return "";

        return nativeGetFileName(m_ptr);
    }

    /**
     * Removes the stored document natively, tells the session, then closes this wrapper; a closed
     * document does nothing.
     */
    public void delete()
    {
        if(m_ptr == null)
            return;

        nativeDeleteStorage(m_ptr);
        // This must run before _internalClose, which sets m_oSession to null.
        m_oSession._internalDocumentDeleted(this);
        _internalClose();
    }

    public String title()
    {
        if(m_ptr == null)
            return "";

        return nativeGetTitle(m_ptr);
    }

    public String author()
    {
        if(m_ptr == null)
            return "";

        return nativeGetAuthor(m_ptr);
    }

    public int pageCount()
    {
        if(m_ptr == null)
            return 0;

        return nativeGetPageCount(m_ptr);
    }

    public double pageWidth(int iPageIndex)
    {
        if(m_ptr == null)
            return 0;

        return nativeGetPageWidth(m_ptr, iPageIndex);
    }

    public double pageHeight(int iPageIndex)
    {
        if(m_ptr == null)
            return 0;

        return nativeGetPageHeight(m_ptr, iPageIndex);
    }

    /**
     * Maps the native lock code as 0 Default, 1 AllowNoModifications, 2 AllowFillingForms, 3
     * AllowFormModifications; unknown codes and a closed document give Default.
     */
    public Lock signatureLock()
    {
        if(m_ptr == null)
            return Lock.Default;

        switch(nativeGetSignatureLock(m_ptr))
        {
            case 0: return Lock.Default;
            case 1: return Lock.AllowNoModifications;
            case 2: return Lock.AllowFillingForms;
            case 3: return Lock.AllowFormModifications;

            default: return Lock.Default;
        }
    }

    public Type type()
    {
        if(m_ptr == null)
            return Type.Unknown;

        switch(nativeGetType(m_ptr))
        {
            case 0: return Type.Pdf;
            case 1: return Type.Xml;
            case 2: return Type.Generic;

            default: return Type.Unknown;
        }
    }

    /**
     * Strips the "ext:" prefix, so "ext:pdf" gives "pdf" and a bare "ext:" gives ""; an input
     * without the prefix also yields "".
     */
    public String fileExtension()
    {
        if(m_ptr == null)
            return "";

        String szExtension = nativeGetExtension(m_ptr);

        if(szExtension == null || szExtension.length() < 1)
            return "";

        //szExtension è del tipo "ext:<EXTENSION>"

        if(!szExtension.startsWith("ext:"))
            return "";

        return szExtension.substring(4);
    }

    /**
     * Returns 0 when closed, so no flag tests as set on a closed document.
     */
    public int stateFlags()
    {
        if(m_ptr == null)
            return 0;

        return nativeGetStateFlags(m_ptr);
    }

    /**
     * Strips the "sha256:" prefix from the native result; any other shape, or a closed document,
     * gives "".
     */
    public String computeSHA256()
    {
        if(m_ptr == null)
            return "";

        String szSHA256 = nativeGetSHA256(m_ptr);

        if(szSHA256 == null || szSHA256.length() < 1)
            return "";

        //szSHA256 è del tipo "sha256:<SHA256>"

        if(!szSHA256.startsWith("sha256:"))
            return "";

        // Requires at least one character after the 7-character prefix, so "sha256:" alone returns
        // "" and "sha256:ab" returns "ab".
        if(szSHA256.length() < 8)
            return "";

        return szSHA256.substring(7);
    }

    /**
     * Adds a Java-only placeholder on a PDF page and returns it; it throws when closed, not a PDF,
     * or the page index is outside 0..pageCount()-1.
     */
    public ADTSignatureLocation addSignaturePlaceholder(int iPageIndex, double dLeft, double dBottom, double dWidth, double dHeight) throws ADTException
    {
        if(m_ptr == null)
            throw ADTException.fromError("Document not open");

        if(type() != Type.Pdf)
            throw ADTException.fromError("Signature placeholders can be added only to pdf documents");

        if(iPageIndex < 0 || iPageIndex >= pageCount())
            throw ADTException.fromError("Page value out of range");

        // The id comes from the page and the origin rounded to hundredths; width and height are
        // not part of it. Page 2, left 10.5, bottom 20.125 gives "u.2.1050.2013".
        String id = "u." + String.valueOf(iPageIndex) +
                "." + String.valueOf(Math.round(dLeft * 100)) +
                "." + String.valueOf(Math.round(dBottom * 100));

        // Two placeholders whose origins round to the same hundredths on the same page are
        // rejected as duplicates, whatever their size.
        for(ADTSignatureLocation oPlaceholder: m_aPlaceholders)
        {
            if(oPlaceholder.id().equals(id))
                throw ADTException.fromError("Signature placeholder already exists");
        }

        // The page size is read now and stored in the location, next to its own rectangle.
        double dPageWidth = nativeGetPageWidth(m_ptr, iPageIndex);
        double dPageHeight = nativeGetPageHeight(m_ptr, iPageIndex);
        ADTSignatureLocation oSignatureLocation = new ADTSignatureLocation(m_oInternalDocumentFriend, this, id, iPageIndex, dLeft, dBottom, dWidth, dHeight, dPageWidth, dPageHeight);
        m_aPlaceholders.add(oSignatureLocation);
        // The cached merged list no longer matches, so it is dropped and rebuilt on the next
        // signatureLocations() call.
        m_aSignatureLocations = null;

        if(m_aPDFViews != null)
        {
            for(ADTPDFView oView: m_aPDFViews)
            {
                oView._internalOnDocumentSignatureLocationsChanged();
            }
        }

        return oSignatureLocation;
    }

    /**
     * Returns the cached list itself, not a copy; it holds the placeholders first, then one
     * location per native signature field. A closed document returns null.
     */
    public List<ADTSignatureLocation> signatureLocations()
    {
        if(m_ptr == null)
            return null;

        if(m_aSignatureLocations != null)
            return m_aSignatureLocations;

        m_aSignatureLocations = new ArrayList<ADTSignatureLocation>();

        for(ADTSignatureLocation oPlaceholder: m_aPlaceholders)
        {
            m_aSignatureLocations.add(oPlaceholder);
        }

        // Documents that are not PDFs contribute no native fields, so only the placeholders are
        // returned.
        if(type() != Type.Pdf)
            return m_aSignatureLocations;

        // Enumeration runs only when the field cache is empty, so rebuilding after a placeholder
        // is added reuses the fields already read.
        if(m_aSignatureFields == null)
        {
            m_aSignatureFields = nativeEnumerateSignatureFields(m_ptr, false);
        }

        if(m_aSignatureFields != null)
        {
            for(_InternalSignatureField oSignatureField:m_aSignatureFields)
            {
                ADTSignatureLocation oSignatureLocation = new ADTSignatureLocation(m_oInternalDocumentFriend, this, oSignatureField);
                m_aSignatureLocations.add(oSignatureLocation);
            }
        }

        return m_aSignatureLocations;
    }

    public ADTSignatureLocation findSignatureLocation(String id)
    {
        List<ADTSignatureLocation> aSignatureLocations = signatureLocations();

        // A closed document has no locations.
        if(aSignatureLocations == null)
            return null;

        for(ADTSignatureLocation oSignatureLocation: aSignatureLocations)
        {
            if(oSignatureLocation.id().equals(id))
                return oSignatureLocation;
        }

        return null;
    }

    /**
     * Reads the whole file at the native storage path into memory; I/O failures come through as
     * IOException.
     */
    public byte[] getAsByteArray() throws ADTException, IOException
    {
        if(m_ptr == null)
            throw ADTException.fromError("Document not open");

        String szPath = _internalPath();
        return FileUtils.readFile(szPath);
    }

    public void export(String szPath) throws ADTException
    {
        if(m_ptr == null)
            throw ADTException.fromError("Document not open");

        // export original doc
        String szError = nativeExportDocument(m_ptr, szPath);

        // A null or empty native result means success; any other text becomes the exception.
        if(szError != null && szError.length() > 0)
            throw ADTException.fromError(szError);
    }

    public void exportClean(String szPath) throws ADTException
    {
        if(m_ptr == null)
            throw ADTException.fromError("Document not open");

        // export document without signature fields
        String szError = nativeExportCleanDocument(m_ptr, szPath);

        if(szError != null && szError.length() > 0)
            throw ADTException.fromError(szError);
    }

    /**
     * Asks the native side to load the document; errors follow the same null-or-empty success
     * convention.
     */
    public void load() throws ADTException
    {
        if(m_ptr == null)
            throw ADTException.fromError("Document not open");

        String szError = nativeLoadDocument(m_ptr);

        if(szError != null && szError.length() > 0)
            throw ADTException.fromError(szError);
    }

    /**
     * Turns one of this document's own placeholders into a native signature field using the
     * placeholder's page and rectangle. A location that is not a placeholder, or one held by
     * another document, is rejected before any native call.
     */
    public void createSignatureField(ADTSignatureLocation oSignatureLocation) throws ADTException
    {
        if(m_ptr == null)
            throw ADTException.fromError("Document not open");

        if(type() != Type.Pdf)
            throw ADTException.fromError("Signature fields can be added only to pdf files");

        if(oSignatureLocation.type() != ADTSignatureLocation.Type.Placeholder)
            throw ADTException.fromError("Can't add signature field to a location that is not a placeholder");

        if(m_aPlaceholders == null || !m_aPlaceholders.contains(oSignatureLocation))
            throw ADTException.fromError("No such placeholder");

        int iPageIndex = oSignatureLocation.pageIndex();
        double dLeft = oSignatureLocation.left();
        double dBottom = oSignatureLocation.bottom();
        double dWidth = oSignatureLocation.width();
        double dHeight = oSignatureLocation.height();

        String szError = nativeCreateSignatureField(m_ptr, iPageIndex, dLeft, dBottom, dWidth, dHeight);

        if(szError != null && szError.length() > 0)
            throw ADTException.fromError(szError);

        // This runs only after native success, so on failure the placeholder stays; both caches
        // are dropped so the fields are enumerated again.
        m_aPlaceholders.remove(oSignatureLocation);
        m_aSignatureLocations = null;
        m_aSignatureFields = null;

        if(m_aPDFViews != null)
        {
            for(ADTPDFView oView: m_aPDFViews)
            {
                oView._internalOnDocumentModified();
            }
        }
    }

    /**
     * Creates a field at raw coordinates without checking the page range itself, then drops at
     * most one placeholder at about the same origin.
     */
    public void createSignatureField(int iPageIndex, double dLeft, double dBottom, double dWidth, double dHeight) throws ADTException
    {
        if(m_ptr == null)
            throw ADTException.fromError("Document not open");

        if(type() != Type.Pdf)
            throw ADTException.fromError("Signature fields can be added only to pdf files");

        String szError = nativeCreateSignatureField(m_ptr, iPageIndex, dLeft, dBottom, dWidth, dHeight);

        if(szError != null && szError.length() > 0)
            throw ADTException.fromError(szError);

        m_aSignatureLocations = null;
        m_aSignatureFields = null;

        if(m_aPlaceholders != null)
        {
            for(ADTSignatureLocation oSignatureLocation: m_aPlaceholders)
            {
                if(oSignatureLocation.pageIndex() != iPageIndex)
                    continue;

                // Origins match when their floored values are equal, so 10.9 and 10.2 match but
                // 10.9 and 11.1 do not. The break after remove is required, because the for-each
                // iterator would throw ConcurrentModificationException if it went on.
                if(Math.floor(oSignatureLocation.left()) == Math.floor(dLeft) && Math.floor(oSignatureLocation.bottom()) == Math.floor(dBottom))
                {
                    m_aPlaceholders.remove(oSignatureLocation);
                    break;
                }
            }
        }

        if(m_aPDFViews != null)
        {
            for(ADTPDFView oView: m_aPDFViews)
            {
                oView._internalOnDocumentModified();
            }
        }
    }

    public String _internalPath()
    {
        if(m_ptr == null)
            return "";

        return nativeGetPath(m_ptr);
    }

    /**
     * Creates the list on first attach; attaching a view that is already attached is ignored, so
     * it gets each callback only once.
     */
    public void _internalAttachPDFView(ADTPDFView oView)
    {
        if(m_aPDFViews == null)
        {
            m_aPDFViews = new ArrayList<ADTPDFView>();
        }
        else
        {
            if(m_aPDFViews.indexOf(oView) >= 0)
                return;
        }

        m_aPDFViews.add(oView);
    }

    /**
     * Views that are not attached are ignored.
     */
    public void _internalDetachPDFView(ADTPDFView oView)
    {
        if(m_aPDFViews == null)
            return;

        int iIndex = m_aPDFViews.indexOf(oView);

        if(iIndex < 0)
            return;

        m_aPDFViews.remove(iIndex);

        // Dropping the empty list keeps the rule that null means no attached views.
        if(m_aPDFViews.size() < 1)
            m_aPDFViews = null;
    }

    /**
     * Called once a signature has been applied at the given origin: both caches are invalidated, a
     * matching placeholder is removed and views are told the document changed.
     */
    void _internalPAdESSignatureCompleted(int iPageIndex, double dLeft, double dBottom)
    {
        m_aSignatureLocations = null;
        m_aSignatureFields = null;

        // Same floored-origin match as the coordinate overload of createSignatureField, with the
        // same break after removal.
        if(m_aPlaceholders != null)
        {
            for(ADTSignatureLocation oSignatureLocation: m_aPlaceholders)
            {
                if(oSignatureLocation.pageIndex() != iPageIndex)
                    continue;

                if(Math.floor(oSignatureLocation.left()) == Math.floor(dLeft) && Math.floor(oSignatureLocation.bottom()) == Math.floor(dBottom))
                {
                    m_aPlaceholders.remove(oSignatureLocation);
                    break;
                }
            }
        }

        if(m_aPDFViews != null)
        {
            for(ADTPDFView oView: m_aPDFViews)
            {
                oView._internalOnDocumentModified();
            }
        }
    }

    void _internalGraphometricSignatureCompleted(int iPageIndex, double dLeft, double dBottom)
    {
        //È uguale alla firma PAdES
        _internalPAdESSignatureCompleted(iPageIndex, dLeft, dBottom);
    }

    /**
     * Package-level access to the token that ADTSignatureLocation constructors take.
     */
    static _InternalDocumentHandle _internalDocumentHandle()
    {
        return m_oInternalDocumentFriend;
    }

    /**
     * Plain record filled by nativeEnumerateSignatureFields; signatureLocations() wraps each one
     * in an ADTSignatureLocation, with the page size carried alongside the field rectangle.
     */
    public static class _InternalSignatureField
    {
        public String szId;
        public int iPageIndex;
        public double dLeft;
        public double dBottom;
        public double dWidth;
        public double dHeight;
        public double dPageWidth;
        public double dPageHeight;
        public boolean bHasValue;
        public boolean bHasAppearance;
    }

    private native boolean nativeDeleteStorage(ByteBuffer ptr);
    private native boolean nativeClose(ByteBuffer ptr);
    private native String nativeLoadDocument(ByteBuffer ptr);
    private native String nativeGetFileName(ByteBuffer ptr);
    private native String nativeGetPath(ByteBuffer ptr);
    private native int nativeGetType(ByteBuffer ptr);
    private native String nativeGetExtension(ByteBuffer ptr);
    private native String nativeGetSHA256(ByteBuffer ptr);
    private native int nativeGetStateFlags(ByteBuffer ptr);
    private native String nativeGetTitle(ByteBuffer ptr);
    private native String nativeGetAuthor(ByteBuffer ptr);
    private native int nativeGetPageCount(ByteBuffer ptr);
    private native double nativeGetPageWidth(ByteBuffer ptr, int iPageIndex);
    private native double nativeGetPageHeight(ByteBuffer ptr, int iPageIndex);
    private native int nativeGetSignatureLock(ByteBuffer ptr);
    private native _InternalSignatureField[] nativeEnumerateSignatureFields(ByteBuffer ptr, boolean byIncludeTypeSig);
    private native String nativeExportDocument(ByteBuffer ptr, String szPath);
    private native String nativeExportCleanDocument(ByteBuffer ptr, String szPath);
    private native String nativeCreateSignatureField(ByteBuffer ptr, int iPageIndex, double dLeft, double dBottom, double dWidth, double dHeight);
}
