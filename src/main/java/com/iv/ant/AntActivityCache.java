/*
 * Queues events for one named activity and hands them to AntCoreService once a binding exists and
 * the service reports ready. bindService starts and binds the service, and the connection callback
 * stores the binder's service and sets the two flags. Each of the three handlers keeps its own
 * pending list: events arriving while binding, or while the service is not ready, are appended.
 * The next event that finds the service ready sends the list in arrival order and then itself.
 * Events arriving when neither bound nor binding are logged and dropped.
 */
package com.iv.ant;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.ListIterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AntActivityCache {
	/**
	 * Set only after onServiceConnected has stored mAntCoreService, because the handlers call the
	 * service directly whenever this is true.
	 */
	public boolean mIsBound = false;
	/**
	 * True from a successful bindService call until a connection callback arrives or it is unbound.
	 */
	public boolean mIsBinding = false;

	private final static String TAG ="AntActivityCache";

	public String mActivityName;
	/**
	 * Pending lists, one per event kind, filled while binding or while the service is not ready
	 * and cleared after each flush.
	 */
	private ArrayList<JSONObject> mPaddingJEvent;
	private ArrayList<String> mPaddingStrEvent;
	private ArrayList<TimeEventEntry> mPaddingTimeEvent;

	private static final boolean DEBUG_ON = AntConfig.DebugLog;

	/**
	 * uptime holds wall-clock milliseconds taken when handleTimeEvent is called, not when the
	 * entry reaches the service.
	 */
	public final class TimeEventEntry{
		public String eventId;
		public boolean begin;
		public long uptime;
		@Override
		public String toString(){
			String result= "eventId:" + eventId +
					" begin:" + begin +
					" uptime:" + uptime;
			return result;
		}
	}

	public AntActivityCache(String activityName){
		mActivityName = activityName;
		mPaddingJEvent =new ArrayList<JSONObject>();
		mPaddingStrEvent = new ArrayList<String>();
		mPaddingTimeEvent = new ArrayList<TimeEventEntry>();

		// Created once here so that unbindService passes the same ServiceConnection instance that
		// bindService registered.
		mServiceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				// The cast expects the in-process binder of AntCoreService; any other binder type
				// throws ClassCastException.
				AntCoreService.LocalBinder binder = (AntCoreService.LocalBinder) service;
				mAntCoreService = binder.getService();
				mIsBound = true;
				mIsBinding = false;
				if(DEBUG_ON)
					Log.d(TAG, mActivityName + " onServiceConnected");
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				mIsBound = false;
				mIsBinding = false;
				if(DEBUG_ON)
					Log.d(TAG, mActivityName + " onServiceDisconnected");
			}

		};
		
	}

	public void bindService(Context ctx){
		// Skips a second bind while connected or while a connection is still pending.
		if (!mIsBound && !mIsBinding) {
			Intent intent = new Intent(ctx, AntCoreService.class);

			if(DEBUG_ON)
				Log.d(TAG, mActivityName + " startService() call");
			// Starting the service before binding keeps it running after this client unbinds,
			// until it is stopped.
			ctx.startService(intent);
			// connect to service
			if (DEBUG_ON)
				Log.d(TAG, mActivityName + " bindService() call");

			if (ctx.bindService(intent, mServiceConnection,
					Context.BIND_AUTO_CREATE)) {
				// True only means the request was accepted; the connection arrives later through
				// the callback, and events queue until then.
				mIsBinding = true;
			} else {
				if(DEBUG_ON)
					Log.e(TAG, mActivityName + " Failed to bind service !");
				mIsBinding = false;
			}
		} else if(DEBUG_ON) {
			Log.w(TAG, mActivityName + " already bound, skip binding again!");
		}
	}
	
	public void unbindService(Context ctx) {
		if (mIsBound) {
			// flush the pending events
			handleEvent((JSONObject)null);
			handleEvent((String)null);
			
			// With mIsBinding also false at this point, later handler calls take the log-and-drop
			// branch.
			mIsBound = false; //make sure the delayed handle is ignored.

			mAntCoreService.beforeUnbind(mActivityName);

			// Unbind from service
			if(DEBUG_ON)
				Log.d(TAG, mActivityName + " unbindService() call");
			ctx.unbindService(mServiceConnection);
		} else if(mIsBinding){
			// Unbinding while a bind is pending cancels the pending connection.
			if(DEBUG_ON) {
				Log.e(TAG, mActivityName + " shit!!! UnbindService mIsBinding="+mIsBinding);
			}
			mIsBinding = false;
			ctx.unbindService(mServiceConnection);
		} else {
			Log.v(TAG, mActivityName+" not bound, not need to unbindService");
		}
	}

	public AntCoreService mAntCoreService;
	public ServiceConnection mServiceConnection;

	// handle event
	public void handleEvent(String eventId) {
		// Checked before mIsBound, so events arriving before onServiceConnected are queued even
		// though mAntCoreService may still be null.
		if (mIsBinding) {
			mPaddingStrEvent.add(eventId);
		} else if (mIsBound) {
			if (mAntCoreService.IsReady()) {
				for (ListIterator<String> i = mPaddingStrEvent.listIterator(); i
						.hasNext();) {
					if(DEBUG_ON)
						Log.d(TAG, mActivityName
							+ " flushing the padding string event!");
					String e = i.next();
					mAntCoreService.handleEvent(e);
				}
				// handle current event
				mAntCoreService.handleEvent(eventId);
				// The list is cleared only after every forward returns; if one throws, all entries
				// stay queued and are sent again on the next flush.
				mPaddingStrEvent.clear();
			} else {
				mPaddingStrEvent.add(eventId);
			}
		} else {
			if (DEBUG_ON)
				Log.w(TAG, mActivityName + " onEvent service not bound!");
		}
	}

	// handle event
	public void handleTimeEvent(String eventId,boolean begin) {
		TimeEventEntry timeEvent=new TimeEventEntry();
		timeEvent.eventId=eventId;
		timeEvent.begin = begin;
		// Stamped at call time, so a begin entry queued at 1000 ms still carries 1000 when it is
		// delivered later.
		timeEvent.uptime = System.currentTimeMillis();
		if (mIsBinding) {
			mPaddingTimeEvent.add(timeEvent);
		} else if (mIsBound) {
			if (mAntCoreService.IsReady()) {
				for (ListIterator<TimeEventEntry> i = mPaddingTimeEvent.listIterator(); i
						.hasNext();) {
					if(DEBUG_ON)
						Log.d(TAG, mActivityName
							+ " flushing the padding time event!");
					TimeEventEntry e = i.next();
					mAntCoreService.handleTimeEvent(e);
				}
				// handle current event
				mAntCoreService.handleTimeEvent(timeEvent);
				mPaddingTimeEvent.clear();
			} else {
				mPaddingTimeEvent.add(timeEvent);
			}
		} else {
			if (DEBUG_ON)
				Log.w(TAG, mActivityName + " onEvent service not bound!");
		}
	}

	// handle event
	public void handleEvent(JSONObject jEvent) {

		// Only non-null events get the "Now" field, added to the caller's own object; the null
		// used by unbindService passes through unstamped.
		if(null!=jEvent) {
			//attach the timestamp to the event.
			Date date=new Date(System.currentTimeMillis());
			
			try{
				jEvent.put("Now",date.toGMTString());
			}catch(JSONException je){
				if(DEBUG_ON)
					je.printStackTrace();
			}
		}
		
		if (mIsBinding) {
			mPaddingJEvent.add(jEvent);
		} else if (mIsBound) {
			if (mAntCoreService.IsReady()) {
				for (ListIterator<JSONObject> i = mPaddingJEvent.listIterator(); i
						.hasNext();) {
					if(DEBUG_ON)
						Log.d(TAG, mActivityName
							+ " flushing the padding json event!");
					JSONObject e = i.next();
					mAntCoreService.handleEvent(e);
				}
				// handle current event
				mAntCoreService.handleEvent(jEvent);
				mPaddingJEvent.clear();
			} else {
				mPaddingJEvent.add(jEvent);
			}
		} else {
			if (DEBUG_ON)
				Log.w(TAG, mActivityName + " onEvent service not bound!");
		}
	}

    /**
     * Goes straight to the service without the bound checks or queueing above, so it needs an
     * earlier onServiceConnected.
     */
    public boolean forceWrite(JSONObject jErr){
        return mAntCoreService.forceWrite(jErr);
    }
}
