package com.lorbetra.esignapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.lorbetra.esignapp.database.DatabaseHelper;
import com.lorbetra.esignapp.interfaces.AutoLoginComunicator;
import com.lorbetra.esignapp.security.RootingDetection;
import com.lorbetra.esignapp.services.FirebaseIDService;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Splash screen: waits for the Firebase registration id, then posts a go-ahead message that either
 * blocks on a disabled lock screen or opens LoginActivity with that id.
 */
public class Splashscreen extends AppCompatActivity {

    private static final String TAG = "Splashscreen";

    /**
     * The go-ahead message is delivered MAX_WAIT_INTERVAL after mStartTime. The handler then
     * proceeds if the database is ready, or if at least this many milliseconds have elapsed.
     */
    private static final long MIN_WAIT_INTERVAL = 1000;
    private static final long MAX_WAIT_INTERVAL = 3000;
    private static final int GO_AHEAD_WHAT = 1;

    /**
     * Request code for auto Google Play Services error resolution.
     */
    protected static final int REQUEST_CODE_RESOLUTION = 1;

    private GoogleApiClient mGoogleApiClient;
    private boolean mIsInResolution;
    private GoogleApiAvailability apiAvailability;
    private FirebaseIDService firebaseIDService;
    public static String firebaseRegistrationId;
    private UiHandler mHandler;
    /**
     * -1 means "not set yet". Only the first registration callback sets it, so later callbacks
     * reuse the same deadline.
     */
    private long mStartTime = -1;
    /**
     * Set just before goAhead(), so a later go-ahead message does not run it again.
     */
    private boolean mIsDone;

    /**
     * Static, so it is shared by every Splashscreen instance and outlives them. The shown code
     * never resets it once it is true.
     */
    private static boolean finish_populate = false;

    private final GoogleApiClient.ConnectionCallbacks mConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle connectionHint) {
            Log.i(TAG, "GoogleApiClient connected");
        }

        @Override
        public void onConnectionSuspended(int cause) {
            Log.i(TAG, "GoogleApiClient connection suspended");
            retryConnecting();
        }
    };

    private final GoogleApiClient.OnConnectionFailedListener mOnConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Log.i(TAG, "GoogleApiClient connection failed: " + result.toString());
            // Without a resolution, show the Play Services error dialog and reconnect when the
            // user cancels it.
            if (!result.hasResolution()) {
                // Show the error dialog and try again once it is dismissed
                apiAvailability.getErrorDialog(Splashscreen.this, result.getErrorCode(), 0,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                retryConnecting();
                            }
                        }).show();
                return;
            }
            // Prevents a second resolution activity from starting while one is pending.
            // retryConnecting() clears the flag.
            if (mIsInResolution) {
                return;
            }
            mIsInResolution = true;
            try {
                result.startResolutionForResult(Splashscreen.this, REQUEST_CODE_RESOLUTION);
            } catch (IntentSender.SendIntentException e) {
                Log.e(TAG, "Exception while starting resolution activity", e);
                retryConnecting();
            }
        }
    };

    /**
     * Skips connect() while a connection attempt is already running, so calls are not duplicated.
     */
    private void retryConnecting() {
        mIsInResolution = false;
        if (!mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Crashlytics is set up before the layout, so failures in the rest of onCreate are
        // reported.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_splashscreen);

        // Created before the listener is registered, because the callback posts to it.
        mHandler = new UiHandler(this);

        AutoLoginComunicator listener = new AutoLoginComunicator() {

            @Override
            public void isReadyToStart(String result) {
                firebaseRegistrationId = result;

                Log.d(TAG, "isReadyToStart(): firebaseRegistrationId: " + firebaseRegistrationId);

                // OK, registration id received, we shall start now!
                if ((mStartTime == -1)) {
                    mStartTime = SystemClock.uptimeMillis();
                }

                // sendMessageAtTime uses the uptimeMillis clock. For example, mStartTime 10000
                // delivers the message at 13000.
                Message msg = mHandler.obtainMessage(GO_AHEAD_WHAT);
                mHandler.sendMessageAtTime(msg, mStartTime + MAX_WAIT_INTERVAL);
            }
        };
        // Navigation is started only from this listener. If no id is delivered, the splash stays
        // on screen.
        new FirebaseIDService(listener).getRegistrationId(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // mkdir creates only the last path component, and this check repeats on every onStart.
        File folder = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/");
        if (!folder.exists()) {
            folder.mkdir();
            Log.d(TAG, "directory FirmaDigitaleContoso creata");
        }
        // A new task runs on every onStart.
        new PopulateDatabase().execute("");
        Log.d(TAG, "onStart() ");
    }

    public static boolean isFinish_populate() {
        return finish_populate;
    }

    public void setFinish_populate(boolean finish_populate) {
        Splashscreen.finish_populate = finish_populate;
    }

    /**
     * Builds the DatabaseHelper off the UI thread. onPostExecute runs on the UI thread and sets
     * the flag the handler reads.
     */
    private class PopulateDatabase extends AsyncTask<String, Object, Object> {
        DatabaseHelper db = null;

        @Override
        protected Cursor doInBackground(String... params) {

            db = new DatabaseHelper(Splashscreen.this);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            setFinish_populate(true);
        }
    }


    /**
     * Ends the whole process, not only this activity.
     */
    public void quit() {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    private void goAhead() {
        // The check is skipped only in DEBUG builds.
        if (RootingDetection.isLockScreenDisabled(Splashscreen.this) && !BuildConfig.DEBUG) {
            AlertDialog.Builder builder = new AlertDialog.Builder(Splashscreen.this);
            builder.setTitle(getString(R.string.attenzione_msg));
            builder.setMessage(getString(R.string.enable_lock_message));
            // Not cancelable, so the only way out is the OK button, which quits.
            builder.setCancelable(false);
            builder.setIcon(R.mipmap.exclamation_point);
            builder.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                final DialogInterface dialog,
                                final int which) {
                            dialog.cancel();
                            quit();
                        }
                    }
            );
            builder.create().show();

        } else {
            Log.d("SplashActivity", " goAhead()");
            Intent intent = new Intent(Splashscreen.this, LoginActivity.class);
            intent.putExtra("registrationId", firebaseRegistrationId);
            startActivity(intent);

            // Removed from the back stack, so pressing back from login does not return here.
            finish();
        }
    }

    /**
     * Static, with a weak reference, so the delayed message does not keep a destroyed activity
     * alive.
     */
    private static class UiHandler extends Handler {
        private WeakReference<Splashscreen> mActivityRef;

        UiHandler(Splashscreen activity) {
            mActivityRef = new WeakReference<Splashscreen>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Splashscreen activity = mActivityRef.get();
            // The activity was collected before delivery, so the message is dropped.
            if (activity == null) {
                Log.d(TAG, "Reference to NoLeakSplashActivity lost!");
                return;
            }

            if (msg.what == GO_AHEAD_WHAT) {
                // Check how long we've been running for
                long elapsedTime = SystemClock.uptimeMillis() - activity.mStartTime;

                // Go on once the database is populated, or after the minimum
                // length of time if we haven't gone on yet
                if ((isFinish_populate() || (elapsedTime >= MIN_WAIT_INTERVAL)) && !activity.mIsDone) {
                    activity.mIsDone = true;

                    activity.goAhead();
                }
            }
        }
    }

}
