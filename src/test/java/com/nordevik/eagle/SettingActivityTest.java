/*
 * Exercises SettingActivity and the screens it opens — storage path, help pages, about, and
 * forgetting a paired remote — against a CameraStandIn serving a single file, plus an
 * UpdateStandIn over HTTPS for the switch test. The camera server is started once for the class
 * and stopped after the last test. setUp clears UpgradeManager's statics, the cached
 * EagleSharedReference and the BleController pairing state, mounts external storage, answers
 * bindService for AntCoreService with a real service's binder and selects the default storage
 * folder. Tests then open activities through openSettings and openFrom, and poll background work
 * with waitUntil.
 */
package com.nordevik.eagle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.iv.ant.AntCoreService;
import com.nordevik.ble.BleController;
import com.nordevik.custom.CusFileBrowser;
import com.nordevik.eagle.gallery.DownloadFilesTask;
import com.nordevik.upgrade.UpgradeManager;
import com.nordevik.utils.FileUtils;
import com.viewpagerindicator.IconPageIndicator;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.camera.CameraStandIn;
import stubs.mail.MailStandIn;
import stubs.update.UpdateStandIn;

/** App settings as Home's action bar opens them, against the camera and update stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Falls back to loopback; both the camera server and the update server bind on this host.
     */
    private static final String HOST = System.getProperty("eagle.camera.addr", "127.0.0.1");
    /**
     * The one Bluetooth address used both when pairing and when reading the passcode back.
     */
    private static final String ADDR = "00:11:22:33:44:55";

    static {
        // UpgradeManager.REQUEST_NETWORK_UPDATE_INFO_PATH reads this once; surefire may set it already
        if (System.getProperty("eagle.update.host") == null) {
            // The update server uses port 8090 on the same host;
            // autoDownloadAndCellularSwitchesStoreAndCheck splits this value back into host and
            // port.
            System.setProperty("eagle.update.host", HOST + ":8090");
        }
    }

    /**
     * Shared by every test in the class: set up in startCamera and stopped in stopCamera.
     */
    private static CameraStandIn sCamera;
    private static File sCameraRoot;
    private Application mApp;

    @BeforeClass
    public static void startCamera() throws Exception {
        sCameraRoot = Files.createTempDirectory("appsettings").toFile();
        File media = new File(sCameraRoot, "DCIM/100MEDIA");
        media.mkdirs();
        // A four-byte file is enough, because the download test checks only the folder the file
        // lands in.
        Files.write(new File(media, "A001.JPG").toPath(), new byte[]{1, 2, 3, 4});
        sCamera = new CameraStandIn(sCameraRoot);
        sCamera.start(HOST);
    }

    @AfterClass
    public static void stopCamera() {
        sCamera.stop();
    }

    @Before
    public void setUp() throws Exception {
        // the app's singletons outlive a test in Robolectric's sandbox: start from a fresh launch
        for (Field f : UpgradeManager.class.getDeclaredFields()) {
            // Every static non-final field is set back to its zero value: false for boolean, 0 for
            // int, null otherwise. A static of another primitive type would need its own case,
            // since set(null) on a primitive field throws.
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                f.setAccessible(true);
                f.set(null, f.getType() == boolean.class ? (Object) false : f.getType() == int.class ? (Object) 0 : null);
            }
        }
        // Dropping the cached instance makes the next getSharedReference build a new one.
        Field ref = EagleSharedReference.class.getDeclaredField("mShareReference");
        ref.setAccessible(true);
        ref.set(null, null);
        // The BLE singleton loses its service, its verified flag and its device with passcode, so
        // no pairing carries over from an earlier test.
        BleController ble = BleController.getSharedInstance();
        ble.setBleRequestService(null);
        ble.setConnectedAndVerified(false);
        ble.setDeviceAndPasscode(null, null);

        mApp = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Binding to the AntCoreService component now hands back the binder of a real service set
        // up here, rather than null.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, AntCoreService.class),
                Robolectric.setupService(AntCoreService.class).onBind(null));
        // HomeActivity.onCreate on a first launch: default storage
        FileUtils.setStorageFolder("Zcamera", true);
    }

    // ---- helpers ----

    private static void waitUntil(BooleanSupplier done) {
        // Checks the condition before each round, fails after 10 seconds, and otherwise idles the
        // main looper and sleeps 5 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Settings as Home's action bar starts it. */
    private SettingActivity openSettings() {
        // setup() runs create, start and resume, so the settings rows are ready for clicks.
        return Robolectric.buildActivity(SettingActivity.class, new Intent(mApp, SettingActivity.class)).setup().get();
    }

    private static <T extends Activity> T openFrom(Activity from, int rowId, Class<T> cls) {
        // Clicking the row must start an activity of the given class, which is then built from
        // that same intent so it sees the same extras.
        from.findViewById(rowId).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** The remote as BleListActivity leaves it once paired with its passcode. */
    private BluetoothDevice pairRemote() {
        // The remote is paired in both places the app reads: BleController gets the named device,
        // passcode 1234 and the verified flag, and the store logs the passcode under ADDR and
        // writes it to disk.
        BluetoothAdapter adapter = mApp.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDR);
        shadowOf(device).setName("EYED-C1");
        BleController.getSharedInstance().setDeviceAndPasscode(device, "1234");
        BleController.getSharedInstance().setConnectedAndVerified(true);
        EagleSharedReference store = EagleSharedReference.getSharedReference(mApp);
        store.preparePassword();
        store.logBluetoothPassword(ADDR, "1234");
        store.savePasswordToDisk();
        return device;
    }

    private static void openFolder(CusFileBrowser browser, String name) {
        // Relies on CusFileBrowser's child order: index 4 is the folder list and index 3 the
        // confirm control, so a layout change there breaks both helpers.
        ListView list = (ListView) browser.getChildAt(4);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are Files matched by name, and clicking the item's view opens that
            // folder.
            if (((File) list.getAdapter().getItem(i)).getName().equals(name)) {
                list.getAdapter().getView(i, null, list).performClick();
                return;
            }
        }
        fail("no folder " + name);
    }

    private static void confirm(CusFileBrowser browser) {
        browser.getChildAt(3).performClick();
    }

    // ---- jobs ----

    @Test
    public void showsVersionCameraRemoteAndWifi() {
        pairRemote();
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is set without quotes, and the screen is expected to show it that way.
        shadowOf(info).setSSID("EYED_C1_WIFI"); // WifiInfo quotes it
        shadowOf(mApp.getSystemService(WifiManager.class)).setConnectionInfo(info);

        SettingActivity settings = openSettings();
        Intent changed = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        changed.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A connected Wi-Fi NETWORK_STATE_CHANGED broadcast reaches the open settings screen once
        // the looper idles.
        mApp.sendBroadcast(changed);
        shadowOf(Looper.getMainLooper()).idle();

        EagleSharedReference store = EagleSharedReference.getSharedReference(mApp);
        // The latest-firmware preference is filled in asynchronously after the broadcast, so the
        // texts are checked only once it starts with model:C1.
        waitUntil(() -> store.getAppSharePreferenceString(EagleSharedReference.REF_KEY_LATEST_FW).startsWith("model:C1"));
        assertEquals("1.0", text(settings, R.id.setAppVersion));
        assertEquals("EYED-C1", text(settings, R.id.setCameraName));
        assertEquals("Connected", text(settings, R.id.setRemoteControlState));
        assertEquals("EYED_C1_WIFI", text(settings, R.id.setWifiCameraName));
    }

    @Test
    public void storageFolderChangesWhereDownloadsLand() throws Exception {
        File other = new File(Environment.getExternalStorageDirectory(), "Pictures");
        // The folder must exist so the browser lists it under external storage.
        other.mkdirs();
        SetStoragePathActivity storage = openFrom(openSettings(), R.id.setContentsContainer, SetStoragePathActivity.class);
        storage.findViewById(R.id.storageOtherContainer).performClick();
        CusFileBrowser browser = storage.findViewById(R.id.storageFileBrowser);
        assertEquals(View.VISIBLE, browser.getVisibility());
        openFolder(browser, "Pictures");
        confirm(browser);

        EagleSharedReference store = EagleSharedReference.getSharedReference(mApp);
        // Confirming the folder clears the default-storage flag and stores the chosen path, which
        // the screen also shows.
        assertFalse(store.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_DEFAULT_STORAGE));
        assertEquals(other.getPath(), store.getAppSharePreferenceString(EagleSharedReference.REF_KEY_OTHER_STORAGE_FOLDER));
        assertEquals(other.getPath(), text(storage, R.id.storageOtherPath));

        DownloadFilesTask download = new DownloadFilesTask(storage);
        // The camera file is fetched through DownloadFilesTask, and its saved copy must land in
        // the chosen folder.
        download.execute(new URL("http://" + HOST + "/DCIM/100MEDIA/A001.JPG"));
        waitUntil(() -> download.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertEquals(other.getPath(), new File(download.getDownloadedFiles().get(0)).getParent());

        storage.findViewById(R.id.storageDefaultContainer).performClick();
        // Choosing the default again sets the flag back and makes FileUtils report the default
        // path as the storage root.
        assertTrue(store.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_DEFAULT_STORAGE));
        assertEquals(FileUtils.getDefaultStoragePath(), FileUtils.getStorageRoot().getPath());
    }

    @Test
    public void autoDownloadAndCellularSwitchesStoreAndCheck() throws Exception {
        // The active network is reported as connected Wi-Fi, while cellular use stays off until
        // the last step of the test.
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        UpdateStandIn update = new UpdateStandIn(Files.createTempDirectory("versions").toFile());
        String at = System.getProperty("eagle.update.host");
        update.start(at.substring(0, at.lastIndexOf(':')), Integer.parseInt(at.substring(at.lastIndexOf(':') + 1)));
        // the update server speaks HTTPS with the mail stand-in's certificate
        AutoCloseable trust = MailStandIn.trustAt(HOST);
        try {
            SettingActivity settings = openSettings();
            EagleSharedReference store = EagleSharedReference.getSharedReference(mApp);
            Switch auto = settings.findViewById(R.id.autoDownSwitch);
            // Auto-download starts checked; turning it off stores false and sends no request to
            // the update server.
            assertTrue(auto.isChecked());
            auto.performClick();
            assertFalse(store.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_DOWN_AUTO));
            assertTrue(update.requests().isEmpty());
            auto.performClick();
            assertTrue(store.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_DOWN_AUTO));
            waitUntil(() -> !update.requests().isEmpty()); // switching on while idle checks for firmware

            Switch cellular = settings.findViewById(R.id.useCellularSwitch);
            assertFalse(cellular.isChecked());
            cellular.performClick();
            assertTrue(store.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_DOWN_USE_CELLULAR));
        } finally {
            // The upgrade task is cancelled before the server stops, and trust is closed last,
            // even when an assertion fails.
            UpgradeManager.getInstance(mApp).cancelDownloadAsyncTask();
            update.stop();
            trust.close();
        }
    }

    @Test
    public void helpListOpensEachPagerWithIndicator() {
        HelpsListActivity helps = openFrom(openSettings(), R.id.setHelpContainer, HelpsListActivity.class);
        ListView list = helps.findViewById(R.id.helpList);
        int[] pages = {3, 6, 2}; // Wi-Fi, Bluetooth, SSID and password
        for (int i = 0; i < pages.length; i++) {
            // Each help row is clicked through the list, and the intent it starts is used to build
            // the pager activity.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
            Intent next = shadowOf(helps).getNextStartedActivity();
            HelpViewPagerActivity pager = Robolectric.buildActivity(HelpViewPagerActivity.class, next).setup().get();
            ViewPager vp = pager.findViewById(R.id.pager);
            IconPageIndicator indicator = pager.findViewById(R.id.indicator);
            assertEquals(pages[i], vp.getAdapter().getCount());
            // one icon a page, under the pages
            assertEquals(pages[i], ((android.view.ViewGroup) indicator.getChildAt(0)).getChildCount());
            // A positive bottom shows the pager was laid out, and the indicator must start at or
            // below it.
            assertTrue(vp.getBottom() > 0 && indicator.getTop() >= vp.getBottom());
            assertTrue(pager.getActionBar().getTitle().length() > 0);
        }
    }

    @Test
    public void aboutShowsAppVersion() throws Exception {
        AboutActivity about = openFrom(openSettings(), R.id.setAboutContainer, AboutActivity.class);
        String version = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0).versionName;
        // The about label must end with a space followed by the package's versionName.
        assertTrue(text(about, R.id.aboutVersion).endsWith(" " + version));
    }

    @Test
    public void forgettingRemoteRemovesItsPasscode() {
        pairRemote();
        SettingActivity settings = openSettings();
        // Clicking the camera row asks for confirmation, and its positive button forgets the
        // remote.
        settings.findViewById(R.id.setCameraContainer).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        EagleSharedReference store = EagleSharedReference.getSharedReference(mApp);
        // A null or empty passcode both count as removed, since null is mapped to the empty
        // string.
        assertEquals("", store.getBluetoothPassword(ADDR) == null ? "" : store.getBluetoothPassword(ADDR));
        // The stored passcode preference must no longer mention the address anywhere.
        assertFalse(store.getAppSharePreferenceString(EagleSharedReference.REF_KEY_STRING_BLE_PASSWORD).contains(ADDR));
        assertEquals("Disconnected", text(settings, R.id.setRemoteControlState));
    }

    // ---- error path ----

    @Test
    public void folderThatCannotBeCreatedShowsMessage() {
        File gone = new File(Environment.getExternalStorageDirectory(), "Removed");
        gone.mkdirs();
        SetStoragePathActivity storage = openFrom(openSettings(), R.id.setContentsContainer, SetStoragePathActivity.class);
        storage.findViewById(R.id.storageOtherContainer).performClick();
        CusFileBrowser browser = storage.findViewById(R.id.storageFileBrowser);
        openFolder(browser, "Removed");
        // The folder is removed after it was opened in the browser, so confirming meets a folder
        // that no longer exists.
        gone.delete(); // the card's folder went away before the choice was confirmed
        confirm(browser);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(storage.getString(R.string.contents_dialog_folder_not_exit),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // The default-storage flag is still set, so the failed choice changed nothing.
        assertTrue(EagleSharedReference.getSharedReference(mApp).getAppSharePreferenceBool(EagleSharedReference.REF_KEY_DEFAULT_STORAGE));
    }
}
