// Stand-in for it.sephiroth.android.library.floatingmenu.FloatingActionItem (floating action menu
// library, not served by Maven Central): one button of a FloatingActionMenu, made with its Builder.
package it.sephiroth.android.library.floatingmenu;

public class FloatingActionItem {
	final int mId;
	int mBackgroundResId;
	int mResId;
	int mDelay;
	int mPadding;

	private FloatingActionItem(int id) {
		mId = id;
	}

	public static class Builder {
		private final FloatingActionItem mItem;

		/** id is what OnItemClickListener.onItemClick receives for this item. */
		public Builder(int id) {
			mItem = new FloatingActionItem(id);
		}

		public Builder withBackgroundResId(int resId) {
			mItem.mBackgroundResId = resId;
			return this;
		}

		public Builder withResId(int resId) {
			mItem.mResId = resId;
			return this;
		}

		/** Start delay in ms of this item's show/hide animation. */
		public Builder withDelay(int delay) {
			mItem.mDelay = delay;
			return this;
		}

		/** Padding in pixels between the button's edge and its image. */
		public Builder withPadding(int padding) {
			mItem.mPadding = padding;
			return this;
		}

		public FloatingActionItem build() {
			return mItem;
		}
	}
}
