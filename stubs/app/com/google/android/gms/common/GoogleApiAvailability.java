// Stand-in for Google Play services' GoogleApiAvailability (play-services-base): reports whether
// the Play services package is installed on this device and builds a plain dialog when it is not.
// ConnectionResult comes from the served play-services-basement library.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class GoogleApiAvailability {

    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private static GoogleApiAvailability sInstance;

    private GoogleApiAvailability() {
    }

    public static synchronized GoogleApiAvailability getInstance() {
        if (sInstance == null) {
            sInstance = new GoogleApiAvailability();
        }
        return sInstance;
    }

    /** SUCCESS when the Play services package is installed, otherwise SERVICE_MISSING. */
    public int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    /** Missing, outdated or disabled Play services can be fixed by the user from the store. */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /** A dialog explaining the error; its positive button opens the store page for result. */
    public Dialog getErrorDialog(final Activity activity, int errorCode, final int requestCode) {
        String message = errorCode == ConnectionResult.SERVICE_MISSING
                ? "This app needs Google Play services, which is missing from this device."
                : "Google Play services is not available (error " + errorCode + ").";
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage(message)
                .setPositiveButton("Get Google Play services", (dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + PLAY_SERVICES_PACKAGE));
                    try {
                        activity.startActivityForResult(intent, requestCode);
                    } catch (ActivityNotFoundException e) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
