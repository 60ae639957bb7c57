/*
 * Lets the user view and change the camera's capture drive mode (single, self timer, continuous or
 * time lapse) through the shared CameraController, marking the active mode with a check image.
 * Each onResume opens a session and then reads the mode, either from one drive_mode key (new API,
 * chosen by an intent extra) or from the burst and photo_tl keys (old API). Row clicks send
 * setConfig requests whose callbacks mark the new mode through updateCheckedVisibale, which also
 * records mSelectMode; goBack and onBackPressed return that value to the caller. Failed requests
 * go through AlertError, which cancels pending requests and shows a dialog whose button finishes
 * the activity.
 */
package com.nordevik.eagle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.eaglecontroller.CameraConfig;
import com.nordevik.eaglecontroller.CameraController;
import com.nordevik.httplib.HttpError;
import com.iv.ant.AntAgent;

import java.util.ArrayList;

public class DriveModeActivity extends Activity{
	 private static final String TAG = "DriveModeActivity";
	 /**
	  * Result extra carrying mSelectMode back to the caller from goBack and onBackPressed.
	  */
	 public static final String KEY_INTENT_SELECT_VALUE = "drive.mode.capture.type";
	 /**
	  * Boolean extra read on every onResume; true selects the single drive_mode key, while false
	  * or a missing extra selects the burst and photo_tl keys.
	  */
	 public static final String KEY_INTENT_NEW_API = "drive.mode.use.new.api";
	 /**
	  * Old-API photo_tl value meaning time lapse is off; any other current value marks the
	  * time-lapse row.
	  */
	 private static final String TIME_LAPSE_VALUE_ZERO = "0";
	   
	 /**
	  * Set in onPause and cleared in onResume; AlertError returns at once while it is true, so no
	  * dialog is raised for a paused activity.
	  */
	 private boolean mActivityPause;
	 private CameraController mCameraController;

	 /**
	  * Interval config stored by getSelfTimerInterval; the self-timer row click does nothing while
	  * this is null, and the old-API path always clears it.
	  */
	 private CameraConfig mSelfTimerConfig;
	 private ImageView mSingleIv,mSelfTopLine,mSelfTimerIv,mContinuousIv,mTimelapseIv;
	 private View mSingleContainer,mSelfTimerContainer,mContinuousContainer,mTimeLapseContainer;
	 private AlertDialog mOptionDialog;
	 private LayoutInflater mInflater;
	 /**
	  * Lowercase mode last matched by updateCheckedVisibale; stays null if no response has marked
	  * a known mode yet.
	  */
	 private String mSelectMode;
	 /**
	  * Raw string last passed to updateCheckedVisibale, even one matching none of the four modes;
	  * the old-API single click reads it to pick which key to reset.
	  */
	 private String mOldMode;
	 private boolean mUseNewApiGetDriveMode;
	 private Context mContext;
	 /**
	  * Error dialog currently shown, kept so AlertError can dismiss it before showing a new one.
	  */
	 private AlertDialog mAlertDialog;
	 
	 
	 @Override
	 protected void onCreate(Bundle savedInstanceState){
		 super.onCreate(savedInstanceState);
		 Log.d(TAG, "onCreate");
		 mContext = this;
		 getActionBar().setDisplayShowHomeEnabled(false);
		 mCameraController = CameraController.getSharedCameraController();
		 mInflater=(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		 setupUi();
	 }
	 
	 private void setupUi(){
		 setContentView(R.layout.activity_drive_mode);
		 
		 mSingleIv = (ImageView) findViewById(R.id.singleIv);
		 mSingleContainer = findViewById(R.id.singleContainer);
		 mSingleContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// New API: one drive_mode write, counted as a success only when the result object
				// is the integer 0.
				if(mUseNewApiGetDriveMode){
					mCameraController.setConfig("drive_mode", "single", new CameraController.CameraRequestListener() {
						@Override
						public void OnRequestFinish(int error, int httpStatusCode, Object obj) {
							if(error == 0&&httpStatusCode == 200 && obj!=null && (Integer)obj == 0){
								updateCheckedVisibale("single");
								goBack();
							}else{
								AlertError(error, httpStatusCode);
							}
						}
					});
					return;
				}
				
				//the continuous is " burst: on" ,other modes are "photo_tl: value"
				String key = "photo_tl";
				// Old API: single means photo_tl set to 0, unless the previous mode was
				// continuous, in which case burst is set to Off instead.
				String value = "0";
				if(mOldMode == "continuous"){
					key = "burst";
					value = "Off";
				}
				mCameraController.setConfig(key, value , new CameraController.CameraRequestListener() {
					@Override
					public void OnRequestFinish(int error, int httpStatusCode, Object obj) {
						// Old-API success needs only a non-null result, with no check of its
						// value.
						if(error==0 && obj!= null && httpStatusCode == 200){
							updateCheckedVisibale("single");
							goBack();
						}else{
							AlertError(error, httpStatusCode);
						}
					}
				});
			}
		});
		 
		 mSelfTopLine = (ImageView) findViewById(R.id.selfTimerLine);
		 mSelfTimerIv = (ImageView) findViewById(R.id.selfTimerIv);
		 mSelfTimerContainer = findViewById(R.id.selfTimerContainer);
		 mSelfTimerContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the interval list only after getSelfTimerInterval has stored its
					// config; a click before that response arrives is ignored.
					if(mSelfTimerConfig != null){
						showChioceOptionDialog(mSelfTimerConfig);
					}
				}
			});
		 
		 mContinuousIv = (ImageView) findViewById(R.id.continuousIv);
		 mContinuousContainer = findViewById(R.id.continuousContainer);
		 mContinuousContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mUseNewApiGetDriveMode){
					mCameraController.setConfig("drive_mode", "continuous", new CameraController.CameraRequestListener() {
						@Override
						public void OnRequestFinish(int error, int httpStatusCode, Object obj) {
							if(error == 0&&httpStatusCode == 200 && obj!=null && (Integer)obj == 0){
								updateCheckedVisibale("continuous");
							}
							// goBack runs whether or not the change succeeded, so this path never
							// shows an error alert.
							goBack();
						}
					});
					return;
				}
				// turn time lapse off first, then switch burst on
				mCameraController.setConfig("photo_tl", "0", new CameraController.CameraRequestListener() {
					@Override
					public void OnRequestFinish(int error, int httpStatusCode, Object obj) {
						if(error == 0&&httpStatusCode == 200 && obj!=null){
							mCameraController.setConfig("burst", "On", new CameraController.CameraRequestListener() {
								@Override
								public void OnRequestFinish(int error, int httpStatusCode, Object obj) {
									if (error == 0 && httpStatusCode == 200 && obj!=null) {
										updateCheckedVisibale("continuous");
										goBack();
									}else{
										AlertError(error, httpStatusCode);
									}
								}
							});
						}else{
							AlertError(error, httpStatusCode);
						}
					}
				});
			}
		});
		 
		 mTimelapseIv = (ImageView) findViewById(R.id.timelapseIv);
		 mTimeLapseContainer = findViewById(R.id.timeLapseContainer);
		 mTimeLapseContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mUseNewApiGetDriveMode){
					mCameraController.setConfig("drive_mode","time_lapse", new CameraController.CameraRequestListener() {
						@Override
						public void OnRequestFinish(int error, int httpStatusCode, Object obj) {
							if(error == 0&&httpStatusCode == 200 && obj!=null && (Integer)obj == 0){
								updateCheckedVisibale("time_lapse");
								// After drive_mode is switched, TimeLapseActivity is started and
								// this activity then finishes through goBack.
								Intent intent = new Intent(DriveModeActivity.this,TimeLapseActivity.class);
								AppActiveUtils.startActivity(mContext, intent);
							}
							goBack();
						}
					});
					return;
				}
				
				// Old API: reads the photo_tl choices and shows them in the option dialog; the
				// mode only changes when the user picks a value there.
				mCameraController.getConfig("photo_tl", new CameraController.CameraRequestListener() {
					@Override
					public void OnRequestFinish(int error, int httpStatusCode, Object obj) {
						if(error == 0 && httpStatusCode == 200 && obj!=null){
							CameraConfig config = (CameraConfig) obj;
							showChioceOptionDialog(config);
						}else{
							AlertError(error, httpStatusCode);
						}
					}
				});
			}
		});
	 }
	 
	 /**
	  * Hides or shows the self-timer row and its separator line together.
	  */
	 private void enableSelfTimer(boolean enable){
		 if(enable){
			 mSelfTimerContainer.setVisibility(View.VISIBLE);
			 mSelfTopLine.setVisibility(View.VISIBLE);
		 }else{
			 mSelfTimerContainer.setVisibility(View.GONE);
			 mSelfTopLine.setVisibility(View.GONE);
		 }
	 }
	/**
	 * Builds a list dialog titled from the config key, with one row per choice; it is stored in
	 * mOptionDialog so hideOptionDialog can close it later.
	 */
	private void showChioceOptionDialog(CameraConfig cc) {
		/* Create Dialog */
		AlertDialog.Builder builder = new AlertDialog.Builder(DriveModeActivity.this,
				R.style.AlertDialogCustom);
		View contentView = mInflater.inflate(
				R.layout.setting_dialog_config, null);
		builder.setView(contentView);

		ListView list = (ListView) contentView
				.findViewById(R.id.setingDialogList);
		TextView tv = (TextView) contentView
				.findViewById(R.id.setingDialogTvTitle);
		tv.setText(formatLocaleStringForConfigKey(cc.mKey));

		/* Set adapter for ListView */
		list.setAdapter(new ConfigChoicesAdapter(DriveModeActivity.this, cc));
		
		mOptionDialog = builder.create();
		mOptionDialog.show();
	}
	
	/**
	 * Maps the two known keys to localized titles and returns any other key as it is; a null key
	 * returns null. For example "photo_tl" gives the eagle_config_k_timelapse string, while "iso"
	 * stays "iso".
	 */
	private String formatLocaleStringForConfigKey(String cameraKey) {
		if(cameraKey==null)
			return null;
		
		String localeString = null;
		if("photo_tl".equals(cameraKey)) {
			localeString = getString(R.string.eagle_config_k_timelapse);
		}else if("photo_self_interval".equals(cameraKey)) {
			localeString = getString(R.string.eagle_config_k_self_timer);
		} 
		
		return localeString==null ? cameraKey : localeString;
	}
	
	/**
	 * Nulls the field after dismissing, so a second call does nothing.
	 */
	private void hideOptionDialog(){
		if(mOptionDialog != null){
			mOptionDialog.dismiss();
			mOptionDialog = null;
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		 mActivityPause = false;
		 Log.d(TAG, "onResume");
		 AntAgent.onResume(this);
		 AppActiveUtils.onActivityResume(TAG);
		 // Read on every resume rather than once in onCreate, so the mode source always follows
		 // the current intent.
		 mUseNewApiGetDriveMode = getIntent().getBooleanExtra(KEY_INTENT_NEW_API, false);
		 // Config is fetched again on every resume, so the marks reflect the camera's state after
		 // returning from another screen.
		 ensureCameraConnected();
	}
	
	 /**
	  * Config is read only after the session opens with error 0, status 200 and a result.
	  * Otherwise the error alert is shown.
	  */
	 private void ensureCameraConnected() {
			mCameraController.openSession(new CameraController.CameraRequestListener() {
				@Override
				public void OnRequestFinish(int error, int httpStatusCode, Object obj) {
					if (error==0 && httpStatusCode==200 && obj!=null){
						getCaptureConfigData();	
					} else {
						AlertError(error, httpStatusCode);
					}
				}
			});	
		}
	 
	 /**
	  * Only the new API reports a self-timer choice, so the old path hides the row right away,
	  * while the old-API requests are still pending.
	  */
	 private void getCaptureConfigData(){
			if(mUseNewApiGetDriveMode){
				useNewApiGetDriveMode();
			}else{
				useOldApiGetDriveMode();
				
				mSelfTimerConfig = null;
				enableSelfTimer(false);// no matter what ,just hide it...
			}
		}
	 
	 private void useNewApiGetDriveMode(){
		 mCameraController.getConfig("drive_mode", new CameraController.CameraRequestListener(){
			@Override
			public void OnRequestFinish(int error, int httpStatusCode, Object obj) {
				if(error == 0 && httpStatusCode == 200 && obj!=null){
					CameraConfig cc = (CameraConfig) obj;
					// The camera's current value marks its row directly; a value matching none of
					// the four modes leaves the marks unchanged.
					updateCheckedVisibale(cc.mCurrentValue);
					
					/*If exist self_timer, then show the self timer mode*/
					if(cc.mChoices.contains("self_timer")){
						// The row appears at once, but its click stays inert until the interval
						// request below fills mSelfTimerConfig.
						enableSelfTimer(true);
						getSelfTimerInterval();
					}else{
						mSelfTimerConfig = null;
						enableSelfTimer(false);// no matter what ,just hide it...
					}
				}else{
					AlertError(error, httpStatusCode);
					// Clearing the config on failure keeps the self-timer row inert.
					mSelfTimerConfig = null;
				}
			}
		 });
	 }
	 
	 private void getSelfTimerInterval(){
		 mCameraController.getConfig("photo_self_interval", new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int error, int httpStatusCode, Object obj) {
				if(error == 0 && httpStatusCode == 200 && obj != null){
					mSelfTimerConfig = (CameraConfig) obj;
				}else{
					AlertError(error, httpStatusCode);
				}
			}
		});
	 }
	 
	 private void useOldApiGetDriveMode(){
		// The burst and photo_tl reads are sent together, and their callbacks may run in either
		// order. Burst always marks single or continuous, so the final mark is whichever callback
		// runs last: with burst "Off" and photo_tl "5", time lapse stays marked only if photo_tl
		// answers second.
		mCameraController.getConfig("burst", new CameraController.CameraRequestListener(){
			@Override
			public void OnRequestFinish(int error, int httpStatusCode, Object obj) {
				if(error == 0 && httpStatusCode == 200 && obj!=null){
					CameraConfig cc = (CameraConfig) obj;
					// Compared case-sensitively; any value other than "On" marks single.
					if(cc.mCurrentValue.equals("On")){
						updateCheckedVisibale("continuous");
					}else{
						updateCheckedVisibale("single");
					}
				}else{
					AlertError(error, httpStatusCode);
				}
			}
		});
		 
		mCameraController.getConfig("photo_tl", new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int error, int httpStatusCode, Object obj) {
				if(error == 0 && httpStatusCode == 200 && obj!=null){
					CameraConfig cc = (CameraConfig) obj;
					if(!cc.mCurrentValue.equals(TIME_LAPSE_VALUE_ZERO)){
						updateCheckedVisibale("time_lapse");
					}
				}else{
					AlertError(error, httpStatusCode);
				}
			}
		});
	 }
	 
	 /**
	  * Returns RESULT_OK with the last marked mode, then closes through the overridden finish.
	  */
	 private void goBack(){
			Intent intent = new Intent(mContext,CameraSettingActivity.class);
			intent.putExtra(KEY_INTENT_SELECT_VALUE, mSelectMode);
			setResult(RESULT_OK, intent);
			finish();
	 }
	 
	 /**
	  * Cancels every pending request so no further chained callbacks fire, replaces any earlier
	  * error dialog, and chooses the message from HttpError when error is nonzero or the generic
	  * failure text otherwise. The dialog cannot be cancelled, so its OK button, which finishes
	  * the activity, is the only way out.
	  */
	 private void AlertError(int error,int statusCode) {
			if(mActivityPause){
				return;
			}
			mCameraController.cancelAllRequest();
			if(mAlertDialog!=null){
				mAlertDialog.dismiss();
			}
			
			if(error != 0){
				Log.d(TAG, "alert error>>"+HttpError.getMsg(error));
			}
			CustomDialogBuilder mBuilder = new CustomDialogBuilder(this,R.style.AlertDialogCustom);
			
			mBuilder.setTitle(R.string.home_alert_title_error);
			if(error != 0)
				mBuilder.setMessage(HttpError.getMsgResId(error));
			else {
				if(statusCode != 200)
					mBuilder.setMessage(R.string.home_alert_msg_request_failed);
				else 
					mBuilder.setMessage(R.string.home_alert_msg_request_failed);
			}
			String msg = getString(R.string.dialog_confirm_ok);
			mAlertDialog = mBuilder.setPositiveButton(msg, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}}).setCancelable(false).show();
		}
	 
	 /**
	  * Shows exactly one of the four check images and hides the rest; matching ignores case, but
	  * mSelectMode is always stored in lowercase, so "Continuous" is stored as "continuous".
	  */
	 private void updateCheckedVisibale(String mode){
		 mOldMode = mode;
		 if ("single".equalsIgnoreCase(mode)) {
			mSingleIv.setVisibility(View.VISIBLE);
			mSelfTimerIv.setVisibility(View.INVISIBLE);
			mContinuousIv.setVisibility(View.INVISIBLE);
			mTimelapseIv.setVisibility(View.INVISIBLE);
			mSelectMode = "single";
		}else if ("self_timer".equalsIgnoreCase(mode)) {
			mSingleIv.setVisibility(View.INVISIBLE);
			mSelfTimerIv.setVisibility(View.VISIBLE);
			mContinuousIv.setVisibility(View.INVISIBLE);
			mTimelapseIv.setVisibility(View.INVISIBLE);
			mSelectMode = "self_timer";
		}else if ("continuous".equalsIgnoreCase(mode)) {
			mSingleIv.setVisibility(View.INVISIBLE);
			mSelfTimerIv.setVisibility(View.INVISIBLE);
			mContinuousIv.setVisibility(View.VISIBLE);
			mTimelapseIv.setVisibility(View.INVISIBLE);
			mSelectMode = "continuous";
		}else if ("time_lapse".equalsIgnoreCase(mode)) {
			mSingleIv.setVisibility(View.INVISIBLE);
			mSelfTimerIv.setVisibility(View.INVISIBLE);
			mContinuousIv.setVisibility(View.INVISIBLE);
			mTimelapseIv.setVisibility(View.VISIBLE);
			mSelectMode = "time_lapse";
		}
	 }
	 
	 @Override
	 public void onBackPressed(){
		 // Back sends the same result as goBack before the default handling finishes the activity.
		 Intent intent = new Intent(mContext,CameraSettingActivity.class);
		 intent.putExtra(KEY_INTENT_SELECT_VALUE, mSelectMode);
		 setResult(RESULT_OK, intent);
		 AppActiveUtils.onBackKeyPress(TAG);
		 super.onBackPressed();
	 }
	 
	 @Override
	 public void finish(){
		 // Every finish path, including goBack and the error dialog, reports to AppActiveUtils
		 // first.
		 AppActiveUtils.finish(TAG);
		 super.finish();
	 }
	@Override
	protected void onPause() {
		super.onPause();
		 Log.d(TAG, "onPause");
		 mActivityPause = true;
		 AntAgent.onPause(this);
		 AppActiveUtils.onActivityPause(TAG);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		 Log.d(TAG, "onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		 Log.d(TAG, "onDestroy");
	}
	
	 /**
  	 * Adapter class for configuration dialog
  	 */
  	private class ConfigChoicesAdapter extends BaseAdapter {
  		/**
  		 * The same list object as the config's mChoices; rows are indexed straight into it.
  		 */
  		ArrayList<String> mList;

  		CameraConfig mConfig;

  		public ConfigChoicesAdapter(Context context, CameraConfig config) {
  			super();
  			mConfig = config;
  			mList = config.mChoices;
  		}

  		@Override
  		public int getCount() {
  			return mList.size();
  		}

  		@Override
  		public Object getItem(int position) {
  			return mList.get(position);
  		}

  		@Override
  		public long getItemId(int position) {
  			return position;
  		}

  		@Override
  		public View getView(int position, View convertView, ViewGroup parent) {
  			// Reuses a recycled row view when the list provides one and inflates a new one
  			// otherwise.
  			View view = null;
  			if (convertView != null) {
  				view = convertView;
  			} else {
  				view = mInflater.inflate(R.layout.setting_dialog_item,parent, false);
  			}

  			TextView text1 = (TextView) view.findViewById(R.id.setingTvItemName);
  			ImageView checkImageView = (ImageView) view
  					.findViewById(R.id.setingTvItemValue);
  			String value = mList.get(position);
  			// The choice value is stored as the tag, which the click listener reads back as the
  			// new value.
  			view.setTag(value);
  			// "0" shows the disable label; other values get an "s" suffix unless the key is
  			// photo_self_interval, so photo_tl "10" shows as "10s".
  			if(value.equals("0"))
  				text1.setText(R.string.eagle_config_disable);
  			else if(!mConfig.mKey.equals("photo_self_interval"))
  				text1.setText(value+"s");
  			else
	  			text1.setText(value);
  			
  			// Check image only on the row equal to the camera's current value.
  			if (mConfig.mCurrentValue.equals(value)){
  				checkImageView.setVisibility(View.VISIBLE);
  			}else{
  				checkImageView.setVisibility(View.INVISIBLE);
  			}
  			
  			view.setOnClickListener(new View.OnClickListener() {
  				@Override
  				public void onClick(View v) {
  					final String newValue = (String) v.getTag();
  					/* self timer: set the interval, then the drive mode; otherwise turn burst off, then set the chosen value */
  					if(mConfig.mKey.equals("photo_self_interval")){
  						// drive_mode is set to self_timer only after the interval write succeeds,
  						// and that second write needs a result of 0 before the row is marked and
  						// the screen closes.
  						mCameraController.setConfig("photo_self_interval", newValue, new CameraController.CameraRequestListener() {
  							@Override
  							public void OnRequestFinish(int error, int httpStatusCode, Object obj) {
  								if(error == 0&&httpStatusCode == 200 && obj!=null){
  									mCameraController.setConfig("drive_mode", "self_timer", new CameraController.CameraRequestListener() {
										@Override
										public void OnRequestFinish(int error, int httpStatusCode, Object obj) {
											if(error == 0&&httpStatusCode == 200 && obj!=null && (Integer)obj == 0){
												updateCheckedVisibale("self_timer");
												hideOptionDialog();
												goBack();
											}else{
												AlertError(error, httpStatusCode);
											}
										}
									});
  									
  								}else{
  									AlertError(error, httpStatusCode);
  								}
  							}
  						});
  					}else{
  						mCameraController.setConfig("burst", "Off", new CameraController.CameraRequestListener() {
  							@Override
  							public void OnRequestFinish(int error, int httpStatusCode, Object obj) {
  								if(error == 0&&httpStatusCode == 200 && obj!=null){
  									mCameraController.setConfig(mConfig.mKey, newValue, new CameraController.CameraRequestListener(){
  										@Override
  										public void OnRequestFinish(int error, int httpStatusCode, Object obj) {
  											if(error == 0&&httpStatusCode == 200 && obj!=null){
  												// A nonzero result counts as a failure even with
  												// status 200, so AlertError gets error 0 and shows
  												// the generic failure message.
  												int result = (Integer)obj;
  												if(result != 0){
  													AlertError(error, httpStatusCode);
  												}else{
  													// A value of "0" turns time lapse off and so marks
  													// single; any other value marks time lapse. Unlike
  													// the self-timer path, the activity stays open here.
  													if (newValue.equals("0"))
  														updateCheckedVisibale("single");
  													else
  														updateCheckedVisibale("time_lapse");
  												}
  												// The option dialog is closed whether the result was
  												// zero or not.
  												hideOptionDialog();
  											}else{
  												AlertError(error, httpStatusCode);
  												hideOptionDialog();
  											}	
  										}
  									});
  								}else{
  									AlertError(error, httpStatusCode);
  								}
  							}
  						});
  					}
  				}
  			});
  			return view;
  		}
  	}
}
