/*
 * Turns a posted notification's extras into a NotificationData. It takes title and text,
 * preferring the expanded form over the collapsed one, and adds one entry per inbox-style line,
 * split into sender and message where it can. isPersistent separately tells from the flag bits
 * whether the notification is ongoing or no-clear.
 */
package com.zaltevel.activenotifications;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;

/**
 * Reads title, text and the inbox lines out of a notification's extras.
 */
public class NotificationContentParser {
	private static final String TAG = "NotificationContentParser";

	private Context mContext;

	public NotificationContentParser(Context context) {
		mContext = context;
	}

	/**
	 * Ongoing and no-clear notifications are persistent.
	 */
	public boolean isPersistent(Notification n, String packageName) {
		// The result is true if either of the two flag bits is set. One of them is enough.
		return (n.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR)) != 0;
	}

	/**
	 * The expanded title and text are preferred over the collapsed ones. inboxContent holds one
	 * entry per line of an inbox-style notification (empty when there are none); a line such as
	 * "Sender: message", or one whose first part is bold, is split into title and text, any other
	 * line gets the notification's title.
	 */
	public NotificationData parseNotification(Notification n, String packageName, int id, String tag) {
		Bundle extras = n.extras;
		NotificationData data = new NotificationData();
		data.title = extras.getCharSequence(Notification.EXTRA_TITLE_BIG);
		if (TextUtils.isEmpty(data.title))
			data.title = extras.getCharSequence(Notification.EXTRA_TITLE);
		data.text = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
		if (TextUtils.isEmpty(data.text))
			data.text = extras.getCharSequence(Notification.EXTRA_TEXT);

		CharSequence[] lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		// The array length matches the lines array. Empty lines are skipped below and leave their
		// slot null, so entries may be null.
		data.inboxContent = new NotificationData[lines == null ? 0 : lines.length];
		for (int i = 0; i < data.inboxContent.length; i++) {
			if (TextUtils.isEmpty(lines[i]))
				continue;
			NotificationData line = new NotificationData();
			// split is the index where the title ends. skip is how many characters after it are
			// left out of the text: 1 for the colon of ": ", 0 for a styled prefix.
			int split = -1, skip = 0;
			if (lines[i] instanceof Spanned) {
				StyleSpan[] spans = ((Spanned) lines[i]).getSpans(0, lines[i].length(), StyleSpan.class);
				// Only a StyleSpan starting at index 0 counts, and its end becomes the split. A
				// span over "Ann" in "Ann hello" gives split 3, title "Ann" and text "hello".
				if (spans.length > 0 && ((Spanned) lines[i]).getSpanStart(spans[0]) == 0)
					split = ((Spanned) lines[i]).getSpanEnd(spans[0]);
			}
			// A span that covers nothing or the whole line would leave no title or no text, so the
			// first ": " is used instead.
			if (split <= 0 || split >= lines[i].length()) {
				// For "Ann: hi" this gives 3. Skipping 1 drops the colon and trim drops the space,
				// so the title is "Ann" and the text is "hi". A result of -1, or 0 when the line
				// starts with ": ", goes to the else branch.
				split = lines[i].toString().indexOf(": ");
				skip = 1;
			}
			if (split > 0) {
				line.title = lines[i].subSequence(0, split).toString().trim();
				line.text = lines[i].subSequence(split + skip, lines[i].length()).toString().trim();
			} else {
				// A line with no sender gets the notification's title and keeps its own text as it
				// is, spans included.
				line.title = data.title;
				line.text = lines[i];
			}
			data.inboxContent[i] = line;
		}
		Log.i(TAG, packageName + " #" + id + ": " + data.inboxContent.length + " inbox line(s)");
		return data;
	}
}
