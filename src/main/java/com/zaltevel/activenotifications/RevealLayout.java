/*
 * A FrameLayout whose drawing is clipped to a circle while an animation changes the circle's
 * radius. show and hide both go through animateRadius. It records the centre and starting radius,
 * turns clipping on, and drives mRadius with a ValueAnimator that invalidates on every frame,
 * while draw clips to that circle. When an animation ends without being cancelled, clipping turns
 * off and either the listener is told of the reveal or the layout becomes invisible. Starting a
 * new animation cancels the running one.
 */
package com.zaltevel.activenotifications;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

/**
 * FrameLayout drawn inside a circle: show grows the circle from a point until the whole layout
 * is covered and then calls OnRevealListener.onReveal; hide shrinks it back to a point and makes
 * the layout invisible.
 */
public class RevealLayout extends FrameLayout {
	private static final String TAG = "RevealLayout";

	/**
	 * Reveal length in milliseconds. hide takes its duration from the caller instead.
	 */
	private static final int SHOW_DURATION = 600;

	public interface OnRevealListener {
		void onReveal();
	}

	private OnRevealListener mOnRevealListener;
	private final Path mClipPath = new Path();
	private ValueAnimator mAnimator;
	/**
	 * True from the start of an animation until it ends uncancelled. While it is true, draw clips
	 * and mRadius holds the current circle.
	 */
	private boolean mClipping = false;
	private float mCenterX, mCenterY, mRadius;

	public RevealLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// draw() must run even without a background, as it does the clipping
		setWillNotDraw(false);
	}

	public void setOnRevealListener(OnRevealListener listener) {
		mOnRevealListener = listener;
	}

	/**
	 * Reveals the layout in a circle growing from (x, y); onReveal is called once it covers all.
	 */
	public void show(int x, int y) {
		setVisibility(View.VISIBLE);
		animateRadius(x, y, 0, getMaxRadius(x, y), SHOW_DURATION, true);
	}

	/**
	 * Shrinks the shown circle to (x, y) within duration ms, then hides the layout.
	 */
	public void hide(int x, int y, int duration) {
		// While an animation is still running, hide starts from the current radius, so cutting off
		// a reveal does not jump to the full circle. Otherwise it starts from the radius that
		// covers the whole layout.
		animateRadius(x, y, mClipping ? mRadius : getMaxRadius(x, y), 0, duration, false);
	}

	private float getMaxRadius(int x, int y) {
		// distance to the farthest corner
		float dx = Math.max(x, getWidth() - x);
		float dy = Math.max(y, getHeight() - y);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	private void animateRadius(int x, int y, float from, float to, int duration,
			final boolean reveal) {
		if (mAnimator != null) {
			// cancel also triggers the old animator's onAnimationEnd. Its listener's cancelled
			// flag makes that end do nothing, so the state set up below is not reset.
			mAnimator.cancel();
		}
		mCenterX = x;
		mCenterY = y;
		mRadius = from;
		mClipping = true;

		mAnimator = ValueAnimator.ofFloat(from, to);
		mAnimator.setDuration(duration);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mRadius = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			// Each animator gets its own listener and flag, so a cancelled animation never affects
			// the one that replaced it.
			private boolean mCancelled = false;

			@Override
			public void onAnimationCancel(Animator animation) {
				mCancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (mCancelled) {
					return;
				}
				// mAnimator is cleared only here, so after a finished reveal, hide starts from
				// getMaxRadius.
				mClipping = false;
				mAnimator = null;
				invalidate();
				if (reveal) {
					Log.i(TAG, "revealed");
					if (mOnRevealListener != null) {
						mOnRevealListener.onReveal();
					}
				} else {
					setVisibility(View.INVISIBLE);
				}
			}
		});
		mAnimator.start();
	}// end: animateRadius

	@Override
	public void draw(Canvas canvas) {
		if (!mClipping) {
			super.draw(canvas);
			return;
		}
		// background and children are drawn inside the current circle only
		int saveCount = canvas.save();
		mClipPath.reset();
		mClipPath.addCircle(mCenterX, mCenterY, mRadius, Path.Direction.CW);
		canvas.clipPath(mClipPath);
		super.draw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
