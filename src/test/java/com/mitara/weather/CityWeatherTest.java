/*
 * Robolectric tests of CityWeather's start-up and page deletion. Each test runs TestSupport.setUp,
 * stores cities through TestSupport.saveCity before building the activity, and drives it with
 * setup(). The assertions then read the pager adapter, the page views, the bottom dots and the
 * location table. Cities are always given by their location keys.
 */
package com.mitara.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitara.weather.bean.SmartisanLocation;
import com.mitara.weather.helper.LocationDBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CityWeatherTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    @Test
    public void launchWithNothingStoredShowsPlaceholderDotAndLoading() {
        CityWeather activity = Robolectric.buildActivity(CityWeather.class).setup().get();
        // With nothing stored, the pager holds only the placeholder page.
        assertEquals(1, activity.mViewPager.getAdapter().getCount());
        assertTrue(activity.mDrawItems.get(0).isEmpty);
        LinearLayout dots = activity.findViewById(R.id.linearlayout_bottom_dots);
        assertEquals(1, dots.getChildCount());
        // The single dot is compared by the drawable resource it was created from.
        assertEquals(R.drawable.dot_highlight,
                shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The newest dialog is expected to be the loading dialog for the current city.
        assertEquals(activity.getString(R.string.loading_current_city),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void launchWithSavedCityShowsItsPage() {
        // Saved before the activity is built, so it is already stored when the pages are created.
        TestSupport.saveCity(RuntimeEnvironment.getApplication(), "101010100");
        CityWeather activity = Robolectric.buildActivity(CityWeather.class).setup().get();
        WeatherPagerAdapter adapter = (WeatherPagerAdapter) activity.mViewPager.getAdapter();
        assertEquals(1, adapter.getCount());
        TextView temp = adapter.getViewUtils().get(0).getView().findViewById(R.id.temp);
        // No unit has been stored, so the page shows the Celsius value.
        assertEquals("3°", temp.getText().toString());
        assertEquals("北京", ((TextView) adapter.getViewUtils().get(0).getView()
                .findViewById(R.id.city_name)).getText().toString());
    }

    private static void clickDelete(CityWeather activity, int page) {
        WeatherPagerAdapter adapter = (WeatherPagerAdapter) activity.mViewPager.getAdapter();
        // The pager is moved to the page first, so the activity's current page is the one being
        // deleted.
        activity.mViewPager.setCurrentItem(page);
        adapter.getViewUtils().get(page).getView().findViewById(R.id.button_delete).performClick();
    }

    @Test
    public void deletingAPageRelinksItsNeighbours() {
        Context context = RuntimeEnvironment.getApplication();
        SmartisanLocation first = TestSupport.saveCity(context, "101010100");
        TestSupport.saveCity(context, "101020100");
        SmartisanLocation third = TestSupport.saveCity(context, "101280101");
        CityWeather activity = Robolectric.buildActivity(CityWeather.class).setup().get();

        // Deletes the middle page of three.
        clickDelete(activity, 1);
        assertEquals(2, activity.mViewPager.getAdapter().getCount());
        assertEquals("101280101", activity.mDrawItems.get(1).locationData.locationKey);
        // The stored locations form a chain through nextItemId, so removing the middle one links
        // the first to the third.
        assertEquals(third.id, new LocationDBHelper(context).getLocationById(first.id).nextItemId);
        // The pager stays at index 1, which now holds the third city.
        assertEquals(1, activity.mViewPager.getCurrentItem());
    }

    @Test
    public void deletingTheCurrentLocationHidesItAndTheOnlyPageStays() {
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.saveCity(context, "101010100");
        SmartisanLocation current = TestSupport.saveCity(context, "101020100");
        new LocationDBHelper(context).updateCurrentLocation(current);
        CityWeather activity = Robolectric.buildActivity(CityWeather.class).setup().get();
        // The current location's page comes first, ahead of the city saved before it.
        assertEquals("101020100", activity.mDrawItems.get(0).locationData.locationKey);

        clickDelete(activity, 0);
        // The default of true makes the test fail if the flag was never written.
        assertFalse(activity.mPreferences.getBoolean("use_current_weather", true));
        assertEquals(1, activity.mViewPager.getAdapter().getCount());
        assertEquals("101010100", activity.mDrawItems.get(0).locationData.locationKey);

        // Deleting the only page left keeps the page count at 1.
        clickDelete(activity, 0);
        assertEquals(1, activity.mViewPager.getAdapter().getCount());
        // Both locations are still in the table after the second delete.
        assertEquals(2, new LocationDBHelper(context).getAllLocations().size());
    }
}
