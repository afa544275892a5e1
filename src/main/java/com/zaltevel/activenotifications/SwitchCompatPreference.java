/*
 * Lets a preference screen show an AppCompat switch while CheckBoxPreference keeps handling the
 * checked state, clicks and storage; only the widget layout is swapped in the constructor.
 */
package com.zaltevel.activenotifications;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

/**
 * A two-state preference shown with an AppCompat switch instead of a checkbox. The switch carries
 * the id android:id/checkbox, so CheckBoxPreference binds its checked state.
 */
public class SwitchCompatPreference extends CheckBoxPreference {

	public SwitchCompatPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWidgetLayoutResource(R.layout.settings_part_switch_compat);
	}
}
