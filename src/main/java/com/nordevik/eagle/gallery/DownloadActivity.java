/*
 * Shows camera media files waiting to be downloaded and the files already finished or failed, in
 * two action-bar tabs that share one ListView and one adapter. On creation, each pending camera
 * item held by the shared MainStatus is wrapped in a DownloadItem and appended to the downloading
 * list; both lists also belong to MainStatus. Only one download runs at a time: the head of the
 * downloading list is handed to a ResumeDownloadTask, and when it ends or is cancelled the head
 * moves to the finished list and the next one starts. Progress is written directly into the row
 * views that the adapter recorded for position 0.
 */
package com.nordevik.eagle.gallery;

import android.app.ActionBar;
import android.app.ActionBar.OnNavigationListener;
import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordevik.eagle.AppActiveUtils;
import com.nordevik.eagle.MainStatus;
import com.nordevik.eagle.R;
import com.nordevik.eaglecontroller.CameraController;
import com.nordevik.eaglecontroller.CameraMediaInfo;
import com.nordevik.eaglecontroller.CameraMediaItem;
import com.nordevik.utils.FileUtils;
import com.iv.ant.AntAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class DownloadActivity extends Activity implements TabListener,
		OnNavigationListener {
	private static final String TAG = "DownloadActivity";
	public final static String DOWNLOAD_LIST = "downloadList";
	private final static String TAB_TAG_DOWN = "DOWN";
	private final static String TAB_TAG_FINISH = "FINISH";
	private final static boolean USE_SERIAL_EXECUTOR = false;

	private ActionBar mActionBar;
	/**
	 * Static, so it is shared by all instances, but onCreate resets it to the downloading tab;
	 * refreshNoDownloadTaskInfo reads it to choose which list to count.
	 */
	private static String mLastTab;
	private ListView mList;
	private TextView mTvNodownloadTask;
	/**
	 * These three lists are the MainStatus objects themselves, so additions and removals here
	 * change the shared state.
	 */
	private ArrayList<DownloadItem> mDownloadingList;
	private ArrayList<DownloadItem> mDownloadedList;
	private ArrayList<CameraMediaItem> mToBeDownloadList;
	private LayoutInflater mInflater;
	private DownloadAdapter mAdapter;
	private BitmapCache mThumbnailCache;
	/**
	 * The item at the head of mDownloadingList that the running task is downloading; the task
	 * callbacks and row 0 of the adapter read it.
	 */
	private DownloadItem mCurrentDownloadItem;
	private MyResumeDowdloadTask mResumeTask;
	/**
	 * Guards against starting a second task; only the task callbacks clear it.
	 */
	private boolean mDownloadTaskRunning;
	/**
	 * Set only when the user confirms the pause dialog; it makes onCancelled keep the item queued
	 * and stops startNewResumeDownloadTask.
	 */
	private boolean mTaskPause;
	private boolean mActivityPause;
	/**
	 * The progress views of row 0 in the downloading tab; they are null while the finished tab is
	 * shown, so progress updates skip the UI.
	 */
	private ProgressBar mCurrentProgressBar;
	private TextView mCurrentProgressTv;
	private HttpSource mHttpSource;
	private CameraController mCameraController;
	private Bitmap mVideoIcon;

	@Override
	protected void onPause() {
		super.onPause();
		AntAgent.onPause(this);
		mActivityPause = true;
		AppActiveUtils.onActivityPause(TAG);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AntAgent.onResume(this);
		mActivityPause = false;
		// Clears a pause from an earlier confirm so the queue can restart, because
		// startNewResumeDownloadTask returns early while mTaskPause is true.
		mTaskPause = false;
		mAdapter.notifyDataSetChanged();
		startNewResumeDownloadTask();
		refreshNoDownloadTaskInfo();
		AppActiveUtils.onActivityResume(TAG);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getActionBar().setDisplayShowHomeEnabled(false);

		mCameraController = CameraController.getSharedCameraController();
		mVideoIcon = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.ic_video);

		MainStatus mainStatus = MainStatus.getSharedMainStatus();
		mDownloadingList = mainStatus.getDownloadingList();
		mDownloadedList = mainStatus.getDownloadedList();
		mToBeDownloadList = mainStatus.getMediaItemToBeDownload();
		mDownloadTaskRunning = false;
		// Client for the camera's HTTP server; it loads thumbnails through the shared bitmap cache
		// set on the next lines.
		mHttpSource = new HttpSource(CameraController.EAGLE_SERVER_ADDR,0);
		mThumbnailCache = BitmapCache.getBitmapCache(this);
		mHttpSource.setBitmapCache(mThumbnailCache);

		// Wrapped items go after any entries already queued in the shared list, so the download
		// order follows the pending list.
		if (mToBeDownloadList != null) {
			for (int i = 0; i < mToBeDownloadList.size(); i++) {
				CameraMediaItem item = mToBeDownloadList.get(i);
				item.checkIsVideo();
				DownloadItem downloadItem = new DownloadItem();
				downloadItem.mMediaItem = item;
				mDownloadingList.add(downloadItem);
			}
		}

		// Every new instance opens on the downloading tab, whatever tab was shown before.
		mLastTab = TAB_TAG_DOWN;

		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		// Runs before setupUI so the views built there, and the Typeface.DEFAULT set in getView,
		// pick up the replaced font.
		setDefaultFont();
		setupUI();
	}

	private void setupUI() {
		// The adapter and mTvNodownloadTask must exist before the tabs are added, because adding
		// the first tab selects it and calls onTabSelected, which uses both.
		setContentView(R.layout.activity_download);

		mList = (ListView) findViewById(R.id.downloadListView);
		if (mLastTab.equalsIgnoreCase(TAB_TAG_DOWN)) {
			mAdapter = new DownloadAdapter(mDownloadingList, true);
		} else {
			mAdapter = new DownloadAdapter(mDownloadedList, false);
		}

		mList.setAdapter(mAdapter);

		mTvNodownloadTask = (TextView) findViewById(R.id.tvDownloadTaskInfo);
		mTvNodownloadTask.setVisibility(View.INVISIBLE);

		mActionBar = getActionBar();

		Tab tab = mActionBar.newTab()
				.setText(R.string.gallery_tag_title_download)
				.setTabListener(this);
		tab.setTag(TAB_TAG_DOWN);
		mActionBar.addTab(tab);

		if (mLastTab.equalsIgnoreCase(TAB_TAG_DOWN)) {
			mActionBar.selectTab(tab);
		}

		tab = mActionBar.newTab().setText(R.string.gallery_tag_title_done)
				.setTabListener(this);
		tab.setTag(TAB_TAG_FINISH);
		mActionBar.addTab(tab);

		if (mLastTab.equalsIgnoreCase(TAB_TAG_FINISH)) {
			mActionBar.selectTab(tab);
		}

		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		refreshNoDownloadTaskInfo();
	}

	private void finishOneFileDownload(boolean success) {
		if (mDownloadingList.size() == 0) {
			Log.e(TAG, "never!!! @finishOneFileDownload");
		} else {
			// The head is always the item the finished task was downloading, since tasks are only
			// started on index 0.
			DownloadItem downloadItem = mDownloadingList.remove(0);

			// mDownCode must already be set on the item, because the merge below decides by it.
			updateDownloadedListItem(downloadItem);
		}

		mAdapter.notifyDataSetChanged();
		refreshNoDownloadTaskInfo();
	}

	/**
	 * Merges one result into the finished list by file name, keeping at most one recent failure
	 * per name. Example: the list holds a.jpg with code 3; a new a.jpg with code 0 removes that
	 * entry and is appended. If a success for a.jpg is already there, a new success is dropped. A
	 * new failure replaces any old failure but leaves an old success in place. If several entries
	 * share a name, only the last success and the last failure found are remembered.
	 */
	private void updateDownloadedListItem(DownloadItem newDownloadItem) {
		String newFileName = newDownloadItem.mMediaItem.mFileName;

		if (mDownloadedList.size() == 0) {
			mDownloadedList.add(newDownloadItem);
		} else {
			DownloadItem downloadItemSucc = null;
			DownloadItem downloadItemFail = null;

			for (int i = 0; i < mDownloadedList.size(); i++) {
				DownloadItem oldDownloadItem = mDownloadedList.get(i);
				String oldFileName = oldDownloadItem.mMediaItem.mFileName;

				if (oldFileName.equals(newFileName)) {
					if (oldDownloadItem.mDownCode == 0) {
						downloadItemSucc = oldDownloadItem;
					} else {
						downloadItemFail = oldDownloadItem;
					}
				}
			}

			if (newDownloadItem.mDownCode == 0) {
				if (downloadItemFail != null) {
					mDownloadedList.remove(downloadItemFail);
				}

				if (downloadItemSucc == null) {
					mDownloadedList.add(newDownloadItem);
				}
			} else {
				if (downloadItemFail != null) {
					mDownloadedList.remove(downloadItemFail);
				}

				mDownloadedList.add(newDownloadItem);
			}
		}
	}

	private void startNewResumeDownloadTask() {
		if (mTaskPause || mDownloadTaskRunning)
			return;

		// An empty queue just leaves the flag false, so nothing runs until another start is
		// requested.
		if (mDownloadingList.size() > 0) {
			mCurrentDownloadItem = mDownloadingList.get(0);
			DownloadItem fItem = mCurrentDownloadItem;

			mResumeTask = new MyResumeDowdloadTask(this);

			// Task callbacks are posted to the main thread and run after this method returns, so
			// the progress reset and the running flag below are in place before any callback reads
			// them.
			mResumeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					fItem);

			mCurrentDownloadItem.mProgress = 0;
			mDownloadTaskRunning = true;
		} else {
			mDownloadTaskRunning = false;
		}
	}

	private class MyResumeDowdloadTask extends ResumeDownloadTask {
		public MyResumeDowdloadTask(Context context) {
			super(context);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// mDownCode is stored before finishOneFileDownload, because updateDownloadedListItem
			// reads it to merge the entry.
			mCurrentDownloadItem.mDone = true;
			mCurrentDownloadItem.mDownCode = result;
			finishOneFileDownload(result == DownloadItem.kDownCodeOK);
			// The item is already in the finished list, but the list holds the same object, so the
			// saved name is still seen there; video playback reads it.
			mCurrentDownloadItem.mSavedFileName = mSavedFileName;

			mDownloadTaskRunning = false;
			// Chains the queue: each finished download starts the next head, if there is one.
			startNewResumeDownloadTask();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			// Only updates of exactly five values are used: index 0 is the percent, index 3 the
			// bytes loaded and index 4 the total bytes.
			switch (values.length) {
				case 5: {
					long progress = values[0];

					mCurrentDownloadItem.mProgress = (int) progress;
					// Once the percent reaches 100 the byte counts and views are no longer
					// updated.
					if (mCurrentDownloadItem.mProgress == 100) {
						break;
					}

					mCurrentDownloadItem.mProgress = (int) progress;

					long totalByte = values[4];
					long sendByte = values[3];

					mCurrentDownloadItem.mByteLength = totalByte;
					mCurrentDownloadItem.mByteLoaded = sendByte;

					if (mCurrentProgressBar != null) {
						// Rows are recycled, so the bar's position tag is checked to make sure it
						// still shows row 0 before it is drawn.
						int pos = (Integer) mCurrentProgressBar.getTag();

						if (pos == 0) {
							mCurrentProgressBar
									.setProgress(mCurrentDownloadItem.mProgress);
							mCurrentProgressTv
									.setText(mCurrentDownloadItem
											.getDownloadProgressText());
						}
					}

					break;
				}
				default:
					Log.e(TAG, "onProgressUpdate never!!");
					break;
			}

			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			mCurrentDownloadItem.mDone = true;
			mDownloadTaskRunning = false;
			// On pause the item stays at the head of the queue with code 8, so the next start
			// downloads it again. Otherwise the user cancelled row 0: it moves to the finished
			// list with code 4 and the next item starts.
			if (mTaskPause) {
				mCurrentDownloadItem.mDownCode = 8;
			} else {
				mCurrentDownloadItem.mDownCode = 4;
				finishOneFileDownload(true);
				startNewResumeDownloadTask();
			}
		}

	}

	/**
	 * One adapter serves both tabs; setDataSource swaps the list and the row behaviour when the
	 * tab changes.
	 */
	private class DownloadAdapter extends BaseAdapter {

		ArrayList<DownloadItem> mList;
		boolean mIsDownloadingList;

		public DownloadAdapter(ArrayList<DownloadItem> list,
				boolean isDownloadingList) {
			mList = list;
			mIsDownloadingList = isDownloadingList;
		}

		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			TextView fileName;
			TextView downloadProgress;

			if (convertView != null) {
				view = convertView;
				fileName = (TextView) view.findViewById(R.id.downloadTvTitle);
				downloadProgress = (TextView) view
						.findViewById(R.id.downloadTvSubTitle);
			} else {
				view = mInflater
						.inflate(R.layout.download_item, parent, false);
				fileName = (TextView) view.findViewById(R.id.downloadTvTitle);
				downloadProgress = (TextView) view
						.findViewById(R.id.downloadTvSubTitle);
				// The font is set only on newly inflated rows; recycled rows keep the one already
				// set.
				fileName.setTypeface(Typeface.DEFAULT);
				downloadProgress.setTypeface(Typeface.DEFAULT);
			}

			ImageView downloadImg = (ImageView) view
					.findViewById(R.id.downloadImgView);
			ThumbnailView loadingView = (ThumbnailView) view
					.findViewById(R.id.downloadThumbnailImg);
			ProgressBar progressBar = (ProgressBar) view
					.findViewById(R.id.downloadProgressBar);

			DownloadItem item = mList.get(position);
			if (loadingView != null) {
				mHttpSource.addNewLoadingView(loadingView, item.mMediaItem);
			}

			fileName.setText(item.mMediaItem.getFileName());

			// The position tag tells mViewOnClickListener which entry to act on; the boolean tag
			// below tells it which list.
			downloadImg.setTag(position);

			if (mIsDownloadingList) {
				downloadImg.setVisibility(View.VISIBLE);
				downloadImg.setTag(R.id.tag_key_code_downloading,true);

				downloadImg.setOnClickListener(mViewOnClickListener);
			} else {
				downloadImg.setVisibility(View.INVISIBLE);
			}

			// Finished rows show a full bar and the result message; failed rows also get the
			// button, here meaning remove from the finished list.
			if (!mIsDownloadingList) {
				/*
				 * 完成界面
				 */
				progressBar.setProgress(100);
				String subTitleMsg = DownloadItem.getDownCodeMsg(
						DownloadActivity.this, item);

				if (item.mDownCode != 0) {
					downloadImg.setVisibility(View.VISIBLE);
					downloadImg.setTag(R.id.tag_key_code_downloading,false);
					downloadImg.setOnClickListener(mViewOnClickListener);
				}

				downloadProgress.setText(subTitleMsg);

				// Any finished row clears the row-0 progress views, so updates stop writing to
				// views that now show another list.
				mCurrentProgressBar = null;
				mCurrentProgressTv = null;
			} else {
				/*
				 * 下载界面
				 */
				progressBar.setTag(position);

				// Row 0 reflects mCurrentDownloadItem, the item being downloaded, and records its
				// views so onProgressUpdate can update them in place.
				if (position == 0) {
					/* 最先下载的 */
					progressBar.setProgress(mCurrentDownloadItem.mProgress);
					downloadProgress.setText(mCurrentDownloadItem
							.getDownloadProgressText());

					mCurrentProgressBar = progressBar;
					mCurrentProgressTv = downloadProgress;
				} else {
					progressBar.setProgress(0);
					downloadProgress.setText(item.getDownloadProgressText());
				}
			}

			// Type 2 rows get the video indicator and the resolution and duration text, taken from
			// the cached media info when it is present.
			if (item.mMediaItem.getType() == 2) {
				loadingView.setVideoIndicator(mVideoIcon);
				if (item.mMediaItem.mInfo == null) {
					CameraMediaInfo info = CacheMediaInfo
							.getCameraMediaInfo(item.mMediaItem);
					item.mMediaItem.mInfo = info;
				}

				if (item.mMediaItem.mInfo != null) {

					loadingView.setVideoSizeAndLength(
							item.mMediaItem.mInfo.resolutionText(),
							item.mMediaItem.mInfo.durationText());
				} else {
					// Until the info arrives the text is left empty; the load callback calls
					// notifyDataSetChanged so the row is drawn again with the values.
					loadingView.setVideoSizeAndLength(null, null);

					CacheMediaInfo
							.loadCameraMediaInfoMap(
									item.mMediaItem,
									new CacheMediaInfo.MediaInfoListener() {
										@Override
										public void OnLoad() {
											notifyDataSetChanged();
										}
									});
				}
			} else {
				loadingView.setVideoSizeAndLength(null, null);
				loadingView.setVideoIndicator(null);
			}

			mHttpSource.loadBitmapToView(item.mMediaItem, loadingView, true);


			// Only finished rows open a viewer on click; downloading rows remove any listener left
			// on a recycled view.
			if (mIsDownloadingList) {
				view.setOnClickListener(null);
			} else {
				view.setTag(position);
				view.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						startDetailImageActivity((Integer)v.getTag());
					}
				});
			}

			return view;
		}

		public void setDataSource(ArrayList<DownloadItem> list,
								  boolean isDownloadingList) {
			mList = list;
			notifyDataSetChanged();

			mIsDownloadingList = isDownloadingList;
			if (!mIsDownloadingList) {
				mCurrentProgressBar = null;
				mCurrentProgressTv = null;
			}
		}

		/**
		 * For a downloading row, a queued entry (position above 0) moves straight to the finished
		 * list with code 4 without the name merge, while row 0 cancels the running task and
		 * onCancelled moves it. For a finished row, the entry is removed.
		 */
		private OnClickListener mViewOnClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				int pos = (Integer) v.getTag();
				boolean downloading = (Boolean) v.getTag(R.id.tag_key_code_downloading);
				if(downloading) {
					if(pos > 0 && pos < mDownloadingList.size()) {
						DownloadItem item = mDownloadingList.remove(pos);
						item.mDownCode = 4;
						mDownloadedList.add(item);
						notifyDataSetChanged();
					} else if(pos == 0) {
						mResumeTask.cancel(true);
					}
				} else {
					if(pos >= 0 && pos < mDownloadedList.size()) {
						mDownloadedList.remove(pos);
						notifyDataSetChanged();
					}
				}

			}
		};

	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// The bar uses tabs only, so list navigation is never handled here.
		return false;
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		// Tabs are told apart by the string tags set in setupUI.
		if (tab.getTag().toString().equalsIgnoreCase(TAB_TAG_DOWN)) {
			mAdapter.setDataSource(mDownloadingList, true);
			mLastTab = TAB_TAG_DOWN;

		} else if (tab.getTag().toString().equalsIgnoreCase(TAB_TAG_FINISH)) {
			mAdapter.setDataSource(mDownloadedList, false);
			mLastTab = TAB_TAG_FINISH;
		}

		refreshNoDownloadTaskInfo();
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
	}

	private void refreshNoDownloadTaskInfo() {
		// Starts at 1 so the empty text stays hidden if mLastTab matches neither tag.
		int num = 1;

		if (mLastTab.equals(TAB_TAG_DOWN)) {
			num = mDownloadingList.size();
		} else if (mLastTab.equals(TAB_TAG_FINISH)) {
			num = mDownloadedList.size();
		}

		if (num == 0) {
			mTvNodownloadTask.setVisibility(View.VISIBLE);
		} else {
			mTvNodownloadTask.setVisibility(View.INVISIBLE);
		}
	}

	private void showPauseDownloadDialog() {
		AlertDialog dialog = new AlertDialog.Builder(
				DownloadActivity.this,
				R.style.AlertDialogCustom)
				.setMessage(R.string.dialog_msg_pause_downlaod)
				.setPositiveButton(getString(R.string.dialog_confirm_pause),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Set before cancelling so onCancelled treats this as a pause and
								// keeps the item queued. The dialog only opens while a task runs,
								// so mResumeTask is set.
								mTaskPause = true;
								mResumeTask.cancel(true);
								DownloadActivity.this.finish();
							}
						})
				.setNegativeButton(getString(R.string.dialog_confirm_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}).create();
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the HTTP client made in onCreate.
		if(mHttpSource != null)
			mHttpSource.destroy();
	}

	/**
	 * Uses reflection to swap the static Typeface.DEFAULT and MONOSPACE for the bundled Helvetica
	 * font for the whole process. Any failure is printed and ignored, leaving the system fonts in
	 * place.
	 */
	private void setDefaultFont() {
		try {
			final Typeface typeface = Typeface.createFromAsset(getAssets(),
					"fonts/Helvetica.ttf");

			final Field DEFAULT = Typeface.class.getDeclaredField("DEFAULT");
			DEFAULT.setAccessible(true);
			DEFAULT.set(null, typeface);

			final Field MONOSPACE = Typeface.class
					.getDeclaredField("MONOSPACE");
			MONOSPACE.setAccessible(true);
			MONOSPACE.set(null, typeface);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void finish() {
		// AppActiveUtils is told before the activity actually finishes.
		AppActiveUtils.finish(TAG);
		super.finish();

	}

	@Override
	public void onBackPressed() {
		// While a download runs, back asks whether to pause instead of leaving.
		if (!mDownloadTaskRunning) {
			AppActiveUtils.onBackKeyPress(TAG);
			super.onBackPressed();
		} else {
			showPauseDownloadDialog();
		}

	}

	private void startDetailImageActivity(int pos) {

		// Only finished entries that succeeded (code 0) open a viewer; other entries ignore the
		// click.
		DownloadItem downItem = mDownloadedList.get(pos);
		if(downItem != null && downItem.mDone && downItem.mDownCode == 0) {
			String uri = ServerUriUtil.buildDCIMRequest(
					CameraController.EAGLE_SERVER_ADDR, 0,
					downItem.mMediaItem.getFolderName(),
					downItem.mMediaItem.getFileName(), false);
			// Images open in the detail viewer at this entry's position in the local image list
			// prepared by MainStatus. Videos play from the local file built from the folder and
			// saved file name.
			if (!downItem.mMediaItem.isVideo) {
				MainStatus mainStatus = MainStatus.getSharedMainStatus();
				mainStatus.prepareLocalImageListByPos(pos);
				final Intent action = new Intent(this, DetailedImageActivity2.class);
				action.putExtra("from", "local");
				action.putExtra("position", MainStatus.getSharedMainStatus().getLocalImageListPos());
				action.setData(Uri.parse(uri));
				AppActiveUtils.startActivity(this, action);
			} else {
				String filePath = FileUtils.buildAbsolutePath(
						downItem.mMediaItem.getFolderName(),
						downItem.mSavedFileName, true);
				Intent intent = new Intent(DownloadActivity.this,
						MoviePlayerActivity.class);
				intent.setDataAndType(Uri.parse(filePath),
						downItem.mMediaItem.getMime());
				AppActiveUtils.startActivity(this, intent);
			}
		}
	}
	
	/**
     * 屏幕旋转
     * @param newConfig
     */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Fullscreen is applied again on rotation, as in onCreate.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onConfigurationChanged(newConfig);
	}
}
