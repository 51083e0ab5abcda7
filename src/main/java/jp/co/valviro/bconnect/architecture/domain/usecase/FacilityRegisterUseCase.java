/*
 * Registers facilities in the logged-in facility store after the certification API flow, and wraps
 * each certification, password and reset API call for callers. The API wrappers return the
 * adapters' Singles unchanged. The register methods build Singles that, when subscribed, write a
 * new FacilityEntity marked as the latest logged in, and turn a failed database write into
 * DatabaseManipulateException. A password check or reset response is passed into
 * registerNewFacility or registerNewFacilityAfterPasswordReset. Those methods write only when its
 * status is OK and otherwise return it as success. One shared instance holds the data source until
 * release() drops both.
 */
package jp.co.valviro.bconnect.architecture.domain.usecase;

import android.util.Pair;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.List;

import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;
import jp.co.valviro.bconnect.architecture.repository.ILoggedInFacilityDataSource;
import jp.co.valviro.bconnect.architecture.repository.db.DatabaseManipulateException;
import jp.co.valviro.bconnect.architecture.repository.db.DbManipulateResult;
import jp.co.valviro.bconnect.architecture.ui.contract.facility.setting.FacilityDataForCertificationPassword;
import jp.co.valviro.bconnect.data.vish.CertificationCheckType;
import jp.co.valviro.bconnect.data.vish.CertificationFacility;
import jp.co.valviro.bconnect.data.vish.CertificationPassword;
import jp.co.valviro.bconnect.data.vish.VishApiResultCode;
import jp.co.valviro.bconnect.data.vish.VishResponse;
import jp.co.valviro.bconnect.network.request.vish.CertificationCheckTypeApiAdapter;
import jp.co.valviro.bconnect.network.request.vish.CertificationFacilityApiAdapter;
import jp.co.valviro.bconnect.network.request.vish.CertificationPasswordApiAdapter;
import jp.co.valviro.bconnect.network.request.vish.GetSerialKeyApiAdapter;
import jp.co.valviro.bconnect.network.request.vish.PasswordResetApiAdapter;
import jp.co.valviro.bconnect.network.request.vish.VishServiceKind;

import org.apache.commons.lang3.StringUtils;

public class FacilityRegisterUseCase {

    // ログインURLに付与するシリアルキーのパラメータ名
    private static final String LOGIN_URL_PARAM_SERIALKEY = "serialkey";
    /**
     * Created by the first getInstance call; release() clears it, so the next getInstance binds a
     * new data source.
     */
    private static FacilityRegisterUseCase sInstance;

    private ILoggedInFacilityDataSource mDataSource;

    private FacilityRegisterUseCase(final ILoggedInFacilityDataSource dataSource) {

        mDataSource = dataSource;
    }

    /**
     * The argument is used only when no instance exists. Later calls return the existing instance
     * and ignore the argument, even when it is a different data source.
     */
    public static FacilityRegisterUseCase getInstance(
            final ILoggedInFacilityDataSource dataSource
    ) {

        if (sInstance == null) {

            sInstance = new FacilityRegisterUseCase(dataSource);
        }

        return sInstance;
    }

    /**
     * 認証区分情報を取得する
     *
     * @param key 入力されたキー
     * @return 取得した認証区分
     */
    public Single<CertificationCheckType> getCertificationType(final String key) {
        // The kind looked up from the key is passed to the adapter as it is, which includes null
        // when the key maps to no kind.
        final VishServiceKind kind = VishServiceKind.getByFacilityKey(key);
        return CertificationCheckTypeApiAdapter.getServiceSingle(kind, key);
    }

    /**
     * 施設の認証を行う
     *
     * @param vishServiceKind 施設種別
     * @param id              施設ID
     * @param systemUseCode   システム利用コード
     * @param tokenId         アプリの種別
     * @return 認証後データ
     */
    public Single<CertificationFacility> requestFacilityCertification(
            final VishServiceKind vishServiceKind,
            final String id,
            final String systemUseCode,
            final String tokenId) {

        return CertificationFacilityApiAdapter.getServiceSingle(
                vishServiceKind,
                id,
                systemUseCode,
                tokenId
        );
    }

    /**
     * wonder用の認証情報を生成するメソッド
     *
     * @param createCertificationPasswordData 認証情報を生成するために必要なデータ群
     * @param inputPassword                   パスワード
     * @return パスワード認証Observable
     */
    public Single<CertificationPassword> certificatePassword(
            final FacilityDataForCertificationPassword createCertificationPasswordData,
            final String inputPassword) {

        // Unpacks the kind, facility key and system code from the form data. The
        // CertificationPassword it yields is the type registerNewFacility takes as its second
        // argument.
        return CertificationPasswordApiAdapter.getServiceSingle(
                createCertificationPasswordData.getVishServiceKind(),
                createCertificationPasswordData.getFacilityKey(),
                createCertificationPasswordData.getSystemCode(),
                inputPassword
        );
    }

    /**
     * 幼稚園用パスワードリセット用メソッド
     *
     * @param createCertificationPasswordData 認証情報を生成するために必要なデータ群
     * @param resetUrl                        パスワード再発行URL
     * @return パスワード再発行結果
     */
    public Single<VishResponse> resetPasswordKindergarten(
            final FacilityDataForCertificationPassword createCertificationPasswordData,
            final String resetUrl
    ) {

        // パスワード再発行用URLをHTTPSに変換
        final String httpsUrl = StringUtils.replace(resetUrl, "http:", "https:");
        // StringUtils.replace swaps every occurrence of "http:", not just the scheme, and returns
        // null for a null URL. A URL starting with "https:" contains no "http:" and passes through
        // unchanged.
        return PasswordResetApiAdapter.getServiceSingle(
                httpsUrl,
                createCertificationPasswordData.getFacilityKey(),
                createCertificationPasswordData.getSystemCode(),
                createCertificationPasswordData.getVishServiceKind()
        );
    }

    /**
     * 教習所用パスワードリセットメソッド
     *
     * @param vishServiceKind 施設種別
     * @param facilityKey     施設ID
     * @param systemCode      システムコード
     * @param uketsukeCode    受付コード
     * @return パスワード再発行結果
     */
    public Single<CertificationPassword> resetPasswordDrivingSchool(
            final VishServiceKind vishServiceKind,
            final String facilityKey,
            final String systemCode,
            final String uketsukeCode
    ) {

        // The result is a CertificationPassword, the same type whose getSerialKey
        // registerNewFacility appends for DRIVING_SCHOOL_D2D.
        return GetSerialKeyApiAdapter.getServiceSingle(
                vishServiceKind,
                facilityKey,
                systemCode,
                uketsukeCode
        );
    }

    /**
     * パスワード認証が正しく行われた後に施設を登録時の追加登録処理
     *
     * @param createCertificationPasswordData パスワード認証に関する施設情報
     * @param passwordCheckResult             パスワード認証結果情報
     * @return パスワード認証処理結果を含んだsingle
     */
    public Single<CertificationPassword> registerNewFacility(
            final FacilityDataForCertificationPassword createCertificationPasswordData,
            final CertificationPassword passwordCheckResult) {

        // On OK status it deletes any entry that getSameFacility reports as matching, then adds
        // the new entity, and succeeds only if both steps returned true. On any other status
        // nothing is written and the response is still emitted as success, so callers must check
        // its status themselves.
        return Single.<CertificationPassword>create(
                emitter -> {

                    if (passwordCheckResult.getStatus() == VishApiResultCode.OK) {

                        // FIXME モデルの正規化
                        final FacilityEntity newLoggedInFacility = new FacilityEntity();

                        newLoggedInFacility.setName(createCertificationPasswordData.getFacilityName());

                        String redirectUrl;
                        // Only DRIVING_SCHOOL_D2D gets the serial key. Example: redirect URL
                        // "base?x=1" with serial key "K" is stored as "base?x=1&serialkey=K"; the
                        // "&" is appended regardless of the URL's shape.
                        if (createCertificationPasswordData.getVishServiceKind() == VishServiceKind.DRIVING_SCHOOL_D2D) {

                            redirectUrl = createCertificationPasswordData.getRedirectUrl()
                                    + "&"
                                    + LOGIN_URL_PARAM_SERIALKEY
                                    + "="
                                    + passwordCheckResult.getSerialKey();

                        } else {

                            redirectUrl = createCertificationPasswordData.getRedirectUrl();
                        }

                        newLoggedInFacility.setLoginUrl(redirectUrl);
                        newLoggedInFacility.setFacilityId(createCertificationPasswordData.getFacilityKey());
                        newLoggedInFacility.setSystemUseCode(createCertificationPasswordData.getSystemCode());
                        // 最後にログインした施設として登録されるようにする
                        newLoggedInFacility.setIsLatestLoggedIn(true);

                        // 1件も登録されていなかった場合には削除確認は行わない
                        boolean deleteResult = true;
                        // What counts as the same facility is decided by getSameFacility. A null
                        // result means there is nothing to delete, so deleteResult stays true.
                        final FacilityEntity sameFacility = mDataSource.getSameFacility(newLoggedInFacility);
                        if (sameFacility != null) {
                            deleteResult = mDataSource.delete(sameFacility);
                        }

                        final boolean addResult = mDataSource.add(newLoggedInFacility);

                        if (deleteResult && addResult) {

                            emitter.onSuccess(passwordCheckResult);
                        } else {
                            // DB操作が正常に終了しなかった
                            emitter.onError(new DatabaseManipulateException(DbManipulateResult.ERROR));

                        }
                    } else {
                        // 保存にに失敗した項目があったのでエラーのまま返す
                        emitter.onSuccess(passwordCheckResult);
                    }
                }
        );
    }

    /**
     * パスワード未使用施設をDB登録する
     *
     * @param facilityKey 施設ID
     * @param facility    施設情報
     * @return パスワード認証処理結果を含んだsingle
     */
    public Single<Pair<CertificationFacility, Long>> registerWithoutPasswordFacility(
            final String facilityKey,
            final CertificationFacility facility) {

        // Unlike registerNewFacility, this adds without first removing a matching entry and
        // without checking any status, so it writes whatever facility it is given. It succeeds
        // with the facility paired with the new row ID. A row ID of 0 or below is treated as a
        // failed insert.
        return Single.<Pair<CertificationFacility, Long>>create(
                emitter -> {

                    final FacilityEntity newLoggedInFacility = new FacilityEntity();

                    newLoggedInFacility.setName(facility.getFacilityName());

                    newLoggedInFacility.setLoginUrl(facility.getRedirectUrl());
                    newLoggedInFacility.setFacilityId(facilityKey);
                    newLoggedInFacility.setSystemUseCode(facility.getSystemCode());
                    // 最後にログインした施設として登録されるようにする
                    newLoggedInFacility.setIsLatestLoggedIn(true);

                    final long rowId = mDataSource.addAndGetRawId(newLoggedInFacility);

                    if (rowId > 0) {

                        emitter.onSuccess(new Pair<>(facility, rowId));
                    } else {
                        // DB操作が正常に終了しなかった
                        emitter.onError(new DatabaseManipulateException(DbManipulateResult.ERROR));

                    }
                }
        );
    }

    /**
     * パスワード未使用施設をDB登録する
     *
     * @param facilityKey       施設ID
     * @param registeredSysCode 事前に登録してあるシスコ
     * @param facility          施設情報
     * @return パスワード認証処理結果を含んだsingle
     */
    @Deprecated
    public Single<CertificationFacility> registerFacilitySkipCertificationPassword(
            final String facilityKey,
            final String registeredSysCode,
            final CertificationFacility facility) {

        // Writes only when the status is OK and the facility is not already registered; otherwise
        // it emits the facility unchanged as success.
        return Single.<CertificationFacility>create(
                emitter -> {
                    if (facility.getStatus() == VishApiResultCode.OK && !facility.isRegistered()) {

                        final FacilityEntity newLoggedInFacility = new FacilityEntity();

                        newLoggedInFacility.setName(facility.getFacilityName());

                        newLoggedInFacility.setLoginUrl(facility.getRedirectUrl());
                        newLoggedInFacility.setFacilityId(facilityKey);
                        // The response's system code wins, and registeredSysCode is used only when
                        // that code is null or empty. Example: response "" with registered "S1"
                        // stores "S1".
                        if (StringUtils.isNotEmpty(facility.getSystemCode())) {
                            newLoggedInFacility.setSystemUseCode(facility.getSystemCode());
                        } else {
                            newLoggedInFacility.setSystemUseCode(registeredSysCode);
                        }

                        // 最後にログインした施設として登録されるようにする
                        newLoggedInFacility.setIsLatestLoggedIn(true);

                        final boolean addResult = mDataSource.add(newLoggedInFacility);

                        if (addResult) {

                            emitter.onSuccess(facility);
                        } else {
                            // DB操作が正常に終了しなかった
                            emitter.onError(new DatabaseManipulateException(DbManipulateResult.ERROR));

                        }
                    } else {
                        // 保存にに失敗した項目があったのでエラーのまま返す
                        emitter.onSuccess(facility);
                    }

                }
        );
    }


    /**
     * 幼稚園用パスワードリセットが正しく行われた後に施設を登録時の追加登録処理
     *
     * @param createCertificationPasswordData パスワード認証に関する施設情報
     * @param vishResponse                    パスワードリセット結果情報
     * @return パスワードリセット処理結果を含んだsingle
     */
    public Single<VishResponse> registerNewFacilityAfterPasswordReset(
            final FacilityDataForCertificationPassword createCertificationPasswordData,
            final VishResponse vishResponse) {

        // Same delete-then-add flow as registerNewFacility, except that the login URL is stored
        // without a serial key for every kind.
        return Single
                .<VishResponse>create(
                        emitter -> {
                            if (vishResponse.getStatus() == VishApiResultCode.OK) {

                                // FIXME モデルの正規化
                                final FacilityEntity newLoggedInFacility = new FacilityEntity();

                                newLoggedInFacility.setName(createCertificationPasswordData.getFacilityName());
                                newLoggedInFacility.setLoginUrl(createCertificationPasswordData.getRedirectUrl());
                                newLoggedInFacility.setFacilityId(createCertificationPasswordData.getFacilityKey());
                                newLoggedInFacility.setSystemUseCode(createCertificationPasswordData.getSystemCode());
                                // 最後にログインした施設として登録されるようにする
                                newLoggedInFacility.setIsLatestLoggedIn(true);

                                // 1件も登録されていなかった場合には削除確認は行わない
                                boolean deleteResult = true;
                                final FacilityEntity sameFacility = mDataSource.getSameFacility(newLoggedInFacility);
                                if (sameFacility != null) {
                                    deleteResult = mDataSource.delete(sameFacility);
                                }

                                final boolean addResult = mDataSource.add(newLoggedInFacility);

                                if (deleteResult && addResult) {

                                    emitter.onSuccess(vishResponse);
                                } else {
                                    // DB操作が正常に終了しなかった
                                    emitter.onError(new DatabaseManipulateException(DbManipulateResult.ERROR));

                                }
                            } else {
                                // 保存にに失敗した項目があったのでエラーのまま返す
                                emitter.onSuccess(vishResponse);
                            }
                        }
                );
    }

    /**
     * 複数施設をクエリなのでDBに直接登録する
     *
     * @param rawInfos FacilityEntityリスト
     */
    public Completable registerNewFacilities(final List<FacilityEntity> rawInfos) {

        // An empty list completes without touching the store; otherwise the bulk add's boolean
        // decides between completion and DatabaseManipulateException. A null list makes size()
        // throw inside create, and that exception arrives as onError.
        return Completable.create(
                emitter -> {

                    if (rawInfos.size() <= 0) {

                        emitter.onComplete();

                    } else {

                        final boolean added = mDataSource.add(rawInfos);

                        if (added) {

                            emitter.onComplete();
                        } else {

                            emitter.onError(new DatabaseManipulateException(DbManipulateResult.ERROR));
                        }
                    }
                }
        );
    }

    // 施設情報を更新する
    public Completable updateTokenRegisteredFlag(FacilityEntity rawInfo)  {
        // Overwrites the stored entity with rawInfo with no check of the result, and completes
        // once update returns; an exception from update surfaces as onError.
        return Completable.create(
                emitter -> {

                        mDataSource.update(rawInfo);
                        emitter.onComplete();

                }
        );

    }

    /**
     * Returns null after release(), even on an instance the caller still holds.
     */
    public ILoggedInFacilityDataSource getDataSource() {
        return mDataSource;
    }

    /**
     * The data source is released and cleared before the instance is dropped, so a caller still
     * holding the old instance sees a null data source. With no instance, the call does nothing.
     */
    public static void release() {

        if (sInstance != null) {

            if (sInstance.mDataSource != null) {

                sInstance.mDataSource.release();
                sInstance.mDataSource = null;
            }

            sInstance = null;
        }
    }
}
