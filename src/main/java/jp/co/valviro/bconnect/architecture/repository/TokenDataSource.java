/*
 * Stores push token records in a local database through a DAO, shared as a single lazily created
 * instance. It converts the DAO's row ids and delete counts into success flags and passes reads
 * and updates through unchanged.
 */
package jp.co.valviro.bconnect.architecture.repository;

import java.util.List;

import jp.co.valviro.bconnect.architecture.domain.entity.TokenEntity;
import jp.co.valviro.bconnect.architecture.repository.db.dao.TokenDao;
import jp.co.valviro.bconnect.architecture.repository.db.dao.TokenDatabase;

/**
 * トークン情報ローカルデータベースリポジトリクラス。
 */
public class TokenDataSource implements ITokenDataSource
{
	private static TokenDataSource sInstance;
	private TokenDao mDao = TokenDatabase.getInstance().getTokenDao();

	public static TokenDataSource getInstance()
	{
		if(sInstance == null)
		{
			sInstance = new TokenDataSource();
		}
		return sInstance;
	}

	@Override
	public boolean add(TokenEntity entity)
	{
		// A row id of 0 or less counts as failure.
		return mDao.add(entity) > 0;
	}

	@Override
	public boolean add(List<TokenEntity> entityList)
	{
		long[] result = mDao.addAll(entityList);
		// Any non-positive row id makes the whole batch report false; an empty list reports true.
		for (long l : result) {
			if (l <= 0) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean delete(String facilityKey, String systemCode)
	{
		int deleted = mDao.delete(facilityKey, systemCode);
		// Success means exactly one row matched both the facility key and the system code.
		return deleted == 1;
	}

	@Override
	public List<TokenEntity> getAll()
	{
		return mDao.getAll();
	}

	@Override
	public void update(TokenEntity entity)
	{
		mDao.update(entity);
	}

	@Override
	public void update(List<TokenEntity> entityList)
	{
		mDao.update(entityList);
	}
}
