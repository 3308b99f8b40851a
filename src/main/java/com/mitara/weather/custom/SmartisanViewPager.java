/*
 * A ViewPager that only passes its two constructors on to the superclass and adds no behaviour of
 * its own.
 */
package com.mitara.weather.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class SmartisanViewPager extends ViewPager {

    public SmartisanViewPager(Context context) {
        super(context);
    }

    public SmartisanViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
