/*
 * Declares the HTTP header names used for common requests and one method that implementers use to
 * build the shared OkHttp Headers set. The constants are implicitly public static final, so
 * callers and implementers can use them by name.
 */
package jp.co.calretec.expert.android.commons.utils.network;

import okhttp3.Headers;

/**
 * 統一されたHeaderの値を生成する
 */
public interface IUniformedHeaderValueGettable
{
  /**
   * User-Agent
   */
  public static final String USER_AGENT_KEY = "User-Agent";

  /**
   * Content-Type
   */
  final static String CONTENT_TYPE_KEY = "Content-Type";

  static final String HEADER_KEY_AD_ID = "X-Val-Ad-Key";

  static final String HEADER_KEY_LOG_ACCESS_KEY = "X-Val-Log-Access-Key";

  static final String HEADER_KEY_APP_NAME = "X-Val-App-Name";

  static final String HEADER_KEY_APP_VERSION = "X-Val-App-Version";

  static final String HEADER_KEY_DEVICE_NAME = "X-Val-Device-Name";

  static final String HEADER_KEY_OS_VERSION = "X-Val-OS-Version";

  static final String HEADER_KEY_CHARGE_STATE = "X-Val-Charge-State";

  /**
   * 共通アクセスを行うHttpHeaderを取得する
   */
  public Headers createHeader();
}
