package com.nordevik.utils;

/**
 * The project's AsyncTask: android.os.AsyncTask does the work (execute, executeOnExecutor with
 * THREAD_POOL_EXECUTOR, cancel, isCancelled, publishProgress and the on* hooks).
 */
public abstract class AsyncTask<Params, Progress, Result>
        extends android.os.AsyncTask<Params, Progress, Result> {
}
