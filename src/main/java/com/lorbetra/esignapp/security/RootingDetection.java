/*
 * Checks whether the device has a secure lock screen by asking the system KeyguardManager.
 */
package com.lorbetra.esignapp.security;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * Controlli sulla sicurezza del dispositivo.
 */
public class RootingDetection {

    /**
     * True quando il dispositivo non ha un blocco schermo sicuro (PIN, sequenza o password).
     */
    public static boolean isLockScreenDisabled(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing KeyguardManager counts as not secured, so the method returns true.
        return keyguardManager == null || !keyguardManager.isKeyguardSecure();
    }
}
