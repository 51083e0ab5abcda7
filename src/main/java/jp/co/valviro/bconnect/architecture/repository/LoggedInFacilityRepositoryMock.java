/*
 * Stands in for the logged-in facility data source without any storage. With the constructor
 * private and getInstance throwing UnsupportedOperationException, nothing outside this class can
 * obtain an instance. Every method that changes or reads stored facilities throws the same
 * exception. Only the duplicate check, the empty-system-code check and the two token-registration
 * queries return fixed answers: false, null or an empty result.
 */
package jp.co.valviro.bconnect.architecture.repository;

import java.util.List;

import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;
import jp.co.valviro.bconnect.architecture.domain.entity.FacilityNameUpdateEntity;
import jp.co.valviro.bconnect.architecture.repository.db.dao.LoggedInFacilityInvalidValueException;

/**
 * ログイン施設データソースのモック。
 */
public class LoggedInFacilityRepositoryMock implements ILoggedInFacilityDataSource
{
    private LoggedInFacilityRepositoryMock(){}

	public static LoggedInFacilityRepositoryMock getInstance()
	{
		// Throws unconditionally instead of returning an instance, so callers must not reach this
		// through the normal singleton path.
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int getMaxOrderNumber()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void disableAllTokenRegisteredFlag()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public FacilityEntity getLastLoggedInFacility()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public List<FacilityNameUpdateEntity> getFacilitiesForNameUpdate()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public List<FacilityEntity> getEmptySystemCodeFacilities()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean add(FacilityEntity facilityEntity) throws LoggedInFacilityInvalidValueException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean add(List<FacilityEntity> facilityEntity) throws LoggedInFacilityInvalidValueException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public long addAndGetRawId(final FacilityEntity entity)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateFacilityName(List<FacilityNameUpdateEntity> entityList)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateTokenRegisteredFlag(long facilityUniqueId)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateTokenRegisteredFlagsOfAllFacilities(boolean isRegistered)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean setLatestLoggedInFacility(int facilityLatestLoggedInUniqueId)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void update(FacilityEntity entity)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void update(List<FacilityEntity> entity)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean delete(FacilityEntity facilityEntity)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public List<FacilityEntity> getAll()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int count()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void release()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Always reports that no facility has an empty system code.
	 */
	@Override
	public boolean existsEmptySystemCodeFacility()
	{
		return false;
	}

	/**
	 * Always reports that every facility's token is registered.
	 */
	@Override
	public boolean existsTokenNotRegisteredFacility()
	{
		return false;
	}

	/**
	 * Always reports that no duplicate exists, so a caller would treat every facility as new.
	 */
	@Override
	public FacilityEntity getSameFacility(final FacilityEntity newFacilityEntity)
	{
		return null;
	}

	/**
	 * Returns null, not an empty list, so a caller must check for null before iterating.
	 */
	@Override
	public List<FacilityEntity> getTokenNotRegisteredFacilities()
	{
		return null;
	}
}
