/*
 * Stores the premium flag carried by a received broadcast in Preferences. A broadcast without
 * extra_premium_status is stored as false, so any such broadcast clears the standalone premium
 * status.
 */
package com.zaltevel.activenotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PremiumStatusReceiver extends BroadcastReceiver {

    private static final String TAG = "PremiumStatusReceiver";
    private static final String EXTRA_PREMIUM_STATUS = "extra_premium_status";

    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "PremiumStatusReceiver" + " " + "Action: " + intent.getAction());

        mContext = context;

        boolean isPremium = intent.getBooleanExtra(EXTRA_PREMIUM_STATUS, false);
        Preferences.getInstance(mContext).setIsPremiumStandalone(isPremium);

        Log.i(TAG, "isPremium: " + isPremium);
    }
}
