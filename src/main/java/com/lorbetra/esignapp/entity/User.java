/*
 * Mutable object for one user row. The database helper fills it, and LoginActivity reads its flags
 * to decide whether to forward the user or fill the form. The password field holds the encrypted
 * form or, after Utils.decodePwdIfNecessary, the clear text.
 */
package com.lorbetra.esignapp.entity;

/**
 * User data matching the Users table. defaultCertif is the Cert row that certId points at, or
 * null when the user has chosen none.
 */
public class User {
    /**
     * 0 until set, as on a new User; LoginActivity reads a saved user back from the database to
     * get the real id.
     */
    private int id;
    private String username;
    /**
     * The same field holds encrypted or clear text at different times; SecurityManager.isEncoded
     * tells which.
     */
    private String password;
    /**
     * logged makes the login screen forward the user automatically; credentialSaved decides
     * whether the form is pre-filled after a logout.
     */
    private boolean logged;
    private boolean credentialSaved;
    private boolean push;
    private boolean clearDownloads;
    private Cert defaultCertif;

    public User() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isLogged() {
        return logged;
    }

    public void setLogged(boolean logged) {
        this.logged = logged;
    }

    public boolean isCredentialSaved() {
        return credentialSaved;
    }

    public void setCredentialSaved(boolean credentialSaved) {
        this.credentialSaved = credentialSaved;
    }

    public boolean isPush() {
        return push;
    }

    public void setPush(boolean push) {
        this.push = push;
    }

    public boolean isClearDownloads() {
        return clearDownloads;
    }

    public void setClearDownloads(boolean clearDownloads) {
        this.clearDownloads = clearDownloads;
    }

    public Cert getDefaultCertif() {
        return defaultCertif;
    }

    public void setDefaultCertif(Cert defaultCertif) {
        this.defaultCertif = defaultCertif;
    }
}
