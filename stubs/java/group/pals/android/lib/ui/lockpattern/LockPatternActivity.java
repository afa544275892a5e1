// Stand-in for the android-lockpattern library's LockPatternActivity (not served by Maven
// Central): a 3x3 dot grid built in code. ACTION_CREATE_PATTERN asks for a pattern twice and
// returns RESULT_OK with it in EXTRA_PATTERN (a char[] of cell indices '0'..'8');
// ACTION_COMPARE_PATTERN returns RESULT_OK when the drawn pattern equals EXTRA_PATTERN (or the
// auto-saved one), RESULT_FAILED after too many wrong tries, RESULT_CANCELED when cancelled.
package group.pals.android.lib.ui.lockpattern;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

import group.pals.android.lib.ui.lockpattern.prefs.SecurityPrefs;

public class LockPatternActivity extends Activity {
	private static final String TAG = "LockPatternActivity";
	private static final String CLASSNAME = LockPatternActivity.class.getName();

	public static final String ACTION_CREATE_PATTERN = CLASSNAME + ".create_pattern";
	public static final String ACTION_COMPARE_PATTERN = CLASSNAME + ".compare_pattern";
	public static final String EXTRA_PATTERN = CLASSNAME + ".pattern";
	private static final int RESULT_FAILED = RESULT_FIRST_USER + 1;

	/**
	 * Fixed here; the library reads the minimum dot count and the retry limit from its display
	 * preferences, with these values as defaults.
	 */
	private static final int MIN_CELLS = 4;
	private static final int MAX_RETRIES = 5;

	private TextView mMessage;
	private char[] mFirstPattern;
	private int mRetryCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final boolean create = ACTION_CREATE_PATTERN.equals(getIntent().getAction());

		final LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.BLACK);

		mMessage = new TextView(this);
		mMessage.setTextColor(Color.WHITE);
		mMessage.setGravity(Gravity.CENTER);
		mMessage.setPadding(0, 32, 0, 32);
		mMessage.setText(create ? "Draw an unlock pattern" : "Draw your unlock pattern");
		root.addView(mMessage);

		final PatternView patternView = new PatternView(this);
		patternView.mListener = new PatternView.OnPatternListener() {
			@Override
			public void onPatternDetected(char[] pattern) {
				if (create) onPatternCreated(pattern);
				else onPatternCompared(pattern);
			}
		};
		root.addView(patternView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		final Button cancel = new Button(this);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		root.addView(cancel);

		setContentView(root);
	}

	private void onPatternCreated(char[] pattern) {
		if (mFirstPattern == null) {
			if (pattern.length < MIN_CELLS) {
				mMessage.setText("Connect at least " + MIN_CELLS + " dots");
			} else {
				mFirstPattern = pattern;
				mMessage.setText("Draw the pattern again to confirm");
			}
		} else if (Arrays.equals(mFirstPattern, pattern)) {
			if (SecurityPrefs.isAutoSavePattern(this)) SecurityPrefs.setPattern(this, pattern);
			// The pattern goes out as raw cell digits here; the library, when no encrypter is set,
			// returns and compares the SHA-1 of the pattern instead.
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATTERN, pattern));
			finish();
		} else {
			mFirstPattern = null;
			mMessage.setText("The patterns differ, draw a new unlock pattern");
		}
	}

	private void onPatternCompared(char[] pattern) {
		char[] expected = getIntent().getCharArrayExtra(EXTRA_PATTERN);
		if (expected == null && SecurityPrefs.isAutoSavePattern(this)) expected = SecurityPrefs.getPattern(this);

		if (expected != null && Arrays.equals(expected, pattern)) {
			setResult(RESULT_OK);
			finish();
		} else if (++mRetryCount >= MAX_RETRIES) {
			Log.i(TAG, "Too many wrong patterns");
			setResult(RESULT_FAILED);
			finish();
		} else {
			mMessage.setText("Wrong pattern, try again");
		}
	}

	/** The 3x3 grid; cells are entered by touching near their centre, a skipped middle cell is added. */
	static class PatternView extends View {
		interface OnPatternListener {
			void onPatternDetected(char[] pattern);
		}

		OnPatternListener mListener;
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final StringBuilder mCells = new StringBuilder();
		private float mTouchX;
		private float mTouchY;
		private boolean mDrawing;

		PatternView(Context context) {
			super(context);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			mTouchX = event.getX();
			mTouchY = event.getY();
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mCells.setLength(0);
				mDrawing = true;
				addCellAt(mTouchX, mTouchY);
				break;
			case MotionEvent.ACTION_MOVE:
				for (int i = 0; i < event.getHistorySize(); i++) {
					addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
				}
				addCellAt(mTouchX, mTouchY);
				break;
			case MotionEvent.ACTION_UP:
				addCellAt(mTouchX, mTouchY);
				mDrawing = false;
				if (mCells.length() > 0 && mListener != null) mListener.onPatternDetected(mCells.toString().toCharArray());
				break;
			case MotionEvent.ACTION_CANCEL:
				mDrawing = false;
				mCells.setLength(0);
				break;
			default:
				return false;
			}
			invalidate();
			return true;
		}

		private void addCellAt(float x, float y) {
			final float cellWidth = getWidth() / 3f;
			final float cellHeight = getHeight() / 3f;
			if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) return;
			final int col = (int) (x / cellWidth);
			final int row = (int) (y / cellHeight);
			final float dx = x - (col + 0.5f) * cellWidth;
			final float dy = y - (row + 0.5f) * cellHeight;
			final float radius = 0.35f * Math.min(cellWidth, cellHeight);
			if (dx * dx + dy * dy > radius * radius) return;

			final char cell = (char) ('0' + row * 3 + col);
			if (mCells.indexOf(String.valueOf(cell)) >= 0) return;
			if (mCells.length() > 0) {
				final int last = mCells.charAt(mCells.length() - 1) - '0';
				if ((last / 3 + row) % 2 == 0 && (last % 3 + col) % 2 == 0) {
					final char middle = (char) ('0' + (last / 3 + row) / 2 * 3 + (last % 3 + col) / 2);
					if (mCells.indexOf(String.valueOf(middle)) < 0) mCells.append(middle);
				}
			}
			mCells.append(cell);
		}

		private float centerX(int cell) {
			return (cell % 3 + 0.5f) * getWidth() / 3f;
		}

		private float centerY(int cell) {
			return (cell / 3 + 0.5f) * getHeight() / 3f;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			final float dot = Math.min(getWidth(), getHeight()) / 24f;
			mPaint.setStrokeWidth(dot / 2);
			mPaint.setColor(Color.rgb(0x33, 0xB5, 0xE5));
			for (int i = 1; i < mCells.length(); i++) {
				final int from = mCells.charAt(i - 1) - '0';
				final int to = mCells.charAt(i) - '0';
				canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), mPaint);
			}
			if (mDrawing && mCells.length() > 0) {
				final int last = mCells.charAt(mCells.length() - 1) - '0';
				canvas.drawLine(centerX(last), centerY(last), mTouchX, mTouchY, mPaint);
			}
			for (int cell = 0; cell < 9; cell++) {
				final boolean selected = mCells.indexOf(String.valueOf((char) ('0' + cell))) >= 0;
				mPaint.setColor(selected ? Color.rgb(0x33, 0xB5, 0xE5) : Color.LTGRAY);
				canvas.drawCircle(centerX(cell), centerY(cell), selected ? dot * 1.5f : dot, mPaint);
			}
		}
	}
}
