package com.mitara.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WeatherContentViewUtilTest {
    private CityWeather mActivity;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.saveCity(context, "101010100");
        TestSupport.saveCity(context, "101020100");
        mActivity = Robolectric.buildActivity(CityWeather.class).setup().get();
    }

    private ArrayList<WeatherContentViewUtil> pages() {
        return ((WeatherPagerAdapter) mActivity.mViewPager.getAdapter()).getViewUtils();
    }

    private String temp(int page) {
        return ((TextView) pages().get(page).getView().findViewById(R.id.temp)).getText().toString();
    }

    @Test
    public void switchOnOnePageShowsFahrenheitOnEveryPageAndIsStored() {
        assertEquals("3°", temp(0));
        pages().get(0).switchCOrF.performClick();
        assertEquals("37°", temp(0));
        assertEquals("48°", temp(1));
        assertEquals(true, pages().get(1).switchCOrF.isChecked());
        assertEquals(0, mActivity.mPreferences.getInt("c_or_f", 1));

        CityWeather reloaded = Robolectric.buildActivity(CityWeather.class).setup().get();
        WeatherContentViewUtil page = ((WeatherPagerAdapter) reloaded.mViewPager.getAdapter())
                .getViewUtils().get(1);
        assertEquals("48°", ((TextView) page.getView().findViewById(R.id.temp)).getText().toString());

        pages().get(1).switchCOrF.performClick();
        assertEquals("3°", temp(0));
        assertEquals(1, mActivity.mPreferences.getInt("c_or_f", 0));
    }

    @Test
    public void swipingMovesTheContentAndTheDot() {
        mActivity.mViewPager.beginFakeDrag();
        mActivity.mViewPager.fakeDragBy(-10);
        mActivity.mViewPager.fakeDragBy(-10);
        View content = pages().get(1).getView().findViewById(R.id.page_content);
        assertNotEquals(0f, content.getTranslationX());
        mActivity.mViewPager.fakeDragBy(-mActivity.mViewPager.getWidth() / 2f);
        mActivity.mViewPager.endFakeDrag();

        assertEquals(1, mActivity.mViewPager.getCurrentItem());
        LinearLayout dots = mActivity.findViewById(R.id.linearlayout_bottom_dots);
        assertEquals(R.drawable.dot_highlight,
                shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.dot_grey,
                shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(0f, pages().get(0).getView().findViewById(R.id.page_content).getTranslationX(), 0f);
    }
}
