/*
 * Interpolates a float value between keyframes for a given fraction of an animation's progress.
 * interpolate takes one of four paths. With exactly two keyframes it uses a cached fast path. At
 * or below 0 it extrapolates from the first two keyframes, and at or above 1 from the last two.
 * Otherwise it searches for the pair of keyframes that brackets the fraction. Each path blends its
 * pair either linearly or through the inherited evaluator when one is set. Copies and clones are
 * built from newly copied keyframes, so they share no keyframe objects with this set.
 */
package unnamed;

import android.view.animation.Interpolator;

import java.util.ArrayList;

class FloatKeyframeSet extends KeyframeSet {
    /**
     * These three values are filled from keyframes 0 and 1 on the first two-keyframe call, guarded
     * by firstTime, and reused on every later call.
     */
    private float firstValue;
    private float lastValue;
    private float deltaValue;
    private boolean firstTime = true;

    @Override
    public KeyframeSet copyKeyframeSet() {
        return copyFloatSet();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copyFloatSet();
    }

    public FloatKeyframeSet(final Keyframe.FloatKeyframe... keyframes) {
        super(keyframes);
    }

    @Override
    public Object getValue(final float fraction) {
        return interpolate(fraction);
    }

    /**
     * Builds the copy through the same constructor with fresh keyframe copies, so the new set
     * starts with firstTime true and fills its own cache.
     */
    public FloatKeyframeSet copyFloatSet() {
        final ArrayList<Keyframe> keyframes = this.keyframes;
        final int numKeyframes = this.keyframes.size();
        final Keyframe.FloatKeyframe[] newKeyframes = new Keyframe.FloatKeyframe[numKeyframes];
        for (int i = 0; i < numKeyframes; ++i) {
            newKeyframes[i] = (Keyframe.FloatKeyframe)keyframes.get(i).copy();
        }
        return new FloatKeyframeSet(newKeyframes);
    }

    public float interpolate(float fraction) {
        // With two keyframes, the set-level interpolator shapes the fraction, and the keyframes'
        // own fractions and interpolators are not consulted.
        if (this.numKeyframes == 2) {
            if (firstTime) {
                firstTime = false;
                firstValue = ((Keyframe.FloatKeyframe)this.keyframes.get(0)).getFloatValue();
                lastValue = ((Keyframe.FloatKeyframe)this.keyframes.get(1)).getFloatValue();
                deltaValue = lastValue - firstValue;
            }
            if (interpolator != null) {
                fraction = interpolator.getInterpolation(fraction);
            }
            if (this.evaluator == null) {
                return firstValue + fraction * deltaValue;
            } else {
                return ((Number) this.evaluator.evaluate(fraction, firstValue, lastValue)).floatValue();
            }
        }
        if (fraction <= 0.0f) {
            final Keyframe.FloatKeyframe prevKeyframe = (Keyframe.FloatKeyframe)this.keyframes.get(0);
            final Keyframe.FloatKeyframe nextKeyframe = (Keyframe.FloatKeyframe)this.keyframes.get(1);
            final float prevValue = prevKeyframe.getFloatValue();
            final float nextValue = nextKeyframe.getFloatValue();
            final float prevFraction = prevKeyframe.getFraction();
            final float nextFraction = nextKeyframe.getFraction();
            final Interpolator interpolator = nextKeyframe.getInterpolator();
            if (interpolator != null) {
                fraction = interpolator.getInterpolation(fraction);
            }
            // Below 0 the first interval is extended. With keyframes (0, 10) and (0.5, 20) and no
            // interpolator, fraction -0.5 gives interval -1 and value 0. The next keyframe's
            // interpolator acts on the raw fraction before this mapping.
            final float intervalFraction = (fraction - prevFraction) / (nextFraction - prevFraction);
            if (this.evaluator == null) {
                return prevValue + intervalFraction * (nextValue - prevValue);
            } else {
                return ((Number) this.evaluator.evaluate(intervalFraction, prevValue, nextValue)).floatValue();
            }
        } else if (fraction >= 1.0f) {
            final Keyframe.FloatKeyframe prevKeyframe = (Keyframe.FloatKeyframe)this.keyframes.get(this.numKeyframes - 2);
            final Keyframe.FloatKeyframe nextKeyframe = (Keyframe.FloatKeyframe)this.keyframes.get(this.numKeyframes - 1);
            final float prevValue = prevKeyframe.getFloatValue();
            final float nextValue = nextKeyframe.getFloatValue();
            final float prevFraction = prevKeyframe.getFraction();
            final float nextFraction = nextKeyframe.getFraction();
            final Interpolator interpolator = nextKeyframe.getInterpolator();
            if (interpolator != null) {
                fraction = interpolator.getInterpolation(fraction);
            }
            // Above 1 the last interval is extended in the same way. With (0.5, 20) and (1, 40),
            // fraction 1.2 gives interval 1.4 and value 48.
            final float intervalFraction = (fraction - prevFraction) / (nextFraction - prevFraction);
            if (this.evaluator == null) {
                return prevValue + intervalFraction * (nextValue - prevValue);
            } else {
                return ((Number) this.evaluator.evaluate(intervalFraction, prevValue, nextValue)).floatValue();
            }
        }
        Keyframe.FloatKeyframe prevKeyframe = (Keyframe.FloatKeyframe)this.keyframes.get(0);
        int i = 1;
        // Walks forward to the first keyframe whose fraction exceeds the input. For keyframes at
        // 0, 0.5 and 1 with values 10, 20 and 40, fraction 0.75 picks the pair at 0.5 and 1,
        // giving interval 0.5 and value 30.
        while (i < this.numKeyframes) {
            final Keyframe.FloatKeyframe nextKeyframe = (Keyframe.FloatKeyframe)this.keyframes.get(i);
            if (fraction < nextKeyframe.getFraction()) {
                final Interpolator interpolator = nextKeyframe.getInterpolator();
                float intervalFraction = (fraction - prevKeyframe.getFraction()) / (nextKeyframe.getFraction() - prevKeyframe.getFraction());
                if (interpolator != null) {
                    // The keyframe's interpolator is applied to the fraction after it is
                    // mapped into the interval.
                    intervalFraction = interpolator.getInterpolation(intervalFraction);
                }
                final float prevValue = prevKeyframe.getFloatValue();
                final float nextValue = nextKeyframe.getFloatValue();
                if (this.evaluator == null) {
                    return prevValue + intervalFraction * (nextValue - prevValue);
                }
                return ((Number) this.evaluator.evaluate(intervalFraction, prevValue, nextValue)).floatValue();
            } else {
                prevKeyframe = nextKeyframe;
                ++i;
            }
        }
        // Reached only when no keyframe fraction exceeds the input, as when the last keyframe sits
        // below 1; the last keyframe's value is then returned unchanged.
        return ((Number) this.keyframes.get(this.numKeyframes - 1).getValue()).floatValue();
    }
}
