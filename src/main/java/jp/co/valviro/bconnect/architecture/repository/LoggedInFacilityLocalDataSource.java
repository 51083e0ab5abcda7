/*
 * Implements logged-in facility storage by passing most calls straight to a DAO taken from the
 * database singleton. It adds its own logic in three places: new facilities get order numbers from
 * specifyOrderNumber, batch inserts are reported as one success flag, and deleting the last
 * logged-in facility passes that mark to the facility with the smallest order number.
 */
package jp.co.valviro.bconnect.architecture.repository;

import java.util.List;

import jp.co.calretec.expert.android.commons.utils.LogEx;
import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;
import jp.co.valviro.bconnect.architecture.domain.entity.FacilityNameUpdateEntity;
import jp.co.valviro.bconnect.architecture.repository.db.dao.LoggedInFacilityDao;
import jp.co.valviro.bconnect.architecture.repository.db.dao.LoggedInFacilityDatabase;

/**
 * ログインしている施設のローカルDB保存情報へのアクセサ
 */
public class LoggedInFacilityLocalDataSource implements ILoggedInFacilityDataSource
{
	private static LoggedInFacilityLocalDataSource sInstance;
	/**
	 * The DAO is fetched once, when the instance is built; release sets it to null.
	 */
	private LoggedInFacilityDao mDao = LoggedInFacilityDatabase.getInstance().getLoggedInFacilityDao();

	public static LoggedInFacilityLocalDataSource getInstance()
	{
		if(sInstance == null)
		{
			sInstance = new LoggedInFacilityLocalDataSource();
		}
		return sInstance;
	}

	@Override
	public List<FacilityEntity> getEmptySystemCodeFacilities()
	{
		return mDao.getEmptySystemCodeFacilities();
	}

	@Override
	public void update(final FacilityEntity entity)
	{
		mDao.update(entity);
	}

	@Override
	public List<FacilityEntity> getAll()
	{
		return mDao.getAll();
	}

	@Override
	public int getMaxOrderNumber()
	{
		return mDao.getMaxOrderNumber();
	}

	@Override
	public boolean existsEmptySystemCodeFacility()
	{
		return mDao.existsEmptySystemCodeFacility();
	}

	@Override
	public FacilityEntity getLastLoggedInFacility()
	{
		return mDao.getLastLoggedInFacility();
	}

	@Override
	public List<FacilityNameUpdateEntity> getFacilitiesForNameUpdate()
	{
		return mDao.getFacilitiesForNameUpdate();
	}

	@Override
	public void updateTokenRegisteredFlagsOfAllFacilities(final boolean isRegistered)
	{
		mDao.updateTokenRegisteredFlagsOfAllFacilities(isRegistered);
	}

	@Override
	public long addAndGetRawId(final FacilityEntity entity)
	{
		// The order number is computed from the current maximum and row count just before the
		// insert, and the DAO's row id is returned unchanged.
		entity.setOrderNo(
			specifyOrderNumber(mDao.getMaxOrderNumber(), mDao.count())
		);
		return mDao.add(entity);
	}

	@Override
	public boolean existsTokenNotRegisteredFacility()
	{
		return mDao.existsTokenNotRegisteredFacility();
	}

	@Override
	public List<FacilityEntity> getTokenNotRegisteredFacilities()
	{
		return mDao.getTokenUnregisteredFacilities();
	}

	@Override
	public boolean add(final FacilityEntity entity)
	{
		entity.setOrderNo(specifyOrderNumber(mDao.getMaxOrderNumber(), mDao.count()));
		// A row id of 0 or less counts as failure.
		return mDao.add(entity) > 0;
	}

	@Override
	public boolean add(final List<FacilityEntity> entity)
	{
		// The first entity gets the next free number and the rest follow in list order. For
		// example, with max 4 and count 3 the start is 5, so three entities get 5, 6 and 7; on an
		// empty table they get 0, 1 and 2.
		int order = specifyOrderNumber(mDao.getMaxOrderNumber(), mDao.count());
		for(int i = 0; i < entity.size(); i++)
		{
			FacilityEntity facilityEntity = entity.get(i);
			facilityEntity.setOrderNo(order + i);
		}
		long[] results = mDao.addAll(entity);
		for (long result : results)
		{
			// Returns false as soon as any row id is 0 or less; an empty input list returns true.
			if(result <= 0)
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public void updateFacilityName(final List<FacilityNameUpdateEntity> entityList)
	{
		mDao.updateFacilityName(entityList);
	}

	@Override
	public void updateTokenRegisteredFlag(final long facilityUniqueId)
	{
		mDao.updateTokenRegisteredFlag(facilityUniqueId);
	}

	@Override
	public void update(final List<FacilityEntity> entity)
	{
		mDao.update(entity);
	}

	@Override
	public boolean setLatestLoggedInFacility(final int facilityLatestLoggedInUniqueId)
	{
		try
		{
			// Any exception from the DAO is logged and turned into false.
			mDao.updateLatestLoggedInFacility(facilityLatestLoggedInUniqueId);
			return true;
		}
		catch(Exception e)
		{
			LogEx.e("Error", e);
			return false;
		}
	}

	@Override
	public boolean delete(final FacilityEntity facilityEntity)
	{
		int deleteCount = mDao.delete(facilityEntity.getUniqueId());
		// This relies on the passed entity's isLatestLoggedIn flag, not on the stored row, and it
		// runs whatever deleteCount is. When no facilities remain, no facility is marked.
		if(facilityEntity.getIsLatestLoggedIn() && mDao.count() > 0)
		{
			// 最終ログイン情報を順序番号が最小の施設に変更する
			FacilityEntity minOrderFacility = mDao.getEntityMinOrderNumber();
			mDao.updateLatestLoggedInFacility(minOrderFacility.getUniqueId());
		}
		// Reports success only when exactly one row was deleted.
		return deleteCount == 1;
	}

	@Override
	public void clear()
	{
		mDao.clear();
	}

	@Override
	public void disableAllTokenRegisteredFlag()
	{
		mDao.disableAllTokenRegisteredFlag();
	}

	@Override
	public int count()
	{
		return mDao.count();
	}

	@Override
	public void release()
	{
		// Daoの参照を解放する
		if(mDao != null)
		{
			mDao = null;
		}
		// The released instance is dropped too, so the next getInstance takes the DAO again.
		sInstance = null;
	}

	@Override
	public FacilityEntity getSameFacility(final FacilityEntity newFacilityEntity)
	{
		// Matching by facility id, system use code and login URL is left to the DAO query.
		return mDao.getSameFacility(
			newFacilityEntity.getFacilityId(),
			newFacilityEntity.getSystemUseCode(),
			newFacilityEntity.getLoginUrl()
		);
	}

	/**
	 * 新たに登録する施設の順序番号を決める<br>
	 * 登録済みの施設がなく最大値も0の場合(=初回ログイン)は0、それ以外は最大値 + 1
	 * @param registeredMaxOrderNumber 登録済み順序番号の最大値
	 * @param registeredEntitySize 登録済み施設数
	 * @return 順序番号
	 */
	public static int specifyOrderNumber(final int registeredMaxOrderNumber, final int registeredEntitySize)
	{
		// Worked examples: max 0 and count 0 give 0; max 0 and count 1, with one facility already
		// at order 0, give 1; max 3 and count 2 give 4.
		return registeredMaxOrderNumber != 0 || registeredEntitySize != 0
					   // 初回ログインではない => 最大値 + 1
					   ? registeredMaxOrderNumber + 1
					   // 順序番号は0(=初回ログイン)
					   : registeredMaxOrderNumber;
	}
}
