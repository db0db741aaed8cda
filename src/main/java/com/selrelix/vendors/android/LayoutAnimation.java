/*
 * Animates a view's real layout parameters, its margins and its width and height, so the layout
 * itself changes as the animation runs. The constructor records the starting size and margins from
 * the view's current LayoutParams. moveTo and sizeTo store the distance from those starts, reverse
 * flips the direction, and play starts the animation on the same view. Each frame writes start
 * plus distance times time into the shared LayoutParams object and sets it back on the view. The
 * builder methods can be chained in any order before play, since only applyTransformation reads
 * their results.
 */
package com.selrelix.vendors.android;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class LayoutAnimation extends Animation
{
	/**
	 * The view's own params object, changed in place on every frame.
	 */
	private ViewGroup.LayoutParams layoutParams;
	private ViewGroup.MarginLayoutParams marginLayoutParams;

	private int fromWidth;
	private int fromHeight;
	private int fromLeft;
	private int fromTop;

	/**
	 * Target minus start, as stored by sizeTo and moveTo.
	 */
	private int widthDiff;
	private int heightDiff;
	private int topDiff;
	private int leftDiff;

	private View view;

	private boolean isReversed;
	private boolean moved;
	private boolean resizeWidth;
	private boolean resizeHeight;

	public LayoutAnimation(View view)
	{
		// Uses a default duration of 500 milliseconds.
		this(view, 500);
	}

	public LayoutAnimation(View view, int duration)
	{
		this.view = view;

		this.layoutParams = view.getLayoutParams();

		// Margins are recorded only when the params support them; otherwise moveTo has no effect,
		// because applyTransformation checks for marginLayoutParams.
		if (this.layoutParams instanceof ViewGroup.MarginLayoutParams)
		{
			this.marginLayoutParams = (ViewGroup.MarginLayoutParams)layoutParams;
			this.fromLeft = this.marginLayoutParams.leftMargin;
			this.fromTop = this.marginLayoutParams.topMargin;
		}

		// The start size can be MATCH_PARENT or WRAP_CONTENT (-1, -2), so sizeTo(300, ...) from -1
		// stores a difference of 301.
		this.fromWidth = this.layoutParams.width;
		this.fromHeight = this.layoutParams.height;

		// Ensure that the views new position and size remains after the animation has ceased
		setFillAfter(true);
		setDuration(duration);
	}

	public LayoutAnimation moveTo(int top, int left)
	{
		this.moved = true;
		// Parameters are top then left, and both are measured from the margins recorded in the
		// constructor.
		this.topDiff = top - this.fromTop;
		this.leftDiff = left - this.fromLeft;

		return this;
	}

	public LayoutAnimation sizeTo(int width, int height)
	{
		// A negative target leaves that dimension alone, so sizeTo(-1, 200) animates only the
		// height.
		this.resizeWidth = width >= 0;
		this.resizeHeight = height >= 0;
		this.widthDiff = width - this.fromWidth;
		this.heightDiff = height - this.fromHeight;

		return this;
	}

	public LayoutAnimation reverse()
	{
		// Toggles, so calling it twice restores the forward direction.
		this.isReversed = !this.isReversed;

		return this;
	}

	public LayoutAnimation play()
	{
		// startAnimation attaches this animation to the view given to the constructor.
		this.view.startAnimation(this);

		return this;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		if (this.isReversed)
		{
			// When reversed, time 0.25 becomes 0.75, so the view runs from the target back to the
			// start.
			interpolatedTime = 1.0f - interpolatedTime;
		}

		// Update the left & top margins of the view (where appropriate) & the width & height of the view, as necessary

		if (this.moved && this.marginLayoutParams != null)
		{
			// The int cast truncates, so a distance of 50 at time 0.33 adds 16 to fromTop.
			this.marginLayoutParams.topMargin = (int)(this.topDiff * interpolatedTime) + this.fromTop;
			this.marginLayoutParams.leftMargin = (int)(this.leftDiff * interpolatedTime) + this.fromLeft;
		}

		if (this.resizeWidth)
		{
			// For example, from 100 to 300 at time 0.5 gives a width of 200.
			this.layoutParams.width = (int)(this.widthDiff * interpolatedTime) + this.fromWidth;
		}

		if (this.resizeHeight)
		{
			this.layoutParams.height = (int)(this.heightDiff * interpolatedTime) + this.fromHeight;
		}

		// Update the view

		this.view.setLayoutParams(this.layoutParams);
	}

	public LayoutAnimation duplicate()
	{
		try
		{
			// The copy shares the same view and LayoutParams objects, so two copies running at
			// once write to the same params.
			LayoutAnimation layoutAnimation = (LayoutAnimation)super.clone();

			layoutAnimation.fromWidth = this.fromWidth;
			layoutAnimation.fromHeight = this.fromHeight;
			layoutAnimation.fromLeft = this.fromLeft;
			layoutAnimation.fromTop = this.fromTop;

			layoutAnimation.heightDiff = this.heightDiff;
			layoutAnimation.widthDiff = this.widthDiff;
			layoutAnimation.leftDiff = this.leftDiff;
			layoutAnimation.topDiff = this.topDiff;

			layoutAnimation.layoutParams = this.layoutParams;
			layoutAnimation.marginLayoutParams = this.marginLayoutParams;

			layoutAnimation.view = this.view;

			layoutAnimation.isReversed = this.isReversed;
			layoutAnimation.moved = this.moved;
			layoutAnimation.resizeWidth = this.resizeWidth;
			layoutAnimation.resizeHeight = this.resizeHeight;

			return layoutAnimation;
		}
		catch (Exception e)
		{
			// Callers get null if cloning fails.
			return null;
		}
	}
}
