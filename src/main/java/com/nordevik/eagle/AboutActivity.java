/*
 * Shows the about screen and ties it into the app-wide session and push handling. onResume reports
 * the screen active to AppActiveUtils, clears the pause flag on the shared push action and
 * registers a listener that shows upgrade dialogs through that action. onPause reports the pause,
 * which may close sessions, and marks the action paused. onBackPressed and finish mark the next
 * pause as in-app, so sessions stay open.
 */
package com.nordevik.eagle;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.nordevik.jpush.JPushReceiveAction;
import com.nordevik.jpush.JPushReceiver;
import com.iv.ant.AntAgent;

public class AboutActivity extends Activity {
    @SuppressWarnings("unused")
    private static final String TAG = "AboutActivity";
    private View mBtnCheckForUpdate;
    private JPushReceiveAction mReceiveAction;
    
    /**
     * Receives upgrade codes from the push receiver and passes them to the shared action's dialog.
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
        // Obtained before any resume or pause, so the push listener and onPause can rely on it.
        mReceiveAction = JPushReceiveAction.getInstance(this);
        setupUI();
    }
    
    private void setupUI() {
        setContentView(R.layout.activity_about);
        mBtnCheckForUpdate = findViewById(R.id.upgradeCheckRelease);
        mBtnCheckForUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        //add ant code segment      
        AntAgent.onPause(this);
        AppActiveUtils.onActivityPause(TAG);
        mReceiveAction.setActivityPauseValue(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        //add ant code segment    
        AntAgent.onResume(this);
        AppActiveUtils.onActivityResume(TAG);
        JPushReceiveAction.getInstance(this).setActivityPauseValue(false);
        // Registered on every resume, after the pause flag is cleared.
        JPushReceiver.setReceivePushListener(mPushListener);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        
        AppActiveUtils.onBackKeyPress(TAG);
    }
    
    
    @Override
    public void finish() {
        // Called before super.finish(), so the keep flag is already set when this activity's
        // onPause runs.
        AppActiveUtils.finish(TAG);
        super.finish();
    }
}
