/*
 * Lets the user edit a camera's time-lapse interval, as minutes and seconds, and its shot count
 * through three number pickers, reading and writing both settings through the shared camera
 * controller. Each resume requests "photo_tl_interval" and "photo_tl_num", and their callbacks set
 * picker ranges and current values from the returned config. The interval's maximum is split into
 * whole minutes and leftover seconds with TIME_CHANGE_RATE, and those two bounds are kept in
 * fields. onValueChange reads them to narrow the seconds range. The save menu item sends both
 * values back as strings and closes the activity.
 */
package com.nordevik.eagle;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.nordevik.custom.CustomNumberPicker;
import com.nordevik.eaglecontroller.CameraConfig;
import com.nordevik.eaglecontroller.CameraController;
import com.iv.ant.AntAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeLapseActivity extends Activity
			 implements CustomNumberPicker.OnValueChangeListener{
	private static final String TAG = "TimeLapseActivity";
	/**
	 * Divisor between the minute and seconds pickers, so an interval of 125 splits into 2 minutes
	 * and 5 seconds.
	 */
	public static final int TIME_CHANGE_RATE = 60;
	private CustomNumberPicker mMinutePicker;
	private CustomNumberPicker mSecondsPicker;
	private CustomNumberPicker mTimesPicker;
	private CameraController mCameraController;
	/**
	 * Quotient and remainder of the interval maximum, for example 3600 gives 60 and 0; both stay 0
	 * until the interval request succeeds.
	 */
	private int mMinMaxInt;
	private int mSecMaxInt;
	private int mTimesMinInt;
	/**
	 * The formatter below compares against this field, so the top of the shot-count range is what
	 * shows as infinity.
	 */
	private int mTimesMaxInt;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		getActionBar().setDisplayShowHomeEnabled(false);
		mCameraController = CameraController.getSharedCameraController();
		setupUi();
	}
	private void setupUi(){
		setContentView(R.layout.activity_time_lapse);
		mMinutePicker =(CustomNumberPicker) findViewById(R.id.numberPickerMinute);
		mMinutePicker.setOnValueChangedListener(this);
		// These ranges hold only until the config callbacks replace them; the count picker gets no
		// listener, so changing it never re-limits the seconds.
		mMinutePicker.setMinValue(0);
		mMinutePicker.setMaxValue(59);
		mSecondsPicker =(CustomNumberPicker) findViewById(R.id.numberPickerSeconds);
		mSecondsPicker.setMinValue(0);
		mSecondsPicker.setMaxValue(59);
		mSecondsPicker.setOnValueChangedListener(this);
		mTimesPicker =(CustomNumberPicker) findViewById(R.id.numberPickerTimes);
		mTimesPicker.setMinValue(0);
		mTimesPicker.setMaxValue(100);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.time_lapse_menu, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_save) {
			saveConfig();
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		AntAgent.onResume(this);
		AppActiveUtils.onActivityResume(TAG);
		loadCameraConfigData();
	}
	private void loadCameraConfigData()
	{
		mCameraController.getConfig("photo_tl_interval", new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int cmd, int desiredInt, Object result) {
				// Only a zero error code with status 200 and a non-null result is applied;
				// otherwise the pickers keep the ranges from setupUi.
				if (cmd == 0 && desiredInt == 200 && result != null) {
					CameraConfig cameraConfig = (CameraConfig)result;
					mMinMaxInt = cameraConfig.mMax/TIME_CHANGE_RATE;
					mSecMaxInt = cameraConfig.mMax%TIME_CHANGE_RATE;
					mMinutePicker.setMinValue(0);
					mMinutePicker.setMaxValue(mMinMaxInt);
					mSecondsPicker.setMaxValue(59);
					mSecondsPicker.setMinValue(0);
					mMinutePicker.setValue(getMinute(cameraConfig.mCurrentValue));
					mSecondsPicker.setValue(getSeconds(cameraConfig.mCurrentValue));
				}
			}
		});
		mCameraController.getConfig("photo_tl_num", new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int cmd, int desiredInt, Object result) {
				if (cmd == 0 && desiredInt == 200 && result != null) {
					CameraConfig cameraConfig= (CameraConfig)result;
					mTimesMinInt = Integer.valueOf(cameraConfig.mMin);
					mTimesMaxInt = Integer.valueOf(cameraConfig.mMax);
					mTimesPicker.setMaxValue(mTimesMaxInt);
					mTimesPicker.setMinValue(mTimesMinInt);
					mTimesPicker.setFormatter(new CustomNumberPicker.Formatter() {
						
						@Override
						public String format(int value) {
							// The highest allowed count is displayed as an infinity sign, and
							// every other value as its plain decimal number.
							if (value == mTimesMaxInt) {
								return "\u221E";
							}
							return value+"";
						}
					});
					mTimesPicker.setValue(Integer.valueOf(cameraConfig.mCurrentValue));
				}
			}
		});
	}
	private int getMinute(String value){
		// Null, empty or non-digit input yields -1; otherwise whole minutes, so "125" gives 2.
		return value == null||value.equals("")?-1:isNumber(value)?Integer.valueOf(value)/TIME_CHANGE_RATE:-1;
	}
	private int getSeconds(String value){
		// A stored "0" becomes 1 second rather than 0; otherwise the remainder, so "125" gives 5
		// and "120" gives 0.
		return value == null||value.equals("")?-1:isNumber(value)?(value.equals("0")?1:Integer.valueOf(value)%TIME_CHANGE_RATE):-1;
	}
	private String getIntervalTime(int minute,int seconds){
		// Inverse of getMinute and getSeconds: 2 minutes and 5 seconds give "125".
		return minute*TIME_CHANGE_RATE+seconds+"";
	}
	private boolean isNumber(String value){
		// Matches ASCII digits only, after trimming, so a sign or decimal point makes the value
		// count as non-numeric.
		String reg = "^[0-9]*$";
		Pattern pattern = Pattern.compile(reg);
		Matcher matcher = pattern.matcher(value.trim());
		return matcher.matches(); 
	}
	private void saveConfig(){
		Log.d(TAG,"value>>[minute:"+mMinutePicker.getValue()+"||seconds:"+mSecondsPicker.getValue()+"||times:"+mTimesPicker.getValue()+"]");
		// Both writes are sent back to back and their replies are only logged, so a failed write
		// is not reported to the user.
		mCameraController.setConfig("photo_tl_interval", getIntervalTime(mMinutePicker.getValue(), mSecondsPicker.getValue()), new CameraController.CameraRequestListener() {
			
			@Override
			public void OnRequestFinish(int cmd, int desiredInt, Object result) {				
				Log.d(TAG,"result>>[setConfig of kConfigKeyTimelapseInterval result]:error:"+cmd+"||statusCode:"+desiredInt);
			}
		});
		mCameraController.setConfig("photo_tl_num", ""+mTimesPicker.getValue(), new CameraController.CameraRequestListener() {
			
			@Override
			public void OnRequestFinish(int cmd, int desiredInt, Object result) {
				Log.d(TAG,"result>>[setConfig of kConfigKeyTimelapseNum result]:error:"+cmd+"||statusCode:"+desiredInt);
			}
		});
		// Runs right after the requests are issued, so the activity closes before the camera
		// answers.
		this.finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		AntAgent.onPause(this);
		AppActiveUtils.onActivityPause(TAG);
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
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}
	@Override
	public void onValueChange(CustomNumberPicker picker, int oldVal, int newVal,
			EditText edit) {
		// Uses the minute picker's current value rather than newVal, so either picker firing gives
		// the same result; at minute 0 seconds start at 1, which keeps the interval above zero.
		if (mMinutePicker.getValue() == 0) {
			// A minute maximum of 0 means the whole maximum is under a minute, for example 45
			// gives seconds 1 to 45.
			if (mMinMaxInt == 0) {
				mSecondsPicker.setMaxValue(mSecMaxInt);
				mSecondsPicker.setMinValue(1);
			}else {
				mSecondsPicker.setMaxValue(59);
				mSecondsPicker.setMinValue(1);
			}
			
		}else if (mMinutePicker.getValue() >= mMinMaxInt ) {
			mSecondsPicker.setMaxValue(mSecMaxInt);
			mSecondsPicker.setMinValue(0);
		}else {
			mSecondsPicker.setMaxValue(59);
			mSecondsPicker.setMinValue(0);
		}	
	}
}
