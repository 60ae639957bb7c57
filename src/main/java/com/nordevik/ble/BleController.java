/*
 * Builds framed BLE command requests for two command sets, MCU and A9, hands them to a pluggable
 * BleRequestService, and decodes what comes back. Each cmd method wraps a command id and an
 * optional payload in a BleRequest with a fresh sequence number and a timeout. If no service is
 * registered, the listener is answered at once with BLE_CODE_HOST_NOT_READY. Static parsers reduce
 * a response to a single int code. handleNotifyData turns unsolicited MCU and A9 notifications
 * into BleEventListener callbacks. One shared instance holds the session state (device, passcode,
 * and the verified, resume and reconnecting flags), which closeSession and resumeSession use to
 * re-verify the passcode after a reconnect.
 */
package com.nordevik.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.nordevik.eagle.EagleSharedReference;

import java.util.UUID;

//发送请求给 A9, BleRequest
public class BleController {
    private static final String TAG = "BleController";

    /**
     * Created lazily by getSharedInstance; every caller shares this one controller and its session
     * flags.
     */
    private static BleController sSharedBleController;

    // GATT service & characteristic uuids
    public static final UUID EagleUuidService = UUID.fromString(GattUtil.EAGLE_SERVICE);
    /**
     * MCU commands are written with this UUID, and helpParseCommonSimpleCode uses it to pick the
     * MCU parser; any other UUID goes to the A9 parser.
     */
    public static final UUID EagleUuidRequestMcu = UUID.fromString(GattUtil.EAGLE_REQUEST_MCU);
    public static final UUID EagleUuidRespondMcu = UUID.fromString(GattUtil.EAGLE_RESPOND_MCU);
    public static final UUID EagleUuidRequestA9 = UUID.fromString(GattUtil.EAGLE_REQUEST_A9);
    public static final UUID EagleUuidRespondA9 = UUID.fromString(GattUtil.EAGLE_RESPOND_A9);
    public static final UUID EagleUuidOther5 = UUID.fromString(GattUtil.EAGLE_OTHER5);
    public static final UUID EagleUuidOther6 = UUID.fromString(GattUtil.EAGLE_OTHER6);

    // global simple ble return code
    // simple code error , NOTE make sure not conflict to mcu/a9 cmd id
    public static final int SIMPLE_CODE_ERROR = -99999;
    /**
     * Returned by the A9 remaining-count parsing when the response is too short to hold a 4-byte
     * value.
     */
    public static final int SIMPLE_CODE_DATA_MISSING = -1;
    public static final int BLE_CODE_OK = 0x00;
    /**
     * Passed as reqSimpleCode by sendBleRequest when no BleRequestService is set, together with
     * ackSimpleCode BLE_CODE_OK and a null ack object.
     */
    public static final int BLE_CODE_HOST_NOT_READY = 0x01;
    /**
     * Also returned by the MCU parser for a command id it does not know.
     */
    public static final int BLE_CODE_ERROR_GENERIC = 0xff;

    // mcu command, MCU_CMD_XXX
    public static final int BLE_CMU_CMD_SET_ONOFF_CAMERA = 0x01;
    public static final int BLE_CMU_CMD_GET_STATUS = 0x02;
    public static final int BLE_CMU_CMD_GET_MODEL =  0x03;
    public static final int BLE_CMU_CMD_VERIFY_PASSCODE = 0x04;
    /**
     * This is bit 7 of a command byte; the parsers drop it by masking with BLE_CMU_CMD_UNMASK
     * (0x7F), so 0x84 and 0x04 both map to BLE_CMU_CMD_VERIFY_PASSCODE.
     */
    public static final int BLE_CMU_CMD_MASK = 0x80;
    public static final int BLE_CMU_CMD_UNMASK = 0x7F;

    /**
     * Notification ids read from byte 0 of data on the MCU respond characteristic in
     * handleNotifyData.
     */
    public static final int MCU_TO_BLE_NOTIFY_CAMERA_ON = 0x00;
    public static final int MCU_TO_BLE_NOTIFY_CAMERA_OFF = 0x01;
    public static final int MCU_TO_BLE_NOTIFY_CAMERA_ONLINE = 0x02;

    // a9 command, BLE_CMD_XXX
    public static final int BLE_CMD_NONE = 0x00;
    /**
     * A9 command ids, written as the cmd byte of a request; several of them also select a branch
     * in helpParseA9SimpleCode.
     */
    public static final int BLE_EMULATE_KEY = 0x01;
    public static final int BLE_SWITCH_TO_REC = 0x02;
    public static final int BLE_SWITCH_TO_CAP = 0x03;
    public static final int BLE_SWITCH_TO_PB = 0x04;
    public static final int BLE_START_REC = 0x05;
    public static final int BLE_STOP_REC = 0x06;
    public static final int BLE_CAPTURE = 0x07;
    public static final int BLE_AF = 0x09;
    public static final int BLE_CAPTURE_AF = 0x08;
    public static final int BLE_START_PB = 0x0a;
    public static final int BLE_STOP_PB = 0x0b;
    public static final int  BLE_PAUSE_PB = 0x0c;
    public static final int BLE_RESUME_PB = 0x0d;
    public static final int BLE_GET_CONFIG = 0x0f;
    public static final int BLE_SET_CONFIG = 0x0e;
    public static final int BLE_SET_WIFI = 0x10;
    public static final int BLE_GET_WIFI = 0x11;
    public static final int BLE_GET_BATTERY = 0x12;
    public static final int BLE_GET_CARD_STATUS = 0x13;
    public static final int BLE_GET_MODE = 0x14;
    public static final int BLE_GET_STATUS = 0x15;
    public static final int BLE_GET_REC_REMAINING = 0x16;
    public static final int BLE_GET_STILL_REMAINING = 0x17;
    public static final int BLE_FORMAT_CARD = 0x18;
    public static final int BLE_GET_BT_VERSION = 0x19;

    // camera all status
    public static final int BLE_CAMERA_STATUS_UNKNOWN = 0x00;
    // record mode
    public static final int BLE_CAMERA_STATUS_REC_MODE = 0x10;
    // recording
    public static final int BLE_CAMERA_STATUS_RECORDING = 0x11;
    // playback mode
    public static final int BLE_CAMERA_STATUS_PB_MODE = 0x20;
    /**
     * Shares the 0x20 high nibble with the other playback values, as the record values share 0x10
     * and the still values share 0x40.
     */
    public static final int BLE_CAMERA_STATUS_PLAYING = 0x21;
    // playback paused
    public static final int BLE_CAMERA_STATUS_PB_PAUSED = 0x22;
    // still
    public static final int BLE_CAMERA_STATUS_STILL_MODE = 0x40;
    public static final int BLE_CAMERA_STATUS_STILL_TIMELAPSE_IDLE = 0x41;
    public static final int BLE_CAMERA_STATUS_STILL_TIMELAPSE_ING = 0x42;

    // mask camera mode, lower nibble(0x0f = 1111)
    public static final int BLE_CAMERA_MODE_MASK = 0x0f;
    /**
     * Compared after masking a mode byte with BLE_CAMERA_MODE_MASK; for example 0x13 & 0x0f = 3,
     * which is BLE_CAMERA_MODE_PLAYBACK.
     */
    public static final int BLE_CAMERA_MODE_STILL_CAPTURE = 0; // 00: Still capture
    public static final int BLE_CAMERA_MODE_MOVIE_RECORD = 1; // 0 1: Movie record
    public static final int BLE_CAMERA_MODE_VIDEO_TUNING = 2; // 1 0: Video tuning
    public static final int BLE_CAMERA_MODE_PLAYBACK = 3; // 1 1: Playback  0011
    public static final int BLE_CAMERA_MODE_TRANSCODE = 4;// 0100
    public static final int BLE_CAMERA_MODE_UNKNOWN = 5; // 0101

    /**
     * These flags sit above the lower nibble, so masking with BLE_CAMERA_MODE_MASK removes them:
     * 0x20 | 1 = 0x21 masks back to 1, BLE_CAMERA_MODE_MOVIE_RECORD.
     */
    public static final int BLE_CAMERA_MODE_APP_SELF_TIMER = 0x20;   // 0010 0000
    public static final int BLE_CAMERA_MODE_APP_PHOTO_BURST = 0x40;  // 0100 0000
    public static final int BLE_CAMERA_MODE_APP_PHOTO_TIMELAPSE = 0x80;
    /**
     * 0x81 is the 0x80 bit plus 1 in the lower nibble, so masking it gives
     * BLE_CAMERA_MODE_MOVIE_RECORD, while 0x80 alone masks to 0, BLE_CAMERA_MODE_STILL_CAPTURE.
     */
    public static final int BLE_CAMERA_MODE_APP_VIDEO_TIMELAPSE = 0x81;

    // emulate key code
    public static final int RC_CODE_F1 				= 0x00;
    public static final int RC_CODE_RETURN 			= 0x01; // back
    public static final int RC_CODE_UP 				= 0x02;
    public static final int RC_CODE_DOWN 			= 0x03;
    public static final int RC_CODE_ESC 			= 0x04;
    /**
     * Each release code is its press code plus 5: F1 goes from 0 to 5, RETURN from 1 to 6, and so
     * on up to ESC from 4 to 9. The code is sent as the single payload byte of cmdA9EmulateKey.
     */
    public static final int RC_CODE_F1_RELEASE 		= 0x05;
    public static final int RC_CODE_RETURN_RELEASE 	= 0x06; // back
    public static final int RC_CODE_UP_RELEASE 		= 0x07;
    public static final int RC_CODE_DOWN_RELEASE 	= 0x08;
    public static final int RC_CODE_ESC_RELEASE 	= 0x09;

    public static final int BLE_CAMERA_STILL_NORMAIL = 0x00;
    public static final int BLE_CAMERA_STILL_SELF_TIMER = 0x03;

    // notify
    public static final int A9_TO_BLE_NOTIFY_CAMERA_APP_ON = 0x00;
    /**
     * A9 notification ids, read from byte 0 of data on the A9 respond characteristic; any value
     * the notification carries starts at byte 1.
     */
    public static final int A9_TO_BLE_NOTIFY_BATTERY_LEVEL = 0x01;
    public static final int A9_TO_BLE_NOTIFY_MODE_CHANGED = 0x02;
    public static final int A9_TO_BLE_NOTIFY_RECORD_STARTED = 0x03;
    public static final int A9_TO_BLE_NOTIFY_RECORD_STOPED = 0x04;
    public static final int A9_TO_BLE_NOTIFY_CONFIG_CHANGED = 0x05;
    public static final int A9_TO_BLE_NOTIFY_UPDATE_RECORD_INFO = 0x06;
    public static final int A9_TO_BLE_NOTIFY_UPDATE_RECORD_REMAINING = 0x07;
    public static final int A9_TO_BLE_NOTIFY_SDCARD_EVENT = 0x08;
    public static final int A9_TO_BLE_NOTIFY_THROUGHPUT_DATA = 0x09;
    public static final int A9_TO_BLE_NOTIFY_UPDATE_PB_INFO = 0x0a;
    public static final int A9_TO_BLE_NOTIFY_PB_STARTED = 0x0b;
    public static final int A9_TO_BLE_NOTIFY_PB_STOPED = 0x0c;
    public static final int A9_TO_BLE_NOTIFY_PB_PAUSED = 0x0d;
    public static final int A9_TO_BLE_NOTIFY_PB_RESUMED = 0x0e;
    public static final int A9_TO_BLE_NOTIFY_STILL_CAPTURE_DONE = 0x0f;
    public static final int A9_TO_BLE_NOTIFY_UPDATE_STILL_REMAINING = 0x10;
    public static final int A9_TO_BLE_NOTIFY_UPDATE_PHOTO_TIMELAPSE_DURATION = 0x11;
    public static final int A9_TO_BLE_NOTIFY_CLEAR_SETTING = 0x12;
    public static final int A9_TO_BLE_NOTIFY_STILL_CAPTURE_START = 0x13;
    public static final int A9_TO_BLE_NOTIFY_PHOTO_TIMELAPSE_STARTED = 0x14;
    public static final int A9_TO_BLE_NOTIFY_PHOTO_TIMELAPSE_STOPED = 0x15;

    /**
     * Transport that the controller sends through, set with setBleRequestService. While it is
     * null, every request is answered locally with BLE_CODE_HOST_NOT_READY, and
     * closeGattConnection and resumeSession do nothing.
     */
    public interface BleRequestService {
        public void sendBleRequest(BleRequest request);
        public void disconnectGatt();
        public void reconnectGatt();
        public void stopService();
    }

    /**
     * One command to send: the target characteristic UUID, the command id, an optional payload, a
     * sequence number and a timeout, plus the listener that receives the answer.
     */
    @SuppressLint("DefaultLocale")
    public static class BleRequest {
        /**
         * Used by every sendBleRequest call that gives no timeout; cmdMcuVerifyPassword passes
         * 10000 ms instead.
         */
        public static final int DEFAULT_TIMEOUT_MS = 8000;
        public static final int VERIFY_TIMEOUT_MS = 10000;

        /**
         * In this class this is always EagleUuidRequestMcu or EagleUuidRequestA9;
         * BleUtil.getCmdName also uses it to name cmd.
         */
        UUID uuid;

        // id
        int seq;

        // cmd 0~127
        int cmd;

        // len = payload's length + 1
        byte[] payload;

        /**
         * May be called synchronously from sendBleRequest when no service is set.
         */
        BleRequestListener listener;

        // internal use
        long timeout;

        // debug tracking
        long startTime;

        /**
         * seq is left at 0 here; sendBleRequest fills in seq and overrides timeout before handing
         * the request on.
         */
        public BleRequest(UUID uuid, int cmd, byte[] payload, BleRequestListener listener) {
            this.uuid = uuid;
            this.cmd = cmd;
            this.payload = payload;
            this.listener = listener;
            this.timeout = DEFAULT_TIMEOUT_MS;
        }

        /**
         * Frames the request as length, cmd, payload, where length counts the cmd byte plus the
         * payload bytes. Example: cmd 0x10 with payload {1} gives {0x02, 0x10, 0x01}. An empty
         * payload gives {0x01, cmd}, the same as null. The length byte keeps only its low 8 bits,
         * so a 255-byte payload would write 0.
         */
        public byte[] getData() {
            byte[] data;
            if (payload != null) {
                data = new byte[payload.length + 2];
                data[0] = (byte) ((payload.length +1) & 0xff); // len = payload's length + cmd
                data[1] = (byte) (cmd & 0xff); // cmd
                for (int i=0; i<payload.length; i++) {
                    data[2+i] = payload[i]; // payload
                }
            } else {
                // len = 1 (cmd only), cmd
                data = new byte[]{0x01, (byte)(cmd & 0xff)};
            }
            return data;
        }

        /**
         * Log text made of the sequence number, the name BleUtil gives this UUID and cmd, and the
         * framed bytes from getData in hex.
         */
        public String toSring() {
            String cmdName = BleUtil.getCmdName(uuid, cmd);
            byte[] paddingData = getData();
            String prints = String.format("Seq:%d Name:%s Hex:%s",
                    seq, cmdName, BleUtil.getHexString(paddingData, paddingData.length));
            return prints;
        }
    }

    /**
     * reqSimpleCode is BLE_CODE_HOST_NOT_READY when the request never reached a service.
     * resumeSession treats BLE_CODE_OK for both codes plus a non-null Integer ackObj as a
     * completed exchange.
     */
    public interface BleRequestListener {
        void OnBleRequestFinish(int reqSimpleCode, int ackSimpleCode, Object ackObj);
    }
    //API提供给 BleService, UI显示回调
    public interface BleEventListener {
        void OnCameraUpdateRSSI(int rssi);
        void OnCameraNotifyOnOff(boolean on);
        void OnCameraBatteryChanged(int level);
        /**
         * Receives the raw unsigned mode byte, before any masking with BLE_CAMERA_MODE_MASK.
         */
        void OnCameraModeChanged(int newMode);
        void OnCameraRecordStarted(boolean started);
        void OnCameraRecordInfo(int duration);
        void OnCameraWiFiOnOff(boolean on);
        void OnCameraCardEvent(boolean inserted);
        void OnCameraRecordRemain(int duration);
        /**
         * key is one unsigned byte and val is a big-endian 4-byte int, as decoded in
         * handleNotifyData.
         */
        void OnCameraConfigChanged(int key, int val);
        void OnCameraOn();
        void OnCameraOffline();
        void OnCameraOnline();
        void OnCameraPlaybackInfo(int total);
        void OnCameraPlaybackStarted(boolean started);
        void OnCameraPlaybackPaused(boolean isPaused);
        void OnCameraStillCaptureDone(boolean done);
        void OnCameraStillRemaining(int stillRemaining);
        void OnCameraAppReady(boolean ready);
        void onCameraTimeLapseStoped();
        void onCameraTimeLapseStarted();
        void onCameraStillCaptureStart(boolean done);

    }

    /**
     * Lock guarding mBleServiceSeq, so concurrent senders never receive the same sequence number.
     */
    private Object mBleServiceSeqSync = new Object();
    private int mBleServiceSeq = 0;

    private BleRequestService mBleService;
    private BleEventListener mBleEventListener;
    /**
     * Changed only through setConnectedAndVerified. closeSession copies it into mResumeSession,
     * and resumeSession runs only while it is false.
     */
    private boolean mCameraConnectedAndVerifyed = false;
    private BluetoothDevice mDevice; ////BLE设备
    private String mPasscode;
    /**
     * Read and cleared by resumeSession, so one closeSession allows at most one automatic resume;
     * setNoAutoResumeSession also clears it.
     */
    private boolean mResumeSession;
    /**
     * True from the start of resumeSession until its verify callback runs; reported by
     * isReconnecting.
     */
    private boolean mIsReconnecting;

    private BleController() { }
    //以单例模式提供服务
    public static BleController getSharedInstance() {
        // Created on the first call; later calls return the same object.
        if (sSharedBleController == null) {
            sSharedBleController = new BleController();
        }
        return sSharedBleController;
    }
    //断开GATT连接
    public void closeGattConnection(boolean forceClose) {
        // Does nothing when no service is set; forceClose adds stopService after the disconnect.
        if (mBleService != null) {
            mBleService.disconnectGatt();

            if (forceClose) {
                mBleService.stopService();
            }
        }
    }
    //把session关闭
    public void closeSession() {
        // Only a verified session is marked for resume, so resumeSession retries only after
        // closing a session that had passed the passcode check.
        if (mCameraConnectedAndVerifyed) {
            mResumeSession = true; //配对过，是resume状态，下次自动重连
        } else {
            mResumeSession = false;
        }
        mIsReconnecting = false;
        // Passing false keeps the service running, so resumeSession can reconnect through it
        // later.
        closeGattConnection(false);
    }

    public void setNoAutoResumeSession() {
        mResumeSession = false;
    }
    //重连，回话
    public void resumeSession() {
        // Requires the verified flag to be false, for example after
        // setConnectedAndVerified(false), following a closeSession that set mResumeSession.
        // Service, device and passcode must all be set; otherwise nothing happens.
        if (!mCameraConnectedAndVerifyed
                && mResumeSession
                && mBleService != null
                && mDevice != null
                && mPasscode != null) {
            // The flags change before reconnecting, so a second call during this attempt is
            // ignored and isReconnecting turns true at once.
            mResumeSession = false;
            mIsReconnecting = true;
            mBleService.reconnectGatt();

            // A local copy is kept so the passcode sent is the one read here, even if
            // setDeviceAndPasscode changes it meanwhile.
            final String passcode = mPasscode;
            // The verify request is queued right after reconnectGatt. Its callback decides the
            // session's outcome, and it clears mIsReconnecting first on every path.
            cmdMcuVerifyPassword(passcode, new BleRequestListener() {
                @Override
                public void OnBleRequestFinish(int reqSimpleCode, int ackSimpleCode, Object ackObj) {
                    mIsReconnecting = false;
                    // Both codes OK and a non-null ackObj mean the device answered; ackObj is then
                    // read as an Integer verify result.
                    if (reqSimpleCode == BLE_CODE_OK && ackSimpleCode == BLE_CODE_OK && ackObj != null) {
                        int verifyRet = (Integer)ackObj; // 0: OK, otherwise FAIL
                        if (verifyRet != 0) {
                            Log.w(TAG,"resumeSession verify FAILED !");
                            // A rejected passcode drops the link and removes the stored password
                            // for this device address. mResumeSession is already false, so no
                            // further automatic resume follows.
                            mBleService.disconnectGatt();

                            EagleSharedReference sharedRef = EagleSharedReference.getSharedReference(null);
                            if (sharedRef != null) {
                                sharedRef.removeBluetoothPassword(mDevice.getAddress());
                            }
                        } else {
                            Log.w(TAG,"resumeSession verify OK !");
                            // This is the only path here that marks the session verified.
                            setConnectedAndVerified(true);
                        }
                    } else {
                        Log.w(TAG,"Eagle not connected!");
                        // No usable answer, so the session is marked unverified and the link is
                        // dropped.
                        setConnectedAndVerified(false);
                        mBleService.disconnectGatt();
                    }
                }
            });
        }
    }
    //设置服务
    public void setBleRequestService(BleRequestService bleService) {
        mBleService = bleService;
    }
    //获取MCU的状态值
    // API
    public void cmdMcuGetCameraStatus(BleRequestListener requestListener) {
        sendBleRequest(EagleUuidRequestMcu, BLE_CMU_CMD_GET_STATUS, null, requestListener);
    }
    // sends cmd 0x04 with the 4 digit passcode
    public void cmdMcuVerifyPassword(String scanCode, BleRequestListener requestListener) {
        // Only exactly 4 characters are sent; null or any other length just logs, and the listener
        // is never called.
        if (scanCode != null && scanCode.length() == 4) {
            char[] scanCodeChars = scanCode.toCharArray();

            // Five bytes: the four passcode characters and a trailing 0, and the '0' defaults are
            // all overwritten because the input length is 4. Example: "1234" becomes
            // {'1','2','3','4',0}, framed by getData as {0x06, 0x04, '1','2','3','4',0}.
            byte[] pincode = {'0','0','0','0',0};
            for (int i=0; i<scanCodeChars.length; i++) {
                // The cast keeps only each char's low 8 bits.
                pincode[i] = (byte)scanCodeChars[i];
            }
            sendBleRequest(EagleUuidRequestMcu, BLE_CMU_CMD_VERIFY_PASSCODE, pincode, 10000, requestListener);
        } else {
            Log.e(TAG, "invaid code length!");
        }
    }
    // simple char
    public static int helpParseCommonSimpleCode(UUID uuidFromChar, byte[] paddingRespondData) {
        // The parser is chosen by request characteristic; any UUID other than EagleUuidRequestMcu,
        // including the A9 one, goes to the A9 parser.
        if (uuidFromChar.equals(EagleUuidRequestMcu)) {
            return helpParseMcuSimpleCode(paddingRespondData);
        } else {
            return helpParseA9SimpleCode(paddingRespondData);
        }
    }
    // parse simple string for a9
    private static int helpParseA9SimpleCode(byte[] paddingRespondData) {

        // Stays SIMPLE_CODE_ERROR for BLE_GET_CONFIG and for responses shorter than 3 bytes in the
        // default branch.
        int simpleCode = SIMPLE_CODE_ERROR;
        // Byte 0 is read as the command id with bit 7 cleared.
        int cmd = paddingRespondData[0] & BLE_CMU_CMD_UNMASK;
        switch (cmd) {
            case BLE_GET_CONFIG:
                break;
            case BLE_GET_WIFI:
            case BLE_GET_BATTERY:
            case BLE_GET_CARD_STATUS:
            case BLE_GET_MODE:
            case BLE_GET_STATUS:
                simpleCode = helpParseSimpleAckRespond(paddingRespondData);
                break;
            case BLE_GET_REC_REMAINING:
            case BLE_GET_STILL_REMAINING:
                // Needs at least 6 bytes to read a big-endian int from bytes 2 to 5; for example
                // {cmd, x, 0x00, 0x00, 0x0E, 0x10} gives 3600. Shorter data returns
                // SIMPLE_CODE_DATA_MISSING.
                simpleCode = (paddingRespondData.length > 5) ? getInt(paddingRespondData, 2) : SIMPLE_CODE_DATA_MISSING;
                break;
            default:
                // Any other command takes byte 2 as its code, but only when that byte exists.
                if (paddingRespondData.length >= 3) {
                    simpleCode = helpParseSimpleAckRespond(paddingRespondData);
                }
                break;
        }

        return simpleCode;
    }

    // parse simple string
    private static int helpParseSimpleAckRespond(byte[] paddingRespondData) {
        int simpleCode = SIMPLE_CODE_ERROR;
        if (paddingRespondData.length <= 2) {
            Log.e(TAG,"helpParseSimpleAckRespond invalid length");
            Log.e(TAG,"helpParseSimpleAckRespond invalid length");
            Log.e(TAG,"helpParseSimpleAckRespond invalid length");
        } else {
            // Byte 2 is read unsigned, so the code ranges from 0 to 255.
            simpleCode = paddingRespondData[2] & 0xff;
        }
        return simpleCode;
    }

    // simple string
    private static int helpParseMcuSimpleCode(byte[] paddingRespondData) {
        int simpleCode = SIMPLE_CODE_ERROR;
        // Same unmasking as the A9 parser, written with the literal 0x7f.
        int cmd = paddingRespondData[0] & 0x7f;
        switch (cmd) {
            case BLE_CMU_CMD_VERIFY_PASSCODE:
            case BLE_CMU_CMD_GET_MODEL:
                simpleCode = helpParseSimpleAckRespond(paddingRespondData);
                break;

            // The status response yields no simple code, so SIMPLE_CODE_ERROR is returned.
            case BLE_CMU_CMD_GET_STATUS:
                break;

            case BLE_CMU_CMD_SET_ONOFF_CAMERA: // payload 1 byte
                // Power on/off reads its code from byte 1, unlike the byte 2 used by the other
                // acknowledgements.
                simpleCode = paddingRespondData[1] & 0xff;
                break;

            default:
                Log.e(TAG, "unknown MCU cmd:"+cmd);
                simpleCode = BLE_CODE_ERROR_GENERIC;
                break;
        }
        return simpleCode;
    }

    public void cmdMcuPowerOnOFf(boolean powerON, BleRequestListener requestListener) {
        // For on, the request is framed by getData as {0x02, 0x01, 0x01}.
        byte[] payload = powerON ? new byte[]{1} : new byte[]{0};
        sendBleRequest(EagleUuidRequestMcu, BLE_CMU_CMD_SET_ONOFF_CAMERA, payload, requestListener);
    }


    public void cmdMcuGetModel(BleRequestListener requestListener) {
        sendBleRequest(EagleUuidRequestMcu, BLE_CMU_CMD_GET_MODEL, null, requestListener);
    }
    // a9
    public void cmdA9GetCameraStatus(BleRequestListener requestListener) {
        sendBleRequest(EagleUuidRequestA9, BLE_GET_STATUS, null, requestListener);
    }
    //请求数据
    public void cmdA9SwitchMode(int toModeCmd, BleRequestListener requestListener) {
        // Only the three switch commands pass; any other id logs, and the listener is never
        // called.
        if (toModeCmd == BLE_SWITCH_TO_REC || toModeCmd == BLE_SWITCH_TO_CAP ||
                toModeCmd == BLE_SWITCH_TO_PB) {
            sendBleRequest(EagleUuidRequestA9, toModeCmd, null, requestListener);
        } else {
            Log.e(TAG, "invalid switch mode cmd");
        }
    }

    public void cmdA9StartRecord(BleRequestListener requestListener) {
        sendBleRequest(EagleUuidRequestA9, BLE_START_REC, null, requestListener);
    }

    public void cmdA9StopRecord(BleRequestListener requestListener) {
        sendBleRequest(EagleUuidRequestA9, BLE_STOP_REC, null, requestListener);
    }

    public void cmdA9StartBurstCapture(BleRequestListener requestListener) {
        sendBleRequest(EagleUuidRequestA9, BLE_GET_MODE, null, requestListener);
    }

    public void cmdA9StopBurstCapture(BleRequestListener requestListener) {
        sendBleRequest(EagleUuidRequestA9, BLE_GET_MODE, null, requestListener);
    }

    public void cmdA9Capture(BleRequestListener requestListener) {
        sendBleRequest(EagleUuidRequestA9, BLE_CAPTURE, null, requestListener);
    }

    public void cmdA9StartPlayback(BleRequestListener requestListener) {
        sendBleRequest(EagleUuidRequestA9, BLE_START_PB, null, requestListener);
    }

    public void cmdA9StopPlayback(BleRequestListener requestListener) {
        sendBleRequest(EagleUuidRequestA9, BLE_STOP_PB, null, requestListener);
    }

    public void cmdA9PausePlayback(BleRequestListener requestListener) {
        sendBleRequest(EagleUuidRequestA9, BLE_PAUSE_PB, null, requestListener);
    }

    public void cmdA9ResumePlayback(BleRequestListener requestListener) {
        sendBleRequest(EagleUuidRequestA9, BLE_RESUME_PB, null, requestListener);
    }

    //电池
    public void cmdA9GetBattery(BleRequestListener requestListener) {
        sendBleRequest(EagleUuidRequestA9, BLE_GET_BATTERY, null, requestListener);
    }

    public void cmdA9GetWifi(BleRequestListener requestListener) {
        sendBleRequest(EagleUuidRequestA9, BLE_GET_WIFI, null, requestListener);
    }
    //SET WIFI
    public void cmdA9SetWifi(boolean on, BleRequestListener requestListener) {
        byte[] payload = on ? new byte[]{1} : new byte[]{0};
        sendBleRequest(EagleUuidRequestA9, BLE_SET_WIFI, payload, requestListener);
    }

    public void cmdA9GetCardStatus(BleRequestListener requestListener) {
        sendBleRequest(EagleUuidRequestA9, BLE_GET_CARD_STATUS, null, requestListener);
    }

    public void cmdA9GetMode(BleRequestListener requestListener) {
        sendBleRequest(EagleUuidRequestA9, BLE_GET_MODE, null, requestListener);
    }

    public void cmdA9GetStatus(BleRequestListener requestListener) {
        sendBleRequest(EagleUuidRequestA9, BLE_GET_STATUS, null, requestListener);
    }

    public void cmdA9RecordRemaining(BleRequestListener requestListener) {
        sendBleRequest(EagleUuidRequestA9, BLE_GET_REC_REMAINING, null, requestListener);
    }

    public void cmdA9StillRemaining(BleRequestListener requestListener) {
        sendBleRequest(EagleUuidRequestA9, BLE_GET_STILL_REMAINING, null, requestListener);
    }

    public void cmdA9GetConfig(int key, BleRequestListener requestListener) {
        byte[] data = new byte[1];
        // Only the low 8 bits of key are sent, so 300 becomes 44.
        data[0] = (byte) key;
        sendBleRequest(EagleUuidRequestA9, BLE_GET_CONFIG, data, requestListener);
    }

    public void cmdA9FormatCard(BleRequestListener requestListener) {
        sendBleRequest(EagleUuidRequestA9, BLE_FORMAT_CARD, null, requestListener);
    }

    public void cmdA9GetBtVersion(BleRequestListener requestListener) {
        sendBleRequest(EagleUuidRequestA9, BLE_GET_BT_VERSION, null, requestListener);
    }

    public void cmdA9EmulateKey(int keyCode, BleRequestListener requestListener) {
        byte[] data = new byte[1];
        // Expects one of the RC_CODE values; the cast keeps the low byte.
        data[0] = (byte) keyCode;
        sendBleRequest(EagleUuidRequestA9, BLE_EMULATE_KEY, data, requestListener);
    }

    private void sendBleRequest(UUID uuid, int cmd, byte[] payload, BleRequestListener requestListener) {
        // Every command method except cmdMcuVerifyPassword goes through this overload and so uses
        // the default timeout.
        sendBleRequest(uuid, cmd, payload, BleRequest.DEFAULT_TIMEOUT_MS, requestListener);
    }

    private void sendBleRequest(UUID uuid, int cmd, byte[] payload, int timeout, BleRequestListener requestListener) {
        // Each request gets a new sequence number before hand-off; the service then decides when
        // it is written and how it is answered.
        if (mBleService != null) {
            BleRequest oneReq = new BleRequest(uuid, cmd, payload, requestListener);
            oneReq.seq = generateSeq();
            oneReq.timeout = timeout;
            mBleService.sendBleRequest(oneReq);
        } else {
            // The listener is answered on the caller's thread before this method returns.
            requestListener.OnBleRequestFinish(BLE_CODE_HOST_NOT_READY, BLE_CODE_OK, null);
        }
    }
    //响应
    // call from BleService
    public void handleNotifyData(String strUuidFromNotifiedChar, byte[] recv) {
        if (mBleEventListener == null) {
            return;
        }
        // recv[0] is a signed byte, so ids of 0x80 and above become negative and fall to the
        // default branch.
        int id = recv[0];

        // The characteristic is matched by exact, case-sensitive string equality with the GattUtil
        // constants.
        if (strUuidFromNotifiedChar.equals(GattUtil.EAGLE_RESPOND_MCU)) {
            switch (id) {
                case MCU_TO_BLE_NOTIFY_CAMERA_ON:
                    mBleEventListener.OnCameraOn();
                    break;
                case MCU_TO_BLE_NOTIFY_CAMERA_OFF:
                    mBleEventListener.OnCameraOffline();
                    break;
                case MCU_TO_BLE_NOTIFY_CAMERA_ONLINE:
                    mBleEventListener.OnCameraOnline();
                    break;
                default:
                    Log.e(TAG,"unkonwn notify status");
                    break;
            }
        } else if (strUuidFromNotifiedChar.equals(GattUtil.EAGLE_RESPOND_A9)) {
            switch (id) {
                case A9_TO_BLE_NOTIFY_CAMERA_APP_ON:
                    mBleEventListener.OnCameraAppReady(true);
                    break;
                case A9_TO_BLE_NOTIFY_BATTERY_LEVEL:
                    // Byte 1 is read unsigned, giving 0 to 255.
                    int batteryLevel = recv[1] & 0xff;
                    //更新电池
                    mBleEventListener.OnCameraBatteryChanged(batteryLevel);
                    break;
                case A9_TO_BLE_NOTIFY_MODE_CHANGED:
                    mBleEventListener.OnCameraModeChanged(recv[1] & 0xff);
                    break;
                case A9_TO_BLE_NOTIFY_RECORD_STARTED:
                    mBleEventListener.OnCameraRecordStarted(true);
                    break;
                case A9_TO_BLE_NOTIFY_PB_PAUSED:
                    mBleEventListener.OnCameraPlaybackPaused(true);
                    break;
                case A9_TO_BLE_NOTIFY_PB_RESUMED:
                    mBleEventListener.OnCameraPlaybackPaused(false);
                    break;
                case A9_TO_BLE_NOTIFY_RECORD_STOPED:
                    mBleEventListener.OnCameraRecordStarted(false);
                    break;
                case A9_TO_BLE_NOTIFY_PB_STARTED:
                    mBleEventListener.OnCameraPlaybackStarted(true);
                    break;
                case A9_TO_BLE_NOTIFY_PB_STOPED:
                    mBleEventListener.OnCameraPlaybackStarted(false);
                    break;
                case A9_TO_BLE_NOTIFY_STILL_CAPTURE_DONE:
                    mBleEventListener.OnCameraStillCaptureDone(true);
                    break;
                case A9_TO_BLE_NOTIFY_CONFIG_CHANGED:
                    // Needs 6 bytes: the key in byte 1 and a big-endian int in bytes 2 to 5;
                    // shorter data is ignored.
                    if (recv.length >= 6)  {
                        int key = recv[1] & 0xff;
                        int val = getInt(recv, 2);
                        mBleEventListener.OnCameraConfigChanged(key, val);
                    }
                    break;
                case A9_TO_BLE_NOTIFY_UPDATE_RECORD_INFO:
                    // These updates carry a big-endian int in bytes 1 to 4 and are skipped under 5
                    // bytes; for example 00 00 00 3C after the id gives 60.
                    if (recv.length >= 5) {
                        int video_duration = getInt(recv, 1);
                        //更新录像状态
                        mBleEventListener.OnCameraRecordInfo(video_duration);
                    }
                    break;
                case A9_TO_BLE_NOTIFY_UPDATE_PB_INFO:
                    if (recv.length >= 5) {
                        int total = getInt(recv, 1);
                        mBleEventListener.OnCameraPlaybackInfo(total);
                    }
                    break;
                case A9_TO_BLE_NOTIFY_UPDATE_STILL_REMAINING:
                    if (recv.length >= 5) {
                        int remaining_photos = getInt(recv, 1);
                        mBleEventListener.OnCameraStillRemaining(remaining_photos);
                    }
                    break;
                case A9_TO_BLE_NOTIFY_STILL_CAPTURE_START:
                    mBleEventListener.onCameraStillCaptureStart(true);
                    break;
                case A9_TO_BLE_NOTIFY_UPDATE_RECORD_REMAINING:
                    if (recv.length >= 5) {
                        int remaining_duration = getInt(recv, 1);
                        mBleEventListener.OnCameraRecordRemain(remaining_duration);
                    }
                    break;
                case A9_TO_BLE_NOTIFY_PHOTO_TIMELAPSE_STARTED:
                    mBleEventListener.onCameraTimeLapseStarted();
                    break;
                case A9_TO_BLE_NOTIFY_PHOTO_TIMELAPSE_STOPED:
                    mBleEventListener.onCameraTimeLapseStoped();
                    break;
                case A9_TO_BLE_NOTIFY_THROUGHPUT_DATA:
                    break;
                case A9_TO_BLE_NOTIFY_SDCARD_EVENT: // byte 1,2 slot, byte 3,4 state
                    // Slot and state are big-endian 16-bit values, and only slot 2 is reported.
                    // For example {0x08, 0x00, 0x02, 0x01, 0x00} gives slot 2 and state 256, so
                    // OnCameraCardEvent(true); any other state with slot 2 reports false.
                    if (recv.length >= 5) {
                        int slot = (recv[1] & 0xff) << 8 | (recv[2] & 0xff);
                        int state = (recv[3] & 0xff) << 8 | (recv[4] & 0xff);
                        if (slot == 2) {
                            if (state == 256) { // Session Open
                                mBleEventListener.OnCameraCardEvent(true);
                            } else { // Unmount
                                mBleEventListener.OnCameraCardEvent(false);
                            }
                        }
                    }
                    break;
                default:
                    Log.e(TAG,"A9 notify id" + id);
                    break;
            }
        } else {
            Log.e(TAG,"unkonwn notify uuid"+strUuidFromNotifiedChar);
        }
    }

    /**
     * Pre-increments under the lock, so the first request gets 1; after Integer.MAX_VALUE the int
     * wraps to negative values.
     */
    private int generateSeq() {
        synchronized (mBleServiceSeqSync) {
            return ++mBleServiceSeq;
        }
    }

    public void setBleEventListener(BleEventListener bleEventListener) {
        mBleEventListener = bleEventListener;
    }

    private static int getInt(byte[] bytes, int index) {
        // Big-endian: bytes 00 00 01 2C give 300. index + 3 must lie within the array.
        return  (bytes[index] & 0xff) << 24 |
                (bytes[index + 1] & 0xff) << 16 |
                (bytes[index + 2] & 0xff) << 8 |
                (bytes[index + 3] & 0xff);
    }

    public boolean isConnectedAndVerified() {
        return mCameraConnectedAndVerifyed;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public String getPasscode() {
        return mPasscode;
    }

    /**
     * resumeSession needs both values to be non-null, and the passcode must be the 4-character
     * form that cmdMcuVerifyPassword accepts.
     */
    public void setDeviceAndPasscode(BluetoothDevice device, String pincode) {
        mDevice = device;
        mPasscode = pincode;
    }

    /**
     * Also called from the resumeSession verify callback with the verify outcome.
     */
    public void setConnectedAndVerified(boolean val) {
        mCameraConnectedAndVerifyed = val;
    }

    public boolean isReconnecting() {
        return mIsReconnecting;
    }
}
