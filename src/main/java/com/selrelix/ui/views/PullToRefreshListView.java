/*
 * Turns a downward drag from the top of the list into a refresh. dispatchTouchEvent records where
 * a pull starts and grows the throbber header with the finger through setThrobberHeight. On
 * release it either calls beginLoading and the listener, or closes the header again. The loading
 * flag set by beginLoading stops a new pull from starting until endLoading clears it.
 */
package com.selrelix.ui.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.ListView;

import com.selrelix.utils.ViewUtils;

/**
 * A ListView whose first header is a SelreLixThrobber. Pulling the list down from its top opens
 * the throbber; letting go once it is fully open starts loading and asks the listener to refresh.
 */
public class PullToRefreshListView extends ListView {
	public interface OnRefreshListener {
		void onRefresh();
	}

	/**
	 * In dp. The constructor converts it once to throbberHeightInPixels, which is both the fully
	 * open height and the release threshold.
	 */
	private static final int THROBBER_HEIGHT = 60;

	private OnRefreshListener onRefreshListener;
	private SelreLixThrobber throbber;
	private int throbberHeightInPixels;
	private boolean loading;
	/**
	 * The y of the touch that started a pull, or NaN while no pull is in progress.
	 */
	private float pullStartY = Float.NaN;

	public PullToRefreshListView(Context context) {
		super(context);

		throbberHeightInPixels = ViewUtils.dpsToPixels(context, THROBBER_HEIGHT);
		throbber = new SelreLixThrobber(context) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// A list measures a header that is 0 high without bounds, so the height is given
				// exactly.
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(getLayoutParams().height, MeasureSpec.EXACTLY));
			}
		};
		// A height of 0 keeps the header closed until a pull or beginLoading gives it one.
		throbber.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(throbber, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void beginLoading() {
		loading = true;
		setThrobberHeight(throbberHeightInPixels);
		// Filled after, so the throbber stays shown and its feet keep walking until endLoading.
		AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setDuration(250);
		fadeIn.setFillAfter(true);
		throbber.startAnimation(fadeIn);
	}

	public void endLoading() {
		loading = false;
		throbber.clearAnimation();
		setThrobberHeight(0);
	}

	/**
	 * Reads the pull here rather than in onTouchEvent, because a row that takes the first touch
	 * keeps the list's onTouchEvent from seeing it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// The list counts as at the top when position 0, the throbber itself, is first and
				// its top edge is not scrolled above the list. An empty list also counts.
				boolean atTop = getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
				pullStartY = !loading && atTop ? event.getY() : Float.NaN;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!Float.isNaN(pullStartY)) {
					// The throbber opens at half the finger's travel, up to its full height.
					int height = (int) ((event.getY() - pullStartY) / 2);
					setThrobberHeight(Math.max(0, Math.min(height, throbberHeightInPixels)));
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!Float.isNaN(pullStartY)) {
					pullStartY = Float.NaN;
					// Only a release, not a cancel, starts a load, and only once the header
					// reached its full height. Anything shorter springs back to 0.
					if (event.getActionMasked() == MotionEvent.ACTION_UP && throbber.getLayoutParams().height >= throbberHeightInPixels) {
						beginLoading();
						if (onRefreshListener != null) {
							onRefreshListener.onRefresh();
						}
					} else {
						setThrobberHeight(0);
					}
				}
				break;
		}
		return super.dispatchTouchEvent(event);
	}

	private void setThrobberHeight(int height) {
		// Changes the layout params in place. requestLayout makes the list measure the header
		// again at the new exact height.
		throbber.getLayoutParams().height = height;
		throbber.requestLayout();
	}
}
