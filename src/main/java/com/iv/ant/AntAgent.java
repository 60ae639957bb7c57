package com.iv.ant;

import android.content.Context;

import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Front of the analytics package for the activities: one AntActivityCache per activity, bound
 * to AntCoreService while the activity is resumed. Events go to the cache of the activity in
 * front.
 */
public final class AntAgent {

	private static final WeakHashMap<Context, AntActivityCache> sCaches = new WeakHashMap<Context, AntActivityCache>();
	private static AntActivityCache sFrontCache;

	private static synchronized AntActivityCache cacheOf(Context ctx) {
		AntActivityCache cache = sCaches.get(ctx);
		if (cache == null) {
			cache = new AntActivityCache(ctx.getClass().getSimpleName());
			sCaches.put(ctx, cache);
		}
		return cache;
	}

	public static void onResume(Context ctx) {
		AntActivityCache cache = cacheOf(ctx);
		sFrontCache = cache;
		cache.bindService(ctx);
	}

	public static void onPause(Context ctx) {
		cacheOf(ctx).unbindService(ctx);
	}

	public static void onEvent(Context ctx, String eventId) {
		AntActivityCache cache = sFrontCache;
		if (cache != null) {
			cache.handleEvent(eventId);
		}
	}

	public static void onEvent(Context ctx, JSONObject jEvent) {
		AntActivityCache cache = sFrontCache;
		if (cache != null) {
			cache.handleEvent(jEvent);
		}
	}
}
