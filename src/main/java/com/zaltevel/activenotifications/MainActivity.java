/*
 * Sets up the main screen and gets handles to the device policy and activity services, with the
 * device admin component built from DeviceAdminManager. forceLock locks the screen only when that
 * admin is active. onActivityResult logs the outcome of the request whose code is RESULT_ENABLE.
 */
package com.zaltevel.activenotifications;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

public class MainActivity extends Activity {

	/**
	 * Used as a request code, compared against requestCode in onActivityResult.
	 */
	static final int RESULT_ENABLE = 1;

	DevicePolicyManager mDPM;
	ActivityManager mAM;
	ComponentName mDeviceAdmin;
	
	private Context mContext = this;
	
	private static final String TAG = "MainActivity";

	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

	        setContentView(R.layout.main);


	        mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		        mAM = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	        // Identifies the admin receiver that isAdminActive checks.
	        mDeviceAdmin = new ComponentName(this, DeviceAdminManager.class);

	        boolean active = mDPM.isAdminActive(mDeviceAdmin);

		        
		        TextView overlayView = new TextView(this);
		        overlayView.setText("Hello World. I am above other views");
		        overlayView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		        overlayView.setTextColor(Color.WHITE);
		        overlayView.setBackgroundColor(Color.argb(125, 125, 255, 125));
		        
		        // The parameters ask for a wrap-content overlay window that takes no focus and is
		        // laid out in screen coordinates.
		        WindowManager.LayoutParams overlayParams = new WindowManager.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 
		                LayoutParams.TYPE_SYSTEM_OVERLAY,
		                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
		                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, 
		                PixelFormat.RGB_565);
		        
		}

	    private void forceLock() {
	        boolean active = mDPM.isAdminActive(mDeviceAdmin);
	        
	        if (active) {
	            // Calling lockNow without active admin rights would be refused by the system,
	            // hence the check above.
	            mDPM.lockNow();
	        }
	    }


	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	        // Only RESULT_ENABLE is handled here, by logging; other request codes are passed to
	        // the superclass.
	        switch (requestCode) {
	        case RESULT_ENABLE:

	            if (resultCode == Activity.RESULT_OK) {
	                Log.i(TAG, "Admin enabled!");
	            } else {
	                Log.i(TAG, "Admin enable FAILED!");
	            }
	            return;
	        }

	        super.onActivityResult(requestCode, resultCode, data);
	    }
}
