/*
 * Keeps the single Application instance in a static field, set in onCreate; getInstance returns
 * null until onCreate has run.
 */
package com.mitara.weather;

import android.app.Application;

/**
 * Keeps the running application, so code without a context (Weather, ResMappingUtil) can read
 * resources.
 */
public class WeatherApp extends Application {

    private static WeatherApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static WeatherApp getInstance() {
        return instance;
    }
}
