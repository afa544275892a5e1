/*
 * Shows one checkbox for the widgets flag, loads its state from the Preferences singleton and
 * writes every change straight back, so there is no save step.
 */
package com.zaltevel.activenotifications.widgets.configuration;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zaltevel.activenotifications.Preferences;
import com.zaltevel.activenotifications.R;

/**
 * Widget settings, opened from the widgets preference's icon: one checkbox bound to
 * Preferences' widgets flag.
 */
public class ConfigurationActivity extends Activity {
	private static final String TAG = "ConfigurationActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_part_widgets_configuration);

		CheckBox widgetsEnabled = (CheckBox) findViewById(R.id.settings_part_widgets_enabled);
		// Set before the listener is attached, so loading the stored value neither writes it back
		// nor logs it.
		widgetsEnabled.setChecked(Preferences.getInstance(this).getIsWidgetsEnabled());
		widgetsEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.i(TAG, "widgets enabled: " + isChecked);
				Preferences.getInstance(ConfigurationActivity.this).setIsWidgetsEnabled(isChecked);
			}
		});
	}// end: onCreate
}
