/*
 * Room DAO for the token table, which holds push tokens with facilityKey and systemCode columns.
 * Inserts and updates use REPLACE, so a conflicting existing row is deleted and the new one
 * written instead of failing. Rows are deleted by matching both facilityKey and systemCode.
 */
package jp.co.valviro.bconnect.architecture.repository.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

import jp.co.valviro.bconnect.architecture.domain.entity.TokenEntity;

/**
 * プッシュトークン管理DB
 */
@Dao
public abstract class TokenDao
{
    /**
     * プッシュトークンを登録
     * @param tokenEntity 登録対象のトークンエンティティ
     */
    public long add(final TokenEntity tokenEntity) {
      // Returns the row id of the inserted or replacing row.
      return _add(tokenEntity);
    }
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract long _add(final TokenEntity tokenEntity);

    /**
     * トークンをまとめて登録する。リストが空の場合は何もしない
     * @param tokenEntityList 登録対象のエンティティリスト
     * @return 登録されたレコードのrowId
     */
    public long[] addAll(List<TokenEntity> tokenEntityList)
    {
        // An empty list returns an empty array without touching the database. A null list throws
        // NullPointerException on isEmpty().
        if(tokenEntityList.isEmpty())
        {
            return new long[0];
        }
        return _addAll(tokenEntityList);
    }

    /**
     * Returns one row id per entity, in list order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract long[] _addAll(List<TokenEntity> tokenEntity);


    /**
     * トークンを削除する
     * @param facilityId 施設ID
     * @param facilitySystemCode 施設のシステムコード
     * @return 削除されたレコード数
     */
    @Query("delete from token where facilityKey = :facilityId and systemCode = :facilitySystemCode")
    public abstract int delete(final String facilityId, final String facilitySystemCode);

    /**
     * 全てのトークンを取得する
     * @return 取得したトークンのエンティティリスト
     */
    @Query("select * from token")
    public abstract List<TokenEntity> getAll();

    /**
     * プッシュトークンを更新する
     * @param tokenEntities 更新後のトークンエンティティ
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    public abstract void update(final List<TokenEntity> tokenEntities);

    /**
     * プッシュトークンを更新する
     * @param tokenEntity 更新後のトークンエンティティ
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    public abstract void update(final TokenEntity tokenEntity);
}
