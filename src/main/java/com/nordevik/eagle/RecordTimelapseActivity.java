/*
 * Each resume opens a camera session, then loads the "record_tl_interval" config and lists its
 * choices with a check beside the current value. A tapped row goes to the camera through
 * setConfig. Once the camera accepts, the new value is saved in mConfig and the screen finishes
 * with that value as its result. A failing step cancels the pending requests and shows an error
 * dialog, and its OK just calls finish.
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

/**
 * Lists the camera's record time-lapse intervals (seconds), writes the one picked and returns it
 * to CameraSettingActivity.
 */
public class RecordTimelapseActivity extends Activity {
	private static final String TAG = "RecordTimelapseActivity";
	/**
	 * Result extra carrying the interval in seconds; -1 when none is known.
	 */
	public static final String KEY_INTENT_RECORD_TL_VALUE = "intent.key.record.tl.value";
	private static final String CONFIG_KEY = "record_tl_interval";

	/**
	 * Set true in onPause and false in onResume. While it is true, AlertError shows nothing.
	 */
	private boolean mActivityPause;
	private CameraController mCameraController;
	private CameraConfig mConfig;
	private ListView mListView;
	private LayoutInflater mInflater;
	private Context mContext;
	private AlertDialog mAlertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		mContext = this;
		getActionBar().setDisplayShowHomeEnabled(false);
		setTitle(R.string.setting_record_tl_interval);
		mCameraController = CameraController.getSharedCameraController();
		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		setContentView(R.layout.activity_record_timelapse);
		mListView = (ListView) findViewById(R.id.setingDialogList);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mActivityPause = false;
		Log.d(TAG, "onResume");
		AntAgent.onResume(this);
		AppActiveUtils.onActivityResume(TAG);
		// This runs on every resume, so coming back to the screen reloads the config from the
		// camera.
		ensureCameraConnected();
	}

	private void ensureCameraConnected() {
		mCameraController.openSession(new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int error, int httpStatusCode, Object obj) {
				// Success needs all three: no transport error, HTTP 200 and a reply object.
				if (error == 0 && httpStatusCode == 200 && obj != null) {
					getIntervalConfig();
				} else {
					AlertError(error, httpStatusCode);
				}
			}
		});
	}

	private void getIntervalConfig() {
		mCameraController.getConfig(CONFIG_KEY, new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int error, int httpStatusCode, Object obj) {
				if (error == 0 && httpStatusCode == 200 && obj != null) {
					// The adapter is only made here, after mConfig is set, so its methods can read
					// mConfig without a null check.
					mConfig = (CameraConfig) obj;
					mListView.setAdapter(new IntervalAdapter());
				} else {
					AlertError(error, httpStatusCode);
				}
			}
		});
	}

	/**
	 * Returns the current value as seconds. Example: "10" gives 10 and " 5 " gives 5 after the
	 * trim, while null, "abc" or a config not yet loaded give -1.
	 */
	private int getSelectedSeconds() {
		if (mConfig == null || mConfig.mCurrentValue == null) {
			return -1;
		}
		try {
			return Integer.parseInt(mConfig.mCurrentValue.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private void goBack() {
		// The result is set before finish so that the calling screen gets it.
		setIntervalResult();
		finish();
	}

	private void setIntervalResult() {
		Intent intent = new Intent(mContext, CameraSettingActivity.class);
		intent.putExtra(KEY_INTENT_RECORD_TL_VALUE, getSelectedSeconds());
		setResult(RESULT_OK, intent);
	}

	private void AlertError(int error, int statusCode) {
		// While paused it returns at once: nothing is cancelled and no dialog is built.
		if (mActivityPause) {
			return;
		}
		// Stops the camera's other pending requests before the dialog goes up.
		mCameraController.cancelAllRequest();
		// Dismisses a dialog still showing, so at most one error dialog is on screen.
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
		if (error != 0) {
			Log.d(TAG, "alert error>>" + HttpError.getMsg(error));
		}
		CustomDialogBuilder builder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
		builder.setTitle(R.string.home_alert_title_error);
		// A nonzero error code gets its own message. A bad HTTP status or a missing reply gets the
		// generic failure message.
		if (error != 0) {
			builder.setMessage(HttpError.getMsgResId(error));
		} else {
			builder.setMessage(R.string.home_alert_msg_request_failed);
		}
		// Like the drive mode screen, OK closes this screen.
		mAlertDialog = builder.setPositiveButton(getString(R.string.dialog_confirm_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setCancelable(false).show();
	}

	/**
	 * Leaving by the back key also returns the interval currently set on the camera.
	 */
	@Override
	public void onBackPressed() {
		// The result has to be set before super, because super.onBackPressed finishes the
		// activity.
		setIntervalResult();
		AppActiveUtils.onBackKeyPress(TAG);
		super.onBackPressed();
	}

	@Override
	public void finish() {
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

	private class IntervalAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mConfig.mChoices.size();
		}

		@Override
		public Object getItem(int position) {
			return mConfig.mChoices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView
					: mInflater.inflate(R.layout.setting_dialog_item, parent, false);
			TextView name = (TextView) view.findViewById(R.id.setingTvItemName);
			ImageView check = (ImageView) view.findViewById(R.id.setingTvItemValue);
			String value = mConfig.mChoices.get(position);
			name.setText(value + getString(R.string.setting_time_seconds));
			// Compares the raw strings, so a current value of "10 " checks no row even though
			// getSelectedSeconds would read it as 10.
			check.setVisibility(value.equals(mConfig.mCurrentValue) ? View.VISIBLE : View.INVISIBLE);
			// The row's value rides in the tag, and the click listener reads it at click time.
			view.setTag(value);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String newValue = (String) v.getTag();
					mCameraController.setConfig(CONFIG_KEY, newValue, new CameraController.CameraRequestListener() {
						@Override
						public void OnRequestFinish(int error, int httpStatusCode, Object obj) {
							// The reply object is the camera's result code; 0 means accepted.
							if (error == 0 && httpStatusCode == 200 && obj != null && (Integer) obj == 0) {
								// mConfig is only changed after the camera accepts, so the result
								// matches what the camera holds.
								mConfig.mCurrentValue = newValue;
								goBack();
							} else {
								AlertError(error, httpStatusCode);
							}
						}
					});
				}
			});
			return view;
		}
	}
}
