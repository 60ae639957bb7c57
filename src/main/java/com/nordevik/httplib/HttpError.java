/*
 * Turns a numeric request error code into text, either as a fixed English string or as an Android
 * string resource id. Both switches cover the same eight codes, and any other code gets a generic
 * message.
 */
package com.nordevik.httplib;

import com.nordevik.eagle.R;

/**
 * Texts for the error codes HttpWorkerRunnable sets on a request.
 */
public class HttpError {

	public static String getMsg(int error) {
		switch (error) {
		case 0:
			return "ok";
		case 1:
			return "request encoding failed";
		case 2:
			return "connect timeout";
		case 4:
			return "invalid response";
		case 6:
			return "response timeout";
		case 7:
			return "read returned nothing";
		case 10:
			return "connection refused or no route to host";
		case 21:
			return "socket error";
		default:
			// Unlisted codes keep their number, so 5 gives "network error 5".
			return "network error " + error;
		}
	}

	public static int getMsgResId(int error) {
		switch (error) {
		case 0:
			return R.string.http_error_ok;
		case 1:
			return R.string.http_error_encode;
		case 2:
			return R.string.http_error_connect_timeout;
		case 4:
			return R.string.http_error_invalid_response;
		case 6:
			return R.string.http_error_response_timeout;
		case 7:
			return R.string.http_error_no_data;
		case 10:
			return R.string.http_error_refused;
		case 21:
			return R.string.http_error_socket;
		default:
			// The resource fallback carries no code, unlike getMsg.
			return R.string.http_error_general;
		}
	}
}
