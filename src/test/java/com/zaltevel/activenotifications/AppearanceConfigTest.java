/*
 * Drives NotificationAppearanceConfigActivity under Robolectric with native graphics. Sections are
 * chosen through the SectionSpinner, and the dialogs and started activities are answered the way a
 * user and the system would. Each test starts from fresh Preferences and a laid-out, idle
 * activity. Started activities are built from the intents the screen records, and their results
 * are handed back with receiveResult. Premium ownership is set through IabHelper and cleared after
 * every test.
 */
package com.zaltevel.activenotifications;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.karumi.dexter.DexterActivity;
import com.zaltevel.activenotifications.billing.IabHelper;

import eu.janmuller.android.simplecropimage.CropImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

/** NotificationAppearanceConfigActivity: each section of the action bar spinner, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppearanceConfigTest {
	/**
	 * Positions in the section spinner; position 3 is not used here.
	 */
	private static final int BACKGROUND = 0, FOREGROUND = 1, HANDLER = 2, SWIPE = 4, ORIENTATION = 5;
	/**
	 * Indices of preset swatches in the colour dialog's swatch row.
	 */
	private static final int SWATCH_RED = 3, SWATCH_BLUE = 5;

	private ActivityController<NotificationAppearanceConfigActivity> mController;
	private NotificationAppearanceConfigActivity mActivity;
	private Preferences mPrefs;

	@Before
	public void setUp() {
		Preferences.getInstance(RuntimeEnvironment.getApplication()).killInstance();
		mPrefs = Preferences.getInstance(RuntimeEnvironment.getApplication());
		mController = Robolectric.buildActivity(NotificationAppearanceConfigActivity.class).setup();
		mActivity = mController.get();
		// The spinner's callback after the first layout must not open a section, which the dialog
		// check below confirms.
		idle();
		assertNull("no dialog opens on start", ShadowDialog.getLatestDialog());
	}

	@After
	public void tearDown() {
		// Drops the purchases set by setOwnedForTest so premium does not carry into the next test.
		IabHelper.clearOwnedForTest();
	}

	@Test
	public void backgroundColourAndDefaultBackground() {
		selectSection(BACKGROUND);
		chooseItem(0); // colour
		pickSwatch(SWATCH_RED);
		// The swatch is stored as an upper-case hex string and also applied to the preview at
		// once.
		assertEquals("color", mPrefs.getBackgroundType());
		assertEquals("#FF0000", mPrefs.getBackgroundColor());
		assertEquals(Color.RED, ((ColorDrawable) mActivity.findViewById(R.id.rlNotification).getBackground()).getColor());

		// picking the same section again opens it again
		selectSection(BACKGROUND);
		chooseItem(2); // default background: the activity restarts with the wallpaper theme
		assertEquals("default_background", mPrefs.getBackgroundType());
		// A restart here means finishing this instance and starting a new one of the same class.
		assertTrue(mActivity.isFinishing());
		assertEquals(NotificationAppearanceConfigActivity.class.getName(),
				shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backgroundImageIsPickedCroppedAndShown() throws Exception {
		// Mounted storage and a granted write permission let Dexter approve the image flow without
		// asking.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A 300x100 solid blue JPEG served from a content URI acts as the gallery's answer.
		final Bitmap picked = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
		picked.eraseColor(Color.BLUE);
		final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picked.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		final Uri uri = Uri.parse("content://media/external/images/1");
		shadowOf(mActivity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg.toByteArray()));

		selectSection(BACKGROUND);
		chooseItem(1); // image
		assertEquals("image", mPrefs.getBackgroundType());
		// The image choice first asks Dexter for permission; running DexterActivity lets the flow
		// go on to the picker.
		final Intent dexter = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Robolectric.buildActivity(DexterActivity.class, dexter).setup();
		idle();

		final Intent pick = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Returning the URI from the picker leads the screen to start the crop activity.
		shadowOf(mActivity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

		final Intent crop = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		// The aspect ratio the screen asks the cropper for, used below to check the shown bitmap.
		final int aspectX = crop.getIntExtra("aspectX", 0), aspectY = crop.getIntExtra("aspectY", 0);
		final CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		// CropImage has set RESULT_OK by the end of setup, so its result intent can be handed
		// straight back.
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		shadowOf(mActivity).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

		final Bitmap shown = ((BitmapDrawable) mActivity.findViewById(R.id.rlNotification).getBackground()).getBitmap();
		// The 100-pixel-high source keeps its height, and the width follows the requested ratio
		// within 5 percent.
		assertEquals(100, shown.getHeight());
		assertEquals((float) aspectX / aspectY, (float) shown.getWidth() / shown.getHeight(), 0.05f);
		// The middle of the shown image is still mostly blue, so the picked picture is what is
		// shown.
		assertTrue(Color.blue(shown.getPixel(shown.getWidth() / 2, 50)) > 200);
	}

	@Test
	public void foregroundColourIsStoredAndColoursThePreview() {
		selectSection(FOREGROUND);
		// The foreground section opens straight on the colour swatches, with no list to choose
		// from.
		pickSwatch(SWATCH_BLUE);
		assertEquals("#0000FF", mPrefs.getForegroundColor());
		// Both the title and the body text of the info area take the new colour.
		assertEquals(Color.BLUE, ((TextView) mActivity.findViewById(R.id.txtMoreInfoTitle)).getCurrentTextColor());
		assertEquals(Color.BLUE, ((TextView) mActivity.findViewById(R.id.txtMoreInfoIconsBody)).getCurrentTextColor());
	}

	@Test
	public void handlerTypeAndOrientationAreStored() throws Exception {
		// the default circle handle is transparent in its corner, the rectangle fills it
		assertEquals(0, Color.alpha(handleBitmap().getPixel(1, 1)));
		selectSection(HANDLER);
		chooseItem(1);
		assertEquals("rectangle", mPrefs.getHandlerType());
		// Reads the handle by reflection from the glow pad's private field; a filled corner shows
		// the rectangle was loaded.
		assertTrue(Color.alpha(handleBitmap().getPixel(1, 1)) > 0);

		selectSection(ORIENTATION);
		chooseItem(1);
		assertEquals("landscape", mPrefs.getOrientation());
	}

	@Test
	public void swipeActionsArePremiumOnlyWhileUnpaid() {
		selectSection(SWIPE);
		// While unpaid, the swipe section opens a premium-only dialog instead of the editor.
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(mActivity.getString(R.string.notification_config_premium_only_diag_title),
				shadowOf(dialog).getTitle().toString());
		buyPremium(dialog); // the billing stand-in answers unpaid
		assertFalse(mPrefs.getIsPremium());
		assertFalse(mActivity.isEditSwipeActionsMode);

		// once the purchase is owned the section opens the swipe action editor
		IabHelper.setOwnedForTest(SettingsActivity.SKU_PREMIUM);
		// Premium is not yet stored in Preferences, so the section shows the dialog again; buying
		// now finds the owned purchase and stores premium.
		selectSection(SWIPE);
		buyPremium((AlertDialog) ShadowDialog.getLatestDialog());
		assertTrue(mPrefs.getIsPremium());
		// With premium stored, the same section now enters the editor.
		selectSection(SWIPE);
		assertTrue(mActivity.isEditSwipeActionsMode);
		assertEquals(mActivity.getString(R.string.notification_config_moreinfo_title),
				((TextView) mActivity.findViewById(R.id.txtMoreInfoTitle)).getText().toString());
	}

	@Test
	public void swipeActionTakesAnAppPickedForACustomShortcut() throws Exception {
		enterSwipeEditMode();
		final GlowPadView glowPad = (GlowPadView) mActivity.findViewById(R.id.glow_pad_view);
		// Triggering target 1 opens the list of actions for that target.
		mActivity.mOnTriggerListener.onTrigger(glowPad, 1);
		chooseItem(9); // custom shortcut
		assertEquals("custom_shortcut", mPrefs.getTargetAction(1));

		// The picker is started for a result and told which target it serves through
		// EXTRA_SHORTCUT_POSITION.
		final Intent pickerIntent = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		assertEquals(1, pickerIntent.getIntExtra(NotificationAppearanceConfigActivity.EXTRA_SHORTCUT_POSITION, -1));
		final ActivityPickerActivity picker = Robolectric.buildActivity(ActivityPickerActivity.class, pickerIntent).setup().get();
		final ListView list = picker.getListView();
		assertTrue(list.getAdapter().getCount() > 0);
		// The first listed app is clicked; the checks below need only its component to be stored.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertTrue(picker.isFinishing());
		final Intent result = shadowOf(picker).getResultIntent();
		final ComponentName app = ((Intent) result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent();

		// Copied before the result arrives, so the later read can show that the entry changed.
		final Drawable before = targetDrawables(glowPad)[1];
		shadowOf(mActivity).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), result);
		assertEquals(app, mPrefs.getTargetAppIntent(1).getComponent());
		// The first listed app is this app, so the stored icon resource names this package and the
		// shown icon is ic_launcher.
		assertEquals(mActivity.getPackageName(), mPrefs.getTargetAppShortcutResource(1).packageName);
		final Drawable shown = targetDrawables(glowPad)[1];
		assertNotSame(before, shown);
		// Drawables loaded separately are distinct objects, so the comparison goes through their
		// shared constant state.
		assertSame(mActivity.getResources().getDrawable(R.drawable.ic_launcher).getConstantState(), shown.getConstantState());
	}

	@Test
	public void doubleTapActionIsChosenOnlyInSwipeEditMode() {
		final View screen = mActivity.findViewById(R.id.rlNotification);
		doubleTap(screen);
		assertNull(ShadowDialog.getLatestDialog());

		enterSwipeEditMode();
		// In edit mode the same gesture opens the double-tap action list, whose item 1 stores off.
		doubleTap(screen);
		chooseItem(1);
		assertEquals("off", mPrefs.getDoubleTapAction());
	}

	@Test
	public void clockLocationIsDraggedStoredAndApplied() {
		// The change-clock-location action sent to the running activity switches it to clock
		// dragging once it has window focus.
		mController.newIntent(new Intent(NotificationAppearanceConfigActivity.INTENT_ACTION_CHANGE_CLOCK_LOCATION));
		mController.windowFocusChanged(true);
		idle();
		final View dragIcon = mActivity.findViewById(R.id.rlMoveClockIcon);
		assertEquals(View.VISIBLE, dragIcon.getVisibility());
		assertEquals(mActivity.getString(R.string.notification_config_moreinfo_clock_position_title),
				((TextView) mActivity.findViewById(R.id.txtMoreInfoTitle)).getText().toString());

		final long t = SystemClock.uptimeMillis();
		// Down, move and up at y 300 drag the icon as one gesture; the stored Y must differ from
		// -1 and match where the clock view now sits.
		dragIcon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
		dragIcon.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 300, 0));
		dragIcon.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 300, 0));
		final int stored = mPrefs.getClockLocationY();
		final View clock = mActivity.findViewById(R.id.llClock);
		assertNotEquals(-1, stored);
		assertEquals(stored, clock.getY(), 0.5f);

		// a new preview puts the clock at the stored location
		final NotificationAppearanceConfigActivity again =
				Robolectric.buildActivity(NotificationAppearanceConfigActivity.class).setup().get();
		idle();
		assertEquals(stored, again.findViewById(R.id.llClock).getY(), 0.5f);
	}

	private static void assertNotEquals(int unexpected, int actual) {
		assertFalse("unexpected " + actual, unexpected == actual);
	}

	/**
	 * Needs both the owned purchase and the stored premium flag, which is why the section is
	 * chosen twice around buyPremium.
	 */
	private void enterSwipeEditMode() {
		IabHelper.setOwnedForTest(SettingsActivity.SKU_PREMIUM);
		selectSection(SWIPE);
		buyPremium((AlertDialog) ShadowDialog.getLatestDialog());
		selectSection(SWIPE);
		assertTrue(mActivity.isEditSwipeActionsMode);
	}

	/** Presses "unlock now" and hands BuyPremiumActivity's answer back. */
	private void buyPremium(AlertDialog dialog) {
		// The positive button starts BuyPremiumActivity for a result; it has finished by the end
		// of setup, and its code and intent go back to the screen.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		final Intent buy = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		assertEquals(BuyPremiumActivity.class.getName(), buy.getComponent().getClassName());
		final BuyPremiumActivity buyActivity = Robolectric.buildActivity(BuyPremiumActivity.class, buy).setup().get();
		idle();
		assertTrue(buyActivity.isFinishing());
		shadowOf(mActivity).receiveResult(buy, shadowOf(buyActivity).getResultCode(), shadowOf(buyActivity).getResultIntent());
	}

	private void selectSection(int position) {
		((SectionSpinner) mActivity.findViewById(R.id.section_spinner)).setSelection(position);
		idle();
	}

	private void chooseItem(int which) {
		final MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		final ListView list = dialog.getListView();
		// getView builds a row for the click, and the position doubles as the id.
		list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
		idle();
	}

	/** Clicks a preset swatch of the colour dialog, then its OK button. */
	private void pickSwatch(int swatch) {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		// The first child of the content frame is the dialog's root; its child 4 is the swatch row
		// and child 5 the OK button.
		final ViewGroup root = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) root.getChildAt(4)).getChildAt(swatch).performClick();
		root.getChildAt(5).performClick();
		idle();
	}

	/** Double taps the window where it shows the screen's background, as a finger would. */
	private static void doubleTap(View view) {
		final View root = view.getRootView();
		final float y = root.getHeight() / 3f;
		final long t = SystemClock.uptimeMillis();
		// The two taps come 150 ms apart at the same point, close enough in time and place to
		// count as a double tap.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 20, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 20, y, 0));
		idle();
	}

	private Bitmap handleBitmap() throws Exception {
		final Field field = GlowPadView.class.getDeclaredField("mHandleDrawable");
		field.setAccessible(true);
		return ((BitmapDrawable) field.get(mActivity.findViewById(R.id.glow_pad_view))).getBitmap();
	}

	private static Drawable[] targetDrawables(GlowPadView glowPad) throws Exception {
		final Field field = GlowPadView.class.getDeclaredField("mTargetDrawables");
		field.setAccessible(true);
		// A copy, so later changes to the glow pad's array do not alter a drawable captured
		// earlier.
		return ((Drawable[]) field.get(glowPad)).clone();
	}

	private static void idle() {
		// Runs everything posted to the main looper, so dialogs, results and restarts have taken
		// effect before the next step.
		shadowOf(getMainLooper()).idle();
	}
}
