/*
 * Builds the offers screen entirely in code: a header bar, a tiled divider with a drop shadow, and
 * a pull-to-refresh list of nearby locations with their rewards. onCreateView converts the dp
 * sizes to pixels, scales the shared bitmaps and builds every view once. The inner view classes
 * read those pixel fields and the activity context, so they work only after onCreateView has run
 * with a non-null context. Callers drive the screen through beginLoading and setLocations.
 * setLocations wraps each FhLocation in a LocationModel, picks a State and hands the models to the
 * adapter. setState keeps the not-in-range banner (the list header), the empty view (the list
 * footer) and the adapter contents in step.
 */
package com.selrelix.ui.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.selrelix.SelreLixActivity;
import com.selrelix.SelreLixAssetsManager;
import com.selrelix.models.FhLocation;
import com.selrelix.ui.views.PullToRefreshListView;
import com.selrelix.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements ISelreLixFragment so the activity can inject its context. Every callback to the
 * activity, including back, help, refresh, info and claim, goes through that context.
 */
public class OffersFragment extends Fragment implements ISelreLixFragment {

	/**
	 * Screen states. The message doubles as toString(), so views can call
	 * setText(state.toString()). It is null for OK and UNINITIALIZED, and views never show text
	 * for those two states. The icon is set only for the two empty-list states.
	 */
	public enum State {
		OK(null, null),
		UNINITIALIZED(null, null),
		NOT_IN_RANGE("Go to one of the following locations to claim your reward.", null),
		/**
		 * The icon is a one-letter glyph drawn in FONT_SELRELIX_SYMBOLS by EmptyView, not readable
		 * text.
		 */
		NO_OFFERS("There are currently no offers within 20 miles of you. Please check back later; new offers added daily.", "s"),
		NO_CONNECTION("We are unable to find offers at this time. Please check your network connection or turn on your phone's location services.", "w");

		private String message;
		private String icon;

		/**
		 * Enum constructor that stores the banner or empty-list message and the optional glyph
		 * icon.
		 */
		private State(String message, String icon) {
			this.message = message;
			this.icon = icon;
		}

		/**
		 * Returns the glyph shown by EmptyView. It is non-null only for NO_OFFERS and
		 * NO_CONNECTION, the only states in which EmptyView reads it.
		 */
		public String getIcon() {
			return icon;
		}
		
		/**
		 * Returns the user-facing message rather than the constant name, so string concatenation
		 * or logging of a State yields the message text, or null for OK and UNINITIALIZED.
		 */
		@Override
		public String toString() {
			return message;
		}

	}
	
	/**
	 * Sizes in dp. They are turned into pixels in onCreateView and stored in the InPixels fields
	 * below.
	 */
	private static final int HEADER_HEIGHT = 48;
	private static final int HEADER_DIVIDER_HEIGHT = 7;
	private static final int OFFER_ITEM_DEFAULT_HEIGHT = 110;
	private static final int OFFER_ITEM_TOP_MARGIN = 5;
	private static final int OFFER_ITEM_SIDE_MARGIN = 5;
	
	/**
	 * Injected by the activity. When it is null, onCreateView returns a bare View and no other
	 * view field is ever set.
	 */
	private SelreLixActivity.ISelreLixActivityContext activityContext;
	private PullToRefreshListView listView;
	private RelativeLayout contentLayout;
	private ListViewAdapter listViewAdapter;
	private Bitmap offerItemBackgroundBitmap;
	private Bitmap headerDividerBackgroundBitmap;
	private NotInRangeHeaderView notInRangeHeaderView;
	private EmptyView emptyView;
	
	/**
	 * Pixel sizes computed in onCreateView. Header, OfferItemView and OfferItemInfoView read them
	 * in their constructors and drawing code, so they must be filled before any of those views is
	 * created.
	 */
	private int headerHeightInPixels;
	private int headerDividerHeightInPixels;
	private int offerItemDefaultHeightInPixels;
	private int offerItemTopMarginInPixels;
	private int offerItemSideMarginInPixels;
	
	/**
	 * Next id to hand out to a child of contentLayout. The header gets 1000 and the divider 1001,
	 * and RelativeLayout BELOW rules refer to them.
	 */
	private int viewId = 1000;
	
	/**
	 * Called by the activity to attach or detach this fragment's context. Set it before
	 * onCreateView; otherwise only the empty placeholder view is built.
	 */
	@Override
	public void setActivityContext(SelreLixActivity.ISelreLixActivityContext activityContext) {
		this.activityContext = activityContext;
	}

	@Override
	public SelreLixActivity.ISelreLixActivityContext getActivityContext() {
		return activityContext;
	}

	/**
	 * Fragment lifecycle hook that forwards each resume to the activity context.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Lets the activity context react each time this fragment comes back to the foreground. A
		// fragment left without one has only the empty view of onCreateView.
		if (activityContext != null)
			activityContext.onOffersFragmentResumed();
	}

	/**
	 * Builds the whole view tree once per view creation. The order matters: the pixel sizes and
	 * scaled bitmaps must exist before Header and the list rows are constructed, because their
	 * constructors read them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View result;
		FragmentActivity activity = getActivity();
		
		// activityContext may be null if the OffersFragment
		// is removed from the observers list but is still attached to the
		// activity.
		// In that case, just return an empty view to avoid an exception.
		if (activityContext == null)
			result = new View(getActivity());

		else 
		{
			// Initialize all member variables
			headerHeightInPixels = ViewUtils.dpsToPixels(activity, HEADER_HEIGHT);
			// All five sizes go through the same dp conversion, so margins and heights scale with
			// screen density.
			headerDividerHeightInPixels = ViewUtils.dpsToPixels(activity, HEADER_DIVIDER_HEIGHT);
			offerItemDefaultHeightInPixels = ViewUtils.dpsToPixels(activity, OFFER_ITEM_DEFAULT_HEIGHT);
			offerItemTopMarginInPixels = ViewUtils.dpsToPixels(activity, OFFER_ITEM_TOP_MARGIN);
			offerItemSideMarginInPixels = ViewUtils.dpsToPixels(activity, OFFER_ITEM_SIDE_MARGIN);
			
			
			// Resize bitmaps to be dip-aware
			headerDividerBackgroundBitmap = SelreLixAssetsManager.BITMAP_HEADER_DIVIDER;
			// The asset's pixel width and height are treated as dp values and converted, so the
			// divider tile grows with density. The field now holds the scaled copy, and the
			// SelreLixAssetsManager field itself is not reassigned.
			headerDividerBackgroundBitmap = Bitmap.createScaledBitmap(headerDividerBackgroundBitmap, ViewUtils.dpsToPixels(activity, headerDividerBackgroundBitmap.getWidth()), ViewUtils.dpsToPixels(activity, headerDividerBackgroundBitmap.getHeight()), true);

			offerItemBackgroundBitmap = SelreLixAssetsManager.BITMAP_OFFER_ITEM_BACKGROUND;
			// Same scaling for the row background tile. OfferItemInfoView later wraps this bitmap
			// in a repeating BitmapDrawable.
			offerItemBackgroundBitmap = Bitmap.createScaledBitmap(offerItemBackgroundBitmap, ViewUtils.dpsToPixels(activity, offerItemBackgroundBitmap.getWidth()), ViewUtils.dpsToPixels(activity, offerItemBackgroundBitmap.getHeight()), true);
			
			
			// Create the content layout
			contentLayout = new RelativeLayout(activity);
			// Full-screen RelativeLayout that holds the header, divider, shadow and list. It is
			// the view this method returns.
			contentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			contentLayout.setBackgroundColor(SelreLixAssetsManager.COLOR_OFFERS_BACKGROUND);
			
			
			// Add header
			Header header = new Header(activity);
			// The header height is fixed at 48 dp. The back and help buttons are square with the
			// same side length.
			RelativeLayout.LayoutParams headerLayoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					headerHeightInPixels);
			headerLayoutParams.addRule(RelativeLayout.ALIGN_TOP);
			headerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			// Gives the header an id so the divider can be placed BELOW it.
			header.setId(viewId++);
			contentLayout.addView(header, headerLayoutParams);

			
			// Add header divider
			View headerDividerView = new View(activity);
			BitmapDrawable headerDividerBackgroundBitmapDrawable = new BitmapDrawable(activityContext.getResources(), headerDividerBackgroundBitmap);
			// Repeats the tile only horizontally. The view's height is fixed at 7 dp, so the
			// scaled tile stretches across the full width.
			headerDividerBackgroundBitmapDrawable.setTileModeX(Shader.TileMode.REPEAT);
			headerDividerView.setBackgroundDrawable(headerDividerBackgroundBitmapDrawable);
			// Both the shadow and the list are placed BELOW this id.
			headerDividerView.setId(viewId++);
			RelativeLayout.LayoutParams headerDividerViewLayoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					headerDividerHeightInPixels);
			headerDividerViewLayoutParams.addRule(RelativeLayout.BELOW, header.getId());
			contentLayout.addView(headerDividerView, headerDividerViewLayoutParams);
			

			// Add drop shadow
			View dropShadowView = new View(activity);
			// A 4 dp gradient strip that fades from a faint black to transparent.
			int dropShadowHeight = ViewUtils.dpsToPixels(activity, 4);
			RelativeLayout.LayoutParams dropShadowViewLayoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					dropShadowHeight);
			// The shadow takes the same BELOW rule as the list, so it overlaps the top 4 dp of the
			// list rather than pushing it down.
			dropShadowViewLayoutParams.addRule(RelativeLayout.BELOW, headerDividerView.getId());
			GradientDrawable dropShadowViewBackground = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, 
					new int[] { 0x20000000, 0x00000000 });
			dropShadowView.setBackgroundDrawable(dropShadowViewBackground);
			contentLayout.addView(dropShadowView, dropShadowViewLayoutParams);
			

			// Create "not in range" header prompt view
			notInRangeHeaderView = new NotInRangeHeaderView(activity);
			// The banner gets the screen background colour, so the margins around its coloured
			// strip blend into the page.
			notInRangeHeaderView.setBackgroundColor(SelreLixAssetsManager.COLOR_OFFERS_BACKGROUND);

			// Create EmptyView
			emptyView = new EmptyView(activity);
			
			
			// Create and set up ListView
			listView = new PullToRefreshListView(activity);
			listViewAdapter = new ListViewAdapter(activity);
			// The header and footer are added before setAdapter because older ListView versions
			// reject addHeaderView after an adapter is set. The banner and the empty view live
			// inside the list, so they scroll with it and take part in pull-to-refresh.
			listView.addHeaderView(notInRangeHeaderView);
			listView.addFooterView(emptyView);
			listView.setAdapter(listViewAdapter);
			// With no dividers and a transparent selector, rows show only their own backgrounds
			// and shadows, with no press highlight.
			listView.setDividerHeight(0);
			listView.setOverScrollMode(RelativeLayout.OVER_SCROLL_NEVER);
			listView.setSelector(new ColorDrawable(Color.TRANSPARENT)); 
			listView.setVerticalScrollBarEnabled(false);
			// A pull-to-refresh gesture asks the activity to fetch locations again. A tap on the
			// not-in-range banner does the same.
			listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					activityContext.getLocations();
				}				
				
			});
			
			RelativeLayout.LayoutParams listViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			listViewLayoutParams.addRule(RelativeLayout.BELOW, headerDividerView.getId());
			// The list is added after the header and shadow, so by default it would draw over
			// them.
			contentLayout.addView(listView, listViewLayoutParams);
			
			// Put header and shadow on top
			contentLayout.bringChildToFront(header);
			contentLayout.bringChildToFront(dropShadowView);
			
			// Set default state
			setState(State.UNINITIALIZED);

			
			// make the content view the result view
			result = contentLayout; 
		}
		return result;
	}
	
	/**
	 * Starts the list's loading indicator. It dereferences listView, so it is valid only after
	 * onCreateView has built the list. setLocations ends the loading on every path.
	 */
	public void beginLoading() {
		listView.beginLoading();
	}
	
	/**
	 * Maps the result of a location fetch onto the screen. A null list means NO_CONNECTION and an
	 * empty list means NO_OFFERS; both clear the adapter. Otherwise the state is OK, or
	 * NOT_IN_RANGE when no location is claimable. For example, three locations at 50, 400 and 2000
	 * metres give one claimable row and state OK. At 400, 900 and 2000 metres none is claimable,
	 * so the banner appears above the three info cards.
	 */
	public void setLocations(List<FhLocation> fhLocations) {
		
		// Number of claimable locations; if none, the "not in range" prompt is shown
		int inRangeCount = 0;

		// If the locations list is null, set the appropriate state
		if (fhLocations == null) {
			setState(State.NO_CONNECTION);
		}
		
		// Else if the locations list is empty, set the no offers state
		else if (fhLocations.isEmpty()) {
			setState(State.NO_OFFERS);
		}
		
		// set the locations to the adapter
		// and set the state to OK	
		else {
			// OK is set first and may be replaced by NOT_IN_RANGE after counting. Neither state
			// clears the adapter, so the new list replaces the old one only when setLocations is
			// called below.
			setState(State.OK);
			
			ArrayList<LocationModel> locations = new ArrayList<LocationModel>();
			LocationModel locationModel;
			for (FhLocation fhLocation : fhLocations) {
				locationModel = new LocationModel(fhLocation);
				
				locations.add(locationModel);
				
				if (locationModel.claimable)
					inRangeCount++;
				
			}
					
			// The rows are still shown in this case. Only the banner is added above them.
			if (inRangeCount == 0)
				setState(State.NOT_IN_RANGE);
			
			listViewAdapter.setLocations(locations);
		}
		// Runs on all three paths, so the pull-to-refresh indicator never stays spinning after a
		// response.
		listView.endLoading();
	}
	

	/**
	 * Single point that keeps the banner, the empty view and the adapter consistent. UNINITIALIZED
	 * shows a blank footer. NO_CONNECTION and NO_OFFERS show the icon and message and drop any old
	 * rows. NOT_IN_RANGE shows only the banner. OK hides both the banner and the footer.
	 */
	private void setState(State state) {
		notInRangeHeaderView.setState(state);
		emptyView.setState(state);
		// Only the two empty states clear the rows, so the old rows are not left behind under an
		// empty-list message.
		if (state == State.NO_CONNECTION || state == State.NO_OFFERS)
			listViewAdapter.clear();
	}
	
	
	/**
	 * Header bar. It centres a logo row in a FrameLayout, puts a back button at the left edge and
	 * a help button at the right. It reads headerHeightInPixels and so must be constructed after
	 * that field is set.
	 */
	private class Header extends FrameLayout {
		
		public Header(Context context) {
			super(context);
			
			LinearLayout linearLayout;
			
			// Add text logo
			linearLayout = new LinearLayout(context);
			FrameLayout.LayoutParams linearLayoutParams = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			linearLayoutParams.gravity = Gravity.CENTER;
			addView(linearLayout, linearLayoutParams);
			
			// Stacks two glyph TextViews in one FrameLayout so they overlap to form the logo icon.
			FrameLayout frameLayout = new FrameLayout(context);
			
			TextView circleTextView = new TextView(context);
			FrameLayout.LayoutParams circleTextViewLayoutParams = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			circleTextViewLayoutParams.gravity = Gravity.CENTER;
			circleTextView.setText("p");
			circleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			circleTextView.setTypeface(SelreLixAssetsManager.FONT_SELRELIX);
			circleTextView.setTextColor(0xFFFFFFFF);
			frameLayout.addView(circleTextView, circleTextViewLayoutParams);
			
			TextView footTextView = new TextView(context);
			footTextView.setText("f");
			footTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			footTextView.setTextColor(SelreLixAssetsManager.COLOR_LOGO_ICON);
			footTextView.setTypeface(SelreLixAssetsManager.FONT_SELRELIX);
			LayoutParams footTextViewLayoutParams = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			footTextView.setLayoutParams(footTextViewLayoutParams);
			frameLayout.addView(footTextView);
			
			// A small top and right margin to position the stacked icon next to the two words.
			LinearLayout.LayoutParams frameLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			frameLayoutParams.topMargin = ViewUtils.dpsToPixels(context, 3);
			frameLayoutParams.rightMargin = ViewUtils.dpsToPixels(context, 6);
			linearLayout.addView(frameLayout, frameLayoutParams);
			
			TextView feetTextView = new TextView(context);
			feetTextView.setText("Feet");
			feetTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			feetTextView.setTypeface(SelreLixAssetsManager.FONT_SANTANA_BOLD);
			feetTextView.setTextColor(SelreLixAssetsManager.COLOR_LOGO_FEET);
			LayoutParams selrelixTextViewLayoutParams = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			feetTextView.setLayoutParams(selrelixTextViewLayoutParams);
			linearLayout.addView(feetTextView);
			
			TextView hereTextView = new TextView(context);
			hereTextView.setText("Here");
			hereTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			hereTextView.setTypeface(SelreLixAssetsManager.FONT_SANTANA_BOLD);
			hereTextView.setTextColor(SelreLixAssetsManager.COLOR_LOGO_HERE);
			LayoutParams hereTextViewLayoutParams = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			hereTextView.setLayoutParams(hereTextViewLayoutParams);
			linearLayout.addView(hereTextView);

			// Add back button
			Button backButton = new Button(context);
			backButton.setText("b");
			backButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			backButton.setTypeface(SelreLixAssetsManager.FONT_SELRELIX_SYMBOLS);
			backButton.setTextColor(0xFFAB9A6E);
			backButton.setBackgroundColor(0);
			backButton.setGravity(Gravity.CENTER);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Back closes the hosting activity through the injected context.
					activityContext.finishActivity();
				}
			});
			// No horizontal gravity is given, so FrameLayout places the button at its left edge,
			// vertically centred.
			FrameLayout.LayoutParams backButtonLayoutParams = new FrameLayout.LayoutParams(
					headerHeightInPixels, 
					headerHeightInPixels, 
					Gravity.CENTER_VERTICAL);
			addView(backButton, backButtonLayoutParams);
			
			
			// Add info/help button
			Button helpButton = new Button(context);
			helpButton.setText("i");
			helpButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			helpButton.setTypeface(SelreLixAssetsManager.FONT_OPEN_SANS);
			helpButton.setTextColor(0xFFAB9A6E);
			helpButton.setBackgroundColor(0);
			helpButton.setGravity(Gravity.CENTER);
			helpButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					activityContext.onHelpButtonClick();
				}
			});
			FrameLayout.LayoutParams helpButtonLayoutParams = new FrameLayout.LayoutParams(
					headerHeightInPixels, 
					headerHeightInPixels, 
					Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			addView(helpButton, helpButtonLayoutParams);
			
			// Set the background color
			setBackgroundColor(SelreLixAssetsManager.COLOR_BANNER_BACKGROUND);
		}
	}

	
	/**
	 * List header that shows the NOT_IN_RANGE prompt. A tap on it triggers a new location fetch.
	 * It forces its own height in onMeasure, because a header row collapses cleanly only when
	 * measured at zero.
	 */
	private class NotInRangeHeaderView extends FrameLayout {
		
		private FrameLayout contentLayout;
		private TextView textView;
		private TextView refreshIcon;
		private int totalHeight;
		
		public NotInRangeHeaderView(Context context) {
			super(context);
			
			int topMargin = ViewUtils.dpsToPixels(context, 10);
			int bottomMargin = ViewUtils.dpsToPixels(context, 5);
			int contentHeight = ViewUtils.dpsToPixels(context, 30);
			// The total is 10 + 30 + 5 = 45 dp. onMeasure forces this height while the view is
			// visible.
			totalHeight = topMargin + contentHeight + bottomMargin;
			
			contentLayout = new FrameLayout(context);
			FrameLayout.LayoutParams contentLayoutLayoutParams = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, 
					contentHeight,
					Gravity.TOP);
			contentLayoutLayoutParams.topMargin = topMargin;
			contentLayoutLayoutParams.bottomMargin = bottomMargin;
			// Only the inner 30 dp strip is coloured and clickable; the outer margins show the
			// screen background.
			contentLayout.setBackgroundColor(SelreLixAssetsManager.COLOR_NOT_IN_RANGE_HEADER_BACKGROUND);
			contentLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Same call as pull-to-refresh, so a tap on the banner retries the location
					// search.
					activityContext.getLocations();
				}
			});
			addView(contentLayout, contentLayoutLayoutParams);
			
			
			// add text
			LinearLayout textLayout = new LinearLayout(context);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT,
					Gravity.CENTER);
			contentLayout.addView(textLayout, layoutParams);


			textView = new TextView(context);
			textView.setTypeface(SelreLixAssetsManager.FONT_ALLER);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			textView.setTextColor(0xFFFFFFFF);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					contentHeight);
			// Text and glyph share a horizontal LinearLayout that is centred in the strip, so the
			// pair stays centred whatever the message length.
			textLayout.addView(textView, textLayoutParams);

			refreshIcon = new TextView(context);
			refreshIcon.setTypeface(SelreLixAssetsManager.FONT_SELRELIX_SYMBOLS);
			refreshIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			refreshIcon.setTextColor(0xFFFFFFFF);
			refreshIcon.setGravity(Gravity.CENTER_VERTICAL);
			refreshIcon.setText("r");
			refreshIcon.setPadding(ViewUtils.dpsToPixels(context, 5), 0, 0, 0);
			LinearLayout.LayoutParams refreshIconLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					contentHeight);
			textLayout.addView(refreshIcon, refreshIconLayoutParams);

					
		}
		
		/**
		 * Shows the banner only for NOT_IN_RANGE and takes the text from that state's message.
		 * Every other state hides it.
		 */
		public void setState(State state) {
			if (state == State.NOT_IN_RANGE) {
				textView.setText(state.toString());
				setVisibility(VISIBLE);
			}
			else {
				setVisibility(GONE);
			}

		}
		
		/**
		 * Forces an exact height of totalHeight when visible and 0 otherwise. For example, a
		 * hidden banner is measured at 0 px, so the first offer row starts at the top of the list.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

			int height = getVisibility() == VISIBLE ? totalHeight : 0;
			int exactHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

			super.onMeasure(widthMeasureSpec, exactHeightMeasureSpec);
		}

	}

	
	/**
	 * List footer that fills the list's visible height with a centred icon and message for the
	 * empty states. For UNINITIALIZED it is a blank full-height block.
	 */
	private class EmptyView extends RelativeLayout {
		
		private TextView iconView;
		private TextView messageView;
		
		public EmptyView(Context context) {
			super(context);
			
			LayoutParams layoutParams;
			
			// An invisible 40 dp square at the centre. The icon sits ABOVE it and the message
			// BELOW it, so the pair straddles the middle of the footer.
			View anchorView = new View(context);
			int anchorViewWidth = ViewUtils.dpsToPixels(context, 40);
			layoutParams = new LayoutParams(
					anchorViewWidth,
					anchorViewWidth);
			layoutParams.addRule(CENTER_IN_PARENT);
			// The id only needs to be unique within this RelativeLayout, because the ABOVE and
			// BELOW rules below are resolved among its own children.
			anchorView.setId(101);
			addView(anchorView, layoutParams);
			
			setVisibility(VISIBLE);

			
			iconView = new TextView(context);
			layoutParams = new LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(CENTER_HORIZONTAL);
			layoutParams.addRule(ABOVE, anchorView.getId());
			iconView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 60);
			iconView.setTextColor(SelreLixAssetsManager.COLOR_EMPTY_LIST_TEXT);
			iconView.setTypeface(SelreLixAssetsManager.FONT_SELRELIX_SYMBOLS);
			iconView.setGravity(Gravity.CENTER);
			addView(iconView, layoutParams);

			
			messageView = new TextView(context);
			LayoutParams messageViewLayoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			messageViewLayoutParams.addRule(BELOW, anchorView.getId());
			messageViewLayoutParams.leftMargin = ViewUtils.dpsToPixels(context, 20);
			messageViewLayoutParams.rightMargin = ViewUtils.dpsToPixels(context, 20);
			messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			messageView.setTextColor(SelreLixAssetsManager.COLOR_EMPTY_LIST_TEXT);
			messageView.setTypeface(SelreLixAssetsManager.FONT_ALLER);
			messageView.setLayoutParams(messageViewLayoutParams);
			messageView.setGravity(Gravity.CENTER);
			addView(messageView);
			
			setBackgroundColor(0xFFE0E0DC);
			
		}
		
		/**
		 * UNINITIALIZED keeps the footer visible but hides its text. NO_CONNECTION and NO_OFFERS
		 * show the state's icon and message. OK and NOT_IN_RANGE hide the footer entirely.
		 */
		public void setState(State state) {

			if (state == State.UNINITIALIZED) {
				iconView.setVisibility(GONE);
				messageView.setVisibility(GONE);
				setVisibility(VISIBLE);
			}
			else if (state == State.NO_CONNECTION || state == State.NO_OFFERS) {

				iconView.setVisibility(VISIBLE);
				messageView.setVisibility(VISIBLE);
				
				iconView.setText(state.getIcon());
				messageView.setText(state.toString());
				
				setVisibility(VISIBLE);
			}
			else {
				setVisibility(GONE);
			}

		}

		
		/**
		 * Uses the list's current height as an exact height, so a visible footer fills the whole
		 * list viewport. A hidden footer measures as 0. Before the list has been laid out,
		 * getHeight() is 0 and so is the footer.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

			int height = getVisibility() == VISIBLE ? listView.getHeight() : 0;
			int exactHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

			super.onMeasure(widthMeasureSpec, exactHeightMeasureSpec);
		}

	}

	
	// A model that wraps a FhLocation and computes the reward amount
	// and the distance to the location
	private class LocationModel {
		public FhLocation location;
		public int rewardAmount;
		public String rewardAmountText;
		public String rewardType;
		public boolean claimable;
		public String distance;

		/**
		 * Reads the reward rate and reward type names from the activity context at construction.
		 * Models built before a rate change therefore keep the old amounts.
		 */
		public LocationModel(FhLocation location) {
			this.location = location;
			// The cast truncates toward zero. For example, a value of 2.5 at a rate of 10 gives
			// 25, and a value of 0.19 at a rate of 5 gives 0.95, which truncates to 0.
			this.rewardAmount = (int) (location.value.doubleValue() * activityContext
					.getRewardRate());
			this.rewardAmountText = SelreLixAssetsManager.REWARD_FORMAT
					.format(rewardAmount);
			// The singular type name is used only for an amount of exactly 1. A value of 0 takes
			// the plural.
			this.rewardType = rewardAmount == 1 ? activityContext
					.getRewardType() : activityContext.getRewardTypePlural();
			// The distance is in metres, as the 1609-per-mile conversion below shows. Within 100
			// metres, the row shows the claim card instead of the info card.
			this.claimable = location.distance <= 100;
			double mileDistance = location.distance / 1609.0;
			// Below 0.1 miles the value is truncated to hundredths. For example, 80 metres gives
			// 0.0497 miles, (int)(4.97) = 4, and the text is "0.04". Larger values go through
			// DISTANCE_FORMAT.
			if (mileDistance < 0.1)
				this.distance = (int) (mileDistance * 100) / 100.0 + "";
			else
				this.distance = SelreLixAssetsManager.DISTANCE_FORMAT
						.format(mileDistance);
			// Only the exact text "1.0" gets the singular unit. Every other string, including
			// "0.04", gets " miles".
			this.distance += (this.distance.equals("1.0") ? " mile"
					: " miles");
		}

	}

	/**
	 * Adapter over a list of LocationModel. Each row is an OfferItemView that is recycled through
	 * convertView and rebound on every getView call.
	 */
	private class ListViewAdapter extends BaseAdapter {

		/**
		 * Never null: the constructor calls clear(), which installs an empty list before the
		 * ListView can ask for a count.
		 */
		private List<LocationModel> locations;
		private Context context;

		public ListViewAdapter(Context context) {
			this.context = context;
			clear();
		}
		
		/**
		 * Replaces the list with a new empty one and notifies the ListView, so the rows disappear
		 * while the header and footer remain.
		 */
		public void clear() {
			setLocations(new ArrayList<LocationModel>());
		}
		
		/**
		 * Keeps the caller's list as is and refreshes the ListView. Item ids are positions, so a
		 * new list simply redraws every row.
		 */
		public void setLocations(List<LocationModel> locations) {
			this.locations = locations;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return locations.size();
		}

		@Override
		public Object getItem(int position) {
			return locations.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Creates an OfferItemView only when there is no view to recycle. Every other call rebinds
		 * a recycled view, so setLocation must overwrite every field that the previous location
		 * set.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null)
				convertView = new OfferItemView(context);

			LocationModel location = locations.get(position);
			OfferItemView offerItemView = (OfferItemView)convertView;
			offerItemView.setLocation(location);

			// The background is reapplied on every bind, so a recycled row never keeps another
			// colour.
			convertView.setBackgroundColor(SelreLixAssetsManager.COLOR_OFFERS_BACKGROUND);
			
			return convertView;
		}
		
	}
	
	/**
	 * One list row. A gradient shadow sits behind a ViewSwitcher that holds the info card (child
	 * 0) and the claim card (child 1). Both cards are bound on every setLocation, so switching
	 * always shows current data.
	 */
	private class OfferItemView extends FrameLayout {
		
		private OfferItemInfoView infoView;
		private OfferItemClaimView claimView;
		private ViewSwitcher viewSwitcher;
		private View shadow;
		/**
		 * The row height is 110 + 5 + 5 = 120 dp: the card plus the top margin and the bottom
		 * margin. The bottom margin reuses the side margin. This field initializer reads the outer
		 * pixel fields, so rows must be built after onCreateView.
		 */
		private int defaultMinHeight = offerItemDefaultHeightInPixels + offerItemSideMarginInPixels + offerItemTopMarginInPixels;
		
		public OfferItemView(Context context) {
			super(context);
			
			AbsListView.LayoutParams mainLayoutParams = new AbsListView.LayoutParams(
					LayoutParams.MATCH_PARENT, 
					defaultMinHeight);
			setLayoutParams(mainLayoutParams);

			// Add Shadow view
			shadow = new View(context);
			FrameLayout.LayoutParams shadowLayoutParams = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, 
					LayoutParams.MATCH_PARENT);
			// Compared with the card's margins, the shadow is 1 px wider on each side and reaches
			// 2 px lower, so it peeks out around the card's sides and bottom.
			shadowLayoutParams.setMargins(
					offerItemSideMarginInPixels - 1, 
					offerItemTopMarginInPixels, 
					offerItemSideMarginInPixels - 1, 
					offerItemSideMarginInPixels - 2);
			shadowLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			GradientDrawable dropShadowViewBackground = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, 
					new int[] { 0x30000000, 0x20000000 });
			shadow.setBackgroundDrawable(dropShadowViewBackground);
			addView(shadow, shadowLayoutParams);
			
			
			// Add ViewSwitcher
			viewSwitcher = new ViewSwitcher(context);
			FrameLayout.LayoutParams viewSwitcherLayoutParams = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, 
					LayoutParams.MATCH_PARENT);
			viewSwitcherLayoutParams.setMargins(
					offerItemSideMarginInPixels, 
					offerItemTopMarginInPixels, 
					offerItemSideMarginInPixels, 
					offerItemSideMarginInPixels);
			viewSwitcherLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			viewSwitcher.setBackgroundColor(SelreLixAssetsManager.COLOR_OFFERS_BACKGROUND);
			addView(viewSwitcher, viewSwitcherLayoutParams);
			
			
			// Add OfferItemInfoView to ViewSwitcher
			infoView = new OfferItemInfoView(context);
			// Added first, so the info card is child index 0.
			viewSwitcher.addView(infoView);
			
			// Add OfferItemClaimView to ViewSwitcher
			claimView = new OfferItemClaimView(context);
			// Added second, so the claim card is child index 1.
			viewSwitcher.addView(claimView);
			
		}
		
		public void setLocation(LocationModel location) {
			
			infoView.setLocation(location);
			claimView.setLocation(location);
			
			// The displayed child is chosen from claimable on every bind. A recycled row therefore
			// switches cards when the new location is inside or outside the 100 metre range.
			viewSwitcher.setDisplayedChild(location.claimable ? 1 : 0);
			
			
		}
		
	}
	
	
	/**
	 * Card for a location that is not yet claimable. A "GO TO & CLAIM" column takes 25% of the
	 * width and a column with name, distance, address and reward takes the other 75%. A disclosure
	 * glyph is overlaid at the top right. A tap anywhere on the card animates the glyph and
	 * reports the glyph's centre to the activity.
	 */
	private class OfferItemInfoView extends FrameLayout {
		
		private LocationModel location;
		private LinearLayout contentLayout;
		private TextView gotoAndClaim;
		private LinearLayout rightLayout;
		private LinearLayout locationLayout;
		private TextView locationName;
		private TextView locationAddress;
		private TextView locationDistance;
		private LinearLayout rewardLayout;
		private TextView rewardAmount;
		private TextView rewardType;
		private BitmapDrawable defaultBackground;
		/**
		 * The left column's share of the width. It sets the layout weights and also the x position
		 * of the divider drawn in dispatchDraw.
		 */
		private float leftLayoutWeight = 0.25f;
		private Paint borderPaint;
		private Paint dividerPaint;
		private TextView disclosureIcon;
		
		public OfferItemInfoView(Context context) {
			super(context);

			// Wraps the scaled tile from onCreateView, so the card must be built after that bitmap
			// exists.
			defaultBackground = new BitmapDrawable(activityContext.getResources(), offerItemBackgroundBitmap);
			defaultBackground.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			setBackgroundDrawable(defaultBackground);
			
			
			// Add content layout
			contentLayout = new LinearLayout(context);
			contentLayout.setOrientation(LinearLayout.HORIZONTAL);
			// With a weight sum of 1, the left column's 0.25 and the right column's 0.75 split the
			// width exactly. For example, a 400 px card gives columns of 100 px and 300 px.
			contentLayout.setWeightSum(1f);
			FrameLayout.LayoutParams contentLayoutLayoutParams = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, 
					LayoutParams.MATCH_PARENT);
			addView(contentLayout, contentLayoutLayoutParams);
			
			
			// Add disclosure indicator
			disclosureIcon = new TextView(context);
			disclosureIcon.setTypeface(SelreLixAssetsManager.FONT_SELRELIX_SYMBOLS);
			disclosureIcon.setText("i");
			disclosureIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			disclosureIcon.setTextColor(SelreLixAssetsManager.COLOR_OFFER_ITEM_INFO);
			disclosureIcon.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			disclosureIcon.setPadding(0, 0, ViewUtils.dpsToPixels(context, 8), 0);
			// A 40 x 30 dp overlay at the top-right corner. It sits above the content layout
			// because it is added later in the same FrameLayout.
			FrameLayout.LayoutParams disclosureIconLayoutParams = new FrameLayout.LayoutParams(
					ViewUtils.dpsToPixels(context, 40),
					ViewUtils.dpsToPixels(context, 30),
					Gravity.TOP | Gravity.RIGHT);
			addView(disclosureIcon, disclosureIconLayoutParams);

			
			
			borderPaint = new Paint();
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setColor(0xFFFFFFFF);
			borderPaint.setStrokeWidth(1);
			
			dividerPaint = new Paint();
			dividerPaint.setStyle(Paint.Style.STROKE);
			dividerPaint.setColor(0xFFBFB7A3);
			dividerPaint.setStrokeWidth(1);

			
			// leftLayout
			gotoAndClaim = new TextView(context);
			gotoAndClaim.setTypeface(SelreLixAssetsManager.FONT_ECONOMICA_BOLD);
			gotoAndClaim.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			gotoAndClaim.setText("GO TO\n&\nCLAIM");
			gotoAndClaim.setLineSpacing(0, 1.7f);
			gotoAndClaim.setTextColor(SelreLixAssetsManager.COLOR_OFFER_ITEM_GOTO_AND_CLAIM);
			gotoAndClaim.setGravity(Gravity.CENTER_HORIZONTAL);
			gotoAndClaim.setPadding(ViewUtils.dpsToPixels(context, 15), ViewUtils.dpsToPixels(context, 20), 0, 0);
			// A width of 0 with a weight lets LinearLayout assign the width purely by weight.
			LinearLayout.LayoutParams gotoLayoutParams = new LinearLayout.LayoutParams(
					0,
					LayoutParams.MATCH_PARENT,
					leftLayoutWeight);
			contentLayout.addView(gotoAndClaim, gotoLayoutParams);
			
			
			// rightLayout
			rightLayout = new LinearLayout(context);
			rightLayout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
					0,
					LayoutParams.MATCH_PARENT,
					1f - leftLayoutWeight);
			contentLayout.addView(rightLayout, linearLayoutParams);
			
			
			// locationLayout
			locationLayout = new LinearLayout(context);
			locationLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams locationLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					ViewUtils.dpsToPixels(context, 38));
			rightLayout.addView(locationLayout, locationLayoutParams);
			
			locationName = new TextView(context);
			locationName.setTypeface(SelreLixAssetsManager.FONT_SANTANA_BOLD);
			locationName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			locationName.setTextColor(SelreLixAssetsManager.COLOR_OFFER_LOCATION_NAME);
			locationName.setGravity(Gravity.BOTTOM | Gravity.LEFT);
			locationName.setPadding(ViewUtils.dpsToPixels(context, 20), 0, 0, 0);
			locationName.setEllipsize(TextUtils.TruncateAt.END);
			locationName.setSingleLine();
			// The name uses WRAP_CONTENT and is shortened in onMeasure so the distance next to it
			// stays visible.
			LinearLayout.LayoutParams locationNameLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.MATCH_PARENT);
			locationLayout.addView(locationName,  locationNameLayoutParams);
			
			locationDistance = new TextView(context);
			locationDistance.setTypeface(SelreLixAssetsManager.FONT_ALLER);
			locationDistance.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			locationDistance.setTextColor(SelreLixAssetsManager.COLOR_OFFER_LOCATION_DISTANCE);
			locationDistance.setGravity(Gravity.BOTTOM);
			locationDistance.setPadding(ViewUtils.dpsToPixels(context, 8), 0, 0, ViewUtils.dpsToPixels(context, 4));
			locationDistance.setSingleLine();
			LinearLayout.LayoutParams locationDistanceLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.MATCH_PARENT);
			locationLayout.addView(locationDistance,  locationDistanceLayoutParams);
			
			
			// locationAddress
			locationAddress = new TextView(context);
			locationAddress.setTypeface(SelreLixAssetsManager.FONT_ALLER);
			locationAddress.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			locationAddress.setTextColor(SelreLixAssetsManager.COLOR_OFFER_LOCATION_ADDRESS);
			locationAddress.setGravity(Gravity.CENTER_VERTICAL);
			locationAddress.setPadding(ViewUtils.dpsToPixels(context, 20), 0, ViewUtils.dpsToPixels(context, 20), 0);
			locationAddress.setEllipsize(TextUtils.TruncateAt.END);
			locationAddress.setSingleLine();
			LinearLayout.LayoutParams locationAddressLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					ViewUtils.dpsToPixels(context, 20));
			rightLayout.addView(locationAddress, locationAddressLayoutParams);
			
			
			// rewardLayout
			rewardLayout = new LinearLayout(context);
			rewardLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams rewardLayoutLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					ViewUtils.dpsToPixels(context, 38));
			rightLayout.addView(rewardLayout, rewardLayoutLayoutParams);
			
			rewardAmount = new TextView(context);
			rewardAmount.setTypeface(SelreLixAssetsManager.FONT_SANTANA_BOLD);
			rewardAmount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 34);
			rewardAmount.setTextColor(SelreLixAssetsManager.COLOR_OFFER_ITEM_AMOUNT);
			rewardAmount.setPadding(ViewUtils.dpsToPixels(context, 20), 0, 0, 0);
			LinearLayout.LayoutParams rewardAmountLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			rewardLayout.addView(rewardAmount, rewardAmountLayoutParams);
			
			
			rewardType = new TextView(context);
			rewardType.setTypeface(SelreLixAssetsManager.FONT_ALLER_BOLD);
			rewardType.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			rewardType.setTextColor(SelreLixAssetsManager.COLOR_OFFER_ITEM_TYPE);
			rewardType.setPadding(ViewUtils.dpsToPixels(context, 8), 0, 0, 0);
			LinearLayout.LayoutParams rewardTypeLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			rewardLayout.addView(rewardType, rewardTypeLayoutParams);
			
			
			// Tap handler for the whole card. It pulses the glyph and passes its on-screen centre,
			// so the activity can anchor follow-up UI at that point.
			setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// scale up the disclosureIcon
					ScaleAnimation scaleAnimation = new ScaleAnimation(
							0.8f, 1.5f,	// Start and end values for the X axis scaling
							0.8f, 1.5f,	// Start and end values for the Y axis scaling
							Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
							Animation.RELATIVE_TO_SELF, 0.5f);	// Pivot point of Y scaling
					// A tension of 3.0 makes the 150 ms pulse dip below 0.8 and overshoot past 1.5
					// before it settles.
					scaleAnimation.setInterpolator(new AnticipateOvershootInterpolator(3.0f));
					scaleAnimation.setDuration(150);
					disclosureIcon.startAnimation(scaleAnimation);

					// getLocationInWindow gives the glyph's top-left corner in window coordinates.
					// Adding half the size gives the centre. For example, a corner at (300, 500)
					// with size 80 x 60 gives (340, 530).
					int[] loc = new int[2];
					disclosureIcon.getLocationInWindow(loc);
					loc[0] += disclosureIcon.getWidth() / 2;
					loc[1] += disclosureIcon.getHeight() / 2;
					// Reads the model stored by the last setLocation call. The adapter binds each
					// row before it is shown, so a tap always has a location.
					activityContext.onOfferInfoButtonClick(location.location, loc);
				}
			});

			
		}
		
		/**
		 * Copies the model's precomputed strings into the views. The name is upper-cased with
		 * Locale.US, so the result does not depend on the device locale, for example for the
		 * letter i in a Turkish locale.
		 */
		public void setLocation(LocationModel location) {

			this.location = location;
			rewardAmount.setText(location.rewardAmountText);
			rewardType.setText(location.rewardType);
			locationName.setText(location.location.name.toUpperCase(Locale.US));
			locationAddress.setText(location.location.address);
			locationDistance.setText(location.distance);
			
			
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The normal pass runs first, so every child already has a measured size for the
			// arithmetic below.
			super.onMeasure(widthMeasureSpec,  heightMeasureSpec);
			
			// Constrain the size of the locationName so that it does not push
			// the locationDistance out of view.
			// The locationDistance has the highest priority, so measure it
			// first, then limit the locationName to the remaining width.
			// If the name cannot fit, it is ellipsized at the end.
			
			locationDistance.measure(
					0,
					MeasureSpec.makeMeasureSpec(locationDistance.getMeasuredHeight(), MeasureSpec.EXACTLY));
			// A width spec of 0 is UNSPECIFIED, so the distance is measured at its full natural
			// width.
			int distanceWidth = locationDistance.getMeasuredWidth();
			
			
			// The name gets whatever the distance and the glyph leave free. For example, with a
			// 600 px row, a 120 px distance and an 80 px glyph, the name may take 400 px, so a 450
			// px name is remeasured to exactly 400 px and ellipsized.
			int maxNameAllowed = locationLayout.getMeasuredWidth() - distanceWidth - disclosureIcon.getMeasuredWidth();
			int nameWidth = locationName.getMeasuredWidth();
			
			if (nameWidth > maxNameAllowed) {
				locationName.measure(
						MeasureSpec.makeMeasureSpec(maxNameAllowed, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(locationName.getMeasuredHeight(), MeasureSpec.EXACTLY));
			}
			
		}

		/**
		 * Draws after the children, so both lines appear on top of the content: a white 1 px line
		 * along the top edge, inset by the side margin, and a vertical divider at the column
		 * boundary.
		 */
		@Override
		protected void dispatchDraw(Canvas canvas) {
			super.dispatchDraw(canvas);
			
			canvas.drawLine(
					offerItemSideMarginInPixels, 
					0, 
					getWidth() - offerItemSideMarginInPixels, 
					0, 
					borderPaint);
			
			// Inset of the vertical divider from the top and bottom of the card.
			int yOffset = ViewUtils.dpsToPixels(getContext(), 15);
			// For example, with a 400 px card and a 10 px side margin, the divider is at 10 + 0.25
			// * 400 = 110 px.
			int dividerXPos = offerItemSideMarginInPixels + (int)(leftLayoutWeight * getWidth());
			canvas.drawLine(
					dividerXPos, 
					offerItemTopMarginInPixels + yOffset, 
					dividerXPos,  
					getHeight() + offerItemSideMarginInPixels - (offerItemTopMarginInPixels + yOffset), 
					dividerPaint);
		}
		
	}

	/**
	 * TextView with a flat background and a darker band across its lower 40%, drawn before the
	 * text so the label sits on top of the band.
	 */
	private class ClaimButton extends TextView {

		private Paint shadowPaint;
		private float shadowWeight = 0.4f;
		
		public ClaimButton(Context context) {
			super(context);
			
			setBackgroundColor(0xFFCAB682);

			shadowPaint = new Paint();
			shadowPaint.setStyle(Paint.Style.FILL);
			shadowPaint.setColor(0xFFBFAC7B);

		}
		
		/**
		 * The background colour is drawn before onDraw. This rectangle goes over it and under the
		 * text. For example, a 100 px tall button gets the band from y = 60 to 100.
		 */
		@Override
		protected void onDraw(Canvas canvas) {

			// before drawing, draw the bottom shadow
			canvas.drawRect(
					0, 
					(int)((1 - shadowWeight) * getHeight()), 
					getWidth(), 
					getHeight(), 
					shadowPaint);
			
			super.onDraw(canvas);
		}
	}	

	/**
	 * Card for a claimable location: a dark panel with the upper-cased name and reward on the left
	 * and a CLAIM button at the right. A tap on the card reports the location to the activity as a
	 * claim.
	 */
	private class OfferItemClaimView extends FrameLayout {

		private LocationModel location;
		private LinearLayout leftLayout;
		private TextView locationName;
		private LinearLayout rewardLayout;
		private TextView rewardAmount;
		private TextView rewardType;
		private ClaimButton claimButton;

		public OfferItemClaimView(Context context) {
			super(context);

			setBackgroundColor(0xFF3D3D3D);

			int textMargin = ViewUtils.dpsToPixels(context, 30);
			int claimButtonMarginRight = ViewUtils.dpsToPixels(context, 20);
			int claimButtonWidth = ViewUtils.dpsToPixels(context, 95);
			
			// leftLayout
			leftLayout = new LinearLayout(context);
			leftLayout.setOrientation(LinearLayout.VERTICAL);
			FrameLayout.LayoutParams linearLayoutParams = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT,
					Gravity.LEFT);
			// The right margin of 2 * 20 + 95 = 135 dp reserves the button's 95 dp width, its 20
			// dp right margin and a 20 dp gap, so text never runs under the button.
			linearLayoutParams.setMargins(textMargin, textMargin, claimButtonMarginRight * 2 + claimButtonWidth, textMargin);
			addView(leftLayout, linearLayoutParams);
			
			
			// locationName
			locationName = new TextView(context);
			locationName.setTypeface(SelreLixAssetsManager.FONT_SANTANA_BOLD);
			locationName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			locationName.setTextColor(SelreLixAssetsManager.COLOR_OFFER_CLAIMABLE_LOCATION_NAME);
			locationName.setGravity(Gravity.LEFT);
			locationName.setEllipsize(TextUtils.TruncateAt.END);
			locationName.setSingleLine();
			leftLayout.addView(locationName, new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));


			// rewardLayout
			rewardLayout = new LinearLayout(context);
			rewardLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams rewardLayoutLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, 
					ViewUtils.dpsToPixels(context, 38));
			leftLayout.addView(rewardLayout, rewardLayoutLayoutParams);
			
			rewardAmount = new TextView(context);
			rewardAmount.setTypeface(SelreLixAssetsManager.FONT_SANTANA_BOLD);
			rewardAmount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
			rewardAmount.setTextColor(SelreLixAssetsManager.COLOR_OFFER_CLAIMABLE_ITEM_AMOUNT);
			rewardLayout.addView(rewardAmount, new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			
			
			rewardType = new TextView(context);
			rewardType.setTypeface(SelreLixAssetsManager.FONT_ALLER_BOLD);
			rewardType.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			rewardType.setTextColor(0xFFCEBA8C);
			rewardType.setPadding(ViewUtils.dpsToPixels(context, 8), 0, 0, 0);
			rewardLayout.addView(rewardType, new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));

			
			claimButton = new ClaimButton(context);
			claimButton.setTypeface(SelreLixAssetsManager.FONT_ECONOMICA_BOLD);
			claimButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
			claimButton.setTextColor(0xFFFFFFFF);
			claimButton.setGravity(Gravity.CENTER);
			claimButton.setText("CLAIM");
			// A fixed 95 x 50 dp button, centred vertically and kept 20 dp from the right edge by
			// the margin set below.
			FrameLayout.LayoutParams claimButtonLayoutParams = new FrameLayout.LayoutParams(
					claimButtonWidth,
					ViewUtils.dpsToPixels(context, 50),
					Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			claimButtonLayoutParams.rightMargin = claimButtonMarginRight;
			addView(claimButton, claimButtonLayoutParams);
			

			// The listener is on the whole card and the button registers none of its own, so a tap
			// on the card triggers the claim callback. It reads the model set by the last
			// setLocation call.
			setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activityContext.onClaimButtonClick(location.location);
					
				}
			});			
		}
		
		/**
		 * Rebinds the name and reward for a recycled row. The location is kept for the click
		 * handler, and the name uses the same Locale.US upper-casing as the info card.
		 */
		public void setLocation(LocationModel location) {

			this.location = location;
			rewardAmount.setText(location.rewardAmountText);
			rewardType.setText(location.rewardType);
			locationName.setText(location.location.name.toUpperCase(Locale.US));

		}
	}		
	
}
