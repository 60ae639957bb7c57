/*
 * Shows a camera's image settings as a list of rows, loads each setting from the camera and lets
 * the user change them. onCreate registers each row under its config key in two maps, which link a
 * key to its value label and to its row container. Each onResume opens a session and then requests
 * every key. A failed request disables its row, and the reply for the last key hides the progress
 * dialog and repaints every row from mConfigList. A click on a row finds its config by key: a
 * choice type opens a picker whose items send setConfig and repaint on success, and a range type
 * hands the config to ControlActivity through MainStatus and finishes this screen. mActivityPause
 * holds back alerts and value updates that arrive after onPause.
 */
package com.nordevik.eagle;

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
import com.nordevik.httplib.HttpError;
import com.iv.ant.AntAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class CameraSettingImageActivity extends Activity {
	/**
	 * TAG is also the identifier passed to every AppActiveUtils lifecycle call in this class.
	 */
	private final static String TAG = CameraSettingImageActivity.class.getName();
	private Context mContext;
	/**
	 * Holds only the row most recently set up, because each setupUiSubitem call overwrites it.
	 */
	private View mViewContainer;
	/**
	 * Configs received during the current load, in the order their replies arrive. It is cleared
	 * at the start of each load, and clicks and updateConfig look entries up in it by mKey.
	 */
	private ArrayList<CameraConfig> mConfigList;
	private CameraController mCameraController;
	private AlertDialog mAlertDialog;
	private ProgressDialog mProgressDialog;
	/**
	 * Maps a config key to its value label. The label is null when a row is set up without one,
	 * and updateUiByConfig skips such keys.
	 */
	private HashMap<String, TextView> mConfigKeyTextViewMap;
	/**
	 * Maps a config key to the layout id of its row container, so a row can be found again to
	 * enable or disable it.
	 */
	private HashMap<String, Integer> mConfigKeyContainerMap;
	/**
	 * True from onPause until the next onResume. While it is set, AlertUpdateDialog and
	 * updateConfig return without doing anything.
	 */
	private boolean mActivityPause;
	LayoutInflater mInflater;
	/**
	 * The choice dialog that is open, or null when none is. hideOptionDialog dismisses it and
	 * resets it to null.
	 */
	private AlertDialog mOptionDialog;

	
	@Override
	public void onBackPressed() {
		// Pending controller requests are cancelled before the default back handling finishes the
		// activity.
		mCameraController.cancelAllRequest();
		super.onBackPressed();
		AppActiveUtils.onBackKeyPress(TAG);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fullscreen flags are applied before setupUi sets the content view.
		updateSystemWindowStatus();
	    getActionBar().setDisplayShowHomeEnabled(false);
		mConfigKeyTextViewMap = new HashMap<String, TextView>();
		mConfigKeyContainerMap = new HashMap<String, Integer>();
		mContext = this;
		// setupUi fills both key maps, which every later lookup by key depends on.
		setupUi();
		mCameraController = CameraController.getSharedCameraController();
		mProgressDialog = new ProgressDialog(this, R.style.AlertDialogCustom);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mConfigList = new ArrayList<CameraConfig>();
		// The same inflater is used by showChoiceOptionDialog and by the adapter rows.
		mInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Recomputes the fullscreen flags for the new orientation before the framework handles the
		// change.
		updateSystemWindowStatus();
		super.onConfigurationChanged(newConfig);
	}
	private void updateSystemWindowStatus() {
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			// Window.setFlags keeps only the value bits that fall inside the mask.
			// FORCE_NOT_FULLSCREEN lies outside the FULLSCREEN mask, so this call clears
			// FULLSCREEN and sets nothing.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	private void setupUi() {
		// The typeface swap runs before the layout is inflated, so the views built by
		// setContentView are created after it.
		setDefaultFont();
		setContentView(R.layout.activity_camera_setting_image);
		// Each key here is the same string that is sent to the camera and matched against replies
		// and clicks. The order of these calls does not set the order of loading.
		setupUiSubitem("wb", R.id.setWbContainer, R.id.setWbTv);
		setupUiSubitem("tint", R.id.setTintContainer, R.id.setTintTv);
		setupUiSubitem("iso", R.id.setIsoContainer, R.id.setIsoTv);
		setupUiSubitem("brightness", R.id.setBrightnessContainer, R.id.setBrightnessTv);
		setupUiSubitem("sharpness", R.id.setSharpnessContainer, R.id.setSharpnessTv);
		setupUiSubitem("saturation", R.id.setSaturationContainer, R.id.setSaturationTv);
		setupUiSubitem("contrast", R.id.setContrastContainer, R.id.setContrastTv);
		setupUiSubitem("lut", R.id.setLUTContainer, R.id.setLUTTv);
		setupUiSubitem("dewarp", R.id.setDistortionContainer, R.id.setDistortionTv);
		setupUiSubitem("vignette", R.id.setVignetteContainer, R.id.setVignetteTv);
		setupUiSubitem("meter_mode", R.id.setMeteringContainer, R.id.setMeteringTv);
		setupUiSubitem("rotation", R.id.setRotationContainer, R.id.setRotationTv);

	}
	
	/**
	 * Tags the row with its key, attaches the shared click listener and records the label and
	 * container id under the key. A textViewId of -1 stores a null label. The returned label is
	 * not used by the callers in this class.
	 */
	private TextView setupUiSubitem(String key, int containerId, int textViewId) {
		TextView tvValue = null;
		mViewContainer = findViewById(containerId);
		mViewContainer.setTag(key);
		mViewContainer.setOnClickListener(mConfigOnClickListener);
		if (textViewId != -1) {
			tvValue = (TextView) findViewById(textViewId);
		}
		mConfigKeyTextViewMap.put(key, tvValue);
		mConfigKeyContainerMap.put(key, containerId);
		return tvValue;
	}


	/**
	 * Writes the Helvetica asset into Typeface's static DEFAULT and MONOSPACE fields by
	 * reflection, so the change applies to the whole process and not just to this screen. Any
	 * failure is printed and left alone. If DEFAULT is set and MONOSPACE then fails, only DEFAULT
	 * stays replaced.
	 */
	private void setDefaultFont()  
    {  
        Typeface tface;  
        try {  
           tface = Typeface.createFromAsset(getAssets(), "fonts/Helvetica.ttf");
           Field DEFAULT;  
           DEFAULT = Typeface.class.getDeclaredField("DEFAULT");  
           DEFAULT.setAccessible(true);  
           // The receiver is null because the field is static.
           DEFAULT.set(null, tface);  
            
           Field MONOSPACE;  
           MONOSPACE = Typeface.class.getDeclaredField("MONOSPACE");  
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
	
    @Override
    protected void onPause() {
        super.onPause();
        AntAgent.onPause(this);
    	// Set after the base onPause, so replies that arrive from now on do not show alerts or
    	// change values.
    	mActivityPause = true;
		AppActiveUtils.onActivityPause(TAG);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        AntAgent.onResume(this);
    	mActivityPause = false;
    	Log.d(TAG, "onResume");
    	// Each resume, including the first one after onCreate, opens a session and reloads every
    	// setting from scratch.
    	ensureCameraConnected();
		AppActiveUtils.onActivityResume(TAG);
	}
    
	private void ensureCameraConnected() {
		mCameraController.openSession(new CameraController.CameraRequestListener() {

			@Override
			public void OnRequestFinish(int error, int statusCode, Object data) {
				// Loading starts only after a successful session. On failure the error alert is
				// shown and the rows keep their layout state.
				if (error == 0 && statusCode == 200 && data != null) {
					startLoadCameraConfigData();
				} else {
					// A msgResId of -1 makes AlertUpdateDialog build its message from error and
					// statusCode.
					AlertUpdateDialog(error, statusCode, -1);
				}
			}

		});
	}

	private void showProgressDialog(int textId) {
		mProgressDialog.setMessage(getText(textId));
		mProgressDialog.show();
	}

	private void hideProgressDialog() {
		mProgressDialog.dismiss();
	}
	// Requests every image setting; the reply to the last request ("rotation") ends loading.
    private void startLoadCameraConfigData() {
    	// The progress dialog is shown and the list cleared before any request, so a reload on
    	// each resume does not leave duplicate entries.
    	showProgressDialog(R.string.loading);
    	mConfigList.clear();
    	// A reply counts as a success only with error 0, status 200 and non-null data. Any other
    	// reply disables this row, and its label keeps whatever text it had.
    	mCameraController.getConfig("wb", new CameraController.CameraRequestListener() {
			
			@Override
			public void OnRequestFinish(int error, int statusCode, Object data) {
				if (error == 0 && statusCode == 200 && data != null) {
					mConfigList.add((CameraConfig) data);
				} else {
					disableLayoutReqFail("wb");
				}
			}
		});
    	mCameraController.getConfig("tint", 750, new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int error, int statusCode, Object data) {
				if (error == 0 && statusCode == 200 && data != null) {
					mConfigList.add((CameraConfig) data);
				} else {
					disableLayoutReqFail("tint");
				}
			}
		});

		mCameraController.getConfig("iso", new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int error, int statusCode, Object data) {
				if (error == 0 && statusCode == 200 && data != null) {
					mConfigList.add((CameraConfig) data);
				} else {
					disableLayoutReqFail("iso");
				}
			}
		});

		mCameraController.getConfig("brightness",new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int error, int statusCode, Object data) {
				if (error == 0 && statusCode == 200 && data != null) {
					mConfigList.add((CameraConfig) data);
				} else {
					disableLayoutReqFail("brightness");
				}
			}
		});

		mCameraController.getConfig("sharpness", new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int error, int statusCode, Object data) {
				if (error == 0 && statusCode == 200 && data != null) {
					mConfigList.add((CameraConfig) data);
				} else {
					disableLayoutReqFail("sharpness");
				}
			}
		});

    	mCameraController.getConfig("saturation", new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int error, int statusCode, Object data) {
				if (error == 0 && statusCode == 200 && data != null) {
					mConfigList.add((CameraConfig) data);
				} else {
					disableLayoutReqFail("saturation");
				}
			}
		});
		mCameraController.getConfig("contrast", new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int error, int statusCode, Object data) {
				if (error == 0 && statusCode == 200 && data != null) {
					mConfigList.add((CameraConfig) data);
				} else {
					disableLayoutReqFail("contrast");
				}
			}
		});
		mCameraController.getConfig("lut", new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int error, int statusCode, Object data) {
				if (error == 0 && statusCode == 200 && data != null) {
					mConfigList.add((CameraConfig) data);
				} else {
					disableLayoutReqFail("lut");
				}
			}
		});

		mCameraController.getConfig("dewarp", 750, new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int error, int statusCode, Object data) {
				if (error == 0 && statusCode == 200 && data != null) {
					mConfigList.add((CameraConfig) data);
				} else {
					disableLayoutReqFail("dewarp");
				}
			}
		});

		mCameraController.getConfig("vignette", 750, new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int error, int statusCode, Object data) {
				if (error == 0 && statusCode == 200 && data != null) {
					mConfigList.add((CameraConfig) data);
				} else {
					disableLayoutReqFail("vignette");
				}
			}
		});
		mCameraController.getConfig("meter_mode", new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int error, int statusCode, Object data) {
				if (error == 0 && statusCode == 200 && data != null) {
					mConfigList.add((CameraConfig) data);
				} else {
					disableLayoutReqFail("meter_mode");
				}
			}
		});

		mCameraController.getConfig("rotation", new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int error, int statusCode, Object data) {
				if (error == 0 && statusCode == 200 && data != null) {
					mConfigList.add((CameraConfig) data);
				} else {
					disableLayoutReqFail("rotation");
				}
				// Called on success and on failure alike, so the progress dialog is hidden even
				// when the rotation request fails.
				finishLoadCameraConfigData();
			}
		});
	}

    /**
     * Keys without a registered container are ignored. A row disabled here stays disabled unless a
     * later load's refreshUi enables it again.
     */
    private void disableLayoutReqFail(String key) {
    	Integer resId = mConfigKeyContainerMap.get(key);
    	if (resId != null) {
    		RelativeLayout layoutContainer = (RelativeLayout) findViewById(resId);
    		enableRelativeLayoutAndChilddren(layoutContainer, false);
    	}
    }

    private void finishLoadCameraConfigData() {
    	hideProgressDialog();
    	// refreshUi paints only the configs already in mConfigList when this runs.
    	refreshUi();
	}

    private void refreshUi() {
		boolean hasDriveMode = false;
		// Each config sets its own row's label and enabled state, and the wb entry also sets the
		// tint row.
		for (int j = 0; j < mConfigList.size(); j++) {
			CameraConfig cameraConfig = mConfigList.get(j);
			if (cameraConfig.mKey.equals("drive_mode")) {
				hasDriveMode = true;
			}
			updateUiByConfig(cameraConfig);
			updateEnableByConfig(cameraConfig);
		}
		if (hasDriveMode == false) {
			CameraConfig cameraConfig = new CameraConfig();
			cameraConfig.mKey = "drive_mode";
			cameraConfig.mCurrentValue = "single";
			updateUiByConfig(cameraConfig);
		}
	}


	/**
	 * Only the container and its direct children are changed. Deeper descendants keep their own
	 * enabled state.
	 */
	private void enableRelativeLayoutAndChilddren(RelativeLayout layoutContainer, boolean enabled) {
		layoutContainer.setEnabled(enabled);
		for(int i = 0; i < layoutContainer.getChildCount(); i++) {
			layoutContainer.getChildAt(i).setEnabled(enabled);
		}
	}



    private void updateEnableByConfig(CameraConfig config) {
		if (config != null) {
			Integer resId = mConfigKeyContainerMap.get(config.mKey);
			if (resId != null) {
				// The switch has no case for the tint container, so the tint row's enabled state
				// changes only through the wb branch or through a failed tint request.
				switch(resId) {
				case R.id.setWbContainer:{
					RelativeLayout wbContainer = (RelativeLayout) findViewById(resId);
					// A read-only wb config disables the wb row but still sets the tint row from
					// its value below.
					enableRelativeLayoutAndChilddren(wbContainer, !config.mIsReadOnly);
					int tintKeyId = mConfigKeyContainerMap.get("tint");
					RelativeLayout setTintContainer = (RelativeLayout) findViewById(tintKeyId);
					TextView textViewTintValue = mConfigKeyTextViewMap.get("tint");
					// For example, Manual enables tint and shows its value, and Auto disables tint
					// and makes its value INVISIBLE, which keeps its space. Any other mode only
					// enables tint, so after Auto and then Sunny the tint value stays hidden.
					if (config.mCurrentValue.equalsIgnoreCase("Manual")) {
						enableRelativeLayoutAndChilddren(setTintContainer, true);
						textViewTintValue.setVisibility(View.VISIBLE);
					} else if (config.mCurrentValue.equalsIgnoreCase("Auto")) {
						enableRelativeLayoutAndChilddren(setTintContainer, false);
						textViewTintValue.setVisibility(View.INVISIBLE);
					} else {
						enableRelativeLayoutAndChilddren(setTintContainer, true);
					}
					break;
				}case R.id.setIsoContainer :
				case R.id.setBrightnessContainer:
				case R.id.setSharpnessContainer:
				case R.id.setSaturationContainer:
				case R.id.setContrastContainer:
				case R.id.setLUTContainer:
				case R.id.setDistortionContainer:
				case R.id.setVignetteContainer:
				case R.id.setMeteringContainer:
				case R.id.setRotationContainer:{
					RelativeLayout layoutContainer = (RelativeLayout) findViewById(resId);
					// Read-only configs disable the whole row. All other configs enable it, which
					// also re-enables a row disabled by an earlier failed load.
					if (config.mIsReadOnly) {
						enableRelativeLayoutAndChilddren(layoutContainer, false);
					} else {
						enableRelativeLayoutAndChilddren(layoutContainer, true);
					}
					break;
				}
				}
			}
		}
	}
	
	private void updateUiByConfig(CameraConfig config) {
		if (config != null) {
			TextView tvValue = mConfigKeyTextViewMap.get(config.mKey);
			if (tvValue != null) {
				// wb, iso and meter_mode share one mapping of option names to display text.
				if (config.mKey.equals("wb") || config.mKey.equals("iso") || config.mKey.equals("meter_mode")) {
						tvValue.setText(formatLocaleStringForOptions(config.mCurrentValue));
				} else if (config.mKey.equals("tint") || config.mKey.equals("brightness") || 
						config.mKey.equals("saturation") || config.mKey.equals("contrast")) {
					// For these four keys the label is built from mIntValue, so changing only
					// mCurrentValue does not change what they show.
					tvValue.setText(CameraConfig.valueOf(config,config.mIntValue));
				} else {
					if (config.mKey.equals("sharpness")) {
						tvValue.setText(formatLocalSharpness(config.mCurrentValue));
					} else if (config.mKey.equals("dewarp") || config.mKey.equals("vignette")) {
						tvValue.setText(getEnableDisableString(config.mCurrentValue));
					} else if (config.mKey.equals("rotation")) {
						tvValue.setText(formatLocaleRotation(config.mCurrentValue));
					} else {
						// Keys with no formatter, such as lut, show the raw value.
						tvValue.setText(config.mCurrentValue);
					}
				}
			}
		}
	}

	private View.OnClickListener mConfigOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The tag is the key set on the row in setupUiSubitem.
			String key = (String) v.getTag();
			if (key != null) {
				CameraConfig cameraConfigSelected = null;
				for (int i = 0; i < mConfigList.size(); i++) {
					if (key.equals(mConfigList.get(i).mKey)) {
						cameraConfigSelected = mConfigList.get(i);
						break;
					}
				}
				// The key is missing when its reply has not arrived yet or its request failed. In
				// that case the click only logs.
				if (cameraConfigSelected == null) {
					Log.d(TAG, "config not found for key:" + key);
					return;
				}
				// type 1: list of choices, type 2: range edited in ControlActivity
				if (cameraConfigSelected.mType == CameraConfig.kCameraConfigTypeChoice) {
					showChoiceOptionDialog(cameraConfigSelected);
				} else if (cameraConfigSelected.mType == CameraConfig.kCameraConfigTypeRange) {
					// The selected config reaches ControlActivity only through the shared
					// MainStatus object, because this activity finishes right after starting it.
					MainStatus mainstatus = MainStatus.getSharedMainStatus();
					mainstatus.setmConfigToBeShow(cameraConfigSelected);
					Intent intentSetting =new Intent(mContext, ControlActivity.class);
					intentSetting.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					AppActiveUtils.startActivity(mContext, intentSetting);
					finish();
				} else {
					// Config types other than choice and range are ignored, and the key log below
					// is skipped.
					return;
				}
				Log.d(TAG, "key: " + key);
			}
		}

	};
	
	/**
	 * Builds a fresh dialog on each click and overwrites mOptionDialog with it. The title is the
	 * localized key name, and the list shows the config's choices.
	 */
	private void showChoiceOptionDialog(CameraConfig config) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
		View viewDialog = mInflater.inflate(R.layout.setting_dialog_config, null);
		builder.setView(viewDialog);
		ListView listItem = (ListView) viewDialog.findViewById(R.id.setingDialogList);
		TextView tvTitle = (TextView) viewDialog.findViewById(R.id.setingDialogTvTitle);
		tvTitle.setText(formatLocaleStringForConfigKey(config.mKey));
		listItem.setAdapter(new ConfigChoicesAdapter(this, config));
		mOptionDialog = builder.create();
    	// The dialog window is made fullscreen before show, whatever the activity's orientation.
    	mOptionDialog.getWindow().setFlags(
    			WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mOptionDialog.show();
	}

	/**
	 * Lists a config's choices. mConfig is the same object held in mConfigList, so a value that
	 * updateConfig writes is visible here too.
	 */
	private class ConfigChoicesAdapter extends BaseAdapter {

		ArrayList<String> mList;
		CameraConfig mConfig;

		public ConfigChoicesAdapter(Context context, CameraConfig config
				) {
			mConfig = config;
			// mList uses config.mChoices directly, with no copy made here.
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
		public View getView(int position, View convertView,
				ViewGroup parent) {
			View view;
			// A recycled row view is reused, and its label, check mark, tag and listener are all
			// reset below.
			if (convertView != null) {
				view = convertView;
			} else {
				view = mInflater.inflate(
						R.layout.setting_dialog_item, parent, false);
			}
			TextView tv = (TextView) view
					.findViewById(R.id.setingTvItemName);
			ImageView checkImageView = (ImageView) view
					.findViewById(R.id.setingTvItemValue);
			String item = mList.get(position);
			// The labels use the same formatters as updateUiByConfig, but numeric keys such as
			// tint show the raw choice string.
			if (mConfig.mKey.equals("wb") || mConfig.mKey.equals("iso") || mConfig.mKey.equals("meter_mode")) {
				tv.setText(formatLocaleStringForOptions(item));
			} else {
				if (mConfig.mKey.equals("sharpness")) {
					tv.setText(formatLocalSharpness(item));
				} else if (mConfig.mKey.equals("dewarp") || mConfig.mKey.equals("vignette")) {
					tv.setText(getEnableDisableString(item));
				} else if (mConfig.mKey.equals("rotation")) {
					tv.setText(formatLocaleRotation(item));
				} else {
					tv.setText(item);
				}
			}
			// The check mark compares exactly and with case, so for example "auto" would not match
			// a current value of "Auto".
			if (mConfig.mCurrentValue.equals(item)) {
				checkImageView.setVisibility(View.VISIBLE);
			} else {
				checkImageView.setVisibility(View.INVISIBLE);
			}
			// The raw, unlocalized value is stored in the tag, so the camera receives the value
			// itself and not its display text.
			view.setTag(item);
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final String value = (String) v.getTag();
					// The reply data is read as an Integer command id, and 0 means the change was
					// accepted. A non-zero id is reported with error 0 and status 200, which
					// AlertUpdateDialog shows as the generic request-failed message.
					mCameraController.setConfig(mConfig.mKey,
							value,
							new CameraController.CameraRequestListener() {

								@Override
								public void OnRequestFinish(int error, int statusCode,
										Object data) {
									if (error == 0
											&& statusCode == 200
											&& data != null) {
										int command_id = (Integer) data;
										if (command_id != 0) {
											AlertUpdateDialog(error, statusCode, -1);
											hideOptionDialog();
										} else {
											// On success the dialog is closed by updateConfig,
											// which does nothing while the activity is paused.
											updateConfig(mConfig.mKey, value);
										}
									} else {
										AlertUpdateDialog(error, statusCode, -1);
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
	 * Sets the value on every entry with this key, repaints all rows and closes the dialog. While
	 * paused it does nothing, so the dialog stays open and mConfigList is not changed.
	 */
	private void updateConfig(String key, String value) {
		if (!mActivityPause) {
			if (mConfigList != null) {
				for (int i = 0; i < mConfigList.size(); i++) {
					CameraConfig xconfig = mConfigList.get(i);
					if (xconfig.mKey.equals(key)) {
						xconfig.mCurrentValue = value;
					}
				}
				refreshUi();
			}
			hideOptionDialog();
		}
	}

	private void hideOptionDialog() {
		if (mOptionDialog != null) {
			mOptionDialog.dismiss();
			mOptionDialog = null;
		}
	}
	/**
	 * Shows at most one alert at a time by dismissing the previous one first. With msgResId -1 it
	 * uses the error title and picks the message from error and then statusCode. Any reply that
	 * passes the error check gets the request-failed text.
	 */
	private void AlertUpdateDialog(int error, int statusCode, int msgResId) {
		if (mActivityPause) {
			return;
		}
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
		if (error != 0) {
			// Only transport errors are logged. HTTP status failures are not.
			Log.d(TAG, "alert error>>" + HttpError.getMsg(error));
		}
		
		CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(
				this, R.style.AlertDialogCustom);
		if (msgResId != -1) {
			dialogBuilder.setMessage(msgResId);
		} else {
			dialogBuilder.setTitle(R.string.home_alert_title_error);
			if (error != 0) {
				dialogBuilder.setMessage(HttpError.getMsgResId(error));
			} else if (statusCode != 200) {
				dialogBuilder.setMessage(R.string.home_alert_msg_request_failed);
			} else {
				dialogBuilder.setMessage(R.string.home_alert_msg_request_failed);
			}
		}
		mAlertDialog = dialogBuilder
				.setPositiveButton(getString(R.string.dialog_confirm_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).setCancelable(true).show();

	}
	/**
	 * Matching ignores case. A null or unknown key is returned unchanged and shown as the title.
	 */
	private String formatLocaleStringForConfigKey(String key) {
		if (key != null) {
			if (key.equalsIgnoreCase("wb")) {
				return getString(R.string.eagle_config_k_white_balance);
			} else if (key.equalsIgnoreCase("iso")) {
				return getString(R.string.eagle_config_k_iso);
			} else if (key.equalsIgnoreCase("brightness")) {
				return getString(R.string.eagle_config_k_brightness);
			} else if (key.equalsIgnoreCase("sharpness")) {
				return getString(R.string.eagle_config_k_sharpness);
			} else if (key.equalsIgnoreCase("saturation")) {
				return getString(R.string.eagle_config_k_saturation);
			} else if (key.equalsIgnoreCase("contrast")) {
				return getString(R.string.eagle_config_k_contrast);
			} else if (key.equalsIgnoreCase("lut")) {
				return getString(R.string.eagle_config_k_lut);
			} else if (key.equalsIgnoreCase("dewarp")) {
				return getString(R.string.eagle_config_k_distortion_correction);
			} else if (key.equalsIgnoreCase("vignette")) {
				return getString(R.string.eagle_config_k_vignette_correction);
			} else if (key.equalsIgnoreCase("meter_mode")) {
				return getString(R.string.eagle_config_k_metering);
			} else if (key.equalsIgnoreCase("rotation")) {
				return getString(R.string.eagle_config_k_rotation);
			}
		}
		return key;
	}
	/**
	 * Unknown names, such as numeric ISO values, are returned as they are.
	 */
	private String formatLocaleStringForOptions(String name) {
		if (name != null) {
			if (name.equalsIgnoreCase("Auto")) {
				return getString(R.string.eagle_v_wb_auto);
			} else if (name.equalsIgnoreCase("Sunny")) {
				return getString(R.string.eagle_v_wb_sunny);
			} else if (name.equalsIgnoreCase("Cloudy")) {
				return getString(R.string.eagle_v_wb_cloudy);
			} else if (name.equalsIgnoreCase("Fluorescent")) {
				return getString(R.string.eagle_v_wb_fluorescent);
			} else if (name.equalsIgnoreCase("Incandescent")) {
				return getString(R.string.eagle_v_wb_incandescent);
			} else if (name.equalsIgnoreCase("Center")) {
				return getString(R.string.eagle_v_meter_center);
			} else if (name.equalsIgnoreCase("Average")) {
				return getString(R.string.eagle_v_meter_average);
			} else if (name.equalsIgnoreCase("Spot")) {
				return getString(R.string.eagle_v_meter_Spot);
			} else if (name.equalsIgnoreCase("Manual")) {
				return getString(R.string.eagle_v_wb_manual);
			}
		}
		return name;
	}

	private String getEnableDisableString(String text) {
		String str = text;
		// Only exactly "On" and "Off" are translated. Other text, including other casings, passes
		// through.
		if (text.equals("On")) {
			str = getString(R.string.eagle_config_enable);
		} else if (text.equals("Off")) {
			str = getString(R.string.eagle_config_disable);
		}
		return str;
	}

	/**
	 * Matching ignores case, and unknown levels are returned as they are.
	 */
	private String formatLocalSharpness(String sharpness) {
		if (sharpness.equalsIgnoreCase("Weak")) {
			return getString(R.string.eagle_sharpness_weak);
		} else if (sharpness.equalsIgnoreCase("NormalNoise")) {
			return getString(R.string.eagle_sharpness_normal_noise);
		} else if (sharpness.equalsIgnoreCase("Strong")) {
			return getString(R.string.eagle_sharpness_strong);
		}
		return sharpness;
	}
	private String formatLocaleRotation(String rotation) {
		// The literal is put first, so a null rotation falls through and is returned as null.
		if ("Normal".equals(rotation)) {
			return getString(R.string.eagle_config_normal);
		} else if ("Upside Down".equals(rotation)) {
			return getString(R.string.eagle_config_rotation);
		} else {
			return rotation;
		}
	}

	@Override
	public void finish() {
		// AppActiveUtils is told before the base finish. This also runs when a range click
		// finishes the activity.
		AppActiveUtils.finish(TAG);
		super.finish();
	}
    @Override
    protected void onDestroy() {
    	// Clearing the maps drops their references to the views, which also makes any later lookup
    	// by key return null.
    	mConfigKeyTextViewMap.clear();
    	mConfigKeyContainerMap.clear();
    	super.onDestroy();
    }
}
