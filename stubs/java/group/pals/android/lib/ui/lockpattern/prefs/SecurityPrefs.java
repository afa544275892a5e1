// Stand-in for the android-lockpattern library's SecurityPrefs (not served by Maven Central): the
// auto-save flag, and the pattern kept when it is on, in the library's own preferences file.
package group.pals.android.lib.ui.lockpattern.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class SecurityPrefs {
	private static final String KEY_AUTO_SAVE_PATTERN = "auto_save_pattern";
	private static final String KEY_PATTERN = "pattern";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(SecurityPrefs.class.getName(), Context.MODE_PRIVATE);
	}

	public static void setAutoSavePattern(Context context, boolean autoSave) {
		getPrefs(context).edit().putBoolean(KEY_AUTO_SAVE_PATTERN, autoSave).commit();
	}

	public static boolean isAutoSavePattern(Context context) {
		return getPrefs(context).getBoolean(KEY_AUTO_SAVE_PATTERN, false);
	}

	public static void setPattern(Context context, char[] pattern) {
		getPrefs(context).edit().putString(KEY_PATTERN, pattern == null ? null : String.valueOf(pattern)).commit();
	}

	public static char[] getPattern(Context context) {
		final String pattern = getPrefs(context).getString(KEY_PATTERN, null);
		return pattern == null ? null : pattern.toCharArray();
	}
}
