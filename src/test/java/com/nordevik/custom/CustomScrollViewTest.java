/*
 * Checks CustomScrollView's drawing and touch handling by drawing it onto an off-screen bitmap and
 * dispatching raw touch events. carousel builds the view in an empty activity, lays it out, adds
 * the entries and records each mode change in mScrolls, and settle draws frame by frame until the
 * view stops invalidating itself. The expected text positions are computed with mPaint, so they
 * assume the carousel measures its text at the same size.
 */
package com.nordevik.custom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The control screen's mode carousel, with its default sizes, on a screen wide enough for four entries. */
@Config(qualifiers = "w1200dp-h1600dp")
@RunWith(RobolectricTestRunner.class)
public class CustomScrollViewTest {
    private final List<String> mScrolls = new ArrayList<>();
    private final Paint mPaint = new Paint();
    private Canvas mCanvas;

    private CustomScrollView carousel(String... names) {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        CustomScrollView v = new CustomScrollView(a, Robolectric.buildAttributeSet().build());
        a.setContentView(v);
        // Idling lets the layout pass run, so getWidth and getHeight are non-zero when the bitmap
        // is created below, where a zero size would make createBitmap throw.
        shadowOf(Looper.getMainLooper()).idle();
        for (String n : names) {
            v.addItem(n);
        }
        v.setEnable(true);
        // Each change is recorded as before>now, for example A>E.
        v.setOnScrollModeListener((before, now) -> mScrolls.add(before + ">" + now));
        mCanvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        // The offsets in the tests are measured with this paint, so they match only if the
        // carousel draws its text at 40 px as well.
        mPaint.setTextSize(40);
        return v;
    }

    /** Draws until the slide ends, then waits for the carousel to take touches again. */
    private void settle(CustomScrollView v) {
        // Up to 200 frames are drawn, continuing while each draw schedules another frame and
        // stopping at the first draw that does not.
        for (int frame = 0; frame < 200; frame++) {
            shadowOf(v).clearWasInvalidated();
            v.draw(mCanvas);
            if (!shadowOf(v).wasInvalidated()) {
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and event time are both 0.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void selectionSetBeforeTheFirstDrawSlidesFromThePreviousEntry() {
        CustomScrollView v = carousel("A", "BB", "C");
        v.setMode("C");
        v.draw(mCanvas); // works out the slide
        // Only the second draw's text events are kept.
        shadowOf(mCanvas).resetCanvasHistory();
        v.draw(mCanvas); // its first step, 16 px to the left, with "A" centred on the dot at the start
        assertEquals("A", shadowOf(mCanvas).getDrawnTextEvent(0).text);
        // For a view 1200 px wide, with A measuring 24 px, the expected x is 600 - 12 - 16 = 572.
        assertEquals(v.getWidth() / 2 - mPaint.measureText("A") / 2 - 16, shadowOf(mCanvas).getDrawnTextEvent(0).x, 0.01);
    }

    @Test
    public void entryAddedAfterARemovalTakesItsOwnTaps() {
        CustomScrollView v = carousel("A", "B", "C", "D");
        settle(v);
        v.removeItem("B");
        v.addItem("E");
        settle(v);
        // The centre of E: starting from the right edge of the centred A, across C and D with 50
        // px after each entry, then half of E's width.
        float x = v.getWidth() / 2 + mPaint.measureText("A") / 2 + 50 + mPaint.measureText("C") + 50 + mPaint.measureText("D") + 50 + mPaint.measureText("E") / 2;
        touch(v, MotionEvent.ACTION_DOWN, x, 10);
        touch(v, MotionEvent.ACTION_UP, x, 10);
        // Only one change is recorded, because the tap selects E directly.
        assertEquals("[A>E]", mScrolls.toString());
    }

    @Test
    public void swipeAfterTheSelectedLastEntryWasRemoved() {
        CustomScrollView v = carousel("A", "B", "C");
        v.setMode("C");
        settle(v);
        v.removeItem("C");
        View root = v.getRootView();
        // a finger below the carousel, across the screen to the right
        touch(root, MotionEvent.ACTION_DOWN, 1, root.getHeight() - 1);
        touch(root, MotionEvent.ACTION_MOVE, root.getWidth() - 1, root.getHeight() - 1);
        // The removal left B selected, and a rightward swipe moves the selection to the previous
        // entry, A.
        assertEquals("[B>A]", mScrolls.toString());
    }
}
