/*
 * Shows a map image inside a framed panel by stacking the image, an error text, a bottom-right
 * launch button, a center pin and a progress spinner in one FrameLayout. setState picks which
 * children are visible for LOADING, LOADED or ERROR. The constructor starts in LOADING, and
 * setImage moves the view to LOADED or ERROR depending on whether the file decodes. dispatchDraw
 * paints a border over the children, and its shape depends on the current state. Launch clicks and
 * non-empty size changes go to the one listener set with setEventListener.
 */
package com.selrelix.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrelix.SelreLix;
import com.selrelix.SelreLixAssetsManager;
import com.selrelix.utils.ViewUtils;

import java.io.File;

/**
 * A View class used to display a map sample of a location on the details panel.
 */
public class DetailsMapView extends FrameLayout {
	public enum State {
		LOADING,
		LOADED,
		ERROR
	};
	
	/**
	 * Receives launch button clicks and size changes; nothing is called while no listener is set.
	 */
	public interface IEventListener {
		void onLaunchButtonClick();

		/**
		 * The view's size changed.
		 */
		void onSizeChanged();
	}
	
	private ImageView imageView;
	private SelreLixIconView pin;
	private ProgressBar progressBar;
	private TextView errorMessageView;
	private Button launchButton;
	private Paint innerBorderPaint;
	private Paint outerBorderPaint;
	private IEventListener eventListener;
	/**
	 * drawBorders reads this to decide whether to cut the notch around the launch button, and
	 * setState keeps it in step with child visibility.
	 */
	private State state = State.LOADING;

	public DetailsMapView(Context context) {
		super(context);
		
		// add the map image:
		imageView = new ImageView(context);
		imageView.setScaleType(ScaleType.CENTER_CROP);
		this.addView(imageView, new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT));

		// add the error message
		errorMessageView = new TextView(context);
		errorMessageView.setText("Sorry, the map is not available.");
		errorMessageView.setTypeface(SelreLixAssetsManager.FONT_AMBLE);
		errorMessageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		errorMessageView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		errorMessageView.setTextColor(0xff4d4f4f);
		errorMessageView.setBackgroundColor(Color.TRANSPARENT);
		errorMessageView.setSingleLine();
		// The 40 dp top padding inside a centered, wrap-content view pushes the text down below
		// the pin, which stays visible in ERROR.
		errorMessageView.setPadding(0, ViewUtils.dpsToPixels(context, 40), 0, 0);
		this.addView(errorMessageView, new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT,
			FrameLayout.LayoutParams.WRAP_CONTENT,
			Gravity.CENTER));
		
		// add the launch button
		launchButton = new Button(context);
		int buttonSize = ViewUtils.dpsToPixels(context, 35);
		int buttonMargin = ViewUtils.dpsToPixels(context,  2);
		launchButton.setText("l");
		launchButton.setTypeface(SelreLixAssetsManager.FONT_SELRELIX_SYMBOLS);
		launchButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		launchButton.setTextColor(0xff796d4e);
		launchButton.setBackgroundColor(0xffffffff);
		// Only top and left padding are set, which nudges the glyph toward the lower right of the
		// 35 dp square.
		launchButton.setPadding(buttonMargin, buttonMargin, 0, 0);
		launchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (eventListener != null)
					eventListener.onLaunchButtonClick();
			}
		});
		this.addView(launchButton, new FrameLayout.LayoutParams(
			buttonSize,
			buttonSize,
			Gravity.BOTTOM | Gravity.RIGHT));
		
		// add the center pin:
		pin = new SelreLixIconView(context, 32);
		// A zero-length translation kept by fillAfter shifts the pin up by half its own height, so
		// its bottom edge, not its middle, rests on the center where Gravity.CENTER puts it.
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, -0.5f,
				Animation.RELATIVE_TO_SELF, -0.5f);
			animation.setDuration(0);
			animation.setFillAfter(true);
			// The pin starts hidden; setState shows it again for LOADED and ERROR.
			pin.setVisibility(View.INVISIBLE);
			pin.startAnimation(animation);
		pin.foreground.setTextColor(SelreLixAssetsManager.COLOR_MAP_PIN);
		this.addView(pin, new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT,
			FrameLayout.LayoutParams.WRAP_CONTENT,
			Gravity.CENTER));

		// prepare the paint object to draw the external border

		innerBorderPaint = new Paint();
		innerBorderPaint.setStyle(Style.STROKE);
		innerBorderPaint.setColor(0xffffffff);
		// The stroke is centered on the view's edge path, so only its inner half shows;
		// drawBorders uses that half as the inset for the inner line.
		innerBorderPaint.setStrokeWidth(ViewUtils.dpsToPixels(context, 10));

		outerBorderPaint = new Paint();
		outerBorderPaint.setStyle(Style.STROKE);
		outerBorderPaint.setColor(SelreLixAssetsManager.COLOR_MAP_BORDER);
		outerBorderPaint.setStrokeWidth(1);
		
		// add the progress bar indicating that map is loading
		progressBar = new ProgressBar(context);
		int progressBarWidth = ViewUtils.dpsToPixels(context, 50);
		LayoutParams layoutParams = new FrameLayout.LayoutParams(progressBarWidth, progressBarWidth);
		layoutParams.gravity = Gravity.CENTER;
		progressBar.setIndeterminate(true);
		this.addView(progressBar, layoutParams);
		
		// done with the preparation
		this.setBackgroundColor(0xffefefef);
		// This call must come after every child exists, since setState changes the visibility of
		// each one.
		this.setState(State.LOADING);
	}
	
	/**
	 * BitmapFactory.decodeFile returns null for a file it cannot decode, and a thrown exception,
	 * including the one from a null imageFile, is logged; either way the state becomes ERROR and
	 * the spinner is hidden.
	 */
	public void setImage(File imageFile) {
		try {
			Bitmap bmpImage = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
			if (bmpImage == null) {
				// the file could not be decoded
				this.setState(State.ERROR);
				return;
			}
			imageView.setImageBitmap(bmpImage);
			this.setState(State.LOADED);
		} catch (Exception e) {
			SelreLix.log("Unable to load map image.", e);
			this.setState(State.ERROR);
		}
	}
	
	public void setEventListener(IEventListener eventListener) {
		this.eventListener = eventListener;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Zero-sized passes, such as those before the first real layout, are not reported.
		if (eventListener != null && w > 0 && h > 0)
			eventListener.onSizeChanged();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The borders are drawn after the children so they cover the image edges.
		super.dispatchDraw(canvas);
		drawBorders(canvas);
	}
	
	/**
	 * Sets the view's graphical state.
	 * @param state the state to show the user
	 */
	public void setState(State state) {
		this.state = state;
		
		switch (state) {
			case LOADING:
				imageView.setVisibility(View.INVISIBLE);
				pin.setVisibility(View.INVISIBLE);
				launchButton.setVisibility(View.INVISIBLE);
				errorMessageView.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				break;
			case LOADED:
				imageView.setVisibility(View.VISIBLE);
				pin.setVisibility(View.VISIBLE);
				launchButton.setVisibility(View.VISIBLE);
				errorMessageView.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				break;
			case ERROR:
				imageView.setVisibility(View.INVISIBLE);
				pin.setVisibility(View.VISIBLE);
				launchButton.setVisibility(View.INVISIBLE);
				errorMessageView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				break;
		}
		
		this.invalidate();
	}
	
	/**
	 * Draws a white band and a 1 px gray line on the outer edge, then a gray inner line along the
	 * band's inside edge. In LOADED the inner line turns around the launch button: with a 400 px
	 * width, a 70 px button and a 10 px offset, x2 is 389, square is 60 and the notch's vertical
	 * side lands at x 329, just left of the button, which covers 330 to 399.
	 */
	private void drawBorders(Canvas canvas) {
		int x1 = 0, y1 = 0;
		int x2 = this.getWidth() - 1, y2 = this.getHeight() - 1;
		
		// draw the external border (outer white, then gray)
		
		Path path = new Path();
		path.moveTo(x1, y1);
		path.lineTo(x2, y1);
		path.lineTo(x2, y2);
		path.lineTo(x1, y2);
		path.close();

		canvas.drawPath(path, innerBorderPaint);
		canvas.drawPath(path, outerBorderPaint);
		
		// draw the internal border (hole for the launch button)
		int offset = (int)(innerBorderPaint.getStrokeWidth() / 2);
		x1 += offset;
		y1 += offset;
		x2 -= offset;
		y2 -= offset;

		path = new Path();
		path.moveTo(x1, y1);
		path.lineTo(x2, y1);
		if (state == State.LOADED) {
			// only cut a piece for the launch button if it's actually being drawn (i.e., if we're in the LOADED state)
			int square = launchButton.getWidth() - offset;
			path.lineTo(x2, y2 - square);
			path.lineTo(x2 - square, y2 - square);
			path.lineTo(x2 - square, y2);
		} else {
			path.lineTo(x2, y2);
		}
		path.lineTo(x1, y2);
		path.close();

		canvas.drawPath(path, outerBorderPaint);
	}
}
