/*
 * Keeps the facilities under diagnosis in memory as a single shared instance, each with its own
 * list of diagnosis steps. updateFacilities rebuilds the held list from the current facilities and
 * keeps the existing diagnosis state of any facility whose unique id matches. Readers look entries
 * up by unique id or by position, and the reset methods clear step status on one entry or on all
 * of them. The time of the last diagnosis run is kept beside the list and stays null until
 * setDiagnosisTimeAtNow is called.
 */
package jp.co.valviro.bconnect.architecture.repository;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.calretec.expert.android.commons.utils.date.CalendarJp;
import jp.co.valviro.bconnect.architecture.domain.entity.DiagnosisEntity;
import jp.co.valviro.bconnect.architecture.domain.entity.DiagnosisFacilityEntity;
import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;

/**
 * 診断対象施設データのメモリ上保持実装
 */
public class DiagnosisFacilityDataSource implements IDiagnosisFacilityDataSource
{
	/**
	 * Created lazily on the first getInstance call, after which every caller shares the same list
	 * and diagnosis time.
	 */
	private static DiagnosisFacilityDataSource sInstance;
	/**
	 * Null until the first updateFacilities call, so getDiagnosisFacilities returns null before
	 * then, while count and the lookup methods return 0 or null.
	 */
	private ArrayList<DiagnosisFacilityEntity> mDiagnosisFacilities;
	private Calendar mDiagnosisTime = null;

	/**
	 * シングルトンオブジェクトの生成
	 * @return クラスインスタンス
	 */
	public static DiagnosisFacilityDataSource getInstance()
	{
		if(sInstance == null)
		{
			sInstance = new DiagnosisFacilityDataSource();
		}
		return sInstance;
	}

	@Override
	public List<DiagnosisFacilityEntity> getDiagnosisFacilities()
	{
		// Returns the held list itself, not a copy, so later updates and resets show through to
		// the caller.
		return mDiagnosisFacilities;
	}

	@Override
	public void updateFacilities(List<FacilityEntity> facilities)
	{
		if(mDiagnosisFacilities == null)
		{
			mDiagnosisFacilities = new ArrayList<>();
		}

		// すでに診断対象となっている施設であれば、その診断情報を引き継ぐ。

		ArrayList<DiagnosisFacilityEntity> newDiagnosisFacilities = new ArrayList<>();
		// 新しくできた施設 がある場合はその施設を診断リストに組み込む
		int size = facilities.size();
		for (int i = 0; i < size; i++)
		{
			FacilityEntity facility = facilities.get(i);

			// 情報を引き継ぐ旧診断情報を取得
			// uniqueIdで同一の施設の診断情報を引き継ぐ
			DiagnosisFacilityEntity diagnosisFacility = getDiagnosisFacility(facility.getUniqueId());

			if(diagnosisFacility == null)
			{
				// 旧診断情報がない場合は生成する
				diagnosisFacility = createDiagnosisFacility(facility);
			}
			newDiagnosisFacilities.add(diagnosisFacility);
		}

		// The same list object is refilled, so a list returned earlier by getDiagnosisFacilities
		// shows the new contents. Facilities absent from the input are dropped, and the order
		// follows the input. Entries are set in place and only the tail is added or removed, so
		// the list never passes through empty while an adapter reads it.
		for (int i = 0; i < size; i++)
		{
			if(i < mDiagnosisFacilities.size())
			{
				mDiagnosisFacilities.set(i, newDiagnosisFacilities.get(i));
			}
			else
			{
				mDiagnosisFacilities.add(newDiagnosisFacilities.get(i));
			}
		}
		// Removes the leftover tail from the old contents. For example, if 5 entries were held and
		// 3 facilities arrive, positions 3 and 4 are removed; if the input is empty, the whole
		// list is cleared.
		mDiagnosisFacilities.subList(size, mDiagnosisFacilities.size()).clear();
	}

	private DiagnosisFacilityEntity createDiagnosisFacility(final FacilityEntity facility)
	{
		// The diagnosis entry takes its unique id from the facility, so later updates can find it
		// again with getDiagnosisFacility.
		DiagnosisFacilityEntity diagnosisFacility = new DiagnosisFacilityEntity(facility.getUniqueId(), facility);
		ArrayList<DiagnosisEntity> diagnosisList = new ArrayList<>();

		// Each new facility starts with these six steps in this fixed order, and readers see the
		// steps in the same order.
		diagnosisList.add(new DiagnosisEntity(DiagnosisEntity.DiagnosisType.GOOGLE_PLAY_SERVICE_SETTING));
		diagnosisList.add(new DiagnosisEntity(DiagnosisEntity.DiagnosisType.OS_SETTING));
		diagnosisList.add(new DiagnosisEntity(DiagnosisEntity.DiagnosisType.GET_TOKEN));
		diagnosisList.add(new DiagnosisEntity(DiagnosisEntity.DiagnosisType.CHECK_FACILITY));
		diagnosisList.add(new DiagnosisEntity(DiagnosisEntity.DiagnosisType.SEND_TOKEN));
		diagnosisList.add(new DiagnosisEntity(DiagnosisEntity.DiagnosisType.SEND_PUSH));

		diagnosisFacility.setDiagnosisList(diagnosisList);

		return diagnosisFacility;
	}

	@Override
	public void resetAllDiagnosis()
	{
		// Requires updateFacilities to have run first, because the list is null until then.
		int size = mDiagnosisFacilities.size();
		for (int i = 0; i < size; i++)
		{
			mDiagnosisFacilities.get(i).resetStatus();
		}
	}

	@Override
	public void setDiagnosisTimeAtNow()
	{
		// Overwrites any earlier time, so getDiagnosisTime always reports the most recent call.
		mDiagnosisTime = CalendarJp.getInstance();
	}

	@Override
	public Calendar getDiagnosisTime()
	{
		return mDiagnosisTime;
	}

	@Override
	public int count()
	{
		return mDiagnosisFacilities == null ? 0 : mDiagnosisFacilities.size();
	}

	@Override
	public DiagnosisFacilityEntity getDiagnosisFacility(final int diagnosisFacilityUniqueId)
	{
		if(mDiagnosisFacilities == null)
		{
			return null;
		}
		int size = mDiagnosisFacilities.size();
		for (int i = 0; i < size; i++)
		{
			DiagnosisFacilityEntity df = mDiagnosisFacilities.get(i);
			// This is a linear scan that returns the first entry whose id matches, or null when
			// none does.
			if(df.getUniqueId() == diagnosisFacilityUniqueId)
			{
				return df;
			}
		}
		return null;
	}

	@Override
	public DiagnosisFacilityEntity getDiagnosisFacilityAtIndex(final int index)
	{
		if(mDiagnosisFacilities == null)
		{
			return null;
		}
		// An index outside 0 to count()-1 makes ArrayList.get throw IndexOutOfBoundsException.
		return mDiagnosisFacilities.get(index);
	}

	@Override
	public void resetDiagnosis(final int diagnosisFacilityUniqueId)
	{
		DiagnosisFacilityEntity df = getDiagnosisFacility(diagnosisFacilityUniqueId);
		// An unknown id is ignored, and nothing is reported to the caller.
		if(df == null)
		{
			return;
		}
		df.resetStatus();
	}
}
