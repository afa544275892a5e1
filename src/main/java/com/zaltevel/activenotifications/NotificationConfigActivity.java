/*
 * Shows a preview of the notification screen in which the user picks an action for each of the
 * four GlowPadView targets and for a screen double-tap. onCreate builds the screen from
 * Preferences: theme, background, foreground tint, clock layout and placeholder more-info text.
 * onResume redraws the current actions through loadCurrentActions, setTarget and
 * setHandlerAndTargetDrawable, then posts the pad's expansion. Triggering a target opens a dialog
 * whose choice is written back to Preferences; the targetId field carries the touched position
 * from onTrigger to that dialog's click handler. A "custom_shortcut" choice launches a picker
 * whose result onActivityResult stores. Done and Back finish only while some target holds
 * "unlock".
 */
package com.zaltevel.activenotifications;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltevel.activenotifications.util.SharedFunctions;

import java.io.File;
import java.util.Calendar;

public class NotificationConfigActivity extends Activity {
	
	/**
	 * Intent extra key for the target position: sent to the picker and read back from its result,
	 * where it defaults to 0.
	 */
	public static final String EXTRA_SHORTCUT_POSITION = "extra_shortcut_position";
	/**
	 * Request code for the picker, matched again in onActivityResult.
	 */
	private static final int PICK_CUSTOM_APP = 0;

	private static final String TAG = "NotificationConfigActivity";
	
	PackageManager mPackageManager;
	/**
	 * Parsed in onCreate and used as the tint for every icon, text and button, so it must be set
	 * before setHandlerAndTargetDrawable runs from onResume.
	 */
	int mForegroundColor;
	/**
	 * Set by a field initializer so Preferences can be read in onCreate before super.onCreate is
	 * called.
	 */
	private Context mContext = this;
	private GlowPadView mGlowPadView;
	private View mFadeView, mMoreInfoView;
	/**
	 * Icon bitmap from the most recent shortcut pick, recycled when the next pick arrives.
	 */
	private Bitmap mBitmap;
	private GestureDetector mScreenGestureDetector;
	
	/**
	 * The clock and more-info fades each have their own animator so both can run at once; each is
	 * cancelled only by its own next transition.
	 */
	private ObjectAnimator mAnim;
	private ObjectAnimator mAnimMoreInfo;
	/**
	 * Position of the target whose action dialog is open, read by that dialog's click handler.
	 */
	private int targetId;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// set correct theme
        String backgroundType = Preferences.getInstance(mContext).getBackgroundType();
        // The theme must be applied before super.onCreate and setContentView to take effect; the
        // wallpaper theme lets the system wallpaper show through.
        if (backgroundType.equals("default_background")) {
        	setTheme(android.R.style.Theme_Wallpaper_NoTitleBar_Fullscreen);
        }
		
		super.onCreate(savedInstanceState);

		Log.i(TAG, "onCreate");
		
		// put the system bars into low profile mode
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Low profile mode dims the status and navigation bars without hiding them.
			getWindow().getDecorView().setSystemUiVisibility(LinearLayout.SYSTEM_UI_FLAG_LOW_PROFILE);
		}

		setContentView(R.layout.notification);
		
		mGlowPadView = (GlowPadView) findViewById(R.id.glow_pad_view);
		mGlowPadView.setOnTriggerListener(mOnTriggerListener);
		mFadeView = (RelativeLayout) findViewById(R.id.llClock);
		mMoreInfoView = (LinearLayout) findViewById(R.id.rlMoreInfo);
	    
		 // check clock visibility
	    if (Preferences.getInstance(mContext).getShowClock()) {
	    	// use the pre-JB clock layout if preferred
	    	if (Preferences.getInstance(mContext).getUsePreJBClock()) {
    			// The thin clock layout replaces the default clock's children, so the date view
    			// looked up below must exist in whichever layout is now in place.
    			RelativeLayout clockView = (RelativeLayout) findViewById(R.id.llClock);
    			clockView.removeAllViews();		
    			clockView.addView(View.inflate(this, R.layout.clock_widget_thin, null));
    		}
    		// hide date based on settings
			boolean showDate = Preferences.getInstance(mContext).getShowDate();
			
			View dateView = findViewById(R.id.date);
				
			if (showDate) {
				dateView.setVisibility(View.VISIBLE);
			} else {
				dateView.setVisibility(View.GONE);
			}
	    } else {
	    	// INVISIBLE rather than GONE keeps the clock's space in the layout.
	    	RelativeLayout clockView = (RelativeLayout) findViewById(R.id.llClock);
	    	clockView.setVisibility(View.INVISIBLE);
	    }
		
		
		if (backgroundType.equals("color")) {
			String storedBackgroundColor = Preferences.getInstance(mContext).getBackgroundColor();
			// Color.parseColor throws IllegalArgumentException for a string it cannot read, so the
			// stored value must be a form such as "#RRGGBB".
			int mBackgroundColor = Color.parseColor(storedBackgroundColor);
			RelativeLayout rlNotification = (RelativeLayout) findViewById(R.id.rlNotification);
			rlNotification.setBackgroundColor(mBackgroundColor);
		} else if (backgroundType.equals("image")) {
			// The custom background is always read from this fixed file name at the root of
			// external storage.
			File out = new File(Environment.getExternalStorageDirectory(), "dn_background.jpg");
			
			if (!out.exists()) {
				Toast.makeText(getBaseContext(),
		                "Error retrieving custom background image",
		                Toast.LENGTH_LONG).show();
			} else {
			
				Log.i(TAG, "path: " + out.getAbsolutePath());

				BitmapFactory.Options mOptions = new BitmapFactory.Options();
				// A sample size of 4 decodes at a quarter of each dimension, so a 2000x1600 image
				// becomes 500x400, a sixteenth of the pixels.
				mOptions.inSampleSize = 4;
				Bitmap backgroundBitmap = BitmapFactory.decodeFile(out.getAbsolutePath(), mOptions);
			
				RelativeLayout rlNotification = (RelativeLayout) findViewById(R.id.rlNotification);
				BitmapDrawable mBitmapDrawable = new BitmapDrawable(mContext.getResources(), backgroundBitmap);
				rlNotification.setBackgroundDrawable(mBitmapDrawable);
			}
		}
		
		String storedForegroundColor = Preferences.getInstance(mContext).getForegroundColor();
		mForegroundColor = Color.parseColor(storedForegroundColor);

		// more info
		TextView txtMoreInfoTitle = (TextView) findViewById(R.id.txtMoreInfoTitle);
		TextView txtMoreInfoBody = (TextView) findViewById(R.id.txtMoreInfoBody);
		TextView txtMoreInfoTime = (TextView) findViewById(R.id.txtMoreInfoTime);
		TextView txtMoreInfoIconsTitle = (TextView) findViewById(R.id.txtMoreInfoIconsTitle);
		TextView txtMoreInfoIconsBody = (TextView) findViewById(R.id.txtMoreInfoIconsBody);
		TextView txtMoreInfoIconsTime = (TextView) findViewById(R.id.txtMoreInfoIconsTime);
		txtMoreInfoTitle.setTextColor(mForegroundColor);
		txtMoreInfoBody.setTextColor(mForegroundColor);
		txtMoreInfoTime.setTextColor(mForegroundColor);
		txtMoreInfoIconsTitle.setTextColor(mForegroundColor);
		txtMoreInfoIconsBody.setTextColor(mForegroundColor);
		txtMoreInfoIconsTime.setTextColor(mForegroundColor);		
		
		
		// set clock color
		if (!Preferences.getInstance(mContext).getUsePreJBClock() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			TextClock large_time_component_1 = (TextClock) findViewById(R.id.large_time_component_1);
	        TextClock large_time_component_2 = (TextClock) findViewById(R.id.large_time_component_2);
	        
	        TextClock date_component_1 = (TextClock) findViewById(R.id.date_component_1);
	        TextClock date_component_2 = (TextClock) findViewById(R.id.date_component_2);
	        TextClock date_component_3 = (TextClock) findViewById(R.id.date_component_3);
	        
	        large_time_component_1.setTextColor(mForegroundColor);
	        large_time_component_2.setTextColor(mForegroundColor);

	        date_component_1.setTextColor(mForegroundColor);
	        date_component_2.setTextColor(mForegroundColor);
	        date_component_3.setTextColor(mForegroundColor);
		} else {
			TextView clock_text = (TextView) findViewById(R.id.clock_text);
			TextView date_text = (TextView) findViewById(R.id.date_text);
			clock_text.setTextColor(mForegroundColor);
			date_text.setTextColor(mForegroundColor);
		}
        
        Drawable unlockDawable = getResources().getDrawable(R.drawable.ic_lockscreen_unlock);
        unlockDawable.setColorFilter(getColorFilter(mForegroundColor));
		// Puts a tinted unlock icon on target 3 for the first frame; loadCurrentActions in
		// onResume replaces all four targets with the stored choices.
		mGlowPadView.replaceTargetDrawablesByPosition(unlockDawable, 3);
			
		Drawable pointDrawable = getResources().getDrawable(R.drawable.ic_lockscreen_glowdot);
		pointDrawable.setColorFilter(getColorFilter(mForegroundColor));
		mGlowPadView.setPointDrawable(pointDrawable);
		
		mMoreInfoView.setVisibility(View.VISIBLE);
		// Visible but fully transparent, so later alpha animations can fade it in without a
		// visibility change.
		mMoreInfoView.setAlpha(0);
		
		// show buttons
		RelativeLayout rlConfigButtonRow = (RelativeLayout)findViewById(R.id.rlConfigButtonRow);
		rlConfigButtonRow.setVisibility(View.VISIBLE);
		
		// remove bottom padding
		RelativeLayout rlNotification = (RelativeLayout)findViewById(R.id.rlNotification);
		// Keeps the left, top and right padding and sets only the bottom padding to zero.
		rlNotification.setPadding(
				rlNotification.getPaddingLeft(),
				rlNotification.getPaddingTop(),
				rlNotification.getPaddingRight(),
				0);
			
		 // set default more info
		setMoreInfo(
	    		getString(R.string.notification_config_moreinfo_title),
				getString(R.string.notification_config_moreinfo_message),
				System.currentTimeMillis(),
				"",
				"");
		
		if (Preferences.getInstance(mContext).getShowContactPic()) {
			// The cast requires this resource to be a bitmap drawable.
			Drawable drawableDefaultContactPicture = getResources().getDrawable(R.drawable.ic_default_contact_picture);
			Bitmap mDefaultContactPicture = ((BitmapDrawable)drawableDefaultContactPicture).getBitmap();

			setContactPicture(mDefaultContactPicture);
		} else {
			RelativeLayout rlMoreInfoContactPicture = (RelativeLayout)findViewById(R.id.rlMoreInfoContactPicture);
			rlMoreInfoContactPicture.setVisibility(View.GONE);
		}
		
		TextView mTimeLabel = (TextView) findViewById(R.id.txtMoreInfoTime);
		// The time that setMoreInfo fills in stays hidden on this screen.
		mTimeLabel.setVisibility(View.GONE);
		
		// listen to doubletaps
		mScreenGestureDetector = new GestureDetector(this, new ScreenDoubleTapListener());

		RelativeLayout clockView = (RelativeLayout) findViewById(R.id.llClock);

		// These listeners only observe touches; neither consumes them.
		rlNotification.setOnTouchListener(mScreenOnTouchListener);
		clockView.setOnTouchListener(mScreenOnTouchListener);
		mGlowPadView.setOnTouchListener(mGlowPadViewOnTouchListener);
    	
		// add onclick listener to button
		Button btnDone = (Button) findViewById(R.id.btnDone);
    	btnDone.setTextColor(mForegroundColor);
    	
    	btnDone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Done and the Back key share the same rule for leaving the screen.
				checkIfAnyActionIsUnlock();
			}
		});
    	
    	mGlowPadView.showTargets(true);
		
		// setPackageManager
		mPackageManager = this.getPackageManager();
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
		// start glowpad in extended mode after a short delay
	    Handler mExpandGlowPadViewHandler = new Handler();
    	// Each resume posts a fresh runnable on the main thread; after 1.5 s it expands the pad
    	// and swaps the clock for the more-info panel.
    	mExpandGlowPadViewHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showExpandedGlowPadView();
			}
		}, 1500);
    	// load current actions
    	loadCurrentActions();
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
	 * Shows the picture cropped to a circle by NotificationActivity, or hides its whole container
	 * when the bitmap is null.
	 */
	private void setContactPicture(Bitmap contactPicture) {
		ImageView ivContactPicture = (ImageView) findViewById(R.id.ic_contact_picture);
		
		RelativeLayout rlMoreInfoContactPicture = (RelativeLayout)findViewById(R.id.rlMoreInfoContactPicture);
		
		if (contactPicture != null) {
			Bitmap croppedBitmap = NotificationActivity.getBitmapClippedCircle(contactPicture);
			ivContactPicture.setImageBitmap(croppedBitmap);
			
			// make the contact pic visible again
			rlMoreInfoContactPicture.setVisibility(View.VISIBLE);
		} else {
			rlMoreInfoContactPicture.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Redraws positions 0 to 3 in order. Each built-in action also rebuilds the handle drawable,
	 * always from the same lock resource.
	 */
	private void loadCurrentActions() {
		String mPrefAction0 = Preferences.getInstance(mContext).getTargetAction(0);
    	String mPrefAction1 = Preferences.getInstance(mContext).getTargetAction(1);
    	String mPrefAction2 = Preferences.getInstance(mContext).getTargetAction(2);
    	String mPrefAction3 = Preferences.getInstance(mContext).getTargetAction(3);    	
    	setTarget(0, mPrefAction0);
    	setTarget(1, mPrefAction1);
    	setTarget(2, mPrefAction2);
    	setTarget(3, mPrefAction3);
	}
	
	/**
	 * Maps a stored action string to a tinted target icon at the given position. A string that
	 * matches none of the branches leaves that target unchanged.
	 */
	private void setTarget(int target, String action) {
		if (action.equals("none")) {
	        // A size of 1.0 keeps the handle bitmap at its intrinsic size, and true composites it
	        // onto the ring chosen by the handler-type preference.
	        setHandlerAndTargetDrawable(
				R.drawable.ic_lockscreen_lock_normal, 
				R.drawable.ic_empty,
				mContext,
				1.0f, 
				true,
				target);
		} else if (action.equals("off_dismiss")) {
			setHandlerAndTargetDrawable(
					R.drawable.ic_lockscreen_lock_normal, 
					R.drawable.ic_action_off_dismiss,
					mContext,
					1.0f, 
					true,
					target);
		} else if (action.equals("off")) {
			setHandlerAndTargetDrawable(
					R.drawable.ic_lockscreen_lock_normal, 
					R.drawable.ic_action_off,
					mContext,
					1.0f, 
					true,
					target);
		} else if (action.equals("off_dismiss_all")) {
			setHandlerAndTargetDrawable(
					R.drawable.ic_lockscreen_lock_normal, 
					R.drawable.ic_action_off_dismiss_all,
					mContext,
					1.0f, 
					true,
					target);
		} else if (action.equals("unlock")) {
			setHandlerAndTargetDrawable(
					R.drawable.ic_lockscreen_lock_normal, 
					R.drawable.ic_lockscreen_unlock_normal,
					mContext,
					1.0f, 
					true,
					target);
		} else if (action.equals("camera")) {
			setHandlerAndTargetDrawable(
					R.drawable.ic_lockscreen_lock_normal, 
					R.drawable.ic_lockscreen_camera_normal,
					mContext,
					1.0f, 
					true,
					target);
		} else if (action.equals("open_notification")) {
			setHandlerAndTargetDrawable(
					R.drawable.ic_lockscreen_lock_normal, 
					R.drawable.ic_action_gmail_normal,
					mContext,
					1.0f, 
					true,
					target);
		} else if (action.equals("custom_shortcut")) {
        	Log.i(TAG, "custom shortcut: " + target);
			
			// The icon is looked up in the resources of the package named by the stored
			// ShortcutIconResource.
			Intent.ShortcutIconResource shortcutIcon = Preferences.getInstance(mContext).getTargetAppShortcutResource(target);
			try {
                 Resources resources = mPackageManager.getResourcesForApplication(shortcutIcon.packageName);
                 // resourceName is a fully qualified name, so no default type or package is
                 // passed.
                 int id = resources.getIdentifier(shortcutIcon.resourceName, null, null);
                 Drawable icon = resources.getDrawable(id);

                 mGlowPadView.replaceTargetDrawablesByPosition(icon,target);
        	} catch (Exception e) {
        		Log.i(TAG, "Exception: " + e);
        	}
		}   
	}
	
	/**
	 * Shows the targets, hides the handle, fades the more-info panel in and fades the clock out.
	 */
	private void showExpandedGlowPadView() {
		// show target-rings
		mGlowPadView.showTargets(true);
    	
		// fade in
    	mGlowPadView.hideHandle();
    	doTransitionMoreInfo(mMoreInfoView, 1f);
		doTransition(mFadeView, 0.0f);
	}
	
	/**
	 * Resizes the handle, optionally composites it onto the ring, tints handle and target with the
	 * foreground color, then installs both on the pad.
	 */
	private void setHandlerAndTargetDrawable(int handlerDrawable, int targetDrawable,
			Context packageContext, float size, boolean addRing, int target) {
		Drawable customHandlerDrawable = resizeDrawable(packageContext, handlerDrawable, size);
    	if (addRing) {
    		customHandlerDrawable = combineWithHandler(customHandlerDrawable);
    	}
    	// set color filter
    	customHandlerDrawable.setColorFilter(getColorFilter(mForegroundColor));
		Drawable customTargetDrawable = packageContext.getResources().getDrawable(targetDrawable);
		
		customTargetDrawable.setColorFilter(getColorFilter(mForegroundColor));
		
		mGlowPadView.setHandleDrawable(customHandlerDrawable);
		mGlowPadView.replaceTargetDrawablesByPosition(customTargetDrawable, target);
	}
	
	/**
	 * The pad itself is the selector: releasing on a target opens that position's action dialog
	 * instead of running the action.
	 */
	GlowPadView.OnTriggerListener mOnTriggerListener = new GlowPadView.OnTriggerListener() {
    	
		@Override
		public void onGrabbedStateChange(View v, int handle) {
		}

        @Override
        public void onTrigger(View v, int target) {
            Log.i(TAG, "target: " + target);
            // Targets are hidden while the dialog is open; choosing a built-in action shows them
            // again through showExpandedGlowPadView.
            mGlowPadView.hideTargets(true, true);
    
			// Per these logs, positions run 0 right, 1 up, 2 left, 3 down, the same indices used
			// for the stored target actions.
			switch(target) {
				case 0:	Log.i(TAG, "Target: RIGHT");
						break;
				case 1:	Log.i(TAG, "Target: UP");
						break;
				case 2:	Log.i(TAG, "Target: LEFT");
		 				break;
				case 3:	Log.i(TAG, "Target: DOWN");
		 				break;
			}
            
			showActionSelectionDialog(target);            
        }

        @Override
        public void onReleased(View v, int handle) {
            // Letting go of the handle brings the clock back and hides the more-info panel;
            // grabbing it does the reverse.
            doTransition(mFadeView, 1.0f);
            doTransitionMoreInfo(mMoreInfoView, 0.0f);
        }

        @Override
        public void onGrabbed(View v, int handle) {
	        doTransition(mFadeView, 0.0f);
            doTransitionMoreInfo(mMoreInfoView, 1f);
        }

        @Override
        public void onFinishFinalAnimation() {
        }

	};
	
	/**
	 * With a single value, ObjectAnimator animates from the view's current alpha to `to`;
	 * cancelling the previous run leaves alpha where it stopped, so the new fade starts from there
	 * without a jump.
	 */
	void doTransition(View view, float to) {
		if (mAnim != null) {
			mAnim.cancel();
		}
		mAnim = ObjectAnimator.ofFloat(view, "alpha", to);
		mAnim.start();
	}
	
	void doTransitionMoreInfo(View view, float to) {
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
	
	/**
	 * Preselects the stored double-tap action and saves a new choice as soon as it is clicked;
	 * Cancel leaves the preference untouched.
	 */
	private void showDoubleTapActionSelectionDialog() {
    	String mDoubleTapAction = Preferences.getInstance(mContext).getDoubleTapAction();
    	// A stored value that is missing from the values array preselects index 0.
    	int selectedId = getIdForArrayValue(mDoubleTapAction, R.array.notification_config_doubletap_action_dialog_values);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.notification_config_doubletap_action_dialog_title)
		       .setSingleChoiceItems(R.array.notification_config_doubletap_action_dialog_entries, selectedId, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		        	   	Log.i(TAG, "which: " + which);

		        	   	String doubleTapAction = getArrayValueFromId(which, R.array.notification_config_doubletap_action_dialog_values);
		        	   	Preferences.getInstance(mContext).setDoubleTapAction(doubleTapAction);
					    Log.i(TAG, "doubleTapAction: " + doubleTapAction);
					    		
					    dialog.dismiss();
		           }
		       })
		       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.dismiss();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
    }
	
	private void showActionSelectionDialog(int pos) {
		// Activity.showDialog builds a dialog once per id and reuses it afterwards, so the cached
		// one is removed first and the checked item reflects the action stored now. The click
		// handler reads targetId, which must be set before showDialog.
		targetId = pos;
		removeDialog(pos);
		showDialog(pos);
    }
	
	@Override
    public Dialog onCreateDialog(int id) {
		// The dialog id is the target position (0 to 3), because showActionSelectionDialog passes
		// the position as the id.
		String mTargetAction = Preferences.getInstance(mContext).getTargetAction(id);
    	int selectedId = getIdForArrayValue(mTargetAction, R.array.notification_config_target_action_dialog_values);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.notification_config_target_action_dialog_title)
		       .setSingleChoiceItems(R.array.notification_config_target_action_dialog_entries, selectedId, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		        	   	Log.i(TAG, "which: " + which);
		        	   	String targetAction = getArrayValueFromId(which, R.array.notification_config_target_action_dialog_values);
					    // targetId holds the same position as this dialog's id, because
					    // showActionSelectionDialog sets it just before showing.
					    Preferences.getInstance(mContext).setTargetAction(targetId, targetAction);
					    Log.i(TAG, "target id: " + targetId + "; value: " + targetAction);
					    
					    dialog.dismiss();
					    
					    // "custom_shortcut" is stored before the picker opens, and its icon is
					    // drawn only once onActivityResult runs. Other actions redraw at once and
					    // re-expand the pad.
					    if (targetAction.equals("custom_shortcut")) {
					    	Intent picker = new Intent();
					    	picker.setClass(mContext, ActivityPickerActivity.class);
					    	picker.putExtra(EXTRA_SHORTCUT_POSITION, targetId);
					    	startActivityForResult(picker, PICK_CUSTOM_APP);
					    } else {
					    	loadCurrentActions();
					    	showExpandedGlowPadView();
					    }
		           }
		       })
		       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.dismiss();
		           }
		       });
		 
		return builder.create();
	}
	
	/**
	 * Linear scan of a string-array resource. The last match wins on duplicates, and no match
	 * gives 0; for example, in a three-value array whose last value is "camera", "camera" returns
	 * 2.
	 */
	private int getIdForArrayValue(String value, int resArray) {
		String[] mValuesArray = this.mContext.getResources().getStringArray(resArray);
		int size = mValuesArray.length;
		int mId = 0;
		for (int i=0; i< size; i++) {
			if (mValuesArray[i].equals(value)) mId = i;
		}
		return mId;
	}
	
	private String getArrayValueFromId(int id, int resValuesArray) {
		String[] mValuesArray = this.mContext.getResources().getStringArray(resValuesArray);
		// The entries and values arrays are used in parallel, so the clicked row index maps
		// straight to a value; an index past the end would throw.
		return mValuesArray[id];
	}
	
	/**
	 * Returns the installed application's label, or an empty string when the package is not found.
	 */
	private String getAppName(String mPackageName) {
		PackageManager pm = getApplicationContext().getPackageManager();

        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo( mPackageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        final String appName = (String) (ai != null ? pm.getApplicationLabel(ai) : "");
		return appName;
	}
	
	/**
	 * Takes the hour and minute in the default time zone and lets SharedFunctions.formatTime apply
	 * the user's time format.
	 */
	private String getTimeStringFromMillis(long millis) {
		// get cal
		Calendar mCal = Calendar.getInstance();
				
        mCal.setTimeInMillis(millis);
		int mHour, mMinute;
		mHour = mCal.get(Calendar.HOUR_OF_DAY); 
		mMinute = mCal.get(Calendar.MINUTE);
		
		// Format time based on user preference
		String mTime = SharedFunctions.formatTime(this.mContext, mHour, mMinute);
		return mTime;
	}
	
	/**
	 * Fills the title, body and time fields with fallbacks. An empty text with a title hides the
	 * body. With both empty the ticker becomes the body, and an empty title shows the app label:
	 * ("", "", t, "ticker", pkg) shows the label of pkg over "ticker".
	 */
	private void setMoreInfo(String mTitle, String mText, long mWhen, String mTickerText, String mAppPackage) {
		TextView mTitleLabel = (TextView) findViewById(R.id.txtMoreInfoTitle);
    	mTitleLabel.setText(mTitle);
    	
    	TextView mBodyLabel = (TextView) findViewById(R.id.txtMoreInfoBody);
    	mBodyLabel.setText(mText);
    	if (mText.equals("")&&!mTitle.equals("")) {
    		mBodyLabel.setVisibility(View.GONE);
    	} else if (mText.equals("") && mTitle.equals("")) {
    		mBodyLabel.setText(mTickerText);
    	}
    	if (mTitle.equals(""))
    		mTitleLabel.setText(getAppName(mAppPackage));
        Log.i(TAG, "mWhen: " + mWhen);
		// get cal
		Calendar mCal = Calendar.getInstance();
        
		// Hour and minute come from the default time zone.
		mCal.setTimeInMillis(mWhen);

		int mHour, mMinute;
		mHour = mCal.get(Calendar.HOUR_OF_DAY); 
		mMinute = mCal.get(Calendar.MINUTE);
		
        Log.i(TAG, "mHour: " + mHour);
        Log.i(TAG, "mMinute: " + mMinute);
        
		// Format time based on user preference
		String mTime = SharedFunctions.formatTime(this.mContext, mHour, mMinute);
		
		TextView mTimeLabel = (TextView) findViewById(R.id.txtMoreInfoTime);
		mTimeLabel.setText(mTime);
	}
	
	/**
	 * Copies the resource bitmap into a mutable ARGB_8888 bitmap and scales it by the factor; a
	 * 48x48 icon with 1.5 becomes 72x72, and 1.0 keeps its size.
	 */
	private Drawable resizeDrawable(Context context, int resId, float increaseBy) {
		BitmapDrawable bd = (BitmapDrawable) context.getResources().getDrawable(resId);
	    Bitmap b = Bitmap.createScaledBitmap(bd.getBitmap().copy(Bitmap.Config.ARGB_8888, true),
	            (int)(bd.getIntrinsicHeight() * increaseBy),
	            (int)(bd.getIntrinsicWidth()* increaseBy), false);
	    return new BitmapDrawable(context.getResources(), b);
	}
	
	/**
	 * Draws a resource icon, scaled to an 80 dp square (left at native size at mdpi), centred on
	 * the ring bitmap chosen by the handler-type preference.
	 */
	private Drawable combineWithHandler(Context context, int resId) {
		String handlerType = Preferences.getInstance(mContext).getHandlerType();
		
		Drawable dBottomPart = getResources().getDrawable(R.drawable.ic_lockscreen_handle_empty);
		// "none", "circle" and "rectangle" pick the ring; any other value keeps the default circle
		// loaded above.
		if (handlerType.equals("none")) {
			dBottomPart = getResources().getDrawable(R.drawable.ic_lockscreen_handle_none_empty);
		} else if (handlerType.equals("circle")) {
			dBottomPart = getResources().getDrawable(R.drawable.ic_lockscreen_handle_empty);
		} else if (handlerType.equals("rectangle")) {
			dBottomPart = getResources().getDrawable(R.drawable.ic_lockscreen_handle_rect_empty);
		}
		
		BitmapDrawable bdBottomPart = (BitmapDrawable) dBottomPart;
		
		// The ring is doubled in size except at medium density (160 dpi), where it keeps its
		// intrinsic size.
		float increaseByHandler = 2;
		DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
		if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) increaseByHandler = 1;
		
        Bitmap resultingBitmap = Bitmap.createScaledBitmap(bdBottomPart.getBitmap().copy(Bitmap.Config.ARGB_8888, true),
	            (int)(bdBottomPart.getIntrinsicHeight() * increaseByHandler),
	            (int)(bdBottomPart.getIntrinsicWidth() * increaseByHandler), false);
		
	    Canvas comboCanvas = new Canvas(resultingBitmap);

	    BitmapDrawable bd = (BitmapDrawable) context.getResources().getDrawable(resId);
        int widthHeight = SharedFunctions.dpToPx(this.mContext, 80);
        Bitmap b = Bitmap.createScaledBitmap(bd.getBitmap().copy(Bitmap.Config.ARGB_8888, true),
	            widthHeight, widthHeight, false);
        
        if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) b = bd.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                
        // Centres the icon with integer halves: a 200 px ring and an 81 px icon give 100 - 40 =
        // 60.
        float left = resultingBitmap.getWidth()/2 - b.getWidth()/2;
        float top =  resultingBitmap.getHeight()/2 - b.getHeight()/2;
        
        comboCanvas.drawBitmap(b, left, top, null);
        comboCanvas.save();
        
        return new BitmapDrawable(resultingBitmap);
	}
	
	/**
	 * Same compositing as the resource overload, but the given handle drawable is scaled 1.6x (1x
	 * at mdpi) instead of to a fixed 80 dp.
	 */
	private Drawable combineWithHandler(Drawable handlerDrawable) {
		String handlerType = Preferences.getInstance(mContext).getHandlerType();
				
		Drawable dBottomPart = getResources().getDrawable(R.drawable.ic_lockscreen_handle_empty);
		if (handlerType.equals("none")) {
			dBottomPart = getResources().getDrawable(R.drawable.ic_lockscreen_handle_none_empty);
		} else if (handlerType.equals("circle")) {
			dBottomPart = getResources().getDrawable(R.drawable.ic_lockscreen_handle_empty);
		} else if (handlerType.equals("rectangle")) {
			dBottomPart = getResources().getDrawable(R.drawable.ic_lockscreen_handle_rect_empty);
		}
		
		BitmapDrawable bdBottomPart = (BitmapDrawable) dBottomPart;
		
		float increaseByHandler = 2;
		DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
		if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) increaseByHandler = 1;
		
        Bitmap resultingBitmap = Bitmap.createScaledBitmap(bdBottomPart.getBitmap().copy(Bitmap.Config.ARGB_8888, true),
	            (int)(bdBottomPart.getIntrinsicHeight() * increaseByHandler),
	            (int)(bdBottomPart.getIntrinsicWidth() * increaseByHandler), false);
		
	    Canvas comboCanvas = new Canvas(resultingBitmap);

	    // The handle drawable must be a BitmapDrawable, which resizeDrawable always returns.
	    BitmapDrawable bd = (BitmapDrawable) handlerDrawable;
        
	    float increaseByIcon = 1.6f;
	    if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) increaseByIcon = 1;
	    
        Bitmap b = Bitmap.createScaledBitmap(bd.getBitmap().copy(Bitmap.Config.ARGB_8888, true),
	            (int)(bd.getIntrinsicHeight() * increaseByIcon),
	            (int)(bd.getIntrinsicWidth()* increaseByIcon), false);
                
        // Centring example: a 96 px ring doubled to 192 and a 60 px icon scaled to 96 give left =
        // 96 - 48 = 48.
        float left = resultingBitmap.getWidth()/2 - b.getWidth()/2;
        float top =  resultingBitmap.getHeight()/2 - b.getHeight()/2;
        
        comboCanvas.drawBitmap(b, left, top, null);
        comboCanvas.save();
        
        return new BitmapDrawable(resultingBitmap);
	}
	
	/**
	 * Multiplies each colour channel by the matching channel fraction of `color` and leaves alpha
	 * as it is. A white pixel tinted with #FF8000 becomes (255, 128, 0) and black stays black, so
	 * white icons take the exact colour.
	 */
	private ColorMatrixColorFilter getColorFilter(int color) {
		float r = Color.red(color) / 255f;
		float g = Color.green(color) / 255f;
		float b = Color.blue(color) / 255f;

		ColorMatrix cm = new ColorMatrix(new float[] 
		{ 
			r, 0, 0, 0, 0,
			0, g, 0, 0, 0,
			0, 0, b, 0, 0,
			0, 0, 0, 1, 0 
		});
		
		ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
		
		return cf;
	}
	
	/**
	 * Leaves only while at least one of the four stored target actions is "unlock"; otherwise it
	 * shows a warning toast and stays open.
	 */
	private void checkIfAnyActionIsUnlock() {
		Log.i(TAG, "Checking for unlock-action present...");
		String action0 = Preferences.getInstance(mContext).getTargetAction(0);
    	String action1 = Preferences.getInstance(mContext).getTargetAction(1);
    	String action2 = Preferences.getInstance(mContext).getTargetAction(2);
    	String action3 = Preferences.getInstance(mContext).getTargetAction(3);
    	if (action0.equals("unlock") ||
    		action1.equals("unlock") ||
    		action2.equals("unlock") ||
    		action3.equals("unlock")) {
    		finish();
    	} else {
    		Toast.makeText(getApplicationContext(), getString(R.string.notification_config_target_action_no_unlock_warning),
					Toast.LENGTH_LONG).show();
    	}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean handled = false;
	    // Back runs the unlock check instead of the default finish; all other keys go to the
	    // superclass.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	checkIfAnyActionIsUnlock();
	    } else {
	    	handled = super.onKeyDown(keyCode, event);
	    }
	    return handled;
	}
	
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled; a cancelled pick leaves "custom_shortcut" stored with
		// whatever shortcut data that position held before.
		if (resultCode == RESULT_OK) {
			
			Log.i(TAG, "requestCode: " + requestCode);
			
			switch (requestCode) {
				case PICK_CUSTOM_APP:
					// The previous shortcut bitmap is recycled before a new one can take its
					// place.
					if (mBitmap != null) {
						mBitmap.recycle();
						mBitmap = null;
					}

					final Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
					// Position comes back from the picker, defaulting to 0 when the extra is
					// absent.
					final int position = data.getIntExtra(EXTRA_SHORTCUT_POSITION, 0);
					
					final String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
					final Bitmap bitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
					
					Drawable icon = null;
					Intent.ShortcutIconResource mIconResource = null;
				
					// A supplied bitmap takes precedence over an icon resource. In that case
					// mIconResource stays null and is stored as null for this position, so the
					// icon worked out here is the one drawn on the target.
					if (bitmap != null) {
						icon = new FastBitmapDrawable(SharedFunctions.createBitmapThumbnail(bitmap, this));
						mBitmap = bitmap;
					} else {
						final Parcelable extra = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
						// instanceof is false for null as well, so only a real
						// ShortcutIconResource is resolved; any lookup failure leaves icon null.
						if (extra != null && extra instanceof Intent.ShortcutIconResource) {
							try {
								mIconResource = (Intent.ShortcutIconResource) extra;
								final Resources resources = mPackageManager.getResourcesForApplication(
										mIconResource.packageName);
								final int id = resources.getIdentifier(mIconResource.resourceName, null, null);
								icon = resources.getDrawable(id);
							} catch (Exception e) {
							}
						}
					}

					if (icon == null) {
						// With neither a bitmap nor a resolvable resource, the system's default
						// activity icon is used.
						icon = this.getPackageManager().getDefaultActivityIcon();
					}
					Log.i(TAG, "picked activity: " + name);
					Log.i(TAG, "position: " + position);
					
					// Stores the launch intent and icon resource under the target's position;
					// setTarget reads the resource back on later redraws.
					Preferences.getInstance(mContext).setTargetAppIntent(position, intent);
					Preferences.getInstance(mContext).setTargetAppShortcutResource(position, mIconResource);
					
					loadCurrentActions();
					// Runs after loadCurrentActions so this icon replaces whatever the
					// custom-shortcut lookup drew at this position.
					mGlowPadView.replaceTargetDrawablesByPosition(icon, position);
					
					break;
			}
			
		}
	}
	
    /**
	 * Doubletap recognizer for the view itself
	 *
	 */
	class ScreenDoubleTapListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Opens the double-tap action chooser; returning true marks the double-tap as handled
			// by the gesture listener.
			Log.i(TAG, "Screen onDoubleTap");
			showDoubleTapActionSelectionDialog();
			return true;
		}
	}
	
	View.OnTouchListener mScreenOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Feeds the shared gesture detector and returns false, so the touched view still gets
			// the event.
			mScreenGestureDetector.onTouchEvent(event);
			return false;
		}
	};
	
	View.OnTouchListener mGlowPadViewOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Passes the event to the pad and to the double-tap detector, so double-taps on the
			// pad also open the double-tap dialog.
			mGlowPadView.onTouchEvent(event);
			mScreenGestureDetector.onTouchEvent(event);
			return false;
		}
	};
}
