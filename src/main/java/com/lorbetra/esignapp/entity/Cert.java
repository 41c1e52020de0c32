/*
 * Holds one certificate record: the six values that the Cert table constants name, plus a
 * defaultChoice flag. It can be passed between Android components as a Parcelable. writeToParcel
 * and the Parcel constructor must list the fields in the same order and with the same types, or
 * every field after the first mismatch is read wrong.
 */
package com.lorbetra.esignapp.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Cert implements Parcelable {
    private int id;
    private String alias;
    private String actalisAlias;
    private String commonName;
    private String selectedUrl;
    private String userId;
    /**
     * Unlike the other fields, this one has no matching constant in DatabaseInfo's Cert section.
     */
    private boolean defaultChoice;

    public Cert(){

    }
    /**
     * Assigns through the setters, which only store the value, so any of the strings may be null.
     */
    public Cert(int id,String alias,String actalisAlias,String commonName,String selectedUrl, String userId, boolean defaultChoice){
        setId(id);
        setAlias(alias);
        setActalisAlias(actalisAlias);
        setCommonName(commonName);
        setSelectedUrl(selectedUrl);
        setUserId(userId);
        setDefaultChoice(defaultChoice);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public String getSelectedUrl() {
        return selectedUrl;
    }

    public void setSelectedUrl(String selectedUrl) {
        this.selectedUrl = selectedUrl;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isDefaultChoice() {
        return defaultChoice;
    }

    public void setDefaultChoice(boolean defaultChoice) {
        this.defaultChoice = defaultChoice;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.alias);
        dest.writeString(this.actalisAlias);
        dest.writeString(this.commonName);
        dest.writeString(this.selectedUrl);
        dest.writeString(this.userId);
        // The flag travels as one byte, 1 or 0. It is read back as true for any non-zero byte.
        dest.writeByte(this.defaultChoice ? (byte) 1 : (byte) 0);
    }

    protected Cert(Parcel in) {
        this.id = in.readInt();
        this.alias = in.readString();
        this.actalisAlias = in.readString();
        this.commonName = in.readString();
        this.selectedUrl = in.readString();
        this.userId = in.readString();
        this.defaultChoice = in.readByte() != 0;
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild Cert objects and arrays,
     * so it must keep that name and stay public.
     */
    public static final Parcelable.Creator<Cert> CREATOR = new Parcelable.Creator<Cert>() {
        @Override
        public Cert createFromParcel(Parcel source) {
            return new Cert(source);
        }

        @Override
        public Cert[] newArray(int size) {
            return new Cert[size];
        }
    };
}
