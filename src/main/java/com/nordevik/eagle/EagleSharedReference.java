/*
 * Keeps one app-wide settings store backed by a private SharedPreferences file, plus an in-memory
 * map of Wi-Fi and Bluetooth passwords. The first call to getSharedReference builds the instance.
 * It seeds default values once, then compares the stored version code with the installed one and
 * resets a group of values when they differ. Password entries live in the map under a "wifi" or
 * "ble" prefix. preparePassword loads them once from a single tab-separated string, and
 * savePasswordToDisk writes the whole map back into that string. Changes made through the log and
 * remove methods stay in memory until the next save.
 */
package com.nordevik.eagle;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.nordevik.utils.FileUtils;

import java.util.HashMap;
import java.util.Random;
import java.util.Set;

public class EagleSharedReference {
    private static final String TAG = "ShareReferenceHelper";
    /**
     * One instance, made on the first call that passes a non-null context and returned from then
     * on.
     */
    private static EagleSharedReference mShareReference;
    private static final boolean DEBUG = true;
    private static final boolean DUMMY_FAKE_TRUE = true;

    /**
     * Name of the preferences file that every getter and setter here reads and writes.
     */
    private static String EAGLE_SHARE_PREFER = "refer.key.eagle.share";
    /**
     * Flag stored once the default values below have been written.
     */
    private static String EAGLE_SHARE_PREFER_INITED = "refer.key.eagle.share.inited";

    private Context mContext;
    private SharedPreferences mPrefs;
    /**
     * mIsAppFirstLaunch is set only by checkAppNewVersionFirstLauch; mIsPasswordReady makes
     * preparePassword load from disk at most once.
     */
    private boolean mIsAppFirstLaunch, mIsPasswordReady;
    /**
     * Keys are "wifi" or "ble" followed by a name; values are the passwords.
     */
    private HashMap<String, String> mSaveKeyPassMap;

    public static String REF_KEY_VOLUME_CAPTURE  = "refer.key.enable.volume.capture";
    public static String REF_KEY_AUTO_SAVE_IMAGE = "refer.key.auto.save.image";
    public static String REF_KEY_MODEL_DOWN_STATUS = "refer.key.model.down.status";
    public static String REF_KEY_DOWN_AUTO        = "refer.key.down.auto";
    public static String REF_KEY_DOWN_USE_CELLULAR = "refer.key.down.use.cellular";
    public static String REF_KEY_JPUSH_TAG        = "refer.key.jpush.tag";
    public static String REF_KEY_DEFAULT_STORAGE  = "refer.key.storage.kind";
    public static String REF_KEY_OTHER_STORAGE_FOLDER = "refer.key.other.storage";
    public static String REF_KEY_LAST_CHECK_FOR_UPDATE = "refer.key.last.check.for.update";
    public static String REF_KEY_STRING_CAMERA_FIRMWARE_LIST_JSON = "refer.key.camera.firmware.json";
    public static String REF_KEY_NOTIFICATION_OPENED = "refer.key.notification.opened";
    public static String REF_KEY_FOCUS_2_AREA_OPERATION_GUIDE_OPENED = "refer.key.focus.2.area.operation.guide.open";
    public static String REF_KEY_LATEST_FW = "refer.key.latest.fw";
    public static String REF_KEY_STRING_BLE_PASSWORD = "refer.key.string.ble.password";

    private EagleSharedReference(Context ctx)
    {
        this.mContext = ctx;
        mIsAppFirstLaunch = false;
        mIsPasswordReady = false;

        mPrefs = mContext.getSharedPreferences(EAGLE_SHARE_PREFER, Context.MODE_PRIVATE);

        checkAppSharePreferenceDefault();
        checkAppNewVersionFirstLauch();
        // Starts empty; preparePassword must run before lookups can find entries saved on disk.
        mSaveKeyPassMap = new HashMap<String, String>();
    }

    // Singleton
    public static EagleSharedReference getSharedReference(Context ctx)
    {
        // After the first instance exists, ctx is ignored; before that, a null ctx yields null and
        // nothing is created.
        if (mShareReference == null) {
            if (ctx == null) {
                return null;
            }
            mShareReference = new EagleSharedReference(ctx);
        }
        return mShareReference;
    }

    private void checkAppSharePreferenceDefault()
    {
        // The defaults are written only while the flag is missing or false, so values the user
        // changed later are not overwritten.
        if (!mPrefs.getBoolean(EAGLE_SHARE_PREFER_INITED, false)) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(EAGLE_SHARE_PREFER_INITED, true);
            editor.putBoolean(REF_KEY_VOLUME_CAPTURE, false);
            editor.putBoolean(REF_KEY_AUTO_SAVE_IMAGE, false);
            editor.putBoolean(REF_KEY_NOTIFICATION_OPENED, true);
            editor.putBoolean(REF_KEY_DOWN_USE_CELLULAR, false);
            editor.putBoolean(REF_KEY_DOWN_AUTO, true);
            editor.commit(); // Very important
        }
    }

    public void setAppSharePreference(String key, boolean b)
    {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(key, b);
        editor.commit(); // Very important
    }

    public boolean getAppSharePreferenceBool(String key)
    {
        // A key that was never written reads as true, not false.
        return mPrefs.getBoolean(key, true);
    }

    public int getAppSharePreferenceInt(String key)
    {
        // A missing int key reads as 0.
        return mPrefs.getInt(key, 0);
    }

    public void setAppSharePreference(String key, int value)
    {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(key, value);
        editor.commit(); // Very important
    }

    public String getAppSharePreferenceString(String key) {
        // A missing string reads as "", so preparePassword on a fresh install sees an empty
        // string, not null.
        return mPrefs.getString(key, "");
    }

    public void setAppSharePreferenceString(String key, String value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(key, value);
        editor.commit(); // Very important
    }

    public void checkAppNewVersionFirstLauch()
    {
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            // A missing stored code reads as 0, so a fresh install or any change of versionCode,
            // up or down, takes this branch.
            if (mPrefs.getLong("lastRunVersionCode", 0) != pInfo.versionCode)
            {
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putLong("lastRunVersionCode", pInfo.versionCode);

                // Jpush generate the tag
                String newTag = generateOddEvenTag();
                editor.putString(REF_KEY_JPUSH_TAG, newTag);

                // Set local storage as default on the first launch of a new version
                editor.putBoolean(REF_KEY_DEFAULT_STORAGE, true);

                // Focus 2 Area Operation guide not yet opened
                editor.putBoolean(REF_KEY_FOCUS_2_AREA_OPERATION_GUIDE_OPENED, false);
                editor.putString(REF_KEY_OTHER_STORAGE_FOLDER, FileUtils.getDefaultPath());
                editor.commit(); // Very important

                mIsAppFirstLaunch = true;
                // Returning here skips the reset to false below.
                return;
            }
        } catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "Error reading versionCode");
            e.printStackTrace();
        }
        // Reached when the version is unchanged or the package lookup failed; in both cases
        // nothing is reset.
        mIsAppFirstLaunch = false;
    }

    private String generateOddEvenTag() {
        final String[] tagArr = {"_odd", "_even"};

        Random random = new Random();
        // nextInt(2) returns 0 or 1 with equal chance, which picks "_odd" or "_even".
        int index = random.nextInt(2);
        return tagArr[index];
    }

    //-----------------------------------------------------------------------------------------------
    // Using hash memory to save the map list of wifi / bluetooth name and password
    public String getWifiPassword(String ssid) {
        // The prefix keeps Wi-Fi and Bluetooth entries apart, e.g. ssid "Home" becomes key
        // "wifiHome", separate from "bleHome".
        return getPassword("wifi" + ssid);
    }

    public void logWifiPassword(String ssid, String pass) {
        logPassword("wifi" + ssid, pass);
    }

    public void removeWifiPassword(String ssid) {
        removePassword("wifi" + ssid);
    }

    public String getBluetoothPassword(String ssid) {
        return getPassword("ble" + ssid);
    }

    public void logBluetoothPassword(String ssid, String pass) {
        logPassword("ble" + ssid, pass);
    }

    public void removeBluetoothPassword(String ssid) {
        removePassword("ble" + ssid);
    }

    private String getPassword(String key) {
        if (key == null) {
            return null;
        }

        // Null when there is no entry, including any entry saved on disk before preparePassword
        // has loaded it.
        String pass = mSaveKeyPassMap.get(key);

        if (pass != null) {
            if (DEBUG)
                Log.d(TAG, "Save Password Match " + key);
        } else {
            if (DEBUG)
                Log.d(TAG, "No Password Match " + key);
        }
        return pass;
    }

    private void logPassword(String key, String pass) {
        // A null password is ignored rather than stored, so entries are deleted only through
        // removePassword.
        if (key == null || pass == null) {
            return;
        }

        // put returns the previous value, which tells a new entry from an update.
        String lastPass = mSaveKeyPassMap.put(key, pass);
        if (lastPass == null) {
            if (DEBUG)
                Log.d(TAG, "add New Password " + key);
        } else {
            if (DEBUG)
                Log.d(TAG, "update Password " + key);
        }
    }

    private void removePassword(String key) {
        if (key == null) {
            return;
        }
        // Only the map changes; the stored copy changes at the next savePasswordToDisk.
        mSaveKeyPassMap.remove(key);
    }

    public void savePasswordToDisk() {
        Set<String> keys = mSaveKeyPassMap.keySet();

        StringBuilder strBuilder = new StringBuilder();
        for (String ssid: keys) {  // format is:  key=value\tkey2=value2\tkeyN=valueN\t
            // For example, {wifiHome=abc, bleCam=x=y} becomes "wifiHome=abc\tbleCam=x=y\t", in
            // HashMap iteration order.
            strBuilder.append(ssid).append("=").append(mSaveKeyPassMap.get(ssid)).append("\t");
        }

        String passKeyValues = strBuilder.toString();
        // use specific key to save to prefer
        setAppSharePreferenceString(REF_KEY_STRING_BLE_PASSWORD, passKeyValues);
        if (DEBUG)
            Log.d(TAG, "save password>> count=" + mSaveKeyPassMap.size());
    }

    public void preparePassword() {
        // Later calls do not reread the stored copy, even after savePasswordToDisk.
        if (mIsPasswordReady) {
            return;
        }

        String passKeyValue = getAppSharePreferenceString(REF_KEY_STRING_BLE_PASSWORD);
        if (DEBUG)
            Log.d(TAG, "read save password>>");

        if (passKeyValue != null) {
            // split drops trailing empty strings, so the final tab adds no element; an empty
            // stored string gives one empty element, which the length check skips.
            String[] keyValues = passKeyValue.split("\t");
            for (String keyValue: keyValues) {
                String[] ss = keyValue.split("=", 2);
                // Keys must not contain "=", and neither keys nor passwords may contain a tab. The
                // split stops at the first "=", so a password may contain "=" or be empty.
                if (ss.length == 2) {
                    // A stored entry replaces any in-memory entry with the same key that was
                    // logged before this first load.
                    mSaveKeyPassMap.put(ss[0], ss[1]);
                    if (DEBUG)
                        Log.d(TAG, "prepare password key=" + ss[0]);
                }
            }
        }

        mIsPasswordReady = true;
    }

    /**
     * True only in a process whose construction found a changed version code.
     */
    public boolean IsAppFirstLaunch() {
        return mIsAppFirstLaunch;
    }
}
