/*
 * Tests firmware listing, download, checking and upload as ModelsActivity, HomeActivity and
 * UpgradeManager drive them, against an UpdateStandIn that serves files from a temporary versions
 * tree and, in some tests, a CameraStandIn. setUp resets UpgradeManager's static fields and
 * EagleSharedReference's cached instance by reflection, makes HOST trusted for HTTPS, starts the
 * update server, and registers the bundled firmware, which lists E1 at 4.1. Tests add files with
 * serve(), open a screen, then block in waitFor or waitForDialog, which run the main looper until
 * a condition holds or 20 seconds pass. tearDown stops the servers, cancels any download and
 * closes the trust.
 */
package com.nordevik.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordevik.eagle.EagleSharedReference;
import com.nordevik.eagle.HomeActivity;
import com.nordevik.eagle.ModelsActivity;
import com.nordevik.eagle.R;
import com.nordevik.eaglecontroller.CameraRespond;
import com.nordevik.utils.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.camera.CameraStandIn;
import stubs.mail.MailStandIn;
import stubs.update.UpdateStandIn;

/** Firmware update as HomeActivity and ModelsActivity drive UpgradeManager, against both stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    private static final String HOST = System.getProperty("eagle.camera.addr", "127.0.0.1");

    static {
        // UpgradeManager.REQUEST_NETWORK_UPDATE_INFO_PATH reads this once; surefire may set it already
        if (System.getProperty("eagle.update.host") == null) {
            System.setProperty("eagle.update.host", HOST + ":8090");
        }
    }

    /**
     * Each test gets fresh folders. newFolder("camera") can only be made once per test, so
     * startCamera is called at most once per test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application mApp;
    private File mVersions;
    private UpdateStandIn mUpdate;
    private CameraStandIn mCamera;
    /**
     * Returned by MailStandIn.trustAt and closed in tearDown.
     */
    private AutoCloseable mTrust;

    @Before
    public void setUp() throws Exception {
        // the app's singletons outlive a test in Robolectric's sandbox: start from a fresh launch
        for (Field f : UpgradeManager.class.getDeclaredFields()) {
            // Every static field that is not final is reset: boolean to false, int to 0, and any
            // other type to null. Final statics are left as they are.
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                f.setAccessible(true);
                f.set(null, f.getType() == boolean.class ? (Object) false : f.getType() == int.class ? (Object) 0 : null);
            }
        }
        // Clears the cached EagleSharedReference instance, so the next getSharedReference call
        // builds a new one.
        Field ref = EagleSharedReference.class.getDeclaredField("mShareReference");
        ref.setAccessible(true);
        ref.set(null, null);

        mApp = RuntimeEnvironment.getApplication();
        // Every test starts with a connected Wi-Fi network as the active one.
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // the update server speaks HTTPS with the mail stand-in's certificate
        mTrust = MailStandIn.trustAt(HOST);
        mVersions = tmp.newFolder("versions");
        mUpdate = new UpdateStandIn(mVersions);
        String at = System.getProperty("eagle.update.host");
        int colon = at.lastIndexOf(':');
        mUpdate.start(colon < 0 ? at : at.substring(0, colon), colon < 0 ? 80 : Integer.parseInt(at.substring(colon + 1)));
        // HomeActivity.onCreate on a first launch: default storage, bundled firmware registered
        FileUtils.setStorageFolder("Zcamera", true);
        UpgradeManager.getInstance(mApp).checkAssetsFirmware();
    }

    @After
    public void tearDown() throws Exception {
        // The camera server is stopped only if this test started one. Cancelling the download task
        // keeps a running download from carrying into the next test.
        mUpdate.stop();
        if (mCamera != null) {
            mCamera.stop();
        }
        UpgradeManager.getInstance(mApp).cancelDownloadAsyncTask();
        mTrust.close();
    }

    @Test
    public void checkListsModelsWithTheirState() throws Exception {
        // Serving E1 at 4.1, the same version as the bundled firmware, gives the check nothing
        // newer to find, so the "no new version" tip is expected.
        serve("E1", "4.1", 1000);
        UpgradeManager.getInstance(mApp).setAutoDownloadStatus(false);
        ModelsActivity models = openModels();
        LinearLayout rows = (LinearLayout) models.findViewById(R.id.modelsContainer);
        // Only the bundled E1 is registered, so the list has exactly one row.
        assertEquals(1, rows.getChildCount());
        assertEquals("Camera Model E1", text(rows, 0, R.id.updateModelItemTv));
        assertEquals("Firmware: 4.1", text(rows, 0, R.id.updateModelItemSubTv));

        shadowOf(models).clickMenuItem(R.id.action_check);
        waitForDialog(models.getString(R.string.upgrade_download_no_new_version_tip));
        // The first request the update server saw must be the list fetch.
        assertEquals("GET " + UpdateStandIn.LIST_PATH + " HTTP/1.1", mUpdate.requests().get(0));
    }

    @Test
    public void downloadsEachModelOnceWithProgressAndMd5() throws Exception {
        // Both files are seeded with their size, so their contents are the same on every run.
        byte[] e1 = serve("E1", "4.2", 300000);
        byte[] e2 = serve("E2", "1.0", 200000);
        UpgradeManager.getInstance(mApp).addNewModelStatus("E2"); // HomeActivity, once an E2 camera answered
        ModelsActivity models = openModels(); // no camera answers: the silent check downloads
        LinearLayout rows = (LinearLayout) models.findViewById(R.id.modelsContainer);
        // Row 0 is E1 and row 1 is E2. The test waits for E2's row to show 1.0, then checks that
        // E1 shows 4.2 and that both progress bars reached 100.
        waitFor(() -> "Firmware: 1.0".equals(text(rows, 1, R.id.updateModelItemSubTv)));
        assertEquals("Firmware: 4.2", text(rows, 0, R.id.updateModelItemSubTv));
        assertEquals(100, ((ProgressBar) rows.getChildAt(0).findViewById(R.id.updateModelItemShortProgress)).getProgress());
        assertEquals(100, ((ProgressBar) rows.getChildAt(1).findViewById(R.id.updateModelItemLongProgress)).getProgress());
        assertArrayEquals(e1, stored("E1_4.2_"));
        assertArrayEquals(e2, stored("E2_1.0_"));
        // Waits longer and drains the looper again, so a second E2 download started late would
        // show up in the count.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count(mUpdate.requests(), "/files/E2/"));
    }

    @Test
    public void interruptedDownloadResumesWhenNetworkReturns() throws Exception {
        byte[] e1 = serve("E1", "4.2", 300000);
        // The next download is cut after 100000 of the 300000 bytes.
        mUpdate.cutNextDownloadAfter(100000);
        openModels();
        UpgradeManager manager = UpgradeManager.getInstance(mApp);
        // Returns once the single E1 request has ended and no download is running.
        waitFor(() -> count(mUpdate.requests(), "/files/E1/") == 1 && !manager.getDownloadingStatus());

        // A connectivity broadcast with no-connectivity set to false reports the network as back.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        waitFor(() -> "4.2".equals(manager.getModelVersion("E1")));
        // The last recorded request must end with the Range header bytes=100000-, so the download
        // resumed from the cut point.
        assertTrue(mUpdate.requests().toString(), mUpdate.requests().get(mUpdate.requests().size() - 1).endsWith("Range: bytes=100000-"));
        // The stored file must equal all 300000 served bytes, with both parts joined.
        assertArrayEquals(e1, stored("E1_4.2_"));
    }

    @Test
    public void homeOffersUploadOfDownloadedFirmware() throws Exception {
        byte[] e1 = serve("E1", "4.2", 100000);
        UpgradeManager manager = UpgradeManager.getInstance(mApp);
        // The download runs straight through the manager before any screen opens. The camera then
        // reports 4.1, older than the downloaded 4.2.
        manager.checkDownload();
        waitFor(() -> "4.2".equals(manager.getModelVersion("E1")));
        startCamera("E1", "4.1");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Home's upload prompt is accepted, which must lead to the camera dialog.
        waitForDialog(home.getString(R.string.upgrade_upload_title)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForDialog(home.getString(R.string.upgrade_camera_dialog_title));
        waitFor(() -> indexOf(mCamera.requests(), "/ctrl/upgrade?action=ui_check") >= 0);
        List<String> requests = mCamera.requests();
        int upload = indexOf(requests, "POST /uploadfirmware");
        // The camera must receive the firmware POST before the ui_check request.
        assertTrue(requests.toString(), upload >= 0 && indexOf(requests, "/ctrl/upgrade?action=ui_check") > upload);
        // The file the camera received as E1fw.zbin must match the downloaded bytes.
        assertArrayEquals(e1, Files.readAllBytes(new File(mCamera.uploads(), "E1fw.zbin").toPath()));
    }

    @Test
    public void bundledFirmwareUploadsWithoutDownload() throws Exception {
        // No serve() call is made, so the update server has no files. The camera at 4.0 is older
        // than the bundled 4.1.
        startCamera("E1", "4.0");
        ModelsActivity models = openModels();
        waitForDialog(models.getString(R.string.upgrade_upload_title)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForDialog(models.getString(R.string.upgrade_camera_dialog_title));
        byte[] bundled;
        try (InputStream in = mApp.getAssets().open("firmware/E1fw.zbin")) {
            bundled = in.readAllBytes();
        }
        assertArrayEquals(bundled, Files.readAllBytes(new File(mCamera.uploads(), "E1fw.zbin").toPath()));
        // No file requests reached the update server, so the upload came from the app's assets.
        assertEquals(0, count(mUpdate.requests(), "/files/"));
    }

    @Test
    public void uploadTappedJustBeforeLeavingModelsStillRuns() throws Exception {
        startCamera("E1", "4.0");
        ActivityController<ModelsActivity> controller = Robolectric.buildActivity(ModelsActivity.class,
                new Intent(mApp, ModelsActivity.class)).setup();
        ModelsActivity models = controller.get();
        // Declines the prompt and then taps row 0, so the upload starts from the tap right before
        // the screen pauses.
        waitForDialog(models.getString(R.string.upgrade_upload_title)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ((LinearLayout) models.findViewById(R.id.modelsContainer)).getChildAt(0).performClick();
        controller.pause(); // the camera's card answer arrives after the screen has left
        waitFor(() -> indexOf(mCamera.requests(), "/ctrl/upgrade?action=ui_check") >= 0);
        byte[] bundled;
        try (InputStream in = mApp.getAssets().open("firmware/E1fw.zbin")) {
            bundled = in.readAllBytes();
        }
        assertArrayEquals(bundled, Files.readAllBytes(new File(mCamera.uploads(), "E1fw.zbin").toPath()));
    }

    @Test
    public void storedE1ProFirmwareKeepsBundledE1Listed() throws Exception {
        // an earlier version kept an E1Pro camera's firmware; this version's first launch adds the bundled E1
        EagleSharedReference.getSharedReference(mApp).setAppSharePreferenceString(EagleSharedReference.REF_KEY_STRING_CAMERA_FIRMWARE_LIST_JSON,
                CameraRespond.listToJsonStr(Arrays.asList(new CameraFirmware("Zcamera", "E1Pro", "2.0", "E1Profw.zbin", "", "", "", "/sdcard/E1Pro.zbin")), 1));
        UpgradeManager manager = UpgradeManager.getInstance(mApp);
        manager.checkAssetsFirmware();
        assertEquals("4.1", manager.getModelVersion("E1"));
        assertEquals("2.0", manager.getModelVersion("E1Pro"));
    }

    @Test
    public void wrongMd5IsRejected() throws Exception {
        serve("E1", "4.2", 50000);
        // The advertised MD5 no longer matches the served bytes.
        mUpdate.overrideMd5("E1", "0123456789abcdef0123456789abcdef");
        ModelsActivity models = openModels();
        UpgradeManager manager = UpgradeManager.getInstance(mApp);
        waitFor(() -> count(mUpdate.requests(), "/files/E1/") == 1 && !manager.getDownloadingStatus());
        assertEquals("4.1", manager.getModelVersion("E1"));
        // The rejected download leaves no E1_4.2_ file in .firmware.
        assertEquals(0, FileUtils.ensureFolder(".firmware", false).list((d, n) -> n.startsWith("E1_4.2_")).length);
        LinearLayout rows = (LinearLayout) models.findViewById(R.id.modelsContainer);
        assertEquals("Firmware: 4.1", text(rows, 0, R.id.updateModelItemSubTv));
    }

    @Test
    public void tappingAModelWithNoCameraAsksToConnect() throws Exception {
        // Auto-download is off and no camera is started, so tapping a row can only lead to the
        // connect tip.
        UpgradeManager.getInstance(mApp).setAutoDownloadStatus(false);
        ModelsActivity models = openModels();
        ((LinearLayout) models.findViewById(R.id.modelsContainer)).getChildAt(0).performClick();
        waitForDialog(models.getString(R.string.upgrade_upload_connect_camera_tip));
    }

    /**
     * Writes size bytes from a Random seeded with size to versions/model/version/modelfw.zbin. For
     * example, serve("E1", "4.2", 300000) writes versions/E1/4.2/E1fw.zbin. It returns the bytes
     * so tests can compare them with stored or uploaded copies.
     */
    private byte[] serve(String model, String version, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File f = new File(mVersions, model + "/" + version + "/" + model + "fw.zbin");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        return bytes;
    }

    /**
     * The camera server reports the given model and software version through its "model" and "sw"
     * values and listens on HOST.
     */
    private void startCamera(String model, String sw) throws Exception {
        File root = tmp.newFolder("camera");
        new File(root, "DCIM").mkdirs(); // a card is present
        mCamera = new CameraStandIn(root);
        mCamera.setValue("model", model);
        mCamera.setValue("sw", sw);
        mCamera.start(HOST);
    }

    private ModelsActivity openModels() {
        // SettingActivity's models row
        return Robolectric.buildActivity(ModelsActivity.class, new Intent(mApp, ModelsActivity.class)).setup().get();
    }

    /**
     * Exactly one file in .firmware may start with the prefix, and its bytes are returned.
     */
    private static byte[] stored(String prefix) throws Exception {
        File[] files = FileUtils.ensureFolder(".firmware", false).listFiles((d, n) -> n.startsWith(prefix));
        assertEquals(1, files.length);
        return Files.readAllBytes(files[0].toPath());
    }

    private static String text(LinearLayout rows, int row, int id) {
        TextView tv = (TextView) rows.getChildAt(row).findViewById(id);
        return tv.getText().toString();
    }

    /**
     * Counts the requests that contain part as a substring, for example "/files/E2/".
     */
    private static int count(List<String> requests, String part) {
        int n = 0;
        for (String r : requests) {
            n += r.contains(part) ? 1 : 0;
        }
        return n;
    }

    /**
     * Returns the first request that contains part, or -1 if none does; tests compare two results
     * to check order.
     */
    private static int indexOf(List<String> requests, String part) {
        for (int i = 0; i < requests.size(); i++) {
            if (requests.get(i).contains(part)) {
                return i;
            }
        }
        return -1;
    }

    /** Waits for a showing dialog whose title or message is the text. */
    private static AlertDialog waitForDialog(String text) throws InterruptedException {
        // A one-slot array lets the lambda hand the matching dialog back out. Only the latest
        // dialog is checked, so a match must also be the newest dialog.
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof AlertDialog && d.isShowing()) {
                TextView title = (TextView) d.findViewById(R.id.alertTitle);
                TextView message = (TextView) d.findViewById(R.id.message);
                if (text.equals(title.getText().toString()) || text.equals(message.getText().toString())) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Runs the main looper before each check, so a condition reached by posted tasks is seen at
     * once. After 20 seconds it fails with "timed out", and it sleeps 20 ms between checks.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
