package com.norlavex.admin.system.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.List;

/**
 * Pager adapter over a fixed list of page views. The pages are usually found inside an already
 * inflated layout, so each one is moved out of its current parent into the pager when needed.
 */
public class ListViewPagerAdapter extends PagerAdapter {

    private List<View> pages;

    public ListViewPagerAdapter(Context context, List<View> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = pages.get(position);
        ViewParent parent = page.getParent();
        // A page declared elsewhere in the layout is detached first; one already in the pager stays.
        if (parent != container) {
            if (parent instanceof ViewGroup)
                ((ViewGroup) parent).removeView(page);
            container.addView(page);
        }
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
