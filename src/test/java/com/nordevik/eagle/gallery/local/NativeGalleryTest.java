/*
 * Drives the phone's own gallery screens under Robolectric, with a ContentProvider registered for
 * the "media" authority, so the gallery's MediaStore queries are answered from rows this test
 * builds. setUp writes a three-byte file under DCIM/<album>/ for each row and records its id,
 * path, bucket and taken time. Deletions and shares can therefore be checked both on disk and in
 * the row lists. Tests find views by walking the decor view tree for visible text or view type,
 * then click, long-click or dispatch touches. waitUntil lets the gallery's background scan and
 * thumbnail loads reach the main looper. delete() edits the row lists, so counts read after a
 * deletion show what the gallery removed through the resolver.
 */
package com.nordevik.eagle.gallery.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.iv.ant.AntCoreService;
import com.nordevik.custom.CusImageEditView;
import com.nordevik.eagle.R;
import com.nordevik.eagle.gallery.MoviePlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The phone gallery as Home's action bar opens it, over a MediaStore stand-in for the "media"
 * authority that answers from rows this test made.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeGalleryTest {

    /** Answers image and video queries from its own rows; honours the "_data LIKE '%X%'" filter. */
    public static class MediaRows extends ContentProvider {
        /**
         * Rows are Object arrays in this column order, and query and delete index them by
         * position: r[0] is the id, r[1] the path and r[4] the taken time.
         */
        static final String[] COLS = {"_id", "_data", "bucket_id", "bucket_display_name", "datetaken"};
        final List<Object[]> images = new ArrayList<>();
        final List<Object[]> videos = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        private List<Object[]> rows(Uri uri) {
            // A URI path containing "/video/" reads the video rows. Every other URI reads the
            // image rows.
            return uri.getPath().contains("/video/") ? videos : images;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String selection, String[] args, String sort) {
            // Takes the text between "'%" and "%'", so the selection must contain such a pattern.
            // For "_data LIKE '%EYED%'" this gives EYED. Projection, arguments and sort order are
            // ignored.
            String like = selection.substring(selection.indexOf("'%") + 2, selection.indexOf("%'"));
            MatrixCursor c = new MatrixCursor(COLS);
            List<Object[]> sorted = new ArrayList<>(rows(uri));
            // Sorts by taken time, oldest first, whatever sort order is asked for. Any
            // newest-first order on screen is therefore the gallery's own.
            sorted.sort((a, b) -> Long.compare((Long) a[4], (Long) b[4]));
            // A case-sensitive substring test on the path stands in for LIKE '%X%'. "EYED"
            // therefore also matches the EYED_trip paths.
            for (Object[] r : sorted) if (((String) r[1]).contains(like)) c.addRow(r);
            return c;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int before = rows(uri).size();
            // Only the first selection argument is used, matched against the id. The selection
            // text is ignored, and the number of rows removed is returned.
            rows(uri).removeIf(r -> r[0].equals(args[0]));
            return before - rows(uri).size();
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private MediaRows mMedia;
    private File mDcim;
    /**
     * Base taken time in milliseconds. add() offsets it by whole minutes, so the minute arguments
     * alone set the order.
     */
    private long mTime = 1_700_000_000_000L;

    @Before
    public void setUp() throws IOException {
        // Mounted storage lets the gallery scan. unmountedStorageListsNoAlbums overrides this
        // state for its own test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every screen binds the analytics service on resume.
        android.app.Application app = RuntimeEnvironment.getApplication();
        // A bind to this component is answered with the binder of a service Robolectric creates,
        // so binding succeeds within the test.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AntCoreService.class),
                Robolectric.setupService(AntCoreService.class).onBind(null));
        // MediaStore content URIs use the "media" authority, so the gallery's queries and deletes
        // reach this provider.
        mMedia = Robolectric.setupContentProvider(MediaRows.class, "media");
        mDcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        // Album "EYED": one video (newest) and ten photos; album "EYED_trip": two photos; and a
        // camera photo the gallery's query leaves out.
        add(mMedia.videos, "100", "EYED", "MOV_0001.MP4", 20);
        // Minute offsets set the order: photos at minutes 1 to 10, the video at minute 20 (newest
        // in EYED), the trip photos at 11 and 12, and the camera photo at 13.
        for (int i = 1; i <= 10; i++) add(mMedia.images, "" + i, "EYED", "IMG_000" + i + ".JPG", i);
        add(mMedia.images, "11", "EYED_trip", "IMG_0011.JPG", 11);
        add(mMedia.images, "12", "EYED_trip", "IMG_0012.JPG", 12);
        add(mMedia.images, "13", "Camera", "IMG_0013.JPG", 13);
    }

    /**
     * Each file gets three bytes, so it exists with content. The row's bucket id is "b" plus the
     * album name, and the taken time is mTime + minute × 60,000; for example, minute 11 gives
     * mTime + 660,000.
     */
    private void add(List<Object[]> rows, String id, String album, String name, int minute) throws IOException {
        File dir = new File(mDcim, album);
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{1, 2, 3});
        }
        rows.add(new Object[]{id, f.getPath(), "b" + album, album, mTime + minute * 60_000L});
    }

    // ---- helpers ----

    private static void waitUntil(BooleanSupplier done) {
        // Fails after 10 s of wall time. Each round advances the looper by 20 ms and then sleeps 5
        // ms in real time.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Walks the tree depth first and includes root itself, so results come in tree order and
     * get(0) is the first match.
     */
    private static <T extends View> List<T> all(View root, Class<T> cls) {
        List<T> found = new ArrayList<>();
        if (cls.isInstance(root)) found.add(cls.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), cls));
            }
        }
        return found;
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    private static TextView text(Activity a, String s) {
        for (TextView tv : all(root(a), TextView.class)) {
            // Needs an exact text match and a shown view. A null result is used both as "not found
            // yet" and to assert that something is absent.
            if (tv.getText().toString().equals(s) && tv.isShown()) return tv;
        }
        return null;
    }

    /** The gallery as Home's action bar starts it, once its scan has been shown. */
    private static NativeGalleryActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NativeGalleryActivity.class);
        NativeGalleryActivity a = Robolectric.buildActivity(NativeGalleryActivity.class, intent).setup().get();
        // Waits until exactly one RecyclerView exists and it has laid out at least one child.
        waitUntil(() -> all(root(a), RecyclerView.class).size() == 1
                && all(root(a), RecyclerView.class).get(0).getChildCount() > 0);
        return a;
    }

    private static GridView albumGrid(Activity a, String album) {
        TextView title = text(a, album);
        // The album title and its thumbnail grid share a parent. A title that is not shown gives
        // null here, and the call then fails.
        return ((View) title.getParent()).findViewById(R.id.partThumbnail);
    }

    /** Tile i of an album row, once the grid has laid it out. */
    private static View tile(Activity a, String album, int i) {
        // Child i exists only once the grid has laid out more than i children.
        waitUntil(() -> albumGrid(a, album).getChildCount() > i);
        return albumGrid(a, album).getChildAt(i);
    }

    private static CusImageEditView currentPage(ViewPager pager) {
        // Pages carry their position as view id and keep their CusImageEditView in the tag.
        return (CusImageEditView) pager.findViewById(pager.getCurrentItem()).getTag();
    }

    private static void tap(View v, float x, float y) {
        // Down and up share one timestamp and no looper time passes between them, so the touch
        // counts as a tap.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    // ---- jobs ----

    @Test
    public void openShowsAlbumsWithCountsTilesAndTotals() {
        NativeGalleryActivity a = open();

        // One album list only: the one built before the scan finished is gone.
        assertEquals(1, all(root(a), CusAlbumsGalleryView.class).size());
        assertNotNull(text(a, "EYED"));
        assertNull(text(a, "Camera"));
        // 11 items: 8 tiles, the last one standing for itself and 3 more.
        assertEquals(8, albumGrid(a, "EYED").getAdapter().getCount());
        assertEquals("4", ((TextView) tile(a, "EYED", 7).findViewById(R.id.thumbnailCountTv)).getText().toString());
        assertEquals(2, albumGrid(a, "EYED_trip").getAdapter().getCount());
        // Totals count EYED and EYED_trip only: one video and 10 + 2 photos, without the camera
        // photo.
        assertNotNull(text(a, "1 Video 、12 Photos"));
        // Thumbnails arrive in their own rows.
        waitUntil(() -> ((ImageView) tile(a, "EYED_trip", 1).findViewById(R.id.partGridIv)).getDrawable() != null);

        mMedia.images.clear();
        mMedia.videos.clear();
        // Opened without Home's intent. With both row lists empty, the screen shows the
        // empty-gallery text.
        NativeGalleryActivity empty = Robolectric.buildActivity(NativeGalleryActivity.class).setup().get();
        waitUntil(() -> text(empty, "No photos、videos") != null);
    }

    @Test
    public void albumGridOpensDetailPagerThatSwipesAndZooms() {
        NativeGalleryActivity a = open();
        text(a, "EYED_trip").performClick();

        // The album's grid: a date header, then its photos newest first.
        CusPhotoGalleryView photos = all(root(a), CusPhotoGalleryView.class).get(0);
        // The album holds IMG_0012 (minute 12) and IMG_0011 (minute 11), so two thumbnails mean
        // the grid is complete.
        waitUntil(() -> all(photos, ImageView.class).stream().filter(v -> v.getId() == R.id.thumbnailIv).count() == 2);
        assertNotNull(text(a, "EYED_trip"));
        // The first thumbnail is the newest, IMG_0012, so the pager opens at position 0 with
        // IMG_0011 at position 1.
        all(photos, ImageView.class).stream().filter(v -> v.getId() == R.id.thumbnailIv).findFirst().get().performClick();

        NativeDetailViewPager detail = all(root(a), NativeDetailViewPager.class).get(0);
        ViewPager pager = all(detail, ViewPager.class).get(0);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(detail.getCurrentThumbnail().path.endsWith("IMG_0012.JPG"));
        pager.setCurrentItem(1);
        // The page for position 1 is found by view id only after the pager has laid it out.
        waitUntil(() -> pager.findViewById(1) != null);
        assertTrue(detail.getCurrentThumbnail().path.endsWith("IMG_0011.JPG"));

        CusImageEditView image = currentPage(pager);
        waitUntil(() -> image.getBitmap() != null);
        float before = scaleOf(image);
        // Two taps at one spot with no looper time between them make a double tap, and the page
        // zooms in.
        tap(image, 10, 10);
        tap(image, 10, 10);
        assertTrue(scaleOf(image) > before);
    }

    private static float scaleOf(ImageView v) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        // m[0] is Matrix.MSCALE_X, the horizontal scale of the image matrix.
        return m[0];
    }

    @Test
    public void videoItemPlaysInMoviePlayer() {
        NativeGalleryActivity a = open();
        // Tile 0 of EYED is the video, the album's newest item at minute 20.
        tile(a, "EYED", 0).performClick();

        ViewPager pager = all(root(a), ViewPager.class).get(0);
        waitUntil(() -> pager.findViewById(0) != null);
        // Child 1 of the video page is its play button.
        View play = ((ViewGroup) pager.findViewById(0)).getChildAt(1);
        play.performClick();

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MoviePlayerActivity.class.getName(), next.getComponent().getClassName());
        // The player gets the video's file path, not a MediaStore id.
        assertTrue(next.getDataString().endsWith("EYED/MOV_0001.MP4"));
        MoviePlayerActivity player = Robolectric.buildActivity(MoviePlayerActivity.class, next).setup().get();
        assertFalse(player.isFinishing());
        assertEquals("MOV_0001.MP4", player.getActionBar().getTitle().toString());
    }

    @Test
    public void selectModeSelectsSharesAndDeletes() {
        NativeGalleryActivity a = open();
        // A long click enters selection mode without selecting the tile.
        // oneItemSharesWithChooserTitle shares only the tile clicked after the long click.
        tile(a, "EYED", 0).performLongClick();
        text(a, "Select all").performClick();
        // Everything but the "more" tile: 7 of "EYED" and 2 of "EYED_trip".
        assertNotNull(text(a, "9 items selected"));
        text(a, "Deselect all").performClick();
        assertNotNull(text(a, "Tap to select"));
        text(a, "Select all").performClick();

        CusBottomBar bar = all(root(a), CusBottomBar.class).get(0);
        // Child 0 of the bottom bar shares and child 1 deletes. With more than one item selected,
        // the send uses the multiple-stream action with file URIs.
        bar.getChildAt(0).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(9, streams.size());
        assertEquals("file", streams.get(0).getScheme());
        assertTrue(new File(streams.get(0).getPath()).exists());

        bar.getChildAt(1).performClick();
        text(a, "Delete 9 pictures").performClick();
        // The progress dialog shows while the files go, out of the whole selection.
        ProgressBar progress = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.deletePb);
        File gone = new File(streams.get(0).getPath());
        // EYED_trip's title disappears once both of its photos are gone, and the first shared file
        // is gone from disk.
        waitUntil(() -> !gone.exists() && text(a, "EYED_trip") == null);
        assertEquals(9, progress.getMax());
        assertEquals(9, progress.getProgress());

        // The 9 selected items are the video, six EYED photos and both trip photos. That leaves 10
        // − 6 = 4 EYED photos plus the camera photo, 5 in all.
        assertEquals(5, mMedia.images.size()); // four photos of "EYED" and the camera's one
        assertTrue(mMedia.videos.isEmpty());
        assertEquals(4, albumGrid(a, "EYED").getAdapter().getCount());
        assertNotNull(text(a, "0 Video 、4 Photos"));
    }

    @Test
    public void deletingTheOlderDaysPhotoDropsItsDateHeader() throws IOException {
        // −3 × 24 × 60 = −4,320 minutes puts IMG_0014 before all the other rows and on another
        // day.
        add(mMedia.images, "14", "EYED_trip", "IMG_0014.JPG", -3 * 24 * 60); // three days earlier
        NativeGalleryActivity a = open();
        text(a, "EYED_trip").performClick();
        CusPhotoGalleryView photos = all(root(a), CusPhotoGalleryView.class).get(0);
        // Two days: a header, IMG_0012 and IMG_0011, then a header and IMG_0014.
        waitUntil(() -> photos.getAdapter().getItemCount() == 5 && thumbs(photos).size() == 3);
        // Thumbnail 2 is IMG_0014, the oldest. The long click enters selection mode and the click
        // selects it.
        thumbs(photos).get(2).performLongClick();
        thumbs(photos).get(2).performClick();
        all(root(a), CusBottomBar.class).get(0).getChildAt(1).performClick();
        text(a, "Delete 1 pictures").performClick();

        waitUntil(() -> photos.getAdapter().getItemCount() < 5);
        // What remains is the newer day's header with IMG_0012 and IMG_0011.
        assertEquals(3, photos.getAdapter().getItemCount()); // the emptied day's header is gone too
    }

    @Test
    public void photoDeletedInADetailOpenedFromTheAlbumListLeavesTheTotals() {
        NativeGalleryActivity a = open();
        // Tile 0 of EYED_trip is IMG_0012, the album's newest.
        tile(a, "EYED_trip", 0).performClick();
        NativeDetailViewPager detail = all(root(a), NativeDetailViewPager.class).get(0);
        // The top bar's first right-hand button deletes, after the confirming dialog.
        detail.getActionBar().findViewWithTag(CusTopBarView.TAG_VIEW_RIGHT_ONE).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File gone = new File(mDcim, "EYED_trip/IMG_0012.JPG");
        waitUntil(() -> !gone.exists());
        // Runs what the deletion posted back to the main thread before the back key is sent.
        shadowOf(Looper.getMainLooper()).idle();

        // Back returns to the album list, whose totals must drop from 12 photos to 11.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitUntil(() -> text(a, "1 Video 、11 Photos") != null);
    }

    private static List<ImageView> thumbs(View photos) {
        List<ImageView> found = new ArrayList<>();
        // Keeps tree order, so the index follows the grid's on-screen order.
        for (ImageView v : all(photos, ImageView.class)) if (v.getId() == R.id.thumbnailIv) found.add(v);
        return found;
    }

    @Test
    public void oneItemSharesWithChooserTitle() {
        NativeGalleryActivity a = open();
        tile(a, "EYED_trip", 0).performLongClick();
        // Tile 1 is IMG_0011. Only this one item is selected, so the share uses the single-item
        // send action.
        tile(a, "EYED_trip", 1).performClick();
        all(root(a), CusBottomBar.class).get(0).getChildAt(0).performClick();

        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("Please choose", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Share", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.toString().startsWith("file://") && stream.getPath().endsWith("IMG_0011.JPG"));
    }

    // ---- error path ----

    @Test
    public void unmountedStorageListsNoAlbums() {
        // Overrides the mounted state from setUp before the activity is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        NativeGalleryActivity a = Robolectric.buildActivity(NativeGalleryActivity.class).setup().get();
        // A single idle with no waitUntil: the test checks only that the screen stays open and
        // lists no album.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        assertNull(text(a, "EYED"));
    }
}
