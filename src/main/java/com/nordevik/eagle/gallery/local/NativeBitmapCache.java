/*
 * Keeps one process-wide LRU cache of bitmaps keyed by a string such as a path or uri, reached
 * through getBitmapCache(), which must be called before any instance method. The cache lives in
 * static fields and is created once with a budget of one eighth of the runtime's maximum heap,
 * each entry weighed by Utils.getBitmapSize. Adding skips invalid and already-present keys,
 * reading returns null on a miss, and clearCache evicts everything while keeping the cache usable.
 */
package com.nordevik.eagle.gallery.local;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import com.nordevik.utils.Utils;

public class NativeBitmapCache {
	private final static String TAG = "NativeBitmapCache";
	private static LruCache<String, Bitmap> mCache;
	private static int mCacheSize;
	private static NativeBitmapCache mBitmapCache;

	/**
	 * sizeOf makes the LruCache capacity a total of Utils.getBitmapSize values rather than an
	 * entry count.
	 */
	private NativeBitmapCache(int cacheSize) {
		mCache = new LruCache<String, Bitmap>(cacheSize) {

			@Override
			protected int sizeOf(String key, Bitmap value) {
				return Utils.getBitmapSize(value);
			}

		};
	}

	/**
	 * 新建或返回NativeBitmapCache实例,调用此类的get,clear 或add方法必须去此类实例
	 * 
	 * @return NativeBitmapCache实例
	 */
	public static NativeBitmapCache getBitmapCache() {
		// E.g. a 256 MB heap limit gives a 32 MB budget. The size is recomputed on each call, but
		// only the first call, which creates the instance, passes it to the cache.
		int maxMemory = (int) Runtime.getRuntime().maxMemory();
		mCacheSize = maxMemory / 8;
		if (mBitmapCache == null) {
			mBitmapCache = new NativeBitmapCache(mCacheSize);
		}
		return mBitmapCache;
	}

	/**
	 * 向缓存中添加Bitmap,应该首先调用getBitmapCache()获取此类对象,之后方可调用其它方法
	 * 
	 * @param key
	 *            path/uri/name of bitmap
	 * @param value
	 *            the Bitmap,即cache中的value
	 */
	public void addToCache(String key, Bitmap value) {

		if (key == null || value == null || key.equals("") || value.equals("")) {
			Log.e(TAG, "[ADD]:add to bitmap cache key or value is invalid");
			return;
		} else {
			// An existing key keeps its first bitmap; a second add for the same key is dropped,
			// not replaced, though the lookup marks the entry as recently used.
			if (mCache == null || mCache.get(key) != null) {
				Log.e(TAG, "[ADD]:Bitmap cache is null or already exist");
				return;
			} else {
				mCache.put(key, value);

			}
		}
	}

	/**
	 * 从缓存中获取Bitmap,应该首先调用getBitmapCache()获取此类对象,之后方可调用其它方法
	 * 
	 * @param key
	 *            path/uri/name of bitmap
	 * @return 缓存中不存在这个图片将返回null,否则返回相应图片的Bitmap
	 */
	public Bitmap getFromCache(String key) {
		Bitmap bitmap = null;
		if (key == null || key.equals("")) {
			Log.e(TAG, "[GET]:key is null");
			return null;
		} else {
			// On a hit the lookup runs twice, each counting as a recent use in the LRU order.
			if (mCache == null || mCache.get(key) == null) {
				Log.e(TAG, "[GET]:bitmap cache is null or not have is key");
				return null;
			}
			bitmap = mCache.get(key);

		}
		return bitmap;
	}

	/**
	 * 释放缓存中所有Bitmap,应该首先调用getBitmapCache()获取此类对象,之后方可调用其它方法
	 */
	public void clearCache() {
		if (mCache != null) {
			// evictAll empties the cache but keeps the instance, so later adds work again.
			mCache.evictAll();
		}
	}

}
