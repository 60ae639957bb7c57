/*
 * Drives a settings screen that shows the Bluetooth LE camera link, the current Wi-Fi network, the
 * app version and the firmware-upgrade download options, and opens the related sub-screens.
 * onResume loads the upgrade flags and model status from UpgradeManager, registers one broadcast
 * receiver, starts a camera info request and redraws. onPause undoes that: it dismisses open
 * dialogs, unregisters the receiver and raises mActivityPause, which stops dialogs and broadcast
 * handling while the screen is hidden. The fields are the shared state, and refreshUi is the one
 * method that copies them into the views after every resume, broadcast, click or dialog action.
 */
package com.nordevik.eagle;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.nordevik.ble.BleControlActivity;
import com.nordevik.ble.BleController;
import com.nordevik.ble.BleListActivity;
import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.custom.CustomProgressDialog;
import com.nordevik.eaglecontroller.CameraController;
import com.nordevik.eaglecontroller.CameraInfo;
import com.nordevik.httplib.HttpError;
import com.nordevik.jpush.JPushReceiveAction;
import com.nordevik.jpush.JPushReceiver;
import com.nordevik.upgrade.UpgradeManager;
import com.nordevik.utils.NetworkUtils;
import com.nordevik.wifi.WifiAccessPoint;
import com.nordevik.wifi.WifiActivity;
import com.iv.ant.AntAgent;

import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SettingActivity extends Activity {

	private final static String TAG = "SettingActivity";

	private BleController mBleController; 
	private CameraController mCameraController;
	/**
	 * Set only when the camera info request succeeds and cleared again before each new request, so
	 * startFeedback treats a non-null value as a live camera reply.
	 */
	private CameraInfo mCurrentConnectedCameraInfo;
	
	private View mBtnBleCamera ;

	private RelativeLayout mBtnRemoteControl ;

	private TextView mTvWifi ;
	private View mWifiContainer ;

	private TextView mTvRemoteControlState ;
	private TextView mTvBleCameraName ;
	private TextView mTvAppVersion ;
	
	private View mHelpContainer ;
	private View mContentsContainer ;
	private View mAboutContainer ;
	private View mModelsContainer;
	
	private AlertDialog mAlertDialog ;
	/**
	 * Set in onPause and cleared in onResume; dialogs and broadcast handling check it so nothing
	 * is shown or redrawn while the screen is hidden.
	 */
	private boolean mActivityPause ;
	private Context mContext ;
	private JPushReceiveAction mReceiveAction;

	private boolean mAutoDownStatus;
	private boolean mUseCellularStatus;
	private boolean mDownloadState;
	
	/**
	 * Stays null until a Wi-Fi network state broadcast arrives; TextView.setText(null) then shows
	 * an empty label.
	 */
	private String mCurrentNetworkSSID ;
	private String mLastCheckDate;

	private UpgradeManager mUpgradeManager;
	private EagleSharedReference mShareReference;
	private String mAutoSubtitle;
	private String mModelStatusStr;
	/**
	 * Raised when the Wi-Fi picker is opened, so the next onResume cancels pending camera requests
	 * and asks for camera info again.
	 */
	private boolean mWifiNetwokReset ;
	private TextView mAutoDownSubtitleTv;
	private Switch mAutoDownSwitch ;
	private Switch mCellularSwitch ;

	private WifiInfo mLastInfo ;
	private WifiManager mWifiManager ;
	private CustomProgressDialog mProgressDialog;
	
	public static final String CHANGE_CELLULAR_SWITCH_CAN_DOWNLOAD = "download";
	public static final int DIALOG_SHOW_DELAYED_TIME = 500;

	/**
	 * Raised when the user confirms "forget device" so the disconnect broadcast that follows shows
	 * no failure toast; cleared on resume and after each disconnect.
	 */
	private boolean mUserRequestForget;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		AppActiveUtils.onBackKeyPress(TAG);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false); //去掉action bar icon
		
		mUpgradeManager = UpgradeManager.getInstance(this);
		mReceiveAction = JPushReceiveAction.getInstance(this);

		mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		mCameraController = CameraController.getSharedCameraController();
		mBleController=BleController.getSharedInstance();
		mShareReference = EagleSharedReference.getSharedReference(this);
		
		//自动下载副标题,后面接最近一次检查升级的时间
		mAutoSubtitle = getString(R.string.setting_update_auto_down_subtitle);
		// Needs mAutoSubtitle and the controllers set above, since the listeners wired here use
		// them.
		setupUi();
	}

	private void setupUi() {
		setContentView(R.layout.activity_setting);

		mBtnBleCamera = findViewById(R.id.setCameraContainer) ;
		mTvBleCameraName = (TextView) findViewById(R.id.setCameraName);
		mBtnBleCamera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Redraws first so the labels match the controller state that the branches below
				// read.
				refreshUi();
		
				if (mBleController.isReconnecting())  {
					Toast.makeText(SettingActivity.this,R.string.ble_is_reconnecting , Toast.LENGTH_SHORT).show();
				}		
				else if (!mBleController.isConnectedAndVerified())  {
					PackageManager pm=getPackageManager();
					if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))  {
						checkBlueToothLowEnergy();
					}	
					else Toast.makeText(SettingActivity.this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();

				}
				else alertForgetDialog() ;
			}
		});
		// Returns false when the device lacks the LE feature, so the long press is not consumed
		// and Android still delivers the normal click on release.
		mBtnBleCamera.setOnLongClickListener( new View.OnLongClickListener()  {
				@Override
				public boolean onLongClick(View arg0) {
					boolean result=false;
					PackageManager pm=getPackageManager();
					if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))  {
						alertBlueToothResetDialog();
						result=true;
					}	
					return result ;
				}		
		});

		mBtnRemoteControl = (RelativeLayout) findViewById(R.id.setRemoteControlConatiner);
		mTvRemoteControlState = (TextView) findViewById(R.id.setRemoteControlState);
		mBtnRemoteControl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startBlueToothActivity() ;
			}
		});

		mWifiContainer = findViewById(R.id.setWifiCameraContainer) ;
		mWifiContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startWifiActivity() ;
			}
		});
		mTvWifi = (TextView) findViewById(R.id.setWifiCameraName);

		mHelpContainer = findViewById(R.id.setHelpContainer) ;
		mHelpContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startHelpsListActivity();
			}
		});
		mHelpContainer.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Log.d(TAG, "AntUploadToServerOnPause!");
				AntAgent.onEvent(SettingActivity.this, "AntUploadToServerOnPause");
				// Returning true consumes the long press, so the help list is not opened as well.
				return true;
			}
		});
		
		View feedback = findViewById(R.id.setFeedBackContainer);
		feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startFeedback();
			}
		});
	
		mContentsContainer = findViewById(R.id.setContentsContainer) ;
		mContentsContainer.setOnClickListener(new View.OnClickListener()  {
			@Override
			public void onClick(View arg0) {
				
				Intent intent = new Intent(mContext,SetStoragePathActivity.class);
				AppActiveUtils.startActivity(mContext, intent);
			}
		});

		mAboutContainer = findViewById(R.id.setAboutContainer) ;
		mAboutContainer.setOnClickListener(new View.OnClickListener()  {
			@Override
			public void onClick(View arg0) {
				startAboutActivity();
			}
		});

		mTvAppVersion = (TextView) findViewById(R.id.setAppVersion);
		mTvAppVersion.setText(getAppVersionName(this));	
		mAutoDownSubtitleTv = (TextView) findViewById(R.id.autoDownSubtitle) ;
		mAutoDownSwitch = (Switch) findViewById(R.id.autoDownSwitch);
		// Listens for clicks, not checked changes, and flips mAutoDownStatus itself; refreshUi
		// then sets the switch from that field. Example: status false, tap, the manager and field
		// become true, and with no download running checkDownloadNoTip is called.
		mAutoDownSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mUpgradeManager.setAutoDownloadStatus(!mAutoDownStatus);
				mAutoDownStatus = !mAutoDownStatus;
				refreshUi();
				if(mUpgradeManager.getDownloadingStatus()){
					if(!mAutoDownStatus)
						mUpgradeManager.cancelDownloadAsyncTask();
				}else{
					if(mAutoDownStatus){
						mUpgradeManager.checkDownloadNoTip();
					}
				}
			}
		});
		//使用移动数据下载的开关
		mCellularSwitch = (Switch) findViewById(R.id.useCellularSwitch);
		// Android also calls this when refreshUi's setChecked changes the state, so the preference
		// write and changeUseCellularStatusAction run then too, not only on a user tap.
		mCellularSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				mShareReference.setAppSharePreference(EagleSharedReference.REF_KEY_DOWN_USE_CELLULAR, b);
				mUpgradeManager.setUseCellularDataStatus(b);
				changeUseCellularStatusAction(b);
				// Updated last so a refreshUi during the calls above still holds the old value.
				mUseCellularStatus = b;
			}
		});

		mModelsContainer = findViewById(R.id.updateModelsContainer);
		mModelsContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this, ModelsActivity.class);
				AppActiveUtils.startActivity(mContext, intent);
			}
		});
	}
	
	private void startFeedback() {
		// While camera info is held, feedback is refused with the same tip as when neither mobile
		// data nor Wi-Fi is connected.
		if(mCurrentConnectedCameraInfo != null){
			showShortToast(R.string.setting_feedback_connect_internet_tip);
		}else if(!NetworkUtils.isConnectMobile(mContext) && !NetworkUtils.isConnectWiFi(mContext)){
			showShortToast(R.string.setting_feedback_connect_internet_tip);
		}else{
			Intent intent = new Intent(mContext, FeedbackActivity.class);
			// Reads the firmware info string that getConnectedCameraInfo stored on its last
			// success and passes it on as the "intent.code.fw" extra.
			String info = mShareReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_LATEST_FW);
			intent.putExtra("intent.code.fw", info);
			AppActiveUtils.startActivity(mContext, intent);
		}
	}
	
	private void showShortToast(int msgResId) {
		Toast.makeText(mContext, msgResId, Toast.LENGTH_SHORT).show();
	}

	private void showShortToast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}

	private void showLongToast(int msgResId) {
		Toast.makeText(mContext, msgResId, Toast.LENGTH_LONG).show();
	}

	private void showLongToast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AntAgent.onPause(this);
		// Dismissing here keeps no dialog window attached to a paused activity; mActivityPause
		// then blocks new ones.
		if (mAlertDialog != null)
			mAlertDialog.dismiss();
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		mActivityPause = true ;

		AppActiveUtils.onActivityPause(TAG);
		mReceiveAction.setActivityPauseValue(true);
		mReceiveAction.setIsSettingActivityValue(false);
		// Paired with registerReceiver in onResume; unregistering a receiver that is not
		// registered throws IllegalArgumentException, so the two calls must stay balanced.
		unregisterReceiver(mBleBroadcastReceiver);

	}


	@Override
	protected void onResume() {
		super.onResume();
		AntAgent.onResume(this);
		mActivityPause = false;
		// Clears a leftover forget request so a later, unrelated disconnect shows its toast again.
		mUserRequestForget =false;
		AppActiveUtils.onActivityResume(TAG);
		
		mShareReference.preparePassword();
		
		JPushReceiver.setReceivePushListener(mPushListener);
		mModelStatusStr = mUpgradeManager.getModelStatusStr();
		mAutoDownStatus = mUpgradeManager.getAutoDownloadStatus();
		mUseCellularStatus = mUpgradeManager.getUseCellularDataStatus();
		registerReceiver(mBleBroadcastReceiver, getBleBroadcastIntentFilter());
		
		// Slashes in the last-check date are replaced with dashes before it is appended to the
		// auto-download subtitle.
		mLastCheckDate = mUpgradeManager.getLastCheckForUpdateTimeStr().replace("/","-");
		getConnectedCameraInfo();
		// The Wi-Fi picker was opened before this resume, so pending requests are dropped and a
		// fresh info request starts if no reply has arrived yet.
		if (mWifiNetwokReset) {
			mCameraController.cancelAllRequest();
			if(mCurrentConnectedCameraInfo == null)
				getConnectedCameraInfo();
			mWifiNetwokReset = false;
		}
		JPushReceiveAction.getInstance(this).setActivityPauseValue(false);
		mReceiveAction.setIsSettingActivityValue(true);
		// A true extra lets one cellular download start once the user turns the cellular switch on
		// (see changeUseCellularStatusAction).
		mDownloadState = getIntent().getBooleanExtra(CHANGE_CELLULAR_SWITCH_CAN_DOWNLOAD, false);
		refreshUi();
	}

	/**
	 * While downloading on mobile data, turning cellular off cancels the download. When idle, the
	 * launch extra with b true starts checkDownloadNoTip once and then clears mDownloadState so
	 * later toggles start nothing.
	 */
	private void changeUseCellularStatusAction(boolean b) {
		if(mUpgradeManager.getDownloadingStatus()){
            if(NetworkUtils.isConnectMobile(mContext)){
            	if(!b)
            		mUpgradeManager.cancelDownloadAsyncTask();
            }
		}else{
			if(mDownloadState && b){
				mUpgradeManager.checkDownloadNoTip();
				mDownloadState = false;
			}
		}
	}

	private void getConnectedCameraInfo(){
		// Cleared before the request so a failed or pending request leaves no old camera info
		// behind.
		mCurrentConnectedCameraInfo = null;
		mCameraController.getInfo(new CameraController.CameraRequestListener() {
			
			@Override
			public void OnRequestFinish(int taskId, int resultCode, Object cookie) {
				// Success needs task 0, result 200 and a non-null cookie; any other reply clears
				// the info, so one failed reply wipes a previous success.
				if (taskId==0 && resultCode==200 && cookie != null) {
					mCurrentConnectedCameraInfo = (CameraInfo) cookie;
					mShareReference.setAppSharePreferenceString(
							EagleSharedReference.REF_KEY_LATEST_FW, mCurrentConnectedCameraInfo.getInfoStr());
					return;    
		        }
				mCurrentConnectedCameraInfo = null;
			}
		});
	}

	/**
	 * Combines the controller's two GATT actions with the platform connectivity, Wi-Fi state,
	 * network state and signal-strength actions, so one receiver serves the whole screen.
	 */
	private static IntentFilter getBleBroadcastIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("BLE.ACTION_GATT_CONNECTED");
		intentFilter.addAction("BLE.ACTION_GATT_DISCONNECTED");

		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		return intentFilter;
	}


	/**
	 * Does nothing while paused. A non-zero err picks its message from HttpError; with err 0 the
	 * generic request-failed message is shown for any result code. The dialog cannot be cancelled,
	 * and OK finishes the activity.
	 */
	private void AlertUpdateErrorDialog(final int err,int resultCode) {
		if (mActivityPause == false) {
			mCameraController.cancelAllRequest();
			if (mAlertDialog != null)
				mAlertDialog.dismiss();

			if (err!=0)   Log.d(TAG,"alert error>>"+HttpError.getMsg(err));
			CustomDialogBuilder  builder = new CustomDialogBuilder(this,R.style.AlertDialogCustom);
			builder.setTitle(R.string.home_alert_title_error);

			if (err!=0) 
				builder.setMessage(HttpError.getMsgResId(err));
			else
			{
				if (resultCode != 200)
				{
					builder.setMessage(R.string.home_alert_msg_request_failed);
				}
				else
				{
					builder.setMessage(R.string.home_alert_msg_request_failed);
				}
			}

			mAlertDialog = builder.setPositiveButton(getString(R.string.dialog_confirm_ok),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SettingActivity.this.finish() ;
				}
			})
			.setCancelable(false)
			.create();
			mAlertDialog.show();
		}
	}


	private void startBlueToothActivity() {
		Intent intent = new Intent(this, BleControlActivity.class);
		AppActiveUtils.startActivity(this, intent);
	}

	private void startWifiActivity() {
        Intent intent;
        // When the lower-cased manufacturer name contains the checked literal, the system Wi-Fi
        // picker is opened instead of the app's own WifiActivity.
        if (Build.MANUFACTURER.toLowerCase(Locale.US).contains("samsung"))
        {
            intent=new Intent();  
            intent.setAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
        }
        else intent = new Intent(this,WifiActivity.class); 

        AppActiveUtils.startActivity(this, intent);
		mWifiNetwokReset = true ;
	}
	
	private void startHelpsListActivity() {
		Intent intent = new Intent(this, HelpsListActivity.class);
		AppActiveUtils.startActivity(this, intent);
	}
	
	/**
	 * Returns true only when the adapter is already on and the device list was opened; with no
	 * adapter it shows a toast, and with the adapter off it asks the system to enable it and
	 * onActivityResult continues.
	 */
	@TargetApi(18)
	private boolean checkBlueToothLowEnergy() {
		boolean result=false;
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		final BluetoothAdapter idapter = bluetoothManager.getAdapter();
		if (idapter == null) 
			Toast.makeText(getApplicationContext(), R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
		else {
			if (!idapter.isEnabled()) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// Request code 1; onActivityResult does not check it and opens the device list on
				// any RESULT_OK.
				startActivityForResult(enableBtIntent,1);
				AppActiveUtils.keepSessionOn();
			} 
			else  //ble is on
			{
				startBleListActivity() ;
				result=true;
			}
		}
		return result;
	}

	
	private void startBleListActivity() {		
		Intent intent = new Intent(this, BleListActivity.class);
		AppActiveUtils.startActivity(this, intent);
	}

	private void startAboutActivity() {	
		Intent intent = new Intent(this, AboutActivity.class);
		AppActiveUtils.startActivity(this, intent);
	}

	
	
	/**
	 * The BLE row counts as connected only when the controller reports connected-and-verified and
	 * also has a device; then the remote-control row is enabled, otherwise it is disabled and
	 * labelled as disconnected.
	 */
	private void refreshUi() {
		BluetoothDevice device = mBleController.getDevice();

		if (mBleController.isConnectedAndVerified() && device !=null)  {
			mTvBleCameraName.setText(device.getName());
			enableRelativeLayoutAndChildren(mBtnRemoteControl, true);
			mTvRemoteControlState.setText(R.string.ble_connected);
		}
		else  {
			mTvBleCameraName.setText(R.string.ble_not_configured);
			enableRelativeLayoutAndChildren(mBtnRemoteControl, false);
			mTvRemoteControlState.setText(R.string.ble_disconnected);
		}
		
		mTvWifi.setText(mCurrentNetworkSSID);
		mAutoDownSwitch.setChecked(mAutoDownStatus);
		mCellularSwitch.setChecked(mUseCellularStatus);

		// The models row is hidden when the upgrade manager's model status string is empty.
		if (mModelStatusStr.equals("")) {
			mModelsContainer.setVisibility(View.GONE);
		} else {
			mModelsContainer.setVisibility(View.VISIBLE);
		}

		// With no last-check date the subtitle is hidden; otherwise it shows the fixed prefix
		// followed by the date, e.g. prefix plus "2-5".
		if (mLastCheckDate.equals("")) {
			mAutoDownSubtitleTv.setVisibility(View.GONE);
		} else {
			mAutoDownSubtitleTv.setVisibility(View.VISIBLE);
			mAutoDownSubtitleTv.setText(mAutoSubtitle+mLastCheckDate);
		}
	}



	/**
	 * Registered in onResume; each upgrade push key goes to JPushReceiveAction, which shows its
	 * dialog.
	 */
	private JPushReceiver.ReceivePushListener mPushListener = new JPushReceiver.ReceivePushListener() {

		public void onReceiveUpgradeMsg(int msgKey)
		{
			mReceiveAction.showJPushDialog(msgKey);
		}
	};


	//[s]BLE相关处理
	private void alertForgetDialog() {
		BluetoothDevice device = mBleController.getDevice();

		// Shows nothing while paused or when the controller has no device, because the message is
		// formatted with the device name.
		if (mActivityPause == false && device !=null)   {
			
			if (mAlertDialog != null) mAlertDialog.dismiss();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialogCustom);
			String str=getString(R.string.ble_forget_device);
			String txt=String.format(str, device.getName());
			builder.setMessage(txt);

			builder.setPositiveButton(getString(R.string.dialog_confirm_ok),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Set before the GATT connection is closed so the disconnect broadcast it
					// causes is silent.
					mUserRequestForget=true;
					mBleController.setConnectedAndVerified(false);
					refreshUi();
					mAlertDialog.dismiss();
					
					BluetoothDevice device = mBleController.getDevice();
					// The device is read again here and its stored password is removed by its
					// address and written to disk, so the next connection cannot reuse it.
					mShareReference.removeBluetoothPassword(device.getAddress());
					mShareReference.savePasswordToDisk();
				
					mBleController.closeGattConnection(false);
				}
			}).setNegativeButton(getString(R.string.dialog_confirm_cancel),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mAlertDialog.dismiss();
				}
			});

			mAlertDialog = builder.create();
			mAlertDialog.show();
		}
	}


	/**
	 * Offered only through the long press, after the LE feature check; confirming drops the
	 * verified state, closes GATT with true and redraws.
	 */
	private void alertBlueToothResetDialog() {
		if (mActivityPause == false)   {
			if (mAlertDialog != null) mAlertDialog.dismiss();
			CustomDialogBuilder  builder = new CustomDialogBuilder(this,R.style.AlertDialogCustom);
			builder.setMessage(R.string.alert_msg_reset_bluebooth);

			builder.setPositiveButton(getString(R.string.dialog_confirm_ok),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mBleController.setConnectedAndVerified(false);
					mBleController.closeGattConnection(true);
					dialog.dismiss();
					refreshUi();
				}
			}).setNegativeButton(getString(R.string.dialog_confirm_cancel),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			mAlertDialog = builder.create();
			mAlertDialog.show();
		}
	}



	private final BroadcastReceiver mBleBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent)  {
			// While paused, broadcasts are ignored and the labels are left as they are until
			// onResume redraws.
			if (mActivityPause) return;
			
			final String action = intent.getAction();

			if ("BLE.ACTION_GATT_CONNECTED".equals(action))
				Log.d(TAG, "Broadcast ACTION_GATT_CONNECTED");
			
			else if ("BLE.ACTION_GATT_DISCONNECTED".equals(action)) {
				Log.d(TAG, "Broadcast ACTION_GATT_DISCONNECTED");
				if(!mUserRequestForget)
				Toast.makeText(SettingActivity.this,R.string.ble_connect_failed , Toast.LENGTH_SHORT).show();
				mUserRequestForget = false;
			} 
			else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action))  {
				NetworkInfo info = (NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				mLastInfo = mWifiManager.getConnectionInfo();
				// On connect the SSID is read from the WifiManager connection info and passed
				// through WifiAccessPoint.removeDoubleQuotes; on disconnect it is cleared so the
				// label empties.
				if (info.isConnected())
					mCurrentNetworkSSID = WifiAccessPoint.removeDoubleQuotes(mLastInfo.getSSID());
				else
				    mCurrentNetworkSSID=null ;				
			}
			else if (WifiManager.RSSI_CHANGED_ACTION.equals(action))  {
				mLastInfo = mWifiManager.getConnectionInfo();
			}
			// Connectivity and Wi-Fi state actions change no field and only lead to this redraw.
			refreshUi();
	    }
	};
	
    @Override
    public void finish() {
		AppActiveUtils.finish(TAG);
    	super.finish();
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any OK result opens the device list; the only request this screen starts is the
		// Bluetooth enable request.
		if (resultCode == Activity.RESULT_OK) 
			startBleListActivity(); 
	}
	

	/**
	 * Returns an empty string when the package lookup fails or the version name is null or empty,
	 * so callers never get null.
	 */
	public static String getAppVersionName(Context context) {
		String appVersion = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			appVersion = pi.versionName;
			if (appVersion == null || appVersion.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
		}
		return appVersion;
	}

	/**
	 * Takes the modification time of the classes.dex entry in the installed APK as the build time,
	 * in milliseconds since the epoch; any failure, including a missing entry, returns 0.
	 */
	public static long getBuildDate(final Context context) {
        try {
            final ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            final ZipFile zf = new ZipFile(ai.sourceDir);
            final ZipEntry ze = zf.getEntry("classes.dex");
            final long time = ze.getTime();
            zf.close();
            return time;
        } catch (final Exception e) {
        	return 0 ;
        }
    }
		
	/**
	 * Enables or disables only the layout and its direct children; views nested deeper keep their
	 * own state.
	 */
	private void enableRelativeLayoutAndChildren(RelativeLayout relativeLayout, boolean enable) {
        relativeLayout.setEnabled(enable);
        for (int i=0; i<relativeLayout.getChildCount(); i++) {
        	relativeLayout.getChildAt(i).setEnabled(enable);
        }
    }
   //[e]BLE处理
}
