/*
 * Decides, from static flags shared by all activities, whether an activity pause should close the
 * camera and BLE sessions. In-app navigation (startActivity, startActivityForResult, finish, back
 * key) sets a keep flag first, so the next onActivityPause only clears it. Any other pause closes
 * both sessions and arms a BLE resume for the next onActivityResume.
 */
package com.nordevik.eagle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.nordevik.ble.BleController;
import com.nordevik.eaglecontroller.CameraController;

public class AppActiveUtils {
    private static final String TAG = AppActiveUtils.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Set by the navigation helpers and used up by the next onActivityPause; also cleared on
     * resume, so a stale value cannot skip a later close.
     */
    private static boolean sKeeyCameraSessionWhenPause = false;
    private static boolean mAcquireSessionWhenActivityResume = false;
    /**
     * True after a pause that closed the sessions and false after one that kept them.
     */
    private static boolean mIsPressHomeOrMenuKey = false;
    
    public static boolean getIsPressHomeOrMenuKeyValue() {
        return mIsPressHomeOrMenuKey;
    }
    
    public static void startActivity(Context ctx, Intent intent) {
        AppActiveUtils.keepSessionOn();
        if ((ctx != null) && ( intent != null ))
            ctx.startActivity(intent);
    }
    
    public static void startActivityForResult(Context ctx, Intent intent, int requestCode) {
        AppActiveUtils.keepSessionOn();
        if ((ctx != null) && ( intent != null )) {
            // ctx must be an Activity here; any other Context throws ClassCastException.
            Activity activity = (Activity) ctx;
            activity.startActivityForResult(intent, requestCode);
        }
    }
    
    public static void finish(String activityName) {
        AppActiveUtils.keepSessionOn();
    }
    
    public static void keepSessionOn() {
        sKeeyCameraSessionWhenPause = true;
    }
    
    public static void onBackKeyPress(String activityName) {
        sKeeyCameraSessionWhenPause = true;
    }
    
    public static boolean onActivityPause(String activityName) {
        boolean needShowSecurityWarningDialog = false;
        // Example: startActivity sets the flag, then the current activity's onPause lands here,
        // clears it and keeps the sessions; a pause with no helper call before it, such as
        // pressing home, takes the else branch.
        if (sKeeyCameraSessionWhenPause) {
            mIsPressHomeOrMenuKey = false;
            sKeeyCameraSessionWhenPause = false;
        }
        else {
            Log.d(TAG, "CLOSE SESSION");
            mIsPressHomeOrMenuKey = true;
            mAcquireSessionWhenActivityResume = true;
            CameraController cc = CameraController.getSharedCameraController();
            cc.closeSession(null);        
            BleController bc = BleController.getSharedInstance();
            bc.closeSession();
            bc.setConnectedAndVerified(false);
            // True only when sessions were closed, so the caller knows it may need to warn the
            // user.
            needShowSecurityWarningDialog = true;
        }
        return needShowSecurityWarningDialog;
    }
    
    // try to acquire session when activity resume to avoid activity pause caused by other activity
    public static void onActivityResume(String activityName) {
        sKeeyCameraSessionWhenPause = false;
        if (mAcquireSessionWhenActivityResume) {
            BleController bc = BleController.getSharedInstance();
            // Only the BLE session is reopened here; clearing the flag stops later resumes from
            // reopening it again.
            bc.resumeSession();
            mAcquireSessionWhenActivityResume = false;
        }
    }
}
