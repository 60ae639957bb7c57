package com.nordevik.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class DisplayUtils {
    private static final String TAG = "DisplayUtils";
    private final static AtomicInteger mNextGeneratedId = new AtomicInteger(1);


    public static int dp2px(int dp, Context context) {
        float v = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel. At density 1.5, 15 dp gives 22.5 + 0.5, which is
        // 23 px.
        return (int) (dp * v + 0.5f);
    }

    public static int px2dp(int px, Context context) {
        float v = context.getResources().getDisplayMetrics().density;
        // At density 1.5, 23 px gives 15.33 + 0.5, which truncates to 15 dp.
        return (int) (px / v + 0.5f);
    }

    public static int dp2px(int dp, float density) {
        return (int) (dp * density + 0.5f);
    }

    public static int px2dp(int px, float density) {
        return (int) (px / density + 0.5f);
    }

    /**
     * Generate a value suitable for use as a view id.
     * On older API levels the value is kept below the range used by aapt for R.id.
     *
     * @return a generated ID value
     */
    public static int generateId() {
        // View.generateViewId exists only from API 17, so older devices use their own counter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            for (; ; ) {
                final int result = mNextGeneratedId.get();
                // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
                int newValue = result + 1;
                if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
                // Compare-and-set retries if another thread moved the counter, so concurrent
                // callers never get the same id.
                if (mNextGeneratedId.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        } else {
            return View.generateViewId();
        }
    }


    /**
     * 对bitmap按照要求的尺寸进行压缩
     *
     * @param imageFilePath 设置图片的路径
     * @param reqWidth      图片的要求的宽度
     * @param reqHeight     图片要求的高度
     * @return 按照尺寸压缩的图片
     */
    public static Bitmap decodeBitmapForImg(String imageFilePath, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;//位图像素属性，使用RGB_565
        options.inSampleSize = Utils.computeSampleSizeFromFile(imageFilePath, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imageFilePath, options);
    }

    /**
     * 获取视频文件截图
     *
     * @param videoPath      视频路径
     * @param defaultWidth   传入的默认宽度
     * @param defaultHeight  默认高度
     * @param isThumbnail    true 表示缩略图 反之表示中图
     */
    public static Bitmap decodeBitmapForVideo(String videoPath, int defaultWidth, int defaultHeight,
                                              boolean isThumbnail) {
        Bitmap bitmap = null;
        //MediaMetadataRetriever's setDataSource() 可能会抛IllegalArgumentException或RuntimeException
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            //根据文件路径获取缩略图

            retriever.setDataSource(videoPath);
            bitmap = retriever.getFrameAtTime();
            if (!isThumbnail) {//如果isThumbnail为false,压缩图像
                // A missing width or height makes valueOf throw NumberFormatException, and the
                // catch below turns that into null.
                int w = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int h = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                //通过获取到的图像长宽和预设长宽关系来稍作比例换算
                int n = Math.max(1, Math.max(w / defaultWidth, h / defaultHeight));
                defaultWidth = w / n;
                defaultHeight = h / n;
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            return null;
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            // A return from finally overrides the catches' null, so a failed release yields the
            // raw frame, which may itself be null.
            try {
                retriever.release();
            } catch (RuntimeException | java.io.IOException ex) {
                // 释放失败时直接返回未缩放的截图
                ex.printStackTrace();
                return bitmap;
            }
        }
        if (bitmap == null) {
            return null;
        }
        // extractThumbnail scales and center-crops to exactly defaultWidth x defaultHeight.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, defaultWidth, defaultHeight);
        return bitmap;
    }

}
