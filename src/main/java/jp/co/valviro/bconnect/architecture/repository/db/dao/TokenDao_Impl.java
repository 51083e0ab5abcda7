/*
 * Maps TokenEntity objects to rows of the token table and back, and runs every write inside a
 * RoomDatabase transaction. The constructor builds two INSERT OR REPLACE adapters, one UPDATE
 * adapter keyed on facilityKeySystemCode, and one reusable DELETE statement. The write methods use
 * these, or the inherited logic for add and addAll, between begin, mark-successful and end, so a
 * thrown exception rolls the change back. getAll reads the whole table through a cursor and
 * rebuilds each entity field by field, with the expiry Date passing through Converters as a Long
 * in both directions.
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
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.co.valviro.bconnect.architecture.domain.entity.TokenEntity;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TokenDao_Impl extends TokenDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<TokenEntity> insertOrReplaceAdapter;

  private final EntityInsertionAdapter<TokenEntity> insertAllOrReplaceAdapter;

  // Binds all five columns and then the key again as the WHERE argument, so a row is found by its
  // current facilityKeySystemCode and its key column is rewritten with the same value; an entity
  // whose key matches no row changes nothing and raises no error.
  private final EntityDeletionOrUpdateAdapter<TokenEntity> updateAdapter;

  // One compiled DELETE shared across calls: acquire lends it out and release must hand it back,
  // which delete does in its finally block.
  private final SharedSQLiteStatement deleteStatement;

  public TokenDao_Impl(RoomDatabase __db) {
    this.db = __db;
    // Used by _add. OR REPLACE, as the DAO's REPLACE strategy declares: a duplicate
    // facilityKeySystemCode replaces the stored row.
    this.insertOrReplaceAdapter = new EntityInsertionAdapter<TokenEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `token` (`facilityKeySystemCode`,`facilityKey`,`systemCode`,`bearerToken`,`tokenExpiresIn`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TokenEntity value) {
        // A null field binds SQL NULL, but the table created in TokenDatabase_Impl declares every
        // column NOT NULL with no default, so such an entity fails the insert with a constraint
        // error even under OR REPLACE.
        if (value.getFacilityKeySystemCode() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getFacilityKeySystemCode());
        }
        if (value.getFacilityKey() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFacilityKey());
        }
        if (value.getSystemCode() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSystemCode());
        }
        if (value.getBearerToken() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getBearerToken());
        }
        final Long _tmp;
        // The expiry Date becomes a Long through Converters; a null result binds NULL at position
        // 5, which the NOT NULL tokenExpiresIn column rejects.
        _tmp = Converters.dateToTimestamp(value.getTokenExpiresIn());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp);
        }
      }
    };
    // Used by _addAll. OR REPLACE as well, so a duplicate key overwrites the stored row instead
    // of aborting the whole batch.
    this.insertAllOrReplaceAdapter = new EntityInsertionAdapter<TokenEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `token` (`facilityKeySystemCode`,`facilityKey`,`systemCode`,`bearerToken`,`tokenExpiresIn`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TokenEntity value) {
        if (value.getFacilityKeySystemCode() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getFacilityKeySystemCode());
        }
        if (value.getFacilityKey() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFacilityKey());
        }
        if (value.getSystemCode() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSystemCode());
        }
        if (value.getBearerToken() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getBearerToken());
        }
        final Long _tmp;
        _tmp = Converters.dateToTimestamp(value.getTokenExpiresIn());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp);
        }
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<TokenEntity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `token` SET `facilityKeySystemCode` = ?,`facilityKey` = ?,`systemCode` = ?,`bearerToken` = ?,`tokenExpiresIn` = ? WHERE `facilityKeySystemCode` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TokenEntity value) {
        if (value.getFacilityKeySystemCode() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getFacilityKeySystemCode());
        }
        if (value.getFacilityKey() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFacilityKey());
        }
        if (value.getSystemCode() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSystemCode());
        }
        if (value.getBearerToken() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getBearerToken());
        }
        final Long _tmp;
        _tmp = Converters.dateToTimestamp(value.getTokenExpiresIn());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp);
        }
        // The sixth placeholder is the WHERE key and repeats position 1, so both take the same
        // getter value.
        if (value.getFacilityKeySystemCode() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getFacilityKeySystemCode());
        }
      }
    };
    this.deleteStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches on facilityKey and systemCode rather than the primary key, so one call may
        // remove several rows, or none.
        final String _query = "delete from token where facilityKey = ? and systemCode = ?";
        return _query;
      }
    };
  }

  @Override
  public long _add(final TokenEntity data) {
    this.db.assertNotSuspendingTransaction();
    this.db.beginTransaction();
    try {
      // Returns the SQLite rowid of the written row; under REPLACE an existing row with the same
      // key is deleted first, so the rowid of the newly inserted row is what comes back.
      final long _result = this.insertOrReplaceAdapter.insertAndReturnId(data);
      // endTransaction commits only after this mark; an exception before it skips the mark, and
      // the finally block rolls the insert back.
      this.db.setTransactionSuccessful();
      return _result;
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  long[] _addAll(final List<TokenEntity> dataList) {
    this.db.assertNotSuspendingTransaction();
    this.db.beginTransaction();
    try {
      // Elements are inserted in list order within one transaction, and array index i holds the
      // rowid for dataList element i; if any insert throws, the whole batch rolls back, and an
      // empty list yields an empty array.
      final long[] _result = this.insertAllOrReplaceAdapter.insertAndReturnIdsArray(dataList);
      this.db.setTransactionSuccessful();
      return _result;
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public void update(final TokenEntity data) {
    this.db.assertNotSuspendingTransaction();
    this.db.beginTransaction();
    try {
      // handle returns the number of rows changed, which is dropped here, so callers cannot tell a
      // matched row from a missing one.
      this.updateAdapter.handle(data);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public void update(final List<TokenEntity> dataList) {
    this.db.assertNotSuspendingTransaction();
    this.db.beginTransaction();
    try {
      // Every entity is updated inside this single transaction, so a failure partway, such as a
      // constraint abort, also undoes the earlier updates.
      this.updateAdapter.handleMultiple(dataList);
      this.db.setTransactionSuccessful();
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public long add(final TokenEntity data) {
    // Wraps the inherited add logic in a transaction; any transaction that logic opens nests
    // inside this one, and nothing commits until this outer endTransaction runs after success is
    // marked.
    this.db.beginTransaction();
    try {
      long _result = super.add(data);
      this.db.setTransactionSuccessful();
      return _result;
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public long[] addAll(final List<TokenEntity> dataList) {
    this.db.beginTransaction();
    try {
      // The same wrapping for the inherited batch logic, so the whole call commits or rolls back
      // as one unit.
      long[] _result = super.addAll(dataList);
      this.db.setTransactionSuccessful();
      return _result;
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public int delete(final String facilityKey, final String systemCode) {
    this.db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.deleteStatement.acquire();
    int _argIndex = 1;
    // A null argument binds SQL NULL, and NULL = NULL is never true in SQL, so such a call deletes
    // nothing and returns 0.
    if (facilityKey == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, facilityKey);
    }
    _argIndex = 2;
    if (systemCode == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, systemCode);
    }
    this.db.beginTransaction();
    try {
      // Returns how many rows were removed; for example, 2 if two rows share this facilityKey and
      // systemCode pair.
      final int _result = _stmt.executeUpdateDelete();
      this.db.setTransactionSuccessful();
      return _result;
    } finally {
      this.db.endTransaction();
      // The statement goes back to the shared pool only after the transaction ends, and even when
      // the delete throws, so the next delete can reuse it.
      this.deleteStatement.release(_stmt);
    }
  }

  @Override
  public List<TokenEntity> getAll() {
    final String _sql = "select * from token";
    // The 0 is the bind-argument count; the pooled query object is handed back by release in the
    // finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
    try {
      // Columns are looked up by name rather than position, so their order in the table does not
      // matter; a missing column throws before any row is read.
      final int _cursorIndexOfFacilityKeySystemCode = CursorUtil.getColumnIndexOrThrow(_cursor, "facilityKeySystemCode");
      final int _cursorIndexOfFacilityKey = CursorUtil.getColumnIndexOrThrow(_cursor, "facilityKey");
      final int _cursorIndexOfSystemCode = CursorUtil.getColumnIndexOrThrow(_cursor, "systemCode");
      final int _cursorIndexOfBearerToken = CursorUtil.getColumnIndexOrThrow(_cursor, "bearerToken");
      final int _cursorIndexOfTokenExpiresIn = CursorUtil.getColumnIndexOrThrow(_cursor, "tokenExpiresIn");
      // Presized to the row count; an empty table yields an empty list, not null.
      final List<TokenEntity> _result = new ArrayList<TokenEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TokenEntity _item;
        _item = new TokenEntity();
        final String _tmpFacilityKeySystemCode;
        if (_cursor.isNull(_cursorIndexOfFacilityKeySystemCode)) {
          _tmpFacilityKeySystemCode = null;
        } else {
          _tmpFacilityKeySystemCode = _cursor.getString(_cursorIndexOfFacilityKeySystemCode);
        }
        _item.setFacilityKeySystemCode(_tmpFacilityKeySystemCode);
        final String _tmpFacilityKey;
        if (_cursor.isNull(_cursorIndexOfFacilityKey)) {
          _tmpFacilityKey = null;
        } else {
          _tmpFacilityKey = _cursor.getString(_cursorIndexOfFacilityKey);
        }
        _item.setFacilityKey(_tmpFacilityKey);
        final String _tmpSystemCode;
        if (_cursor.isNull(_cursorIndexOfSystemCode)) {
          _tmpSystemCode = null;
        } else {
          _tmpSystemCode = _cursor.getString(_cursorIndexOfSystemCode);
        }
        _item.setSystemCode(_tmpSystemCode);
        final String _tmpBearerToken;
        if (_cursor.isNull(_cursorIndexOfBearerToken)) {
          _tmpBearerToken = null;
        } else {
          _tmpBearerToken = _cursor.getString(_cursorIndexOfBearerToken);
        }
        _item.setBearerToken(_tmpBearerToken);
        final Date _tmpTokenExpiresIn;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfTokenExpiresIn)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfTokenExpiresIn);
        }
        // A NULL column becomes a null Long passed to the converter, and Converters.fromTimestamp
        // decides what Date that gives.
        _tmpTokenExpiresIn = Converters.fromTimestamp(_tmp);
        _item.setTokenExpiresIn(_tmpTokenExpiresIn);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reports no converter classes for this DAO; TokenDatabase_Impl puts this empty list under
  // TokenDao in its required-converters map.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
