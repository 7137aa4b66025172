package unnamed;

import android.view.animation.Interpolator;

/**
 * A time/value pair for an animation, with an optional interpolator for the interval
 * preceding it.
 */
public abstract class Keyframe implements Cloneable {

    /**
     * The fraction at which the animation should be at this keyframe's value. This should be
     * a value between 0 and 1, where 0 represents the start of the animation and 1 represents
     * the end.
     */
    float fraction;

    /**
     * The type of the value in this Keyframe.
     */
    Class valueType;

    /**
     * The optional time interpolator for the interval preceding this keyframe.
     */
    private Interpolator interpolator = null;

    /**
     * Whether this keyframe was given a value.
     */
    boolean hasValue = false;

    /**
     * Delegates to copy(), so each subclass decides how it is duplicated.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * Constructs a Keyframe object with the given float time/value pair.
     * @param fraction The time, expressed as a value between 0 and 1, representing the fraction
     * of time elapsed of the overall animation duration.
     * @param value The float value that the animation should have at that time in the animation.
     *
     * @return A Keyframe object with the given time/value pair.
     */
    public static Keyframe ofFloat(final float fraction, final float value) {
        // The keyframe is marked as having a value.
        return new FloatKeyframe(fraction, value);
    }


    /**
     * Constructs a float Keyframe object with the given time and no value.
     * @param fraction The time, expressed as a value between 0 and 1, representing the fraction
     * of time elapsed of the overall animation duration.
     * @return A Keyframe object with the given time.
     */
    public static Keyframe ofFloat(final float fraction) {
        // The value stays 0 and hasValue stays false.
        return new FloatKeyframe(fraction);
    }

    /**
     * Gets the fraction corresponding to when this keyframe occurs in relation to the total
     * duration of the animation.
     *
     * @return the fraction corresponding to when this keyframe occurs in relation to the total
     * duration of the animation.
     */
    public float getFraction() {
        return fraction;
    }

    /**
     * Gets the optional interpolator for the interval preceding this keyframe.
     * @return the optional interpolator for the interval preceding this keyframe.
     */
    public Interpolator getInterpolator() {
        return interpolator;
    }

    /**
     * Sets the optional interpolator for the interval preceding this keyframe.
     *
     * @param interpolator the optional interpolator for the interval preceding this keyframe.
     */
    public void setInterpolator(final Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    /**
     * @return The value of this Keyframe.
     */
    public abstract Object getValue();

    /**
     * Must return a new keyframe with the same fraction, value and interpolator.
     */
    public abstract Keyframe copy();

    /**
     * This subclass of Keyframe holds a float value.
     */
    static class FloatKeyframe extends Keyframe {
        /**
         * The value of the animation at the time of this keyframe.
         */
        float value;

        FloatKeyframe(final float fraction, final float value) {
            this.fraction = fraction;
            this.value = value;
            // The primitive float type is used here, not Float.
            valueType = float.class;
            hasValue = true;
        }

        /**
         * No value is given, so value keeps its default of 0 and hasValue stays false.
         */
        FloatKeyframe(final float fraction) {
            this.fraction = fraction;
            valueType = float.class;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copyFloatKeyframe();
        }

        @Override
        public Keyframe copy() {
            return copyFloatKeyframe();
        }

        public FloatKeyframe copyFloatKeyframe() {
            // The copy uses the value constructor only when the source has a value, so hasValue
            // matches the source. The interpolator instance is shared, not copied.
            final FloatKeyframe kfClone = hasValue ? new FloatKeyframe(getFraction(), value)
                    : new FloatKeyframe(getFraction());
            kfClone.setInterpolator(getInterpolator());
            return kfClone;
        }

        /**
         * Gets the value for this Keyframe.
         *
         * @return The value for this Keyframe.
         */
        public float getFloatValue() {
            return value;
        }

        @Override
        public Object getValue() {
            // Returned boxed as a Float. Callers such as FloatKeyframeSet read it back through
            // Number.
            return value;
        }
    }
}
