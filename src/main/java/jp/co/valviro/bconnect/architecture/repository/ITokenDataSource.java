package jp.co.valviro.bconnect.architecture.repository;

import java.util.List;

import jp.co.valviro.bconnect.architecture.domain.entity.TokenEntity;
import jp.co.valviro.bconnect.architecture.repository.db.dao.LoggedInFacilityInvalidValueException;

/**
 * ログインしている施設のトークン情報へのアクセサ
 */
public interface ITokenDataSource
{
	/**
	 * tokenの追加を行う。
	 * @param entityList
	 * @return Success:true
	 * @throws LoggedInFacilityInvalidValueException
	 */
	boolean add(List<TokenEntity> entityList) throws LoggedInFacilityInvalidValueException;

	/**
	 * tokenの追加を行う。
	 * @param entity
	 * @return Success:true
	 * @throws LoggedInFacilityInvalidValueException
	 */
	boolean add(TokenEntity entity) throws LoggedInFacilityInvalidValueException;

	/**
	 * 指定した施設キーと系統コードのToken情報の削除処理。
	 *
	 * @param facilityKey 削除対象施設キー
	 * @param systemCode 削除対象系統コード
	 * @return 削除の成否
	 */
	boolean delete(String facilityKey, String systemCode);

	/**
	 * 全Token情報を取得する
	 * @return Token情報のリスト
	 */
	List<TokenEntity> getAll();

	/**
	 * Token情報を更新する
	 * @param entity Token情報
	 */
	void update(TokenEntity entity);

	/**
	 * Token情報を更新する
	 * @param entityList Token情報
	 */
	void update(List<TokenEntity> entityList);
}
