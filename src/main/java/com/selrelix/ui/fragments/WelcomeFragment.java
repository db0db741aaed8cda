/*
 * Builds a paged welcome tutorial entirely in code. onCreateView stacks a two-tone background, a
 * ViewPager, a header bar and bottom pager controls in one FrameLayout, and sizes them all from
 * the activity context's screen dimension. The pager's adapter creates one HelpScreen per entry of
 * messages. Each screen pairs a message with the bitmap at the same index and lays itself out for
 * portrait or landscape while it is measured. Page changes flow from the pager's listener into
 * PagerControls, which updates the indicator glyphs and hides the arrow at either end; the close
 * and start buttons leave by popping the fragment back stack.
 */
package com.selrelix.ui.fragments;

import static com.selrelix.SelreLixAssetsManager.FONT_ALLER;
import static com.selrelix.SelreLixAssetsManager.FONT_SELRELIX_SYMBOLS;
import static com.selrelix.SelreLixAssetsManager.FONT_SANTANA_BOLD;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrelix.SelreLixActivity;
import com.selrelix.SelreLixAssetsManager;
import com.selrelix.ui.views.SelreLixIconView;
import com.selrelix.utils.ViewUtils;

import java.util.ArrayList;

public class WelcomeFragment extends Fragment implements ISelreLixFragment {
	/**
	 * Header bar height in dp; onCreateView converts it once into headerHeightInPixels.
	 */
	private static final int HEADER_HEIGHT = 40;
	
	/**
	 * Read from the activity context in onCreateView. HelpScreen and PagerControls read it later,
	 * so they only work once the view has been created.
	 */
	private Point screenSize;
	private boolean fadeInOnly;
	private int headerHeightInPixels;
	private FrameLayout contentLayout;
	private ViewPager viewPager;
	private PagerControls pagerControls;
	private int pagerControlsHeightInPixels;
	private SelreLixActivity.ISelreLixActivityContext activityContext;
	private int halfImageWidthInLandscapeMode;
	/**
	 * screenSize.y minus two halfImageWidthInLandscapeMode. It is the width given to the landscape
	 * text column, the landscape start button and the landscape pager controls.
	 */
	private int availableTextWidthInLandscapeMode;
	/**
	 * The page count comes from this array: the adapter count, the indicator glyphs, the arrow
	 * visibility and the last-page start button all use messages.length.
	 */
	private String[] messages = {"SelreLix helps you collect free\nrewards at locations around you.","Pick an offer at\na location near you.","Tap on the offer to see\nlocation details.","Check-in at the location to\nCLAIM your reward!" };
	/**
	 * Indexed in step with messages, so it needs at least as many entries, or HelpScreen throws on
	 * the missing index.
	 */
	private Bitmap[] bitmaps = {SelreLixAssetsManager.BITMAP_HELP_1, SelreLixAssetsManager.BITMAP_HELP_2,SelreLixAssetsManager.BITMAP_HELP_3, SelreLixAssetsManager.BITMAP_HELP_4};

	
	/**
	 * When set, onCreateAnimation builds only the fade and drops the horizontal slide, so it must
	 * be set before the transition runs.
	 */
	public void setFadeInOnly(boolean fadeInOnly) {
		this.fadeInOnly = fadeInOnly;
	}
	
	/**
	 * Must be called before onCreateView; without it the fragment shows only an empty View.
	 */
	@Override
	public void setActivityContext(
			SelreLixActivity.ISelreLixActivityContext activityContext) {
		this.activityContext = activityContext;
	}

	@Override
	public SelreLixActivity.ISelreLixActivityContext getActivityContext() {
		return activityContext;
	}

	/**
	 * On enter, the fragment fades from half to full opacity while it slides in from one own width
	 * to the right; on exit both are reversed. AnimationSet(true) makes the set's interpolator
	 * apply to both children, decelerating for entry and accelerating for exit, over 500 ms.
	 * Fill-after keeps the final frame.
	 */
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		AnimationSet animationSet = new AnimationSet(true);
		AlphaAnimation alphaAnimation;
		TranslateAnimation translateAnimation = null;
		
		if(enter) {
			alphaAnimation = new AlphaAnimation(0.5f, 1);
			if(!fadeInOnly) translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
		} else {
			alphaAnimation = new AlphaAnimation(1, 0.5f);
			if(!fadeInOnly) translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 1, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
		}
		
		animationSet.addAnimation(alphaAnimation);
		if(translateAnimation != null) {
			animationSet.addAnimation(translateAnimation);
		}
		
		animationSet.setInterpolator(enter ? new DecelerateInterpolator(5f) : new AccelerateInterpolator(5f)); //Entry then exit
		animationSet.setFillAfter(true);
		animationSet.setDuration(500);
		return animationSet;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		FragmentActivity activity = getActivity();
		// Without an activity context there is no screen size to lay out against, so a blank view
		// is returned instead of the tutorial.
		if (activityContext == null) { 
			return new View(activity); 
		}
		// The pixel sizes are stored in fields because the inner view classes read them in their
		// constructors and during measure passes.
		headerHeightInPixels = ViewUtils.dpsToPixels(activity, HEADER_HEIGHT);
		halfImageWidthInLandscapeMode = ViewUtils.dpsToPixels(activity, 130); 
		screenSize = activityContext.getScreenDimension();
		// Example: with a screenSize.y of 1280 and 130 dp at 2.0 density (260 px), this leaves
		// 1280 - 520 = 760 px.
		availableTextWidthInLandscapeMode = screenSize.y - halfImageWidthInLandscapeMode*2;
		pagerControlsHeightInPixels = ViewUtils.dpsToPixels(activity, 60);
		
		// Children are added back to front. FrameLayout draws later children on top, so the header
		// and controls overlay the pager, which overlays the background.
		contentLayout = new FrameLayout(activity);
		contentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		contentLayout.setBackgroundColor(Color.WHITE);
		
		Background background = new Background(activity);
		FrameLayout.LayoutParams backgroundParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP);
		contentLayout.addView(background, backgroundParams);
		
		viewPager = new ViewPager(activity);
		viewPager.setId(1000);
		viewPager.setAdapter(new HelpViewPagerAdapter());
		viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
		// Keeps the indicator and arrows in sync with both swipes and arrow taps, since the arrow
		// buttons also go through setCurrentItem.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// pagerControls is assigned further down in this method, before any page selection
				// can reach this callback.
				pagerControls.setSelectedIndex(position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		FrameLayout.LayoutParams viewPagerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP);
		contentLayout.addView(viewPager, viewPagerParams);
        
		Header header = new Header(activity);
		FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeightInPixels, Gravity.TOP);
		contentLayout.addView(header, headerParams);
		
		pagerControls = new PagerControls(activity);
		FrameLayout.LayoutParams pagerControlsParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pagerControlsHeightInPixels, Gravity.BOTTOM);
		contentLayout.addView(pagerControls, pagerControlsParams);
		return contentLayout;
	}

	/**
	 * Paints the area behind the pager in two bands: the upper half in one colour and the lower
	 * half in another.
	 */
	private class Background extends View {
		private Paint topPaint;
		private Paint bottomPaint;
		public Background(Context context) {
			super(context);
			topPaint = new Paint();
			topPaint.setStyle(Paint.Style.FILL);
			topPaint.setColor(0xFFBFB397);			
			bottomPaint = new Paint();
			bottomPaint.setStyle(Paint.Style.FILL);
			bottomPaint.setColor(0xFFF7F7F7);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int width = getWidth();
			int height = getHeight();
			// height / 2 is integer division done before widening, so an odd height of 801 splits
			// at 400.
			float half = height / 2;
			canvas.drawRect(0, 0, width, half, topPaint);
			canvas.drawRect(0, half, width, height, bottomPaint);
		}
	}
	
	/**
	 * The icon and title are vertically centred at 15 dp and 45 dp from the left. The square close
	 * button's side equals headerHeightInPixels, which it reads from the outer field, so the
	 * header must be built after onCreateView has set it.
	 */
	private class Header extends FrameLayout {
		public Header(Context context) {
			super(context);
			setBackgroundColor(SelreLixAssetsManager.COLOR_HELP_HEADER_BACKGROUND);	
			SelreLixIconView selreLixIconView = new SelreLixIconView(context, 19);
			FrameLayout.LayoutParams selreLixIconViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
			selreLixIconViewParams.leftMargin = ViewUtils.dpsToPixels(context, 15);
			addView(selreLixIconView, selreLixIconViewParams);
			TextView welcomeTextView = new TextView(context);
			FrameLayout.LayoutParams welcomeTextViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
			welcomeTextViewParams.leftMargin = ViewUtils.dpsToPixels(context, 45);
			welcomeTextView.setText("WELCOME TO SELRELIX!");
			welcomeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			welcomeTextView.setTextColor(0xFFF7F7F7);
			welcomeTextView.setTypeface(FONT_SANTANA_BOLD);
			addView(welcomeTextView, welcomeTextViewParams);
			
			Button closeButton = new Button(context);
			FrameLayout.LayoutParams closeButtonParams = new LayoutParams(headerHeightInPixels, headerHeightInPixels, Gravity.TOP | Gravity.RIGHT);
			closeButton.setText("x");
			closeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			closeButton.setTextColor(0xFFF7F7F7);
			closeButton.setGravity(Gravity.CENTER);
			closeButton.setTypeface(FONT_SELRELIX_SYMBOLS);
			closeButton.setBackgroundColor(Color.TRANSPARENT);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Pops the back stack to dismiss the tutorial; the start button on the last
					// page does the same.
					getActivity().getSupportFragmentManager().popBackStack();
				}
			});
			addView(closeButton, closeButtonParams);
		}
	}
	
	/**
	 * One tutorial page. The constructor builds both the portrait and the landscape layout params
	 * and the zero-length animations up front, and onMeasure picks one set by comparing the
	 * measured width and height.
	 */
	private class HelpScreen extends FrameLayout {
		private float imageScaleInLandscapeMode = 0.7f;
		private int textSizeInPortraitMode = 18;
		
		private ImageView imageView;
		private int bitmapWidth;
		private int bitmapHeight;
		private FrameLayout.LayoutParams imageViewPortraitLayoutParams;		
		private FrameLayout.LayoutParams imageViewLandscapeLayoutParams;
		private TextView textView;
		private FrameLayout.LayoutParams textViewPortraitLayoutParams;		
		private FrameLayout.LayoutParams textViewLandscapeLayoutParams;		
		private StartButton startButton;		
		private FrameLayout.LayoutParams startButtonPortraitLayoutParams;		
		private FrameLayout.LayoutParams startButtonLandscapeLayoutParams;
		private AnimationSet imageViewLandscapeAnimationSet;		
		private AnimationSet textViewPortraitAnimationSet;		
		private AnimationSet textViewLandscapeAnimationSet;
		private int textSizeInLandscapeMode;

  	public HelpScreen(Context context, int index) {
			super(context);
			// Scale factor relative to 320 px of screen width: a screen 640 px wide gives 2.0,
			// which doubles the bitmap.
			float scaleFactor = (float) screenSize.x / 320;
			
			String message = messages[index];
			Bitmap bitmap = bitmaps[index];
			
			bitmapWidth = (int) (bitmap.getWidth() * scaleFactor);
			bitmapHeight = (int) (bitmap.getHeight() * scaleFactor);
			
			textView = new TextView(context);
			textViewPortraitLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP);
			// Portrait text position. With screenSize.y 1280, scaleFactor 2.0 and an 80 px header:
			// (640 - 170 - 80) / 2 = 195, so topMargin becomes 275.
			int margin = (int)((screenSize.y/2 - (85 * scaleFactor)  - headerHeightInPixels)/2);
			textViewPortraitLayoutParams.topMargin = margin + headerHeightInPixels;
			textViewLandscapeLayoutParams = new FrameLayout.LayoutParams(availableTextWidthInLandscapeMode, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
			// The landscape counterpart uses screenSize.x. With x 640 and an 80 px header: (320 -
			// 80) / 2 = 120, so topMargin becomes 200.
			margin = (int)((screenSize.x/2  - headerHeightInPixels)/2);
			textViewLandscapeLayoutParams.topMargin = margin + headerHeightInPixels ;
			textView.setText(message);
			textView.setGravity(Gravity.CENTER);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeInPortraitMode);
			textView.setTextColor(0xFFFFFFFF);
			textView.setTypeface(FONT_ALLER);
			// Reserves 20 dp in total inside the landscape column, 10 dp per side.
			margin = ViewUtils.dpsToPixels(context, 10) * 2;
			textSizeInLandscapeMode = textSizeInPortraitMode;
			// shrink the text until it fits the landscape text column
			do {
				// measure(0,0) passes UNSPECIFIED specs, so the measured width is the text's
				// natural width. Each pass lowers the landscape size by 1 dp. With a 760 px column
				// and 40 px reserved, text measuring 800 px at 18 dp drops to 17 dp and is
				// measured again, until it is at most 720 px.
				textView.measure(0,0);
				if(textView.getMeasuredWidth() > (availableTextWidthInLandscapeMode - margin)) {
					textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, --textSizeInLandscapeMode);
				} else {
					break;
				}
			}while(true);
			// Puts the text back at the portrait size after the search; only
			// textSizeInLandscapeMode keeps the shrunk value.
			textView.setTextSize(textSizeInPortraitMode);
			addView(textView, textViewPortraitLayoutParams);
			
			imageView = new ImageView(context);
			// Scaled once here to the screen-scaled size; both layout param sets use the same
			// bitmapWidth and bitmapHeight.
			bitmap = Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, true);			
			imageViewPortraitLayoutParams = new FrameLayout.LayoutParams(bitmapWidth, bitmapHeight, Gravity.CENTER);
			imageViewLandscapeLayoutParams = new FrameLayout.LayoutParams(bitmapWidth, bitmapHeight, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			// A right margin of one halfImageWidthInLandscapeMode keeps the image in the
			// right-hand part of the screen, beside the left-aligned text column.
			imageViewLandscapeLayoutParams.rightMargin = halfImageWidthInLandscapeMode;
			imageView.setImageBitmap(bitmap);
			addView(imageView, imageViewPortraitLayoutParams);
			
			// Zero-duration, fill-after sets act as static transforms. The image is drawn at 0.7
			// scale around its centre and shifted right by half its own width, without changing
			// its layout bounds.
			imageViewLandscapeAnimationSet = new AnimationSet(false);
			ScaleAnimation scaleAnimation = new ScaleAnimation(imageScaleInLandscapeMode, imageScaleInLandscapeMode, imageScaleInLandscapeMode, imageScaleInLandscapeMode, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF , 0.5f);
			TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);            
			imageViewLandscapeAnimationSet.addAnimation(scaleAnimation);
			imageViewLandscapeAnimationSet.addAnimation(translateAnimation);
			imageViewLandscapeAnimationSet.setDuration(0);
			imageViewLandscapeAnimationSet.setFillAfter(true);
		    
			textViewPortraitAnimationSet = new AnimationSet(false);
			// Moves the text up by half its own height, so its vertical middle lands on the
			// portrait topMargin.
			TranslateAnimation textViewPortraitTranslateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -0.5f , TranslateAnimation.RELATIVE_TO_SELF, -0.5f);
			textViewPortraitAnimationSet.addAnimation(textViewPortraitTranslateAnimation);
			textViewPortraitAnimationSet.setDuration(0);
			textViewPortraitAnimationSet.setFillAfter(true);
	        
			textViewLandscapeAnimationSet = new AnimationSet(false);
			// In landscape, the text is lifted by 0.6 of its own height instead.
			TranslateAnimation textViewLandscapeTranslateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -0.6f , TranslateAnimation.RELATIVE_TO_SELF, -0.6f);
			textViewLandscapeAnimationSet.addAnimation(textViewLandscapeTranslateAnimation);
			textViewLandscapeAnimationSet.setDuration(0);
			textViewLandscapeAnimationSet.setFillAfter(true);
			
			// Only the last page gets the start button.
			if(index == messages.length - 1) {
				startButton = new StartButton(context);
				startButton.setText(message);
				startButton.setGravity(Gravity.CENTER);
				startButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
				startButton.setBackgroundColor(Color.TRANSPARENT);
				startButton.setTextColor(SelreLixAssetsManager.COLOR_SHOW_OFFERS);
				startButton.setTypeface(FONT_SANTANA_BOLD);
				startButton.setPadding(0, 0, 0, ViewUtils.dpsToPixels(context, 1));
				// Replaces the message text set above; the button shows this label.
				startButton.setText("SHOW OFFERS!");
				startButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getActivity().getSupportFragmentManager().popBackStack();
					}
				});
				
				startButtonPortraitLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.dpsToPixels(context, 38), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
				startButtonPortraitLayoutParams.leftMargin = ViewUtils.dpsToPixels(context, 20);
				startButtonPortraitLayoutParams.rightMargin = startButtonPortraitLayoutParams.leftMargin;
				// A bottom margin equal to the pager controls' height keeps the button just above
				// them.
				startButtonPortraitLayoutParams.bottomMargin = pagerControlsHeightInPixels;
				
				// The landscape width is the text column minus the 20 dp margin, which keeps the
				// button inside the column.
				startButtonLandscapeLayoutParams = new FrameLayout.LayoutParams(availableTextWidthInLandscapeMode - startButtonPortraitLayoutParams.rightMargin, ViewUtils.dpsToPixels(context, 38), Gravity.BOTTOM | Gravity.LEFT);
				startButtonLandscapeLayoutParams.leftMargin = ViewUtils.dpsToPixels(context, 20);
				startButtonLandscapeLayoutParams.bottomMargin = pagerControlsHeightInPixels;

				addView(startButton, startButtonPortraitLayoutParams);
			}
		}
		
		/**
		 * Runs on every measure pass, so orientation changes are caught here; a width greater than
		 * the height selects the landscape params, text size and animations. Animations are
		 * cleared before the new layout params are set and restarted after. The portrait branch
		 * restarts only the text animation, which leaves the image unscaled in its centred
		 * position.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			if(width > height) {
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeInLandscapeMode);
				textView.clearAnimation();
				imageView.clearAnimation();
				textView.setLayoutParams(textViewLandscapeLayoutParams);
				imageView.setLayoutParams(imageViewLandscapeLayoutParams);
				textView.startAnimation(textViewLandscapeAnimationSet);
				imageView.startAnimation(imageViewLandscapeAnimationSet);
				if(startButton != null) {
					startButton.setLayoutParams(startButtonLandscapeLayoutParams);
				}
			} else {				
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeInPortraitMode);
				textView.clearAnimation();
				imageView.clearAnimation();
				textView.setLayoutParams(textViewPortraitLayoutParams);
				imageView.setLayoutParams(imageViewPortraitLayoutParams);
				textView.startAnimation(textViewPortraitAnimationSet);
				if(startButton != null) {
					startButton.setLayoutParams(startButtonPortraitLayoutParams);
				}
			}
			// Measures the children with whichever layout params were just assigned.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	/**
	 * A Button that draws a one-pixel rectangle border around its bounds.
	 */
	private class StartButton extends Button{
		private Paint borderPaint;
		public StartButton(Context context) {
			super(context);
		}
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Created on the first draw, after super.onDraw, so the border takes the colour the
			// text paint holds then. The paint is cached, so a later text colour change does not
			// reach the border.
			if(borderPaint == null) {
				borderPaint = new Paint();
				borderPaint.setStyle(Paint.Style.STROKE);
				borderPaint.setColor(getPaint().getColor());
			}
			int width = getWidth();
			int height = getHeight();
			// width-1 and height-1 keep the right and bottom edges of the stroke inside the view.
			canvas.drawRect(0, 0, width-1, height-1, borderPaint);
		}
	}
	
	/**
	 * The bottom strip: the page indicator is centred, and a LinearLayout laid over it holds the
	 * previous and next arrows in two equal-weight halves.
	 */
	private class PagerControls extends FrameLayout {
		private PageIndicator pageIndicator;
		private LinearLayout buttonsLayout;
		private TextView previousPageButton;
		private TextView nextPageButton;
		
		public PagerControls(Context context) {
			super(context);			
			// 70 dp of padding on the inner side of each arrow keeps the arrows apart from the
			// centred indicator.
			int buttonPadding = ViewUtils.dpsToPixels(context,70);
			pageIndicator = new PageIndicator(context);
			FrameLayout.LayoutParams pageIndicatorParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			addView(pageIndicator, pageIndicatorParams);
			buttonsLayout = new LinearLayout(context);
			FrameLayout.LayoutParams buttonsLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
			buttonsLayout.setWeightSum(1);
			addView(buttonsLayout, buttonsLayoutParams);
			
			previousPageButton = new TextView(context);
			previousPageButton.setText("b");
			previousPageButton.setGravity(Gravity.RIGHT | Gravity.CENTER);
			previousPageButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			previousPageButton.setPadding(0, 0, buttonPadding, 0);
			previousPageButton.setTextColor(0xFFACACAC);
			previousPageButton.setTypeface(FONT_SELRELIX_SYMBOLS);
			previousPageButton.setClickable(true);
			// Starts hidden because the pager opens on page 0; setSelectedIndex manages it from
			// then on.
			previousPageButton.setVisibility(View.INVISIBLE);
			previousPageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Moves one page back with smooth scrolling; the page listener then updates
					// the indicator and arrows.
					viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
				}
			});
			LinearLayout.LayoutParams previousButtonLayoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 0.5f);
			buttonsLayout.addView(previousPageButton, previousButtonLayoutParams);
			
			nextPageButton = new TextView(context);
			nextPageButton.setText("f");
			nextPageButton.setGravity(Gravity.LEFT | Gravity.CENTER);
			nextPageButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			nextPageButton.setPadding(buttonPadding, 0, 0, 0);
			nextPageButton.setTextColor(0xFFACACAC);
			nextPageButton.setTypeface(FONT_SELRELIX_SYMBOLS);
			nextPageButton.setClickable(true);
			nextPageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);			
				}
			});
			LinearLayout.LayoutParams nextButtonLayoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 0.5f);
			buttonsLayout.addView(nextPageButton, nextButtonLayoutParams);
		}
		
		/**
		 * With four messages, index 0 hides the previous arrow, index 3 hides the next one, and
		 * indices 1 and 2 show both.
		 */
		public void setSelectedIndex(int selectedIndex) {
			pageIndicator.selectPage(selectedIndex);
			previousPageButton.setVisibility(selectedIndex == 0 ? View.INVISIBLE : View.VISIBLE);
			nextPageButton.setVisibility(selectedIndex == messages.length - 1 ? View.INVISIBLE : View.VISIBLE);
		}
		
		/**
		 * Forces an exact width based on the activity context's orientation: the full screenSize.x
		 * in portrait, and availableTextWidthInLandscapeMode in landscape, so the controls span
		 * only the left-aligned text column.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			if (activityContext.isPortrait()) {
				int width = MeasureSpec.makeMeasureSpec(screenSize.x, MeasureSpec.EXACTLY);
				super.onMeasure(width, heightMeasureSpec);
			} else {
				int width = MeasureSpec.makeMeasureSpec(availableTextWidthInLandscapeMode, MeasureSpec.EXACTLY);
				super.onMeasure(width, heightMeasureSpec);
			}
		}
	}
	
	/**
	 * A row of one symbol-font glyph per message. The selected page shows "o" and every other page
	 * "p", and page 0 starts selected.
	 */
	private class PageIndicator extends LinearLayout {
		private ArrayList<TextView> dots;		
		public PageIndicator(Context context) {
			super(context);
			dots = new ArrayList<TextView>();
			
			int dotPadding = ViewUtils.dpsToPixels(context,3);
			
			for(int i=0; i<messages.length; i++) {
				TextView dot = new TextView(context);
				dot.setText(i == 0 ? "o" : "p");
				dot.setGravity(Gravity.CENTER);
				dot.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
				dot.setPadding(dotPadding, dotPadding, dotPadding, dotPadding);
				dot.setTextColor(0xFFACACAC);
				dot.setTypeface(FONT_SELRELIX_SYMBOLS);
				addView(dot);
				dots.add(dot);
			}
		}
		
		/**
		 * Rewrites every glyph, which clears any earlier selection; an index outside the range
		 * leaves all glyphs unselected.
		 */
		public void selectPage(int index) {
			for(int i=0; i<dots.size(); i++) {
				TextView dot = dots.get(i);
				dot.setText(i == index ? "o" : "p");
			}
		}
	}
	
    /**
     * Creates pages on demand. The page view itself is the key object, which is why
     * isViewFromObject compares by identity.
     */
    public class HelpViewPagerAdapter extends PagerAdapter {
		@Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ViewPager viewPager = (ViewPager) container;
            // A fresh HelpScreen is built each time, which rescales its bitmap and reruns the
            // text-fitting loop.
            HelpScreen helpScreen = new HelpScreen(viewPager.getContext(), position);
            viewPager.addView(helpScreen);
            return helpScreen;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            ViewPager viewPager = (ViewPager) container;
            // Removes the view that instantiateItem returned for this position.
            viewPager.removeView((View) view);
        }

        @Override
        public int getCount() {
            return messages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }
}
