/*
 * Shows a vertical album list under a black top bar and switches between a normal mode and a
 * selection mode when its adapter calls back. `init` builds the top bar and a `FrameLayout`
 * container that holds the `RecyclerView`. When there are no albums, a centered "no photos" text
 * is added instead. It also prepares a share/delete bottom bar and a delete-confirm bar, but does
 * not attach them yet. The adapter's `onSelectMode`, `onSelectItemChange` and `onSelectAll`
 * callbacks relabel the top bar, enable the bottom-bar buttons and store the current selection in
 * `mSelectThb`. The bars are attached to the container the first time they are shown, and
 * `exitSelectMode` restores the normal state.
 */
package com.nordevik.eagle.gallery.local;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordevik.eagle.R;
import com.nordevik.utils.DisplayUtils;
import com.nordevik.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CusAlbumsGalleryView extends LinearLayout
        implements PhRecyclerAdapter.OnEventModeChangeListener {
    @SuppressWarnings("unused")
    private static final String TAG = "CusLocalGallery";

    private LinearLayout.LayoutParams mTopBarParams;
    private int mTopBarHeight;

    private FrameLayout.LayoutParams mBottomParam;
    private FrameLayout.LayoutParams mBottomConfirmParam;
    private FrameLayout mBottomContainer;

    private RecyclerView mMainRV;
    private AbRecyclerAdapter mAdapter;
    private LinearLayout.LayoutParams mMainRVParams;
    private int mMainBackgroundColor;

    private ArrayList<Album> mAlbums;
    private ArrayList<ThumbnailItem> mSelectThb;

    private CusTopBarView mTopBar;
    private CusBottomBar mBottomBar;
    private CusBottomConfirmBar mBottomConfirmBar;
    private int mTopBarColor;
    private int mBottomBarColor;

    /**
     * These flags record whether each bar is already a child of `mBottomContainer`, so `addView`
     * runs once; adding a view that already has a parent throws `IllegalStateException`.
     */
    private boolean mBottomBarAdd;
    private boolean mBottomConfirmBarAdd;

    private Configuration mConfig;

    private Context mContext;

    /**
     * This decides once, in `init`, whether every hard-coded label below is Chinese or English.
     */
    private boolean mChinese;

    private CusPhotoGalleryView.OnModeChangeListener mModelChangeListener;

    public CusAlbumsGalleryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    public CusAlbumsGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    /**
     * Only this constructor supplies albums; the XML constructors leave `mAlbums` null, so those
     * views show the empty-list text.
     */
    public CusAlbumsGalleryView(Context context, ArrayList<Album> l) {
        super(context);
        mContext = context;
        mAlbums = l;
        init();
    }

    private void init() {
        mConfig = getResources().getConfiguration();
        mChinese = Utils.isChinese(mConfig.locale);
        setOrientation(LinearLayout.VERTICAL);

        // 45 dp is the height of the top bar and the bottom bar, and twice it is the height of the
        // confirm bar.
        mTopBarHeight = DisplayUtils.dp2px(45, mContext);
        // Top bar
        loadNormalModeTopBar();

        mBottomContainer = new FrameLayout(mContext);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // Main RV
        mMainRV = new RecyclerView(mContext);
        mMainBackgroundColor = mContext.getResources().getColor(R.color.WelcomeBlackBackground);

        mMainRVParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        mMainRV.setBackgroundColor(mMainBackgroundColor);

        // The adapter always gets a non-null list: an empty one when no albums were passed.
        mAdapter = new AbRecyclerAdapter(mContext, mAlbums == null ? new ArrayList<Album>() :
                mAlbums, mMainRV);
        mAdapter.setOnEventChangeListener(this);

        mMainRV.setLayoutManager(new LinearLayoutManager(mContext));
        mMainRV.setAdapter(mAdapter);

        // With albums, the list goes inside the container. Otherwise the text is added directly to
        // this layout, between the top bar and the container, which stays empty until a bar is
        // attached.
        if (mAlbums != null && mAlbums.size() != 0)
            mBottomContainer.addView(mMainRV, mMainRVParams);
        else {
            LinearLayout.LayoutParams noneParams =
                    new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT);
            TextView noneTv = new TextView(mContext);
            noneTv.setText(mChinese ? "没有照片、视频" : "No photos、videos");
            noneTv.setGravity(Gravity.CENTER);
            addView(noneTv, noneParams);
        }

        mBottomBarAdd = false;
        mBottomBar = new CusBottomBar(mContext);
        // A `FrameLayout` stacks its children, so this bottom-gravity bar overlaps the bottom 45
        // dp of the list rather than shrinking it.
        mBottomParam = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, mTopBarHeight);
        mBottomParam.gravity = Gravity.BOTTOM;
        mBottomBarColor = Color.WHITE;
        mBottomBar.setBackgroundColor(mBottomBarColor);

        // Bottom confirm bar
        mBottomConfirmBarAdd = false;
        mBottomConfirmBar = new CusBottomConfirmBar(mContext);
        // This is 90 dp, which fits the two 45 dp rows of `CusBottomConfirmBar`.
        mBottomConfirmParam = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, mTopBarHeight + mTopBarHeight);
        mBottomConfirmParam.gravity = Gravity.BOTTOM;
        mBottomConfirmBar.setBackgroundColor(mBottomBarColor);

        // The container is added after the top bar, so it sits below it in this vertical layout.
        addView(mBottomContainer, params);
    }

    /**
     * The bar is created and attached on the first call only. Later calls reuse it and clear both
     * left slots and the right slot before setting the title and a "Cancel" item. Unlike select
     * mode, the middle slot is not removed here.
     */
    private void loadNormalModeTopBar() {
        if (mTopBar == null) {
            mTopBar = new CusTopBarView(mContext, mTopBarHeight);
            mTopBarColor = Color.BLACK;
            mTopBar.setBackgroundColor(mTopBarColor);
            mTopBarParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    mTopBarHeight);
            addView(mTopBar, mTopBarParams);
        }
        mTopBar.removeLeftOne();
        mTopBar.removeLeftTwo();
        mTopBar.removeRightOne();
        mTopBar.setTitle(mChinese ? "本地相簿" : "Local Album");
        mTopBar.addBarRightItem(mChinese ? "取消" : "Cancel");
    }

    /**
     * This clears all four slots, then adds an exit icon as the first left item and a hint as the
     * second left item. `onSelectItemChange` replaces that second item through `removeLeftTwo`.
     */
    private void loadSelectModeTopBar() {
        if (mTopBar == null) {
            mTopBar = new CusTopBarView(mContext, DisplayUtils.dp2px(45, mContext));
            mTopBarColor = Color.BLACK;
            mTopBar.setBackgroundColor(mTopBarColor);
            mTopBarParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    DisplayUtils.dp2px(45, mContext));
            addView(mTopBar, mTopBarParams);
        }
        mTopBar.removeLeftOne();
        mTopBar.removeLeftTwo();
        mTopBar.removeMiddleOne();
        mTopBar.removeRightOne();
        mTopBar.addBarLeftItem(R.drawable.ic_menu_select_mode_exit);
        mTopBar.addBarLeftItem(mChinese ? "点击选中" : "Tap to select");
        mTopBar.addBarRightItem(mChinese ? "全选" : "Select all");
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void onSelectAll(boolean selectAll) {
        // The label follows the argument directly: `true` shows "Select all" and `false` shows
        // "Deselect all".
        mTopBar.removeRightOne();
        mTopBar.addBarRightItem(mChinese ? (selectAll ? "全选" : "全不选") : (selectAll ? "Select " +
                "all" : "Deselect all"));
    }

    @Override
    public void onSelectMode() {
        // The bar is attached once; `show` animates only if the bar is hidden. Both buttons start
        // disabled until `onSelectItemChange` reports a non-empty selection, and then the mode
        // change is forwarded to the outside listener.
        loadSelectModeTopBar();
        if (!mBottomBarAdd) {
            mBottomBarAdd = true;
            mBottomContainer.addView(mBottomBar, mBottomParam);
        }
        mBottomBar.show();
        mBottomBar.enableLeft(false);
        mBottomBar.enableRight(false);
        if (mModelChangeListener != null) mModelChangeListener.onSelectMode();
    }

    @Override
    public void onSelectItemChange(ArrayList<ThumbnailItem> contents, int maxData) {
        // This keeps the adapter's list reference itself. Example: count 1 gives "1 item
        // selected". Count 3 with `maxData` 3 gives "3 items selected" and a "Deselect all" right
        // item. Count 0 with `maxData` 5 shows the hint and "Select all".
        mSelectThb = contents;
        int count = mSelectThb.size();
        mBottomBar.enableRight(count > 0);
        mBottomBar.enableLeft(count > 0);
        mTopBar.removeLeftTwo();

        // The confirm text is refreshed even while that bar is hidden, so it is already current
        // when `showConfirmBar` runs.
        setBottomConfirmText(count);
        if (count == 0)
            mTopBar.addBarLeftItem(mChinese ? "点击选中" : "Tap to select");
        else if (count == 1)
            mTopBar.addBarLeftItem(mChinese ? count + " 个选中" : count + " item selected");
        else
            mTopBar.addBarLeftItem(mChinese ? count + " 个选中" : count + " items selected");

        if (count == maxData) {
            mTopBar.removeRightOne();
            mTopBar.addBarRightItem(mChinese ? "全不选" : "Deselect all");
        } else {
            mTopBar.removeRightOne();
            mTopBar.addBarRightItem(mChinese ? "全选" : "Select all");
        }
    }

    /**
     * Example: `num` 2 in English gives "Delete 2 pictures".
     */
    public void setBottomConfirmText(int num) {
        mBottomConfirmBar.setConfirmText(mChinese ? "删除 " + num + " 张照片" :
                "Delete " + num + " pictures");
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mConfig = newConfig;
        // `notifyDataSetChanged` rebinds every row after a configuration change.
        mMainRV.getAdapter().notifyDataSetChanged();
    }

    public CusTopBarView getActionBar() {
        return mTopBar;
    }

    public void setOnCusAlbumClickListener(AbRecyclerAdapter.OnAlbumClickListener l) {
        mAdapter.setOnAlbumsClickListener(l);
    }

    public void setOnThumbnailListener(CusPhotoGalleryView.OnThumbnailClickListener l) {
        mAdapter.setOnThumbnailListener(l);
    }

    /**
     * This reads `mSelectThb`, which is first set by `onSelectItemChange`, so it relies on at
     * least one selection callback having run before.
     */
    public void showConfirmBar() {
        if (!mBottomConfirmBarAdd) {
            mBottomConfirmBarAdd = true;
            mBottomContainer.addView(mBottomConfirmBar, mBottomConfirmParam);
        }
        setBottomConfirmText(mSelectThb.size());
        mBottomConfirmBar.setCancelText(R.string.dialog_confirm_cancel);
        mBottomConfirmBar.show();
    }

    public void dismissConfirmBar() {
        // The confirm bar is created in `init`, so after construction it is non-null.
        if (mBottomConfirmBar != null) mBottomConfirmBar.dismiss();
    }

    public List<ThumbnailItem> getSelectThumbnails() {
        // This returns the same list object the adapter passed in, not a snapshot.
        return mSelectThb;
    }

    public void exitSelectMode() {
        // The adapter leaves selection mode first, then both bars slide out and the normal top bar
        // is restored. `mBottomBarAdd` stays true, so the bar remains attached but translated
        // off-screen.
        mAdapter.exitSelectMode();
        mBottomBar.dismiss();
        dismissConfirmBar();
        loadNormalModeTopBar();
    }

    public CusBottomBar getBottomBar() {
        return mBottomBar;
    }

    public void setSelectAll() {
        mAdapter.setSelectAll();
    }

    public AbRecyclerAdapter getAdapter() {
        return mAdapter;
    }

    public CusBottomConfirmBar getBottomConfirmBar() {
        return mBottomConfirmBar;
    }

    public void setOnModelChangeListener(CusPhotoGalleryView.OnModeChangeListener l) {
        mModelChangeListener = l;
    }

    public void destroy() {
        // The adapter is released, then every child view is detached; the fields still point at
        // the detached bars.
        mAdapter.destroy();
        removeAllViews();
    }
}
