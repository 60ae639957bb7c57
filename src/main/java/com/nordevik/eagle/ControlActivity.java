/*
 * Drives the live remote-control screen for a networked camera: it streams the H.264 preview into
 * a VideoView, lets the user pick a shooting mode on a scroll picker, and starts or stops capture,
 * burst, time-lapse and recording, plus exposure, white balance, focus, zoom, pan and tilt.
 * ensureCameraConnected opens a session, starts the event monitor, reads the camera mode, maps it
 * to a picker item and then fires many independent async requests through syncCameraAllStatus.
 * Each request callback, like each camera event arriving through the async* listener methods,
 * writes shared state fields such as mStatusCameraMode, mIsNetworking and mIsMagnified and then
 * calls refreshUI. refreshUI and updateVisibility turn those fields into enabled and visible
 * flags. Requests are bracketed by prepareNetworking and finishNetworking so the UI is locked
 * while one is pending. onResume takes the wake and Wi-Fi locks and reconnects; onPause releases
 * them, stops streaming and removes overlay windows.
 */
package com.nordevik.eagle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.custom.CustomScrollView;
import com.nordevik.eagle.gallery.GalleryActivity;
import com.nordevik.eaglecontroller.CameraConfig;
import com.nordevik.eaglecontroller.CameraController;
import com.nordevik.eaglecontroller.CameraController.CameraRequestListener;
import com.nordevik.eaglecontroller.CameraHelper;
import com.nordevik.eaglecontroller.CameraInfo;
import com.nordevik.httplib.HttpError;
import com.nordevik.upgrade.CameraFirmware;
import com.iv.ant.AntAgent;
import com.papaya.camplayer.VideoView;

public class ControlActivity extends Activity implements VideoView.OnStreamEventListener, VideoView.OnVideoSizeChangedListener,
        CameraController.CameraEventListener, RectFrame.OnTouchPositionChangeListener {

    /**
     * Delay in milliseconds before the slider popup is dismissed after the user lifts a finger
     * from the seek bar; touching the bar again cancels the pending dismissal.
     */
    static final int POPUP_WINDOW_DEFAULT_HIDE_TIMEOUT = 2 * 1000;
    /**
     * Debounce in milliseconds for pushing a slider value to the camera: each progress change
     * reposts the update, so only the value left unchanged for one second is sent before the
     * dismiss-time push.
     */
    static final int POPUP_WINDOW_DEFAULT_UPDATE_TIMEOUT = 1 * 1000;

    /**
     * Fractions of the video view width used for the setting popups, so a 1000 px wide preview
     * gives an 850 px popup in portrait and a 700 px popup in landscape.
     */
    static final float POPUP_WINDOW_WIDTH_RATIO = 0.85f;
    static final float POPUP_WINDOW_WIDTH_RATIO_LANDSCAPE = 0.7f;

    static final float POPUP_WINDOW_GALLERY_HEIGTH_RATIO = 0.7f;
    static final float POPUP_WINDOW_GALLERY_WIDTH_RATIO = 0.8f;

    /**
     * Delay in milliseconds before refreshUI runs after the start/stop button is released, which
     * leaves room for the click handler to run first and cancel the refresh through
     * mIsExecuteClickMethod.
     */
    private static final int DELAY_REFRESH_UI_TIME = 50;

    /**
     * Configuration captured in onCreate and onConfigurationChanged; its orientation chooses the
     * guide images and whether the zoom buttons are shown.
     */
    private Configuration mConfiguration;

    private static final String TAG = "ControlActivity";
    /**
     * Stream address handed to VideoView.setBossUrl in setupUI; it combines a fetch scheme with
     * the controller's server address.
     */
    private final String VIDEO_URL = "fetch_h264://" + CameraController.EAGLE_SERVER_ADDR;

    private LayoutInflater mInflater;
    private WindowManager mWindowManager;

    /**
     * The single popup shared by the slider and option windows; building a new one first dismisses
     * the old one, so at most one setting popup is shown at a time.
     */
    private PopupWindow mSettingPopupWindow;

    /**
     * Process-wide controller obtained from CameraController.getSharedCameraController; every
     * camera request and the event monitor go through it.
     */
    private CameraController mCameraController;
    private WifiManager mWifiManager;
    private View mRootView;
    /**
     * Container of the iris, EV, white balance, MF and two-point focus buttons, shown and hidden
     * as the pop menu by hidePopMenuContainer.
     */
    private View mCenterViewContainer;
    private View mCtrlGroupContainer;
    private View mInfoGroupBackground;

    private VideoView mVideoView;

    private ImageView mImgWifi;
    private ImageView mImgBattery;
    private ImageView mImgCard;

    private TextView mTvResolution;
    private TextView mTvTimeTiming;
    private TextView mTvTimeRemain;
    private TextView mTvTimeLapseHave;

    private TextView mTvPlaybackInfo;

    private View mProgressContainer;
    private TextView mProgressInfo;

    private CustomScrollView mCustomeScrollView;

    private View mCurrentValueContainer;
    private TextView mTvCurrentValue;
    private TextView mTvCurrentValueSubTitle;

    private View mPanTileBtnContainer;
    private View mPanTileBtnUp;
    private View mPanTileBtnDown;
    private View mPanTileBtnLeft;
    private View mPanTileBtnRight;

    /**
     * Overlay on the preview that draws focus tiles, faces, grid and the focus result animation,
     * and reports taps and double taps back through OnTouchPositionChangeListener.
     */
    private RectFrame mAfRectFrame;

    /**
     * Battery percent from the camera; updateBatteryBackground clamps it to 0..100 before turning
     * it into an image level.
     */
    private int mBattery;
    /**
     * Lens positions stored by a long press on the A or B focus buttons and sent back as
     * lens_focus_pos on a short press, so the user can jump between two saved focus points.
     */
    private String mFocus2APos;
    private String mFocus2BPos;
    /**
     * Six guide drawables for the two-point focus tutorial, chosen in onResume and
     * onConfigurationChanged by orientation and by whether the app language is English; the step
     * index in the guide view's tag indexes into it.
     */
    private int[] mFocus2AreaGuide;
    /**
     * Set when the user scrolls to another mode and cleared by onTileChanged and by the next
     * af_area event; while set, the delayed tile focus is skipped and an af_area change is applied
     * with setFocusTilesValue instead of setFocusTiles.
     */
    private boolean mModeChanged;
    /**
     * Set by a double tap so the single-tap focus posted just before it is skipped when its 300 ms
     * delay runs out; the delayed runnable clears it again.
     */
    private boolean mDoubleTap;
    private EagleSharedReference mReference;
    /**
     * Guards startEventMonitor so the monitor is started once per connection; cleared in onPause
     * and when the monitor reports it has stopped.
     */
    private boolean mEventMonitorStarted;
    private boolean mIsSupportZoom;
    private boolean mIsManualWb;
    private int mStatusTimelapseHave;
    /**
     * True while a camera request is pending; refreshUI then disables almost every control and
     * shows the progress indicator with the text in mProgressInfoMsgResId.
     */
    private boolean mIsNetworking;
    /**
     * True between touch down and touch up on the start/stop button, so refreshUI keeps that one
     * button enabled while everything else is locked.
     */
    private boolean mMainActionStart;
    private boolean mIsLiveviewStreaming;
    private boolean mIsMagnified;
    private boolean mIsRequestingMagnified;
    /**
     * Set by the start/stop click and cleared on touch down; mDelayRefreshUIRunnable returns early
     * when it is set, because startModeAction already refreshes the UI itself.
     */
    private boolean mIsExecuteClickMethod;
    private boolean mEnableFaceDetectTimer;
    /**
     * Mirrors the visibility of the pop menu container so toggling and configuration changes can
     * restore it.
     */
    private boolean mPopMenuShowing;

    /**
     * Set by asyncUpdatePhotoTimelapseDuration when the reported seconds are 0; onEos uses it
     * together with the time-lapsing mode to restart the stream instead of reconnecting.
     */
    private boolean mStartTimeLapseCapturing;
    /**
     * True while switching directly between the continuous and still time-lapse picker items; the
     * picker stays disabled and asyncModeChanged skips its reconnect when the camera then reports
     * an unknown mode.
     */
    private boolean mIsContinueToTimelapse;
    private boolean mSupportEv;
    private boolean mSupportIris;
    private boolean mSupportSelfTimer;
    private ImageButton mBtnSetting;
    private ImageButton mBtnGallery;
    private ImageView mBtnShutdown;
    private ImageButton mBtnPopMenu;
    private ImageButton mBtnSnapShot;
    private ImageButton mBtnStartStop;

    /**
     * Localized picker labels loaded in onCreate; the picker and every mode comparison use these
     * strings, so they must be loaded before setupUI runs.
     */
    private String mCameraModeSigle;
    private String mCameraModeContinue;
    private String mCameraModeSelfTimer;
    private String mCameraModeStillTimelapse;
    private String mCameraModeVideoTimelapse;
    private String mCameraModeVideo;
    private String mCameraModePlayBack;
    private String mCameraModeError;
    /**
     * Static so the selected picker label outlives this activity instance; setupUI restores the
     * picker from it, and every mode switch or camera mode read writes it.
     */
    private static String mScrollMode;
    /**
     * Assumed true on resume and set to false when reading record_mode fails; when false the video
     * time-lapse item is removed from the picker.
     */
    private boolean mSupportVideoTl;
    private boolean mFullCardRecording;
    private boolean mStartBurstCapturing;
    private String mStatusRecordTiming;
    private String mStatusRecordRemain;
    /**
     * Normal or time-lapse record sub-mode read from record_mode; toRecMode checks it to decide
     * whether record_mode must first be set back to Normal.
     */
    private int mStatusRecordMode;
    /**
     * True when the camera reports 0 recording remaining; refreshUI disables start/stop unless a
     * recording is already running on a full card.
     */
    private boolean mStatusRecordCardFull;
    /**
     * Central camera state as an int from CameraHelper or CameraConfig constants; refreshUI,
     * updateVisibility, updateCtrlBtnBackground and startModeAction all branch on it.
     */
    private int mStatusCameraMode;
    /**
     * Text shown as resolution in record mode; starts as a placeholder string and is replaced by
     * the localized movie format, and a value containing WVGA disables the snapshot button.
     */
    private String mStatusRecordMovFormat;
    private String mStatusCapturePhotoSize;
    private String mStatusCaptureRemain;
    private String mStatusCaptureTiming;
    private boolean mStatusCaptureCardFull;
    private boolean mStatusCameraHasStorage;
    /**
     * Cached caf config used by checkCAF; hideFocus2Container clears it whenever the two-point
     * container is hidden, so the next show reads it again from the camera.
     */
    private CameraConfig mCAFConfig;
    /**
     * True when the language tag resource equals "en", ignoring case; it chooses between the
     * English and the other set of guide images.
     */
    private boolean mIsEnglish;
    /**
     * Continuous focus state read by cafEnable; in record mode a true value disables the MF button
     * and hides the MF buttons.
     */
    private boolean mCafEnable;

    /**
     * Shared status holder whose getmConfigToBeShow supplies a config to show in a popup when none
     * is selected here.
     */
    private MainStatus mMainStatus;
    private boolean mCurrentValueShowing;
    /**
     * Config currently edited in a popup; hidePopupSlider sets it back to null, which makes
     * checkAndShowConfigUpdateWindow ask mMainStatus again next time.
     */
    private CameraConfig mCurrentConfig;
    /**
     * Last af_mode config read from the camera; its value ("Selection", "Normal", "Face") decides
     * whether tap focus, focused tiles or the face timer are used.
     */
    private CameraConfig mAfMode;
    /**
     * String resource for the progress text; 0 means no text, as refreshNetworkProgressIndicator
     * shows text only for values above 0.
     */
    private int mProgressInfoMsgResId;
    /**
     * True when the focus config reads "MF"; it disables the MF button, hides the MF buttons and
     * the two-point container, and blocks tap focus.
     */
    private boolean mIsMF;
    private boolean mIsRotated;
    private boolean mShowGridDisplay;
    private boolean mActivityPause;
    /**
     * Tile index from the last tap, read 300 ms later by mDelayAfTileRunnable; 0 means no tile and
     * is never sent to doAFAtTile.
     */
    private int mTileIndex;
    /**
     * The one dialog this screen keeps; each dialog helper dismisses it before showing a new one,
     * so dialogs never stack.
     */
    private AlertDialog mAlertDialog;

    private final int VIEW_SHOW_LONG_TIME = 3000;
    /**
     * Delay in milliseconds before tap focus is sent, long enough for a following double tap to
     * mark it as skipped.
     */
    private final int DELAY_SHOW_VIEW_LONG_TIME = 300;
    /**
     * Delay in milliseconds before the grid is drawn after updateVisibility decides it should be
     * shown.
     */
    private final int DELAY_SHOW_GRID_LONG_TIME = 100;
    /**
     * Interval in milliseconds between face requests while the af mode is "Face".
     */
    private final int FACE_DETECT_INTERVAL = 1000;
    /**
     * Created with the activity on the main thread, so runnables posted through it touch views on
     * that thread.
     */
    private Handler mHandler = new Handler();
    private Runnable mShowGridRunnable = new Runnable() {
        public void run() {
            mAfRectFrame.showGrid(true);
        }
    };
    /**
     * Runs 50 ms after the start/stop button is released. It skips the refresh if the click
     * handler already ran, and skips it in burst mode, where stopBurstCapture handles locking and
     * refreshing itself.
     */
    private Runnable mDelayRefreshUIRunnable = new Runnable() {
        public void run() {
            if (mIsExecuteClickMethod) {
                return;
            }
            if (mStatusCameraMode == CameraConfig.kCameraModeCaptureBurst) {
                return;
            }
            refreshUI();
        }
    };
    /**
     * Sends a tap-to-focus request for the stored tile only when the af mode is "Selection", no
     * mode switch happened meanwhile, no double tap followed and the tile index is not 0; it then
     * marks that tile on the frame without rotation correction. mDoubleTap is cleared whatever
     * happened.
     */
    private Runnable mDelayAfTileRunnable = new Runnable() {
        public void run() {
            if (null != mAfMode) {
                if (mAfMode.mCurrentValue.equals("Selection") && !mModeChanged && !mDoubleTap && mTileIndex != 0) {
                    mCameraController.doAFAtTile(mTileIndex, null);
                    mAfRectFrame.setFocusTilesNotCheckRotated(mTileIndex);
                }
                mDoubleTap = false;
            }
        }
    };
    /**
     * Posted on the root view 2 s after the seek bar is released; dismissing the popup runs its
     * dismiss listener, which pushes the final value and clears the slider state.
     */
    private Runnable mHideConfigSliderRunnable = new Runnable() {
        public void run() {
            if (null != mSettingPopupWindow) {
                mSettingPopupWindow.dismiss();
            }
        }
    };
    /**
     * Pushes the value stored in mCurrentConfig by onProgressChanged, only while the popup is
     * still showing; a failed request shows a toast and leaves the popup open.
     */
    private Runnable mUpdateConfigSliderRunnable = new Runnable() {
        public void run() {
            if (null != mCurrentConfig && mSettingPopupWindow.isShowing()) {
                mCameraController.setConfig(mCurrentConfig.mKey, mCurrentConfig.mCurrentValue, new CameraRequestListener() {
                    @Override
                    public void OnRequestFinish(int errorCode, int status, Object data) {
                        if (errorCode != 0 || status != 200 || data == null) {
                            ShowErrorToast(errorCode, status, -1);
                        }
                    }
                });
            }
        }
    };
    /**
     * Holding a zoom button sends its tag ("in" or "out") on touch down and "stop" on touch up;
     * other actions send nothing. It returns false so the view's own touch handling still runs.
     */
    private android.view.View.OnTouchListener mLensZoomTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            String value = null;
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 按钮按下的逻辑
                value = (String) v.getTag();
                break;
            case MotionEvent.ACTION_UP:
                // 按钮松开逻辑
                value = "stop";
                break;
            default:
                break;
            }
            if (null != value && !value.equals("")) {
                setLensZoomAction(value);
            }
            return false;
        }
    };
    /**
     * Each MF button carries its mf_drive step as a tag set in setupUI ("3", "2", "-2", "-3"), so
     * one listener serves all four buttons.
     */
    private View.OnClickListener mFocusMfOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String value = (String) v.getTag();
            mCameraController.setConfig("mf_drive", value, new CameraRequestListener() {
                @Override
                public void OnRequestFinish(int errorCode, int status, Object data) {
                    if (errorCode != 0 || status != 200 || data == null) {
                        ShowErrorToast(errorCode, status, -1);
                    }
                }
            });
        }
    };
    private View mFocus2View;
    private View mIrisView;
    private View mEvView;
    private View mWbView;
    private View mMfView;

    private View mZoomBtnIn;
    private View mZoomBtnOut;

    private View mMfBtnContainer;
    private boolean mMfBtnContainerShowing;
    private View mMfBtnFar2;
    private View mMfBtnFar1;
    private View mMfBtnNear1;
    private View mMfBtnNear2;

    private View mFocus2Container;
    private boolean mFocus2ContainerShowing;
    private View mFocus2A;
    private View mFocus2B;
    private View mZoomBtnContainer;

    private View mGuideContainer;
    private ImageView mGuideIv;
    /**
     * Tapping A or B plays a shrink animation whose end starts the enlarge animation on the same
     * button, and at the same time sends the position stored for that button as lens_focus_pos;
     * the request does not wait for the animation.
     */
    private OnClickListener mFocus2Listener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            final String value = (String) v.getTag();
            if (null != value) {
                final Animation narrowAnim = AnimationUtils.loadAnimation(ControlActivity.this, R.anim.focus_2_narrow);
                final Animation largeAnim = AnimationUtils.loadAnimation(ControlActivity.this, R.anim.focus_2_enlarge);
                narrowAnim.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (value.equals("FA")) {
                            mFocus2A.startAnimation(largeAnim);
                        } else {
                            mFocus2B.startAnimation(largeAnim);
                        }
                    }
                });
                if (value.equals("FA")) {
                    mFocus2A.startAnimation(narrowAnim);
                } else {
                    mFocus2B.startAnimation(narrowAnim);
                }
                // Any tag other than "FA" is treated as B here, so the B position is sent.
                mCameraController.setConfig("lens_focus_pos", (value.equals("FA") ? mFocus2APos : mFocus2BPos), new CameraRequestListener() {
                    @Override
                    public void OnRequestFinish(int errorCode, int status, Object data) {
                        if (errorCode != 0 || status != 200 || data == null) {
                            ShowErrorToast(errorCode, status, -1);
                        }
                    }
                });
            }
        }
    };
    /**
     * A long press reads the current lens_focus_pos from the camera and stores it as the A or B
     * position, which a later short press sends back. It returns true so the press is consumed and
     * the short-press handler does not also fire.
     */
    private OnLongClickListener mFocus2LongListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            final String value = (String) v.getTag();

            if (null == value) {
                return false;
            } else {
                mCameraController.getConfig("lens_focus_pos", new CameraRequestListener() {
                    @Override
                    public void OnRequestFinish(int errorCode, int status, Object data) {
                        if (errorCode != 0 || status != 200 || data == null) {
                            ShowErrorToast(errorCode, status, -1);
                        } else {
                            CameraConfig config = (CameraConfig) data;
                            if (value.equals("FA")) {
                                mFocus2APos = config.mCurrentValue;
                            } else if (value.equals("FB")) {
                                mFocus2BPos = config.mCurrentValue;
                            }
                        }
                    }
                });

                return true;
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged");

        setupUI();
        stopLiveView();
        updateSystemWindowStatus();
        updateCtrlBtnBackground();
        mAfRectFrame.forceDismissFrame();

        mConfiguration = getResources().getConfiguration();
        // A refresh queued by a start/stop release would touch the old layout's state, so it is
        // cancelled before the UI is rebuilt.
        mHandler.removeCallbacks(mDelayRefreshUIRunnable);

        mMainActionStart = false;
        if (mStartBurstCapturing) {
            stopBurstCapture();
        } else {
            ensureCameraConnected();
        }
        if (mSettingPopupWindow != null) {
            mSettingPopupWindow.dismiss();
        }

        // Passing the negated flags restores state without animation: if the menu was showing,
        // hide is false and the showing branch only sets VISIBLE; if it was hidden, hide is true
        // with the flag false, so the last branch sets INVISIBLE.
        hidePopMenuContainer(!mPopMenuShowing);
        hideMfBtnContainer(!mMfBtnContainerShowing);
        hideFocus2Container(!mFocus2ContainerShowing ? true : false);

        // The guide image set is rebuilt for the new orientation, then the guide overlay, if open,
        // shows the current step from the new set.
        if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mIsEnglish) {
                mFocus2AreaGuide = new int[] {R.drawable.guide_step_1_en, R.drawable.guide_step_2_en, R.drawable.guide_step_3_en, R.drawable.guide_step_4_en,
                        R.drawable.guide_step_5_en, R.drawable.guide_step_6_en,};
            } else {
                mFocus2AreaGuide = new int[] {R.drawable.guide_step_1_cn, R.drawable.guide_step_2_cn, R.drawable.guide_step_3_cn, R.drawable.guide_step_4_cn,
                        R.drawable.guide_step_5_cn, R.drawable.guide_step_6_cn,};
            }
        } else {
            if (mIsEnglish) {
                mFocus2AreaGuide = new int[] {R.drawable.guide_step_1_en_land, R.drawable.guide_step_2_en_land, R.drawable.guide_step_3_en_land,
                        R.drawable.guide_step_4_en_land, R.drawable.guide_step_5_en_land, R.drawable.guide_step_6_en_land,};
            } else {
                mFocus2AreaGuide = new int[] {R.drawable.guide_step_1_cn_land, R.drawable.guide_step_2_cn_land, R.drawable.guide_step_3_cn_land,
                        R.drawable.guide_step_4_cn_land, R.drawable.guide_step_5_cn_land, R.drawable.guide_step_6_cn_land,};
            }
        }
        Log.i(TAG, "onConfigurationChanged: 1111>>>>" + mGuideContainer);
        if (null != mGuideContainer) {
            Log.i(TAG, "onConfigurationChanged: 22222");
            // The tag holds the step index that displayOperationGuide and its click listener keep
            // up to date.
            int step = (Integer) mGuideContainer.getTag();
            mGuideIv.setImageResource(mFocus2AreaGuide[step]);
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        super.onBackPressed();
        AppActiveUtils.onBackKeyPress(null);
    }

    /**
     * Locks acquired in onResume and released in onPause to keep Wi-Fi and the CPU awake while the
     * preview is live.
     */
    private WifiManager.WifiLock mWifiLock;
    private PowerManager.WakeLock mWakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        mConfiguration = getResources().getConfiguration();

        mCameraController = CameraController.getSharedCameraController();
        mMainStatus = MainStatus.getSharedMainStatus();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mCameraModeSigle = getString(R.string.ctrl_action_type_single);
        mCameraModeContinue = getString(R.string.ctrl_action_type_continue);
        mCameraModeSelfTimer = getString(R.string.ctrl_action_type_self_timer);
        mCameraModeStillTimelapse = getString(R.string.ctrl_action_type_still_time_lapse);
        mCameraModeVideoTimelapse = getString(R.string.ctrl_action_type_video_time_lapse);
        mCameraModeVideo = getString(R.string.ctrl_action_type_video);
        mCameraModePlayBack = getString(R.string.ctrl_action_type_play_back);
        mCameraModeError = getString(R.string.ctrl_action_type_unknown);

        setupUI();
        super.onCreate(savedInstanceState);

        mInflater = getLayoutInflater();
        mWindowManager = getWindowManager();

        mReference = EagleSharedReference.getSharedReference(this);
        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Devices above API 11 get the high-performance Wi-Fi lock; older ones use the full lock.
        if (Build.VERSION.SDK_INT > 11) {
            mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
        } else {
            mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
        }

        // A partial wake lock keeps the CPU running while the screen is up; it is acquired and
        // released with the Wi-Fi lock.
        mWakeLock = ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "ScreenOnWakeLock");

        // Placeholder resolution text until the movie format is read from the camera.
        mStatusRecordMovFormat = getString(R.string.home_info_resolution);

    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    private void updateSystemWindowStatus() {
        // Landscape hides the status bar. In portrait, FLAG_FULLSCREEN is the mask passed to
        // setFlags, so only the fullscreen bit changes and is cleared.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        hideSystemNavigation();
    }

    /**
     * Inflates the layout and binds every view and listener; it runs from onCreate and again on
     * each configuration change, so all view fields point at the newest layout and state is
     * reapplied from the fields.
     */
    private void setupUI() {
        Log.d(TAG, "setupUI");
        setContentView(R.layout.activity_control);
        mRootView = findViewById(R.id.ctrlRootView);
        mCtrlGroupContainer = findViewById(R.id.ctrlControlGroup);
        mCenterViewContainer = findViewById(R.id.ctrlCenterContainer);
        mBtnShutdown = (ImageView) findViewById(R.id.ctrlPowerOnOff);

        // The power button exists only in some layout variants, so it is checked for null.
        if (mBtnShutdown != null) {
            mBtnShutdown.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    AlertShutDownDialog();
                }
            });
        }
        // Items are added in a fixed order and the saved mode is selected. The playback item stays
        // only when the saved mode is playback; when mScrollMode is null nothing is removed.
        mCustomeScrollView = (CustomScrollView) findViewById(R.id.ctrlModeChangeCs);
        mCustomeScrollView.addItem(mCameraModeVideo);
        mCustomeScrollView.addItem(mCameraModeSigle);
        mCustomeScrollView.addItem(mCameraModeContinue);
        mCustomeScrollView.addItem(mCameraModeStillTimelapse);
        mCustomeScrollView.addItem(mCameraModeSelfTimer);
        mCustomeScrollView.addItem(mCameraModeVideoTimelapse);
        mCustomeScrollView.addItem(mCameraModePlayBack);
        mCustomeScrollView.setMode(mScrollMode);
        if (mScrollMode != null && !mScrollMode.equals(mCameraModePlayBack)) {
            mCustomeScrollView.removeItem(mCameraModePlayBack);
        }
        // Called when the user scrolls the picker; it remembers the new label, dismisses the focus
        // frame and starts the matching mode switch with the previous label so the switch can roll
        // back on failure.
        mCustomeScrollView.setOnScrollModeListener(new CustomScrollView.OnScrollModeListener() {

            @Override
            public void onScroll(String beforeMode, String mode) {
                ControlActivity.mScrollMode = mode;
                mModeChanged = true;
                mIsContinueToTimelapse = false;
                mAfRectFrame.forceDismissFrame();
                // Each target removes the error and playback items, since neither can be picked by
                // the user, then starts its switch.
                if (!beforeMode.equals(mode)) {// 检测是不是model变化
                    if (mCameraModeSigle.equals(mode)) {
                        mCustomeScrollView.removeItem(mCameraModeError);
                        mCustomeScrollView.removeItem(mCameraModePlayBack);
                        toSingleMode(beforeMode);

                    } else if (mCameraModeVideo.equals(mode)) {
                        mCustomeScrollView.removeItem(mCameraModeError);
                        mCustomeScrollView.removeItem(mCameraModePlayBack);
                        toRecMode(beforeMode);

                    } else if (mCameraModeContinue.equals(mode)) {
                        mCustomeScrollView.removeItem(mCameraModeError);
                        mCustomeScrollView.removeItem(mCameraModePlayBack);
                        // Moving from still time-lapse to continuous (and the reverse below) is
                        // flagged so the picker stays disabled and asyncModeChanged skips its
                        // reconnect for an unknown mode.
                        mIsContinueToTimelapse = (mCameraModeStillTimelapse.equals(beforeMode) ? true : false);
                        toContinueMode(beforeMode);

                    } else if (mCameraModeStillTimelapse.equals(mode)) {
                        mCustomeScrollView.removeItem(mCameraModeError);
                        mCustomeScrollView.removeItem(mCameraModePlayBack);
                        mIsContinueToTimelapse = (mCameraModeContinue.equals(beforeMode) ? true : false);
                        toStillTimeLapseMode(beforeMode);

                    } else if (mCameraModeVideoTimelapse.equals(mode)) {
                        mCustomeScrollView.removeItem(mCameraModeError);
                        mCustomeScrollView.removeItem(mCameraModePlayBack);
                        toVideoTimelapseMode(beforeMode);

                    } else if (mCameraModeSelfTimer.equals(mode)) {
                        mCustomeScrollView.removeItem(mCameraModeError);
                        mCustomeScrollView.removeItem(mCameraModePlayBack);

                        toSelfTimerMode(beforeMode);
                    }

                    if (mIsContinueToTimelapse) {
                        mCustomeScrollView.setEnable(false);
                    }
                }
            }
        });
        mVideoView = (VideoView) findViewById(R.id.ctrlVideoView);
        mVideoView.setOnStreamEventListener(this);
        mVideoView.setOnVideoSizeChangedListener(this);
        // The stream address is set on each new VideoView; the stream itself starts only in
        // startLiveView.
        mVideoView.setBossUrl(VIDEO_URL);
        mCurrentValueContainer = findViewById(R.id.ctrlCurrentValueContainer);
        mTvCurrentValue = (TextView) findViewById(R.id.ctrlConfigCurrentValue);
        mTvCurrentValueSubTitle = (TextView) findViewById(R.id.ctrlConfigCurrentValueSubTitle);
        // The current-value label keeps the state it had before re-inflation.
        mCurrentValueContainer.setVisibility(mCurrentValueShowing ? View.VISIBLE : View.INVISIBLE);
        mTvPlaybackInfo = (TextView) findViewById(R.id.ctrlPlaybackInfo);
        mTvPlaybackInfo.setVisibility(View.INVISIBLE);
        mTvPlaybackInfo.setShadowLayer(2, 1, 1, Color.BLACK);
        mInfoGroupBackground = findViewById(R.id.ctrlInfoTopGroup);
        mBtnStartStop = (ImageButton) findViewById(R.id.ctrlBtnStartStop);
        // A plain click runs the mode action; mIsExecuteClickMethod makes the delayed refresh
        // posted on touch up do nothing.
        mBtnStartStop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mStartBurstCapturing = false;
                mIsExecuteClickMethod = true;
                startModeAction();
            }
        });
        // Touch down locks the UI with only this button enabled. In burst mode the press starts
        // the burst on down and ends it on up, and returning true consumes the event so no click
        // follows; in other modes it returns false and the click runs startModeAction.
        mBtnStartStop.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean processed = false;
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mIsExecuteClickMethod = false;
                    mMainActionStart = true;
                    mIsNetworking = true;
                    mHandler.removeCallbacks(mDelayRefreshUIRunnable);
                    refreshUI();
                    if (mStatusCameraMode == CameraConfig.kCameraModeCaptureBurst) {
                        startBurstCapture();
                        processed = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    mMainActionStart = false;
                    mIsNetworking = false;
                    // Refresh is delayed so a following click can cancel it through
                    // mIsExecuteClickMethod.
                    mHandler.postDelayed(mDelayRefreshUIRunnable, DELAY_REFRESH_UI_TIME);
                    if (mStatusCameraMode == CameraConfig.kCameraModeCaptureBurst) {
                        stopBurstCapture();
                        processed = true;
                    }
                    break;
                }
                return processed;
            }
        });
        mBtnSetting = (ImageButton) findViewById(R.id.ctrlBtnSetting);
        mBtnSetting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startSettingActivity();
            }
        });
        mBtnGallery = (ImageButton) findViewById(R.id.ctrlBtnGallery);
        mBtnGallery.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startGalleryActivity();
            }
        });
        mBtnPopMenu = (ImageButton) findViewById(R.id.ctrlBtnPopupMenu);
        mBtnPopMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing the current flag toggles the menu: showing hides it, hidden shows it.
                // The MF and two-point sub-panels are then closed as well.
                hidePopMenuContainer(mPopMenuShowing);
                if (mMfBtnContainerShowing) {
                    hideMfBtnContainer(true);
                }
                if (mFocus2ContainerShowing) {
                    hideFocus2Container(true);
                }
            }
        });
        mBtnSnapShot = (ImageButton) findViewById(R.id.ctrlBtnSnapShot);
        mBtnSnapShot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startStillCaptureInRecMode();
            }
        });

        mAfRectFrame = (RectFrame) findViewById(R.id.ctrlRectFrame);
        mAfRectFrame.setOnTouchPositionChangeListener(this);
        mTvResolution = (TextView) findViewById(R.id.ctrlInfoResolution);
        mImgWifi = (ImageView) findViewById(R.id.ctrlInfoWifi);
        mImgBattery = (ImageView) findViewById(R.id.ctrlInfoPower);
        mImgCard = (ImageView) findViewById(R.id.ctrlInfoCard);
        mImgWifi.setVisibility(View.VISIBLE);
        mImgBattery.setVisibility(View.INVISIBLE);
        mImgCard.setVisibility(View.INVISIBLE);

        mTvTimeTiming = (TextView) findViewById(R.id.ctrlInfoTimeRemain);
        mTvTimeRemain = (TextView) findViewById(R.id.ctrlInfoTimeTimeing);
        mTvTimeLapseHave = (TextView) findViewById(R.id.ctrlInfoTimeLapseHave);
        mTvTimeLapseHave.setVisibility(View.INVISIBLE);
        updateUiInfoTextviewVisibility(false);

        mProgressContainer = findViewById(R.id.ctrlProgressContainer);
        mProgressInfo = (TextView) findViewById(R.id.ctrlProgressInfo);
        mProgressInfo.setShadowLayer(2, 1, 1, Color.BLACK);
        mIrisView = findViewById(R.id.irisIv);
        mIrisView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfigPopup("iris");
            }
        });
        mEvView = findViewById(R.id.evIv);
        mEvView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfigPopup("ev");
            }
        });
        mWbView = findViewById(R.id.wbIv);
        mWbView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfigPopup("mwb");
            }
        });

        mMfView = findViewById(R.id.MfIv);
        mMfView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMfBtnContainer(mMfBtnContainerShowing);
            }
        });

        mFocus2View = findViewById(R.id.Focus2Iv);
        mFocus2View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFocus2Container(mFocus2ContainerShowing);
            }
        });
        mMfBtnContainer = findViewById(R.id.ctrlFocusNearFarContainer);

        // Restores the MF panel state across re-inflation.
        mMfBtnContainer.setVisibility(mMfBtnContainerShowing ? View.VISIBLE : View.INVISIBLE);
        mMfBtnFar2 = findViewById(R.id.ctrlFocusFar2);
        // Tags are the mf_drive values: 3 and 2 move focus far, -2 and -3 move it near.
        mMfBtnFar2.setTag("3");
        mMfBtnFar2.setOnClickListener(mFocusMfOnClickListener);
        mMfBtnFar1 = findViewById(R.id.ctrlFocusFar1);
        mMfBtnFar1.setOnClickListener(mFocusMfOnClickListener);
        mMfBtnFar1.setTag("2");
        mMfBtnNear1 = findViewById(R.id.ctrlFocusNear1);
        mMfBtnNear1.setOnClickListener(mFocusMfOnClickListener);
        mMfBtnNear1.setTag("-2");
        mMfBtnNear2 = findViewById(R.id.ctrlFocusNear2);
        mMfBtnNear2.setOnClickListener(mFocusMfOnClickListener);
        mMfBtnNear2.setTag("-3");

        mFocus2Container = findViewById(R.id.ctrlFocus2Container);
        // Restores the two-point panel state across re-inflation; the A and B tags pick which
        // stored position is used.
        mFocus2Container.setVisibility(mFocus2ContainerShowing ? View.VISIBLE : View.INVISIBLE);
        mFocus2A = findViewById(R.id.ctrlFocus2A);
        mFocus2A.setOnClickListener(mFocus2Listener);
        mFocus2A.setOnLongClickListener(mFocus2LongListener);
        mFocus2A.setTag("FA");
        mFocus2B = findViewById(R.id.ctrlFocus2B);
        mFocus2B.setOnClickListener(mFocus2Listener);
        mFocus2B.setOnLongClickListener(mFocus2LongListener);
        mFocus2B.setTag("FB");

        mZoomBtnContainer = findViewById(R.id.ctrlLensZoomContainer);
        mZoomBtnIn = findViewById(R.id.ctrlZoomIn);

        // Both zoom buttons share one touch listener; the tag becomes the zoom command.
        mZoomBtnIn.setOnTouchListener(mLensZoomTouchListener);
        mZoomBtnIn.setTag("in");
        mZoomBtnOut = findViewById(R.id.ctrlZoomOut);
        mZoomBtnOut.setOnTouchListener(mLensZoomTouchListener);
        mZoomBtnOut.setTag("out");

        mPanTileBtnContainer = findViewById(R.id.ctrlTileContainer);
        mPanTileBtnUp = findViewById(R.id.ctrlTileUp);
        mPanTileBtnDown = findViewById(R.id.ctrlTileDown);
        mPanTileBtnLeft = findViewById(R.id.ctrlTileLeft);
        mPanTileBtnRight = findViewById(R.id.ctrlTileRight);
        // The pan and tilt group exists only in some layouts. Each button sends one move at speed
        // "10" and immediately a stop, giving a short step rather than continuous motion.
        if (null != mPanTileBtnContainer) {
            mPanTileBtnDown.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCameraController.tilDownAtSpeed("10", null);
                    mCameraController.stopPanTilAtSpeed("10", null);
                }
            });
            mPanTileBtnUp.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCameraController.tilUpAtSpeed("10", null);
                    mCameraController.stopPanTilAtSpeed("10", null);
                }
            });
            mPanTileBtnLeft.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCameraController.panLeftAtSpeed("10", null);
                    mCameraController.stopPanTilAtSpeed("10", null);
                }
            });
            mPanTileBtnRight.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCameraController.panRightAtSpeed("10", null);
                    mCameraController.stopPanTilAtSpeed("10", null);
                }
            });
        }
        // One font from assets is applied to every info label; the title exists only in some
        // layouts.
        Typeface tface = Typeface.createFromAsset(getAssets(), "fonts/Helvetica.ttf");
        mTvResolution.setTypeface(tface);
        mTvTimeTiming.setTypeface(tface);
        mTvTimeRemain.setTypeface(tface);
        mTvTimeLapseHave.setTypeface(tface);
        mTvCurrentValue.setTypeface(tface);
        mTvCurrentValueSubTitle.setTypeface(tface);
        mProgressInfo.setTypeface(tface);
        TextView titleTv = (TextView) findViewById(R.id.ctrlActivityTitle);
        if (titleTv != null) {
            titleTv.setTypeface(tface);
        }
        // If a slider was open before re-inflation, its value and title are written again into the
        // new labels.
        if (null != mCurrentConfig) {
            mTvCurrentValue.setText(CameraConfig.valueOf(mCurrentConfig, mCurrentConfig.mIntValue));
            mTvCurrentValueSubTitle.setText(formatLocaleStringForConfigKey(mCurrentConfig.mKey));

        }
    }

    /**
     * Picker-label helpers: the single, continuous and still time-lapse labels count as capture
     * labels here, and self timer does not.
     */
    private boolean captureMode(String mode) {
        return mCameraModeSigle.equals(mode) || mCameraModeContinue.equals(mode) || mCameraModeStillTimelapse.equals(mode);
    }

    private boolean VideoMode(String mode) {
        return mCameraModeVideo.equals(mode);
    }

    /**
     * Gates the two-point focus panel on continuous focus: with caf "1" it asks the user to turn
     * it off, with "0" it shows the panel, marks the guide as seen and animates it in. The caf
     * config is read from the camera only when no cached copy exists; a failed read leaves nothing
     * shown.
     */
    private void checkCAF() {
        if (null == mCAFConfig) {
            mCameraController.getConfig("caf", 1000, new CameraRequestListener() {
                @Override
                public void OnRequestFinish(int errorCode, int status, Object data) {
                    if (errorCode != 0 || status != 200 || data == null) {
                        mCAFConfig = null;
                    } else {
                        mCAFConfig = (CameraConfig) data;
                        if (mCAFConfig.mCurrentValue.equalsIgnoreCase("1")) {
                            showOffCAFDialog();
                        } else if (mCAFConfig.mCurrentValue.equalsIgnoreCase("0")) {
                            mFocus2Container.setVisibility(View.VISIBLE);
                            mReference.setAppSharePreference(EagleSharedReference.REF_KEY_FOCUS_2_AREA_OPERATION_GUIDE_OPENED, true);
                            Animation animation = AnimationUtils.loadAnimation(ControlActivity.this, R.anim.mf_menu_container_display);
                            mFocus2Container.startAnimation(animation);
                            mFocus2ContainerShowing = true;
                        }
                    }
                }
            });
        } else {
            if (mCAFConfig.mCurrentValue.equalsIgnoreCase("1")) {
                showOffCAFDialog();
            } else if (mCAFConfig.mCurrentValue.equalsIgnoreCase("0")) {
                mFocus2Container.setVisibility(View.VISIBLE);
                mReference.setAppSharePreference(EagleSharedReference.REF_KEY_FOCUS_2_AREA_OPERATION_GUIDE_OPENED, true);
                Animation animation = AnimationUtils.loadAnimation(ControlActivity.this, R.anim.mf_menu_container_display);
                mFocus2Container.startAnimation(animation);
                mFocus2ContainerShowing = true;
            }
        }
    }

    /**
     * Only shown while not paused; confirming turns continuous focus off and then shows the
     * two-point panel, cancelling leaves the panel hidden. The dialog cannot be dismissed by back.
     */
    private void showOffCAFDialog() {

        if (!mActivityPause) {
            if (null != mAlertDialog) {
                mAlertDialog.dismiss();
            }
            CustomDialogBuilder builder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
            builder.setTitle(R.string.common_tip);
            builder.setMessage(R.string.eagle_control_close_caf);
            mAlertDialog = builder.setPositiveButton(R.string.eagle_control_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    setCAFDisable();
                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.dialog_confirm_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                }
            }).setCancelable(false).show();
        }
    }

    /**
     * Failure is ignored without a message. On success the cached config is updated to "0" so a
     * later checkCAF shows the panel without asking again.
     */
    private void setCAFDisable() {
        mCameraController.setConfig("caf", "0", new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int errorCode, int status, Object data) {
                if (errorCode != 0 || status != 200 || data == null) {

                } else {
                    mCAFConfig.mCurrentValue = "0";
                    mFocus2Container.setVisibility(View.VISIBLE);
                    mReference.setAppSharePreference(EagleSharedReference.REF_KEY_FOCUS_2_AREA_OPERATION_GUIDE_OPENED, true);
                    Animation animation = AnimationUtils.loadAnimation(ControlActivity.this, R.anim.mf_menu_container_display);
                    mFocus2Container.startAnimation(animation);
                    mFocus2ContainerShowing = true;
                }
            }
        });

    }

    /**
     * True only for the playback label.
     */
    private boolean playBackMode(String mode) {
        return mCameraModePlayBack.equals(mode);
    }

    @Override
    protected void onResume() {

        AntAgent.onResume(this);

        Log.d(TAG, "onResume");
        super.onResume();
        AppActiveUtils.onActivityResume(TAG);

        mSupportVideoTl = true;
        mSupportSelfTimer = true;
        mActivityPause = false;
        mStatusCameraHasStorage = true;
        mCurrentValueShowing = false;
        mStartBurstCapturing = false;
        mEnableFaceDetectTimer = false;
        mFullCardRecording = false;
        mProgressInfoMsgResId = R.string.loading;
        mWakeLock.acquire();
        mWifiLock.acquire();

        // A dialog left from before the pause is closed so a stale error does not stay on screen.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        updateSystemWindowStatus();
        // Registering the listener before ensureCameraConnected lets events that arrive during
        // connection reach this activity.
        mCameraController.setmEventListener(this);
        mCenterViewContainer.setVisibility(View.INVISIBLE);
        hideMfBtnContainer(true);
        ensureCameraConnected();
        // The language tag string resource decides between English and the other guide image set.
        if (getString(R.string.jpush_language_tag).equalsIgnoreCase("en")) {
            mIsEnglish = true;
        } else {
            mIsEnglish = false;
        }
        if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mIsEnglish) {
                mFocus2AreaGuide = new int[] {R.drawable.guide_step_1_en, R.drawable.guide_step_2_en, R.drawable.guide_step_3_en, R.drawable.guide_step_4_en,
                        R.drawable.guide_step_5_en, R.drawable.guide_step_6_en,};
            } else {
                mFocus2AreaGuide = new int[] {R.drawable.guide_step_1_cn, R.drawable.guide_step_2_cn, R.drawable.guide_step_3_cn, R.drawable.guide_step_4_cn,
                        R.drawable.guide_step_5_cn, R.drawable.guide_step_6_cn,};
            }
        } else {
            if (mIsEnglish) {
                mFocus2AreaGuide = new int[] {R.drawable.guide_step_1_en_land, R.drawable.guide_step_2_en_land, R.drawable.guide_step_3_en_land,
                        R.drawable.guide_step_4_en_land, R.drawable.guide_step_5_en_land, R.drawable.guide_step_6_en_land,};
            } else {
                mFocus2AreaGuide = new int[] {R.drawable.guide_step_1_cn_land, R.drawable.guide_step_2_cn_land, R.drawable.guide_step_3_cn_land,
                        R.drawable.guide_step_4_cn_land, R.drawable.guide_step_5_cn_land, R.drawable.guide_step_6_cn_land,};
            }
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        AntAgent.onPause(this);
        AppActiveUtils.onActivityPause(TAG);
        mActivityPause = true;
        mEventMonitorStarted = false;
        mIsRotated = false;
        mIsLiveviewStreaming = false;
        mWakeLock.release();
        mWifiLock.release();
        mCameraController.stopEventMonitor();
        disableFaceDetect();
        stopLiveView();
        hideMfBtnContainer(true);
        hidePopMenuContainer(true);
        // The guide is a window added straight to the window manager, outside the activity's
        // views, so it has to be removed here explicitly.
        if (null != mGuideContainer) {
            mWindowManager.removeView(mGuideContainer);
            mGuideContainer = null;
        }
        super.onPause();
    }

    @Override
    public void onVideoSizeChanged(int mediaPlayerWidth, int mediaPlayerHeight) {
        mAfRectFrame.setVideoSize(mediaPlayerWidth, mediaPlayerHeight);
    }

    @Override
    public void onResourceUnavailable() {
        Log.d(TAG, "onResourceUnavailable");
        mIsLiveviewStreaming = false;
        ensureCameraConnected();
    }

    @Override
    public void onEos() {
        Log.d(TAG, "onEos");
        mIsLiveviewStreaming = false;
        if (mStartTimeLapseCapturing && mStatusCameraMode == CameraHelper.kCameraModeCaptureTimelapsing) {
            mIsLiveviewStreaming = false;
            startLiveView();
        } else {
            ensureCameraConnected();
        }
    }

    /**
     * Connection chain: lock the UI with a loading message, open the session, start the event
     * monitor once, start the record and self-timer support checks, then read the camera mode. A
     * failure at either step shows an error dialog whose OK button closes this screen.
     */
    private void ensureCameraConnected() {
        prepareNetworking(R.string.loading);
        mAfRectFrame.forceDismissFrame();
        refreshUI();
        mCameraController.openSession(new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int errorCode, int status, Object data) {
                if (errorCode != 0 || status != 200 || data == null) {
                    AlertErrorDialog(errorCode, status);

                } else {
                    // The flag prevents a second monitor when the session is reopened after a mode
                    // change or a lost stream.
                    if (!mEventMonitorStarted) {
                        mCameraController.startEventMonitor();
                        mEventMonitorStarted = true;
                    }
                    // These two support checks run in parallel with getMode; their callbacks may
                    // land before or after the picker is set below.
                    initRecordMode();
                    initSingleMode();
                    mCameraController.getMode(new CameraRequestListener() {
                        @Override
                        public void OnRequestFinish(int errorCode, int status, Object data) {
                            if (errorCode != 0 || status != 200 || data == null) {
                                AlertErrorDialog(errorCode, status);
                                finishNetworking();
                                refreshUI();
                            } else {
                                // The camera's mode string is mapped to an internal mode, then to
                                // a picker item. Record and capture-idle modes call helpers that
                                // read the sub-mode; burst and still time-lapse select their item
                                // directly; playback modes add and select the playback item;
                                // anything else adds and selects the error item.
                                mStatusCameraMode = CameraHelper.toStdCameraMode((String) data);
                                if (mStatusCameraMode == CameraHelper.kCameraModeRecIdle || mStatusCameraMode == CameraHelper.kCameraModeRecording) {
                                    setScrollViewRecordMode();
                                } else if (mStatusCameraMode == CameraHelper.kCameraModeCaptureIdle) {
                                    setScrollViewSingleMode();
                                } else if (mStatusCameraMode == CameraConfig.kCameraModeCaptureBurst) {
                                    mCustomeScrollView.removeItem(mCameraModeError);
                                    mCustomeScrollView.removeItem(mCameraModePlayBack);
                                    mCustomeScrollView.setMode(mCameraModeContinue);
                                    mScrollMode = mCameraModeContinue;
                                } else if (mStatusCameraMode == CameraHelper.kCameraModeCaptureTimelapseIdle || mStatusCameraMode == CameraHelper.kCameraModeCaptureTimelapsing) {
                                    mCustomeScrollView.removeItem(mCameraModeError);
                                    mCustomeScrollView.removeItem(mCameraModePlayBack);
                                    mCustomeScrollView.setMode(mCameraModeStillTimelapse);
                                    mScrollMode = mCameraModeStillTimelapse;
                                } else if (mStatusCameraMode == CameraHelper.kCameraModePlaybackIdle || mStatusCameraMode == CameraHelper.kCameraModePlaybacking || mStatusCameraMode == CameraHelper.kCameraModePlaybackPaused) {
                                    mCustomeScrollView.removeItem(mCameraModeError);
                                    mCustomeScrollView.addItem(mCameraModePlayBack);
                                    mCustomeScrollView.setMode(mCameraModePlayBack);
                                    mScrollMode = mCameraModePlayBack;
                                } else {
                                    mCustomeScrollView.removeItem(mCameraModePlayBack);
                                    mCustomeScrollView.addItem(mCameraModeError);
                                    mCustomeScrollView.setMode(mCameraModeError);
                                    mScrollMode = mCameraModeError;
                                }
                                // While a time-lapse is running, the photo count taken so far is
                                // read from the camera.
                                if (mStatusCameraMode == CameraHelper.kCameraModeCaptureTimelapsing) {
                                    getTimeLapseHavePhotos();
                                }

                                // Playback has no live preview, so the stream is not started
                                // there.
                                if (!CameraHelper.isPlaybackMode(mStatusCameraMode)) {
                                    startLiveView();
                                }
                                updateCtrlBtnBackground();
                                updateInfoBackground();
                                // Loads battery, card, exposure, focus and mode-specific state;
                                // one of the mode-specific callbacks clears mIsNetworking.
                                syncCameraAllStatus();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * When video time-lapse is already known to be unsupported, its picker item is removed;
     * otherwise record_mode is read, and failure removes the item and marks it unsupported while
     * success records the normal or time-lapse sub-mode.
     */
    private void initRecordMode() {
        if (!mSupportVideoTl) {
            if (mCustomeScrollView.removeItem(mCameraModeVideoTimelapse)) {
                mCustomeScrollView.invalidate();
            }
        } else {

            mCameraController.getConfig("record_mode", 700, new CameraRequestListener() {
                @Override
                public void OnRequestFinish(int errorCode, int status, Object data) {
                    if (errorCode != 0 || status != 200 || data == null) {
                        if (mCustomeScrollView.removeItem(mCameraModeVideoTimelapse)) {
                            mCustomeScrollView.invalidate();
                        }
                        mSupportVideoTl = false;
                    } else {
                        mSupportVideoTl = true;
                        CameraConfig config = (CameraConfig) data;
                        if (CameraHelper.isRecordNormal(config.mCurrentValue)) {
                            mStatusRecordMode = CameraHelper.kRecordModeNormal;
                        } else if (CameraHelper.isRecordTimeLapse(config.mCurrentValue)) {
                            mStatusRecordMode = CameraHelper.kRecordModeTimeLapse;
                        }
                    }
                }
            });
        }
    }

    /**
     * Self timer counts as supported only if drive_mode lists "self_timer" among its choices;
     * otherwise the item is removed. A failed read shows a mode-switch failure toast and leaves
     * support unchanged.
     */
    private void initSingleMode() {
        if (!mSupportSelfTimer) {
            if (mCustomeScrollView.removeItem(mCameraModeSelfTimer)) {
                mCustomeScrollView.invalidate();
            }
        } else {
            mCameraController.getConfig("drive_mode", new CameraRequestListener() {
                @Override
                public void OnRequestFinish(int errorCode, int status, Object data) {
                    if (errorCode != 0 || status != 200 || data == null) {
                        ShowErrorToast(errorCode, status, R.string.ctrl_fail_to_switch_mode);
                    } else {
                        CameraConfig config = (CameraConfig) data;
                        if (config.mChoices.contains("self_timer")) {
                            mSupportSelfTimer = true;
                        } else {
                            if (mCustomeScrollView.removeItem(mCameraModeSelfTimer)) {
                                mCustomeScrollView.invalidate();
                            }
                            mSupportSelfTimer = false;
                        }
                    }
                }
            });
        }
    }

    /**
     * Selects the picker item for a camera in record mode. With time-lapse support, record_mode
     * decides between the video and video time-lapse items; while a time-lapse recording is
     * running, the stream is stopped. If the read fails, only the time-lapse item is removed and
     * no item is selected here.
     */
    private void setScrollViewRecordMode() {
        mCustomeScrollView.removeItem(mCameraModeError);
        mCustomeScrollView.removeItem(mCameraModePlayBack);
        if (!mSupportVideoTl) {
            mCustomeScrollView.removeItem(mCameraModeVideoTimelapse);
            mCustomeScrollView.setMode(mCameraModeVideo);
            mScrollMode = mCameraModeVideo;
        } else {
            mCameraController.getConfig("record_mode", 700, new CameraRequestListener() {
                @Override
                public void OnRequestFinish(int errorCode, int status, Object data) {
                    if (errorCode != 0 || status != 200 || data == null) {
                        mCustomeScrollView.removeItem(mCameraModeVideoTimelapse);
                        mSupportVideoTl = false;
                    } else {
                        mSupportVideoTl = true;
                        CameraConfig config = (CameraConfig) data;
                        if (CameraHelper.isRecordNormal(config.mCurrentValue)) {
                            mStatusRecordMode = CameraHelper.kRecordModeNormal;
                            mCustomeScrollView.setMode(mCameraModeVideo);
                            mScrollMode = mCameraModeVideo;
                        } else if (CameraHelper.isRecordTimeLapse(config.mCurrentValue)) {
                            mStatusRecordMode = CameraHelper.kRecordModeTimeLapse;
                            mCustomeScrollView.setMode(mCameraModeVideoTimelapse);
                            mScrollMode = mCameraModeVideoTimelapse;
                            if (mStatusCameraMode == CameraHelper.kCameraModeRecording) {
                                stopLiveView();
                            }
                        }
                        updateCtrlBtnBackground();
                    }
                }
            });
        }
    }

    /**
     * Selects single or self timer for a camera in capture-idle mode from drive_mode, and also
     * corrects mStatusCameraMode to the self-timer state when the drive mode is "self_timer". If
     * the choices lack self timer, the item is removed and single is selected; a failed read falls
     * back to single.
     */
    private void setScrollViewSingleMode() {
        mCustomeScrollView.removeItem(mCameraModeError);
        mCustomeScrollView.removeItem(mCameraModePlayBack);
        if (!mSupportSelfTimer) {
            mCustomeScrollView.setMode(mCameraModeSigle);
            mCustomeScrollView.removeItem(mCameraModeSelfTimer);
            mScrollMode = mCameraModeSigle;
        } else {
            mCameraController.getConfig("drive_mode", new CameraRequestListener() {
                @Override
                public void OnRequestFinish(int errorCode, int status, Object data) {
                    if (errorCode != 0 || status != 200 || data == null) {
                        mScrollMode = mCameraModeSigle;
                        mCustomeScrollView.setMode(mCameraModeSigle);
                    } else {
                        CameraConfig config = (CameraConfig) data;
                        if (config.mCurrentValue.equalsIgnoreCase("self_timer")) {
                            mStatusCameraMode = CameraConfig.kCameraModeCaptureSelfTimer;
                            mCustomeScrollView.setMode(mCameraModeSelfTimer);
                            mScrollMode = mCameraModeSelfTimer;
                        } else if (config.mCurrentValue.equalsIgnoreCase("single")) {
                            mStatusCameraMode = CameraHelper.kCameraModeCaptureIdle;
                            mCustomeScrollView.setMode(mCameraModeSigle);
                            mScrollMode = mCameraModeSigle;
                        }
                        if (config.mChoices.contains("self_timer")) {
                            mSupportSelfTimer = true;
                        } else {
                            mCustomeScrollView.setMode(mCameraModeSigle);
                            mCustomeScrollView.removeItem(mCameraModeSelfTimer);
                            mSupportSelfTimer = false;
                        }
                        updateCtrlBtnBackground();
                    }
                }
            });
        }
    }

    /**
     * Reads how many photos the running time-lapse has taken; the count is then kept up to date by
     * asyncNewFileCreated and reset when a time-lapse starts or stops.
     */
    private void getTimeLapseHavePhotos() {
        mCameraController.getTimeLapseStat(new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int errorCode, int status, Object data) {
                if (errorCode != 0 || status != 200 || data == null) {
                    ShowErrorToast(-1, -1, R.string.home_alert_msg_request_failed);
                } else {
                    mStatusTimelapseHave = Integer.valueOf((String) data);
                }
            }
        });
    }

    /**
     * Reads the grid setting: a value of 1 is drawn as a 3×3 grid, 0 hides the grid, and any other
     * n draws an n×n grid. A failed read hides it; updateVisibility then schedules or removes the
     * grid.
     */
    private void getGridDisplayStatus() {
        mCameraController.getConfig("grid_display", 700, new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int errorCode, int status, Object data) {
                if (errorCode != 0 || status != 200 || data == null) {
                    mShowGridDisplay = false;
                } else {
                    CameraConfig config = (CameraConfig) data;
                    int lines = Integer.valueOf(config.mCurrentValue);
                    if (lines == 1) {
                        lines = 3;
                    }
                    if (lines == 0) {
                        mShowGridDisplay = false;
                    } else {
                        mShowGridDisplay = true;
                        mAfRectFrame.setGridLines(lines, lines);
                    }
                }
                updateVisibility();
            }

        });
    }

    /**
     * Fires independent requests for caf, battery, firmware info, rotation, focus and af area, EV,
     * iris, white balance, zoom and card state. Callbacks may arrive in any order, so each one
     * only updates its own field and calls refreshUI or updateVisibility.
     */
    private void syncCameraCommonStatus() {
        cafEnable();
        mCameraController.getConfig("battery", new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int errorCode, int status, Object data) {
                if (errorCode != 0 || status != 200 || data == null) {
                    AlertErrorDialog(errorCode, status);
                } else {
                    Log.d(TAG, "kConfigKeyBattery data:" + data);
                    CameraConfig config = (CameraConfig) data;
                    if (config.mKey.equals("battery")) {
                        mBattery = config.mIntValue;
                        updateBatteryBackground();
                        refreshUI();
                    }
                }
            }
        });
        mCameraController.getInfo(new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int errorCode, int status, Object data) {
                if (errorCode != 0 || status != 200 || data == null) {
                } else {
                    CameraInfo info = (CameraInfo) data;
                    // The grid display setting is queried only on firmware whose parsed version is
                    // 25 or higher.
                    if (CameraFirmware.getVersion(info.softwareVersion) >= 25) {
                        getGridDisplayStatus();
                    }

                }
            }
        });
        mCameraController.getConfig("rotation", new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int errorCode, int status, Object data) {
                if (errorCode == 0 && status == 200 && null != data) {
                    CameraConfig config = (CameraConfig) data;
                    mIsRotated = config.mCurrentValue.equals("Upside Down");
                    if (null != mAfRectFrame) {
                        mAfRectFrame.setRotation(mIsRotated);
                    }
                }
            }
        });

        // Focus method and af area are skipped while magnified, because tap focus and the frame
        // are disabled in that state.
        if (!mIsMagnified) {
            getFocusMethod();
            getAfArea();
        }
        mCameraController.getConfig("ev", new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int errorCode, int status, Object data) {
                if (errorCode != 0 || status != 200 || data == null) {
                    mSupportEv = false;
                } else {
                    CameraConfig config = (CameraConfig) data;
                    // EV, iris and zoom count as supported only when the camera reports them
                    // writable; their buttons follow these flags in refreshUI.
                    mSupportEv = !config.mIsReadOnly ? true : false;
                }
                refreshUI();
            }
        });
        mCameraController.getConfig("iris", new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int errorCode, int status, Object data) {
                if (errorCode != 0 || status != 200 || data == null) {
                    mSupportIris = false;
                } else {
                    CameraConfig config = (CameraConfig) data;
                    mSupportIris = !config.mIsReadOnly ? true : false;
                }
                refreshUI();
            }
        });
        mCameraController.getConfig("wb", new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int errorCode, int status, Object data) {
                if (errorCode != 0 || status != 200 || data == null) {
                    mIsManualWb = false;
                } else {
                    CameraConfig config = (CameraConfig) data;
                    // The white balance button is enabled only when the mode reads exactly
                    // "Manual".
                    mIsManualWb = config.mCurrentValue.equals("Manual");
                }
                refreshUI();
            }
        });
        mCameraController.getLensZoomConfig(new CameraRequestListener() {

            @Override
            public void OnRequestFinish(int errorCode, int status, Object data) {
                if (errorCode != 0 || status != 200 || data == null) {
                    mIsSupportZoom = false;
                } else {
                    CameraConfig config = (CameraConfig) data;
                    mIsSupportZoom = !config.mIsReadOnly ? true : false;
                }
                updateVisibility();
            }
        });
        mCameraController.isCardPresent(new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int errorCode, int status, Object data) {
                if (errorCode != 0 || status != 200 || data == null) {
                    AlertErrorDialog(errorCode, status);
                } else {
                    // A code of 0 means a card is present; any other code marks storage missing
                    // and disables start/stop and snapshot.
                    int code = (Integer) data;
                    if (code == 0) {
                        mStatusCameraHasStorage = true;
                    } else {
                        mStatusCameraHasStorage = false;
                    }
                    Log.d(TAG, "isCardPresent:" + data);
                    refreshUI();
                }
            }
        });
    }

    /**
     * Reads state that depends on the camera mode. Capture modes read still remaining, magnify
     * state and photo size, and the photo size callback unlocks the UI; record modes read movie
     * format, recording remaining and magnify state, and the magnify callback unlocks the UI;
     * other modes only read info and unlock. Each unlocking callback also shows a popup requested
     * through mMainStatus.
     */
    private void syncCameraModeStatus() {
        if (CameraHelper.isCaptureMode(mStatusCameraMode)) {
            getStillRemaining();
            mCameraController.queryMagnify(new CameraRequestListener() {
                @Override
                public void OnRequestFinish(int errorCode, int status, Object data) {
                    if (errorCode != 0 || status != 200 || data == null) {
                        AlertErrorDialog(errorCode, status);
                    } else {
                        int mag = (Integer) data;
                        // Any magnification level above 0 counts as magnified; the focus frame is
                        // dismissed and the MF buttons are offered.
                        mIsMagnified = mag > 0;
                        if (mIsMagnified) {
                            mAfRectFrame.forceDismissFrame();
                        }
                        if (mIsMagnified) {
                            showMFBtn(true);
                        } else {
                            showMFBtn(false);

                        }
                    }
                }
            });
            mCameraController.getConfig("photosize", new CameraRequestListener() {
                @Override
                public void OnRequestFinish(int errorCode, int status, Object data) {
                    if (errorCode != 0 || status != 200 || data == null) {
                        AlertErrorDialog(errorCode, status);
                    } else {
                        CameraConfig config = (CameraConfig) data;
                        if (config.mKey.equals("photosize")) {
                            mStatusCapturePhotoSize = config.mCurrentValue;
                        }
                        finishNetworking();
                        updateUiInfoTextviewVisibility(true);
                        refreshUI();
                        checkAndShowConfigUpdateWindow();
                    }
                }
            });
        } else if (CameraHelper.isRecordMode(mStatusCameraMode)) {
            mCameraController.getConfig("movfmt", new CameraRequestListener() {
                @Override
                public void OnRequestFinish(int errorCode, int status, Object data) {
                    if (errorCode != 0 || status != 200 || data == null) {
                        AlertErrorDialog(errorCode, status);
                    } else {
                        CameraConfig config = (CameraConfig) data;
                        if (config.mKey.equals("movfmt")) {
                            mStatusRecordMovFormat = formatLocalMovieFmt(config.mCurrentValue);
                        }
                    }
                }
            });
            mCameraController.getRecordRemaining(new CameraRequestListener() {
                @Override
                public void OnRequestFinish(int errorCode, int status, Object data) {
                    if (errorCode != 0 || status != 200 || data == null) {
                        AlertErrorDialog(errorCode, status);
                    } else {
                        mStatusRecordRemain = CameraHelper.formatRecordingRemain((String) data);
                        // A remaining value of "0" marks the card full for recording and refreshes
                        // the still remaining count too.
                        if ("0".equals((String) data)) {
                            mStatusRecordCardFull = true;
                            getStillRemaining();
                        } else {
                            mStatusRecordCardFull = false;
                        }
                        mStatusRecordTiming = CameraHelper.formatRecordingTiming(null);
                        refreshUI();
                    }
                }
            });
            mCameraController.queryMagnify(new CameraRequestListener() {
                @Override
                public void OnRequestFinish(int errorCode, int status, Object data) {
                    if (errorCode != 0 || status != 200 || data == null) {
                        AlertErrorDialog(errorCode, status);
                    } else {
                        int mag = (Integer) data;
                        mIsMagnified = mag > 0;
                        if (mIsMagnified) {
                            mAfRectFrame.forceDismissFrame();
                        }
                        updateUiInfoTextviewVisibility(true);
                        finishNetworking();
                        refreshUI();
                        checkAndShowConfigUpdateWindow();
                        if (mIsMagnified) {
                            showMFBtn(true);
                        } else {
                            showMFBtn(false);

                        }
                    }
                }
            });
        } else {
            mCameraController.getInfo(new CameraRequestListener() {
                @Override
                public void OnRequestFinish(int errorCode, int status, Object data) {
                    if (errorCode != 0 || status != 200 || data == null) {
                        AlertErrorDialog(errorCode, status);
                    } else {
                        updateUiInfoTextviewVisibility(true);
                        finishNetworking();
                        refreshUI();
                        checkAndShowConfigUpdateWindow();
                    }
                }
            });
        }
    }

    /**
     * Common state is requested before mode state; both only issue requests and return at once.
     */
    private void syncCameraAllStatus() {
        syncCameraCommonStatus();
        syncCameraModeStatus();
    }

    /**
     * Picks the toast text in this order: an explicit message above 0, then the HTTP error code's
     * message, then a status of 409 as "camera occupied", otherwise a generic failure. Callers
     * pass -1 to let the codes decide; nothing is shown while paused.
     */
    private void ShowErrorToast(int errorCode, int status, int msg) {
        if (!mActivityPause) {
            if (msg > 0) {
                Toast.makeText(ControlActivity.this, msg, Toast.LENGTH_SHORT).show();
            } else if (errorCode != 0) {
                Toast.makeText(ControlActivity.this, HttpError.getMsgResId(errorCode), Toast.LENGTH_SHORT).show();
            } else if (status != 200) {
                int actionMsg;
                switch (status) {
                case 409:
                    actionMsg = R.string.dialog_msg_camera_is_occupied;
                    break;
                default:
                    actionMsg = R.string.home_alert_msg_request_failed;
                    break;
                }
                Toast.makeText(ControlActivity.this, actionMsg, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ControlActivity.this, R.string.home_alert_msg_request_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same message choice as ShowErrorToast but as a modal dialog. Its OK button finishes the
     * activity, so it is used where the screen cannot go on, such as a failed session or status
     * read.
     */
    private void AlertErrorDialog(int errorCode, int status) {
        if (!mActivityPause) {
            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
            }
            if (errorCode != 0) {
                Log.d(TAG, "alert error>>" + HttpError.getMsg(errorCode));
            }
            CustomDialogBuilder builder = new CustomDialogBuilder(ControlActivity.this, R.style.AlertDialogCustom);
            builder.setTitle(R.string.home_alert_title_error);

            if (errorCode != 0) {
                builder.setMessage(HttpError.getMsgResId(errorCode));
            } else if (status != 200) {
                int actionMsg;
                switch (status) {
                case 409:
                    actionMsg = R.string.dialog_msg_camera_is_occupied;
                    break;
                default:
                    actionMsg = R.string.home_alert_msg_request_failed;
                }
                builder.setMessage(actionMsg);
            } else {
                builder.setMessage(R.string.home_alert_msg_request_failed);
            }
            mAlertDialog = builder.setPositiveButton(getString(R.string.dialog_confirm_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).setCancelable(false).show();
        }
    }

    /**
     * Asks before shutting the camera down; the dialog can be cancelled with back, and OK runs
     * shutdownCamera.
     */
    private void AlertShutDownDialog() {
        if (!mActivityPause) {
            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
            }

            CustomDialogBuilder builder = new CustomDialogBuilder(ControlActivity.this, R.style.AlertDialogCustom);
            builder.setTitle(R.string.ctrl_info_shutdown);
            builder.setMessage(R.string.dialog_msg_ensure_shut_down);
            mAlertDialog = builder.setPositiveButton(R.string.dialog_confirm_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    shutdownCamera();
                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.dialog_confirm_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setCancelable(true).show();
        }
    }

    /**
     * Shows a fixed error message; unlike the code-based dialog, OK only closes the dialog and the
     * screen stays open.
     */
    private void AlertErrorDialog(int msg) {
        if (!mActivityPause) {

            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
            }

            CustomDialogBuilder builder = new CustomDialogBuilder(ControlActivity.this, R.style.AlertDialogCustom);
            builder.setTitle(R.string.home_alert_title_error);
            builder.setMessage(msg);
            mAlertDialog = builder.setPositiveButton(getString(R.string.dialog_confirm_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).setCancelable(false).show();
        }
    }

    /**
     * Tells the user recording stopped with an error; used when the record end event arrives while
     * the card still has space.
     */
    private void AlertStopRecordDialog() {
        if (!mActivityPause) {

            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
            }

            CustomDialogBuilder builder = new CustomDialogBuilder(ControlActivity.this, R.style.AlertDialogCustom);
            builder.setTitle(R.string.home_alert_title_error);
            builder.setMessage(R.string.dialog_msg_stop_record_error);
            mAlertDialog = builder.setPositiveButton(getString(R.string.dialog_confirm_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setCancelable(true).show();
        }
    }

    /**
     * Locks the UI and sets the progress text; the lock takes effect on the next refreshUI.
     */
    private void prepareNetworking(int prompt) {
        mIsNetworking = true;
        mProgressInfoMsgResId = prompt;
    }

    /**
     * Unlocks the UI and clears the progress text; callers follow it with refreshUI.
     */
    private void finishNetworking() {
        mIsNetworking = false;
        mProgressInfoMsgResId = 0;
    }

    /**
     * Stores a freshly read af_mode config. Focused tiles from "Normal" mode are cleared when
     * there was no previous mode or its value changed, and the face timer is started or stopped to
     * match the new mode.
     */
    private void setAfMode(CameraConfig afMode) {
        if (mAfMode == null || !mAfMode.mCurrentValue.equals(afMode.mCurrentValue)) {
            mAfRectFrame.setNormalFocusedTiles(0L);
        }
        mAfMode = afMode;

        checkNeedFaceDetect();
    }

    /**
     * Updates only the value of the stored af_mode after a successful set; it needs getAfArea or
     * an af_mode event to have stored a config first.
     */
    private void setAfMode(String value) {

        if (!mAfMode.mCurrentValue.equals(value)) {
            mAfRectFrame.setNormalFocusedTiles(0L);
        }

        mAfMode.mCurrentValue = value;

        checkNeedFaceDetect();
    }

    /**
     * Turns state fields into enabled flags and label texts. While a request is pending,
     * everything is disabled except start/stop during a burst or a held press. Otherwise controls
     * are enabled and then narrowed per mode: recording, time-lapse running or self-timer counting
     * locks navigation; a full card disables capture; unknown modes disable most controls and
     * close the popup. updateVisibility always runs at the end.
     */
    private void refreshUI() {

        refreshNetworkProgressIndicator();
        if (mIsNetworking) {
            if (!mStartBurstCapturing && !mMainActionStart) {
                mBtnStartStop.setEnabled(false);
            } else {
                mBtnStartStop.setEnabled(true);
            }
            mBtnShutdown.setEnabled(false);
            mBtnGallery.setEnabled(false);
            mBtnSetting.setEnabled(false);
            mBtnPopMenu.setEnabled(false);
            mBtnSnapShot.setEnabled(false);
            enablePanTileButtonGroup(false);
            enablePopMenu(false);

            mCustomeScrollView.setEnable(false);
        } else {
            mCustomeScrollView.setEnable(true);
            mBtnShutdown.setEnabled(true);
            mBtnGallery.setEnabled(true);
            mBtnSetting.setEnabled(true);
            mBtnPopMenu.setEnabled(true);
            // Start/stop and snapshot need a card; the mode checks below can only turn them off
            // again.
            mBtnStartStop.setEnabled(mStatusCameraHasStorage ? true : false);
            mBtnSnapShot.setEnabled(mStatusCameraHasStorage ? true : false);
            enablePanTileButtonGroup(true);
            enablePopMenu(true);
            if (CameraHelper.isRecordMode(mStatusCameraMode)) {
                // A movie format containing "WVGA" disables snapshot during recording.
                if (mStatusRecordMovFormat != null && mStatusRecordMovFormat.contains("WVGA")) {
                    mBtnSnapShot.setEnabled(false);
                }
                if (mStatusCameraMode == CameraHelper.kCameraModeRecording) {
                    mBtnShutdown.setEnabled(false);
                    mBtnGallery.setEnabled(false);
                    mBtnSetting.setEnabled(false);
                    mBtnSnapShot.setEnabled(false);

                    mCustomeScrollView.setEnable(false);
                }
                mTvResolution.setText(mStatusRecordMovFormat);
                mTvTimeRemain.setText(mStatusRecordRemain);
                mTvTimeTiming.setText(mStatusRecordTiming);
                // A full card blocks starting a recording, but mFullCardRecording keeps the button
                // usable so a recording running when the card fills can still be stopped.
                if (mStatusRecordCardFull && !mFullCardRecording) {
                    mBtnStartStop.setEnabled(false);
                }
                if (mStatusCaptureCardFull) {
                    mBtnSnapShot.setEnabled(false);
                }
            } else if (CameraHelper.isCaptureMode(mStatusCameraMode)) {
                mTvResolution.setText(mStatusCapturePhotoSize);
                mTvTimeRemain.setText(mStatusCaptureRemain);
                mTvTimeTiming.setText(mStatusCaptureTiming);
                mTvTimeLapseHave.setText(String.valueOf(mStatusTimelapseHave));
                if (mStatusCameraMode == CameraHelper.kCameraModeCaptureTimelapsing) {
                    mCustomeScrollView.setEnable(false);
                    // With no timing reported yet, a default elapsed-time text is shown.
                    if (mStatusCaptureTiming == null) {
                        mTvTimeTiming.setText(getString(R.string.home_info_time_elapsed_normal));
                    }
                    mBtnShutdown.setEnabled(false);
                    mBtnGallery.setEnabled(false);
                    mBtnSetting.setEnabled(false);
                }
                if (mStatusCameraMode == CameraConfig.kCameraModeCaptureSelfTimering) {
                    mCustomeScrollView.setEnable(false);
                    if (mStatusCaptureTiming == null) {
                        mTvTimeTiming.setText(getString(R.string.home_info_time_elapsed_normal));
                    }
                    mBtnShutdown.setEnabled(false);
                    mBtnGallery.setEnabled(false);
                    mBtnSetting.setEnabled(false);
                }

                if (mStatusCaptureCardFull) {
                    mBtnSnapShot.setEnabled(false);
                    mBtnStartStop.setEnabled(false);
                }
            } else {
                mBtnStartStop.setEnabled(false);
                mBtnSnapShot.setEnabled(false);
                mBtnSetting.setEnabled(false);
                mBtnPopMenu.setEnabled(false);
                if (mSettingPopupWindow != null) {
                    mSettingPopupWindow.dismiss();
                }
            }
            // These per-feature flags override the blanket enablePopMenu(true) call above.
            mIrisView.setEnabled(mSupportIris);
            mEvView.setEnabled(mSupportEv);
            mWbView.setEnabled(mIsManualWb);
            mMfView.setEnabled(!mIsMF);
            // Two-point focus is usable only in record mode; in every other mode the panel is
            // hidden and an open guide overlay is removed.
            if (CameraHelper.isRecordMode(mStatusCameraMode)) {
                if (mCafEnable) {
                    mMfView.setEnabled(false);
                    hideMfBtnContainer(true);
                }
                mFocus2View.setEnabled(true);
            } else if (CameraHelper.isCaptureMode(mStatusCameraMode)) {
                mFocus2View.setEnabled(false);
                hideFocus2Container(true);
                if (null != mGuideContainer) {
                    mWindowManager.removeView(mGuideContainer);
                    mGuideContainer = null;
                }
            } else if (CameraHelper.isPlaybackMode(mStatusCameraMode)) {
                mFocus2View.setEnabled(false);
                hideFocus2Container(true);
                if (null != mGuideContainer) {
                    mWindowManager.removeView(mGuideContainer);
                    mGuideContainer = null;
                }
            } else {
                mFocus2View.setEnabled(false);
                hideFocus2Container(true);
                if (null != mGuideContainer) {
                    mWindowManager.removeView(mGuideContainer);
                    mGuideContainer = null;
                }
            }
            // Two-point focus also needs a live, unmagnified stream and auto focus.
            if (mIsMagnified || !mIsLiveviewStreaming || mIsMF) {
                mFocus2View.setEnabled(false);
                hideFocus2Container(true);
            }
        }
        updateVisibility();
    }

    /**
     * Enables or disables every pop menu and focus button together; refreshUI then narrows
     * individual buttons.
     */
    private void enablePopMenu(boolean enable) {
        mIrisView.setEnabled(enable);
        mEvView.setEnabled(enable);
        mWbView.setEnabled(enable);
        mMfView.setEnabled(enable);
        mFocus2View.setEnabled(enable);
        // 对焦点位置
        mMfBtnFar2.setEnabled(enable);
        mMfBtnFar1.setEnabled(enable);
        mMfBtnNear1.setEnabled(enable);
        mMfBtnNear2.setEnabled(enable);
        mFocus2A.setEnabled(enable);
        mFocus2B.setEnabled(enable);

    }

    /**
     * The first time two-point focus is opened, a six-step guide is added as a full-screen window
     * over the activity; each tap shows the next image, and after the last step the overlay is
     * removed and, if the stream is still live, unmagnified and in auto focus, checkCAF shows the
     * panel. Once the guide has been seen, checkCAF runs at once.
     */
    private void displayOperationGuide() {
        boolean opened = mReference.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_FOCUS_2_AREA_OPERATION_GUIDE_OPENED);
        if (!opened) {
            mGuideContainer = mInflater.inflate(R.layout.guide_focus_two_area, null, false);
            mGuideIv = (ImageView) mGuideContainer.findViewById(R.id.guideIv);
            mGuideIv.setImageResource(mFocus2AreaGuide[0]);
            mGuideContainer.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
            mGuideContainer.setFocusable(true);
            // The tag starts at step 0 and is also read by onConfigurationChanged to show the same
            // step in the new orientation.
            mGuideContainer.setTag(0);

            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
            params.type = 2003;
            params.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            params.format = -3;
            params.gravity = Gravity.LEFT | Gravity.TOP;

            mWindowManager.addView(mGuideContainer, params);
            mGuideContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    int step = (Integer) v.getTag();
                    // With six images, taps on steps 0 to 4 advance the picture, and the tap on
                    // step 5 gives step 6, which ends the guide.
                    step++;
                    if (step < mFocus2AreaGuide.length) {
                        mGuideIv.setImageResource(mFocus2AreaGuide[step]);
                        mGuideContainer.setTag(step);
                    } else {
                        if (null != mGuideContainer) {
                            mWindowManager.removeView(mGuideContainer);
                            mGuideContainer = null;
                        }
                        if (!mIsMagnified && mIsLiveviewStreaming && !mIsMF) {
                            checkCAF();
                        }
                    }
                }
            });
        } else {
            checkCAF();
        }

    }

    /**
     * The pan and tilt group exists only in some layouts, so a null container makes this do
     * nothing.
     */
    private void enablePanTileButtonGroup(boolean enable) {
        if (null != mPanTileBtnContainer) {
            mPanTileBtnUp.setEnabled(enable);
            mPanTileBtnDown.setEnabled(enable);
            mPanTileBtnLeft.setEnabled(enable);
            mPanTileBtnRight.setEnabled(enable);
        }
    }

    /**
     * Capture modes get a rounded info background and record modes a transparent one; other modes
     * keep the previous background.
     */
    private void updateInfoBackground() {
        if (null != mInfoGroupBackground) {
            if (CameraHelper.isCaptureMode(mStatusCameraMode)) {
                mInfoGroupBackground.setBackgroundResource(R.drawable.ctrl_info_background_with_radius);
            } else if (CameraHelper.isRecordMode(mStatusCameraMode)) {
                mInfoGroupBackground.setBackgroundResource(android.R.color.transparent);
            }
        }
    }

    /**
     * Sets visibility from state: the card icon shows only without storage, and the grid is shown
     * after a short delay only while a non-playback stream is live with grid display on. Zoom
     * buttons show only in landscape with zoom support; snapshot shows in record and playback
     * modes; capture and other modes hide the two-point panel.
     */
    private void updateVisibility() {
        if (mStatusCameraHasStorage) {
            mImgCard.setVisibility(View.INVISIBLE);
        } else {
            mImgCard.setVisibility(View.VISIBLE);
        }
        if (mIsMF) {
            hideMfBtnContainer(true);
        }
        if (mIsLiveviewStreaming && !CameraHelper.isPlaybackMode(mStatusCameraMode) && mShowGridDisplay) {
            // Removing before posting keeps a single pending grid draw even when this runs many
            // times in a row.
            mHandler.removeCallbacks(mShowGridRunnable);
            mHandler.postDelayed(mShowGridRunnable, DELAY_SHOW_GRID_LONG_TIME);
        } else {
            mHandler.removeCallbacks(mShowGridRunnable);
            mAfRectFrame.showGrid(false);
        }

        if (mIsSupportZoom) {
            if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mZoomBtnContainer.setVisibility(View.VISIBLE);
            } else if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                mZoomBtnContainer.setVisibility(View.INVISIBLE);

            }
        } else {
            mZoomBtnContainer.setVisibility(View.INVISIBLE);
        }

        if (CameraHelper.isRecordMode(mStatusCameraMode)) {
            mBtnSnapShot.setVisibility(View.VISIBLE);
            mTvPlaybackInfo.setVisibility(View.INVISIBLE);
        } else if (CameraHelper.isCaptureMode(mStatusCameraMode)) {
            mBtnSnapShot.setVisibility(View.INVISIBLE);
            mTvPlaybackInfo.setVisibility(View.INVISIBLE);
            hideFocus2Container(true);
            if (mStatusCameraMode == CameraHelper.kCameraModeCaptureTimelapsing) {
                mTvTimeLapseHave.setVisibility(View.VISIBLE);
            } else {
                mTvTimeLapseHave.setVisibility(View.GONE);
            }
        } else if (CameraHelper.isPlaybackMode(mStatusCameraMode)) {
            hideFocus2Container(true);
            mBtnSnapShot.setVisibility(View.VISIBLE);
            if (mIsNetworking) {
                mTvPlaybackInfo.setVisibility(View.INVISIBLE);
            } else {
                mTvPlaybackInfo.setVisibility(View.VISIBLE);
            }
            // Playback has no shooting info, so the info labels and all panels are hidden.
            updateUiInfoTextviewVisibility(false);
            hideMfBtnContainer(true);
            hidePopMenuContainer(true);
        } else {
            mBtnSnapShot.setVisibility(View.INVISIBLE);
            mTvPlaybackInfo.setVisibility(View.INVISIBLE);

            hideMfBtnContainer(true);
            hideFocus2Container(true);
            hidePopMenuContainer(true);
        }
    }

    /**
     * Switches to video. If time-lapse recording is supported and active, record_mode is first set
     * to "Normal", then the camera is put in record mode; otherwise only the mode switch is sent.
     * Any failure shows a toast, puts the picker back on the previous label and unlocks the UI. A
     * running magnification is exited in parallel.
     */
    private void toRecMode(final String beforeMode) {
        stopLiveView();
        prepareNetworking(R.string.ctrl_switch_to_rec_mode);
        if (mIsMagnified) {
            mIsRequestingMagnified = true;
            mCameraController.exitMagnify(new CameraRequestListener() {
                @Override
                public void OnRequestFinish(int errorCode, int status, Object data) {
                    if (errorCode != 0 || status != 200 || data == null) {
                        ShowErrorToast(errorCode, status, -1);

                    } else {
                        getFocusMethod();
                        mIsMagnified = false;

                        showMFBtn(false);

                    }
                    mIsRequestingMagnified = false;
                }
            });
        }

        refreshUI();

        // mSupportVideoTl guards this because cameras without time-lapse recording may not accept
        // record_mode.
        if (mStatusRecordMode != CameraHelper.kRecordModeNormal && mSupportVideoTl) {
            mCameraController.setConfig("record_mode", "Normal", new CameraRequestListener() {
                @Override
                public void OnRequestFinish(int errorCode, int status, Object data) {
                    if (errorCode != 0 || status != 200 || data == null) {
                        ShowErrorToast(errorCode, status, R.string.ctrl_fail_to_switch_mode);
                        mCustomeScrollView.setMode(beforeMode);
                        mScrollMode = beforeMode;
                        finishNetworking();
                        refreshUI();
                    } else {
                        mStatusRecordMode = CameraHelper.kRecordModeNormal;
                        mCameraController.toRecMode(new CameraRequestListener() {

                            @Override
                            public void OnRequestFinish(int errorCode, int status, Object data) {
                                if (errorCode != 0 || status != 200 || data == null) {
                                    ShowErrorToast(errorCode, status, R.string.ctrl_fail_to_switch_mode);
                                    mCustomeScrollView.setMode(beforeMode);
                                    mScrollMode = beforeMode;
                                    finishNetworking();
                                    refreshUI();
                                } else {
                                    finishSwitchCameraMode(CameraHelper.kCameraModeRecIdle);
                                }
                            }
                        });
                    }
                }
            });
        } else {
            mCameraController.toRecMode(new CameraRequestListener() {

                @Override
                public void OnRequestFinish(int errorCode, int status, Object data) {
                    if (errorCode != 0 || status != 200 || data == null) {
                        ShowErrorToast(errorCode, status, R.string.ctrl_fail_to_switch_mode);
                        mCustomeScrollView.setMode(beforeMode);
                        mScrollMode = beforeMode;
                        finishNetworking();
                        refreshUI();

                    } else {
                        mStatusRecordMode = CameraHelper.kRecordModeNormal;
                        finishSwitchCameraMode(CameraHelper.kCameraModeRecIdle);
                    }
                }
            });
        }
    }

    /**
     * Sets drive_mode to "single"; only when the previous label was not a capture label (single,
     * continuous, still time-lapse, self timer) is the camera also switched to capture mode.
     * Success ends in finishSwitchCameraMode with capture idle; failure rolls the picker back to
     * the previous label.
     */
    private void toSingleMode(final String beforeMode) {
        stopLiveView();
        prepareNetworking(R.string.ctrl_switch_to_single_mode);

        if (mIsMagnified) {
            mIsRequestingMagnified = true;
            mCameraController.exitMagnify(new CameraRequestListener() {
                @Override
                public void OnRequestFinish(int errorCode, int status, Object data) {
                    if (errorCode != 0 || status != 200 || data == null) {
                        ShowErrorToast(errorCode, status, -1);
                    } else {
                        getFocusMethod();
                        mIsMagnified = false;
                        showMFBtn(false);
                    }
                    mIsRequestingMagnified = false;
                }
            });
        }
        refreshUI();
        mCameraController.setConfig("drive_mode", "single", new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int errorCode, int status, Object data) {
                if (errorCode != 0 || status != 200 || data == null) {
                    ShowErrorToast(errorCode, status, R.string.ctrl_fail_to_switch_mode);
                    mCustomeScrollView.setMode(beforeMode);
                    mScrollMode = beforeMode;
                    finishNetworking();
                    refreshUI();
                } else {
                    if (!mCameraModeSigle.equals(beforeMode) && !mCameraModeContinue.equals(beforeMode) && !mCameraModeStillTimelapse.equals(beforeMode)
                            && !mCameraModeSelfTimer.equals(beforeMode)) {
                        mCameraController.toCaptureMode(new CameraRequestListener() {

                            @Override
                            public void OnRequestFinish(int errorCode, int status, Object data) {
                                if (errorCode != 0 || status != 200 || data == null) {
                                    ShowErrorToast(errorCode, status, R.string.ctrl_fail_to_switch_mode);
                                    mCustomeScrollView.setMode(beforeMode);
                                    mScrollMode = beforeMode;
                                    finishNetworking();
                                    refreshUI();
                                } else {
                                    finishSwitchCameraMode(CameraHelper.kCameraModeCaptureIdle);
                                }
                            }
                        });
                    } else {
                        finishSwitchCameraMode(CameraHelper.kCameraModeCaptureIdle);
                    }
                }
            }
        });
        // The af area is read right away, in parallel with the switch.
        getAfArea();
    }

    /**
     * Same sequence as toSingleMode but with drive_mode "continuous", ending in the burst state.
     */
    private void toContinueMode(final String beforeMode) {
        stopLiveView();
        prepareNetworking(R.string.ctrl_switch_to_continue_mode);
        if (mIsMagnified) {
            mIsRequestingMagnified = true;
            mCameraController.exitMagnify(new CameraRequestListener() {
                @Override
                public void OnRequestFinish(int errorCode, int status, Object data) {
                    if (errorCode != 0 || status != 200 || data == null) {
                        ShowErrorToast(errorCode, status, -1);

                    } else {
                        getFocusMethod();
                        mIsMagnified = false;
                    }
                    mIsRequestingMagnified = false;
                }
            });
        }
        refreshUI();

        mCameraController.setConfig("drive_mode", "continuous", new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int errorCode, int status, Object data) {
                if (errorCode != 0 || status != 200 || data == null) {
                    ShowErrorToast(errorCode, status, R.string.ctrl_fail_to_switch_mode);
                    mCustomeScrollView.setMode(beforeMode);
                    mScrollMode = beforeMode;
                    finishNetworking();
                    refreshUI();
                } else {
                    if (!mCameraModeSigle.equals(beforeMode) && !mCameraModeContinue.equals(beforeMode) && !mCameraModeStillTimelapse.equals(beforeMode)
                            && !mCameraModeSelfTimer.equals(beforeMode) && !mCameraModeSelfTimer.equals(beforeMode)) {
                        mCameraController.toCaptureMode(new CameraRequestListener() {

                            @Override
                            public void OnRequestFinish(int errorCode, int status, Object data) {
                                if (errorCode != 0 || status != 200 || data == null) {
                                    ShowErrorToast(errorCode, status, R.string.ctrl_fail_to_switch_mode);
                                    mCustomeScrollView.setMode(beforeMode);
                                    mScrollMode = beforeMode;
                                    finishNetworking();
                                    refreshUI();
                                } else {
                                    finishSwitchCameraMode(CameraConfig.kCameraModeCaptureBurst);
                                }
                            }
                        });
                    } else {
                        finishSwitchCameraMode(CameraConfig.kCameraModeCaptureBurst);
                    }
                }
            }
        });
        getAfArea();
    }

    /**
     * Same sequence as toSingleMode but with drive_mode "time_lapse", ending in the time-lapse
     * idle state.
     */
    private void toStillTimeLapseMode(final String beforeMode) {
        stopLiveView();
        prepareNetworking(R.string.ctrl_switch_to_still_time_lapse_mode);
        if (mIsMagnified) {
            mIsRequestingMagnified = true;
            mCameraController.exitMagnify(new CameraRequestListener() {
                @Override
                public void OnRequestFinish(int errorCode, int status, Object data) {
                    if (errorCode != 0 || status != 200 || data == null) {
                        ShowErrorToast(errorCode, status, -1);
                    } else {
                        getFocusMethod();
                        mIsMagnified = false;
                        showMFBtn(false);
                    }
                    mIsRequestingMagnified = false;
                }
            });
        }
        refreshUI();
        mCameraController.setConfig("drive_mode", "time_lapse", new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int errorCode, int status, Object data) {
                if (errorCode != 0 || status != 200 || data == null) {
                    ShowErrorToast(errorCode, status, R.string.ctrl_fail_to_switch_mode);
                    mCustomeScrollView.setMode(beforeMode);
                    mScrollMode = beforeMode;
                    finishNetworking();
                    refreshUI();
                } else {
                    if (!mCameraModeSigle.equals(beforeMode) && !mCameraModeContinue.equals(beforeMode) && !mCameraModeStillTimelapse.equals(beforeMode)
                            && !mCameraModeSelfTimer.equals(beforeMode)) {
                        mCameraController.toCaptureMode(new CameraRequestListener() {

                            @Override
                            public void OnRequestFinish(int errorCode, int status, Object data) {
                                if (errorCode != 0 || status != 200 || data == null) {
                                    ShowErrorToast(errorCode, status, R.string.ctrl_fail_to_switch_mode);
                                    mCustomeScrollView.setMode(beforeMode);
                                    mScrollMode = beforeMode;
                                    finishNetworking();
                                    refreshUI();
                                } else {
                                    finishSwitchCameraMode(CameraHelper.kCameraModeCaptureTimelapseIdle);
                                }
                            }
                        });
                    } else {
                        finishSwitchCameraMode(CameraHelper.kCameraModeCaptureTimelapseIdle);
                    }
                }
            }
        });
        getAfArea();
    }

    /**
     * Same sequence with drive_mode "self_timer", ending in the self-timer state; here only
     * single, continuous and still time-lapse count as capture labels that skip the mode switch.
     */
    private void toSelfTimerMode(final String beforeMode) {
        stopLiveView();
        prepareNetworking(R.string.ctrl_switch_to_self_timer_mode);
        if (mIsMagnified) {
            mIsRequestingMagnified = true;
            mCameraController.exitMagnify(new CameraRequestListener() {
                @Override
                public void OnRequestFinish(int errorCode, int status, Object data) {
                    if (errorCode != 0 || status != 200 || data == null) {
                        ShowErrorToast(errorCode, status, -1);
                    } else {
                        getFocusMethod();
                        mIsMagnified = false;
                        showMFBtn(false);
                    }
                    mIsRequestingMagnified = false;
                }
            });
        }
        refreshUI();
        mCameraController.setConfig("drive_mode", "self_timer", new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int errorCode, int status, Object data) {
                if (errorCode != 0 || status != 200 || data == null) {
                    ShowErrorToast(errorCode, status, R.string.ctrl_fail_to_switch_mode);
                    mCustomeScrollView.setMode(beforeMode);
                    mScrollMode = beforeMode;
                    finishNetworking();
                    refreshUI();
                } else {
                    if (!mCameraModeSigle.equals(beforeMode) && !mCameraModeContinue.equals(beforeMode) && !mCameraModeStillTimelapse.equals(beforeMode)) {
                        mCameraController.toCaptureMode(new CameraRequestListener() {

                            @Override
                            public void OnRequestFinish(int errorCode, int status, Object data) {
                                if (errorCode != 0 || status != 200 || data == null) {
                                    ShowErrorToast(errorCode, status, R.string.ctrl_fail_to_switch_mode);
                                    mCustomeScrollView.setMode(beforeMode);
                                    mScrollMode = beforeMode;
                                    finishNetworking();
                                    refreshUI();
                                } else {
                                    finishSwitchCameraMode(CameraConfig.kCameraModeCaptureSelfTimer);
                                }
                            }
                        });

                    } else {
                        finishSwitchCameraMode(CameraConfig.kCameraModeCaptureSelfTimer);
                    }
                }
            }
        });
        // Focus method and af area are both reread in parallel with the switch.
        getFocusMethod();
        getAfArea();
    }

    /**
     * Sets record_mode to "Timelapse". Coming from video, the camera is already recording-capable,
     * so the switch ends at once; from any other label the camera is also moved to record mode.
     * Failure rolls the picker back.
     */
    private void toVideoTimelapseMode(final String beforeMode) {
        stopLiveView();
        prepareNetworking(R.string.ctrl_switch_to_video_time_lapse_mode);
        if (mIsMagnified) {
            mIsRequestingMagnified = true;
            mCameraController.exitMagnify(new CameraRequestListener() {
                @Override
                public void OnRequestFinish(int errorCode, int status, Object data) {
                    if (errorCode != 0 || status != 200 || data == null) {
                        ShowErrorToast(errorCode, status, -1);

                    } else {
                        getFocusMethod();
                        mIsMagnified = false;
                        showMFBtn(false);
                    }
                    mIsRequestingMagnified = false;
                }
            });
        }
        refreshUI();
        mCameraController.setConfig("record_mode", "Timelapse", new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int errorCode, int status, Object data) {
                if (errorCode != 0 || status != 200 || data == null) {
                    ShowErrorToast(errorCode, status, R.string.ctrl_fail_to_switch_mode);
                    mCustomeScrollView.setMode(beforeMode);
                    mScrollMode = beforeMode;
                    finishNetworking();
                    refreshUI();
                } else {
                    mStatusRecordMode = CameraHelper.kRecordModeTimeLapse;
                    if (mCameraModeVideo.equals(beforeMode)) {
                        finishSwitchCameraMode(CameraHelper.kCameraModeRecIdle);
                    } else {
                        mCameraController.toRecMode(new CameraRequestListener() {

                            @Override
                            public void OnRequestFinish(int errorCode, int status, Object data) {
                                if (errorCode != 0 || status != 200 || data == null) {
                                    ShowErrorToast(errorCode, status, R.string.ctrl_fail_to_switch_mode);
                                    mCustomeScrollView.setMode(beforeMode);
                                    mScrollMode = beforeMode;
                                    finishNetworking();
                                    refreshUI();
                                } else {
                                    finishSwitchCameraMode(CameraHelper.kCameraModeRecIdle);
                                }
                            }
                        });
                    }
                }
            }
        });
        getAfArea();
    }

    /**
     * Reads af_mode; when writable it is stored and, for "Selection", the selected tile mask is
     * read and shown on the frame. A failed af_mode read shows the closing error dialog, while a
     * failed af_area read is ignored.
     */
    private void getAfArea() {
        mCameraController.getConfig("af_mode", new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int errorCode, int status, Object data) {
                if (errorCode != 0 || status != 200 || data == null) {
                    AlertErrorDialog(errorCode, status);
                } else {
                    CameraConfig config = (CameraConfig) data;
                    if (config.mKey.equals("af_mode") && !config.mIsReadOnly) {
                        setAfMode(config);
                        refreshUI();
                        if (config.mCurrentValue.equals("Selection")) {
                            mCameraController.getConfig("af_area", new CameraRequestListener() {
                                @Override
                                public void OnRequestFinish(int errorCode, int status, Object data) {
                                    if (errorCode != 0 || status != 200 || data == null) {

                                    } else {
                                        CameraConfig config = (CameraConfig) data;
                                        mAfRectFrame.setFocusTilesValue(config.mIntValue);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Common ending of every successful mode switch: store the new state, read the mode-specific
     * status (whose callback unlocks the UI), restart the preview and update the button images.
     */
    private void finishSwitchCameraMode(int mode) {
        mStatusCameraMode = mode;
        syncCameraModeStatus();
        startLiveView();
        updateCtrlBtnBackground();
        updateInfoBackground();
    }

    /**
     * The one button has three meanings: in capture modes it captures, which also starts or stops
     * time-lapse and self timer; while recording it stops; in any other mode it starts recording.
     */
    private void startModeAction() {
        if (CameraHelper.isCaptureMode(mStatusCameraMode)) {
            startCapture();
        } else if (mStatusCameraMode == CameraHelper.kCameraModeRecording) {
            stopRecord();
        } else {
            startRecord();
        }
    }

    /**
     * The MF buttons are shown only with a live, non-playback stream and auto focus; hiding is
     * unconditional.
     */
    private void showMFBtn(boolean flag) {
        if (flag) {
            if (mIsLiveviewStreaming && !CameraHelper.isPlaybackMode(mStatusCameraMode) && !mIsMF) {
                hideMfBtnContainer(false);
            }
        } else {
            hideMfBtnContainer(true);
        }
    }

    /**
     * Shuts the camera down and leaves when the request fails or the camera answers code 0; any
     * other code keeps the screen open without a message.
     */
    private void shutdownCamera() {
        if (!mActivityPause) {
            if (null != mCameraController) {
                mCameraController.shutdown(new CameraRequestListener() {
                    @Override
                    public void OnRequestFinish(int errorCode, int status, Object data) {
                        if (errorCode != 0 || status != 200 || data == null) {

                            finishCameraShutdown();
                        } else {
                            int code = (Integer) data;
                            if (code == 0) {
                                finishCameraShutdown();
                            }
                        }
                    }
                });
            }
        }

    }

    /**
     * Closes the session, drops the Wi-Fi connection and finishes, since the camera will no longer
     * answer.
     */
    private void finishCameraShutdown() {

        mCameraController.closeSession(null);
        if (mWifiManager != null) {
            mWifiManager.disconnect();
        }

        finish();

    }

    /**
     * Captures according to the current state and moves it to the next one: capture idle stays
     * idle, time-lapse idle starts time-lapsing and time-lapsing goes back to idle, and self timer
     * starts counting and counting goes back. The stream stays on for self timer and time-lapse
     * idle and is stopped otherwise. A result code of -3 shows the file-number-max message and
     * keeps the state.
     */
    private void startCapture() {
        prepareNetworking(R.string.ctrl_capture);
        if (mStatusCameraMode != CameraConfig.kCameraModeCaptureSelfTimer && mStatusCameraMode != CameraHelper.kCameraModeCaptureTimelapseIdle) {
            stopLiveView();
        }
        int newMode = CameraHelper.kCameraModeCaptureIdle;
        if (mIsMagnified) {
            mIsRequestingMagnified = true;
            mCameraController.exitMagnify(new CameraRequestListener() {
                @Override
                public void OnRequestFinish(int errorCode, int status, Object data) {
                    if (errorCode != 0 || status != 200 || data == null) {
                        ShowErrorToast(errorCode, status, -1);
                    } else {
                        mIsMagnified = false;
                        getFocusMethod();
                        showMFBtn(false);
                    }
                    mIsRequestingMagnified = false;
                }
            });
        }

        refreshUI();

        // The capture request is given 35000, the longest value passed to any request here.
        int timeout = 35000;

        if (mStatusCameraMode == CameraHelper.kCameraModeCaptureIdle) {
            newMode = CameraHelper.kCameraModeCaptureIdle;
            AntAgent.onEvent(this, "ctrl_capture");
        } else if (mStatusCameraMode == CameraHelper.kCameraModeCaptureTimelapseIdle) {
            newMode = CameraHelper.kCameraModeCaptureTimelapsing;
            AntAgent.onEvent(this, "ctrl_timelapse");
        } else if (mStatusCameraMode == CameraHelper.kCameraModeCaptureTimelapsing) {
            newMode = CameraHelper.kCameraModeCaptureTimelapseIdle;
        } else if (mStatusCameraMode == CameraConfig.kCameraModeCaptureSelfTimer) {
            newMode = CameraConfig.kCameraModeCaptureSelfTimering;
        } else if (mStatusCameraMode == CameraConfig.kCameraModeCaptureSelfTimering) {
            newMode = CameraConfig.kCameraModeCaptureSelfTimer;
        }

        final int fNewMode = newMode;

        // The photo counter starts from 0 for each capture action; asyncNewFileCreated counts up
        // while a time-lapse runs.
        mStatusTimelapseHave = 0;
        mCameraController.capture(timeout, new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int errorCode, int status, Object data) {
                if (errorCode != 0 || status != 200 || data == null) {
                    ShowErrorToast(errorCode, status, R.string.ctrl_fail_to_capture);
                } else {
                    int code = (int) (Integer) data;
                    if (code == -3) {
                        ShowErrorToast(errorCode, status, R.string.ctrl_fail_to_action_file_number_max);
                    } else {
                        // State only advances on success; either way the UI is unlocked and the
                        // preview restarted below.
                        mStatusCameraMode = fNewMode;
                        updateCtrlBtnBackground();
                    }
                }
                finishNetworking();
                startLiveView();
                mStatusCaptureTiming = null;
                refreshUI();
            }
        });
    }

    /**
     * Called on touch down in burst mode: marks the burst, locks the UI with a start message,
     * swaps to the burst button image and stops the preview before starting capture. The UI stays
     * locked until stopBurstCapture's callback, since this callback never unlocks it.
     */
    private void startBurstCapture() {
        mStartBurstCapturing = true;
        prepareNetworking(R.string.ctrl_burst_capture_start);
        updateCtrlBtnBackground();

        stopLiveView();
        if (mIsMagnified) {
            mIsRequestingMagnified = true;
            mCameraController.exitMagnify(new CameraRequestListener() {
                @Override
                public void OnRequestFinish(int errorCode, int status, Object data) {
                    if (errorCode != 0 || status != 200 || data == null) {
                        ShowErrorToast(errorCode, status, -1);
                    } else {
                        getFocusMethod();
                        mIsMagnified = false;
                        showMFBtn(false);
                    }
                    mIsRequestingMagnified = false;
                }
            });
        }
        refreshUI();
        mCameraController.capture(new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int errorCode, int status, Object data) {

                Log.d(TAG, "Burst Start ErrorCode>>" + errorCode + "    StatusCode>>" + status);
                if (errorCode != 0 || status != 200 || data == null) {
                    ShowErrorToast(errorCode, status, R.string.ctrl_fail_to_capture);
                } else {
                    int code = (int) (Integer) data;
                    if (code == -3) {
                        ShowErrorToast(errorCode, status, R.string.ctrl_fail_to_action_file_number_max);
                    }
                }

            }
        });
    }

    /**
     * Called on touch up (or on rotation during a burst): shows a saving message and stops the
     * burst; the callback unlocks the UI and restarts the preview whatever the result.
     */
    private void stopBurstCapture() {
        mStartBurstCapturing = false;
        prepareNetworking(R.string.ctrl_burst_capture_save);
        updateCtrlBtnBackground();
        refreshUI();
        mCameraController.stopBurstCapture(new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int errorCode, int status, Object data) {
                Log.d(TAG, "Burst Stop ErrorCode>>" + errorCode + "  StatusCode>>" + status);
                if (errorCode != 0 || status != 200 || data == null) {
                    ShowErrorToast(errorCode, status, R.string.ctrl_fail_to_capture);
                }
                mStatusCaptureTiming = null;
                finishNetworking();
                startLiveView();
                refreshUI();
            }
        });
    }

    /**
     * Starts recording with a 10000 request value. The returned code chooses the outcome: -3 shows
     * the file-number-max message, -7 the temperature dialog, -4 card full, and anything else
     * moves to recording. A time-lapse recording stops the preview.
     */
    private void startRecord() {

        prepareNetworking(R.string.ctrl_start_record);
        if (mIsMagnified) {
            mIsRequestingMagnified = true;
            mCameraController.exitMagnify(new CameraRequestListener() {
                @Override
                public void OnRequestFinish(int errorCode, int status, Object data) {
                    if (errorCode != 0 || status != 200 || data == null) {
                        ShowErrorToast(errorCode, status, -1);
                    } else {
                        getFocusMethod();
                        mIsMagnified = false;
                        showMFBtn(false);
                    }
                    mIsRequestingMagnified = false;
                }
            });
        }
        refreshUI();

        AntAgent.onEvent(this, "ctrl_recording");

        mCameraController.startRecord(10000, new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int errorCode, int status, Object data) {
                if (errorCode != 0 || status != 200 || data == null) {
                    ShowErrorToast(errorCode, status, R.string.ctrl_fail_to_start_recording);
                } else {
                    if ((int) (Integer) data == -3) {
                        ShowErrorToast(errorCode, status, R.string.ctrl_fail_to_action_file_number_max);
                    } else if ((int) (Integer) data == -7) {
                        AlertErrorDialog(R.string.ctrl_stop_record_by_tempareture);
                    } else if ((int) (Integer) data == -4) {
                        ShowErrorToast(errorCode, status, R.string.ctrl_fail_to_action_card_full);
                    } else {
                        mStatusCameraMode = CameraHelper.kCameraModeRecording;
                        updateCtrlBtnBackground();
                        if (mStatusRecordMode == CameraHelper.kRecordModeTimeLapse) {
                            stopLiveView();
                        }

                    }
                }
                finishNetworking();
                refreshUI();
            }
        });
    }

    /**
     * Stops recording; on success the state goes back to idle and the timer text is reset. The
     * full-card flag is cleared and the preview restarted whatever the result.
     */
    private void stopRecord() {
        prepareNetworking(R.string.ctrl_stop_record);
        refreshUI();

        mCameraController.stopRecord(10000, new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int errorCode, int status, Object data) {
                if (errorCode != 0 || status != 200 || data == null) {
                    ShowErrorToast(errorCode, status, R.string.ctrl_fail_to_stop_recording);
                } else {
                    mStatusCameraMode = CameraHelper.kCameraModeRecIdle;
                    mStatusRecordTiming = CameraHelper.formatRecordingTiming(null);
                    updateCtrlBtnBackground();
                }
                mFullCardRecording = false;
                startLiveView();
                finishNetworking();
                refreshUI();
            }
        });
    }

    /**
     * From Ice Cream Sandwich on, the system bars are dimmed, and without a hardware menu key the
     * control group's padding is removed; on Honeycomb the navigation is hidden instead.
     */
    private void hideSystemNavigation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {// 高版本隐藏虚拟按键
            mRootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

            if (ViewConfiguration.get(this).hasPermanentMenuKey()) {
                Log.d(TAG, "hasPermanentMenuKey");
            } else {
                if (null != mCtrlGroupContainer) {
                    mCtrlGroupContainer.setPadding(0, 0, 0, 0);
                }
                Log.d(TAG, "not hasPermanentMenuKey");
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mRootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    private void startSettingActivity() {
        Intent action = new Intent(ControlActivity.this, CameraSettingActivity.class);
        AppActiveUtils.startActivity(ControlActivity.this, action);
    }

    /**
     * Tells the gallery whether to open in still mode, true when the camera is in a capture mode.
     */
    private void startGalleryActivity() {
        Intent action = new Intent(ControlActivity.this, GalleryActivity.class);
        boolean stillMode = CameraHelper.isCaptureMode(mStatusCameraMode) ? true : false;
        action.putExtra("intent.key.z.camera.mode.still.boolean", stillMode);
        AppActiveUtils.startActivity(ControlActivity.this, action);
    }

    /**
     * Shows the progress container while a request is pending, with text only when a message
     * resource above 0 is set.
     */
    private void refreshNetworkProgressIndicator() {
        if (mProgressInfoMsgResId > 0) {
            mProgressInfo.setText(mProgressInfoMsgResId);
        } else {
            mProgressInfo.setText(null);
        }

        if (mIsNetworking) {
            mProgressContainer.setVisibility(View.VISIBLE);
        } else {
            mProgressContainer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void asyncRecordStarted() {
        mStatusCameraMode = CameraHelper.kCameraModeRecording;
        if (mStatusRecordMode == CameraHelper.kRecordModeTimeLapse) {
            stopLiveView();
        }
        updateCtrlBtnBackground();
        refreshUI();
    }

    @Override
    public void asyncRecordStoped(int errorCode) {
        mStatusCameraMode = CameraHelper.kCameraModeRecIdle;
        mStatusRecordTiming = CameraHelper.formatRecordingTiming(null);
        updateCtrlBtnBackground();
        mFullCardRecording = false;
        refreshUI();
        startLiveView();
        if (errorCode == CameraConfig.EVENT_CODE_STOP_RECORD_BY_TEMPERATURE) {
            AlertErrorDialog(R.string.ctrl_stop_record_by_tempareture);
        }
    }

    @Override
    public void asyncModeChanged(int mode) {
        Log.d(TAG, "asyncModeChanged:" + mode + " " + CameraHelper.toCameraModeName(mode));
        stopLiveView();

        if (null != mSettingPopupWindow) {
            mSettingPopupWindow.dismiss();
        }

        if (!(mIsContinueToTimelapse && mode == CameraHelper.kCameraModeUnknown)) {
            ensureCameraConnected();
        } else {
            mAfRectFrame.forceDismissFrame();
        }
    }

    /**
     * Clears the streaming flag before stopping so handlers that check it see the stream as down;
     * the focus frame and faces are cleared too.
     */
    private void stopLiveView() {
        mIsLiveviewStreaming = false;
        if (null != mVideoView) {
            mVideoView.stopLiveView();
        }
        mAfRectFrame.forceDismissFrame();
        disableFaceDetect();
    }

    /**
     * Does nothing while paused. An already live stream only rechecks face detection; otherwise
     * the stream is marked live and started.
     */
    private void startLiveView() {
        if (!mActivityPause) {
            if (mIsLiveviewStreaming) {
                checkNeedFaceDetect();
            } else {
                if (null != mVideoView) {
                    mIsLiveviewStreaming = true;
                    mVideoView.startLiveView();
                }
                checkNeedFaceDetect();

            }
        }
    }

    @Override
    public void asyncConfigChanged(int key, int intValue) {
        mAfRectFrame.forceDismissFrame();
        if (key == 0 || key == 1) {
            syncCameraModeStatus();
        } else if (key == CameraConfig.CAMERA_CONFIG_AF_AREA) {
            mCameraController.getConfig("af_area", new CameraRequestListener() {
                @Override
                public void OnRequestFinish(int errorCode, int status, Object data) {
                    if (errorCode != 0 || status != 200 || data == null) {

                    } else {
                        CameraConfig config = (CameraConfig) data;
                        // Right after a mode switch the tile mask is stored without the tap
                        // animation; otherwise it is shown only while the stream is live.
                        if (mModeChanged) {
                            mAfRectFrame.setFocusTilesValue(config.mIntValue);
                        } else if (mIsLiveviewStreaming) {
                            mAfRectFrame.setFocusTiles(config.mIntValue);
                        }
                        mModeChanged = false;
                    }
                }
            });
        } else if (key == CameraConfig.CAMERA_CONFIG_AF_MODE) {
            mCameraController.getConfig("af_mode", new CameraRequestListener() {
                @Override
                public void OnRequestFinish(int errorCode, int status, Object data) {
                    if (errorCode != 0 || status != 200 || data == null) {
                        AlertErrorDialog(errorCode, status);
                    } else {
                        CameraConfig config = (CameraConfig) data;
                        if (config.mKey.equals("af_mode")) {
                            setAfMode(config);
                            refreshUI();
                        }
                    }
                }
            });
        } else if (key == CameraConfig.CAMERA_CONFIG_FOCUS_METHOD) {
            getFocusMethod();
        } else if (key == CameraConfig.CAMERA_CONFIG_ROTATION) {
            mCameraController.getConfig("rotation", new CameraRequestListener() {
                @Override
                public void OnRequestFinish(int errorCode, int status, Object data) {
                    if (errorCode == 0 && status == 200 && null != data) {
                        CameraConfig config = (CameraConfig) data;
                        mIsRotated = config.mCurrentValue.equals("Upside Down");
                        if (null != mAfRectFrame) {
                            mAfRectFrame.setRotation(mIsRotated);
                        }
                    }
                }
            });
        } else if (key == CameraConfig.CAMERA_CONFIG_WB) {
            mCameraController.getConfig("wb", new CameraRequestListener() {
                @Override
                public void OnRequestFinish(int errorCode, int status, Object data) {
                    if (errorCode != 0 || status != 200 || data == null) {
                        mIsManualWb = false;
                    } else {
                        CameraConfig config = (CameraConfig) data;
                        mIsManualWb = config.mCurrentValue.equals("Manual");
                    }
                    refreshUI();
                }
            });
        } else if (key == CameraConfig.CAMERA_CONFIG_CAMERA_ROT) {
            Log.i(TAG, "asyncConfigChanged camera_rot:" + intValue * 90 + "°");
        }

    }

    /**
     * Rereads the focus method and refreshes the UI; a failed read shows the closing error dialog.
     */
    private void getFocusMethod() {
        mCameraController.getConfig("focus", new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int errorCode, int status, Object data) {
                if (errorCode != 0 || status != 200 || data == null) {
                    AlertErrorDialog(errorCode, status);
                } else {
                    CameraConfig config = (CameraConfig) data;
                    if (config.mKey.equals("focus")) {
                        updateFocusMethod(config);
                        refreshUI();
                    }
                }
            }
        });
    }

    /**
     * Reads still remaining as text; "0" marks the card full for photos and clears the capture
     * timing.
     */
    private void getStillRemaining() {

        mCameraController.getStillRemaining(new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int errorCode, int status, Object data) {
                if (errorCode != 0 || status != 200 || data == null) {
                    AlertErrorDialog(errorCode, status);
                } else {
                    mStatusCaptureRemain = (String) data;
                    if ("0".equals((String) data)) {
                        mStatusCaptureCardFull = true;
                    } else {
                        mStatusCaptureCardFull = false;
                    }
                    mStatusCaptureTiming = null;
                    refreshUI();
                }
            }
        });

    }

    @Override
    public void asyncCardMounted() {
        mStatusCameraHasStorage = true;
        refreshUI();
    }

    @Override
    public void asyncCardEjected() {
        mStatusCameraHasStorage = false;
        refreshUI();
    }

    @Override
    public void asyncEnterMagnify() {
        mIsMagnified = true;
        mAfRectFrame.forceDismissFrame();
        showMFBtn(true);

    }

    @Override
    public void asyncExitMagnify() {
        mIsMagnified = false;
        showMFBtn(false);
    }

    @Override
    public void asyncUpdateBatteryLevel(int level) {
        mBattery = level;
        updateBatteryBackground();
        refreshUI();
    }

    @Override
    public void asyncUpdateRecordDuration(int recordDuration) {
        mStatusRecordTiming = CameraHelper.formatRecordingTiming(recordDuration);
        refreshUI();
    }

    @Override
    public void asyncUpdateRecordRemaining(int recordRemaining) {
        mStatusRecordRemain = CameraHelper.formatRecordingRemain(recordRemaining);
        if (recordRemaining == 0) {
            if (mStatusCameraMode == CameraHelper.kCameraModeRecording) {
                mFullCardRecording = true;
            }

            mStatusRecordCardFull = true;
            getStillRemaining();
        } else {
            mFullCardRecording = false;
            mStatusRecordCardFull = false;
        }
        refreshUI();
    }

    @Override
    public void asyncUpdateStillRemaining(int remaining) {
        mStatusCaptureRemain = String.valueOf(remaining);
        if (remaining == 0) {
            mStatusCaptureCardFull = true;
        } else {
            mStatusCaptureCardFull = false;
        }

        if (mStatusCameraMode == CameraHelper.kCameraModeCaptureTimelapsing && mStatusCameraMode != CameraHelper.kCameraModeRecording) {
        }
        refreshUI();
    }

    @Override
    public void asyncPrefChanged(int key) {
        if (key == CameraConfig.PREF_CHANGED_TYPE_GRID_DISPLAY_ON) {
            getGridDisplayStatus();
        }
    }

    @Override
    public void asyncUpdatePlaybackDuration(int playbackDuration) {
    }

    @Override
    public void localEventMonitorStoped() {
        Log.d(TAG, "localEventMonitorStoped!");
        mEventMonitorStarted = false;
    }

    @Override
    public void localSessionXXXXX() {
    }

    /**
     * Shows the popup only while the activity is not paused; otherwise the call is dropped.
     */
    private void safeShowPopupWindowAtLocation(PopupWindow panel, View parent, int gravity, int x, int y) {
        if (!mActivityPause) {
            panel.showAtLocation(parent, gravity, x, y);
        }
    }

    /**
     * Builds a fresh slider popup sized from the video view: width is 70% in landscape or 85% in
     * portrait, height uses the orientation's fraction resource. It is focusable, so it takes
     * touches and back presses, and has a transparent background.
     */
    private PopupWindow getSliderPopupWindow() {
        if (mSettingPopupWindow != null)
            mSettingPopupWindow.dismiss();

        mSettingPopupWindow = new PopupWindow(this);
        float heightRatio;

        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            heightRatio = getResources().getFraction(R.fraction.popup_slider_window_heigth_ratio_landscape, 1, 1);
            mSettingPopupWindow.setWidth((int) (mVideoView.getWidth() * POPUP_WINDOW_WIDTH_RATIO_LANDSCAPE));
            mSettingPopupWindow.setHeight((int) (mVideoView.getHeight() * heightRatio));
        } else {
            heightRatio = getResources().getFraction(R.fraction.popup_slider_window_heigth_ratio, 1, 1);
            mSettingPopupWindow.setWidth((int) (mVideoView.getWidth() * POPUP_WINDOW_WIDTH_RATIO));
            mSettingPopupWindow.setHeight((int) (mVideoView.getHeight() * heightRatio));
        }

        mSettingPopupWindow.setFocusable(true);
        mSettingPopupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        return mSettingPopupWindow;
    }

    /**
     * Same as the slider popup but using the option window height fractions.
     */
    private PopupWindow getOptionPopupWindow() {
        if (mSettingPopupWindow != null)
            mSettingPopupWindow.dismiss();

        mSettingPopupWindow = new PopupWindow(this);
        float heightRatio;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            heightRatio = getResources().getFraction(R.fraction.popup_option_window_heigth_ratio_landscape, 1, 1);
            mSettingPopupWindow.setWidth((int) (mVideoView.getWidth() * POPUP_WINDOW_WIDTH_RATIO_LANDSCAPE));
            mSettingPopupWindow.setHeight((int) (mVideoView.getHeight() * heightRatio));
        } else {
            mSettingPopupWindow.setWidth((int) (mVideoView.getWidth() * POPUP_WINDOW_WIDTH_RATIO));
            heightRatio = getResources().getFraction(R.fraction.popup_option_window_heigth_ratio, 1, 1);
            mSettingPopupWindow.setHeight((int) (mVideoView.getHeight() * heightRatio));
        }

        mSettingPopupWindow.setFocusable(true);
        mSettingPopupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        return mSettingPopupWindow;
    }

    /**
     * Shows a popup for the selected config, or for the one waiting in mMainStatus, unless a
     * slider is already open. Brightness, tint, contrast, LCD backlight and saturation get a
     * slider; EV and any other key get an option grid; iris and manual white balance get the grid
     * only when they list at least one choice.
     */
    private void checkAndShowConfigUpdateWindow() {
        if (!mCurrentValueShowing) {
            if (null == mCurrentConfig) {
                mCurrentConfig = mMainStatus.getmConfigToBeShow();
            }
            if (null != mCurrentConfig) {
                if (mCurrentConfig.mKey.equalsIgnoreCase("brightness")) {
                    showConfigSliderWindow();
                } else if (mCurrentConfig.mKey.equalsIgnoreCase("tint")) {
                    showConfigSliderWindow();
                } else if (mCurrentConfig.mKey.equalsIgnoreCase("contrast")) {
                    showConfigSliderWindow();
                } else if (mCurrentConfig.mKey.equalsIgnoreCase("lcd_backlight")) {
                    showConfigSliderWindow();
                } else if (mCurrentConfig.mKey.equalsIgnoreCase("saturation")) {
                    showConfigSliderWindow();
                } else if (mCurrentConfig.mKey.equalsIgnoreCase("ev")) {
                    showConfigOptionWindow();
                } else if (mCurrentConfig.mKey.equalsIgnoreCase("iris")) {
                    if (mCurrentConfig.mChoices.size() > 0) {
                        showConfigOptionWindow();
                    }
                } else if (mCurrentConfig.mKey.equalsIgnoreCase("mwb")) {
                    if (mCurrentConfig.mChoices.size() > 0) {
                        showConfigOptionWindow();
                    }
                } else {
                    showConfigOptionWindow();
                    Log.e(TAG, "not handle!!!");
                }
            }
        }
    }

    /**
     * Shows the choices of mCurrentConfig as a grid, selects the current value and scrolls to it.
     * Picking a different item sends it to the camera and closes the popup; picking the selected
     * one does nothing.
     */
    private void showConfigOptionWindow() {
        // Show up popup window

        final PopupWindow popupWindow = getOptionPopupWindow();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                hidePopMenuContainer(false);
            }
        });

        RelativeLayout contentView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.config_popup_option_window, null);
        popupWindow.setContentView(contentView);

        if (null != mCurrentConfig) {
            final OptionConfigAdapter adapter = new OptionConfigAdapter(this, mCurrentConfig);
            final GridView contentGridView = (GridView) contentView.findViewById(R.id.confGridGrid);
            TextView tv = (TextView) contentView.findViewById(R.id.configTitle);
            tv.setText(formatLocaleStringForConfigKey(mCurrentConfig.mKey));
            contentGridView.setVerticalScrollBarEnabled(false);

            // indexOf gives -1 when the current value is not among the choices, so nothing is
            // selected.
            int curPos = mCurrentConfig.mChoices.indexOf(mCurrentConfig.mCurrentValue);
            adapter.setSelection(curPos);
            contentGridView.setAdapter(adapter);
            contentGridView.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {

                    if (adapter.getSelection() != position) {
                        String newValue;
                        // EV items are turned into the camera's value by index through
                        // CameraConfig.getActualEvByIndex rather than taken from the choice list.
                        if (mCurrentConfig.mKey.equalsIgnoreCase("ev")) {
                            newValue = CameraConfig.getActualEvByIndex(position);
                        } else {
                            newValue = mCurrentConfig.mChoices.get(position);
                        }
                        final String fKey = mCurrentConfig.mKey;
                        final String fNewValue = newValue;
                        mCameraController.setConfig(mCurrentConfig.mKey, fNewValue, new CameraRequestListener() {

                            @Override
                            public void OnRequestFinish(int errorCode, int status, Object data) {
                                if (errorCode != 0 || status != 200 || data == null) {
                                    ShowErrorToast(errorCode, status, -1);
                                } else {
                                    // An accepted af_mode change is also applied locally so tap
                                    // focus and face detection switch without waiting for an
                                    // event.
                                    if (fKey.equals("af_mode")) {
                                        setAfMode(fNewValue);
                                    }
                                    refreshUI();
                                }
                            }
                        });
                        popupWindow.dismiss();
                    }
                }
            });
            // setOnDismissListener keeps one listener, so this replaces the one set above; closing
            // then clears the slider state, shows the menu again and reapplies the window flags.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                public void onDismiss() {
                    hidePopupSlider();
                    hidePopMenuContainer(false);
                    updateSystemWindowStatus();
                }

            });
            contentGridView.smoothScrollToPosition(curPos);
            safeShowPopupWindowAtLocation(popupWindow, mCenterViewContainer, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Shows a seek bar for the selected numeric config with orientation-specific layout and
     * key-specific end icons. Moving the bar updates the label and the config right away and sends
     * the value after a one-second pause; releasing the bar schedules a dismissal after two
     * seconds, and dismissal sends the final value.
     */
    private void showConfigSliderWindow() {
        // Show up popup window
        final PopupWindow popupWindow = getSliderPopupWindow();

        RelativeLayout contentView;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            contentView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.config_popup_slider_window_land, null);
        } else {
            contentView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.config_popup_slider_window, null);
        }

        popupWindow.setContentView(contentView);
        if (null != mCurrentConfig) {
            mTvCurrentValue.setText(CameraConfig.valueOf(mCurrentConfig, mCurrentConfig.mIntValue));
            mTvCurrentValueSubTitle.setText(formatLocaleStringForConfigKey(mCurrentConfig.mKey));

            ImageView imgMax = (ImageView) contentView.findViewById(R.id.configSeekMaxImg);
            ImageView imgMin = (ImageView) contentView.findViewById(R.id.configSeekMinImg);
            if (mCurrentConfig.mKey.equalsIgnoreCase("brightness")) {
                imgMax.setImageResource(R.drawable.ctrl_slider_brightness_max);
                imgMin.setImageResource(R.drawable.ctrl_slider_brightness_min);
            } else if (mCurrentConfig.mKey.equalsIgnoreCase("contrast")) {
                imgMax.setImageResource(R.drawable.ctrl_slider_contrast_max);
                imgMin.setImageResource(R.drawable.ctrl_slider_contrast_min);
            } else if (mCurrentConfig.mKey.equalsIgnoreCase("saturation")) {
                imgMax.setImageResource(R.drawable.ctrl_slider_saturation_max);
                imgMin.setImageResource(R.drawable.ctrl_slider_saturation_min);
            } else if (mCurrentConfig.mKey.equalsIgnoreCase("tint")) {
                imgMin.setImageResource(R.drawable.ctrl_slider_tint_min);
                imgMax.setImageResource(R.drawable.ctrl_slider_tint_max);
            } else if (mCurrentConfig.mKey.equalsIgnoreCase("lcd_backlight")) {
                imgMax.setImageResource(R.drawable.ctrl_slider_tint_backlight_max);
                imgMin.setImageResource(R.drawable.ctrl_slider_tint_backlight_min);
            } else {
                Log.e(TAG, "not handle!!!");
            }

            SeekBar bar = (SeekBar) contentView.findViewById(R.id.configSeekBar);
            // Bar range: tint spans max minus min, LCD backlight spans (max minus min) divided by
            // step, and other keys use 0..100. For example, a backlight range of 1..10 with step 1
            // gives a maximum of 9.
            if (mCurrentConfig.mKey.equalsIgnoreCase("tint")) {
                bar.setMax(mCurrentConfig.mMax - mCurrentConfig.mMin);
            } else if (mCurrentConfig.mKey.equalsIgnoreCase("lcd_backlight")) {
                bar.setMax((mCurrentConfig.mMax - mCurrentConfig.mMin) / mCurrentConfig.mStep);
            } else {
                bar.setMax(100);
            }
            bar.setProgress(CameraConfig.intValueOf(mCurrentConfig, mCurrentConfig.mIntValue));
            bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    mRootView.postDelayed(mHideConfigSliderRunnable, POPUP_WINDOW_DEFAULT_HIDE_TIMEOUT);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    mRootView.removeCallbacks(mHideConfigSliderRunnable);
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Label text per key: tint shows progress minus 100, so 150 shows 50;
                    // backlight shows progress plus 1, so 0 shows 1; other keys show progress as
                    // is.
                    if (mCurrentConfig.mKey.equalsIgnoreCase("tint")) {
                        mTvCurrentValue.setText(String.valueOf(progress - 100));
                    } else if (mCurrentConfig.mKey.equalsIgnoreCase("lcd_backlight")) {
                        mTvCurrentValue.setText(String.valueOf(progress + 1));
                    } else {
                        mTvCurrentValue.setText(String.valueOf(progress));
                    }
                    mCurrentConfig.mIntValue = CameraConfig.getUiValue(mCurrentConfig, progress);
                    mCurrentConfig.mCurrentValue = String.valueOf(CameraConfig.getUiValue(mCurrentConfig, progress));
                    // Removing before posting means only the last value in a quick drag is sent by
                    // the timed update.
                    mRootView.removeCallbacks(mUpdateConfigSliderRunnable);
                    mRootView.postDelayed(mUpdateConfigSliderRunnable, POPUP_WINDOW_DEFAULT_UPDATE_TIMEOUT);
                }
            });

            // Tapping outside the bar dismisses the popup, which sends the value through the
            // dismiss listener.
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSettingPopupWindow.dismiss();
                }
            });

            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (mCurrentConfig != null) {
                        mCameraController.setConfig(mCurrentConfig.mKey, mCurrentConfig.mCurrentValue, new CameraRequestListener() {

                            @Override
                            public void OnRequestFinish(int errorCode, int status, Object data) {
                                if (errorCode != 0 || status != 200 || data == null) {
                                    ShowErrorToast(errorCode, status, -1);
                                }
                            }
                        });
                    }
                    hidePopupSlider();
                    updateSystemWindowStatus();
                }
            });

            // The current-value label is shown before the popup appears.
            showPopupSlider();
            safeShowPopupWindowAtLocation(popupWindow, mCenterViewContainer, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Takes a still photo during video mode: the UI is locked, magnification exited without
     * waiting and the preview stopped; the callback restarts the preview and unlocks whatever the
     * result. In other modes it does nothing.
     */
    private void startStillCaptureInRecMode() {

        if (CameraHelper.isRecordMode(mStatusCameraMode)) {
            prepareNetworking(R.string.ctrl_capture);
            refreshUI();
            if (mIsMagnified) {
                mCameraController.exitMagnify(null);
            }

            stopLiveView();

            mCameraController.capture(new CameraRequestListener() {
                @Override
                public void OnRequestFinish(int errorCode, int status, Object data) {
                    if (errorCode != 0 || status != 200 || data == null) {
                        ShowErrorToast(errorCode, status, R.string.ctrl_fail_to_capture);
                    }

                    startLiveView();
                    finishNetworking();
                    refreshUI();
                }
            });
        }
    }

    /**
     * Picks the start/stop image from state: burst shows a burst or capture image, a running
     * time-lapse or recording shows stop, time-lapse idle and record idle show start, and other
     * capture states show capture. While recording the picker is disabled as well.
     */
    private void updateCtrlBtnBackground() {
        if (CameraHelper.isCaptureMode(mStatusCameraMode)) {
            if (mStatusCameraMode == CameraConfig.kCameraModeCaptureBurst) {
                if (mStartBurstCapturing) {
                    mBtnStartStop.setImageResource(R.drawable.ctrl_capture_burst_state_list);
                } else {
                    mBtnStartStop.setImageResource(R.drawable.ctrl_capture_state_list);
                }
            } else if (mStatusCameraMode == CameraHelper.kCameraModeCaptureTimelapsing) {
                mBtnStartStop.setImageResource(R.drawable.ctrl_record_stop_state_list);
            } else if (mStatusCameraMode == CameraHelper.kCameraModeCaptureTimelapseIdle) {
                mBtnStartStop.setImageResource(R.drawable.ctrl_record_start_state_list);
            } else if (mStatusCameraMode == CameraConfig.kCameraModeCaptureSelfTimer) {
                mBtnStartStop.setImageResource(R.drawable.ctrl_capture_state_list);
            } else if (mStatusCameraMode == CameraConfig.kCameraModeCaptureSelfTimering) {
                mBtnStartStop.setImageResource(R.drawable.ctrl_capture_state_list);
            } else {
                mBtnStartStop.setImageResource(R.drawable.ctrl_capture_state_list);
            }
        } else if (CameraHelper.isRecordMode(mStatusCameraMode)) {
            if (mStatusCameraMode == CameraHelper.kCameraModeRecording) {
                mCustomeScrollView.setEnable(false);
                mBtnStartStop.setImageResource(R.drawable.ctrl_record_stop_state_list);
            } else {
                mBtnStartStop.setImageResource(R.drawable.ctrl_record_start_state_list);
            }
        } else {
            mBtnStartStop.setImageResource(R.drawable.ctrl_record_start_state_list);
        }
    }

    /**
     * Clamps the percent to 0..100 and divides by 20 for a level from 0 to 5, so 73% gives level 3
     * and 100% gives level 5.
     */
    private void updateBatteryBackground() {
        if (mBattery >= 100) {
            mBattery = 100;
        } else if (mBattery <= 0) {
            mBattery = 0;
        }

        int level = mBattery / 20;
        mImgBattery.setImageLevel(level);
        mImgBattery.setVisibility(View.VISIBLE);
    }

    /**
     * Shows or hides resolution, remaining and timing labels together.
     */
    private void updateUiInfoTextviewVisibility(boolean show) {
        mTvResolution.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        mTvTimeRemain.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        mTvTimeTiming.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Reads the config and shows its popup; the menus are closed right away, before the read
     * finishes.
     */
    private void showConfigPopup(String configKey) {
        mCameraController.getConfig(configKey, new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int errorCode, int status, Object data) {
                if (errorCode != 0 || status != 200 || data == null) {
                    ShowErrorToast(errorCode, status, -1);
                } else {
                    mCurrentConfig = (CameraConfig) data;
                    checkAndShowConfigUpdateWindow();
                }
            }
        });
        hideMfBtnContainer(true);
        hidePopMenuContainer(true);
    }

    /**
     * Marks a slider as open, so checkAndShowConfigUpdateWindow does not open a second one.
     */
    private void showPopupSlider() {
        mCurrentValueShowing = true;
        mCurrentValueContainer.setVisibility(View.VISIBLE);
        hideMfBtnContainer(true);

    }

    /**
     * Clearing mCurrentConfig makes the next popup take its config from mMainStatus or a new read;
     * all panels are closed too.
     */
    private void hidePopupSlider() {
        mCurrentConfig = null;
        mCurrentValueShowing = false;
        mCurrentValueContainer.setVisibility(View.INVISIBLE);
        hideMfBtnContainer(true);
        hideFocus2Container(true);
        hidePopMenuContainer(true);
    }

    /**
     * Null or empty formats become the unknown text and "WVGA", ignoring case, gets its localized
     * label; anything else passes through unchanged.
     */
    private String formatLocalMovieFmt(String format) {
        String formatted = format;
        if (formatted == null || formatted.equals("")) {
            formatted = getString(R.string.common_unknwon);
        } else if (formatted.equalsIgnoreCase("WVGA")) {
            formatted = getString(R.string.eagle_config_movie_format_wvga_p30);
        }
        return formatted;
    }

    /**
     * Maps a config key, ignoring case, to its localized title; null or unknown keys give null,
     * which leaves the label empty.
     */
    private String formatLocaleStringForConfigKey(String configKey) {
        String formatted = null;
        if (configKey == null) {

        } else if (configKey.equalsIgnoreCase("brightness")) {
            formatted = getResources().getString(R.string.eagle_config_k_brightness);
        } else if (configKey.equalsIgnoreCase("contrast")) {
            formatted = getResources().getString(R.string.eagle_config_k_contrast);
        } else if (configKey.equalsIgnoreCase("saturation")) {
            formatted = getResources().getString(R.string.eagle_config_k_saturation);
        } else if (configKey.equalsIgnoreCase("sharpness")) {
            formatted = getResources().getString(R.string.eagle_config_k_sharpness);
        } else if (configKey.equalsIgnoreCase("ev")) {
            formatted = getResources().getString(R.string.eagle_config_k_ev);
        } else if (configKey.equalsIgnoreCase("mwb")) {
            formatted = getResources().getString(R.string.eagle_config_k_wb);
        } else if (configKey.equalsIgnoreCase("movfmt")) {
            formatted = getResources().getString(R.string.eagle_config_k_mov_format);
        } else if (configKey.equalsIgnoreCase("photosize")) {
            formatted = getResources().getString(R.string.eagle_config_k_photo_size);
        } else if (configKey.equalsIgnoreCase("iso")) {
            formatted = getResources().getString(R.string.eagle_config_k_iso);
        } else if (configKey.equalsIgnoreCase("wb")) {
            formatted = getResources().getString(R.string.eagle_config_k_white_balance);
        } else if (configKey.equalsIgnoreCase("flicker")) {
            formatted = getResources().getString(R.string.eagle_config_k_flicker);
        } else if (configKey.equalsIgnoreCase("meter_mode")) {
            formatted = getResources().getString(R.string.eagle_config_k_metering);
        } else if (configKey.equalsIgnoreCase("af_mode")) {
            formatted = getResources().getString(R.string.eagle_config_k_af_mode);
        } else if (configKey.equalsIgnoreCase("iris")) {
            formatted = getResources().getString(R.string.eagle_config_k_iris);
        } else if (configKey.equalsIgnoreCase("tint")) {
            formatted = getResources().getString(R.string.eagle_config_k_tint);
        } else if (configKey.equalsIgnoreCase("lcd_backlight")) {
            formatted = getResources().getString(R.string.eagle_config_k_back_light_control_slide);
        }
        return formatted;
    }

    /**
     * A tap on the frame schedules tap focus 300 ms later, but only with a live, unmagnified,
     * non-playback stream in auto focus, and not while a magnify request is pending during a
     * time-lapse. "Normal" af mode ignores taps; a tap outside the tiles (index 0) rereads the af
     * area.
     */
    @Override
    public void onTileChanged(View v, int index) {
        mModeChanged = false;
        mDoubleTap = false;
        if (!CameraHelper.isPlaybackMode(mStatusCameraMode) && !(mStatusCameraMode == CameraHelper.kCameraModeCaptureTimelapsing && mIsRequestingMagnified)
                && !mIsMagnified && mIsLiveviewStreaming && !mIsMF) {
            if (null != mAfMode && mAfMode.mCurrentValue.equals("Normal")) {

            } else {
                if (index == 0) {
                    getAfArea();
                }
                // Removing before posting keeps only the last of several quick taps.
                mHandler.removeCallbacks(mDelayAfTileRunnable);
                mTileIndex = index;
                mHandler.postDelayed(mDelayAfTileRunnable, DELAY_SHOW_VIEW_LONG_TIME);
            }
        }
    }

    /**
     * A double tap toggles magnification: magnified views are zoomed out, others are magnified at
     * the tapped point. It is ignored while recording, in playback, while the self timer counts or
     * while another magnify request is pending. The stream is stopped for the request and
     * restarted in the callback.
     */
    @Override
    public void onPositionDoubleClick(View v, float x, float y) {
        Log.d(TAG, "onTileChanged, double");
        mDoubleTap = true;
        if (!mIsRequestingMagnified && mIsLiveviewStreaming && !mIsRequestingMagnified && mStatusCameraMode != CameraHelper.kCameraModeRecording
                && !CameraHelper.isPlaybackMode(mStatusCameraMode) && mStatusCameraMode != CameraConfig.kCameraModeCaptureSelfTimering) {
            stopLiveView();
            mIsRequestingMagnified = true;
            if (mIsMagnified) {
                mCameraController.exitMagnify(new CameraRequestListener() {
                    @Override
                    public void OnRequestFinish(int errorCode, int status, Object data) {
                        if (errorCode != 0 || status != 200 || data == null) {
                            ShowErrorToast(errorCode, status, -1);
                            startLiveView();
                            mIsRequestingMagnified = false;
                            getFocusMethod();
                        } else {
                            startLiveView();
                            mIsRequestingMagnified = false;
                            getFocusMethod();
                            mIsMagnified = false;

                            showMFBtn(false);
                        }
                        refreshUI();
                    }
                });
            } else {
                // The tapped coordinates are scaled by 1000 and truncated, so x 0.25 and y 0.6 are
                // sent as (250, 600).
                mCameraController.magnifyPosition(new Point((int) (x * 1000.0), (int) (y * 1000.0)), new CameraRequestListener() {
                    @Override
                    public void OnRequestFinish(int errorCode, int status, Object data) {
                        if (errorCode != 0 || status != 200 || data == null) {
                            ShowErrorToast(errorCode, status, -1);
                            startLiveView();
                        } else {
                            startLiveView();
                            mIsMagnified = true;
                            mAfRectFrame.forceDismissFrame();
                            showMFBtn(true);
                        }
                        mIsRequestingMagnified = false;
                        refreshUI();
                    }
                });
            }
        }
    }

    /**
     * Only the exact value "MF" counts as manual focus.
     */
    private void updateFocusMethod(CameraConfig config) {
        if (config.mCurrentValue.equals("MF")) {
            mIsMF = true;
        } else {
            mIsMF = false;
        }
    }

    /**
     * Reads continuous focus state; a failed read is treated as enabled, which blocks the MF
     * buttons in record mode.
     */
    private void cafEnable() {

        mCameraController.getConfig("caf", new CameraRequestListener() {
            @Override
            public void OnRequestFinish(int errorCode, int status, Object data) {
                if (errorCode != 0 || status != 200 || data == null) {
                    mCafEnable = true;
                } else {
                    CameraConfig config = (CameraConfig) data;
                    if (config.mCurrentValue.equalsIgnoreCase("1")) {
                        mCafEnable = true;
                    } else {
                        mCafEnable = false;

                    }
                }
            }
        });

    }

    /**
     * Sends a zoom command from the zoom buttons: their tag on press, "stop" on release.
     */
    private void setLensZoomAction(String value) {
        mCameraController.setLensZoomConfig(value, new CameraRequestListener() {

            @Override
            public void OnRequestFinish(int errorCode, int status, Object data) {
                if (errorCode != 0 || status != 200 || data == null) {
                    ShowErrorToast(errorCode, status, -1);
                }
            }
        });
    }

    @Override
    public void finish() {
        AppActiveUtils.finish(TAG);
        super.finish();
    }

    @Override
    public void asyncUpdatePhotoTimelapseDuration(int seconds) {
        if (mStatusCameraMode == CameraConfig.kCameraModeCaptureSelfTimer) {
            mStatusCameraMode = CameraConfig.kCameraModeCaptureSelfTimering;
            refreshUI();
        } else {
            mStatusCaptureTiming = CameraHelper.formatTimelapseTiming(seconds);
            refreshUI();
            mStartTimeLapseCapturing = seconds == 0 ? true : false;
        }

    }

    @Override
    public void asyncUpdateAfResult(boolean focused, long focusedTiles) {
        Log.i(TAG, "asyncUpdateAfResult focused:" + focused + "tiles:" + focusedTiles);
        if (mAfRectFrame != null) {
            if (mIsLiveviewStreaming) {
                mAfRectFrame.postFocusResultAnimation(!focused);
            }
            if (mAfMode != null && mAfMode.mCurrentValue.equals("Normal")) {
                mAfRectFrame.setNormalFocusedTiles(focusedTiles);
            }
        }
    }

    /**
     * Starts the one-second face timer once when the af mode is "Face" and stops it for any other
     * mode; nothing happens before an af mode is known.
     */
    private void checkNeedFaceDetect() {
        if (null != mAfMode) {
            if (mAfMode.mCurrentValue.equals("Face")) {
                if (!mEnableFaceDetectTimer) {
                    mRootView.postDelayed(mFaceDetectTimerRunnable, FACE_DETECT_INTERVAL);
                    mEnableFaceDetectTimer = true;
                }
            } else {
                disableFaceDetect();
            }
        }
    }

    /**
     * Requests faces and reposts itself every second while the flag is set; the flag is checked
     * again in the callback so a reply after disableFaceDetect does not redraw faces.
     */
    private Runnable mFaceDetectTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (mEnableFaceDetectTimer) {
                mCameraController.getFaces(new CameraRequestListener() {

                    @Override
                    public void OnRequestFinish(int errorCode, int status, Object data) {
                        if (mEnableFaceDetectTimer) {
                            if (errorCode == 0 && status == 200 && data != null) {
                                mAfRectFrame.setFaces((Rect[]) data);
                            } else {
                                mAfRectFrame.setFaces(null);
                            }
                        }
                    }
                });

                mRootView.postDelayed(mFaceDetectTimerRunnable, FACE_DETECT_INTERVAL);
            }
        }
    };

    /**
     * Hiding a shown panel animates it out; showing a hidden one first hides the two-point panel,
     * since the two share space, then animates in; showing an already shown panel only makes it
     * visible again; hiding a hidden one only resets visibility and the flag.
     */
    private void hideMfBtnContainer(boolean hide) {
        if (null == mMfBtnContainer) {
            mMfBtnContainerShowing = false;
        } else {
            Log.i(TAG, "hideMfBtnContainer: hide:" + hide);
            Log.i(TAG, "hideMfBtnContainer: mMfBtnContainerShowing:" + mMfBtnContainerShowing);
            if (hide && mMfBtnContainerShowing) {
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.mf_menu_container_dismiss);
                mMfBtnContainer.startAnimation(animation);
                mMfBtnContainer.setVisibility(View.GONE);
                mMfBtnContainerShowing = false;
            } else if (!hide && !mMfBtnContainerShowing) {
                hideFocus2Container(true);

                mMfBtnContainer.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.mf_menu_container_display);
                mMfBtnContainer.startAnimation(animation);
                mMfBtnContainerShowing = true;
            } else if (!hide && mMfBtnContainerShowing) {
                mMfBtnContainer.setVisibility(View.VISIBLE);
            } else {
                mMfBtnContainer.setVisibility(View.GONE);
                mMfBtnContainerShowing = false;
            }
        }
    }

    /**
     * Hiding a shown panel animates it out. Showing a hidden one does not make it visible
     * directly: it runs the guide or checkCAF, which show it after the caf check, and closes the
     * MF panel. Showing one already marked shown reruns checkCAF. Every hide also drops the cached
     * caf config.
     */
    private void hideFocus2Container(boolean hide) {
        if (null == mFocus2Container) {
            mFocus2ContainerShowing = false;
        } else {
            if (hide && mFocus2ContainerShowing) {
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.mf_menu_container_dismiss);
                mFocus2Container.startAnimation(animation);
                mFocus2Container.setVisibility(View.GONE);
                mFocus2ContainerShowing = false;
            } else if (!hide && !mFocus2ContainerShowing) {
                displayOperationGuide();
                hideMfBtnContainer(true);

            } else if (!hide && mFocus2ContainerShowing) {
                checkCAF();
            } else {

                mFocus2Container.setVisibility(View.GONE);
                mFocus2ContainerShowing = false;

            }

            if (hide) {
                mCAFConfig = null;
            }
        }

    }

    /**
     * Same four-way show and hide logic for the pop menu; hiding it also closes the MF and
     * two-point panels inside it.
     */
    private void hidePopMenuContainer(boolean hide) {
        if (null == mCenterViewContainer) {
            mPopMenuShowing = false;
        } else {
            if (hide && mPopMenuShowing) {

                Animation animation = AnimationUtils.loadAnimation(this, R.anim.pop_menu_dismiss);
                mCenterViewContainer.startAnimation(animation);
                mCenterViewContainer.setVisibility(View.INVISIBLE);
                hideFocus2Container(true);
                hideMfBtnContainer(true);
                mPopMenuShowing = false;
            } else if (!hide && !mPopMenuShowing) {
                mCenterViewContainer.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.pop_menu_display);
                mCenterViewContainer.startAnimation(animation);
                mPopMenuShowing = true;
            } else if (!hide && mPopMenuShowing) {
                mCenterViewContainer.setVisibility(View.VISIBLE);

            } else {

                mCenterViewContainer.setVisibility(View.INVISIBLE);
                mPopMenuShowing = false;
            }
        }
    }

    /**
     * Stops the face timer at its next run and clears faces from the frame.
     */
    private void disableFaceDetect() {
        mEnableFaceDetectTimer = false;
        mAfRectFrame.setFaces(null);
    }

    @Override
    public void asyncPcUsbConnected() {
    }

    @Override
    public void asyncUsbCable() {
    }

    @Override
    public void asyncTemparetureChanged(int temparature) {
    }

    @Override
    public void asyncStillStreamingReady() {
        if (mStatusCameraMode == CameraConfig.kCameraModeCaptureBurst) {
            prepareNetworking(R.string.ctrl_burst_capture_save);
        }
        if (!mIsLiveviewStreaming && null != mVideoView) {
            mIsLiveviewStreaming = true;
            Log.d(TAG, "asyncStillStreamingReady start liveview");
            mVideoView.startLiveView();
        }
    }

    @Override
    public void asyncHdmiEvent() {
    }

    @Override
    public void asyncTimelapseStarted() {
        if (mStatusCameraMode == CameraHelper.kCameraModeCaptureTimelapseIdle) {
            mStatusCameraMode = CameraHelper.kCameraModeCaptureTimelapsing;
            updateCtrlBtnBackground();
            mStatusTimelapseHave = 0;
        } else if (mStatusCameraMode == CameraConfig.kCameraModeCaptureSelfTimer) {
            mStatusCameraMode = CameraConfig.kCameraModeCaptureSelfTimering;
        }
        refreshUI();
    }

    @Override
    public void asyncTimelapseStoped() {
        if (mStatusCameraMode == CameraHelper.kCameraModeCaptureTimelapsing) {
            mStatusCameraMode = CameraHelper.kCameraModeCaptureTimelapseIdle;
            mStatusTimelapseHave = 0;
            mStatusCaptureTiming = null;
        } else if (mStatusCameraMode == CameraConfig.kCameraModeCaptureSelfTimering) {
            mStatusCameraMode = CameraConfig.kCameraModeCaptureSelfTimer;
        }
        updateCtrlBtnBackground();
        refreshUI();
    }

    @Override
    public void asyncNewFileCreated(String uriPath) {
        if (mStatusCameraMode == CameraHelper.kCameraModeCaptureTimelapsing) {
            mStatusTimelapseHave++;
        }
        refreshUI();
    }

    @Override
    public void asyncEventRecordEos(int eventId) {
        if (eventId == 15) {
            mCameraController.getRecordRemaining(new CameraRequestListener() {
                @Override
                public void OnRequestFinish(int errorCode, int status, Object data) {
                    if (errorCode != 0 || status != 200 || data == null) {
                        AlertErrorDialog(errorCode, status);
                    } else {
                        mStatusRecordRemain = CameraHelper.formatRecordingRemain((String) data);
                        if ("0".equals((String) data)) {
                            mStatusRecordCardFull = true;
                            getStillRemaining();
                        } else {
                            mStatusRecordCardFull = false;
                            AlertStopRecordDialog();
                        }
                        mStatusRecordTiming = CameraHelper.formatRecordingTiming(null);
                        refreshUI();
                    }
                }
            });
        }
    }
}
