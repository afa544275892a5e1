/*
 * Settings screen for the daydream timeout and breathing interval, built from dream_prefs with a
 * custom toolbar. Each of the two icon checkboxes opens BetterPickerActivity from its icon and
 * toggles from its box. The picker's result returns to onActivityResult, which converts the
 * hours:minutes:seconds string to seconds, raises it to at least 3, stores it in Preferences and
 * rewrites the matching summary. Summaries are also filled from stored values once at creation.
 */
package com.zaltevel.activenotifications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.zaltevel.activenotifications.util.SharedFunctions;

public class DaydreamSettingsActivity extends PreferenceActivity {
	private final String TAG = "DreamSettingsActivity";
	private Context mContext = this;
	private Toolbar mActionBar;
	/**
	 * Request codes let onActivityResult tell which picker returned, so the two must differ.
	 */
	private static final int RQ_TIMEPICKER_DAYDREAM_TIMEOUT = 2;
	private static final int RQ_TIMEPICKER_DAYDREAM_BREATHING_INTERVAL = 3;
	
	/**
	 * Handles the home action by closing the activity; other items go to the superclass.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.addPreferencesFromResource(R.xml.dream_prefs);
		
        View v = getLayoutInflater().inflate(R.layout.preference_fragment_toolbar_custom, null);
        mActionBar = (Toolbar) v.findViewById(R.id.toolbar);
        // The toolbar's navigation arrow closes the screen, matching the home item handled in
        // onOptionsItemSelected.
        mActionBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(v);
        mActionBar.setTitle(getTitle());

		// Logic: when the icon is clicked, always open timepicker 
		// when checkbox is clicked, check mCustomTimeoutEnabled and act accordingly 
		IconCheckBoxPreference customTimeoutPref = (IconCheckBoxPreference) findPreference("daydream_timeout_enabled");
		customTimeoutPref.setOnIconClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, BetterPickerActivity.class);
				i.putExtra("extra_picker", BetterPickerActivity.TIMEPICKER_DAYDREAM_CUSTOM_TIMEOUT);
				startActivityForResult(i, RQ_TIMEPICKER_DAYDREAM_TIMEOUT);
			}
		});
		
		// Sets the box to the opposite of the flag stored in Preferences, so the new state follows
		// the saved value rather than the view's current check.
		customTimeoutPref.setOnCheckBoxClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean mIsEnabled = Preferences.getInstance(mContext).getIsDaydreamCustomTimeoutEnabled();
				IconCheckBoxPreference customTimeoutPref = (IconCheckBoxPreference) findPreference("daydream_timeout_enabled");
				Log.i(TAG, "customTimeoutPref: " + mIsEnabled);
				if (mIsEnabled) {
					customTimeoutPref.setChecked(false);
				} else {
					customTimeoutPref.setChecked(true);
				}
			}
		});
		
		IconCheckBoxPreference breathingPref = (IconCheckBoxPreference) findPreference("daydream_breathing_enabled");
		breathingPref.setOnIconClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, BetterPickerActivity.class);
				i.putExtra("extra_picker", BetterPickerActivity.TIMEPICKER_DAYDREAM_BREATHING_INTERVAL);
				startActivityForResult(i, RQ_TIMEPICKER_DAYDREAM_BREATHING_INTERVAL);
			}
		});
		
		// Same toggle as the timeout box, driven by the stored breathing flag.
		breathingPref.setOnCheckBoxClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean mIsEnabled = Preferences.getInstance(mContext).getIsDaydreamBreathingEnabled();
				IconCheckBoxPreference breathingPref = (IconCheckBoxPreference) findPreference("daydream_breathing_enabled");
				if (mIsEnabled) {
					breathingPref.setChecked(false);
				} else {
					breathingPref.setChecked(true);
				}
			}
		});
		
		
		// Fills both summaries from the stored periods before any picker has run.
		updateTimeoutTime();
		updateBreathingInterval();
		

	}

	/**
	 * Formats the stored timeout in seconds through SharedFunctions and the summary string
	 * resource; setSummaryOn means the text shows only while the box is checked.
	 */
	private void updateTimeoutTime() {
		int mInterval = Preferences.getInstance(mContext).getDaydreamCustomTimeoutPeriod();
		String mTimeout = SharedFunctions.getTimeStringFromSeconds(mInterval);
		Log.i(TAG, "mTimeout: " + mTimeout);
		String mCustomTimeoutPrefSummary = String.format(getString(R.string.settings_custom_timeout_on_summary), mTimeout);
		CheckBoxPreference mCustomTimeoutPref = (CheckBoxPreference) findPreference("daydream_timeout_enabled");
		mCustomTimeoutPref.setSummaryOn(mCustomTimeoutPrefSummary);
		
	}
	
	/**
	 * Same formatting as updateTimeoutTime, applied to the stored breathing interval.
	 */
	private void updateBreathingInterval() {
		int mInterval = Preferences.getInstance(mContext).getDaydreamBreathingInterval();
		String mBreathingInterval = SharedFunctions.getTimeStringFromSeconds(mInterval);
		Log.i(TAG, "mBreathingInterval: " + mBreathingInterval);
		String mBreathingPrefSummary = String.format(getString(R.string.settings_breathing_on_summary), mBreathingInterval);
		CheckBoxPreference mBreathingPref = (CheckBoxPreference) findPreference("daydream_breathing_enabled");
		mBreathingPref.setSummaryOn(mBreathingPrefSummary);
		
	}
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		Log.i(TAG, "requestCode: " + requestCode);
		switch (requestCode) {
			case RQ_TIMEPICKER_DAYDREAM_TIMEOUT:
				if (resultCode == Activity.RESULT_OK) {
					String result = data.getStringExtra("extra_hms");
					Log.i(TAG, "result: " + result);
					// Expects exactly hours:minutes:seconds; fewer fields throw
					// ArrayIndexOutOfBoundsException, and non-numeric parts throw
					// NumberFormatException.
					String[] arrResult = result.split(":");
					int hours = Integer.valueOf(arrResult[0]);
					int minutes = Integer.valueOf(arrResult[1]);
					int seconds = Integer.valueOf(arrResult[2]);
					// For "01:30:15": (1*60 + 30)*60 + 15 = 5415 seconds.
					int total = (hours * 60 + minutes) * 60 + seconds;
					Log.i(TAG, "result (in seconds): " + total);
						
					// Raises anything under 3 seconds, for example "00:00:00", to 3.
					if (total < 3) total = 3;
					Preferences.getInstance(mContext).setDaydreamCustomTimeoutPeriod(total);
					updateTimeoutTime();
					
				} 
				// A cancelled picker leaves the stored timeout and its summary unchanged.
				if (resultCode == Activity.RESULT_CANCELED) {
					Log.i(TAG, "TIMEPICKER_TIMEOUT RESULT_CANCELED");
				}
				break;
				
			case RQ_TIMEPICKER_DAYDREAM_BREATHING_INTERVAL:
				if (resultCode == Activity.RESULT_OK) {
					String result = data.getStringExtra("extra_hms");
					Log.i(TAG, "result: " + result);
					String[] arrResult = result.split(":");
					int hours = Integer.valueOf(arrResult[0]);
					int minutes = Integer.valueOf(arrResult[1]);
					int seconds = Integer.valueOf(arrResult[2]);
					int total = (hours * 60 + minutes) * 60 + seconds;
					Log.i(TAG, "result (in seconds): " + total);
						
					// Same 3-second floor as the timeout; a total of exactly 3 is just reassigned
					// to 3.
					if (total <= 3) total = 3;
					Preferences.getInstance(mContext).setDaydreamBreathingInterval(total);
					updateBreathingInterval();
				}
				if (resultCode == Activity.RESULT_CANCELED) {
					Log.i(TAG, "TIMEPICKER_DAYDREAM_BREATHING_INTERVAL RESULT_CANCELED");
				}
				break;
				
		}
	}			
	
	
	
}
