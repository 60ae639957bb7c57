/*
 * Lists the help topic titles from R.array.help_items and opens HelpViewPagerActivity with the
 * page array that matches the tapped row. Rows 0, 1 and 2 map to HelpPageMapping.PAGES_WIFI_HELP,
 * PAGES_BLE_HELP and PAGES_CHANGE_SSID_HELP, and other rows do nothing. Like the pager screen, it
 * reports each lifecycle step to AppActiveUtils and is the push listener for upgrade messages only
 * while resumed.
 */
package com.nordevik.eagle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nordevik.jpush.JPushReceiveAction;
import com.nordevik.jpush.JPushReceiver;
import com.nordevik.widget.HelpPageMapping;

public class HelpsListActivity extends Activity {
    private static final String TAG = "HelpsListActivity";
    private ListView mListView;
    private String[] mHelpItems;

    private JPushReceiveAction mReceiveAction;
    /**
     * Set as the push listener in onResume, so upgrade messages open the dialog through this
     * activity while it is in front.
     */
    private JPushReceiver.ReceivePushListener mPushListener = new JPushReceiver.ReceivePushListener() {
        @Override
        public void onReceiveUpgradeMsg(int versionCode) {
            mReceiveAction.showJPushDialog(versionCode);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayShowHomeEnabled(false);

        mReceiveAction = JPushReceiveAction.getInstance(this);

        // Loaded before setupUI because the adapter sizes the list from this array.
        mHelpItems = getResources().getStringArray(R.array.help_items);
        setupUI();
    }

    private void setupUI() {
        setContentView(R.layout.activity_helps);
        mListView = (ListView) findViewById(R.id.helpList);
        mListView.setAdapter(new MyListAdapter());
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick, pos:" + position);
                // Row positions must stay in step with the order of R.array.help_items.
                switch (position) {
                    case 0:
                        startHelpViewPagerActivity(HelpPageMapping.PAGES_WIFI_HELP);
                        break;
                    case 1:
                        startHelpViewPagerActivity(HelpPageMapping.PAGES_BLE_HELP);
                        break;
                    case 2:
                        startHelpViewPagerActivity(HelpPageMapping.PAGES_CHANGE_SSID_HELP);
                        break;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mReceiveAction.setActivityPauseValue(true);
        AppActiveUtils.onActivityPause(TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppActiveUtils.onActivityResume(TAG);
        JPushReceiveAction.getInstance(this).setActivityPauseValue(false);
        JPushReceiver.setReceivePushListener(mPushListener);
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

    private void startHelpViewPagerActivity(String[] pages) {
        Intent action = new Intent(this, HelpViewPagerActivity.class);
        // The "pages" key must match the extra HelpViewPagerActivity reads, and an empty array
        // makes that screen close at once.
        action.putExtra("pages", pages);
        AppActiveUtils.startActivity(this, action);
    }

    /**
     * Only getCount and getView drive the display; getItem returns null and getItemId returns 0
     * for every row.
     */
    private class MyListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mHelpItems.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are, and only their text is reset.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.help_item, null);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.helpItemTv);
            tv.setText(mHelpItems[position]);
            return convertView;
        }

    }
}
