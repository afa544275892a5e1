package com.zaltevel.activenotifications;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltevel.activenotifications.util.SharedFunctions;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

/**
 * The notification screen: shows the notification its intent extras describe (see NLService's
 * EXTRA_* keys) with the appearance settings, and runs the action set for each GlowPadView target.
 */
@SuppressWarnings("deprecation")
public class NotificationActivity extends Activity {
	private static final String TAG = "NotificationActivity";
	private static final int RQ_COMPARE_PATTERN = 1;

	/* Read by NLService to tell whether the removed notification is the one on screen */
	public static int mNotificationID = -1;
	public static boolean dimissedManuallyFlag = false;

	private Context mContext = this;
	private GlowPadView mGlowPadView;
	private View mFadeView;
	private View mMoreInfoView;
	private int mForegroundColor;
	private String mPackageName;
	private String mTag;
	private PendingIntent mPendingIntent;
	private String mPendingAction;
	private int mPendingTarget;
	private boolean mUnlocked = false;
	private boolean mDismissed = false;
	private GestureDetector mGestureDetector;
	private final ArrayList<Intent> mMoreIntents = new ArrayList<Intent>();
	private final Handler mTimeoutHandler = new Handler();

	private final Runnable mTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			Log.i(TAG, "Custom timeout reached");
			leave();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive " + intent.getAction());
			if (NLService.FILTER_ACTION_HIDE_DAYDREAM.equals(intent.getAction())) {
				finish();
			} else if (NLService.FILTER_ACTION_REMOVE_NOTIFICATION_SCREEN.equals(intent.getAction())) {
				if (intent.getIntExtra(NLService.EXTRA_NOTIFICATION_ID, -1) == mNotificationID) finish();
			} else if (NLService.FILTER_ACTION.equals(intent.getAction())) {
				addMoreNotification(intent);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final Preferences prefs = Preferences.getInstance(mContext);
		if (prefs.getBackgroundType().equals("default_background")) {
			setTheme(R.style.Alp_Theme_Dark_Fullscreen_Wallpaper);
		} else {
			setTheme(R.style.Alp_Theme_Dark_Fullscreen_NoAnimation);
		}
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate, startInBackground: " + ActiveNotificationsApplication.startInBackground);

		int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		if (!ActiveNotificationsApplication.startInBackground) flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		if (prefs.getIsCustomTimeoutEnabled()) flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		if (!prefs.getShowStatusbar()) flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().addFlags(flags);
		ActiveNotificationsApplication.startInBackground = false;

		if (prefs.getIsCustomBrightnessEnabled()) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.screenBrightness = prefs.getCustomBrightnessValue();
			getWindow().setAttributes(lp);
		}
		if (prefs.getOrientation().equals("portrait")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (prefs.getOrientation().equals("landscape")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		if (prefs.getUseImmersiveMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
		}

		setContentView(R.layout.notification);
		mGlowPadView = (GlowPadView) findViewById(R.id.glow_pad_view);
		mGlowPadView.setOnTriggerListener(mOnTriggerListener);
		mFadeView = findViewById(R.id.llClock);
		mMoreInfoView = findViewById(R.id.rlMoreInfo);

		setupAppearance();

		mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// keep the gesture, else the up event (and so the double tap) never arrives
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				String action = Preferences.getInstance(mContext).getDoubleTapAction();
				Log.i(TAG, "onDoubleTap: " + action);
				runAction(action, -1);
				return true;
			}
		});
		findViewById(R.id.rlNotification).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});

		IntentFilter filter = new IntentFilter(NLService.FILTER_ACTION_REMOVE_NOTIFICATION_SCREEN);
		filter.addAction(NLService.FILTER_ACTION_HIDE_DAYDREAM);
		filter.addAction(NLService.FILTER_ACTION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(mReceiver, filter, NLService.RECEIVER_PERMISSION, null);

		showNotification();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		showNotification();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActiveNotificationsApplication.legitimateExit = false;
		ActiveNotificationsApplication.blockHomeOnNextPress = Preferences.getInstance(mContext).getBlockHomeButton();
		// the screen is back on, so no breathing is due
		((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(getBreathingAlarm());
		restartTimeout();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// the screen went off while this notification shows: wake it up again after the interval
		final Preferences prefs = Preferences.getInstance(mContext);
		boolean breathing = ActiveNotificationsApplication.isDaydream
				? prefs.getIsDaydreamBreathingEnabled() : prefs.getIsBreathingEnabled();
		if (breathing && !isFinishing() && !mDismissed) {
			int interval = ActiveNotificationsApplication.isDaydream
					? prefs.getDaydreamBreathingInterval() : prefs.getBreathingInterval();
			Log.i(TAG, "Scheduling breathing in " + interval + " s");
			((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + interval * 1000L, getBreathingAlarm());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		restartTimeout();
	}

	@Override
	public void onBackPressed() {
		// back must not get around the lock screen
		if (!Preferences.getInstance(mContext).getIsLockscreenModeEnabled()) super.onBackPressed();
	}

	private PendingIntent getBreathingAlarm() {
		Intent i = new Intent(mContext, BreathingIntentReceiver.class);
		i.setAction(BreathingIntentReceiver.ACTION_BREATHING);
		i.putExtra("extra_notification", getIntent());
		return PendingIntent.getBroadcast(mContext, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private void restartTimeout() {
		final Preferences prefs = Preferences.getInstance(mContext);
		mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
		if (ActiveNotificationsApplication.isDaydream ? prefs.getIsDaydreamCustomTimeoutEnabled()
				: prefs.getIsCustomTimeoutEnabled()) {
			int period = ActiveNotificationsApplication.isDaydream
					? prefs.getDaydreamCustomTimeoutPeriod() : prefs.getCustomTimeoutPeriod();
			mTimeoutHandler.postDelayed(mTimeoutRunnable, period * 1000L);
		}
	}

	/**
	 * Background, foreground colour, clock and date, dots and handler as the appearance settings
	 * say (the same settings NotificationAppearanceConfigActivity previews).
	 */
	private void setupAppearance() {
		final Preferences prefs = Preferences.getInstance(mContext);
		final RelativeLayout rlNotification = (RelativeLayout) findViewById(R.id.rlNotification);
		if (prefs.getBackgroundType().equals("color")) {
			rlNotification.setBackgroundColor(Color.parseColor(prefs.getBackgroundColor()));
		} else if (prefs.getBackgroundType().equals("image")) {
			File out = new File(Environment.getExternalStorageDirectory() + "/DynamicNotifications", "dn_background.jpg");
			if (!out.exists()) out = new File(Environment.getExternalStorageDirectory(), "dn_background.jpg");
			try {
				Bitmap bitmap = BitmapFactory.decodeFile(out.getAbsolutePath());
				if (bitmap != null) rlNotification.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "Background image too large");
			}
		}
		mForegroundColor = Color.parseColor(prefs.getForegroundColor());

		final RelativeLayout clockView = (RelativeLayout) mFadeView;
		if (prefs.getShowClock()) {
			if (prefs.getUsePreJBClock()) {
				clockView.removeAllViews();
				clockView.addView(View.inflate(this, R.layout.clock_widget_thin, null));
			}
			findViewById(R.id.date).setVisibility(prefs.getShowDate() ? View.VISIBLE : View.GONE);
			// Animated like the appearance screen does, so the stored y holds after layout
			final int clockY = prefs.getClockLocationY();
			if (clockY != -1) ObjectAnimator.ofFloat(clockView, "y", clockY, clockY).start();
		} else {
			clockView.setVisibility(View.INVISIBLE);
		}

		final int[] textIds = { R.id.txtMoreInfoApp, R.id.txtMoreInfoTitle, R.id.txtMoreInfoBody,
				R.id.txtMoreInfoTime, R.id.txtMoreInfoNumber, R.id.txtMoreInfoIconsTitle,
				R.id.txtMoreInfoIconsBody, R.id.txtMoreInfoIconsTime, R.id.large_time_component_1,
				R.id.large_time_component_2, R.id.date_component_1, R.id.date_component_2,
				R.id.date_component_3, R.id.clock_text, R.id.date_text };
		for (int id : textIds) {
			TextView tv = (TextView) findViewById(id);
			if (tv != null) tv.setTextColor(mForegroundColor);
		}

		Drawable pointDrawable;
		if (prefs.getHidePointCloud() || prefs.getDotsType().equals("none")) {
			pointDrawable = getResources().getDrawable(R.drawable.ic_empty);
			mGlowPadView.setOuterRingDrawable(getResources(), R.drawable.ic_empty);
		} else {
			pointDrawable = getResources().getDrawable(R.drawable.ic_lockscreen_glowdot);
			pointDrawable.setColorFilter(SharedFunctions.getColorFilter(mForegroundColor));
		}
		mGlowPadView.setPointDrawable(pointDrawable);
		mGlowPadView.setColor(mForegroundColor);

		for (int target = 0; target < 4; target++) {
			final String action = prefs.getTargetAction(target);
			mGlowPadView.setDotsAnimationDirection(target, prefs.getDotsType().equals("dots") && !action.equals("none"));
			mGlowPadView.replaceTargetDrawablesByPosition(getTargetDrawable(action, target), target);
		}
	}

	private Drawable getTargetDrawable(String action, int target) {
		int res = R.drawable.ic_empty;
		if (action.equals("off_dismiss") || action.equals("off_dismiss_app_only")) res = R.drawable.ic_action_off_dismiss;
		else if (action.equals("off")) res = R.drawable.ic_action_off;
		else if (action.equals("off_dismiss_all")) res = R.drawable.ic_action_off_dismiss_all;
		else if (action.equals("dismiss")) res = R.drawable.ic_action_dismiss;
		else if (action.equals("dismiss_unlock")) res = R.drawable.ic_action_dismiss_unlock;
		else if (action.equals("unlock")) res = R.drawable.ic_lockscreen_unlock_normal;
		else if (action.equals("camera")) res = R.drawable.ic_lockscreen_camera_normal;
		else if (action.equals("open_notification") || action.startsWith("notification_action_")) res = R.drawable.ic_action_gmail_normal;
		else if (action.equals("custom_shortcut")) {
			final Intent.ShortcutIconResource icon = Preferences.getInstance(mContext).getTargetAppShortcutResource(target);
			try {
				android.content.res.Resources r = getPackageManager().getResourcesForApplication(icon.packageName);
				return r.getDrawable(r.getIdentifier(icon.resourceName, null, null));
			} catch (Exception e) {
				Log.i(TAG, "No shortcut icon for target " + target + ": " + e);
			}
		}
		final Drawable d = getResources().getDrawable(res).mutate();
		d.setColorFilter(SharedFunctions.getColorFilter(mForegroundColor));
		return d;
	}

	/**
	 * Fills the screen from the intent extras.
	 */
	private void showNotification() {
		final Intent intent = getIntent();
		intent.setExtrasClassLoader(NotificationData.class.getClassLoader());
		final Preferences prefs = Preferences.getInstance(mContext);
		mNotificationID = intent.getIntExtra(NLService.EXTRA_NOTIFICATION_ID, -1);
		dimissedManuallyFlag = false;
		mDismissed = false;
		mUnlocked = false;
		final CharSequence pkg = intent.getCharSequenceExtra(NLService.EXTRA_PACKAGE_NAME);
		mPackageName = pkg != null ? pkg.toString() : getPackageName();
		mTag = intent.getStringExtra(NLService.EXTRA_TAG);
		mPendingIntent = intent.getParcelableExtra(NLService.EXTRA_PENDING_INTENT);
		String title = intent.getStringExtra(NLService.EXTRA_TITLE);
		String text = intent.getStringExtra(NLService.EXTRA_TEXT);
		final String ticker = intent.getStringExtra(NLService.EXTRA_TICKER_TEXT);
		final int number = intent.getIntExtra(NLService.EXTRA_NUMBER, 0);
		Log.i(TAG, "Showing " + mNotificationID + " from " + mPackageName);

		final Parcelable[] inbox = intent.getParcelableArrayExtra(NLService.EXTRA_INBOX_CONTENT);
		if (inbox != null) {
			for (Parcelable p : inbox) {
				NotificationData line = (NotificationData) p;
				if (line != null) text = (text == null || text.equals("") ? "" : text + "\n")
						+ (line.title != null ? line.title + " " : "") + (line.text != null ? line.text : "");
			}
		}
		final String appName = getAppName(mPackageName);
		if (title == null || title.equals("")) title = appName;
		text = textOrTicker(text, ticker);

		final boolean privacy = prefs.getIsPrivacyModeEnabled();
		((TextView) findViewById(R.id.txtMoreInfoApp)).setText(appName);
		((TextView) findViewById(R.id.txtMoreInfoTitle)).setText(privacy ? appName : title);
		final TextView body = (TextView) findViewById(R.id.txtMoreInfoBody);
		body.setText(privacy ? "" : text);
		body.setVisibility(privacy || text == null || text.equals("") ? View.GONE : View.VISIBLE);
		final TextView numberView = (TextView) findViewById(R.id.txtMoreInfoNumber);
		numberView.setText(String.valueOf(number));
		numberView.setVisibility(prefs.getShowNumberBadges() && number > 1 ? View.VISIBLE : View.GONE);
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(intent.getLongExtra(NLService.EXTRA_WHEN, System.currentTimeMillis()));
		((TextView) findViewById(R.id.txtMoreInfoTime)).setText(
				SharedFunctions.formatTime(mContext, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));

		final byte[] picture = intent.getByteArrayExtra(NLService.EXTRA_CONTACT_PICTURE);
		final Bitmap bitmap = picture != null && !privacy ? BitmapFactory.decodeByteArray(picture, 0, picture.length) : null;
		if (bitmap != null) ((ImageView) findViewById(R.id.ic_contact_picture)).setImageBitmap(getBitmapClippedCircle(bitmap));
		findViewById(R.id.rlMoreInfoContactPicture).setVisibility(bitmap != null ? View.VISIBLE : View.GONE);

		// the handle: the notification's icon on the handler shape, at the chosen icon size
		Drawable icon = null;
		try {
			icon = getPackageManager().getResourcesForApplication(mPackageName)
					.getDrawable(intent.getIntExtra(NLService.EXTRA_ICON, 0));
		} catch (Exception e) {
			Log.i(TAG, "No notification icon: " + e);
		}
		if (icon == null) icon = getResources().getDrawable(R.drawable.ic_lockscreen_lock_normal);
		icon = icon.mutate();
		icon.setColorFilter(SharedFunctions.getColorFilter(mForegroundColor));
		int handleRes = R.drawable.ic_lockscreen_handle_empty;
		if (prefs.getHandlerType().equals("none")) handleRes = R.drawable.ic_lockscreen_handle_none_empty;
		else if (prefs.getHandlerType().equals("rectangle")) handleRes = R.drawable.ic_lockscreen_handle_rect_empty;
		final Drawable handler = getResources().getDrawable(handleRes).mutate();
		handler.setColorFilter(SharedFunctions.getColorFilter(mForegroundColor));
		final LayerDrawable handle = new LayerDrawable(new Drawable[] { handler, icon });
		final int size = (int) (SharedFunctions.dpToPx(mContext, 72) * prefs.getNotificationIconSize());
		handle.setLayerSize(0, size, size);
		handle.setLayerSize(1, size / 2, size / 2);
		handle.setLayerGravity(1, android.view.Gravity.CENTER);
		mGlowPadView.setHandleDrawable(handle);
		mGlowPadView.showHandle();
		mGlowPadView.hideTargets(false, false);

		mMoreInfoView.setVisibility(View.VISIBLE);
		mMoreInfoView.setAlpha(prefs.getPreviewContent() ? 1f : 0f);
		mFadeView.setAlpha(prefs.getPreviewContent() ? 0f : 1f);

		// ask the listener services for the other notifications to show as "more" icons
		mMoreIntents.clear();
		findViewById(R.id.llMoreNotifications).setVisibility(View.GONE);
		for (int id : new int[] { R.id.ic_more_1, R.id.ic_more_2, R.id.ic_more_3 }) findViewById(id).setVisibility(View.GONE);
		if (prefs.getIsMoreNotificationsEnabled()) sendCommand(NLService.EXTRA_COMMAND_LISTALL);
	}

	private void addMoreNotification(final Intent intent) {
		final CharSequence pkg = intent.getCharSequenceExtra(NLService.EXTRA_PACKAGE_NAME);
		if (pkg == null || intent.getIntExtra(NLService.EXTRA_NOTIFICATION_ID, -1) == mNotificationID) return;
		for (Intent i : mMoreIntents) {
			if (pkg.toString().equals(String.valueOf(i.getCharSequenceExtra(NLService.EXTRA_PACKAGE_NAME)))) return;
		}
		final int[] slots = { R.id.ic_more_1, R.id.ic_more_2, R.id.ic_more_3 };
		if (mMoreIntents.size() >= slots.length) return;
		final ImageView iv = (ImageView) findViewById(slots[mMoreIntents.size()]);
		mMoreIntents.add(intent);
		try {
			iv.setImageDrawable(getPackageManager().getApplicationIcon(pkg.toString()));
		} catch (PackageManager.NameNotFoundException e) {
			iv.setImageDrawable(getPackageManager().getDefaultActivityIcon());
		}
		iv.setVisibility(View.VISIBLE);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final boolean privacy = Preferences.getInstance(mContext).getIsPrivacyModeEnabled();
				final Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(intent.getLongExtra(NLService.EXTRA_WHEN, 0));
				// the same fallbacks as the main display: the app name and the ticker
				final String appName = getAppName(pkg.toString());
				final String title = intent.getStringExtra(NLService.EXTRA_TITLE);
				((TextView) findViewById(R.id.txtMoreInfoIconsTitle)).setText(privacy || title == null || title.equals("")
						? appName : title);
				((TextView) findViewById(R.id.txtMoreInfoIconsBody)).setText(privacy ? "" : textOrTicker(
						intent.getStringExtra(NLService.EXTRA_TEXT), intent.getStringExtra(NLService.EXTRA_TICKER_TEXT)));
				((TextView) findViewById(R.id.txtMoreInfoIconsTime)).setText(
						SharedFunctions.formatTime(mContext, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));
			}
		});
		// the stored y is applied when the row shows: a gone row has no layout to place it from
		final View moreIcons = findViewById(R.id.llMoreNotifications);
		final int moreIconsY = Preferences.getInstance(mContext).getMoreIconsLocationY();
		if (moreIconsY != -1) ObjectAnimator.ofFloat(moreIcons, "y", moreIconsY, moreIconsY).start();
		moreIcons.setVisibility(View.VISIBLE);
	}

	/* The notification's text, else its ticker; "null" is the ticker that PreJBNotificationService writes for none */
	private static String textOrTicker(String text, String ticker) {
		return (text == null || text.equals("")) && ticker != null && !ticker.equals("null") ? ticker : text;
	}

	private String getAppName(String packageName) {
		try {
			return getPackageManager().getApplicationLabel(
					getPackageManager().getApplicationInfo(packageName, 0)).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	private final GlowPadView.OnTriggerListener mOnTriggerListener = new GlowPadView.OnTriggerListener() {
		@Override
		public void onGrabbed(View v, int handle) {
			mFadeView.setAlpha(0f);
			mMoreInfoView.setAlpha(1f);
		}

		@Override
		public void onReleased(View v, int handle) {
			if (!Preferences.getInstance(mContext).getPreviewContent()) {
				mFadeView.setAlpha(1f);
				mMoreInfoView.setAlpha(0f);
			}
		}

		@Override
		public void onTrigger(View v, int target) {
			final String action = Preferences.getInstance(mContext).getTargetAction(target);
			Log.i(TAG, "onTrigger " + target + ": " + action);
			runAction(action, target);
		}

		@Override
		public void onGrabbedStateChange(View v, int handle) {
		}

		@Override
		public void onFinishFinalAnimation() {
		}
	};

	/**
	 * Runs a target action (the values of notification_config_target_action_dialog_values).
	 * Actions that leave the screen first ask for the lockscreen pattern or PIN, if one is set.
	 */
	private void runAction(String action, int target) {
		if (!action.equals("unlock") && !action.equals("dismiss_unlock") && !action.equals("open_notification")
				&& !action.equals("camera") && !action.equals("custom_shortcut") && !action.startsWith("notification_action_")) {
			// actions that keep the device locked
			if (action.equals("dismiss")) {
				dismiss(NLService.EXTRA_COMMAND_CLEAR);
				if (Preferences.getInstance(mContext).getRelockOnDismiss()) lockDevice();
				leave();
			} else if (action.equals("off")) {
				if (!lockDevice()) leave();
			} else if (action.equals("off_dismiss")) {
				dismiss(NLService.EXTRA_COMMAND_CLEAR);
				lockDevice();
				leave();
			} else if (action.equals("off_dismiss_app_only")) {
				dismiss(null);
				lockDevice();
				leave();
			} else if (action.equals("off_dismiss_all")) {
				dismiss(NLService.EXTRA_COMMAND_CLEARALL);
				lockDevice();
				leave();
			}
			return;
		}
		if (!mUnlocked && askForSecurity(action, target)) return;
		if (action.equals("dismiss_unlock")) {
			dismiss(NLService.EXTRA_COMMAND_CLEAR);
		} else if (action.equals("open_notification")) {
			sendPendingIntent(mPendingIntent);
		} else if (action.equals("camera")) {
			startActivitySafely(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA));
		} else if (action.equals("custom_shortcut")) {
			startActivitySafely(Preferences.getInstance(mContext).getTargetAppIntent(target));
		} else if (action.startsWith("notification_action_")) {
			NotificationData.Action notificationAction = getIntent().getParcelableExtra(
					action.equals("notification_action_1") ? NLService.EXTRA_ACTION_1 : NLService.EXTRA_ACTION_2);
			if (notificationAction != null) sendPendingIntent(notificationAction.actionIntent);
		}
		leave();
	}

	/* Returns true when the pattern or PIN has to be entered first */
	private boolean askForSecurity(String action, int target) {
		final Preferences prefs = Preferences.getInstance(mContext);
		mPendingAction = action;
		mPendingTarget = target;
		if (prefs.getLockscreenSecurity().equals("pattern") && !prefs.getLockscreenPattern().equals("")) {
			Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, mContext, LockPatternActivity.class);
			intent.putExtra(LockPatternActivity.EXTRA_PATTERN, prefs.getLockscreenPattern().toCharArray());
			startActivityForResult(intent, RQ_COMPARE_PATTERN);
			return true;
		} else if (prefs.getLockscreenSecurity().equals("pin") && !prefs.getLockscreenPIN().equals("")) {
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.lockscreen_security_pin))
					.setView(input)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (input.getText().toString().equals(Preferences.getInstance(mContext).getLockscreenPIN())) {
								mUnlocked = true;
								runAction(mPendingAction, mPendingTarget);
							} else {
								Toast.makeText(mContext, R.string.screen_pin_wrong, Toast.LENGTH_SHORT).show();
							}
						}
					})
					.setNegativeButton(getString(R.string.cancel), null)
					.show();
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RQ_COMPARE_PATTERN && resultCode == RESULT_OK) {
			mUnlocked = true;
			runAction(mPendingAction, mPendingTarget);
		}
	}

	/* command: NLService's clear or clear-all command, null to dismiss in this app only */
	private void dismiss(String command) {
		dimissedManuallyFlag = true;
		mDismissed = true;
		Preferences.getInstance(mContext).setLastDismissedNotificationID(mNotificationID);
		if (command != null) sendCommand(command);
	}

	private void sendCommand(String command) {
		Intent i = new Intent(NLService.FILTER_SERVICE);
		i.putExtra(NLService.EXTRA_COMMAND, command);
		i.putExtra(NLService.EXTRA_PACKAGE_NAME, mPackageName);
		i.putExtra(NLService.EXTRA_TAG, mTag);
		i.putExtra(NLService.EXTRA_NOTIFICATION_ID, mNotificationID);
		i.setPackage(getPackageName());
		sendBroadcast(i);
	}

	/* Turns the screen off through the device admin; false when the admin is not active */
	private boolean lockDevice() {
		DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
		if (!dpm.isAdminActive(new ComponentName(mContext, DeviceAdminManager.class))) {
			Log.i(TAG, "Device admin not active, cannot turn the screen off");
			return false;
		}
		dpm.lockNow();
		return true;
	}

	private void sendPendingIntent(PendingIntent pendingIntent) {
		if (pendingIntent == null) return;
		try {
			pendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
			Log.e(TAG, "PendingIntent canceled");
		}
	}

	private void startActivitySafely(Intent intent) {
		try {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "Cannot start " + intent + ": " + e);
		}
	}

	private void leave() {
		ActiveNotificationsApplication.legitimateExit = true;
		ActiveNotificationsApplication.blockHomeOnNextPress = false;
		finish();
	}

	/**
	 * Returns a copy of the bitmap clipped to the largest centred circle.
	 */
	public static Bitmap getBitmapClippedCircle(Bitmap bitmap) {
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		final Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Path path = new Path();
		path.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CCW);
		final Canvas canvas = new Canvas(output);
		canvas.clipPath(path);
		canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.ANTI_ALIAS_FLAG));
		return output;
	}
}
