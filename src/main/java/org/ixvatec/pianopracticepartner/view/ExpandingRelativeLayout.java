/*
 * Animates showing and hiding by scaling the layout's height about its top edge over 300 ms. Any
 * running animation is cancelled first, and the end action sets the final visibility and restores
 * full scale.
 */
package org.ixvatec.pianopracticepartner.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A panel that unfolds downwards when it is shown and folds up when it is hidden.
 */
public class ExpandingRelativeLayout extends RelativeLayout {

	private static final long ANIMATION_DURATION = 300;

	private boolean mAnimating = false;

	public ExpandingRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPivotY(0);
	}

	public void animateVisible() {
		stopAnimation();
		if (getVisibility() != VISIBLE) {
			// Starting from zero scale makes a hidden panel grow from nothing, while one already
			// visible just animates back to full height.
			setScaleY(0);
			setVisibility(VISIBLE);
		}
		animateTo(1, VISIBLE);
	}

	public void animateGone() {
		stopAnimation();
		if (getVisibility() != GONE) {
			animateTo(0, GONE);
		}
	}

	public boolean isAnimating() {
		return mAnimating;
	}

	private void stopAnimation() {
		animate().cancel();
		mAnimating = false;
	}

	private void animateTo(float scaleY, final int endVisibility) {
		mAnimating = true;
		animate().scaleY(scaleY).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
			@Override
			public void run() {
				setVisibility(endVisibility);
				setScaleY(1);
				mAnimating = false;
			}
		});
	}
}
