/*
 * Builds a two-row action sheet: a red confirm text, a 1-pixel divider, then a black cancel text,
 * with each text row 45 dp tall. Taps are forwarded to `onClickConfirm` and `onClickCancel` of a
 * `CusBottomBar.OnBottomBarClickListener`. It slides in and out by animating `translationY` over
 * twice the row height. `mShow` guards against repeating an animation for the state the bar is
 * already in.
 */
package com.nordevik.eagle.gallery.local;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordevik.eagle.R;
import com.nordevik.utils.DisplayUtils;

public class CusBottomConfirmBar extends LinearLayout {
    /**
     * The duration in milliseconds is shared by the slide-in and the slide-out.
     */
    private static final int BOTTOM_BAR_DISMISS_DURATION = 300;

    private ImageView mMiddleLine;
    private LinearLayout.LayoutParams mMiddleLineParam;

    private TextView mConfirmTv;
    private LinearLayout.LayoutParams mConfirmParam;
    private int mConfirmTextColor;
    private int mConfirmTextApprenence;

    private TextView mCancelTv;
    private LinearLayout.LayoutParams mCancelParam;
    private int mCancelTextColor;
    private int mCancelTextApprenence;

    private int mItemHeight;
    private Context mContext;

    private boolean mShow;

    private CusBottomBar.OnBottomBarClickListener mItemClickListener;

    public CusBottomConfirmBar(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public CusBottomConfirmBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public CusBottomConfirmBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    private void init() {
        mItemHeight = DisplayUtils.dp2px(45, mContext);
        setOrientation(LinearLayout.VERTICAL);
        mConfirmTv = new TextView(mContext);

        // The confirm color is applied after `setTextAppearance` below, so it overrides any color
        // the style sets.
        mConfirmTextColor = mContext.getResources().getColor(R.color.Red);
        mConfirmTextApprenence = R.style.TextAppearance_Medium17;
        mConfirmParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mItemHeight);
        mConfirmParam.gravity = Gravity.CENTER;
        mConfirmTv.setTextAppearance(mContext, mConfirmTextApprenence);
        mConfirmTv.setTextColor(mConfirmTextColor);
        mConfirmTv.setSingleLine();
        mConfirmTv.setGravity(Gravity.CENTER);
        mConfirmTv.setBackgroundResource(R.drawable.recycler_view_delete_dialog_button);
        // A single line with a middle ellipsis keeps both the start and the end of a long "Delete
        // N pictures" text visible.
        mConfirmTv.setEllipsize(TextUtils.TruncateAt.MIDDLE);

        addView(mConfirmTv, mConfirmParam);

        mConfirmTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made before a listener is set are ignored.
                if (mItemClickListener != null) mItemClickListener.onClickConfirm();
            }
        });

        mMiddleLine = new ImageView(mContext);

        // The divider is 1 raw pixel tall, with 32-pixel side margins that are also not scaled by
        // density.
        mMiddleLineParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        mMiddleLineParam.leftMargin = 32;
        mMiddleLineParam.rightMargin = 32;
        mMiddleLine.setBackgroundColor(mContext.getResources().getColor(R.color
                .abs__bright_foreground_disabled_holo_light));

        addView(mMiddleLine, mMiddleLineParam);

        mCancelTv = new TextView(mContext);

        mCancelTextColor = mContext.getResources().getColor(R.color.Black);
        mCancelTextApprenence = R.style.TextAppearance_Medium17;
        mCancelParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mItemHeight);

        mCancelTv.setBackgroundResource(R.drawable.recycler_view_delete_dialog_button);
        mCancelParam.gravity = Gravity.CENTER;
        mCancelTv.setTextAppearance(mContext, mCancelTextApprenence);
        // As with the confirm text, this color is set after the text appearance so it takes
        // precedence.
        mCancelTv.setTextColor(mCancelTextColor);
        mCancelTv.setSingleLine();
        mCancelTv.setGravity(Gravity.CENTER);
        mCancelTv.setEllipsize(TextUtils.TruncateAt.MIDDLE);

        addView(mCancelTv, mCancelParam);

        mCancelTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel goes through the same listener as confirm; the caller decides what
                // dismissing means.
                if (mItemClickListener != null) mItemClickListener.onClickCancel();
            }
        });
    }

    public void setConfirmText(String info) {
        mConfirmTv.setText(info);
    }

    public void setCancelText(String info) {
        mCancelTv.setText(info);
    }

    /**
     * This overload takes a string resource id; `CusAlbumsGalleryView` uses it when showing the
     * bar.
     */
    public void setCancelText(int resId) {
        mCancelTv.setText(resId);
    }

    private void displayAnim(int duration) {
        mShow = true;
        // The slide distance is 2 × 45 dp = 90 dp, the two text rows; the 1-pixel divider is not
        // counted.
        ObjectAnimator.ofFloat(this, "translationY", mItemHeight + mItemHeight, 0).setDuration
                (duration).start();
    }

    private void dismissAnim(int duration) {
        mShow = false;
        ObjectAnimator.ofFloat(this, "translationY", 0, mItemHeight + mItemHeight).setDuration
                (duration).start();
    }

    private void displayAnim() {
        mShow = true;
        ObjectAnimator.ofFloat(this, "translationY", mItemHeight + mItemHeight, 0).setDuration
                (BOTTOM_BAR_DISMISS_DURATION).start();
    }

    private void dismissAnim() {
        mShow = false;
        ObjectAnimator.ofFloat(this, "translationY", 0, mItemHeight + mItemHeight).setDuration
                (BOTTOM_BAR_DISMISS_DURATION).start();
    }

    /**
     * If the bar is already shown, a second `show` does nothing, so the slide animation does not
     * restart.
     */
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

    /**
     * This reuses `CusBottomBar`'s listener type, so one object can handle both bars' events.
     */
    public void setOnBottomBarClickListener(CusBottomBar.OnBottomBarClickListener l) {
        mItemClickListener = l;
    }
}
