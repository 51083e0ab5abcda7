/*
 * Concrete Room database behind LoggedInFacilityDatabase. Room's builder calls createOpenHelper
 * and createInvalidationTracker during setup. The open callback then creates, validates or drops
 * the facility table as SQLite creates, opens or migrates the file. onOpen stores the live
 * connection and starts the invalidation tracker before user callbacks run. Schema version 1 and
 * the identity hash written into room_master_table must agree with the entity definition, or
 * opening fails validation. The DAO is built once, on first request.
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
public final class LoggedInFacilityDatabase_Impl extends LoggedInFacilityDatabase {
  // volatile so that the double-checked locking in getLoggedInFacilityDao publishes a fully built
  // DAO to other threads.
  private volatile LoggedInFacilityDao _loggedInFacilityDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) ties this callback to schema version 1, the number declared on
    // LoggedInFacilityDatabase.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column types and NOT NULL flags must match onValidateSchema below. system_use_code is
        // the only nullable column, and unique_id auto-increments as the primary key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `facility` (`unique_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `login_url` TEXT NOT NULL, `is_latest_loggedin` INTEGER NOT NULL, `facility_id` TEXT NOT NULL, `system_use_code` TEXT, `order_number` INTEGER NOT NULL, `is_token_registered` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // A fixed row id with INSERT OR REPLACE keeps a single identity row. RoomOpenHelper
        // compares the stored hash with the one passed to its constructor each time the database
        // opens.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '745b1cbc4df7a1b2b00ffc3e4f701157')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only facility is dropped, and registered callbacks are told of the destructive migration
        // after the drop.
        _db.execSQL("DROP TABLE IF EXISTS `facility`");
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
        // The connection must be stored before the tracker is initialised, so that Room's queries
        // and the tracker use this same database. User callbacks run last and see it ready.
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
        // Removes full-text-search sync triggers before migrating. This schema declares no FTS
        // tables, so there may be none to drop.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Describes the expected facility table: eight columns, no foreign keys and no indices. In
        // each Column the boolean is NOT NULL and the integer is the primary-key position, which
        // is 1 only for unique_id.
        final HashMap<String, TableInfo.Column> _columnsFacility = new HashMap<String, TableInfo.Column>(8);
        _columnsFacility.put("unique_id", new TableInfo.Column("unique_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacility.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacility.put("login_url", new TableInfo.Column("login_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacility.put("is_latest_loggedin", new TableInfo.Column("is_latest_loggedin", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacility.put("facility_id", new TableInfo.Column("facility_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacility.put("system_use_code", new TableInfo.Column("system_use_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacility.put("order_number", new TableInfo.Column("order_number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFacility.put("is_token_registered", new TableInfo.Column("is_token_registered", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFacility = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFacility = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFacility = new TableInfo("facility", _columnsFacility, _foreignKeysFacility, _indicesFacility);
        final TableInfo _existingFacility = TableInfo.read(_db, "facility");
        // A mismatch returns a failed result whose message prints the expected and found layouts,
        // and RoomOpenHelper then throws instead of opening the table.
        if (! _infoFacility.equals(_existingFacility)) {
          return new RoomOpenHelper.ValidationResult(false, "facility(jp.co.valviro.bconnect.architecture.domain.entity.FacilityEntity).\n"
                  + " Expected:\n" + _infoFacility + "\n"
                  + " Found:\n" + _existingFacility);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "745b1cbc4df7a1b2b00ffc3e4f701157", "bd7923b5ee9ef90c7ccd6b27ab398167");
    // The helper factory from the builder's configuration creates the real SQLite helper with this
    // name and callback.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views, so invalidation is tracked for the single facility
    // table.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "facility");
  }

  @Override
  public void clearAllTables() {
    // Checks the calling thread against the builder's main-thread setting before writing.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The delete runs in a transaction, so the table is emptied completely or not at all.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `facility`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint and then VACUUM shrink the file. VACUUM
      // cannot run inside a transaction, so it is skipped while an outer one is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO class to the converter classes its implementation needs, so Room can check that
    // they are available.
    _typeConvertersMap.put(LoggedInFacilityDao.class, LoggedInFacilityDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // No auto-migrations are declared, so both the spec set and the migration list are empty.
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return Arrays.asList();
  }

  @Override
  public LoggedInFacilityDao getLoggedInFacilityDao() {
    // The unsynchronized read serves the common case once the DAO exists. The second check inside
    // the lock stops two threads that both saw null from each building a DAO.
    if (_loggedInFacilityDao != null) {
      return _loggedInFacilityDao;
    } else {
      synchronized(this) {
        if(_loggedInFacilityDao == null) {
          _loggedInFacilityDao = new LoggedInFacilityDao_Impl(this);
        }
        return _loggedInFacilityDao;
      }
    }
  }
}
