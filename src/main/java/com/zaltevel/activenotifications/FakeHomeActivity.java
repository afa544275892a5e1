package com.zaltevel.activenotifications;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zaltevel.activenotifications.util.SharedFunctions;

/**
 * HOME activity that SettingsActivity enables for the block-home setting. A home press while the
 * notification screen is in front stays on it; any other home press goes on to the true home.
 */
public class FakeHomeActivity extends Activity {
	private static final String TAG = "FakeHomeActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Preferences.getInstance(this).getBlockHomeButton() && SharedFunctions.isNotificationTopmost(this)) {
			Log.i(TAG, "Home press blocked on the notification screen");
			ActiveNotificationsApplication.blockHomeOnNextPress = true;
		} else {
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			home.setClassName(Preferences.getInstance(this).getTrueHomePackage(),
					Preferences.getInstance(this).getTrueHomeClassName());
			home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(home);
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "True home not found", e);
			}
		}
		finish();
	}// end: onCreate
}
