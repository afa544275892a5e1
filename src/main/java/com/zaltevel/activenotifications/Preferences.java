/*
 * Caches the app's settings from the default SharedPreferences in one shared instance and writes
 * changes back to it. getInstance builds that instance on first use. The constructor registers it
 * as a change listener and calls reloadPreferences, which reads the stored settings into fields
 * and uses a default for each missing key. Most getters return those cached fields, and most
 * setters update a field and then commit synchronously, after which the change callback rereads
 * everything. Some values are packed into strings: intents as URIs, shortcut icons as Gson JSON,
 * and the excluded package list as semicolon-joined text. clearAllPreferences wipes storage but
 * writes back two purchase flags and the first-launch flags.
 */
package com.zaltevel.activenotifications;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.URISyntaxException;

/**
 * Singleton that holds cached settings and also listens to its own SharedPreferences file. The
 * deprecation suppression covers the framework PreferenceManager and the Intent URI helpers
 * getIntent and toURI used below. A value that any writer commits to this file becomes visible
 * through the getters only after the change callback has rerun reloadPreferences.
 */
@SuppressWarnings("deprecation")
public class Preferences implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Keys in the default SharedPreferences file. The device stores the string values, not the
	 * constant names, so changing a string makes a setting already saved under the old string read
	 * back as its default in reloadPreferences.
	 */
	public static final String PREF_KEY_ENABLED = "enabled";
	public static final String PREF_KEY_WIDGETS_ENABLED = "widgets";
	public static final String PREF_KEY_PREMIUM = "premium";
	public static final String PREF_KEY_PREMIUM_AMAZON = "premium_amazon";
	public static final String PREF_KEY_PREMIUM_STANDALONE = "premium_standalone";
	public static final String PREF_KEY_CUSTOM_TIMEOUT_ENABLED = "timeout_enabled";
	public static final String PREF_KEY_CUSTOM_TIMEOUT_PERIOD = "timeout_period";
	public static final String PREF_KEY_DAYDREAM_CUSTOM_TIMEOUT_ENABLED = "daydream_timeout_enabled";
	public static final String PREF_KEY_DAYDREAM_CUSTOM_TIMEOUT_PERIOD = "daydream_timeout_period";
	public static final String PREF_KEY_SYSTEM_DISPLAY_TIMEOUT = "system_display_timeout";
	public static final String PREF_KEY_CUSTOM_BRIGHTNESS_ENABLED = "brightness_enabled";
	public static final String PREF_KEY_CUSTOM_BRIGHTNESS_VALUE = "brightness_value";
	public static final String PREF_KEY_BREATHING_ENABLED = "breathing_enabled";
	public static final String PREF_KEY_BREATHING_INTERVAL = "breathing_interval";
	public static final String PREF_KEY_DAYDREAM_BREATHING_INTERVAL = "daydream_breathing_interval";
	public static final String PREF_KEY_DAYDREAM_BREATHING_ENABLED = "daydream_breathing_enabled";
	public static final String PREF_KEY_FIRST_LAUNCH = "first_launch";
	public static final String PREF_KEY_FIRST_LAUNCH_INCLUDE_ALL = "first_launch_include_all";
	public static final String PREF_KEY_PRIVACY_MODE = "privacy";
	public static final String PREF_KEY_AUTO_ON_ENABLED = "autoon";
	public static final String PREF_KEY_SLEEP_MODE = "sleep";
	public static final String PREF_KEY_SLEEP_FROM = "sleep_from";
	public static final String PREF_KEY_SLEEP_TO = "sleep_to";
	public static final String PREF_EXCLUDED_APPLICATION_LIST = "excluded_application_list";
	public static final String PREF_KEY_HIDE_DISMISS = "hide_dismiss";
	public static final String PREF_KEY_HIDE_POINTCLOUD = "hide_pointcloud";
	/**
	 * Action keys for the four configurable targets 0 to 3. getTargetAction serves indexes above 3
	 * from fixed strings, so those indexes never read these keys.
	 */
	public static final String PREF_KEY_TARGET_0_ACTION = "target_0_action";
	public static final String PREF_KEY_TARGET_1_ACTION = "target_1_action";
	public static final String PREF_KEY_TARGET_2_ACTION = "target_2_action";
	public static final String PREF_KEY_TARGET_3_ACTION = "target_3_action";
	/**
	 * Each per-target app key holds an Intent serialized with toURI, which getTargetAppIntent
	 * parses back. An empty string means that no app has been chosen.
	 */
	public static final String PREF_KEY_TARGET_0_APP = "target_0_app";
	public static final String PREF_KEY_TARGET_1_APP = "target_1_app";
	public static final String PREF_KEY_TARGET_2_APP = "target_2_app";
	public static final String PREF_KEY_TARGET_3_APP = "target_3_app";
	/**
	 * Each per-target icon key holds the Gson JSON form of an Intent.ShortcutIconResource. An
	 * empty string means no icon, and getTargetAppShortcutResource reports that case as null.
	 */
	public static final String PREF_KEY_TARGET_0_APP_ICON = "target_0_app_icon";
	public static final String PREF_KEY_TARGET_1_APP_ICON = "target_1_app_icon";
	public static final String PREF_KEY_TARGET_2_APP_ICON = "target_2_app_icon";
	public static final String PREF_KEY_TARGET_3_APP_ICON = "target_3_app_icon";
	public static final String PREF_KEY_HANDLER_TYPE = "handler_type";
	public static final String PREF_KEY_VOICE_RECOGNITION_ENABLED = "voice_recognition_enabled";
	public static final String PREF_KEY_DOUBLETAP_ACTION = "doubletap_action";
	public static final String PREF_KEY_SWIPE_OPENS_CLOCK = "swipe_opens_clock";
	public static final String PREF_KEY_ORIENTATION = "orientation";
	public static final String PREF_KEY_SHOW_CONTACTPIC = "contact_picture";
	public static final String PREF_KEY_BLOCK_HOME_BUTTON = "block_home";
	public static final String PREF_KEY_TRUE_HOME_PACKAGE = "true_home_package";
	public static final String PREF_KEY_TRUE_HOME_CLASS_NAME = "true_home_class";
	public static final String PREF_KEY_LOCKSCREEN_MODE = "lockscreen_mode";
	public static final String PREF_KEY_RELOCK = "relock";
	public static final String PREF_KEY_LAST_DISMISSED_NOTIFICATION_ID = "last_dismissed_notification_id";
	/**
	 * These four keys are numbered 1 to 4, unlike the 0-based target keys. Each holds an Intent
	 * URI that getPreJBMoreNotificationsIntent reads by that same 1-based number.
	 */
	public static final String PREF_KEY_PREJB_MORE_NOTIFICATIONS_INTENT_1 = "prejb_more_notifications_intent_1";
	public static final String PREF_KEY_PREJB_MORE_NOTIFICATIONS_INTENT_2 = "prejb_more_notifications_intent_2";
	public static final String PREF_KEY_PREJB_MORE_NOTIFICATIONS_INTENT_3 = "prejb_more_notifications_intent_3";
	public static final String PREF_KEY_PREJB_MORE_NOTIFICATIONS_INTENT_4 = "prejb_more_notifications_intent_4";
	public static final String PREF_KEY_MORE_NOTIFICATIONS_ENABLED = "more_notifications_enabled";
	public static final String PREF_KEY_BACKGROUND_TYPE = "custom_background";
	public static final String PREF_KEY_BACKGROUND_COLOR = "background_color";
	public static final String PREF_KEY_BACKGROUND_IMAGE = "background_image_path";
	public static final String PREF_KEY_FOREGROUND_COLOR = "foreground_color";
	public static final String PREF_KEY_SHOW_CLOCK = "show_clock";
	public static final String PREF_KEY_USE_PREJB_CLOCK = "use_prejb_clock";
	public static final String PREF_KEY_SHOW_DATE = "show_date";
	public static final String PREF_KEY_USE_DEVICE_DEFAULT_DATE_FORMAT = "use_device_default_date_format";
	public static final String PREF_KEY_SHOW_NUMBER_BADGES = "number_badges";
	
	public static final String PREF_KEY_SHOW_LOCK_DIRECTLY = "show_lock_directly";
	
	// Lockscreen Security settings
	public static final String PREF_KEY_LOCKSCREEN_SECURITY = "lockscreen_security";
	public static final String PREF_KEY_LOCKSCREEN_PATTERN = "lockscreen_pattern";
	public static final String PREF_KEY_LOCKSCREEN_PIN = "lockscreen_pin";
	public static final String PREF_KEY_LOCKSCREEN_PATTERN_STEALTH_MODE = "lockscreen_pattern_stealth_mode";

	/**
	 * Vertical positions stored as ints. reloadPreferences gives -1 for either one when nothing
	 * has been saved, so storing -1 later cannot be told apart from never having stored a value.
	 */
	public static final String PREF_KEY_CLOCK_LOCATION_Y = "clock_location_y";
	public static final String PREF_KEY_MORE_ICONS_LOCATION_Y = "more_icons_location_y";
	public static final String PREF_KEY_NOTIFICATION_ICON_SIZE = "icon_size";
	
	public static final String PREF_KEY_USE_IMMERSIVE_MODE = "immersive_mode";
	public static final String PREF_KEY_AUTOWAKE_USE_PROXIMITY = "autowake_use_proximity";
	public static final String PREF_KEY_AUTOWAKE_USE_ACCELEROMETER = "autowake_use_accelerometer";
	public static final String PREF_KEY_AUTOWAKE_ACCELEROMETER_SENSITIVITY = "autowake_accelerometer_sensitivity";
	public static final String PREF_KEY_AUTOWAKE_ACCELEROMETER_TIMEOUT = "autowake_accelerometer_timeout";
	public static final String PREF_KEY_SHOW_MUSIC_CONTROLS = "show_music_controls";
	public static final String PREF_KEY_SHOW_ALBUM_ART = "show_album_art";
	public static final String PREF_KEY_DUPLICATE_UNLOCK_POSITION = "duplicate_unlock_position";
	public static final String PREF_KEY_SHOW_STATUSBAR = "show_statusbar";
	
	// Lockscreen experience items
	public static final String PREF_KEY_DOTS_TYPE = "dots_type";
	public static final String PREF_KEY_LOCK_SOUND = "lock_sound";
	
	public static final String PREF_KEY_ANIMATE_LOCK = "animate_lock";
	public static final String PREF_KEY_BREATHE_ALWAYS = "breathe_always";

	public static final String PREF_KEY_HAS_SHOWN_STUDYMESSAGE = "has_shown_studymessage";
	
	public static final String PREF_KEY_PREVIEW_CONTENT = "preview_content";
	
	public static final String PREF_KEY_HIDE_ACTION_TARGETS = "hide_action_targets";
	
	public static final String PREF_KEY_SHOW_TOP_ROW = "show_top_row";
	public static final String PREF_KEY_SHOW_BOTTOM_ROW = "show_bottom_row";
	
	/**
	 * Stored and read as a long. SharedPreferences keeps the type a key was written with, and
	 * reading a key through a getter of another type throws ClassCastException, so each key here
	 * must keep the type its setter and reloadPreferences use.
	 */
	public static final String PREF_KEY_INSTALL_TIME = "install_time";
	
	/**
	 * Cached copies of stored values. reloadPreferences fills them and most setters overwrite them
	 * directly, so each one is only as fresh as the last reload or setter call.
	 */
	private boolean mIsEnabled;
	private boolean mIsPremium;
	private boolean mIsPremiumAmazon;
	private boolean mIsPremiumStandalone;
	private boolean mIsCustomTimeoutEnabled;
	private int mCustomTimeoutPeriod;
	private boolean mIsDaydreamCustomTimeoutEnabled;
	private int mDaydreamCustomTimeoutPeriod;
	/**
	 * Reads as -1 until setSystemDisplayTimeout stores a value.
	 */
	private int mSystemDisplayTimeout;
	private boolean mIsCustomBrightnessEnabled;
	private float mCustomBrightnessValue;
	private boolean mIsBreathingEnabled;
	private int mBreathingInterval;
	private boolean mIsDaydreamBreathingEnabled;
	private int mDaydreamBreathingInterval;
	private boolean mIsFirstLaunch;
	private boolean mIsFirstLaunchIncludeAll;
	private boolean mIsPrivacyModeEnabled;
	private boolean mIsAutoOnEnabled;
	private boolean mIsSleepModeEnabled;
	/**
	 * Sleep window bounds, kept as hour:minute strings. The defaults are "23:00" and "7:00", the
	 * second with a one-digit hour, so anything that parses these values has to handle both
	 * widths.
	 */
	private String mSleepModeFrom;
	private String mSleepModeTo;
	/**
	 * Package names split from one semicolon-joined stored string. saveExcludedApplicationList
	 * shows how the trailing separator and an empty list round-trip.
	 */
	private String[] mExcludedApplicationList;
	private String mHandlerType;
	private boolean mIsVoiceRecognitionEnabled;
	private boolean mHideDismiss;
	private boolean mHidePointCloud;
	private String mDoubleTapAction;
	private String mOrientation;
	/**
	 * Action strings for targets 0 to 3. On a fresh install they default to unlock, off_dismiss,
	 * open_notification and off_dismiss, in that order.
	 */
	private String mTarget0Action;
	private String mTarget1Action;
	private String mTarget2Action;
	private String mTarget3Action;
	/**
	 * Intent URIs kept as stored text, not parsed. getTargetAppIntent parses them again on every
	 * call, so each call returns a new Intent.
	 */
	private String mTarget0App;
	private String mTarget1App;
	private String mTarget2App;
	private String mTarget3App;
	/**
	 * JSON strings, not objects. getTargetAppShortcutResource runs them through Gson on each call.
	 */
	private String mTarget0AppIcon;
	private String mTarget1AppIcon;
	private String mTarget2AppIcon;
	private String mTarget3AppIcon;
	private boolean mShowContactPic;
	private boolean mWidgetsEnabled;
	private boolean mBlockHomeButton;
	private String mTrueHomePackage;
	private String mTrueHomeClassName;
	private boolean mIsLockscreenModeEnabled;
	private boolean mRelockOnDismiss;
	private int mLastDismissedNotificationID;
	/**
	 * Raw intent URIs for the 1-based pre-JB slots, each defaulting to an empty string.
	 */
	private String mPreJBMoreNotificationsIntent1;
	private String mPreJBMoreNotificationsIntent2;
	private String mPreJBMoreNotificationsIntent3;
	private String mPreJBMoreNotificationsIntent4;
	private boolean mIsMoreNotificationsEnabled;
	private String mBackgroundType;
	private String mBackgroundColor;
	private String mBackgroundImagePath;
	private String mForegroundColor;
	private boolean mShowClock;
	private boolean mUsePreJBClock;
	private boolean mShowDate;
	private boolean mUseDeviceDefaultDateFormat;
	private boolean mSwipeOpensClock;
	private boolean mShowNumberBadges;
	private String mLockscreenSecurity;
	private String mLockscreenPattern;
	private String mLockscreenPIN;
	private int mClockLocationY;
	private int mMoreIconsLocationY;
	private float mNotificationIconSize;
	
	private boolean mUseImmersiveMode;
	private boolean mAutowakeUseProximity;
	private boolean mAutowakeUseAccelerometer;
	private float mAutowakeAccelerometerSensitivity;
	private int mAutowakeAccelerometerTimeout;
	private boolean mShowMusicControls;
	private boolean mShowAlbumArt;
	private boolean mDuplicateUnlockPosition;
	private boolean mShowLockDirectly;
	
	private boolean mLockscreenPatternStealthMode;
	
	private boolean mShowStatusbar;
	private String mDotsType;
	private boolean mLockSound;
	private boolean mAnimateLock;
	private boolean mBreatheAlways;
	private boolean mHasShownStudyMessage;
	private boolean mPreviewContent;
	private boolean mShowTopRow;
	private boolean mShowBottomRow;
	private boolean mHideActionTargets;
	
	private long mInstallTime;
	
	private static final String PREF_MY_OBJECT = "pref_my_object";
	/**
	 * One Gson instance serves both the icon getter and the icon setter, so the JSON written by
	 * toJson is read back by fromJson with the same configuration.
	 */
	private Gson gson = new GsonBuilder().create();
	private Intent.ShortcutIconResource savedObject;
	
	private Context context;
	/**
	 * Context from the first getInstance call. reloadPreferences uses it to fetch the default
	 * excluded-package string resource, and the singleton holds on to it for as long as the
	 * instance is referenced.
	 */
	private Context mContext;
	/**
	 * Default SharedPreferences for that context. The cached fields are loaded from here and every
	 * setter commits here.
	 */
	private SharedPreferences mPref;
	
	/**
	 * Process-wide instance, created lazily by getInstance and released by killInstance.
	 */
	private static Preferences mInstance = null;
	
	/**
	 * Rereads the stored settings into the fields and substitutes the default shown in each call
	 * when a key is absent. It runs from the constructor and from onSharedPreferenceChanged, so
	 * any commit to the file refreshes the whole set, not just the key that changed. Keys removed
	 * from storage come back as these defaults on the next reload.
	 */
	public void reloadPreferences () {
		this.mIsEnabled = this.mPref.getBoolean(Preferences.PREF_KEY_ENABLED, true);
		this.mIsPremium = this.mPref.getBoolean(Preferences.PREF_KEY_PREMIUM, false);
		this.mIsPremiumAmazon = this.mPref.getBoolean(Preferences.PREF_KEY_PREMIUM_AMAZON, false);
		this.mIsPremiumStandalone = this.mPref.getBoolean(Preferences.PREF_KEY_PREMIUM_STANDALONE, false);
		this.mIsCustomTimeoutEnabled = this.mPref.getBoolean(Preferences.PREF_KEY_CUSTOM_TIMEOUT_ENABLED, false);
		// A default applies only when its key is missing, and a stored value wins even when it is
		// 0. For example, a fresh install reads the custom timeout period as 15 and the daydream
		// period as 10, but once 0 has been stored the period reads 0.
		this.mCustomTimeoutPeriod = this.mPref.getInt(Preferences.PREF_KEY_CUSTOM_TIMEOUT_PERIOD, 15);
		this.mIsDaydreamCustomTimeoutEnabled = this.mPref.getBoolean(Preferences.PREF_KEY_DAYDREAM_CUSTOM_TIMEOUT_ENABLED, true);
		this.mDaydreamCustomTimeoutPeriod = this.mPref.getInt(Preferences.PREF_KEY_DAYDREAM_CUSTOM_TIMEOUT_PERIOD, 10);
		this.mSystemDisplayTimeout = this.mPref.getInt(Preferences.PREF_KEY_SYSTEM_DISPLAY_TIMEOUT, -1);
		this.mIsCustomBrightnessEnabled = this.mPref.getBoolean(Preferences.PREF_KEY_CUSTOM_BRIGHTNESS_ENABLED, false);
		this.mCustomBrightnessValue = this.mPref.getFloat(Preferences.PREF_KEY_CUSTOM_BRIGHTNESS_VALUE, (float) 0.5);
		this.mIsBreathingEnabled = this.mPref.getBoolean(Preferences.PREF_KEY_BREATHING_ENABLED, false);
		// The breathing interval defaults to 120 for the normal display and to 3 for the daydream
		// variant below. The two are separate keys with separate enable flags.
		this.mBreathingInterval = this.mPref.getInt(Preferences.PREF_KEY_BREATHING_INTERVAL, 120);
		this.mIsDaydreamBreathingEnabled = this.mPref.getBoolean(Preferences.PREF_KEY_DAYDREAM_BREATHING_ENABLED, true);
		this.mDaydreamBreathingInterval = this.mPref.getInt(Preferences.PREF_KEY_DAYDREAM_BREATHING_INTERVAL, 3);
		this.mIsFirstLaunch = this.mPref.getBoolean(Preferences.PREF_KEY_FIRST_LAUNCH, true);
		this.mIsFirstLaunchIncludeAll = this.mPref.getBoolean(Preferences.PREF_KEY_FIRST_LAUNCH_INCLUDE_ALL, true);
		this.mIsPrivacyModeEnabled = this.mPref.getBoolean(Preferences.PREF_KEY_PRIVACY_MODE, false);
		this.mIsSleepModeEnabled = this.mPref.getBoolean(Preferences.PREF_KEY_SLEEP_MODE, false);
		this.mSleepModeFrom = this.mPref.getString(Preferences.PREF_KEY_SLEEP_FROM, "23:00");
		this.mSleepModeTo = this.mPref.getString(Preferences.PREF_KEY_SLEEP_TO, "7:00");
		this.mIsLockscreenModeEnabled = this.mPref.getBoolean(Preferences.PREF_KEY_LOCKSCREEN_MODE, false);
		this.mIsAutoOnEnabled = this.mPref.getBoolean(Preferences.PREF_KEY_AUTO_ON_ENABLED, false);
		this.mRelockOnDismiss = this.mPref.getBoolean(Preferences.PREF_KEY_RELOCK, false);
		// The default list comes from a string resource through mContext, so mContext must already
		// be set when this runs. The text is split on semicolons, and split drops trailing empty
		// entries, so "a;b;" yields the two names a and b.
		this.mExcludedApplicationList = this.mPref.getString(Preferences.PREF_EXCLUDED_APPLICATION_LIST, mContext.getString(R.string.exclude_app_list_default_packages)).split(";");
		this.mLastDismissedNotificationID = this.mPref.getInt(Preferences.PREF_KEY_LAST_DISMISSED_NOTIFICATION_ID, -1);
		this.mPreJBMoreNotificationsIntent1 = this.mPref.getString(Preferences.PREF_KEY_PREJB_MORE_NOTIFICATIONS_INTENT_1, "");
		this.mPreJBMoreNotificationsIntent2 = this.mPref.getString(Preferences.PREF_KEY_PREJB_MORE_NOTIFICATIONS_INTENT_2, "");
		this.mPreJBMoreNotificationsIntent3 = this.mPref.getString(Preferences.PREF_KEY_PREJB_MORE_NOTIFICATIONS_INTENT_3, "");
		this.mPreJBMoreNotificationsIntent4 = this.mPref.getString(Preferences.PREF_KEY_PREJB_MORE_NOTIFICATIONS_INTENT_4, "");
		this.mIsMoreNotificationsEnabled = this.mPref.getBoolean(Preferences.PREF_KEY_MORE_NOTIFICATIONS_ENABLED, true);
		// Background and colour values are free-form strings: type "color", background "#000000"
		// and foreground "#FFFFFF" when nothing is stored. No format is checked here or in the
		// setters.
		this.mBackgroundType = this.mPref.getString(Preferences.PREF_KEY_BACKGROUND_TYPE, "color");
		this.mBackgroundColor = this.mPref.getString(Preferences.PREF_KEY_BACKGROUND_COLOR, "#000000");
		this.mBackgroundImagePath = this.mPref.getString(Preferences.PREF_KEY_BACKGROUND_IMAGE, "");
		this.mForegroundColor = this.mPref.getString(Preferences.PREF_KEY_FOREGROUND_COLOR, "#FFFFFF");
		this.mShowClock = this.mPref.getBoolean(Preferences.PREF_KEY_SHOW_CLOCK, true);
		this.mUsePreJBClock = this.mPref.getBoolean(Preferences.PREF_KEY_USE_PREJB_CLOCK, false);
		this.mShowDate = this.mPref.getBoolean(Preferences.PREF_KEY_SHOW_DATE, true);
		this.mUseDeviceDefaultDateFormat = this.mPref.getBoolean(Preferences.PREF_KEY_USE_DEVICE_DEFAULT_DATE_FORMAT, false);
		this.mSwipeOpensClock = this.mPref.getBoolean(Preferences.PREF_KEY_SWIPE_OPENS_CLOCK, false);
		this.mIsVoiceRecognitionEnabled = false;
		this.mHandlerType = this.mPref.getString(Preferences.PREF_KEY_HANDLER_TYPE, "circle");
		this.mHideDismiss = this.mPref.getBoolean(Preferences.PREF_KEY_HIDE_DISMISS, true);
		this.mHidePointCloud = this.mPref.getBoolean(Preferences.PREF_KEY_HIDE_POINTCLOUD, false);
		this.mTarget0Action = this.mPref.getString(Preferences.PREF_KEY_TARGET_0_ACTION, "unlock");
		this.mTarget1Action = this.mPref.getString(Preferences.PREF_KEY_TARGET_1_ACTION, "off_dismiss");
		this.mTarget2Action = this.mPref.getString(Preferences.PREF_KEY_TARGET_2_ACTION, "open_notification");
		this.mTarget3Action = this.mPref.getString(Preferences.PREF_KEY_TARGET_3_ACTION, "off_dismiss");
		this.mDoubleTapAction = this.mPref.getString(Preferences.PREF_KEY_DOUBLETAP_ACTION, "none");
		this.mTarget0App = this.mPref.getString(Preferences.PREF_KEY_TARGET_0_APP, "");
		this.mTarget1App = this.mPref.getString(Preferences.PREF_KEY_TARGET_1_APP, "");
		this.mTarget2App = this.mPref.getString(Preferences.PREF_KEY_TARGET_2_APP, "");
		this.mTarget3App = this.mPref.getString(Preferences.PREF_KEY_TARGET_3_APP, "");
		this.mTarget0AppIcon = this.mPref.getString(Preferences.PREF_KEY_TARGET_0_APP_ICON, "");
		this.mTarget1AppIcon = this.mPref.getString(Preferences.PREF_KEY_TARGET_1_APP_ICON, "");
		this.mTarget2AppIcon = this.mPref.getString(Preferences.PREF_KEY_TARGET_2_APP_ICON, "");
		this.mTarget3AppIcon = this.mPref.getString(Preferences.PREF_KEY_TARGET_3_APP_ICON, "");
		this.mOrientation = this.mPref.getString(Preferences.PREF_KEY_ORIENTATION, "portrait");
		this.mShowContactPic = this.mPref.getBoolean(Preferences.PREF_KEY_SHOW_CONTACTPIC, true);
		this.mWidgetsEnabled = this.mPref.getBoolean(Preferences.PREF_KEY_WIDGETS_ENABLED, false);
		this.mBlockHomeButton = this.mPref.getBoolean(Preferences.PREF_KEY_BLOCK_HOME_BUTTON, false);
		this.mTrueHomePackage = this.mPref.getString(Preferences.PREF_KEY_TRUE_HOME_PACKAGE, "");
		this.mTrueHomeClassName = this.mPref.getString(Preferences.PREF_KEY_TRUE_HOME_CLASS_NAME, "");
		this.mShowNumberBadges = this.mPref.getBoolean(Preferences.PREF_KEY_SHOW_NUMBER_BADGES, true);
		this.mLockscreenSecurity = this.mPref.getString(Preferences.PREF_KEY_LOCKSCREEN_SECURITY, "none");
		this.mLockscreenPattern = this.mPref.getString(Preferences.PREF_KEY_LOCKSCREEN_PATTERN, "");
		this.mLockscreenPIN = this.mPref.getString(Preferences.PREF_KEY_LOCKSCREEN_PIN, "");
		// Both locations fall back to -1 when never saved, which matches the rule noted beside the
		// key constants.
		this.mClockLocationY = this.mPref.getInt(Preferences.PREF_KEY_CLOCK_LOCATION_Y, -1);
		this.mMoreIconsLocationY = this.mPref.getInt(Preferences.PREF_KEY_MORE_ICONS_LOCATION_Y, -1);
		// The icon size is a float that defaults to 1. The accelerometer sensitivity a few lines
		// down defaults to 0.5 and its timeout to 300.
		this.mNotificationIconSize = this.mPref.getFloat(Preferences.PREF_KEY_NOTIFICATION_ICON_SIZE, 1);
		this.mUseImmersiveMode = this.mPref.getBoolean(Preferences.PREF_KEY_USE_IMMERSIVE_MODE, true);
		this.mAutowakeUseProximity = this.mPref.getBoolean(Preferences.PREF_KEY_AUTOWAKE_USE_PROXIMITY, true);
		this.mAutowakeUseAccelerometer = this.mPref.getBoolean(Preferences.PREF_KEY_AUTOWAKE_USE_ACCELEROMETER, false);
		this.mAutowakeAccelerometerSensitivity = this.mPref.getFloat(Preferences.PREF_KEY_AUTOWAKE_ACCELEROMETER_SENSITIVITY, (float) 0.5);
		this.mAutowakeAccelerometerTimeout = this.mPref.getInt(Preferences.PREF_KEY_AUTOWAKE_ACCELEROMETER_TIMEOUT, 300);
		this.mShowMusicControls = this.mPref.getBoolean(Preferences.PREF_KEY_SHOW_MUSIC_CONTROLS, true);
		this.mShowAlbumArt = this.mPref.getBoolean(Preferences.PREF_KEY_SHOW_ALBUM_ART, false);
		this.mDuplicateUnlockPosition = this.mPref.getBoolean(Preferences.PREF_KEY_DUPLICATE_UNLOCK_POSITION, false);
		this.mShowLockDirectly = this.mPref.getBoolean(Preferences.PREF_KEY_SHOW_LOCK_DIRECTLY, false);
		this.mLockscreenPatternStealthMode = this.mPref.getBoolean(Preferences.PREF_KEY_LOCKSCREEN_PATTERN_STEALTH_MODE, false);
		this.mShowStatusbar = this.mPref.getBoolean(Preferences.PREF_KEY_SHOW_STATUSBAR, false);
		this.mDotsType = this.mPref.getString(Preferences.PREF_KEY_DOTS_TYPE, "pointcloud");
		this.mLockSound = this.mPref.getBoolean(Preferences.PREF_KEY_LOCK_SOUND, false);
		this.mAnimateLock = this.mPref.getBoolean(Preferences.PREF_KEY_ANIMATE_LOCK, true);
		this.mBreatheAlways = this.mPref.getBoolean(Preferences.PREF_KEY_BREATHE_ALWAYS, false);
		this.mHasShownStudyMessage = this.mPref.getBoolean(Preferences.PREF_KEY_HAS_SHOWN_STUDYMESSAGE, false);
		
		// The install time reads as 0 until setInstallTime has stored a value, so a 0 here means
		// that nothing was recorded.
		this.mInstallTime = this.mPref.getLong(Preferences.PREF_KEY_INSTALL_TIME, 0);
		
		this.mPreviewContent = this.mPref.getBoolean(Preferences.PREF_KEY_PREVIEW_CONTENT, false);
		this.mShowTopRow = this.mPref.getBoolean(Preferences.PREF_KEY_SHOW_TOP_ROW, false);
		this.mShowBottomRow = this.mPref.getBoolean(Preferences.PREF_KEY_SHOW_BOTTOM_ROW, false);
		this.mHideActionTargets = this.mPref.getBoolean(Preferences.PREF_KEY_HIDE_ACTION_TARGETS, false);
	}
	
	/**
	 * Private, so instances come only from getInstance. The listener is registered before the
	 * first load, and mContext is assigned before reloadPreferences is called, because the
	 * excluded-list default is read from a resource through it.
	 */
	private Preferences (Context context) {
		this.mPref = PreferenceManager.getDefaultSharedPreferences(context);
		this.mPref.registerOnSharedPreferenceChangeListener(this);
		this.mContext = context;
		reloadPreferences ();
	}
	
	/**
	 * An instance method that clears static state: it drops the shared reference, so the next
	 * getInstance call builds a new object that rereads storage with that caller's context.
	 */
	public void killInstance() {
		Preferences.mInstance = null;
	}
	
	/**
	 * Returns the shared instance and creates it on the first call. Only that first call's context
	 * is kept and later arguments are ignored. For example, a call with an activity followed by a
	 * call with a service returns the same object, which still holds the activity context.
	 */
	public static Preferences getInstance (Context context) {
		if (Preferences.mInstance == null) {
			Preferences.mInstance = new Preferences(context);
		}
		
		return Preferences.mInstance;
	}
	
	/**
	 * Ignores both arguments and reloads every field, so each committed change costs one full
	 * reread of all keys.
	 */
	@Override
	public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key) {
		reloadPreferences ();
	}
	
	public boolean getIsEnabled() {
		return this.mIsEnabled;
	}
	
	/**
	 * The setters share one pattern: store the field, then commit(). commit() writes
	 * synchronously, so the value is on disk when the call returns, and the resulting change
	 * notification reruns reloadPreferences.
	 */
	public void setIsEnabled(boolean enabled) {
		this.mIsEnabled = enabled;
		this.mPref.edit().putBoolean(Preferences.PREF_KEY_ENABLED, this.mIsEnabled).commit();
	}

	/**
	 * True when any of the three purchase flags is set. For example, premium false, standalone
	 * true and the PREF_KEY_PREMIUM_AMAZON flag false gives true. getIsPremiumIAP returns only the
	 * first flag.
	 */
	public boolean getIsPremium() {
		return this.mIsPremium || this.mIsPremiumStandalone || this.mIsPremiumAmazon;
	}
	
	public boolean getIsPremiumIAP() {
		return this.mIsPremium;
	}
	
	public boolean getIsPremiumAmazon() {
		return this.mIsPremiumAmazon;
	}
	
	public boolean getIsPremiumStandalone() {
		return this.mIsPremiumStandalone;
	}
	
	/**
	 * Writes only PREF_KEY_PREMIUM. The other two flags keep their values, so getIsPremium can
	 * still return true after this is set to false.
	 */
	public void setIsPremium(boolean premium) {
		this.mIsPremium = premium;
		this.mPref.edit().putBoolean(Preferences.PREF_KEY_PREMIUM, this.mIsPremium).commit();
	}
	
	public void setIsPremiumAmazon(boolean premiumAmazon) {
		this.mIsPremiumAmazon = premiumAmazon;
		this.mPref.edit().putBoolean(Preferences.PREF_KEY_PREMIUM_AMAZON, this.mIsPremiumAmazon).commit();
	}
	
	public void setIsPremiumStandalone(boolean premiumStandalone) {
		this.mIsPremiumStandalone = premiumStandalone;
		this.mPref.edit().putBoolean(Preferences.PREF_KEY_PREMIUM_STANDALONE, this.mIsPremiumStandalone).commit();
	}
	
	public boolean getIsPrivacyModeEnabled () {
		return this.mIsPrivacyModeEnabled;
	}
	
	public void setIsPrivacyModeEnabled (boolean enabled) {
		this.mIsPrivacyModeEnabled = enabled;
		this.mPref.edit().putBoolean(Preferences.PREF_KEY_PRIVACY_MODE, this.mIsPrivacyModeEnabled).commit();
	}
	
	public boolean getIsSleepModeEnabled () {
		return this.mIsSleepModeEnabled;
	}
	
	public void setIsSleepModeEnabled (boolean sleepmode) {
		this.mIsSleepModeEnabled = sleepmode;
		this.mPref.edit().putBoolean(Preferences.PREF_KEY_SLEEP_MODE, this.mIsSleepModeEnabled).commit();
	}
	
	public String getSleepModeFrom () {
		return this.mSleepModeFrom;
	}
	
	/**
	 * The string is stored exactly as given, with no format check, and later reloads return the
	 * same text.
	 */
	public void setSleepModeFrom (String sleepModeFrom) {
		this.mSleepModeFrom = sleepModeFrom;
		this.mPref.edit().putString(Preferences.PREF_KEY_SLEEP_FROM, this.mSleepModeFrom).commit();
	}
	
	public String getSleepModeTo () {
		return this.mSleepModeTo;
	}
	
	public void setSleepModeTo (String sleepModeTo) {
		this.mSleepModeTo = sleepModeTo;
		this.mPref.edit().putString(Preferences.PREF_KEY_SLEEP_TO, this.mSleepModeTo).commit();
	}
	
	public boolean getIsCustomTimeoutEnabled () {
		return this.mIsCustomTimeoutEnabled;
	}
	
	public void setIsCustomTimeoutEnabled (boolean customtimeout) {
		this.mIsCustomTimeoutEnabled = customtimeout;
		this.mPref.edit().putBoolean(Preferences.PREF_KEY_CUSTOM_TIMEOUT_ENABLED, this.mIsCustomTimeoutEnabled).commit();
	}
	
	public int getCustomTimeoutPeriod () {
		return this.mCustomTimeoutPeriod;
	}
	
	/**
	 * No range check: the int is stored as passed, including 0 or a negative number, and reloads
	 * return it unchanged.
	 */
	public void setCustomTimeoutPeriod (int customtimeout) {
		this.mCustomTimeoutPeriod = customtimeout;
		this.mPref.edit().putInt(Preferences.PREF_KEY_CUSTOM_TIMEOUT_PERIOD, this.mCustomTimeoutPeriod).commit();
	}
	
	public boolean getIsDaydreamCustomTimeoutEnabled () {
		return this.mIsDaydreamCustomTimeoutEnabled;
	}
	
	public void setIsDaydreamCustomTimeoutEnabled (boolean customtimeout) {
		this.mIsDaydreamCustomTimeoutEnabled = customtimeout;
		this.mPref.edit().putBoolean(Preferences.PREF_KEY_DAYDREAM_CUSTOM_TIMEOUT_ENABLED, this.mIsDaydreamCustomTimeoutEnabled).commit();
	}
	
	public int getDaydreamCustomTimeoutPeriod () {
		return this.mDaydreamCustomTimeoutPeriod;
	}
	
	public void setDaydreamCustomTimeoutPeriod (int customtimeout) {
		this.mDaydreamCustomTimeoutPeriod = customtimeout;
		this.mPref.edit().putInt(Preferences.PREF_KEY_DAYDREAM_CUSTOM_TIMEOUT_PERIOD, this.mDaydreamCustomTimeoutPeriod).commit();
	}
	
	public int getSystemDisplayTimeout () {
		return this.mSystemDisplayTimeout;
	}
	
	/**
	 * Passing -1 makes the setting look as if it had never been saved, because -1 is also the
	 * reload default.
	 */
	public void setSystemDisplayTimeout(int displaytimeout) {
		this.mSystemDisplayTimeout = displaytimeout;
		this.mPref.edit().putInt(Preferences.PREF_KEY_SYSTEM_DISPLAY_TIMEOUT, this.mSystemDisplayTimeout).commit();
	}
	
	public boolean getIsBreathingEnabled () {
		return this.mIsBreathingEnabled;
	}
	
	public void setIsBreathingEnabled (boolean breathing) {
		this.mIsBreathingEnabled = breathing;
		this.mPref.edit().putBoolean(Preferences.PREF_KEY_BREATHING_ENABLED, this.mIsBreathingEnabled).commit();
	}
	
	public int getBreathingInterval () {
		return this.mBreathingInterval;
	}
	
	public void setBreathingInterval (int interval) {
		this.mBreathingInterval = interval;
		// The interval int is stored as passed. With no stored value the reload default is 120.
		this.mPref.edit().putInt(Preferences.PREF_KEY_BREATHING_INTERVAL, this.mBreathingInterval).commit();
	}
	
	public boolean getIsDaydreamBreathingEnabled () {
		return this.mIsDaydreamBreathingEnabled;
	}
	
	public void setIsDaydreamBreathingEnabled (boolean breathing) {
		this.mIsDaydreamBreathingEnabled = breathing;
		this.mPref.edit().putBoolean(Preferences.PREF_KEY_DAYDREAM_BREATHING_ENABLED, this.mIsDaydreamBreathingEnabled).commit();
	}
	
	public int getDaydreamBreathingInterval () {
		return this.mDaydreamBreathingInterval;
	}
	
	public void setDaydreamBreathingInterval (int interval) {
		this.mDaydreamBreathingInterval = interval;
		this.mPref.edit().putInt(Preferences.PREF_KEY_DAYDREAM_BREATHING_INTERVAL, this.mDaydreamBreathingInterval).commit();
	}
	
	public boolean getIsCustomBrightnessEnabled () {
		return this.mIsCustomBrightnessEnabled;
	}
	
	public void setIsCustomBrightnessEnabled (boolean custombrightness) {
		this.mIsCustomBrightnessEnabled = custombrightness;
		this.mPref.edit().putBoolean(Preferences.PREF_KEY_CUSTOM_BRIGHTNESS_ENABLED, this.mIsCustomBrightnessEnabled).commit();
	}
	
	public float getCustomBrightnessValue () {
		return this.mCustomBrightnessValue;
	}
	
	/**
	 * The float is stored without clamping. An unset value reads back as 0.5.
	 */
	public void setCustomBrightnessValue (float custombrightness) {
		this.mCustomBrightnessValue = custombrightness;
		this.mPref.edit().putFloat(Preferences.PREF_KEY_CUSTOM_BRIGHTNESS_VALUE, this.mCustomBrightnessValue).commit();
	}
	
	public boolean getIsFirstLaunch() {
		return this.mIsFirstLaunch;
	}
	
	/**
	 * clearAllPreferences calls this with false after wiping storage, so the flag does not fall
	 * back to its default of true.
	 */
	public void setIsFirstLaunch(boolean firstLaunch) {
		this.mIsFirstLaunch = firstLaunch;
		this.mPref.edit().putBoolean(Preferences.PREF_KEY_FIRST_LAUNCH, this.mIsFirstLaunch).commit();
	}
	
	public boolean getIsFirstLaunchIncludeAll() {
		return this.mIsFirstLaunchIncludeAll;
	}
	
	public void setIsFirstLaunchIncludeAll(boolean firstLaunchIncludeAll) {
		this.mIsFirstLaunchIncludeAll = firstLaunchIncludeAll;
		this.mPref.edit().putBoolean(Preferences.PREF_KEY_FIRST_LAUNCH_INCLUDE_ALL, this.mIsFirstLaunchIncludeAll).commit();
	}
	
	public boolean getRelockOnDismiss () {
		return this.mRelockOnDismiss;
	}
	
	public void setRelockOnDismiss (boolean relockOnDismiss) {
		this.mRelockOnDismiss = relockOnDismiss;
		// This key is written as the string "relock", which differs from the method name. Existing
		// stored data depends on that string.
		this.mPref.edit().putBoolean(Preferences.PREF_KEY_RELOCK, this.mRelockOnDismiss).commit();
	}
	
	public boolean getIsLockscreenModeEnabled () {
		return this.mIsLockscreenModeEnabled;
	}
	
	public void setLockscreenModeEnabled (boolean lockscreenMode) {
		this.mIsLockscreenModeEnabled = lockscreenMode;
		// Lockscreen mode defaults to false when the key is absent.
		this.mPref.edit().putBoolean(Preferences.PREF_KEY_LOCKSCREEN_MODE, this.mIsLockscreenModeEnabled).commit();
	}
	
	public boolean getIsAutoOnEnabled () {
		return this.mIsAutoOnEnabled;
	}
	
	public void setIsAutoOnEnabled (boolean autoOn) {
		this.mIsAutoOnEnabled = autoOn;
		this.mPref.edit().putBoolean(Preferences.PREF_KEY_AUTO_ON_ENABLED, this.mIsAutoOnEnabled).commit();
	}
	
	/**
	 * Computed from the platform version, not stored: true on API levels below 18 (JELLY_BEAN_MR2)
	 * and false from 18 on.
	 */
	public boolean getIsSafeMode() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2;
	}
	
	/**
	 * Returns the cached array itself, so a caller that edits an element changes what later
	 * callers see until the next reload replaces the array.
	 */
	public String[] getExcludedApplicationList() {
		return this.mExcludedApplicationList;
	}
	
	/**
	 * Adds a ';' after every name, so {"a","b"} becomes "a;b;", which a reload splits back into
	 * two entries. An empty array stores "", which reloads as a one-element array holding an empty
	 * string, not as an empty array. The argument must not be null because its length is read. It
	 * also becomes the cached field as passed. A name that contains ';' would split into several
	 * entries on reload.
	 */
	public void saveExcludedApplicationList(String[] applicationList) {
		this.mExcludedApplicationList = applicationList;
		String combined = "";
		for (int i = 0; i < this.mExcludedApplicationList.length; i++)
			combined += this.mExcludedApplicationList[i] + ";";
		this.mPref.edit().putString(Preferences.PREF_EXCLUDED_APPLICATION_LIST, combined).commit();
	}
	
	public int getLastDismissedNotificationID() {
		return this.mLastDismissedNotificationID;
	}

	/**
	 * The ID reads as -1 until something is stored here.
	 */
	public void setLastDismissedNotificationID(int notificationid) {
		this.mLastDismissedNotificationID = notificationid;
		this.mPref.edit().putInt(Preferences.PREF_KEY_LAST_DISMISSED_NOTIFICATION_ID,  this.mLastDismissedNotificationID).commit();
	}
	
	/**
	 * Maps targets 1 to 4 onto their stored URIs, and any other number leaves the URI empty. It
	 * never returns null: empty or unparsable text yields a blank Intent, and a parse failure is
	 * printed instead of thrown.
	 */
	public Intent getPreJBMoreNotificationsIntent (int target) {
		String uri = "";
		Intent intent;

		switch (target) {
		case 1:
			uri = this.mPreJBMoreNotificationsIntent1;
			break;
		case 2:
			uri = this.mPreJBMoreNotificationsIntent2;
			break;
		case 3:
			uri = this.mPreJBMoreNotificationsIntent3;
			break;
		case 4:
			uri = this.mPreJBMoreNotificationsIntent4;
			break;
		}
		
		// The cached fields come from getString with a "" default, and an unmatched target keeps
		// the "" initial value, so this comparison covers both the unset case and the out-of-range
		// case.
		if (uri.equals(""))
			intent = new Intent();
		else {
			try {
				// Intent.getIntent parses the toURI form that setPreJBMoreNotificationsIntent
				// writes.
				intent = Intent.getIntent(uri);
			} catch (URISyntaxException e) {
				e.printStackTrace();
				intent = new Intent();
			}
		}
		
		return intent;
	}
	
	/**
	 * For targets 1 to 4, the cached field and the stored key receive the same toURI string. The
	 * intent must be non-null, since toURI is called on it.
	 */
	public void setPreJBMoreNotificationsIntent (int target, Intent intent) {
		String key = "";
		switch (target) {
		case 1:
			key = Preferences.PREF_KEY_PREJB_MORE_NOTIFICATIONS_INTENT_1;
			this.mPreJBMoreNotificationsIntent1 = intent.toURI();
			break;
		case 2:
			key = Preferences.PREF_KEY_PREJB_MORE_NOTIFICATIONS_INTENT_2;
			this.mPreJBMoreNotificationsIntent2 = intent.toURI();
			break;
		case 3:
			key = Preferences.PREF_KEY_PREJB_MORE_NOTIFICATIONS_INTENT_3;
			this.mPreJBMoreNotificationsIntent3 = intent.toURI();
			break;
		case 4:
			key = Preferences.PREF_KEY_PREJB_MORE_NOTIFICATIONS_INTENT_4;
			this.mPreJBMoreNotificationsIntent4 = intent.toURI();
			break;
		}
		
		this.mPref.edit().putString(key, intent.toURI()).commit();
	}
	
	/**
	 * This class has no setter for this flag, so it changes only when the key is written in
	 * storage and the listener reloads it.
	 */
	public boolean getIsMoreNotificationsEnabled() {
		return this.mIsMoreNotificationsEnabled;
	}
	
	public String getBackgroundType () {
		return this.mBackgroundType;
	}
	
	/**
	 * The type string is stored as given. A fresh install reads "color".
	 */
	public void setBackgroundType (String backgroundType) {
		this.mBackgroundType = backgroundType;
		this.mPref.edit().putString(Preferences.PREF_KEY_BACKGROUND_TYPE, this.mBackgroundType).commit();
	}
	
	public String getBackgroundColor () {
		return this.mBackgroundColor;
	}
	
	public void setBackgroundColor (String backgroundColor) {
		this.mBackgroundColor = backgroundColor;
		// Colour strings are stored verbatim, and parsing them is left to the code that reads
		// them.
		this.mPref.edit().putString(Preferences.PREF_KEY_BACKGROUND_COLOR, this.mBackgroundColor).commit();
	}
	
	public String getForegroundColor () {
		return this.mForegroundColor;
	}
	
	public void setForegroundColor (String foregroundColor) {
		this.mForegroundColor = foregroundColor;
		this.mPref.edit().putString(Preferences.PREF_KEY_FOREGROUND_COLOR, this.mForegroundColor).commit();
	}

	public boolean getShowClock() {
		return this.mShowClock;
	}
	
	public void setShowClock (boolean showClock) {
		this.mShowClock = showClock;
		this.mPref.edit().putBoolean(Preferences.PREF_KEY_SHOW_CLOCK, this.mShowClock).commit();
	}
	
	public boolean getUsePreJBClock() {
		return this.mUsePreJBClock;
	}
	
	public void setUsePreJBClock (boolean usePreJBClock) {
		this.mUsePreJBClock = usePreJBClock;
		this.mPref.edit().putBoolean(Preferences.PREF_KEY_USE_PREJB_CLOCK, this.mUsePreJBClock).commit();
	}
	
	public boolean getShowDate () {
		return this.mShowDate;
	}
	
	public void setShowDate (boolean showDate) {
		this.mShowDate = showDate;
		this.mPref.edit().putBoolean(Preferences.PREF_KEY_SHOW_DATE, this.mShowDate).commit();
	}
	
	public boolean getUseDeviceDefaultDateFormat () {
		return this.mUseDeviceDefaultDateFormat;
	}
	
	/**
	 * Defaults to false when nothing is stored.
	 */
	public void setSwipeOpensClock(boolean swipeOpensClock) {
		this.mSwipeOpensClock = swipeOpensClock;
		this.mPref.edit().putBoolean(PREF_KEY_SWIPE_OPENS_CLOCK, this.mSwipeOpensClock).commit();
	}
	
	public boolean getSwipeOpensClock () {
		return this.mSwipeOpensClock;
	}
	
	public String getHandlerType(){
		return this.mHandlerType;
	}
	
	public void setHandlerType(String handlerType){
		this.mHandlerType = handlerType;
		// The handler type reads "circle" when unset.
		this.mPref.edit().putString(Preferences.PREF_KEY_HANDLER_TYPE, this.mHandlerType).commit();
	}
	
	public boolean getIsVoiceRecognitionEnabled(){
		return this.mIsVoiceRecognitionEnabled;
	}
	
	public String getBackgroundImagePath() {
		return this.mBackgroundImagePath;
	}
	
	public void setBackgroundImagePath(String imagePath) {
		this.mBackgroundImagePath = imagePath;
		// An empty path is the reload default when no image has been chosen.
		this.mPref.edit().putString(Preferences.PREF_KEY_BACKGROUND_IMAGE, this.mBackgroundImagePath).commit();
	}
	
	/**
	 * Read-only here: it has no setter in this class and defaults to true.
	 */
	public boolean getHideDismiss(){
		return this.mHideDismiss;
	}
	
	public boolean getHidePointCloud(){
		return this.mHidePointCloud;
	}
	
	public String getDoubleTapAction(){
		return this.mDoubleTapAction;
	}
	
	public void setDoubleTapAction(String doubleTapAction){
		this.mDoubleTapAction = doubleTapAction;
		// The double-tap action reads "none" until it is set.
		this.mPref.edit().putString(Preferences.PREF_KEY_DOUBLETAP_ACTION, this.mDoubleTapAction).commit();		
	}
	
	/*
	 * gets the action for a target index; 0 to 3 are the configurable targets,
	 * the others map to fixed actions
	 */
	public String getTargetAction(int target) {
		// Indexes 8 to 10, anything above 14 and any negative number fall to the default branch
		// and yield "". Indexes 13 and 14 both give "none". For example, on a fresh install
		// getTargetAction(2) returns "open_notification" from the reload default, and
		// getTargetAction(6) always returns "unlock" whatever is stored.
		String action = "";
		
		switch(target) {
			case 0: action = mTarget0Action; break; 
			case 1: action = mTarget1Action; break; 
			case 2: action = mTarget2Action; break; 
			case 3: action = mTarget3Action; break; 
			
			case 4: action = "open_clock"; break;
			case 5: action = "dashclock"; break;
			case 6: action = "unlock"; break;
			case 7: action = "dismiss"; break;
			
			case 11: action = "notification_action_1"; break;
			case 12: action = "notification_action_2"; break;
			case 13: action = "none"; break;
			case 14: action = "none"; break;
			
			default: action = ""; break;
		}
		
		return action;
	}
	
	/**
	 * Only indexes 0 to 3 are stored. Any other index, including the fixed indexes that
	 * getTargetAction maps, is ignored without error.
	 */
	public void setTargetAction(int target, String action){		
		switch(target) {
			case 0: 
				this.mTarget0Action = action;
				this.mPref.edit().putString(Preferences.PREF_KEY_TARGET_0_ACTION, mTarget0Action).commit();
				break;
			case 1:
				this.mTarget1Action = action;
				this.mPref.edit().putString(Preferences.PREF_KEY_TARGET_1_ACTION, mTarget1Action).commit();
				break;
			case 2: 
				this.mTarget2Action = action;
				this.mPref.edit().putString(Preferences.PREF_KEY_TARGET_2_ACTION, mTarget2Action).commit();
				break;
			case 3: 
				this.mTarget3Action = action;
				this.mPref.edit().putString(Preferences.PREF_KEY_TARGET_3_ACTION, mTarget3Action).commit();
				break;
		}
	}
	
	/**
	 * Parses the cached URI for target 0 to 3 on every call. Any other index, an empty URI or a
	 * parse failure gives a blank Intent rather than null.
	 */
	public Intent getTargetAppIntent (int actionNumber) {
		String uri = "";
		Intent intent;
		
		switch (actionNumber) {
		case 0:
			uri = this.mTarget0App;
			break;
		case 1:
			uri = this.mTarget1App;
			break;
		case 2:
			uri = this.mTarget2App;
			break;
		case 3:
			uri = this.mTarget3App;
			break;
		}
		
		// Check for empty string and handle
		if (uri.equals(""))
			intent = new Intent();
		else {
			try {
				intent = Intent.getIntent(uri);
			} catch (URISyntaxException e) {
				e.printStackTrace();
				intent = new Intent();
			}
		}
		
		return intent;
	}
	
	/**
	 * Writes only the stored key and leaves mTarget0App to mTarget3App unchanged; the change
	 * callback then reloads them, which is how getTargetAppIntent sees the new app. The Intent
	 * must be non-null because toURI is called on it.
	 */
	public void setTargetAppIntent (int actionNumber, Intent app) {
		String key = "";
		switch (actionNumber) {
		case 0:
			key = Preferences.PREF_KEY_TARGET_0_APP;
			break;
		case 1:
			key = Preferences.PREF_KEY_TARGET_1_APP;
			break;
		case 2:
			key = Preferences.PREF_KEY_TARGET_2_APP;
			break;
		case 3:
			key = Preferences.PREF_KEY_TARGET_3_APP;
			break;
		}
		
		this.mPref.edit().putString(key, app.toURI()).commit();
	}
	
	/**
	 * Returns null when no icon JSON is cached for the index, which includes any index outside 0
	 * to 3. Otherwise Gson builds a new ShortcutIconResource from the JSON. A Gson parse error is
	 * not caught here and reaches the caller.
	 */
	public Intent.ShortcutIconResource getTargetAppShortcutResource (int actionNumber) {
		String savedValue = "";
		switch (actionNumber) {
		case 0:
			savedValue = this.mTarget0AppIcon;
			break;
		case 1:
			savedValue = this.mTarget1AppIcon;
			break;
		case 2:
			savedValue = this.mTarget2AppIcon;
			break;
		case 3:
			savedValue = this.mTarget3AppIcon;
			break;
		}
		
		Intent.ShortcutIconResource savedObject;
		if (savedValue.equals("")) {
			// No saved icon
			savedObject = null;
		} else {
			savedObject = gson.fromJson(savedValue, Intent.ShortcutIconResource.class);
		}
		
		return savedObject;
	}
	
	/**
	 * Like setTargetAppIntent, this updates only storage, and the cached icon string refreshes
	 * through the change callback. A null resource writes nothing, so any previously stored icon
	 * stays in place.
	 */
	public void setTargetAppShortcutResource (int actionNumber, Intent.ShortcutIconResource resource) {
		// Check for null resource.
		if (resource != null) {
			String key = "";
			switch (actionNumber) {
			case 0:
				key = Preferences.PREF_KEY_TARGET_0_APP_ICON;
				break;
			case 1:
				key = Preferences.PREF_KEY_TARGET_1_APP_ICON;
				break;
			case 2:
				key = Preferences.PREF_KEY_TARGET_2_APP_ICON;
				break;
			case 3:
				key = Preferences.PREF_KEY_TARGET_3_APP_ICON;
				break;
			}
			
			this.mPref.edit().putString(key, gson.toJson(resource)).commit();
		} // If the shortcut icon resource is null, do nothing
	}

	public String getOrientation() {
		return mOrientation;
	}
	
	public void setOrientation(String orientation) {
		this.mOrientation = orientation;
		// The orientation string is stored as given. The reload default is "portrait".
		this.mPref.edit().putString(Preferences.PREF_KEY_ORIENTATION, this.mOrientation).commit();
	}
	
	public boolean getShowContactPic() {
		return this.mShowContactPic;
	}

	public void setShowContactPic(boolean enabled) {
		this.mShowContactPic = enabled;
		this.mPref.edit().putBoolean(Preferences.PREF_KEY_SHOW_CONTACTPIC, this.mShowContactPic).commit();
	}

	public boolean getIsWidgetsEnabled() {
		return this.mWidgetsEnabled;
	}
	
	/**
	 * Widgets default to disabled when the key is absent.
	 */
	public void setIsWidgetsEnabled(boolean enabled) {
		this.mWidgetsEnabled = enabled;
		this.mPref.edit().putBoolean(Preferences.PREF_KEY_WIDGETS_ENABLED, this.mWidgetsEnabled).commit();
	}

	public boolean getBlockHomeButton() {
		return this.mBlockHomeButton;
	}
	
	public void setBlockHomeButton(boolean blocked) {
		this.mBlockHomeButton = blocked;
		this.mPref.edit().putBoolean(Preferences.PREF_KEY_BLOCK_HOME_BUTTON, this.mBlockHomeButton).commit();
	}
	
	public String getTrueHomePackage() {
		return this.mTrueHomePackage;
	}
	
	public String getTrueHomeClassName() {
		return this.mTrueHomeClassName;
	}
	
	/**
	 * The package and the class name are committed separately, so a reader running between the two
	 * setter calls can see the new package together with the old class name.
	 */
	public void setTrueHomePackage(String homepackage) {
		this.mTrueHomePackage = homepackage;
		this.mPref.edit().putString(Preferences.PREF_KEY_TRUE_HOME_PACKAGE, this.mTrueHomePackage).commit();
	}

	public void setTrueHomeClassName(String homeclass) {
		this.mTrueHomeClassName = homeclass;
		this.mPref.edit().putString(Preferences.PREF_KEY_TRUE_HOME_CLASS_NAME, this.mTrueHomeClassName).commit();
	}
	
	public boolean getShowNumberBadges() {
		return this.mShowNumberBadges;
	}
	
	public String getLockscreenSecurity() {
		return this.mLockscreenSecurity;
	}
	
	public void setLockscreenSecurity(String security) {
		this.mLockscreenSecurity = security;
		this.mPref.edit().putString(Preferences.PREF_KEY_LOCKSCREEN_SECURITY, this.mLockscreenSecurity).commit();
	}
	
	public String getLockscreenPattern () {
		return this.mLockscreenPattern;
	}
	
	public void setLockscreenPattern (String pattern) {
		this.mLockscreenPattern = pattern;
		this.mPref.edit().putString(Preferences.PREF_KEY_LOCKSCREEN_PATTERN, this.mLockscreenPattern).commit();
	}
	
	public String getLockscreenPIN () {
		return this.mLockscreenPIN;
	}
	
	public void setLockscreenPIN (String pin) {
		this.mLockscreenPIN = pin;
		this.mPref.edit().putString(Preferences.PREF_KEY_LOCKSCREEN_PIN, this.mLockscreenPIN).commit();
	}
	
	public int getClockLocationY () {
		return this.mClockLocationY;
	}
	
	/**
	 * Writing -1 makes the location read back the same as an unset value.
	 */
	public void setClockLocationY (int locationY) {
		this.mClockLocationY = locationY;
		this.mPref.edit().putInt(Preferences.PREF_KEY_CLOCK_LOCATION_Y, this.mClockLocationY).commit();
	}
	
	public int getMoreIconsLocationY () {
		return this.mMoreIconsLocationY;
	}
	
	public void setMoreIconsLocationY (int locationY) {
		this.mMoreIconsLocationY = locationY;
		this.mPref.edit().putInt(Preferences.PREF_KEY_MORE_ICONS_LOCATION_Y, this.mMoreIconsLocationY).commit();
	}
	
	public float getNotificationIconSize () {
		return this.mNotificationIconSize;
	}
	
	/**
	 * The float is stored as passed. With no value stored, reloads give 1.
	 */
	public void setNotificationIconSize (float notificationIconSize) {
		this.mNotificationIconSize = notificationIconSize;
		this.mPref.edit().putFloat(Preferences.PREF_KEY_NOTIFICATION_ICON_SIZE, this.mNotificationIconSize).commit();
	}
	
	public boolean getUseImmersiveMode () {
		return this.mUseImmersiveMode;
	}
	
	public boolean getAutowakeUseProximity () {
		return this.mAutowakeUseProximity;
	}
	
	public void setAutowakeUseProximity (boolean enabled) {
		this.mAutowakeUseProximity = enabled;
		this.mPref.edit().putBoolean(Preferences.PREF_KEY_AUTOWAKE_USE_PROXIMITY, this.mAutowakeUseProximity).commit();
	}
	
	public boolean getAutowakeUseAccelerometer () {
		return this.mAutowakeUseAccelerometer;
	}
	
	public void setAutowakeUseAccelerometer (boolean enabled) {
		this.mAutowakeUseAccelerometer = enabled;
		this.mPref.edit().putBoolean(Preferences.PREF_KEY_AUTOWAKE_USE_ACCELEROMETER, this.mAutowakeUseAccelerometer).commit();
	}
	
	public float getAutowakeAccelerometerSensitivity () {
		return this.mAutowakeAccelerometerSensitivity;
	}
	
	/**
	 * The sensitivity float is stored without a range check. The reload default is 0.5.
	 */
	public void setAutowakeAccelerometerSensitivity (float sensitivity) {
		this.mAutowakeAccelerometerSensitivity = sensitivity;
		this.mPref.edit().putFloat(Preferences.PREF_KEY_AUTOWAKE_ACCELEROMETER_SENSITIVITY, this.mAutowakeAccelerometerSensitivity).commit();
	}
	
	public int getAutowakeAccelerometerTimeout () {
		return this.mAutowakeAccelerometerTimeout;
	}
	
	/**
	 * The timeout int is stored as passed. The reload default is 300.
	 */
	public void setAutowakeAccelerometerTimeout (int timeout) {
		this.mAutowakeAccelerometerTimeout = timeout;
		this.mPref.edit().putInt(Preferences.PREF_KEY_AUTOWAKE_ACCELEROMETER_TIMEOUT, this.mAutowakeAccelerometerTimeout).commit();
	}
	
	public boolean getShowMusicControls () {
		return this.mShowMusicControls;
	}
	
	public void setShowMusicControls (boolean enabled) {
		this.mShowMusicControls = enabled;
		this.mPref.edit().putBoolean(Preferences.PREF_KEY_SHOW_MUSIC_CONTROLS, this.mShowMusicControls).commit();
	}
	
	public boolean getShowAlbumArt () {
		return this.mShowAlbumArt;
	}
	
	public void setShowAlbumArt (boolean enabled) {
		this.mShowAlbumArt = enabled;
		this.mPref.edit().putBoolean(Preferences.PREF_KEY_SHOW_ALBUM_ART, this.mShowAlbumArt).commit();
	}
	
	public boolean getDuplicateUnlockPosition () {
		return this.mDuplicateUnlockPosition;
	}
	
	public void setDuplicateUnlockPosition (boolean enabled) {
		this.mDuplicateUnlockPosition = enabled;
		this.mPref.edit().putBoolean(Preferences.PREF_KEY_DUPLICATE_UNLOCK_POSITION, this.mDuplicateUnlockPosition).commit();
	}
	
	public boolean getShowLockDirectly () {
		return this.mShowLockDirectly;
	}
	
	/**
	 * Defaults to false when the key is absent.
	 */
	public void setShowLockDirectly (boolean enabled) {
		this.mShowLockDirectly = enabled;
		this.mPref.edit().putBoolean(Preferences.PREF_KEY_SHOW_LOCK_DIRECTLY, this.mShowLockDirectly).commit();
	}
	
	public boolean getLockscreenPatternStealthMode () {
		return this.mLockscreenPatternStealthMode;
	}
	
	public void setLockscreenPatternStealthMode (boolean enabled) {
		this.mLockscreenPatternStealthMode = enabled;
		this.mPref.edit().putBoolean(Preferences.PREF_KEY_LOCKSCREEN_PATTERN_STEALTH_MODE, this.mLockscreenPatternStealthMode).commit();
	}
	
	public boolean getShowStatusbar () {
		return this.mShowStatusbar;
	}
	
	public void setShowStatusbar (boolean enabled) {
		this.mShowStatusbar = enabled;
		this.mPref.edit().putBoolean(Preferences.PREF_KEY_SHOW_STATUSBAR, this.mShowStatusbar).commit();
	}
	
	public String getDotsType() {
		return this.mDotsType;
	}
	
	/**
	 * The dots type string is stored as given. The reload default is "pointcloud".
	 */
	public void setDotsType (String dotsType) {
		this.mDotsType = dotsType;
		this.mPref.edit().putString(Preferences.PREF_KEY_DOTS_TYPE, this.mDotsType).commit();
	}
	
	public boolean getLockSound () {
		return this.mLockSound;
	}
	
	public void setLockSound (boolean enabled) {
		this.mLockSound = enabled;
		this.mPref.edit().putBoolean(Preferences.PREF_KEY_LOCK_SOUND, this.mLockSound).commit();
	}
	
	/**
	 * Read-only here: animate lock defaults to true, and breathe always, below, defaults to false.
	 */
	public boolean getAnimateLock () {
		return this.mAnimateLock;
	}
	
	public boolean getBreatheAlways () {
		return this.mBreatheAlways;
	}
	
	public boolean getHasShownStudyMessage () {
		return this.mHasShownStudyMessage;
	}
	
	public void setHasShownStudyMessage (boolean shown) {
		this.mHasShownStudyMessage = shown;
		this.mPref.edit().putBoolean(Preferences.PREF_KEY_HAS_SHOWN_STUDYMESSAGE, this.mHasShownStudyMessage).commit();
	}
	
	public long getInstallTime () {
		return this.mInstallTime;
	}
	
	/**
	 * Overwrites the stored time unconditionally. The getter reports 0 until this has been called
	 * once.
	 */
	public void setInstallTime (long installTime) {
		this.mInstallTime = installTime;
		this.mPref.edit().putLong(Preferences.PREF_KEY_INSTALL_TIME, this.mInstallTime).commit();
	}
	
	/**
	 * This class has no setter, so the value defaults to false and changes only through storage
	 * and the reload that follows.
	 */
	public boolean getPreviewContent () {
		return this.mPreviewContent;
	}

	public boolean getShowTopRow() {
		return mShowTopRow;
	}
	
	public void setShowTopRow(boolean show) {
		this.mShowTopRow = show;
		this.mPref.edit().putBoolean(Preferences.PREF_KEY_SHOW_TOP_ROW, this.mShowTopRow).commit();
	}
	
	public boolean getShowBottomRow() {
		return mShowBottomRow;
	}
	
	public void setShowBottomRow(boolean show) {
		this.mShowBottomRow = show;
		this.mPref.edit().putBoolean(Preferences.PREF_KEY_SHOW_BOTTOM_ROW, this.mShowBottomRow).commit();
	}

	public boolean getHideActionTargets() {
		return mHideActionTargets;
	}
	
	public void setHideActionTargets(boolean hide) {
		this.mHideActionTargets = hide;
		this.mPref.edit().putBoolean(Preferences.PREF_KEY_HIDE_ACTION_TARGETS, this.mHideActionTargets).commit();
	}
	
	/**
	 * Removes every stored key and then writes back a few values. Each of the setters called
	 * afterwards commits again, and each commit can trigger a full reload.
	 */
	public void clearAllPreferences () {
		// Save some flags
		boolean isPremiumIAP = this.mIsPremium;
		// Both purchase flags are copied before clearing, because after the clear a reload would
		// report them as their false defaults. The PREF_KEY_PREMIUM_AMAZON flag is not copied, so
		// it reads false after this method.
		boolean isPremiumStandalone = this.mIsPremiumStandalone;
		
		// clear() followed by commit removes every key in the file, including the install time,
		// the lockscreen pattern and PIN, and all target settings, so each of them reads back as
		// its reload default.
		this.mPref.edit().clear().commit();
		
		// Restore the saved flags
		this.setIsPremium(isPremiumIAP);
		this.setIsPremiumStandalone(isPremiumStandalone);
		
		// Both first-launch flags are written as false, so after the reset they report false
		// instead of the default true that an absent key would give.
		this.setIsFirstLaunch(false);
		this.setIsFirstLaunchIncludeAll(false);
	}
}
