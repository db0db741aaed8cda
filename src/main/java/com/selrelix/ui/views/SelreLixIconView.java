/*
 * Stacks two glyphs from the SelreLix font: a white glyph 2 dp smaller, centered, under a colored
 * glyph of the requested size, which has no gravity and so sits at the top left.
 */
package com.selrelix.ui.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selrelix.SelreLixAssetsManager;

/**
 * A compound view drawing the SelreLix foot pin.
 */
public class SelreLixIconView extends FrameLayout {
	/**
	 * These fields are public so callers can restyle the glyphs, as DetailsMapView does with the
	 * foreground color. Both stay null when the one-argument constructor is used.
	 */
	public TextView background, foreground;
	
	public SelreLixIconView(Context context, int dpSize) {
		super(context);

		background = new TextView(context);
		LayoutParams layoutParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT,
			FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		background.setText("p");
		background.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpSize - 2);
		background.setTypeface(SelreLixAssetsManager.FONT_SELRELIX);
		background.setTextColor(0xffffffff);
		this.addView(background, layoutParams);

		foreground = new TextView(context);
		foreground.setText("f");
		foreground.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpSize);
		foreground.setTextColor(SelreLixAssetsManager.COLOR_LOGO_ICON);
		foreground.setTypeface(SelreLixAssetsManager.FONT_SELRELIX);
		foreground.setLayoutParams(new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT,
			FrameLayout.LayoutParams.WRAP_CONTENT));
		this.addView(foreground);
		
		// The view sets its own wrap-content params, and a parent's addView call that passes
		// params replaces them.
		setLayoutParams(new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT,
			FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	public SelreLixIconView(Context context) {
		super(context);
	}
}
