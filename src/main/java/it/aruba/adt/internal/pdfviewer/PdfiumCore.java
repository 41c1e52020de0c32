package it.aruba.adt.internal.pdfviewer;

/**
 * Page facts of an open PdfDocument.
 */
public class PdfiumCore
{
    public int getPageWidthPoint(PdfDocument oDocument, int nPageIndex)
    {
        return oDocument.m_aPageWidths[nPageIndex];
    }

    public int getPageHeightPoint(PdfDocument oDocument, int nPageIndex)
    {
        return oDocument.m_aPageHeights[nPageIndex];
    }
}
