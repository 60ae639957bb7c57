/*
 * Translates camera modes between two forms: the string names the camera reports, such as
 * "rec_ing" or "pb_paused", and integer codes where bit 0x10, 0x20 or 0x40 marks the record,
 * playback or capture family and the low bits mark the state within it. The String predicates test
 * substrings, while the int predicates test bits or exact values. toCameraModeName and
 * toStdCameraMode convert between the two forms. The format methods turn second or minute counts
 * into display text, and every method is static with no shared state.
 */
package com.nordevik.eaglecontroller;

import java.util.Locale;

public class CameraHelper {
    /**
     * Each family owns one bit (0x10 record, 0x20 playback, 0x40 capture), which is why the int
     * predicates below can test with a mask; 0 carries no family bit.
     */
    public final static int kCameraModeUnknown = 0;
    public final static int kCameraModePlaybackIdle = 0x20;				// 0000 0010 0000
    public final static int kCameraModePlaybacking = 0x21;				// 0000 0010 0001
    public final static int kCameraModePlaybackPaused = 0x22;			// 0000 0010 0010
    public final static int kCameraModeRecIdle = 0x10;					// 0000 0001 0000
    public final static int kCameraModeRecording = 0x11;				// 0000 0001 0001
    public final static int kCameraModeCaptureIdle = 0x40;				// 0000 0100 0000
    public final static int kCameraModeCaptureTimelapseIdle = 0x41;		// 0000 0100 0001
    public final static int kCameraModeCaptureTimelapsing = 0x42;		// 0000 0100 0010
    public final static int kCameraModeBusy = 0x80;
    /**
     * Record sub-modes are plain values compared with ==, not bits combined with the mode codes
     * above.
     */
    public final static int kRecordModeNormal = 0x01;
    public final static int kRecordModeTimeLapse = 0x02;

    /**
     * Substring test on the camera's mode name; cameraMode must not be null, unlike the
     * isRecordNormal and isRecordTimeLapse String overloads, which return false for null.
     */
    public static boolean isPlaybackMode(String cameraMode) {
        return   cameraMode.contains("pb");
    }

    public static boolean isCaptureMode(String cameraMode) {
        return   cameraMode.contains("cap");
    }

    public static boolean isRecordMode(String cameraMode) {
        return   cameraMode.contains("rec");
    }

    public static boolean isRecordNormal(String cameraMode) {
        return   (cameraMode != null) && !cameraMode.equals("") && cameraMode.contains("Normal");
    }

    public static boolean isRecordTimeLapse(String cameraMode) {
        return   (cameraMode != null) && !cameraMode.equals("") && cameraMode.contains("Timelapse");
    }

    public static boolean isRecordNormal(int cameraMode) {
        return   cameraMode == kRecordModeNormal;
    }

    public static boolean isRecordTimeLapse(int cameraMode) {
        return   cameraMode == kRecordModeTimeLapse;
    }

    /**
     * True for any name containing "ing", so "rec_ing", "cap_tl_ing" and "pb_ing" all count;
     * cameraCanDoFunc must not be null.
     */
    public static boolean isRecording(String cameraCanDoFunc) {
        return   cameraCanDoFunc.contains("ing");
    }

    public static boolean isPlaybackMode(int cameraMode) {
        // Bit test, e.g. 0x22 & 0x20 = 0x20 gives true while 0x11 & 0x20 = 0 gives false;
        // kCameraModeBusy (0x80) shares no bit with any family.
        return ((cameraMode & kCameraModePlaybackIdle) > 0);
    }

    public static boolean isRecordMode(int cameraMode) {
        return ((cameraMode & kCameraModeRecIdle) > 0);
    }

    public static boolean isCaptureMode(int cameraMode) {
        // Capture also covers two self-timer codes from CameraConfig, which are matched exactly
        // rather than by the 0x40 bit.
        return (   ((cameraMode & kCameraModeCaptureIdle) > 0) ||
                (cameraMode == CameraConfig.kCameraModeCaptureSelfTimer) ||
                (cameraMode == CameraConfig.kCameraModeCaptureSelfTimering)

        );
    }

    public static String toCameraModeName(int mode) {
        String ret;
        // Every name produced by a listed case parses back through toStdCameraMode to the same
        // code, e.g. 0x21 -> "pb_ing" -> 0x21; codes without a case, such as kCameraModeBusy, get
        // the default name, which parses to kCameraModeUnknown.
        switch (mode) {
            case kCameraModeCaptureIdle:
                ret = "cap";
                break;
            case kCameraModeRecIdle:
                ret = "rec";
                break;
            case kCameraModeCaptureTimelapseIdle:
                ret = "cap_tl_idle";
                break;
            case kCameraModeRecording:
                ret = "rec_ing";
                break;
            case kCameraModeCaptureTimelapsing:
                ret = "cap_tl_ing";
                break;
            case CameraConfig.kCameraModeCaptureBurst:
                ret = "cap_burst";
                break;
            case kCameraModePlaybackIdle:
                ret = "pb";
                break;
            case kCameraModePlaybacking:
                ret = "pb_ing";
                break;
            case kCameraModePlaybackPaused:
                ret = "pb_paused";
                break;
            default:
                ret = "unkonwn";
                break;
        }

        return ret;
    }

    public static int toStdCameraMode(String cameraMode) {
        int ret = kCameraModeUnknown;
        if(cameraMode!=null)
        {
            // Families are tested in the order rec, cap, pb, so a name holding more than one
            // family tag takes the first match; null input and names with none of the tags give
            // kCameraModeUnknown.
            if (cameraMode.contains("rec"))
            {
                if (cameraMode.contains("ing") && !cameraMode.equals("")) ret = kCameraModeRecording;
                else ret = kCameraModeRecIdle;
            }
            else if (cameraMode.contains("cap"))
            {
                // The timelapse tags are tested before the generic fallback, and any other "cap"
                // name, such as plain "cap", ends as kCameraModeCaptureIdle.
                if(cameraMode.contains("cap_tl_ing")) ret = kCameraModeCaptureTimelapsing;
                else if(cameraMode.contains("cap_tl_idle")) ret = kCameraModeCaptureTimelapseIdle;
                else if(cameraMode.contains("cap_idle") )ret = kCameraModeCaptureIdle;
				else if(cameraMode.contains("cap_burst")) ret = CameraConfig.kCameraModeCaptureBurst;
                else ret = kCameraModeCaptureIdle;
            }
            else if (cameraMode.contains("pb"))
            {
                // Any "ing" wins before "pb_paused" is checked, so "pb_ing" gives
                // kCameraModePlaybacking.
                if(cameraMode.contains("ing")) ret = kCameraModePlaybacking;
                else if(cameraMode.contains("pb_paused")) ret = kCameraModePlaybackPaused;
                else ret = kCameraModePlaybackIdle;
            } else{
				ret = kCameraModeUnknown;
			}
        }

        return ret;
    }

    public static String formatRecordingTiming(String timing) {
        String ret = "00:00:00";
        if(timing == null){
            return ret;
        }
        try{
            // A non-numeric, empty or out-of-range string throws NumberFormatException, which is
            // swallowed so the default "00:00:00" is returned.
            int time = Integer.valueOf(timing);
            ret = formatRecordingTiming(time);
        }catch(Exception e){

        }
        return ret;
    }
    public static String formatRecordingTiming(int second) {
		// Example: 3725 seconds gives hh 1, mm 125 / 60 = 2, ss 5, formatted as "01:02:05"; hours
		// are not capped, so 360000 seconds gives "100:00:00".
		int hh = second / 3600;
		int mm = (second % 3600) / 60;
		int ss = ((second % 3600) % 60);
		
		return String.format(Locale.getDefault(), "%02d:%02d:%02d", hh, mm, ss);
	}

    public static String formatTimelapseTiming(int second) {
        // Minutes are not wrapped into hours, e.g. 3725 seconds gives "62:05".
        int mm = second / 60;
        int ss = (second % 60);

        return String.format(Locale.getDefault(), "%02d:%02d", mm, ss);
    }

    public static String formatRecordingRemain(int minute) {
        // Input is in minutes, e.g. 125 gives "02h05m".
        int hh = minute / 60;
        int mm = (minute % 60);
        return String.format(Locale.getDefault(), "%02dh%02dm", hh, mm);
    }

    public static String formatRecordingRemain(String minute) {
        String ret = "00h00m";
        if(minute == null){
            return ret;
        }
        try{
            // Parse failures leave the default "00h00m", matching the null case.
            int time = Integer.valueOf(minute);
            ret = formatRecordingRemain(time);
        }catch(Exception e){

        }
        return ret;
    }

}
