package it.aruba.adt.ui.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;

import it.aruba.adt.ADTDocument;
import it.aruba.adt.arss.signature.ADTSignatureLocation;
import it.aruba.adt.internal.ListenerSet;
import it.aruba.adt.internal.pdfviewer.PDFView;
import it.aruba.adt.internal.pdfviewer.listener.OnDrawListener;
import it.aruba.adt.internal.pdfviewer.listener.OnLoadCompleteListener;

import java.util.List;

/**
 * View that shows a PDF document and allows user to navigate through PDF pages. 
 * If signature locations are set on the document object, shows them on screen in order to allow user to tap on them for signature purposes.
 */
public class ADTPDFView extends ViewGroup implements OnDrawListener, OnLoadCompleteListener
{

    private ADTDocument m_oDocument;
    private PDFView m_oView;
    private List<ADTSignatureLocation> m_aSignatureLocations;
    private ADTSignatureLocation m_oTouchedSignatureLocation;
    private int m_iSignatureTapPageIndex;
    private float m_fSignatureTapOffsetX;
    private float m_fSignatureTapOffsetY;
    private Paint m_oFilledSignaturePaint;
    private Paint m_oUnfilledSignaturePaint;
    private Paint m_oPlaceholderSignaturePaint;
    private ListenerSet<ADTPDFViewSignatureTapListener> m_oSignatureTapListeners;
    private boolean m_bDocumentLoaded;

    public boolean isM_bDocumentLoaded() {
        return m_bDocumentLoaded;
    }

    public void setM_bDocumentLoaded(boolean m_bDocumentLoaded) {
        this.m_bDocumentLoaded = m_bDocumentLoaded;
    }

    /**
     * Create a ADTPDFView object
     * @param context Context that owns this view
     */
    public ADTPDFView(Context context)
    {
        super(context);

        m_oDocument = null;
        m_oTouchedSignatureLocation = null;

        m_oFilledSignaturePaint = new Paint();
        m_oFilledSignaturePaint.setColor(0xFFC00000);
        m_oFilledSignaturePaint.setStyle(Paint.Style.STROKE);
        m_oFilledSignaturePaint.setStrokeWidth(2);

        m_oUnfilledSignaturePaint = new Paint();
        m_oUnfilledSignaturePaint.setColor(0xFF00C000);
        m_oUnfilledSignaturePaint.setStyle(Paint.Style.STROKE);
        m_oUnfilledSignaturePaint.setStrokeWidth(2);

        m_oPlaceholderSignaturePaint = new Paint();
        m_oPlaceholderSignaturePaint.setColor(0xFF0000C0);
        m_oPlaceholderSignaturePaint.setStyle(Paint.Style.STROKE);
        m_oPlaceholderSignaturePaint.setStrokeWidth(2);

        m_oSignatureTapListeners = new ListenerSet<ADTPDFViewSignatureTapListener>();

        m_bDocumentLoaded = false;

        m_oView = new PDFView(context);

        addView(m_oView);
    }

    /**
     * Adds specified listener to listeners that will receive signature tap callbacks
     * @param listener listener to add
     */
    public void addSignatureTapListener(ADTPDFViewSignatureTapListener listener)
    {
        m_oSignatureTapListeners.addListener(listener);
    }

    /**
     * Removes specified listener to listeners that will receive signature tap callbacks
     * @param listener listener to remove
     */
    public void removeSignatureTapListener(ADTPDFViewSignatureTapListener listener)
    {
        m_oSignatureTapListeners.removeListener(listener);
    }

    /**
     * Sets PDF Document that will be shown in Document View
     * @param document Document to show
     */
    public void setDocument (ADTDocument document)
    {
        setDocumentInternal(document, 1);
    }

    /**
     * Returns PDF Document object shown by this Document View
     * @return Document object
     */
    public ADTDocument document ()
    {
        return m_oDocument;
    }

    /**
     * Sets page which will be shown in View
     * @param pageNumber Number of page to show
     */
    public void setCurrentPage (int pageNumber)
    {
        // Ignored until a document is set; the page number is passed on plus one.
        if (m_oDocument == null)
             return;
        m_oView.jumpTo(pageNumber + 1);
    }
     
    private void setDocumentInternal(ADTDocument document, int initialPage)
    {
        m_oTouchedSignatureLocation = null;

        // Detach from the previous document first so it stops calling back into this view once
        // replaced. Reloading the same document keeps the view attached: the document may be
        // looping over its views while it notifies them.
        if (m_oDocument != null && m_oDocument != document)
        {
            m_oDocument._internalDetachPDFView(this);
        }

        m_oDocument = document;

        // A null document, a non-PDF document and an empty path all leave the view cleared with
        // nothing loaded.
        if (m_oDocument == null)
        {
            m_oView.recycle();
            m_oView.invalidate();
            m_oView.requestLayout();
        }
        else
        {
            if (m_oDocument.type() != ADTDocument.Type.Pdf)
            {
                m_oView.recycle();
                m_oView.invalidate();
                m_oView.requestLayout();
            } else
            {
                String path = m_oDocument._internalPath();

                if (path == null || path.length() < 1)
                {
                    m_oView.recycle();
                    m_oView.invalidate();
                    m_oView.requestLayout();
                } else
                {
                    m_oDocument._internalAttachPDFView(this);

                    m_aSignatureLocations = m_oDocument.signatureLocations();

                    // Cleared before loading so touches are intercepted until loadComplete sets it
                    // again.
                    m_bDocumentLoaded = false;
                    m_oView.fromUri(Uri.parse(path))
                            .defaultPage(initialPage)
                            .onLoad(this)
                            .swipeVertical(true)
                            .showMinimap(false)
                            .enableAnnotationRendering(true)
                            .onDraw(this)
                            .load();
                }
            }
        }
    }

    /**
     * The document is not detached here, unlike in setDocumentInternal.
     */
    public void _internalOnDocumentClosed()
    {
        m_oDocument = null;
        m_oView.recycle();
        m_oView.invalidate();
        m_oView.requestLayout();
    }

    /**
     * The cached location list is read again, then redrawn by onLayerDrawn.
     */
    public void _internalOnDocumentSignatureLocationsChanged ()
    {
        m_aSignatureLocations = m_oDocument.signatureLocations();
        m_oView.invalidate();
        m_oView.requestLayout();
    }

    public void _internalOnDocumentModified ()
    {
        int currentPage = m_oView.getCurrentPage();
        // Reloads the same document and passes currentPage + 1 as the initial page, the same
        // offset setCurrentPage adds.
        setDocumentInternal(m_oDocument, currentPage + 1);
    }

    /**
     * Invoked when this view is laid out in parent view
     * @param changed if true, view size is changed between this and previous layout
     * @param l new left position of this view inside parent view
     * @param t new top position of this view inside parent view
     * @param r new right position of this view inside parent view
     * @param b new bottom position of this view inside parent view
     */
    protected void onLayout (boolean changed, int l, int t, int r, int b)
    {
        // The child fills this view, so it is laid out at the origin with this view's own width
        // and height.
        m_oView.layout(0, 0, r - l, b - t);
    }

    /**
     * Invoked when this view is measured in parent view
     * @param widthMeasureSpec lateout request to parent on our width
     * @param heightMeasureSpec layout request to parent on our height
     */
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure (widthMeasureSpec, heightMeasureSpec);
        m_oView.measure (widthMeasureSpec, heightMeasureSpec);
        // This view takes the size the child measured.
        setMeasuredDimension (m_oView.getMeasuredWidth(), m_oView.getMeasuredHeight());
    }


    /**
     * Invoked when layer is drawn
     * @param canvas Canvas to draw on
     * @param pageWidth page width
     * @param pageHeight page height
     * @param displayedPage page being drawn
     */
    public void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage)
    {
        if (m_oDocument == null)
            return;

        if (m_aSignatureLocations == null)
            return;

        // Positions are built from the displayed page index times the page size, so a location is
        // drawn only on the page it belongs to.
        float currentPageOffset = -displayedPage * pageWidth;
        float prevPageOffset = displayedPage * pageHeight;

        for (ADTSignatureLocation signatureLocation : m_aSignatureLocations)
        {
            if (signatureLocation.pageIndex() != displayedPage)
                continue;

            // Scales the location's own page units to the drawn page size; e.g. a 540-wide page
            // drawn 1080 wide doubles every x value.
            float xMultiplier = pageWidth / (float)(signatureLocation.pageWidth());
            float yMultiplier = pageHeight / (float)(signatureLocation.pageHeight());

            float signatureLeft = currentPageOffset + (float)signatureLocation.left() * xMultiplier;
            // PDF coordinates grow upward from the page bottom, so the top edge is pageHeight -
            // bottom - height; e.g. 842 - 100 - 50 = 692 units from the top, then scaled by
            // yMultiplier.
            float signatureTop = prevPageOffset + (float)(signatureLocation.pageHeight() - signatureLocation.bottom() - signatureLocation.height()) * yMultiplier;
            float signatureWidth = (float)signatureLocation.width() * xMultiplier;
            float signatureHeight = (float)signatureLocation.height() * yMultiplier;

            Paint paint = null;
            switch (signatureLocation.type())
            {
                case EmptyField:    paint = m_oUnfilledSignaturePaint;  break;
                case Signature:     paint = m_oFilledSignaturePaint;    break;
                case Placeholder:   paint = m_oPlaceholderSignaturePaint;   break;
            }
            
            // Location types with no paint in the switch are not drawn.
            if (paint != null)
                canvas.drawRect (signatureLeft, signatureTop, signatureLeft + signatureWidth, signatureTop + signatureHeight, paint);
        }
    }

    /**
     * Finds signature location (if any) at specified coordinates
     * @param x X-coordinate relative to this view
     * @param y Y-coordinate relative to this view
     * @return Signature Location (if any)
     */
    public ADTSignatureLocation findSignatureLocationAtCoordinates (float x, float y)
    {
        if (m_oDocument == null)
            return null;

        if (m_aSignatureLocations == null)
            return null;

        int currentPageIndex = m_oView.getCurrentPage();
        float currentXOffset = m_oView.getCurrentXOffset();
        float currentYOffset = m_oView.getCurrentYOffset();
        float pageHeight = m_oView.getOptimalPageHeight();
        float pageWidth = m_oView.getOptimalPageWidth();
        float zoom = m_oView.getZoom();
        pageHeight *= zoom;
        pageWidth *= zoom;
        float offset = currentYOffset + currentPageIndex * pageHeight;

        // Touch point as a fraction of the zoomed page (0 to 1 inside it), so it compares directly
        // with the location's fractions below; e.g. x 400 at offset 0 on an 800-wide page gives
        // 0.5.
        float relativeX = (x - currentXOffset) / pageWidth;
        float relativeY = (y - offset) / pageHeight;

        for (ADTSignatureLocation signatureLocation : m_aSignatureLocations)
        {
            if (signatureLocation.pageIndex() != currentPageIndex)
                continue;

            float pdfSignatureLeft = (float)(signatureLocation.left() / signatureLocation.pageWidth());
            float pdfSignatureBottom = (float)(signatureLocation.bottom() / signatureLocation.pageHeight());
            float pdfSignatureWidth = (float)(signatureLocation.width() / signatureLocation.pageWidth());
            float pdfSignatureHeight = (float)(signatureLocation.height() / signatureLocation.pageHeight());
            // Flips the bottom-origin PDF value to a top-origin fraction to match relativeY.
            float pdfSignatureTop = 1f - pdfSignatureBottom - pdfSignatureHeight;

            if (relativeY < pdfSignatureTop ||
                    relativeX < pdfSignatureLeft ||
                    relativeY > pdfSignatureTop + pdfSignatureHeight ||
                    relativeX > pdfSignatureLeft + pdfSignatureWidth)
                continue;

            return signatureLocation;
        }

        return null;
    }
    /**
     * Invoked when touch event is being dispatched to a child view. Allows for touch event to be intercepted. Here we detect tap on signatures and invoke listeners.
     * @param ev touch event being dispatched
     * @return if true, event will be intercepted, if not, still event will be dispatched
     */
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {    
        // Returning true intercepts every touch, so the PDF view cannot scroll or zoom until a
        // document is set and loaded.
        if (m_oDocument == null)
            return true; /* no need to dispatch touch events */

        if(m_bDocumentLoaded == false){
            return true;
        }

        // Reloaded on each touch so taps see locations changed on the document since loading.
        m_aSignatureLocations = m_oDocument.signatureLocations();

        if (m_aSignatureLocations == null)
            return super.onInterceptTouchEvent(ev);

        // check if we have no listeners
        if (!m_oSignatureTapListeners.hasListeners())
            return super.onInterceptTouchEvent(ev);

        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                // A new down while a tap is still pending drops that tap and does not start
                // another; the next down starts fresh.
                if (m_oTouchedSignatureLocation != null)
                { 
                    m_oTouchedSignatureLocation = null;
                    break;
                }

                m_oTouchedSignatureLocation = findSignatureLocationAtCoordinates(ev.getX(), ev.getY());
                m_iSignatureTapPageIndex = m_oView.getCurrentPage();
                m_fSignatureTapOffsetX = m_oView.getCurrentXOffset();
                m_fSignatureTapOffsetY = m_oView.getCurrentYOffset();
             
                break;

            case MotionEvent.ACTION_MOVE:
                break;

            case MotionEvent.ACTION_CANCEL:
                m_oTouchedSignatureLocation = null;
                break;

            case MotionEvent.ACTION_UP:
                if (m_oTouchedSignatureLocation == null)
                    break;

                ADTSignatureLocation touchedLocation = findSignatureLocationAtCoordinates(ev.getX(), ev.getY());

                // Fires only if the finger lifts on the same location and page and the view
                // scrolled under 30 on each axis, so a drag that starts on a field is not a tap.
                if (m_oTouchedSignatureLocation == touchedLocation &&
                        m_iSignatureTapPageIndex == m_oView.getCurrentPage() &&
                        Math.abs(m_fSignatureTapOffsetX - m_oView.getCurrentXOffset()) < 30 &&
                        Math.abs(m_fSignatureTapOffsetY - m_oView.getCurrentYOffset()) < 30)
                { 
                    m_oSignatureTapListeners.invokeMethodOnAllListeners("onPDFViewSignatureTap", ADTPDFView.this, m_oDocument, m_oTouchedSignatureLocation);
                    m_oTouchedSignatureLocation = null;
                }

                break;
        }

        // Tap detection only observes; the event still reaches the PDF view.
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Invoked when this view is detached from window
     */
    protected void onDetachedFromWindow ()
    {
        super.onDetachedFromWindow();
        // Clearing the document detaches this view, so the document stops calling back into a view
        // no longer on screen.
        if (m_oDocument != null)
            setDocument(null);
    }

    /**
     * Invoked when document rendering is successful
     * @param nbPages number of pages in Document
     */
    @Override
    public void loadComplete(int nbPages) {
        m_bDocumentLoaded = true;
    }

    public PDFView getPdfView() {
        return m_oView;
    }

    public void setPdfView(PDFView m_oView) {
        this.m_oView = m_oView;
    }
}
