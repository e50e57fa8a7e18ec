package ru.jalremex;

import androidx.room.b.f;
import androidx.room.k;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Room database with tables station, weather and internals at schema version 2; the DAO is built
 * lazily.
 */
public final class Updater_SavedStateDatabase_Impl extends Updater.SavedStateDatabase {
  private volatile Updater.StateDao dao;

  @Override
  protected androidx.h.a.c b(androidx.room.a_2 config) {
    // The identity hash passed below must match the one written to room_master_table, or opening
    // fails.
    final k _openCallback = new k(config, new k.a(2) {
      @Override
      public void a(androidx.h.a.b _db) {
        // Drops every table; the registered callbacks then run. Data is discarded, not migrated.
        _db.c("DROP TABLE IF EXISTS `station`");
        _db.c("DROP TABLE IF EXISTS `weather`");
        _db.c("DROP TABLE IF EXISTS `internals`");
        if (Updater_SavedStateDatabase_Impl.this.c_3 != null) {
          for (int _i = 0, _size = Updater_SavedStateDatabase_Impl.this.c_3.size(); _i < _size; _i++) {
            Updater_SavedStateDatabase_Impl.this.c_3.get(_i).c(_db);
          }
        }
      }

      @Override
      public void b(androidx.h.a.b _db) {
        // Create statements for the version 2 schema. IF NOT EXISTS keeps them harmless on an
        // existing file.
        _db.c("CREATE TABLE IF NOT EXISTS `station` (`id` INTEGER NOT NULL, `name` TEXT, `country` TEXT, `name_r` TEXT, `timezone` TEXT, `code` INTEGER NOT NULL, `wmo` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, PRIMARY KEY(`id`))");
        _db.c("CREATE TABLE IF NOT EXISTS `weather` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `widgetId` INTEGER NOT NULL, `type` INTEGER NOT NULL, `utc` INTEGER NOT NULL, `valid` INTEGER NOT NULL, `date` TEXT, `time` TEXT, `wday` TEXT, `sdate` TEXT, `pressure` REAL NOT NULL, `temperature` REAL NOT NULL, `wind_dir` REAL NOT NULL, `wind_speed` REAL NOT NULL, `precip` REAL NOT NULL, `precip3h` REAL NOT NULL, `precip6h` REAL NOT NULL, `precip12h` REAL NOT NULL, `humidity` REAL NOT NULL, `visibility` REAL NOT NULL, `gusts` REAL NOT NULL, `info` INTEGER NOT NULL, `clouds` INTEGER NOT NULL, `night` INTEGER NOT NULL, `sunrise` TEXT, `sunset` TEXT, `utc_sunrise` INTEGER NOT NULL, `utc_sunset` INTEGER NOT NULL)");
        _db.c("CREATE TABLE IF NOT EXISTS `internals` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `widgetId` INTEGER NOT NULL, `cur_sta` INTEGER NOT NULL, `update_millis` INTEGER NOT NULL)");
        _db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 holds the schema hash that Room checks against the expected hash on every open.
        _db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a52cf05cb8ec4f86d6b889d92e9059c2')");
      }

      @Override
      public void c(androidx.h.a.b _db) {
        // The open database is stored before the registered callbacks see it.
        Updater_SavedStateDatabase_Impl.this.a_4 = _db;
        Updater_SavedStateDatabase_Impl.this.a(_db);
        if (Updater_SavedStateDatabase_Impl.this.c_3 != null) {
          for (int _i = 0, _size = Updater_SavedStateDatabase_Impl.this.c_3.size(); _i < _size; _i++) {
            Updater_SavedStateDatabase_Impl.this.c_3.get(_i).b(_db);
          }
        }
      }

      @Override
      protected void d(androidx.h.a.b _db) {
        if (Updater_SavedStateDatabase_Impl.this.c_3 != null) {
          for (int _i = 0, _size = Updater_SavedStateDatabase_Impl.this.c_3.size(); _i < _size; _i++) {
            Updater_SavedStateDatabase_Impl.this.c_3.get(_i).a(_db);
          }
        }
      }

      @Override
      protected k.b f(androidx.h.a.b _db) {
        // The expected columns must match the table on disk exactly: name, type, NOT NULL flag and
        // primary-key position (1 for id, 0 otherwise).
        final HashMap<String, f.a> _columnsStation = new HashMap<String, f.a>(9);
        _columnsStation.put("id", new f.a("id", "INTEGER", true, 1, null, 1));
        _columnsStation.put("name", new f.a("name", "TEXT", false, 0, null, 1));
        _columnsStation.put("country", new f.a("country", "TEXT", false, 0, null, 1));
        _columnsStation.put("name_r", new f.a("name_r", "TEXT", false, 0, null, 1));
        _columnsStation.put("timezone", new f.a("timezone", "TEXT", false, 0, null, 1));
        _columnsStation.put("code", new f.a("code", "INTEGER", true, 0, null, 1));
        _columnsStation.put("wmo", new f.a("wmo", "INTEGER", true, 0, null, 1));
        _columnsStation.put("latitude", new f.a("latitude", "REAL", true, 0, null, 1));
        _columnsStation.put("longitude", new f.a("longitude", "REAL", true, 0, null, 1));
        final HashSet<f.b> _foreignKeysStation = new HashSet<f.b>(0);
        final HashSet<f.d> _indicesStation = new HashSet<f.d>(0);
        final f _infoStation = new f("station", _columnsStation, _foreignKeysStation, _indicesStation);
        final f _existingStation = f.a(_db, "station");
        if (! _infoStation.equals(_existingStation)) {
          // A mismatch returns false with the expected and found layouts, which makes opening fail
          // instead of reading a wrong layout.
          return new k.b(false, "station(ru.jalremex.util.Station).\n"
                  + " Expected:\n" + _infoStation + "\n"
                  + " Found:\n" + _existingStation);
        }
        // 27 columns, matching the weather CREATE statement above.
        final HashMap<String, f.a> _columnsWeather = new HashMap<String, f.a>(27);
        _columnsWeather.put("id", new f.a("id", "INTEGER", true, 1, null, 1));
        _columnsWeather.put("widgetId", new f.a("widgetId", "INTEGER", true, 0, null, 1));
        _columnsWeather.put("type", new f.a("type", "INTEGER", true, 0, null, 1));
        _columnsWeather.put("utc", new f.a("utc", "INTEGER", true, 0, null, 1));
        _columnsWeather.put("valid", new f.a("valid", "INTEGER", true, 0, null, 1));
        _columnsWeather.put("date", new f.a("date", "TEXT", false, 0, null, 1));
        _columnsWeather.put("time", new f.a("time", "TEXT", false, 0, null, 1));
        _columnsWeather.put("wday", new f.a("wday", "TEXT", false, 0, null, 1));
        _columnsWeather.put("sdate", new f.a("sdate", "TEXT", false, 0, null, 1));
        _columnsWeather.put("pressure", new f.a("pressure", "REAL", true, 0, null, 1));
        _columnsWeather.put("temperature", new f.a("temperature", "REAL", true, 0, null, 1));
        _columnsWeather.put("wind_dir", new f.a("wind_dir", "REAL", true, 0, null, 1));
        _columnsWeather.put("wind_speed", new f.a("wind_speed", "REAL", true, 0, null, 1));
        _columnsWeather.put("precip", new f.a("precip", "REAL", true, 0, null, 1));
        _columnsWeather.put("precip3h", new f.a("precip3h", "REAL", true, 0, null, 1));
        _columnsWeather.put("precip6h", new f.a("precip6h", "REAL", true, 0, null, 1));
        _columnsWeather.put("precip12h", new f.a("precip12h", "REAL", true, 0, null, 1));
        _columnsWeather.put("humidity", new f.a("humidity", "REAL", true, 0, null, 1));
        _columnsWeather.put("visibility", new f.a("visibility", "REAL", true, 0, null, 1));
        _columnsWeather.put("gusts", new f.a("gusts", "REAL", true, 0, null, 1));
        _columnsWeather.put("info", new f.a("info", "INTEGER", true, 0, null, 1));
        _columnsWeather.put("clouds", new f.a("clouds", "INTEGER", true, 0, null, 1));
        _columnsWeather.put("night", new f.a("night", "INTEGER", true, 0, null, 1));
        _columnsWeather.put("sunrise", new f.a("sunrise", "TEXT", false, 0, null, 1));
        _columnsWeather.put("sunset", new f.a("sunset", "TEXT", false, 0, null, 1));
        _columnsWeather.put("utc_sunrise", new f.a("utc_sunrise", "INTEGER", true, 0, null, 1));
        _columnsWeather.put("utc_sunset", new f.a("utc_sunset", "INTEGER", true, 0, null, 1));
        final HashSet<f.b> _foreignKeysWeather = new HashSet<f.b>(0);
        final HashSet<f.d> _indicesWeather = new HashSet<f.d>(0);
        final f _infoWeather = new f("weather", _columnsWeather, _foreignKeysWeather, _indicesWeather);
        final f _existingWeather = f.a(_db, "weather");
        if (! _infoWeather.equals(_existingWeather)) {
          return new k.b(false, "weather(ru.jalremex.util.WeatherInfo).\n"
                  + " Expected:\n" + _infoWeather + "\n"
                  + " Found:\n" + _existingWeather);
        }
        final HashMap<String, f.a> _columnsInternals = new HashMap<String, f.a>(4);
        _columnsInternals.put("id", new f.a("id", "INTEGER", true, 1, null, 1));
        _columnsInternals.put("widgetId", new f.a("widgetId", "INTEGER", true, 0, null, 1));
        _columnsInternals.put("cur_sta", new f.a("cur_sta", "INTEGER", true, 0, null, 1));
        _columnsInternals.put("update_millis", new f.a("update_millis", "INTEGER", true, 0, null, 1));
        final HashSet<f.b> _foreignKeysInternals = new HashSet<f.b>(0);
        final HashSet<f.d> _indicesInternals = new HashSet<f.d>(0);
        final f _infoInternals = new f("internals", _columnsInternals, _foreignKeysInternals, _indicesInternals);
        final f _existingInternals = f.a(_db, "internals");
        if (! _infoInternals.equals(_existingInternals)) {
          return new k.b(false, "internals(ru.jalremex.Updater.Internal).\n"
                  + " Expected:\n" + _infoInternals + "\n"
                  + " Found:\n" + _existingInternals);
        }
        // The check passes only when all three tables match.
        return new k.b(true, null);
      }

      @Override
      public void g(androidx.h.a.b _db) {
        androidx.room.b.c.a(_db);
      }

      @Override
      public void h(androidx.h.a.b _db) {
      }
    }, "a52cf05cb8ec4f86d6b889d92e9059c2", "844537269468c54fa04c950c91cacc52");
    final androidx.h.a.c.b _sqliteConfig = androidx.h.a.c.b.a(config.b)
        .a(config.c)
        .a(_openCallback)
        .a();
    final androidx.h.a.c _helper = config.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected androidx.room.f c() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Lists the tables whose changes are tracked.
    return new androidx.room.f(this, _shadowTablesMap, _viewTables, "station","weather","internals");
  }

  @Override
  public Updater.StateDao stateDao() {
    // Double-checked locking; the volatile field makes the DAO built by one thread visible to
    // others.
    if (dao != null) {
      return dao;
    } else {
      synchronized(this) {
        if(dao == null) {
          dao = new RoomUpdaterDao(this);
        }
        return dao;
      }
    }
  }
}
