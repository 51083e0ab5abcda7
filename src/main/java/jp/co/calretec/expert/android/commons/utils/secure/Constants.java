/*
 * Holds the SharedPreferences key name under which SimpleEncrypt stores its encoded secret key.
 */
package jp.co.calretec.expert.android.commons.utils.secure;

public class Constants
{
  /**
   * SecretKeyをSharedPreferencesに保存する際のキー名
   * TODO アプリ開発者が必ず一意にする
   * */
  public static final String KEY_SECRET_KEY = "03-----ir40aertawe0ir";

}
