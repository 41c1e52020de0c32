package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics kit (not served by any registry): nothing is sent anywhere.
 */
public class Crashlytics extends Kit {
}
