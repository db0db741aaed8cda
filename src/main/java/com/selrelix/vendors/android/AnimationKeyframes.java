package com.selrelix.vendors.android;

import java.util.ArrayList;

/**
 * Holds a list of keyframes ordered by time and finds the pair surrounding a given interpolated time.
 */
public class AnimationKeyframes <K extends AnimationKeyframes.Keyframe>
{
	private ArrayList<K> keyframes = new ArrayList<K>();

	public AnimationKeyframes()
	{
	}

	public void addKeyframe(K k)
	{
		keyframes.add(k);
	}

	public ArrayList<K> getKeyframes()
	{
		return keyframes;
	}

	/**
	 * At least one keyframe is required, because get(0) throws on an empty list. Keyframes must be
	 * added in ascending time. Before the first keyframe and after the last, that keyframe's value
	 * holds.
	 */
	public KeyframesInfo<K> findKeyframes(float interpolatedTime)
	{
		KeyframesInfo<K> keyframesInfo = new KeyframesInfo<K>();
		keyframesInfo.fromKeyframe = keyframes.get(0);
		keyframesInfo.toKeyframe = keyframesInfo.fromKeyframe;

		for (K keyFrame : keyframes)
		{
			// Past the last keyframe, both ends are the last one, so its value holds.
			if (interpolatedTime >= keyFrame.time)
			{
				keyframesInfo.fromKeyframe = keyFrame;
				keyframesInfo.toKeyframe = keyFrame;
				continue;
			}

			keyframesInfo.toKeyframe = keyFrame;

			break;
		}

		float blend = keyframesInfo.toKeyframe.time - keyframesInfo.fromKeyframe.time;

		// Example: from at 0.2, to at 0.6, time 0.5 gives (0.5 - 0.2) / 0.4 = 0.75. Equal times
		// give 0, avoiding a division by zero.
		keyframesInfo.relativeInterpolatedTime = blend == 0.0f ? 0.0f : (interpolatedTime - keyframesInfo.fromKeyframe.time) / blend;

		return keyframesInfo;
	}

	public static class Keyframe 
	{
		public float time;

		public Keyframe(float time)
		{
			this.time = time;
		}
	}

	public static class KeyframesInfo <K extends Keyframe>
	{
		public K fromKeyframe;
		public K toKeyframe;
		public float relativeInterpolatedTime;
	}
}
