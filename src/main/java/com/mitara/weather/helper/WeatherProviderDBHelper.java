/*
 * Stores one row of current weather and up to five forecast days per location key in a
 * weather_provider table, and keeps a temp_history log of temperatures that SQLite triggers fill
 * rather than Java code. creatValueFromWeather flattens Weather beans into ContentValues for
 * addWeather and updateWeather, and creatWeatherFromCursor rebuilds them from a row for
 * queryWeatherByLocationKey. Each public query or write opens the database itself and closes it
 * before returning. queryTempHistory reads the trigger-fed history to average temperatures over
 * one time bucket a day before a given update time.
 */
package com.mitara.weather.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.mitara.weather.bean.Forecast;
import com.mitara.weather.bean.TempHistory;
import com.mitara.weather.bean.Weather;

import java.util.ArrayList;

public class WeatherProviderDBHelper extends SQLiteOpenHelper {
    /**
     * Within this class only addWeather synchronizes on it, so its existence check and insert
     * cannot interleave with another addWeather call.
     */
    public static Object lock = new Object();

    public WeatherProviderDBHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public WeatherProviderDBHelper(Context context) {
        // Raising this version makes onUpgrade drop and rebuild the weather table on the next
        // open.
        super(context, "weather_provider", null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder("create table weather_provider(_id integer primary key autoincrement,"
                + "locationkey varchar(20),pubdate varchar(30),weatherCode varchar(20),temp varchar(10),"
                + "fahrenheitTemp varchar(10),realFeelTemp varchar(10),realFeelFahrenheitTemp varchar(10),"
                + "relativeHumidity varchar(10),AQI integer,windDirection varchar(10),windSpeed varchar(10),");
        // Each round adds seven columns, so five rounds give thirty-five, ending with
        // _5highFahrenheitTemp; the trailing comma is closed off by last_update.
        for (int i = 0; i < 5; i++) {
            sb.append("_" + (i + 1) + "date varchar(20),");
            sb.append("_" + (i + 1) + "forecastCode varchar(20),");
            sb.append("_" + (i + 1) + "lowtemp varchar(10),");
            sb.append("_" + (i + 1) + "hightemp varchar(10),");
            sb.append("_" + (i + 1) + "lowFahrenheitTemp varchar(10),");
            sb.append("_" + (i + 1) + "sunRiseAndSet varchar(20),");
            sb.append("_" + (i + 1) + "highFahrenheitTemp varchar(10)");
            sb.append(",");
        }
        sb.append("last_update integer);");    
        db.execSQL(sb.toString());
        db.execSQL("CREATE TABLE IF NOT EXISTS temp_history(_id INTEGER PRIMARY KEY,loc_id TEXT,temp_c INTEGER,temp_f INTEGER,time INTEGER);");
        // Every insert copies the row's temperatures and last_update into temp_history, then
        // prunes history rows of all locations older than 172800000 ms, which is 2 × 24 × 3600 ×
        // 1000, or 48 hours before the new last_update.
        db.execSQL("create trigger if not exists tri_temp_insert after insert on weather_provider for each row begin insert into "
                + "temp_history(loc_id, temp_c, temp_f, Time) values(new.locationkey, new.temp, new.fahrenheitTemp, new.last_update);delete from temp_history where time < new.last_update-172800000;end");
        // Same logging and pruning on update, so each refresh through updateWeather adds one
        // history sample.
        db.execSQL("create trigger if not exists tri_temp_update after update on weather_provider for each row begin insert into temp_history"
                + "(loc_id, temp_c, temp_f, Time) values(new.locationkey, new.temp, new.fahrenheitTemp, new.last_update);delete from temp_history where time < new.last_update-172800000;end");
        // Deleting a location's weather row wipes only that location's history.
        db.execSQL("create trigger if not exists tri_temp_delete after delete on weather_provider for each row begin delete from temp_history where loc_id=old.locationkey;end");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping weather_provider also drops its three triggers, which onCreate recreates;
        // temp_history survives because it is created only if missing.
        db.execSQL("DROP TABLE weather_provider");
        onCreate(db);
    }

    /**
     * Returns false for a null weather or empty key, or when a row with that key already exists,
     * so known locations go through updateWeather.
     */
    public boolean addWeather(Weather weather) {
        if (weather == null || TextUtils.isEmpty(weather.locationKey)) {
            return false;   
        }

        synchronized (lock) {
            // This query opens and closes the database itself, so a fresh handle is fetched just
            // after.
            Weather w = queryWeatherByLocationKey(weather.locationKey);
            if (w != null) {
                return false;
            }

            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = creatValueFromWeather(weather);

            if (values == null) {
                return false;
            }
            
            long id = db.insert("weather_provider", null, values);
            db.close();
    
            return id > 0;
        }
    }

    public Weather queryWeatherByLocationKey(String locationKey) {
        SQLiteDatabase db = getReadableDatabase();
        // LIKE rather than = lets % and _ in the key act as wildcards and ignores case for ASCII
        // letters; only the first matching row is read.
        Cursor c = db.rawQuery("select * from weather_provider where locationkey like ?", new String[]{locationKey});

        Weather w = null;
        if (c.moveToFirst()) {
            w = creatWeatherFromCursor(c);
        }

        c.close();
        db.close();

        return w;
    }

    public boolean updateWeather(Weather weather) {
        if (weather == null) {
            return false;
        }

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = creatValueFromWeather(weather);

        if (values == null) {
            return false;
        }

        String where = "locationkey like ?";
        String[] whereArgs = {weather.locationKey};

        // It is 0 when no row has the key, and nothing is inserted then.
        long rowCount = db.update("weather_provider", values, where, whereArgs);
        db.close();

        return rowCount > 0;
    }

    private ContentValues creatValueFromWeather(Weather weather) {
        ContentValues values = null;
        if (weather == null) {
            return null;    
        } else {
            values = new ContentValues();
            values.put("locationkey", weather.locationKey);
            values.put("pubdate", weather.pubdate);
            values.put("weatherCode", weather.weatherCode);
            values.put("temp", weather.temp);
            values.put("fahrenheitTemp", weather.fahrenheitTemp);
            values.put("realFeelTemp", weather.realFeelTemp);
            values.put("realFeelFahrenheitTemp", weather.realFeelFahrenheitTemp);
            values.put("relativeHumidity", weather.relativeHumidity);
            values.put("windDirection", weather.windDirection);
            values.put("windSpeed", weather.windSpeed);
            values.put("AQI", weather.AQI);

            //we only insert nearest five-days forecast to database.
            int size = weather.forecasts.size() <= 5 ? weather.forecasts.size() : 5;

            // With fewer than five forecasts the unused slot columns are not put, so an insert
            // leaves them NULL and an update keeps their earlier values.
            for (int i  = 0; i < size; i++) {
                values.put(("_" + (i + 1) + "date"), weather.forecasts.get(i).date);
                values.put(("_" + (i + 1) + "forecastCode"), weather.forecasts.get(i).forecastCode);
                values.put(("_" + (i + 1) + "lowtemp"), weather.forecasts.get(i).lowTemp);
                values.put(("_" + (i + 1) + "hightemp"), weather.forecasts.get(i).highTemp);
                values.put(("_" + (i + 1) + "lowFahrenheitTemp"), weather.forecasts.get(i).lowFahrenheitTemp);
                values.put(("_" + (i + 1) + "highFahrenheitTemp"), weather.forecasts.get(i).highFahrenheitTemp);
                values.put(("_" + (i + 1) + "sunRiseAndSet"), weather.forecasts.get(i).sunRiseAndSet);
            }

            values.put("last_update", weather.lastUpdate);
        }

        return values;
    }

    /**
     * Expects a cursor already positioned on a weather_provider row with every column selected, as
     * select * provides; it neither moves nor closes the cursor.
     */
    public static Weather creatWeatherFromCursor(Cursor c) {
        Weather weather = new Weather();
        weather.locationKey = c.getString(c.getColumnIndex("locationkey"));
        weather.pubdate = c.getString(c.getColumnIndex("pubdate"));
        weather.weatherCode = c.getString(c.getColumnIndex("weatherCode"));
        weather.temp = c.getString(c.getColumnIndex("temp"));
        weather.fahrenheitTemp = c.getString(c.getColumnIndex("fahrenheitTemp"));
        weather.realFeelTemp = c.getString(c.getColumnIndex("realFeelTemp"));
        weather.realFeelFahrenheitTemp = c.getString(c.getColumnIndex("realFeelFahrenheitTemp"));
        weather.relativeHumidity = c.getString(c.getColumnIndex("relativeHumidity"));
        weather.windDirection = c.getString(c.getColumnIndex("windDirection"));
        weather.windSpeed = c.getString(c.getColumnIndex("windSpeed"));
        weather.AQI = c.getInt(c.getColumnIndex("AQI"));
        // Always yields five Forecast objects, even when fewer were stored; the extra ones carry
        // whatever the unset columns hold, which is NULL after an insert.
        weather.forecasts = new ArrayList<Forecast>();

        for (int i = 0; i < 5; i++) {
            Forecast forecast = new Forecast();
            forecast.date = c.getString(c.getColumnIndex("_" + (i + 1) + "date"));
            forecast.forecastCode = c.getString(c.getColumnIndex("_" + (i + 1) + "forecastCode"));
            forecast.lowTemp = c.getString(c.getColumnIndex("_" + (i + 1) + "lowtemp"));
            forecast.highTemp = c.getString(c.getColumnIndex("_" + (i + 1) + "hightemp"));
            forecast.lowFahrenheitTemp = c.getString(c.getColumnIndex("_" + (i + 1) + "lowFahrenheitTemp"));
            forecast.highFahrenheitTemp = c.getString(c.getColumnIndex("_" + (i + 1) + "highFahrenheitTemp"));
            forecast.sunRiseAndSet = c.getString(c.getColumnIndex("_" + (i + 1) + "sunRiseAndSet"));
            weather.forecasts.add(forecast);
        }

        weather.lastUpdate = c.getLong(c.getColumnIndex("last_update"));

        return weather;
    }

    /**
     * Averages one location's logged temperatures over the bucket of length section ms that
     * contains lastupdate minus one day, returning an empty TempHistory when no samples fall
     * there.
     */
    public TempHistory queryTempHistory(String locId, long lastupdate, int section) {
        if(section <= 0) {
            // Default bucket of 10800000 ms, that is 3 × 3600 × 1000, or three hours.
            section = 10800000;
        }

        TempHistory result = new TempHistory();
        SQLiteDatabase db = getReadableDatabase();
        // time/section is integer division in SQLite because both are integers, so period is the
        // index of the bucket each sample falls in.
        String[] column      = {"loc_id" ,"avg(temp_c) as temp_c" ,"avg(temp_f) as temp_f", "time/" + section + " as period"};
        // For example, lastupdate 100000000 with three-hour buckets gives (100000000 − 86400000) /
        // 10800000 = 1, so samples with time from 10800000 up to 21600000 are averaged.
        long yesSection = (lastupdate - DateUtils.DAY_IN_MILLIS) / section;
        String selection = "period = " + yesSection + " and loc_id = ?";
        String[] selectionArgs = new String[]{locId};
        String groupBy = "period";
        Cursor cursor  = db.query("temp_history",column,selection,selectionArgs,groupBy,null,null);

        if(cursor != null){
            if(cursor.moveToFirst()) {
                result = new TempHistory();
                result.setLocId(cursor.getString(0));
                // The int cast truncates the averages toward zero, so 21.7 becomes 21.
                result.setTempC((int)cursor.getFloat(1));
                result.setTempF((int)cursor.getFloat(2));
                // Turns the bucket index back into the bucket's start time, 10800000 in the
                // example above.
                result.setTime(cursor.getLong(3) * section);
            }
            cursor.close();
        }
        db.close();

        return result;
    }
}
