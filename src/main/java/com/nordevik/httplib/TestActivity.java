/*
 * A test screen whose buttons send HTTP GET requests through an HttpRequestQueue aimed at the
 * camera server address on port 8080, logging each callback's error, status code and data. The
 * queue is built fresh in onResume and destroyed in onPause, so every helper and button works
 * against the queue of the current resumed session. An optional timer repeats the info request
 * every second by reposting a Runnable on a button's message queue until it is toggled off or the
 * activity pauses.
 */
package com.nordevik.httplib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.nordevik.eagle.R;

public class TestActivity extends Activity {

    private static final String TAG = "TestActivity";

    private Button mBtnAweomeInfo;
    private Button mBtnAweomeCtrlGet;
    private Button mBtnAweomeCtrlGetN;
    private Button mBtnAweomeCancel;
    private Button mBtnAweomeTimer;
    private Button mBtnAweomeLargeFileTimeout;

    /**
     * Kept across onPause, so a timer that was running when the screen paused starts again in
     * onResume.
     */
    private boolean mTimerOn = false;

    /**
     * Replaced in every onResume and destroyed in every onPause; the request helpers and the
     * cancel button always use whichever instance is current.
     */
    HttpRequestQueue mHttpController;

    /**
     * Sends one info request, then reposts itself 1000 ms later while mTimerOn is true. Clearing
     * the flag alone would still let one queued run fire, so stopping also removes pending
     * callbacks.
     */
    private Runnable mTimerRunnable = new Runnable() {

        @Override
        public void run() {
            awesome_camera_test_info();
            if (mTimerOn) {
                mBtnAweomeTimer.postDelayed(mTimerRunnable, 1000);
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_http);

        mBtnAweomeInfo = (Button) findViewById(R.id.awesome_info);
        mBtnAweomeCtrlGet = (Button) findViewById(R.id.awesome_ctrl_1);
        mBtnAweomeCtrlGetN = (Button) findViewById(R.id.awesome_ctrl_n);
        mBtnAweomeCancel = (Button) findViewById(R.id.awesome_cancel);
        mBtnAweomeTimer = (Button) findViewById(R.id.awesome_timer);
        mBtnAweomeLargeFileTimeout = (Button) findViewById(R.id.awesome_large_file);

        mBtnAweomeInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "UI>> info");
                awesome_camera_test_info();
                Log.d(TAG, "UI>> info return");
            }
        });

        mBtnAweomeCtrlGet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "UI>> Ctrl Get 1");
                awesome_camera_ctrl_get("one");
                Log.d(TAG, "UI>> Ctrl Get 1 return");
            }
        });

        // Queues eleven requests from a single click without waiting on any reply: ctrl gets
        // numbered 1 to 5, a DCIM listing, then numbers 6 to 10.
        mBtnAweomeCtrlGetN.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "UI>> Ctrl Get N");
                awesome_camera_ctrl_get("1");
                awesome_camera_ctrl_get("2");
                awesome_camera_ctrl_get("3");
                awesome_camera_ctrl_get("4");
                awesome_camera_ctrl_get("5");
                awesome_camera_dcim();
                awesome_camera_ctrl_get("6");
                awesome_camera_ctrl_get("7");
                awesome_camera_ctrl_get("8");
                awesome_camera_ctrl_get("9");
                awesome_camera_ctrl_get("10");
                Log.d(TAG, "UI>> Ctrl Get N return");
            }
        });

        mBtnAweomeCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "UI>> Cancel");
                mHttpController.cancelAll();
                Log.d(TAG, "UI>> Cancel Return");
            }
        });

        // post() only queues the Runnable on the UI thread, so mTimerOn is already true by the
        // time it first runs, and it keeps reposting. Stopping removes pending runs before the
        // flag goes false.
        mBtnAweomeTimer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mTimerOn) {
                    mBtnAweomeTimer.removeCallbacks(mTimerRunnable);
                } else {
                    Log.d(TAG, "UI>> Start Timer");
                    mBtnAweomeTimer.post(mTimerRunnable);
                }

                mTimerOn = !mTimerOn;
            }
        });

        mBtnAweomeLargeFileTimeout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                awesome_camera_dcim_super_large_file();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The pending timer run is removed before the queue is destroyed, so no run reaches the
        // destroyed instance; mTimerOn is left unchanged on purpose.
        mBtnAweomeTimer.removeCallbacks(mTimerRunnable);
        mHttpController.destroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The queue must exist before the timer is posted and before the startup requests below,
        // because all of them go through mHttpController.
        mHttpController = new HttpRequestQueue();
        mHttpController.initWithIp(com.nordevik.eaglecontroller.CameraController.EAGLE_SERVER_ADDR, 8080);
        if (mTimerOn) {
            mBtnAweomeTimer.post(mTimerRunnable);
        }

        awesome_camera_test_info();
        awesome_camera_ctrl_get("none");
        awesome_camera_test_info();
    }

    private void awesome_camera_test_info() {
        mHttpController.request("/info?name=sam space", 0, new HttpRequestQueue.RequestListener() {

            @Override
            public void OnRequestFinish(int error, int statusCode, byte[] data) {
                Log.d(TAG, "error:" + error + " statusCode:" +statusCode + " >>" + data);
            }
        });
    }

    private void awesome_camera_ctrl_get(String number) {
        mHttpController.request("/ctrl/get?k=movfmt&number="+number, 0, new HttpRequestQueue.RequestListener() {

            @Override
            public void OnRequestFinish(int error, int statusCode, byte[] data) {
                Log.d(TAG, "error:" + error + " statusCode:" +statusCode + " >>" + data);
            }
        });
    }

    private void awesome_camera_dcim() {
        mHttpController.request("/DCIM/", 0, new HttpRequestQueue.RequestListener() {

            @Override
            public void OnRequestFinish(int error, int statusCode, byte[] data) {
                Log.d(TAG, "error:" + error + " statusCode:" +statusCode + " >>" + data);
            }
        });
    }

    private void awesome_camera_dcim_super_large_file() {
        // The only request that passes 2000 as the second argument; every other request passes 0.
        mHttpController.request("/DCIM/100MEDIA/20m.rar", 2000, new HttpRequestQueue.RequestListener() {

            @Override
            public void OnRequestFinish(int error, int statusCode, byte[] data) {
                Log.d(TAG, "error:" + error + " statusCode:" +statusCode + " >>" + data);
            }
        });
    }
}
