package com.zaltevel.activenotifications;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * A centre handle with four targets around it (0 right, 1 up, 2 left, 3 down). Touching the
 * handle grabs it, dragging it onto a target and releasing triggers that target.
 */
public class GlowPadView extends View {
	private static final String TAG = "GlowPadView";

	public interface OnTriggerListener {
		void onGrabbed(View v, int handle);
		void onReleased(View v, int handle);
		void onTrigger(View v, int target);
		void onGrabbedStateChange(View v, int handle);
		void onFinishFinalAnimation();
	}

	private OnTriggerListener mOnTriggerListener;
	private Drawable mHandleDrawable;
	private final Drawable[] mTargetDrawables = new Drawable[4];
	private final boolean[] mDotsDirections = new boolean[4];
	private Drawable mPointDrawable;
	private Drawable mOuterRingDrawable;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mTargetsVisible = false;
	private boolean mHandleVisible = true;
	private boolean mGrabbed = false;
	private int mActiveTarget = -1;
	private float mHandleX, mHandleY;
	private final float mDensity;

	public GlowPadView(Context context) {
		this(context, null);
	}

	public GlowPadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = context.getResources().getDisplayMetrics().density;
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2 * mDensity);
		setColor(0xFFFFFFFF);
	}

	public void setOnTriggerListener(OnTriggerListener listener) {
		mOnTriggerListener = listener;
	}

	public void setHandleDrawable(Drawable drawable) {
		mHandleDrawable = drawable;
		invalidate();
	}

	public void replaceTargetDrawablesByPosition(Drawable drawable, int position) {
		if (position >= 0 && position < 4) mTargetDrawables[position] = drawable;
		invalidate();
	}

	public void setPointDrawable(Drawable drawable) {
		mPointDrawable = drawable;
		invalidate();
	}

	public void setOuterRingDrawable(Resources res, int resId) {
		mOuterRingDrawable = res.getDrawable(resId);
		invalidate();
	}

	public void setColor(int color) {
		mPaint.setColor(color);
		mPaint.setAlpha(96);
		invalidate();
	}

	public void setDotsAnimationDirection(int target, boolean enabled) {
		if (target >= 0 && target < 4) mDotsDirections[target] = enabled;
		invalidate();
	}

	public void showTargets(boolean animate) {
		mTargetsVisible = true;
		invalidate();
	}

	public void hideTargets(boolean animate, boolean expanded) {
		mTargetsVisible = false;
		invalidate();
	}

	public void showHandle() {
		mHandleVisible = true;
		invalidate();
	}

	public void hideHandle() {
		mHandleVisible = false;
		invalidate();
	}

	private int handleSize() {
		int s = mHandleDrawable != null ? mHandleDrawable.getIntrinsicWidth() : -1;
		return s > 0 ? s : (int) (72 * mDensity);
	}

	private float radius() {
		return Math.max(Math.min(getWidth(), getHeight()) / 2f - 32 * mDensity, handleSize());
	}

	private float targetX(int target) {
		return getWidth() / 2f + (target == 0 ? radius() : target == 2 ? -radius() : 0);
	}

	private float targetY(int target) {
		return getHeight() / 2f + (target == 3 ? radius() : target == 1 ? -radius() : 0);
	}

	private static void drawCentered(Canvas canvas, Drawable d, float x, float y, int defaultSize) {
		if (d == null) return;
		int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : defaultSize;
		int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : defaultSize;
		d.setBounds((int) x - w / 2, (int) y - h / 2, (int) x + w / 2, (int) y + h / 2);
		d.draw(canvas);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
		final int targetSize = (int) (56 * mDensity), pointSize = (int) (6 * mDensity);
		if (mTargetsVisible || mGrabbed) {
			if (mOuterRingDrawable != null) {
				mOuterRingDrawable.setBounds((int) (cx - r), (int) (cy - r), (int) (cx + r), (int) (cy + r));
				mOuterRingDrawable.draw(canvas);
			} else {
				canvas.drawCircle(cx, cy, r, mPaint);
			}
			for (int t = 0; t < 4; t++) {
				// dots lead from the handle towards every target whose direction is enabled
				if (mDotsDirections[t]) {
					for (int i = 1; i < 4; i++) {
						drawCentered(canvas, mPointDrawable, cx + (targetX(t) - cx) * i / 4,
								cy + (targetY(t) - cy) * i / 4, pointSize);
					}
				}
				if (t == mActiveTarget) canvas.drawCircle(targetX(t), targetY(t), targetSize * 0.75f, mPaint);
				drawCentered(canvas, mTargetDrawables[t], targetX(t), targetY(t), targetSize);
			}
		}
		if (mHandleVisible || mGrabbed) drawCentered(canvas, mHandleDrawable, cx + mHandleX, cy + mHandleY, handleSize());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (mGrabbed) return true;
			if (Math.hypot(dx, dy) > handleSize() * 0.75) return false;
			Log.i(TAG, "grabbed");
			mGrabbed = true;
			mTargetsVisible = true;
			if (mOnTriggerListener != null) {
				mOnTriggerListener.onGrabbed(this, 0);
				mOnTriggerListener.onGrabbedStateChange(this, 1);
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mGrabbed) return false;
			mHandleX = dx;
			mHandleY = dy;
			mActiveTarget = -1;
			for (int t = 0; t < 4; t++) {
				if (mTargetDrawables[t] != null && Math.hypot(event.getX() - targetX(t),
						event.getY() - targetY(t)) < 40 * mDensity) mActiveTarget = t;
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!mGrabbed) return false;
			final int target = event.getActionMasked() == MotionEvent.ACTION_UP ? mActiveTarget : -1;
			mGrabbed = false;
			mTargetsVisible = false;
			mHandleVisible = true;
			mActiveTarget = -1;
			mHandleX = mHandleY = 0;
			invalidate();
			if (mOnTriggerListener != null) {
				mOnTriggerListener.onReleased(this, 0);
				mOnTriggerListener.onGrabbedStateChange(this, 0);
				if (target != -1) mOnTriggerListener.onTrigger(this, target);
				mOnTriggerListener.onFinishFinalAnimation();
			}
			return true;
		}
		return false;
	}
}
