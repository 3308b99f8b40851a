/*
 * Checks two behaviours of CityWeather's pages. First, the Celsius/Fahrenheit switch: flipping it
 * on any page changes every page and is stored in CityWeather's preferences. Second, swiping the
 * pager: each page's content slides with the drag and the bottom dot follows the current page.
 * setUp saves 101010100 and 101020100, so page 0 holds 3 °C and page 1 holds 9 °C from the feed
 * server.
 */
package com.mitara.weather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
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
import org.robolectric.annotation.Config;

import java.time.Duration;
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

    /**
     * Index i is the util for pager position i.
     */
    private ArrayList<WeatherContentViewUtil> pages() {
        return ((WeatherPagerAdapter) mActivity.mViewPager.getAdapter()).getViewUtils();
    }

    private String temp(int page) {
        return ((TextView) pages().get(page).getView().findViewById(R.id.temp)).getText().toString();
    }

    @Test
    public void switchOnOnePageShowsFahrenheitOnEveryPageAndIsStored() {
        // 3 °C is 37.4 °F, shown as 37; page 1's 9 °C is 48.2 °F, shown as 48.
        assertEquals("3°", temp(0));
        pages().get(0).switchCOrF.performClick();
        assertEquals("37°", temp(0));
        assertEquals("48°", temp(1));
        // The other page's switch is checked too.
        assertEquals(true, pages().get(1).switchCOrF.isChecked());
        // 0 stands for Fahrenheit; the default of 1 makes the check fail if nothing was stored.
        assertEquals(0, mActivity.mPreferences.getInt("c_or_f", 1));

        // A fresh CityWeather reads the stored unit, so its page 1 starts in Fahrenheit.
        CityWeather reloaded = Robolectric.buildActivity(CityWeather.class).setup().get();
        WeatherContentViewUtil page = ((WeatherPagerAdapter) reloaded.mViewPager.getAdapter())
                .getViewUtils().get(1);
        assertEquals("48°", ((TextView) page.getView().findViewById(R.id.temp)).getText().toString());

        pages().get(1).switchCOrF.performClick();
        assertEquals("3°", temp(0));
        // The default is 0 this time, for the same reason.
        assertEquals(1, mActivity.mPreferences.getInt("c_or_f", 0));
    }

    private View content(int page) {
        return pages().get(page).getView().findViewById(R.id.page_content);
    }

    /**
     * Drags by step pixels count times. The first step prepares the incoming page; from then on
     * its content moves by no more than the step from one drag step to the next, so it never jumps,
     * and ends within a step of its rest place.
     */
    private void dragSmoothly(int page, float step, int count) {
        mActivity.mViewPager.beginFakeDrag();
        // The first step brings the incoming page into place, so its translation is only read
        // after it.
        mActivity.mViewPager.fakeDragBy(step);
        View content = content(page);
        float before = content.getTranslationX();
        for (int i = 1; i < count; i++) {
            mActivity.mViewPager.fakeDragBy(step);
            // The content may move by at most one step's length between drag steps.
            assertEquals(before, content.getTranslationX(), Math.abs(step));
            before = content.getTranslationX();
        }
        // After count steps the content must be within one step of its rest place.
        assertEquals(0f, before, Math.abs(step));
    }

    /**
     * Ends the drag and lets the pager scroll to its page a frame at a time, as drawing would.
     */
    private void settle() {
        mActivity.mViewPager.endFakeDrag();
        // 60 frames of 16 ms is about a second; computeScroll is called by hand because nothing is
        // drawn under Robolectric, so the scroller would never advance.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            mActivity.mViewPager.computeScroll();
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void swipingMovesTheContentWithoutAJumpAndTheDot() {
        // At xhdpi, 360dp is 720 px, and the pager must be exactly as wide as R.integer.width
        // says.
        assertEquals(mActivity.getResources().getInteger(R.integer.width), mActivity.mViewPager.getWidth());
        // Negative steps drag toward page 1: 14 steps of 50 px move 700 px, well past half of 720,
        // so the pager settles on page 1.
        dragSmoothly(1, -50, 14);
        settle();
        assertEquals(1, mActivity.mViewPager.getCurrentItem());
        assertEquals(0f, content(1).getTranslationX(), 0f);
        LinearLayout dots = mActivity.findViewById(R.id.linearlayout_bottom_dots);
        assertEquals(R.drawable.dot_highlight,
                shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.dot_grey,
                shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
        // The page left behind must also be back at rest.
        assertEquals(0f, content(0).getTranslationX(), 0f);

        // Positive steps drag back toward page 0.
        dragSmoothly(0, 50, 14);
        settle();
        assertEquals(0, mActivity.mViewPager.getCurrentItem());
        assertEquals(0f, content(0).getTranslationX(), 0f);
    }
}
