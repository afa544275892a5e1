// Stand-in for it.sephiroth.android.library.floatingmenu.FloatingActionMenu (floating action menu
// library, not served by Maven Central). Builds one floating button per item over the list given
// to the scroll delegate: inside the list's parent when that is a FrameLayout, otherwise inside
// the activity's content frame while the list is attached. A click reaches OnItemClickListener;
// scrolling the list down hides the buttons and scrolling up shows them again.
// Gravity bits of withGravity: 1 left, 2 right, 4 top, 8 bottom (10 = bottom right); none set on
// an axis centres the buttons on it.
package it.sephiroth.android.library.floatingmenu;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class FloatingActionMenu {
	private static final String TAG = "FloatingActionMenu";

	private static final int GRAVITY_LEFT = 1;
	private static final int GRAVITY_RIGHT = 2;
	private static final int GRAVITY_TOP = 4;
	private static final int GRAVITY_BOTTOM = 8;
	private static final int ITEM_SIZE_DP = 56;

	public enum Direction {
		Vertical, Horizontal
	}

	public interface OnItemClickListener {
		void onItemClick(FloatingActionMenu menu, int id);
	}

	/** Hides the menu while the list scrolls down by more than the threshold, shows it on the way up. */
	public static class AbsListViewScrollDelegate {
		private final AbsListView mListView;
		private int mLastFirst;
		private int mLastTop;

		public AbsListViewScrollDelegate(AbsListView listView) {
			mListView = listView;
		}

		void attach(final FloatingActionMenu menu) {
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int first, int visibleCount, int totalCount) {
					int top = view.getChildCount() > 0 ? view.getChildAt(0).getTop() : 0;
					// positive when the content moves up, i.e. the user scrolls down
					int delta = first == mLastFirst ? mLastTop - top
							: (first > mLastFirst ? menu.mThreshold + 1 : -menu.mThreshold - 1);
					if (delta > menu.mThreshold) {
						menu.hide(true);
					} else if (delta < -menu.mThreshold) {
						menu.show(true);
					}
					if (first != mLastFirst || Math.abs(delta) > menu.mThreshold) {
						mLastFirst = first;
						mLastTop = top;
					}
				}
			});
		}
	}

	private final Activity mActivity;
	private final List<FloatingActionItem> mItems = new ArrayList<FloatingActionItem>();
	private final List<ImageButton> mButtons = new ArrayList<ImageButton>();
	private AbsListViewScrollDelegate mScrollDelegate;
	private OnItemClickListener mListener;
	private ViewGroup mHost;
	private int mThreshold;
	private int mGap;
	private int mHorizontalPadding;
	private int mVerticalPadding;
	private int mGravity = GRAVITY_RIGHT | GRAVITY_BOTTOM;
	private Direction mDirection = Direction.Vertical;
	private int mDuration = 300;
	private Interpolator mInterpolator;
	private boolean mVisible = true;

	private FloatingActionMenu(Activity activity) {
		mActivity = activity;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mListener = listener;
	}

	public void show(boolean animate) {
		if (mVisible) {
			return;
		}
		mVisible = true;
		for (int i = 0; i < mButtons.size(); i++) {
			ImageButton button = mButtons.get(i);
			button.animate().cancel();
			button.setVisibility(View.VISIBLE);
			if (animate) {
				startAnimation(button, mItems.get(i), 0f).start();
			} else {
				button.setTranslationY(0f);
			}
		}
	}

	public void hide(boolean animate) {
		if (!mVisible) {
			return;
		}
		mVisible = false;
		for (int i = 0; i < mButtons.size(); i++) {
			final ImageButton button = mButtons.get(i);
			button.animate().cancel();
			if (animate) {
				startAnimation(button, mItems.get(i), hiddenOffset(button)).withEndAction(new Runnable() {
					@Override
					public void run() {
						if (!mVisible) {
							button.setVisibility(View.GONE);
						}
					}
				}).start();
			} else {
				button.setTranslationY(hiddenOffset(button));
				button.setVisibility(View.GONE);
			}
		}
	}

	private ViewPropertyAnimator startAnimation(View button, FloatingActionItem item, float translationY) {
		ViewPropertyAnimator animator = button.animate().translationY(translationY)
				.setDuration(mDuration).setStartDelay(item.mDelay);
		if (mInterpolator != null) {
			animator.setInterpolator(mInterpolator);
		}
		return animator;
	}

	/** Moves a button past the nearest vertical edge of its host. */
	private float hiddenOffset(View button) {
		int distance = (mHost != null ? mHost.getHeight() : 0) + button.getHeight() + mVerticalPadding;
		if (distance <= 0) {
			distance = dp(ITEM_SIZE_DP) * 4;
		}
		return (mGravity & GRAVITY_TOP) != 0 ? -distance : distance;
	}

	private int dp(int value) {
		return Math.round(value * mActivity.getResources().getDisplayMetrics().density);
	}

	private void createButtons() {
		int size = dp(ITEM_SIZE_DP);
		for (int i = 0; i < mItems.size(); i++) {
			final FloatingActionItem item = mItems.get(i);
			ImageButton button = new ImageButton(mActivity);
			if (item.mBackgroundResId != 0) {
				button.setBackgroundResource(item.mBackgroundResId);
			}
			if (item.mResId != 0) {
				button.setImageResource(item.mResId);
			}
			button.setScaleType(ImageView.ScaleType.CENTER);
			button.setPadding(item.mPadding, item.mPadding, item.mPadding, item.mPadding);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i(TAG, "onItemClick: " + item.mId);
					if (mListener != null) {
						mListener.onItemClick(FloatingActionMenu.this, item.mId);
					}
				}
			});

			int gravity = ((mGravity & GRAVITY_LEFT) != 0 ? Gravity.LEFT
					: (mGravity & GRAVITY_RIGHT) != 0 ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL)
					| ((mGravity & GRAVITY_TOP) != 0 ? Gravity.TOP
					: (mGravity & GRAVITY_BOTTOM) != 0 ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size, gravity);
			// items after the first line up away from the anchored corner, one gap apart
			int offset = i * (size + mGap);
			int stepX = mDirection == Direction.Horizontal ? offset : 0;
			int stepY = mDirection == Direction.Vertical ? offset : 0;
			lp.setMargins(mHorizontalPadding + stepX, mVerticalPadding + stepY,
					mHorizontalPadding + stepX, mVerticalPadding + stepY);
			button.setLayoutParams(lp);
			if (!mVisible) {
				button.setVisibility(View.GONE);
			}
			mButtons.add(button);
		}
	}

	private void addButtons(ViewGroup host) {
		mHost = host;
		for (ImageButton button : mButtons) {
			if (button.getParent() == null) {
				host.addView(button);
			}
		}
	}

	private void removeButtons() {
		for (ImageButton button : mButtons) {
			if (button.getParent() != null) {
				((ViewGroup) button.getParent()).removeView(button);
			}
		}
		mHost = null;
	}

	private void attach() {
		createButtons();
		if (mScrollDelegate == null) {
			addButtons((ViewGroup) mActivity.findViewById(android.R.id.content));
			return;
		}
		mScrollDelegate.attach(this);
		View list = mScrollDelegate.mListView;
		if (list.getParent() instanceof FrameLayout) {
			addButtons((ViewGroup) list.getParent());
			return;
		}
		// Over the whole content frame, but only while the list is on screen.
		if (list.getWindowToken() != null) {
			addButtons((ViewGroup) mActivity.findViewById(android.R.id.content));
		}
		list.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				addButtons((ViewGroup) mActivity.findViewById(android.R.id.content));
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				removeButtons();
			}
		});
	}

	public static class Builder {
		private final FloatingActionMenu mMenu;
		private final Resources mResources;

		public Builder(Activity activity) {
			mMenu = new FloatingActionMenu(activity);
			mResources = activity.getResources();
		}

		public Builder addItem(FloatingActionItem item) {
			mMenu.mItems.add(item);
			return this;
		}

		public Builder withScrollDelegate(AbsListViewScrollDelegate delegate) {
			mMenu.mScrollDelegate = delegate;
			return this;
		}

		/** Dimension resource: scroll distance in pixels before the menu hides or shows. */
		public Builder withThreshold(int dimenResId) {
			mMenu.mThreshold = mResources.getDimensionPixelSize(dimenResId);
			return this;
		}

		/** Dimension resource: space between two items. */
		public Builder withGap(int dimenResId) {
			mMenu.mGap = mResources.getDimensionPixelSize(dimenResId);
			return this;
		}

		/** Dimension resource: distance from the host's left/right edge. */
		public Builder withHorizontalPadding(int dimenResId) {
			mMenu.mHorizontalPadding = mResources.getDimensionPixelSize(dimenResId);
			return this;
		}

		/** Dimension resource: distance from the host's top/bottom edge. */
		public Builder withVerticalPadding(int dimenResId) {
			mMenu.mVerticalPadding = mResources.getDimensionPixelSize(dimenResId);
			return this;
		}

		/** Bits: 1 left, 2 right, 4 top, 8 bottom. */
		public Builder withGravity(int gravity) {
			mMenu.mGravity = gravity;
			return this;
		}

		public Builder withDirection(Direction direction) {
			mMenu.mDirection = direction;
			return this;
		}

		public Builder animationDuration(int duration) {
			mMenu.mDuration = duration;
			return this;
		}

		public Builder animationInterpolator(Interpolator interpolator) {
			mMenu.mInterpolator = interpolator;
			return this;
		}

		public Builder visible(boolean visible) {
			mMenu.mVisible = visible;
			return this;
		}

		public FloatingActionMenu build() {
			mMenu.attach();
			return mMenu;
		}
	}
}
