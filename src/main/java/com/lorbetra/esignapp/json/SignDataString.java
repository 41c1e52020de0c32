/*
 * Carries the parameters of one signing request as plain strings. These are the source file and
 * its folder, the signature, envelope, mark, operation and option types, the TSA settings, a
 * rectangle given by x1, x2, y1 and y2, the page, location, reason and a node path. toString
 * renders them as a JSON array holding a single object, and the Parcelable methods move all
 * nineteen fields between Android components. Coordinates and page stay text, so no number parsing
 * or range check happens here.
 */
package com.lorbetra.esignapp.json;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class that represent string for Sign data.
 * {
 * "src" : "11PRES2S20210623144120_EXPORT_bb9d35c1212dbc5077d87fe02c76eb64330611c7.zip.P7M",
 * "srcFolder" : "HELLOSIGN",
 * "tipoFirma" : "PADES",
 * "tipoBusta" : "ENVELOPED",
 * "tipoMarcatura" : null,
 * "tipoOperazione" : "LOCAL",
 * "timestamp" : null,
 * "tsaUser" : null,
 * "tsaPolicy" : null,
 * "tsaPassword" : null,
 * "tipoOpzione" : "LOCAL",
 * "x1" : null,
 * "x2" : null,
 * "y1" : null,
 * "y2" : null,
 * "page" : "1",
 * "location" : "Example City",
 * "reason" : "Contratto di compravendita",
 * "nodepath" : "64103c70c0a84c5825564ccc176f1041a9b140c5"
 * }
 **/
public class SignDataString implements Parcelable {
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
    /**
     * The four coordinates are kept as text and may be null. They pass unchanged into the parcel
     * and into toString.
     */
    private String x1;
    private String x2;
    private String y1;
    private String y2;
    private String page;
    private String location;
    private String reason;
    private String nodepath;


    /**
     * {
     * "src" : "11PRES2S20210623144120_EXPORT_bb9d35c1212dbc5077d87fe02c76eb64330611c7.zip.P7M",
     * "srcFolder" : "HELLOSIGN",
     * "tipoFirma" : "PADES",
     * "tipoBusta" : "ENVELOPED",
     * "tipoMarcatura" : null,
     * "tipoOperazione" : "LOCAL",
     * "timestamp" : null,
     * "tsaUser" : null,
     * "tsaPolicy" : null,
     * "tsaPassword" : null,
     * "tipoOpzione" : "LOCAL",
     * "x1" : null,
     * "x2" : null,
     * "y1" : null,
     * "y2" : null,
     * "page" : "1",
     * "location" : "Example City",
     * "reason" : "Contratto di compravendita",
     * "nodepath" : "64103c70c0a84c5825564ccc176f1041a9b140c5"
     * }
     */

    public SignDataString(String src,
                          String srcFolder,
                          String tipoFirma,
                          String tipoBusta,
                          String tipoMarcatura,
                          String tipoOperazione,
                          String timestamp,
                          String tsaUser,
                          String tsaPolicy,
                          String tsaPassword,
                          String tipoOpzione,
                          String x1,
                          String x2,
                          String y1,
                          String y2,
                          String page,
                          String location,
                          String reason,
                          String nodepath) {
        // Arguments are taken by position in the same order as the fields and the JSON keys.
        // Because all nineteen are Strings, two swapped arguments still compile and only show up
        // as wrong values in the output.
        this.src = src;
        this.srcFolder = srcFolder;
        this.tipoFirma = tipoFirma;
        this.tipoBusta = tipoBusta;
        this.tipoMarcatura = tipoMarcatura;
        this.tipoOperazione = tipoOperazione;
        this.timestamp = timestamp;
        this.tsaUser = tsaUser;
        this.tsaPolicy = tsaPolicy;
        this.tsaPassword = tsaPassword;
        this.tipoOpzione = tipoOpzione;
        this.x1 = x1;
        this.x2 = x2;
        this.y1 = y1;
        this.y2 = y2;
        this.page = page;
        this.location = location;
        this.reason = reason;
        this.nodepath = nodepath;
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

    public String getX1() {
        return x1;
    }

    public void setX1(String x1) {
        this.x1 = x1;
    }

    public String getX2() {
        return x2;
    }

    public void setX2(String x2) {
        this.x2 = x2;
    }

    public String getY1() {
        return y1;
    }

    public void setY1(String y1) {
        this.y1 = y1;
    }

    public String getY2() {
        return y2;
    }

    public void setY2(String y2) {
        this.y2 = y2;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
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

    public String getNodepath() {
        return nodepath;
    }

    public void setNodepath(String nodepath) {
        this.nodepath = nodepath;
    }

    /**
     * Every value, null included, is placed between double quotes, so a null field is written as
     * the text "null" and the output never holds a JSON null. Values are concatenated as they
     * stand, with no escaping. The object is wrapped in square brackets, so the result is a
     * one-element array. For example, a page of 1 yields the member "page": "1" inside that
     * object.
     */
    @Override
    public String toString() {
        return "[{\"src\" : \"" + this.getSrc() +
                "\",\"srcFolder\" : \"" + this.getSrcFolder() +
                "\",\"tipoFirma\" : \"" + this.getTipoFirma() +
                "\",\"tipoBusta\" : \"" + this.getTipoBusta() +
                "\",\"tipoMarcatura\" : \"" + this.getTipoMarcatura() +
                "\",\"tipoOperazione\" : \"" + this.getTipoOperazione() +
                "\",\"timestamp\" : \"" + this.getTimestamp() +
                "\",\"tsaUser\" : \"" + this.getTsaUser() +
                "\",\"tsaPolicy\" : \"" + this.getTsaPolicy() +
                "\",\"tsaPassword\" : \"" + this.getTsaPassword() +
                "\",\"tipoOpzione\" : \"" + this.getTipoOpzione() +
                "\",\"x1\" : \"" + this.getX1() +
                "\",\"x2\" : \"" + this.getX2() +
                "\",\"y1\" : \"" + this.getY1() +
                "\",\"y2\" : \"" + this.getY2() +
                "\",\"page\": \"" + this.getPage() +
                "\",\"location\" : \"" + this.getLocation() +
                "\",\"reason\" : \"" + this.getReason() +
                "\",\"nodepath\" : \"" + this.getNodepath() +
                "\"}]";
    }

    /**
     * Zero tells Android that the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes each field as a string, nulls included, in the fixed order that the Parcel
     * constructor reads. Reordering only one side would shift every later value into the wrong
     * field, and the mismatch would go unreported because all fields are strings.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(src);
        dest.writeString(srcFolder);
        dest.writeString(tipoFirma);
        dest.writeString(tipoBusta);
        dest.writeString(tipoMarcatura);
        dest.writeString(tipoOperazione);
        dest.writeString(timestamp);
        dest.writeString(tsaUser);
        dest.writeString(tsaPolicy);
        dest.writeString(tsaPassword);
        dest.writeString(tipoOpzione);
        dest.writeString(x1);
        dest.writeString(x2);
        dest.writeString(y1);
        dest.writeString(y2);
        dest.writeString(page);
        dest.writeString(location);
        dest.writeString(reason);
        dest.writeString(nodepath);
    }

    /**
     * Reads the nineteen strings back in the exact order writeToParcel wrote them, so each value
     * lands in its own field.
     */
    protected SignDataString(Parcel in) {
        src = in.readString();
        srcFolder = in.readString();
        tipoFirma = in.readString();
        tipoBusta = in.readString();
        tipoMarcatura = in.readString();
        tipoOperazione = in.readString();
        timestamp = in.readString();
        tsaUser = in.readString();
        tsaPolicy = in.readString();
        tsaPassword = in.readString();
        tipoOpzione = in.readString();
        x1 = in.readString();
        x2 = in.readString();
        y1 = in.readString();
        y2 = in.readString();
        page = in.readString();
        location = in.readString();
        reason = in.readString();
        nodepath = in.readString();
    }

    /**
     * Android finds this static field by name to rebuild instances from a parcel and to allocate
     * typed arrays.
     */
    public static final Creator<SignDataString> CREATOR = new Creator<SignDataString>() {
        @Override
        public SignDataString createFromParcel(Parcel in) {
            return new SignDataString(in);
        }

        @Override
        public SignDataString[] newArray(int size) {
            return new SignDataString[size];
        }
    };
}
