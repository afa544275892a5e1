/*
 * Forwards a breathing alarm to InitBreatheWakefulService. On ACTION_BREATHING it unwraps the
 * Intent carried in the "extra_notification" extra. It starts the service only if that
 * notification's id differs from the last dismissed one and the screen is off, with either the
 * notification screen on top or the always-breathe preference set.
 */
package com.zaltevel.activenotifications;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.zaltevel.activenotifications.util.SharedFunctions;

public class BreathingIntentReceiver extends WakefulBroadcastReceiver {
	public static final String ACTION_BREATHING = "com.zaltevel.activenotifications.ACTION_BREATHING";
	private static final String TAG = "BreathingIntentReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive" + intent.getAction() + " (" + System.currentTimeMillis() + ")");
		if (intent.getAction().equals(ACTION_BREATHING)) {
			Intent intentToForward = intent.getExtras().getParcelable("extra_notification");
			// Gives the forwarded Intent's extras the class loader for NotificationData, so
			// parcelled NotificationData objects inside them can be rebuilt.
			intentToForward.setExtrasClassLoader(NotificationData.class.getClassLoader());
			
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			Log.i(TAG, "BreathingIntentReceiver called, pm.isScreenOn()" + pm.isScreenOn() 
					+ "isNotificationScreenTopmost: " + SharedFunctions.isNotificationTopmost(context));
			// A missing id yields -1, which still passes the dismissed check unless the last
			// dismissed id is also -1.
			int thisNotificationID = intentToForward.getIntExtra("extra_notification_id", -1);
			int lastDismissedNotificationID = Preferences.getInstance(context).getLastDismissedNotificationID();
			
			// Breathe only for a notification that wasn't dismissed, and only while the screen is off
			if (lastDismissedNotificationID != thisNotificationID
					&& ((SharedFunctions.isNotificationTopmost(context) && pm.isScreenOn() == false)
					|| Preferences.getInstance(context).getBreatheAlways() && pm.isScreenOn() == false)) {
				Log.i(TAG, "Starting InitBreatheService (" + System.currentTimeMillis() + ")");
				Intent serviceIntent = new Intent(context, InitBreatheWakefulService.class);
				serviceIntent.putExtra("extra_forwarded_intent", intentToForward);
				// startWakefulService acquires a wake lock tied to this service Intent, so the CPU
				// stays awake while the service starts.
				startWakefulService(context, serviceIntent);
			}
		}
	}
}
