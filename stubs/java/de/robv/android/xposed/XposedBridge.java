// Stand-in for the Xposed framework's bridge (host framework): only its log, written to logcat.
package de.robv.android.xposed;

import android.util.Log;

public final class XposedBridge {
	private static final String TAG = "Xposed";

	private XposedBridge() {
	}

	public static void log(String text) {
		Log.i(TAG, text);
	}
}
