/*
 * Holds the immersive-mode flag in a static field, read once from the module's shared preferences
 * when initZygote runs and logged through XposedBridge.
 */
package com.zaltevel.activenotifications.xposed;

import com.zaltevel.activenotifications.Preferences;

import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;

/**
 * Immersive mode part of the Xposed module: keeps the app's immersive-mode setting read in the
 * zygote.
 */
public class ModImmersiveMode {
	private static final String TAG = "ModImmersiveMode";

	/**
	 * True until initZygote runs, and true when the key is absent.
	 */
	public static boolean mUseImmersiveMode = true;

	public static void initZygote(XSharedPreferences prefs) {
		mUseImmersiveMode = prefs.getBoolean(Preferences.PREF_KEY_USE_IMMERSIVE_MODE, true);
		XposedBridge.log(TAG + ": immersive mode " + mUseImmersiveMode);
	}
}
