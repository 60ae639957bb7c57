/*
 * Hosts an ImageGridFragment full screen and receives its item clicks. In onCreate it sets up the
 * camera server address, the shared media lists and the caches. A boolean Intent extra chooses
 * whether the content is "image" or "video". Lifecycle events are forwarded to AntAgent and
 * AppActiveUtils with this activity's tag, and onDestroy clears the detail image disk cache, the
 * bitmap cache and the media info cache. onCreate also swaps Typeface.DEFAULT and
 * Typeface.MONOSPACE for an asset font through reflection.
 */
package com.nordevik.eagle.gallery;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.WindowManager;

import com.nordevik.eagle.AppActiveUtils;
import com.nordevik.eagle.MainStatus;
import com.nordevik.eaglecontroller.CameraController;
import com.nordevik.eaglecontroller.CameraMediaItem;
import com.iv.ant.AntAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class GalleryActivity extends FragmentActivity implements ImageGridFragment.OnItemClickDelegate {
    private static final String TAG = "GalleryActivity";
    String mAddr;

    ImageGridFragment mGridviewFragment;

    BitmapCache mThumbnailCache;
    FragmentManager mFragManager;
    int mSlot;
    String mContent;
    String mFolder;

    ArrayList<CameraMediaItem> mList;
    ArrayList<CameraMediaItem> mVideoList;
    ArrayList<CameraMediaItem> mImageList;
    ArrayList<CameraMediaItem> mRawList;
    final CharSequence[] resolutions = {"low", "high"};
    private boolean mClearCache;
    String mBaseUri;
    private CameraController mCameraController;
    private DetailImageDiskCache mDetailImageDiskCache;
    /**
     * True between onPause and onResume.
     */
    private boolean mActivityPause;
    public static final String INTENT_KEY_Z_CAMERA_MODE_STILL_BOOLEAN = "intent.key.z.camera.mode.still.boolean";
    boolean mZcameraStillMode;

    @Override
    protected void onPause() {
        super.onPause();
        AntAgent.onPause(this);
        mActivityPause = true;
        AppActiveUtils.onActivityPause(TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AntAgent.onResume(this);
        mActivityPause = false;
        AppActiveUtils.onActivityResume(TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");
        getActionBar().setDisplayShowHomeEnabled(false);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The extra defaults to false, so without it the content is "video".
        mZcameraStillMode = getIntent().getBooleanExtra(INTENT_KEY_Z_CAMERA_MODE_STILL_BOOLEAN, false);

        mContent = mZcameraStillMode ? "image" : "video";
        mAddr = CameraController.EAGLE_SERVER_ADDR;
        mSlot = 0;
        mFolder = "";
        mBaseUri = "http://" + mAddr + "/";

        // Set here so that onDestroy clears the detail image disk cache.
        mClearCache = true;

        mCameraController = CameraController.getSharedCameraController();
        mList = MediaList.getMediaList(2);
        mVideoList = MediaList.getMediaList(1);
        mImageList = MediaList.getMediaList(0);
        mRawList = MediaList.getMediaList(4);
        mDetailImageDiskCache = DetailImageDiskCache.getDetailImageDiskCache();

        mFragManager = getSupportFragmentManager();
        // Looking the fragment up by tag first stops a second grid from being added when the
        // fragment manager restores the old one on recreation.
        mGridviewFragment = (ImageGridFragment) mFragManager.findFragmentByTag(TAG);
        if (mGridviewFragment == null) {
            mGridviewFragment = new ImageGridFragment();
            final FragmentTransaction ft = mFragManager.beginTransaction();
            ft.add(android.R.id.content, mGridviewFragment, TAG);
            ft.commit();
        }

        // Set on both a new and a restored fragment, so clicks reach this activity instance.
        mGridviewFragment.setOnItemClickDelegate(this);
        setDefaultFont();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");

        if (mClearCache) {
            mDetailImageDiskCache.clearCache();
        }

        // The thumbnail cache is fetched only here, just to clear it.
        mThumbnailCache = BitmapCache.getBitmapCache(this);
        mThumbnailCache.clearCaches();
        CacheMediaInfo.clearCaches();

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-applies the fullscreen flag after a configuration change.
        updateSystemWindowStatus();
        super.onConfigurationChanged(newConfig);
    }

    private void updateSystemWindowStatus() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager
                .LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onItemClick(CameraMediaItem item, int position) {
        // Both branches only log; other item types are ignored.
        if (item.getType() == 2) {
            Log.d(TAG, "video onclick");
        } else if (item.getType() == 1) {
            Log.d(TAG, "image onclick");
        }
    }

    private void ensureCameraConnected() {
        // The listener ignores the session result.
        mCameraController.openSession(new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int type, int statusCode, Object result) {
            }
        });
    }


    private void setDefaultFont() {
        try {
            Typeface tface = Typeface.createFromAsset(getAssets(), "fonts/Helvetica.ttf"); // font for normal text
            // Writing the static DEFAULT field changes, for the whole process, the typeface that
            // later code reading Typeface.DEFAULT receives.
            Field field = Typeface.class.getDeclaredField("DEFAULT");
            field.setAccessible(true);
            field.set(null, tface);
            // The font is cached before the MONOSPACE swap, so it stays cached even if that second
            // reflective write fails.
            MainStatus.setCachedTypeface(tface);

            field = Typeface.class.getDeclaredField("MONOSPACE");
            field.setAccessible(true);
            field.set(null, tface);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        AppActiveUtils.finish(TAG);
        super.finish();
    }

    @Override
    public void onBackPressed() {
        AppActiveUtils.onBackKeyPress(TAG);
        super.onBackPressed();
    }

    @Override
    public void startActivity(Intent intent) {
        // AppActiveUtils is notified, with null arguments, before each launch.
        AppActiveUtils.startActivity(null, null);
        super.startActivity(intent);
    }
}
