/*
 * Runs a remote-control screen for a camera reached over Bluetooth LE through the shared
 * BleController, caching the camera's mode, status and settings in fields. On resume it starts and
 * binds BLeService and hands it to the controller. It then either initialises the camera at once,
 * if the link is already verified, or asks the service to connect, in which case the
 * GATT-connected broadcast triggers passcode verification first. Button handlers, command replies
 * and pushed BleEventListener events all write the cached fields and most then call updateUi,
 * which redraws icons and texts and recomputes enabled and visible states. Setting
 * mBleNetworkRequesting locks the controls until a reply clears it.
 */
package com.nordevik.ble;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.eagle.AppActiveUtils;
import com.nordevik.eagle.R;
import com.nordevik.eaglecontroller.CameraConfig;
import com.nordevik.eaglecontroller.CameraHelper;
import com.nordevik.httplib.HttpError;
import com.nordevik.jpush.JPushReceiveAction;
import com.nordevik.jpush.JPushReceiver;
import com.iv.ant.AntAgent;

import java.lang.reflect.Field;

/**
 * Suppresses lint API-level warnings for every member of the class.
 */
@SuppressLint("NewApi")
public class BleControlActivity extends Activity implements BleController.BleEventListener {
    private static final String TAG = "BleControlActivity";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";

    /**
     * Shared instance obtained in onCreate. This activity registers itself as the controller's
     * event listener, so camera events arrive through the OnCamera... overrides further down.
     */
    BleController mBleController;
    /**
     * Used to show upgrade dialogs from push messages and told when the activity pauses or
     * resumes, so it can hold back dialogs while hidden.
     */
    private JPushReceiveAction mReceiveAction;
    private View mRequestingProgressBar;
    private String mDeviceName;
    private String mDeviceAddress;

    /**
     * True while a request to the camera is outstanding. While it is set, updateEnable disables
     * all six buttons. onResume sets it, and it is cleared only from request callbacks and from
     * OnCameraOffline.
     */
    private boolean mBleNetworkRequesting;

    // UI
    private ImageView mBtnPowerOnOff;
    private ImageView mBtnActionMain;
    private ImageView mBtnSwitchMode;
    private ImageView mBtnActionLeft;
    private ImageView mBtnActionRight;
    private ImageView mBtnCameraWifi;
    private TextView mTvRemaining;
    private TextView mTvMovieFormat;
    private ImageView mImgBattery;
    private ImageView mImgBleMode;
    private TextView mTvIso;
    private TextView mTvCameraName;
    private TextView mTvMainInfo;

    // Eagle Status
    private String mPlaybackTiming;
    private String mRecordTiming;
    private String mRecordRemaining;
    private String mCaptureRemaining;
    private String mIso;
    private String mPhotoSize;
    private String mMovieFormat;
    private String mCaptureFocusMethod;

    /**
     * Clamped to 0..100 by updateBatteryBackground before it becomes an image level.
     */
    private int mBattery;

    /**
     * One of the BleController.BLE_CAMERA_MODE_* values. BleUtil's isCaptureMode, isRecordMode and
     * isPlaybackMode sort it into a category, and that category picks the branch taken in
     * updateUi, updateVisibility, updateEnable and cameraDoSyncModeStatus.
     */
    private int mMode;
    /**
     * One of the BleController.BLE_CAMERA_STATUS_* values. It decides which icons the main button
     * shows, whether the main button starts or stops recording and playback, and whether the
     * switch-mode and side buttons are locked.
     */
    private int mStatus;

    private boolean mHasCard;
    private boolean mCameraIsOn;
    private boolean mCameraWifiOn;
    /**
     * Set only by the camera's still-capture start and done events in burst mode.
     * mBurstBtnPressing, by contrast, tracks the user's finger on the main button.
     */
    private boolean mBursting;
    private boolean mBurstBtnPressing;
    /**
     * Set when the camera reports zero remaining recording time or shots. It disables the main
     * action only while the current mode belongs to the same category.
     */
    private boolean mRecordCardFull;
    private boolean mCaptureCardFull;
    private boolean mRecordTimeLapse;
    /**
     * Transitional power flags. cameraDoPowerOnOff and OnCameraOn set them, and OnCameraOnline and
     * OnCameraOffline clear them. While either is set, the main info text shows booting or
     * shutting down.
     */
    private boolean mCameraBooting;
    private boolean mCameraShutdowning;

    /**
     * Stays false until the first successful power-state read in doBleCameraInit. Until then
     * updateVisibility hides the info views and the side buttons. Nothing in this class sets it
     * back to false.
     */
    private boolean mEagleCommunicationReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setupUi later hides the action bar entirely, so this only affects the brief window
        // before it runs.
        getActionBar().setDisplayShowHomeEnabled(false);

        setupUi();

        mBleController = BleController.getSharedInstance();
        // Replaces any listener registered earlier, so controller events from now on reach this
        // activity.
        mBleController.setBleEventListener(this);

        // push 消息接收
        mReceiveAction = JPushReceiveAction.getInstance(this);

        // Precondition: the controller already holds the target device. Its address is read once
        // here and is what checkBleConnect later passes to the service's connect.
        BluetoothDevice dev = mBleController.getDevice();
        mDeviceName = dev.getName();
        mDeviceAddress = dev.getAddress();

        mTvCameraName.setText(mDeviceName);

        Log.d(TAG, "to device:" + mDeviceName + " address:" + mDeviceAddress);
    }

    /**
     * Views are found and wired here, then drawn once from the default status. setDefaultFont runs
     * before setContentView, so views inflated afterwards pick up the replaced static typefaces.
     */
    private void setupUi() {
        setDefaultFont();

        getActionBar().hide();

        setContentView(R.layout.activity_blue_tooth);

        mBtnPowerOnOff = (ImageView) findViewById(R.id.blePowerOnOff);
        mBtnPowerOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Powering off asks for confirmation first. Powering on is sent straight away,
                // because cameraDoPowerOnOff requests the opposite of mCameraIsOn.
                if (mCameraIsOn) {
                    AlertShutDownDialog();
                } else {
                    cameraDoPowerOnOff();
                }
            }
        });

        mBtnActionMain = (ImageView) findViewById(R.id.bleActionMain);
        mBtnActionMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraStartModeAction();
            }
        });
        // The same view has both a click listener and this touch listener. In burst and
        // photo-timelapse modes, returning true for ACTION_DOWN and ACTION_UP consumes the touch,
        // so the click listener never fires there. In every other mode the method returns false,
        // the view's normal click handling runs, and cameraStartModeAction is called.
        mBtnActionMain.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (mMode == BleController.BLE_CAMERA_MODE_APP_PHOTO_BURST) {
                        // The flag is set before updateUi, so the burst icon appears at once and
                        // updateEnable locks the switch-mode and side buttons while the finger is
                        // down.
                        mBurstBtnPressing = true;
                        doBurstStart();
                        updateUi();
                        handled = true;
                    } else if (mMode == BleController.BLE_CAMERA_MODE_APP_PHOTO_TIMELAPSE) {
                        // Press and release are forwarded separately as RC_CODE_RETURN and
                        // RC_CODE_RETURN_RELEASE, so the camera sees how long the button is held.
                        doTimelapseBtnPress();
                        handled = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (mMode == BleController.BLE_CAMERA_MODE_APP_PHOTO_BURST) {
                        mBurstBtnPressing = false;
                        doBurstStop();
                        updateUi();
                        handled = true;
                    } else if (mMode == BleController.BLE_CAMERA_MODE_APP_PHOTO_TIMELAPSE) {
                        doTimelapseBtnRelease();
                        handled = true;
                    }
                    break;
                default:
                    break;
                }
                return handled;
            }
        });

        mBtnSwitchMode = (ImageView) findViewById(R.id.bleSwitchMode);
        mBtnSwitchMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraDoSwitchMode();
            }
        });

        mBtnActionLeft = (ImageView) findViewById(R.id.bleActionLeft);
        mBtnActionLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doActionLeft();
            }
        });

        mBtnActionRight = (ImageView) findViewById(R.id.bleActionRight);
        mBtnActionRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doActionRight();
            }
        });

        mBtnCameraWifi = (ImageView) findViewById(R.id.bleWifi);
        mBtnCameraWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSetWifiOnOff();
            }
        });

        // Info views start hidden and empty until camera data arrives. The updateVisibility call
        // at the end of updateUi sets their final visibility.
        mImgBleMode = (ImageView) findViewById(R.id.bleInfoCameraMode);
        mImgBattery = (ImageView) findViewById(R.id.bleBattery);
        mTvMovieFormat = (TextView) findViewById(R.id.bleInfoFormat);
        mTvMovieFormat.setVisibility(View.INVISIBLE);
        mTvIso = (TextView) findViewById(R.id.bleInfoIso);
        mTvIso.setText(null);
        mTvIso.setVisibility(View.INVISIBLE);
        mTvCameraName = (TextView) findViewById(R.id.bleCameraName);
        mTvCameraName.setText(null);
        mTvRemaining = (TextView) findViewById(R.id.bleInfoTimeTiming);
        mTvRemaining.setVisibility(View.INVISIBLE);
        mTvRemaining.setText(null);
        mTvMainInfo = (TextView) findViewById(R.id.bleInfoMain);

        mRequestingProgressBar = findViewById(R.id.bleProgressBar);
        mRequestingProgressBar.setVisibility(View.INVISIBLE);

        // Defaults must be in place before the first updateUi, which reads every cached field.
        initCameraDefaultStatus();
        updateUi();
    }

    /**
     * Does nothing while paused. Only one dialog is tracked in mAlertDialog, so any open one is
     * dismissed first. Confirming calls cameraDoPowerOnOff, and because mCameraIsOn is true at
     * that point, that call requests power off.
     */
    private void AlertShutDownDialog() {
        if (mPause) {
            return;
        }

        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        CustomDialogBuilder builder = new CustomDialogBuilder(BleControlActivity.this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.ctrl_info_shutdown);
        builder.setMessage(R.string.dialog_msg_ensure_shut_down);
        mAlertDialog = builder
                .setPositiveButton(R.string.dialog_confirm_ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        cameraDoPowerOnOff();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_confirm_cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(true).show();
    }

    /**
     * True from onPause until onResume. AlertBleDisconnectedDialog also sets it, so once the
     * disconnect alert is up, every later alert call returns early.
     */
    private boolean mPause;

    /**
     * Undoes what onResume set up, in pairs: unbindService matches bindService and
     * unregisterReceiver matches registerReceiver. These must stay balanced, because unregistering
     * a receiver that is not registered throws IllegalArgumentException.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AntAgent.onPause(this);
        mPause = true;
        AppActiveUtils.onActivityPause(TAG);

        unbindService(mServiceConnection);
        mReceiveAction.setActivityPauseValue(true);
        unregisterReceiver(mBleBroadcastReceiver);
    }

    /**
     * Each resume restores the default cached state and keeps the controls locked through
     * mBleNetworkRequesting until a status reply arrives. The service is both started and bound,
     * and a started service keeps running after onPause unbinds it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AntAgent.onResume(this);
        mPause = false;
        mBleNetworkRequesting = true;
        AppActiveUtils.onActivityResume(TAG);
        initCameraDefaultStatus();
        updateUi();
        JPushReceiver.setReceivePushListener(mPushListener);
        JPushReceiveAction.getInstance(this).setActivityPauseValue(false);

        Intent gattSeviceIntent = new Intent(this, BLeService.class);
        startService(gattSeviceIntent);

        bindService(gattSeviceIntent, mServiceConnection, BIND_AUTO_CREATE);
        // Registered after binding. The GATT-connected broadcast that follows a successful connect
        // attempt is what starts passcode verification.
        registerReceiver(mBleBroadcastReceiver, getBleBroadcastIntentFilter());
    }

    /**
     * Installed on every resume. It forwards an upgrade version code to mReceiveAction, which
     * shows the dialog.
     */
    private JPushReceiver.ReceivePushListener mPushListener = new JPushReceiver.ReceivePushListener() {

        @Override
        public void onReceiveUpgradeMsg(int versioncode) {
            mReceiveAction.showJPushDialog(versioncode);
        }
    };

    /**
     * Optimistic starting state: camera on, card present, Wi-Fi off, plain movie recording mode.
     * Both timings are set to whatever CameraHelper.formatRecordingTiming returns for null.
     */
    private void initCameraDefaultStatus() {
        mHasCard = true;
        mCameraBooting = false;
        mCameraIsOn = true;
        mCameraWifiOn = false;
        mRecordTimeLapse = false;
        mMode = BleController.BLE_CAMERA_MODE_MOVIE_RECORD;
        mStatus = BleController.BLE_CAMERA_STATUS_REC_MODE;
        mPlaybackTiming = CameraHelper.formatRecordingTiming(null);
        mRecordTiming = CameraHelper.formatRecordingTiming(null);
    }

    // BLE Services
    private BLeService mBleService;
    /**
     * onServiceConnected casts the binder to BLeService.LocalBinder, which works for the
     * in-process service bound in onResume. It gives the service to the controller so commands can
     * be sent, then checks the link. onServiceDisconnected only logs, and mBleService keeps its
     * old reference.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "BLE onServiceDisconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "BLE onServiceConnected");
            mBleService = ((BLeService.LocalBinder) service).getService();
            mBleController.setBleRequestService(mBleService);

            checkBleConnect();
        }
    };

    /**
     * The action strings are plain literals and must match the strings the broadcaster uses, or
     * onReceive never matches either branch.
     */
    private static IntentFilter getBleBroadcastIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BLE.ACTION_GATT_CONNECTED");
        intentFilter.addAction("BLE.ACTION_GATT_DISCONNECTED");
        return intentFilter;
    }

    /**
     * Connected leads to passcode verification. Disconnected clears the controller's verified flag
     * and shows the blocking alert, whose OK button finishes the activity.
     */
    private final BroadcastReceiver mBleBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("BLE.ACTION_GATT_CONNECTED".equals(action)) {
                Log.d(TAG, "Broadcast ACTION_GATT_CONNECTED");
                finishBleCameraConnection();
            } else if ("BLE.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.d(TAG, "Broadcast ACTION_GATT_DISCONNECTED");
                mBleController.setConnectedAndVerified(false);
                AlertBleDisconnectedDialog();
            }
        }
    };

    // Replaces the default and monospace typefaces with the bundled font via reflection
    private void setDefaultFont() {
        // Typeface.DEFAULT and MONOSPACE are static, so this change reaches every view in the
        // process, not only this screen. Any failure, including a missing asset, is caught and
        // printed, and the system fonts stay in place.
        try {
            Typeface tface = Typeface.createFromAsset(getAssets(), "fonts/Helvetica.ttf");

            final Field DEFAULT = Typeface.class.getDeclaredField("DEFAULT");
            DEFAULT.setAccessible(true);
            DEFAULT.set(null, tface);

            final Field MONOSPACE = Typeface.class.getDeclaredField("MONOSPACE");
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
     * A link already verified in an earlier session goes straight to camera init. Otherwise the
     * service is asked to connect. A false return means the attempt could not start, so the
     * disconnect alert is shown. A true return means the flow waits for the GATT-connected
     * broadcast.
     */
    private void checkBleConnect() {
        if (mBleController.isConnectedAndVerified()) {
            doBleCameraInit();
        } else {
            if (!mBleService.connect(mDeviceAddress)) {
                AlertBleDisconnectedDialog();
            }
        }
    }

    /**
     * With no passcode stored, the activity finishes without verifying. Verification passes only
     * when requestId is 0, statusCode is 0 and the result is a non-null Integer equal to 0. For
     * example, a result of 1 logs a failure. Every failing case stores "not verified" in the
     * controller and finishes.
     */
    private void finishBleCameraConnection() {
        Log.i(TAG, "finishBleCameraConnection");
        String passcode = mBleController.getPasscode();
        if (passcode == null) {
            finish();
            return;
        }
        mBleController.cmdMcuVerifyPassword(passcode, new BleController.BleRequestListener() {
            @Override
            public void OnBleRequestFinish(int requestId, int statusCode, Object result) {
                boolean isVerified = false;
                if ((requestId == 0) && (statusCode == 0) && (result != null)) {
                    int ret = (Integer) result;
                    if (ret != 0) {
                        Log.w(TAG, "Eagle verify password failed!");
                    } else {
                        Log.w(TAG, "Eagle verify password OK!");
                        isVerified = true;
                    }
                } else {
                    Log.w(TAG, "Eagle not connected!");
                }

                if (isVerified) {
                    mBleController.setConnectedAndVerified(isVerified);
                    doBleCameraInit();
                } else {
                    mBleController.setConnectedAndVerified(isVerified);
                    finish();
                }
            }
        });
    }

    /**
     * Reads the raw status bytes, and BleUtil decides from them whether the camera is powered on.
     * If it is on, the full sync runs and the controls stay locked until a later reply clears the
     * lock. If it is off, the lock is released at once. A failed read is treated as a lost link.
     */
    private void doBleCameraInit() {
        Log.i(TAG, "finishBleCameraConnection");

        mBleNetworkRequesting = true;
        mBleController.cmdMcuGetCameraStatus(new BleController.BleRequestListener() {
            @Override
            public void OnBleRequestFinish(int resId, int statusCode, Object respond) {
                if (resId == 0 && statusCode == 0 && respond != null) {
                    byte[] status = (byte[]) respond;

                    mCameraIsOn = BleUtil.helpCameraStatusIsPowerOn(status);
                    Log.i(TAG, "Camera is ON/OFF:" + mCameraIsOn);
                    mEagleCommunicationReady = true;

                    if (mCameraIsOn) {
                        cameraDoUpdateAllCameraStatus();
                    } else {
                        mBleNetworkRequesting = false;
                        updateUi();
                    }
                } else {
                    Log.e(TAG, "getCameraStatus failed:" + resId + statusCode);
                    AlertBleDisconnectedDialog();
                }
            }
        });
    }

    /**
     * Sends the mode and status queries, then the mode-independent queries, without waiting
     * between them. cameraDoSyncModeStatus runs from the status callback, so it uses whatever
     * mMode holds when that callback runs. If the mode reply has not been applied by then, the
     * previous or default mode is used.
     */
    private void cameraDoUpdateAllCameraStatus() {
        mBleNetworkRequesting = true;
        mBleController.cmdA9GetMode(new BleController.BleRequestListener() {
            @Override
            public void OnBleRequestFinish(int resId, int statusCode, Object respond) {
                if (resId == 0 && statusCode == 0 && respond != null) {
                    mMode = (Integer) respond;
                    // The timelapse choice is remembered, so that switching from capture back to
                    // record, and OnCameraRecordStarted, return to the same recording variant.
                    // Other modes leave the flag unchanged.
                    if (mMode == BleController.BLE_CAMERA_MODE_APP_VIDEO_TIMELAPSE) {
                        mRecordTimeLapse = true;
                    } else if (mMode == BleController.BLE_CAMERA_MODE_MOVIE_RECORD) {
                        mRecordTimeLapse = false;
                    }
                    updateUi();
                    Log.i(TAG, "Camera is Mode:" + mMode);
                } else {
                    Log.i(TAG, "cmdA9GetMode failed" + resId + " statusCode" + statusCode);
                }
            }
        });

        mBleController.cmdA9GetCameraStatus(new BleController.BleRequestListener() {
            @Override
            public void OnBleRequestFinish(int resId, int statusCode, Object respond) {
                if (resId == 0 && statusCode == 0 && respond != null) {
                    mStatus = (Integer) respond;
                    Log.i(TAG, "Camera is mStatus:" + mStatus);
                } else {
                    Log.i(TAG, "cmdA9GetCameraStatus failed" + resId + " statusCode" + statusCode);
                }
                cameraDoSyncModeStatus();
            }
        });
        // Battery, card and Wi-Fi do not depend on the mode, so they are queried straight away
        // rather than chained.
        cameraDoSyncCommonStatus();
    }

    /**
     * Sends three independent queries, and each reply updates only its own field. Card and Wi-Fi
     * replies count any value above zero as true, so 0 means no card or Wi-Fi off.
     */
    private void cameraDoSyncCommonStatus() {
        mBleController.cmdA9GetBattery(new BleController.BleRequestListener() {
            @Override
            public void OnBleRequestFinish(int resId, int statusCode, Object respond) {
                if (resId == 0 && statusCode == 0 && respond != null) {
                    mBattery = (Integer) respond;
                    updateBatteryBackground();
                } else {
                    Log.e(TAG, "get battery failed");
                }
            }
        });

        mBleController.cmdA9GetCardStatus(new BleController.BleRequestListener() {
            @Override
            public void OnBleRequestFinish(int resId, int statusCode, Object respond) {
                if (resId == 0 && statusCode == 0 && respond != null) {
                    int hasCard = (Integer) respond;
                    mHasCard = (hasCard > 0);
                    updateUi();
                } else {
                    Log.e(TAG, "get card failed");
                }
            }
        });

        mBleController.cmdA9GetWifi(new BleController.BleRequestListener() {
            @Override
            public void OnBleRequestFinish(int resId, int statusCode, Object respond) {
                if (resId == 0 && statusCode == 0 && respond != null) {
                    int on = (Integer) respond;
                    mCameraWifiOn = (on > 0);
                    updateUi();
                } else {
                    Log.e(TAG, "get card failed");
                }
            }
        });
    }

    /**
     * Fetches only the settings the current mode category shows. In capture and record modes, the
     * remaining-count reply releases the request lock. In playback, the status reply does. Any
     * other mode sends nothing and only logs.
     */
    private void cameraDoSyncModeStatus() {
        if (BleUtil.isCaptureMode(mMode)) {
            mBleController.cmdA9GetConfig(CameraConfig.CAMERA_CONFIG_PHOTO_SIZE, new BleController.BleRequestListener() {
                @Override
                public void OnBleRequestFinish(int resId, int statusCode, Object respond) {
                    if (resId == 0 && statusCode == 0 && respond != null) {
                        byte[] bleDeviceData = (byte[]) respond;
                        CameraConfig conf = BleUtil.helpParseBleConfigData(CameraConfig.CAMERA_CONFIG_PHOTO_SIZE, bleDeviceData);
                        if (conf != null) {
                            mPhotoSize = conf.mCurrentValue;
                            updateUi();
                            return;
                        }
                    }
                    Log.i(TAG, "failed to get PhotoSize");
                }
            });

            mBleController.cmdA9GetConfig(CameraConfig.CAMERA_CONFIG_ISO, new BleController.BleRequestListener() {
                @Override
                public void OnBleRequestFinish(int resId, int statusCode, Object respond) {
                    if (resId == 0 && statusCode == 0 && respond != null) {
                        byte[] bleDeviceData = (byte[]) respond;
                        CameraConfig conf = BleUtil.helpParseBleConfigData(CameraConfig.CAMERA_CONFIG_ISO, bleDeviceData);
                        if (conf != null) {
                            // The parsed value gets an "ISO" prefix, so a current value of 400 is
                            // shown as ISO400. A reply that cannot be parsed sets the text to
                            // null, which clears it.
                            mIso = "ISO" + conf.mCurrentValue;
                            updateUi();
                            return;
                        } else {
                            mIso = null;
                        }
                    }
                    Log.i(TAG, "failed to get iso");
                }
            });

            mBleController.cmdA9GetConfig(CameraConfig.CAMERA_CONFIG_FOCUS_METHOD, new BleController.BleRequestListener() {
                @Override
                public void OnBleRequestFinish(int resId, int statusCode, Object respond) {
                    if (resId == 0 && statusCode == 0 && respond != null) {
                        byte[] bleDeviceData = (byte[]) respond;
                        CameraConfig conf = BleUtil.helpParseBleConfigData(CameraConfig.CAMERA_CONFIG_FOCUS_METHOD, bleDeviceData);
                        if (conf != null) {
                            mCaptureFocusMethod = conf.mCurrentValue;
                            return;
                        } else {
                            mCaptureFocusMethod = null;
                        }
                    }
                    Log.i(TAG, "failed to get focusMethod");
                }
            });

            mBleController.cmdA9StillRemaining(new BleController.BleRequestListener() {
                @Override
                public void OnBleRequestFinish(int resId, int statusCode, Object respond) {
                    if (resId == 0 && statusCode == 0 && respond != null) {
                        int remaining = (Integer) respond;
                        mCaptureRemaining = String.valueOf(remaining);
                        mBleNetworkRequesting = false;
                        // Zero shots left marks the card as full for capture, which makes
                        // updateEnable disable the main action in capture modes.
                        if (remaining == 0) {
                            mCaptureCardFull = true;
                        } else {
                            mCaptureCardFull = false;
                        }
                    } else {
                        Log.i(TAG, "failed to get iso");
                    }
                    updateUi();
                }
            });
        } else if (BleUtil.isRecordMode(mMode)) {
            mBleController.cmdA9GetConfig(CameraConfig.CAMERA_CONFIG_MOVIE_FORMAT, new BleController.BleRequestListener() {
                @Override
                public void OnBleRequestFinish(int resId, int statusCode, Object respond) {
                    if (resId == 0 && statusCode == 0 && respond != null) {
                        byte[] bleDeviceData = (byte[]) respond;
                        CameraConfig conf = BleUtil.helpParseBleConfigData(CameraConfig.CAMERA_CONFIG_MOVIE_FORMAT, bleDeviceData);
                        if (conf != null) {
                            // The raw format name goes through formatLocalMovieFmt, so an empty
                            // value or a WVGA value is replaced by a localized label.
                            mMovieFormat = formatLocalMovieFmt(conf.mCurrentValue);
                            updateUi();
                            return;
                        }
                    }
                    Log.d(TAG, "failed to get movie format");
                }
            });

            mBleController.cmdA9GetConfig(CameraConfig.CAMERA_CONFIG_ISO, new BleController.BleRequestListener() {
                @Override
                public void OnBleRequestFinish(int resId, int statusCode, Object respond) {
                    if (resId == 0 && statusCode == 0 && respond != null) {
                        byte[] bleDeviceData = (byte[]) respond;
                        CameraConfig config = BleUtil.helpParseBleConfigData(CameraConfig.CAMERA_CONFIG_ISO, bleDeviceData);
                        if (config != null) {
                            mIso = "ISO" + config.mCurrentValue;
                            updateUi();
                            return;
                        }
                    }
                    Log.d(TAG, "failed to get iso");
                }
            });

            mBleController.cmdA9RecordRemaining(new BleController.BleRequestListener() {
                @Override
                public void OnBleRequestFinish(int resId, int statusCode, Object respond) {
                    if (resId == 0 && statusCode == 0 && respond != null) {
                        int remaining = (Integer) respond;
                        // Remaining recording time is formatted by CameraHelper, and a raw value
                        // of 0 also marks the card as full for recording.
                        mRecordRemaining = CameraHelper.formatRecordingRemain(remaining);
                        mBleNetworkRequesting = false;
                        if (remaining == 0) {
                            mRecordCardFull = true;
                        } else {
                            mRecordCardFull = false;
                        }
                    } else {
                        Log.i(TAG, "failed to get remaining");
                    }
                    updateUi();
                }
            });
        } else if (BleUtil.isPlaybackMode(mMode)) {
            mBleController.cmdA9GetStatus(new BleController.BleRequestListener() {
                @Override
                public void OnBleRequestFinish(int resId, int statusCode, Object respond) {
                    // The status reply's content is ignored. The round trip only serves to release
                    // the lock and redraw.
                    mBleNetworkRequesting = false;
                    updateUi();
                }
            });
        } else {
            Log.e(TAG, "invalid mState!!");
        }
    }

    /**
     * The one dialog slot shared by every alert method. Each alert dismisses whatever it holds
     * before showing a new dialog.
     */
    private AlertDialog mAlertDialog;

    /**
     * Message choice: a non-zero request shows HttpError's message for that code. Otherwise
     * statusCode 409 shows the camera-occupied text, and any other status, including 200, shows
     * the generic failure text. The only button clears verification, closes the GATT connection
     * and finishes the activity.
     */
    private void AlertBleErrorDialog(int request, int statusCode) {
        if (mPause) {
            return;
        }

        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        if (request != 0) {
            Log.d(TAG, "alert error>>" + HttpError.getMsg(request));
        }

        CustomDialogBuilder builder = new CustomDialogBuilder(BleControlActivity.this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.home_alert_title_error);
        if (request != 0) {
            if (request == 2) {
                builder.setMessage(HttpError.getMsgResId(request));
            } else {
                builder.setMessage(HttpError.getMsgResId(request));
            }
        } else {
            if (statusCode != 200) {
                switch (statusCode) {
                case 409:
                    builder.setMessage(R.string.dialog_msg_camera_is_occupied);
                    break;
                default:
                    builder.setMessage(R.string.home_alert_msg_request_failed);
                    break;
                }
            } else {
                builder.setMessage(R.string.home_alert_msg_request_failed);
            }
        }

        mAlertDialog = builder.setPositiveButton(getString(R.string.dialog_confirm_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mBleController.setConnectedAndVerified(false);
                mBleController.closeGattConnection(false);
                finish();

            }
        }).setCancelable(false).show();
    }

    /**
     * Marking the activity paused before showing the dialog makes repeated disconnect broadcasts
     * and later alerts return early. The dialog cannot be cancelled, so the user must press OK,
     * which drops verification, closes GATT and finishes.
     */
    private void AlertBleDisconnectedDialog() {
        if (mPause) {
            return;
        }
        mPause = true;
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }

        CustomDialogBuilder builder = new CustomDialogBuilder(BleControlActivity.this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.home_alert_title_error);
        builder.setMessage(R.string.ble_alert_disconnected);

        mAlertDialog = builder.setPositiveButton(getString(R.string.dialog_confirm_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mBleController.setConnectedAndVerified(false);
                mBleController.closeGattConnection(false);
                finish();
            }
        }).setCancelable(false).create();
        mAlertDialog.show();
    }

    /**
     * Cycles through the mode categories: capture goes to record, record to playback, and playback
     * to capture. The target mode is worked out locally and stored only after the switch succeeds,
     * then the new mode's settings are fetched. A failed switch only releases the lock.
     */
    private void cameraDoSwitchMode() {
        if (mBleController != null) {

            int switchCmd = 0;
            int nextMode = 0;

            if (BleUtil.isCaptureMode(mMode)) {
                switchCmd = BleController.BLE_SWITCH_TO_REC;
                if (mRecordTimeLapse) {
                    nextMode = BleController.BLE_CAMERA_MODE_APP_VIDEO_TIMELAPSE;
                } else {
                    nextMode = BleController.BLE_CAMERA_MODE_MOVIE_RECORD;
                }
            } else if (BleUtil.isRecordMode(mMode)) {
                switchCmd = BleController.BLE_SWITCH_TO_PB;
                nextMode = BleController.BLE_CAMERA_MODE_PLAYBACK;
            } else if (BleUtil.isPlaybackMode(mMode)) {
                // The playback timing is cleared on leaving playback, so a stale position is not
                // shown on return.
                mPlaybackTiming = CameraHelper.formatRecordingTiming(null);
                switchCmd = BleController.BLE_SWITCH_TO_CAP;
                nextMode = BleController.BLE_CAMERA_MODE_STILL_CAPTURE;
            } else {
                Log.e(TAG, "invaild mode!!!" + mMode);
            }

            final int fNextMode = nextMode;

            mBleNetworkRequesting = true;
            updateUi();

            mBleController.cmdA9SwitchMode(switchCmd, new BleController.BleRequestListener() {
                @Override
                public void OnBleRequestFinish(int resId, int statusCode, Object respond) {
                    if (resId == 0 && statusCode == 0) {
                        mMode = fNextMode;

                        mBleNetworkRequesting = false;
                        updateUi();

                        cameraDoSyncModeStatus();
                    } else {
                        mBleNetworkRequesting = false;
                        updateUi();
                    }
                }
            });
        }
    }

    /**
     * Requests the opposite of mCameraIsOn. On success only the transitional flags change.
     * mCameraIsOn itself flips later, through the OnCameraOnline and OnCameraOffline events.
     */
    private void cameraDoPowerOnOff() {
        mBleNetworkRequesting = true;
        updateUi();

        mBleController.cmdMcuPowerOnOFf(!mCameraIsOn, new BleController.BleRequestListener() {
            @Override
            public void OnBleRequestFinish(int resId, int statusCode, Object respond) {
                if (resId == 0 && statusCode == 0) {
                    if (!mCameraIsOn) {
                        mCameraBooting = true;
                        mCameraShutdowning = false;
                    } else {
                        mCameraBooting = false;
                        mCameraShutdowning = true;
                    }
                } else {
                    Log.d(TAG, "request failed!");
                }
                mBleNetworkRequesting = false;
                updateUi();
            }
        });
    }

    /**
     * The main button acts by category. Capture always takes a picture. Record and playback start
     * or stop depending on mStatus.
     */
    private void cameraStartModeAction() {
        if (BleUtil.isCaptureMode(mMode)) {
            cameraDoCapture();
        } else if (BleUtil.isRecordMode(mMode)) {
            if (mStatus == BleController.BLE_CAMERA_STATUS_RECORDING) {
                cameraDoStopRecord();
            } else {
                cameraDoStartRecord();
            }
        } else if (BleUtil.isPlaybackMode(mMode)) {
            if (mStatus == BleController.BLE_CAMERA_STATUS_PLAYING) {
                cameraDoStopPlayback();
            } else {
                cameraDoStartPlayback();
            }
        }
    }

    private void cameraDoCapture() {
        mBleNetworkRequesting = true;
        updateUi();
        mBleController.cmdA9Capture(new BleController.BleRequestListener() {
            @Override
            public void OnBleRequestFinish(int resId, int statusCode, Object respond) {
                if (resId == 0 && statusCode == 0) {
                    // In self-timer mode a successful capture toggles between the timelapse
                    // running and idle statuses. Any other status, and every other mode, leaves
                    // mStatus unchanged.
                    if (mMode == BleController.BLE_CAMERA_MODE_APP_SELF_TIMER) {
                        if (mStatus == BleController.BLE_CAMERA_STATUS_STILL_TIMELAPSE_ING) {
                            mStatus = BleController.BLE_CAMERA_STATUS_STILL_TIMELAPSE_IDLE;
                        } else if (mStatus == BleController.BLE_CAMERA_STATUS_STILL_TIMELAPSE_IDLE) {
                            mStatus = BleController.BLE_CAMERA_STATUS_STILL_TIMELAPSE_ING;
                        }
                    }
                } else {
                    Log.e(TAG, "Capture Failed!!!");
                }

                mBleNetworkRequesting = false;
                updateUi();
            }
        });
    }

    /**
     * On success the recording status is set locally. OnCameraRecordStarted later sets the same
     * state from the camera's own event.
     */
    private void cameraDoStartRecord() {
        mBleNetworkRequesting = true;
        updateUi();
        mBleController.cmdA9StartRecord(new BleController.BleRequestListener() {
            @Override
            public void OnBleRequestFinish(int resId, int statusCode, Object respond) {
                mBleNetworkRequesting = false;
                if (resId == 0 && statusCode == 0) {
                    mStatus = BleController.BLE_CAMERA_STATUS_RECORDING;
                } else {
                    Log.e(TAG, "Start Record Failed!!!");
                }
                mBleNetworkRequesting = false;
                updateUi();
            }
        });
    }

    /**
     * Stopping returns to the record-ready status and resets the timing text, so the next
     * recording starts from the placeholder.
     */
    private void cameraDoStopRecord() {
        mBleNetworkRequesting = true;
        updateUi();

        mBleController.cmdA9StopRecord(new BleController.BleRequestListener() {
            @Override
            public void OnBleRequestFinish(int resId, int statusCode, Object respond) {
                if (resId == 0 && statusCode == 0) {
                    mStatus = BleController.BLE_CAMERA_STATUS_REC_MODE;
                    mRecordTiming = CameraHelper.formatRecordingTiming(null);
                } else {
                    Log.e(TAG, "Stop Record Failed!!!");
                }
                mBleNetworkRequesting = false;
                updateUi();
            }
        });
    }

    /**
     * Start and stop both send RC_CODE_RETURN. Only the status stored locally differs, and the
     * OnCameraPlaybackStarted and OnCameraPlaybackPaused events overwrite it with what the camera
     * reports.
     */
    private void cameraDoStopPlayback() {
        mBleNetworkRequesting = true;
        updateUi();
        mBleController.cmdA9EmulateKey(BleController.RC_CODE_RETURN, new BleController.BleRequestListener() {
            @Override
            public void OnBleRequestFinish(int resId, int statusCode, Object respond) {
                if (resId == 0 && statusCode == 0) {
                    mStatus = BleController.BLE_CAMERA_STATUS_PB_MODE;
                } else {
                    Log.e(TAG, "Playback request failed!!!");
                }
                mBleNetworkRequesting = false;
                updateUi();
            }
        });
    }

    private void cameraDoStartPlayback() {
        mBleNetworkRequesting = true;
        updateUi();
        mBleController.cmdA9EmulateKey(BleController.RC_CODE_RETURN, new BleController.BleRequestListener() {
            @Override
            public void OnBleRequestFinish(int resId, int statusCode, Object respond) {
                if (resId == 0 && statusCode == 0) {
                    mStatus = BleController.BLE_CAMERA_STATUS_PLAYING;
                } else {
                    Log.e(TAG, "Playback request failed!!!");
                }
                mBleNetworkRequesting = false;
                updateUi();
            }
        });
    }

    /**
     * In playback this sends RC_CODE_DOWN under the request lock. In record mode it hands off to
     * cameraDoSnapCapture. In other modes it does nothing.
     */
    private void doActionLeft() {
        if (BleUtil.isPlaybackMode(mMode)) {
            mBleNetworkRequesting = true;
            updateUi();
            mBleController.cmdA9EmulateKey(BleController.RC_CODE_DOWN, new BleController.BleRequestListener() {
                @Override
                public void OnBleRequestFinish(int resId, int statusCode, Object respond) {
                    if (resId == 0 && statusCode == 0) {
                    } else {
                        Log.e(TAG, "Play Last Failed!!!");
                    }
                    mBleNetworkRequesting = false;
                    updateUi();
                }
            });
        } else if (BleUtil.isRecordMode(mMode)) {
            cameraDoSnapCapture();
        }
    }

    /**
     * The lock is set before the mode check. updateVisibility shows this button only in playback,
     * the one mode in which a key is sent and the lock is later cleared.
     */
    private void doActionRight() {
        mBleNetworkRequesting = true;
        updateUi();

        if (BleUtil.isPlaybackMode(mMode)) {
            mBleController.cmdA9EmulateKey(BleController.RC_CODE_UP, new BleController.BleRequestListener() {
                @Override
                public void OnBleRequestFinish(int resId, int statusCode, Object respond) {
                    if (resId == 0 && statusCode == 0) {
                    } else {
                        Log.e(TAG, "Play Next Failed!!!");
                    }
                    mBleNetworkRequesting = false;
                    updateUi();
                }
            });
        }
    }

    /**
     * Sends the key-press half of RC_CODE_RETURN. The touch listener's ACTION_UP sends the
     * matching release. This method does not take the lock itself, but its callback clears it.
     */
    private void doTimelapseBtnPress() {
        updateUi();
        mBleController.cmdA9EmulateKey(BleController.RC_CODE_RETURN, new BleController.BleRequestListener() {
            @Override
            public void OnBleRequestFinish(int resId, int statusCode, Object respond) {
                if (resId == 0 && statusCode == 0) {
                } else {
                    Log.e(TAG, "Play Next Failed!!!");
                }
                mBleNetworkRequesting = false;
                updateUi();
            }
        });
    }

    private void doTimelapseBtnRelease() {
        mBleController.cmdA9EmulateKey(BleController.RC_CODE_RETURN_RELEASE, new BleController.BleRequestListener() {
            @Override
            public void OnBleRequestFinish(int resId, int statusCode, Object respond) {
                if (resId == 0 && statusCode == 0) {
                } else {
                    Log.e(TAG, "Play Next Failed!!!");
                }
                mBleNetworkRequesting = false;
                updateUi();
            }
        });
    }

    /**
     * Only acts in a capture mode. The callbacks just log, because mBursting is driven by the
     * camera's still-capture start and done events, not by these replies.
     */
    private void doBurstStart() {
        if (BleUtil.isCaptureMode(mMode)) {
            mBleController.cmdA9EmulateKey(BleController.RC_CODE_RETURN, new BleController.BleRequestListener() {
                @Override
                public void OnBleRequestFinish(int resId, int statusCode, Object respond) {
                    if (resId == 0 && statusCode == 0) {
                    } else {
                        Log.e(TAG, "Burst Start Failed!!!");
                    }
                }
            });
        }
    }

    private void doBurstStop() {
        if (BleUtil.isCaptureMode(mMode)) {
            mBleController.cmdA9EmulateKey(BleController.RC_CODE_RETURN_RELEASE, new BleController.BleRequestListener() {
                @Override
                public void OnBleRequestFinish(int resId, int statusCode, Object respond) {
                    if (resId == 0 && statusCode == 0) {
                    } else {
                        Log.e(TAG, "Burst Stop Failed!!!");
                    }
                }
            });
        }
    }

    /**
     * The state at request time is captured in fOn, so success stores its inverse. For example,
     * fOn false becomes true, even if mCameraWifiOn changed while the request was pending.
     */
    private void doSetWifiOnOff() {
        mBleNetworkRequesting = true;
        updateUi();
        final boolean fOn = mCameraWifiOn;
        mBleController.cmdA9SetWifi(!mCameraWifiOn, new BleController.BleRequestListener() {
            @Override
            public void OnBleRequestFinish(int resId, int statusCode, Object respond) {
                if (resId == 0 && statusCode == 0) {
                    mCameraWifiOn = !fOn;
                } else {
                    Log.e(TAG, "Set WiFi on failed");
                }
                mBleNetworkRequesting = false;
                updateUi();
            }
        });
    }

    private void cameraDoSnapCapture() {
        Log.d(TAG, "not implement");
    }

    /**
     * Draws the category-specific icons and texts first, then the Wi-Fi icon, then any power or
     * card message, which overrides the main info text. It finishes by recomputing enabled and
     * visible states, so every redraw also refreshes the locks.
     */
    private void updateUi() {

        if (BleUtil.isCaptureMode(mMode)) {

            // Self-timer and photo-timelapse share the record start and stop icons, chosen by the
            // timelapse running or idle status. Any other status shows the start icon.
            if (mMode == BleController.BLE_CAMERA_MODE_APP_SELF_TIMER || mMode == BleController.BLE_CAMERA_MODE_APP_PHOTO_TIMELAPSE) {
                if (mStatus == BleController.BLE_CAMERA_STATUS_STILL_TIMELAPSE_ING) {
                    mBtnActionMain.setImageResource(R.drawable.ble_action_record_stop_state_list);
                } else if (mStatus == BleController.BLE_CAMERA_STATUS_STILL_TIMELAPSE_IDLE) {
                    mBtnActionMain.setImageResource(R.drawable.ble_action_record_start_state_list);
                } else {
                    mBtnActionMain.setImageResource(R.drawable.ble_action_record_start_state_list);
                }
            } else if (mMode == BleController.BLE_CAMERA_MODE_APP_PHOTO_BURST) {
                if (mBurstBtnPressing) {
                    mBtnActionMain.setImageResource(R.drawable.ble_action_capture_burst_state_list);
                } else {
                    mBtnActionMain.setImageResource(R.drawable.ble_action_capture_state_list);
                }
            } else {
                mBtnActionMain.setImageResource(R.drawable.ble_action_capture_state_list);
            }

            mBtnSwitchMode.setImageResource(R.drawable.ble_mode_record_state_list);

            if (mMode == BleController.BLE_CAMERA_MODE_APP_PHOTO_BURST) {
                mImgBleMode.setImageResource(R.drawable.ble_mode_capture_burst_state_list);
            } else if (mMode == BleController.BLE_CAMERA_MODE_APP_PHOTO_TIMELAPSE) {
                mImgBleMode.setImageResource(R.drawable.ble_mode_capture_timelapse_state_list);
            } else if (mMode == BleController.BLE_CAMERA_MODE_APP_SELF_TIMER) {
                mImgBleMode.setImageResource(R.drawable.ic_ble_mode_self_timer);
            } else if (mMode == BleController.BLE_CAMERA_MODE_STILL_CAPTURE) {
                mImgBleMode.setImageResource(R.drawable.ic_ble_mode_capture);
            }

            // Capture mode reuses the format view for photo size and the main info view for the
            // count of remaining shots, and it clears the remaining-time view.
            mTvMovieFormat.setText(mPhotoSize);
            mTvIso.setText(mIso);
            mTvRemaining.setText(null);
            mTvMainInfo.setText(mCaptureRemaining);
        } else if (BleUtil.isRecordMode(mMode)) {
            if (mMode == BleController.BLE_CAMERA_MODE_APP_VIDEO_TIMELAPSE) {
                mImgBleMode.setImageResource(R.drawable.ic_ble_mode_record_time_lapse);
            } else {
                mImgBleMode.setImageResource(R.drawable.ic_ble_mode_record);
            }

            if (mStatus == BleController.BLE_CAMERA_STATUS_RECORDING) {
                mBtnActionMain.setImageResource(R.drawable.ble_action_record_stop_state_list);
            } else {
                mBtnActionMain.setImageResource(R.drawable.ble_action_record_start_state_list);
            }

            mBtnSwitchMode.setImageResource(R.drawable.ble_mode_playback_state_list);
            mTvMovieFormat.setText(mMovieFormat);
            mTvIso.setText(mIso);
            mTvRemaining.setText(mRecordRemaining);
            mTvMainInfo.setText(mRecordTiming);
            // Record mode gives the left button the snap icon and leaves the right button's icon
            // as it was.
            mBtnActionLeft.setImageResource(R.drawable.ctrl_snap_state_list);
        } else if (BleUtil.isPlaybackMode(mMode)) {
            mImgBleMode.setImageResource(R.drawable.ic_ble_mode_playback);

            if (mStatus == BleController.BLE_CAMERA_STATUS_PLAYING) {
                mBtnActionMain.setImageResource(R.drawable.ble_action_playback_stop_state_list);
            } else {
                mBtnActionMain.setImageResource(R.drawable.ble_action_playback_start_state_list);
            }

            mBtnSwitchMode.setImageResource(R.drawable.ble_mode_capture_state_list);
            mBtnActionLeft.setImageResource(R.drawable.ble_prev_state_list);
            mBtnActionRight.setImageResource(R.drawable.ble_next_state_list);
            mTvMainInfo.setText(mPlaybackTiming);
        }


        if (mCameraWifiOn) {
            mBtnCameraWifi.setImageResource(R.drawable.ble_wifi_on_state_list);
        } else {
            mBtnCameraWifi.setImageResource(R.drawable.ble_wifi_off_state_list);
        }

        // Priority order for the main info text: booting, then shutting down, then powered off,
        // then no card. For example, a camera that is off with no card shows the power-off text.
        if (mCameraBooting) {
            mTvMainInfo.setText(R.string.ctrl_info_booting);
        } else if (mCameraShutdowning) {
            mTvMainInfo.setText(R.string.ctrl_info_shutdown);
        } else if (!mCameraIsOn) {
            mTvMainInfo.setText(R.string.ctrl_info_power_off);
        } else if (mCameraIsOn && !mHasCard) {
            mTvMainInfo.setText(R.string.ctrl_info_no_card);
        }

        updateEnable();
        updateVisibility();
    }

    /**
     * While a request is pending, everything is disabled. Otherwise every button is enabled first,
     * and then each rule below disables what the current state forbids. The rules only ever
     * disable, so their order does not matter.
     */
    private void updateEnable() {
        if (mBleNetworkRequesting) {

            mBtnSwitchMode.setEnabled(false);

            mBtnActionLeft.setEnabled(false);
            mBtnActionRight.setEnabled(false);

            mBtnCameraWifi.setEnabled(false);

            mBtnPowerOnOff.setEnabled(false);

            mBtnActionMain.setEnabled(false);
        } else {

            mBtnSwitchMode.setEnabled(true);
            mBtnActionLeft.setEnabled(true);
            mBtnActionRight.setEnabled(true);
            mBtnCameraWifi.setEnabled(true);
            mBtnPowerOnOff.setEnabled(true);
            mBtnActionMain.setEnabled(true);

            // The mode cannot change while the camera is off, while a burst is held or running, or
            // while it is playing, recording or running a photo timelapse.
            if (!mCameraIsOn || mBurstBtnPressing
                    || mBursting
                    || mStatus == BleController.BLE_CAMERA_STATUS_PLAYING
                    || mStatus == BleController.BLE_CAMERA_STATUS_STILL_TIMELAPSE_ING
                    || mStatus == BleController.BLE_CAMERA_STATUS_RECORDING) {
                mBtnSwitchMode.setEnabled(false);
            }

            if (!mCameraIsOn
                    || mBurstBtnPressing
                    || !mHasCard
                    || mBursting
                    || mStatus == BleController.BLE_CAMERA_STATUS_PLAYING
                    || mStatus == BleController.BLE_CAMERA_STATUS_STILL_TIMELAPSE_ING
                    || mStatus == BleController.BLE_CAMERA_STATUS_RECORDING) {
                mBtnActionLeft.setEnabled(false);
                mBtnActionRight.setEnabled(false);
            }

            if (!mCameraIsOn || mBursting) {
                mBtnCameraWifi.setEnabled(false);
            }

            if (mBursting || mCameraShutdowning) {
                mBtnPowerOnOff.setEnabled(false);
            }

            // The main action is disabled when the current category's card is full, when a burst
            // runs without the finger down, or when there is no card, no power or a shutdown in
            // progress. A burst with the finger still down stays enabled, so the release still
            // reaches the touch listener. For example, a full capture card with the camera in
            // record mode does not block recording.
            if ((BleUtil.isRecordMode(mMode) && mRecordCardFull)
                    || (BleUtil.isCaptureMode(mMode) && mCaptureCardFull)
                    || (mBursting && !mBurstBtnPressing)
                    || !mHasCard
                    || !mCameraIsOn
                    || mCameraShutdowning) {
                mBtnActionMain.setEnabled(false);
            }
        }
    }

    /**
     * Three tiers. Before the first successful status read, the info views and side buttons are
     * hidden and Wi-Fi is left as it is. With the camera off, only the main info text stays
     * visible, for the power message. With the camera on, visibility follows the mode category,
     * and Wi-Fi stays hidden while booting or shutting down.
     */
    private void updateVisibility() {
        if (!mEagleCommunicationReady) {
            mBtnActionLeft.setVisibility(View.INVISIBLE);
            mBtnActionRight.setVisibility(View.INVISIBLE);
            mTvMainInfo.setVisibility(View.INVISIBLE);
            mTvMovieFormat.setVisibility(View.INVISIBLE);
            mTvIso.setVisibility(View.INVISIBLE);
            mTvRemaining.setVisibility(View.INVISIBLE);
            mImgBattery.setVisibility(View.INVISIBLE);
        } else if (!mCameraIsOn) {
            mBtnActionLeft.setVisibility(View.INVISIBLE);
            mBtnActionRight.setVisibility(View.INVISIBLE);
            mTvMainInfo.setVisibility(View.VISIBLE);
            mTvMovieFormat.setVisibility(View.INVISIBLE);
            mTvIso.setVisibility(View.INVISIBLE);
            mTvRemaining.setVisibility(View.INVISIBLE);
            mImgBattery.setVisibility(View.INVISIBLE);
            mBtnCameraWifi.setVisibility(View.INVISIBLE);
        } else {
            mTvMainInfo.setVisibility(View.VISIBLE);
            mImgBattery.setVisibility(View.VISIBLE);

            if (mCameraBooting || mCameraShutdowning) {
                mBtnCameraWifi.setVisibility(View.INVISIBLE);
            } else {
                mBtnCameraWifi.setVisibility(View.VISIBLE);
            }

            if (BleUtil.isCaptureMode(mMode)) {
                mBtnActionLeft.setVisibility(View.INVISIBLE);
                mBtnActionRight.setVisibility(View.INVISIBLE);
                mTvMovieFormat.setVisibility(View.VISIBLE);
                mTvIso.setVisibility(View.VISIBLE);
                mTvRemaining.setVisibility(View.INVISIBLE);
            } else if (BleUtil.isRecordMode(mMode)) {
                mBtnActionLeft.setVisibility(View.INVISIBLE);
                mBtnActionRight.setVisibility(View.INVISIBLE);
                mTvMovieFormat.setVisibility(View.VISIBLE);
                mTvIso.setVisibility(View.VISIBLE);
                mTvRemaining.setVisibility(View.VISIBLE);
            } else if (BleUtil.isPlaybackMode(mMode)) {
                mBtnActionLeft.setVisibility(View.VISIBLE);
                mBtnActionRight.setVisibility(View.VISIBLE);
                mTvMovieFormat.setVisibility(View.INVISIBLE);
                mTvIso.setVisibility(View.INVISIBLE);
                mTvRemaining.setVisibility(View.INVISIBLE);
            } else {
                mBtnActionLeft.setVisibility(View.INVISIBLE);
                mBtnActionRight.setVisibility(View.INVISIBLE);
                mTvMovieFormat.setVisibility(View.INVISIBLE);
                mTvIso.setVisibility(View.INVISIBLE);
                mTvRemaining.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Keeps mCameraIsOn false during boot, so the controls behave as if the camera were off until
     * OnCameraOnline arrives.
     */
    @Override
    public void OnCameraOn() {
        Log.i(TAG, "Powering ON!!!");
        mCameraIsOn = false;
        mCameraShutdowning = false;
        mCameraBooting = true;
        updateUi();
    }

    /**
     * The full status resync and redraw happen only on the change from off to on. An online event
     * while the camera is already marked on just clears the transitional flags, without a redraw.
     */
    @Override
    public void OnCameraOnline() {
        mCameraBooting = false;
        mCameraShutdowning = false;
        if (!mCameraIsOn) {
            mCameraIsOn = true;
            updateUi();
            cameraDoUpdateAllCameraStatus();
        }
    }

    /**
     * Clamps the value to 0..100, then sets image level = battery / 20. For example, 19 gives
     * level 0, 55 gives 2 and 100 gives 5. The view is made visible here, but the next
     * updateVisibility can hide it again.
     */
    private void updateBatteryBackground() {
        if (mBattery >= 100) {
            mBattery = 100;
        }
        if (mBattery <= 0) {
            mBattery = 0;
        }

        int level = mBattery / 20;
        mImgBattery.setImageLevel(level);
        mImgBattery.setVisibility(View.VISIBLE);
    }

    /**
     * Also releases the request lock, so controls left waiting on a reply that will not come
     * become usable again.
     */
    @Override
    public void OnCameraOffline() {
        mCameraIsOn = false;
        mCameraBooting = false;
        mCameraShutdowning = false;
        mBleNetworkRequesting = false;
        updateUi();
    }

    @Override
    public void OnCameraCardEvent(boolean mounted) {
        mHasCard = mounted;
        updateUi();
    }

    /**
     * This event and the next two are only logged. Wi-Fi state is refreshed through
     * OnCameraConfigChanged instead.
     */
    @Override
    public void OnCameraUpdateRSSI(int signalLevel) {
        Log.d(TAG, "OnCameraNotifyOnOff" + signalLevel);
    }

    @Override
    public void OnCameraNotifyOnOff(boolean on) {
        Log.d(TAG, "OnCameraNotifyOnOff" + on);
    }

    @Override
    public void OnCameraWiFiOnOff(boolean on) {
        Log.d(TAG, "OnCameraWiFiOnOff" + on);
    }

    @Override
    public void OnCameraBatteryChanged(int battery) {
        mBattery = battery;
        updateBatteryBackground();
    }

    /**
     * Takes the camera's mode as is and clears the playback timing. It does not fetch the new
     * mode's settings.
     */
    @Override
    public void OnCameraModeChanged(int mode) {
        mMode = mode;
        mPlaybackTiming = CameraHelper.formatRecordingTiming(null);
        updateUi();
    }

    @Override
    public void OnCameraRecordInfo(int duration) {
        // Durations are ignored unless the activity itself believes it is recording, so a late
        // event after a stop does not overwrite the reset timing.
        if (mStatus == BleController.BLE_CAMERA_STATUS_RECORDING) {
            mRecordTiming = CameraHelper.formatRecordingTiming(duration);
        }
        updateUi();
    }

    @Override
    public void OnCameraPlaybackInfo(int duration) {
        mPlaybackTiming = CameraHelper.formatRecordingTiming(duration);
        updateUi();
    }

    @Override
    public void OnCameraRecordRemain(int remaining) {
        // Same card-full rule as the remaining-time query in cameraDoSyncModeStatus: 0 means full.
        mRecordRemaining = CameraHelper.formatRecordingRemain(remaining);
        if (remaining == 0) {
            mRecordCardFull = true;
        } else {
            mRecordCardFull = false;
        }
        updateUi();
    }

    @Override
    public void OnCameraStillRemaining(int remaining) {
        // Same rule as the remaining-shots query: 0 marks the capture card as full.
        mCaptureRemaining = String.valueOf(remaining);
        if (remaining == 0) {
            mCaptureCardFull = true;
        } else {
            mCaptureCardFull = false;
        }
        updateUi();
    }

    @Override
    public void onCameraStillCaptureStart(boolean started) {
        // Applies only in burst mode, and the boolean argument is ignored. Together with
        // OnCameraStillCaptureDone, it brackets the burst for updateEnable.
        if (mMode == BleController.BLE_CAMERA_MODE_APP_PHOTO_BURST) {
            mBursting = true;
        }
        updateUi();
    }

    @Override
    public void OnCameraStillCaptureDone(boolean completed) {
        if (mMode == BleController.BLE_CAMERA_MODE_APP_PHOTO_BURST) {
            mBursting = false;
        }
        updateUi();
    }

    /**
     * These two events drive the timelapse running and idle statuses, which set the main button
     * icon and lock the mode switch.
     */
    @Override
    public void onCameraTimeLapseStarted() {
        mStatus = BleController.BLE_CAMERA_STATUS_STILL_TIMELAPSE_ING;
        updateUi();
    }

    @Override
    public void onCameraTimeLapseStoped() {
        mStatus = BleController.BLE_CAMERA_STATUS_STILL_TIMELAPSE_IDLE;
        updateUi();
    }

    /**
     * Most changes are re-read from the camera rather than taken from value. Movie format is
     * re-read only in record mode, and photo size only in a capture mode. Focus method is the
     * exception: value 0 maps to "MF" and anything else to "AF". ISO and Wi-Fi are re-read in any
     * mode.
     */
    @Override
    public void OnCameraConfigChanged(int configID, int value) {
        if (BleUtil.isRecordMode(mMode) && (configID == CameraConfig.CAMERA_CONFIG_MOVIE_FORMAT)) {
            mBleController.cmdA9GetConfig(CameraConfig.CAMERA_CONFIG_MOVIE_FORMAT, new BleController.BleRequestListener() {
                @Override
                public void OnBleRequestFinish(int resId, int statusCode, Object respond) {
                    if (resId == 0 && statusCode == 0 && respond != null) {
                        byte[] bleDeviceData = (byte[]) respond;
                        CameraConfig conf = BleUtil.helpParseBleConfigData(CameraConfig.CAMERA_CONFIG_MOVIE_FORMAT, bleDeviceData);
                        if (conf != null) {
                            mMovieFormat = formatLocalMovieFmt(conf.mCurrentValue);
                            updateUi();
                            return;
                        }
                    }
                    Log.d(TAG, "failed to get movie format");
                }
            });
        }

        if (BleUtil.isCaptureMode(mMode)) {

            if (configID == CameraConfig.CAMERA_CONFIG_PHOTO_SIZE) {
                mBleController.cmdA9GetConfig(CameraConfig.CAMERA_CONFIG_PHOTO_SIZE, new BleController.BleRequestListener() {
                    @Override
                    public void OnBleRequestFinish(int resId, int statusCode, Object respond) {
                        if (resId == 0 && statusCode == 0 && respond != null) {
                            byte[] bleDeviceData = (byte[]) respond;
                            CameraConfig conf = BleUtil.helpParseBleConfigData(CameraConfig.CAMERA_CONFIG_PHOTO_SIZE, bleDeviceData);
                            if (conf != null) {
                                mPhotoSize = conf.mCurrentValue;
                                updateUi();
                                return;
                            }
                        }
                        Log.i(TAG, "failed to get PhotoSize");
                    }
                });
            }

            if (configID == CameraConfig.CAMERA_CONFIG_FOCUS_METHOD) {
                mCaptureFocusMethod = value == 0 ? "MF" : "AF";
            }
        }

        if (configID == CameraConfig.CAMERA_CONFIG_ISO) {

            mBleController.cmdA9GetConfig(CameraConfig.CAMERA_CONFIG_ISO, new BleController.BleRequestListener() {
                @Override
                public void OnBleRequestFinish(int resId, int statusCode, Object respond) {
                    if (resId == 0 && statusCode == 0 && respond != null) {
                        byte[] bleDeviceData = (byte[]) respond;
                        CameraConfig conf = BleUtil.helpParseBleConfigData(CameraConfig.CAMERA_CONFIG_ISO, bleDeviceData);
                        if (conf != null) {
                            mIso = "ISO" + conf.mCurrentValue;
                            updateUi();
                            return;
                        } else {
                            mIso = null;
                        }
                    }
                    Log.i(TAG, "failed to get iso");
                }
            });
        } else if (configID == CameraConfig.CAMERA_CONFIG_WIFI_ONOFF) {

            mBleController.cmdA9GetWifi(new BleController.BleRequestListener() {
                @Override
                public void OnBleRequestFinish(int resId, int statusCode, Object respond) {
                    if (resId == 0 && statusCode == 0 && respond != null) {
                        int on = (Integer) respond;
                        mCameraWifiOn = (on > 0);
                        updateUi();
                    } else {
                        Log.e(TAG, "get card failed");
                    }
                }
            });
        }
    }

    /**
     * Null or empty input becomes the localized unknown text. "WVGA", compared case-insensitively,
     * becomes its localized label. Any other value is returned unchanged.
     */
    private String formatLocalMovieFmt(String eagleMovieFmt) {
        if (eagleMovieFmt == null || eagleMovieFmt.equals("")) {
            eagleMovieFmt = getString(R.string.common_unknwon);
        } else if (eagleMovieFmt.equalsIgnoreCase("WVGA")) {
            eagleMovieFmt = getString(R.string.eagle_config_movie_format_wvga_p30);
        }
        return eagleMovieFmt;
    }

    /**
     * The event does not carry a mode, so the recording variant comes from mRecordTimeLapse. A
     * stop also resets the timing text.
     */
    @Override
    public void OnCameraRecordStarted(boolean started) {
        if (mRecordTimeLapse) {
            mMode = BleController.BLE_CAMERA_MODE_APP_VIDEO_TIMELAPSE;
        } else {
            mMode = BleController.BLE_CAMERA_MODE_MOVIE_RECORD;
        }
        mStatus = started ? BleController.BLE_CAMERA_STATUS_RECORDING : BleController.BLE_CAMERA_STATUS_REC_MODE;
        if (!started) {
            mRecordTiming = CameraHelper.formatRecordingTiming(null);
        }
        updateUi();
    }

    @Override
    public void OnCameraPlaybackStarted(boolean started) {
        // Any playback event forces playback mode. A stop also clears the playback timing.
        mMode = BleController.BLE_CAMERA_MODE_PLAYBACK;
        mStatus = started ? BleController.BLE_CAMERA_STATUS_PLAYING : BleController.BLE_CAMERA_STATUS_PB_MODE;
        if (!started) {
            mPlaybackTiming= CameraHelper.formatRecordingTiming(null);
        }
        updateUi();
    }

    @Override
    public void OnCameraPlaybackPaused(boolean paused) {
        mMode = BleController.BLE_CAMERA_MODE_PLAYBACK;
        // Pausing and resuming only flip between the paused and playing statuses.
        mStatus = paused ? BleController.BLE_CAMERA_STATUS_PB_PAUSED : BleController.BLE_CAMERA_STATUS_PLAYING;
        updateUi();
    }

    /**
     * The default onBackPressed finishes the activity, which runs the overridden finish below
     * before AppActiveUtils is told about the back key.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppActiveUtils.onBackKeyPress(TAG);
    }

    /**
     * Every exit path passes through here: failed verification, alert OK buttons and the back key.
     * AppActiveUtils is told before the activity actually finishes.
     */
    @Override
    public void finish() {
        AppActiveUtils.finish(TAG);
        super.finish();
    }

    /**
     * Ignored here, but BleEventListener requires it.
     */
    @Override
    public void OnCameraAppReady(boolean appReady) {
    }
}
