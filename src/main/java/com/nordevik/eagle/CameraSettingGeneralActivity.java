/*
 * Shows the camera's general settings screen. On each resume it opens a camera session, reads the
 * camera info for its software version, then requests a fixed set of config keys and fills one row
 * per key with a localized value. setupUiSubitem wires each row by tagging its container with the
 * key and recording key-to-TextView and key-to-container maps. The shared click listener uses that
 * tag to open a choice list, hand a range config to ControlActivity, or show the dialogs for SSID,
 * Wi-Fi password, card format, settings reset and clock sync. Camera calls go through the shared
 * CameraController and answer through CameraRequestListener, where success means request code 0,
 * status 200 and a non-null object; mConfigList holds the loaded configs and refreshUi redraws the
 * rows from it.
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
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.eaglecontroller.CameraConfig;
import com.nordevik.eaglecontroller.CameraController;
import com.nordevik.eaglecontroller.CameraController.CameraRequestListener;
import com.nordevik.eaglecontroller.CameraHelper;
import com.nordevik.eaglecontroller.CameraInfo;
import com.nordevik.httplib.HttpError;
import com.nordevik.utils.Utils;
import com.nordevik.wifi.WifiAccessPoint;
import com.iv.ant.AntAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class CameraSettingGeneralActivity extends Activity {
	private static final String TAG = "CameraSettingActivity";
    /**
     * Delay in milliseconds between the date-time response and hiding the progress dialog in
     * updateDateTime.
     */
    private static final int DELAY_DISMISS_PROGRESS_DIALOG = 500;
    
    private static final String xConfigKeyApSsid = "AP_SSID";
    /**
     * Keys for rows that act locally or through dedicated camera calls rather than through a
     * loaded config; the click listener returns on them before the mConfigList lookup.
     */
    private static final String xConfigKeyFormatCard = "_format_card";
    private static final String xConfigKeyClearSetting = "_clear_setting";
    private static final String xConfigKeyDateTime = "_date_time";
    private static final String xConfigKeyFirmware = "_firmware";
    /**
     * Synthetic string config holding the phone's current Wi-Fi SSID, rebuilt by each
     * startLoadCameraConfigData and also passed to showPasswordDialog as the key for the saved
     * password.
     */
    private CameraConfig mApSsidConfig;
    /**
     * Counts OK presses in the two-step password entry: 0 before the first entry, 1 after it, 2 on
     * the confirmation, after which it goes back to 0.
     */
    private int mWiFiPassCodeConfirmTime = 0;
    /**
     * Password typed at the first step, compared with the confirmation entry at the second.
     */
    private String mWiFiPassCodeOne;
    /**
     * Password saved in preferences for the SSID; entering it unchanged at the first step ends the
     * flow without sending an update.
     */
    private String mWiFiPassCodeOld;

    private CameraController mCameraController;
    private ProgressDialog mProgressDialog;
    private ArrayList<CameraConfig> mConfigList;
    private AlertDialog mAlertDialog;
    private AlertDialog mOptionDialog;
    private AlertDialog mPasswordAlertDialog;
    private EagleSharedReference mSharePrefer;
    /**
     * Set in onPause and cleared in onResume; the dialog and update methods return early while it
     * is true.
     */
    private boolean mActivityPause;
    /**
     * Created with the activity, so it posts to the activity's thread; used to delay hiding the
     * progress dialog after the clock sync.
     */
    private Handler mHandler = new Handler();
    
    /**
     * Key to value TextView per row; the value is null for rows without a value text, such as
     * ap_key and the action rows.
     */
    private HashMap<String, TextView> mConfigKeyTextViewMap;
    /**
     * Key to container view id, used to find a row's layout when enabling or disabling it.
     */
    private HashMap<String, Integer> mConfigKeyContainerMap;
    private AlertDialog mScreenSwitchDialog;
    private TextView mTvFirmware;
    /**
     * Software version from getInfo, written into the firmware row by refreshUi.
     */
    private String mZCameraVersion;
    /**
     * SSID of the phone's current Wi-Fi connection, read once in onCreate with the quotes
     * stripped.
     */
    private String mSsid;
    LayoutInflater mInflater;
    private Context mContext;
    
    WifiManager mWifiManager;
    
    private View mViewContainer;
    /**
     * Shared click handler for every row; the row's tag, set by setupUiSubitem, is the config key.
     */
    private View.OnClickListener mConfigOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String key = (String) v.getTag();
			if (key != null) {
				// ssid and ap_key do not return after opening their dialog, so they continue to
				// the lookup below: ssid finds mApSsidConfig, whose string type ends there, and
				// ap_key finds no entry and is logged.
				if (key.equals("ssid")) {
					showApSsidDialog();
				}else if(key.equals("ap_key")){
					if (mApSsidConfig != null) {
						// mApSsidConfig is null until the first load has started, in which case
						// the literal fallback is used as the lookup key for the saved password.
						showPasswordDialog(mApSsidConfig.mCurrentValue, R.string.password_hint, true);
					}else{
						showPasswordDialog("SSID", R.string.password_hint, true);
					}
				}else if (key.equals(xConfigKeyFormatCard)) {
					ShowFormatCardDialog();
					return;
				}else if (key.equals(xConfigKeyClearSetting)) {
					ShowClearSettingsDialog();
					return;
				}else if(key.equals(xConfigKeyDateTime)){
					updateDateTime();
					return;
				}else if(key.equals(xConfigKeyFirmware)){
					return;
				}
				// Linear search for the first config whose key matches the tag; a row whose
				// request failed or has not answered yet has no entry here and the tap is only
				// logged.
				CameraConfig config = null;
				for (int i = 0; i < mConfigList.size(); i++) {
					if (key.equals(mConfigList.get(i).mKey)) {
						config = mConfigList.get(i);
						break;
					}
				}
				if (config == null) {
					Log.d(TAG, "config not found for key:" + key);
					return;
				}
				// Choice configs open a selectable list; range configs are handed to
				// ControlActivity through the MainStatus singleton and this screen closes; string
				// configs are display-only.
				if (config.mType == CameraConfig.kCameraConfigTypeChoice) {
					showChoiceOptionDialog(config);
				} else if (config.mType == CameraConfig.kCameraConfigTypeRange) {
					MainStatus mainStatus = MainStatus.getSharedMainStatus();
                    mainStatus.setmConfigToBeShow(config);
                    Intent i = new Intent(mContext, ControlActivity.class);
                    // CLEAR_TOP brings an existing ControlActivity in the task back to the top
                    // instead of stacking a second one.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    AppActiveUtils.startActivity(mContext, i);
                    CameraSettingGeneralActivity.this.finish();
				} else if (config.mType == CameraConfig.kCameraconfigTypeString) {
					// nothing just display config value
					return;
				} else {
					return;
				}
                Log.d(TAG, "key: "+key);
			}
		}

    };

    @Override
    public void onBackPressed() {
    	// Pending camera requests are cancelled before the activity leaves.
    	mCameraController.cancelAllRequest();
    	super.onBackPressed();
        AppActiveUtils.onBackKeyPress(TAG);
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        updateSystemWindowStatus();
        getActionBar().setDisplayShowHomeEnabled(false);
        // The maps must exist before setupUi, because each setupUiSubitem call writes into them.
        mConfigKeyTextViewMap = new HashMap<String, TextView>();
        mConfigKeyContainerMap = new HashMap<String, Integer>();
        setupUi();
        
        // The controller is a shared instance; the session is opened from onResume, not here.
        mCameraController = CameraController.getSharedCameraController();
        mProgressDialog = new ProgressDialog(this, R.style.AlertDialogCustom);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mConfigList = new ArrayList<CameraConfig>();
        mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        mSharePrefer = EagleSharedReference.getSharedReference(this);
        // mContext is assigned after setupUi; it is only read from handlers that run later.
        mContext = this;
        mWifiManager=(WifiManager)getSystemService(WIFI_SERVICE);
        // WifiManager reports the SSID wrapped in double quotes for UTF-8 networks;
        // removeDoubleQuotes strips them before the value is shown in the ssid row and used as the
        // password lookup key.
        mSsid=WifiAccessPoint.removeDoubleQuotes(mWifiManager.getConnectionInfo().getSSID());
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Runs only for changes the activity declares it handles; re-applies the fullscreen rule
        // for the new orientation.
        updateSystemWindowStatus();
        super.onConfigurationChanged(newConfig);
    }

    private void updateSystemWindowStatus() {
        // Landscape hides the status bar. In portrait the mask limits the change to
        // FLAG_FULLSCREEN, and since the passed flag shares no bits with it, the effect is to
        // clear fullscreen.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private void setupUi() {
        // The default typefaces are replaced before setContentView so the inflated views already
        // pick up the new font.
        setDefaultFont();
        setContentView(R.layout.activity_camera_setting_general);
        // Each call binds a row container to its key; -1 means the row has no value TextView.
        setupUiSubitem("ssid",R.id.setApSsidContainer, R.id.setApSsidTv);
        setupUiSubitem("ap_key",R.id.setApPasswordContainer, -1);
        setupUiSubitem(xConfigKeyFormatCard,R.id.setFormatCardContainer, -1);
        setupUiSubitem(xConfigKeyClearSetting,R.id.setClearSettingContainer, -1);
        setupUiSubitem(xConfigKeyDateTime,R.id.setDateTimeContainer, -1);
        setupUiSubitem("flicker",R.id.setFilckerContainer, R.id.setFilckerTv);
        setupUiSubitem("F2",R.id.setPowerBtnContainer, R.id.setPowerBtnTv);
        setupUiSubitem("Fn",R.id.setFnBtntFunContainer, R.id.setFnBtnFunTv);
        setupUiSubitem("lcd_backlight",R.id.setBackLightContainer, R.id.setBackLightTv);
    	setupUiSubitem("grid_display",R.id.setDisplayGridContainer, R.id.setDisplayGridTv);
        setupUiSubitem("file_number",R.id.setFileNumContainer, R.id.setFileNumTv);
        setupUiSubitem("video_system",R.id.setVideoSystemContainer, R.id.setVideoSystemTv);
        setupUiSubitem("video_output",R.id.setVideoOutputContainer, R.id.setVideoOutputTv);
        setupUiSubitem("hdmi_osd",R.id.setHDMIOsdContainer, R.id.setHDMIOsdTv);
        setupUiSubitem("hdmi_fmt",R.id.setHDMIFmtContainer, R.id.setHDMIFmtTv);
        setupUiSubitem("beep",R.id.setBeepContainer, R.id.setBeepTv);
        setupUiSubitem("led",R.id.setLedContainer, R.id.setLedTv);
        setupUiSubitem("lcd",R.id.setLcdContainer, R.id.setLcdTv);
        setupUiSubitem("auto_off",R.id.setAutoPowerOffContainer, R.id.setAutoPowerOffTv);
        setupUiSubitem("auto_off_lcd",R.id.setLcdAutoOffContainer, R.id.setLcdAutoOffTv);
        setupUiSubitem("multiple_mode",R.id.setMultipleModeContainer, R.id.setMultipleModeTv);
        // The firmware row is display-only: it is disabled so its click listener never fires, and
        // its TextView is kept in mTvFirmware for refreshUi.
        RelativeLayout container = (RelativeLayout)findViewById(R.id.setFirmwareContainer);
        enableRelativeLayoutAndChilddren(container, false);
        mTvFirmware = setupUiSubitem(xConfigKeyFirmware, R.id.setFirmwareContainer, R.id.setFirmwareTv);
    }

    private TextView setupUiSubitem(String key, int viewId, int valueViewId) {
        mViewContainer = findViewById(viewId);
        mViewContainer.setTag(key);
        mViewContainer.setOnClickListener(mConfigOnClickListener);
        TextView tv = null;
        // With -1, tv stays null and HashMap accepts that null value, so later text updates for
        // the key are skipped.
        if (valueViewId != -1) {
            tv = (TextView) findViewById(valueViewId);
        }
        mConfigKeyTextViewMap.put(key, tv);
        mConfigKeyContainerMap.put(key, viewId);
        return tv;
    }

    private void setDefaultFont() {
        try {
            // Replaces the static DEFAULT and MONOSPACE typefaces by reflection, which affects
            // every view in the process that uses those defaults.
            Typeface tface = Typeface.createFromAsset(getAssets(), "fonts/Helvetica.ttf");
        	
            Field field;
			field = Typeface.class.getDeclaredField("DEFAULT");
			field.setAccessible(true);
	        field.set(null, tface);

            field = Typeface.class.getDeclaredField("MONOSPACE");
            field.setAccessible(true);
            field.set(null, tface);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
        }catch(Throwable e){
			e.printStackTrace();
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
		
		AntAgent.onPause(this);

		// Marks the screen paused so callbacks that arrive afterwards do not open dialogs.
		mActivityPause = true;
        AppActiveUtils.onActivityPause(TAG);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		AntAgent.onResume(this);

		mActivityPause = false;
		Log.d(TAG, "onResume");
		// Every resume re-runs the session, info and config load chain, so values changed
		// elsewhere are read again.
		ensureCameraConnected();
        AppActiveUtils.onActivityResume(TAG);
	}

	/**
	 * First step of the load chain: opens a session and on success asks for the camera info; any
	 * failure goes to AlertError, whose OK closes the screen.
	 */
	private void ensureCameraConnected() {
		mCameraController.openSession(new CameraController.CameraRequestListener() {
			
			@Override
			public void OnRequestFinish(int requestCode, int errCode, Object object) {
				if (requestCode == 0
						&& errCode == 200 && object != null) {
					getZCameraVersion();
				} else {
					AlertError(requestCode, errCode);
				}
			}
		});
	}
	
    /**
     * Second step: stores the camera's software version and starts loading the configs. The object
     * is cast to CameraInfo, so the controller must deliver that type on success.
     */
    private void getZCameraVersion(){
    	mCameraController.getInfo(new CameraRequestListener() {
			@Override
			public void OnRequestFinish(int requestCode, int errCode, Object object) {
				if (requestCode == 0
						&& errCode == 200 && object != null) {
					CameraInfo cameraInfo = (CameraInfo)object;
					mZCameraVersion = cameraInfo.softwareVersion;
					// Configs are loaded only after the version is known, so the refreshUi at the
					// end of loading also fills the firmware row.
					startLoadCameraConfigData();
				}else{
					AlertError(requestCode, errCode);
				}
			}
		});
    }

	/**
	 * Reuses the one ProgressDialog created in onCreate; calling this while it is showing only
	 * changes the message.
	 */
	private void showProgressDialog(int titleResId) {
		mProgressDialog.setMessage(getText(titleResId));
		mProgressDialog.show();
	}

	private void hideProgressDialog() {
		mProgressDialog.dismiss();
	}
	/**
	 * Rebuilds mConfigList from scratch: a synthetic ssid entry first, then one request per key.
	 * Each success appends the returned config, so list order follows callback order, and each
	 * failure disables that key's row.
	 */
	private void startLoadCameraConfigData() {
	    showProgressDialog(R.string.loading);
		mConfigList.clear();
        // The ssid entry comes from the phone's Wi-Fi connection, not from the camera, and is
        // typed as a string so the list lookup ends there.
        mApSsidConfig = new CameraConfig();
        mApSsidConfig.mKey = "ssid";
        mApSsidConfig.mCurrentValue = mSsid;
        mApSsidConfig.mType=CameraConfig.kCameraconfigTypeString;
        mConfigList.add(mApSsidConfig);
        
		
		mCameraController.getConfig("flicker", new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int requestCode, int errCode, Object object) {
                if (requestCode == 0
                        && errCode == 200 && object != null) {
                	mConfigList.add((CameraConfig) object);
                }else{
                	disableLayoutReqFail("flicker");
                }
            }
        });

		// These requests pass 750 as an extra argument that the other getConfig calls here omit.
		mCameraController.getConfig("F2",750, new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int requestCode, int errCode, Object object) {
                if (requestCode == 0
                        && errCode == 200 && object != null) {
                	mConfigList.add((CameraConfig) object);
                }else{
                	disableLayoutReqFail("F2");
                }
            }
        });

		mCameraController.getConfig("Fn",750, new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int requestCode, int errCode, Object object) {
                if (requestCode == 0
                        && errCode == 200 && object != null) {
                	mConfigList.add((CameraConfig) object);
                }else{
                	disableLayoutReqFail("Fn");
                }
            }
        });

		mCameraController.getConfig("lcd_backlight",750, new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int requestCode, int errCode, Object object) {
                if (requestCode == 0
                        && errCode == 200 && object != null) {
                	mConfigList.add((CameraConfig) object);
                }else{
                	disableLayoutReqFail("lcd_backlight");
                }
            }
        });

		mCameraController.getConfig("grid_display",750, new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int requestCode, int errCode, Object object) {
                if (requestCode == 0
                        && errCode == 200 && object != null) {
                	mConfigList.add((CameraConfig) object);
                }else{
                	disableLayoutReqFail("grid_display");
                }
            }
        });

		mCameraController.getConfig("file_number",750, new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int requestCode, int errCode, Object object) {
                if (requestCode == 0
                        && errCode == 200 && object != null) {
                	mConfigList.add((CameraConfig) object);
                }else{
                	disableLayoutReqFail("file_number");
                }
            }
        });

		mCameraController.getConfig("video_system", new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int requestCode, int errCode, Object object) {
                if (requestCode == 0
                        && errCode == 200 && object != null) {
                	mConfigList.add((CameraConfig) object);
                }else{
                	disableLayoutReqFail("video_system");
                }
            }
        });

		mCameraController.getConfig("video_output",750, new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int requestCode, int errCode, Object object) {
                if (requestCode == 0
                        && errCode == 200 && object != null) {
                	mConfigList.add((CameraConfig) object);
                }else{
                	disableLayoutReqFail("video_output");
                }
            }
        });

		mCameraController.getConfig("hdmi_osd", new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int requestCode, int errCode, Object object) {
                if (requestCode == 0
                        && errCode == 200 && object != null) {
                	mConfigList.add((CameraConfig) object);
                }else{
                	disableLayoutReqFail("hdmi_osd");
                }
            }
        });

		mCameraController.getConfig("hdmi_fmt",750, new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int requestCode, int errCode, Object object) {
                if (requestCode == 0
                        && errCode == 200 && object != null) {
                	mConfigList.add((CameraConfig) object);
                }else{
                	disableLayoutReqFail("hdmi_fmt");
                }
            }
        });

		mCameraController.getConfig("beep", new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int requestCode, int errCode, Object object) {
                if (requestCode == 0
                        && errCode == 200 && object != null) {
                	mConfigList.add((CameraConfig) object);
                }else{
                	disableLayoutReqFail("beep");
                }
            }
        });

		mCameraController.getConfig("led", new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int requestCode, int errCode, Object object) {
                if (requestCode == 0
                        && errCode == 200 && object != null) {
                	mConfigList.add((CameraConfig) object);
                }else{
                	disableLayoutReqFail("led");
                }
            }
        });

		mCameraController.getConfig("lcd", new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int requestCode, int errCode, Object object) {
                if (requestCode == 0
                        && errCode == 200 && object != null) {
                	mConfigList.add((CameraConfig) object);
                }else{
                	disableLayoutReqFail("lcd");
                }
            }
        });

		mCameraController.getConfig("auto_off", new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int requestCode, int errCode, Object object) {
                if (requestCode == 0
                        && errCode == 200 && object != null) {
                	mConfigList.add((CameraConfig) object);
                }else{
                	disableLayoutReqFail("auto_off");
                }
            }
        });

		mCameraController.getConfig("auto_off_lcd", new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int requestCode, int errCode, Object object) {
                if (requestCode == 0
                        && errCode == 200 && object != null) {
                	mConfigList.add((CameraConfig) object);
                }else{
                	disableLayoutReqFail("auto_off_lcd");
                }
                // The progress dialog is closed and the rows drawn from this callback, the last
                // request issued, whether or not it succeeded; an entry added by a callback that
                // arrives after it shows at the next refreshUi.
                finishLoadCameraConfigData();
            }
        });

	}

	/**
	 * Greys out a row whose config could not be read. Keys missing from the map are ignored; the
	 * container must be a RelativeLayout or the cast throws.
	 */
	private void disableLayoutReqFail(String key){
    	Integer containerId = mConfigKeyContainerMap.get(key);
        if (containerId != null) {
        	RelativeLayout layou = (RelativeLayout)findViewById(containerId);
        	enableRelativeLayoutAndChilddren(layou,false);
        }
	}
	
	private void finishLoadCameraConfigData() {
		hideProgressDialog();
		refreshUi();
	}

	/**
	 * Redraws each loaded config's text and enabled state, then the firmware version. Rows with no
	 * config in the list keep their previous text.
	 */
	private void refreshUi() {
		for (int i = 0; i < mConfigList.size(); i++) {
			CameraConfig cameraConfig = mConfigList.get(i);
			updateUiByConfig(cameraConfig);
			updateEnableByConfig(cameraConfig);
		}
		if (mZCameraVersion != null) {
            mTvFirmware.setText(String.format(Locale.ENGLISH, "%s", mZCameraVersion));
        }
	}

	/**
	 * Sets the state on the layout and its direct children only; views nested deeper keep their
	 * own state.
	 */
	private void enableRelativeLayoutAndChilddren(RelativeLayout layout,boolean enable){
		layout.setEnabled(enable);
		for (int j = 0; j < layout.getChildCount(); j++) {
			layout.getChildAt(j).setEnabled(enable);
		}
	}
	
	/**
	 * Only the fifteen listed camera-backed rows are switched: a read-only config disables its row
	 * and any other enables it. Rows for ssid, ap_key, the action rows and firmware are left
	 * alone.
	 */
	private void updateEnableByConfig(CameraConfig config){
		if (config != null) {
        	Integer containerId = mConfigKeyContainerMap.get(config.mKey);
            if (containerId != null) {
            	switch (containerId) {
				case R.id.setFilckerContainer:
				case R.id.setPowerBtnContainer:
				case R.id.setFnBtntFunContainer:
				case R.id.setBackLightContainer:
				case R.id.setDisplayGridContainer:
				case R.id.setFileNumContainer:
				case R.id.setVideoSystemContainer:
				case R.id.setVideoOutputContainer:
				case R.id.setHDMIOsdContainer:
				case R.id.setHDMIFmtContainer:
				case R.id.setBeepContainer:
				case R.id.setLedContainer:
				case R.id.setLcdContainer:
				case R.id.setAutoPowerOffContainer:
				case R.id.setLcdAutoOffContainer:
	            	RelativeLayout container = (RelativeLayout)findViewById(containerId);
	            	if(config.mIsReadOnly){
	            		enableRelativeLayoutAndChilddren(container, false);
	            	}else{
	            		enableRelativeLayoutAndChilddren(container, true);
	            	}
					break;
				}
            }
        }
	}
	
	/**
	 * Picks a formatter by key so the row shows a localized label instead of the camera's raw
	 * value; keys without a TextView are skipped and unlisted keys, such as ssid and video_system,
	 * show the raw value.
	 */
	private void updateUiByConfig(CameraConfig config) {
        if (config != null) {
            TextView tv = mConfigKeyTextViewMap.get(config.mKey);
            if (tv != null) {
            	if (config.mKey.equals("flicker") || config.mKey.equals("hdmi_fmt")) {
            		tv.setText(formatLocaleAuto(config.mCurrentValue));
                }else if (config.mKey.equals("auto_off")) {
                	tv.setText(formatLocalAutoPowerOff(config.mCurrentValue));
				}else if (config.mKey.equals("Fn")) {
					tv.setText(formatLocalFnBtnFun(config.mCurrentValue));
				}else if (config.mKey.equals("lcd_backlight")) {
            		// lcd_backlight is the one row rendered from the integer value, through
            		// CameraConfig.valueOf.
            		tv.setText(CameraConfig.valueOf(config, config.mIntValue));
				}else if (config.mKey.equals("grid_display")) {
            		tv.setText(formatLocalGridDisplay(config.mCurrentValue));
				}else if (config.mKey.equals("file_number")) {
            		tv.setText(formatLocalFileNumber(config.mCurrentValue));
				}else if (config.mKey.equals("video_output")) {
					tv.setText(getEnableDisableString(config.mCurrentValue));
				}else if (config.mKey.equals("hdmi_osd")) {
					tv.setText(getEnableString(config.mCurrentValue));
				}else if (config.mKey.equals("beep") || config.mKey.equals("led") || config.mKey.equals("lcd")) {
					tv.setText(getOnOffString(config.mCurrentValue));
				}else if (config.mKey.equals("F2")) {
					tv.setText(formatLocalPowerBtnFun(config.mCurrentValue));
				}else if (config.mKey.equals("auto_off_lcd")) {
					tv.setText(formatLocalLcdAutoOff(config.mCurrentValue));
				}
                else {
                    tv.setText(config.mCurrentValue);
                }
            }
        }
    }

    /**
     * Fatal error path for the load chain: skipped while paused, it cancels all pending requests,
     * replaces any open alert, and shows a non-cancelable dialog whose OK finishes the activity.
     */
    private void AlertError(int requestCode, int requestStatusCode) {
		if (mActivityPause) {
			return;
		}
        mCameraController.cancelAllRequest();
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}

        if (requestCode != 0) {
            // alert http error
            Log.d(TAG, "alert error>>" + HttpError.getMsg(requestCode));
        }

        CustomDialogBuilder builder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.home_alert_title_error);
        // A non-zero request code maps to an HttpError message; otherwise the generic
        // request-failed text is shown whatever the status code.
        if (requestCode != 0) {
        	builder.setMessage(HttpError.getMsgResId(requestCode));
        } else if (requestStatusCode != 200) {
        	builder.setMessage(R.string.home_alert_msg_request_failed);
        } else {
            builder.setMessage(R.string.home_alert_msg_request_failed);
        }
        mAlertDialog = builder.setPositiveButton(getString(R.string.dialog_confirm_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                }).setCancelable(false).show();
    }
    
    /**
     * Reads the oled config and, only on success, shows a two-option dialog with a check mark on
     * the current choice; on failure nothing appears.
     */
    private void showSwitchScreenDialog() {
        
        mCameraController.getConfig("oled", new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int requestCode, int errCode, Object object) {
                if (requestCode == 0
                        && errCode == 200 && object != null) {
                    final CameraConfig oledConfig = (CameraConfig) object;
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogCustom);
                    View root = mInflater.inflate(R.layout.setting_dialog_screen_switch_config, null );
                    builder.setView(root);
                    
                    ImageView switchLcdIv = (ImageView) root.findViewById(R.id.switchLcdIv);
                    ImageView switchLcdAndOledIv = (ImageView) root.findViewById(R.id.switchLcdOledIv);
                    
                    String value = oledConfig.mCurrentValue;
                    // The value On marks the LCD-and-OLED option; any other value marks LCD only.
                    if (value.equals("On")) {
                        switchLcdIv.setVisibility(View.INVISIBLE);
                        switchLcdAndOledIv.setVisibility(View.VISIBLE);
                    }else {
                        switchLcdIv.setVisibility(View.VISIBLE);
                        switchLcdAndOledIv.setVisibility(View.INVISIBLE);
                    }
                    
                    View switchLcdContainer = root.findViewById(R.id.switchLcdContainer);
                    switchLcdContainer.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            // Both options send the new value, then close this dialog and the
                            // choice list that opened it.
                            switchOled(false);
                            mScreenSwitchDialog.dismiss();
                            hideOptionDialog();
                        }
                    });
                    
                    View switchLcdAndOledContainer = root.findViewById(R.id.switchLcdOledContainer);
                    switchLcdAndOledContainer.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            switchOled(true);
                            mScreenSwitchDialog.dismiss();
                            hideOptionDialog();
                        }
                    });
                    
                    mScreenSwitchDialog = builder.create();
                    mScreenSwitchDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    mScreenSwitchDialog.show();
                    
                }
                
            }
        });
    }
    
    /**
     * Sends On or Off for oled; the response is not examined and no row is updated from it.
     */
    private void switchOled(boolean on) {
        mCameraController.setConfig("oled", on ? "On" : "Off", new CameraRequestListener() {
            
            @Override
            public void OnRequestFinish(int requestCode, int errCode, Object object) {
                
                
                
            }
        });
        
    }
    
	/**
	 * Builds the choice list dialog for a config; it is kept in mOptionDialog so the adapter's
	 * handlers and hideOptionDialog can close it.
	 */
	private void showChoiceOptionDialog(final CameraConfig config) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
		View root = mInflater.inflate(R.layout.setting_dialog_config, null );
        builder.setView(root);
        ListView list =  (ListView) root.findViewById(R.id.setingDialogList);
        TextView tv = (TextView) root.findViewById(R.id.setingDialogTvTitle);
        tv.setText(formatLocaleStringForConfigKey(config.mKey));
        list.setAdapter(new ConfigChoicesAdapter(this, config));
        mOptionDialog = builder.create();
        mOptionDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mOptionDialog.show();
    }
    
    /**
     * Lists a choice config's mChoices, labels each with the same localization as the row, and
     * sends the tapped value to the camera.
     */
    private class ConfigChoicesAdapter extends BaseAdapter {
        CameraConfig mConfig;
        ArrayList<String> mList;

        public ConfigChoicesAdapter(Context context, CameraConfig config) {
            mConfig = config;
            mList = mConfig.mChoices;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        public Object getItem(int position) {
            return mList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when one is given; the item layout must contain the name TextView and
         * the check ImageView.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view;
            if (convertView != null) {
                view = convertView;
            } else {
                view = mInflater.inflate(R.layout.setting_dialog_item, parent, false);
            }
            final TextView text1 = (TextView) view.findViewById(R.id.setingTvItemName);
            final ImageView checkImageView = (ImageView) view.findViewById(R.id.setingTvItemValue);
            String value = mList.get(position);
            // Unlike updateUiByConfig, lcd_backlight is not special-cased here, so its choices
            // show their raw text.
            if (mConfig.mKey.equals("flicker")  || mConfig.mKey.equals("hdmi_fmt")) {
                text1.setText(formatLocaleAuto(value));
            }else if(mConfig.mKey.equals("F2")){
            	text1.setText(formatLocalPowerBtnFun(value));
            }else if(mConfig.mKey.equals("Fn")){
            	text1.setText(formatLocalFnBtnFun(value));
            }else if(mConfig.mKey.equals("grid_display")){
            	text1.setText(formatLocalGridDisplay(value));
            }else if(mConfig.mKey.equals("file_number")){
            	text1.setText(formatLocalFileNumber(value));
            }else if(mConfig.mKey.equals("video_output")){
            	text1.setText(getEnableDisableString(value));
            }else if(mConfig.mKey.equals("hdmi_osd")){
            	text1.setText(getEnableString(value));
            }else if(mConfig.mKey.equals("beep") || mConfig.mKey.equals("led") || mConfig.mKey.equals("lcd")){
            		text1.setText(getOnOffString(value));
			}else if (mConfig.mKey.equals("auto_off")) {
				text1.setText(formatLocalAutoPowerOff(value));
			}else if (mConfig.mKey.equals("auto_off_lcd")) {
				text1.setText(formatLocalLcdAutoOff(value));
			}
            else {
                text1.setText(value);
            }
            // Check mark on the current value; mCurrentValue must be non-null or equals throws.
            if (mConfig.mCurrentValue.equals(value)) {
                checkImageView.setVisibility(View.VISIBLE);
            } else {
                checkImageView.setVisibility(View.INVISIBLE);
            }
            // The tag carries the raw camera value, so the click handler sends it unchanged rather
            // than the localized label.
            view.setTag(value);
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // For lcd and video_system the list closes at once and a progress dialog stays
                    // up until the camera answers.
                    if (mConfig.mKey.equals("lcd") || mConfig.mKey.equals("video_system")) {
                        hideOptionDialog();
                        showProgressDialog(R.string.setting);
                    }
                    final String newValue = (String) v.getTag();
                    // Choosing onoff_lcd also opens the screen switch dialog, while the setConfig
                    // below is sent at the same time.
                    if (newValue.equals("onoff_lcd")) {
                        showSwitchScreenDialog();
                    }
                    mCameraController.setConfig(mConfig.mKey, newValue, new CameraRequestListener() {
                        @Override
                        public void OnRequestFinish(int requestCode, int errCode, Object object) {
                            if (mConfig.mKey.equals("lcd") || mConfig.mKey.equals("video_system")) {
                                hideProgressDialog();
                            }
                            if (requestCode == 0
                                    && errCode == 200 && object != null) {
                            	
                            	// On success the object is an Integer status; 0 applies the value
                            	// locally and anything else is reported as a failure. Example: a
                            	// response of 0 for beep set to Off sets mCurrentValue to Off and
                            	// the row then reads the localized off label.
                            	int code = (Integer)object;
                            	if (code != 0) {
                            		AlertUpdateDialog(requestCode, errCode,-1);
                                    hideOptionDialog();
								}else{
									updateConfig(mConfig.mKey, newValue);
								}
                                
                            }else{
                            	AlertUpdateDialog(requestCode, errCode,-1);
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
     * Applies an accepted value to each config with the key, redraws, and closes the choice list.
     * While paused it does nothing, and the stored value stays as it was until the next load.
     */
    private void updateConfig(String key, String value) {
        if (mActivityPause) {
            return;
        }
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

    /**
     * The field is nulled after dismissing so a second call does nothing.
     */
    private void hideOptionDialog() {
        if (mOptionDialog != null) {
            mOptionDialog.dismiss();
            mOptionDialog = null;
        }
    }

    /**
     * Asks for confirmation before formatting; OK hands over to doFormatCard, which checks the
     * camera mode first.
     */
    private void ShowFormatCardDialog() {
        if (mActivityPause) {
            return;
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder.setMessage(R.string.setting_format_card);
        mAlertDialog = builder.setPositiveButton(getString(R.string.dialog_confirm_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	doFormatCard();
                        mAlertDialog.dismiss();
                    }
                }).setNegativeButton(
                getString(R.string.dialog_confirm_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mAlertDialog.dismiss();
                    }
                }).setCancelable(true).create();
        mAlertDialog.show();
    }

    /**
     * Same confirmation pattern for resetting the camera settings, leading to
     * doClearCameraSetting.
     */
    private void ShowClearSettingsDialog() {
        if (mActivityPause) {
            return;
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        CustomDialogBuilder builder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
        builder.setMessage(R.string.setting_clear_settings);
        mAlertDialog = builder.setPositiveButton(getString(R.string.dialog_confirm_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        doClearCameraSetting();
                        mAlertDialog.dismiss();
                    }
                }).setNegativeButton(
                getString(R.string.dialog_confirm_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mAlertDialog.dismiss();
                    }
                }).setCancelable(true).show();
    }

    /**
     * Dialog for a new access point name. OK stays disabled until the text is 1 to 6 characters
     * long and Utils.isNumOrLetter accepts it.
     */
    private void showApSsidDialog() {
        if (mActivityPause) {
            return;
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        CustomDialogBuilder builder = new CustomDialogBuilder(CameraSettingGeneralActivity.this,R.style.AlertDialogCustom);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_wifi_name_layout, null);
        final EditText etName = (EditText) view.findViewById(R.id.dialog_wifi_ssid_name);
        final TextView view1 = (TextView) view.findViewById(R.id.dialog_wifi_ssid_name_final);
        builder.setView(view).setPositiveButton(R.string.dialog_confirm_ok, 
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    String name = etName.getText().toString();
                    // OK re-checks the characters before sending; if they fail, nothing is sent
                    // and the dialog still closes.
                    if(Utils.isNumOrLetter(name)){
                        doUpdateApSsid(name);
                    }
                }
            }).setNegativeButton(R.string.dialog_confirm_cancel, null);
        final  AlertDialog dialogNew = builder.show();
        // The button exists only after show(), so it is fetched here and disabled until valid
        // input arrives.
        final Button btn = dialogNew.getButton(DialogInterface.BUTTON_POSITIVE);
        btn.setEnabled(false);
        
        TextWatcher mTextWatch=new TextWatcher() {
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                        String name = etName.getText().toString();
                        // Example: Cam123 has 6 characters and can be sent; Cam1234 has 7, shows
                        // the too-long toast and keeps OK disabled.
                        if(name.length() >= 7){
                            Toast.makeText(mContext, R.string.setting_input_too_long, Toast.LENGTH_SHORT).show();
                            btn.setEnabled(false);
                        }else if(name.length() == 0){
                            btn.setEnabled(false);
                        }else if(!Utils.isNumOrLetter(name)){
                            btn.setEnabled(false);
                        }else{
                            btn.setEnabled(true);
                        }
                    
                }
                
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                int after) {
                    
                }
                
                @Override
                public void afterTextChanged(Editable s) {
                    
                }
            }; 
         etName.addTextChangedListener(mTextWatch); 
         
    }

    /**
     * Two-step password entry for the camera's access point. With enableOldPassCode true it resets
     * the step state and prefills the saved password; the confirmation step reopens it with false
     * so the first entry and step count survive.
     */
    private void showPasswordDialog(String ssid, int titleResId, boolean enableOldPassCode){
        if (mPasswordAlertDialog != null) {
            mPasswordAlertDialog.dismiss();
        }
        if (mActivityPause) {
            return;
        }
        
        CustomDialogBuilder builder = new CustomDialogBuilder(this,R.style.AlertDialogCustom);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_password_layout, null);
        final EditText et = (EditText) view.findViewById(R.id.passwordEditText);
        // Starts with the text shown; the check box switches between shown and masked text.
        et.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        final TextView tipTv = (TextView) view.findViewById(R.id.tipTextView);
        tipTv.setVisibility(View.INVISIBLE);
        CheckBox cb = (CheckBox) view.findViewById(R.id.passwordCheck);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    et.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }else{
                    et.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
        
        builder.setView(view).setTitle(titleResId)
        .setPositiveButton(R.string.dialog_confirm_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String psk = et.getText().toString();
                
                      // First OK: an entry equal to the saved password ends the flow without an
                      // update, any other entry is stored and the dialog reopens for confirmation.
                      // Second OK: a match is sent with doUpdatePassword, a mismatch shows a
                      // toast, and either way the step state resets.
                      mWiFiPassCodeConfirmTime++;
                      if(mWiFiPassCodeConfirmTime == 1){
                          mWiFiPassCodeOne = psk;
                          if(psk.equals(mWiFiPassCodeOld)){
                              mWiFiPassCodeOne = null;
                              mWiFiPassCodeOld = null;
                              mWiFiPassCodeConfirmTime = 0;
                          }else{
                              showPasswordDialog(ssid, R.string.modify_passcode_again, false);
                          }
                      }else if(mWiFiPassCodeConfirmTime == 2){
                          if(mWiFiPassCodeOne.equals(psk)){
                              doUpdatePassword(psk);
                          }else{
                              Toast.makeText(CameraSettingGeneralActivity.this, R.string.modify_passcode_again_tip, Toast.LENGTH_SHORT).show();
                          }
                          mWiFiPassCodeOne = null;
                          mWiFiPassCodeOld = null;
                          mWiFiPassCodeConfirmTime = 0;
                      }
            }
        }).setNegativeButton(R.string.dialog_confirm_cancel, null);
        mPasswordAlertDialog = builder.show();
        
        // Fetched after show() for the same reason as in showApSsidDialog, and disabled until the
        // text qualifies.
        final Button positiveBtn = mPasswordAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveBtn.setEnabled(false);
        // The watcher is attached only after the prefill, so setting the saved password does not
        // trigger it; the length check here enables OK for a saved password of 8 or more
        // characters.
        if (enableOldPassCode) {
            mWiFiPassCodeConfirmTime = 0;
            mWiFiPassCodeOne = null;
            mWiFiPassCodeOld = mSharePrefer.getWifiPassword(ssid);
            if (mWiFiPassCodeOld != null) {
                et.setText(mWiFiPassCodeOld);
                Editable editable = et.getText();
                et.setSelection(editable.length());
                if (mWiFiPassCodeOld.length() >= 8) {
                    positiveBtn.setEnabled(true);
                }
            }
        }
        TextWatcher mTextWatch=new TextWatcher() {
          
          @Override
          public void onTextChanged(CharSequence s, int start, int before,int count) {
              String psk = s.toString();
              // The tip appears as soon as a character outside letters and digits is typed,
              // independent of length.
              if (!isPassCodeText(psk)) {
                  tipTv.setText(R.string.setting_wifi_security_num_or_letter);
                  tipTv.setVisibility(View.VISIBLE);
              }else{
                  tipTv.setVisibility(View.INVISIBLE);
              }
              // OK requires at least 8 characters, all ASCII letters or digits. Example: abc12345
              // enables it; abc-1234 shows the tip and keeps it disabled.
              if (psk.length() >= 8 && isPassCodeText(psk)) {
                  positiveBtn.setEnabled(true);
              } else {
                  positiveBtn.setEnabled(false);
              }
        }

          @Override
          public void beforeTextChanged(CharSequence s, int start, int count,int after) {
            
          }
          
          @Override
          public void afterTextChanged(Editable s) {
          }
      };
      et.addTextChangedListener(mTextWatch);  
    }


    /**
     * Returns true for null or empty text, so an empty field shows no tip; the length rule is
     * applied by the caller. Otherwise each checked byte must be an ASCII digit or letter, and the
     * loop stops at the first one that is not.
     */
    private boolean isPassCodeText(String psk){
        if (psk == null || psk.length() == 0) {
            return true;
        }
        byte[] psk1bytes = psk.getBytes();
        boolean result = true;
        for (int i = 0; i < psk.length(); i++) {
            byte bb = psk1bytes[i];
            if ((bb >= (byte)'0' && bb <= (byte)'9') 
                            || (bb >= 'A' && bb <= 'Z') 
                            || (bb >= 'a' && bb <= 'z')) {
            }else{
                result = false;
                break;
            }
        }
        return result;
    }
    
    /**
     * Title for the choice dialog: matches the key ignoring case and returns a localized name,
     * returns the key itself when no case matches, and null for null.
     */
    private String formatLocaleStringForConfigKey(String key) {
        String xKey = key;
        if (key == null) {
            xKey = null;
        }else if(key.equalsIgnoreCase("flicker")){
            xKey = getString(R.string.eagle_config_k_flicker);
        }else if (key.equalsIgnoreCase("F2")) {
        	xKey = getString(R.string.eagle_config_k_power_btn_fun);
		}else if (key.equalsIgnoreCase("Fn")) {
			xKey = getString(R.string.eagle_config_k_fn_btn_fun);
		}else if (key.equalsIgnoreCase("grid_display")) {
			xKey = getString(R.string.eagle_config_k_display_grid);
		}else if (key.equalsIgnoreCase("file_number")) {
			xKey = getString(R.string.eagle_config_k_file_number);
		}else if (key.equalsIgnoreCase("video_system")) {
			xKey = getString(R.string.eagle_config_k_video_system);
		}else if (key.equalsIgnoreCase("video_output")) {
			xKey = getString(R.string.eagle_config_k_video_output);
		}else if (key.equalsIgnoreCase("hdmi_osd")) {
			xKey = getString(R.string.eagle_config_k_hdmi_osd);
		}else if (key.equalsIgnoreCase("hdmi_fmt")) {
			xKey = getString(R.string.eagle_config_k_hdmi_fmt);
		}else if (key.equalsIgnoreCase("beep")) {
			xKey = getString(R.string.eagle_config_k_beep);
		}else if (key.equalsIgnoreCase("led")) {
			xKey = getString(R.string.eagle_config_k_led);
		}else if (key.equalsIgnoreCase("lcd")) {
			xKey = getString(R.string.eagle_config_k_lcd);
		}else if (key.equalsIgnoreCase("auto_off")) {
			xKey = getString(R.string.eagle_config_k_power_auto_off);
		}else if (key.equalsIgnoreCase("auto_off_lcd")) {
			xKey = getString(R.string.eagle_config_k_lcd_auto_off);
		}
        return xKey;
    }

    /**
     * Non-fatal alert: skipped while paused, replaces any open alert, and its OK only dismisses
     * it. An errorMsg other than -1 is shown as the message with no title, which the update
     * methods also use for success notices; -1 falls back to the same error text as AlertError.
     */
    private void AlertUpdateDialog(int requestCode, int requestStatusCode,int errorMsg) {
    	if (mActivityPause) {
		return;
    	}
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
		
		if (requestCode != 0) {
			// alert http error
			Log.d(TAG, "alert error>>" + HttpError.getMsg(requestCode));
		}
        CustomDialogBuilder builder = new CustomDialogBuilder(this,R.style.AlertDialogCustom);
		if (errorMsg != -1) {
			builder.setMessage(errorMsg);
		}else{
        builder.setTitle(R.string.home_alert_title_error);
        if (requestCode != 0) {
        	builder.setMessage(HttpError.getMsgResId(requestCode));
        } else if (requestStatusCode != 200) {
        	builder.setMessage(R.string.home_alert_msg_request_failed);
        } else {
            builder.setMessage(R.string.home_alert_msg_request_failed);
        }
		}
        mAlertDialog = builder.setPositiveButton(getString(R.string.dialog_confirm_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).setCancelable(true).show();
	}

    /**
     * Sends the new SSID; success shows a notice from its string resource, failure its own
     * message, and the progress dialog closes after either.
     */
    private void doUpdateApSsid(String ssid) {
        showProgressDialog(R.string.update);
        mCameraController.setConfig("ssid", ssid, new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int requestCode, int errCode, Object object) {
                if (requestCode == 0
                        && errCode == 200 && object != null) {
                	AlertUpdateDialog(0,200, R.string.setting_ssid_enable_on_reboot);
                }else{
                	AlertUpdateDialog(requestCode, errCode,R.string.setting_update_ap_ssid_fail);
                }
                hideProgressDialog();
            }
        });
    }

    /**
     * Same pattern as doUpdateApSsid for the ap_key value; on failure the returned object is also
     * logged.
     */
    private void doUpdatePassword(String psk) {
        showProgressDialog(R.string.update);
        mCameraController.setConfig("ap_key", psk, new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int requestCode, int errCode, Object object) {
                if (requestCode == 0
                        && errCode == 200 && object != null) {
                	AlertUpdateDialog(0,200, R.string.setting_password_enable_on_reboot);
                }else{
                	Log.d(TAG, "code:" +object );
                	AlertUpdateDialog(requestCode, errCode,R.string.setting_update_password_fail);
                }
                hideProgressDialog();
            }
        });
    }

    /**
     * Reads the camera mode first and refuses to format while recording. Otherwise it formats
     * under a progress dialog; an Integer result of -1 or a failed request shows the failure
     * alert.
     */
    private void doFormatCard() {
    	mCameraController.getMode(new CameraRequestListener() {
			@Override
			public void OnRequestFinish(int requestCode, int errCode, Object object) {
				if (requestCode == 0
		                && errCode == 200 && object != null) {
		        	// toStdCameraMode converts the mode string; only kCameraModeRecording blocks
		        	// the format.
		        	int current_mode = CameraHelper.toStdCameraMode((String)object);
		        	if (current_mode == CameraHelper.kCameraModeRecording) {
		        		AlertUpdateDialog(requestCode, errCode,R.string.setting_format_card_error);
		        		hideProgressDialog();
		    		}else{
		    			showProgressDialog(R.string.formating);
		    	        mCameraController.formatCard(new CameraRequestListener() {
		    	            @Override
		    	            public void OnRequestFinish(int requestCode, int errCode, Object object) {
		    	                if (requestCode == 0
		    	                        && errCode == 200 && object != null) {
		    	                	int code = (Integer) object;
		    	                	// Only -1 is treated as failure; any other code counts as
		    	                	// success and no message appears.
		    	                	if (code == -1) {
		    							AlertUpdateDialog(requestCode, errCode,R.string.setting_format_card_fail);
									}
		    	                	
		    	                }else{
		    	                	AlertUpdateDialog(requestCode, errCode,R.string.setting_format_card_fail);
		    	                }
		    	                hideProgressDialog();
		    	            }
		    	        });
		    		}
		        }else{
		        	AlertUpdateDialog(requestCode, errCode,R.string.setting_clear_setting_get_mode_fail);
		        	hideProgressDialog();
		        }
			}
		});
    }

    /**
     * Same mode check before a settings reset; after a successful reset the whole config list is
     * reloaded, which replaces the progress message and closes it at the end of the load.
     */
    private void doClearCameraSetting() {
    	mCameraController.getMode(new CameraRequestListener() {
			@Override
			public void OnRequestFinish(int requestCode, int errCode, Object object) {
				if (requestCode == 0
		                && errCode == 200 && object != null) {
		        	int current_mode = CameraHelper.toStdCameraMode((String)object);
		        	if (current_mode == CameraHelper.kCameraModeRecording) {
		        		AlertUpdateDialog(requestCode, errCode,R.string.setting_clear_setting_recording);
		        		hideProgressDialog();
		    		}else{
		    			showProgressDialog(R.string.clear_settings);
		    	        mCameraController.clearSettings(new CameraRequestListener() {
		    	            @Override
		    	            public void OnRequestFinish(int requestCode, int errCode, Object object) {
		    	                if (requestCode == 0
		    	                        && errCode == 200 && object != null) {
		    	                    startLoadCameraConfigData();
		    	                }else{
		    	                	AlertUpdateDialog(requestCode, errCode,R.string.setting_clear_setting_fail);
		    	                	hideProgressDialog();
		    	                }
		    	            }
		    	        });
		    		}
		        }else{
		        	AlertUpdateDialog(requestCode, errCode,R.string.setting_clear_setting_get_mode_fail);
	                hideProgressDialog();
		        }
			}
		});
    }

    /**
     * Sends the phone's local date and time as yyyy-MM-dd and HH:mm:ss strings, each field
     * formatted in a fixed US locale so the digits stay ASCII.
     */
    private void updateDateTime() {
        showProgressDialog(R.string.update);
        Calendar calendar = Calendar.getInstance();
        String YYYY = String.format(Locale.US, "%04d", calendar.get(Calendar.YEAR));
        // Calendar months start at 0, so 1 is added: month index 0 becomes 01.
        String MM = String.format(Locale.US, "%02d", calendar.get(Calendar.MONTH) + 1);
        String DD = String.format(Locale.US, "%02d", calendar.get(Calendar.DAY_OF_MONTH));
        String HH = String.format(Locale.US, "%02d", calendar.get(Calendar.HOUR_OF_DAY));
        String mm = String.format(Locale.US, "%02d", calendar.get(Calendar.MINUTE));
        String SS = String.format(Locale.US, "%02d", calendar.get(Calendar.SECOND));
        String time = HH + ":" + mm + ":" + SS;
        String date = YYYY + "-" + MM + "-" + DD;
        mCameraController.setDatetime(date, time, new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int requestCode, int errCode, Object object) {
                if (requestCode == 0
                        && errCode == 200 && object != null) {
					// nothing
                }else{
                	AlertUpdateDialog(requestCode, errCode,R.string.setting_sync_date_time_fail);
                }
                // The progress dialog closes 500 ms after any response, failure or not.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                    }
                }, DELAY_DISMISS_PROGRESS_DIALOG);
            }
        });
    }
    
    /**
     * Maps a power button value to its label ignoring case; unknown values come back unchanged,
     * and a null value throws.
     */
    private String formatLocalPowerBtnFun(String value) {
    	if (value.equalsIgnoreCase("none")) {
    		value = getString(R.string.eagle_power_btn_none);
		}else if (value.equalsIgnoreCase("switch_mode")) {
			value = getString(R.string.eagle_power_btn_switch_mode);
		}else if (value.equalsIgnoreCase("onoff_lcd")) {
			value = getString(R.string.eagle_power_btn_switch_screen);
		}else if (value.equalsIgnoreCase("magnify")) {
			value = getString(R.string.eagle_power_btn_mf_assistant);
		}
    	return value;
    }
    
    /**
     * Same mapping for the Fn button values.
     */
    private String formatLocalFnBtnFun(String value) {
    	if (value.equalsIgnoreCase("setting")) {
    		value = getString(R.string.eagle_fn_btn_fun_setting);
		}else if (value.equalsIgnoreCase("magnify")) {
			value = getString(R.string.eagle_fn_btn_fun_magnify);
		}else if (value.equalsIgnoreCase("ev")) {
			value = getString(R.string.eagle_fn_btn_fun_ev);
		}else if (value.equalsIgnoreCase("focus")) {
			value = getString(R.string.eagle_fn_btn_fun_focus);
		}else if (value.equalsIgnoreCase("iris")) {
			value = getString(R.string.eagle_fn_btn_fun_iris);
		}else if (value.equalsIgnoreCase("grid")) {
			value = getString(R.string.eagle_fn_btn_fun_grid);
		}else if (value.equalsIgnoreCase("wifi")) {
			value = getString(R.string.eagle_fn_btn_fun_wifi);
		}
    	return value;
    }
    
    /**
     * Maps the strings 1 and 0 to the enable and disable labels; hdmi_osd uses this form, while
     * video_output uses On and Off below.
     */
    private String getEnableString(String value) {
		if (value.equals("1")) {
			value = getString(R.string.eagle_config_enable);
		}else if (value.equals("0")) {
			value = getString(R.string.eagle_config_disable);
		}
		return value;
	}
    
    private String getEnableDisableString(String value) {
		if (value.equals("On")) {
			value = getString(R.string.eagle_config_enable);
		}else if (value.equals("Off")) {
			value = getString(R.string.eagle_config_disable);
		}
		return value;
	}
    
    /**
     * Maps On and Off to the on and off labels for beep, led and lcd; other values pass through.
     */
    private String getOnOffString(String value) {
		if (value.equals("On")) {
			value = getString(R.string.eagle_config_on);
		}else if (value.equals("Off")) {
			value = getString(R.string.eagle_config_off);
		}
		return value;
	}
    
    /**
     * Null or empty becomes null, which a TextView shows as empty; Auto in any case becomes the
     * localized auto label, and other values pass through.
     */
    private String formatLocaleAuto(String value) {
        if (value == null || value.equals("")) {
            value = null;
        } else if (value.equalsIgnoreCase("Auto")) {
            value = getString(R.string.eagle_config_auto);
        }
        return value;
    }
    
    /**
     * 0 means off; 1 is shown as 3, and any other value n is shown as n x n. Example: 1 becomes
     * 3x3 and 4 becomes 4x4.
     */
    private String formatLocalGridDisplay(String value) {
    	if (value.equalsIgnoreCase("0")) {
			value = getString(R.string.eagle_grid_display_off);
		}else {
			if(value.equals("1")){
				value = "3";
			}
			value = value+"x" +value;
		}
    	return value;
    }
    
    /**
     * Maps the two numbering modes, ignoring case, to their labels; other values pass through.
     */
    private String formatLocalFileNumber(String value) {
    	if (value.equalsIgnoreCase("Continuous")) {
			value = getString(R.string.eagle_file_number_continuous);
		}else if (value.equalsIgnoreCase("Auto reset")) {
			value = getString(R.string.eagle_file_number_auto_reset);
		}
    	return value;
    }
    
    /**
     * Seconds to label: 0 uses the eagle_v_wb_manual string, the listed values become whole
     * minutes, and any other number is shown as seconds. Example: 240 becomes 4 followed by the
     * minute label; 30 becomes 30 followed by the seconds label.
     */
    private String formatLocalAutoPowerOff(String value) {
        if (value == null || value.equals("")) {
            value = getString(R.string.common_unknwon);
        } else if (value.equals("0")) {
            value = getString(R.string.eagle_v_wb_manual);
        } else if (value.equals("60")) {
            value = 1+getString(R.string.setting_time_minute);
        } else if (value.equals("120")) {
            value = 2+getString(R.string.setting_time_minute);
        } else if (value.equals("240")) {
            value = 4+getString(R.string.setting_time_minute);
        } else if (value.equals("480")) {
            value = 8+getString(R.string.setting_time_minute);
        } else if (value.equals("900")) {
            value = 15+getString(R.string.setting_time_minute);
        }else {
            value = value + getString(R.string.setting_time_seconds);
        }
        return value;
    }
    
    /**
     * Same scheme for the LCD auto-off with its own steps: 60, 180, 300, 420 and 900 seconds
     * become 1, 3, 5, 7 and 15 minutes.
     */
    private String formatLocalLcdAutoOff(String value) {
		if (value == null || value.equals("")) {
			value = getString(R.string.common_unknwon);
		} else if (value.equals("0")) {
			value = getString(R.string.eagle_v_wb_manual);
		} else if (value.equals("60")) {
			value = 1 + getString(R.string.setting_time_minute);
		} else if (value.equals("180")) {
			value = 3 + getString(R.string.setting_time_minute);
		} else if (value.equals("300")) {
			value = 5 + getString(R.string.setting_time_minute);
		} else if (value.equals("420")) {
			value = 7 + getString(R.string.setting_time_minute);
		} else if (value.equals("900")) {
			value = 15 + getString(R.string.setting_time_minute);
		} else {
			value = value + getString(R.string.setting_time_seconds);
		}
		return value;
	}
    
	/**
	 * Each finish call, including the one from AlertError's OK and the range hand-off, reports to
	 * AppActiveUtils before the activity finishes.
	 */
	@Override
	public void finish() {
        AppActiveUtils.finish(TAG);
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		// The maps are emptied on destroy, so a row lookup from a callback arriving afterwards
		// finds no key.
		mConfigKeyTextViewMap.clear();
		mConfigKeyContainerMap.clear();
		super.onDestroy();
	}
}
