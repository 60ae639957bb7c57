/*
 * Thumbnail image view that draws its drawable scaled to cover the whole view and, when checked,
 * outlines the view with a 10-pixel orange-red stroke. setChecked and toggle flip the flag and
 * call invalidate, so the outline appears or disappears on the next draw.
 */
package com.nordevik.eagle.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import com.nordevik.eagle.R;

public class ThumbImageView extends ImageView implements Checkable{
	private Paint mPaint;
	private Matrix mMatrix;
	private boolean mChecked;
	
	public ThumbImageView(Context context) {
		this(context, null);
	}

	public ThumbImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ThumbImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mMatrix = new Matrix();
		mPaint = new Paint();
		mPaint.setStrokeWidth(10);
		mPaint.setColor(context.getResources().getColor(R.color.OrangeRed));
		mPaint.setStyle(Paint.Style.STROKE);
		mChecked = false;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		final int saveCount = canvas.save();
		Drawable drawable = getDrawable();
		if (drawable != null) {
			// Takes the larger of the two fill ratios, so the drawable covers the view without
			// stretching. A 200x100 drawable in a 100x100 view gives 2 > 1 and a scale of 100/100
			// = 1, so the extra width runs past the right edge. super.onDraw is not called, so the
			// scale type has no effect.
			float asp_drawable = (float)drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
			float asp_view = (float)getWidth() / getHeight();
			float scale;
			if (asp_drawable > asp_view) 
				scale = (float)getHeight() / drawable.getIntrinsicHeight();
			else
				scale = (float)getWidth() / drawable.getIntrinsicWidth(); 
			mMatrix.setScale(scale, scale);
			canvas.concat(mMatrix);
			drawable.draw(canvas);
		}
		// The outline is drawn after the restore, so it uses unscaled view coordinates.
		canvas.restoreToCount(saveCount);
		if (isChecked()) {
			canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
		}
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		mChecked = checked;
		invalidate();
	}

	@Override
	public void toggle() {
		mChecked = !mChecked;
		invalidate();
	}
}
