/*
 * Turns ThumbnailItem paths into bitmaps off the UI thread and hands them back on the main thread
 * through OnNativeImageLoadListener. loadBitmap first looks in the cache chosen by
 * setLoadThumbnail: NativeBitmapCache for thumbnails, DetailImageDiskCache otherwise. A hit is
 * reported at once on the caller's thread, and a miss joins a bounded queue. The constructor
 * starts one worker thread, which takes the oldest queued item, tries the cache, decodes the file
 * as video or image at the configured size, stores the result and posts it to the main handler.
 * destroyQueue stops the worker and clears both the queue and the bitmap cache.
 */
package com.nordevik.eagle.gallery.local;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nordevik.eagle.gallery.DetailImageDiskCache;
import com.nordevik.utils.DisplayUtils;
import com.nordevik.utils.FileUtils;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Decodes thumbnail and detail bitmaps on a background worker thread.
 */

public class NativeImageLoader {
    /**
     * Default decode size of 256 by 256 pixels, used until setDecodeBitmapMeasure changes it.
     */
    private static final int DECODE_BITMAP_STANDARD_HEIGHT = 256;
    private static final int DECODE_BITMAP_STANDARD_WIDTH = 256;
    private static final String TAG = "NativeImageLoader";

    private Context mContext;
    private Handler mMainHandler;
    private OnNativeImageLoadListener mImageLoadListener;
    private Thread mWorker;

    /**
     * The worker loop runs while this is true; destroyQueue sets it false.
     */
    private boolean mLoading;
    /**
     * Chooses the cache for lookups and stores: true uses mBitmapCache, false uses
     * mDetailImgCache. The worker reads it for each item, so a change applies from the next item
     * it decodes.
     */
    private boolean mLoadThumbnail;

    private NativeBitmapCache mBitmapCache;
    private DetailImageDiskCache mDetailImgCache;
    /**
     * Pending requests, oldest first; also the lock and the wait/notify monitor shared by callers
     * and the worker.
     */
    private LinkedList<ThumbnailItem> mLoadQueue;

    private int mImgWidth;
    private int mImgHeight;

    /**
     * Queue bound, 10 by default; see addLoadReq for how it trims.
     */
    private AtomicInteger mQueueSize;

    public NativeImageLoader(Context context) {
        // Main-looper handler, so listener callbacks from the worker run on the UI thread.
        mMainHandler = new Handler(Looper.getMainLooper());
        NativeImageLoader.this.mContext = context;
        mLoading = true;
        mBitmapCache = NativeBitmapCache.getBitmapCache();
        mDetailImgCache = DetailImageDiskCache.getDetailImageDiskCache();
        // default will create 256x256
        mImgWidth = DECODE_BITMAP_STANDARD_WIDTH;
        mImgHeight = DECODE_BITMAP_STANDARD_HEIGHT;
        mQueueSize = new AtomicInteger(10);
        mLoadQueue = new LinkedList<ThumbnailItem>();
        mWorker = new Thread("NativeImageLoader") {
            @Override
            public void run() {
                super.run();
                // destroyQueue sets mLoading false and interrupts. The interrupt either ends wait
                // with an exception, which clears the flag and leaves mLoading to stop the loop,
                // or is seen here.
                while (!Thread.interrupted() && mLoading) {
                    ThumbnailItem item;
                    synchronized (mLoadQueue) {
                        if (mLoadQueue.isEmpty()) {
                            try {
                                // Sleeps until addLoadReq or clearLoadReq notifies. After
                                // clearLoadReq the queue can still be empty, so the peek below
                                // gives null and the loop simply goes round again.
                                mLoadQueue.wait();
                            } catch (InterruptedException e) {
                                Log.e(TAG, "loadQueue wait Exception");
                            }
                        }
                        // Peeks rather than polls, so the item stays queued while it decodes and
                        // the contains check in addLoadReq skips a repeat request for it.
                        item = mLoadQueue.peekFirst();
                    }
                    if (item != null) {
                        if (mLoadThumbnail) {
                            // mp4 files are decoded from the video and every other file as an
                            // image; the detail branch below makes the same split.
                            if (FileUtils.getFileMime(item.path).equals("video/mp4")) {
                                if (mBitmapCache == null) {
                                    item.bitmap =
                                            DisplayUtils.decodeBitmapForVideo(item.path,
                                                    mImgWidth, mImgHeight, true);
                                } else {
                                    item.bitmap = mBitmapCache.getFromCache(item.path);
                                    if (item.bitmap == null) {
                                        item.bitmap =
                                                DisplayUtils.decodeBitmapForVideo(item.path,
                                                        mImgWidth, mImgHeight, true);
                                    }
                                }
                            } else {
                                if (mBitmapCache == null) {
                                    item.bitmap =
                                            DisplayUtils.decodeBitmapForImg(item.path, mImgWidth,
                                                    mImgHeight);
                                } else {
                                    item.bitmap = mBitmapCache.getFromCache(item.path);
                                    if (item.bitmap == null) {
                                        item.bitmap =
                                                DisplayUtils.decodeBitmapForImg(item.path,
                                                        mImgWidth, mImgHeight);
                                    }
                                }
                            }
                            // A failed decode becomes a blank bitmap of the decode size, so the
                            // listener always gets a non-null bitmap; the blank one is cached too.
                            if (item.bitmap == null) {
                                item.bitmap =
                                        Bitmap.createBitmap(mImgWidth, mImgHeight,
                                                Bitmap.Config.ARGB_8888);
                            }
                            if (mBitmapCache != null) {
                                mBitmapCache.addToCache(item.path, item.bitmap);
                            }
                        } else {
                            if (FileUtils.getFileMime(item.path).equals("video/mp4")) {
                                if (mDetailImgCache == null) {
                                    item.bitmap =
                                            DisplayUtils.decodeBitmapForVideo(item.path,
                                                    mImgWidth, mImgHeight, true);
                                } else {
                                    item.bitmap =
                                            mDetailImgCache.getBitmapFromDiskCache(item.path);
                                    if (item.bitmap == null) {
                                        item.bitmap =
                                                DisplayUtils.decodeBitmapForVideo(item.path,
                                                        mImgWidth, mImgHeight, true);
                                    }
                                }
                            } else {
                                if (mDetailImgCache == null) {
                                    item.bitmap =
                                            DisplayUtils.decodeBitmapForImg(item.path, mImgWidth,
                                                    mImgHeight);
                                } else {
                                    item.bitmap =
                                            mDetailImgCache.getBitmapFromDiskCache(item.path);
                                    if (item.bitmap == null) {
                                        item.bitmap =
                                                DisplayUtils.decodeBitmapForImg(item.path,
                                                        mImgWidth, mImgHeight);
                                    }
                                }
                            }
                            if (item.bitmap == null) {
                                item.bitmap =
                                        Bitmap.createBitmap(mImgWidth, mImgHeight,
                                                Bitmap.Config.ARGB_8888);
                            }
                            if (mDetailImgCache != null) {
                                mDetailImgCache.addBitmapDataToCache(item.path, item.bitmap);
                            }
                        }
                        // updateBitmap runs later on the main thread; the item's bitmap was set
                        // here on the worker.
                        mMainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                updateBitmap(item);
                            }
                        });
                        if (item != null) {
                            synchronized (mLoadQueue) {
                                // Dropped only after the post. If trimming in addLoadReq already
                                // removed it, this finds nothing.
                                mLoadQueue.remove(item);
                            }
                        }
                    }
                }
            }
        };
        mWorker.setPriority(Thread.NORM_PRIORITY);
        mWorker.start();
    }

    private void updateBitmap(ThumbnailItem item) {
        // With no listener the result is not reported and load is left unchanged.
        if (mImageLoadListener != null) {
            item.load = true;
            mImageLoadListener.onLoadFinish(item);
        }
    }

    private void addLoadReq(ThumbnailItem item) {
        // The lookup runs on the caller's thread, and a hit is reported synchronously from here
        // without touching the queue.
        if (mLoadThumbnail) {
            item.bitmap = mBitmapCache.getFromCache(item.path);
        } else {
            item.bitmap = mDetailImgCache.getBitmapFromDiskCache(item.path);
        }
        if (item.bitmap != null) {
            updateBitmap(item);
        } else {
            synchronized (mLoadQueue) {
                // A request already in the queue, as judged by contains, is not added again.
                if (!mLoadQueue.contains(item)) {
                    // Drops the oldest requests first, which can include the one the worker is
                    // decoding. With the default bound of 10, a queue of 10 is kept and the new
                    // item makes 11; a queue of 11 loses its head first, so the size never exceeds
                    // the bound plus one.
                    while (mLoadQueue.size() > mQueueSize.get()) {
                        mLoadQueue.removeFirst();
                    }
                    mLoadQueue.addLast(item);
                    // Wakes the worker if it is waiting on an empty queue.
                    mLoadQueue.notify();
                }
            }
        }
    }

    public void setDecodeBitmapMeasure(int width, int height) {
        // Applies to decodes and blank fallbacks done after this call; the values are not checked.
        mImgWidth = width;
        mImgHeight = height;
    }

    public void clearLoadReq() {
        if (mLoadQueue != null) {
            synchronized (mLoadQueue) {
                mLoadQueue.clear();
                // Wakes a waiting worker so it can check mLoading again.
                mLoadQueue.notify();
            }
        }
    }

    public void destroyQueue() {
        // After this the worker is gone, so requests queued later are never decoded.
        mLoading = false;

        if (mWorker != null) {
            mWorker.interrupt();
            mWorker = null;
        }
        clearLoadReq();
        if (mBitmapCache != null) {
            mBitmapCache.clearCache();
        }
    }

    public void loadBitmap(ThumbnailItem item) {
        if (item == null) {
            // A null request is logged and ignored.
            Log.e(TAG, "parameter is invalid:" + (item == null ? "null" : item.toString()));
        } else {
            addLoadReq(item);
        }
    }

    public void setLoadQuenSize(int size) {
        // Zero or negative sizes are ignored, keeping the previous bound.
        if (size > 0) {
            mQueueSize.set(size);
        }
    }

    public void setLoadThumbnail(boolean use) {
        mLoadThumbnail = use;
    }

    public void setOnNativeImageLoadListener(OnNativeImageLoadListener listener) {
        mImageLoadListener = listener;
    }

    public static interface OnNativeImageLoadListener {
        public void onLoadFinish(ThumbnailItem item);
    }
}
