/*
 * Downloads each given URL over HTTP, one after another on a background thread, into a storage
 * folder derived from that URL, while a partial wake lock and a Wi-Fi lock are held. The locks are
 * taken in onPreExecute and released by onPostExecute or onCancelled. For each file, progress is
 * published as a percentage with the file index and batch size, capped at 99 until the stream
 * ends, then 100 once the file is saved. Saved files are renamed by timestamp, recorded in two
 * parallel lists under the task's monitor, and passed to the media scanner. The batch stops at the
 * first failure or at cancellation during a transfer.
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
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class DownloadFilesTask extends AsyncTask<URL, Integer, Boolean> {
    private static final String TAG = "DownloadFilesTask";
    private Context mContext;

    public DownloadFilesTask(Context context) {
        mContext = context;
    }

    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;

    /**
     * The writability check runs only for the first file whose folder was ensured; once it passes,
     * this flag is cleared and later files, even in other folders, skip it.
     */
    private boolean mExecOnceFlag = true;

    /**
     * Both lists are appended together under synchronized(this) in doInBackground and read under
     * the same lock, because the getters may run on another thread while the download is still
     * going.
     */
    private ArrayList<String> mDownloadedFiles = new ArrayList<String>();
    private ArrayList<Long> mDownloadedLength = new ArrayList<Long>();

    public String mSaveFileName;

    /**
     * Returns a copy so the caller can iterate while the background thread keeps appending.
     */
    public ArrayList<String> getDownloadedFiles() {
        synchronized (this) {
            return new ArrayList<String>(mDownloadedFiles);
        }
    }

    /**
     * idx matches the position in getDownloadedFiles; an index past the list size throws
     * IndexOutOfBoundsException from ArrayList.get.
     */
    public Long getDownloadedFilesLength(int idx) {
        synchronized (this) {
            return mDownloadedLength.get(idx);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    protected void onPreExecute() {
        super.onPreExecute();
        // A partial wake lock keeps the CPU running with the screen off, so the transfer is not
        // suspended mid-file.
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadWakeLock");
        mWakeLock.acquire();

        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        //WIFI_MODE_FULL_HIGH_PERF added in HONEYCOMB-MR1, API 12
        if (Build.VERSION.SDK_INT > 11)
            mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "DownloadFilesTask");
        else
            mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "DownloadFilesTask");
        // Both locks are held from before doInBackground until releaseLocks runs.
        mWifiLock.acquire();
    }

    @Override
    protected Boolean doInBackground(URL... params) {
        // Starts true, so an empty URL array, or cancellation before any file, yields true;
        // cancellation between files keeps the previous file's true.
        Boolean ret = true;
        // One 2 KB buffer is reused for every chunk of every file.
        byte[] buffer = new byte[2048];
        for (int i = 0; i < params.length; i++) {
            if (isCancelled()) {
                break;
            }
            HttpURLConnection connection = null;
            InputStream input = null;
            OutputStream output = null;

            int lastProgress = -1;
            int count;

            URL url = params[i];
            Log.d(TAG, "params idx=" + i + " url=" + params[i]);
            String subFolder = FileUtils.folderNameFromUrl(url);
            String saveFileName = FileUtils.fileNameFromUrl(url);

            File storageDir = FileUtils.ensureFolder(subFolder, true);

            // A folder that cannot be created aborts the whole batch, not just this file.
            if (storageDir == null) {
                ret = false;
                break;
            }
            if (mExecOnceFlag) {
                if (!FileUtils.storageWritable(storageDir)) {
                    ret = false;
                    break;
                } else {
                    mExecOnceFlag = false;
                }
            }
            File saveFilePath = new File(storageDir, saveFileName);

            try {
                // Reset so that a non-200 response or an exception leaves this file marked failed
                // and breaks the loop below.
                ret = false;
                connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(30 * 1000);       //30 sec
                connection.setConnectTimeout(10 * 1000);     //10 sec

                final int repsonseCode = connection.getResponseCode();
                if (repsonseCode == HttpURLConnection.HTTP_OK) {
                    // getContentLength returns -1 when the length is unknown; then no percentage
                    // is published for this file until the final 100.
                    final int lengthOfFile = connection.getContentLength();

                    int sumCount = 0;
                    input = new BufferedInputStream(connection.getInputStream());
                    output = new BufferedOutputStream(new FileOutputStream(saveFilePath));

                    while ((count = input.read(buffer)) != -1 && !isCancelled()) {
                        output.write(buffer, 0, count);
                        sumCount += count;

                        if (lengthOfFile > 0) {
                            // For example, 1500 of 2000 bytes gives 75. The float multiply keeps
                            // sumCount * 100 from overflowing int.
                            int progress = (int) (sumCount * 100.f / lengthOfFile);
                            if (progress >= 100) {
                                // 如果本張圖片還沒下完, 則最多只顯示 % 到 99%. 最後 100% 一定要等到整張圖片下完才能顯示.
                                progress = 99;
                            }
                            // Publishes only when the whole percentage changes, so a file sends at
                            // most 100 updates (0 to 99) here.
                            if (progress != lastProgress) {
                                lastProgress = progress;
                                publishProgress(progress, i, params.length);
                            }
                        }
                    }
                    // Closed here so the output is flushed before the rename; the finally block
                    // closes them again quietly.
                    input.close();
                    output.close();
                    // The loop stopped before the end of the stream, so the task was cancelled.
                    if (count != -1) {
                        // Skips the rename, the record and the scan, leaving the partly written
                        // file under its original name; the finally block still closes the streams
                        // and disconnects.
                        return false;
                    }
                    ret = true;

                    File fd = FileUtils.renameFileByTimeStamp(saveFilePath);
                    // Holds only the most recently saved file's name.
                    mSaveFileName = fd.getName();

                    final String fullPathName = fd.getPath();
                    synchronized (this) {
                        mDownloadedFiles.add(fullPathName);
                        // The two lists stay parallel, with the same index for the same file. The
                        // length stored is the server's Content-Length, or sumCount when it is unknown.
                        mDownloadedLength.add(Long.valueOf(lengthOfFile > 0 ? lengthOfFile : sumCount));
                    }

                    String mimeType = CameraMediaItem.getMimeForAndroidMediaScanner(mSaveFileName);
                    // With a null callback the scan result is not observed.
                    MediaScannerConnection.scanFile(mContext, new String[]{fullPathName}, new String[]{mimeType}, null);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                FileUtils.closeQuietly(input);
                FileUtils.closeQuietly(output);
                if (connection != null) {
                    connection.disconnect();
                }
            }
            if (!ret) {
                break;
            }
            // 每下完一張, 直接更新 100% 到 UI, 不需要等到整批下載結束才更新
            publishProgress(100, i, params.length);
        } // for each loop-item of input parameter
        return ret;
    }

    @Override
    protected void onPostExecute(Boolean downloadedBmp) {
        super.onPostExecute(downloadedBmp);
        // AsyncTask calls either onPostExecute or onCancelled, so the locks are released on both
        // paths.
        releaseLocks();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        releaseLocks();
    }

    /**
     * Nulling each lock after release makes a second call a no-op.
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
}
