/*
 * Sets up process-wide state when the app starts: it initialises the binding library, keeps itself
 * as the static instance behind getContext, and initialises Dexter. Only on API 23 and later does
 * it build a Dagger object graph from the fingerprint module. It also schedules an inexact hourly
 * broadcast to RepeatingAlarmReceiver. The public static flags are shared state that other classes
 * read and write directly.
 */
package com.zaltevel.activenotifications;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.zaltevel.activenotifications.analytics.RepeatingAlarmReceiver;
import com.zaltevel.activenotifications.keyguard.fingerprint.FingerprintModule;
import com.karumi.dexter.Dexter;

import dagger.ObjectGraph;

import gueei.binding.Binder;

public class ActiveNotificationsApplication extends Application {
	private static final String TAG = "ANApplication";

    /**
     * Stays null below API 23 or after initObjectGraph(null); in that case inject only logs and
     * leaves the target unfilled.
     */
    private ObjectGraph mObjectGraph;

    public static boolean startInBackground = false;
    public static boolean blockHomeOnNextPress = false;
	public static boolean isNotificationAccessEnabled = false;
	public static boolean isDaydream;
	public static boolean legitimateExit;

	private static ActiveNotificationsApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        Binder.init(this);

		// getContext returns null until onCreate reaches this line.
		instance = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            initObjectGraph(new FingerprintModule(this));
        }

        Dexter.initialize(this);

        // The analytics log adds today's row on this alarm; hourly, it catches each day change
        PendingIntent analyticsAlarm = PendingIntent.getBroadcast(this, RepeatingAlarmReceiver.ALARM_REQUEST_CODE,
                new Intent(this, RepeatingAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).setInexactRepeating(AlarmManager.RTC,
                System.currentTimeMillis(), AlarmManager.INTERVAL_HOUR, analyticsAlarm);
    }

	public static Context getContext() {
		return instance;
	}

    public void initObjectGraph(Object module) {
        // A null module clears any existing graph, so later inject calls become log-only.
        mObjectGraph = module != null ? ObjectGraph.create(module) : null;
    }

    public void inject(Object object) {
        if (mObjectGraph == null) {
            Log.i(TAG, "Object graph is not initialized.");
        } else {
            mObjectGraph.inject(object);
        }
    }
}
