package com.lorbetra.esignapp.host.pdf;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Plain stand-in for android.graphics.pdf.PdfRenderer on the host (the host has no PDF renderer):
 * it hands the document to PDFBox for the page count, the page sizes (in points) and drawing a
 * page into a Bitmap, so the app's own preview code runs unchanged.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    @RealObject
    private PdfRenderer realRenderer;
    private PDDocument documento;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        FileChannel canale = new FileInputStream(input.getFileDescriptor()).getChannel();
        ByteArrayOutputStream dati = new ByteArrayOutputStream();
        ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
        long posizione = 0;
        int letti;
        while ((letti = canale.read(buffer, posizione)) > 0) {
            dati.write(buffer.array(), 0, letti);
            posizione += letti;
            buffer.clear();
        }
        documento = Loader.loadPDF(dati.toByteArray());
    }

    @Implementation
    protected int getPageCount() {
        aperto();
        return documento.getNumberOfPages();
    }

    /**
     * Android throws IllegalStateException when a page is opened while another is still open. This
     * stub has no such check and opens any number of pages.
     */
    @Implementation
    protected PdfRenderer.Page openPage(int indice) {
        aperto();
        if (indice < 0 || indice >= documento.getNumberOfPages()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        PdfRenderer.Page pagina = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ReflectionHelpers.ClassParameter.from(PdfRenderer.class, realRenderer),
                ReflectionHelpers.ClassParameter.from(int.class, indice));
        ShadowPdfRendererPage ombra = Shadow.extract(pagina);
        ombra.imposta(documento, indice);
        return pagina;
    }

    /**
     * Android's close throws IllegalStateException when the renderer is already closed or a page
     * is still open. Here a second close does nothing, and open pages are not checked.
     */
    @Implementation
    protected void close() {
        if (documento != null) {
            try {
                documento.close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            documento = null;
        }
    }

    private void aperto() {
        if (documento == null) {
            throw new IllegalStateException("Document already closed");
        }
    }
}
