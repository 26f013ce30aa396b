/*
 * Builds its whole swatch grid in onCreate, with no layout resource. A 42-entry colour array is
 * filled first, then read in order into rows of COLS swatches, each a View with a GradientDrawable
 * background. Each swatch's click listener captures that swatch's colour, hands it to m_listener
 * and dismisses the dialog. m_color is only read to choose which swatch gets the heavier frame.
 */
package com.dordetec;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

/**
 * A grid of colour swatches: greys, then twelve hues in full, dark and light shades. The swatch of the
 * initial colour is framed. A tap hands that colour to the listener and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {
	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private static final int COLS = 6;
	private final OnColorChangedListener m_listener;
	private final int m_color;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		m_listener = listener;
		m_color = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Seven rows of six: one row of greys, then three blocks of twelve hues, so the array is
		// filled exactly with no gaps.
		int[] colors = new int[COLS * 7];
		// Steps of 51 run from 0 to 255 in six greys, black to white.
		for (int i = 0; i < COLS; i++) colors[i] = Color.rgb(i * 51, i * 51, i * 51);
		for (int i = 0; i < 12; i++) {
			colors[COLS + i] = Color.HSVToColor(new float[] { i * 30, 1f, 1f });
			// Same hue every 30 degrees, value 0.55 for the dark shade; the next line keeps full
			// value but drops saturation to 0.4 for the light shade.
			colors[COLS + 12 + i] = Color.HSVToColor(new float[] { i * 30, 1f, 0.55f });
			colors[COLS + 24 + i] = Color.HSVToColor(new float[] { i * 30, 0.4f, 1f });
		}

		float density = getContext().getResources().getDisplayMetrics().density;
		int size = (int) (40 * density), gap = (int) (3 * density);
		LinearLayout grid = new LinearLayout(getContext());
		grid.setOrientation(LinearLayout.VERTICAL);
		grid.setPadding(gap * 3, gap * 3, gap * 3, gap * 3);
		LinearLayout row = null;

		for (int i = 0; i < colors.length; i++) {
			// A new row starts every COLS swatches, so row is never null when the swatch is added
			// below.
			if (i % COLS == 0) {
				row = new LinearLayout(getContext());
				grid.addView(row);
			}
			final int color = colors[i];
			GradientDrawable d = new GradientDrawable();
			d.setColor(color);
			// Only an exact ARGB match with the initial colour gets the thick magenta frame; a
			// colour outside the palette frames nothing.
			d.setStroke(color == m_color ? gap : 1, color == m_color ? Color.MAGENTA : Color.GRAY);

			View swatch = new View(getContext());
			swatch.setBackground(d);
			swatch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					m_listener.colorChanged(color);
					dismiss();
				}
			});
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.setMargins(gap, gap, gap, gap);
			row.addView(swatch, lp);
		}
		setContentView(grid);
	}
}
