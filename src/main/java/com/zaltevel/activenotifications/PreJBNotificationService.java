/*
 * Listens for notification-state accessibility events, drops the ones that should not be shown,
 * and turns each remaining notification into intent extras. Every accepted notification is first
 * saved into one of four persisted "more notifications" slots. It is then launched as
 * NotificationActivity only after a proximity check decides that nothing covers the phone. If
 * OnOffService already tracks proximity, its shared reading is used after 10 ms; otherwise this
 * service registers the sensor itself and decides 500 ms later. The inner receiver answers a
 * list-all command by rebroadcasting the stored slots. onServiceConnected must run before events
 * arrive, because it creates the sensor manager and proximity sensor that event handling uses.
 */
package com.zaltevel.activenotifications;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.zaltevel.activenotifications.util.SharedFunctions;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

public class PreJBNotificationService extends AccessibilityService implements SensorEventListener {

    private static final String TAG = "PreJBNService";

    /**
     * Created and registered in onServiceConnected and unregistered in onDestroy.
     */
    private PreJBNotificationServiceReceiver mPreJBNotificationServiceReceiver;

    // Context
    private Context mContext = this;

    // Sensors
    SensorManager mSensorManager;
    /**
     * Looked up once in onServiceConnected; getDefaultSensor returns null on devices without a
     * proximity sensor.
     */
    Sensor mProximitySensor;

    /**
     * NotificationActivity intent for the newest accepted notification, overwritten on each one
     * and read by mProximityRunnable when it fires.
     */
    Intent intentToLaunch;

    /**
     * Bound to the looper of the thread that constructs the service, so the runnable and the
     * sensor callbacks run on that same thread.
     */
    Handler mProximityHandler = new Handler();
    private NumberFormat numForm = new DecimalFormat();
    /**
     * Last proximity verdict, written by onSensorChanged or copied from OnOffService; it keeps its
     * old value between notifications until a new reading arrives.
     */
    private boolean objectNearPhone = false;

    /**
     * Holds the same intent that was last passed to saveMoreNotificationsIntent.
     */
    Intent iMoreNotificationsPublic;

    /**
     * Runs once per accepted notification, after the delay chosen in onAccessibilityEvent, and
     * decides whether intentToLaunch is started.
     */
    Runnable mProximityRunnable = new Runnable() {

        @Override
        public void run() {
            // When OnOffService owns the proximity sensor, its reading replaces the local one,
            // which was never refreshed in that case.
            if (OnOffService.isProxActive) {
                objectNearPhone = OnOffService.objectNearPhone;
            }
            // Always unregistered here, so this listener only samples the sensor during the 500 ms
            // window; unregistering when it was never registered has no effect.
            mSensorManager.unregisterListener(PreJBNotificationService.this);
            // don't start if object/face is near phone
            if (!objectNearPhone) {
                Log.i(TAG, "NO OBJECT NEAR PHONE, SHOW NOTIFICATION");
                // If an object is near and none of auto-on, lockscreen mode or breathing is
                // enabled, neither branch runs and nothing is launched, although the notification
                // is already in the slots.
                mContext.startActivity(intentToLaunch);
            } else if (Preferences.getInstance(mContext).getIsAutoOnEnabled() ||
                       Preferences.getInstance(mContext).getIsLockscreenModeEnabled() ||
                       Preferences.getInstance(mContext).getIsBreathingEnabled()) {
                Log.i(TAG, "OBJECT NEAR PHONE, BUT AUTOWAKE/LOCKSCREENMODE/BREATHING ON, SHOW NOTIFICATION IN BACKGROUND");
                // The application-wide flag is set before the launch so the activity it starts can
                // read it.
                ActiveNotificationsApplication.startInBackground = true;
                mContext.startActivity(intentToLaunch);
            }

        }
    };

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        Log.i(TAG, "onAccessibilityEvent");
        // Other event types are never delivered, because onServiceConnected subscribes only to
        // this one; events without a Notification payload, such as toasts, are ignored.
        if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
            if (event.getParcelableData() instanceof Notification) {
                Notification notification = (Notification) event.getParcelableData();

                Log.i(TAG, "ticker: " + notification.tickerText);
                Log.i(TAG, "icon: " + notification.icon);

                Log.i(TAG, "package: " + event.getPackageName());

                // Replaces the service itself, its starting value, with the application context
                // for the Preferences and SharedFunctions calls below.
                mContext = getApplicationContext();

                // Filters are checked in order and the first match wins; each matching branch only
                // logs, so the notification is neither stored nor shown.
                if (isOngoing(notification)) {
                    Log.i(TAG, "Ongoing notification, returning");
                } else if (!Preferences.getInstance(mContext).getIsEnabled() && !ActiveNotificationsApplication.isDaydream) {
                    Log.i(TAG, "Service disabled by user");
                } else if (SharedFunctions.isCurrentlySleeping(mContext)) {
                    Log.i(TAG, "Sleep mode enabled, currently sleeping");
                } else if (SharedFunctions.isProcessExcluded(mContext, String.valueOf(event.getPackageName()))) {
                    Log.i(TAG, "Process excluded");
                } else if (event.getPackageName().equals("com.android.phone") && notification.icon == android.R.drawable.stat_sys_warning) {
                    Log.i(TAG, "Roaming notification!");
                } else {
                    // The intent is built and stored before the screen and call checks, so a
                    // notification that is suppressed below still appears in the list-all slots.
                    Intent iMoreNotifications = new Intent("com.zaltevel.activenotifications.NOTIFICATION_LISTENER");
                    iMoreNotifications = getNotificationEventIntent(iMoreNotifications, notification, event);
                    iMoreNotificationsPublic = iMoreNotifications;
                    saveMoreNotificationsIntent(iMoreNotifications);

                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

                    // With the screen on, the default is to stop here unless NotificationActivity
                    // is already topmost; the two branches below are exceptions that continue to
                    // the launch.
                    if (pm.isScreenOn()) {
                        KeyguardManager kg = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
                        Boolean screenLocked = kg.inKeyguardRestrictedInputMode();
                        Log.i(TAG, "screenBlocked: " + screenLocked);

                        // A phone-app notification while no call is active or ringing counts as a
                        // missed call and is allowed through.
                        if (SharedFunctions.isCallActiveOrRinging(this) == false && event.getPackageName().equals("com.android.phone")) {
                            Log.i(TAG, "Probably a missed call notification, let it go through");
                        // Exception if a SMS is received and the screen is locked on HTC One, S2, S3, S4 and others
                        } else if (event.getPackageName().equals("com.android.mms") && screenLocked) {
                            Log.i(TAG, "Probably a SMS notification on the S2/S3/S4 or HTC One, let it go through");
                        } else {
                            Log.i(TAG, "Screen on!");
                            if (SharedFunctions.isNotificationTopmost(mContext) == false) {
                                return;
                            }
                        }
                    }

                    // Checked for both screen states; during a call or while ringing nothing is
                    // launched.
                    boolean userInCall = SharedFunctions.isCallActiveOrRinging(this);

                    if (userInCall) {
                        Log.i(TAG, "userInCall");
                    } else {
                        Intent notificationActivityIntent = new Intent(this, NotificationActivity.class);
                        notificationActivityIntent = getNotificationEventIntent(notificationActivityIntent, notification, event);
                        // The activity is started from a service context, so it needs its own
                        // task.
                        notificationActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intentToLaunch = notificationActivityIntent;
                        // Removing the pending run first means a burst of notifications launches
                        // the activity once, with the newest intent.
                        mProximityHandler.removeCallbacks(mProximityRunnable);
                        if (OnOffService.isProxActive) {
                            // OnOffService already has a fresh reading, so only a short delay is
                            // needed.
                            mProximityHandler.postDelayed(mProximityRunnable, 10);
                        } else {
                            // Unregistering first keeps the listener from being registered twice
                            // when notifications arrive close together; the 500 ms delay gives the
                            // sensor time to report a first value.
                            mSensorManager.unregisterListener(this);
                            mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_FASTEST);
                            mProximityHandler.postDelayed(mProximityRunnable, 500);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the given intent with the notification's extras and returns that same intent, so one
     * method builds both the slot broadcast and the activity intent.
     */
    private Intent getNotificationEventIntent(Intent intent, Notification notification, AccessibilityEvent event) {
        long mWhen = notification.when;
        // A when of 0 means the sender set no time, so the event time is used instead.
        if (mWhen == 0) {
            mWhen = event.getEventTime();
        }

        String mTitle = "";
        String mText = "";

        // The title and text are recovered by inflating contentView and reapplying it to a local
        // view; any failure leaves the fields not yet read as "", so a title can survive even when
        // reading the text fails.
        try {
            RemoteViews remoteView = notification.contentView;
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            ViewGroup localView = (ViewGroup) inflater.inflate(remoteView.getLayoutId(), null);
            remoteView.reapply(getApplicationContext(), localView);
            TextView tvTitle = (TextView) localView.findViewById(android.R.id.title);
            // The text view id is resolved by name from system resources because it has no
            // constant in android.R.id.
            TextView tvText = (TextView) localView.findViewById(Resources.getSystem().getIdentifier("text", "id", "android"));
            mTitle = tvTitle.getText().toString();
            mText = tvText.getText().toString();
        } catch (Exception e) {
            Log.e(TAG, "Error getting notification title/text");
        }

        if (mTitle == null) {
            mTitle = "";
        }
        if (mText == null) {
            mText = "";
        }

        Bitmap contactPicture = null;
        byte[] baContactPicture = null;

        // Show contact picture?
        if (Preferences.getInstance(mContext).getShowContactPic()) {
            String[] mArrContactPictureApps = getResources().getStringArray(R.array.apps_contact_picture);
            if (SharedFunctions.contains(mArrContactPictureApps, event.getPackageName().toString())) {
                contactPicture = notification.largeIcon;
                if (contactPicture != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument of 100 has no effect on the bytes.
                    contactPicture.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    baContactPicture = stream.toByteArray();
                    Log.i(TAG, "Adding contact picture...");
                }
                if (contactPicture == null) {
                    Log.i(TAG, "Contact picture null");
                }
            }
        }

        int mNumber = notification.number;
        // Counts are capped for display, so a count of 150 is sent as 99.
        if (mNumber >= 99) {
            mNumber = 99;
        }

        // Strings longer than 500 characters keep their first 499 and gain "...", so a
        // 600-character title becomes 502 characters.
        if (mTitle != null && mTitle.length() > 500) {
            mTitle = mTitle.substring(0, 499) + "...";
        }
        if (mText != null && mText.length() > 500) {
            mText = mText.substring(0, 499) + "...";
        }

        // convert the ticker text to String
        String tickerText = notification.tickerText == null ? null : String.valueOf(notification.tickerText);

        if (tickerText == null) {
            tickerText = "";
        }

        // shorten ticker text
        if (tickerText != null && tickerText.length() > 500) {
            tickerText = tickerText.substring(0, 499) + "...";
        }

        // The long event time is cast to int, so only its low 32 bits become the id.
        intent.putExtra("extra_notification_id", (int) event.getEventTime());
        intent.putExtra("extra_package_name", event.getPackageName());
        intent.putExtra("extra_pending_intent", notification.contentIntent);
        intent.putExtra("extra_ticker_text", tickerText);
        intent.putExtra("extra_when", mWhen);
        // extra_time_posted is the marker that saveMoreNotificationsIntent and the receiver use to
        // tell a filled slot from an empty one, where the default is -1.
        intent.putExtra("extra_time_posted", event.getEventTime());
        intent.putExtra("extra_title", mTitle);
        intent.putExtra("extra_text", mText);
        intent.putExtra("extra_icon", notification.icon);
        intent.putExtra("extra_number", mNumber);
        intent.putExtra("extra_contact_picture", baContactPicture);

        return intent;
    }

    @Override
    public void onInterrupt() {
        Log.i(TAG, "onInterrupt");
    }

    @Override
    protected void onServiceConnected() {
        Log.i(TAG, "onServiceConnected");

        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            info.feedbackType = getBestFeedbackType();
        } else {
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        }
        info.notificationTimeout = 100;
        setServiceInfo(info);

        mPreJBNotificationServiceReceiver = new PreJBNotificationServiceReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zaltevel.activenotifications.NOTIFICATION_LISTENER_SERVICE");
        // From Android 13 the receiver must declare that it is not exported; older versions
        // instead require broadcasters to hold NLService.RECEIVER_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mPreJBNotificationServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mPreJBNotificationServiceReceiver, filter, NLService.RECEIVER_PERMISSION, null);
        }

        // Init sensor manager
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    /**
     * Returns the first of VISUAL, GENERIC, HAPTIC, AUDIBLE and SPOKEN for which no other service
     * is enabled, meaning the list is empty or holds one service whose id starts with this app's
     * package. For example, one other visual service and no generic ones give FEEDBACK_GENERIC. It
     * returns -1 when all are taken, and VISUAL when the manager is null or the version check
     * fails.
     */
    private int getBestFeedbackType() {
        int bestFeedbackType = AccessibilityServiceInfo.FEEDBACK_VISUAL;
        AccessibilityManager accessibilityManager = (AccessibilityManager) mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibilityManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Take the first feedback type that no other enabled service uses, so accessibility services aren't disturbed
                List<AccessibilityServiceInfo> enabledAccessibilityServiceList = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_VISUAL);
                if (enabledAccessibilityServiceList.isEmpty() ||
                        (enabledAccessibilityServiceList.size() == 1 && enabledAccessibilityServiceList.get(0).getId().startsWith("com.zaltevel.activenotifications"))) {
                    bestFeedbackType = AccessibilityServiceInfo.FEEDBACK_VISUAL;
                } else {
                    enabledAccessibilityServiceList = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);
                    if (enabledAccessibilityServiceList.isEmpty() ||
                            (enabledAccessibilityServiceList.size() == 1 && enabledAccessibilityServiceList.get(0).getId().startsWith("com.zaltevel.activenotifications"))) {
                        bestFeedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
                    } else {
                        enabledAccessibilityServiceList = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_HAPTIC);
                        if (enabledAccessibilityServiceList.isEmpty() ||
                                (enabledAccessibilityServiceList.size() == 1 && enabledAccessibilityServiceList.get(0).getId().startsWith("com.zaltevel.activenotifications"))) {
                            bestFeedbackType = AccessibilityServiceInfo.FEEDBACK_HAPTIC;
                        } else {
                            enabledAccessibilityServiceList = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_AUDIBLE);
                            if (enabledAccessibilityServiceList.isEmpty() ||
                                    (enabledAccessibilityServiceList.size() == 1 && enabledAccessibilityServiceList.get(0).getId().startsWith("com.zaltevel.activenotifications"))) {
                                bestFeedbackType = AccessibilityServiceInfo.FEEDBACK_AUDIBLE;
                            } else {
                                enabledAccessibilityServiceList = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
                                if (enabledAccessibilityServiceList.isEmpty() ||
                                        (enabledAccessibilityServiceList.size() == 1 && enabledAccessibilityServiceList.get(0).getId().startsWith("com.zaltevel.activenotifications"))) {
                                    bestFeedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN;
                                } else {
                                    bestFeedbackType = -1;
                                }
                            }
                        }
                    }
                }
            }
        }

        return bestFeedbackType;
    }

    /**
     * Returns true only when accessibility is globally on and this service's component name is in
     * the colon-separated ENABLED_ACCESSIBILITY_SERVICES list, matched ignoring case. In every
     * other case, including a missing setting, which leaves accessibilityEnabled at 0, it returns
     * the constant false.
     */
    public static boolean isAccessibilitySettingsOn(Context context) {
        int accessibilityEnabled = 0;
        final boolean accessibilityFound = false;

        try {
            accessibilityEnabled = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
            Log.v(TAG, "accessibilityEnabled = " + accessibilityEnabled);
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "Error finding setting, default accessibility to not found: " + e.getMessage());
        }

        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
            Log.v(TAG, "***ACCESSIBILIY IS ENABLED*** -----------------");
            String settingValue = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                TextUtils.SimpleStringSplitter splitter = mStringColonSplitter;
                splitter.setString(settingValue);
                while (splitter.hasNext()) {
                    String accessabilityService = splitter.next();

                    Log.v(TAG, "-------------- > accessabilityService :: " + accessabilityService);
                    if (accessabilityService.equalsIgnoreCase("com.zaltevel.activenotifications/com.zaltevel.activenotifications.PreJBNotificationService")) {
                        Log.v(TAG, "We've found the correct setting - accessibility is switched on!");
                        return true;
                    }
                }
            }
        } else {
            Log.v(TAG, "***ACCESSIBILIY IS DISABLED***");
        }

        return accessibilityFound;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, such as when onServiceConnected never ran, so the error is ignored.
        try {
            unregisterReceiver(mPreJBNotificationServiceReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Ongoing notifications, such as running tasks, are recognised by their flag and never shown.
     */
    private boolean isOngoing(Notification notification) {
        return (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Log.i(TAG, "onSensorChanged");
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            float distanceValue = event.values[0];
            // The reading is truncated before comparing, so 0.5 counts as near (0) while 5.0
            // counts as far.
            int distance = (int) distanceValue;
            Log.i(TAG, "Proximity distance: " + distance);

            if (distance == 0) {
                Log.i(TAG, "PreJBNotificationService: Object near phone");
                objectNearPhone = true;
            } else {
                Log.i(TAG, "PreJBNotificationService: No object near phone");
                objectNearPhone = false;
            }
        }
    }

    /**
     * Asks OnOffService to register its proximity sensor again, only when auto-on or lockscreen
     * mode is enabled; a failing startService call is ignored.
     */
    private void restartOnOffService() {
        if (Preferences.getInstance(mContext).getIsAutoOnEnabled() ||
            Preferences.getInstance(mContext).getIsLockscreenModeEnabled()) {

            Log.i(TAG, "Reregistering proximity sensor service...");

            try {
                Intent svc = new Intent(mContext, OnOffService.class);
                svc.setAction("com.zaltevel.activenotifications.INTENT_ACTION_REREGISTER_PROXIMITY_SENSOR");
                startService(svc);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Keeps up to four notifications, one per package, in persisted slots, and does so only while
     * isNotificationTopmost reports true. A package that already has a slot is overwritten in
     * place; otherwise the first empty slot is used. When all four are full, slots 1 to 3 move to
     * 2 to 4, the old slot 4 is dropped, and the new intent goes to slot 1.
     */
    private void saveMoreNotificationsIntent(Intent intent) {
        Intent iMore1 = Preferences.getInstance(mContext).getPreJBMoreNotificationsIntent(1);
        Intent iMore2 = Preferences.getInstance(mContext).getPreJBMoreNotificationsIntent(2);
        Intent iMore3 = Preferences.getInstance(mContext).getPreJBMoreNotificationsIntent(3);
        Intent iMore4 = Preferences.getInstance(mContext).getPreJBMoreNotificationsIntent(4);

        // -1 marks an empty slot, both when the stored intent is null and when it lacks
        // extra_time_posted.
        long more1Posted = -1;
        long more2Posted = -1;
        long more3Posted = -1;
        long more4Posted = -1;

        if (iMore1 != null) {
            more1Posted = iMore1.getLongExtra("extra_time_posted", -1);
        }
        if (iMore2 != null) {
            more2Posted = iMore2.getLongExtra("extra_time_posted", -1);
        }
        if (iMore3 != null) {
            more3Posted = iMore3.getLongExtra("extra_time_posted", -1);
        }
        if (iMore4 != null) {
            more4Posted = iMore4.getLongExtra("extra_time_posted", -1);
        }

        if (SharedFunctions.isNotificationTopmost(mContext)) {
            Log.i(TAG, "more1Posted: " + more1Posted);
            Log.i(TAG, "more2Posted: " + more2Posted);
            Log.i(TAG, "more3Posted: " + more3Posted);
            Log.i(TAG, "more4Posted: " + more4Posted);

            String more1Package = iMore1.getStringExtra("extra_package_name");
            String more2Package = iMore2.getStringExtra("extra_package_name");
            String more3Package = iMore3.getStringExtra("extra_package_name");
            String more4Package = iMore4.getStringExtra("extra_package_name");
            String thisPackage = intent.getStringExtra("extra_package_name");

            Log.i(TAG, "more1Package: " + more1Package);
            Log.i(TAG, "more2Package: " + more2Package);
            Log.i(TAG, "more3Package: " + more3Package);
            Log.i(TAG, "more4Package: " + more4Package);
            Log.i(TAG, "thisPackage: " + thisPackage);

            // Update in case there's multiple notifications from the same package
            if (thisPackage.equals(more1Package)) {
                Preferences.getInstance(mContext).setPreJBMoreNotificationsIntent(1, intent);
                Log.i(TAG, "Update more1 with current notification");
            } else if (thisPackage.equals(more2Package)) {
                Preferences.getInstance(mContext).setPreJBMoreNotificationsIntent(2, intent);
                Log.i(TAG, "Update more2 with current notification");
            } else if (thisPackage.equals(more3Package)) {
                Preferences.getInstance(mContext).setPreJBMoreNotificationsIntent(3, intent);
                Log.i(TAG, "Update more3 with current notification");
            } else if (thisPackage.equals(more4Package)) {
                Preferences.getInstance(mContext).setPreJBMoreNotificationsIntent(4, intent);
                Log.i(TAG, "Update more4 with current notification");
            } else if (more1Posted == -1) {
                Preferences.getInstance(mContext).setPreJBMoreNotificationsIntent(1, intent);
                Log.i(TAG, "Slot 1 empty, saving to slot 1");
            } else if (more2Posted == -1) {
                Preferences.getInstance(mContext).setPreJBMoreNotificationsIntent(2, intent);
                Log.i(TAG, "Slot 2 empty, saving to slot 2");
            } else if (more3Posted == -1) {
                Preferences.getInstance(mContext).setPreJBMoreNotificationsIntent(3, intent);
                Log.i(TAG, "Slot 3 empty, saving to slot 3");
            } else if (more4Posted == -1) {
                Preferences.getInstance(mContext).setPreJBMoreNotificationsIntent(4, intent);
                Log.i(TAG, "Slot 4 empty, saving to slot 4");
            } else {
                // Shift slots back
                Preferences.getInstance(mContext).setPreJBMoreNotificationsIntent(4, iMore3);
                Preferences.getInstance(mContext).setPreJBMoreNotificationsIntent(3, iMore2);
                Preferences.getInstance(mContext).setPreJBMoreNotificationsIntent(2, iMore1);
                Preferences.getInstance(mContext).setPreJBMoreNotificationsIntent(1, intent);
                Log.i(TAG, "All slots full, moving one slot back");
            }
        }
    }

    /**
     * Answers the list-all command by sending each filled slot back as a broadcast; other commands
     * are ignored.
     */
    class PreJBNotificationServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "PreJBNotificationServiceReceiver onReceive");

            if (intent.getStringExtra("extra_command").equals("extra_command_listall")) {
                Log.i(TAG, "list_all command received");

                Intent iMore1 = Preferences.getInstance(mContext).getPreJBMoreNotificationsIntent(1);
                Intent iMore2 = Preferences.getInstance(mContext).getPreJBMoreNotificationsIntent(2);
                Intent iMore3 = Preferences.getInstance(mContext).getPreJBMoreNotificationsIntent(3);
                Intent iMore4 = Preferences.getInstance(mContext).getPreJBMoreNotificationsIntent(4);

                long more1Posted = -1;
                long more2Posted = -1;
                long more3Posted = -1;
                long more4Posted = -1;

                if (iMore1 != null) {
                    more1Posted = iMore1.getLongExtra("extra_time_posted", -1);
                }
                if (iMore2 != null) {
                    more2Posted = iMore2.getLongExtra("extra_time_posted", -1);
                }
                if (iMore3 != null) {
                    more3Posted = iMore3.getLongExtra("extra_time_posted", -1);
                }
                if (iMore4 != null) {
                    more4Posted = iMore4.getLongExtra("extra_time_posted", -1);
                }

                // Slots are sent in order 1 to 4, newest first after a shift, and empty slots are
                // skipped.
                if (more1Posted != -1) {
                    // setPackage limits delivery of the stored NOTIFICATION_LISTENER intent to
                    // this app's own receivers.
                    sendBroadcast(iMore1.setPackage(getPackageName()));
                    Log.i(TAG, "Adding " + iMore1.getStringExtra("extra_package_name"));
                }
                if (more2Posted != -1) {
                    sendBroadcast(iMore2.setPackage(getPackageName()));
                    Log.i(TAG, "Adding " + iMore2.getStringExtra("extra_package_name"));
                }
                if (more3Posted != -1) {
                    sendBroadcast(iMore3.setPackage(getPackageName()));
                    Log.i(TAG, "Adding " + iMore3.getStringExtra("extra_package_name"));
                }
                if (more4Posted != -1) {
                    sendBroadcast(iMore4.setPackage(getPackageName()));
                    Log.i(TAG, "Adding " + iMore4.getStringExtra("extra_package_name"));
                }
            }
        }
    }
}
