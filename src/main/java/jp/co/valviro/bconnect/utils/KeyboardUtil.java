/*
 * Hides the soft keyboard through InputMethodManager in three ways: through the activity's focused
 * view, or through the window token of a given view or view group.
 */
package jp.co.valviro.bconnect.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import jp.co.valviro.bconnect.application.BConnectApplication;

public class KeyboardUtil
{
    public static void hideKeyboard(Activity activity)
    {
        InputMethodManager inputMethodManager= (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With nothing focused there is no window token to use, so nothing is hidden.
        if(view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboard(ViewGroup viewGroup)
    {
        // Uses the application context's service, so no activity is needed.
        InputMethodManager inputMethodManager = (InputMethodManager) BConnectApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves a keyboard shown with SHOW_FORCED in place. The view then
        // requests focus, which changes nothing if it is not focusable.
        inputMethodManager.hideSoftInputFromWindow(viewGroup.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        viewGroup.requestFocus();
    }

    public static void hideKeyboard(View view)
    {
        InputMethodManager inputMethodManager = (InputMethodManager) BConnectApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        view.requestFocus();
    }
}
