package com.nordevik.eagle;

import android.app.Application;
import android.os.Environment;

import com.nordevik.ble.BleController;
import com.nordevik.eaglecontroller.CameraController;
import com.nordevik.jpush.JPushReceiveAction;
import com.nordevik.upgrade.UpgradeManager;

import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The application every Robolectric test runs (robolectric.properties: application=...). It sets
 * up the simulated phone the way a real one is: external storage mounted, and bindService creating
 * and binding the real service (AntAgent binds AntCoreService from every activity's onResume;
 * Robolectric otherwise answers bindService with a null binder). Robolectric keeps app classes
 * loaded from one test to the next, so the app's process-wide singletons are dropped here and each
 * test starts like a new process.
 */
public class EagleTestApp extends Application {
    static {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    private static final Class<?>[] SINGLETONS = {CameraController.class, BleController.class,
            UpgradeManager.class, EagleSharedReference.class, MainStatus.class, JPushReceiveAction.class};

    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (Class<?> c : SINGLETONS) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    try {
                        f.setAccessible(true);
                        f.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        super.onCreate();
    }
}
