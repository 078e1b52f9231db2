package org.ixvatec.pianopracticepartner.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

/**
 * An image button that stays checked or unchecked, starting as android:checked says. Its
 * drawables can follow the checked state.
 */
public class ToggleImageButton extends ImageButton implements Checkable {

	private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

	private boolean mChecked;
	private OnCheckedChangeListener mOnCheckedChangeListener;

	public ToggleImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setChecked(attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "checked", false), false);
	}

	@Override
	public boolean performClick() {
		toggle();
		return super.performClick();
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		setChecked(checked, true);
	}

	/**
	 * @param notify whether the listener hears of the change
	 */
	public void setChecked(boolean checked, boolean notify) {
		if (mChecked == checked) {
			return;
		}
		mChecked = checked;
		refreshDrawableState();
		if (notify && mOnCheckedChangeListener != null) {
			mOnCheckedChangeListener.onCheckedChanged(this, checked);
		}
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (mChecked) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
		mOnCheckedChangeListener = onCheckedChangeListener;
	}

	/**
	 * Interface definition for a callback to be invoked when the checked state changes.
	 */
	public interface OnCheckedChangeListener {
		void onCheckedChanged(ToggleImageButton button, boolean checked);
	}
}
