/*
 * An ImageView that draws its drawable itself, with pinch zoom, drag panning and a double-tap zoom
 * toggle. onTouchEvent turns drags into per-event deltas and feeds the gesture and scale
 * detectors; their callbacks change the scale or focus and call invalidate. onDraw then does the
 * layout. compute() refits the image when the drawable or view size changes. The scale is clamped
 * between the fit scale and five times it. The focus point, the drawable pixel kept at the view's
 * center, is moved by the delta and clamped so the image edges never pull inside the view. Scale
 * and translation are then applied through one matrix.
 */
package com.nordevik.eagle.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class DetailedImageView extends ImageView  implements
ScaleGestureDetector.OnScaleGestureListener,
GestureDetector.OnDoubleTapListener,
GestureDetector.OnGestureListener {
	
	/**
	 * Zoom is capped at five times the fit scale.
	 */
	private static final int MAX_SCALE_FACTOR = 5;
	/**
	 * Drags of at most 10 pixels per axis are ignored. mLastX/mLastY are not updated then, so
	 * small moves add up until one crosses the threshold.
	 */
	private static final int MOVE_THRESHOLD = 10;
	
	private boolean mZoomGesture = false;
	
	private float mBaseScale; // min scale that fit the view snugly
	private float mScale = 1.0f;// current scale gesture
	private float mCurrentScale = 1.0f;// last scale
	private float mFocusX = 0.0f;// focus X on image
	private float mFocusY = 0.0f;// focus Y on image
	private float mTranslateX = 0.0f;
	private float mTranslateY = 0.0f;
	private float mDeltaX; // move gesture delta
	private float mDeltaY; // move gesture delta
	/**
	 * Cached sizes; compute() refits only when one of them changes, which also resets any zoom.
	 */
	private int mDrawableWidth = 0;
	private int mDrawableHeight = 0;
	private int mViewWidth = 0;
	private int mViewHeight = 0;
	private float mLastX; // for move gesture
	private float mLastY; // for move gesture

	private static final int INVALID_POINTER_ID = -1;
	
	private int mActivePointerId = INVALID_POINTER_ID; // for move gesture

	private Matrix mMatrix = new Matrix();

	private ScaleGestureDetector mScaleGestureDetector;
	private GestureDetector mGestureDetector;
	
	public DetailedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		mScaleGestureDetector = new ScaleGestureDetector(context, this);
		// The gesture detector is not created in the layout editor, and onTouchEvent returns early
		// there before using it.
		if (!isInEditMode()) {
			mGestureDetector = new GestureDetector(context,this);
			mGestureDetector.setOnDoubleTapListener(this);
		}
	}

	public DetailedImageView(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}

	public DetailedImageView(Context context) {
		this(context,null,0);
	}
	
	private OnSingleTapConfirmListener mOnSingleTapConfirmListener;
	
	public void setOnSingleTapConfirmListener(
			OnSingleTapConfirmListener mOnSingleTapConfirmListener) {
		this.mOnSingleTapConfirmListener = mOnSingleTapConfirmListener;
	}

	public interface OnSingleTapConfirmListener {
		boolean onSingleTapConfirm(View v);
	}
	
	/**
	 * Example: a 4000x3000 drawable in a 1000x1000 view gives 4000*1000 > 3000*1000. The width
	 * limits, so the scale is 1000/4000 = 0.25, the rendered height is 750, and mTranslateY =
	 * (1000-750)/2 = 125. With no drawable, all fields keep their old values.
	 */
	private void compute() {

		Drawable drawalbe = getDrawable();
		int vw, vh;
		vw = getWidth() - getPaddingRight() - getPaddingLeft();
		vh = getHeight() - getPaddingTop() - getPaddingBottom();
		if (drawalbe == null)
			return;
		
		if (mDrawableWidth != drawalbe.getIntrinsicWidth()
				|| mDrawableHeight != drawalbe.getIntrinsicHeight()
				|| mViewWidth != vw || mViewHeight != vh) {

			// keep focus at center
			mDrawableWidth = drawalbe.getIntrinsicWidth();
			mDrawableHeight = drawalbe.getIntrinsicHeight();
			mFocusX = mDrawableWidth / 2;
			mFocusY = mDrawableHeight / 2;

			mViewHeight = vh;
			mViewWidth = vw;

			// max scale from min of scaleX,scaleY
			if (mDrawableWidth * vh > mDrawableHeight * vw) {
				mBaseScale = mCurrentScale = (float) vw
						/ (float) (mDrawableWidth);
				mTranslateX =  (vw - mDrawableWidth * mCurrentScale)
						/ 2.0f;
				mTranslateY =  (vh - mDrawableHeight * mCurrentScale)
						/ 2.0f;
			} else {
				mBaseScale = mCurrentScale = (float) vh
						/ (float) (mDrawableHeight);
				
				mTranslateX =  (vw - mDrawableWidth * mCurrentScale)
						/ 2.0f;
				mTranslateY =  (vh - mDrawableHeight * mCurrentScale)
						/ 2.0f;
			}

		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int saveCount = canvas.save();

		Drawable drawable = getDrawable();
		
		compute();

		// getScaleFactor is relative to the previous scale event, so onScale compounds it into
		// mCurrentScale once per event.
		float scale = mCurrentScale * mScale;
		mCurrentScale = scale;

		if (scale < mBaseScale)
			scale = mCurrentScale = mBaseScale;
		else if (scale > mBaseScale * MAX_SCALE_FACTOR)
			scale = mCurrentScale = mBaseScale * MAX_SCALE_FACTOR;

		// While zoomed in, the parent is asked not to intercept touches, so a drag pans the image
		// rather than being taken by the parent.
		if (mCurrentScale > mBaseScale) {
			// disable touch interception
			getParent().requestDisallowInterceptTouchEvent(true);
		}

		float renderWidth,renderHeight;
		renderWidth = mDrawableWidth * scale;
		renderHeight = mDrawableHeight * scale;
		
		// Places the focus pixel at the view's horizontal center: tx = viewWidth/2 - focusX*scale.
		mTranslateX = (mViewWidth/2)
				- mFocusX * scale;

		// When the image is narrower than the view, it stays centered and horizontal drags are
		// ignored.
		if (renderWidth < mViewWidth) {
			mFocusX = mDrawableWidth / 2;
		} else {
			// The delta is in view pixels; dividing by scale converts it to drawable pixels. It is
			// subtracted because dragging right moves the image right, so the center shows a pixel
			// further left.
			mFocusX -= mDeltaX / scale;
			mTranslateX = (mViewWidth/2)
					- mFocusX * scale;
			
			// A focus below half the view width in drawable units would leave a gap at the left,
			// so the left edges are pinned. Example: view 1000 at scale 0.5 gives a minimum focus
			// of 1000.
			if (mFocusX < mViewWidth / scale /2.0f ) {
				mTranslateX = 0;
				mFocusX = mViewWidth / scale / 2.0f;
			} else if (  mViewWidth - mTranslateX > (renderWidth + (float)0.5) ) {
				mTranslateX = mViewWidth - mDrawableWidth * scale;
				mFocusX = mDrawableWidth - mViewWidth / scale / 2.0f;
			}
		}
		
		mTranslateY = (mViewHeight/2)
				- mFocusY * scale;


		if (renderHeight < mViewHeight) {
			mFocusY = mDrawableHeight / 2;
		} else {
			mFocusY -= mDeltaY / scale;
			mTranslateY = (mViewHeight/2)
					- mFocusY * scale;

			if (mFocusY <  mViewHeight / scale /2.0f ) {
				mTranslateY = 0;
				mFocusY = mViewHeight / scale /2.0f ;
			} else if ( mViewHeight - mTranslateY  > (renderHeight + (float)0.5) ) {
				mTranslateY = mViewHeight - mDrawableHeight * scale;
				mFocusY =  mDrawableHeight - mViewHeight / scale / 2.0f;
			}
		}

		// Deltas are used once per draw, so each move event pans only once.
		mDeltaX = 0;
		mDeltaY = 0;

		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate(mTranslateX, mTranslateY);
		canvas.concat(mMatrix);

		if (drawable != null)
			drawable.draw(canvas);

		canvas.restoreToCount(saveCount);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
		if (isInEditMode())
			return true;
		
		final int action = ev.getAction();
		
		int pointerIndex;
		
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {

			mLastX = ev.getX(0);
			mLastY = ev.getY(0);
			
			mActivePointerId = ev.getPointerId(0);
			break;
		}
		// The index of the pointer that went up is packed into the action bits.
		case MotionEvent.ACTION_POINTER_UP: {
			final int pointerIndex_ = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) 
				>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;  
			final int pointerId = ev.getPointerId(pointerIndex_);
			
			// the active pointer went up: continue tracking the other one
			if (pointerId == mActivePointerId) {
				// Only two pointers are considered: the other index is taken as whichever of 0 and
				// 1 did not go up.
				final int newPointerIndex = pointerIndex_ == 0 ? 1 : 0;
				mLastX = ev.getX(newPointerIndex);
				mLastY = ev.getY(newPointerIndex);
				mActivePointerId = ev.getPointerId(newPointerIndex);
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: {

			pointerIndex = ev.findPointerIndex(mActivePointerId);
			final float x = ev.getX(pointerIndex);
			final float y = ev.getY(pointerIndex);
			final float dx = x-mLastX;
			final float dy = y-mLastY;
			if (Math.abs(dx) > MOVE_THRESHOLD || Math.abs(dy) > MOVE_THRESHOLD) {
			
				// During a pinch, finger movement only updates the last position and does not pan.
				if (mScaleGestureDetector.isInProgress()) {

					mLastX = ev.getX(pointerIndex);
					mLastY = ev.getY(pointerIndex);
				} else {
					mDeltaX = dx;
					mDeltaY = dy;

					invalidate();
				}

				mLastX = ev.getX(pointerIndex);
				mLastY = ev.getY(pointerIndex);
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDeltaY = 0;
			mDeltaX = 0;
			mActivePointerId = INVALID_POINTER_ID;
			break;
		
		default:
			mDeltaY = 0;
			mDeltaX = 0;
			break;
		}

		// Taps and double taps are not detected during a pinch; the scale detector always receives
		// the event.
		if (!mZoomGesture && !isInEditMode()) {
			mGestureDetector.onTouchEvent(ev);
		}

		mScaleGestureDetector.onTouchEvent(ev);
		
		// Returning true keeps this view receiving the rest of the gesture.
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// Compounds each relative factor into the current scale; onDraw clamps the result.
		mCurrentScale *= detector.getScaleFactor();
		invalidate();
		
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		mZoomGesture = true;
		mScale = 1.0f;

		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		mScale = 1.0f;
		mZoomGesture = false;
	}

	/**
	 * Example: with base 0.25, a tap at 0.25 zooms to 0.5; any scale above 0.25 returns to 0.25.
	 * Both cases recenter the focus.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// toggle between fit-to-view and double zoom
		if (mCurrentScale > mBaseScale) {
			mCurrentScale = mBaseScale;

			mFocusX = mDrawableWidth / 2;
			mFocusY = mDrawableHeight / 2;

			invalidate();
		} else {
			mCurrentScale = (float) 2.0 * mBaseScale;

			mFocusX = mDrawableWidth / 2;
			mFocusY = mDrawableHeight / 2;

			invalidate();
		}

		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		boolean ret = false;
		
		// Returns false when no listener is set.
		if (mOnSingleTapConfirmListener != null) {
			ret = mOnSingleTapConfirmListener.onSingleTapConfirm(this);
		}
		
		return ret;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		 return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
}
