/*
 * Drives a shared CameraController from a row of buttons and reports every outcome only through
 * log output. Each button sends one or more asynchronous requests. Each request takes a
 * CameraRequestListener whose OnRequestFinish receives an error code, a status code and a payload.
 * Success is treated as error 0 with status 200, and most handlers also require a non-null
 * payload. The controller session follows the activity lifecycle: it opens in onResume and closes
 * in onPause, while a poll timer and an event monitor switch on and off from their own buttons.
 * Actions that depend on the camera mode first query the mode and switch into the needed one
 * before acting.
 */
package com.nordevik.eaglecontroller;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.nordevik.eagle.R;

import java.util.ArrayList;

/**
 * Implements CameraController.CameraEventListener so the activity can be registered for pushed
 * camera events once the monitor is started.
 */
public class TestEagleCtrollerActivity extends Activity implements CameraController.CameraEventListener {
    /**
     * Set once in onCreate from the static accessor rather than constructed here; every action
     * sends its requests through this instance.
     */
    CameraController mCameraController;

    private Button mBtnGetAndSetConfig;
    private Button mBtnWalkDir;
    private Button mBtnSwitchMode;
    private Button mBtnStartAndStopPlayback;
    private Button mBtnAweomeTimer;
    private Button mBtnStartAndStopRecording;
    private Button mBtnStartAndStopEventMonitor;

    private static final String TAG = "TestEagleCtrollerActivity";
    /**
     * Index into the "movfmt" choices, incremented before each use, so from 0 the first set picks
     * index 1 when at least two choices exist.
     */
    private int randomeChoiceIdx = 0;
    /**
     * The activity's own guess of whether the camera is recording; it flips when a start or stop
     * request is sent, whatever the reply, and is forced false when the camera first had to be
     * switched into record mode.
     */
    private boolean isRecording = false;
    /**
     * Same kind of guess for playback; it is not flipped when no playbackItem exists yet.
     */
    private boolean isPlaybacking = false;
    /**
     * True between a monitor start click and the next stop click; onDestroy reads it to decide
     * whether to stop the monitor.
     */
    private boolean isMonitorOn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before setupUi so the click handlers installed there always find a controller.
        mCameraController = CameraController.getSharedCameraController();
        setupUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Bumping the generation makes any getInfo reply already in flight stale, so that reply
        // will not repost the poll while paused; mTimerOn is kept so onResume can restart polling.
        mTimerGen++;
        // Removes a poll queued with postDelayed that has not run yet.
        mBtnAweomeTimer.removeCallbacks(mTimerRunnable);
        // Outstanding requests are cancelled before the close request is sent.
        mCameraController.cancelAllRequest();
        mCameraController.closeSession(new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                // The close result is only logged; pausing goes ahead either way.
                if (error == 0 && statusCode == 200) {
                    Log.d(TAG, "CloseSession OK");
                } else {
                    Log.d(TAG, "CloseSession Failed");
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume opens a session again, pairing with the close in onPause; the result is only
        // logged, and later actions are not held back until it succeeds.
        mCameraController.openSession(new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200) {
                    Log.d(TAG, "OpenSession OK");
                } else {
                    Log.d(TAG, "OpenSession Failed");
                }
            }
        });
        // Restarts polling that was running at pause time; no generation bump is needed here
        // because onPause already made older replies stale.
        if (mTimerOn) {
            mBtnAweomeTimer.post(mTimerRunnable);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the monitor only if the UI turned it on, then sets the event listener to null so
        // this activity is no longer the registered one.
        if (isMonitorOn) {
            mCameraController.stopEventMonitor();
        }
        mCameraController.setmEventListener(null);
        super.onDestroy();
    }

    /**
     * All action come from here
     */
    private void setupUi() {
        // The layout must be set before findViewById, which returns null for ids that are not in
        // the current content view.
        setContentView(R.layout.activity_test_eagle_controller);
        mBtnGetAndSetConfig = (Button) findViewById(R.id.camera_get_set_config);
        mBtnWalkDir = (Button) findViewById(R.id.camera_ctrl_walk_dir);
        mBtnSwitchMode = (Button) findViewById(R.id.camera_swich_mode);
        mBtnStartAndStopPlayback = (Button) findViewById(R.id.camera_playbacking);
        mBtnAweomeTimer = (Button) findViewById(R.id.awesome_timer);
        mBtnStartAndStopRecording = (Button) findViewById(R.id.camera_recording);
        mBtnStartAndStopEventMonitor = (Button) findViewById(R.id.camera_event_monitor);

        // Most buttons forward to one action method; the timer and monitor buttons keep their
        // toggle logic inline.
        mBtnGetAndSetConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                camera_get_and_set_config();
            }
        });
        mBtnWalkDir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                camera_walk_through_the_whole_dir();
            }
        });
        mBtnSwitchMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                camera_switch_mode();
            }
        });
        mBtnStartAndStopPlayback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                camera_start_and_stop_playback();
            }
        });
        mBtnAweomeTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping only removes a queued run; a getInfo already sent is handled by the
                // check inside its reply.
                if (mTimerOn) {
                    mBtnAweomeTimer.removeCallbacks(mTimerRunnable);
                } else {
                    Log.d(TAG, "UI>> Start Timer");
                    // A new generation on start means a reply left from an earlier start-stop
                    // cycle fails the gen check, so a quick stop then start leaves one polling
                    // chain, not two. Example: start at gen 1, stop, start at gen 2 before the gen
                    // 1 reply arrives; that reply sees 1 != 2 and does not repost.
                    mTimerGen++;
                    mBtnAweomeTimer.post(mTimerRunnable);
                }
                // The flag flips after the branch, so the branch reads the state from before the
                // click.
                mTimerOn = !mTimerOn;
            }
        });
        mBtnStartAndStopRecording.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                camera_start_and_stop_recording();
            }
        });
        mBtnStartAndStopEventMonitor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping leaves the listener registered; only onDestroy sets it to null, while
                // starting registers this activity right after startEventMonitor.
                if (isMonitorOn) {
                    mCameraController.stopEventMonitor();
                } else {
                    mCameraController.startEventMonitor();
                    mCameraController.setmEventListener(TestEagleCtrollerActivity.this);
                }
                isMonitorOn = !isMonitorOn;
            }
        });
    }


    /**
     * Whether polling should keep running; it survives pause and resume.
     */
    private boolean mTimerOn = false;
    /**
     * Generation counter for the poll chain; each run captures it, and a reply reposts only if the
     * counter still matches.
     */
    private int mTimerGen = 0;
    /**
     * One run sends a single getInfo and schedules the next run from the reply 1000 ms later, so
     * runs never overlap and the real period is one second plus the reply time.
     */
    private Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // Captured before the request because mTimerGen may change while the request is in
            // flight.
            final int gen = mTimerGen;
            mCameraController.getInfo(new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int error, int statusCode, Object data) {
                    // Failures are logged but do not end the chain; polling continues until it is
                    // stopped or paused.
                    if (error != 0 || statusCode != 200 || data == null) {
                        Log.d(TAG, "error:" + error + " statusCode:" + statusCode + " data:" + data);
                    }
                    // Checked in the reply because removeCallbacks cannot cancel a getInfo already
                    // in flight. A late reply sees mTimerOn false, or a newer generation, and
                    // stops the chain there.
                    if (mTimerOn && gen == mTimerGen) {
                        mBtnAweomeTimer.postDelayed(mTimerRunnable, 1000);
                    }
                }
            });
        }
    };


    /**
     * Runs a fixed sequence of actions and reposts itself every 60 seconds (1000 * 60 ms). Each
     * action only sends requests, so the three steps overlap instead of waiting for each other.
     */
    private Runnable mSuperCommandRunable = new Runnable() {
        @Override
        public void run() {
            //step 1
            camera_get_and_set_config();

            //step 2
            int step = 1;
            // step is 1, so only the playback toggle runs here; the other cases are reached only
            // by changing that value.
            switch (step) {
                case 1:
                    camera_start_and_stop_playback();
                    break;
                case 2:
                    camera_start_and_stop_recording();
                    break;
                case 3:
                    camera_switch_mode();
                    break;
            }

            //step 3
            camera_walk_through_the_whole_dir();

            // Posting the runnable itself keeps it repeating until it is removed with
            // removeCallbacks.
            mBtnGetAndSetConfig.postDelayed(mSuperCommandRunable, 1000 * 60);
        }
    };


    /**
     * The last video item seen by camera_walk_through_the_whole_dir and the file that playback
     * starts; it stays null until a video listing reply arrives.
     */
    private CameraMediaItem playbackItem;

    /**
     * Examples to Cover Walk  Through the whole DCIM
     */
    private void camera_walk_through_the_whole_dir() {
        // Sends three levels of nested requests: listDcim yields folder names, each folder gets
        // two listFolder calls, and every listed file gets a getMediaItemInfo call, so one click
        // can send many requests whose replies arrive in whatever order the controller delivers
        // them.
        mCameraController.listDcim(new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    // The payload is cast unchecked to a list of strings; a payload of another
                    // type fails at the loop with ClassCastException.
                    ArrayList<String> folders = (ArrayList<String>) data;
                    for (String oneFolder : folders) {
                        final String fOneFolder = oneFolder;
                        // The type 1 listing; its files are marked as video.
                        mCameraController.listFolder(oneFolder, 1, new CameraController.CameraRequestListener() {
                            @Override
                            public void OnRequestFinish(int error, int statusCode, Object data) {
                                if (error == 0 && statusCode == 200 && data != null) {
                                    ArrayList<String> files = (ArrayList<String>) data;
                                    for (String oneFile : files) {
                                        // item and fItem refer to the same object; the info reply
                                        // fills item.mInfo in place.
                                        final CameraMediaItem item = new CameraMediaItem();
                                        item.mFileName = oneFile;
                                        item.mFolder = fOneFolder;
                                        item.isVideo = true;
                                        final CameraMediaItem fItem = item;
                                        // Overwritten for each video file, so playback uses
                                        // whichever video listing reply was handled last.
                                        playbackItem = item;
                                        mCameraController.getMediaItemInfo(item, new CameraController.CameraRequestListener() {
                                            @Override
                                            public void OnRequestFinish(int error, int statusCode, Object data) {
                                                if (error == 0 && statusCode == 200 && data != null) {
                                                    item.mInfo = (CameraMediaInfo) data;
                                                    Log.d(TAG, "mediaItem:" + item.mFileName);
                                                } else {
                                                    Log.d(TAG, "getItemInfo failed!!! fItem:" + fItem.mFileName);
                                                }

                                            }
                                        });
                                    }
                                } else {
                                    Log.d(TAG, "list folder video failed!!!");
                                }
                            }
                        });

                        // The type 2 listing; its files are marked as not video and are never
                        // chosen for playback.
                        mCameraController.listFolder(oneFolder, 2, new CameraController.CameraRequestListener() {
                            @Override
                            public void OnRequestFinish(int error, int statusCode, Object data) {
                                if (error == 0 && statusCode == 200 && data != null) {
                                    ArrayList<String> files = (ArrayList<String>) data;
                                    for (String oneFile : files) {
                                        final CameraMediaItem item = new CameraMediaItem();
                                        item.mFileName = oneFile;
                                        item.mFolder = fOneFolder;
                                        item.isVideo = false;
                                        final CameraMediaItem fItem = item;

                                        mCameraController.getMediaItemInfo(item, new CameraController.CameraRequestListener() {
                                            @Override
                                            public void OnRequestFinish(int error, int statusCode, Object data) {
                                                if (error == 0 && statusCode == 200 && data != null) {
                                                    item.mInfo = (CameraMediaInfo) data;
                                                    Log.d(TAG, "mediaItem:" + item.mFileName);
                                                } else {
                                                    Log.d(TAG, "getItemInfo failed!!! fItem:" + fItem.mFileName);
                                                }

                                            }
                                        });
                                    }
                                } else {
                                    Log.d(TAG, "list folder video failed!!!");
                                }
                            }
                        });
                    }
                } else {
                    Log.d(TAG, "listDcim failed!!!");
                }

            }
        });
    }

    /**
     * Cycles the camera through three modes, judged by substring tests on the reported mode: pb
     * goes to capture, cap goes to record, and rec goes to playback.
     */
    private void camera_switch_mode() {
        mCameraController.getMode(new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    String mode = (String) data;
                    Log.d(TAG, "get mode:" + mode);
                    // The tests run in this order, so a mode string containing both "pb" and "cap"
                    // goes to capture, and a string that matches none sends nothing.
                    if (mode.contains("pb")) {
                        mCameraController.toCaptureMode(new CameraController.CameraRequestListener() {
                            @Override
                            public void OnRequestFinish(int error, int statusCode, Object data) {
                                if (error == 0 && statusCode == 200 && data != null) {
                                    Log.d(TAG, "switch to capture mode OK!!!");
                                } else {
                                    Log.d(TAG, "switch to capture mode failed!!!");
                                }

                            }
                        });
                    } else if (mode.contains("cap")) {
                        mCameraController.toRecMode(new CameraController.CameraRequestListener() {
                            @Override
                            public void OnRequestFinish(int error, int statusCode, Object data) {
                                if (error == 0 && statusCode == 200 && data != null) {
                                    Log.d(TAG, "switch to record mode OK!!!");
                                } else {
                                    Log.d(TAG, "switch to record mode failed!!!");
                                }

                            }
                        });
                    } else if (mode.contains("rec")) {
                        mCameraController.toPlayBackMode(new CameraController.CameraRequestListener() {
                            @Override
                            public void OnRequestFinish(int error, int statusCode, Object data) {
                                if (error == 0 && statusCode == 200 && data != null) {
                                    Log.d(TAG, "switch to recplaybackord mode OK!!!");
                                } else {
                                    Log.d(TAG, "switch to playback mode failed!!!");
                                }

                            }
                        });
                    }

                } else {
                    Log.d(TAG, "get mode failed!!!");
                }
            }
        });
    }

    /**
     * Examples to Cover Get and Set APIs
     * Flow:
     * |
     * |--> getConfig
     * |--> config info
     * |--> setConfig
     */
    private void camera_get_and_set_config() {
        // Reads the "movfmt" setting and writes back the next of its choices, so repeated clicks
        // step through them in a cycle. Example: with 3 choices, the index goes 1, 2, 0, 1.
        mCameraController.getConfig("movfmt", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    Log.d(TAG, "getConfig:" + data.toString());
                    CameraConfig config = (CameraConfig) data;

                    randomeChoiceIdx++;
                    // The wrap uses the current choice count, so a list that shrank still yields
                    // an index in range; at least one choice is required, because index 0 is read
                    // after a reset.
                    if (randomeChoiceIdx >= config.mChoices.size()) {
                        randomeChoiceIdx = 0;
                    }
                    int idx = randomeChoiceIdx;
                    mCameraController.setConfig("movfmt", config.mChoices.get(idx), new CameraController.CameraRequestListener() {
                        @Override
                        public void OnRequestFinish(int error, int statusCode, Object data) {
                            if (error == 0 && statusCode == 200 && data != null) {
                                Log.d(TAG, "setConfig ok");
                            } else {
                                Log.d(TAG, "setConfig failed!!!");
                            }

                        }
                    });
                } else {
                    Log.d(TAG, "getConfig failed!!!");
                }

            }
        });
    }

    /**
     * Record Mode
     */
    private void camera_start_and_stop_recording() {

        // The record toggle only runs in record mode; from any other mode the camera is switched
        // first and the toggle runs from the switch reply.
        mCameraController.getMode(new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    String mode = (String) data;
                    Log.d(TAG, "get mode:" + mode);
                    if (mode.contains("rec")) {
                        do_start_and_stop_recording();
                    } else {

                        // Reset before switching so that the toggle after the switch sends
                        // startRecord rather than stopRecord.
                        isRecording = false;
                        mCameraController.toRecMode(new CameraController.CameraRequestListener() {
                            @Override
                            public void OnRequestFinish(int error, int statusCode, Object data) {
                                if (error == 0 && statusCode == 200 && data != null) {
                                    Log.d(TAG, "switch to record mode OK!!!");
                                    // Runs only when the switch succeeds; if the switch fails, the
                                    // flag stays false and nothing is recorded.
                                    do_start_and_stop_recording();
                                } else {
                                    Log.d(TAG, "switch to record mode failed!!!");
                                }

                            }
                        });
                    }
                } else {
                    Log.d(TAG, "get mode failed!!!");
                }

            }
        });


    }

    private void do_start_and_stop_recording() {
        // The branch chooses from the local flag, not from any state read back from the camera.
        if (isRecording) {
            mCameraController.stopRecord(new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int error, int statusCode, Object data) {
                    if (error == 0 && statusCode == 200 && data != null) {
                        Log.d(TAG, "stop recording OK!!!");
                    } else {
                        Log.d(TAG, "stop recording failed!!!");
                    }

                }
            });
        } else {
            mCameraController.startRecord(new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int error, int statusCode, Object data) {
                    if (error == 0 && statusCode == 200 && data != null) {
                        Log.d(TAG, "start recording OK!!!");
                    } else {
                        Log.d(TAG, "start recording failed!!!");
                    }

                }
            });
        }
        // Flipped as soon as the request is sent, so a failed request still flips it until the
        // next mode switch resets it.
        isRecording = !isRecording;
    }

    /**
     * Has the same shape as the recording toggle: it checks for "pb", and otherwise switches to
     * playback mode and toggles from the reply.
     */
    private void camera_start_and_stop_playback() {
        mCameraController.getMode(new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, Object data) {
                if (error == 0 && statusCode == 200 && data != null) {
                    String mode = (String) data;
                    Log.d(TAG, "get mode:" + mode);
                    if (mode.contains("pb")) {
                        do_start_and_stop_playback();
                    } else {
                        // Reset so that the toggle after the switch sends a start, not a stop.
                        isPlaybacking = false;
                        mCameraController.toPlayBackMode(new CameraController.CameraRequestListener() {
                            @Override
                            public void OnRequestFinish(int error, int statusCode, Object data) {
                                if (error == 0 && statusCode == 200 && data != null) {
                                    Log.d(TAG, "switch to record mode OK!!!");
                                    do_start_and_stop_playback();
                                } else {
                                    Log.d(TAG, "switch to record mode failed!!!");
                                }

                            }
                        });
                    }
                } else {
                    Log.d(TAG, "get mode failed!!!");
                }

            }
        });

    }

    private void do_start_and_stop_playback() {
        if (isPlaybacking) {
            // The string argument is passed to stopPlayback unchanged.
            mCameraController.stopPlayback("bg", new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int error, int statusCode, Object data) {
                    if (error == 0 && statusCode == 200 && data != null) {
                        Log.d(TAG, "stop playback OK!!!");
                    } else {
                        Log.d(TAG, "stop playback failed!!!");
                    }

                }
            });
        } else {
            // No file is known yet, so this starts a directory walk to find one and returns before
            // the flip; the next click then tries to start again.
            if (playbackItem == null) {
                camera_walk_through_the_whole_dir();
                return;
            }
            String fileName = "/DCIM/" + playbackItem.mFolder + "/" + playbackItem.mFileName;
            // The remaining arguments are fixed values passed through unchanged.
            mCameraController.startPlaybackFile(fileName, "fw", "1x", 0, new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int error, int statusCode, Object data) {
                    if (error == 0 && statusCode == 200 && data != null) {
                        Log.d(TAG, "start playback OK!!!");
                    } else {
                        Log.d(TAG, "start playback failed!!!");
                    }

                }
            });
        }

        // Reached only after a stop or start request has been sent.
        isPlaybacking = !isPlaybacking;
    }

    /**
     * The callbacks from here to the end come from CameraEventListener and have empty bodies, so
     * events pushed while the monitor runs are accepted and ignored.
     */
    @Override
    public void asyncRecordStarted() {

    }

    @Override
    public void asyncRecordStoped(int code) {

    }

    @Override
    public void asyncPrefChanged(int key) {

    }

    @Override
    public void asyncModeChanged(int cameraMode) {

    }

    @Override
    public void asyncTemparetureChanged(int tempareture) {

    }

    @Override
    public void asyncConfigChanged(int configKey, int configValue) {

    }

    @Override
    public void asyncCardMounted() {

    }

    @Override
    public void asyncCardEjected() {

    }

    @Override
    public void asyncEnterMagnify() {

    }

    @Override
    public void asyncExitMagnify() {

    }

    @Override
    public void asyncUpdateBatteryLevel(int level) {

    }

    @Override
    public void asyncUpdateRecordDuration(int seconds) {

    }

    @Override
    public void asyncUpdateRecordRemaining(int minutes) {

    }

    @Override
    public void asyncUpdateStillRemaining(int count) {

    }

    @Override
    public void asyncUpdatePlaybackDuration(int seconds) {

    }

    /**
     * Empty like the rest; isMonitorOn is changed only by the monitor button, never by these
     * callbacks.
     */
    @Override
    public void localEventMonitorStoped() {

    }

    @Override
    public void localSessionXXXXX() {

    }

    @Override
    public void asyncUpdatePhotoTimelapseDuration(int seconds) {

    }

    @Override
    public void asyncUpdateAfResult(boolean focused, long tiles) {

    }

    @Override
    public void asyncPcUsbConnected() {

    }

    @Override
    public void asyncUsbCable() {

    }

    @Override
    public void asyncStillStreamingReady() {

    }

    @Override
    public void asyncHdmiEvent() {

    }

    @Override
    public void asyncTimelapseStarted() {

    }

    @Override
    public void asyncTimelapseStoped() {

    }

    /**
     * Empty; new file paths are not used to update playbackItem, which only the directory walk
     * sets.
     */
    @Override
    public void asyncNewFileCreated(String path) {

    }

    @Override
    public void asyncEventRecordEos(int eventType) {

    }
}
