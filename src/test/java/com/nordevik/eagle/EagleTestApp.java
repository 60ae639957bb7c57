package com.nordevik.eagle;

import android.app.Application;
import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The application every Robolectric test runs (robolectric.properties: application=...). It sets
 * up the simulated phone the way a real one is: external storage mounted, and bindService creating
 * and binding the real service (AntAgent binds AntCoreService from every activity's onResume;
 * Robolectric otherwise answers bindService with a null binder).
 */
public class EagleTestApp extends Application {
    static {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
    }
}
