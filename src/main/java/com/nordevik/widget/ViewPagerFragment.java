/*
 * Shows one help page inside the pager by inflating the layout that HelpPageMapping gives for its
 * page key, and sets the action bar title and first menu icon for that key. The key is set by
 * newInstance on a fresh fragment and restored from saved state on recreation, so one of the two
 * must happen before onCreateView runs.
 */
package com.nordevik.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.nordevik.eagle.R;

public final class ViewPagerFragment extends Fragment {
    private static final String TAG = "ViewPagerFragment";

    private static final String KEY_CONTENT = "ViewPagerFragment:Page:";
    public static int i = 0;

    private int mPageIndex;
    private String mPageName;
    private int mPageCount;
    private ImageButton mFinishBtn;
    MenuItem menuItem;

    public ViewPagerFragment(){
    }

    /**
     * Assigns fields directly instead of through an arguments bundle; only mPageName is written to
     * saved state, so it is the only value that survives recreation.
     */
    public static ViewPagerFragment newInstance(String page, int pageIndex, int pageCount) {
        ViewPagerFragment pageFragment = new ViewPagerFragment();
        pageFragment.setLayoutIndex(pageIndex);
        pageFragment.mPageName = page;
        pageFragment.mPageCount = pageCount;
        return pageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers for options-menu callbacks; without this, onPrepareOptionsMenu would never set
        // the title and icon.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        getActivity().getActionBar().setDisplayShowHomeEnabled(false);
        
        // Restores the key when the system recreates the fragment through the empty constructor,
        // where the assignments made by newInstance are lost.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
            mPageName = savedInstanceState.getString(KEY_CONTENT);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(HelpPageMapping.getLayoutResIdByKey(mPageName), null);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CONTENT, mPageName);
    }

    public void setLayoutIndex(int i) {
        mPageIndex = i;
    }

    @Override
    public void onPrepareOptionsMenu (Menu menu){
        super.onPrepareOptionsMenu(menu);
        // Clearing first stops items piling up, since prepare runs each time the menu is shown and
        // the activity's menu is shared across pages.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.help_view_pager_menu, menu);
        // Relies on help_view_pager_menu declaring at least one item; index 0 gets the per-page
        // icon.
        menuItem = menu.getItem(0);
        menuItem.setIcon(HelpPageMapping.getOptionMenuIcon(mPageName));
        getActivity().getActionBar().setTitle(HelpPageMapping.getActionBarTitle(mPageName));
    }
}
