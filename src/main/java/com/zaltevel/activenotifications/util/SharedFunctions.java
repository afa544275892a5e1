/*
 * Stateless helpers called from services, receivers and screens. Each reads what it needs from the
 * given Context or the Preferences singleton on every call and keeps nothing between calls. Most
 * pair a system service or a preference with a small calculation, such as minutes of the day for
 * sleep mode or a scale ratio for thumbnails.
 */
package com.zaltevel.activenotifications.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.media.AudioManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zaltevel.activenotifications.NotificationActivity;
import com.zaltevel.activenotifications.NotificationAppearanceConfigActivity;
import com.zaltevel.activenotifications.OnOffService;
import com.zaltevel.activenotifications.Preferences;

import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * Static helpers shared by the services, receivers and settings screens.
 */
public class SharedFunctions {
	private static final String TAG = "SharedFunctions";

	/**
	 * Whether the notification screen is the activity on top of the task in front.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isNotificationTopmost(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Asking for one task returns just the front task, whose top activity is compared by class
		// name.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
				&& NotificationActivity.class.getName().equals(tasks.get(0).topActivity.getClassName());
	}

	/**
	 * Sleep mode is on and the current time lies in the from-to window ("H:MM" strings). A window
	 * whose end is before its start spans midnight; equal ends make an empty window.
	 */
	public static boolean isCurrentlySleeping(Context context) {
		Preferences prefs = Preferences.getInstance(context);
		if (!prefs.getIsSleepModeEnabled())
			return false;
		// Worked example: from "22:00" is 1320 and to "7:00" is 420, so from > to; at 23:30 (1410)
		// now >= from holds and sleep is on, while at 12:00 (720) neither side holds.
		int from = getMinutesOfDay(prefs.getSleepModeFrom());
		int to = getMinutesOfDay(prefs.getSleepModeTo());
		Calendar cal = Calendar.getInstance();
		int now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
		if (from <= to)
			return now >= from && now < to;
		return now >= from || now < to;
	}

	private static int getMinutesOfDay(String hourMinutes) {
		// Expects an hour and a minute separated by a colon; spaces around either part are trimmed
		// before parsing.
		String[] parts = hourMinutes.split(":");
		return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
	}

	public static boolean isProcessExcluded(Context context, String packageName) {
		return contains(Preferences.getInstance(context).getExcludedApplicationList(), packageName);
	}

	/**
	 * A phone or VoIP call is going on, or the phone is ringing.
	 */
	public static boolean isCallActiveOrRinging(Context context) {
		int mode = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getMode();
		return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_RINGTONE
				|| mode == AudioManager.MODE_IN_COMMUNICATION;
	}

	/**
	 * Whether the array holds the string.
	 */
	public static boolean contains(String[] array, String value) {
		// A null array gives false.
		if (array != null)
			for (String s : array)
				if (s.equals(value))
					return true;
		return false;
	}

	/**
	 * A random number from min to max, both included.
	 */
	public static int randInt(int min, int max) {
		// nextInt(max - min + 1) yields 0 to max - min, so randInt(1, 6) gives 1 to 6.
		return new Random().nextInt(max - min + 1) + min;
	}

	public static int dpToPx(Context context, int dp) {
		// Rounded to the nearest pixel: at density 1.5, 15 dp is 22.5 and becomes 23.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Package not found", e);
			// An empty name is returned when the package lookup fails.
			return "";
		}
	}

	/**
	 * The time as the device shows it: "23:05" in 24-hour mode, "11:05 PM" otherwise.
	 */
	public static String formatTime(Context context, int hour, int minute) {
		Calendar cal = Calendar.getInstance();
		// Only hour and minute are set; the rest of the calendar stays at now, which the formats
		// ignore.
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		return DateFormat.format(DateFormat.is24HourFormat(context) ? "H:mm" : "h:mm aa", cal).toString();
	}

	/**
	 * A duration for the summaries, e.g. 90 gives "1 min 30 sec", 3600 gives "1 h"; zero parts are
	 * left out.
	 */
	public static String getTimeStringFromSeconds(int seconds) {
		// Trace for 3725: "1 h ", then 3725 % 3600 = 125 holds 2 minutes, giving "2 min ", then 5
		// seconds, giving "1 h 2 min 5 sec"; for 0 nothing is added before the seconds check,
		// which then adds "0 sec".
		String time = "";
		if (seconds >= 3600)
			time += (seconds / 3600) + " h ";
		if (seconds % 3600 >= 60)
			time += (seconds % 3600 / 60) + " min ";
		if (seconds % 60 != 0 || time.length() == 0)
			time += (seconds % 60) + " sec";
		return time.trim();
	}

	/**
	 * A plain dialog with a title, a message and one button that closes it.
	 */
	public static void showDialog(Context context, String title, String message, String button) {
		new MaterialDialog.Builder(context)
				.title(title)
				.content(message)
				.positiveText(button)
				.show();
	}

	/** The appearance screen's tint filter, shared with the notification screen. */
	public static ColorMatrixColorFilter getColorFilter(int color) {
		return NotificationAppearanceConfigActivity.getColorFilter(color);
	}

	/**
	 * Scales the bitmap down to the launcher icon size, keeping its aspect ratio. A bitmap that
	 * already fits is returned as is.
	 */
	public static Bitmap createBitmapThumbnail(Bitmap bitmap, Context context) {
		int size = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width <= size && height <= size)
			return bitmap;
		// The smaller ratio fits both sides: with size 48, a 300x100 bitmap gets min(0.16, 0.48) =
		// 0.16 and becomes 48x16; Math.max keeps a very thin bitmap at least one pixel wide.
		float ratio = Math.min((float) size / width, (float) size / height);
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * ratio)),
				Math.max(1, Math.round(height * ratio)), true);
	}

	public static void startOnOffService(Context context) {
		context.startService(new Intent(context, OnOffService.class));
	}

	public static void stopOnOffService(Context context) {
		context.stopService(new Intent(context, OnOffService.class));
	}

	/**
	 * Amazon billing needs the Amazon app store on the device.
	 */
	public static boolean amazonBillingAvailable(Context context) {
		try {
			// Only whether the package is installed is checked; the returned info is discarded.
			context.getPackageManager().getPackageInfo("com.amazon.venezia", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
