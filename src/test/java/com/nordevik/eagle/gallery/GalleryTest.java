package com.nordevik.eagle.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.nordevik.eagle.EagleSharedReference;
import com.nordevik.eagle.MainStatus;
import com.nordevik.eagle.R;
import com.nordevik.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.camera.CameraStandIn;

/** The camera gallery as Home opens it, against the camera stand-in serving DCIM/100MEDIA. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private CameraStandIn camera;
    private File media;
    private File phone;

    @Before
    public void setUp() throws Exception {
        media = new File(tmp.getRoot(), "camera/DCIM/100MEDIA");
        media.mkdirs();
        phone = tmp.newFolder("phone");
        camera = new CameraStandIn(new File(tmp.getRoot(), "camera"));
        camera.start(System.getProperty("eagle.camera.addr"));
        // What Home does before the gallery opens: preferences and the storage folder.
        EagleSharedReference.getSharedReference(RuntimeEnvironment.getApplication());
        FileUtils.setStorageFolder(phone.getPath(), false);
        MainStatus.getSharedMainStatus().getDownloadingList().clear();
        MainStatus.getSharedMainStatus().getDownloadedList().clear();
        BitmapCache.getBitmapCache(null).clearCaches();
    }

    @After
    public void tearDown() {
        camera.stop();
    }

    @Test
    public void browseListsPhotosAndVideosWithThumbnails() throws Exception {
        jpeg("IMG_0001.JPG", Color.RED);
        jpeg("IMG_0002.JPG", Color.BLUE);
        video("MOV_0003.MP4", 1000);
        GalleryActivity gallery = openGallery(true);
        final GridView grid = gallery.findViewById(R.id.gridview);
        waitFor(() -> grid.getChildCount() == 2 && cell(grid, 0).isLoaded() && cell(grid, 1).isLoaded());

        gallery.getActionBar().selectTab(gallery.getActionBar().getTabAt(0)); // Videos
        waitFor(() -> grid.getChildCount() == 1 && cell(grid, 0).isLoaded()
                && "1080P".equals(text(cell(grid, 0), "1080P")));
        assertTrue(camera.requests().contains("GET /DCIM/100MEDIA/MOV_0003.MP4?act=info HTTP/1.1"));
    }

    @Test
    public void emptyCameraShowsNoPhotos() throws Exception {
        GalleryActivity gallery = openGallery(true);
        final TextView none = gallery.findViewById(R.id.noImageMediaView);
        waitFor(() -> none.getVisibility() == View.VISIBLE);
        assertEquals(gallery.getString(R.string.gallery_no_media_indicator_no_photos), none.getText().toString());
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the gallery with the intent Home sends. */
    private GalleryActivity openGallery(boolean stillMode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class);
        intent.putExtra("intent.key.z.camera.mode.still.boolean", stillMode);
        return Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
    }

    private static ThumbnailView cell(GridView grid, int i) {
        return (ThumbnailView) grid.getChildAt(i);
    }

    private static String text(View root, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : ((TextView) found.get(0)).getText().toString();
    }

    private static void tap(GridView grid, ThumbnailView cell) {
        Rect r = cell.getRect();
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
    }

    /** Runs the main looper (and its clock, a little) until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private File jpeg(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(media, name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_F_NUMBER, "28/10");
        exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "1/250");
        exif.setAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, "200");
        exif.setAttribute(ExifInterface.TAG_EXPOSURE_BIAS_VALUE, "-1/3");
        exif.setAttribute(ExifInterface.TAG_PIXEL_X_DIMENSION, "64");
        exif.setAttribute(ExifInterface.TAG_PIXEL_Y_DIMENSION, "48");
        exif.saveAttributes();
        return file;
    }

    private File video(String name, int length) throws Exception {
        File file = new File(media, name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[length]);
        }
        return file;
    }
}
