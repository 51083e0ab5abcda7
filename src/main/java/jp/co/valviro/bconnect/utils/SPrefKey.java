/*
 * Holds the preferences file name plus key strings grouped by area in nested interfaces, whose
 * fields are implicitly public, static and final.
 */
package jp.co.valviro.bconnect.utils;

/**
 * SharedPreferenceの設定における保存クラス
 *
 */
public class SPrefKey
{
	public static final String PREF_NAME = "BConnectPreference";

	public interface AppStartUp
	{
		String IS_AUTO_START_FACILITY_REGISTER_SCREEN =
				"cyvubinojkpl]aep_grllfq@240t9io;gbsbgtza";
	}

	public interface Messaging
	{
		String FIREBASE_MESSAGE_TOKEN = "bd[-w2swq9@iyi_7btnzt6uml";
	}
}
