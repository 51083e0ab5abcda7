/*
 * Defines storage for the facilities the user has logged into. It covers adding facilities with an
 * order number, marking which facility was logged into last, and tracking whether each facility's
 * token has been registered with the server. It also covers renaming, deleting and clearing
 * facilities, and finding duplicates. LoggedInFacilityLocalDataSource backs it with a database
 * DAO, and LoggedInFacilityRepositoryMock answers a few queries with fixed values and throws on
 * everything else.
 */
package jp.co.valviro.bconnect.architecture.repository;

import java.util.List;

import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;
import jp.co.valviro.bconnect.architecture.domain.entity.FacilityNameUpdateEntity;
import jp.co.valviro.bconnect.architecture.repository.db.dao.LoggedInFacilityInvalidValueException;

public interface ILoggedInFacilityDataSource
{
	/**
	 * In the local implementation, any exception raised by the update is logged and reported as
	 * false instead of being thrown.
	 */
	boolean setLatestLoggedInFacility(int facilityLatestLoggedInUniqueId);

	/**
	 * Both update overloads pass the entities to the DAO unchanged and return nothing, so the
	 * caller gets no sign of whether a row matched.
	 */
	void update(FacilityEntity entity);
	
	void update(List<FacilityEntity> entity);

	/**
	 * 施設情報を登録し、追加された行のIDを返す。
	 * @param facilityEntity
	 */
	long addAndGetRawId(FacilityEntity facilityEntity);

	/**
	 * 引数の施設情報の登録を行う。
	 * @param facilityEntity
	 * @return
	 * @throws LoggedInFacilityInvalidValueException
	 */
	boolean add(FacilityEntity facilityEntity) throws LoggedInFacilityInvalidValueException;

	/**
	 * 引数の施設情報の登録を行う。
	 * @param facilityEntity
	 * @return
	 */
	boolean add(List<FacilityEntity> facilityEntity) throws LoggedInFacilityInvalidValueException;

	/**
	 * 施設名を更新する。
	 */
	void updateFacilityName(List<FacilityNameUpdateEntity> entityList);

	/**
	 * tokenのregistered flagを変更する
	 */
	void updateTokenRegisteredFlag(long facilityUniqueId);

	/**
	 * すべての施設のtokenのregistered flagを指定した値に変更する
	 */
	void updateTokenRegisteredFlagsOfAllFacilities(boolean isRegistered);

	/**
	 * すべてのtokenのregistered flagをfalseに変更する
	 */
	void disableAllTokenRegisteredFlag();

	/**
	 * 全施設を取得する
	 * @return 施設情報のリスト
	 */
	List<FacilityEntity> getAll();

	/**
	 * 系統コードがカラ文字の施設を取得する。
	 * @return 系統コードがカラ文字の施設
	 */
	List<FacilityEntity> getEmptySystemCodeFacilities();

	/**
	 * 最後にログインした施設の情報のみを返す。
	 * @return 最後にログインしたFacilityEntity
	 */
	FacilityEntity getLastLoggedInFacility();

	/**
	 * 施設に登録されている最大の順序を取得する
	 */
	int getMaxOrderNumber();

	/**
	 * 施設名更新対象の施設情報を取得する。
	 */
	List<FacilityNameUpdateEntity> getFacilitiesForNameUpdate();

	/**
	 * 指定したキーと一致する施設を取得して削除する。
	 */
	boolean delete(FacilityEntity facilityEntity);

	/**
	 * データをクリアする。
	 */
	void clear();

	/**
	 * Returns the number of stored facilities, which the local implementation also uses when it
	 * picks the next order number.
	 */
	int count();
	/**
	 * In the local implementation this drops the DAO reference and the shared instance, so the
	 * released object must not be used afterwards.
	 */
	void release();

	/**
	 * 同一名称、もしくは同一IDが存在している場合は、該当したFacilityEntityを戻り値として返します。
	 * 同一名称、同一IDともに存在しない場合は、nullを返します。
	 */
	FacilityEntity getSameFacility(final FacilityEntity newFacilityEntity);

	/**
	 * サーバーへのtoken通知が登録されていない施設情報をすべてDBから取得します。
	 * @return token通知未登録施設情報
	 */
	List<FacilityEntity> getTokenNotRegisteredFacilities();

	/**
	 * サーバーへのtoken通知が登録されていない施設が一つでも存在する時trueを返します。
	 * @return true:一つでも存在する場合
	 */
	boolean existsTokenNotRegisteredFacility();

	/**
	 * 系統コードが空文字の施設が一つでも存在する場合trueを返却します
	 * @return true:一つでも存在する場合
	 */
	boolean existsEmptySystemCodeFacility();
}
