/*
 * Performs the module's HTTP work: fetching a text or JSON document with GET, probing a list of
 * addresses for reachability, and sending a stream as a multipart form upload. A DownloadRequest
 * describes what to fetch, and inetHttpGet fills a DownloadResponse, whose setResponse parses the
 * body as JSON only for TYPE_JSON_INFO and decides whether mHttpCode becomes STATUS_OK. Uploads
 * build a URL with buildHttpCgi, open a plain or HTTPS connection, then pass it to uploadFile,
 * which writes the form body and always disconnects. Outcomes are plain ints: STATUS_* values for
 * requests and kDownCode* values for downloads.
 */
package com.nordevik.upgrade;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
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
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

///this class contain all http request 
public final class CameraNetUtils {
	
	/**
	 * Result of one request; mHttpCode starts at STATUS_ERROR and inetHttpGet only sets it to
	 * STATUS_OK once a body was read and accepted by setResponse.
	 */
	public static class DownloadResponse{
		public int mRequestType ;
		public int mStatusCode ;//download status , OK or download failed 
		
		
		public int mHttpCode ;//http request get status
		public long mDownloadedLength ;//current download length
		public String mStrResponse ;
		public String mSaveFirmwarePath;
		public String mBinName ;
		public long mByteLoaded; //download file length

		/**
		 * type should be one of the DownloadRequest.TYPE_* values, because setResponse compares it
		 * with TYPE_JSON_INFO to decide whether to parse the body.
		 */
		public DownloadResponse(int type){
			mRequestType = type;
			mHttpCode = STATUS_ERROR ;
		}
		

		// if is json , go parse json
		public boolean setResponse(String rsp) {
			// Non-JSON types always return true; for TYPE_JSON_INFO the result is parseJson's.
			// mDownloadedLength counts characters, not bytes, and is left unchanged when rsp is
			// null.
			boolean ret = true ;
			mStrResponse = rsp;
			if (rsp != null)
				mDownloadedLength = rsp.length();
			
			if( mRequestType == DownloadRequest.TYPE_JSON_INFO ){
				ret = parseJson();
			}
			
			return ret;
		}
		
		/**json file parsing, expects a root object holding a "Zcamera" array
		*/
		public JSONArray mJsonZcamera ;
	    /**
	     * Key of the array that parseJson requires in the root object.
	     */
	    public static final String TAG_ZCAMERA = "Zcamera";
	    /**
	     * Returns true only when the first value of the body is a JSON object holding a "Zcamera"
	     * array; a non-object first value throws ClassCastException, which the general catch turns
	     * into false. On failure mJsonZcamera keeps whatever value it had before.
	     */
	    private boolean parseJson() {
	    	boolean ret = false;
			Log.d(TAG, "paring json:" + this.mStrResponse);
	        try {
	            JSONTokener jsonParser = new JSONTokener(mStrResponse);
	            // First object is dictionary
	            JSONObject rootObject = (JSONObject) jsonParser.nextValue();

	            // ZCamera
				mJsonZcamera = rootObject.getJSONArray(TAG_ZCAMERA);
				ret = true;
	        } catch (JSONException ex) {
	            ex.printStackTrace();
	        } catch (Exception e) {
	        	 e.printStackTrace();
	        }
	        return ret;
	    }


	}
	
	/**
	 * Describes one fetch; mFileName and mMd5VerifyHex are only stored here and not read by this
	 * class.
	 */
	public static class DownloadRequest{
		public DownloadRequest(int type,String url){
			mType = type ;
			mUrl = url ;
		}
		public String mUrl ; // url for the download request 
		/**
		 * TYPE_JSON_INFO is the only type that changes how DownloadResponse handles a body.
		 */
		public static final int TYPE_JSON_INFO = 0, TYPE_FIRMWARE_FILE = 1, TYPE_RAW_STRING = 3 ;

		public int mType ;
		public String mFileName ; // file name for the local save
		/**
		 * Returns null instead of throwing when mUrl is malformed, so callers must check the
		 * result.
		 */
		public URL toUrl() {
			URL url = null;
			try {
				url = new URL(mUrl);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			return url;
		}

		public String mMd5VerifyHex;
	}
	
	/**
	 * Download outcome codes, kept apart from the STATUS_* request codes; note that
	 * kDownCodeMd5VerifyFailed (20) and kDownCodeUnknown (99) lie outside the 0 to 8 run.
	 */
	public static final int kDownCodeOK = 0;
	public final static int kDownCodeFailedOutOfSpace = 1;
	public final static int kDownCodeFailedNetwork = 2;
	public final static int kDownCodeFailedNotCompatible = 3 ;
	public final static int kDownCodeCancel = 4 ; //user cancel download
	public final static int kDownCodeDownloadItemError = 5 ;
	public final static int kDownCodeAccessStorage = 6;//storage error
	public final static int kDownCodeFileNotFound = 7;
	public final static int kDownCodePause = 8; //user pause 
	public final static int kDownCodeUnknown = 99 ;
	public final static int kDownCodeMd5VerifyFailed = 20 ; //md5 not match 

	private static final String TAG = "CameraNetUtils"; 
	
	/**
	 * All timeouts are in milliseconds: uploads use 10 s to connect and 60 s to read, inetHttpGet
	 * uses 15 s and 10 s.
	 */
	private static final int OPERATION_TIMEOUT = 60 * 1000;
	private static final int CONNECT_TIMEOUT = 10 * 1000;
	public static final int DOWN_CONNECT_TIMEOUT = 15*1000 ;
	public static final int DOWN_READ_TIMEOUT = 10*1000 ;
	/**
	 * 1048576 is 1024 * 1024 bytes.
	 */
	public  static final  int MB_BYTE = 1048576 ; 
	
	static final String HTTP_SCHEME = "http://";
	static final String HTTPS_SCHEME = "https://";
	static final int HTTP_PORT = 80;
	static final int HTTPS_PORT = 443;
	
	/**
	 * STATUS_OK and HTTP_REQUESTED_RANGE_NOT_SATISFIABLE match the HTTP codes of the same number;
	 * the other values are used as this class's own failure codes in mHttpCode and in uploadFile's
	 * result.
	 */
	public static final int STATUS_OK = 200;
	public static final int STATUS_ERROR = 400;
	public static final int STATUS_IO_ERROR = 401;
	public static final int STATUS_BAD_REQUEST_ERROR = 402;
	public static final int STATUS_SERVER_ERROR = 403;
	public static final int STATUS_ERR_URL = 501; // URL not correct
	public static final int STATUS_ERR_NO_ROUTE_TO_HOST = 9001;
	public static final int HTTP_REQUESTED_RANGE_NOT_SATISFIABLE = 416 ;

	
	private static final boolean DEBUG = true;
	/**
	 * Makes uploadToServer use the https scheme, default port 443 and getHttpsURLConnection.
	 */
	static final boolean USE_HTTPS_UPLOAD = true;
	

	/**
	 * Returns true only for an HTTP 200 whose body setResponse accepts; any other status leaves
	 * mHttpCode at STATUS_ERROR and returns false. A null downRsp returns false without any
	 * request.
	 */
	static public boolean inetHttpGet(String infoUrl, DownloadResponse downRsp) {
		boolean ret = false;
		if (downRsp == null)
			return ret;
		
		HttpURLConnection urlConn = null;
		
		// Reset first, so a STATUS_OK left from an earlier use of the same response object cannot
		// survive a failure.
		downRsp.mHttpCode = STATUS_ERROR ; // network failed now 
		Log.d(TAG, "inetHttpGet:" + infoUrl);
		try {
			URL url = new URL(infoUrl);
			urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setConnectTimeout(DOWN_CONNECT_TIMEOUT);
			urlConn.setReadTimeout(DOWN_READ_TIMEOUT);
			// getResponseCode connects and sends the GET, so connection failures surface here as
			// exceptions.
			int responseCode = urlConn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(
						new InputStreamReader(urlConn.getInputStream()));

				String line = null;
				StringBuilder sbForString = new StringBuilder();
				// readLine drops line terminators and the lines are joined with nothing between
				// them, so the body loses its line breaks; bytes are decoded with the platform
				// default charset.
				while ((line = br.readLine()) != null) {
					sbForString.append(line);
				}
				
				if( downRsp.setResponse(sbForString.toString()) )
				{
					ret = true;
					downRsp.mHttpCode = STATUS_OK; //status ok now
				}
				
				br.close();
			}
			
		} catch (UnknownHostException ex) {
			// This catch must stay ahead of the IOException one, since UnknownHostException, like
			// MalformedURLException, is a subclass of IOException.
			Log.i(TAG,"no route to host:"+infoUrl);
			downRsp.mHttpCode = STATUS_ERR_NO_ROUTE_TO_HOST; 
		} catch (MalformedURLException e) {
			e.printStackTrace();
			downRsp.mHttpCode = STATUS_ERR_URL;
		} catch (IOException e) {
			e.printStackTrace();
			downRsp.mHttpCode = STATUS_IO_ERROR;
		} finally {
			if (urlConn != null)
				urlConn.disconnect();
		}
		return ret;

	}
	
	static public boolean inetHttpDownloadFile(String infoUrl, DownloadResponse downRsp) {
		return false;
	}
	 
	/**
	 * Builds an HTTPS connection whose SSLContext trusts only the certificates in a BKS keystore,
	 * not the platform defaults, and supplies no client key. Returns null if the keystore cannot
	 * be prepared or the connection cannot be opened; no request is sent yet.
	 */
	private static HttpURLConnection getHttpsURLConnection(String httpsCgi,Context mcontext) {
		HttpURLConnection httpC = null;
		boolean hasException = false;

		SSLContext sslc = null;
		KeyStore keyStore;
		InputStream trustStoreStream = null;
		
		int id_cert =0;//  0 is null
		
		//load keystore 
		try {
			keyStore = KeyStore.getInstance("BKS");
			
			// Without a keystore resource id the method stops here with null, before any keystore
			// is loaded.
			if ( id_cert ==0) {
				Log.w(TAG,"R.raw.mykeystore not loaded!");
				return null; //stop now 
			}
			String trustPassword = "KEYSTORE_PASSWORD";
			keyStore.load(trustStoreStream, trustPassword.toCharArray());

			// init ssl context
			String algorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
			tmf.init(keyStore);
			sslc = SSLContext.getInstance("TLS");

			TrustManager[] trustManagers = tmf.getTrustManagers();
			sslc.init(null, trustManagers, null);

		} catch (KeyStoreException e1) {
			e1.printStackTrace();
			hasException = true;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			hasException = true;
		} catch (KeyManagementException e) {
			e.printStackTrace();
			hasException = true;
		} catch (CertificateException e) {
			e.printStackTrace();
			hasException = true;
		} catch (IOException e) {
			e.printStackTrace();
			hasException = true;
		} finally {
			// The stream is only closed when a resource id was set, because trustStoreStream stays
			// null otherwise.
			if(id_cert !=0){
				try {
					trustStoreStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (hasException)
			return null;

        Log.d(TAG, "uploadUrl: " + httpsCgi);
        URL url;
		try {
			url = new URL(httpsCgi);
			// The URL must be https, otherwise this cast throws ClassCastException, which is not
			// caught here.
			httpC = (HttpsURLConnection) url.openConnection();
			((HttpsURLConnection)httpC).setSSLSocketFactory(sslc.getSocketFactory());
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
			hasException = true;
		} catch (IOException e) {
			e.printStackTrace();
			hasException = true;
		}
		if (hasException) 
			return null;
		
		return httpC;
	}
	
	/**
	 * Opens a plain connection without sending anything; returns null for a malformed URL or an
	 * open failure.
	 */
	private static HttpURLConnection getHttpURLConnection(String httpCgi) {
		HttpURLConnection httpC = null;
		boolean hasException = false;

        Log.d(TAG, "uploadUrl: " + httpCgi);
        URL url;
		try {
			url = new URL(httpCgi);
			httpC = (HttpURLConnection) url.openConnection();
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
			hasException = true;
		} catch (IOException e) {
			e.printStackTrace();
			hasException = true;
		}
		if (hasException) 
			return null;
		
		return httpC;
	}
	
	public static int uploadToServerHttp(String server, String fileName, byte[] buf) {
        String uploadUrl = buildHttpCgi(server, "/upload");
        
        HttpURLConnection httpC = getHttpURLConnection(uploadUrl);
		ByteArrayInputStream bis = new ByteArrayInputStream(buf);
        	
		return uploadFile(uploadUrl, fileName, bis, httpC);
	}
	
	public static int uploadToServer(String server, int port, String fileName, InputStream is, Context mcontext) {
		int ret = -1;
		
		String uploadUrl;
		if (USE_HTTPS_UPLOAD)
			uploadUrl = buildHttpCgi(HTTPS_SCHEME, server, port <= 0 ? HTTPS_PORT : port, "/upload");
		else
			uploadUrl = buildHttpCgi(server, port <= 0 ? HTTP_PORT : port, "/upload");
		
		if (USE_HTTPS_UPLOAD) {
			if (mcontext == null) {
				Log.e(TAG, "HTTPS need context!");
			}
			else {
				HttpURLConnection httpC = getHttpsURLConnection(uploadUrl,mcontext);
				if (httpC != null)
					ret = uploadFile(uploadUrl, fileName, is, httpC);
			}
		}
		else {
			HttpURLConnection httpC = getHttpURLConnection(uploadUrl);
			if (httpC != null)
				ret = uploadFile(uploadUrl, fileName, is, httpC);
		}
		
		return ret;
	}
	
	/**
	 * Sends is as a single form part named "uploadfile". Returns STATUS_OK when fileName or is is
	 * null (nothing is sent), STATUS_BAD_REQUEST_ERROR for URL or protocol errors and STATUS_ERROR
	 * for other I/O failures, and disconnects on every path.
	 */
	private static int uploadFile(String uploadUrl, String fileName, InputStream is, HttpURLConnection httpConn) {
		int ret = STATUS_OK;
		String uploadMark = "----WebKitFormBoundaryDOAy9SslKABNpPuK";
		
	    try {
			        httpConn.setConnectTimeout(CONNECT_TIMEOUT);
			        httpConn.setReadTimeout(OPERATION_TIMEOUT);
			        httpConn.setDoOutput(true);
			        httpConn.setDoInput(true);
			        httpConn.setUseCaches(false);
		
			        // Upload file
			        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + uploadMark);
			        

			        if (fileName != null && is != null){
			        	
			        	String beginBoundary = "--" + uploadMark + "\r\n";
			        	String contentDisposition = "Content-Disposition: form-data; name=\"uploadfile\"; filename=\"" + fileName + "\"\r\n";
			        	String contentType = "Content-Type: application/octet-stream\r\n\r\n";
			        	String endBoundary = "\r\n--" + uploadMark + "--\r\n";
			        	String head = beginBoundary + contentDisposition + contentType;
			        	
			        	// The declared length must equal the bytes actually written, or
			        	// fixed-length streaming fails; this relies on is.available() giving the
			        	// whole remaining length, as ByteArrayInputStream does. Example: a
			        	// 150-byte head, 5000 payload bytes and a 44-byte end give 5194.
			        	int contentLenght = head.getBytes().length + is.available() + endBoundary.getBytes().length;
			        	httpConn.setFixedLengthStreamingMode(contentLenght);
			        	
			        	OutputStream out = new DataOutputStream( httpConn.getOutputStream());
		
			        	// print header
			        	out.write(head.getBytes());
		
			        	// print data
			        	byte[] bs = new byte[1024];
			        	int len;
			    	    // Copies in 1 KB chunks, then closes the caller's stream.
			    	    while ((len = is.read(bs)) != -1) {
			    	    	out.write(bs, 0, len);
			    	    	
			    	    }
			    	    is.close();
		
			    	    // print end
			    	    out.write(endBoundary.getBytes());
			    	    out.flush();
		
			    	    // get the server response
			    	    InputStream in = new BufferedInputStream(httpConn.getInputStream());
			    		// Reading the reply completes the exchange; its body is only logged, and
			    		// an HTTP error status surfaces as an IOException from getInputStream.
			    		while ((len = in.read(bs)) != -1) {
		    	    	    if (DEBUG) {
		    	    	    	Log.d(TAG, "return bytes: " + len);
		    	    	    	Log.d(TAG, "return data: " + byteToString(bs,len));
		    	    	    }
			    		}
			    	    in.close();
			    	    out.close();
			        }
		
	    } catch (MalformedURLException e) {
	        e.printStackTrace();
	        ret = STATUS_BAD_REQUEST_ERROR;
	    } catch (ProtocolException e) {
	        e.printStackTrace();
	        ret = STATUS_BAD_REQUEST_ERROR;
	    } catch (IOException e) {
	        e.printStackTrace();
	        ret = STATUS_ERROR;
	    } finally {
	    	if (httpConn != null)
	    		httpConn.disconnect();
	    }
		
	    return ret;
	}

	/**
	 * Tries each URL in order with 5 s timeouts and returns true on the first HTTP 200; other
	 * statuses and I/O errors move on to the next address. An empty array returns false; a null
	 * one throws NullPointerException.
	 */
	public static boolean pingServer(String[] mUrlsPath){
		boolean ret = false;
		Log.d(TAG,"Ping runing");
		boolean errorOccured = false;
		HttpURLConnection urlConn = null;
		for( int i = 0; i < mUrlsPath.length; i++)
		{
			Log.d(TAG,"Ping addr:"+ mUrlsPath[i]);
			try {
				URL url = new URL(mUrlsPath[i]);
				urlConn = (HttpURLConnection) url.openConnection();
				urlConn.setReadTimeout(5 * 1000);
				urlConn.setConnectTimeout(5 * 1000);
				int responseCode = urlConn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					Log.i(TAG,"Ping addr:"+ mUrlsPath[i] +" OK");
					ret = true;
					// Nulling the field keeps the finally block from disconnecting the same
					// connection again.
					urlConn.disconnect(); urlConn=null;
					break;
				}
				
			} catch (UnknownHostException ex) {
				errorOccured = true;
				Log.i(TAG,"no route to host:"+mUrlsPath[i]);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (urlConn != null) urlConn.disconnect();
				// stop trying the remaining addresses once DNS resolution failed
				if (errorOccured) break;
			}
		}
		Log.d(TAG,"Ping Finish ");
		return ret;
	}
	

	
	/**
	 * Maps each byte to the char with the same 0 to 255 code, for logging. A len above the array
	 * size is clamped, and a len of 0 or less means the whole array, so len 0 on a 1024-byte
	 * buffer converts all 1024.
	 */
	private static String byteToString(byte[] bs, int len) {
		String str = "";
		if (bs.length < len)
			len = bs.length;
		
		if (len <= 0)
			len = bs.length;
		
		for (int i=0;i<len;i++) {
			str += (char)(bs[i] & 0xFF);
		}
		return str;
	}
	
	static public String buildHttpCgi(String ip,String cgi){
		return buildHttpCgi(HTTP_SCHEME, ip,HTTP_PORT,cgi);
	}
	
	static public String buildHttpCgi(String ip,int port,String cgi){
		return buildHttpCgi(HTTP_SCHEME, ip,port,cgi);
	}

	private static String buildHttpCgi(String httpScheme, String ip, int port, String cgi) {
		String httpCgi = httpScheme + ip + ":" + port + cgi;
		return httpCgi;
	}

}
