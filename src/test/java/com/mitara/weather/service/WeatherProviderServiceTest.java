/*
 * Runs a whole background refresh. Two saved cities get stale weather, CityWeather starts, the
 * service it asked for is run by hand, and a network fix near Hangzhou reaches both the service
 * and CityWeather's CurrentWeatherFetchThread. The checks then cover fresh weather for every city,
 * the new city saved once and marked current, the update broadcast, the provider notification and
 * CityWeather's rebuilt pages. Each wait pumps the main looper while the background threads run,
 * so the order of the waits matters.
 */
package com.mitara.weather.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.mitara.weather.CityWeather;
import com.mitara.weather.CurrentWeatherFetchThread;
import com.mitara.weather.R;
import com.mitara.weather.TestSupport;
import com.mitara.weather.WeatherPagerAdapter;
import com.mitara.weather.bean.Weather;
import com.mitara.weather.helper.LocationDBHelper;
import com.mitara.weather.helper.WeatherProviderDBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherProviderServiceTest {
    private Application mContext;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        mContext = RuntimeEnvironment.getApplication();
    }

    /**
     * Stores weather older than the feeds' for a saved city.
     */
    private void makeStale(String cityId) {
        // Only temp changes, to -30, a value the feed never gives, so a refreshed row is easy to
        // tell from a stale one.
        WeatherProviderDBHelper helper = new WeatherProviderDBHelper(mContext);
        Weather weather = helper.queryWeatherByLocationKey(cityId);
        weather.temp = "-30";
        helper.updateWeather(weather);
    }

    @Test
    public void refreshStoresFreshWeatherForEveryCityAndTellsCityWeather() throws Exception {
        TestSupport.saveCity(mContext, "101010100");
        TestSupport.saveCity(mContext, "101020100");
        makeStale("101010100");
        makeStale("101020100");
        CityWeather activity = Robolectric.buildActivity(CityWeather.class).setup().get();
        // Before the refresh, the page shows the stale -30.
        assertEquals("-30°", ((TextView) ((WeatherPagerAdapter) activity.mViewPager.getAdapter())
                .getViewUtils().get(1).getView().findViewById(R.id.temp)).getText().toString());

        // CityWeather's start, resolved through the manifest as Android would
        Intent start = shadowOf(mContext).getNextStartedService();
        // Resolving through the package manager checks that the manifest maps CityWeather's intent
        // to WeatherProviderService.
        ResolveInfo resolved = mContext.getPackageManager().resolveService(start, 0);
        assertEquals(WeatherProviderService.class.getName(), resolved.serviceInfo.name);
        // Robolectric does not start services itself, so the service is built with that intent and
        // given one start command (no flags, start id 1).
        Robolectric.buildService(WeatherProviderService.class, start).create().startCommand(0, 1);
        LocationManager locationManager =
                (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Two listeners mean the service and CurrentWeatherFetchThread are both waiting; a fix
        // sent earlier would miss one of them.
        TestSupport.waitFor(() -> shadowOf(locationManager)
                .getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size() == 2);
        // Near Hangzhou, not saved yet: CityWeather's CurrentWeatherFetchThread and the service
        // both store it.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(30.3);
        fix.setLongitude(120.2);
        shadowOf(locationManager).simulateLocation(fix);

        // Waits for both the update broadcast and the end of every CurrentWeatherFetchThread, so
        // the database checks below don't run while a thread is still writing.
        TestSupport.waitFor(() -> shadowOf(mContext).getBroadcastIntents().stream()
                .anyMatch(i -> "com.mitara.weather.update".equals(i.getAction()))
                && Thread.getAllStackTraces().keySet().stream()
                        .noneMatch(t -> t instanceof CurrentWeatherFetchThread));
        WeatherProviderDBHelper helper = new WeatherProviderDBHelper(mContext);
        // The feed values 3 and 9 have replaced the stale -30, and the fix's city, 101210101, has
        // weather too.
        assertEquals("3", helper.queryWeatherByLocationKey("101010100").temp);
        assertEquals("9", helper.queryWeatherByLocationKey("101020100").temp);
        assertEquals("8", helper.queryWeatherByLocationKey("101210101").temp);
        LocationDBHelper locations = new LocationDBHelper(mContext);
        assertEquals("101210101", locations.getMyCurrentLocation().locationKey);
        // Three rows in both lists: although both the service and the thread store the fix's city,
        // it is saved only once.
        assertEquals(3, locations.getAllLocations().size());
        assertEquals(3, locations.getAllLocationsByOrder().size());
        // The first URI notified is the current-city one.
        assertEquals("content://com.mitara.provider.weather/weather/current",
                shadowOf(mContext.getContentResolver()).getNotifiedUris().get(0).uri.toString());

        // Runs what the broadcast and threads posted to the main thread, which rebuilds
        // CityWeather's pages.
        shadowOf(Looper.getMainLooper()).idle();
        WeatherPagerAdapter adapter = (WeatherPagerAdapter) activity.mViewPager.getAdapter();
        // The current city now comes first, at 8°, with 101010100 moved to page 1.
        assertEquals(3, adapter.getCount());
        assertEquals("8°", ((TextView) adapter.getViewUtils().get(0).getView()
                .findViewById(R.id.temp)).getText().toString());
        assertEquals("3°", ((TextView) adapter.getViewUtils().get(1).getView()
                .findViewById(R.id.temp)).getText().toString());
        assertTrue(activity.mDrawItems.get(0).locationData.currentLocationFlag == 1);
    }
}
