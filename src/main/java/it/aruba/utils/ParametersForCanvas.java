/*
 * Holds the colors and display metrics used to draw a signature canvas, and can be passed through
 * an Android Parcel. The public constructor sets four colors and the display metrics through the
 * setters, while privacy is set only through its setter and starts as null. writeToParcel writes
 * the four colors as ints in a fixed order, and the Parcel constructor reads them back in that
 * same order. Display metrics and privacy are not written, so an object rebuilt from a Parcel has
 * both as null.
 */
package it.aruba.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;

public class ParametersForCanvas implements Parcelable {

    private int backgroundColorView;
    private int backgroundSignBoxColor;
    private int buttonColor;
    private int textButtonColor;

    /**
     * Not written to the Parcel, so it is null on any copy made through CREATOR.
     */
    private DisplayMetrics displayMetrics;
    /**
     * Not set by either constructor and not parceled; stays null until setPrivacy is called.
     */
    private String privacy;

    public ParametersForCanvas(int backgroundColorView, int backgroundSignBoxColor, int buttonColor, int textButtonColor, DisplayMetrics displayMetrics) {
        this.setBackgroundColorView(backgroundColorView);
        this.setBackgroundSignBoxColor(backgroundSignBoxColor);
        this.setButtonColor(buttonColor);
        this.setTextButtonColor(textButtonColor);
        this.setDisplayMetrics(displayMetrics);

    }

    public int getBackgroundColorView() {
        return backgroundColorView;
    }

    public void setBackgroundColorView(int backgroundColorView) {
        this.backgroundColorView = backgroundColorView;
    }

    public DisplayMetrics getDisplayMetrics() {
        return displayMetrics;
    }

    public void setDisplayMetrics(DisplayMetrics displayMetrics) {
        this.displayMetrics = displayMetrics;
    }

    public int getButtonColor() {
        return buttonColor;
    }

    public void setButtonColor(int buttonColor) {
        this.buttonColor = buttonColor;
    }

    public int getTextButtonColor() {
        return textButtonColor;
    }

    public void setTextButtonColor(int textButtonColor) {
        this.textButtonColor = textButtonColor;
    }

    public int getBackgroundSignBoxColor() {
        return backgroundSignBoxColor;
    }

    public void setBackgroundSignBoxColor(int backgroundSignBoxColor) {
        this.backgroundSignBoxColor = backgroundSignBoxColor;
    }

    public String getPrivacy() {
        return privacy;
    }

    public void setPrivacy(String privacy) {
        this.privacy = privacy;
    }

    @Override
    public int describeContents() {
        // Zero reports that the parceled contents carry no special objects such as file
        // descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor; swapping two writes
        // here would swap those colors on the receiving side.
        dest.writeInt(this.backgroundColorView);
        dest.writeInt(this.backgroundSignBoxColor);
        dest.writeInt(this.buttonColor);
        dest.writeInt(this.textButtonColor);

    }

    /**
     * Reads the four colors in the order writeToParcel wrote them, leaving displayMetrics and
     * privacy null.
     */
    protected ParametersForCanvas(Parcel in) {
        this.backgroundColorView = in.readInt();
        this.backgroundSignBoxColor = in.readInt();
        this.buttonColor = in.readInt();
        this.textButtonColor = in.readInt();
    }

    /**
     * Android uses this field to rebuild instances from a Parcel; newArray returns an array whose
     * slots are all null.
     */
    public static final Creator<ParametersForCanvas> CREATOR = new Creator<ParametersForCanvas>() {
        @Override
        public ParametersForCanvas createFromParcel(Parcel source) {
            return new ParametersForCanvas(source);
        }

        @Override
        public ParametersForCanvas[] newArray(int size) {
            return new ParametersForCanvas[size];
        }
    };


}
