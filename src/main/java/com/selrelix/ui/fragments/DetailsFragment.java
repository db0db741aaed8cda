/*
 * Shows one location's offer details as a full-screen view: a header with a title and close button
 * sits over a scrolling table of reward, name, address, phone, open state, weekly hours and a map
 * image. onCreateView builds this content only when an activity context was set, and Header and
 * Body then read the location and the pixel sizes computed just before them. The map image comes
 * from a file cache keyed by coordinates, size and zoom. On a miss, loadMapImage asks the service
 * to download it, and the receiver registered in onResume saves the result and calls loadMapImage
 * again. Enter and exit animations grow from and shrink toward a given point.
 */
package com.selrelix.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.selrelix.SelreLix;
import com.selrelix.SelreLixActivity;
import com.selrelix.SelreLixAssetsManager;
import com.selrelix.SelreLixCacheManager;
import com.selrelix.SelreLixResponse;
import com.selrelix.SelreLixService;
import com.selrelix.models.FhLocation;
import com.selrelix.ui.views.BlockerView;
import com.selrelix.ui.views.DetailsMapView;
import com.selrelix.utils.DigestUtils;
import com.selrelix.utils.ViewUtils;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DetailsFragment extends Fragment implements ISelreLixFragment {
	/**
	 * Placeholders are centre latitude and longitude, zoom, width and height in pixels, and a
	 * scale factor of 1 or 2 that loadMapImage picks from screen density.
	 */
	private static final String MAP_IMAGE_URL = "https://maps.google.com/maps/api/staticmap?center=%.6f,%.6f&zoom=%d&size=%dx%d&sensor=false&scale=%d";
	/**
	 * Header band height in dp, converted to pixels in onCreateView and used as the close button
	 * size and the body's top margin.
	 */
	private static final int HEADER_HEIGHT = 48;
	/**
	 * Label row height in dp, applied to every LabelView through addLabelViewToRow.
	 */
	private static final int LABEL_HEIGHT = 30;
	/**
	 * Zoom shared by the static map request, its cache key and both external map links.
	 */
	private static final int MAP_ZOOM = 16;

	/**
	 * Pivot point in pixels for the scale animations, with x at index 0 and y at index 1; when
	 * null, onCreateAnimation returns no animation.
	 */
	private int[] viewStartPosition;
	private SelreLixActivity.ISelreLixActivityContext activityContext;
	private FhLocation location;
	private FrameLayout contentLayout;
	/**
	 * Claim background asset scaled for density; Header positions itself so this bitmap's bottom
	 * edge lines up with the header height.
	 */
	private Bitmap headerBackgroundBitmap;
	private int headerHeightInPixels;
	private int labelHeightInPixels;
	/**
	 * Created anew in each onResume and unregistered in onPause, so responses are handled only
	 * between those calls.
	 */
	private InternalActionResponseReceiver internalActionResponseReceiver;
	/**
	 * Set only when a download is requested; the receiver ignores responses whose requestId
	 * doesn't equal it.
	 */
	private String mapImageCacheKey;
	/**
	 * Created by Body; its size change triggers loadMapImage, which needs its measured width and
	 * height.
	 */
	private DetailsMapView mapView;

	public DetailsFragment() {}

	/**
	 * Stores what onCreateView, Body and onCreateAnimation read later, so it must be called before
	 * the view is created.
	 */
	public void setLocation(FhLocation location, int[] viewStartPosition) {
		this.viewStartPosition = viewStartPosition;
		this.location = location;
	}

	@Override
	public void setActivityContext(SelreLixActivity.ISelreLixActivityContext activityContext) {
		this.activityContext = activityContext;
	}

	@Override
	public SelreLixActivity.ISelreLixActivityContext getActivityContext() {
		return this.activityContext;
	}

	/**
	 * Without an activity context it returns an empty View; otherwise it builds a FrameLayout that
	 * stacks a blocker view, the header and the scrolling body over a tiled background.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = this.getActivity();
		View view;

		if (this.activityContext == null) {
			view = new View(context);
		} else {
			// Pixel sizes are computed before Header and Body are constructed, because both
			// constructors read them.
			this.headerHeightInPixels = ViewUtils.dpsToPixels(context, HEADER_HEIGHT);
			this.labelHeightInPixels = ViewUtils.dpsToPixels(context, LABEL_HEIGHT);
			this.headerBackgroundBitmap = SelreLixAssetsManager.BITMAP_OFFER_ITEM_CLAIM_BACKGROUND;
			// The asset's own width and height are passed through dpsToPixels as if they were dp
			// values, so the bitmap scales with screen density.
			this.headerBackgroundBitmap = Bitmap.createScaledBitmap(
				this.headerBackgroundBitmap,
				ViewUtils.dpsToPixels(context, this.headerBackgroundBitmap.getWidth()),
				ViewUtils.dpsToPixels(context, this.headerBackgroundBitmap.getHeight()),
				true
			);

			this.contentLayout = new FrameLayout(context);

			// Added first, so it sits beneath the header and body in drawing order.
			BlockerView blockerView = new BlockerView(context);

			this.contentLayout.addView(blockerView);

			BitmapDrawable backgroundDrawable = new BitmapDrawable(
				this.activityContext.getResources(),
				SelreLixAssetsManager.BITMAP_DETAILS_BACKGROUND
			);

			backgroundDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

			this.contentLayout.setBackgroundDrawable(backgroundDrawable);

			// Header must come after headerBackgroundBitmap and headerHeightInPixels are set,
			// because its constructor reads both.
			Header header = new Header(context);

			this.contentLayout.addView(header);

			// Body also creates mapView, whose later size change starts the map load.
			Body body = new Body(context);

			this.contentLayout.addView(body);

			view = this.contentLayout;
		}

		return view;
	}

	/**
	 * Returns null when no start position was given. Otherwise it returns a 350 ms scale-and-fade
	 * around that point, decelerating on entry and accelerating on exit.
	 */
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		AnimationSet animationSet;

		if (this.viewStartPosition == null) {
			animationSet = null;
		} else {
			animationSet = new AnimationSet(true);

			ScaleAnimation scaleAnimation;
			AlphaAnimation alphaAnimation;

			if (enter) {
				// Entry scales from 0 to full size around the pivot while fading from half to full
				// opacity.
				scaleAnimation = new ScaleAnimation(0, 1, 0, 1, this.viewStartPosition[0], this.viewStartPosition[1]);
				alphaAnimation = new AlphaAnimation(0.5F, 1);
			} else {
				scaleAnimation = new ScaleAnimation(1, 0, 1, 0, this.viewStartPosition[0], this.viewStartPosition[1]);
				alphaAnimation = new AlphaAnimation(1, 0.5F);
			}

			// Fill-after keeps the end state, so an exiting view stays at scale 0 instead of
			// snapping back to full size before it is removed. The set's own flag decides that.
			scaleAnimation.setFillAfter(true);
			alphaAnimation.setFillAfter(true);
			animationSet.setFillAfter(true);

			animationSet.addAnimation(scaleAnimation);
			animationSet.addAnimation(alphaAnimation);
			animationSet.setInterpolator(enter ? new DecelerateInterpolator(5) : new AccelerateInterpolator(5));
			animationSet.setDuration(350);
		}

		return animationSet;
	}

	/**
	 * Unregisters the receiver created in onResume, which keeps registration balanced across each
	 * pause and resume.
	 */
	@Override
	public void onPause() {
		super.onPause();

		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this.getActivity());

		localBroadcastManager.unregisterReceiver(this.internalActionResponseReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();

		// A fresh receiver replaces the one unregistered in onPause.
		this.internalActionResponseReceiver = new InternalActionResponseReceiver();

		IntentFilter intentFilter = new IntentFilter(SelreLixService.INTERNAL_ACTION_RECEIVE_RESPONSE);

		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this.getActivity());

		localBroadcastManager.registerReceiver(this.internalActionResponseReceiver, intentFilter);
	}

	/**
	 * Builds a key from coordinates, current map size and zoom, hashes it with md5 and adds a
	 * prefix. A cached file is shown directly; otherwise the service is asked to download the
	 * image, with the key as requestId. Example: 40.0, -74.0 at 600x400 gives the raw key
	 * 40.000000,-74.000000@600x400@16.
	 */
	private void loadMapImage() {
		int mapWidth = this.mapView.getWidth();
		int mapHeight = this.mapView.getHeight();
		// Locale.US keeps the decimal separator a period, so the same place and size yields the
		// same key under any device locale.
		String cacheKey = String.format(
			Locale.US,
			"%.6f,%.6f@%dx%d@%d",
			this.location.latitude, this.location.longitude,
			mapWidth, mapHeight,
			MAP_ZOOM
		);

		cacheKey = SelreLixCacheManager.CACHE_KEY_PREFIX_MAP + DigestUtils.md5(cacheKey);

		File mapImageFile = SelreLixCacheManager.getCacheFile(cacheKey);

		// Remembering the key lets the receiver match the download's response to this request.
		if (mapImageFile == null) {
			this.mapImageCacheKey = cacheKey;

			this.mapView.setState(DetailsMapView.State.LOADING);

			// Scale 2 is requested when density is above 1, so a density of 1.5 asks for a
			// doubled-resolution image with the same width and height parameters.
			String url = String.format(
				Locale.US,
				MAP_IMAGE_URL,
				this.location.latitude, this.location.longitude,
				MAP_ZOOM,
				mapWidth, mapHeight,
				this.activityContext.getDisplayMetrics().density > 1 ? 2 : 1
			);

			// The download runs in SelreLixService; the receiver matches its response through the
			// requestId extra.
			Intent intent = new Intent(this.getActivity(), SelreLixService.class);

			intent.setAction(SelreLixService.INTERNAL_ACTION_DOWNLOAD_FILE);
			intent.putExtra("url", url);
			intent.putExtra("requestId", cacheKey);

			this.getActivity().startService(intent);
		} else {
			this.mapView.setImage(mapImageFile);
		}
	}

	/**
	 * Header strip with a horizontally tiled background, a bottom-centred title and a square close
	 * button at the bottom right.
	 */
	private class Header extends FrameLayout {
		public Header(Context context) {
			super(context);

			BitmapDrawable backgroundDrawable = new BitmapDrawable(
				DetailsFragment.this.activityContext.getResources(),
				DetailsFragment.this.headerBackgroundBitmap
			);

			backgroundDrawable.setTileModeX(Shader.TileMode.REPEAT);

			this.setBackgroundDrawable(backgroundDrawable);

			TextView title = new TextView(context);

			title.setText("OFFER DETAILS");
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			title.setTypeface(SelreLixAssetsManager.FONT_SANTANA_BOLD);
			title.setTextColor(0xFFCAB682);
			title.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			title.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			title.setPadding(0, 0, 0, ViewUtils.dpsToPixels(context, 12));

			this.addView(title);

			Button closeButton = new Button(context);

			closeButton.setText("c");
			closeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
			closeButton.setTypeface(SelreLixAssetsManager.FONT_SELRELIX_SYMBOLS);
			closeButton.setTextColor(0xFFCAB682);
			closeButton.setBackgroundColor(0);
			closeButton.setGravity(Gravity.CENTER);

			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Closes the details by popping the activity's fragment back stack.
					DetailsFragment.this.getActivity().getSupportFragmentManager().popBackStack();
				}
			});

			// Square button sized to the header height.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				DetailsFragment.this.headerHeightInPixels,
				DetailsFragment.this.headerHeightInPixels
			);

			layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;

			closeButton.setLayoutParams(layoutParams);

			this.addView(closeButton);

			layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				DetailsFragment.this.headerBackgroundBitmap.getHeight()
			);

			// Negative when the bitmap is taller than the header, which lifts it so its bottom
			// aligns with the header height; e.g. a 96 px header and a 120 px bitmap give a margin
			// of -24.
			layoutParams.topMargin = DetailsFragment.this.headerHeightInPixels - DetailsFragment.this.headerBackgroundBitmap.getHeight();
			// No gravity places the view at the top left, where topMargin is measured from the
			// parent's top.
			layoutParams.gravity = 0;

			this.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Scrolling table built entirely in the constructor; the map cell at the end is what later
	 * triggers the image load.
	 */
	private class Body extends ScrollView {
		/**
		 * Hours arrive as 24-hour strings such as 17:30 and are shown in 12-hour form, as 5:30 PM.
		 */
		private SimpleDateFormat format24 = new SimpleDateFormat("H:mm", Locale.US);
		private SimpleDateFormat format12 = new SimpleDateFormat("h:mm a", Locale.US);
		private int textPadding;
		private int sideMargin;
		private int centerMargin;
		private TableLayout tableLayout;

		public Body(Context context) {
			super(context);

			this.textPadding = ViewUtils.dpsToPixels(context, 10);
			// With textPadding p, the outer margins are 2p, and the gap between two half columns
			// totals 2p, p from each side.
			this.sideMargin = this.textPadding * 2;
			this.centerMargin = this.textPadding;

			// Reward is the location value times the reward rate, truncated to int; e.g. 2.5 x 3 =
			// 7.5 is shown as 7.
			int rewardAmount = (int) (DetailsFragment.this.location.value.doubleValue() * DetailsFragment.this.activityContext.getRewardRate());
			String rewardAmountText = SelreLixAssetsManager.REWARD_FORMAT.format(rewardAmount);
			String rewardType;

			// The singular type name is used only for exactly 1; 0 and all other amounts use the
			// plural.
			if (rewardAmount == 1) {
				rewardType = DetailsFragment.this.activityContext.getRewardType();
			} else {
				rewardType = DetailsFragment.this.activityContext.getRewardTypePlural();
			}

			this.tableLayout = new TableLayout(context);

			TableRow row1 = new TableRow(context);

			this.addLabelViewToRow(row1, "OFFER", 0.5F);
			this.addLabelViewToRow(row1, "LOCATION", 0.5F);

			this.tableLayout.addView(row1);

			TableRow row2 = new TableRow(context);

			this.addTextViewToRow(row2, rewardAmountText + " " + rewardType, 0.5F);
			this.addTextViewToRow(row2, DetailsFragment.this.location.name, 0.5F);

			this.tableLayout.addView(row2);

			TableRow row3 = new TableRow(context);

			this.addLabelViewToRow(row3, "ADDRESS", 1);

			this.tableLayout.addView(row3);

			TableRow row4 = new TableRow(context);

			this.addTextViewToRow(row4, DetailsFragment.this.location.address, 1);

			this.tableLayout.addView(row4);

			TableRow row5 = new TableRow(context);

			this.addLabelViewToRow(row5, "PHONE", 0.5F);
			this.addLabelViewToRow(row5, "OPEN NOW", 0.5F);

			this.tableLayout.addView(row5);

			TableRow row6 = new TableRow(context);

			this.addTextViewToRow(row6, DetailsFragment.this.location.phone, 0.5F);
			this.addTextViewToRow(row6, DetailsFragment.this.location.open ? "Yes" : "No", 0.5F);

			this.tableLayout.addView(row6);

			TableRow row7 = new TableRow(context);

			this.addLabelViewToRow(row7, "STORE HOURS", 1);

			this.tableLayout.addView(row7);

			// A day whose hours are missing or can't be parsed gets no row.
			this.addOpenHoursRow("MON", DetailsFragment.this.location.openMon, DetailsFragment.this.location.closeMon);
			this.addOpenHoursRow("TUE", DetailsFragment.this.location.openTue, DetailsFragment.this.location.closeTue);
			this.addOpenHoursRow("WED", DetailsFragment.this.location.openWed, DetailsFragment.this.location.closeWed);
			this.addOpenHoursRow("THU", DetailsFragment.this.location.openThu, DetailsFragment.this.location.closeThu);
			this.addOpenHoursRow("FRI", DetailsFragment.this.location.openFri, DetailsFragment.this.location.closeFri);
			this.addOpenHoursRow("SAT", DetailsFragment.this.location.openSat, DetailsFragment.this.location.closeSat);
			this.addOpenHoursRow("SUN", DetailsFragment.this.location.openSun, DetailsFragment.this.location.closeSun);

			TableRow row8 = new TableRow(context);

			this.addLabelViewToRow(row8, "MAP", 1);

			this.tableLayout.addView(row8);

			// The map row spans the full width, with margins on every side and a fixed 280 dp
			// height.
			TableRow row = new TableRow(context);
			TableRow.LayoutParams layoutParams = this.createLayoutParamsForColumn(row, 1);

			layoutParams.setMargins(this.sideMargin, this.sideMargin, this.sideMargin, this.sideMargin);
			layoutParams.height = ViewUtils.dpsToPixels(context, 280);

			// Stored on the fragment so loadMapImage and the receiver can reach it.
			DetailsFragment.this.mapView = new DetailsMapView(context);
			DetailsFragment.this.mapView.setEventListener(new DetailsMapViewEventListener());

			row.addView(DetailsFragment.this.mapView, layoutParams);

			this.tableLayout.addView(row);

			this.addView(
				this.tableLayout,
				new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT
				)
			);

			FrameLayout.LayoutParams bodyLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT
			);

			// Starts below the header so the top of the table isn't hidden behind it.
			bodyLayoutParams.topMargin = DetailsFragment.this.headerHeightInPixels;
			bodyLayoutParams.gravity = 0;

			this.setLayoutParams(bodyLayoutParams);
			this.setOverScrollMode(OVER_SCROLL_NEVER);
			this.setVerticalScrollBarEnabled(false);
		}

		/**
		 * Parses both times with the 24-hour format and reformats them in 12-hour form, e.g. 09:00
		 * and 17:30 become 9:00 AM ~ 5:30 PM. Nothing is added if either time is null, and a parse
		 * failure is caught, which skips that day.
		 */
		private void addOpenHoursRow(String day, String open, String close) {
			if (open != null && close != null) {
				try {
					Date date = this.format24.parse(open);
					String opening = this.format12.format(date);
					String closing;

					date = this.format24.parse(close);
					closing = this.format12.format(date);

					TableRow row = new TableRow(this.getContext());

					// Top padding only, so consecutive day rows stack tightly.
					this.addTextViewToRow(row, day, 0.2f, this.textPadding, 0);
					this.addTextViewToRow(row, opening + " ~ " + closing, 0.8f, this.textPadding, 0);

					this.tableLayout.addView(row);
				} catch (Exception e) {}
			}
		}

		/**
		 * Label cell with a fixed labelHeightInPixels height; LabelView draws its underline.
		 */
		private LabelView addLabelViewToRow(TableRow row, String text, float weight) {
			LabelView labelView = new LabelView(this.getContext());

			labelView.setText(text);
			labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			labelView.setTypeface(SelreLixAssetsManager.FONT_OPEN_SANS);
			labelView.setTextColor(0xFF988962);
			labelView.setGravity(Gravity.CENTER_VERTICAL);
			labelView.setPadding(0, this.textPadding, 0, 0);

			TableRow.LayoutParams layoutParams = this.createLayoutParamsForColumn(row, weight);

			layoutParams.height = DetailsFragment.this.labelHeightInPixels;

			row.addView(labelView, layoutParams);

			return labelView;
		}

		private TextView addTextViewToRow(TableRow row, String text, float weight, int topPadding, int bottomPadding) {
			TextView textView = new TextView(this.getContext());

			textView.setText(text);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			textView.setTypeface(SelreLixAssetsManager.FONT_AMBLE);
			textView.setTextColor(0xFF242626);
			textView.setPadding(0, topPadding, 0, bottomPadding);

			TableRow.LayoutParams layoutParams = this.createLayoutParamsForColumn(row, weight);

			// Width 0 with a weight makes the row split its space by weight, e.g. 0.5 and 0.5 for
			// two equal halves.
			layoutParams.width = 0;

			row.addView(textView, layoutParams);

			return textView;
		}

		private TextView addTextViewToRow(TableRow row, String text, float weight) {
			return this.addTextViewToRow(row, text, weight, this.textPadding, this.textPadding);
		}

		/**
		 * A weight below 1 marks a partial column. The row's first child gets side margin on the
		 * left and centre margin on the right, and a later child gets the reverse. Weight 1 spans
		 * the row with side margins on both sides. The child count is read before the view is
		 * added, so call order decides the side.
		 */
		private TableRow.LayoutParams createLayoutParamsForColumn(TableRow row, float weight) {
			TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, weight);

			if (weight < 1) {
				if (row.getChildCount() == 0) {
					layoutParams.leftMargin = this.sideMargin;
					layoutParams.rightMargin = this.centerMargin;
				} else {
					layoutParams.leftMargin = this.centerMargin;
					layoutParams.rightMargin = this.sideMargin;
				}
			} else {
				layoutParams.leftMargin = this.sideMargin;
				layoutParams.rightMargin = this.sideMargin;
			}

			return layoutParams;
		}
	}

	/**
	 * TextView that draws a 1-pixel line along its bottom edge in the label colour.
	 */
	private class LabelView extends TextView {
		private Paint borderPaint = new Paint();

		public LabelView(Context context) {
			super(context);

			this.borderPaint.setStyle(Paint.Style.STROKE);
			this.borderPaint.setColor(0xFF988962);
			this.borderPaint.setStrokeWidth(1);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			int width = this.getWidth();
			int height = this.getHeight();

			// Drawing at height - 1 keeps the line inside the view's bounds.
			canvas.drawLine(0, height - 1, width, height - 1, this.borderPaint);
		}
	}

	/**
	 * Handles download responses, considering only one whose requestId equals mapImageCacheKey. A
	 * returned file is saved under that key and loadMapImage reruns; a missing response or file
	 * sets the map to its error state.
	 */
	private class InternalActionResponseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle requestExtras = intent.getBundleExtra(SelreLix.RESPONSE_REQUEST_EXTRAS);

			if (
				DetailsFragment.this.mapImageCacheKey != null &&
				DetailsFragment.this.mapImageCacheKey.equals(requestExtras.get("requestId"))
			) {
				SelreLixResponse response = (SelreLixResponse) intent.getExtras().get(SelreLix.RESPONSE_DATA);

				if (response != null) {
					String filename = response.getResultByKey("file", String.class);

					if (filename != null) {
						SelreLixCacheManager.saveCacheFile(DetailsFragment.this.mapImageCacheKey, new File(filename));

						// Reruns the cache lookup, so the saved file is shown through the normal
						// path.
						DetailsFragment.this.loadMapImage();

						return;
					}
				}

				DetailsFragment.this.mapView.setState(DetailsMapView.State.ERROR);
			}
		}
	}

	/**
	 * Forwards map view events: a size change reloads the image for the new size, and the launch
	 * button opens an external map.
	 */
	private class DetailsMapViewEventListener implements DetailsMapView.IEventListener {
		@Override
		public void onSizeChanged() {
			DetailsFragment.this.loadMapImage();
		}

		/**
		 * Tries a geo URI first and then a web map URL, starting the first one that an installed
		 * activity resolves. If neither resolves, nothing is launched, and any exception is
		 * logged.
		 */
		@Override
		public void onLaunchButtonClick() {
			Intent intent = new Intent(Intent.ACTION_VIEW);

			try {
				// URL-encoded so that spaces or parentheses in the name don't break the query.
				String locationName = URLEncoder.encode(DetailsFragment.this.location.name, "UTF-8");
				String[] urls = new String[] {
					String.format(Locale.US, "geo:0,0?q=%.6f,%.6f(%s)&z=%d", DetailsFragment.this.location.latitude, DetailsFragment.this.location.longitude, locationName, MAP_ZOOM),
					String.format(Locale.US, "https://maps.google.com/maps?q=%s@%.6f,%.6f&t=m&z=%d", locationName, DetailsFragment.this.location.latitude, DetailsFragment.this.location.longitude, MAP_ZOOM)
				};

				for (String url : urls) {
					intent.setData(Uri.parse(url));

					if (intent.resolveActivity(DetailsFragment.this.getActivity().getPackageManager()) != null) {
						DetailsFragment.this.startActivity(intent);

						break;
					}
				}
			} catch (Exception e) {
				SelreLix.log("Unable to launch external activity to view the map.", e);
			}
		}
	}
}
