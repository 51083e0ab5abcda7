/*
 * Receives FCM token updates and data messages. A new token, whether pushed to onNewToken or found
 * by the background fetch in getToken, is cached in a static field and saved to shared
 * preferences; then every facility's token-registered flag is cleared, the token is sent for all
 * facilities, and the flags are set again only on success. Incoming data messages become a payload
 * object that NotificationHelper validates, builds and posts. The token and subscription are
 * static, so all instances and static callers share them.
 */
package jp.co.valviro.bconnect.fcm;

import android.app.Notification;
import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.reactivex.disposables.Disposable;

import java.util.Map;

import jp.co.calretec.expert.android.commons.utils.AioLog;
import jp.co.valviro.bconnect.architecture.di.FacilityDependencyInjector;
import jp.co.valviro.bconnect.architecture.domain.usecase.DeviceTokenRegisterUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.DiagnosisUseCase;
import jp.co.valviro.bconnect.architecture.repository.DiagnosisFacilityDataSource;
import jp.co.valviro.bconnect.architecture.repository.LoggedInFacilityLocalDataSource;
import jp.co.valviro.bconnect.fcm.data.IFcmDataPayLoad;
import jp.co.valviro.bconnect.utils.AioRxJavaErrorHandler;
import jp.co.valviro.bconnect.utils.SPrefUtils;

import org.apache.commons.lang3.StringUtils;

public class BConnectFirebaseMessagingService extends FirebaseMessagingService {

    private static final String LOG_TAG = "BConnect/FCM/MessagingService";

    /**
     * Process-wide copy of the latest token; null until refreshToken sets it or getToken loads it
     * from preferences.
     */
    private static String mToken;

    /**
     * Holds only the latest upload subscription; each upload overwrites it, and onDestroy disposes
     * it.
     */
    private static Disposable mDisposable;

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        refreshToken(token);

    }

    /**
     * Returns at once with the cached or stored token while asking FirebaseMessaging for the
     * current one in the background; the listener calls refreshToken only when the fetch succeeds
     * and its result differs from the cache, so an unchanged token is not sent again. If either
     * DiagnosisUseCase check fails, it returns an empty string and fetches nothing.
     */
    public static String getToken() {
        DiagnosisUseCase diagnosisUseCase = DiagnosisUseCase.getInstance(
                LoggedInFacilityLocalDataSource.getInstance(), DiagnosisFacilityDataSource.getInstance());

        if (diagnosisUseCase.enableGooglePlayService() && diagnosisUseCase.enableOSSetting()) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    if (!task.isSuccessful() ||
                            (mToken != null && mToken.equals(task.getResult()))) {
                        return;
                    }
                    refreshToken(task.getResult());
                }
            });
            // Preferences are read only while the cache is empty, so the stored value serves until
            // a fetch or onNewToken fills the cache.
            if (StringUtils.isEmpty(mToken)) {
                mToken = SPrefUtils.getSPref().getString("bd[-w2swq9@iyi_7btnzt6uml",
                        null);
            }
            AioLog.d(LOG_TAG, "getToken");
            return mToken;
        }
        return "";
    }

    /**
     * Caches the token, saves it unless it is empty, then blocks until all facility flags are
     * cleared before starting the upload. Because the flags are cleared first, a failed upload
     * leaves every facility marked unregistered. Any exception thrown in these steps is logged and
     * swallowed.
     */
    private static void refreshToken(@NonNull final String token) {
        mToken = token;
        if (!StringUtils.isEmpty(token)) {
            SPrefUtils.getEditor().putString(
                    "bd[-w2swq9@iyi_7btnzt6uml", token).apply();
        }

        AioLog.d(LOG_TAG, "Refreshed token");

        DeviceTokenRegisterUseCase useCase;
        try {
            useCase = DeviceTokenRegisterUseCase.getInstance(
                    FacilityDependencyInjector.provideFacilityDataSource());
            //送信前にすべての施設のトークン登録フラグをOFFにする
            useCase.disableAllTokenRegisteredFlag().blockingAwait();
            sendRegistrationToServer(token);
        } catch (Exception e) {
            AioLog.e(LOG_TAG, () -> "Error", e);
        }
    }

    /**
     * 端末のトークンを全施設分APIサーバーに送信し、送信後に各施設のトークン登録フラグを更新します。<br/>
     * @param token トークン
     */
    private static void sendRegistrationToServer(@NonNull String token) {
         DeviceTokenRegisterUseCase useCase =
                 DeviceTokenRegisterUseCase.getInstance(FacilityDependencyInjector.provideFacilityDataSource());
         // The flag update is chained with andThen, so it runs only after the registration for all
         // facilities completes; an error at either stage goes to the error callback and is only
         // logged.
         mDisposable = useCase.registerAllFacilitiesTokenToApiServer(token)
                 .andThen(useCase.updateTokenRegisteredFlagsOfAllFacilities()).subscribe(()-> {
             AioLog.i(LOG_TAG, "send fcm device token succeeded.");
         }, e-> {
             AioLog.e(LOG_TAG, "send fcm device token failed.",
                     AioRxJavaErrorHandler.extractNestedThrowable(e));

         });
    }

    /**
     * A message with any data entries goes to sendNotification and returns; a notification-only
     * message is just logged, and no notification is built for it here.
     */
    @Override
    public void onMessageReceived(@NonNull final RemoteMessage remoteMessage) {
        try {
            AioLog.d(LOG_TAG, "From: " + remoteMessage.getFrom());

            if (remoteMessage.getData().size() > 0) {
                AioLog.d(LOG_TAG, "Message data payload: " + remoteMessage.getData());
                sendNotification(getApplicationContext(), remoteMessage.getData());
                return;
            }

            if (remoteMessage.getNotification() != null) {
                AioLog.d(LOG_TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            }

            AioLog.w(LOG_TAG, "could not receive to the handlable message.");
        } catch (Exception e) {
            AioLog.e(LOG_TAG, () -> "Error", e);
        }
    }


    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param payload payload
     */
    public static void sendNotification(Context context, Map<String, String> payload) {

        //引き渡されたデータはカスタムパラメータだが、Remoteの構成上すべてMapでくるため、
        //Mapからはすべて型情報なし文字列で入ってくる可能性があるので必要やチェックと同時にここで型変換を行う。
        //受け取ったデータの正当性を検査し、あとで反映するために一つのオブジェクトにまとめる。
        IFcmDataPayLoad dataSource = NotificationHelper.createVishFCMPayloadToDataSource(payload);
        if (!NotificationHelper.isValidMessage(dataSource)) {
            AioLog.i(LOG_TAG, "this message is invalid.");
            return;
        }
        // The uptime in milliseconds, cast to int, serves as both the notification ID and the
        // PendingIntent request code, so messages arriving at different moments get separate
        // entries; for example, uptime 5000000 gives ID 5000000.
        int notificationId = (int) SystemClock.uptimeMillis();

        Notification notification = NotificationHelper.createNotification(context, dataSource, notificationId);
        //logic部分はここまで。あとは端末に通知を表示する処理
        NotificationHelper.fireNotification(notificationId, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDisposable != null) {
            mDisposable.dispose();
        }
    }

}
