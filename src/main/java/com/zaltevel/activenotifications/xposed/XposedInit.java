/*
 * Xposed entry point that runs in the zygote. It records the module path, opens the companion
 * app's preferences, logs device build details and then hands the preferences to ModImmersiveMode.
 */
package com.zaltevel.activenotifications.xposed;

import android.content.res.XModuleResources;
import android.os.Build;

import com.zaltevel.activenotifications.SettingsActivity;

import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;

public class XposedInit implements IXposedHookZygoteInit {
	public static final String PACKAGE_NAME = XposedInit.class.getPackage().getName();
	/**
	 * Taken from SettingsActivity's package, so the preferences read below belong to the app that
	 * holds the settings screen.
	 */
	public static final String APP_PACKAGE_NAME = SettingsActivity.class.getPackage().getName();
	public static String MODULE_PATH = null;
	public static XModuleResources modRes = null;
	
	private static XSharedPreferences prefs;
	
	@Override
	public void initZygote(StartupParam startupParam) throws Throwable {
		MODULE_PATH = startupParam.modulePath;
		prefs = new XSharedPreferences(APP_PACKAGE_NAME);
		// The hooks run inside other processes, so the preferences file is made world readable for
		// them.
		prefs.makeWorldReadable();
		
		XposedBridge.log("initZygote");
		XposedBridge.log("Hardware: " + Build.HARDWARE);
		XposedBridge.log("Product: " + Build.PRODUCT);
		XposedBridge.log("Manufacturer: " + Build.MANUFACTURER);
		XposedBridge.log("Brand: " + Build.BRAND);
		XposedBridge.log("Model: " + Build.MODEL);
		XposedBridge.log("SDK-Level: " + Build.VERSION.SDK_INT);
		XposedBridge.log("ROM: " + Build.DISPLAY);

		// Runs last because it needs prefs, which is created above.
		ModImmersiveMode.initZygote(prefs);
	}
}
