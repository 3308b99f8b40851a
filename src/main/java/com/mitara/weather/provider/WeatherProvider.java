/*
 * Serves read-only weather data through a content URI whose path after "weather/" picks what is
 * returned. For "current", query finds the device's current location through LocationDBHelper and
 * reads its rows from the weather_provider table. For "tempType", it returns the stored
 * temperature-unit preference as a one-row cursor. When no current location exists yet, query
 * starts the weather service and returns null. That service later writes fresh rows and notifies
 * observers of the ".../weather/current" URI, so callers can re-query then. onCreate must run
 * first, because it sets the context, preferences and database helper that query uses.
 */
package com.mitara.weather.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.mitara.weather.bean.SmartisanLocation;
import com.mitara.weather.helper.LocationDBHelper;
import com.mitara.weather.helper.WeatherProviderDBHelper;

public class WeatherProvider extends ContentProvider {

    public static final Uri CONTENT_URI = Uri
            .parse("content://com.mitara.provider.weather/weather");

    /**
     * A URI that matches nothing yields NO_MATCH, which no case handles, so query() throws
     * IllegalArgumentException for it.
     */
    public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int CURRENT_ITEM_LISTS = 3;
    private static final int CURRENT_ITEM_FILED = 4;
    /**
     * Used both as the sub-path that selects the unit query and as the name of the single column
     * in the cursor it returns.
     */
    private static final String COLUMN_TEMP_TYPE = "tempType";
    static {
        uriMatcher.addURI("com.mitara.provider.weather", "weather/*", CURRENT_ITEM_FILED);
    }

    public final String TABLE_NAME = "weather_provider";

    public WeatherProviderDBHelper databasehelper;

    private Context mContext;

    private SharedPreferences mPreferences;

    @Override
    public boolean onCreate() {
        mContext = getContext();
        // The file "weather_preference" holds the "c_or_f" unit flag read by the tempType branch.
        mPreferences = mContext.getSharedPreferences("weather_preference",
                Context.MODE_PRIVATE);
        // Opened on every query through this helper.
        databasehelper = new WeatherProviderDBHelper(mContext);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteDatabase database = databasehelper.getWritableDatabase();
        Cursor cursor = null;
        switch (uriMatcher.match(uri)) {
            case CURRENT_ITEM_LISTS:
                String leactionName = uri.getPathSegments().get(2);
                cursor = database.query(TABLE_NAME, projection,
                        "englishLocationName like " + DatabaseUtils.sqlEscapeString(leactionName)
                                + (!TextUtils.isEmpty(selection) ? " AND ("
                                        + selection + ')' : ""), selectionArgs,
                        null, null, sortOrder);
                if (cursor != null && cursor.getCount() <= 0) {
                }
                break;
            case CURRENT_ITEM_FILED:
                // Index 1 is the segment after "weather"; the matcher guarantees it exists for
                // this code.
                String path = uri.getPathSegments().get(1);
                if ("current".equalsIgnoreCase(path)) {
                    LocationDBHelper locationDBHelper = new LocationDBHelper(getContext());
                    SmartisanLocation location = locationDBHelper.getMyCurrentLocation();
                    if (location != null) {
                        // The caller's selection is wrapped in parentheses so its own OR terms
                        // stay inside the filter. For example, "a OR b" becomes "locationkey = K
                        // AND (a OR b)" rather than matching every row where b holds.
                        cursor = database
                                .query(TABLE_NAME, projection, "locationkey = "
                                        + location.locationKey
                                        + (!TextUtils.isEmpty(selection) ? " AND ("
                                                + selection + ')'
                                                : ""), selectionArgs, null,
                                        null, sortOrder);
                    } else {
                        // No current location yet: let the service fetch one
                        mContext.startService(new Intent("com.mitara.service.weather")
                                .setPackage(mContext.getPackageName()));
                    }
                } else if (COLUMN_TEMP_TYPE.equalsIgnoreCase(path)) {
                    // Falls back to 1 when the preference has never been written.
                    int selectTempType = mPreferences.getInt(
                            "c_or_f",
                            1);
                    String[] columns = {
                        COLUMN_TEMP_TYPE
                    };
                    // If the stored flag is 1, the result has column "tempType" and a single row
                    // holding 1.
                    MatrixCursor matrixCursor = new MatrixCursor(columns);
                    Integer[] values = {selectTempType};
                    matrixCursor.addRow(values);
                    cursor = matrixCursor;
                }
                // Any other sub-path, such as "weather/foo", leaves the cursor null, so query
                // returns null instead of throwing.
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return cursor;

    }

    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return -1;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return -1;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports an empty MIME type.
        return "";
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        return super.call(method, arg, extras);
    }
}
