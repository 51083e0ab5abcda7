/*
 * Opens the private preferences file named by SPrefKey.PREF_NAME through the application context.
 * getEditor returns a fresh Editor on each call, and its changes take effect only after apply or
 * commit.
 */
package jp.co.valviro.bconnect.utils;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.valviro.bconnect.application.BConnectApplication;

public class SPrefUtils
{
	/**
	 * final fixes only the array reference, so any caller can still change its elements.
	 */
	public static final int[] VALUE = {
			80,76,65,67,69,72,
			79,76,68,69,82};

	public static SharedPreferences getSPref(){
		return BConnectApplication.getContext().getSharedPreferences(SPrefKey.PREF_NAME,
				Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor getEditor(){
		return getSPref().edit();
	}

}
