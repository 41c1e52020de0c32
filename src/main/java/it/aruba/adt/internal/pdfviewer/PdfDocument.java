package it.aruba.adt.internal.pdfviewer;

/**
 * The page sizes, in PDF points, of the document opened by a PDFView.
 */
public class PdfDocument
{
    final int[] m_aPageWidths;
    final int[] m_aPageHeights;

    PdfDocument(int[] aPageWidths, int[] aPageHeights)
    {
        m_aPageWidths = aPageWidths;
        m_aPageHeights = aPageHeights;
    }

    public int getPageCount()
    {
        return m_aPageWidths.length;
    }
}
