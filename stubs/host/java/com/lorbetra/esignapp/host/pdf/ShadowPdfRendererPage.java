package com.lorbetra.esignapp.host.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Plain stand-in for a page of android.graphics.pdf.PdfRenderer on the host: its size in points
 * and its drawing come from PDFBox (see ShadowPdfRenderer).
 */
@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {

    private PDDocument documento;
    private int indice;
    private boolean chiusa;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int indice) {
        this.indice = indice;
    }

    void imposta(PDDocument documento, int indice) {
        this.documento = documento;
        this.indice = indice;
    }

    private PDRectangle box() {
        if (chiusa) {
            throw new IllegalStateException("Already closed");
        }
        PDRectangle box = documento.getPage(indice).getCropBox();
        int rotazione = documento.getPage(indice).getRotation();
        return rotazione % 180 == 0 ? box : new PDRectangle(box.getHeight(), box.getWidth());
    }

    @Implementation
    protected int getIndex() {
        return indice;
    }

    @Implementation
    protected int getWidth() {
        return Math.round(box().getWidth());
    }

    @Implementation
    protected int getHeight() {
        return Math.round(box().getHeight());
    }

    /**
     * Draws the page content over the bitmap: with the matrix from page points to bitmap pixels,
     * or, without one, scaled to fill the clip (or the whole bitmap).
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        // The renderMode argument is ignored here. Neither the bitmap's config nor the clip's
        // bounds are checked. Android throws IllegalArgumentException for a bitmap that is not
        // ARGB_8888, a clip outside the bitmap or an unknown mode.
        PDRectangle box = box();
        int larghezza = destination.getWidth();
        int altezza = destination.getHeight();
        BufferedImage immagine = new BufferedImage(larghezza, altezza, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = immagine.createGraphics();
        // PDFBox clears the page with the background first: transparent, so only the content is drawn
        g.setBackground(new java.awt.Color(0, 0, 0, 0));
        Rect area = destClip != null ? destClip : new Rect(0, 0, larghezza, altezza);
        g.clipRect(area.left, area.top, area.width(), area.height());
        if (transform != null) {
            float[] v = new float[9];
            transform.getValues(v);
            // Android throws IllegalArgumentException for a matrix that is not affine. Here the
            // perspective entries are simply dropped.
            g.transform(new AffineTransform(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X], v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]));
        } else {
            g.translate(area.left, area.top);
            g.scale(area.width() / box.getWidth(), area.height() / box.getHeight());
        }
        try {
            new PDFRenderer(documento).renderPageToGraphics(indice, g, 1f);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            g.dispose();
        }

        int[] sotto = new int[larghezza * altezza];
        destination.getPixels(sotto, 0, larghezza, 0, 0, larghezza, altezza);
        int[] sopra = immagine.getRGB(0, 0, larghezza, altezza, null, 0, larghezza);
        for (int i = 0; i < sotto.length; i++) {
            sotto[i] = componi(sopra[i], sotto[i]);
        }
        destination.setPixels(sotto, 0, larghezza, 0, 0, larghezza, altezza);
    }

    /** The pixel "sopra" drawn over "sotto" (ARGB, source-over). */
    private static int componi(int sopra, int sotto) {
        int a = sopra >>> 24;
        if (a == 255) {
            return sopra;
        }
        if (a == 0) {
            return sotto;
        }
        int b = sotto >>> 24;
        int risultato = a + b * (255 - a) / 255;
        int colore = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int cs = (sopra >> shift) & 0xFF;
            int cd = (sotto >> shift) & 0xFF;
            int c = risultato == 0 ? 0 : (cs * a + cd * b * (255 - a) / 255) / risultato;
            colore |= (c & 0xFF) << shift;
        }
        return (risultato << 24) | colore;
    }

    @Implementation
    protected void close() {
        // Closing a page twice is silent here, while Android throws IllegalStateException.
        chiusa = true;
    }
}
