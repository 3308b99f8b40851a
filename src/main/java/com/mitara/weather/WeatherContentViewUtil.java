/*
 * Builds one weather page from a DrawItem and keeps it current. The constructor inflates the
 * layout, wires the add and delete buttons, and, for a real item, calls bindValues once.
 * bindValues fills the fixed texts and icons and keeps the TextViews that depend on the unit;
 * showTemperatures then rewrites only those views from the stored Celsius or Fahrenheit fields.
 * The unit switch goes through onCheckedChanged and CityWeather's mIsHandCheck flag. The scroll
 * methods only move the inner mContent view by translation, leaving the page itself where the
 * pager puts it.
 */
package com.mitara.weather;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.mitara.weather.bean.Forecast;
import com.mitara.weather.bean.TempHistory;
import com.mitara.weather.bean.Weather;
import com.mitara.weather.custom.DrawItem;
import com.mitara.weather.custom.WeatherResId;
import com.mitara.weather.util.ResMappingUtil;
import com.mitara.weather.util.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One pager page. It shows a DrawItem's stored weather, switches every shown temperature between
 * the stored Celsius and Fahrenheit values, and moves its content with the pager's swipe. The
 * placeholder page shows no values, only the add button.
 */
public class WeatherContentViewUtil implements CompoundButton.OnCheckedChangeListener {

    /**
     * Hidden on the placeholder page, where no listener is ever set on it.
     */
    public Switch switchCOrF;

    private CityWeather mContext;
    private DrawItem mItem;
    private View mView;
    private View mContent;
    private TextView mTemp;
    private TextView mRealFeel;
    private TextView mYesterday;
    /**
     * Set only by bindValues, so it stays null on the placeholder page.
     */
    private TempHistory mTempHistory;
    /**
     * mShownForecasts and mForecastTemps grow together: entry i of one belongs to entry i of the
     * other. Because empty slots are skipped, index i need not match the index in
     * weather.forecasts.
     */
    private ArrayList<Forecast> mShownForecasts = new ArrayList<Forecast>();
    private ArrayList<TextView> mForecastTemps = new ArrayList<TextView>();
    /**
     * The page width used to place the content during a swipe.
     */
    private int mWidth;

    public WeatherContentViewUtil(CityWeather context, DrawItem item) {
        mContext = context;
        mItem = item;
        mWidth = context.getResources().getInteger(R.integer.width);
        mView = LayoutInflater.from(context).inflate(R.layout.weather_content, null);
        mContent = mView.findViewById(R.id.page_content);
        switchCOrF = (Switch) mView.findViewById(R.id.switch_c_or_f);
        mView.findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This listener is set on every page. On the placeholder page mItem.weather is
                // null, because the boolean DrawItem constructor leaves it unset.
                mContext.addCity(mItem.weather);
            }
        });
        View buttonDelete = mView.findViewById(R.id.button_delete);
        // The placeholder page returns here, so mTemp, mRealFeel, mYesterday and mTempHistory stay
        // null and the switch gets no listener.
        if (item.isEmpty) {
            buttonDelete.setVisibility(View.GONE);
            switchCOrF.setVisibility(View.GONE);
            return;
        }
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.delCity(mItem.weather);
            }
        });
        // Must run before showTemperatures, which writes into the views that bindValues finds.
        bindValues(item.weather);
        // c_or_f: 1 = Celsius (the default), 0 = Fahrenheit. The listener is set after the first
        // check, so a new page doesn't store or spread it.
        boolean fahrenheit = mContext.mPreferences.getInt("c_or_f", 1) == 0;
        switchCOrF.setChecked(fahrenheit);
        showTemperatures(fahrenheit);
        switchCOrF.setOnCheckedChangeListener(this);
    }

    public View getView() {
        return mView;
    }

    private void bindValues(Weather weather) {
        ((TextView) mView.findViewById(R.id.city_name)).setText(mItem.locationData.locationName);
        mTemp = (TextView) mView.findViewById(R.id.temp);
        mRealFeel = (TextView) mView.findViewById(R.id.real_feel);
        mYesterday = (TextView) mView.findViewById(R.id.yesterday);

        // Sun times come only from the first forecast. With no forecasts, the sunrise row is
        // hidden and isNight reports day.
        String sunRiseAndSet = weather.forecasts.isEmpty() ? null : weather.forecasts.get(0).sunRiseAndSet;
        int[] sunTimes = parseSunTimes(sunRiseAndSet);
        WeatherResId resId = ResMappingUtil.getWeatherResId(weather.weatherCode);
        // A code with no entry in the mapping table leaves the layout's own icon and description.
        if (resId != null) {
            ((ImageView) mView.findViewById(R.id.weather_icon)).setImageResource(
                    resId.getIcon(isNight(weather.locationKey, sunTimes)));
            ((TextView) mView.findViewById(R.id.weather_description)).setText(resId.description);
        }
        ((TextView) mView.findViewById(R.id.humidity)).setText(
                mContext.getString(R.string.humidity, weather.relativeHumidity));

        String[] directions = mContext.getResources().getStringArray(R.array.wind_directions);
        int direction = Utility.parseInt(weather.windDirection);
        ((TextView) mView.findViewById(R.id.wind)).setText(
                directions[direction >= 0 && direction < directions.length ? direction : 0] + " "
                        + weather.getWindSpeedDesc());

        TextView aqi = (TextView) mView.findViewById(R.id.aqi);
        // A negative AQI means there is no value, so the row is hidden.
        if (weather.AQI >= 0) {
            aqi.setText(mContext.getString(R.string.aqi, weather.AQI));
        } else {
            aqi.setVisibility(View.GONE);
        }

        TextView sun = (TextView) mView.findViewById(R.id.sunrise_sunset);
        if (sunTimes != null) {
            sun.setText(mContext.getString(R.string.sunrise_sunset,
                    formatMinutes(sunTimes[0]), formatMinutes(sunTimes[1])));
        } else {
            sun.setVisibility(View.GONE);
        }

        mTempHistory = mContext.mWeatherProviderDBHelper.queryTempHistory(
                weather.locationKey, weather.lastUpdate, 0);
        // A history with a null locId means nothing was recorded; the row is hidden, although
        // showTemperatures still fills in its text.
        if (mTempHistory.getLocId() == null) {
            mYesterday.setVisibility(View.GONE);
        }

        // Stored weather always has five forecast slots; empty ones are not shown.
        LinearLayout forecasts = (LinearLayout) mView.findViewById(R.id.forecasts);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // i stays the slot index even when slots are skipped, so formatDate counts days from the
        // right slot.
        for (int i = 0; i < weather.forecasts.size() && i < 5; i++) {
            Forecast forecast = weather.forecasts.get(i);
            // A skipped slot adds nothing to either list, so the two lists stay aligned.
            if (TextUtils.isEmpty(forecast.date)) {
                continue;
            }
            View row = inflater.inflate(R.layout.forecast_item, forecasts, false);
            ((TextView) row.findViewById(R.id.forecast_date)).setText(formatDate(forecast.date, i));
            WeatherResId forecastResId = ResMappingUtil.getWeatherResId(forecast.forecastCode);
            if (forecastResId != null) {
                ((ImageView) row.findViewById(R.id.forecast_icon)).setImageResource(
                        forecastResId.getLittleIcon(false));
            }
            mShownForecasts.add(forecast);
            mForecastTemps.add((TextView) row.findViewById(R.id.forecast_temp));
            forecasts.addView(row);
        }
    }

    /**
     * "6:5|18:30" gives {365, 1110}, minutes of the day; anything else gives null.
     */
    private static int[] parseSunTimes(String sunRiseAndSet) {
        if (TextUtils.isEmpty(sunRiseAndSet)) {
            return null;
        }
        // The bar is escaped because split takes a regular expression, where a bare | means
        // alternation.
        String[] times = sunRiseAndSet.split("\\|");
        if (times.length != 2) {
            return null;
        }
        int[] minutes = new int[2];
        for (int i = 0; i < 2; i++) {
            String[] hourAndMinute = times[i].trim().split(":");
            if (hourAndMinute.length != 2) {
                return null;
            }
            // For example, "6:5" gives 6 × 60 + 5 = 365.
            minutes[i] = Utility.parseInt(hourAndMinute[0]) * 60 + Utility.parseInt(hourAndMinute[1]);
        }
        return minutes;
    }

    private static String formatMinutes(int minutes) {
        // For example, 365 gives "6:05" and 1110 gives "18:30".
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
    }

    /**
     * Night is before sunrise or from sunset on, in the city's own zone when the coordinate feed
     * gave one, else in the device's.
     */
    private boolean isNight(String locationKey, int[] sunTimes) {
        if (sunTimes == null) {
            return false;
        }
        // The zone map is stored under the location key; when there is no entry, the empty default
        // selects the device's zone.
        String zone = mContext.getSharedPreferences("weather_timezone_map", Context.MODE_PRIVATE)
                .getString(locationKey, "");
        Calendar now = TextUtils.isEmpty(zone) ? Calendar.getInstance()
                : Calendar.getInstance(TimeZone.getTimeZone(zone));
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // With {365, 1110}, 18:30 (1110) counts as night and 06:05 (365) as day.
        return minutes < sunTimes[0] || minutes >= sunTimes[1];
    }

    /**
     * The bureau gives every day its publish time (yyyyMMddHHmm), so day i is i days on from it;
     * the coordinate feed gives each day its own epoch seconds.
     */
    private static String formatDate(String date, int day) {
        Calendar calendar = Calendar.getInstance();
        try {
            // The 12-character form is the publish time, so day i adds i days to it; any other
            // string is read as epoch seconds.
            if (date.length() == 12) {
                calendar.setTime(new SimpleDateFormat("yyyyMMddHHmm", Locale.US).parse(date));
                calendar.add(Calendar.DAY_OF_MONTH, day);
            } else {
                calendar.setTimeInMillis(Long.parseLong(date) * 1000);
            }
        } catch (ParseException | NumberFormatException e) {
            // A date that does not parse gives an empty label, but the row is still shown.
            return "";
        }
        // Formatted in the device's zone, because the Calendar was created with the default zone.
        return new SimpleDateFormat("MM/dd EEE", Locale.US).format(calendar.getTime());
    }

    private void showTemperatures(boolean fahrenheit) {
        // Guards the placeholder page, whose temperature views were never looked up.
        if (mItem.isEmpty) {
            return;
        }
        Weather weather = mItem.weather;
        mTemp.setText(mContext.getString(R.string.temperature,
                fahrenheit ? weather.fahrenheitTemp : weather.temp));
        mRealFeel.setText(mContext.getString(R.string.real_feel,
                fahrenheit ? weather.realFeelFahrenheitTemp : weather.realFeelTemp));
        mYesterday.setText(mContext.getString(R.string.yesterday, String.valueOf(
                fahrenheit ? mTempHistory.getTempF() : mTempHistory.getTempC())));
        for (int i = 0; i < mShownForecasts.size(); i++) {
            Forecast forecast = mShownForecasts.get(i);
            mForecastTemps.get(i).setText(mContext.getString(R.string.low_high,
                    fahrenheit ? forecast.lowFahrenheitTemp : forecast.lowTemp,
                    fahrenheit ? forecast.highFahrenheitTemp : forecast.highTemp));
        }
    }

    public void changeValueForC2F() {
        // Shows Fahrenheit without storing the unit or touching the switch.
        showTemperatures(true);
    }

    public void changeValueForF2C() {
        showTemperatures(false);
    }

    /**
     * A change by hand stores the unit and spreads it to every page. setAllCheck checks the other
     * pages' switches, which call back here while mIsHandCheck is set, so they only show it.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The page is redrawn first, both for a change by hand and for one made through
        // setAllCheck.
        showTemperatures(isChecked);
        if (!mContext.mIsHandCheck) {
            mContext.mIsHandCheck = true;
            // commit writes the preference synchronously, before the other pages are switched.
            mContext.mPreferences.edit().putInt("c_or_f", isChecked ? 0 : 1).commit();
            mContext.setAllCheck(isChecked, this);
            // Cleared again, so the next change by hand is treated as a new one.
            mContext.mIsHandCheck = false;
        }
    }

    /**
     * dir 1: this page comes in from the right; -1: from the left. Its content starts half a page
     * behind and catches up with the swipe.
     */
    public void prepareScrollPosition(int dir) {
        // Stops a running onFling animation, which would otherwise keep moving the content away
        // from the new start.
        mContent.animate().cancel();
        // With a width of 1080, dir 1 gives +540 and dir -1 gives -540.
        mContent.setTranslationX(dir * mWidth / 2f);
    }

    /**
     * This and onScrollLeft are first called half way through the swipe, where prepareScrollPosition
     * put the content, and bring it to its place as the swipe ends.
     */
    public void onScrollRight(int positionOffsetPixels) {
        // With a width of 1080, an offset of 540 gives 540, matching prepareScrollPosition(1); an
        // offset of 1080 gives 0.
        mContent.setTranslationX(mWidth - positionOffsetPixels);
    }

    public void onScrollLeft(int positionOffsetPixels) {
        // An offset of 540 gives -540, matching prepareScrollPosition(-1); the content reaches 0
        // as the offset reaches 0.
        mContent.setTranslationX(-positionOffsetPixels);
    }

    /**
     * The page settles, so its content slides the rest of the way to its place.
     */
    public void onFling(int positionOffsetPixels) {
        // Animates from wherever the swipe left the content back to 0; a later
        // prepareScrollPosition cancels this.
        mContent.animate().translationX(0);
    }

    public void resetPage1() {
        mContent.animate().cancel();
        // Snaps the content to 0 at once, without animating.
        mContent.setTranslationX(0);
    }
}
