package com.nordevik.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nordevik.upgrade.UpgradeManager;
import com.nordevik.utils.NetworkUtils;

import cn.jpush.android.api.JPushInterface;

/**
 * Receives the push service's upgrade messages. Each one marks the upgrade notification as not yet
 * opened, so HomeActivity shows it on its next start, and is handed to the listener of the screen
 * in front with the current network state code.
 */
public class JPushReceiver extends BroadcastReceiver {
    private static final String TAG = "JPushReceiver";

    public interface ReceivePushListener {
        void onReceiveUpgradeMsg(int code);
    }

    private static ReceivePushListener mReceivePushListener;

    public static void setReceivePushListener(ReceivePushListener listener) {
        mReceivePushListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onReceive " + action);
        if (!JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action)
                && !JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(action)) {
            return;
        }
        UpgradeManager.getInstance(context).setUpgradeNotificationOpenStatus(false);
        final int code = NetworkUtils.getNetWorkStateCode(context);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mReceivePushListener != null) {
                    mReceivePushListener.onReceiveUpgradeMsg(code);
                }
            }
        });
    }
}
