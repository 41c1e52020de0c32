/*
 * Carries the options for signing one file as strings: source path and folder, the signature,
 * envelope, marking, operation and option kinds, a timestamp flag, TSA credentials and policy, and
 * a location and reason. The default constructor gives every field a starting value, the setters
 * override them, and getSignDataString serialises them into a JSON object whose keys match the
 * field names. The same thirteen fields cross process boundaries through writeToParcel and the
 * Parcel constructor, which must share one order.
 */
package com.lorbetra.esignapp.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class SignFileManagerParameters implements Parcelable {
    
    private String src;
    
    private String srcFolder;
    
    private String tipoFirma;
    
    private String tipoBusta;
    
    private String tipoMarcatura;
    
    private String tipoOperazione;
    
    private String timestamp;
    
    private String tsaUser;
    
    private String tsaPolicy;
    
    private String tsaPassword;
    
    private String tipoOpzione;
    
    private String location;
    
    private String reason;

    /**
     * Every field starts non-null, so a fresh instance serialises to a JSON object with all
     * thirteen keys present; the kind fields take the numeric-string defaults shown, and the path
     * and TSA fields start empty.
     */
    public SignFileManagerParameters() {
        src = "";
        srcFolder = "";
        tipoFirma = "1";
        tipoBusta = "1";
        tipoMarcatura = "2";
        tipoOperazione = "1";
        // timestamp is a string, not a boolean, and it is copied into the JSON as the text "false"
        // or as whatever setTimestamp received.
        timestamp = "false";
        tsaUser = "";
        tsaPolicy = "";
        tsaPassword = "";
        tipoOpzione = "0";
        location = "provaLocation";
        reason = "provaReason";
    }
    
    /**
     * Returns the object as a compact JSON string, for example
     * {"src":"","srcFolder":"","tipoFirma":"1",...} for default values; a field set to null is
     * left out because JSONObject.put removes the key for a null value.
     */
    public String getSignDataString() {

        String result = "";
        JSONObject obj = new JSONObject();
        try {
            obj.put("src", this.src);
            obj.put("srcFolder", this.srcFolder);
            obj.put("tipoFirma", this.tipoFirma);
            obj.put("tipoBusta", this.tipoBusta);
            obj.put("tipoMarcatura", this.tipoMarcatura);
            obj.put("tipoOperazione", this.tipoOperazione);
            obj.put("timestamp", this.timestamp);
            obj.put("tsaUser", this.tsaUser);
            obj.put("tsaPolicy", this.tsaPolicy);
            obj.put("tsaPassword", this.tsaPassword);
            obj.put("tipoOpzione", this.tipoOpzione);
            obj.put("location", this.location);
            obj.put("reason", this.reason);
        } catch (JSONException e) {
            e.printStackTrace();
            return result;
        }

        result = obj.toString();

        return result;

    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getSrcFolder() {
        return srcFolder;
    }

    public void setSrcFolder(String srcFolder) {
        this.srcFolder = srcFolder;
    }

    public String getTipoFirma() {
        return tipoFirma;
    }

    public void setTipoFirma(String tipoFirma) {
        this.tipoFirma = tipoFirma;
    }

    public String getTipoBusta() {
        return tipoBusta;
    }

    public void setTipoBusta(String tipoBusta) {
        this.tipoBusta = tipoBusta;
    }

    public String getTipoMarcatura() {
        return tipoMarcatura;
    }

    public void setTipoMarcatura(String tipoMarcatura) {
        this.tipoMarcatura = tipoMarcatura;
    }

    public String getTipoOperazione() {
        return tipoOperazione;
    }

    public void setTipoOperazione(String tipoOperazione) {
        this.tipoOperazione = tipoOperazione;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTsaUser() {
        return tsaUser;
    }

    public void setTsaUser(String tsaUser) {
        this.tsaUser = tsaUser;
    }

    public String getTsaPolicy() {
        return tsaPolicy;
    }

    public void setTsaPolicy(String tsaPolicy) {
        this.tsaPolicy = tsaPolicy;
    }

    public String getTsaPassword() {
        return tsaPassword;
    }

    public void setTsaPassword(String tsaPassword) {
        this.tsaPassword = tsaPassword;
    }

    public String getTipoOpzione() {
        return tipoOpzione;
    }

    public void setTipoOpzione(String tipoOpzione) {
        this.tipoOpzione = tipoOpzione;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Thirteen writeString calls in field order; the Parcel constructor reads them back in
        // exactly this order, so a new field must be inserted at the same position in both.
        dest.writeString(this.src);
        dest.writeString(this.srcFolder);
        dest.writeString(this.tipoFirma);
        dest.writeString(this.tipoBusta);
        dest.writeString(this.tipoMarcatura);
        dest.writeString(this.tipoOperazione);
        dest.writeString(this.timestamp);
        dest.writeString(this.tsaUser);
        dest.writeString(this.tsaPolicy);
        dest.writeString(this.tsaPassword);
        dest.writeString(this.tipoOpzione);
        dest.writeString(this.location);
        dest.writeString(this.reason);
    }

    /**
     * A null string written by writeString comes back as null here, so the non-null defaults of
     * the no-arg constructor do not apply to instances built from a parcel.
     */
    protected SignFileManagerParameters(Parcel in) {
        this.src = in.readString();
        this.srcFolder = in.readString();
        this.tipoFirma = in.readString();
        this.tipoBusta = in.readString();
        this.tipoMarcatura = in.readString();
        this.tipoOperazione = in.readString();
        this.timestamp = in.readString();
        this.tsaUser = in.readString();
        this.tsaPolicy = in.readString();
        this.tsaPassword = in.readString();
        this.tipoOpzione = in.readString();
        this.location = in.readString();
        this.reason = in.readString();
    }

    /**
     * Used by the Parcel constructor of MultiSignFileManagerParameters, through
     * createTypedArrayList, to rebuild its list entries.
     */
    public static final Parcelable.Creator<SignFileManagerParameters> CREATOR = new Parcelable.Creator<SignFileManagerParameters>() {
        @Override
        public SignFileManagerParameters createFromParcel(Parcel source) {
            return new SignFileManagerParameters(source);
        }

        @Override
        public SignFileManagerParameters[] newArray(int size) {
            return new SignFileManagerParameters[size];
        }
    };
}
