package com.nordevik.eagle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordevik.eaglecontroller.CameraConfig;
import com.nordevik.eaglecontroller.CameraController;
import com.nordevik.eaglecontroller.TestEagleCtrollerActivity;
import com.nordevik.httplib.TestActivity;
import com.papaya.camplayer.VideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.camera.CameraStandIn;

/** The control screen (and Home's two debug screens) as Home opens them, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {
    private File mRoot;
    private CameraStandIn mCamera;
    private ActivityController<ControlActivity> mController;

    @Before
    public void startCamera() throws Exception {
        mRoot = Files.createTempDirectory("camera").toFile();
        new File(mRoot, "DCIM/100MEDIA").mkdirs();
        mCamera = new CameraStandIn(mRoot);
        mCamera.start(System.getProperty("eagle.camera.addr"));
    }

    @After
    public void stopCamera() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        // the controller is one for the whole app; end its session so the next test opens one
        CameraController.getSharedCameraController().closeSession(null);
        mCamera.stop();
    }

    /** Starts the control screen with the intent Home's Control button sends. */
    private ControlActivity start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), ControlActivity.class));
    }

    private ControlActivity start(Intent intent) {
        mController = Robolectric.buildActivity(ControlActivity.class, intent).setup();
        return mController.get();
    }

    /** Clicks a button of Home (once its /info probe is answered) and returns the intent it starts. */
    private Intent clickOnHome(int buttonId) {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> sent("/info"));
        home.get().findViewById(buttonId).performClick();
        waitFor(() -> shadowOf(home.get()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        home.pause().stop().destroy();
        return intent;
    }

    private ControlActivity open() {
        ControlActivity a = start();
        settle(a);
        return a;
    }

    /** The request line of settle's probe, which the app never sends. */
    private static final String PROBE = "GET /ctrl/get?k=settle HTTP/1.1";

    /**
     * Waits until the loading indicator is gone and every camera request the screen chains has been
     * answered, also after events that arrive a little later. Requests run in order, and each
     * answer's listener runs before the next probe is queued, so a request a listener chains is sent
     * before that probe: two probes next to each other in the camera's log mean nothing is left.
     */
    private void settle(ControlActivity a) {
        BooleanSupplier loaded = () -> a.findViewById(R.id.ctrlProgressContainer).getVisibility() != View.VISIBLE;
        waitFor(loaded);
        pause(300);
        long end = System.currentTimeMillis() + 15000;
        for (int last = -1;;) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            boolean[] answered = {false};
            CameraController.getSharedCameraController().getConfig("settle", (e, s, d) -> answered[0] = true);
            waitFor(() -> answered[0]);
            int at = mCamera.requests().lastIndexOf(PROBE);
            if (last >= 0 && at == last + 1 && loaded.getAsBoolean()) {
                return;
            }
            last = at;
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            pause(10);
        }
    }

    /** Real time, for replies and events from the camera's sockets to arrive. */
    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private int count(String target) {
        int n = 0;
        for (String line : mCamera.requests()) {
            if (line.startsWith("GET " + target)) {
                n++;
            }
        }
        return n;
    }

    private boolean sent(String target) {
        return count(target) > 0;
    }

    private static String text(ControlActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int batteryLevel(ControlActivity a) {
        return ((ImageView) a.findViewById(R.id.ctrlInfoPower)).getDrawable().getLevel();
    }

    private static void touch(View v, int action) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, v.getWidth() / 2f, v.getHeight() / 2f, 0));
    }

    /** Draws the mode carousel frame by frame until its slide animation ends, as the screen would. */
    private static void drawCarousel(View carousel) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(carousel.getWidth(), carousel.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 100; frame++) {
            shadowOf(carousel).clearWasInvalidated();
            carousel.draw(canvas);
            if (!shadowOf(carousel).wasInvalidated()) {
                return;
            }
        }
    }

    /** A finger swipe across the screen moves the mode carousel one entry. */
    private void swipeCarousel(ControlActivity a, boolean toNext) {
        View carousel = a.findViewById(R.id.ctrlModeChangeCs);
        drawCarousel(carousel);
        idle(1300); // the carousel takes touches again 1.2 s after it settles
        View root = carousel.getRootView();
        float from = toNext ? root.getWidth() - 1 : 1;
        float to = toNext ? 1 : root.getWidth() - 1;
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 2, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, to, 2, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to, 2, 0));
        drawCarousel(carousel);
        settle(a);
    }

    /**
     * Event frames written to the app's event socket in one piece, so they reach it in one read (the
     * stand-in's sendEvent writes each frame on its own).
     */
    @SuppressWarnings("unchecked")
    private void pushFrames(int[]... frames) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(256);
        for (int[] frame : frames) {
            b.putInt(4 * frame.length);
            for (int v : frame) {
                b.putInt(v);
            }
        }
        Field sockets = CameraStandIn.class.getDeclaredField("mEventSockets");
        sockets.setAccessible(true);
        for (Socket s : (List<Socket>) sockets.get(mCamera)) {
            s.getOutputStream().write(b.array(), 0, b.position());
        }
    }

    @Test
    public void controlButtonOpensScreenWithStatusAndLiveView() {
        ControlActivity a = start(clickOnHome(R.id.homeBtnControl));
        settle(a);
        assertTrue(sent("/ctrl/session"));
        assertTrue(sent("/ctrl/event"));
        assertTrue(sent("/ctrl/mode?action=query"));
        assertEquals(4, batteryLevel(a)); // battery 85
        assertEquals(View.INVISIBLE, a.findViewById(R.id.ctrlInfoCard).getVisibility());
        assertEquals("1080P 29.97p", text(a, R.id.ctrlInfoResolution));
        assertEquals("00:00:00", text(a, R.id.ctrlInfoTimeRemain)); // timing
        assertTrue(text(a, R.id.ctrlInfoTimeTimeing).matches("\\d{2,}h\\d{2}m")); // remaining
        assertTrue(((VideoView) a.findViewById(R.id.ctrlVideoView)).isStreaming());
    }

    @Test
    public void carouselSwitchesModes() {
        ControlActivity a = open();
        for (String drive : new String[] {"single", "continuous", "time_lapse", "self_timer"}) {
            swipeCarousel(a, true);
            waitFor(() -> drive.equals(mCamera.getValue("drive_mode")));
            assertEquals("16M", text(a, R.id.ctrlInfoResolution)); // capture status shows
        }
        assertTrue(sent("/ctrl/mode?action=to_cap"));
        for (int i = 0; i < 4; i++) {
            swipeCarousel(a, false);
        }
        assertTrue(sent("/ctrl/mode?action=to_rec"));
        assertEquals("1080P 29.97p", text(a, R.id.ctrlInfoResolution)); // video status again
    }

    @Test
    public void recordsCapturesBurstsAndSnaps() {
        ControlActivity a = open();
        a.findViewById(R.id.ctrlBtnSnapShot).performClick();
        settle(a);
        assertEquals(1, count("/ctrl/still?action=cap"));
        waitFor(() -> ShadowLog.getLogsForTag("CameraController").stream()   // the snapshot was taken
                .anyMatch(l -> l.msg.equals("ASYNC_EVENT_UPDATE_STILL_REMAINING")));
        a.findViewById(R.id.ctrlBtnStartStop).performClick();
        settle(a);
        assertTrue(sent("/ctrl/rec?action=start"));
        a.findViewById(R.id.ctrlBtnStartStop).performClick();
        settle(a);
        assertTrue(sent("/ctrl/rec?action=stop"));

        swipeCarousel(a, true); // single
        a.findViewById(R.id.ctrlBtnStartStop).performClick();
        settle(a);
        assertEquals(2, count("/ctrl/still?action=cap"));

        swipeCarousel(a, true); // continuous: press starts the burst, release ends it
        View shutter = a.findViewById(R.id.ctrlBtnStartStop);
        touch(shutter, MotionEvent.ACTION_DOWN);
        waitFor(() -> count("/ctrl/still?action=cap") == 3);
        touch(shutter, MotionEvent.ACTION_UP);
        settle(a);
        assertTrue(sent("/ctrl/still?action=cancel_burst"));
    }

    @Test
    public void selfTimerShotLocksTheScreenUntilTheTimerEnds() {
        mCamera.setValue("photo_self_interval", "2");
        ControlActivity a = open();
        for (int i = 0; i < 4; i++) {
            swipeCarousel(a, true); // single, continuous, time_lapse, self_timer
        }
        waitFor(() -> "self_timer".equals(mCamera.getValue("drive_mode")));
        View settings = a.findViewById(R.id.ctrlBtnSetting);
        a.findViewById(R.id.ctrlBtnStartStop).performClick();
        waitFor(() -> !settings.isEnabled());
        assertFalse(a.findViewById(R.id.ctrlBtnGallery).isEnabled());
        assertFalse(a.findViewById(R.id.ctrlPowerOnOff).isEnabled());
        waitFor(settings::isEnabled); // the photo is taken after 2 s
        assertTrue(a.findViewById(R.id.ctrlBtnGallery).isEnabled());
        assertTrue(a.findViewById(R.id.ctrlPowerOnOff).isEnabled());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quickSettingsAndFocusSendTheirCommands() {
        // a range setting tapped in the settings screens is handed over and opens the slider
        CameraConfig[] brightness = new CameraConfig[1];
        CameraController.getSharedCameraController().getConfig("brightness", (e, s, d) -> brightness[0] = (CameraConfig) d);
        waitFor(() -> brightness[0] != null);
        MainStatus.getSharedMainStatus().setmConfigToBeShow(brightness[0]);
        mCamera.setValue("af_mode", "Selection");
        ControlActivity a = open();
        PopupWindow slider = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((SeekBar) slider.getContentView().findViewById(R.id.configSeekBar)).setProgress(70);
        idle(1000);
        waitFor(() -> "70".equals(mCamera.getValue("brightness")));
        slider.dismiss();

        // option grid: EV +1.0
        a.findViewById(R.id.ctrlBtnPopupMenu).performClick();
        a.findViewById(R.id.evIv).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != slider);
        PopupWindow options = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        GridView grid = (GridView) options.getContentView().findViewById(R.id.confGridGrid);
        assertEquals(19, grid.getAdapter().getCount());
        grid.performItemClick(null, 12, 12);
        waitFor(() -> "32".equals(mCamera.getValue("ev")));

        // MF far, two-position focus (long press stores, tap recalls), lens zoom while held
        a.findViewById(R.id.ctrlFocusFar2).performClick();
        waitFor(() -> "3".equals(mCamera.getValue("mf_drive")));
        a.findViewById(R.id.ctrlFocus2A).performLongClick();
        waitFor(() -> sent("/ctrl/get?k=lens_focus_pos"));
        pause(200);
        idle(0);
        mCamera.setValue("lens_focus_pos", "200");
        a.findViewById(R.id.ctrlFocus2A).performClick();
        waitFor(() -> "500".equals(mCamera.getValue("lens_focus_pos")));
        View zoomIn = a.findViewById(R.id.ctrlZoomIn);
        touch(zoomIn, MotionEvent.ACTION_DOWN);
        waitFor(() -> "in".equals(mCamera.getValue("lens_zoom")));
        touch(zoomIn, MotionEvent.ACTION_UP);
        waitFor(() -> "stop".equals(mCamera.getValue("lens_zoom")));

        // touch AF on a tile, then a double tap magnifies
        View frame = a.findViewById(R.id.ctrlRectFrame);
        touch(frame, MotionEvent.ACTION_DOWN);
        idle(400);
        waitFor(() -> sent("/ctrl/af?pos="));
        pause(250); // apart from the first tap
        touch(frame, MotionEvent.ACTION_DOWN);
        touch(frame, MotionEvent.ACTION_DOWN);
        waitFor(() -> sent("/ctrl/mag?action=enable"));
        assertEquals(1, count("/ctrl/af?pos="));
    }

    @Test
    public void cameraEventsUpdateTheScreen() throws Exception {
        ControlActivity a = open();
        mCamera.setValue("battery", "30");
        waitFor(() -> batteryLevel(a) == 1);
        mCamera.sendEvent(0x06, 3725); // record duration
        waitFor(() -> "01:02:05".equals(text(a, R.id.ctrlInfoTimeRemain)));
        mCamera.sendEvent(0x01, 2, 0x2); // card in slot 2 ejected
        waitFor(() -> a.findViewById(R.id.ctrlInfoCard).getVisibility() == View.VISIBLE);
        // an AF result and the next event in the same read: the next event is still read whole
        pushFrames(new int[] {0x0C, 0x00010000, 0x00000100}, new int[] {0x08, 90});
        waitFor(() -> batteryLevel(a) == 4);
        // the mode is switched on the camera itself: the screen reconnects and shows capture status
        new URL("http://" + System.getProperty("eagle.camera.addr") + "/ctrl/mode?action=to_cap").openStream().close();
        waitFor(() -> "16M".equals(text(a, R.id.ctrlInfoResolution)));
    }

    @Test
    public void powerOffAsksSendsShutdownAndCloses() {
        ControlActivity a = open();
        a.findViewById(R.id.ctrlPowerOnOff).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(a::isFinishing);
        assertTrue(sent("/ctrl/shutdown"));
    }

    @Test
    public void debugScreensRunTheirRequests() throws Exception {
        Files.write(new File(mRoot, "DCIM/100MEDIA/C0001.MP4").toPath(), new byte[4096]);
        ActivityController<TestEagleCtrollerActivity> eagle = Robolectric.buildActivity(TestEagleCtrollerActivity.class,
                clickOnHome(R.id.testEagleCameraController)).setup();
        eagle.get().findViewById(R.id.camera_get_set_config).performClick();
        waitFor(() -> "1080P 59.94p".equals(mCamera.getValue("movfmt")));
        eagle.get().findViewById(R.id.camera_ctrl_walk_dir).performClick();
        waitFor(() -> ShadowLog.getLogsForTag("TestEagleCtrollerActivity").stream()
                .anyMatch(l -> l.msg.equals("mediaItem:C0001.MP4")));
        eagle.pause().stop().destroy();

        ActivityController<TestActivity> http = Robolectric.buildActivity(TestActivity.class,
                clickOnHome(R.id.testHttpRequestQueue)).setup();
        waitFor(() -> sent("/info?name=sam%20space"));
        http.get().findViewById(R.id.awesome_ctrl_n).performClick();
        waitFor(() -> sent("/ctrl/get?k=movfmt&number=10 "));
        http.pause().stop().destroy();
    }

    @Test
    public void occupiedCameraShowsDialog() {
        mCamera.setSessionHeld(true);
        ControlActivity a = start();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.dialog_msg_camera_is_occupied),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
    }
}
