/*
 * A Spinner that passes every chosen section to the caller's listener through one private report
 * path. That path is reached from the Spinner's own callback and also from a setSelection call
 * that names the position already reported. The wrapper installed in setOnItemSelectedListener and
 * the two setSelection overrides share mReportedPosition, which decides when to report and which
 * repeats to drop.
 */
package com.zaltevel.activenotifications;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * Section spinner of the appearance configuration's action bar. Unlike a plain Spinner it reports
 * a selection to its OnItemSelectedListener again when the section already selected is picked,
 * so re-picking a section reopens it. Each position is reported once: the Spinner's own reports
 * of a position just reported are dropped, and nothing extra is reported before the first
 * layout, whose callback NotificationAppearanceConfigActivity swallows.
 */
public class SectionSpinner extends Spinner {
	private static final String TAG = "SectionSpinner";

	private OnItemSelectedListener mListener;
	/**
	 * Last position handed to mListener; INVALID_POSITION before any report and after
	 * onNothingSelected, so the next position then always counts as new.
	 */
	private int mReportedPosition = INVALID_POSITION;

	public SectionSpinner(Context context) {
		super(context);
	}

	public SectionSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mListener = listener;
		// Passing null leaves the Spinner with no listener, and report then skips the call because
		// mListener is null.
		super.setOnItemSelectedListener(listener == null ? null : new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position != mReportedPosition) report(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				mReportedPosition = INVALID_POSITION;
				mListener.onNothingSelected(parent);
			}
		});
	}

	@Override
	public void setSelection(int position) {
		// With section 0 reported, setSelection(0) brings no callback from the Spinner, so it is
		// reported here once laid out; setSelection(3) is left to the wrapper's callback.
		final boolean unchanged = position == mReportedPosition;
		super.setSelection(position);
		if (unchanged && isLaidOut()) report(position);
	}

	@Override
	public void setSelection(int position, boolean animate) {
		final boolean unchanged = position == mReportedPosition;
		super.setSelection(position, animate);
		if (unchanged && isLaidOut()) report(position);
	}

	private void report(int position) {
		Log.i(TAG, "Selected: " + position);
		mReportedPosition = position;
		if (mListener != null) mListener.onItemSelected(this, getSelectedView(), position, getItemIdAtPosition(position));
	}
}
