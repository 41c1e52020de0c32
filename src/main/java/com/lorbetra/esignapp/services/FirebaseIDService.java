/*
 * Fetches the Firebase registration token synchronously and reports it to the
 * AutoLoginComunicator. Errors during initialisation or token retrieval are logged and leave the
 * token null, so each getRegistrationId call reaches isReadyToStart exactly once, whatever
 * happens.
 */
package com.lorbetra.esignapp.services;

import android.content.Context;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lorbetra.esignapp.interfaces.AutoLoginComunicator;

/**
 * Recupera il registration id di Firebase e lo passa al listener, una volta sola: anche quando
 * l'id non si ottiene (null), altrimenti lo splash non termina.
 */
public class FirebaseIDService {

    private static final String TAG = FirebaseIDService.class.getSimpleName();
    private final AutoLoginComunicator listener;

    public FirebaseIDService(AutoLoginComunicator listener) {
        this.listener = listener;
    }

    public void getRegistrationId(Context context) {
        String registrationId = null;
        try {
            FirebaseApp.initializeApp(context);
            // getToken can return null when no token is ready yet, and the listener then receives
            // null.
            registrationId = FirebaseInstanceId.getInstance().getToken();
        } catch (Exception e) {
            Log.e(TAG, "getRegistrationId(): " + e.getMessage());
        }
        Log.d(TAG, "getRegistrationId(): recuperato: " + (registrationId != null));
        listener.isReadyToStart(registrationId);
    }
}
