package com.selrelix.vendors.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class AnimationKeyframesTest {

    @Test
    public void findsTheSurroundingPairAndTheTimeBetweenThem() {
        AnimationKeyframes<AnimationKeyframes.Keyframe> keyframes = new AnimationKeyframes<>();
        AnimationKeyframes.Keyframe first = new AnimationKeyframes.Keyframe(0.2f);
        AnimationKeyframes.Keyframe second = new AnimationKeyframes.Keyframe(0.6f);
        AnimationKeyframes.Keyframe third = new AnimationKeyframes.Keyframe(1.0f);
        keyframes.addKeyframe(first);
        keyframes.addKeyframe(second);
        keyframes.addKeyframe(third);

        AnimationKeyframes.KeyframesInfo<AnimationKeyframes.Keyframe> info = keyframes.findKeyframes(0.5f);
        assertSame(first, info.fromKeyframe);
        assertSame(second, info.toKeyframe);
        assertEquals(0.75f, info.relativeInterpolatedTime, 1e-6);

        // On a keyframe, the blend starts from it.
        info = keyframes.findKeyframes(0.6f);
        assertSame(second, info.fromKeyframe);
        assertSame(third, info.toKeyframe);
        assertEquals(0f, info.relativeInterpolatedTime, 1e-6);

        // Before the first keyframe, its value holds.
        info = keyframes.findKeyframes(0.1f);
        assertSame(first, info.fromKeyframe);
        assertSame(first, info.toKeyframe);
        assertEquals(0f, info.relativeInterpolatedTime, 0);

        // Past the last keyframe, as an overshooting interpolator gives, its value holds.
        info = keyframes.findKeyframes(1.1f);
        assertSame(third, info.fromKeyframe);
        assertSame(third, info.toKeyframe);
        assertEquals(0f, info.relativeInterpolatedTime, 0);
    }
}
