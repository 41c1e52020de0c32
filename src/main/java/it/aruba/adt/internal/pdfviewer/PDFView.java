package it.aruba.adt.internal.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import it.aruba.adt.internal.pdfviewer.listener.OnDrawListener;
import it.aruba.adt.internal.pdfviewer.listener.OnLoadCompleteListener;

import java.io.File;
import java.io.IOException;

/**
 * Shows the pages of a PDF stacked vertically, all at the size of the first page fitted to the
 * view's height ("optimal" size) and centred across, with scroll and pinch zoom. Page i is drawn at
 * (currentXOffset, currentYOffset + i * optimalPageHeight * zoom). Pages are drawn through
 * android.graphics.pdf.PdfRenderer.
 */
public class PDFView extends View
{
    private static final String TAG = "PDFView";
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 4f;

    private final PdfiumCore m_oPdfiumCore = new PdfiumCore();
    private PdfDocument m_oPdfDocument;
    private PdfRenderer m_oRenderer;
    private ParcelFileDescriptor m_oFileDescriptor;

    private float m_fOptimalPageWidth;
    private float m_fOptimalPageHeight;
    private float m_fZoom = 1f;
    private float m_fCurrentXOffset;
    private float m_fCurrentYOffset;
    private int m_nPendingPage = -1;

    private OnLoadCompleteListener m_oOnLoadCompleteListener;
    private OnDrawListener m_oOnDrawListener;

    private final SparseArray<Bitmap> m_aPageBitmaps = new SparseArray<>();
    private int m_nBitmapWidth;
    private final Paint m_oPagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint m_oBackgroundPaint = new Paint();

    private final GestureDetector m_oGestureDetector;
    private final ScaleGestureDetector m_oScaleDetector;

    public PDFView(Context oContext)
    {
        super(oContext);
        m_oBackgroundPaint.setColor(Color.WHITE);
        m_oGestureDetector = new GestureDetector(oContext, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float fDistanceX, float fDistanceY)
            {
                moveTo(m_fCurrentXOffset - fDistanceX, m_fCurrentYOffset - fDistanceY);
                return true;
            }
        });
        m_oScaleDetector = new ScaleGestureDetector(oContext, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector oDetector)
            {
                zoomCenteredTo(m_fZoom * oDetector.getScaleFactor(), oDetector.getFocusX(), oDetector.getFocusY());
                return true;
            }
        });
    }

    /**
     * @param oUri a file Uri, or a plain file path (a Uri without a scheme)
     */
    public Configurator fromUri(Uri oUri)
    {
        return new Configurator(oUri);
    }

    public class Configurator
    {
        private final Uri m_oUri;
        private int m_nDefaultPage = 1;
        private OnLoadCompleteListener m_oOnLoad;
        private OnDrawListener m_oOnDraw;

        private Configurator(Uri oUri)
        {
            m_oUri = oUri;
        }

        /**
         * @param nPage 1-based page shown first
         */
        public Configurator defaultPage(int nPage)
        {
            m_nDefaultPage = nPage;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener oListener)
        {
            m_oOnLoad = oListener;
            return this;
        }

        /**
         * Pages are always stacked vertically.
         */
        public Configurator swipeVertical(boolean bVertical)
        {
            return this;
        }

        /**
         * No minimap is drawn.
         */
        public Configurator showMinimap(boolean bShow)
        {
            return this;
        }

        /**
         * Annotations are drawn as the renderer draws them.
         */
        public Configurator enableAnnotationRendering(boolean bEnable)
        {
            return this;
        }

        public Configurator onDraw(OnDrawListener oListener)
        {
            m_oOnDraw = oListener;
            return this;
        }

        public void load()
        {
            PDFView.this.load(m_oUri, m_nDefaultPage, m_oOnLoad, m_oOnDraw);
        }
    }

    private void load(Uri oUri, int nDefaultPage, OnLoadCompleteListener oOnLoad, OnDrawListener oOnDraw)
    {
        recycle();
        m_oOnLoadCompleteListener = oOnLoad;
        m_oOnDrawListener = oOnDraw;

        String szPath = oUri.getScheme() == null ? oUri.toString() : oUri.getPath();
        try
        {
            m_oFileDescriptor = ParcelFileDescriptor.open(new File(szPath), ParcelFileDescriptor.MODE_READ_ONLY);
            m_oRenderer = new PdfRenderer(m_oFileDescriptor);

            int nPages = m_oRenderer.getPageCount();
            int[] aWidths = new int[nPages];
            int[] aHeights = new int[nPages];
            for (int n = 0; n < nPages; n++)
            {
                PdfRenderer.Page oPage = m_oRenderer.openPage(n);
                aWidths[n] = oPage.getWidth();
                aHeights[n] = oPage.getHeight();
                oPage.close();
            }
            m_oPdfDocument = new PdfDocument(aWidths, aHeights);
        }
        catch (IOException | RuntimeException oException)
        {
            Log.e(TAG, "load(" + szPath + "): " + oException.getMessage());
            recycle();
            return;
        }

        m_fZoom = 1f;
        m_nPendingPage = Math.max(0, nDefaultPage - 1);
        computeOptimalPageSize();
        applyPendingPage();

        if (m_oOnLoadCompleteListener != null)
            m_oOnLoadCompleteListener.loadComplete(m_oPdfDocument.getPageCount());

        invalidate();
    }

    /**
     * Closes the document; the view then shows nothing.
     */
    public void recycle()
    {
        clearBitmaps();
        if (m_oRenderer != null)
        {
            m_oRenderer.close();
            m_oRenderer = null;
        }
        if (m_oFileDescriptor != null)
        {
            try
            {
                m_oFileDescriptor.close();
            }
            catch (IOException oException)
            {
                Log.e(TAG, "recycle(): " + oException.getMessage());
            }
            m_oFileDescriptor = null;
        }
        m_oPdfDocument = null;
        m_fOptimalPageWidth = 0;
        m_fOptimalPageHeight = 0;
        m_fCurrentXOffset = 0;
        m_fCurrentYOffset = 0;
        m_fZoom = 1f;
    }

    public PdfiumCore getPdfiumCore()
    {
        return m_oPdfiumCore;
    }

    public PdfDocument getPdfDocument()
    {
        return m_oPdfDocument;
    }

    public int getPageCount()
    {
        return m_oPdfDocument == null ? 0 : m_oPdfDocument.getPageCount();
    }

    /**
     * @param nPage 1-based page to show at the top of the view
     */
    public void jumpTo(int nPage)
    {
        m_nPendingPage = Math.max(0, nPage - 1);
        applyPendingPage();
        invalidate();
    }

    /**
     * @return 0-based index of the page at the middle of the view
     */
    public int getCurrentPage()
    {
        if (m_oPdfDocument == null || m_fOptimalPageHeight <= 0)
            return 0;

        float fPageHeight = m_fOptimalPageHeight * m_fZoom;
        int nPage = (int) Math.floor((getHeight() / 2f - m_fCurrentYOffset) / fPageHeight);
        return Math.max(0, Math.min(getPageCount() - 1, nPage));
    }

    public float getCurrentXOffset()
    {
        return m_fCurrentXOffset;
    }

    public float getCurrentYOffset()
    {
        return m_fCurrentYOffset;
    }

    public float getOptimalPageWidth()
    {
        return m_fOptimalPageWidth;
    }

    public float getOptimalPageHeight()
    {
        return m_fOptimalPageHeight;
    }

    public float getZoom()
    {
        return m_fZoom;
    }

    public void resetZoom()
    {
        zoomCenteredTo(1f, 0, 0);
    }

    /**
     * Zooms keeping the point (fFocusX, fFocusY) of the view still.
     */
    public void zoomCenteredTo(float fZoom, float fFocusX, float fFocusY)
    {
        float fNewZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, fZoom));
        float fRatio = fNewZoom / m_fZoom;
        m_fZoom = fNewZoom;
        moveTo(fFocusX - (fFocusX - m_fCurrentXOffset) * fRatio, fFocusY - (fFocusY - m_fCurrentYOffset) * fRatio);
    }

    /**
     * Moves the pages to the given offsets, kept within the document's bounds.
     */
    public void moveTo(float fOffsetX, float fOffsetY)
    {
        float fPageWidth = m_fOptimalPageWidth * m_fZoom;
        float fDocumentHeight = m_fOptimalPageHeight * m_fZoom * getPageCount();

        if (fPageWidth <= getWidth())
            m_fCurrentXOffset = (getWidth() - fPageWidth) / 2f;
        else
            m_fCurrentXOffset = Math.max(getWidth() - fPageWidth, Math.min(0, fOffsetX));

        if (fDocumentHeight <= getHeight())
            m_fCurrentYOffset = 0;
        else
            m_fCurrentYOffset = Math.max(getHeight() - fDocumentHeight, Math.min(0, fOffsetY));

        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        int nPage = getCurrentPage();
        computeOptimalPageSize();
        if (m_nPendingPage < 0)
            m_nPendingPage = nPage;
        applyPendingPage();
    }

    private void computeOptimalPageSize()
    {
        if (m_oPdfDocument == null || m_oPdfDocument.getPageCount() == 0 || getWidth() == 0 || getHeight() == 0)
            return;

        float fRatio = (float) m_oPdfDocument.m_aPageHeights[0] / (float) m_oPdfDocument.m_aPageWidths[0];
        m_fOptimalPageHeight = getHeight();
        m_fOptimalPageWidth = m_fOptimalPageHeight / fRatio;
        clearBitmaps();
    }

    private void applyPendingPage()
    {
        if (m_nPendingPage < 0 || m_fOptimalPageHeight <= 0)
            return;

        int nPage = Math.min(m_nPendingPage, getPageCount() - 1);
        m_nPendingPage = -1;
        moveTo((getWidth() - m_fOptimalPageWidth * m_fZoom) / 2f, -nPage * m_fOptimalPageHeight * m_fZoom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent oEvent)
    {
        if (m_oPdfDocument == null)
            return false;

        boolean bHandled = m_oScaleDetector.onTouchEvent(oEvent);
        bHandled |= m_oGestureDetector.onTouchEvent(oEvent);
        return bHandled || super.onTouchEvent(oEvent);
    }

    @Override
    protected void onDraw(Canvas oCanvas)
    {
        super.onDraw(oCanvas);
        if (m_oRenderer == null || m_fOptimalPageHeight <= 0)
            return;

        float fPageWidth = m_fOptimalPageWidth * m_fZoom;
        float fPageHeight = m_fOptimalPageHeight * m_fZoom;

        oCanvas.save();
        oCanvas.translate(m_fCurrentXOffset, m_fCurrentYOffset);
        for (int n = 0; n < getPageCount(); n++)
        {
            float fTop = n * fPageHeight;
            if (fTop + m_fCurrentYOffset > getHeight() || fTop + fPageHeight + m_fCurrentYOffset < 0)
                continue;

            oCanvas.drawRect(0, fTop, fPageWidth, fTop + fPageHeight, m_oBackgroundPaint);
            Bitmap oBitmap = pageBitmap(n);
            if (oBitmap != null)
                oCanvas.drawBitmap(oBitmap, null, new android.graphics.RectF(0, fTop, fPageWidth, fTop + fPageHeight), m_oPagePaint);
        }

        if (m_oOnDrawListener != null)
        {
            int nCurrentPage = getCurrentPage();
            oCanvas.translate(nCurrentPage * fPageWidth, 0);
            m_oOnDrawListener.onLayerDrawn(oCanvas, fPageWidth, fPageHeight, nCurrentPage);
        }
        oCanvas.restore();
    }

    /**
     * The page rendered at the view's unzoomed page size; kept until the size changes.
     */
    private Bitmap pageBitmap(int nPage)
    {
        int nWidth = Math.max(1, Math.round(m_fOptimalPageWidth));
        int nHeight = Math.max(1, Math.round(m_fOptimalPageHeight));
        if (nWidth != m_nBitmapWidth)
        {
            clearBitmaps();
            m_nBitmapWidth = nWidth;
        }

        Bitmap oBitmap = m_aPageBitmaps.get(nPage);
        if (oBitmap != null)
            return oBitmap;

        try
        {
            oBitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
            oBitmap.eraseColor(Color.WHITE);
            PdfRenderer.Page oPage = m_oRenderer.openPage(nPage);
            oPage.render(oBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            oPage.close();
        }
        catch (RuntimeException oException)
        {
            Log.e(TAG, "pageBitmap(" + nPage + "): " + oException.getMessage());
            return null;
        }

        m_aPageBitmaps.put(nPage, oBitmap);
        return oBitmap;
    }

    private void clearBitmaps()
    {
        for (int n = 0; n < m_aPageBitmaps.size(); n++)
            m_aPageBitmaps.valueAt(n).recycle();
        m_aPageBitmaps.clear();
        m_nBitmapWidth = 0;
    }
}
