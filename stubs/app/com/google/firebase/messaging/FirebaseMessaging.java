// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: issues one random token per process
// (this install, as far as the app can tell) and hands it back as an already completed Task.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static FirebaseMessaging sInstance;

    private String mToken;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging();
        }
        return sInstance;
    }

    /** The token is made on the first call and kept; later calls return the same one. */
    public synchronized Task<String> getToken() {
        if (mToken == null) {
            mToken = "fcm-" + UUID.randomUUID();
        }
        return Tasks.forResult(mToken);
    }
}
