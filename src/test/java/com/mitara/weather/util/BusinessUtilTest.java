/*
 * Calls BusinessUtil.getWeatherData against the feed server for two kinds of city id. Numeric ids
 * are answered by the area feed (observation, five-day forecast and air); letter ids are answered
 * by point through the coordinate feed. The checks cover unit conversion, feels-like values,
 * humidity, the AQI fallback, forecast days, sun times, and null for ids the feeds can't answer.
 */
package com.mitara.weather.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mitara.weather.TestSupport;
import com.mitara.weather.bean.Forecast;
import com.mitara.weather.bean.Weather;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class BusinessUtilTest {
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void bureauIdGivesBothUnitsRealFeelAqiAndFiveDays() {
        Weather weather = BusinessUtil.getWeatherData(mContext, "101010100");
        // 3 °C is 37.4 °F, stored as "37"; temperatures are kept as strings.
        assertEquals("3", weather.temp);
        assertEquals("37", weather.fahrenheitTemp);
        // T 3, humidity 28, force 3 (4.4 m/s)
        assertEquals("-3", weather.realFeelTemp);
        assertEquals("26", weather.realFeelFahrenheitTemp);
        // The feed sends humidity as a bare number; the percent sign is added by the app.
        assertEquals("28%", weather.relativeHumidity);
        assertEquals(85, weather.AQI);
        // Five forecast days, today first.
        assertEquals(5, weather.forecasts.size());
        Forecast today = weather.forecasts.get(0);
        assertEquals("42", today.highFahrenheitTemp);
        assertEquals("23", today.lowFahrenheitTemp);
        // Sunrise and sunset arrive from the area feed already in this form and are passed
        // through.
        assertEquals("7:30|16:52", today.sunRiseAndSet);
    }

    @Test
    @Config(qualifiers = "de")
    public void commaDecimalLocaleGivesTheSameFahrenheit() {
        Weather weather = BusinessUtil.getWeatherData(mContext, "101010100");
        assertEquals("37", weather.fahrenheitTemp);
        assertEquals("42", weather.forecasts.get(0).highFahrenheitTemp);
    }

    @Test
    public void bureauIdWithoutAirAnswerGivesAqiMinusOne() {
        // This station has no air data, so the air request gets a 404; AQI falls back to -1 while
        // the rest, such as humidity, still loads.
        Weather weather = BusinessUtil.getWeatherData(mContext, "101210101");
        assertEquals(-1, weather.AQI);
        assertEquals("82%", weather.relativeHumidity);
    }

    @Test
    public void coordinateIdGivesMappedCodesAndComputedSunTimes() {
        // The coordinate feed gives no AQI and no sun times, so AQI is -1 and sunrise and sunset
        // are worked out from the place.
        Weather weather = BusinessUtil.getWeatherData(mContext, "UKXX0085");
        assertEquals(-1, weather.AQI);
        // Condition and wind come back as the app's codes, not the feed's text.
        assertEquals("02", weather.weatherCode);
        assertEquals("5", weather.windDirection);
        assertEquals("08", weather.forecasts.get(0).forecastCode);
        assertEquals("45", weather.fahrenheitTemp);
        // A zero offset, as London has in winter, can't show whether the zone was applied; Tokyo's
        // +9 hours can.
        assertSunTimesAt(weather, "Europe/London", -0.1278);
        assertSunTimesAt(BusinessUtil.getWeatherData(mContext, "JAXX0085"), "Asia/Tokyo", 139.6503);
        // The zone reported for the point is stored under the city id in the weather_timezone_map
        // preferences.
        assertEquals("Europe/London", mContext.getSharedPreferences("weather_timezone_map",
                Context.MODE_PRIVATE).getString("UKXX0085", ""));
    }

    /**
     * Holds on any date: sunrise comes before sunset, the day is 7 to 17 hours long, and their
     * midpoint less the zone's offset now is the solar noon of the longitude, within 20 minutes
     * (the equation of time moves it by up to 17). Tokyo's offset is never zero.
     */
    private static void assertSunTimesAt(Weather weather, String zone, double longitude) {
        String text = weather.forecasts.get(0).sunRiseAndSet;
        // Splitting "7:30|16:52" on | and : gives 7, 30, 16 and 52, so sunrise is 450 and sunset
        // 1012 minutes after midnight.
        String[] parts = text.split("[|:]");
        int sunrise = Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
        int sunset = Integer.parseInt(parts[2]) * 60 + Integer.parseInt(parts[3]);
        assertTrue(text, sunrise < sunset);
        assertTrue(text, sunset - sunrise >= 7 * 60 && sunset - sunrise <= 17 * 60);
        // The offset in minutes at the current instant, matching today's sun times; Tokyo's is
        // 540.
        int offset = TimeZone.getTimeZone(zone).getOffset(System.currentTimeMillis()) / 60000;
        double noonUtc = (sunrise + sunset) / 2.0 - offset;
        // The sun crosses a meridian 4 minutes later for each degree west, so solar noon in UTC is
        // 720 − 4 × longitude minutes: 720.5 for London and about 161 for Tokyo.
        assertEquals(text, 12 * 60 - longitude * 4, noonUtc, 20);
    }

    @Test
    public void unknownAreaOrPointGivesNull() {
        // The feed doesn't know this area id and answers 404.
        assertNull(BusinessUtil.getWeatherData(mContext, "101999999"));
        // New York is in raw/city, but no station stands near it.
        assertNull(BusinessUtil.getWeatherData(mContext, "USNY0996"));
        // An id with no city behind it also gives null.
        assertNull(BusinessUtil.getWeatherData(mContext, "NOWHERE"));
    }
}
