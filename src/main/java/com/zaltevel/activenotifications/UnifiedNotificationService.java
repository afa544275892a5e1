/*
 * Bound service that hands clients its own instance through a local binder and turns Android
 * notifications into NotificationData using a NotificationContentParser. The parser is built from
 * the application context in onCreate, and is rebuilt in onStartCommand if it is still null. Both
 * parsing entry points first ask the parser whether the notification is persistent, and they skip
 * it if so. They then parse it and log its title.
 */
package com.zaltevel.activenotifications;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class UnifiedNotificationService extends Service
{ 
	private static final String TAG = "UnifiedNotificationService";

    private Context context;
    /**
     * Shared by both parsing methods, so it must be set (by onCreate or onStartCommand) before any
     * of them is called.
     */
    private NotificationContentParser parser;
	
	// Binder given to clients
    private final IBinder mBinder = new LocalBinder();
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        
        context = getApplicationContext();
        parser = new NotificationContentParser(context);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public class LocalBinder extends Binder {
    	/**
    	 * Package-private, so only callers in this package can reach the service instance through
    	 * the binder.
    	 */
    	UnifiedNotificationService getService() {
            // Return this service instance so clients can call public methods
            return UnifiedNotificationService.this;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        
        // Either field may still be null if this runs before onCreate has set it, so each one is
        // filled in only when missing.
        if(context == null) {
            context = getApplicationContext();
        }

        if(parser == null) {
            parser = new NotificationContentParser(context);
        }

        return super.onStartCommand(intent, flags, startId);
    }


	/**
	 * Logs only the inbox entries that are non-null and have both a title and a text; other
	 * entries are skipped silently.
	 */
	public void onNotificationPosted(Notification n, String packageName, int id, String tag) {
        if(!parser.isPersistent(n, packageName)) {
            NotificationData notificationData = parser.parseNotification(n, packageName, id, tag);
            Log.i(TAG, "Title: " + notificationData.title);
            for(NotificationData nd : notificationData.inboxContent) {
                if(nd != null) {
                    if(nd.title != null && nd.text != null) {
                        Log.i(TAG, "Inbox title: " + nd.title + " text: " + nd.text);
                    }
                }
            }
        }
    }

    /**
     * Returns null when the parser reports the notification as persistent, so callers must check
     * for null before using the result.
     */
    public NotificationData parseNotification(Notification n, String packageName, int id, String tag) {
        NotificationData notificationData = null;
    
        if(!parser.isPersistent(n, packageName)) {
            notificationData = parser.parseNotification(n, packageName, id, tag);
            Log.i(TAG, "Title: " + notificationData.title);
        }

        return notificationData;
    }
	
	public void onNotificationRemoved(Notification n, String packageName, int id) {
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		// Every client gets the same binder instance, and it always resolves to this service.
		return mBinder;
	}

}
