package com.lorbetra.esignapp.host;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part (Robolectric stands in for the phone): what a real device has and the app does
 * not set itself, and what its user does outside the app's screens.
 */
public final class Telefono {

    /** The device's ANDROID_ID. */
    public static final String ANDROID_ID = "5f3a9c2e7b1d4a60";

    private static ShadowActivity.PermissionsRequest ultimaRisposta;

    private Telefono() {
    }

    /**
     * A phone as its user has it: an ANDROID_ID and a secure lock screen. The app's AsyncTasks do
     * their background work as soon as they are started, on the starting thread, so that every run
     * takes the same path (their results still come back through the main looper).
     */
    public static void prepara() {
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();
        // Every run gets this same ANDROID_ID, where a real device reports a 64-bit hex value that
        // differs from one device to another.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Fixed to true here, where on a real phone isKeyguardSecure reports whether the user set
        // a PIN, pattern or password.
        shadowOf(keyguard).setIsKeyguardSecure(true);
    }

    /**
     * Lets the main looper run, and the app's background threads work, until the condition holds.
     */
    public static void attendi(BooleanSupplier condizione, long timeoutMs) {
        long fine = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // the app's clock moves on with the real one, so its timers fire
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condizione.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > fine) {
                throw new AssertionError("condizione non raggiunta in " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The user answers "Allow" to the permission dialog the activity asked for, if any.
     */
    public static boolean concediPermessi(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest richiesta = shadow.getLastRequestedPermission();
        if (richiesta == null || richiesta == ultimaRisposta) {
            return false;
        }
        ultimaRisposta = richiesta;
        shadowOf(activity.getApplication()).grantPermissions(richiesta.requestedPermissions);
        int[] esiti = new int[richiesta.requestedPermissions.length];
        java.util.Arrays.fill(esiti, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(richiesta.requestCode, richiesta.requestedPermissions, esiti);
        return true;
    }

    /**
     * Draws what the activity's window shows into a PNG.
     */
    public static File schermata(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (FileOutputStream os = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)) {
                throw new IllegalStateException("PNG encoding failed");
            }
        }
        return file;
    }
}
