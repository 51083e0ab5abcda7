/*
 * Runs a step-by-step notification diagnosis for one diagnosis facility and records each step's
 * status in the diagnosis data source. Each diagnosis method wraps one check in a Single: Google
 * Play services, the OS notification setting, the device token, facility certification, token
 * registration and a test push. Each Single emits the entity that updateDiagnosis returns.
 * diagnosisObservable runs these checks in a fixed order, blocking on each one, and stops at the
 * first FAILER. Every method finds its facility through the shared mDiagnosisFacilityUniqueId, so
 * the id must be set before the per-step methods are called.
 */
package jp.co.valviro.bconnect.architecture.domain.usecase;

import static jp.co.valviro.bconnect.architecture.domain.entity.DiagnosisEntity.DiagnosisStatus.SUCCESS;
import static jp.co.valviro.bconnect.architecture.domain.entity.DiagnosisEntity.DiagnosisType.CHECK_FACILITY;
import static jp.co.valviro.bconnect.architecture.domain.entity.DiagnosisEntity.DiagnosisType.GET_TOKEN;
import static jp.co.valviro.bconnect.architecture.domain.entity.DiagnosisEntity.DiagnosisType.GOOGLE_PLAY_SERVICE_SETTING;
import static jp.co.valviro.bconnect.architecture.domain.entity.DiagnosisEntity.DiagnosisType.OS_SETTING;
import static jp.co.valviro.bconnect.architecture.domain.entity.DiagnosisEntity.DiagnosisType.SEND_PUSH;
import static jp.co.valviro.bconnect.architecture.domain.entity.DiagnosisEntity.DiagnosisType.SEND_TOKEN;
import static jp.co.valviro.bconnect.network.request.vish.VishServiceKind.getByFacilityKey;
import static org.apache.commons.lang3.StringUtils.isEmpty;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.List;

import jp.co.calretec.expert.android.commons.utils.AioLog;
import jp.co.valviro.bconnect.application.BConnectApplication;
import jp.co.valviro.bconnect.architecture.di.FacilityDependencyInjector;
import jp.co.valviro.bconnect.architecture.domain.entity.DiagnosisEntity;
import jp.co.valviro.bconnect.architecture.domain.entity.DiagnosisEntity.DiagnosisStatus;
import jp.co.valviro.bconnect.architecture.domain.entity.DiagnosisEntity.DiagnosisType;
import jp.co.valviro.bconnect.architecture.domain.entity.DiagnosisFacilityEntity;
import jp.co.valviro.bconnect.architecture.repository.IDiagnosisFacilityDataSource;
import jp.co.valviro.bconnect.architecture.repository.ILoggedInFacilityDataSource;
import jp.co.valviro.bconnect.architecture.ui.views.ProductScheduleProvider;
import jp.co.valviro.bconnect.data.vish.CertificationInfo;
import jp.co.valviro.bconnect.data.vish.VishApiResultCode;
import jp.co.valviro.bconnect.fcm.BConnectFirebaseMessagingService;
import jp.co.valviro.bconnect.fcm.NotificationHelper;
import jp.co.valviro.bconnect.network.request.vish.CertificationInfoApiAdapter;
import jp.co.valviro.bconnect.network.request.vish.CertificationSendPushTestApiAdapter;
import jp.co.valviro.bconnect.network.request.vish.VishApiNotSupportedException;
import jp.co.valviro.bconnect.utils.FirebaseUtil;

public class DiagnosisUseCase {

    /**
     * Single shared instance; every caller of getInstance works on the same facility id and data
     * source.
     */
    private static DiagnosisUseCase sInstance;

    /**
     * Assigned only in the constructor, so data sources passed to later getInstance calls never
     * replace it.
     */
    private IDiagnosisFacilityDataSource mDataSource;

    /**
     * Selects the diagnosis facility that every lookup below reads; one value is shared by all
     * callers, and the last id set wins.
     */
    private int mDiagnosisFacilityUniqueId;

    /**
     * The DiagnosisFacilityUseCase instance is requested only for what getInstance does; its
     * return value is not kept.
     */
    private DiagnosisUseCase(ILoggedInFacilityDataSource facilityDataSource, IDiagnosisFacilityDataSource diagnosisDataSource) {
        mDataSource = diagnosisDataSource;
        DiagnosisFacilityUseCase.getInstance(facilityDataSource, diagnosisDataSource);
    }

    /**
     * Only the first call's diagnosis data source is kept as mDataSource. Every call reloads the
     * diagnosis data source with the current logged-in facilities through DiagnosisFacilityUseCase,
     * which keeps their ids and codes half-width.
     */
    public static DiagnosisUseCase getInstance(ILoggedInFacilityDataSource facilityDataSource, IDiagnosisFacilityDataSource diagnosisDataSource) {
        if (sInstance == null) {
            sInstance = new DiagnosisUseCase(facilityDataSource, diagnosisDataSource);
        } else {
            DiagnosisFacilityUseCase.getInstance(facilityDataSource, diagnosisDataSource);
        }
        return sInstance;
    }

    public void setDiagnosisFacilityUniqueId(int diagnosisFacilityUniqueId) {
        mDiagnosisFacilityUniqueId = diagnosisFacilityUniqueId;
    }

    /**
     * 診断施設が存在しない時はnull
     */
    public DiagnosisEntity getDiagnosis(DiagnosisType type) {
        // A missing facility for the current id gives null rather than an exception; most getters
        // below follow the same pattern.
        DiagnosisFacilityEntity facility = mDataSource.getDiagnosisFacility(mDiagnosisFacilityUniqueId);
        if (facility == null) {
            return null;
        }
        return facility.getDiagnosis(type);
    }

    /**
     * 施設診断のバリデーションのみを行う
     */
    public Boolean validate() {
        // Only checks that a diagnosis facility exists for the current id; the boxed result is
        // never null here.
        DiagnosisFacilityEntity validateFacility = mDataSource.getDiagnosisFacility(mDiagnosisFacilityUniqueId);
        if (validateFacility == null) {
            return false;
        }
        return true;
    }

    /**
     * 診断に対しステータスを更新する
     */
    public DiagnosisEntity updateDiagnosis(DiagnosisType type, DiagnosisStatus status) {
        DiagnosisFacilityEntity facility = mDataSource.getDiagnosisFacility(mDiagnosisFacilityUniqueId);
        if (facility == null) {
            return null;
        }
        // The status is set on the facility entity first and then the data source's diagnosis time
        // is stamped; the entity returned below is read afterwards, so it already carries the new
        // status.
        facility.setStatus(type, status);
        mDataSource.setDiagnosisTimeAtNow();
        return facility.getDiagnosis(type);
    }

    /**
     * 診断に対し進行中にステータスを変更
     */
    public DiagnosisEntity progressDiagnosis(DiagnosisType type) {
        // Used by diagnosisObservable to publish an in-progress state before each network step.
        return updateDiagnosis(type, DiagnosisStatus.PROGRESS);
    }

    /**
     * 診断を初期化する
     */
    public void resetDiagnosis() {
        mDataSource.resetDiagnosis(mDiagnosisFacilityUniqueId);
    }

    /**
     * 診断リストの取得
     */
    public List<DiagnosisEntity> getDiagnosisList() {
        DiagnosisFacilityEntity facility = mDataSource.getDiagnosisFacility(mDiagnosisFacilityUniqueId);
        if (facility == null) {
            return null;
        }
        return facility.getDiagnosisList();
    }

    /**
     * 施設診断のステータスを取得する。
     */
    public DiagnosisStatus getDiagnosisFacilityStatus() {
        // 施設診断を取得する。
        final DiagnosisFacilityEntity facility = mDataSource.getDiagnosisFacility(mDiagnosisFacilityUniqueId);
        if (facility == null) {
            return null;
        }
        return facility.getStatus();
    }

    /**
     * 各タイプの診断のステータスを取得する。
     */
    public DiagnosisStatus getDiagnosisStatus(DiagnosisEntity.DiagnosisType type) {
        final DiagnosisFacilityEntity facility = mDataSource.getDiagnosisFacility(mDiagnosisFacilityUniqueId);
        if (facility == null) {
            return null;
        }
        // The facility is looked up a second time through getDiagnosis; the first lookup only
        // guards the null case.
        return getDiagnosis(type).getStatus();
    }

    /**
     * 施設診断の名前を取得する
     */
    public String getDiagnosisFacilityName() {
        // 施設診断を取得する。
        final DiagnosisFacilityEntity facility = mDataSource.getDiagnosisFacility(mDiagnosisFacilityUniqueId);
        if (facility == null) {
            return null;
        }
        // The name comes from the logged-in facility entity wrapped by the diagnosis facility.
        return facility.getFacility().getName();
    }
    //-----------------------------------------------Observer作成----------------------------------------------//

    /**
     * Google Play ServiceのSettingで使う、Google Play Serviceが有効かどうかの診断
     *
     * @return SUCCESS:Google Play Service有効
     */
    public Single<DiagnosisEntity> diagnosisGooglePlayService() {
        // The check runs only when the Single is subscribed; a disabled service is reported as a
        // FAILER status, not as onError.
        return Single.create(emitter -> emitter.onSuccess(enableGooglePlayService() ?
                updateDiagnosis(GOOGLE_PLAY_SERVICE_SETTING, SUCCESS) :
                updateDiagnosis(GOOGLE_PLAY_SERVICE_SETTING, DiagnosisStatus.FAILER)));
    }

    public boolean enableGooglePlayService() {
        // GooglePlayServiceの診断を行う。
        final int checkGooglePlayServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(BConnectApplication.getContext());

        // Any result other than ConnectionResult.SUCCESS, such as SERVICE_MISSING or
        // SERVICE_VERSION_UPDATE_REQUIRED, counts as unavailable.
        if (checkGooglePlayServices != ConnectionResult.SUCCESS) {
            return false;
        }

        return true;
    }

    /**
     * OSのSettingで使う、OSのPush通知がEnableかどうかの診断
     *
     * @return SUCCESS:OSのPush通知が有効
     */
    public Single<DiagnosisEntity> diagnosisOSSetting() {
        return Single.create(emitter -> {
            AioLog.info(this, () -> "start OSSetting");
            // The OS check runs and the status is stored on the subscribing thread.
            emitter.onSuccess(enableOSSetting() ?
                    updateDiagnosis(OS_SETTING, SUCCESS) :
                    updateDiagnosis(OS_SETTING, DiagnosisStatus.FAILER));
        });
    }

    public boolean enableOSSetting() {
        // Android OSのPush通知設定の診断を行う。
        return NotificationHelper.isNotificationEnabled(BConnectApplication.getContext());
    }

    /**
     * DeviceTokenが取得できているかどうかの診断
     *
     * @return SUCCESS:DeviceTokenが取得できている
     */
    public Single<DiagnosisEntity> diagnosisGetToken() {
        return Single.create(
                emitter -> {
                    AioLog.info(this, () -> "start getToken");
                    // StringUtils.isEmpty treats both null and "" as empty, so a token that has
                    // not yet been obtained gives FAILER.
                    emitter.onSuccess (
                            isEmpty(BConnectFirebaseMessagingService.getToken()) ?
                                    updateDiagnosis(GET_TOKEN, DiagnosisStatus.FAILER) :
                                    updateDiagnosis(GET_TOKEN, SUCCESS)
                    );
                }
        );
    }

    /**
     * 施設が有効かどうかの診断
     *
     * @return SUCCESS:施設が有効
     */
    public Single<DiagnosisEntity> diagnosisCheckFacility() {
        // An inner chain is started inside create and subscribed with empty handlers. Both its
        // result and its error are turned into an emitter.onSuccess carrying a status, so a failed
        // API call reaches the caller as FAILER rather than as an error.
        return Single.create(
                emitter -> Single.just(mDataSource.getDiagnosisFacility(mDiagnosisFacilityUniqueId))
                        .flatMap(entity -> {
                            // 施設IDを確認する。
                            AioLog.info(this, () -> "start checkFacility");
                            // The service kind is chosen from the facility id by getByFacilityKey;
                            // the id and the system use code are then sent to the certification
                            // info API.
                            return CertificationInfoApiAdapter.getServiceSingle(
                                    getByFacilityKey(entity.getFacility().getFacilityId()),
                                    entity.getFacility().getFacilityId(),
                                    entity.getFacility().getSystemUseCode());
                        }).doOnSuccess((CertificationInfo info) -> {
                    // Only VishApiResultCode.OK counts as success; every other result code is
                    // recorded as FAILER.
                    emitter.onSuccess(info.getStatus() == VishApiResultCode.OK ?
                            // スタータスがOKの場合、成功を返す
                            updateDiagnosis(CHECK_FACILITY, SUCCESS) :
                            // スタータスがOKじゃない場合、失敗を返す。
                            updateDiagnosis(CHECK_FACILITY, DiagnosisStatus.FAILER)
                    );
                }).doOnError(throwable -> {
                    // Every error is reported through FirebaseUtil before it is mapped to a
                    // status.
                    FirebaseUtil.getInstance().setRecordError(throwable);
                    // A facility whose service does not support this API passes this step, so
                    // diagnosisObservable goes on to SEND_TOKEN.
                    if (throwable instanceof VishApiNotSupportedException) {
                        // 未対応のAPIの場合は成功とする。
                        emitter.onSuccess(updateDiagnosis(CHECK_FACILITY, SUCCESS));
                    } else {
                        emitter.onSuccess(updateDiagnosis(CHECK_FACILITY, DiagnosisStatus.FAILER));
                    }
                }).subscribe(response -> {}, throwable -> {})
        );
    }

    /**
     * DeviceTokenがサーバーへ送信可能かの診断
     *
     * @return SUCCESS:送信成功
     */
    public Single<DiagnosisEntity> diagnosisSendToken() {
        // Uses the same pattern as diagnosisCheckFacility, but observeOn moves the registration
        // call onto a new thread from ProductScheduleProvider's scheduler.
        return Single.create(
                emitter -> Single.just(mDataSource.getDiagnosisFacility(mDiagnosisFacilityUniqueId))
                        .observeOn(ProductScheduleProvider.provideProductScheduler().newThread())
                        .flatMap(entity -> {
                            AioLog.info(this, () -> "start sendToken");
                            // The current FCM token is read here, after GET_TOKEN has confirmed it
                            // is not empty, and is registered for the facility's service kind, id
                            // and system use code.
                            return DeviceTokenRegisterUseCase.getInstance(FacilityDependencyInjector.provideFacilityDataSource()).registerTokenFacility(
                                    getByFacilityKey(entity.getFacility().getFacilityId()),
                                    entity.getFacility().getFacilityId(),
                                    entity.getFacility().getSystemUseCode(),
                                    BConnectFirebaseMessagingService.getToken());
                        }).doOnSuccess(response -> {
                    emitter.onSuccess(response.getStatus() == VishApiResultCode.OK ?
                            // スタータスがOKの場合、成功を返す
                            updateDiagnosis(SEND_TOKEN, SUCCESS) :
                            // スタータスがOKじゃない場合、失敗を返す。
                            updateDiagnosis(SEND_TOKEN, DiagnosisStatus.FAILER)
                    );
                }).doOnError(throwable -> {
                    FirebaseUtil.getInstance().setRecordError(throwable);
                    // Unlike the facility check, every error here, including an unsupported API,
                    // is recorded as FAILER.
                    emitter.onSuccess(updateDiagnosis(SEND_TOKEN, DiagnosisStatus.FAILER));
                }).subscribe(response -> {}, throwable -> {})
        );
    }

    /**
     * PushNotificationの送信を行う。
     */
    public Single<DiagnosisEntity> diagnosisSendPushNotification() {
        return Single.create(
                emitter -> Single.just(mDataSource.getDiagnosisFacility(mDiagnosisFacilityUniqueId))
                        .observeOn(ProductScheduleProvider.provideProductScheduler().newThread())
                        .flatMap(entity -> {
                            // プッシュ通知テストを行う。
                            AioLog.info(this, () -> "start sendPush");
                            // Asks the server to send a test push to the current token; reaching
                            // SEND_PUSH SUCCESS depends only on the API response status, not on
                            // the push arriving.
                            return CertificationSendPushTestApiAdapter.getServiceSingle(
                                    getByFacilityKey(entity.getFacility().getFacilityId()),
                                    entity.getFacility().getFacilityId(),
                                    entity.getFacility().getSystemUseCode(),
                                    BConnectFirebaseMessagingService.getToken());
                        }).doOnSuccess(response -> {
                    emitter.onSuccess(response.getStatus() == VishApiResultCode.OK ?
                            // スタータスがOKの場合、成功を返す
                            updateDiagnosis(SEND_PUSH, SUCCESS) :
                            // スタータスがOKじゃない場合、失敗を返す。
                            updateDiagnosis(SEND_PUSH, DiagnosisStatus.FAILER)
                    );
                }).doOnError(throwable -> {
                    FirebaseUtil.getInstance().setRecordError(throwable);
                    // Any error while sending the test push ends this step as FAILER.
                    emitter.onSuccess(updateDiagnosis(SEND_PUSH, DiagnosisStatus.FAILER));
                }).subscribe(response -> {}, throwable -> {})
        );
    }

    //-----------------------------------------------各Observable-Observable----------------------------------------------//

    /**
     * Observableを生成
     */
    public Observable<DiagnosisEntity> diagnosisObservable() {
        // Re-runs the diagnosis for the facility id that is already set.
        return diagnosisObservable(mDiagnosisFacilityUniqueId);
    }

    /**
     * Observableを生成
     */
    public Observable<DiagnosisEntity> diagnosisObservable(int diagnosisFacilityUniqueId) {

        // Nothing runs until subscription; each step is then run with blockingGet on the
        // subscribing thread, in the order the UI receives them.
        return Observable.create(emitter -> {
            // The id is set before any step so that every step and every updateDiagnosis call
            // reads the same facility.
            setDiagnosisFacilityUniqueId(diagnosisFacilityUniqueId);
            DiagnosisEntity entity = diagnosisGooglePlayService().blockingGet();
            emitter.onNext(entity);

            // Each local check stops the chain on FAILER. For example, with OS notifications off,
            // a subscriber gets GOOGLE_PLAY_SERVICE_SETTING SUCCESS, then OS_SETTING FAILER, then
            // completion; the later steps keep whatever status they had.
            if (entity.getStatus() == DiagnosisStatus.FAILER) {
                emitter.onComplete();
                return;
            }

            entity = diagnosisOSSetting().blockingGet();
            emitter.onNext(entity);

            if (entity.getStatus() == DiagnosisStatus.FAILER) {
                emitter.onComplete();
                return;
            }

            entity = diagnosisGetToken().blockingGet();
            emitter.onNext(entity);

            if (entity.getStatus() == DiagnosisStatus.FAILER) {
                emitter.onComplete();
                return;
            }

            // Network steps first emit their PROGRESS entity and then their result, so each one
            // yields two onNext calls; the three local checks yield one each.
            emitter.onNext(progressDiagnosis(CHECK_FACILITY));
            entity = diagnosisCheckFacility().blockingGet();
            emitter.onNext(entity);

            if (entity.getStatus() == DiagnosisStatus.FAILER) {
                emitter.onComplete();
                return;
            }

            emitter.onNext(progressDiagnosis(SEND_TOKEN));
            entity = diagnosisSendToken().blockingGet();
            emitter.onNext(entity);

            if (entity.getStatus() == DiagnosisStatus.FAILER) {
                emitter.onComplete();
                return;
            }

            emitter.onNext(progressDiagnosis(SEND_PUSH));
            // As the last step, its result is emitted and the stream completes whether it
            // succeeded or failed.
            entity = diagnosisSendPushNotification().blockingGet();
            emitter.onNext(entity);
            emitter.onComplete();
        });
    }
}
