/*
 * Supplies the pager with pages that all exist from the start: the constructor makes one
 * WeatherContentViewUtil per DrawItem, and instantiateItem and destroyItem only attach and detach
 * each util's single view.
 */
package com.mitara.weather;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.mitara.weather.custom.DrawItem;

import java.util.ArrayList;

/**
 * Makes every page up front, one WeatherContentViewUtil per item in page order, so the pager
 * listener can reach a page before the pager has shown it.
 */
public class WeatherPagerAdapter extends PagerAdapter {

    private ArrayList<WeatherContentViewUtil> mViewUtils = new ArrayList<WeatherContentViewUtil>();

    public WeatherPagerAdapter(ArrayList<DrawItem> drawItems, CityWeather context) {
        for (DrawItem item : drawItems) {
            // Page index i is always the util made from drawItems.get(i).
            mViewUtils.add(new WeatherContentViewUtil(context, item));
        }
    }

    public ArrayList<WeatherContentViewUtil> getViewUtils() {
        return mViewUtils;
    }

    @Override
    public int getCount() {
        return mViewUtils.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key returned by instantiateItem is the page view itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The same view instance is attached each time, so its bound values and switch state
        // survive being detached.
        View view = mViewUtils.get(position).getView();
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view; the util keeps it for the next instantiateItem.
        container.removeView((View) object);
    }
}
