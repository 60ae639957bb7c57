/*
 * Builds a camera settings screen that reads each setting from the shared CameraController and
 * lets the user change it. On resume it opens a session, reads the camera info to get the firmware
 * version, and then sends one getConfig request per setting; each callback appends its
 * CameraConfig to mConfigList or disables that row. The burst_spd callback hides the progress
 * dialog and calls refreshUi, which redraws each row's text and enabled state from the list. Rows
 * are tied to configs through two maps keyed by the config key, and tapping a row opens a choice
 * dialog, hands a range config to MainStatus, or starts the drive-mode or record-timelapse screen.
 * Changes made in those places come back through updateConfig, which edits mConfigList and
 * redraws.
 */
package com.nordevik.eagle;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.eaglecontroller.CameraConfig;
import com.nordevik.eaglecontroller.CameraController;
import com.nordevik.eaglecontroller.CameraInfo;
import com.nordevik.httplib.HttpError;
import com.nordevik.upgrade.CameraFirmware;
import com.iv.ant.AntAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class CameraSettingActivity extends Activity {

	private static final String TAG = "CameraSettingActivity";
	/**
	 * Reassigned by every setupUiSubitem call, so after setupUi it holds whichever container was
	 * registered last (the burst_spd row).
	 */
	private View mViewContainer;
	/**
	 * Written by the record_mode callback and read by the record_tl_interval callback. If the
	 * interval callback arrives first, it reads the value left by the previous load, or false on
	 * the first load.
	 */
	private boolean mRecordModeContainerShow;
	private View mImageContainer;
	private View mGeneralContainer;
	/**
	 * Maps a config key to the TextView that shows its current value. It is filled once in
	 * setupUi, and updateUiByConfig reads it to find which label to rewrite.
	 */
	private HashMap<String, TextView> mConfigKeyTextviewMap;
	private ProgressDialog mProgressDialog;
	private AlertDialog mAlertDialog;
	public static final int KEY_INTENT_DRIVE_MODE_REQUEST_CODE = 1;
	public static final int KEY_INTENT_RECORD_TIMELAPSE_REQUEST_CODE = 2;
	private static final int DELAY_DISMISS_PROGRESS_DIALOG = 500;
	/**
	 * Configs in the order their callbacks arrived, searched linearly by mKey. The old drive-mode
	 * path can add two entries under "drive_mode": the click handler uses the first match, while
	 * updateConfig and updateConfigRO change every match.
	 */
	private ArrayList<CameraConfig> mConfigList;
	private CameraController mCameraController;
	/**
	 * True from onPause until onResume or onActivityResult. While it is set, AlertError,
	 * AlertUpdateDialog, updateConfig and updateConfigRO return without doing anything.
	 */
	private boolean mActivityPause;
	LayoutInflater mInflater;
	private AlertDialog mOptionDialog;
	private EagleSharedReference mSharePrefer;
	private Context mContext;
	/**
	 * Maps a config key to its row's container id. It is used to disable rows whose request
	 * failed, and updateEnableByConfig switches on these ids.
	 */
	private HashMap<String, Integer> mConfigKeyContainerMap;
	/**
	 * Set when a child screen returns RESULT_OK so that the following onResume keeps the current
	 * list instead of reloading everything; onPause clears it again.
	 */
	private boolean mComeFromDriveMode;
	/**
	 * Firmware thresholds parsed once in onCreate; startLoadCameraConfigData compares
	 * mCurrentFirmwareVersion against them to pick how drive mode is read.
	 */
	private int mDriveModeNewApiMinVersion;
	private int mDriveModeOldApiMaxVersion;
	/**
	 * Passed to DriveModeActivity so it knows which drive-mode request style this camera answered
	 * to.
	 */
	private boolean mUseNewApiGetDriveMode;
	private View mRecordModeLine;
	private View mRecordTlLine;
	/**
	 * Raw softwareVersion string from the last getInfo; the int below is its
	 * CameraFirmware.getVersion value, which the drive-mode branch compares.
	 */
	private String mZCameraVersion;
	private int mCurrentFirmwareVersion;

	@Override
	public void onBackPressed() {
		// 取消网络请求
		mCameraController.cancelAllRequest();
		super.onBackPressed();
		AppActiveUtils.onBackKeyPress(TAG);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		updateSystemWindowStatus();
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);

		// Both maps must exist before setupUi, because each setupUiSubitem call writes into them.
		mConfigKeyTextviewMap = new HashMap<String, TextView>();
		mConfigKeyContainerMap = new HashMap<String, Integer>();
		setupUi();
		mCameraController = CameraController.getSharedCameraController();
		mProgressDialog = new ProgressDialog(this, R.style.AlertDialogCustom);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mConfigList = new ArrayList<CameraConfig>();
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSharePrefer = EagleSharedReference.getSharedReference(this);
		mContext = this;
		// Both thresholds come from the same parser as the camera's own version string, so the
		// comparisons in startLoadCameraConfigData use one scale.
		mDriveModeNewApiMinVersion = CameraFirmware.getVersion("0.10");
		mDriveModeOldApiMaxVersion = CameraFirmware.getVersion("0.09");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		updateSystemWindowStatus();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Landscape sets FLAG_FULLSCREEN. Portrait passes FLAG_FULLSCREEN as the mask, and since
	 * setFlags changes only bits inside the mask, the portrait call clears the fullscreen bit.
	 */
	private void updateSystemWindowStatus() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Shared click handler for every row registered by setupUiSubitem; the row's tag holds the
	 * config key. Drive mode and record interval open their own screens, and results come back
	 * through onActivityResult with the matching request code. Every other key is looked up in
	 * mConfigList.
	 */
	private View.OnClickListener mConfigOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			String key = (String) view.getTag();
			if (key != null) {
				// These two keys are handled before the list lookup, so their rows still open a
				// screen when no config for them was loaded.
				if (key.equals("drive_mode")) {
					Intent intent = new Intent(mContext, DriveModeActivity.class);
					intent.putExtra("drive.mode.use.new.api", mUseNewApiGetDriveMode);
					AppActiveUtils.startActivityForResult(mContext, intent, KEY_INTENT_DRIVE_MODE_REQUEST_CODE);
					return;
				} else if(key.equals("record_tl_interval")){
					Intent intent = new Intent(mContext, RecordTimelapseActivity.class);
					AppActiveUtils.startActivityForResult(mContext, intent, KEY_INTENT_RECORD_TIMELAPSE_REQUEST_CODE);
					return;
				} 
				// Takes the first entry whose mKey matches. A key whose request failed, or whose
				// callback has not arrived yet, is not found and is only logged.
				CameraConfig cameraConfig = null;
				for (int i = 0; i < mConfigList.size(); i++) {
					if (key.equals(mConfigList.get(i).mKey)) {
						cameraConfig = mConfigList.get(i);
						break;
					}
				}
				if (cameraConfig == null) {
					Log.d(TAG, "config not found for key:" + key);
				} else {
					// A choice config opens the option dialog. A range config is stored in the
					// MainStatus singleton and this screen closes. Any other type does nothing and
					// is not logged.
					if (cameraConfig.mType == CameraConfig.kCameraConfigTypeChoice) {
						showChoiceOptionDialog(cameraConfig);
					} else if (cameraConfig.mType == CameraConfig.kCameraConfigTypeRange) {
						MainStatus mainStatus = MainStatus
								.getSharedMainStatus();
						mainStatus.setmConfigToBeShow(cameraConfig);
						finish();
					} else {
						// other config types have no setting UI here
						return;
					}
					Log.d(TAG, "key: " + key);
				}
			}
		}
	};

	/**
	 * setDefaultFont runs before setContentView, so the views inflated here are created after the
	 * Typeface fields have been replaced.
	 */
	private void setupUi() {
		setDefaultFont();
		setContentView(R.layout.activity_camera_setting);
		// init layout
		mRecordModeLine = findViewById(R.id.recordModeLine);
		mRecordTlLine = findViewById(R.id.recordTlLine);
		mImageContainer = findViewById(R.id.setImageContainer);
		mImageContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						CameraSettingImageActivity.class);
				AppActiveUtils.startActivity(mContext, intent);
			}
		});
		mGeneralContainer = findViewById(R.id.setGeneralContainer);
		mGeneralContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						CameraSettingGeneralActivity.class);
				AppActiveUtils.startActivity(mContext, intent);
			}
		});

		// These key strings must match both the keys requested in startLoadCameraConfigData and
		// the branches in updateUiByConfig and updateEnableByConfig.
		setupUiSubitem("movfmt",
				R.id.setMovieFormatContainer, R.id.setMovieFormatTv);
		setupUiSubitem("focus",
				R.id.setMethodContainer, R.id.setMethodTv);
		setupUiSubitem("af_mode",
				R.id.setAfModeContainer, R.id.setAfModeTv);
		setupUiSubitem("record_mode",
				R.id.setRecordModeContainer, R.id.setRecordModeTv);
		setupUiSubitem("record_tl_interval",
				R.id.setRecordTlIntervalContainer, R.id.setRecordTlIntervalTv);
		setupUiSubitem("caf",
				R.id.setContinueAfContainer, R.id.setContinueAfTv);
		setupUiSubitem("caf_range",
				R.id.setCafRangeContainer, R.id.setCafRangeTv);
		setupUiSubitem("caf_sens",
				R.id.setCafSensitivityContainer, R.id.setCafSensitivityTv);
		setupUiSubitem("shutter_angle",
				R.id.setShutterAngleContainer, R.id.setShutterAngleTv);
		setupUiSubitem("photosize",
				R.id.setPhotoSizeConatiner, R.id.setPhotoSizeTv);
		setupUiSubitem("photo_q",
				R.id.setQualityContainer, R.id.setQutlityTv);
		setupUiSubitem("drive_mode",
				R.id.setDriveModeContainer, R.id.setDriveModeTv);
		setupUiSubitem("shutter_spd",
				R.id.setShutterSpeedContainer, R.id.setShutterSpeedTv);
		setupUiSubitem("lens_focus_spd",
				R.id.setFocusSpeedContainer, R.id.setFocusSpeedTv);
		setupUiSubitem("max_exp",
				R.id.setMaxExposureContainer, R.id.setMaxExposureTv);
		setupUiSubitem("burst_spd",
				R.id.setBurstSpeedContainer, R.id.setBurstSpeedTv);
	}

	/**
	 * Registers one row: the key goes on the container's tag for the click handler, and it is
	 * stored in both maps. Registering the same key again overwrites the earlier map entries.
	 */
	private TextView setupUiSubitem(String key, int containerResId,
			int textviewResId) {
		mViewContainer = findViewById(containerResId);
		mViewContainer.setTag(key);
		mViewContainer.setOnClickListener(mConfigOnClickListener);
		TextView textview = null;
		// -1 means the row has no value label, so a null TextView is stored and updateUiByConfig
		// skips that key.
		if (textviewResId != -1)
			textview = (TextView) findViewById(textviewResId);
		mConfigKeyTextviewMap.put(key, textview);
		mConfigKeyContainerMap.put(key, containerResId);
		return textview;
	}

	/**
	 * Replaces the static Typeface.DEFAULT and MONOSPACE fields through reflection with a font
	 * loaded from the assets, which changes them for the whole process and not only for this
	 * screen. Any failure, such as a missing asset or field, is printed and the fonts stay
	 * unchanged.
	 */
	private void setDefaultFont() {
		try {
			Typeface tface = Typeface.createFromAsset(getAssets(),
					"fonts/Helvetica.ttf");

			Field DEFAULT = Typeface.class.getDeclaredField("DEFAULT");
			DEFAULT.setAccessible(true);
			DEFAULT.set(null, tface);

			Field MONOSPACE = Typeface.class.getDeclaredField("MONOSPACE");
			MONOSPACE.setAccessible(true);
			MONOSPACE.set(null, tface);

		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clearing mComeFromDriveMode here means a resume that does not follow a child-screen result
	 * reloads every setting.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		AntAgent.onPause(this);
		mActivityPause = true;
		mComeFromDriveMode = false;
		AppActiveUtils.onActivityPause(TAG);
	}

	/**
	 * Example: DriveModeActivity returns RESULT_OK with a mode, and onActivityResult sets
	 * mComeFromDriveMode. This onResume then skips ensureCameraConnected, so only the drive_mode
	 * entry changes and no reload starts.
	 */
	@Override
	protected void onResume() {
		// Cleared before super.onResume so that callbacks delivered from here on are allowed to
		// show alerts and update the list.
		mActivityPause = false;
		super.onResume();
		AntAgent.onResume(this);
		Log.d(TAG, "onResume");
		if (!mComeFromDriveMode)
			ensureCameraConnected();
		AppActiveUtils.onActivityResume(TAG);
	}

	/**
	 * Chains openSession, getInfo and startLoadCameraConfigData, each started only from the
	 * previous step's success callback. This guarantees the firmware version is known before the
	 * drive-mode request style is chosen.
	 */
	private void ensureCameraConnected() {
		mCameraController
				.openSession(new CameraController.CameraRequestListener() {
					@Override
					public void OnRequestFinish(int error, int statusCode,
							Object object) {
						// Only a successful session goes on to read camera info. A failed
						// openSession shows the error alert.
						if (error == 0 && statusCode == 200
								&& object != null) {
							getZCameraVersion();
						} else {
							AlertError(error, statusCode);
						}
					}
				});
	}

	/**
	 * Reads the camera info and parses softwareVersion into an int with CameraFirmware.getVersion
	 * before starting the config load; any failure shows the error alert.
	 */
	private void getZCameraVersion() {
		mCameraController
				.getInfo(new CameraController.CameraRequestListener() {

					@Override
					public void OnRequestFinish(int error, int statusCode,
							Object object) {
						if (error == 0 && statusCode == 200
								&& object != null) {
							CameraInfo cameraInfo = (CameraInfo) object;

							mZCameraVersion = cameraInfo.softwareVersion;
							mCurrentFirmwareVersion = CameraFirmware
									.getVersion(mZCameraVersion);
							startLoadCameraConfigData();
						} else {
							AlertError(error, statusCode);
						}
					}
				});
	}

	private void showProgressDialog(int resId) {
		mProgressDialog.setMessage(getText(resId));
		mProgressDialog.show();
	}

	private void hideProgressDialog() {
		mProgressDialog.dismiss();
	}

	/**
	 * Shows the loading dialog, empties the list, and sends every getConfig request at once
	 * without waiting between them. Callbacks append in arrival order. The dialog is hidden and
	 * refreshUi runs only from the burst_spd callback, so entries whose callbacks arrive later
	 * stay in the list and are drawn at the next refreshUi.
	 */
	private void startLoadCameraConfigData() {
		showProgressDialog(R.string.loading);
		mConfigList.clear();
		// false means append only; no existing movfmt entry is searched for or removed.
		getMovFormat(false);

		mCameraController.getConfig("focus",
				new CameraController.CameraRequestListener() {
					@Override
					public void OnRequestFinish(int error, int statusCode,
							Object object) {
						if (error == 0 && statusCode == 200
								&& object != null) {
							CameraConfig cameraConfig = (CameraConfig) object;
							mConfigList.add(cameraConfig);
						} else {// request failed
							disableLayoutReqFail("focus");
						}

					}
				});

		mCameraController.getConfig("af_mode",
				new CameraController.CameraRequestListener() {
					@Override
					public void OnRequestFinish(int error, int statusCode,
							Object object) {
						if (error == 0 && statusCode == 200
								&& object != null) {
							CameraConfig cameraConfig = (CameraConfig) object;
							mConfigList.add(cameraConfig);
						} else {// request failed
							disableLayoutReqFail("af_mode");
						}

					}
				});

		// The record rows are looked up before the requests are sent, so both callbacks below can
		// capture them as final locals and show or hide them as a pair.
		int recordModeResId = mConfigKeyContainerMap
				.get("record_mode");
		final RelativeLayout recordContainer = (RelativeLayout) findViewById(recordModeResId);
		int recordTlResId = mConfigKeyContainerMap
				.get("record_tl_interval");
		final RelativeLayout recordTlContainer = (RelativeLayout) findViewById(recordTlResId);
		// Success shows the record_mode row, the interval row and both divider lines, and records
		// that in mRecordModeContainerShow. Failure hides all four views instead of disabling
		// them.
		mCameraController.getConfig("record_mode", 750,
				new CameraController.CameraRequestListener() {
					@Override
					public void OnRequestFinish(int error, int statusCode,
							Object object) {
						if (error == 0 && statusCode == 200
								&& object != null) {
							CameraConfig cameraConfig = (CameraConfig) object;
							mConfigList.add(cameraConfig);
							recordContainer.setVisibility(View.VISIBLE);
							mRecordModeLine.setVisibility(View.VISIBLE);
							recordTlContainer.setVisibility(View.VISIBLE);
							mRecordTlLine.setVisibility(View.VISIBLE);
							mRecordModeContainerShow = true;
						} else {// request failed
							recordContainer.setVisibility(View.GONE);
							mRecordModeLine.setVisibility(View.GONE);
							recordTlContainer.setVisibility(View.GONE);
							mRecordTlLine.setVisibility(View.GONE);
							mRecordModeContainerShow = false;
						}
					}
				});
		mCameraController.getConfig("record_tl_interval",
				750, new CameraController.CameraRequestListener() {
					@Override
					public void OnRequestFinish(int error, int statusCode,
							Object object) {
						if (error == 0 && statusCode == 200
								&& object != null) {
							CameraConfig cameraConfig = (CameraConfig) object;
							mConfigList.add(cameraConfig);
							// The interval row is shown only when record_mode also loaded;
							// otherwise it is hidden even though its own request succeeded.
							if(mRecordModeContainerShow){
								recordTlContainer.setVisibility(View.VISIBLE);
								mRecordTlLine.setVisibility(View.VISIBLE);
							} else {
								recordTlContainer.setVisibility(View.GONE);
								mRecordTlLine.setVisibility(View.GONE);
							}
						} else {
							// request failed
							recordTlContainer.setVisibility(View.GONE);
							mRecordTlLine.setVisibility(View.GONE);
						}
					}
				});
		
		mCameraController.getConfig("caf",
				new CameraController.CameraRequestListener() {
					@Override
					public void OnRequestFinish(int error, int statusCode,
							Object object) {
						if (error == 0 && statusCode == 200
								&& object != null) {
							CameraConfig cameraConfig = (CameraConfig) object;
							mConfigList.add(cameraConfig);
						} else {// request failed
							disableLayoutReqFail("caf");
						}

					}
				});
		mCameraController.getConfig("caf_range",
				new CameraController.CameraRequestListener() {
					@Override
					public void OnRequestFinish(int error, int statusCode,
							Object object) {
						if (error == 0 && statusCode == 200
								&& object != null) {
							CameraConfig cameraConfig = (CameraConfig) object;
							mConfigList.add(cameraConfig);
						} else {// request failed
							disableLayoutReqFail("caf_range");
						}

					}
				});
		mCameraController.getConfig("caf_sens",
				new CameraController.CameraRequestListener() {
					@Override
					public void OnRequestFinish(int error, int statusCode,
							Object object) {
						if (error == 0 && statusCode == 200
								&& object != null) {
							CameraConfig cameraConfig = (CameraConfig) object;
							mConfigList.add(cameraConfig);
						} else {// request failed
							disableLayoutReqFail("caf_sens");
						}

					}
				});
		mCameraController.getConfig("shutter_angle",
				new CameraController.CameraRequestListener() {
					@Override
					public void OnRequestFinish(int error, int statusCode,
							Object object) {
						if (error == 0 && statusCode == 200
								&& object != null) {
							CameraConfig cameraConfig = (CameraConfig) object;
							mConfigList.add(cameraConfig);
						} else {// request failed
							disableLayoutReqFail("shutter_angle");
						}

					}
				});
		mCameraController.getConfig("photosize",
				new CameraController.CameraRequestListener() {
					@Override
					public void OnRequestFinish(int error, int statusCode,
							Object object) {
						if (error == 0 && statusCode == 200
								&& object != null) {
							CameraConfig cameraConfig = (CameraConfig) object;
							mConfigList.add(cameraConfig);
						} else {// request failed
							disableLayoutReqFail("photosize");
						}

					}
				});
		mCameraController.getConfig("photo_q",
				new CameraController.CameraRequestListener() {
					@Override
					public void OnRequestFinish(int error, int statusCode,
							Object object) {
						if (error == 0 && statusCode == 200
								&& object != null) {
							CameraConfig cameraConfig = (CameraConfig) object;
							mConfigList.add(cameraConfig);
						} else {// request failed
							disableLayoutReqFail("photo_q");
						}

					}
				});

		// Example: firmware at or below getVersion("0.09") uses the old photo_tl/burst requests.
		// Exactly getVersion("0.10") tries drive_mode and falls back to the old requests on
		// failure. Anything above uses drive_mode only. A value strictly between the two
		// thresholds sends no drive-mode request, so refreshUi shows the single placeholder.
		if (mCurrentFirmwareVersion <= mDriveModeOldApiMaxVersion) {
			useOldApiGetDriveMode();
		} else if (mCurrentFirmwareVersion == mDriveModeNewApiMinVersion) {
			mCameraController.getConfig("drive_mode",
					new CameraController.CameraRequestListener() {

						@Override
						public void OnRequestFinish(int error, int statusCode,
								Object object) {
							if (error == 0 && statusCode == 200
									&& object != null) {
								mUseNewApiGetDriveMode = true;
								CameraConfig cameraConfig = (CameraConfig) object;
								mConfigList.add(cameraConfig);
							} else {
								useOldApiGetDriveMode();
							}
						}
					});
		} else if (mCurrentFirmwareVersion > mDriveModeNewApiMinVersion) {
			useNewApiGetDriveMode();
		}

		mCameraController.getConfig("shutter_spd",
				new CameraController.CameraRequestListener() {
					@Override
					public void OnRequestFinish(int error, int statusCode,
							Object object) {
						if (error == 0 && statusCode == 200
								&& object != null) {
							CameraConfig cameraConfig = (CameraConfig) object;
							mConfigList.add(cameraConfig);
						} else {// request failed
							disableLayoutReqFail("shutter_spd");
						}
					}
				});
		mCameraController.getConfig("lens_focus_spd",
				new CameraController.CameraRequestListener() {
					@Override
					public void OnRequestFinish(int error, int statusCode,
							Object object) {
						if (error == 0 && statusCode == 200
								&& object != null) {
							CameraConfig cameraConfig = (CameraConfig) object;
							mConfigList.add(cameraConfig);
						} else {// request failed
							disableLayoutReqFail("lens_focus_spd");
						}
					}
				});
		mCameraController.getConfig("max_exp",
				new CameraController.CameraRequestListener() {
					@Override
					public void OnRequestFinish(int error, int statusCode,
							Object object) {
						if (error == 0 && statusCode == 200
								&& object != null) {
							CameraConfig cameraConfig = (CameraConfig) object;
							mConfigList.add(cameraConfig);
						} else {// request failed
							disableLayoutReqFail("max_exp");
						}
					}
				});
		mCameraController.getConfig("burst_spd",
				new CameraController.CameraRequestListener() {
					@Override
					public void OnRequestFinish(int error, int statusCode,
							Object object) {
						if (error == 0 && statusCode == 200
								&& object != null) {
							CameraConfig cameraConfig = (CameraConfig) object;
							mConfigList.add(cameraConfig);
						} else {// request failed
							disableLayoutReqFail("burst_spd");
						}
						// Runs whether or not burst_spd succeeded, so the progress dialog always
						// closes once this response arrives.
						finishLoadCameraConfigData();
					}
				});
	}

	/**
	 * Requests movfmt and appends the result. With removeOld true, a matching old entry is removed
	 * and its label is rewritten at once, before the append. If no old entry exists, the new one
	 * is appended and no label is updated.
	 */
	private void getMovFormat(final boolean removeOld) {
		mCameraController.getConfig("movfmt",
				new CameraController.CameraRequestListener() {
					@Override
					public void OnRequestFinish(int error, int statusCode,
							Object object) {
						if (error == 0 && statusCode == 200
								&& object != null) {
							CameraConfig cameraConfig = (CameraConfig) object;
							if (removeOld) {
								for (int i = 0; i < mConfigList.size(); i++) {
									if (mConfigList.get(i).mKey
											.equals("movfmt")) {
										mConfigList.remove(i);
										updateUiByConfig(cameraConfig);
										break;
									}
								}
							}
							mConfigList.add(cameraConfig);
						} else {// request failed
							disableLayoutReqFail("movfmt");
						}
					}
				});
	}

	/**
	 * Rebuilds drive mode from two older settings, each relabelled with the key "drive_mode". When
	 * neither adds an entry, refreshUi shows the single placeholder, and a failure of either
	 * request disables the drive-mode row.
	 */
	private void useOldApiGetDriveMode() {
		mUseNewApiGetDriveMode = false;
		mCameraController.getConfig("photo_tl", 750,
				new CameraController.CameraRequestListener() {

					@Override
					public void OnRequestFinish(int error, int statusCode,
							Object object) {
						if (error == 0 && statusCode == 200
								&& object != null) {
							CameraConfig cameraConfig = (CameraConfig) object;
							cameraConfig.mKey = "drive_mode";
							// Example: a photo_tl value of "5" becomes a drive_mode entry with
							// value "time_lapse". A value of "0" adds nothing.
							if (!cameraConfig.mCurrentValue.equals("0")) {
								cameraConfig.mCurrentValue = "time_lapse";
								mConfigList.add(cameraConfig);
							}

						} else {// request failed
							disableLayoutReqFail("drive_mode");
						}
					}
				});
		mCameraController.getConfig("burst", 750,
				new CameraController.CameraRequestListener() {

					@Override
					public void OnRequestFinish(int error, int statusCode,
							Object object) {
						if (error == 0 && statusCode == 200
								&& object != null) {
							CameraConfig cameraConfig = (CameraConfig) object;
							cameraConfig.mKey = "drive_mode";
							// Only "On" counts. It becomes "continuous", and if photo_tl also
							// added an entry, both appear in the list under drive_mode.
							if (cameraConfig.mCurrentValue.equals("On")) {
								cameraConfig.mCurrentValue = "continuous";
								mConfigList.add(cameraConfig);
							}

						} else {// request failed
							disableLayoutReqFail("drive_mode");
						}
					}
				});
	}

	/**
	 * Reads drive_mode directly and sets the flag that tells DriveModeActivity to use the same
	 * request style.
	 */
	private void useNewApiGetDriveMode() {
		mUseNewApiGetDriveMode = true;
		mCameraController.getConfig("drive_mode",
				new CameraController.CameraRequestListener() {
					@Override
					public void OnRequestFinish(int error, int statusCode,
							Object object) {

						if (error == 0 && statusCode == 200
								&& object != null) {
							CameraConfig cameraConfig = (CameraConfig) object;
							mConfigList.add(cameraConfig);
						} else {// request failed
							disableLayoutReqFail("drive_mode");
						}
					}
				});
	}

	/**
	 * Greys out the row for a key; keys with no registered container are ignored. Only the
	 * container and its direct children are disabled.
	 */
	private void disableLayoutReqFail(String key) {
		Integer resId = mConfigKeyContainerMap.get(key);
		if (resId != null) {
			RelativeLayout relativeLayout = (RelativeLayout) findViewById(resId);
			enableRelativeLayoutAndChilddren(relativeLayout, false);
		}
	}

	/**
	 * The dialog is closed before the redraw, so a failing label formatter cannot leave the
	 * loading dialog on screen.
	 */
	private void finishLoadCameraConfigData() {
		hideProgressDialog();
		refreshUi();
	}

	/**
	 * Rewrites the label and enabled state for each entry in list order, so for a key with two
	 * entries the later one's text is left showing. When no drive_mode entry exists, a temporary
	 * "single" config sets the label; it is not added to the list and does not change the row's
	 * enabled state.
	 */
	private void refreshUi() {// refresh update UI
		boolean have = false;
		for (int i = 0; i < mConfigList.size(); i++) {
			CameraConfig cameraConfig = mConfigList.get(i);
			if (cameraConfig.mKey.equals("drive_mode")) {
				have = true;
			}
			updateUiByConfig(cameraConfig);
			updateEnableByConfig(cameraConfig);
		}
		if (!have) {
			CameraConfig cameraConfig = new CameraConfig();
			cameraConfig.mKey = "drive_mode";
			cameraConfig.mCurrentValue = "single";
			updateUiByConfig(cameraConfig);
		}
	}

	/**
	 * Sets the enabled state on the layout and on its direct children only; grandchildren keep
	 * their current state.
	 */
	private void enableRelativeLayoutAndChilddren(RelativeLayout relativeLayout,
			boolean enable) {
		relativeLayout.setEnabled(enable);
		for (int i = 0; i < relativeLayout.getChildCount(); i++) {
			View child = relativeLayout.getChildAt(i);
			child.setEnabled(enable);
		}
	}

	/**
	 * Sets a row's enabled state from its read-only flag and, for some keys, the state of
	 * dependent rows. The af_mode, caf_range, caf_sens and max_exp containers have no case of
	 * their own, so their state comes only from their controlling row or from a failed request.
	 */
	private void updateEnableByConfig(CameraConfig cameraConfig) {
		if (cameraConfig != null) {
			Integer resId = mConfigKeyContainerMap.get(cameraConfig.mKey);
			if (resId != null) {
				RelativeLayout relativeLayout;
				switch (resId) {
				// Focus row: af_mode is disabled exactly when the focus value equals "MF",
				// compared case-sensitively.
				case R.id.setMethodContainer: {
					relativeLayout = (RelativeLayout) findViewById(resId);
					enableRelativeLayoutAndChilddren(relativeLayout, !cameraConfig.mIsReadOnly);
					int focusMethodResId = mConfigKeyContainerMap
							.get("af_mode");
					RelativeLayout focusMethodContainer = (RelativeLayout) findViewById(focusMethodResId);
					if (cameraConfig.mCurrentValue.equals("MF")) {
						enableRelativeLayoutAndChilddren(focusMethodContainer,
								false);
					} else {
						enableRelativeLayoutAndChilddren(focusMethodContainer,
								true);
					}
				}
					;
					break;
				// Continuous AF: a value of "0" disables both the caf_range and caf_sens rows; any
				// other value enables them.
				case R.id.setContinueAfContainer: {
					int cafRangeResId = mConfigKeyContainerMap
							.get("caf_range");
					int cafSensResId = mConfigKeyContainerMap
							.get("caf_sens");
					RelativeLayout cafRangeContainer = (RelativeLayout) findViewById(cafRangeResId);
					RelativeLayout cafSensContainer = (RelativeLayout) findViewById(cafSensResId);
					if (cameraConfig.mCurrentValue.equals("0")) {
						enableRelativeLayoutAndChilddren(cafRangeContainer,
								false);
						enableRelativeLayoutAndChilddren(cafSensContainer,
								false);
					} else {
						enableRelativeLayoutAndChilddren(cafRangeContainer,
								true);
						enableRelativeLayoutAndChilddren(cafSensContainer, true);
					}
					relativeLayout = (RelativeLayout) findViewById(resId);
					if (cameraConfig.mIsReadOnly) {
						enableRelativeLayoutAndChilddren(relativeLayout, false);
					} else {
						enableRelativeLayoutAndChilddren(relativeLayout, true);
					}

				}
					;
					break;
				// These rows depend only on their own read-only flag.
				case R.id.setMovieFormatContainer:
				case R.id.setRecordModeContainer:
				case R.id.setRecordTlIntervalContainer:
				case R.id.setShutterAngleContainer:
				case R.id.setPhotoSizeConatiner:
				case R.id.setQualityContainer:
				case R.id.setDriveModeContainer:
				case R.id.setBurstSpeedContainer:
					relativeLayout = (RelativeLayout) findViewById(resId);
					if (cameraConfig.mIsReadOnly) {
						enableRelativeLayoutAndChilddren(relativeLayout, false);
					} else {
						enableRelativeLayoutAndChilddren(relativeLayout, true);
					}
					break;
				case R.id.setFocusSpeedContainer:
					relativeLayout = (RelativeLayout) findViewById(resId);
					if (cameraConfig.mIsReadOnly) {
						enableRelativeLayoutAndChilddren(relativeLayout, false);
					} else {
						enableRelativeLayoutAndChilddren(relativeLayout, true);
					}
					break;
				// Shutter speed: max_exp is enabled only while the value is exactly "Auto",
				// whatever max_exp's own read-only flag says.
				case R.id.setShutterSpeedContainer: {
					relativeLayout = (RelativeLayout) findViewById(resId);
					enableRelativeLayoutAndChilddren(relativeLayout, !cameraConfig.mIsReadOnly);
					int maxExposureTimedResId = mConfigKeyContainerMap
							.get("max_exp");
					RelativeLayout maxExposureTimedContainer = (RelativeLayout) findViewById(maxExposureTimedResId);
					if (cameraConfig.mCurrentValue.equals("Auto")) {// If shutter
																	// speed is
																	// auto,
																	// enable Max.
																	// exposure
																	// time
						enableRelativeLayoutAndChilddren(
								maxExposureTimedContainer, true);
					} else {
						enableRelativeLayoutAndChilddren(
								maxExposureTimedContainer, false);
					}
					break;
				}

				}
			}
		}
	}

	/**
	 * Chooses a formatter by key and writes the result to the row's label. Keys without a branch,
	 * such as photosize and lens_focus_spd, show the raw value. A formatter that returns null
	 * leaves the TextView empty.
	 */
	private void updateUiByConfig(CameraConfig cameraConfig) {
		if (cameraConfig != null) {
			TextView textView = mConfigKeyTextviewMap.get(cameraConfig.mKey);
			if (textView != null) {
				if (cameraConfig.mKey
						.equals("movfmt")) {
					textView.setText(formatLocalMovieFmt(cameraConfig.mCurrentValue));
				} else if (cameraConfig.mKey
						.equals("focus")) {
					textView.setText(formatLocaleFocusMethod(cameraConfig.mCurrentValue));
				} else if (cameraConfig.mKey
						.equals("af_mode")) {
					textView.setText(formatLocaleAfMode(cameraConfig.mCurrentValue));
				} else if (cameraConfig.mKey
						.equals("record_mode")) {
					textView.setText(formatLocalRecordMode(cameraConfig.mCurrentValue));
				} else if (cameraConfig.mKey
						.equals("record_tl_interval")) {
					textView.setText(formatLocalSeconds(cameraConfig.mCurrentValue));
				} else if (cameraConfig.mKey.equals("caf")) {
					textView.setText(getEnableString(cameraConfig.mCurrentValue));
				} else if (cameraConfig.mKey
						.equals("caf_range")) {
					textView.setText(formatLocaleCafRange(cameraConfig.mCurrentValue));
				} else if (cameraConfig.mKey
						.equals("caf_sens")) {
					textView.setText(formatLocaleCafSensitivity(cameraConfig.mCurrentValue));
				} else if (cameraConfig.mKey
						.equals("shutter_angle")) {
					textView.setText(formatLocaleAuto(cameraConfig.mCurrentValue));
				} else if (cameraConfig.mKey
						.equals("photo_q")) {
					textView.setText(formatLocalePhotoQuality(cameraConfig.mCurrentValue));
				} else if (cameraConfig.mKey
						.equals("drive_mode")) {
					textView.setText(formatLocaleStringForDriveMode(cameraConfig.mCurrentValue));
				} else if (cameraConfig.mKey
						.equals("shutter_spd")
						|| cameraConfig.mKey
								.equals("max_exp")) {
					textView.setText(formatLocalMaxExposureTime(cameraConfig.mCurrentValue));
				} else if (cameraConfig.mKey
						.equals("burst_spd")) {
					textView.setText(formatLocalBurstSpd(cameraConfig.mCurrentValue));
				} else {
					textView.setText(cameraConfig.mCurrentValue);
				}
			}
		}
	}

	/**
	 * Returns silently while paused. Otherwise it cancels every pending request, replaces any open
	 * alert, and shows a dialog that cannot be dismissed and whose OK button closes this screen.
	 */
	private void AlertError(int error, int statusCode) {
		// request cancel
		if (mActivityPause) {
			return;
		}
		mCameraController.cancelAllRequest();
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
		if (error != 0)
			Log.d(TAG, "alert error>>" + HttpError.getMsg(error));
		CustomDialogBuilder builder = new CustomDialogBuilder(this,
				R.style.AlertDialogCustom);
		builder.setTitle(R.string.home_alert_title_error);
		// A non-zero error uses HttpError's message; every other failure, including a non-200
		// status or a null body, shows the same generic message.
		if (error != 0) {
			builder.setMessage(HttpError.getMsgResId(error));
		} else if (statusCode != 200) {
			builder.setMessage(R.string.home_alert_msg_request_failed);
		} else {
			builder.setMessage(R.string.home_alert_msg_request_failed);
		}
		mAlertDialog = builder.setPositiveButton(
				getString(R.string.dialog_confirm_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				}).setCancelable(false).show();
	}

	/**
	 * Android delivers this before onResume, so mActivityPause is still true from onPause. It is
	 * cleared here because updateConfig would otherwise return early.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mActivityPause = false;
		if (requestCode == KEY_INTENT_DRIVE_MODE_REQUEST_CODE
				&& resultCode == RESULT_OK) {
			String newDriveMode = data
					.getStringExtra("drive.mode.capture.type");
			if (newDriveMode != null && !newDriveMode.equals("")) {
				updateConfig("drive_mode",
						newDriveMode);
				mComeFromDriveMode = true;
			}
		} else if(requestCode == KEY_INTENT_RECORD_TIMELAPSE_REQUEST_CODE
				&& resultCode == RESULT_OK){
			// -1 is the default when the extra is missing. Nothing is updated in that case, but
			// the reload on resume is still skipped.
			int time = data.getIntExtra("intent.key.record.tl.value", -1);
			if(time == -1){
				mComeFromDriveMode = true;
			} else {
				updateConfig("record_tl_interval", String.valueOf(time));
				mComeFromDriveMode = true;
			}
		}
	}

	/**
	 * The dialog is kept in mOptionDialog so that the setConfig callback can close it through
	 * hideOptionDialog.
	 */
	private void showChoiceOptionDialog(CameraConfig cameraConfig) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				R.style.AlertDialogCustom);
		View v = mInflater.inflate(R.layout.setting_dialog_config, null);
		builder.setView(v);
		ListView listView = (ListView) v.findViewById(R.id.setingDialogList);
		TextView textView = (TextView) v.findViewById(R.id.setingDialogTvTitle);
		textView.setText(formatLocaleStringForConfigKey(cameraConfig.mKey));
		listView.setAdapter(new ConfigChoicesAdapter(this, cameraConfig));
		mOptionDialog = builder.create();
		// Forces the option dialog's window to fullscreen in any orientation, independent of
		// updateSystemWindowStatus.
		mOptionDialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mOptionDialog.show();
	}

	/**
	 * Lists a config's choices with the same value formatters as the row labels. A tap sends the
	 * raw choice to the camera with setConfig.
	 */
	private class ConfigChoicesAdapter extends BaseAdapter {
		ArrayList<String> mList;
		CameraConfig mConfig;

		public ConfigChoicesAdapter(Context context, CameraConfig config) {
			mConfig = config;
			// Holds the same list object as config.mChoices, so the adapter reflects that list
			// directly.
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
			View view;
			TextView textView1;
			// Reuses a recycled row when the list supplies one; the label, check mark, tag and
			// listener are all reset below, so nothing carries over from the row's earlier
			// position.
			if (convertView != null) {
				view = convertView;
			} else {
				view = mInflater.inflate(R.layout.setting_dialog_item, parent,
						false);
			}
			textView1 = (TextView) view.findViewById(R.id.setingTvItemName);
			ImageView checkImageView = (ImageView) view
					.findViewById(R.id.setingTvItemValue);
			String val = mList.get(position);
			if (mConfig.mKey.equals("movfmt")) {
				textView1.setText(formatLocalMovieFmt(val));
			} else if (mConfig.mKey.equals("focus")) {
				textView1.setText(formatLocaleFocusMethod(val));
			} else if (mConfig.mKey.equals("af_mode")) {
				textView1.setText(formatLocaleAfMode(val));
			} else if (mConfig.mKey.equals("record_mode")) {
				textView1.setText(formatLocalRecordMode(val));
			} else if (mConfig.mKey.equals("caf")) {
				textView1.setText(getEnableString(val));
			} else if (mConfig.mKey.equals("caf_range")) {
				textView1.setText(formatLocaleCafRange(val));
			} else if (mConfig.mKey
					.equals("caf_sens")) {
				textView1.setText(formatLocaleCafSensitivity(val));
			} else if (mConfig.mKey.equals("shutter_angle")) {
				textView1.setText(formatLocaleAuto(val));
			} else if (mConfig.mKey.equals("photo_q")) {
				textView1.setText(formatLocalePhotoQuality(val));
			} else if (mConfig.mKey.equals("shutter_spd")
					|| mConfig.mKey
							.equals("max_exp")) {
				textView1.setText(formatLocalMaxExposureTime(val));
			} else if (mConfig.mKey.equals("burst_spd")) {
				textView1.setText(formatLocalBurstSpd(val));
			} else {
				textView1.setText(val);
			}
			// The check mark follows an exact, case-sensitive match with the config's current
			// value.
			if (mConfig.mCurrentValue.equals(val)) {
				checkImageView.setVisibility(View.VISIBLE);
			} else {
				checkImageView.setVisibility(View.INVISIBLE);
			}
			// The raw value goes on the tag so the click handler sends what the camera supplied,
			// not the translated label.
			view.setTag(val);
			view.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String newVal = (String) v.getTag();
					mCameraController.setConfig(mConfig.mKey, newVal,
							new CameraController.CameraRequestListener() {
								@Override
								public void OnRequestFinish(int error,
										int statusCode, Object data) {
									if (error == 0
											&& statusCode == 200
											&& data != null) {
										// The body is an Integer result code from the camera:
										// non-zero means the setting was rejected even though the
										// HTTP call succeeded.
										int statusCode2 = (Integer) data;
										if (statusCode2 != 0) {// update failed
											AlertUpdateDialog(error,
													statusCode,
													-1);
											hideOptionDialog();
										} else {// update success, and refresh UI
											// updateConfig also redraws the screen and closes the
											// option dialog, so the success path needs no separate
											// hideOptionDialog.
											updateConfig(mConfig.mKey, newVal);
											// Max. Exposure Time can only be
											// changed while Shutter Speed is
											// "Auto"
											if (mConfig.mKey
													.equals("shutter_spd")) {
												if (newVal.equals("Auto")) {
													updateConfigRO(
															"max_exp",
															false);
												} else {
													updateConfigRO(
															"max_exp",
															true);
												}
											}
										}
									} else {// if error
										AlertUpdateDialog(
												error,
												statusCode,
												-1);
										hideOptionDialog();
									}
								}
							});
				}

			});
			return view;
		}
	}

	/**
	 * Sets the new value on every list entry with this key, redraws, and closes the option dialog.
	 * While paused it returns before doing any of this, so the dialog stays open.
	 */
	private void updateConfig(String key, String newVal) {
		if (mActivityPause) {
			return;
		}
		if (mConfigList != null) {
			boolean found = false;
			for (int i = 0; i < mConfigList.size(); i++) {
				CameraConfig cameraConfig = mConfigList.get(i);
				if (cameraConfig.mKey.equals(key)) {
					cameraConfig.mCurrentValue = newVal;
					found = true;
				}
			}
			// A drive mode chosen while no drive_mode entry was loaded gets its own entry, so the
			// row shows it instead of the single placeholder.
			if (!found && key.equals("drive_mode")) {
				CameraConfig cameraConfig = new CameraConfig();
				cameraConfig.mKey = key;
				cameraConfig.mCurrentValue = newVal;
				mConfigList.add(cameraConfig);
			}
			refreshUi();
		}
		hideOptionDialog();
	}

	/**
	 * Sets the read-only flag on every entry with this key and redraws; like updateConfig, it does
	 * nothing while paused.
	 */
	private void updateConfigRO(String key, boolean ro) {
		if (mActivityPause) {
			return;
		}
		if (mConfigList != null) {
			for (int i = 0; i < mConfigList.size(); i++) {
				CameraConfig cameraConfig = mConfigList.get(i);
				if (cameraConfig.mKey.equals(key)) {
					cameraConfig.mIsReadOnly = ro;
				}
			}
			refreshUi();
		}
	}

	/**
	 * Nulls the field after dismissing, so repeated calls do nothing.
	 */
	private void hideOptionDialog() {
		if (mOptionDialog != null) {
			mOptionDialog.dismiss();
			mOptionDialog = null;
		}
	}

	/**
	 * Unlike AlertError, this alert leaves pending requests running, can be cancelled, and its OK
	 * button only closes the dialog.
	 */
	private void AlertUpdateDialog(int error, int statusCode, int resId) {
		if (mActivityPause) {
			return;
		}
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
		if (error != 0)
			Log.d(TAG, "alert error>>" + HttpError.getMsg(error));
		CustomDialogBuilder builder = new CustomDialogBuilder(this,
				R.style.AlertDialogCustom);
		// A real resource id shows only that message with no title. Both calls shown here pass -1,
		// so the error branch is used.
		if (resId != -1) {
			builder.setMessage(resId);
		} else {
			builder.setTitle(R.string.home_alert_title_error);
			if (error != 0) {
				builder.setMessage(HttpError.getMsgResId(error));
			} else if (statusCode != 200) {
				builder.setMessage(R.string.home_alert_msg_request_failed);
			} else {
				builder.setMessage(R.string.home_alert_msg_request_failed);
			}

		}
		mAlertDialog = builder.setPositiveButton(
				getString(R.string.dialog_confirm_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).setCancelable(true).show();
	}

	/**
	 * Turns a config key into the option dialog's title, ignoring case. A null or unrecognised key
	 * is returned unchanged.
	 */
	private String formatLocaleStringForConfigKey(String id) {
		if(id == null){
			return  id;
		}
		else if (id.equalsIgnoreCase("movfmt")) {
			id = getString(R.string.eagle_config_k_mov_format);
		} else if (id.equalsIgnoreCase("focus")) {
			id = getString(R.string.eagle_config_k_method);
		} else if (id.equalsIgnoreCase("af_mode")) {
			id = getString(R.string.eagle_config_k_af_mode);
		} else if (id.equalsIgnoreCase("record_mode")) {
			id = getString(R.string.eagle_config_k_record_mode);
		} else if (id.equalsIgnoreCase("caf")) {
			id = getString(R.string.eagle_config_k_continue_af);
		} else if (id.equalsIgnoreCase("caf_range")) {
			id = getString(R.string.eagle_caf_range);
		} else if (id.equalsIgnoreCase("caf_sens")) {
			id = getString(R.string.eagle_caf_sensitivity);
		} else if (id.equalsIgnoreCase("shutter_angle")) {
			id = getString(R.string.eagle_config_k_shutter_angle);
		} else if (id.equalsIgnoreCase("photosize")) {
			id = getString(R.string.eagle_config_k_photo_size);
		} else if (id.equalsIgnoreCase("photo_q")) {
			id = getString(R.string.eagle_config_k_qutlity);
		} else if (id.equalsIgnoreCase("shutter_spd")) {
			id = getString(R.string.eagle_config_k_shutter_speed);
		} else if (id.equalsIgnoreCase("max_exp")) {
			id = getString(R.string.eagle_config_k_max_exposure_time);
		} else if (id.equalsIgnoreCase("burst_spd")) {
			id = getString(R.string.eagle_config_k_burst_spd);
		} else if (id.equalsIgnoreCase("lens_focus_spd")) {
			id = getString(R.string.eagle_config_k_focus_spd);
		}
		return id;
	}

	/**
	 * Empty or null becomes the unknown string; "WVGA", in any case, is translated; any other
	 * format is shown as received.
	 */
	private String formatLocalMovieFmt(String val) {
		if (val == null || val.equals("")) {
			val = getString(R.string.common_unknwon);
		} else if (val.equalsIgnoreCase("WVGA")) {
			val = getString(R.string.eagle_config_movie_format_wvga_p30);
		}
		return val;
	}

	/**
	 * Empty input returns null, which leaves the label blank; values other than MF and AF pass
	 * through unchanged.
	 */
	private String formatLocaleFocusMethod(String val) {
		if (val == null || val.equals("")) {
			val = null;
		} else if (val.equalsIgnoreCase("MF")) {
			val = getString(R.string.eagle_config_focus_method_mf);
		} else if (val.equalsIgnoreCase("AF")) {
			val = getString(R.string.eagle_config_focus_method_af);
		}
		return val;
	}

	/**
	 * Requires a non-null value, since equals is called on it directly. Matching is case-sensitive
	 * and unmatched modes pass through.
	 */
	private String formatLocaleAfMode(String val) {
		if (val.equals("Normal")) {
			val = getString(R.string.eagle_config_af_mode_normal);
		} else if (val.equals("Selection")) {
			val = getString(R.string.eagle_config_af_mode_selection);
		} else if (val.equals("Face")) {
			val = getString(R.string.eagle_config_af_mode_face);
		}
		return val;
	}

	/**
	 * Requires a non-null value; matching ignores case.
	 */
	private String formatLocalRecordMode(String val) {
		if (val.equalsIgnoreCase("Normal")) {
			val = getString(R.string.eagle_record_mode_normal);
		} else if (val
				.equalsIgnoreCase("Timelapse")) {
			val = getString(R.string.eagle_record_mode_timelapse);
		}
		return val;
	}

	/**
	 * Matching is case-sensitive, so "far" would pass through untranslated.
	 */
	private String formatLocaleCafRange(String val) {
		if (val == null || val.equals("")) {
			val = null;
		} else if (val.equals("Far")) {
			val = getString(R.string.eagle_config_caf_range_far);
		} else if (val.equals("Near")) {
			val = getString(R.string.eagle_config_caf_range_near);
		} else if (val.equals("Normal")) {
			val = getString(R.string.eagle_config_caf_range_normal);
		}
		return val;
	}

	private String formatLocaleCafSensitivity(String val) {
		if (val == null || val.equals("")) {
			val = null;
		} else if (val.equals("High")) {
			val = getString(R.string.eagle_config_caf_sensitivity_high);
		} else if (val.equals("Middle")) {
			val = getString(R.string.eagle_config_caf_sensitivity_middle);
		} else if (val.equals("Low")) {
			val = getString(R.string.eagle_config_caf_sensitivity_low);
		}

		return val;
	}

	private String formatLocaleAuto(String val) {
		if (val == null || val.equals("")) {
			val = null;
		} else if (val.equalsIgnoreCase("Auto")) {
			val = getString(R.string.eagle_config_auto);
		}
		return val;
	}

	private String formatLocalePhotoQuality(String val) {
		if (val == null || val.equals("")) {
			val = null;
		} else if (val.equalsIgnoreCase("Basic")) {
			val = getString(R.string.eagle_config_photo_quality_basic);
		} else if (val.equalsIgnoreCase("Fine")) {
			val = getString(R.string.eagle_config_photo_quality_fine);
		} else if (val.equalsIgnoreCase("S.Fine")) {
			val = getString(R.string.eagle_config_photo_quality_s_fine);
		} else if (val.equalsIgnoreCase("JPEG + RAW")) {
			val = getString(R.string.eagle_config_photo_quality_jpeg_raw);
		}
		return val;
	}

	/**
	 * Unlike the other formatters, an unrecognised drive mode shows the unknown string rather than
	 * the raw value. Example: the old-API value "time_lapse" maps to the time-lapse label.
	 */
	private String formatLocaleStringForDriveMode(String id) {
		if (id == null) {
			return null;
		}
		if (id.equalsIgnoreCase("single"))
			return getString(R.string.setting_drive_mode_single);
		else if (id.equalsIgnoreCase("continuous")) {
			return getString(R.string.setting_drive_mode_continuous);
		} else if (id.equalsIgnoreCase("time_lapse")) {
			return getString(R.string.setting_drive_mode_time_lapse);
		} else if(id.equalsIgnoreCase("self_timer")){
			return getString(R.string.eagle_config_k_drive_mode_self_timer);
		} else {
			return getString(R.string.common_unknwon);
		}

	}

	/**
	 * Requires a non-null value; "1" and "0" become enable and disable, and anything else passes
	 * through.
	 */
	private String getEnableString(String val) {
		if (val.equals("1")) {
			val = getString(R.string.eagle_config_enable);
		} else if (val.equals("0")) {
			val = getString(R.string.eagle_config_disable);
		}
		return val;
	}

	/**
	 * Example: "5" becomes "5" followed directly by the seconds string, with no separator added
	 * here.
	 */
	private String formatLocalSeconds(String val) {
		if (val == null || val.equals("")) {
			return getString(R.string.common_unknwon);
		} else {
			return val + getString(R.string.setting_time_seconds);
		}
	}

	/**
	 * Shared by shutter_spd and max_exp; "Auto" in any case becomes the eagle_v_wb_auto string.
	 */
	private String formatLocalMaxExposureTime(String val) {
		if (val == null || val.equals("")) {
			val = getString(R.string.common_unknwon);
		} else if (val.equalsIgnoreCase("Auto")) {
			val = getString(R.string.eagle_v_wb_auto);
		}
		return val;
	}

	/**
	 * Matching ignores case; for example "l1" becomes the low-1 label, and unknown codes pass
	 * through.
	 */
	private String formatLocalBurstSpd(String val) {
		if (val == null || val.equals("")) {
			val = getString(R.string.common_unknwon);
		} else if (val.equalsIgnoreCase("L")) {
			val = getString(R.string.eagle_config_burst_low);
		} else if (val.equalsIgnoreCase("L1")) {
			val = getString(R.string.eagle_config_burst_low_1);
		} else if (val.equalsIgnoreCase("M")) {
			val = getString(R.string.eagle_config_burst_middle);
		} else if (val.equalsIgnoreCase("H")) {
			val = getString(R.string.eagle_config_burst_height);
		}
		return val;
	}

	/**
	 * Every finish path, including the alert's OK button and the range-config click, reports to
	 * AppActiveUtils before the activity finishes.
	 */
	@Override
	public void finish() {
		AppActiveUtils.finish(TAG);
		super.finish();
	}

	/**
	 * The maps hold views from this activity's layout and are emptied when it is destroyed.
	 */
	@Override
	protected void onDestroy() {
		mConfigKeyTextviewMap.clear();
		mConfigKeyContainerMap.clear();
		super.onDestroy();
	}

}
