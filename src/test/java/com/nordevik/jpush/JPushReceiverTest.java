/*
 * Tests push handling as seen through HomeActivity and SettingActivity under Robolectric. Each
 * test broadcasts a JPushInterface action to the application, then checks which AlertDialog
 * appears, which activity owns it, and what its positive button starts. network() sets the active
 * network, UpgradeManager's stored settings decide the dialog text, and idle() drains the main
 * looper between steps. ShadowDialog is reset after the screens are set up, so getLatestDialog
 * returns only a dialog raised by the push.
 */
package com.nordevik.jpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.nordevik.eagle.HomeActivity;
import com.nordevik.eagle.R;
import com.nordevik.eagle.SettingActivity;
import com.nordevik.upgrade.UpgradeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import cn.jpush.android.api.JPushInterface;

/** Push jobs: Home sets its tags; an upgrade push shows its dialog on the screen in front, or at Home's next start. */
@RunWith(RobolectricTestRunner.class)
public class JPushReceiverTest {
    /**
     * The Robolectric application, fetched again for each test.
     */
    private Context mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        ShadowDialog.reset();
    }

    /**
     * Makes the shadow ConnectivityManager report a connected network of the given type, such as
     * TYPE_MOBILE or TYPE_WIFI, as the active one for the code under test.
     */
    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Runs 20 rounds of main-looper tasks with 25 ms sleeps between them, about half a second in
     * all. Work that finishes on another thread can then post to the main looper and be run in a
     * later round.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /**
     * Reads the dialog body from the TextView with id R.id.message.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void homeStartsWithPushTagsSet() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        String language = mApp.getString(R.string.jpush_language_tag);
        // On failure the whole tag set is printed. It must hold both the language tag and the same
        // tag with "_v1_0" appended.
        assertTrue(JPushInterface.getTags().toString(), JPushInterface.getTags().contains(language));
        assertTrue(JPushInterface.getTags().toString(), JPushInterface.getTags().contains(language + "_v1_0"));
    }

    @Test
    public void pushInFrontShowsDialogAndSetOpensSettings() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        network(ConnectivityManager.TYPE_MOBILE);
        // Mobile network, auto-download on and cellular data off together select the message about
        // not using cellular data checked below.
        UpgradeManager.getInstance(mApp).setAutoDownloadStatus(true);
        UpgradeManager.getInstance(mApp).setUseCellularDataStatus(false);
        // This reset discards any dialog Home showed while starting, so the dialog found next
        // comes from the broadcast.
        ShadowDialog.reset();

        mApp.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED));
        idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.upgrade_push_dialog_message_not_use_cellular_data), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Tapping the positive button from Home must start SettingActivity.
        assertEquals(SettingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushWithSettingsInFrontShowsOnSettingsAndSetStaysThere() throws Exception {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        // Pausing Home leaves SettingActivity as the screen in front when the push arrives.
        home.pause();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle();
        network(ConnectivityManager.TYPE_MOBILE);
        UpgradeManager.getInstance(mApp).setAutoDownloadStatus(true);
        UpgradeManager.getInstance(mApp).setUseCellularDataStatus(false);
        ShadowDialog.reset();
        // getNextStartedActivity removes each intent it returns, so this loop empties the queue of
        // intents settings started before the push. The assertNull at the end then sees only what
        // the dialog click started.
        while (shadowOf(settings).getNextStartedActivity() != null) { }

        mApp.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED));
        idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Context owner = dialog.getContext();
        // A dialog's context may wrap its activity in layers of ContextWrapper. The loop unwraps
        // until it reaches an Activity, or a context that is not a wrapper, to find the owner.
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        assertSame(settings, owner);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Set on the settings screen must start no further activity.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void pushInBackgroundShowsWhenHomeStartsNext() throws Exception {
        // Wi-Fi, auto-download off and notifications on select the new-firmware message checked at
        // the end.
        network(ConnectivityManager.TYPE_WIFI);
        UpgradeManager.getInstance(mApp).setAutoDownloadStatus(false);
        UpgradeManager.getInstance(mApp).setUpgradeNotificationOpenStatus(true);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        // Pausing and stopping Home puts the app in the background before the push.
        home.pause().stop();
        ShadowDialog.reset();

        mApp.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED));
        idle();
        // With no screen in front, the push must not show a dialog right away.
        assertNull(ShadowAlertDialog.getLatestDialog());

        // Starting and resuming Home again must show the held dialog.
        home.start().resume();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.upgrade_push_dialog_message_new_firmware), message(dialog));
    }
}
