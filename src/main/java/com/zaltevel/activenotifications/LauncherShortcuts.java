/*
 * Serves as both the creator and the target of launcher shortcuts that switch two app settings.
 * When the launcher starts it with ACTION_CREATE_SHORTCUT, it shows a single-choice dialog and
 * returns a shortcut description to the launcher. That shortcut points back at this same activity,
 * carrying the chosen action string in an extra. When the shortcut is tapped, onCreate reads the
 * extra, updates the Preferences singleton, shows a toast and finishes without any UI.
 */
package com.zaltevel.activenotifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

public class LauncherShortcuts extends Activity { 
	private final String TAG = "LauncherShortcuts";

	final Context mContext = this;

	/**
	 * These strings travel as the value of EXTRA_KEY, not as the intent's action, so
	 * returnShortcutIntent and onCreate must use the same constants; shortcuts already placed on a
	 * home screen keep the old string.
	 */
	private final static String ACTION_ENABLE_NOTIFICATIONS = "com.zaltevel.activenotifications.ACTION_ENABLE_NOTIFICATIONS";
	private final static String ACTION_DISABLE_NOTIFICATIONS = "com.zaltevel.activenotifications.ACTION_DISABLE_NOTIFICATIONS";
	private final static String ACTION_TOGGLE_NOTIFICATIONS = "com.zaltevel.activenotifications.ACTION_TOGGLE_NOTIFICATIONS";

	private final static String ACTION_ENABLE_LOCKSCREEN = "com.zaltevel.activenotifications.ACTION_ENABLE_LOCKSCREEN";
	private final static String ACTION_DISABLE_LOCKSCREEN = "com.zaltevel.activenotifications.ACTION_DISABLE_LOCKSCREEN";
	private final static String ACTION_TOGGLE_LOCKSCREEN = "com.zaltevel.activenotifications.ACTION_TOGGLE_LOCKSCREEN";

	/**
	 * Extra key under which a shortcut carries its action string back to onCreate.
	 */
	private final static String EXTRA_KEY = "com.zaltevel.activenotifications.LAUNCHER_SHORTCUTS";

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        final Intent intent = getIntent();
        final String action = intent.getAction();
        // The launcher is asking for a new shortcut; the dialog's result, not this method, ends
        // the activity.
        if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
            setupShortcut();
        } else {
        		// Null when the activity is started without the extra; every equals check below
        		// then fails and the activity just finishes.
        		final String shortcutAction = intent.getStringExtra(EXTRA_KEY);
        		if (ACTION_ENABLE_NOTIFICATIONS.equals(shortcutAction)) {
        			Log.i(TAG, "ENABLE NOTIFICATIONS shortcut selected, enabling...");
        			Preferences.getInstance(mContext).setIsEnabled(true);
        			Toast.makeText(mContext, getString(R.string.shortcut_toast_enabled_notifications), Toast.LENGTH_SHORT).show();
        		}
        		else if (ACTION_DISABLE_NOTIFICATIONS.equals(shortcutAction)) {
        			Log.i(TAG, "DISABLE NOTIFICATIONS shortcut selected, disabling...");
        			Preferences.getInstance(mContext).setIsEnabled(false);
        			Toast.makeText(mContext, getString(R.string.shortcut_toast_disabled_notifications), Toast.LENGTH_SHORT).show();
        		}
        		else if (ACTION_ENABLE_LOCKSCREEN.equals(shortcutAction)) {
        			Log.i(TAG, "ENABLE LOCKSCREEN shortcut selected, enabling...");
        			Preferences.getInstance(mContext).setLockscreenModeEnabled(true);
        			Toast.makeText(mContext, getString(R.string.shortcut_toast_enabled_lockscreen), Toast.LENGTH_SHORT).show();
        		}
        		else if (ACTION_DISABLE_LOCKSCREEN.equals(shortcutAction)) {
        			Log.i(TAG, "DISABLE LOCKSCREEN shortcut selected, disabling...");
        			Preferences.getInstance(mContext).setLockscreenModeEnabled(false);
        			Toast.makeText(mContext, getString(R.string.shortcut_toast_disabled_lockscreen), Toast.LENGTH_SHORT).show();
        		}
        		else if (ACTION_TOGGLE_NOTIFICATIONS.equals(shortcutAction)) {
        			Log.i(TAG, "Toggle notifications");
        			// Toggles read the stored value and write its inverse, so the toast reports
        			// the new state, e.g. enabled becomes disabled with the "disabled" toast.
        			if (Preferences.getInstance(mContext).getIsEnabled()) {
        				Log.i(TAG, "Was enabled, disabling");
        				Preferences.getInstance(mContext).setIsEnabled(false);
        				Toast.makeText(mContext, getString(R.string.shortcut_toast_disabled_notifications), Toast.LENGTH_SHORT).show();
        			} else {
        				Log.i(TAG, "Was disabled, enabling");
        				Preferences.getInstance(mContext).setIsEnabled(true);
        				Toast.makeText(mContext, getString(R.string.shortcut_toast_enabled_notifications), Toast.LENGTH_SHORT).show();
        			}
        		}
        		else if (ACTION_TOGGLE_LOCKSCREEN.equals(shortcutAction)) {
        			Log.i(TAG, "Toggle lockscreen");
        			if (Preferences.getInstance(mContext).getIsLockscreenModeEnabled()) {
        				Log.i(TAG, "Was enabled, disabling");
        				Preferences.getInstance(mContext).setLockscreenModeEnabled(false);
        				Toast.makeText(mContext, getString(R.string.shortcut_toast_disabled_lockscreen), Toast.LENGTH_SHORT).show();
        			} else {
        				Log.i(TAG, "Was disabled, enabling");
        				Preferences.getInstance(mContext).setLockscreenModeEnabled(true);
        				Toast.makeText(mContext, getString(R.string.shortcut_toast_enabled_lockscreen), Toast.LENGTH_SHORT).show();
        			}
        		}
        		// Reached for every non-create launch, including an unknown or missing action, so
        		// the activity never stays on screen.
        		finish();
        }
    }

    private void setupShortcut() {
    		// The dialog id is not checked in onCreateDialog, so any id yields the same dialog.
    		showDialog(0);
    }
    
    @Override
    public Dialog onCreateDialog(int id) {
    		Log.i(TAG, "onCreateDialog");
		int selectionOptions;
		// The chosen array's item positions must match the switch in
		// selectShortcutActionDiagListener, which maps indexes 0 to 5 to actions.
		if (Preferences.getInstance(mContext).getIsPremium()) {
			selectionOptions = R.array.shortcut_config_diag_entries_premium;
		} else {
			selectionOptions = R.array.shortcut_config_diag_entries;
		}
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.shortcut_config_diag_title);
		// Item 0 starts checked; clicking any item calls the listener at once, so no confirm
		// button is needed.
		builder.setSingleChoiceItems(selectionOptions, 0, selectShortcutActionDiagListener);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			dialog.dismiss();
			// Finishing without setResult leaves the result canceled, so the launcher creates no
			// shortcut.
			finish();
		}
		});
		return builder.create();
    }
    
    private DialogInterface.OnClickListener selectShortcutActionDiagListener = new DialogInterface.OnClickListener() {
    	@Override
    	public void onClick(DialogInterface dialog, int which) {
    		Log.i(TAG, "which: " + which);
    		dialog.dismiss();
		        
    		// Only indexes 0 to 5 produce a shortcut; any other index does nothing here.
    		switch (which) {
    			case 0:
    				returnShortcutIntent(ACTION_ENABLE_NOTIFICATIONS, R.string.shortcut_config_diag_enable_notifications);
    				break;
    			case 1:
    				returnShortcutIntent(ACTION_DISABLE_NOTIFICATIONS, R.string.shortcut_config_diag_disable_notifications);
    				break;
    			case 2:
    				returnShortcutIntent(ACTION_TOGGLE_NOTIFICATIONS, R.string.shortcut_config_diag_toggle_notifications);
    				break;
    			case 3:
    				returnShortcutIntent(ACTION_ENABLE_LOCKSCREEN, R.string.shortcut_config_diag_enable_lockscreen);
    				break;
    			case 4:
    				returnShortcutIntent(ACTION_DISABLE_LOCKSCREEN, R.string.shortcut_config_diag_disable_lockscreen);
    				break;
    			case 5:
    				returnShortcutIntent(ACTION_TOGGLE_LOCKSCREEN, R.string.shortcut_config_diag_toggle_lockscreen);
    				break; 
    		}
    	}
    };
    
    private void returnShortcutIntent(String action, int nameRes) {
		// An explicit target at this class with ACTION_MAIN means a tapped shortcut reopens this
		// activity and takes the non-create branch of onCreate.
		final Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		shortcutIntent.setClassName(this, this.getClass().getName());
		shortcutIntent.putExtra(EXTRA_KEY, action);

		// The result bundles the launch intent, a label from nameRes and the app icon under the
		// standard shortcut extras the launcher reads.
		final Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(nameRes));
		final Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		
		// The result must be set before finish so the launcher receives it.
		setResult(RESULT_OK, intent);
		finish();
    }
}
