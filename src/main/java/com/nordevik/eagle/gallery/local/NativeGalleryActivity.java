/*
 * Full-screen activity with no title bar whose whole content is a CusGalleryView built in
 * onCreate. Resume, pause, back and finish are reported to AntAgent and AppActiveUtils under this
 * class's tag. Key presses go first to an optional listener that can consume them.
 */
package com.nordevik.eagle.gallery.local;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.nordevik.eagle.AppActiveUtils;
import com.iv.ant.AntAgent;

public class NativeGalleryActivity extends Activity {

    private static final String TAG = "NativeGalleryActivity";

    private CusGalleryView mGallery;

    private OnKeyEventListener mKeyEventListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView in setUpUI, because Android rejects window features
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setUpUI();
    }

    private void setUpUI() {
        mGallery = new CusGalleryView(this);
        setContentView(mGallery);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AntAgent.onResume(this);
        AppActiveUtils.onActivityResume(TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AntAgent.onPause(this);
        AppActiveUtils.onActivityPause(TAG);
    }

    @Override
    protected void onDestroy() {
        // The gallery's destroy runs before super.onDestroy, while the activity is still intact.
        mGallery.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppActiveUtils.onBackKeyPress(TAG);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A registered listener sees each key first. Returning true consumes the key; otherwise
        // default handling runs, the same as with no listener.
        if (mKeyEventListener != null) {
            if (mKeyEventListener.onEvent(keyCode)) {
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        // AppActiveUtils is told before the activity itself finishes.
        AppActiveUtils.finish(TAG);
        super.finish();
    }

    public void setOnKeyEventListener(OnKeyEventListener lis) {
        mKeyEventListener = lis;
    }

    public static interface OnKeyEventListener {
        public boolean onEvent(int code);
    }
}
