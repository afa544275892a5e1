/*
 * Configures the look of a notification lock screen by showing a live preview and saving each
 * choice through the Preferences singleton. A fake action bar spinner routes to sections: dialogs
 * for background, foreground color, ring shape, orientation and double-tap action, a separate
 * settings activity for clock and misc options, and an edit mode for the four swipe targets of the
 * GlowPadView. Results from the gallery, crop, app picker and purchase screens come back through
 * onActivityResult, keyed by request code. The swipe-edit and clock-placement mode flags are
 * shared by the touch listeners, the trigger listener and the lifecycle callbacks, and the screen
 * closes only once some target is set to unlock.
 */
package com.zaltevel.activenotifications;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.zaltevel.activenotifications.util.SharedFunctions;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import de.devmil.common.ui.color.ColorSelectorDialog;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * Activity hosting the preview; the layout is inflated once in onCreate and many methods look
 * views up again by id, so those ids must stay in the notification layout.
 */
@SuppressWarnings("deprecation")
public class NotificationAppearanceConfigActivity extends Activity {
	/* Config Container */
	private Context mContext = this;

	int COLOR_PICKER_BACKGROUND = 0;

	/* Foreground Color */
	int mForegroundColor;

	/* Fade-in & Out of GlowPadView */
	private ObjectAnimator mAnim;
	private ObjectAnimator mAnimMoreInfo;

	/**
	 * Request codes 0 to 3 are distinct so onActivityResult can tell the app picker, gallery, crop
	 * and purchase results apart by switching on them.
	 */
	private static final int RQ_BUY_PREMIUM = 3;

	/**
	 * Set true in onCreate before the spinner is configured, so the spinner's first onItemSelected
	 * opens no section dialog; the listener clears it on that first call.
	 */
	boolean blockFirstStartAction = false;
	/**
	 * True while the user edits swipe targets; onTrigger opens the target action dialog, and a
	 * double tap opens the double-tap dialog, only in this mode.
	 */
	boolean isEditSwipeActionsMode = false;
	/**
	 * True while the clock and more-icons drag handles are shown; onResume, onWindowFocusChanged
	 * and onReleased branch on it.
	 */
	boolean isChangeClockLocationMode = false;

	/* Bitmap for custom shortcut icon */
	private Bitmap mBitmap;

	/* Select app activity */
	private static final int RQ_CROP_BACKGROUND_IMAGE = 2;
	private static final int PICK_CUSTOM_APP = 0;
	/**
	 * Loads resources of other packages for shortcut icons; assigned in onCreate, before onResume
	 * first calls loadCurrentActions, which may need it.
	 */
	PackageManager mPackageManager;

	/* Background Image activities */
	private static final int RQ_PICK_BACKGROUND_IMAGE = 1;

	/* GlowPad View */
	private GlowPadView mGlowPadView;

	/* Notification Incoming View */
	RelativeLayout rlNotification;

	/* More Info... View */
	private View mFadeView;
	private View mMoreInfoView;

	/* Shared action buttons on the actionbar */
	ViewGroup actionBarContainer;

	/* Currently picked colors */
	int pickedForegroundColor;
	/**
	 * Last colors delivered by the color pickers; each is also written to preferences as a
	 * six-digit hex string.
	 */
	int pickedBackgroundColor;

	/**
	 * Checked against the launching intent's action in onResume to open the purchase dialog.
	 */
	public static final String INTENT_ACTION_SHOW_PREMIUM_ONLY_DIALOG = "action_show_premium_dialog";

	/**
	 * The EXTRA_START_SECTION is a string extra that holds the name
	 * of the section that is displayed when this activity is started.
	 * The possible constant values for this extra are
	 * <ul>
	 * <li>{@link #SECTION_VALUE_BACKGROUND}</li>
	 * <li>{@link #SECTION_VALUE_FOREGROUND_COLOR}</li>
	 * <li>{@link #SECTION_VALUE_NOTIFICATION_BORDER}</li>
	 * <li>{@link #SECTION_VALUE_CLOCK_OPTIONS}</li>
	 * <li>{@link #SECTION_VALUE_SWIPE_ACTIONS}</li>
	 * <li>{@link #SECTION_VALUE_LOCK_SCREEN_ORIENTATION}</li>
	 * <li>{@link #SECTION_VALUE_MISC}</li>
	 * </ul>
	 */
	public static final String EXTRA_START_SECTION =
			"com.zaltevel.activenotifications.extra.START_SECTION";

	/**
	 * Start section value that corresponds to the "Background" section
	 */
	public static final String SECTION_VALUE_BACKGROUND =
			"background";
	public static final String SECTION_VALUE_FOREGROUND_COLOR =
			"foreground_color";
	public static final String SECTION_VALUE_NOTIFICATION_BORDER =
			"notification_border";
	public static final String SECTION_VALUE_CLOCK_OPTIONS =
			"clock_options";
	public static final String SECTION_VALUE_SWIPE_ACTIONS =
			"swipe_actions";
	public static final String SECTION_VALUE_LOCK_SCREEN_ORIENTATION =
			"lock_screen_orientation";
	public static final String SECTION_VALUE_MISC =
			"misc";

	/**
	 * Checked only in onNewIntent, so it switches an already running instance into clock placement
	 * mode.
	 */
	public static final String INTENT_ACTION_CHANGE_CLOCK_LOCATION =
			"action_change_clock_location";

	/**
	 * Default value for {@link #EXTRA_START_SECTION} that says to
	 * start at the default section.
	 */
	public static final int START_SECTION_BACKGROUND = 0;

	/**
	 * Never reassigned here; used as the spinner's initial position in setupActionBar.
	 */
	private int mStartSection = START_SECTION_BACKGROUND;

	/**
	 * Logging tag
	 */
	private static final String TAG = "NAConfigActivity";

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {

		// The theme depends on the stored background type and is set before super.onCreate and
		// setContentView so the window uses it; changing the type to default later needs a
		// restart, which showBackgroundSelectionDialog does.
		final String backgroundType = Preferences.getInstance(mContext).getBackgroundType();

		if (backgroundType.equals("default_background")) {
			setTheme(R.style.Alp_Theme_Dark_Fullscreen_Wallpaper);
		} else {
			setTheme(R.style.Alp_Theme_Dark_Fullscreen_NoAnimation);
		}

		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");

		// Low profile dims the system bars on API 14 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

		setContentView(R.layout.notification);

		mGlowPadView = (GlowPadView) findViewById(R.id.glow_pad_view);
		mGlowPadView.setOnTriggerListener(mOnTriggerListener);

		// mFadeView and clockView both refer to the clock container, so the fades through
		// mFadeView also affect the clock that can be dragged.
		mFadeView = (RelativeLayout) findViewById(R.id.llClock);
		mMoreInfoView = (LinearLayout) findViewById(R.id.rlMoreInfo);

		rlNotification = (RelativeLayout) findViewById(R.id.rlNotification);
		clockView = (RelativeLayout) findViewById(R.id.llClock);
		moreNotificationsView = (LinearLayout) findViewById(R.id.llMoreNotifications);

		// Runs after clockView and moreNotificationsView are looked up, since it positions both.
		setupClock();

		// The default background needs no work here beyond the theme chosen above; only color and
		// image are applied to the root layout.
		if (backgroundType.equals("color")) {
			final String storedBackgroundColor = Preferences.getInstance(mContext).getBackgroundColor();
			int mBackgroundColor = Color.parseColor(storedBackgroundColor);

			rlNotification = (RelativeLayout) findViewById(R.id.rlNotification);
			rlNotification.setBackgroundColor(mBackgroundColor);
		} else if (backgroundType.equals("image")) {
			showBackgroundImage();
		}

		final String storedForegroundColor = Preferences.getInstance(mContext).getForegroundColor();
		// Must follow the GlowPadView lookup, because assignForegroundColor also sets its point
		// drawable and color.
		assignForegroundColor(storedForegroundColor);

		// The more-info area is laid out visible but fully transparent, so the alpha animations in
		// doTransitionMoreInfo can fade it in and out.
		mMoreInfoView.setVisibility(View.VISIBLE);
		mMoreInfoView.setAlpha(0);

		// Bottom padding of the root layout is removed while the other three sides keep theirs.
		RelativeLayout rlNotification = (RelativeLayout) findViewById(R.id.rlNotification);
		rlNotification.setPadding(
				rlNotification.getPaddingLeft(),
				rlNotification.getPaddingTop(),
				rlNotification.getPaddingRight(),
				0);

		// Starts with the how-to text, the same text both edit modes restore when they are
		// switched off.
		setMoreInfo(
				getString(R.string.notification_config_moreinfo_howto_title),
				getString(R.string.notification_config_moreinfo_howto_message),
				System.currentTimeMillis(), "", "");

		// The time label is hidden here, although setMoreInfo still writes the current time into
		// it.
		TextView txtMoreInfoTime = (TextView) findViewById(R.id.txtMoreInfoTime);
		txtMoreInfoTime.setVisibility(View.GONE);

		/* GestureDetector to detect double taps on the screen */
		mScreenGestureDetector = new GestureDetector(this, new ScreenDoubleTapListener());

		/* Listen for double tap gestures on our custom lockscreen background */
		rlNotification.setOnTouchListener(mScreenOnTouchListener);

		// The clock forwards touches to the same gesture detector, so double taps on it count as
		// taps on the screen.
		clockView.setOnTouchListener(mScreenOnTouchListener);
		mGlowPadView.setOnTouchListener(mGlowPadViewOnTouchListener);

		/* The button that closes this activity */
		Button btnDone = (Button) findViewById(R.id.btnDone);
		btnDone.setTextColor(mForegroundColor);
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				checkIfAnyActionIsUnlock();
			}
		});

		mGlowPadView.showTargets(true);
		mPackageManager = getPackageManager();
		blockFirstStartAction = true;

		rlMoveClockIcon = (RelativeLayout) findViewById(R.id.rlMoveClockIcon);
		rlMoveMoreIconsIcon = (RelativeLayout) findViewById(R.id.rlMoveMoreIconsIcon);

		setupActionBar();

		rootView = (ViewGroup) findViewById(android.R.id.content);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");

		/* Expand the GlowPadView after a short delay */
		Handler mExpandGlowPadViewHandler = new Handler();
		// After 1.5 s the targets are either expanded with the more-info area faded in or, in
		// clock placement mode, collapsed so the drag handles stay usable.
		mExpandGlowPadViewHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!isChangeClockLocationMode) {
					showExpandedGlowPadView();
				} else {
					mGlowPadView.hideTargets(true, false);
				}
			}
		}, 1500);

		final String dotsType = Preferences.getInstance(mContext).getDotsType();
		Drawable pointDrawable;
		// Any dots type other than none and dots gets the tinted glow dot; those two get an empty
		// point and an empty outer ring. assignForegroundColor below sets the point drawable again
		// from the hide-point-cloud preference, so its choice is the one that remains.
		if (!dotsType.equals("none") && !dotsType.equals("dots")) {
			pointDrawable = getResources().getDrawable(R.drawable.ic_lockscreen_glowdot);
			pointDrawable.setColorFilter(SharedFunctions.getColorFilter(mForegroundColor));
		} else {
			pointDrawable = getResources().getDrawable(R.drawable.ic_empty);
			mGlowPadView.setOuterRingDrawable(getResources(), R.drawable.ic_empty);
		}
		mGlowPadView.setPointDrawable(pointDrawable);

		/* Apply clock location preferences */
		setupClock();

		final String storedForegroundColor = Preferences.getInstance(mContext).getForegroundColor();
		assignForegroundColor(storedForegroundColor);

		// Shows the default contact picture, clipped to a circle, so the preview matches a
		// notification that has a contact photo.
		if (Preferences.getInstance(mContext).getShowContactPic()) {
			Drawable drawableDefaultContactPicture = getResources().getDrawable(R.drawable.ic_default_contact_picture);
			Bitmap mDefaultContactPicture = ((BitmapDrawable) drawableDefaultContactPicture).getBitmap();
			setContactPicture(mDefaultContactPicture);
		} else {
			RelativeLayout rlMoreInfoContactPicture = (RelativeLayout) findViewById(R.id.rlMoreInfoContactPicture);
			rlMoreInfoContactPicture.setVisibility(View.GONE);
		}

		// The start section is applied once: the extra is removed after selecting it, so later
		// resumes keep the section the user picked.
		if (getIntent().getStringExtra(EXTRA_START_SECTION) != null) {
			String selectedSection = getIntent().getStringExtra(EXTRA_START_SECTION);

			SectionSpinner sectionSpinner = (SectionSpinner) actionBarContainer.findViewById(R.id.section_spinner);
			// A section name that is not in SECTION_VALUES maps to index 0, the background
			// section.
			int selectedId = getIdForArrayValue(selectedSection, SECTION_VALUES);
			sectionSpinner.setSelection(selectedId);

			getIntent().removeExtra(EXTRA_START_SECTION);
		}

		// Reapplies the four target drawables from preferences on every resume.
		loadCurrentActions();

		// Setting the action to an empty string keeps later resumes from showing the dialog again.
		if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals(INTENT_ACTION_SHOW_PREMIUM_ONLY_DIALOG)) {
			Log.i(TAG, "Intent received, showing premium-only dialog");
			getIntent().setAction("");
			showPremiumOnlyDialog();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Only the clock-location action is acted on; getIntent is not replaced here, so onResume
		// still reads the intent that started the activity.
		if (intent.getAction() != null && intent.getAction().equals(INTENT_ACTION_CHANGE_CLOCK_LOCATION)) {
			setChangeClockLocationMode(true);
			Log.i(TAG, "Intent received, entering clock location mode");
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		Log.i(TAG, "onPause");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
	}

	/**
	 * Labels and values are parallel arrays: spinner position i shows SECTION_LABELS[i] and
	 * selects SECTION_VALUES[i], so both must keep the same order and length.
	 */
	private static final int[] SECTION_LABELS = {
			R.string.notification_config_spinner_background,
			R.string.notification_config_spinner_foreground_color,
			R.string.notification_config_spinner_notification_border,
			R.string.notification_config_spinner_clock_options,
			R.string.notification_config_spinner_swipe_actions,
			R.string.notification_config_spinner_lock_screen_orientation,
			R.string.notification_config_spinner_misc
	};

	private static final String[] SECTION_VALUES = {
			"background",
			"foreground_color",
			"notification_border",
			"clock_options",
			"swipe_actions",
			"lock_screen_orientation",
			"misc"
	};

	/**
	 * Set up a fake ActionBar-style spinner for navigation.
	 *
	 */
	private void setupActionBar() {
		// Inflates through a Holo theme wrapper so the bar and its popup menu get dark styling
		// whatever the activity theme is.
		final Context darkThemeContext = new ContextThemeWrapper(this, android.R.style.Theme_Holo);
		final LayoutInflater inflater = (LayoutInflater) darkThemeContext.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		actionBarContainer = (ViewGroup) findViewById(R.id.actionbar_container);
		actionBarContainer.setVisibility(View.VISIBLE);
		// The bar layout is attached into actionbar_container itself, so its views are found
		// through actionBarContainer.
		inflater.inflate(R.layout.notification_configure_actionbar, actionBarContainer, true);

		actionBarContainer.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "Done");
				checkIfAnyActionIsUnlock();
			}
		});
		actionBarContainer.findViewById(R.id.action_overflow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The overflow menu is built fresh from dc_configure_overflow on each click.
				final PopupMenu actionOverflowMenu = new PopupMenu(darkThemeContext, view);
				actionOverflowMenu.inflate(R.menu.dc_configure_overflow);
				actionOverflowMenu.show();
				actionOverflowMenu.setOnMenuItemClickListener(mActionOverflowClickListener);
			}
		});

		SectionSpinner sectionSpinner = (SectionSpinner) actionBarContainer.findViewById(R.id.section_spinner);
		sectionSpinner.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return SECTION_LABELS.length;
			}

			@Override
			public Object getItem(int position) {
				return SECTION_LABELS[position];
			}

			@Override
			public long getItemId(int position) {
				// Item ids are position plus one; nothing in this activity reads them.
				return position + 1;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A given convertView is reused; only its label text is set on each call.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.dc_list_item_configure_ab_spinner,
							parent, false);
				}

				((TextView) convertView.findViewById(android.R.id.text1))
						.setText(getString(SECTION_LABELS[position]));

				return convertView;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.dc_list_item_configure_ab_spinner_dropdown,
							parent, false);
				}

				((TextView) convertView.findViewById(android.R.id.text1))
						.setText(getString(SECTION_LABELS[position]));

				return convertView;
			}
		});
		sectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
				// The position indexes SECTION_VALUES directly, so the adapter count must not
				// exceed that array's length.
				final String mSection = SECTION_VALUES[position];
				Log.i(TAG, "Section selected: " + mSection);

				if (!blockFirstStartAction) switchToSection(mSection);
				blockFirstStartAction = false;

			}

			@Override
			public void onNothingSelected(AdapterView<?> spinner) {
				// Nothing
			}
		});
		sectionSpinner.setSelection(mStartSection);
	}

	private PopupMenu.OnMenuItemClickListener mActionOverflowClickListener
	= new PopupMenu.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem menuItem) {
			// Only the extensions item is handled: it opens a store search in a new task and
			// returns true; other items return false.
			switch (menuItem.getItemId()) {
			case R.id.action_get_more_extensions:
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/search?q=DashClock+Extension&c=apps"))
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				return true;
			default:
				return false;
			}
		}
	};

	/**
	 * Attach and show the different clocks, or hide them if it was disabled in Preferences
	 */
	private void setupClock() {
		Log.i(TAG, "ShowClock: " + Preferences.getInstance(mContext).getShowClock());
		// Clock visibility, layout, date and vertical position all come from preferences; a hidden
		// clock uses INVISIBLE, which keeps its space in the layout.
		if (Preferences.getInstance(mContext).getShowClock()) {
			final RelativeLayout clockView = (RelativeLayout) findViewById(R.id.llClock);
			clockView.setVisibility(View.VISIBLE);
			// The thin layout replaces the container's children, so the clock and date views
			// looked up later come from it.
			if (Preferences.getInstance(mContext).getUsePreJBClock()) {
				clockView.removeAllViews();
				clockView.addView(View.inflate(this, R.layout.clock_widget_thin, null));
			}
			final boolean showDate = Preferences.getInstance(mContext).getShowDate();
			final View dateView = findViewById(R.id.date);
			if (showDate) {
				dateView.setVisibility(View.VISIBLE);
			} else {
				dateView.setVisibility(View.GONE);
			}

			// -1 means no saved position. The animator goes from destinationY to the same value,
			// so it only places the clock at once; for example a stored 340 puts the clock's y at
			// 340.
			final int destinationY = Preferences.getInstance(mContext).getClockLocationY();
			if (destinationY != -1) {
				clockAnimY = ObjectAnimator.ofFloat(clockView, "y", destinationY, destinationY);
				clockAnimY.start();
			}
		} else {
			final RelativeLayout clockView = (RelativeLayout) findViewById(R.id.llClock);
			clockView.setVisibility(View.INVISIBLE);
		}

		/* Move "more icons" to user defined position, if available */
		final int moreIconsDestinationY = Preferences.getInstance(mContext).getMoreIconsLocationY();
		// Unlike the clock, the more-icons row animates from y 0 to its saved y, and this runs
		// even when the clock is hidden.
		if (moreIconsDestinationY != -1) {
			Log.i(TAG, "Moving more icons to location: " + moreIconsDestinationY);
			moreIconsAnimY = ObjectAnimator.ofFloat(moreNotificationsView, "y", 0, moreIconsDestinationY);
			moreIconsAnimY.start();
		}
	}

	private void switchToSection(String mSection) {
		/* Disable edit swipe actions mode and clock location mode */
		setEditSwipeActionsMode(false);
		setChangeClockLocationMode(false);

		if (mSection.equals(SECTION_VALUE_BACKGROUND)) {
			showBackgroundSelectionDialog();
		} else if (mSection.equals(SECTION_VALUE_FOREGROUND_COLOR)) {
			showForegroundColorPicker();
		} else if (mSection.equals(SECTION_VALUE_NOTIFICATION_BORDER)) {
			showHandlerTypeSelectionDialog();
		} else if (mSection.equals(SECTION_VALUE_CLOCK_OPTIONS)) {
			// Clock and misc options are edited in a separate settings activity, told which page
			// to show by the extra_key_preferences extra.
			final Intent mConfigPreferencesIntent = new Intent(mContext, NotificationAppearanceConfigSettingsActivity.class);
			mConfigPreferencesIntent.putExtra("extra_key_preferences", "extra_clock");
			startActivity(mConfigPreferencesIntent);
		} else if (mSection.equals(SECTION_VALUE_SWIPE_ACTIONS)) {
			// Swipe editing needs premium; without it the purchase dialog appears instead.
			if (Preferences.getInstance(mContext).getIsPremium()) {
				setEditSwipeActionsMode(true);
			} else {
				showPremiumOnlyDialog();
			}
		} else if (mSection.equals(SECTION_VALUE_LOCK_SCREEN_ORIENTATION)) {
			showLockScreenOrientationSelectionDialog();
		} else if (mSection.equals(SECTION_VALUE_MISC)) {
			final Intent mConfigPreferencesIntent = new Intent(mContext, NotificationAppearanceConfigSettingsActivity.class);
			mConfigPreferencesIntent.putExtra("extra_key_preferences", "extra_misc");
			startActivity(mConfigPreferencesIntent);
		}
	}

	private void showPremiumOnlyDialog() {
		// The price string fills the format placeholder of both the dialog message and the
		// positive button text.
		final String mPrice = getString(R.string.premium_features_price);
		final String diagMessage = String.format(getString(R.string.notification_config_premium_only_diag_message), mPrice);
		final String btnUnlock = String.format(getString(R.string.notification_config_premium_only_diag_btn_unlock_now), mPrice);
		final AlertDialog adUnlockPremiumFeatures = new AlertDialog.Builder(mContext).create();

		adUnlockPremiumFeatures.setTitle(getString(R.string.notification_config_premium_only_diag_title));
		adUnlockPremiumFeatures.setMessage(diagMessage);
		adUnlockPremiumFeatures.setButton(AlertDialog.BUTTON_POSITIVE, btnUnlock, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final Intent i = new Intent(mContext, BuyPremiumActivity.class);
				// The purchase screen's answer arrives in onActivityResult under RQ_BUY_PREMIUM.
				startActivityForResult(i, RQ_BUY_PREMIUM);
			}
		});
		adUnlockPremiumFeatures.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), (DialogInterface.OnClickListener) null);
		adUnlockPremiumFeatures.show();
	}

	private void showBackgroundSelectionDialog() {
		final String backgroundType = Preferences.getInstance(mContext).getBackgroundType();

		// Preselects the stored type's index in background_type_values; the entries and values
		// arrays are parallel.
		final int selectedId = getIdForArrayValue(backgroundType, R.array.background_type_values);

		new MaterialDialog.Builder(mContext)
		.title(R.string.settings_custombackground_title)
		.theme(Theme.LIGHT)
		.negativeText(R.string.cancel)
		.items(R.array.background_type_entries)
		.itemsCallbackSingleChoice(selectedId, new MaterialDialog.ListCallbackSingleChoice() {
			@Override
			public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
				Log.i(TAG, "which: " + which);
				String backgroundType = getArrayValueFromId(which, R.array.background_type_values);

				Preferences.getInstance(mContext).setBackgroundType(backgroundType);
				Log.i(TAG, "backgroundType: " + backgroundType);
				dialog.dismiss();

				// The default background takes effect only by restarting, because onCreate picks
				// the theme; color and image open their pickers next. The type is saved before
				// either picker opens, so cancelling a picker still leaves the new type stored.
				if (backgroundType.equals("default_background")) {
					finish();
					startActivity(new Intent(mContext, NotificationAppearanceConfigActivity.class));
				} else if (backgroundType.equals("color")) {
					showBackgroundColorPicker();
				} else if (backgroundType.equals("image")) {
					showBackgroundImagePicker();
				}
				return true;
			}
		})
		.show();
	}

	private de.devmil.common.ui.color.ColorSelectorDialog.OnColorChangedListener mOnBackgroundColorChangedListenerDevmil
	= new de.devmil.common.ui.color.ColorSelectorDialog.OnColorChangedListener() {
		@Override
		public void colorChanged(int color) {
			pickedBackgroundColor = color;

			// The preview updates as each color arrives, and the preference is written right away
			// rather than when the dialog closes.
			rlNotification.setBackgroundColor(pickedBackgroundColor);
			// Alpha is masked off before formatting, so the string always has six hex digits; for
			// example 0xFF336699 becomes "#336699".
			String hexColor = String.format("#%06X", 0xFFFFFF & pickedBackgroundColor);
			Preferences.getInstance(mContext).setBackgroundColor(hexColor);
		}
	};

	private void showBackgroundColorPicker() {
		final int currentColor = Color.parseColor(Preferences.getInstance(mContext).getBackgroundColor());

		de.devmil.common.ui.color.ColorSelectorDialog mColorPicker =
				new de.devmil.common.ui.color.ColorSelectorDialog(mContext, mOnBackgroundColorChangedListenerDevmil, currentColor);
		mColorPicker.setTitle(getString(R.string.settings_custombackground_colorpicker_diag_title));
		mColorPicker.show();
	}

	private void showBackgroundImagePicker() {
		// Gallery picking requests WRITE_EXTERNAL_STORAGE first, because the chosen image is
		// copied to external storage; on denial nothing happens, and when a rationale is due the
		// request simply continues without one.
		Dexter.checkPermission(new PermissionListener() {
			@Override
			public void onPermissionGranted(PermissionGrantedResponse response) {
				showBackgroundImagePickerActual();
			}

			@Override
			public void onPermissionDenied(PermissionDeniedResponse response) {
			}

			@Override
			public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
				token.continuePermissionRequest();
			}
		}, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private void showBackgroundImagePickerActual() {
		try {
			final Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setType("image/*");
			intent.putExtra("return-data", false);
			// The picked image's URI comes back in onActivityResult under
			// RQ_PICK_BACKGROUND_IMAGE.
			startActivityForResult(intent, RQ_PICK_BACKGROUND_IMAGE);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "No gallery app found", Toast.LENGTH_LONG).show();
		}
	}

	private de.devmil.common.ui.color.ColorSelectorDialog.OnColorChangedListener mOnForegroundColorChangedListenerDevmil
	= new de.devmil.common.ui.color.ColorSelectorDialog.OnColorChangedListener() {
		@Override
		public void colorChanged(int color) {
			pickedForegroundColor = color;
			String hexColor = String.format("#%06X", 0xFFFFFF & pickedForegroundColor);
			// The color goes through the same hex format as the background, so the preview and the
			// stored value use one parsed color with full opacity.
			assignForegroundColor(hexColor);

			Preferences.getInstance(mContext).setForegroundColor(hexColor);
		}
	};

	private void showForegroundColorPicker() {
		final int currentColor = Color.parseColor(Preferences.getInstance(mContext).getForegroundColor());

		de.devmil.common.ui.color.ColorSelectorDialog mColorPicker =
				new de.devmil.common.ui.color.ColorSelectorDialog(mContext, mOnForegroundColorChangedListenerDevmil, currentColor);
		mColorPicker.setTitle(getString(R.string.settings_customforeground_colorpicker_diag_title));
		mColorPicker.show();
	}

	private void showHandlerTypeSelectionDialog() {
		final String handlerType = Preferences.getInstance(mContext).getHandlerType();

		final int selectedId = getIdForArrayValue(handlerType, R.array.handler_type_values);

		new MaterialDialog.Builder(mContext)
		.title(R.string.settings_handler_type_title)
		.items(R.array.handler_type_entries)
		.theme(Theme.LIGHT)
		.itemsCallbackSingleChoice(selectedId, new MaterialDialog.ListCallbackSingleChoice() {
			@Override
			public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
				Log.i(TAG, "which: " + which);
				String handlerType = getArrayValueFromId(which, R.array.handler_type_values);

				// Saved before loadCurrentActions because combineWithHandler reads the handler
				// type from preferences while it rebuilds the handle drawable.
				Preferences.getInstance(mContext).setHandlerType(handlerType);
				Log.i(TAG, "handlerType: " + handlerType);
				dialog.dismiss();

				/* Re-assign target action drawables */
				loadCurrentActions();

				/* Hide the targets */
				mGlowPadView.hideTargets(true, true);

				/* Switch between the main info and the "more info" area */
				doTransition(mFadeView, 1f);
				doTransitionMoreInfo(mMoreInfoView, 0f);

				/* Show handler */
				mGlowPadView.showHandle();

				return true;
			}
		})
		.show();
	}

	private void showLockScreenOrientationSelectionDialog() {
		final String lockScreenOrientation = Preferences.getInstance(mContext).getOrientation();

		final int selectedId = getIdForArrayValue(lockScreenOrientation, R.array.orientation_values);

		new MaterialDialog.Builder(mContext)
		.title(R.string.settings_lock_orientation_title)
		.theme(Theme.LIGHT)
		.items(R.array.orientation_entries)
		.itemsCallbackSingleChoice(selectedId, new MaterialDialog.ListCallbackSingleChoice() {
			@Override
			public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
				Log.i(TAG, "which: " + which);
				String lockScreenOrientation = getArrayValueFromId(which, R.array.orientation_values);

				// Only stored; nothing in this activity applies the orientation.
				Preferences.getInstance(mContext).setOrientation(lockScreenOrientation);
				Log.i(TAG, "lockScreenOrientation: " + lockScreenOrientation);
				dialog.dismiss();
				return true;
			}
		})
		.show();
	}

	/**
	 * Assign foreground color to all necessary text labels, icon masks and clocks
	 * @param color - Hexadecimal color value
	 */
	@SuppressLint("NewApi")
	private void assignForegroundColor(String color) {
		// Parses a string such as "#RRGGBB"; the resulting int colors every label, clock part,
		// point drawable and the GlowPadView, and setHandlerAndTargetDrawable reads it later for
		// tinting.
		mForegroundColor = Color.parseColor(color);

		final TextView txtMoreInfoTitle 		= (TextView) findViewById(R.id.txtMoreInfoTitle);
		final TextView txtMoreInfoBody			= (TextView) findViewById(R.id.txtMoreInfoBody);
		final TextView txtMoreInfoTime			= (TextView) findViewById(R.id.txtMoreInfoTime);
		final TextView txtMoreInfoIconsTitle	= (TextView) findViewById(R.id.txtMoreInfoIconsTitle);
		final TextView txtMoreInfoIconsBody		= (TextView) findViewById(R.id.txtMoreInfoIconsBody);
		final TextView txtMoreInfoIconsTime		= (TextView) findViewById(R.id.txtMoreInfoIconsTime);

		txtMoreInfoTitle.setTextColor(mForegroundColor);
		txtMoreInfoBody.setTextColor(mForegroundColor);
		txtMoreInfoTime.setTextColor(mForegroundColor);
		txtMoreInfoIconsTitle.setTextColor(mForegroundColor);
		txtMoreInfoIconsBody.setTextColor(mForegroundColor);
		txtMoreInfoIconsTime.setTextColor(mForegroundColor);

		if (Preferences.getInstance(mContext).getShowClock()) {
			// Which clock views exist depends on the layout: the thin clock layout, and devices
			// below API 17, use clock_text and date_text, while others use the TextClock
			// components.
			if (Preferences.getInstance(mContext).getUsePreJBClock() || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				final TextView clock_text = (TextView) findViewById(R.id.clock_text);
				final TextView date_text = (TextView) findViewById(R.id.date_text);

				clock_text.setTextColor(mForegroundColor);
				date_text.setTextColor(mForegroundColor);
			} else {
				// The version is tested again so TextClock, added in API 17, is only touched on
				// those versions.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					final TextClock large_time_component_1 = (TextClock) findViewById(R.id.large_time_component_1);
					final TextClock large_time_component_2 = (TextClock) findViewById(R.id.large_time_component_2);
					final TextClock date_component_1 = (TextClock) findViewById(R.id.date_component_1);
					final TextClock date_component_2 = (TextClock) findViewById(R.id.date_component_2);
					final TextClock date_component_3 = (TextClock) findViewById(R.id.date_component_3);

					/* Coloring failures of the clock components are ignored */
					try {
						large_time_component_1.setTextColor(mForegroundColor);
						large_time_component_2.setTextColor(mForegroundColor);
						date_component_1.setTextColor(mForegroundColor);
						date_component_2.setTextColor(mForegroundColor);
						date_component_3.setTextColor(mForegroundColor);
					} catch (Exception e) {
					}
				}
			}
		}

		Drawable pointDrawable;
		// Hiding the point cloud also blanks the outer ring; otherwise the glow dot is tinted with
		// the foreground color.
		if (Preferences.getInstance(mContext).getHidePointCloud()) {
			pointDrawable = getResources().getDrawable(R.drawable.ic_empty);
			mGlowPadView.setOuterRingDrawable(getResources(), R.drawable.ic_empty);
		} else {
			pointDrawable = getResources().getDrawable(R.drawable.ic_lockscreen_glowdot);
			pointDrawable.setColorFilter(SharedFunctions.getColorFilter(mForegroundColor));
		}
		mGlowPadView.setPointDrawable(pointDrawable);
		mGlowPadView.setColor(mForegroundColor);
	}

	/**
	 * Show the user-selected background image on the lockscreen
	 */
	private void showBackgroundImage() {
		// The location under DynamicNotifications, where getTempFile writes, is tried first, then
		// the file at the storage root; with neither present a toast is shown and the background
		// stays unchanged.
		File out = new File(Environment.getExternalStorageDirectory() + "/DynamicNotifications", "dn_background.jpg");
		File outLegacy = new File(Environment.getExternalStorageDirectory(), "dn_background.jpg");

		if (!out.exists()) {
			Log.i(TAG, "out doesn't exist");
			if (!outLegacy.exists()) {
				Log.i(TAG, "outLegacy doesn't exist");
				Toast.makeText(getBaseContext(),	"Error retrieving custom background image", Toast.LENGTH_LONG).show();
				return;
			} else {
				out = outLegacy;
			}
		}

		Log.i(TAG, "path: " + out.getAbsolutePath());

		BitmapFactory.Options mOptions = new BitmapFactory.Options();
		// Each OutOfMemoryError raises inSampleSize by one and retries, up to 32, and a larger
		// sample size decodes fewer pixels; for example a failure at 1 retries at 2, about half
		// the width and height. If every try fails no background is set.
		mOptions.inSampleSize = 1;

		/* Retry with a larger sample size when running out of memory */
		while (mOptions.inSampleSize <= 32) {
			try {
				Log.i(TAG, "Current inSampleSize: " + mOptions.inSampleSize);
				final Bitmap backgroundBitmap = BitmapFactory.decodeFile(out.getAbsolutePath(), mOptions);
				final RelativeLayout rlNotification = (RelativeLayout) findViewById(R.id.rlNotification);

				final BitmapDrawable mBitmapDrawable = new BitmapDrawable(mContext.getResources(), backgroundBitmap);
				rlNotification.setBackgroundDrawable(mBitmapDrawable);
				break;
			} catch (OutOfMemoryError e) {
				mOptions.inSampleSize++;
			}
		}
	}

	/**
	 * Shared by the screen and GlowPadView touch listeners; created in onCreate before either
	 * listener is attached.
	 */
	private GestureDetector mScreenGestureDetector;

	/**
	 * Double taps open the double-tap action dialog only in swipe-edit mode; outside it they are
	 * consumed by the detector and do nothing.
	 */
	class ScreenDoubleTapListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) { // User has double-tapped anywhere on the fullscreen area

			Log.i(TAG, "Screen onDoubleTap");
			if (isEditSwipeActionsMode) {
				showDoubleTapActionSelectionDialog();
			}

			return true; // Consume the event, it has been handled
		}
	}

	/**
	 * Returning false after feeding the detector lets the background and clock keep their normal
	 * touch handling.
	 */
	View.OnTouchListener mScreenOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			mScreenGestureDetector.onTouchEvent(motionEvent);
			return false; // Don't consume the event
		}
	};

	/**
	 * Same as the screen listener but on the GlowPadView, so double taps over the ring are
	 * detected while its own drag handling still runs.
	 */
	View.OnTouchListener mGlowPadViewOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			mScreenGestureDetector.onTouchEvent(motionEvent);
			return false; // Don't consume the event
		}
	};

	private void setEditSwipeActionsMode(boolean enabled) {
		// Entering the mode swaps in the edit instructions and expands the targets; leaving
		// restores the how-to text but leaves the targets as they are.
		isEditSwipeActionsMode = enabled;

		if (enabled) {
			setMoreInfo(
					getString(R.string.notification_config_moreinfo_title),
					getString(R.string.notification_config_moreinfo_message),
					System.currentTimeMillis(), "", "");

			/* Force show expanded GlowPadView */
			showExpandedGlowPadView();
		} else {
			setMoreInfo(
					getString(R.string.notification_config_moreinfo_howto_title),
					getString(R.string.notification_config_moreinfo_howto_message),
					System.currentTimeMillis(), "", "");
		}
	}


	/**
	 * Pixel sizes used by the drag listeners; set in setChangeClockLocationMode and
	 * onWindowFocusChanged, so they stay 0 until placement mode has started and the window's focus
	 * has changed.
	 */
	int screenHeight = 0;
	int clockViewHeight = 0;
	int moreIconsViewHeight = 0;
	int dragViewHeight = 0;
	ViewGroup rootView;
	RelativeLayout clockView;

	LinearLayout moreNotificationsView;
	ObjectAnimator clockAnimY;
	ObjectAnimator moreIconsAnimY;

	/**
	 * Drag handles for the clock and the more-icons row; visible in clock placement mode and
	 * hidden whenever the GlowPadView is grabbed.
	 */
	RelativeLayout rlMoveClockIcon;
	RelativeLayout rlMoveMoreIconsIcon;

	private void setChangeClockLocationMode(boolean enabled) {
		isChangeClockLocationMode = enabled;

		if (enabled) {
			/* Show general location move info */
			setMoreInfo(
					getString(R.string.notification_config_moreinfo_clock_position_title),
					getString(R.string.notification_config_moreinfo_clock_position_message),
					System.currentTimeMillis(), "", "");

			/* Force hide expanded GlowPadView */
			mGlowPadView.hideTargets(true, false);
			mGlowPadView.showHandle();

			/* Hide the "more info" area to prevent overlapping content */
			doTransition(mFadeView, 1f);
			doTransitionMoreInfo(mMoreInfoView, 0f);

			rlMoveClockIcon.setVisibility(View.VISIBLE);
			rlMoveMoreIconsIcon.setVisibility(View.VISIBLE);

			((LinearLayout) findViewById(R.id.llMoreNotifications)).setVisibility(View.VISIBLE);

			final ImageView ic_more_1 = (ImageView) findViewById(R.id.ic_more_1);
			final ImageView ic_more_2 = (ImageView) findViewById(R.id.ic_more_2);
			final ImageView ic_more_3 = (ImageView) findViewById(R.id.ic_more_3);

			// The three sample icons are forced visible so the row has content to show while it is
			// placed.
			ic_more_1.setVisibility(View.VISIBLE);
			ic_more_2.setVisibility(View.VISIBLE);
			ic_more_3.setVisibility(View.VISIBLE);

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			// Screen height bounds the drag: a move at or below it is ignored.
			screenHeight = dm.heightPixels;

			// The drag listeners exist only in this mode and are removed on leaving it, so the
			// handles cannot move the views otherwise.
			rlMoveClockIcon.setOnTouchListener(mClockDragListener);
			rlMoveMoreIconsIcon.setOnTouchListener(mMoreIconsDragListener);

			// Raised above the other children so the handles get touches first.
			rlMoveClockIcon.bringToFront();
			rlMoveMoreIconsIcon.bringToFront();
		} else {
			setMoreInfo(
					getString(R.string.notification_config_moreinfo_howto_title),
					getString(R.string.notification_config_moreinfo_howto_message),
					System.currentTimeMillis(), "", "");

			rlMoveClockIcon.setOnTouchListener(null);
			rlMoveMoreIconsIcon.setOnTouchListener(null);
			moreNotificationsView.setVisibility(View.GONE);

			rlMoveClockIcon.setVisibility(View.GONE);
			rlMoveMoreIconsIcon.setVisibility(View.GONE);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Measures after layout, which a focus change follows; runs on gaining and on losing focus
		// alike while placement mode is on.
		if (isChangeClockLocationMode) {
			clockViewHeight = clockView.getMeasuredHeight();
			moreIconsViewHeight = moreNotificationsView.getHeight();

			dragViewHeight = rlMoveClockIcon.getHeight();

			Log.i(TAG, "clockViewHeight: " + clockViewHeight + "; moreIconsViewHeight: " + moreIconsViewHeight + "; dragViewHeight" + dragViewHeight);

			final int[] clockViewLocation = new int[] { 0, 0 };
			clockView.getLocationInWindow(clockViewLocation);
			final int clockY = clockViewLocation[1];

			final int[] moreIconsViewLocation = new int[] { 0, 0 };
			moreNotificationsView.getLocationInWindow(moreIconsViewLocation);
			// The more-icons handle is aligned with the row's vertical middle, the clock handle
			// with the clock's top; for example a row at 900 that is 120 high puts its handle at
			// 960.
			final int moreIconsY = moreIconsViewLocation[1] + moreIconsViewHeight / 2;

			// Both handles slide together from y 0 to their targets.
			final ObjectAnimator clockDragIconAnimY = ObjectAnimator.ofFloat(rlMoveClockIcon, "y", 0, clockY);
			final ObjectAnimator moreIconsDragIconAnimY = ObjectAnimator.ofFloat(rlMoveMoreIconsIcon, "y", 0, moreIconsY);

			final AnimatorSet set = new AnimatorSet();
			set.playTogether(clockDragIconAnimY, moreIconsDragIconAnimY);
			set.start();
		}
	}

	private void setAbsoluteLocation(View v, int yNew) {
		v.setY(yNew);
	}

	View.OnTouchListener mClockDragListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Follows the finger's raw screen Y. The handle is centred on the finger and the clock
			// goes to finger - clock height - half clock height + half handle height, using
			// integer halves; for example finger 600, clock 200, handle 80 gives handle 560 and
			// clock 340, the value kept as clockLocation.
			final int x_cord = (int) event.getRawX();
			final int y_cord = (int) event.getRawY();

			final int id = view.getId();

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_MOVE:
				// Moves above half a handle height, or at or below screenHeight, are ignored,
				// which keeps the handle on screen.
				if (y_cord >= dragViewHeight / 2 && y_cord < screenHeight) {
					setAbsoluteLocation(view, y_cord - dragViewHeight / 2);
					setAbsoluteLocation(clockView, y_cord - clockViewHeight - (clockViewHeight/2) + (dragViewHeight/2));

					clockLocation = (y_cord - clockViewHeight - (clockViewHeight/2) + (dragViewHeight/2));
					Log.i(TAG, "getY drag " + clockView.getY());
					Log.i(TAG, "clockLocation " + clockLocation);
				}
				break;
			// Lifting the finger stores the last computed position, which setupClock reads back;
			// with no move yet in this instance it stores 0. It then falls into default, which
			// only breaks.
			case MotionEvent.ACTION_UP:
				Preferences.getInstance(mContext).setClockLocationY(clockLocation);
				Log.i(TAG, "Saved clock location: " + clockLocation);

			default:
				break;
			}
			return true;
		}
	};
	private int clockLocation = 0;

	private int moreIconsLocation = 0;

	View.OnTouchListener mMoreIconsDragListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Same scheme for the more-icons row, which is placed one full handle height above the
			// finger; for example finger 600 and handle 80 give row y 520 and handle y 560.
			final int x_cord = (int) event.getRawX();
			final int y_cord = (int) event.getRawY();

			final int id = view.getId();

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_MOVE:
				if (y_cord >= dragViewHeight / 2 && y_cord < screenHeight) {
					setAbsoluteLocation(view, y_cord - dragViewHeight / 2);
					setAbsoluteLocation(moreNotificationsView, y_cord - dragViewHeight);

					moreIconsLocation = (y_cord - dragViewHeight);
				}
				break;
			// Stores the last row position for setupClock, then falls into default, which only
			// breaks.
			case MotionEvent.ACTION_UP:
				Preferences.getInstance(mContext).setMoreIconsLocationY(moreIconsLocation);
			default:
				break;
			}
			return true;
		}
	};

	/**
	 * Notification action trigger methods
	 *
	 */
	GlowPadView.OnTriggerListener mOnTriggerListener
	= new GlowPadView.OnTriggerListener() {
		public void onFinishFinalAnimation() {
		}

		@Override
		public void onTrigger(View v, int target) {
			Log.i(TAG, "target: " + target);

			/* Check if we're in edit swipe actions mode, because only then, something should be done here */
			if (isEditSwipeActionsMode) {
				mGlowPadView.hideTargets(true, true);

				// Targets are numbered 0 right, 1 up, 2 left, 3 down; in swipe-edit mode that
				// number is the position whose action the dialog edits.
				switch (target) {
				case 0:
					Log.i(TAG, "Target: RIGHT");
					break;
				case 1:
					Log.i(TAG, "Target: UP");
					break;
				case 2:
					Log.i(TAG, "Target: LEFT");
					break;
				case 3:
					Log.i(TAG, "Target: DOWN");
					break;
				}

				showActionSelectionDialog(target);
			} else {
				/* Just hide targets */
				mGlowPadView.hideTargets(true, true);
			}
		}

		public void onReleased(View v, int handle) {
			// Releasing the handle fades the clock back in and the more-info area out, and in
			// clock placement mode brings back the handles and icon row.
			doTransition(mFadeView, 1f);
			doTransitionMoreInfo(mMoreInfoView, 0f);

			if (isChangeClockLocationMode) {
				rlMoveClockIcon.setVisibility(View.VISIBLE);
				rlMoveMoreIconsIcon.setVisibility(View.VISIBLE);
				moreNotificationsView.setVisibility(View.VISIBLE);
			}
		}

		public void onGrabbed(View v, int handle) {
			// Grabbing does the opposite cross-fade and hides the placement handles and icon row,
			// in every mode, so they do not overlap the targets.
			doTransition(mFadeView, 0f);
			doTransitionMoreInfo(mMoreInfoView, 1f);

			rlMoveClockIcon.setVisibility(View.GONE);
			rlMoveMoreIconsIcon.setVisibility(View.GONE);
			moreNotificationsView.setVisibility(View.GONE);
		}

		@Override
		public void onGrabbedStateChange(View v, int handle) {
		}
	};

	private void setContactPicture(Bitmap contactPicture) {
		ImageView ivContactPicture = (ImageView) findViewById(R.id.ic_contact_picture);
		RelativeLayout rlMoreInfoContactPicture = (RelativeLayout) findViewById(R.id.rlMoreInfoContactPicture);

		// A null picture hides the contact picture frame instead of leaving it empty.
		if (contactPicture != null) {
			Bitmap croppedBitmap = NotificationActivity.getBitmapClippedCircle(contactPicture);
			ivContactPicture.setImageBitmap(croppedBitmap);
			rlMoreInfoContactPicture.setVisibility(View.VISIBLE);
		} else {
			rlMoreInfoContactPicture.setVisibility(View.GONE);
		}
	}

	private void loadCurrentActions() {
		// Targets 0 to 3 are read from preferences and applied in order; each setTarget call also
		// resets the handle drawable, so the last call decides it.
		final String mPrefAction0 = Preferences.getInstance(mContext).getTargetAction(0);
		final String mPrefAction1 = Preferences.getInstance(mContext).getTargetAction(1);
		final String mPrefAction2 = Preferences.getInstance(mContext).getTargetAction(2);
		final String mPrefAction3 = Preferences.getInstance(mContext).getTargetAction(3);

		setTarget(0, mPrefAction0);
		setTarget(1, mPrefAction1);

		setTarget(2, mPrefAction2);
		setTarget(3, mPrefAction3);
	}

	private void setTarget(int target, String action) {
		// Dots animation toward this target is turned on only for the dots type, and turned off
		// again below for a target with no action.
		if (Preferences.getInstance(mContext).getDotsType().equals("dots")) {
			mGlowPadView.setDotsAnimationDirection(target, true);
		} else {
			mGlowPadView.setDotsAnimationDirection(target, false);
		}

		// Each known action maps to a fixed icon, all over the same lock handle at size 1;
		// off_dismiss and off_dismiss_app_only share one icon. An unknown action leaves this
		// target's drawable unchanged.
		if (action.equals("none")) {
			setHandlerAndTargetDrawable(
					R.drawable.ic_lockscreen_lock_normal,
					R.drawable.ic_empty,
					mContext, 1f, true, target);

			/* Prevent dots animation from this direction */
			if (Preferences.getInstance(mContext).getDotsType().equals("dots")) {
				mGlowPadView.setDotsAnimationDirection(target, false);
			}
		} else if (action.equals("off_dismiss")) {
			setHandlerAndTargetDrawable(
					R.drawable.ic_lockscreen_lock_normal,
					R.drawable.ic_action_off_dismiss,
					mContext, 1f, true, target);
		} else if (action.equals("off_dismiss_app_only")) {
			setHandlerAndTargetDrawable(
					R.drawable.ic_lockscreen_lock_normal,
					R.drawable.ic_action_off_dismiss,
					mContext, 1f, true, target);
		} else if (action.equals("off")) {
			setHandlerAndTargetDrawable(
					R.drawable.ic_lockscreen_lock_normal,
					R.drawable.ic_action_off,
					mContext, 1f, true, target);
		} else if (action.equals("off_dismiss_all")) {
			setHandlerAndTargetDrawable(
					R.drawable.ic_lockscreen_lock_normal,
					R.drawable.ic_action_off_dismiss_all,
					mContext, 1f, true, target);
		} else if (action.equals("dismiss")) {
			setHandlerAndTargetDrawable(
					R.drawable.ic_lockscreen_lock_normal,
					R.drawable.ic_action_dismiss,
					mContext, 1f, true, target);
		} else if (action.equals("dismiss_unlock")) {
			setHandlerAndTargetDrawable(
					R.drawable.ic_lockscreen_lock_normal,
					R.drawable.ic_action_dismiss_unlock,
					mContext, 1f, true, target);
		} else if (action.equals("unlock")) {
			setHandlerAndTargetDrawable(
					R.drawable.ic_lockscreen_lock_normal,
					R.drawable.ic_lockscreen_unlock_normal,
					mContext, 1f, true, target);
		} else if (action.equals("camera")) {
			setHandlerAndTargetDrawable(
					R.drawable.ic_lockscreen_lock_normal,
					R.drawable.ic_lockscreen_camera_normal,
					mContext, 1f, true, target);
		} else if (action.equals("open_notification")) {
			setHandlerAndTargetDrawable(
					R.drawable.ic_lockscreen_lock_normal,
					R.drawable.ic_action_gmail_normal,
					mContext, 1f, true, target);
		} else if (action.equals("custom_shortcut")) {
			Log.i(TAG, "custom shortcut: " + target);
			// Custom shortcuts draw the stored icon resource from its own package; if it cannot be
			// resolved the exception is logged and the target keeps its previous drawable.
			final Intent.ShortcutIconResource shortcutIcon = Preferences.getInstance(mContext).getTargetAppShortcutResource(target);

			try {
				Resources resources = mPackageManager.getResourcesForApplication(shortcutIcon.packageName);
				int id = resources.getIdentifier(shortcutIcon.resourceName, null, null);
				Drawable icon = resources.getDrawable(id);
				// Shortcut icons keep their own colors; only the built-in icons get the foreground
				// tint.
				mGlowPadView.replaceTargetDrawablesByPosition(icon, target);
			} catch (Exception e) {
				Log.i(TAG, "Exception: " + e);
			}
		}
	}

	private void showExpandedGlowPadView() {
		// Shows the targets, hides the handle and cross-fades from the clock to the more-info
		// area.
		mGlowPadView.showTargets(true);
		mGlowPadView.hideHandle();
		doTransitionMoreInfo(mMoreInfoView, 1f);

		doTransition(mFadeView, 0f);
	}

	private void setHandlerAndTargetDrawable(int handlerDrawable, int targetDrawable, Context packageContext, float size, boolean addRing, int target) {
		// The handle icon is scaled by size, optionally placed on the ring from
		// combineWithHandler, then tinted; the target icon gets the same tint before both are
		// handed to the GlowPadView.
		Drawable customHandlerDrawable = resizeDrawable(packageContext, handlerDrawable, size);
		if (addRing) customHandlerDrawable = combineWithHandler(customHandlerDrawable);
		customHandlerDrawable.setColorFilter(getColorFilter(mForegroundColor));

		final Drawable customTargetDrawable = packageContext.getResources().getDrawable(targetDrawable);
		customTargetDrawable.setColorFilter(getColorFilter(mForegroundColor));

		mGlowPadView.setHandleDrawable(customHandlerDrawable);
		mGlowPadView.replaceTargetDrawablesByPosition(customTargetDrawable, target);
	}

	private void setMoreInfo(String mTitle, String mText, long mWhen, String mTickerText, String mAppPackage) {
		TextView mTitleLabel = (TextView) findViewById(R.id.txtMoreInfoTitle);
		mTitleLabel.setText(mTitle);

		TextView mBodyLabel = (TextView) findViewById(R.id.txtMoreInfoBody);
		mBodyLabel.setText(mText);

		// Empty text with a title hides the body; empty text and title fall back to the ticker
		// text; an empty title is replaced by the app label of mAppPackage, an empty string when
		// that package is not found.
		if (mText.equals("") && !mTitle.equals("")) {
			mBodyLabel.setVisibility(View.GONE);
		} else if (mText.equals("") && mTitle.equals("")) {
			mBodyLabel.setText(mTickerText);
		}

		if (mTitle.equals("")) {
			mTitleLabel.setText(getAppName(mAppPackage));
		}

		Log.i(TAG, "mWhen: " + mWhen);

		final Calendar mCal = Calendar.getInstance();
		mCal.setTimeInMillis(mWhen);

		// Only hour and minute are shown, formatted by SharedFunctions.formatTime.
		int mHour = mCal.get(Calendar.HOUR_OF_DAY);
		int mMinute = mCal.get(Calendar.MINUTE);

		Log.i(TAG, "mHour: " + mHour);
		Log.i(TAG, "mMinute: " + mMinute);

		final String mTime = SharedFunctions.formatTime(mContext, mHour, mMinute);
		TextView mTimeLabel = (TextView) findViewById(R.id.txtMoreInfoTime);
		mTimeLabel.setText(mTime);
	}

	/**
	 * Fade-in or Fade-out transition for the main (clock) area
	 */
	void doTransition(View view, float to) {
		// Cancelling the previous animator keeps two fades of the clock area from fighting; with
		// only a target value the new fade starts from the view's current alpha.
		if (mAnim != null) {
			mAnim.cancel();
		}
		mAnim = ObjectAnimator.ofFloat(view, "alpha", to);
		mAnim.start();
	}

	/**
	 *  Fade-in or Fade-out transition for the "more info" area
	 */
	void doTransitionMoreInfo(View view, float to) {
		// A separate animator from mAnim, so the clock and more-info fades can run at the same
		// time.
		if (mAnimMoreInfo != null) {
			mAnimMoreInfo.cancel();
		}
		mAnimMoreInfo = ObjectAnimator.ofFloat(view, "alpha", to);
		mAnimMoreInfo.start();
	}

	@Override
	public void onAttachedToWindow() {
		Log.i(TAG, "onAttachedToWindow");
	}

	private void showDoubleTapActionSelectionDialog() {
		final String mDoubleTapAction = Preferences.getInstance(mContext).getDoubleTapAction();

		// Preselects the stored action; a choice is saved as soon as it is tapped.
		final int selectedId = getIdForArrayValue(mDoubleTapAction, R.array.notification_config_doubletap_action_dialog_values);

		new MaterialDialog.Builder(mContext)
		.title(R.string.notification_config_doubletap_action_dialog_title)
		.theme(Theme.LIGHT)
		.items(R.array.notification_config_doubletap_action_dialog_entries)
		.itemsCallbackSingleChoice(selectedId, new MaterialDialog.ListCallbackSingleChoice() {
			@Override
			public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
				Log.i(TAG, "which: " + which);
				String doubleTapAction = getArrayValueFromId(which, R.array.notification_config_doubletap_action_dialog_values);

				Preferences.getInstance(mContext).setDoubleTapAction(doubleTapAction);
				Log.i(TAG, "doubleTapAction: " + doubleTapAction);
				dialog.dismiss();
				return true;
			}
		})
		.show();
	}

	/**
	 * Holds the target being edited so the later dialog callback and the picker extra both use the
	 * same position.
	 */
	private int targetId;

	private void showActionSelectionDialog(int pos) {
		targetId = pos;
		final String mTargetAction = Preferences.getInstance(mContext).getTargetAction(targetId);

		final int selectedId = getIdForArrayValue(mTargetAction, R.array.notification_config_target_action_dialog_values);

		new MaterialDialog.Builder(mContext)
		.title(R.string.notification_config_target_action_dialog_title)
		.items(R.array.notification_config_target_action_dialog_entries)
		.negativeText(R.string.cancel)
		.negativeColorRes(R.color.material_accent)
		.theme(Theme.LIGHT)
		.itemsCallbackSingleChoice(selectedId, new MaterialDialog.ListCallbackSingleChoice() {
			@Override
			public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
				Log.i(TAG, "which: " + which);
				String targetAction = getArrayValueFromId(which, R.array.notification_config_target_action_dialog_values);

				Preferences.getInstance(mContext).setTargetAction(targetId, targetAction);
				Log.i(TAG, "target id: " + targetId + "; value: " + targetAction);
				dialog.dismiss();

				// A custom shortcut needs an app picked first: the position goes to the picker as
				// EXTRA_SHORTCUT_POSITION and comes back in its result. Other actions redraw the
				// targets and expand them again at once.
				if (targetAction.equals("custom_shortcut")) {
					final Intent picker = new Intent();
					picker.setClass(mContext, ActivityPickerActivity.class);
					picker.putExtra(EXTRA_SHORTCUT_POSITION, targetId);
					startActivityForResult(picker, PICK_CUSTOM_APP);
				} else {
					loadCurrentActions();
					showExpandedGlowPadView();
				}
				return true;
			}
		})
		.show();
	}

	private int getIdForArrayValue(String value, int resArray) {
		// Linear search returning the last index whose value equals value, or 0 when none matches,
		// so an unknown stored value preselects the first entry.
		final String[] mValuesArray = mContext.getResources().getStringArray(resArray);
		final int size = mValuesArray.length;
		int mId = 0;

		for (int i = 0; i < size; i++) {
			if (mValuesArray[i].equals(value)) mId = i;
		}
		return mId;
	}

	/**
	 * Same search over an in-memory array; for example "clock_options" in SECTION_VALUES gives 3,
	 * and a null value matches nothing and gives 0.
	 */
	private int getIdForArrayValue(String value, String[] array) {
		final int size = array.length;
		int mId = 0;

		for (int i = 0; i < size; i++) {
			if (array[i].equals(value)) mId = i;
		}
		return mId;
	}

	private String getArrayValueFromId(int id, int resValuesArray) {
		// Reads the value at a dialog's chosen index; that index stays in range as long as the
		// entries and values arrays have equal length.
		final String[] mValuesArray = mContext.getResources().getStringArray(resValuesArray);
		return mValuesArray[id];
	}

	private String getAppName(String mPackageName) {
		final PackageManager pm = getApplicationContext().getPackageManager();
		ApplicationInfo ai = null;
		// An unknown package is caught and yields an empty label instead of an error.
		try {
			ai = pm.getApplicationInfo(mPackageName, 0);
		} catch (final PackageManager.NameNotFoundException e) {
			// Nothing
		}
		final String appName = (String) (ai != null ? pm.getApplicationLabel(ai) : "");
		return appName;
	}

	/**
	 * resizeDrawable() resizes the supplied drawable by the given factor.
	 *
	 * <p><b>Supported drawables:</b></p>
	 * <ul>
	 * <li>Drawables of type BitmapDrawable</li>
	 * </ul>
	 *
	 * @param res A context to retrieve other resources from, if necessary.
	 * @param resId The id of the drawable in the supplied context.
	 * @param increaseBy The value the drawable should be enlarged or shrunk.
	 */
	private Drawable resizeDrawable(Context context, int resId, float increaseBy) {
		// The drawable must be a BitmapDrawable or the cast throws. Its bitmap is copied as
		// mutable ARGB_8888 and scaled by increaseBy without filtering; the factor 1 used by the
		// callers here keeps its size.
		final BitmapDrawable bd = (BitmapDrawable) context.getResources().getDrawable(resId);

		final Bitmap b = Bitmap.createScaledBitmap(
				bd.getBitmap().copy(Bitmap.Config.ARGB_8888, true),
				(int) (bd.getIntrinsicHeight() * increaseBy),
				(int) (bd.getIntrinsicWidth() * increaseBy),
				false);
		return new BitmapDrawable(context.getResources(), b);
	}

	/**
	 * combineWithHandler() draws the supplied drawable centered on top of the
	 * user-selected (or default) handler background
	 *
	 * <p><b>Supported drawables:</b></p>
	 * <ul>
	 * <li>Drawables of type BitmapDrawable</li>
	 * </ul>
	 *
	 * @param res A context to retrieve other resources from, if necessary.
	 * @param resId The id of the drawable in the supplied context.
	 */
	private Drawable combineWithHandler(Context context, int resId) {
		// Builds the same ring background as the Drawable overload, but draws the resource icon as
		// an 80 dp square, or at its own size on medium density, and ignores the notification icon
		// size preference.
		final String handlerType = Preferences.getInstance(mContext).getHandlerType();

		Drawable dBottomPart = getResources().getDrawable(R.drawable.ic_lockscreen_handle_empty);

		// Handler types none, circle and rectangle choose the ring image; any other value keeps
		// the circle ring loaded above.
		if (handlerType.equals("none")) {
			dBottomPart = getResources().getDrawable(R.drawable.ic_lockscreen_handle_none_empty);
		} else if (handlerType.equals("circle")) {
			dBottomPart = getResources().getDrawable(R.drawable.ic_lockscreen_handle_empty);
		} else if (handlerType.equals("rectangle")) {
			dBottomPart = getResources().getDrawable(R.drawable.ic_lockscreen_handle_rect_empty);
		}
		final BitmapDrawable bdBottomPart = (BitmapDrawable) dBottomPart;

		// Rings are doubled in size except on medium density, where they keep their intrinsic
		// size.
		float increaseByHandler = 2.0f;
		final DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
		if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
			increaseByHandler = 1.0f;
		}
		final Bitmap resultingBitmap = Bitmap.createScaledBitmap(
				bdBottomPart.getBitmap().copy(Bitmap.Config.ARGB_8888, true),
				(int) (bdBottomPart.getIntrinsicHeight() * increaseByHandler),
				(int) (bdBottomPart.getIntrinsicWidth() * increaseByHandler),
				false);

		final Canvas comboCanvas = new Canvas(resultingBitmap);

		final BitmapDrawable bd = (BitmapDrawable) context.getResources().getDrawable(resId);

		Bitmap b;

		final int widthHeight = SharedFunctions.dpToPx(mContext, 80);
		b = Bitmap.createScaledBitmap(bd.getBitmap().copy(Bitmap.Config.ARGB_8888, true), widthHeight, widthHeight, false);

		if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
			b = bd.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
		}

		// Centres the icon on the ring using integer halves.
		final float left = resultingBitmap.getWidth() / 2 - b.getWidth() / 2;
		final float top = resultingBitmap.getHeight() / 2 - b.getHeight() / 2;

		comboCanvas.drawBitmap(b, left, top, null);
		comboCanvas.save();

		return new BitmapDrawable(resultingBitmap);
	}

	private Drawable combineWithHandler(Drawable handlerDrawable) {
		final String handlerType = Preferences.getInstance(mContext).getHandlerType();

		Drawable dBottomPart = getResources().getDrawable(R.drawable.ic_lockscreen_handle_empty);

		// Handler types none, circle and rectangle choose the ring image; any other value keeps
		// the circle ring loaded above.
		if (handlerType.equals("none")) {
			dBottomPart = getResources().getDrawable(R.drawable.ic_lockscreen_handle_none_empty);
		} else if (handlerType.equals("circle")) {
			dBottomPart = getResources().getDrawable(R.drawable.ic_lockscreen_handle_empty);
		} else if (handlerType.equals("rectangle")) {
			dBottomPart = getResources().getDrawable(R.drawable.ic_lockscreen_handle_rect_empty);
		}
		final BitmapDrawable bdBottomPart = (BitmapDrawable) dBottomPart;

		float increaseByHandler = 2.0f;
		final DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
		if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
			increaseByHandler = 1.0f;
		}

		// The ring scale of 2 (1 on medium density) and the icon scale of 1.6 (1 on medium
		// density) are both multiplied by the user's icon size ratio; at ratio 1 a 100 px ring and
		// a 60 px icon become 200 px and 96 px, drawn at offset 100 - 48 = 52 on each axis.
		final float customSizeRatio = Preferences.getInstance(mContext).getNotificationIconSize();
		increaseByHandler *= customSizeRatio;

		final Bitmap resultingBitmap = Bitmap.createScaledBitmap(
				bdBottomPart.getBitmap().copy(Bitmap.Config.ARGB_8888, true),
				(int) (bdBottomPart.getIntrinsicHeight() * increaseByHandler),
				(int) (bdBottomPart.getIntrinsicWidth() * increaseByHandler),
				false);

		// The canvas draws straight into the scaled ring bitmap, which becomes the returned
		// drawable.
		final Canvas comboCanvas = new Canvas(resultingBitmap);

		final BitmapDrawable bd = (BitmapDrawable) handlerDrawable;
		float increaseByIcon = 1.6f;

		if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
			increaseByIcon = 1.0f;
		}

		increaseByIcon *= customSizeRatio;

		final Bitmap b = Bitmap.createScaledBitmap(bd.getBitmap().copy(Bitmap.Config.ARGB_8888, true),
				(int) (bd.getIntrinsicHeight() * increaseByIcon),
				(int) (bd.getIntrinsicWidth() * increaseByIcon),
				false);

		final float left = resultingBitmap.getWidth() / 2 - b.getWidth() / 2;
		final float top = resultingBitmap.getHeight() / 2 - b.getHeight() / 2;

		comboCanvas.drawBitmap(b, left, top, null);
		comboCanvas.save();

		return new BitmapDrawable(resultingBitmap);
	}

	/**
	 * Multiplies each channel by the matching channel of color over 255 and keeps alpha, so white
	 * pixels take on the color and black stays black; for example #FF8000 gives factors 1, about
	 * 0.5 and 0, turning white into (255, 128, 0).
	 */
	public static ColorMatrixColorFilter getColorFilter(int color) {
		final float r = Color.red(color) / 255f;
		final float g = Color.green(color) / 255f;
		final float b = Color.blue(color) / 255f;

		final ColorMatrix cm = new ColorMatrix(new float[] {
				r, 0, 0, 0, 0,
				0, g, 0, 0, 0,
				0, 0, b, 0, 0,
				0, 0, 0, 1, 0
		});

		return new ColorMatrixColorFilter(cm);
	}

	private void checkIfAnyActionIsUnlock() {
		Log.i(TAG, "Checking for unlock-action present...");
		final String action0 = Preferences.getInstance(mContext).getTargetAction(0);
		final String action1 = Preferences.getInstance(mContext).getTargetAction(1);
		final String action2 = Preferences.getInstance(mContext).getTargetAction(2);
		final String action3 = Preferences.getInstance(mContext).getTargetAction(3);

		// The screen finishes only when at least one of the four targets is set to unlock;
		// otherwise a warning toast appears and the user stays here.
		if (!action0.equals("unlock") &&
				!action1.equals("unlock") &&
				!action2.equals("unlock") &&
				!action3.equals("unlock")) {
			Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.notification_config_target_action_no_unlock_warning), Toast.LENGTH_LONG);
			toast.show();
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		// Back runs the unlock check instead of super.onKeyDown; every other key gets the default
		// handling.
		case KeyEvent.KEYCODE_BACK:
			checkIfAnyActionIsUnlock();
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	public static final String EXTRA_SHORTCUT_POSITION = "extra_shortcut_position";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "requestCode: " + requestCode);
		switch (requestCode) {
		case PICK_CUSTOM_APP:
			if (resultCode == RESULT_OK) {
				// The bitmap kept from a previous pick is recycled before this result replaces it.
				if (mBitmap != null) {
					mBitmap.recycle();
					mBitmap = null;
				}

				final Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
				final int position = data.getIntExtra(EXTRA_SHORTCUT_POSITION, 0);
				final String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
				final Bitmap bitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);

				Drawable icon = null;
				Intent.ShortcutIconResource mIconResource = null;

				// Icon order: a supplied bitmap, shrunk to a thumbnail, then an icon resource from
				// the shortcut's package, then the system default activity icon.
				if (bitmap != null) {
					icon = new FastBitmapDrawable(SharedFunctions.createBitmapThumbnail(bitmap, this));
					mBitmap = bitmap;
				} else {
					Parcelable extra = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
					if (extra != null && extra instanceof Intent.ShortcutIconResource) {
						try {
							mIconResource = (Intent.ShortcutIconResource) extra;
							final Resources resources = mPackageManager.getResourcesForApplication(
									mIconResource.packageName);
							final int id = resources.getIdentifier(mIconResource.resourceName, null, null);
							icon = resources.getDrawable(id);
						} catch (Exception e) {
							// Ignore
						}
					}
				}

				if (icon == null) icon = getPackageManager().getDefaultActivityIcon();

				Log.i(TAG, "picked activity: " + name);
				Log.i(TAG, "position: " + position);

				// For a bitmap icon the icon resource stays null and is stored as null. setTarget
				// then cannot resolve an icon, so the icon worked out here is drawn on the target.
				Preferences.getInstance(mContext).setTargetAppIntent(position, intent);
				Preferences.getInstance(mContext).setTargetAppShortcutResource(position, mIconResource);
				// loadCurrentActions runs before the replacement so the icon resolved here is the
				// one left on the picked target.
				loadCurrentActions();
				mGlowPadView.replaceTargetDrawablesByPosition(icon, position);
			}
			break;
		case RQ_PICK_BACKGROUND_IMAGE:
			Log.i(TAG, "result" + resultCode);
			if (resultCode == RESULT_OK) {
				// The display's width and height become the crop aspect ratio so the result
				// matches the screen shape; a 1080 by 1920 display asks for a 1080:1920 crop.
				final Display display = getWindowManager().getDefaultDisplay();
				int aspect_x = display.getWidth();
				int aspect_y = display.getHeight();

				// Copying the temp data from the gallery to our stream
				try {
					// Streams are closed only on success; any failure, including a null file from
					// getTempFile, is logged and no crop starts.
					InputStream inputStream = getContentResolver().openInputStream(data.getData());
					FileOutputStream fileOutputStream = new FileOutputStream(getTempFile());
					copyStream(inputStream, fileOutputStream);
					fileOutputStream.close();
					inputStream.close();

					Intent intent = new Intent(this, CropImage.class);
					// The crop screen gets the same temp file path that showBackgroundImage reads
					// first.
					intent.putExtra("image-path", getTempFile().getPath());
					intent.putExtra("scale", false);
					intent.putExtra("aspectX", aspect_x);
					intent.putExtra("aspectY", aspect_y);

					startActivityForResult(intent, RQ_CROP_BACKGROUND_IMAGE);
				} catch (Exception e) {
					Log.e(TAG, "Error while creating temp file", e);
				}
			}
			break;
		case RQ_CROP_BACKGROUND_IMAGE:
			// A successful crop that returns no path stops here; every other outcome, a cancelled
			// crop included, reloads the stored background image.
			if (resultCode == RESULT_OK) {
				final String path = data.getStringExtra("image-path");

				if (path == null) {
					Log.i(TAG, "return path null");
					break;
				}
			}
			showBackgroundImage();
			break;
		case RQ_BUY_PREMIUM:
			// A completed purchase stores the result extra as the premium flag; a cancelled one
			// still grants premium when the already_owned extra is true.
			if (resultCode == RESULT_OK) {
				boolean result = data.getBooleanExtra("result", false);
				Preferences.getInstance(mContext).setIsPremium(result);
				Log.i(TAG, "IAB-Unlock result: " + result);
			}

			if (resultCode == RESULT_CANCELED) {
				Log.i(TAG, "IAB-Unlock purchase cancelled / error");
				boolean alreadyOwned = data.getBooleanExtra("already_owned", false);
				Log.i(TAG, "alreadyOwned: " + alreadyOwned);

				if (alreadyOwned) Preferences.getInstance(mContext).setIsPremium(true);
			}
		}
	}

	/**
	 * Copies an input stream.
	 *
	 * @param input
	 *            Input stream.
	 * @param output
	 *            Output stream.
	 * @throws IOException
	 */
	public static void copyStream(InputStream input, OutputStream output)
			throws IOException {
		// Copies in 1 KB chunks until read returns -1; neither stream is closed here, so callers
		// close them.
		byte[] buffer = new byte[1024];

		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}

	/**
	 * Checks whether the SDCard is mounted or not.
	 *
	 * @return True if mounted.
	 */
	private boolean isSDCardMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	private File getTempFile() {
		final File file;

		// Returns null when external storage is not mounted. Otherwise it creates the
		// DynamicNotifications folder, then the file if it is absent; a creation failure only
		// shows a toast and the File is still returned.
		if (isSDCardMounted()) {
			final File root = Environment.getExternalStorageDirectory();
			File dir = new File(root.getAbsolutePath() + "/DynamicNotifications");
			dir.mkdirs();
			file = new File(dir, "dn_background.jpg");
			Log.i(TAG, "External storage directory: " + Environment.getExternalStorageDirectory());

			try {
				file.createNewFile();
			} catch (IOException e) {
				Toast.makeText(this, "Error storing background image", Toast.LENGTH_LONG).show();
			}
		} else {
			file = null;
		}

		return file;
	}
}
