package it.aruba.adt.internal.pdfviewer.listener;

/**
 * Notified when PDFView has opened a document.
 */
public interface OnLoadCompleteListener
{
    /**
     * @param nbPages number of pages of the document
     */
    void loadComplete(int nbPages);
}
