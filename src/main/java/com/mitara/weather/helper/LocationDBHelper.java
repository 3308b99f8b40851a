/*
 * Stores saved locations in a SQLite table named location and keeps them as a singly linked list:
 * each row's nextItemId holds the _id of the row after it, and -1 marks the tail.
 * currentLocationFlag 1 marks the location treated as current, and updateCurrentLocation clears
 * the old flag when it sets a new one. Most methods open the database, run their queries and close
 * it again. Appending finds the tail with getEndLocation, inserts through addLocation and then
 * rewrites the old tail. getAllLocationsByOrder walks the links to rebuild list order.
 */
package com.mitara.weather.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.mitara.weather.bean.SinaCity;
import com.mitara.weather.bean.SmartisanLocation;

import java.util.ArrayList;

public class LocationDBHelper extends SQLiteOpenHelper {

    /**
     * Static, so it serializes updateCurrentLocation's check-then-insert across all instances.
     */
    private static final Object lock = new Object();

    public LocationDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                            int version) {
        super(context, name, factory, version);
    }

    public LocationDBHelper(Context context) {
        // Raising the version 2 here runs onUpgrade, which drops and recreates the table, so all
        // stored locations are lost.
        this(context, "location", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is AUTOINCREMENT, so ids start at 1 and are not reused; nextItemId links rows and
        // currentLocationFlag is written as 0 or 1.
        String sql="create table location("
                +"_id integer primary key autoincrement,"
                +"locationName varchar(20),"
                +"locationParentName varchar(20),"
                +"locationEnglishName varchar(20),"
                +"locationParentEnglishName varchar(20),"
                +"locationKey varchar(20),"
                +"nextItemId integer,"
                +"currentLocationFlag integer"
                +")";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE location");
        onCreate(db);
    }

    /**
     * First row whose names LIKE-match the city's cityChild and cityParent; SQLite LIKE ignores
     * ASCII case and treats % and _ as wildcards.
     */
    public SmartisanLocation getLocationBySinaCity(SinaCity sinaCity) {
        if (sinaCity == null) {
            return null;
        }
        SmartisanLocation smartisanLocation = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("location", null ,"locationName like ?"+" and locationParentName like ?",
                                 new String[]{sinaCity.cityChild, sinaCity.cityParent}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            smartisanLocation = creatLocationFromCursor(cursor);
        }
        cursor.close();
        db.close();

        return smartisanLocation;
    }

    public SmartisanLocation getLocationById(int id) {
        // Ids start at 1, so zero or below returns null without opening the database.
        if (id <= 0) {
            return null;
        }
        SmartisanLocation smartisanLocation = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("location", null, "_id = ? ",
                new String[]{id + ""}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            smartisanLocation = creatLocationFromCursor(cursor);
        }
        cursor.close();
        db.close();
        return smartisanLocation;
    }

    /**
     * Returns the row that links to nextItemId, that is its predecessor, or with -1 the tail; the
     * first match if several.
     */
    public SmartisanLocation getLocationByNextItemId(int nextItemId) {
        SmartisanLocation smartisanLocation = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("location", null, "nextItemId = ? ",
                               new String[]{nextItemId + ""}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            smartisanLocation = creatLocationFromCursor(cursor);
        }
        cursor.close();
        db.close();
        return smartisanLocation;
    }

    /**
     * Keys are compared with LIKE, so keys differing only in ASCII case count as equal;
     * addLocation relies on this lookup to refuse duplicates.
     */
    public SmartisanLocation getLocationByLocationkey(String locationKey){
        if(TextUtils.isEmpty(locationKey)){
            return null;
        }
        SmartisanLocation smartisanLocation=null;
        SQLiteDatabase db=this.getReadableDatabase();
        Cursor cursor=db.query("location", null,"locationKey like ? ", new String[] { locationKey }, null, null, null);
        if(cursor!=null && cursor.moveToFirst()){
            smartisanLocation=creatLocationFromCursor(cursor);
        }
        cursor.close();
        db.close();
        return smartisanLocation;
    }

    public SmartisanLocation getMyCurrentLocation() {
        SmartisanLocation myCurrentLocation = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor =
                db.query("location", null, "currentLocationFlag = ? ", new String[]{"1"}, null,
                        null, null);
        if (cursor != null && cursor.moveToFirst()) {
            myCurrentLocation = creatLocationFromCursor(cursor);
        }
        cursor.close();
        db.close();
        return myCurrentLocation;
    }

    /**
     * Rows come in the order SQLite returns them, not list order; an empty table gives null, not
     * an empty list.
     */
    public ArrayList<SmartisanLocation> getAllLocations() {
        ArrayList<SmartisanLocation> locationList = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("location", null, null, null, null, null, null);
        SmartisanLocation location = null;
        while (cursor.moveToNext()) {
            if (locationList == null) {
                locationList = new ArrayList<SmartisanLocation>();
            }
            location = creatLocationFromCursor(cursor);
            locationList.add(location);
        }

        cursor.close();
        db.close();
        return locationList;
    }

    /**
     * Starts from whichever row the unfiltered query returns first, walks forward along
     * nextItemId, then walks back by finding the row whose nextItemId equals the current _id and
     * prepending it. With A(_id 1, next 3), B(2, -1) and C(3, 2), if C comes first the forward
     * walk gives [C, B] and the backward walk adds A, giving [A, C, B]. Null for an empty table.
     */
    public ArrayList<SmartisanLocation> getAllLocationsByOrder() {
        ArrayList<SmartisanLocation> locationList = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("location", null, null, null, null, null, null);

        if (cursor.moveToFirst()) {
            locationList = new ArrayList<SmartisanLocation>();
        } else {
            cursor.close();
            db.close();
            return null;
        }

        SmartisanLocation myFirstLocation = creatLocationFromCursor(cursor);
        locationList.add(myFirstLocation);
        cursor.close();

        SmartisanLocation mCurrentLocation = myFirstLocation;
        // Stops at the tail (-1) or at a nextItemId with no matching row.
        while (mCurrentLocation != null && mCurrentLocation.nextItemId != -1) {
            cursor = db.query("location", null, "_id = ? ",
                    new String[]{mCurrentLocation.nextItemId + ""}, null, null,
                    null);
            if (cursor.moveToFirst()) {
                mCurrentLocation = creatLocationFromCursor(cursor);
                locationList.add(mCurrentLocation);
                cursor.close();
            } else {
                cursor.close();
                mCurrentLocation = null;
            }
        }
        // reverse travel
        mCurrentLocation = myFirstLocation;
        while (mCurrentLocation != null) {
            cursor = db.query("location", null, "nextItemId = ? ",
                    new String[]{mCurrentLocation.id + ""}, null, null, null);
            if (cursor.moveToFirst()) {
                mCurrentLocation = creatLocationFromCursor(cursor);
                locationList.add(0, mCurrentLocation);
                cursor.close();
            } else {
                cursor.close();
                mCurrentLocation = null;
            }
        }
        // The database stays open across every query of both walks and is closed only here.
        db.close();
        return locationList;
    }

    public SmartisanLocation getEndLocation() {
        return getLocationByNextItemId(-1);
    }

    /**
     * Returns the new _id, or -1 for null, for a key already stored or for a failed insert. The
     * row keeps the nextItemId it carries, and linking its neighbours is left to the callers.
     */
    private int addLocation(SmartisanLocation newLocation) {
        if (newLocation == null) {
            return -1;
        }
        SmartisanLocation location = getLocationByLocationkey(newLocation.locationKey);
        if (location != null) {
            return -1;
        }

        SQLiteDatabase db = this.getWritableDatabase();
        int newLocationId = -1;
        ContentValues values = creatContentValuesFromLocation(newLocation);
        if (values.size() > 0) {
            // insert returns the new rowid, which for this table is the _id, or -1 on error; the
            // value is narrowed to int.
            newLocationId = (int) db.insert("location", null, values);
        }
        db.close();
        return newLocationId;
    }

    public boolean addLoactionToEnd(SmartisanLocation newLocation) {
        if (newLocation == null) {
            return false;
        }

        // When no tail is found, as in an empty table, the new row becomes a lone tail. This
        // branch returns true whatever addLocation returns and does not set newLocation.id.
        SmartisanLocation endLocation = getEndLocation();
        if (endLocation == null) {
            newLocation.nextItemId = -1;
            addLocation(newLocation);
        } else {
            // Returns false when the new key equals the tail's key, or when addLocation rejects a
            // key stored elsewhere. The old tail is rewritten after the insert, to point at the
            // new row's id.
            if (!newLocation.locationKey.equalsIgnoreCase(endLocation.locationKey)){
                newLocation.nextItemId = -1;
                newLocation.id = addLocation(newLocation);
                if (newLocation.id == -1) {
                    return false;
                }
                endLocation.nextItemId = newLocation.id;
                updateLocation(endLocation);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Splices newLocation in after prevLocation: the new row takes prevLocation's old next, and
     * prevLocation is then pointed at the new row's _id, read back by key. With prev _id 4 and
     * next 7, a row inserted as 9 gives 4 → 9 → 7. prevLocation is written whole, so its other
     * fields in memory are stored too.
     */
    public boolean addLocationInsertArray(SmartisanLocation newLocation,
                                          SmartisanLocation prevLocation) {
        if (newLocation == null || prevLocation == null) {
            return false;
        }

        newLocation.nextItemId = prevLocation.nextItemId;
        addLocation(newLocation);
        SmartisanLocation location =
                getLocationByLocationkey(newLocation.locationKey);
        prevLocation.nextItemId =
                location.id;
        updateLocation(prevLocation);
        return true;
    }

    /**
     * With no flagged row and an unknown key, the location is appended flagged; if the key is
     * stored, that row is flagged. With a flagged row and an unknown key, the old flag is cleared
     * and the new location appended flagged; with a stored, different key the flags are swapped;
     * with the same key nothing changes. The result is always true.
     */
    public boolean updateCurrentLocation(SmartisanLocation location) {
        synchronized (lock) {
            if (location != null) {
                SmartisanLocation myCurrentLocation = getMyCurrentLocation();
                // When the key is found, the row read back is what gets updated, so the passed
                // object's fields other than its key are not written in those branches.
                SmartisanLocation newLocation =
                        getLocationByLocationkey(location.locationKey);
                if (myCurrentLocation == null) {
                    if (newLocation == null) {
                        newLocation = location;
                        newLocation.currentLocationFlag = 1;
                        addLoactionToEnd(newLocation);
                    } else {
                        newLocation.currentLocationFlag = 1;
                        updateLocation(newLocation);
                    }
                } else {
                    if (newLocation == null) {
                        newLocation = location;
                        myCurrentLocation.currentLocationFlag = 0;
                        newLocation.currentLocationFlag = 1;
                        // The old flag is cleared before the append, so the two rows are not both
                        // stored as flagged at any step.
                        updateLocation(myCurrentLocation);
                        addLoactionToEnd(newLocation);
                    } else {

                        if (!myCurrentLocation.locationKey.equalsIgnoreCase(newLocation.locationKey)) {
                            myCurrentLocation.currentLocationFlag = 0;
                            newLocation.currentLocationFlag = 1;

                            updateLocation(myCurrentLocation);
                            updateLocation(newLocation);
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Writes the location's fields to the row with its _id and returns the number of rows changed,
     * or -1 for null. Empty text fields are left out of the values, so the stored text is kept
     * rather than cleared.
     */
    public int updateLocation(SmartisanLocation location) {
        if (location == null) {
            return -1;
        }
        SQLiteDatabase db = this.getWritableDatabase();
        int effect = -1;
        ContentValues values = creatContentValuesFromLocation(location);
        if (values.size() > 0) {
            effect =
                    db.update("location", values, "_id = ?",
                            new String[]{location.id + ""});
        }
        db.close();
        return effect;
    }

    /**
     * Deletes every row whose key LIKE-matches and returns true when at least one went. A row
     * whose nextItemId held a deleted _id keeps it, and getAllLocationsByOrder's forward walk
     * stops there.
     */
    public boolean delLocationByLocationKey(String locationKey) {
        boolean result=false;
        if(!TextUtils.isEmpty(locationKey)){
            SQLiteDatabase db = this.getWritableDatabase();
            int ret = db.delete("location","locationKey like ?", new String[] {locationKey});
            db.close();
            if(ret>0){
                result=true;
            }
        }
        return result;
    }

    /**
     * Reads the row the cursor is on, so callers move it onto a row first; null only for a null
     * cursor.
     */
    private SmartisanLocation creatLocationFromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        SmartisanLocation location = new SmartisanLocation();
        location.id =
                cursor.getInt(cursor.getColumnIndex("_id"));
        location.locationName =
                cursor.getString(cursor.getColumnIndex("locationName"));
        location.locationParentName = cursor.getString(cursor.getColumnIndex("locationParentName"));
        location.locationEnglishName = cursor.getString(cursor.getColumnIndex("locationEnglishName")
        );
        location.locationParentEnglishName = cursor.getString(cursor.getColumnIndex("locationParentEnglishName")
        );
        location.locationKey =
                cursor.getString(cursor.getColumnIndex("locationKey"));
        location.nextItemId = cursor.getInt(cursor.getColumnIndex("nextItemId"));
        location.currentLocationFlag =
                cursor.getInt(cursor.getColumnIndex("currentLocationFlag"));
        return location;
    }

    /**
     * _id is never put, so inserts get a fresh autoincrement id and updates cannot change it.
     * nextItemId and currentLocationFlag are always put, so the values are never empty for a
     * non-null location.
     */
    private ContentValues creatContentValuesFromLocation(SmartisanLocation location) {
        if (location == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(location.locationName)) {
            values.put("locationName", location.locationName);
        }
        if (!TextUtils.isEmpty(location.locationParentName)) {
            values.put("locationParentName", location.locationParentName);
        }
        if (!TextUtils.isEmpty(location.locationEnglishName)) {
            values.put("locationEnglishName", location.locationEnglishName);
        }
        if (!TextUtils.isEmpty(location.locationParentEnglishName)) {
            values.put("locationParentEnglishName", location.locationParentEnglishName);
        }
        if (!TextUtils.isEmpty(location.locationKey)) {
            values.put("locationKey", location.locationKey);
        }
        values.put("nextItemId", location.nextItemId);
        values.put("currentLocationFlag", location.currentLocationFlag);

        return values;
    }

}
