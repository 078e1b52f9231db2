package org.ixvatec.pianopracticepartner.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.ixvatec.pianopracticepartner.R;

/**
 * View that shows an image, centres it horizontally, and lets the user rotate it.
 * The angle allowed is limited to between ADJUSTED_MIN and ADJUSTED_MAX. The view is initially
 * rotated to angle ADJUSTED_MID, which represents the midpoint value.
 */
public class RotateView extends RelativeLayout {

	private static final double ADJUSTED_MIN			= 0;	// in adjusted degrees, min value we show
	private static final double ADJUSTED_MID			=  66;	// in adjusted degrees, midpoint value; image initially displayed this way
	private static final double ADJUSTED_MAX			= 136;	// in adjusted degrees, max value we show

	/**
	 * Screen degrees are shifted by this and negated, so the midpoint maps to 0 screen degrees.
	 * For example, 0 screen degrees is adjusted 66 and -70 screen degrees is adjusted 136.
	 */
	private static final double ADJUSTED_ANGLE			= -ADJUSTED_MID;

	private ImageView mRotateImage;					// the image we rotate
	private Drawable mRotateDrawable;				// the drawable we rotate
	private int mMaxValue;							// max value corresponding to ADJUSTED_MAX

	private double mUnadjustedMin						// min value when Math rotation frame of ref. is adjusted
			= unadjustDegs(ADJUSTED_MIN);
	private double mUnadjustedMax					// max value when Math rotation frame of ref. is adjusted
			= unadjustDegs(ADJUSTED_MAX);

	private double mStartTouchAngle;				// angle that starting touch position forms with center
	private double mViewStartAngle;					// angle of view when rotate was started
	private double mCurrentAngle;					// current angle of view rotation

	private OnValueChangedListener mOnValueChangedListener;


	public RotateView(Context context, AttributeSet attrs) {
		super(context, attrs);

		((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.rotate_view, this);

		mRotateImage = findViewById(R.id.rotateImage);

		// Get values set in XML and store them
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RotateView);
		mMaxValue = a.getInt(R.styleable.RotateView_maxValue, 100);

		if (a.hasValue(R.styleable.RotateView_rotateSrc)) {
			mRotateDrawable = a.getDrawable(R.styleable.RotateView_rotateSrc);
			mRotateImage.setImageDrawable(mRotateDrawable);
		}

		if (a.hasValue(R.styleable.RotateView_contentDescription)) {
			mRotateImage.setContentDescription(a.getText(R.styleable.RotateView_contentDescription));
		}

		a.recycle();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// onLayout can run before the child is found; the angle is redrawn here because the pivot
		// depends on the view's width.
		if (mRotateImage == null) {
			return;
		}

		centreImage();
		drawViewAtAngle(mCurrentAngle);
	}

	private void centreImage() {
		Matrix m = mRotateImage.getImageMatrix();
		centreImage(m);
		mRotateImage.setImageMatrix(m);
	}

	private void centreImage(Matrix m) {
		m.setTranslate(getRotateImageX(), getRotateImageY());
	}

	private int getRotateImageX() {
		return mRotateImage.getWidth()/2 - mRotateDrawable.getIntrinsicWidth()/2;
	}

	private int getRotateImageY() {
		return 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean callBase = super.onTouchEvent(event);

		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			onMouseDown(event);
			return true;
		}
		else if(event.getAction() == MotionEvent.ACTION_MOVE) {
			onMouseMove(event);
			return true;
		}
		else if(event.getAction() == MotionEvent.ACTION_UP) {
			onMouseUp(event);
			performClick();
			return true;
		}

		return callBase;
	}

	private void onMouseDown(MotionEvent event) {
		// Touch coordinates are moved so that (0,0) is the rotation pivot before atan2 is applied.
		float x = (float)adjInputX(event.getX());
		float y = (float)adjInputY(event.getY());

		startUpdatingRotationFor(x, y);
	}

	private void onMouseMove(MotionEvent event) {
		float x = (float)adjInputX(event.getX());
		float y = (float)adjInputY(event.getY());

		updateRotationFor(x, y);
	}

	private void onMouseUp(MotionEvent event) {
		// nothing to do here at the moment
	}

	/*
	 * Set initial rotation values when user presses
	 */
	private void startUpdatingRotationFor(float x, float y) {
		mStartTouchAngle = Math.atan2(y, x);
		mViewStartAngle = mCurrentAngle;
	}

	/*
	 * Calculate new rotations as user moves (on mouse move)
	 */
	private void updateRotationFor(float x, float y) {
		double currentTouchAngle = Math.atan2(y, x);
		// Moving the finger by some angle turns the image by the same angle from where it was at
		// touch-down, so the knob doesn't jump to the finger's position.
		double deltaAngle = mStartTouchAngle - currentTouchAngle;
		double newAngle = mViewStartAngle - deltaAngle;

		drawViewAtAngle(newAngle);
	}

	private void drawViewAtAngle(double newAngle) {
		Matrix matrix = mRotateImage.getImageMatrix();
		double newDegs = Math.toDegrees(newAngle);
		double adjDegs = adjustDegs(newDegs);

		// Angles outside the adjusted range snap to the nearest limit, and mCurrentAngle stores
		// the clamped angle, so later drags start from the limit.
		if (adjDegs < ADJUSTED_MIN) {
			newDegs = mUnadjustedMin;
		}
		if (adjDegs > ADJUSTED_MAX) {
			newDegs = mUnadjustedMax;
		}

		// Rotation pivots on the view's horizontal centre and half the drawable's height, which is
		// the same origin adjInputX/adjInputY use for touch angles.
		matrix.setRotate((float)newDegs, getWidth() / 2, mRotateDrawable.getIntrinsicHeight() / 2);

		// preTranslate runs the centring shift before the rotation, so the image is first centred
		// and then turned about the pivot.
		matrix.preTranslate(getRotateImageX(), getRotateImageY());

		mRotateImage.setImageMatrix(matrix);
		mRotateImage.invalidate();

		// mCurrentAngle starts at 0 radians, which is the midpoint after adjustment, so a new view
		// opens at half the max value.
		mCurrentAngle = Math.toRadians(newDegs);

		// The listener is called on every redraw, including layout passes, even when the value has
		// not changed.
		onValueChanged(getValue());
	}

	public int getMaxValue() {
		return mMaxValue;
	}

	public void setMaxValue(int max) {
		mMaxValue = max;
	}

	/*
	 * Get current value of the view from its rotation angle.
	 * Ranges from 0 (min) to the max value, with half the max value as the midpoint.
	 */
	public int getValue() {
		double degs = adjustDegs(Math.toDegrees(mCurrentAngle));
		int value = mMaxValue / 2;		// value at the midpoint

		// A half-degree band around the midpoint returns exactly half the max value. Each side
		// scales linearly; with max 100, adjusted 33 gives 25, and 101 gives 50 + 25 = 75.
		if (degs < ADJUSTED_MID - 0.5) {
			value = (int)(value / ADJUSTED_MID * degs);
		}
		else if(degs > ADJUSTED_MID + 0.5) {
			final double maxPastMid = ADJUSTED_MAX - ADJUSTED_MID;
			final double degsPastMid = degs - ADJUSTED_MID;
			value = value + (int)(value / maxPastMid * degsPastMid);
		}

		return value;
	}

	/*
	 * Adjust input X value so that (0,0) is at the centre of the control.
	 */
	private double adjInputX(double x) {
		return x - adjXBy();
	}

	/*
	 * Adjust input Y value so that (0,0) is at the centre of the control.
	 */
	private double adjInputY(double y) {
		return y - adjYBy();
	}

	private double adjXBy() {
		return getWidth() / 2;
	}

	private double adjYBy() {
		return mRotateDrawable.getIntrinsicHeight() / 2;
	}

	/**
	 * Converts screen rotation degrees to adjusted degrees as (degs - 66) * -1, so clockwise
	 * screen rotation lowers the adjusted value.
	 */
	private double adjustDegs(double degs) {
		return (degs + ADJUSTED_ANGLE) * -1;
	}

	/**
	 * Inverse of adjustDegs: adjusted 0 gives screen 66 and adjusted 136 gives screen -70.
	 */
	private double unadjustDegs(double degs) {
		return -1 * degs - ADJUSTED_ANGLE;
	}

	public void setOnValueChangedListener(OnValueChangedListener onValueChangedListener) {
		mOnValueChangedListener = onValueChangedListener;
	}
	private void onValueChanged(int value) {
		if (mOnValueChangedListener != null) {
			mOnValueChangedListener.onValueChanged(value);
		}
	}

	public void setImageResource(int resid) {
		mRotateDrawable = getResources().getDrawable(resid);
		mRotateImage.setImageDrawable(mRotateDrawable);

		centreImage();
		drawViewAtAngle(mCurrentAngle);
	}


	/**
	 * Interface definition for a callback to be invoked when rotate value is changed.
	 */
	public interface OnValueChangedListener {
		/**
		 * Called when the rotate value changes.
		 * @param value A value between 0 and the max value.
		 */
		void onValueChanged(int value);
	}
}
