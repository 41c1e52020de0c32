/*
 * Holds a file path paired with an error text and lets the pair cross Android component boundaries
 * as a Parcelable, with the Parcel constructor reading the two strings back in the same order that
 * writeToParcel writes them.
 */
package com.lorbetra.esignapp.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class EsitoErroreFirma implements Parcelable{

    private String pathFile;

    private String errore;

    public EsitoErroreFirma() {
    }

    public EsitoErroreFirma(String pathFile, String errore) {
        this.pathFile = pathFile;
        this.errore = errore;
    }

    public String getPathFile() {
        return pathFile;
    }

    public void setPathFile(String pathFile) {
        this.pathFile = pathFile;
    }

    public String getErrore() {
        return errore;
    }

    public void setErrore(String errore) {
        this.errore = errore;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the wire format: the Parcel constructor must read pathFile and
        // then errore, or the two values arrive swapped. A null string survives the round trip as
        // null.
        dest.writeString(this.pathFile);
        dest.writeString(this.errore);
    }

    protected EsitoErroreFirma(Parcel in) {
        this.pathFile = in.readString();
        this.errore = in.readString();
    }

    public static final Parcelable.Creator<EsitoErroreFirma> CREATOR = new Parcelable.Creator<EsitoErroreFirma>() {
        @Override
        public EsitoErroreFirma createFromParcel(Parcel source) {
            return new EsitoErroreFirma(source);
        }

        @Override
        public EsitoErroreFirma[] newArray(int size) {
            return new EsitoErroreFirma[size];
        }
    };
}
