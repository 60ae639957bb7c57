/*
 * Builds a top bar as a RelativeLayout holding three groups of child views: left items, one middle
 * title and right items. Each child is tagged with a TAG_VIEW_* code whose position bit (0x10
 * left, 0x20 middle, 0x40 right) names its group. Public add methods cut text to a
 * locale-dependent length, check the per-side limit, then go through generateMenu, which picks the
 * free slot tag and builds layout params chained off the children already present, and
 * nativeAddView, which assigns an id and the tag and wires clicks. Clicks on left and right items
 * report their tag to the OnTopBarClickListener, while the middle title is not clickable. The
 * whole bar slides in or out by its height through translationY animations.
 */
package com.nordevik.eagle.gallery.local;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordevik.eagle.R;
import com.nordevik.utils.DisplayUtils;
import com.nordevik.utils.Utils;

import java.util.Locale;

public class CusTopBarView extends RelativeLayout {
	private static final String TAG = "CusTopBar";
	
	public static final int TOP_BAR_ANIMATION_DURATION_TIME_LONG = 500;
	public static final int TOP_BAR_ANIMATION_DURATION_TIME_SHORT = 200;
	
	private static final int TOP_BAR_LEFT_ICON_MARGIN_LEFT_DP = 16;
	
	private static final int BAR_RIGHT_MENU_ITEM_MAX_NUM = 2;
	
	private static final int LEFT_MENU_MAX_CHINESE_LEN = 16;
	private static final int LEFT_MENU_MAX_ENGLISH_LEN = 24;
	
	private static final int RIGHT_MENU_MAX_CHINESE_LEN = 4;
	private static final int RIGHT_MENU_MAX_ENGLISH_LEN = 12;
	
	private static final int MIDDLE_MENU_MAX_CHINESE_LEN = 16;
	private static final int MIDDLE_MENU_MAX_ENGLISH_LEN = 24;
	
	/**
	 * Position bits: each TAG_VIEW_* value below carries exactly one of these bits, so isLeftMenu,
	 * isMiddleMenu and isRightMenu can test the group with a mask, e.g. 0x42 & 0x40 == 0x40 marks
	 * a right item.
	 */
	private static final int VIEW_BE_ADD_TYPE_LEFT = 0x00000010;
	private static final int VIEW_BE_ADD_TYPE_RIGHT = 0x00000040;
	private static final int VIEW_BE_ADD_TYPE_MIDDLE = 0x00000020;
	
	/**
	 * Slot tags stored as each child's view tag and passed to OnTopBarClickListener.onTopBarClick;
	 * the low digit numbers the slot within its group.
	 */
	public static final int TAG_VIEW_LEFT_ONE = 0x00000011;
	public static final int TAG_VIEW_LEFT_TWO = 0x00000012;
	public static final int TAG_VIEW_MIDDLE_ONE = 0x00000021;
	public static final int TAG_VIEW_RIGHT_ONE = 0x00000041;
	public static final int TAG_VIEW_RIGHT_TWO = 0x00000042;
	public static final int TAG_VIEW_RIGHT_THREE = 0x00000043;
	
	private Context mContext;
	/**
	 * Bar height in pixels, as given to the constructor; used as the side of square image items
	 * and as the slide distance of the show and hide animations.
	 */
	private int mBarHeightPx;
	private TranslateAnimation mDisplayAnim;
	private TranslateAnimation mDismissAnim;
	
	/**
	 * Visibility flag reported by show(); it is set when an animation starts, not when it ends.
	 */
	private boolean mShow;
	
	private OnTopBarClickListener mClickListener;
	
	
	public CusTopBarView(Context context, int height) {
		super(context);
		mContext = context;
		mBarHeightPx = height;
		init();
		
	}
	public CusTopBarView(Context context, AttributeSet attr, int height) {
		super(context, attr);
		mContext = context;
		mBarHeightPx = height;
		init();
	}

	public CusTopBarView(Context context, AttributeSet attr, int defStyle,int height) {
		super(context, attr, defStyle);
		mContext = context;
		mBarHeightPx = height;
		init();
	
	}

	public interface OnTopBarClickListener {
		public void onTopBarClick(int whichViewClick);
		
	}

	
	/**
	 * Starts visible with a black background and a middle text item reading Camera, which setTitle
	 * later overwrites.
	 */
	private void init() {	
		mShow = true;
		setBackgroundColor(android.graphics.Color.BLACK);
		
		CusBarMenu middle = generateMenu("Camera", VIEW_BE_ADD_TYPE_MIDDLE, CusBarMenu.TYPE_TEXT_VIEW);
		nativeAddView(middle);
		
	}
	/**
	 * The generated id lets later items anchor to this one with RIGHT_OF or LEFT_OF, and the tag
	 * is what getView and the count methods look up.
	 */
	private void nativeAddView(CusBarMenu menu) {
		menu.view.setId(DisplayUtils.generateId());
		menu.view.setTag(menu.tag);
		
		addView(menu.view, menu.params);
		
		if (!isMiddleMenu(menu.tag)) {
			// Middle items get no listener; left and right items report their slot tag, e.g. 0x41
			// for the first right item.
			menu.view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mClickListener != null) {
						mClickListener.onTopBarClick((Integer)v.getTag());
					}
					
				}
			});
		}
	}
	/**
	 * Picks the slot tag and layout params before the new view is added, so the counts and lookups
	 * here see only existing children. content must be an Integer resource id for TYPE_IMAGE_VIEW
	 * and a String for TYPE_TEXT_VIEW, matching the casts below.
	 */
	private CusBarMenu generateMenu(Object content, int which, int type) {
		CusBarMenu menu = new CusBarMenu();
		RelativeLayout.LayoutParams params = null;
		int tag = 0;
		switch (which) {
		case VIEW_BE_ADD_TYPE_LEFT:
			params = setLeftMenuParams(type);
			// The first free left slot is LEFT_ONE; once it exists the new item becomes LEFT_TWO.
			if (getView(TAG_VIEW_LEFT_ONE) == null) {
				tag = TAG_VIEW_LEFT_ONE;
			}
			else
				tag = TAG_VIEW_LEFT_TWO;
			break;
		case VIEW_BE_ADD_TYPE_RIGHT:
			params = setRightMenuParams(type);
			int count = getRightMenuNum();
			// Reuses RIGHT_ONE whenever it is absent, e.g. after removeRightOne left only
			// RIGHT_TWO; otherwise the slot follows the current count, so one existing item gives
			// RIGHT_TWO.
			if (count == 0 || getView(TAG_VIEW_RIGHT_ONE) == null) {
				tag = TAG_VIEW_RIGHT_ONE;
			} else if (count == 1) {
				tag = TAG_VIEW_RIGHT_TWO;
			} else {
				tag = TAG_VIEW_RIGHT_THREE;
			}
			break;
		case VIEW_BE_ADD_TYPE_MIDDLE:
			params = setMiddleMenuParams(type);
			tag = TAG_VIEW_MIDDLE_ONE;
			break;
		default:
			Log.e(TAG, "unknwon position type");
			break;
		}
		
		// Image items show the resource as their background, centred; text items are one line,
		// ellipsized at the end.
		if (type == CusBarMenu.TYPE_IMAGE_VIEW) {
			ImageView iv = new ImageView(mContext);
			int resId = (Integer) content;
			iv.setBackgroundResource(resId);
			iv.setScaleType(ImageView.ScaleType.CENTER);
			
			menu.drawableResId = resId;
			menu.view = iv;
			menu.type = CusBarMenu.TYPE_IMAGE_VIEW;
			
		}
		else if (type == CusBarMenu.TYPE_TEXT_VIEW) {
			TextView tv = new TextView(mContext);
			
			String title = (String) content;
			tv.setEllipsize(TextUtils.TruncateAt.END);
			tv.setLines(1);
			tv.setSingleLine(true);
			tv.setTextAppearance(mContext, R.style.TextAppearance_Medium17);
			tv.setText(title);
			
			menu.title = title;
			menu.view = tv;
			menu.type = CusBarMenu.TYPE_TEXT_VIEW;
			
		}
		else
			Log.e(TAG, "unknwon view type");
		
		menu.tag = tag;
		menu.params = params;
		
		return menu;
	}
	/**
	 * Left items all take a 16 dp left margin and are centred vertically; the first aligns to the
	 * parent's left edge and a second is placed right of whichever left item remains, so two items
	 * sit side by side.
	 */
	private RelativeLayout.LayoutParams setLeftMenuParams(int type) {
		LayoutParams params = null;
		if (type == CusBarMenu.TYPE_IMAGE_VIEW) {
			params = new LayoutParams(mBarHeightPx, mBarHeightPx);
		}
		else if (type == CusBarMenu.TYPE_TEXT_VIEW)
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		else 
			Log.e(TAG, "[left]:unknwon view type");
		
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.leftMargin = DisplayUtils.dp2px(TOP_BAR_LEFT_ICON_MARGIN_LEFT_DP, mContext);
		
		int count = getLeftMenuNum();
		if (count <= 0) {
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			
		} else if (count == 1) {
			// 当左侧已经显示了一个的时候
			View anchor = getView(TAG_VIEW_LEFT_ONE);
			if (anchor == null) {
				anchor = getView(TAG_VIEW_LEFT_TWO);
			}
			int id = anchor.getId();
			params.addRule(RelativeLayout.RIGHT_OF, id);
			
		} else if (count == 2) {
			int id = getView(TAG_VIEW_LEFT_TWO).getId();
			params.addRule(RelativeLayout.RIGHT_OF, id);
		}
		return params;
		
	}
	private RelativeLayout.LayoutParams setMiddleMenuParams(int type) {
		LayoutParams params = null;
		if (type == CusBarMenu.TYPE_IMAGE_VIEW) {
			params = new LayoutParams(mBarHeightPx, mBarHeightPx);
		}
		else if (type == CusBarMenu.TYPE_TEXT_VIEW)
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		else 
			Log.e(TAG, "[middle]:unknwon view type");
		
		// Centres the item in the bar both ways; CENTER_VERTICAL is already implied by
		// CENTER_IN_PARENT.
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		return params;
		
	}
	/**
	 * Right items chain leftwards from the parent's right edge: with none present the new one
	 * aligns right with a 16 dp margin; with RIGHT_ONE present it goes left of it with an 8 dp
	 * margin (16/2).
	 */
	private RelativeLayout.LayoutParams setRightMenuParams(int type) {
		LayoutParams params = null;
		if (type == CusBarMenu.TYPE_IMAGE_VIEW) {
			params = new LayoutParams(mBarHeightPx, mBarHeightPx);
		}
		else if (type == CusBarMenu.TYPE_TEXT_VIEW)
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		else 
			Log.e(TAG, "[right]:unknwon view type");
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		
		int count = getRightMenuNum();
		// The second condition covers a lone RIGHT_TWO after RIGHT_ONE was removed: generateMenu
		// gives the new item the RIGHT_ONE tag, so it takes the outermost position.
		if (count <= 0 || (count == 1 && getView(TAG_VIEW_RIGHT_ONE) == null)) {
			params.rightMargin = DisplayUtils.dp2px(TOP_BAR_LEFT_ICON_MARGIN_LEFT_DP, mContext);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			
		} else if (count == 1) {
			// 当右侧已经显示了一个的时候
			params.rightMargin = DisplayUtils.dp2px(TOP_BAR_LEFT_ICON_MARGIN_LEFT_DP/2, mContext);
			int id = getView(TAG_VIEW_RIGHT_ONE).getId();
			params.addRule(RelativeLayout.LEFT_OF, id);
			
		} else if (count == 2) {
			params.rightMargin = DisplayUtils.dp2px(TOP_BAR_LEFT_ICON_MARGIN_LEFT_DP/2, mContext);
			int id = getView(TAG_VIEW_RIGHT_TWO).getId();
			params.addRule(RelativeLayout.LEFT_OF, id);
		} else if(count ==3){
			params.rightMargin = DisplayUtils.dp2px(TOP_BAR_LEFT_ICON_MARGIN_LEFT_DP/2, mContext);
			int id = getView(TAG_VIEW_RIGHT_THREE).getId();
			params.addRule(RelativeLayout.LEFT_OF, id);
		}
		
		return params;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.ViewGroup#dispatchTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.ViewGroup#onInterceptTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}
	

	
	/*
	 * (non-Javadoc)
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		return super.onTouchEvent(event);
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		
		super.onLayout(changed, left, top, right, bottom);
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see android.view.View#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	
	/**
	 * Slides the bar from one bar height above its place down to 0; mShow flips before the
	 * animation runs.
	 */
	private void displayAnim(int duration) {
		mShow = true;
		ObjectAnimator anim = ObjectAnimator.ofFloat(this, "translationY", -mBarHeightPx, 0);
		anim.setDuration(duration).start();
	}
	/**
	 * Slides the bar up by its full height, e.g. from 0 to -120 px for a 120 px bar, leaving it
	 * above its top edge.
	 */
	private void dismissAnim(int duration) {
		mShow = false;
		ObjectAnimator anim = ObjectAnimator.ofFloat(this, "translationY", 0, -mBarHeightPx);
		anim.setDuration(duration).start();
	}
	/**
	 * Counts children whose tag has the right-position bit; every child must carry an Integer tag,
	 * as nativeAddView sets, or the unboxing cast fails.
	 */
	private int getRightMenuNum() {
		int count = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View tmp = getChildAt(i);
			int tag = (Integer)tmp.getTag();
			if (isRightMenu(tag)) {
				count ++;
			}
		}
		return count;
	}
	private int getLeftMenuNum() {
		int count = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View tmp = getChildAt(i);
			int tag = (Integer)tmp.getTag();
			if (isLeftMenu(tag)) {
				count ++;
			}
		}
		return count;
	}
	/**
	 * True when the left bit 0x10 is set, e.g. 0x12 & 0x10 = 0x10, while 0x21 and 0x41 lack it.
	 */
	private boolean isLeftMenu(int tag) {
		if ((tag & VIEW_BE_ADD_TYPE_LEFT) == VIEW_BE_ADD_TYPE_LEFT) {
			return true;
		}
		return false;
	}
	private boolean isMiddleMenu(int tag) {
		if ((tag & VIEW_BE_ADD_TYPE_MIDDLE) == VIEW_BE_ADD_TYPE_MIDDLE) {
			return true;
		}
		return false;
		
	}
	private boolean isRightMenu(int tag) {
		if ((tag & VIEW_BE_ADD_TYPE_RIGHT) == VIEW_BE_ADD_TYPE_RIGHT) {
			return true;
		}
		return false;
	}
	
	/**
	 * A null view, as getView returns for an empty slot, is ignored, so removing an absent item
	 * does nothing.
	 */
	private void nativeRemoveView(View v) {
		if (v != null) {
			v.setOnClickListener(null);
			removeView(v);
		}
	}
	/**
	 * Checks the right-side limit of BAR_RIGHT_MENU_ITEM_MAX_NUM items again, against the children
	 * present when the menu is added.
	 */
	private void addBarRightItem(CusBarMenu menu) {
		if (menu == null) {
			Log.e(TAG, "add menu is null");
		} else if(getRightMenuNum() >= BAR_RIGHT_MENU_ITEM_MAX_NUM) {
			Log.e(TAG, "now have two right Menu item");
		} else {
			nativeAddView(menu);
		}
	}
	private void addBarLeftItem(CusBarMenu menu) {
		if (menu == null) {
			Log.e(TAG, "add menu is null");
		} else if(getLeftMenuNum() >= 2) {
			Log.e(TAG, "now have one left Menu item");
		} else {
			nativeAddView(menu);
		}
	}
	
	/**
	 * Linear scan for the first child whose tag equals the slot tag; returns null when the slot is
	 * empty.
	 */
	private View getView(int tag) {
		View needView = null;
		for (int i = 0; i < getChildCount(); i++) {
			View tmp = getChildAt(i);
			int t = (Integer)tmp.getTag();
			if (t == tag) {
				needView = tmp;
				break;
			}
		}
		return needView;
	}
	/**
	 * Holder passed from generateMenu to nativeAddView with the view, its slot tag and its layout
	 * params; only one of drawableResId and title is filled, by type.
	 */
	public class CusBarMenu {
		public static final int TYPE_IMAGE_VIEW = 2;
		public static final int TYPE_TEXT_VIEW = 1;
		
		int tag;
		int type;
		
		RelativeLayout.LayoutParams params;
		
		View view;
		//one of them
		int drawableResId;
		String title;
		
		
	}
	
	
	/*
	 * public function 
	 */
	/**
	 * set top bar title
	 */
	public void setTitle(String title) {
		// A null title leaves the bar unchanged.
		if (title != null) {
			TextView tv = (TextView)getView(TAG_VIEW_MIDDLE_ONE);
			Locale locale = getResources().getConfiguration().locale;
			// Chinese locales allow 16 characters, others 24; e.g. a 30-character English title
			// keeps its first 24.
			int maxLen = MIDDLE_MENU_MAX_CHINESE_LEN;
			boolean isChinese = Utils.isChinese(locale);
			if (!isChinese) {
				maxLen = MIDDLE_MENU_MAX_ENGLISH_LEN;
			}
			if (title.length() > maxLen) {
				title = title.substring(0, maxLen);
			}
			// Recreates the middle item if it was removed, e.g. by removeMiddleOne or destroy.
			if (tv == null) {
				nativeAddView(generateMenu(title, VIEW_BE_ADD_TYPE_MIDDLE, CusBarMenu.TYPE_TEXT_VIEW));
				tv = (TextView)getView(TAG_VIEW_MIDDLE_ONE);
			}
			tv.setText(title);
			
		}
		
	}
	public boolean show() {
		return mShow;
	}
	public void removeLeftOne() {
		nativeRemoveView(getView(TAG_VIEW_LEFT_ONE));
	}
	public void removeLeftTwo() {
		nativeRemoveView(getView(TAG_VIEW_LEFT_TWO));
	}

	public void removeMiddleOne() {
		nativeRemoveView(getView(TAG_VIEW_MIDDLE_ONE));
	}

	public void removeRightOne() {
		nativeRemoveView(getView(TAG_VIEW_RIGHT_ONE));
	}

	public void removeRightTwo() {
		nativeRemoveView(getView(TAG_VIEW_RIGHT_TWO));
	}

	public void removeRightThree(){
		nativeRemoveView(getView(TAG_VIEW_RIGHT_THREE));
	}
	/**
	 * Removes every child, the middle title too; setTitle can add it back.
	 */
	public void destroy(){
		removeAllViews();
		
	}
	
	

	/**
	 * add right menu item
	 */
	public void addBarRightItem(int drawableResId) {
		// -1 is treated as no resource; the limit is checked here before the menu is built, so
		// generateMenu never runs for a full side.
		if (drawableResId == -1) {
			Log.e(TAG, "add menu is null");
		} else if(getRightMenuNum() >= BAR_RIGHT_MENU_ITEM_MAX_NUM) {
			Log.e(TAG, "now have two right Menu item");
		} else {
			CusBarMenu menu = generateMenu(drawableResId, VIEW_BE_ADD_TYPE_RIGHT, CusBarMenu.TYPE_IMAGE_VIEW);
			addBarRightItem(menu);
		}
	}
	public void addBarRightItem(String title) {
		if (title == null || title.length() == 0) {
			Log.e(TAG, "add menu is null");
		} else if(getRightMenuNum() >= BAR_RIGHT_MENU_ITEM_MAX_NUM) {
			Log.e(TAG, "now have two right Menu item");
		} else {
			// Right text is cut to 4 characters in Chinese locales and 12 otherwise, e.g.
			// "Settings menu" (13) becomes "Settings men".
			Locale locale = getResources().getConfiguration().locale;
			boolean isChinese = Utils.isChinese(locale);
			if (isChinese) {
				if (title.length() > RIGHT_MENU_MAX_CHINESE_LEN) {
					title = title.substring(0, RIGHT_MENU_MAX_CHINESE_LEN);
				}
			} else {
				if (title.length() > RIGHT_MENU_MAX_ENGLISH_LEN) {
					title = title.substring(0, RIGHT_MENU_MAX_ENGLISH_LEN);
				}
			}
			
			CusBarMenu menu = generateMenu(title, VIEW_BE_ADD_TYPE_RIGHT, CusBarMenu.TYPE_TEXT_VIEW);
			addBarRightItem(menu);
		}
	
	}
	public void addBarLeftItem(int drawableResId) {
		if (drawableResId == -1) {
			Log.e(TAG, "add menu is null");
		} else if(getLeftMenuNum() >= 2) {
			Log.e(TAG, "now have one left Menu item");
		} else {
			CusBarMenu menu = generateMenu(drawableResId, VIEW_BE_ADD_TYPE_LEFT, CusBarMenu.TYPE_IMAGE_VIEW);
			addBarLeftItem(menu);
		}
	}
	public void addBarLeftItem(String title) {
		if (title == null || title.length() == 0) {
			Log.e(TAG, "add menu is null");
		} else if(getLeftMenuNum() >= 2) {
			Log.e(TAG, "now have one left Menu item");
		} else {
			// Left text is cut to 16 characters in Chinese locales and 24 otherwise.
			Locale locale = getResources().getConfiguration().locale;
			boolean isChinese = Utils.isChinese(locale);
			if (isChinese) {
				if (title.length() > LEFT_MENU_MAX_CHINESE_LEN) {
					title = title.substring(0, LEFT_MENU_MAX_CHINESE_LEN);
				}
			} else {
				if (title.length() > LEFT_MENU_MAX_ENGLISH_LEN) {
					title = title.substring(0, LEFT_MENU_MAX_ENGLISH_LEN);
				}
			}
			
			CusBarMenu menu = generateMenu(title, VIEW_BE_ADD_TYPE_LEFT, CusBarMenu.TYPE_TEXT_VIEW);
			addBarLeftItem(menu);
		}
	
	}
	/**
	 * Set OnTopBarClickListener
	 */
	public void setOnTopBarClickListener(OnTopBarClickListener l) {
		// Replacing or clearing the listener affects existing items too, since their click
		// handlers read mClickListener at click time.
		this.mClickListener = l;
	}
	/**
	 * Showing always uses the 500 ms duration; only hiding can take a custom one.
	 */
	public void displayTopBar() {
		displayAnim(TOP_BAR_ANIMATION_DURATION_TIME_LONG);
	}
	public void dismissTopBar() {
		dismissAnim(TOP_BAR_ANIMATION_DURATION_TIME_LONG);
	}
	public void dismissTopBar(int duration) {
		dismissAnim(duration);
	}
	
}
