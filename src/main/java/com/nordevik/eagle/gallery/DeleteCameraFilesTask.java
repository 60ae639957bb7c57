/*
 * Deletes camera files on a background thread, one URL at a time, while holding a partial wake
 * lock and a full Wi-Fi lock. It stops at the first failed deletion and returns false. Locks are
 * released on completion or cancellation.
 */
package com.nordevik.eagle.gallery;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.PowerManager;

import java.net.URL;

public class DeleteCameraFilesTask extends AsyncTask<URL, Integer, Boolean> {
	private PowerManager.WakeLock mWakeLock;
	private WifiManager.WifiLock mWifiLock;
	private Context mContext;
	
	public DeleteCameraFilesTask(Context context)
	{
		super();
		
		// The context must supply the power and Wi-Fi system services.
		mContext = context;
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadWakeLock");            
        mWakeLock.acquire();
       
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "DownloadWifiLock");         
        mWifiLock.acquire();
	}
	
	@Override
	protected Boolean doInBackground(URL... params) {
		// The cancel check runs before each file, so a cancel takes effect after the current
		// deletion.
		for (int i = 0; i < params.length && !isCancelled(); ++i) {
			URL url = params[i];
			if (ServerUriUtil.deleteFile(url.getHost(), url.getPath())) {
				// Publishes the zero-based index and total, so three URLs report (0,3), (1,3) and
				// (2,3).
				publishProgress(i, params.length);
			}else {
				return false;
			}
		}
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		
		releaseLocks();
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		
		releaseLocks();
	}
	
	private void releaseLocks() {
		if (mWakeLock != null) { 
            mWakeLock.release();
            // Nulling each lock makes a second release call do nothing.
            mWakeLock = null;
        }
 		if (mWifiLock != null) {
 			mWifiLock.release();
 			mWifiLock = null;
 		}
	}
}
