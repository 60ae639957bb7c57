package com.nordevik.eagle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordevik.eaglecontroller.CameraController;
import com.papaya.camplayer.VideoView;

import java.io.File;
import java.nio.file.Files;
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

import stubs.camera.CameraStandIn;

/** The control screen as Home opens it, against the camera stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {
    private CameraStandIn mCamera;
    private ActivityController<ControlActivity> mController;

    @Before
    public void startCamera() throws Exception {
        File root = Files.createTempDirectory("camera").toFile();
        new File(root, "DCIM/100MEDIA").mkdirs();
        mCamera = new CameraStandIn(root);
        mCamera.start(System.getProperty("eagle.camera.addr"));
    }

    @After
    public void stopCamera() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        // the controller is shared across tests; end its session so the next test opens one
        CameraController.getSharedCameraController().closeSession(null);
        mCamera.stop();
    }

    /** Opens the control screen with the intent Home's Control button sends and waits for loading. */
    private ControlActivity open() {
        mController = Robolectric.buildActivity(ControlActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ControlActivity.class)).setup();
        final ControlActivity a = mController.get();
        waitFor(() -> a.findViewById(R.id.ctrlProgressContainer).getVisibility() != View.VISIBLE);
        return a;
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private boolean sent(String target) {
        return mCamera.requests().contains("GET " + target + " HTTP/1.1");
    }

    private static String text(ControlActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void opensSessionReadsStatusAndStartsLiveView() {
        ControlActivity a = open();
        assertTrue(sent("/ctrl/session"));
        assertTrue(sent("/ctrl/mode?action=query"));
        waitFor(() -> sent("/ctrl/event"));
        // battery 85 shows level 4, the card is present, the video format and times show
        assertEquals(4, ((ImageView) a.findViewById(R.id.ctrlInfoPower)).getDrawable().getLevel());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.ctrlInfoCard).getVisibility());
        assertEquals("1080P 29.97p", text(a, R.id.ctrlInfoResolution));
        assertEquals("00:00:00", text(a, R.id.ctrlInfoTimeRemain));
        assertTrue(text(a, R.id.ctrlInfoTimeTimeing).matches("\\d{2,}h\\d{2}m"));
        assertTrue(((VideoView) a.findViewById(R.id.ctrlVideoView)).isStreaming());
    }

    @Test
    public void occupiedCameraShowsDialog() {
        mCamera.setSessionHeld(true);
        mController = Robolectric.buildActivity(ControlActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ControlActivity.class)).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mController.get().getString(R.string.dialog_msg_camera_is_occupied),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
    }
}
