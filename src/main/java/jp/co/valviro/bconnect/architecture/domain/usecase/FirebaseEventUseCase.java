/*
 * Sends named analytics events to Firebase Analytics through a lazily created shared instance.
 * Each FirebaseEventType maps to the exact event name string that gets logged, and sendEvent logs
 * that name with no parameters.
 */
package jp.co.valviro.bconnect.architecture.domain.usecase;

import com.google.firebase.analytics.FirebaseAnalytics;

import jp.co.valviro.bconnect.application.BConnectApplication;

public class FirebaseEventUseCase {

	public enum FirebaseEventType {
		/**
		 * The constructor argument is the exact name passed to logEvent, so changing a string
		 * changes what is recorded.
		 */
		FACILITY_REGISTER("facility_register"),             // 施設登録
		FACILITY_LOGIN("facility_login"),                 // 施設ログイン
		FACILITY_QRCODE_REST("facility_qrcode"),        // QRコードスキャン
		FACILITYPAGE_TOP("facilityweb_top"),            // 施設web_toppage
		FACILITYPAGE_RELOAD("facilityweb_reload"),      // 施設webページリロード
		FACILITYPAGE_BACK("facilityweb_back"),          // 施設web戻るボタン
		FACILITYPAGE_ERROR("facilityweb_error"),        // 施設webエラー
		DIAGNOSIS_SUCCESS("diagnosis_success"),                                 // 通知診断成功数
		DIAGNOSIS_FAILER_GOOGLE_PLAY_SERVICE("diagnosis_google_play_service"),  // 通知診断失敗Google Play Service
		DIAGNOSIS_FAILER_OS_SETTING("diagnosis_os_setting"),                    // 通知診断失敗OS設定
		DIAGNOSIS_FAILER_GET_TOKEN("diagnosis_get_token"),                      // 通知診断失敗Token取得
		DIAGNOSIS_FAILER_FACILITY_INFO("diagnosis_facility_info"),              // 通知診断失敗施設情報
		DIAGNOSIS_FAILER_SEND_TOKEN("diagnosis_send_token"),                    // 通知診断失敗Tokenサーバー送信
		DIAGNOSIS_FAILER_SEND_PUSH("diagnosis_send_push"),                      // 通知診断失敗テスト通知送信
        PUSH_OPEN("push_open")                                   				// プッシュ通知開封カウント
		;

		private String mEventName;

		FirebaseEventType(final String eventName) {
			mEventName = eventName;
		}

		String getEventName() {
			return mEventName;
		}
	}

	private FirebaseAnalytics mFirebaseAnalytics;

	private static FirebaseEventUseCase sInstance;

	private FirebaseEventUseCase() {
		// Needs the application context to be available when the first getInstance call runs.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(BConnectApplication.getContext());
	}

	public static FirebaseEventUseCase getInstance() {

		if (sInstance == null) {
			sInstance = new FirebaseEventUseCase();
		}

		return sInstance;
	}

	public void sendEvent(final FirebaseEventType eventType) {
		// Returns without logging when no analytics object is held, so the event is dropped rather
		// than raising an error.
		if (mFirebaseAnalytics == null) {
			return;
		}
		// Passing a null bundle sends the event with no parameters.
		mFirebaseAnalytics.logEvent(eventType.getEventName(), null);

	}
}
