/*
 * Builds JSON analytics events about the app, the phone, a connected camera's firmware, firmware
 * upgrades, location and one app setting, and passes each to AntAgent.onEvent. The app and device
 * events are cached in static fields, so each is built and sent at most once while the class stays
 * loaded; if building fails, the field is reset to null so a later call tries again. The MAC
 * address, the IMEI value and the last known location are also kept in static fields and reused
 * across calls. GPU details are not measured here but read from shared preferences, so they
 * reflect whatever was stored under GPU_PREF_KEY.
 */
package com.nordevik.ant;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.nordevik.eagle.EagleSharedReference;
import com.nordevik.eaglecontroller.CameraInfo;
import com.nordevik.upgrade.CameraFirmware;
import com.iv.ant.AntAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class AntWrapper {
	private static final String TAG="AntWrapper";
	public static final boolean GLOBAL_DISABLE=false;
	
	public static final String MANIFEST_ANT_APPKEY="ANT_APPKEY";
	public static final String MANIFEST_ANT_SIGNATURE="ANT_SIGNATURE";
	public static final String MANIFEST_ANT_CHANNEL="ANT_CHANNEL";
	public static final String MANIFEST_ANT_CHANNEL_GOOGLE="google";
	public static final String MANIFEST_ANT_CHANNEL_UMENG="umeng";
	public static final String MANIFEST_ANT_CHANNEL_BAIDU="baidu";
	public static final String MANIFEST_ANT_CHANNEL_360="360";
	public static final String MANIFEST_ANT_CHANNEL_ALIBABA="alibaba";
	public static final String MANIFEST_ANT_CHANNEL_WDJ="wandoujia";
	
	public static final String WEYEFEYE_FIRMWARE_ONLINE_UPGRADE="weyefeye_firmware_online_upgrade";
	public static final String WEYEFEYE_FIRMWARE_ONLINE_UPLOAD="weyefeye_firmware_online_upload";

	public static final String EV_CTRL_CONT_SHOT="ctrl_cont_shot";
	public static final String EV_CTRL_TIMELAPSE="ctrl_timelapse";
	public static final String EV_CTRL_BURST="ctrl_burst";
	public static final String EV_CTRL_CAPTURE="ctrl_capture";
	public static final String EV_CTRL_RECORDING="ctrl_recording";
	public static final String EV_CTRL_SELFCAPTURE="ctrl_selfcapture";
	public static final String EV_CTRL_JUMP_TO_GALLERY="ctrl_jump_to_gallery";
	public static final String EV_CTRL_AV="ctrl_aperture";
	public static final String EV_CTRL_TV="ctrl_shutter_speed";
	public static final String EV_CTRL_WB="ctrl_white_balance";
	public static final String EV_CTRL_EXPOSURE="ctrl_exposure";
	public static final String EV_CTRL_ISO="ctrl_iso";
	public static final String EV_CTRL_TO_MF_AF="ctrl_afmf";
	public static final String EV_CTRL_TO_MF_NEAR2="ctrl_mf_near2";
	public static final String EV_CTRL_TO_MF_NEAR1="ctrl_mf_near1";
	public static final String EV_CTRL_TO_MF_FAR1="ctrl_mf_far1";
	public static final String EV_CTRL_TO_MF_FAR2="ctrl_mf_far2";
	public static final String EV_CTRL_BULB="ctrl_bulb";
	public static final String EV_CTRL_ZOOM="ctrl_zoom";
	public static final String EV_CTRL_TO_VIDEO_MODE="ctrl_mode_to_video";
	public static final String EV_CTRL_TO_PHOTO_MODE="ctrl_mode_to_photo";
	
	public static final String EV_GALLERY_MENU_SAVE="gallery_menu_save";
	public static final String EV_GALLERY_MENU_DOWNLOAD="gallery_menu_download";
	public static final String EV_GALLERY_MENU_DELETE="gallery_menu_delete";
	public static final String EV_GALLERY_MENU_TETHERING="gallery_menu_tethering";
	public static final String EV_GALLERY_MENU_SHARE="gallery_menu_share";
	public static final String EV_GALLERY_VIEW_IMAGE="gallery_view_image";
	public static final String EV_GALLERY_VIEW_RAW="gallery_view_raw";
	public static final String EV_GALLERY_VIEW_VIDEO="gallery_view_video";
	public static final String EV_GALLERY_TAB_IMAGE="gallery_tab_image";
	public static final String EV_GALLERY_TAB_RAW="gallery_tab_raw";
	public static final String EV_GALLERY_TAB_VIDEO="gallery_tab_video";
	
	/**
	 * Keys whose boolean values syncSettings reports; each value is sent as the string "true" or
	 * "false", so adding a key here adds a field to the settings event.
	 */
	private static final String[] settings_boolean_keys = new String[]{
		EagleSharedReference.REF_KEY_AUTO_SAVE_IMAGE,
	};
	
	/**
	 * A non-null value means the event was already built and sent, which turns later
	 * notifyAppEvent or notifyDeviceEvent calls into no-ops.
	 */
	private static JSONObject _jAppEvent=null;
	private static JSONObject _jDeviceEvent=null;
	
	/**
	 * Not cached, so each call sends a new event. Nothing is sent when ctx, info or info.btMac is
	 * null. If a put throws, the trace is printed and the partly filled object is still sent.
	 */
	public static void notifyEagleFirmwareEvent(Context ctx,CameraInfo info){
		if(ctx==null || info==null || info.btMac==null)
			return;
		JSONObject jFirmwareEvent = new JSONObject();
		try {
			jFirmwareEvent.put("Type", "Firmware");
			jFirmwareEvent.put("MacAddr",info.btMac);
			jFirmwareEvent.put("Version", info.softwareVersion);//version
			jFirmwareEvent.put("GitCommit", "");//no git commit ID
			jFirmwareEvent.put("SubType", info.model);
			jFirmwareEvent.put("SoftwareVersion", info.softwareVersion);
			jFirmwareEvent.put("HardwareVersion", info.hardwareVersion);
			jFirmwareEvent.put("BleVersion", info.bleVersion);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AntAgent.onEvent(ctx, jFirmwareEvent);
	}
	
	public static void notifyDeviceEvent(Context ctx){
		// The cache field is assigned before its fields are filled, so a second call made while
		// this one runs also returns at once.
		if(ctx==null || _jDeviceEvent!=null)
			return;
		Log.d(TAG, "notifyDeviceEvent: _jDeviceEvent == null !");
		_jDeviceEvent=new JSONObject();
		try{
			_jDeviceEvent.put("Type", "Device");
			_jDeviceEvent.put("Model", Build.MODEL);
			_jDeviceEvent.put("OS", "android");
			_jDeviceEvent.put("Version", Build.VERSION.RELEASE);
			_jDeviceEvent.put("SDK_INT", String.valueOf(Build.VERSION.SDK_INT));
			
			// The MAC is looked up once and reused. It must be resolved before the IMEI block,
			// because the IMEI fallback is built from it.
			if(_MAC==null)
			{
				WifiManager wifiMan = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = wifiMan.getConnectionInfo();
				_MAC = info.getMacAddress();
			}
			
			if(_IMEI==null){
				TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
				String imei = null;
				// getDeviceId can throw SecurityException when the phone-state permission is
				// missing. The exception is caught so the code falls back to "mac:" plus the MAC;
				// for example a MAC of "aa:bb" gives "mac:aa:bb", and a null MAC gives "mac:null"
				// through string concatenation.
				try{
					imei = tm.getDeviceId();
				}catch(SecurityException e){
					e.printStackTrace();
				}
				if(imei == null){
					_IMEI = "mac:"+ _MAC;
				}else{
					_IMEI = imei;
				}
			}
			_jDeviceEvent.put("MacAddr", _MAC);
			_jDeviceEvent.put("IMEI", _IMEI);
			Log.d(TAG, "MacAddr: " + _MAC);
			Log.d(TAG, "IMEI: " + _IMEI);
			
			_jDeviceEvent.put("Build_DEVICE", Build.DEVICE);
			_jDeviceEvent.put("Build_MODEL", Build.MODEL);
			_jDeviceEvent.put("Build_PRODUCT", Build.PRODUCT);
			_jDeviceEvent.put("Build_MANUFACTURER", Build.MANUFACTURER);
			_jDeviceEvent.put("Build_VERSION_SDK_INT", String.valueOf(Build.VERSION.SDK_INT));
			_jDeviceEvent.put("Build_VERSION_RELEASE",Build.VERSION.RELEASE);
			_jDeviceEvent.put("Build_VERSION_CODENAME", Build.VERSION.CODENAME);
			_jDeviceEvent.put("Build_VERSION_INCREMENTAL", Build.VERSION.INCREMENTAL);

			_jDeviceEvent.put("System_os_arch", System.getProperty("os.arch"));
			_jDeviceEvent.put("System_os_name", System.getProperty("os.name"));
			_jDeviceEvent.put("System_os_version", System.getProperty("os.version"));
			
			// The whole text of /proc/cpuinfo, preceded by an ABI line, is sent as a single string
			// value.
			_jDeviceEvent.put("/proc/cpuinfo", getCPUInfo());
			
			// Each GPU value is an empty string unless something has stored it in the GPU
			// preferences file.
			_jDeviceEvent.put(GPU_RENDERER, getGPUInfo(ctx,GPU_RENDERER));
			_jDeviceEvent.put(GPU_VENDOR,getGPUInfo(ctx,GPU_VENDOR));
			_jDeviceEvent.put(GPU_VERSION,getGPUInfo(ctx,GPU_VERSION));
			_jDeviceEvent.put(GPU_EXTENSIONS,getGPUInfo(ctx,GPU_EXTENSIONS));
		}catch (JSONException e){
			e.printStackTrace();
			// Clearing the cache lets the next call rebuild the event and send it.
			_jDeviceEvent=null;
			return;
		}
		AntAgent.onEvent(ctx, _jDeviceEvent);		
	}
	
	/**
	 * Sent at most once, like the device event. Either failed package lookup clears the cache and
	 * returns without sending. Channel, AppKey and Signature come from the manifest meta-data
	 * under the MANIFEST_ANT_* keys, and each is cast to String, so those entries are expected to
	 * be strings.
	 */
	public static void notifyAppEvent(Context ctx){
		if(_jAppEvent!=null)
			return;
		
		_jAppEvent = new JSONObject();
		PackageManager pm = ctx.getPackageManager();		
		PackageInfo pi=null;
		try {
			pi=pm.getPackageInfo(ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			_jAppEvent=null;
			return;
		}
		ApplicationInfo ai=null;
		Bundle bundle=null;
		try {
			ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			bundle = ai.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			_jAppEvent=null;
			return;
		}
		try{
			_jAppEvent.put("Type", "App");
			_jAppEvent.put("Platform", "android");
			_jAppEvent.put("Version", pi.versionName);
			_jAppEvent.put("VersionCode", String.valueOf(pi.versionCode));
			_jAppEvent.put("Channel",(String) bundle.get(MANIFEST_ANT_CHANNEL));
			_jAppEvent.put("AppKey", (String) bundle.get(MANIFEST_ANT_APPKEY));
			_jAppEvent.put("Signature", (String) bundle.get(MANIFEST_ANT_SIGNATURE));
			_jAppEvent.put("Package", pi.packageName);
			// firstInstallTime is in milliseconds since the epoch; it is wrapped in a Date and
			// formatted as GMT text.
			_jAppEvent.put("pi_firstInstallTimekage", new Date(pi.firstInstallTime).toGMTString());
		}catch (JSONException e){
			e.printStackTrace();
			_jAppEvent=null;
			return;
		}
		AntAgent.onEvent(ctx, _jAppEvent);
	}
	
	/**
	 * Built fresh on each call and not cached. dslr and firmwareCap are read directly, so both
	 * must be non-null. From is the camera's current software version and To is the target
	 * firmware's mVersion.
	 */
	public static void notifyFirmwareUpgradeEvent(Context ctx,CameraFirmware firmwareCap,CameraInfo dslr,String mac){
		JSONObject _jUpgradeFirmwareEvent = new JSONObject();
		try{
			_jUpgradeFirmwareEvent.put("Type", "Upgrade");
			_jUpgradeFirmwareEvent.put("Platform", "android");
			_jUpgradeFirmwareEvent.put("SubType", "Firmware");
			_jUpgradeFirmwareEvent.put("Imei","not finish!!!!!!!!");
			_jUpgradeFirmwareEvent.put("MacAddr", mac);
			_jUpgradeFirmwareEvent.put("From", dslr.softwareVersion);
			_jUpgradeFirmwareEvent.put("To", firmwareCap.mVersion);
		}catch(JSONException e){
			e.printStackTrace();
			return;
		}
		AntAgent.onEvent(ctx, _jUpgradeFirmwareEvent);
	}

	/**
	 * The last location lets a call with a null location still report the previous fix. _MAC and
	 * _IMEI are filled and used by notifyDeviceEvent.
	 */
	private static Location _lastLocation;
	private static String _MAC = null;
	private static String _IMEI = null;
	/**
	 * A non-null location replaces the stored one. Nothing is sent until at least one non-null
	 * location has been seen. When coEventId is null, CorelatedId defaults to "location".
	 */
	public static void notifyGpsEvent(Context ctx,Location location,String coEventId){
		if(location!=null)
			_lastLocation = location;
		if(_lastLocation==null)
			return;
		JSONObject jGpsEvent = new JSONObject();
		try{
			jGpsEvent.put("Type", "Gps");
			jGpsEvent.put("Latitude", _lastLocation.getLatitude());
			jGpsEvent.put("Longtitude", _lastLocation.getLongitude());
			jGpsEvent.put("Accuracy", _lastLocation.getAccuracy());
			jGpsEvent.put("Altitude", _lastLocation.getAltitude());
			if(coEventId==null)
				jGpsEvent.put("CorelatedId", "location");
			else
				jGpsEvent.put("CorelatedId", coEventId);
			
		}catch(JSONException e){
			Log.e(TAG, "TestGpsEvent failed!");
			e.printStackTrace();
			return;
		}
		AntAgent.onEvent(ctx, jGpsEvent);
	}
	
	/**
	 * Opened lazily by getGPUInfo using whichever context is passed first, then reused for all
	 * later calls.
	 */
	private static SharedPreferences prefs;
	public static final String GPU_RENDERER = "GPU_RENDERER";
	public static final String GPU_VENDOR = "GPU_VENDOR";
	public static final String GPU_VERSION = "GPU_VERSION";
	public static final String GPU_EXTENSIONS = "GPU_EXTENSIONS";
	/**
	 * Name of the shared-preferences file, opened with mode 0 (private), from which GPU values are
	 * read.
	 */
	public static final String GPU_PREF_KEY = "AntWapperGpuInfo";
	
	/**
	 * A new settings event is built and sent on every call; mShareRef must be non-null.
	 */
	public static void syncSettings(Context ctx,EagleSharedReference mShareRef){
		JSONObject jSettingsEvent = new JSONObject();
		try{
			jSettingsEvent.put("Type", "Settings");
			for(int i=0;i<settings_boolean_keys.length;i++){
				jSettingsEvent.put(settings_boolean_keys[i], String.valueOf(mShareRef.getAppSharePreferenceBool(settings_boolean_keys[i])));
			}
		}catch(JSONException e){
			e.printStackTrace();
			return;
		}
		AntAgent.onEvent(ctx, jSettingsEvent);
	}
	

	/**
	 * The result always starts with "abi: " plus Build.CPU_ABI and a newline, followed by each
	 * line of /proc/cpuinfo. If the file is absent or reading fails, the result holds only the ABI
	 * line plus any lines already read.
	 */
	private static String getCPUInfo(){
		StringBuffer sb = new StringBuffer();
		sb.append("abi: ").append(Build.CPU_ABI).append("\n");
		if(new File("/proc/cpuinfo").exists())
		{
			try{
			    BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
			    try{
			        String aLine;
			        while((aLine = br.readLine()) != null){
			            sb.append(aLine + "\n");
			        }
			    }finally{
			        // Closing in finally releases the file handle even when readLine throws
			        // partway through.
			        br.close();
			    }
			}catch(IOException e){
			        e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns "" for any key that has never been stored.
	 */
	private static String getGPUInfo(Context ctx,String gpu_key){
		if(prefs==null)
			prefs=ctx.getSharedPreferences(GPU_PREF_KEY, 0);
		return prefs.getString(gpu_key, "");
	}
	
}
