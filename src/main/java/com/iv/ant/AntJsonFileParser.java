/*
 * Reads a JSON file once, in the constructor, and serves lookups on its top-level object. The text
 * comes from AntFileUtils.readJsonFileAsString and is parsed with JSONTokener. ready records
 * success, and getSelf stays null until then. Each getter prints the stack trace and returns null
 * when the key is missing or has the wrong type.
 */
package com.iv.ant;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class AntJsonFileParser {

	private static final String TAG = "AntJsonFileParser";
	private static final boolean DEBUG = AntConfig.DebugLog;

	JSONObject mJsonObject;
	String fileName;
	/**
	 * Only true after the file was read and parsed as an object; check it before calling the
	 * getters, which dereference mJsonObject.
	 */
	boolean ready = false;
	
	public AntJsonFileParser(String filePath) { 

		fileName = filePath;
		String data = AntFileUtils.readJsonFileAsString(filePath);

		if (data != null) {
			JSONTokener jsonParser = new JSONTokener(data);
			try {
				// A top value that is not an object makes this cast throw ClassCastException,
				// which is not caught here.
				JSONObject config = (JSONObject)jsonParser.nextValue();

				if (DEBUG) {
					if(filePath.contains("Collection")) {
						Log.d(TAG, "App>> " + config.getJSONObject("App").toString());
						Log.d(TAG, "Device>> " + config.getJSONObject("Device").toString());
						Log.d(TAG, "Device>> " + config.getJSONObject("Settings").toString());
						Log.d(TAG, "Camera>> " + config.getJSONArray("Camera").toString());
						Log.d(TAG, "Firmware>> " + config.getJSONArray("Firmware").toString());
					} else if(filePath.contains("config")) {
						Log.d(TAG, "Config>> " + config.toString());
					}
				}
				mJsonObject = config;
				ready = true;
			} catch (JSONException e) {
				e.printStackTrace();
				ready = false;
			} 
		} else {
			ready = false;
		}
	
	}
	
	public JSONObject getSelf() {
		return mJsonObject;
	}
	
	 public String getString(String value) {
		 String rtnString = null;
		 
		 try {
				rtnString = mJsonObject.getString(value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		 
		 return rtnString;
	 }
	 
	 public JSONObject getJsonObject(String value) {
		 JSONObject obj = null;
		 
		 try {
				obj = mJsonObject.getJSONObject(value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		 
		 return obj;
	 }
	 
	 public JSONArray getJsonArray(String value) {
		 JSONArray ary = null;
		 
		 try {
				ary = mJsonObject.getJSONArray(value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		 
		 return ary;
	 }
	 
}
