package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Fabric (not served by any registry; its crash-report service cannot be had): it
 * records the kits it is started with and reports nothing anywhere.
 */
public class Fabric {

    private static Fabric singleton;
    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            // The kits are only kept in a list, and none of them is started, unlike in Fabric.
            singleton = new Fabric(Arrays.asList(kits));
            Log.d("Fabric", "stand-in avviato con " + kits.length + " kit");
        }
        return singleton;
    }

    public List<Kit> getKits() {
        return kits;
    }
}
