/*
 * A horizontal slider view that maps its thumb's left margin to a whole-number position from 0 to
 * mMaxVal. The constructor inflates the thumb and reads its attributes. onGlobalLayout then works
 * out the pixel bounds mMinX and mMaxX, and on the first pass (or after a state restore) places
 * the thumb. getXForPosition and calculatePosition convert between position and margin over those
 * shared bounds, so both depend on layout having run. Touches drag the thumb: moves report
 * onSliderMove, and release snaps the thumb and reports onPositionChanged through the registered
 * SliderListener.
 */
package org.ixvatec.pianopracticepartner.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.ixvatec.pianopracticepartner.R;

/**
 * Slider class for a 1-dim slider with horizontal orientation and restricted
 * range.
 */
public class Slider extends LinearLayout implements
		ViewTreeObserver.OnGlobalLayoutListener {
	/**
	 * Callbacks: onSliderMove fires on every drag step and on each setPosition; onPositionChanged
	 * fires only from setPosition, with touchEvent true when it comes from a finger release.
	 */
	public interface SliderListener {
		void onPositionChanged(int pos, boolean touchEvent);

		void onSliderMove(int pos);
	}

	private static final int TOUCH_AREA = 20;
	private ImageView mSliderThumb;
	private MarginLayoutParams mThumbMarginParams;
	/**
	 * mInitialStart makes the first layout pass place the thumb once; mRestoreState defers a
	 * restored position until the next layout pass.
	 */
	private boolean mIsDragging, mInitialStart = true, mRestoreState = false;
	private SliderListener mSliderListener;
	private int mMinPosition, mMaxPosition, mMaxVal, mStartVal, mPosition,
			mMaxPositionX, mMinPositionX;
	private int mLeftMarginAmount, mMinX, mMaxX;
	/**
	 * Screen X range, set by setIgnoreTouchSection, inside which a press is refused.
	 */
	private int mIgnoreTouchFrom, mIgnoreTouchTo;
	private int mRestorePosition;

	public Slider(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.Slider);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.slider, this);
		mSliderThumb = findViewById(R.id.sliderThumb);
		if (typedArray.hasValue(R.styleable.Slider_thumb)) {
			mSliderThumb
					.setImageDrawable(typedArray
							.getDrawable(R.styleable.Slider_thumb));
		}
		if (typedArray.hasValue(R.styleable.Slider_contentDescription)) {
			mSliderThumb
					.setContentDescription(typedArray
							.getText(R.styleable.Slider_contentDescription));
		}
		mStartVal = typedArray.getInt(R.styleable.Slider_startValue, 0);
		mMaxVal = typedArray.getInt(R.styleable.Slider_maxValue, 9);
		mMaxPosition = mMaxVal;
		mMinPosition = 0;
		mPosition = mStartVal;

		typedArray.recycle();
		mThumbMarginParams  = (MarginLayoutParams) mSliderThumb.getLayoutParams();
		
		getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (!isEnabled()) {
			return false;
		}

		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			// Raw coordinates are screen-based, matching how mIgnoreTouchFrom/To and the thumb's
			// on-screen location are computed.
			if (event.getRawX() > mIgnoreTouchFrom
					&& event.getRawX() < mIgnoreTouchTo) {
				return false;
			}
			if (!checkPointIsInThumb((int) event.getRawX(),
					(int) event.getRawY())) {
				return false;
			}
			mIsDragging = true;
			return true;

		case MotionEvent.ACTION_UP:
			mIsDragging = false;
			mPosition = calculatePosition();
			setPosition(mPosition, true);
			return true;

		case MotionEvent.ACTION_MOVE:
			if (!mIsDragging) {
				return false;
			}

			int layoutXOnScreen = getLayoutScreenLeft();
			// Centres the thumb under the finger, e.g. finger at screen X 250, view left 50, thumb
			// width 40 gives margin 180.
			int leftMargin = (int) (event.getRawX() - layoutXOnScreen)
					- (mSliderThumb.getWidth() / 2);

			// Clamps first to the full track, then to the narrower range set through
			// setMinPosition/setMaxPosition.
			if (leftMargin < mMinX) {
				leftMargin = mMinX;
			}
			if (leftMargin > mMaxX) {
				leftMargin = mMaxX;
			}
			if (leftMargin < mMinPositionX) {
				leftMargin = mMinPositionX;
			}
			if (leftMargin > mMaxPositionX) {
				leftMargin = mMaxPositionX;
			}
			setThumbLeftMargin(leftMargin);

			
			// The position is recomputed from the clamped margin, so listeners see the value the
			// thumb actually shows.
			mPosition = calculatePosition();
			onSliderMoved(mPosition);
			invalidate();
			return true;
		}

		return false;
	}

	public void onSliderMoved(int pos) {
		if (mSliderListener != null) {
			mSliderListener.onSliderMove(pos);
		}
	}

	public void onPositionChanged(int pos, boolean touchEvent) {
		if (mSliderListener != null) {
			mSliderListener.onPositionChanged(pos, touchEvent);

		}
	}

	private int calculatePosition() {
		// Inverse of getXForPosition, truncated toward zero: with mMinX 10, mMaxX 210, mMaxVal 10,
		// a margin of 75 gives 65/200*10 = 3.25, so 3.
		return (int) (((double) (mLeftMarginAmount - mMinX) / (mMaxX - mMinX)) * mMaxVal);
	}

	public int getPosition() {
		return mPosition;
	}

	public void setPosition(int pos, boolean userChange) {
		// Out-of-range values are clamped to 0..mMaxVal before the thumb is moved, so callers may
		// pass anything.
		if (pos > mMaxVal) {
			pos = mMaxVal;
		}
		if (pos < 0) {
			pos = 0;
		}
		setThumbLeftMargin(getXForPosition(pos));
		mPosition = pos;
		onSliderMoved(mPosition);
		onPositionChanged(mPosition, userChange);

	}

	/**
	 * Marks a band of proportionalSize thumb widths centred on position from, e.g. thumb width 40
	 * and size 2 give an 80 px band. It uses current screen coordinates and widths, so it should
	 * be called after layout.
	 */
	public void setIgnoreTouchSection(int from, int proportionalSize) {
		int proportionalSizePx = proportionalSize * mSliderThumb.getWidth();
		int touchX = getLayoutScreenLeft();
		mIgnoreTouchFrom = touchX + getXForPosition(from) - (proportionalSizePx / 2);
		mIgnoreTouchTo = mIgnoreTouchFrom + proportionalSizePx;
	}

	private int getXForPosition(int pos) {
		// Linear map onto the track, e.g. mMinX 10, mMaxX 210, mMaxVal 10: position 3 gives
		// 0.3*200+10 = 70.
		return (int) (((double) pos / mMaxVal) * (mMaxX - mMinX))
				+ mMinX;
	}

	private void setThumbLeftMargin(int amount) {
		mLeftMarginAmount = amount;
		mThumbMarginParams.leftMargin = mLeftMarginAmount;
		mSliderThumb.setLayoutParams(mThumbMarginParams);
	}

	public void setDrawable(Drawable drawableSlider) {
		mSliderThumb.setImageDrawable(drawableSlider);
	}

	@Override
	public void onGlobalLayout() {
		// Bounds scale with the thumb width, e.g. thumb 40 px and view 300 px give mMinX 13 and
		// mMaxX 13+300-68 = 245. They are recomputed on every layout, so they follow size changes.
		mMinX = (int) (mSliderThumb.getWidth() * 0.345);
		mMaxX = mMinX + getWidth() - (int) (mSliderThumb.getWidth() * 1.7);
		if (mInitialStart) {
			setPosition(mPosition, false);
			mInitialStart = false;
			// The limit margins are derived only after the bounds exist; earlier
			// setMin/MaxPosition calls only stored the positions.
			mMaxPositionX = getXForPosition(mMaxPosition);
			mMinPositionX = getXForPosition(mMinPosition);
		}

		if (mRestoreState) {
			mRestoreState = false;
			setPosition(mRestorePosition, false);
		}
	}

	public void setSliderListener(SliderListener listener) {
		mSliderListener = listener;

	}

	public void setMinPosition(int min) {
		mMinPosition = min;
		mMinPositionX = getXForPosition(min);
		if (mPosition < mMinPosition) {
			setPosition(mMinPosition, false);
		}
	}

	public void setMax(int max) {
		// Only the position values change here; mMaxPositionX keeps its last value until
		// setMaxPosition or the first layout pass recomputes it.
		mMaxVal = max;
		mMaxPosition = mMaxVal;

	}

	public void setMaxPosition(int max) {
		mMaxPosition = max;
		mMaxPositionX = getXForPosition(max);
		if (mPosition > mMaxPosition) {
			setPosition(mMaxPosition, false);
		}

	}

	public int getSliderWidth() {
		return mSliderThumb.getWidth();
	}

	private boolean checkPointIsInThumb(int eventX, int eventY) {
		int[] thumbPos = new int[2];
		mSliderThumb.getLocationOnScreen(thumbPos);
		int thumbX = thumbPos[0];
		int thumbY = thumbPos[1];

		// Accepts points within TOUCH_AREA px outside the thumb's screen rectangle, e.g. thumb at
		// X 100, width 40 accepts X 81 to 159.
		return (thumbX - TOUCH_AREA < eventX
				&& thumbX + mSliderThumb.getWidth() + TOUCH_AREA > eventX
				&& thumbY - TOUCH_AREA < eventY && thumbY
				+ mSliderThumb.getHeight() + TOUCH_AREA > eventY);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);

		ss.mCurrentPosition = mPosition;
		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		// The position is applied in onGlobalLayout, because pixel bounds are not known until
		// layout.
		mRestoreState = true;
		mRestorePosition = ss.mCurrentPosition;
	}

	static class SavedState extends BaseSavedState {
		int mCurrentPosition;

		/**
		 * Constructor called from {@link Slider#onSaveInstanceState()}
		 */
		SavedState(Parcelable superState) {
			super(superState);
		}

		/**
		 * Constructor called from {@link #CREATOR}
		 */
		private SavedState(Parcel in) {
			super(in);
			// Reads after the super state in the same order writeToParcel wrote it.
			mCurrentPosition = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(mCurrentPosition);
		}

		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	private int getLayoutScreenLeft() {
		int[] screenPos = new int[2];
		getLocationOnScreen(screenPos);
		return screenPos[0];
	}

}
