/*
 * Full-size view that swallows touches: it asks for MATCH_PARENT in both directions, and
 * onTouchEvent below consumes every event.
 */
package com.selrelix.ui.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Special view to block interaction with the underlying views.
 */
public class BlockerView extends View {
	public BlockerView(Context context) {
		super(context);
		
		this.setLayoutParams(new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, 
			ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true marks each touch as handled, so views underneath never receive it.
		return true;
	}
}
