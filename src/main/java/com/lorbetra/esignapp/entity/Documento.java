/*
 * Holds one document as the app shows and stores it: name, path, size and modification time, plus
 * the flags firmato, marcato, verificato, remoto, cestinato and selected. It can be built empty,
 * from a File on disk, or from stored values, and it crosses Android component boundaries as a
 * Parcelable. cliccable and esitoFirmaRemota have no Documents column constant in DatabaseInfo.
 */
package com.lorbetra.esignapp.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class Documento implements Parcelable {
    private int id;
    private String nameDocument;
    private String pathDocument;
    private String mimeType;
    private boolean googleCloudDocument;
    private long sizeDocument;
    private long dataUltimaModifica;
    private boolean firmato;
    private boolean marcato;
    private String tipoFirma;
    private boolean remoto;
    private boolean verificato;
    private boolean cestinato;
    /**
     * Kept as an int, while Cert keeps its userId as a String.
     */
    private int userId;
    private boolean selected;
    private boolean cliccable;
    private String esitoFirmaRemota;

    /**
     * The flags set here already default to false in Java; only cliccable actually changes, to
     * true. id, size and time stay 0, and the strings stay null.
     */
    public Documento() {
        this.setCestinato(false);
        this.setRemoto(false);
        this.setVerificato(false);
        this.setGoogleCloudDocument(false);
        this.setFirmato(false);
        this.setMarcato(false);
        this.setSelected(false);
        this.setCliccable(true);
    }

    /**
     * Reads path, name, size and time from the file once, at construction. For a file that does
     * not exist, File.length and File.lastModified return 0, so size and date become 0 without an
     * error. lastModified is in milliseconds since the epoch. mimeType, tipoFirma and id are left
     * unset.
     */
    public Documento(File inputFile) {
        this.setPathDocument(inputFile.getAbsolutePath());
        this.setDataUltimaModifica(inputFile.lastModified());
        this.setNameDocument(inputFile.getName());
        this.setSizeDocument(inputFile.length());
        this.setCestinato(false);
        this.setRemoto(false);
        this.setVerificato(false);
        this.setGoogleCloudDocument(false);
        this.setFirmato(false);
        this.setMarcato(false);
        this.setSelected(false);
        this.setCliccable(true);
    }

    /**
     * Takes its values in a different order from the fields (verificato before tipoFirma, marcato
     * after remoto), so callers must follow this parameter list exactly. dataUltimaModifica,
     * mimeType and esitoFirmaRemota are not taken and stay 0 or null, and cliccable is always set
     * to true.
     */
    public Documento(int id, String nameDocument, String pathDocument, boolean googleCloudDocument, long sizeDocument, boolean firmato,boolean verificato,String tipoFirma,boolean remoto, boolean marcato, boolean cestinato, boolean selected, int userId) {
        this.nameDocument = nameDocument;
        this.pathDocument = pathDocument;
        this.googleCloudDocument = googleCloudDocument;
        this.sizeDocument = sizeDocument;
        this.firmato = firmato;
        this.verificato = verificato;
        this.tipoFirma = tipoFirma;
        this.remoto = remoto;
        this.marcato = marcato;
        this.cestinato = cestinato;
        this.id = id;
        this.selected = selected;
        this.userId = userId;
        this.setCliccable(true);
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public long getDataUltimaModifica() {
        return dataUltimaModifica;
    }

    public void setDataUltimaModifica(long dataUltimaModifica) {
        this.dataUltimaModifica = dataUltimaModifica;
    }

    public String getNameDocument() {
        return nameDocument;
    }

    public void setNameDocument(String nameDocument) {
        this.nameDocument = nameDocument;
    }

    public String getPathDocument() {
        return pathDocument;
    }

    public void setPathDocument(String pathDocument) {
        this.pathDocument = pathDocument;
    }

    public boolean isGoogleCloudDocument() {
        return googleCloudDocument;
    }

    public void setGoogleCloudDocument(boolean googleCloudDocument) {
        this.googleCloudDocument = googleCloudDocument;
    }

    public long getSizeDocument() {
        return sizeDocument;
    }

    public void setSizeDocument(long sizeDocument) {
        this.sizeDocument = sizeDocument;
    }

    public boolean isFirmato(){
        return firmato;
    }

    public void setFirmato(boolean firmato) {
        this.firmato = firmato;
    }

    public boolean isVerificato() {
        return verificato;
    }

    public void setVerificato(boolean verificato) {
        this.verificato = verificato;
    }

    public String getTipoFirma() {
        return tipoFirma;
    }

    public void setTipoFirma(String tipoFirma) {
        this.tipoFirma = tipoFirma;
    }

    public boolean isRemoto() {
        return remoto;
    }

    public void setRemoto(boolean remoto) {
        this.remoto = remoto;
    }

    public boolean isMarcato() {
        return marcato;
    }

    public void setMarcato(boolean marcato) {
        this.marcato = marcato;
    }

    public boolean isCestinato() {
        return cestinato;
    }

    public void setCestinato(boolean cestinato) {
        this.cestinato = cestinato;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isCliccable() {
        return cliccable;
    }

    public void setCliccable(boolean cliccable) {
        this.cliccable = cliccable;
    }

    public String getEsitoFirmaRemota() {
        return esitoFirmaRemota;
    }

    public void setEsitoFirmaRemota(String esitoFirmaRemota) {
        this.esitoFirmaRemota = esitoFirmaRemota;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order differs from both the field order and the Documents column order: marcato
     * comes before verificato, and dataUltimaModifica comes after cestinato. The Parcel
     * constructor reads in exactly this order, so any change must be made in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.nameDocument);
        dest.writeString(this.pathDocument);
        dest.writeByte(this.googleCloudDocument ? (byte) 1 : (byte) 0);
        dest.writeLong(this.sizeDocument);
        dest.writeByte(this.firmato ? (byte) 1 : (byte) 0);
        dest.writeByte(this.marcato ? (byte) 1 : (byte) 0);
        dest.writeByte(this.verificato ? (byte) 1 : (byte) 0);
        dest.writeString(this.tipoFirma);
        dest.writeByte(this.remoto ? (byte) 1 : (byte) 0);
        dest.writeByte(this.cestinato ? (byte) 1 : (byte) 0);
        dest.writeLong(this.dataUltimaModifica);
        dest.writeString(this.mimeType);
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
        // cliccable is carried in the parcel even though it is not among the Documents columns, so
        // a rebuilt object keeps its value.
        dest.writeByte(this.cliccable ? (byte) 1 : (byte) 0);
        dest.writeInt(this.userId);
        dest.writeString(this.esitoFirmaRemota);
    }

    protected Documento(Parcel in) {
        this.id = in.readInt();
        this.nameDocument = in.readString();
        this.pathDocument = in.readString();
        this.googleCloudDocument = in.readByte() != 0;
        this.sizeDocument = in.readLong();
        this.firmato = in.readByte() != 0;
        this.marcato = in.readByte() != 0;
        this.verificato = in.readByte() != 0;
        this.tipoFirma = in.readString();
        this.remoto = in.readByte() != 0;
        this.cestinato = in.readByte() != 0;
        this.dataUltimaModifica = in.readLong();
        this.mimeType = in.readString();
        this.selected = in.readByte() != 0;
        this.cliccable = in.readByte() != 0;
        this.userId = in.readInt();
        this.esitoFirmaRemota = in.readString();
    }

    /**
     * Android requires this field under this exact name to recreate Documento objects, and arrays
     * of them, from a parcel.
     */
    public static final Parcelable.Creator<Documento> CREATOR = new Parcelable.Creator<Documento>() {
        @Override
        public Documento createFromParcel(Parcel source) {
            return new Documento(source);
        }

        @Override
        public Documento[] newArray(int size) {
            return new Documento[size];
        }
    };
}
