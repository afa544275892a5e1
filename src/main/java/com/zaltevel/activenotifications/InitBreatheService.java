/*
 * Takes an intent passed as an extra and decides from the proximity sensor whether to launch it.
 * onStartCommand registers for proximity readings and posts a check 500 ms later. onSensorChanged
 * keeps objectNearPhone current. The posted runnable then unregisters the listener and starts the
 * forwarded intent, or, when something covers the sensor, starts it only if one of three settings
 * is on. In each case it sets the static startInBackground flag to mark which case applies.
 */
package com.zaltevel.activenotifications;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class InitBreatheService extends Service implements SensorEventListener {

	private static final String TAG = "InitBreatheService";
	public static final String EXTRA_FORWARDED_INTENT = "extra_forwarded_intent";  

	private Context mContext = this;
	
	Sensor mProximitySensor;
	SensorManager mSensorManager;
	Handler mProximityHandler = new Handler();
	Intent intentToResend;

	private NumberFormat numForm=new DecimalFormat();
	/**
	 * Starts false, so if the sensor reports nothing before the check, the intent is launched as
	 * if nothing were near.
	 */
	private boolean objectNearPhone = false;
		
	@Override
	public IBinder onBind(Intent intent) {
		return null; // This service cannot be bound
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		// Redelivered starts skip all the work, so only the first delivery is acted on.
		if((flags & START_FLAG_REDELIVERY) == 0){
			try{
				if (intent != null){
					// Get proximity sensor
					mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
					mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
					
					Intent mResendIntent = intent.getExtras().getParcelable(EXTRA_FORWARDED_INTENT);
					Intent notIntent = new Intent(this, NotificationActivity.class);
					// The forwarded intent needs FLAG_ACTIVITY_NEW_TASK because it is started from
					// a service context, not from an activity.
					mResendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intentToResend = mResendIntent;
					
					// Register proximity sensor
					mSensorManager.unregisterListener(this);
					// Unregistering first keeps a single registration if another start arrives
					// before the previous check has run.
					mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_FASTEST);
					
					// Give the proximity sensor time to report before deciding
					mProximityHandler.postDelayed(mProximityRunnable, 500);
					
					// Do not start Intent here, it will be started after object near phone check, see Runnable mProximityRunnable 
				} else {
					Log.i(TAG,"Intent null (onStartCommand)");
				}
			}catch(Exception exc){
				Log.e(TAG, "Exception occured: " + exc);
			}
		}
		
		// Stop this service
		stopSelf();
		
		// Only run this service once, don't restart (not sticky) 
		return START_NOT_STICKY; 
	}
	
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType()==Sensor.TYPE_PROXIMITY){
		      float distance = event.values[0];
		      int dis=(int)distance;
		      Log.i(TAG,"Proximity distance: "+dis);
		      // The float is truncated, so a reading of 0.5 counts as near (0), while 1.0 or more
		      // counts as far.
		      if(dis==0){
		    	  Log.i(TAG,"NLService: Object near phone");
		    	  objectNearPhone = true;
		      } else {
		    	  Log.i(TAG,"NLService: No object near phone");
		    	  objectNearPhone = false;
		      }
		}
    }
    
    /**
     * When something is near and none of the three settings is on, nothing is started and the
     * forwarded intent is dropped.
     */
    Runnable mProximityRunnable = new Runnable() {
    	public void run() {
    		mSensorManager.unregisterListener(InitBreatheService.this);
		      if(objectNearPhone == false){
			      Log.i(TAG, "NO OBJECT NEAR PHONE, SHOW NOTIFICATION");
			      ActiveNotificationsApplication.startInBackground = false;
			      startActivity(intentToResend);
		      } else {
		    	  if(	Preferences.getInstance(mContext).getIsAutoOnEnabled() ||
			    	  	Preferences.getInstance(mContext).getIsLockscreenModeEnabled() ||
			    	  	Preferences.getInstance(mContext).getIsBreathingEnabled() ) {
				      Log.i(TAG, "OBJECT NEAR PHONE, BUT AUTOWAKE/LOCKSCREENMODE/BREATHING ON, SHOW NOTIFICATION IN BACKGROUND");
				      ActiveNotificationsApplication.startInBackground = true;
				      Log.i(TAG, "startInBackground: "+ActiveNotificationsApplication.startInBackground);
				      mContext.startActivity(intentToResend);
		    	  }
		      }	
    	}
    };
}
