/*
 * Runs the facility password screen: turns a typed password or a scanned password-reset QR code
 * into a registered, logged-in facility, and supplies the visibility and text helpers the view
 * binds to. Each flow runs the network and database steps on a new thread, then switches on the
 * resulting registration status on the UI thread. Success refreshes the app to the last logged-in
 * facility, and any other outcome ends in an error snackbar. Exceptions from any stage go through
 * handleError. attachView must be called before any method that reads mView.
 */
package jp.co.valviro.bconnect.architecture.ui.presenter.facility.setting;

import android.annotation.SuppressLint;
import android.os.Message;
import android.view.View;

import com.uber.autodispose.AutoDispose;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;

import java.io.IOException;

import jp.co.calretec.expert.android.commons.utils.AioLog;
import jp.co.valviro.bconnect.R;
import jp.co.valviro.bconnect.architecture.domain.CacheRelay;
import jp.co.valviro.bconnect.architecture.domain.usecase.FacilityInfoUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.FacilityRegisterUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.FirebaseEventUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.GlobalVar;
import jp.co.valviro.bconnect.architecture.repository.db.DatabaseManipulateException;
import jp.co.valviro.bconnect.architecture.ui.contract.facility.setting.FacilityDataForCertificationPassword;
import jp.co.valviro.bconnect.architecture.ui.contract.facility.setting.FacilityPasswordFragmentContract;
import jp.co.valviro.bconnect.architecture.ui.presenter.ISafetyProcessStreamHandler;
import jp.co.valviro.bconnect.architecture.ui.presenter.facility.AbsFacilityPassworByQrFragmentPresenter;
import jp.co.valviro.bconnect.architecture.ui.presenter.facility.FacilityRegistrationResult;
import jp.co.valviro.bconnect.data.config.ResponseGetApiInfo;
import jp.co.valviro.bconnect.data.vish.VishApiResultCode;
import jp.co.valviro.bconnect.event.FacilityListRefreshEvent;
import jp.co.valviro.bconnect.event.FailedToFcmDeviceTokenRegistrationEvent;
import jp.co.valviro.bconnect.network.app_layer.NetworkErrorUtil;
import jp.co.valviro.bconnect.network.request.vish.VishApiException;
import jp.co.valviro.bconnect.network.request.vish.VishServiceKind;
import jp.co.valviro.bconnect.utils.AioRxJavaErrorHandler;
import jp.co.valviro.bconnect.utils.FirebaseUtil;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * The use-case fields assigned in the constructor are inherited rather than declared here, and
 * every flow below reads them.
 */
public class FacilityPasswordFragmentPresenter extends AbsFacilityPassworByQrFragmentPresenter implements FacilityPasswordFragmentContract.IFacilityPasswordFragmentPresenter
{

	private static final String LOG_TAG = FacilityPasswordFragmentPresenter.class.getSimpleName();

	private FacilityPasswordFragmentContract.IFacilityPasswordFragmentView mView;

	/**
	 * Created once in the constructor, and the same instance is handed out by every call to
	 * getMessageReceiver.
	 */
	private final CacheRelay<Message> mMessageCacheRelay;

	public FacilityPasswordFragmentPresenter(final FacilityRegisterUseCase argRegisterUseCase, final FacilityInfoUseCase argFacilityInfoUseCase, final FirebaseEventUseCase argFirebaseEventUseCase) {

		mMessageCacheRelay = generateMessageReceiver();
		mRegisterUseCase = argRegisterUseCase;
		mFacilityInfoUseCase = argFacilityInfoUseCase;
		mFirebaseEventUseCase = argFirebaseEventUseCase;


	}

	@Override
	public void attachView(final FacilityPasswordFragmentContract.IFacilityPasswordFragmentView argView) {
		// Every later method reads mView without a null check, so this must run first.
		mView = argView;
	}


	@Override
	public Consumer<ISafetyProcessStreamHandler.ITypeSafeRequest> getRequestHandler() {
		return iTypeSafeRequest -> iTypeSafeRequest.getWhat();
	}

	// ======================================
	// 受信メッセージのリレーオブジェクト.(Override)
	// ======================================
	@Override
	public CacheRelay<Message> getMessageReceiver() {
		return mMessageCacheRelay;
	}


	/**
	 * 施設情報ビューの表示可否（自動車学校D2Dの場合のみ表示）
	 * @param argServiceKind  サービス種別
	 * @return 表示状態（View.VISIBLE / View.GONE）
	 */

	@Override
	public int provideFacilityInfoViewIsVisible(final VishServiceKind argServiceKind) {
		return argServiceKind == VishServiceKind.DRIVING_SCHOOL_D2D
				? View.VISIBLE : View.GONE;
	}


	/**
	 * ユーザネームのビジビリティを引数の内容による出し分け
	 *
	 * @param argUserName ユーザ名文字列
	 * @return 表示状態（View.VISIBLE / View.GONE）
	 */
	@Override
	public int provideUserNameIsVisible(final String argUserName) {
		// Pairs with provideUserName, which returns null for the same empty input, so a hidden
		// label never gets text.
		return StringUtils.isNotEmpty(argUserName)
				? View.VISIBLE : View.GONE;
	}


	/**
	 * ユーザネームの表示テキスト提供
	 *
	 * @param argUserName ユーザ名文字列
	 * @return ユーザネーム・テキスト
	 */
	@Override
	public String provideUserName(final String argUserName) {
		if (StringUtils.isEmpty(argUserName)) {
			return null;
		}

		// Formats the name into a string resource, so the view's resource manager must be
		// available when this is called.
		return mView.getResourceManager().getString(R.string.password_dlg_user_name, argUserName);
	}


	/**
	 * アラートメッセージビュー表示可/不可提供
	 *
	 * @param argTitle タイトル
	 * @return 表示状態（View.VISIBLE / View.GONE）
	 */
	@Override
	public int provideAlertMessageIsVisible(final String argTitle) {
		return StringUtils.isNotEmpty(argTitle)
				? View.VISIBLE : View.GONE;
	}

	/**
	 * アラートメッセージ表示テキスト提供
	 *
	 * @param argTitle タイトル
	 * @param argMessage 本文
	 * @return アラートメッセージ・テキスト
	 */
	@Override
	public String provideAlertMessage(final String argTitle, final String argMessage) {
		if (StringUtils.isEmpty(argTitle)) {
			return null;
		}

		// Joins title and body with a newline, so title "A" and message "B" give "A\nB".
		return String.format("%s%s%s", argTitle, "\n", argMessage);
	}
	


	/**
	 * パスワード再発行処理（再発行され立てのパスワードもそのままログインする）
	 *
	 * @param argQrCodeText QRコードに埋め込まれたパスワード再発行URL
	 * @param argFacilityDataForCertificationPassword 施設クレデンシャル情報
	 */
	@Override
	public void handlePasswordReset(final String argQrCodeText, final FacilityDataForCertificationPassword argFacilityDataForCertificationPassword) {
	
		// An empty scan returns silently, with no progress bar and no error shown.
		if (StringUtils.isEmpty(argQrCodeText)) {
			return;
		}
	
		//　ある程度のURLチェック
		if (!isPasswordResetUrl(argQrCodeText)) {
			// The progress bar is not shown yet at this point, so only the snackbar is needed
			// before returning.
			mView.showErrorSnackbar(mView.getResourceManager().getString(R.string.password_error_msg_failed_password_reset));
			return;
		}
	
		// Whichever reset method runs below hides this bar again, either in its success handler or
		// through handleError.
		mView.showProgressBar();
	
		ResponseGetApiInfo apiInfo = GlobalVar.getInstance().getApiInfo(argFacilityDataForCertificationPassword.getFacilityKey());
		// Driving schools use the scanned URL. Other facilities prefer a reset URL from the stored
		// API info and fall back to the scanned text only when that is null.
		if ( apiInfo.getIsDriving() ) {
			resetPasswordDrivingSchool(argFacilityDataForCertificationPassword, argQrCodeText);
		} else {
			if ( apiInfo.getPasswordReset() != null ) {
				resetPasswordKindergarten(argFacilityDataForCertificationPassword, apiInfo.getPasswordReset());
			} else {
				resetPasswordKindergarten(argFacilityDataForCertificationPassword, argQrCodeText);
			}
		}
	
	}
	

	/**
	 * ログインボタンクリック時
	 *
	 * @param argFacilityDataForCertificationPassword 施設クレデンシャル情報
	 * @param argPassword 入力されたパスワード
	 */
	@SuppressLint("CheckResult")
	@Override
	public void onClickLoginButton(final FacilityDataForCertificationPassword argFacilityDataForCertificationPassword, final String argPassword) {

		if (StringUtils.isEmpty(argPassword)) {
			// An empty password shows an inline error, and no request is made.
			mView.showPasswordInputErrorMessage(mView.getResourceManager().getString(R.string.password_error_msg_no_input_password));
			return;
		}

		mView.hideKeyboard();
		mView.showProgressBar();

		// The chain certifies the password, registers the facility with that response, then
		// registers the FCM token only if registration returned OK. subscribeOn keeps all three
		// steps off the UI thread.
		mRegisterUseCase.certificatePassword(argFacilityDataForCertificationPassword, argPassword)

				.subscribeOn(mView.getSchedulerProvider().newThread())

				// 施設登録
				.flatMap(response -> {
					return mRegisterUseCase.registerNewFacility(argFacilityDataForCertificationPassword, response);
				})

				.flatMap(response -> {
					// Collapses the API status into a FacilityRegistrationResult. OK continues to
					// token registration, NO_AUTHORITY is passed through, and every other status
					// becomes OTHERWISE with no message.
					switch (response.getStatus()) {
						case OK:
							return createRegisterFcmTokenSingle(argFacilityDataForCertificationPassword);
					
						case NO_AUTHORITY:
							return Single.just(new FacilityRegistrationResult(FacilityRegistrationResult.RegistrationStatus.NO_AUTHORITY, null));
					
						default:
							return Single.just(new FacilityRegistrationResult(FacilityRegistrationResult.RegistrationStatus.OTHERWISE, null));
					}
				})
				.observeOn(mView.getSchedulerProvider().ui())
				.doOnSuccess(facilityRegistrationResult -> {
					// Hidden before the switch so that every status branch leaves the bar closed.
					mView.hideProgressBar();
					switch (facilityRegistrationResult.getStatus()) {
						case COMPLETE:
							refreshLatestLoggedInFacilityOnApp();
							break;

						case NO_AUTHORITY:
							// NO_AUTHORITY is reported as a wrong password, unlike OTHERWISE,
							// which is reported as a certification failure.
							mView.showErrorSnackbar(mView.getResourceManager().getString(R.string.password_error_msg_invalid_password));
							break;

						case FAILED_TO_REGISTER_FCM_TOKEN:
							// FCMトークン登録に失敗しても施設登録は完了扱いとし、失敗はEventBusで通知する
							EventBus.getDefault().postSticky(new FailedToFcmDeviceTokenRegistrationEvent());
							// Token failure still counts as a completed login, so the facility is
							// refreshed just as it is for COMPLETE.
							refreshLatestLoggedInFacilityOnApp();
							break;

						case OTHERWISE:
							mView.showErrorSnackbar(mView.getResourceManager().getString(R.string.password_error_msg_failed_certification));
							break;
					}


				})
				.doOnError(throwable -> {
					// The error is recorded to Firebase and then shown through handleError. As a
					// result, the subscribe error callback below only logs it.
					FirebaseUtil.getInstance().setRecordError(throwable);
					handleError(throwable);
				})
				.as(AutoDispose.autoDisposable(mView.getScopeProvider()))
				.subscribe(facilityRegistrationResult -> {
					// AutoDispose ties the subscription to the view's scope, so the result is
					// dropped if the view is gone.
					AioLog.i(LOG_TAG, "facilityRegistrationResult: " + facilityRegistrationResult);
				}, throwable -> {
					AioLog.e(LOG_TAG, "ERROR on submitting", AioRxJavaErrorHandler.extractNestedThrowable(throwable));
				});

		// Sent as soon as the request is subscribed, not when it succeeds. It therefore fires for
		// every non-empty attempt, even ones that fail later.
		mFirebaseEventUseCase.sendEvent(FirebaseEventUseCase.FirebaseEventType.FACILITY_LOGIN);
	}

	/**
	 * QRコード読み込みボタンクリック時
	 */
	@Override
	public void onClickStartQrCodeReaderButton() {
		mView.startQrCodeReaderActivity();
		// Logged when the reader is launched, whether or not a code is later scanned.
		mFirebaseEventUseCase.sendEvent(FirebaseEventUseCase.FirebaseEventType.FACILITY_QRCODE_REST);

	}

	/**
	 * 入力フォームからクリックが外れる際の処理
	 */
	@Override
	public void outFocusPasswordInputForm() {
		mView.hideKeyboard();
	}

	/**
	 * 幼稚園パスワードリセット
	 *
	 * @param facilityDataForCertificationPassword 施設クレデンシャル情報
	 * @param argPasswordResetUrl パスワードリセットURL
	 */
	@Override
	public void resetPasswordKindergarten(final FacilityDataForCertificationPassword facilityDataForCertificationPassword, String argPasswordResetUrl) {
	
		// Resets the password, then registers the facility through the after-reset call, then
		// registers the FCM token if that step returned OK.
		mRegisterUseCase.resetPasswordKindergarten(facilityDataForCertificationPassword, argPasswordResetUrl)
				.subscribeOn(mView.getSchedulerProvider().newThread())
				.flatMap(response -> {
					return mRegisterUseCase.registerNewFacilityAfterPasswordReset(facilityDataForCertificationPassword, response);
				})
				.flatMap(response -> {
					if (response.getStatus() == VishApiResultCode.OK) {
						return createRegisterFcmTokenSingle(facilityDataForCertificationPassword);
					} else {
						// A non-OK status carries the server's error message forward into the
						// snackbar below.
						return Single.just(new FacilityRegistrationResult(FacilityRegistrationResult.RegistrationStatus.OTHERWISE, response.getErrorMessage()));
					}
				})

				.observeOn(mView.getSchedulerProvider().ui())
				.doOnSuccess(facilityRegistrationResult -> {
					mView.hideProgressBar();
					String errorMessage;
				
					switch (facilityRegistrationResult.getStatus()) {
						case COMPLETE:
							refreshLatestLoggedInFacilityOnApp();
							break;
				
						case FAILED_TO_REGISTER_FCM_TOKEN:
							// FCMトークン登録に失敗しても施設登録は完了扱いとし、失敗はEventBusで通知する
							EventBus.getDefault().postSticky(new FailedToFcmDeviceTokenRegistrationEvent());
							refreshLatestLoggedInFacilityOnApp();
							break;
				
						default:
							// Uses the server message when there is one and otherwise falls back
							// to the generic reset-failure text. For example, OTHERWISE with a
							// null message shows the reset-failure resource.
							errorMessage = facilityRegistrationResult.getErrorMessage();
							if (errorMessage == null) {
								errorMessage = mView.getResourceManager().getString(R.string.password_error_msg_failed_password_reset);
							}
							mView.showErrorSnackbar(errorMessage);
							break;
					}
				})
				.doOnError(throwable -> {
					FirebaseUtil.getInstance().setRecordError(throwable);
					handleError(throwable);
				})
				.as(AutoDispose.autoDisposable(mView.getScopeProvider()))
				.subscribe(facilityRegistrationResult -> {}, throwable -> { AioLog.e(LOG_TAG, "Error", AioRxJavaErrorHandler.extractNestedThrowable(throwable)); });
	
	}
	

	/**
	 * 自動車学校パスワードリセット
	 *
	 * @param facilityDataForCertificationPassword 施設クレデンシャル情報
	 * @param argPasswordResetUrl パスワードリセットURL
	 */
	@Override
	public void resetPasswordDrivingSchool(final FacilityDataForCertificationPassword facilityDataForCertificationPassword, String argPasswordResetUrl) {
	
		// Only the last path segment of the scanned URL is sent, so "a/b/abc123" becomes "abc123".
		// StringUtils.substringAfterLast returns an empty string when there is no "/".
		mRegisterUseCase.resetPasswordDrivingSchool(facilityDataForCertificationPassword.getVishServiceKind(),
				facilityDataForCertificationPassword.getFacilityKey(), facilityDataForCertificationPassword.getSystemCode(), StringUtils.substringAfterLast(argPasswordResetUrl, "/"))
				.subscribeOn(mView.getSchedulerProvider().newThread())
				.flatMap(response -> {
					return mRegisterUseCase.registerNewFacility(facilityDataForCertificationPassword, response);
				})
				.flatMap(response -> {
					if (response.getStatus() == VishApiResultCode.OK) {
						// An OK status alone is not enough here: an empty serial key in the
						// response is also treated as failure.
						if (StringUtils.isNotEmpty(response.getSerialKey())) {
							return createRegisterFcmTokenSingle(facilityDataForCertificationPassword);
						} else {
							return Single.just(new FacilityRegistrationResult(FacilityRegistrationResult.RegistrationStatus.OTHERWISE));
						}
					} else {
						return Single.just(new FacilityRegistrationResult(FacilityRegistrationResult.RegistrationStatus.OTHERWISE));
					}
				})
				.observeOn(mView.getSchedulerProvider().ui())
				.doOnSuccess(facilityRegistrationResult -> {
					// Every failure in this flow shows the same reset-failure text, with no server
					// message, unlike the kindergarten path.
					mView.hideProgressBar();

					switch (facilityRegistrationResult.getStatus()) {
						case COMPLETE:
							refreshLatestLoggedInFacilityOnApp();
							break;

						case FAILED_TO_REGISTER_FCM_TOKEN:
							// FCMトークン登録に失敗しても施設登録は完了扱いとし、失敗はEventBusで通知する
							EventBus.getDefault().postSticky(new FailedToFcmDeviceTokenRegistrationEvent());
							refreshLatestLoggedInFacilityOnApp();
							break;

						default:
							mView.showErrorSnackbar(mView.getResourceManager().getString(R.string.password_error_msg_failed_password_reset));
							break;
					}
				})
				.doOnError(throwable -> {
					FirebaseUtil.getInstance().setRecordError(throwable);
					// Errors are fully handled here, which is why the subscribe call ignores both
					// its arguments.
					handleError(throwable);
				})
				.as(AutoDispose.autoDisposable(mView.getScopeProvider()))
				.subscribe((facilityRegistrationResult, throwable) -> { });
	
	}
	

	/**
	 * 最後にログインした施設をアプリに反映する
	 */
	@SuppressLint("CheckResult")
	@Override
	public void refreshLatestLoggedInFacilityOnApp() {
		// 施設一覧画面の更新を通知
		EventBus.getDefault().postSticky(new FacilityListRefreshEvent());

		                       // 最後にログインした施設を取得する
		mFacilityInfoUseCase.getLastLoginFacility()

		                       // レスポンスを待つ
				.blockingGet()
		                       // 取得できた場合のみ処理する
				.ifPresentOrElse(facility -> {
					        // ひとまず施設Web表示
					mView.loadFacilityWebPage(facility);
					        // 施設リストタブのトップへ遷移
					mView.transitToFacilityListTabTop();
					
				}, () -> {
					        // 何もしない・ログインしてない
				});

	}

	@Override
	public void handleError(Throwable argTr) {

		// An error ends every flow, so the bar opened by the caller is closed here.
		mView.hideProgressBar();

		String errorMessage = null;

		// Unwraps the nested throwable so the type checks below see the real cause rather than a
		// wrapper.
		Throwable cause = AioRxJavaErrorHandler.extractNestedThrowable(argTr);

		if (cause instanceof VishApiException) {
			// API failures are turned into text from their result code by
			// getApiErrorResponseMessage.
			errorMessage = getApiErrorResponseMessage(((VishApiException) cause).getResultCode());

		} else if (cause instanceof DatabaseManipulateException) {
			errorMessage = mView.getResourceManager().getString(R.string.password_error_msg_failed_db_register);
		} else if (cause instanceof IOException) {
			// NetworkErrorUtil picks a string resource from the IOException, which is then
			// resolved to text.
			errorMessage = mView.getResourceManager().getString(NetworkErrorUtil.getNetworkErrorMsg((IOException) cause));
		}

		// Covers exception types matched by no branch above, and also any branch that produced an
		// empty string; both show the unknown-error text.
		if (StringUtils.isEmpty(errorMessage)) {
			errorMessage = mView.getResourceManager().getString(R.string.password_error_msg_failed_unknown_error);
		}

		mView.showErrorSnackbar(errorMessage);
	}

	private String getApiErrorResponseMessage(VishApiResultCode argCode) {
		// NO_RESULT gets the facility-certification failure text, and every other code gets the
		// common text. Both embed the code's value in the formatted string.
		switch (argCode){
			case NO_RESULT:
				return mView.getResourceManager().getString(R.string.facility_register_error_failed_certification_facility, argCode.getValue());
			default:
				return mView.getResourceManager().getString(R.string.facility_register_error_common, argCode.getValue());
		}
	}
}
