/*
 * Copies a bundled raw database into the app's files directory as city.db3 and answers city
 * lookups against its city table. Building the shared instance runs initDbCity once: the file is
 * copied when it is absent, and deleted and copied again when the version kept in preferences
 * differs from VERSION. Callers then bracket queries with openDb and closeDb, which share one
 * SQLiteDatabase through a counter. getCityByLocation pairs a bounding-box query with a distance
 * pass to pick the nearest row, and creatCityFromCursor turns a row into a SinaCity.
 */
package com.mitara.weather.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.FloatMath;

import com.mitara.weather.R;
import com.mitara.weather.bean.SinaCity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CityDatabaseHelper {
    private Context mContext;
    private SQLiteDatabase mDb;
    private String mDbPath;
    private SharedPreferences mPreferences;
    /**
     * Compared with the value stored under version_code_city_db; changing it makes initDbCity
     * replace an existing city.db3 with the raw resource.
     */
    private int VERSION = 4;
    private static CityDatabaseHelper instance;
    /**
     * Number of openDb calls not yet matched by closeDb; mDb is opened on the step from 0 to 1 and
     * closed on the step from 1 to 0.
     */
    private int mOpenCount;

    private CityDatabaseHelper(Context context) {
        mContext = context;
        mPreferences = mContext.getSharedPreferences("weather_preference", Context.MODE_PRIVATE);
        initDbCity();
    }

    /**
     * Only the first call builds the instance, so the Context it passes is kept and the arguments
     * of later calls are ignored.
     */
    public static CityDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (CityDatabaseHelper.class) {
                if (instance == null) {
                    instance = new CityDatabaseHelper(context);
                }
            }
        }
        return instance;
    }

    private synchronized void initDbCity() {
        File file = new File(mContext.getFilesDir().getAbsolutePath() + "/city.db3");
        mDbPath = file.getPath();
        if (file.exists()) {
            int oldVersion = mPreferences.getInt("version_code_city_db", 0);
            // A missing key reads as 0, so an existing file with no stored version differs from 4
            // and is replaced. The version is stored only after a successful copy, so a failed
            // replacement is tried again the next time initDbCity runs.
            if (oldVersion != VERSION) {
                if (onDBUpdate(oldVersion, VERSION)) {
                    mPreferences.edit().putInt("version_code_city_db", VERSION).commit();
                }
            }
        } else {
            onDBCreat();
        }
    }

    private void onDBCreat() {
        creatCityDB();
    }

    /**
     * Returns true only when the old file existed, was deleted and the copy succeeded; the version
     * arguments are not consulted.
     */
    private boolean onDBUpdate(int oldVersion, int newVersion) {
        boolean result = false;
        if (mDbPath==null) {
            return false;
        }
        File file = new File(mDbPath);
        if (file.exists())
        {
            if (file.delete()) {
                result = creatCityDB();
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Overwrites city.db3 with the bytes of R.raw.city read into one buffer; any exception is
     * printed and reported as false.
     */
    private boolean creatCityDB() {
        try {
            File dbFile = new File(mContext.getFilesDir().getAbsolutePath() + "/city.db3");
            dbFile.createNewFile();

            InputStream inputStream = mContext.getResources().openRawResource(R.raw.city);
            byte[] bytes = new byte[inputStream.available()];
            inputStream.read(bytes);
            inputStream.close();

            FileOutputStream outputStream = new FileOutputStream(dbFile);
            outputStream.write(bytes);
            outputStream.flush();
            outputStream.close();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Query methods call mDb.isOpen() directly, so openDb must run before any of them. Threads
     * share the one instance, so the first openDb opens the database and the last closeDb closes
     * it, and no thread's close ends another's query.
     */
    public synchronized void openDb() {
        if (mOpenCount++ == 0) {
            mDb = mContext.openOrCreateDatabase(mDbPath, Context.MODE_PRIVATE, null);
        }
    }

    public synchronized void closeDb() {
        // A closeDb with no matching openDb leaves the counter at 0 and closes nothing.
        if (mOpenCount > 0 && --mOpenCount == 0) {
            mDb.close();
        }
    }

    /**
     * Rows whose latitude and longitude both lie strictly within 0.5 degrees of the point; for
     * 31.2, 121.5 that is latitude 30.7 to 31.7 and longitude 121.0 to 122.0. Null when mDb is
     * closed, and the caller closes the cursor.
     */
    public Cursor queryCurrentCity(double latitude, double longitude) {
        if (mDb.isOpen()) {
			return mDb.rawQuery("select * from city where latitude > ? - 0.5 and latitude < ? + 0.5 and longitude > ? - 0.5 and longitude < ? + 0.5",
					new String[] {String.valueOf(latitude), String.valueOf(latitude),
							String.valueOf(longitude), String.valueOf(longitude)});
        } else {
            return null;
        }
    }

    /**
     * Matches the whole dot-separated city_name_ab or its first or last segment, and a prefix of
     * city_pinyin_name or city_child_en or of any segment after a dot; "bei" accepts "bei.x",
     * "x.bei" and "x.beijing". LIKE ignores ASCII case, and % or _ in cityname act as wildcards.
     */
    public Cursor queryCitybyEng(String cityname) {
        if (mDb.isOpen()) {
            return mDb.rawQuery("select * from city where city_name_ab like ? "
                            + "or city_name_ab like ? or city_name_ab like ? "
                            + "or city_pinyin_name like ? or city_pinyin_name like ? "
                            + "or city_child_en like ? or city_child_en like ?",
                    new String[] {cityname, cityname + ".%", "%." + cityname,
                            cityname + "%", "%." + cityname + "%", cityname + "%", "%." + cityname + "%"});
        } else {
            return null;
        }
    }

    /**
     * Prefix match on city_parent or city_child, exact match on provcn; null when mDb is closed.
     */
    public Cursor queryCitybyChinese(String cityname) {
        if (mDb.isOpen()) {
            return mDb.rawQuery("select * from city where city_parent like ? "
                            + "or city_child like ?"
                            + "or provcn = ?", new String[]{cityname + "%", cityname + "%", cityname});
        } else {
            return null;
        }
    }

    public SinaCity getCityByCityId(String cityId) {
        SinaCity sinaCity = null;
        if (mDb.isOpen()) {
            Cursor cursor = mDb.rawQuery("select * from city where city_id = ?",
                    new String[] { cityId });
            if (cursor != null && cursor.moveToFirst()) {
                sinaCity = creatCityFromCursor(cursor);
            }
            cursor.close();
        }
        return sinaCity;
    }

    /**
     * Reads the row the cursor is positioned on, so the caller must move it onto a row first; a
     * non-empty cursor is the only check. cityChildEn and cityEnglishName both come from
     * city_child_en.
     */
    public static SinaCity creatCityFromCursor(Cursor cursor) {
        SinaCity sinaCity = null;
        if (cursor != null && cursor.getCount() > 0) {
            sinaCity = new SinaCity();
            sinaCity.cityId = cursor.getString(cursor.getColumnIndex("city_id"));
            sinaCity.cityParent = cursor.getString(cursor.getColumnIndex("city_parent"));
            sinaCity.cityChild = cursor.getString(cursor.getColumnIndex("city_child"));
            sinaCity.cityChildEn = cursor.getString(cursor.getColumnIndex("city_child_en"));
            sinaCity.counEn = cursor.getString(cursor.getColumnIndex("counen"));
            sinaCity.cityNameAB = cursor.getString(cursor.getColumnIndex("city_name_ab"));
            sinaCity.latitude = cursor.getString(cursor.getColumnIndex("latitude"));
            sinaCity.longitude = cursor.getString(cursor.getColumnIndex("longitude"));
            sinaCity.cityPinyinName = cursor.getString(cursor.getColumnIndex("city_pinyin_name"));
            sinaCity.cityEnglishName = cursor.getString(cursor.getColumnIndex("city_child_en"));
        }
        return sinaCity;
    }

    /**
     * Computes each candidate's distance and returns the closest; on a tie the earlier row wins
     * because the comparison is strict. Null for a null location or an empty box. Needs openDb
     * first.
     */
    public SinaCity getCityByLocation(Location location) {
        if (location == null) {
            return null;
        }

        Cursor mCursor =  queryCurrentCity(location.getLatitude(), location.getLongitude());
        double[] distance = new double[mCursor.getCount()];
        int i = 0;
        // great-circle distance in km between each candidate city and the location
        while (mCursor.moveToNext()) {
            double latitude = mCursor.getDouble(mCursor.getColumnIndex("latitude"));
            double longitude = mCursor.getDouble(mCursor.getColumnIndex("longitude"));
            // 57.29583 is degrees per radian, so these four values are the coordinates in radians.
            float radLat1 = (float) (latitude / 57.29583F);
            float radLng1 = (float) (longitude / 57.29583F);
            float radLat2 = (float) (location.getLatitude() / 57.29583F);
            float radLng2 = (float) (location.getLongitude() / 57.29583F);
            // Dot product of the two points' unit vectors on a sphere, which equals the cosine of
            // the angle between them.
            float cosAngle = FloatMath.cos(radLat1) * FloatMath.cos(radLng1)
                    * FloatMath.cos(radLat2) * FloatMath.cos(radLng2)
                    + FloatMath.cos(radLat1) * FloatMath.sin(radLng1)
                    * FloatMath.cos(radLat2) * FloatMath.sin(radLng2)
                    + FloatMath.sin(radLat1) * FloatMath.sin(radLat2);
            // Float rounding can lift the sum just above 1 at the city itself, where acos would
            // give NaN.
            double dist = Math.acos(Math.min(cosAngle, 1));
            // Angle times a 6380 km radius gives the arc length; points one degree apart on the
            // equator are 0.01745 rad, about 111 km.
            dist = dist * 6380;
            // Index i matches cursor position i, since the fresh cursor starts before the first
            // row.
            distance[i] = dist;
            i++;
        }
        if (distance.length == 0) {
            mCursor.close();
            return null;
        }
        int mIndexofCursor = 0;
        double closeDistance = distance[0];
        for (int j = 0; j < distance.length; j++) {
            if (distance[j] < closeDistance) {
                closeDistance = distance[j];
                mIndexofCursor = j;
            }
        }
        // Moves back to the winning row so creatCityFromCursor reads that one.
        mCursor.moveToPosition(mIndexofCursor);
        SinaCity sinaCity = creatCityFromCursor(mCursor);
        mCursor.close();
        return sinaCity;
    }
}
