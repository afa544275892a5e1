/*
 * Carries a notification's title, text and nested inbox lines, and the Action type for its
 * buttons, through a Parcel. Each type writes its fields in a fixed order. Its Parcel constructor
 * reads them back in that same order, reached through the static CREATOR field that the framework
 * and createTypedArray look up.
 */
package com.zaltevel.activenotifications;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Title and text of a notification, and for an inbox-style notification one entry per line.
 * Parcelable, so it travels in the extras of the intent that starts the notification screen.
 */
public class NotificationData implements Parcelable {
	public CharSequence title;
	public CharSequence text;
	/**
	 * Entries are NotificationData holding only title and text. The parser leaves their own
	 * inboxContent null and may leave some slots null.
	 */
	public NotificationData[] inboxContent;

	public NotificationData() {
	}

	protected NotificationData(Parcel in) {
		// The read order must match writeToParcel: title, text, then the typed array. Changing one
		// side without the other shifts every later field.
		title = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
		text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
		inboxContent = in.createTypedArray(CREATOR);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		TextUtils.writeToParcel(title, out, flags);
		TextUtils.writeToParcel(text, out, flags);
		// writeTypedArray writes null slots and a null array as markers. createTypedArray turns
		// them back into nulls.
		out.writeTypedArray(inboxContent, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<NotificationData> CREATOR = new Parcelable.Creator<NotificationData>() {
		public NotificationData createFromParcel(Parcel in) {
			return new NotificationData(in);
		}

		public NotificationData[] newArray(int size) {
			return new NotificationData[size];
		}
	};

	/**
	 * One action button of a notification: its label and the PendingIntent it fires.
	 */
	public static class Action implements Parcelable {
		public CharSequence title;
		public PendingIntent actionIntent;

		public Action(CharSequence title, PendingIntent actionIntent) {
			this.title = title;
			this.actionIntent = actionIntent;
		}

		protected Action(Parcel in) {
			title = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
			// The OrNull pair writes a marker for a missing intent, so an action without a
			// PendingIntent comes back with a null actionIntent.
			actionIntent = PendingIntent.readPendingIntentOrNullFromParcel(in);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			TextUtils.writeToParcel(title, out, flags);
			PendingIntent.writePendingIntentOrNullToParcel(actionIntent, out);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
			public Action createFromParcel(Parcel in) {
				return new Action(in);
			}

			public Action[] newArray(int size) {
				return new Action[size];
			}
		};
	}
}
