package unnamed;

import android.animation.TypeEvaluator;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The keyframes of one animated value; FloatKeyframeSet (an unused copy of library animation code)
 * extends it, so it holds just what that subclass reads.
 */
abstract class KeyframeSet implements Cloneable {
    int numKeyframes;
    ArrayList<Keyframe> keyframes;
    Interpolator interpolator;
    TypeEvaluator evaluator;

    public KeyframeSet(final Keyframe... keyframes) {
        this.numKeyframes = keyframes.length;
        this.keyframes = new ArrayList<>(Arrays.asList(keyframes));
    }

    public abstract KeyframeSet copyKeyframeSet();

    public abstract Object getValue(float fraction);
}
