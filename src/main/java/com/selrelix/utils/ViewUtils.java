/*
 * Converts dp sizes to whole pixels for the current display, as PullToRefreshListView does for its
 * header.
 */
package com.selrelix.utils;

import android.content.Context;

public class ViewUtils
{
	/**
	 * Converts density-independent pixels to whole pixels by the display density, rounded to the
	 * nearest pixel. For example, 10 dp at density 1.5 gives 15 px.
	 */
	public static int dpsToPixels(Context context, int dps)
	{
		return Math.round(dps * context.getResources().getDisplayMetrics().density);
	}
}
