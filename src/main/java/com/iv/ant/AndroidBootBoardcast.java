/*
 * Logs each received broadcast, with the intent's text, at three levels and then starts
 * AntCoreService from the receiving context.
 */
package com.iv.ant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AndroidBootBoardcast extends BroadcastReceiver{

	private static final String TAG = "AntCoreService";


	@Override
	public void onReceive(Context context, Intent intent) {
		String inf = "BootBoardcast.onReceive! ";
		// A null intent leaves only the fixed prefix in the log.
		if(null!=intent)
			inf += intent.toString();
		Log.d(TAG, inf);
		Log.e(TAG, inf);
		Log.i(TAG, inf);
		
		//start the service
		Intent thisIntent = new Intent(context,AntCoreService.class);
		context.startService(thisIntent);
	}

}
