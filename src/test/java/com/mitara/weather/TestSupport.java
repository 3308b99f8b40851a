/*
 * Every test class calls setUp from its own @Before, so the feed server and proxy settings persist
 * across tests while app state is reset each time. saveCity seeds the databases with a city and
 * its weather the way a pick in FindCity would, and waitFor lets background threads finish while
 * still running the callbacks they post to the main looper.
 */
package com.mitara.weather;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.mitara.weather.bean.SinaCity;
import com.mitara.weather.bean.SmartisanLocation;
import com.mitara.weather.helper.CityDatabaseHelper;
import com.mitara.weather.helper.LocationDBHelper;
import com.mitara.weather.helper.WeatherProviderDBHelper;
import com.mitara.weather.util.BusinessUtil;
import com.mitara.weather.util.LocationUtil;
import com.sun.net.httpserver.HttpServer;

import feeds.WeatherFeedStub;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Starts the weather-feed stand-in once and points the JVM's proxy at it, and clears the static
 * state that the app keeps for the life of a process, since one sandbox runs many tests.
 */
public class TestSupport {
    /**
     * Static, so one server serves every test class in the JVM; null until the first setUp.
     */
    private static HttpServer sServer;

    public static synchronized void setUp() throws Exception {
        if (sServer == null) {
            // Port 0 lets the system choose a free port, which is read back for the proxy setting.
            sServer = new WeatherFeedStub("stubs/stations.txt").start(0);
            // These JVM-wide properties send plain HTTP requests made through java.net to the
            // local server, whatever host they name.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(sServer.getAddress().getPort()));
        }
        // An earlier test's CurrentWeatherFetchThread may still wait for a fix: let it end.
        LocationUtil.recentlocation = null;
        // The flag is set and notifyAll called inside the lock's monitor, after recentlocation is
        // cleared, so a waiting thread wakes with mIsUpdated already true and no location.
        synchronized (LocationUtil.lock) {
            LocationUtil.mIsUpdated = true;
            LocationUtil.lock.notifyAll();
        }
        // Waits up to 10 seconds for each such thread; one still running after that is left alone.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof CurrentWeatherFetchThread) {
                thread.join(10000);
            }
        }
        // Nulls the singleton field by reflection, so a helper built for an earlier test's
        // application context is not reused.
        Field instance = CityDatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Saves a city from raw/city at the end of the list with its fetched weather, as FindCity
     * does.
     */
    public static SmartisanLocation saveCity(Context context, String cityId) {
        CityDatabaseHelper cityHelper = CityDatabaseHelper.getInstance(context);
        // The helper's database is open only around the lookup.
        cityHelper.openDb();
        SinaCity city = cityHelper.getCityByCityId(cityId);
        cityHelper.closeDb();
        LocationDBHelper locationHelper = new LocationDBHelper(context);
        locationHelper.addLoactionToEnd(new SmartisanLocation(city));
        // The weather is fetched through BusinessUtil, so it comes from the feed server.
        new WeatherProviderDBHelper(context).addWeather(BusinessUtil.getWeatherData(context, cityId));
        // Reads the row back, so callers get the stored location rather than the object built
        // here.
        return locationHelper.getLocationByLocationkey(cityId);
    }

    /**
     * Runs the main looper until the app's background threads have done what the condition
     * asks, for ten seconds at most.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each pass sleeps 20 ms so background threads can work, then runs what they posted to the
        // main looper; once the 10-second deadline passes, the final assertTrue fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }
}
