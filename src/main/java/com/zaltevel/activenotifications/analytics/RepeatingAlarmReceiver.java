package com.zaltevel.activenotifications.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast Receiver that is called repeatedly by an alarm.
 * Used to detect any day changes and change logs to be added accordingly
 */
public class RepeatingAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = RepeatingAlarmReceiver.class.getSimpleName();

    public static final int ALARM_REQUEST_CODE = 3600;

    @Override
    public void onReceive(Context context, Intent intent) {

        DNLog dnLog = DNLog.getInstance(context);

        // Runs on every alarm, so it must be harmless when the day has not changed.
        dnLog.initializeForToday();
    }
}
