/*
 * Carries a server folder and file name between Android components through Parcelable.
 * writeToParcel writes folder and then fileName, and the Parcel constructor reads them in the same
 * order, so the two must always change together.
 */
package com.lorbetra.esignapp.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Cartella e nome di un file sul server, per la marcatura temporale.
 */
public class DeviceFileInfos implements Parcelable {
    private String folder;
    private String fileName;

    public DeviceFileInfos() {
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.folder);
        dest.writeString(this.fileName);
    }

    /**
     * Reads the fields in the order writeToParcel wrote them; a null string goes through the
     * parcel as null.
     */
    protected DeviceFileInfos(Parcel in) {
        this.folder = in.readString();
        this.fileName = in.readString();
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances, and arrays of them, from a
     * Parcel.
     */
    public static final Parcelable.Creator<DeviceFileInfos> CREATOR = new Parcelable.Creator<DeviceFileInfos>() {
        @Override
        public DeviceFileInfos createFromParcel(Parcel source) {
            return new DeviceFileInfos(source);
        }

        @Override
        public DeviceFileInfos[] newArray(int size) {
            return new DeviceFileInfos[size];
        }
    };
}
