/*
 * Keeps a context, a notification and its package name, and copies a notification's action buttons
 * into NotificationData.Action entries, which can be parceled.
 */
package com.zaltevel.activenotifications;

import android.app.Notification;
import android.content.Context;
import android.util.Log;

/**
 * The parts of a posted notification that the notification screen acts on.
 */
public class NotificationContent {
	private static final String TAG = "NotificationContent";

	private Context mContext;
	private Notification mNotification;
	private String mPackageName;

	public NotificationContent(Context context, Notification notification, String packageName) {
		mContext = context;
		mNotification = notification;
		mPackageName = packageName;
	}

	/**
	 * The notification's action buttons (label and PendingIntent), or null when it has none.
	 */
	public NotificationData.Action[] getActionsFromNotification(Context context, Notification notification, String packageName) {
		// Returns null, not an empty array, both when the actions array is absent and when it has
		// no entries, so callers must check for null.
		if (notification.actions == null || notification.actions.length == 0)
			return null;
		NotificationData.Action[] actions = new NotificationData.Action[notification.actions.length];
		// Entries keep the notification's order. A notification with two buttons gives a two-entry
		// array, with index 0 holding the first button.
		for (int i = 0; i < actions.length; i++)
			actions[i] = new NotificationData.Action(notification.actions[i].title, notification.actions[i].actionIntent);
		Log.i(TAG, actions.length + " action(s) in notification from " + packageName);
		return actions;
	}
}
