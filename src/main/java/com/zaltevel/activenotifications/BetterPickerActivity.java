/*
 * Runs as a screen without its own content that shows one picker dialog, chosen by the
 * EXTRA_PICKER int. It returns the choice to the caller through setResult on its own launch
 * intent, then finishes. Duration references use the hours-minutes-seconds picker and return
 * "extra_hms" as "h:m:s". The two sleep references use the time-of-day picker and return
 * "extra_hm" as "h:m", with the reference echoed back in EXTRA_PICKER. A cancel is detected from
 * the back stack emptying and reported through the matching cancel handler.
 */
package com.zaltevel.activenotifications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.doomonafireball.betterpickers.hmspicker.HmsPickerBuilder;
import com.doomonafireball.betterpickers.hmspicker.HmsPickerDialogFragment;
import com.doomonafireball.betterpickers.timepicker.TimePickerBuilder;
import com.doomonafireball.betterpickers.timepicker.TimePickerDialogFragment;

public class BetterPickerActivity extends FragmentActivity implements HmsPickerDialogFragment.HmsPickerDialogHandler,
		TimePickerDialogFragment.TimePickerDialogHandler {
	private static final String TAG = "BetterPickerActivity";

	public static final String EXTRA_PICKER = "extra_picker";
	public static final int TIMEPICKER_CUSTOM_TIMEOUT = 0;
	public static final int TIMEPICKER_BREATHING_INTERVAL = 1;
	public static final int TIMEPICKER_SLEEP_FROM = 2;
	public static final int TIMEPICKER_SLEEP_TO = 3;
	public static final int TIMEPICKER_ACCELEROMETER_TIMEOUT = 4;
	public static final int TIMEPICKER_DAYDREAM_CUSTOM_TIMEOUT = 5;
	public static final int TIMEPICKER_DAYDREAM_BREATHING_INTERVAL = 6;

	private Context mContext = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// A missing extra gives -1, which matches no case, so no dialog appears and nothing sets a
		// result.
		int picker_reference = intent.getIntExtra(EXTRA_PICKER, -1);
		switch (picker_reference) {
			case TIMEPICKER_CUSTOM_TIMEOUT:
			case TIMEPICKER_BREATHING_INTERVAL:
			case TIMEPICKER_ACCELEROMETER_TIMEOUT:
			case TIMEPICKER_DAYDREAM_CUSTOM_TIMEOUT:
			case TIMEPICKER_DAYDREAM_BREATHING_INTERVAL: {
				HmsPickerBuilder hpb = new HmsPickerBuilder()
						.setReference(picker_reference)
						.setFragmentManager(getSupportFragmentManager())
						.setStyleResId(R.style.BetterPickersDialogFragment_Light);
				hpb.show();
				break;
			}

			// This branch and the SLEEP_TO branch build the same dialog and differ only in the
			// reference, which onDialogTimeSet uses to tag the result.
			case TIMEPICKER_SLEEP_FROM: {
				TimePickerBuilder tpbFrom = new TimePickerBuilder()
						.setReference(picker_reference)
						.setFragmentManager(getSupportFragmentManager())
						.setStyleResId(R.style.BetterPickersDialogFragment_Light);
				tpbFrom.show();
				break;
			}

			case TIMEPICKER_SLEEP_TO: {
				TimePickerBuilder tpbTo = new TimePickerBuilder()
						.setReference(picker_reference)
						.setFragmentManager(getSupportFragmentManager())
						.setStyleResId(R.style.BetterPickersDialogFragment_Light);
				tpbTo.show();
				break;
			}
		}

		// The served picker library has no cancel callback. Its dialogs sit on the back stack, so
		// the stack emptying while the activity is not finishing means the picker was cancelled.
		final int reference = picker_reference;
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				// The isFinishing check stops a back stack change that follows a set callback's
				// finish() from replacing RESULT_OK with RESULT_CANCELED.
				if (getSupportFragmentManager().getBackStackEntryCount() > 0 || isFinishing()) {
					return;
				}
				// The sleep references opened the time picker, so they go to the time cancel path;
				// every other reference went through the HMS picker.
				if (reference == TIMEPICKER_SLEEP_FROM || reference == TIMEPICKER_SLEEP_TO) {
					onDialogTimeCanceled(reference);
				} else {
					onDialogHmsCanceled(reference);
				}
			}
		});
	}

	@Override
	public void onDialogHmsSet(int reference, int hours, int minutes, int seconds) {
		Intent i = getIntent();
		Log.i(TAG, "Picked: " + hours + ":" + minutes + ":" + seconds);
		// Values are not zero-padded: 1 hour, 5 minutes and 0 seconds gives "1:5:0".
		i.putExtra("extra_hms", hours + ":" + minutes + ":" + seconds);
		setResult(Activity.RESULT_OK, i);
		finish();
	}

	public void onDialogHmsCanceled(int reference) {
		Log.i(TAG, "onDialogHmsCanceled");
		Intent intent = getIntent();
		// Returns the launch intent unchanged, so the caller gets back only the extras it sent.
		setResult(Activity.RESULT_CANCELED, intent);
		finish();
	}

	@Override
	public void onDialogTimeSet(int reference, int hourOfDay, int minute) {
		Intent i = getIntent();
		// Any other reference adds no extras but still returns RESULT_OK.
		switch (reference) {
			case TIMEPICKER_SLEEP_FROM: {
				i.putExtra(EXTRA_PICKER, TIMEPICKER_SLEEP_FROM);
				// For example, 7:05 is stored as "7:5".
				i.putExtra("extra_hm", hourOfDay + ":" + minute);
				break;
			}

			case TIMEPICKER_SLEEP_TO: {
				i.putExtra(EXTRA_PICKER, TIMEPICKER_SLEEP_TO);
				i.putExtra("extra_hm", hourOfDay + ":" + minute);
				break;
			}
		}
		Log.i(TAG, "hourOfDay: " + hourOfDay + "; minute: " + minute);
		setResult(Activity.RESULT_OK, i);
		finish();
	}

	public void onDialogTimeCanceled(int reference) {
		Log.i(TAG, "onDialogTimeCanceled");
		Intent intent = getIntent();
		setResult(Activity.RESULT_CANCELED, intent);
		finish();
	}
}
