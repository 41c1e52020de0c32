/*
 * Turns a Bitmap into bytes for the signature appearance: either a full PNG encoding, or only the
 * alpha channel as one byte per pixel.
 */
package it.aruba.adt.internal;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Conversioni dell'immagine di aspetto della firma.
 */
public class BitmapHelper
{
    public static byte[] compressToPNG(Bitmap oBitmap)
    {
        ByteArrayOutputStream oStream = new ByteArrayOutputStream();
        // PNG keeps the alpha channel, so the transparent areas of the image survive the encoding.
        oBitmap.compress(Bitmap.CompressFormat.PNG, 100, oStream);
        return oStream.toByteArray();
    }

    /**
     * La maschera alfa dell'immagine: un byte per pixel, riga per riga dall'alto.
     */
    public static byte[] extractAlpha(Bitmap oBitmap)
    {
        int nWidth = oBitmap.getWidth();
        int nHeight = oBitmap.getHeight();
        int[] aPixels = new int[nWidth * nHeight];
        oBitmap.getPixels(aPixels, 0, nWidth, 0, 0, nWidth, nHeight);

        byte[] aAlpha = new byte[aPixels.length];
        for (int n = 0; n < aPixels.length; n++)
            aAlpha[n] = (byte) (aPixels[n] >>> 24);

        return aAlpha;
    }
}
