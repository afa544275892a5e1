/*
 * Builds the app's main settings screen from the main_prefs XML and connects each entry to
 * handlers that change values in the Preferences singleton and keep the checkbox or switch in
 * step. Dialogs, time pickers, the on/off service, purchase, device admin and permission requests
 * are all handed to the hosting activity, which is cast to SettingsActivity throughout, so any
 * other host makes those casts throw ClassCastException. onCreate wires the listeners, then fills
 * the summaries from stored values, unlocks premium entries when the premium flag is set, and asks
 * the activity to check notification access. onCreateView runs afterwards, inflating a custom
 * layout so a floating action menu can be attached to the preference list. The public update, hide
 * and show methods let the activity refresh this screen after pickers return or state changes.
 */
package com.zaltevel.activenotifications;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import com.github.machinarius.preferencefragment.PreferenceFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zaltevel.activenotifications.util.SharedFunctions;
import com.zaltevel.activenotifications.widgets.configuration.ConfigurationActivity;

import it.sephiroth.android.library.floatingmenu.FloatingActionItem;
import it.sephiroth.android.library.floatingmenu.FloatingActionMenu;

public class SettingsFragment extends PreferenceFragment {

	private static final String TAG = "SettingsFragment";

	/**
	 * Built once in setupFloatingActionButton and null until then, which is why showFloatingMenu
	 * and hideFloatingMenu check it first.
	 */
	private FloatingActionMenu mFloatingMenu;
	/**
	 * The list view inside the custom layout, used as the floating menu's scroll delegate; it must
	 * be assigned before setupFloatingActionButton runs.
	 */
	private ListView mListView;

	/**
	 * Reassigned each time the brightness dialog is built, so the seek bar callback always updates
	 * the label of the most recent dialog.
	 */
	TextView mBrightnessLabel;

	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";

	/**
	 * Returns a new instance of this fragment for the given section number.
	 */
	public static SettingsFragment newInstance(int sectionNumber) {
		// The section number goes into the arguments bundle rather than a field, so the framework
		// hands it back when it recreates the fragment.
		SettingsFragment fragment = new SettingsFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view returned by the superclass is ignored and replaced by the custom layout, which
		// therefore has to provide a view with id android.R.id.list for the cast below.
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.preference_fragment_custom, container, false);

		// In order to have the FAB on the preference fragment use a custom one.
		mListView = (ListView) v.findViewById(android.R.id.list);
		// setupFloatingActionButton only builds the menu when mFloatingMenu is null, so a second
		// onCreateView on the same instance keeps the existing menu.
		setupFloatingActionButton();

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every findPreference call below depends on this line having run first, and every key
		// must exist in main_prefs or the following calls on the result fail with a
		// NullPointerException.
		addPreferencesFromResource(R.xml.main_prefs);

		Preference allowAccessPref = findPreference("allow_access");
		// add a OnPreferenceClickListener with code
		allowAccessPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			// API 18 and later get the notification access dialog, older releases get the
			// accessibility dialog.
			public boolean onPreferenceClick(Preference preference) {
				// Use the correct dialog (notification access vs
				// accessibility).
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
					((SettingsActivity) getActivity()).showAllowNotificationAccessDialog();
				} else {
					((SettingsActivity) getActivity()).showAllowAccessibilityAccessDialog();
				}
				// Returning false leaves the click unhandled, so the preference's default click
				// behaviour still runs after the dialog is requested.
				return false;
			}
		});

		SwitchCompatPreference enabledPref = (SwitchCompatPreference) findPreference("enabled");
		// The switch is only forced on here. When the stored flag is false, the switch keeps
		// whatever state it already had.
		if (Preferences.getInstance(getActivity()).getIsEnabled()) {
			enabledPref.setChecked(true);
		}

		enabledPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Turning the app off also turns lockscreen mode off, both in Preferences and on
				// its checkbox, so lockscreen mode is never left on while the app is disabled.
				boolean value = (Boolean) newValue;
				if (value) {
					Preferences.getInstance(getActivity()).setIsEnabled(true);
				} else {
					Preferences.getInstance(getActivity()).setIsEnabled(false);
					Preferences.getInstance(getActivity()).setLockscreenModeEnabled(false);
					IconCheckBoxPreference mLockscreenMode = (IconCheckBoxPreference) findPreference("lockscreen_mode");
					mLockscreenMode.setChecked(false);

				}

				// Returning true accepts the change, so the switch takes on the new value.
				return true;
			}
		});

		String versionName = SharedFunctions.getVersionName(getActivity());
		// The about summary string holds one format placeholder, and the version name fills it.
		String mAboutSummary = String.format(getString(R.string.settings_about_summary), versionName);

		Preference aboutPref = findPreference("misc_about");
		aboutPref.setSummary(mAboutSummary);

		aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference mPreference) {
				// The dialog body is the main text, a blank line, then the translation attribution
				// immediately followed by the list of languages.
				String aboutBody = getString(R.string.settings_about_dialog_body)
						+ "\n\n"
						+ getString(R.string.settings_about_dialog_body_attribution_translations)
						+ getString(R.string.settings_about_dialog_body_attribution_translations_languages);
				SharedFunctions.showDialog(getActivity(),
						getString(R.string.settings_about_dialog_title), aboutBody,
						getString(R.string.ok));
				return true;
			}
		});

		// Custom timeout preference
		// Allows for a Button to be set on the Preference
		IconCheckBoxPreference customTimeoutPref = (IconCheckBoxPreference) findPreference("timeout_enabled");
		// An IconCheckBoxPreference has two click targets. The icon opens a time picker, and the
		// request code tells SettingsActivity which picker result has come back.
		customTimeoutPref.setOnIconClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SettingsActivity) getActivity()).showTimePicker(BetterPickerActivity.TIMEPICKER_CUSTOM_TIMEOUT, SettingsActivity.RQ_TIMEPICKER_TIMEOUT);
			}
		});

		customTimeoutPref.setOnCheckBoxClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stored flag is read, not the checkbox, and the checkbox is set to the
				// opposite value. This handler writes nothing to Preferences itself. The warning
				// is shown only when the option is being turned on.
				boolean mIsEnabled = Preferences.getInstance(getActivity())
						.getIsCustomTimeoutEnabled();
				Log.i(TAG, "customTimeoutPref: " + mIsEnabled);

				if (mIsEnabled) {
					IconCheckBoxPreference customTimeoutPref = (IconCheckBoxPreference) findPreference("timeout_enabled");
					customTimeoutPref.setChecked(false);
				} else {
					IconCheckBoxPreference customTimeoutPref = (IconCheckBoxPreference) findPreference("timeout_enabled");
					customTimeoutPref.setChecked(true);

					((SettingsActivity) getActivity()).showCustomTimeoutWarningMessage();
				}

			}
		});

		// The whole purchase flow is handed to SettingsActivity.
		Preference unlockPremiumPref = findPreference("unlock_premium");
		unlockPremiumPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference mPreference) {
				((SettingsActivity) getActivity()).initiateBuyPremium();
				return true;
			}
		});

		IconCheckBoxPreference sleepPref = (IconCheckBoxPreference) findPreference("sleep");
		// The icon only starts the picker for the start of the sleep period, using the sleep-from
		// request code.
		sleepPref.setOnIconClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SettingsActivity) getActivity()).showTimePicker(BetterPickerActivity.TIMEPICKER_SLEEP_FROM, SettingsActivity.RQ_TIMEPICKER_SLEEP_FROM);
			}
		});

		sleepPref.setOnCheckBoxClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flip as the custom timeout. If the stored flag is true the checkbox is
				// unchecked, otherwise it is checked, and Preferences is not written here.
				boolean mIsEnabled = Preferences.getInstance(getActivity()).getIsSleepModeEnabled();

				if (mIsEnabled) {
					IconCheckBoxPreference sleepPref = (IconCheckBoxPreference) findPreference("sleep");
					sleepPref.setChecked(false);
				} else {
					IconCheckBoxPreference sleepPref = (IconCheckBoxPreference) findPreference("sleep");
					sleepPref.setChecked(true);
				}
			}
		});
		
		// Add interval period picker to user action button
		IconCheckBoxPreference breathingPref = (IconCheckBoxPreference) findPreference("breathing_enabled");
		// Opens the picker for the breathing interval. Once a value is chosen,
		// updateBreathingInterval rebuilds the summary from the stored seconds.
		breathingPref.setOnIconClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SettingsActivity) getActivity()).showTimePicker(BetterPickerActivity.TIMEPICKER_BREATHING_INTERVAL, SettingsActivity.RQ_TIMEPICKER_BREATHING_INTERVAL);
			}
		});

		breathingPref.setOnCheckBoxClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Follows the same read-stored-flag-then-flip pattern as sleep and timeout.
				boolean mIsEnabled = Preferences.getInstance(getActivity()).getIsBreathingEnabled();

				if (mIsEnabled) {
					IconCheckBoxPreference breathingPref = (IconCheckBoxPreference) findPreference("breathing_enabled");
					breathingPref.setChecked(false);
				} else {
					IconCheckBoxPreference breathingPref = (IconCheckBoxPreference) findPreference("breathing_enabled");
					breathingPref.setChecked(true);
				}
			}
		});
		
		IconCheckBoxPreference mHideAdditionalDetailsPref = (IconCheckBoxPreference) findPreference("privacy");
		// The icon opens the appearance settings activity, and the extra value selects the privacy
		// section. The lockscreen and auto-on icons do the same with their own extra values.
		mHideAdditionalDetailsPref.setOnIconClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Call the notification appearence and settings page, but also
				// send the extra
				Intent mConfigPreferencesIntent = new Intent(getActivity(),
						NotificationAppearanceConfigSettingsActivity.class);
				mConfigPreferencesIntent.putExtra("extra_key_preferences", "extra_privacy");
				startActivity(mConfigPreferencesIntent);
			}
		});

		mHideAdditionalDetailsPref.setOnCheckBoxClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Unlike the timeout, sleep, breathing, brightness and widgets handlers, this one
				// writes the new privacy flag to Preferences and sets the checkbox to the same
				// value.
				boolean mIsEnabled = Preferences.getInstance(getActivity())
						.getIsPrivacyModeEnabled();

				IconCheckBoxPreference mHideAdditionalDetailsPref = (IconCheckBoxPreference) findPreference("privacy");

				if (mIsEnabled) {
					Preferences.getInstance(getActivity()).setIsPrivacyModeEnabled(false);
					mHideAdditionalDetailsPref.setChecked(false);
				} else {
					Preferences.getInstance(getActivity()).setIsPrivacyModeEnabled(true);
					mHideAdditionalDetailsPref.setChecked(true);
				}

			}
		});

		IconCheckBoxPreference mLockscreenMode = (IconCheckBoxPreference) findPreference("lockscreen_mode");
		mLockscreenMode.setOnIconClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Call the notification appearence and settings page, but also
				// send the extra
				Intent mConfigPreferencesIntent = new Intent(getActivity(),
						NotificationAppearanceConfigSettingsActivity.class);
				mConfigPreferencesIntent.putExtra("extra_key_preferences", "extra_lockscreen");
				startActivity(mConfigPreferencesIntent);
			}
		});

		mLockscreenMode.setOnCheckBoxClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The stored flag decides the direction. The flag is written before
				// SettingsActivity is asked to stop or start the on/off service, and the checkbox
				// is updated after that.
				boolean mIsEnabled = Preferences.getInstance(getActivity())
						.getIsLockscreenModeEnabled();

				// Get a handle on the preference
				IconCheckBoxPreference mLockscreenMode = (IconCheckBoxPreference) findPreference("lockscreen_mode");

				if (mIsEnabled) {
					Preferences.getInstance(getActivity()).setLockscreenModeEnabled(false);
					((SettingsActivity) getActivity()).stopOnOffService();

					mLockscreenMode.setChecked(false);
				} else {
					Preferences.getInstance(getActivity()).setLockscreenModeEnabled(true);
					((SettingsActivity) getActivity()).startOnOffService();

					mLockscreenMode.setChecked(true);

					// Check phone permission and if not enabled, request it.
					((SettingsActivity) getActivity()).checkPhonePermission();
				}

			}
		});

		IconCheckBoxPreference mAutoOnMode = (IconCheckBoxPreference) findPreference("autoon");

		mAutoOnMode.setOnIconClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Call the notification appearence and settings page, but also
				// send the extra
				Intent mConfigPreferencesIntent = new Intent(getActivity(),
						NotificationAppearanceConfigSettingsActivity.class);
				mConfigPreferencesIntent.putExtra("extra_key_preferences", "extra_autoon");
				startActivity(mConfigPreferencesIntent);
			}
		});

		mAutoOnMode.setOnCheckBoxClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Mirrors lockscreen mode: it writes the flag, starts or stops the same on/off
				// service, then sets the checkbox. No permission check is made here.
				boolean mIsEnabled = Preferences.getInstance(getActivity()).getIsAutoOnEnabled();

				// Get a handle on the preference
				IconCheckBoxPreference mAutoOnMode = (IconCheckBoxPreference) findPreference("autoon");

				if (mIsEnabled) {
					Preferences.getInstance(getActivity()).setIsAutoOnEnabled(false);
					((SettingsActivity) getActivity()).stopOnOffService();

					mAutoOnMode.setChecked(false);
				} else {
					Preferences.getInstance(getActivity()).setIsAutoOnEnabled(true);
					((SettingsActivity) getActivity()).startOnOffService();

					mAutoOnMode.setChecked(true);
				}

			}
		});

		CheckBoxPreference relockOnDismissPref = (CheckBoxPreference) findPreference("relock");
		relockOnDismissPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference mPreference, Object mValue) {
				// Relock on dismiss is stored as true before device admin is requested, so the
				// flag stays set even if admin rights are never granted.
				boolean value = (Boolean) mValue;

				if (value) {
					Preferences.getInstance(getActivity()).setRelockOnDismiss(true);

					// ask for administrator rights
					boolean deviceAdminActive = ((SettingsActivity) getActivity())
							.isDeviceAdminActive();
					if (!deviceAdminActive) {
						((SettingsActivity) getActivity()).requestDeviceAdmin();
					}

				} else {
					Preferences.getInstance(getActivity()).setRelockOnDismiss(false);
				}

				return true;
			}
		});

		IconCheckBoxPreference brightnessPref = (IconCheckBoxPreference) findPreference("brightness_enabled");
		brightnessPref.setOnIconClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon opens the slider dialog. The checkbox below only flips checked state
				// from the stored flag.
				showBrightnessSliderDialog();

			}
		});

		brightnessPref.setOnCheckBoxClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean mIsEnabled = Preferences.getInstance(getActivity())
						.getIsCustomBrightnessEnabled();

				if (mIsEnabled) {
					IconCheckBoxPreference brightnessPref = (IconCheckBoxPreference) findPreference("brightness_enabled");
					brightnessPref.setChecked(false);
				} else {
					IconCheckBoxPreference brightnessPref = (IconCheckBoxPreference) findPreference("brightness_enabled");
					brightnessPref.setChecked(true);
				}
			}
		});

		Preference editSwipeActionsPref = findPreference("edit_actions");
		editSwipeActionsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference mPreference) {
				// The edit-actions and appearance entries open the same activity. Only this one
				// passes the START_SECTION extra, set to swipe_actions.
				Intent i = new Intent(getActivity(), NotificationAppearanceConfigActivity.class);
				i.putExtra("com.zaltevel.activenotifications.extra.START_SECTION", "swipe_actions");
				startActivity(i);
				return true;
			}
		});

		Preference appearanceConfigPref = findPreference("appearance_options");
		appearanceConfigPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference mPreference) {
				Intent i = new Intent(getActivity(), NotificationAppearanceConfigActivity.class);
				startActivity(i);
				return true;
			}
		});

		IconCheckBoxPreference widgetsPref = (IconCheckBoxPreference) findPreference("widgets");
		widgetsPref.setOnIconClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon opens the widget configuration activity. The checkbox handler below
				// flips checked state from the stored flag, as sleep does.
				Intent i = new Intent(getActivity(), ConfigurationActivity.class);
				startActivity(i);
			}
		});

		widgetsPref.setOnCheckBoxClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean mIsEnabled = Preferences.getInstance(getActivity()).getIsWidgetsEnabled();

				if (mIsEnabled) {
					IconCheckBoxPreference widgetsPref = (IconCheckBoxPreference) findPreference("widgets");
					widgetsPref.setChecked(false);
				} else {
					IconCheckBoxPreference widgetsPref = (IconCheckBoxPreference) findPreference("widgets");
					widgetsPref.setChecked(true);
				}
			}
		});

		CheckBoxPreference mBlockHomeButton = (CheckBoxPreference) findPreference("block_home");
		mBlockHomeButton.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference mPreference, Object mValue) {
				// Enabling stores the flag and shows the home selection dialog. Disabling stores
				// false, shows a toast, then opens the home chooser with false.
				boolean value = (Boolean) mValue;

				if (value) {
					Preferences.getInstance(getActivity()).setBlockHomeButton(true);
					((SettingsActivity) getActivity()).showTrueHomeSelectionDialog();
				} else {
					Preferences.getInstance(getActivity()).setBlockHomeButton(false);

					Toast.makeText(getActivity(),
							getString(R.string.settings_blockhome_toast_choosetruehome),
							Toast.LENGTH_LONG).show();

					// Present the dialog to choose the next home screen
					((SettingsActivity) getActivity()).showDNHomeChooser(false);
				}

				return true;
			}
		});

		// Below API 17 the widgets entry is taken out of the premium category, after its listeners
		// were attached above. From then on findPreference("widgets") returns null, which
		// enablePremiumFeatures checks for.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Widgets are not offered below API level 17
			Preference mConfigureWidgets = findPreference("widgets");

			PreferenceCategory mCategory = (PreferenceCategory) findPreference("cat_premium_features");
			if (mCategory.findPreference("widgets") != null) {
				mCategory.removePreference(mConfigureWidgets);
			}
		}

		// Summaries and the premium state are applied only after every listener is set and the
		// widgets entry may have been removed.
		updateSleepTime();
		updateTimeoutTime();
		updateBreathingInterval();
		updateBrightnessSummary();
		enablePremiumFeatures();

		// Show the notification access card in Settings if not enabled
		((SettingsActivity) getActivity()).checkNotificationAccess();

	}

	/**
	 * Can be called more than once. After the first removal the presence check skips
	 * removePreference.
	 */
	public void hideNotificationAccessCard() {
		PreferenceScreen screen = getPreferenceScreen();

		Preference allowAccessPref = findPreference("allow_access");

		if (screen.findPreference("allow_access") != null) {
			screen.removePreference(allowAccessPref);
		}
	}

	/**
	 * Acts only when the premium flag is set: it removes the unlock entry and enables the premium
	 * options. Without premium the entries keep the enabled state from the XML.
	 */
	public void enablePremiumFeatures() {
		if (Preferences.getInstance(getActivity()).getIsPremium()) {
			Preference mUnlockPremium = findPreference("unlock_premium");
			PreferenceCategory mCategory = (PreferenceCategory) findPreference("cat_premium_features");
			if (mCategory.findPreference("unlock_premium") != null) {
				mCategory.removePreference(mUnlockPremium);
			}

			IconCheckBoxPreference mPrivacy = (IconCheckBoxPreference) findPreference("privacy");
			mPrivacy.setEnabled(true);

			CheckBoxPreference mSleep = ((CheckBoxPreference) findPreference("sleep"));
			mSleep.setEnabled(true);

			IconCheckBoxPreference mBreathing = (IconCheckBoxPreference) findPreference("breathing_enabled");
			mBreathing.setEnabled(true);

			IconCheckBoxPreference mLockscreenMode = (IconCheckBoxPreference) findPreference("lockscreen_mode");
			mLockscreenMode.setEnabled(true);

			IconCheckBoxPreference mAutoOnMode = (IconCheckBoxPreference) findPreference("autoon");
			mAutoOnMode.setEnabled(true);

			IconCheckBoxPreference brightnessPref = (IconCheckBoxPreference) findPreference("brightness_enabled");
			brightnessPref.setEnabled(true);

			Preference editSwipeActionsPref = findPreference("edit_actions");
			editSwipeActionsPref.setEnabled(true);

			// Just in case, we're not sure it's there.
			if (findPreference("widgets") != null) {
				Preference widgetsPref = findPreference("widgets");
				widgetsPref.setEnabled(true);
			}

			if (findPreference("block_home") != null) {
				Preference blockHomePref = findPreference("block_home");
				blockHomePref.setEnabled(true);
			}
		}
	}

	/**
	 * Stored times are hour:minute strings, so "22:30" splits into 22 and 30. A value without a
	 * colon throws ArrayIndexOutOfBoundsException, and a non-numeric part throws
	 * NumberFormatException.
	 */
	public void updateSleepTime() {
		String mHourMinutesFrom = Preferences.getInstance(getActivity()).getSleepModeFrom();
		String mHourMinutesTo = Preferences.getInstance(getActivity()).getSleepModeTo();

		String[] mArrHourMinutesFrom = mHourMinutesFrom.split(":");
		String[] mArrHourMinutesTo = mHourMinutesTo.split(":");

		int mFromHour = Integer.valueOf(mArrHourMinutesFrom[0]);
		int mFromMinutes = Integer.valueOf(mArrHourMinutesFrom[1]);
		int mToHour = Integer.valueOf(mArrHourMinutesTo[0]);
		int mToMinutes = Integer.valueOf(mArrHourMinutesTo[1]);

		String mFromTime = SharedFunctions.formatTime(getActivity(), mFromHour, mFromMinutes);
		String mToTime = SharedFunctions.formatTime(getActivity(), mToHour, mToMinutes);

		String mSleepPrefSummary = String.format(getString(R.string.settings_sleep_on_summary),
				mFromTime, mToTime);
		CheckBoxPreference mSleepPref = (CheckBoxPreference) findPreference("sleep");
		// setSummaryOn sets the text shown while the checkbox is checked.
		mSleepPref.setSummaryOn(mSleepPrefSummary);
	}

	public void updateTimeoutTime() {
		int mInterval = Preferences.getInstance(getActivity()).getCustomTimeoutPeriod();
		// The stored period is in seconds, and the helper converts it to the text placed into the
		// summary's format string.
		String mTimeout = SharedFunctions.getTimeStringFromSeconds(mInterval);
		Log.i(TAG, "mTimeout: " + mTimeout);
		String mCustomTimeoutPrefSummary = String.format(
				getString(R.string.settings_custom_timeout_on_summary), mTimeout);
		CheckBoxPreference mCustomTimeoutPref = (CheckBoxPreference) findPreference("timeout_enabled");
		mCustomTimeoutPref.setSummaryOn(mCustomTimeoutPrefSummary);
	}

	public void updateBreathingInterval() {
		// Works the same way as updateTimeoutTime, but reads the breathing interval and writes the
		// summary of breathing_enabled.
		int mInterval = Preferences.getInstance(getActivity()).getBreathingInterval();
		String mBreathingInterval = SharedFunctions.getTimeStringFromSeconds(mInterval);
		Log.i(TAG, "mBreathingInterval: " + mBreathingInterval);
		String mBreathingPrefSummary = String.format(
				getString(R.string.settings_breathing_on_summary), mBreathingInterval);
		CheckBoxPreference mBreathingPref = (CheckBoxPreference) findPreference("breathing_enabled");
		mBreathingPref.setSummaryOn(mBreathingPrefSummary);
	}

	private void updateBrightnessSummary() {
		// Brightness is stored as a fraction and shown as a percentage: 0.75 becomes 75. The int
		// cast truncates, so a product just under a whole number drops to the integer below.
		int currentValue = (int) (Preferences.getInstance(getActivity())
				.getCustomBrightnessValue() * 100);

		String mBrightnessPrefSummary = String.format(
				getString(R.string.settings_custom_brightness_on_summary), currentValue + "%");
		IconCheckBoxPreference mBrightnessPref = (IconCheckBoxPreference) findPreference("brightness_enabled");
		mBrightnessPref.setSummaryOn(mBrightnessPrefSummary);
	}

	/**
	 * The label and seek bar start from the stored brightness. The value is saved when the finger
	 * lifts off the seek bar, and the positive and negative buttons have no callbacks here.
	 */
	void showBrightnessSliderDialog() {
		MaterialDialog brightnessSliderDialog = new MaterialDialog.Builder(getActivity())
				.title(R.string.settings_custom_brightness_diag_title)
				.positiveText(R.string.ok)
				.negativeText(R.string.cancel)
				.customView(R.layout.brightness_seekbar_dialog, false)
				.build();

		View customView = brightnessSliderDialog.getCustomView();

		int currentValue = (int) (Preferences.getInstance(getActivity())
				.getCustomBrightnessValue() * 100);

		mBrightnessLabel = (TextView) customView.findViewById(R.id.txtCurrentValue);
		mBrightnessLabel.setText(currentValue + "%");

		SeekBar sb = (SeekBar) customView.findViewById(R.id.sbBrightness);
		sb.setProgress(currentValue);
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				int currProgress = seekBar.getProgress();
				// Progress 0 is saved as 1, which gives 0.01. The label can still show 0% until
				// the dialog closes, while the summary shows 1%.
				if (currProgress == 0) {
					// Don't allow scrubbing to a 0% brightness
					currProgress = 1;
				}
				// Progress 40 gives 0.4f, which updateBrightnessSummary then turns back into
				// "40%".
				float customBrightness = ((float) currProgress / 100);
				Preferences.getInstance(getActivity()).setCustomBrightnessValue(customBrightness);
				updateBrightnessSummary();
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (mBrightnessLabel != null) {
					mBrightnessLabel.setText(progress + "%");
				}
			}
		});

		brightnessSliderDialog.show();
	}

	private void setupFloatingActionButton() {
		// In order to have the FAB on the preference fragment use a custom one.

		FloatingActionItem item1 = new FloatingActionItem.Builder(0)
				.withBackgroundResId(R.drawable.floating_action_item_background)
				.withResId(R.drawable.ic_send)
				.withDelay(10)
				.withPadding(0)
				.build();

		// Guards against building a second menu when the view is recreated on the same fragment
		// instance.
		if (mFloatingMenu == null) {

			mFloatingMenu = new FloatingActionMenu.Builder(getActivity())
					.addItem(item1)
					// attach the menu to the preference list view
					.withScrollDelegate(new FloatingActionMenu.AbsListViewScrollDelegate(mListView))
					.withThreshold(R.dimen.float_action_threshold)
					.withGap(R.dimen.float_action_item_gap)
					.withHorizontalPadding(R.dimen.float_action_h_padding)
					.withVerticalPadding(R.dimen.float_action_v_padding)
					.withGravity(10)
					.withDirection(FloatingActionMenu.Direction.Vertical)
					.animationDuration(1200)
					.animationInterpolator(new OvershootInterpolator())
					.visible(true)
					.build();

			mFloatingMenu.setOnItemClickListener(new FloatingActionMenu.OnItemClickListener() {

				@Override
				public void onItemClick(FloatingActionMenu menu, int id) {
					try {
						Log.i(TAG, "Clicked on: " + id);
						// getActivity() returns null once the fragment is detached, so the click
						// is only passed on while an activity is attached.
						if (((SettingsActivity) getActivity()) != null) {
							((SettingsActivity) getActivity()).toggleInformationView();
						}
					} catch (Exception e) {

					}
				}
			});
		}
	}

	public void showFloatingMenu() {
		// Does nothing until onCreateView has built the menu, so the activity can call it at any
		// time.
		if (mFloatingMenu != null) {
			mFloatingMenu.show(true);
		}
	}

	public void hideFloatingMenu() {
		// Like showFloatingMenu, this is ignored while the menu has not been built.
		if (mFloatingMenu != null) {
			mFloatingMenu.hide(true);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
}
