/*
 * Alpha animation whose opacity follows a list of keyframes rather than a single start and end. On
 * each frame, applyTransformation finds the keyframes around the current time and blends linearly
 * between their alpha values.
 */
package com.selrelix.vendors.android;

import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;

public class KeyframedAlphaAnimation extends AlphaAnimation
{
	private AnimationKeyframes<Keyframe> animationKeyframes = new AnimationKeyframes<Keyframe>();

	public KeyframedAlphaAnimation()
	{
		// These endpoints are not used, because applyTransformation is overridden.
		super(0.0f, 0.0f);
	}

	public void addKeyframe(float time, float alpha)
	{
		animationKeyframes.addKeyframe(new Keyframe(time, alpha));
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		AnimationKeyframes.KeyframesInfo<Keyframe> keyframesInfo = animationKeyframes.findKeyframes(interpolatedTime);
		float fromAlpha = keyframesInfo.fromKeyframe.alpha;
		float toAlpha = keyframesInfo.toKeyframe.alpha;

		// For example, from 0.2 to 1.0 at relative time 0.5 gives 0.6.
		float alpha = fromAlpha + ((toAlpha - fromAlpha) * keyframesInfo.relativeInterpolatedTime);

		t.setAlpha(alpha);
	}

	private static class Keyframe extends AnimationKeyframes.Keyframe
	{
		float alpha;

		Keyframe(float time, float alpha)
		{
			super(time);

			this.alpha = alpha;
		}
	}
}
