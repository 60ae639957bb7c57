/*
 * Fetches media file lists and decoded bitmaps from a camera's HTTP server and delivers them to
 * views and a delegate. File lists load on an AsyncTask that gathers the items of each folder
 * ServerUriUtil reports, sorts them, optionally keeps one page, and reports on the main thread.
 * Bitmap requests go into a bounded queue with one entry per file name, drained by a single
 * background thread started in the constructor. That thread skips cached files, downloads into a
 * reusable buffer, decodes, caches, and posts each bitmap to the constructing thread. There it
 * goes to a view still showing that file, then to the delegate.
 */
package com.nordevik.eagle.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.nordevik.eaglecontroller.CameraMediaItem;
import com.nordevik.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads media file lists and bitmaps from the camera over HTTP.
 */
public class HttpSource {
    private static final String TAG = "HttpSource";
    public static final int STATUS_FAIL = -1;
    public static final int STATUS_OK = 0;
    private static final boolean USE_SERIAL_EXECUTOR = false;
    /**
     * Initial size of the shared download buffer, 200 KiB; also the smallest growth step in
     * loadBitmapInternal while fewer bytes than that have been read.
     */
    private static final int DEFAULT_RECVBUF_SIZE = 200 * 1024;
    String mIp;
    int mSlot;
    String mBaseUri;
    /**
     * Views that may receive a bitmap requested by another view. Weak references keep them
     * collectable; cleared entries are dropped when a view is added.
     */
    Set<WeakReference<LoadingView>> mViewRecords = new HashSet<>(64);
    private Delegate mDelegate;
    private BitmapCache mBitmapCache;
    private Bitmap mLoadingBitmap;
    /**
     * Target bounds handed to the sample-size calculation for every decode; 256x256 until
     * setImageSize is called.
     */
    private int mImageWidth = 256;
    private int mImageHeight = 256;
    /**
     * Read under the queue lock on each insert but set without it, hence the AtomicInteger.
     */
    private AtomicInteger mQueueSize;
    /**
     * Bound to the Looper of the thread that runs the constructor; every bitmap result is
     * delivered on that thread.
     */
    private Handler mMainHandler;
    /**
     * True from loadFileListAsync until the task's onPostExecute runs.
     */
    private boolean mIsLoadingList;
    private LoadFileListTask mLoadFileListTask;
    private boolean mDownloadFullList = false;
    private boolean mWorkerRunning = true;
    /**
     * Pending bitmap requests, oldest first; also the lock and wait/notify monitor shared by the
     * worker and every caller that queues or clears. The head stays in the list while it is being
     * loaded.
     */
    private LinkedList<LoadBitmapRequest> mSourceQueue = new LinkedList<>();
    /**
     * Single consumer of mSourceQueue; created with the object but started only at the end of the
     * constructor, after mMainHandler exists.
     */
    private Thread mBitmapWorker = new Thread("bitmap_loader") {
        @Override
        public void run() {
            // Each pass checks both the stop flag set by destroy and the interrupt status.
            while (Thread.interrupted() == false && mWorkerRunning) {
                final LoadBitmapRequest request;
                synchronized (mSourceQueue) {
                    // A plain if, not a loop: after a wake-up with the queue still empty, for
                    // example after cleanBitmapRequest, peekFirst yields null and the loop simply
                    // goes round again.
                    if (mSourceQueue.isEmpty()) {
                        try {
                            mSourceQueue.wait();
                        }
                        catch (InterruptedException e) {
                            // destroy interrupts this thread; being interrupted while idle ends
                            // the worker.
                            return;
                        }
                    }
                    // Peeked, not removed: while this file loads, its request stays queued so
                    // addToSourceQueue turns away another request for the same file name.
                    request = mSourceQueue.peekFirst();
                }
                if (request != null) {
                    boolean inCache = false;
                    if (mBitmapCache != null) {
                        // Another request may have cached this file after this one was queued;
                        // then nothing is downloaded and no callback is posted.
                        Bitmap bmp = mBitmapCache.getBitmapFromMemCache(request.item.getFileName());
                        if (bmp != null) {
                            inCache = true;
                        }
                    }
                    if (inCache == false) {
                        // This worker is the only caller, so the shared mRecvBuf is never used by
                        // two downloads at once.
                        final Bitmap bitmap = loadBitmapInternal(request.getUri(), mImageWidth, mImageHeight);
                        if (bitmap != null) {
                            if (mBitmapCache != null) {
                                mBitmapCache.addBitmapToCache(request.item.getFileName(), bitmap);
                            }
                            // View and delegate updates belong on the handler's thread, so the
                            // result is posted rather than delivered here.
                            mMainHandler.post(new Runnable() {
                                public void run() {
                                    onNewThumbnailLoaded(request, bitmap);
                                }
                            });
                        }
                    }
                }
                if (request != null) {
                    synchronized (mSourceQueue) {
                        // Removal goes by equals, that is by file name; if trimming in
                        // addToSourceQueue already dropped this entry, nothing is removed.
                        mSourceQueue.remove(request);
                    }
                }
            }
        }
    };
    /**
     * Download buffer reused for every bitmap; loadBitmapInternal enlarges it for bigger files and
     * the larger size is kept.
     */
    private byte[] mRecvBuf = new byte[DEFAULT_RECVBUF_SIZE];

    /**
     * The constructor
     *
     * @param address ip address
     * @param slot    slot number used when building request paths
     */
    public HttpSource(String address, int slot) {
        mIp = address;
        mSlot = slot;
        mBaseUri = "http://" + address + "/";
        mMainHandler = new Handler();
        // Starting hint: with 10, the queue holds at most 11 requests, as traced in
        // addToSourceQueue.
        mQueueSize = new AtomicInteger(10);
        mIsLoadingList = false;
        mBitmapWorker.start();
    }

    public void setLoadingBitmap(Bitmap loadingBitmap) {
        mLoadingBitmap = loadingBitmap;
    }

    /**
     * Takes effect on the next insert; requests already queued beyond the new size are only
     * trimmed then.
     */
    public void setDecodeQueueSizeHint(int size) {
        mQueueSize.set(size);
    }

    /**
     * May be null; every cache lookup and store in this class is skipped then.
     */
    public void setBitmapCache(BitmapCache cache) {
        mBitmapCache = cache;
    }

    public void setImageSize(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
    }

    public void setMediaItemListDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public boolean isLoadingaList() {
        return mIsLoadingList;
    }

    /**
     * The token becomes the task's only argument; start and amount select a page of the sorted
     * result, and mediaType is passed on to the per-folder listing.
     */
    public void loadFileListAsync(String token, int start, int amount, int mediaType) {
        mLoadFileListTask = new LoadFileListTask(start, amount, mediaType);
        mIsLoadingList = true;
        // THREAD_POOL_EXECUTOR lets this run alongside other AsyncTasks instead of waiting behind
        // them on the serial default executor.
        mLoadFileListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token);
    }

    /**
     * cancel(true) interrupts the list task if it is running, the flag and the interrupt end the
     * worker loop, and the queue is emptied.
     */
    public void destroy() {
        if (mLoadFileListTask != null) {
            mLoadFileListTask.cancel(true);
            mLoadFileListTask = null;
        }
        mWorkerRunning = false;
        mBitmapWorker.interrupt();
        mBitmapWorker = null;
        cleanBitmapRequest();
    }

    /**
     * Runs on the handler's thread for each decoded bitmap. A view whose data id still equals the
     * request's file name gets the bitmap directly; if that view has since been rebound to another
     * file, the first registered view now showing this file gets it instead. Requests without a
     * view, or whose view was collected, update no view. The delegate, if set, is told in every
     * case.
     */
    public void onNewThumbnailLoaded(final LoadBitmapRequest request, final Bitmap bitmap) {
        if (request != null) {
            if (request.viewRef != null) {
                LoadingView imageView = request.viewRef.get();
                if (imageView != null) {
                    if (imageView.getDataId() != null &&
                            imageView.getDataId().equals(request.item.getFileName())) {
                        imageView.updateBitmap(bitmap, true);
                    }
                    else {
                        for (WeakReference<LoadingView> viewRef : mViewRecords) {
                            LoadingView selected = viewRef.get();
                            // A live registered view with no data id is only logged, and the scan
                            // continues.
                            if (selected != null && selected.getDataId() == null) {
                                Log.e(TAG, "httpsource addNewLoadingView used incorrectly!!!");
                                Log.e(TAG, "httpsource addNewLoadingView used incorrectly!!!");
                            }
                            else if (selected != null &&
                                    selected.getDataId().equals(request.item.getFileName())) {
                                selected.updateBitmap(bitmap, true);
                                // At most one registered view receives the bitmap.
                                break;
                            }
                        }
                    }
                }
            }
            if (mDelegate != null) {
                mDelegate.onMediaItemBitmapLoaded(request.item, bitmap);
            }
        }
    }

    /**
     * Binds the view to the item's file name and registers it as a fallback target for results
     * requested through other views. WeakReference does not override equals, so the set cannot
     * spot the same view twice by itself; the loop removes its old entry along with any cleared
     * ones.
     */
    public void addNewLoadingView(LoadingView view, CameraMediaItem item) {
        String dataid = item.getFileName();
        // A null file name is only logged; it is still stored as the view's data id.
        if (dataid == null) {
            Log.e(TAG, "item filename must not be null!!!");
        }
        view.setDataId(dataid);
        Iterator<WeakReference<LoadingView>> it = mViewRecords.iterator();
        while (it.hasNext()) {
            LoadingView old = it.next().get();
            if (old == null || old == view) {
                it.remove();
            }
        }
        mViewRecords.add(new WeakReference<LoadingView>(view));
    }

    /**
     * Shows the cached bitmap at once, or shows the placeholder with loaded false and queues a
     * download. The data id is set first in both cases, so a late result for an item this view
     * showed earlier no longer matches it.
     */
    public void loadBitmapToView(final CameraMediaItem item, LoadingView view, boolean thumb) {
        Bitmap bmp = null;
        if (mBitmapCache != null) {
            bmp = mBitmapCache.getBitmapFromMemCache(item.getFileName());
        }
        String dataid = item.getFileName();
        if (dataid == null) {
            Log.e(TAG, "item filename must not be null!!!");
        }
        view.setDataId(dataid);
        if (bmp != null) {
            view.updateBitmap(bmp, true);
            return;
        }
        view.updateBitmap(mLoadingBitmap, false);
        LoadBitmapRequest request = new LoadBitmapRequest(item, new WeakReference<>(view), thumb);
        // insert request into our queue
        addToSourceQueue(request);
    }

    /**
     * Prefetch without a view: the result only fills the cache and reaches the delegate.
     */
    public void loadBitmap(final CameraMediaItem item, boolean thumb) {
        Bitmap bmp = null;
        if (mBitmapCache != null) {
            bmp = mBitmapCache.getBitmapFromMemCache(item.getFileName());
        }
        if (bmp != null) {
            return;
        }
        LoadBitmapRequest request = new LoadBitmapRequest(item, null, thumb);
        // insert request into our queue
        addToSourceQueue(request);
    }

    private void dumpLoadBitmapReqQueue() {
        Log.d(TAG, "dumpLoadBitmapReqQueue");
        for (LoadBitmapRequest req : mSourceQueue) {
            Log.d(TAG, "  " + req.item.getFileName());
        }
    }

    /**
     * contains compares file names only, so a thumbnail and a full-size request for the same file
     * count as one and the later is dropped, whatever view it names. Oldest requests go first
     * while the queue is longer than the hint: with hint 10, a queue of 11 loses its head and
     * grows back to 11. The head may be the request the worker is loading; that download still
     * completes.
     */
    private void addToSourceQueue(LoadBitmapRequest request) {
        // insert request into our queue
        synchronized (mSourceQueue) {
            //If item is already in the queue, dont add it
            if (!mSourceQueue.contains(request)) {
                while (mSourceQueue.size() > mQueueSize.get()) {
                    mSourceQueue.removeFirst();
                }
                mSourceQueue.addLast(request);
                // A single notify suffices because the worker is the only thread that waits on
                // this queue.
                mSourceQueue.notify();
            }
        }
    }

    /**
     * Drops pending requests only; one the worker is already loading still finishes and is
     * delivered.
     */
    public void cleanBitmapRequest() {
        synchronized (mSourceQueue) {
            mSourceQueue.clear();
        }
    }

    /**
     * The interface that listens to the loading.
     */
    public interface Delegate {
        /**
         * Called from AsyncLoadFolder.onPostExecute on the main thread.
         */
        void onFolderListLoaded(ArrayList<MediaFolder> folders);

        /**
         * Called from LoadFileListTask.onPostExecute on the main thread with the sorted, possibly
         * paged list.
         */
        void onMediaItemListLoaded(ArrayList<CameraMediaItem> items);

        /**
         * Called on the handler's thread for every decoded bitmap, whether or not a view received
         * it.
         */
        void onMediaItemBitmapLoaded(CameraMediaItem item, Bitmap bitmap);
    }

    /* A queued bitmap load for one media item, identified by its file name.
     * viewRef optionally points to the view that should receive the bitmap.
     *
     * The cache is keyed by the item filename as well. */
    class LoadBitmapRequest {
        CameraMediaItem item;
        WeakReference<LoadingView> viewRef;
        boolean thumb;

        public LoadBitmapRequest(CameraMediaItem item, WeakReference<LoadingView> viewRef, boolean thumb) {
            this.item = item;
            this.viewRef = viewRef;
            this.thumb = thumb;
        }

        /**
         * Rebuilt on each call from the source's ip and slot plus the item's folder and file name.
         */
        public String getUri() {
            return ServerUriUtil.buildDCIMRequest(mIp,
                    mSlot,
                    this.item.getFolderName(),
                    this.item.getFileName(),
                    this.thumb);
        }

        @Override
        public boolean equals(Object other) {
            LoadBitmapRequest otherRequest = (LoadBitmapRequest) other;
            return otherRequest.item.getFileName().equals(this.item.getFileName());
        }
    }

    /**
     * Loads the item list for a token on a pool thread and reports it on the main thread, keeping
     * only the window from start to start + amount when either is nonzero.
     */
    class LoadFileListTask extends AsyncTask<String, Integer, ArrayList<CameraMediaItem>> {
        private int mStart;
        private int mAmount;
        private int mMediaType;

        /**
         * Defaults to no paging and to both images and videos.
         */
        public LoadFileListTask() {
            this(0, 0, MediaItem.MEDIA_TYPE_IMAGE | MediaItem.MEDIA_TYPE_VIDEO);
        }

        public LoadFileListTask(int start, int amount, int mediaTtype) {
            mStart = start;
            mAmount = amount;
            mMediaType = mediaTtype;
        }

        @Override
        protected ArrayList<CameraMediaItem> doInBackground(
                String... params) {
            // params[0] is the token passed to loadFileListAsync. The whole list is loaded; a
            // nonzero start or amount keeps that page of it, as loadMscFileListInternal does.
            ArrayList<CameraMediaItem> list = loadEagleFileListInternal(params[0], this, mMediaType);
            // Example: 25 items, start 20, amount 10 give subList(20, 25), five items; start 30
            // gives an empty list, as does any nonzero start with amount 0. The copy detaches the
            // page from the full list, since subList is only a view of it.
            if (mStart != 0 || mAmount != 0) {
                list = new ArrayList<>(list.subList(Math.min(mStart, list.size()), Math.min(mStart + mAmount, list.size())));
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<CameraMediaItem> result) {
            if (mDelegate != null) {
                mDelegate.onMediaItemListLoaded(result);
            }
            mIsLoadingList = false;
        }
    }

    /**
     * Passes whatever doInBackground returns to onFolderListLoaded on the main thread.
     */
    class AsyncLoadFolder extends AsyncTask<String, Integer, ArrayList<MediaFolder>> {

        @Override
        protected ArrayList<MediaFolder> doInBackground(String... params) {
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<MediaFolder> result) {
            if (mDelegate != null) {
                mDelegate.onFolderListLoaded(result);
            }
        }
    }

    /**
     * Implemented by views that show bitmaps from this source. The data id is the item file name
     * set by loadBitmapToView or addNewLoadingView, and a result is applied only while it still
     * matches; updateBitmap's flag is false for the placeholder and true for a real bitmap.
     */
    public interface LoadingView {
        String getDataId();

        void setDataId(String dataid);

        void updateBitmap(Bitmap bitmap, boolean loaded);

        boolean isLoaded();
    }

    /**
     * Reads the whole body into mRecvBuf, then decodes it scaled toward maxWidth by maxHeight.
     * Returns null for a non-200 status, a Content-Length of 0 or -1 (nothing is read), an I/O
     * error, or bytes that do not decode.
     */
    private Bitmap loadBitmapInternal(String uri, int maxWidth, int maxHeight) {
        Bitmap bitmap = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(uri);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(30000);
            conn.setConnectTimeout(5000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            int need = conn.getContentLength();
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            int offset = 0;
            int len;
            while (need > 0) {
                if (offset == mRecvBuf.length) {
                    Log.w(TAG, "use a larger recv buffer");
                    // Example: a full 200 KiB buffer with 150 KiB still due grows by min(150K,
                    // max(200K, 200K)) = 150K to exactly 350 KiB; past 200 KiB the step is the
                    // current size, so the buffer at most doubles.
                    int grow = Math.min(need, Math.max(offset, DEFAULT_RECVBUF_SIZE));
                    mRecvBuf = Arrays.copyOf(mRecvBuf, offset + grow);
                }
                // Never asks for more than the bytes still expected, so reading stops at the
                // Content-Length.
                len = bis.read(mRecvBuf, offset, Math.min(need, mRecvBuf.length - offset));
                if (len < 0) {
                    // On an early end of stream the bytes received so far are still decoded.
                    break;
                }
                need -= len;
                offset += len;
            }
            if (offset > 0) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPurgeable = true;
                // RGB_565 stores 2 bytes per pixel instead of 4 and keeps no alpha.
                opt.inPreferredConfig = Bitmap.Config.RGB_565;
                opt.inSampleSize = Utils.computeSampleSizeFromMemory(mRecvBuf,
                        0, offset, maxWidth, maxHeight);
                opt.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeByteArray(mRecvBuf, 0, offset, opt);
            }
            bis.close();
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return bitmap;
    }

    /**
     * Requests one listing from the camera CGI for the token and slot, with limit and start in the
     * query and one parameter group per type bit set in mediaType. Each trimmed response line
     * becomes an item, kept only when the low 8 bits of its type equal mediaType exactly, not
     * merely share a bit. A non-200 status or an error yields an empty list.
     */
    private ArrayList<CameraMediaItem> loadFileListInternal(String token, AsyncTask task,
                                                            int start, int amount,
                                                            int mediaType) {
        HttpURLConnection conn = null;
        ArrayList<CameraMediaItem> mediaList = new ArrayList<>();
        StringBuilder orgStr = new StringBuilder();
        // Example: mediaType 3 appends the image and video parameters but not the raw ones.
        if ((mediaType & MediaItem.MEDIA_TYPE_IMAGE) == MediaItem.MEDIA_TYPE_IMAGE) {
            ServerUriUtil.UriAppendImageParams(orgStr);
        }
        if ((mediaType & MediaItem.MEDIA_TYPE_VIDEO) == MediaItem.MEDIA_TYPE_VIDEO) {
            ServerUriUtil.UriAppendVideoParams(orgStr);
        }
        if ((mediaType & MediaItem.MEDIA_TYPE_RAW) == MediaItem.MEDIA_TYPE_RAW) {
            ServerUriUtil.UriAppendRawParams(orgStr);
        }
        try {
            String httpcgi = ServerUriUtil.buildHttpCgiPath(token, mSlot);
            URL url = new URL(ServerUriUtil.buildHttpCgi(this.mIp,
                    httpcgi + "?limit=" + amount + "&start=" + start) + orgStr.toString());
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(60000);
            conn.setConnectTimeout(5000);
            mediaList.clear();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    CameraMediaItem item = new CameraMediaItem(token, line.trim());
                    if ((item.getType() & 0xFF) == mediaType) {
                        mediaList.add(item);
                    }
                }
                reader.close();
            }
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return mediaList;
    }

    private ArrayList<CameraMediaItem> loadMscFileListInternal(String token, AsyncTask task,
                                                               int start, int amount,
                                                               int mediaType) {
        //First load whole list then select a subset of the list.
        ArrayList<CameraMediaItem> mediaList = loadFileListInternal(token, task, 0, 0, mediaType);
        Collections.sort(mediaList, new ImageGridFragment.MediaItemComparable());
        // Example: start 20, amount 10 keep sorted indices 20 to 29; start 5 with amount 0 keeps
        // nothing; both zero keep the whole list.
        if (start != 0 || amount != 0) {
            ArrayList<CameraMediaItem> subMediaList = new ArrayList<CameraMediaItem>();
            int istart = start;
            int iend = istart + amount;
            for (int i = 0; i < mediaList.size(); i++) {
                if (i >= istart && i < iend) {
                    subMediaList.add(mediaList.get(i));
                }
            }
            mediaList = subMediaList;
        }
        return mediaList;
    }

    /**
     * Concatenates the items of every folder loadEagleFolder returns, in folder order, then sorts
     * the combined list with MediaItemComparable. Reached from LoadFileListTask.doInBackground, so
     * this work runs on the task's pool thread.
     */
    private ArrayList<CameraMediaItem> loadEagleFileListInternal(String token, AsyncTask task,
                                                                 int mediaType) {
        ArrayList<String> selectedFolderList = ServerUriUtil.loadEagleFolder();
        ArrayList<CameraMediaItem> mediaList = new ArrayList<>();
        for (String oneFolder : selectedFolderList) {
            ArrayList<CameraMediaItem> subMediaList = ServerUriUtil.loadEagleFileList(oneFolder, mediaType);
            for (CameraMediaItem mediaItem : subMediaList) {
                mediaList.add(mediaItem);
            }
        }
        Collections.sort(mediaList, new ImageGridFragment.MediaItemComparable());
        return mediaList;
    }

    public void setDownloadFullList(boolean fullList) {
        mDownloadFullList = fullList;
    }
}
