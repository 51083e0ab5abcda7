/*
 * Payload whose notification tap opens NotificationActionViaActivity: getActionIntent builds an
 * explicit Intent from the application context and, through importing, attaches this payload under
 * the shared extra key. The constructor passes every field to the base and sets the type to
 * Default.
 */
package jp.co.valviro.bconnect.fcm.data;

import android.content.Intent;

import jp.co.valviro.bconnect.application.BConnectApplication;
import jp.co.valviro.bconnect.architecture.ui.views.activity.NotificationActionViaActivity;

/**
 * アプリ専用スキーマに準拠した通知用ペイロード
 *
 */
public class VishNotificationDisplayDataSource extends AbsFcmDataPayLoad {

  private static final long serialVersionUID = -3470151866747518840L;

  public VishNotificationDisplayDataSource(String title, String message, String pageTitle, String url, String facilityId, String systemUseCode, String sound) {
    super(title, message, pageTitle, url, facilityId, systemUseCode, sound);

    this.mDataPayloadType = DataPayloadType.Default;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Intent getActionIntent() {
    Intent intent = new Intent(BConnectApplication.getContext(), NotificationActionViaActivity.class);
    importing(intent);
    return intent;
  }
}
