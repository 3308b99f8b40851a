/*
 * Gets one network-based location fix and shares it through static fields and a shared monitor
 * that other threads can wait on. start() checks the cached fix, the provider setting and the
 * active network, then either requests updates, turns the provider on and requests, or asks the
 * user to open wireless settings. When the listener gets a fix, it stores the fix, raises the
 * flag, wakes every thread waiting on lock, and unregisters itself. processResutl runs the same
 * checks again.
 */
package com.mitara.weather.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.mitara.weather.CityWeather;
import com.mitara.weather.Constants;
import com.mitara.weather.R;

public class LocationUtil {
    public String mLocationProvider = LocationManager.NETWORK_PROVIDER;
    public static double mLatitude;
    public static double mLongitude;
    public static boolean mIsUpdated;
    public LocationManager mLocationMgr;
    /**
     * Static, so it outlives any single instance; once it is set, start() makes no new request and
     * only signals waiters.
     */
    public static Location recentlocation = null;
    /**
     * Waiters must synchronize on this object; both the listener and start() call notifyAll on it
     * after setting mIsUpdated.
     */
    public static Object lock = new Object();
    public CityWeather mContext;
    /**
     * Resets the static flag and coordinates for every instance, but keeps recentlocation.
     */
    public LocationUtil(CityWeather context) {
        mContext = context;
        mLatitude = 0;
        mLongitude = 0;
        mIsUpdated = false;
        mLocationMgr = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public void start(){
        if (null == recentlocation) {
            boolean enabled = Settings.Secure.isLocationProviderEnabled(mContext.getContentResolver(), LocationManager.NETWORK_PROVIDER);
            if (enabled) {
                if (Utility.isNetWorkEnable(mContext)) {
                    // A minimum time and distance of 0 ask for every update the provider sends;
                    // the listener removes itself after the first one.
                    mLocationMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.network_dialog_title).setMessage(R.string.network_dialog_content)
                            .setNegativeButton(R.string.no, null)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                    // The activity receives the result under
                                    // REQUEST_CODE_LOCATION_SETTING.
                                    mContext.startActivityForResult(intent, Constants.REQUEST_CODE_LOCATION_SETTING);
                                }
                            }).create().show();
                }
            } else {
                // Turns the provider on directly instead of asking the user, then requests updates
                // right away.
                Settings.Secure.setLocationProviderEnabled(mContext.getContentResolver(), LocationManager.NETWORK_PROVIDER, true);
                mContext.mLocationProviderDiloagShowing = true;
                mLocationMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
            }
        } else {
            // a location is already known: wake up anyone waiting on it
            synchronized (lock) {
                mIsUpdated = true;
                lock.notifyAll();
            }
        }
    }

    public void close(){
        if (null != mLocationProvider) {
            mLocationMgr.removeUpdates(mLocationListener);
        }
    }

    public void processResutl(){
        start();
    }

    private LocationListener mLocationListener = new LocationListener() {
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onLocationChanged(Location location) {
            // The fix is stored before the flag is set and waiters are woken, so a woken thread
            // can read it.
            recentlocation = location;
            mIsUpdated = true;
            synchronized (lock) {
                lock.notifyAll();
            }
            close();
            return;
        }
    };
}
