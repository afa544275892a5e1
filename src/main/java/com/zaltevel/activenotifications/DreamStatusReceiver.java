/*
 * Listens for power-disconnect and undock broadcasts. If the application-wide isDaydream flag is
 * set, it broadcasts ACTION_HIDE_DAYDREAM and clears the flag.
 */
package com.zaltevel.activenotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/* Hides the daydream when power is disconnected or the device is undocked */
public class DreamStatusReceiver extends BroadcastReceiver {
	private static final String TAG = "DreamStatusReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "Action: " + intent.getAction());
		String action = intent.getAction();
		// Operator precedence reads this as power disconnected OR (dock event AND undocked); a
		// dock event with any other state, or with no state (-1), is ignored.
		if (action.equals(Intent.ACTION_POWER_DISCONNECTED)
				|| action.equals(Intent.ACTION_DOCK_EVENT)
				&& intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1) == Intent.EXTRA_DOCK_STATE_UNDOCKED) {
			if (ActiveNotificationsApplication.isDaydream) {
				Intent hideIntent = new Intent (
						"com.zaltevel.activenotifications.ACTION_HIDE_DAYDREAM");
				hideIntent.setAction("com.zaltevel.activenotifications.ACTION_HIDE_DAYDREAM");				
				hideIntent.putExtra("extra_notification_id", -1);
				context.sendBroadcast(hideIntent);
				// Clearing the flag keeps a later disconnect or undock from sending the hide
				// broadcast again.
				ActiveNotificationsApplication.isDaydream = false;
			}
		}
	}
}
