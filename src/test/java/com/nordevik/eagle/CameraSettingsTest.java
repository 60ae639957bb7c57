/*
 * Robolectric tests that open the camera settings screens the way the app does, click their rows,
 * dialogs and lists, and then compare what the screens show with the values held by one
 * CameraStandIn shared by the whole class. Each test records the current length of the camera's
 * request log in mMark so that requested() sees only its own requests, and after each test the
 * shared CameraController drops whatever is still queued. Every screen is opened through open(),
 * which builds the activity and then waits in settle() until all chained requests are answered, so
 * assertions never race the network. The other helpers build on open(): openFrom follows a row
 * click to the screen it starts, pickOtherChoice and clickOtherItem choose a value different from
 * the current one, and returnResult hands a finished screen's result back to its caller. Camera
 * values persist from test to test, so tests compare against current values, and tests that change
 * modes or recording restore them in finally blocks.
 */
package com.nordevik.eagle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nordevik.custom.CustomNumberPicker;
import com.nordevik.eaglecontroller.CameraController;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubs.camera.CameraStandIn;

/**
 * The camera settings screens, opened as the control screen opens them, against the camera
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
	/**
	 * One camera for every test, started once per class, so a value written by one test is what
	 * the next test reads first.
	 */
	private static CameraStandIn sCamera;
	/**
	 * Listener that discards the answer, for calls whose effect the test checks through the
	 * camera's values instead.
	 */
	private static final CameraController.CameraRequestListener IGNORE = (e, c, o) -> { };

	@BeforeClass
	public static void startCamera() throws Exception {
		// The camera gets a fresh temporary root with a DCIM folder created before it starts.
		File root = Files.createTempDirectory("camsettings").toFile();
		new File(root, "DCIM").mkdirs();
		sCamera = new CameraStandIn(root);
		// The camera listens on the address given by the eagle.camera.addr system property.
		sCamera.start(System.getProperty("eagle.camera.addr"));
	}

	@AfterClass
	public static void stopCamera() {
		sCamera.stop();
	}

	/** Requests before this index came from earlier tests. */
	private int mMark;

	@Before
	public void markRequests() {
		// Taken before each test body, so requested() skips lines logged by earlier tests on the
		// shared camera.
		mMark = sCamera.requests().size();
	}

	@After
	public void dropPendingRequests() {
		// The controller is shared by the whole app, so this keeps requests queued by this test's
		// screens from running during the next test.
		CameraController.getSharedCameraController().cancelAllRequest();
	}

	// ---- helpers ----

	private static void idle() {
		// Runs the main looper's pending tasks, then sleeps 5 ms of real time so replies coming in
		// on socket threads can post their callbacks.
		shadowOf(Looper.getMainLooper()).idle();
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** The request line of settle's probe, which no screen sends. */
	private static final String PROBE = "GET /ctrl/get?k=settle HTTP/1.1";

	/**
	 * Waits until every camera request the screens chain one after another has been answered.
	 * Requests run in order, and each answer's listener runs before the next probe is queued, so a
	 * request a listener chains is sent before that probe. Two probes next to each other in the
	 * camera's log thus mean nothing is left. An error dialog cancels all requests, the probe too;
	 * then it is simply sent again.
	 */
	private static void settle() {
		// 20 s for the whole wait; each single probe gets at most 3 s.
		long limit = System.currentTimeMillis() + 20000;
		int last = -1; // the previous answered probe's place in the camera's log
		while (true) {
			if (System.currentTimeMillis() > limit) fail("camera requests did not settle");
			final boolean[] answered = {false};
			// The listener ignores the error argument, so an answer that is an error still counts
			// as answered.
			CameraController.getSharedCameraController().getConfig("settle", (e, c, o) -> answered[0] = true);
			long end = System.currentTimeMillis() + 3000;
			while (!answered[0] && System.currentTimeMillis() < end) {
				idle();
			}
			// An unanswered probe gives -1, which also resets last, so at least two more answered
			// rounds are needed. Example: probe answered at log index 40, then the next probe
			// lands at 41, so nothing came between and the method returns; if it lands at 42, a
			// chained request was sent in between, last becomes 42 and the loop probes again.
			int at = answered[0] ? sCamera.requests().lastIndexOf(PROBE) : -1;
			if (last >= 0 && at == last + 1) {
				return;
			}
			last = at;
		}
	}

	/**
	 * Substring match over this test's part of the log, so a query fragment such as
	 * "k=auto_off_lcd" matches inside a full request line.
	 */
	private boolean requested(String part) {
		List<String> lines = sCamera.requests();
		for (String line : lines.subList(mMark, lines.size())) {
			if (line.contains(part)) return true;
		}
		return false;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Every shown row's value text (ids ending in "Tv") shows what was read from the camera. */
	private static void assertRowsShown(View v) {
		// Walks the whole view tree depth first and checks only the leaves.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				assertRowsShown(((ViewGroup) v).getChildAt(i));
			}
		} else if (v instanceof TextView && v.getId() != View.NO_ID && v.isShown()) {
			// The id's entry name is also the failure message, so a failing row names itself.
			String name = v.getResources().getResourceEntryName(v.getId());
			// Rows whose id does not end in "Tv" pass whatever their text; value rows must not be
			// empty.
			assertTrue(name, !name.endsWith("Tv") || ((TextView) v).getText().length() > 0);
		}
	}

	private static <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start and resume, which is when the screens
		// queue their reads.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		settle();
		return c.get();
	}

	/** The settings screen as the control screen's Settings button starts it. */
	private static CameraSettingActivity openSettings() {
		return open(CameraSettingActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CameraSettingActivity.class));
	}

	private static <T extends Activity> T openFrom(Activity from, int rowId, Class<T> cls) {
		from.findViewById(rowId).performClick();
		// getNextStartedActivity removes the intent from the shadow's queue; the screen is then
		// opened a second time from that intent, as the system would.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return open(cls, next);
	}

	/** Clicks the first item of the list other than the current value; returns that value. */
	private static String clickOtherItem(ListView list, String current) {
		// Items are cast to String, so the list must hold plain string values.
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			String value = (String) adapter.getItem(i);
			if (!value.equals(current)) {
				// Clicks a row view that the adapter builds afresh, so the click goes to that row
				// view itself rather than through the ListView's item click.
				adapter.getView(i, null, list).performClick();
				settle();
				return value;
			}
		}
		// Reached when the list is empty or every item equals the current value.
		throw new AssertionError("no other choice");
	}

	/** Picks, in the row's choice list, the first value other than the current one. */
	private static String pickOtherChoice(Activity a, int rowId, String current) {
		a.findViewById(rowId).performClick();
		// The choice list sits inside the newest AlertDialog, which the row click has just shown.
		return clickOtherItem(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.setingDialogList), current);
	}

	private static AlertDialog clickRowForDialog(Activity a, int rowId) {
		a.findViewById(rowId).performClick();
		// The dialog may be shown only after a camera read, so this waits before taking the latest
		// one.
		settle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String dialogMessage(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
	}

	/** Clicks the drive mode row; returns the request that starts the drive mode screen. */
	private static ShadowActivity.IntentForResult driveModeRequest(CameraSettingActivity settings) {
		settings.findViewById(R.id.setDriveModeContainer).performClick();
		// The result request also carries the request code, which later must match what the
		// settings screen expects.
		ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(DriveModeActivity.class.getName(), request.intent.getComponent().getClassName());
		return request;
	}

	private static void returnResult(Activity to, ShadowActivity.IntentForResult request, Activity from) {
		// The screen must have called finish; its result code and data are then delivered to the
		// caller's onActivityResult as the framework would deliver them.
		assertTrue(from.isFinishing());
		shadowOf(to).receiveResult(request.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	// ---- jobs ----

	@Test
	public void settingsScreenShowsAndWritesChoice() {
		CameraSettingActivity settings = openSettings();
		assertRowsShown(settings.findViewById(android.R.id.content));
		// The row shows exactly the value the camera currently holds.
		assertEquals(sCamera.getValue("photosize"), text(settings, R.id.setPhotoSizeTv));

		String chosen = pickOtherChoice(settings, R.id.setPhotoSizeConatiner, sCamera.getValue("photosize"));
		// Checks the request line itself, then the stored value and the refreshed row text.
		assertTrue(requested("/ctrl/set?photosize=" + chosen));
		assertEquals(chosen, sCamera.getValue("photosize"));
		assertEquals(chosen, text(settings, R.id.setPhotoSizeTv));
	}

	@Test
	public void imageScreenShowsAndWritesChoice() {
		CameraSettingImageActivity image = openFrom(openSettings(), R.id.setImageContainer, CameraSettingImageActivity.class);
		assertRowsShown(image.findViewById(android.R.id.content));
		assertEquals(sCamera.getValue("lut"), text(image, R.id.setLUTTv));

		String chosen = pickOtherChoice(image, R.id.setLUTContainer, sCamera.getValue("lut"));
		assertEquals(chosen, sCamera.getValue("lut"));
		assertEquals(chosen, text(image, R.id.setLUTTv));
	}

	@Test
	public void generalScreenShowsAndWritesChoice() {
		CameraSettingGeneralActivity general = openFrom(openSettings(), R.id.setGeneralContainer, CameraSettingGeneralActivity.class);
		assertRowsShown(general.findViewById(android.R.id.content));
		assertEquals(sCamera.getValue("video_system"), text(general, R.id.setVideoSystemTv));

		String chosen = pickOtherChoice(general, R.id.setVideoSystemContainer, sCamera.getValue("video_system"));
		assertEquals(chosen, sCamera.getValue("video_system"));
		assertEquals(chosen, text(general, R.id.setVideoSystemTv));
	}

	@Test
	public void rangeRowsHandSettingToControlSlider() {
		CameraSettingActivity settings = openSettings();
		CameraSettingImageActivity image = openFrom(settings, R.id.setImageContainer, CameraSettingImageActivity.class);
		// A range setting opens no dialog; it stores the setting in MainStatus for the control
		// screen and leaves.
		image.findViewById(R.id.setBrightnessContainer).performClick();
		assertEquals("brightness", MainStatus.getSharedMainStatus().getmConfigToBeShow().mKey);
		assertEquals(ControlActivity.class.getName(), shadowOf(image).getNextStartedActivity().getComponent().getClassName());
		assertTrue(image.isFinishing());

		// The settings screen opened above is still usable, so the general screen is opened from
		// it.
		CameraSettingGeneralActivity general = openFrom(settings, R.id.setGeneralContainer, CameraSettingGeneralActivity.class);
		general.findViewById(R.id.setBackLightContainer).performClick();
		assertEquals("lcd_backlight", MainStatus.getSharedMainStatus().getmConfigToBeShow().mKey);
		assertEquals(ControlActivity.class.getName(), shadowOf(general).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void driveModeContinuousAndSingleReturnToRow() {
		CameraSettingActivity settings = openSettings();
		String[] modes = {"continuous", "single"};
		int[] rows = {R.id.continuousContainer, R.id.singleContainer};
		int[] labels = {R.string.setting_drive_mode_continuous, R.string.setting_drive_mode_single};
		for (int i = 0; i < modes.length; i++) {
			// Each round asks again from the settings row, because the drive mode screen of the
			// previous round has finished.
			ShadowActivity.IntentForResult request = driveModeRequest(settings);
			assertEquals(CameraSettingActivity.KEY_INTENT_DRIVE_MODE_REQUEST_CODE, request.requestCode);
			DriveModeActivity drive = open(DriveModeActivity.class, request.intent);
			drive.findViewById(rows[i]).performClick();
			settle();
			assertEquals(modes[i], sCamera.getValue("drive_mode"));
			// The row text is checked only after the result is handed back, since the settings
			// screen updates it from that result.
			returnResult(settings, request, drive);
			assertEquals(settings.getString(labels[i]), text(settings, R.id.setDriveModeTv));
		}
	}

	@Test
	public void driveModeSelfTimerWritesInterval() {
		CameraSettingActivity settings = openSettings();
		ShadowActivity.IntentForResult request = driveModeRequest(settings);
		DriveModeActivity drive = open(DriveModeActivity.class, request.intent);
		// On this path the self-timer row must be visible before it can be clicked.
		assertEquals(View.VISIBLE, drive.findViewById(R.id.selfTimerContainer).getVisibility());

		String interval = pickOtherChoice(drive, R.id.selfTimerContainer, sCamera.getValue("photo_self_interval"));
		assertEquals(interval, sCamera.getValue("photo_self_interval"));
		// Picking an interval also switches the drive mode to self_timer.
		assertEquals("self_timer", sCamera.getValue("drive_mode"));
		returnResult(settings, request, drive);
		assertEquals(settings.getString(R.string.eagle_config_k_drive_mode_self_timer), text(settings, R.id.setDriveModeTv));
	}

	@Test
	public void driveModeTimeLapseSavesIntervalAndCount() {
		CameraSettingActivity settings = openSettings();
		ShadowActivity.IntentForResult request = driveModeRequest(settings);
		DriveModeActivity drive = open(DriveModeActivity.class, request.intent);
		drive.findViewById(R.id.timeLapseContainer).performClick();
		settle();
		assertEquals("time_lapse", sCamera.getValue("drive_mode"));
		// Time-lapse finishes the drive mode screen and also starts the time-lapse screen; its
		// intent is taken before returning the result.
		Intent next = shadowOf(drive).getNextStartedActivity();
		returnResult(settings, request, drive);
		assertEquals(settings.getString(R.string.setting_drive_mode_time_lapse), text(settings, R.id.setDriveModeTv));

		TimeLapseActivity timeLapse = open(TimeLapseActivity.class, next);
		((CustomNumberPicker) timeLapse.findViewById(R.id.numberPickerMinute)).setValue(1);
		((CustomNumberPicker) timeLapse.findViewById(R.id.numberPickerSeconds)).setValue(5);
		((CustomNumberPicker) timeLapse.findViewById(R.id.numberPickerTimes)).setValue(20);
		shadowOf(timeLapse).clickMenuItem(R.id.action_save);
		settle();
		// 1 minute and 5 seconds are saved as 1 × 60 + 5 = 65 seconds; the shot count is saved
		// unchanged as 20.
		assertEquals("65", sCamera.getValue("photo_tl_interval"));
		assertEquals("20", sCamera.getValue("photo_tl_num"));
		assertTrue(timeLapse.isFinishing());
	}

	@Test
	public void driveModeTimeLapseOnOldApiPicksValue() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DriveModeActivity.class);
		// With the new-API flag false, the time-lapse row shows a choice dialog instead of
		// finishing the screen.
		intent.putExtra(DriveModeActivity.KEY_INTENT_NEW_API, false);
		DriveModeActivity drive = open(DriveModeActivity.class, intent);
		drive.findViewById(R.id.timeLapseContainer).performClick();
		settle();
		assertFalse(drive.isFinishing());
		try {
			String chosen = clickOtherItem(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.setingDialogList), sCamera.getValue("photo_tl"));
			assertEquals(chosen, sCamera.getValue("photo_tl"));
			assertEquals(View.VISIBLE, drive.findViewById(R.id.timelapseIv).getVisibility());
		} finally {
			// Resets photo_tl on the shared camera even if an assertion fails, so later tests
			// start from "0".
			sCamera.setValue("photo_tl", "0");
		}
	}

	@Test
	public void recordTimelapseIntervalReturnsToRow() {
		CameraSettingActivity settings = openSettings();
		settings.findViewById(R.id.setRecordTlIntervalContainer).performClick();
		ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(CameraSettingActivity.KEY_INTENT_RECORD_TIMELAPSE_REQUEST_CODE, request.requestCode);
		RecordTimelapseActivity record = open(RecordTimelapseActivity.class, request.intent);

		// This screen shows its choice list directly, without a dialog.
		String chosen = clickOtherItem(record.findViewById(R.id.setingDialogList), sCamera.getValue("record_tl_interval"));
		assertEquals(chosen, sCamera.getValue("record_tl_interval"));
		returnResult(settings, request, record);
		// The row shows the chosen value followed by the seconds suffix string.
		assertEquals(chosen + settings.getString(R.string.setting_time_seconds), text(settings, R.id.setRecordTlIntervalTv));
	}

	@Test
	public void renameCameraWifi() {
		CameraSettingGeneralActivity general = openFrom(openSettings(), R.id.setGeneralContainer, CameraSettingGeneralActivity.class);
		AlertDialog dialog = clickRowForDialog(general, R.id.setApSsidContainer);
		((EditText) dialog.findViewById(R.id.dialog_wifi_ssid_name)).setText("Cam42");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("Cam42", sCamera.getValue("ssid"));
		// After the new name is saved, the latest dialog tells the user it takes effect on reboot.
		assertEquals(general.getString(R.string.setting_ssid_enable_on_reboot), dialogMessage(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void changeWifiPasswordTypedTwice() {
		CameraSettingGeneralActivity general = openFrom(openSettings(), R.id.setGeneralContainer, CameraSettingGeneralActivity.class);
		for (int pass = 0; pass < 2; pass++) {
			// The first pass opens the password dialog from the row; the second types into the
			// confirmation dialog that the first OK opened.
			AlertDialog dialog = pass == 0 ? clickRowForDialog(general, R.id.setApPasswordContainer)
					: ShadowAlertDialog.getLatestAlertDialog();
			((EditText) dialog.findViewById(R.id.passwordEditText)).setText("secret123");
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			settle();
		}
		assertEquals("secret123", sCamera.getValue("ap_key"));
	}

	@Test
	public void cancelledPasswordConfirmationStartsOver() {
		CameraSettingGeneralActivity general = openFrom(openSettings(), R.id.setGeneralContainer, CameraSettingGeneralActivity.class);
		AlertDialog first = clickRowForDialog(general, R.id.setApPasswordContainer);
		((EditText) first.findViewById(R.id.passwordEditText)).setText("first1234");
		first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// Cancelling the confirmation throws away "first1234"; the next attempt starts again from
		// the row.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		for (int pass = 0; pass < 2; pass++) {
			AlertDialog dialog = pass == 0 ? clickRowForDialog(general, R.id.setApPasswordContainer)
					: ShadowAlertDialog.getLatestAlertDialog();
			((EditText) dialog.findViewById(R.id.passwordEditText)).setText("second123");
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			settle();
		}
		assertEquals("second123", sCamera.getValue("ap_key"));
	}

	@Test
	public void formatCard() {
		CameraSettingGeneralActivity general = openFrom(openSettings(), R.id.setGeneralContainer, CameraSettingGeneralActivity.class);
		clickRowForDialog(general, R.id.setFormatCardContainer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(requested("/ctrl/card?action=format"));
	}

	@Test
	public void clearCameraSettings() {
		CameraSettingGeneralActivity general = openFrom(openSettings(), R.id.setGeneralContainer, CameraSettingGeneralActivity.class);
		// Marked again after opening, so the auto_off_lcd read found below can only be the reread
		// that follows clearing.
		mMark = sCamera.requests().size();
		clickRowForDialog(general, R.id.setClearSettingContainer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(requested("/ctrl/set?action=clear"));
		// the screen reads its settings again
		assertTrue(requested("k=auto_off_lcd"));
	}

	@Test
	public void setCameraDateTimeFromPhone() {
		CameraSettingGeneralActivity general = openFrom(openSettings(), R.id.setGeneralContainer, CameraSettingGeneralActivity.class);
		general.findViewById(R.id.setDateTimeContainer).performClick();
		settle();
		// Only the phone's current date is checked, formatted yyyy-MM-dd in US locale; the time
		// part is left open.
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date());
		assertTrue(requested("/datetime?date=" + today + "&time="));
	}

	// ---- error paths ----

	@Test
	public void tooShortPasswordKeepsOkDisabled() {
		CameraSettingGeneralActivity general = openFrom(openSettings(), R.id.setGeneralContainer, CameraSettingGeneralActivity.class);
		AlertDialog dialog = clickRowForDialog(general, R.id.setApPasswordContainer);
		((EditText) dialog.findViewById(R.id.passwordEditText)).setText("abc1234");
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
	}

	@Test
	public void formatRefusedWhileRecording() {
		CameraSettingGeneralActivity general = openFrom(openSettings(), R.id.setGeneralContainer, CameraSettingGeneralActivity.class);
		CameraController camera = CameraController.getSharedCameraController();
		// Recording is started straight through the controller, so the screen finds the camera
		// busy when formatting.
		camera.startRecord(IGNORE);
		try {
			settle();
			clickRowForDialog(general, R.id.setFormatCardContainer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			settle();
		} finally {
			// Recording is stopped even on failure, so later tests do not find the camera
			// recording.
			camera.stopRecord(IGNORE);
			settle();
		}
		// No format request may appear in this test's part of the log; the refusal is shown as an
		// error dialog instead.
		assertFalse(requested("/ctrl/card?action=format"));
		assertEquals(general.getString(R.string.setting_format_card_error), dialogMessage(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void refusedWriteShowsErrorDialog() {
		// The camera refuses drive mode changes while a photo time-lapse runs.
		CameraController camera = CameraController.getSharedCameraController();
		// Capture mode, time-lapse drive mode and a single capture put the camera into a running
		// time-lapse.
		camera.toCaptureMode(IGNORE);
		sCamera.setValue("drive_mode", "time_lapse");
		camera.captureSingle(IGNORE);
		try {
			CameraSettingActivity settings = openSettings();
			DriveModeActivity drive = open(DriveModeActivity.class, driveModeRequest(settings).intent);
			// Choosing a self-timer interval makes the screen write the drive mode, which the
			// camera refuses here.
			pickOtherChoice(drive, R.id.selfTimerContainer, sCamera.getValue("photo_self_interval"));
			assertEquals("time_lapse", sCamera.getValue("drive_mode"));
			AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(error.isShowing());
			assertEquals(drive.getString(R.string.home_alert_msg_request_failed), dialogMessage(error));
			// The self-timer mark stays hidden, since the failed write did not move the selection.
			assertEquals(View.INVISIBLE, drive.findViewById(R.id.selfTimerIv).getVisibility());
		} finally {
			// A second capture and a return to record mode end the time-lapse and restore the
			// camera for later tests.
			camera.captureSingle(IGNORE);
			camera.toRecMode(IGNORE);
			settle();
		}
	}
}
