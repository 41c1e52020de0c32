package it.aruba.adt.internal.pdfviewer.listener;

import android.graphics.Canvas;

/**
 * Draws over the pages after PDFView has drawn them.
 */
public interface OnDrawListener
{
    /**
     * The canvas is translated by the view's offsets plus displayedPage * pageWidth horizontally,
     * so page i stands at (-displayedPage * pageWidth, i * pageHeight) on it.
     * @param pageWidth width of a page as drawn (zoom applied)
     * @param pageHeight height of a page as drawn (zoom applied)
     * @param displayedPage 0-based index of the current page
     */
    void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage);
}
