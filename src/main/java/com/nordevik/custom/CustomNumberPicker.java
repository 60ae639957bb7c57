package com.nordevik.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

/**
 * NumberPicker whose formatter and change listener are this class's own interfaces; the change
 * listener also gets the picker's text field.
 */
public class CustomNumberPicker extends NumberPicker {

	public interface Formatter {
		String format(int value);
	}

	public interface OnValueChangeListener {
		void onValueChange(CustomNumberPicker picker, int oldVal, int newVal, EditText edit);
	}

	public CustomNumberPicker(Context context) {
		super(context);
	}

	public CustomNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomNumberPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * A value below the minimum, such as -1 for an unreadable camera value, shows the minimum.
	 */
	@Override
	public void setValue(int value) {
		super.setValue(Math.max(value, getMinValue()));
	}

	public void setFormatter(final Formatter formatter) {
		super.setFormatter(formatter == null ? null : new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				return formatter.format(value);
			}
		});
	}

	public void setOnValueChangedListener(final OnValueChangeListener listener) {
		super.setOnValueChangedListener(listener == null ? null : new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				listener.onValueChange(CustomNumberPicker.this, oldVal, newVal, getEditText());
			}
		});
	}

	private EditText getEditText() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof EditText) {
				return (EditText) child;
			}
		}
		return null;
	}
}
