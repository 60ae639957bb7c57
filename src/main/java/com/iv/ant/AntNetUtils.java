/*
 * Wraps HttpURLConnection for three jobs: probing servers with Ping, fetching a JSON reply into an
 * AntResponse, and uploading a file as multipart form data over HTTP or HTTPS. Uploads share one
 * path: buildHttpCgi forms the URL, getHttpURLConnection or getHttpsURLConnection opens a
 * connection that has sent nothing yet, and uploadFile configures it, streams the body and
 * disconnects. HTTPS trusts the certificates in a BKS keystore loaded from an app raw resource, so
 * it needs a Context. Most failures come back as null, false, -1 or a STATUS_ code.
 */
package com.iv.ant;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import com.nordevik.eagle.R;

// static class used to encapsulate Http request and response.
// responses from all requests should be in json.

final public class AntNetUtils {

	private static final String TAG = "AntNetUtils";

	static final int HTTPS_PORT = 443;
	static final String HTTPS_SCHEME = "https://";
	static final int HTTP_PORT = 80;
	static final String HTTP_SCHEME = "http://";
	static final boolean USE_HTTPS_UPLOAD = true;
	private static final boolean DEBUG = true;
	/**
	 * Both are in milliseconds and used only in uploadFile; Ping and httpGetAntServer use a fixed
	 * 5000 ms.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int OPERATION_TIMEOUT = 60000;

	/**
	 * uploadFile returns STATUS_OK whenever no exception occurs. An HTTP error reply makes
	 * getInputStream throw, which gives STATUS_ERROR.
	 */
	public static final int STATUS_OK = 200;
	public static final int STATUS_ERROR = 400;
	public static final int STATUS_IO_ERROR = 401;
	public static final int STATUS_BAD_REQUEST_ERROR = 402;
	public static final int STATUS_SERVER_ERROR = 403;
	public static final int STATUS_SERVER_BUSY = 501;

	
	/**
	 * Holds one server reply: Msg, Data and Code from the top-level object, plus the whole object
	 * and the raw text.
	 */
	static public class AntResponse {
		public String mMsg;
		public String mData;
		public int mCode;
		public JSONObject mJson;
		public String mOriResponse;
		
		public static final String ANT_RSP_KEY_ROUTE = "Route";
		public static final String ANT_RSP_KEY_SYSTEM_LATENCY = "SystemLatency";
		public static final String ANT_RSP_KEY_ROUTE_SEQ = "RouteSeq";

		/**
		 * mOriResponse is set first, so the raw text is kept even when parsing fails. Msg, Data
		 * and Code must all be present, or false is returned and mJson keeps its old value. The
		 * Exception catch also takes the ClassCastException from a reply that is not a JSON
		 * object.
		 */
		public boolean parseJson(String rspStr) {
			mOriResponse = rspStr;
			boolean rtn = false;
			try {

				JSONTokener jsonParser = new JSONTokener(rspStr);

				JSONObject joResponse = (JSONObject) jsonParser.nextValue();
				mMsg = joResponse.getString("Msg");
				mData = joResponse.getString("Data");
				mCode = joResponse.getInt("Code");
				mJson = joResponse;
				rtn = true;
			} catch (JSONException ne) {
				ne.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return rtn;
		}
	}

	/**
	 * Tries the URLs in order and returns true at the first one that answers 200. A non-200 reply,
	 * a bad URL or an I/O error moves on to the next URL. An unknown host ends the scan with false
	 * and leaves later URLs untried. An empty array gives false.
	 */
	public static boolean Ping(String[] urlPath) {
		boolean canPing = false;
		boolean noRoute = false;

		Log.d(TAG,"Ping runing");
		for (int i = 0; i < urlPath.length; i++) {
			Log.d(TAG,"Ping addr:" + urlPath[i]);
			HttpURLConnection conn = null;
			try {
				URL url = new URL(urlPath[i]);
				conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(5000);
				conn.setConnectTimeout(5000);

				// getResponseCode sends the GET and waits, bounded by the 5 s connect and read
				// timeouts.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					continue;
				}
				Log.i(TAG,"Ping addr:" + urlPath[i] + " OK");
				canPing = true;
				break;

			} catch (UnknownHostException ue) {
				noRoute = true;
				Log.i(TAG,"no route to host:" + urlPath[i]);
				break; // no route, break the loop
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
				if(noRoute)
					break;
			}
		}
		Log.d(TAG,"Ping Finish ");
		return canPing;
	}

	// check if we can get Route Info from server
	// check OK return Antresponse with JsonObj inside.
	// otherwise return null;
	public static AntResponse httpGetAntServer(String httpUrl) {
		// rtn is created up front for parseJson and replaced by null unless a 200 reply parsed. A
		// non-200 code, a network error or bad JSON all give null.
		AntResponse rtn = new AntResponse();
		boolean rltFlag = false;
		HttpURLConnection connection = null;
		Log.d(TAG,"httpGetAntServer:" + httpUrl);
		try {
			URL url = new URL(httpUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(5000);
			connection.setConnectTimeout(5000);
			if (connection.getResponseCode() == 200) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream()));
				StringBuilder response = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					response.append(line);
				}
				if(rtn.parseJson(response.toString())){
					rltFlag = true;
				}
				reader.close();
			}

		} catch (UnknownHostException ue) {
			Log.i(TAG,"no route to host:" + httpUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		if (!rltFlag)
			rtn = null;
		return rtn;
	}	
	

	/**
	 * httpsCgi must be an https URL, or the cast below throws an uncaught ClassCastException. A
	 * new TLS context trusting R.raw.mykeystore is built on each call, and nothing is sent. Setup
	 * failures return null, and the keystore stream is closed either way.
	 */
	private static HttpURLConnection getHttpsURLConnection(String httpsCgi, Context ctx) {
		boolean failed = false;
		HttpURLConnection connection = null;
		SSLContext result = null;
		InputStream in = null;
		try {
			KeyStore ks = KeyStore.getInstance("BKS");
			in = ctx.getResources().openRawResource(R.raw.mykeystore);
			if (in == null) {
				Log.w(TAG,"R.raw.mykeystore not loaded!");
				return null;
			}
			ks.load(in, "KEYSTORE_PASSWORD".toCharArray());

			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(tmfAlgorithm);
			tmf.init(ks);

			result = SSLContext.getInstance("TLS");
			// The null key managers mean no client certificate is offered; the null SecureRandom
			// takes the default.
			result.init(null, tmf.getTrustManagers(), null);
		} catch (KeyStoreException e1) {
			e1.printStackTrace();
			failed = true;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			failed = true;
		} catch (KeyManagementException e) {
			e.printStackTrace();
			failed = true;
		} catch (CertificateException e) {
			e.printStackTrace();
			failed = true;
		} catch (IOException e) {
			e.printStackTrace();
			failed = true;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (failed) {
			return null;
		}

	    Log.d(TAG, "url>>: " + httpsCgi);
		URL url = null;
		try {
			url = new URL(httpsCgi);
			connection = (HttpsURLConnection) url.openConnection();
			((HttpsURLConnection) connection).setSSLSocketFactory(result
					.getSocketFactory());
		} catch (MalformedURLException e) {
			e.printStackTrace();
			failed = true;
		} catch (IOException e) {
			e.printStackTrace();
			failed = true;
		}

		if (failed) {
			connection = null;
		}

		return connection;
	}
	
	/**
	 * Only creates the connection object, since openConnection sends nothing. Failures here return
	 * null.
	 */
	private static HttpURLConnection getHttpURLConnection(String httpCgi) {
		boolean failed = false;
		HttpURLConnection connection = null;

	    Log.d(TAG, "uploadUrl: " + httpCgi);
		URL url = null;
		try {
			url = new URL(httpCgi);
			connection = (HttpURLConnection) url.openConnection();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			failed = true;
		} catch (IOException e) {
			e.printStackTrace();
			failed = true;
		}

		if (failed) {
			connection = null;
		}

		return connection;
	}

	// directly use http for cgi request
	public static int uploadToServerHttp(String serverIp, String fileName,
			byte[] buf) {

		// The URL is the http scheme, serverIp, port 80 and /upload. Wrapping buf in a
		// ByteArrayInputStream lets available() in uploadFile report its full length for
		// Content-Length.
		String uploadUrl = buildHttpCgi(serverIp, "/upload");
		HttpURLConnection httpConn = getHttpURLConnection(uploadUrl);
		ByteArrayInputStream is = new ByteArrayInputStream(buf);

		return uploadFile(uploadUrl, fileName, is, httpConn);
	}
	
	
	/**
	 * Returns -1 when ctx is null or the HTTPS connection can't be made, otherwise uploadFile's
	 * code. A port of 0 or less falls back to 443.
	 */
	public static int uploadToServer(String serverIp, int port, String fileName, InputStream is, Context ctx) {
		int rtn = -1;
		String uploadUrl;
		HttpURLConnection httpConn;

	    uploadUrl = buildHttpCgi("https://", serverIp, port>0?port:HTTPS_PORT, "/upload");
		
		if(ctx == null) {
			Log.e(TAG, "HTTPS need context!");
		} else {
			httpConn = getHttpsURLConnection(uploadUrl, ctx);
			if(httpConn != null) {
				rtn = uploadFile(uploadUrl, fileName, is, httpConn);
			}
			
		}
		
		return rtn;
	}
	
	/**
	 * Sends one multipart/form-data POST with a single part named uploadfile; setDoOutput(true)
	 * makes HttpURLConnection use POST. The reply is only logged. If fileName or is is null,
	 * nothing is written and STATUS_OK comes back. The connection is disconnected in every case.
	 */
	private static int uploadFile(String uploadUrl, String fileName,
			InputStream is, HttpURLConnection httpConn) {
		// multi-part data:
		// for upload URL, this is a form post.
		String boundary = "----WebKitFormBoundaryDOAy9SslKABNpPuK";
		String prefix = "--";
		String CENTER = "\r\n";

		HttpURLConnection connection = httpConn;
		int rtn = STATUS_OK; 
		try {
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(OPERATION_TIMEOUT);

			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);

			if (fileName != null && is != null) {
				String fH = "Content-Disposition: form-data; name=\"uploadfile\"; filename=\""+ fileName + "\"" + CENTER;
				String fH2 = "Content-Type: application/octet-stream"+ CENTER + CENTER;
				
				 StringBuffer formStringBuilder = new StringBuffer();
				 // The opening delimiter is "--" plus the boundary, then the part headers, ending
				 // in an empty line before the file bytes.
				 StringBuffer formStringBuilderWork = formStringBuilder.append(prefix).append(boundary).append(CENTER).append(fH).append(fH2);
				 
				 // Fixed-length mode needs the exact body size up front: header bytes +
				 // is.available() + trailer bytes (boundary length + 8). This holds only if
				 // available() counts every remaining byte, as a ByteArrayInputStream does; a
				 // 1000-byte buffer adds exactly 1000. A mismatch fails the request with an
				 // IOException.
				 int ctLen = formStringBuilderWork.toString().getBytes().length+is.available()+(CENTER+prefix+boundary+prefix+CENTER).getBytes().length;
				 connection.setFixedLengthStreamingMode(ctLen);
				 DataOutputStream request = new DataOutputStream(connection.getOutputStream());
				 request.write(formStringBuilderWork.toString().getBytes());
				 
				 int bytesRead;
				 byte[] buf = new byte[1024];
				 while ((bytesRead = is.read(buf)) != -1) {  
					 request.write(buf, 0, bytesRead);  
				 }
				 is.close();
				 request.write((CENTER + prefix + boundary + prefix + CENTER).getBytes());  
				 request.flush();
				 // Waits for the server's reply, which is read in 1 KB chunks into buf only for
				 // logging.
				 InputStream inputData = new BufferedInputStream(connection.getInputStream());
				 int len=0;
				 while((len = inputData.read(buf)) != -1){
					 Log.d(TAG, "return bytes: " + len);
					 Log.d(TAG, "return data: " +byteToString(buf, len));
				 }
				 inputData.close();
				 request.close();
				}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			rtn = STATUS_BAD_REQUEST_ERROR;
		} catch (ProtocolException e) {
			e.printStackTrace();
			rtn = STATUS_BAD_REQUEST_ERROR;
		} catch (IOException e) {
			e.printStackTrace();
			rtn = STATUS_ERROR;
		}finally {
			 if(connection != null) {  
				 connection.disconnect();  
			 }
		}
		return rtn;
	}
	
	/**
	 * A maxlen of 0 or less, or longer than the buffer, means the whole buffer. Bytes are widened
	 * one by one, not decoded, so each byte becomes the char of the same value (0x00 to 0xFF).
	 */
	private static String byteToString(byte[] inBuf, int maxlen) {
		String rtnStr = "";
		if (inBuf.length < maxlen || maxlen <= 0) {
			maxlen = inBuf.length;
		}
		for(int i = 0; i < maxlen; i++){
			rtnStr = rtnStr + (char)(inBuf[i] & 0xFF);
		}
		return rtnStr;
	}
	

	// build HTTP cgi request url
	static public String buildHttpCgi(String ip, String path) {
		return buildHttpCgi(HTTP_SCHEME, ip, HTTP_PORT, path);
	}
	
	static public String buildHttpCgi(String ip, int port, String path) {
		return buildHttpCgi(HTTP_SCHEME, ip, port, path);
	}
	
	/**
	 * Plain concatenation that always writes the port; ip and path are joined as given, so path
	 * should begin with '/'.
	 */
	static private String buildHttpCgi(String prefix, String ip, int port, String path) {
		StringBuilder sb = new StringBuilder();
		sb.append(prefix).append(ip).append(":").append(port).append(path);
		return sb.toString();
	}
}
