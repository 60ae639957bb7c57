/*
 * Shows a list of ThumbnailItem entries as swipeable full-screen pages, with a translucent top bar
 * laid over them. setPagers copies the list and attaches the adapter. The adapter builds one
 * RelativeLayout per page holding a CusImageEditView, plus a centred play indicator for mp4 files
 * whose click opens MoviePlayerActivity. Taps seen in dispatchTouchEvent toggle the bar, which
 * hides itself five seconds after it is shown. Page selections reload the image and are reported
 * through OnPagerChangeListener, while deleteThumbnail removes an item and rebuilds the pages. The
 * host Context must be an Activity, and setPagers must run before any method that reads the list.
 */
package com.nordevik.eagle.gallery.local;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nordevik.custom.CusImageEditView;
import com.nordevik.eagle.AppActiveUtils;
import com.nordevik.eagle.R;
import com.nordevik.eagle.gallery.MoviePlayerActivity;
import com.nordevik.utils.DisplayUtils;
import com.nordevik.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class NativeDetailViewPager extends FrameLayout implements View.OnClickListener {

    private static final String TAG = "NativeDetailViewPager";

    /**
     * Bar height in dp; loadTopBar converts it with dp2px for both the bar view and its layout
     * height.
     */
    public static final int TOP_BAR_HEIGHT_DP = 45;

    /**
     * Minimum press length in milliseconds: an ACTION_UP must come more than 1 ms after its
     * ACTION_DOWN to count as a tap that toggles the bar.
     */
    private static final int TOP_BAR_SHOW_MIN_TOUCH_TIME = 1;

    /**
     * The bar hides this many milliseconds (5 s) after it is shown, unless a tap restarts the
     * timer first.
     */
    private static final int TOP_BAR_SHOW_TIME_LONG = 5 * 1000;
    /**
     * Largest movement, in pixels, allowed between down and up for a touch to count as a tap; see
     * dispatchTouchEvent for a worked case.
     */
    private static final int TOP_BAR_TOUCH_MAX_MOVE_DISTANCE = 10;

    private ViewPagerAdapter mAdapter;
    private ViewPager mPager;

    private FrameLayout.LayoutParams mPagerParam;

    /**
     * Static, so every instance of this view shares one list, and setPagers on any instance
     * replaces it for all of them. It stays null until setPagers runs.
     */
    private static List<ThumbnailItem> mContents;

    /**
     * Set by each constructor; calculateStatusBar casts it to Activity.
     */
    private Context mContext;

    /**
     * Main-looper handler for the delayed dismissal; each post is preceded by removeCallbacks, so
     * at most one dismissal is pending.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private CusTopBarView mTopBar;

    private FrameLayout.LayoutParams mTopBarParams;

    private int mTopBarColor;

    /**
     * Where the current gesture went down; set on ACTION_DOWN and read on ACTION_UP.
     */
    private PointF mDownPoint;

    private long mDownTime;

    /**
     * Top of the window's visible frame, measured once while the view is being built.
     */
    private int mStatusBarHeight;

    private OnPagerChangeListener mChangeListener;

    /**
     * Posted with a delay whenever the bar is shown, and cancelled by each tap and by
     * configuration changes.
     */
    private Runnable mDismissBarRunnable = new Runnable() {

        @Override
        public void run() {
            mTopBar.dismissTopBar();
        }
    };

    public NativeDetailViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    public NativeDetailViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public NativeDetailViewPager(Context context) {
        super(context);
        mContext = context;
        init();
    }

    private void init() {
        // Runs first and casts mContext to Activity, so building this view from a non-Activity
        // context fails here with a ClassCastException.
        calculateStatusBar();
        mPager = new ViewPager(mContext);
        // Keeps one page on each side of the current one alive, so at most three pages exist at
        // once and onPageSelected can usually find the new page already built.
        mPager.setOffscreenPageLimit(1);

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // reset the current image
                RelativeLayout relativeLayout = (RelativeLayout) mPager.findViewById(position);
                CusImageEditView imgEdit =
                        relativeLayout != null ? (CusImageEditView) relativeLayout.getTag() : null;
                if (imgEdit != null) {
                    // Loads the file again with the flag true. instantiateItem passes true only
                    // for the page that was current when it was built, so a neighbour built
                    // earlier gets it here.
                    imgEdit.setImageFile(mContents.get(position).path, true);
                }
                if (mChangeListener != null) {
                    mChangeListener.onPagerChange(mContents.get(position));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The pager fills the whole frame and is added before the bar, so the bar, as a later
        // child, draws over it.
        mPagerParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mPager, mPagerParam);
        // Only created here; setPagers attaches it, because getCount needs mContents to exist.
        mAdapter = new ViewPagerAdapter();
        /*------------Add Actionbar------------*/
        loadTopBar();
    }

    private void calculateStatusBar() {
        Rect frame = new Rect();
        ((Activity) mContext).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The visible display frame excludes the status bar, so its top edge gives that bar's
        // height.
        mStatusBarHeight = frame.top;
    }

    @Override
    public void onClick(View v) {
        // Clicks come only from the video indicator; with no contents there is no current item to
        // open.
        if (mContents == null || mContents.size() == 0) {
            return;
        }
        ThumbnailItem item = mContents.get(mPager.getCurrentItem());
        String mime = FileUtils.getFileMime(item.path);

        // Only mp4 files start the player; a click on any other type does nothing.
        if (mime.equals("video/mp4")) {
            String filePath = item.path;

            Intent intent = new Intent(mContext, MoviePlayerActivity.class);
            intent.setDataAndType(Uri.parse(filePath), FileUtils.getFileMime(item.path));
            AppActiveUtils.startActivity(mContext, intent);
        }
    }

    private class ViewPagerAdapter extends PagerAdapter {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the RelativeLayout that instantiateItem returned.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Reads mContents directly, so it would throw a NullPointerException before setPagers;
            // the adapter is attached only there for that reason.
            return mContents.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is its own key, since instantiateItem returns the view itself.
            return view == object;
        }


        /**
         * Every page is reported as POSITION_NONE, so notifyDataSetChanged rebuilds all live
         * pages. After a delete each then shows the item now at its index, with a matching id.
         */
        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ThumbnailItem item = mContents.get(position);
            RelativeLayout relativeLayout = new RelativeLayout(mContext);
            relativeLayout.setBackgroundResource(R.color.WelcomeBlackBackground);
            RelativeLayout.LayoutParams contentP =
                    new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT);
            CusImageEditView content = new CusImageEditView(mContext);
            // The second argument is true only when this page is the pager's current item at build
            // time; onPageSelected passes true later for pages built off screen.
            content.setImageFile(item.path, (mPager.getCurrentItem() == position));
            relativeLayout.addView(content, contentP);
            String mime = FileUtils.getFileMime(item.path);

            // Video pages get a play indicator centred over the preview, and tapping it calls this
            // view's onClick.
            if (mime.equals("video/mp4")) {
                ImageView indictor = new ImageView(mContext);
                indictor.setImageResource(R.drawable.ic_video_type_indictor);

                int size =
                        getResources().getDimensionPixelSize(
                                R.dimen.native_gallery_video_indictor_size);
                RelativeLayout.LayoutParams indictorP = new RelativeLayout.LayoutParams(size, size);
                indictorP.addRule(RelativeLayout.CENTER_IN_PARENT);
                relativeLayout.addView(indictor, indictorP);
                indictor.setOnClickListener(NativeDetailViewPager.this);
            }
            // The tag and id are what onPageSelected relies on to find this page and its image
            // view.
            relativeLayout.setTag(content);
            relativeLayout.setId(position);
            container.addView(relativeLayout);
            return relativeLayout;
        }
    }

    private void loadTopBar() {
        // The same dp2px value sizes the bar view here and its layout height below.
        mTopBar = new CusTopBarView(mContext, DisplayUtils.dp2px(TOP_BAR_HEIGHT_DP, mContext));
        mTopBarColor = getResources().getColor(R.color.TransparentGray_30);
        mTopBar.setBackgroundColor(mTopBarColor);
        mTopBar.setTitle("");
        mTopBarParams =
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        DisplayUtils.dp2px(TOP_BAR_HEIGHT_DP, mContext));
        // Pins the bar to the top of the frame, over the pager.
        mTopBarParams.gravity = Gravity.TOP;
        addView(mTopBar, mTopBarParams);
        mTopBar.addBarLeftItem(R.drawable.ic_menu_back);
        mTopBar.addBarRightItem(R.drawable.ic_menu_delete_state_list);
        mTopBar.addBarRightItem(R.drawable.ic_menu_more);
        // The bar starts visible and is scheduled to hide after TOP_BAR_SHOW_TIME_LONG; removing
        // first keeps a single pending dismissal.
        mHandler.removeCallbacks(mDismissBarRunnable);
        mHandler.postDelayed(mDismissBarRunnable, TOP_BAR_SHOW_TIME_LONG);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        PointF endPoint;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownPoint = new PointF(ev.getX(), ev.getY());
                mDownTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                endPoint = new PointF(ev.getX(), ev.getY());
                // Example: down at (100, 100) and up at (103, 104) give a distance of 5, under 10,
                // so a press lasting over 1 ms toggles the bar; up at (106, 108) gives exactly 10
                // and does nothing.
                int spaceDis = distance(mDownPoint, endPoint);
                long timeDis = System.currentTimeMillis() - mDownTime;
                if (spaceDis < TOP_BAR_TOUCH_MAX_MOVE_DISTANCE
                        && timeDis > TOP_BAR_SHOW_MIN_TOUCH_TIME) {
                    checkBarShow();
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Cancels the pending timer before hiding, so it cannot fire afterwards.
        mHandler.removeCallbacks(mDismissBarRunnable);
        // The bar is hidden on every configuration change, such as rotation, with 200 passed to
        // dismissTopBar.
        mTopBar.dismissTopBar(200);
    }

    private int distance(PointF start, PointF end) {
        // Euclidean distance truncated toward zero, so 9.9 px counts as 9.
        return (int) Math.sqrt((end.y - start.y) * (end.y - start.y) + (end.x - start.x)
                * (end.x - start.x));
    }


    private void checkBarShow() {
        // Cancelling first makes each tap restart the five-second window instead of adding a
        // second timer.
        mHandler.removeCallbacks(mDismissBarRunnable);
        // show() is taken as whether the bar is visible: a visible bar hides at once, and a hidden
        // one is shown and scheduled to hide.
        if (mTopBar.show()) {
            mTopBar.dismissTopBar();
        } else {
            mTopBar.displayTopBar();
            mHandler.postDelayed(mDismissBarRunnable, TOP_BAR_SHOW_TIME_LONG);
        }
    }

    private int getPosition(ThumbnailItem item) {
        // Matches by id, not by identity, so an equal copy of an item is found. Null or an unknown
        // id gives 0, so setCurrentItem then falls back to the first page.
        if (item != null) {
            for (int i = 0; i < mContents.size(); i++) {
                if (mContents.get(i).id.equals(item.id)) {
                    return i;
                }
            }
        }
        return 0;
    }

    public ThumbnailItem getCurrentThumbnail() {
        int pos = mPager.getCurrentItem();
        // Guards the empty list: after the last item is deleted the pager can still report 0, and
        // null is returned then.
        return pos >= 0 && pos < mContents.size() ? mContents.get(pos) : null;
    }

    public void setPagers(List<ThumbnailItem> contents) {
        // Setting the adapter again after swapping the list makes the pager rebuild its pages from
        // the new contents. The pager keeps its own copy: a delete takes the item out of its album
        // at once, and out of the pager only through deleteThumbnail, which tells the adapter.
        mContents = new ArrayList<>(contents);
        mPager.setAdapter(mAdapter);
    }

    public void deleteThumbnail(ThumbnailItem item) {
        // Removes only the first item with a matching id. If none matches, the list is unchanged
        // but the pages are still rebuilt.
        for (int i = 0; i < mContents.size(); i++) {
            if (mContents.get(i).id.equals(item.id)) {
                mContents.remove(i);
                break;
            }
        }
        // Because getItemPosition returns POSITION_NONE, this destroys and rebuilds every live
        // page.
        mAdapter.notifyDataSetChanged();
    }

    public void setOnPagerChangeListener(OnPagerChangeListener l) {
        mChangeListener = l;
    }

    public void setCurrentItem(ThumbnailItem Item) {
        mPager.setCurrentItem(getPosition(Item));
    }

    public CusTopBarView getActionBar() {
        return mTopBar;
    }


    /**
     * Called from onPageSelected with the selected item itself, not its index, despite the
     * parameter name.
     */
    public interface OnPagerChangeListener {
        public void onPagerChange(ThumbnailItem pos);
    }
}
