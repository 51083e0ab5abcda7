/*
 * Builds and shows system notifications from FCM data messages. createVishFCMPayloadToDataSource
 * turns the string map into a display data source, isValidMessage checks the required fields and
 * the minimum app version, createNotification wraps the intent in a PendingIntent and builds the
 * notification, and fireNotification posts it. The channel factory and isNotificationEnabled
 * handle notification channels on Android 8.0 and later, where sound and importance come from the
 * channel rather than from each notification.
 */
package jp.co.valviro.bconnect.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Map;

import jp.co.calretec.expert.android.commons.utils.AioLog;
import jp.co.valviro.bconnect.R;
import jp.co.valviro.bconnect.application.BConnectApplication;
import jp.co.valviro.bconnect.fcm.data.DataPayloadType;
import jp.co.valviro.bconnect.fcm.data.IFcmDataPayLoad;
import jp.co.valviro.bconnect.fcm.data.VishNotificationDisplayDataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Notificationの作成と、FCMから得たデータの変換処理をここに集約しています。
 *
 */
@SuppressWarnings("PMD")
public class NotificationHelper {

    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";

    /**
     * 通知チャンネルの定義
     */
    @SuppressWarnings("JavaDoc")
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static NotificationChannel provideDefaultNotificationChannel(@NonNull final Context context) {
        // Only constructs the channel; it has no effect until it is passed to
        // NotificationManager.createNotificationChannel. Its ID comes from the same
        // default_notification_channel_id resource that isNotificationEnabled looks up.
        final String channelName = context.getString(R.string.default_channel_name);
        final String channelDescription = context.getString(R.string.default_channel_description);
        final String channelId = context.getString(R.string.default_notification_channel_id);

        //重要度を設定
        NotificationChannel channel = new NotificationChannel(channelId, channelName,
                NotificationManager.IMPORTANCE_DEFAULT);

        //説明文、サウンド、バイブをこの時点で登録
        channel.setDescription(channelDescription);
        channel.enableVibration(true);

        // android.resource URI for the raw resource renraku_push in this app's package; on Android
        // 8.0 and later this channel sound is used in place of the one set on each notification in
        // createNotification.
        Uri notifySound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                + "://" + BConnectApplication.getContext().getPackageName()
                + "/raw/renraku_push");
        channel.setSound(notifySound, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());

        return channel;
    }

    /**
     * Notification生成に必要なオブジェクトをBuilderを使って生成します。<br/>
     * @param context Context
     * @param dataSource FCMのペイロードで渡されたデータ情報
     * @param notificationId PendingIntentのリクエストコードとして使う通知ID
     * @return Notification
     */
    public static Notification createNotification(@NonNull Context context,
                                                  @NonNull final IFcmDataPayLoad dataSource,
                                                  final int notificationId) {
        // The data source supplies the target intent; on the FCM path isValidMessage has already
        // rejected a null one.
        Intent intent = dataSource.getActionIntent();
        //Activityをリセットするためのフラグ、タスクの最上位にあるアクティビティ以外を削除し、このタスクの最上位に置くことを意味する
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Apps targeting Android 12 must declare mutability, hence FLAG_IMMUTABLE.
        // FLAG_UPDATE_CURRENT only replaces extras when a request code is reused, and the ID from
        // each message avoids that.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                notificationId,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        // The channel ID and sound come from the data source, not from the default channel
        // resource.
        String channelId = dataSource.getChannelId();
        Uri defaultSoundUri = dataSource.getSoundDataUri();
        // From Android Oreo, notification sounds are set on notification channels - not on individual notifications.
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_statusbar)
                .setContentTitle(dataSource.getTitle())
                .setContentText(dataSource.getMessage())
                //通知をユーザーがクリックした時点でその通知をキャンセルするフラグ
                .setAutoCancel(true)
                //Androidの通知音 Oreo以降はチャンネルの設定が使われる
                .setSound(defaultSoundUri)
                //Intent指定
                .setContentIntent(pendingIntent)
                .build();
    }


    /**
     * {@link NotificationManager}を経由して、Notificationを表示します。
     * @param notificationId 通知ID
     * @param notification Notification
     */
    public static void fireNotification(final int notificationId,
                                        @NonNull final Notification notification) {
        //OSの通知システムを利用して
        NotificationManager notificationManager = (NotificationManager)
                BConnectApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        //Notificationを表示
        notificationManager.notify(/*ID of notification*/ notificationId, notification);
    }



    /**
     * FCMのペイロードはすべて文字列のMapとして送られてくるため、ここで表示用のデータソースに組み立て直す。<br/>
     * @param payload FCMパラメータ
     * @return IFcmDataPayLoadを実装したデータペイロード
     */
    public static IFcmDataPayLoad createVishFCMPayloadToDataSource(
            Map<String,String> payload) {
        // Each key is read with Map.get, so a missing key gives null; these nulls pass into the
        // data source, and isValidMessage rejects them later.
        String rawType = payload.get("type");
        String minAppVer = payload.get("minAppVer");
        String title = payload.get("title");
        String message = payload.get("message");
        String pageTitle = payload.get("page_title");
        String facilityId = payload.get("facility_id");
        String systemCode = payload.get("system_code");
        String url = payload.get("url");
        String sound = payload.get("sound");

        DataPayloadType dataPayloadType = DataPayloadType.getByValue(rawType);
        //上記の戻り値はNullもあるため、Nullの場合はDefaultとする
        dataPayloadType = (dataPayloadType == null ? DataPayloadType.Default: dataPayloadType);

        VishNotificationDisplayDataSource dataSource;
        // The Default case and any other value fall into the same branch, so every type builds a
        // VishNotificationDisplayDataSource from the same seven fields.
        switch (dataPayloadType) {
            case Default:
                // falls through
            default:
                dataSource = new VishNotificationDisplayDataSource(
                        title,
                        message,
                        pageTitle,
                        url,
                        facilityId,
                        systemCode,
                        sound
                );
                break;
        }
        // minAppVer is set after construction and may be null, which _isSupportedAppVersion treats
        // as having no minimum.
        dataSource.setMinAppVer(minAppVer);
        return dataSource;
    }


    /**
     * Notify機能がつかえるアプリのビルドバージョンかどうかをチェックします。
     * @param minAppVersionName FCMから送られてきた最小構成設定バージョン
     * @return true バージョンがそれ以上なのでnotify機能が使える / false 現在のバージョンが古いので使えない
     */
    public static boolean isSupportedAppVersion(final String minAppVersionName) {
        // Compares against the version name reported by BConnectApplication.
        String currentAppVersionName = BConnectApplication.getAppVerName();
        return _isSupportedAppVersion(minAppVersionName, currentAppVersionName);
    }

    /**
     * isSupportedAppVersion の内部実装用です。<br/>
     * @param compareMinAppVersionName 設定から取得してきたバージョン Disable -> null/empty/Not-has-right-format-version-string
     * @param installedVersionName ユーザーがインストールしたバージョン
     * @return バージョン較べた結果の可否
     */
    static boolean _isSupportedAppVersion(String compareMinAppVersionName,
                                          @NonNull String installedVersionName) {
        // Compares major, minor and patch numerically in that order and returns at the first part
        // that differs; parts that are not numbers count as 0. For example, a minimum of 1.10.0
        // against installed 1.9.5 ties on major, then 9 < 10 gives false, while against installed
        // 2.0.0 the major 2 > 1 gives true. A minimum that does not split into exactly three
        // parts, such as 1.2, is rejected.
        final int VER_DIGIT = 3;
        final String VER_DELIM = ".";

        //最小バージョンが指定されてないケースは問題ないのでそのまま許可
        if (StringUtils.isEmpty(compareMinAppVersionName)) {
            return true;
        }
        // Parts 0 to 2 are indexed directly, so the installed name is expected to have at least
        // three dot-separated parts.
        String[] installedVerString = StringUtils.split(installedVersionName,VER_DELIM);
        int installedMajorVer = NumberUtils.toInt(installedVerString[0],0);
        int installedMinorVer = NumberUtils.toInt(installedVerString[1],0);
        int installedPatchNum = NumberUtils.toInt(installedVerString[2],0);

        String[] reqVerString = StringUtils.split(compareMinAppVersionName,VER_DELIM);
        if (reqVerString.length != VER_DIGIT) {
            return false;
        }
        int reqMajorVer = NumberUtils.toInt(reqVerString[0],0);
        int reqMinorVer = NumberUtils.toInt(reqVerString[1],0);
        int reqPatchNum = NumberUtils.toInt(reqVerString[2],0);

        //いずれかの項目に一致した際に即返す前提のため、それがない最後の項目だけ少しだけ構成を変える
        if (installedMajorVer > reqMajorVer) {
            return true;
        } else if (installedMajorVer < reqMajorVer) {
            return false;
        }

        if (installedMinorVer > reqMinorVer) {
            return true;
        } else if (installedMinorVer < reqMinorVer) {
            return false;
        }
        // Equal patch numbers pass, so installed 1.2.3 meets a minimum of 1.2.3.
        return  installedPatchNum >= reqPatchNum;
    }

    /**
     * Notificationを表示するための必要情報が含まれているかテストします。
     * @param dataSource FCMにセットされていたカスタムパラメーター
     * @return 可否 T: 有効なデータセット F: 無効なデータセット
     */
    public static boolean isValidMessage(@NonNull IFcmDataPayLoad dataSource) {
        //必須項目のチェック
        if (dataSource.getDataPayloadType() == null
                || dataSource.getActionIntent() == null
                || StringUtils.isEmpty(dataSource.getTitle())
                || StringUtils.isEmpty(dataSource.getMessage())
                || StringUtils.isEmpty(dataSource.getUrl())
                || StringUtils.isEmpty(dataSource.getPageTitle())
                || StringUtils.isEmpty(dataSource.getChannelId())) {
            // Reached when any one required field is missing. The type and intent are only checked
            // for null, while the strings use StringUtils.isEmpty, so an empty string fails the
            // same way null does.
            AioLog.w("NotificationHelper", "missing required data payload.");
            return false;
        }
        //最小バージョンアプリを満たさないと表示されないためここでチェック
        if (!NotificationHelper.isSupportedAppVersion(dataSource.getMinAppVer())) {
            AioLog.i("NotificationHelper", "this device os version is not eligible for notify.");
            return false;
        }

        return true;
    }

    /**
     * 通知確認チェック<br/>
     *
     * @param context OsのAPI呼び出しのため、Activities context or ApplicationContext
     * @return アプリとして通知を受け取れるかどうかの判定 T: 可能設定 F: 不可能設定
     */
    public static boolean isNotificationEnabled(final @NonNull Context context) {
        // areNotificationsEnabled reflects the app-wide switch that the user can turn off in
        // system settings.
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        boolean isNotificationEnabled =  notificationManagerCompat.areNotificationsEnabled();

        //Oreo未満は通知チャンネルが無いため、アプリの通知設定のみで判定する
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return isNotificationEnabled;
        }else {
            //Notificationが有効な場合で、特定の通知チャンネルの重要度が0になっていないか確認する
            isNotificationEnabled = isNotificationEnabled &&
                    (notificationManagerCompat.getNotificationChannel(
                            context.getString(R.string.default_notification_channel_id)
                    ).getImportance() != NotificationManager.IMPORTANCE_NONE);
        }

        // On Android 8.0 and later the result is true only when the app switch is on and the
        // default channel's importance is not IMPORTANCE_NONE, meaning the user has not blocked
        // that channel; since && short-circuits, the channel is looked up only when the app switch
        // is on.
        return isNotificationEnabled;
    }


}
