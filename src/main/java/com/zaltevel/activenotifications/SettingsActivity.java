package com.zaltevel.activenotifications;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.zaltevel.activenotifications.billing.IabHelper;
import com.zaltevel.activenotifications.billing.IabResult;
import com.zaltevel.activenotifications.billing.Inventory;
import com.zaltevel.activenotifications.util.SharedFunctions;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.codechimp.apprater.AppRater;

public class SettingsActivity extends AppCompatActivity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks {
	private static final String TAG = "SettingsActivity";

	public static String FRAGMENT_TAG_SETTINGS = "fragment_settings";
	public static String FRAGMENT_TAG_BLOCKLIST = "fragment_blocklist";

	public static final boolean USE_AMAZON_IAP = false;

	// broadcast action answered by the unlocker app
	private static final String ACTION_QUERY_PREMIUM = "com.zaltevel.intent.action.QUERY_PREMIUM";

	private static final String UNLOCKER_APP_PACKAGE_NAME = "com.zaltevel.dynamicnotificationsunlocker";

	// SKU of the premium features available for purchase
	public static final String SKU_PREMIUM = "premium_features";

	boolean mIsPremium = false;
	private boolean googlePlayBillingUnavailable;

	// In-app billing helper
	IabHelper mHelper;

	/**
	 * Request codes share one switch in onActivityResult and must stay distinct.
	 */
	private static final int RQ_BUY_PREMIUM = 1;
	public static final String EXTRA_HMS = "extra_hms";
	public static final String EXTRA_HM = "extra_hm";
	public static final String EXTRA_PICKER = "extra_picker";

	ActivityManager mAM;
	DevicePolicyManager mDPM;
	ComponentName mDeviceAdmin;
	/**
	 * No case in onActivityResult handles this request code, so the device admin result is ignored
	 * there.
	 */
	static final int RESULT_ENABLE = 1005;

	static final int RQ_TIMEPICKER_TIMEOUT = 2;
	static final int RQ_TIMEPICKER_BREATHING_INTERVAL = 3;
	static final int RQ_TIMEPICKER_SLEEP_FROM = 4;
	static final int RQ_TIMEPICKER_SLEEP_TO = 5;

	static final int RQ_PICK_BACKGROUND_IMAGE = 6;
	static final int RQ_CROP_BACKGROUND_IMAGE = 7;

	int pickedBackgroundColor, pickedForegroundColor;
	int COLOR_PICKER_BACKGROUND = 0;

	private Context mContext = this;

	/**
	 * Fragment managing the behaviors, interactions and presentation of the
	 * navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;

	/**
	 * Used to store the last screen title. For use in
	 * {@link #restoreActionBar()}.
	 */
	private CharSequence mTitle;

	// Callback for when the inventory query is finished
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			// Is it a failure?
			if (result.isFailure()) {
				return;
			}

			// Written on every successful query, including false, so a purchase missing from the
			// inventory clears the stored flag. A failed query returns early and leaves the stored
			// flag as it was.
			mIsPremium = inventory.hasPurchase(SKU_PREMIUM);
			Preferences.getInstance(mContext).setIsPremium(mIsPremium);

			Log.i(TAG, "mIsPremium: " + mIsPremium);

			if (mIsPremium) {
				// The settings fragment is absent while another drawer section is shown. The
				// resulting exception is logged, so the update is skipped rather than crashing the
				// callback.
				try {
					// Get current Fragment to update
					SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager()
							.findFragmentByTag(FRAGMENT_TAG_SETTINGS);
					settingsFragment.enablePremiumFeatures();
				} catch (Exception e) {
					Log.e(TAG, "Can't access SettingsFragment: " + e.getMessage());
				}
			}
		}
	};

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		mTitle = getTitle();

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));

		startOnOffService();

		// The first launch picks the prompt by API level; later launches just check whether access
		// is already granted.
		if (Preferences.getInstance(mContext).getIsFirstLaunch()) {
			// prompt the user to enable the plugin
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				showAllowNotificationAccessDialog();
			} else {
				showAllowAccessibilityAccessDialog();
			}
		} else {
			checkNotificationAccess();
		}

		// Initialize Device Admin settings
		mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		mAM = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		mDeviceAdmin = new ComponentName(this, DeviceAdminManager.class);
		// end device admin

		// === IN-App-Billing setup ===
		String base64EncodedPublicKey = getString(R.string.iab_key);

		// Create the helper, passing it our context and the public key to
		// verify signatures with
		mHelper = new IabHelper(SettingsActivity.this, base64EncodedPublicKey);

		// debug logging disabled
		mHelper.enableDebugLogging(false);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);

					// Only this response code marks Google Play billing as unavailable. That flag
					// later sends purchases to the web page and test notifications to another
					// store; any other setup failure leaves it false.
					if (result.getResponse() == 3) {
						// Billing API version is not supported for the type of requested item type
						googlePlayBillingUnavailable = true;
						Log.i(TAG, "Google Play billing unavailable");
					}
					return;
				}

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				Log.d(TAG, "Setup successful");

				// Query if user already purchased premium features
				checkIsPremium();
			}
		});
		// === end IN-App-Billing setup ===

		checkIsPremium();

		AppRater.app_launched(this);

		// display status bar on API 21+ and make it color primary_dark
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

			Window window = getWindow();

			// draw system bar backgrounds and clear FLAG_TRANSLUCENT_STATUS flag:
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			window.setStatusBarColor(getResources().getColor(R.color.material_primary_dark));
		}

		checkLockscreenSoundPermission();
	}// end: onCreate

	@Override
	public void onResume() {
		super.onResume();

		Log.i(TAG, "onResume");

		// check if the user granted the permission
		checkNotificationAccess();
	}// end: onResume

	void startOnOffService() {
		// Starts only when lockscreen mode is on; stopOnOffService mirrors this and stops only
		// when it is off, so call each after updating the preference. Failures are logged, not
		// rethrown.
		if (Preferences.getInstance(mContext).getIsLockscreenModeEnabled()) {
			Log.i(TAG, "Starting service...");
			// Start Service
			try {
				SharedFunctions.startOnOffService(mContext);
			} catch (Exception e) {
				Log.e(TAG, "Service creation problem", e);
			}
		}
	}

	void stopOnOffService() {
		if (Preferences.getInstance(mContext).getIsLockscreenModeEnabled() == false) {
			Log.i(TAG, "Stopping service...");
			// Stop Service
			try {
				SharedFunctions.stopOnOffService(mContext);
			} catch (Exception e) {
				Log.e(TAG, "Service stopping problem", e);
			}
		}
	}

	public void checkNotificationAccess() {
		// Same split as in onCreate: API 17 and below rely on the accessibility service, and API
		// 18 and up use notification listener access.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// use accessibility service
			if (PreJBNotificationService.isAccessibilitySettingsOn(mContext) == false) {
				Log.i(TAG, "Accessibility service disabled");
			} else {
				// Accessibility Service enabled!
				try {
					// Get current Fragment to update
					SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager()
							.findFragmentByTag(FRAGMENT_TAG_SETTINGS);
					settingsFragment.hideNotificationAccessCard();
				} catch (Exception e) {
					Log.e(TAG, "Can't access SettingsFragment: " + e.getMessage());
				}
			}
		} else {
			// use NotificationService
			String enabledNotificationListeners = Settings.Secure
					.getString(mContext.getContentResolver(), "enabled_notification_listeners");
			String packageName = mContext.getPackageName();

			// check to see if the enabledNotificationListeners String contains our package name
			if (enabledNotificationListeners == null
					|| !enabledNotificationListeners.contains(packageName)) {
				// in this situation we know that the user has not granted the app the
				// "special access"
				Log.i(TAG, "NotificationListenerService not enabled");
			} else {
				try {
					// Get current Fragment to update
					SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager()
							.findFragmentByTag(FRAGMENT_TAG_SETTINGS);
					settingsFragment.hideNotificationAccessCard();
				} catch (Exception e) {
					Log.e(TAG, "Can't access SettingsFragment: " + e.getMessage());
				}
			}
		}
	}// end: checkNotificationAccess

	// request the user to apply this app as device administrator
	void requestDeviceAdmin() {
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdmin);
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
				getString(R.string.device_admin_explanation));

		startActivityForResult(intent, RESULT_ENABLE);
	}// end: requestDeviceAdmin

	// check whether we can lock the screen with device admin permission
	boolean isDeviceAdminActive() {
		return (mDPM.isAdminActive(mDeviceAdmin));
	}// end: isDeviceAdminActive

	public void showAllowNotificationAccessDialog() {
		MaterialDialog mMaterialDialog = new MaterialDialog.Builder(mContext)
				.title(R.string.settings_diag_allownotificationaccess_title)
				.content(R.string.settings_diag_allownotificationaccess_message)
				.positiveText(R.string.ok)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						// The first-launch flag is cleared only when OK is pressed, so dismissing
						// the dialog any other way shows it again on the next onCreate.
						Preferences.getInstance(mContext).setIsFirstLaunch(false);

						// redirect to notification settings menu
						Intent intent = new Intent(
								"android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
						// If no settings screen resolves, nothing opens, but the first-launch flag
						// is already cleared and the dialog won't reappear.
						if (intent.resolveActivity(getPackageManager()) != null) {
							startActivity(intent);
						} else {
							// address special cases if intent can not be resolved
							Log.i(TAG, "resolveActivity null");
						}
					}
				})
				.show();
	}// end: showAllowNotificationAccessDialog

	public void showAllowAccessibilityAccessDialog() {
		MaterialDialog mMaterialDialog = new MaterialDialog.Builder(mContext)
				.title(R.string.settings_diag_allowaccessibilityaccess_title)
				.content(R.string.settings_diag_allowaccessibilityaccess_message)
				.positiveText(R.string.ok)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						Preferences.getInstance(mContext).setIsFirstLaunch(false);

						// redirect to accessibility settings menu
						Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
						startActivity(intent);
					}
				})
				.show();
	}// end: showAllowAccessibilityAccessDialog

	private void checkLockscreenSoundPermission() {
		if (Preferences.getInstance(mContext).getLockSound()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// need to request runtime permission for Android 6+
				if (Settings.System.canWrite(mContext)) {
					Log.i(TAG, "WRITE_SETTINGS already granted");
				} else {
					Log.i(TAG, "WRITE_SETTINGS not granted, disabling lockscreen sounds");
					// On API 23+ the missing WRITE_SETTINGS grant switches lock sounds off instead
					// of requesting it; below 23 the preference is left as is.
					Preferences.getInstance(mContext).setLockSound(false);
				}
			}
		}
	}// end: checkLockscreenSoundPermission

	// Check if user has already purchased the premium features
	private void checkIsPremium() {
		if (mHelper != null) {
			try {
				// Query the inventory to get the available SKUs
				mHelper.queryInventoryAsync(mGotInventoryListener);
			} catch (IllegalStateException e) {
				Log.e(TAG, "IllegalStateException");
			}
		}

		PackageManager pkgMgr = getPackageManager();
		// SIGNATURE_MATCH requires both packages to be installed and signed with the same
		// certificates; a missing unlocker package yields a non-match value, so it lands in the
		// else branch.
		int sigMatch = pkgMgr.checkSignatures(getPackageName(), UNLOCKER_APP_PACKAGE_NAME);

		if (sigMatch == PackageManager.SIGNATURE_MATCH) {
			// Both apps are signed with the same signature
			Intent i = new Intent(ACTION_QUERY_PREMIUM);
			sendBroadcast(i);

			Log.i(TAG, "sent broadcast");
		} else {
			Log.i(TAG, "signatures don't match or unlocker-app isn't installed");

			// Set it to false, in case the unlocker app isn't there anymore
			Preferences.getInstance(mContext).setIsPremiumStandalone(false);
		}
	}// end: checkIsPremium

	void complain(String message) {
		Log.e(TAG, "**** IAP Error: " + message);
	}// end: complain

	void alert(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}// end: alert

	/**
	 * amazonBillingAvailable is always false here, so only the Google Play purchase activity or
	 * the web upgrade page can be reached.
	 */
	void initiateBuyPremium() {
		// TODO: Check if Amazon billing available...
		boolean amazonBillingAvailable = false;

		if (!googlePlayBillingUnavailable && amazonBillingAvailable) {
			// give choice between Amazon and Google Play
			showAmazonGooglePlaySelectionDialog();
		} else if (!googlePlayBillingUnavailable) {
			Intent i = new Intent(this, BuyPremiumActivity.class);
			startActivityForResult(i, RQ_BUY_PREMIUM);
		} else if (amazonBillingAvailable) {
			PurchasingManager.initiatePurchaseRequest(getResources().getString(
					R.string.amazon_premium_features_sku));
		} else {
			// no suitable billing service available land here

			// send to PayPal upgrade page
			Intent launchPayPalPageIntent = null;
			String url = "http://www.vendor.example/dn/go-pro/";
			try {
				launchPayPalPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			} catch (ActivityNotFoundException exception1) {
				// no browser app is installed
			}
			startActivity(launchPayPalPageIntent);
		}
	}// end: initiateBuyPremium

	private void showAmazonGooglePlaySelectionDialog() {
		AlertDialog adIAPProviderChoice = new AlertDialog.Builder(mContext).create();
		adIAPProviderChoice.setTitle(getString(R.string.iap_provider_choice_diag_title));
		adIAPProviderChoice.setMessage(getString(R.string.iap_provider_choice_diag_body));
		// The positive button leads to Google Play and the negative button to Amazon.
		adIAPProviderChoice.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(R.string.iap_provider_choice_diag_btn_use_google_play),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(mContext, BuyPremiumActivity.class);
						startActivityForResult(i, RQ_BUY_PREMIUM);
						return;
					}
				});
		adIAPProviderChoice.setButton(AlertDialog.BUTTON_NEGATIVE,
				getString(R.string.iap_provider_choice_diag_btn_use_amazon),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						PurchasingManager.initiatePurchaseRequest(getResources().getString(
								R.string.amazon_premium_features_sku));
						return;
					}
				});
		adIAPProviderChoice.show();
	}// end: showAmazonGooglePlaySelectionDialog

	/**
	 * requestCode must be one of the RQ_TIMEPICKER_ values for the result to be handled; which is
	 * passed through unchanged as EXTRA_PICKER.
	 */
	public void showTimePicker(int which, int requestCode) {
		Intent i = new Intent(mContext, BetterPickerActivity.class);
		i.putExtra(SettingsActivity.EXTRA_PICKER, which);
		startActivityForResult(i, requestCode);
	}// end: showTimePicker

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "requestCode: " + requestCode);

		switch (requestCode) {
			case RQ_BUY_PREMIUM:
				if (resultCode == -1) { // == RESULT_OK
					// Overwrites mIsPremium with the returned flag; a missing extra counts as
					// false.
					boolean result = data.getBooleanExtra("result", false);
					mIsPremium = result;
					Preferences.getInstance(mContext).setIsPremium(mIsPremium);
					Log.i(TAG, "IAB-Unlock result: " + mIsPremium);

					if (mIsPremium) {
					}

					try {
						// Get current Fragment to update
						SettingsFragment settingsFragment =
								(SettingsFragment) getSupportFragmentManager()
										.findFragmentByTag(FRAGMENT_TAG_SETTINGS);
						settingsFragment.enablePremiumFeatures();
					} catch (Exception e) {
						Log.e(TAG, "Can't access SettingsFragment: " + e.getMessage());
					}
				}
				if (resultCode == 0) { // == RESULT_CANCELED
					// Handle cases of user cancellation or error
					Log.i(TAG, "IAB-Unlock purchase cancelled / error");

					// The user might have successfully purchased it before
					boolean alreadyOwned = data.getBooleanExtra("already_owned", false);
					Log.i(TAG, "alreadyOwned: " + alreadyOwned);

					if (alreadyOwned) {
						// activate premium features
						Preferences.getInstance(mContext).setIsPremium(true);

						try {
							// Get current Fragment to update
							SettingsFragment settingsFragment =
									(SettingsFragment) getSupportFragmentManager()
											.findFragmentByTag(FRAGMENT_TAG_SETTINGS);
							settingsFragment.enablePremiumFeatures();
						} catch (Exception e) {
							Log.e(TAG, "Can't access SettingsFragment: " + e.getMessage());
						}
					}
				}
				break;

			case RQ_TIMEPICKER_TIMEOUT:
				if (resultCode == RESULT_OK) {
					String result = data.getStringExtra(EXTRA_HMS);
					Log.i(TAG, "result: " + result);
					// calculate seconds from result string
					String[] arrResult = result.split(":");
					// Expects exactly three colon-separated integer fields from the picker; the
					// field order is hours, minutes, seconds.
					int hours = Integer.valueOf(arrResult[0]);
					int minutes = Integer.valueOf(arrResult[1]);
					int seconds = Integer.valueOf(arrResult[2]);
					// Converts the picker's hours:minutes:seconds string to seconds, e.g.
					// "01:30:05" gives (1*60+30)*60+5 = 5405, and "00:00:02" gives 2, which is
					// then raised to 3.
					int total = (((hours * 60) + minutes) * 60) + seconds;
					Log.i(TAG, "result (in seconds): " + total);

					// The stored timeout is never below 3 seconds; a result of exactly 3 passes
					// through unchanged.
					if (total < 3) {
						total = 3;
					}

					// store custom time result
					Preferences.getInstance(mContext).setCustomTimeoutPeriod(total);

					try {
						// Get current Fragment to update
						SettingsFragment settingsFragment =
								(SettingsFragment) getSupportFragmentManager()
										.findFragmentByTag(FRAGMENT_TAG_SETTINGS);
						settingsFragment.updateTimeoutTime();
					} catch (Exception e) {
						Log.e(TAG, "Can't access SettingsFragment: " + e.getMessage());
					}
				}
				if (resultCode == RESULT_CANCELED) {
					// Handle cases of user cancellation
					Log.i(TAG, "TIMEPICKER_TIMEOUT RESULT_CANCELED");
				}
				break;

			case RQ_TIMEPICKER_BREATHING_INTERVAL:
				if (resultCode == RESULT_OK) {
					String result = data.getStringExtra(EXTRA_HMS);
					Log.i(TAG, "result: " + result);
					// calculate seconds from result string
					String[] arrResult = result.split(":");
					int hours = Integer.valueOf(arrResult[0]);
					int minutes = Integer.valueOf(arrResult[1]);
					int seconds = Integer.valueOf(arrResult[2]);
					int total = (((hours * 60) + minutes) * 60) + seconds;

					Log.i(TAG, "result (in seconds): " + total);

					// Same 3-second floor as the timeout; with <= a result of 3 is reassigned to
					// 3, so the outcome matches the < check above.
					if (total <= 3) {
						total = 3;
					}

					// store custom time result
					Preferences.getInstance(mContext).setBreathingInterval(total);

					try {
						// Get current Fragment to update
						SettingsFragment settingsFragment =
								(SettingsFragment) getSupportFragmentManager()
										.findFragmentByTag(FRAGMENT_TAG_SETTINGS);
						settingsFragment.updateBreathingInterval();
					} catch (Exception e) {
						Log.e(TAG, "Can't access SettingsFragment: " + e.getMessage());
					}
				}
				if (resultCode == RESULT_CANCELED) {
					// Handle cases of user cancellation
					Log.i(TAG, "TIMEPICKER_BREATHE_INTERVAL RESULT_CANCELED");
				}
				break;

			case RQ_TIMEPICKER_SLEEP_FROM:
				if (resultCode == RESULT_OK) {
					String result = data.getStringExtra(EXTRA_HM);
					Log.i(TAG, "result: " + result);

					// store picked result
					Preferences.getInstance(mContext).setSleepModeFrom(result);

					// The sleep window is picked in two steps: storing the start time immediately
					// opens the end-time picker, and only the end result refreshes the fragment.
					// Cancelling the second picker keeps the new start with the old end.
					Intent i = new Intent(mContext, BetterPickerActivity.class);
					i.putExtra(SettingsActivity.EXTRA_PICKER, BetterPickerActivity.TIMEPICKER_SLEEP_TO);
					startActivityForResult(i, RQ_TIMEPICKER_SLEEP_TO);
				}
				if (resultCode == RESULT_CANCELED) {
					// Handle cases of user cancellation
					Log.i(TAG, "TIMEPICKER_SLEEP_FROM RESULT_CANCELED");
				}
				break;

			case RQ_TIMEPICKER_SLEEP_TO:
				if (resultCode == RESULT_OK) {
					String result = data.getStringExtra(EXTRA_HM);
					Log.i(TAG, "result: " + result);

					// store picked result
					Preferences.getInstance(mContext).setSleepModeTo(result);

					try {
						// Get current Fragment to update
						SettingsFragment settingsFragment =
								(SettingsFragment) getSupportFragmentManager()
										.findFragmentByTag(FRAGMENT_TAG_SETTINGS);
						settingsFragment.updateSleepTime();
					} catch (Exception e) {
						Log.e(TAG, "Can't access SettingsFragment: " + e.getMessage());
					}
				}
				if (resultCode == RESULT_CANCELED) {
					// Handle cases of user cancellation
					Log.i(TAG, "TIMEPICKER_SLEEP_TO RESULT_CANCELED");
				}
				break;

			case RQ_PICK_BACKGROUND_IMAGE:
				Log.i(TAG, "result" + resultCode);
				if (resultCode == RESULT_OK) {
					// get screen dimensions to calculate aspect ratio
					Display display = getWindowManager().getDefaultDisplay();
					// The screen's width and height become the crop aspect ratio so the cropped
					// image matches the screen shape, e.g. 1080 by 1920 gives aspectX 1080 and
					// aspectY 1920.
					int aspect_x = display.getWidth();
					int aspect_y = display.getHeight();

					try {
						// The picked content is copied into a file on external storage so the crop
						// activity can open it by path. When storage isn't mounted, getTempFile
						// returns null, the stream constructor throws, and the catch below logs it
						// without starting the crop. Both streams are closed either way.
						try (InputStream inputStream = getContentResolver().openInputStream(
								data.getData());
								FileOutputStream fileOutputStream = new FileOutputStream(getTempFile())) {
							copyStream(inputStream, fileOutputStream);
						}

						// launch crop activty now
						Intent intent = new Intent(this, CropImage.class);
						// A second getTempFile call returns the same path; createNewFile on an
						// existing file returns false and leaves its contents alone.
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
				if (resultCode == RESULT_OK) {
					// The crop result is expected at the same path; nothing else is done with it
					// here.
					String path = data.getStringExtra("image-path");

					if (path == null) {
						Log.i(TAG, "return path null");
					}
				}
				break;

			default:
		}
	}// end: onActivityResult

	/**
	 * Copies until end of stream and does not close either stream; the caller owns and closes
	 * both.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			// Writes only the bytes read, since the last read can be partial, e.g. 2500 bytes
			// arrive as 1024, 1024 and 452.
			output.write(buffer, 0, bytesRead);
		}
	}// end: copyStream

	@Override
	public void onDestroy() {
		super.onDestroy();

		// very important:
		Log.d(TAG, "Destroying helper.");
		if (mHelper != null) {
			mHelper.dispose();
		}
		// With mHelper null, later checkIsPremium calls skip the billing query and only do the
		// unlocker check.
		mHelper = null;

		Preferences.getInstance(mContext).killInstance();
	}// end: onDestroy

	private void showGooglePlayDetailsPage() {
		Intent launchAppStoreIntent;
		try {
			launchAppStoreIntent =
					new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=com.zaltevel.activenotifications"));
		} catch (android.content.ActivityNotFoundException anfe) {
			launchAppStoreIntent =
					new Intent(
							Intent.ACTION_VIEW,
							Uri
									.parse("http://play.google.com/store/apps/details?id=com.zaltevel.activenotifications"));
		}
		startActivity(launchAppStoreIntent);
	}// end: showGooglePlayDetailsPage

	private void showFAQPage() {
		Intent launchFAQPageIntent = null;
		try {
			launchFAQPageIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.vendor.example/dn/faq"));
			startActivity(launchFAQPageIntent);
		} catch (ActivityNotFoundException exception1) {
			// no browser app is installed
		}
	}// end: showFAQPage


	private void sendSupportEmail() {
		//first show a dialog to attach a log or allow blank mail.

		MaterialDialog mMaterialDialog =
				new MaterialDialog.Builder(this)
						.title(R.string.send_logs_notification_title)
						.content(R.string.send_logs_notification_body)
						.positiveText(R.string.send_logs_notification_btn_blank_email)//Send a blank email
						.negativeText(R.string.send_logs_notification_btn_attach_log)//Attach a log to the email
						.callback(new MaterialDialog.ButtonCallback() {
							@Override
							public void onPositive(MaterialDialog dialog) {
								sendSupportEmailBlank();
							}
							@Override
							public void onNegative(MaterialDialog dialog) {
								sendSupportEmailWithLog();
							}
						})
						.show();


	}//end: send Support Email
	
	
	
	private void sendSupportEmailWithLog() {
		Intent intent = new Intent(mContext, SendLogActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction("com.zaltevel.activenotifications.intent.action.SEND_LOG");
		intent.putExtra("com.zaltevel.activenotifications.intent.extra.SEND_INTENT_ACTION", Intent.ACTION_SEND);

		// Set Receiver EMail
		String email = getString(R.string.developer_email);
		String[] emailArr = { email + "" };
		intent.putExtra(Intent.EXTRA_EMAIL, emailArr);

		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.send_logs_email_body));
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_logs_email_subject));

		startActivity(intent);
	}// end sendSupprotEMailWithLog
	
	private void sendSupportEmailBlank() {
		Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
		sendIntent.setType("text/plain");

		// Set Receiver EMail
		String email = getString(R.string.developer_email);
		String[] emailArr = { email + "" };
		sendIntent.putExtra(Intent.EXTRA_EMAIL, emailArr);

		// Set Subject
		String subject = getString(R.string.send_logs_email_subject_without_log);
		String subjectFormatted = subject;
		try {
			// If formatting fails, the unformatted subject is sent instead.
			subjectFormatted = String.format(subject, SharedFunctions.getVersionName(mContext));
		} catch (Exception e) {
		}
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subjectFormatted);

		// Set Text
		sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.send_logs_email_body_without_log));

		mContext.startActivity(Intent.createChooser(sendIntent,
				getString(R.string.send_logs_email_intent_title)));
	}// end: sendSupportEmailBlank


	private void uninstallApp() {
		try {
			Intent intent = new Intent(Intent.ACTION_DELETE);
			intent.setData(Uri.parse("package:" + getPackageName()));
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// check if the permission has been opened and deactivate (admin)
			DevicePolicyManager dpm =
					(DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
			ComponentName admin = new ComponentName(this, DeviceAdminManager.class);
			// An active device admin app cannot be uninstalled until it is deactivated. This
			// finally block runs as soon as the uninstall screen is started, so admin rights are
			// removed even if the user then cancels the uninstall.
			if (dpm.isAdminActive(admin)) {
				dpm.removeActiveAdmin(admin);
			}
		}
	}// end: uninstallApp

	public void showCustomTimeoutWarningMessage() {
		// check whether device admin is active
		boolean deviceAdminActive = mDPM.isAdminActive(mDeviceAdmin);

		if (deviceAdminActive == false) {
			MaterialDialog mMaterialDialog = new MaterialDialog.Builder(this)
					.title(R.string.settings_custom_timeout_title)
					.content(R.string.settings_custom_timeout_admin_diag_message)
					.positiveText(R.string.ok)
					.callback(new MaterialDialog.ButtonCallback() {
								  @Override
								  public void onPositive(MaterialDialog dialog) {
									  // request device admin if still not active
									  boolean deviceAdminActive = mDPM.isAdminActive(mDeviceAdmin);

									  if (deviceAdminActive == false) {
										  requestDeviceAdmin();
									  }
								  }
							  }
					)
					.show();
		}
	}// end: showCustomTimeoutWarningMessage

	/**
	 * Returns null when external storage is not mounted. A failed createNewFile shows a toast but
	 * still returns the File.
	 */
	private File getTempFile() {
		File file = null;
		if (isSDCardMounted()) {
			file = new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO_FILE);
			try {
				file.createNewFile();
			} catch (IOException e) {
				Toast.makeText(this, "Error storing background image", Toast.LENGTH_LONG).show();
			}
		}
		return file;
	}// end: getTempFile

	private boolean isSDCardMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}// end: isSDCardMounted

	public final static String TEMP_PHOTO_FILE = "dn_background.jpg";
	public final static String TEMP_PHOTO_FOLDER = "/DynamicNotifications";

	private List<ResolveInfo> mHomeList;
	private int currentHomeIndex = 0;

	void showTrueHomeSelectionDialog() {
		PackageManager pm = getPackageManager();

		// disable FakeHomeActivity while user picks true home
		ComponentName componentName = new ComponentName(mContext, FakeHomeActivity.class);
		// Disabled before the query below, so this app's own home activity is left out of the list
		// of real launchers.
		int flag = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		pm.setComponentEnabledSetting(componentName, flag, PackageManager.DONT_KILL_APP);

		String configuredHomePackage = Preferences.getInstance(mContext).getTrueHomePackage();
		String configuredHomeClassName = Preferences.getInstance(mContext).getTrueHomeClassName();
		Log.i(TAG, "Stored configuredHome: " + configuredHomePackage + "; "
				+ configuredHomeClassName);

		// query installed home apps
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_HOME);
		mHomeList = pm.queryIntentActivities(mainIntent, 0);

		final int N = mHomeList.size();
		CharSequence[] values = new CharSequence[N];
		CharSequence[] titles = new CharSequence[N];

		// Titles are built in mHomeList order, so the dialog's item index maps straight back to
		// mHomeList in onSelection.
		for (int i = 0; i < N; ++i) {
			ResolveInfo ri = mHomeList.get(i);

			values[i] = Integer.toString(i);
			titles[i] = ri.activityInfo.loadLabel(pm);
			Log.i(TAG, "configuredHome: " + configuredHomeClassName + "; ri: " + ri.activityInfo.name);

			// An empty stored class name means no true home has been configured yet. When nothing
			// matches, currentHomeIndex keeps 0 or the index left by an earlier call.
			if (!configuredHomeClassName.equals("")) {
				// configuredHome stored
				if (configuredHomeClassName.equals(ri.activityInfo.name)) {
					// we have the current true home app
					currentHomeIndex = i;
					Log.i(TAG, "found launcher, setting list default to:" + currentHomeIndex);
				}
			}
		}

		// TODO: add explanation message for user on what he should do after resetting here
		MaterialDialog mMaterialDialog = new MaterialDialog.Builder(mContext)
				.title(R.string.settings_blockhome_diag_choosetruehome_title)
				.items(titles)
				.negativeText(R.string.cancel)
				.itemsCallbackSingleChoice(currentHomeIndex, new MaterialDialog.ListCallbackSingleChoice() {
							@Override
							public boolean onSelection(MaterialDialog dialog, View view, int which,
													   CharSequence text) {
								String trueHomePackage = mHomeList.get(which).activityInfo.packageName;
								String trueHomeClassName = mHomeList.get(which).activityInfo.name;
								Preferences.getInstance(mContext).setTrueHomePackage(trueHomePackage);
								Preferences.getInstance(mContext).setTrueHomeClassName(trueHomeClassName);
								Log.i(TAG, "Selected: " + trueHomePackage + ", " + trueHomeClassName);

								dialog.cancel();

								// reset to DN home now
								showDNHomeChooserDialog();

								return true;
							}
						}
				)
				.show();

	}// end: showTrueHomeSelectionDialog

	private void showDNHomeChooserDialog() {
		MaterialDialog mMaterialDialog = new MaterialDialog.Builder(mContext)
				.title(R.string.settings_blockhome_diag_chooseownhome_title)
				.content(R.string.settings_blockhome_diag_chooseownhome_message)
				.positiveText(R.string.ok)
				.callback(new MaterialDialog.ButtonCallback() {
							  @Override
							  public void onPositive(MaterialDialog dialog) {
								  showDNHomeChooser(true);
							  }
						  }
				)
				.show();
	}// end: showDNHomeChooserDialog

	void showDNHomeChooser(boolean enableFakeHomeActivity) {
		// toggle FakeHomeActivity so the system shows the home chooser
		ComponentName componentName = new ComponentName(mContext, FakeHomeActivity.class);
		PackageManager pm = getPackageManager();
		// Flips the component state: ENABLED becomes DISABLED, and any other state, including
		// DISABLED and DEFAULT, becomes ENABLED. Coming from showTrueHomeSelectionDialog, which
		// disabled it, this re-enables it.
		int currentEnabledSetting = pm.getComponentEnabledSetting(componentName);
		int newSetting =
				(currentEnabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
						: PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		pm.setComponentEnabledSetting(componentName, newSetting, PackageManager.DONT_KILL_APP);

		// remove old DN home preference
		pm.clearPackagePreferredActivities("com.zaltevel.activenotifications");

		// dialog to choose the launcher
		Intent selector = new Intent(Intent.ACTION_MAIN);
		selector.addCategory(Intent.CATEGORY_HOME);
		// With no default set, starting a HOME intent makes the system ask which launcher to use.
		startActivity(selector);
	}// end: showDNHomeChooser

	private void showImportExportDialog() {
		// Export and import run only after storage permission is granted; a denial silently does
		// nothing.
		Dexter.checkPermission(new PermissionListener() {
			@Override
			public void onPermissionGranted(PermissionGrantedResponse response) {
				// permission is granted now show the dialog
				showImportExportDialogActual();
			}

			@Override
			public void onPermissionDenied(PermissionDeniedResponse response) { }

			@Override
			public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
				// Continues straight to the system prompt without showing an explanation first.
				token.continuePermissionRequest();
			}
		}, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private void showImportExportDialogActual() {
		MaterialDialog mMaterialDialog = new MaterialDialog.Builder(this)
				.title(R.string.settings_diag_import_export_title)
				.content(R.string.settings_diag_import_export_message)
				.positiveText(R.string.settings_diag_import_export_btn_export)
				.neutralText(R.string.cancel)
				.negativeText(R.string.settings_diag_import_export_btn_import)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						exportSettings();
					}

					@Override
					public void onNeutral(MaterialDialog dialog) {
						dialog.dismiss(); //cancel
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						importSettings();
					}
				})
				.show();
	}

	private void importSettings() {
		ImportExportSettings mSettingsExporter = new ImportExportSettings(mContext);
		mSettingsExporter.doImport();
	}// end: importSettings

	private void exportSettings() {
		ImportExportSettings mSettingsExporter = new ImportExportSettings(mContext);
		mSettingsExporter.doExport();
	}// end: exportSettings

	private void revertToDefaultSettings() {
		Preferences.getInstance(mContext).clearAllPreferences();

		// restart the Activity
		finish();
		startActivity(new Intent(mContext, SettingsActivity.class));
	}// end: revertToDefaultSettings

	public void checkPhonePermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int hasReadPhoneStatePermission = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
			if (hasReadPhoneStatePermission != PackageManager.PERMISSION_GRANTED) {
				MaterialDialog mMaterialDialog = new MaterialDialog.Builder(mContext)
						.title(R.string.settings_lockscreen_diag_phonepermission_title)
						.content(R.string.settings_lockscreen_diag_phonepermission_message)
						.positiveText(R.string.ok)
						.callback(new MaterialDialog.ButtonCallback() {
									  @Override
									  public void onPositive(MaterialDialog dialog) {
										  Dexter.checkPermission(new PermissionListener() {
											  @Override
											  public void onPermissionGranted(PermissionGrantedResponse response) { }

											  @Override
											  public void onPermissionDenied(PermissionDeniedResponse response) { }

											  @Override
											  public void onPermissionRationaleShouldBeShown(PermissionRequest permission,
																							 PermissionToken token) {
												  token.continuePermissionRequest();
											  }
										  }, Manifest.permission.READ_PHONE_STATE);
									  }
								  }
						)
						.show();
			}
		}
	}// end: checkPhonePermission

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// update the main content by replacing fragments
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Positions follow the drawer's item order. Position 1 opens a separate activity instead
		// of replacing the fragment, and position 3 does nothing.
		switch (position) {
			case 1:
				Intent i = new Intent(mContext, NotificationAppearanceConfigActivity.class);
				startActivity(i);
				break;
			case 0:
				// Settings
				fragmentManager.beginTransaction()
						.replace(R.id.container, new SettingsFragment(), FRAGMENT_TAG_SETTINGS).commit();
				break;
			case 2:
				// Blocklists
				fragmentManager.beginTransaction()
						.replace(R.id.container, new BlockApplicationListFragment(), FRAGMENT_TAG_BLOCKLIST)
						.commit();
				// commit() only schedules the replacement, so this lookup can still find the
				// outgoing settings fragment. When it is absent, the null cast result throws
				// inside the try and is only logged.
				try {
					// Get current Fragment to update
					SettingsFragment settingsFragment =
							(SettingsFragment) getSupportFragmentManager()
									.findFragmentByTag(FRAGMENT_TAG_SETTINGS);
					settingsFragment.hideFloatingMenu();
				} catch (Exception e) {
					Log.e(TAG, "Can't access SettingsFragment: " + e.getMessage());
				}
				break;
			case 3:
				break;
			case 4: // import / export settings
				showImportExportDialog();
				break;
			case 5: // FAQ
				showFAQPage();
				break;
			case 6: // contact support
				sendSupportEmail();
				break;
			default:
				Log.i(TAG, "Case default, should not happen");
		}
	}// end: onNavigationDrawerItemSelected(

	public void onSectionAttached(int number) {
		switch (number) {
			case 1:
				break;
			case 2:
				break;
			case 3:
				break;
			case 5:
				break;
		}
	}// end: onSectionAttached

	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu items are added only while the drawer is closed; revert and uninstall are handled
		// in onOptionsItemSelected.
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.
			getMenuInflater().inflate(R.menu.settings, menu);

			// enable home icon and show title
			restoreActionBar();
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}// end: onCreateOptionsMenu

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		switch (id) {
			case R.id.action_revert_settings:
				revertToDefaultSettings();
				break;
			case R.id.action_uninstall:
				uninstallApp();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}// end: onoptionsselected

	public void toggleInformationView() {
		final RevealLayout mRevealLayout = (RevealLayout) findViewById(R.id.black_container);
		mRevealLayout.setVisibility(View.VISIBLE);
		mRevealLayout.setOnRevealListener(new RevealLayout.OnRevealListener() {
			@Override
			public void onReveal() {
				Log.i(TAG, "onReveal");
				sendTestNotification(mContext);

				// will hide the view 2 seconds after animation finished
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Looked up again after the 2000 ms delay, because the view may no longer
						// be present.
						RevealLayout mRevealLayout =
								(RevealLayout) findViewById(R.id.black_container);

						if (mRevealLayout != null) {
							mRevealLayout.setVisibility(View.INVISIBLE);
						}
					}
				}, 2000);
			}
		});

		View view = findViewById(R.id.fab_placeholder);

		// Centre of the placeholder view in its parent's coordinates, e.g. left 900 and right 1020
		// give cx 960.
		int cx = (view.getLeft() + view.getRight()) / 2;
		int cy = (view.getTop() + view.getBottom()) / 2;

		// hide container to the right button
		mRevealLayout.hide(cx, cy, 10);

		// show animation from the right button to full screen
		mRevealLayout.show(cx, cy);
	}// end: toggleInformationView

	public void sendTestNotification(Context context) {
		String title = context.getString(R.string.settings_test_notification_title);
		String body = context.getString(R.string.settings_test_notification_body);
		PendingIntent pendingIntent;
		Intent launchAppStoreIntent;

		// The store link depends on billing availability: Google Play unless billing was marked
		// unavailable, then Amazon if available, else the Play web page.
		if (googlePlayBillingUnavailable == false) {
			// try to open Google Play app
			try {
				launchAppStoreIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=com.zaltevel.activenotifications"));
			} catch (android.content.ActivityNotFoundException anfe) {
				launchAppStoreIntent =
						new Intent(Intent.ACTION_VIEW, Uri
								.parse("http://play.google.com/store/apps/details?id=com.zaltevel.activenotifications"));
			}// end: try-catch
		} else if (SharedFunctions.amazonBillingAvailable(mContext)) {
			// try to open Amazon app
			try {
				launchAppStoreIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("amzn://apps/android?p=com.zaltevel.activenotifications"));
			} catch (android.content.ActivityNotFoundException anfe) {
				launchAppStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.zaltevel.activenotifications"));
			}// end: try-catch

			body = context.getString(R.string.settings_test_notification_body_amazon);
		} else {
			// fallback, try to open the website
			launchAppStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.zaltevel.activenotifications"));
		}// end: if

		// Intents with different URIs give distinct PendingIntents; with flags 0, an existing
		// PendingIntent for the same URI is returned as is.
		pendingIntent = PendingIntent.getActivity(context, 0, launchAppStoreIntent, 0);

		// do not show default contact picute if disabled in settings
		byte[] baContactPicture = null;
		// The extra stays null when contact pictures are turned off; otherwise it holds the
		// default picture encoded as PNG bytes.
		if (Preferences.getInstance(context).getShowContactPic()) {
			Bitmap mDefaultContactPicture =
					BitmapFactory.decodeResource(context.getResources(),
							R.drawable.ic_default_contact_picture);

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			mDefaultContactPicture.compress(Bitmap.CompressFormat.PNG, 100, stream);
			baContactPicture = stream.toByteArray();
		}// end: if

		Intent i = new Intent(context, NotificationActivity.class);
		i.putExtra("extra_notification_id", SharedFunctions.randInt(1, 100));
		i.putExtra("extra_package_name", "com.zaltevel.activenotifications");
		i.putExtra("extra_pending_intent", pendingIntent);
		i.putExtra("extra_ticker_text", "");
		i.putExtra("extra_when", System.currentTimeMillis());
		i.putExtra("extra_title", title);
		i.putExtra("extra_text", body);
		i.putExtra("extra_icon", R.drawable.ic_action_gmail_normal);
		i.putExtra("extra_contact_picture", baContactPicture);

		context.startActivity(i);
		// Suppresses the transition animation for the activity just started.
		overridePendingTransition(0, 0);
	}// end: sendTestNotification

	/**
	 * Hands each Amazon response to an AsyncTask, so the preference writes happen in
	 * doInBackground and the fragment update happens in onPostExecute.
	 */
	private class AmazonPurchasingObserver extends BasePurchasingObserver {

		public AmazonPurchasingObserver() {
			super(SettingsActivity.this);
		}

		@Override
		public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
			new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
		}

		@Override
		public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
			new PurchaseAsyncTask().execute(purchaseResponse);
		}
	}// end: private class

	private class PurchaseUpdatesAsyncTask
			extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {
		@Override
		protected Boolean doInBackground(PurchaseUpdatesResponse... params) {
			PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];
			// Any revoked SKU clears the Amazon flag, whichever SKU it is. Receipts are handled
			// afterwards, so an SKU that is both revoked and entitled ends up true.
			for (String sku : purchaseUpdatesResponse.getRevokedSkus()) {
				Log.v(TAG, "Revoked Sku:" + sku);
				Preferences.getInstance(mContext).setIsPremiumAmazon(false);
			}
			switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
				case SUCCESSFUL:
					for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
						receipt.getSku();
						switch (receipt.getItemType()) {
							case ENTITLED:
								// this is a non-consumable item
								Log.i(TAG, "Entitled!");
								Preferences.getInstance(mContext).setIsPremiumAmazon(true);

								break;
							default:
								break;
						}

					}
					// Reports success for any SUCCESSFUL status, even with no receipts.
					return true;
				case FAILED:
					Log.i(TAG, "Failed");
					break;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);

			// Stores the current value of mIsPremium, which only the Google Play query and the
			// purchase activity set. The Amazon outcome is kept solely in the separate Amazon flag
			// written in doInBackground.
			if (success) {
				// TODO: save IAP result
				Preferences.getInstance(mContext).setIsPremium(mIsPremium);

				if (mIsPremium) {
					try {
						// Get current Fragment to update
						SettingsFragment settingsFragment =
								(SettingsFragment) getSupportFragmentManager()
										.findFragmentByTag(FRAGMENT_TAG_SETTINGS);
						settingsFragment.enablePremiumFeatures();
					} catch (Exception e) {
						Log.e(TAG, "Can't access SettingsFragment: " + e.getMessage());
					}
				}
			}
		}// end: onPostExecute
	}// end: private class

	private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {
		@Override
		protected Boolean doInBackground(PurchaseResponse... params) {
			PurchaseResponse purchaseResponse = params[0];
			switch (purchaseResponse.getPurchaseRequestStatus()) {
				case SUCCESSFUL:
					Receipt receipt = purchaseResponse.getReceipt();
					switch (receipt.getItemType()) {
						case ENTITLED:
							// USE receipt.getSku() to identify which item was purchased and unlock AppItem
							Preferences.getInstance(mContext).setIsPremiumAmazon(true);
							Log.i(TAG, "Entitled: " + receipt.getSku());
							break;
					}
					return true;
				// INVALID_SKU and FAILED both fall through to return false, so onPostExecute
				// changes nothing.
				case INVALID_SKU:
					Log.v(TAG, "Invalid Sku");
					break;
				// An already-owned item is treated like a fresh purchase: the Amazon flag is set
				// and success is reported.
				case ALREADY_ENTITLED:
					String receiptId = purchaseResponse.getRequestId();

					Preferences.getInstance(mContext).setIsPremiumAmazon(true);
					Log.i(TAG, "ALREADY_ENTITLED");
					return true;
				case FAILED:
					Log.v(TAG, "Failed purchase");
					break;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);

			// Amazon: give premium access after activation
			if (success) {
				// TODO: save IAP result
				Preferences.getInstance(mContext).setIsPremium(mIsPremium);

				if (mIsPremium) {
					try {
						// Get current Fragment to update
						SettingsFragment settingsFragment =
								(SettingsFragment) getSupportFragmentManager()
										.findFragmentByTag(FRAGMENT_TAG_SETTINGS);
						settingsFragment.enablePremiumFeatures();
					} catch (Exception e) {
						Log.e(TAG, "Can't access SettingsFragment: " + e.getMessage());
					}
				}
			}
		}// end: onPostExecute
	}// end: private class
}// end: Class SettingsActivity
