/*
 * Holds the state of one media download (byte counts, progress, completion flag and a result code
 * from the kDownCode constants) and turns it into display strings. Sizes are shown in whole
 * megabytes using integer division by 1024 * 1024, except that getLengthText shows two decimals
 * for sizes under 1 MB.
 */
package com.nordevik.eagle.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.nordevik.eagle.R;
import com.nordevik.eaglecontroller.CameraMediaItem;

public class DownloadItem {
    public CameraMediaItem mMediaItem;
    public long mByteLength = 0l;
    public long mByteLoaded = 0l;
    public int mProgress = 0;
    public boolean mDone = false;       //未下載完成
    public String mMsg = null;
    /**
     * An unset code is 0, the same value as kDownCodeOK.
     */
    public int mDownCode;           //參考以下代碼

    public static final int kDownCodeOK = 0;
    public static final int kDownCodeFailedOutOfSpace = 1;
    public static final int kDownCodeFailedNetwork = 2;
    public static final int kDownCodeFailedNotCompatible = 3;
    public static final int kDownCodeCancel = 4;
    public static final int kDownCodeDownloadItemError = 5;
    public static final int kDownCodeAccessStorage = 6;
    public static final int kDownCodeFileNotFound = 7;
    public static final int kDownCodePause = 8;
    public static final int kDownCodeUnknown = 99;
    public String mSavedFileName;

    private static final int MB_BYTE = 1024 * 1024;

    /**
     * Both values are truncated: 1.5 MB loaded of 3.9 MB gives "1MB/3MB". It returns null while
     * the length is unknown.
     */
    public String getDownloadProgressText() {
        if (mByteLength <= 0L) {
            return null;
        }
        return String.format("%dMB/%dMB", mByteLoaded / MB_BYTE, mByteLength / MB_BYTE);
    }

    public String getLengthText() {
        Log.d("Leo", "length text:" + mByteLength / MB_BYTE);
        if (mByteLength <= 0L) {
            return null;
        }
        // For example, 524288 bytes gives 0.5 and "0.50MB", while 5767168 bytes gives 5.5 and,
        // after the cast, "5MB".
        float lengthInFloat = mByteLength / (float) MB_BYTE;
        if (lengthInFloat < 1) {
            return String.format("%.2fMB", lengthInFloat);
        }

        return String.format("%dMB", (long) lengthInFloat);
    }

    @SuppressLint("DefaultLocale")
    public static String getDownCodeMsg(Context context, DownloadItem item) {
        String text;
        switch (item.mDownCode) {
            case kDownCodeOK:
                // The long division happens before the comparison with 1f, so anything under 2 MB,
                // including 0 bytes, is reported as 1: 1.9 MB gives 1.
                if (item.mByteLength / MB_BYTE <= 1f) {
                    text = String.format(context.getString(R.string.down_mb_save_down), 1);
                } else {
                    text = String.format(context.getString(R.string.down_mb_save_down), item.mByteLength / MB_BYTE);
                }
                break;
            case kDownCodeFailedOutOfSpace:
                text = String.format(context.getString(R.string.down_mb_no_enough_space), item.mByteLength / MB_BYTE);
                break;
            case kDownCodeFailedNetwork:
                text = String.format(context.getString(R.string.down_network_error), item.mByteLength / MB_BYTE);
                break;
            case kDownCodeFailedNotCompatible:
                text = String.format(context.getString(R.string.down_not_compatiable_with_android), item.mByteLength / MB_BYTE);
                break;
            case kDownCodeCancel:
                // With nothing loaded the plain cancel text is used; otherwise the text carries
                // loaded and total megabytes.
                if (item.mByteLoaded == 0L) {
                    text = context.getString(R.string.down_cancel);
                } else {
                    text = String.format(context.getString(R.string.down_mb_cancel), item.mByteLoaded / MB_BYTE, item.mByteLength / MB_BYTE);
                }
                break;
            case kDownCodePause:
                text = context.getString(R.string.down_pause);
                break;
            // Covers kDownCodeDownloadItemError, kDownCodeAccessStorage, kDownCodeFileNotFound,
            // kDownCodeUnknown and any other value.
            default:
                text = context.getString(R.string.down_unknown_error);
        }

        return text;
    }
}
