/*
 * Describes one camera setting as the camera reports it in JSON, and holds the shared protocol
 * constants: numeric setting ids, mode and result codes, and the string keys and values used on
 * the wire. parseJsonConfig builds an instance from one JSON object, filling either the choice
 * list or the range fields by its type. It then turns the "ev" and "mwb" settings into choice
 * lists with display labels. valueOf, intValueOf and getUiValue convert between a setting's raw
 * range and a UI scale, using the static map arrays chosen by key. The paired EV tables give
 * nearest-match conversion between raw EV numbers and labels.
 */
package com.nordevik.eaglecontroller;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraConfig {

	/**
	 * Sits just past the contiguous ids 0 to 53; CAMERA_CONFIG_CAMERA_ROT below is 63, outside
	 * that run.
	 */
	public static final int CAMERA_CONFIG_NONE	= 54;
	
	public static final int CAMERA_CONFIG_MOVIE_FORMAT = 0;
	public static final int CAMERA_CONFIG_PHOTO_SIZE = 1;
	public static final int CAMERA_CONFIG_WB = 2;
	public static final int CAMERA_CONFIG_ISO = 3;
	public static final int CAMERA_CONFIG_SHARPNESS = 4;
	public static final int CAMERA_CONFIG_CONTRAST = 5;
	public static final int CAMERA_CONFIG_AE_METER_MODE = 6;
	public static final int CAMERA_CONFIG_SCENCE = 7;
	public static final int CAMERA_CONFIG_DIGITAL_EFFECT = 8;
	public static final int CAMERA_CONFIG_FLICKER_REDUCTION = 9;
	public static final int CAMERA_CONFIG_VIDEO_SYSTEM = 10;
	public static final int CAMERA_CONFIG_WIFI_ONOFF = 11;
	public static final int CAMERA_CONFIG_EV_BIAS = 12;
	public static final int CAMERA_CONFIG_BATTERY = 13;
	public static final int CAMERA_CONFIG_SATURATION = 14;
	public static final int CAMERA_CONFIG_BRIGHTNESS = 15;
	public static final int CAMERA_CONFIG_NOISE_REDUCTION = 16;
	public static final int CAMERA_CONFIG_PHOTO_QUALITY = 17;
	public static final int CAMERA_CONFIG_LCD_ONOFF = 18;
	public static final int CAMERA_CONFIG_ROTATION = 19;
	public static final int CAMERA_CONFIG_VERSION = 20;
	public static final int CAMERA_CONFIG_IRIS = 21;
	public static final int CAMERA_CONFIG_FOCUS_METHOD = 22;
	public static final int CAMERA_CONFIG_AF_AREA = 23;
	public static final int CAMERA_CONFIG_MAGNIFY_POSITION = 24;
	public static final int CAMERA_CONFIG_NEW_FW = 25;
	public static final int CAMERA_CONFIG_HW_VERSION = 26;
	public static final int CAMERA_CONFIG_DO_AF = 27;
	public static final int CAMERA_CONFIG_CAF_ONOFF = 28;
	public static final int CAMERA_CONFIG_LENS_ATTACHED = 29;
	public static final int CAMERA_CONFIG_LED_ENABLE = 30;
	public static final int CAMERA_CONFIG_BEEPER_ENABLE = 31;
	public static final int CAMERA_CONFIG_AF_MODE = 32;
	public static final int CAMERA_CONFIG_MF_DRIVE = 33;
	public static final int CAMERA_CONFIG_MODEL_NAME = 34;
	public static final int CAMERA_CONFIG_LCD_BACKLIGHT_LEVEL = 35;
	public static final int CAMERA_CONFIG_PHOTO_BURST = 36;
	public static final int CAMERA_CONFIG_RTC_TIME = 37;
	public static final int CAMERA_CONFIG_BT_MAC = 38;
	public static final int CAMERA_CONFIG_MAX_SHUTTER_TIME = 39;
	public static final int CAMERA_CONFIG_PC_CONNECTED	= 40;
	public static final int CAMERA_CONFIG_USB_CABLE_STATUS = 41;
	public static final int CAMERA_CONFIG_OLED_ONOFF_ENABLE = 42;
	public static final int CAMERA_CONFIG_SHUTTER_ANGLE = 43;
	public static final int CAMERA_CONFIG_DCF_REACH_MAX_NUMBER = 44;
	public static final int CAMERA_CONFIG_MANUAL_WB = 45;
	public static final int CAMERA_CONFIG_HDMI_OSD_ONOFF = 46;
	public static final int CAMERA_CONFIG_STILL_SHUTTER_SPEED = 47;
	public static final int CAMERA_CONFIG_LENS_ZOOM = 48;
	public static final int CAMERA_CONFIG_DCF_FILE_NUMBERING = 49;
	public static final int CAMERA_CONFIG_CVBS_VIDEO_SYSTEM = 50;
	public static final int CAMERA_CONFIG_CVBS_OUTPUT_ENABLE = 51;
	public static final int CAMERA_CONFIG_LENS_FOCUS_POSITION = 52;
	public static final int CAMERA_CONFIG_LENS_FOCUS_SPEED = 53;
	public static final int CAMERA_CONFIG_CAMERA_ROT = 63;

	// camera status
	public static final int CAMERA_MODE_MODE_MASK	= 0xF0;   	// 1111 0000
	public static final int CAMERA_MODE_REC_MASK		= 0x10;  		// 0001 0000
	public static final int CAMERA_MODE_PLAYBACK_MASK = 0x20;	// 0010 0000
	public static final int CAMERA_MODE_STILL_MASK	= 0x40;		// 0100 0000
	
	// camera para preference changed type
	public static final int PREF_CHANGED_TYPE_FN = 0;
	public static final int PREF_CHANGED_TYPE_LANGUAGE = 1;
	public static final int PREF_CHANGED_TYPE_AUTO_OFF = 2;
	public static final int PREF_CHANGED_TYPE_PHOTO_TIMELAPSE_INTERVAL = 3;
	public static final int PREF_CHANGED_TYPE_PHOTO_TIMELAPSE_NUM = 4;
	public static final int PREF_CHANGED_TYPE_PHOTO_SELF = 5;
	public static final int PREF_CHANGED_TYPE_PHOTO_SELF_TIMER_INTERVAL = 6;
	public static final int PREF_CHANGED_TYPE_CAF = 7;
	public static final int PREF_CHANGED_TYPE_OSD = 8;
	public static final int PREF_CHANGED_TYPE_F2 = 9;
	public static final int PREF_CHANGED_TYPE_AUTO_OFF_LCD = 10;
	public static final int PREF_CHANGED_TYPE_ROTATION_MOVIE_SQUARE_FORMAT = 11;
	public static final int PREF_CHANGED_TYPE_RECORDING_TIMELAPSE_INTERVAL = 12;
	public static final int PREF_CHANGED_TYPE_GRID_DISPLAY_ON = 13;

	/**
	 * Mode codes keep the group in the high nibble and the sub-state in the low bits. For example,
	 * kCameraModeRecording is 0x10 | 0x01 = 0x11, and 0x11 & CAMERA_MODE_MODE_MASK gives 0x10,
	 * which is the record group.
	 */
	public static final int kCameraModeUnknown = 0;
	public static final int kCameraModeRecIdle = CAMERA_MODE_REC_MASK;
	public static final int kCameraModeRecording =  CAMERA_MODE_REC_MASK | 0x01;
	public static final int kCameraModePlaybackIdle = CAMERA_MODE_PLAYBACK_MASK ;
	public static final int kCameraModePlaybacking = CAMERA_MODE_PLAYBACK_MASK | 0x01;
	public static final int kCameraModePlaybackPaused = CAMERA_MODE_PLAYBACK_MASK | 0x02;
	public static final int kCameraModeCaptureIdle = CAMERA_MODE_STILL_MASK;
	public static final int kCameraModeCaptureTimelapseIdle = CAMERA_MODE_STILL_MASK | 0x01;
	public static final int kCameraModeCaptureTimelapsing = CAMERA_MODE_STILL_MASK | 0x02;
	public static final int kCameraModeCaptureBurst = CAMERA_MODE_STILL_MASK | 0x03;
	public static final int kCameraModeBusy = 0x80;
	public static final int kCameraModeCaptureSelfTimer = 0x4400;
	public static final int kCameraModeCaptureSelfTimering = 0x4500;

	//camera status eventcode
	public static final int EVENT_CODE_STOP_RECORD_BY_FILE_NUMBER_MAX = -3;
	public static final int EVENT_CODE_START_RECORD_ERROR_BY_CARD_FULL = -4;
	public static final int EVENT_CODE_STOP_RECORD_BY_TEMPERATURE = -7;

	//command result
	public static final int kCommandSuccess = 0;
	public static final int kCommandFailed = 1;
	public static final int kCommandBusy = 2;
	public static final int kCommandTimedOut = 3;

	public static final int kCameraFileTypeVideo = 1;
	public static final int kCameraFileTypePhoto = 2;

	// config type
	public static final int kCameraConfigTypeChoice = 1;
	public static final int kCameraConfigTypeRange = 2;
	/**
	 * parseJsonConfig reads extra fields only for the choice and range types; a string-type config
	 * keeps just key, type, read-only flag and value.
	 */
	public static final int kCameraconfigTypeString = 3;

	public static final String kConfigKeyFnBtnFun = "Fn";
	public static final String kConfigKeyMovFormat = "movfmt";
	public static final String kConfigKeyPhotoSize = "photosize";
	public static final String kConfigKeyWb= "wb";
	public static final String kConfigKeyIso= "iso";
	public static final String kConfigKeySSID = "ssid";
	public static final String kConfigKeyNoiseReduction = "??";
	public static final String kConfigKeyMWb = "mwb";
	public static final String kConfigKeyLed = "led";
	public static final String kConfigKeyApKey = "ap_key";
	public static final String kConfigKeyFlicker = "flicker";
	public static final String kConfigKeyHDMIFmt = "hdmi_fmt";
	public static final String kConfigKeyHDMIOsd = "hdmi_osd";
	public static final String kConfigKeyBeep = "beep";
	public static final String kConfigKeyMfDrive = "mf_drive";
	public static final String kConfigKeyShutterAngle = "shutter_angle";
	public static final String kConfigKeyVideoSystem = "video_system";
	public static final String kConfigKeySharpness = "sharpness";
	public static final String kConfigKeyContrast = "contrast";
	public static final String kConfigKeySaturation = "saturation";
	public static final String kConfigKeyTint = "tint";
	public static final String kConfigKeyBrightness = "brightness";
	public static final String kConfigKeyVignette = "vignette";
	public static final String kConfigKeyDistortion = "dewarp";
	public static final String kConfigKeyAfMode = "af_mode";
	public static final String kConfigKeyLcd = "lcd";
	public static final String kConfigKeyFocusMethod ="focus";
	public static final String kConfigKeyAfArea ="af_area";
	public static final String kConfigKeyFocusPos ="lens_focus_pos";
	public static final String kConfigKeyFocusSpd ="lens_focus_spd";
	public static final String kConfigKeyFileNumber ="file_number";
	public static final String kConfigKeyCAF ="caf";
	public static final String kConfigKeyCAFSensitivity ="caf_sens";
	public static final String kConfigKeyCAFRange ="caf_range";
	public static final String kConfigKeyGridDisplay ="grid_display";
	public static final String kConfigKeyLUT ="lut";
	public static final String kConfigKeyDriveMode = "drive_mode";

	public static final String kConfigKeyRotation = "rotation";
    public static final String kConfigKeySelfTimerInterval = "photo_self_interval";
	public static final String kConfigKeyShutterSpeed = "shutter_spd";
	public static final String kConfigKeyTimelapseInterval = "photo_tl_interval";
	public static final String kConfigKeyBackLight = "lcd_backlight";
	public static final String kConfigKeyBattery = "battery";
	public static final String kConfigKeyPhotoTimelapse = "photo_tl";
	public static final String kConfigKeyIris = "iris";
	public static final String kConfigKeyAutoPowerOff = "auto_off";
	public static final String kConfigKeyLcdAutoOff = "auto_off_lcd";
	public static final String kConfigKeyPowerBtnFun = "F2";
	/**
	 * Same string as kConfigKeyGridDisplay, so both constants match the same key.
	 */
	public static final String kConfigKeyDisplayGrid = "grid_display";
	public static final String kConfigKeyTimelapseNum = "photo_tl_num";
	public static final String kConfigKeyRecordTlInterval = "record_tl_interval";
	public static final String kConfigKeyOled = "oled";
	public static final String kConfigKeyCameraRot = "camera_rot";
	public static final String kConfigKeyEv = "ev";
	public static final String kConfigKeyMetering = "meter_mode";
	public static final String kConfigKeyLensZoom = "lens_zoom";
	public static final String kConfigKeyMaxExposureTime = "max_exp";
	public static final String kConfigKeyVideoOutput = "video_output";
	public static final String kConfigKeyPhotoQuality = "photo_q";

	public static final String kConfigKeyRecordMode = "record_mode";
	public static final String kConfigKeyMultipleMode = "multiple_mode";

	public static final String kConfigFocusMethodAF = "AF";
	public static final String kConfigFocusMethodMF = "MF";
	public static final String kConfigAfModeNormal = "Normal";
	public static final String kConfigAfModeFace = "Face";
	public static final String kConfigAfModeSelection = "Selection";

	public static final String kConfigCafSensitivityLow = "Low";
	public static final String kConfigCafSensitivityMiddle = "Middle";
	public static final String kConfigCafSensitivityHigh = "High";

	public static final String kConfigCafRangeNormal = "Normal";
	public static final String kConfigCafRangeNear = "Near";
	public static final String kConfigCafRangeFar = "Far";

	public static final String kConfigWhiteBalanceAuto = "Auto";
	public static final String kConfigWhiteBalanceManual = "Manual";
	public static final String kConfigMovieFormatWVGA ="WVGA";

	public static final String kConfigSharpnessStrong = "Strong";
	public static final String kConfigSharpnessWeak = "Weak";
	public static final String kConfigSharpnessNormalNoise = "NormalNoise";

	public static final String kConfigLUTLog = "Z-LOG";
	public static final String kConfigLUTRgb = "sRGB";

	public static final String kConfigRotationNormal = "Normal";
	public static final String kConfigRotationUpsideDown = "Upside Down";

	public static final String kConfigEnable = "On";
	public static final String kConfigDisable = "Off";

	public static final String kConfigFnBtnFunEv = "ev";
	public static final String kConfigFnBtnFunGrid = "grid";
	public static final String kConfigFnBtnFunWifi = "wifi";
	public static final String kConfigFnBtnFunSetting = "setting";
	public static final String kConfigFnBtnFunFocus = "focus";
	public static final String kConfigFnBtnFunIris = "iris";
	public static final String kConfigFnBtnFunMagnify = "magnify";

	public static final String kConfigPowerBtnFunNone = "none";
	public static final String kConfigPowerBtnFunSwitchMode = "switch_mode";
	public static final String kConfigPowerBtnFunOnOffLcd = "onoff_lcd";
	public static final String kConfigPowerBtnFunMagnify = "magnify";

	public static final String kConfigDriveModeSingle = "single";
	public static final String kConfigDriveModeContinuous = "continuous";
	public static final String kConfigDriveModeSelfTimer = "self_timer";
	public static final String kConfigDriveModeTimelapse = "time_lapse";

	public static final String kConfigGridDisplayOff = "0";
	public static final String kConfigGridDisplay3x3 = "1";

	public static final String kConfigBurstLow = "L";
	public static final String kConfigBurstLow1 = "L1";
	public static final String kConfigBurstMiddle = "M";
	public static final String kConfigBurstHeight = "H";

	public static final String kConfigPhotoQualityJPEGRAW	= "JPEG + RAW";
	public static final String kConfigPhotoQualityFine	= "Fine";
	public static final String kConfigPhotoQualityBasic	= "Basic";
	public static final String kConfigPhotoQualitySFine	= "S.Fine";

	public static final String kConfigRecordModeNormal = "Normal";
	public static final String kConfigRecordModeTimeLapse = "Timelapse";

	public static final String kConfigMultipleModeNone = "none";
	public static final String kConfigMultipleModeMaster = "master";
	public static final String kConfigMultipleModeSlave = "slave";

	public static final String kConfigLensZoomOut = "out";
	public static final String kConfigLensZoomIn = "in";
	public static final String kConfigLensZoomStop = "stop";

	public static final String kCameraModeRecord = "rec";
	public static final String kCameraModePlayback = "pb";
	public static final String kCameraModeCapture_ = "cap";

	public static final String kConfigCommonDisable = "0";
	public static final String kConfigCommonEnable = "1";

	public static final String kConfigKeyPhotoBurst = "burst";
	public static final String kConfigKeyPhotoBurstSpd = "burst_spd";

	public static final String kConfigFileNumAutoReset = "Auto reset";
	public static final String kConfigFileNumContinuous = "Continuous";

	public static final String kCameraPbSpeed1x = "1x";
	public static final String kCameraPbSpeed2x = "2x";
	public static final String kCameraPbSpeed4x = "4x";
	public static final String kCameraPbSpeed8x = "8x";
	public static final String kCameraPbSpeed16x = "16x";
	public static final String kCameraPbSpeed32x = "32x";
	public static final String kCameraPbSpeed64x = "64x";


	public static final String kCameraPbDirectionForward = "fw";
	public static final String kCameraPbDirectionBackward = "bw";

	public static final String kCameraPbStopOptLastFrame = "pic";
	public static final String kCameraPbStopOptBackground = "bg";

	/**
	 * mType holds one of the kCameraConfigType values. mMax, mMin and mStep are filled by
	 * parseJsonConfig only for the range type and stay 0 otherwise.
	 */
	public int mType;
	public int mMax;
	public int mMin;
	public int mStep;
	/**
	 * The range value parsed from mCurrentValue. For any other type it stays 0, which the "ev"
	 * relabelling in parseJsonConfig then compares against.
	 */
	public int mIntValue;
	public String mKey;
	public String mCurrentValue;
	/**
	 * For configs from parseJsonConfig this is always a non-null list, empty unless the type is
	 * choice or the key is "ev" or "mwb".
	 */
	public ArrayList<String> mChoices;
	public boolean mIsReadOnly;

	@Override
	public String toString() {
		StringBuilder strB = new StringBuilder();
		strB.append("{");
		strB.append(" key:").append(mKey);
		strB.append(" type:").append(mType);
		strB.append(" ro:").append(mIsReadOnly);
		strB.append(" value:").append(mCurrentValue);
		// Only the choice and range types add detail; any other type ends right after the value.
		switch (mType){
			case kCameraConfigTypeChoice:
				strB.append(" choice:").append("[");
				for (int i = 0; i < mChoices.size(); i++){
					if (i == mChoices.size() - 1){
						strB.append(mChoices.get(i));
					}else {
						strB.append(mChoices.get(i)).append(",");
					}
				}
				strB.append("]");
				break;
			case kCameraConfigTypeRange:
				strB.append(" max:").append(mMax);
				strB.append(" min:").append(mMin);
				strB.append(" step:").append(mStep);
				break;
		}
		strB.append("}");
		return strB.toString();
	}

	/**
	 * JSON format parse
	 */
	static CameraConfig parseJsonConfig(JSONObject jConfigObject){
		// Built before the try, so the caller always gets an object back, even when parsing stops
		// partway.
		CameraConfig config = new CameraConfig();
		// Created up front so the "ev" and "mwb" branches can append to it even when the JSON type
		// was not choice.
		config.mChoices = new ArrayList<String>();
		try {
			config.mKey = jConfigObject.getString("key");
			config.mType = jConfigObject.getInt("type");
			int readonly = jConfigObject.getInt("ro");
			// Any positive "ro" number counts as read-only; 0 or a negative number means writable.
			config.mIsReadOnly = readonly > 0;
			config.mCurrentValue = jConfigObject.getString("value");
			// Picks which extra JSON fields are required. A missing "opts", "max", "min" or "step"
			// throws JSONException, which leaves the fields read so far in place.
			switch (config.mType){
				case kCameraConfigTypeChoice: {
					JSONArray opts = jConfigObject.getJSONArray("opts");
					for (int i = 0; i < opts.length(); i++) {
						config.mChoices.add(opts.getString(i));
					}
				} break;
				case kCameraConfigTypeRange: {
					config.mMax = jConfigObject.getInt("max");
					config.mMin = jConfigObject.getInt("min");
					config.mStep = jConfigObject.getInt("step");
					// A non-numeric "value" throws NumberFormatException here, which the generic
					// catch below swallows; mMax, mMin and mStep are already set by then.
					config.mIntValue = Integer.valueOf(config.mCurrentValue);
				} break;
				default: break;
			}
			// EV is always shown as a fixed list of 19 labels from EvMapUiItem, whatever type the
			// camera sent. The current value is swapped for the label whose raw entry equals
			// mIntValue. For example, value "32" gives mIntValue 32, which matches index 6, so the
			// current value becomes "1.0". A raw value not in the table leaves mCurrentValue as
			// received.
			if (config.mKey.equals(kConfigKeyEv)){
				config.mType = kCameraConfigTypeChoice;
				for (int i = 0; i < EvMapActualItem.length; i ++) {
					config.mChoices.add(String.format("%.1f", EvMapUiItem[i]));
					// Only exact matches relabel. The nearest-match logic of convertEvIntToFloat
					// is not used here.
					if (config.mIntValue == EvMapActualItem[i]) {
						config.mCurrentValue = String.format("%.1f", EvMapUiItem[i]);
					}
				}
			}
			// Manual white balance becomes a list of Kelvin labels spanning the range. For
			// example, min 2000, max 2300 and step 100 give "2000K", "2100K", "2200K" and "2300K",
			// and a value of 2100 becomes "2100K". If the JSON type was not range, min and max are
			// both 0, so the list holds the single label "0K".
			if (config.mKey.equals(kConfigKeyMWb)) {
				config.mType = kCameraConfigTypeChoice;
				// Inclusive of mMax only when (mMax - mMin) is a multiple of mStep; otherwise the
				// last label is the largest step below mMax.
				for (int i = config.mMin; i <= config.mMax; i += config.mStep) {
					config.mChoices.add(String.format(Locale.getDefault(), "%dK", i));
					if (config.mIntValue == i) {
						config.mCurrentValue = String.format(Locale.getDefault(), "%dK", i);
					}
				}
			}
		} catch (JSONException e) {
			// Errors are only logged. The returned config may lack its key, value or choices, so
			// callers must check the fields they need.
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}
		return config;
	}

	/**
	 * Each map holds the UI top value, the UI bottom value and the UI increment. (map[0] - map[1])
	 * / map[2] is the number of UI steps spread across a config's raw range: ae_map gives 60 steps
	 * of 0.1 from -3.0, default_map 100 steps from 0, tint_map 200 steps from -100, and
	 * back_light_map 9 steps from 1.
	 */
	static float[] ae_map       =  {3.0f,     -3.0f,   0.1f, 1.0f};
	static float[] default_map     =  {100.0f, 0.0f,    1.0f, 1.0f};
	static float[] tint_map     =  {100.0f, -100.0f, 1.0f, 1.0f};
	static float[] back_light_map = {10.0f, 1.0f, 1.0f, 10.0f};



	/**
	 * Turns a raw range value into its UI label. EV gets one decimal; every other key gets an
	 * integer. The map is chosen by case-insensitive key match, and any key not listed falls back
	 * to default_map.
	 */
	public static String valueOf(CameraConfig config, int val) {
		float[] map = default_map;
		if (config.mKey.equalsIgnoreCase(kConfigKeyEv)) {
			map = ae_map;
		} else if (config.mKey.equalsIgnoreCase(kConfigKeyTint)) {
			map = tint_map;
		} else if (config.mKey.equalsIgnoreCase(kConfigKeyBackLight)) {
			map = back_light_map;
		}

		// step is the raw distance per UI step. For example, EV with min -96 and max 96 has diff
		// 192 and one 60, so step is 3.2 raw units per 0.1 EV.
		float diff = config.mMax - config.mMin;
		float one = (map[0] - map[1])/map[2];
		float step = diff / one;
		// Truncates toward zero to a UI step index. With the EV numbers above, val 32 gives (32 +
		// 96) / 3.2 = 40, and the label is -3.0 + 40 * 0.1 = "1.0". For default_map with min 0 and
		// max 200, val 150 gives step 2 and index 75, so the label is "75".
		int i = (int) ((val - config.mMin)/step);
		if (config.mKey.equalsIgnoreCase(kConfigKeyEv)) {
			return String.format("%.1f", map[1] + i*map[2]);
		}

		return String.format("%d", (int)(map[1]+ i*map[2])) ;
	}

	/**
	 * Same step-index computation as valueOf, but returns an int, and the tint and backlight keys
	 * return differently from their valueOf labels.
	 */
	public static int intValueOf(CameraConfig config, int val) {
		float[] map = default_map;
		if (config.mKey.equalsIgnoreCase(kConfigKeyEv)) {
			map = ae_map;
		} else if (config.mKey.equalsIgnoreCase(kConfigKeyTint)) {
			map = tint_map;
		} else if (config.mKey.equalsIgnoreCase(kConfigKeyBackLight)) {
			map = back_light_map;
		}

		float diff = config.mMax - config.mMin;
		float one = (map[0] - map[1])/map[2];
		float step = diff / one;
		int i = (int) ((val - config.mMin)/step);
		if (config.mKey.equalsIgnoreCase(kConfigKeyEv)) {
			// The EV result is cast to int, so it truncates toward zero: index 40 gives 1.0 and
			// returns 1, while index 45 gives 1.5 and also returns 1.
			return (int)(map[1] + i*map[2]);
		} else if (config.mKey.equalsIgnoreCase(kConfigKeyTint)) {
			// Tint ignores the map and returns the raw offset from mMin. For example, min -100 and
			// val 30 give 130.
			return Math.abs(val - config.mMin);
		} else if (config.mKey.equalsIgnoreCase(kConfigKeyBackLight)) {
			// Backlight uses one step fewer than valueOf. With min 0 and max 90, step is 10, so
			// val 45 gives index 4 and returns 1 + 3 = 4, while valueOf gives "5".
			return (int)(map[1] + (i - 1) * map[2]);
		}
		return (int)(map[1] + i*map[2]) ;
	}

	/**
	 * Maps a UI-scale value back to a raw value to send to the camera. Backlight and tint use
	 * fixed formulas, and every other key uses the map step size.
	 */
	public static int getUiValue(CameraConfig config, float val) {
		int value;

		float[] map = default_map;
		if (config.mKey.equalsIgnoreCase(kConfigKeyEv)) {
			map = ae_map;
		} else if (config.mKey.equalsIgnoreCase(kConfigKeyTint)) {
			map = tint_map;
		} else if (config.mKey.equalsIgnoreCase(kConfigKeyBackLight)) {
			map = back_light_map;
		}

		// Backlight: val 3 gives 10 + 30 = 40, regardless of the config range.
		if (config.mKey.equalsIgnoreCase(kConfigKeyBackLight)) {
			value = (int)(10.0f + val*10.0f);
		} else if (config.mKey.equalsIgnoreCase(kConfigKeyTint)) {
			// Tint: the UI value is truncated, then shifted down by 100. For example, 130.0 gives
			// 30.
			value = ((int)val) - 100;
		} else {
			// The UI step index comes first, then the raw value is mMin plus that many raw steps.
			// With default_map, min 0 and max 200, UI 75 gives index 75 and step 2, so the result
			// is 150. diff is an int, but dividing it by the float one keeps step fractional.
			int i = (int)((val - map[1]) / map[2]);
			int diff = config.mMax - config.mMin;
			float one = (map[0] - map[1]) / map[2];
			float step = diff / one;
			value = (int) (config.mMin + step*i);
		}
		return value;
	}

	/**
	 * Parallel tables of 19 entries, the same index pairing a raw EV number with its one-decimal
	 * UI label. Both tables run in ascending order from -3.0 to 3.0, with 0 at index 9.
	 */
	private static int[] EvMapActualItem = {-96, -86, -74, -64, -54, -42, -32, -22,  -10, 0, 10, 22, 32, 42, 54,  64, 74, 86, 96};
	private static float[] EvMapUiItem = {-3.0f, -2.7f, -2.3f, -2.0f, -1.7f, -1.3f, -1.0f, -0.7f, -0.3f, 0.0f, 0.3f, 0.7f, 1.0f, 1.3f, 1.7f,  2.0f, 2.3f, 2.7f, 3.0f};

	/**
	 * Returns the raw EV number at a list position as a string. For example, index 9 gives "0",
	 * and any index outside 0 to 18 gives null.
	 */
	public static String getActualEvByIndex(int idx) {
		if (idx >= 0 && idx < EvMapActualItem.length) return String.valueOf(EvMapActualItem[idx]);
		return null;
	}
	
	/**
	 * Nearest-match search from a raw EV number to its UI label. Inputs beyond either end of the
	 * table settle on -3.0 or 3.0.
	 */
	static float convertEvIntToFloat(int actual) {
		int iMinDelta = 999999;
		float ui = 0f;
		for (int i = 0; i < EvMapActualItem.length; i++) {
			int delta = 0;
			// Absolute distance written out with two branches; equal values give delta 0.
			if (actual > EvMapActualItem[i]) delta =  actual - EvMapActualItem[i];
			else delta = EvMapActualItem[i] - actual;
			// Strict less-than keeps the first of two equally near entries, which is the lower one
			// since the table ascends. For example, 27 is 5 away from both 22 and 32, so it maps
			// to 0.7.
			if (delta < iMinDelta) {
				iMinDelta = delta;
				ui = EvMapUiItem[i];
			}
		}
		return ui;
	}
	
	/**
	 * Inverse nearest-match search from a UI label to its raw EV number. For example, 1.1 is 0.1
	 * from 1.0 and 0.2 from 1.3, so it returns 32.
	 */
	static int convertEvFloatToEv(float ui) {
		float fMinDelta = (float) 99999.0;
		int iValue = 0;
		for (int i = 0; i < EvMapUiItem.length; i++) {
			float delta = 0;
			if (ui > EvMapUiItem[i]) delta =  ui - EvMapUiItem[i];
			else delta = EvMapUiItem[i] - ui;
			// As in convertEvIntToFloat, a tie keeps the earlier, lower entry, and out-of-range
			// inputs settle on -96 or 96.
			if (delta < fMinDelta) {
				fMinDelta = delta;
				iValue = EvMapActualItem[i];
			}
		}
		return iValue;
	}

	static class EvItem {
		int actual;
		float ui;
	}
}
