/*
 * Shows a series of help pages, passed as a string array in the "pages" extra, in a ViewPager with
 * an icon indicator, and finishes at once when that extra is null or empty. Each lifecycle step is
 * reported to AppActiveUtils under TAG. While resumed, the activity is the push listener, so an
 * upgrade message opens the JPush dialog.
 */
package com.nordevik.eagle;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.nordevik.jpush.JPushReceiveAction;
import com.nordevik.jpush.JPushReceiver;
import com.nordevik.widget.ViewPagerFragmentAdapter;
import com.viewpagerindicator.IconPageIndicator;
import com.viewpagerindicator.PageIndicator;

public class HelpViewPagerActivity extends FragmentActivity {
    private static final String TAG = "HelpViewPagerActivity";

    ViewPagerFragmentAdapter mAdapter;
    ViewPager mPager;
    PageIndicator mIndicator;

    private JPushReceiveAction mReceiveAction;
    /**
     * Registered in onResume; it uses mReceiveAction, which onCreate assigns before any early
     * finish.
     */
    private JPushReceiver.ReceivePushListener mPushListener = new JPushReceiver.ReceivePushListener() {
        @Override
        public void onReceiveUpgradeMsg(int versionCode) {
            mReceiveAction.showJPushDialog(versionCode);
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        AppActiveUtils.onActivityPause(TAG);
        mReceiveAction.setActivityPauseValue(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        JPushReceiveAction.getInstance(this).setActivityPauseValue(false);
        JPushReceiver.setReceivePushListener(mPushListener);
        AppActiveUtils.onActivityResume(TAG);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppActiveUtils.onBackKeyPress(TAG);
    }

    @Override
    public void finish() {
        AppActiveUtils.finish(TAG);
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewpager_activity_layout);

        IconPageIndicator indicator = (IconPageIndicator) findViewById(R.id.indicator);
        mReceiveAction = JPushReceiveAction.getInstance(this);
        String[] pages = getIntent().getStringArrayExtra("pages");
        if (pages == null || pages.length == 0) {
            finish();
            return;
        }
        if (pages.length == 1) {
            // A single page needs no indicator, so it is hidden while still taking its space.
            indicator.setVisibility(View.INVISIBLE);
        } else {
            indicator.setVisibility(View.VISIBLE);
        }
        mAdapter = new ViewPagerFragmentAdapter(getSupportFragmentManager());
        mAdapter.setPages(pages);
        mPager = (ViewPager) findViewById(R.id.pager);
        // Keeps one page on each side of the current one alive.
        mPager.setOffscreenPageLimit(1);
        mPager.setAdapter(mAdapter);
        // The same indicator view found above, now bound to the pager so its icons follow page
        // changes.
        mIndicator = (IconPageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);

    }

}
