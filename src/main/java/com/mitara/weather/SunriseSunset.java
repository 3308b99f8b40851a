/*
 * Computes one day's sunrise and sunset at a given latitude and longitude. The constructor finds
 * the local day of the year and runs localHour twice, once for rising and once for setting.
 * localHour works in degrees through the sin and cos helpers and wraps angles and hours with
 * normalize. The four getters split each fractional hour into whole hours and whole minutes.
 */
package com.mitara.weather;

import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Sunrise and sunset of one day at one place by the standard solar formula (official zenith
 * 90.833°), in local hours of the given offset. Where the sun neither rises nor sets that day, the
 * hour angle is held at its limit.
 */
public class SunriseSunset {
    private static final double ZENITH = 90.833;

    private double mSunrise;
    private double mSunset;

    public SunriseSunset(double latitude, double longitude, Date date, double offsetHours) {
        // The day of the year at the place, not on the device.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Shifting the instant by the offset and reading it on a UTC calendar gives the local
        // date. For example, 23:00 UTC with offset +8 reads as 07:00 on the next day, so the next
        // day's number is used.
        calendar.setTimeInMillis(date.getTime() + (long) (offsetHours * DateUtils.HOUR_IN_MILLIS));
        int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        mSunrise = localHour(latitude, longitude, dayOfYear, offsetHours, true);
        mSunset = localHour(latitude, longitude, dayOfYear, offsetHours, false);
    }

    private static double localHour(double latitude, double longitude, int dayOfYear,
                                    double offsetHours, boolean rising) {
        // Longitude in hours, 15 degrees per hour; 120°E gives 8.
        double lngHour = longitude / 15;
        // An approximate time of the event in days, taking 06:00 local mean time for rising and
        // 18:00 for setting, corrected by the longitude.
        double t = dayOfYear + ((rising ? 6 : 18) - lngHour) / 24;
        // the sun's mean anomaly, true longitude and right ascension
        double m = 0.9856 * t - 3.289;
        double l = normalize(m + 1.916 * sin(m) + 0.020 * sin(2 * m) + 282.634, 360);
        // atan only returns angles between -90 and 90 degrees, so this result can lie in a
        // different quadrant from the true longitude l.
        double ra = normalize(Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(l)))), 360);
        // Moves the right ascension into the same quadrant as l, then converts it to hours. For
        // example, with l = 200 the atan gives about 18.5; adding 180 - 0 gives 198.5, which is
        // about 13.23 hours.
        ra = (ra + Math.floor(l / 90) * 90 - Math.floor(ra / 90) * 90) / 15;
        // the sun's declination and local hour angle
        double sinDec = 0.39782 * sin(l);
        double cosDec = Math.cos(Math.asin(sinDec));
        double cosH = (cos(ZENITH) - sinDec * sin(latitude)) / (cosDec * cos(latitude));
        // At either limit the rising and setting hour angles become equal modulo 360, so sunrise
        // and sunset come out at nearly the same hour.
        cosH = Math.max(-1, Math.min(1, cosH));
        double h = Math.toDegrees(Math.acos(cosH));
        if (rising) {
            // Rising uses the morning side of the hour angle.
            h = 360 - h;
        }
        double localMeanTime = h / 15 + ra - 0.06571 * t - 6.622;
        // Subtracting lngHour gives UTC; adding the offset gives local time. The result is wrapped
        // into [0, 24).
        return normalize(localMeanTime - lngHour + offsetHours, 24);
    }

    private static double sin(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    private static double cos(double degrees) {
        return Math.cos(Math.toRadians(degrees));
    }

    private static double normalize(double value, double range) {
        // A true modulo that also handles negative values: normalize(-30, 360) = (-30 + 360) % 360
        // = 330.
        return ((value % range) + range) % range;
    }

    public int getSunriseHour() {
        // Truncates the hour, so 18.758 gives 18.
        return (int) mSunrise;
    }

    public int getSunriseMin() {
        // Truncates the fraction, so 18.758 gives 0.758 × 60 = 45.48, which becomes 45.
        return (int) ((mSunrise - (int) mSunrise) * 60);
    }

    public int getSunsetHour() {
        return (int) mSunset;
    }

    public int getSunsetMin() {
        return (int) ((mSunset - (int) mSunset) * 60);
    }
}
