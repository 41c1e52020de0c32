/*
 * Holds one certificate entry as four strings: alias, actalisAlias, commonName and value. It can
 * be passed between Android components as a Parcelable or written out as a JSON object by
 * toString.
 */
package com.lorbetra.esignapp.json;

import android.os.Parcel;
import android.os.Parcelable;

public class WsCertString implements Parcelable {
    private String alias;
    private String actalisAlias;
    private String commonName;
    private String value;

    public WsCertString(String alias, String actalisAlias, String commonName, String value) {
        this.alias = alias;
        this.actalisAlias = actalisAlias;
        this.commonName = commonName;
        this.value = value;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getActalisAlias() {
        return actalisAlias;
    }

    public void setActalisAlias(String actalisAlias) {
        this.actalisAlias = actalisAlias;
    }

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order of the four writes must match the order of the reads in the Parcel constructor
     * below.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(alias);
        dest.writeString(actalisAlias);
        dest.writeString(commonName);
        dest.writeString(value);
    }

    protected WsCertString(Parcel in) {
        alias = in.readString();
        actalisAlias = in.readString();
        commonName = in.readString();
        value = in.readString();
    }

    /**
     * Android finds this static field by name to rebuild instances from a parcel.
     */
    public static final Creator<WsCertString> CREATOR = new Creator<WsCertString>() {
        @Override
        public WsCertString createFromParcel(Parcel in) {
            return new WsCertString(in);
        }

        @Override
        public WsCertString[] newArray(int size) {
            return new WsCertString[size];
        }
    };

    /**
     * Maps actalisAlias to the key actalis_alias and commonName to common_name, while alias and
     * value keep their own names. Each value is placed in quotes as it stands, with no escaping,
     * so a null field is written as the quoted text "null".
     */
    @Override
    public String toString() {
        return "{\"alias\": \""+this.getAlias()+"\"," +
                "\"actalis_alias\": \""+this.getActalisAlias()+"\"," +
                "\"common_name\": \""+this.getCommonName()+"\"," +
                "\"value\": \""+this.getValue()+"\"" +
                "}";
    }
}
