/*
 * Shows a facility's web page in a WebView and handles what the page does. Each link the page
 * opens is routed: it is loaded with an added bearer header, left to the WebView, handed to
 * another app, or turned into an in-app action. The presenter also answers the page's geolocation
 * and file-chooser prompts. It resets a facility password from scanned QR text, then registers the
 * facility and its FCM token and reloads the last logged-in facility. attachView must run first,
 * because it stores the view and builds the WebView client that the load, retry and provider
 * methods use. The open facility's id, system code and page host are shared with link handling
 * through GlobalVar, set when a FacilityPageLoadEvent is handled.
 */
package jp.co.valviro.bconnect.architecture.ui.presenter.facility.detail;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.uber.autodispose.AutoDispose;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jp.co.calretec.expert.android.commons.utils.AioLog;
import jp.co.calretec.expert.android.commons.utils.LogEx;
import jp.co.valviro.bconnect.R;
import jp.co.valviro.bconnect.architecture.di.FacilityDependencyInjector;
import jp.co.valviro.bconnect.architecture.domain.CacheRelay;
import jp.co.valviro.bconnect.architecture.domain.IResourceManager;
import jp.co.valviro.bconnect.architecture.domain.data_container.AbsTypeSafeDataContainer;
import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;
import jp.co.valviro.bconnect.architecture.domain.usecase.BusCatchAuthUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.FacilityInfoUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.FacilityNameUpdateUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.FacilityRegisterUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.FirebaseEventUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.GlobalVar;
import jp.co.valviro.bconnect.architecture.repository.db.DatabaseManipulateException;
import jp.co.valviro.bconnect.architecture.ui.CommonWebViewClient;
import jp.co.valviro.bconnect.architecture.ui.contract.facility.detail.FacilityTopFragmentContract;
import jp.co.valviro.bconnect.architecture.ui.contract.facility.setting.FacilityDataForCertificationPassword;
import jp.co.valviro.bconnect.architecture.ui.presenter.ISafetyProcessStreamHandler;
import jp.co.valviro.bconnect.architecture.ui.presenter.facility.AbsFacilityPassworByQrFragmentPresenter;
import jp.co.valviro.bconnect.architecture.ui.presenter.facility.FacilityRegistrationResult;
import jp.co.valviro.bconnect.architecture.ui.views.dialog.AlertDialogFragment;
import jp.co.valviro.bconnect.data.config.ResponseGetApiInfo;
import jp.co.valviro.bconnect.data.vish.VishApiResultCode;
import jp.co.valviro.bconnect.event.FacilityListRefreshEvent;
import jp.co.valviro.bconnect.event.FacilityPageLoadEvent;
import jp.co.valviro.bconnect.event.FailedToFcmDeviceTokenRegistrationEvent;
import jp.co.valviro.bconnect.network.app_layer.NetworkErrorUtil;
import jp.co.valviro.bconnect.network.request.vish.VishApiException;
import jp.co.valviro.bconnect.utils.AioRxJavaErrorHandler;
import jp.co.valviro.bconnect.utils.FirebaseUtil;
import jp.co.valviro.bconnect.utils.InstalledApplicationUtils;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * Holds per-view state: the view, its WebView client, a pending geolocation prompt and a
 * five-entry link history. One instance therefore serves one attached view at a time.
 */
public class FacilityTopFragmentPresenter extends AbsFacilityPassworByQrFragmentPresenter
		implements FacilityTopFragmentContract.IFacilityTopFragmentPresenter {
	private static final String LOG_TAG = FacilityTopFragmentPresenter.class.getSimpleName();
	private static final String QUERY_KEY_ANDROID_DEVICEID = "android_deviceid";
	private FacilityTopFragmentContract.IFacilityTopFragmentView mView;
	private IResourceManager mResourceManager;
	/**
	 * Null until attachView, so retryLoadUrl, handingLoadFacilityPageRequestReceived and
	 * provideWebViewClient must not run before it.
	 */
	private FacilitiesWebViewClient mFacilityWebViewClient;
	private FacilityRegisterUseCase mRegisterUseCase;
	private final FacilityInfoUseCase mFacilityInfoUseCase;
	private final FirebaseEventUseCase mFirebaseEventUseCase;

	//直近に開いたURL [latest, middle, middle, middle, oldest]
	private ArrayList<String> urlList = new ArrayList<>();
	//[latest, middle, middle, middle, oldest]
	private ArrayList<Date> dateList = new ArrayList<>();

	/**
	 * Set together with mCallback by the chrome client only when location permission is not yet
	 * granted, and read by onRequestPermissionsResult. Neither is cleared after use, so a later
	 * result answers the same stored prompt again.
	 */
	private String mOrigin;
	private GeolocationPermissions.Callback mCallback;

	/*
	 * requestHandlers
	 */
	private Consumer<ISafetyProcessStreamHandler.ITypeSafeRequest> mRequestHandler
			= req -> {
		// Dispatches on the request's what code, and each cast relies on that code belonging to
		// one request class. A code with no case here is ignored.
		final int what = req.getWhat();

		switch (what) {
			case ConfirmTelephoneDialogRequest.WHAT:{
				final ConfirmTelephoneDialogRequest request = (ConfirmTelephoneDialogRequest)req;
				final AlertDialogFragment.AlertDialogArguments dialogArgs
						= createDialogArguments(request.getTelNum());

				mView.showConfirmTelephoneDialog(dialogArgs);
				break;
			}
			case ShowPermissionRationaleRequest.WHAT: {
				mView.showAccessFineLocationPermissionRationaleDialog();
			}
		}
	};

	/**
	 * resubscribeSafetyProcessStreamIfNeeded checks this receiver for observers to decide whether
	 * the view must subscribe again.
	 */
	private CacheRelay<Message> mMessageReceiver = generateMessageReceiver();

	/*
	 * methods
	 */
	public FacilityTopFragmentPresenter(final IResourceManager resourceManager) {
		// The view is not known yet; it arrives in attachView. Both facility use cases are
		// obtained from the same facility data source.
		mResourceManager = resourceManager;
		mRegisterUseCase = FacilityRegisterUseCase.getInstance(FacilityDependencyInjector.provideFacilityDataSource());
		mFacilityInfoUseCase = FacilityInfoUseCase.getInstance(FacilityDependencyInjector.provideFacilityDataSource());
		mFirebaseEventUseCase = FirebaseEventUseCase.getInstance();
	}

	/**
	 * The number fills the message template and also travels as ConfirmTelephoneCallbackData, so
	 * the handler of the dialog's result can read it back.
	 */
	private AlertDialogFragment.AlertDialogArguments createDialogArguments(final String telNum) {
		final ConfirmTelephoneCallbackData callbackData = new ConfirmTelephoneCallbackData(telNum);
		return new AlertDialogFragment.AlertDialogArguments.Builder()
				.setTitle(R.string.word_confirm)
				.setMessage(mResourceManager.getString(R.string.confirm_telephone_message_template, telNum))
				.setPositiveButtonLabel(R.string.word_ok)
				.setNegativeButtonLabel(R.string.word_cancel)
				.setCancelable(true)
				.setCallbackData(callbackData)
				.build();
	}

	@Override
	public Consumer<ISafetyProcessStreamHandler.ITypeSafeRequest> getRequestHandler() {
		return mRequestHandler;
	}

	@Override
	public CacheRelay<Message> getMessageReceiver() {
		return mMessageReceiver;
	}

	@Override
	public boolean isFacilityPageLoadEventStickied() {
		// Only peeks at the sticky event without removing it, so the answer stays true until
		// something else removes it.
		final FacilityPageLoadEvent stickiedEvent = EventBus.getDefault().getStickyEvent(FacilityPageLoadEvent.class);
		if (stickiedEvent != null) {
			AioLog.v(getClass().getSimpleName(), String.format("FacilityPageLoadEvent is stickied. event{payload=%s, name=%s, url=%s}", stickiedEvent.getTrackingPayload(), stickiedEvent.getName(), stickiedEvent.getPageUrl()));
		} else {
			AioLog.v(getClass().getSimpleName(), "FacilityPageLoadEvent is not stickied.");
		}
		return stickiedEvent != null;
	}

	@Override
	public void resubscribeSafetyProcessStreamIfNeeded() {
		// The view is asked to subscribe only when nothing observes the receiver, so repeated
		// calls add no duplicate subscriptions.
		final boolean hasSubscriber = mMessageReceiver.hasObservers();
		if (!hasSubscriber) {
			mView.subscribeSafetyProcessStream();
		}
	}

	@Override
	public void retryLoadUrl(final WebView webView) {
		AioLog.i(getClass().getSimpleName(), "retryLoadUrl. holdingUrl = " + webView.getOriginalUrl());
		// The client's error state is reset before reloading, so the reload does not start with
		// the earlier failure still recorded.
		mFacilityWebViewClient.resetErrorStatus();

		//リロード
		webView.reload();
		mFirebaseEventUseCase.sendEvent(FirebaseEventUseCase.FirebaseEventType.FACILITYPAGE_RELOAD);
	}

	@Override
	public void handingLoadFacilityPageRequestReceived(final FacilityPageLoadEvent event) {
		mFacilityWebViewClient.resetErrorStatus();

		if (event.hasFacility()) {
			mFacilityWebViewClient.changeOtherFacility();
			mView.loadFacilityPage(event.getName(), event.getFacilityId(), event.getSystemUseCode(), event.getPageUrl());

			GlobalVar.currentFacility = event.getFacilityId();
			GlobalVar.currentSystemCode = event.getSystemUseCode();
			GlobalVar.currentPageHost = Uri.parse(StringUtils.defaultString(event.getPageUrl())).getHost();
		}else{
			mView.showLoggedInFacilityNotExistsView();
		}
	}



	@Override
	public void sendLoadLastLoggedInFacilityEventIfNowNotLoadingFacility() {
		LogEx.d("sendLoadLastLoggedInFacilityEventIfNowNotLoadingFacility() invoked.");
		// Does nothing while a load event is already sticky, so a pending load request is not
		// overridden.
		if (!isFacilityPageLoadEventStickied()) {
			LogEx.d("sendLoadLastLoggedInFacilityEvent+++ no reserved event.");
			// blockingGet holds the calling thread until the facility list is read.
			final List<FacilityEntity> facilities = mFacilityInfoUseCase.getFacilities().blockingGet();
			if (facilities.size() <= 0) {
				EventBus.getDefault().postSticky(FacilityPageLoadEvent.createNoFacility());
				return;
			}

			// Picks the first facility flagged as latest logged in. When none is flagged, the
			// no-facility event is posted, the same as for an empty list.
			final Optional<FacilityEntity> optEntity = Stream.of(facilities) //
					.filter(FacilityEntity::getIsLatestLoggedIn) //
					.findFirst();

			if (optEntity.isPresent()) {
				final FacilityEntity facilityEntity = optEntity.get();
				EventBus.getDefault().postSticky(FacilityPageLoadEvent.createFacility( //
						facilityEntity.getLoginUrl(), //
						facilityEntity.getName(), //
						facilityEntity.getFacilityId(), //
						facilityEntity.getSystemUseCode(), //
						LOG_TAG)); //
			} else {
				EventBus.getDefault().postSticky(FacilityPageLoadEvent.createNoFacility());
			}
		}
	}

	@Override
	public void reloadLastLoggedInFacilityTop() {
		sendLoadLastLoggedInFacilityEventIfNowNotLoadingFacility();
		mFirebaseEventUseCase.sendEvent(FirebaseEventUseCase.FirebaseEventType.FACILITYPAGE_TOP);
	}

	@Override
	public void webViewLoadingFailed() {
		mFirebaseEventUseCase.sendEvent(FirebaseEventUseCase.FirebaseEventType.FACILITYPAGE_ERROR);
	}

	@Override
	public Drawable provideRefreshIcon() {
		// mutate() gives this drawable its own state, so the color filter does not tint other
		// users of the same drawable resource.
		final Drawable d = mResourceManager.getVectorDrawable(R.drawable.ic_refresh).mutate();
		d.setColorFilter(Color.rgb(2, 119, 245), PorterDuff.Mode.SRC_IN);
		return d;
	}

	@Override
	public WebViewClient provideWebViewClient() {
		return mFacilityWebViewClient;
	}

	@Override
	public void onRequestPermissionsResult(final boolean isAllowed) {
		// Ignored unless a prompt was stored. Allow grants with retain true, so the WebView
		// remembers the grant for that origin. Deny refuses without retaining, so the page can ask
		// again later.
		if (mOrigin != null && mCallback != null) {
			if (isAllowed) {
				mCallback.invoke(mOrigin, true, true);
			} else {
				mCallback.invoke(mOrigin, false, false);
			}
		}
	}

	@Override
	public WebChromeClient provideWebChromeClient() {
		// Each call builds a new chrome client, but all of them share the presenter's mOrigin and
		// mCallback.
		return new FacilitiesWebChromeClient();
	}

	@Override
	public void attachView(final FacilityTopFragmentContract.IFacilityTopFragmentView view) {
		mView = view;
		// The web client is rebuilt on every attach, so its mIsOtherFacility flag starts false for
		// the new view.
		mFacilityWebViewClient = new FacilitiesWebViewClient(view);
	}

	/**
	 *
	 * qrcodeの読み取り
	 *
	 * @param textForQrCodeReader QRコードの文字の解析結果
	 * @param facilityData 登録データ
	 */
	@Override
	public void handlePasswordReset(String textForQrCodeReader, FacilityDataForCertificationPassword facilityData) {
		// Empty or null text ends silently. Text that isPasswordResetUrl rejects shows an error
		// before any progress bar appears.
		if (StringUtils.isEmpty(textForQrCodeReader)) {
			return;
		}
		// リセットURLでない場合、エラーメッセージ表示
		if(!isPasswordResetUrl(textForQrCodeReader)){
			mView.showErrorSnackbar(
					mView.getResourceManager().getString(R.string.password_error_msg_failed_password_reset));
			return;
		}

		mView.showProgressBar();
		AioLog.d(LOG_TAG, "(facilityData.getVishServiceKind():" + facilityData.getVishServiceKind());
		AioLog.d(LOG_TAG, "textForQrCodeReader:" + textForQrCodeReader);
		// Picks the reset flow by service kind; kinds not listed start no request.
		switch (facilityData.getVishServiceKind()) {
			case KINDERGARTEN:      // 幼稚園
			case KINDERGARTEN_ASSOCIATION:      // 幼稚園
			case KINDERGARTEN_TEST: // 幼稚園
			case SWIMMING:          // スイミング
			case SWIMMING_TEST:     // スイミング
			case EDU:               // EDU
			case EDU_TEST:          //EDU(テスト施設)
				resetPasswordKindergarten(facilityData, textForQrCodeReader);
				break;
			case DRIVING_SCHOOL_D2D : // D2D
			case DRIVING_SCHOOL_D2D_TEST : // D2D
			case PLAT : // プラット
			case PLAT_TEST : // プラット
				resetPasswordDrivingSchool(facilityData, textForQrCodeReader);
				break;
			default:
				break;
		}
	}

	@Override
	public void onClickStartQrCodeReaderButton() {
		mView.startQrCodeReaderActivity();
		mFirebaseEventUseCase.sendEvent(FirebaseEventUseCase.FirebaseEventType.FACILITY_QRCODE_REST);
	}

	/**
	 * 	幼稚園・スイミング・EDUなどのパスワード再発行処理
	 */
	@Override
	public void resetPasswordKindergarten(final FacilityDataForCertificationPassword facilityData, String resetUrl) {

		// The reset call and facility registration run on a new thread, with the reset response
		// fed into registration. Only an OK registration goes on to FCM token registration; any
		// other status becomes OTHERWISE carrying the server's message. Results are handled on the
		// UI thread, and AutoDispose ends the chain when the view's scope ends.
		mRegisterUseCase
				.resetPasswordKindergarten(facilityData, resetUrl)
				.subscribeOn(mView.getSchedulerProvider().newThread())
				.flatMap(response ->
						mRegisterUseCase
								.registerNewFacilityAfterPasswordReset(facilityData, response))
				.flatMap(response -> {
					if( response.getStatus() == VishApiResultCode.OK ){
						return createRegisterFcmTokenSingle(facilityData);
					}
					return Single.just(
							new FacilityRegistrationResult(FacilityRegistrationResult.RegistrationStatus.OTHERWISE, response.getErrorMessage()));
				})
				.observeOn(mView.getSchedulerProvider().ui())
				.doOnSuccess(result -> {
					mView.hideProgressBar();
					// COMPLETE and FAILED_TO_REGISTER_FCM_TOKEN both reload the last logged-in
					// facility. The second also posts a sticky event, so a screen that subscribes
					// later can still learn that the token was not registered.
					switch (result.getStatus()) {
						case COMPLETE : {
							refreshLatestLoggedInFacilityOnApp();
							break;
						}
						case FAILED_TO_REGISTER_FCM_TOKEN: {
							EventBus.getDefault().postSticky(new FailedToFcmDeviceTokenRegistrationEvent());
							refreshLatestLoggedInFacilityOnApp();
							break;
						}
						default: {
							// OTHERWISE results from the flatMap above carry the server's message.
							// A null message falls back to the generic reset-failure string.
							String errorMessage = result.getErrorMessage();
							if( errorMessage == null ){
								errorMessage = mView.getResourceManager().getString(R.string.password_error_msg_failed_password_reset);
							}
							mView.showErrorSnackbar(errorMessage);
							break;
						}
					}
				})
				.doOnError(throwable -> {
					// The error is recorded and shown to the user here. The error consumer in
					// subscribe then receives the same throwable and logs it.
					FirebaseUtil.getInstance().setRecordError(throwable);
					handleError(throwable);
				})
				.as(AutoDispose.autoDisposable(mView.getScopeProvider()))
				.subscribe(
						r -> {

						},
						e -> {
							AioLog.e(LOG_TAG, "Error", AioRxJavaErrorHandler.extractNestedThrowable(e));
						}
				);
	}

	/**
	 * 	自動車学校などのパスワード再発行処理
	 */
	@Override
	public void resetPasswordDrivingSchool(final FacilityDataForCertificationPassword facilityData, String resetUrl) {

		// The PIN is whatever follows the last slash: ".../reset/ABC123" gives "ABC123". A URL
		// with no slash gives "".
		String pinCode = StringUtils.substringAfterLast(resetUrl, "/");

		mRegisterUseCase
				.resetPasswordDrivingSchool(facilityData.getVishServiceKind(), facilityData.getFacilityKey(),
						facilityData.getSystemCode(), pinCode)
				.subscribeOn(mView.getSchedulerProvider().newThread())
				.flatMap(response -> mRegisterUseCase.registerNewFacility(facilityData, response))
				.flatMap(response -> {
					// Success here needs both an OK status and a non-empty serial key. Otherwise
					// OTHERWISE carries no message, so the default branch below shows the generic
					// string.
					if( response.getStatus() == VishApiResultCode.OK
							&& StringUtils.isNotEmpty(response.getSerialKey()) ){
						return createRegisterFcmTokenSingle(facilityData);
					}
					return Single.just(new FacilityRegistrationResult(FacilityRegistrationResult.RegistrationStatus.OTHERWISE));
				})
				.observeOn(mView.getSchedulerProvider().ui())
				.doOnSuccess(result -> {
					mView.hideProgressBar();
					switch (result.getStatus()) {
						case COMPLETE : {
							refreshLatestLoggedInFacilityOnApp();
							break;
						}
						case FAILED_TO_REGISTER_FCM_TOKEN: {
							EventBus.getDefault().postSticky(new FailedToFcmDeviceTokenRegistrationEvent());
							refreshLatestLoggedInFacilityOnApp();
							break;
						}
						default :
							mView.showErrorSnackbar(
									mView.getResourceManager()
											.getString(R.string.password_error_msg_failed_password_reset));
					}
				})
				.doOnError(throwable -> {
					// The error is shown here; the empty BiConsumer in subscribe receives it
					// afterwards and does nothing more.
					FirebaseUtil.getInstance().setRecordError(throwable);
					handleError(throwable);
				})
				.as(AutoDispose.autoDisposable(mView.getScopeProvider()))
				.subscribe((r, e) -> {

				});
	}



	@Override
	public void refreshLatestLoggedInFacilityOnApp() {
		// The list refresh is posted first, and then the thread blocks while the last-login
		// facility is read. With none found, nothing is loaded and the tab does not change.
		EventBus.getDefault().postSticky(new FacilityListRefreshEvent());  // 施設一覧全体のリフレッシュを通知。
		Optional<FacilityEntity> facilityOpt = mFacilityInfoUseCase.getLastLoginFacility().blockingGet();
		facilityOpt.ifPresentOrElse( //
				facility -> {
					mView.loadFacilityWebPage(facility);
					mView.transitToFacilityListTabTop();
				}, //
				() -> {
					// facility not found. nothing to do.
				}); //
	}

	@Override
	public void handleError(Throwable argTr) {
		mView.hideProgressBar();
		// The nested throwable is unwrapped before the type checks. VishApiException maps through
		// its result code, database errors and IOExceptions get their own strings, and any other
		// type or empty message falls back to the unknown-error string.
		Throwable throwable = AioRxJavaErrorHandler.extractNestedThrowable(argTr);
		String errorMessage = null;

		if( throwable instanceof VishApiException ){
			VishApiException e = (VishApiException)throwable;
			VishApiResultCode resultCode = e.getResultCode();
			errorMessage = getApiErrorResponseMessage(resultCode);
		}
		else if( throwable instanceof DatabaseManipulateException ){
			errorMessage = mView.getResourceManager().getString(R.string.password_error_msg_failed_db_register);
		}
		else if( throwable instanceof IOException ){
			IOException ioException = (IOException) throwable;
			errorMessage = mView.getResourceManager().getString(NetworkErrorUtil.getNetworkErrorMsg(ioException));
		}

		if( StringUtils.isEmpty(errorMessage) ){
			errorMessage = mView.getResourceManager().getString(R.string.password_error_msg_failed_unknown_error);
		}
		mView.showErrorSnackbar(errorMessage);
	}

	/**
	 * VISHのエラーレスポンスからエラーメッセージを取得する
	 */
	private String getApiErrorResponseMessage(VishApiResultCode resultCode) {

		// NO_RESULT gets the certification-failure text and every other code the common text. Both
		// strings embed the code's value.
		switch (resultCode){
			case NO_RESULT: {
				return mView.getResourceManager().getString(R.string.facility_register_error_failed_certification_facility, resultCode.getValue());
			}

			default :
				return mView.getResourceManager().getString(R.string.facility_register_error_common, resultCode.getValue());
		}
	}

	/**
	 * 施設キーに対応する認証サーバー情報を取得
	 *
	 * @return ResponseGetApiInfo
	 */
	private ResponseGetApiInfo getApiInfo(String facilityKey) {

		// Returns the first entry whose id is a prefix of the key, so order in GlobalVar.apis
		// decides overlaps. For example, key "AB123" matches both "A" and "AB", and whichever
		// comes first wins. A null key, or a key matching no id, gives null.
		if (facilityKey == null) return null;

		for (int i = 0; i < GlobalVar.apis.getApiInfo().size(); i++) {
			ResponseGetApiInfo info = GlobalVar.apis.getApiInfo().get(i);
			if (facilityKey.startsWith(info.getId())) {
				return info;
			}
		}
		return null;
	}

	/**
	 * 施設名を同期し、URL取得済みの場合は最終ログイン施設を再読み込みする
	 */
	@Override
	public void getInfo() {
		// Names are synchronized on a new thread. On completion, isGetUrl is cleared before
		// reloading, so one set of the flag causes at most one reload. Errors are only logged.
		FacilityNameUpdateUseCase.getInstance(FacilityDependencyInjector.provideFacilityDataSource())
				._executeSynchronizeFacilitiesName()
				.subscribeOn(Schedulers.newThread())
				.observeOn(mView.getSchedulerProvider().ui())
				.subscribe( () -> {
					if (GlobalVar.isGetUrl) {
						GlobalVar.isGetUrl = false;
						LogEx.i("★★★★★★★ success.");
						refreshLatestLoggedInFacilityOnApp();
					}
				}, (e) -> LogEx.e("ERROR:" + e.getMessage()));
	}

	/*
	 * classes
	 */
	private final class FacilitiesWebChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Already allowed means the prompt is granted at once with retain. Otherwise the
			// prompt is stored and either the rationale dialog is requested through the request
			// stream or the permission is requested directly. The answer arrives later through
			// onRequestPermissionsResult.
			if (!mView.isFineLocationAccessAllowed()) {
				if (mView.shouldShowAccessFineLocationRequestPermissionRationale()) {
					mOrigin = origin;
					mCallback = callback;
					sendRequest(new ShowPermissionRationaleRequest());
				} else  {
					mOrigin = origin;
					mCallback = callback;
					mView.requestAccessFineLocationPermission();
				}
			} else  {
				callback.invoke(origin, true, true);
			}
		}

		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
			// Returning true tells the WebView the app owns this chooser, so the view must
			// eventually invoke filePathCallback itself, with null to cancel.
			mView.showFileChooser(filePathCallback, fileChooserParams);
			return true;
		}
	}

	private final class FacilitiesWebViewClient extends CommonWebViewClient {
		/**
		 * Set by changeOtherFacility and consumed by the first onPageFinished that follows.
		 */
		private boolean mIsOtherFacility = false;

		public FacilitiesWebViewClient(final CommonWebViewClient.ICommonWebViewUserView userView) {
			super(userView);
		}

		public void changeOtherFacility() {
			mIsOtherFacility = true;
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String argUrl) {
			// The super call runs for its side effects only; its return value is ignored and this
			// method decides.
			super.shouldOverrideUrlLoading(view, argUrl);

			// Keeps at most five links, newest first. For example, [e,d,c,b,a] with new link f
			// drops a, then inserts f at index 0 to give [f,e,d,c,b]. The date list moves in step,
			// and both are written to Crashlytics custom keys so crash reports show recent links.
			if (argUrl != null) {
				//Linkをfirabaseに保存する処理
				if (urlList.size() >= 5) {
					urlList.remove(4);
					dateList.remove(4);
				}
				urlList.add(0, argUrl);
				dateList.add(0, new Date());
				FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
				crashlytics.setCustomKey("LinkedUrlList", String.valueOf(urlList));
				crashlytics.setCustomKey("LinkedTimeList", String.valueOf(dateList));
			}

			// The number is never dialed directly. A confirmation dialog is requested through the
			// request stream, for example "tel:0123" gives "0123".
			if (argUrl.startsWith("tel:")) {
				final String telNum = StringUtils.substringAfter(argUrl, "tel:");
				final ConfirmTelephoneDialogRequest request = new ConfirmTelephoneDialogRequest(telNum);
				sendRequest(request);
				return true;
			}

			// A bearer token is added only when several conditions hold: the facility id and
			// system code are non-empty, the facility's API info says JWT, and the link is https
			// on the current page host. A null facility id passes the "" checks but makes
			// getApiInfo return null, so the link goes to the WebView. Returning false lets the
			// WebView load the link itself.
			if (argUrl.startsWith("http://")
					|| argUrl.startsWith("https://")) {
				Map<String, String> extraHeaders;
				ResponseGetApiInfo info = getApiInfo(GlobalVar.currentFacility);
				// JWT認証済みで、施設ページと同じホストへのhttpsのリンクの場合はリクエストヘッダに認証ヘッダを追加する
				if (!Objects.equals(GlobalVar.currentFacility, "")
						&& !Objects.equals(GlobalVar.currentSystemCode, "")
						&& info != null
						&& info.getIsJwt()
						&& isFacilityPageUrl(argUrl)) {
					String token = BusCatchAuthUseCase.getInstance().requestAuthLogin(GlobalVar.currentFacility, GlobalVar.currentSystemCode);
					extraHeaders = new HashMap<>();
					extraHeaders.put("Authorization", "Bearer " + token);
				} else {
					// 認証済みではない場合や施設ページ以外へのリンクの場合、WebViewの通常の読み込みに任せる
					return false;
				}
				view.loadUrl(argUrl, extraHeaders);
				return true;
			}else if (argUrl.startsWith("native://newBrowser/?")) {
				final String queryString = StringUtils.substringAfter(argUrl, "native://newBrowser/?");
				final String[] urlHalf = queryString.split("\\?");

				final boolean isPDFFile = urlHalf[0].endsWith(".pdf");

				Intent intent = new Intent(Intent.ACTION_VIEW);

				if (isPDFFile) {
					intent.setDataAndType(Uri.parse(queryString), "application/pdf");
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					if (InstalledApplicationUtils.isApplicationInstalled(intent)) {
						mView.executeStartActivity(intent);
						return true;
					}
				}

				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(queryString));
				// The generic path needs both an installed handler and an "http" prefix; otherwise
				// the not-supported snackbar shows. Either way the link is consumed.
				if (InstalledApplicationUtils.isApplicationInstalled(intent) && queryString.startsWith("http")) {
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mView.executeStartActivity(intent);
				} else {
					mView.showNotSupportedOperationSnackbar();
				}
				return true;
			}else if (argUrl.startsWith("native://requestToken?")) {
				// 施設ページからの要求の場合のみ、トークンを取得し、WebViewのコールバック関数（関数名のみ）に渡す
				String callback = StringUtils.substringAfter(argUrl,
						"native://requestToken?" + "callback=");
				// The callback name must consist only of word characters, '$' or '.', for example
				// "app.onToken" passes and "f()" fails. A URL without "callback=" yields "", which
				// also fails. The current page must also be the facility page.
				if (!callback.matches("[\\w$.]+") || !isFacilityPageUrl(view.getUrl())) {
					return false;
				}

				String token = "";
				ResponseGetApiInfo info = getApiInfo(GlobalVar.currentFacility);
				// Uses the same JWT conditions as the https branch. An empty token from the auth
				// use case also declines, so the WebView gets the URL back.
				if (Objects.equals(GlobalVar.currentFacility, "") ||
						Objects.equals(GlobalVar.currentSystemCode, "")
						|| info == null
						|| !info.getIsJwt()) {
					return false;
				} else {
					token = BusCatchAuthUseCase.getInstance().requestAuthLogin(GlobalVar.currentFacility, GlobalVar.currentSystemCode);
					if (Objects.equals(token, "")) {
						return false;
					}
				}
				// Provide token to WebView
				view.loadUrl("javascript:" + callback + "(\"" + token + "\");");
				return true;
			} else if (argUrl.startsWith("geo:") || argUrl.startsWith("market:")) {
				// geo: and market: links open in an external app only when one can handle them;
				// otherwise the snackbar shows. The WebView never loads them.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(argUrl));
				if (!InstalledApplicationUtils.isApplicationInstalled(intent)) {
					mView.showNotSupportedOperationSnackbar();
				} else  {
					mView.executeStartActivity(intent);
				}

				return true;
			} else if (argUrl.startsWith("native://brightness/?")) {
				final String brightness = StringUtils.substringAfter(argUrl, "native://brightness/?");
				// "full" maximizes brightness and "none" releases the override. Any other value is
				// ignored, but the URL is still consumed.
				if (brightness.equals("full")) {
					//画面輝度最大
					mView.changeBrightness(true);
				} else if (brightness.equals("none")) {
					//画面輝度オーバーライド
					mView.changeBrightness(false);
				}
				return true;
			}else if (argUrl.startsWith("native://qrcode_reset/")) {
				onClickStartQrCodeReaderButton();
				return true;
			}
			else if (argUrl.startsWith("mailto:") || argUrl.startsWith("sms:")) {
				// mailto: and sms: use ACTION_SENDTO, unlike the ACTION_VIEW used by the other
				// external links.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(argUrl));
				if (!InstalledApplicationUtils.isApplicationInstalled(intent)) {
					mView.showNotSupportedOperationSnackbar();
				} else  {
					mView.executeStartActivity(intent);
				}

				return true;
			}
			else if (argUrl.startsWith("native://busmap/")) {
				mView.showMapFragment();
				return true;
			}
			else {
				// Any other scheme goes to an external app in a new task. Only the https fallback
				// and the declined token request let the WebView handle a URL itself.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(argUrl));
				if (!InstalledApplicationUtils.isApplicationInstalled(intent)) {
					mView.showNotSupportedOperationSnackbar();
				} else  {
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mView.executeStartActivity(intent);
				}
				return true;
			}
		}

		/** 現在の施設ページと同じホストへのhttpsのURLか */
		private boolean isFacilityPageUrl(final String url) {
			// True only for https on exactly the stored host. An http link to the same host, or an
			// empty stored host, gives false.
			return url != null && url.startsWith("https://")
					&& StringUtils.isNotEmpty(GlobalVar.currentPageHost)
					&& GlobalVar.currentPageHost.equals(Uri.parse(url).getHost());
		}

		@Override
		public void onPageFinished(WebView webView, String url) {
			super.onPageFinished(webView, url);
			// After a facility switch, the first finished page clears back history, so Back cannot
			// return to the previous facility's pages. It then drops the flag and grays the action
			// bar.
			if(mIsOtherFacility){
				webView.clearHistory();
				mIsOtherFacility = false;
				mView.actionBarGray();
			}

		}
	}

	/**
	 * Serializable data carried in the telephone dialog arguments. The class is public so the
	 * handler of the dialog's result can read the number back.
	 */
	public static final class ConfirmTelephoneCallbackData extends AbsTypeSafeDataContainer {

		private static final long serialVersionUID = 8912510303573588494L;
		private String mTelNum;
		public ConfirmTelephoneCallbackData(final String telNum) {
			mTelNum = telNum;
		}

		public String getTelNum() {
			return mTelNum;
		}
	}

	private static final class ConfirmTelephoneDialogRequest implements ISafetyProcessStreamHandler.ITypeSafeRequest {
		/**
		 * mRequestHandler dispatches on this code, so it must stay distinct from
		 * ShowPermissionRationaleRequest's code.
		 */
		private static final int WHAT = 161;
		private String mTelNum;
		public ConfirmTelephoneDialogRequest(final String telNum) {
			mTelNum = telNum;
		}

		public String getTelNum() {
			return mTelNum;
		}

		@Override
		public int getWhat() {
			return WHAT;
		}
	}

	private static final class ShowPermissionRationaleRequest implements ISafetyProcessStreamHandler.ITypeSafeRequest {
		/**
		 * This code selects the rationale-dialog case in mRequestHandler.
		 */
		private static final int WHAT = 160;

		@Override
		public int getWhat() {
			return WHAT;
		}
	}


}
