/*
 * Shows one camera or local image in a full-screen fragment. onResume starts an ImageLoader on the
 * thread pool, which reads a local file, the detail disk cache or the camera over HTTP. For raw
 * files it first scans the raw data for an embedded JPEG range and then fetches only that range.
 * Background threads write shared fields such as the EXIF strings, the save flag and the error
 * code, which onPostExecute reads on the UI thread to show the bitmap, toasts and an overlay that
 * a single delayed runnable hides. The setters must be called before the fragment resumes.
 */
package com.nordevik.eagle.gallery;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.custom.CustomProgressDialog;
import com.nordevik.eagle.EagleSharedReference;
import com.nordevik.eagle.MainStatus;
import com.nordevik.eagle.R;
import com.nordevik.eaglecontroller.CameraMediaItem;
import com.nordevik.utils.FileUtils;
import com.nordevik.utils.RawExif;
import com.nordevik.utils.SimpleExif;
import com.nordevik.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

public class DetailedImageFragment extends Fragment {
	private static final String TAG = "DetailedImageFragment";
	private static final boolean DEBUG = true;
	private static final boolean ENABLE_HISTOGRAM = false;
	private static final boolean ENABLE_EXIF = true;
	private static final boolean USE_SERIAL_EXECUTOR = false;
	/**
	 * Passed as both target dimensions to Utils.computeSampleSizeFromMemory when choosing
	 * inSampleSize for every network decode in this class.
	 */
	private static final int MAX_SIZE = 1024;
	private static final boolean RAW_IMAGE_DECODE_SUPPORTED = true;
	private View mProgressBar = null;
	private ImageView mImageView = null;
	/**
	 * Bitmap supplied by the caller before the view exists. It is shown first, replaced by a
	 * loaded thumbnail, and decides whether a failed load falls back to the broken picture.
	 */
	private Bitmap mThumbnailBitmp = null;
	private HistogramView mHistogramView = null;
	private View mExifContainer = null;
	private TextView mExifSizeTv = null;
	private TextView mExifApertureTv = null;
	private TextView mExifShutterSpeedTv = null;
	private TextView mExifIsoTv = null;
	private TextView mExifEvTv = null;
	private TextView mExifWbTv = null;
	private ImageView mExifWbImageView = null;
	private View mGalleryBtn = null;
	/**
	 * 256 luminance bins filled by convertBitmapToYuvyHistogramData; mHistogramYDataAvailable
	 * gates whether checkAndShowDetailInfo passes them to the histogram view.
	 */
	private int[] mHistogramYData = new int[256];
	private boolean mHistogramYDataAvailable = false;
	private PowerManager.WakeLock mMonitorWakeLock = null;
	/**
	 * Written on a loader's background thread by loadExifInformation and read on the UI thread by
	 * showExifContainerView, but only while mExifAvailable is true.
	 */
	private String mExifAperture;
	private String mExifIso;
	private String mExifShutterSpeed;
	private String mExifEv;
	private String mExifWb;
	private String mExifWidth;
	private String mExifLength;
	private boolean mExifAvailable = false;
	private ImageLoader mLoader = null;
	private ImageThumbLoader mThumbLoader = null;
	private CustomProgressDialog mProgressDialog = null;
	private ProgressDialog mDeleteProgressDialog = null;
	private URL mUrl = null;
	private DownloadFilesTask mDownTask = null;
	private ActionBar mActionBar = null;
	/**
	 * Set when the current image reaches storage, either by auto save during download or by the
	 * save task. The save menu item then only shows a toast, and shareJpeg requires it.
	 */
	private boolean mDetailImageSaved;
	private DetailImageDiskCache mDetailImageDiskCache;
	private boolean mAutoSaveDetailImage = true;
	private Activity mActivity = null;
	private boolean mSingleImageReview;
	private boolean mIsRaw;
	/**
	 * -1 means the last auto save succeeded or did not run. Any other value is a
	 * FileUtils.saveImageToStorage result that onPostExecute turns into a failure toast.
	 * ImageLoader.onPreExecute resets it.
	 */
	private int mFileAutoSaveError = -1;
	private boolean mTriggerShare = false;
	private AlertDialog mAlertDialog = null;
	private EagleSharedReference mSharePrefer;
	private String mFileName;
	/**
	 * When true, loading reads mLocalFileName from the phone's storage, and the local menu and
	 * local delete path are used.
	 */
	private boolean mFromLocal;
	private String mLocalFileName;
	private OnFileDeletedListener mOnFileDeletedListener;

	public interface OnFileDeletedListener {
		public void onFileDeleted();
	}

	/**
	 * Mutable holder so the download helpers can hand back the HTTP status next to their return
	 * value; ImageLoader keeps one to test for 404 after a raw load.
	 */
	public class HttpCode {
		int code;
	}

	/**
	 * A tap shows the file name in the action bar and shows the overlays; checkAndShowDetailInfo
	 * then schedules hiding them all again.
	 */
	private DetailedImageView.OnSingleTapConfirmListener mImageOnClickListener = new DetailedImageView.OnSingleTapConfirmListener() {
		@Override
		public boolean onSingleTapConfirm(View v) {
			mActionBar.setTitle(mFileName);
			mActionBar.show();
			checkAndShowDetailInfo();
			return true;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Needed for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);

		// mActivity is set in onAttach, which the fragment lifecycle runs before onCreateView.
		mProgressDialog = new CustomProgressDialog(mActivity, R.style.AlertDialogCustom);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		// The delete dialog is not cancelable, so only its cancel button or the end of the task
		// closes it.
		mDeleteProgressDialog = new ProgressDialog(mActivity, R.style.AlertDialogCustom);
		mDeleteProgressDialog.setCancelable(false);
		mDeleteProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// The action bar starts hidden and is shown only by a tap on a fully loaded image.
		mActionBar = mActivity.getActionBar();
		mActionBar.hide();

		View root = inflater.inflate(R.layout.detailedimage_fragment, container,
				false);

		mProgressBar = root.findViewById(R.id.progressBar);
		mImageView = (ImageView) root.findViewById(R.id.detailed_imageview);
		// Shows the caller's thumbnail, if any, until a loader delivers a bitmap.
		mImageView.setImageBitmap(mThumbnailBitmp);

		mHistogramView = (HistogramView) root
				.findViewById(R.id.detailed_histogram_view);
		mHistogramView.setVisibility(View.INVISIBLE);

		mExifContainer = root
				.findViewById(R.id.detailed_exif_info_container);
		mExifContainer.setVisibility(View.INVISIBLE);
		mExifSizeTv = (TextView) root.findViewById(R.id.exif_size);
		mExifApertureTv = (TextView) root.findViewById(R.id.exif_aperture_anchor);
		mExifShutterSpeedTv = (TextView) root.findViewById(R.id.exif_shutter_speed);
		mExifIsoTv = (TextView) root.findViewById(R.id.exif_iso);
		mExifEvTv = (TextView) root.findViewById(R.id.exif_ev);
		mExifWbTv = (TextView) root.findViewById(R.id.exif_wb_anchor);
		mExifWbImageView = (ImageView) root.findViewById(R.id.exif_wb_image);

		mGalleryBtn = root.findViewById(R.id.detailed_gallery_jump);
		mGalleryBtn.setVisibility(View.INVISIBLE);
		mGalleryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		try {
			// override with the cached app font
			Typeface tf = MainStatus.getCachedTypeface();
			if (tf != null) {
				mExifSizeTv.setTypeface(tf);
				mExifApertureTv.setTypeface(tf);
				mExifShutterSpeedTv.setTypeface(tf);
				mExifIsoTv.setTypeface(tf);
				mExifEvTv.setTypeface(tf);
				mExifWbTv.setTypeface(tf);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Auto save follows the app preference, except in single image review where it is forced
		// on.
		mSharePrefer = EagleSharedReference.getSharedReference(null);
		mAutoSaveDetailImage = mSharePrefer
				.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_AUTO_SAVE_IMAGE);

		if (mSingleImageReview)
			mAutoSaveDetailImage = true;

		mDetailImageSaved = false;
		return root;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Releases what is held while visible and cancels both loaders, so their downloads stop at
		// the next isCancelled check.
		if (mMonitorWakeLock != null) {
			mMonitorWakeLock.release();
			mMonitorWakeLock = null;
		}
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}

		if (mLoader != null)
			mLoader.cancel(true);
		if (mThumbLoader != null)
			mThumbLoader.cancel(true);

		// Drops any pending delayed hide, then runs the hide at once so the action bar and
		// overlays are not left showing.
		mImageView.removeCallbacks(mHideActionBar);
		mActivity.runOnUiThread(mHideActionBar);
	}

	public void setUrl(URL url) {
		mUrl = url;
		// The file name is the text after the last '/' of the path; with no '/', lastIndexOf gives
		// -1 and the whole path is used. Raw detection is done once here so later loads branch on
		// mIsRaw.
		if (mUrl != null) {
			String path = mUrl.getPath();
			int delimiter = path.lastIndexOf('/');
			mFileName = path.substring(delimiter + 1);
			Log.d(TAG, "setUrl:" + url);
			mIsRaw = isRawFile(url);
		}
	}

	public void setLocalFile(boolean isLocal) {
		mFromLocal = isLocal;
	}

	public void setLocalFileName(String fileName) {
		mLocalFileName = fileName;
	}

	public void setThumbnailBitmap(Bitmap bitmap) {
		mThumbnailBitmp = bitmap;
	}

	public void setOnFileDeletedListener(OnFileDeletedListener listener) {
		mOnFileDeletedListener = listener;
	}

	/**
	 * Runs on the calling task's background thread and reads the body only on a 200 response. The
	 * body is buffered whole and decoded with subsampling. When FileUtils.isValidJpeg accepts the
	 * URL, the bytes are also cached, parsed for EXIF and optionally auto-saved. Returns null on
	 * another status, a cancel, an I/O error or a failed decode. The status goes into outHttpCode
	 * once a response arrives.
	 */
	private Bitmap downloadBitmapFromNetwork(AsyncTask<URL, Integer, Bitmap> task, URL url, HttpCode outHttpCode) {
		Bitmap bitmap = null;
		HttpURLConnection conn = null;
		InputStream in = null;
		BufferedInputStream bis = null;

		try {
			if (DEBUG)
				Log.d(TAG, ">>" + url);

			conn = (HttpURLConnection) url.openConnection();

			conn.setReadTimeout(30000);
			conn.setConnectTimeout(10000);

			outHttpCode.code = conn.getResponseCode();

			if (outHttpCode.code == HttpURLConnection.HTTP_OK) {
				int got, get;
				int idx = 0;
				int total = conn.getContentLength();
				if (DEBUG)
					Log.d(TAG, "raw jpeg image ContentLength:" + total);

				// Logs each response header by index until getHeaderField returns null past the
				// last one; the result does not depend on it.
				String key;
				while (true) {
					key = conn.getHeaderFieldKey(idx++);
					String headerValue = conn.getHeaderField(idx - 1);
					if (headerValue != null) {
						if (DEBUG)
							Log.d(TAG, "headers>>" + key + "=" + headerValue);
					} else {
						break;
					}
				}
				// An unknown length of -1 becomes 0, which skips the read loop, so a response
				// without Content-Length decodes nothing.
				if (total < 0)
					total = 0;
				// The starting buffer is at most 64 KiB, and growBuffer enlarges it only when it
				// is full. Example: total 200000 starts at 65536, grows to 131072, then to 200000.
				byte[] buf = new byte[Math.min(total, 64 * 1024)];

				in = conn.getInputStream();
				bis = new BufferedInputStream(in);
				got = 0;
				while (total > 0) {
					// Checked before each read, so cancelling the task stops the download between
					// chunks.
					if (task.isCancelled()) {
						if (DEBUG)
							Log.w(TAG, url.getFile() + " cancelled! got:" + got);
						break;
					}

					buf = growBuffer(buf, got, total);
					get = bis.read(buf, got, buf.length - got);
					if (get >= 0) {
						got += get;
						total -= get;
					} else {
						// got all !
						break;
					}
				}

				// A cancelled or empty read yields no bitmap, even if some bytes arrived.
				if (got > 0 && !task.isCancelled()) {
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inPurgeable = true;
					opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
					opt.inDither = true;
					// The whole compressed buffer is inspected to pick the subsample factor before
					// the real decode.
					opt.inSampleSize = Utils.computeSampleSizeFromMemory(buf,
							0, got, MAX_SIZE, MAX_SIZE);
					opt.inJustDecodeBounds = false;
					bitmap = BitmapFactory.decodeByteArray(buf, 0, got, opt);
					if (FileUtils.isValidJpeg(url)) {
						if (DEBUG)
							Log.d(TAG,
									"Large JPEG, DiskCache addJpegDataToCache");
						// Caches the compressed bytes under the URL path, which ImageLoader looks
						// up first on later loads to avoid the network.
						mDetailImageDiskCache.addJpegDataToCache(url.getPath(),
								buf, got);
						loadExifInformation(buf, got);
						if (mAutoSaveDetailImage) {
							if (DEBUG)
								Log.d(TAG, "Auto save on !");
							boolean save = true;
							if (save) {
								mFileAutoSaveError = FileUtils.saveImageToStorage(
										url, buf, got);
								// Only a successful save of the current URL marks the image saved,
								// so a download of another URL, such as the thumbnail's ?thumb=1
								// URL, cannot set the flag.
								if (mFileAutoSaveError == -1
									&& url.equals(mUrl))
									mDetailImageSaved = true;
							}
						}
					}
				}
				// The stream is closed only on this success path; the finally block disconnects
				// the connection in every case.
				bis.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return bitmap;
	}

	/**
	 * Second step of a raw load: requests only the byte range found by downloadRawExifFromNetwork
	 * and reads the body only on 206 Partial Content, so a 200 full-file reply returns null. The
	 * JPEG bytes are cached under the raw file's path, so a later ImageLoader run finds them in
	 * the disk cache and skips both steps.
	 */
	private Bitmap downloadBitmapFromNetworkRaw(AsyncTask<URL, Integer, Bitmap> task, URL url, HttpCode outHttpCode, String httpRange) {
		Bitmap bitmap = null;
		HttpURLConnection conn = null;
		InputStream in = null;
		BufferedInputStream bis = null;

		try {
			if (DEBUG)
				Log.d(TAG, ">>" + url + " Range:" + httpRange);

			conn = (HttpURLConnection) url.openConnection();

			conn.setReadTimeout(30000);
			conn.setConnectTimeout(10000);
			// httpRange is used as the whole Range header value, exactly as RawExif.getJpegRange
			// returned it.
			conn.setRequestProperty("Range", httpRange);

			// Asks the server to close the socket after this partial read instead of keeping it
			// alive.
			conn.setRequestProperty("Connection", "close");

			outHttpCode.code = conn.getResponseCode();
			Log.i(TAG, "http Code:" + outHttpCode.code);

			if (outHttpCode.code == HttpURLConnection.HTTP_PARTIAL) {
				int got, get;
				int idx = 0;
				int total = conn.getContentLength();
				if (DEBUG)
					Log.d(TAG, "raw jpeg image ContentLength:" + total);
				String key;
				while (true) {
					key = conn.getHeaderFieldKey(idx++);
					String headerValue = conn.getHeaderField(idx - 1);
					if (headerValue != null) {
						if (DEBUG)
							Log.d(TAG, "headers>>" + key + "=" + headerValue);
					} else {
						break;
					}
				}
				if (total < 0)
					total = 0;
				byte[] buf = new byte[Math.min(total, 64 * 1024)];

				in = conn.getInputStream();
				bis = new BufferedInputStream(in);
				got = 0;
				while (total > 0) {
					if (task.isCancelled()) {
						if (DEBUG)
							Log.w(TAG, url.getFile() + " cancelled! got:" + got);
						break;
					}

					buf = growBuffer(buf, got, total);
					get = bis.read(buf, got, buf.length - got);
					if (get >= 0) {
						got += get;
						total -= get;
					} else {
						// got all !
						break;
					}
				}

				if (got > 0 && !task.isCancelled()) {
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inPurgeable = true;
					opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
					opt.inDither = true;
					opt.inSampleSize = Utils.computeSampleSizeFromMemory(buf,
							0, got, MAX_SIZE, MAX_SIZE);
					opt.inJustDecodeBounds = false;
					bitmap = BitmapFactory.decodeByteArray(buf, 0, got, opt);
					// Unlike the plain path, caching here depends on a successful decode rather
					// than on isValidJpeg, and neither EXIF parsing nor auto save runs.
					if (bitmap != null) {
						if (DEBUG)
							Log.d(TAG,
									"JPEG in RAW, DiskCache addJpegDataToCache");
						mDetailImageDiskCache.addJpegDataToCache(url.getPath(),
								buf, got);
					}
				}
				bis.close();
				conn.disconnect();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return bitmap;
	}

	/**
	 * First step of a raw load: streams the raw file and re-parses the growing prefix with RawExif
	 * until it yields the embedded JPEG range, which is then fetched separately. Returns that
	 * range string, or null on a non-200 status, a failed parse, a cancel, an I/O error, or data
	 * that ends before a range was found.
	 */
	private String downloadRawExifFromNetwork(AsyncTask<URL, Integer, Bitmap> task, URL url, HttpCode outHttpCode) {
		HttpURLConnection conn = null;
		InputStream in = null;
		BufferedInputStream bis = null;
		String httpRange = null;
		boolean parseFinish = false;
		try {
			if (DEBUG)
				Log.d(TAG, ">>" + url);

			conn = (HttpURLConnection) url.openConnection();

			conn.setReadTimeout(30000);
			conn.setConnectTimeout(30000);

			conn.connect();

			outHttpCode.code = conn.getResponseCode();
			Log.i(TAG, "http Code:" + outHttpCode.code);
			if (outHttpCode.code == HttpURLConnection.HTTP_OK) {
				int got, get;
				// Reads at most 3072000 bytes; an unknown or larger Content-Length is capped to
				// this, so the buffer is allocated once and never grown.
				int payloadMaxSize = 3072000;
				int total = conn.getContentLength();
				// Parsing first runs once 100 KiB have arrived, then again after each further 100
				// KiB while the parser reports that it needs more data.
				int needParseThreshold = 100 * 1024; // 100K
				if (DEBUG)
					Log.d(TAG, "raw total length:" + total);
				total = (total >= 0 && total < payloadMaxSize) ? total
						: payloadMaxSize;
				if (DEBUG)
					Log.d(TAG, "raw exif max need:" + total);
				byte[] buf = new byte[total];
				in = conn.getInputStream();
				bis = new BufferedInputStream(in);
				got = 0;
				RawExif rawExif = null;
				while (total > 0) {
					if (task.isCancelled()) {
						if (DEBUG)
							Log.w(TAG, url.getFile() + " cancelled! got:" + got);
						break;
					}
					// got plus total always equals buf.length, so reading up to total bytes at
					// offset got stays inside the buffer.
					get = bis.read(buf, got, total);
					if (get < 0) {
						break;
					}
					got += get;
					total -= get;
					if (got <= 0 || task.isCancelled())
						continue;
					// Example: with reads ending at 60 KiB, 110 KiB and 205 KiB, parsing runs at
					// 110 KiB. If it needs more data, the threshold moves to 200 KiB and parsing
					// runs again at 205 KiB.
					if (got >= needParseThreshold) {
						rawExif = new RawExif(buf, got);
						rawExif.setType(url);
						RawExif.RC_CODE rc = rawExif.parseExif();
						// Even when more data is wanted, a range already found is accepted and
						// reading stops; without one, the loop reads on toward the next threshold.
						if (rc == RawExif.RC_CODE.RC_NEED_MORE_DATD) {
							needParseThreshold += (100 * 1024);
							Log.e(TAG,
									"parse raw fail! need more, next block:"
											+ needParseThreshold);
							httpRange = rawExif.getJpegRange();
							if (httpRange != null) {
								if (DEBUG)
									Log.d(TAG, "Range:" + httpRange);
								parseFinish = true;
								break;
							}
							continue;
						} else if (rc == RawExif.RC_CODE.RC_OK) {
							httpRange = rawExif.getJpegRange();
							if (DEBUG)
								Log.d(TAG, "Range:" + httpRange);
						} else {
							Log.e(TAG, "parse raw fail!");
						}
						// An OK or failed parse also ends the download; after a failure httpRange
						// stays null.
						parseFinish = true;
						break;
					}
				}
				// When the cap is reached, the range from the last parse attempt, if there was
				// one, becomes the result.
				if (got == payloadMaxSize) {
					Log.e(TAG, "need larer EXIF_PAYLOAD_MAX_SIZE:"
							+ payloadMaxSize);
					Log.w(TAG, "need larer EXIF_PAYLOAD_MAX_SIZE:"
							+ payloadMaxSize);
					if (rawExif != null) {
						if (DEBUG)
							Log.d(TAG, "Range:" + rawExif.getJpegRange());
						httpRange = rawExif.getJpegRange();
						if (httpRange != null) {
							Log.w(TAG, "but JPEG already found!");
						} else {
							Log.w(TAG, "and JPEG still not found!");
						}
					}
				}
				bis.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return httpRange;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Local images get their own menu, and the camera menu hides its select item.
		if (mFromLocal)
			inflater.inflate(R.menu.detailed_image_menu_local, menu);
		else {
			inflater.inflate(R.menu.detailed_image_menu, menu);
			MenuItem menuItem = menu.findItem(R.id.select);
			menuItem.setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = true;
		DowdloadFileTask downTask;
		switch (item.getItemId()) {
		case R.id.save:
			// An image already saved by auto save or an earlier save is not downloaded again.
			if (mDetailImageSaved) {
				Toast.makeText(mActivity, getString(R.string.gallery_msg_save_file_done), Toast.LENGTH_SHORT).show();
				break;
			}
			downTask = new DowdloadFileTask(mActivity);
			// Kept so the progress dialog's cancel button can cancel this task.
			mDownTask = downTask;
			downTask.execute(mUrl);
			break;
		case R.id.delete:
			// Both branches ask for confirmation first. Local files are removed on the phone by
			// DeleteLocalFileTask, and camera files through DeleteCameraFileTask with mUrl.
			// Success is reported through mOnFileDeletedListener.
			if (mFromLocal) {
				new CustomDialogBuilder(mActivity, R.style.AlertDialogCustom)
						.setMessage(R.string.dialog_msg_delete_downloaded_file_q)
						.setPositiveButton(getString(R.string.dialog_confirm_delete),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												DeleteLocalFileTask localTask = new DeleteLocalFileTask();
												localTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
											}
										})
						.setNegativeButton(getString(R.string.dialog_confirm_cancel),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										}).show();
			} else {
				new CustomDialogBuilder(mActivity, R.style.AlertDialogCustom)
						.setMessage(R.string.dialog_msg_delete_this_file_q)
						.setPositiveButton(getString(R.string.dialog_confirm_delete),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												DeleteCameraFileTask cameraDeleteTask = new DeleteCameraFileTask(mActivity);
												cameraDeleteTask.execute(mUrl);
											}
										})
						.setNegativeButton(getString(R.string.dialog_confirm_cancel),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										})
						.show();
			}
			break;
		default:
			rc = super.onOptionsItemSelected(item);
		}
		return rc;
	}

	/**
	 * Save task for the current image; it drives mProgressDialog from the progress and result
	 * callbacks of DownloadFilesTask.
	 */
	class DowdloadFileTask extends DownloadFilesTask {
		public DowdloadFileTask(Context context) {
			super(context);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			mProgressDialog.setProgress(0);
			if (false == result) {
				Toast.makeText(mActivity, getString(R.string.gallery_msg_cannot_save_file_to_phone), Toast.LENGTH_SHORT).show();
				mProgressDialog.dismiss();
			} else {
				// On success the file goes into the shared MainStatus downloaded list as finished,
				// with the length and saved name taken from the DownloadFilesTask base.
				mDetailImageSaved = true;
				String folderName = FileUtils.folderNameFromUrl(mUrl);
				String fileName = FileUtils.fileNameFromUrl(mUrl);
				CameraMediaItem item;
				item = new CameraMediaItem(folderName, fileName);
				DownloadItem downloadedItem = new DownloadItem();
				downloadedItem.mDone = true;
				downloadedItem.mDownCode = 0;
				downloadedItem.mMediaItem = item;
				downloadedItem.mByteLength = getDownloadedFilesLength(0);
				downloadedItem.mSavedFileName = mSaveFileName;
				MainStatus status = MainStatus.getSharedMainStatus();
				status.insertItemToDownloadedList(downloadedItem);
				mProgressDialog.dismiss();
				// Sharing only follows a completed save, since shareJpeg needs the file on
				// storage.
				if (mTriggerShare)
					shareJpeg();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.setTitle(R.string.dialog_msg_title_downloading);
			mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getString(R.string.dialog_confirm_cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Cancels the task tracked in mDownTask and closes the dialog;
							// AsyncTask does not deliver onPostExecute for a cancelled task.
							if (mDownTask != null) {
								mDownTask.cancel(true);
								mProgressDialog.setProgress(0);
								mProgressDialog.dismiss();
							}

						}
					});
			mProgressDialog.setProgress(0);
			mProgressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog.setProgress(values[0]);
			super.onProgressUpdate(values);
		}
	}

	class DeleteCameraFileTask extends DeleteCameraFilesTask {

		public DeleteCameraFileTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDeleteProgressDialog.setMessage(getString(R.string.gallery_msg_deleting_camera_file_3dot));
			mDeleteProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getString(R.string.dialog_confirm_cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancels this task and closes the dialog, the only way to close it
							// early because it is not cancelable.
							DeleteCameraFileTask.this.cancel(true);
							mDeleteProgressDialog.dismiss();
						}
					});
			mDeleteProgressDialog.show();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			mDeleteProgressDialog.dismiss();
			// Success notifies the listener, and failure only shows a toast.
			if (result) {
				if (mOnFileDeletedListener != null)
					mOnFileDeletedListener.onFileDeleted();
			}
			else {
				Toast.makeText(mActivity, getString(R.string.gallery_msg_fail_to_delete_file), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Fetches a small preview of the same image by adding ?thumb=1 to the full URL, using the
	 * plain download path and ignoring its HTTP code. onResume starts it only in single image
	 * review when no thumbnail bitmap was supplied.
	 */
	class ImageThumbLoader extends AsyncTask<URL, Integer, Bitmap> {
		@Override
		protected Bitmap doInBackground(URL... arg0) {
			URL url;
			try {
				url = new URL(arg0[0].toString() + "?thumb=1");
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return null;
			}
			HttpCode dummy = new HttpCode();
			Bitmap bitmap = downloadBitmapFromNetwork(this, url, dummy);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			Log.d(TAG, "ImageThumbLoader onPostExecute");
			// A loaded thumbnail becomes the fallback bitmap, so a later failure of the full load
			// keeps showing it instead of the broken picture.
			if (bitmap != null) {
				mImageView.setImageBitmap(bitmap);
				mThumbnailBitmp = bitmap;
			} else {
				if (mThumbnailBitmp == null)
					mImageView.setImageResource(R.drawable.broken_pic);
				if (!isCancelled())
					Toast.makeText(mActivity, getString(R.string.gallery_msg_fail_to_load_image), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Deletes the phone copy inside the folder derived from mUrl, named by mLocalFileName for
	 * local images or by the URL otherwise, and returns the result of File.delete.
	 */
	private class DeleteLocalFileTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			String folderName = FileUtils.folderNameFromUrl(mUrl);
			String fileName = "";
			if (mFromLocal)
				fileName = mLocalFileName;
			else
				fileName = FileUtils.fileNameFromUrl(mUrl);

			File destFolder = FileUtils.ensureFolder(folderName, true);
			if (destFolder == null) {
				return false;
			}
			File deleteFile = new File(destFolder, fileName);
			boolean rc = deleteFile.delete();
			// Scanning the deleted path lets the media store drop its entry for the file.
			if (mActivity != null)
				MediaScannerConnection.scanFile(mActivity,
						new String[] { deleteFile.getAbsolutePath() },
						null, null);
			return rc;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result && mOnFileDeletedListener != null)
				mOnFileDeletedListener.onFileDeleted();
		}
	}

	/**
	 * Must be called before onCreateView to force auto save, and before onResume to allow the
	 * thumbnail loader.
	 */
	public void setSingleImageReview(boolean mode) {
		mSingleImageReview = mode;
	}

	/**
	 * Loads the full image from a local file, the disk cache, the raw two-step download or the
	 * plain download, then applies the bitmap, toasts and overlays on the UI thread. mLoadJpegCode
	 * receives the HTTP status from the network paths.
	 */
	class ImageLoader extends AsyncTask<URL, Integer, Bitmap> {
		HttpCode mLoadJpegCode;

		ImageLoader() {
			super();
			mLoadJpegCode = new HttpCode();
		}

		@Override
		protected Bitmap doInBackground(URL... arg0) {
			if (DEBUG)
				Log.d(TAG, "ImageLoader doInBackground" + mUrl.toString());
			URL url = arg0[0];
			Bitmap bitmap = null;
			// Local images are read from the storage path built from the URL's folder and
			// mLocalFileName; no EXIF is parsed here, so mExifAvailable keeps its earlier value.
			if (mFromLocal) {
				String folderName = FileUtils.folderNameFromUrl(url);
				String fileName = mLocalFileName;
				String filePath = FileUtils.buildAbsolutePath(folderName,
						fileName, true);
				bitmap = FileUtils.loadBitmapFromDiskFile(filePath);
			} else {
				bitmap = mDetailImageDiskCache.getBitmapFromDiskCache(url
						.getPath());
				if (DEBUG)
					Log.d(TAG, (bitmap != null) ? "Cache Found!"
						: "Cache Not Found!");
				if (bitmap == null) {
					// Raw files load in two steps: find the embedded JPEG range, then fetch only
					// that range. The raw path also records its HTTP codes in mLoadJpegCode.
					if (mIsRaw) {
						HttpCode dummy = mLoadJpegCode;
						String httpRange = null;
						if (RAW_IMAGE_DECODE_SUPPORTED) {
							httpRange = downloadRawExifFromNetwork(
								ImageLoader.this, url, dummy);
						}
						if (httpRange != null && !isCancelled()) {
							bitmap = downloadBitmapFromNetworkRaw(
								ImageLoader.this, url, dummy,
								httpRange);
						}
						// Raw images, whether downloaded or cached, show no EXIF overlay.
						mExifAvailable = false;
					} else {
						bitmap = downloadBitmapFromNetwork(
							ImageLoader.this, url, mLoadJpegCode);
					}
				} else {
					// On a cache hit the bitmap is already decoded, and the compressed bytes are
					// read again only to parse EXIF. At most 300 KiB are read, so the parser sees
					// only that prefix.
					InputStream ins = mDetailImageDiskCache
							.getInputStreamFromDiskCache(url.getPath());
					if (ins != null) {
						BufferedInputStream bis = new BufferedInputStream(ins);
						int get;
						int got = 0;
						int total = 300 * 1024;
						byte[] buf = new byte[total];
						try {
							while (total > 0) {
								get = bis.read(buf, got, total);
								if (get >= 0) {
									got += get;
									total -= get;
								} else {
									// got all !
									break;
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								bis.close();
							} catch (IOException e) {
							}
						}
						if (mIsRaw) {
							mExifAvailable = false;
						} else {
							loadExifInformation(buf, got);
						}
					}
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (DEBUG)
				Log.d(TAG, "ImageLoader onPostExecute" + mUrl.toString());
			if (bitmap != null) {
				// The full image replaces the thumbnail, so a thumbnail download still running is
				// cancelled and cannot overwrite it.
				if (mThumbLoader != null)
					mThumbLoader.cancel(true);
				mImageView.setImageBitmap(bitmap);
				// The tap listener is attached only after a full image loads, so taps on the
				// thumbnail alone do not show the overlays.
				if (mImageView instanceof DetailedImageView) {
					DetailedImageView img = (DetailedImageView) mImageView;
					img.setOnSingleTapConfirmListener(mImageOnClickListener);
				}
				checkAndShowDetailInfo();
			} else {
				if (mThumbnailBitmp == null)
					mImageView.setImageResource(R.drawable.broken_pic);
				if (!isCancelled())
					Toast.makeText(mActivity,
							getString(R.string.gallery_msg_fail_to_load_image),
							Toast.LENGTH_SHORT).show();
			}
			// A 404 while loading a raw file adds a long hint toast about the camera's JPEG
			// setting.
			if (mIsRaw && mLoadJpegCode.code == 404) {
				Toast.makeText(mActivity,
						getString(R.string.gallery_msg_pls_set_jpeg_image_in_camera),
						Toast.LENGTH_LONG).show();
			}
			if (mFileAutoSaveError != -1) {
				StringBuilder msg = new StringBuilder();
				msg.append(getString(R.string.gallery_msg_auto_save_fail))
						.append(" ");
				// Codes 1, 4 and 2 from FileUtils.saveImageToStorage add the no-space text; other
				// failure codes show only the generic message.
				if (mFileAutoSaveError == 1
					|| mFileAutoSaveError == 4
					|| mFileAutoSaveError == 2) {
					msg.append(getString(R.string.gallery_msg_no_space));
				}
				Toast.makeText(mActivity, msg.toString(), Toast.LENGTH_SHORT)
						.show();
			}
			// The spinner is hidden whatever the outcome.
			mProgressBar.setVisibility(View.GONE);
		}

		@Override
		protected void onPreExecute() {
			// Resets the save state on the UI thread before the background download can set it
			// again.
			mDetailImageSaved = false;
			mFileAutoSaveError = -1;
			super.onPreExecute();
		}
	}

	/**
	 * Fills mHistogramYData from an ARGB_8888 bitmap in strips of 10 rows, so the working arrays
	 * hold only w*10 pixels. Example: h = 25 gives strips of 10, 10 and 5 rows, and the last strip
	 * takes the else branch with w*5 pixels.
	 */
	private void convertBitmapToYuvyHistogramData(Bitmap bitmap) {
		if (bitmap != null) {
			Bitmap.Config bmpConfig = bitmap.getConfig();
			if (!bmpConfig.equals(Bitmap.Config.ARGB_8888)) {
				Log.w(TAG, "bmp is no ARGB_8888 !");
				return;
			}
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			int pixelsPerCropY = 10;
			int bufdSize = w * pixelsPerCropY;
			int[] pixelsArray = new int[bufdSize];
			int[] yuvyArray = new int[bufdSize];
			int yPos = 0;
			int leftY = h;
			// The bins are set up once before all strips, so counts add up over the whole image.
			Utils.initYuvPointsRange(mHistogramYData);
			while (leftY > 0) {
				if (leftY > pixelsPerCropY) {
					bitmap.getPixels(pixelsArray, 0, w, 0, yPos, w,
							pixelsPerCropY);
					Utils.formatArgb2YuvY(pixelsArray, yuvyArray, bufdSize);
					Utils.calculateYuvPointsRange(yuvyArray, bufdSize,
							mHistogramYData);
					yPos += pixelsPerCropY;
					leftY -= pixelsPerCropY;
				} else {
					bitmap.getPixels(pixelsArray, 0, w, 0, yPos, w, leftY);
					Utils.formatArgb2YuvY(pixelsArray, yuvyArray, w * leftY);
					Utils.calculateYuvPointsRange(yuvyArray, w * leftY,
							mHistogramYData);
					yPos += leftY;
					leftY -= leftY;
				}
			}
			mHistogramYDataAvailable = true;
			if (DEBUG)
				Log.d(TAG, "RGB2Yuv:");
			if (DEBUG)
				Log.d(TAG, ">> Total w=" + w + " h=" + h + " yPos:" + yPos
					+ " leftY:" + leftY + " pixels handled:" + (w * yPos));
		}
	}

	/**
	 * Parses EXIF from the first got bytes of a JPEG. On success it copies the tag values into the
	 * mExif fields as strings; on failure it clears mExifAvailable so older values are not shown.
	 */
	private void loadExifInformation(byte[] buf, int got) {
		SimpleExif simpleExif = new SimpleExif(buf, got);
		boolean ok = simpleExif.parseExif();
		if (ok) {
			mExifAvailable = true;
			if (DEBUG)
				simpleExif.logParsedExif();

			mExifAperture = simpleExif.getTagValue(33437);
			mExifIso = simpleExif.getTagValue(34855);
			mExifShutterSpeed = simpleExif
					.getTagValue(33434);
			mExifEv = simpleExif
					.getTagValue(37380);
			mExifWb = simpleExif.getTagValue(61166);
			mExifLength = simpleExif
					.getTagValue(40963);
			mExifWidth = simpleExif
					.getTagValue(40962);
		} else {
			mExifAvailable = false;
		}
		simpleExif = null;
	}

	/**
	 * Fills the EXIF overlay only when the last parse succeeded, and restarts the hide timer so
	 * the overlay goes away with the action bar.
	 */
	private void showExifContainerView() {
		if (mExifAvailable) {
			mExifApertureTv.setText(mExifAperture);
			mExifShutterSpeedTv.setText(mExifShutterSpeed);
			mExifIsoTv.setText(mExifIso);
			// Example: width 6000 and length 4000 show as "6000 x 4000".
			mExifSizeTv.setText(mExifWidth + " x " + mExifLength);

			mExifEvTv.setText(mExifEv);

			int wbValue = 0;
			if (wbValue > 0) {
				mExifWbImageView.setImageResource(wbValue);
				mExifWbImageView.setVisibility(View.VISIBLE);
			} else {
				mExifWbImageView.setVisibility(View.INVISIBLE);
			}

			mExifContainer.setVisibility(View.VISIBLE);
			closeDetailInfoDelay();
		} else {
			mExifContainer.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Called on each tap and after each successful full load. It shows the histogram when data
	 * exists and the EXIF overlay, then schedules hiding them.
	 */
	private void checkAndShowDetailInfo() {
		if (mHistogramYDataAvailable) {
			mHistogramView.updateHistogramYuvY(mHistogramYData);
			mHistogramView.setVisibility(View.VISIBLE);
		}

		closeDetailInfoDelay();
		if (ENABLE_EXIF)
			showExifContainerView();
	}

	/**
	 * Hides the action bar and all overlays; it runs after the tap delay and immediately from
	 * onStop.
	 */
	private Runnable mHideActionBar = new Runnable() {
		@Override
		public void run() {
			mActionBar.hide();
			mHistogramView.setVisibility(View.INVISIBLE);
			mExifContainer.setVisibility(View.INVISIBLE);
			mGalleryBtn.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Removing before posting keeps at most one pending hide, so each tap restarts a full
	 * two-second window instead of an earlier tap hiding the overlays sooner.
	 */
	private void closeDetailInfoDelay() {
		mImageView.removeCallbacks(mHideActionBar);
		mImageView.postDelayed(mHideActionBar, 2000);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The cache must be fetched before the loader starts, since doInBackground uses it for
		// images that are not local.
		mDetailImageDiskCache = DetailImageDiskCache.getDetailImageDiskCache();
		if (mUrl != null) {
			if (mSingleImageReview && mThumbnailBitmp == null) {
				mThumbLoader = new ImageThumbLoader();
				mThumbLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUrl);
			}

			// A new loader runs on each resume, and onStop cancels the previous one. Both loaders
			// use the thread pool, so the thumbnail and the full image download in parallel.
			mLoader = new ImageLoader();
			mLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUrl);
		}
		if (mActivity != null) {
		}
	}

	private void shareJpeg() {
		// Sends the saved copy through a chooser as a file URI built from the storage path; when
		// nothing is saved, no chooser opens. The share flag is cleared in both cases.
		if (mDetailImageSaved) {
			String folderName = FileUtils.folderNameFromUrl(mUrl);
			String fileName = FileUtils.fileNameFromUrl(mUrl);
			String uriPart = "file:///";
			String imageAbsPath = FileUtils.buildAbsolutePath(folderName, fileName, true);
			uriPart += imageAbsPath;
			Log.i(TAG, "share uri:" + uriPart);
			Intent intent = new Intent(Intent.ACTION_SEND);
			String prompt = "Share Image";

			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uriPart));
			startActivity(Intent.createChooser(intent, prompt));
		}

		mTriggerShare = false;
	}

	@Override
	public void onAttach(Activity activity) {
		Log.i(TAG, "onAttach, activity" + activity.getClass());
		super.onAttach(activity);
		// Keeps the activity for the dialogs and toasts this fragment shows, and replaces the
		// default fonts before any view is inflated.
		mActivity = activity;
		setDefaultFont();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@SuppressWarnings("unused")
	private static String buildHttpCgi(String host, int port, String postfix) {
		StringBuilder cgi = new StringBuilder();
		cgi.append("http://").append(host).append(":").append(port)
				.append(postfix);
		return cgi.toString();
	}

	@SuppressWarnings("unused")
	private static String byteToString(byte[] bytes, int valid) {
		String file_string = "";
		int len;
		if (bytes.length < valid || valid <= 0)
			len = bytes.length;
		else
			len = valid;
		for (int i = 0; i < len; i++) {
			file_string = file_string + ((char) (bytes[i] & 0xFF));
		}

		return file_string;
	}

	/**
	 * Returns buf unchanged while space remains. Once it is full, it grows by the larger of the
	 * current size and 64 KiB, but never past the bytes still expected. Example: got 131072 with
	 * 68928 remaining grows to exactly 200000.
	 */
	private static byte[] growBuffer(byte[] buf, int got, int remaining) {
		if (got < buf.length)
			return buf;
		int grow = Math.min(remaining, Math.max(got, 64 * 1024));
		return Arrays.copyOf(buf, got + grow);
	}

	private boolean isRawFile(URL url) {
		boolean rc = false;
		if (url != null) {
			// Upper-casing with Locale.US makes the extension check case-insensitive, so .nef and
			// .NEF both count as raw.
			String path = url.getPath().toUpperCase(Locale.US);
			if (path.endsWith(".CR2") || path.endsWith(".NEF") || path.endsWith(".SRW") || path.endsWith(".ARW")
					|| path.endsWith(".PEF") || path.endsWith(".CR") || path.endsWith(".DNG")) {
				rc = true;
			}
		}
		return rc;
	}

	/**
	 * Replaces the static Typeface.DEFAULT and MONOSPACE fields by reflection, so the font applies
	 * process-wide to views using those defaults. Any failure, including a missing asset, is only
	 * logged, and the system fonts stay.
	 */
	private void setDefaultFont() {
		try {
			final Typeface custom_font = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Helvetica.ttf");

			final Field DEFAULT = Typeface.class.getDeclaredField("DEFAULT");
			DEFAULT.setAccessible(true);
			DEFAULT.set(null, custom_font);

			final Field MONOSPACE = Typeface.class.getDeclaredField("MONOSPACE");
			MONOSPACE.setAccessible(true);
			MONOSPACE.set(null, custom_font);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

}
