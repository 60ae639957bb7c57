/*
 * Scans for Bluetooth LE devices for up to eight seconds, lists the named ones with their last
 * signal strength, and lets the user pick one to connect to. A tap finds a passcode from this
 * session, from the per-MAC store, or from a dialog. It then bonds if needed and connects through
 * BLeService. The service's GATT broadcasts drive the next step: verifying the passcode through
 * BleController, which on success stores it and closes the activity. mSelectedDevice,
 * mSelectedDevicePasscode and mBleConnecting are shared by the tap handlers, the receiver and the
 * verify callback, and mBleConnecting must be set before any broadcast is acted on.
 */
package com.nordevik.ble;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.custom.CustomProgressDialog;
import com.nordevik.eagle.AppActiveUtils;
import com.nordevik.eagle.EagleSharedReference;
import com.nordevik.eagle.HelpViewPagerActivity;
import com.nordevik.eagle.R;
import com.nordevik.jpush.JPushReceiveAction;
import com.nordevik.jpush.JPushReceiver;
import com.nordevik.widget.HelpPageMapping;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

@SuppressLint("NewApi")
public class BleListActivity extends Activity {
	private static final String TAG = "BleListActivity";
	/**
	 * Shared controller set in onCreate; it is handed the bound service and runs the passcode
	 * verification request.
	 */
	BleController mBleController;
	/**
	 * Set only when the binding completes while the activity is not paused, so the cancel paths
	 * check it for null.
	 */
	private BLeService mBleService;

	private ListView mListview;
	private BleListAdapter mBleListAdapter;
	private BluetoothAdapter mBluetoothAdapter;
	private Set<BluetoothDevice> mPairedDevice;
	/**
	 * True while a scan started here runs, so a second enable only re-arms the timeout instead of
	 * starting another scan.
	 */
	private boolean mScanning;
	private CustomProgressDialog mProgressDialog;
	private AlertDialog mAlertDialog;

	/**
	 * Set in onPause and cleared in onResume; scan results, late bindings, the passcode dialog and
	 * showing the progress dialog are all skipped while it is true.
	 */
	private boolean mPause;
	private MenuItem mRefreshItem;
	/**
	 * The refresh item's original action view, put back when the spinning view is removed.
	 */
	private View mSavedActionView;
	/**
	 * Reset to 1 on each tap and raised after each reconnect triggered by a GATT disconnect.
	 */
	private int mBleConnectRetryCount;
	/**
	 * Gate for mBleBroadcastReceiver: broadcasts are ignored unless a connect started from a tap
	 * or the passcode dialog is in progress; cleared on cancel, refresh, rejected passcode or a
	 * failed verify request.
	 */
	private boolean mBleConnecting;

	/**
	 * Device last tapped; bond, pairing and verify results are matched against it, and it becomes
	 * null after a rejected passcode.
	 */
	private BluetoothDevice mSelectedDevice;

	private static final int BLE_CONNECTION_RETRY = 3;

	// dynamic password for connect station
	private String mSelectedDevicePasscode;
	/**
	 * Per-MAC passcode store, loaded in onCreate and written back in onPause.
	 */
	private EagleSharedReference mShareReference;

	// Stops scanning after 8 seconds.
	private static final long SCAN_PERIOD = 8000;
	/**
	 * onActivityResult finishes on any non-OK result without checking this code.
	 */
	private static final int REQUEST_ENABLE_BT = 1;

	/**
	 * Registered with JPushReceiver on each resume so upgrade pushes open a dialog here.
	 */
	private JPushReceiver.ReceivePushListener mPushListener = new JPushReceiver.ReceivePushListener() {
		public void onReceiveUpgradeMsg(int mandotory) {
			mReceiveAction.showJPushDialog(mandotory);
		}
	};
	private JPushReceiveAction mReceiveAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayShowHomeEnabled(false);

		// Must run first, since it inflates the layout that provides mListview for the adapter
		// below.
		setupUi();
		mReceiveAction = JPushReceiveAction.getInstance(this);
		mShareReference = EagleSharedReference.getSharedReference(null);
		mShareReference.preparePassword();

		// Without BLE the activity finishes at once, leaving the adapter, list adapter and
		// controller null.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(getApplicationContext(), R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			finish();
		} else {

			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();

			// Checks if Bluetooth is supported on the device.
			if (mBluetoothAdapter == null) {
				Toast.makeText(getApplicationContext(), R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				mBleListAdapter = new BleListAdapter();		
				mListview.setAdapter(mBleListAdapter);
				mBleController = BleController.getSharedInstance();
			}
		}
	}

	/**
	 * Builds the layout and a non-cancelable progress dialog whose only button aborts a connect in
	 * progress and clears mBleConnecting, so the connect's later broadcasts are ignored.
	 */
	private void setupUi() {

		// Runs before setContentView so the views inflated there see the replaced typefaces.
		setDefaultFont();

		setContentView(R.layout.activity_ble_list);
		mListview = (ListView) findViewById(R.id.bleListView);
		mProgressDialog = new CustomProgressDialog(this, R.style.AlertDialogCustom);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_confirm_cancel),new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mBleService != null) {
							mBleService.cancelConnect();
							mBleConnecting = false;
						}
					}
		});

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Marked first so callbacks arriving during teardown are ignored.
		mPause = true;
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
		AppActiveUtils.onActivityPause(TAG);
		// Scan, service binding and receiver are released here and acquired again in onResume,
		// keeping them paired on each pause and resume.
		scanLeDevice(false);
		unbindService(mServiceConnection);
		unregisterReceiver(mBleBroadcastReceiver);
		// Persists passcodes learned or removed during this session.
		mShareReference.savePasswordToDisk();
		mReceiveAction.setActivityPauseValue(true);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		AppActiveUtils.onActivityResume(TAG);
		super.onResume();
		mPause = false;
		// Each resume starts with an empty list that the new scan refills.
		mBleListAdapter.clear();
		JPushReceiver.setReceivePushListener(mPushListener);
		JPushReceiveAction.getInstance(this).setActivityPauseValue(false);
		
		
		
		// With Bluetooth off, the system prompt is shown and no scan starts; returning with OK
		// resumes the activity again, and that onResume finds the adapter enabled and scans.
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

			// the activity is finished in onActivityResult if Bluetooth
			// is not turned on; keep the session on meanwhile.
			AppActiveUtils.keepSessionOn();
		} else {
			// Bonded devices are only logged; the list shows scan results alone.
			mPairedDevice = mBluetoothAdapter.getBondedDevices();
			if (mPairedDevice != null && mPairedDevice.size() > 0) {
				for (BluetoothDevice dev : mPairedDevice) {
					Log.i(TAG, "bluetooth paired dev:" + dev.getName());

				}
			}
			// start the LE scan without user action,
			// the refresh button can still restart it
			scanLeDevice(true);
		}

		// Started as well as bound so the service keeps running independently of this binding; the
		// receiver then listens for the service's GATT actions and for bond and pairing events.
		Intent gattServiceIntent = new Intent(this, BLeService.class);
		startService(gattServiceIntent);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		registerReceiver(mBleBroadcastReceiver, getBleBroadcastIntentFilter());
	}

	/**
	 * Two custom GATT action strings plus the system bond-state and pairing-request actions;
	 * mBleBroadcastReceiver branches on exactly these four.
	 */
	private static IntentFilter getBleBroadcastIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("BLE.ACTION_GATT_CONNECTED");
		intentFilter.addAction("BLE.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		return intentFilter;
	}

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "BLE onServiceDisconnected");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "BLE onServiceConnected");
			// A binding that completes after onPause is neither stored nor passed to the
			// controller.
			if(!mPause){
				mBleService = ((BLeService.LocalBinder) service).getService();
				mBleController.setBleRequestService(mBleService);
			}
		}
	};

	/**
	 * Shows the connecting dialog and asks the service to connect by MAC; the outcome arrives
	 * later as a GATT connected or disconnected broadcast, and disconnects call back in here to
	 * retry.
	 */
	private void doBleConnect(){
		safeShowProgressDialog(R.string.ble_connecting);
		boolean connectStatus = mBleService .connect(mSelectedDevice.getAddress());
		if (connectStatus == true) {

			// after GATT CONNECT, the event would be arrive from
			// ACTION_GATT_CONNECTED in mBleBroadcastReceiver
		}
	}

	/**
	 * Picks the next step from a bond state. From a tap (user_confirm true), an unbonded device
	 * starts bonding behind a pairing dialog; from a bond broadcast, BOND_NONE means bonding ended
	 * without a bond and it connects anyway. BOND_BONDED connects in both cases, while
	 * BOND_BONDING only logs and waits. Example: tap on an unbonded device, createBond, then
	 * broadcast BOND_BONDING is logged, then BOND_BONDED calls doBleConnect.
	 */
	private void checkBondState(int state, boolean user_confirm) {

		// pairing control
		if (state == BluetoothDevice.BOND_NONE) {

			// user_confirm is false when called from the bond state broadcast,
			// then connect directly instead of creating a new bond.
			if(user_confirm) {
				mSelectedDevice.createBond();
				safeShowProgressDialog(R.string.ble_pairring);
			}else{
				doBleConnect();
			}
		}
		else if (state == BluetoothDevice.BOND_BONDED) {
			safeShowProgressDialog(R.string.ble_connecting);
			doBleConnect();
		}

		if (state == BluetoothDevice.BOND_BONDED) {
			Log.d(TAG, "BOND_BONDED");
		} else if (state == BluetoothDevice.BOND_BONDING) {
			Log.d(TAG, "BOND_BONDING");
		} else if (state == BluetoothDevice.BOND_NONE) {
			Log.d(TAG, "BOND_NONE");
		}
	}

	/**
	 * Answers a pairing request for the selected device: the PIN variant gets the fixed PIN
	 * "000000" as UTF-8 bytes, and passkey confirmation is only logged and left to the system.
	 */
	private void doOnBonding(int type) {
		if (type == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION) {
			Log.e(TAG, "PAIRING_VARIANT_PASSKEY_CONFIRMATION");
		} else if (type == BluetoothDevice.PAIRING_VARIANT_PIN) {
			Log.d(TAG, "PAIRING_VARIANT_PIN");
			byte[] pinBytes;
			try {
				pinBytes = ("000000").getBytes("UTF8");
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "UTF8 not supported?!?"); // this should not happen
				return;
			}
			boolean result = mSelectedDevice.setPin(pinBytes);
			Log.d(TAG, "mSelectedDevice.setPin" + result);
		}
	}


	/**
	 * Enabling starts a scan, or if one runs only moves its eight-second timeout by removing and
	 * re-posting mBleStopScanRunnable on the list's handler. Disabling drops the pending timeout,
	 * stops the LE scan and classic discovery only when a scan runs, and always clears the flag.
	 * Both branches switch the refresh animation.
	 */
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			
			doRefreshAnimation();
			if (mScanning) {
				mListview.removeCallbacks(mBleStopScanRunnable);
			}
			else {
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			}

			mScanning = true;

			// Stops scanning after a pre-defined scan period.
			mListview.postDelayed(mBleStopScanRunnable, SCAN_PERIOD);
		} else {
			stopRefreshAnimation();
			mListview.removeCallbacks(mBleStopScanRunnable);
			if (mScanning) {

				mBluetoothAdapter.stopLeScan(mLeScanCallback);

				mBluetoothAdapter.cancelDiscovery();
			}
			mScanning = false;
		}
	}

	/**
	 * Opens BleControlActivity through AppActiveUtils.
	 */
	private void startBlueToothActivity() {
		Intent intent = new Intent(this, BleControlActivity.class);
		AppActiveUtils.startActivity(this, intent);
	}

	/**
	 * Cached row views plus the row's position, rewritten on every bind so a recycled row's click
	 * reads the device it shows now.
	 */
	static class ViewHolder {
		ImageView img;
		TextView title;
		TextView subtitle;
		int position;
	}
	
	/**
	 * Resolves a tapped row to a device, stops scanning and, once a passcode is known, starts the
	 * bond check; without one it asks for a passcode first.
	 */
	private View.OnClickListener mBleDeviceOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
					
				   // Each tap gives a fresh retry budget for GATT disconnects.
				   mBleConnectRetryCount = 1;
	               final ViewHolder holder = (ViewHolder) v.getTag();
	               // Kept so a passcode typed earlier this session is reused only when the same
	               // device is tapped again.
	               final BluetoothDevice lastDevice = mSelectedDevice;
	               mSelectedDevice = mBleListAdapter.getDevice(holder.position);
	               if (mSelectedDevice != null) {
	            	    scanLeDevice(false);
	            	    String mac = mSelectedDevice.getAddress();
	            	    // Lookup order: the passcode already entered this session for this device,
	            	    // then the one stored for this MAC, else ask the user.
	            	    String passcode = mSelectedDevice.equals(lastDevice) ? mSelectedDevicePasscode : null;
	            	    if(passcode == null){
	            	    	passcode = mShareReference.getBluetoothPassword(mac);
	            	    }
	        			// The dialog collects a passcode and starts the bond check itself.
	        			if(passcode == null) {
	        				showPasswordDialog(mac);
	        			} else {
	        				mSelectedDevicePasscode = passcode;
	        				
							mBleConnecting = true;
							int state = mSelectedDevice.getBondState();
							checkBondState(state, true);
	        			}	               	
	               	   }
				}	
	};

	/**
	 * Discovered devices in first-seen order without duplicates, with the latest RSSI keyed by
	 * device name, not by address.
	 */
	private class BleListAdapter extends BaseAdapter {

		private ArrayList<BluetoothDevice> mLeDevices;
       	private HashMap<String, Integer> mRssi;
		private LayoutInflater mInflater;

		public BleListAdapter() {
			super();
			mLeDevices = new ArrayList<BluetoothDevice>();
			mRssi = new HashMap<String, Integer>();
			mInflater = getLayoutInflater();
		}

		public void clear() {
			mLeDevices.clear();
			mRssi.clear();
			
			notifyDataSetChanged();
		}

		public void addDevice(BluetoothDevice device) {
			// A device seen again is not re-added, and addRssi does not notify, so its new RSSI
			// shows only when the list next redraws.
			if (!mLeDevices.contains(device)) {
				mLeDevices.add(device);
				notifyDataSetChanged();
			}
		}
		
		public void addRssi(String name, int rssi) {
			mRssi.put(name, rssi);
		}

		/**
		 * Returns null past the end, e.g. a row tapped just after clear emptied the list.
		 */
		public BluetoothDevice getDevice(int position) {
			return mLeDevices.size() <= position ? null : mLeDevices
					.get(position);
		}

		@Override
		public int getCount() {
			return mLeDevices.size();
		}

		@Override
		public Object getItem(int i) {
			return mLeDevices.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			// General ListView optimization code.
			if (view == null) {
				view = mInflater.inflate(R.layout.ble_item, null);
				viewHolder = new ViewHolder();
				viewHolder.img = (ImageView) view.findViewById(R.id.bleImage);
				viewHolder.title = (TextView) view.findViewById(R.id.bleTvTitle);
				viewHolder.subtitle = (TextView) view.findViewById(R.id.bleTvSubTitle);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			// Rewritten on every bind because recycled rows keep their holder.
			viewHolder.position = i;
			BluetoothDevice device = mLeDevices.get(i);
			final String deviceName = device.getName();

			viewHolder.title.setText(deviceName);
			String subtitle = device.getAddress();

			// A named device shows its MAC and the RSSI stored under its name, e.g. -67 gives
			// "<MAC> -67dBm"; a null name shows "Out of range".
			if (deviceName != null) {
				subtitle = subtitle + " " + mRssi.get(deviceName) + "dBm";
			} else {
				subtitle = subtitle + " " + "Out of range";
			}
			viewHolder.subtitle.setText(subtitle);

			// The listener is shared by every row and reads the position from the row's holder
			// tag.
			view.setOnClickListener(mBleDeviceOnClickListener);
			return view;
		}
	}

	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				byte[] scanRecord) {
			
			// Results delivered after onPause are dropped.
			if(mPause){
				return;
			}
			
			// The adapter is changed only on the UI thread, so the result is posted there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String name = device.getName();
					// Unnamed devices are skipped; the RSSI is stored before adding so the row
					// drawn after notifyDataSetChanged already has it.
					if (name != null && !name.equals("") ) {
						mBleListAdapter.addRssi(name, rssi);
						mBleListAdapter.addDevice(device);
					}
				}
			});
		}
	};

	/**
	 * Entered on the GATT connected broadcast; passcode verification is the only next step.
	 */
	private void finishBleCameraConnection() {
		Log.i(TAG, "finishBleCameraConnection");
		doPasscodeVerify();
	}

	/**
	 * Captures device and passcode before the asynchronous request so the callback acts on what
	 * was sent even if the selection changes. A zero result, with controlId and errorcode also
	 * zero, accepts: the controller records the pair, the passcode is stored for the MAC and the
	 * activity finishes. A non-zero result drops the passcode from session and store and shows the
	 * error dialog; anything else only clears mBleConnecting.
	 */
	private void doPasscodeVerify() {
		final BluetoothDevice dev = mSelectedDevice;
		final  String passcode = mSelectedDevicePasscode;
		mBleController.cmdMcuVerifyPassword(passcode, new BleController.BleRequestListener() {
			@Override
			public void OnBleRequestFinish(int controlId, int errorcode, Object result) {
				if (controlId == 0
						&& errorcode == 0
						&& result != null) {
					int res = (Integer) result;

					if (res != 0) {
						Log.w(TAG, "Eagle verify password failed!");

						// The session passcode is cleared only if the same device is still
						// selected.
						if(dev.equals( mSelectedDevice)){
							mSelectedDevicePasscode=null;
						}
						mShareReference.removeBluetoothPassword(dev.getAddress());						
						alertVerifiedFailedDialog();
						mBleConnecting = false;
					} else {
						Log.w(TAG, "Eagle verify password OK!");
						mBleController.setDeviceAndPasscode(dev, passcode);
						mBleController.setConnectedAndVerified(true);
						mShareReference.logBluetoothPassword(dev.getAddress(), passcode);
						mProgressDialog.dismiss();
						finish();
					}
				} else {
					mBleConnecting = false;
					Log.w(TAG, "Eagle not connected!");
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Lets AppActiveUtils track the back key before the default handling finishes the
		// activity.
		AppActiveUtils.onBackKeyPress(TAG);
		super.onBackPressed();
	}

	@Override
	public void finish() {
		// Every finish path, including those in onCreate and onActivityResult, reports to
		// AppActiveUtils first.
		AppActiveUtils.finish(TAG);
		super.finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.station_menu, menu);
		// Until this runs mRefreshItem is null, so a scan started before the menu exists shows no
		// animation.
		mRefreshItem = menu.findItem(R.id.refresh);
		mSavedActionView = mRefreshItem.getActionView();
		return true;
	}
	
	
	/**
	 * Swaps in a freshly inflated action view whose image rotates indefinitely.
	 */
	private void doRefreshAnimation() {
		if (mRefreshItem != null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View progressBar = inflater.inflate(R.layout.refresh_action_view, null);
			ImageView iv = (ImageView) progressBar.findViewById(R.id.refresh_img);
			Animation rotation = AnimationUtils.loadAnimation(this, R.anim.clockwise_ani_refresh);
			rotation.setRepeatCount(Animation.INFINITE);
			iv.startAnimation(rotation);
			mRefreshItem.setActionView(progressBar);
		}
	}
	
	
	
	/**
	 * Stops the rotation on the current action view and restores the original one.
	 */
	private void stopRefreshAnimation() {
		if (mRefreshItem != null) {
			View progressBar = mRefreshItem.getActionView();

			if (progressBar != null) {
				ImageView iv = (ImageView) progressBar.findViewById(R.id.refresh_img);
				if (iv != null){
					iv.clearAnimation();
				}
			}
			mRefreshItem.setActionView(mSavedActionView);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {

		// Clears the list and abandons any connect in progress so its broadcasts are ignored, then
		// starts a scan or extends the one running.
		case R.id.refresh:
			mBleListAdapter.clear();	
			mBleConnecting = false;
			if (mBleService != null){
				mBleService.cancelConnect();
			}
			scanLeDevice(true);
			
			break;

		default:
			ret = super.onOptionsItemSelected(item);

		}

		return ret;
	}

	/**
	 * Fires SCAN_PERIOD after the last enabling call; unlike scanLeDevice(false) it does not
	 * cancel classic discovery.
	 */
	private Runnable mBleStopScanRunnable= new Runnable(){
		@Override
		public void run() {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);			
			stopRefreshAnimation();

		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than OK, such as declining to turn Bluetooth on, closes the list.
		if (resultCode != Activity.RESULT_OK) {
			finish();
		}
	}

	private final BroadcastReceiver mBleBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Only broadcasts during a connect started by a tap or the passcode dialog are
			// handled.
			if(mBleConnecting == false){
				return;
			}
			
			Log.i(TAG, "Handle Broadcast" + intent.getAction());
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

				Log.d(TAG, "Broadcast ACTION_BOND_STATE_CHANGED");

				BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (dev.equals(mSelectedDevice)) {
					// A missing state becomes ERROR, which matches no branch in checkBondState.
					int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
					checkBondState(state, false);
				}

			} else if ("BLE.ACTION_GATT_CONNECTED".equals(action)) {

				Log.d(TAG, "Broadcast ACTION_GATT_CONNECTED");

				// After connected to GATT, verify the passcode
				finishBleCameraConnection();

			} else if ("BLE.ACTION_GATT_DISCONNECTED".equals(action)) {
				Log.d(TAG, "Broadcast ACTION_GATT_DISCONNECTED");
				Log.e(TAG, "BLE Connection retry!");

				if (mSelectedDevice != null) {
					// With the count starting at 1, disconnects seen at counts 1, 2 and 3
					// reconnect, and the fourth is only logged.
					if(mBleConnectRetryCount<=BLE_CONNECTION_RETRY) {
						doBleConnect();
						mBleConnectRetryCount++;
					} else {
						Log.e(TAG, "BLE Connection Failed!");
					}
				}				

			}  else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
				Log.d(TAG, "ACTION_PAIRING_REQUEST");

				if(mBleConnecting){
					BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					int type = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);

					// Pairing requests for other devices are left to the system.
					if (dev.equals(mSelectedDevice)) {
						doOnBonding(type);
					}
				}
			}
		}
	};
	
	/**
	 * Loads a font asset and writes it into the static DEFAULT and MONOSPACE fields of Typeface by
	 * reflection, changing the defaults for the whole process; any failure is printed and the
	 * platform fonts stay.
	 */
	private void setDefaultFont() {
		try {
			final Typeface tface = Typeface.createFromAsset(getAssets(), "fonts/Helvetica.ttf"); 
			final Field staticField = 
					Typeface.class.getDeclaredField("DEFAULT"); 
			staticField.setAccessible(true); 
			staticField.set(null, tface); 
			final Field staticField2 = 
					Typeface.class.getDeclaredField("MONOSPACE"); 
			staticField2.setAccessible(true); 
			staticField2.set(null, tface); 
		
		}catch (NoSuchFieldException e) {
		    e.printStackTrace();
		}catch (IllegalAccessException e) {
		    e.printStackTrace();
		}catch (Throwable mE) {
			mE.printStackTrace(); 
		}		
	}
	
	/**
	 * Replaces any open dialog with a passcode dialog, shown only while not paused; a valid entry
	 * becomes the session passcode and starts the same bond check as a tap.
	 */
	private void showPasswordDialog(String mac){
		if( mAlertDialog != null){
			mAlertDialog.dismiss();
		}
		
		if(!mPause) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
			LayoutInflater inflater = LayoutInflater.from(this);
			View layout = inflater.inflate(R.layout.dialog_ble_passcode_layout, null);
	
			final EditText et = (EditText) layout.findViewById(R.id.passwordEditText);
			// Shows the typed characters instead of masking them.
			et.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
						
			et.setHint(R.string.ble_passcode);
			
			builder.setView(layout)
		       .setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int id ) {
					
					
					String psk = et.getText().toString();	
					byte[] psk1bytes = psk.getBytes();

					for (int i = 0; i < psk.length(); i ++) {
						byte bb = psk1bytes[i];
						
						// 48 to 57 are the ASCII codes of '0' to '9', so "12a4" is rejected at its
						// third byte with a toast and the dialog does nothing further.
						if ((bb >= 48 && bb <= 57) == false) {
							Toast.makeText(BleListActivity.this,R.string.ble_num_only, Toast.LENGTH_SHORT).show();
							return;
						}

					}
										
					// Held only in memory; it is stored for the MAC only after verification
					// accepts it.
					mSelectedDevicePasscode = psk;
						
					mBleConnecting = true;
					int state = mSelectedDevice.getBondState();
					checkBondState(state, true);	
			}})
			.setNegativeButton(getString(R.string.act_label_help_activity), new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int which) {		
					mAlertDialog.dismiss();
					startHelpViewPagerActivity(HelpPageMapping.PAGES_BLE_PASSCODE_HELP);
				}
			})
			.setCancelable(true);
		
			// Fetched after show() has created the dialog, then disabled until the watcher sees a
			// valid length.
			mAlertDialog = builder.show();
			final Button positiveBtn = mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			positiveBtn.setEnabled(false);
			
			TextWatcher watcher = new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					String psk1 = et.getText().toString();	
					// Exactly four characters enable Connect; the digit check happens on press.
					if (psk1.length() == 4) {
						positiveBtn.setEnabled(true);
					} else {
						positiveBtn.setEnabled(false);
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
			et.addTextChangedListener(watcher);
			
		}
	}
	
	/**
	 * Titles the progress dialog with the selected device's name, or a generic title when it has
	 * none, and sets the message; it shows only if not already up and not paused, so repeated
	 * calls just change the text.
	 */
	private void safeShowProgressDialog(int resId) {
		String mes = getString(resId);
		String BleDeviceName = mSelectedDevice.getName();
		if ( BleDeviceName != null) {
			mProgressDialog.setTitle(BleDeviceName);
		}
		else {
			mProgressDialog.setTitle(R.string.ble_activity_title);
		}

		mProgressDialog.setMessage(mes);
		if (!mProgressDialog.isShowing() && !mPause) {
			mProgressDialog.show();
		}
	}

	/**
	 * Replaces any progress or passcode dialog with an error dialog and clears the selection, so
	 * later bond, pairing or disconnect broadcasts no longer match a device.
	 */
	private void alertVerifiedFailedDialog() {
		if(mProgressDialog != null && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
		if(mAlertDialog != null && mAlertDialog.isShowing()){
			mAlertDialog.dismiss();
		}
		
		CustomDialogBuilder builder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
		builder.setTitle(R.string.dialog_msg_title_error);
		builder.setMessage(R.string.ble_verify_fail);
		mAlertDialog = builder.setPositiveButton(getString(R.string.dialog_confirm_ok),new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int which) {								
					dialog.dismiss();
				}
			}).setCancelable(true).show();
		
		mSelectedDevice = null;
	}
	
	/**
	 * Opens the help pager, passing the page list as the "pages" extra.
	 */
	private void startHelpViewPagerActivity(String[] pages){
		Intent intent = new Intent(this, HelpViewPagerActivity.class);

		intent.putExtra("pages", pages);	
		AppActiveUtils.startActivity(this, intent);
	}
}
