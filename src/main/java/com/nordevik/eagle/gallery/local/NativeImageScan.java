/*
 * Finds images and videos in the external MediaStore whose file path contains "EYED" and groups
 * them into Album objects keyed by bucket display name. scan() cancels any running ScanAlbumsTask
 * and starts a new one. The task checks storage first, then queries images and then videos in its
 * background step. It hands the map to publishResult, which forwards it to the registered
 * OnNativeScanListener and then cancels and drops the task. Without a listener set, a result only
 * produces a log entry.
 */
package com.nordevik.eagle.gallery.local;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.nordevik.utils.AsyncTask;
import com.nordevik.utils.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class NativeImageScan {
	private static final String TAG = "NativeImageScan";
	private static NativeImageScan mScanner;
	private Context mContext;
	private ScanAlbumsTask mWorker;
	private OnNativeScanListener mScanListener;
	private static final String EYED_FILTER = "EYED";

	private static final String[] SCAN_NATIVE_IMAGE_FILE_FILTER = {"Zcamera"};

	/**
	 * While false, needPush accepts every row with a non-empty path and album name and ignores the
	 * substring list above.
	 */
	private boolean mUseFilter = false;
	
	/**
	 * Result codes passed to publishResult: 300 delivers albums to onAlbumsFinish, and any other
	 * value, such as 301 when storage is not mounted, goes to onError.
	 */
	public static final int CODE_SCAN_ALBUMS_IMAGES_NORMAL = 300;
	public static final int CODE_SCAN_ALBUMS_IMAGES_UNMOUNTED = 301;

	private NativeImageScan(Context context) {
		mContext = context;
	}

	/**
	 * Lazily creates the single shared instance; later calls reuse it together with the Context
	 * passed the first time and ignore their argument.
	 */
	public static NativeImageScan getInstance(Context context) {
		if (mScanner == null) {
			mScanner = new NativeImageScan(context);
		}
		return mScanner;
	}

	/**
	 * Both branches end with destroy(), so after any delivered result mWorker is null and the next
	 * scan() starts from scratch.
	 */
	private void publishResult(int code, HashMap<String, Album> data) {
		if (mScanListener == null) {
			Log.e(TAG, "never listener");
			return;
		}
		if (code == CODE_SCAN_ALBUMS_IMAGES_NORMAL) {
			mScanListener.onAlbumsFinish(data);
			destroy();
		} else {
			mScanListener.onError(code);
			destroy();
		}
	}

	/**
	 * Calling destroy() first cancels a scan still in flight, so mWorker holds at most one task.
	 */
	public void scan() {
		destroy();
		mWorker = new ScanAlbumsTask();
		mWorker.execute();
	}

	public void destroy() {
		if (mWorker != null) {
			mWorker.cancel(true);
			mWorker = null;
		}
	}

	public void setScanListener(OnNativeScanListener l) {
		mScanListener = l;
	}

	private class ScanAlbumsTask extends AsyncTask<Void, Void, HashMap<String, Album>> {
		/**
		 * Set when storage is missing or the task is cancelled; each cursor loop checks it per row
		 * and stops early, returning whatever albums were gathered so far.
		 */
		boolean isStop;

		@Override
		protected void onPreExecute() {
			if (!FileUtils.sdcardMounted()) {
				// publishResult here also cancels this task through destroy(), and isStop makes
				// both background loops break on their first row.
				publishResult(CODE_SCAN_ALBUMS_IMAGES_UNMOUNTED, null);
				isStop = true;
				return;
			}
			isStop = false;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			isStop = true;
		}

		@Override
		protected HashMap<String, Album> doInBackground(Void... params) {
			HashMap<String, Album> albums = new HashMap<>();
			// Query Images
			Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			ContentResolver resolver = mContext.getContentResolver();
			// The selection keeps rows whose DATA path contains EYED, ordered by DATE_TAKEN; all
			// columns are fetched and each is read by name.
			Cursor imgCursor = resolver.query(uri, null, MediaStore.Images.Media.DATA + " LIKE '%EYED%'", null, MediaStore.Images.Media.DATE_TAKEN);
			while (imgCursor.moveToNext()) {
				if (isStop)
					break;
				String path = imgCursor.getString(imgCursor
						.getColumnIndex(MediaStore.Images.Media.DATA));
				String id = imgCursor.getString(imgCursor
						.getColumnIndex(MediaStore.Images.Media._ID));
				String albumId = imgCursor.getString(imgCursor
						.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
				String albumName = imgCursor
						.getString(imgCursor
								.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
				String dataTime = imgCursor
						.getString(imgCursor
								.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));

				if (needPush(albumName, path)) {
					ScanAlbumsTask.this.add2Albums(albums, albumName, path,
							dataTime, id, albumId);
				}
			}
			imgCursor.close();
			// Query Video
			Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			// Videos go through the same steps into the same map, so one album can hold both
			// images and videos.
			Cursor videoCursor = resolver.query(videoUri, null,
					MediaStore.Video.Media.DATA + " LIKE '%EYED%'", null, MediaStore.Images.Media.DATE_TAKEN);

			while (videoCursor.moveToNext()) {
				if (isStop)
					break;
				String path = videoCursor.getString(videoCursor
						.getColumnIndex(MediaStore.Video.Media.DATA));
				String id = videoCursor.getString(videoCursor
						.getColumnIndex(MediaStore.Video.Media._ID));
				String albumId = videoCursor.getString(videoCursor
						.getColumnIndex(MediaStore.Video.Media.BUCKET_ID));
				String albumName = videoCursor
						.getString(videoCursor
								.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
				String dataTime = videoCursor
						.getString(videoCursor
								.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN));

				if (needPush(albumName, path)) {
					ScanAlbumsTask.this.add2Albums(albums, albumName, path,
							dataTime, id, albumId);
				}
			}
			videoCursor.close();
			return albums;
		}

		/**
		 * Returns false when path or album is null or empty, otherwise true; when mUseFilter is
		 * set, the path must also contain one of the filter substrings.
		 */
		private boolean needPush(String album, String path) {
			boolean need = false;
			Log.i(TAG, ">>>>>>>>>>>Scan path:" + path);
			if (path != null && album != null && !path.equals("") && !album.equals("")) {
				if (mUseFilter) {
					for (int i = 0; i < SCAN_NATIVE_IMAGE_FILE_FILTER.length; i++) {
						if (path.contains(SCAN_NATIVE_IMAGE_FILE_FILTER[i])) {
							need = true;
							break;
						}
					}
				} else {
					need = true;
				}
			} else {
				need = false;
			}
			return need;
		}

		/**
		 * Drops the row if any field is null or empty. Items are grouped by display name, not
		 * bucket id, and counted as video when FileUtils reports video/mp4, otherwise as image.
		 * For example, two rows in album "A", one reported as video/mp4 and one not, give one
		 * Album with two photos, videoTotal 1 and imgTotal 1.
		 */
		private void add2Albums(HashMap<String, Album> photos, String albumName,
				String path, String date,
				String id, String albumId) {
			if (photos == null || albumName == null || path == null || date == null
					|| id == null || albumId == null || albumName.equals("")
					|| path.equals("") || date.equals("") || id.equals("")
					|| albumId.equals("")) {
				Log.e(TAG, "query result error");
				return;
			}

			ArrayList<ThumbnailItem> l;
			Album album;
			ThumbnailItem item = new ThumbnailItem(path, date, albumId, id);
			if (photos.containsKey(albumName)) {
				album = photos.get(albumName);
				album.photos.add(item);
				if (FileUtils.getFileMime(item.path).equals("video/mp4")) {
					album.videoTotal++;
				} else {
					album.imgTotal++;
				}
			} else {
				l = new ArrayList<>();
				album = new Album(albumName, albumId);
				l.add(item);
				album.photos = l;
				if (FileUtils.getFileMime(item.path).equals("video/mp4")) {
					album.videoTotal = 1;
				} else {
					album.imgTotal = 1;
				}
				photos.put(albumName, album);
			}
		}

		@Override
		protected void onPostExecute(HashMap<String, Album> albums) {
			super.onPostExecute(albums);
			publishResult(CODE_SCAN_ALBUMS_IMAGES_NORMAL, albums);
		}
	}

	public interface OnNativeScanListener {
		void onAlbumsFinish(HashMap<String, Album> albums);

		void onError(int error);
	}
}
