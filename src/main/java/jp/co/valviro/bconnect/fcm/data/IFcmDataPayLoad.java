package jp.co.valviro.bconnect.fcm.data;

import android.content.Intent;
import android.net.Uri;

import java.io.Serializable;

import jp.co.valviro.bconnect.architecture.domain.data_container.ITypeSafeDataContainer;

/**
 * アプリ用のFcmから送付されるデータのペイロードを表すデータソースのインタフェース
 *
 */
public interface IFcmDataPayLoad extends Serializable, ITypeSafeDataContainer {

    /**
     * FCM Notification ストアやLocal Notificationのペイロードとして送付されてきたデータ種別を取得する
     *
     * @return データ種別
     */
    DataPayloadType getDataPayloadType();

    /**
     * 利用の必要な最低アプリバージョンを取得する
     * @return nullの場合にはバージョン表記はなし
     */
    String getMinAppVer();

    /**
     * FCM Notification ストアやLocal Notificationのペイロードとして送付されてきたデータから通知に使うタイトルを取得する
     *
     * @return プッシュ通知のタイトル
     */
    String getTitle();

    /**
     * FCM Notification ストアやLocal Notificationのペイロードとして送付されてきたデータから通知に使うメッセージを取得する
     *
     * @return プッシュ通知のメッセージ部
     */
    String getMessage();

    /**
     * FCM Notification ストアやLocal Notificationのペイロードとして送付されてきたデータから通知に使うページ名称を取得する
     *
     * @return プッシュ通知のページ名称
     */
    String getPageTitle();

    /**
     * FCM Notification/Local Notificationのペイロードとして送付されてきたデータから通知に使うURLを取得する
     *
     * @return プッシュ通知のURL
     */
    String getUrl();

    /**
     * FCM Notification/Local Notificationのペイロードとして送付されてきたデータから通知に利用される施設IDを取得する
     *
     * @return プッシュ通知の施設ID
     */
    String getFacilityId();

    /**
     * FCM Notification/Local Notificationのペイロードとして送付されてきたデータから通知に利用されるシステムユースコードを取得する
     *
     * @return プッシュ通知のシステムユースコード
     */
    String getSystemUseCode();

    /**
     * FCM Notification/Local Notificationのペイロードとして送付されてきたデータから通知時に使用する音声データを取得する
     *
     * @return 通知時に再生させるべき音声ファイルのUri
     */
    Uri getSoundDataUri();

    /**
     * FCM Notification/Local Notificationのペイロードとして送付されてきたデータからNotificationで利用するためのChennelIdを取得する
     *
     * @return ペイロードからNotificationで使うChannelIdを取得する
     */
    String getChannelId();

    /**
     * FCM Notification/Local Notification通知発生時にLEDライトを点灯させる場合のLED色を指定する
     * @return LEDを点灯させる場合はLED色を指定する
     */
    int getLedLightColor();

    /**
     * 通知から遷移させるためのActionIntentを取得する
     * @return ペイロードから組み立てたActionIntent
     */
    Intent getActionIntent();
}
