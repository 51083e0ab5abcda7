/*
 * Drives the facility registration screen: it checks a typed facility id, registers the facility
 * with the server and local store, and registers the push token for it. While the user types, the
 * incremental search relay sets mIsInputSystemCodeNeededFacility. onClickCertificate and
 * registerFacility later read that flag to choose between two registration chains: one that may
 * open the password page, and one that registers directly. QR input comes in two forms. URL or
 * service codes go through qrGetUser into onClickCertificate. Underscore-joined triples go through
 * readQR into the recursive registerAndAuth. attachView must run before any other call, because
 * every path uses mView.
 */
package jp.co.valviro.bconnect.architecture.ui.presenter.facility.setting;

import android.content.Intent;
import android.os.Message;

import com.jakewharton.rxrelay2.PublishRelay;
import com.uber.autodispose.AutoDispose;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jp.co.calretec.expert.android.commons.utils.AioLog;
import jp.co.valviro.bconnect.R;
import jp.co.valviro.bconnect.architecture.domain.CacheRelay;
import jp.co.valviro.bconnect.architecture.domain.data_container.ITypeSafeDataContainer;
import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;
import jp.co.valviro.bconnect.architecture.domain.usecase.ConfigUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.DeviceTokenRegisterUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.FacilityInfoUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.FacilityRegisterUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.FirebaseEventUseCase;
import jp.co.valviro.bconnect.architecture.domain.usecase.GlobalVar;
import jp.co.valviro.bconnect.architecture.repository.db.DatabaseManipulateException;
import jp.co.valviro.bconnect.architecture.ui.contract.facility.setting.FacilityDataForCertificationPassword;
import jp.co.valviro.bconnect.architecture.ui.contract.facility.setting.FacilityRegisterFragmentContract;
import jp.co.valviro.bconnect.architecture.ui.contract.facility.setting.QrCodeReaderActivityContract;
import jp.co.valviro.bconnect.architecture.ui.presenter.ISafetyProcessStreamHandler;
import jp.co.valviro.bconnect.architecture.ui.presenter.facility.AbsFacilityPassworByQrFragmentPresenter;
import jp.co.valviro.bconnect.architecture.ui.presenter.facility.FacilityRegistrationResult;
import jp.co.valviro.bconnect.data.config.ResponseGetApiInfo;
import jp.co.valviro.bconnect.data.vish.CertificationFacility;
import jp.co.valviro.bconnect.data.vish.VishApiResultCode;
import jp.co.valviro.bconnect.data.vish.VishResponse;
import jp.co.valviro.bconnect.event.FacilityListRefreshEvent;
import jp.co.valviro.bconnect.fcm.BConnectFirebaseMessagingService;
import jp.co.valviro.bconnect.network.app_layer.NetworkErrorUtil;
import jp.co.valviro.bconnect.network.request.vish.CertificationGetUserAdaptor;
import jp.co.valviro.bconnect.network.request.vish.VishApiException;
import jp.co.valviro.bconnect.network.request.vish.VishServiceKind;
import jp.co.valviro.bconnect.utils.AioRxJavaErrorHandler;
import jp.co.valviro.bconnect.utils.FirebaseUtil;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class FacilityRegisterFragmentPresenter extends AbsFacilityPassworByQrFragmentPresenter implements FacilityRegisterFragmentContract.IFacilityRegisterFragmentPresenter {

    private static final String LOG_TAG = FacilityRegisterFragmentPresenter.class.getSimpleName();
    /**
     * Built by the inherited generateMessageReceiver and handed out unchanged by
     * getMessageReceiver.
     */
    private final CacheRelay<Message> mMessageCacheRelay = generateMessageReceiver();
    /**
     * Replaced with a fresh relay on every initializeIncrementalSearchRelay call, including the
     * call from its own error handler.
     */
    private PublishRelay<String> mIncrementalSearchFormWatchRelay;
    private FacilityRegisterUseCase mRegisterUseCase;
    private FacilityInfoUseCase mFacilityInfoUseCase;
    private DeviceTokenRegisterUseCase mDeviceTokenRegisterUseCase;
    private FirebaseEventUseCase mFirebaseEventUseCase;
    private FacilityRegisterFragmentContract.IFacilityRegisterFragmentView mView;
    /**
     * Starts true, so the system use code form counts as needed until a lookup for a recognised
     * facility id succeeds.
     */
    private boolean mIsInputSystemCodeNeededFacility = true;
    /**
     * Holds the facility key, system code and password triples still waiting in a QR chain;
     * registerAndAuth drops the first three entries after each success.
     */
    private String[] developQRCode = new String[]{};

    /**
     * Device id kept for the whole readQR chain, because registerAndAuth takes no arguments and
     * runs again for each triple.
     */
    private String androidId = "";

    public FacilityRegisterFragmentPresenter(final FacilityRegisterUseCase argRegisterUseCase,
                                             final FacilityInfoUseCase argFacilityInfoUseCase,
                                             final DeviceTokenRegisterUseCase argDeviceTokenRegisterUseCase,
                                             final FirebaseEventUseCase argFirebaseEventUseCase) {
        mRegisterUseCase = argRegisterUseCase;
        mFacilityInfoUseCase = argFacilityInfoUseCase;
        mDeviceTokenRegisterUseCase = argDeviceTokenRegisterUseCase;
        mFirebaseEventUseCase = argFirebaseEventUseCase;
    }

    @Override
    public void attachView(final FacilityRegisterFragmentContract.IFacilityRegisterFragmentView argView) {
        mView = argView;
    }

    @Override
    public Consumer<ISafetyProcessStreamHandler.ITypeSafeRequest> getRequestHandler() {
        // The returned consumer only calls getWhat on each request and discards the value, so
        // requests trigger no work in this presenter.
        return ISafetyProcessStreamHandler.ITypeSafeRequest::getWhat;
    }

    @Override
    public CacheRelay<Message> getMessageReceiver() {
        return mMessageCacheRelay;
    }

    @Override
    public void initializeIncrementalSearchRelay() {
        // A new relay is needed here because an error ends the old stream; acceptFacilityIdInput
        // fails until this has run once.
        mIncrementalSearchFormWatchRelay = PublishRelay.create();
        // distinctUntilChanged skips a lookup when the trimmed id is the same as the last one
        // sent. Example: typing "A1", then a space, still sends "A1" once. Because a new relay
        // starts with no last value, the same id is looked up again after an error.
        mIncrementalSearchFormWatchRelay
                .subscribeOn(mView.getSchedulerProvider().newThread())
                .observeOn(mView.getSchedulerProvider().newThread())
                .distinctUntilChanged()
                .flatMapSingle(facilityId -> {
                    // Checks the id locally before any network call. An empty id, or one that
                    // matches no service kind, becomes an error, and that error takes the stream
                    // to the error handler below.
                    return Single.<String>create(emitter -> {
                        if (StringUtils.isEmpty(facilityId)) {
                            emitter.onError(new Exception("empty input facility Id."));
                            return;
                        }

                        final VishServiceKind kind = VishServiceKind.getByFacilityKey(facilityId);
                        if (kind == null) {
                            emitter.onError(new Exception("input facility id not matched to service Kinds"));
                            return;
                        }
                        emitter.onSuccess(facilityId);
                    });
                }).flatMapSingle(facilityId -> mRegisterUseCase.getCertificationType(facilityId))
                .observeOn(mView.getSchedulerProvider().ui())
                .as(AutoDispose.autoDisposable(mView.getScopeProvider()))
                .subscribe(type -> {
                            // A lookup that fails on the server, or returns facility type id 0,
                            // keeps the system use code form shown. Only an OK status with a
                            // non-zero type hides the form and clears the flag.
                            final boolean isErrorOnRequest = type.getStatus() != VishApiResultCode.OK;
                            final boolean isInvalidFormat = type.getFacilityTypeId() == 0;
                            if (isErrorOnRequest || isInvalidFormat) {
                                mIsInputSystemCodeNeededFacility = true;
                                mView.showSystemUseCodeInputForm();
                            } else {
                                mIsInputSystemCodeNeededFacility = false;
                                mView.hideSystemUseCodeInputForm();
                            }
                        },

                        error -> {
                            // Rebuilds the relay first so later keystrokes are still watched. It
                            // then falls back to asking for the system use code, the same as the
                            // initial state.
                            AioLog.w(LOG_TAG, error.getMessage());
                            initializeIncrementalSearchRelay();
                            mIsInputSystemCodeNeededFacility = true;
                            mView.showSystemUseCodeInputForm();
                        }
                );
    }

    @Override
    public void outFocusPasswordInputForm() {
        mView.hideKeyboard();
    }

    @Override
    public void acceptFacilityIdInput(final String argFacilityId) {
        // Trimming here matches the trim in onClickCertificate, so the lookup and the registration
        // see the same id.
        mIncrementalSearchFormWatchRelay.accept(argFacilityId.trim());
    }

    @Override
    public void onClickCertificate(final String argFacilityId, final String argSystemUseCode, final String argAndroidId) {
        final String removeSpacesFacilityId = argFacilityId.trim();
        final VishServiceKind serviceKind = VishServiceKind.getByFacilityKey(removeSpacesFacilityId);
        // When the code form is needed, the typed code is trimmed and NFKC-normalised, so
        // full-width "１２３" becomes "123". Otherwise the facility id itself is used as the system
        // use code, which means validation only fails on the facility id.
        final String internalSystemUseCode = mIsInputSystemCodeNeededFacility ? Normalizer.normalize(argSystemUseCode.trim(), Normalizer.Form.NFKC) : removeSpacesFacilityId;
        if (!validateInput(serviceKind, removeSpacesFacilityId, internalSystemUseCode)) {
            return;
        }

        // The keyboard is hidden only after validation passes, so the user can still correct a
        // field that shows an error.
        mView.hideKeyboard();

        //既に登録済の施設なら登録済と表示して終了する
        for (final FacilityEntity facility : mFacilityInfoUseCase.getFacilities().blockingGet()) {
            // A facility counts as a duplicate only when both the id and the system use code
            // match. The same id with a different code goes on to registration. getFacilities is
            // read with blockingGet, so this thread waits for the stored list.
            if (Objects.equals(removeSpacesFacilityId, facility.getFacilityId()) && Objects.equals(internalSystemUseCode, facility.getSystemUseCode())) {
                mView.showErrorSnackbar("既に登録されている施設です");
                return;
            }
        }

        // Ids whose second character is '5' are not registered here. The view gets every argument
        // that registerFacility needs, so it can call registerFacility itself after its alert.
        if (removeSpacesFacilityId.charAt(1) == '5') {
            mView.showTextFieldAlert(serviceKind, removeSpacesFacilityId, internalSystemUseCode, argAndroidId);
            return;
        }

        registerFacility(serviceKind, removeSpacesFacilityId, internalSystemUseCode, argAndroidId);
    }

    @Override
    public void registerFacility(VishServiceKind serviceType, String removeSpacesFacilityId, String internalSystemUseCode, String argAndroidId) {

        // Both branches hide the progress bar in doFinally. The analytics event below is sent as
        // soon as either chain starts, whatever its outcome.
        mView.showProgressBar();
        if (mIsInputSystemCodeNeededFacility) {
            transitInputPasswordPage(serviceType, removeSpacesFacilityId, internalSystemUseCode, argAndroidId);
        } else {
            fetchSystemUseCodeAndRegisterFacility(serviceType, removeSpacesFacilityId, internalSystemUseCode, argAndroidId);
        }
        mFirebaseEventUseCase.sendEvent(FirebaseEventUseCase.FirebaseEventType.FACILITY_REGISTER);
    }

    private void fetchSystemUseCodeAndRegisterFacility(final VishServiceKind argServiceKind, final String argFacilityId, final String argSystemUseCode, final String argAndroidId) {
        // Used when the code form was hidden. A non-OK certification status becomes a
        // VishApiException, which handleError turns into a message formatted with the result code.
        mRegisterUseCase.requestFacilityCertification(argServiceKind, argFacilityId, argSystemUseCode, argAndroidId)
                .subscribeOn(mView.getSchedulerProvider().newThread())
                .flatMap(argFacility -> {
                    if (argFacility.getStatus() != VishApiResultCode.OK) {
                        return Single.error(new VishApiException(argFacility.getStatus()));
                    }
                    // Stores the facility. The resulting pair carries the certification (with its
                    // system code) first and the stored row id second; the token step below uses
                    // both.
                    return mRegisterUseCase.registerWithoutPasswordFacility(argFacilityId, argFacility);
                })
                .flatMapCompletable(argCertificationAndFacilityIdPair -> {
                    return Completable.create(emitter -> {
                        final String token = BConnectFirebaseMessagingService.getToken();
                        // A missing push token, or a token rejected by the server, still completes
                        // normally. The facility stays registered, and only the registered flag on
                        // the stored row is left unset.
                        if (StringUtils.isEmpty(token)) {
                            emitter.onComplete();
                            return;
                        }

                        final long registeredId = argCertificationAndFacilityIdPair.second;
                        final String systemUseCode = argCertificationAndFacilityIdPair.first.getSystemCode();

                        final VishResponse response = mDeviceTokenRegisterUseCase.registerTokenFacility(argServiceKind, argFacilityId, systemUseCode, token).blockingGet();
                        if (response.getStatus() != VishApiResultCode.OK) {
                            emitter.onComplete();
                            return;
                        }

                        // Marks the stored row identified by registeredId only after the server
                        // has accepted the token.
                        mDeviceTokenRegisterUseCase.updateTokenRegisteredFlags(registeredId).blockingAwait();
                        emitter.onComplete();
                    });
                })
                .observeOn(mView.getSchedulerProvider().ui())
                .doFinally(() -> mView.hideProgressBar())
                .as(AutoDispose.autoDisposable(mView.getScopeProvider()))
                .subscribe(
                        () -> {
                            // Reached only when the whole chain completes. It shows the last
                            // logged-in facility and switches to the list tab.
                            refreshLatestLoggedInFacilityOnApp();
                        },
                        error -> {
                            FirebaseUtil.getInstance().setRecordError(error);
                            handleError(error);
                        }
                )
        ;
    }

    private void transitInputPasswordPage(final VishServiceKind argServiceType, final String argFacilityId, final String internalSystemUseCode, final String argAndroidId) {
        // Used when the code form was shown. The server result decides whether the user is sent to
        // the password page or the facility is registered on the spot.
        mRegisterUseCase.requestFacilityCertification(argServiceType, argFacilityId, internalSystemUseCode, argAndroidId)
                .subscribeOn(mView.getSchedulerProvider().newThread())
                .flatMap(argFacility -> {
                    return Single.<FacilityDataForCertificationPassword>create(emitter -> {
                        if (argFacility.getStatus() != VishApiResultCode.OK) {
                            emitter.onError(new VishApiException(argFacility.getStatus()));
                            return;
                        }

                        // With no password registered, the typed system code is copied into the
                        // certification and storage starts on a separate subscription. That
                        // subscription is not bound to the view scope, and its failures are only
                        // recorded. The facility data is still emitted afterwards in both cases.
                        if (!argFacility.isRegistered()) {
                            // パスワードが登録されていない場合はパスワードなしで登録する
                            argFacility.setSystemCode(internalSystemUseCode);
                            registerFacilityWithoutPassword(argServiceType, argFacilityId, argFacility);
                        }

                        // 画面遷移して、パスワードを入れるフォームに移動させる準備を作る
                        FacilityDataForCertificationPassword facilityData = new FacilityDataForCertificationPassword.Builder()
                                .setFacilityKey(argFacilityId)
                                .setSystemCode(internalSystemUseCode)
                                .setCertificationFacility(argFacility)
                                .build();
                        emitter.onSuccess(facilityData);
                    });
                })
                .observeOn(mView.getSchedulerProvider().ui())
                .doFinally(() -> mView.hideProgressBar())
                .as(AutoDispose.autoDisposable(mView.getScopeProvider()))
                .subscribe(
                        facilityData -> {
                            // A facility with a password goes to the password page with the
                            // prepared data; otherwise the app refreshes and shows the latest
                            // logged-in facility.
                            if (facilityData.isPasswordRegisterd()) {
                                mView.transitToCertificationPassword(facilityData);
                            } else {
                                refreshLatestLoggedInFacilityOnApp();
                            }
                        },
                        error -> {
                            FirebaseUtil.getInstance().setRecordError(error);
                            handleError(error);
                        }
                );
    }

    private void registerFacilityWithoutPassword(final VishServiceKind argServiceKind, final String argFacilityId, final CertificationFacility argFacility) {
        // Subscribed with no scheduler, so it runs on the thread that calls it, which is the
        // certification chain's new thread in transitInputPasswordPage. It follows the same token
        // rules as fetchSystemUseCodeAndRegisterFacility, but shows nothing to the user.
        mRegisterUseCase.registerWithoutPasswordFacility(argFacilityId, argFacility)
                .subscribe(
                        argCertificationAndFacilityIdPair -> {
                            final String token = BConnectFirebaseMessagingService.getToken();
                            if (StringUtils.isEmpty(token)) {
                                return;
                            }
                            final long registeredId = argCertificationAndFacilityIdPair.second;
                            final String systemUseCode = argCertificationAndFacilityIdPair.first.getSystemCode();
                            final VishResponse response = mDeviceTokenRegisterUseCase.registerTokenFacility(argServiceKind, argFacilityId, systemUseCode, token).blockingGet();
                            if (response.getStatus() != VishApiResultCode.OK) {
                                return;
                            }
                            mDeviceTokenRegisterUseCase.updateTokenRegisteredFlags(registeredId).blockingAwait();
                        },
                        error -> FirebaseUtil.getInstance().setRecordError(error)
                );
    }

    private boolean validateInput(VishServiceKind argServiceKind, String argRemoveSpacesFacilityId, String argRemoveSpacesSystemUseCode) {
        // Every check runs before returning, so all broken fields show their messages together.
        final boolean isEmptySystemUseCode = StringUtils.isEmpty(argRemoveSpacesSystemUseCode);
        final boolean isEmptyFacilityId = StringUtils.isEmpty(argRemoveSpacesFacilityId);
        final boolean isInvalidFacilityId = argServiceKind == null;

        // An empty id shows only the no-input message; the invalid-id message is for a non-empty
        // id that matched no service kind.
        if (isEmptyFacilityId) {
            mView.showFacilityIdInputErrorMessage(mView.getResourceManager().getString(R.string.facility_register_error_no_input_facility_id));
        } else if (isInvalidFacilityId) {
            mView.showFacilityIdInputErrorMessage(mView.getResourceManager().getString(R.string.facility_register_error_invalid_facility_id));
        }

        if (isEmptySystemUseCode) {
            mView.showSystemUseCodeInputErrorMessage(mView.getResourceManager().getString(R.string.facility_register_error_no_input_system_use_code));
        }

        // Returns true only when the id is non-empty, maps to a service kind, and the system use
        // code is non-empty.
        return !(isEmptyFacilityId || isInvalidFacilityId || isEmptySystemUseCode);
    }

    @Override
    public void refreshLatestLoggedInFacilityOnApp() {
        // Posted as sticky, so a facility list that subscribes later still receives the refresh.
        EventBus.getDefault().postSticky(new FacilityListRefreshEvent());

        // Blocks until the last-login facility is read. When none exists, nothing is shown and the
        // screen stays where it is.
        mFacilityInfoUseCase.getLastLoginFacility().blockingGet()
                .ifPresentOrElse(
                        facility -> {
                            mView.loadFacilityWebPage(facility);
                            mView.transitToFacilityListTabTop();

                        },
                        () -> {
                        }
                );
    }

    @Override
    public void handleError(final Throwable argTr) {
        mView.hideProgressBar();
        // Rx errors can arrive wrapped, so the innermost cause is unwrapped before its type is
        // checked.
        final Throwable throwable = AioRxJavaErrorHandler.extractNestedThrowable(argTr);

        String msg = null;
        // API errors get a message formatted with their result code, storage errors get a fixed
        // message, and IO errors get the network message chosen for that exception. Any other
        // type, or an empty message, falls back to the unknown-error text.
        if (throwable instanceof VishApiException) {
            VishApiException ex = (VishApiException) throwable;
            msg = getApiErrorResponseMessage(ex.getResultCode());

        } else if (throwable instanceof DatabaseManipulateException) {
            msg = mView.getResourceManager().getString(R.string.password_error_msg_failed_db_register);
        } else if (throwable instanceof IOException) {
            msg = mView.getResourceManager().getString(NetworkErrorUtil.getNetworkErrorMsg((IOException) throwable));
        }

        if (StringUtils.isEmpty(msg)) {
            msg = mView.getResourceManager().getString(R.string.password_error_msg_failed_unknown_error);
        }

        mView.showErrorSnackbar(msg);

    }

    @Override
    public void qrGetUser(Intent data, String androidId) {
        // A null intent leaves the code as an empty string, and that empty string still goes
        // through both lookups below.
        String strCodeData = "";
        if (data != null) {
            final QrCodeReaderActivityContract.ReadQrCodeUketsukeKey qrCodeData = ITypeSafeDataContainer.exporting(data);
            strCodeData = qrCodeData.getReadText();
        }
        // The API list is requested first because getApiInfo reads GlobalVar.apis, which that
        // request fills. If the request fails, the method stops with a network error.
        boolean isok = ConfigUseCase.getInstance().requestGetApi();
        if (!isok) {
            mView.showErrorSnackbar("ネットワークエラー");
            return;
        }

        ResponseGetApiInfo apiinfo = getApiInfo(strCodeData);
        // Codes that match a configured QR URL with the serial flag set are read as URL query
        // parameters. Example: "?facility_id=F1&system_code=C9" registers F1 with C9. shisetsu_id
        // is used ahead of facility_id when both are present.
        if(apiinfo!= null && apiinfo.getQrSerial())
        {
            try {
                URL url = new URL(strCodeData);

                Map<String, String> params = splitQuery(url);
                String facilityid = params.get("shisetsu_id");
                if(facilityid== null){
                    facilityid = params.get("facility_id");
                }
                String systemcode = params.get("system_code");
                if (facilityid == null || systemcode == null) {
                    mView.showErrorSnackbar("施設登録に使用するQRコードではありません。");
                    return;
                }

                // The system code from the QR is only used if the code form is currently needed;
                // otherwise onClickCertificate uses the facility id in its place.
                onClickCertificate(facilityid, systemcode, androidId);
                return;
            } catch (MalformedURLException e) {
                mView.showErrorSnackbar("QRコードの読み取りに異常が発生しました。");
                return;
            } catch (UnsupportedEncodingException e) {
                // An encoding failure only prints a stack trace and falls through to the service
                // lookup below, unlike a malformed URL, which stops here.
                e.printStackTrace();
            }
        }

        // Other codes are resolved by CertificationGetUserAdaptor. Its result is handled after
        // observeOn, on the UI scheduler, and the returned empty string only keeps the chain
        // typed.
        CertificationGetUserAdaptor.getServiceSingle(strCodeData)
                .subscribeOn(mView.getSchedulerProvider().newThread())
                .observeOn(mView.getSchedulerProvider().ui())
                .flatMap(
                        argResult -> {
                            if (argResult.getFacilityKey() == null || argResult.getSystemCode() == null) {
                                mView.showErrorSnackbar("施設登録に使用するQRコードではありません。");
                            } else {
                                onClickCertificate(argResult.getFacilityKey(), argResult.getSystemCode(), androidId);
                            }
                            return Single.just("");
                        }
                )
                .doOnError(throwable -> {
                    FirebaseUtil.getInstance().setRecordError(throwable);
                    mView.showErrorSnackbar(throwable.getMessage());
                })
                .subscribe((r, e) -> {
                });
    }

    private String getApiErrorResponseMessage(final VishApiResultCode argResultCode) {
        int formatId;

        // Only NO_RESULT has its own message; every other code uses the common text. Both messages
        // receive the code's value as a format argument.
        switch (argResultCode) {
            case NO_RESULT:
                formatId = R.string.facility_register_error_failed_certification_facility;
                break;

            default:
                formatId = R.string.facility_register_error_common;
                break;
        }

        return mView.getResourceManager().getString(formatId, argResultCode.getValue());
    }

    @Override
    public void readQR(String code, String androidId) {
        // Example: "K1_S1_P1_K2_S2_P2" splits into six parts, registers K1 with S1 and password
        // P1, and then goes on to K2.
        developQRCode = code.split("_");
        this.androidId = androidId;
        registerAndAuth();
    }

    // developQRCode は「施設キー_システムコード_パスワード」の組を連ねたもので、先頭の組から順に登録する
    private void registerAndAuth() {
        // Fewer than three parts cannot form a triple, so the user is sent back to normal
        // registration.
        if (developQRCode.length <= 2) {
            mView.showErrorSnackbar("エラーが発生したため、通常登録で登録してください");
            return;
        }
        final VishServiceKind serviceType = VishServiceKind.getByFacilityKey(developQRCode[0]);
        // Only the first triple is used on each round. The service kind comes from the first key,
        // and the device id stored by readQR goes with it.
        mRegisterUseCase.requestFacilityCertification(serviceType, developQRCode[0], developQRCode[1], androidId)
                .subscribeOn(mView.getSchedulerProvider().newThread())
                .flatMap(certificationResult -> Single.<FacilityDataForCertificationPassword>create(emitter -> {
                    if (certificationResult.getStatus() != VishApiResultCode.OK) {
                        emitter.onError(new VishApiException(certificationResult.getStatus()));
                        return;
                    }
                    // 画面遷移して、パスワードを入れるフォームに移動させる準備を作る
                    emitter.onSuccess(new FacilityDataForCertificationPassword.Builder()
                            .setFacilityKey(developQRCode[0])
                            .setSystemCode(developQRCode[1])
                            .setCertificationFacility(certificationResult)
                            .build()
                    );
                }))
                .observeOn(mView.getSchedulerProvider().ui())
                .as(AutoDispose.autoDisposable(mView.getScopeProvider()))
                .subscribe(facilityData -> {
                    // The chain continues only for a facility that has a password; otherwise it
                    // ends here and no message is shown.
                    if (facilityData.isPasswordRegisterd()) {
                        mRegisterUseCase
                                .certificatePassword(facilityData, developQRCode[2])
                                .subscribeOn(mView.getSchedulerProvider().newThread())
                                .flatMap(
                                        apiResult -> mRegisterUseCase.registerNewFacility(facilityData, apiResult)
                                )
                                .flatMap(ok -> {
                                    if (ok.getStatus() == VishApiResultCode.OK) {
                                        // After a successful store, the inherited
                                        // createRegisterFcmTokenSingle builds the final result. A
                                        // failed store maps to OTHERWISE, which shows the
                                        // fall-back message below.
                                        return createRegisterFcmTokenSingle(facilityData);
                                    } else {
                                        return Single.just(new FacilityRegistrationResult(FacilityRegistrationResult.RegistrationStatus.OTHERWISE, null));
                                    }
                                })
                                .observeOn(mView.getSchedulerProvider().ui())
                                .doOnSuccess(facilityRegistrationResult -> {
                                    if (facilityRegistrationResult.getStatus() == FacilityRegistrationResult.RegistrationStatus.COMPLETE) {

                                        // Drops the finished triple. Example: six parts leave
                                        // three, so the next round runs. Five parts leave two, so
                                        // the chain ends and the two leftover parts are ignored.
                                        List<String> stringArrayList = new ArrayList<>(Arrays.asList(developQRCode));
                                        stringArrayList.remove(0);
                                        stringArrayList.remove(0);
                                        stringArrayList.remove(0);
                                        if (stringArrayList.size() > 2) {
                                            developQRCode = stringArrayList.toArray(new String[stringArrayList.size()]);
                                            // Recursion uses the shortened array stored in the
                                            // field, so each round reads its triple from positions
                                            // 0 to 2 again.
                                            registerAndAuth();
                                        } else {
                                            mView.hideProgressBar();
                                            mView.transitToFacilityListTabTop();
                                        }
                                    } else {
                                        mView.showErrorSnackbar("エラー発生したため、通常登録で登録してください");
                                    }

                                })
                                .doOnError(throwable -> {
                                    // Errors are shown to the user here. The final subscriber
                                    // below only logs them, so they do not reach the global error
                                    // handler.
                                    FirebaseUtil.getInstance().setRecordError(throwable);
                                    handleError(throwable);
                                })
                                .as(AutoDispose.autoDisposable(mView.getScopeProvider()))
                                .subscribe(
                                        facilityRegistrationResult -> {
                                            AioLog.i(LOG_TAG, "facilityRegistrationResult: " + facilityRegistrationResult);

                                        },
                                        throwable -> {
                                            AioLog.e(LOG_TAG, "ERROR on submitting", AioRxJavaErrorHandler.extractNestedThrowable(throwable));
                                        }
                                );

                    }
                }, error -> {
                    FirebaseUtil.getInstance().setRecordError(error);
                    handleError(error);
                });


    }

    private ResponseGetApiInfo getApiInfo(String url) {
        // Entries are checked in list order, and the first match wins. Each entry's QR URL is a
        // comma-separated list of fragments, and a match means the scanned code contains one of
        // those fragments. Entries without a QR URL are skipped, and null is returned when nothing
        // matches.
        for (int i = 0; i < GlobalVar.apis.getApiInfo().size(); i++) {
            ResponseGetApiInfo apiinfo = GlobalVar.apis.getApiInfo().get(i);
            if(apiinfo.getQrUrl() != null)
            {
                String [] urls = apiinfo.getQrUrl().split(",");
                for (String s:
                        urls) {
                    if(url.contains(s))
                    {
                        return apiinfo;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Keeps parameter order; a repeated name keeps its last value. The value is everything after
     * the first '=', so "code=a=b" gives "a=b"; both parts are UTF-8 decoded, so "a%20b" and "a+b"
     * both become "a b". A URL without a query gives an empty map, and a pair without '=' is
     * skipped.
     */
    static Map<String, String> splitQuery(URL url) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        String query = url.getQuery();
        if (query == null) {
            return query_pairs;
        }
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            if (idx < 0) {
                continue;
            }
            query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }
        return query_pairs;
    }
}
