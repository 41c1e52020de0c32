/*
 * Collects TSA credentials, a timestamp type and a list of folder and file-name pairs. It renders
 * them as one JSON string, or moves them between Android components as a Parcelable. The list
 * starts empty; it can be filled through getListaParametri or replaced with setListaParametri
 * before getDeviceTimeStamp is called.
 */
package com.lorbetra.esignapp.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTimeStamp implements Parcelable {
    private String tsaUsername;
    private String tsaPassword;
    private String tipoMarcaturaTemporale;
    private ArrayList<DeviceFileInfos> listaParametri;

    public DeviceTimeStamp(){
        this.listaParametri = new ArrayList<>();
    }

    /**
     * With one list entry this builds
     * {"tsaUsername":…,"tsaPassword":…,"tipoMarcaturaTemporale":…,"deviceFileInfos":[{"folder":…,"fileName":…}]}.
     * An empty list still yields "deviceFileInfos":[]. org.json drops a key whose value is null,
     * so an unset username or type is absent from the output rather than null.
     */
    public String getDeviceTimeStamp(){
        JSONObject deviceTimeStampJson = new JSONObject();
        try {
            deviceTimeStampJson.put("tsaUsername", getTsaUsername());
            deviceTimeStampJson.put("tsaPassword", getTsaPassword());
            deviceTimeStampJson.put("tipoMarcaturaTemporale", getTipoMarcaturaTemporale());
            JSONArray deviceFileInfosJsonArray = new JSONArray();
            for( DeviceFileInfos deviceFileInfos : listaParametri) {
                JSONObject deviceFileInfosJson = new JSONObject();
                deviceFileInfosJson.put("folder", deviceFileInfos.getFolder());
                deviceFileInfosJson.put("fileName", deviceFileInfos.getFileName());
                deviceFileInfosJsonArray.put(deviceFileInfosJson);
            }
            deviceTimeStampJson.put("deviceFileInfos", deviceFileInfosJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceTimeStampJson.toString();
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

    public ArrayList<DeviceFileInfos> getListaParametri() {
        return listaParametri;
    }

    public void setListaParametri(ArrayList<DeviceFileInfos> listaParametri) {
        this.listaParametri = listaParametri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.tsaUsername);
        dest.writeString(this.tsaPassword);
        dest.writeString(this.tipoMarcaturaTemporale);
        // Paired with createTypedArrayList in the Parcel constructor. A null list is written as
        // null and read back as null, not as an empty list.
        dest.writeTypedList(this.listaParametri);
    }

    protected DeviceTimeStamp(Parcel in) {
        this.tsaUsername = in.readString();
        this.tsaPassword = in.readString();
        this.tipoMarcaturaTemporale = in.readString();
        this.listaParametri = in.createTypedArrayList(DeviceFileInfos.CREATOR);
    }

    public static final Parcelable.Creator<DeviceTimeStamp> CREATOR = new Parcelable.Creator<DeviceTimeStamp>() {
        @Override
        public DeviceTimeStamp createFromParcel(Parcel source) {
            return new DeviceTimeStamp(source);
        }

        @Override
        public DeviceTimeStamp[] newArray(int size) {
            return new DeviceTimeStamp[size];
        }
    };
}
