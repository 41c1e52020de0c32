/*
 * Immutable holder of the values for registering the device for push notifications. Everything is
 * fixed by the constructor and only read afterwards, so a changed setting needs a new instance.
 */
package com.lorbetra.esignapp.entity;

/**
 * Parametri della registrazione del dispositivo per le notifiche push: push vale "ENABLE" o
 * "DISABLE".
 */
public class PushManagerParameters {
    private final String registrationId;
    private final String osType;
    private final String osVersion;
    private final String language;
    private final String appVersion;
    /**
     * A string holding "ENABLE" or "DISABLE", not a boolean.
     */
    private final String push;

    /**
     * The arguments are stored as given, with no checks or defaults, so a null passes straight
     * through to its getter.
     */
    public PushManagerParameters(String registrationId, String osType, String osVersion, String language, String appVersion, String push) {
        this.registrationId = registrationId;
        this.osType = osType;
        this.osVersion = osVersion;
        this.language = language;
        this.appVersion = appVersion;
        this.push = push;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public String getOsType() {
        return osType;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getLanguage() {
        return language;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getPush() {
        return push;
    }
}
