/*
 * Wraps the logged-in facility data source in RxJava Singles and Completables, plus a few blocking
 * helpers, inside a singleton. getFacilities and getLastLoginFacility change the entities they
 * return: the id and system use code are NFKC-normalized, and "http:" in the login URL becomes
 * "https:". getDisplayFacility returns a display facility set in memory if there is one, and
 * otherwise the last logged-in facility. The override is cleared when the latest logged-in
 * facility changes. release() releases the data source and drops the instance, so the next
 * getInstance builds a new one.
 */
package jp.co.valviro.bconnect.architecture.domain.usecase;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.text.Normalizer;
import java.util.List;

import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;
import jp.co.valviro.bconnect.architecture.repository.ILoggedInFacilityDataSource;
import jp.co.valviro.bconnect.architecture.repository.db.DatabaseManipulateException;
import jp.co.valviro.bconnect.architecture.repository.db.DbManipulateResult;

import org.apache.commons.lang3.StringUtils;

public class FacilityInfoUseCase {

    private static FacilityInfoUseCase sInstance;

    private ILoggedInFacilityDataSource mDataSource;

    /**
     * An in-memory override for the display facility; null means getDisplayFacility falls back to
     * the last logged-in facility.
     */
    private FacilityEntity mCustomDisplayFacility;

    private FacilityInfoUseCase(ILoggedInFacilityDataSource dataSource) {
        mDataSource = dataSource;
    }
    /**
     * The data source from the first call is kept until release(); arguments to later calls are
     * ignored.
     */
    public static FacilityInfoUseCase getInstance(ILoggedInFacilityDataSource dataSource) {
        if (sInstance == null) {
            sInstance = new FacilityInfoUseCase(dataSource);
        }
        return sInstance;
    }

    /**
     * ログイン済みの施設一覧を取得
     */
    public Single<List<FacilityEntity>> getFacilities() {
        // Entities are changed in place before they are emitted in order-number order. The id and
        // system use code are NFKC-normalized, so full-width "ＡＢ１" becomes "AB1".
        return Single.create(emitter -> {
            final List<FacilityEntity> entities = mDataSource.getAll();
            Stream.of(entities).forEach(entity -> {
                String id = entity.getFacilityId();
                if(id != null) {
                    entity.setFacilityId(Normalizer.normalize(id, Normalizer.Form.NFKC));
                }

                String code = entity.getSystemUseCode();
                if(code != null) {
                    entity.setSystemUseCode(Normalizer.normalize(code, Normalizer.Form.NFKC));
                }

                String loginUrl = entity.getLoginUrl();
                entity.setLoginUrl(StringUtils.replace(loginUrl, "http:", "https:"));
            });
            // Sorted ascending by order number into a new list that holds the same, already
            // modified entity objects.
            emitter.onSuccess(Stream.of(entities).sortBy(FacilityEntity::getOrderNo).toList());
        });
    }

    /**
     * ログイン済みの施設のOrderの最大値を取得
     */
    public Single<Integer> getMaxOrderNumber() {
        return Single.create(e -> e.onSuccess(mDataSource.getMaxOrderNumber()));
    }

    /**
     * ログイン処理をした施設の内のLatestなものを取得(1件)
     */
    public Single<Optional<FacilityEntity>> getLastLoginFacility() {
        return Single.create(emitter -> {
            // When no facility is marked as last logged in, the Single emits an empty Optional
            // instead of null, which an RxJava 2 Single cannot emit.
            final FacilityEntity entity = mDataSource.getLastLoggedInFacility();
            if (entity != null) {
                String id = entity.getFacilityId();
                if(id != null) {
                    entity.setFacilityId(Normalizer.normalize(id, Normalizer.Form.NFKC));
                }

                String code = entity.getSystemUseCode();
                if(code != null) {
                    entity.setSystemUseCode(Normalizer.normalize(code, Normalizer.Form.NFKC));
                }

                String loginUrl = entity.getLoginUrl();
                entity.setLoginUrl(StringUtils.replace(loginUrl, "http:", "https:"));
            }
            emitter.onSuccess(Optional.ofNullable(entity));
        });
    }

    /**
     * 最終ログイン施設の更新
     */
    public Completable updateLatestLoggedInFacility(final int entityUniqueId){
        return Completable.create(emitter -> {
            // The display override is cleared only when the data source reports success, so
            // getDisplayFacility then follows the new latest facility.
            if (mDataSource.setLatestLoggedInFacility(entityUniqueId)) {
                resetCustomDisplayFacility();
                emitter.onComplete();
            } else emitter.onError(new Exception("update failed"));
        });
    }

    /**
     * 施設のOrderを更新
     */
    public Completable changeOrder(final List<FacilityEntity> entities) {
        return Completable.create(emitter -> {
            // Any exception thrown by update is passed to onError by Completable.create; otherwise
            // the Completable always completes.
            mDataSource.update(entities);
            emitter.onComplete();
        });

    }

    /**
     * 施設のログイン情報を削除(ログアウト)する。
     */
    public Completable logoutFacility(final FacilityEntity entity) {
        return Completable.create(emitter -> {
            // A false result from delete is turned into a DatabaseManipulateException with ERROR;
            // the display override is not reset here.
            if (mDataSource.delete(entity)) {
                emitter.onComplete();
            } else {
                emitter.onError(new DatabaseManipulateException(DbManipulateResult.ERROR));
            }
        });
    }

    public Single<Integer> count() {
        return Single.create(emitter -> emitter.onSuccess(mDataSource.count()));
    }

    /**
     * 最終ログイン施設の直接同期的取得
     */
    public FacilityEntity lastLoggedInFacility() {
        // Blocks the calling thread and goes through getFacilities, so the result is normalized
        // and sorted; if several entities are flagged latest, the one with the lowest order number
        // wins.
        final List<FacilityEntity> list = getFacilities().blockingGet();
        // A list size is never negative, so this returns null only for an empty list.
        if (list.size() <= 0) {
            return null;
        }

        final Optional<FacilityEntity> optional = Stream.of(list).filter(FacilityEntity::getIsLatestLoggedIn).findFirst();
        if (optional.isPresent()) {
            return optional.get();
        }
        return null;
    }

    /**
     * 表示施設の取得。
     * 表示施設がない場合ログインした最終の施設が選ばれる
     */
    public FacilityEntity getDisplayFacility() {
        // A set override always takes precedence over the last logged-in facility.
        if (mCustomDisplayFacility != null) {
            return mCustomDisplayFacility;
        }
        return lastLoggedInFacility();
    }

    /**
     * 表示施設を指定する
     */
    public void setCustomDisplayFacility(FacilityEntity entity) {
        mCustomDisplayFacility = entity;
    }

    /**
     * 表示施設のリセット
     */
    public void resetCustomDisplayFacility() {
        mCustomDisplayFacility = null;
    }

    public ILoggedInFacilityDataSource getDataSource() {
        return mDataSource;
    }

    /**
     * The data source is released and cleared before the instance is dropped; this does nothing if
     * no instance exists.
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
