/*
 * Runs an Android bound service that owns one BLE GATT connection, finds one vendor service, turns
 * on notifications for its two respond characteristics and then sends queued requests one at a
 * time. Requests enter through sendBleRequest, wait in mBleRequestList, and are written only after
 * both notifications are on; the next is sent once the head gets a response, fails, or times out.
 * Incoming notifications are rebuilt from a length-prefixed byte stream in mNotifyByteBuff:
 * packets with the high bit set in their first byte complete the head request, and all others go
 * to BleController. Listener callbacks and notify handling are posted to mHandler, and connection
 * state reaches clients as broadcast intents.
 */
package com.nordevik.ble;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.nordevik.ble.BleController.BleRequest;
import com.nordevik.ble.BleController.BleRequestService;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Implements BleRequestService so BleController can hand it requests and drive connect, reconnect,
 * disconnect and stop.
 */
@SuppressLint("NewApi")
public class BLeService extends Service implements BleRequestService{
	/**
	 * ************************************************************************************
	 * Field
	 **************************************************************************************
	 */

	private final static String TAG = "BLeService";
	private final static boolean DEBUG_DUMP = false;

	/**
	 * Index in mNotifyByteBuff of the length byte of a packet that is still incomplete; reading
	 * restarts here when the next notification arrives.
	 */
	private int mPositionToRead;

	/**
	 * Sentinel for dequeueRequest(int) meaning remove the head whatever its seq is.
	 */
	private final static int REQ_SEQ_ANY = -999;
	/**
	 * This is broadcasted when GATT connect state changed to connected.
	 */
	public final static String ACTION_GATT_CONNECTED = "BLE.ACTION_GATT_CONNECTED";
	/**
	 * This is broadcasted when Gatt connect state changed to disconnected.
	 */
	public final static String ACTION_GATT_DISCONNECTED = "BLE.ACTION_GATT_DISCONNECTED";
	/**
	 * Sign Of error information.
	 */
	public final static String ERROR_INFORMATIOM = "BLE.ERROR_INFORMATIOM";

	// error code
	private static final int CODE_BASE = 1000;
	/**
	 * Error codes 1001 to 1007, sent as a decimal string in the "code" extra of an
	 * ERROR_INFORMATIOM broadcast.
	 */
	public static final int CODE_NO_EAGLE_SERVICE = CODE_BASE + 1;
	public static final int CODE_NOT_CONNECTED = CODE_BASE + 2;
	public static final int CODE_INVALID_UUID = CODE_BASE + 3;
	public static final int CODE_DISCONNECTED = CODE_BASE + 4;
	public static final int CODE_READ_FAIL = CODE_BASE + 5;
	public static final int CODE_WRITE_FAIL = CODE_BASE + 6;
	public static final int CODE_TIMEOUT = CODE_BASE + 7;

	public final static UUID UUID_HEART_RATE_MEASUREMENT = UUID
			.fromString(GattUtil.HEART_RATE_MEASUREMENT);

	/**
	 * Set by connect(); used to drop GATT callbacks from other devices and as the target for
	 * reconnect(), which needs an earlier connect().
	 */
	private BluetoothDevice mCurrentDevice;
	/**
	 * True while mTimeoutRunnable is scheduled; queueRequest checks it so only one timeout loop
	 * runs at a time.
	 */
	private boolean mTimeoutRunning;

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Looked up in onServicesDiscovered; every characteristic lookup goes through it, so it must
	 * be set before any read, write or notify setup.
	 */
	private BluetoothGattService mEagleService;
	private BleController mBleController;

	private Handler mHandler;

	/**
	 * While true, onConnectionStateChange returns at once, so the reconnect gap does not broadcast
	 * a disconnect.
	 */
	private boolean mIgnoreGattCallback;
	/**
	 * Set during reconnect: ACTION_GATT_CONNECTED is then held back until the first response
	 * arrives, or replaced by a disconnect broadcast if a request times out.
	 */
	private boolean mReconnectFlag;
	/**
	 * Becomes true only after the A9 respond descriptor write succeeds; until then sendOneRequest
	 * holds requests in the queue.
	 */
	private boolean mA9NotifyEnabled;

	/**
	 * True when the buffer ends in a partial packet, so the next notification is appended instead
	 * of replacing the buffer.
	 */
	private boolean mPacketContinue;

	/**
	 * FIFO of pending requests; only the head is ever in flight. Every access is synchronized on
	 * the list.
	 */
	private ArrayList<BleRequest> mBleRequestList = new ArrayList<BleRequest>();
	/**
	 * Reassembly buffer for notification bytes; starts at 128 bytes and is replaced by a larger
	 * one when a packet needs more room.
	 */
	private ByteBuffer mNotifyByteBuff = ByteBuffer.allocate(128);

	// Binder given to clients
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Period in milliseconds between timeout checks of the head request.
	 */
	private int TIMEOUT_INTERVAL = 1000;

	/**
	 * Class used for the client Binder. Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder {
		BLeService getService() {
			// Return this instance of LocalService so clients can call public
			// methods
			return BLeService.this;
		}
	}

	/**
	 * The service is starting, due to a call to startService()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// The handler is created here, on the thread that runs onCreate, and all listener
		// callbacks are later posted to it.
		mHandler = new Handler();

		Log.d(TAG, "onCreate");
		initBlueTooth();
	}

	/**
	 * A client is binding to the service with bindService()
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind");
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "onUnBind");
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the GATT and drops queued requests before the service goes away.
		disConnect();
		Log.d(TAG, "onDestroy");
	}

	/**
	 * Disconnects and stops this service.
	 */
	@Override
	public void stopService() {
		disConnect();
		stopSelf();
	}

	@Override
	public void reconnectGatt() {
		reconnect();
	}

	@Override
	public void disconnectGatt() {
		disConnect();
	}

	public void cancelConnect() {
		disConnect();
	}

	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 */
	private void initBlueTooth() {
		// Fetches the manager and adapter only if they are null, so it can be called again after
		// disConnect clears mBluetoothAdapter.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) this
					.getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
			}
		}

		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = mBluetoothManager.getAdapter();
			if (mBluetoothAdapter == null) {
				Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			}
		}
	}

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 * 
	 * @param address
	 *            The device address of the destination device.
	 * 
	 * @return Return true if the connection is initiated successfully. The
	 *         connection result is reported asynchronously through the
	 *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 *         callback.
	 */
	public boolean connect(final String address) {
		// Each fresh connect starts with notifications treated as off and out of reconnect mode,
		// so ACTION_GATT_CONNECTED is broadcast as soon as the service is found.
		mA9NotifyEnabled = false;
		mReconnectFlag = false;
		initBlueTooth();
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG,
					"BluetoothAdapter not initialized or unspecified address.");
			return false;
		} else {
			final BluetoothDevice device = mBluetoothAdapter
					.getRemoteDevice(address);
			if (device == null) {
				Log.w(TAG, "Device not found.  Unable to connect.");
				return false;
			}
			mCurrentDevice = device;
			mBleController = BleController.getSharedInstance();
			// autoConnect is false here, so the system tries a direct connection to this device
			// once instead of waiting in the background for it.
			mBluetoothGatt = mCurrentDevice.connectGatt(getApplicationContext(),
					false, mGattCallback);
			return true;
		}
	}

	private void reconnect() {
		mA9NotifyEnabled = false;
		// Set before disConnect so state changes caused by tearing down the old GATT are ignored.
		mIgnoreGattCallback = true;
		mReconnectFlag = true;
		disConnect();

		// The new connection is opened 300 ms later; the flag is cleared inside the task, so
		// callbacks during the gap stay ignored.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mIgnoreGattCallback = false;
				initBlueTooth();
				// autoConnect is true on reconnect, so the system connects whenever the device
				// becomes reachable.
				mBluetoothGatt = mCurrentDevice.connectGatt(
						getApplicationContext(), true, mGattCallback);
			}
		}, 300);
	}

	/**
	 * Cancel the current connection attempt or disconnects a established
	 * connection. The disconnection result is reported asynchronously through
	 * the {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)} callback.
	 */
	private void disConnect() {

		// clean the request queue
		mTimeoutRunning = false;
		// Pending requests are dropped here without their listeners being called; the timeout tick
		// already posted sees mTimeoutRunning false and stops.
		clearRequestQueue();

		if (mBluetoothAdapter != null) {
			if (mBluetoothAdapter.isDiscovering()) {
				mBluetoothAdapter.cancelDiscovery();
			}
			// Clearing the adapter makes the next connect or reconnect fetch it again through
			// initBlueTooth.
			mBluetoothAdapter = null;
		}
		if (mBluetoothGatt != null) {
			// disconnect ends the link and close frees the GATT client; mBluetoothGatt is then
			// nulled so later callbacks fail the null check in onConnectionStateChange.
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	/**
	 * Enables or disables notification on a give characteristic.
	 * 
	 * @param characteristic
	 *            Characteristic to act on.
	 * @param enable
	 *            If true, enable notification. False otherwise.
	 * 
	 * @return If true enable notification status success. False otherwise.
	 */
	private boolean setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, Boolean enable) {
		boolean result = false;
		if (mBluetoothGatt == null) {
			return false;
		}
		// Enabling locally only routes notifications to this client; the remote side starts
		// sending once the client configuration descriptor below is written.
		mBluetoothGatt.setCharacteristicNotification(characteristic, enable);
		BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(UUID
						.fromString(GattUtil.CLIENT_NOTIFICATION_DESCRIPTOR_UUID));
		// The result only says whether the write was started; the outcome arrives in
		// onDescriptorWrite, which drives the next setup step.
		result = writeDescriptor(descriptor,
				enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
						: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

		return result;
	}

	private boolean writeCharacteristic(
			BluetoothGattCharacteristic characteristic, byte[] value) {
		boolean result = false;
		if (mBluetoothGatt == null) {
			return false;
		}
		// The value is set on the characteristic object and then written; the true result only
		// means the write was queued.
		characteristic.setValue(value);
		result = mBluetoothGatt.writeCharacteristic(characteristic);

		return result;
	}

	/**
	 * Request reading a given {@code BluetoothGattCharacteristic}. The read
	 * result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, BluetoothGattCharacteristic, int)}
	 * callback.
	 * 
	 * @param characteristic
	 *            Characteristic to read.
	 * 
	 * @return true, if a request to read the characteristic has been initiated
	 *         successfully.
	 */
	private boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
		boolean result = false;
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return false;
		}
		result = mBluetoothGatt.readCharacteristic(characteristic);

		return result;
	}

	/**
	 * Request reading a given {@code BluetoothGattDescriptor}. The read result
	 * is reported asynchronously through the
	 * {@code BluetoothGattCallback#onDescriptorRead(android.bluetooth.BluetoothGatt, BluetoothGattDescriptor, int)}
	 * callback.
	 * 
	 * @param descriptor
	 *            The descriptor to read from the associated remote device.
	 */
	private void readDescriptor(BluetoothGattDescriptor descriptor) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.readDescriptor(descriptor);
	}

	/**
	 * Request writing a given {@code BluetoothGattDescriptor}. The write result
	 * is reported asynchronously through the
	 * {@code BluetoothGattCallback#onDescriptorWrite(android.bluetooth.BluetoothGatt, BluetoothGattDescriptor, int)}
	 * result.
	 * 
	 * @param descriptor
	 *            The descriptor to write to associated remote device.
	 * @param value
	 *            The value want to write.
	 * @return true, if a request to write the descriptor has been initiated
	 *         successfully.
	 */
	private boolean writeDescriptor(BluetoothGattDescriptor descriptor,
			byte[] value) {
		boolean result = false;
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return false;
		}
		// Like characteristic writes, the value is stored on the descriptor first and the write
		// result arrives later in onDescriptorWrite.
		descriptor.setValue(value);
		result = mBluetoothGatt.writeDescriptor(descriptor);

		return result;
	}

	/**
	 * Implements callback methods for GATT events that the app cares about. For
	 * example,connection change and services discovered.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			if (mIgnoreGattCallback) {
				Log.d(TAG, "mIgnoreGattCallback");
				return;
			}

			// Callbacks from another device, or arriving after disConnect nulled mBluetoothGatt,
			// are dropped.
			if (!gatt.getDevice().equals(mCurrentDevice) || mBluetoothGatt == null) {
				// ignore some unmatched callback.
				return;
			}

			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "Connected to GATT server.");
				// Attempts to discover services after successful connection.
				boolean ok = mBluetoothGatt.discoverServices();
				if(!ok){
					Log.i(TAG, "Attempting to start service discovery:" + ok);
					broadcastAction(ACTION_GATT_DISCONNECTED);
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "Disconnected from GATT server.");
				broadcastAction(ACTION_GATT_DISCONNECTED);
				
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.i(TAG, "onServicesDiscovered status" + status);
			// A failed discovery or a missing vendor service both fall through to the error and
			// disconnect broadcasts at the end.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				mEagleService = gatt.getService(UUID
						.fromString(GattUtil.EAGLE_SERVICE));
				if (mEagleService != null) {
					Log.i(TAG, "enable notification delay");
					// Notification setup waits 500 ms after discovery. In reconnect mode the
					// connected broadcast is deferred to the first response instead.
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (!mReconnectFlag) {
								broadcastAction(ACTION_GATT_CONNECTED);
							}
							Log.i(TAG, "enable notification");
							// Starts the setup chain: MCU descriptor write, then in
							// onDescriptorWrite the A9 one, and only then are requests sent.
							enableBleCharacteristicNotification(
									BleController.EagleUuidRespondMcu, true);
							mA9NotifyEnabled = false;
						}
					}, 500);
					return;
				}
			}
			broadcastError(ERROR_INFORMATIOM, CODE_NO_EAGLE_SERVICE);
			broadcastAction(ACTION_GATT_DISCONNECTED);

		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			characteristic.getUuid();
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// Only failed writes are handled here; a successful write stays at the head of the
			// queue until its response notification or a timeout.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.d(TAG, "mA9NotifyEnabled" + mA9NotifyEnabled + "next req");
				BleRequest currentReq = dequeueRequest();
				handleBleRequestFailed(currentReq, CODE_NOT_CONNECTED);
				checkAndSendNextRequest();
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			UUID respondUuid = characteristic.getUuid();
			byte[] data = characteristic.getValue();

			// Continuation case: the new bytes go after the current limit and reading restarts at
			// mPositionToRead.
			if (mPacketContinue) {
				// When the bytes will not fit, the unread part is moved to a new buffer. Example:
				// capacity 128, limit 120, mPositionToRead 100, 20 new bytes: 140 exceeds 128, the
				// 20 unread bytes move to a new 128-byte buffer with limit 20, and the append
				// below makes the limit 40.
				if (mNotifyByteBuff.limit() + data.length > mNotifyByteBuff
						.capacity()) {
					// move the unread bytes to the front, growing if needed
					mNotifyByteBuff.position(mPositionToRead);
					ByteBuffer unread = mNotifyByteBuff.slice();
					mNotifyByteBuff = ByteBuffer.allocate(Math.max(
							mNotifyByteBuff.capacity(), unread.remaining()
									+ data.length));
					mNotifyByteBuff.put(unread);
					mNotifyByteBuff.flip();
					mPositionToRead = 0;
				}
				// Grows the limit to cover the new bytes, writes them at the old limit, then moves
				// back to the saved length byte so parsing starts from it.
				int buffLen = mNotifyByteBuff.limit();
				mNotifyByteBuff.limit(buffLen + data.length);
				mNotifyByteBuff.position(buffLen);
				mNotifyByteBuff.put(data);
				mNotifyByteBuff.position(mPositionToRead);
			} else {
				// delete all old data
				if (data.length > mNotifyByteBuff.capacity()) {
					mNotifyByteBuff = ByteBuffer.allocate(data.length);
				}
				mNotifyByteBuff.limit(data.length);
				mNotifyByteBuff.rewind();
				mNotifyByteBuff.put(data);
				mNotifyByteBuff.rewind();
			}

			// Each packet is one length byte followed by that many bytes. Example: 3 bytes then
			// 0x81, 0x00, 0x05 is one packet of 3 bytes.
			int len = mNotifyByteBuff.get();
			// Too short: the length byte has been read but the packet is incomplete. Example: 5,
			// a, b leaves 2 bytes, so parsing waits; a next notification c, d, e gives limit 6 and
			// a full 5-byte packet.
			if (len > mNotifyByteBuff.remaining()) {
				// do nothing, wait for next notification.
				mPacketContinue = true;
				return;
			}
			// Full packet present, so the reassembly state is reset before parsing.
			mPositionToRead = 0;
			mPacketContinue = false;
			for (;;) {
				// A length below 1 ends parsing and leaves the remaining bytes unread.
				if (len < 1) {
					return;
				}

				byte[] paddingData = new byte[len];
				mNotifyByteBuff.get(paddingData, 0, len);
				// The first byte of each packet decides its kind: high bit set means a response to
				// a queued request.
				int what = paddingData[0] & 0xff;
				if ((what & 0x80) == 0x80) {
					// req/rsp mode
					BleRequest currentReq = dequeueRequestByAck(what);
					if (currentReq != null) {
                        handleBleRequestRespond(currentReq,
                                BluetoothGatt.GATT_SUCCESS, paddingData);
					} else {
						Log.w(TAG, "no relative request found! what:" + what);
					}
					// After a reconnect, the first response confirms the link, so the delayed
					// connected broadcast is sent here once.
					if (mReconnectFlag) {
						mReconnectFlag = false;
						broadcastAction(ACTION_GATT_CONNECTED);
					}
					// Whether or not it matched, a response frees the link for the next queued
					// request.
					checkAndSendNextRequest();
				} else {
					// notification
					handleBleNotify(respondUuid, paddingData);
				}

				// handle sticky packet situation
				if (mNotifyByteBuff.remaining() <= 0) {
					return;
				} else {
					len = mNotifyByteBuff.get();
					if (len > mNotifyByteBuff.remaining()) {
						// A trailing partial packet: the position minus one points back at its
						// length byte, saved for the next notification.
						mPositionToRead = mNotifyByteBuff.position() - 1;
						mPacketContinue = true;
						return;
					}
				}
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				broadcastError(ERROR_INFORMATIOM, CODE_READ_FAIL);
			}

		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				UUID characteristicUUID = descriptor.getCharacteristic()
						.getUuid();
				// The A9 descriptor is written last, so its success marks the end of setup and
				// releases the waiting queue.
				if (characteristicUUID.equals(BleController.EagleUuidRespondA9)) {
					Log.d(TAG, "enable A9 notify ok");
					mA9NotifyEnabled = true;
					checkAndSendNextRequest();
				} else if (characteristicUUID
						.equals(BleController.EagleUuidRespondMcu)) {
					Log.d(TAG, "enable MCU notify ok");
					// MCU notify is on; A9 notify is enabled next unless it is already on.
					if (!mA9NotifyEnabled) {
						enableBleCharacteristicNotification(
								BleController.EagleUuidRespondA9, true);
					}
				}
			} else {
				// Any failed descriptor write ends setup with a write error and a disconnect
				// broadcast.
				Log.d(TAG, "enable MCU notify failed??");
				broadcastError(ERROR_INFORMATIOM, CODE_WRITE_FAIL);
				broadcastAction(ACTION_GATT_DISCONNECTED);
			}
		}
	};

	/**
	 * Sending an action broadcast.
	 * 
	 * @param action
	 *            current action which is broadcasted.
	 */
	private void broadcastAction(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

    private void broadcastError(final String action, int code) {
		final Intent intent = new Intent(action);
		// The code travels as a string under the "code" extra, not as an int.
		intent.putExtra("code", String.valueOf(code));
		sendBroadcast(intent);
	}

    private void handleBleRequestRespond(final BleRequest req, final int code,
                                         final byte[] data) {
		Log.d(TAG, "rsp->req:" + req.toSring() + " RspHex:"
				+ BleUtil.getHexString(data));
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// Responses need at least two bytes; shorter data or a non-success code ends the
				// request with status -1 and no data.
				if (code == BluetoothGatt.GATT_SUCCESS && data.length >= 2) {
					byte[] newData = data;
					// support 2 bytes length packet like 0x8c, 0x05
					if (data.length == 2) {
						newData = new byte[3];
						newData[0] = data[0];
						newData[1] = 0x00;
						newData[2] = data[1];
					}
					int bleStatus = newData[1] & 0xff;
					// The parsed value picks the listener form: -1 gives no data, -99999 passes
					// the raw bytes, and any other value is passed as the simple code.
					int simpleCode = BleController.helpParseCommonSimpleCode(
							req.uuid, newData);
					if (simpleCode == -1) {
						req.listener.OnBleRequestFinish(code, -1, null);
                    } else if (simpleCode == -99999) {
                        req.listener.OnBleRequestFinish(code, bleStatus, newData);
                    } else {
                        req.listener.OnBleRequestFinish(code, bleStatus, simpleCode);
                    }
				} else {
					req.listener.OnBleRequestFinish(code, -1, null);
				}
			}
		});
	}

    private void handleBleNotify(final UUID uuid, final byte[] data) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (mBleController != null) {
					mBleController.handleNotifyData(uuid.toString(), data);
				}
			}
		});
	}

	/**
	 * A null request is ignored, so callers may pass the result of a dequeue that found an empty
	 * queue.
	 */
	private void handleBleRequestFailed(final BleRequest req, final int code) {
		if (req != null) {
			mHandler.post(new Runnable() {
    	
				@Override
				public void run() {
					req.listener.OnBleRequestFinish(code, -1, null);
				}
			});
		}
	}

	@Override
	public void sendBleRequest(BleRequest request) {
		// reject requests to unknown characteristics.
		if (!isValidRequestUuid(request.uuid)) {
			Log.w(TAG, "EAGLE uuid: invalid!!!");
			handleBleRequestFailed(request, CODE_INVALID_UUID);
			return;
		}

		// The timeout is measured from queueing, so time spent waiting behind other requests
		// counts against it.
		request.startTime = System.currentTimeMillis();
		// Only a request that lands in an empty queue is sent now; later ones are sent by
		// checkAndSendNextRequest.
		boolean sendImmediatelly = queueRequest(request);
		if (sendImmediatelly) {
			boolean ok = sendOneRequest(request);
			if (!ok) {
				// A failed first send is removed so the next queued request can be tried.
				dequeueRequest();
				handleBleRequestFailed(request, CODE_NOT_CONNECTED);
				checkAndSendNextRequest();
			}
		}
	}

	private void checkEagleServiceAndGattCharacteristic() {
	}

    /**
     * queue new request.
     *
     * @param request
     * @return true if send request immediately.
     */
    private boolean queueRequest(final BleRequest request) {
        // Returns true only when the list holds exactly this request after adding it, meaning
        // nothing is in flight.
        boolean result = true;
        int len;
        Log.d(TAG, "BLE>>" + request.toSring());

        synchronized (mBleRequestList) {
            mBleRequestList.add(request);
            len = mBleRequestList.size();
        }

        // Starts the once-per-interval timeout check if it is not already running; it stops itself
        // once the queue is empty.
        if (!mTimeoutRunning) {
            mTimeoutRunning = true;
            mHandler.postDelayed(mTimeoutRunnable, TIMEOUT_INTERVAL);
        }
        result = (len == 1);
        return result;
    }

	private BleRequest peekQueuedRequest() {
		synchronized (mBleRequestList) {
			if (mBleRequestList.size() == 0) {
				return null;
			} else {
				return mBleRequestList.get(0);
			}
		}
	}

	/***
	 * Removes and returns the first request in the queue, or null if the
	 * queue is empty.
	 * 
	 * @return the removed request
	 */
	private BleRequest dequeueRequest() {
		return dequeueRequest(REQ_SEQ_ANY);
	}

	/**
	 * With a real seq, the head is removed only if it still has that seq, so a head that changed
	 * after a peek is left alone.
	 */
	private BleRequest dequeueRequest(int seq) {
		BleRequest request = null;
		synchronized (mBleRequestList) {
			if (mBleRequestList.size() != 0) {
				if (seq == REQ_SEQ_ANY) {
					request = mBleRequestList.remove(0);
				} else {
					BleRequest checkReq = mBleRequestList.get(0);
					if (checkReq.seq == seq) {
						request = mBleRequestList.remove(0);
					}
				}
			}
		}

		return request;
	}

	private void clearRequestQueue() {
		Log.d(TAG, "clearRequestQueue");
		synchronized (mBleRequestList) {
			mBleRequestList.clear();
		}
	}

    private BleRequest dequeueRequestByAck(int ack) {
		BleRequest request = null;
		// Strips the response flag bit to get the command number; only the head request is
		// compared.
		int cmd = ack & 0x7F;

		synchronized (mBleRequestList) {
			if (mBleRequestList.size() != 0) {
				BleRequest checkReq = mBleRequestList.get(0);
				if (checkReq.cmd == cmd) {
					request = mBleRequestList.remove(0);
				}
			}
		}

		return request;
	}

	@SuppressLint("DefaultLocale")
	private boolean isValidRequestUuid(final UUID uuid) {
		return uuid.equals(BleController.EagleUuidRequestMcu)
				|| uuid.equals(BleController.EagleUuidRequestA9);
	}

	private boolean sendOneRequest(BleRequest request) {
		boolean result = true;

		// Before A9 notify is enabled this reports success without writing, so the request stays
		// queued and is sent when setup calls checkAndSendNextRequest.
		if (!mA9NotifyEnabled) {
			Log.i(TAG, "send no request before A9 notification enable");
		} else {
			BluetoothGattCharacteristic c = getEagleCharacteristic(request.uuid);
			result = (c != null) ? writeCharacteristic(c, request.getData())
					: false;
		}
		return result;
	}

	/**
	 * Called when when <br>
	 * 1. write one request to A9/MCU<br>
	 * 2. respond one request from A9/MCU(receive intention)
	 */
	private void checkAndSendNextRequest() {
		BleRequest newReq = peekQueuedRequest();
		// Sends the head request; each one that fails to start is removed and failed, and the next
		// is tried until one starts or the queue is empty.
		while (newReq != null) {
			boolean sendOk = sendOneRequest(newReq);
			if (sendOk) {
				break;
			} else {
				dequeueRequest();
				handleBleRequestFailed(newReq, CODE_NOT_CONNECTED);
			}

			newReq = peekQueuedRequest();
		}
	}

    private void enableBleCharacteristicNotification(UUID uuid, boolean enabled) {
		BluetoothGattCharacteristic c = getEagleCharacteristic(uuid);
		if (c != null) {
			final int charaProp = c.getProperties();
			// The characteristic must advertise notify; otherwise, or if setup or lookup fails,
			// the code falls through to the error and disconnect broadcasts.
			if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
				boolean ok = setCharacteristicNotification(c, enabled);
				if (ok) {
					return;
				} else {
					Log.e(TAG, "Characteristic:" + uuid.toString()
							+ "setCharacteristicNotification failed!!");
				}
			} else {
				Log.e(TAG, "Characteristic:" + uuid.toString()
						+ " not support notify!!");
			}

		} else {
			Log.e(TAG, "Characteristic null!!!");
		}
		broadcastError(ERROR_INFORMATIOM, CODE_NO_EAGLE_SERVICE);
		broadcastAction(ACTION_GATT_DISCONNECTED);
	}

    private BluetoothGattCharacteristic getEagleCharacteristic(UUID uuid) {
		BluetoothGattCharacteristic characteristic = null;
		if (mEagleService == null) {
			Log.e(TAG, "mEagleService not found yet!!!");
		} else {
			characteristic = mEagleService.getCharacteristic(uuid);
		}

		return characteristic;
	}

    @SuppressWarnings("unused")
	private UUID getRelativedRequestUuid(UUID respondUuid) {
		return respondUuid.equals(BleController.EagleUuidRespondMcu) ? BleController.EagleUuidRequestMcu
				: (respondUuid.equals(BleController.EagleUuidRespondA9) ? BleController.EagleUuidRequestA9
						: null);
	}

	private Runnable mTimeoutRunnable = new Runnable() {

		@Override
		public void run() {
			Log.w(TAG, "mTimeoutRunnable...");
			if (!mTimeoutRunning) {
				return;
			}

			long now = System.currentTimeMillis();
			BleRequest req = peekQueuedRequest();
			if (req == null) {
				mTimeoutRunning = false;
			} else {
				// Only the head request is checked. Example: timeout 3000 and startTime 0 fails at
				// the first tick with now at or after 3000.
				if ((now - req.startTime >= req.timeout)) {
					final BleRequest timeoutReq = dequeueRequest(req.seq);
					if (timeoutReq != null) {
						Log.w(TAG, "BleRequest Timeout!" + req.seq);
						handleBleRequestFailed(timeoutReq, CODE_TIMEOUT);
						checkAndSendNextRequest();
						// A timeout during reconnect means the link never answered, so a
						// disconnect is broadcast and reconnect mode ends.
						if (mReconnectFlag) {
							broadcastAction(ACTION_GATT_DISCONNECTED);
							mReconnectFlag = false;
						}
					}
				}

				// Reschedules itself while running; disConnect clears the flag, which stops the
				// loop at the next tick.
				if (mTimeoutRunning) {
					mHandler.postDelayed(mTimeoutRunnable, TIMEOUT_INTERVAL);
				}
			}
		}
	};

}
