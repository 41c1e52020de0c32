/*
 * Describes a rectangle on a document page where a signature sits or can be placed, together with
 * the page size for scale. Both constructors throw an Error when the internal handle is null, so
 * instances come only from code that can obtain such a handle. The first constructor builds a free
 * placeholder from raw coordinates. The second copies the geometry of an existing signature field
 * and keeps a reference to it, which lets type() tell placeholders, empty fields and filled
 * signatures apart.
 */
package it.aruba.adt.arss.signature;

import it.aruba.adt.ADTDocument;

public class ADTSignatureLocation {

    public enum Type {
        Placeholder,
        EmptyField,
        Signature
    };

    public ADTSignatureLocation(ADTDocument._InternalDocumentHandle hInternal,
                                ADTDocument oOwnerDocument,
                                String szId,
                                int iPageIndex,
                                double dLeft, double dBottom, double dWidth, double dHeight,
                                double dPageWidth, double dPageHeight)
    {
        // The handle is only tested for null and is never stored; its only role is to block
        // construction from outside code.
        if (hInternal == null)
            throw new Error("You should never create instances of this class manually");

        m_oDocument = oOwnerDocument;

        m_iPageIndex = iPageIndex;
        m_szId = szId;
        m_dLeft = dLeft;
        m_dBottom = dBottom;
        m_dWidth = dWidth;
        m_dHeight = dHeight;
        m_dPageHeight = dPageHeight;
        m_dPageWidth = dPageWidth;
        // With no field attached, type() reports Placeholder.
        m_oField = null;
    }

    public ADTSignatureLocation(ADTDocument._InternalDocumentHandle hInternal,
                                ADTDocument oOwnerDocument,
                                ADTDocument._InternalSignatureField oField)
    {
        if (hInternal == null)
            throw new Error("You should never create instances of this class manually");

        m_oDocument = oOwnerDocument;

        // oField must be non-null, or this dereference throws. Its id, page index and geometry are
        // copied once here, but type() reads bHasValue from the kept field each time it is called.
        m_iPageIndex = oField.iPageIndex;
        m_szId = oField.szId;
        m_dLeft = oField.dLeft;
        m_dWidth = oField.dWidth;
        m_dHeight = oField.dHeight;
        m_dBottom = oField.dBottom;
        m_dPageWidth = oField.dPageWidth;
        m_dPageHeight = oField.dPageHeight;
        m_oField = oField;
    }

    public String id() {
        return m_szId;
    }
    private String m_szId;

    public ADTDocument document() {
        return m_oDocument;
    }
    private ADTDocument m_oDocument;

    /**
     * A missing field gives Placeholder, a field whose bHasValue is true gives Signature, and any
     * other field gives EmptyField.
     */
    public Type type() {
        if (m_oField == null)
            return Type.Placeholder;
        else if (m_oField.bHasValue)
            return Type.Signature;
        else
            return Type.EmptyField;
    }

    public int pageIndex() {
        return m_iPageIndex;
    }
    private int m_iPageIndex;

    public double left() {
        return m_dLeft;
    }
    private double m_dLeft;

    public double bottom() {
        return m_dBottom;
    }
    private double m_dBottom;

    public double width() {
        return m_dWidth;
    }
    private double m_dWidth;

    public double height() {
        return m_dHeight;
    }
    private double m_dHeight;

    public double pageWidth() {
        return m_dPageWidth;
    }
    private double m_dPageWidth;

    public double pageHeight() {
        return m_dPageHeight;
    }
    private double m_dPageHeight;

    private ADTDocument._InternalSignatureField m_oField;
}
