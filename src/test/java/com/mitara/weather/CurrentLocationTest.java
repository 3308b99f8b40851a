/*
 * Robolectric tests of how CityWeather finds the current location. reportLocationProviders swaps
 * the location service's binder so that providers read as on or off. Fixes are fed through the
 * shadow LocationManager and network state through the shadow ConnectivityManager. The tests check
 * which pages appear, which dialogs, toasts and settings screens result, and whether a location
 * listener is registered. tearDown puts the binder back to off, because it outlives each test.
 */
package com.mitara.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.ILocationManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CurrentLocationTest {
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        mContext = RuntimeEnvironment.getApplication();
    }

    private static Location fix(double latitude, double longitude) {
        // A network-provider fix carrying only latitude and longitude.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * Settings.Secure.isLocationProviderEnabled asks the location service's binder; this one
     * reports every provider on or off. The binder outlives a test, so each test ends with off,
     * the host's own answer.
     */
    private static void reportLocationProviders(boolean on) {
        // Every boolean method of the proxy returns true only for isProviderEnabledForUser while
        // on is set; all other methods return null.
        ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, ILocationManager.class,
                (ILocationManager) Proxy.newProxyInstance(ILocationManager.class.getClassLoader(),
                        new Class<?>[]{ILocationManager.class}, (proxy, method, args) ->
                                method.getReturnType() == boolean.class
                                        ? on && method.getName().equals("isProviderEnabledForUser")
                                        : null));
    }

    @After
    public void tearDown() {
        reportLocationProviders(false);
    }

    @Test
    public void fixNearACityPutsItFirstBeforeTheSavedOne() throws Exception {
        // One city is saved before launch, so the located city has to be placed ahead of it.
        TestSupport.saveCity(mContext, "101020100");
        CityWeather activity = Robolectric.buildActivity(CityWeather.class).setup().get();
        // at Langfang's own coordinates; Beijing, the first city in the same box, is farther
        LocationManager locationManager =
                (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix(39.538, 116.6838));
        // Waits until the located city's page has been added next to the saved one.
        TestSupport.waitFor(() -> activity.mViewPager.getAdapter().getCount() == 2);
        // the listener stops after the first fix
        assertEquals(0, shadowOf(locationManager).getLocationUpdateListeners().size());
        assertEquals("101090601", activity.mDrawItems.get(0).locationData.locationKey);
        // The flag marks the page that came from the fix.
        assertEquals(1, activity.mDrawItems.get(0).locationData.currentLocationFlag);
        assertEquals("4", activity.mDrawItems.get(0).weather.temp);
        // The saved city moves to index 1.
        assertEquals("101020100", activity.mDrawItems.get(1).locationData.locationKey);
    }

    @Test
    public void providerStillOffOnReturnToastsWhenNothingStored() {
        ActivityController<CityWeather> controller = Robolectric.buildActivity(CityWeather.class).setup();
        // Providers read as off by default, so the launch is expected to show the provider dialog.
        assertTrue(controller.get().mLocationProviderDiloagShowing);
        // Pausing and resuming stands for coming back from the settings screen with providers
        // still off.
        controller.pause().resume();
        // Runs the main looper's work due within 300 ms, so the toast is shown before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(mContext.getString(R.string.can_not_get_weather_data),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noNetworkOffersSettingsAndTheResultTriesAgain() {
        // Providers must read as on for the launch to reach the network check.
        reportLocationProviders(true);
        ConnectivityManager connectivity =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network reads as no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        CityWeather activity = Robolectric.buildActivity(CityWeather.class).setup().get();
        LocationManager locationManager =
                (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // No location listener is registered while there is no network.
        assertEquals(0, shadowOf(locationManager).getLocationUpdateListeners().size());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.network_dialog_title),
                shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work, so the settings activity has been started.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.intent.getAction());
        assertEquals(Constants.REQUEST_CODE_LOCATION_SETTING, settings.requestCode);

        // The network is restored before the result arrives, so the retry finds a connection.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The result code is 0, so the retry runs whatever code the settings screen returns.
        shadowOf(activity).receiveResult(settings.intent, 0, new Intent());
        // The retry registers one location listener.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
    }
}
