/*
 * Static lookup tables filled once when the class loads. The coordinate feed's icon name goes
 * through getGroundWeatherCode to a two-digit code. getWeatherResId turns that code into icons and
 * a description, and getWindSpeed turns a force level into a speed. getWindSpeedDesc reads the
 * unit string through WeatherApp, so it needs the application to have run onCreate.
 */
package com.mitara.weather.util;

import com.mitara.weather.R;
import com.mitara.weather.WeatherApp;
import com.mitara.weather.custom.WeatherResId;

import java.util.HashMap;

/**
 * Maps feed values to what a page shows: wind force levels to speeds, the coordinate feed's icon
 * names to the bureau's two-digit condition codes, and those codes to icons and descriptions.
 */
public class ResMappingUtil {
    /**
     * Middle of each wind force level's range in m/s, levels 0 to 12.
     */
    private static final double[] WIND_SPEEDS = {0.1, 0.9, 2.5, 4.4, 6.7, 9.4, 12.3, 15.5, 18.9,
            22.6, 26.5, 30.6, 34.8};

    /**
     * The first entry of each row is the bureau code for the icon names after it.
     */
    private static final String[][] GROUND_CODES = {
            {"00", "clear", "sunny"},
            {"01", "mostlysunny", "partlysunny", "partlycloudy", "mostlycloudy"},
            {"02", "cloudy"},
            {"03", "chancerain"},
            {"04", "chancetstorms", "tstorms"},
            {"06", "chancesleet", "sleet"},
            {"08", "rain"},
            {"13", "chanceflurries", "flurries"},
            {"15", "chancesnow", "snow"},
            {"18", "fog"},
            {"53", "hazy"},
    };

    /**
     * Filled only by the static block below and never changed after that.
     */
    private static final HashMap<String, WeatherResId> WEATHER_RES_IDS =
            new HashMap<String, WeatherResId>();

    static {
        put("00", R.drawable.weather_sunny, R.drawable.weather_sunny_night, R.string.weather_sunny);
        put("01", R.drawable.weather_cloudy, R.drawable.weather_cloudy_night, R.string.weather_cloudy);
        // Only "00" and "01" have night pictures; every other code passes 0 in that slot.
        put("02", R.drawable.weather_overcast, 0, R.string.weather_overcast);
        put("03", R.drawable.weather_rain, 0, R.string.weather_shower);
        put("04", R.drawable.weather_thunder, 0, R.string.weather_thundershower);
        put("05", R.drawable.weather_thunder, 0, R.string.weather_thundershower_hail);
        put("06", R.drawable.weather_sleet, 0, R.string.weather_sleet);
        put("07", R.drawable.weather_rain, 0, R.string.weather_light_rain);
        put("08", R.drawable.weather_rain, 0, R.string.weather_moderate_rain);
        put("09", R.drawable.weather_rain, 0, R.string.weather_heavy_rain);
        put("10", R.drawable.weather_rain, 0, R.string.weather_storm);
        put("11", R.drawable.weather_rain, 0, R.string.weather_heavy_storm);
        put("12", R.drawable.weather_rain, 0, R.string.weather_severe_storm);
        put("13", R.drawable.weather_snow, 0, R.string.weather_snow_flurry);
        put("14", R.drawable.weather_snow, 0, R.string.weather_light_snow);
        put("15", R.drawable.weather_snow, 0, R.string.weather_moderate_snow);
        put("16", R.drawable.weather_snow, 0, R.string.weather_heavy_snow);
        put("17", R.drawable.weather_snow, 0, R.string.weather_snowstorm);
        put("18", R.drawable.weather_fog, 0, R.string.weather_fog);
        put("19", R.drawable.weather_sleet, 0, R.string.weather_ice_rain);
        put("20", R.drawable.weather_sand, 0, R.string.weather_duststorm);
        put("21", R.drawable.weather_rain, 0, R.string.weather_light_to_moderate_rain);
        put("22", R.drawable.weather_rain, 0, R.string.weather_moderate_to_heavy_rain);
        put("23", R.drawable.weather_rain, 0, R.string.weather_heavy_rain_to_storm);
        put("24", R.drawable.weather_rain, 0, R.string.weather_storm_to_heavy_storm);
        put("25", R.drawable.weather_rain, 0, R.string.weather_heavy_to_severe_storm);
        put("26", R.drawable.weather_snow, 0, R.string.weather_light_to_moderate_snow);
        put("27", R.drawable.weather_snow, 0, R.string.weather_moderate_to_heavy_snow);
        put("28", R.drawable.weather_snow, 0, R.string.weather_heavy_snow_to_snowstorm);
        put("29", R.drawable.weather_sand, 0, R.string.weather_dust);
        put("30", R.drawable.weather_sand, 0, R.string.weather_sand);
        put("31", R.drawable.weather_sand, 0, R.string.weather_sandstorm);
        put("53", R.drawable.weather_haze, 0, R.string.weather_haze);
    }

    /**
     * The small icons are the same pictures as the large ones.
     */
    private static void put(String code, int icon, int iconNight, int description) {
        // The same picture fills both the large and the small icon slots, for day and for night.
        WEATHER_RES_IDS.put(code, new WeatherResId(icon, iconNight, icon, iconNight, description));
    }

    /**
     * Levels below 0 count as 0 and levels above 12 as 12.
     */
    public static double getWindSpeed(int level) {
        // Level 5 gives 9.4, level 20 gives 34.8 and level -3 gives 0.1.
        return WIND_SPEEDS[Math.max(0, Math.min(level, WIND_SPEEDS.length - 1))];
    }

    /**
     * The level's speed followed by the unit, the way other sources show their speeds.
     */
    public static String getWindSpeedDesc(int level) {
        // The double is written out by string concatenation, so level 5 gives "9.4" followed by
        // the unit text.
        return getWindSpeed(level) + WeatherApp.getInstance().getString(R.string.wind_speed_unit);
    }

    /**
     * Night icon names ("nt_clear") map like day ones. A null name gives null, an unknown name
     * "99", the bureau's code for no data.
     */
    public static String getGroundWeatherCode(String icon) {
        if (icon == null) {
            return null;
        }
        // For example, "nt_cloudy" becomes "cloudy" and maps to "02".
        String name = icon.startsWith("nt_") ? icon.substring(3) : icon;
        for (String[] row : GROUND_CODES) {
            for (int i = 1; i < row.length; i++) {
                // The match ignores case, so "Rain" also gives "08".
                if (row[i].equalsIgnoreCase(name)) {
                    return row[0];
                }
            }
        }
        return "99";
    }

    /**
     * Returns null for a code with no icon, such as "99".
     */
    public static WeatherResId getWeatherResId(String code) {
        // Any code not put in the static block, "99" or "32" for example, gives null.
        return code == null ? null : WEATHER_RES_IDS.get(code);
    }
}
