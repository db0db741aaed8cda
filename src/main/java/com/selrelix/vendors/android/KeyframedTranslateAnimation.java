/*
 * Translation animation driven by keyframes, each giving an x and y offset as a type and value
 * pair. initialize resolves each pair into pixel deltas from the view and parent sizes.
 * applyTransformation blends the deltas of the keyframes around the current time and replaces the
 * transformation matrix with that translation. Only keyframes present when initialize runs get
 * pixel deltas; others stay at 0,0.
 */
package com.selrelix.vendors.android;

import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

public class KeyframedTranslateAnimation extends TranslateAnimation
{
	private AnimationKeyframes<Keyframe> animationKeyframes = new AnimationKeyframes<Keyframe>();

	public KeyframedTranslateAnimation()
	{
		// Zero deltas that are not used, because applyTransformation is overridden.
		super(0.0f, 0.0f, 0.0f, 0.0f);
	}

	public void addKeyframe(float time, int xType, float xValue, int yType, float yValue)
	{
		animationKeyframes.addKeyframe(new Keyframe(time, xType, xValue, yType, yValue));
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		AnimationKeyframes.KeyframesInfo<Keyframe> keyframesInfo = animationKeyframes.findKeyframes(interpolatedTime);
		float fromXDelta = keyframesInfo.fromKeyframe.xDelta;
		float fromYDelta = keyframesInfo.fromKeyframe.yDelta;
		float toXDelta = keyframesInfo.toKeyframe.xDelta;
		float toYDelta = keyframesInfo.toKeyframe.yDelta;

		// Starting from the from values keeps the exact position when both keyframes share an
		// offset.
		float x = fromXDelta;
        float y = fromYDelta;

        if (fromXDelta != toXDelta)
        {
	        // For example, from 0 to 100 pixels at relative time 0.3 gives 30.
	        x = fromXDelta + ((toXDelta - fromXDelta) * keyframesInfo.relativeInterpolatedTime);
        }

        if (fromYDelta != toYDelta)
        {
	        y = fromYDelta + ((toYDelta - fromYDelta) * keyframesInfo.relativeInterpolatedTime);
        }

        // setTranslate replaces any earlier content of the matrix.
        t.getMatrix().setTranslate(x, y);
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) 
	{
		super.initialize(width, height, parentWidth, parentHeight);

		for (Keyframe keyframe : animationKeyframes.getKeyframes())
		{
			// For example, RELATIVE_TO_PARENT 1.0 with a parent width of 480 gives 480 pixels.
			keyframe.xDelta = resolveSize(keyframe.xType, keyframe.xValue, width, parentWidth);
			keyframe.yDelta = resolveSize(keyframe.yType, keyframe.yValue, height, parentHeight);
		}
	}

	private static class Keyframe extends AnimationKeyframes.Keyframe
	{
		/**
		 * Pixel deltas, filled by initialize from the type and value fields below.
		 */
		float xDelta;
		float yDelta;

		int xType;
		float xValue;
		int yType;
		float yValue;

		Keyframe(float time, int xType, float xValue, int yType, float yValue)
		{
			super(time);

			this.xType = xType;
			this.xValue = xValue;

			this.yType = yType;
			this.yValue = yValue;
		}
	}
}
