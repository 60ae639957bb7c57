/*
 * Fills inflated wifi_item rows from a list of WifiAccessPoint objects, showing the SSID, a state
 * label, a signal-level image and a check icon that is set only for CONNECTED. selectNetwork marks
 * one SSID. getView both reads that mark and, through clearSelectNetwork, updates it from the
 * row's current state, so the selection changes as rows are drawn. setWifiAccessPoints and
 * selectNetwork call notifyDataSetChanged to redraw. Each row gets the click and long-click
 * listeners and carries its SSID as its tag.
 */
package com.nordevik.wifi;

import android.content.Context;
import android.net.NetworkInfo.DetailedState;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordevik.eagle.R;

import java.util.ArrayList;

/**
 * Adapter for the Wi-Fi list. After selectNetwork, the chosen SSID's row shows an obtaining or
 * failed label instead of its own state text, until that row reports a connecting-type state.
 */
public class WifiAdapter extends BaseAdapter {
    private static final String TAG = "WifiAdapter";
    private static final boolean DEBUG = false;
 
    private ArrayList<WifiAccessPoint> mWifiAccessPoints;
    private Context mContext;
    private View.OnClickListener mOnClickListener;
    private View.OnLongClickListener mOnLongClickListener;
    private String mSelectNetworkSSID;
    /**
     * True while a selection is active; getView compares mSelectNetworkSSID with each row's SSID
     * ignoring case.
     */
    private boolean mSelectedNetworkFlag;
    /**
     * Set only when the selected row reports FAILED, and reset by selectNetwork.
     */
    private boolean mSelectedNetworkFailed = false;
 
    public WifiAdapter(Context context, ArrayList<WifiAccessPoint> apArray) {
        mWifiAccessPoints = apArray;
        mContext = context;
    }
 
    @Override
    public int getCount() {
        // A null list yields zero rows instead of failing.
        return (mWifiAccessPoints != null) ? mWifiAccessPoints.size() : 0;
    }
 
    @Override
    public Object getItem(int position) {
        return mWifiAccessPoints.get(position);
    }
 
    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Reuses the recycled row when given one and inflates a new one only otherwise.
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(mContext);
            v = vi.inflate(R.layout.wifi_item, null);
        }

        WifiAccessPoint ap = mWifiAccessPoints.get(position);
        TextView ssid = (TextView) v.findViewById(R.id.textViewSSID);
        TextView connectState = (TextView) v.findViewById(R.id.textViewConnectState);
        ImageView checked = (ImageView) v.findViewById(R.id.imageWificheck);
        ImageView imageViewWifiLevel = (ImageView) v.findViewById(R.id.imageWifiLevel);
        // Rows with a missing view or item skip the text, image and tag setup but still get the
        // listeners below.
        if(ssid!=null && connectState!=null && ap!=null && imageViewWifiLevel!=null) {
        	DetailedState state = ap.getState();
            ssid.setText(ap.ssid);
            connectState.setText(convertStatueToString(state));
        	imageViewWifiLevel.setImageLevel(ap.getLevel());
        	setCheckedIndicator(checked,state);
        	// This runs only for the selected SSID's row. A connecting-type state on that
        	// row ends the selection, and FAILED on that row marks it failed.
        	if (mSelectedNetworkFlag && ap.ssid.equalsIgnoreCase(mSelectNetworkSSID)) {
        	    // Runs before the label override below. For example, CONNECTING clears the
        	    // selection, so the row keeps the obtaining label from convertStatueToString,
        	    // while FAILED keeps the selection and sets the failed flag, so the block below
        	    // shows verify_failed.
        	    clearSelectNetwork(state);
        	}
            // The tag gives the shared listeners, which receive only the view, the SSID of the row
            // that was clicked.
            v.setTag(ap.ssid);
        }
        if (mOnClickListener != null) {
            v.setOnClickListener(mOnClickListener);
        }
        if(mOnLongClickListener != null) {
            v.setOnLongClickListener(mOnLongClickListener);
        }

        // Replaces the state label for the selected row: the failed text once FAILED was seen,
        // otherwise the obtaining text, for example while that row is still DISCONNECTED.
        if (mSelectedNetworkFlag &&
                ap.ssid.equalsIgnoreCase(mSelectNetworkSSID)) {
            if (mSelectedNetworkFailed) {
                connectState.setText(R.string.wifi_status_verify_failed);
            } else {
                connectState.setText(R.string.wifi_status_obtaining);
            }
        }

        return v;
    }
 
    public void setOnClickListener(OnClickListener mClickListener) {
        mOnClickListener = mClickListener;
    }
 
    public void setOnLongClickListener(OnLongClickListener l) {
        mOnLongClickListener = l;
    }
 
    public ArrayList<WifiAccessPoint> getWifiAccessPoints() {
        return mWifiAccessPoints;
    }
 
    public void setWifiAccessPoints(ArrayList<WifiAccessPoint> wifiAccessPoints) {
        mWifiAccessPoints = wifiAccessPoints;
        // The list is kept by reference, so later changes the caller makes to it show up on the
        // next redraw.
        notifyDataSetChanged();
    }
 
    /**
     * CONNECTED maps to connected, and CONNECTING, AUTHENTICATING and OBTAINING_IPADDR map to
     * obtaining; null and every other state map to available.
     */
    private String convertStatueToString(DetailedState st) {
        String statue;
        if (st == null) {
            statue = mContext.getString(R.string.wifi_status_available);
        } else if (st == DetailedState.CONNECTED) {
            statue = mContext.getString(R.string.wifi_status_connected);
        } else if (st == DetailedState.CONNECTING || st == DetailedState.AUTHENTICATING || st == DetailedState.OBTAINING_IPADDR) {
            statue = mContext.getString(R.string.wifi_status_obtaining);
        } else {
            statue = mContext.getString(R.string.wifi_status_available);
        }
        return statue;
    }

    public void selectNetwork(String ssid) {
        mSelectNetworkSSID = ssid;
        // Also clears any earlier failure, so reselecting a failed SSID shows the obtaining label
        // again.
        mSelectedNetworkFlag = true;
        mSelectedNetworkFailed = false;
        notifyDataSetChanged();
    }

    /*
     * Returns false if the selected network has failed, true otherwise
     */
    public boolean clearSelectNetwork(DetailedState state) {
        // SCANNING ends the selection here even though its label is available; states such as
        // DISCONNECTED leave the selection and flags unchanged.
        boolean connected = true;
        if (mSelectedNetworkFlag) {
            if (state == DetailedState.CONNECTING || state == DetailedState.AUTHENTICATING
                    || state == DetailedState.OBTAINING_IPADDR || state == DetailedState.SCANNING) {
                mSelectedNetworkFlag = false;
                mSelectNetworkSSID = null;
            } else if (state == DetailedState.FAILED) {
                // The selection stays active, so the failed label remains on every redraw until a
                // connecting-type state or a new selectNetwork call.
                mSelectedNetworkFailed = true;
                connected = false;
            }
        }
        return connected;
    }
 
    private void setCheckedIndicator(ImageView view, DetailedState state) {
        // Only CONNECTED shows the checked image; every other state, null included, gets the
        // unchecked one.
        if(state == DetailedState.CONNECTED) {
            view.setImageResource(R.drawable.wifi_item_checked);
        }else {
            view.setImageResource(R.drawable.wifi_item_uncheck);
        }
    }    
}
