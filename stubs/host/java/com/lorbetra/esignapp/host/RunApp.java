package com.lorbetra.esignapp.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app on the host: runs AppLauncher under Robolectric.
 * Argument: the folder for the PNGs. With the system properties esignapp.username and
 * esignapp.password the user types them into the login screen.
 */
public final class RunApp {
    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("esignapp.schermate", args[0]);
        }
        Result r = new JUnitCore().run(AppLauncher.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
