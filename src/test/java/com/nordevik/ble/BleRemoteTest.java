/*
 * Tests the Bluetooth remote end to end: pairing from the scan list, the remote screen's commands,
 * closing and resuming the session, and a request that times out. setUp turns Bluetooth on,
 * creates one bonded device whose every GATT connection goes to a CameraPeer, binds BLeService and
 * resets the shared BleController and the stored passcode. The tests open screens through Settings
 * as a user would, then check the peer's request log, its mode and status, the controller's
 * verified flag and the stored passcode. Time passes only when the helpers idle the main looper,
 * so all of the peer's callbacks and answers run inside those idles.
 */
package com.nordevik.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nordevik.eagle.EagleSharedReference;
import com.nordevik.eagle.HomeActivity;
import com.nordevik.eagle.R;
import com.nordevik.eagle.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** The Bluetooth remote on Robolectric's Bluetooth host, with the test playing the camera as GATT peer. */
@RunWith(RobolectricTestRunner.class)
public class BleRemoteTest {
    /**
     * This address keys both the stored passcode and the connection the peer reports.
     */
    private static final String ADDR = "C0:FF:EE:00:00:01";
    private static final String NAME = "Camera BLE";

    private Application app;
    private BluetoothDevice device;
    private CameraPeer camera;
    private EagleSharedReference store;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Declaring BLE support and turning the adapter on gives the app a usable Bluetooth host.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // The device is named and bonded so that the scan list can show it, and the tests compare
        // the row title with NAME.
        device = adapter.getRemoteDevice(ADDR);
        shadowOf(device).setName(NAME);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        camera = new CameraPeer("1234");
        // Every connectGatt the app makes to this device is passed to the peer's attach, so the
        // peer answers each session, reconnections included.
        shadowOf(device).setGattConnectionInterceptor(camera::attach);
        // The screens start BLeService and bind it through the manifest. Robolectric's real bind drops the
        // service at the last unbind, as if it were not started: a binding held here stands for the start.
        app.bindService(new Intent(app, BLeService.class), new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) {}
            @Override public void onServiceDisconnected(ComponentName name) {}
        }, Context.BIND_AUTO_CREATE);
        // the controller and the store are process-wide singletons: start from a fresh app state
        BleController bc = BleController.getSharedInstance();
        // Not verified, no device or passcode, and no automatic resume.
        bc.setConnectedAndVerified(false);
        bc.setDeviceAndPasscode(null, null);
        bc.setNoAutoResumeSession();
        store = EagleSharedReference.getSharedReference(app);
        // Removing the stored passcode makes each test pair from scratch, so the null checks start
        // from an empty store.
        store.removeBluetoothPassword(ADDR);
    }

    @Test
    public void scanListsCameraAndPairsWithItsPasscode() {
        BleListActivity list = openBleList().get();
        // With a wrong passcode the peer answers the verify request with status byte 1, and the
        // app shows its failure alert without storing anything.
        choose(list, "4321");
        assertEquals(app.getString(R.string.ble_verify_fail), dialogMessage());
        assertFalse(BleController.getSharedInstance().isConnectedAndVerified());
        assertNull(store.getBluetoothPassword(ADDR));

        // The same list is reused, and choose asserts that it still shows the one camera row.
        choose(list, "1234");
        // A verified pairing finishes the list and stores the passcode under the device address.
        assertTrue(list.isFinishing());
        assertTrue(BleController.getSharedInstance().isConnectedAndVerified());
        assertEquals("1234", store.getBluetoothPassword(ADDR));
    }

    @Test
    public void remoteScreenReadsSwitchesCapturesAndRecords() {
        pair();
        // The screen reads the settings when it opens: the peer answers key 0 with 8 and key 3
        // with 7, which appear as the two labels checked below.
        BleControlActivity remote = openRemoteFromSettings();
        assertEquals("1080P30", text(remote, R.id.bleInfoFormat));
        assertEquals("ISO400", text(remote, R.id.bleInfoIso));
        // Clearing the log leaves only the requests sent by the clicks below.
        camera.log.clear();

        // The peer starts in mode 1, recording, so the first switch goes to playback.
        click(remote, R.id.bleSwitchMode);   // record -> playback
        click(remote, R.id.bleSwitchMode);   // playback -> capture
        click(remote, R.id.bleActionMain);   // capture
        click(remote, R.id.bleSwitchMode);   // capture -> record
        click(remote, R.id.bleActionMain);   // start recording
        // The start request 0x05 sets the peer's status to 17, and the stop request 0x06 sets it
        // back to 16.
        assertEquals(17, camera.status);
        click(remote, R.id.bleActionMain);   // stop recording
        assertEquals(16, camera.status);
        // The full request sequence, in order, in which each mode change is followed by the
        // queries that mode's screen sends.
        assertEquals(Arrays.asList(
                "a9 04", "a9 15",                         // to playback, its status
                "a9 03", "a9 0f", "a9 0f", "a9 0f", "a9 17", // to capture, its settings
                "a9 07",                                  // capture
                "a9 02", "a9 0f", "a9 0f", "a9 16",       // to record, its settings
                "a9 05", "a9 06"), camera.log);
    }

    @Test
    public void timeLapseTapSendsPressAndRelease() {
        pair();
        camera.mode = 128;                   // capture, time lapse
        BleControlActivity remote = openRemoteFromSettings();
        camera.log.clear();

        // Raw down and up events are sent 100 ms apart instead of a click, and each produces one
        // request with command 0x01, which the peer answers with an empty frame.
        View main = remote.findViewById(R.id.bleActionMain);
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 0, 0, 0));
        // Two seconds of idling let both writes and their answers run.
        idle(2000);
        assertEquals(Arrays.asList("a9 01", "a9 01"), camera.log);   // key press, key release
    }

    @Test
    public void homeControlOpensRemoteWhenCameraWifiIsUnreachable() {
        pair();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle(2000); // nothing answers on the camera's Wi-Fi address
        // The control button is tapped after the Wi-Fi wait, and because the camera is paired, the
        // activity it starts must be the remote.
        home.findViewById(R.id.homeBtnControl).performClick();
        assertEquals(BleControlActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Settings' connected/disconnected row and Forget: SettingActivityTest
    }

    @Test
    public void leavingTheAppClosesTheSessionAndComingBackResumesIt() {
        pair();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // This session's GATT is kept so it can be compared with the one the reconnection creates.
        BluetoothGatt first = camera.gatt;
        home.pause().stop();                  // leave the app
        // Leaving the app must close this GATT and clear the verified flag.
        assertTrue(shadowOf(first).isClosed());
        assertFalse(BleController.getSharedInstance().isConnectedAndVerified());

        camera.log.clear();
        // Coming back reconnects, and attach stores the new GATT in camera.gatt.
        home.restart().resume();              // come back
        idle(3000);
        assertNotSame(first, camera.gatt);
        // The only request after reconnecting is the passcode check with the stored 1234, with no
        // status or settings query.
        assertEquals(Arrays.asList("mcu 04 1234"), camera.log);
        assertTrue(BleController.getSharedInstance().isConnectedAndVerified());
    }

    @Test
    public void requestTimeoutShowsTheRemoteAsDisconnected() throws InterruptedException {
        pair();
        // The peer still logs each write but answers none of them.
        camera.silent = true;
        openRemoteFromSettings();
        assertEquals("mcu 02", camera.log.get(camera.log.size() - 1)); // camera status, never answered
        Thread.sleep(BleController.BleRequest.DEFAULT_TIMEOUT_MS); // the timeout counts wall-clock time
        // Idling after the sleep lets the main-looper work that is due once the timeout has passed
        // run, which raises the disconnected alert.
        idle(2000);
        assertEquals(app.getString(R.string.ble_alert_disconnected), dialogMessage());
    }

    @Test
    public void resumeWithAPasscodeTheCameraRejectsDropsIt() {
        pair();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.pause().stop();
        camera.passcode = "9999";             // the camera's passcode was changed meanwhile
        home.restart().resume();
        // The peer answers the resume's passcode check with 1, so the app must end unverified and
        // forget 1234.
        idle(3000);
        assertFalse(BleController.getSharedInstance().isConnectedAndVerified());
        assertNull(store.getBluetoothPassword(ADDR));
    }

    // --- helpers ---

    private ActivityController<BleListActivity> openBleList() {
        // The list is opened with the intent that Settings' camera row actually starts.
        ActivityController<BleListActivity> list = Robolectric.buildActivity(BleListActivity.class,
                startFromSettings(R.id.setCameraContainer)).setup();
        // This gives the list screen time to start its scan before any result is delivered.
        idle(100);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Reports the one device as found, with a signal of -60 and an empty scan record.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
        return list;
    }

    /** Taps the listed camera and answers the passcode dialog. */
    private void choose(BleListActivity list, String passcode) {
        ListView lv = list.findViewById(R.id.bleListView);
        // Exactly one row is expected, since the device is reported only once.
        assertEquals(1, lv.getAdapter().getCount());
        // The row comes straight from the adapter with no recycled view, so clicking it reaches
        // only the listeners set on the row view itself.
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals(NAME, ((TextView) row.findViewById(R.id.bleTvTitle)).getText().toString());
        row.performClick();
        // After the row click, the passcode prompt is the latest dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.passwordEditText)).setText(passcode);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Three seconds cover the connection and all of the peer's posted callbacks and answers.
        idle(3000);
    }

    private void pair() {
        ActivityController<BleListActivity> list = openBleList();
        choose(list.get(), "1234");
        assertTrue(BleController.getSharedInstance().isConnectedAndVerified());
        // The paired session stays in the shared controller, and the finished list is taken
        // through to destroy as the system would.
        list.pause().stop().destroy();   // the list finished
    }

    private BleControlActivity openRemoteFromSettings() {
        BleControlActivity remote = Robolectric.buildActivity(BleControlActivity.class,
                startFromSettings(R.id.setRemoteControlConatiner)).setup().get();
        idle(2000);
        return remote;
    }

    /** Opens Settings, taps the row and returns the intent it starts; Settings is paused meanwhile. */
    private static Intent startFromSettings(int row) {
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        settings.get().findViewById(row).performClick();
        // getNextStartedActivity gives the intent the row click started.
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        settings.pause();
        return intent;
    }

    private void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        // Fails the test when the screen has not yet enabled the control.
        assertTrue(v.isEnabled());
        v.performClick();
        // Two seconds let the request and the peer's answer, both posted to the main looper, run.
        idle(2000);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        // Reads the message view of the latest dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    private static void idle(long ms) {
        // Runs the main-looper messages due within the next ms milliseconds and moves the looper's
        // clock forward by that amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The camera as GATT peer: its service with the MCU and A9 request/respond characteristics.
     * Callbacks reach the app on the main looper, as the Bluetooth stack delivers them
     * asynchronously; each request write is answered with [length][command|0x80][status][data].
     */
    static class CameraPeer extends BluetoothGattCallback {
        /**
         * One entry per request written: mcu or a9, the command in hex, and for the passcode check
         * the four passcode characters.
         */
        final List<String> log = new ArrayList<>();
        /**
         * Compared with bytes 2 to 5 of each passcode check, and tests change it to make the next
         * check fail.
         */
        String passcode;
        /**
         * When set, each write is logged and acknowledged but never answered.
         */
        boolean silent;
        int mode = 1;      // record
        int status = 16;   // record mode, idle
        /**
         * The GATT of the most recent connection.
         */
        BluetoothGatt gatt;

        /**
         * Every callback to the app goes through this handler.
         */
        private final Handler main = new Handler(Looper.getMainLooper());
        /**
         * Declared before the four characteristics because field initializers run in order and add
         * puts each characteristic into this service.
         */
        private final BluetoothGattService service = new BluetoothGattService(
                UUID.fromString(GattUtil.EAGLE_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        private final BluetoothGattCharacteristic requestMcu = add(GattUtil.EAGLE_REQUEST_MCU, false);
        private final BluetoothGattCharacteristic respondMcu = add(GattUtil.EAGLE_RESPOND_MCU, true);
        private final BluetoothGattCharacteristic requestA9 = add(GattUtil.EAGLE_REQUEST_A9, false);
        private final BluetoothGattCharacteristic respondA9 = add(GattUtil.EAGLE_RESPOND_A9, true);
        /**
         * The app's own GATT callback, saved by attach, so the peer sits between the Bluetooth
         * shadow and the app.
         */
        private BluetoothGattCallback app;

        CameraPeer(String passcode) {
            this.passcode = passcode;
        }

        private BluetoothGattCharacteristic add(String uuid, boolean notify) {
            // Request characteristics are write-only and respond characteristics notify, and each
            // respond characteristic gets the client notification descriptor that is written to
            // enable notifications.
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    notify ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if (notify) {
                c.addDescriptor(new BluetoothGattDescriptor(
                        UUID.fromString(GattUtil.CLIENT_NOTIFICATION_DESCRIPTOR_UUID),
                        BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            service.addCharacteristic(c);
            return c;
        }

        /** A new GATT client connection to the camera; it comes up a moment later. */
        void attach(BluetoothGatt g) {
            // Replaces the app's callback with the peer so that every shadow callback arrives here
            // first, then exposes the service for discovery. The connection is posted, so it
            // arrives only when the main looper runs.
            gatt = g;
            ShadowBluetoothGatt sg = shadowOf(g);
            app = sg.getGattCallback();
            sg.setGattCallback(this);
            sg.addDiscoverableService(service);
            main.post(() -> sg.notifyConnection(ADDR));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int st, int newState) {
            // Forwarded later rather than at once, as the Bluetooth stack delivers it.
            main.post(() -> app.onConnectionStateChange(g, st, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int st) {
            main.post(() -> app.onServicesDiscovered(g, st));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int st) {
            main.post(() -> app.onDescriptorWrite(g, d, st));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int st) {
            // The value is copied before anything is posted, because the app may write the next
            // request into the same characteristic before these posts run.
            final byte[] request = c.getValue().clone();
            // The write acknowledgement is posted before the answer, so the app receives them in
            // that order.
            main.post(() -> app.onCharacteristicWrite(g, c, st));
            final boolean mcu = c.getUuid().equals(requestMcu.getUuid());
            // Byte 1 holds the command, and masking with 0xff keeps values of 0x80 and above
            // positive.
            final int cmd = request[1] & 0xff;
            String entry = String.format("%s %02x", mcu ? "mcu" : "a9", cmd);
            if (mcu && cmd == 0x04) {
                // For the passcode check, the four bytes after the command are decoded with the
                // default charset, giving for example mcu 04 1234.
                entry += " " + new String(request, 2, 4);
            }
            log.add(entry);
            if (silent) {
                return;
            }
            // The answer is computed now, so mode and status change at write time even though the
            // frame reaches the app later.
            final byte[] data = answer(mcu, cmd, request);
            main.post(() -> {
                // For the ready answer to mcu command 0x02, data {3} gives the frame {3, 0x82, 0,
                // 3}, where the first byte counts the command, status and data bytes.
                byte[] frame = new byte[data.length + 3];
                frame[0] = (byte) (data.length + 2);
                frame[1] = (byte) (cmd | 0x80);
                frame[2] = 0; // status OK
                System.arraycopy(data, 0, frame, 3, data.length);
                BluetoothGattCharacteristic respond = mcu ? respondMcu : respondA9;
                respond.setValue(frame);
                // Delivered as a notification on the matching respond characteristic.
                app.onCharacteristicChanged(g, respond);
            });
        }

        /**
         * On the mcu side, 0x02 reports ready and 0x04 checks the passcode, answering 0 on a match
         * and 1 otherwise. A9 commands change the mode or status or report values, and an unknown
         * command gets empty data, which still produces a frame.
         */
        private byte[] answer(boolean mcu, int cmd, byte[] request) {
            if (mcu) {
                switch (cmd) {
                    case 0x02: return new byte[] {0x03};   // powered on and ready
                    case 0x04: return new byte[] {(byte) (passcode.equals(new String(request, 2, 4)) ? 0 : 1)};
                    default: return new byte[0];
                }
            }
            switch (cmd) {
                case 0x02: mode = 1; return new byte[0];   // to record
                case 0x03: mode = 0; return new byte[0];   // to capture
                case 0x04: mode = 3; status = 32; return new byte[0]; // to playback
                case 0x05: status = 17; return new byte[0];
                case 0x06: status = 16; return new byte[0];
                // Echoes the requested key followed by its value, so key 3 is answered with {3,
                // 7}.
                case 0x0f: return new byte[] {request[2], configValue(request[2])};
                case 0x11: return new byte[] {0};      // camera Wi-Fi off
                case 0x12: return new byte[] {80};     // battery %
                case 0x13: return new byte[] {1};      // card present
                case 0x14: return new byte[] {(byte) mode};
                case 0x15: return new byte[] {(byte) status};
                case 0x16: return new byte[] {0, 0, 0, 90};   // minutes of video left
                case 0x17: return new byte[] {0, 0, 1, 0};    // photos left
                default: return new byte[0];
            }
        }

        /**
         * Any key other than 0, 1 and 3 gets 1.
         */
        private static byte configValue(int key) {
            switch (key) {
                case 0: return 8;   // movie format 1080P30
                case 1: return 1;   // photo size 12M
                case 3: return 7;   // ISO 400
                default: return 1;  // focus AF
            }
        }
    }
}
