/*
 * Drives the camera gallery screens end to end under Robolectric with native graphics, against a
 * camera server started on the address in the eagle.camera.addr system property and rooted at a
 * temporary folder. Each test writes JPEGs with fixed EXIF tags, or zero-filled video files, into
 * DCIM/100MEDIA, opens the gallery with a still or video mode extra, and then steers it with
 * synthetic touches, action-mode menu items and dialog buttons. Work that finishes off the main
 * thread is awaited with waitFor, which advances the main looper and also sleeps in real time.
 * setUp resets the process-wide download lists, bitmap cache and storage folder, so one test's
 * downloads never count in another's size-based waits.
 */
package com.nordevik.eagle.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordevik.eagle.EagleSharedReference;
import com.nordevik.eagle.MainStatus;
import com.nordevik.eagle.R;
import com.nordevik.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.camera.CameraStandIn;

/** The camera gallery as Home opens it, against the camera stand-in serving DCIM/100MEDIA. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    /**
     * 256 << 20 is 268,435,456 bytes. A sparse file of this size costs no real disk space, yet it
     * is large enough that the transfer is still running when a test pauses or cancels it.
     */
    private static final long BIG = 256L << 20;
    /**
     * A fresh root for each test holds both sides: "camera" is the card the server reads, and
     * "phone" is where saves land.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private CameraStandIn camera;
    private File media;
    private File phone;

    @Before
    public void setUp() throws Exception {
        // The server is rooted at tmp/camera, so any file placed here is what the gallery lists,
        // and deleting it here changes what the server reports.
        media = new File(tmp.getRoot(), "camera/DCIM/100MEDIA");
        media.mkdirs();
        phone = tmp.newFolder("phone");
        camera = new CameraStandIn(new File(tmp.getRoot(), "camera"));
        // The same property is later passed to ServerUriUtil.buildDCIMRequest, so expected URLs
        // point at this server.
        camera.start(System.getProperty("eagle.camera.addr"));
        // What Home does before the gallery opens: preferences and the storage folder.
        EagleSharedReference.getSharedReference(RuntimeEnvironment.getApplication())
                .setAppSharePreference(EagleSharedReference.REF_KEY_AUTO_SAVE_IMAGE, false); // the default
        // Saved and downloaded files are written into the phone folder, which the assertions on
        // saved files read.
        FileUtils.setStorageFolder(phone.getPath(), false);
        // MainStatus is a shared singleton, so entries left by an earlier test would satisfy the
        // size()-based waits too early.
        MainStatus.getSharedMainStatus().getDownloadingList().clear();
        MainStatus.getSharedMainStatus().getDownloadedList().clear();
        // Clears the shared cache, so thumbnails decoded in an earlier test are not reused for
        // files that have the same name but a different colour.
        BitmapCache.getBitmapCache(null).clearCaches();
    }

    @After
    public void tearDown() {
        camera.stop();
    }

    /**
     * Still mode (true) lists only the two JPEGs. The video shows up only after switching to the
     * videos tab. isLoaded on both cells makes the wait cover thumbnail fetches as well as layout.
     */
    @Test
    public void browseListsPhotosAndVideosWithThumbnails() throws Exception {
        jpeg("IMG_0001.JPG", Color.RED);
        jpeg("IMG_0002.JPG", Color.BLUE);
        video("MOV_0003.MP4", 1000);
        GalleryActivity gallery = openGallery(true);
        final GridView grid = gallery.findViewById(R.id.gridview);
        waitFor(() -> grid.getChildCount() == 2 && cell(grid, 0).isLoaded() && cell(grid, 1).isLoaded());

        // Tab 0 is videos and tab 1 is photos, as the download test's tab switch also shows.
        gallery.getActionBar().selectTab(gallery.getActionBar().getTabAt(0)); // Videos
        // The file is 1000 zero bytes, so the "1080P" label and the length checked next are not
        // read from the file's content.
        waitFor(() -> grid.getChildCount() == 1 && cell(grid, 0).isLoaded() && hasText(cell(grid, 0), "1080P"));
        assertTrue(hasText(cell(grid, 0), "00:01")); // resolution and length from ?act=info
    }

    @Test
    public void emptyCameraShowsNoPhotos() throws Exception {
        // With an empty card folder, still mode shows the indicator with the photo-specific
        // wording.
        GalleryActivity gallery = openGallery(true);
        final TextView none = gallery.findViewById(R.id.noImageMediaView);
        waitFor(() -> none.getVisibility() == View.VISIBLE);
        assertEquals(gallery.getString(R.string.gallery_no_media_indicator_no_photos), none.getText().toString());
    }

    @Test
    public void openImageShowsExifPagesSavesAndDeletes() throws Exception {
        jpeg("IMG_0001.JPG", Color.RED);
        jpeg("IMG_0002.JPG", Color.BLUE);
        GalleryActivity gallery = openGallery(true);
        final GridView grid = gallery.findViewById(R.id.gridview);
        waitFor(() -> grid.getChildCount() == 2);
        // Both JPEGs get the same EXIF, so only the pixel colour on the next page shows which file
        // a page holds.
        tap(grid, cell(grid, 0)); // newest first: IMG_0002
        final DetailedImageActivity2 detail = Robolectric.buildActivity(DetailedImageActivity2.class,
                shadowOf(gallery).getNextStartedActivity()).setup().get();
        // The EXIF block is filled in after the page appears, so the test waits for its container
        // to become visible before reading the fields.
        waitFor(() -> page(detail).findViewById(R.id.detailed_exif_info_container).getVisibility() == View.VISIBLE);
        // Expected text comes from jpeg(): f-number 2.8 gives F2.8, 0.004 s gives 1/250s, a bias
        // of -1/3 is shown rounded as -0.3EV, and the pixel dimensions give 64 x 48.
        assertEquals("F2.8", textOf(page(detail), R.id.exif_aperture_anchor));
        assertEquals("1/250s", textOf(page(detail), R.id.exif_shutter_speed));
        assertEquals("ISO 200", textOf(page(detail), R.id.exif_iso));
        assertEquals("-0.3EV", textOf(page(detail), R.id.exif_ev));
        assertEquals("64 x 48", textOf(page(detail), R.id.exif_size));

        final ViewPager pager = detail.findViewById(R.id.pager);
        // Page 1 is the next older image, IMG_0001, which is red.
        pager.setCurrentItem(1);
        waitFor(() -> ((ImageView) page(detail).findViewById(R.id.detailed_imageview)).getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) ((ImageView) page(detail).findViewById(R.id.detailed_imageview)).getDrawable()).getBitmap();
        // Checks the red channel only above 200, because JPEG compression at quality 90 shifts
        // exact pixel values.
        assertTrue(Color.red(shown.getPixel(8, 8)) > 200); // IMG_0001 is red

        shadowOf(detail).clickMenuItem(R.id.save);
        waitFor(() -> MainStatus.getSharedMainStatus().getDownloadedList().size() == 1);
        String saved = MainStatus.getSharedMainStatus().getDownloadedList().get(0).mSavedFileName;
        // Equal byte counts show the whole file was copied. The saved name keeps the card name and
        // adds a suffix after an underscore.
        assertTrue(saved.startsWith("IMG_0001_") && new File(phone, saved).length() == new File(media, "IMG_0001.JPG").length());

        shadowOf(detail).clickMenuItem(R.id.delete);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // After the confirmed delete, the pager drops from two pages to one and the file is gone
        // from the card folder.
        waitFor(() -> pager.getAdapter().getCount() == 1);
        assertFalse(new File(media, "IMG_0001.JPG").exists());
    }

    @Test
    public void multiSelectDeletesARangeAndSavesAll() throws Exception {
        jpeg("IMG_0001.JPG", Color.RED);
        jpeg("IMG_0002.JPG", Color.GREEN);
        jpeg("IMG_0003.JPG", Color.BLUE);
        jpeg("IMG_0004.JPG", Color.BLACK);
        GalleryActivity gallery = openGallery(true);
        final GridView grid = gallery.findViewById(R.id.gridview);
        waitFor(() -> grid.getChildCount() == 4);
        // Newest first, cell 0 is IMG_0004 and cell 1 is IMG_0003. Holding on cell 0 and dragging
        // to cell 1 selects both, so the delete removes those two.
        longPress(grid, cell(grid, 0));
        touch(grid, cell(grid, 1), MotionEvent.ACTION_MOVE);
        touch(grid, cell(grid, 1), MotionEvent.ACTION_UP);
        actionMode(gallery).getMenu().performIdentifierAction(R.id.delete, 0);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // A null action mode means the selection mode ended after the delete.
        waitFor(() -> grid.getChildCount() == 2 && actionMode(gallery) == null);
        assertEquals(2, media.list().length); // IMG_0004 and IMG_0003 are gone

        // Holding and lifting on one cell enters selection mode. The select item then selects the
        // remaining two, which the queue size of 2 confirms.
        longPress(grid, cell(grid, 0));
        touch(grid, cell(grid, 0), MotionEvent.ACTION_UP);
        actionMode(gallery).getMenu().performIdentifierAction(R.id.select, 0);
        actionMode(gallery).getMenu().performIdentifierAction(R.id.save, 0);
        // getNextStartedActivity removes the intent it returns, so each started screen is checked
        // only once.
        assertEquals(DownloadActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, MainStatus.getSharedMainStatus().getMediaItemToBeDownload().size());
    }

    @Test
    public void videoPlaysInThePlayerOrIsQueuedForDownload() throws Exception {
        video("MOV_0001.MP4", 1000);
        // Video mode (false) lists only the video. Tapping it opens a dialog whose positive button
        // downloads and whose negative button plays.
        GalleryActivity gallery = openGallery(false);
        final GridView grid = gallery.findViewById(R.id.gridview);
        waitFor(() -> grid.getChildCount() == 1);
        tap(grid, cell(grid, 0));
        clickDialog(DialogInterface.BUTTON_NEGATIVE); // View
        Intent play = shadowOf(gallery).getNextStartedActivity();
        MoviePlayerActivity player = Robolectric.buildActivity(MoviePlayerActivity.class, play).setup().get();
        VideoView videoView = player.findViewById(R.id.video);
        // The player must stream from the camera URL for folder 100MEDIA with the same 0 and false
        // arguments, not from a downloaded copy.
        assertEquals(ServerUriUtil.buildDCIMRequest(System.getProperty("eagle.camera.addr"), 0, "100MEDIA", "MOV_0001.MP4", false),
                shadowOf(videoView).getVideoURIString());
        assertTrue(videoView.isPlaying());

        // The second tap on the same cell takes the other dialog branch, so one item is queued and
        // the download screen is started.
        tap(grid, cell(grid, 0));
        clickDialog(DialogInterface.BUTTON_POSITIVE); // Download
        assertEquals(DownloadActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
        assertEquals("MOV_0001.MP4", MainStatus.getSharedMainStatus().getMediaItemToBeDownload().get(0).getFileName());
    }

    @Test
    public void downloadManagerPausesResumesCancelsAndOpensDoneItems() throws Exception {
        jpeg("IMG_0001.JPG", Color.RED);
        jpeg("IMG_0002.JPG", Color.BLUE);
        try (RandomAccessFile big = new RandomAccessFile(new File(media, "MOV_0003.MP4"), "rw")) {
            big.setLength(BIG); // sparse: long enough to pause it half-way
        }
        // Video mode again, so the grid's only cell is the sparse video.
        GalleryActivity gallery = openGallery(false);
        final GridView grid = gallery.findViewById(R.id.gridview);
        waitFor(() -> grid.getChildCount() == 1);
        tap(grid, cell(grid, 0));
        clickDialog(DialogInterface.BUTTON_POSITIVE); // Download
        DownloadActivity downloads = Robolectric.buildActivity(DownloadActivity.class,
                shadowOf(gallery).getNextStartedActivity()).setup().get();
        final ListView rows = downloads.findViewById(R.id.downloadListView);
        final DownloadItem video = MainStatus.getSharedMainStatus().getDownloadingList().get(0);
        // Polls for up to 10 s of wall time. It stops as soon as any bytes are counted, so the
        // pause below lands part-way through the file.
        for (long end = System.nanoTime() + 10_000_000_000L; video.mByteLoaded == 0 && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle(); // until progress reaches the row, then back (pause) at once
        }
        assertTrue(((ProgressBar) rows.getChildAt(0).findViewById(R.id.downloadProgressBar)).getProgress() > 0);
        // Back on a running download asks first, and the positive button pauses it. The item's
        // code then turns to pause and the screen finishes.
        downloads.onBackPressed();
        clickDialog(DialogInterface.BUTTON_POSITIVE); // Pause
        waitFor(() -> video.mDownCode == DownloadItem.kDownCodePause);
        assertTrue(downloads.isFinishing());

        gallery.getActionBar().selectTab(gallery.getActionBar().getTabAt(1)); // Photos: queue both
        waitFor(() -> grid.getChildCount() == 2);
        longPress(grid, cell(grid, 0));
        touch(grid, cell(grid, 0), MotionEvent.ACTION_UP);
        actionMode(gallery).getMenu().performIdentifierAction(R.id.select, 0);
        actionMode(gallery).getMenu().performIdentifierAction(R.id.save, 0);
        // The new download screen lists three rows: the paused video and the two queued photos.
        // Row 2 is IMG_0001, and tapping its image view cancels it.
        downloads = Robolectric.buildActivity(DownloadActivity.class, shadowOf(gallery).getNextStartedActivity()).setup().get();
        final ListView rows2 = downloads.findViewById(R.id.downloadListView);
        waitFor(() -> rows2.getChildCount() == 3);
        rows2.getChildAt(2).findViewById(R.id.downloadImgView).performClick(); // cancel IMG_0001
        final List<DownloadItem> done = MainStatus.getSharedMainStatus().getDownloadedList();
        waitFor(() -> done.size() == 3);
        // A length of exactly BIG shows the resumed transfer neither lost nor repeated the bytes
        // fetched before the pause.
        assertEquals(BIG, new File(phone, video.mSavedFileName).length()); // resumed with Range, appended
        // Joining name and code into one string makes a failure report both values at once. The
        // cancelled item is first in the done list.
        assertEquals("IMG_0001.JPG " + DownloadItem.kDownCodeCancel, done.get(0).mMediaItem.getFileName() + " " + done.get(0).mDownCode);

        downloads.getActionBar().selectTab(downloads.getActionBar().getTabAt(1)); // Done
        waitFor(() -> rows2.getChildCount() == 3);
        // On the Done tab, row 0 is the cancelled IMG_0001, row 1 the video and row 2 IMG_0002,
        // which finished.
        assertEquals(downloads.getString(R.string.down_cancel), textOf(rows2.getChildAt(0), R.id.downloadTvSubTitle));
        rows2.getChildAt(2).performClick(); // IMG_0002, done
        final DetailedImageActivity2 local = Robolectric.buildActivity(DetailedImageActivity2.class,
                shadowOf(downloads).getNextStartedActivity()).setup().get(); // the local image pager
        waitFor(() -> page(local).findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // A width of 64 shows the saved JPEG decodes from the phone copy at its full size.
        assertEquals(64, ((BitmapDrawable) ((ImageView) page(local).findViewById(R.id.detailed_imageview)).getDrawable()).getBitmap().getWidth());
        rows2.getChildAt(1).performClick(); // the video, done
        assertEquals(MoviePlayerActivity.class.getName(), shadowOf(downloads).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelledSaveIsNotKeptAsASavedFile() throws Exception {
        try (RandomAccessFile big = new RandomAccessFile(new File(media, "IMG_0001.JPG"), "rw")) {
            big.setLength(BIG); // sparse: long enough to cancel it half-way
        }
        GalleryActivity gallery = openGallery(true);
        // Runs the save task directly on the app's folders instead of through the image screen's
        // menu.
        final DownloadFilesTask save = new DownloadFilesTask(gallery); // what the image screen's Save runs
        save.execute(new URL(ServerUriUtil.buildDCIMRequest(System.getProperty("eagle.camera.addr"), 0, "100MEDIA", "IMG_0001.JPG", false)));
        // While the transfer is in progress, the partial file sits under the card's plain name. A
        // finished save would instead leave a file whose name starts with "IMG_0001_".
        waitFor(() -> new File(phone, "IMG_0001.JPG").length() > 0);
        save.cancel(true); // the progress dialog's Cancel
        waitFor(() -> save.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertEquals(0, phone.list((dir, name) -> name.startsWith("IMG_0001_")).length); // no renamed, scanned copy
        assertTrue(save.getDownloadedFiles().isEmpty());
    }

    @Test
    public void deleteWithTheCameraUnreachableShowsTheFailureToast() throws Exception {
        jpeg("IMG_0001.JPG", Color.RED);
        GalleryActivity gallery = openGallery(true);
        final GridView grid = gallery.findViewById(R.id.gridview);
        waitFor(() -> grid.getChildCount() == 1);
        longPress(grid, cell(grid, 0));
        touch(grid, cell(grid, 0), MotionEvent.ACTION_UP);
        // Stopping the server after selecting but before deleting makes the delete request fail,
        // while the card folder itself stays untouched.
        camera.stop();
        actionMode(gallery).getMenu().performIdentifierAction(R.id.delete, 0);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        final String failed = gallery.getString(R.string.gallery_msg_cannot_delete_files);
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // The file still exists, so a failed request must not be reported as a deletion.
        assertTrue(new File(media, "IMG_0001.JPG").exists());
    }

    @Test
    public void downloadAnsweredWith400EndsAsUnknownError() throws Exception {
        jpeg("IMG_0001.JPG", Color.RED);
        GalleryActivity gallery = openGallery(true);
        final GridView grid = gallery.findViewById(R.id.gridview);
        waitFor(() -> grid.getChildCount() == 1);
        longPress(grid, cell(grid, 0));
        touch(grid, cell(grid, 0), MotionEvent.ACTION_UP);
        actionMode(gallery).getMenu().performIdentifierAction(R.id.save, 0);
        // The file is removed after it is queued but before the download screen starts, so the
        // queued request asks for a file that no longer exists.
        assertTrue(new File(media, "IMG_0001.JPG").delete()); // gone from the card: the camera answers 400
        DownloadActivity downloads = Robolectric.buildActivity(DownloadActivity.class,
                shadowOf(gallery).getNextStartedActivity()).setup().get();
        waitFor(() -> MainStatus.getSharedMainStatus().getDownloadedList().size() == 1);
        downloads.getActionBar().selectTab(downloads.getActionBar().getTabAt(1)); // Done
        final ListView rows = downloads.findViewById(R.id.downloadListView);
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals(downloads.getString(R.string.down_unknown_error), textOf(rows.getChildAt(0), R.id.downloadTvSubTitle));
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the gallery with the intent Home sends. */
    private GalleryActivity openGallery(boolean stillMode) {
        // The boolean extra chooses the mode: true lists photos and false lists videos, as the
        // tests use it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class);
        intent.putExtra("intent.key.z.camera.mode.still.boolean", stillMode);
        // setup() takes the activity through create, start, resume and visible, so its views are
        // attached before the test looks them up.
        return Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
    }

    /**
     * The index counts laid-out grid children, not adapter positions, and the cast assumes each
     * child is a ThumbnailView.
     */
    private static ThumbnailView cell(GridView grid, int i) {
        return (ThumbnailView) grid.getChildAt(i);
    }

    private static boolean hasText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Searches root and all of its descendants for views whose text matches.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    private static void tap(GridView grid, ThumbnailView cell) {
        touch(grid, cell, MotionEvent.ACTION_DOWN);
        // No looper time passes between down and up, so any posted long-press check never runs and
        // the gesture stays a tap.
        touch(grid, cell, MotionEvent.ACTION_UP);
    }

    /** Holds a finger on the cell past the long-press time; the caller lifts or drags it. */
    private static void longPress(GridView grid, ThumbnailView cell) {
        touch(grid, cell, MotionEvent.ACTION_DOWN);
        // 600 ms is longer than Android's default long-press timeout of 500 ms, so the posted
        // long-press callback runs while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** The grid hit-tests raw (screen) coordinates against each cell's visible rect. */
    private static void touch(GridView grid, ThumbnailView cell, int action) {
        Rect r = cell.getRect();
        // Down and event times are both 0, and meta state is 0. Only the action and the centre of
        // the cell's rect matter to the grid.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, r.centerX(), r.centerY(), 0));
    }

    /** The grid's selection mode; the fragment keeps it privately. */
    private static ActionMode actionMode(GalleryActivity gallery) throws Exception {
        Field field = ImageGridFragment.class.getDeclaredField("mActionMode");
        field.setAccessible(true);
        // Assumes the first fragment of the activity is the ImageGridFragment. The value is null
        // when no selection mode is active, which tests use to see that it ended.
        return (ActionMode) field.get(gallery.getSupportFragmentManager().getFragments().get(0));
    }

    /** Clicks a button of the dialog on screen; its listener runs from the main looper. */
    private static void clickDialog(int which) {
        // Takes the most recently shown dialog, so each call must follow the action that opens its
        // dialog. The idle then runs what the click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The pager page on screen. */
    private static View page(FragmentActivity activity) {
        // Returns the view of the first fragment whose user-visible hint is set, or null if no
        // fragment has it set.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getUserVisibleHint()) {
                return f.getView();
            }
        }
        return null;
    }

    private static String textOf(View root, int id) {
        // The view found must be a TextView, or the cast fails.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Runs the main looper (and its clock, a little) until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds. Each round advances the looper clock by 10 ms, so delayed posts run,
        // and then sleeps 10 ms in real time, so background threads progress. Before timing out
        // this gives about 5 s of looper time and at least 5 s of wall time.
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
        // A 64 x 48 bitmap in one colour, saved as JPEG at quality 90. EXIF is written afterwards,
        // and saveAttributes rewrites the file with the tags.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(media, name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_F_NUMBER, "2.8");
        exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.004");
        exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, "200");
        exif.setAttribute(ExifInterface.TAG_EXPOSURE_BIAS_VALUE, "-1/3");
        exif.setAttribute(ExifInterface.TAG_PIXEL_X_DIMENSION, "64");
        exif.setAttribute(ExifInterface.TAG_PIXEL_Y_DIMENSION, "48");
        exif.saveAttributes();
        return file;
    }

    /**
     * Writes length zero bytes. The file holds no real video data, only a name and a size.
     */
    private File video(String name, int length) throws Exception {
        File file = new File(media, name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[length]);
        }
        return file;
    }
}
