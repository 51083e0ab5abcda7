/*
 * Maps network IOExceptions to user messages by runtime type: timeouts to the timeout message,
 * unknown hosts to the no-connection message, anything else to a generic processing error.
 * getNetworkErrorMsg returns the string resource for a caller to show, while
 * showNetworkErrorSnackbar applies the same mapping and displays it, adding a settings shortcut
 * for the unknown-host case.
 */
package jp.co.valviro.bconnect.network.app_layer;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.StringRes;

import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import jp.co.valviro.bconnect.R;
import jp.co.valviro.bconnect.application.BConnectApplication;
import jp.co.valviro.bconnect.view.AioSnackbarWrapper;

/**
 * ネットワーク通信エラーを共通の基準で解釈するユーティリティモジュール
 *
 */
public class NetworkErrorUtil {
  /**
   * エラーメッセージリソースを取得する
   * @param err 対象となる例外の情報
   * @return エラーメッセージリソース
   */
  public static @StringRes int getNetworkErrorMsg(IOException err) {
    if (err instanceof SocketTimeoutException) {
      return R.string.err_msg_timeout;
    } else if (err instanceof UnknownHostException) {
      return R.string.err_msg_no_connected;
    } else {
      return R.string.err_msg_unknown_error_in_processing;
    }
  }

  /**
   * エラーの種類に応じてSnackbarを表示する
   * @param snackbarAnchor Snackbarを表示させるView
   * @param throwable 例外の情報
   */
  public static void showNetworkErrorSnackbar(View snackbarAnchor, IOException throwable) {
    if (throwable instanceof SocketTimeoutException) {
      AioSnackbarWrapper.show(snackbarAnchor, AioSnackbarWrapper.Type.Caution, R.string.err_msg_timeout, Snackbar.LENGTH_LONG);
    } else if (throwable instanceof UnknownHostException) {
      // Built through the Builder instead of show() because the settings action must be attached
      // before the Snackbar is shown.
      Snackbar snackbar = new AioSnackbarWrapper.Builder(snackbarAnchor, AioSnackbarWrapper.Type.Caution, R.string.err_msg_no_connected, Snackbar.LENGTH_LONG).build();
      snackbar.setAction(R.string.word_configuration, v -> {
            Intent i = new Intent(Settings.ACTION_SETTINGS);
            Context context = BConnectApplication.getContext();
            // The activity is started from the application context rather than an Activity, and
            // Android requires FLAG_ACTIVITY_NEW_TASK in that case.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
          });
      snackbar.show();
    } else {
      AioSnackbarWrapper.show(snackbarAnchor, AioSnackbarWrapper.Type.Error, R.string.err_msg_unknown_error_in_processing, Snackbar.LENGTH_LONG);
    }
  }

  /**
   * APIのコール失敗時にSnackbarでエラーを表示する
   * @param snackbarAnchor Snackbarを表示させるView
   * @param tr 例外の情報
   */
  public static void handlingRailmapArchiveDownloadError(View snackbarAnchor,Throwable tr) {
      // Shows the generic processing-error message whatever throwable is passed, as the last
      // branch of showNetworkErrorSnackbar does.
      AioSnackbarWrapper.show(snackbarAnchor, AioSnackbarWrapper.Type.Error, R.string.err_msg_unknown_error_in_processing, Snackbar.LENGTH_LONG);
  }
}
