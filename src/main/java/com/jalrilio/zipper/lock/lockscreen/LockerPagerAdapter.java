/*
 * Serves a fixed array of views to a ViewPager, one page per element. A page's view is added to
 * the container when created, removed when destroyed, and used as its own key, so isViewFromObject
 * compares identity.
 */
package com.jalrilio.zipper.lock.lockscreen;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public class LockerPagerAdapter extends PagerAdapter {

    final View[] views;

    public LockerPagerAdapter(View[] views) {
        this.views = views;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views[position];
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return view;
    }

    @Override
    public int getCount() {
        return views.length;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
