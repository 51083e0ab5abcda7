/*
 * Room DAO over the facility table of facilities the user has logged in to. add and addAll first
 * clear every is_latest_loggedin flag and then insert, so an entity inserted with its flag set
 * becomes the only flagged row. updateLatestLoggedInFacility moves the flag to an existing row the
 * same way. Other methods read ordering, bulk-update names or flip is_token_registered, and match
 * a facility by facility_id, system_use_code and login_url. No wrapper method here is annotated
 * @Transaction, so the flag clearing and the following statement run as separate statements.
 */
package jp.co.valviro.bconnect.architecture.repository.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.TypeConverters;
import androidx.room.Update;

import java.util.List;

import jp.co.calretec.expert.android.commons.utils.collection.AioCollectionUtils;
import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;
import jp.co.valviro.bconnect.architecture.domain.entity.FacilityNameUpdateEntity;

/**
 * ログイン済み施設一覧DB
 */
@Dao
@TypeConverters(LoggedInFacilityTypeConverter.class)
public abstract class LoggedInFacilityDao
{

    /**
     * ログイン済み施設を登録
     * @param facilityEntity ログイン済み施設エンティティ
     */
    public long add(final FacilityEntity facilityEntity) {
        // Clearing first means that if the incoming entity carries the latest flag,
        // getLastLoggedInFacility afterwards finds just this row instead of several.
        _removeLatestLoggedInFacilityFlags();
        return _add(facilityEntity);
    }

    /**
     * ABORT makes a primary-key conflict on unique_id fail with an exception instead of
     * overwriting. The returned long is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    public abstract long _add(FacilityEntity facility);

    public long[] addAll(List<FacilityEntity> facilities) {
        // When AioCollectionUtils.isEmpty reports no entities, return before clearing flags, so an
        // empty call leaves the current latest facility marked.
        if(AioCollectionUtils.isEmpty(facilities)) {
            return new long[0];
        }
        // Flags are cleared once for the whole batch, not per entity.
        _removeLatestLoggedInFacilityFlags();
        return _addAll(facilities);
    }

    /**
     * With no conflict strategy given, Room uses ABORT. The result holds one row id per entity, in
     * list order.
     */
    @Insert
    abstract long[] _addAll(List<FacilityEntity> addFacilities);

    /**
     * ログイン済み施設を削除する
     * @param uniqueId 削除対象の施設のID
     * @return
     */
    @Query("delete from facility where unique_id = :uniqueId")
    public abstract int delete(final int uniqueId);

    /**
     * 接続済み施設のすべてのデータを取得する
     * @return 　接続済み施設のエンティティリスト
     */
    @Query("select * from facility")
    public abstract List<FacilityEntity> getAll();

    /**
     * 接続済み施設をすべて削除する
     */
    @Query("DELETE FROM facility")
    public abstract void clear();

    /**
     * エンティティの登録数を取得
     * @return EntityList.size
     */
    @Query("select count(*) from facility")
    public abstract int count();

    /**
     * ログイン済み施設を更新する
     * @param facilities 更新後のエンティティ
     */
    @Update
    public abstract void update(final List<FacilityEntity> facilities);

    /**
     * ログイン済み施設を更新する
     * @param facility 更新後のエンティティ
     */
    @Update
    public abstract void update(final FacilityEntity facility);

    /**
     * FacilityId、SystemCode、LoginUrlで同じ施設を探して返却
     * @param facilityId ＦacilityId（ログイン系）
     * @param systemCode SystemCode（ログイン系）
     * @param loginUrl LoginUrl（ログイン系）
     * @return
     */
    @Query("select * from facility where facility_id = :facilityId and system_use_code = :systemCode and login_url = :loginUrl")
    public abstract FacilityEntity getSameFacility(final String facilityId, final String systemCode, final String loginUrl);

    /**
     * Returns the largest order_number. It pairs with getEntityMinOrderNumber, which fetches the
     * row at the low end of the same ordering.
     */
    @Query("select max(order_number) from facility")
    public abstract int getMaxOrderNumber();

    /**
     * The subquery finds the smallest order_number and the outer query returns a row holding it.
     * If several rows share that value only one comes back, and an empty table gives null.
     */
    @Query("select * from facility where order_number = (select min(order_number) from facility)")
    public abstract FacilityEntity getEntityMinOrderNumber();

    /**
     * 最新ログイン施設のフラグが立っているレコードを取得する
     * @return
     */
    @Query("select * from facility where is_latest_loggedin = 1")
    public abstract FacilityEntity getLastLoggedInFacility();

    /**
     * FacilityId、SystemCode、LoginUrlに一致する施設の施設名を更新する
     * @return 更新されたレコード数
     */
    @Query("update facility set name = :name where facility_id = :facilityId and system_use_code = :systemUseCode and login_url = :loginUrl")
    public abstract int _updateFacilityName(final String name, final String facilityId, final String systemUseCode, final String loginUrl);

    /**
     * 施設名等の情報を更新する
     * @param updateFacilities
     */
    public void updateFacilityName(final List<FacilityNameUpdateEntity> updateFacilities)
    {
        // Runs one UPDATE per entry, matching on all three keys. An entry with no matching row
        // changes nothing, the per-row counts are discarded, and a null list throws
        // NullPointerException.
        for(final FacilityNameUpdateEntity facility : updateFacilities)
        {
            _updateFacilityName(facility.getName(), facility.getFacilityId(), facility.getSystemUseCode(), facility.getLoginUrl());
        }
    }

    /**
     * 引数のIDに紐づく施設を　最新ログイン施設に設定する
     * @param id
     */
    public void updateLatestLoggedInFacility(int id) throws RuntimeException
    {
        /* 最新ログイン施設のフラグをすべてオフにして */
        _removeLatestLoggedInFacilityFlags();

        /* 指定IDのレコードのみ最新ログイン施設フラグを立てる*/
        final int result = _setLatestLoggedInFacilityFlag(id);
        // The setter returns the number of rows changed, so 0 means no row has this unique_id.
        // Since all flags were already cleared, the table is then left with no latest facility
        // before the exception.
        if(result <= 0)
        {
            // %s formats the int id, so id 7 gives "id=7 isn't updated. this id really exists?".
            throw new RuntimeException(String.format("id=%s isn't updated. this id really exists?", id));
        }
    }

    /**
     * 最新ログイン施設のフラグをすべてオフにする。
     */
    @Query("update facility set is_latest_loggedin = 0 where is_latest_loggedin = 1")
    public abstract void _removeLatestLoggedInFacilityFlags();

    /**
     * 指定IDのレコードの最新ログイン施設フラグをONにする
     * @param id
     * @return 更新されたカラム数　　0以下なら対象データ無し
     */
    @Query("update facility set is_latest_loggedin = 1 where unique_id = :id")
    public abstract int _setLatestLoggedInFacilityFlag(int id);



    /**
     * FacilityIdとSystemCodeが無いデータがテーブルに存在するかチェックする
     * @return true:存在する、　false:存在しない
     */
    @Query("select exists(select unique_id from facility where facility_id = '' and system_use_code = '')")
    public abstract boolean existsEmptySystemCodeFacility();

    /**
     * FacilityIdとSystemCodeが無いデータを取得する
     * @return 取得したデータ
     */
    @Query("select * from facility where facility_id = '' and system_use_code = ''")
    public abstract List<FacilityEntity> getEmptySystemCodeFacilities();

    /**
     * is_token_registeredフラグ = 0（トークンの登録が行われていない施設）の存在確認をする
     * @return true:存在する　false:存在しない
     */
    @Query("select exists(select unique_id from facility where is_token_registered = 0)")
    public abstract boolean existsTokenNotRegisteredFacility();

    /**
     * FacilityIdとSystemCode、ログインURLがあるデータを取得する
     * @return 取得したデータ
     */
    @Query("select * from facility where facility_id != '' and system_use_code != '' and login_url != ''")
    public abstract List<FacilityNameUpdateEntity> getFacilitiesForNameUpdate();

    /**
     * 全施設のis_token_registered列を0に設定する
     */
    @Query("update facility set is_token_registered = 0")
    public abstract void disableAllTokenRegisteredFlag();

    /**
     * 引数で指定した主キーに紐づくレコードのis_token_registered列を0に設定する
     * @param uniqueId
     */
    @Query("update facility set is_token_registered = 0 where unique_id = :uniqueId")
    public abstract void updateTokenRegisteredFlag(final long uniqueId);

    /**
     * 全施設のis_token_registered列を引数の値に設定する
     * @param isTokenRegistered
     */
    @Query("update facility set is_token_registered = :isTokenRegistered")
    public abstract void updateTokenRegisteredFlagsOfAllFacilities(final boolean isTokenRegistered);

    /**
     * トークン未登録の施設一覧を取得する
     * @return　トークン未登録施設一覧
     */
    @Query("select * from facility where is_token_registered = 0")
    public abstract List<FacilityEntity> getTokenUnregisteredFacilities();
}
