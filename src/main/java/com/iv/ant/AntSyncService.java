package com.iv.ant;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedHashSet;


/**
 * Uploads the analytics files for AntCoreService, on its worker thread. Written files are
 * moved into the upload folder under .AntZCamera and sent from there to the server that the
 * route request of AntConfig's server names; each file the server takes is removed.
 */
public class AntSyncService {

	private static final String TAG = "AntSyncService";
	private static final boolean DEBUG = AntConfig.DebugLog;

	static final String UPLOAD_DIR = "upload";
	private static final long SYNC_INTERVAL_MS = 1000L * 60 * 5;

	/** The route answer of the analytics server: where uploads go, and the country. */
	public static class ServerRoute {
		private String mRoute;
		private String mCountry;

		public String getUpdatedRoute() {
			return mRoute;
		}

		public String getCountry() {
			return mCountry;
		}

		/** Asks the server for the route; false when it can't be had. */
		boolean update(String server) {
			AntNetUtils.AntResponse rsp = AntNetUtils.httpGetAntServer(
					AntNetUtils.HTTP_SCHEME + server + "/route");
			if (rsp == null || rsp.mCode != 0) {
				return false;
			}
			String route = rsp.mJson.optString(AntNetUtils.AntResponse.ANT_RSP_KEY_ROUTE, null);
			if (route == null) {
				return false;
			}
			mRoute = route;
			mCountry = rsp.mJson.optString("Country", mCountry);
			return true;
		}
	}

	public ServerRoute mServerRoute = new ServerRoute();

	private final AntCoreService mService;
	private final LinkedHashSet<String> mPaddingFiles = new LinkedHashSet<String>();
	private long mLastUploadTime;

	public AntSyncService(AntCoreService service) {
		mService = service;
	}

	public void updateLastUploadTime(long timeMillis) {
		mLastUploadTime = timeMillis;
	}

	/** A file written under .AntZCamera (path relative to it) waits to be sent. */
	public void notifyFileChanged(String relPath) {
		mPaddingFiles.add(relPath);
	}

	/** Moves the waiting files into the upload folder. */
	public void copyPaddingFilsToUploadDir() {
		for (String relPath : mPaddingFiles) {
			int slash = relPath.lastIndexOf('/');
			String folder = slash < 0 ? null : relPath.substring(0, slash);
			AntFileUtils.copyFile(folder, relPath.substring(slash + 1), UPLOAD_DIR, true);
		}
		mPaddingFiles.clear();
	}

	/**
	 * Uploads the waiting files, at most every 5 minutes unless forced. Each file the server
	 * accepted is removed; when all went up, the time is recorded.
	 */
	public void syncFiles(boolean force) {
		long now = System.currentTimeMillis();
		if (!force && now - mLastUploadTime < SYNC_INTERVAL_MS) {
			return;
		}
		String server = AntConfig.getServer();
		if (server == null) {
			return;
		}
		copyPaddingFilsToUploadDir();
		File uploadDir = AntFileUtils.ensureFolder(UPLOAD_DIR);
		File[] files = uploadDir == null ? null : uploadDir.listFiles();
		if (files == null || files.length == 0) {
			return;
		}
		if (!mServerRoute.update(server)) {
			Log.w(TAG, "analytics server unreachable, files kept");
			return;
		}
		String route = mServerRoute.getUpdatedRoute();
		int colon = route.lastIndexOf(':');
		String host = colon < 0 ? route : route.substring(0, colon);
		int port = colon < 0 ? 0 : Integer.parseInt(route.substring(colon + 1));

		boolean allSent = true;
		for (File file : files) {
			int rtn;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				rtn = AntNetUtils.uploadToServer(host, port, file.getName(),
						fis, mService);
			} catch (IOException e) {
				rtn = AntNetUtils.STATUS_IO_ERROR;
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			if (rtn == AntNetUtils.STATUS_OK) {
				file.delete();
			} else {
				allSent = false;
			}
			if (DEBUG)
				Log.d(TAG, "upload " + file.getName() + ": " + rtn);
		}
		if (allSent) {
			mLastUploadTime = now;
			mService.workerPostConfigEvent(AntCoreService.CONFIG_ATRI_LAST_UPLOAD_TIME,
					String.valueOf(now));
		}
	}
}
