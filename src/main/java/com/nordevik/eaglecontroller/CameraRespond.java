/*
 * Parses JSON replies from the camera into a code, a description and the full JSON object. It then
 * offers typed readers over that object for strings, ints, string lists, media info and face
 * rectangles. Static helpers also convert firmware lists between JSON text and CameraFirmware
 * objects; type 1 adds the local-path and assets fields, and other types omit them. Most parse
 * failures are logged and turned into RSP_FAIL, null or a shorter list rather than thrown.
 */
package com.nordevik.eaglecontroller;

import android.graphics.Rect;
import android.util.Log;

import com.nordevik.upgrade.CameraFirmware;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CameraRespond {
	/**
	 * Values for the type argument of the firmware helpers: 1 reads and writes LocalPath and
	 * AssetsFirmware, and 2 does not.
	 */
	public static final int PARSE_JSON_SAVE_IN_TYPE = 1;
	public static final int PARSE_JSON_GET_OUT_TYPE = 2;
	public int code;
	public String desc;
	public static final String TAG = "CameraRespond";
	public static final String ENCODER_TYP_UTF_8 = "UTF-8";
	public JSONObject jObject; 

	public static int RSP_OK = 0;
	public static int RSP_FAIL = 1;
	public static int RSP_BUSY = 2;
	public static int RSP_TIMEOUT = 3;
	
	public CameraRespond(int code, String desc, JSONObject jsonObj){
		this.code = code;
		this.desc = desc;
		jObject = jsonObj;
	}
		
	public CameraRespond(){
		
	}

	public static CameraRespond parseCameraResponse(byte[] data){
		if(data == null) return null;
		// Each byte is widened straight to a char, so only ASCII text maps one byte to the same
		// character; the charset-aware parseCameraRespond decodes other text.
		StringBuilder builder = new StringBuilder();
		for(int i =0; i<data.length;i++){
			builder.append((char)data[i]);
		}
		return parseCameraResponse(builder.toString());
	}
	public static CameraRespond parseCameraRespond(byte[] data, String type){
		CameraRespond respond = null;
		if(data == null || type == null ) return respond;
		// An unsupported charset name makes this return null, the same as null input.
		if(Charset.isSupported(type)){
			String getData = new String(data, Charset.forName(type));
			respond = parseCameraResponse(getData);
		}
		return respond;
	}
	
	public static CameraRespond parseCameraResponse(String data){
		CameraRespond rsp = new CameraRespond();
		// For replies carrying shutter_spd, every pair of double quotes "" becomes \"", which
		// escapes the first quote so it joins the preceding string value before JSON parsing; data
		// must not be null.
		if(data.contains("shutter_spd")){
			 data = data.replace("\"\"", "\\\"\"");
		}
		// Preset so that any parse failure returns an object with code RSP_FAIL, null desc and
		// null jObject; if "code" parses but "desc" is missing, the parsed code stays while
		// jObject remains null.
		rsp.code = RSP_FAIL;
		try{
			JSONTokener jsonParser = new JSONTokener(data); 
			// A top-level array or other non-object value fails this cast and is caught by the
			// generic handler below.
			JSONObject jsonObj = (JSONObject)jsonParser.nextValue(); 
			rsp.code = jsonObj.getInt("code");
			rsp.desc = jsonObj.getString("desc");
			rsp.jObject = jsonObj;
		}catch(JSONException ex){
			ex.printStackTrace();
			Log.d(TAG, "xxxdump len:>>"+data.length());
			Log.d(TAG, "xxxdump>>"+data);
		}catch(Exception e){
			e.printStackTrace();
			Log.d(TAG, "xxxdump len:>>"+data.length());
			Log.d(TAG, "xxxdump>>"+data);
		}
		
		Log.d(TAG, "xxxdump>>"+data);
		
		return rsp;
	}
	
	public static boolean parseUploadResponseCode(String strJson){
		boolean isSuccess = false;
		try {
			JSONObject jobj = new JSONObject(strJson);
			Log.d(TAG, "Upload finish Code>>>>" + jobj.get("code"));
			// The cast expects an integer code, and the result is true only for code 0; malformed
			// JSON or a missing "code" gives false.
			int code = (Integer) jobj.get("code");
			isSuccess = (code == 0 ? true:false);
		} catch (JSONException e) {
			e.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}
	
	//type = 1 LocalPath, AssetsFirmware in the Json string
	public static List<CameraFirmware> parseCameraFirmwareList(String strJson, int type){
		List<CameraFirmware> firmwaresList = new ArrayList<CameraFirmware>();
		if(strJson == null || strJson.equals("")){
			return firmwaresList;
		}
		
		try{
			// Entries missing a required key come back null from parseCameraFirmwareDetail and are
			// skipped; a JSONException here or from get ends the loop but keeps the entries
			// already added.
			JSONArray mJsonArray = new JSONArray(strJson);
			for(int i = 0; i< mJsonArray.length(); i++){
				JSONObject object = (JSONObject) mJsonArray.get(i);		
				CameraFirmware firmware = parseCameraFirmwareDetail(object, type);
				if(firmware != null)
					firmwaresList.add(firmware);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		return firmwaresList;
	}
	
	public static String listToJsonStr(List<CameraFirmware> firmwareList, int type){
	    if(firmwareList == null) return null;
		JSONArray jsonArray = null;
		try {
			// Keys match those read by parseCameraFirmwareDetail, so type 1 output parses back
			// through parseCameraFirmwareListLocal; JSONObject.put drops a key whose value is
			// null, and that entry is then skipped on reading.
			jsonArray = new JSONArray();
			for(int i = 0; i< firmwareList.size(); i++){
				CameraFirmware one = firmwareList.get(i);
				JSONObject object = new JSONObject();
				object.put("Name", one.mName);
				object.put("Model", one.mModel);
				object.put("Version", one.mVersion);
				object.put("Md5", one.mMD5);
				object.put("ReleaseDate", one.mReleaseDate);
				object.put("Path", one.mPath);
				object.put("BinName", one.mBinName);
				if(type == 1){
					object.put("LocalPath", one.mLocalPath);
					object.put("AssetsFirmware", one.mAssetFrimware);
				}
				jsonArray.put(object);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray.toString();
	}

	public static List<CameraFirmware> parseCameraFirmwareListLocal(String strJson){
		List<CameraFirmware> firmwaresList = new ArrayList<CameraFirmware>();
		if(strJson == null || strJson.equals("")){
			return firmwaresList;
		}

		try{
			JSONArray mJsonArray = new JSONArray(strJson);
			for(int i = 0; i< mJsonArray.length(); i++){
				JSONObject object = (JSONObject) mJsonArray.get(i);
				// Always reads with type 1, so every entry must also carry AssetsFirmware and
				// LocalPath to be kept.
				CameraFirmware firmware = parseCameraFirmwareDetail(object, 1);
				if(firmware != null)
					firmwaresList.add(firmware);
			}
		}catch(JSONException e){
			Log.i(TAG, "not have this centent>>");
			e.printStackTrace();
		}
		return firmwaresList;
	}

	public static List<CameraFirmware> parseCameraFirmwareList(JSONArray jsonZCamera){
		List<CameraFirmware> firmwaresList = new ArrayList<CameraFirmware>();
		// jsonZCamera must not be null; entries are read as type 2, without the local fields.
		if(jsonZCamera.length() <= 0){
			return firmwaresList;
		}
		try{
			for(int i = 0; i< jsonZCamera.length(); i++){
				JSONObject object = (JSONObject) jsonZCamera.get(i);
				CameraFirmware firmware = parseCameraFirmwareDetail(object, 2);
				if(firmware != null)
					firmwaresList.add(firmware);
			}
		}catch(JSONException e){
			Log.i(TAG, "not have this centent>>");
			e.printStackTrace();
		}
		return firmwaresList;
	}

	static CameraFirmware parseCameraFirmwareDetail(JSONObject object, int type){
		String name = null ;
		String model = null ;
		String version = null;
		String md5 = null ;
		String releaseDate = null;
		String path = null;
		String binName = null;
		boolean isAssets = false;
		String localPath = null ;
		try
		{
			// All seven common keys are required; getString throws if any is missing, and the
			// catch below turns that into a null result.
			name = object.getString("Name");
			model = object.getString("Model");
			version = object.getString("Version");
			md5 = object.getString("Md5");
			releaseDate = object.getString("ReleaseDate");
			path = object.getString("Path");			

			binName = object.getString("BinName");
			
			// Only type 1 reads and needs AssetsFirmware as a boolean and LocalPath; every other
			// type builds the seven-field firmware.
			if(type == 1 ){
				isAssets = object.getBoolean("AssetsFirmware");
				localPath = object.getString("LocalPath");
				return new CameraFirmware(name, model, version,
						binName, path, releaseDate,md5, localPath, isAssets);
			}else
			{
				return new CameraFirmware(name, model, version,
						binName, path, releaseDate,md5);
			}
		}catch(JSONException e){
			e.printStackTrace();
			return null;
		}
	}
	String getString(String key){
		// A missing key, or a null jObject left by a failed parse, is caught and gives null.
		try{
			return jObject.getString(key);
		}catch(JSONException ex){
			ex.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	int getInt(String key){
		try{
			return jObject.getInt(key);
		}catch(JSONException ex){
			ex.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		// -99999 is the sentinel for a missing or non-numeric value or a null jObject.
		return -99999;
	}

	public ArrayList<String> getStringArrayList(String key) {
		ArrayList<String> listArray = new ArrayList<String>();
		JSONArray array = null;
		try {
			array = jObject.getJSONArray(key);
			for (int i = 0; i < array.length(); i++) {
				listArray.add(array.getString(i));
			}
			// A present but empty array gives an empty list, whereas a missing key or an element
			// that cannot be read gives null.
			return listArray;
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public CameraMediaInfo getCameraMediaInfo(){
		CameraMediaInfo info = new CameraMediaInfo();
		
		try{
			info.w = jObject.getInt("w");
			info.h = jObject.getInt("h");
			info.vts = jObject.getInt("vts");
			// A zero time scale is replaced by 9000 so the division below cannot divide by zero,
			// e.g. dur 270000 with vts 0 gives 270000 / 9000 = 30 seconds.
			if(info.vts == 0){
				info.vts = 9000;
			}
			info.dur = jObject.getInt("dur") / info.vts ;
			// Integer division truncates, so 269999 / 9000 gives 29; if any of the four keys is
			// missing, the method returns null instead of a partial info.
			return info;
		}catch(JSONException ex){
			ex.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	public Rect [] getFaceRect(){
		JSONArray array;
		try {
			array = jObject.getJSONArray("face");
			// An empty "face" array returns null, the same as a missing key, so callers never
			// receive a zero-length array.
			if(array.length() == 0)
				return null;
			Rect[] rects = new Rect[array.length()];
			for(int i=0;i<array.length();i++){
				// Each entry needs integer l, t, r and b; one bad entry makes the whole method
				// return null rather than a partial array.
				JSONObject oneRect = (JSONObject)array.get(i);
				Rect rect = new Rect();
				rect.left = oneRect.getInt("l");
				rect.top = oneRect.getInt("t");
				rect.right = oneRect.getInt("r");
				rect.bottom = oneRect.getInt("b");
				rects[i] = rect;
			}
			return rects;
		}catch(JSONException ex){
			ex.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

}
