// Stand-in for android-binding's gueei.binding.Binder (library not served by Maven Central).
// The app only calls init(Application); its lists are driven by their own adapters, so no
// layout binding happens here and init has nothing to prepare beyond logging the call.
package gueei.binding;

import android.app.Application;
import android.util.Log;

public class Binder {
	private static final String TAG = "Binder";

	public static void init(Application application) {
		Log.i(TAG, "init: " + application.getPackageName());
	}
}
