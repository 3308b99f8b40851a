/*
 * Background worker that waits for a first location fix, maps it to a city, stores that city as
 * the current location, downloads and saves its weather, and then sends message 22 so CityWeather
 * rebuilds its pages. It shares LocationUtil.lock, mIsUpdated and recentlocation with
 * LocationUtil. If mIsUpdated is never set and the lock is never notified, the thread stays
 * blocked.
 */
package com.mitara.weather;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.mitara.weather.bean.SinaCity;
import com.mitara.weather.bean.SmartisanLocation;
import com.mitara.weather.bean.Weather;
import com.mitara.weather.helper.CityDatabaseHelper;
import com.mitara.weather.helper.LocationDBHelper;
import com.mitara.weather.helper.WeatherProviderDBHelper;
import com.mitara.weather.util.BusinessUtil;
import com.mitara.weather.util.LocationUtil;

public class CurrentWeatherFetchThread extends Thread {

    private Handler mHandle;
    private Context mContext;

    CurrentWeatherFetchThread(Context context, Handler handle) {
        mHandle = handle;
        mContext = context;
    }

    @Override
    public void run() {
        // no location known yet: wait until the location has been updated.
        if (LocationUtil.recentlocation == null) {
            synchronized (LocationUtil.lock) {
                // The loop re-checks the flag after each wake-up. An interrupt is only logged, and
                // the thread keeps waiting.
                while (!(LocationUtil.mIsUpdated)) {
                    try {
                        LocationUtil.lock.wait();
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }

        // recentlocation can still be null after the update, and in that case nothing is stored or
        // sent.
        if (LocationUtil.recentlocation != null) {
            CityDatabaseHelper cityHelper = CityDatabaseHelper.getInstance(mContext);
            // The city database is opened only for this single lookup and closed right after it.
            cityHelper.openDb();
            SinaCity currentCity = cityHelper.getCityByLocation(LocationUtil.recentlocation);
            cityHelper.closeDb();
            if (currentCity != null) {
                // current weather by location.
                SmartisanLocation newCurrentLocation = new SmartisanLocation(currentCity, true);
                LocationDBHelper helper = new LocationDBHelper(mContext);
                boolean success = helper.updateCurrentLocation(newCurrentLocation);

                // Weather is downloaded and saved only if the current-location row was written
                // successfully.
                if (success) {
                    WeatherProviderDBHelper weatherHelper = new WeatherProviderDBHelper(mContext);
                    Weather currentWeather = weatherHelper.queryWeatherByLocationKey(
                            newCurrentLocation.locationKey);
                    Weather weatherData = BusinessUtil.getWeatherData(mContext,
                            newCurrentLocation.locationKey);
                    // Inserts a weather row when this location has none yet, and updates the
                    // existing row otherwise.
                    if (currentWeather == null) {
                        weatherHelper.addWeather(weatherData);
                    } else {
                        weatherHelper.updateWeather(weatherData);
                    }
                }

                // Sent whenever a city was found, even if the write failed, so the UI reloads from
                // the database.
                Message msg = new Message();
                msg.what = 22;
                mHandle.sendMessage(msg);
            }
        }
    }
}
