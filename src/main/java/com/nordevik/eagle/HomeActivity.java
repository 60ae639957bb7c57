/*
 * Runs the app's home screen, whose control and gallery buttons lead into the camera screens once
 * a camera is reachable over Wi-Fi or Bluetooth LE. onCreate builds the views and fetches the
 * shared camera, BLE, upgrade and push singletons. Each onResume clears the connection flags,
 * installs the push listener and BLE receiver, and asks the camera for its info. That answer
 * decides between offering a firmware upload and showing push or download prompts. Every path ends
 * in refreshUI. A pause flag, set in onPause, stops late callbacks from opening dialogs or
 * screens, and a single shared slot holds whichever alert dialog is showing.
 */
package com.nordevik.eagle;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.jpush.android.api.InstrumentedActivity;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.nordevik.ant.AntWrapper;
import com.nordevik.ble.BleControlActivity;
import com.nordevik.ble.BleController;
import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.custom.CustomProgressDialog;
import com.nordevik.eagle.gallery.GalleryActivity;
import com.nordevik.eagle.gallery.local.NativeGalleryActivity;
import com.nordevik.eaglecontroller.CameraController;
import com.nordevik.eaglecontroller.CameraHelper;
import com.nordevik.eaglecontroller.CameraInfo;
import com.nordevik.eaglecontroller.TestEagleCtrollerActivity;
import com.nordevik.httplib.HttpError;
import com.nordevik.httplib.TestActivity;
import com.nordevik.jpush.JPushReceiveAction;
import com.nordevik.jpush.JPushReceiver;
import com.nordevik.upgrade.CameraFirmware;
import com.nordevik.upgrade.UpgradeManager;
import com.nordevik.utils.FileUtils;
import com.nordevik.utils.NetworkUtils;
import com.nordevik.utils.Utils;
import com.nordevik.widget.HelpPageMapping;
import com.iv.ant.AntAgent;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class HomeActivity extends InstrumentedActivity {
    // utility
    private static final String TAG = "HomeActivity";

    /**
     * Set by GATT broadcasts or seeded from BleController on resume; cleared on every resume
     * before being re-derived.
     */
    private boolean mIsBlueToothOK;
    /**
     * True only after a successful getInfo in checkWiFiConnect (error 0, status 200, non-null
     * data); reset to false on each resume.
     */
    private boolean mIsWifiOK;

    /**
     * The one alert dialog on screen; each show method dismisses the previous one before replacing
     * it, and onPause dismisses it.
     */
    private AlertDialog mAlertDialog;

    /**
     * Created lazily on the first upload and then reused, so its cancel button and listener are
     * set up once.
     */
    private CustomProgressDialog mProgressDialog;

    //control camera
    private int mStatusCameraMode;


    private Typeface mTypefaceLight;
    private Typeface mTypefaceThin;
    private Typeface mTypeface;

    /**
     * While true, refreshUI disables both buttons so a second tap cannot start another getInfo
     * probe.
     */
    private boolean mIsNetworkingRequesting;


    private CameraController mCameraController;

    private EagleSharedReference mReference;

    private BleController mBleController;

    // upgrade
    private UpgradeManager mUpgradeManager;

    /**
     * Filled by a successful getInfo; the upload dialogs and callbacks read its model, so they
     * only run after Wi-Fi was confirmed.
     */
    private CameraInfo mCurrentConnectCameraInfo;

    /**
     * True only from onCreate until the first pause, letting checkDownloadAndShowJPush run a
     * download check on the very first resume.
     */
    private boolean mIsFirstLaunch;
    /**
     * Guards navigation and dialogs against callbacks that arrive after onPause.
     */
    private boolean mActivityPause;

    private JPushReceiveAction mReceiveAction;

    /**
     * Bottom padding of the control button as laid out, restored after each background swap in
     * refreshUI.
     */
    private int mSaveTextviewBottomPadding;

    private TextView mBtnControl;
    private TextView mBtnGallery;

    private Button mTestHttpRequest;
    private Button mTestEagleCameraController;
    
    public static final int TYPE_HAVE_SET_BUTTON = 0;
    public static final int TYPE_HAVE_DOWNLOAD_BUTTON = 1;

    /**
     * Format string with one integer placeholder for the upload percentage, read once in onCreate.
     */
    private String mUploadProgressStrPrefix;

    /**
     * Forwards upgrade push messages to the shared push action; installed only between onResume
     * and onPause.
     */
    private JPushReceiver.ReceivePushListener mPushListener = new JPushReceiver.ReceivePushListener() {
        @Override
        public void onReceiveUpgradeMsg(int closeNameId) {
            mReceiveAction.showJPushDialog(closeNameId);
        }
    };

    /**
     * Tracks BLE GATT connect and disconnect events while the activity is in front.
     */
    private final BroadcastReceiver mBleBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arriving once the pause flag is set change nothing.
            if (mActivityPause)
                return;
            final String action = intent.getAction();
            // update ui;
            if ("BLE.ACTION_GATT_CONNECTED".equals(action)) {
                Log.d(TAG, "Broadcast ACTION_GATT_CONNECTED");
                mIsBlueToothOK = true;

            } else if ("BLE.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.d(TAG, "Broadcast ACTION_GATT_DISCONNECTED");
                mIsBlueToothOK = false;
            }
            refreshUI();
        }
    };

    /**
     * Drives the upload progress dialog from UpgradeManager events and records the result per
     * camera model.
     */
    private UpgradeManager.UploadListener mUploadListener = new UpgradeManager.UploadListener() {

        @Override
        public void onUploadStart(String binVersion) {
            // Does nothing while paused, so mProgressDialog can still be null here if no upload
            // has run before; hence the check below.
            showUploadingProgressDialog(R.string.upgrade_upload_title, R.string.upgrade_upload_msg, binVersion);
            if (mProgressDialog == null) {
                return;
            }
            // Compares firmware versions through CameraFirmware: bins ranked below "0.5" get their
            // cancel button disabled for the whole upload, later ones keep it.
            int version = CameraFirmware.getVersion(binVersion);
            int v05 = CameraFirmware.getVersion("0.5");
            if (version < v05) {
                mProgressDialog.setButtonEnable(DialogInterface.BUTTON_POSITIVE, false);
            } else {
                mProgressDialog.setButtonEnable(DialogInterface.BUTTON_POSITIVE, true);
            }
        }

        @Override
        public void onUploadFinish(int megType) {
            // Re-enabling the button before dismissing matters because the same dialog instance is
            // shown again for the next upload.
            if (mProgressDialog != null) {
                mProgressDialog.setButtonEnable(DialogInterface.BUTTON_POSITIVE, true);
                mProgressDialog.dismiss();
            }
            // show dialog;
            if (megType == UpgradeManager.UPLOAD_SUCCESS) {
                showCameraUpgradeDialog();
                mUpgradeManager.updateModelsStatusUploaded(mCurrentConnectCameraInfo.model, true);

            }
        }

        @Override
        public void onUpdateUploadProgress(Long... values) {
            Long progress = values[0];
            Long usedSize = values[1];
            Long totalSize = values[2];
            int intProgress = progress.intValue();
            if (mProgressDialog != null) {
                mProgressDialog.setMessage(String.format(Locale.getDefault(), mUploadProgressStrPrefix, intProgress)
                        + "%  " + Utils.formatDownloadProgress(usedSize, totalSize));
                // At 100 percent the text switches to the verifying message and cancel is disabled
                // until onUploadFinish re-enables it.
                if (intProgress >= 100) {
                    mProgressDialog.setMessage(getString(R.string.upload_finish_verifing));
                    mProgressDialog.setButtonEnable(DialogInterface.BUTTON_POSITIVE, false);
                }
            }
        }
    };

    @Override
    protected void onPause() {
        // Stops BLE events and push callbacks and marks the screen paused. Setting mIsFirstLaunch
        // false limits later download checks to the home/menu-key case.
        AntAgent.onPause(this);
        super.onPause();
        mActivityPause = true;
        mIsFirstLaunch = false;
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }

        AppActiveUtils.onActivityPause(TAG);
        mReceiveAction.setActivityPauseValue(true);
        // Installed again in onResume.
        JPushReceiver.setReceivePushListener(null);

        // Pairs with the registration in onResume; the platform expects each unregister to match a
        // prior register.
        unregisterReceiver(mBleBroadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Rebuilds connection state from scratch. BLE is read from the controller right away,
        // while Wi-Fi is decided only when checkWiFiConnect's request returns. Until then
        // refreshUI shows the BLE or disconnected state.
        super.onResume();
        AntAgent.onResume(this);
        AntWrapper.notifyDeviceEvent(this);
        AntWrapper.notifyAppEvent(this);
        mActivityPause = false;
        mIsWifiOK = false;

        mIsBlueToothOK = false;
        mIsNetworkingRequesting = false;

        JPushReceiver.setReceivePushListener(mPushListener);

        if (mBleController.isConnectedAndVerified()) {
            mIsBlueToothOK = true;
        }
        checkWiFiConnect();
        AppActiveUtils.onActivityResume(TAG);
        JPushReceiveAction.getInstance(this).setActivityPauseValue(false);

        registerReceiver(mBleBroadcastReceiver, getBleBroadcastIntentFilter());

        refreshUI();
    }

    /**
     * Limits the receiver to the two GATT actions it handles.
     */
    private static IntentFilter getBleBroadcastIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BLE.ACTION_GATT_CONNECTED");
        intentFilter.addAction("BLE.ACTION_GATT_DISCONNECTED");
        return intentFilter;
    }

    /**
     * Inflates the layout, loads the three asset fonts and wires the control, gallery and two
     * extra buttons to their handlers.
     */
    private void setupUI() {
        setContentView(R.layout.activity_home);
        mTypefaceLight = Typeface.createFromAsset(getAssets(), "fonts/helveticaneueltstd-lt.otf");
        mTypeface = Typeface.createFromAsset(getAssets(), "fonts/Helvetica.ttf");
        mTypefaceThin = Typeface.createFromAsset(getAssets(), "fonts/helvetica-35-thin.ttf");

        //------setup main title-----
        TextView tvMainTitle = (TextView) findViewById(R.id.homeTVMainTitle);
        tvMainTitle.setTypeface(mTypefaceLight);

        //------setup control textview-----
        mBtnControl = (TextView) findViewById(R.id.homeBtnControl);
        mBtnControl.setTypeface(mTypeface);
        mBtnControl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doControlBtnOnClick();
            }
        });

        // Captured once here, before any background change, so refreshUI can restore it.
        mSaveTextviewBottomPadding = mBtnControl.getPaddingBottom();
        //------setup gallery textview------
        mBtnGallery = (TextView) findViewById(R.id.homeBtngGallery);
        mBtnGallery.setTypeface(mTypeface);
        mBtnGallery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doGalleryBtnOnClick();
            }
        });

        mTestHttpRequest = (Button) findViewById(R.id.testHttpRequestQueue);
        mTestHttpRequest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startTestHttpRequestQueueActiviti();
            }
        });

        mTestEagleCameraController = (Button) findViewById(R.id.testEagleCameraController);
        mTestEagleCameraController.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startTestEagleCameraControllerActivity();
            }
        });
    }

    /**
     * setDefaultFont runs before setupUI so that views inflated by setContentView can pick up the
     * replaced default typeface.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // for disable the icon 'APP' display.
        ActionBar actionBar = getActionBar();
        // Hides the action bar's home icon.
        actionBar.setDisplayShowHomeEnabled(false);
        setDefaultFont();
        setupUI();
        mIsFirstLaunch = true;

        mReceiveAction = JPushReceiveAction.getInstance(this);
        mUpgradeManager = UpgradeManager.getInstance(this);
        // Upgrade, camera, BLE and preference singletons must exist before onResume, which uses
        // the camera and BLE controllers straight away.
        mUpgradeManager.checkAssetsFirmware();
        mCameraController = CameraController.getSharedCameraController();
        mUploadProgressStrPrefix = getResources().getString(R.string.uploading_dialog_msg);
        mBleController = BleController.getSharedInstance();
        mReference = EagleSharedReference.getSharedReference(this);

        JPushInterface.init(getApplicationContext());
        initStorage();

        // Needs mReference, so it must come after getSharedReference above.
        setJPushDefault();
    }

    /**
     * Chooses the media folder from preferences: when the default-storage flag is true it uses the
     * fixed "Zcamera" folder with true, otherwise the stored folder path with false.
     */
    private void initStorage() {

        boolean defaultStorage = mReference.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_DEFAULT_STORAGE);
        if (defaultStorage) {
            FileUtils.setStorageFolder("Zcamera", true);
        } else {
            FileUtils.setStorageFolder(
                    mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_OTHER_STORAGE_FOLDER), false);
        }
    }

    /**
     * Public static with a Context constructor, as the platform requires for action providers
     * created from menu XML; the button opens the local gallery.
     */
    public static class NativeGalleryActionProvider extends ActionProvider {
        private final Context mContext;

        public NativeGalleryActionProvider(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public View onCreateActionView() {
            View view = LayoutInflater.from(mContext).inflate(R.layout.native_gallery_action_provider, null);
            ImageButton ib = (ImageButton) view.findViewById(R.id.native_gallery_menu_button);
            ib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent(mContext, NativeGalleryActivity.class);
                    AppActiveUtils.startActivity(mContext, intent);
                }
            });
            return view;
        }

        /**
         * Reports the default action as handled; the real work happens in the inflated button's
         * click listener.
         */
        @Override
        public boolean onPerformDefaultAction() {
            return true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu resource declares which action providers fill the action bar.
        getMenuInflater().inflate(R.menu.settings_action_provider, menu);
        return true;
    }

    /**
     * Action-bar button that opens the app settings screen, as opposed to the camera settings
     * opened by the activity's own startSettingActivity.
     */
    public static class SettingsActionProvider extends ActionProvider {
        private final Context mContext;

        public SettingsActionProvider(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public View onCreateActionView() {
            View view = LayoutInflater.from(mContext).inflate(R.layout.settings_action_provider, null);
            ImageButton ib = (ImageButton) view.findViewById(R.id.menu_button);
            ib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSettingActivity();

                }
            });

            return view;
        }

        private void startSettingActivity() {
            final Intent intent = new Intent(mContext, SettingActivity.class);
            AppActiveUtils.startActivity(mContext, intent);
        }

        @Override
        public boolean onPerformDefaultAction() {
            return true;
        }

    }

    private void startTestHttpRequestQueueActiviti() {
        // Ignores taps that land after the screen paused.
        if (mActivityPause)
            return;
        Intent i = new Intent(HomeActivity.this, TestActivity.class);
        startActivity(i);
    }

    private void startTestEagleCameraControllerActivity() {
        if (mActivityPause)
            return;
        /*- test code */
        Intent i = new Intent(HomeActivity.this, TestEagleCtrollerActivity.class); 
        startActivity(i);
    }

    /**
     * Opens the camera control screen; skipped when paused so a late getInfo callback cannot start
     * it.
     */
    private void startMainControlActivity() {
        if (mActivityPause)
            return;
        final Intent intent = new Intent(this, ControlActivity.class);
        AppActiveUtils.startActivity(this, intent);
    }

    private void startSettingActivity() {
        final Intent intent = new Intent(this, CameraSettingActivity.class);
        AppActiveUtils.startActivity(this, intent);
    }

    private void startBlueToothActivity() {
        final Intent intent = new Intent(this, BleControlActivity.class);
        AppActiveUtils.startActivity(this, intent);
    }

    /**
     * Passes whether the last probed mode is a capture mode, under the string key the gallery
     * reads.
     */
    private void startGalleryActivity() {
        if (mActivityPause)
            return;
        final Intent intent = new Intent(this, GalleryActivity.class);
        boolean bStillMode = CameraHelper.isCaptureMode(mStatusCameraMode);
        intent.putExtra("intent.key.z.camera.mode.still.boolean", bStillMode);
        AppActiveUtils.startActivity(this, intent);
    }

    /**
     * Probes the camera over Wi-Fi. On success it records the camera info, reports the firmware to
     * AntWrapper and checks for a pending upload. On any failure it falls back to push and
     * download checks. Both branches refresh the buttons.
     */
    private void checkWiFiConnect() {
        mCameraController.getInfo(new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    mIsWifiOK = true;
                    mCurrentConnectCameraInfo = (CameraInfo) data;
                    // notify ant firmware version;
                    AntWrapper.notifyEagleFirmwareEvent(HomeActivity.this, mCurrentConnectCameraInfo);
                    checkUpload();
                } else {
                    // wifi connected is error, then detect JPush and check new
                    // version.
                    mIsWifiOK = false;
                    checkDownloadAndShowJPush();
                }
                refreshUI();
            }
        });
    }

    /**
     * Priority order: a pending probe disables both buttons, then Wi-Fi, then BLE, then the
     * disconnected look. For example, with no Wi-Fi, no BLE and a BLE reconnect in progress, both
     * buttons are disabled on the disconnected background.
     */
    private void refreshUI() {
        if (mIsNetworkingRequesting) {
            mBtnControl.setEnabled(false);
            mBtnGallery.setEnabled(false);
        } else if (mIsWifiOK) {
            mBtnControl.setBackgroundResource(R.drawable.home_wifi_state_list);
            mBtnControl.setEnabled(true);
            mBtnGallery.setEnabled(true);
        } else if (mIsBlueToothOK || mBleController.isConnectedAndVerified()) {
            mBtnControl.setBackgroundResource(R.drawable.home_ble_state_list);
            mBtnControl.setEnabled(true);
            mBtnGallery.setEnabled(true);
        } else {
            mBtnControl.setBackgroundResource(R.drawable.home_disconnect_state_list);
            if(mBleController.isReconnecting()){
                mBtnControl.setEnabled(false);
                mBtnGallery.setEnabled(false);
            }else{
                mBtnControl.setEnabled(true);
                mBtnGallery.setEnabled(true);
            }
        }

        // Replacing a view's background can reset its padding, so the saved bottom padding is
        // applied again after every state change.
        mBtnControl.setPadding(0, 0, 0, mSaveTextviewBottomPadding);
    }

    /**
     * Registers the model, then returns early if no upload is needed or the model is already
     * marked uploaded or declined. Otherwise it asks the camera about its card, and only a result
     * of 0 opens the upload prompt. Errors or other values do nothing.
     */
    private void checkUpload() {
        mUpgradeManager.addNewModelStatus(mCurrentConnectCameraInfo.model);
        if (mUpgradeManager.needUpload(mCurrentConnectCameraInfo)) {
            if (mUpgradeManager.getUploadedStatus(mCurrentConnectCameraInfo.model)) {
                return;
            }

            mCameraController.isCardPresent(new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int error, int statusCode, Object data) {
                    if (error == 0 && statusCode == 200 && data != null) {
                        int card = (Integer) data;
                        if (card == 0) {
                            showUploadDialog();
                        }
                    }
                }

            });

        }
    }

    /**
     * When upgrade notifications are turned off, it shows the push dialog for the current network
     * type and skips the download check. Otherwise it checks downloads silently, and only on first
     * launch or after the home/menu-key flag.
     */
    private void checkDownloadAndShowJPush() {
        if (!mUpgradeManager.getUpgradeNotificationOpenStatus()) {
            int currentAPNType = NetworkUtils.getNetWorkStateCode(this);
            mReceiveAction.showJPushDialog(currentAPNType);
            return;
        }
        if (mIsFirstLaunch || AppActiveUtils.getIsPressHomeOrMenuKeyValue()) {
            mUpgradeManager.checkDownloadNoTip();
        }
    }

    /**
     * Registers up to three push tags: the language, the language plus "_v" and the app version
     * with dots turned into underscores (version 1.2.3 gives "_v1_2_3"), and the language joined
     * to a stored tag. filterValidTags drops any the push service would reject.
     */
    private void setJPushDefault() {
        Set<String> tagSet = new HashSet<String>();

        String language = getString(R.string.jpush_language_tag);

        PackageManager pkgManager = this.getPackageManager();
        PackageInfo packageInfo = null;
        try {

            packageInfo = pkgManager.getPackageInfo(this.getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        tagSet.add(language);
        tagSet.add(language + "_v" + packageInfo.versionName.replace(".", "_"));

        String jpushTag = mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_JPUSH_TAG);

        tagSet.add(language + jpushTag);

        JPushInterface.setTags(getApplicationContext(), JPushInterface.filterValidTags(tagSet), new TagAliasCallback() {

            @Override
            public void gotResult(int arg0, String arg1, Set<String> arg2) {
                Log.i(TAG, "JPush>>>" + "arg0>>" + arg0 + " arg1>>" + arg1 + " arg2>>" + arg2.toString());
                // A result code of 0 means the tags were accepted.
                if (arg0 == 0) {
                    Log.d(TAG, "JPush Set Tag OK");
                } else {
                    Log.d(TAG, "JPush Set Tag Error");
                }
            }
        });
    }

    /**
     * Asks before uploading firmware. Confirm starts the upload with mUploadListener. Cancel marks
     * the model as uploaded, so checkUpload stops asking for this model.
     */
    private void showUploadDialog() {
        if (mActivityPause) {
            return;
        }

        // Both dialog slots are cleared first so only this prompt stays on screen.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        CustomDialogBuilder builder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.upgrade_upload_title);
        builder.setMessage(R.string.upgrade_upload_sure_msg);
        mAlertDialog = builder.setPositiveButton(R.string.dialog_confirm_upgrade, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mUpgradeManager.checkUpload(mCurrentConnectCameraInfo, mUploadListener);
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.dialog_confirm_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mUpgradeManager.updateModelsStatusUploaded(mCurrentConnectCameraInfo.model, true);
                dialog.dismiss();
            }
        }).setCancelable(false).show();
    }

    /**
     * Shows a pushed title and text with a single OK button, replacing any progress or alert
     * dialog.
     */
    private void showPushNewsDialog(String title, String text) {
        if (mActivityPause) {
            return;
        }
        
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }

        CustomDialogBuilder builder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
        builder.setTitle(title);
        builder.setMessage(text);
        mAlertDialog = builder.setPositiveButton(R.string.dialog_confirm_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(false).show();
    }

    /**
     * Tells the user the firmware has been transferred, after a successful upload; not cancelable,
     * so OK must be pressed.
     */
    private void showCameraUpgradeDialog() {
        if (mActivityPause) {
            return;
        }

        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        CustomDialogBuilder builder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.upgrade_camera_dialog_title);
        builder.setMessage(R.string.upgrade_camera_dialog_msg);
        mAlertDialog = builder.setPositiveButton(R.string.dialog_confirm_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(false).show();
    }

    /**
     * Cancels all outstanding camera requests before showing the error. Any non-zero error uses
     * HttpError's message. With error 0, status 409 gives the camera-occupied text and any other
     * status the generic failure text. OK closes the activity.
     */
    private void AlertErrorDialog(int error, int statusCode) {
        if (mActivityPause)
            return;
        mCameraController.cancelAllRequest();
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }

        if (error != 0) {
            Log.d(TAG, "alert error>>" + HttpError.getMsg(error));
        }
        CustomDialogBuilder builder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.home_alert_title_error);

        if (error != 0) {
            if (error == 2) {
                builder.setMessage(HttpError.getMsgResId(error));
            } else {
                builder.setMessage(HttpError.getMsgResId(error));
            }
        } else {
            if (statusCode == 409) {
                builder.setMessage(R.string.dialog_msg_camera_is_occupied);
            } else {
                builder.setMessage(R.string.home_alert_msg_request_failed);
            }
        }

        mAlertDialog = builder.setPositiveButton(getString(R.string.dialog_confirm_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HomeActivity.this.finish();
            }
        }).setCancelable(false).show();
    }

    /**
     * Setup hint after a failed gallery probe, using the layout's own text in the thin font; the
     * help button opens the Wi-Fi help pages.
     */
    private void AlertGallerySetupDialog() {
        if (mActivityPause)
            return;
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }

        TextView tv = (TextView) getLayoutInflater().inflate(R.layout.textview_app_setup, null);
        tv.setTypeface(mTypefaceThin);

        CustomDialogBuilder builder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.home_alert_eagle_app_setup);
        builder.setView(tv);

        mAlertDialog = builder.setPositiveButton(getString(R.string.dialog_confirm_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HomeActivity.this.mAlertDialog.dismiss();
            }
        }).setNegativeButton(getString(R.string.act_label_help_activity), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HomeActivity.this.mAlertDialog.dismiss();
                startHelpViewPagerActivity(HelpPageMapping.PAGES_WIFI_HELP);
            }
        }).setCancelable(true).show();
    }

    /**
     * Same dialog as the gallery hint, but its text is replaced with the control-setup message.
     */
    private void AlertControlSetupDialog() {
        if (mActivityPause)
            return;
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }

        TextView tv = (TextView) getLayoutInflater().inflate(R.layout.textview_app_setup, null);
        tv.setTypeface(mTypefaceThin);
        tv.setText(R.string.home_alert_control_setup_msg);
        CustomDialogBuilder qbuilder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
        qbuilder.setTitle(R.string.home_alert_eagle_app_setup);
        qbuilder.setView(tv);
        mAlertDialog = qbuilder.setPositiveButton(getString(R.string.dialog_confirm_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HomeActivity.this.mAlertDialog.dismiss();
            }
        }).setNegativeButton(getString(R.string.act_label_help_activity), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HomeActivity.this.mAlertDialog.dismiss();
                startHelpViewPagerActivity(HelpPageMapping.PAGES_WIFI_HELP);
            }
        }).setCancelable(true).show();
    }

    /**
     * Uses a known Wi-Fi or BLE link directly. With neither, it disables the buttons and probes
     * the camera, opening control on success. On failure it shows the setup hint and re-enables
     * the buttons. After success, the buttons come back through onResume's refreshUI when the user
     * returns.
     */
    public void doControlBtnOnClick() {
        if (mIsWifiOK) {
            startMainControlActivity();
        } else if (mIsBlueToothOK) {
            startBlueToothActivity();
        } else {
            mIsNetworkingRequesting = true;
            refreshUI();
            mCameraController.getInfo(new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int error, int statusCode, Object data) {
                    // Cleared first so the refreshUI on the failure path enables the buttons
                    // again.
                    mIsNetworkingRequesting = false;
                    if (error == 0 && statusCode == 200) {
                        startMainControlActivity();
                    } else {
                        AlertControlSetupDialog();
                        refreshUI();
                    }
                }
            });
        }
    }

    /**
     * Always probes the camera first, even when a link is known, then reads its mode with a 1000
     * argument. A failed mode read falls back to kCameraModeRecIdle so the gallery still opens. A
     * failed probe shows the setup hint instead.
     */
    public void doGalleryBtnOnClick() {
        mIsNetworkingRequesting = true;
        refreshUI();
        mCameraController.getInfo(new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200) {
                    mCameraController.getMode(1000, new CameraController.CameraRequestListener() {

                        @Override
                        public void OnRequestFinish(int error, int statusCode, Object data) {
                            if (error == 0 && statusCode == 200) {
                                String mode = (String) data;
                                mStatusCameraMode = CameraHelper.toStdCameraMode(mode);
                            } else {
                                mStatusCameraMode = CameraHelper.kCameraModeRecIdle;
                            }

                            startGalleryActivity();
                        }
                    });

                } else {
                    // all errors show the setup alert dialog
                    AlertGallerySetupDialog();
                    refreshUI();
                }
            }
        });

    }

    /**
     * Swaps the platform's DEFAULT and MONOSPACE typefaces for the bundled Helvetica through
     * reflection, so views without an explicit font use it. Any failure is only logged, and the
     * system fonts stay.
     */
    private void setDefaultFont() {
        try {
            final Typeface tface = Typeface.createFromAsset(getAssets(), "fonts/Helvetica.ttf");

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
     * Passes the page list to the help pager under the "pages" extra.
     */
    private void startHelpViewPagerActivity(String[] pages) {
        final Intent intent = new Intent(this, HelpViewPagerActivity.class);
        intent.putExtra("pages", pages);
        AppActiveUtils.startActivity(this, intent);
    }

    /**
     * Does nothing while paused. Otherwise it dismisses any alert and builds the reusable progress
     * dialog on first use. Its only button, the positive one labelled cancel, stops the upload
     * task and marks the model as uploaded so no new prompt appears. Title and message are set
     * again on every call.
     */
    private void showUploadingProgressDialog(int titleId, int messageId, String binVersion) {
        if (mActivityPause) {
            return;
        }

        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        if (mProgressDialog == null) {
            mProgressDialog = new CustomProgressDialog(this, R.style.AlertDialogCustom);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_confirm_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mUpgradeManager.cancelUploadAsyncTask();
                            mUpgradeManager.updateModelsStatusUploaded(mCurrentConnectCameraInfo.model, true);
                            dialog.dismiss();
                        }
                    });
        }

        mProgressDialog.setTitle(titleId);
        mProgressDialog.setMessage(messageId);
        mProgressDialog.show();
    }

}
