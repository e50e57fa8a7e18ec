/*
 * Implements Updater.SavedStateDatabase with Room over three tables: station, weather and
 * internals. createOpenHelper gives RoomOpenHelper a delegate for schema version 2 that creates,
 * drops and checks those tables, and it builds the SQLite helper from the supplied configuration.
 * The invalidation tracker, clearAllTables and dropAllTables name the same three tables, so a
 * table change must be made in each of them and in createAllTables and onValidateSchema. The DAO
 * is created once, on first request, and then shared.
 */
package ru.jalremex;

import androidx.room.util.TableInfo;
import androidx.room.RoomOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class Updater_SavedStateDatabase_Impl extends Updater.SavedStateDatabase {
  /**
   * Volatile so that the unlocked read in stateDao sees a fully built DAO published by another
   * thread.
   */
  private volatile Updater.StateDao dao;

  @Override
  protected androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(androidx.room.DatabaseConfiguration config) {
    // The 2 is the schema version. When an existing file has another version, Room migrates it or,
    // when the database is configured for it, drops and recreates the tables through
    // dropAllTables.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void dropAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `station`");
        _db.execSQL("DROP TABLE IF EXISTS `weather`");
        _db.execSQL("DROP TABLE IF EXISTS `internals`");
        // Registered callbacks hear about the destructive migration after the tables are gone.
        if (Updater_SavedStateDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = Updater_SavedStateDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            Updater_SavedStateDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void createAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Station ids are supplied by the caller, while weather and internals rows get
        // AUTOINCREMENT ids.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `station` (`id` INTEGER NOT NULL, `name` TEXT, `country` TEXT, `name_r` TEXT, `timezone` TEXT, `code` INTEGER NOT NULL, `wmo` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `weather` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `widgetId` INTEGER NOT NULL, `type` INTEGER NOT NULL, `utc` INTEGER NOT NULL, `valid` INTEGER NOT NULL, `date` TEXT, `time` TEXT, `wday` TEXT, `sdate` TEXT, `pressure` REAL NOT NULL, `temperature` REAL NOT NULL, `wind_dir` REAL NOT NULL, `wind_speed` REAL NOT NULL, `precip` REAL NOT NULL, `precip3h` REAL NOT NULL, `precip6h` REAL NOT NULL, `precip12h` REAL NOT NULL, `humidity` REAL NOT NULL, `visibility` REAL NOT NULL, `gusts` REAL NOT NULL, `info` INTEGER NOT NULL, `clouds` INTEGER NOT NULL, `night` INTEGER NOT NULL, `sunrise` TEXT, `sunset` TEXT, `utc_sunrise` INTEGER NOT NULL, `utc_sunset` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `internals` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `widgetId` INTEGER NOT NULL, `cur_sta` INTEGER NOT NULL, `update_millis` INTEGER NOT NULL)");
        // Room keeps the schema identity hash in row 42 of this table, and RoomOpenHelper compares
        // it with the expected hash each time the database opens.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a52cf05cb8ec4f86d6b889d92e9059c2')");
      }

      @Override
      public void onOpen(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // The database is stored before the invalidation tracker starts, because the tracker uses
        // it at once.
        Updater_SavedStateDatabase_Impl.this.mDatabase = _db;
        Updater_SavedStateDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (Updater_SavedStateDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = Updater_SavedStateDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            Updater_SavedStateDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void onCreate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        if (Updater_SavedStateDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = Updater_SavedStateDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            Updater_SavedStateDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsStation = new HashMap<String, TableInfo.Column>(9);
        // The Column arguments are name, SQL type, not-null, primary-key position (1 for id, 0
        // otherwise), default value and how the column was declared.
        _columnsStation.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsStation.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsStation.put("country", new TableInfo.Column("country", "TEXT", false, 0, null, 1));
        _columnsStation.put("name_r", new TableInfo.Column("name_r", "TEXT", false, 0, null, 1));
        _columnsStation.put("timezone", new TableInfo.Column("timezone", "TEXT", false, 0, null, 1));
        _columnsStation.put("code", new TableInfo.Column("code", "INTEGER", true, 0, null, 1));
        _columnsStation.put("wmo", new TableInfo.Column("wmo", "INTEGER", true, 0, null, 1));
        _columnsStation.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, 1));
        _columnsStation.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStation = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStation = new TableInfo("station", _columnsStation, _foreignKeysStation, _indicesStation);
        final TableInfo _existingStation = TableInfo.read(_db, "station");
        if (! _infoStation.equals(_existingStation)) {
          return new RoomOpenHelper.ValidationResult(false, "station(ru.jalremex.util.Station).\n"
                  + " Expected:\n" + _infoStation + "\n"
                  + " Found:\n" + _existingStation);
        }
        // The capacity of 27 matches the number of weather columns put below.
        final HashMap<String, TableInfo.Column> _columnsWeather = new HashMap<String, TableInfo.Column>(27);
        _columnsWeather.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsWeather.put("widgetId", new TableInfo.Column("widgetId", "INTEGER", true, 0, null, 1));
        _columnsWeather.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsWeather.put("utc", new TableInfo.Column("utc", "INTEGER", true, 0, null, 1));
        _columnsWeather.put("valid", new TableInfo.Column("valid", "INTEGER", true, 0, null, 1));
        _columnsWeather.put("date", new TableInfo.Column("date", "TEXT", false, 0, null, 1));
        _columnsWeather.put("time", new TableInfo.Column("time", "TEXT", false, 0, null, 1));
        _columnsWeather.put("wday", new TableInfo.Column("wday", "TEXT", false, 0, null, 1));
        _columnsWeather.put("sdate", new TableInfo.Column("sdate", "TEXT", false, 0, null, 1));
        _columnsWeather.put("pressure", new TableInfo.Column("pressure", "REAL", true, 0, null, 1));
        _columnsWeather.put("temperature", new TableInfo.Column("temperature", "REAL", true, 0, null, 1));
        _columnsWeather.put("wind_dir", new TableInfo.Column("wind_dir", "REAL", true, 0, null, 1));
        _columnsWeather.put("wind_speed", new TableInfo.Column("wind_speed", "REAL", true, 0, null, 1));
        _columnsWeather.put("precip", new TableInfo.Column("precip", "REAL", true, 0, null, 1));
        _columnsWeather.put("precip3h", new TableInfo.Column("precip3h", "REAL", true, 0, null, 1));
        _columnsWeather.put("precip6h", new TableInfo.Column("precip6h", "REAL", true, 0, null, 1));
        _columnsWeather.put("precip12h", new TableInfo.Column("precip12h", "REAL", true, 0, null, 1));
        _columnsWeather.put("humidity", new TableInfo.Column("humidity", "REAL", true, 0, null, 1));
        _columnsWeather.put("visibility", new TableInfo.Column("visibility", "REAL", true, 0, null, 1));
        _columnsWeather.put("gusts", new TableInfo.Column("gusts", "REAL", true, 0, null, 1));
        _columnsWeather.put("info", new TableInfo.Column("info", "INTEGER", true, 0, null, 1));
        _columnsWeather.put("clouds", new TableInfo.Column("clouds", "INTEGER", true, 0, null, 1));
        _columnsWeather.put("night", new TableInfo.Column("night", "INTEGER", true, 0, null, 1));
        _columnsWeather.put("sunrise", new TableInfo.Column("sunrise", "TEXT", false, 0, null, 1));
        _columnsWeather.put("sunset", new TableInfo.Column("sunset", "TEXT", false, 0, null, 1));
        _columnsWeather.put("utc_sunrise", new TableInfo.Column("utc_sunrise", "INTEGER", true, 0, null, 1));
        _columnsWeather.put("utc_sunset", new TableInfo.Column("utc_sunset", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWeather = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWeather = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWeather = new TableInfo("weather", _columnsWeather, _foreignKeysWeather, _indicesWeather);
        final TableInfo _existingWeather = TableInfo.read(_db, "weather");
        if (! _infoWeather.equals(_existingWeather)) {
          return new RoomOpenHelper.ValidationResult(false, "weather(ru.jalremex.util.WeatherInfo).\n"
                  + " Expected:\n" + _infoWeather + "\n"
                  + " Found:\n" + _existingWeather);
        }
        // The internals layout must match the CREATE TABLE in createAllTables, column for column.
        final HashMap<String, TableInfo.Column> _columnsInternals = new HashMap<String, TableInfo.Column>(4);
        _columnsInternals.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsInternals.put("widgetId", new TableInfo.Column("widgetId", "INTEGER", true, 0, null, 1));
        _columnsInternals.put("cur_sta", new TableInfo.Column("cur_sta", "INTEGER", true, 0, null, 1));
        _columnsInternals.put("update_millis", new TableInfo.Column("update_millis", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysInternals = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesInternals = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoInternals = new TableInfo("internals", _columnsInternals, _foreignKeysInternals, _indicesInternals);
        final TableInfo _existingInternals = TableInfo.read(_db, "internals");
        if (! _infoInternals.equals(_existingInternals)) {
          return new RoomOpenHelper.ValidationResult(false, "internals(ru.jalremex.Updater.Internal).\n"
                  + " Expected:\n" + _infoInternals + "\n"
                  + " Found:\n" + _existingInternals);
        }
        // A null message marks success; all three tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      @Override
      public void onPreMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Dropping FTS sync triggers before a migration lets the migration change tables without
        // triggers firing.
        androidx.room.util.DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
      }
    }, "a52cf05cb8ec4f86d6b889d92e9059c2", "844537269468c54fa04c950c91cacc52");
    // The helper uses the configured file name and the RoomOpenHelper callback built above.
    final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    final androidx.sqlite.db.SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected androidx.room.InvalidationTracker createInvalidationTracker() {
    // The empty maps mean there are no FTS shadow tables and no views; only the three named tables
    // are observed.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new androidx.room.InvalidationTracker(this, _shadowTablesMap, _viewTables, "station","weather","internals");
  }

  @Override
  public void clearAllTables() {
    // Throws if called from the main thread, because the deletes and VACUUM block.
    super.assertNotMainThread();
    final androidx.sqlite.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The three deletes commit together or not at all.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `station`");
      _db.execSQL("DELETE FROM `weather`");
      _db.execSQL("DELETE FROM `internals`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction in finally releases the transaction even when a delete throws.
      super.endTransaction();
      // A full WAL checkpoint comes first so that VACUUM can reclaim space. VACUUM runs only
      // outside a transaction, since SQLite rejects it inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public Updater.StateDao stateDao() {
    // Fast path: once the DAO exists, no lock is taken.
    if (dao != null) {
      return dao;
    } else {
      // The null check is repeated under the lock so that two threads racing here create only one
      // RoomUpdaterDao.
      synchronized(this) {
        if(dao == null) {
          dao = new RoomUpdaterDao(this);
        }
        return dao;
      }
    }
  }
}
