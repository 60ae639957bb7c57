/*
 * Shows camera gallery images full screen in one of three modes chosen in onCreate: a single image
 * from the intent's data URL when no "position" extra is given, a pager over locally downloaded
 * items, or a pager over a remote media list. Each page is a DetailedImageFragment given an image
 * URL built from the address and slot, a thumbnail from the shared BitmapCache, and a delete
 * listener. In remote mode, building the last page asks HttpSource for more items. Its callbacks
 * then append items and refresh the pager, or store loaded thumbnails in the cache. Deleting a
 * page removes it from the adapter's list and moves back one page, or finishes the activity once
 * the list is empty.
 */
package com.nordevik.eagle.gallery;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.nordevik.eagle.MainStatus;
import com.nordevik.eagle.R;
import com.nordevik.eaglecontroller.CameraMediaItem;
import com.nordevik.utils.FileUtils;
import com.iv.ant.AntAgent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class DetailedImageActivity2 extends FragmentActivity  
implements HttpSource.Delegate {
	
	private static final String TAG = "DetailedImageActivity2";

	/**
	 * Created only in pager mode, so it stays null for a single image; onDestroy checks for that.
	 */
	private HttpSource mHttpSource;
	
	private ViewPager mViewPager;
	
	/**
	 * At most one of the two adapters is set, chosen by the "from" extra; the delete listener acts
	 * on whichever is non-null, and neither is set in single-image mode.
	 */
	private ImagePagerAdapter mAdapter;
	private LocalImagePagerAdapter mLocalAdapter;
	
	/**
	 * Thumbnails keyed by file name; getItem reads with the same key that onMediaItemBitmapLoaded
	 * writes.
	 */
	BitmapCache mThumbCache;
	
	@Override
	protected void onPause() {
		super.onPause();
		
		AntAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		AntAgent.onResume(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Window format and flags are set before super.onCreate and before any content exists.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		updateSystemWindowStatus();
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		mAddr = intent.getStringExtra("ip");
		mSlot = intent.getIntExtra("slot", 0);
		
		// The default -1 selects single-image mode.
		int index = intent.getIntExtra("position", -1);

		// requestWindowFeature must run before content is added; both branches below add content
		// only after this call.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		getActionBar().setDisplayShowHomeEnabled(false);
		
		if (index == -1) {
			// no position given: show the single image from the intent data
			String stringUrl = intent.getDataString();

			// finish() only schedules closing, so the return at the end of this branch is what
			// stops further setup.
			if (stringUrl == null) {
				finish();
			}
			else {
				URL url;
				try {
					url = new URL(stringUrl);
				} catch (MalformedURLException e) {
					finish();
					return;
				}
				
				DetailedImageFragment f =  new DetailedImageFragment();
				f.setUrl(url);
				
				
				String from = intent.getStringExtra("from");
				
				if (from != null && from.equals("local")) {
					String localName = intent.getStringExtra("localfile");
					f.setLocalFile(true);
					f.setLocalFileName(localName);
					mThumbCache = BitmapCache.getBitmapCache(this);
					// The cache key is taken from the URL by FileUtils.fileNameFromUrl.
					f.setThumbnailBitmap(mThumbCache.getBitmapFromMemCache(FileUtils.fileNameFromUrl(stringUrl)));
				}
				else
					f.setLocalFile(false);
				
				f.setSingleImageReview(true);
				// Deleting the only image closes the viewer instead of paging.
				f.setOnFileDeletedListener(mOnFileDeteledFinish);
				
	            // A fragment restored by the support manager has lost its URL, so it is replaced.
	            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	            ft.replace(android.R.id.content, f, TAG);
	            ft.commit();
			}
			
			return;
		}
		
		mThumbCache = BitmapCache.getBitmapCache(this);
		
		mHttpSource = new HttpSource(mAddr, mSlot);
		mHttpSource.setMediaItemListDelegate(this);
		mHttpSource.setBitmapCache(mThumbCache);
		mHttpSource.setDecodeQueueSizeHint(45);
		
		setContentView(R.layout.gallery_activity2);
		mViewPager = (ViewPager)findViewById(R.id.pager);

		String from = intent.getStringExtra("from");	
		
		if (from != null && from.equals("local")) {
			ArrayList<DownloadItem> localList = MainStatus.getSharedMainStatus().getLocalImageList();
			mLocalAdapter = new LocalImagePagerAdapter(localList,getSupportFragmentManager());
			mViewPager.setAdapter(mLocalAdapter);
		}
		else {
			String strMediaType = intent.getStringExtra("mediaType");

			// "raw" is matched case-insensitively and selects media list 4; any other value or no
			// extra selects list 0.
			if (strMediaType != null && strMediaType.equalsIgnoreCase("raw"))
				mAdapter = new ImagePagerAdapter(MediaList.getMediaList(4),
					getSupportFragmentManager());
			else
				mAdapter = new ImagePagerAdapter(MediaList.getMediaList(0), 
						getSupportFragmentManager());
			mViewPager.setAdapter(mAdapter);
		}

		mViewPager.setCurrentItem(index);
	}
	
	private void updateSystemWindowStatus() {
		// fullscreen in landscape, status bar shown otherwise
		if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
		 	getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			getWindow().setFlags (WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	private String mAddr;
	private int mSlot;
	
	/**
	 * Pages remote camera items; FragmentStatePagerAdapter calls getItem only for pages it needs
	 * to build.
	 */
	class ImagePagerAdapter extends FragmentStatePagerAdapter {
		
		ArrayList<CameraMediaItem> mImageList;
		
		public ImagePagerAdapter(ArrayList<CameraMediaItem> list, FragmentManager fm) {
			super(fm);
			mImageList = list;
		}

		@Override
		public Fragment getItem(int position) {
			
			DetailedImageFragment f =  new DetailedImageFragment();
			
			CameraMediaItem item = mImageList.get(position);

			URL url = null;
			f.setThumbnailBitmap(mThumbCache.getBitmapFromMemCache(item.getFileName()));
			try {
				// On a malformed URL, url stays null and the fragment receives null.
				url = new URL(ServerUriUtil.buildDCIMRequest(mAddr, mSlot, item
						.getFolderName(), item.getFileName(), false));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			f.setUrl(url);
			f.setSingleImageReview(false);
			f.setOnFileDeletedListener(mOnFileDeteled);
			
			// last page reached: request the next batch of items
			if (position == getCount() -1) {
				Log.w(TAG, "try to load");
				// Passes the folder, the current count, 10 and 1; results arrive in
				// onMediaItemListLoaded. This page can be built more than once, so the same
				// request may repeat; appendData drops items already present.
				mHttpSource.loadFileListAsync(item.getFolderName(),getCount(),10,1);
			}
				
			return f;
		}

		@Override
		public int getCount() {
			return mImageList.size();
		}
		
		/**
		 * Adds only items of type 1 that contains() does not find in the list, and starts a bitmap
		 * load for each one. The bitmap comes back through onMediaItemBitmapLoaded. The caller
		 * must call notifyDataSetChanged afterwards.
		 */
		public void appendData(ArrayList<CameraMediaItem> list) {
			for (CameraMediaItem item : list) {
				Log.w(TAG, "+ "+item.getFileName());
				
				if (item.getType() == 1 && !mImageList.contains(item)) {
					mHttpSource.loadBitmap(item, true);
					mImageList.add(item);
				}
			}
		}
		
		public void removeData(int position) {
			mImageList.remove(position);
		}
	}
	
	/**
	 * Local pages always carry the saved file name, but the URL is still built from the camera
	 * address, slot and folder.
	 */
	class LocalImagePagerAdapter extends FragmentStatePagerAdapter {
		
		ArrayList<DownloadItem> mImageList;
		
		public LocalImagePagerAdapter(ArrayList<DownloadItem> list, FragmentManager fm) {
			super(fm);
			mImageList = list;
		}

		@Override
		public Fragment getItem(int position) {
			
			DetailedImageFragment f =  new DetailedImageFragment();
			
			DownloadItem dItem = mImageList.get(position);
			CameraMediaItem item = dItem.mMediaItem;
			
			URL url = null;
			f.setLocalFile(true);
			f.setLocalFileName(dItem.mSavedFileName);
			
			f.setThumbnailBitmap(mThumbCache.getBitmapFromMemCache(item.getFileName()));

			try {
				url = new URL(ServerUriUtil.buildDCIMRequest(mAddr, mSlot, item
						.getFolderName(), item.getFileName(), false));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			f.setUrl(url);
			f.setSingleImageReview(false);
			f.setOnFileDeletedListener(mOnFileDeteled);
			
			return f;
		}

		@Override
		public int getCount() {
			return mImageList.size();
		}
		
		/**
		 * Returns the removed item so the delete listener can also drop it from MainStatus.
		 */
		public DownloadItem removeData(int position) {
			return mImageList.remove(position);
		}
	}

	private DetailedImageFragment.OnFileDeletedListener mOnFileDeteled = new DetailedImageFragment.OnFileDeletedListener() {
		
		@Override
		public void onFileDeleted() {
			int oldposition;
			
			oldposition = mViewPager.getCurrentItem();
			
			if (mAdapter != null) {
				mAdapter.removeData(oldposition);
				
				if (mAdapter.getCount() == 0) {
					// finish now
					finish();
					return;
				}
				
				// The adapter does not override getItemPosition, so notifyDataSetChanged alone
				// keeps the existing fragments. Setting the adapter again rebuilds the pages from
				// the shortened list.
				mAdapter.notifyDataSetChanged();
				
				mViewPager.setAdapter(mAdapter);
			}
			else if (mLocalAdapter != null) {
				DownloadItem dItem = mLocalAdapter.removeData(oldposition);
				
				if (dItem != null) {
					MainStatus status = MainStatus.getSharedMainStatus();
					
					status.removeDownloadedItem(dItem);
				}
				
				if (mLocalAdapter.getCount() == 0) {
					finish();
					return;
				}
				
				mLocalAdapter.notifyDataSetChanged();
				
				mViewPager.setAdapter(mLocalAdapter);
			}

			// Example: deleting page 3 shows page 2; deleting page 0 stays on 0, which now holds
			// the former page 1.
			int position = oldposition - 1;
			if (position < 0)
				position = 0;
			
			mViewPager.setCurrentItem(position);
		}
	};
	
	private DetailedImageFragment.OnFileDeletedListener mOnFileDeteledFinish = new DetailedImageFragment.OnFileDeletedListener() {
		
		@Override
		public void onFileDeleted() {
			finish();
		}
	};

	/**
	 * Only remote mode starts list loads, so mAdapter is the one set when this runs.
	 */
	@Override
	public void onMediaItemListLoaded(ArrayList<CameraMediaItem> items) {
		mAdapter.appendData(items);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onFolderListLoaded(ArrayList<MediaFolder> items) {
	}

	@Override
	public void onMediaItemBitmapLoaded(CameraMediaItem item, Bitmap bitmap) {
		mThumbCache.addBitmapToCache(item.getFileName(), bitmap);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (mHttpSource != null)
			mHttpSource.destroy();
	}
	
	/**
	 * doBack returns true when it consumed the back press; false lets the activity handle it as
	 * usual.
	 */
	public interface OnBackPressedListener {
		public boolean doBack();
	}
	
	private OnBackPressedListener mBackPressListener;
	
	@Override
	public void onBackPressed() {
		if (mBackPressListener != null) {
			if (!mBackPressListener.doBack()) {
				super.onBackPressed();
			}
		}
		else {
			super.onBackPressed();
		}
	}
	
	public void setBackPressListener(OnBackPressedListener listener) {
		mBackPressListener = listener;
	}
	
	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		updateSystemWindowStatus();
		super.onConfigurationChanged(newConfig);
	}
}
