/*
 * Downloads camera media items one after another over HTTP into ".cache" files, resuming with a
 * Range header when part of an item is already loaded. onPreExecute takes a wake lock and a Wi-Fi
 * lock, which onPostExecute or onCancelled release. For each item it builds the request URL,
 * ensures the target folder, opens a response through a stream holder and copies the body in
 * 2048-byte chunks while publishing progress. A finished, uncancelled file is renamed and handed
 * to the media scanner. The result is an integer status: 0 success, 2 connection or read failure,
 * 4 cancelled, 5 bad URL, folder or input stream, 6 storage failure, 7 HTTP 400, and the loop
 * stops at the first nonzero status.
 */
package com.nordevik.eagle.gallery;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.nordevik.eaglecontroller.CameraMediaItem;
import com.nordevik.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ResumeDownloadTask extends AsyncTask<DownloadItem, Long, Integer> {
	private static final String TAG = "ResumeDownloadTask";
	/**
	 * True selects the HttpClient path; the HttpURLConnection path stays reachable by this flag.
	 */
	private static final boolean USE_HttpClientInstreadOfUrlConnection = true;

	private Context mContext;
	private PowerManager.WakeLock mWakeLock;
	private WifiManager.WifiLock mWifiLock;
	/**
	 * Percent step between progress reports, chosen from the total size.
	 */
	private int mPublishPercent;
	/**
	 * Nonzero selects per-megabyte reporting and then holds the byte count at the last report.
	 */
	private long mPublishLastMb;

	/**
	 * Name of the most recently renamed file, set after each successful item.
	 */
	public String mSavedFileName;

	/**
	 * Storage writability is checked only for the first item this task processes.
	 */
	private boolean mExecOnceFlag = true;

	private int SIZE_1M = 1024 * 1024;
	private int SIZE_2M = 2 * 1024 * 1024;
	private int SIZE_4M = 4 * 1024 * 1024;
	private int SIZE_20M = 20 * 1024 * 1024;

	public ResumeDownloadTask(Context context) {
		mContext = context;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		PowerManager pm = (PowerManager) mContext
				.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"DownloadWakeLock");
		mWakeLock.acquire();

		WifiManager wifi = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		// High-performance Wi-Fi mode above API level 12, plain full mode otherwise.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			mWifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
		}else {
			mWifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
		}
		mWifiLock.acquire();
	}

	/**
	 * Tracks the stage reached for the current item so the IOException handler can map it to a
	 * status code.
	 */
	private static enum Step {
		step_open_connection,
		step_get_response_code,
		step_get_input_stream,
		step_get_output_stream,
		step_read,
		step_write,
		step_write_cancel,
		step_close_in_stream,
		step_close_out_stream
	}

	@Override
	protected Integer doInBackground(DownloadItem... params) {
		String strURL;
		URL url = null;
		InputStream in = null;
		MyStreamHolder streamHolder = null;
		BufferedOutputStream writer = null;
		int status = 0;

		for (int i = 0; i < params.length; i++) {
			if (isCancelled())
				return 4; // cancel
			int lastPercent = -1;
			long curBytes = 0L;
			long totalBytes = 0L;
			final int BUFFER_SIZE = 2048;
			byte data[] = new byte[BUFFER_SIZE];
			DownloadItem item = params[i];
			strURL = ServerUriUtil.buildDCIMRequest(com.nordevik.eaglecontroller.CameraController.EAGLE_SERVER_ADDR, 0, item.mMediaItem.getFolderName(), item.mMediaItem.getFileName(), false);
			try {
				url = new URL(strURL);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return 5;
			}
			Log.d(TAG, "download idx=" + i + " url=" + params[i]);
			String folder = item.mMediaItem.mFolder;
			String fileName = item.mMediaItem.mFileName;
			File dir = FileUtils.ensureFolder(folder, true);
			if (dir == null)				
				return 5;	//invalid media item
			
			if (mExecOnceFlag) {
				if (FileUtils.storageWritable(dir) == false)
					return 6;  // error write storage		
				mExecOnceFlag = false;
			}
			
			File outfile = new File(dir, fileName + ".cache");
			// For down code 8 with data already loaded, the loaded count is re-read from the cache
			// file's real size so the range starts at what is on disk.
			if (item.mDownCode == 8 && item.mByteLoaded > 0) {
				item.mByteLoaded = outfile.length();
			}
			
			String Range = null;
			// The end is inclusive: 1000 of 5000 bytes loaded gives "bytes=1000-4999".
			if (item.mByteLoaded > 0) {
				Range = String.format(Locale.US, "bytes=%d-%d", item.mByteLoaded,
						item.mByteLength - 1);
			}
			Step step = Step.step_open_connection;
			if (USE_HttpClientInstreadOfUrlConnection)
				streamHolder = getHttpClientStreamHolder(strURL, Range);
			else
				streamHolder = getUrlConnectionStreamHolder(url, Range);
			// Null means the request could not be made; the holder methods catch their own
			// exceptions.
			if (streamHolder == null)
				return 2;	//Fail to HttpConnection
			try {
				step = Step.step_get_response_code;
				int statusCode = streamHolder.statusCode;
				if (statusCode == 200 || statusCode == 206) {
					// A 200 sends the whole body, so counting starts at 0 with the Content-Length
					// total; a 206 continues from the loaded bytes with the item's full length, so
					// percentages cover the whole file.
					if (statusCode == 200) {
						totalBytes = streamHolder.contentLength;
						curBytes = 0;
					}else {
						totalBytes = item.mByteLength;
						curBytes = item.mByteLoaded;
					}
					mPublishLastMb = 0;
					// Below 1 MiB a report every 4%, below 2 MiB every 2%, up to 20 MiB every 1%;
					// from 20 MiB on, one report per MiB instead.
					if (totalBytes < SIZE_1M) {
						mPublishPercent = 4;
					}else if (totalBytes < SIZE_2M) {
						mPublishPercent = 2;
					}else if (totalBytes < SIZE_4M) {
						mPublishPercent = 1;
					}else if (totalBytes >= SIZE_20M) {
						mPublishLastMb = 1;
					}else {
						mPublishPercent = 1;
					}

					step = Step.step_get_input_stream;
					in = new BufferedInputStream(streamHolder.in);
					step = Step.step_get_output_stream;
					
					// Opens in append mode only when a 206 reply continues bytes already loaded; a 200
					// reply rewrites the cache file from the start.
					writer = new BufferedOutputStream(new FileOutputStream(outfile,
							statusCode == 206 && item.mByteLoaded > 0));
					step = Step.step_read;
					int len;
					while ((len = in.read(data)) != -1) {
						if (isCancelled()) {
							status = 4;
							// Aborting the request stops the transfer; status 4 then ends the item
							// loop after the streams close.
							streamHolder.abort();
							break;
						}else {
							step = Step.step_write;
							writer.write(data, 0, len);
							curBytes += len;
							if (totalBytes != 0) {
								// E.g. 3,000,000 of 10,000,000 bytes gives 30; capped at 99 so 100
								// is published only once the item is fully written.
								int percent = (int)(100.0F * curBytes / totalBytes);
								if (percent >= 100)
									percent = 99;
								if (mPublishLastMb > 0) {
									// Starting from 1, the first report comes after 1 MiB + 1
									// byte, then after each further MiB; a 0% value is raised to
									// 1.
									if (curBytes >= mPublishLastMb + SIZE_1M) {
										if (percent == 0)
											percent = 1;
										publishProgress(new Long[]{(long)percent, (long)i, (long)params.length, curBytes, totalBytes});
										mPublishLastMb = curBytes;
									}
								}else if (percent >= (lastPercent + mPublishPercent)) {
									publishProgress(new Long[]{(long)percent, (long)i, (long)params.length, curBytes, totalBytes});
									lastPercent = percent;
								}
							}
							step = Step.step_read;
						}
					}
					 // finish
					step = Step.step_close_in_stream;
					// Streams are nulled once closed so the finally block does not close them
					// again.
					in.close();
					in = null;
					step = Step.step_close_out_stream;
					writer.close();
					writer = null;

					// A cancelled download keeps its ".cache" file in place.
					if (!isCancelled()) {
						File newFile = FileUtils.renameFileByTimeStamp(outfile);
						mSavedFileName = newFile.getName();
						String srcFilePath = newFile.getPath();
						String mimeType = CameraMediaItem.getMimeForAndroidMediaScanner(mSavedFileName);
						// Scanning the renamed file makes it visible to media apps under the MIME
						// type from CameraMediaItem.
						MediaScannerConnection.scanFile(mContext, new String[] {srcFilePath}, new String[] {mimeType}, null);
					}
				}else if (statusCode == 400) {
					// These returns skip every remaining item; the finally block still aborts the
					// request.
					return 7;
				} else {
					return 2;
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Failures while reading are reported as connection errors (2), failures on the
				// output file as storage errors (6).
				switch (step) {
				case step_open_connection:
				case step_get_response_code:
					status = 2;
					break;
				case step_get_input_stream:
					status = 5;
					break;
				case step_get_output_stream:
				case step_write:
				case step_close_out_stream:
					status = 6;
					break;
				case step_read:
				case step_close_in_stream:
					status = 2;
					break;
				case step_write_cancel:
					status = 4;
					break;
				default:
					status = 99;
				}
				// Leaves the item loop so the mapped status is returned.
				break;
			} finally {
				// Runs on every path, early returns included, releasing the request and any stream
				// still open; close errors are ignored.
				try {
					if (streamHolder != null)
						streamHolder.abort();
					if (in != null)
						in.close();
					if (writer != null)
						writer.close();
				} catch (IOException ignored) {
				}
			}
			// Also stops after a cancellation detected while reading.
			if (status != 0)
				break;
			// Each finished item is reported once at 100%.
			publishProgress(new Long[]{100L, (long)i, (long)params.length, curBytes, totalBytes});
		}
		Log.d(TAG, "return!!!");
		return status;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		// Both ending paths release the locks; releaseLocks nulls the fields, so a second call
		// does nothing.
		releaseLocks();
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		releaseLocks();
	}

	private void releaseLocks() {
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
		if (mWifiLock != null) {
			mWifiLock.release();
			mWifiLock = null;
		}
	}

	/**
	 * Result of opening a request: status code, body stream (set only for 200 or 206), content
	 * length, the range sent, and abort to free the connection.
	 */
	private abstract class MyStreamHolder {
		InputStream in;
		int statusCode;
		long contentLength;
		String range;
		abstract void abort();
	}

	private class HttpClientHolder extends MyStreamHolder {
		HttpGet httpGet;
		@Override
		void abort() {
			if (httpGet != null) {
				httpGet.abort();
				httpGet = null;
			}
		}
	}

	private class UrlConnectionHolder extends MyStreamHolder {
		HttpURLConnection conn;
		@Override
		void abort() {
			if (conn != null) {
				conn.disconnect();
				conn = null;
			}
		}
	}

	private MyStreamHolder getHttpClientStreamHolder(String url, String range) {
		HttpClientHolder holder = new HttpClientHolder();
		// Turns off HTTP keep-alive for the whole process before each request.
		System.setProperty("http.keepAlive", "false");
		try {
			HttpGet httpGet = new HttpGet(url);
			final HttpParams httpParameters = new BasicHttpParams();
			// Four seconds to connect and six seconds of read silence before the request fails
			// with an IOException.
			int timeoutConnection = 4000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			int timeoutSocket = 6000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			holder.httpGet = httpGet;

			if (range != null) {
				httpGet.setHeader("Range", range);
				httpGet.setHeader("Connection", "close");
				holder.range = range;
			}
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpResponse response =  httpclient.execute(httpGet);
			response.getStatusLine().getStatusCode();
			holder.statusCode = response.getStatusLine().getStatusCode();
			// On other status codes the holder carries no stream; the caller reads only the status
			// code.
			if (holder.statusCode != 200 && holder.statusCode != 206) {
				return holder;
			}else {
				HeaderIterator iterator = response.headerIterator();
				while (iterator.hasNext()) {
					Header header = iterator.nextHeader();
					// Exact-case name match, first hit only; without the header the length stays 0
					// and percent reporting is skipped.
					if (header.getName().equals("Content-Length")) {
						holder.contentLength = Long.valueOf(header.getValue());
						break;
					}
				}
				holder.in = response.getEntity().getContent();
				return holder;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Protocol or I/O failures give null, which the caller reports as status 2.
		return null;
	}

	private MyStreamHolder getUrlConnectionStreamHolder(URL url, String range) {
		UrlConnectionHolder holder = new UrlConnectionHolder();
		try {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(5000);
			conn.setConnectTimeout(5000);
			holder.conn = conn;
			if (range != null) {
				conn.setRequestProperty("Range", range);
				holder.range = range;
			}
			System.setProperty("http.keepAlive", "false");
			conn.setRequestProperty("Connection", "close");
			holder.statusCode = holder.conn.getResponseCode();
			if (holder.statusCode == 200 || holder.statusCode == 206) {
				// Only a 200 reads Content-Length; a 206 leaves 0 because the caller uses the
				// item's own length.
				if (holder.statusCode == 200) {
					String len = conn.getHeaderField("Content-Length");
					holder.contentLength = Long.valueOf(len);
				}
				holder.in = conn.getInputStream();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Null signals failure the same way as the HttpClient path.
			holder = null;
		}
		return holder;
	}
}
