/*
 * Builds the UI once in onCreate, showing the default path and the storage capacity. Tapping the
 * default row stores true and points FileUtils at the default folder. Tapping the other row opens
 * the folder browser, and confirming a folder that can be created stores false and the path.
 * refreshUI reads both preferences back, sets the radios and the path text, and hides the browser,
 * so each finished choice closes it. On each resume the push listener is registered and the pause
 * flag on the push action is cleared, and pause sets that flag again.
 */
package com.nordevik.eagle;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nordevik.custom.CusFileBrowser;
import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.jpush.JPushReceiveAction;
import com.nordevik.jpush.JPushReceiver;
import com.nordevik.utils.FileUtils;
import com.iv.ant.AntAgent;

/**
 * Storage folder screen: downloaded media go either to the default folder on external storage or
 * to another folder picked in the folder browser. The choice is stored in the two preferences
 * HomeActivity.initStorage reads and applied at once with FileUtils.setStorageFolder.
 */
public class SetStoragePathActivity extends Activity {
    private static final String TAG = "SetStoragePathActivity";

    private EagleSharedReference mShareReference;
    private JPushReceiveAction mReceiveAction;
    private RadioButton mDefaultRadio;
    private RadioButton mOtherRadio;
    private TextView mOtherPathTv;
    private CusFileBrowser mFileBrowser;

    /**
     * Passes upgrade push codes to the push action, which shows the dialog. It is registered in
     * onResume.
     */
    private JPushReceiver.ReceivePushListener mPushListener = new JPushReceiver.ReceivePushListener() {
        @Override
        public void onReceiveUpgradeMsg(int code) {
            mReceiveAction.showJPushDialog(code);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayShowHomeEnabled(false);
        mReceiveAction = JPushReceiveAction.getInstance(this);
        mShareReference = EagleSharedReference.getSharedReference(this);
        setupUI();
    }

    private void setupUI() {
        setContentView(R.layout.activity_set_storage_path);
        ((TextView) findViewById(R.id.storageDefaultPath)).setText(FileUtils.getDefaultStoragePath());
        TextView capacity = (TextView) findViewById(R.id.storageCapacity);
        String total = FileUtils.getTotalCapacityStr();
        // A null total capacity means storage can't be read, so the unavailable text shows instead
        // of available/total.
        if (total != null) {
            capacity.setText(getString(R.string.contents_capacity, FileUtils.getAvailableCapacityStr(), total));
        } else {
            capacity.setText(R.string.storage_unavailable);
        }
        mDefaultRadio = (RadioButton) findViewById(R.id.storageDefaultRadio);
        mOtherRadio = (RadioButton) findViewById(R.id.storageOtherRadio);
        mOtherPathTv = (TextView) findViewById(R.id.storageOtherPath);
        mFileBrowser = (CusFileBrowser) findViewById(R.id.storageFileBrowser);

        findViewById(R.id.storageDefaultContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is written before refreshUI, because refreshUI takes the radio
                // state from it.
                mShareReference.setAppSharePreference(EagleSharedReference.REF_KEY_DEFAULT_STORAGE, true);
                FileUtils.setStorageFolder(FileUtils.DEFAULT_APP_ROOT_FOLDER, true);
                refreshUI();
            }
        });
        findViewById(R.id.storageOtherContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the browser on the stored folder when it exists, else on the storage root.
                String folder = mShareReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_OTHER_STORAGE_FOLDER);
                mFileBrowser.setPath(FileUtils.checkFileExists(folder) ? folder : FileUtils.getSdcardPath());
                mFileBrowser.setVisibility(View.VISIBLE);
            }
        });
        mFileBrowser.setOnFileBrowserChangeListener(new CusFileBrowser.OnFileBrowserChangeListener() {
            @Override
            public void onConfirm(String path, boolean createable) {
                // A folder that can't be created only gets a message: nothing is stored and the
                // browser stays open.
                if (!createable) {
                    new CustomDialogBuilder(SetStoragePathActivity.this, R.style.AlertDialogCustom)
                            .setMessage(R.string.contents_dialog_folder_not_exit)
                            .setPositiveButton(R.string.dialog_confirm_ok, null)
                            .show();
                    return;
                }
                // The flag and the path are both written, because refreshUI and
                // HomeActivity.initStorage read them together.
                mShareReference.setAppSharePreference(EagleSharedReference.REF_KEY_DEFAULT_STORAGE, false);
                mShareReference.setAppSharePreferenceString(EagleSharedReference.REF_KEY_OTHER_STORAGE_FOLDER, path);
                FileUtils.setStorageFolder(path, false);
                refreshUI();
            }
        });
        refreshUI();
    }

    private void refreshUI() {
        boolean defaultStorage = mShareReference.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_DEFAULT_STORAGE);
        mDefaultRadio.setChecked(defaultStorage);
        mOtherRadio.setChecked(!defaultStorage);
        // In default mode the other-path text is blanked rather than showing the stored path.
        mOtherPathTv.setText(defaultStorage ? "" : mShareReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_OTHER_STORAGE_FOLDER));
        // Hiding the browser here also keeps it closed when the screen first opens.
        mFileBrowser.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AntAgent.onPause(this);
        AppActiveUtils.onActivityPause(TAG);
        // Marks the push action as paused, and onResume clears the mark.
        mReceiveAction.setActivityPauseValue(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AntAgent.onResume(this);
        AppActiveUtils.onActivityResume(TAG);
        JPushReceiveAction.getInstance(this).setActivityPauseValue(false);
        // Registered again on every resume, so this screen's listener is the one set while it is
        // in front.
        JPushReceiver.setReceivePushListener(mPushListener);
    }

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
}
