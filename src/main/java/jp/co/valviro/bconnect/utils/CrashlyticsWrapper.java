/*
 * Static hooks for crash reporting, none of which has any effect, so callers need no initialize
 * call before logging and pay no cost.
 */
package jp.co.valviro.bconnect.utils;

import android.content.Context;

/**
 * Crashlytics用のラッパー。各メソッドは何もしない
 */
public class CrashlyticsWrapper
{
    public static final String LOG_TAG = "Crashlytics";

    public static void initialize(final Context context)
    {
    }

    public static void logException(final Throwable throwable)
    {
    }

    public static void logging(final String message)
    {
    }
    
    public static void refresh(){
    	
    }

}
