package com.zaltevel.activenotifications;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

/**
 * IntentService variant of InitBreatheService with a 1000 ms window. It keeps the intent it was
 * started with so it can be handed to BreathingIntentReceiver.completeWakefulIntent once the check
 * ends.
 */
public class InitBreatheWakefulService extends IntentService implements SensorEventListener {

	private static final String TAG = "InitBreatheWakefulService";
	public static final String EXTRA_FORWARDED_INTENT = "extra_forwarded_intent";  

	private Context mContext = this;
	
	Sensor mProximitySensor;
	SensorManager mSensorManager;
	/**
	 * Created during field initialisation on the thread that constructs the service. The runnable
	 * therefore runs on that looper, not on the IntentService worker, which returns as soon as
	 * onHandleIntent does.
	 */
	Handler mProximityHandler = new Handler();
	Intent intentToResend;
	Intent startedWithIntent;
	
	private boolean objectNearPhone = false;

	public InitBreatheWakefulService() {
		super("InitBreatheWakefulService");
	}

	public InitBreatheWakefulService(String s) {
		super(s);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null; // This service cannot be bound
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The super call queues the intent for onHandleIntent. The returned value replaces
		// IntentService's default start mode.
		super.onStartCommand(intent, flags, startId);
		Log.i(TAG, "onStartCommand ("+System.currentTimeMillis()+")");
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
		      // Same rule as the reading above: values below 1 count as near.
		      if(dis==0){
		    	  Log.i(TAG,"NLService: Object near phone");
		    	  objectNearPhone = true;
		      } else {
		    	  Log.i(TAG,"NLService: No object near phone");
		    	  objectNearPhone = false;
		      }
		}
    }
    
    Runnable mProximityRunnable = new Runnable() {
    	public void run() {
    		mSensorManager.unregisterListener(InitBreatheWakefulService.this);
		      if(objectNearPhone == false){
			      Log.i(TAG, "NO OBJECT NEAR PHONE, SHOW NOTIFICATION ("+System.currentTimeMillis()+")");
			      ActiveNotificationsApplication.startInBackground = false;
			      startActivity(intentToResend);
		      } else {
		    	  if(	Preferences.getInstance(mContext).getIsAutoOnEnabled() ||
			    	  	Preferences.getInstance(mContext).getIsLockscreenModeEnabled() ||
			    	  	Preferences.getInstance(mContext).getIsBreathingEnabled() ) {
				      Log.i(TAG, "OBJECT NEAR PHONE, BUT AUTOWAKE/LOCKSCREENMODE/BREATHING ON, SHOW NOTIFICATION IN BACKGROUND");
				      ActiveNotificationsApplication.startInBackground = true;
				      mContext.startActivity(intentToResend);
		    	  }
		      }	
		      // Reached in every branch, including when the intent is dropped, so the wakeful
		      // intent is always completed once the runnable runs.
		      BreathingIntentReceiver.completeWakefulIntent(startedWithIntent);
    	}
    };

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(TAG, "onHandleIntent "+System.currentTimeMillis()+")");
		if (intent != null){
			// Get proximity sensor
			mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
			mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			
			Intent mResendIntent = intent.getExtras().getParcelable(EXTRA_FORWARDED_INTENT);
			Intent notIntent = new Intent(this, NotificationActivity.class);
			mResendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intentToResend = mResendIntent;

			// Kept so the delayed runnable can complete the wakeful intent later.
			startedWithIntent = intent;
			
			// Register proximity sensor
			mSensorManager.unregisterListener(this);
			mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_FASTEST);
			
			// Give the proximity sensor time to report before deciding. Each intent posts its own
			// runnable, so a later intent cannot replace what this check starts and completes.
			mProximityHandler.postDelayed(new Runnable() {
				public void run() {
					intentToResend = mResendIntent;
					startedWithIntent = intent;
					mProximityRunnable.run();
				}
			}, 1000);
			
			// Do not start Intent here, it will be started after object near phone check, see Runnable mProximityRunnable 
		} else {
			Log.i(TAG,"Intent null (onHandleIntent)");
		}
		
		// completeWakefulIntent will be called in mProximityRunnable. IntentService stops the
		// service by this intent's start id, so intents still queued are handled too.
	}
	
}
