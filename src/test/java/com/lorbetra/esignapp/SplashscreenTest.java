package com.lorbetra.esignapp;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import com.lorbetra.esignapp.host.Telefono;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J1: the start. */
@RunWith(RobolectricTestRunner.class)
public class SplashscreenTest {

    private Context context;

    @Before
    public void telefono() {
        Telefono.prepara();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void loSplashApreIlLoginConIlRegistrationId() {
        Robolectric.buildActivity(Splashscreen.class).setup();
        Intent[] prossimo = new Intent[1];
        Telefono.attendi(() -> (prossimo[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000);

        assertEquals(LoginActivity.class.getName(), prossimo[0].getComponent().getClassName());
        assertNotNull(prossimo[0].getStringExtra("registrationId"));
    }

    @Test
    public void unSecondoVaiAvantiNonApreUnAltroLogin() throws Exception {
        Splashscreen splash = Robolectric.buildActivity(Splashscreen.class).setup().get();
        Telefono.attendi(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null, 10000);

        java.lang.reflect.Field handler = Splashscreen.class.getDeclaredField("mHandler");
        handler.setAccessible(true);
        ((android.os.Handler) handler.get(splash)).sendEmptyMessage(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void senzaBloccoSchermoSicuroUnDialogBloccaLApp() {
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(false);
        Robolectric.buildActivity(Splashscreen.class).setup();
        Telefono.attendi(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.enable_lock_message), shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
