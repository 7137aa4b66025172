package unnamed;

import java.util.ArrayList;

/**
 * Base animator with a listener list that is created lazily. Clones go through copy().
 */
public abstract class Animator implements Cloneable {
    /**
     * Stays null until the first addListener call, and copies of an animator without listeners
     * keep it null.
     */
    ArrayList<AnimatorListener> listeners = null;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }

    public void addListener(final AnimatorListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        // Duplicates are not checked, so a listener added twice is held twice.
        listeners.add(listener);
    }

    /**
     * Creates a copy of this animator with its own list holding the same listeners.
     *
     * @return A copy of the animator for which this method is invoked.
     */
    public Animator copy() {
        try {
            // This is a shallow clone: subclass fields are shared with the original. Only the
            // listener list is replaced, so adding to a copy leaves the original unchanged, while
            // the listener objects themselves are shared.
            final Animator anim = (Animator) super.clone();
            if (listeners != null) {
                final ArrayList<AnimatorListener> oldListeners = listeners;
                anim.listeners = new ArrayList<>();
                int numListeners = oldListeners.size();
                for (int i = 0; i < numListeners; ++i) {
                    anim.listeners.add(oldListeners.get(i));
                }
            }
            return anim;
        } catch (final CloneNotSupportedException e) {
            // The class implements Cloneable, so super.clone() cannot throw here.
            throw new AssertionError();
        }
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void onStart() {
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void onEnd() {
    }

    /**
     * <p>An animation listener receives notifications from an animation.</p>
     */
    public static interface AnimatorListener {

        /**
         * <p>Notifies the start of the animation.</p>
         *
         * @param animation The started animation.
         */
        void onAnimationStart(Animator animation);

        /**
         * <p>Notifies the end of the animation.</p>
         *
         * @param animation The animation which reached its end.
         */
        void onAnimationEnd(Animator animation);

        /**
         * <p>Notifies the cancellation of the animation.</p>
         *
         * @param animation The animation which was canceled.
         */
        void onAnimationCancel(Animator animation);

        /**
         * <p>Notifies the repetition of the animation.</p>
         *
         * @param animation The animation which was repeated.
         */
        void onAnimationRepeat(Animator animation);
    }
}
