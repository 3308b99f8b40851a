/*
 * Runs a background refresh cycle for the weather data. The loop thread posts message 1 to a
 * handler on the service's creating thread. The handler registers a network location listener and
 * schedules a two-minute fallback on the shared timer. Whichever comes first, a fix or the
 * fallback, calls processDataUpdate. That method runs on a worker thread: it maps the fix to a
 * city and stores it as the current location, then fetches weather for each saved location and
 * writes it to the weather database. currentLocation and mIsLocationUpdate are shared by the main,
 * timer and worker threads. onStart starts the loop, and onDestroy stops it.
 */
package com.mitara.weather.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.mitara.weather.bean.SinaCity;
import com.mitara.weather.bean.SmartisanLocation;
import com.mitara.weather.bean.Weather;
import com.mitara.weather.helper.CityDatabaseHelper;
import com.mitara.weather.helper.LocationDBHelper;
import com.mitara.weather.helper.WeatherProviderDBHelper;
import com.mitara.weather.util.BusinessUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every 30 minutes this requests one network location fix, then refreshes weather for all saved
 * locations and broadcasts "com.mitara.weather.update".
 */
public class WeatherProviderService extends Service {

    /**
     * Fetched on each location request; it stays null until the first request, which
     * unRegisterLocationObserver checks.
     */
    private LocationManager mLocationMgr;

    private Context mContext;

    /**
     * Set by the listener when a fix arrives and read by the fallback task. If a fix comes at 30
     * s, the listener has already started the update, so at 120 s the task only resets this to
     * false. Without a fix, the task removes the listener and updates with the stored locations.
     */
    private boolean mIsLocationUpdate;

    /**
     * Consumed by updateLocation and reset to null after each update, so a later cycle without a
     * fix does not reuse an old position.
     */
    private Location currentLocation = null;

    /**
     * A call to processDataUpdate while this thread is still alive starts nothing.
     */
    private Thread mUpdateThread;

    private Thread mLoopThread;

    /**
     * One timer for the service's life, so each request's fallback task runs on the same thread.
     */
    private Timer mTimer;

    /**
     * Cleared in onDestroy so the loop thread ends after its next wake-up.
     */
    private boolean continueRunning = false;

    /**
     * Created during field initialisation, so it is bound to the looper of the thread constructing
     * the service. registerLocationObserver therefore runs there, and requestLocationUpdates
     * delivers callbacks on that looper.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    registerLocationObserver();
                    break;
                default:
                    break;
            }
        };
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        mContext = getApplicationContext();
        continueRunning = true;
        mTimer = new Timer();
        super.onCreate();
    }

    private void registerLocationObserver() {
        mLocationMgr = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (mLocationMgr != null) {
            // Zero minimum time and distance accept the first fix at once; the listener removes
            // itself after that fix.
            mLocationMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f,
                    mLocationListener);
            // If no location arrives in time, update with the stored location
            TimerTask nTimerTask = new TimerTask() {

                @Override
                public void run() {
                    if (mIsLocationUpdate) {
                        mIsLocationUpdate = false;
                    } else {
                        unRegisterLocationObserver();
                        processDataUpdate();
                    }
                }

            };
            // 120000 ms is two minutes.
            mTimer.schedule(nTimerTask, 120000L);
        } else {
            // With no location service, the update runs at once using only the stored locations.
            processDataUpdate();
        }
    }

    private void unRegisterLocationObserver() {
        if (mLocationMgr != null) {
            mLocationMgr.removeUpdates(mLocationListener);
        }
    }

    LocationListener mLocationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                currentLocation = location;
                mIsLocationUpdate = true;
            }
            // remove listener after we got location
            mLocationMgr.removeUpdates(this);
            processDataUpdate();
        }
    };

    private void processDataUpdate() {
        // Called from both the listener callback and the timer thread, and the liveness check
        // decides whether a new worker starts.
        if (mUpdateThread == null || !mUpdateThread.isAlive()) {
            mUpdateThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    updateLocation();
                    updateWeathers();
                    currentLocation = null;
                    Intent brodcastIntent = new Intent();
                    brodcastIntent.setAction("com.mitara.weather.update");
                    // Sent after every update, including when no locations are saved.
                    mContext.sendBroadcast(brodcastIntent);
                }
            });
            mUpdateThread.start();
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Repeated start requests while the loop is alive do not add a second loop.
        if (mLoopThread == null || !mLoopThread.isAlive()) {
            mLoopThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Request a location-driven refresh every 30 minutes
                    while (continueRunning) {
                        try {
                            // The first refresh is requested immediately, before the first sleep.
                            Message msg = mHandler.obtainMessage();
                            msg.what = 1;
                            mHandler.sendMessage(msg);
                            // 1800000 ms is 30 minutes. The interrupt from onDestroy ends the
                            // sleep here, and the loop condition is checked again.
                            Thread.sleep(1800000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            mLoopThread.start();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The interrupt wakes the loop thread, which then sees this and ends. A fallback task
        // still pending is dropped with the timer.
        continueRunning = false;
        if (mLoopThread != null) {
            mLoopThread.interrupt();
        }
        mTimer.cancel();
        unRegisterLocationObserver();
        super.onDestroy();
    }

    private void updateLocation() {
        // Without a fix, the stored current location is left unchanged.
        if (currentLocation != null) {
            CityDatabaseHelper cityHelper = CityDatabaseHelper
                    .getInstance(mContext);
            cityHelper.openDb();
            SinaCity city = cityHelper.getCityByLocation(currentLocation);
            cityHelper.closeDb();
            // When the fix maps to no known city, nothing is stored.
            if (city != null) {
                SmartisanLocation newCurrentLocation = new SmartisanLocation(city, true);
                LocationDBHelper helper = new LocationDBHelper(mContext);
                helper.updateCurrentLocation(newCurrentLocation);
            }
        }
    }

    private void notifyCurrentWeatherUpdate() {
        // Matches the provider's "current" sub-path, so observers of that URI re-query after the
        // current location's weather is written.
        Uri uriCurrent = Uri.parse("content://com.mitara.provider.weather/weather/current");
        getContentResolver().notifyChange(uriCurrent, null);
    }
    

    private void updateWeathers() {
        LocationDBHelper helper = new LocationDBHelper(mContext);
        ArrayList<SmartisanLocation> locations = helper.getAllLocations();
        // A null or empty list writes nothing and sends no change notification.
        if (locations != null && locations.size() > 0) {
            WeatherProviderDBHelper weatherDBHelper = new WeatherProviderDBHelper(mContext);
            for (SmartisanLocation location : locations) {
                Weather weatherNew = BusinessUtil.getWeatherData(mContext, location.locationKey);
                Weather weather = weatherDBHelper.queryWeatherByLocationKey(location.locationKey);
                // Inserts when no row exists for the key; otherwise it overwrites the existing row
                // with the fetched data.
                if (weather == null) {
                    weatherDBHelper.addWeather(weatherNew);
                } else {
                    weatherDBHelper.updateWeather(weatherNew);
                }
                // Notifies only after the current location's row has been written.
                if (location.currentLocationFlag == 1){
                    notifyCurrentWeatherUpdate();
                }
            }
        }
    }
}
