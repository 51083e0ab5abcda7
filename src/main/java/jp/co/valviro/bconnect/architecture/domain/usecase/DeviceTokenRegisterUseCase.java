/*
 * Registers the device's FCM token with the VISH server for every logged-in facility in the data
 * source. When DiagnosisUseCase reports Google Play services or the OS setting as unavailable, it
 * removes the tokens of all facilities instead. Each facility's request is wrapped in a
 * Completable that blocks for the response and fails unless the status is OK. These are merged, so
 * the registration completes only when every facility succeeds. Separate Completables update the
 * token-registered flags in the data source, each doing its work only when subscribed.
 */
package jp.co.valviro.bconnect.architecture.domain.usecase;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import jp.co.calretec.expert.android.commons.utils.AioLog;
import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;
import jp.co.valviro.bconnect.architecture.repository.DiagnosisFacilityDataSource;
import jp.co.valviro.bconnect.architecture.repository.ILoggedInFacilityDataSource;
import jp.co.valviro.bconnect.architecture.repository.LoggedInFacilityLocalDataSource;
import jp.co.valviro.bconnect.data.vish.VishApiResultCode;
import jp.co.valviro.bconnect.data.vish.VishResponse;
import jp.co.valviro.bconnect.network.request.vish.CertificationRegisterFcmDeviceTokenAdapter;
import jp.co.valviro.bconnect.network.request.vish.VishServiceKind;

import org.apache.commons.lang3.StringUtils;

/**
 * fcm device_tokenの登録処理クラス
 */
public class DeviceTokenRegisterUseCase {

    private static final String LOG_TAG = "DeviceTokenRegisterUseCase";


    private static DeviceTokenRegisterUseCase sInstance;

    /**
     * Set by the constructor and cleared by release; every instance method that touches the
     * repository goes through it.
     */
    private ILoggedInFacilityDataSource mDataSource;

    public static class RegisterFcmTokenCancelledException extends Exception {

        public RegisterFcmTokenCancelledException(final String message) {
            super(message);
        }
    }

    public DeviceTokenRegisterUseCase(final ILoggedInFacilityDataSource dataSource) {
        mDataSource = dataSource;
    }

    /**
     * Singleインスタンス取得
     */
    public static DeviceTokenRegisterUseCase getInstance(final ILoggedInFacilityDataSource dataSource) {
        // Only the first call uses its argument; later calls return the existing instance and
        // ignore the data source passed in, until release clears it.
        if (sInstance == null) {
            sInstance = new DeviceTokenRegisterUseCase(dataSource);
        }
        return sInstance;
    }

    /**
     * 現在のインスタンスを破棄する。
     */
    public static void release() {
        if (sInstance != null) {
            if (sInstance.mDataSource != null) {
                // Releases the data source before dropping the instance, so the next getInstance
                // builds a fresh instance around whichever source it is given.
                sInstance.mDataSource.release();
                sInstance.mDataSource = null;
            }
            sInstance = null;
        }
    }

    /**
     * 施設IDと系統コード、トークンのセットからsingleオブジェクトを構築する。
     *
     * @param facilityEntity 登録先の施設
     * @param token          登録トークン
     * @return アダプタから得たsingleをCompletableに変換したもの
     */
    public static Completable convertToCompletable(final FacilityEntity facilityEntity,
                                                   final String token) {
        // The service kind is derived from the facility ID, and the same ID and system-use code
        // are sent along with the token.
        return CertificationRegisterFcmDeviceTokenAdapter.getServiceSingle(VishServiceKind.getByFacilityKey(facilityEntity.getFacilityId()),
                facilityEntity.getFacilityId(), facilityEntity.getSystemUseCode(), token).to(single -> Completable.create(e -> {
            // Waits on the subscribing thread for the server reply; an exception thrown by the
            // request here is delivered to the subscriber as onError.
            VishResponse response = single.blockingGet();
            if (response.getStatus() == VishApiResultCode.OK) {
                e.onComplete();
            } else {
                // The message carries the returned status value with the facility ID and
                // system-use code, so a failed facility can be identified from the error alone.
                e.onError(new RegisterFcmTokenCancelledException(String.format(
                        "VISHサーバへのトークン登録に失敗しました。 status = %s [facilityId = %s, systemUseCode = %s]",
                        response.getStatus().getValue(), facilityEntity.getFacilityId(), facilityEntity.getSystemUseCode())));
            }
        }));
    }

    /**
     * すべての登録済み施設の、トークン送信済みフラグを無効状態にする。
     */
    public Completable disableAllTokenRegisteredFlag() {
        return Completable.create(e -> {
            // Nothing changes until the Completable is subscribed, because Completable.create
            // defers this call.
            mDataSource.disableAllTokenRegisteredFlag();
            e.onComplete();
        });
    }

    /**
     * リポジトリに登録されたすべての施設についてVISHAPIへとデバイストークンを登録する。
     *
     * @param token 登録デバイストークン
     * @return 登録結果を示すCompletable
     */
    public Completable registerAllFacilitiesTokenToApiServer(final String token) {

        DiagnosisUseCase useCase = DiagnosisUseCase.getInstance(LoggedInFacilityLocalDataSource.getInstance(), DiagnosisFacilityDataSource.getInstance());
        // Both checks must pass; if either fails, the tokens of all facilities are removed instead
        // of registered.
        if (useCase.enableGooglePlayService() && useCase.enableOSSetting()) {

            List<FacilityEntity> facilities = mDataSource.getAll();

            // With no stored facilities there is nothing to send, so an already-completed
            // Completable is returned.
            if (facilities.size() <= 0) {
                return Completable.complete();
            }

            List<Completable> completables = new ArrayList<>();
            for (FacilityEntity facilityEntity : facilities) {
                completables.add(convertToCompletable(facilityEntity, token));
            }

            // merge subscribes to all facility Completables together and ends with the first
            // error, so one rejected facility fails the whole registration.
            return Completable.merge(completables);
        } else {
            return DeviceTokenRemoveUseCase.getInstance().requestDeviceTokenRemoveAll(mDataSource);
        }

    }

    /**
     * VISHサーバへデバイストークンを登録するAPIを実行する。
     *
     * @param serviceKind      サービス種別
     * @param facilityId       登録対象施設ID
     * @param systemUseCodeFor 登録対象施設の系統コード
     * @param token            登録対象のトークン
     */
    public Single<VishResponse> registerTokenFacility(final VishServiceKind serviceKind,
                                                      final String facilityId,
                                                      final String systemUseCodeFor,
                                                      final String token) {
        // StringUtils.isEmpty is true for null and for an empty string, so both return an error
        // Single without sending a request.
        if (StringUtils.isEmpty(token)) {
            return Single.error(new RegisterFcmTokenCancelledException("tokenが取得できなかったのでVISHサーバへの登録をキャンセルします."));
        }

        return CertificationRegisterFcmDeviceTokenAdapter.getServiceSingle(serviceKind, facilityId, systemUseCodeFor, token);
    }

    /**
     * 対象施設のトークン送信済みフラグを有効状態にする。
     *
     * @param facilityUniqueId 対象施設のユニークID
     */
    public Completable updateTokenRegisteredFlags(final long facilityUniqueId) {
        return Completable.create(e -> {
            // Runs only on subscription, like the other flag updates, so the flag changes at the
            // point where the caller subscribes.
            mDataSource.updateTokenRegisteredFlag(facilityUniqueId);
            e.onComplete();
        });
    }

    /**
     * 現在登録されているすべての施設についてトークン送信済みフラグを有効状態にする。
     */
    public Completable updateTokenRegisteredFlagsOfAllFacilities() {
        return Completable.create(e -> {
            // Passes true to mark every facility at once, then logs the outcome at info level.
            mDataSource.updateTokenRegisteredFlagsOfAllFacilities(true);
            AioLog.i(LOG_TAG, "all facilities's token registered.");
            e.onComplete();
        });
    }


}
