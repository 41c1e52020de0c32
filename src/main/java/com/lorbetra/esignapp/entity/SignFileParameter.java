/*
 * Bundles a SignDataString, a WsCertString and a PIN into one Parcelable so the three can be
 * passed together. The two nested objects are written with writeParcelable and restored with
 * readParcelable, so each must itself be Parcelable, and both sides keep the order signDataString,
 * wsCertString, pin.
 */
package com.lorbetra.esignapp.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorbetra.esignapp.json.SignDataString;
import com.lorbetra.esignapp.json.WsCertString;

public class SignFileParameter implements Parcelable {

    private SignDataString signDataString;

    private WsCertString wsCertString;

    private String pin;

    public SignFileParameter(SignDataString signDataString, WsCertString wsCertString, String pin) {
        this.signDataString = signDataString;
        this.wsCertString = wsCertString;
        this.pin = pin;
    }

    public SignDataString getSignDataString() {
        return signDataString;
    }

    public void setSignDataString(SignDataString signDataString) {
        this.signDataString = signDataString;
    }

    public WsCertString getWsCertString() {
        return wsCertString;
    }

    public void setWsCertString(WsCertString wsCertString) {
        this.wsCertString = wsCertString;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records the concrete class name before the object's own data, which is
        // why the reader needs a class loader; a null field is written as a null marker and read
        // back as null.
        dest.writeParcelable(this.signDataString, flags);
        dest.writeParcelable(this.wsCertString, flags);
        dest.writeString(this.pin);
    }

    protected SignFileParameter(Parcel in) {
        // The class loader of each declared type is used to find the nested object's CREATOR and
        // build it.
        this.signDataString = in.readParcelable(SignDataString.class.getClassLoader());
        this.wsCertString = in.readParcelable(WsCertString.class.getClassLoader());
        this.pin = in.readString();
    }

    public static final Parcelable.Creator<SignFileParameter> CREATOR = new Parcelable.Creator<SignFileParameter>() {
        @Override
        public SignFileParameter createFromParcel(Parcel source) {
            return new SignFileParameter(source);
        }

        @Override
        public SignFileParameter[] newArray(int size) {
            return new SignFileParameter[size];
        }
    };
}
