/*
 * mControllerShown keeps the last state reported. checkController compares the controller's
 * current state with it, calls the listener only when it changes, and schedules itself again every
 * 300 ms while the controller shows. Polling stops once the controller is hidden or the view
 * leaves its window.
 */
package com.nordevik.eagle.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.MediaController;

/**
 * android.widget.VideoView that tells a listener when its MediaController shows and hides. The
 * controller gives no callback, so its state is checked after each event that may toggle it and
 * then polled while it is showing, to catch its own timed hide.
 */
public class VideoView extends android.widget.VideoView {
    /**
     * The polling period, so a timed hide is reported up to about 300 ms late.
     */
    private static final int CHECK_INTERVAL_MS = 300;

    public interface OnMediaControllerDisplayListener {
        void onDisplay();

        void onDismiss();
    }

    private OnMediaControllerDisplayListener mListener;
    private MediaController mController;
    /**
     * Starts false, so the first check that finds the controller showing calls onDisplay.
     */
    private boolean mControllerShown;
    private final Runnable mCheck = new Runnable() {
        @Override
        public void run() {
            checkController();
        }
    };

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnMediaControllerDisplayListener(OnMediaControllerDisplayListener listener) {
        mListener = listener;
    }

    @Override
    public void setMediaController(MediaController controller) {
        super.setMediaController(controller);
        // Kept so that checkController can ask whether it is showing.
        mController = controller;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        // The check runs after super, so a show or hide done by super's handling is seen at once.
        checkController();
        return handled;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        boolean handled = super.onTrackballEvent(ev);
        checkController();
        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = super.onKeyDown(keyCode, event);
        checkController();
        return handled;
    }

    @Override
    public void start() {
        super.start();
        checkController();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the pending check so that no poll runs after the view is detached.
        removeCallbacks(mCheck);
        super.onDetachedFromWindow();
    }

    private void checkController() {
        // Removing first keeps at most one check pending, however often events arrive.
        removeCallbacks(mCheck);
        boolean shown = mController != null && mController.isShowing();
        if (shown != mControllerShown) {
            mControllerShown = shown;
            if (mListener != null) {
                if (shown) {
                    mListener.onDisplay();
                } else {
                    mListener.onDismiss();
                }
            }
        }
        // When hidden, nothing is posted again, and polling waits for the next event that calls
        // the check.
        if (shown) {
            postDelayed(mCheck, CHECK_INTERVAL_MS);
        }
    }
}
