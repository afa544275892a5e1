/*
 * On ACTION_BOOT_COMPLETED or ACTION_PACKAGE_REPLACED, it starts OnOffService when lockscreen mode
 * is enabled. It then overwrites the four stored notification-intent slots, numbered 1 to 4, with
 * a blank Intent. Broadcasts with any other action do nothing.
 */
package com.zaltevel.activenotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Launch service on device boot or app update
 * and reset the stored notification intents
 */
public class BootIntentReceiver extends BroadcastReceiver {
    private static final String TAG = "BootIntentReceiver";

    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "BootIntentReceiver Action: " + intent.getAction());
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
            boolean lockscreenMode = Preferences.getInstance(context).getIsLockscreenModeEnabled();
            Preferences.getInstance(context).getIsAutoOnEnabled();
            if (lockscreenMode) {
                Log.i(TAG, "Launching OnOffService from BootIntentReceiver");
                Intent svcB = new Intent(context, OnOffService.class);
                context.startService(svcB);
            }

            // One empty Intent with no action or extras is written to every slot, which discards
            // the intents stored before the boot or update.
            Intent newIntent = new Intent();
            Preferences.getInstance(context).setPreJBMoreNotificationsIntent(1, newIntent);
            Preferences.getInstance(context).setPreJBMoreNotificationsIntent(2, newIntent);
            Preferences.getInstance(context).setPreJBMoreNotificationsIntent(3, newIntent);
            Preferences.getInstance(context).setPreJBMoreNotificationsIntent(4, newIntent);
        }
    }
}
