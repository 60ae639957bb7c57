/*
 * Shows one bitmap in an ImageView through a matrix, fits it to the screen area below the status
 * bar and above an optional bottom bar, and lets the user drag, pinch-zoom and double-tap-zoom it.
 * At the start of each gesture onTouchEvent copies mCurrentMatrix into mSrcMatrix. Drag and zoom
 * then rebuild mCurrentMatrix from that copy on every move, and CheckView clamps the scale before
 * center() pulls the image back to the edges and records whether it overflows each axis. Those
 * overflow flags decide whether the parent is asked not to intercept touches. Single-finger slides
 * are also reported to an ImageEditChangeListener: horizontal ones as a clamped integer value,
 * vertical ones as the raw y. Images given by path are loaded by BitmapWorkerTask, which checks a
 * disk cache, decodes with a sample size and hands the result to setImageBitmap, which redoes the
 * fit.
 */
package com.nordevik.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nordevik.eagle.R;
import com.nordevik.eagle.gallery.DetailImageDiskCache;
import com.nordevik.utils.AsyncTask;
import com.nordevik.utils.DisplayUtils;
import com.nordevik.utils.FileUtils;
import com.nordevik.utils.Utils;

import java.io.File;

/**
 * Receives touches through its own onTouchEvent; the OnTouchListener it registers on itself
 * returns false, so every event still reaches onTouchEvent.
 */
public class CusImageEditView extends ImageView implements View.OnTouchListener {
	private final static String TAG = "CusImageEditView";
	private ImageEditChangeListener mImageEditChangeListener;
	/**
	 * Replaced in onConfigurationChanged and read by isLandscapeScreen.
	 */
	private Configuration mConfiguration;
	private DetailImageDiskCache mDetailCache;
	private DisplayMetrics mDisplayMetrics;
	/**
	 * Top of the window's visible frame; it is subtracted from the screen height to get
	 * mDisplayHeight.
	 */
	private int mStatusBarHeight;
	/**
	 * Usable area in pixels that fitting, centering and drag limits are measured against.
	 */
	private int mDisplayWidth;
	private int mDisplayHeight;
	// ------用于double tap------
	private final static int DOUBLE_TAP_TIMEOUT = 200;
	/**
	 * Largest distance in pixels on each axis, exclusive, that the second tap may lie from the
	 * first.
	 */
	private final static int DOUBLE_TAP_SAME_POINT_RANGE = 20;
	/**
	 * A double tap at the fitted scale zooms to mMaxScale divided by this; a fit scale of 0.5
	 * gives a max of 7.5, so the target is 1.5.
	 */
	private final static int DOUBLE_TAP_SCALE = 5;
	/**
	 * Set when a second pointer goes down and cleared on ACTION_DOWN; while set, moves are not
	 * reported as slides.
	 */
	private boolean mIsDoubleTap;
	/**
	 * Starts at 0, so the very first tap is far outside the timeout and cannot count as a double
	 * tap.
	 */
	private long mFirstTapTime;
	private PointF mFirstTapPoint;

	// -----------记录触摸状态-------------
	private final static int MODE_DRAG = 1;
	private final static int MODE_ZOOM = 2;
	private final static int MODE_NONE = 3;
	private final static int MODE_UNABLE = 4;
	/**
	 * One of the MODE_ constants; ACTION_MOVE drags only in MODE_DRAG and zooms only in MODE_ZOOM.
	 */
	private int mActivityMode;
	/**
	 * Where the single finger went down; both the drag offset and the slide direction are measured
	 * from it.
	 */
	private PointF mStartPointerPoint = new PointF();
	/**
	 * Pinch centre, fixed when the second finger goes down and used for every zoom step of that
	 * gesture.
	 */
	private PointF mMiddlePoint = new PointF();

	/**
	 * Limits on drag translation, taken from the displayed bitmap rectangle at ACTION_DOWN by
	 * calculateTran.
	 */
	private float mMaxTranLeft;
	private float mMaxTranRight;
	private float mMaxTranUp;
	private float mMaxTranDown;

	/**
	 * Finger distance at the second pointer-down; each zoom factor is the current distance divided
	 * by this.
	 */
	private float mStartPointersDis;
	private final static float MAX_SCALE_NUMBER = 15.0f;
	private final static float MIN_SCALE_NUMBER = 1.0f;
	/**
	 * Limits relative to the fit scale, set by bitmapFitScreen.
	 */
	private float mMaxScale;
	private float mMinScale;
	/**
	 * Scale that fits the bitmap to the display area, or -1 when the bitmap already matches it
	 * exactly.
	 */
	private float mScaleDisplay;
	/**
	 * Scale last applied; doubleTap compares it with mMinScale to choose between reset and zoom
	 * in.
	 */
	private float mCurrentScale;
	// ------------矩阵相关---------------
	private Matrix mSrcMatrix = new Matrix();
	/**
	 * Matrix actually passed to setImageMatrix.
	 */
	private Matrix mCurrentMatrix = new Matrix();
	/**
	 * Fitted, centred matrix saved after loading or a configuration change; a double tap when
	 * zoomed in restores it.
	 */
	private Matrix mRootMatrix = new Matrix();

	// 最大图片长宽
	private static final int IMAGE_MAX_SIZE = 1024;

	// -------拖拽开关-------
	private boolean mEnableDrag;
	// ---------本例相关-------------
	private boolean mHaveBottomBar;
	/**
	 * Subtracted from the display height once setBottomBar has been called.
	 */
	private int mBottomBarHeightPix;

	/**
	 * Upper bound for the value reported on horizontal slides.
	 */
	private int mChangeValueMax;

	/**
	 * Lower bound for the value reported on horizontal slides.
	 */
	private int mChangeValueMin;

	/**
	 * Base value that each horizontal slide offset is added to; slides do not change it.
	 */
	private int mCurrentValue;
	// ----滚动值------

	private final static int KEY_IMAGE_EDIT_SLIDE_NONE = -1;
	private final static int KEY_IMAGE_EDIT_SLIDE_HORIZONTAL = 1;
	private final static int KEY_IMAGE_EDIT_SLIDE_VERTICAL = 2;
	/**
	 * A finger must move at least this many pixels before a slide direction is chosen.
	 */
	private final static int KEY_IMAGE_EDIT_SLIDE_MIN_PIXELS = 10;

	/**
	 * Direction chosen for the current gesture; once set it stays until the next ACTION_DOWN
	 * resets it.
	 */
	private int mSlideMode;
	private int mCurrentSlideValue;
	/**
	 * Set by center() when the scaled bitmap is wider or taller than the display area; dragging is
	 * allowed only on overflowing axes.
	 */
	private boolean mWidthOverflow;
	private boolean mHeightOverflow;
	private Bitmap mBitmap;
	/**
	 * Bitmap bounds mapped through mCurrentMatrix at the last center() call, in view pixels.
	 */
	private RectF mCurrentBMPRect;
	/**
	 * Whether BitmapWorkerTask shows a loading dialog; only the two-argument setImageFile sets it.
	 */
	private boolean mShowDialog;
	/**
	 * Cast to Activity in calculateStatusBar, so the view must be created with an Activity
	 * context.
	 */
	private Context mContext;

	/**
	 * Callbacks for touches and slides; every call is skipped while no listener is set.
	 */
	public interface ImageEditChangeListener {

		/**
		 * Receives the current event's y coordinate, not an offset.
		 */
		public void onScrollVertical(float value);

		/**
		 * Receives mCurrentValue plus the horizontal offset in tens of pixels, clamped to the min
		 * and max.
		 */
		public void onChangeValue(int value);

		/**
		 * Called on every first-finger down with its coordinates.
		 */
		public void onTouch(PointF point);

		/**
		 * Called when any finger lifts.
		 */
		public void onFinish();
	}

	public CusImageEditView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		// MATRIX scale type is needed for setImageMatrix to control where the bitmap is drawn.
		this.setScaleType(ScaleType.MATRIX);
		this.setOnTouchListener(this);
		initParameters();
	}

	public CusImageEditView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CusImageEditView(Context context) {
		this(context, null);
	}

	/**
	 * Sets default limits and measures the screen; the fit itself waits until a bitmap is set.
	 */
	private void initParameters() {
		// ---------初始化参数------------
		mScaleDisplay = -1;
		mEnableDrag = true;
		mHaveBottomBar = false;
		mMinScale = MIN_SCALE_NUMBER;
		mMaxScale = MAX_SCALE_NUMBER;

		mDetailCache = DetailImageDiskCache.getDetailImageDiskCache();
		mConfiguration = getResources().getConfiguration();
		calculateStatusBar();
		calculateDisplayMeasure();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	/**
	 * 本例未使用
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		boolean res = false;
		switch (MotionEventCompat.getActionMasked(event)) {
		// ---------------------------两个手指触摸屏幕
		case MotionEvent.ACTION_POINTER_DOWN:
			mIsDoubleTap = true;
			float pDistance = distance(event);
			// Fingers closer than 10 pixels do not start a zoom, which keeps the later division by
			// mStartPointersDis away from near-zero values.
			if (pDistance > 10f) {
				mActivityMode = MODE_ZOOM;
				mStartPointersDis = pDistance;
				mSrcMatrix.set(mCurrentMatrix);
				middlePoint(mMiddlePoint, event);
			}
			if (enableDragLeftRight() || enableDragUpDown()) {
				this.getParent().requestDisallowInterceptTouchEvent(true);
			}
			setImageMatrix(mCurrentMatrix);
			CheckView();
			return true;
		// ----------------------------单指触摸屏幕
		case MotionEvent.ACTION_DOWN:
			mIsDoubleTap = false;
			mSlideMode = KEY_IMAGE_EDIT_SLIDE_NONE;
			if (mImageEditChangeListener != null) {
				PointF tempPoint = new PointF(event.getX(), event.getY());
				mImageEditChangeListener.onTouch(tempPoint);
			}
			// 判断是否是doubleTap
			if (isDoubleTap(mFirstTapTime, event)) {
				doubleTap(event.getX(), event.getY());
			}
			// 记录第一次点击的时间
			mFirstTapTime = System.currentTimeMillis();
			mFirstTapPoint = new PointF(event.getX(), event.getY());
			mSrcMatrix.set(mCurrentMatrix);
			// Uses mCurrentBMPRect from the last center() call, so the drag limits match the image
			// as it is shown now.
			calculateTran();
			mStartPointerPoint.set(event.getX(), event.getY());
			mActivityMode = MODE_DRAG;
			if (enableDragLeftRight() || enableDragUpDown()) {
				this.getParent().requestDisallowInterceptTouchEvent(true);
			}
			setImageMatrix(mCurrentMatrix);
			CheckView();
			return true;
		case MotionEvent.ACTION_POINTER_UP:// ---------一个手指离开屏幕
		case MotionEvent.ACTION_UP:// ----------事件终止
			// After any finger lifts, moves do nothing until a new down, so the finger left after
			// a pinch does not drag.
			mActivityMode = MODE_NONE;
			if (mImageEditChangeListener != null) {
				mImageEditChangeListener.onFinish();
			}
			break;
		case MotionEvent.ACTION_MOVE://----------手指移动
			// Slides are reported only for gestures that stayed single-finger.
			if (!mIsDoubleTap) {
				if (isHorizontalSlide(event)) {
					horizontalAction(event);
				} else if (isVerticalSlide(event)) {
					verticalAction(event);
				}
			}
			// Turning drag off leaves pinch zoom working.
			if (mActivityMode == MODE_DRAG && mEnableDrag) {
				actionDrag(event);
			} else if (mActivityMode == MODE_ZOOM) {
				actionZoom(event);
			}
			break;
		case MotionEvent.ACTION_OUTSIDE:
			break;
		default:
			break;
		}

		// Every event that gets this far is re-clamped and recentred before the matrix is applied.
		setImageMatrix(mCurrentMatrix);
		CheckView();
		res = enableDragLeftRight() || enableDragUpDown();
		if (res) {
			this.getParent().requestDisallowInterceptTouchEvent(true);
		}
		return res;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * setImageBitmap as super, we need to do some initialize.
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);

		mBitmap = bm;
		calculateStatusBar();
		calculateDisplayMeasure();
		bitmapFitScreen(bm);
		this.center(true, true);

		mRootMatrix.set(mCurrentMatrix);
		setImageMatrix(mCurrentMatrix);
		printMatrixValue(mCurrentMatrix);

	}

	/**
	 * you can use this method to set the bottom bar's height, so the
	 * calculation of IV's location could be correct.
	 * 
	 * @param heightPix
	 */
	public void setBottomBar(int heightPix) {
		mHaveBottomBar = true;
		mBottomBarHeightPix = heightPix;

		calculateDisplayMeasure();
	}

	/**
	 * Zoomed in: restores the root matrix. At the fitted scale: zooms to mMaxScale /
	 * DOUBLE_TAP_SCALE about the tap point. setScale replaces the whole matrix, and the following
	 * center() puts the image back within the edges.
	 */
	private void doubleTap(float x, float y) {
		if (mCurrentScale > mMinScale) {
			// reset the pic to original size
			mCurrentScale = mMinScale;
			mCurrentMatrix.set(mRootMatrix);
			setImageMatrix(mCurrentMatrix);
		} else if (mCurrentScale == mMinScale) {
			scale(mMaxScale / DOUBLE_TAP_SCALE, x, y);
		} else {
			Log.e(TAG, "scale smaller than minScale");
		}

	}

	/**
	 * True when this down comes no more than 200 ms after the previous one and within 20 pixels of
	 * it on both axes.
	 */
	private boolean isDoubleTap(long firstTapTime, MotionEvent event) {
		if (firstTapTime != -1) {
			long secondTapTime = System.currentTimeMillis();
			long duringTime = secondTapTime - firstTapTime;
			if (duringTime <= DOUBLE_TAP_TIMEOUT) {
				if (isSamePoint(event)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * With no direction yet, horizontal wins once x movement is at least 10 pixels and not smaller
	 * than y movement, so a tie of 12 and 12 counts as horizontal because this check runs first.
	 */
	private boolean isHorizontalSlide(MotionEvent event) {
		float moveX = event.getX();
		float moveY = event.getY();
		if (mSlideMode == KEY_IMAGE_EDIT_SLIDE_NONE) {
			float xEnd = Math.abs(moveX - mStartPointerPoint.x);
			float yEnd = Math.abs(moveY - mStartPointerPoint.y);
			if (xEnd >= yEnd && xEnd >= KEY_IMAGE_EDIT_SLIDE_MIN_PIXELS) {
				return true;
			}
		} else if (mSlideMode == KEY_IMAGE_EDIT_SLIDE_HORIZONTAL) {
			return true;
		}
		return false;
	}

	/**
	 * The cast applies to xMove before the division, so the offset truncates toward zero: with a
	 * base of 50, a move of 37 px gives 53 and -37 px gives 47, then the total is clamped to the
	 * min and max.
	 */
	private void horizontalAction(MotionEvent event) {
		if (mImageEditChangeListener != null) {
			float xStart = mStartPointerPoint.x;
			float xEnd = event.getX();
			float xMove = xEnd - xStart;
			int valueMove = (int) xMove / 10;
			int valueTotal = mCurrentValue + valueMove;
			// The direction is locked only here, so without a listener no direction is ever fixed.
			mSlideMode = KEY_IMAGE_EDIT_SLIDE_HORIZONTAL;
			if (valueTotal >= mChangeValueMax) {
				valueTotal = mChangeValueMax;
			} else if (valueTotal <= mChangeValueMin) {
				valueTotal = mChangeValueMin;
			}
			mImageEditChangeListener.onChangeValue(valueTotal);
		}
	}

	private void verticalAction(MotionEvent event) {
		if (mImageEditChangeListener != null) {
			mSlideMode = KEY_IMAGE_EDIT_SLIDE_VERTICAL;
			mImageEditChangeListener.onScrollVertical(event.getY());
		}
	}

	/**
	 * Same test as isHorizontalSlide with the axes swapped; it only runs when the horizontal test
	 * failed.
	 */
	private boolean isVerticalSlide(MotionEvent event) {
		float moveX = event.getX();
		float moveY = event.getY();
		if (mSlideMode == KEY_IMAGE_EDIT_SLIDE_NONE) {
			float xEnd = Math.abs(moveX - mStartPointerPoint.x);
			float yEnd = Math.abs(moveY - mStartPointerPoint.y);
			if (yEnd >= xEnd && yEnd >= KEY_IMAGE_EDIT_SLIDE_MIN_PIXELS) {
				return true;
			}
		} else if (mSlideMode == KEY_IMAGE_EDIT_SLIDE_VERTICAL) {
			return true;
		}

		return false;
	}

	private boolean isSamePoint(MotionEvent event) {
		if (event != null) {
			float xMove = Math.abs(event.getX() - mFirstTapPoint.x);
			float yMove = Math.abs(event.getY() - mFirstTapPoint.y);
			if (xMove < DOUBLE_TAP_SAME_POINT_RANGE
					&& yMove < DOUBLE_TAP_SAME_POINT_RANGE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fits the whole bitmap inside the display area: with a usable area of 1080x1845 and a
	 * 2000x1000 bitmap the scale is min(1.845, 0.54) = 0.54, giving a min of 0.54 and a max of
	 * 8.1. Smaller bitmaps get a scale above 1.
	 */
	private void bitmapFitScreen(Bitmap bitmap) {
		if (bitmap != null) {
			int heightImg = bitmap.getHeight();
			int widthImg = bitmap.getWidth();
			// ------------图片长或宽与显示区域不一致时，计算适配屏幕的缩放比例------
			if (heightImg != mDisplayHeight || widthImg != mDisplayWidth) {
				mScaleDisplay = Math.min(mDisplayHeight * 1.0f / heightImg,
						mDisplayWidth * 1.0f / widthImg);
				mCurrentScale = mScaleDisplay;
				mCurrentMatrix.setScale(mScaleDisplay, mScaleDisplay);
				mMaxScale = mScaleDisplay * MAX_SCALE_NUMBER;
				mMinScale = mScaleDisplay * MIN_SCALE_NUMBER;
			} else {
				// Exact match: identity matrix and the default scale limits.
				mScaleDisplay = -1;
				mCurrentScale = MIN_SCALE_NUMBER;
				mCurrentMatrix.reset();
				mMinScale = MIN_SCALE_NUMBER;
				mMaxScale = MAX_SCALE_NUMBER;
			}
		}
	}

	private boolean enableDragLeftRight() {
		return mWidthOverflow;
	}

	private boolean enableDragUpDown() {
		return mHeightOverflow;
	}

	/**
	 * Falls back to false when the configuration is missing or the orientation is neither
	 * landscape nor portrait.
	 */
	private boolean isLandscapeScreen() {
		boolean isLand = false;
		if (mConfiguration == null) {
			Log.e(TAG, "mConfiguration == NULL");
		} else if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isLand = true;
		} else if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			isLand = false;
		} else {
			Log.e(TAG, "unknown");
		}
		return isLand;
	}

	/**
	 * The visible frame's top edge is taken as the status bar height.
	 */
	private void calculateStatusBar() {
		// 初始化statusBar的大小。
		Rect frame = new Rect();
		((Activity) mContext).getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(frame);
		mStatusBarHeight = frame.top;
	}

	private void calculateDisplayMeasure() {
		// 初始化长宽
		mDisplayMetrics = mContext.getResources().getDisplayMetrics();
		if (mHaveBottomBar) {
			mDisplayHeight = mDisplayMetrics.heightPixels - mStatusBarHeight
					- mBottomBarHeightPix;
		} else {
			mDisplayHeight = mDisplayMetrics.heightPixels - mStatusBarHeight;
		}
		mDisplayWidth = mDisplayMetrics.widthPixels;
	}

	/**
	 * Scale is clamped only during a pinch: below the minimum the matrix becomes a pure scale, and
	 * above the maximum it returns to the gesture-start copy. Either way center() then fixes the
	 * position.
	 */
	private void CheckView() {
		float p[] = new float[9];
		mCurrentMatrix.getValues(p);
		if (mActivityMode == MODE_ZOOM) {
			float scale = p[Matrix.MSCALE_X];
			if (scale < mMinScale) {
				scale(mMinScale);
			}
			if (scale > mMaxScale) {
				mCurrentMatrix.set(mSrcMatrix);
				mCurrentScale = mMaxScale;
			}
		}
		center(true, true);
	}

	/**
	 * setScale replaces the matrix, dropping any translation, rather than adding to it.
	 */
	private void scale(float scale) {
		mCurrentMatrix.setScale(scale, scale);
		mCurrentScale = scale;
	}

	private void scale(float scale, float x, float y) {
		mCurrentMatrix.setScale(scale, scale, x, y);
		mCurrentScale = scale;
	}

	/**
	 * 获取两指的中间点
	 * 
	 * @param point
	 *            为传入的参数，得到的中间值存入该变量中
	 * @param event
	 */
	private void middlePoint(PointF point, MotionEvent event) {
		// Averages pointers 0 and 1.
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * 控制图片显示范围：图片小于显示区域时居中，否则消除边缘空白，并记录是否超出显示区域
	 * 
	 * @param horizontal
	 *            是否处理水平方向
	 * @param vertical
	 *            是否处理垂直方向
	 */
	protected void center(boolean horizontal, boolean vertical) {
		if (mBitmap != null) {
			Matrix m = new Matrix();
			m.set(mCurrentMatrix);
			mCurrentBMPRect = new RectF(0, 0, mBitmap.getWidth(),
					mBitmap.getHeight());
			// Maps the bitmap bounds through the current matrix to get the displayed rectangle.
			m.mapRect(mCurrentBMPRect);
			float height = mCurrentBMPRect.height();
			float width = mCurrentBMPRect.width();
			float deltaX = 0, deltaY = 0;
			if (vertical) {
				// 判断移动或缩放后，图片显示是否超出屏幕边界
				if (height < mDisplayHeight) {
					deltaY = (mDisplayHeight - height) / 2
							- mCurrentBMPRect.top;
				} else if (mCurrentBMPRect.top > 0) {
					deltaY = -mCurrentBMPRect.top;
				} else if (mCurrentBMPRect.bottom < mDisplayHeight) {
					deltaY = mDisplayHeight - mCurrentBMPRect.bottom;
				}
				// The cast drops the fraction, so a height of 1845.7 in an 1845 area does not
				// count as overflowing.
				if ((int) height <= mDisplayHeight) {
					mHeightOverflow = false;
				} else {
					mHeightOverflow = true;
				}
			}
			// 水平方向
			if (horizontal) {
				if (width < mDisplayWidth) {
					deltaX = (mDisplayWidth - width) / 2
							- mCurrentBMPRect.left;
				} else if (mCurrentBMPRect.left > 0) {
					deltaX = -mCurrentBMPRect.left;
				} else if (mCurrentBMPRect.right < mDisplayWidth) {
					deltaX = mDisplayWidth - mCurrentBMPRect.right;
				}
				if ((int) width <= mDisplayWidth) {
					mWidthOverflow = false;
				} else {
					mWidthOverflow = true;
				}
			}

			mCurrentMatrix.postTranslate(deltaX, deltaY);
		}
	}

	/**
	 * 移动，ACTION_MOVE时执行
	 * 
	 * @param ev
	 */
	private void actionDrag(MotionEvent ev) {
		Log.i(TAG, "actionZoom drag");
		// 计算得到从事件开始，到当前的事件，X轴和Y轴的移动距离
		float xMove = calculateTranX(mStartPointerPoint.x, ev.getX());
		float yMove = calculateTranY(mStartPointerPoint.y, ev.getY());

		if (enableDragLeftRight() && enableDragUpDown()) {
			mCurrentMatrix.set(mSrcMatrix);
			mCurrentMatrix.postTranslate(xMove, yMove);
		} else if (enableDragLeftRight()) {
			mCurrentMatrix.set(mSrcMatrix);
			mCurrentMatrix.postTranslate(xMove, 0);
		} else if (enableDragUpDown()) {
			mCurrentMatrix.set(mSrcMatrix);
			mCurrentMatrix.postTranslate(0, yMove);
		}

	}

	/**
	 * 预先计算得到最多能够移动的距离。
	 */
	private void calculateTran() {
		if (mCurrentBMPRect != null) {
			mMaxTranLeft = -(mCurrentBMPRect.right - mDisplayWidth);
			mMaxTranRight = -mCurrentBMPRect.left;
			mMaxTranDown = -mCurrentBMPRect.top;
			mMaxTranUp = -(mCurrentBMPRect.bottom - mDisplayHeight);
		}
	}

	/**
	 * 手指移动时，对相关的界限值进行判断
	 * 
	 * @param xStart
	 * @param xEnd
	 * @return
	 */
	private float calculateTranX(float xStart, float xEnd) {
		// Positive moves are capped by mMaxTranRight and negative moves by mMaxTranLeft.
		float xMove = xEnd - xStart;
		if (xMove == 0) {
			xMove = 0;
		} else if (xEnd > xStart) {
			if (xMove > mMaxTranRight) {
				xMove = mMaxTranRight;
			}
		} else {
			if (xMove < mMaxTranLeft) {
				xMove = mMaxTranLeft;
			}
		}
		return xMove;
	}

	/**
	 * 手指移动时，对相关的界限值进行判断
	 * 
	 * @param yStart
	 * @param yEnd
	 * @return
	 */
	private float calculateTranY(float yStart, float yEnd) {
		// Downward moves are capped by mMaxTranDown and upward moves by mMaxTranUp.
		float yMove = yEnd - yStart;
		if (yMove == 0) {
			yMove = 0;
		} else if (yEnd > yStart) {
			if (yMove > mMaxTranDown) {
				yMove = mMaxTranDown;
			}
		} else {
			if (yMove < mMaxTranUp) {
				yMove = mMaxTranUp;
			}
		}
		return yMove;
	}

	/**
	 * 用于多指触控时，缩放动作的控制
	 * <p>
	 * 以两指中点为中心进行缩放
	 * 
	 * @param ev
	 */
	private void actionZoom(MotionEvent ev) {
		Log.i(TAG, "actionZoom zoom");
		if (ev.getPointerCount() >= 2) {
			float lastPointersDis = distance(ev);
			if (lastPointersDis > 10f) {
				mCurrentMatrix.set(mSrcMatrix);
				float scale = lastPointersDis / mStartPointersDis;
				mCurrentMatrix.postScale(scale, scale, mMiddlePoint.x,
						mMiddlePoint.y);
				float[] values = new float[9];
				mCurrentMatrix.getValues(values);
				// The X scale entry is the scale itself because no rotation or skew is ever
				// applied.
				mCurrentScale = values[Matrix.MSCALE_X];
			}
		}
	}

	/**
	 * 计算两指之间的距离
	 * 
	 * @param event
	 * @return Distance
	 */
	private float distance(MotionEvent event) {
		if (event.getPointerCount() < 2) {
			return 0;
		} else {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return FloatMath.sqrt(x * x + y * y);
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mConfiguration = newConfig;
		calculateStatusBar();
		calculateDisplayMeasure();
		bitmapFitScreen(mBitmap);
		this.center(true, true);

		mRootMatrix.set(mCurrentMatrix);
		setImageMatrix(mCurrentMatrix);
		printMatrixValue(mCurrentMatrix);

	}

	/**
	 * Each call starts a new BitmapWorkerTask.
	 */
	private void decodeBitmap(String pathName) {
		BitmapWorkerTask bitmapWorkerTask = new BitmapWorkerTask();
		bitmapWorkerTask.execute(pathName);
	}

	/**
	 * Keeps whatever mShowDialog was set by an earlier call.
	 */
	public void setImageFile(String path) {
		if ((path != null) && (!path.equals(""))) {
			decodeBitmap(path);
		} else {
			Log.e(TAG, "error file path");
		}
	}

	public void setImageFile(String path, boolean showDialog) {
		if ((path != null) && (!path.equals(""))) {
			mShowDialog = showDialog;
			decodeBitmap(path);
		} else {
			Log.e(TAG, "error file path");
		}
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	/**
	 * Needs a non-null file; its absolute path goes through the String overload.
	 */
	public void setImageFile(File file) {
		String path = file.getAbsolutePath();
		setImageFile(path);
	}

	public void setImageEditChangeListener(ImageEditChangeListener listener) {
		mImageEditChangeListener = listener;
	}

	public void enableDrag(boolean enableDrag) {
		if (mEnableDrag != enableDrag) {
			mEnableDrag = enableDrag;
		}
	}

	public void setChangeValueMin(int changeValueMin) {
		mChangeValueMin = changeValueMin;
	}

	public void setChangeValueMax(int changeValueMax) {
		mChangeValueMax = changeValueMax;
	}

	public void setCurrentValue(int currentValue) {
		mCurrentValue = currentValue;
	}

	/**
	 * Formats the matrix values row by row into a readable string; the result
	 * is not output anywhere.
	 * 
	 * @param matrix
	 */
	private void printMatrixValue(Matrix matrix) {
		float p[] = new float[9];
		matrix.getValues(p);
		for (int i = 0; i < 3; i++) {
			String temp = new String();
			for (int j = 0; j < 3; j++) {
				temp = temp + p[i * 3 + j] + "\t";
			}
		}
	}

	private String actionToString(int i) {
		String str = "unknown";
		if (i == MotionEvent.ACTION_CANCEL) {
			str = "cancel";
		} else if (i == MotionEvent.ACTION_DOWN) {
			str = "single down";
		} else if (i == MotionEvent.ACTION_MOVE) {
			str = "move";
		} else if (i == MotionEvent.ACTION_POINTER_UP) {
			str = "double up";
		} else if (i == MotionEvent.ACTION_POINTER_DOWN) {
			str = "double down";

		} else if (i == MotionEvent.ACTION_UP) {
			str = "up";
		}
		return str;
	}

	/**
	 * Loads a bitmap for one path, showing a loading dialog while it runs if mShowDialog is set,
	 * and passes the result to setImageBitmap.
	 */
	class BitmapWorkerTask extends AsyncTask<String, Integer, Bitmap> {
		/**
		 * Created along with the task, whether or not the dialog will be shown.
		 */
		Dialog dialog = new Dialog(mContext, R.style.TransDialogCustom);
		ImageView imageView = new ImageView(mContext);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (mShowDialog) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				params.gravity = Gravity.CENTER;

				Animation animation = AnimationUtils.loadAnimation(mContext,
						R.anim.detail_img_loading);

				imageView.setImageResource(R.drawable.ic_detail_img_loading);

				imageView.startAnimation(animation);
				dialog.addContentView(imageView, params);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			String pathName = params[0];
			// A cache hit publishes 100 at once so the dialog closes, and skips decoding.
			Bitmap bt = mDetailCache.getBitmapFromDiskCache(pathName);
			if (bt != null) {
				publishProgress(100);
			} else {
				// Files typed video/mp4 go through the video decode at display size; all others
				// through BitmapFactory.
				if (FileUtils.getFileMime(pathName).equals("video/mp4")) {
					bt = DisplayUtils.decodeBitmapForVideo(pathName,
							mDisplayWidth, mDisplayHeight, false);
				} else {
					final BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = false;
					options.inPurgeable = true;
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					// Used when the display size is still zero.
					int scale = 4;
					if ((mDisplayWidth != 0) && (mDisplayHeight != 0)) {
						scale = Utils.computeSampleSizeFromFile(pathName,
								mDisplayWidth, mDisplayHeight);
					}
					Log.i(TAG, "calculateInSampleSize2 scale:" + scale);

					// The sample size divides each side, e.g. 2 decodes a 4000x3000 photo to
					// 2000x1500.
					options.inSampleSize = scale;
					bt = BitmapFactory.decodeFile(pathName, options);
				}

				publishProgress(100);
				// Whatever was decoded is stored in the cache under the path.
				mDetailCache.addBitmapDataToCache(pathName, bt);
			}
			return bt;

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Only a progress value of 100 closes the dialog.
			if (values[0] == 100) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// A null result leaves the current image in place.
			if (result != null) {
				setImageBitmap(result);
			}
			if (dialog != null && dialog.isShowing()) {
			}
		}
	}
}
