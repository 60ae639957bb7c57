/*
 * Drives the app's screens under Robolectric and checks what the analytics service writes under
 * the external-storage folder and what it uploads. setUp clears AntWrapper's static fields and
 * binds AntCoreService, keeping the bound instance in a field that every test uses. Tests drive
 * activities through pause, after which files appear, and poll the folders with waitFor. The
 * upload tests point the service at a local AntStandIn server through a system property, and
 * tearDown clears that property and stops the server. The helpers resolve every path against
 * antRoot, and a missing folder counts as empty.
 */
package com.iv.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.nordevik.ant.AntWrapper;
import com.nordevik.eagle.HomeActivity;
import com.nordevik.eagle.R;
import com.nordevik.eagle.SettingActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ant.AntStandIn;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private Application app;
    private AntCoreService service;
    private AntStandIn standIn;
    private File antRoot;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every folder and file the tests read is relative to this folder, so list and read both
        // resolve against it.
        antRoot = new File(Environment.getExternalStorageDirectory(), AntFileUtils.APP_ROOT_FOLDER);
        // A new process: AntWrapper sends its device and app events once per process.
        for (String name : new String[] {"_jAppEvent", "_jDeviceEvent", "_IMEI"}) {
            // These fields are static, since set is given a null target, and clearing them keeps
            // the values a previous test left from reaching this one.
            Field f = AntWrapper.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        // On a phone the activities' startService keeps AntCoreService alive between screens;
        // Robolectric destroys a service at its last unbind, so the test holds a binding instead.
        app.bindService(new Intent(app, AntCoreService.class), new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                // The callback runs on the main looper, so service stays null until waitFor idles
                // it.
                service = ((AntCoreService.LocalBinder) binder).getService();
            }
            @Override public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
        // The check polls instead of asserting at once, because the binding completes only while
        // the main looper is idled and the service must also report IsReady.
        waitFor(() -> service != null && service.IsReady());
    }

    @After
    public void tearDown() {
        // Cleared so that a server address set by one upload test cannot reach the next test.
        System.clearProperty(AntConfig.SERVER_PROPERTY);
        if (standIn != null) standIn.stop();
    }

    @Test
    public void usingHomeWritesCollectionAndDailyFiles() throws Exception {
        // The launcher intent starts Home the way the system does when the app icon is tapped.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, launch).setup();
        idle();
        home.pause();
        // The files are checked only after the pause, and the wait requires both a ready service
        // and exactly one daily file.
        waitFor(() -> service.IsReady() && list("data/Daily").size() == 1);

        // The Collection folder's first file is parsed as JSON and its Device and App sections are
        // checked, and the daily file must carry a Click entry.
        JSONObject collection = new JSONObject(read("data/Collection", list("data/Collection").get(0)));
        assertEquals("Device", collection.getJSONObject("Device").getString("Type"));
        assertEquals("App", collection.getJSONObject("App").getString("Type"));
        assertEquals("eagle-app", collection.getJSONObject("App").getString("AppKey"));
        assertTrue(new JSONObject(read("data/Daily", list("data/Daily").get(0))).has("Click"));
    }

    @Test
    public void homeWithoutPhoneStatePermissionSendsTheMacAsImei() throws Exception {
        // READ_PHONE_STATE is a runtime permission that the app never asks for
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        home.pause();
        // This test waits on the Collection file rather than the Daily one, because only the
        // device section is checked.
        waitFor(() -> service.IsReady() && list("data/Collection").size() == 1);

        JSONObject collection = new JSONObject(read("data/Collection", list("data/Collection").get(0)));
        assertTrue(collection.getJSONObject("Device").getString("IMEI").startsWith("mac:"));
    }

    @Test
    public void longPressHelpThenLeavingSettingsUploadsTheFiles() throws Exception {
        // The server stores what it receives in a fresh temporary folder, so received() lists only
        // this test's uploads.
        standIn = new AntStandIn(Files.createTempDirectory("ant-received").toFile());
        standIn.start("127.0.0.1");
        // address() gives the host and port the server listens on, and the route saved in
        // config.txt is later checked to start with that host.
        System.setProperty(AntConfig.SERVER_PROPERTY, standIn.address());

        ActivityController<SettingActivity> settings = leaveSettingsAfterLongPressOnHelp();

        // At least one col_ file and one act_ file must arrive, and the received list is the
        // failure message so that a miss shows what did arrive.
        List<String> received = Arrays.asList(standIn.received().list());
        assertTrue(received.toString(), received.stream().anyMatch(n -> n.startsWith("col_")));
        assertTrue(received.toString(), received.stream().anyMatch(n -> n.startsWith("act_")));
        // After a successful upload, both the upload folder and Daily are empty, so nothing is
        // left for a later sync.
        assertTrue(list(AntSyncService.UPLOAD_DIR).isEmpty());
        assertTrue(list("data/Daily").isEmpty());

        // The upload time reaches config.txt with the next save.
        settings.resume();
        idle();
        settings.pause();
        waitFor(() -> service.IsReady());
        // read with a null folder takes config.txt straight from antRoot.
        JSONObject config = new JSONObject(read(null, "config.txt"));
        long uploaded = Long.parseLong(config.getString(AntCoreService.CONFIG_ATRI_LAST_UPLOAD_TIME));
        // The saved upload time is in epoch milliseconds and must lie within the last minute.
        assertTrue(System.currentTimeMillis() - uploaded < 60000);
        assertTrue(config.getString(AntCoreService.CONFIG_ATRI_ROUTE).startsWith("127.0.0.1:"));
    }

    @Test
    public void serverUnreachableKeepsTheFilesForALaterSync() throws Exception {
        int port;
        // Binding to port 0 lets the system pick a free port, and closing the socket at once
        // leaves that port with no listener, so connections to it are refused.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        System.setProperty(AntConfig.SERVER_PROPERTY, "127.0.0.1:" + port);

        leaveSettingsAfterLongPressOnHelp();
        // These are the names of the files that failed to upload, and the second half of the test
        // checks that the same names arrive once a server listens.
        List<String> kept = list(AntSyncService.UPLOAD_DIR);
        assertFalse(kept.isEmpty());
        // No upload time may be saved after a failed upload, so config.txt is either absent or
        // lacks the key.
        assertFalse(new File(antRoot, "config.txt").exists()
                && read(null, "config.txt").contains(AntCoreService.CONFIG_ATRI_LAST_UPLOAD_TIME));

        standIn = new AntStandIn(Files.createTempDirectory("ant-received").toFile());
        // The server now listens on the port that refused connections before, so the address in
        // the system property stays valid.
        standIn.start("127.0.0.1", port, 0);
        leaveSettingsAfterLongPressOnHelp();
        // Every kept name must arrive, and containsAll still allows further files.
        assertTrue(Arrays.asList(standIn.received().list()).containsAll(kept));
        assertTrue(list(AntSyncService.UPLOAD_DIR).isEmpty());
    }

    @Test
    public void bootBroadcastStartsTheService() {
        // Idling delivers the broadcast, and the started service is then read from the
        // application's shadow.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(AntCoreService.class.getName(), started.getComponent().getClassName());
    }

    /** Opens Settings as Home's settings button does, long-presses Help, leaves the screen. */
    private ActivityController<SettingActivity> leaveSettingsAfterLongPressOnHelp() throws Exception {
        ActivityController<SettingActivity> settings =
                Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup();
        idle();
        // performLongClick returns true only when a long-click listener handled the press, so a
        // missing handler fails here.
        assertTrue(settings.get().findViewById(R.id.setHelpContainer).performLongClick());
        settings.pause();
        // The wait ends once Daily is empty, which the unreachable-server test shows happens even
        // when the upload fails, with the files then left in the upload folder.
        waitFor(() -> service.IsReady() && list("data/Daily").isEmpty());
        return settings;
    }

    private List<String> list(String folder) {
        String[] names = new File(antRoot, folder).list();
        // File.list returns null when the folder does not exist, and that case is mapped to an
        // empty list.
        return names == null ? Arrays.asList() : Arrays.asList(names);
    }

    private String read(String folder, String name) throws Exception {
        File dir = folder == null ? antRoot : new File(antRoot, folder);
        // The bytes are decoded with the platform's default charset.
        return new String(Files.readAllBytes(new File(dir, name).toPath()));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of idling plus a 20 ms sleep, about six seconds in all, give background
        // threads time as well as the main looper.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        // The condition is checked once more so that a timeout fails with this message.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
