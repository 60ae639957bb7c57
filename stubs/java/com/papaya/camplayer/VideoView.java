package com.papaya.camplayer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the native live-view player com.papaya.camplayer.VideoView (outside code, a
 * renderer; not served). It decodes and draws nothing: it shows a black area, keeps the stream URL,
 * and on each startLiveView reports a 16:9 video size to its size listener on the UI thread. It
 * never fires onEos or onResourceUnavailable by itself.
 */
public class VideoView extends View {

    public interface OnStreamEventListener {
        void onResourceUnavailable();

        void onEos();
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(int width, int height);
    }

    static final int VIDEO_WIDTH = 1280;
    static final int VIDEO_HEIGHT = 720;

    private String mBossUrl;
    private boolean mStreaming;
    private OnStreamEventListener mOnStreamEventListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(Color.BLACK);
    }

    public void setBossUrl(String url) {
        mBossUrl = url;
    }

    public boolean isStreaming() {
        return mStreaming;
    }

    public void setOnStreamEventListener(OnStreamEventListener listener) {
        mOnStreamEventListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    public void startLiveView() {
        mStreaming = true;
        post(new Runnable() {
            @Override
            public void run() {
                if (mStreaming && mOnVideoSizeChangedListener != null) {
                    mOnVideoSizeChangedListener.onVideoSizeChanged(VIDEO_WIDTH, VIDEO_HEIGHT);
                }
            }
        });
    }

    /** Safe to call repeatedly, streaming or not. */
    public void stopLiveView() {
        mStreaming = false;
    }
}
