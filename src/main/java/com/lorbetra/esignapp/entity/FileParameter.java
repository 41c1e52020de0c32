/*
 * Plain holder of the values for a remote verification request; every field starts null until its
 * setter is called.
 */
package com.lorbetra.esignapp.entity;

/**
 * Parametri della verifica remota: il file, la sua cartella sul server e, facoltativa, la data
 * di verifica in millisecondi (inviata come verifyDate).
 */
public class FileParameter {
    private String fileName;
    private String folder;
    /**
     * Milliseconds written as text; it stays null when no verification date is given.
     */
    private String verifyData;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getVerifyData() {
        return verifyData;
    }

    public void setVerifyData(String verifyData) {
        this.verifyData = verifyData;
    }
}
