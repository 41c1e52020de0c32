package com.lorbetra.esignapp.host;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.lorbetra.esignapp.R;
import com.lorbetra.esignapp.Splashscreen;
import com.lorbetra.esignapp.host.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on the host, as a phone's user would: the launcher activity (Splashscreen), then
 * each activity it starts, writing a PNG of every screen shown. With a username and password it
 * types them into the login screen and presses the button. Not a *Test class: "mvn test" skips it;
 * RunApp runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    private File schermate;
    private int numero;

    @Test
    public void avvia() throws Exception {
        schermate = new File(System.getProperty("esignapp.schermate", "target/screens"));
        Backend.avvia(new File(System.getProperty("esignapp.dati", "target/backend")));
        Telefono.prepara();

        Activity attivita = Robolectric.buildActivity(Splashscreen.class).setup().get();
        mostra(attivita);
        String username = System.getProperty("esignapp.username", "");
        username = username.isEmpty() ? null : username;
        String password = System.getProperty("esignapp.password");
        while ((attivita = prossima(attivita)) != null) {
            Telefono.concediPermessi(attivita);
            Telefono.attendi(() -> true, 1000);
            mostra(attivita);
            if (attivita.findViewById(R.id.loginButton) != null && attivita.isFinishing() == false && username != null) {
                ((EditText) attivita.findViewById(R.id.username)).setText(username);
                ((EditText) attivita.findViewById(R.id.password)).setText(password);
                attivita.findViewById(R.id.loginButton).performClick();
                username = null;
            }
        }
    }

    /** The activity that the app starts next, started as the system would, or null. */
    private Activity prossima(Activity corrente) throws Exception {
        Intent[] prossimo = new Intent[1];
        try {
            Telefono.attendi(() -> {
                prossimo[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                // the system's permission dialog: the user allows
                if (prossimo[0] != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(prossimo[0].getAction())) {
                    Telefono.concediPermessi(corrente);
                    prossimo[0] = null;
                }
                return prossimo[0] != null;
            }, 15000);
        } catch (AssertionError nessuna) {
            return null;
        }
        if (prossimo[0].getComponent() == null) {
            System.out.println("l'app chiede al sistema: " + prossimo[0]);
            return null;
        }
        Class<? extends Activity> classe = Class.forName(prossimo[0].getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(classe, prossimo[0]).setup().get();
    }

    private void mostra(Activity attivita) throws Exception {
        numero++;
        File file = Telefono.schermata(attivita, new File(schermate, String.format("%02d-%s.png", numero, attivita.getClass().getSimpleName())));
        System.out.println("schermata: " + file.getAbsolutePath());
    }
}
