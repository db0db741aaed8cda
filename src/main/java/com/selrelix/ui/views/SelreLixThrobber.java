/*
 * Animates a walking loader: a striped crosswalk slides down in a loop while two mirrored foot
 * glyphs take turns fading in, moving with the stripes and fading out. The constructor builds the
 * children and their animations but starts only a hiding animation on the crosswalk. Calling
 * startAnimation on this view starts all three child loops, and clearAnimation stops them and
 * hides the feet. onLayout restarts them while this view still has an animation. The foot drift is
 * derived from the same speed as the crosswalk, so a shown foot appears to stand on a stripe.
 */
package com.selrelix.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selrelix.SelreLixAssetsManager;
import com.selrelix.utils.ViewUtils;
import com.selrelix.vendors.android.KeyframedAlphaAnimation;
import com.selrelix.vendors.android.KeyframedScaleAnimation;
import com.selrelix.vendors.android.KeyframedTranslateAnimation;

import java.util.HashMap;

/**
 * A FrameLayout with a rendered throbber animation.
 */
public class SelreLixThrobber extends FrameLayout {
	/**
	 * Makes a foot visible only while its animation runs and restarts that animation when it ends.
	 * clearAnimation detaches the animation, so getAnimation returns null and the loop stops.
	 */
	private class AnimationRepeater implements Animation.AnimationListener {
		private TextView view;

		public AnimationRepeater(TextView view) {
			super();
			this.view = view;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			view.setTextColor(0xff959390);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// if the animation is still attached (i.e., it wasn't removed), hide the view again and restart the animation
			if (view.getAnimation() != null) {
				view.setTextColor(Color.TRANSPARENT);
				view.startAnimation(animation);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

	}

	/**
	 * Draws stripes of crosswalkStripeThicknessInPixels every two thicknesses down its height,
	 * inset by margin on each side, each with a 1 px line on its last row; with 28 px stripes they
	 * start at y 0, 56, 112 and so on.
	 */
	private class Crosswalk extends View {
		private Paint stripePaint;
		private Paint borderPaint;
		private int margin;

		public Crosswalk(Context context) {
			super(context);
			margin = ViewUtils.dpsToPixels(context, 10);
			stripePaint = new Paint();
			stripePaint.setStyle(Style.FILL);
			stripePaint.setColor(0xfff4f5f0);

			borderPaint = new Paint();
			borderPaint.setStyle(Style.STROKE);
			borderPaint.setColor(0xffd6c9ad);
			borderPaint.setStrokeWidth(1);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int width = this.getWidth();
			int height = this.getHeight();

			for (int i = 0; i < height; i += (crosswalkStripeThicknessInPixels * 2)) {
				canvas.drawRect(margin, i, width - margin, i + crosswalkStripeThicknessInPixels, stripePaint);
				canvas.drawLine(margin, i + crosswalkStripeThicknessInPixels - 1, width - margin, i + crosswalkStripeThicknessInPixels - 1, borderPaint);
			}
		}
	}

	private static final int FOOT_SIZE = 22;

	private static final int FOOT_MARGIN = 34;

	private static final int CROSSWALK_STRIPE_THICKNESS = 14;

	private static final int FOOT_ANIMATION_DURATION = 1000;

	private Crosswalk crosswalk;
	private TranslateAnimation crosswalkAnimation;
	private int footMarginInPixels;
	private int crosswalkStripeThicknessInPixels;
	private TextView leftFoot;
	private TextView rightFoot;
	private HashMap<TextView, Animation> animationSets = new HashMap<TextView, Animation>();
	/**
	 * This is five stripe periods, so shifting the crosswalk by this much shows the same pattern
	 * and the jump back on each repeat is not visible.
	 */
	private int crosswalkShiftPerCycle;

	// pixels per millisecond
	private float speed;

	public SelreLixThrobber(Context context) {
		super(context);
		footMarginInPixels = ViewUtils.dpsToPixels(context, FOOT_MARGIN);
		crosswalkStripeThicknessInPixels = ViewUtils.dpsToPixels(context, CROSSWALK_STRIPE_THICKNESS);
		// With 28 px stripes this is 28 * 2 * 5 = 280 px.
		crosswalkShiftPerCycle = crosswalkStripeThicknessInPixels * 2 * 5;
		// The crosswalk covers crosswalkShiftPerCycle in 2000 ms, so 280 px gives 0.14 px per ms.
		speed = crosswalkShiftPerCycle / (float)FOOT_ANIMATION_DURATION / 2;

		crosswalk = new Crosswalk(context);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			ViewUtils.dpsToPixels(context, 500),
			Gravity.TOP);
		this.addView(crosswalk, layoutParams);

		// The crosswalk moves from -crosswalkShiftPerCycle to 0 on the Y axis, linearly and
		// without end, so the stripes slide down at speed.
		crosswalkAnimation = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0,
			Animation.RELATIVE_TO_SELF, 0,
			Animation.ABSOLUTE, -crosswalkShiftPerCycle,
			Animation.ABSOLUTE, 0);
		crosswalkAnimation.setInterpolator(new LinearInterpolator());
		crosswalkAnimation.setRepeatCount(Animation.INFINITE);
		crosswalkAnimation.setDuration(FOOT_ANIMATION_DURATION * 2);

		// A zero-alpha animation held by fillAfter keeps the crosswalk hidden until startAnimation
		// replaces it.
		AlphaAnimation initialAnimation = new AlphaAnimation(0, 0);
		initialAnimation.setDuration(0);
		initialAnimation.setFillAfter(true);
		crosswalk.startAnimation(initialAnimation);

		leftFoot = new TextView(context);
		leftFoot.setTypeface(SelreLixAssetsManager.FONT_SELRELIX);
		leftFoot.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FOOT_SIZE);
		leftFoot.setTextColor(Color.TRANSPARENT);
		leftFoot.setGravity(Gravity.CENTER);
		leftFoot.setText("l");
		// The null placeholders only register the feet as keys, so the loop below can build one
		// set for each foot.
		animationSets.put(leftFoot, null);
		layoutParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT,
			FrameLayout.LayoutParams.WRAP_CONTENT,
			Gravity.LEFT | Gravity.CENTER_VERTICAL);
		layoutParams.leftMargin = footMarginInPixels;
		this.addView(leftFoot, layoutParams);

		rightFoot = new TextView(context);
		rightFoot.setTypeface(SelreLixAssetsManager.FONT_SELRELIX);
		rightFoot.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FOOT_SIZE);
		rightFoot.setTextColor(Color.TRANSPARENT);
		rightFoot.setGravity(Gravity.CENTER);
		rightFoot.setText("l");
		animationSets.put(rightFoot, null);
		layoutParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT,
			FrameLayout.LayoutParams.WRAP_CONTENT,
			Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		layoutParams.rightMargin = footMarginInPixels;
		this.addView(rightFoot, layoutParams);

		for (TextView view : animationSets.keySet()) {
			AnimationSet animationSet = new AnimationSet(true);
			animationSet.setInterpolator(new LinearInterpolator());
			// The right foot's keyframes are shifted by half the cycle so the feet alternate, and
			// its negative x scale mirrors the glyph.
			float delay = view == rightFoot ? 0.5f : 0;
			int multiplier = view == rightFoot ? -1 : 1;

			KeyframedAlphaAnimation alphaAnimation = new KeyframedAlphaAnimation();
			alphaAnimation.addKeyframe(0.0f + delay, 0.0f);
			alphaAnimation.addKeyframe(0.1f + delay, 1.0f);
			alphaAnimation.addKeyframe(0.4f + delay, 1.0f);
			alphaAnimation.addKeyframe(0.5f + delay, 0.0f);
			animationSet.addAnimation(alphaAnimation);

			KeyframedTranslateAnimation translateAnimation = new KeyframedTranslateAnimation();
			translateAnimation.addKeyframe(
				0.0f + delay,
				Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, 0.0f);
			translateAnimation.addKeyframe(
				0.1f + delay,
				Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, -5.0f);
			// Between 0.1 and 0.5 the foot moves down by speed * 400 px, the distance the stripes
			// cover in those 400 ms of the 1000 ms set; at 0.14 px per ms that is 56 px, so the
			// foot keeps pace with the crosswalk.
			translateAnimation.addKeyframe(
				0.5f + delay,
				Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, speed * 1000 * 0.4f - 5.0f);
			animationSet.addAnimation(translateAnimation);

			// The foot shrinks from 1.3 to 1 while fading in and grows back while fading out,
			// scaling about the glyph's center.
			KeyframedScaleAnimation scaleAnimation = new KeyframedScaleAnimation();
			scaleAnimation.addKeyframe(
				0.0f + delay,
				1.3f * multiplier, 1.3f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation.addKeyframe(
				0.1f + delay,
				1f * multiplier, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation.addKeyframe(
				0.4f + delay,
				1f * multiplier, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation.addKeyframe(
				0.5f + delay,
				1.3f * multiplier, 1.3f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
			animationSet.addAnimation(scaleAnimation);

			animationSet.setDuration(FOOT_ANIMATION_DURATION);
			animationSet.setFillAfter(true);

			animationSet.setAnimationListener(new AnimationRepeater(view));
			animationSets.put(view, animationSet);
		}
	}

	@Override
	public void startAnimation(Animation animation) {
		super.startAnimation(animation);
		// The animation passed in applies only to this view; the children always get their own
		// stored animations.
		leftFoot.startAnimation(animationSets.get(leftFoot));
		rightFoot.startAnimation(animationSets.get(rightFoot));
		crosswalk.startAnimation(crosswalkAnimation);
	}

	@Override
	public void clearAnimation() {
		super.clearAnimation();
		leftFoot.clearAnimation();
		rightFoot.clearAnimation();
		crosswalk.clearAnimation();
		// make sure the feet are always transparent:
		leftFoot.setTextColor(Color.TRANSPARENT);
		rightFoot.setTextColor(Color.TRANSPARENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// After the normal pass, the crosswalk is measured taller than this view by two shifts, so
		// it still covers the view while moved up by as much as one shift; a 300 px tall view
		// gives 300 + 560 = 860 px.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		crosswalk.measure(
			widthMeasureSpec,
			MeasureSpec.makeMeasureSpec(this.getMeasuredHeight() + crosswalkShiftPerCycle * 2, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Animation animation = this.getAnimation();
		if (animation != null) {
			// if the animation is still attached (i.e., it wasn't canceled),
			// restart it so it fits the new layout:
			clearAnimation();
			startAnimation(animation);
		}
	}
}
