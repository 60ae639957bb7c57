/*
 * Wraps the camera's HTTP control interface and its pushed event stream behind one shared
 * controller object. Command methods build a query URL, hand it to a single static request queue,
 * and turn the HTTP reply into a simpler result for a CameraRequestListener, usually a response
 * code, a message string or a parsed object. A session heartbeat runs on a Handler every
 * SESSION_TIMER milliseconds while the session flag is set. A separate EventMonitor thread holds a
 * raw socket open to the event endpoint, splits the byte stream into length-prefixed frames, and
 * dispatches each one through that same Handler to the registered CameraEventListener.
 */
package com.nordevik.eaglecontroller;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;

import com.nordevik.httplib.HttpRequestQueue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Singleton: obtain it through getSharedCameraController(); the constructor is private and binds
 * its Handler to the calling thread's Looper.
 */
public class CameraController {
	private final static boolean DEBUG_ON = false;
	private static final String TAG = "CameraController";

	/**
	 * Host for both the request queue and the event socket, read from a system property with a
	 * built-in default, so it can be overridden before the class is first loaded.
	 */
	public final static String EAGLE_SERVER_ADDR = System.getProperty("eagle.camera.addr", "10.98.32.1");
	public final static int EAGLE_PORT = 80;

	public final static String URL_CTRL_RECORDING = "/ctrl/rec";
	public final static String URL_CTRL_CAPTURE = "/ctrl/still";
	public final static String URL_CTRL_MODE = "/ctrl/mode";
	public final static String URL_CTRL_SET = "/ctrl/set";
	public final static String URL_CTRL_GET = "/ctrl/get";
	public final static String URL_CTRL_PT = "/ctrl/pt";
	public final static String URL_CTRL_AF = "/ctrl/af";
	public final static String URL_CTRL_MAGNIFY = "/ctrl/mag";
	public final static String URL_CTRL_CARD = "/ctrl/card";
	public final static String URL_CTRL_PLAYBACK = "/ctrl/pb";
	public final static String URL_CTRL_FACE = "/ctrl/face";
	public final static String URL_CTRL_UPGRADE = "/ctrl/upgrade";
	public final static String URL_CTRL_SHUTDOWN = "/ctrl/shutdown";
    public final static String URL_CTRL_TEMPERATURE = "/ctrl/temperature";
    public final static String URL_CTRL_TIMELAPSE_STAT = "/ctrl/timelapse_stat";
    public final static String URL_CTRL_SESSION = "/ctrl/session";

	public final static String URL_INFO = "/info";
    public final static String URL_DCIM = "/DCIM/";
    public final static String URL_DATE_TIME = "/datetime";

	/**
	 * Per-request timeouts handed to HttpRequestQueue.request; callers choose longer ones for slow
	 * operations such as capture or listing.
	 */
	public final static int HTTP_SHORT_TIMEOUT = 2000;
	public final static int HTTP_SHORT_SHORT_TIMEOUT = 1000;
	public final static int HTTP_COMMAND_TIMEOUT = 5000;
	public final static int HTTP_EXPOSURE_TIME_LONG_TIMEOUT = 12000;
	public final static int HTTP_CAPTURE_TIMEOUT = 35000;
	public final static int HTTP_LIST_TIMEOUT = 10000;
	public final static int HTTP_CAPTURE_BURST_TIMEOUT = 30000;
	public final static int HTTP_START_OR_STOP_RECORD_TIMEOUT = 10000;
	public final static int HTTP_MIN_TIMEOUT = 700;
	public final static int HTTP_MIDDLE_SHORT_TIMEOUT = 750;

	/**
	 * ASYNC EVENT
	 */
	public static final int ASYNC_EVENT_HDMI_EVENT = 0x00000000;
	public static final int ASYNC_EVENT_SDCARD_EVENT = 0x00000001;

	public static final int ASYNC_EVENT_RECORD_EOS = 0x00000002;
	public static final int ASYNC_EVENT_CAPTURE_DONE = 0x00000003;
	public static final int ASYNC_EVENT_ZOOM_DONE = 0x00000004;
	public static final int ASYNC_EVENT_PLAYBACK_EOS = 0x00000005;
	public static final int ASYNC_EVENT_UPDATE_RECORD_INFO = 0x00000006;
	public static final int ASYNC_EVENT_UPDATE_PLAYBACK_INFO = 0x00000007;
	public static final int ASYNC_EVENT_UPDATE_BATTERY_LEVEL = 0x00000008;
	public static final int ASYNC_EVENT_UPDATE_LENS_ATTACHED = 0x00000009;

	public static final int ASYNC_EVENT_UPDATE_LENS_ZOOM = 0x0000000A;
	public static final int ASYNC_EVENT_UPDATE_LENS_MF_SWITCH = 0x0000000B;
	public static final int ASYNC_EVENT_UPDATE_AF_RESULT = 0x0000000C;
	public static final int ASYNC_EVENT_RECORD_STARTED = 0x01000000;
	public static final int ASYNC_EVENT_RECORD_STOPED = 0x01000001;

	public static final int ASYNC_EVENT_MODE_CHANGED = 0x01000002;
	public static final int ASYNC_EVENT_CONFIG_CHANGED = 0x01000003;
	public static final int ASYNC_EVENT_UPDATE_RECORD_REMAINING = 0x01000004;
	public static final int ASYNC_EVENT_UPDATE_STILL_REMAINING = 0x01000005;
	public static final int ASYNC_EVENT_UPDATE_PHOTO_TIMELAPSE_DURATION = 0x01000006;

	public static final int ASYNC_EVENT_ENTER_MAGNIFY = 0x01000007;
	public static final int ASYNC_EVENT_EXIT_MAGNIFY = 0x01000008;
	public static final int ASYNC_EVENT_PHOTO_TIMELAPSE_STARTED = 0x01000009;
	public static final int ASYNC_EVENT_PHOTO_TIMElAPSE_STOPED = 0x0100000A;
	public static final int ASYNC_EVENT_PREF_CHANGED = 0x0100000B;

	/**
	 * The pushed event ids fall into three numeric groups; dispatch_async_event compares the
	 * "what" word of each frame against these exact values, and unknown ids are only logged.
	 */
	public static final int ASYNC_EVENT_PC_USB_CONNECTED = 0xF2;// 242

	public static final int ASYNC_EVENT_USB_CABLE = 0xF3;// 243
	public static final int ASYNC_EVENT_STILL_STREAMING_READY = 0xF4;// 244
	public static final int ASYNC_EVENT_NEW_FILE_CREATED = 0xF5;// 245
	public static final int ASYNC_EVENT_TEMPERATURE_CHANGED =  0xF6; //246

	public static final int EVENT_TYPE_RECORD_EOS = 0x0f;
	// ---------------------------------------------------------------

	public interface CameraEventListener {
		void localEventMonitorStoped();

		void localSessionXXXXX();

		/**
		 * tile is a packed value assembled from five payload bytes in dispatch_async_event, so it
		 * can exceed the int range.
		 */
		void asyncUpdateAfResult(boolean focused, long tile);

		void asyncRecordStarted();

		void asyncRecordStoped(int recordStopReason);

		void asyncModeChanged(int newMode);

		void asyncConfigChanged(int key, int value);

		void asyncEventRecordEos(int status);

		void asyncUpdateRecordDuration(int time);

		void asyncUpdatePlaybackDuration(int time);

		void asyncNewFileCreated(String filePath);

		void asyncUpdateBatteryLevel(int level);

		void asyncUsbCable();

		void asyncPcUsbConnected();

		void asyncUpdateRecordRemaining(int seconds);

		void asyncHdmiEvent();

		void asyncStillStreamingReady();

		void asyncUpdateStillRemaining(int stillRemainingCount);

		void asyncCardMounted();

		void asyncCardEjected();

		void asyncUpdatePhotoTimelapseDuration(int timelapseSeconds);

		void asyncEnterMagnify();

		void asyncExitMagnify();

		void asyncTimelapseStarted();

		void asyncTimelapseStoped();

        void asyncPrefChanged(int flag);

        void asyncTemparetureChanged(int temparature);
	}

	/**
	 * Callback for every command method; what arrives as Object depends on the method and on
	 * whether the HTTP exchange succeeded.
	 */
	public interface CameraRequestListener {
		/**
		 * 
		 * @param error
		 *            0 if success other wise failed
		 * @param code
		 *            http code
		 * @param Object
		 *            return object
		 */
		void OnRequestFinish(int error, int code, Object Object);
	}

	/**
	 * Passing null detaches the listener; pending dispatch runnables check for null again when
	 * they run and then do nothing.
	 */
	public void setmEventListener(CameraEventListener mEventListener) {
		if (mEventListener == null)
			this.mEventListener = null;
		else
			this.mEventListener = mEventListener;
	}

	private CameraEventListener mEventListener;

	/**
	 * Reads the volatile field without locking on the fast path and only enters the synchronized
	 * method while no instance exists yet.
	 */
	public static CameraController getSharedCameraController() {
		return sSharedInstance != null ? sSharedInstance
				: lockAndGetSharedCameraController();
	}

	private static Integer sSyncObject = new Integer(0);

	/**
	 * Synchronized on the class, so two threads racing through the first call still produce a
	 * single instance.
	 */
	private static synchronized CameraController lockAndGetSharedCameraController() {
		if (sSharedInstance == null)
			sSharedInstance = new CameraController();
		return sSharedInstance;
	}

	/**
	 * Volatile so a thread taking the unlocked fast path sees a fully constructed instance.
	 */
	private static volatile CameraController sSharedInstance = null;

	/**
	 * Static and shared by all callers; instance methods use it directly and rely on the
	 * constructor having created it.
	 */
	private static HttpRequestQueue mHttpRequestQueue;

	private CameraController() {
		// Must run before any command method, because those dereference mHttpRequestQueue without
		// checking it.
		initHttpRequestQueue();
		// new Handler() uses the current thread's Looper, so the first call to
		// getSharedCameraController must come from a thread that has one, typically the main
		// thread; all session ticks and event callbacks later run there.
		mHandler = new Handler();
	}

	public void cancelAllRequest() {
		if (mHttpRequestQueue != null) {
			mHttpRequestQueue.cancelAll();
		}
	}

	/**
	 * Also creates the queue on demand, so callers outside this class can get it before the
	 * controller exists.
	 */
	public static HttpRequestQueue getHttpRequestQueue() {
		initHttpRequestQueue();
		return mHttpRequestQueue;
	}

	/**
	 * Not synchronized; the queue is created and bound to the camera host and port only on the
	 * first call that finds it null.
	 */
	private static void initHttpRequestQueue() {
		if (mHttpRequestQueue == null) {
			mHttpRequestQueue = new HttpRequestQueue();
			mHttpRequestQueue.initWithIp(EAGLE_SERVER_ADDR, EAGLE_PORT);
		}
	}

	/**
	 * session support
	 */
	public static int SESSION_TIMER = 10 * 1000;
	public static String SESSION_HEARTBEAT = "heart_x_beat";
	private Handler mHandler;
	/**
	 * True from a successful open until close or a 409 reply; it gates both rescheduling of the
	 * heartbeat and repeated opens.
	 */
	private boolean mSessionTimerOn = false;

	/**
	 * Re-posts itself every SESSION_TIMER ms (10 seconds) while the flag stays set; once the flag
	 * drops, the next tick neither sends a heartbeat nor reschedules, so the loop ends by itself.
	 */
	private Runnable mSessionTimerRunnable = new Runnable() {
		public void run() {
			if (mSessionTimerOn) {
				heartBeatSession();
				mHandler.postDelayed(mSessionTimerRunnable, SESSION_TIMER);
			}
		}
	};

	/**
	 * If a session is already active, the listener is called at once with success and no request
	 * is sent.
	 */
	public void openSession(final CameraRequestListener listener) {
		if (mSessionTimerOn) {
			if (listener != null)
				listener.OnRequestFinish(0, 200, 0);
			return;
		}

		String url = URL_CTRL_SESSION;
		mHttpRequestQueue.request(url, HTTP_SHORT_TIMEOUT,
				new HttpRequestQueue.RequestListener() {

					@Override
					public void OnRequestFinish(int error, int code,
							byte[] responseData) {
						// Only a 200 reply with no transport error counts as success; the Object
						// passed on is 0 for success and -1 otherwise.
						if (error == 0 && code == 200) {
							if (!mSessionTimerOn) {
								// Removing any queued tick first keeps a single heartbeat chain
								// even if openSession is called twice before the first reply
								// arrives.
								mHandler.removeCallbacks(mSessionTimerRunnable);
								mHandler.postDelayed(mSessionTimerRunnable,
										SESSION_TIMER);
							}
							mSessionTimerOn = true;
							if (listener != null) {
								listener.OnRequestFinish(error, code, 0);
							}
						} else {
							// A 409 reply clears the flag; any other failure leaves an earlier
							// session state unchanged.
							if (code == 409) {
								mSessionTimerOn = false;
							}
							if (listener != null) {
								listener.OnRequestFinish(error, code, -1);
							}
						}
					}
				});
	}

	/**
	 * Fire-and-forget: the reply matters only if it is 409, which stops the heartbeat loop at its
	 * next tick.
	 */
	public void heartBeatSession() {
		String url = URL_CTRL_SESSION + "?action=" + SESSION_HEARTBEAT;
		mHttpRequestQueue.request(url, HTTP_SHORT_TIMEOUT,
				new HttpRequestQueue.RequestListener() {
					@Override
					public void OnRequestFinish(int error, int code,
							byte[] respond) {
						if (code == 409) {
							mSessionTimerOn = false;
						}
					}
				});
	}

	/**
	 * When no session is active, no request is sent and the listener is never called, so callers
	 * must not wait on it in that case.
	 */
	public void closeSession(final CameraRequestListener listener) {
		if (mSessionTimerOn && mHandler != null)
			mHandler.removeCallbacks(mSessionTimerRunnable);
		// The flag is cleared before the quit request goes out, so a tick that is already running
		// cannot reschedule in the meantime.
		if (mSessionTimerOn) {
			mSessionTimerOn = false;
			String url = URL_CTRL_SESSION + "?action=quit";
			mHttpRequestQueue.request(url, HTTP_SHORT_TIMEOUT,
					new HttpRequestQueue.RequestListener() {

						@Override
						public void OnRequestFinish(int error, int code,
								byte[] responseData) {
							if (listener != null) {
								if (error == 0 && code == 200) {
									listener.OnRequestFinish(error, code, 0);
								} else {
									listener.OnRequestFinish(error, code, -1);
								}
							}
							mSessionTimerOn = false;
						}
					});
		}
	}

	public void reqUpgrade(final CameraRequestListener listener) {
		String uploadUrl = "/ctrl/upgrade?action=ui_check";
		commonRequestForCode(uploadUrl, listener);
	}

	/**
	 * On a 200 reply the listener gets a CameraInfo, and on any other reply the raw response
	 * bytes.
	 */
	public void getInfo(final CameraRequestListener listener) {
		mHttpRequestQueue.request(URL_INFO, HTTP_SHORT_TIMEOUT,
				new HttpRequestQueue.RequestListener() {

					@Override
					public void OnRequestFinish(int error, int code,
							byte[] responseData) {
						if (listener != null) {
							if (error == 0 && code == 200
									&& responseData != null) {
								CameraInfo camera = new CameraInfo();
								StringBuilder strB = new StringBuilder();
								// Each byte becomes one char, so only single-byte characters come
								// through unchanged.
								for (int i = 0; i < responseData.length; i++) {
									strB.append((char) responseData[i]);
								}
								String strData = strB.toString();
								try {
									JSONTokener jsonParser = new JSONTokener(
											strData);
									JSONObject info = (JSONObject) jsonParser
											.nextValue();
									camera.model = info.getString("model");
									camera.softwareVersion = info
											.getString("sw");
									camera.hardwareVersion = info
											.getString("hw");
									camera.bleVersion = info.getString("ble");
									// bt_mac is optional; checking the raw text first avoids the
									// JSONException that getString throws for a missing key.
									if (strData.contains("bt_mac")) {
										camera.btMac = info.getString("bt_mac");
									}
								} catch (JSONException ex) {
									ex.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Sent even when parsing failed; fields read before the failure
								// stay set and the rest keep their defaults.
								listener.OnRequestFinish(error, code, camera);
							} else {
								listener.OnRequestFinish(error, code,
										responseData);
							}
						}
					}
				});
	}

    public void getDatetime(final CameraRequestListener listener) {
	}

    /**
     * date and time go into the URL as given, without encoding, so they must already be URL-safe;
     * on success the listener receives the parsed response code.
     */
    public void setDatetime(String date, String time, final CameraRequestListener listener) {
        String url = URL_DATE_TIME + "?date=" + date + "&time=" + time;
        mHttpRequestQueue.request(url, HTTP_COMMAND_TIMEOUT,
				new HttpRequestQueue.RequestListener() {

					@Override
					public void OnRequestFinish(int error, int code,
							byte[] responseData) {
						if (error == 0 && code == 200) {
							if (error == 0 && code == 200) {
								CameraRespond cameraRsp = CameraRespond
										.parseCameraResponse(responseData);
								listener.OnRequestFinish(error, code, cameraRsp.code);
							} else {
								listener.OnRequestFinish(error, code, responseData);
							}
						} else {
							listener.OnRequestFinish(error, code, responseData);
						}
					}
				});

	}

    public void setLensZoomConfig(String lensZoomValue, final CameraRequestListener listener){
    	setConfig("lens_zoom", lensZoomValue, listener);
	}

	public void getLensZoomConfig(final CameraRequestListener listener){
		getConfig("lens_zoom", listener);
	}

	/**
	 * On a 200 reply with RSP_OK the listener gets a CameraConfig, with RSP_OK missing it gets
	 * null, and on a failed exchange it gets the raw bytes; the response is decoded as UTF-8.
	 */
	public void getConfig(String key, int httpTimeout, final CameraRequestListener listener) {
		String url = URL_CTRL_GET + "?k=" + key;
		mHttpRequestQueue.request(url, httpTimeout,
				new HttpRequestQueue.RequestListener() {
					@Override
					public void OnRequestFinish(int error, int code,
							byte[] responseData) {
						if (error == 0 && code == 200) {
							CameraRespond cameraRsp = CameraRespond
									.parseCameraRespond(responseData, "UTF-8");
							if (cameraRsp.code == CameraRespond.RSP_OK) {
								CameraConfig config = CameraConfig
										.parseJsonConfig(cameraRsp.jObject);
								// numeric range (type 2) is turned into a choice list (type 1)
								if(null!=config&&null!=(config.mKey)
										&&config.mType==CameraConfig.kCameraConfigTypeRange
										&&config.mKey.equals("sharpness")
										){
									// A range config for "sharpness" is turned into a choice list.
									// For example, min 0, max 10 and step 5 give "0" and "5" from
									// the loop; i then stops at 10, which equals max, so "10" is
									// added too.
									int i=config.mMin;
									for(;i<config.mMax;i+=config.mStep){
										if(null==config.mChoices){
											config.mChoices=new ArrayList<String>();
										}
										config.mChoices.add(String.valueOf(i));
									}
									// max is added only when the steps land on it exactly; with
									// min 0, max 10 and step 3 the list is 0,3,6,9 and i ends at
									// 12, so 10 is left out.
									if(i==config.mMax){
										config.mChoices.add(String.valueOf(config.mMax));
									}
									config.mType=CameraConfig.kCameraConfigTypeChoice;
								}
								else
								if(null!=config&&null!=(config.mKey)
										&&config.mType==CameraConfig.kCameraConfigTypeRange
										&&config.mKey.equals("lens_focus_spd")
										){
										// Same conversion for "lens_focus_spd"; any other key
										// keeps its range type unchanged.
										int i=config.mMin;
										for(;i<config.mMax;i+=config.mStep){
											if(null==config.mChoices){
												config.mChoices=new ArrayList<String>();
											}
											config.mChoices.add(String.valueOf(i));
										}
										if(i==config.mMax){
											config.mChoices.add(String.valueOf(config.mMax));
										}
										config.mType=CameraConfig.kCameraConfigTypeChoice;
									}
								Log.d(TAG, "config>>" + config.toString());
								listener.OnRequestFinish(error, code, config);
							} else {
								listener.OnRequestFinish(error, code,
										null);
							}
						} else {
							listener.OnRequestFinish(error, code,
									responseData);
						}
					}
				});
	}

	/**
	 * Convenience overload that uses HTTP_COMMAND_TIMEOUT.
	 */
	public void getConfig(String key, final CameraRequestListener listener) {
		getConfig(key, HTTP_COMMAND_TIMEOUT, listener);
	}

	public void getTimeLapseStat(final CameraRequestListener listener) {
		String url = URL_CTRL_TIMELAPSE_STAT;
		commonRequestForMsg(url, listener);
	}

	public void getTempereture(final CameraRequestListener listener) {
		String url = URL_CTRL_TEMPERATURE;
		commonRequestForMsg(url, listener);
	}

	/**
	 * key and value are joined into /ctrl/set?key=value without URL encoding; the listener gets
	 * the camera's response code.
	 */
	public void setConfig(String key, String value,
			final CameraRequestListener listener) {
		StringBuilder strB = new StringBuilder();
		strB.append(URL_CTRL_SET).append("?").append(key).append("=")
				.append(value);
		String url = strB.toString();
		commonRequestForCode(url, listener);
	}

	public void isCardPresent(final CameraRequestListener listener) {
		String url = URL_CTRL_CARD + "?action=present";
		commonRequestForCode(url, listener);
	}

	public void formatCard(final CameraRequestListener listener) {
		String url = URL_CTRL_CARD + "?action=format";
		commonRequestForCode(url, listener);
	}

    /**
     * Sends action=clear to the same set endpoint that setConfig uses.
     */
    public void clearSettings(final CameraRequestListener listener) {
	    String url = URL_CTRL_SET + "?action=clear";
	    commonRequestForCode(url, listener);
    }

	public void magnifyPosition(Point point,
			final CameraRequestListener listener) {
		// Packs x into the upper 16 bits and y into the lower 16; for example x=3 and y=5 give
		// 3*65536+5 = 196613. Each coordinate therefore has to fit in 16 bits.
		String posString = String.valueOf((point.x << 16) + point.y);
		String url = URL_CTRL_MAGNIFY + "?action=enable&pos=" + posString;
		commonRequestForCode(url, listener);
	}

	public void exitMagnify(final CameraRequestListener listener) {
		String url = URL_CTRL_MAGNIFY + "?action=disable";
		commonRequestForCode(url, listener);
	}

	public void queryMagnify(final CameraRequestListener listener) {
		String url = URL_CTRL_MAGNIFY + "?action=query";
		commonRequestForCode(url, listener);
	}

	public void doAFAtTile(int afAtTile, final CameraRequestListener listener) {
		String url = CameraController.URL_CTRL_AF + "?pos="
				+ String.valueOf(afAtTile);
		commonRequestForCode(url, listener);
	}

	/**
	 * Pan and tilt commands share one endpoint, differ only by the action value, and pass speed
	 * through as text.
	 */
	public void panLeftAtSpeed(String panSpeed,
			final CameraRequestListener listener) {
		String url = URL_CTRL_PT + "?action=left&speed=" + panSpeed;
		commonRequestForCode(url, listener);
	}

	public void panRightAtSpeed(String panSpeed,
			final CameraRequestListener listener) {
		String url = URL_CTRL_PT + "?action=right&speed=" + panSpeed;
		commonRequestForCode(url, listener);
	}

	public void tilUpAtSpeed(String tilSpeed,
			final CameraRequestListener listener) {
		String url = URL_CTRL_PT + "?action=up&speed=" + tilSpeed;
		commonRequestForCode(url, listener);
	}

	public void tilDownAtSpeed(String tilSpeed,
			final CameraRequestListener listener) {
		String url = URL_CTRL_PT + "?action=down&speed=" + tilSpeed;
		commonRequestForCode(url, listener);
	}

	public void stopPanTilAtSpeed(String panTilSpeed,
			final CameraRequestListener listener) {
		String url = URL_CTRL_PT + "?action=stop&speed=" + panTilSpeed;
		commonRequestForCode(url, listener);
	}

	/**
	 * Returns the mode as the reply's "msg" string, using the long exposure timeout unless the
	 * overload gives another.
	 */
	public void getMode(final CameraRequestListener listener) {
		String url = URL_CTRL_MODE + "?action=query";
		switchMode(url, HTTP_EXPOSURE_TIME_LONG_TIMEOUT, listener);
	}

	public void getMode(int httpTimeout, final CameraRequestListener listener) {
		String url = URL_CTRL_MODE + "?action=query";
		switchMode(url, httpTimeout, listener);
	}

	public void toRecMode(final CameraRequestListener listener) {
		String url = URL_CTRL_MODE + "?action=to_rec";
		switchMode(url, listener);
	}

	public void toCaptureMode(final CameraRequestListener listener) {
		String url = URL_CTRL_MODE + "?action=to_cap";
		switchMode(url, listener);
	}

	public void toPlayBackMode(final CameraRequestListener listener) {
		String url = URL_CTRL_MODE + "?action=to_pb";
		switchMode(url, listener);
	}

	/**
	 * Mode switches report through commonRequestForMsg, so the listener gets the "msg" text and
	 * not a code.
	 */
	private void switchMode(String url, final CameraRequestListener listener) {
		commonRequestForMsg(url, listener);
	}

	private void switchMode(String url, int httpTimeout,
			final CameraRequestListener listener) {
		commonRequestForMsg(url, httpTimeout, listener);
	}

	public void startRecord(final CameraRequestListener listener) {
		String url = URL_CTRL_RECORDING + "?action=start";
		commonRequestForCode(url, listener);
	}

	public void startRecord(int httpTimeout,
			final CameraRequestListener listener) {
		String url = URL_CTRL_RECORDING + "?action=start";
		commonRequestForCode(url, httpTimeout, listener);
	}

	/**
	 * This overload reports the "msg" string, while the overload that takes a timeout reports the
	 * response code; callers must cast the result to match.
	 */
	public void stopRecord(final CameraRequestListener listener) {
		String url = URL_CTRL_RECORDING + "?action=stop";
		commonRequestForMsg(url, listener);
	}

	public void stopRecord(int httpTimeout, final CameraRequestListener listener) {
		String url = URL_CTRL_RECORDING + "?action=stop";
		commonRequestForCode(url, httpTimeout, listener);
	}

	public void getRecordRemaining(final CameraRequestListener listener) {
		String url = URL_CTRL_RECORDING + "?action=remain";
		commonRequestForMsg(url, listener);
	}

	/**
	 * Uses the long HTTP_CAPTURE_TIMEOUT because the reply comes only after the still is taken.
	 */
	public void capture(final CameraRequestListener listener) {
		String url = URL_CTRL_CAPTURE + "?action=cap";
		commonRequestForCode(url, HTTP_CAPTURE_TIMEOUT, listener);
	}

	public void capture(int time, final CameraRequestListener listener) {
		String url = URL_CTRL_CAPTURE + "?action=cap";
		commonRequestForCode(url, time, listener);
	}

	public void getStillRemaining(final CameraRequestListener listener) {
		String url = URL_CTRL_CAPTURE + "?action=remain";
		commonRequestForMsg(url, listener);
	}

	public void captureSingle(final CameraRequestListener listener) {
		String url = URL_CTRL_CAPTURE + "?action=single";
		commonRequestForMsg(url, listener);
	}

	public void stopBurstCapture(final CameraRequestListener listener) {
		String url = URL_CTRL_CAPTURE + "?action=cancel_burst";
		commonRequestForCode(url, HTTP_CAPTURE_BURST_TIMEOUT, listener);
	}

	/**
	 * A null path lists /DCIM/ itself.
	 */
	public void listDcim(final CameraRequestListener listener) {
		handleListFolder(null, 0, listener);
	}

	public void listFolder(String path, int fileFilter,
			final CameraRequestListener listener) {
		handleListFolder(path, fileFilter, listener);
	}

	// fileFilter: 1 = videos only, 2 = pictures only, anything else = all files
	private void handleListFolder(String path, int fileFilter,
			final CameraRequestListener listener) {
		// URL shapes: with path "clips", filter 1 gives /DCIM/clips/?v=1, filter 2 gives
		// /DCIM/clips/?p=1, and any other filter gives /DCIM/clips/.
		StringBuilder strB = new StringBuilder();
		strB.append(URL_DCIM);
		// The filter is applied only when a path is given; for the top-level listing it has no
		// effect.
		if (path != null) {
			if (fileFilter == 1) {
				strB.append(path).append("/?v=1");
			} else if (fileFilter == 2) {
				strB.append(path).append("/?p=1");
			} else {
				strB.append(path).append("/");
			}
		}

		String url = strB.toString();

		mHttpRequestQueue.request(url, HTTP_LIST_TIMEOUT,
				new HttpRequestQueue.RequestListener() {

					@Override
					public void OnRequestFinish(int error, int code,
							byte[] responseData) {
						if (error == 0 && code == 200) {
							CameraRespond cameraRsp = CameraRespond
									.parseCameraResponse(responseData);

							if (cameraRsp.code == CameraRespond.RSP_OK) {
								ArrayList<String> files = cameraRsp
										.getStringArrayList("files");
								// The list comes from the reply's "files" field and may be
								// whatever getStringArrayList returns for a missing key.
								listener.OnRequestFinish(error, code, files);
							} else {
								listener.OnRequestFinish(error, code,
										null);
							}
						} else {
							listener.OnRequestFinish(error, code,
									responseData);
						}
					}
				});
	}

	public void removeMediaItem(CameraMediaItem cameraMediaItem,
			final CameraRequestListener listener) {
		StringBuilder strB = new StringBuilder();
		strB.append(URL_DCIM).append(cameraMediaItem.mFolder).append("/")
				.append(cameraMediaItem.mFileName).append("?act=rm");
		String url = strB.toString();
		commonRequestForCode(url, listener);
	}

	/**
	 * Same URL scheme with act=info; on RSP_OK the listener gets a CameraMediaInfo.
	 */
	public void getMediaItemInfo(CameraMediaItem cameraMediaItem,
			final CameraRequestListener listener) {
		StringBuilder strB = new StringBuilder();
		strB.append(URL_DCIM).append(cameraMediaItem.mFolder).append("/")
				.append(cameraMediaItem.mFileName).append("?act=info");
		String url = strB.toString();
		mHttpRequestQueue.request(url, HTTP_COMMAND_TIMEOUT,
				new HttpRequestQueue.RequestListener() {

					@Override
					public void OnRequestFinish(int error, int code,
							byte[] responseData) {
						if (error == 0 && code == 200) {
							CameraRespond cameraRsp = CameraRespond
									.parseCameraResponse(responseData);
							if (cameraRsp.code == CameraRespond.RSP_OK) {
								CameraMediaInfo info = cameraRsp
										.getCameraMediaInfo();
								listener.OnRequestFinish(error, code, info);
							} else {
								listener.OnRequestFinish(error, code,
										null);
							}
						} else {
							listener.OnRequestFinish(error, code,
									responseData);
						}
					}
				});
	}

	public void getFaces(final CameraRequestListener listener) {

		mHttpRequestQueue.request(URL_CTRL_FACE, HTTP_SHORT_TIMEOUT,
				new HttpRequestQueue.RequestListener() {

					@Override
					public void OnRequestFinish(int error, int code,
							byte[] responseData) {
						if (error == 0 && code == 200) {
							CameraRespond cameraRsp = CameraRespond
									.parseCameraResponse(responseData);
							if (cameraRsp.code == CameraRespond.RSP_OK) {
								// Face rectangles come from getFaceRect on the parsed reply;
								// RSP_OK missing gives null.
								Rect[] faces = cameraRsp.getFaceRect();
								listener.OnRequestFinish(error, code, faces);
							} else {
								listener.OnRequestFinish(error, code,
										null);
							}
						} else {
							listener.OnRequestFinish(error, code,
									responseData);
						}
					}
				});
	}

	/**
	 * All parameters are concatenated into the query as given, so string values must already be
	 * URL-safe.
	 */
	public void startPlaybackFile(String path, String opt, String speed,
			int offset, final CameraRequestListener listener) {

		String url = URL_CTRL_PLAYBACK + "?action=start" + "&file=" + path
				+ "&opt=" + opt + "&speed=" + speed + "&offset=" + offset;
		commonRequestForCode(url, listener);
	}

	/**
	 * The opt parameter is appended only when non-null.
	 */
	public void stopPlayback(String opt, final CameraRequestListener listener) {
		String url = null;
		if (opt != null) {
			url = URL_CTRL_PLAYBACK + "?action=stop" + "&opt=" + opt;
		} else {
			url = URL_CTRL_PLAYBACK + "?action=stop";
		}
		commonRequestForCode(url, listener);
	}

	public void pausePlayback(final CameraRequestListener listener) {
		String url = URL_CTRL_PLAYBACK + "?action=pause";
		commonRequestForCode(url, listener);
	}

	public void resumePlayback(String opt, final CameraRequestListener listener) {
		String url = URL_CTRL_PLAYBACK + "?action=resume";
		commonRequestForCode(url, listener);
	}

	/**
	 * Default-timeout twin of the overload below; the listener may be null here, and the request
	 * is still sent.
	 */
	private void commonRequestForCode(String url,
			final CameraRequestListener listener) {
		mHttpRequestQueue.request(url, HTTP_COMMAND_TIMEOUT,
				new HttpRequestQueue.RequestListener() {

					@Override
					public void OnRequestFinish(int error, int code,
							byte[] responseData) {
						if (listener != null) {
							// On success the listener gets the parsed CameraRespond code, so
							// callers compare it with CameraRespond.RSP_OK.
							if (error == 0 && code == 200) {
								CameraRespond cameraRsp = CameraRespond
										.parseCameraResponse(responseData);
								listener.OnRequestFinish(error, code,
										cameraRsp.code);
							} else {
								// On a transport error or a non-200 status the raw bytes are
								// passed instead, possibly null, so the Object type tells the two
								// cases apart.
								listener.OnRequestFinish(error, code,
										responseData);
							}
						}
					}
				});
	}

	/**
	 * Same as the overload above, but with a caller-chosen timeout.
	 */
	private void commonRequestForCode(String url, int timeout,
			final CameraRequestListener listener) {
		mHttpRequestQueue.request(url, timeout,
				new HttpRequestQueue.RequestListener() {

					@Override
					public void OnRequestFinish(int error, int code,
							byte[] responseData) {
						if (listener != null) {
							if (error == 0 && code == 200) {
								CameraRespond cameraRsp = CameraRespond
										.parseCameraResponse(responseData);
								listener.OnRequestFinish(error, code,
										cameraRsp.code);
							} else {
								listener.OnRequestFinish(error, code,
										responseData);
							}
						}
					}
				});
	}

	/**
	 * The listener is called without a null check, so callers must pass one; the result is the
	 * reply's "msg" string on RSP_OK, null for other codes, or the raw bytes on failure.
	 */
	private void commonRequestForMsg(String url,
			final CameraRequestListener listener) {
		mHttpRequestQueue.request(url, HTTP_COMMAND_TIMEOUT,
				new HttpRequestQueue.RequestListener() {

					@Override
					public void OnRequestFinish(int error, int code,
							byte[] responseData) {
						if (error == 0 && code == 200) {
							CameraRespond cameraRsp = CameraRespond
									.parseCameraResponse(responseData);
							String msg = null;
							if (cameraRsp.code == CameraRespond.RSP_OK) {
								msg = cameraRsp.getString("msg");
							}
							listener.OnRequestFinish(error, code, msg);
						} else {
							listener.OnRequestFinish(error, code,
									responseData);
						}
					}
				});
	}

	private void commonRequestForMsg(String url, int httpTimeout,
			final CameraRequestListener listener) {
		mHttpRequestQueue.request(url, httpTimeout,
				new HttpRequestQueue.RequestListener() {

					@Override
					public void OnRequestFinish(int error, int code,
							byte[] responseData) {
						if (error == 0 && code == 200) {
							CameraRespond cameraRsp = CameraRespond
									.parseCameraResponse(responseData);
							String msg = null;
							if (cameraRsp.code == CameraRespond.RSP_OK) {
								msg = cameraRsp.getString("msg");
							}
							listener.OnRequestFinish(error, code, msg);
						} else {
							listener.OnRequestFinish(error, code,
									responseData);
						}
					}
				});
	}

	public void shutdown(final CameraRequestListener listener) {
		String url = URL_CTRL_SHUTDOWN;
		commonRequestForCode(url, listener);
	}

	/**
	 * Restarting always stops any running monitor first, so at most one monitor started here is
	 * tracked at a time.
	 */
	public void startEventMonitor() {
		stopEventMonitor();
		mEventMonitor = new EventMonitor();
		Thread thr = new Thread(mEventMonitor);
		thr.setName("event_monitor");
		thr.start();
	}

	/**
	 * Only signals the monitor thread through its pipe; the thread closes its socket and ends
	 * asynchronously.
	 */
	public void stopEventMonitor() {
		if (mEventMonitor != null) {
			mEventMonitor.stop();
			mEventMonitor = null;
		}
	}

	/**
	 * Runs on its own thread, reading the event socket with a Selector that also watches a pipe;
	 * closing the pipe's sink end from stop() wakes the selector and ends the loop.
	 */
	class EventMonitor implements Runnable {
		/**
		 * Size of the frame reassembly buffer; a frame's declared payload may be at most MAX_LEN -
		 * 4 = 124 bytes.
		 */
		private static final int MAX_LEN = 128;
		Pipe.SinkChannel mPipeSink;
		Pipe.SourceChannel mPipeSource;
		private ByteBuffer mBuff;
		/**
		 * Number of unparsed bytes held at the start of mBuff between reads.
		 */
		private int mLen;
		SocketChannel mSocketChannel;

		/**
		 * If the pipe cannot be opened, the channels stay null and run() fails when it configures
		 * mPipeSource.
		 */
		public EventMonitor() {
			try {
				Pipe monitor_pipe = Pipe.open();
				mPipeSink = monitor_pipe.sink();
				mPipeSource = monitor_pipe.source();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mBuff = ByteBuffer.allocate(MAX_LEN);
			mBuff.order(ByteOrder.BIG_ENDIAN);
			mLen = 0;
		}

		/**
		 * Closing the sink makes the source readable at end-of-stream, which run() treats as the
		 * stop request.
		 */
		public void stop() {
			if (mPipeSink != null) {
				try {
					mPipeSink.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Frames are |int msgLen|int what|payload| in big-endian order, where msgLen counts the
		 * bytes after the length word. For example, 16 bytes holding msgLen=12, what, data0 and
		 * data1 dispatch one event and leave mLen at 0.
		 */
		public void parse(byte[] ary, int offset, int len) {
			try {
				// New bytes are appended after the mLen bytes left over from the previous call;
				// run() limits each read to MAX_LEN - mLen so they fit.
				mBuff.position(mLen);
				mBuff.put(ary, 0, len);
				mLen += len;
			} catch (Exception e) {
				e.printStackTrace();
				Log.d(TAG, "dump>>mLen:" + mLen + " len" + len);
			}
			// Parsing always restarts from the start of the buffer, where any leftover partial
			// frame was moved.
			mBuff.rewind();
			while (mLen > 0) {
				// Fewer than 4 bytes cannot hold a length word, so the tail is moved to the front
				// and kept for the next read.
				if (mLen < 4) {
					int pos = mBuff.position();
					if (pos > 0) { // move to begin
						mBuff.rewind();
						for (int i = 0; i < mLen; i++) {
							mBuff.put(mBuff.get(i + pos));
						}
					}
					break;
				}
				int msgLen = mBuff.getInt();
				// A length outside 0..124 cannot fit the buffer; all buffered bytes are dropped
				// and parsing resumes with the next read.
				if (msgLen < 0 || msgLen > MAX_LEN - 4) {
					Log.d(TAG, "invalid msgLen:" + msgLen + " mLen:" + mLen);
					mLen = 0;
					break;
				}
				// A full frame needs msgLen + 4 bytes in the buffer; otherwise the branch below
				// keeps the partial frame.
				if (mLen >= msgLen + 4) {
					// Frames with payload shorter than 4 bytes carry no event id and are skipped
					// without dispatch.
					if (msgLen >= 4) {
						int what, data0 = -1, data1 = -1;
						what = mBuff.getInt();
						// The AF result keeps its raw payload, everything after the what word, for
						// dispatch_async_event to decode.
						if (ASYNC_EVENT_UPDATE_AF_RESULT == what) {
							byte[] rawData = new byte[msgLen];
							mBuff.get(rawData, 0,
									Math.min(msgLen - 4, mBuff.remaining()));
							dispatch_async_event(what, data0, data1, rawData);
						} else if (ASYNC_EVENT_NEW_FILE_CREATED == what) {
							// The new-file event may have no payload, in which case it dispatches
							// with a null path, or it may carry the path bytes after the what
							// word.
							if (msgLen == 4) {
								Log.d(TAG, "what:" + what + " data0:" + data0
										+ " data1:" + data1);
								dispatch_async_event(what, 0, 0, null);
							} else if (msgLen > 4) {
								byte[] rawDataPath = new byte[msgLen - 4];
								mBuff.get(rawDataPath, 0, msgLen - 4);
								dispatch_async_event(what, 0, 0, rawDataPath);
							}
						} else {
							// Generic events read up to two ints; missing ones stay -1. A 20-byte
							// payload reads data0 and data1 and discards (20-12)/4 = 2 more ints.
							if (msgLen >= 8) {
								data0 = mBuff.getInt();
							}
							if (msgLen >= 12) {
								data1 = mBuff.getInt();
							}
							for (int i = (msgLen - 12) / 4; i > 0; i--) {
								mBuff.getInt(); // discard extra "int"
							}
							Log.d(TAG, "what:" + what + " data0:" + data0
									+ " data1:" + data1);
							dispatch_async_event(what, data0, data1, null);
						}
					}
					// Consumes the whole frame, so the loop continues with the next frame at the
					// current buffer position.
					mLen -= (msgLen + 4);
				} else {
					// The length word has already been read, so stepping back 4 bytes keeps it
					// with the partial frame when it is moved to the front.
					int pos = mBuff.position() - 4;
					if (pos > 0) { // move to begin
						mBuff.rewind();
						for (int i = 0; i < mLen; i++) {
							mBuff.put(mBuff.get(i + pos));
						}
					}
					break;
				}
			}
			Log.d(TAG, "all msg done. mLen:" + mLen);
		}

		@Override
		public void run() {
			Selector selector = null;
			try {
				// A bare HTTP GET written straight onto the socket; the connection is then kept
				// open and read as a stream.
				String msg = "GET /ctrl/event HTTP/1.1\r\n" + "\r\n";
				ByteBuffer byteBuffer = ByteBuffer.allocate(256);
				boolean working = true;
				selector = Selector.open();
				InetSocketAddress adress = new InetSocketAddress(
						EAGLE_SERVER_ADDR, EAGLE_PORT);
				mSocketChannel = SocketChannel.open();
				mSocketChannel.connect(adress);
				mSocketChannel.write(ByteBuffer.wrap(msg.getBytes()));
				// The connect and the request write happen while the channel is still blocking; it
				// switches to non-blocking only afterwards, which the Selector requires.
				mSocketChannel.configureBlocking(false);
				mPipeSource.configureBlocking(false);

				// Runs until the peer closes, a read returns nothing, select reports no keys, or
				// the pipe signals stop.
				while (working) {
					mPipeSource.register(selector, SelectionKey.OP_READ);
					mSocketChannel.register(selector, SelectionKey.OP_READ);
					selector.keys().size();
					if (selector.select() > 0) {
						Set<SelectionKey> seletionKey = selector
								.selectedKeys();
						Iterator<SelectionKey> it = seletionKey.iterator();
						while (it.hasNext()) {
							SelectionKey key = null;
							key = it.next();
							if (key.channel().equals(mSocketChannel)) {// http
								if (key.isReadable()) {
									int len = 0;
									byteBuffer.clear();
									// Caps the read to the free space left in mBuff, so parse
									// never receives more than it can append.
									byteBuffer.limit(MAX_LEN - mLen);
									len = mSocketChannel.read(byteBuffer);
									if (len > 0) {
										Log.d(TAG, "read event, len:" + len);
										parse(byteBuffer.array(), 0, len);
									} else {
										// A read of 0 or -1 (end of stream) ends the monitor.
										working = false;
									}
								}
							} else if (key.channel().equals(mPipeSource)) {// Pipe
								// Any readable event on the pipe means stop() closed the sink.
								if (key.isReadable()) {
									working = false;
									break;
								}
							}
						}
						it.remove();
					} else {
						working = false;
					}
				}

				mSocketChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Cleanup runs on every exit path, including a failed connect, so the selector,
				// socket and pipe source are always released.
				try {
					if (selector != null)
						selector.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (mSocketChannel != null)
						mSocketChannel.close();
					if (mPipeSource != null)
						mPipeSource.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// After cleanup, localEventMonitorStoped is posted to the Handler's thread; the
			// listener is read again there because it may have changed.
			if (mEventListener != null)
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						CameraEventListener listener = mEventListener;
						if (listener != null)
							listener.localEventMonitorStoped();
					}
				});
		}
	}

	/**
	 * Set and cleared only through startEventMonitor and stopEventMonitor.
	 */
	private EventMonitor mEventMonitor;

	// ---------------------------------------------
	// |int msglen|what|data0|data1|-|-|-|-|
	// ---------------------------------------------
	private void dispatch_async_event(final int what/* msg id */, int data0,
			int data1, byte[] rawData/* arg */) {
		// Runs on the monitor thread and posts to the Handler, so every listener callback arrives
		// on the Handler's Looper thread, in arrival order.
		if (mEventListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Checked again because the listener can be cleared between posting and
					// running.
					if (mEventListener == null)
						return;
					switch (what) {
					case ASYNC_EVENT_HDMI_EVENT: {
						Log.d(TAG, "ASYNC_EVENT_HDMI_EVENT");
						break;
					}
					case ASYNC_EVENT_SDCARD_EVENT: {
						Log.d(TAG, "ASYNC_EVENT_SDCARD_EVENT");
						int slot, action;
						slot = data0;
						action = data1;
						// Only this one slot and these two action values trigger a callback; any
						// other combination is only logged.
						if (slot == 2) {
							if (action == 0x100) {
								mEventListener.asyncCardMounted();
							} else if (action == 0x2) {
								mEventListener.asyncCardEjected();
							}
						}
						break;
					}
					case ASYNC_EVENT_RECORD_EOS: {
						Log.d(TAG, "ASYNC_EVENT_RECORD_EOS");
						mEventListener.asyncEventRecordEos(data0);
						break;
					}
					case ASYNC_EVENT_CAPTURE_DONE: {
						Log.d(TAG, "ASYNC_EVENT_CAPTURE_DONE");
						break;
					}
					case ASYNC_EVENT_ZOOM_DONE: {
						Log.d(TAG, "ASYNC_EVENT_ZOOM_DONE");
						break;
					}
					case ASYNC_EVENT_PLAYBACK_EOS: {
						Log.d(TAG, "ASYNC_EVENT_PLAYBACK_EOS");
						break;
					}
					case ASYNC_EVENT_UPDATE_RECORD_INFO: {
						Log.d(TAG, "ASYNC_EVENT_UPDATE_RECORD_INFO");
						mEventListener.asyncUpdateRecordDuration(data0);
						break;
					}
					case ASYNC_EVENT_UPDATE_PLAYBACK_INFO: {
						Log.d(TAG, "ASYNC_EVENT_UPDATE_PLAYBACK_INFO");
						mEventListener.asyncUpdatePlaybackDuration(data0);
						break;
					}
					case ASYNC_EVENT_UPDATE_BATTERY_LEVEL: {
						Log.d(TAG, "ASYNC_EVENT_UPDATE_BATTERY_LEVEL");
						mEventListener.asyncUpdateBatteryLevel(data0);
						break;
					}
					case ASYNC_EVENT_UPDATE_AF_RESULT: {
						Log.d(TAG, "ASYNC_EVENT_UPDATE_AF_RESULT");
						// rawData holds the payload after the what word and is msgLen bytes long,
						// so this needs a frame whose msgLen is at least 12.
						if (rawData != null && rawData.length >= 12) {
							// Payload byte 3 equal to 1 means focused; any other value means not
							// focused.
							boolean focused = rawData[3] == 1 ? true : false;
							// Builds a 40-bit value: payload byte 6 supplies bits 32-39, byte 7
							// bits 24-31, and bytes 0, 1 and 2 the low 24 bits, in that order.
							long tiles = ((long) (rawData[6] & 0xff) << 32)
									| ((long) (rawData[7] & 0xff) << 24)
									| ((long) (rawData[0] & 0xff) << 16)
									| ((long) (rawData[1] & 0xff) << 8)
									| (long) (rawData[2] & 0xff);
							mEventListener.asyncUpdateAfResult(focused, tiles);
						}

						break;
					}
					case ASYNC_EVENT_RECORD_STARTED: {
						Log.d(TAG, "ASYNC_EVENT_RECORD_STARTED");
						mEventListener.asyncRecordStarted();
						break;
					}
					case ASYNC_EVENT_RECORD_STOPED: {
						Log.d(TAG, "ASYNC_EVENT_RECORD_STOPED");
						mEventListener.asyncRecordStoped(data0);
						break;
					}
					case ASYNC_EVENT_MODE_CHANGED: {
						Log.d(TAG, "ASYNC_EVENT_MODE_CHANGED");
						mEventListener.asyncModeChanged(data0);
						break;
					}
					case ASYNC_EVENT_CONFIG_CHANGED: {
						Log.d(TAG, "ASYNC_EVENT_CONFIG_CHANGED");
						mEventListener.asyncConfigChanged(data0, data1);
						break;
					}
					case ASYNC_EVENT_UPDATE_RECORD_REMAINING: {
						Log.d(TAG, "ASYNC_EVENT_UPDATE_RECORD_REMAINING");
						mEventListener.asyncUpdateRecordRemaining(data0);
						break;
					}
					case ASYNC_EVENT_USB_CABLE: {
						Log.d(TAG, "ASYNC_EVENT_USB_CABLE");
						mEventListener.asyncUsbCable();
						break;
					}
					case ASYNC_EVENT_PC_USB_CONNECTED: {
						Log.d(TAG, "ASYNC_EVENT_PC_USB_CONNECTED");
						mEventListener.asyncPcUsbConnected();
						break;
					}
					case ASYNC_EVENT_STILL_STREAMING_READY: {
						Log.d(TAG, "ASYNC_EVENT_STILL_STREAMING_READY");
						mEventListener.asyncStillStreamingReady();
						break;
					}
					case ASYNC_EVENT_UPDATE_STILL_REMAINING: {
						Log.d(TAG, "ASYNC_EVENT_UPDATE_STILL_REMAINING");
						mEventListener.asyncUpdateStillRemaining(data0);
						break;
					}
					case ASYNC_EVENT_NEW_FILE_CREATED: {
						Log.d(TAG, "ASYNC_EVENT_NEW_FILE_CREATED");
						String filePath = null;
						// The path bytes are decoded with the platform default charset; a frame
						// without a payload gives a null path.
						if (rawData != null) {
							filePath = new String(rawData);
						}
						Log.d(TAG, "what:" + what + " file path:" + filePath);
						mEventListener.asyncNewFileCreated(filePath);
						break;
					}
					case ASYNC_EVENT_TEMPERATURE_CHANGED: {
						Log.d(TAG, "ASYNC_EVENT_TEMPERATURE_CHANGED");
						mEventListener.asyncTemparetureChanged(data0);
						break;
					}
					case ASYNC_EVENT_UPDATE_PHOTO_TIMELAPSE_DURATION: {
						Log.d(TAG, "ASYNC_EVENT_UPDATE_PHOTO_TIMELAPSE_DURATION");
						mEventListener.asyncUpdatePhotoTimelapseDuration(data0);
						break;
					}
					case ASYNC_EVENT_ENTER_MAGNIFY: {
						Log.d(TAG, "ASYNC_EVENT_ENTER_MAGNIFY");
						mEventListener.asyncEnterMagnify();
						break;
					}
					case ASYNC_EVENT_EXIT_MAGNIFY: {
						Log.d(TAG, "ASYNC_EVENT_EXIT_MAGNIFY");
						mEventListener.asyncExitMagnify();
						break;
					}
					case ASYNC_EVENT_PHOTO_TIMELAPSE_STARTED: {
						Log.d(TAG, "ASYNC_EVENT_PHOTO_TIMELAPSE_STARTED");
						mEventListener.asyncTimelapseStarted();
						break;
					}
					case ASYNC_EVENT_PHOTO_TIMElAPSE_STOPED: {
						Log.d(TAG, "ASYNC_EVENT_PHOTO_TIMElAPSE_STOPED");
						mEventListener.asyncTimelapseStoped();
						break;
					}
					case ASYNC_EVENT_PREF_CHANGED: {
						Log.d(TAG, "ASYNC_EVENT_PREF_CHANGED");
						mEventListener.asyncPrefChanged(data0);
						break;
					}
					// Ids with no case here, such as those handled only by logging or unknown
					// ones, reach no listener method.
					default: {
						Log.d(TAG, "default ASYNC_ what:" + what);
					}
					}
				}
			});
		}
	}

	/**
	 * Lookup table that holds two characters per byte value, in byte order.
	 */
	private static final char[] BYTE2HEX = "000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F202122232425262728292A2B2C2D2E2F303132333435363738393A3B3C3D3E3F404142434445464748494A4B4C4D4E4F505152535455565758595A5B5C5D5E5F606162636465666768696A6B6C6D6E6F707172737475767778797A7B7C7D7E7F808182838485868788898A8B8C8D8E8F909192939495969798999A9B9C9D9E9FA0A1A2A3A4A5A6A7A8A9AAABACADAEAFB0B1B2B3B4B5B6B7B8B9BABBBCBDBEBFC0C1C2C3C4C5C6C7C8C9CACBCCCDCECFD0D1D2D3D4D5D6D7D8D9DADBDCDDDEDFE0E1E2E3E4E5E6E7E8E9EAEBECEDEEEFF0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF"
			.toCharArray();

	/**
	 * Each byte maps to the two table characters at index 2*(byte & 0xff); for example, byte -1
	 * becomes 255 and uses indices 510 and 511. len must not exceed bytes.length, and the result
	 * has 2*len characters.
	 */
	public static String getHexString(byte[] bytes, int len) {
		int o = 0, p = 0;
		char[] cas = new char[len << 1];
		while (o < len) {
			int h = ((bytes[o++] & 0xff) << 1);
			cas[p++] = BYTE2HEX[h++];
			cas[p++] = BYTE2HEX[h];
		}
		return new String(cas);
	}

	/**
	 * A null array gives null, and an empty array gives an empty string.
	 */
	public static String getHexString(byte[] bytes) {
		if (bytes == null)
			return null;
		return getHexString(bytes, bytes.length);
	}
}
