/*
 * Draws a camera-preview overlay on a 16×16 autofocus tile grid: an optional composition grid, a
 * touch-focus rectangle, highlighted focus tiles and face boxes, with the view sized to the
 * reference video's aspect ratio. A focus area is a packed int whose upper 16 bits mark the
 * selected columns and lower 16 bits the selected rows. The area is turned into a linear window
 * index, then into a centre point used for drawing. Taps run in the reverse direction, from point
 * to index to packed value, and are reported through the listener. Posted runnables hide the frame
 * or reset the result colours after a delay.
 */
package com.nordevik.eagle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class RectFrame extends View implements View.OnTouchListener {
    public static final int FOCUS_2_X_4_MODE = 1;
    public static final int FOCUS_6_X_8_MODE = 2;
    private static final String TAG = "RectFrame";
    /**
     * Largest raw-pixel distance on each axis at which a second tap still counts as the same point
     * for double-tap detection.
     */
    private static final int TOUCH_SAME_POINT_MAX_RANGE = 100;

    private final int ANIMATION_DELAY = 1500;
    private final int DOUBLE_TAP_PERIOD = 200;//ms
    private final int FRAME_DISPLAY_LONG_TIME = 5 * 1000; // ms

    /**
     * Callbacks for the two touch outcomes: a double tap reports a 0..1 position, and a single tap
     * reports the packed tile value of the window under the finger.
     */
    public interface OnTouchPositionChangeListener {
        public void onPositionDoubleClick(View view, float xRate, float yRate);
        public void onTileChanged(View view, int tileValue);
    }
    private OnTouchPositionChangeListener mOnTouchPositionChangeListener;
    public void setOnTouchPositionChangeListener(OnTouchPositionChangeListener onTouchPositionChangeListener) {
        this.mOnTouchPositionChangeListener = onTouchPositionChangeListener;
    }
    /**
     * The reference video size sets the aspect ratio in onMeasure and scales face rectangles in
     * setFaces, so it should be set before faces are passed in.
     */
    public void setVideoSize(int width, int height) {
        mReferenceVideoWidth = width;
        mReferenceVideoHeight = height;
        requestLayout();
    }
    public float getRectFrameWidth() {
        return mWidth;
    }
    public float getRectFrameHeight() {
        return mHeight;
    }

    public RectFrame(Context context) {
        this(context, null);
    }

    public RectFrame(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }
    private int kAFTileNum = 16;
    private int mAFTileIndex = 0x3000F;
    private Paint mPaintLine;
    private Paint mPaintFace;
    private Paint mPaintBg;
    private Paint mPaintGrid;
    private final float mStokeWidth = 4f;
    private final float mGridStokeWidth = 2f;
    /**
     * A 37-bit mask of preset focus cells, drawn by drawNormalFocusTile; zero draws none.
     */
    private long mNormalFocusTiles = 0;
    private float mAfTileSizeWidth, mAfTileSizeHeight;

    private float mReferenceVideoWidth;
    private float mReferenceVideoHeight;

    private boolean mIsRotated;
    private float mWidth;
    private float mHeight;
    private boolean DEBUG_GRID_ENABLE = false;

    private boolean mShowGrid;
    private int mGridVerticalLines;
    private int mGridHorizontalLines;

    private float mHalfWidth;
    private float mHalfHeight;

    private int mCurrentTile;
    private float mTouchCenterX;
    private float mTouchCenterY;
    private boolean mShowFrame;
    private Rect mTouchFocusRect;

    /* the number of how many tiles used after selection */
    private int mXTitles = 2;
    private int mYTitles = 4;
    private float mTouchFocusWidth;
    private float mTouchFocusHeight;
    private float mTouchFocusWidthHalf;
    private float mTouchFocusHeightHalf;
    private Paint mPaintFocusRect;

    private Rect mFrame;
    private Rect mInvalidate;

    /**
     * Runs ANIMATION_DELAY ms after a focus result: it restores white paints, clears the
     * highlighted preset cells and hides the frame.
     */
    private Runnable mFocusFinishRunnable = new Runnable() {
        @Override
        public void run() {
            mPaintFocusRect.setColor(Color.WHITE);
            mPaintFace.setColor(Color.WHITE);
            mNormalFocusTiles = 0;
            mShowFrame = false;
            invalidate();
        }
    };
    private Runnable mDismissFrameRunnable = new Runnable() {
        @Override
        public void run() {
            mShowFrame = false;
            invalidate();
        }
    };

    /**
     * Setting the software layer type lets the grid paint's shadow layer render, which hardware
     * acceleration would not draw for lines.
     */
    public RectFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaintLine = new Paint();
        mPaintLine.setColor(Color.BLACK);
        mPaintLine.setStyle(Style.FILL);

        mPaintFace = new Paint();
        mPaintFace.setColor(Color.WHITE);
        mPaintFace.setStrokeWidth(mStokeWidth);
        mPaintFace.setStyle(Style.STROKE);

        mPaintBg = new Paint();
        mPaintBg.setColor(Color.GRAY);
        mPaintBg.setStrokeWidth(mStokeWidth);
        mPaintBg.setStyle(Style.FILL);

        mPaintGrid = new Paint();
        mPaintGrid.setColor(Color.GRAY);
        mPaintGrid.setShadowLayer(2, 0, 0, Color.BLACK);
        mPaintGrid.setStrokeWidth(mGridStokeWidth);
        mPaintGrid.setStyle(Style.FILL);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        mPaintFocusRect = new Paint();
        mPaintFocusRect.setColor(Color.WHITE);
        mPaintFocusRect.setStrokeWidth(mStokeWidth);
        mPaintFocusRect.setStyle(Style.STROKE);

        mIsRotated = false;
        mReferenceVideoWidth = 0;
        mReferenceVideoHeight = 0;

        mTouchCenterY = -1;
        mTouchCenterX = -1;

        // In the layout editor no measure data is available yet, so dimension resources and a 4:3
        // video size give the preview a size.
        if  (isInEditMode()) {
            mWidth = getResources().getDimensionPixelSize(R.dimen.widget_rect_frame_size_width);
            mHeight = getResources().getDimensionPixelSize(R.dimen.widget_rect_frame_size_height);
            setVideoSize((int)mWidth, (int)(mWidth*3/4));
        }
        
        // mCurrentTile is still 0 here, which fails validation, so both tile counts become 0 and
        // no focus frame is drawn until a valid tile value is set.
        calculateFocusXYTile(mCurrentTile);
        updateTouchFocusRect(mWidth, mHeight);
        mShowFrame = false;
        mFrame = new Rect();
        mInvalidate = new Rect();

        setOnTouchListener(this);
    }

    /**
     * Tile size is one sixteenth of the measured view on each axis, and the focus rectangle spans
     * mXTitles by mYTitles tiles; for example, a 1600 px width gives 100 px tiles, and 2 columns
     * give a 200 px rectangle, 100 px each side of centre.
     */
    private void updateTouchFocusRect(float width,float height) {
        mAfTileSizeWidth = mWidth/kAFTileNum;
        mAfTileSizeHeight = mHeight/kAFTileNum;

        mTouchFocusWidth = mAfTileSizeWidth*mXTitles;
        mTouchFocusHeight = mAfTileSizeHeight*mYTitles;

        mTouchFocusWidthHalf = mTouchFocusWidth/2;
        mTouchFocusHeightHalf = mTouchFocusHeight/2;
    }

    /**
     * An invalid value zeroes both counts, and onDraw skips the frame whenever either count is 0.
     */
    private void calculateFocusXYTile(int tiles) {
        if (isTilesValid(tiles)) {
            calculateXYTiles(tiles);
        } else {
            mXTitles = 0;
            mYTitles = 0;
            mShowFrame = false;
            invalidate();
            Log.e(TAG, ">>tiles invalid,tiles:" + tiles);
        }
    }

    /**
     * Counts the set bits in each half; for example, 0x3000F has x half 0x3 (2 columns) and y half
     * 0xF (4 rows).
     */
    private void calculateXYTiles(int datas) {
        int x_datas = datas >> 16 & 0xFFFF;
        int y_datas = (datas & 0xFFFF);

        int x_rect_tiles = 0;
        while (x_datas > 0) {
            if ((x_datas&0x1) == 1) {
                x_rect_tiles++;
            }
            x_datas = x_datas >> 1;
        }

        // A 16-bit half holds at most 16 set bits, so this cap matches the grid size.
        if ( x_rect_tiles > kAFTileNum ) {
            x_rect_tiles = kAFTileNum;
        }
        mXTitles = x_rect_tiles;
        int y_rect_tiles = 0;
        while (y_datas > 0) {
            if ((y_datas&0x1) == 1) {
                y_rect_tiles++;
            }
            y_datas = y_datas >> 1;
        }

        if ( y_rect_tiles > kAFTileNum ) {
            y_rect_tiles = kAFTileNum;
        }

        mYTitles = y_rect_tiles;
    }

    /**
     * Valid only when both halves are nonzero and each holds one unbroken run of set bits, for
     * example 0x3 or 0x3C0; a value such as 0x5 fails because a clear bit follows a set one.
     */
    private boolean isTilesValid(int datas) {
        boolean result = false;
        Log.i(TAG, ">>tiles :" + datas);

        int x_datas = datas >> 16 & 0xFFFF;
        int y_datas = (datas & 0xFFFF);

        if (x_datas <= 0 || y_datas <= 0) {
            return result;
        }

        // The flag marks that the run has begun, so any later clear bit rejects the value; high
        // clear bits are never seen because the loop stops once the value reaches 0.
        boolean start = false;
        while (x_datas>0) {
            if ((x_datas&0x1) == 1) {
                if ( !start ) start = true;
            } else {
                if (start) return result;
            }
            x_datas = x_datas >> 1;
        }

        start = false;
        while (y_datas>0) {
            if ((y_datas&0x1) == 1) {
            if (!start) start = true;
            } else {
            if (start) return result;
            }
            y_datas = y_datas >> 1;
        }
        return true;
    }

    @Override // View
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override // View
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        boolean initialized = false;

        // Fits the video aspect inside the offered space: 1000×1000 offered for 16:9 video gives
        // 1.78 > 1.0, so the height shrinks to 562.
        if (mReferenceVideoWidth != 0 && mReferenceVideoHeight != 0 && width != 0 && height != 0) {
            float aps_video = mReferenceVideoWidth / mReferenceVideoHeight;
            float aps_view = (float) width / height;
            if (aps_video > aps_view) {
                height = (int) (width / aps_video);
            } else {
                width  = (int) (height * aps_video);
            }

            setMeasuredDimension(width, height);
            initialized = true;
        }

        if (!initialized) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        // mWidth and mHeight always take the adjusted spec sizes, including when super.onMeasure
        // did the measuring.
        mWidth = width;
        mHeight = height;

        mHalfWidth = mWidth / 2;
        mHalfHeight = mHeight / 2;

        // Tile size depends on the measured size, so the rectangle dimensions and the frame centre
        // are recomputed from the stored window index after each measure.
        calculateFocusXYTile(mCurrentTile);
        updateTouchFocusRect(mWidth, mHeight);
        updateFrameCenterByIndex(mAFTileIndex);
    }

    @Override // View
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mShowGrid) {
            drawGrid(canvas);
        }

        drawNormalFocusTile(mNormalFocusTiles, canvas);

        // Paints a black strip about 3 px wide along the right edge, reaching past the bounds by
        // the stroke width.
        canvas.drawRect(mWidth - 3f, 0 , mWidth + mStokeWidth, mHeight + mStokeWidth, mPaintLine);

        // The 5 s dismiss timer starts when the frame is shown, so the frame hides 5 s after it
        // was last shown.
        if (mShowFrame && mXTitles != 0 && mYTitles != 0) {
            canvas.drawRect(mTouchCenterX-mTouchFocusWidthHalf ,mTouchCenterY - mTouchFocusHeightHalf,
            mTouchCenterX + mTouchFocusWidthHalf , mTouchCenterY + mTouchFocusHeightHalf, mPaintFocusRect);
        }

        if (mFaceRectsDrawing != null) {
            for (int i = 0; i < mFaceRectsDrawing.length; i++) {
                canvas.drawRect(mFaceRectsDrawing[i].left, mFaceRectsDrawing[i].top,
                        mFaceRectsDrawing[i].right, mFaceRectsDrawing[i].bottom, mPaintFace);
            }
        }

        //draw tile for debug
        if (DEBUG_GRID_ENABLE) {
            mPaintBg.setColor(Color.GRAY);
            canvas.drawRect(0,0,mWidth, mHeight, mPaintBg);
            mPaintBg.setColor(Color.GREEN);
            /* horizontal */
            for (int i = 0; i < kAFTileNum; i++) {
                canvas.drawLine(0,i*mAfTileSizeHeight,mWidth,i*mAfTileSizeHeight, mPaintBg);
            }
            /*vertical*/
            for (int i = 0; i < kAFTileNum; i++) {
                canvas.drawLine(i*mAfTileSizeWidth,0,i*mAfTileSizeWidth,mHeight, mPaintBg);
            }
        }
    }

    /**
     * Each count is the number of equal divisions, so n-1 interior lines are drawn; 3 vertical
     * lines puts lines at one third and two thirds of the width.
     */
    private void drawGrid(Canvas c) {
        if (mGridVerticalLines > 0 ) {
            for (int i = 1; i < mGridVerticalLines; i++) {
                c.drawLine(mWidth*i/mGridVerticalLines, 0, mWidth*i/mGridVerticalLines , mHeight, mPaintGrid);
            }
        }

        if (mGridHorizontalLines > 0 ) {
            for (int i = 1; i < mGridHorizontalLines; i++) {
                c.drawLine(0, mHeight*i/mGridHorizontalLines, mWidth , mHeight*i/mGridHorizontalLines, mPaintGrid);
            }
        }
    }

    private void correctTouchFocusCenter() {
        if (mTouchCenterX < mAfTileSizeWidth) {
            mTouchCenterX = mAfTileSizeWidth;
        }
        if (mTouchCenterX > mWidth -mAfTileSizeWidth) {
            mTouchCenterX = mWidth -mAfTileSizeWidth;
        }
        if (mTouchCenterY < mAfTileSizeHeight*2) {
            mTouchCenterY = mAfTileSizeHeight*2;
        }
        if (mTouchCenterY > mHeight -  mAfTileSizeHeight*2) {
            mTouchCenterY = mHeight -mAfTileSizeHeight*2;
        }
    }

    // find the tiles by x,y
    private float mLastActionDownXPos;
    private float mLastActionDownYPos;
    private long mLastActionDownTime;
    private float mActionDownXPos;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Double-tap distance compares raw screen coordinates, while positions used for
                // focus are view-local values from getX and getY.
                if (isDoubleTap(mLastActionDownTime, System.currentTimeMillis(),
                        mLastActionDownXPos, mLastActionDownYPos, event.getRawX(), event.getRawY())) {
                    if (mOnTouchPositionChangeListener != null) {
                        // The point is clamped so the focus rectangle stays inside the view, then
                        // mapped to the range its centre can travel; with a 1600 px width and a
                        // 200 px rectangle, x = 800 gives (800-100)/1400 = 0.5.
                        float x = correctRectangleX(event.getX());
                        float y = correctRectangleY(event.getY());
                        float xRate = calcTouchRateX(x);
                        float yRate = calcTouchRateY(y);
                        mOnTouchPositionChangeListener.onPositionDoubleClick(this, xRate, yRate);
                    }
                    break;
                }
                // A single tap updates mAFTileIndex but does not show the frame; it only reports
                // the packed value of the new window.
                findTileIndexByPoint(event.getX(), event.getY());
                if (mOnTouchPositionChangeListener != null) {
                    int tileValue = findTileValueByIndex(mAFTileIndex);
                    mOnTouchPositionChangeListener.onTileChanged(this, tileValue);
                }
                break;
        default:
            break;
        }
        // The time and position are stored after every event this listener receives, so the next
        // event is measured against this one.
        mLastActionDownXPos = event.getRawX();
        mLastActionDownYPos = event.getRawY();
        mLastActionDownTime = System.currentTimeMillis();

        return false;
    }

    /**
     * Both conditions must hold: less than 200 ms apart, and less than 100 px apart on each axis.
     */
    private boolean isDoubleTap(long lActionDownTime, long lTime, float mLastActionDownXPos,
            float mLastActionDownYPos, float xPos, float yPos) {
        if (lTime - lActionDownTime < DOUBLE_TAP_PERIOD && Math.abs(xPos - mLastActionDownXPos) < TOUCH_SAME_POINT_MAX_RANGE
                && (Math.abs(yPos - mLastActionDownYPos) < TOUCH_SAME_POINT_MAX_RANGE)) {
            Log.i(TAG, "isDoubleTap return true");
            return true;
        } else {
            Log.i(TAG, "isDoubleTap return false");
            return false;
        }
    }

    private float correctRectangleX(float toX) {
        float x = toX;
        if (x < mTouchFocusWidthHalf) {
            x = mTouchFocusWidthHalf;
        }
        if (x > mWidth - mTouchFocusWidthHalf) {
            x = mWidth - mTouchFocusWidthHalf;
        }
        return x;
    }

    private float correctRectangleY(float toY) {
        float y = toY;
        if (y < mTouchFocusHeightHalf) {
            y = mTouchFocusHeightHalf;
        }
        if (y > mHeight - mTouchFocusHeightHalf) {
            y = mHeight - mTouchFocusHeightHalf;
        }
        return y;
    }

    private float calcTouchRateX(float x) {
        return (x - mTouchFocusWidthHalf) / (mWidth - mTouchFocusWidth);
    }

    private float calcTouchRateY(float y) {
        return (y - (mTouchFocusHeightHalf)) / (mHeight - mTouchFocusHeight);
    }

    /**
     * Turns a tap into a window index: its first column plus its row, where rows advance two tiles
     * at a time.
     */
    private void findTileIndexByPoint(float toX, float toY) {
        int fyIndex = 0;
        int fxIndex = 0;
        float x = correctRectangleX(toX);
        float y = correctRectangleY(toY);

        // A tap within half a tile horizontally and one tile vertically of the current centre
        // keeps the current index.
        float wx = Math.abs(mTouchCenterX - x);
        float hy = Math.abs(mTouchCenterY - y);
        if ((wx < mAfTileSizeWidth/2) && (hy < mAfTileSizeHeight) ) {
            return;
        }

        fxIndex = (int)(x/mAfTileSizeWidth);
        float mx = (x%mAfTileSizeWidth);
        // For an even column count, x is rounded to the nearest tile edge, then half the width is
        // subtracted. With 100 px tiles, 2 columns and x = 430, the value is 4, not rounded up, so
        // 4-1 = 3. Column 3 puts the centre back at 400. For an odd count, 3 columns at x = 430
        // give (int)(4.5-1) = 3, with centre 450.
        if (mXTitles%2 == 0) {
            if (mx > mAfTileSizeWidth/2) {
                fxIndex = fxIndex+1;
            }
            fxIndex = fxIndex-mXTitles/2;
        } else {
            float middleX = fxIndex;
            if (mx == 0) middleX = middleX-0.5f;
            else middleX = middleX+0.5f;
            fxIndex = (int)(middleX-mXTitles/2);
        }

        // Rows step by two tiles. With 4 rows, 56.25 px tiles and y = 400, the tile is 7, 7-2 = 5,
        // and odd 5 maps to 5/2+1 = 3. Row 3 gives a centre of 56.25*2*3 + 2*56.25 = 450.
        fyIndex = (int)(y/mAfTileSizeHeight);
        float my = (y%mAfTileSizeHeight);
        if (mYTitles == 2) {
            fyIndex = fyIndex/2;
        } else {
            fyIndex = fyIndex -mYTitles/2;
            if (fyIndex%2 != 0) {
                fyIndex = fyIndex/2+1;
            } else fyIndex = fyIndex/2;
        }

        // The index is row-major with 17 - mXTitles windows per row, for example 15*3 + 3 = 48 for
        // a 2-column window.
        mAFTileIndex =  (kAFTileNum-mXTitles+1)*fyIndex+fxIndex;
    }

    /**
     * Inverse of findIndexByTiles: it shifts a mask of mXTitles bits left by the column and a mask
     * of mYTitles bits left by twice the row. Index 48 for a 2×4 window gives row 3 and col 3, so
     * x = 0x3<<3 = 0x18 and y = 0xF<<6 = 0x3C0, packed as 0x1803C0.
     */
    private int findTileValueByIndex(int index) {
        long nr_per_row = kAFTileNum - mXTitles + 1;
        long tile_win_y = calculateTileModel(mYTitles);
        long tile_win_x = calculateTileModel(mXTitles);
        long tile_x_step = 1;
        long tile_y_step = 2;
        long x_offset = 0;
        long row;
        long col;

        row = index/nr_per_row;
        col = index%nr_per_row;
        long x = tile_win_x<<(col*tile_x_step+x_offset);
        long y = tile_win_y<<row*tile_y_step;
        return (int)(x<<16|y);
    }

    // bit mask with the lowest tilesCount bits set
    private int calculateTileModel(int tilesCount) {
        int model = 0;
        while (tilesCount > 0) {
            // The sum of 2^k for k below the count is 2^n - 1, so 4 gives 15; the double result is
            // narrowed to int by the compound assignment, and a count of 0 returns 0.
            model += Math.pow(2,--tilesCount);
        }
        return model;
    }

    /**
     * Unlike setFocusTilesValue, this shows the frame and restarts the FRAME_DISPLAY_LONG_TIME
     * dismiss timer; removing the pending runnable first keeps repeated calls from hiding the
     * frame early.
     */
    public void setFocusTiles(int tile) {
        mCurrentTile = tile;
        setFocusTilesValue(tile);
        mShowFrame = true;
        invalidate();
        removeCallbacks(mDismissFrameRunnable);
        postDelayed(mDismissFrameRunnable, FRAME_DISPLAY_LONG_TIME);
    }

    /**
     * The tile counts must be recomputed before findIndexByTiles, because the index arithmetic and
     * clamps depend on mXTitles and mYTitles.
     */
    public void setFocusTilesValue(int tile) {
        mCurrentTile = tile;
        mShowFrame = false;

        calculateFocusXYTile(tile);
        updateTouchFocusRect(mWidth, mHeight);

        mAFTileIndex = findIndexByTiles(tile);

        if (mIsRotated) {
            // Mirrors the index through the window positions for a 180° flip: a 2×4 window has
            // 15*7 = 105 positions, so index 48 becomes 104-48 = 56.
            mAFTileIndex = (kAFTileNum-mXTitles+1)*((kAFTileNum-mYTitles)/2+1)-mAFTileIndex-1;
        }

        updateFrameCenterByIndex(mAFTileIndex);
    }

    /**
     * Same as setFocusTiles but without the rotation mirror.
     */
    public void setFocusTilesNotCheckRotated(int tile) {
        mCurrentTile = tile;

        calculateFocusXYTile(tile);
        updateTouchFocusRect(mWidth,mHeight);

        mAFTileIndex = findIndexByTiles(tile);

        updateFrameCenterByIndex(mAFTileIndex);

        mShowFrame = true;
        invalidate();
        removeCallbacks(mDismissFrameRunnable);
        postDelayed(mDismissFrameRunnable, FRAME_DISPLAY_LONG_TIME);
    }

    /**
     * Centre x is the window's first tile edge plus half its width, with half a tile added when
     * the column count is odd; integer division makes mXTitles/2 equal 1 for both 2 and 3 columns.
     */
    private void updateFrameCenterByIndex(int index) {
        int nr_per_row = kAFTileNum-mXTitles+1;
        int row;
        int col;
        row = index/nr_per_row;
        col = index%nr_per_row;
        if ( mXTitles%2 == 0 ) {
            mTouchCenterX = mAfTileSizeWidth*(col*1f)+mXTitles/2*mAfTileSizeWidth;
        } else {
            mTouchCenterX = mAfTileSizeWidth*(col*1f)+mXTitles/2*mAfTileSizeWidth+mAfTileSizeWidth/2f;
        }
        // Row r starts 2r tiles down, so a 4-row window in row 3 starts at tile 6 and is centred
        // at tile 8.
        mTouchCenterY = mAfTileSizeHeight*2*row+mYTitles/2*mAfTileSizeHeight;
    }

    /**
     * The column is the lowest set x bit, and the row is the lowest set even y bit halved; each is
     * clamped so the window stays on the grid. For 0x1803C0, x bit 3 and y bit 6 give 15*3 + 3 =
     * 48.
     */
    public int findIndexByTiles(int tiles) {
        int x_tiles = tiles>>16&0xFFFF;
        int y_tiles = tiles&0xFFFF;
        int x_total_nr = kAFTileNum - mXTitles;
        int y_total_nr = (kAFTileNum - mYTitles)/2;

        int x_index;
        for (x_index = 0; x_index < 16; x_index ++) {
            if ((x_tiles>>x_index&0x01) > 0) {
                break;
            }
        }

        if (x_index >= x_total_nr) {
            x_index = x_total_nr;
        }
        int y_index;
        // Only even bit positions are tested, since windows start on two-tile row boundaries; if
        // none match, the loop leaves 16, which the clamp then limits.
        for (y_index = 0; y_index < 16; y_index += 2) {
            if ((y_tiles>>y_index&0x01) > 0) {
                break;
            }
        }
        y_index = y_index/2;
        if (y_index >= y_total_nr) {
            y_index = y_total_nr;
        }
        int index = (x_total_nr+1)*y_index+x_index;
        return index;
    }

    /**
     * Each call replaces the previous tile and restarts the dismiss timer, so only the last value,
     * 0xC000F000, remains shown.
     */
    public void _TestSetFocusTile() {
        DEBUG_GRID_ENABLE = true;
        setVideoSize(16, 9);
        setFocusTiles(0x3000F);
        setFocusTiles(0x30000F);
        setFocusTiles(0x300000F);
        setFocusTiles(0x3000000F);
        setFocusTiles(0x3F000);
        setFocusTiles(0xC000F000);
    }

    /**
     * Colours both the focus rectangle and the face boxes, then after ANIMATION_DELAY
     * mFocusFinishRunnable resets them; a repeated call cancels the earlier reset so the newest
     * result gets the full delay.
     */
    public void postFocusResultAnimation(boolean red) {
        int color;
        if (red) {
            color = Color.RED;
        } else {
            color = Color.GREEN;
        }
        mPaintFocusRect.setColor(color);
        mPaintFace.setColor(color);
        mShowFrame = true;
        invalidate();
        removeCallbacks(mFocusFinishRunnable);
        postDelayed(mFocusFinishRunnable, ANIMATION_DELAY);
    }

    // Face view
    private Rect[] mFaceRectsOfVideo;
    private Rect[] mFaceRectsDrawing;

    /**
     * Face rectangles come in video coordinates and are scaled to view pixels; for example,
     * 1920×1080 video in a 960×540 view gives a rate of 0.5, so a left edge of 400 becomes 200.
     */
    public void setFaces(Rect[] rectsOfVideo) {
        mFaceRectsOfVideo = rectsOfVideo;

        if (rectsOfVideo == null) {
            mFaceRectsDrawing = null;
            invalidate();
        } else {
            float xRate = mWidth/mReferenceVideoWidth;
            float yRate = mHeight/mReferenceVideoHeight;
            mFaceRectsDrawing = new Rect[rectsOfVideo.length];

            for (int i = 0; i < rectsOfVideo.length; i++) {
                Rect oneFace = rectsOfVideo[i];
                int left, top, right, bottom;
                if (mIsRotated) {
                    // When rotated, both axes are mirrored, so the far video edge becomes the near
                    // view edge: left = width - right*rate.
                    left = (int) (mWidth-oneFace.right*xRate);
                    top = (int) (mHeight-oneFace.bottom*yRate);
                    right = (int)(mWidth-(int)(oneFace.left*xRate));
                    bottom = (int)(mHeight-(int)(oneFace.top*yRate));
                } else {
                    left = (int)(oneFace.left*xRate);
                    top = (int)(oneFace.top*yRate);
                    right = (int)(oneFace.right*xRate);
                    bottom = (int)(oneFace.bottom*yRate);
                }
                mFaceRectsDrawing[i] = new Rect(left, top, right, bottom);
            }
            invalidate();
        }
    }
    public void forceDismissFrame() {
        if (mShowFrame) {
            mShowFrame = false;
            invalidate();
        }
    }


    public void setNormalFocusedTiles(long normalFocusedTiles) {
        mNormalFocusTiles = normalFocusedTiles;
        mShowFrame = false;
        invalidate();
    }

    /**
     * The 37 mask bits fill a diamond of rows holding 3, 5, 7, 7, 7, 5 and 3 cells. Each cell is a
     * 2×2 tile block in a 7×7 block layout, offset one tile from the grid edge plus 2 px.
     */
    private void drawNormalFocusTile(long tiles, Canvas canvas) {
        int w = 2;
        int h = 2;
        int x_offset = 1;
        int y_offset = 1;

        Rect rect = new Rect();
        for (int index = 0; index < 37; index++) {
            long mask = 0x0000000000000001l << index;
            int i=0, j=0;
            if ((mask & tiles) > 0) {
                Log.d(TAG, String.format("get one 0x%s 0x%s %d", Long.toHexString(tiles),
                        Long.toHexString(mask), index));
                // Short rows are shifted right to centre them: bits 0-2 take block columns 2-4,
                // and bits 3-7 take columns 1-5.
                if (index <= 2) {
                    i = index + 0 + 2;
                    j = 0;

                } else if (index > 2 && index <= 7) {
                    i = index - 3 + 1;
                    j = 1;// 1

                } else if (index > 7 && index <= 14) {
                    i = index - 8;
                    j = 2;// 2

                } else if (index > 14 && index <= 21) {
                    i = index - 15;
                    j = 3;// 3

                } else if (index > 21 && index <= 28) {
                    i = index - 22;
                    j = 4;// 4

                } else if (index > 28 && index <= 33) {
                    i = index - 29 + 1;
                    j = 5;// 5

                } else if (index > 33 && index <= 36) {
                    i = index - 34 + 2;
                    j = 6;// 6
                } else {
                    continue;
                }
                // Bit 8 gives i = 0 and j = 2, so its cell starts 1 tile in and 5 tiles down; the
                // last row, j = 6, ends 15 tiles down, inside the 16-tile grid.
                int left = (int) (mAfTileSizeWidth
                        * (i * w + x_offset) + 2.0);
                int top = (int) (mAfTileSizeHeight
                        * (j * h + y_offset) + 2.0);
                rect.left = left;
                rect.top = top;
                rect.right = rect.left + (int) (mAfTileSizeWidth*2);
                rect.bottom = rect.top + (int) (mAfTileSizeHeight*2);
                canvas.drawRect(rect, mPaintFocusRect);
            }

        }

    }

    /**
     * Face rectangles were mapped for the old orientation, so they are cleared on a change; the
     * focus index is only mirrored on the next setFocusTilesValue.
     */
    public void setRotation(boolean flag) {
        if (mIsRotated != flag) {
            setFaces(null);
            mIsRotated = flag;
        }
    }

    public void showGrid(boolean gridEnabled) {
        mShowGrid = gridEnabled;
        invalidate();
    }

    public int getTile() {
        return mCurrentTile;
    }

    /**
     * The view redraws only when the grid is visible, because onDraw ignores these counts
     * otherwise.
     */
    public void setGridLines(int vlines, int hlines) {
        mGridVerticalLines = vlines;
        mGridHorizontalLines = hlines;
        if ( mShowGrid ) {
            invalidate();
        }
    }
}
