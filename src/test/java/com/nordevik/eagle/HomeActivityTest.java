/*
 * Starts the app through the intent the launcher would use and checks that, with no camera
 * answering, Home still shows enabled Control and Gallery buttons with the disconnected
 * background.
 */
package com.nordevik.eagle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void launcherStartsHomeDisconnectedWhenNoCameraAnswers() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The intent comes from the manifest's MAIN/LAUNCHER entry, so the next assertion also
        // proves HomeActivity is that entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        // No camera listens at eagle.camera.addr: let the /info probe fail and its answer arrive.
        for (int i = 0; i < 50; i++) {
            // Fifty rounds of idling with 20 ms sleeps give about a second of real time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        TextView control = home.findViewById(R.id.homeBtnControl);
        TextView gallery = home.findViewById(R.id.homeBtngGallery);
        assertEquals("Control", control.getText().toString());
        assertEquals("Gallery", gallery.getText().toString());
        // getCreatedFromResId names the drawable resource the background was inflated from, which
        // is the disconnected state list here.
        assertEquals(R.drawable.home_disconnect_state_list,
                shadowOf(control.getBackground()).getCreatedFromResId());
        assertTrue(control.isEnabled());
        assertTrue(gallery.isEnabled());
    }
}
