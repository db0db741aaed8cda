/*
 * Scale animation driven by keyframes, each with x and y factors and its own pivot specification.
 * initialize resolves every keyframe's pivot into pixels from the view and parent sizes. Each
 * frame finds the keyframes around the current time. It blends each axis between them and scales
 * about the target keyframe's pivot. The pivot is not blended, so it moves in one step when the
 * next segment starts.
 */
package com.selrelix.vendors.android;

import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

public class KeyframedScaleAnimation extends ScaleAnimation
{
	private AnimationKeyframes<Keyframe> animationKeyframes = new AnimationKeyframes<Keyframe>();

	public KeyframedScaleAnimation()
	{
		// Identity factors that are not used, because applyTransformation is overridden.
		super(1.0f, 1.0f, 1.0f, 1.0f);
	}

	public void addKeyframe(float time, float x, float y, int pivotXType, float pivotXValue, int pivotYType, float pivotYValue)
	{
		animationKeyframes.addKeyframe(new Keyframe(time, x, y, pivotXType, pivotXValue, pivotYType, pivotYValue));
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight)
	{
		super.initialize(width, height, parentWidth, parentHeight);

		for (Keyframe keyframe : animationKeyframes.getKeyframes())
		{
			// Same resolution as the rotation animation, for example RELATIVE_TO_PARENT 0.5 with a
			// parent height of 800 gives 400.
			keyframe.pivotX = resolveSize(keyframe.pivotXType, keyframe.pivotXValue, width, parentWidth);
			keyframe.pivotY = resolveSize(keyframe.pivotYType, keyframe.pivotYValue, height, parentHeight);
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		AnimationKeyframes.KeyframesInfo<Keyframe> keyframesInfo = animationKeyframes.findKeyframes(interpolatedTime);
		float x = 1.0f;
		float y = 1.0f;

		// matches the way the superclass determines which is scaled and which isn't so special cases such
		//	as 1.0f, 0.0f and 0.0f, 1.0f still work

		float fromX = keyframesInfo.fromKeyframe.x;
		float toX = keyframesInfo.toKeyframe.x;
		float fromY = keyframesInfo.fromKeyframe.y;
		float toY = keyframesInfo.toKeyframe.y;
		float px = keyframesInfo.toKeyframe.pivotX;
		float py = keyframesInfo.toKeyframe.pivotY;

		if (fromX != 1.0f || toX != 1.0f)
		{
	        // For example, from 1.0 to 2.0 at relative time 0.5 gives 1.5.
	        x = fromX + ((toX - fromX) * keyframesInfo.relativeInterpolatedTime);
		}

		if (fromY != 1.0f || toY != 1.0f)
		{
	        y = fromY + ((toY - fromY) * keyframesInfo.relativeInterpolatedTime);
		}

		// A 0,0 pivot scales about the origin, the same as setScale without a pivot.
		if (keyframesInfo.toKeyframe.pivotX == 0.0f && keyframesInfo.toKeyframe.pivotY == 0.0f)
		{
			t.getMatrix().setScale(x, y);
		}
		else
		{
			t.getMatrix().setScale(x, y, px, py);
		}
	}

	private static class Keyframe extends AnimationKeyframes.Keyframe
	{
		float x;
		float y;

		int pivotXType;
		float pivotXValue;
		int pivotYType;
		float pivotYValue;

		/**
		 * Pixel pivot, filled by initialize and 0 until then.
		 */
		float pivotX;
		float pivotY;

		Keyframe(float time, float x, float y, int pivotXType, float pivotXValue, int pivotYType, float pivotYValue)
		{
			super(time);

			this.x = x;
			this.y = y;

			this.pivotXType = pivotXType;
			this.pivotXValue = pivotXValue;
			this.pivotYType = pivotYType;
			this.pivotYValue = pivotYValue;
		}
	}
}
