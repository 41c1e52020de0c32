/*
 * Holds the data for one time-stamp request: a TSA user name and password, a mark type, and a
 * single folder and file-name pair kept in a DeviceFileInfos. toString builds the JSON text of the
 * request from these fields. The Parcelable methods let the same four fields pass between Android
 * components. Writing and reading a parcel share one fixed field order, so a field added in one
 * place must be added in the other at the same position.
 */
package com.lorbetra.esignapp.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorbetra.esignapp.entity.DeviceFileInfos;

import org.json.JSONObject;

/**
 * {"tsaUsername":"<username>","tsaPassword":"<password>","tipoMarcaturaTemporale":"ARUBA","deviceFileInfos": [{"folder":"HELLOSIGN","fileName":"example.png"}]}
 */
public class DeviceTimeStamp implements Parcelable {

    private String tsaUsername;
    private String tsaPassword;
    private String tipoMarcaturaTemporale;
    private DeviceFileInfos deviceFileInfos;

    /**
     * Stores the references as given with no checks, so any argument may be null, but toString
     * needs deviceFileInfos to be set.
     */
    public DeviceTimeStamp(String tsaUsername, String tsaPassword, String tipoMarcaturaTemporale, DeviceFileInfos deviceFileInfos) {
        this.tsaUsername = tsaUsername;
        this.tsaPassword = tsaPassword;
        this.tipoMarcaturaTemporale = tipoMarcaturaTemporale;
        this.deviceFileInfos = deviceFileInfos;
    }

    public String getTsaUsername() {
        return tsaUsername;
    }

    public void setTsaUsername(String tsaUsername) {
        this.tsaUsername = tsaUsername;
    }

    public String getTsaPassword() {
        return tsaPassword;
    }

    public void setTsaPassword(String tsaPassword) {
        this.tsaPassword = tsaPassword;
    }

    public String getTipoMarcaturaTemporale() {
        return tipoMarcaturaTemporale;
    }

    public void setTipoMarcaturaTemporale(String tipoMarcaturaTemporale) {
        this.tipoMarcaturaTemporale = tipoMarcaturaTemporale;
    }

    public DeviceFileInfos getDeviceFileInfos() {
        return deviceFileInfos;
    }

    public void setDeviceFileInfos(DeviceFileInfos deviceFileInfos) {
        this.deviceFileInfos = deviceFileInfos;
    }

    /**
     * Always emits deviceFileInfos as a one-element array, so the single folder/fileName pair
     * becomes a list entry. Values are quoted and escaped as JSON strings, so a null field comes
     * out as the quoted text "null". deviceFileInfos must not be null here, or this throws
     * NullPointerException.
     */
    @Override
    public String toString() {
        return "{\"tsaUsername\":" + JSONObject.quote(String.valueOf(this.tsaUsername)) + ",\"tsaPassword\":" + JSONObject.quote(String.valueOf(this.tsaPassword)) + ",\"tipoMarcaturaTemporale\":" + JSONObject.quote(String.valueOf(this.tipoMarcaturaTemporale)) + "," +
                "\"deviceFileInfos\": [" +
                "{\"folder\":" + JSONObject.quote(String.valueOf(this.deviceFileInfos.getFolder())) + ",\"fileName\":" + JSONObject.quote(String.valueOf(this.deviceFileInfos.getFileName())) + "}]}";
    }

    /**
     * Zero tells Android that the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the three strings first and then the nested parcelable, passing the same flags on to
     * DeviceFileInfos.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(tsaUsername);
        parcel.writeString(tsaPassword);
        parcel.writeString(tipoMarcaturaTemporale);
        parcel.writeParcelable(deviceFileInfos, i);
    }

    /**
     * Reads in exactly the order writeToParcel wrote. The class loader of DeviceFileInfos is
     * needed to rebuild the nested object, and a null written there comes back as null.
     */
    protected DeviceTimeStamp(Parcel in) {
        tsaUsername = in.readString();
        tsaPassword = in.readString();
        tipoMarcaturaTemporale = in.readString();
        deviceFileInfos = in.readParcelable(DeviceFileInfos.class.getClassLoader());
    }

    /**
     * Android looks up this static field by name to rebuild instances from a parcel and to create
     * typed arrays of them.
     */
    public static final Creator<DeviceTimeStamp> CREATOR = new Creator<DeviceTimeStamp>() {
        @Override
        public DeviceTimeStamp createFromParcel(Parcel in) {
            return new DeviceTimeStamp(in);
        }

        @Override
        public DeviceTimeStamp[] newArray(int size) {
            return new DeviceTimeStamp[size];
        }
    };
}
