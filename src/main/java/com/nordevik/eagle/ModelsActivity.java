/*
 * Lists the firmware models held by the upgrade manager as rows, lets the user tick which ones to
 * download, and sends a downloaded firmware to a connected camera. On each resume the rows are
 * rebuilt, the download and push listeners are registered, and the camera controller is asked for
 * camera info. A reply with data marks the camera as connected and can lead, after an SD card
 * check, to an upload confirmation; a failed reply starts a silent download check. Download
 * callbacks find the row for a model by its tag and drive its progress bar and subtitle, while
 * upload callbacks drive one reused progress dialog.
 */
package com.nordevik.eagle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.custom.CustomProgressDialog;
import com.nordevik.eaglecontroller.CameraController;
import com.nordevik.eaglecontroller.CameraInfo;
import com.nordevik.httplib.HttpError;
import com.nordevik.jpush.JPushReceiveAction;
import com.nordevik.jpush.JPushReceiver;
import com.nordevik.upgrade.CameraFirmware;
import com.nordevik.upgrade.UpgradeManager;
import com.nordevik.utils.NetworkUtils;
import com.nordevik.utils.Utils;
import com.iv.ant.AntAgent;

import java.util.List;
import java.util.Locale;

public class ModelsActivity extends Activity {
    private static final String TAG = "ModelsActivity";

    private UpgradeManager mUpgradeManager;
    private JPushReceiveAction mReceiveAction;
    /**
     * Snapshot of the upgrade manager's model list, taken in onResume; updateModelItemView
     * inflates one row per entry in this order.
     */
    private List<UpgradeManager.ModelStatus> mModelStatusList;
    private String mModelSubtitle;
    /**
     * Only one alert is tracked; the dialog helpers dismiss the current one before storing the
     * next, so replaced dialogs never stack.
     */
    private AlertDialog mAlertDialog;
    /**
     * Created once, in showUploadingProgressDialog, and reused for later uploads; it stays null
     * until the first upload start, so the upload callbacks test it first.
     */
    private CustomProgressDialog mProgressDialog;
    /**
     * Set only when getInfo returns data; the row click, the upload listener and the upload
     * confirmation read its model and softwareVersion.
     */
    private CameraInfo mCurrentCameraInfo;
    /**
     * This field and the three view fields below point into the row of the model currently
     * downloading; initDownloadView fills them.
     */
    private ProgressBar mProgressBar;
    private TextView mModelSubtitleTv;
    private LinearLayout mModelsContainer;
    private CameraController mCameraController;
    private String mUploadProgressStrPrefix;
    private String mDownloadingPrefix;
    /**
     * True once the row views for the running download are bound; it is cleared in onResume, in
     * onDownloadFinish and when a tick starts a download, so the next progress callback binds
     * again.
     */
    private boolean mDownloadingInitView;
    /**
     * Name of the last row, which uses the long divider and the long progress bar instead of the
     * short ones.
     */
    private String mLastItemModel;
    private View mItemLastShortLine, mItemLastLongLine;
    /**
     * True after getInfo returns data. It switches a row click between the upload path and a
     * "connect camera" tip, and it keeps the check menu item hidden.
     */
    private boolean mConnectEagle;
    private MenuItem mCheckDownMenuItem;
    /**
     * Callbacks can arrive after onPause, so every dialog and toast helper returns early while
     * this is true.
     */
    private boolean mActivityPause;

    /**
     * Registered in onResume; forwards each upgrade push message type to the shared receive
     * action, which shows the matching dialog.
     */
    private JPushReceiver.ReceivePushListener mPushListener = new JPushReceiver.ReceivePushListener() {
        @Override
        public void onReceiveUpgradeMsg(int msgType) {
            mReceiveAction.showJPushDialog(msgType);
        }
    };

    /**
     * Registered in onResume and cleared in onPause, so download callbacks only touch rows that
     * are still attached.
     */
    private UpgradeManager.DownloadListener mDownloadListener = new UpgradeManager.DownloadListener() {

        @Override
        public void onDownloadNeed(boolean needDownload) {
            // Only the "nothing new" answer needs UI here; when a download is needed, the progress
            // callbacks take over.
            if (!needDownload) {
                showDownloadTip(R.string.upgrade_download_no_new_version_tip);
            }
        }

        @Override
        public void onUpdateDownProgress(String modelName, String latestVersion, Long... values) {
            // The first value is passed straight to the bar as its progress.
            int progress = values[0].intValue();
            // On the first callback of a download the row views are looked up once; the divider
            // lines are hidden while the bar and the "downloading" subtitle are shown, and later
            // callbacks only move the bar.
            if (!mDownloadingInitView) {
                initDownloadView(modelName);
                mItemLastLongLine.setVisibility(View.GONE);
                mItemLastShortLine.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                mModelSubtitleTv.setVisibility(View.VISIBLE);
                mModelSubtitleTv.setText(mDownloadingPrefix + latestVersion);
                mDownloadingInitView = true;
            }
            mProgressBar.setProgress(progress);
        }

        @Override
        public void onDownloadFinish(String modelName, String latestVersion) {
            // Cleared first, so the next download binds its row again even if the early return
            // below is taken.
            mDownloadingInitView = false;
            // If no progress callback ran, the row views were never bound and there is nothing to
            // restore.
            if (null == mProgressBar || null == mModelSubtitleTv || null == mItemLastLongLine
                    || null == mItemLastShortLine) {
                return;
            }
            mProgressBar.setVisibility(View.GONE);

            // Restores the divider the row had before: the long line for the last row and the
            // short line for the others, matching updateModelItemView.
            if (mLastItemModel.equals(modelName)) {
                mItemLastShortLine.setVisibility(View.GONE);
                mItemLastLongLine.setVisibility(View.VISIBLE);
            } else {
                mItemLastShortLine.setVisibility(View.VISIBLE);
                mItemLastLongLine.setVisibility(View.GONE);
            }

            // A null latestVersion falls back to the stored version of the model, and the subtitle
            // is hidden when there is none.
            if (latestVersion != null) {
                mModelSubtitleTv.setText(mModelSubtitle + latestVersion);
            } else {
                String version = mUpgradeManager.getModelVersion(modelName);
                if (version == null) {
                    mModelSubtitleTv.setVisibility(View.GONE);
                } else {
                    mModelSubtitleTv.setText(mModelSubtitle + version);
                }
            }
        }
    };


    /**
     * Row click handler set on every row; the clicked row itself is not read, and the action
     * depends only on the connected camera.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mConnectEagle) {
                Log.i(TAG, "onClick: ");
                // An upload is started only if the camera reports a card: the isCardPresent reply
                // carries an int in which 0 leads to checkUpload, and any other value leads to the
                // "SD card unmounted" toast.
                if (mUpgradeManager.needUpload(mCurrentCameraInfo)) {
                mCameraController.isCardPresent(new CameraController.CameraRequestListener() {
                    @Override
                    public void OnRequestFinish(int error, int statusCode, Object data) {
                        if (error == 0 && statusCode == 200 && data != null) {
                            int errorCode = (int) data;
                            if (errorCode == 0) {
                                mUpgradeManager.checkUpload(mCurrentCameraInfo, mUploadListener);
                            } else {
                                ShowErrorToast(error, statusCode, R.string.sdcard_unmounted);
                            }
                        }
                    }
                });
                } else {
                    // No upload needed: if the manager knows the model, the camera is reported as
                    // already current; otherwise firmware for that model was never downloaded.
                    if (mUpgradeManager.containModel(mCurrentCameraInfo.model)) {
                        showTipsDialog(String.format(getString(R.string.upgrade_upload_no_need_tip),
                                mCurrentCameraInfo.softwareVersion));
                    } else {
                        showTipsDialog(String.format(
                                getString(R.string.upgrade_upload_firmware_never_download_this_model), mCurrentCameraInfo.model));
                    }
                }
            } else {
                showTipsDialog(R.string.upgrade_upload_connect_camera_tip);
            }
        }
    };

    private UpgradeManager.UploadListener mUploadListener = new UpgradeManager.UploadListener() {

        @Override
        public void onUploadStart(String version) {
            showUploadingProgressDialog(R.string.upgrade_upload_title, R.string.upgrade_upload_msg, version);
            // The helper above returns without creating the dialog while the activity is paused,
            // so it can still be null here.
            if (mProgressDialog == null) {
                return;
            }
            // Both versions go through CameraFirmware.getVersion; when the firmware's value is
            // below that of "0.5", the cancel button stays disabled for this upload.
            int fwVersion = CameraFirmware.getVersion(version);
            int cancelMinVersion = CameraFirmware.getVersion("0.5");
            if (fwVersion < cancelMinVersion) {
                mProgressDialog.setButtonEnable(DialogInterface.BUTTON_POSITIVE, false);
            } else {
                mProgressDialog.setButtonEnable(DialogInterface.BUTTON_POSITIVE, true);
            }
        }

        @Override
        public void onUploadFinish(int code) {
            // The button is re-enabled before dismissing because the same dialog object is reused
            // for the next upload.
            if (mProgressDialog != null) {
                mProgressDialog.setButtonEnable(DialogInterface.BUTTON_POSITIVE, true);
                mProgressDialog.dismiss();
            }
            // 4: firmware applied on the camera, 3: firmware file missing
            if (code == UpgradeManager.UPLOAD_SUCCESS) {
                showCameraUpgradeDialog();
                // Only a success code marks the model as uploaded; the missing-firmware code shows
                // a tip, and other codes just close the progress dialog.
                mUpgradeManager.updateModelsStatusUploaded(mCurrentCameraInfo.model, true);
            } else if (code == UpgradeManager.UPLOAD_FIRMWARE_LOSE) {
                showTipsDialog(R.string.upgrade_upload_fw_not_exist_tip);
            }
        }

        @Override
        public void onUpdateUploadProgress(Long... values) {
            // Values arrive as percentage, amount uploaded and total amount, in that order.
            Long progress = values[0];
            Long uploaded = values[1];
            Long total = values[2];
            int progressInt = progress.intValue();
            if (mProgressDialog != null) {
                // For example, 42 percent gives the prefix formatted with 42, then "%  ", then the
                // two amounts formatted by Utils.formatDownloadProgress.
                mProgressDialog.setMessage(String.format(Locale.getDefault(), mUploadProgressStrPrefix, progressInt) + "%  "
                        + Utils.formatDownloadProgress(uploaded, total));
                // At 100 the text switches to "verifying" and cancel is disabled while the camera
                // checks the file; onUploadFinish enables it again.
                if (progressInt >= 100) {
                    mProgressDialog.setMessage(getString(R.string.upload_finish_verifing));
                    mProgressDialog.setButtonEnable(DialogInterface.BUTTON_POSITIVE, false);
                }
            }
        }
    };

    /**
     * Caches the shared managers and the string prefixes; rows are not built here but in onResume,
     * because onPause removes them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        getActionBar().setDisplayShowHomeEnabled(false);
        mUpgradeManager = UpgradeManager.getInstance(this);
        mReceiveAction = JPushReceiveAction.getInstance(this);
        mModelSubtitle = getString(R.string.setting_update_model_subtitle);
        mCameraController = CameraController.getSharedCameraController();
        mUploadProgressStrPrefix = getString(R.string.uploading_dialog_msg);
        mDownloadingPrefix = getString(R.string.setting_update_model_subtitle_downloading);

        setupUI();

    }

    private void setupUI() {
        setContentView(R.layout.activity_models);
        mModelsContainer = (LinearLayout) findViewById(R.id.modelsContainer);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        mActivityPause = true;
        AntAgent.onPause(this);
        // Rows are dropped here and rebuilt in onResume, so a resume never adds duplicate rows;
        // the download listener is cleared below for the same reason.
        mModelsContainer.removeAllViews();
        AppActiveUtils.onActivityPause(TAG);
        mReceiveAction.setActivityPauseValue(true);
        UpgradeManager.setDownloadListener(null);
    }


    /**
     * The check item is visible only when no camera is connected and auto-download is off;
     * checkDownload applies the same rule again because the getInfo reply can arrive after the
     * menu is built.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.models_menu, menu);
        mCheckDownMenuItem = menu.findItem(R.id.action_check);
        if (mConnectEagle) {
            mCheckDownMenuItem.setVisible(false);
        } else {
            if (mUpgradeManager.getAutoDownloadStatus()) {
                mCheckDownMenuItem.setVisible(false);
            } else {
                mCheckDownMenuItem.setVisible(true);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_check) {
            prepareDownload();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Cleared here and set again by updateModelItemView to the last row's model.
        mLastItemModel = null;
        mActivityPause = false;
        mDownloadingInitView = false;
        AntAgent.onResume(this);
        AppActiveUtils.onActivityResume(TAG);
        JPushReceiver.setReceivePushListener(mPushListener);
        // Order matters: the list is fetched and the listener is set before the rows are built,
        // and the camera is asked last, so its reply finds the rows in place.
        mModelStatusList = mUpgradeManager.getModelStatusList();
        UpgradeManager.setDownloadListener(mDownloadListener);
        updateModelItemView();
        JPushReceiveAction.getInstance(this).setActivityPauseValue(false);

        checkDownload();
    }

    /**
     * Asks the camera for its info and takes one of two paths: with a camera, it checks whether an
     * upload is needed; without one, it starts a download check that shows no tip.
     */
    private void checkDownload() {
        mCameraController.getInfo(new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {

                // Success needs error 0, HTTP 200 and non-null data; anything else is treated as
                // no camera connected.
                if (error == 0 && statusCode == 200 && data != null) {

                    mConnectEagle = true;
                    mCurrentCameraInfo = (CameraInfo) data;
                    if (mCheckDownMenuItem != null) {
                        mCheckDownMenuItem.setVisible(false);
                    }
                    Log.i(TAG, "OnRequestFinish CameraInfo:" + mCurrentCameraInfo.toString());
                    if (mUpgradeManager.needUpload(mCurrentCameraInfo)) {
                        Log.i(TAG, "OnRequestFinish:need upload");
                        mCameraController.isCardPresent(new CameraController.CameraRequestListener() {
                            @Override
                            public void OnRequestFinish(int error, int statusCode, Object data) {
                                if (error == 0 && statusCode == 200 && data != null) {
                                    int errorCode = (int) data;
                                    if (errorCode == 0) {
                                        showUploadDialog();
                                    } else {
                                        ShowErrorToast(error, statusCode, R.string.sdcard_unmounted);
                                    }
                                }
                            }
                        });
                    } else if (mUpgradeManager.containModel(mCurrentCameraInfo.model)) {
                            showTipsDialog(String.format(getString(R.string.upgrade_upload_no_need_tip),
                                    mCurrentCameraInfo.softwareVersion));
                    } else {
                        ShowErrorToast(String.format(
                                getString(R.string.upgrade_upload_firmware_never_download_this_model), mCurrentCameraInfo.model));
                    }

                } else {
                    // No camera: the check item follows the same auto-download rule as
                    // onCreateOptionsMenu.
                    if (mUpgradeManager.getAutoDownloadStatus()) {
                        if (mCheckDownMenuItem != null) {
                            mCheckDownMenuItem.setVisible(false);
                        }
                    } else {
                        if (mCheckDownMenuItem != null) {
                            mCheckDownMenuItem.setVisible(true);
                        }
                    }
                    mConnectEagle = false;
                    mUpgradeManager.checkDownloadNoTip();
                }
            }
        });
    }

    /**
     * The confirm button starts the upload through checkUpload. Cancel marks the model as
     * uploaded, the same flag set after a successful upload.
     */
    private void showUploadDialog() {
        if (mActivityPause) {
            return;
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        CustomDialogBuilder customBuilder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
        customBuilder.setTitle(R.string.upgrade_upload_title);
        customBuilder.setMessage(R.string.upgrade_upload_sure_msg);
        mAlertDialog = customBuilder.setPositiveButton(R.string.dialog_confirm_upgrade, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mUpgradeManager.checkUpload(mCurrentCameraInfo, mUploadListener);
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.dialog_confirm_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mUpgradeManager.updateModelsStatusUploaded(mCurrentCameraInfo.model, true);
                dialog.dismiss();
            }
        }).setCancelable(false).show();
    }

    /**
     * The mobile and Wi-Fi checks are separate. On mobile data, a download check runs only if
     * cellular use is allowed, and a dialog explains which case applies. On Wi-Fi, a connected
     * camera gets a tip instead of a download check.
     */
    private void prepareDownload() {

        if (com.nordevik.utils.NetworkUtils.isConnectMobile(this)
                && mUpgradeManager.getUseCellularDataStatus()) {
            mUpgradeManager.checkDownload();
            showUpgradeDialog(R.string.upgrade_check_title,
                    R.string.upgrade_push_dialog_message_carrier_charges_manual);
        } else if (com.nordevik.utils.NetworkUtils.isConnectMobile(this)
                && !mUpgradeManager.getUseCellularDataStatus()) {
            showUpgradeDialog(R.string.upgrade_check_title,
                    R.string.upgrade_push_dialog_message_not_use_cellular_data);
        }
        if (NetworkUtils.isConnectWiFi(this)) {
            if (mConnectEagle) {
                showTipsDialog(R.string.upgrade_download_connect_internet_tip);
            } else {
                mUpgradeManager.checkDownload();
            }
        }
    }

    /**
     * The OK button also sets the upgrade-notification-open status to true.
     */
    private void showUpgradeDialog(int title, int msg) {
        if (mActivityPause) {
            return;
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        CustomDialogBuilder customBuilder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
        customBuilder.setTitle(title);
        customBuilder.setMessage(msg);
        customBuilder.setNeutralButton(R.string.dialog_confirm_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mUpgradeManager.setUpgradeNotificationOpenStatus(true);
                dialog.dismiss();
            }
        });
        mAlertDialog = customBuilder.setCancelable(false).show();
    }


    /**
     * Same flow as showUpgradeDialog with a fixed "tip" title; the String variant below does the
     * same for formatted messages.
     */
    private void showTipsDialog(int msg) {
        if (mActivityPause) {
            return;
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        CustomDialogBuilder customBuilder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
        customBuilder.setTitle(R.string.common_tip);
        customBuilder.setMessage(msg);
        customBuilder.setNeutralButton(R.string.dialog_confirm_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mUpgradeManager.setUpgradeNotificationOpenStatus(true);
                dialog.dismiss();
            }
        });
        mAlertDialog = customBuilder.setCancelable(false).show();
    }

    private void showTipsDialog(String msg) {
        if (mActivityPause) {
            return;
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        CustomDialogBuilder customBuilder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
        customBuilder.setTitle(R.string.common_tip);
        customBuilder.setMessage(msg);
        customBuilder.setNeutralButton(R.string.dialog_confirm_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mUpgradeManager.setUpgradeNotificationOpenStatus(true);
                dialog.dismiss();
            }
        });
        mAlertDialog = customBuilder.setCancelable(false).show();
    }

    /**
     * Unlike the other tip dialogs, OK here only dismisses and leaves the notification status
     * alone.
     */
    private void showDownloadTip(int msg) {
        if (mActivityPause) {
            return;
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        CustomDialogBuilder customBuilder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
        customBuilder.setTitle(R.string.common_tip);
        customBuilder.setMessage(msg);
        customBuilder.setNeutralButton(R.string.dialog_confirm_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mAlertDialog = customBuilder.setCancelable(false).show();
    }

    /**
     * Each exit path reports to AppActiveUtils under this activity's tag; finish reports before
     * the superclass call.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppActiveUtils.onBackKeyPress(TAG);
    }

    @Override
    public void finish() {
        AppActiveUtils.finish(TAG);
        super.finish();
    }

    /**
     * Finds the row whose tag equals modelName; the last row uses its long progress bar and the
     * others their short one. If no row matches, the fields keep the views they held before.
     */
    private void initDownloadView(String modelName) {
        for (int i = 0; i < mModelsContainer.getChildCount(); i++) {
            View child = mModelsContainer.getChildAt(i);
            if (((String) child.getTag()).equals(modelName)) {
                if (mLastItemModel.equals(modelName)) {
                    mProgressBar = (ProgressBar) child.findViewById(R.id.updateModelItemLongProgress);
                } else {
                    mProgressBar = (ProgressBar) child.findViewById(R.id.updateModelItemShortProgress);
                }
                mModelSubtitleTv = (TextView) child.findViewById(R.id.updateModelItemSubTv);
                mItemLastShortLine = child.findViewById(R.id.updateModelItemShortLine);
                mItemLastLongLine = child.findViewById(R.id.updateModelItemLongLine);
                break;
            }
        }
    }

    /**
     * Builds one row per model status. An empty list adds nothing, and onPause clears old rows
     * first, so rows are not added twice.
     */
    private void updateModelItemView() {
        if (mModelStatusList.size() == 0) {
            return;
        }
        for (int i = 0; i < mModelStatusList.size(); i++) {
            UpgradeManager.ModelStatus modelStatus = mModelStatusList.get(i);
            String model = modelStatus.name;
            String title = "Camera Model " + model;
            // Inflated with no parent; the row is attached by addView at the end of the loop.
            View child = getLayoutInflater().inflate(R.layout.upgrade_model_item, null);
            View shortLine = child.findViewById(R.id.updateModelItemShortLine);
            View longLine = child.findViewById(R.id.updateModelItemLongLine);
            CheckBox checkBox = (CheckBox) child.findViewById(R.id.updateModelItemCheckBox);
            TextView titleTv = (TextView) child.findViewById(R.id.updateModelItemTv);
            TextView subtitleTv = (TextView) child.findViewById(R.id.updateModelItemSubTv);

            String version = mUpgradeManager.getModelVersion(modelStatus.name);
            titleTv.setText(title);

            // With no stored version the subtitle is hidden; onDownloadFinish fills or hides it
            // the same way.
            if (version == null) {
                subtitleTv.setVisibility(View.GONE);
            } else {
                subtitleTv.setText(mModelSubtitle + version);
            }
            checkBox.setChecked(modelStatus.checked);
            // The model name is stored on the checkbox so the shared listener can read it back.
            checkBox.setTag(model);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mUpgradeManager.updateModelsStatusChecked((String) buttonView.getTag(), isChecked);
                    // During a download, unticking with auto-download on cancels it. When idle,
                    // ticking with auto-download on runs prepareDownload, and the bind flag is
                    // cleared so the new download finds its row.
                    if (mUpgradeManager.getDownloadingStatus()) {
                        if (!isChecked && mUpgradeManager.getAutoDownloadStatus()) {
                            mUpgradeManager.cancelDownloadAsyncTask();
                        }
                    } else {
                        if (isChecked && mUpgradeManager.getAutoDownloadStatus()) {
                            prepareDownload();
                            mDownloadingInitView = false;
                        }
                    }
                }
            });
            // The last row gets the long divider and its model is remembered for initDownloadView
            // and onDownloadFinish.
            if (i == (mModelStatusList.size() - 1)) {
                longLine.setVisibility(View.VISIBLE);
                shortLine.setVisibility(View.GONE);
                mLastItemModel = model;
            } else {
                longLine.setVisibility(View.GONE);
                shortLine.setVisibility(View.VISIBLE);
            }
            // initDownloadView matches rows by this tag.
            child.setTag(model);
            child.setOnClickListener(mClickListener);
            mModelsContainer.addView(child);
        }
    }


    /**
     * A resid above 0 is shown as given. Otherwise a non-zero error maps through HttpError; with
     * error 0, status 409 gives "camera occupied" and any other status gives "request failed". For
     * example, (0, 409, 0) shows "occupied", and (0, 200, 0) shows "request failed".
     */
    private void ShowErrorToast(int error, int statusCode, int resid) {
        if (mActivityPause) {
            return;
        }
        if (resid <= 0) {
            if (error != 0) {
                resid = HttpError.getMsgResId(error);
            } else {
                if (statusCode == 200) {
                    resid = R.string.home_alert_msg_request_failed;
                } else {
                    switch (statusCode) {
                    case 409:
                        resid = R.string.dialog_msg_camera_is_occupied;
                        break;
                    default:
                        resid = R.string.home_alert_msg_request_failed;
                        break;
                    }
                }
            }
        }
        Toast.makeText(this, resid, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a prepared message, such as the formatted "never downloaded this model" text.
     */
    private void ShowErrorToast(String error) {
        if (mActivityPause) {
            return;
        }
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Takes a string resource id and shows it as is, with no error mapping.
     */
    private void ShowErrorToast(int error) {
        if (mActivityPause) {
            return;
        }
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only the first call builds the dialog and its cancel button, which cancels the upload task;
     * later calls reuse it, changing only the title and message.
     */
    private void showUploadingProgressDialog(int title, int message, String version) {
        if (mActivityPause) {
            return;
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        if (mProgressDialog == null) {
            mProgressDialog = new CustomProgressDialog(this, R.style.AlertDialogCustom);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_confirm_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            mUpgradeManager.cancelUploadAsyncTask();
                            dialogInterface.dismiss();
                        }
                    });
        }
        mProgressDialog.setTitle(title);
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    /**
     * Shown after a successful upload to tell the user the camera will apply the firmware; OK just
     * closes it.
     */
    private void showCameraUpgradeDialog() {
        if (mActivityPause) {
            return;
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        CustomDialogBuilder customBuilder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
        customBuilder.setTitle(R.string.upgrade_camera_dialog_title);
        customBuilder.setMessage(R.string.upgrade_camera_dialog_msg);
        mAlertDialog = customBuilder.setPositiveButton(R.string.dialog_confirm_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(false).show();
    }

}
