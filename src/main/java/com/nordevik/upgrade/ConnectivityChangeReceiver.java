/*
 * Keeps UpgradeManager's network state in step with connectivity broadcasts: each broadcast that
 * carries extras reads the active network and reports mobile, Wi-Fi or no connectivity as a
 * NETWORK_TYPE_* code.
 */
package com.nordevik.upgrade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

	public static int NETWORK_TYPE_NO_CONNECTIVITY = 0;
	public static int NETWORK_TYPE_MOBILE = 1;
	public static int NETWORK_TYPE_WIFI = 2;
    
    private static UpgradeManager mUpgradeManager;
	private static final String TAG = "ConnectivityChangeReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		mUpgradeManager =  UpgradeManager.getInstance(context);
		
		if(intent.getExtras() != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
	        // A connected network of another type leaves the previous state unchanged; a missing
	        // or disconnected network reports NETWORK_TYPE_NO_CONNECTIVITY.
	        if(activeNetwork != null && activeNetwork.isConnected()) {
	            if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE){
	            	mUpgradeManager.setNetworkState(NETWORK_TYPE_MOBILE);
	            	Log.d(TAG,"Network Type[Mobile]");
	            } else if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI){
	            	mUpgradeManager.setNetworkState(NETWORK_TYPE_WIFI);
	            	Log.d(TAG,"Network Type[Wi-Fi]");
	            }    
	        } else {
	        	mUpgradeManager.setNetworkState(NETWORK_TYPE_NO_CONNECTIVITY);
	        	Log.d(TAG,"Network Type[No Connectivity]");
	        }
		}
	}

}
