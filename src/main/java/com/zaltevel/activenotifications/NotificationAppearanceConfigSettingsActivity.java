/*
 * Shows one of five preference screens (clock, misc, lockscreen, auto-on or privacy), chosen by a
 * string extra on the launching intent, under a custom toolbar whose back arrow closes the
 * activity. Each branch loads its XML, sets the toolbar title and attaches listeners that mirror
 * some changes into the app's Preferences singleton or launch helpers. Pattern creation and the
 * accelerometer timeout picker are started for a result, and onActivityResult tells them apart by
 * request code before saving or reverting values. The PIN and sensitivity editors are dialogs that
 * write to Preferences directly.
 */
package com.zaltevel.activenotifications;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;
import group.pals.android.lib.ui.lockpattern.prefs.SecurityPrefs;

public class NotificationAppearanceConfigSettingsActivity extends PreferenceActivity {
	private final String TAG = "NACSettingsActivity";
	
	/**
	 * The value of EXTRA_KEY_PREFERENCES must be one of the five constants below; a value matching
	 * none loads no preferences and leaves the toolbar untitled.
	 */
	public final static String EXTRA_KEY_PREFERENCES = "extra_key_preferences";
	public final static String EXTRA_CLOCK = "extra_clock";
	public final static String EXTRA_PRIVACY = "extra_privacy";
	public final static String EXTRA_LOCKSCREEN = "extra_lockscreen";
	public final static String EXTRA_AUTOON = "extra_autoon";
	public final static String EXTRA_MISC = "extra_misc";
	
	/**
	 * Must differ from REQ_CREATE_PATTERN (1) because both results arrive in the same
	 * onActivityResult switch.
	 */
	private final static int RQ_TIMEPICKER_ACCELEROMETER_TIMEOUT = 2;
	
	/**
	 * Anonymous listeners below use mContext because inside them `this` is the listener, not the
	 * activity.
	 */
	private Context mContext = this;
	
    private Toolbar mActionBar;
    
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // app icon in action bar clicked; go home
	            finish();
	            return true;
            default:
                return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Load the toolbar custom layout
		View v = getLayoutInflater().inflate(R.layout.preference_fragment_toolbar_custom, null);
		// The toolbar is looked up in the inflated layout before it becomes the content view, so
		// every branch below can set its title on mActionBar.
		mActionBar = (Toolbar) v.findViewById(R.id.toolbar);
		mActionBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
		setContentView(v);
		
		// Load preferences from xml file
		String whichPreferences = getIntent().getStringExtra(EXTRA_KEY_PREFERENCES);
		// Branches are tested in order with equals, so the extra must match a constant exactly,
		// case included.
		if (whichPreferences.equals(EXTRA_CLOCK)) {
			addPreferencesFromResource(R.xml.clock_prefs);
			mActionBar.setTitle(R.string.settings_cat_header_clock);
			Preference mChangeClockLocation = findPreference("clock_location");
			mChangeClockLocation.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
			    	// REORDER_TO_FRONT brings an existing NotificationAppearanceConfigActivity
			    	// forward instead of stacking a new one; finishing here keeps the settings
			    	// screen from remaining behind it.
			    	Intent i = new Intent(mContext, NotificationAppearanceConfigActivity.class);
			    	i.setAction("action_change_clock_location");
			    	i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			    	startActivity(i);
			    	finish();
					return true;
				}
			});
		} else if (whichPreferences.equals(EXTRA_MISC)) {
			addPreferencesFromResource(R.xml.misc_prefs);
			mActionBar.setTitle(R.string.settings_cat_misc_appearance);
			
			// Set Notification Icon size
			ListPreference mNotificationIconSizePref = (ListPreference) findPreference("icon_size_selector");
			// Returning true lets the list save its own value as well, so the icon size ends up
			// stored both by the preference and by Preferences.
			mNotificationIconSizePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					Log.i(TAG, newValue.toString());
					// Entry values must be numeric strings: "1.5" becomes 1.5f, while a
					// non-numeric value makes Float.valueOf throw NumberFormatException.
					float iconSize = Float.valueOf(newValue.toString());
					Preferences.getInstance(mContext).setNotificationIconSize(iconSize);
					return true;
				}
			});
			
			// Remove "Use immersive mode" if API < 19
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				Preference mUseImmersiveMode = findPreference("immersive_mode");
				PreferenceScreen mScreen = (PreferenceScreen) findPreference("screen_misc_features");
				// The lookup guards the removal so it only runs when the key actually sits inside
				// this screen.
				if (mScreen.findPreference("immersive_mode") != null) {
					mScreen.removePreference(mUseImmersiveMode);
				}
			}
		} else if (whichPreferences.equals(EXTRA_LOCKSCREEN)) {
			addPreferencesFromResource(R.xml.lockscreen_prefs);
			mActionBar.setTitle(R.string.settings_cat_header_lockscreen);
			
			// Lockscreen security options
			ListPreference mLockscreenSecurity = (ListPreference) findPreference("lockscreen_security");
			mLockscreenSecurity.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					CharSequence value = (CharSequence) newValue;
					if (value.equals("none")) {
						// Nothing to set up
					} else if (value.equals("pattern")) {
						setLockscreenPattern();
					} else if (value.equals("pin")) {
						setLockscreenPIN();
					}
					// Returning true saves the new list value before the pattern or PIN setup
					// finishes. A cancelled pattern is reverted in onActivityResult, a cancelled
					// PIN dialog in its cancel button.
					return true;
				}
			});
			
			// Request WRITE_SETTINGS permission on API 23+ when lock sound is enabled
			CheckBoxPreference mLockscreenSound = (CheckBoxPreference) findPreference("lock_sound");
			mLockscreenSound.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean value = (Boolean) newValue;
					if (value) {
						// Settings.System.canWrite exists only from API 23, so older devices skip
						// the check and the checkbox is simply saved.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						    if (Settings.System.canWrite(mContext)) {
						    	Log.i(TAG, "WRITE_SETTINGS already granted");
						    } else {
						    	Log.i(TAG, "Requesting WRITE_SETTINGS permission");
						        // Opens the system page for this package's write-settings grant;
						        // the checkbox stays checked whether or not the user grants it,
						        // since true is returned right away.
						        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						        intent.setData(Uri.parse("package:" + getPackageName()));
						        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						        startActivity(intent);
						    }
						}
					}
					return true;
				}
			});

			// Hide "Show album art" with API < 21 (Lollipop)
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				Preference mShowAlbumArt = findPreference("show_album_art");
				PreferenceScreen mScreen = (PreferenceScreen) findPreference("screen_lockscreen_features");
				// Same guarded removal as immersive mode, here for album art below API 21.
				if (mScreen.findPreference("show_album_art") != null) {
					mScreen.removePreference(mShowAlbumArt);
				}
			}
		} else if (whichPreferences.equals(EXTRA_AUTOON)) {
			addPreferencesFromResource(R.xml.autoon_prefs);
			mActionBar.setTitle(R.string.settings_cat_header_autoon);
			
		        CheckBoxPreference mUseProximitySensor = (CheckBoxPreference) findPreference("proximity_enabled");
		        mUseProximitySensor.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
			        @Override
				    public boolean onPreferenceChange(Preference preference, Object newValue) {
					    boolean value = (Boolean) newValue;
					    // Both branches pass the same boolean the checkbox is about to save,
					    // keeping Preferences in step with the preference value.
					    if (value) {
							Preferences.getInstance(mContext).setAutowakeUseProximity(true);
					    } else {
							Preferences.getInstance(mContext).setAutowakeUseProximity(false);
					    }
					    return true;
				    }
		        });
		        
		        CheckBoxPreference mUseAccelerometerSensor = (CheckBoxPreference) findPreference("accelerometer_enabled");
		        mUseAccelerometerSensor.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
			        @Override
				    public boolean onPreferenceChange(Preference preference, Object newValue) {
					    boolean value = (Boolean) newValue;
					    // Mirrors the accelerometer checkbox the same way as the proximity one
					    // above.
					    if (value) {
							Preferences.getInstance(mContext).setAutowakeUseAccelerometer(true);
					    } else {
							Preferences.getInstance(mContext).setAutowakeUseAccelerometer(false);
					    }
					    return true;
				    }
		        });
		        
				Preference accelerometerSensitivityPref = findPreference("accelerometer_sensitivity");
				accelerometerSensitivityPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Sensitivity is edited in a slider dialog rather than a stored preference
						// widget; see showAccelerometerSensitivitySliderDialog.
						showAccelerometerSensitivitySliderDialog();
						return true;
					}
				});
				
				Preference accelerometerTimeoutPref = findPreference("accelerometer_timeout");
				accelerometerTimeoutPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
				    	Intent i = new Intent(mContext, BetterPickerActivity.class);
				    	i.putExtra("extra_picker", BetterPickerActivity.TIMEPICKER_ACCELEROMETER_TIMEOUT);
				    	// The chosen duration comes back as an "H:M:S" string handled in
				    	// onActivityResult under RQ_TIMEPICKER_ACCELEROMETER_TIMEOUT.
				    	startActivityForResult(i, RQ_TIMEPICKER_ACCELEROMETER_TIMEOUT);
						return true;
					}
				});
		} else if (whichPreferences.equals(EXTRA_PRIVACY)) {
			addPreferencesFromResource(R.xml.privacy_prefs);
			mActionBar.setTitle(R.string.settings_cat_header_privacy);
		}
	}
	
	/**
	 * Kept as a field so the seek bar listener can update the label; it is reassigned each time
	 * the dialog opens.
	 */
	TextView mSensitivityLabel;
	
	private void showAccelerometerSensitivitySliderDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.brightness_seekbar_dialog, (ViewGroup)findViewById(R.id.llSeekBarDialog));
        // Both buttons have null listeners and only dismiss; the value is saved when the user
        // lifts off the bar, so Cancel does not undo a change.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
        	.setView(layout)
        	.setPositiveButton(R.string.ok, null)
        	.setNegativeButton(R.string.cancel, null)
        	.setTitle(getString(R.string.settings_autoon_accelerometer_sensitivity_diag_title));
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

    	// Get accelerometer sensitivity
        float currentValue = Preferences.getInstance(mContext).getAutowakeAccelerometerSensitivity();
    	Log.i(TAG, "currentValue: " + currentValue);
		mSensitivityLabel = (TextView) layout.findViewById(R.id.txtCurrentValue);
    	// Shows the stored value unrounded (for example 2.57), while later updates from the bar
    	// show tenths.
    	mSensitivityLabel.setText(""+currentValue);
    
        final SeekBar sb = (SeekBar) layout.findViewById(R.id.sbBrightness);
        // The bar works in tenths: a stored 2.5 becomes progress 25, and 2.57 truncates to 25. The
        // listener is attached after this call, so this initial set does not trigger it.
        sb.setProgress((int)(currentValue*10));
        sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            	int currProgress = seekBar.getProgress();
            	// Converts back from tenths, so progress 25 is saved as 2.5.
            	float accelerometerSensitivity = (float)currProgress/10;
            	Log.i(TAG, "saved: " + accelerometerSensitivity);
        		Preferences.getInstance(mContext).setAutowakeAccelerometerSensitivity(accelerometerSensitivity);
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
    			if (mSensitivityLabel != null) {
    				// Runs on every move while dragging, updating only the label; saving waits for
    				// onStopTrackingTouch.
    				float flProgress = (float)progress/10;
    				mSensitivityLabel.setText(""+flProgress);
    			}
            }
        });
	}
	
	private final static int REQ_CREATE_PATTERN = 1;
	
	private void setLockscreenPattern() {
		// Turns on the lock pattern library's auto-save setting before the creation screen is
		// launched; the pattern is still copied into Preferences from the result below.
		SecurityPrefs.setAutoSavePattern(mContext, true);
		// Explicit intent to the library's LockPatternActivity with the create-pattern action; its
		// result arrives under REQ_CREATE_PATTERN.
		Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, mContext, LockPatternActivity.class);		
		startActivityForResult(intent, REQ_CREATE_PATTERN);
	}
	
	private void setLockscreenPIN() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.lockscreen_security_pin));
		final EditText input = new EditText(this);
		// Prefills the current PIN so confirming without edits keeps it; the input type and
		// transformation restrict entry to digits and mask them.
		input.setText(Preferences.getInstance(mContext).getLockscreenPIN());
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        final TransformationMethod ttPassword = PasswordTransformationMethod.getInstance();
		input.setTransformationMethod(ttPassword);
		alert.setView(input);
		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			// The text is stored as typed, so confirming an empty field saves an empty PIN.
			String value = input.getText().toString();
			Preferences.getInstance(mContext).setLockscreenPIN(value);
		}
		});
		alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			// Canceled. Reverts only when no PIN was stored before, as a cancelled pattern does.
			if (Preferences.getInstance(mContext).getLockscreenPIN().equals("")) {
				// No PIN was saved, set back to previous "no security", in the list too
				((ListPreference) findPreference("lockscreen_security")).setValue("none");
			}
		}
		});
		alert.show();
	}
	
	// Handle results of the pattern creation and the time picker
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Dispatches on the request code used to start each helper activity; other codes fall
		// through untouched.
		switch (requestCode) {
			case REQ_CREATE_PATTERN: {
				if (resultCode == RESULT_OK) {
					Log.i(TAG, "RESULT_OK");
					// The library returns the pattern as a char array under EXTRA_PATTERN; it is
					// stored as the equivalent String.
					char[] pattern = data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
					String mPattern = String.valueOf(pattern);
					Preferences.getInstance(mContext).setLockscreenPattern(mPattern);
				} else {
					Log.i(TAG, "RESULT_CANCELED");
					// Reverts only when no pattern was stored before; if one exists, cancelling
					// keeps "pattern" selected and the old pattern stays in effect. Both the
					// Preferences value and the list widget are reset so they agree.
					if (Preferences.getInstance(mContext).getLockscreenPattern().equals("")) {
						// No pattern was saved, set back to previous "no security", in the list too
						Preferences.getInstance(mContext).setLockscreenSecurity("none");
						((ListPreference) findPreference("lockscreen_security")).setValue("none");
						Log.i(TAG, "Reverting to 'none'");
					}
				}
				break;
			}
			case RQ_TIMEPICKER_ACCELEROMETER_TIMEOUT:
				if (resultCode == RESULT_OK) {
					String result = data.getStringExtra("extra_hms");
					Log.i(TAG, "result: " + result);
					
					// Expects three colon-separated integer fields; for example "1:02:30" gives
					// hours 1, minutes 2, seconds 30.
					String[] arrResult = result.split(":");
					int hours = Integer.valueOf(arrResult[0]);
					int minutes = Integer.valueOf(arrResult[1]);
					int seconds = Integer.valueOf(arrResult[2]);
					
					// Converts to seconds: (1*60+2)*60+30 = 3750 for the example above.
					int total = (hours*60+minutes)*60+seconds;
					Log.i(TAG, "result (in seconds): " + total);
					
					Preferences.getInstance(mContext).setAutowakeAccelerometerTimeout(total);
				}
				// A cancelled picker only logs, leaving the stored timeout unchanged.
				if (resultCode == RESULT_CANCELED) {
					Log.i(TAG, "TIMEPICKER_ACCELEROMETER_TIMEOUT RESULT_CANCELED");
				}
				break;
		}
	}
}
