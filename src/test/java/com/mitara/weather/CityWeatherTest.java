package com.mitara.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CityWeatherTest {

    @Test
    public void launchWithNothingStoredShowsPlaceholderAndLoading() {
        CityWeather activity = Robolectric.buildActivity(CityWeather.class).setup().get();
        assertEquals(1, activity.mViewPager.getAdapter().getCount());
        LinearLayout dots = activity.findViewById(R.id.linearlayout_bottom_dots);
        assertEquals(1, dots.getChildCount());
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }
}
