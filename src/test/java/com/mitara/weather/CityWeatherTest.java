package com.mitara.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.widget.TextView;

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
        assertEquals(1, activity.mViewPager.getAdapter().getCount());
        assertTrue(activity.mDrawItems.get(0).isEmpty);
        assertEquals(1, ((android.widget.LinearLayout) activity.findViewById(
                R.id.linearlayout_bottom_dots)).getChildCount());
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.loading_current_city),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void launchWithSavedCityShowsItsPage() {
        TestSupport.saveCity(RuntimeEnvironment.getApplication(), "101010100");
        CityWeather activity = Robolectric.buildActivity(CityWeather.class).setup().get();
        WeatherPagerAdapter adapter = (WeatherPagerAdapter) activity.mViewPager.getAdapter();
        assertEquals(1, adapter.getCount());
        TextView temp = adapter.getViewUtils().get(0).getView().findViewById(R.id.temp);
        assertEquals("3°", temp.getText().toString());
        assertEquals("北京", ((TextView) adapter.getViewUtils().get(0).getView()
                .findViewById(R.id.city_name)).getText().toString());
    }
}
