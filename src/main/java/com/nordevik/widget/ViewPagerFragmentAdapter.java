/*
 * Supplies the pager fragments for one help flow. setPages gives the ordered key array, and each
 * position becomes a ViewPagerFragment for the key at that index. The key also serves as the page
 * title, and every indicator uses one shared drawable.
 */
package com.nordevik.widget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.nordevik.eagle.R;
import com.viewpagerindicator.IconPagerAdapter;

public class ViewPagerFragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
    private static final String TAG = "ViewPagerFragmentAdapter";
    /**
     * Must be set through setPages before the pager asks for the count or items, because a null
     * array throws NullPointerException.
     */
    private String[] mPageNameArray;

    private static final int ICON = R.drawable.viewpager_indicator_list;

    public ViewPagerFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment for the position is already in the
        // FragmentManager.
        return ViewPagerFragment.newInstance(mPageNameArray[position], position, mPageNameArray.length);
    }

    @Override
    public int getCount() {
        return mPageNameArray.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mPageNameArray[position];
    }

    @Override
    public int getIconResId(int index) {
        return ICON;
    }

    public void setPages(String[] pageName) {
        mPageNameArray = pageName;
    }

    /**
     * An empty override that does not call super, so pages scrolled away are not detached and stay
     * in the FragmentManager.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

    }

}
