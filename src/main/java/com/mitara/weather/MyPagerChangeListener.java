package com.mitara.weather;

import com.mitara.weather.custom.SmartisanViewPager;

import java.util.ArrayList;

/**
 * Drives each page's WeatherContentViewUtil animations from pager scroll callbacks, using the
 * direction fixed at the start of a gesture.
 */
public class MyPagerChangeListener implements SmartisanViewPager.OnPageChangeListener {

    private CityWeather mContext;

    private WeatherContentViewUtil utilCache;
    ArrayList<WeatherContentViewUtil> viewUtils;

    private int scrollState = SmartisanViewPager.SCROLL_STATE_IDLE;
    private int dir = 0;
    /**
     * 720 is used only when no context is given; otherwise the width comes from the resource.
     */
    private int mWidth = 720;
    /**
     * -1 means no gesture has started since the pager was last idle.
     */
    private int fristTouchOffset = -1;
    private int prePositionOffset = 0;

    public MyPagerChangeListener(CityWeather context) {
        mContext = context;
        if (mContext != null) {
            mWidth = mContext.getResources().getInteger(R.integer.width);
        }
    }

    /**
     * Must be called before any page callback, since viewUtils is null until then. The pager's
     * adapter must be a WeatherPagerAdapter.
     */
    public void setViewPager(SmartisanViewPager viewPager) {
        WeatherPagerAdapter adapter = (WeatherPagerAdapter) viewPager.getAdapter();
        viewUtils = adapter.getViewUtils();
    }

    /**
     * Decides the scroll direction from the first offset of a gesture:
     * above 360px means scrolling left, between 0 and 360px means scrolling right.
     *
     * @param offset the first offset in pixels seen for the gesture
     */
    private void initDir(int offset) {
        fristTouchOffset = offset;
        // An offset of exactly 360 or 0 leaves dir at 0, so direction detection runs again on the
        // next callback.
        if (fristTouchOffset != -1 && fristTouchOffset > 360) {
            dir = -1;
        } else if (fristTouchOffset != -1 && fristTouchOffset < 360 && fristTouchOffset > 0) {
            dir = 1;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // For example, a previous offset of 700 followed by 20 differs by 680, which is read as
        // crossing to another page and restarts detection.
        if (fristTouchOffset == -1 || dir == 0 || (Math.abs(prePositionOffset - positionOffsetPixels) > 600 && positionOffsetPixels != 0)) {
            // No direction yet, or the offset jumped by more than 600px:
            // decide the direction again and prepare the page that comes into view.
            fristTouchOffset = positionOffsetPixels;
            initDir(positionOffsetPixels);
            // Scrolling right prepares the next page and needs one to exist. Scrolling left
            // prepares the page at position, and only once the offset is positive.
            if (dir > 0 && position < viewUtils.size() - 1) {
                utilCache = viewUtils.get(position + 1);
                utilCache.prepareScrollPosition(dir);
            } else if (dir < 0 && position >= 0 && positionOffsetPixels > 0) {
                utilCache = viewUtils.get(position);
                utilCache.prepareScrollPosition(dir);
            }

        } else if (dir > 0) { // Scroll to right.
            // The last page has no next page to animate.
            if (position >= (viewUtils.size() - 1)) {
                return;
            }
            if (scrollState == SmartisanViewPager.SCROLL_STATE_DRAGGING) {
                // While dragging, only react once more than half the page has passed.
                if (positionOffsetPixels > mWidth / 2) {
                    utilCache.onScrollRight(positionOffsetPixels);
                }
            } else if (scrollState == SmartisanViewPager.SCROLL_STATE_SETTLING) {
                // While settling, a growing offset is a fling; a zero offset is ignored.
                if (prePositionOffset < positionOffsetPixels || positionOffsetPixels == 0) {
                    if (positionOffsetPixels != 0) {
                        utilCache.onFling(positionOffsetPixels);
                    }
                } else {
                    utilCache.onScrollRight(positionOffsetPixels);
                }
            }
        } else if (dir < 0) { // Scroll to Left.
            if (position < 0 || positionOffsetPixels < 0) {
                return;
            }
            if (scrollState == SmartisanViewPager.SCROLL_STATE_DRAGGING) {
                if (positionOffsetPixels <= mWidth / 2) {
                    utilCache.onScrollLeft(positionOffsetPixels);
                }
            } else if (scrollState == SmartisanViewPager.SCROLL_STATE_SETTLING) {
                // While settling, a shrinking offset is a fling; a zero offset is ignored.
                if (prePositionOffset > positionOffsetPixels || positionOffsetPixels == 0) {
                    if (positionOffsetPixels != 0) {
                        utilCache.onFling(positionOffsetPixels);
                    }
                } else {
                    utilCache.onScrollLeft(positionOffsetPixels);
                }
            }
        }
        // The previous offset is used above to detect jumps and to tell a fling from a reverse
        // scroll.
        prePositionOffset = positionOffsetPixels;
    }

    @Override
    public void onPageSelected(int position) {
        // Both neighbours of the selected page are reset so they start fresh on the next swipe.
        if (position < viewUtils.size() - 1) {
            viewUtils.get(position + 1).resetPage1();
        }
        if (position > 0) {
            viewUtils.get(position - 1).resetPage1();
        }
        if (mContext != null) {
            mContext.setCurrentDot(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Once the pager is idle again, the next scroll starts a new gesture.
        if (state == SmartisanViewPager.SCROLL_STATE_IDLE) {
            fristTouchOffset = -1;
            dir = 0;
        }
        scrollState = state;
    }
}
