/*
 * Drives FindCity with Robolectric the way a user would: it is opened from CityWeather's first
 * page, text is typed into its search box, the first row of the filtered list is clicked, and the
 * result code, toasts and CityWeather's new page order are checked. Every test starts with
 * TestSupport.setUp, which resets state left by earlier tests, and seeds cities with saveCity, so
 * all weather comes from the local feed server.
 */
package com.mitara.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.mitara.weather.bean.SinaCity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FindCityTest {
    /**
     * Application context, used to seed cities and to read the strings and system services that
     * the assertions compare with.
     */
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        // Must run first: it starts the feed server once and clears static state that an earlier
        // test may have left in the same sandbox.
        TestSupport.setUp();
        mContext = RuntimeEnvironment.getApplication();
    }

    /**
     * Opens FindCity the way the first page's add button does.
     */
    private static FindCity openFindCity(CityWeather cityWeather) {
        // Reaches page 0 through the adapter, so the add button clicked is the first city's.
        WeatherPagerAdapter adapter = (WeatherPagerAdapter) cityWeather.mViewPager.getAdapter();
        adapter.getViewUtils().get(0).getView().findViewById(R.id.button_add).performClick();
        // CityWeather starts FindCity for a result; building FindCity from that captured intent
        // gives it whatever extras CityWeather put there, which a bare intent would lack.
        Intent intent = shadowOf(cityWeather).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(FindCity.class, intent).setup().get();
    }

    /**
     * The tests read the list straight after setText, so they rely on FindCity filtering its
     * adapter synchronously as the text changes.
     */
    private static ListView search(FindCity findCity, String text) {
        ((EditText) findCity.findViewById(R.id.edtxt)).setText(text);
        return findCity.findViewById(R.id.lvid);
    }

    private static void pickFirst(ListView list) {
        // Clicks with a null row view at position 0, so FindCity's item listener must work from
        // the position alone.
        list.performItemClick(null, 0, 0);
    }

    @Test
    public void searchAndPickAddsTheCityAfterThePageItCameFrom() throws Exception {
        // Two saved cities give page 0 (101010100) and page 1 (101280101); the city picked below
        // must land between them.
        TestSupport.saveCity(mContext, "101010100");
        TestSupport.saveCity(mContext, "101280101");
        CityWeather cityWeather = Robolectric.buildActivity(CityWeather.class).setup().get();
        FindCity findCity = openFindCity(cityWeather);

        // An abbreviation and the full spelling each narrow the list to a single entry.
        assertEquals(1, search(findCity, "bj").getAdapter().getCount());
        assertEquals(1, search(findCity, "beijing").getAdapter().getCount());
        ListView list = search(findCity, "北京");
        assertEquals("北京", ((SinaCity) list.getAdapter().getItem(0)).cityChild);
        // Mixing a Chinese character with a Latin letter matches nothing, which shows the
        // empty-result text.
        search(findCity, "北j");
        assertEquals(View.VISIBLE, findCity.findViewById(R.id.textview_no_search_data).getVisibility());
        findCity.findViewById(R.id.button_clear_text).performClick();
        assertEquals("", ((EditText) findCity.findViewById(R.id.edtxt)).getText().toString());

        // Picks the first Shanghai match, whose key 101020100 is checked below.
        pickFirst(search(findCity, "shanghai"));
        // A new city finishes FindCity only after its weather has been fetched on a background
        // thread, so the main looper is pumped until then.
        TestSupport.waitFor(findCity::isFinishing);
        ShadowActivity shadow = shadowOf(findCity);
        assertEquals(11, shadow.getResultCode());
        // Robolectric does not hand the result to CityWeather by itself, so code 11 and the result
        // intent are delivered by hand.
        shadowOf(cityWeather).receiveResult(findCity.getIntent(), 11, shadow.getResultIntent());

        // Three pages: the new city at 1, right after page 0 where the add button was pressed, and
        // 101280101 pushed from 1 to 2; the pager and the highlighted dot follow the new city.
        assertEquals(3, cityWeather.mDrawItems.size());
        assertEquals("101020100", cityWeather.mDrawItems.get(1).locationData.locationKey);
        assertEquals("101280101", cityWeather.mDrawItems.get(2).locationData.locationKey);
        assertEquals(1, cityWeather.mViewPager.getCurrentItem());
        LinearLayout dots = cityWeather.findViewById(R.id.linearlayout_bottom_dots);
        assertEquals(R.drawable.dot_highlight,
                shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pickingAStoredCityReturnsItsKey() throws Exception {
        TestSupport.saveCity(mContext, "101010100");
        FindCity findCity = openFindCity(Robolectric.buildActivity(CityWeather.class).setup().get());
        // Unlike a new city, a stored one is answered at once with code 12 and its key, with no
        // wait for a fetch.
        pickFirst(search(findCity, "bj"));
        assertEquals(12, shadowOf(findCity).getResultCode());
        assertEquals("101010100", shadowOf(findCity).getResultIntent().getStringExtra("locationKey"));
    }

    @Test
    public void twentyCitiesAreTheLimit() throws Exception {
        // Started directly with a cityCount of 20, as if 20 cities were saved, so any pick is
        // refused with a toast and FindCity stays open until cancelled.
        Intent intent = new Intent(mContext, FindCity.class).putExtra("cityCount", 20);
        FindCity findCity = Robolectric.buildActivity(FindCity.class, intent).setup().get();
        pickFirst(search(findCity, "sh"));
        assertEquals(mContext.getString(R.string.city_count_over_limit),
                ShadowToast.getTextOfLatestToast());
        assertFalse(findCity.isFinishing());
        findCity.findViewById(R.id.button_cancle).performClick();
        assertTrue(findCity.isFinishing());
    }

    @Test
    public void offlineTellsWhy() throws Exception {
        ConnectivityManager connectivity =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the toast depends on airplane mode: off gives the SIM message, on
        // gives the airplane one, and neither pick closes FindCity.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        FindCity findCity = Robolectric.buildActivity(FindCity.class).setup().get();
        pickFirst(search(findCity, "sh"));
        assertEquals(mContext.getString(R.string.network_unavailable_no_sim),
                ShadowToast.getTextOfLatestToast());
        Settings.System.putInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        pickFirst(search(findCity, "sh"));
        assertEquals(mContext.getString(R.string.network_unavailable_airplane_on),
                ShadowToast.getTextOfLatestToast());
        assertFalse(findCity.isFinishing());
    }

    @Test
    public void failedFetchTellsItAndStays() throws Exception {
        FindCity findCity = Robolectric.buildActivity(FindCity.class).setup().get();
        // New York has no station in the feeds stand-in.
        pickFirst(search(findCity, "niuyue"));
        // The fetch fails because the feed server answers 404 for New York, so the failure toast
        // only appears after the background attempt.
        TestSupport.waitFor(() -> mContext.getString(R.string.get_weather_data_failed)
                .equals(ShadowToast.getTextOfLatestToast()));
        // Runs whatever is still posted to the main thread, so the checks below see the final
        // state: FindCity open and no fragment tagged "dialog" left.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(findCity.isFinishing());
        assertNull(findCity.getFragmentManager().findFragmentByTag("dialog"));
    }
}
