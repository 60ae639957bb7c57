/*
 * Stand-in for the camera device (plain Java SE, test class path only).
 * It answers the app's camera HTTP API on <host>:80 and <host>:8080 from its own state: the
 * settings it was sent, its mode/record/capture state and the files under <root>/DCIM/<folder>/.
 * Start by hand: java -cp <test-classes> stubs.camera.CameraStandIn <host> <folder>
 */
package stubs.camera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class CameraStandIn {

	// event ids, as the app's event monitor reads them
	static final int EV_BATTERY = 0x08, EV_REC_STARTED = 0x01000000, EV_REC_STOPPED = 0x01000001,
			EV_MODE = 0x01000002, EV_CONFIG = 0x01000003, EV_REC_REMAIN = 0x01000004,
			EV_STILL_REMAIN = 0x01000005, EV_MAG_ON = 0x01000007, EV_MAG_OFF = 0x01000008,
			EV_TL_STARTED = 0x01000009, EV_TL_STOPPED = 0x0100000A;

	/**
	 * Settings: key, event index (-1 none), type (1 choice, 2 range, 3 string), read-only,
	 * default, then the choices ("a|b|c") or the range ("min,max,step").
	 */
	private static final String[][] SETTINGS = {
			{ "movfmt", "0", "1", "0", "1080P 29.97p", "4K 29.97p|1080P 59.94p|1080P 29.97p|720P 59.94p|WVGA" },
			{ "photosize", "1", "1", "0", "16M", "16M|12M|8M|5M" },
			{ "wb", "2", "1", "0", "Auto", "Auto|Sunny|Cloudy|Fluorescent|Incandescent|Manual" },
			{ "mwb", "45", "2", "0", "5500", "2300,10000,100" },
			{ "iso", "3", "1", "0", "Auto", "Auto|100|200|400|800|1600|3200|6400" },
			{ "sharpness", "4", "1", "0", "NormalNoise", "Strong|NormalNoise|Weak" },
			{ "contrast", "5", "2", "0", "50", "0,100,1" },
			{ "saturation", "14", "2", "0", "50", "0,100,1" },
			{ "brightness", "15", "2", "0", "50", "0,100,1" },
			{ "tint", "-1", "2", "0", "0", "-100,100,1" },
			{ "meter_mode", "6", "1", "0", "Center", "Center|Average|Spot" },
			{ "flicker", "9", "1", "0", "Auto", "Auto|50Hz|60Hz" },
			{ "video_system", "10", "1", "0", "NTSC", "NTSC|PAL" },
			{ "ev", "12", "2", "0", "0", "-96,96,1" },
			{ "battery", "13", "2", "1", "85", "0,100,1" },
			{ "photo_q", "17", "1", "0", "S.Fine", "Basic|Fine|S.Fine|JPEG + RAW" },
			{ "lcd", "18", "1", "0", "On", "On|Off" },
			{ "rotation", "19", "1", "0", "Normal", "Normal|Upside Down" },
			{ "iris", "21", "1", "0", "4", "1.8|2.8|4|5.6|8|11|16" },
			{ "focus", "22", "1", "0", "AF", "AF|MF" },
			{ "af_area", "23", "2", "0", "196623", "0,2147483647,1" }, // 0x3000F: 2x4 tiles
			{ "caf", "28", "1", "0", "0", "0|1" },
			{ "caf_range", "-1", "1", "0", "Normal", "Normal|Near|Far" },
			{ "caf_sens", "-1", "1", "0", "Middle", "Low|Middle|High" },
			{ "led", "30", "1", "0", "On", "On|Off" },
			{ "beep", "31", "1", "0", "On", "On|Off" },
			{ "af_mode", "32", "1", "0", "Normal", "Normal|Face|Selection" },
			{ "mf_drive", "33", "2", "0", "0", "-3,3,1" },
			{ "lcd_backlight", "35", "2", "0", "50", "10,100,10" },
			{ "burst", "36", "1", "0", "Off", "On|Off" },
			{ "burst_spd", "-1", "1", "0", "M", "L|L1|M|H" },
			{ "max_exp", "39", "1", "0", "Auto", "Auto|1/30|1/15|1/8|1/4" },
			{ "oled", "42", "1", "0", "On", "On|Off" },
			{ "shutter_angle", "43", "1", "0", "Auto", "Auto|45|90|180|270|360" },
			{ "hdmi_osd", "46", "1", "0", "On", "On|Off" },
			{ "hdmi_fmt", "-1", "1", "0", "Auto", "Auto|4K|1080p|720p" },
			{ "shutter_spd", "47", "1", "0", "Auto", "Auto|1/8000|1/4000|1/2000|1/1000|1/500|1/250|1/125|1/60|1/30|1/15|1/8|1/4|1/2|1" },
			{ "lens_zoom", "48", "1", "0", "stop", "in|out|stop" },
			{ "file_number", "49", "1", "0", "Continuous", "Continuous|Auto reset" },
			{ "lens_focus_pos", "52", "2", "0", "500", "0,1000,1" },
			{ "lens_focus_spd", "53", "2", "0", "2", "1,3,1" },
			{ "video_output", "-1", "1", "0", "HDMI", "HDMI|CVBS" },
			{ "grid_display", "-1", "1", "0", "0", "0|1|4" },
			{ "Fn", "-1", "1", "0", "ev", "ev|grid|wifi|setting|focus|iris|magnify" },
			{ "F2", "-1", "1", "0", "none", "none|switch_mode|onoff_lcd|magnify" },
			{ "auto_off", "-1", "1", "0", "0", "0|60|120|240|480|900" },
			{ "auto_off_lcd", "-1", "1", "0", "0", "0|60|180|300|420|900" },
			{ "dewarp", "-1", "1", "0", "Off", "On|Off" },
			{ "vignette", "-1", "1", "0", "Off", "On|Off" },
			{ "lut", "-1", "1", "0", "sRGB", "sRGB|Z-LOG" },
			{ "drive_mode", "-1", "1", "0", "single", "single|continuous|self_timer|time_lapse" },
			{ "photo_self_interval", "-1", "1", "0", "5", "2|5|10" },
			{ "photo_tl", "-1", "1", "0", "0", "0|1" },
			{ "photo_tl_interval", "-1", "2", "0", "5", "1,3599,1" },
			{ "photo_tl_num", "-1", "2", "0", "0", "0,999,1" },
			{ "record_mode", "-1", "1", "0", "Normal", "Normal|Timelapse" },
			{ "record_tl_interval", "-1", "1", "0", "2", "1|2|5|10|30|60" },
			{ "ssid", "-1", "3", "0", "Camera-0001", "" },
			{ "ap_key", "-1", "3", "0", "12345678", "" },
	};
	private static final String[][] INFO = { { "model", "C1" }, { "sw", "1.30" }, { "hw", "1.0" },
			{ "ble", "1.2" }, { "bt_mac", "00:11:22:33:44:55" } };

	private final File mRoot;
	private final File mUploads;
	private final Map<String, String[]> mSettings = new LinkedHashMap<String, String[]>();
	private final Map<String, String> mValues = new ConcurrentHashMap<String, String>();
	private final List<String> mRequests = new CopyOnWriteArrayList<String>();
	private final List<Socket> mEventSockets = new CopyOnWriteArrayList<Socket>();
	private final Set<Socket> mClients = ConcurrentHashMap.newKeySet();
	private final List<ServerSocket> mServers = new ArrayList<ServerSocket>();
	private final List<Thread> mAcceptThreads = new ArrayList<Thread>();
	private volatile boolean mSessionHeld;
	// device state
	private String mMode = "rec"; // rec, cap or pb
	private boolean mRecording, mMagnified, mTimelapsing;
	private long mTimelapseStart;

	public CameraStandIn(File servedRoot) {
		mRoot = servedRoot;
		try {
			mUploads = Files.createTempDirectory("camera-uploads").toFile();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		for (String[] s : SETTINGS) {
			mSettings.put(s[0], s);
		}
		restoreDefaults();
	}

	private void restoreDefaults() {
		for (String[] s : SETTINGS) {
			mValues.put(s[0], s[4]);
		}
		for (String[] s : INFO) {
			mValues.put(s[0], s[1]);
		}
	}

	public void start(String host) throws IOException {
		for (int port : new int[] { 80, 8080 }) {
			final ServerSocket server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
			mServers.add(server);
			Thread t = new Thread("camera-accept-" + port) {
				public void run() {
					while (!server.isClosed()) {
						try {
							final Socket s = server.accept();
							mClients.add(s);
							Thread h = new Thread("camera-conn") {
								public void run() {
									serve(s);
								}
							};
							h.setDaemon(true);
							h.start();
						} catch (IOException e) {
							// closed by stop()
						}
					}
				}
			};
			t.setDaemon(true);
			t.start();
			mAcceptThreads.add(t);
		}
	}

	/**
	 * Returns once nothing listens any more. Closing a ServerSocket while a thread is blocked in
	 * its accept() closes the listening socket only when that thread wakes up; until then the
	 * system still completes connections, and that accept() may even return one of them.
	 */
	public void stop() {
		for (ServerSocket s : mServers) {
			closeQuietly(s);
		}
		mServers.clear();
		for (Thread t : mAcceptThreads) {
			try {
				t.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		mAcceptThreads.clear();
		for (Socket s : mClients) {
			closeQuietly(s);
		}
		mClients.clear();
		mEventSockets.clear();
	}

	public String getValue(String key) {
		return mValues.get(key);
	}

	public void setValue(String key, String value) {
		mValues.put(key, value);
		if ("battery".equals(key)) {
			sendEvent(EV_BATTERY, Integer.parseInt(value));
		} else if (mSettings.containsKey(key)) {
			configChanged(key);
		}
	}

	public void sendEvent(int eventId, int... data) {
		sendFrame(eventId, data);
	}

	public void setSessionHeld(boolean held) {
		mSessionHeld = held;
	}

	public List<String> requests() {
		return Collections.unmodifiableList(new ArrayList<String>(mRequests));
	}

	public File uploads() {
		return mUploads;
	}

	// ---------------------------------------------------------------- events

	/** One frame: int32 length of what follows, int32 event id, int32 data... (big-endian). */
	private void sendFrame(int id, int... data) {
		ByteBuffer b = ByteBuffer.allocate(8 + 4 * data.length);
		b.putInt(4 + 4 * data.length).putInt(id);
		for (int d : data) {
			b.putInt(d);
		}
		for (Socket s : mEventSockets) {
			try {
				synchronized (s) {
					s.getOutputStream().write(b.array());
					s.getOutputStream().flush();
				}
			} catch (IOException e) {
				mEventSockets.remove(s);
			}
		}
	}

	private void configChanged(String key) {
		String[] s = mSettings.get(key);
		int index = Integer.parseInt(s[1]);
		if (index >= 0) {
			sendFrame(EV_CONFIG, index, intValue(s, mValues.get(key)));
		}
	}

	private static int intValue(String[] s, String value) {
		if (s[2].equals("2")) {
			return Integer.parseInt(value);
		}
		return Arrays.asList(s[5].split("\\|")).indexOf(value);
	}

	// ---------------------------------------------------------------- HTTP

	private static class Reply {
		int status = 200;
		String type = "application/json";
		byte[] body;
		File file;
		long from, to; // file range, inclusive
		long total;
	}

	private void serve(Socket s) {
		try {
			InputStream in = s.getInputStream();
			String requestLine = readLine(in);
			if (requestLine == null || requestLine.isEmpty()) {
				return;
			}
			mRequests.add(requestLine);
			Map<String, String> headers = new LinkedHashMap<String, String>();
			for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
				int c = line.indexOf(':');
				if (c > 0) {
					headers.put(line.substring(0, c).trim().toLowerCase(Locale.US), line.substring(c + 1).trim());
				}
			}
			String[] parts = requestLine.split(" ");
			String target = parts.length > 1 ? parts[1] : "/";
			int q = target.indexOf('?');
			String path = decode(q < 0 ? target : target.substring(0, q));
			String query = q < 0 ? "" : target.substring(q + 1);
			Map<String, String> params = new LinkedHashMap<String, String>();
			for (String kv : query.split("[&?]")) {
				if (!kv.isEmpty()) {
					int e = kv.indexOf('=');
					params.put(decode(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : decode(kv.substring(e + 1)));
				}
			}
			if (path.equals("/ctrl/event")) {
				// no HTTP header: the socket carries event frames until the client closes it
				mEventSockets.add(s);
				while (in.read() >= 0) {
				}
				mEventSockets.remove(s);
				return;
			}
			byte[] body = null;
			if ("POST".equals(parts[0]) && headers.containsKey("content-length")) {
				body = readFully(in, Integer.parseInt(headers.get("content-length")));
			}
			Reply r = handle(path, params, headers, body);
			write(s.getOutputStream(), r);
		} catch (Exception e) {
			// connection dropped
		} finally {
			mClients.remove(s);
			closeQuietly(s);
		}
	}

	private Reply handle(String path, Map<String, String> p, Map<String, String> headers, byte[] body)
			throws IOException {
		String action = p.get("action");
		if (path.equals("/info")) {
			return json(0, "model", mValues.get("model"), "sw", mValues.get("sw"), "hw", mValues.get("hw"), "ble",
					mValues.get("ble"), "bt_mac", mValues.get("bt_mac"));
		} else if (path.equals("/ctrl/session")) {
			Reply r = json(0);
			if (mSessionHeld) {
				r.status = 409;
			}
			return r;
		} else if (path.equals("/ctrl/get")) {
			return getSetting(p.get("k"));
		} else if (path.equals("/ctrl/set")) {
			if ("clear".equals(action)) {
				restoreDefaults();
				return json(0);
			}
			if (p.isEmpty()) {
				return json(1);
			}
			Map.Entry<String, String> kv = p.entrySet().iterator().next();
			return json(set(kv.getKey(), kv.getValue()) ? 0 : 1);
		} else if (path.equals("/ctrl/mode")) {
			return mode(action);
		} else if (path.equals("/ctrl/rec")) {
			return record(action);
		} else if (path.equals("/ctrl/still")) {
			return still(action);
		} else if (path.equals("/ctrl/card")) {
			boolean present = new File(mRoot, "DCIM").isDirectory();
			if ("format".equals(action) && present) {
				for (File folder : listDir(new File(mRoot, "DCIM"))) {
					for (File f : listDir(folder)) {
						f.delete();
					}
				}
			}
			return json(present ? 0 : 1);
		} else if (path.equals("/datetime")) {
			mValues.put("datetime", p.get("date") + " " + p.get("time"));
			return json(0);
		} else if (path.equals("/ctrl/mag")) {
			if ("query".equals(action)) {
				return json(mMagnified ? 1 : 0);
			}
			boolean on = "enable".equals(action);
			if (on != mMagnified) {
				mMagnified = on;
				sendFrame(on ? EV_MAG_ON : EV_MAG_OFF);
			}
			return json(0);
		} else if (path.equals("/ctrl/af")) {
			return json(p.containsKey("pos") ? 0 : 1);
		} else if (path.equals("/ctrl/pt")) {
			return json(Arrays.asList("left", "right", "up", "down", "stop").contains(action) ? 0 : 1);
		} else if (path.equals("/ctrl/face")) {
			Reply r = json(0);
			r.body = "{\"code\":0,\"desc\":\"ok\",\"face\":[]}".getBytes(StandardCharsets.UTF_8);
			return r;
		} else if (path.equals("/ctrl/timelapse_stat")) {
			return json(0, "msg", String.valueOf(timelapseCount()));
		} else if (path.equals("/ctrl/temperature")) {
			return json(0, "msg", "45");
		} else if (path.equals("/ctrl/upgrade") || path.equals("/ctrl/shutdown") || path.equals("/ctrl/pb")) {
			return json(0);
		} else if (path.equals("/uploadfirmware")) {
			return upload(headers.get("content-type"), body);
		} else if (path.startsWith("/DCIM/")) {
			return dcim(path.substring("/DCIM/".length()), p, headers.get("range"));
		}
		Reply r = json(1);
		r.status = 404;
		return r;
	}

	private Reply getSetting(String key) {
		String[] s = key == null ? null : mSettings.get(key);
		if (s == null) {
			return json(1);
		}
		StringBuilder b = new StringBuilder("{\"code\":0,\"desc\":\"ok\",\"key\":").append(q(key))
				.append(",\"type\":").append(s[2]).append(",\"ro\":").append(s[3]).append(",\"value\":")
				.append(q(mValues.get(key)));
		if (s[2].equals("1")) {
			b.append(",\"opts\":[");
			String[] opts = s[5].split("\\|");
			for (int i = 0; i < opts.length; i++) {
				b.append(i > 0 ? "," : "").append(q(opts[i]));
			}
			b.append("]");
		} else if (s[2].equals("2")) {
			String[] r = s[5].split(",");
			b.append(",\"min\":").append(r[0]).append(",\"max\":").append(r[1]).append(",\"step\":").append(r[2]);
		}
		Reply reply = new Reply();
		reply.body = b.append("}").toString().getBytes(StandardCharsets.UTF_8);
		return reply;
	}

	/** Changes a setting when the key is writable and the value is one it accepts. */
	private synchronized boolean set(String key, String value) {
		String[] s = mSettings.get(key);
		if (s == null || s[3].equals("1")) {
			return false;
		}
		if (s[2].equals("1") && !Arrays.asList(s[5].split("\\|")).contains(value)) {
			return false;
		}
		if (s[2].equals("2")) {
			String[] r = s[5].split(",");
			try {
				// manual white balance comes back as the label the app shows, e.g. "5500K"
				int v = Integer.parseInt(key.equals("mwb") && value.endsWith("K") ? value.substring(0, value.length() - 1) : value);
				int min = Integer.parseInt(r[0]);
				if (v < min || v > Integer.parseInt(r[1]) || (v - min) % Integer.parseInt(r[2]) != 0) {
					return false;
				}
				value = String.valueOf(v);
			} catch (NumberFormatException e) {
				return false;
			}
		}
		if (key.equals("drive_mode") && mTimelapsing) {
			return false;
		}
		mValues.put(key, value);
		configChanged(key);
		return true;
	}

	private String modeName() {
		if (mMode.equals("rec")) {
			return mRecording ? "rec_ing" : "rec";
		} else if (mMode.equals("cap")) {
			String drive = mValues.get("drive_mode");
			if (drive.equals("continuous")) {
				return "cap_burst";
			} else if (drive.equals("time_lapse")) {
				return mTimelapsing ? "cap_tl_ing" : "cap_tl_idle";
			}
			return "cap";
		}
		return "pb";
	}

	private int modeCode() {
		String[] names = { "rec", "rec_ing", "pb", "cap", "cap_tl_idle", "cap_tl_ing", "cap_burst" };
		int[] codes = { 0x10, 0x11, 0x20, 0x40, 0x41, 0x42, 0x43 };
		return codes[Arrays.asList(names).indexOf(modeName())];
	}

	private synchronized Reply mode(String action) {
		if ("query".equals(action)) {
			return json(0, "msg", modeName());
		}
		String to = "to_rec".equals(action) ? "rec" : "to_cap".equals(action) ? "cap" : "to_pb".equals(action) ? "pb" : null;
		if (to == null) {
			return json(1);
		}
		if (mRecording || mTimelapsing) {
			return json(2); // busy
		}
		if (!to.equals(mMode)) {
			mMode = to;
			mMagnified = false;
			sendFrame(EV_MODE, modeCode());
		}
		return json(0, "msg", modeName());
	}

	private synchronized Reply record(String action) {
		if ("remain".equals(action)) {
			return json(0, "msg", String.valueOf(recordRemainMinutes()));
		}
		if (!mMode.equals("rec")) {
			return json(1);
		}
		if ("start".equals(action) && !mRecording) {
			if (recordRemainMinutes() == 0) {
				return json(-4);
			}
			mRecording = true;
			sendFrame(EV_REC_STARTED);
			return json(0, "msg", modeName());
		} else if ("stop".equals(action) && mRecording) {
			mRecording = false;
			sendFrame(EV_REC_STOPPED, 0);
			sendFrame(EV_REC_REMAIN, recordRemainMinutes());
			return json(0, "msg", modeName());
		}
		return json(1);
	}

	private synchronized Reply still(String action) {
		if ("remain".equals(action)) {
			return json(0, "msg", String.valueOf(stillRemain()));
		}
		if (mMode.equals("pb")) {
			return json(1);
		}
		if ("cap".equals(action) || "single".equals(action)) {
			if (stillRemain() == 0) {
				return json(-4);
			}
			// in video mode a still is a snapshot, whatever the drive mode
			String drive = mMode.equals("cap") ? mValues.get("drive_mode") : "single";
			if (drive.equals("time_lapse")) {
				mTimelapsing = !mTimelapsing;
				mTimelapseStart = System.currentTimeMillis();
				sendFrame(mTimelapsing ? EV_TL_STARTED : EV_TL_STOPPED);
			} else if (drive.equals("self_timer")) {
				sendFrame(EV_TL_STARTED);
				final long delay = Long.parseLong(mValues.get("photo_self_interval")) * 1000;
				Thread timer = new Thread("camera-self-timer") {
					public void run() {
						try {
							Thread.sleep(delay);
						} catch (InterruptedException e) {
							return;
						}
						synchronized (CameraStandIn.this) {
							sendFrame(EV_STILL_REMAIN, stillRemain());
							sendFrame(EV_TL_STOPPED);
						}
					}
				};
				timer.setDaemon(true);
				timer.start();
			} else {
				sendFrame(EV_STILL_REMAIN, stillRemain());
			}
			return json(0, "msg", String.valueOf(stillRemain()));
		} else if ("cancel_burst".equals(action)) {
			return json(0);
		}
		return json(1);
	}

	/** Photos taken by the running timelapse, from its start time and interval. */
	private synchronized int timelapseCount() {
		if (!mTimelapsing) {
			return 0;
		}
		long interval = Long.parseLong(mValues.get("photo_tl_interval")) * 1000;
		return (int) ((System.currentTimeMillis() - mTimelapseStart) / interval);
	}

	private int stillRemain() {
		return (int) Math.min(9999, mRoot.getUsableSpace() / (8L << 20));
	}

	private int recordRemainMinutes() {
		return (int) Math.min(999 * 60, mRoot.getUsableSpace() / (600L << 20));
	}

	private Reply upload(String contentType, byte[] body) throws IOException {
		if (contentType == null || body == null || !contentType.contains("boundary=")) {
			return json(1);
		}
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int start = text.indexOf(boundary);
		int head = text.indexOf("\r\n\r\n", start);
		int end = text.indexOf("\r\n" + boundary, head);
		if (start < 0 || head < 0 || end < 0) {
			return json(1);
		}
		String disposition = text.substring(start, head);
		int fn = disposition.indexOf("filename=\"");
		String name = fn < 0 ? "firmware.bin" : disposition.substring(fn + 10, disposition.indexOf('"', fn + 10));
		try (FileOutputStream out = new FileOutputStream(new File(mUploads, new File(name).getName()))) {
			out.write(body, head + 4, end - head - 4);
		}
		return json(0);
	}

	// ---------------------------------------------------------------- DCIM

	private static final List<String> IMAGE = Arrays.asList("JPG", "JPEG");
	private static final List<String> VIDEO = Arrays.asList("MP4", "MOV", "AVI", "TS");
	private static final List<String> RAW = Arrays.asList("NEF", "CR2", "DNG", "ARW", "SRW", "PEF", "CR");

	private Reply dcim(String rest, Map<String, String> p, String range) throws IOException {
		File dcim = new File(mRoot, "DCIM");
		if (rest.contains("..")) {
			return notFound();
		}
		if (rest.isEmpty()) {
			List<String> names = new ArrayList<String>();
			for (File f : listDir(dcim)) {
				if (f.isDirectory()) {
					names.add(f.getName());
				}
			}
			return files(names);
		}
		if (rest.endsWith("/")) {
			File folder = new File(dcim, rest);
			if (!folder.isDirectory()) {
				return json(1);
			}
			boolean all = !p.containsKey("p") && !p.containsKey("v") && !p.containsKey("r");
			List<String> names = new ArrayList<String>();
			for (File f : listDir(folder)) {
				String ext = extension(f.getName());
				if (f.isFile() && (all || p.containsKey("p") && IMAGE.contains(ext) || p.containsKey("v") && VIDEO.contains(ext)
						|| p.containsKey("r") && RAW.contains(ext))) {
					names.add(f.getName());
				}
			}
			return files(names);
		}
		File file = new File(dcim, rest);
		String act = p.get("act");
		if (!file.isFile()) {
			Reply r = notFound();
			if (act == null) {
				r.status = 400; // a download of a missing file: the camera answers Bad Request
			}
			return r;
		}
		boolean video = VIDEO.contains(extension(file.getName()));
		if ("rm".equals(act)) {
			return json(file.delete() ? 0 : 1);
		} else if ("info".equals(act)) {
			int w = 1920, h = 1080, vts = 90000, dur = 0;
			if (video) {
				dur = (int) Math.max(1, file.length() / (1 << 20)) * vts; // about 1 MiB per second
			} else {
				int[] size = imageSize(file);
				if (size == null) {
					return json(1);
				}
				w = size[0];
				h = size[1];
			}
			return json(0, "w", w, "h", h, "vts", vts, "dur", dur);
		} else if ("thm".equals(act)) {
			Reply r = new Reply();
			r.type = "image/jpeg";
			r.body = thumbnail(file, video);
			return r;
		}
		Reply r = new Reply();
		r.type = video ? "video/mp4" : IMAGE.contains(extension(file.getName())) ? "image/jpeg" : "application/octet-stream";
		r.file = file;
		r.total = file.length();
		r.from = 0;
		r.to = r.total - 1;
		if (range != null && range.startsWith("bytes=")) {
			String[] ab = range.substring(6).split("-", 2);
			r.from = Long.parseLong(ab[0].trim());
			if (ab.length > 1 && !ab[1].trim().isEmpty()) {
				r.to = Math.min(r.to, Long.parseLong(ab[1].trim()));
			}
			r.status = 206;
		}
		return r;
	}

	private static int[] imageSize(File file) throws IOException {
		try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if (!readers.hasNext()) {
				return null;
			}
			ImageReader reader = readers.next();
			try {
				reader.setInput(in);
				return new int[] { reader.getWidth(0), reader.getHeight(0) };
			} finally {
				reader.dispose();
			}
		}
	}

	/** A 160-pixel-wide JPEG made from the image; for a video, a plain dark frame. */
	private static byte[] thumbnail(File file, boolean video) throws IOException {
		BufferedImage source = video ? null : ImageIO.read(file);
		int w = 160;
		int h = source == null ? 90 : Math.max(1, source.getHeight() * w / source.getWidth());
		BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = thumb.createGraphics();
		if (source != null) {
			g.drawImage(source, 0, 0, w, h, null);
		} else {
			g.setColor(new Color(0x30, 0x30, 0x30));
			g.fillRect(0, 0, w, h);
			g.setColor(Color.LIGHT_GRAY);
			g.fillPolygon(new int[] { 68, 68, 96 }, new int[] { 30, 60, 45 }, 3);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(thumb, "jpg", out);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- helpers

	private static Reply files(List<String> names) {
		Collections.sort(names);
		StringBuilder b = new StringBuilder("{\"code\":0,\"desc\":\"ok\",\"files\":[");
		for (int i = 0; i < names.size(); i++) {
			b.append(i > 0 ? "," : "").append(q(names.get(i)));
		}
		Reply r = new Reply();
		r.body = b.append("]}").toString().getBytes(StandardCharsets.UTF_8);
		return r;
	}

	private static Reply notFound() {
		Reply r = json(1);
		r.status = 404;
		return r;
	}

	/** {"code":code,"desc":...} plus name/value pairs (strings quoted, numbers as they are). */
	private static Reply json(int code, Object... pairs) {
		StringBuilder b = new StringBuilder("{\"code\":").append(code).append(",\"desc\":")
				.append(q(code == 0 ? "ok" : code == 2 ? "busy" : "failed"));
		for (int i = 0; i < pairs.length; i += 2) {
			Object v = pairs[i + 1];
			b.append(",").append(q((String) pairs[i])).append(":").append(v instanceof String ? q((String) v) : v);
		}
		Reply r = new Reply();
		r.body = b.append("}").toString().getBytes(StandardCharsets.UTF_8);
		return r;
	}

	private static String q(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void write(OutputStream out, Reply r) throws IOException {
		String reason = r.status == 200 ? "OK" : r.status == 206 ? "Partial Content" : r.status == 409 ? "Conflict" : r.status == 400 ? "Bad Request" : "Not Found";
		long length = r.file != null ? r.to - r.from + 1 : r.body.length;
		StringBuilder h = new StringBuilder("HTTP/1.1 ").append(r.status).append(' ').append(reason).append("\r\n");
		h.append("Content-Type: ").append(r.type).append("\r\n");
		if (r.status == 206) {
			h.append("Content-Range: bytes ").append(r.from).append('-').append(r.to).append('/').append(r.total).append("\r\n");
		}
		h.append("Content-Length: ").append(length).append("\r\nConnection: close\r\n\r\n");
		if (r.file == null) {
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			all.write(h.toString().getBytes(StandardCharsets.US_ASCII));
			all.write(r.body);
			out.write(all.toByteArray());
		} else {
			out.write(h.toString().getBytes(StandardCharsets.US_ASCII));
			try (RandomAccessFile f = new RandomAccessFile(r.file, "r")) {
				f.seek(r.from);
				byte[] buf = new byte[64 * 1024];
				long left = length;
				while (left > 0) {
					int n = f.read(buf, 0, (int) Math.min(buf.length, left));
					if (n < 0) {
						break;
					}
					out.write(buf, 0, n);
					left -= n;
				}
			}
		}
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r') {
				b.append((char) c);
			}
		}
		return c < 0 && b.length() == 0 ? null : b.toString();
	}

	private static byte[] readFully(InputStream in, int length) throws IOException {
		byte[] data = new byte[length];
		int off = 0;
		while (off < length) {
			int n = in.read(data, off, length - off);
			if (n < 0) {
				break;
			}
			off += n;
		}
		return data;
	}

	/** Percent-decoding only: '+' stays '+'. The line was read one byte per char. */
	private static String decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && isHex(s, i + 1) && isHex(s, i + 2)) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				out.write(c);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static boolean isHex(String s, int i) {
		return i < s.length() && Character.digit(s.charAt(i), 16) >= 0;
	}

	private static String extension(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toUpperCase(Locale.US);
	}

	private static List<File> listDir(File dir) {
		File[] files = dir.listFiles();
		return files == null ? new ArrayList<File>() : Arrays.asList(files);
	}

	private static void closeQuietly(java.io.Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// already closed
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: CameraStandIn <host> <folder containing DCIM/>");
			System.exit(2);
		}
		System.setProperty("java.awt.headless", "true");
		CameraStandIn camera = new CameraStandIn(new File(args[1]));
		camera.start(args[0]);
		System.out.println("camera stand-in on " + args[0] + ":80 and :8080, serving " + new File(args[1], "DCIM")
				+ ", uploads to " + camera.uploads());
		Thread.currentThread().join();
	}
}
