/*
 * Robolectric tests for NotificationActivity. Each test starts the activity from an Intent shaped
 * like the one NLService sends (nlIntent), then drives it with GlowPadView drags, taps, broadcasts
 * or lifecycle steps. Preferences are set before the activity starts, because tests rely on it
 * reading them then. The checks cover the text it shows, the commands it broadcasts back to
 * NLService (lastCommand), the activities and PendingIntents it fires, window attributes, alarms,
 * and the last-dismissed id it stores. setUp resets the Preferences singleton and static flags,
 * installs a fake app labelled "Mail" so app-name lookups resolve, and makes three PendingIntents
 * that can be told apart once fired.
 */
package com.zaltevel.activenotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

/** The notification screen: what it shows, what its GlowPadView targets do, and the settings it honours. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {
	private static final int ID = 42;
	private static final String PKG = "com.example.mail";

	private Application mApp;
	private Preferences mPrefs;
	/**
	 * The three PendingIntents use different request codes and actions, so a test can tell which
	 * one was sent.
	 */
	private PendingIntent mContentIntent;
	private PendingIntent mReplyIntent;
	private PendingIntent mArchiveIntent;

	@Before
	public void setUp() {
		mApp = (Application) org.robolectric.RuntimeEnvironment.getApplication();
		Preferences.getInstance(mApp).killInstance();
		mPrefs = Preferences.getInstance(mApp);
		NotificationActivity.mNotificationID = -1;
		NotificationActivity.dimissedManuallyFlag = false;
		ActiveNotificationsApplication.isDaydream = false;
		ActiveNotificationsApplication.startInBackground = false;
		PackageInfo info = new PackageInfo();
		info.packageName = PKG;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PKG;
		info.applicationInfo.nonLocalizedLabel = "Mail";
		shadowOf(mApp.getPackageManager()).installPackage(info);
		// The content intent carries a data URI that openingTargetsStartWhatTheyName reads back
		// through the shadow to prove this PendingIntent was sent.
		mContentIntent = PendingIntent.getActivity(mApp, 1,
				new Intent(Intent.ACTION_VIEW, Uri.parse("mail://inbox/7")), PendingIntent.FLAG_IMMUTABLE);
		mReplyIntent = PendingIntent.getBroadcast(mApp, 2, new Intent("com.example.mail.REPLY"), PendingIntent.FLAG_IMMUTABLE);
		mArchiveIntent = PendingIntent.getBroadcast(mApp, 3, new Intent("com.example.mail.ARCHIVE"), PendingIntent.FLAG_IMMUTABLE);
	}

	@After
	public void tearDown() {
		mPrefs.killInstance();
	}

	/** The extras NLService.getNotificationEventIntent writes. */
	private Intent nlIntent() {
		NotificationData line = new NotificationData();
		line.title = "Bob";
		line.text = "Lunch?";
		Intent i = new Intent(mApp, NotificationActivity.class);
		i.putExtra(NLService.EXTRA_NOTIFICATION_ID, ID);
		i.putExtra(NLService.EXTRA_PACKAGE_NAME, PKG);
		i.putExtra(NLService.EXTRA_PENDING_INTENT, mContentIntent);
		i.putExtra(NLService.EXTRA_TICKER_TEXT, "Anna: See you at eight");
		i.putExtra(NLService.EXTRA_WHEN, System.currentTimeMillis());
		i.putExtra(NLService.EXTRA_TITLE, "Anna");
		i.putExtra(NLService.EXTRA_TEXT, "See you at eight");
		i.putExtra(NLService.EXTRA_ICON, 0);
		i.putExtra(NLService.EXTRA_CONTACT_PICTURE, (byte[]) null);
		i.putExtra(NLService.EXTRA_TAG, "mail-tag");
		i.putExtra(NLService.EXTRA_NUMBER, 3);
		i.putExtra(NLService.EXTRA_ACTION_1, new NotificationData.Action("Reply", mReplyIntent));
		i.putExtra(NLService.EXTRA_ACTION_2, new NotificationData.Action("Archive", mArchiveIntent));
		i.putExtra(NLService.EXTRA_INBOX_CONTENT, new NotificationData[] { line });
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return i;
	}

	private NotificationActivity start(Intent intent) {
		// setup() takes the activity through create, start, resume and visible, so views are laid
		// out before the test touches them.
		return Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Drags the handle from the centre of the GlowPadView onto a target (0 right, 1 up, 2 left, 3 down). */
	private void drag(Activity a, int target) {
		View pad = a.findViewById(R.id.glow_pad_view);
		float density = a.getResources().getDisplayMetrics().density;
		int[] at = new int[2];
		pad.getLocationInWindow(at);
		float cx = at[0] + pad.getWidth() / 2f, cy = at[1] + pad.getHeight() / 2f;
		float r = Math.min(pad.getWidth(), pad.getHeight()) / 2f - 32 * density;
		assertTrue("GlowPadView laid out", r > 72 * density);
		float tx = cx + (target == 0 ? r : target == 2 ? -r : 0), ty = cy + (target == 3 ? r : target == 1 ? -r : 0);
		View root = a.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (cx + tx) / 2, (cy + ty) / 2, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, tx, ty, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, tx, ty, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The last command broadcast to NLService other than list-all, or null. */
	private Intent lastCommand() {
		Intent found = null;
		for (Intent i : shadowOf(mApp).getBroadcastIntents()) {
			if (NLService.FILTER_SERVICE.equals(i.getAction())
					&& !NLService.EXTRA_COMMAND_LISTALL.equals(i.getStringExtra(NLService.EXTRA_COMMAND))) found = i;
		}
		return found;
	}

	private boolean broadcastSent(String action) {
		for (Intent i : shadowOf(mApp).getBroadcastIntents()) {
			if (action.equals(i.getAction())) return true;
		}
		return false;
	}

	/**
	 * Walks the view tree depth-first and collects only views of the given type that are currently
	 * shown.
	 */
	private static void findViews(View v, Class<?> type, List<View> out) {
		if (type.isInstance(v) && v.isShown()) out.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) findViews(((ViewGroup) v).getChildAt(i), type, out);
		}
	}

	@Test
	public void testNotificationFromSettingsOpensScreen() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		List<View> buttons = new ArrayList<View>();
		findViews(settings.getWindow().getDecorView(), ImageButton.class, buttons);
		View fab = null;
		for (View b : buttons) {
			if (shadowOf(((ImageButton) b).getDrawable()).getCreatedFromResId() == R.drawable.ic_send) fab = b;
		}
		fab.performClick();
		// the reveal covers the screen first; the notification is sent once it has grown
		View reveal = settings.findViewById(R.id.black_container);
		assertEquals(View.VISIBLE, reveal.getVisibility());
		assertNull(shadowOf(mApp).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		assertEquals(View.INVISIBLE, reveal.getVisibility());

		Intent started = shadowOf(mApp).getNextStartedActivity();
		while (started != null && !NotificationActivity.class.getName().equals(started.getComponent().getClassName())) {
			started = shadowOf(mApp).getNextStartedActivity();
		}
		assertNotNull("notification screen started", started);
		NotificationActivity screen = start(started);
		assertEquals(settings.getString(R.string.settings_test_notification_title), text(screen, R.id.txtMoreInfoTitle));
		assertEquals(settings.getString(R.string.settings_test_notification_body), text(screen, R.id.txtMoreInfoBody));
		assertTrue(screen.findViewById(R.id.txtMoreInfoBody).isShown());
		// The screen records the id it shows in the static mNotificationID, which is how other
		// code knows which notification is on screen.
		assertEquals(started.getIntExtra(NLService.EXTRA_NOTIFICATION_ID, -1), NotificationActivity.mNotificationID);
	}

	@Test
	public void nlServiceNotificationShowsTitleTextAndApp() {
		NotificationActivity a = start(nlIntent());
		assertEquals("Mail", text(a, R.id.txtMoreInfoApp));
		assertEquals("Anna", text(a, R.id.txtMoreInfoTitle));
		// The body joins the text and the inbox lines with a newline, each inbox line written as
		// title, space, text.
		assertEquals("See you at eight\nBob Lunch?", text(a, R.id.txtMoreInfoBody));
		assertTrue(a.findViewById(R.id.txtMoreInfoBody).isShown());
		assertEquals(ID, NotificationActivity.mNotificationID);
		assertFalse(a.isFinishing());
		// the handle sits at the bottom; the details fade in while it is held
		View pad = a.findViewById(R.id.glow_pad_view);
		View rl = a.findViewById(R.id.rlNotification);
		// The pad's bottom edge sits on the container's bottom padding line.
		assertEquals(rl.getHeight() - rl.getPaddingBottom(), pad.getBottom());
		long t = SystemClock.uptimeMillis();
		// Touching the centre and lifting there hits no target, so the details show only while the
		// handle is held and the activity does not finish.
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pad.getWidth() / 2f, pad.getHeight() / 2f, 0));
		assertEquals(1f, a.findViewById(R.id.rlMoreInfo).getAlpha(), 0f);
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, pad.getWidth() / 2f, pad.getHeight() / 2f, 0));
		assertEquals(0f, a.findViewById(R.id.rlMoreInfo).getAlpha(), 0f);
		assertFalse(a.isFinishing());

		// no title and no text: the app name and the inbox lines, else the ticker, stand in
		Intent bare = nlIntent();
		bare.removeExtra(NLService.EXTRA_TITLE);
		bare.removeExtra(NLService.EXTRA_TEXT);
		NotificationActivity b = start(bare);
		assertEquals("Mail", text(b, R.id.txtMoreInfoTitle));
		assertEquals("Bob Lunch?", text(b, R.id.txtMoreInfoBody));
		// Without inbox lines as well, the ticker is the body's last fallback.
		bare.removeExtra(NLService.EXTRA_INBOX_CONTENT);
		assertEquals("Anna: See you at eight", text(start(bare), R.id.txtMoreInfoBody));
	}

	@Test
	public void dismissingTargetsClearAndStoreTheDismissedId() {
		DevicePolicyManager dpm = (DevicePolicyManager) mApp.getSystemService(Context.DEVICE_POLICY_SERVICE);
		KeyguardManager keyguard = (KeyguardManager) mApp.getSystemService(Context.KEYGUARD_SERVICE);
		// The "off_" actions lock the device only through an active device admin, so one is
		// registered here.
		shadowOf(dpm).setActiveAdmin(new ComponentName(mApp, DeviceAdminManager.class));
		String[] actions = { "dismiss", "dismiss_unlock", "off_dismiss", "off_dismiss_app_only", "off_dismiss_all", "dismiss" };
		String[] commands = { NLService.EXTRA_COMMAND_CLEAR, NLService.EXTRA_COMMAND_CLEAR, NLService.EXTRA_COMMAND_CLEAR,
				null, NLService.EXTRA_COMMAND_CLEARALL, NLService.EXTRA_COMMAND_CLEAR };
		boolean[] locks = { false, false, true, true, true, true };
		for (int n = 0; n < actions.length; n++) {
			// n % 4 cycles the directions, so the six actions use targets 0, 1, 2, 3, 0, 1. All of
			// them finish the screen, set dimissedManuallyFlag and store ID as the last dismissed
			// id. Only the "off_" actions and the final relock-on-dismiss case leave the device
			// locked, and off_dismiss_app_only sends no command.
			int target = n % 4;
			// the last "dismiss" runs with relock on dismiss
			mPrefs.setRelockOnDismiss(n == actions.length - 1);
			mPrefs.setTargetAction(target, actions[n]);
			// The stored id, the captured broadcasts and the lock state are reset on every pass,
			// so each assertion reflects only the current drag.
			mPrefs.setLastDismissedNotificationID(-1);
			shadowOf(mApp).clearBroadcastIntents();
			shadowOf(keyguard).setIsDeviceLocked(false);
			NotificationActivity a = start(nlIntent());
			drag(a, target);
			assertTrue(actions[n], a.isFinishing());
			assertTrue(actions[n], NotificationActivity.dimissedManuallyFlag);
			assertEquals(actions[n], ID, mPrefs.getLastDismissedNotificationID());
			assertEquals(actions[n], locks[n], keyguard.isDeviceLocked());
			Intent clear = lastCommand();
			if (commands[n] == null) {
				assertNull(actions[n], clear);
			} else {
				assertEquals(actions[n], commands[n], clear.getStringExtra(NLService.EXTRA_COMMAND));
				// The command addresses the notification by the same id, package and tag that
				// nlIntent supplied.
				assertEquals(ID, clear.getIntExtra(NLService.EXTRA_NOTIFICATION_ID, -1));
				assertEquals(PKG, clear.getStringExtra(NLService.EXTRA_PACKAGE_NAME));
				assertEquals("mail-tag", clear.getStringExtra(NLService.EXTRA_TAG));
			}
		}

		// "off" locks through the device admin and keeps the screen for when the device wakes up
		mPrefs.setTargetAction(1, "off");
		mPrefs.setLastDismissedNotificationID(-1);
		shadowOf(mApp).clearBroadcastIntents();
		shadowOf(keyguard).setIsDeviceLocked(false);
		NotificationActivity a = start(nlIntent());
		drag(a, 1);
		assertTrue(keyguard.isDeviceLocked());
		assertFalse(a.isFinishing());
		assertEquals(-1, mPrefs.getLastDismissedNotificationID());
		assertNull(lastCommand());
		// without an active admin it only leaves the screen
		dpm.removeActiveAdmin(new ComponentName(mApp, DeviceAdminManager.class));
		shadowOf(keyguard).setIsDeviceLocked(false);
		a = start(nlIntent());
		drag(a, 1);
		assertFalse(keyguard.isDeviceLocked());
		assertTrue(a.isFinishing());
	}

	@Test
	public void openingTargetsStartWhatTheyName() {
		// Target 3 gets its own Intent, which custom_shortcut starts.
		mPrefs.setTargetAppIntent(3, new Intent("com.example.SHORTCUT"));
		String[] actions = { "unlock", "open_notification", "camera", "custom_shortcut" };
		String[] started = { null, Intent.ACTION_VIEW, MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, "com.example.SHORTCUT" };
		// Action n goes on target n. unlock starts nothing, and none of these actions count as a
		// manual dismiss.
		for (int n = 0; n < actions.length; n++) {
			mPrefs.setTargetAction(n, actions[n]);
			NotificationActivity a = start(nlIntent());
			// Cleared after start so that only activities started by the drag are seen.
			shadowOf(mApp).clearNextStartedActivities();
			drag(a, n);
			assertTrue(actions[n], a.isFinishing());
			assertFalse(actions[n], NotificationActivity.dimissedManuallyFlag);
			Intent next = shadowOf(mApp).getNextStartedActivity();
			if (started[n] == null) {
				assertNull(actions[n], next);
			} else {
				assertEquals(actions[n], started[n], next.getAction());
			}
		}
		// open_notification sent the notification's own content PendingIntent, whose saved intent
		// still carries the mail URI.
		assertEquals(Uri.parse("mail://inbox/7"), shadowOf(mContentIntent).getSavedIntent().getData());

		// The notification's two actions fire their own PendingIntents. Both are broadcasts, so
		// they show up among the sent broadcasts, and each target fires only its own.
		mPrefs.setTargetAction(0, "notification_action_1");
		mPrefs.setTargetAction(2, "notification_action_2");
		NotificationActivity a = start(nlIntent());
		drag(a, 0);
		assertTrue(a.isFinishing());
		assertTrue(broadcastSent("com.example.mail.REPLY"));
		assertFalse(broadcastSent("com.example.mail.ARCHIVE"));
		drag(start(nlIntent()), 2);
		assertTrue(broadcastSent("com.example.mail.ARCHIVE"));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void appearanceAndWindowSettingsApply() {
		mPrefs.setBackgroundType("color");
		mPrefs.setBackgroundColor("#336699");
		mPrefs.setForegroundColor("#FFCC00");
		mPrefs.setUsePreJBClock(true);
		mPrefs.setShowDate(false);
		mPrefs.setHandlerType("rectangle");
		mPrefs.setIsCustomBrightnessEnabled(true);
		mPrefs.setCustomBrightnessValue(0.3f);
		mPrefs.setClockLocationY(251);
		mPrefs.setMoreIconsLocationY(468);
		// With startInBackground set, the window is not asked to turn the screen on, and the flag
		// is reset to false once read.
		ActiveNotificationsApplication.startInBackground = true;
		NotificationActivity a = start(nlIntent());
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		// a second app's notification shows the hidden row at its stored y
		Intent chat = new Intent(NLService.FILTER_ACTION).setPackage(mApp.getPackageName());
		chat.putExtra(NLService.EXTRA_NOTIFICATION_ID, 7);
		chat.putExtra(NLService.EXTRA_PACKAGE_NAME, "com.example.chat");
		mApp.sendBroadcast(chat);
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertTrue(a.findViewById(R.id.llMoreNotifications).isShown());
		assertEquals(251, a.findViewById(R.id.llClock).getY(), 0.5f);
		assertEquals(468, a.findViewById(R.id.llMoreNotifications).getY(), 0.5f);
		assertEquals(0.3f, a.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		assertFalse(ActiveNotificationsApplication.startInBackground);
		assertEquals(Color.parseColor("#336699"),
				((ColorDrawable) a.findViewById(R.id.rlNotification).getBackground()).getColor());
		assertEquals(Color.parseColor("#FFCC00"), ((TextView) a.findViewById(R.id.txtMoreInfoTitle)).getCurrentTextColor());
		assertEquals(Color.parseColor("#FFCC00"), ((TextView) a.findViewById(R.id.clock_text)).getCurrentTextColor());
		// The pre-JB clock layout has no large time components, so the view is absent rather than
		// hidden.
		assertNull(a.findViewById(R.id.large_time_component_1));
		assertEquals(View.GONE, a.findViewById(R.id.date).getVisibility());
	}

	@Test
	public void otherNotificationsFromListAllShowAsMoreIcons() {
		// Starting the screen broadcasts LISTALL, and the replies arrive as FILTER_ACTION
		// broadcasts. The shown notification itself gets no icon, and the chat notification sent
		// twice fills only one slot. The ticker-only one takes the second slot, so ic_more_3 stays
		// gone.
		ActivityController<NotificationActivity> c = Robolectric.buildActivity(NotificationActivity.class, nlIntent()).setup();
		NotificationActivity a = c.get();
		boolean listAll = false;
		for (Intent i : shadowOf(mApp).getBroadcastIntents()) {
			listAll |= NLService.EXTRA_COMMAND_LISTALL.equals(i.getStringExtra(NLService.EXTRA_COMMAND));
		}
		assertTrue(listAll);
		Intent own = nlIntent().setAction(NLService.FILTER_ACTION).setComponent(null).setPackage(mApp.getPackageName());
		mApp.sendBroadcast(own);
		Intent chat = new Intent(NLService.FILTER_ACTION).setPackage(mApp.getPackageName());
		chat.putExtra(NLService.EXTRA_NOTIFICATION_ID, 7);
		chat.putExtra(NLService.EXTRA_PACKAGE_NAME, "com.example.chat");
		chat.putExtra(NLService.EXTRA_TITLE, "Carl");
		chat.putExtra(NLService.EXTRA_TEXT, "Hi");
		mApp.sendBroadcast(chat);
		mApp.sendBroadcast(chat);
		// the accessibility path: no title or text, only the ticker
		Intent ticker = new Intent(NLService.FILTER_ACTION).setPackage(mApp.getPackageName());
		ticker.putExtra(NLService.EXTRA_NOTIFICATION_ID, 8);
		ticker.putExtra(NLService.EXTRA_PACKAGE_NAME, PKG);
		ticker.putExtra(NLService.EXTRA_TICKER_TEXT, "Dan: Call me");
		// When the title and text are empty, the icon's title falls back to the app label, "Mail",
		// and its body to the ticker.
		ticker.putExtra(NLService.EXTRA_TITLE, "");
		ticker.putExtra(NLService.EXTRA_TEXT, "");
		mApp.sendBroadcast(ticker);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.findViewById(R.id.ic_more_1).isShown());
		assertEquals(View.GONE, a.findViewById(R.id.ic_more_3).getVisibility());
		a.findViewById(R.id.ic_more_1).performClick();
		assertEquals("Carl", text(a, R.id.txtMoreInfoIconsTitle));
		assertEquals("Hi", text(a, R.id.txtMoreInfoIconsBody));
		a.findViewById(R.id.ic_more_2).performClick();
		assertEquals("Mail", text(a, R.id.txtMoreInfoIconsTitle));
		assertEquals("Dan: Call me", text(a, R.id.txtMoreInfoIconsBody));
		// a new notification on the same screen starts with no stale icons
		c.newIntent(nlIntent());
		assertEquals(View.GONE, a.findViewById(R.id.ic_more_1).getVisibility());
	}

	@Test
	public void doubleTapRunsItsAction() {
		mPrefs.setDoubleTapAction("dismiss");
		NotificationActivity a = start(nlIntent());
		View root = a.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		// Two down/up pairs 60 ms apart, near the left edge a third of the way down, form the
		// double tap.
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP };
		for (int n = 0; n < actions.length; n++) {
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + n * 60, actions[n], 20, root.getHeight() / 3f, 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertEquals(ID, mPrefs.getLastDismissedNotificationID());
	}

	@Test
	public void removeScreenAndHideDaydreamBroadcastsCloseIt() {
		NotificationActivity a = start(nlIntent());
		// A removal broadcast for another id leaves the screen open; only the id on screen closes
		// it.
		Intent other = new Intent(NLService.FILTER_ACTION_REMOVE_NOTIFICATION_SCREEN);
		other.putExtra(NLService.EXTRA_NOTIFICATION_ID, ID + 1);
		other.setPackage(mApp.getPackageName());
		mApp.sendBroadcast(other);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.isFinishing());

		Intent mine = new Intent(NLService.FILTER_ACTION_REMOVE_NOTIFICATION_SCREEN);
		mine.putExtra(NLService.EXTRA_NOTIFICATION_ID, ID);
		mine.putExtra(NLService.EXTRA_PACKAGE_NAME, PKG);
		mine.setPackage(mApp.getPackageName());
		mApp.sendBroadcast(mine);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());

		// OnOffService's hide-daydream broadcast closes it too
		a = start(nlIntent());
		mApp.sendBroadcast(new Intent(NLService.FILTER_ACTION_HIDE_DAYDREAM).setPackage(mApp.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void privacyModeHidesTheText() {
		// In privacy mode the title falls back to the app name, and the body is hidden or empty
		// and never contains the message.
		mPrefs.setIsPrivacyModeEnabled(true);
		NotificationActivity a = start(nlIntent());
		assertEquals("Mail", text(a, R.id.txtMoreInfoTitle));
		TextView body = (TextView) a.findViewById(R.id.txtMoreInfoBody);
		assertFalse(body.isShown() && body.getText().length() > 0);
		assertFalse(body.getText().toString().contains("eight"));
	}

	@Test
	public void customTimeoutClosesTheScreenAfterItsPeriod() {
		mPrefs.setIsCustomTimeoutEnabled(true);
		// With a 5 s timeout, the screen is still open at 4 s and finished by 6 s.
		mPrefs.setCustomTimeoutPeriod(5);
		NotificationActivity a = start(nlIntent());
		shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
		assertFalse(a.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertTrue(a.isFinishing());
	}

	@Test
	public void breathingIsScheduledWhenTheScreenGoesOff() {
		mPrefs.setIsBreathingEnabled(true);
		// The interval is in seconds, as the 60,000 ms trigger check (with 5 s slack) shows.
		mPrefs.setBreathingInterval(60);
		ActivityController<NotificationActivity> c = Robolectric.buildActivity(NotificationActivity.class, nlIntent()).setup();
		AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
		assertNull(scheduledAlarm(am, BreathingIntentReceiver.class));
		long now = System.currentTimeMillis();
		// No breathing alarm exists while the screen is visible. Pausing and stopping schedules
		// one that delivers the original intent under "extra_notification", and resuming cancels
		// it.
		c.pause().stop();
		ShadowAlarmManager.ScheduledAlarm alarm = scheduledAlarm(am, BreathingIntentReceiver.class);
		assertNotNull(alarm);
		assertTrue(Math.abs(alarm.triggerAtTime - now - 60000) < 5000);
		Intent breathing = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(BreathingIntentReceiver.ACTION_BREATHING, breathing.getAction());
		Intent forwarded = breathing.getParcelableExtra("extra_notification");
		assertEquals(ID, forwarded.getIntExtra(NLService.EXTRA_NOTIFICATION_ID, -1));
		// back on screen: no breathing due
		c.start().resume();
		assertNull(scheduledAlarm(am, BreathingIntentReceiver.class));
	}

	/** The scheduled alarm that starts this component, beside the application's analytics alarm, or null. */
	static ShadowAlarmManager.ScheduledAlarm scheduledAlarm(AlarmManager am, Class<?> component) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			if (component.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) return alarm;
		}
		return null;
	}

	@Test
	public void pinOrPatternIsAskedBeforeUnlocking() {
		mPrefs.setTargetAction(0, "unlock");
		mPrefs.setLockscreenSecurity("pin");
		mPrefs.setLockscreenPIN("1234");
		NotificationActivity a = start(nlIntent());
		// The wrong PIN keeps the screen open, and the next drag asks again. Only the correct PIN
		// lets unlock finish the screen.
		String[] pins = { "9999", "1234" };
		for (String pin : pins) {
			drag(a, 0);
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertFalse(a.isFinishing());
			List<View> inputs = new ArrayList<View>();
			findViews(dialog.getWindow().getDecorView(), EditText.class, inputs);
			((EditText) inputs.get(0)).setText(pin);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(a.isFinishing());

		// The pattern check is a LockPatternActivity started for a result. A cancelled result
		// keeps the screen, and RESULT_OK finishes it.
		mPrefs.setLockscreenSecurity("pattern");
		mPrefs.setLockscreenPattern("123");
		a = start(nlIntent());
		drag(a, 0);
		assertFalse(a.isFinishing());
		Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, ask.getAction());
		shadowOf(a).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertFalse(a.isFinishing());
		shadowOf(a).receiveResult(ask, Activity.RESULT_OK, null);
		assertTrue(a.isFinishing());
	}
}
