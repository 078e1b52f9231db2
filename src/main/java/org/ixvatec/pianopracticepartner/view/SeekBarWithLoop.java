package org.ixvatec.pianopracticepartner.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import org.ixvatec.pianopracticepartner.R;

/**
 * SeekBar that also lets the user adjust the start and end points of a loop.
 */
public class SeekBarWithLoop extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {

	private SeekBar mSeekBar;

	private Slider mFromSlider;
	private Slider mToSlider;

	private int mInitial, mMax;
	private int mLastProgress = -1;

	private int mLoopVerticalOffset;

	private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener;
	private OnSeekBarOverrideListener mOnSeekBarOverrideListener;
	private OnLoopPointsChangedListener mOnLoopPointsChangedListener;

	public SeekBarWithLoop(Context context, AttributeSet attrs) {
		super(context, attrs);

		((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.seekbar_with_loop, this);

		// Get values set in XML and store them
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekbarWithLoop);
		mInitial = a.getInt(R.styleable.SeekbarWithLoop_initial, 0);
		mMax = a.getInt(R.styleable.SeekbarWithLoop_max, 99);
		mLoopVerticalOffset = a.getDimensionPixelSize(R.styleable.SeekbarWithLoop_loopVerticalOffset, 0);

		// Setup Slider for start of loop
		mFromSlider = findViewById(R.id.loopFromSlider);
		mFromSlider.setDrawable(a.getDrawable(R.styleable.SeekbarWithLoop_loopSliderImage));
		mFromSlider.setMax(mMax);
		// The loop starts out spanning the whole bar, from 0 to mMax.
		mFromSlider.setPosition(0, false);

		// Setup Slider for end of loop
		mToSlider = findViewById(R.id.loopToSlider);
		mToSlider.setDrawable(a.getDrawable(R.styleable.SeekbarWithLoop_loopSliderImage));
		mToSlider.setMax(mMax);
		mToSlider.setPosition(mMax, false);

		// Setup SeekBar
		mSeekBar = findViewById(R.id.seekBar);
		mSeekBar.setProgressDrawable(a.getDrawable(R.styleable.SeekbarWithLoop_seekBarTrack));
		mSeekBar.setThumb(a.getDrawable(R.styleable.SeekbarWithLoop_seekBarThumb));
		// The SeekBar and both sliders share mMax, so their positions can be compared directly.
		mSeekBar.setMax(mMax);
		mSeekBar.setProgress(mInitial);
		a.recycle();
		// The listener is attached after the initial setProgress, so setting the start value does
		// not run the override logic.
		mSeekBar.setOnSeekBarChangeListener(this);

		// Intercept events from Sliders
		mFromSlider.setSliderListener(new Slider.SliderListener() {
			@Override
			public void onSliderMove(int position) {
				// Moving the start slider raises the end slider's minimum so the loop start cannot
				// pass the loop end. The thumb is pulled forward to stay inside the loop.
				mToSlider.setMinPosition(position);
				if (mSeekBar.getProgress() < position) {
					mSeekBar.setProgress(position);
				}
			}

			@Override
			public void onPositionChanged(int position, boolean fromUser) {
				onLoopPointsChanged(position, mToSlider.getPosition(), fromUser);
			}
		});
		mToSlider.setSliderListener(new Slider.SliderListener() {
			@Override
			public void onSliderMove(int position) {
				// Moving the end slider lowers the start slider's maximum, and the thumb is pulled
				// back if it is past the new end.
				mFromSlider.setMaxPosition(position);
				if (mSeekBar.getProgress() > position) {
					mSeekBar.setProgress(position);
				}
			}

			@Override
			public void onPositionChanged(int position, boolean fromUser) {
				onLoopPointsChanged(mFromSlider.getPosition(), position, fromUser);
			}
		});

		// Offset Sliders vertically by the loop vertical offset
		if (mFromSlider.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mFromSlider.getLayoutParams();
			params.setMargins(params.leftMargin, params.topMargin + mLoopVerticalOffset, params.rightMargin, params.bottomMargin);
			mFromSlider.requestLayout();
		}
		if (mToSlider.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mToSlider.getLayoutParams();
			params.setMargins(params.leftMargin, params.topMargin + mLoopVerticalOffset, params.rightMargin, params.bottomMargin);
			mToSlider.requestLayout();
		}
	}

	/**
	 * @return the current progress level.
	 */
	public int getProgress() {
		return mSeekBar.getProgress();
	}

	/**
	 * Set the current progress level.
	 */
	public void setProgress(int progress) {
		mSeekBar.setProgress(progress);
	}

	/**
	 * Notification that the progress level has changed. Clients can use the fromUser parameter
	 * to distinguish user-initiated changes from those that occurred programmatically.
	 * @param seekBar The SeekBar whose progress has changed
	 * @param progress The current progress level. This will be in the range 0..max where max
     *            was set by the max attribute. (The default value for max is 99.)
	 * @param fromUser True if the progress change was initiated by the user.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// The slider override check runs only when progress differs from mLastProgress. Because
		// mLastProgress is never updated from -1, the check currently runs on every change.
		if (mLastProgress != progress) {
			int fromPosition = mFromSlider.getPosition();
			int toPosition = mToSlider.getPosition();

			if (fromUser) {
				// If the user drags the thumb outside the loop, the nearest loop slider moves with
				// it, and the override listener hears about it.
				if (progress < fromPosition) {
					onSeekBarTouchOverride(progress, mFromSlider);
				}
				if (progress > toPosition) {
					onSeekBarTouchOverride(progress, mToSlider);
				}
			}
		}

		// Every progress change is forwarded to the client listener, whether or not a loop
		// override happened.
		if(mOnSeekBarChangeListener != null) {
			mOnSeekBarChangeListener.onProgressChanged(seekBar, progress, fromUser);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if(mOnSeekBarChangeListener != null) {
			mOnSeekBarChangeListener.onStartTrackingTouch(seekBar);
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if(mOnSeekBarChangeListener != null) {
			mOnSeekBarChangeListener.onStopTrackingTouch(seekBar);
		}
	}

	public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
		mOnSeekBarChangeListener = onSeekBarChangeListener;
	}

	public void setOnSeekBarOverrideListener(OnSeekBarOverrideListener onSeekBarOverrideListener) {
		mOnSeekBarOverrideListener = onSeekBarOverrideListener;
	}

	public void setOnLoopPointsChangedListener(OnLoopPointsChangedListener onLoopPointsChangedListener) {
		mOnLoopPointsChangedListener = onLoopPointsChangedListener;
	}

	/**
	 * Sets progress from code and tells the override listener. The sliders are not checked, so the
	 * caller must keep the position inside the loop.
	 */
	public void onSeekBarOverride(int position) {
		mSeekBar.setProgress(position);

		if (mOnSeekBarOverrideListener != null) {
			mOnSeekBarOverrideListener.onProgressOverride(position);
		}
	}

	public void onSeekBarTouchOverride(int position, Slider sliderOverridden) {
		sliderOverridden.setPosition(position, true);

		if (mOnSeekBarOverrideListener != null) {
			mOnSeekBarOverrideListener.onProgressOverride(position);
		}
	}

	public void onLoopPointsChanged(int start, int end, boolean fromUser) {
		// The thumb is clamped into [start, end] before listeners are told, so they see progress
		// already inside the loop.
		if (mSeekBar.getProgress() < start) {
			mSeekBar.setProgress(start);
		}
		if (mSeekBar.getProgress() > end) {
			mSeekBar.setProgress(end);
		}

		if (mOnLoopPointsChangedListener != null) {
			mOnLoopPointsChangedListener.onLoopPointsChanged(start, end, fromUser);
		}
	}

	public SeekBar getSeekBar() {
		return mSeekBar;
	}

	public void resetLoopControls() {
		// Positions are set with false so the reset is not reported as a user change.
		mFromSlider.setPosition(0, false);
		mToSlider.setPosition(mMax, false);
	}

	public void setLoopControls(int start, int end) {
		mFromSlider.setPosition(start, false);
		mToSlider.setPosition(end, false);
	}

	public int getFromPosition() {
		return mFromSlider.getPosition();
	}

	public int getToPosition() {
		return mToSlider.getPosition();
	}

	/**
	 * Interface definition for a callback to be invoked when SeekBar is overridden.
	 */
	public interface OnSeekBarOverrideListener {
		/**
		 * Called when SeekBar progress is overridden.
		 */
		void onProgressOverride(int progress);
	}

	/**
	 * Interface definition for a callback to be invoked when the loop positions have changed.
	 */
	public interface OnLoopPointsChangedListener {
		/**
		 * Called when loop positions change.
		 * @param start the position of the loop start.
		 * @param end the position of the loop end.
		 * @param fromUser True if the progress change was initiated by the user.
		 */
		void onLoopPointsChanged(int start, int end, boolean fromUser);
	}

}
