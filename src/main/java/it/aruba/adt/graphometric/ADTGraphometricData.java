/*
 * Serializable value holder for one captured handwritten signature: appearance bitmap bytes with
 * their alpha bytes, a raw blob, stroke bounds, peak pressure, a signature box and a stroke count.
 * Values are fixed at construction, either through the constructor or through the
 * _internalAllocate factory that forwards to it, and are read back through the _internal
 * accessors. Two extra getters repeat the bitmap accessors. isEmpty tests only the blob, so an
 * object with bitmaps but no blob counts as empty.
 */
package it.aruba.adt.graphometric;

import java.io.Serializable;

public class ADTGraphometricData implements Serializable
{
    private byte[] m_aAppearanceBitmap;
    private byte[] m_aAppearanceBitmapAlpha;
    private byte[] m_aIsoBlob;
    private int m_iMinX;
    private int m_iMinY;
    private int m_iMaxX;
    private int m_iMaxY;
    private int m_iMaxPressure;
    private int m_iSignBoxBottom;
    private int m_iSignBoxLeft;
    private int m_iSignBoxHeight;
    private int m_iSignBoxWidth;
    private int m_iStrokeCount;

    /**
     * The signature box arguments arrive in left, bottom, width, height order, which differs from
     * the field order above; the arrays are stored as given, not copied.
     */
    public ADTGraphometricData(byte[] aAppearanceBitmap, byte[] aAppearanceBitmapAlpha, byte[] aIsoBlob, int iMinX, int iMinY,
                                int iMaxX, int iMaxY, int iMaxPressure,
                                int iSignBoxLeft, int iSignBoxBottom, int iSignBoxWidth, int iSignBoxHeight,
                                int iStrokeCount)
    {
        m_aAppearanceBitmap = aAppearanceBitmap;
        m_aAppearanceBitmapAlpha = aAppearanceBitmapAlpha;
        m_aIsoBlob = aIsoBlob;
        m_iMinX = iMinX;
        m_iMinY = iMinY;
        m_iMaxX = iMaxX;
        m_iMaxY = iMaxY;
        m_iMaxPressure = iMaxPressure;
        m_iSignBoxBottom = iSignBoxBottom;
        m_iSignBoxLeft = iSignBoxLeft;
        m_iSignBoxHeight = iSignBoxHeight;
        m_iSignBoxWidth = iSignBoxWidth;
        m_iStrokeCount = iStrokeCount;
    }

    /**
     * Static factory with the same argument order as the constructor, passing each value through
     * unchanged.
     */
    public static ADTGraphometricData _internalAllocate(byte[] aAppearanceBitmap, byte[] aAppearanceBitmapAlpha, byte[] aIsoBlob,
                                                        int iMinX, int iMinY, int iMaxX, int iMaxY, int iMaxPressure, int iSignBoxLeft,
                                                        int iSignBoxBottom, int iSignBoxWidth, int iSignBoxHeight, int iStrokeCount)
    {
        return new ADTGraphometricData(aAppearanceBitmap, aAppearanceBitmapAlpha, aIsoBlob, iMinX, iMinY, iMaxX, iMaxY, iMaxPressure,
                iSignBoxLeft, iSignBoxBottom, iSignBoxWidth, iSignBoxHeight, iStrokeCount);
    }

    public byte[] _internalAppearanceBitmap()
    {
        return m_aAppearanceBitmap;
    }

    public byte[] _internalAppearanceBitmapAlpha()
    {
        return m_aAppearanceBitmapAlpha;
    }

    public int _internalSignBoxWidth()
    {
        return m_iSignBoxWidth;
    }

    public int _internalSignBoxHeight()
    {
        return m_iSignBoxHeight;
    }

    public int _internalSignBoxBottom()
    {
        return m_iSignBoxBottom;
    }

    public int _internalSignBoxLeft()
    {
        return m_iSignBoxLeft;
    }

    public byte[] _internalIsoBlob()
    {
        return m_aIsoBlob;
    }

    public int _internalMinX()
    {
        return m_iMinX;
    }

    public int _internalMinY()
    {
        return m_iMinY;
    }

    public int _internalMaxX()
    {
        return m_iMaxX;
    }

    public int _internalMaxY()
    {
        return m_iMaxY;
    }

    public int _internalMaxPressure()
    {
        return m_iMaxPressure;
    }

    public int _internalStrokeCount()
    {
        return m_iStrokeCount;
    }

    /**
     * These return the same arrays as _internalAppearanceBitmap and
     * _internalAppearanceBitmapAlpha, under bean-style names.
     */
    public byte[] getM_aAppearanceBitmap() { return m_aAppearanceBitmap; }
    public byte[] getM_aAppearanceBitmapAlpha() { return m_aAppearanceBitmapAlpha; }

    /**
     * Emptiness depends only on the blob: null or zero length counts as empty, whatever the
     * bitmaps or counts hold. ADTGraphometricView uses this to ignore a confirm when nothing was
     * captured.
     */
    public boolean isEmpty()
    {
        return m_aIsoBlob == null || m_aIsoBlob.length < 1;
    }

}
