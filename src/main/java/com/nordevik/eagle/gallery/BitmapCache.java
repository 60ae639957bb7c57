package com.nordevik.eagle.gallery;

import android.content.Context;
import android.graphics.Bitmap;

import com.nordevik.eagle.gallery.local.NativeBitmapCache;

/**
 * The grid's thumbnail memory cache, keyed by file name. It is the process-wide
 * NativeBitmapCache under the names the camera gallery uses, so there is one LRU for both.
 */
public class BitmapCache {
    private static BitmapCache sBitmapCache;
    private final NativeBitmapCache mCache = NativeBitmapCache.getBitmapCache();

    public static synchronized BitmapCache getBitmapCache(Context context) {
        if (sBitmapCache == null) {
            sBitmapCache = new BitmapCache();
        }
        return sBitmapCache;
    }

    /** Null on a miss. */
    public Bitmap getBitmapFromMemCache(String key) {
        return mCache.getFromCache(key);
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        mCache.addToCache(key, bitmap);
    }

    public void clearCaches() {
        mCache.clearCache();
    }
}
