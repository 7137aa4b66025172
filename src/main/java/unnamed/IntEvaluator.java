package unnamed;

import android.animation.TypeEvaluator;

/**
 * This evaluator can be used to perform type interpolation between integer
 * values.
 */
public class IntEvaluator implements TypeEvaluator<Integer> {

    /**
     * This function returns the result of linearly interpolating the start and
     * end values, with <code>fraction</code> representing the proportion
     * between the start and end values. The calculation is a simple parametric
     * calculation: <code>result = x0 + t * (x1 - x0)</code>, where
     * <code>x0</code> is <code>startValue</code>, <code>x1</code> is
     * <code>endValue</code>, and <code>t</code> is <code>fraction</code>.
     *
     * @param fraction   The fraction from the starting to the ending values
     * @param startValue The start value.
     * @param endValue   The end value.
     * @return A linear interpolation between the start and end values, given the
     * <code>fraction</code> parameter.
     */
    @Override
    @SuppressWarnings("NumericCastThatLosesPrecision")
    public Integer evaluate(final float fraction, final Integer startValue, final Integer endValue) {
        final int startInt = startValue;
        // The cast truncates toward zero. Fraction 0.5 from 0 to 3 gives 1.5, which becomes 1;
        // from 0 to -3 it gives -1.5, which becomes -1. A null value fails when it is unboxed.
        return (int) (startInt + fraction * (endValue - startInt));
    }
}
