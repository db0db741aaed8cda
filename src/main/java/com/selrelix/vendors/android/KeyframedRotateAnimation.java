/*
 * Rotation animation driven by keyframes, each with an angle and its own pivot specification.
 * initialize turns each keyframe's pivot type and value into pixels, using the view and parent
 * sizes. applyTransformation then blends the angle between the keyframes around the current time.
 * It rotates about the resolved pivot of the target keyframe. Only keyframes added before
 * initialize get resolved pivots; later ones keep a 0,0 pivot.
 */
package com.selrelix.vendors.android;

import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;

public class KeyframedRotateAnimation extends RotateAnimation
{
	private AnimationKeyframes<Keyframe> animationKeyframes = new AnimationKeyframes<Keyframe>();

	public KeyframedRotateAnimation()
	{
		// The superclass angles are not used, because applyTransformation is overridden.
		super(0.0f,0.0f);
	}

	public void addKeyframe(float time, float degrees, int pivotXType, float pivotXValue, int pivotYType, float pivotYValue)
	{
		animationKeyframes.addKeyframe(new Keyframe(time, degrees, pivotXType, pivotXValue, pivotYType, pivotYValue));
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) 
	{
		super.initialize(width, height, parentWidth, parentHeight);

		for (Keyframe keyframe : animationKeyframes.getKeyframes())
		{
			// resolveSize scales the value by the given size for relative types, for example
			// RELATIVE_TO_SELF 0.5 with a width of 200 gives 100.
			keyframe.pivotX = resolveSize(keyframe.pivotXType, keyframe.pivotXValue, width, parentWidth);
			keyframe.pivotY = resolveSize(keyframe.pivotYType, keyframe.pivotYValue, height, parentHeight);
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		AnimationKeyframes.KeyframesInfo<Keyframe> keyframesInfo = animationKeyframes.findKeyframes(interpolatedTime);
		float fromDegrees = keyframesInfo.fromKeyframe.degrees;
		float toDegrees = keyframesInfo.toKeyframe.degrees;

		// For example, 0 to 90 degrees at relative time 0.25 gives 22.5.
		float degrees = fromDegrees + ((toDegrees - fromDegrees) * keyframesInfo.relativeInterpolatedTime);

		// The pivot is taken from the target keyframe and is not blended. A 0,0 pivot is the same
		// as rotating about the origin.
		if (keyframesInfo.toKeyframe.pivotX == 0.0f && keyframesInfo.toKeyframe.pivotY == 0.0f)
		{
			t.getMatrix().setRotate(degrees);
		}
		else
		{
			t.getMatrix().setRotate(degrees, keyframesInfo.toKeyframe.pivotX, keyframesInfo.toKeyframe.pivotY);
		}
	}

	private static class Keyframe extends AnimationKeyframes.Keyframe
	{
		float degrees;

		int pivotXType;
		float pivotXValue;
		int pivotYType;
		float pivotYValue;

		/**
		 * Pixel pivot, filled by initialize from the type and value above.
		 */
		float pivotX;
		float pivotY;

		Keyframe(float time, float degrees, int pivotXType, float pivotXValue, int pivotYType, float pivotYValue)
		{
			super(time);

			this.degrees = degrees;

			this.pivotXType = pivotXType;
			this.pivotXValue = pivotXValue;
			this.pivotYType = pivotYType;
			this.pivotYValue = pivotYValue;
		}
	}
}
