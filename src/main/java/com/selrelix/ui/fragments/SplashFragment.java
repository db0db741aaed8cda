/*
 * Builds a splash screen in code: an icon above a two-word text, both centred around the middle of
 * the screen and hidden under views painted in the background colour, then reveals them one after
 * the other. Each resume posts animate, which uncovers the text and scales it in over 500 ms. When
 * that ends, animateIcon drops the icon from above, bounces and wiggles it over 350 ms, and then
 * reports completion to the activity context. The activity context must be set before onCreateView
 * runs; otherwise only an empty view is returned and no animation starts.
 */
package com.selrelix.ui.fragments;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrelix.SelreLixActivity;
import com.selrelix.SelreLixAssetsManager;
import com.selrelix.ui.views.SelreLixIconView;
import com.selrelix.vendors.android.KeyframedAlphaAnimation;
import com.selrelix.vendors.android.KeyframedRotateAnimation;
import com.selrelix.vendors.android.KeyframedScaleAnimation;
import com.selrelix.vendors.android.KeyframedTranslateAnimation;

public class SplashFragment extends Fragment implements ISelreLixFragment {

	/**
	 * Read by onCreateView for display metrics, and by animateIcon for the screen size and the
	 * completion call.
	 */
	private SelreLixActivity.ISelreLixActivityContext activityContext;

	private RelativeLayout contentLayout;

	private LinearLayout textLinearLayout;
	private TextView feet;
	private TextView here;

	private SelreLixIconView iconFrameLayout;
	/**
	 * A zero-size view centred in the parent: the icon is placed above it and the text below it,
	 * so the gap between them sits on the screen's centre line.
	 */
	private View centerAnchor;
	/**
	 * Full-size views in the background colour; each hides whatever is drawn beneath it until its
	 * fade runs.
	 */
	private View textBlocker;
	private View iconBlocker;

	@Override
	public void setActivityContext(
			SelreLixActivity.ISelreLixActivityContext activityContext) {
		this.activityContext = activityContext;
	}

	@Override
	public SelreLixActivity.ISelreLixActivityContext getActivityContext() {
		return activityContext;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final FragmentActivity context = getActivity();

		// With no context, nothing is built and every view field stays null.
		if (activityContext == null) {
			return new View(context);
		}

		// Ids count up from 1000 so the RelativeLayout rules can point at centerAnchor by id.
		int generatedViewId = 1000;
		final DisplayMetrics dm = activityContext.getDisplayMetrics();
		// The shorter screen side in dp, so sizes hold in either orientation. For example,
		// 1080x1920 px at density 3.0 gives 360 dp.
		final double shorterSide = (Math.min(dm.widthPixels, dm.heightPixels) / dm.density);

		// Initialize centerAnchor
		{
			centerAnchor = new View(context);
			centerAnchor.setId(generatedViewId++);
		}

		// Initialize iconFrameLayout
		{
			// A quarter of the shorter side: 360 dp gives 90, and the icon view is given 88.
			final int iconSize = (int) (shorterSide * 0.25);
			iconFrameLayout = new SelreLixIconView(context, iconSize - 2);
			iconFrameLayout.setId(generatedViewId++);
		}

		// Initialize textLinearLayout
		{
			textLinearLayout = new LinearLayout(context);
			// 14% of the shorter side in dip, used for both words: 360 dp gives (int) 50.4 = 50.
			final int fontSize = (int) (shorterSide * 0.14);

			// Initialize feet
			{
				feet = new TextView(context);
				feet.setText("Feet");
				feet.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
				feet.setTextColor(SelreLixAssetsManager.COLOR_LOGO_FEET);
				feet.setTypeface(SelreLixAssetsManager.FONT_SANTANA_BOLD);
				feet.setId(generatedViewId++);
			}

			// Initialize here
			{
				here = new TextView(context);
				here.setText("Here");
				here.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
				here.setTextColor(SelreLixAssetsManager.COLOR_LOGO_HERE);
				here.setTypeface(SelreLixAssetsManager.FONT_SANTANA_BOLD);
				here.setId(generatedViewId++);
			}

			textLinearLayout.addView(feet);
			textLinearLayout.addView(here);
		}

		// Initialize blockers
		{
			textBlocker = new View(context);
			textBlocker
					.setLayoutParams(new ViewGroup.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT));
			textBlocker.setBackgroundColor(SelreLixAssetsManager.COLOR_BANNER_BACKGROUND);
			iconBlocker = new View(context);
			iconBlocker
					.setLayoutParams(new ViewGroup.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT));
			iconBlocker.setBackgroundColor(SelreLixAssetsManager.COLOR_BANNER_BACKGROUND);
		}

		// Initialize contentLayout
		{
			contentLayout = new RelativeLayout(context);
			// Initialize centerAnchor layout params
			{
				final RelativeLayout.LayoutParams centerAnchorLayoutParams = new RelativeLayout.LayoutParams(
						0, 0);
				centerAnchorLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				centerAnchor.setLayoutParams(centerAnchorLayoutParams);
			}

			// Initialize iconFrameLayout layout params
			{
				final RelativeLayout.LayoutParams iconFrameLayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				iconFrameLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				iconFrameLayoutParams.addRule(RelativeLayout.ABOVE,
						centerAnchor.getId());
				iconFrameLayout.setLayoutParams(iconFrameLayoutParams);
			}

			// Initialize textLinearLayout layout params
			{
				final RelativeLayout.LayoutParams textLinearLayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				textLinearLayoutParams
						.addRule(RelativeLayout.CENTER_HORIZONTAL);
				textLinearLayoutParams.addRule(RelativeLayout.BELOW,
						centerAnchor.getId());
				// A 2 dp top margin in pixels, for example 6 px at density 3.0.
				textLinearLayoutParams.setMargins(0, (int) (2 * dm.density), 0,
						0);
				textLinearLayout.setLayoutParams(textLinearLayoutParams);
			}

			contentLayout.setLayoutParams(new ViewGroup.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
			contentLayout.setBackgroundColor(SelreLixAssetsManager.COLOR_BANNER_BACKGROUND);
			// Later children draw on top. iconBlocker covers the icon, the text sits above
			// iconBlocker, and textBlocker covers everything, so the screen starts as plain
			// colour. Reordering these would show a view before its reveal.
			contentLayout.addView(centerAnchor);
			contentLayout.addView(iconFrameLayout);
			contentLayout.addView(iconBlocker);
			contentLayout.addView(textLinearLayout);
			contentLayout.addView(textBlocker);
		}

		return contentLayout;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The 100 ms delay posts the sequence after the layout is on screen. It runs again on
		// every resume, unless onCreateView returned the placeholder.
		if (contentLayout == null) {
			return;
		}
		contentLayout.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				animate();
			}
		}, 100);
	}

	private void animate() {
		// Fill-after keeps textBlocker transparent after its 50 ms fade, leaving the text visible.
		final AlphaAnimation fadeBlockers = new AlphaAnimation(1.0f, 0.0f);
		fadeBlockers.setDuration(50);
		fadeBlockers.setFillAfter(true);
		textBlocker.startAnimation(fadeBlockers);
		// Drops any fade kept from an earlier run, so iconBlocker hides the icon again until
		// animateIcon fades it.
		iconBlocker.clearAnimation();
		animateText();
	}

	private void animateText() {
		// With false, each child keeps its own interpolator; the 500 ms duration set below reaches
		// both.
		final AnimationSet textAnimationSet = new AnimationSet(false);

		//Fade In
		final AlphaAnimation textFadeInAnimation = new AlphaAnimation(0.0f,
				1.0f);
		textFadeInAnimation.setInterpolator(new AccelerateInterpolator());

		//Ease Out
		final ScaleAnimation textEaseOutAnimation = new ScaleAnimation(1.3f,
				1.0f, 1.3f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.0f);
		// Scales from 130% to full size about the top-centre point; the curve first pulls back,
		// then overshoots before settling.
		textEaseOutAnimation.setInterpolator(new AnticipateOvershootInterpolator());

		// Add above mentioned animations to the animation set.
		textAnimationSet.addAnimation(textFadeInAnimation);
		textAnimationSet.addAnimation(textEaseOutAnimation);

		//Animation Listener to start animation for the icon after this one.
		final Animation.AnimationListener animationListener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The icon stage starts only when the text set ends.
				animateIcon();
			}
		};

		textAnimationSet.setAnimationListener(animationListener);

		textAnimationSet.setDuration(500);
		textLinearLayout.startAnimation(textAnimationSet);
	}

	private void animateIcon() {
		final Point screenDimension = activityContext.getScreenDimension();

		// A start offset in absolute pixels, half the screen height above the final spot: a height
		// of 1920 gives -960.
		final int iconInitialYPos = -screenDimension.y / 2;

		final AnimationSet rootAnimSet = new AnimationSet(true);

		final KeyframedAlphaAnimation alphaAnimation = new KeyframedAlphaAnimation();
		// Keyframe positions are fractions of the 350 ms run. At 0.4 (140 ms) the icon has faded
		// in and landed, and the last 210 ms hold the bounce and the wiggle.
		alphaAnimation.addKeyframe(0.0f, 0.0f);
		alphaAnimation.addKeyframe(0.4f, 1.0f);

		final KeyframedTranslateAnimation translateAnimation = new KeyframedTranslateAnimation();
		translateAnimation.addKeyframe(0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.ABSOLUTE, iconInitialYPos);
		translateAnimation.addKeyframe(0.4f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		translateAnimation.addKeyframe(1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		translateAnimation.setInterpolator(new AccelerateInterpolator());

		final KeyframedScaleAnimation scaleAnimation = new KeyframedScaleAnimation();
		//Bounce
		scaleAnimation.addKeyframe(0.4f, 1.0f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				1.0f);
		// Squash and stretch about the bottom centre: 110% wide by 90% tall at 0.6, then 90% by
		// 110% at 0.8, then back to 100%.
		scaleAnimation.addKeyframe(0.6f, 1.1f, 0.9f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				1.0f);
		scaleAnimation.addKeyframe(0.8f, 0.9f, 1.1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				1.0f);
		scaleAnimation.addKeyframe(1.0f, 1.0f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				1.0f);

		final KeyframedRotateAnimation rotateAnimation = new KeyframedRotateAnimation();
		//Wiggle
		rotateAnimation.addKeyframe(0.4f, 0.0f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
		// Rotation about the same bottom-centre pivot: -25 degrees at 0.6, 15 at 0.8, and 0 at the
		// end.
		rotateAnimation.addKeyframe(0.6f, -25.0f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
		rotateAnimation.addKeyframe(0.8f, 15.0f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
		rotateAnimation.addKeyframe(1.0f, 0.0f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 1.0f);

		//Animation listener which will be passed into the root animation set.
		final Animation.AnimationListener animationListener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Skipped if no context is set at the moment the animation ends.
				if (activityContext != null) {
					activityContext.onSplashFragmentAnimationComplete();
				}
			}
		};

		rootAnimSet.addAnimation(alphaAnimation);
		rootAnimSet.addAnimation(translateAnimation);
		rootAnimSet.addAnimation(scaleAnimation);
		rootAnimSet.addAnimation(rotateAnimation);
		// Holds the icon at its last frame after the run instead of snapping back.
		rootAnimSet.setFillAfter(true);
		rootAnimSet.setAnimationListener(animationListener);
		
		rootAnimSet.setDuration(350);
		iconFrameLayout.startAnimation(rootAnimSet);
		// iconBlocker fades as the icon run begins, while the icon is still transparent and above
		// its spot, so only the falling icon is seen.
		final AlphaAnimation fadeBlocker = new AlphaAnimation(1.0f, 0.0f);
		fadeBlocker.setDuration(50);
		fadeBlocker.setFillAfter(true);
		iconBlocker.startAnimation(fadeBlocker);
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// Enter uses the platform fade-in and exit the fade-out, whatever transit and nextAnim
		// are.
		if (enter) {
			return AnimationUtils.loadAnimation(getActivity(),
					android.R.anim.fade_in);
		} else {
			return AnimationUtils.loadAnimation(getActivity(),
					android.R.anim.fade_out);
		}
	}

}
