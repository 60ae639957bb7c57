/*
 * Square gallery cell that stacks a ThumbImageView filling the cell, two centred indicator images
 * for video and raw, and size and length labels in the bottom corners. A loader sets a data id,
 * then pushes the bitmap through updateBitmap, which stores the loaded flag and requests layout.
 * Each layout records the cell's on-screen rectangle, so callers can hit-test touch points with
 * same(). Checking the cell passes the state on to Checkable children, which makes the image view
 * draw its outline.
 */
package com.nordevik.eagle.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordevik.eagle.R;

public class ThumbnailView extends RelativeLayout implements HttpSource.LoadingView, Checkable{
	@SuppressWarnings("unused")
	private static final String TAG = ThumbnailView.class.getName();
	
	private Context mCtx;	
	private boolean mIsLoaded = false;
	private boolean mChecked = false;
	
	/**
	 * This is the only child added here that implements Checkable, so it is the one that receives
	 * the check state.
	 */
	private ThumbImageView mImageView;
	private ImageView mVideoIndicator;
	private ImageView mRawIndicator;
	
	private String mDataId;
	/**
	 * Holds screen coordinates from getGlobalVisibleRect, refreshed on every layout and by
	 * requestRect; getRect hands out this same object.
	 */
	private Rect mGlobalPosRect;
	private final int TV_MARGIN = 6;
	private int mPosition;
	
	private TextView mVideoTvSize;
	private TextView mVideoTvLength;
	
	public ThumbnailView(Context context) {
		this(context, null);
	}
	
	public ThumbnailView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ThumbnailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mCtx = context;		
		
		mGlobalPosRect = new Rect();
		mImageView = new ThumbImageView(mCtx);
		mImageView.setBackgroundColor(Color.BLACK);
		mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mImageView, lp);
                
        // Both indicators are centred with matching params, so they overlap at the centre.
        RelativeLayout.LayoutParams lpcenter = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpcenter.addRule(RelativeLayout.CENTER_IN_PARENT);
        
        // Margins are in pixels. The left label sits 4 from the left edge and 12 (TV_MARGIN*2)
        // above the bottom; the right label mirrors this with 6 on its outer side.
        final RelativeLayout.LayoutParams lpleft = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpleft.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpleft.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lpleft.setMargins(4, TV_MARGIN, TV_MARGIN, TV_MARGIN*2);
        
        final RelativeLayout.LayoutParams lpright = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpright.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpright.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lpright.setMargins(TV_MARGIN, TV_MARGIN, TV_MARGIN, TV_MARGIN*2);
        
        mVideoIndicator = new ImageView(mCtx);
        mVideoIndicator.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mVideoIndicator.setLayoutParams(lpcenter);
        addView(mVideoIndicator);
        
        // It has its own centred params, so it overlaps the video indicator and is drawn above it
        // because it is added later.
        mRawIndicator = new ImageView(mCtx);
        mRawIndicator.setScaleType(ImageView.ScaleType.FIT_CENTER);
        RelativeLayout.LayoutParams lpraw = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpraw.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mRawIndicator, lpraw);
                
        mVideoTvSize = new TextView(mCtx);
        // Placeholder texts, shown until setVideoSizeAndLength replaces them.
        mVideoTvSize.setText("4K");
        mVideoTvSize.setTextColor(mCtx.getResources().getColor(R.color.White));
        mVideoTvSize.setLayoutParams(lpleft);
        addView(mVideoTvSize);
        
        mVideoTvLength = new TextView(mCtx);
        mVideoTvLength.setText("00:00");
        mVideoTvLength.setTextColor(mCtx.getResources().getColor(R.color.White));
        addView(mVideoTvLength, lpright);
        
        this.setBackgroundColor(Color.WHITE);
        mVideoTvSize.setTypeface(Typeface.DEFAULT);
        mVideoTvLength.setTypeface(Typeface.DEFAULT);
        mVideoTvSize.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);
        mVideoTvLength.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);
	}
	
	public void setVideoIndicator(Bitmap bitmap) {
		mVideoIndicator.setImageBitmap(bitmap);
	}
	
	/**
	 * The coordinates are truncated to int. Rect.contains includes the left and top edges but
	 * excludes the right and bottom, so a point exactly on the right edge counts as outside.
	 */
	public boolean same(float x, float y) {
		return mGlobalPosRect.contains((int)x, (int)y);
	}
	
	public void setPositionInParent(int position) {
		mPosition = position;
	}
	
	public int getPositionInParent() {
		return mPosition;
	}
	
	public Rect getRect() {
		return mGlobalPosRect;
	}
	
	public void setVideoSizeAndLength(String size, String length) {
		mVideoTvSize.setText(size);
		mVideoTvLength.setText(length);
                
                // Both labels follow size alone: a null size hides both even when length is
                // non-null, and a non-null size shows both.
                mVideoTvSize.setVisibility(size!=null?View.VISIBLE:View.INVISIBLE);
                mVideoTvLength.setVisibility(size==null?View.INVISIBLE:View.VISIBLE);
	}
	
	public void setRawIndicator(Bitmap bitmap) {
		mRawIndicator.setImageBitmap(bitmap);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		/*
		 * make sure the ThumbnailView(wrap ImageView) has the same width and
		 * height, minus the padding for the image
		 */
		
		final int height;
		final int width;		
		width = MeasureSpec.getSize(widthMeasureSpec);
        height = width;
		// The height is taken from the width, so the incoming height spec is ignored, and the
		// image gets the width's mode for both sides minus padding. With width 300 and 10 padding
		// per side, the image is measured at 280x280.
		mImageView.measure(MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.getMode(widthMeasureSpec)), MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.getMode(widthMeasureSpec)));
		setMeasuredDimension(mImageView.getMeasuredWidth(), mImageView.getMeasuredHeight());

		// The call to super measures the children at exactly width by width and sets the cell's
		// final size, replacing the value set just above; the 300-wide cell ends up 300x300.
		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Runs after the children are placed, so the recorded screen rectangle matches the new
		// position.
		requestRect();
	}
	
	public void requestRect() {
		getGlobalVisibleRect(mGlobalPosRect);
	}
	
	@Override
	public void updateBitmap(Bitmap bitmap, boolean isLoaded) {
		mIsLoaded = isLoaded;
		mImageView.setImageBitmap(bitmap);
		// requestLayout leads to a new onLayout, which also refreshes the hit-test rectangle.
		requestLayout();
	}

	@Override
	public void setDataId(String dataId){
		mDataId = dataId;
	}
	
	@Override
	public String getDataId(){
		return mDataId;
	}
	
	@Override
	public boolean isLoaded() {
		return mIsLoaded;
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		mChecked = checked;
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			if (v instanceof Checkable) {
				((Checkable) v).setChecked(checked);
			}
		}
	}

	/**
	 * Each Checkable child is toggled on its own rather than set to the new flag, so they stay in
	 * step only if they matched before.
	 */
	@Override
	public void toggle() {
		mChecked = !mChecked;
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			if (v instanceof Checkable) {
				((Checkable) v).toggle();
			}
		}
	}
}
