/*
 * Keeps gallery images as JPEG bytes in a size-bounded DiskLruCache in a hidden directory on
 * external storage, keyed by the MD5 hex of a caller string such as a file path. One lazily
 * created instance owns the cache. Background AsyncTasks open and wipe it, while writes and reads
 * run on the calling thread under one lock. That lock guards both the cache reference and a
 * starting flag: a reader that finds the flag set waits up to one second for the open task's
 * notifyAll, then uses whatever cache is there. After a wipe the reference is null, so the next
 * call to the static accessor queues a fresh open, and writes made before it finishes are dropped.
 */
package com.nordevik.eagle.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;
import com.nordevik.utils.FileUtils;
import com.nordevik.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 圖片的磁碟快取類別
 *
 */
public final class DetailImageDiskCache{
    private static final String TAG = "DetailImageDiskCache";

    private static final boolean DEBUG = true;

    /**
     * Index of the value inside a disk cache entry
     */
    private static final int DISK_CACHE_INDEX = 0;

    // Default disk cache size 50MB
    private static final int DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 50;

    /**
     * Width and height bound handed to Utils, together with the entry file's descriptor, when
     * getBitmapFromDiskCache picks the decode sample size.
     */
    private static final int JPEG_MAX_SIZE = 1024;
    /**
     * Name of the cache subdirectory under the storage root
     */
    public static final String DISK_CACHE_SUBDIR = ".cache";

    private static final boolean USE_SERIAL_EXECUTOR = false;

    /**
     * Count of failed open attempts since the last success, shared by every init task. A
     * successful open resets it to 0. initDisk only queues a task while it is at most 3, so four
     * failures in a row stop all further retries.
     */
    private static int mInitFailCounter = 0;
    public interface IDetailImageDiskCacheHolder{
        public DetailImageDiskCache getDetailImageDiskCache();
    }

    /**
     * Disk cache
     */
    private DiskLruCache mDiskLruCache;

    /**
     * Monitor for mDiskLruCache and mDiskCacheStarting; the init task calls notifyAll on it and
     * readers wait on it.
     */
    private final Object mDiskCacheLock = new Object();

    /**
     * 磁碟快取啟動旗標
     */
    private boolean mDiskCacheStarting = true;

    private static DetailImageDiskCache sDetailImageCache = null;

    /**
     * 取得此類別的實體，這做法確保物件為單例的（Singleton）狀態。
     *
     * @return 此圖片磁碟快取物件的實體（Singleton）
     */
    public static DetailImageDiskCache getDetailImageDiskCache(){
        // Lazily created on the first call; later calls return the same instance from the static
        // field.
        if(sDetailImageCache == null){
            sDetailImageCache = new DetailImageDiskCache();
        }

        // 磁碟快取尚未建立時，非同步執行初始化
        if(sDetailImageCache.mDiskLruCache ==null){
            // Every call made while the cache is still null starts another init task. Those tasks
            // run one at a time on mDiskCacheLock, and a task that finds the cache open does nothing.
            sDetailImageCache.initDisk(null);
        }

        return sDetailImageCache;
    }

    public void initDisk(Context context){
        // With counter values 0 to 3 a new open is tried; at 4 or more this call does nothing and
        // the cache stays null.
        if(mInitFailCounter <=3){

            // Tasks on the thread-pool executor may start in parallel, but they run their work one
            // at a time under mDiskCacheLock. Any task that finds the cache already open returns
            // at once.
            new InitDiskCacheTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    }

    /**
     * Get the cache directory under the storage root.
     *
     * @param uniqueName  A unique directory name to append to the storage root
     * @return The cache dir, or null if external storage is not mounted
     */
    public static File getDiskCacheDir(String uniqueName) {
        // Only usable when external storage is mounted
        final String cachePath =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ?  FileUtils.getStorageRoot().getPath() + File.separator + uniqueName
                : null;
        // Null when external storage is not mounted; the init task counts that as a failed
        // attempt.
        if(cachePath != null){
            return new File(cachePath);
        }
        return null;
    }

    /**
     * 如果此快取有被更新的可能，在更新圖片同時最好一併清理本地端圖片快取，以避免圖片快取狀態不一致
     * 可以呼叫它來達到此目的
     */
    public void clearCache() {
        // Returns immediately; the wipe happens in the background under the lock.
        new ClearDiskCacheTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 初始化用於磁碟快取的清理的非同步工作
     */
    class ClearDiskCacheTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... params) {
            synchronized (mDiskCacheLock) {
                // Raised again so reads arriving after the wipe wait for the next open instead of
                // seeing a null cache straight away.
                mDiskCacheStarting = true;
                if (mDiskLruCache != null && !mDiskLruCache.isClosed()) {
                    try {
                        mDiskLruCache.delete();
                        if (DEBUG) Log.d(TAG, "Disk cache cleared");
                    } catch (IOException e) {
                        if (DEBUG) Log.e(TAG, "clearCache - " + e);
                    }
                }
                // Dropping the reference makes the next getDetailImageDiskCache call queue a new
                // open; until it finishes, addJpegDataToCache skips writes and getCacheFileName
                // returns null.
                mDiskLruCache = null;
                return null;
            }
        }
    }


    /**
     * 初始化用於磁碟快取的非同步工作
     */
    class InitDiskCacheTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG, "InitDiskCacheTask");
            synchronized (mDiskCacheLock) {
                    // A previous task already opened the cache.
                    if (mDiskLruCache != null) {
                        return null;
                    }
                    final File diskCacheDir = getDiskCacheDir(DISK_CACHE_SUBDIR);
                    if (diskCacheDir == null) {
                        Log.e(TAG, "getDiskCacheDir return null !");
                        mDiskLruCache = null;
                        mInitFailCounter++;
                    } else {
                        if (!diskCacheDir.exists()) {
                            diskCacheDir.mkdirs();
                        }

                        try {
                            // App version 1 and one value per entry, so each key maps to a single
                            // file at index DISK_CACHE_INDEX. Least recently used entries are
                            // evicted once the total passes 50 MB.
                            mDiskLruCache = DiskLruCache.open(diskCacheDir, 1, 1, DEFAULT_DISK_CACHE_SIZE);
                            mInitFailCounter = 0;
                        } catch (IOException e) {
                            Log.e(TAG, "DiskLruCache init fail");
                            e.printStackTrace();
                            mDiskLruCache = null;
                            mInitFailCounter++;
                        }
                    }
                    // Cleared after every attempt, success or failure, so readers stop waiting
                    // even when the cache stays null.
                    mDiskCacheStarting = false; // Finished initialization
                    mDiskCacheLock.notifyAll(); // Wake any waiting threads

            }
            Log.d(TAG, "InitDiskCacheTask Finish !");
            return null;
        }
    }

    public void addJpegCacheToDisk(String filePath){//source data from jpeg file

        Log.d(TAG, "DEBUG saveJpegCacheToDisk: data:" + filePath);

        // A null or empty path stores nothing.
        if(filePath == null || filePath.length()<1){
            return;
        }

        FileInputStream fileInputStream = null;

        ByteArrayOutputStream output = null;

        try {
            fileInputStream = new FileInputStream(new File(filePath));

            output = new ByteArrayOutputStream();
            // The whole file is copied into memory before it is handed on, using a fresh 10 MB
            // read buffer on each call.
            byte[] buffer = new byte[10*1024*1024];
            int n = 0;
            while (-1!=(n=fileInputStream.read(buffer))) {
                output.write(buffer, 0, n);
            }

            // The path string itself is the key. If an entry for the same path already exists,
            // addJpegDataToCache keeps the old bytes even when the file has changed.
            this.addJpegDataToCache(filePath, output.toByteArray(),output.toByteArray().length);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally{
            try {
                if(fileInputStream != null){
                    fileInputStream.close();
                }
                if(output != null ){
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 將指定的位圖物件連同鍵值一起放置到快取
     * @param key 指定物件的鍵
     * @param bitmap 指定的位圖物件
     */
    public void addBitmapDataToCache(String key, Bitmap bitmap) {

        Log.d(TAG, "DEBUG saveJpegCacheToDisk: data:" + bitmap);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if(bitmap != null){
            if (key != null && key.length() >= 1) {
                // Encodes at JPEG quality 50 into memory. A null bitmap or an empty key stores
                // nothing.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, output);

                addJpegDataToCache(key, output.toByteArray(),output.toByteArray().length);

                if( output != null ){
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Writes the first size bytes of input under the MD5 of key, but only when no entry exists
     * yet. size must not exceed input.length. Nothing is written while the cache is unopened.
     */
    public void addJpegDataToCache(String key, byte[] input, int size) {

        if (DEBUG) Log.d(TAG, "addJpegDataToCache urlPath:" + key);
        if (key == null) {
            return;
        }
        if (input == null) {
            return;
        }
        synchronized (mDiskCacheLock) {
            // Add to disk cache
            if (mDiskLruCache != null) {
                final String cacheKey = DetailImageDiskCache.hashKeyForDisk(key);
                OutputStream out = null;
                try {
                    DiskLruCache.Snapshot snapshot = mDiskLruCache.get(cacheKey);
                    if (snapshot == null) {
                        // edit returns null while another editor is open on the same key; in that
                        // case nothing is written.
                        final DiskLruCache.Editor editor = mDiskLruCache.edit(cacheKey);
                        if (editor != null) {
                            out = editor.newOutputStream(DISK_CACHE_INDEX);
                            out.write(input,0,size);
                            editor.commit();
                            out.close();
                        }

                    } else {
                        // On a hit the existing entry is kept. Its stream is only opened and
                        // closed, so replacing an image needs clearCache first.
                        snapshot.getInputStream(DISK_CACHE_INDEX).close();
                    }
                } catch (final IOException e) {
                    Log.e(TAG, "addBitmapToCache - " + e);
                } catch (Exception e) {
                    Log.e(TAG, "addBitmapToCache - " + e);
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * On a hit, opens and commits an editor on the entry and returns its file name. The name is
     * the hashed key plus ".0", DiskLruCache's file name for value index 0, relative to the cache
     * directory. It returns null on a miss, on an exception, while the cache is null, or when the
     * entry is already being edited.
     */
    public String getCacheFileName(String key) {

        if (DEBUG) Log.d(TAG, "getCacheFilePath urlPath:" + key);
        if (key == null) {
            return null;
        }
        String fileName = null;
        synchronized (mDiskCacheLock) {
            if (mDiskLruCache != null) {
                final String cacheKey = DetailImageDiskCache.hashKeyForDisk(key);
                try {
                    DiskLruCache.Snapshot snapshot = mDiskLruCache.get(cacheKey);
                    if (snapshot == null) {
                        Log.w(TAG,"cache not hit");
                    } else {
                        // The snapshot is closed before edit is called on the same key.
                        snapshot.close();
                        final DiskLruCache.Editor editor = mDiskLruCache.edit(cacheKey);
                        if (editor != null) {
                            editor.commit();
                            fileName = cacheKey + ".0";
                        }else{
                            return null;
                        }
                    }
                } catch (final IOException e) {
                    Log.e(TAG, "addBitmapToCache - " + e);
                } catch (Exception e) {
                    Log.e(TAG, "addBitmapToCache - " + e);
                }
            }
        }
        return fileName;
    }

    /**
     * 透過指定的鍵值，取得磁碟快取中對應的位圖物件
     * @param key 指定的鍵值
     * @return 透過鍵值從磁碟快取中取得的對應位圖物件
     */
    public Bitmap getBitmapFromDiskCache(String key) {

        if (DEBUG) Log.d(TAG, "getBitmapFromDiskCache urlPath:" + key);
        // Hashing happens before any check, so key must not be null.
        final String cacheKey = DetailImageDiskCache.hashKeyForDisk(key);
        Bitmap bitmap = null;

        // Wait for disk cache to initialize
        synchronized (mDiskCacheLock) {
            // Waits once, for at most 1000 ms. wait releases the lock so the init task can enter.
            // The check is not looped, so after a timeout the read goes on with whatever cache is
            // set, possibly null.
            if(mDiskCacheStarting){
                if (DEBUG) Log.d(TAG, "wait! mDiskCacheStarting:" + mDiskCacheStarting);
                try {
                    mDiskCacheLock.wait(1000);
                } catch (InterruptedException e) {
                }
                if (DEBUG) Log.d(TAG, "awaked! mDiskCacheStarting:" + mDiskCacheStarting);
            }

            // Normal decode from disk cache
            if(mDiskLruCache != null) {
                InputStream inputStream = null;
                try {
                    final DiskLruCache.Snapshot snapshot = mDiskLruCache.get(cacheKey);
                    if (snapshot != null) {
                        if (DEBUG) Log.d(TAG, "Disk cache hit");
                        inputStream = snapshot.getInputStream(DISK_CACHE_INDEX);
                        if (inputStream != null) {
                            if (DEBUG) Log.d(TAG, "Decode from stream");
                            // The cast relies on the snapshot's stream being a FileInputStream
                            // over the entry file, which the descriptor then refers to.
                            FileDescriptor fd = ((FileInputStream)inputStream).getFD();

                                final BitmapFactory.Options opt = new BitmapFactory.Options();
                                opt.inPurgeable = true;
                                opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                opt.inDither = true;
                                // The sample size comes from Utils, given the descriptor and the
                                // 1024 bound on both sides. inJustDecodeBounds is false, so the
                                // next call decodes pixels.
                                opt.inSampleSize = Utils.computeSampleSizeFromFile(fd, JPEG_MAX_SIZE, JPEG_MAX_SIZE);
                                opt.inJustDecodeBounds = false;
                                // decodeStream returns null for data it cannot decode; null is
                                // then logged and returned to the caller.
                                bitmap = BitmapFactory.decodeStream(inputStream, null, opt);

                                if(bitmap==null){
                                    if (DEBUG) Log.d(TAG, "Decode fail, opt.inSampleSize:" + opt.inSampleSize);
                                }

                        }
                    }
                } catch (final IOException e) {
                    Log.e(TAG, "getBitmapFromDiskCache - " + e);
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                    }
                }
            } else {
                if (DEBUG) Log.d(TAG, "mDiskLruCache == null");
            }
            return bitmap;
        }
    }

    /**
     * 透過指定的鍵值，取得磁碟快取中對應的位元資料流物件
     * @param key 指定的鍵值
     * @return 透過鍵值從磁碟快取中取得的對應位元資料流物件
     */
    public InputStream getInputStreamFromDiskCache(String key) {
        // Unlike getBitmapFromDiskCache, the open stream goes back to the caller, who must close
        // it. The method returns null on a miss, on an IOException, or when the cache is still
        // null after the wait.
        if (DEBUG) Log.d(TAG, "getInputStreamFromDiskCache urlPath:" + key);
        final String cacheKey = DetailImageDiskCache.hashKeyForDisk(key);
        // Wait for disk cache to initialize
        synchronized (mDiskCacheLock) {
            if(mDiskCacheStarting){
                if (DEBUG) Log.d(TAG, "wait! mDiskCacheStarting:" + mDiskCacheStarting);
                try {
                    mDiskCacheLock.wait(1000);
                } catch (InterruptedException e) {
                }
                if (DEBUG) Log.d(TAG, "awaked! mDiskCacheStarting:" + mDiskCacheStarting);
            }
            // Normal decode from disk cache
            if(mDiskLruCache != null){
                try {
                    final DiskLruCache.Snapshot snapshot = mDiskLruCache.get(cacheKey);
                    if(snapshot == null){
                        return null;
                    }
                    if (DEBUG) Log.d(TAG, "Disk cache hit");
                    return snapshot.getInputStream(DISK_CACHE_INDEX);
                } catch (final IOException e) {
                    Log.e(TAG, "getInputStreamFromDiskCache - " + e);
                }
            } else {
                if (DEBUG) Log.d(TAG, "mDiskLruCache == null");
            }
        }
        return null;
    }

    /**
     * Convert the url of download request as the key for cache.
     */
    public static String hashKeyForDisk(String key) {
        String cacheKey;
        try {
            // MD5 yields 16 bytes, so the key becomes 32 hex characters, a fixed-length file name
            // whatever the key's length or characters.
            final MessageDigest mDigest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the same key text must be hashed on
            // the same charset to hit the same entry.
            mDigest.update(key.getBytes());
            cacheKey = bytesToHexString(mDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            // Fallback key is the decimal String.hashCode, which may start with a minus sign.
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey;
    }

    /**
     * @param bytes Bytes
     * @return Hex String
     */
    private static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF keeps negative bytes positive. A byte of -1 becomes 255 and "ff"
            // rather than "ffffffff". A byte of 10 gives "a", which the next step pads to "0a".
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }
}
