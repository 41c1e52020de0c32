/*
 * Plain record of an id, a log text, a long time value and a document id, made Parcelable so it
 * can travel in Intents or Bundles; writeToParcel and the Parcel constructor must list the four
 * fields in the same order and types.
 */
package com.lorbetra.esignapp.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Firma implements Parcelable {

    private int id;

    private String log;

    private long time;

    private int documentId;

    public Firma(int id, String log, long time, int documentId, int portal) {
        setId(id);
        setLog(log);
        setTime(time);
        setDocumentId(documentId);
    }

    /**
     * Leaves id, time and documentId at 0 and log at null until the setters run.
     */
    public Firma() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getDocumentId() {
        return documentId;
    }

    public void setDocumentId(int documentId) {
        this.documentId = documentId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The int, String, long, int sequence is the parcel layout, so changing a type or the
        // order here without the same change below shifts every later read.
        dest.writeInt(this.id);
        dest.writeString(this.log);
        dest.writeLong(this.time);
        dest.writeInt(this.documentId);
    }

    protected Firma(Parcel in) {
        this.id = in.readInt();
        this.log = in.readString();
        this.time = in.readLong();
        this.documentId = in.readInt();
    }

    public static final Creator<Firma> CREATOR = new Creator<Firma>() {
        @Override
        public Firma createFromParcel(Parcel source) {
            return new Firma(source);
        }

        @Override
        public Firma[] newArray(int size) {
            return new Firma[size];
        }
    };
}
