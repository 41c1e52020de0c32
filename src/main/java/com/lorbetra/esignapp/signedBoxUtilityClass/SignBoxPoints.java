/*
 * Holds the position and size of the signature box on the page view and converts its top-left view
 * coordinates into bottom-left-origin coordinates for the PDF. All values come through setters,
 * and getLeft and getBottom compute from them on each call, so they always reflect the latest
 * setters.
 */
package com.lorbetra.esignapp.signedBoxUtilityClass;

import android.util.Log;

/**
 * Posizione e dimensioni del box di firma sulla vista, in pixel: ax, ay e' l'angolo in alto a
 * sinistra del box, widthView e heightView la parte di vista che rappresenta la pagina, scaleBox
 * la scala con cui il box e' mostrato. left e bottom sono l'angolo in basso a sinistra del box
 * mostrato, con l'origine in basso a sinistra, come nel PDF.
 */
public class SignBoxPoints {

    private static final String TAG = "SignBoxPoints";

    private int page;
    private float widthBox;
    private float heightBox;
    private float ax;
    private float ay;
    private float widthView;
    private float heightView;
    /**
     * Starts at 1, so getBottom uses the plain box height until a scale is set.
     */
    private float scaleBox = 1f;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public float getWidthBox() {
        return widthBox;
    }

    public void setWidthBox(float widthBox) {
        this.widthBox = widthBox;
    }

    public float getHeightBox() {
        return heightBox;
    }

    public void setHeightBox(float heightBox) {
        this.heightBox = heightBox;
    }

    public float getAx() {
        return ax;
    }

    public void setAx(float ax) {
        this.ax = ax;
    }

    public float getAy() {
        return ay;
    }

    public void setAy(float ay) {
        this.ay = ay;
    }

    public float getWidthView() {
        return widthView;
    }

    public void setWidthView(float widthView) {
        this.widthView = widthView;
    }

    public float getHeightView() {
        return heightView;
    }

    public void setHeightView(float heightView) {
        this.heightView = heightView;
    }

    public void setScaleBox(float scaleBox) {
        this.scaleBox = scaleBox;
    }

    public float getLeft() {
        // The x axis needs no flip, so left is ax unchanged, and widthBox and scaleBox do not
        // affect it.
        return ax;
    }

    public float getBottom() {
        // View y grows downward, so the box's bottom edge is at ay plus its displayed height, and
        // flipping against heightView gives the PDF-style value. Example: heightView 800, ay 100,
        // heightBox 50 and scaleBox 2 give 800 - 100 - 100 = 600.
        return heightView - ay - heightBox * scaleBox;
    }

    /**
     * Only writes a debug log and changes no state.
     */
    public void stampa() {
        Log.d(TAG, "pagina: " + page + ", box: " + widthBox + "x" + heightBox + ", ax: " + ax + ", ay: " + ay
                + ", vista: " + widthView + "x" + heightView + ", left: " + getLeft() + ", bottom: " + getBottom());
    }
}
