// Stand-in for the devmil colour picker library's ColorSelectorDialog (not served by Maven
// Central): a dialog built in code with a preview, red/green/blue sliders, a row of preset
// swatches and an OK button that hands the picked opaque colour to the listener.
package de.devmil.common.ui.color;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorSelectorDialog extends Dialog {
	private static final int[] SWATCHES = { Color.BLACK, Color.WHITE, Color.GRAY, Color.RED,
			Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA };

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private final OnColorChangedListener mListener;
	private final View mPreview;
	private final SeekBar[] mSliders = new SeekBar[3];
	private int mColor;

	public ColorSelectorDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		mListener = listener;
		final int pad = (int) (12 * context.getResources().getDisplayMetrics().density);

		final LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);

		mPreview = new View(context);
		root.addView(mPreview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pad * 4));

		final SeekBar.OnSeekBarChangeListener sliderListener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) setColor(Color.rgb(mSliders[0].getProgress(), mSliders[1].getProgress(),
						mSliders[2].getProgress()));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
		for (int i = 0; i < 3; i++) {
			mSliders[i] = new SeekBar(context);
			mSliders[i].setMax(255);
			mSliders[i].setOnSeekBarChangeListener(sliderListener);
			root.addView(mSliders[i], new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		final LinearLayout swatchRow = new LinearLayout(context);
		for (final int swatch : SWATCHES) {
			final View swatchView = new View(context);
			swatchView.setBackgroundColor(swatch);
			swatchView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setColor(swatch);
				}
			});
			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, pad * 3, 1f);
			lp.setMargins(pad / 4, pad, pad / 4, pad);
			swatchRow.addView(swatchView, lp);
		}
		root.addView(swatchRow);

		final Button ok = new Button(context);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) mListener.colorChanged(mColor);
				dismiss();
			}
		});
		root.addView(ok);

		setContentView(root);
		setColor(initialColor | 0xFF000000);
	}

	private void setColor(int color) {
		mColor = color;
		mPreview.setBackgroundColor(color);
		mSliders[0].setProgress(Color.red(color));
		mSliders[1].setProgress(Color.green(color));
		mSliders[2].setProgress(Color.blue(color));
	}
}
