/*
 * Drives the Wi-Fi picker under Robolectric, opening it through the settings screen the way a user
 * would, then acting on list rows and dialogs. Results are checked in two places: the shadow
 * WifiManager's saved configurations and the passwords kept in EagleSharedReference. The test
 * plays the phone's Wi-Fi side: setUp fixes the scan results, connectedTo fakes a finished
 * connection by broadcast, and idle advances the main looper's clock so posted, delayed and
 * broadcast work runs.
 */
package com.nordevik.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordevik.eagle.EagleSharedReference;
import com.nordevik.eagle.R;
import com.nordevik.eagle.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.Arrays;

/** Wi-Fi setup on Robolectric's Wi-Fi host: the test sets the scan results and, on connect, the connected state. */
@RunWith(RobolectricTestRunner.class)
public class WifiSetupTest {
    private static final String CAMERA = "Cam-4K-0815";

    private Application app;
    private WifiManager wifi;
    private EagleSharedReference store;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        // Three networks: the camera and Home are WPA2, while Cafe has only [ESS] and so counts as
        // open. The levels -50, -70 and -85 are what the rows show until a connection reports its
        // own signal.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance(CAMERA, "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50, 2412),
                ShadowScanResult.newInstance("Home", "02:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -70, 2437),
                ShadowScanResult.newInstance("Cafe", "02:00:00:00:00:03", "[ESS]", -85, 2462)));
        store = EagleSharedReference.getSharedReference(app);
        // Clears any stored camera password, so the password dialog and the timeout test start
        // with no saved value.
        store.removeWifiPassword(CAMERA);
    }

    @Test
    public void scanListsNetworksWithLevelAndState() {
        WifiActivity activity = openFromSettings();
        // The connection is reported only after the activity is up, so the Connected state below
        // has to come from handling the broadcast.
        connectedTo("Home");
        ListView list = activity.findViewById(R.id.wifiListView);
        assertEquals(3, list.getAdapter().getCount());
        // Expected order is Cafe, the camera, then Home: neither the scan order nor signal order,
        // since the camera is strongest at -50.
        assertRow(list, 0, "Cafe", R.string.wifi_status_available, -85);
        assertRow(list, 1, CAMERA, R.string.wifi_status_available, -50);
        assertRow(list, 2, "Home", R.string.wifi_status_connected, -60); // signal of the connection
    }

    @Test
    public void securedNetworkAsksPasswordConnectsAndPrefillsItNextTime() {
        WifiActivity activity = openFromSettings();
        row(activity, CAMERA).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.passwordEditText)).setText("secret123");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the connect request run before the shadow is asked which network was enabled last.
        idle(1000);

        // getLastEnabledNetwork gives a pair whose first element is the network id the activity
        // added for the camera.
        int id = shadowOf(wifi).getLastEnabledNetwork().first;
        // A WPA key in WifiConfiguration is wrapped in double quotes, so the typed secret123 must
        // arrive with the quotes.
        assertEquals("\"secret123\"", shadowOf(wifi).getWifiConfiguration(id).preSharedKey);
        connectedTo(CAMERA);
        assertTrue(activity.isFinishing());
        // The store keeps the plain, unquoted password under the SSID.
        assertEquals("secret123", store.getWifiPassword(CAMERA));

        wifi.removeNetwork(id);               // the phone no longer has the camera's network saved
        // With the phone's configuration removed, the prefilled text must come from the store.
        row(openFromSettings(), CAMERA).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("secret123", ((EditText) dialog.findViewById(R.id.passwordEditText)).getText().toString());
    }

    @Test
    public void openNetworkConnectsWithoutPasswordAndSavedOneCanBeForgotten() {
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"Home\"";
        home.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        home.preSharedKey = "\"homepass\"";
        // Home is saved both on the phone (quoted key, WPA_PSK) and in the store, so Forget has
        // two places to clear.
        int homeId = wifi.addNetwork(home);
        store.logWifiPassword("Home", "homepass");
        WifiActivity activity = openFromSettings();

        row(activity, "Home").performLongClick();
        Dialog actions = ShadowDialog.getLatestDialog();
        ListView items = actions.findViewById(R.id.listPanel);
        // Position 1 of the long-click action list is Forget; getView builds the item view that
        // the click is reported with.
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1); // Forget
        assertNull(shadowOf(wifi).getWifiConfiguration(homeId));
        assertNull(store.getWifiPassword("Home"));

        row(activity, "Cafe").performClick();
        // Cafe's scan result has no security flag, so no new dialog opens and the latest dialog is
        // still the action list.
        assertSame(actions, ShadowDialog.getLatestDialog()); // no password asked
        int id = shadowOf(wifi).getLastEnabledNetwork().first;
        // SSIDs in a WifiConfiguration are quoted too.
        assertEquals("\"Cafe\"", shadowOf(wifi).getWifiConfiguration(id).SSID);
        connectedTo("Cafe");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectionNotUpInTimeDropsStoredPassword() {
        WifiActivity activity = openFromSettings();
        row(activity, CAMERA).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.passwordEditText)).setText("wrongpass");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        int id = shadowOf(wifi).getLastEnabledNetwork().first;
        // The password is stored as soon as the connect is issued, before any connection is
        // confirmed.
        assertEquals("wrongpass", store.getWifiPassword(CAMERA));

        // After 8 more seconds of looper time with no CONNECTED broadcast, the stored password and
        // the added configuration are both gone, and the activity stays open.
        idle(8000);                           // no connected state arrives
        assertNull(store.getWifiPassword(CAMERA));
        assertNull(shadowOf(wifi).getWifiConfiguration(id));
        assertFalse(activity.isFinishing());
    }

    // --- helpers ---

    private WifiActivity openFromSettings() {
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        settings.get().findViewById(R.id.setWifiCameraContainer).performClick();
        // Robolectric does not launch started activities, so the intent is taken from the shadow
        // and the Wi-Fi activity is built from it, with any extras the settings screen put in.
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        settings.pause();
        WifiActivity activity = Robolectric.buildActivity(WifiActivity.class, intent).setup().get();
        // Lets posted startup work run before the caller looks at the list.
        idle(500);
        return activity;
    }

    /** The phone reports it is on the given network. */
    private void connectedTo(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setRssi(-60);
        // The connection info is set before the broadcast so a receiver reading getConnectionInfo
        // sees this SSID. The -60 signal differs from every scan level, which lets assertRow tell
        // which one a row shows.
        shadowOf(wifi).setConnectionInfo(info);
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        app.sendBroadcast(intent);
        // The broadcast reaches registered receivers only when the main looper runs.
        idle(500);
    }

    /**
     * Finds a row by its view tag, which must equal the SSID. getView(i, null, list) inflates a
     * fresh view, so a click reaches whatever listeners getView attaches. Fails with
     * AssertionError when no row matches.
     */
    private static View row(WifiActivity activity, String ssid) {
        ListView list = activity.findViewById(R.id.wifiListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (ssid.equals(v.getTag())) {
                return v;
            }
        }
        throw new AssertionError("no row for " + ssid);
    }

    /**
     * Checks one row's SSID text, its state text resolved from the string id, and the signal
     * icon's drawable level, which must equal calculateSignalLevel(rssi, 4), a value from 0 to 3.
     */
    private void assertRow(ListView list, int position, String ssid, int state, int rssi) {
        View v = list.getAdapter().getView(position, null, list);
        assertEquals(ssid, ((TextView) v.findViewById(R.id.textViewSSID)).getText().toString());
        assertEquals(app.getString(state), ((TextView) v.findViewById(R.id.textViewConnectState)).getText().toString());
        assertEquals(WifiManager.calculateSignalLevel(rssi, 4),
                ((ImageView) v.findViewById(R.id.imageWifiLevel)).getDrawable().getLevel());
    }

    /**
     * Advances the main looper's clock by ms and runs every task due by then; the delays and
     * broadcasts in these tests depend on this clock, not on real time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
