/*
 * Shows the Wi-Fi access points whose SSID matches a semicolon-separated filter, and lets the user
 * connect to them or forget them. onResume turns Wi-Fi on if needed, starts the Scanner loop,
 * registers a broadcast receiver and builds the list. Later scan-result and network-state
 * broadcasts rebuild the list through constructAccessPoints and refresh the connected entry
 * through updateConnectionState. A tap goes through prepareSelectNetwork, which asks for a
 * password, adds a new configuration or enables a saved one, then saveUserSelectedNetwork records
 * the choice and schedules an 8-second check. When the chosen SSID reports connected, the activity
 * returns RESULT_OK and finishes; onPause undoes what onResume registered.
 */
package com.nordevik.wifi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.eagle.AppActiveUtils;
import com.nordevik.eagle.EagleSharedReference;
import com.nordevik.eagle.R;
import com.nordevik.jpush.JPushReceiveAction;
import com.nordevik.jpush.JPushReceiver;
import com.iv.ant.AntAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class WifiActivity extends Activity {

	private static final String TAG = "WifiActivity";
	private static final boolean DEBUG = false;
	private static final boolean DEBUG_MORE = false;

	/**
	 * Scanner reposts its message this long after each scan attempt, so scans repeat every 10
	 * seconds while the loop runs.
	 */
	private static final int WIFI_RESCAN_INTERVAL_MS = 10 * 1000;

	/** Security types of access points. */
	public static final String OPEN = "Open";
	/**
	 * getScanResultSecurity checks these strings against a scan result's capabilities in the order
	 * EAP, PSK, WEP; OPEN is the fallback when none is found.
	 */
	public static final String WEP = "WEP";
	public static final String PSK = "PSK";
	public static final String EAP = "EAP";

	/**
	 * Used only when the filter resource lookup in onCreate gives null.
	 */
	private static final String WIFI_SSID_FILTER = "";

	/** Finish the activity once the selected network is connected. */
	private static final boolean AUTO_FINISH_ON_CONNECTION = true;

	private WifiManager mWifiManager;
	private Context mContext;
	private View mRootView;

	/** Store the last info of connected network */
	private WifiInfo mLastInfo;

	/** Store the detail network state */
	private NetworkInfo.DetailedState mLastState;
	/**
	 * Unquoted SSID the user last picked; compared with the live connection SSID to decide when to
	 * finish, and reset to empty in onResume.
	 */
	private String mSelectNetworkSSID;
	/**
	 * Original action view of the refresh menu item, kept so stopRefresh can put it back after the
	 * spinning view replaces it.
	 */
	private View mSavedActionView;
	private String mSsidFilter = null;

	/** Handle the wifi scanning event. */
	private Scanner mScanner = new Scanner();

	/** synchronize update wifi state */
	private AtomicBoolean mConnected = new AtomicBoolean(false);

	/** List view and the related adapter */
	private ListView mWifiListView;
	/**
	 * Rows shown by the adapter, sorted by SSID ignoring case; refilled in place by
	 * constructAccessPoints.
	 */
	private ArrayList<WifiAccessPoint> mAccessPoints = new ArrayList<WifiAccessPoint>();
	/**
	 * SSID to row lookup used by the click handlers; after constructAccessPoints it holds the same
	 * objects as mAccessPoints, one per SSID.
	 */
	private HashMap<String, WifiAccessPoint> mApMap = new HashMap<String, WifiAccessPoint>();
	private WifiAdapter mWifiAdapter;
	private JPushReceiveAction mReceiveAction;
	/**
	 * Set only by saveUserSelectedNetwork and cleared in onResume; a connected broadcast finishes
	 * the activity only while this is true.
	 */
	private boolean mSelectedClick;

	/** Receive the default wifi status change event */
	private BroadcastReceiver mReceiver;
	private EagleSharedReference mSharePrefer;
	private MenuItem mRefreshItem;
	private ProgressBar mProgressBar;
	/**
	 * Lowercased parts of the filter; an SSID is shown when its lowercased form contains any part.
	 */
	private String[] mSsidFilterList;

	/**
	 * Registered in onResume; forwards upgrade pushes to mReceiveAction, which shows the push
	 * dialog.
	 */
	private JPushReceiver.ReceivePushListener mPushListener = new JPushReceiver.ReceivePushListener() {

		@Override
		public void onReceiveUpgradeMsg(int type) {
			mReceiveAction.showJPushDialog(type);
		}
	};

	/**
	 * Mirrors onResume: stops scan messages and unregisters the receiver registered there.
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
	 * the two calls must stay paired.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mScanner.pause();
		AntAgent.onPause(this);
		unregisterReceiver(mReceiver);
		AppActiveUtils.onActivityPause(TAG);
		mReceiveAction.setActivityPauseValue(true);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayShowHomeEnabled(false);

		mContext = this;

		mSsidFilter = getString(R.string.wifi_ssid_filters);
		if (mSsidFilter == null)
			mSsidFilter = WIFI_SSID_FILTER;

		mReceiveAction = JPushReceiveAction.getInstance(mContext);

		// Splits the filter at semicolons after lowercasing, so "Abc;Xyz" becomes ["abc", "xyz"]
		// for the matching in isOurWeyeFeye.
		mSsidFilterList = mSsidFilter.toLowerCase(Locale.US).split(";");

		// Must run before anything touches mWifiAdapter, mProgressBar or mRootView; the
		// constructAccessPoints call in onResume depends on it.
		setupUi();

		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		// Created here but registered only in onResume, so broadcasts arrive only while the
		// activity is resumed.
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				handleBoardcastEvent(context, intent);
			}
		};

		mSharePrefer = EagleSharedReference.getSharedReference(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AntAgent.onResume(this);
		AppActiveUtils.onActivityResume(TAG);
		// Turn on the wifi if needed
		if (mWifiManager.isWifiEnabled()) {
			// trigger a scan to refresh uppper info
			mScanner.forceScan();
		} else {
			// setWifiEnabled reports whether the request was accepted; a scan is started only
			// then, otherwise the user gets a toast.
			boolean enable = mWifiManager.setWifiEnabled(true);
			if (enable)
				mScanner.forceScan();
			else
				Toast.makeText(mContext, "Wi-Fi enabled fails !",
						Toast.LENGTH_LONG).show();
		}

		// Registered after the scan request; the scan results arrive through this receiver as
		// SCAN_RESULTS_AVAILABLE_ACTION.
		registerForWifiBroadcasts();

		// Builds the list right away from saved configurations and the last scan results, before
		// any new broadcast arrives.
		constructAccessPoints();
		mSelectedClick = false;
		mSelectNetworkSSID = "";

		mSharePrefer.preparePassword();

		JPushReceiveAction.getInstance(this).setActivityPauseValue(false);
		JPushReceiver.setReceivePushListener(mPushListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.station_menu, menu);
		mRefreshItem = menu.findItem(R.id.refresh);
		// Saved before refresh swaps in the spinning view, so stopRefresh can restore this one.
		mSavedActionView = mRefreshItem.getActionView();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled;
		switch (item.getItemId()) {
		case R.id.refresh:
			refresh();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	/**
	 * Empties both collections and shows the progress bar, so the list stays blank until the next
	 * scan-results broadcast rebuilds it through constructAccessPoints.
	 */
	private void doRefresh() {

		mScanner.forceScan();
		mAccessPoints.clear();
		mApMap.clear();
		mProgressBar.setVisibility(View.VISIBLE);
		mWifiAdapter.notifyDataSetChanged();
	}

	/**
	 * Does nothing until onCreateOptionsMenu has set mRefreshItem. It puts an endlessly rotating
	 * image in the menu item; stopRefresh restores it once constructAccessPoints finds at least
	 * one access point.
	 */
	private void refresh() {

		if (mRefreshItem != null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View refreshView = inflater.inflate(
					R.layout.refresh_action_view, null);
			ImageView view = (ImageView) refreshView
					.findViewById(R.id.refresh_img);
			Animation refreshAnim = AnimationUtils.loadAnimation(mContext,
					R.anim.clockwise_ani_refresh);
			refreshAnim.setRepeatCount(Animation.INFINITE);
			view.startAnimation(refreshAnim);
			mRefreshItem.setActionView(refreshView);
			doRefresh();
		}
	}

	/**
	 * Clears the rotation and puts back the view saved in onCreateOptionsMenu.
	 */
	private void stopRefresh() {

		if (mRefreshItem != null) {
			final View v = mRefreshItem.getActionView();
			if (v != null) {
				v.clearAnimation();
			}
			mRefreshItem.setActionView(mSavedActionView);
		}
	}

	/**
	 * Broadcasts for supplicant connection changes and network ID changes also reach
	 * handleBoardcastEvent, but no branch there acts on them.
	 */
	private void registerForWifiBroadcasts() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter
				.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
		mContext.registerReceiver(mReceiver, intentFilter);
	}

	private void setupUi() {
		setContentView(R.layout.wifi_activity_layout);
		mRootView = findViewById(R.id.wifiRoot);
		mWifiListView = (ListView) findViewById(R.id.wifiListView);
		mProgressBar = (ProgressBar) findViewById(R.id.wifiProgressBar);

		// The adapter is handed mAccessPoints, which the code later clears and refills in place,
		// each time followed by notifyDataSetChanged.
		mWifiAdapter = new WifiAdapter(this, mAccessPoints);

		mWifiAdapter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Row views carry their SSID as the tag, which is the key into mApMap. Tapping a
				// network that is already connected does nothing.
				String ssid = (String) v.getTag();
				WifiAccessPoint selectAP = mApMap.get(ssid);
				NetworkInfo.DetailedState state = selectAP.getState();

				if (state != NetworkInfo.DetailedState.CONNECTED)
					prepareSelectNetwork(ssid, null);
			}
		});

		mWifiAdapter.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// A long press opens the action dialog built in forgetNetwork.
				String ssid = (String) v.getTag();
				forgetNetwork(mApMap.get(ssid));
				return true;
			}
		});
		mWifiListView.setAdapter(mWifiAdapter);
		mWifiListView.setClickable(true);
	}

	/**
	 * Marks the SSID as the user's choice so a later connected broadcast can finish the activity.
	 * For a network that is not yet connected, it highlights the row and schedules a check on the
	 * UI thread.
	 */
	private void saveUserSelectedNetwork(final String ssid) {
		mSelectedClick = true;
		mSelectNetworkSSID = ssid;
		WifiAccessPoint selectAP = mApMap.get(ssid);
		NetworkInfo.DetailedState state = selectAP.getState();
		if (state != NetworkInfo.DetailedState.CONNECTED) {
			mWifiAdapter.selectNetwork(ssid);

			// check if the selected network can succesfully access to network
			mRootView.postDelayed(new Runnable() {

				@Override
				public void run() {
					// When clearSelectNetwork returns false, the saved configuration and stored
					// password are dropped, and the entry is marked new, so the next tap asks for
					// a password again.
					boolean result = mWifiAdapter
							.clearSelectNetwork(NetworkInfo.DetailedState.FAILED);
					if (!result) {
						// forget the selected network and wait for retry
						WifiAccessPoint ap = mApMap.get(ssid);
						if (ap != null) {
							mWifiManager.removeNetwork(ap.getConfig().networkId);
							mSharePrefer.removeWifiPassword(ap.ssid);
							ap.setNewConfig(true);
							mSharePrefer.savePasswordToDisk();
						}
					}
				}
			}, 8 * 1000); // give up on the connection after 8 seconds
		}
	}

	/**
	 * Groups values by key in lists that start with capacity 3. getAll returns an empty immutable
	 * list for an unknown key instead of null, so callers can loop without checks.
	 */
	private class Multimap<K, V> {
		private HashMap<K, List<V>> store;

		Multimap() {
			store = new HashMap<K, List<V>>();
		}

		List<V> getAll(K key) {
			List<V> values = store.get(key);
			return values == null ? Collections.<V> emptyList() : values;
		}

		void put(K key, V val) {
			List<V> curVals = store.get(key);
			if (curVals == null) {
				curVals = new ArrayList<V>(3);
				store.put(key, curVals);
			}
			curVals.add(val);
		}
	}

	/**
	 * Merges saved configurations with the latest scan results, keeps only filter-matching SSIDs
	 * seen in the scan, and republishes them. A saved network absent from the scan is not shown.
	 */
	private ArrayList<WifiAccessPoint> constructAccessPoints() {
		ArrayList<WifiAccessPoint> accessPoints = new ArrayList<WifiAccessPoint>();
		ArrayList<WifiAccessPoint> selectedAccessPoints = new ArrayList<WifiAccessPoint>();
		Multimap<String, WifiAccessPoint> apMap = new Multimap<String, WifiAccessPoint>();

		/*
		 * Lookup table to more quickly update AccessPoints by only considering
		 * objects with the correct SSID. Maps SSID -> List of AccessPoints with
		 * the given SSID.
		 */

		List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();

		if (configs != null) {
			for (WifiConfiguration config : configs) {
				// Each saved configuration gets the last connection info and state, so a connected
				// network keeps its status after the rebuild.
				WifiAccessPoint accessPoint = new WifiAccessPoint(config);
				accessPoint.update(mLastInfo, mLastState);
				accessPoints.add(accessPoint);
				apMap.put(accessPoint.ssid, accessPoint);
			}
		}

		final List<ScanResult> results = mWifiManager.getScanResults();
		if (results != null) {
			for (ScanResult result : results) {
				// Ignore hidden and ad-hoc networks.
				if (result.SSID == null || result.SSID.length() == 0
						|| result.capabilities.contains("[IBSS]")) {
					continue;
				}

				boolean found = false;

				if (isOurWeyeFeye(result.SSID)) // check if two network or more
												// has the same SSID
				{
					List<WifiAccessPoint> accList = apMap
							.getAll(result.SSID);
					// Duplicate saved configurations for one SSID are cleared: three or more
					// always, two only when checkSameConfigure says they match. Every copy is
					// removed from the system, marked new, and a fresh scan is forced.
					if (accList.size() >= 2) {
						boolean forceReScan = false;

						if (accList.size() >= 3)
							forceReScan = true;
						else {
							if (accList.get(0).checkSameConfigure(
									accList.get(1)))
								forceReScan = true;
						}

						if (forceReScan) {
							// forget all the networks for rescanning
							for (WifiAccessPoint accessPoint : accList) {
								mWifiManager.removeNetwork(accessPoint
										.getConfig().networkId);
								accessPoint.setNewConfig(true);
							}
							mScanner.forceScan();
						}
					}

					// A saved entry is selected when update(result) accepts this scan result. The
					// same entry can be added once per matching result, which the loop below
					// deduplicates.
					for (WifiAccessPoint accessPoint : apMap
							.getAll(result.SSID)) {
						accessPoint.setWeyeFeyeAp(true);

						if (accessPoint.update(result)) {
							found = true;
							selectedAccessPoints.add(accessPoint);
						}
					}

					// No saved entry matched, so an entry is built from the scan result alone.
					if (!found) {
						WifiAccessPoint accessPoint = new WifiAccessPoint(
								result);
						accessPoint.setWeyeFeyeAp(true);
						selectedAccessPoints.add(accessPoint);
					}
				}
			}
		}

		// Clears and refills both collections together. For each SSID only the first selected
		// entry is kept; later ones are logged and dropped.
		mApMap.clear();
		mAccessPoints.clear();

		for (WifiAccessPoint ap : selectedAccessPoints) {
			if (mApMap.containsKey(ap.ssid)) {
				Log.e(TAG, "Two Network have the same SSID:" + ap.ssid
						+ "  ignore one!!");
				continue;
			} else {
				mAccessPoints.add(ap);
				mApMap.put(ap.ssid, ap);
			}
		}

		// An empty result keeps the progress bar and refresh animation going. Otherwise the list
		// is sorted by SSID ignoring case, e.g. "alpha" before "Beta", and the animation stops.
		if (mAccessPoints.size() <= 0)
			mProgressBar.setVisibility(View.VISIBLE);
		else {
			mProgressBar.setVisibility(View.INVISIBLE);
			Collections.sort(mAccessPoints, new Comparator<WifiAccessPoint>() {

				@Override
				public int compare(WifiAccessPoint object1,
						WifiAccessPoint object2) {

					return object1.ssid.compareToIgnoreCase(object2.ssid);
				}
			});
			stopRefresh();
		}

		mWifiAdapter.notifyDataSetChanged();
		return selectedAccessPoints;

	}

	/**
	 * A null SSID never matches, and a null filter list accepts every SSID. Example: with filter
	 * list ["abc"], "My-ABC-5G" lowercases to "my-abc-5g", which contains "abc", so it matches.
	 */
	private boolean isOurWeyeFeye(String ssid) {
		boolean result = false;

		if (ssid != null) {
			String ssidLow = ssid.toLowerCase(Locale.US);
			if (mSsidFilterList != null) {
				for (int i = 0; i < mSsidFilterList.length; i++) {
					String filter = mSsidFilterList[i];
					if (ssidLow.contains(filter)) {
						result = true;
						break;
					}
				}
			} else {
				result = true;
			}
		}

		return result;
	}

	/**
	 * With psk null, a new secured entry only opens the password dialog. A new open entry, or any
	 * entry with psk given, is stored, added and enabled. A saved entry with psk null is enabled
	 * by its existing network id.
	 */
	private void prepareSelectNetwork(String ssid, String psk) {

		WifiAccessPoint ap = mApMap.get(ssid);
		if (ap == null)
			Toast.makeText(mContext, "Invalid selection !!",
					Toast.LENGTH_SHORT).show();
		else {
			WifiConfiguration selectConfig = ap.getConfig();
			int newID = -1;
			if (ap.isNewConfig() || psk != null) {
				if (ap.security != WifiAccessPoint.SECURITY_NONE && psk == null)
					showPasswordDialog(ap);
				else {
					if (ap.security != WifiAccessPoint.SECURITY_NONE && psk != null) {
						// The password is stored on the entry and persisted per SSID, so the
						// dialog can prefill it next time.
						ap.updatePassword(psk);
						mSharePrefer.logWifiPassword(ssid, psk);
						mSharePrefer.savePasswordToDisk();
					}

					// addNetwork returns -1 on failure; the networkId and new flag then stay
					// unchanged, though the selection is still recorded below.
					newID = mWifiManager.addNetwork(selectConfig);
					if (newID != -1) {
						enableSelectedNetwork(newID);
						selectConfig.networkId = newID;
						ap.setNewConfig(false);
					}
					saveUserSelectedNetwork(ssid);
				}
			} else {
				enableSelectedNetwork(selectConfig.networkId);
				saveUserSelectedNetwork(ssid);
			}
		}
	}

	/**
	 * Guards against -1, the id that addNetwork returns on failure, before asking the system to
	 * connect.
	 */
	private void enableSelectedNetwork(int enableNetId) {
		if (enableNetId != -1) {
			mWifiManager.enableNetwork(enableNetId, true);
		}
	}

	/**
	 * Builds a configuration for PSK or OPEN security; any other security string leaves key
	 * management unset. Both cipher sets and the RSN protocol are set in every case.
	 */
	public WifiConfiguration createWifiConfig(String SSID, String security) {
		WifiConfiguration config = new WifiConfiguration();

		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();

		// WifiConfiguration expects a plain-text SSID wrapped in double quotes.
		config.SSID = convertToQuotedString(SSID);
		if (security.equals(PSK)) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.preSharedKey = convertToQuotedString(SSID);
		} else if (security.equals(OPEN)) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.preSharedKey = "";
			config.wepKeys[0] = "";
			config.wepTxKeyIndex = 0;
		}
		config.hiddenSSID = false;
		config.status = WifiConfiguration.Status.ENABLED;

		config.allowedGroupCiphers
				.set(WifiConfiguration.GroupCipher.TKIP);
		config.allowedGroupCiphers
				.set(WifiConfiguration.GroupCipher.CCMP);

		config.allowedPairwiseCiphers
				.set(WifiConfiguration.PairwiseCipher.TKIP);
		config.allowedPairwiseCiphers
				.set(WifiConfiguration.PairwiseCipher.CCMP);

		config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

		return config;
	}

	/**
	 * Scans the modes from last to first, so EAP wins over PSK and PSK over WEP. Example:
	 * "[WPA2-PSK-CCMP][ESS]" contains "PSK" and gives PSK, while "[ESS]" matches none and gives
	 * Open.
	 */
	public static String getScanResultSecurity(ScanResult scanResult) {

		final String cap = scanResult.capabilities;
		final String[] securityModes = { WEP, PSK, EAP };
		String security;

		for (int i = securityModes.length - 1; i >= 0; i--) {
			if (cap.contains(securityModes[i])) {
				security = securityModes[i];
				return security;
			}
		}

		security = OPEN;
		return security;
	}

	/**
	 * Make sure the input is properly quoted
	 * 
	 * @param string
	 *            input string
	 * @return quoted string
	 */
	public static String convertToQuotedString(String string) {

		// A null input becomes an empty, unquoted string, and an empty input stays empty. "abc"
		// becomes "\"abc\"", and a string that already starts and ends with a quote is returned as
		// is.
		if (string == null) {
			string = "";
		} else {
			final int lastPos = string.length() - 1;
			if (lastPos >= 0
					&& (string.charAt(0) != '\"' || string.charAt(lastPos) != '\"')) {
				string = "\"" + string + '\"';
			}
		}

		return string;
	}

	/**
	 * Handler bound to the looper of the thread that creates the activity. It keeps at most one
	 * message 0 queued; each handled message schedules the next, so scanning loops until pause
	 * removes it.
	 */
	private class Scanner extends Handler {
		private int mRetry = 0;

		void resume() {
			// Keeps an existing countdown instead of restarting it, unlike forceScan, which drops
			// it and scans now.
			if (!hasMessages(0)) {
				sendEmptyMessage(0);
			}
		}

		void forceScan() {

			// Ask to scan for wifi
			removeMessages(0);
			sendEmptyMessage(0);
		}

		void pause() {
			mRetry = 0;
			removeMessages(0);
		}

		@Override
		public void handleMessage(Message message) {

			// Counts consecutive startScan failures; the third shows a toast and restarts the
			// count, and any success resets it.
			if (mWifiManager.startScan()) {
				mRetry = 0;
			} else if (++mRetry >= 3) {
				mRetry = 0;
				Toast.makeText(mContext, "fails to scan wifi",
						Toast.LENGTH_LONG).show();
			}

			sendEmptyMessageDelayed(0, WIFI_RESCAN_INTERVAL_MS);
		}
	}

	/**
	 * Sends each Wi-Fi broadcast to the matching update step.
	 */
	private void handleBoardcastEvent(Context context, Intent intent) {

		final String action = intent.getAction();
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
			updateWifiState(intent.getIntExtra(
					WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
		} else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
			updateAccessPoints();
		} else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
			// Do nothing
		} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
			final NetworkInfo info = intent
					.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

			// The list is rebuilt before the connection state is applied, so the state lands on
			// the entry in the fresh mApMap.
			mConnected.set(info.isConnected());
			updateAccessPoints();
			updateConnectionState(info.getDetailedState());

			if (mSelectedClick && info.isConnected()) {
				// mLastInfo was just refreshed by updateConnectionState, so this is the SSID of
				// the current connection.
				final String ssid = WifiAccessPoint.removeDoubleQuotes(mLastInfo
						.getSSID());

				if (ssid != null && mSelectNetworkSSID.equals(ssid)) {
					setResult(RESULT_OK);
					if (AUTO_FINISH_ON_CONNECTION)
						finish();
				}
			}
		}
		else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
			// Passing null keeps mLastState and only refreshes the connection info, e.g. the
			// signal level.
			updateConnectionState(null);
		} 
		else if (action.equals(WifiManager.NETWORK_IDS_CHANGED_ACTION)) {
		}
	}

	/**
	 * Any state other than enabled, including enabling and unknown, drops the stored connection
	 * info and stops the scan loop.
	 */
	private void updateWifiState(int state) {

		switch (state) {
		case WifiManager.WIFI_STATE_ENABLED:
			mScanner.resume();
			break;

		default:
			mLastInfo = null;
			mLastState = null;
			mScanner.pause();
			break;
		}
	}

	/**
	 * While enabling, only mAccessPoints is cleared and mApMap is kept; other states, such as
	 * disabled, leave the list as it is.
	 */
	private void updateAccessPoints() {

		final int wifiState = mWifiManager.getWifiState();
		switch (wifiState) {
		case WifiManager.WIFI_STATE_ENABLING:
			mAccessPoints.clear();
			mProgressBar.setVisibility(View.VISIBLE);
			mWifiAdapter.notifyDataSetChanged();
			break;
		case WifiManager.WIFI_STATE_ENABLED:
			constructAccessPoints();
			break;
		}
	}

	private void updateConnectionState(NetworkInfo.DetailedState state) {

		/* stop scanning while wifi is disabled */
		if (!mWifiManager.isWifiEnabled()) {
			mScanner.pause();
			return;
		}

		// Scanning pauses while an IP address is being obtained and resumes in every other state.
		if (state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
			mScanner.pause();
		} else {
			mScanner.resume();
		}

		// When state is null, the entry is updated with the previous state and fresh info.
		mLastInfo = mWifiManager.getConnectionInfo();
		if (state != null) {
			mLastState = state;
		}

		final String ssid = WifiAccessPoint
				.removeDoubleQuotes(mLastInfo.getSSID());
		// Only an SSID present in the current map gets updated; other connections leave the list
		// untouched.
		if (ssid != null) {
			final Object apObject = mApMap.get(ssid);

			if (apObject instanceof WifiAccessPoint) {
				WifiAccessPoint accessPoint = (WifiAccessPoint) apObject;
				accessPoint.update(mLastInfo, mLastState);
				mWifiAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The password starts out readable, and the checkbox toggles masking. A stored password for
	 * the SSID is prefilled with the cursor at its end. Connect always passes a non-null psk, so
	 * prepareSelectNetwork takes the add-and-enable path.
	 */
	private void showPasswordDialog(WifiAccessPoint ap) {
		final WifiAccessPoint fap = ap;
		final View view = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_password_layout, null);
		final EditText et = (EditText) view.findViewById(R.id.passwordEditText);
		et.setTransformationMethod(HideReturnsTransformationMethod
				.getInstance());

		CheckBox cb = (CheckBox) view.findViewById(R.id.passwordCheck);

		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (isChecked)
					et.setTransformationMethod(HideReturnsTransformationMethod
							.getInstance());
				else
					et.setTransformationMethod(PasswordTransformationMethod
							.getInstance());
			}
		});

		// input the password according the local share preferences
		final String pw = mSharePrefer.getWifiPassword(ap.ssid);
		if (pw != null) {
			et.setText(pw);
			et.setSelection(pw.length());
		}

		final CustomDialogBuilder qbuilder = new CustomDialogBuilder(mContext,
				R.style.AlertDialogCustom);

		qbuilder.setView(view)
				.setTitle(ap.ssid)
				.setPositiveButton(R.string.connect,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								final String psk = et.getText().toString();
								prepareSelectNetwork(fap.ssid, psk);
							}

						})
				.setNegativeButton(R.string.dialog_confirm_cancel, null);

		qbuilder.show();
	}

	private void forgetNetwork(final WifiAccessPoint ap) {

		final CustomDialogBuilder qbuilder = new CustomDialogBuilder(mContext,
				R.style.AlertDialogCustom);

		qbuilder.setTitle(ap.ssid).setItems(R.array.wifi_action,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Indexes follow the order of the R.array.wifi_action items.
						switch (which) {
						case 0: // connect to wifi
							prepareSelectNetwork(ap.ssid, null);
							break;
						case 1: // forget the wifi
							mWifiManager.removeNetwork(ap.getConfig().networkId);
							mSharePrefer.removeWifiPassword(ap.ssid);
							ap.setNewConfig(true);
							mSharePrefer.savePasswordToDisk();
							break;
						case 2: // forget and ask for a new password
							// Unlike option 1, this leaves the new flag alone; the dialog's
							// non-null psk still makes prepareSelectNetwork add a fresh
							// configuration.
							mWifiManager.removeNetwork(ap.getConfig().networkId);
							mSharePrefer.removeWifiPassword(ap.ssid);
							mSharePrefer.savePasswordToDisk();
							showPasswordDialog(ap);
							break;
						}
						dialog.dismiss();
					}
				});

		qbuilder.show();
	}

	@Override
	public void finish() {
		// AppActiveUtils is told before super.finish runs, on every finish path, including the
		// auto-finish after connection.
		AppActiveUtils.finish(TAG);
		super.finish();
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed");
		super.onBackPressed();
		// Called after the default back handling, which normally finishes the activity.
		AppActiveUtils.onBackKeyPress(null);
	}
}
