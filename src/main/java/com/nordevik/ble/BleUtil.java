/*
 * Turns raw values exchanged with a Bluetooth LE camera link into readable text, and reads a few
 * flag and version fields out of response byte arrays. The mode checks mask a mode word and
 * compare it with one mode value. The parse methods map numeric codes sent by the camera to
 * display labels and fall back to "unknown". getNotifyName and getCmdName choose a lookup by the
 * UUID the message belongs to, for use in logs. helpParseBleConfigData joins these together: it
 * reads the value byte of a config response and wraps its label in a CameraConfig. All shared
 * state is private static lookup tables, filled once at class load and only read afterwards.
 */
package com.nordevik.ble;

import android.annotation.SuppressLint;
import android.util.Log;

import com.nordevik.eaglecontroller.CameraConfig;

import java.util.HashMap;
import java.util.UUID;

/**
 * The lint suppression covers the two HashMap<Integer, String> tables below, which Android lint
 * would otherwise flag with a suggestion to use SparseArray.
 */
@SuppressLint("UseSparseArrays") public class BleUtil
{
    private static final String TAG = "BleUtil";

    /**
     * Only the bits selected by BLE_CAMERA_MODE_MASK are compared, so other bits carried in the
     * same mode word do not affect the result. The same holds for isRecordMode and isCaptureMode,
     * which differ only in the mode value they compare against.
     */
    public static boolean isPlaybackMode(int mode)
    {
        if((mode & (BleController.BLE_CAMERA_MODE_MASK)) == BleController.BLE_CAMERA_MODE_PLAYBACK)
        {
            return true;
        }
        return false;
    }

    public static boolean isRecordMode(int mode)
    {
        if((mode & (BleController.BLE_CAMERA_MODE_MASK)) == BleController.BLE_CAMERA_MODE_MOVIE_RECORD)
        {
            return true;
        }
        return false;
    }

    public static boolean isCaptureMode(int mode)
    {
        if((mode & (BleController.BLE_CAMERA_MODE_MASK)) == BleController.BLE_CAMERA_MODE_STILL_CAPTURE)
        {
            return true;
        }
        return false;
    }

    /**
     * Movie format codes as the camera reports them, numbered 0 to 54 without gaps.
     * RPC_CAMERA_NUM_MOVIE_FORMAT is the count of codes, not a format. New codes must keep their
     * values, because parseMovieFormat switches on them.
     */
    public final static int RPC_CAMERA_MOVIE_4K2KP30 = 0;
    public final static int RPC_CAMERA_MOVIE_4K2KP24 = 1;
    public final static int RPC_CAMERA_MOVIE_1440P60 = 2;
    public final static int RPC_CAMERA_MOVIE_1080P120 = 3;
    public final static int RPC_CAMERA_MOVIE_1080P60 = 4;
    public final static int RPC_CAMERA_MOVIE_1080P60W = 5;
    public final static int RPC_CAMERA_MOVIE_1080P60M = 6;
    public final static int RPC_CAMERA_MOVIE_1080P60N = 7;
    public final static int RPC_CAMERA_MOVIE_1080P30 = 8;
    public final static int RPC_CAMERA_MOVIE_720P240 = 9;
    public final static int RPC_CAMERA_MOVIE_720P60 = 10;
    public final static int RPC_CAMERA_MOVIE_720P30 = 11;
    public final static int RPC_CAMERA_MOVIE_VGAP480 = 12;
    public final static int RPC_CAMERA_MOVIE_DUAL1080P60 = 13;
    public final static int RPC_CAMERA_MOVIE_DUAL1080P30 = 14;
    public final static int RPC_CAMERA_MOVIE_DUAL720P60 = 15;
    public final static int RPC_CAMERA_MOVIE_4K2KP2 = 16;
    public final static int RPC_CAMERA_MOVIE_4096P25 = 17;
    public final static int RPC_CAMERA_MOVIE_SUPERVIEW = 18;
    public final static int RPC_CAMERA_MOVIE_SUPERVIEW_4K = 19;
    public final static int RPC_CAMERA_MOVIE_4096P24 = 20;
    public final static int RPC_CAMERA_MOVIE_WVGAP30 = 21;
    public final static int RPC_CAMERA_MOVIE_4K2KP25 = 22;
    public final static int RPC_CAMERA_MOVIE_1080P50 = 23;
    public final static int RPC_CAMERA_MOVIE_1080P25 = 24;
    public final static int RPC_CAMERA_MOVIE_720P50 = 25;
    public final static int RPC_CAMERA_MOVIE_WVGAP25 = 26;
    public final static int RPC_CAMERA_MOVIE_720P120 = 27;
    public final static int RPC_CMAERA_MOVIE_WVGAP120 = 28;
    public final static int RPC_CAMERA_MOVIE_1080P48 = 29;
    public final static int RPC_CAMERA_MOVIE_1080P24 = 30;
    public final static int RPC_CAMERA_MOVIE_2880_2160P60 = 31;
    public final static int RPC_CAMERA_MOVIE_2880_2160P50 = 32;
    public final static int RPC_CAMERA_MOVIE_2880_2160P48 = 33;
    public final static int RPC_CAMERA_MOVIE_2880_2160P30 = 34;
    public final static int RPC_CAMERA_MOVIE_2880_2160P25 = 35;
    public final static int RPC_CAMERA_MOVIE_2880_2160P24 = 36;
    public final static int RPC_CAMERA_MOVIE_1920_1440P60 = 37;
    public final static int RPC_CAMERA_MOVIE_1920_1440P50 = 38;
    public final static int RPC_CAMERA_MOVIE_1920_1440P48 = 39;
    public final static int RPC_CAMERA_MOVIE_1920_1440P30 = 40;
    public final static int RPC_CAMERA_MOVIE_1920_1440P25 = 41;
    public final static int RPC_CAMERA_MOVIE_1920_1440P24 = 42;
    public final static int RPC_CAMERA_MOVIE_1920_SQUARE_P60 = 43;
    public final static int RPC_CAMERA_MOVIE_1920_SQUARE_P50 = 44;
    public final static int RPC_CAMERA_MOVIE_1920_SQUARE_P48 = 45;
    public final static int RPC_CAMERA_MOVIE_1920_SQUARE_P30 = 46;
    public final static int RPC_CAMERA_MOVIE_1920_SQUARE_P25 = 47;
    public final static int RPC_CAMERA_MOVIE_1920_SQUARE_P24 = 48;
    public final static int RPC_CAMERA_MOVIE_1080_SQUARE_P60 = 49;
    public final static int RPC_CAMERA_MOVIE_1080_SQUARE_P50 = 50;
    public final static int RPC_CAMERA_MOVIE_1080_SQUARE_P48 = 51;
    public final static int RPC_CAMERA_MOVIE_1080_SQUARE_P30 = 52;
    public final static int RPC_CAMERA_MOVIE_1080_SQUARE_P25 = 53;
    public final static int RPC_CAMERA_MOVIE_1080_SQUARE_P24 = 54;
    public final static int RPC_CAMERA_NUM_MOVIE_FORMAT = 55;

    /**
     * Photo size codes 0 to 10, with RPC_CAMERA_NUM_PHOTO_SIZE as the count. The resolution in
     * each name is a label only and is not used in any calculation here.
     */
    public final static int RPC_CAMERA_PHOTO_17M_4800x3600 = 0;
    public final static int RPC_CAMERA_PHOTO_12M_4000x3000 = 1;
    public final static int RPC_CAMERA_PHOTO_8M_3264x2448 = 2;
    public final static int RPC_CAMERA_PHOTO_5M_2592x1944 = 3;
    public final static int RPC_CAMERA_PHOTO_3M_2048x1536 = 4;
    public final static int RPC_CAMERA_PHOTO_XGA_1024x768 = 5;
    public final static int RPC_CAMERA_PHOTO_VGA_640x480 = 6;
    public final static int RPC_CAMERA_PHOTO_13M_4800x2700 = 7;
    public final static int RPC_CAMERA_PHOTO_9M_3968x2232 = 8;
    public final static int RPC_CAMERA_PHOTO_2M_1920x1080 = 9;
    public final static int RPC_CAMERA_PHOTO_16M = 10;
    public final static int RPC_CAMERA_NUM_PHOTO_SIZE = 11;

    /**
     * Only a subset of the movie codes has a label. Any other value, including valid codes such as
     * RPC_CAMERA_MOVIE_720P30 or values outside 0 to 54, keeps the "unknown" default. Example: key
     * 22 matches RPC_CAMERA_MOVIE_4K2KP25 and returns "4KP25". Because these are switch labels,
     * each constant has to be a compile-time constant, and no two can share a value.
     */
    public static String parseMovieFormat(int key)
    {
        String strResult = "unknown";
        switch(key)
        {
        case RPC_CAMERA_MOVIE_4K2KP30:
            strResult = "4KP30";
            break;
        case RPC_CAMERA_MOVIE_4K2KP24:
            strResult = "4KP24";
            break;
        case RPC_CAMERA_MOVIE_4K2KP25:
            strResult = "4KP25";
            break;
        case RPC_CAMERA_MOVIE_1080P120:
            strResult = "1080P120";
            break;
        case RPC_CAMERA_MOVIE_1080P60:
            strResult = "1080P60";
            break;
        case RPC_CAMERA_MOVIE_1080P50:
            strResult = "1080P50";
            break;
        case RPC_CAMERA_MOVIE_1080P30:
            strResult = "1080P30";
            break;
        case RPC_CAMERA_MOVIE_1080P25:
            strResult = "1080P25";
            break;
        case RPC_CAMERA_MOVIE_1080P24:
            strResult = "1080P24";
            break;
        case RPC_CAMERA_MOVIE_1920_1440P24:
            strResult = "1440P24(4:3)";
            break;
        case RPC_CAMERA_MOVIE_1920_1440P25:
            strResult = "1440P25(4:3)";
            break;
        case RPC_CAMERA_MOVIE_1920_1440P30:
            strResult = "1440P30(4:3)";
            break;
        case RPC_CAMERA_MOVIE_2880_2160P30:
            strResult = "2160P30(4:3)";
            break;
        case RPC_CAMERA_MOVIE_2880_2160P25:
            strResult = "2160P25(4:3)";
            break;
        case RPC_CAMERA_MOVIE_2880_2160P24:
            strResult = "2160P24(4:3)";
            break;
        case RPC_CAMERA_MOVIE_1920_SQUARE_P30:
            strResult = "1920P30(1:1)";
            break;
        case RPC_CAMERA_MOVIE_1920_SQUARE_P25:
            strResult = "1920P25(1:1)";
            break;
        case RPC_CAMERA_MOVIE_1920_SQUARE_P24:
            strResult = "1920P24(1:1)";
            break;
        case RPC_CAMERA_MOVIE_720P240:
            strResult = "720P240";
            break;
        case RPC_CAMERA_MOVIE_720P60:
            strResult = "720P60";
            break;
        case RPC_CAMERA_MOVIE_WVGAP30:
            strResult = "WVGAP30";
            break;
        case RPC_CAMERA_MOVIE_720P50:
            strResult = "720P50";
            break;
        case RPC_CAMERA_MOVIE_WVGAP25:
            strResult = "WVGAP25";
            break;
        case RPC_CAMERA_MOVIE_4096P24:
            strResult = "4096P24";
            break;
        default:
            break;
        }
        return strResult;
    }

    /**
     * Every code from 0 to 10 has a label. Any other key returns "unknown". Example: key 8 returns
     * "9M".
     */
    public static String parsePhotoSize(int key)
    {
        String strResult = "unknown";
        switch(key)
        {
        case RPC_CAMERA_PHOTO_17M_4800x3600:
            strResult = "17M";
            break;
        case RPC_CAMERA_PHOTO_12M_4000x3000:
            strResult = "12M";
            break;
        case RPC_CAMERA_PHOTO_8M_3264x2448:
            strResult = "8M";
            break;
        case RPC_CAMERA_PHOTO_5M_2592x1944:
            strResult = "5M";
            break;
        case RPC_CAMERA_PHOTO_3M_2048x1536:
            strResult = "3M";
            break;
        case RPC_CAMERA_PHOTO_XGA_1024x768:
            strResult = "XGA1024";
            break;
        case RPC_CAMERA_PHOTO_VGA_640x480:
            strResult = "VGA640";
            break;
        case RPC_CAMERA_PHOTO_13M_4800x2700:
            strResult = "13M";
            break;
        case RPC_CAMERA_PHOTO_9M_3968x2232:
            strResult = "9M";
            break;
        case RPC_CAMERA_PHOTO_2M_1920x1080:
            strResult = "2M";
            break;
        case RPC_CAMERA_PHOTO_16M:
            strResult = "16M";
            break;
        default:
            break;
        }
        return strResult;
    }

    /**
     * Focus method codes read by parseFocusMethod: 0 for manual and 1 for automatic.
     */
    public final static int CAP_CAMERA_FOCUSMETHODMF = 0;
    public final static int CAP_CAMERA_FOCUSMETHODAF = 1;

    /**
     * The index in this table is the ISO code. It has 28 entries, so valid codes run from 0
     * ("Auto") to 27, and the order must match the camera's numbering.
     */
    private static String[] sIsoMapping = {
            "Auto", "100", "125",
            "160", "200", "250",
            "320", "400","500",
            "640", "800", "1000",
            "1250","1600", "2000",
            "2500", "3200", "4000",
            "5000", "6400", "8000",
            "10000", "12800", "16000",
            "20000", "25600", "51200",
            "102400"
    };

    /**
     * A key is valid only when it lies in the table's range. Both bounds are checked, so negative
     * or too-large keys give "unknown" and never throw. Example: key 7 returns "400". Key 28
     * returns "unknown".
     */
    public static String parseIso(int key)
    {
        String strResult = "unknown";
        if(key < sIsoMapping.length && key >= 0)
        {
            strResult = sIsoMapping[key];
        }
        return strResult;
    }

    /**
     * Codes other than the two focus constants return "unknown".
     */
    public static String parseFocusMethod(int key)
    {
        String strResult = "unknown";
        switch(key)
        {
        case CAP_CAMERA_FOCUSMETHODMF:
            strResult = "MF";
            break;
        case CAP_CAMERA_FOCUSMETHODAF:
            strResult = "AF";
            break;
        default:
            break;
        }
        return strResult;
    }

    /**
     * Lookup table holding two characters for each byte value 0 to 255. The characters for value h
     * are stored at index 2h and 2h+1, so the table must stay exactly 512 characters long.
     */
    private final static char[] BYTE2HEX = ("000102030405060708090A0B0C0D0E0F"+
            "101112131415161718191A1B1C1D1E1F"+
            "202122232425262728292A2B2C2D2E2F"+
            "303132333435363738393A3B3C3D3E3F"+
            "404142434445464748494A4B4C4D4E4F"+
            "505152535455565758595A5B5C5D5E5F"+
            "606162636465666768696A6B6C6D6E6F"+
            "707172737475767778797A7B7C7D7E7F"+
            "808182838485868788898A8B8C8D8E8F"+
            "909192939495969798999A9B9C9D9E9F"+
            "A0A1A2A3A4A5A6A7A8A9AAABACADAEAF"+
            "B0B1B2B3B4B5B6B7B8B9BABBBCBDBEBF"+
            "C0C1C2C3C4C5C6C7C8C9CACBCCCDCECF"+
            "D0D1D2D3D4D5D6D7D8D9DADBDCDDDEDF"+
            "E0E1E2E3E4E5E6E7E8E9EAEBECEDEEEF"+
            "F0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF").toCharArray();

    /**
     * Converts the first len bytes of buf into 2*len characters with no separators. The caller
     * must ensure 0 <= len <= buf.length; a length of 0 gives an empty string.
     */
    public static String getHexString(byte[] buf, int len)
    {
        char[] chRet = new char[len << 1];
        int i = 0;
        int k = 0;
        while(i < len)
        {
            // The mask turns the signed Java byte into 0..255 before indexing, so a negative byte
            // cannot produce a negative index. Example: byte -1 becomes h = 255 and reads table
            // positions 510 and 511.
            int h = buf[i++] & 0xFF;
            chRet[k++] = BYTE2HEX[h << 1];
            chRet[k++] = BYTE2HEX[(h << 1) + 1];
        }
        return new String(chRet);
    }

    /**
     * Returns null for null input instead of throwing, so log lines that format a missing response
     * still work.
     */
    public static String getHexString(byte[] data)
    {
        if(data == null)
        {
            return null;
        }
        return getHexString(data, data.length);
    }

    /**
     * Names for notifications coming from the MCU side, used only to build log text.
     */
    private static HashMap<Integer, String> sMcuNotifyName = new HashMap<Integer,String>();
    static {
        sMcuNotifyName.put(BleController.MCU_TO_BLE_NOTIFY_CAMERA_ON, "MCU_TO_BLE_NOTIFY_CAMERA_ON");
        sMcuNotifyName.put(BleController.MCU_TO_BLE_NOTIFY_CAMERA_OFF, "MCU_TO_BLE_NOTIFY_CAMERA_OFF");
        sMcuNotifyName.put(BleController.MCU_TO_BLE_NOTIFY_CAMERA_ONLINE, "MCU_TO_BLE_NOTIFY_CAMERA_ONLINE");
    }
    /**
     * Selects the name table by comparing uuidFromNoti with the two response identifiers. An
     * unmatched identifier gives a message that includes the identifier. A matched identifier with
     * an unlisted id gives a side-specific "unknown" text. uuidFromNoti must be non-null because
     * equals is called on it. sA9NotifyName is declared further down, but it is only read here at
     * call time, after the static initializers have run.
     */
    public static String getNotifyName(String uuidFromNoti, int notifyId)
    {
        String notiName = "unkonwn notify uuid" + uuidFromNoti;
        if(uuidFromNoti.equals(GattUtil.EAGLE_RESPOND_MCU))
        {
            notiName = sMcuNotifyName.get(notifyId);
            if(notiName ==  null)
            {
                notiName = "unknown mcu notify";
            }
        }
        else if(uuidFromNoti.equals(GattUtil.EAGLE_RESPOND_A9))
        {
            notiName = sA9NotifyName.get(notifyId);
            if(notiName ==  null)
            {
                notiName = "unknown a9 notify";
            }
        }
        return notiName;
    }

    /**
     * Sends the id to the A9 or MCU name switch according to which request UUID the command was
     * sent on, because the two sides reuse the same numeric ids. commandReferUuid must be
     * non-null.
     */
    public static String getCmdName(UUID commandReferUuid, int commandId)
    {
        String cmdName = "unknown uuuid of " + "cmd";
        if(commandReferUuid.equals(BleController.EagleUuidRequestA9))
        {
            cmdName = getA9CmdName(commandId);
        }
        else if(commandReferUuid.equals(BleController.EagleUuidRequestMcu))
        {
            cmdName = getMcuCmdName(commandId);
        }
        return cmdName;
    }

    /**
     * There is no default branch, so an unmatched id keeps the "unknown mcu cmd" text set above.
     */
    private static String getMcuCmdName(int commandId)
    {
        String cmdName = "unknown " + "mcu cmd";
        switch(commandId)
        {
        case BleController.BLE_CMU_CMD_SET_ONOFF_CAMERA:
            cmdName = "BLE_CMU_CMD_SET_ONOFF_CAMERA";
            break;
        case BleController.BLE_CMU_CMD_GET_STATUS:
            cmdName = "BLE_CMU_CMD_GET_STATUS";
            break;
        case BleController.BLE_CMU_CMD_GET_MODEL:
            cmdName = "BLE_CMU_CMD_GET_MODEL";
            break;
        case BleController.BLE_CMU_CMD_VERIFY_PASSCODE:
            cmdName = "BLE_CMU_CMD_VERIFY_PASSCODE";
            break;
        }
        return cmdName;
    }

    /**
     * Like getMcuCmdName, an unmatched id falls through the switch and keeps the initial "unknown
     * a9 cmd" text.
     */
    private static String getA9CmdName(int commandId)
    {
        String cmdName = "unknown " + "a9 cmd";
        switch(commandId)
        {
        case BleController.BLE_CMD_NONE:
            cmdName = "BLE_CMD_NONE";
            break;
        case BleController.BLE_EMULATE_KEY:
            cmdName = "BLE_EMULATE_KEY";
            break;
        case BleController.BLE_SWITCH_TO_REC:
            cmdName = "BLE_SWITCH_TO_REC";
            break;
        case BleController.BLE_SWITCH_TO_CAP:
            cmdName = "BLE_SWITCH_TO_CAP";
            break;
        case BleController.BLE_SWITCH_TO_PB:
            cmdName = "BLE_SWITCH_TO_PB";
            break;
        case BleController.BLE_START_REC:
            cmdName = "BLE_START_REC";
            break;
        case BleController.BLE_STOP_REC:
            cmdName = "BLE_STOP_REC";
            break;
        case BleController.BLE_CAPTURE:
            cmdName = "BLE_CAPTURE";
            break;
        case BleController.BLE_CAPTURE_AF:
            cmdName = "BLE_CAPTURE_AF";
            break;
        case BleController.BLE_AF:
            cmdName = "BLE_AF";
            break;
        case BleController.BLE_START_PB:
            cmdName = "BLE_START_PB";
            break;
        case BleController.BLE_STOP_PB:
            cmdName = "BLE_STOP_PB";
            break;
        case BleController.BLE_PAUSE_PB:
            cmdName = "BLE_PAUSE_PB";
            break;
        case BleController.BLE_RESUME_PB:
            cmdName = "BLE_RESUME_PB";
            break;
        case BleController.BLE_SET_CONFIG:
            cmdName = "BLE_SET_CONFIG";
            break;
        case BleController.BLE_GET_CONFIG:
            cmdName = "BLE_GET_CONFIG";
            break;
        case BleController.BLE_SET_WIFI:
            cmdName = "BLE_SET_WIFI";
            break;
        case BleController.BLE_GET_WIFI:
            cmdName = "BLE_GET_WIFI";
            break;
        case BleController.BLE_GET_BATTERY:
            cmdName = "BLE_GET_BATTERY";
            break;
        case BleController.BLE_GET_CARD_STATUS:
            cmdName = "BLE_GET_CARD_STATUS";
            break;
        case BleController.BLE_GET_MODE:
            cmdName = "BLE_GET_MODE";
            break;
        case BleController.BLE_GET_STATUS:
            cmdName = "BLE_GET_STATUS";
            break;
        case BleController.BLE_GET_REC_REMAINING:
            cmdName = "BLE_GET_REC_REMAINING";
            break;
        case BleController.BLE_GET_STILL_REMAINING:
            cmdName = "BLE_GET_STILL_REMAINING";
            break;
        case BleController.BLE_FORMAT_CARD:
            cmdName = "BLE_FORMAT_CARD";
            break;
        }
        return cmdName;
    }

    /**
     * Byte 2 of a status response holds flag bits. Bit 1 (value 2) means powered on. Example:
     * respons[2] = 0x03 gives 0x03 & 2 = 2, so the result is true. The array needs at least 3
     * bytes, and the whole response is logged as hex first.
     */
    public static boolean helpCameraStatusIsPowerOn(byte[] respons)
    {
        Log.d(TAG, "helpCameraStatusIsPowerOn:" + getHexString(respons));
        byte powerOn = (byte) ((respons[2] & 2));
        return powerOn == 2;
    }

    /**
     * Reads bit 0 of the same status byte used by helpCameraStatusIsPowerOn. Example: 0x02 & 0x01
     * = 0, so the result is not ready even when powered on.
     */
    public static boolean helpCameraStatusIsReady(byte[] respons)
    {
        byte powerOn = (byte) ((respons[2] & 0x01) );
        return powerOn == 1;
    }

    /**
     * The version bytes are read as unsigned values at offset 2 for major and offset 3 for minor,
     * so a byte of 0xFF gives 255 rather than -1. The array needs at least 4 bytes for the minor
     * version.
     */
    public static int helpCameraVersionMajor(byte[] respons)
    {
        int verMajor = respons[2] & 0xff;
        return verMajor;
    }

    public static int helpCameraVersionMinor(byte[] respons)
    {
        int verMinor = respons[3] & 0xff;
        return verMinor;
    }

    /**
     * Names for notifications coming from the A9 side, filled in the static block below and read
     * by getNotifyName.
     */
    private static HashMap<Integer, String> sA9NotifyName = new HashMap<Integer,String>();

    static {

        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_CAMERA_APP_ON, "A9_TO_BLE_NOTIFY_CAMERA_APP_ON");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_BATTERY_LEVEL, "A9_TO_BLE_NOTIFY_BATTERY_LEVEL");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_MODE_CHANGED, "A9_TO_BLE_NOTIFY_MODE_CHANGED");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_RECORD_STARTED, "A9_TO_BLE_NOTIFY_RECORD_STARTED");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_RECORD_STOPED, "A9_TO_BLE_NOTIFY_RECORD_STOPED");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_CONFIG_CHANGED, "A9_TO_BLE_NOTIFY_CONFIG_CHANGED");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_UPDATE_RECORD_INFO, "A9_TO_BLE_NOTIFY_UPDATE_RECORD_INFO");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_UPDATE_RECORD_REMAINING, "A9_TO_BLE_NOTIFY_UPDATE_RECORD_REMAINING");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_SDCARD_EVENT, "A9_TO_BLE_NOTIFY_SDCARD_EVENT");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_THROUGHPUT_DATA, "A9_TO_BLE_NOTIFY_THROUGHPUT_DATA");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_UPDATE_PB_INFO, "A9_TO_BLE_NOTIFY_UPDATE_PB_INFO");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_PB_STARTED, "A9_TO_BLE_NOTIFY_PB_STARTED");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_PB_STOPED, "A9_TO_BLE_NOTIFY_PB_STOPED");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_PB_PAUSED, "A9_TO_BLE_NOTIFY_PB_PAUSED");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_PB_RESUMED, "A9_TO_BLE_NOTIFY_PB_RESUMED");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_STILL_CAPTURE_DONE, "A9_TO_BLE_NOTIFY_STILL_CAPTURE_DONE");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_UPDATE_STILL_REMAINING, "A9_TO_BLE_NOTIFY_UPDATE_STILL_REMAINING");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_UPDATE_PHOTO_TIMELAPSE_DURATION, "A9_TO_BLE_NOTIFY_UPDATE_PHOTO_TIMELAPSE_DURATION");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_CLEAR_SETTING, "A9_TO_BLE_NOTIFY_CLEAR_SETTING");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_STILL_CAPTURE_START, "A9_TO_BLE_NOTIFY_STILL_CAPTURE_START");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_PHOTO_TIMELAPSE_STARTED, "A9_TO_BLE_NOTIFY_PHOTO_TIMELAPSE_STARTED");
        sA9NotifyName.put(BleController.A9_TO_BLE_NOTIFY_PHOTO_TIMELAPSE_STOPED, "A9_TO_BLE_NOTIFY_PHOTO_TIMELAPSE_STOPED");
    }

    /**
     * Returns null when the data is null or shorter than 4 bytes. Otherwise it returns a new
     * CameraConfig. For the four handled keys, mType is a string type and mCurrentValue is the
     * parsed label. For any other configKey, the log below is written and the config is returned
     * without this method setting either field.
     */
    public static CameraConfig helpParseBleConfigData(int configKey,
            byte[] paddingRespondData)
    {
        CameraConfig cameraConfig = null;
        if(paddingRespondData!= null)
        {
            // the minimum length is (typeId, length, key, val)
            if(paddingRespondData.length < 4)
            {
                // The same short-payload message is written three times in a row before returning
                // null.
                Log.e(TAG, "invalid config paddingRespondData:" + getHexString(paddingRespondData));
                Log.e(TAG, "invalid config paddingRespondData:" + getHexString(paddingRespondData));
                Log.e(TAG, "invalid config paddingRespondData:" + getHexString(paddingRespondData));
                return cameraConfig;
            }
            cameraConfig = new CameraConfig();

            switch(configKey)
            {
            case CameraConfig.CAMERA_CONFIG_MOVIE_FORMAT: // movie format
            {
                cameraConfig.mType  = CameraConfig.kCameraconfigTypeString;
                // paddingRespondData = (propType, len, key, val)
                int key = ((paddingRespondData[3] & (0xFF)));
                cameraConfig.mCurrentValue = parseMovieFormat(key);
                return cameraConfig;
            }
            case CameraConfig.CAMERA_CONFIG_PHOTO_SIZE: // photo size
            {
                cameraConfig.mType  = CameraConfig.kCameraconfigTypeString;
                // paddingRespondData = (propType, len, key, val)
                int key = ((paddingRespondData[3] & (0xFF)));
                cameraConfig.mCurrentValue = parsePhotoSize(key);
                return cameraConfig;
            }
            case CameraConfig.CAMERA_CONFIG_ISO: // ISO
            {
                cameraConfig.mType  = CameraConfig.kCameraconfigTypeString;
                // paddingRespondData = (propType, len, key, val)
                int key = ((paddingRespondData[3] &(0xFF)) );
                // The masked value lies between 0 and 255, but parseIso bounds-checks it, so
                // values from 28 upward become "unknown" instead of throwing.
                cameraConfig.mCurrentValue = parseIso(key);
                return cameraConfig;
            }
            case CameraConfig.CAMERA_CONFIG_FOCUS_METHOD: // focus method
            {
                cameraConfig.mType  = CameraConfig.kCameraconfigTypeString;
                // paddingRespondData = (propType, len, key, val)
                int key = ((paddingRespondData[3] &(0xFF)) );
                cameraConfig.mCurrentValue = parseFocusMethod(key);
                // Unlike the other cases this one breaks instead of returning. Control therefore
                // reaches the log line below, and the method then returns the config that was just
                // filled.
                break;
            }
            }
            // This line is reached for every config key not handled above and also after the focus
            // method case.
            Log.e(TAG, "config parsing not implement yet!!! ");
        }
        return cameraConfig;
    }
}
