/*
 * Defines access to the facilities under diagnosis: how the list is replaced from facility data,
 * how it is read by unique id or by position, how diagnosis status is reset, and how the time of
 * the diagnosis run is recorded.
 */
package jp.co.valviro.bconnect.architecture.repository;

import java.util.Calendar;
import java.util.List;

import jp.co.valviro.bconnect.architecture.domain.entity.DiagnosisFacilityEntity;
import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;

/**
 * 診断対象施設データアクセス用インターフェース
 */
public interface IDiagnosisFacilityDataSource
{

	/**
	 * In DiagnosisFacilityDataSource this returns the live list, or null before the first update.
	 */
	List<DiagnosisFacilityEntity> getDiagnosisFacilities();

	/**
	 * In DiagnosisFacilityDataSource, the list follows the given facilities in order, and entries
	 * whose unique id already exists keep their diagnosis state.
	 */
	void updateFacilities(List<FacilityEntity> facilities);

	/**
	 * 保持しているすべての診断実行済みフラグを初期化する
	 */
	void resetAllDiagnosis();

	/**
	 * 診断実行日付をセットする。
	 */
	void setDiagnosisTimeAtNow();

	/**
	 * 診断実行日付を取得する。
	 * @return 診断実行日付、設定されていない場合null
	 */
	Calendar getDiagnosisTime();

	/**
	 * Returns the number of facilities currently held, and 0 when none have been set.
	 */
	int count();

	/**
	 * uniqueIdから診断対象施設を取得する
	 * @param diagnosisFacilityUniqueId 診断対象施設ID
	 * @return 診断対象施設情報
	 */
	DiagnosisFacilityEntity getDiagnosisFacility(final int diagnosisFacilityUniqueId);

	/**
	 * index番目の診断対象施設を返す.indexは0から始まる
	 * @param index 診断対象施設番号
	 */
	DiagnosisFacilityEntity getDiagnosisFacilityAtIndex(final int index);

	/**
	 * 指定した施設の診断をリセットする
	 * @param diagnosisFacilityUniqueId 施設UniqueID
	 */
	void resetDiagnosis(final int diagnosisFacilityUniqueId);

}
