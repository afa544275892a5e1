/*
 * A daydream entry point that hands off at once: premium users get OnOffService started in
 * daydream mode, others go to the appearance settings screen to see a premium dialog, and the
 * dream finishes in both cases.
 */
package com.zaltevel.activenotifications;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.service.dreams.DreamService;
import android.util.Log;

@SuppressLint("NewApi")
public class DaydreamService extends DreamService {
    private static final String TAG = "DaydreamService";
    private Context mContext = this;
    
    @Override
    public void onDreamingStarted() {
    	super.onDreamingStarted();
    	setFullscreen(true);
    	setScreenBright(false);
    	setInteractive(true);

    	if (Preferences.getInstance(mContext).getIsPremium()) {
    		OnOffService.startAsDaydream(mContext, true);
    		finish();
    	} else {
    		showPremiumOnlyDialog();
    		finish();
    	}
    }
    
    @Override
    public void onDreamingStopped() {
    	Log.i(TAG, "onDreamingStopped");
    	super.onDreamingStopped();
    }
    
    private void showPremiumOnlyDialog() {
		Intent i = new Intent(mContext, NotificationAppearanceConfigActivity.class);
		// Needed because a service, not an activity, is starting this activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setAction("action_show_premium_dialog");
		startActivity(i);
	}
}
