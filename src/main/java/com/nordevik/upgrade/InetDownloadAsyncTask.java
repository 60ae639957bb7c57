/*
 * Downloads either a JSON info document, handed to CameraNetUtils.inetHttpGet, or a firmware file
 * saved in a ".firmware" folder, resuming a partial file with an HTTP Range header. onPreExecute
 * takes a partial wake lock and a Wi-Fi lock, and onPostExecute or onCancelled releases them. For
 * firmware, doInBackground opens the request through getHttpClientStreamHolder, copies the body
 * into the file, publishes progress as {percent, bytes so far, bytes total}, and checks the MD5
 * when the request carries one. An IOException is turned into a status code according to which
 * Step was running when it was thrown.
 */
package com.nordevik.upgrade;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.nordevik.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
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

public class InetDownloadAsyncTask extends
		AsyncTask<CameraNetUtils.DownloadRequest, Long, CameraNetUtils.DownloadResponse> {

	private static final String TAG = "InetDownloadAsyncTask";

	private final static boolean USE_HttpClientInstreadOfUrlConnection = true;
	private Context mContext;

	private PowerManager.WakeLock mWakeLock;
	private WifiManager.WifiLock mWifiLock;

	public InetDownloadAsyncTask(Context context) {
		mContext = context;
	}

	/**
	 * Holds what opening the request produced: the range sent, Content-Length, the Content-Range
	 * header, the body stream and the status code. abort() lets doInBackground tear down the
	 * request without knowing which client built it.
	 */
	private abstract class MyStreamHolder {
		String range;
		long contentLength;
		String contentRange;
		long contentRangeTotal;
		InputStream in;
		int statusCode;

		/**
		 * Takes the number after the last slash of Content-Range, so "bytes 0-99/5000" gives 5000;
		 * with no header or no slash it returns -1.
		 */
		long getContentRangeTotalLength() {
			if (contentRange != null) {
				int i = contentRange.lastIndexOf("/");
				if (i != -1) {
					return Long.valueOf(contentRange.substring(i+1)); // total byte size
				}
			}
			return -1;
		}

		abstract void abort();
	}

	private class UrlConnectionHolder extends MyStreamHolder {
		HttpURLConnection conn;

		/**
		 * Nulling the connection makes a second abort, such as the one in doInBackground's finally
		 * block, do nothing.
		 */
		void abort() {
			if (conn != null) {
				conn.disconnect();
				conn = null;
			}
		}
	}

	private class HttpClientHolder extends MyStreamHolder {
		HttpGet httpGet;

		/**
		 * As in UrlConnectionHolder, clearing the reference makes repeated aborts harmless.
		 */
		void abort() {
			if (httpGet != null) {
				httpGet.abort();
				httpGet = null;
			}
		}
	}

	/**
	 * Byte thresholds against which the expected download size is compared to pick how often
	 * progress is published.
	 */
	private int SIZE_1M = 1048576; // 1M
	private int SIZE_2M = SIZE_1M * 2; // 2M
	private int SIZE_4M = SIZE_1M * 4; // 4M
	private int SIZE_100M = SIZE_1M * 100; // 100M

	/**
	 * Marks the stage of the transfer in progress, so the IOException handler can map a failure to
	 * a network, storage or item error.
	 */
	private enum Step {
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
	protected CameraNetUtils.DownloadResponse doInBackground(CameraNetUtils.DownloadRequest... params) {

		// Exactly one request is accepted; anything else yields a null result.
		if (params == null || params.length != 1) {
			Log.e(TAG, "invalid request");
			return null;
		}
		CameraNetUtils.DownloadRequest req = params[0];
		// The response carries the request type; a request of neither known type is returned with
		// no fields changed.
		CameraNetUtils.DownloadResponse rsp = new CameraNetUtils.DownloadResponse(req.mType);
		if (req.mType == CameraNetUtils.DownloadRequest.TYPE_JSON_INFO) {
			CameraNetUtils.inetHttpGet(req.mUrl, rsp);
		} else if (req.mType == CameraNetUtils.DownloadRequest.TYPE_FIRMWARE_FILE) {
			// 固件
			byte[] buf = new byte[2048];
			File savedFile;
			// Starts as OK, and each failure branch below overwrites it.
			rsp.mStatusCode = CameraNetUtils.kDownCodeOK;
			if (isCancelled()) {
				rsp.mStatusCode = CameraNetUtils.kDownCodeCancel;
			} else {
				int lastReportPercent = -1;
				String urlstr = req.mUrl;
				URL url = req.toUrl();
				if (url == null) {
					rsp.mStatusCode = CameraNetUtils.kDownCodeDownloadItemError;
				} else {
					Log.d(TAG, "firmware@" + req.mUrl);
					// 再决断文件从何处打开/创建
					String fileName = req.mFileName;
					File targetFolder = FileUtils.ensureFolder(".firmware", false);
					// A null folder from FileUtils.ensureFolder is treated as an item error rather
					// than a storage error.
					if (targetFolder == null) {
						// folder not created
						rsp.mStatusCode = CameraNetUtils.kDownCodeDownloadItemError;
					} else if (!FileUtils.storageWritable(targetFolder)) {
						// storage not writable
						rsp.mStatusCode = CameraNetUtils.kDownCodeAccessStorage;
					} else {
						savedFile = new File(targetFolder, fileName);
						long byteHasDownloaded = 0;
						long bytesNeed = 0;
						// The length of an existing file becomes the resume offset mByteLoaded.
						if (savedFile.exists()) {
							// bytes could be counted to continue from there
							rsp.mByteLoaded = savedFile.length();
						} else {
							// A createNewFile failure is only printed; opening the output stream
							// later then fails and maps to kDownCodeAccessStorage.
							try {
								savedFile.createNewFile();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
						String BYTES = "bytes=";
						String httpHeader_range = null;
						if (rsp.mByteLoaded > 0) {
							// With 300000 bytes already saved this gives "bytes=300000-", an
							// open-ended range for the remainder; an empty file sends no Range and
							// gets a full download.
							httpHeader_range = String.format(Locale.US, BYTES + "%d-", rsp.mByteLoaded);
						}
						MyStreamHolder urlConnectHolderOrHttpClientHolder = null;
						Step step = Step.step_open_connection;
						// The holder call catches its own IOExceptions and returns null, which is
						// reported here as a network failure.
						urlConnectHolderOrHttpClientHolder = getHttpClientStreamHolder(urlstr, httpHeader_range);

						if (urlConnectHolderOrHttpClientHolder == null) {
							rsp.mStatusCode = CameraNetUtils.kDownCodeFailedNetwork;
						} else {
							BufferedInputStream bufIn = null;
							boolean isInOpen = false;
							boolean isOutOpen = false;
							BufferedOutputStream bufOut = null;
							try {
								int code = urlConnectHolderOrHttpClientHolder.statusCode;
								step = Step.step_get_response_code;
								// HTTP_OK 200, HTTP_BAD_REQUEST 400, HTTP_SERVER_ERROR 500
								rsp.mHttpCode = code;
								long byteContentRangeTotal = urlConnectHolderOrHttpClientHolder.getContentRangeTotalLength();
								if (code == 416 && byteContentRangeTotal > 0 && rsp.mByteLoaded == byteContentRangeTotal) {
									rsp.mDownloadedLength = byteContentRangeTotal;
									rsp.mHttpCode = HttpURLConnection.HTTP_OK;
									rsp.mStatusCode = CameraNetUtils.kDownCodeOK;
									rsp.mSaveFirmwarePath = savedFile.getPath();
									publishProgress(new Long[] {100L,  byteContentRangeTotal, byteContentRangeTotal});
									if (checkFileMd5(req, savedFile)) {
										rsp.mStatusCode = CameraNetUtils.kDownCodeOK;
										rsp.mSaveFirmwarePath = savedFile.getPath();
									} else {
										savedFile.delete();
										rsp.mStatusCode = CameraNetUtils.kDownCodeMd5VerifyFailed;
										rsp.mSaveFirmwarePath = null;
									}
									// The finally block below also runs on this early return; its
									// second abort does nothing because the holder has cleared its
									// request.
									urlConnectHolderOrHttpClientHolder.abort();
									return rsp;
								}
								// With 200 the body is the whole file, so counting restarts at
								// zero. With 206 the body is the remainder, so saved 300000 plus
								// Content-Length 700000 gives bytesNeed 1000000.
								if (code == HttpURLConnection.HTTP_OK || code == 206) {
									if (code == HttpURLConnection.HTTP_OK) {
										byteHasDownloaded = 0;
										bytesNeed = urlConnectHolderOrHttpClientHolder.contentLength;
									} else { // code == 206
										// saved file exists, read Content-Range, but not MD5
										byteHasDownloaded = rsp.mByteLoaded;
										bytesNeed =  rsp.mByteLoaded + urlConnectHolderOrHttpClientHolder.contentLength;
									}

									// Files under 1M publish every 4 percent, under 2M every 2,
									// below 100M every 1, and larger ones roughly each megabyte,
									// signalled by mPublishLastMb being above zero.
									if (bytesNeed < SIZE_1M) { // less than 1M
										mPublishPercent = 4;
									} else if (bytesNeed < SIZE_2M) {
										mPublishPercent = 2;
									} else if (bytesNeed < SIZE_4M) {
										mPublishPercent = 1;
									} else if (bytesNeed < SIZE_100M) {
										mPublishPercent = 1;
									} else {
										// publish per megabyte
										mPublishLastMb = 1;
									}

									step = Step.step_get_input_stream;
									bufIn = new BufferedInputStream(urlConnectHolderOrHttpClientHolder.in);
									isInOpen = true;
									step = Step.step_get_output_stream;
									// a full (200) response replaces the partial file, a 206 response is appended
									bufOut = new BufferedOutputStream(new FileOutputStream(savedFile, code == 206));
									isOutOpen = true;
									step = Step.step_read;
									int byteReadCounted;
									int len;
									// Cancellation is checked after each read; on cancel the
									// request is aborted and the loop exits with the cancel status
									// kept.
									while ((len = bufIn.read(buf)) != -1) {
										// len maybe less than that buf length, just write valid part
										if (isCancelled()) {
											rsp.mStatusCode = CameraNetUtils.kDownCodeCancel;
											urlConnectHolderOrHttpClientHolder.abort();
											break;
										} else {
											step = Step.step_write;
											bufOut.write(buf, 0, len);
											byteHasDownloaded += len;
											if (bytesNeed != 0) {
												// 512000 of 1000000 bytes gives 51. The cap at 99
												// keeps 100 for the final report made after the
												// stream ends with status OK.
												byteReadCounted = (int) (100.0f * byteHasDownloaded / bytesNeed);
												if (byteReadCounted >= 100) {
													byteReadCounted = 99;
												}
												if (mPublishLastMb > 0) {
													// based on request published byte size
													if (byteHasDownloaded >= mPublishLastMb + SIZE_1M
														) {
														// Above 100M one megabyte is under one percent and
														// rounds to 0, so at least 1 is reported.
														if(byteReadCounted == 0) {
															byteReadCounted = 1;
														}
														publishProgress(new Long[] {(long)byteReadCounted, byteHasDownloaded, bytesNeed});
														mPublishLastMb = byteHasDownloaded;
													}
												} else {
													// based on request published percent
													if (byteReadCounted >= mPublishPercent + lastReportPercent) {
														publishProgress(new Long[] {(long)byteReadCounted, byteHasDownloaded, bytesNeed});
														lastReportPercent = byteReadCounted;
													}
												}
											}
										}
										step = Step.step_read;
									}// end for-while
									Log.d(TAG, "06 after while");
									step = Step.step_close_in_stream;
									bufIn.close();
									// Clearing the open flags after each explicit close keeps the
									// finally block from closing the streams twice.
									isInOpen = false;
									step = Step.step_close_out_stream;
									bufOut.close();
									isOutOpen = false;
									// A cancelled loop already set the cancel status, so OK is set
									// only when the task was not cancelled.
									if (!isCancelled()) {
										rsp.mStatusCode = CameraNetUtils.kDownCodeOK;
									}
								} else if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
									// 400 maps to file-not-found; any other code, including a 416
									// whose total does not match the saved length, falls through
									// to network failure.
									rsp.mStatusCode = CameraNetUtils.kDownCodeFileNotFound;// URL error..
								} else {
									rsp.mStatusCode = CameraNetUtils.kDownCodeFailedNetwork;
								}
							}catch (IOException e) {
								e.printStackTrace();
								// Read, connect and input-close failures count as network errors;
								// opening, writing or closing the output counts as a storage
								// error; failing to wrap the input stream counts as an item error.
								switch (step) {
									case step_open_connection:
									case step_get_response_code:
										rsp.mStatusCode = CameraNetUtils.kDownCodeFailedNetwork;
										break;
									case step_get_input_stream:
										rsp.mStatusCode = CameraNetUtils.kDownCodeDownloadItemError;
										break;
									case step_get_output_stream:
									case step_write:
									case step_close_out_stream:
										rsp.mStatusCode = CameraNetUtils.kDownCodeAccessStorage;
										break;
									case step_read:
									case step_close_in_stream:
										rsp.mStatusCode = CameraNetUtils.kDownCodeFailedNetwork;
										break;
									case step_write_cancel:
										rsp.mStatusCode = CameraNetUtils.kDownCodeCancel;
										break;
									default:
										rsp.mStatusCode = CameraNetUtils.kDownCodeUnknown;
								}
							} finally {
								// Runs on every exit, including the 416 return: it aborts the
								// request and closes only the streams still marked open, ignoring
								// close errors.
								try {
									if (urlConnectHolderOrHttpClientHolder != null) {
										urlConnectHolderOrHttpClientHolder.abort();
									}
									if (isInOpen) {
										bufIn.close();
									}
									if (isOutOpen) {
										bufOut.close();
									}
								} catch (IOException e) {
									//ignore
								}
							}
						}

						// After a complete transfer it publishes the final 100%. A failed MD5
						// check deletes the file, so the next attempt starts again from zero.
						if (rsp.mStatusCode == CameraNetUtils.kDownCodeOK) {
							publishProgress(new Long[] {100L,  byteHasDownloaded, bytesNeed});
							rsp.mHttpCode = 200;
							if (checkFileMd5(req, savedFile)) {
								rsp.mStatusCode = CameraNetUtils.kDownCodeOK;
								rsp.mSaveFirmwarePath = savedFile.getPath();
							} else {
								rsp.mStatusCode = CameraNetUtils.kDownCodeMd5VerifyFailed;
								rsp.mSaveFirmwarePath = null;
								savedFile.delete();
							}

						}
					} // END 可存储
				}  // URL
			}
		}
		return rsp;
	}

	/**
	 * A request with no expected hash passes without hashing; otherwise the hex string from
	 * Md5Utils must equal mMd5VerifyHex exactly, and a null hash counts as a mismatch.
	 */
	private boolean checkFileMd5(CameraNetUtils.DownloadRequest req, File savedFile) {
		// md5 check
		if (req.mMd5VerifyHex != null) {
			String md5hexVerified = Md5Utils.getFileMD5String(savedFile);
			if (md5hexVerified == null || !md5hexVerified.equals(req.mMd5VerifyHex)) {
				return false;
			} else {
				Log.d(TAG, savedFile.getPath() + " MD5 OK:" + md5hexVerified);
			}
		}
		return true;
	}

	/**
	 * Holds a byte count, the download total at the last megabyte-mode report; any value above
	 * zero selects megabyte mode.
	 */
	private long mPublishLastMb;
	private int mPublishPercent;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// Runs before doInBackground. The partial wake lock keeps the CPU running with the screen
		// off, and the Wi-Fi lock keeps the radio up for the transfer.
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadWakeLock");
		mWakeLock.acquire();

		WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		// Above Honeycomb the high-performance Wi-Fi mode is requested; older platforms get
		// WIFI_MODE_FULL.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
		} else {
			mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
		}
		mWifiLock.acquire();
	}

	@Override
	protected void onPostExecute(CameraNetUtils.DownloadResponse response) {
		super.onPostExecute(response);
		// The locks are released here and in onCancelled because only one of the two runs,
		// depending on whether the task was cancelled.
		releaseLocks();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		releaseLocks();
	}

	/**
	 * The null checks and clearing make a second release call do nothing.
	 */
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
	 * Builds an Apache HttpGet with a 4 s connect timeout and a 6 s socket timeout. The holder
	 * comes back even for status codes other than 200, 206 and 416, with only the status set and
	 * no stream; on an exception the result is null.
	 */
	private MyStreamHolder getHttpClientStreamHolder(String url, String httpHeader_range) {
		HttpResponse response;
		HttpClient httpclient;

		HttpClientHolder holder = new HttpClientHolder();

		// Disable connection pooling.
		System.setProperty("http.keepAlive", "false");

		try {
			HttpGet httpGet = new HttpGet(url);
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is
			// established.
			int timeoutConnection = 4000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 6000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			holder.httpGet = httpGet;

			if (httpHeader_range != null) {
				httpGet.setHeader("Range", httpHeader_range);
				httpGet.setHeader("Connection", "close");
				holder.range = httpHeader_range;
			}
			httpclient = new DefaultHttpClient(httpParameters);
			response = httpclient.execute(httpGet);
			response.getStatusLine().getStatusCode();
			holder.statusCode = response.getStatusLine().getStatusCode();
			// Headers and the body stream are captured only for the codes doInBackground acts on.
			if (holder.statusCode == HttpURLConnection.HTTP_OK || holder.statusCode == 206 || holder.statusCode == 416) {
				HeaderIterator ite =  response.headerIterator();
				while (ite.hasNext()) {
					Header header = ite.nextHeader();

					if (header.getName().equals("Content-Length")) {
						holder.contentLength = Long.valueOf(header.getValue());
					} else if (header.getName().equals("Content-Range")) {
						holder.contentRange = header.getValue();
					}
					Log.d(TAG, header.getName() + " : " + header.getValue());
				}
				// The entity stream stays open for doInBackground to read and close; abort() on
				// the stored HttpGet tears it down.
				holder.in = response.getEntity().getContent();
			}
			return holder;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Opens the same request through HttpURLConnection with 5 s timeouts, returning null on
	 * IOException. Content-Length is read only for 200, so a 206 leaves contentLength at 0.
	 */
	private MyStreamHolder getUrlConnectionStreamHolder(URL url, String httpHeader_range) {
		HttpURLConnection conn;

		UrlConnectionHolder holder = new UrlConnectionHolder();

		try {
			conn = (HttpURLConnection) (url.openConnection());

			conn.setReadTimeout(5000 /* milliseconds */);
			conn.setConnectTimeout(5000 /* milliseconds */);
			holder.conn = conn;
			if (httpHeader_range != null) {
				conn.setRequestProperty("Range", httpHeader_range);
				holder.range = httpHeader_range;
			}

			// Disable connection pooling.
			System.setProperty("http.keepAlive", "false");
			conn.setRequestProperty("Connection", "close");
			holder.statusCode= holder.conn.getResponseCode();
			if (holder.statusCode == HttpURLConnection.HTTP_OK || holder.statusCode == 206 || holder.statusCode == 416) {
				String strlen;
				if (holder.statusCode == HttpURLConnection.HTTP_OK) {
					strlen = conn.getHeaderField("Content-Length");
					holder.contentLength = Long.valueOf(strlen);
				}
				holder.contentRange = conn.getHeaderField("Content-Range");
				holder.in = conn.getInputStream();
			}

		} catch (IOException e) {
			e.printStackTrace();
			holder = null;
		}

		return holder;
	}
}
