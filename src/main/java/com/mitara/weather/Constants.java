/*
 * Request code that CityWeather.onActivityResult matches for the location-settings result.
 */
package com.mitara.weather;

public class Constants {
    public static int REQUEST_CODE_LOCATION_SETTING = 10;
}
