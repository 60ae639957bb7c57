/*
 * Shows firmware-upgrade dialogs chosen by an integer push type, through one shared instance that
 * always draws on the most recently supplied context. Activities report their pause state and
 * whether the settings screen is in front. Those two flags decide whether a dialog appears at all
 * and whether the "set" button opens SettingActivity. At most one dialog is tracked: showing a new
 * one first dismisses the last.
 */
package com.nordevik.jpush;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.eagle.AppActiveUtils;
import com.nordevik.eagle.R;
import com.nordevik.eagle.SettingActivity;
import com.nordevik.upgrade.UpgradeManager;
import com.nordevik.utils.NetworkUtils;

public class JPushReceiveAction {
    private Context mContext;

    private UpgradeManager mUpgradeManager;

    private static JPushReceiveAction mReceiveAction;

    public static final int TYPE_HAVE_SET_BUTTON = 0;
    public static final int TYPE_HAVE_DOWNLOAD_BUTTON = 1;

    /**
     * While true, showPushDialog does nothing, so a push that arrives while paused is dropped and
     * not kept for later.
     */
    private boolean mActivityPause;
    /**
     * The last dialog shown, so it can be dismissed before the next one replaces it.
     */
    private AlertDialog mAlertDialog;

    /**
     * When true, the "set" button does not launch SettingActivity again.
     */
    private boolean mIsSettingActivity;

    private JPushReceiveAction(Context context) {
        mContext = context;
        mUpgradeManager = UpgradeManager.getInstance(mContext);
    }

    /**
     * Created lazily from the first non-null context; a later non-null context replaces it, so the
     * dialogs show on the screen that last resumed. Returns null if no instance exists yet and
     * context is null.
     */
    public static JPushReceiveAction getInstance(Context context) {
        if (mReceiveAction != null && context != null) mReceiveAction.mContext = context;
        return mReceiveAction == null ? context == null ? null
                : (mReceiveAction = new JPushReceiveAction(context)) : mReceiveAction;
    }

    public void setActivityPauseValue(boolean activityPause) {
        mActivityPause = activityPause;
    }

    /**
     * checkDownloadNoTip runs for every type, including types that show no dialog. Types 0 and 1
     * show a message with only the OK button. Types 3 and 7 add a button that opens the settings
     * screen, and types 4 and 5 add a download button. Any other type shows nothing.
     */
    public void showJPushDialog(int type) {
        if(mUpgradeManager != null){
            mUpgradeManager.checkDownloadNoTip();
        }
        switch (type) {
            case 0:
                showPushDialog(R.string.upgrade_check_title, R.string.upgrade_push_dialog_message_download_new_firmware, -1, -1);
                break;
            case 1:
                showPushDialog(R.string.upgrade_check_title, R.string.upgrade_push_dialog_message_carrier_charges, -1, -1);
                break;
            case 3:
                showPushDialog(R.string.upgrade_check_title,
                        R.string.upgrade_push_dialog_message_not_use_cellular_data,
                        R.string.upgrade_push_dialog_button_set, TYPE_HAVE_SET_BUTTON);
                break;
            case 4:
                showPushDialog(R.string.upgrade_check_title,
                        R.string.upgrade_push_dialog_message_new_firmware,
                        R.string.upgrade_push_dialog_button_download, TYPE_HAVE_DOWNLOAD_BUTTON);
                break;
            case 5:
                showPushDialog(R.string.upgrade_check_title,
                        R.string.upgrade_push_dialog_message_new_firmware,
                        R.string.upgrade_push_dialog_button_download, TYPE_HAVE_DOWNLOAD_BUTTON);
                break;
            case 7:
                showPushDialog(R.string.upgrade_check_title,
                        R.string.upgrade_push_dialog_message_not_use_cellular_data,
                        R.string.upgrade_push_dialog_button_set, TYPE_HAVE_SET_BUTTON);
            default:
                break;
        }
    }

    /**
     * A buttonMessage of -1 (not above 0) leaves out the positive button; type then only matters
     * when that button exists.
     */
    private void showPushDialog(int titleId, int messageId, int buttonMessage, final int type) {
        if (!mActivityPause) {
            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
            }
            CustomDialogBuilder customDialogBuilder = new CustomDialogBuilder(mContext,
                    R.style.AlertDialogCustom);
            customDialogBuilder.setTitle(titleId);
            customDialogBuilder.setMessage(messageId);
            // OK marks the upgrade notification as opened and closes the dialog. Because the
            // dialog is not cancelable, this and the positive button are the only ways out.
            customDialogBuilder.setNeutralButton(R.string.dialog_confirm_ok, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mUpgradeManager.setUpgradeNotificationOpenStatus(true);
                    dialog.dismiss();
                }
            });
            if (buttonMessage > 0) {
                customDialogBuilder.setPositiveButton(buttonMessage, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mUpgradeManager.setUpgradeNotificationOpenStatus(true);
                        if (type == TYPE_HAVE_SET_BUTTON) {
                            // Opens SettingActivity with extra "download" set to true through
                            // AppActiveUtils, unless the settings screen has reported that it is
                            // already showing.
                            if (!mIsSettingActivity) {
                                Intent intent = new Intent(mContext, SettingActivity.class);
                                intent.putExtra("download", true);
                                AppActiveUtils.startActivity(mContext, intent);
                            }
                        } else if (type == TYPE_HAVE_DOWNLOAD_BUTTON) {
                            // Starts the download check, and on a mobile connection also shows a
                            // short tip toast.
                            mUpgradeManager.checkDownload();
                            if(NetworkUtils.isConnectMobile(mContext)){
                                Toast.makeText(mContext, R.string.upgrade_tip_message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
            mAlertDialog = customDialogBuilder.setCancelable(false).show();
        }
    }

    public void setIsSettingActivityValue(boolean val) {
        mIsSettingActivity = val;
    }

    public boolean getIsSettingActivityValue() {
        return mIsSettingActivity;
    }
}
