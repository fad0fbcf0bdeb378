/*
 * Feeds a ViewPager from a list of ready-made views, with optional titles, counts and icon ids
 * kept at the same index as each view. The addTab methods append a view and record its extras at
 * the returned index. removeTab drops one position from every list while the pager is detached. A
 * page's key is the view itself.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

class TabPagerAdapter extends PagerAdapter {
    /**
     * Views, titles, counts and icon ids must stay index-aligned; the last three are created on
     * first use.
     */
    private ArrayList views = new ArrayList();
    private ArrayList titles = null;
    private ArrayList counts = null;
    private ArrayList iconIds = null;
    private Context context;

    public int layoutMode = -1;

    @Override
    public float getPageWidth(int i) {
        if (layoutMode != 4) {
            return super.getPageWidth(i);
        }
        // layout mode 4 shows each page at half width
        return 0.5f;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        View v = (View) views.get(position);

        // The View itself is returned as the page key, which isViewFromObject matches by identity.
        collection.addView(v);

        return v;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    @Override
    public void destroyItem(ViewGroup arg0, int arg1, Object arg2) {
        arg0.removeView((View) views.get(arg1));
    }

    public int removeTab(ViewPager pager, int position) {
        // Detaching first makes the pager drop its pages, and re-attaching rebuilds them from the
        // shortened lists.
        pager.setAdapter(null);

        views.remove(position);

        if (titles != null)
            titles.remove(position);

        if (counts != null)
            counts.remove(position);

        if (iconIds != null)
            iconIds.remove(position);

        pager.setAdapter(this);

        return position;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public int getItemPosition(Object object) {
        int index = views.indexOf(object);
        if (index == -1) {
            // A view no longer in the list reports POSITION_NONE, so the pager removes its page.
            return POSITION_NONE;
        } else {
            return index;
        }
    }

    public void setLayoutMode(int layoutMode) {
        this.layoutMode = layoutMode;
    }

    @Override
    public CharSequence getPageTitle(int numberTab) {
        if (titles != null) {
            try {
                return (CharSequence) titles.get(numberTab);
            } catch (IndexOutOfBoundsException e) {
            }
        }
        // A missing title falls back to the position as text: tab 2 shows "2".
        return "" + numberTab;
    }

    public int addView(View vv) {
        int position = views.size();
        views.add(position, vv);
        return position;
    }

    public int addTab(View vv, String title) {
        int index = addView(vv);

        addTitle(index, title);

        return index;
    }

    /**
     * Unlike counts and icons, titles are not padded, so position must not exceed the current size
     * or add throws IndexOutOfBoundsException.
     */
    public void addTitle(int position, String title) {
        if (titles == null)
            titles = new ArrayList();

        titles.add(position, title);
    }

    public void addCount(int position, int count) {
        if (counts == null)
            counts = new ArrayList();

        // Pads with nulls up to position first: with an empty list, addCount(3, 9) adds three
        // nulls, then 9 lands at index 3.
        while (counts.size() < position)
            counts.add(null);

        counts.add(position, count);
    }
    public void addIconId(int position, int iconId) {
        if (iconIds == null)
            iconIds = new ArrayList();

        while (iconIds.size() < position)
            iconIds.add(null);

        iconIds.add(position, iconId);
    }

    public int addTabWithCount(View vv, String title, int countResId) {
        int index = addView(vv);

        addTitle(index, title);

        addCount(index, countResId);

        return index;
    }

    public int addTabWithIcon(View vv, String title, int drawableIconResId) {
        int index = addView(vv);

        addTitle(index, title);

        addIconId(index, drawableIconResId);

        return index;
    }

    public void applyIcons(TabLayout tabs, boolean enabled) {
        // Runs only when there is an icon entry for every tab, and a null entry leaves that tab
        // unchanged. When enabled, the stored value is resolved as a theme attribute with a
        // fallback drawable; otherwise it is used directly as a resource id.
        if (iconIds != null && tabs != null && iconIds.size() >= tabs.getTabCount()) {
            for (int i = 0; i < tabs.getTabCount(); i++) {
                if (iconIds.get(i) == null)
                    continue;
                tabs.getTabAt(i).setIcon(enabled ? Utils.getAttrResourceId(context, (int) iconIds.get(i), R.drawable.ic_cancel_outline_black_48) : (int) iconIds.get(i));
            }
        }
    }

    public Integer getCountAt(int tabNum) {
        if (counts == null)
            return null;

        // Returns null for a padded slot; a tab past the end of counts throws
        // IndexOutOfBoundsException.
        return (Integer) counts.get(tabNum);
    }

    public View getViewAt(int tabNum) {
        return (View) views.get(tabNum);
    }
    public TabPagerAdapter(Context context, ViewPager viewPager) {
        this.context = context;
    }
}
