/*
 * A started service that listens for screen on/off broadcasts for as long as it lives. On screen
 * off it starts NotificationActivity in lockscreen mode unless a notification screen is already on
 * top. With auto-on it also registers the proximity sensor and/or the accelerometer, and screen on
 * releases them. Sensor events wake the screen for a waiting notification when proximity turns
 * from near to far, or when the phone moves enough while uncovered. isProxActive and
 * objectNearPhone are static state shared with other classes, and startAsDaydream opens the same
 * screen as a daydream and schedules its hide broadcast.
 */
package com.zaltevel.activenotifications;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.zaltevel.activenotifications.util.SharedFunctions;

/**
 * Runs while lockscreen mode or auto-on is enabled. On screen off it shows the notification screen
 * as the lock screen (lockscreen mode) and listens to the proximity sensor and, if enabled, the
 * accelerometer (auto-on), waking the screen for a waiting notification when the phone is taken
 * out of a pocket or moved. On screen on the sensors are released again.
 */
public class OnOffService extends Service implements SensorEventListener {
	private static final String TAG = "OnOffService";

	public static final String ACTION_REREGISTER_PROXIMITY_SENSOR = "com.zaltevel.activenotifications.INTENT_ACTION_REREGISTER_PROXIMITY_SENSOR";

	// Read by PreJBNotificationService, which then skips its own proximity check
	public static boolean isProxActive = false;
	/**
	 * Updated on each proximity event and reset to false whenever the sensors are registered or
	 * released. While it is true, accelerometer movement never wakes the screen.
	 */
	public static boolean objectNearPhone = false;

	/**
	 * The handler is static and bound to the main looper, so a daydream timeout posted on it does
	 * not depend on a service instance.
	 */
	private static final Handler mDaydreamHandler = new Handler(Looper.getMainLooper());

	private Context mContext = this;
	private SensorManager mSensorManager;
	private Sensor mProximitySensor;
	private Sensor mAccelerometer;
	/**
	 * The previous accelerometer sample. Null means the next event only sets a baseline and cannot
	 * wake the screen.
	 */
	private float[] mLastAcceleration;
	/**
	 * Carries only the accelerometer timeout. The timeout is removed before every new post and in
	 * unregisterSensors.
	 */
	private Handler mHandler = new Handler();

	private BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive: " + intent.getAction());
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				// No second notification screen is started if one is already on top.
				if (Preferences.getInstance(mContext).getIsLockscreenModeEnabled()
						&& !SharedFunctions.isNotificationTopmost(mContext)) {
					Intent i = getNotificationScreenIntent(mContext);
					i.putExtra(NLService.EXTRA_MODE_LOCKSCREEN, true);
					mContext.startActivity(i);
				}
				if (Preferences.getInstance(mContext).getIsAutoOnEnabled()) {
					registerSensors();
				}
			} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				// Screen on releases both sensors and the pending timeout, whatever the
				// preferences say.
				unregisterSensors();
			}
		}
	};

	private Runnable mAccelerometerTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			Log.i(TAG, "Accelerometer timeout");
			mSensorManager.unregisterListener(OnOffService.this, mAccelerometer);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		// Screen on/off broadcasts reach only receivers registered in code. This one stays
		// registered until onDestroy.
		registerReceiver(mScreenReceiver, filter);
	}// end: onCreate

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Preferences prefs = Preferences.getInstance(mContext);
		// With neither feature on, the service stops itself and asks not to be recreated.
		// Otherwise START_STICKY below lets the system restart it after it is killed.
		if (!prefs.getIsLockscreenModeEnabled() && !prefs.getIsAutoOnEnabled()) {
			Log.i(TAG, "Neither lockscreen mode nor auto-on enabled, stopping");
			stopSelf();
			return START_NOT_STICKY;
		}
		// A null intent comes from a sticky restart. Re-registering resets objectNearPhone, the
		// accelerometer baseline and the timeout.
		if (intent != null && ACTION_REREGISTER_PROXIMITY_SENSOR.equals(intent.getAction())
				&& prefs.getIsAutoOnEnabled()) {
			Log.i(TAG, "Reregistering proximity sensor");
			unregisterSensors();
			registerSensors();
		}
		return START_STICKY;
	}// end: onStartCommand

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mScreenReceiver);
		unregisterSensors();
	}// end: onDestroy

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void registerSensors() {
		Preferences prefs = Preferences.getInstance(mContext);
		// isProxActive takes registerListener's result, so it stays false when registration fails
		// or the preference is off.
		if (prefs.getAutowakeUseProximity() && mProximitySensor != null) {
			objectNearPhone = false;
			isProxActive = mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		if (prefs.getAutowakeUseAccelerometer() && mAccelerometer != null) {
			mLastAcceleration = null;
			mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
			// Removing before posting leaves a single pending timeout. A setting of 10 gives 10000
			// ms, after which only the accelerometer listener is dropped and proximity keeps
			// running.
			mHandler.removeCallbacks(mAccelerometerTimeoutRunnable);
			mHandler.postDelayed(mAccelerometerTimeoutRunnable, prefs.getAutowakeAccelerometerTimeout() * 1000L);
		}
	}// end: registerSensors

	private void unregisterSensors() {
		mHandler.removeCallbacks(mAccelerometerTimeoutRunnable);
		// Drops this listener from every sensor at once.
		mSensorManager.unregisterListener(this);
		isProxActive = false;
		objectNearPhone = false;
	}// end: unregisterSensors

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			boolean wasNear = objectNearPhone;
			// A reading that truncates to 0 counts as near. Any other distance, such as 5.0,
			// counts as far.
			objectNearPhone = ((int) event.values[0]) == 0;
			Log.i(TAG, "objectNearPhone: " + objectNearPhone);
			// taken out of the pocket
			if (wasNear && !objectNearPhone) {
				wakeForWaitingNotification();
			}
		} else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			if (mLastAcceleration != null) {
				// The sum of absolute per-axis changes since the last sample. Going from (0, 0,
				// 9.8) to (1, 0, 9.3) gives 1 + 0 + 0.5 = 1.5.
				float delta = Math.abs(event.values[0] - mLastAcceleration[0])
						+ Math.abs(event.values[1] - mLastAcceleration[1])
						+ Math.abs(event.values[2] - mLastAcceleration[2]);
				// a higher sensitivity needs less movement
				if (delta > 1 / Preferences.getInstance(mContext).getAutowakeAccelerometerSensitivity()
						&& !objectNearPhone) {
					Log.i(TAG, "Phone moved: " + delta);
					wakeForWaitingNotification();
				}
			}
			// Cloned because the framework may reuse the event and its values array for later
			// readings.
			mLastAcceleration = event.values.clone();
		}
	}// end: onSensorChanged

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private void wakeForWaitingNotification() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Wakes only if the screen is still off and a notification screen is on top. Otherwise the
		// movement is ignored.
		if (!pm.isScreenOn() && SharedFunctions.isNotificationTopmost(mContext)) {
			Log.i(TAG, "Waking screen for waiting notification");
			@SuppressWarnings("deprecation")
			PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
			// The lock releases itself after 5000 ms. ON_AFTER_RELEASE then keeps the screen lit a
			// little longer instead of turning it off at once.
			wakeLock.acquire(5000);
		}
	}// end: wakeForWaitingNotification

	/** The notification screen with the last stored notification, if there is one not dismissed. */
	private static Intent getNotificationScreenIntent(Context context) {
		Intent i = new Intent(context, NotificationActivity.class);
		Preferences prefs = Preferences.getInstance(context);
		// Extras are copied only when they exist and the stored ID, or -1 if it has none, differs
		// from the last dismissed ID. Otherwise the screen opens without notification extras.
		Intent lastNotification = prefs.getPreJBMoreNotificationsIntent(1);
		if (lastNotification.getExtras() != null && lastNotification.getIntExtra(NLService.EXTRA_NOTIFICATION_ID, -1)
				!= prefs.getLastDismissedNotificationID()) {
			i.putExtras(lastNotification.getExtras());
		}
		// NEW_TASK is required because the activity is started from a non-Activity context.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return i;
	}

	/**
	 * Shows the notification screen as a daydream; it is hidden after the daydream timeout. The
	 * screen itself breathes at the daydream breathing interval while isDaydream is set.
	 */
	public static void startAsDaydream(final Context context, boolean isDaydream) {
		Log.i(TAG, "startAsDaydream");
		// This is set before the activity starts. The timeout runnable clears it once it sends the
		// hide broadcast.
		ActiveNotificationsApplication.isDaydream = isDaydream;
		context.startActivity(getNotificationScreenIntent(context));

		final Preferences prefs = Preferences.getInstance(context);
		// Clears every callback on the shared handler, so a timeout left from an earlier call
		// cannot hide this daydream early.
		mDaydreamHandler.removeCallbacksAndMessages(null);
		if (prefs.getIsDaydreamCustomTimeoutEnabled()) {
			mDaydreamHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Nothing is sent if the daydream already ended. setPackage keeps the hide
					// broadcast inside this app.
					if (ActiveNotificationsApplication.isDaydream) {
						Intent hideIntent = new Intent(NLService.FILTER_ACTION_HIDE_DAYDREAM);
						hideIntent.putExtra(NLService.EXTRA_NOTIFICATION_ID, -1);
						hideIntent.setPackage(context.getPackageName());
						context.sendBroadcast(hideIntent);
						ActiveNotificationsApplication.isDaydream = false;
					}
				}
			}, prefs.getDaydreamCustomTimeoutPeriod() * 1000L);
		}
	}// end: startAsDaydream
}
