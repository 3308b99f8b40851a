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
        assertEquals("3", weather.temp);
        assertEquals("37", weather.fahrenheitTemp);
        // T 3, humidity 28, force 3 (4.4 m/s)
        assertEquals("-3", weather.realFeelTemp);
        assertEquals("26", weather.realFeelFahrenheitTemp);
        assertEquals("28%", weather.relativeHumidity);
        assertEquals(85, weather.AQI);
        assertEquals(5, weather.forecasts.size());
        Forecast today = weather.forecasts.get(0);
        assertEquals("42", today.highFahrenheitTemp);
        assertEquals("23", today.lowFahrenheitTemp);
        assertEquals("7:30|16:52", today.sunRiseAndSet);
    }

    @Test
    public void bureauIdWithoutAirAnswerGivesAqiMinusOne() {
        Weather weather = BusinessUtil.getWeatherData(mContext, "101210101");
        assertEquals(-1, weather.AQI);
        assertEquals("82%", weather.relativeHumidity);
    }

    @Test
    public void coordinateIdGivesMappedCodesAndComputedSunTimes() {
        Weather weather = BusinessUtil.getWeatherData(mContext, "UKXX0085");
        assertEquals(-1, weather.AQI);
        assertEquals("02", weather.weatherCode);
        assertEquals("5", weather.windDirection);
        assertEquals("08", weather.forecasts.get(0).forecastCode);
        assertEquals("45", weather.fahrenheitTemp);
        // London in December: sunrise about 8:00, sunset about 15:50
        String[] times = weather.forecasts.get(0).sunRiseAndSet.split("\\|");
        int sunrise = Integer.parseInt(times[0].split(":")[0]);
        int sunset = Integer.parseInt(times[1].split(":")[0]);
        assertTrue(weather.forecasts.get(0).sunRiseAndSet, sunrise >= 7 && sunrise <= 8);
        assertTrue(weather.forecasts.get(0).sunRiseAndSet, sunset >= 15 && sunset <= 16);
        assertEquals("Europe/London", mContext.getSharedPreferences("weather_timezone_map",
                Context.MODE_PRIVATE).getString("UKXX0085", ""));
    }

    @Test
    public void unknownAreaOrPointGivesNull() {
        assertNull(BusinessUtil.getWeatherData(mContext, "101999999"));
        // New York is in raw/city, but no station stands near it.
        assertNull(BusinessUtil.getWeatherData(mContext, "USNY0996"));
        assertNull(BusinessUtil.getWeatherData(mContext, "NOWHERE"));
    }
}
