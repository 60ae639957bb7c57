/*
 * Shows an album's photos as a grid under a black top bar, with bottom bars that switch between a
 * normal mode and a multi-select mode. The view is a vertical LinearLayout: the top bar sits above
 * a FrameLayout in which the RecyclerView fills the space and the action bar and delete-confirm
 * bar are overlaid at the bottom once first shown. The adapter is given this view as its event
 * listener and reports through onSelectMode, onSelectAll and onSelectItemChange. These rebuild the
 * top bar labels, enable the bottom actions and keep the confirm text and the stored selection
 * current. Callers leave select mode with exitSelectMode and release the adapter with destroy.
 */
package com.nordevik.eagle.gallery.local;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.nordevik.eagle.R;
import com.nordevik.utils.DisplayUtils;
import com.nordevik.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CusPhotoGalleryView extends LinearLayout implements PhRecyclerAdapter.OnEventModeChangeListener {

    private static final String TAG = CusPhotoGalleryView.class.getSimpleName();

    public static final int TOP_BAR_HEIGHT_DP = 45;
    public static final boolean THUMBNAIL_SORE_DESCENDING = true;

    private Context mContext;
    private Configuration mConfig;
    private Album mAlbum;

    private CusTopBarView mTopBar;
    private LinearLayout.LayoutParams mTopBarParams;
    private int mTopBarColor;

    private FrameLayout mBottomContainer;

    public RecyclerView mMainRV;
    private LinearLayout.LayoutParams mMainRVParams;
    private int mMainBackgroundColor;

    private FrameLayout.LayoutParams mBottomParam;
    private int mBottomBarColor;
    private int mBottomBarItemHeight;
    /**
     * Set once the bar has been added to the container, so later calls show it again instead of
     * adding the same child twice, which Android rejects.
     */
    private boolean mBottomBarAdd;
    private CusBottomBar mBottomBar;

    private FrameLayout.LayoutParams mBottomConfirmParam;
    private boolean mBottomConfirmBarAdd;
    private CusBottomConfirmBar mBottomConfirmBar;

    private GridLayoutManager mLayoutManager;

    private PhRecyclerAdapter mAdapter;

    /**
     * Fixed in init from the locale at construction, so labels built from it do not follow a later
     * locale change, unlike getFooterInfo.
     */
    private boolean mChinese;

    /**
     * Holds the list passed by the last onSelectItemChange and stays null until the first call.
     */
    private ArrayList<ThumbnailItem> mSelectedThumbnails;

    public interface OnModeChangeListener {
        void onSelectMode();
    }

    private OnModeChangeListener mModelChangeListener;

    public CusPhotoGalleryView(Context paramContext, AttributeSet paramAttrs, int paramInt) {
        super(paramContext, paramAttrs, paramInt);
        mContext = paramContext;
        init();
    }

    public CusPhotoGalleryView(Context paramContext, AttributeSet paramAttrs) {
        super(paramContext, paramAttrs);
        mContext = paramContext;
        init();
    }

    /**
     * Stores the album before init so the adapter and the top bar title see it; the two XML
     * constructors leave mAlbum null.
     */
    public CusPhotoGalleryView(Context paramContext, Album album) {
        super(paramContext);
        mContext = paramContext;
        mAlbum = album;
        init();
    }

    private void init() {
        setBackgroundResource(R.color.WelcomeBlackBackground);
        mConfig = mContext.getResources().getConfiguration();
        mChinese = Utils.isChinese(mConfig.locale);
        // 1 is LinearLayout.VERTICAL, so children stack top to bottom.
        setOrientation(1);
        // Runs before the container is added, so the top bar becomes the first child and sits
        // above the grid.
        loadNormalModeTopBar();

        mBottomContainer = new FrameLayout(mContext);
        LinearLayout.LayoutParams bottomContainerParams = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        mMainRV = new RecyclerView(mContext);
        mMainBackgroundColor = mContext.getResources().getColor(R.color.Grey500);
        mMainRVParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams
                .MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mLayoutManager = new GridLayoutManager(mContext, CusGalleryView.getSpanCount());
        mMainRV.setLayoutManager(mLayoutManager);
        mMainRV.setItemAnimator(new DefaultItemAnimator());
        mMainRV.addItemDecoration(new CusItemdecoration());
        mBottomContainer.addView(mMainRV, mMainRVParams);

        mBottomBarAdd = false;
        mBottomBar = new CusBottomBar(mContext);
        mBottomBarItemHeight = DisplayUtils.dp2px(45, mContext);
        mBottomParam = new FrameLayout.LayoutParams(LinearLayout.LayoutParams
                .MATCH_PARENT, mBottomBarItemHeight);
        mBottomParam.gravity = Gravity.BOTTOM;
        mBottomBarColor = Color.WHITE;
        mBottomBar.setBackgroundColor(mBottomBarColor);

        mBottomConfirmBarAdd = false;
        mBottomConfirmBar = new CusBottomConfirmBar(mContext);
        // The confirm bar is twice the 45 dp bar height, so it covers 90 dp at the bottom of the
        // grid.
        mBottomConfirmParam = new FrameLayout.LayoutParams(LinearLayout.LayoutParams
                .MATCH_PARENT, mBottomBarItemHeight + mBottomBarItemHeight);
        mBottomConfirmParam.gravity = Gravity.BOTTOM;
        mBottomConfirmBar.setBackgroundColor(mBottomBarColor);

        mAdapter = new PhRecyclerAdapter(mContext, mAlbum, mMainRV);
        mAdapter.setOnEventChangeListener(this);
        mMainRV.setAdapter(mAdapter);

        addView(mBottomContainer, bottomContainerParams);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mConfig = newConfig;
        // Recomputes the grid columns on rotation or resize; mConfig is replaced too, so
        // getFooterInfo reads the new locale.
        mLayoutManager.setSpanCount(CusGalleryView.getSpanCount());
    }

    public String getFooterInfo(int numberOfItems) {
        // Checks the locale on each call, so 12 gives "12 Photos", or the Chinese suffix under a
        // Chinese locale.
        return numberOfItems + (Utils.isChinese(mConfig.locale) ? " 张照片" : " Photos");
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void onSelectMode() {
        loadSelectModeTopBar();
        if (!mBottomBarAdd) {
            mBottomBarAdd = true;
            mBottomContainer.addView(mBottomBar, mBottomParam);
        }
        mBottomBar.show();
        // Both actions stay disabled until onSelectItemChange reports at least one selected item.
        mBottomBar.enableLeft(false);
        mBottomBar.enableRight(false);
        // The outer listener is optional and only told after the bars are set up.
        if (mModelChangeListener != null)
            mModelChangeListener.onSelectMode();
    }

    @Override
    public void onSelectAll(boolean selectAll) {
        // Clears the right slot before adding, so repeated calls keep a single label; true gives
        // "Select all", false "Deselect all".
        mTopBar.removeRightOne();
        if (mChinese)
            mTopBar.addBarRightItem(selectAll ? "全选" : "全不选");
        else
            mTopBar.addBarRightItem(selectAll ? "Select all" : "Deselect all");

    }

    @Override
    public void onSelectItemChange(ArrayList<ThumbnailItem> selectedItems, int dataSize) {
        mSelectedThumbnails = selectedItems;
        int selectItemSize = selectedItems.size();
        mBottomBar.enableRight(selectItemSize > 0);
        mBottomBar.enableLeft(selectItemSize > 0);
        // Only the second left slot is replaced, so the exit icon added by loadSelectModeTopBar
        // stays.
        mTopBar.removeLeftTwo();

        // Updated on every selection change even while the confirm bar is hidden, so it is already
        // correct when shown.
        setBottomConfirmText(selectItemSize);

        // Worked cases: 0 gives "Tap to select", 1 gives "1 item selected", 3 gives "3 items
        // selected".
        if (selectItemSize == 0) {
            mTopBar.addBarLeftItem(mChinese ? "点击选中" : "Tap to select");
        } else if (selectItemSize == 1) {
            mTopBar.addBarLeftItem(mChinese ? selectItemSize + " 个选中" : selectItemSize
                    + " item selected");
        } else {
            mTopBar.addBarLeftItem(mChinese ? selectItemSize + " 个选中" : selectItemSize
                    + " items selected");
        }
        // When every item is selected, e.g. 5 of 5, the right label becomes "Deselect all";
        // otherwise "Select all".
        if (selectItemSize == dataSize) {
            mTopBar.removeRightOne();
            mTopBar.addBarRightItem(mChinese ? "全不选" : "Deselect all");
        } else {
            mTopBar.removeRightOne();
            mTopBar.addBarRightItem(mChinese ? "全选" : "Select all");
        }
    }

    private void loadSelectModeTopBar() {
        if (mTopBar == null) {
            mTopBar = new CusTopBarView(mContext, DisplayUtils.dp2px(TOP_BAR_HEIGHT_DP, mContext));
            mTopBarColor = Color.BLACK;
            mTopBar.setBackgroundColor(mTopBarColor);
            mTopBarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    DisplayUtils.dp2px
                            (TOP_BAR_HEIGHT_DP, mContext));
            addView(mTopBar, mTopBarParams);
        }

        // Every slot is emptied first so switching from normal mode does not leave the back icon
        // or Cancel label behind.
        mTopBar.removeLeftOne();
        mTopBar.removeLeftTwo();
        mTopBar.removeMiddleOne();
        mTopBar.removeRightOne();
        mTopBar.addBarLeftItem(R.drawable.ic_menu_select_mode_exit);
        mTopBar.addBarLeftItem(mChinese ? "点击选中" : "Tap to select");
        mTopBar.addBarRightItem(mChinese ? "全选" : "Select all");
    }

    /**
     * Reads mAlbum.name when an album is set, otherwise the title stays empty until setAlbum. Every slot is cleared first, so
     * calling it again swaps items rather than stacking them.
     */
    private void loadNormalModeTopBar() {
        if (mTopBar == null) {
            mTopBar = new CusTopBarView(mContext, DisplayUtils.dp2px(TOP_BAR_HEIGHT_DP, mContext));
            mTopBarColor = Color.BLACK;
            mTopBar.setBackgroundColor(mTopBarColor);
            mTopBarParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.dp2px
                    (TOP_BAR_HEIGHT_DP, mContext));
            addView(mTopBar, mTopBarParams);
        }

        mTopBar.removeLeftOne();
        mTopBar.removeMiddleOne();
        mTopBar.removeRightOne();
        mTopBar.removeLeftTwo();
        if (mAlbum != null)
            mTopBar.setTitle(mAlbum.name);
        mTopBar.addBarLeftItem(R.drawable.ic_menu_back);
        mTopBar.addBarRightItem(mChinese ? "取消" : "Cancel");

    }

    public void destroy() {
        // The null check makes a second call do nothing; views are removed only together with the
        // adapter.
        if (mAdapter != null) {
            mAdapter.destroy();
            mAdapter = null;
            removeAllViews();
        }
    }

    private class CusItemdecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView
                .State state) {
            // Each item gets the same margin on all four sides, so neighbours are separated by
            // twice it while the grid edges get it once; a space of 4 gives 8 between items and 4
            // at the edges.
            final int margine = CusGalleryView.getItemSpace();
            outRect.set(margine, margine, margine, margine);
        }

        @Override
        public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            super.onDraw(canvas, parent, state);
        }
    }

    public CusTopBarView getActionBar() {
        return mTopBar;
    }

    public void setOnThumbnailClickListener(OnThumbnailClickListener listener) {
        mAdapter.setOnThumbnailClickListener(listener);
    }

    public interface OnThumbnailClickListener {
        void onThumbnailClick(ThumbnailItem tbi, boolean selected);

        void onDateClick(List<ThumbnailItem> list);
    }

    public void setOnModelChangeListener(OnModeChangeListener listener) {
        mModelChangeListener = listener;
    }

    public void setSelectAll() {
        mAdapter.setSelectAll();
    }

    public void exitSelectMode() {
        // The adapter leaves select mode first, then both bottom bars are hidden and the normal
        // top bar is rebuilt.
        mAdapter.exitSelectMode();
        mBottomBar.dismiss();
        dismissConfirmBar();
        loadNormalModeTopBar();
    }

    public CusBottomBar getBottomBar() {
        return mBottomBar;
    }

    public CusBottomConfirmBar getBottomConfirmBar() {
        return mBottomConfirmBar;
    }

    public PhRecyclerAdapter getAdapter() {
        return mAdapter;
    }

    public List<ThumbnailItem> getSelectThumbnails() {
        return mSelectedThumbnails;
    }

    public void setAlbum(Album album) {
        mAlbum = album;
        // Updates the title at once because loadNormalModeTopBar only set it when an album was
        // already present.
        mTopBar.setTitle(album.name);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void showConfirmBar() {
        if (!mBottomConfirmBarAdd) {
            mBottomConfirmBarAdd = true;
            mBottomContainer.addView(mBottomConfirmBar, mBottomConfirmParam);
        }

        // Reads the list stored by the last onSelectItemChange, so that callback must have run
        // before this is called.
        setBottomConfirmText(mSelectedThumbnails.size());
        mBottomConfirmBar.setCancelText(R.string.dialog_confirm_cancel);
        mBottomConfirmBar.show();
    }

    public void dismissConfirmBar() {
        if (mBottomConfirmBar != null)
            mBottomConfirmBar.dismiss();
    }

    public void setBottomConfirmText(int size) {
        // The count is put into the text, e.g. 2 gives "Delete 2 pictures" in English.
        mBottomConfirmBar.setConfirmText(mChinese ? "删除 " + size + " 张照片" : "Delete " + size + " pictures");
    }
}
