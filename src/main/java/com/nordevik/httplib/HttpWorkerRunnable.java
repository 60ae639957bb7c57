/*
 * Runs one HTTP GET at a time for a queue of requests over a non-blocking socket, and delivers
 * each result to the request's listener through the queue's handler. run() pulls requests in a
 * loop. For each one it resets the per-request buffers and writes the request line. It then waits
 * in a selector until handleRespondData has the full header and body, the server closes, the
 * request times out, or another thread closes the wake-up pipe. The socket is kept between
 * requests only while the server answers with keep-alive, and every call to abortCurrentRequest
 * and finishCurrentRequest stamps mLastRequestTime, which lets heartbeat URLs be answered locally.
 */
package com.nordevik.httplib;

import android.net.Uri;
import android.util.Log;

import com.nordevik.eaglecontroller.CameraController;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.util.ByteArrayBuffer;

class HttpWorkerRunnable implements Runnable {
	private static final boolean	DEBUG_ON					= false;
	private static final String		TAG							= "HttpWorkerRunnable";
	private static final String		ALLOWED_URI_CHARS			= "@#&=*+-_.,:!?()/~'%";
	private static final int		DEFAULT_INIT_CAPACITY_SMALL	= 1024;
	private static final int		DEFAULT_INIT_CAPACITY_LARGE	= 1024 * 200;
	/**
	 * Upper bound on each select() wait, so the timeout check in run() runs at least this often
	 * even with no traffic; a request can therefore overrun its timeout by up to about this much.
	 */
	private static final int		DEFAULT_SELECT_TIMEOUT		= 2000;
	private static final int		MAX_HTTP_BODY_LENGTH		= 1024 * 1024 * 5;
	/**
	 * Limit on all bytes buffered while the header is still incomplete, which includes any body
	 * bytes that came in the same reads.
	 */
	private static final int		MAX_HTTP_HEADER_LENGTH		= 2048;

	/**
	 * Window in ms after any finished request during which a heartbeat URL is answered without
	 * being sent.
	 */
	private static final int		SESSION_TIMER_INTERVAL		= CameraController.SESSION_TIMER
																		+ 1000;
	private static String			SESSION_HEARTBEAT			= CameraController.SESSION_HEARTBEAT;
	private static final char[]		BYTE2HEX					= "000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F202122232425262728292A2B2C2D2E2F303132333435363738393A3B3C3D3E3F404142434445464748494A4B4C4D4E4F505152535455565758595A5B5C5D5E5F606162636465666768696A6B6C6D6E6F707172737475767778797A7B7C7D7E7F808182838485868788898A8B8C8D8E8F909192939495969798999A9B9C9D9E9FA0A1A2A3A4A5A6A7A8A9AAABACADAEAFB0B1B2B3B4B5B6B7B8B9BABBBCBDBEBFC0C1C2C3C4C5C6C7C8C9CACBCCCDCECFD0D1D2D3D4D5D6D7D8D9DADBDCDDDEDFE0E1E2E3E4E5E6E7E8E9EAEBECEDEEEFF0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF"
																							.toCharArray();

	public enum TransactionStatus {
		TS_INIT, TS_CONNECTING, TS_CONNECTED, TS_SENDED_HEADER, TS_RECEIVED_HEADER, TS_RECEIVING_BODY, TS_FINISH_KEEPALIVE, TS_FINISH_CLOSE, TS_CANCELED, TS_ERROR_HAPPEN
	}

	// global status var
	private volatile boolean		mAbort;
	/**
	 * Set by cancel() from any thread; the next request in run() then closes the old socket before
	 * connecting.
	 */
	private volatile boolean		mSocketReset;

	// instance status var
	String							mIp;
	Selector						mSelector;
	Pipe.SourceChannel				mPipeSource;
	Pipe.SinkChannel				mPipeSink;
	SocketChannel					mSocketChannel;
	HttpRequestQueue.HttpRequest	mCurrentReq;
	boolean							mHttpKeepAlive				= false;
	boolean							mSessionConflict			= false;
	TransactionStatus				mTransactionStatus;
	/**
	 * mCacheRespond holds the raw bytes of the whole response (header plus body).
	 * mCacheRespondHeader holds the header as one char per byte, so its length is also the byte
	 * offset where the body starts.
	 */
	ByteArrayBuffer					mCacheRespond, mbuf;
	StringBuilder					mCacheRespondHeader;
	HashMap<String, String>			mCacheHttpHeaderMap;
	String							mCacheRespondBody;
	/**
	 * Zero means no usable Content-Length, so the body is read until the server closes the
	 * connection.
	 */
	int								mHttpContentLength;
	int								mPort						= 80;
	long							mLastRequestTime;

	private HttpRequestQueue		mRequestQueue;

	public HttpWorkerRunnable(HttpRequestQueue queue) {
		mRequestQueue = queue;
		mAbort = false;
	}

	/**
	 * Closing the sink end makes the pipe source readable, which wakes the select loop in run()
	 * and ends the current request without touching the socket from this thread.
	 */
	public void cancel() {
		Log.d(TAG, "cancel");
		try {
			if (mPipeSink != null) {
				mPipeSink.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		mSocketReset = true;
	}

	private void closeSocket() {
		try {
			if (mSocketChannel != null) {
				mSocketChannel.close();
			}
			mSocketChannel = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Changing the address cancels any request in flight and forces a reconnect, because the
	 * keep-alive socket may point at the old host.
	 */
	public void setIp(String ip, int port) {
		if (mIp != null) {
			cancel();
		}
		mIp = ip;
		mPort = port;
	}

	/**
	 * Once mAbort is set, run() leaves its outer loop after the current request, then closes the
	 * socket and the pipe source itself.
	 */
	public void destroy() {
		mAbort = true;
		cancel();
		if (mSelector != null) {
			try {
				mSelector.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mSelector = null;
		}
	}

	@Override
	public void run() {
		// No wait happens here when the queue returns null; any blocking is left to nextRequest().
		while (!mAbort) {
			mCurrentReq = mRequestQueue.nextRequest();
			if (mCurrentReq == null) {
				continue;
			}

			// Heartbeats within the session window are answered without network traffic and leave
			// the socket state alone.
			if (handleSimpleSessionHeartBeart()) {
				continue;
			}

			beginNewRequest();
			if (mSocketReset) {
				mSocketReset = false;
				closeSocket();
			}

			// 1. timeout check
			if (mCurrentReq.mTimeoutMs > 0) {
				mCurrentReq.mStartTimeMillis = System.currentTimeMillis();
			}

			// 2. encode http request
			try {
				String sReq = encodeHttpRequest(mCurrentReq.mUrl);
				Log.d(TAG, "url>>" + mCurrentReq.mUrl);
				if (sReq == null) {
					abortCurrentRequest(1, null);
					continue;
				}

				// 3. prepare select and socket channel
				if (mSelector == null) {
					mSelector = Selector.open();
				}

				ByteBuffer respond = ByteBuffer.allocate(256);

				// closing the pipe sink from another thread wakes up the selector to cancel
				if (mPipeSink == null || !mPipeSink.isOpen()) {
					try {
						if (mPipeSource != null) {
							mPipeSource.close();
						}
						Pipe pipe = Pipe.open();
						mPipeSink = pipe.sink();
						mPipeSource = pipe.source();
						mPipeSource.configureBlocking(false);
						mPipeSink.configureBlocking(false);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				mPipeSource.register(mSelector, SelectionKey.OP_READ);

				int socketOps = SelectionKey.OP_READ;
				// A socket still connected from a keep-alive response is reused and the request is
				// written at once. Otherwise a non-blocking connect starts and the write waits for
				// the OP_CONNECT event.
				if (mSocketChannel != null && mSocketChannel.isConnected()) {
					mTransactionStatus = TransactionStatus.TS_CONNECTED;
					mSocketChannel.write(ByteBuffer.wrap(sReq.getBytes()));
					mTransactionStatus = TransactionStatus.TS_SENDED_HEADER;
				} else {
					socketOps = SelectionKey.OP_CONNECT;
					mSocketChannel = SocketChannel.open();
					mSocketChannel.configureBlocking(false);
					mSocketChannel.connect(new InetSocketAddress(mIp, mPort));
					mTransactionStatus = TransactionStatus.TS_CONNECTING;
				}
				mSocketChannel.register(mSelector, socketOps);

				// 4. select loop until an Http Request finished or aborted
				boolean isActive = true;
				while (isActive) {
					int readyChannels = mSelector.select(DEFAULT_SELECT_TIMEOUT);
					if (readyChannels > 0) {
						Set<SelectionKey> seletionKey = mSelector.selectedKeys();
						Iterator<SelectionKey> selectIterator = seletionKey.iterator();
						while (selectIterator.hasNext()) {
							SelectionKey selectKey = selectIterator.next();
							// Keys must be removed from the selected set by hand, or the same
							// event would be handled again on the next select.
							selectIterator.remove();
							boolean httpFinish = false;
							// Channels from earlier requests may still have keys in this selector,
							// so each key is matched against the current socket and pipe.
							if (selectKey.channel().equals(mSocketChannel)) {
								// 4.1 socket channel
								if (selectKey.isReadable()) {
									respond.clear();
									int respondLen = mSocketChannel.read(respond);
									if (respondLen > 0) {
										// 4.1.1 really have datas
										httpFinish = handleRespondData(respond.array(), 0, respondLen);
									} else if (respondLen == -1) {
										// 4.1.2 connection is closed by server
										httpFinish = handleNoMoreRespondData();
									} else {
										// 4.1.3 error happen code:7
										httpFinish = true;
										abortCurrentRequest(7, null);
									}
									if (httpFinish) {
										// 4.1.4 transaction finished
										isActive = false;
									}
								} else if (selectKey.isConnectable()) {
									// 4.2 socket connected
									mSocketChannel.finishConnect();
									// After connecting, interest switches from OP_CONNECT to
									// OP_READ. Registering again with the same selector only
									// updates the existing key.
									mSocketChannel.write(ByteBuffer.wrap(sReq.getBytes()));
									mTransactionStatus = TransactionStatus.TS_SENDED_HEADER;
									mSocketChannel.register(mSelector, SelectionKey.OP_READ);
								} else {
									// donot care write event, write to socket immediately
									Log.d(TAG, "shit select!!");
								}
							} else if (selectKey.channel().equals(mPipeSource) && selectKey.isReadable()) {
								// 4.3 pipe channel
								// cancel by another thread
								isActive = false;
								mHttpKeepAlive = false;
								break;
							} else {
								// 4.4 something else, should never reach here!
								Log.w(TAG, "old channel selected!!" + selectKey.toString());
								// Cancelling the stale key stops it from being selected again.
								selectKey.cancel();
							}
						}
					}
					if (isActive) {
						isActive = !checkHttpRequestTimeout();
					}
				}
			} catch (ConnectException e) {
				mHttpKeepAlive = false;
				e.printStackTrace();
				Log.e(TAG, "Shit! no route to houst or server refused");
				abortCurrentRequest(10, e.getMessage());
			} catch (AsynchronousCloseException e) {
				mHttpKeepAlive = false;
				e.printStackTrace();
				Log.e(TAG, "Shit! Should never reach here!!!");
				Log.e(TAG, "Shit! we never close this socket from another thread, but use pipe!!!");
			} catch (ClosedChannelException e) {
				// [NOTE]: if network delivers Content-Length header to us, we don't need this branch
				handleNoMoreRespondData();
			} catch (SocketException e) {
				mHttpKeepAlive = false;
				e.printStackTrace();
				Log.w(TAG, "maybe EACCES (Permission denied) or Wi-Fi disappear");
				abortCurrentRequest(21, null);
			} catch (IOException e) {
				mHttpKeepAlive = false;
				e.printStackTrace();
				abortCurrentRequest(21, null);
			} catch (Exception e) {
				Log.e(TAG, "should never reach here!!!");
				Log.e(TAG, "unhandle exception!!!");
				e.printStackTrace();
				abortCurrentRequest(21, null);
			}

			// Every abort path has already cleared mHttpKeepAlive, so only a completed keep-alive
			// response leaves the socket open for the next request.
			if (!mHttpKeepAlive) {
				closeSocket();
			}
		}
		closeSocket();
		try {
			if (mPipeSource != null) {
				mPipeSource.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "run end");
	}

	/**
	 * Returns true once the request is finished, whether by success or abort, which ends the
	 * select loop. In the header phase the whole buffer is re-scanned on each read until
	 * "\r\n\r\n" appears. The header text is then cut just after that marker, so later length
	 * arithmetic separates header from body.
	 */
	private boolean handleRespondData(byte[] data, int off, int len) {
		// 1. if still in TS_SENDED_HEADER, read all header datas
		if (mTransactionStatus == TransactionStatus.TS_SENDED_HEADER) {
			mCacheRespond.append(data, 0, len);
			// checkRespondHeader reads the first six bytes, so at least that many must be buffered
			// first.
			if (mCacheRespondHeader.length() == 0 && mCacheRespond.length() < 6) {
				// status line not complete yet, continue receive
				return false;
			}
			if (!checkRespondHeader()) {
				return true;
			}
			int headerLen = mCacheRespondHeader.indexOf("\r\n\r\n");
			if (headerLen != -1) {
				mTransactionStatus = TransactionStatus.TS_RECEIVED_HEADER;
				mCacheRespondHeader.delete(headerLen + 4, mCacheRespondHeader.length());
				if (!parseRespondHeader()) {
					return true;
				}
				if (!handleRespondHeader()) {
					return true;
				}
			} else {
				// continue receive
				return false;
			}
		} else {
			mCacheRespond.append(data, 0, len);
		}

		// Example: a 120-byte header with 400 bytes buffered gives a body of 280 bytes counted so
		// far.
		if (mCacheRespond.length() - mCacheRespondHeader.length() > MAX_HTTP_BODY_LENGTH) {
			abortCurrentRequest(4, "Respond body too large");
			return true;
		}

		// 2. still in TS_RECEIVED_HEADER / TS_RECEIVING_BODY, read all body datas
		if (mHttpContentLength == 0 || mHttpContentLength > mCacheRespond.length() - mCacheRespondHeader.length()) {
			mTransactionStatus = TransactionStatus.TS_RECEIVING_BODY;
			return false;
		}

		if (mCacheRespond.length() > mHttpContentLength + mCacheRespondHeader.length()) {
			Log.e(TAG, "dump data chars:" + getCharString(data, len));
			Log.e(TAG, "dump data hex:" + getHexString(data, len));
			Log.e(TAG, "Never!!! server error");
			// Bytes past the declared length are dropped, so body and header offsets stay
			// consistent.
			mCacheRespond.setLength(mHttpContentLength + mCacheRespondHeader.length());
		}

		if (mHttpKeepAlive) {
			mTransactionStatus = TransactionStatus.TS_FINISH_KEEPALIVE;
		} else {
			mTransactionStatus = TransactionStatus.TS_FINISH_CLOSE;
		}
		copyCacheRespond();
		finishCurrentRequest();
		return true;
	}

	/**
	 * The body is the tail of the raw buffer starting at the header length. If the header was
	 * never completed, mHeaderLen keeps however much partial header text was built.
	 */
	private void copyCacheRespond() {
		mCurrentReq.mHeaderLen = mCacheRespondHeader.length();
		byte[] header = mCacheRespond.toByteArray();
		int bodyLen = mCacheRespond.length() - mCacheRespondHeader.length();
		byte[] body = new byte[bodyLen];
		for (int i = mCacheRespondHeader.length(), j = 0; i < header.length; i++, j++) {
			body[j] = header[i];
		}
		mCurrentReq.mData = body;

		// [NOTE]: we recreate a body buffer here for next round get data, we do not reuse this
		// buffer! Maybe we should use java byte[] to replace ByteArrayBuffer;
		mCacheRespond = new ByteArrayBuffer(DEFAULT_INIT_CAPACITY_SMALL);
	}

	/**
	 * When nothing was received, this still delivers an empty body with the current status code.
	 */
	private boolean handleNoMoreRespondData() {
		// called when the connection is closed, the response ends here
		Log.d(TAG, "handle no more!");
		mHttpKeepAlive = false;
		mTransactionStatus = TransactionStatus.TS_FINISH_CLOSE;
		copyCacheRespond();
		finishCurrentRequest();
		return true;
	}

	private void beginNewRequest() {
		mCacheRespond = new ByteArrayBuffer(DEFAULT_INIT_CAPACITY_SMALL);
		mCacheRespondHeader = new StringBuilder();
		mCacheHttpHeaderMap = new HashMap<String, String>();
		mTransactionStatus = TransactionStatus.TS_INIT;
		mHttpContentLength = 0;
	}

	/**
	 * The listener runs on the handler's thread, not on this worker. The request object is
	 * captured in a final local, because mCurrentReq is replaced by the next request.
	 */
	private void finishCurrentRequest() {
		mLastRequestTime = System.currentTimeMillis();
		// Requests whose status is TS_CANCELED get no callback.
		if (mTransactionStatus != TransactionStatus.TS_CANCELED) {
			// [note] use post instead of sendMessage, for that client connect is not same to UI
			// thread
			final HttpRequestQueue.HttpRequest finalReq = mCurrentReq;
			mRequestQueue.mHandler.post(new Runnable() {
				@Override
				public void run() {
					finalReq.mRequestListener.OnRequestFinish(finalReq.mHttpCode, finalReq.mStatusCode, finalReq.mData);
				}
			});
		}
	}

	private boolean checkHttpRequestTimeout() {
		if (mCurrentReq.mTimeoutMs > 0) {
			long currentMilli = System.currentTimeMillis();
			if (currentMilli > mCurrentReq.mStartTimeMillis + mCurrentReq.mTimeoutMs) {
				Log.w(TAG, "HTTP REQ TIMEOUT:" + mCurrentReq.toString());
				mHttpKeepAlive = false;
				// A timeout during connect reports code 2, and a timeout at any later stage
				// reports code 6.
				if (mTransactionStatus == TransactionStatus.TS_CONNECTING) {
					abortCurrentRequest(2, null);
				} else {
					abortCurrentRequest(6, null);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * The "HTTP/" prefix is checked only on the first pass, while the header text is still empty.
	 * On later passes the header text is rebuilt from the whole buffer, so it can hold body bytes
	 * until the caller trims it.
	 */
	private boolean checkRespondHeader() {
		if (mCacheRespondHeader.length() == 0) {
			char[] tmp = new char[6];
			for (int i = 0; i < 6; i++) {
				tmp[i] = (char) mCacheRespond.byteAt(i);
			}
			if (!(new String(tmp)).startsWith("HTTP/")) {
				// should not reach here, if come here, code yourself or need rewrite;
				// maybe server down, r third part intercept return an error html
				abortCurrentRequest(4, null);
				return false;
			}
		}
		if (mCacheRespond.length() >= MAX_HTTP_HEADER_LENGTH) {
			abortCurrentRequest(4, null);
			return false;
		}
		byte[] byteHttpHeader = mCacheRespond.toByteArray();
		String header = getCharString(byteHttpHeader, byteHttpHeader.length);
		if (mCacheRespondHeader.length() != 0) {
			mCacheRespondHeader = new StringBuilder();
		}
		mCacheRespondHeader.append(header);
		return true;
	}

	private boolean parseRespondHeader() {
		// Each line is either the status line or a "Key: Value" pair. Keys are case-sensitive, and
		// lines that do not split into exactly two parts on ": " are ignored.
		String[] lines = mCacheRespondHeader.toString().split("\r\n");
		for (int i = 0; i < lines.length; i++) {
			String currentLine = lines[i];
			if (currentLine.startsWith("HTTP/")) {
				// The split limit of 3 keeps spaces inside the reason phrase. For example,
				// "HTTP/1.1 404 Not Found" gives a code of "404" and a message of "Not Found".
				String[] items = currentLine.split(" ", 3);
				if (items.length != 3) {
					Log.e(TAG, "Invalid Http Header!!!" + items.toString());
					Log.e(TAG, "Invalid Http Header!!!" + items.toString());
					abortCurrentRequest(4, null);
					return false;
				}
				mCacheHttpHeaderMap.put("HttpVersion", items[0]);
				mCacheHttpHeaderMap.put("HttpCode", items[1]);
				mCacheHttpHeaderMap.put("HttpMsg", items[2]);

				// mSessionConflict lasts beyond this request, because
				// handleSimpleSessionHeartBeart reports it for local heartbeat answers.
				mSessionConflict = false;
				try {
					mCurrentReq.mStatusCode = Integer.valueOf(items[1]);
					if (mCurrentReq.mStatusCode == 409) {
						mSessionConflict = true;
					}
				} catch (Exception e) {
					abortCurrentRequest(4, null);
					return false;
				}

				// If have 409 cf, we do not parse continously
				if (mSessionConflict) {
					abortConflitImmediatelly();
					return false;
				}
			} else {
				String[] keyValue = currentLine.split(": ");
				if (keyValue.length == 2) {
					mCacheHttpHeaderMap.put(keyValue[0], keyValue[1]);
				}
			}
		}
		return true;
	}

	/**
	 * Only the exact keys "Content-Length" and "Connection" are read. A missing Content-Length
	 * leaves mHttpContentLength at 0, which switches to read-until-close.
	 */
	private boolean handleRespondHeader() {
		String sContentLength = mCacheHttpHeaderMap.get("Content-Length");
		if (sContentLength != null) {
			try {
				mHttpContentLength = Integer.valueOf(sContentLength);
			} catch (Exception e) {
				// should not reach here, maybe third part intercept return an error html
				e.printStackTrace();
				abortCurrentRequest(4, "Invalid Respond Content-Length");
				return false;
			}
			if (mHttpContentLength < 0 || mHttpContentLength > MAX_HTTP_BODY_LENGTH) {
				mHttpContentLength = 0;
				abortCurrentRequest(4, "Invalid Respond Content-Length");
				return false;
			}
		}

		// Any Connection value other than "close", for example "Keep-Alive", keeps the socket
		// open. A response with no Connection header closes it.
		String sKeepAlive = mCacheHttpHeaderMap.get("Connection");
		if (sKeepAlive != null) {
			if (sKeepAlive.equals("close")) {
				// If the response includes a "Connection: close" header, the server will
				// not maintain a persistent connection
				mHttpKeepAlive = false;
			} else {
				mHttpKeepAlive = true;
			}
		} else {
			mHttpKeepAlive = false;
		}
		return true;
	}

	/**
	 * Only the part from the first '?' on is percent-encoded, with the characters in
	 * ALLOWED_URI_CHARS kept as they are. For example, "/a?x=1 2" becomes "/a?x=1%202", while the
	 * path before the '?' is sent unchanged. The request line is followed straight away by the
	 * blank line that ends the header.
	 */
	private String encodeHttpRequest(String url) {
		String sReq;
		int idxQuestionMark = url.indexOf('?');
		String tmpUrl;
		if (idxQuestionMark != -1) {
			tmpUrl = url.substring(0, idxQuestionMark) + Uri.encode(url.substring(idxQuestionMark), ALLOWED_URI_CHARS);
		} else {
			tmpUrl = url;
		}
		sReq = "GET " + tmpUrl + " HTTP/1.1\r\n\r\n";
		return sReq;
	}

	/**
	 * Clearing keep-alive makes run() close the socket after this request, so leftover bytes of
	 * the aborted response never reach the next one.
	 */
	private void abortCurrentRequest(int code, String msg) {
		mCurrentReq.mHttpCode = code;
		mCurrentReq.mData = null;
		finishCurrentRequest();
		mHttpKeepAlive = false;
	}

	/**
	 * Reports the status code as 409 with HTTP code 0 and no data, as a heartbeat answered locally
	 * does.
	 */
	private void abortConflitImmediatelly() {
		mCurrentReq.mHttpCode = 0;
		mCurrentReq.mStatusCode = 409;
		mCurrentReq.mData = null;
		finishCurrentRequest();
		mHttpKeepAlive = false;
	}

	private boolean handleSimpleSessionHeartBeart() {
		// mLastRequestTime starts at 0, so the first heartbeat is always sent over the network.
		if (mCurrentReq.mUrl.contains(SESSION_HEARTBEAT) && System.currentTimeMillis() - mLastRequestTime <= SESSION_TIMER_INTERVAL) {
			// a request finished recently, so answer the heartbeat without sending it
			final HttpRequestQueue.HttpRequest finalReq = mCurrentReq;
			mRequestQueue.mHandler.post(new Runnable() {
				@Override
				public void run() {
					// The result reflects the conflict state of the last parsed status line, read
					// when the handler runs.
					if (mSessionConflict) {
						finalReq.mRequestListener.OnRequestFinish(0, 409, null);
					} else {
						finalReq.mRequestListener.OnRequestFinish(0, 200, null);
					}
				}
			});
			return true;
		}
		return false;
	}

	public static String getHexString(byte[] bytes, int len) {
		int i, idx;
		// Each byte yields two output chars.
		char[] ret = new char[len << 1]; // convert bytes to hex chars
		for (i = 0, idx = 0; i < len; i++) {
			// The 0xFF mask turns the signed byte into 0..255, and doubling it gives the table
			// offset of its two chars. For example, byte -1 becomes 255, which reads index 510 and
			// then 511.
			int index = (bytes[i] & 0xFF) << 1;
			ret[idx++] = BYTE2HEX[index++];
			ret[idx++] = BYTE2HEX[index];
		}
		return new String(ret);
	}

	/**
	 * Produces exactly one char per byte, which the header-length arithmetic above depends on. The
	 * cast sign-extends bytes above 0x7F, so byte -23 becomes char 0xFFE9.
	 */
	public static String getCharString(byte[] data, int len) {
		StringBuilder strB = new StringBuilder();
		for (int i = 0; i < len; i++) {
			strB.append((char) data[i]);
		}
		return strB.toString();
	}
}
