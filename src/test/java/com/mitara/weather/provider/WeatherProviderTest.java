/*
 * Queries the app's weather content provider through the ContentResolver, after seeding cities
 * with TestSupport.saveCity. The weather/current path gives one row for the city marked current,
 * and weather/tempType gives the unit switched on CityWeather's pages. A path outside these is
 * rejected with an exception.
 */
package com.mitara.weather.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.mitara.weather.CityWeather;
import com.mitara.weather.TestSupport;
import com.mitara.weather.WeatherPagerAdapter;
import com.mitara.weather.bean.SmartisanLocation;
import com.mitara.weather.helper.LocationDBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherProviderTest {
    private Context mContext;
    private ContentResolver mResolver;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        mContext = RuntimeEnvironment.getApplication();
        mResolver = mContext.getContentResolver();
    }

    /**
     * Returns the single row's tempType column: 1 before any switch and 0 after, the same values
     * the c_or_f preference takes.
     */
    private int tempType() {
        Cursor cursor = mResolver.query(
                Uri.parse("content://com.mitara.provider.weather/weather/tempType"), null, null, null, null);
        cursor.moveToFirst();
        return cursor.getInt(cursor.getColumnIndex("tempType"));
    }

    @Test
    public void currentGivesTheCurrentCitysRow() {
        // 101020100 is saved first, so returning the first saved row would fail; only the city
        // marked current, 101010100, may come back.
        TestSupport.saveCity(mContext, "101020100");
        SmartisanLocation current = TestSupport.saveCity(mContext, "101010100");
        new LocationDBHelper(mContext).updateCurrentLocation(current);
        Cursor cursor = mResolver.query(
                Uri.parse("content://com.mitara.provider.weather/weather/current"), null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("101010100", cursor.getString(cursor.getColumnIndex("locationkey")));
        // Stored as the bare Celsius number, with no degree sign.
        assertEquals("3", cursor.getString(cursor.getColumnIndex("temp")));
    }

    @Test
    public void tempTypeFollowsThePageSwitch() {
        TestSupport.saveCity(mContext, "101010100");
        // Before any activity has run, the unit is 1.
        assertEquals(1, tempType());
        CityWeather activity = Robolectric.buildActivity(CityWeather.class).setup().get();
        ((WeatherPagerAdapter) activity.mViewPager.getAdapter()).getViewUtils().get(0)
                .switchCOrF.performClick();
        assertEquals(0, tempType());
    }

    @Test
    public void unknownUriIsRefused() {
        try {
            mResolver.query(Uri.parse("content://com.mitara.provider.weather/cities"), null, null, null, null);
            // Reached only when the query returns instead of throwing, and then fails the test.
            assertTrue("no exception", false);
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("Unknown URI"));
        }
    }
}
