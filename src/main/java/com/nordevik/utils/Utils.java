package com.nordevik.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Locale;

public class Utils {

    private static final long KB = 1024L;
    private static final long MB = KB * 1024L;
    private static final long GB = MB * 1024L;

    /** "done/total" in readable units, e.g. "1.25MB/10.00MB". */
    public static String formatDownloadProgress(long done, long total) {
        return formatSize(done) + "/" + formatSize(total);
    }

    private static String formatSize(long bytes) {
        if (bytes >= GB) {
            return String.format(Locale.US, "%.2fGB", (double) bytes / GB);
        } else if (bytes >= MB) {
            return String.format(Locale.US, "%.2fMB", (double) bytes / MB);
        } else if (bytes >= KB) {
            return String.format(Locale.US, "%.2fKB", (double) bytes / KB);
        }
        return bytes + "B";
    }

    /** Largest power of two that keeps both sides at least the requested size. */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /** Smallest power of two that brings the image within maxWidth x maxHeight. */
    private static int sampleSizeToFit(int width, int height, int maxWidth, int maxHeight) {
        int sampleSize = 1;
        if (width <= 0 || height <= 0 || maxWidth <= 0 || maxHeight <= 0) {
            return sampleSize;
        }
        while (width / sampleSize > maxWidth || height / sampleSize > maxHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    public static int computeSampleSizeFromMemory(byte[] data, int offset, int length, int maxWidth, int maxHeight) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, offset, length, opt);
        return sampleSizeToFit(opt.outWidth, opt.outHeight, maxWidth, maxHeight);
    }

    /** A missing or unreadable file gives 1. */
    public static int computeSampleSizeFromFile(String pathName, int maxWidth, int maxHeight) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, opt);
        return sampleSizeToFit(opt.outWidth, opt.outHeight, maxWidth, maxHeight);
    }

    /** Reads the bounds and puts the file position back where it was. */
    public static int computeSampleSizeFromFile(FileDescriptor fd, int maxWidth, int maxHeight) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        FileChannel channel = new FileInputStream(fd).getChannel();
        long position = -1;
        try {
            position = channel.position();
        } catch (IOException e) {
            // position unknown: decode anyway
        }
        BitmapFactory.decodeFileDescriptor(fd, null, opt);
        if (position >= 0) {
            try {
                channel.position(position);
            } catch (IOException e) {
                // nothing to restore
            }
        }
        return sampleSizeToFit(opt.outWidth, opt.outHeight, maxWidth, maxHeight);
    }

    /** Size of the bitmap's pixels in bytes. */
    public static int getBitmapSize(Bitmap bitmap) {
        return bitmap.getByteCount();
    }

    public static boolean isChinese(Locale locale) {
        return locale != null && "zh".equals(locale.getLanguage());
    }

    /** True when the text is non-empty and only ASCII letters and digits. */
    public static boolean isNumOrLetter(String text) {
        return text != null && text.matches("[A-Za-z0-9]+");
    }

    /** Clears the 256-bin luma histogram. */
    public static void initYuvPointsRange(int[] histogram) {
        for (int i = 0; i < histogram.length; i++) {
            histogram[i] = 0;
        }
    }

    /** Luma (0-255) of each of the first count ARGB pixels. */
    public static void formatArgb2YuvY(int[] argb, int[] yOut, int count) {
        for (int i = 0; i < count; i++) {
            int c = argb[i];
            int r = (c >> 16) & 0xff;
            int g = (c >> 8) & 0xff;
            int b = c & 0xff;
            int y = (299 * r + 587 * g + 114 * b) / 1000;
            yOut[i] = y > 255 ? 255 : y;
        }
    }

    /** Adds the first count luma values to the histogram. */
    public static void calculateYuvPointsRange(int[] yValues, int count, int[] histogram) {
        for (int i = 0; i < count; i++) {
            histogram[yValues[i]]++;
        }
    }
}
