/*
 * Removes the device token from the VISH server through CertificationRemoveApiAdapter, either for
 * one facility with a caller-chosen reason or for every facility in a given data source. On the
 * bulk path, each facility's request becomes a Completable that waits for the response and fails
 * unless the status is OK. These are merged into one result. The service kind for each request is
 * derived from the facility ID by VishServiceKind.
 */
package jp.co.valviro.bconnect.architecture.domain.usecase;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;
import jp.co.valviro.bconnect.architecture.repository.ILoggedInFacilityDataSource;
import jp.co.valviro.bconnect.data.vish.VishApiResultCode;
import jp.co.valviro.bconnect.data.vish.VishResponse;
import jp.co.valviro.bconnect.network.request.vish.CertificationRemoveApiAdapter;
import jp.co.valviro.bconnect.network.request.vish.VishApiException;
import jp.co.valviro.bconnect.network.request.vish.VishServiceKind;

/**
 * fcm device_tokenの削除処理クラス
 */
public class DeviceTokenRemoveUseCase {

    private static DeviceTokenRemoveUseCase instance = null;

    /**
     *  Singleインスタンス取得
     */
    public static DeviceTokenRemoveUseCase getInstance() {
        // Lazily creates the shared instance; it keeps no state, so every caller gets the same
        // behavior.
        if (instance == null) {
            instance = new DeviceTokenRemoveUseCase();
        }
        return instance;
    }

    /**
     * 位置情報端末/対応プランからログアウトAPI
     *
     * @param facilityId 認証施設ID
     * @param systemUseCode 認証系統コード
     * @param reason 削除理由
     * @return ログアウトAPIの結果を返す Single
     */
    public Single<VishResponse> requestDeviceTokenRemove(final String facilityId,
                                                         final String systemUseCode,
                                                         final Integer reason) {

        // Returns the adaptor's Single unchanged, so the caller checks the response status itself;
        // unlike the bulk path, a non-OK status is not turned into an error.
        return CertificationRemoveApiAdapter.getServiceSingle(VishServiceKind.getByFacilityKey(facilityId), facilityId, systemUseCode, reason);
    }

    /**
     * リポジトリに登録されたすべての施設についてデバイストークンを削除する。
     *
     * @param dataSource 施設のリポジトリ
     * @return 全施設のログアウトAPIを束ねたCompletable
     */
    public Completable requestDeviceTokenRemoveAll(ILoggedInFacilityDataSource dataSource) {
        // The data source is passed in rather than held, so the caller decides which facility list
        // is cleared.
        List<FacilityEntity> facilities = dataSource.getAll();

        // An empty list returns an already-completed Completable without any request.
        if (facilities.size() <= 0) {
            return Completable.complete();
        }

        List<Completable> completables = new ArrayList<>();
        for (FacilityEntity facilityEntity : facilities) {
            completables.add(convertToCompletable(facilityEntity));
        }

        // merge runs all facility removals together and ends with the first error, so a single
        // non-OK status fails the whole removal.
        return Completable.merge(completables);
    }

    /**
     * 施設IDと系統コードのセットからsingleオブジェクトを構築する。
     *
     * @param facilityEntity 削除対象の施設
     * @return アダプタから得たsingleをCompletableに変換したもの
     */
    public static Completable convertToCompletable(final FacilityEntity facilityEntity) {
        // The reason argument is fixed at 2 here, while requestDeviceTokenRemove lets the caller
        // choose it.
        return CertificationRemoveApiAdapter.getServiceSingle(VishServiceKind.getByFacilityKey(facilityEntity.getFacilityId()),
                facilityEntity.getFacilityId(), facilityEntity.getSystemUseCode(), 2)
                .to(single ->
                        Completable.create(emitter -> {
                            // Blocks the subscribing thread until the response arrives. A request
                            // error thrown here, or a status other than OK, reaches the subscriber
                            // as onError.
                            VishResponse response = single.blockingGet();
                            if (response.getStatus() == VishApiResultCode.OK) {
                                emitter.onComplete();
                            } else {
                                // The exception message carries the status value returned by the
                                // server.
                                emitter.onError(new VishApiException("CertificationRemoveApi respond error. code = " + response.getStatus().getValue()));
                            }
                        }));
    }
}
