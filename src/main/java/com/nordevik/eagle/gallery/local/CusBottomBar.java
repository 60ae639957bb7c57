/*
 * Provides a slide-in bar with two equal-width image buttons: share on the left and delete on the
 * right. Taps go to an `OnBottomBarClickListener` through a tag lookup in `onClick`. `show` and
 * `dismiss` animate `translationY` between the bar's own height and 0. They use `mShow` so that a
 * call matching the current state does nothing.
 */
package com.nordevik.eagle.gallery.local;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nordevik.eagle.R;
import com.nordevik.utils.DisplayUtils;

public class CusBottomBar extends LinearLayout implements OnClickListener {
    /**
     * This is the duration in milliseconds for both the slide-in and the slide-out, used by the
     * no-argument `show` and `dismiss`.
     */
    private static final int BOTTOM_BAR_DISMISS_DURATION = 300;

    /**
     * These are stored as boxed `Integer` tags on the two images and read back in `onClick` to
     * tell them apart.
     */
    private static final int BOTTOM_BAR_ITEM_LEFT_TAG = 1;
    private static final int BOTTOM_BAR_ITEM_RIGHT_TAG = 2;

    private ImageView mLeftIv;
    private LinearLayout.LayoutParams mLeftParam;

    private ImageView mRightTv;
    private LinearLayout.LayoutParams mRightParam;

    private int mBottomBarHeight;

    private OnBottomBarClickListener mItemClickListener;

    private boolean mShow;

    private Context mContext;

    /**
     * This bar calls only `onClickShare` and `onClickDelete`; `CusBottomConfirmBar` calls the
     * confirm and cancel methods.
     */
    public interface OnBottomBarClickListener {
        void onClickConfirm();

        void onClickCancel();

        void onClickShare();

        void onClickDelete();
    }

    public CusBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public CusBottomBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    public CusBottomBar(Context context) {
        super(context);
        mContext = context;
        init();
    }

    private void init() {
        // The bar starts at `translationY` 0 but counts as hidden, so the first `show()` still
        // plays a slide from 45 dp down back to 0.
        mShow = false;

        setOrientation(LinearLayout.HORIZONTAL);

        mBottomBarHeight = DisplayUtils.dp2px(45, mContext);

        mLeftIv = new ImageView(mContext);
        mLeftIv.setId(DisplayUtils.generateId());
        mLeftIv.setImageResource(R.drawable.ic_thumbnail_share_state_list);

        // Width 0 with weight 1 on both images splits the bar's width evenly.
        mLeftParam = new LinearLayout.LayoutParams(0, mBottomBarHeight);

        mLeftParam.gravity = Gravity.CENTER;
        mLeftParam.weight = 1;

        mLeftIv.setOnClickListener(this);
        mLeftIv.setTag(BOTTOM_BAR_ITEM_LEFT_TAG);

        mRightTv = new ImageView(mContext);
        mRightTv.setId(DisplayUtils.generateId());
        mRightTv.setImageResource(R.drawable.ic_thumbnail_delete_state_list);

        mRightParam = new LinearLayout.LayoutParams(0, mBottomBarHeight);
        mRightParam.gravity = Gravity.CENTER;
        mRightParam.weight = 1;

        mRightTv.setOnClickListener(this);
        mRightTv.setTag(BOTTOM_BAR_ITEM_RIGHT_TAG);

        addView(mLeftIv, mLeftParam);
        addView(mRightTv, mRightParam);
    }

    @Override
    public void onClick(View v) {
        // Both views using this listener get a tag in `init`, so the unboxing cast has a value to
        // read.
        int tag = (Integer) v.getTag();
        switch (tag) {
            case BOTTOM_BAR_ITEM_LEFT_TAG:
                if (mItemClickListener != null)
                    mItemClickListener.onClickShare();
                break;
            case BOTTOM_BAR_ITEM_RIGHT_TAG:
                if (mItemClickListener != null)
                    mItemClickListener.onClickDelete();
                break;
        }
    }

    private void displayAnim(int duration) {
        mShow = true;
        // `mShow` flips as soon as the animation starts, not when it ends. A `dismiss` during the
        // slide-in therefore starts the reverse animation at once, jumping to its explicit start
        // value of 0.
        ObjectAnimator.ofFloat(this, "translationY", mBottomBarHeight, 0).setDuration(
                duration).start();
    }

    private void dismissAnim(int duration) {
        mShow = false;
        ObjectAnimator.ofFloat(this, "translationY", 0, mBottomBarHeight).setDuration(
                duration).start();
    }

    private void displayAnim() {
        mShow = true;
        ObjectAnimator.ofFloat(this, "translationY", mBottomBarHeight, 0).setDuration(
                BOTTOM_BAR_DISMISS_DURATION).start();
    }

    private void dismissAnim() {
        mShow = false;
        ObjectAnimator.ofFloat(this, "translationY", 0, mBottomBarHeight).setDuration(
                BOTTOM_BAR_DISMISS_DURATION).start();
    }

    public void show() {
        if (!mShow) displayAnim();
    }

    public void dismiss() {
        if (mShow) dismissAnim();
    }

    public void show(int duration) {
        if (!mShow) displayAnim(duration);
    }

    public void dismiss(int duration) {
        if (mShow) dismissAnim(duration);
    }

    public void setOnBottomBarClickListener(OnBottomBarClickListener l) {
        mItemClickListener = l;
    }

    /**
     * A disabled `ImageView` does not run its click listener, so `onClickShare` is not called
     * while this is false.
     */
    public void enableLeft(boolean enable) {
        mLeftIv.setEnabled(enable);
    }

    public void enableRight(boolean enable) {
        mRightTv.setEnabled(enable);
    }
}
