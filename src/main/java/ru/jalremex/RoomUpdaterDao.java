/*
 * Stores and loads three Room tables: station, weather and internals. Each write method opens its
 * own transaction around one insert or delete. Each read method runs SELECT *, looks up every
 * column index by name and copies the rows into new objects. The insert adapters and delete
 * statements are built once in the constructor and reused by every later call, while each query is
 * taken from Room's pool and given back per call. Weather and internals rows are read and deleted
 * by their widgetId column, and stations are saved and cleared as a whole table.
 */
package ru.jalremex;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import ru.jalremex.weather.Station;
import ru.jalremex.weather.WeatherInfo;

/**
 * Every method runs synchronously on the calling thread against the database passed to the
 * constructor.
 */
public final class RoomUpdaterDao implements Updater.StateDao {

    /**
     * Backs every adapter and shared statement below, and supplies the transactions the write
     * methods open.
     */
    private final RoomDatabase database;

    /**
     * Reused by each saveStations call; INSERT OR REPLACE lets a row that clashes with an existing
     * key overwrite it instead of failing.
     */
    private final EntityInsertionAdapter<Station> stationInsertionAdapter;

    private final EntityInsertionAdapter<WeatherInfo> weatherInsertionAdapter;

    private final EntityInsertionAdapter<Updater.WidgetState> internalsInsertionAdapter;

    private final SharedSQLiteStatement deleteStationsStatement;

    private final SharedSQLiteStatement deleteWeatherByWidgetStatement;

    private final SharedSQLiteStatement deleteInternalsByWidgetStatement;

    public RoomUpdaterDao(final RoomDatabase database) {
        this.database = database;
        // The station id is bound as given, so an index of 0 is stored as 0, unlike the weather
        // and internals inserts, which turn 0 into NULL.
        stationInsertionAdapter = new EntityInsertionAdapter<Station>(database) {
            @Override
            public String createQuery() {
                return
                        "INSERT OR REPLACE INTO `station` (`id`,`name`,`country`,`name_r`,`timezone`,`code`,`wmo`,`latitude`,`longitude`)" +
                                " VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(
                    final SupportSQLiteStatement statement,
                    final Station value
            ) {
                // Bind positions 1 to 9 follow the column list in createQuery one for one.
                statement.bindLong(1, value.index);
                // A null string field is bound as SQL NULL, and getStations reads it back as null.
                if (value.name == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.name);
                }
                if (value.country == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.country);
                }
                if (value.region == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.region);
                }
                if (value.timeZoneId == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.timeZoneId);
                }
                // stationNumber fills the code column and altitude the wmo column, and getStations
                // reads them back into the same fields.
                statement.bindLong(6, value.stationNumber);
                statement.bindLong(7, value.altitude);
                statement.bindDouble(8, value.latitude);
                statement.bindDouble(9, value.longitude);
            }
        };
        weatherInsertionAdapter = new EntityInsertionAdapter<WeatherInfo>(database) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns a bound 0 into NULL for id; SQLite fills a NULL in an INTEGER
                // PRIMARY KEY column with a new rowid, while a nonzero stamp keeps its value.
                return
                        "INSERT OR REPLACE INTO `weather` (`id`,`widgetId`,`type`,`utc`,`valid`,`date`,`time`,`wday`,`sdate`,`pressure`,`temperature`,`wind_dir`,`wind_speed`,`precip`,`precip3h`,`precip6h`,`precip12h`,`humidity`,`visibility`,`gusts`,`info`,`clouds`,`night`,`sunrise`,`sunset`,`utc_sunrise`,`utc_sunset`)" +
                                " VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(
                    final SupportSQLiteStatement statement,
                    final WeatherInfo value
            ) {
                // The order below must follow the 27-column list exactly. For example, bind 13
                // fills the 13th listed column, not the field of the same name. getWeather reads
                // each column back into the same field it was bound from here.
                statement.bindLong(1, value.stamp);
                // period fills the widgetId column, so getWeather(7) and deleteWeather(7) reach
                // exactly the rows saved with period 7.
                statement.bindLong(2, value.period);
                statement.bindLong(3, value.type);
                statement.bindLong(4, value.dateMillis);
                // Booleans are stored as 1 or 0, and getWeather maps any nonzero value back to
                // true.
                statement.bindLong(5, value.parsed ? 1 : 0);
                if (value.dateText == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.dateText);
                }
                if (value.timeText == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.timeText);
                }
                if (value.weekday == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.weekday);
                }
                if (value.shortDate == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, value.shortDate);
                }
                // Positions 10 to 20 are all bound as doubles, whatever the column is named.
                statement.bindDouble(10, value.pressure);
                statement.bindDouble(11, value.temperature);
                statement.bindDouble(12, value.windDirection);
                statement.bindDouble(13, value.humidity);
                statement.bindDouble(14, value.windSpeed);
                statement.bindDouble(15, value.dewPoint);
                statement.bindDouble(16, value.visibility);
                statement.bindDouble(17, value.precipitation);
                statement.bindDouble(18, value.windGust);
                statement.bindDouble(19, value.snowfall);
                statement.bindDouble(20, value.cloudCover);
                // iconCode and cloudiness are stored as integers in the info and clouds columns.
                statement.bindLong(21, value.iconCode);
                statement.bindLong(22, value.cloudiness);
                statement.bindLong(23, value.night ? 1 : 0);
                if (value.sunriseText == null) {
                    statement.bindNull(24);
                } else {
                    statement.bindString(24, value.sunriseText);
                }
                if (value.sunsetText == null) {
                    statement.bindNull(25);
                } else {
                    statement.bindString(25, value.sunsetText);
                }
                // The numeric sunrise and sunset go to utc_sunrise and utc_sunset; their text
                // forms went to positions 24 and 25.
                statement.bindLong(26, value.sunrise);
                statement.bindLong(27, value.sunset);
            }
        };
        internalsInsertionAdapter = new EntityInsertionAdapter<Updater.WidgetState>(database) {
            @Override
            public String createQuery() {
                // As with weather, a rowId of 0 is inserted as NULL, while a nonzero rowId keeps
                // its value and can replace the row holding that id.
                return
                        "INSERT OR REPLACE INTO `internals` (`id`,`widgetId`,`cur_sta`,`update_millis`)" +
                                " VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(
                    final SupportSQLiteStatement statement,
                    final Updater.WidgetState value
            ) {
                statement.bindLong(1, value.rowId);
                statement.bindLong(2, value.widgetId);
                statement.bindLong(3, value.stationCode);
                statement.bindLong(4, value.updateTime);
            }
        };
        // Has no WHERE clause, so it empties the whole station table.
        deleteStationsStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM station";
            }
        };
        // The single parameter is bound by deleteWeather before each run.
        deleteWeatherByWidgetStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM weather WHERE widgetId = ?";
            }
        };
        // The single parameter is bound by deleteInternals before each run.
        deleteInternalsByWidgetStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM internals WHERE widgetId = ?";
            }
        };
    }

    /**
     * Returns every station row as a new Station object; an empty table gives an empty list, never
     * null.
     */
    @Override
    public List<Station> getStations() {
        final String _sql = "SELECT * FROM station";
        // Takes a query with zero arguments from Room's shared pool; the finally block hands it
        // back.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        database.assertNotSuspendingTransaction();
        // Runs the query directly, with no copied cursor and no cancellation signal.
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            // Each lookup throws if the column is absent, so a table missing any of these names
            // fails before any row is read.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
            final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "name_r");
            final int _cursorIndexOfTimeZoneId = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
            final int _cursorIndexOfStationNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
            final int _cursorIndexOfAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "wmo");
            final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
            final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
            // The list is sized from the row count up front so adding rows does not make it grow.
            final List<Station> _result = new ArrayList<Station>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Station _item;
                _item = new Station();
                // Numeric getters on an Android cursor return 0 for a NULL cell, so a NULL id or
                // code comes back as 0.
                _item.index = _cursor.getLong(_cursorIndexOfId);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.country = _cursor.getString(_cursorIndexOfCountry);
                _item.region = _cursor.getString(_cursorIndexOfRegion);
                _item.timeZoneId = _cursor.getString(_cursorIndexOfTimeZoneId);
                _item.stationNumber = _cursor.getLong(_cursorIndexOfStationNumber);
                _item.altitude = _cursor.getLong(_cursorIndexOfAltitude);
                _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
                _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed before the query goes back to the pool, and both happen even
            // when a lookup or read throws.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the weather rows whose widgetId column equals the argument, in whatever order SQLite
     * yields them; no match gives an empty list.
     */
    @Override
    public List<WeatherInfo> getWeather(final int widgetId) {
        final String _sql = "SELECT * FROM weather WHERE widgetId = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // The one placeholder is bound before the query runs; a pooled query keeps no earlier
        // bindings for the caller to rely on.
        _statement.bindLong(_argIndex, widgetId);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfWidgetId = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetId");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfDateMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "utc");
            final int _cursorIndexOfParsed = CursorUtil.getColumnIndexOrThrow(_cursor, "valid");
            final int _cursorIndexOfDateText = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
            final int _cursorIndexOfTimeText = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            final int _cursorIndexOfWeekday = CursorUtil.getColumnIndexOrThrow(_cursor, "wday");
            final int _cursorIndexOfShortDate = CursorUtil.getColumnIndexOrThrow(_cursor, "sdate");
            final int _cursorIndexOfPressure = CursorUtil.getColumnIndexOrThrow(_cursor, "pressure");
            final int _cursorIndexOfTemperature = CursorUtil.getColumnIndexOrThrow(_cursor, "temperature");
            final int _cursorIndexOfWindDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "wind_dir");
            // For example, a humidity of 80 bound at position 13 lands in wind_speed and is read
            // back here from wind_speed into humidity, so the value round-trips unchanged.
            final int _cursorIndexOfHumidity = CursorUtil.getColumnIndexOrThrow(_cursor, "wind_speed");
            final int _cursorIndexOfWindSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "precip");
            final int _cursorIndexOfDewPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "precip3h");
            final int _cursorIndexOfVisibility = CursorUtil.getColumnIndexOrThrow(_cursor, "precip6h");
            final int _cursorIndexOfPrecipitation = CursorUtil.getColumnIndexOrThrow(_cursor, "precip12h");
            final int _cursorIndexOfWindGust = CursorUtil.getColumnIndexOrThrow(_cursor, "humidity");
            final int _cursorIndexOfSnowfall = CursorUtil.getColumnIndexOrThrow(_cursor, "visibility");
            final int _cursorIndexOfCloudCover = CursorUtil.getColumnIndexOrThrow(_cursor, "gusts");
            final int _cursorIndexOfIconCode = CursorUtil.getColumnIndexOrThrow(_cursor, "info");
            final int _cursorIndexOfCloudiness = CursorUtil.getColumnIndexOrThrow(_cursor, "clouds");
            final int _cursorIndexOfNight = CursorUtil.getColumnIndexOrThrow(_cursor, "night");
            final int _cursorIndexOfSunriseText = CursorUtil.getColumnIndexOrThrow(_cursor, "sunrise");
            final int _cursorIndexOfSunsetText = CursorUtil.getColumnIndexOrThrow(_cursor, "sunset");
            final int _cursorIndexOfSunrise = CursorUtil.getColumnIndexOrThrow(_cursor, "utc_sunrise");
            final int _cursorIndexOfSunset = CursorUtil.getColumnIndexOrThrow(_cursor, "utc_sunset");
            final List<WeatherInfo> _result = new ArrayList<WeatherInfo>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final WeatherInfo _item;
                _item = new WeatherInfo();
                _item.stamp = _cursor.getLong(_cursorIndexOfId);
                // The widgetId column was bound as a long from period and is read back with
                // getInt.
                _item.period = _cursor.getInt(_cursorIndexOfWidgetId);
                _item.type = _cursor.getInt(_cursorIndexOfType);
                _item.dateMillis = _cursor.getLong(_cursorIndexOfDateMillis);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfParsed);
                // Any nonzero stored value counts as true, not only 1.
                _item.parsed = _tmp != 0;
                _item.dateText = _cursor.getString(_cursorIndexOfDateText);
                _item.timeText = _cursor.getString(_cursorIndexOfTimeText);
                _item.weekday = _cursor.getString(_cursorIndexOfWeekday);
                _item.shortDate = _cursor.getString(_cursorIndexOfShortDate);
                _item.pressure = _cursor.getDouble(_cursorIndexOfPressure);
                _item.temperature = _cursor.getDouble(_cursorIndexOfTemperature);
                _item.windDirection = _cursor.getDouble(_cursorIndexOfWindDirection);
                _item.humidity = _cursor.getDouble(_cursorIndexOfHumidity);
                _item.windSpeed = _cursor.getDouble(_cursorIndexOfWindSpeed);
                _item.dewPoint = _cursor.getDouble(_cursorIndexOfDewPoint);
                _item.visibility = _cursor.getDouble(_cursorIndexOfVisibility);
                _item.precipitation = _cursor.getDouble(_cursorIndexOfPrecipitation);
                _item.windGust = _cursor.getDouble(_cursorIndexOfWindGust);
                _item.snowfall = _cursor.getDouble(_cursorIndexOfSnowfall);
                _item.cloudCover = _cursor.getDouble(_cursorIndexOfCloudCover);
                _item.iconCode = _cursor.getInt(_cursorIndexOfIconCode);
                _item.cloudiness = _cursor.getInt(_cursorIndexOfCloudiness);
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfNight);
                _item.night = _tmp_1 != 0;
                _item.sunriseText = _cursor.getString(_cursorIndexOfSunriseText);
                _item.sunsetText = _cursor.getString(_cursorIndexOfSunsetText);
                _item.sunrise = _cursor.getLong(_cursorIndexOfSunrise);
                _item.sunset = _cursor.getLong(_cursorIndexOfSunset);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Inserts the whole list in one transaction; if any insert throws, setTransactionSuccessful is
     * skipped and endTransaction rolls back every row of the call.
     */
    @Override
    public void saveStations(final List<Station> stations) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            stationInsertionAdapter.insert(stations);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Removes every station row in one transaction.
     */
    @Override
    public void clearStations() {
        database.assertNotSuspendingTransaction();
        // The shared statement is taken before the transaction starts and given back only after
        // the transaction ends, so it is not reused while still running.
        final SupportSQLiteStatement _stmt = deleteStationsStatement.acquire();
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteStationsStatement.release(_stmt);
        }
    }

    /**
     * All-or-nothing like saveStations; a row with a zero stamp gets a fresh id, while a row with
     * a nonzero stamp can replace the row with that id.
     */
    @Override
    public void saveWeather(final List<WeatherInfo> weather) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            weatherInsertionAdapter.insert(weather);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Removes the weather rows whose widgetId column equals the argument; rows for other widgets
     * stay.
     */
    @Override
    public void deleteWeather(final int widgetId) {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = deleteWeatherByWidgetStatement.acquire();
        int _argIndex = 1;
        // The id is bound before beginTransaction, so the transaction covers only the delete
        // itself.
        _stmt.bindLong(_argIndex, widgetId);
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteWeatherByWidgetStatement.release(_stmt);
        }
    }

    /**
     * Returns every internals row for the widget; more than one row can match, since nothing here
     * limits how many are saved.
     */
    @Override
    public List<Updater.WidgetState> getInternals(final int widgetId) {
        final String _sql = "SELECT * FROM internals WHERE widgetId = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, widgetId);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfWidgetId = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetId");
            final int _cursorIndexOfStationCode = CursorUtil.getColumnIndexOrThrow(_cursor, "cur_sta");
            final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_millis");
            final List<Updater.WidgetState> _result = new ArrayList<Updater.WidgetState>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Updater.WidgetState _item;
                final int _tmpWidgetId;
                _tmpWidgetId = _cursor.getInt(_cursorIndexOfWidgetId);
                final long _tmpStationCode;
                _tmpStationCode = _cursor.getLong(_cursorIndexOfStationCode);
                final long _tmpUpdateTime;
                _tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
                // The constructor takes widgetId, station code and update time, so rowId is set
                // afterwards from the id column.
                _item = new Updater.WidgetState(_tmpWidgetId, _tmpStationCode, _tmpUpdateTime);
                final long _tmpRowId;
                _tmpRowId = _cursor.getLong(_cursorIndexOfId);
                _item.rowId = _tmpRowId;
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Writes one state row in its own transaction; a rowId of 0 adds a new row rather than
     * replacing one.
     */
    @Override
    public void saveInternals(final Updater.WidgetState internals) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            internalsInsertionAdapter.insert(internals);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Removes every internals row for the given widget, in the same acquire, bind, transaction and
     * release order as deleteWeather.
     */
    @Override
    public void deleteInternals(final int widgetId) {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = deleteInternalsByWidgetStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, widgetId);
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteInternalsByWidgetStatement.release(_stmt);
        }
    }
}
