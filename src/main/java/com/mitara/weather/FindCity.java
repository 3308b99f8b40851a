/*
 * Lets the user search a city database as they type and pick a city, then returns a result code to
 * the calling activity. onCreate reads the caller's Weather and city count and a stored
 * preference, then calls findView and initResource. After each edit, the search field's watcher
 * queries the city database and refills the `citys` list in place; the adapter shows that list and
 * also handles row taps. A tap returns one of three results. Code 14 switches to the current
 * location. Code 12 returns the key of a location that is already stored. Code 11 is sent after a
 * background thread fetches weather and stores the new location and its weather.
 */
package com.mitara.weather;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitara.weather.bean.SinaCity;
import com.mitara.weather.bean.SmartisanLocation;
import com.mitara.weather.bean.Weather;
import com.mitara.weather.helper.CityDatabaseHelper;
import com.mitara.weather.helper.LocationDBHelper;
import com.mitara.weather.helper.WeatherDatabaseHelper;
import com.mitara.weather.helper.WeatherProviderDBHelper;
import com.mitara.weather.util.BusinessUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is also the click listener for the cancel button, the clear-text button and the
 * optional list header; onClick tells the header apart by its fixed id 123456789.
 */
public class FindCity extends Activity implements View.OnClickListener {
    private LocationAdapter adapter;
    /**
     * The adapter is built on this same list object, so searches clear and refill it and then call
     * notifyDataSetChanged; assigning a new list here would leave the adapter showing the old one.
     */
    private ArrayList<SinaCity> citys = new ArrayList<>();
    private ListView lv;
    private EditText mEdText;
    private Button buttonCancel;
    private CityDatabaseHelper mCityDbHelper;
    private WeatherDatabaseHelper mWeatherDbHelper;
    private TextView mTextViewSearchResult;
    /**
     * Set by showDialog; dismissDialog dereferences it, so it must be called only after
     * showDialog.
     */
    private DialogFragment mDialogFragment;
    private Context mContext;
    private ImageButton mButtonClearText;
    /**
     * Taken from the "Weather" extra and may be null; its locationKey places a newly added
     * location after it and is sent back as "previousLocationkey".
     */
    private Weather currentPagerWeather;
    /**
     * Defaults to 0 when the extra is missing; at 20 or more, both the header and the row taps
     * refuse to add a city and show a toast.
     */
    private int mCityCount;
    private SharedPreferences preferences;
    /**
     * When false, findView adds a header at list position 0, so onItemClick shifts every row
     * position down by one.
     */
    private boolean mUseCurrentLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        this.currentPagerWeather = (Weather) getIntent().getSerializableExtra("Weather");
        mCityCount = getIntent().getIntExtra("cityCount", 0);
        preferences = this.getSharedPreferences("weather_preference", MODE_PRIVATE);
        // Defaults to true when the preference has never been written, so no header is shown in
        // that case.
        mUseCurrentLocation = preferences.getBoolean("use_current_weather", true);
        setContentView(R.layout.activity_add_city);
        initCityDb();
        initWeatherDb();
        findView();
        initResource();
    }

    @Override
    protected void onStart() {
        super.onStart();
        final Timer timer = new Timer();
        // Bring up the soft keyboard shortly after the screen appears.
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager =
                        (InputMethodManager) mEdText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(mEdText, 0);
                // The one task is done, so the timer's thread can end.
                timer.cancel();
            }
        }, 500);
    }

    private void findView() {
        lv = (ListView) findViewById(R.id.lvid);
        mEdText = (EditText) findViewById(R.id.edtxt);
        buttonCancel = (Button) findViewById(R.id.button_cancle);
        mTextViewSearchResult = (TextView) findViewById(R.id.textview_no_search_data);
        mButtonClearText = (ImageButton) findViewById(R.id.button_clear_text);
        adapter = new LocationAdapter(this, citys);
        if (!mUseCurrentLocation) {
            View headerView = getLayoutInflater().inflate(R.layout.headview_list, null);
            // This id is the case onClick matches to recognise a header tap.
            headerView.setId(123456789);
            headerView.setOnClickListener(this);
            lv.addHeaderView(headerView);
        }
        lv.setAdapter(adapter);
        // Row clicks go to the adapter; the positions it receives count the header when one is
        // present.
        lv.setOnItemClickListener(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_cancle:
                mEdText.setText("");
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEdText.getWindowToken(), 0);
                finish();
                break;
            case 123456789:
                // Below the limit, the preference is set back to true, the result code is 14, and
                // the screen closes.
                if (mCityCount >= 20) {
                    showToast(getResources().getString(R.string.city_count_over_limit), true);
                } else {
                    // commit writes synchronously, so the value is stored before finish runs.
                    preferences.edit().putBoolean("use_current_weather", true).commit();
                    setResult(14);
                    finish();
                }
                break;
            case R.id.button_clear_text:
                mEdText.setText("");
                break;
        }
    }

    public void initCityDb() {
        mCityDbHelper = CityDatabaseHelper.getInstance(mContext);
    }

    public void initWeatherDb() {
        // Opened here and closed in onDestroy, so it stays open for the whole life of the
        // activity.
        mWeatherDbHelper = new WeatherDatabaseHelper(this);
        mWeatherDbHelper.openDb();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWeatherDbHelper != null) {
            mWeatherDbHelper.closeDb();
        }
    }

    public void initResource() {
        buttonCancel.setOnClickListener(this);
        mButtonClearText.setOnClickListener(this);

        mEdText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button's visibility is decided before '%' and spaces are stripped, so
                // typing only "%" shows the button but runs no query.
                String keyword = mEdText.getText().toString();
                if (!TextUtils.isEmpty(keyword)) {
                    mButtonClearText.setVisibility(View.VISIBLE);
                } else {
                    mButtonClearText.setVisibility(View.GONE);
                }
                // Percent signs are removed and surrounding spaces trimmed before the keyword is
                // classified and queried.
                keyword = keyword.replaceAll("%", "").trim();
                boolean isAllHanziChars = false;
                boolean isAllEngChars = false;
                int numofHanzi = 0;
                int numofEng = 0;
                char[] chars = keyword.toCharArray();
                int iNumofChars = chars.length;
                // Characters from 0x4E00 to 0x9FA5 count as Hanzi and every other character,
                // including digits and inner spaces, counts as Eng. For example, "北京" gives 2 of 2
                // Hanzi and is queried in Chinese, and "bj" gives 2 of 2 Eng. "北j" fits neither
                // type, so the cursor stays null and the no-result text appears.
                for (int i = 0; i < iNumofChars; i++) {
                    int unicode = chars[i];
                    if (unicode >= 0x4E00 && unicode <= 0x9FA5)
                        numofHanzi++;
                    else
                        numofEng++;
                }
                // An empty keyword makes both flags true, but the empty check below skips querying
                // in that case.
                if (numofHanzi == iNumofChars)
                    isAllHanziChars = true;
                if (numofEng == iNumofChars)
                    isAllEngChars = true;
                mTextViewSearchResult.setVisibility(View.GONE);
                if (!keyword.contentEquals("")) {
                    Cursor cursor = null;
                    // The city database is opened and closed again on every edit of the field.
                    mCityDbHelper.openDb();
                    if (isAllEngChars)
                        cursor = mCityDbHelper.queryCitybyEng(keyword);
                    if (isAllHanziChars)
                        cursor = mCityDbHelper.queryCitybyChinese(keyword);
                    // A null or empty cursor shows the no-result text and empties the list, so old
                    // matches never stay on screen.
                    if (null != cursor && cursor.getCount() > 0) {
                        // Clearing before refilling keeps rows from an earlier keyword out of the
                        // list.
                        citys.clear();
                        while (cursor.moveToNext()) {
                            SinaCity city = CityDatabaseHelper.creatCityFromCursor(cursor);
                            if (city != null)
                                citys.add(city);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        mTextViewSearchResult.setVisibility(View.VISIBLE);
                        citys.clear();
                        adapter.notifyDataSetChanged();
                    }
                    if (null != cursor) {
                        cursor.close();
                    }
                    mCityDbHelper.closeDb();
                } else {
                    citys.clear();
                    adapter.notifyDataSetChanged();
                }
            }
        });
        mEdText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEdText.getWindowToken(), 0);
                return false;
            }
        });
        lv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager inputManager =
                        (InputMethodManager) mEdText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(mEdText.getWindowToken(), 0);
                return false;
            }
        });
        // Returning true consumes any event with more than one pointer, so the list never reacts
        // to multi-touch; single-finger touches are passed on.
        lv.setOnTouchListener(new ListView.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return event.getPointerCount() > 1;
            }
        });
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                InputMethodManager inputManager = (InputMethodManager) mEdText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(mEdText.getWindowToken(), 0);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

    }

    public boolean isNetAvaiable(Context context) {
        // A null context or no active network gives false.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    private String getNetUnuseableString(Context context) {
        // Airplane mode is checked first; otherwise the message depends on whether a subscriber id
        // can be read.
        int resId;
        if (isAirplaneModeOn(context)) {
            resId = R.string.network_unavailable_airplane_on;
        } else if (hasSimCard(context)) {
            resId = R.string.network_unavailable_has_sim;
        } else {
            resId = R.string.network_unavailable_no_sim;
        }
        return context.getResources().getString(resId);
    }

    private boolean hasSimCard(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = telephonyManager.getSubscriberId();
        // A null or empty subscriber id is treated as no SIM card.
        return TextUtils.isEmpty(imsi) ? false : true;
    }

    private boolean isAirplaneModeOn(Context context) {
        // The setting reads 0 when it is absent, so any nonzero value means airplane mode is on.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    private void showToast(final String text, boolean runInUiThread) {
        // Empty or null text shows nothing. Pass true when already on the UI thread; pass false to
        // post the toast through runOnUiThread.
        if (!TextUtils.isEmpty(text)) {
            if (runInUiThread) {
                Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(FindCity.this, text, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    public void showDialog(String dialogContent) {
        // Keeps the fragment in a field so that dismissDialog can close it later from the UI
        // thread.
        mDialogFragment = AlertDialogFragment.newInstance(dialogContent);
        mDialogFragment.show(getFragmentManager(), "dialog");
        mDialogFragment.setCancelable(true);
    }

    public void dismissDialog() {
        mDialogFragment.dismiss();
    }

    @Override
    public void finish() {
        // Overriding finish makes every exit, including the result paths, play the slide-down
        // animation.
        super.finish();
        overridePendingTransition(R.anim.activity_in_to_down, R.anim.activity_out_to_down);
    }

    /**
     * Holds a row's two text views as the view's tag, so a recycled row skips findViewById.
     */
    class LocationTag {
        public TextView viewChild;
        public TextView viewParent;
    }

    /**
     * Reads the same list object the activity refills on each search, and also handles row taps.
     */
    public class LocationAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private LayoutInflater inflater;
        private ArrayList<SinaCity> data;

        public LocationAdapter(Context context,
                               ArrayList<SinaCity> data) {
            this.data = data;
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return data == null ? 0 : data.size();
        }

        public Object getItem(int position) {
            return data == null ? null : data.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A null convertView means a fresh row is inflated and tagged; otherwise the recycled
            // row and its tag are reused.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_data, null);
                LocationTag tag = new LocationTag();
                tag.viewChild = (TextView) convertView.findViewById(R.id.content);
                tag.viewParent = (TextView) convertView.findViewById(R.id.subcontent);
                convertView.setTag(tag);
            }
            LocationTag tag = (LocationTag) convertView.getTag();

            // cityParent goes into the subcontent view and cityChild into the content view.
            tag.viewParent.setText(data.get(position).cityParent);
            tag.viewChild.setText(data.get(position).cityChild);
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mCityCount >= 20) {
                showToast(getResources().getString(R.string.city_count_over_limit), true);
            } else {
                int index = position;
                if (!mUseCurrentLocation) {
                    // With a header, tapping the first city gives position 1 and index 0; position
                    // 0 gives index -1, which the check below skips.
                    index -= 1;
                }
                if (data != null && index >= 0) {
                    SinaCity city = data.get(index);
                    LocationDBHelper helper = new LocationDBHelper(FindCity.this);
                    // A non-null result means this city is already stored as a location.
                    SmartisanLocation location = helper.getLocationBySinaCity(city);
                    if (location != null) {
                        LocationDBHelper locationDBHelper = new LocationDBHelper(FindCity.this);
                        SmartisanLocation currentLocation = locationDBHelper.getMyCurrentLocation();
                        // Picking the current location while not using it returns code 14 and sets
                        // the preference to true; any other stored city returns code 12 with its
                        // location key.
                        if (currentLocation != null && location.locationKey.equalsIgnoreCase(currentLocation.locationKey)
                                && !mUseCurrentLocation) {
                            preferences.edit().putBoolean("use_current_weather", true).commit();
                            setResult(14);
                            FindCity.this.finish();
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("locationKey", location.locationKey);
                            setResult(12, intent);
                            FindCity.this.finish();
                        }
                    } else {
                        // An unstored city needs weather data, so without a network only a message
                        // about airplane mode or the SIM state is shown.
                        if (!isNetAvaiable(FindCity.this)) {
                            String content = getNetUnuseableString(FindCity.this);
                            showToast(content, true);
                        } else {
                            showDialog(getResources().getString(R.string.get_weather_data));
                            // Runs off the UI thread: it looks up cached weather by city id and
                            // falls back to BusinessUtil. On success it stores the location and
                            // the weather, then posts the result back to the UI thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    WeatherProviderDBHelper helper = new WeatherProviderDBHelper(FindCity.this);
                                    Weather weather = helper.queryWeatherByLocationKey(city.cityId);
                                    if (weather == null) {
                                        weather = BusinessUtil.getWeatherData(mContext, city.cityId);
                                    }
                                    if (weather != null) {
                                        final Weather newWeather = weather;
                                        LocationDBHelper locationDBHelper = new LocationDBHelper(FindCity.this);
                                        SmartisanLocation preLocation = null;
                                        if (currentPagerWeather != null) {
                                            preLocation = locationDBHelper.getLocationByLocationkey(currentPagerWeather.locationKey);
                                        }
                                        SmartisanLocation newLocation = new SmartisanLocation(city);
                                        // preLocation is null when there is no current page
                                        // weather or its key is not found, and then the new
                                        // location goes at the end.
                                        if (preLocation == null) {
                                            locationDBHelper.addLoactionToEnd(newLocation);
                                        } else {
                                            locationDBHelper.addLocationInsertArray(newLocation, preLocation);
                                        }

                                        // The weather is written through the same helper whether
                                        // it came from that helper's query or from BusinessUtil.
                                        helper.addWeather(weather);

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissDialog();
                                                Intent intent = new Intent();
                                                Bundle bundle = new Bundle();
                                                bundle.putSerializable("data", newWeather);
                                                if (currentPagerWeather != null) {
                                                    bundle.putString("previousLocationkey", currentPagerWeather.locationKey);
                                                }
                                                intent.putExtras(bundle);
                                                // Code 11 carries the weather under "data", and
                                                // "previousLocationkey" when the caller passed a
                                                // Weather.
                                                setResult(11, intent);
                                                FindCity.this.finish();
                                            }
                                        });
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissDialog();
                                            }
                                        });
                                        // This runs on the background thread, so false makes
                                        // showToast post the toast to the UI thread.
                                        showToast(getResources().getString(R.string.get_weather_data_failed), false);
                                    }
                                }
                            }).start();
                        }
                    }
                }
            }
        }
    }

}
