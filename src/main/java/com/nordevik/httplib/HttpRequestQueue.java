package com.nordevik.httplib;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;

/**
 * Queue in front of one HttpWorkerRunnable: requests run one at a time, in the order they were
 * given, and each listener is called on the main thread.
 */
public class HttpRequestQueue {

	public interface RequestListener {
		void OnRequestFinish(int error, int statusCode, byte[] data);
	}

	static class HttpRequest {
		String			mUrl;
		int				mTimeoutMs;
		long			mStartTimeMillis;
		int				mHeaderLen;
		byte[]			mData;
		int				mHttpCode;
		int				mStatusCode;
		RequestListener	mRequestListener;

		@Override
		public String toString() {
			return "HttpRequest[" + mUrl + " timeout:" + mTimeoutMs + " code:" + mHttpCode + " status:" + mStatusCode + "]";
		}
	}

	private static final RequestListener	DROPPED			= new RequestListener() {
																@Override
																public void OnRequestFinish(int error, int statusCode, byte[] data) {
																}
															};

	Handler									mHandler		= new Handler(Looper.getMainLooper());
	private final LinkedList<HttpRequest>	mRequests		= new LinkedList<HttpRequest>();
	private HttpRequest						mRunning;
	private HttpWorkerRunnable				mWorker;
	private boolean							mDestroyed;

	public HttpRequestQueue() {
	}

	public void initWithIp(String ip, int port) {
		mWorker = new HttpWorkerRunnable(this);
		mWorker.setIp(ip, port);
		Thread thread = new Thread(mWorker);
		thread.setName("http_worker");
		thread.start();
	}

	public void request(String url, int timeoutMs, RequestListener listener) {
		HttpRequest req = new HttpRequest();
		req.mUrl = url;
		req.mTimeoutMs = timeoutMs;
		req.mRequestListener = listener;
		synchronized (mRequests) {
			mRequests.add(req);
			mRequests.notifyAll();
		}
	}

	/**
	 * Drops the queued requests and cancels the running one; none of them calls its listener.
	 */
	public void cancelAll() {
		synchronized (mRequests) {
			mRequests.clear();
			if (mRunning != null) {
				// the worker reads the listener when its callback runs on the main thread
				mRunning.mRequestListener = DROPPED;
				mRunning = null;
			}
		}
		if (mWorker != null) {
			mWorker.cancel();
		}
	}

	public void destroy() {
		if (mWorker != null) {
			mWorker.destroy();
		}
		// the worker sees its abort flag once it takes this lock in nextRequest
		synchronized (mRequests) {
			mDestroyed = true;
			mRequests.clear();
			mRequests.notifyAll();
		}
	}

	/**
	 * Blocks until a request is queued; returns null after a while or once destroyed so the worker
	 * loop can check for abort.
	 */
	HttpRequest nextRequest() {
		synchronized (mRequests) {
			if (mRequests.isEmpty() && !mDestroyed) {
				try {
					mRequests.wait(1000);
				} catch (InterruptedException e) {
					return null;
				}
			}
			if (mDestroyed || mRequests.isEmpty()) {
				mRunning = null;
				return null;
			}
			mRunning = mRequests.removeFirst();
			return mRunning;
		}
	}
}
