/*
 * Receives every notification the system posts or removes, filters it, and turns each accepted one
 * into an Intent that carries its id, package, texts, icon, contact picture, up to two actions and
 * inbox lines. A posted notification passes ongoing, roaming, enabled, sleep, screen-state,
 * exclusion and call checks, then a 500 ms proximity-sensor probe decides whether
 * NotificationActivity starts normally, starts in the background, or does not start at all. A
 * receiver inside the service handles clear, clear-all and list-all commands; list-all
 * rebroadcasts each active notification through the same intent builder. Inbox content comes from
 * the bound UnifiedNotificationService, so it is added only after the binding callback has set
 * mBound. intentToLaunch and objectNearPhone are shared state: posting and sensor events write
 * them, and the delayed runnable reads them.
 */
package com.zaltevel.activenotifications;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.zaltevel.activenotifications.util.SharedFunctions;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Version-specific calls such as the key-based cancelNotification, getActiveNotifications and
 * Notification.extras are reached only behind SDK_INT checks further down.
 */
@SuppressLint("NewApi")
public class NLService extends NotificationListenerService implements SensorEventListener {
    /**
     * Created and registered in onCreate and unregistered in onDestroy, so the receiver lives
     * exactly as long as the service.
     */
    private NLServiceReceiver mNLServiceReciver;
    /**
     * Starts as the service itself, but each command broadcast replaces it with the receiver's
     * context; later preference lookups and startActivity calls use whichever context was stored
     * last.
     */
    private Context mContext;

    /**
     * Action the command receiver listens for; senders put one of the EXTRA_COMMAND_* values under
     * EXTRA_COMMAND.
     */
    public static final String FILTER_SERVICE = "com.zaltevel.activenotifications.NOTIFICATION_LISTENER_SERVICE";
    // signature permission that senders to this app's run-time receivers must hold below API 33
    public static final String RECEIVER_PERMISSION = "com.zaltevel.activenotifications.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";

    /**
     * Action of the per-notification broadcasts sent for the list-all command.
     */
    public static final String FILTER_ACTION = "com.zaltevel.activenotifications.NOTIFICATION_LISTENER";
    /**
     * Sent by onNotificationRemoved to tell the notification screen to drop the notification it is
     * showing.
     */
    public static final String FILTER_ACTION_REMOVE_NOTIFICATION_SCREEN = "com.zaltevel.activenotifications.ACTION_REMOVE_NOTIFICATION_SCREEN";
    public static final String FILTER_ACTION_HIDE_DAYDREAM = "com.zaltevel.activenotifications.ACTION_HIDE_DAYDREAM";
    public static final String FILTER_ACTION_SHOW_MORE_DETAILS = "com.zaltevel.activenotifications.ACTION_SHOW_MORE_DETAILS";

    /**
     * Keys filled by getNotificationEventIntent; readers must use matching types: int for id and
     * number, long for when, byte[] for the picture, and arrays or Action objects for inbox
     * content and actions.
     */
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_TEXT = "extra_text";
    public static final String EXTRA_PENDING_INTENT = "extra_pending_intent";
    public static final String EXTRA_TICKER_TEXT = "extra_ticker_text";
    public static final String EXTRA_PACKAGE_NAME = "extra_package_name";
    public static final String EXTRA_NOTIFICATION_ID = "extra_notification_id";
    public static final String EXTRA_NOTIFICATION = "extra_notification";
    public static final String EXTRA_ICON = "extra_icon";
    public static final String EXTRA_MODE_LOCKSCREEN = "extra_mode_lockscreen";
    public static final String EXTRA_CONTACT_PICTURE = "extra_contact_picture";
    public static final String EXTRA_INBOX_CONTENT = "extra_inbox_content";
    public static final String EXTRA_WHEN = "extra_when";
    public static final String EXTRA_CLEAR_INTENT = "extra_clear_intent";
    /**
     * The value under this key picks the command; any value other than the three below makes
     * onReceive do nothing.
     */
    public static final String EXTRA_COMMAND = "extra_command";
    public static final String EXTRA_COMMAND_CLEAR = "extra_command_clear";
    public static final String EXTRA_COMMAND_CLEARALL = "extra_command_clearall";
    public static final String EXTRA_COMMAND_LISTALL = "extra_command_listall";
    public static final String EXTRA_TIME_POSTED = "extra_time_posted";
    public static final String EXTRA_TAG = "extra_tag";
    public static final String EXTRA_NUMBER = "extra_number";
    public static final String EXTRA_ACTION_1 = "extra_action_1";
    public static final String EXTRA_ACTION_2 = "extra_action_2";

    /**
     * Created on the thread that creates the service and used only for the delayed proximity
     * check; each posting removes the pending runnable first, so at most one is queued.
     */
    Handler mProximityHandler = new Handler();
    /**
     * True only between onServiceConnected and onServiceDisconnected or onDestroy; it guards every
     * use of mService.
     */
    boolean mBound = false;
    Sensor mProximitySensor;
    SensorManager mSensorManager;
    /**
     * Overwritten by every accepted posting, so if several arrive within the 500 ms window, only
     * the latest one is launched.
     */
    Intent intentToLaunch;
    private NumberFormat numForm = new DecimalFormat();

    private static final String TAG = "NLService";

    @Override
    public void onCreate() {
        super.onCreate();
        mNLServiceReciver = new NLServiceReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(FILTER_SERVICE);
        // From TIRAMISU on, the receiver is registered as not exported; on older versions it takes
        // only broadcasts from senders that hold RECEIVER_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mNLServiceReciver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(mNLServiceReciver, filter, RECEIVER_PERMISSION, null);

        mContext = this;

        // Binding is asynchronous: until onServiceConnected runs, mBound stays false and built
        // intents carry no inbox content.
        Intent intent = new Intent(this, UnifiedNotificationService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // sensor
        mSensorManager = (SensorManager) mContext.getSystemService(SENSOR_SERVICE);
        mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The service unbinds only if it is bound, and any exception is swallowed so that
        // onDestroy still reaches unregisterReceiver.
        if (mBound) {
            try {
                unbindService(mConnection);
            } catch (Exception e) {
                ;
            }
            mBound = false;
        }

        unregisterReceiver(mNLServiceReciver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles command broadcasts sent to FILTER_SERVICE; the command string decides between
     * cancelling everything, cancelling one notification, or rebroadcasting all active ones.
     */
    class NLServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.e(TAG, "Setting global context");
            // The broadcast's context replaces the stored one for all later use, including the
            // proximity runnable's startActivity.
            mContext = context;

            Log.i(TAG, "NLService onReceive");
            if (intent.getStringExtra(EXTRA_COMMAND).equals(EXTRA_COMMAND_CLEARALL)) {
                // A SecurityException is swallowed, so a failed clear-all simply has no effect.
                try {
                    // clear all notifications
                    NLService.this.cancelAllNotifications();
                } catch (SecurityException s) {}
            }
            else if (intent.getStringExtra(EXTRA_COMMAND).equals(EXTRA_COMMAND_CLEAR)) {
                String mPackage = intent.getStringExtra(EXTRA_PACKAGE_NAME);
                String mNotificationTag = intent.getStringExtra(EXTRA_TAG);
                // The id defaults to -1 when the sender leaves it out.
                int mNotificationID = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);

                try {
                    // On Lollipop and later the notification is found by id, package and tag, then
                    // cancelled by key; TextUtils.equals treats two nulls as equal, so an untagged
                    // notification matches a missing EXTRA_TAG, and only the first match is
                    // cancelled.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        StatusBarNotification[] mAllSBNs = getActiveNotifications();
                        if (mAllSBNs != null) {
                            for (StatusBarNotification sbn : mAllSBNs) {
                                if (sbn.getId() == mNotificationID && sbn.getPackageName().equals(mPackage)
                                        && TextUtils.equals(sbn.getTag(), mNotificationTag)) {
                                    cancelNotification(sbn.getKey());
                                    break;
                                }
                            }
                        }
                    }
                    else
                        cancelNotification(mPackage, mNotificationTag, mNotificationID);
                } catch (SecurityException s) {}
            }
            else if (intent.getStringExtra(EXTRA_COMMAND).equals(EXTRA_COMMAND_LISTALL)){
                Log.i(TAG, "list_all command received");

                // A null result skips the command entirely; otherwise each kept notification
                // becomes its own FILTER_ACTION broadcast, newest first.
                StatusBarNotification[] mAllSBNs = getActiveNotifications();
                if (mAllSBNs != null) {

                    // sort notifications by time (most recent at position 0)
                    Arrays.sort(mAllSBNs, descPostTime);

                    for (StatusBarNotification sbn : mAllSBNs) {
                        // Notifications from excluded packages are skipped, and ongoing ones are
                        // only logged.
                        if (!SharedFunctions.isProcessExcluded(mContext, sbn.getPackageName())) {
                            // don't add ongoing notifications in "list all"
                            if (sbn.isOngoing())
                                Log.i(TAG,"ONGOING: " + sbn.getPackageName());
                            else {
                                Log.i(TAG,"Adding " + sbn.getPackageName() + " (posted at: " +
                                        sbn.getPostTime() + ")");
                                Intent i2 = new Intent(FILTER_ACTION);
                                i2 = getNotificationEventIntent(i2, sbn);
                                // setPackage limits delivery of each broadcast to this app's own
                                // receivers.
                                i2.setPackage(getPackageName());
                                sendBroadcast(i2);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sorts newest first by post time. With posts at 1000 and 2000, compare(1000, 2000) returns 1,
     * so the 2000 entry comes first. Comparing the values instead of subtracting them keeps the
     * sign right for any long.
     */
    private static Comparator<StatusBarNotification> descPostTime = new Comparator<StatusBarNotification>() {
        @Override
        public int compare(StatusBarNotification sbn1, StatusBarNotification sbn2) {
            return (sbn2.getPostTime() > sbn1.getPostTime() ? 1 :
                    (sbn2.getPostTime() < sbn1.getPostTime() ? -1 : 0));
        }
    };

    /**
     * Runs a chain of checks, and only a notification that passes every one is scheduled for
     * display after the proximity probe; ongoing notifications and the phone app's warning-icon
     * notification are dropped first.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Log.i(TAG, "****POSTED: ID: " + sbn.getId() + "; Text: "
                + sbn.getNotification().tickerText + "; Package:" + sbn.getPackageName());

        // ignore ongoing notifications
        if (sbn.isOngoing())
            Log.i(TAG, "Ongoing notification, returning");
        // ignore roaming icon
        else if (sbn.getPackageName().equals("com.android.phone") &&
                sbn.getNotification().icon == android.R.drawable.stat_sys_warning) {
            Log.i(TAG, "Roaming notification!");
        }
        else if (Preferences.getInstance(mContext).getIsEnabled() ||
                 ActiveNotificationsApplication.isDaydream) {
            if (SharedFunctions.isCurrentlySleeping(mContext)) {
                Log.i(TAG, "Sleep mode enabled, currently sleeping");
            }
            else {
                boolean showNotification = true;
                // while the screen is on, only show the notification if the notification
                // screen is already topmost
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // With the screen on, a notification is shown only if the notification screen is
                // already topmost. The one exception is the phone app's own notification when no
                // call is active or ringing, which skips this check.
                if (pm.isScreenOn()) {
                    if (SharedFunctions.isCallActiveOrRinging(this) ||
                            !sbn.getPackageName().equals("com.android.phone")) {
                        Log.i(TAG, "isNotificationTopmost: " + SharedFunctions.isNotificationTopmost(mContext));
                        if (!SharedFunctions.isNotificationTopmost(mContext))
                            showNotification = false;
                    }
                }

                if (showNotification && !SharedFunctions.isProcessExcluded(mContext,
                                                                           sbn.getPackageName())) {
                    // A call that is active or ringing blocks display, even for a notification
                    // that passed the screen-on check.
                    boolean userInCall = SharedFunctions.isCallActiveOrRinging(this);

                    // don't show notification if there is a call happening
                    if (!userInCall) {
                        // create intent to launch
                        Intent i1 = new Intent(mContext, NotificationActivity.class);
                        i1 = getNotificationEventIntent(i1, sbn);
                        // NEW_TASK is required because the activity is started from a service
                        // context, not from an activity.
                        i1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intentToLaunch = i1;

                        // show the notification after a short delay, checking the proximity
                        // sensor first (if phone is in pocket, do not show notification)
                        mSensorManager.unregisterListener(this);
                        // The listener is unregistered before it is registered again, so repeated
                        // postings do not stack listeners. Removing the pending runnable restarts
                        // the 500 ms window, so a burst of postings launches once, after the last
                        // one.
                        mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
                        mProximityHandler.removeCallbacks(mProximityRunnable);
                        mProximityHandler.postDelayed(mProximityRunnable, 500);
                    }
                }
            }
        }
    }

    /**
     * Acts only while the notification screen is topmost, was not dismissed manually, and shows
     * the removed id; the package is not compared here but is passed on in the broadcast.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Log.i(TAG, "****REMOVED: ID:" + sbn.getId() + "; Text: "
                + sbn.getNotification().tickerText + "; Package: " + sbn.getPackageName());

        // hide activity if showing
        if (SharedFunctions.isNotificationTopmost(mContext)) {
            // check if activity notification is still showing (in case user dismissed
            // manually)
            if (!NotificationActivity.dimissedManuallyFlag &&
                    NotificationActivity.mNotificationID == sbn.getId()) {
                // tell the notification screen to remove this notification
                Intent i1 = new Intent(FILTER_ACTION_REMOVE_NOTIFICATION_SCREEN);
                i1.putExtra(EXTRA_NOTIFICATION_ID, sbn.getId());
                i1.putExtra(EXTRA_PACKAGE_NAME, sbn.getPackageName());
                i1.setPackage(getPackageName());
                sendBroadcast(i1);
            }
        }
    }

    /**
     * Fills the given intent in place and returns it. A notification's when of 0 falls back to its
     * post time.
     */
    private Intent getNotificationEventIntent(Intent i, StatusBarNotification sbn) {
        long mWhen;
        if (sbn.getNotification().when == 0)
            mWhen = sbn.getPostTime();
        else
            mWhen = sbn.getNotification().when;

        // get notification title and text
        String mTitle = "";
        String mText = "";
        // The contentView layout is inflated and re-applied to read the title and text views. Any
        // failure, such as a null contentView or a missing view, leaves both as empty strings.
        try {
            RemoteViews remoteView = sbn.getNotification().contentView;
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup localView = (ViewGroup) inflater.inflate(remoteView.getLayoutId(), null);
            remoteView.reapply(getApplicationContext(), localView);
            TextView titleView = (TextView)  localView.findViewById(android.R.id.title);
            TextView messageView = (TextView) localView.findViewById(
                    Resources.getSystem().getIdentifier("text", "id", "android"));
            mTitle = titleView.getText().toString();
            mText = messageView.getText().toString();
        }
        catch (Exception e) {
            Log.e(TAG, "Error getting notification title/text");
        }
        Log.i(TAG, "mTitle: " + mTitle + "mText: XX" + mText + "XX");

        // in Kit Kat and higher, get notification title (EXTRA_TITLE),
        // text (EXTRA_TEXT) and, if there is no text, subText (EXTRA_SUB_TEXT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Log.i(TAG, "EXTRA_TITLE: " + sbn.getNotification().extras.getString(Notification.EXTRA_TITLE));
            Log.i(TAG, "EXTRA_SUB_TEXT: " + sbn.getNotification().extras.getString(Notification.EXTRA_SUB_TEXT));
            Log.i(TAG, "EXTRA_SUMMARY_TEXT: " + sbn.getNotification().extras.getString(Notification.EXTRA_SUMMARY_TEXT));

            if (sbn.getNotification().extras.getString(Notification.EXTRA_TITLE) != null)
                mTitle = sbn.getNotification().extras.getString(Notification.EXTRA_TITLE);

            Object objText = sbn.getNotification().extras.get(Notification.EXTRA_TEXT);
            if (objText != null) {
                if (objText instanceof String)
                    mText = (String) sbn.getNotification().extras.get(Notification.EXTRA_TEXT);
                else if (objText instanceof SpannableString)
                    mText = ((SpannableString) objText).toString();
                mText = mText.replace("\n", " ");
                Log.i(TAG, "EXTRA_TEXT objText: " + mText);
            }

            Object objSubText = sbn.getNotification().extras.get(Notification.EXTRA_SUB_TEXT);
            // The sub-text is used only when no text was found; its newlines are kept.
            if (objSubText != null && mText.equals("")) {
                if (objSubText instanceof String)
                    mText = (String) sbn.getNotification().extras.get(Notification.EXTRA_SUB_TEXT);
                else if (objSubText instanceof SpannableString)
                    mText = ((SpannableString) objSubText).toString();
                Log.i(TAG, "EXTRA_TEXT objSubText: " + mText);
            }
        }

        Log.i(TAG,"mTitle: " + mTitle + "mText: XX" + mText + "XX");

        // A null ticker becomes an empty string, so the extra is never null.
        String tickerText = "";
        if (sbn.getNotification().tickerText != null)
            tickerText = sbn.getNotification().tickerText.toString();

        // get contact picture and set it to display
        byte[] baContactPicture = null;
        // The large icon is sent as PNG bytes, but only when the preference is on and the package
        // is in the contact-picture app list; otherwise the extra is null.
        if (Preferences.getInstance(mContext).getShowContactPic()) {
            String[] mArrContactPictureApps = getResources().getStringArray(R.array.apps_contact_picture);
            if (SharedFunctions.contains(mArrContactPictureApps,sbn.getPackageName())) {
                Bitmap contactPicture = sbn.getNotification().largeIcon;
                if (contactPicture != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    contactPicture.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    baContactPicture = stream.toByteArray();
                    Log.i(TAG, "Adding contact picture...");
                }
                if (contactPicture == null)
                    Log.i(TAG,"Contact picture null");
            }
        }

        // get number property
        int mNumber = sbn.getNotification().number;
        // Caps the count shown, so a number of 150 is sent as 99.
        if (mNumber >= 99)
            mNumber = 99;

        NotificationContent mContent = new NotificationContent(mContext, sbn.getNotification(), sbn.getPackageName());
        NotificationData.Action[] notificationActions = mContent.getActionsFromNotification(mContext, sbn.getNotification(), sbn.getPackageName());
        NotificationData.Action action1 = null;
        NotificationData.Action action2 = null;
        // Only exactly one or two actions are passed on; three or more leave both action extras
        // null.
        if (notificationActions != null) {
            if (notificationActions.length == 1) {
                Log.i(TAG,"action 1 present");
                action1 = notificationActions[0];
            } else if (notificationActions.length == 2) {
                Log.i(TAG,"action 2 present");
                action1 = notificationActions[0];
                action2 = notificationActions[1];
            }
        }

        // handle inbox-styled notifications
        NotificationData[] inboxContent = null;
        if (!mBound)
            Log.e(TAG,"UnifiedNotificationService not bound");
        else {
            // mService returns parsed data whose inbox entries are kept as they are; a null result
            // or a null inboxContent leaves the extra null.
            NotificationData mNotificationData = mService.parseNotification(
                    sbn.getNotification(),sbn.getPackageName(),sbn.getId(),sbn.getTag());
            if (mNotificationData != null) {
                if (mNotificationData.title != null)
                    Log.i(TAG, "TITLE: " + mNotificationData.title);
                if (mNotificationData.inboxContent != null) {
                    inboxContent = mNotificationData.inboxContent;
                    Log.i(TAG, "inboxContent.length: " + inboxContent.length);
                }
            }
        }

        // set upper limit on length of title/text/tickerText
        if (mTitle != null && mTitle.length() > 500)
            mTitle = mTitle.substring(0,499) + "...";
        if (mText != null && mText.length() > 500)
            mText = mText.substring(0, 499) + "...";
        if (tickerText != null && tickerText.length() > 500)
            tickerText = tickerText.substring(0,499) + "...";

        // limit inbox content title/text
        if (inboxContent != null) {
            // Inbox entries are shortened in place, which changes the arrays that came from
            // mService, and null entries are skipped.
            for (int x = 0; x < inboxContent.length; x++) {
                if (inboxContent[x] != null) {
                    if (inboxContent[x].title != null && inboxContent[x].title.length() > 500) {
                        inboxContent[x].title = inboxContent[x].title.subSequence(0,499) + "...";
                    }
                    if (inboxContent[x].text != null && inboxContent[x].text.length() > 500) {
                        inboxContent[x].text = inboxContent[x].text.subSequence(0, 499) + "...";
                    }
                }
            }
        }

        i.putExtra(EXTRA_NOTIFICATION_ID, sbn.getId());
        i.putExtra(EXTRA_PACKAGE_NAME, sbn.getPackageName());
        // The content PendingIntent is passed on as it is, so the receiver of the intent can fire
        // it to open the source app.
        i.putExtra(EXTRA_PENDING_INTENT, sbn.getNotification().contentIntent);
        i.putExtra(EXTRA_TICKER_TEXT, tickerText);
        i.putExtra(EXTRA_WHEN, mWhen);
        i.putExtra(EXTRA_TITLE, mTitle);
        i.putExtra(EXTRA_TEXT, mText);
        i.putExtra(EXTRA_ICON, sbn.getNotification().icon);
        i.putExtra(EXTRA_CONTACT_PICTURE, baContactPicture);
        i.putExtra(EXTRA_TAG, sbn.getTag());
        i.putExtra(EXTRA_NUMBER, mNumber);
        i.putExtra(EXTRA_ACTION_1, action1);
        i.putExtra(EXTRA_ACTION_2, action2);
        i.putExtra(EXTRA_INBOX_CONTENT, inboxContent);
        return i;
    }

    @Override
    public IBinder onBind(Intent intent) {
        IBinder mOnBind = super.onBind(intent);
        // The access flag follows the system binding this listener: true here, false in onUnbind.
        ActiveNotificationsApplication.isNotificationAccessEnabled = true;
        Log.i(TAG,"onBind");
        return mOnBind;
    }
    @Override
    public boolean onUnbind(Intent mIntent) {
        boolean mOnUnbind = super.onUnbind(mIntent);
        ActiveNotificationsApplication.isNotificationAccessEnabled = false;
        return mOnUnbind;
    }

    // listen for when user has put hand over the phone (i.e. the phone was most likely in their
    // pocket), in which case don't display the notification
    Runnable mProximityRunnable = new Runnable() {
        // Reads objectNearPhone as the latest sensor reading set it during the 500 ms window, then
        // stops listening before it decides.
        @Override
        public void run() {
            // unregister sensor
            mSensorManager.unregisterListener(NLService.this);

            if (!objectNearPhone) {
                Log.i(TAG,"No object near phone, showing notification");
                // With nothing near the phone, the activity starts in the foreground.
                mContext.startActivity(intentToLaunch);
            }

            // if object is near phone but either autowake/lockscreenmode/breathing is on,
            // show notification in the background
            else if(Preferences.getInstance(mContext).getIsAutoOnEnabled() ||
                    Preferences.getInstance(mContext).getIsLockscreenModeEnabled() ||
                    Preferences.getInstance(mContext).getIsBreathingEnabled()) {

                Log.i(TAG, "Object near phone, but autowake/lockscreenmode/breathing on, show " +
                        "notification in background");
                ActiveNotificationsApplication.startInBackground = true;
                mContext.startActivity(intentToLaunch);
            }
        }
    };

    /**
     * Kept across postings and changed only by proximity readings, so a posting that gets no
     * reading within the window uses the previous value.
     */
    private boolean objectNearPhone = false;
    @Override
    public void onSensorChanged(SensorEvent event) {

        // The distance is truncated to int, and only 0 counts as near: readings of 0.0 and 0.5
        // both mean near, while 5.0 means not near.
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            float distanceValue = event.values[0];
            int dis = (int) distanceValue;
            Log.i(TAG, "Proximity distance: " + dis);

            // let NLService know object is near phone
            if (dis == 0) {
                Log.i(TAG, "NLService: Object near phone");
                objectNearPhone = true;
            } else {
                Log.i(TAG, "NLService: No object near phone");
                objectNearPhone = false;
            }
        }
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Set when the connection comes up and kept after a disconnect; mBound is what marks it
     * usable.
     */
    private UnifiedNotificationService mService;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            UnifiedNotificationService.LocalBinder binder = (UnifiedNotificationService.LocalBinder) service;
            mService = binder.getService();
            // The flag becomes true only here, after mService is assigned, so a true value always
            // has a service behind it.
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBound = false;
        }
    };

}
