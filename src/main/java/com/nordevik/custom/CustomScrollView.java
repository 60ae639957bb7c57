/*
 * Draws a row of text labels, horizontal in portrait and vertical in landscape, with a dot marking
 * the selected one, and slides the row so the selected label's centre sits on the dot. Names are
 * kept in mItemNameList and mirrored by Item records that hold each label's hit box and tap flag;
 * both are refreshed only when a slide settles. onDraw runs a per-frame cycle: one frame computes
 * the target start of the first label, and later frames move it by MOVE_SPEED until it lands.
 * Touch listeners are removed while the row moves and restored after a delay. Taps pick a label,
 * root-view drags step one label, and setMode selects by name; each touch change notifies an
 * OnScrollModeListener.
 */
package com.nordevik.custom;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.nordevik.eagle.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义滚动控件
 */
public class CustomScrollView extends View {

	/**
	 * Log tag used by printString.
	 */
	private static final String TAG = "CustomeScrollView";

	// default values
	/** 当前选中Item文本默认颜色 */
	private static final int CURRENT_ITEM_COLOR_DEFAULT = 0xffff0000;
	/** 其他未选中Item文本默认颜色 */
	private static final int OTHER_ITEM_COLOR_DEFAULT = 0xffffffff;
	/** 文本默认大小 px */
	private static final int TEXT_SIZE_DEFAULT = 40;
	/** Item之间默认间距 */
	private static final int ITEM_2_ITEM_DISTANCE_DEFAULT = 50;
	/** round distance */
	private static final int ITEM_TOP_2_ROUND_DISTANCE_DEFAULT = 10;
	private static final int ROUND_RADIUS_DEFAULT = 6;
	//
	private static final int MOVE_SPEED = 16;
	/**
	 * Along-axis travel in px. Below it a touch on the view still counts as a tap; above it a
	 * portrait root-view gesture that has not yet stepped moves one item when the finger lifts.
	 */
	private static final int SCROLL_TO_NEXT_ITEM_MIN_LENGTH = 100;
	//
	private static final int VIEW_WIDTH_OR_HEIGHT_DEFAULT = 100;

	/** 选中Item文本颜色 */
	private int mCurrentItemColor;
	/** 其他Item文本颜色 */
	private int mOtherItemColor;
	/** Item文字之间间距 */
	private float mItemdistance;
	/** 小圆点到Item文字的距离 */
	private float mRound2ItemDistance;
	/** 显示名称字的大小 */
	private int mTextSize;
	/** 选中Item文字的画笔 */
	private Paint mCurrentItemPaint;
	/** 其他未选中Item文字的画笔 */
	private Paint mOtherItemPaint;
	/** 小圆点半径 */
	private float mRoundRadius;
	/** round x, y */
	private float mRoundX = 225;
	/**
	 * Placeholder dot centre; onMeasure replaces both values from the view size before anything is
	 * drawn.
	 */
	private float mRoundY = 50;
	/** 小圆点颜色 */
	private int mRoundColor;
	/** Paint used to draw round */
	private Paint mRoundPaint;
	//
	/** item 不可用颜色 */
	private int mItemDisableColor;

	/** name list of scroll items */
	private List<String> mItemNameList;
	/** item obj */
	private List<Item> mItemObjList;
	/** total item count. */
	private int mItemCount;
	/** current item used to highlight */
	private int mItemCurrent;
	/**
	 * The item selected before mItemCurrent. During a slide it keeps the highlight, and together
	 * with mItemCurrent it decides which way the row moves.
	 */
	private int mItemLast;
	/** item text x / y position */
	private float mItemX;
	/**
	 * mItemY is the text baseline in portrait and mItemX is the rotation pivot column in
	 * landscape; onMeasure sets only the one for the current orientation.
	 */
	private float mItemY;
	/** 动画是否正在播放 */
	private boolean mItemAnimationStart;
	/**
	 * Start coordinate of the first item along the scroll axis: the x of its left edge in
	 * portrait, or the y of its pivot in landscape, where later items sit at smaller y. -1 marks
	 * it as not yet computed.
	 */
	private float mFirstItemCurrentPosition;
	/**
	 * Where the first item must end up so that the selected item's centre sits on the dot.
	 */
	private float mFirstItemDesPosition;

	/** for scroll via drag and drop */
	private float mXMoveStart;
	/**
	 * mXMoveStart and mYMoveStart hold raw screen coordinates of the root-view gesture start,
	 * compared against getRawX and getRawY.
	 */
	private float mYMoveStart;
	/**
	 * Set once a root-view gesture has stepped the selection, so one gesture moves at most one
	 * item.
	 */
	private boolean mHaveMove;
	/**
	 * View-local coordinate of ACTION_DOWN on the view; tap hit-testing uses it rather than the
	 * lift point.
	 */
	private float mViewDownX;
	private float mViewDownY;

	/** screen orientation */
	private boolean mScreenPortrait;
	/**
	 * Fixed size set in the constructor and reported by onMeasure: the screen dimension along the
	 * strip, and mViewHeightOrWidth across it.
	 */
	private int mViewWidth;
	private int mViewHeight;
	/**
	 * Strip thickness from initParameters; for example, text size 40 and radius 6 give 10 + 12 +
	 * 20 + 20 = 62 px.
	 */
	private int mViewHeightOrWidth;
	/** 组件是否可用 */
	private boolean mEnable;

	/**
	 * 当前选择的模式变化监听器
	 */
	private OnScrollModeListener scrollModeListener;

	/**
	 * Reads styled attributes by their position in R.styleable.CustomScrollView, falling back to
	 * the px defaults, then sizes the view from the screen metrics; the orientation is read only
	 * here.
	 */
	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// 获得我们所定义的自定义样式属性
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomScrollView);
		// Positions used: 1 is the selected colour, 2 the other colour, 0 the text size, 4 the gap
		// and 3 the dot radius.
		mCurrentItemColor = typedArray.getColor(1, CURRENT_ITEM_COLOR_DEFAULT);
		mOtherItemColor = typedArray.getColor(2, OTHER_ITEM_COLOR_DEFAULT);
		mTextSize = typedArray.getDimensionPixelSize(0, TEXT_SIZE_DEFAULT);
		mItemdistance = typedArray.getDimensionPixelSize(4, ITEM_2_ITEM_DISTANCE_DEFAULT);
		mRoundRadius = typedArray.getDimensionPixelSize(3, ROUND_RADIUS_DEFAULT);
		typedArray.recycle();

		Configuration mConfiguration = context.getResources().getConfiguration(); // 获取设置的配置信息
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// do init
		this.initParameters();
		// Portrait lays the strip across the full screen width, and landscape along the full
		// screen height. Any other orientation value leaves both sizes at 0.
		if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 竖屏
			mScreenPortrait = true;
			mViewWidth = dm.widthPixels;
			mViewHeight = mViewHeightOrWidth;
		} else if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 横屏
			mScreenPortrait = false;
			mViewWidth = mViewHeightOrWidth;
			mViewHeight = dm.heightPixels;
		}
	}

	/**
	 * init parameters
	 */
	private void initParameters() {

		mItemNameList = new ArrayList<String>();
		mItemObjList = new ArrayList<CustomScrollView.Item>();

		// Zero here; addItem and removeItem keep it equal to the name list size.
		mItemCount = mItemNameList.size();
		mItemAnimationStart = false;
		// -1 marks both positions as not computed, so the first prepare frame in onDraw derives
		// the start from mItemLast instead of from a previous target.
		mFirstItemCurrentPosition = -1;
		mFirstItemDesPosition = -1;
		// The layout editor skips the colour resource, which leaves the disabled colour at 0.
		if (!isInEditMode())
			this.mItemDisableColor = getResources().getColor(R.color.Grey500);
		//
		this.mRoundColor = this.mCurrentItemColor;
		// Distance from the dot centre to the text baseline: the margin plus the dot diameter plus
		// half the text size, e.g. 10 + 12 + 20 = 42 with the defaults.
		this.mRound2ItemDistance = ITEM_TOP_2_ROUND_DISTANCE_DEFAULT + mRoundRadius * 2 + mTextSize / 2;
		// mTextSize / 2 is integer division, so an odd size such as 41 adds 20.
		this.mViewHeightOrWidth = (int) (this.mRound2ItemDistance + this.mTextSize / 2);
		if (this.mViewHeightOrWidth <= 0) {
			this.mViewHeight = VIEW_WIDTH_OR_HEIGHT_DEFAULT;
		}
		//
		this.mCurrentItemPaint = new Paint();
		this.mCurrentItemPaint.setTextSize(mTextSize);
		this.mCurrentItemPaint.setColor(mCurrentItemColor);
		this.mCurrentItemPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		this.mCurrentItemPaint.setDither(true);
		this.mOtherItemPaint = new Paint();
		this.mOtherItemPaint.setTextSize(mTextSize);
		this.mOtherItemPaint.setColor(mOtherItemColor);
		this.mOtherItemPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		this.mOtherItemPaint.setDither(true);
		//
		this.mRoundPaint = new Paint();
		this.mRoundPaint.setColor(mRoundColor);
		this.mRoundPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		this.mOtherItemPaint.setDither(true);
	}

	/**
	 * Each call draws the dot and then advances a two-phase cycle. When no slide is running, the
	 * call only computes the new target and starts one; later calls step the row through
	 * startAnimation. While sliding it requests another frame and detaches both touch listeners;
	 * once settled it schedules their return.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// draw round
		canvas.drawCircle(this.mRoundX, this.mRoundY, this.mRoundRadius, mRoundPaint);
		//
		if (!mItemAnimationStart) {
			// 动画开始准备
			mItemAnimationStart = true;
			// The previous target becomes the new start, because the row was last left resting
			// there.
			mFirstItemCurrentPosition = mFirstItemDesPosition;
			if (this.mScreenPortrait) {
				// Portrait measures along x from the dot's x, and landscape measures along y from
				// the dot's y.
				mFirstItemDesPosition = getFirstItemDesPosition(this.mRoundX);
				// Only the very first cycle has no previous target, so the start is computed as if
				// mItemLast were centred on the dot.
				if (mFirstItemCurrentPosition == -1) {
					// first time launch
					mFirstItemCurrentPosition = getFirstItemCurrentPosition(this.mRoundX);
				}
			} else {
				mFirstItemDesPosition = getFirstItemDesPosition(this.mRoundY);
				if (mFirstItemCurrentPosition == -1) {
					// first time launch
					mFirstItemCurrentPosition = getFirstItemCurrentPosition(this.mRoundY);
				}
			}
		} else {
			// 动画开始执行
			mItemAnimationStart = startAnimation(canvas);
		}
		// 重画机制
		if (mItemAnimationStart) {
			// The listeners are removed so that taps and drags cannot change the selection while
			// the row is moving.
			invalidate();
			this.getRootView().setOnTouchListener(null);
			this.setOnTouchListener(null);
		} else {
			// Runs after each settled frame and re-attaches the listeners after
			// CAPTURE_TOUCH_LISTENER_PERIOD; this runnable is the only place this class attaches
			// them.
			mHandler.postDelayed(mSetTouchListenerRunnable, CAPTURE_TOUCH_LISTENER_PERIOD);
		}
		super.onDraw(canvas);
	}

	/**
	 * 组件动画
	 * 
	 * @param canvas
	 * @return true while the animation is still running
	 */
	private boolean startAnimation(Canvas canvas) {
		// Moves mFirstItemCurrentPosition one MOVE_SPEED step toward the target and draws every
		// item from there. The direction comes from comparing mItemCurrent with mItemLast, not
		// from the sign of the remaining gap. isDraw is true only on the frame that lands on the
		// target; only then are hit boxes and enable flags recorded and the new item highlighted.
		boolean isAnimating = true;
		float currentPosition = 0;
		boolean isDraw = false;
		if (mFirstItemDesPosition == mFirstItemCurrentPosition) {
			currentPosition = mFirstItemDesPosition;
			mFirstItemCurrentPosition = mFirstItemDesPosition;
			isAnimating = false;
			isDraw = true;
		} else {
			// A remaining gap smaller than one step snaps to the target; for example, start 350
			// and target 340 finish in one frame instead of going on to 334.
			if (Math.abs(mFirstItemDesPosition - mFirstItemCurrentPosition) < MOVE_SPEED) {
				currentPosition = mFirstItemDesPosition;
				mFirstItemCurrentPosition = mFirstItemDesPosition;
				isAnimating = false;
				isDraw = true;
			} else {
				if (this.mScreenPortrait) {
					if (mItemCurrent < mItemLast) {
						// previous item selected, items move right, pos ++
						currentPosition = mFirstItemCurrentPosition + MOVE_SPEED;
					} else {
						if (mItemCurrent > mItemLast) {
							// next item selected, items move left, pos --
							currentPosition = mFirstItemCurrentPosition - MOVE_SPEED;
						} else {
							currentPosition = mFirstItemCurrentPosition;
						}
					}
				} else {
					if (mItemCurrent < mItemLast) {
						// previous item selected, items move up, pos --
						currentPosition = mFirstItemCurrentPosition - MOVE_SPEED;
					} else {
						if (mItemCurrent > mItemLast) {
							// next item selected, items move down, pos ++
							currentPosition = mFirstItemCurrentPosition + MOVE_SPEED;
						} else {
							currentPosition = mFirstItemCurrentPosition;
						}
					}
				}
				mFirstItemCurrentPosition = currentPosition;
				isAnimating = true;
				isDraw = false;
			}
		}
		//
		float tmpCurrentPos = currentPosition;
		// Items are chained from the first, each starting one gap past the previous item's end.
		// With widths 20 and 40, gap 50 and the first item at 350, the second starts at 420 in
		// portrait, or at 350 − 70 = 280 in landscape.
		String currentString = mItemNameList.get(0);
		drawText(canvas, currentString, 0, currentPosition, isDraw);
		//
		// 片区宽度
		// area width
		if (this.mScreenPortrait) {
			tmpCurrentPos = tmpCurrentPos + this.mCurrentItemPaint.measureText(currentString);
		} else {
			tmpCurrentPos = tmpCurrentPos - this.mCurrentItemPaint.measureText(currentString);
		}
		// draw the remaining items
		for (int i = 1; i < mItemNameList.size(); i++) {
			// gap between items
			if (this.mScreenPortrait) {
				tmpCurrentPos = tmpCurrentPos + mItemdistance;
			} else {
				tmpCurrentPos = tmpCurrentPos - mItemdistance;
			}
			//
			currentString = mItemNameList.get(i);
			drawText(canvas, currentString, i, tmpCurrentPos, isDraw);
			// add current string size to tmpCurrentPos
			if (this.mScreenPortrait) {
				tmpCurrentPos = tmpCurrentPos + this.mCurrentItemPaint.measureText(currentString);
			} else {
				tmpCurrentPos = tmpCurrentPos - this.mCurrentItemPaint.measureText(currentString);
			}

		}
		//
		return isAnimating;

	}

	/**
	 * 在画布上，绘制文字
	 * 
	 * @param canvas
	 * @param text
	 * @param itemIndex
	 * @param desPosition
	 * @param isDraw
	 */
	private void drawText(Canvas canvas, String text, int itemIndex, float desPosition, boolean isDraw) {
		//
		if (this.mScreenPortrait) {
			// Only on the settled frame is the hit box stored: x from the text start to start plus
			// width, and y from mItemY to mItemY plus the text size.
			if (isDraw) {
				float itemTextWidget = this.mOtherItemPaint.measureText(text);
				updateItemPos(itemIndex, desPosition, desPosition + itemTextWidget, itemTextWidget, this.mItemY, this.mItemY + this.mTextSize);
			}
			// The highlight follows mItemLast while moving and switches to mItemCurrent on the
			// settled frame. The highlighted item is marked not enabled, so tapping it again does
			// nothing.
			if ((itemIndex == mItemCurrent && isDraw) || (itemIndex == mItemLast && !isDraw)) {
				canvas.drawText(text, desPosition, this.mItemY, this.mCurrentItemPaint);
				if (isDraw)
					setItemEnable(itemIndex, false);
			} else {
				float itemTextWidget = this.mOtherItemPaint.measureText(text);
				// 指定一定区域画其它控件
				// only show in specified region, otherwise enable false
				if (desPosition <= 50 || desPosition >= mViewWidth - 120 || itemTextWidget + desPosition >= mViewWidth) {
					// The shared paint turns grey only for this draw and is restored right after,
					// so the next item starts from the normal colour.
					this.mOtherItemPaint.setColor(mItemDisableColor);
					if (isDraw)
						setItemEnable(itemIndex, false);
				} else {
					if (isDraw)
						setItemEnable(itemIndex, true);
				}
				canvas.drawText(text, desPosition, this.mItemY, this.mOtherItemPaint);
				this.mOtherItemPaint.setColor(mOtherItemColor);
			}
		} else {

			if (isDraw) {
				float itemTextWidget = this.mOtherItemPaint.measureText(text);
				// In landscape the box spans x from mItemX to mItemX plus the text size, and y
				// from desPosition up to desPosition minus the width, because the text is rotated
				// to run upward.
				updateItemPos(itemIndex, this.mItemX, this.mItemX + this.mTextSize, itemTextWidget, desPosition, desPosition - itemTextWidget);
			}
			if ((itemIndex == mItemCurrent && isDraw) || (itemIndex == mItemLast && !isDraw)) {
				// Rotating by -90 degrees about the text origin makes the text run upward; the +90
				// rotation afterwards restores the canvas for the following items.
				canvas.rotate(-90, this.mItemX, desPosition);
				canvas.drawText(text, this.mItemX, desPosition, this.mCurrentItemPaint);
				canvas.rotate(90, this.mItemX, desPosition);
				if (isDraw)
					setItemEnable(itemIndex, false);
			} else {
				float itemTextWidget = this.mOtherItemPaint.measureText(text);
				// 指定一定区域画其它控件
				// only show in specified region, otherwise enable false
				if (desPosition <= 120 || desPosition >= mViewHeight - 50 || desPosition - itemTextWidget <= 0) {
					this.mOtherItemPaint.setColor(mItemDisableColor);
					if (isDraw)
						setItemEnable(itemIndex, false);
				} else {
					if (isDraw)
						setItemEnable(itemIndex, true);
				}
				canvas.rotate(-90, this.mItemX, desPosition);
				canvas.drawText(text, this.mItemX, desPosition, this.mOtherItemPaint);
				this.mOtherItemPaint.setColor(mOtherItemColor);
				canvas.rotate(90, this.mItemX, desPosition);
			}
		}
	}

	/**
	 * 计算第一个item的目标位置，使当前选中的item位于小圆点处
	 */
	private float getFirstItemDesPosition(float roundPos) {
		// current item text width
		float desPos = 0;
		// Sums half the selected item's width plus, for each earlier item, one gap and its width,
		// then steps that far back from the dot. With widths 20, 40 and 60, gap 50 and current 2,
		// that gives 30 + 70 + 90 = 190; with the dot at x 540 the first item starts at 350, and
		// item 2 spans 510 to 570, centred on 540.
		String currentMode = null;

		if (this.mItemCurrent >= 0 && this.mItemCurrent < this.mItemNameList.size()) {
			currentMode = this.mItemNameList.get(mItemCurrent);
		}
		// An out-of-range selection measures the empty string, which adds zero width.
		desPos = desPos + this.mCurrentItemPaint.measureText(currentMode == null ? "" : currentMode) / 2;
		// pre text width
		for (int i = 0; i < this.mItemCurrent; i++) {
			desPos = desPos + this.mItemdistance;
			String pre = this.mItemNameList.get(i);
			float textWidth = this.mCurrentItemPaint.measureText(pre);
			// add & update dest distance
			desPos = desPos + textWidth;
		}
		// calculate first item des pos
		if (this.mScreenPortrait) {
			// Portrait subtracts because later items lie to the right; landscape adds because
			// later items lie above, at smaller y.
			desPos = roundPos - desPos;
		} else {
			desPos = roundPos + desPos;
		}
		return desPos;

	}

	/**
	 * 获得当前第一个text当前的位置
	 * 
	 * @return
	 */
	private float getFirstItemCurrentPosition(float roundPos) {
		// current item text width
		float desPos = 0;
		// Same sum as getFirstItemDesPosition but for mItemLast, giving where the row rested
		// before the selection changed; onDraw uses it only on the first cycle.
		String currentMode = null;

		if (this.mItemLast >= 0 && this.mItemLast < this.mItemNameList.size()) {
			currentMode = this.mItemNameList.get(mItemLast);
		}
		desPos = desPos + this.mCurrentItemPaint.measureText(currentMode == null ? "" : currentMode) / 2;
		// pre text width
		for (int i = 0; i < this.mItemLast; i++) {
			desPos = desPos + this.mItemdistance;
			String pre = this.mItemNameList.get(i);
			float textWidth = this.mCurrentItemPaint.measureText(pre);
			// add & update dest distance
			desPos = desPos + textWidth;
		}
		// calculate first item des pos
		if (this.mScreenPortrait) {
			desPos = roundPos - desPos;
		} else {
			desPos = roundPos + desPos;
		}
		return desPos;
	}

	/**
	 * 获得mode name textWidget
	 * 
	 * @param index
	 * @return
	 */
	private float getTextWidth(int index) {
		String name = null;
		// pre mode
		if (index > 0 && this.mItemNameList.size() > index) {
			name = this.mItemNameList.get(index);
		}
		return this.mCurrentItemPaint.measureText(name);
	}

	/**
	 * 获得移动距离
	 * 
	 * @return
	 */
	private float getMoveLength() {
		return this.mItemdistance + getTextWidth(this.mItemLast) / 2 + getTextWidth(mItemCurrent) / 2;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored, and the view reports the fixed size from the constructor.
		// In portrait the dot sits at half the width and one sixth of the height, so 1080 × 62
		// gives (540, 10) with the text baseline at 52; landscape swaps the axes.
		if (this.mScreenPortrait) {
			mRoundX = mViewWidth / 2;
			mRoundY = mViewHeight / 6;
			mItemY = mRoundY + this.mRound2ItemDistance;
		} else {
			mRoundX = mViewWidth / 6;
			mRoundY = mViewHeight / 2;
			mItemX = mRoundX + this.mRound2ItemDistance;
		}
		setMeasuredDimension(mViewWidth, mViewHeight);
	}

	/**
	 * Delay in ms before the touch listeners return once the row settles.
	 */
	private static final int CAPTURE_TOUCH_LISTENER_PERIOD = 1200;
	/*
	 * view on touch listener
	 */
	private OnTouchListener onTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(android.view.View view, android.view.MotionEvent event) {

			// Returns true while the touch is still a tap candidate. Does nothing while the view
			// is disabled or the row is sliding.
			boolean isOnclick = false;
			if (mEnable&&!mItemAnimationStart) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// mouse down
					printString();
					if (mScreenPortrait) {
						// Only the coordinate along the strip is recorded; the other axis is never
						// checked.
						mViewDownX = event.getX();
					} else {
						mViewDownY = event.getY();
					}
					//
					isOnclick = true;
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					//
					if (mScreenPortrait) {
						// Travel of 100 px or more along the strip ends the tap candidate for this
						// event.
						if (Math.abs(event.getX() - mViewDownX) < SCROLL_TO_NEXT_ITEM_MIN_LENGTH) {
							isOnclick = true;
						} else {
							isOnclick = false;
						}
					} else {
						if (Math.abs(event.getY() - mViewDownY) < SCROLL_TO_NEXT_ITEM_MIN_LENGTH) {
							isOnclick = true;
						} else {
							isOnclick = false;
						}

					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// mouse up
					//
					if (mScreenPortrait) {
						if (Math.abs(event.getX() - mViewDownX) < SCROLL_TO_NEXT_ITEM_MIN_LENGTH) {
							isOnclick = true;
						} else {
							isOnclick = false;
						}
						//
						if (isOnclick) {
							// we need to highlight current mode
							int index = getIndexByPos(mViewDownX);
							if (index != -1) {
								// get current item
								Item currentItem = getItem(index);
								// The enable flag was set on the last settled frame, so edge items
								// and the already selected item are ignored.
								if (currentItem.enable) {
									// The old selection moves to mItemLast before the new index is
									// stored, because both the slide direction and the listener
									// read the pair.
									mItemLast = mItemCurrent;
									mItemCurrent = index;
									invalidate();
									//
									if (scrollModeListener != null) {
										scrollModeListener.onScroll(mItemNameList.get(mItemLast), mItemNameList.get(mItemCurrent));
									}
								}
							}

						}
					} else {
						if (Math.abs(event.getY() - mViewDownY) < SCROLL_TO_NEXT_ITEM_MIN_LENGTH) {
							isOnclick = true;
						} else {
							isOnclick = false;
						}
						//
						if (isOnclick) {
							// we need to highlight current mode
							int index = getIndexByPos(mViewDownY);
							if (index != -1) {
								// get current item
								Item currentItem = getItem(index);
								if (currentItem.enable) {
									mItemLast = mItemCurrent;
									mItemCurrent = index;
									invalidate();
									//
									if (scrollModeListener != null) {
										scrollModeListener.onScroll(mItemNameList.get(mItemLast), mItemNameList.get(mItemCurrent));
									}
								}
							}

						}
					}
				}
			}

			return isOnclick;
		}
	};

	/*
	 * root view on touch listener
	 */
	private OnTouchListener onRootTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Drag navigation using raw screen coordinates; it never consumes an event.
			if (mEnable&&!mItemAnimationStart) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Clearing the flag lets each new gesture step the selection once more.
					mHaveMove = false;
					mXMoveStart = event.getRawX();
					mYMoveStart = event.getRawY();
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (mHaveMove) {
						// do nothing
					} else {
						if (mScreenPortrait) {
							// While moving, 300 px of travel steps the selection by one and locks
							// the gesture through mHaveMove.
							if (Math.abs(event.getRawX() - mXMoveStart) > 300) {
								// have move
								mHaveMove = true;
								// Dragging right selects the previous item and dragging left the
								// next, clamped to 0 and mItemCount − 1. At an end the index stays
								// the same and the listener still gets the same name twice, but no
								// redraw is requested.
								mItemLast = mItemCurrent;
								// calculate move direction
								if (mXMoveStart < event.getRawX()) {
									// to right
									mItemCurrent = mItemCurrent <= 0 ? 0 : mItemCurrent - 1;
								} else {
									// to left
									mItemCurrent = mItemCurrent < mItemCount - 1 ? mItemCurrent + 1 : mItemCurrent;
								}

								if (scrollModeListener != null) {
									scrollModeListener.onScroll(mItemNameList.get(mItemLast), mItemNameList.get(mItemCurrent));
								}
								//
								if (mItemLast != mItemCurrent)
									invalidate();
							}
						} else {
							// In landscape, dragging up selects the previous item and dragging
							// down the next.
							if (Math.abs(event.getRawY() - mYMoveStart) > 300) {
								// have move
								mHaveMove = true;
								mItemLast = mItemCurrent;
								// calculate move direction
								if (mYMoveStart > event.getRawY()) {
									// to up
									mItemCurrent = mItemCurrent <= 0 ? 0 : mItemCurrent - 1;
								} else {
									// to bottom
									mItemCurrent = mItemCurrent < mItemCount - 1 ? mItemCurrent + 1 : mItemCurrent;
								}

								if (scrollModeListener != null) {
									scrollModeListener.onScroll(mItemNameList.get(mItemLast), mItemNameList.get(mItemCurrent));
								}
								//
								if (mItemLast != mItemCurrent)
									invalidate();
							}
						}
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// A lift without an earlier step uses a smaller threshold, 100 px in portrait
					// and 200 px in landscape, so a shorter swipe still moves one item.
					if (mHaveMove) {
						// do nothing
					} else {
						if (mScreenPortrait) {
							if (Math.abs(event.getRawX() - mXMoveStart) > SCROLL_TO_NEXT_ITEM_MIN_LENGTH) {
								// have move
								mHaveMove = true;
								mItemLast = mItemCurrent;
								// calculate move direction
								if (mXMoveStart < event.getRawX()) {
									// to right
									mItemCurrent = mItemCurrent <= 0 ? 0 : mItemCurrent - 1;
								} else {
									// to left
									mItemCurrent = mItemCurrent < mItemCount - 1 ? mItemCurrent + 1 : mItemCurrent;
								}

								if (scrollModeListener != null) {
									scrollModeListener.onScroll(mItemNameList.get(mItemLast), mItemNameList.get(mItemCurrent));
								}
								//
								if (mItemLast != mItemCurrent)
									invalidate();
							}
						} else {
							if (Math.abs(event.getRawY() - mYMoveStart) > 200) {
								// have move
								mHaveMove = true;
								mItemLast = mItemCurrent;
								// calculate move direction
								if (mYMoveStart > event.getRawY()) {
									// to up
									mItemCurrent = mItemCurrent <= 0 ? 0 : mItemCurrent - 1;
								} else {
									// to bottom
									mItemCurrent = mItemCurrent < mItemCount - 1 ? mItemCurrent + 1 : mItemCurrent;
								}

								if (scrollModeListener != null) {
									scrollModeListener.onScroll(mItemNameList.get(mItemLast), mItemNameList.get(mItemCurrent));
								}
								//
								if (mItemLast != mItemCurrent)
									invalidate();
							}
						}
					}
				}
			}
			return false;
		}
	};
	/**
	 * Bound to the looper of the thread that constructs the view; it runs the listener restore.
	 */
	private Handler mHandler = new Handler();
	private Runnable mSetTouchListenerRunnable = new Runnable() {

		@Override
		public void run() {
			// The root view gets onRootTouchListener for drag steps, and this view gets
			// onTouchListener for taps.
			CustomScrollView.this.getRootView().setOnTouchListener(onRootTouchListener);
			CustomScrollView.this.setOnTouchListener(onTouchListener);
		}
	};

	/**
	 * 根据位置确定点击的是那个index
	 */
	private int getIndexByPos(float pos) {
		// Returns the list position of the first entry in mItemObjList whose box, widened by half
		// the gap on each side, contains pos, or -1 if none does. With a gap of 50 and an item
		// spanning 510 to 570, any x strictly between 485 and 595 hits it.
		int index = -1;
		for (int i = 0; i < this.mItemObjList.size(); i++) {
			Item item = this.mItemObjList.get(i);
			if (mScreenPortrait) {
				if (pos > (item.startX - this.mItemdistance / 2) && pos < (item.endX + this.mItemdistance / 2)) {
					index = i;
					break;
				}
			} else {
				// In landscape startY is the larger y and endY the smaller, so the comparisons are
				// reversed.
				if (pos < (item.startY + this.mItemdistance / 2) && pos > (item.endY - this.mItemdistance / 2)) {
					index = i;
					break;
				}
			}
		}
		//
		return index;
	}

	/**
	 * prints
	 */
	private void printString() {
		// Logs every Item's state at each ACTION_DOWN on the view.
		for (int i = 0; i < this.mItemObjList.size(); i++) {
			Log.i(TAG, mItemObjList.get(i).toString());
		}

	}

	/**
	 * 内部的Item的命名，保存有该item的相关信息<br>
	 */
	private class Item {
		/**
		 * index is the item's position in mItemNameList. getItem matches on it because the
		 * remove-and-append updates keep reordering mItemObjList. The box fields are filled only
		 * on settled frames.
		 */
		int index;
		String name;
		float startX;
		float endX;
		float textWidth;
		//
		float startY;
		float endY;
		//
		boolean enable;

		@Override
		public String toString() {
			return ">>Item [index=" + index + ", name=" + name + ", startX=" + startX + ", endX=" + endX + ", textWidth=" + textWidth + ", startY=" + startY + ", endY=" + endY + ", enable=" + enable + "]";
		}
	}

	/**
	 * add mode to current scrollview
	 * 
	 * @param name
	 */
	public void addItem(String name) {
		// Null, empty and already present names are ignored, so every name in the list is unique.
		if (name != null && !name.equals("")) {
			if (!this.mItemNameList.contains(name)) {
				// No redraw is requested here; the item appears on the next draw.
				this.mItemNameList.add(name);
				this.mItemCount = this.mItemNameList.size();
				//
				Item item = null;
				// item obj
				if (this.mItemObjList.size() != 0) {
					int index = 0;
					boolean exist = false;
					for (int i = 0; i < this.mItemObjList.size(); i++) {
						item = this.mItemObjList.get(i);
						index = i;
						if (item.name.equals(name)) {
							exist = true;
							break;
						}
					}
					// When no Item carries this name, the new one takes the position after the
					// last scanned entry: with three Items the loop ends at 2, so the new Item
					// gets index 3.
					if (!exist) {
						item = new Item();
						index++;
					} else {
						// remove item obj
						removeItem(index);
					}
					item.index = index;
					item.name = name;

					// The hit box and enable flag stay at their defaults until the next settled
					// frame records them.
					this.mItemObjList.add(item);
				} else {
					// add first component
					item = new Item();
					item.index = 0;
					item.name = name;
					this.mItemObjList.add(item);
				}
			} else {
				// do nothing
			}
		}
		//
	}

	/**
	 * 刷新某个组件的位置信息，以供点击判断的时候使用
	 * 
	 * @param index
	 * @param startX
	 * @param endX
	 * @param textWidth
	 * @param startY
	 * @param endY
	 */
	private void updateItemPos(int index, float startX, float endX, float textWidth, float startY, float endY) {
		//
		Item item = removeItem(index);
		// Taking the Item out and appending it back moves it to the end of mItemObjList; an index
		// with no Item is skipped.
		if (item != null) {
			item.startX = startX;
			item.endX = endX;
			item.textWidth = textWidth;
			//
			item.startY = startY;
			item.endY = endY;
			//
			this.mItemObjList.add(item);
		}
	}

	/**
	 * remove current component from scrollview
	 * 
	 * @param name
	 */
	public boolean removeItem(String name) {
		// Returns true only when an Item record with the name was removed; a name held only in the
		// name list is still removed, but the call yields false.
		boolean isRemoved = false;
		if (name != null && !name.equals("")) {
			if (this.mItemNameList.contains(name)) {
				this.mItemNameList.remove(name);
				this.mItemCount = this.mItemNameList.size();
				// a selection past the new end moves to the last item
				if (this.mItemCurrent >= this.mItemCount)
					this.mItemCurrent = Math.max(this.mItemCount - 1, 0);
				// remove back from component obj list
				if (this.mItemObjList.size() != 0) {
					for (int i = 0; i < this.mItemObjList.size(); i++) {
						Item item = this.mItemObjList.get(i);
						if (item.name.equals(name)) {
							if (this.mItemObjList.remove(i) != null) {
								isRemoved = true;
								break;
							}
						}
					}
					// the items after the removed one move up a place
					for (Item item : this.mItemObjList) {
						// Indices are recomputed from the name list, so removing B from A, B, C
						// gives C the index 1.
						item.index = this.mItemNameList.indexOf(item.name);
					}
				}
			} else {
				//
			}
		}
		return isRemoved;
	}

	/**
	 * 可以允许外界程序控制当前选中的item
	 * 
	 * @param name
	 */
	public void setMode(String name) {
		// Selects by name from outside; unknown, null or empty names do nothing. Clearing
		// mItemAnimationStart makes the next onDraw compute a fresh target even during a slide,
		// and a redraw is requested only when the selection changed. The listener is not notified.
		if (name != null && !name.equals("")) {
			if (this.mItemNameList.contains(name)) {
				int index = this.mItemNameList.indexOf(name);
				this.mItemLast = this.mItemCurrent;
				this.mItemCurrent = index != -1 ? index : this.mItemCurrent;
				mItemAnimationStart = false;
				if (this.mItemLast != mItemCurrent)
					this.invalidate();
			}

		}
		//
	}

	/**
	 * 设置组件是否可用
	 * 
	 * @param enable
	 */
	public void setEnable(boolean enable) {
		// Both touch listeners check this flag; it starts false, so touch input is ignored until
		// it is enabled.
		this.mEnable = enable;
	}

	/**
	 * set text size
	 * 
	 * @param size
	 */
	public void setTextSize(int size) {
		this.mTextSize = size;
	}

	/**
	 * 设置当前模式监听器
	 * 
	 * @param listener
	 */
	public void setOnScrollModeListener(OnScrollModeListener listener) {
		// Called after each tap or drag step with the previous and new names.
		this.scrollModeListener = listener;
	}

	/**
	 * get current item
	 * 
	 * @param index
	 * @return
	 */
	private Item getItem(int index) {
		// Matches on Item.index rather than list position, since the order of mItemObjList changes
		// with every update. Returns null for an out-of-range index, or when no Item carries that
		// index.
		Item item = null;
		if (index >= 0 && index < this.mItemNameList.size()) {
			for (int i = 0; i < this.mItemObjList.size(); i++) {
				if (this.mItemObjList.get(i).index == index) {
					item = this.mItemObjList.get(i);
					break;
				}
			}
		}
		return item;
	}

	/**
	 * remove Item base index
	 * 
	 * @param index
	 * @return
	 */
	private Item removeItem(int index) {
		// Removes only the Item record and leaves the name list alone, returning it so that
		// updateItemPos and setItemEnable can append it back.
		Item item = getItem(index);
		if (item != null) {
			if (this.mItemObjList.contains(item)) {
				this.mItemObjList.remove(item);
			}
		}
		return item;
	}

	/**
	 * set item enable
	 * 
	 * @param index
	 * @param enable
	 */
	private void setItemEnable(int index, boolean enable) {
		// remove obj, set enable and set back
		Item item = removeItem(index);
		// The tap handler reads this flag; like updateItemPos, this moves the Item to the end of
		// the list.
		if (item != null) {
			item.enable = enable;
			this.mItemObjList.add(item);
		}
	}

	/**
	 * mode listener. while scrollview scroll to new component, listener will be invoked. update current mode will use this.
	 * 
	 */
	public interface OnScrollModeListener {
		/**
		 * on scroll
		 * 
		 * @param beforeModeName
		 * @param currentModeName
		 */
		public void onScroll(String beforeModeName, String currentModeName);
	}

}
