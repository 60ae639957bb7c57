/*
 * Builds HTTP URLs for the camera's /DCIM/ web interface and runs blocking GET requests against it
 * to list folders, list the media files in a folder and delete a file. Every URL goes through
 * buildHttpCgi, which fixes the scheme to http and the port to 80. The three network methods share
 * one pattern. Each opens a connection with a 5-second connect timeout, reads the whole body line
 * by line only on HTTP 200, and disconnects in finally. It then hands the joined text to
 * CameraRespond.parseCameraResponse and acts only when the parsed code equals RSP_OK.
 */
package com.nordevik.eagle.gallery;

import android.util.Log;

import com.nordevik.eaglecontroller.CameraMediaItem;
import com.nordevik.eaglecontroller.CameraRespond;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class ServerUriUtil {
    private static final String TAG = "ServerUriUtil";

	@SuppressWarnings("unused")
	private static final String SERVER_ADDR = com.nordevik.eaglecontroller.CameraController.EAGLE_SERVER_ADDR;
	/**
	 * With this flag true, buildDCIMRequest puts dest_path between /DCIM/ and the file name.
	 */
	private static final boolean SERVER_IS_EAGLE = true;
	//when use slot0 , use SD card0 to server 
	private static final boolean SERVER_USE_SLOT = false;
	
	private ServerUriUtil() {
	};
	

	public static String buildDCIMRequest(String server, int slot, String dest_path, String file, boolean isThumb) {
		String cgi;
		cgi = String.format(Locale.US, "/DCIM/");
		if (SERVER_IS_EAGLE)
			cgi+= dest_path + "/" + file + (isThumb ? "?act=thm" : "");
		else
			cgi+= file;
		
		return buildHttpCgi(server, cgi);
	}

	public static String buildHttpCgi(String server, String cgi) {
		int port = 80;
		
		return buildHttpCgi(server, port, cgi);
	}

	private static String buildHttpCgi(String server, int port, String cgi) {
		return new StringBuilder("http://").append(server).append(":")
				.append(port).append(cgi).toString();
	}
	
	/**
	 * Produces the folder path with a trailing slash, so "D" gives "/DCIM/D/"; loadEagleFileList
	 * appends the type query straight after it.
	 */
	public static String buildHttpCgiPath(String path, int slot) {
		return String.format(Locale.US, "/DCIM/%s/", path); 
	}
	
	public static void UriAppendImageParams(StringBuilder strBuilder) {
		strBuilder.append("?p=1");
	}
	public static void UriAppendVideoParams(StringBuilder strBuilder) {
		strBuilder.append("?v=1");
	}
	public static void UriAppendRawParams(StringBuilder strBuilder) {
		strBuilder.append("?r=1");
	}

	/**
	 * Turns each byte into one char using its unsigned value 0..255, so no charset decoding
	 * happens. A len that is zero, negative or larger than the array means the whole array, so a
	 * 4-byte array with len 10 yields 4 chars.
	 */
	public static String byteToString(byte[] _bytes, int len) {
		String file_string = "";
		if (_bytes.length < len || len <= 0)
			len = _bytes.length;
		
		for (int i=0; i<len; i++)
			file_string += (char) (_bytes[i] & 0xFF);
		
		return file_string;
	}
	
	/**
	 * @param path
	 * @param file_type 
	 * 		1		image only
	 * 		2 		video only
	 * 		4		raw only
	 * 		3		image + video
	 * 		5		image + raw
	 * 		6		video + raw
	 * 		7		image + video + raw
	 * @return
	 */
	public static ArrayList<CameraMediaItem> loadEagleFileList(String path, int file_type) {
		HttpURLConnection httpURLConnection = null;
		ArrayList<CameraMediaItem> mediaList = new ArrayList<CameraMediaItem>();
		// Gets one query fragment per set bit, in image, video, raw order; file_type 1 gives
		// "?p=1", and 0 leaves it empty.
		final StringBuilder typeBuilder = new StringBuilder();

		if ((file_type & 1) == 1) {
			UriAppendImageParams(typeBuilder);
		}
		
		if ((file_type & 2) == 2) {
			UriAppendVideoParams(typeBuilder);
		}
		
		if ((file_type & 4) == 4) {
			UriAppendRawParams(typeBuilder);
		}

		boolean isError = false;
		StringBuilder jsonResponse = new StringBuilder();
		try {
			String server_cgi = buildHttpCgiPath(path, 0);
			URL url = new URL(buildHttpCgi(SERVER_ADDR, server_cgi + typeBuilder.toString()));
			Log.d(TAG, "url>>" + url.toString());
			httpURLConnection = (HttpURLConnection) url.openConnection();
			httpURLConnection.setReadTimeout(60 * 1000);
			httpURLConnection.setConnectTimeout(5 * 1000);
			// A status other than 200 is not treated as an error: the body stays empty and is
			// still handed to the parser below.
			int resultCode = httpURLConnection.getResponseCode();
			if (resultCode == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
				String line;
				while((line = reader.readLine()) != null) {
					jsonResponse.append(line);
				}
				reader.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			isError = true;
		} catch (IOException e) {
			e.printStackTrace();
			isError = true;
		} finally {
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}
		// An empty list comes back when a URL or IO exception was caught or the parsed code is not
		// RSP_OK; each returned name is paired with the requested path.
		if (!isError) {
			CameraRespond cameraRsp = CameraRespond.parseCameraResponse(jsonResponse.toString());
			if (cameraRsp.code == CameraRespond.RSP_OK) {
				ArrayList<String> files = cameraRsp.getStringArrayList("files");
				for (String onefile : files) {
					CameraMediaItem item = new CameraMediaItem(path, onefile);
					mediaList.add(item);
				}
			}
		}
		return mediaList;
	}

	
	public static ArrayList<String> loadEagleFolder() {
		HttpURLConnection httpURLConnection = null;
		ArrayList<String> folders = new ArrayList<String>();

		boolean isError = false;
		StringBuilder jsonResponse = new StringBuilder();
		try {
			// Requests the /DCIM/ root itself, so the "files" array here holds folder names rather
			// than media.
			URL url = new URL(buildHttpCgi(SERVER_ADDR, "/DCIM/"));
			Log.d(TAG, "url>>" + url.toString());
			httpURLConnection = (HttpURLConnection) url.openConnection();
			httpURLConnection.setReadTimeout(60 * 1000);
			httpURLConnection.setConnectTimeout(5 * 1000);
			int resultCode = httpURLConnection.getResponseCode();
			if (resultCode == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
				String line;
				while((line = reader.readLine()) != null) {
					jsonResponse.append(line);
				}
				reader.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			isError = true;
		} catch (IOException e) {
			e.printStackTrace();
			isError = true;
		} finally {
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}
		if (!isError) {
			CameraRespond cameraRsp = CameraRespond.parseCameraResponse(jsonResponse.toString());
			if (cameraRsp.code == CameraRespond.RSP_OK) {
				ArrayList<String> files = cameraRsp.getStringArrayList("files");
				folders = files;
			}
		}
		return folders;
	}

	public static boolean deleteFile(String server, String path) {
		HttpURLConnection httpURLConnection = null;

		boolean isError = false;
		String server_cgi = buildHttpCgi(server, path + "?act=rm");
		StringBuilder jsonResponse = new StringBuilder();
		try {
			URL url = new URL(server_cgi);
			httpURLConnection = (HttpURLConnection) url.openConnection();
			// A case-sensitive substring test on the whole path, so a path with "MOV" anywhere in
			// it gets the 20-second read timeout.
			if (path.contains("MOV")) {
				/* longer timeout due to video */
				httpURLConnection.setReadTimeout(20 * 1000);
			} else {
				/* we cannot wait for a server respond forever, moving on after 10 */
				httpURLConnection.setReadTimeout(10 * 1000);
			}
			httpURLConnection.setConnectTimeout(5 * 1000);
			int resultCode = httpURLConnection.getResponseCode();
			if (resultCode == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
				String line;
				while((line = reader.readLine()) != null) {
					jsonResponse.append(line);
				}
				reader.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			isError = true;
		} catch (IOException e) {
			e.printStackTrace();
			isError = true;
		} finally {
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}
		// Returns true only when the server answered and the parsed code is RSP_OK; any caught
		// exception gives false.
		if (!isError) {
			CameraRespond cameraRsp = CameraRespond.parseCameraResponse(jsonResponse.toString());
			return (cameraRsp.code == CameraRespond.RSP_OK);
		}
		return false;
	}
}
