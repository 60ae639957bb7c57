/*
 * Runs the shared CameraController against one CameraStandIn server, started once for the class on
 * a temporary root at the address in the eagle.camera.addr property. Each request gets a Result
 * listener, and Result.await runs Robolectric's main looper until the callback fires, so answers
 * posted to the main thread arrive while the test thread waits. All tests share that one server
 * and controller. The refused-connection test stops the server and restarts it in finally, and the
 * event test sets a listener on the shared controller and clears it when done.
 */
package com.nordevik.eaglecontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nordevik.httplib.HttpError;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.camera.CameraStandIn;

/**
 * CameraController through HttpRequestQueue and HttpWorkerRunnable against the camera stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {
	private static CameraStandIn sCamera;
	/**
	 * Read once when the class loads; the same address is used for the first start and for the
	 * restart after the refused-connection test.
	 */
	private static String sAddr = System.getProperty("eagle.camera.addr");

	@BeforeClass
	public static void startCamera() throws Exception {
		File root = Files.createTempDirectory("camera").toFile();
		// The DCIM/100MEDIA tree exists before the server starts on this root.
		new File(root, "DCIM/100MEDIA").mkdirs();
		sCamera = new CameraStandIn(root);
		sCamera.start(sAddr);
	}

	@AfterClass
	public static void stopCamera() {
		sCamera.stop();
	}

	/** Result of one CameraRequestListener call. */
	static class Result implements CameraController.CameraRequestListener {
		boolean done;
		int error, code;
		Object data;

		@Override
		public void OnRequestFinish(int error, int code, Object data) {
			this.error = error;
			this.code = code;
			this.data = data;
			done = true;
		}

		/**
		 * Polls for up to 10 seconds. Each pass runs every queued main-looper task, which is where
		 * the callback is delivered, then sleeps 10 ms. It fails with "no answer" if done never
		 * turned true, and returns this so calls chain as session.await().code.
		 */
		Result await() throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			while (!done && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertTrue("no answer", done);
			return this;
		}
	}

	@Test
	public void sessionInfoAndConfigRoundTrip() throws Exception {
		CameraController camera = CameraController.getSharedCameraController();

		Result session = new Result();
		camera.openSession(session);
		assertEquals(200, session.await().code);
		// assertEquals(Object, Object) boxes the 0, so data must be the Integer 0; a Long 0 would
		// not match.
		assertEquals(0, session.data);

		Result info = new Result();
		camera.getInfo(info);
		CameraInfo cameraInfo = (CameraInfo) info.await().data;
		assertEquals(sCamera.getValue("model"), cameraInfo.model);
		assertEquals(sCamera.getValue("sw"), cameraInfo.softwareVersion);

		Result set = new Result();
		camera.setConfig("photo_q", "JPEG + RAW", set);
		assertEquals(0, set.await().data);
		Result get = new Result();
		camera.getConfig("photo_q", get);
		CameraConfig config = (CameraConfig) get.await().data;
		assertEquals("JPEG + RAW", config.mCurrentValue);
		assertTrue(config.mChoices.contains("S.Fine"));
		// The recorded request line shows the encoding the controller used: the spaces in "JPEG +
		// RAW" become %20 while the plus sign stays literal.
		assertTrue(sCamera.requests().contains("GET /ctrl/set?photo_q=JPEG%20+%20RAW HTTP/1.1"));

		Result quit = new Result();
		camera.closeSession(quit);
		assertEquals(0, quit.await().data);
	}

	@Test
	public void refusedConnectionEndsInHttpError() throws Exception {
		// Stopping the shared server makes getInfo meet a closed port. The finally block restarts
		// it at the same address so tests that run later still find it.
		sCamera.stop();
		try {
			Result info = new Result();
			CameraController.getSharedCameraController().getInfo(info);
			// The message carries code and data, so a failure shows what came back in place of
			// error 10.
			assertEquals("code " + info.await().code + " data " + info.data, 10, info.error);
			assertEquals("connection refused or no route to host", HttpError.getMsg(info.error));
			// The same error code also maps to a string resource in the app.
			assertTrue(RuntimeEnvironment.getApplication().getString(HttpError.getMsgResId(info.error))
					.startsWith("Cannot reach the camera"));
		} finally {
			sCamera.start(sAddr);
		}
	}

	@Test
	public void eventMonitorDeliversEveryEventOfABurst() throws Exception {
		CameraController camera = CameraController.getSharedCameraController();
		List<Integer> levels = new ArrayList<Integer>();
		// A dynamic proxy implements CameraEventListener. It records only the first argument of
		// asyncUpdateBatteryLevel and returns null from every method.
		camera.setmEventListener((CameraController.CameraEventListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { CameraController.CameraEventListener.class },
				(proxy, method, args) -> {
					if (method.getName().equals("asyncUpdateBatteryLevel")) {
						levels.add((Integer) args[0]);
					}
					return null;
				}));
		camera.startEventMonitor();
		try {
			// the camera sends events once the monitor's socket is registered
			long end = System.currentTimeMillis() + 10000;
			// Sends a probe event every 50 ms until one is delivered, so the burst below starts
			// only after the monitor is known to receive.
			while (levels.isEmpty() && System.currentTimeMillis() < end) {
				sCamera.sendEvent(CameraController.ASYNC_EVENT_UPDATE_BATTERY_LEVEL, 9);
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// Waits 200 ms and drains the looper so that late copies of probe events land before
			// the clear and do not count toward the 100.
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
			levels.clear();
			for (int i = 0; i < 100; i++) {
				// Sends 100 events back to back. Levels cycle through i % 5, so 0..4 repeat and
				// the last one, i = 99, carries 4.
				sCamera.sendEvent(CameraController.ASYNC_EVENT_UPDATE_BATTERY_LEVEL, i % 5);
			}
			end = System.currentTimeMillis() + 10000;
			while (levels.size() < 100 && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			// Exactly 100 deliveries means no event of the burst was dropped or merged. The last
			// level being 4 shows the final event arrived last.
			assertEquals(100, levels.size());
			assertEquals(Integer.valueOf(4), levels.get(99));
		} finally {
			// Stopping the monitor and clearing the listener keeps the shared controller from
			// calling this test's proxy during later tests.
			camera.stopEventMonitor();
			camera.setmEventListener(null);
		}
	}
}
