/*
 * Reports whether any installed activity can handle the given intent, using the application's
 * PackageManager.
 */
package jp.co.valviro.bconnect.utils;

import android.content.Intent;

import java.util.List;

import jp.co.valviro.bconnect.application.BConnectApplication;

public class InstalledApplicationUtils
{
    public static boolean isApplicationInstalled(final Intent intent)
    {
        // Flags 0 applies no extra match filter; the result is true as soon as one activity
        // resolves the intent.
        final List<?> activities = BConnectApplication.getContext().getApplicationContext().getPackageManager()
                .queryIntentActivities(intent, 0);
        return activities.size() > 0;
    }
}
