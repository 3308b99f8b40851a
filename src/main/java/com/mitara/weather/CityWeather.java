/*
 * Shows one swipeable page per saved city's weather, with a row of dots under the pager that marks
 * the current page. Each page is built from location rows joined with the weather stored for them.
 * onCreate loads the pages, wires the adapter and the page listener, starts location lookup, a
 * background fetch thread and a service, and registers a receiver for update broadcasts. Both the
 * receiver and handler message 22 lead to updateWeathers, which rebuilds the pages. Adding,
 * choosing and deleting cities go through FindCity, launched with request code 19, and its result
 * codes 11, 12 and 14 decide how the pager is rebuilt or moved.
 */
package com.mitara.weather;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mitara.weather.bean.SmartisanLocation;
import com.mitara.weather.bean.Weather;
import com.mitara.weather.custom.DrawItem;
import com.mitara.weather.custom.SmartisanViewPager;
import com.mitara.weather.helper.LocationDBHelper;
import com.mitara.weather.helper.WeatherProviderDBHelper;
import com.mitara.weather.util.LocationUtil;

import java.util.ArrayList;

public class CityWeather extends Activity {

    private LinearLayout linearLayoutBottomDots;
    public SmartisanViewPager mViewPager;
    public ArrayList<DrawItem> mDrawItems;
    private WeatherPagerAdapter mPagerAdapter;
    private MyPagerChangeListener mViewPagerListener;
    private LocationDBHelper mLocationDBHelper;
    public WeatherProviderDBHelper mWeatherProviderDBHelper;
    public SharedPreferences mPreferences;
    private LocationUtil mLocationUtil;
    private ProgressDialog mProgressDialog;
    /**
     * Set to false at the end of onCreate, so the first onResume after creation only flips it and
     * skips the location-provider check.
     */
    private boolean mShowLocationDialog;
    public boolean mIsHandCheck = false;
    /**
     * True when at least one saved location has stored weather; when false, mDrawItems holds a
     * single placeholder DrawItem(true).
     */
    private boolean hasData;
    private BroadcastReceiver mReceiver;

    /**
     * When this is true on a later resume, onResume clears it and checks the network location
     * provider 250 ms afterwards.
     */
    public boolean mLocationProviderDiloagShowing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mLocationDBHelper = new LocationDBHelper(this);
        mWeatherProviderDBHelper = new WeatherProviderDBHelper(this);

        // This private preference file holds "use_current_weather", which decides whether the
        // located city is shown first or left out.
        mPreferences = this.getSharedPreferences("weather_preference", Context.MODE_PRIVATE);

        findView();

        mDrawItems = getAllDrawItems();

        initBottomDot(mDrawItems, 0);

        mPagerAdapter = new WeatherPagerAdapter(mDrawItems, this);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPagerListener = new MyPagerChangeListener(this);
        mViewPagerListener.setViewPager(mViewPager);
        mViewPager.setOnPageChangeListener(mViewPagerListener);
        // getAllDrawItems just set hasData, so the spinner appears only when no city has weather
        // yet.
        if (!hasData) {
            showLoadingDialog(
                    getResources().getString(R.string.loading_current_city));
        }

        mLocationUtil = new LocationUtil(this);
        mLocationUtil.start();

        // The thread waits for a location fix, stores that city's weather and then sends message
        // 22 to mHandle, so the pages are rebuilt on the main thread.
        CurrentWeatherFetchThread t = new CurrentWeatherFetchThread(this, mHandle);
        t.start();

        // Setting the package limits this implicit action to a service inside this app.
        Intent intent = new Intent("com.mitara.service.weather");
        intent.setPackage(getPackageName());
        this.startService(intent);

        // Rebuilds the pages whenever the update broadcast arrives; onDestroy unregisters it.
        mReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                updateWeathers();
            }
        };
        registerReceiver(mReceiver, new IntentFilter(
                "com.mitara.weather.update"));

        mShowLocationDialog = false;
    }

    private void showLoadingDialog(String diloagContent) {
        // The dialog is created once and reused, so later calls only change its message and show
        // it again.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setIndeterminate(false);
        }
        mProgressDialog.setMessage(diloagContent);
        mProgressDialog.show();
    }

    private void dismissLoadingDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private void findView() {
        int margin = getApplicationContext().getResources()
                .getDimensionPixelSize(R.dimen.margin_between_vps);
        mViewPager = (SmartisanViewPager) findViewById(R.id.viewpager_mian);
        mViewPager.setPageMargin(margin);
        mViewPager.setPageMarginDrawable(R.drawable.weather_bg_interval);
        linearLayoutBottomDots = (LinearLayout) findViewById(R.id.linearlayout_bottom_dots);
    }

    /**
     * Removes all existing dots and adds one per item, so a null or empty list leaves no dots. If
     * highlightPosition is outside 0..count-1, every dot stays grey.
     */
    public void initBottomDot(ArrayList<DrawItem> datas, int highlightPosition) {
        int count = 0;
        if (datas != null && datas.size() > 0) {
            count = datas.size();
        }
        linearLayoutBottomDots.removeAllViews();
        for (int i = 0; i < count; i++) {
            final ImageView imageView = new ImageView(this);
            if (i == highlightPosition) {
                imageView.setImageResource(R.drawable.dot_highlight);
            } else {
                imageView.setImageResource(R.drawable.dot_grey);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.vp_bottomdot_marginleft);
            layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.vp_bottomdot_marginright);
            linearLayoutBottomDots.addView(imageView, layoutParams);
        }
    }

    public void setCurrentDot(int position) {
        int count = linearLayoutBottomDots.getChildCount();
        // An out-of-range position is ignored, so getChildAt below is only called for an existing
        // child.
        if (position < 0 || position >= count) {
            return;
        }
        for (int i = 0; i < count; i++) {
            ImageView image = (ImageView) linearLayoutBottomDots
                    .getChildAt(i);
            image.setImageResource(R.drawable.dot_grey);
        }

        ((ImageView) linearLayoutBottomDots.getChildAt(position))
                .setImageResource(R.drawable.dot_highlight);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Rebuilds the pager through refresh(position), so the user stays on the page they were
     * viewing, and then closes the loading spinner.
     */
    private void updateWeathers() {
        ArrayList<DrawItem> alldrawItems = getAllDrawItems();
        if (alldrawItems != null && alldrawItems.size() > 0) {
            mDrawItems.clear();
            mDrawItems.addAll(alldrawItems);
            refresh(mViewPager.getCurrentItem());
            dismissLoadingDialog();
        }
    }

    /**
     * Rebuilds with a fresh adapter and returns to page 0. The page listener's viewUtils is
     * swapped so it works on the new adapter's views rather than the old ones.
     */
    private void refresh() {
        mDrawItems = getAllDrawItems();
        initBottomDot(mDrawItems, 0);
        mPagerAdapter = new WeatherPagerAdapter(mDrawItems, this);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPagerListener.viewUtils = mPagerAdapter.getViewUtils();
        mPagerAdapter.notifyDataSetChanged();
    }

    /**
     * A new adapter starts at page 0, so the pager only needs moving when position is nonzero.
     */
    private void refresh(int position) {
        mDrawItems = getAllDrawItems();
        initBottomDot(mDrawItems, position);
        mPagerAdapter = new WeatherPagerAdapter(mDrawItems, this);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPagerListener.viewUtils = mPagerAdapter.getViewUtils();
        if (position != 0) {
            mViewPager.setCurrentItem(position);
        }
    }

    /**
     * Applies a temperature-unit switch to every page except org, which has already changed
     * itself; check true runs changeValueForC2F on the others, false runs changeValueForF2C.
     */
    public void setAllCheck(boolean check, WeatherContentViewUtil org) {
        ArrayList<WeatherContentViewUtil> allUitls = mPagerAdapter.getViewUtils();
        for (WeatherContentViewUtil util : allUitls) {
            if (util == org) {
                continue;
            }
            util.switchCOrF.setChecked(check);
            if (check) {
                util.changeValueForC2F();
            } else {
                util.changeValueForF2C();
            }
        }
    }

    /**
     * Also assigns mDrawItems as a side effect, so the list returned is the field itself. When
     * there is no data it falls back to a single placeholder item, so the pager still has one
     * page, and hasData records which case happened.
     */
    private ArrayList<DrawItem> getAllDrawItems() {
        mDrawItems = LoadDrawItems();
        if (mDrawItems != null && mDrawItems.size() > 0) {
            hasData = true;
            dismissLoadingDialog();
        } else {
            mDrawItems = new ArrayList<DrawItem>();
            mDrawItems.add(new DrawItem(true));
            hasData = false;
        }
        return mDrawItems;
    }

    /**
     * Returns null when there are no location rows, or when none of them has stored weather, which
     * lets getAllDrawItems choose the placeholder.
     */
    private ArrayList<DrawItem> LoadDrawItems() {
        ArrayList<DrawItem> datas = new ArrayList<DrawItem>();

        ArrayList<SmartisanLocation> locations = mLocationDBHelper.getAllLocationsByOrder();
        if (locations != null) {
            SmartisanLocation currentLocation = null;
            for (SmartisanLocation location : locations) {
                if (location.currentLocationFlag == 1) {
                    currentLocation = location;
                    break;
                }
            }
            // The flag defaults to true. With true, the first row flagged as current moves to the
            // front: rows A, C(current), B become C, A, B. With false, C is dropped and the result
            // is A, B.
            boolean use_current_weather = mPreferences.getBoolean("use_current_weather", true);
            if (use_current_weather) {
                if (currentLocation != null) {
                    locations.remove(currentLocation);
                    locations.add(0, currentLocation);
                }
            } else {
                if (currentLocation != null) {
                    locations.remove(currentLocation);
                }
            }

            for (SmartisanLocation location : locations) {
                Weather weather = mWeatherProviderDBHelper.queryWeatherByLocationKey(location.locationKey);
                // A location without a stored weather row gets no page.
                if (weather != null) {
                    datas.add(new DrawItem(weather, location));
                }
            }

            if (datas.size() <= 0) {
                datas = null;
            }
            return datas;
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The check below runs only on resumes after the first one.
        if (!mShowLocationDialog) {
            mShowLocationDialog = true;
        } else {// check location service
            if (mLocationProviderDiloagShowing) {
                mLocationProviderDiloagShowing = false;
                mHandle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If the network provider is off, no fix can come, so the spinner is
                        // closed, and a toast is shown when there is nothing to display.
                        boolean enabled = Settings.Secure.isLocationProviderEnabled(
                                getContentResolver(), LocationManager.NETWORK_PROVIDER);
                        if (!enabled) {
                            dismissLoadingDialog();
                            if (!hasData) {
                                Toast.makeText(CityWeather.this,
                                        getResources().getString(
                                                R.string.can_not_get_weather_data),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }, 250);
            }
        }
    }

    /**
     * Message 21 carries an Integer page index and scrolls the pager to it with animation; message
     * 22, sent by CurrentWeatherFetchThread, rebuilds the pages.
     */
    private Handler mHandle = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 21: {
                    int position = (Integer) msg.obj;
                    mViewPager.setCurrentItem(position, true);
                    break;
                }
                case 22: {
                    updateWeathers();
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onDestroy() {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    public void addCity(Weather weather) {
        final Intent intent = new Intent(this, FindCity.class);
        intent.putExtra("Weather", weather);
        // The placeholder page counts as one city here.
        intent.putExtra("cityCount", mDrawItems == null ? 0 : mDrawItems.size());
        startActivityForResult(intent, 19);
        overridePendingTransition(R.anim.activity_in_to_up,
                R.anim.activity_out_to_up);
    }

    public void delCity(Weather weather) {
        // The last remaining page is never deleted; a null mDrawItems still lets the deletion
        // proceed.
        if (weather != null && (mDrawItems == null || mDrawItems.size() > 1)) {
            final LocationDBHelper lHelper = new LocationDBHelper(this);

            final SmartisanLocation location =
                lHelper.getLocationByLocationkey(weather.locationKey);

            // The located city's row is not deleted. Instead, use_current_weather is turned off so
            // LoadDrawItems drops that row, and the pager goes back to page 0.
            if (location.currentLocationFlag == 1) {
                mPreferences.edit()
                        .putBoolean("use_current_weather", false)
                        .commit();
                refresh();
                return;
            }

            // Locations form a singly linked list through nextItemId, so the row is unlinked by
            // pointing its predecessor at its successor, or at -1 when it was the tail.
            SmartisanLocation preLocation = lHelper.getLocationByNextItemId(location.id);
            SmartisanLocation nextLocation = lHelper.getLocationById(location.nextItemId);
            boolean update = true;
            if (nextLocation == null && preLocation != null) {
                preLocation.nextItemId = -1;
            } else if (preLocation != null) {
                preLocation.nextItemId = nextLocation.id;
            } else {
                // With no predecessor the row was the head, so no other row needs rewriting.
                update = false;
            }
            if (update) {
                lHelper.updateLocation(preLocation);
            }
            lHelper.delLocationByLocationKey(location.locationKey);
            // When deleting the last page, the position steps back one so refresh lands on the new
            // last page: with 4 pages, index 3 becomes 2.
            int currentItem = mViewPager.getCurrentItem();
            if (currentItem == mDrawItems.size() - 1) {
                currentItem--;
            }
            refresh(currentItem);
        }
    }

    public DrawItem getDelNextWeatherData() {
        int position = getNextItemPosition();
        return mDrawItems.get(position);
    }

    /**
     * Picks the neighbour shown after deleting the current page: the first page gives 1, the last
     * gives size-2, and any other gives position+1. With 4 pages, 0 gives 1, 3 gives 2, and 1
     * gives 2.
     */
    public int getNextItemPosition() {
        int postion = mViewPager.getCurrentItem();
        int after = mDrawItems.size();
        int p = 0;
        if (postion == 0) {
            p = 1;
        } else if (postion == after - 1) {
            p = after - 2;
        } else {
            p = postion + 1;
        }
        return p;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 19) {
            // Code 11 rebuilds the pages and lands on the page after the one whose key matches
            // previousLocationkey: a match at index 2 shows page 3. With no match, page 0 is
            // shown.
            if (resultCode == 11) {
                final String previousLocationkey = data.getExtras()
                        .getString("previousLocationkey");
                mDrawItems = getAllDrawItems();
                mPagerAdapter = new WeatherPagerAdapter(mDrawItems, this);
                mViewPager.setAdapter(mPagerAdapter);
                mViewPagerListener.viewUtils = mPagerAdapter.getViewUtils();
                int index = -1;
                if (previousLocationkey != null) {
                    for (int i = 0; i < mDrawItems.size(); i++) {
                        if (mDrawItems.get(i).locationData
                                .locationKey.equalsIgnoreCase(previousLocationkey)) {
                            index = i;
                            break;
                        }
                    }
                }

                if (index == -1) {
                    mViewPager.setCurrentItem(0, false);
                    initBottomDot(mDrawItems, 0);
                } else {
                    mViewPager.setCurrentItem(index + 1, false);
                    initBottomDot(mDrawItems, index + 1);
                }
            } else if (resultCode == 12) {
                if (data != null) {
                    final String locationKey = data.getStringExtra("locationKey");
                    if (locationKey != null) {
                        int index = -1;
                        // There is no break here, so if several pages match, the last match is the
                        // one chosen.
                        for (int i = 0; i < mDrawItems.size(); i++) {
                            if (mDrawItems.get(i).locationData
                                    .locationKey.equalsIgnoreCase(locationKey)) {
                                index = i;
                            }
                        }
                        if (index != -1) {
                            mViewPager.setCurrentItem(index, true);
                        }

                    }
                }
            } else if (resultCode == 14) {
                // Code 14 rebuilds the pages from the database and returns to page 0.
                refresh();
            }
        } else if (requestCode == Constants.REQUEST_CODE_LOCATION_SETTING) {
            // The location-settings result is handed back to LocationUtil for processing.
            mLocationUtil.processResutl();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            final ArrayList<WeatherContentViewUtil> utils = mPagerAdapter.getViewUtils();
            for (int i = 0; i < utils.size(); i++) {
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }
}
