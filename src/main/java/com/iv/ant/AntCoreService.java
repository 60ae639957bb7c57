/*
 * An Android service that collects usage events in memory and uses one worker thread to write them
 * out as JSON files and pass them to AntSyncService. These events cover cameras, firmware, app and
 * device state, settings, upgrades, GPS, click counts and timed events. onCreate builds the
 * containers and starts the worker thread. It then posts workerInit, which restores saved state
 * from the recovery and config files, and schedules a sync every five minutes. In-process clients
 * get the instance through LocalBinder, feed it through handleEvent and handleTimeEvent, and call
 * beforeUnbind to queue a save followed by a sync. The same fields are read and written by the
 * public methods on the caller's thread and by the runnables on the worker thread.
 */
package com.iv.ant;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AntCoreService extends Service {
	private final static String TAG = "AntCoreService";
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Read once at class load and used to guard every log call and most stack-trace prints.
	 */
	private static final boolean DEBUG = AntConfig.DebugLog;

	/* handler */
	private HandlerThread mWorkerThread;
	private static final String ThreadName = "AntCoreWorker";
	/**
	 * Holds the last Camera, Firmware, App, Device and Settings snapshot; it is rewritten on every
	 * save and read back by workerInit after a restart.
	 */
	private static final String ANT_SERVICE_RECOVER_FILE = "col_last.txt";
	/**
	 * Stores the account date, route, country and last-upload-time keys below, plus any key posted
	 * through workerPostConfigEvent.
	 */
	private static final String ANT_SERVICE_CONFIG_FILE = "config.txt";
	/**
	 * 1000 * 60 * 5 = 300000 ms, so syncFiles(false) runs every five minutes.
	 */
	private final int SYNC_FILE_INTERVAL_MS = 1000 * 60 * 5;
	private String CONFIG_TYPE = "Config";
	public final static String CONFIG_ATRI_ACCOUNT_DATE = "AccountDate";
	public final static String CONFIG_ATRI_ROUTE = "Route";
	public final static String CONFIG_ATRI_COUNTRY = "Country";
	/**
	 * Kept as a string; workerInit converts it with Long.parseLong.
	 */
	public final static String CONFIG_ATRI_LAST_UPLOAD_TIME = "LastUploadTimeMillis";

	/* debug flag */
	public final static String DEBUG_ACCOUNT_DATE_BEGIN = "20140918";
	public final static boolean DEBUG_ACCOUNT_DATE_AUTO_ADD = false;

	private String mActivityName;
	/**
	 * Set by updateServiceTime as yyyyMMdd_HHmmss, for example 20140918_093005; it names the daily
	 * and error files, and forceWrite extends it.
	 */
	private String mAccountDateTime; // Accoount date with time println format
	/**
	 * Set as yyyyMMdd; it names the collection file, so each save on the same day overwrites that
	 * day's file.
	 */
	private String mAccountDate; // Accoount date format
	/**
	 * Cameras are matched by IdVendor, IdProduct and SerialNumber; this list survives saves and is
	 * restored from the recovery file.
	 */
	private JSONArray mCameraJArray;
	/**
	 * Firmware entries are matched by MacAddr; like the camera list, they are kept across saves.
	 */
	private JSONArray mFirmwareJArray;
	private JSONObject mDeviceEvent;
	private JSONObject mAppEvent;
	/**
	 * Upgrade and GPS records accumulate between saves and are replaced with empty arrays after
	 * each save.
	 */
	private JSONArray mUpgradeJArray;
	private JSONArray mGpsJArray;

	/**
	 * Stays null until the config file loads, a config event runs, or the first save creates it.
	 */
	private JSONObject mJsonConfig;

	private Handler mHandler;
	private Runnable mTestTimerRunnable;
	private Handler mWorkerHandler;
	private Runnable mWorkerTimerSyncRunnable;
	/**
	 * Lets onStart re-post the test runnable only on the first start.
	 */
	private boolean mOnce = false;
	/**
	 * False until workerInit finishes, and again while a save queued by beforeUnbind is pending.
	 */
	private boolean mReady = false;

	public class LocalBinder extends Binder {
		/**
		 * Hands bound in-process clients the service itself, so they call its public methods
		 * directly.
		 */
		AntCoreService getService() {
			if (DEBUG)
				Log.d(TAG, "getService");
			return AntCoreService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (DEBUG)
			Log.d(TAG, "onBind");
		return mBinder;
	}

	/**
	 * Maps each click name to its count; cleared after every save.
	 */
	private HashMap<String, Integer> mClickEventMap;
	/**
	 * Holds begin entries by eventId until the matching end entry arrives.
	 */
	private HashMap<String, AntActivityCache.TimeEventEntry> mTimeEventMap;
	/**
	 * Holds finished durations built by handleTimeEvent; replaced after every save.
	 */
	private JSONArray mTimeEventJArray;
	private JSONObject mSettingsEvent;

	@Override
	public void onCreate() {
		if (DEBUG)
			Log.d(TAG, "onCreate");
		super.onCreate();

		// init
		mCameraJArray = new JSONArray();
		mFirmwareJArray = new JSONArray();
		mUpgradeJArray = new JSONArray();
		mGpsJArray = new JSONArray();
		mTimeEventJArray = new JSONArray();
		mClickEventMap = new HashMap<String, Integer>();
		mTimeEventMap = new HashMap<String, AntActivityCache.TimeEventEntry>();
		mSettingsEvent = new JSONObject();

		// Every runnable posted to mWorkerHandler runs on this one thread, in the order posted.
		mWorkerThread = new HandlerThread(ThreadName);
		mWorkerThread.start();

		// start timer in handler
		mHandler = new Handler();
		// Debug only: it logs the looper thread name and a call counter.
		mTestTimerRunnable = new Runnable() {
			int times = 0;

			@Override
			public void run() {
				if (DEBUG) {
					Log.v(TAG, "thread name:"
							+ mHandler.getLooper().getThread().getName());
					Log.v(TAG, "mTestTimerRunnable:" + times++
							+ " in thread: main");
				}
			}
		};
		mHandler.post(mTestTimerRunnable);

		// update current account date first
		updateServiceTime();

		// new worker for async processing
		mSyncService = new AntSyncService(AntCoreService.this);
		mWorkerHandler = new Handler(mWorkerThread.getLooper());
		// Posted first, so it runs before the first periodic sync queued five minutes later.
		mWorkerHandler.post(new Runnable() {
			@Override
			public void run() {
				workerInit();
			}
		});

		mWorkerTimerSyncRunnable = new Runnable() {
			@Override
			public void run() {
				mSyncService.syncFiles(false);
				// Reschedules itself each time it runs; onDestroy removes it.
				mWorkerHandler.postDelayed(this, SYNC_FILE_INTERVAL_MS);
			}
		};
		mWorkerHandler.postDelayed(mWorkerTimerSyncRunnable,
				SYNC_FILE_INTERVAL_MS);
	}

	public boolean IsReady() {
		return mReady;
	}

	/**
	 * If the recovery file parses, this replaces the in-memory camera, firmware, App, Device and
	 * Settings values with the saved ones, including anything handleEvent stored before this ran.
	 */
	private void workerInit() {
		String recoverFile = AntFileUtils.buildAbsolutePath(null,
				ANT_SERVICE_RECOVER_FILE);
		if (DEBUG)
			Log.d(TAG, "recovery file: " + recoverFile);
		AntJsonFileParser parser = new AntJsonFileParser(recoverFile);
		if (parser.ready) {
			mCameraJArray = parser.getJsonArray("Camera");
			mFirmwareJArray = parser.getJsonArray("Firmware");
			mAppEvent = parser.getJsonObject("App");
			mDeviceEvent = parser.getJsonObject("Device");
			mSettingsEvent = parser.getJsonObject("Settings");
		}

		String confileFile = AntFileUtils.buildAbsolutePath(null,
				ANT_SERVICE_CONFIG_FILE);
		if (DEBUG)
			Log.d(TAG, "config file: " + confileFile);
		parser = new AntJsonFileParser(confileFile);
		if (parser.ready) {
			// The whole parsed object becomes the live config, which later saves update and
			// rewrite.
			mJsonConfig = parser.getSelf();
			long uploadTime = 0;
			// If the key is missing, the JSONException is caught, uploadTime stays 0, and 0 is
			// still passed to updateLastUploadTime.
			try {
				String timeString = mJsonConfig
						.getString(CONFIG_ATRI_LAST_UPLOAD_TIME);
				uploadTime = Long.parseLong(timeString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mSyncService.updateLastUploadTime(uploadTime);
		}

		// Set whether or not either file existed, so a first run still becomes ready.
		mReady = true;
		if (DEBUG)
			Log.d(TAG, "asyncInitialize done");
	}

	/*
	 * Writes the collection, config, optional error and daily activity files,
	 * then resets the collected activity data.
	 */
	private void workerSaveActivityData(JSONObject addtion) {
		if (DEBUG)
			Log.d(TAG, "asyncSaveActivityData start");

		// With org.json, putting a null value removes the key, so App or Device is simply left out
		// when no event has set it.
		JSONObject jDevice = new JSONObject();
		try {
			jDevice.put("App", mAppEvent);
			jDevice.put("Device", mDeviceEvent);
			jDevice.put("Settings", mSettingsEvent);
			jDevice.put("Camera", mCameraJArray);
			jDevice.put("Firmware", mFirmwareJArray);
		} catch (JSONException e) {
			if (DEBUG) {
				Log.e(TAG, "failed to format json data!");
				e.printStackTrace();
			}
		}

		String path = "data/Collection";
		String name = "col_" + mAccountDate + ".txt";
		// The same snapshot is written twice: once as the dated collection file that gets synced,
		// and once as the recovery file for workerInit.
		AntFileUtils.writeDisk(path, name, jDevice.toString().getBytes());
		AntFileUtils.writeDisk(null, ANT_SERVICE_RECOVER_FILE, jDevice
				.toString().getBytes());

		// On a first run with no config file, the first save creates the config object.
		if (mJsonConfig == null) {
			mJsonConfig = new JSONObject();
		}
		try {
			mJsonConfig.put(CONFIG_ATRI_ACCOUNT_DATE, mAccountDate);
			mJsonConfig.put(CONFIG_ATRI_ROUTE,
					mSyncService.mServerRoute.getUpdatedRoute());
			mJsonConfig.put(CONFIG_ATRI_COUNTRY,
					mSyncService.mServerRoute.getCountry());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AntFileUtils.writeDisk(null, ANT_SERVICE_CONFIG_FILE, mJsonConfig
				.toString().getBytes());

		// Only the collection file is reported to the sync service; the recovery and config files
		// are not.
		mSyncService.notifyFileChanged(path + "/" + name);

		// Error path: the error object receives the full collection under "Collection" and goes to
		// data/Error, named by the extended mAccountDateTime that forceWrite set.
		if (addtion != null) {
			try {
				if (DEBUG)
					Log.d(TAG, "log error adb with all infomation!!!");
				addtion.put("Collection", jDevice);

				path = "data/Error";
				name = "err_" + mAccountDateTime + ".txt";
				AntFileUtils.writeDisk(path, name, addtion.toString()
						.getBytes());

				mSyncService.notifyFileChanged(path + "/" + name);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		JSONObject jActivity = new JSONObject();
		JSONObject jClick = new JSONObject();
		// Converts boxed counts to ints, giving for example {"Back":3} for three clicks.
		for (String key : mClickEventMap.keySet()) {
			try {
				jClick.put(key, mClickEventMap.get(key).intValue());
			} catch (JSONException e) {
				if (DEBUG) {
					Log.e(TAG, "failed to format json click event!");
					e.printStackTrace();
				}
			}
		}

		try {
			jActivity.put("Click", jClick);
			jActivity.put("Now", mAccountDateTime);
			jActivity.put("TimeEvent", mTimeEventJArray);
			jActivity.put("Gps", mGpsJArray);
			jActivity.put("Upgrade", mUpgradeJArray);
		} catch (JSONException e) {
			if (DEBUG) {
				Log.e(TAG, "failed to format json data!");
				e.printStackTrace();
			}
		}

		path = "data/Daily";
		name = "act_" + mAccountDateTime + ".txt";
		AntFileUtils.writeDisk(path, name, jActivity.toString().getBytes());

		mSyncService.notifyFileChanged(path + "/" + name);

		// Only error saves call copyPaddingFilsToUploadDir.
		if (addtion != null) {
			mSyncService.copyPaddingFilsToUploadDir();
		}

		// reset activity data
		mGpsJArray = new JSONArray();
		mUpgradeJArray = new JSONArray();
		mTimeEventJArray = new JSONArray();
		mTimeEventMap.clear();
		mClickEventMap.clear();
	}

	@Override
	public void onDestroy() {
		if (DEBUG)
			Log.d(TAG, "onDestroy");
		// Stops the periodic sync; quit is posted so any save already queued still runs before the
		// looper stops.
		mWorkerHandler.removeCallbacks(mWorkerTimerSyncRunnable);
		mWorkerHandler.post(new Runnable() {
			@Override
			public void run() {
				mWorkerThread.quit();
			}
		});
		super.onDestroy();
	}

	@Override
	public void onRebind(Intent intent) {
		if (DEBUG)
			Log.d(TAG, "onRebind");
		super.onRebind(intent);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (DEBUG)
			Log.d(TAG, "onStart startId:" + startId);
		super.onStart(intent, startId);
		// The test runnable was already posted once in onCreate, so the first start posts it a
		// second time.
		if (mOnce == false) {
			mHandler.post(mTestTimerRunnable);
			mOnce = true;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (DEBUG)
			Log.d(TAG, "onStartCommand flags:" + flags + " startId:" + startId);
		// START_STICKY asks the system to recreate the service after it is killed; it is also
		// passed to super in place of the received flags.
		super.onStartCommand(intent, Service.START_STICKY, startId);
		return Service.START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if (DEBUG)
			Log.d(TAG, "onUnbind");
		boolean ret = super.onUnbind(intent);
		return ret;
	}

	// Updates the account date and time from the local clock
	private void updateServiceTime() {
		// Formatters are built on every call and use the default locale and time zone.
		SimpleDateFormat sd = new SimpleDateFormat("yyyyMMdd_HHmmss");
		SimpleDateFormat sdOnlyDate = new SimpleDateFormat("yyyyMMdd");

		Date date = new Date();
		mAccountDateTime = sd.format(date);
		mAccountDate = sdOnlyDate.format(date);
		// Once a config object exists, its account date is kept in step with the clock.
		if (mJsonConfig != null) {
			try {
				mJsonConfig.put(CONFIG_ATRI_ACCOUNT_DATE, mAccountDate);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (DEBUG) {
			Log.d(TAG, "mAccountDate:" + mAccountDate);
		}
	}

	// to notify a new activity is coming!
	private boolean mUploadToServerOnPause = false;
	/**
	 * Refreshes the time on the caller's thread, then clears mReady and queues the save and sync
	 * on the worker; it returns before either has run.
	 */
	public void beforeUnbind(String activityName) {
		if (DEBUG)
			Log.d(TAG, "beforeUnbind");

		updateServiceTime();

		mReady = false;
		mWorkerHandler.post(new Runnable() {
					@Override
					public void run() {
						workerSaveActivityData(null);
						
						// should upload to server ASAP, when receive the event
						if(mUploadToServerOnPause){
							if(DEBUG)
								Log.d(TAG, "mUploadToServerOnPause!");
							// Sync is called with true only once per request; every other save
							// syncs with false.
							mSyncService.syncFiles(true);
							mUploadToServerOnPause = false;
						}else{
							mSyncService.syncFiles(false);
						}
						mReady = true;
					}
				});
	}

	/*
	 * force write all current data return true for forece write success
	 */
	public boolean forceWrite(JSONObject jErr) {
		if (DEBUG)
			Log.i(TAG, "forceWrite! " + jErr.toString());
		// add timestamp for err packages
		mAccountDateTime += SystemClock.uptimeMillis();
		workerSaveActivityData(jErr);
		return true;
	}

	private AntSyncService mSyncService;

	/**
	 * Returns 0 for a handled event, an "Others" event or a null event, and -1 when "Type" is
	 * missing or unknown.
	 */
	public int handleEvent(JSONObject jEvent) {
		int ret = 0;
		if (jEvent != null) {
			String type;
			try {
				type = jEvent.getString("Type");
			} catch (JSONException e) {
				if (DEBUG)
					e.printStackTrace();
				return -1;
			}
			if (DEBUG)
				Log.v(TAG, "handle: jEvent type: " + type + "\n>>>"
						+ jEvent.toString());

			if (type.equals("Camera")) {
				handleCameraEvent(jEvent);
			} else if (type.equals("App")) {
				// App and Device events replace the previous object whole rather than merging into
				// it.
				mAppEvent = jEvent;
			} else if (type.equals("Device")) {
				mDeviceEvent = jEvent;
			} else if (type.equals("Firmware")) {
				handleFirmwareEvent(jEvent);
			} else if (type.equals("Settings")) {
				handleSettingsEvent(jEvent);
			} else if (type.equals("Upgrade")) {
				handleUpgradeEvent(jEvent); // one time event
			} else if (type.equals("Gps")) {
				handleGpsEvent(jEvent); // days records
			} else if (type.equals("Others")) {
				if (DEBUG)
					Log.w(TAG, "unhandle: not implement others event: "
							+ jEvent.toString());
			} else {
				if (DEBUG)
					Log.w(TAG, "unhandle: not implement event type:" + type);
				ret = -1;
			}
		}
		return ret;
	}

	/**
	 * Always returns 0; a null name is ignored.
	 */
	public int handleEvent(String clickEvent) {
		if (clickEvent != null) {
			if (DEBUG)
				Log.v(TAG, "handle clickEvent: " + clickEvent);

			// This reserved name sets the upload flag and is not counted as a click.
			if (clickEvent.equals("AntUploadToServerOnPause")) {
				mUploadToServerOnPause = true;
			} else if (mClickEventMap.containsKey(clickEvent)) {
				Integer couter = mClickEventMap.get(clickEvent);
				// Increments the stored count, for example 2 becomes 3.
				mClickEventMap.put(clickEvent, ++couter);
			} else {
				mClickEventMap.put(clickEvent, 1);
			}
		}
		return 0;
	}

	/**
	 * A begin entry is stored; an end entry is paired with its stored begin to record whole
	 * seconds. For example, uptimes 5000 and 12500 give 7500 / 1000 = 7.
	 */
	public int handleTimeEvent(AntActivityCache.TimeEventEntry timeEvent) {
		if (DEBUG)
			Log.v(TAG, "handle timeEvent: " + timeEvent.eventId);
		if (timeEvent.begin) {
			// With DEBUG on, a second begin for the same id is logged and the first is kept; with
			// DEBUG off, the second replaces the first.
			if (DEBUG && mTimeEventMap.containsKey(timeEvent.eventId)) {
				Log.e(TAG, "time event begin twice. id:" + timeEvent.toString());
			} else
				mTimeEventMap.put(timeEvent.eventId, timeEvent);
		} else {
			// An end entry without a stored begin is dropped, and 0 is still returned.
			if (!mTimeEventMap.containsKey(timeEvent.eventId)) {
				if (DEBUG)
					Log.w(TAG,
							"time event no begin. id:" + timeEvent.toString());
			} else {
				AntActivityCache.TimeEventEntry beginEvent = mTimeEventMap
						.remove(timeEvent.eventId);
				JSONObject timeJEvent = new JSONObject();
				try {
					int seconds = (int) ((timeEvent.uptime - beginEvent.uptime) / 1000);
					timeJEvent.put("Seconds", seconds);
					timeJEvent.put("EventId", timeEvent.eventId);
					timeJEvent
							.put("Now", new Date(timeEvent.uptime).toGMTString());
				} catch (JSONException e) {
					if (DEBUG)
						e.printStackTrace();
					return -1;
				}
				mTimeEventJArray.put(timeJEvent);
			}
		}
		return 0;
	}

	/*
	 * camera event overrite format: { SerialNumber: XXXXXXXXX, Speed:
	 * XXX/XXX/XXX, IdVendor: XXXX, IdProduct: XXXX, Manufacturer: XXXXXXXX,
	 * Product: XXXXXXXXXX }
	 */

	private void handleFirmwareEvent(JSONObject jFirmware) {
		// An event whose MacAddr matches a stored entry replaces it in place, otherwise it is
		// appended. A missing MacAddr on either side drops the event, but into an empty list it is
		// appended unchecked.
		if (mFirmwareJArray.length() > 0) {
			try {
				String macAddr = jFirmware.getString("MacAddr");

				for (int idx = 0; idx < mFirmwareJArray.length(); idx++) {
					String _mac = mFirmwareJArray.getJSONObject(idx).getString(
							"MacAddr");
					if (macAddr.equals(_mac)) {
						if (DEBUG)
							Log.d(TAG, "override jFirmware:"
									+ jFirmware.toString());
						mFirmwareJArray.put(idx, jFirmware);
						return;
					}
				}
			} catch (JSONException e) {
				if (DEBUG) {
					e.printStackTrace();
					Log.d(TAG, "skiped jFirmware:" + jFirmware.toString());
				}
				return;
			}
		}

		if (DEBUG)
			Log.d(TAG, "insert jFirmware:" + jFirmware.toString());
		mFirmwareJArray.put(jFirmware);
	}

	/**
	 * Replaces the stored camera with the same vendor, product and serial, otherwise appends. A
	 * missing key on either side drops the event, except when the list is empty.
	 */
	private void handleCameraEvent(JSONObject jCamera) {
		// search for camera exists
		if (mCameraJArray.length() > 0) {
			String idVendor_i, idProduct_i, serialNumber_i;
			try {
				idVendor_i = jCamera.getString("IdVendor");
				idProduct_i = jCamera.getString("IdProduct");
				serialNumber_i = jCamera.getString("SerialNumber");

				for (int idx = 0; idx < mCameraJArray.length(); idx++) {
					JSONObject old = mCameraJArray.getJSONObject(idx);
					String idVendor_i_old = old.getString("IdVendor");
					String idProduct_i_old = old.getString("IdProduct");
					String serialNumber_i_old = old.getString("SerialNumber");

					if (idVendor_i_old.equals(idVendor_i)
							&& idProduct_i_old.equals(idProduct_i)
							&& serialNumber_i.equals(serialNumber_i_old)) {
						if (DEBUG)
							Log.d(TAG, "force update jCamera:"
									+ jCamera.toString());
						mCameraJArray.put(idx, jCamera);
						return;
					}
				}
			} catch (JSONException e) {
				if (DEBUG) {
					e.printStackTrace();
					Log.d(TAG, "skiped jCamera:" + jCamera.toString());
				}
				return;
			}
		}

		if (DEBUG)
			Log.d(TAG, "insert jCamera:" + jCamera.toString());
		mCameraJArray.put(jCamera);
	}

	/*
	 * { Key1: “XXX”, Value1: “XXX”, Key2: “XXX”, Value2: “XXX”, …… }
	 */
	private void handleSettingsEvent(JSONObject jSettings) {
		// Merges each value, as a string, into the accumulated settings; repeated keys overwrite
		// earlier values and keys are never removed.
		Iterator<String> it = jSettings.keys();
		while (it.hasNext()) {
			String key = it.next();
			String value = null;
			try {
				value = jSettings.getString(key);
				mSettingsEvent.put(key, value);
			} catch (JSONException e) {
				if (DEBUG) {
					Log.d(TAG, "update jSettings failed key:" + key + " value:"
							+ value);
					e.printStackTrace();
				}
			}
		}
		if (DEBUG)
			Log.d(TAG, "update jSettings:" + mSettingsEvent.toString());
	}

	/*
	 * { Event: "Upgrade", (set all event type to App) Version:XXX, ReleaseDate:
	 * XXXXXXXX, LastVersion: XXX }
	 */
	private void handleUpgradeEvent(JSONObject jUpgrade) {
		if (DEBUG)
			Log.d(TAG, "handleUpgradeEvent:" + jUpgrade.toString());
		// Appended as-is, with no deduplication, until the next save clears the list.
		mUpgradeJArray.put(jUpgrade);
	}

	/*
	 * { Event: "Gps", (set all event type to App) CurrentLoc: “XXXXX”,
	 * CurrentCity: " XXXXXXXX XXX ", LastCity: “YYYYYYYYY XXXX” }
	 */
	private void handleGpsEvent(JSONObject jGps) {
		if (DEBUG)
			Log.d(TAG, "handleGpsEvent:" + jGps.toString());
		mGpsJArray.put(jGps);
	}

	/**
	 * Posting keeps config writes ordered with the saves queued on the worker; a null value is
	 * ignored, and the key reaches disk on the next save.
	 */
	public void workerPostConfigEvent(final String key, final String value) {
		if (value != null) {
			if (DEBUG)
				Log.v(TAG, "handle handleConfigEvent: " + key + ":" + value);

			mWorkerHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mJsonConfig == null) {
						mJsonConfig = new JSONObject();
					}
					try {
						mJsonConfig.put(key, value);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
}
