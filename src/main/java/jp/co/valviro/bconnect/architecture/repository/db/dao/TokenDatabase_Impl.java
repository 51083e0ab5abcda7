/*
 * Supplies the concrete TokenDatabase by telling Room how to create, drop, open and validate the
 * token table, which table to watch for changes, and how to hand out the DAO. createOpenHelper
 * builds a RoomOpenHelper whose delegate creates the schema in a new file and checks on each open
 * that the stored table matches the expected columns. clearAllTables empties the table and then
 * compacts the file. getTokenDao creates one TokenDao_Impl per database instance on first use and
 * returns that same object afterwards.
 */
package jp.co.valviro.bconnect.architecture.repository.db.dao;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TokenDatabase_Impl extends TokenDatabase {
  // volatile so that a thread seeing a non-null value at the unlocked check also sees the fully
  // built DAO.
  private volatile TokenDao _tokenDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 passed to Delegate is the schema version and matches version = 1 on TokenDatabase.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // facilityKeySystemCode is the primary key, so a write with an existing key conflicts with
        // that row; every column is NOT NULL, and tokenExpiresIn is INTEGER to hold the converted
        // Long.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `token` (`facilityKeySystemCode` TEXT NOT NULL, `facilityKey` TEXT NOT NULL, `systemCode` TEXT NOT NULL, `bearerToken` TEXT NOT NULL, `tokenExpiresIn` INTEGER NOT NULL, PRIMARY KEY(`facilityKeySystemCode`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6316d255646fd470e4dd69f35ec12235')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the token table, then tells each registered callback that its data was
        // destroyed.
        _db.execSQL("DROP TABLE IF EXISTS `token`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Keeps the open connection and starts change tracking before the registered callbacks
        // run.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Describes the expected table: facilityKeySystemCode has primary-key position 1 and the
        // others 0, every column is NOT NULL, and there are no foreign keys or indices. Any
        // difference from what TableInfo.read finds returns an invalid result carrying both
        // descriptions, and Room then refuses to open the database.
        final HashMap<String, TableInfo.Column> _columnsToken = new HashMap<String, TableInfo.Column>(5);
        _columnsToken.put("facilityKeySystemCode", new TableInfo.Column("facilityKeySystemCode", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsToken.put("facilityKey", new TableInfo.Column("facilityKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsToken.put("systemCode", new TableInfo.Column("systemCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsToken.put("bearerToken", new TableInfo.Column("bearerToken", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsToken.put("tokenExpiresIn", new TableInfo.Column("tokenExpiresIn", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysToken = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesToken = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoToken = new TableInfo("token", _columnsToken, _foreignKeysToken, _indicesToken);
        final TableInfo _existingToken = TableInfo.read(_db, "token");
        if (! _infoToken.equals(_existingToken)) {
          return new RoomOpenHelper.ValidationResult(false, "token(jp.co.valviro.bconnect.architecture.domain.entity.TokenEntity).\n"
                  + " Expected:\n" + _infoToken + "\n"
                  + " Found:\n" + _existingToken);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "6316d255646fd470e4dd69f35ec12235", "9cd20cc3c6b77f97c29ccd47737c2227");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only the token table is observed, with no shadow or view tables to map.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "token");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // The DELETE runs in a transaction. After it ends, a full WAL checkpoint writes the changes
    // into the main file, and VACUUM, which SQLite will not run inside a transaction, runs only if
    // no outer transaction is still open.
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `token`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // TokenDao needs no converter instances, so its entry is the empty list from TokenDao_Impl.
    _typeConvertersMap.put(TokenDao.class, TokenDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // No automatic migrations exist, matching the empty spec set above.
    return Arrays.asList();
  }

  @Override
  public TokenDao getTokenDao() {
    // Double-checked locking: the unlocked read serves the common case, and the second check under
    // the lock stops two threads that both saw null from creating two DAOs.
    if (_tokenDao != null) {
      return _tokenDao;
    } else {
      synchronized(this) {
        if(_tokenDao == null) {
          _tokenDao = new TokenDao_Impl(this);
        }
        return _tokenDao;
      }
    }
  }
}
