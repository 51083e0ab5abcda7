/*
 * Reads and writes the `facility` table through a Room database handed in by the constructor. Each
 * write method checks that no suspending transaction is open, runs its SQL inside its own
 * transaction, and commits only when the statement completes. A statement that throws rolls back
 * that method's changes. Insert and update go through entity adapters that bind all eight columns
 * in one fixed order. The other writes reuse compiled statements that are acquired, bound, run and
 * released every time. Reads fill FacilityEntity or FacilityNameUpdateEntity objects from a cursor
 * by column name, and they always close the cursor and release the query, including when mapping
 * fails.
 */
package jp.co.valviro.bconnect.architecture.repository.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity;
import jp.co.valviro.bconnect.architecture.domain.entity.FacilityNameUpdateEntity;

/**
 * Room implementation of LoggedInFacilityDao over the `facility` table. Only the abstract methods
 * are implemented here; add, addAll, updateFacilityName and updateLatestLoggedInFacility run as
 * written in LoggedInFacilityDao, without a surrounding transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class LoggedInFacilityDao_Impl extends LoggedInFacilityDao {
  // The database that every statement, query and transaction in this class runs on.
  private final RoomDatabase db;

  private final EntityInsertionAdapter<FacilityEntity> insertOrAbortAdapter;

  private final EntityDeletionOrUpdateAdapter<FacilityEntity> updateAdapter;

  // Each SharedSQLiteStatement hands out a compiled statement on acquire. It must be released
  // after use, which every method does in its finally block, so the compiled statement can be
  // reused.
  private final SharedSQLiteStatement deleteStatement;

  private final SharedSQLiteStatement clearStatement;

  private final SharedSQLiteStatement updateFacilityNameStatement;

  // Clears the flag on every row that has it, and setLatestLoggedInFacilityFlagStatement sets it
  // on one row by unique_id. Each runs in its own transaction here, so the two are not committed
  // together.
  private final SharedSQLiteStatement removeLatestLoggedInFacilityFlagsStatement;

  private final SharedSQLiteStatement setLatestLoggedInFacilityFlagStatement;

  // Sets is_token_registered to 0 on every row, with no WHERE clause.
  private final SharedSQLiteStatement disableAllTokenRegisteredFlagStatement;

  // Sets is_token_registered to 0 on the single row whose unique_id is bound.
  private final SharedSQLiteStatement updateTokenRegisteredFlagStatement;

  // The one placeholder is bound to 0 or 1, and every row gets that value.
  private final SharedSQLiteStatement updateTokenRegisteredFlagsOfAllFacilitiesStatement;

  // Only builds the adapters and statement holders. Their SQL is compiled when each is first used,
  // not here.
  public LoggedInFacilityDao_Impl(RoomDatabase __db) {
    this.db = __db;
    // Used by both _add (explicit ABORT) and _addAll (default ABORT). unique_id is bound through
    // nullif(?, 0), so an entity whose id is still 0 gets a new AUTOINCREMENT id.
    this.insertOrAbortAdapter = new EntityInsertionAdapter<FacilityEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `facility` (`unique_id`,`name`,`login_url`,`is_latest_loggedin`,`facility_id`,`system_use_code`,`order_number`,`is_token_registered`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      // Placeholder order 1 to 8 follows the column list in createQuery. Booleans are stored as
      // 0/1; a null name, login_url or facility_id violates NOT NULL and aborts the insert.
      @Override
      public void bind(SupportSQLiteStatement stmt, FacilityEntity value) {
        __bindFacility(stmt, value);
      }
    };
    // Matches rows by unique_id only. An id that is not stored changes nothing and raises no
    // error.
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<FacilityEntity>(__db) {
      @Override
      public String createQuery() {
        // unique_id is set to the value bound at position 1, which is the same id bound at
        // position 9 for the WHERE, so the key never changes. An id of 0 is bound as 0 here,
        // because the update has no nullif.
        return "UPDATE OR ABORT `facility` SET `unique_id` = ?,`name` = ?,`login_url` = ?,`is_latest_loggedin` = ?,`facility_id` = ?,`system_use_code` = ?,`order_number` = ?,`is_token_registered` = ? WHERE `unique_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FacilityEntity value) {
        __bindFacility(stmt, value);
        // The key is bound again as the WHERE value.
        stmt.bindLong(9, value.getUniqueId());
      }
    };
    this.deleteStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from facility where unique_id = ?";
        return _query;
      }
    };
    this.clearStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM facility";
        return _query;
      }
    };
    this.updateFacilityNameStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // A row is renamed only when all three of facility_id, system_use_code and login_url equal
        // the bound values.
        final String _query = "update facility set name = ? where facility_id = ? and system_use_code = ? and login_url = ?";
        return _query;
      }
    };
    this.removeLatestLoggedInFacilityFlagsStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Restricting the update to rows that are already 1 means rows that are 0 are not
        // rewritten.
        final String _query = "update facility set is_latest_loggedin = 0 where is_latest_loggedin = 1";
        return _query;
      }
    };
    this.setLatestLoggedInFacilityFlagStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "update facility set is_latest_loggedin = 1 where unique_id = ?";
        return _query;
      }
    };
    this.disableAllTokenRegisteredFlagStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "update facility set is_token_registered = 0";
        return _query;
      }
    };
    this.updateTokenRegisteredFlagStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "update facility set is_token_registered = 0 where unique_id = ?";
        return _query;
      }
    };
    this.updateTokenRegisteredFlagsOfAllFacilitiesStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "update facility set is_token_registered = ?";
        return _query;
      }
    };
  }

  @Override
  public long _add(final FacilityEntity facility) {
    // Throws if a suspending transaction is open, since this blocking call would not take part in
    // it.
    this.db.assertNotSuspendingTransaction();
    // If the calling thread already holds a transaction, this one nests inside it, and nothing is
    // committed until the outer transaction ends successfully.
    this.db.beginTransaction();
    try {
      // Returns the rowid of the new row, which is its unique_id. A key clash throws before
      // setTransactionSuccessful, so nothing is committed.
      final long _result = this.insertOrAbortAdapter.insertAndReturnId(facility);
      this.db.setTransactionSuccessful();
      return _result;
    } finally {
      // Commits when setTransactionSuccessful was reached. If the insert threw, the changes are
      // rolled back.
      this.db.endTransaction();
    }
  }

  @Override
  long[] _addAll(final List<FacilityEntity> addFacilities) {
    this.db.assertNotSuspendingTransaction();
    this.db.beginTransaction();
    try {
      // Ids come back in list order. The first clash aborts, and the transaction undoes the rows
      // already inserted by this call.
      final long[] _result = this.insertOrAbortAdapter.insertAndReturnIdsArray(addFacilities);
      this.db.setTransactionSuccessful();
      return _result;
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public void update(final List<FacilityEntity> facilities) {
    this.db.assertNotSuspendingTransaction();
    this.db.beginTransaction();
    try {
      // Updates the entities one by one in list order inside one transaction, so a failing update
      // undoes every row this call changed. The affected-row count is discarded.
      this.updateAdapter.handleMultiple(facilities);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public void update(final FacilityEntity facility) {
    this.db.assertNotSuspendingTransaction();
    this.db.beginTransaction();
    try {
      this.updateAdapter.handle(facility);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public int delete(final int uniqueId) {
    this.db.assertNotSuspendingTransaction();
    // The statement is acquired and bound before the transaction begins, and it is released only
    // after the transaction ends.
    final SupportSQLiteStatement _stmt = this.deleteStatement.acquire();
    int _argIndex = 1;
    // The int id widens to the long that bindLong takes. For example, 7 binds as 7L.
    _stmt.bindLong(_argIndex, uniqueId);
    this.db.beginTransaction();
    try {
      // Returns the number of rows deleted. 0 means no row had this unique_id.
      final int _result = _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
      return _result;
    } finally {
      this.db.endTransaction();
      this.deleteStatement.release(_stmt);
    }
  }

  @Override
  public void clear() {
    this.db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.clearStatement.acquire();
    this.db.beginTransaction();
    try {
      // Removes every row. With AUTOINCREMENT, SQLite keeps its counter, so new rows get ids above
      // every id used before the clear.
      _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
      this.clearStatement.release(_stmt);
    }
  }

  @Override
  public int _updateFacilityName(final String name, final String facilityId, final String systemUseCode, final String loginUrl) {
    this.db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.updateFacilityNameStatement.acquire();
    __bindText(_stmt, 1, name);
    __bindText(_stmt, 2, facilityId);
    __bindText(_stmt, 3, systemUseCode);
    __bindText(_stmt, 4, loginUrl);
    this.db.beginTransaction();
    try {
      // Returns the number of rows renamed. A null argument binds NULL, and `= NULL` never
      // matches, so a facility with a null system_use_code is never renamed.
      final int _result = _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
      return _result;
    } finally {
      this.db.endTransaction();
      this.updateFacilityNameStatement.release(_stmt);
    }
  }

  @Override
  public void _removeLatestLoggedInFacilityFlags() {
    this.db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.removeLatestLoggedInFacilityFlagsStatement.acquire();
    this.db.beginTransaction();
    try {
      // The number of rows changed is discarded; when no row is flagged the statement changes
      // nothing.
      _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
      this.removeLatestLoggedInFacilityFlagsStatement.release(_stmt);
    }
  }

  @Override
  public int _setLatestLoggedInFacilityFlag(final int id) {
    this.db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.setLatestLoggedInFacilityFlagStatement.acquire();
    int _argIndex = 1;
    // A single row is flagged. Rows that already carry the flag are not touched, so on its own
    // this call can leave two flagged rows.
    _stmt.bindLong(_argIndex, id);
    this.db.beginTransaction();
    try {
      // 0 means no row has this unique_id.
      final int _result = _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
      return _result;
    } finally {
      this.db.endTransaction();
      this.setLatestLoggedInFacilityFlagStatement.release(_stmt);
    }
  }

  @Override
  public void disableAllTokenRegisteredFlag() {
    this.db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.disableAllTokenRegisteredFlagStatement.acquire();
    this.db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
      this.disableAllTokenRegisteredFlagStatement.release(_stmt);
    }
  }

  @Override
  public void updateTokenRegisteredFlag(final long uniqueId) {
    this.db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.updateTokenRegisteredFlagStatement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, uniqueId);
    this.db.beginTransaction();
    try {
      // The count is discarded, so an id that matches no row changes nothing and does not fail.
      _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
      this.updateTokenRegisteredFlagStatement.release(_stmt);
    }
  }

  @Override
  public void updateTokenRegisteredFlagsOfAllFacilities(final boolean isTokenRegistered) {
    this.db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.updateTokenRegisteredFlagsOfAllFacilitiesStatement.acquire();
    int _argIndex = 1;
    final int _tmp;
    // Flags are stored as 0 and 1, the same way __bindFacility stores them. For example, true
    // binds as 1, so every row reads back true.
    _tmp = isTokenRegistered ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    this.db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
      this.updateTokenRegisteredFlagsOfAllFacilitiesStatement.release(_stmt);
    }
  }

  @Override
  public List<FacilityEntity> getAll() {
    // No ORDER BY, so row order is whatever SQLite returns. An empty table gives an empty list.
    final String _sql = "select * from facility";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.db.assertNotSuspendingTransaction();
    // The cursor is read directly rather than copied, and there is no cancellation signal.
    final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
    try {
      // Sizing the list from getCount means it does not have to grow while the rows are added.
      final List<FacilityEntity> _result = new ArrayList<FacilityEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(__facilityAt(_cursor));
      }
      return _result;
    } finally {
      // The cursor is closed before the query is released, and both run on success or failure.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int count() {
    final String _sql = "select count(*) from facility";
    // count(*) always returns one row, which is 0 for an empty table.
    return __firstInt(_sql);
  }

  @Override
  public FacilityEntity getSameFacility(final String facilityId, final String systemCode, final String loginUrl) {
    // Only the first matching row is returned, or null when none matches.
    final String _sql = "select * from facility where facility_id = ? and system_use_code = ? and login_url = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    __bindText(_statement, 1, facilityId);
    __bindText(_statement, 2, systemCode);
    __bindText(_statement, 3, loginUrl);
    this.db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
    try {
      // moveToFirst is false when no row matched, which gives null. A null argument binds NULL,
      // which matches no row.
      return _cursor.moveToFirst() ? __facilityAt(_cursor) : null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getMaxOrderNumber() {
    // max() over an empty table yields one NULL row, which getInt reads as 0.
    final String _sql = "select max(order_number) from facility";
    return __firstInt(_sql);
  }

  @Override
  public FacilityEntity getEntityMinOrderNumber() {
    // When several rows share the lowest order_number, only the first row the cursor returns is
    // used. On an empty table the subquery is NULL, no row matches, and the result is null.
    final String _sql = "select * from facility where order_number = (select min(order_number) from facility)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
    try {
      return _cursor.moveToFirst() ? __facilityAt(_cursor) : null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public FacilityEntity getLastLoggedInFacility() {
    // When no row is flagged the result is null. When more than one is flagged, only the first
    // returned is used.
    final String _sql = "select * from facility where is_latest_loggedin = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
    try {
      return _cursor.moveToFirst() ? __facilityAt(_cursor) : null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean existsEmptySystemCodeFacility() {
    // exists() returns 0 or 1, and != 0 turns that into the boolean. Only empty strings match;
    // NULL values do not equal ''.
    final String _sql = "select exists(select unique_id from facility where facility_id = '' and system_use_code = '')";
    return __firstInt(_sql) != 0;
  }

  @Override
  public List<FacilityEntity> getEmptySystemCodeFacilities() {
    // Rows whose facility_id and system_use_code are NULL are not included, because NULL = '' is
    // not true.
    final String _sql = "select * from facility where facility_id = '' and system_use_code = ''";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
    try {
      final List<FacilityEntity> _result = new ArrayList<FacilityEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(__facilityAt(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean existsTokenNotRegisteredFacility() {
    // True as soon as one row has is_token_registered = 0; an empty table gives false.
    final String _sql = "select exists(select unique_id from facility where is_token_registered = 0)";
    return __firstInt(_sql) != 0;
  }

  @Override
  public List<FacilityNameUpdateEntity> getFacilitiesForNameUpdate() {
    // Reads only the columns FacilityNameUpdateEntity has; the other columns of `select *`
    // are ignored.
    final String _sql = "select * from facility where facility_id != '' and system_use_code != '' and login_url != ''";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
    try {
      final List<FacilityNameUpdateEntity> _result = new ArrayList<FacilityNameUpdateEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FacilityNameUpdateEntity _item = new FacilityNameUpdateEntity();
        _item.setFacilityId(__stringAt(_cursor, "facility_id"));
        _item.setName(__stringAt(_cursor, "name"));
        _item.setSystemUseCode(__stringAt(_cursor, "system_use_code"));
        // unique_id is read as an int, the same way __facilityAt reads it.
        _item.setUniqueId(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "unique_id")));
        _item.setLoginUrl(__stringAt(_cursor, "login_url"));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<FacilityEntity> getTokenUnregisteredFacilities() {
    // Returns an empty list when every row is registered or the table is empty.
    final String _sql = "select * from facility where is_token_registered = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
    try {
      final List<FacilityEntity> _result = new ArrayList<FacilityEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(__facilityAt(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /** The facility in the cursor's current row; every query that reads facilities selects all columns. */
  private static FacilityEntity __facilityAt(final Cursor _cursor) {
    final FacilityEntity _item = new FacilityEntity();
    _item.setUniqueId(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "unique_id")));
    _item.setName(__stringAt(_cursor, "name"));
    _item.setLoginUrl(__stringAt(_cursor, "login_url"));
    _item.setIsLatestLoggedIn(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "is_latest_loggedin")) != 0);
    _item.setFacilityId(__stringAt(_cursor, "facility_id"));
    _item.setSystemUseCode(__stringAt(_cursor, "system_use_code"));
    _item.setOrderNo(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "order_number")));
    _item.setIsTokenRegistered(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "is_token_registered")) != 0);
    return _item;
  }

  /** The first column of the query's first row as an int; 0 when there is no row. */
  private int __firstInt(final String _sql) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
    try {
      // Only column 0 of the first row is read, so the query must put its value first.
      return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /** Columns 1 to 8 in the order of the insert and update queries; booleans are stored as 0/1. */
  private static void __bindFacility(final SupportSQLiteStatement stmt, final FacilityEntity value) {
    // For an insert, nullif turns an id of 0 into NULL. For an update the id is bound as it is.
    stmt.bindLong(1, value.getUniqueId());
    __bindText(stmt, 2, value.getName());
    __bindText(stmt, 3, value.getLoginUrl());
    stmt.bindLong(4, value.getIsLatestLoggedIn() ? 1 : 0);
    __bindText(stmt, 5, value.getFacilityId());
    __bindText(stmt, 6, value.getSystemUseCode());
    stmt.bindLong(7, value.getOrderNo());
    stmt.bindLong(8, value.getIsTokenRegistered() ? 1 : 0);
  }

  // Null strings are bound as SQL NULL with bindNull, because the framework's bindString throws on
  // a null value.
  private static void __bindText(final SupportSQLiteProgram _program, final int _index, final String _value) {
    if (_value == null) {
      _program.bindNull(_index);
    } else {
      _program.bindString(_index, _value);
    }
  }

  private static String __stringAt(final Cursor _cursor, final String _column) {
    final int _index = CursorUtil.getColumnIndexOrThrow(_cursor, _column);
    // A SQL NULL is returned as Java null instead of going through getString.
    return _cursor.isNull(_index) ? null : _cursor.getString(_index);
  }

  // LoggedInFacilityTypeConverter is declared on the DAO, but every parameter and column here is
  // an int, long, boolean or String that Room binds and reads directly, so no converter is used
  // and none has to be supplied to the database.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
