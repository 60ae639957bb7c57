/*
 * Keeps one process-wide manager that records which camera models have a firmware file stored on
 * the phone, checks an update server for newer versions, downloads them, and uploads a stored file
 * to a connected camera. State lives in static fields and is mirrored in app preferences as two
 * JSON strings: the stored-firmware list (model, version, local path) and a per-model status list
 * (checked, uploaded), which initUpgrade reloads before each check or upload. A download check
 * first fetches the server's version JSON; its result drives checkForDownloadFirmware, which
 * starts one firmware download at a time and, after each success, runs again on the same JSON to
 * pick the next model. The check and upload entry points refuse to start while either the
 * mDownloading or mUploading flag is set, and listeners receive progress plus numbered status
 * codes.
 */
package com.nordevik.upgrade;

import android.content.Context;
import android.util.Log;

import com.nordevik.eagle.EagleSharedReference;
import com.nordevik.eaglecontroller.CameraController;
import com.nordevik.eaglecontroller.CameraInfo;
import com.nordevik.eaglecontroller.CameraRespond;
import com.nordevik.utils.FileUtils;
import com.nordevik.utils.NetworkUtils;
import com.nordevik.utils.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton obtained through getInstance; the constructor is private and most fields are static,
 * so every caller shares one set of transfer flags, listeners and stored lists.
 */
public class UpgradeManager {

    private static final String TAG = "UpgradeManager";

    /**
     * Status codes passed to UploadListener.onUploadFinish: uploadFirmware reports NO_SAME_MODEL,
     * FIRMWARE_LOSE, NO_NEED_UPGRADE or UNKNOWN_ERROR before any transfer starts, while the upload
     * task reports SUCCESS, UNKNOWN_ERROR or CANCEL when it ends.
     */
    public static final int UPLOAD_NO_SAME_MODEL = 0;
    public static final int UPLOAD_CANCEL = 1;
    public static final int UPLOAD_UNKNOWN_ERROR = 2;
    public static final int UPLOAD_FIRMWARE_LOSE = 3;
    public static final int UPLOAD_SUCCESS = 4;
    public static final int UPLOAD_NO_NEED_UPGRADE = 5;

    public static final int KEY_AUTO_ON_4G_ON_NETWORK_WIFI = 0;
    public static final int KEY_AUTO_ON_4G_OFF_NETWORK_WIFI = 2;
    public static final int KEY_AUTO_ON_4G_ON_NETWORK_4G = 1;
    public static final int KEY_AUTO_ON_4G_OFF_NETWORK_4G = 3;
    public static final int KEY_AUTO_OFF_4G_ON_NETWORK_WIFI = 4;
    public static final int KEY_AUTO_OFF_4G_ON_NETWORK_4G = 5;
    public static final int KEY_AUTO_OFF_4G_OFF_NETWORK_WIFI = 6;
    public static final int KEY_AUTO_OFF_4G_OFF_NETWORK_4G = 7;


    /**
     * Upload endpoint on the camera itself, built from the camera controller's server address on
     * port 80; startUploadFirmwareAsyncTask sends every upload here.
     */
    public static final String UPLOAD_PROTOCOL_IP_PROT_PATH = "http://" + CameraController.EAGLE_SERVER_ADDR + ":80/uploadfirmware";
    // eagle.update.host: the update server's host (or host:port)
    public static final String REQUEST_NETWORK_UPDATE_INFO_PATH = "https://" + System.getProperty("eagle.update.host", "203.0.113.10") + "/static/firmware/version.prod.json";
    /**
     * Mutable rather than constant: each downloadFirmwareStart overwrites it with the chosen
     * firmware's mPath just before starting the file download.
     */
    public static String REQUEST_NET_CAMERA_FIRMWARE_PATH = "";

    public static final boolean DEFAULT_AUTO_DOWN = true;
    public static final boolean DEFAULT_USE_CELLULAR_DATA = false;
    public static final boolean DEFAULT_NOTIFICATION_OPENED = true;
    public static final boolean DEFAULT_MODEL_CHECKED = true;
    /**
     * JSON keys for one per-model status object, shared by modelsStatusStrToList and
     * modelsStatusListToStr, e.g. [{"model":"X","checked":true,"uploaded":false}].
     */
    public static final String STORAGE_MODELS_NAME_KEY = "model";
    public static final String STORAGE_MODELS_UPLOAD_KEY = "uploaded";
    public static final String STORAGE_MODELS_CHECKED_KEY = "checked";

    /**
     * Holds whichever download task is current, the version-JSON request or a firmware file
     * transfer, so a new check or a cancel call can stop it.
     */
    private static InetDownloadAsyncTask mCurrentRunningDownloadTask;
    /**
     * Kept so cancelUploadAsyncTask can cancel the running upload and close its connection.
     */
    private static UploadFirmwareAsyncTask mUploadFirmwareAsyncTask;
    private static UpgradeManager mUpgradeManager;

    private EagleSharedReference mSharePrefer;
    private Context mContext;
    /**
     * Firmware entry being downloaded; set by downloadFirmwareStart and read by the download
     * callbacks to name the model in listener calls and to become the new stored entry.
     */
    private CameraFirmware mUpdateCameraFirmware;
    private String mCurrentDownloadFirmwareName;
    /**
     * Local file of the stored version being replaced; deleteOldFirmware removes it after a
     * successful download, and it is reset to null whenever a download ends.
     */
    private String mOldFirmwareLocalPath;
    /**
     * Status JSON string and its parsed list are kept in step: every update edits the list,
     * rebuilds the string from it and writes the string to preferences.
     */
    private static String mModelStatusStr;
    private static List<ModelStatus> mModelStatusList;
    /**
     * Date string of the last full pass over the model list, compared against today's date by
     * checkTodayNeedUpdate.
     */
    private String mLastCheckForUpdateTimeStr;
    private static boolean mAutoDownStatus;
    private static boolean mUseCellularStatus;
    private static boolean mUpgradeNotificationOpenStatus;
    /**
     * Transfer flags tested by checkUpload and checkDownload; the task callbacks set them on start
     * and clear them on finish or cancel.
     */
    private static boolean mDownloading;
    private static boolean mUploading;
    /**
     * Set when the model loop in checkForDownloadFirmware reaches its last entry; it triggers
     * recording today's date and is then cleared.
     */
    private boolean mCheckAll = false;
    /**
     * Cancel request made while no task existed; startUploadFirmwareAsyncTask turns it into
     * UPLOAD_CANCEL, and initUpgrade clears it.
     */
    private boolean mIsStop = false;
    /**
     * Stored firmware descriptors and their JSON form; null until initUpgrade or
     * initStorgeFirmwares parses the preference string.
     */
    private static List<CameraFirmware> mStorageFirmwaresList;
    private static String mStorageJsonCameraFirmwareStr;

    /**
     * Ensures onDownloadNeed fires once per check even though checkForDownloadFirmware runs again
     * after each finished download; initUpgrade resets it.
     */
    private boolean mHaveTips;

    private static DownloadListener mDownloadListener;

    /**
     * Server entries with this version, or an empty one, are skipped for models that have nothing
     * stored yet.
     */
    private static final String NO_NEED_DOWNLOAD_VERSION = "0.0";

    /**
     * Server JSON from the last successful check, reused after each finished download to choose
     * the next model.
     */
    private JSONArray mCurrentUpdateJsonArray;

    private static int mNetworkState;

    /**
     * Set when a download ends with the network-failure status; setNetworkState uses it to retry
     * once connectivity returns.
     */
    private static boolean mDownloadErrorByNetworkChange;

    /**
     * Loads status and settings only; the stored-firmware list stays null until initUpgrade or
     * initStorgeFirmwares runs, so containModel and uploadFirmware depend on one of those having
     * run first.
     */
    private UpgradeManager(Context context) {
        mContext = context;
        mSharePrefer = EagleSharedReference.getSharedReference(mContext);
        mModelStatusStr = mSharePrefer.getAppSharePreferenceString(EagleSharedReference.REF_KEY_MODEL_DOWN_STATUS);
        mModelStatusList = modelsStatusStrToList(mModelStatusStr);
        mLastCheckForUpdateTimeStr = mSharePrefer.getAppSharePreferenceString(EagleSharedReference.REF_KEY_LAST_CHECK_FOR_UPDATE);
        mAutoDownStatus = mSharePrefer.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_DOWN_AUTO);
        mUseCellularStatus = mSharePrefer.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_DOWN_USE_CELLULAR);
        mUpgradeNotificationOpenStatus = mSharePrefer.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_NOTIFICATION_OPENED);
    }

    /**
     * Only the first call needs a non-null context; later calls return the existing instance and
     * ignore the argument, and a first call with null returns null without creating anything.
     */
    public static UpgradeManager getInstance(Context context) {
        if (mUpgradeManager == null) {
            if (context != null) {
                mUpgradeManager = new UpgradeManager(context);
            } else {
                return null;
            }
        }

        return mUpgradeManager;
    }

    /**
     * Only on the first launch reported by the preference store is the stored list loaded and the
     * firmware bundled in the app assets merged into it.
     */
    public void checkAssetsFirmware() {
        boolean hasNewUpdate  = mSharePrefer.IsAppFirstLaunch();
        if (hasNewUpdate) {
            initStorgeFirmwares();
            initAssetsFirmware();
        }
    }

    /**
     * Merges the bundled firmware descriptor into the stored list: it replaces a stored entry of
     * the same model only when the bundled version is newer, adds it when the model is absent, and
     * leaves the list alone otherwise.
     */
    private void initAssetsFirmware(){
        boolean needUpdateCameraFirmwareList = false;
        StringBuilder sb = new StringBuilder();
        CameraFirmware mAssetsCameraFirmware = CameraFirmware.ASSETS_CAMERA_FIRMWARE;
        // A descriptor with any empty field cannot be matched or uploaded, so the merge is
        // skipped.
        if (mAssetsCameraFirmware.mLocalPath.equals("") ||
                mAssetsCameraFirmware.mModel.equals("") ||
                mAssetsCameraFirmware.mVersion.equals("") ||
                mAssetsCameraFirmware.mBinName.equals("")) {
            return;
        }
        try {
            // Lists the asset directory named by the part of mLocalPath before the first
            // separator; for "fw/cam.bin" it lists "fw".
            String[] files = mContext.getAssets().list(mAssetsCameraFirmware.mLocalPath.substring(0, mAssetsCameraFirmware.mLocalPath.indexOf(File.separator)));
            // No bundled file means nothing to merge; an IOException from the listing is only
            // logged, and the merge then goes ahead.
            if (files == null || files.length == 0) {
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (mStorageFirmwaresList.size() != 0) {
            for (int i = 0; i < mStorageFirmwaresList.size(); i++) {
                CameraFirmware cameraFirmware = mStorageFirmwaresList.get(i);
                sb.append(cameraFirmware.mModel);
                if (cameraFirmware.mModel.equals(mAssetsCameraFirmware.mModel)) {
                    // Versions differ and the stored entry is not newer than the bundled one, so
                    // the bundled version is the newer of the two.
                    if (!cameraFirmware.mVersion.equals(mAssetsCameraFirmware.mVersion) &&
                            !cameraFirmware.needUpgrade(mAssetsCameraFirmware.mVersion)) { // assets's version is new
                        needUpdateCameraFirmwareList = true;
                        // The stored entry and its file are dropped and the bundled descriptor is
                        // appended at the end; the break right after keeps the removal from
                        // disturbing the loop.
                        mStorageFirmwaresList.remove(i);
                        FileUtils.deleteFile(cameraFirmware.mLocalPath);
                        mStorageFirmwaresList.add(mAssetsCameraFirmware);
                    }
                    break;
                }
            }
            // Reached when no replacement happened; a model already stored at the same or a newer
            // version is left as is.
            if (!needUpdateCameraFirmwareList && !isInCameraFirmwareJsonStr(mAssetsCameraFirmware.mModel)) {
                needUpdateCameraFirmwareList = true;
                mStorageFirmwaresList.add(mAssetsCameraFirmware);
            }
        } else {
            mStorageFirmwaresList.add(mAssetsCameraFirmware);
            needUpdateCameraFirmwareList = true;
        }

        // Registers the model in the status list (checked and uploaded by default) and persists
        // the rebuilt firmware JSON.
        if (needUpdateCameraFirmwareList) {
            addNewModelStatus(mAssetsCameraFirmware.mModel);
            mStorageJsonCameraFirmwareStr = CameraRespond.listToJsonStr(mStorageFirmwaresList, 1);
            mSharePrefer.setAppSharePreferenceString(EagleSharedReference.REF_KEY_STRING_CAMERA_FIRMWARE_LIST_JSON, mStorageJsonCameraFirmwareStr);
        }
    }

    /**
     * Stops any running download or version request before starting a fresh one, and clears the
     * network-error flag so only a failure of this new attempt is recorded.
     */
    private void checkForDownFirmware() {
        //cancel the download async task
        if (mCurrentRunningDownloadTask != null) {
            mCurrentRunningDownloadTask.cancel(true);
        }
        mDownloadErrorByNetworkChange = false;

        startCheckNewReleaseTask(REQUEST_NETWORK_UPDATE_INFO_PATH);
    }

    /**
     * Fetches the server's version JSON; only an HTTP 200 response moves on to firmware selection.
     */
    private void startCheckNewReleaseTask(String reqUrl) {
        CameraNetUtils.DownloadRequest req = new CameraNetUtils.DownloadRequest(CameraNetUtils.DownloadRequest.TYPE_JSON_INFO, reqUrl);
        mCurrentRunningDownloadTask = new InetDownloadAsyncTask(mContext){

            @Override
            protected void onCancelled() {
                super.onCancelled();
                mDownloading = false;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mDownloading = true;
            }

            @Override
            protected void onPostExecute(CameraNetUtils.DownloadResponse result) {
                super.onPostExecute(result);
                mDownloading = false;
                if (result != null && result.mHttpCode == HttpURLConnection.HTTP_OK) {
                    // Saved so the file-download callback can run selection again on the same data
                    // after each finished download.
                    mCurrentUpdateJsonArray = result.mJsonZcamera;
                    checkForDownloadFirmware(result.mJsonZcamera);
                } else {
                    // status 2: download interrupted by a network change
                    if (result != null && result.mStatusCode == CameraNetUtils.kDownCodeFailedNetwork) {
                        mDownloadErrorByNetworkChange = true;
                        Log.d(TAG, "Download Interrupt");
                    }
                }
            }

        };
        mCurrentRunningDownloadTask.execute(req);
    }

    /**
     * Returns true when any server entry is reported by needUpgrade as newer than the stored
     * version of the same model, or when nothing is stored at all. Example: stored {A 1.2} and
     * server {A 1.3, B 2.0} gives true through A; server {B 2.0} alone gives false, because
     * unstored models count only when the stored list is empty.
     */
    private boolean needDownload(List<CameraFirmware> rspFWs) {
        for (int i = 0; i < rspFWs.size(); i++) {
            CameraFirmware rspFW = rspFWs.get(i);
            for (int j = 0; j < mStorageFirmwaresList.size(); j++) {
                CameraFirmware storageFW = mStorageFirmwaresList.get(j);
                if ( rspFW.mModel.equals(storageFW.mModel)) {
                    if (rspFW.needUpgrade(storageFW.mVersion)) {
                        return true;
                    }
                }
            }
            if (mStorageFirmwaresList.size() < 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing while any transfer runs or when an argument is null; otherwise it reloads state
     * and sets mUploading before uploadFirmware so a second call is refused until the upload
     * finishes.
     */
    public void checkUpload(CameraInfo cameraInfo, UploadListener listener) {
        Log.d(TAG, "StorageJsonCameraFirmwareStr>>" + mStorageJsonCameraFirmwareStr);
        Log.d(TAG, "ModelStatusStr>>" + mModelStatusStr);
        Log.d(TAG, "Uploading>>" + mUploading);
        Log.d(TAG, "Downloading>>" + mDownloading);
        if (!mDownloading && !mUploading && listener != null && cameraInfo != null) {
            initUpgrade();
            mUploading = true;
            uploadFirmware(cameraInfo, listener);
        }
    }

    /**
     * Same gate as checkUpload; initUpgrade runs only after the gate, because it resets both
     * transfer flags.
     */
    public void checkDownload() {
        Log.d(TAG, "StorageJsonCameraFirmwareStr>>" + mStorageJsonCameraFirmwareStr);
        Log.d(TAG, "ModelStatusStr>>" + mModelStatusStr);
        Log.d(TAG, "Uploading>>" + mUploading);
        Log.d(TAG, "Downloading>>" + mDownloading);
        if (!mUploading && !mDownloading) {
            initUpgrade();
            checkForDownFirmware();
        }
    }

    /**
     * With && binding tighter than ||, this returns when auto-download is off, or when the phone
     * is neither on Wi-Fi nor on mobile data with cellular downloads allowed; Wi-Fi with auto on
     * always proceeds.
     */
    public void checkDownloadNoTip() {
        if (!mAutoDownStatus || !NetworkUtils.isConnectWiFi(mContext)
                && !(NetworkUtils.isConnectMobile(mContext) && mUseCellularStatus)) {
            return;
        }
        checkDownload();
    }

    /**
     * Static single listener shared by every download callback; a later call replaces the earlier
     * listener.
     */
    public static void setDownloadListener(DownloadListener listener) {
        mDownloadListener = listener;
    }
    //init the value when use the upgrade manager
    private void initUpgrade() {
        // Per-run flags are reset first, then all settings and both stored lists are reloaded from
        // preferences, replacing the in-memory copies.
        mIsStop = false;
        mHaveTips = false;
        mDownloading = false;
        mUploading = false;
        mModelStatusStr = mSharePrefer.getAppSharePreferenceString(EagleSharedReference.REF_KEY_MODEL_DOWN_STATUS);
        mModelStatusList = modelsStatusStrToList(mModelStatusStr);
        mLastCheckForUpdateTimeStr = mSharePrefer.getAppSharePreferenceString(EagleSharedReference.REF_KEY_LAST_CHECK_FOR_UPDATE);
        mAutoDownStatus = mSharePrefer.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_DOWN_AUTO);
        mUseCellularStatus = mSharePrefer.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_DOWN_USE_CELLULAR);
        mUpgradeNotificationOpenStatus = mSharePrefer.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_NOTIFICATION_OPENED);
        mStorageJsonCameraFirmwareStr = mSharePrefer.getAppSharePreferenceString(EagleSharedReference.REF_KEY_STRING_CAMERA_FIRMWARE_LIST_JSON);
        mStorageFirmwaresList = CameraRespond.parseCameraFirmwareList(mStorageJsonCameraFirmwareStr, 1);
    }

    //init the value when use the upgrade manager
    private void initStorgeFirmwares() {
        // Same reload as initUpgrade without touching the transfer flags, so queries such as
        // needUpload and getModelVersion can run while a transfer is active.
        mModelStatusStr = mSharePrefer.getAppSharePreferenceString(EagleSharedReference.REF_KEY_MODEL_DOWN_STATUS);
        mModelStatusList = modelsStatusStrToList(mModelStatusStr);
        mLastCheckForUpdateTimeStr = mSharePrefer.getAppSharePreferenceString(EagleSharedReference.REF_KEY_LAST_CHECK_FOR_UPDATE);
        mAutoDownStatus = mSharePrefer.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_DOWN_AUTO);
        mUseCellularStatus = mSharePrefer.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_DOWN_USE_CELLULAR);
        mUpgradeNotificationOpenStatus = mSharePrefer.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_NOTIFICATION_OPENED);
        mStorageJsonCameraFirmwareStr = mSharePrefer.getAppSharePreferenceString(EagleSharedReference.REF_KEY_STRING_CAMERA_FIRMWARE_LIST_JSON);
        mStorageFirmwaresList = CameraRespond.parseCameraFirmwareList(mStorageJsonCameraFirmwareStr, 1);
    }

    private void startDownloadFirmwareTask(String strUrl, String md5, String fileName) {

        CameraNetUtils.DownloadRequest req = new CameraNetUtils.DownloadRequest(CameraNetUtils.DownloadRequest.TYPE_FIRMWARE_FILE, strUrl);
        // The download task receives the expected MD5 and the local file name built by
        // generateLocalFirmwareName.
        req.mMd5VerifyHex = md5;
        req.mFileName = fileName;
        mCurrentRunningDownloadTask = new InetDownloadAsyncTask(mContext){

            @Override
            protected void onCancelled() {
                // A cancelled download is reported as finished with a null version, and only the
                // in-memory JSON string is rebuilt; preferences keep the earlier list.
                super.onCancelled();
                mDownloading = false;
                if (mDownloadListener != null) {
                    mDownloadListener.onDownloadFinish(mUpdateCameraFirmware.mModel, null);
                }
                mOldFirmwareLocalPath = null;
                mStorageJsonCameraFirmwareStr = CameraRespond.listToJsonStr(mStorageFirmwaresList, 1);
            }

            @Override
            protected void onPreExecute() {
                mDownloading = true;
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(CameraNetUtils.DownloadResponse result) {
                super.onPostExecute(result);
                mDownloading = false;
                // status 0: download finished successfully
                if (result != null && result.mHttpCode == HttpURLConnection.HTTP_OK && result.mStatusCode == CameraNetUtils.kDownCodeOK) {
                    // Order matters: updateStorageFirmwaresList appends the new entry last, which
                    // saveCameraFirmwareJsonSharedPerference relies on when it takes the last
                    // element as the new one. The old file is deleted before the list is
                    // persisted, and the model's uploaded flag is set false because the new file
                    // has not yet gone to a camera.
                    mUpdateCameraFirmware.mLocalPath = result.mSaveFirmwarePath;
                    updateStorageFirmwaresList();
                    deleteOldFirmware();
                    saveCameraFirmwareJsonSharedPerference(mStorageFirmwaresList);
                    updateModelsStatusUploaded(mUpdateCameraFirmware.mModel, false);
                    if (mDownloadListener != null) {
                        mDownloadListener.onDownloadFinish(mUpdateCameraFirmware.mModel, mUpdateCameraFirmware.mVersion);
                    }
                    // Selection restarts from the first status entry; models already current start
                    // nothing, so the next outdated checked model is downloaded, and mHaveTips
                    // keeps onDownloadNeed from firing again.
                    checkForDownloadFirmware(mCurrentUpdateJsonArray);
                } else {
                    // status 2: download interrupted by a network change
                    if (result != null && result.mStatusCode == CameraNetUtils.kDownCodeFailedNetwork) {
                        mDownloadErrorByNetworkChange = true;
                        Log.d(TAG, "Download Interrupt");
                    }
                    if (mDownloadListener != null) {
                        mDownloadListener.onDownloadFinish(mUpdateCameraFirmware.mModel, null);
                    }
                    // After a failure the current descriptor is replaced with an empty one, so
                    // later callbacks read empty fields instead of the failed firmware.
                    mUpdateCameraFirmware = new CameraFirmware();
                }

                mOldFirmwareLocalPath = null;

            }

            @Override
            protected void onProgressUpdate(Long... values) {
                super.onProgressUpdate(values);
                // Progress callbacks keep the flag set while data flows and forward byte counts
                // with the model and version being fetched.
                mDownloading = true;
                if (mDownloadListener != null) {
                    mDownloadListener.onUpdateDownProgress(mUpdateCameraFirmware.mModel, mUpdateCameraFirmware.mVersion, values);
                }
            }

        };
        mCurrentRunningDownloadTask.execute(req);
    }

    /**
     * Either removes the first stored entry of the same model and appends the new one, or appends
     * it when the model is absent; in both cases the new firmware ends up as the last element.
     * Example: [A1, B1] with a new A2 becomes [B1, A2].
     */
    private void updateStorageFirmwaresList() {
        if (mStorageFirmwaresList.size() != 0) {
            for (int i = 0; i < mStorageFirmwaresList.size(); i++) {
                CameraFirmware cameraFirmware = mStorageFirmwaresList.get(i);
                if (cameraFirmware.mModel.equals(mUpdateCameraFirmware.mModel)) {
                    mStorageFirmwaresList.remove(i);
                    mStorageFirmwaresList.add(mUpdateCameraFirmware);
                    mStorageJsonCameraFirmwareStr = CameraRespond.listToJsonStr(mStorageFirmwaresList, 1);
                    return;
                }
            }
        }
        mStorageFirmwaresList.add(mUpdateCameraFirmware);
        mStorageJsonCameraFirmwareStr = CameraRespond.listToJsonStr(mStorageFirmwaresList, 1);
    }

    /**
     * Picks the stored firmware for the camera's model and, when it is newer than the camera's
     * version and its file is present, starts the transfer; every other path calls onUploadFinish
     * once and clears mUploading.
     */
    private void uploadFirmware(CameraInfo prepareUploadCameraInfo, UploadListener listener) {

        if (mStorageFirmwaresList == null) {
            listener.onUploadFinish(UPLOAD_UNKNOWN_ERROR);
            mUploading = false;
        } else if (mStorageJsonCameraFirmwareStr.contains(prepareUploadCameraInfo.model)) {
            boolean hasSameModel = false;
            for (int i = 0; i < mStorageFirmwaresList.size(); i++) {
                CameraFirmware cameraFirmware = mStorageFirmwaresList.get(i);
                if (cameraFirmware.mModel.equals(prepareUploadCameraInfo.model)) {
                    hasSameModel = true;
                    if (cameraFirmware.needUpgrade(prepareUploadCameraInfo.softwareVersion)) {
                        listener.onUploadStart(prepareUploadCameraInfo.softwareVersion);
                        String filePath = cameraFirmware.mLocalPath;
                        // The bundled asset path is accepted without a file check because it names
                        // an app asset, not a file on storage.
                        if (filePath.equals(CameraFirmware.ASSETS_CAMERA_FIRMWARE.mLocalPath) || FileUtils.isFileExist(filePath)) {
                            Log.d(TAG, "need upgrade");
                            startUploadFirmwareAsyncTask(cameraFirmware.mBinName, cameraFirmware.mLocalPath, cameraFirmware.mVersion, listener);
                        } else {
                            // The stored entry whose file is gone is removed from the list and
                            // from preferences before the loss is reported.
                            removeCameraFirmwarePerferFromLocal(cameraFirmware.mModel);
                            listener.onUploadFinish(UPLOAD_FIRMWARE_LOSE);
                            mUploading = false;
                        }
                    } else {
                        Log.d(TAG, "Do not need to upgrade");
                        mUploading = false;
                        listener.onUploadFinish(UPLOAD_NO_NEED_UPGRADE);
                    }

                    // Only the first entry of a matching model is considered.
                    break;
                }
            }
            if (!hasSameModel) {
                mUploading = false;
                listener.onUploadFinish(UPLOAD_NO_SAME_MODEL);
            }
        } else {
            listener.onUploadFinish(UPLOAD_FIRMWARE_LOSE);
            mUploading = false;
        }
    }

    /**
     * Null means no date was ever recorded, so a check is due; otherwise the result comes from
     * comparing the recorded date with today's date string.
     */
    private boolean checkTodayNeedUpdate() {
        if (mLastCheckForUpdateTimeStr == null) {
            return true;
        }
        return TimeUtils.timeCompare(mLastCheckForUpdateTimeStr, TimeUtils.getDateStr());
    }

    /**
     * Parses the server list, tells the listener once whether anything is newer, then walks the
     * checked models in status-list order and starts at most one download. A model with nothing
     * stored takes any valid server version; a stored model needs a newer one.
     */
    private void checkForDownloadFirmware(JSONArray jsonArray) {
        if (jsonArray != null) {
            List<CameraFirmware> rspFw = CameraRespond.parseCameraFirmwareList(jsonArray);
            if (rspFw.size() != 0) {
                boolean need = needDownload(rspFw);
                if (mDownloadListener != null && !mHaveTips) {
                    mHaveTips = true;
                    if (need) {
                        mDownloadListener.onDownloadNeed(true);
                    } else {
                        mDownloadListener.onDownloadNeed(false);
                    }
                }
                if (!mModelStatusStr.equals("")) {
                    for (int i = 0; i < mModelStatusList.size(); i++) {
                        ModelStatus modelStatus = mModelStatusList.get(i);
                        boolean checked = modelStatus.checked;
                        String model = modelStatus.name;
                        // Set before the entry is processed, so the date is also recorded when the
                        // loop stops at the last entry after starting its download; stopping
                        // earlier leaves it for a later pass.
                        if (i == mModelStatusList.size() - 1) {
                            mCheckAll = true;
                        }
                        if (checked) {
                            if (!isInCameraFirmwareJsonStr(model)) {
                                // The break after a started download keeps one transfer at a time,
                                // since only one task field tracks it.
                                if (downloadFirmwareStart(rspFw, model)) {
                                    break;
                                }
                            } else if (checkNeedToUpdate(rspFw, model)) {
                                break;
                            }
                        }
                    }
                }

                if (mCheckAll) {
                    if (mSharePrefer != null) {
                        setLastCheckForUpdateTimeStr(TimeUtils.getDateStr());
                    }
                    mCheckAll = false;
                }
            }
        }
    }

    /**
     * Uses the first server entry with the stored model and starts a download only if needUpgrade
     * reports it newer than the stored version. It records the stored file for deletion and the
     * download URL, then builds the local file name from model, version, MD5 and bin name.
     */
    private boolean downloadFirmwareStart(List<CameraFirmware> responList, CameraFirmware needRemoveFiramware) {
        CameraFirmware wantedFW = null;
        for (int i = 0; i < responList.size(); i++) {
            CameraFirmware firmware = responList.get(i);
            if (firmware.mModel.equals(needRemoveFiramware.mModel)) {
                if (firmware.needUpgrade(needRemoveFiramware.mVersion)) {
                    wantedFW = firmware;
                }
                break;
            }
        }

        if (wantedFW == null) {
            return false;
        } else {
            mUpdateCameraFirmware = wantedFW;
            REQUEST_NET_CAMERA_FIRMWARE_PATH = wantedFW.mPath;
            mOldFirmwareLocalPath = needRemoveFiramware.mLocalPath;
            mStorageJsonCameraFirmwareStr = CameraRespond.listToJsonStr(mStorageFirmwaresList, 1);
            mCurrentDownloadFirmwareName = CameraFirmware.generateLocalFirmwareName(wantedFW.mModel, wantedFW.mVersion, wantedFW.mMD5, wantedFW.mBinName);
            startDownloadFirmwareTask(REQUEST_NET_CAMERA_FIRMWARE_PATH, wantedFW.mMD5, mCurrentDownloadFirmwareName);
            return true;
        }
    }

    /**
     * Variant for a model with nothing stored: any server entry of that model is accepted except
     * version "0.0" or empty, and no old file is recorded for deletion.
     */
    private boolean downloadFirmwareStart(List<CameraFirmware> responList, String oldModel) {
        CameraFirmware wantedFW = null;
        for (int i = 0; i < responList.size(); i++) {
            CameraFirmware firmware = responList.get(i);
            if (firmware.mModel.equals(oldModel)
                    && !firmware.mVersion.equals(NO_NEED_DOWNLOAD_VERSION) && !firmware.mVersion.equals("")) {
                wantedFW = firmware;
                break;
            }
        }

        if (wantedFW == null) {
            return false;
        } else {
            mUpdateCameraFirmware = wantedFW;
            REQUEST_NET_CAMERA_FIRMWARE_PATH = wantedFW.mPath;
            mCurrentDownloadFirmwareName = CameraFirmware.generateLocalFirmwareName(wantedFW.mModel, wantedFW.mVersion, wantedFW.mMD5, wantedFW.mBinName);
            startDownloadFirmwareTask(REQUEST_NET_CAMERA_FIRMWARE_PATH, wantedFW.mMD5, mCurrentDownloadFirmwareName);
            return true;
        }
    }

    /**
     * Tries each stored entry of the model until one starts a download; returns false when none is
     * older than the server's version.
     */
    private boolean checkNeedToUpdate(List<CameraFirmware> responList, String oldModel) {
        boolean result = false;
        for (int i = 0; i < mStorageFirmwaresList.size(); i++) {
            CameraFirmware firmware = mStorageFirmwaresList.get(i);
            if (firmware.mModel.equals(oldModel)) {
                result = downloadFirmwareStart(responList, firmware);
                if (result) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Checks the parsed stored list, not the JSON string, for an exact model match; a null or
     * empty list gives false.
     */
    private boolean isInCameraFirmwareJsonStr(String strModel) {
        boolean result = false;
        if (mStorageFirmwaresList == null || mStorageFirmwaresList.size() == 0) {
            return false;
        }
        for (int i = 0; i < mStorageFirmwaresList.size(); i++) {
            CameraFirmware cameraFirmware = mStorageFirmwaresList.get(i);
            if (cameraFirmware.mModel.equals(strModel)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Deletes the replaced file unless the path is null, empty or the bundled asset path, which is
     * not a file on storage.
     */
    private void deleteOldFirmware() {

        if (mOldFirmwareLocalPath != null && !mOldFirmwareLocalPath.equals("") && !mOldFirmwareLocalPath.equals(CameraFirmware.ASSETS_CAMERA_FIRMWARE.mLocalPath)) {
            FileUtils.deleteFile(mOldFirmwareLocalPath);
        }
    }

    /**
     * Treats the last element as the newest entry and drops earlier entries with the same model
     * and version before persisting; the list must be non-empty, because the last element is read
     * unconditionally.
     */
    private void saveCameraFirmwareJsonSharedPerference(List<CameraFirmware> list) {
        CameraFirmware newFirmware = list.get(list.size() - 1);
        for (int i = 0; i < list.size() - 1; i++) {
            CameraFirmware oldFirmware = list.get(i);
            if (oldFirmware.mModel.equals(newFirmware.mModel)) {
                if (oldFirmware.mVersion.equals(newFirmware.mVersion)) {
                    list.remove(i);
                }
            }
        }
        mStorageFirmwaresList = list;
        mStorageJsonCameraFirmwareStr = CameraRespond.listToJsonStr(list, 1);
        if (mSharePrefer != null) {
            mSharePrefer.setAppSharePreferenceString(EagleSharedReference.REF_KEY_STRING_CAMERA_FIRMWARE_LIST_JSON, mStorageJsonCameraFirmwareStr);
        }

    }

    private void startUploadFirmwareAsyncTask(String fileName, String filePath, String firmwareVersion, final UploadListener listener) {
        // A cancel requested before the task existed is honoured here instead of starting the
        // transfer.
        if (mIsStop) {
            listener.onUploadFinish(UPLOAD_CANCEL);
            mUploading = false;
            return;
        }

        mUploadFirmwareAsyncTask = new UploadFirmwareAsyncTask() {
            @Override
            protected void onCancelled() {
                super.onCancelled();
                mUploading = false;
                listener.onUploadFinish(UPLOAD_CANCEL);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mUploading = true;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                mUploading = false;
                // On success the listener is told first, then the camera is asked to begin its
                // upgrade; every other result counts as an unknown error.
                if (result == UploadFirmwareAsyncTask.STATUS_OK) {
                    listener.onUploadFinish(UPLOAD_SUCCESS);
                    showCameraUpgradeDialog(listener);
                } else {
                    listener.onUploadFinish(UPLOAD_UNKNOWN_ERROR);
                }
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                super.onProgressUpdate(values);
                listener.onUpdateUploadProgress(values);
            }

        };
        // The request carries the stored bin name, the local path, the version being sent and the
        // camera's upload URL.
        UploadFirmwareAsyncTask.UploadRequest uploadRequest = new UploadFirmwareAsyncTask.UploadRequest();
        uploadRequest.context = mContext;
        uploadRequest.fileName = fileName;
        uploadRequest.filePath = filePath;
        uploadRequest.firmwareVersion = firmwareVersion;
        uploadRequest.url = UPLOAD_PROTOCOL_IP_PROT_PATH;
        mUploadFirmwareAsyncTask.execute(uploadRequest);
    }

    /**
     * Sends the camera controller's upgrade request after a successful upload; this method shows
     * no dialog.
     */
    private void showCameraUpgradeDialog(final UploadListener listener) {
        CameraController cameraController = CameraController.getSharedCameraController();
        cameraController.reqUpgrade(new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int errorCode, int httpCode, Object data) {
            }

        });
    }

    /**
     * Removes every stored entry of the model through the iterator and persists the JSON after
     * each removal, using a preference store fetched with a null context instead of mSharePrefer.
     */
    private void removeCameraFirmwarePerferFromLocal(String removeModel) {
        EagleSharedReference mSharedReference = EagleSharedReference.getSharedReference(null);
        Iterator<CameraFirmware> iterator = mStorageFirmwaresList.iterator();
        while (iterator.hasNext()) {
            CameraFirmware firmware = iterator.next();
            if (firmware.mModel.equals(removeModel)) {
                iterator.remove();
                mStorageJsonCameraFirmwareStr = CameraRespond.listToJsonStr(mStorageFirmwaresList, 1);
                mSharedReference.setAppSharePreferenceString(EagleSharedReference.REF_KEY_STRING_CAMERA_FIRMWARE_LIST_JSON, mStorageJsonCameraFirmwareStr);
            }
        }
    }

    /**
     * With a running task, it cancels it (firing onCancelled with UPLOAD_CANCEL), closes its
     * connection and clears both the field and mIsStop; without one, mIsStop stays true until the
     * next initUpgrade.
     */
    public void cancelUploadAsyncTask() {
        mIsStop = true;
        if (mUploadFirmwareAsyncTask != null) {
            mUploadFirmwareAsyncTask.cancel(true);
            mUploadFirmwareAsyncTask.disConnect();
            mUploadFirmwareAsyncTask = null;
            mIsStop = false;
        }
    }

    /**
     * Cancelling a firmware download fires its onCancelled, which reports a null version to the
     * download listener; the field is cleared so a second call does nothing.
     */
    public void cancelDownloadAsyncTask() {
        mIsStop = true;
        if (mCurrentRunningDownloadTask != null) {
            mCurrentRunningDownloadTask.cancel(true);
            mCurrentRunningDownloadTask = null;
            mIsStop = false;
        }
    }

    /**
     * Reloads the stored list first, then returns true only when a stored firmware of the camera's
     * model is newer than the camera's version; unlike uploadFirmware, it does not check that the
     * file exists.
     */
    public boolean needUpload(CameraInfo cameraInfo) {
        initStorgeFirmwares();
        boolean needUpload = false;
        Log.i(TAG, "needUpload: checkUpload");
        for (int i = 0; i < mStorageFirmwaresList.size(); i++) {
            CameraFirmware firmware = mStorageFirmwaresList.get(i);
            Log.i(TAG, "needUpload: firmware:"+firmware.mModel+">>>version:"+firmware.mVersion);
            if (firmware.mModel.equals(cameraInfo.model)) {
                if (firmware.needUpgrade(cameraInfo.softwareVersion)){
                    needUpload = true;
                    break;
                }
            }
        }
        return needUpload;
    }
    /**
     * Reads the in-memory list without reloading it; a null or empty model gives false.
     */
    public boolean containModel(String model){
        if (model != null && model.length()>0){
            for (int i = 0; i < mStorageFirmwaresList.size(); i++) {
                CameraFirmware firmware = mStorageFirmwaresList.get(i);
                if (firmware.mModel.equals(model)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null or empty input gives an empty list; malformed JSON is logged, and the entries parsed
     * before the error are kept.
     */
    private List<ModelStatus> modelsStatusStrToList(String models) {
        List<ModelStatus> tempList = new ArrayList<>();
        if (models == null || models.equals("")) {
            return tempList;
        }
        try {
            JSONArray jsonArray = new JSONArray(models);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = (JSONObject) jsonArray.get(i);
                ModelStatus modelStatus = new ModelStatus();
                modelStatus.name = object.getString(STORAGE_MODELS_NAME_KEY);
                modelStatus.checked = object.getBoolean(STORAGE_MODELS_CHECKED_KEY);
                modelStatus.uploaded = object.getBoolean(STORAGE_MODELS_UPLOAD_KEY);
                tempList.add(modelStatus);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tempList;
    }

    /**
     * An entry that fails to serialize is skipped, and the rest are still written.
     */
    private String modelsStatusListToStr(List<ModelStatus> list) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            ModelStatus modelStatus = list.get(i);
            JSONObject object = new JSONObject();

            try {
                object.put(STORAGE_MODELS_NAME_KEY, modelStatus.name);
                object.put(STORAGE_MODELS_CHECKED_KEY, modelStatus.checked);
                object.put(STORAGE_MODELS_UPLOAD_KEY, modelStatus.uploaded);
                jsonArray.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray.toString();
    }

    /**
     * Builds one JSON object per map; a null or empty list returns null rather than "[]".
     */
    public static String getModelDownStatusStr(List<Map<String, Object>> list) {
        String jsonStr = null;
        if (list != null && list.size() != 0) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                JSONObject jsonObject = new JSONObject(list.get(i));
                array.put(jsonObject);
            }
            jsonStr = array.toString();
        }
        return jsonStr;
    }

    public boolean getAutoDownloadStatus() {
        return mAutoDownStatus;
    }

    /**
     * Each setter updates the cached static value and writes it to preferences at once.
     */
    public void setAutoDownloadStatus(boolean value) {
        mAutoDownStatus = value;
        mSharePrefer.setAppSharePreference(EagleSharedReference.REF_KEY_DOWN_AUTO, value);
    }

    public boolean getUseCellularDataStatus() {
        return mUseCellularStatus;
    }

    public void setUseCellularDataStatus(boolean value) {
        mUseCellularStatus = value;
        mSharePrefer.setAppSharePreference(EagleSharedReference.REF_KEY_DOWN_USE_CELLULAR, value);
    }

    public List<ModelStatus> getModelStatusList() {
        return mModelStatusList;
    }

    public String getModelStatusStr() {
        return mModelStatusStr;
    }

    /**
     * Adds the model only when no entry already has that name, with checked and uploaded both
     * true, then persists; a null model is ignored. Example: entries [A, B] and model C run the
     * whole loop with needAdd true, while model A breaks with false.
     */
    public void addNewModelStatus(String model) {
        boolean needAdd = false;
        if (model != null) {

            if (mModelStatusList.size() == 0) {
                needAdd = true;
            } else {
                for (int i = 0; i < mModelStatusList.size(); i++) {
                    ModelStatus modelStatus = mModelStatusList.get(i);
                    if (modelStatus.name.equals(model)) {
                        needAdd = false;
                        break;
                    }
                    needAdd = true;
                }
            }

            if (needAdd) {
                ModelStatus modelStatus = new ModelStatus();
                modelStatus.name = model;
                modelStatus.checked = true;
                modelStatus.uploaded = true;
                mModelStatusList.add(modelStatus);
                mModelStatusStr = modelsStatusListToStr(mModelStatusList);
                mSharePrefer.setAppSharePreferenceString(EagleSharedReference.REF_KEY_MODEL_DOWN_STATUS, mModelStatusStr);
            }

        }
    }

    /**
     * Defaults to true for a null, empty or unknown model; a successful download sets the model's
     * flag false.
     */
    public boolean getUploadedStatus(String model) {
        boolean result = true;
        if (model == null || model.equals("")) {
            return result;
        }
        for (int i = 0; i < mModelStatusList.size(); i++) {
            ModelStatus modelStatus = mModelStatusList.get(i);
            if (modelStatus.name.equals(model)) {
                result = modelStatus.uploaded;
                break;
            }
        }
        return result;
    }

    /**
     * Updates the first matching entry and always rewrites and persists the string, even when
     * nothing matched; models left unchecked are skipped by download selection.
     */
    public void updateModelsStatusChecked(String model, boolean checked) {
        Log.d(TAG, "checked befor>>" + mModelStatusStr);
        if (model == null || model.equals("")) {
            return;
        }
        for (int i = 0; i < mModelStatusList.size(); i++) {
            ModelStatus modelStatus = mModelStatusList.get(i);
            if (modelStatus.name.equals(model)) {
                modelStatus.checked = checked;
                break;
            }
        }
        mModelStatusStr = modelsStatusListToStr(mModelStatusList);
        mSharePrefer.setAppSharePreferenceString(EagleSharedReference.REF_KEY_MODEL_DOWN_STATUS, mModelStatusStr);
        Log.d(TAG, "checked after>>" + mModelStatusStr);
    }

    /**
     * Same pattern as updateModelsStatusChecked, for the uploaded flag.
     */
    public void updateModelsStatusUploaded(String model, boolean uploaded) {
        Log.d(TAG, "upload befor>>" + mModelStatusStr);
        if (model == null || model.equals("")) {
            return;
        }
        for (int i = 0; i < mModelStatusList.size(); i++) {
            ModelStatus modelStatus = mModelStatusList.get(i);
            if (modelStatus.name.equals(model)) {
                modelStatus.uploaded = uploaded;
                break;
            }
        }
        mModelStatusStr = modelsStatusListToStr(mModelStatusList);
        mSharePrefer.setAppSharePreferenceString(EagleSharedReference.REF_KEY_MODEL_DOWN_STATUS, mModelStatusStr);
        Log.d(TAG, "upload after>>" + mModelStatusStr);
    }

    public boolean getUpgradeNotificationOpenStatus() {
        return mUpgradeNotificationOpenStatus;
    }

    public void setUpgradeNotificationOpenStatus(boolean value) {
        mUpgradeNotificationOpenStatus = value;
        mSharePrefer.setAppSharePreference(EagleSharedReference.REF_KEY_NOTIFICATION_OPENED, value);
    }

    public boolean getDownloadingStatus() {
        return mDownloading;
    }

    public String getLastCheckForUpdateTimeStr() {
        return mLastCheckForUpdateTimeStr;
    }

    /**
     * Stored in the format of TimeUtils.getDateStr, which checkForDownloadFirmware passes after a
     * full pass.
     */
    public void setLastCheckForUpdateTimeStr(String value) {
        mLastCheckForUpdateTimeStr = value;
        mSharePrefer.setAppSharePreferenceString(EagleSharedReference.REF_KEY_LAST_CHECK_FOR_UPDATE, value);
    }

    /**
     * Reloads the stored list and returns the first stored version of the model, or null when the
     * model is empty or not stored.
     */
    public String getModelVersion(String model) {
        initStorgeFirmwares();
        String version = null;
        if (model == null || model.equals("")) {
            return version;
        }
        if (mStorageFirmwaresList.size() != 0) {
            for (int i = 0; i < mStorageFirmwaresList.size(); i++) {
                CameraFirmware firmwar = mStorageFirmwaresList.get(i);
                if (firmwar.mModel.equals(model)) {
                    version = firmwar.mVersion;
                    break;
                }
            }
        }
        return version;
    }

    /**
     * onUploadStart receives the camera's current software version, and onUploadFinish one of the
     * UPLOAD_* codes.
     */
    public interface UploadListener {
        void onUploadStart(String cameraVersionFirmware);
        void onUpdateUploadProgress(Long... values);
        void onUploadFinish(int status);
    }

    /**
     * onDownloadFinish passes a null version on failure or cancel; onDownloadNeed fires once per
     * check with the needDownload result.
     */
    public interface DownloadListener {
        void onDownloadFinish(String model, String camVerinfo);
        void onDownloadNeed(boolean need);
        void onUpdateDownProgress(String model, String version, Long... values);

    }

    /**
     * Per-model setting and state: checked includes the model in download selection, and uploaded
     * is kept per model and persisted with it.
     */
    public class ModelStatus {
        public String name;
        public boolean checked;
        public boolean uploaded;
    }

    /**
     * Retries a check when the last download failed through a network change and some connectivity
     * is back; checkDownload still refuses while a transfer runs.
     */
    public void setNetworkState(int networkState) {
        this.mNetworkState = networkState;
        if (mDownloadErrorByNetworkChange && mNetworkState != ConnectivityChangeReceiver.NETWORK_TYPE_NO_CONNECTIVITY) {
            checkDownload();
        }
    }
}
