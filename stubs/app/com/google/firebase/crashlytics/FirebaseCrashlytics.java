// Stand-in for Firebase Crashlytics: custom keys are kept in memory and written to
// android.util.Log, and recorded exceptions are logged together with the current keys.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";

    private static FirebaseCrashlytics sInstance;

    private final Map<String, String> mKeys = new LinkedHashMap<>();

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseCrashlytics();
        }
        return sInstance;
    }

    public synchronized void setCustomKey(String key, String value) {
        mKeys.put(key, value);
        Log.i(TAG, "key " + key + "=" + value);
    }

    public synchronized void recordException(Throwable throwable) {
        Log.e(TAG, "exception, keys " + mKeys, throwable);
    }
}
