/*
 * Groups a list of per-file signing parameters with shared credentials (pin, password, userId,
 * commonName) in one Parcelable. getSignDataString turns each list entry into a JSON object with
 * the same thirteen keys that SignFileManagerParameters.getSignDataString emits, and returns them
 * as one JSON array string. The credentials are not put into that JSON and travel only through the
 * parcel.
 */
package com.lorbetra.esignapp.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiSignFileManagerParameters implements Parcelable {

    /**
     * Must be set through setListaParametri before getSignDataString is called, because the
     * default constructor leaves it null and the for-each loop would then throw
     * NullPointerException.
     */
    private ArrayList<SignFileManagerParameters> listaParametri;

    private String pin;

    private String password;

    private String userId;

    private String commonName;

    public MultiSignFileManagerParameters() {

    }

    /**
     * For example, a list with two entries yields "[{...},{...}]", with one object per entry in
     * list order, and an empty list yields "[]".
     */
    public String getSignDataString(){

        JSONArray resultArray = new JSONArray();
        JSONObject obj;
        String result = "";

            for (SignFileManagerParameters param : this.listaParametri){
                obj = new JSONObject();
                // A getter that returns null makes JSONObject.put drop that key, so the key is
                // absent from the object rather than written as null.
                try {
                    obj.put("src", param.getSrc());
                    obj.put("srcFolder", param.getSrcFolder());
                    obj.put("tipoFirma", param.getTipoFirma());
                    obj.put("tipoBusta", param.getTipoBusta());
                    obj.put("tipoMarcatura", param.getTipoMarcatura());
                    obj.put("tipoOperazione", param.getTipoOperazione());
                    obj.put("timestamp", param.getTimestamp());
                    obj.put("tsaUser", param.getTsaUser());
                    obj.put("tsaPolicy", param.getTsaPolicy());
                    obj.put("tsaPassword", param.getTsaPassword());
                    obj.put("tipoOpzione", param.getTipoOpzione());
                    obj.put("location", param.getLocation());
                    obj.put("reason", param.getReason());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                resultArray.put(obj);
            }

            result = resultArray.toString();


        return result;

    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public ArrayList<SignFileManagerParameters> getListaParametri() {
        return listaParametri;
    }

    public void setListaParametri(ArrayList<SignFileManagerParameters> listaParametri) {
        this.listaParametri = listaParametri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList writes a count and then each entry through its own writeToParcel; a null
        // list is written as a marker that createTypedArrayList turns back into null.
        dest.writeTypedList(this.listaParametri);
        dest.writeString(this.pin);
        dest.writeString(this.password);
        dest.writeString(this.userId);
        dest.writeString(this.commonName);
    }

    protected MultiSignFileManagerParameters(Parcel in) {
        this.listaParametri = in.createTypedArrayList(SignFileManagerParameters.CREATOR);
        this.pin = in.readString();
        this.password = in.readString();
        this.userId = in.readString();
        this.commonName = in.readString();
    }

    public static final Creator<MultiSignFileManagerParameters> CREATOR = new Creator<MultiSignFileManagerParameters>() {
        @Override
        public MultiSignFileManagerParameters createFromParcel(Parcel source) {
            return new MultiSignFileManagerParameters(source);
        }

        @Override
        public MultiSignFileManagerParameters[] newArray(int size) {
            return new MultiSignFileManagerParameters[size];
        }
    };
}
