/*
 * Base for portal fragments that keeps linkId and itemId across recreation and tracks API
 * callbacks so they are cancelled when the fragment pauses. It also adds a loading overlay to
 * enter animations. Subclasses call registerListener before enqueueing a request. The static
 * animating flag is shared by all instances; it is reset in onCreate and onPause, and while it is
 * false the delayed animation step shows the overlay.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;

import com.zenlatia.Api;
import com.zenlatia.MainApp;
import com.zenlatia.portal.PortalActivityMain;
import com.zenlatia.seh.R;

import java.util.HashSet;
import java.util.Set;

public abstract class BaseFragment extends Fragment {

    protected int linkId;
    protected int itemId;

    private final Set<ApiCallback> listeners = new HashSet<>();
    public static boolean animating;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over arguments; with neither present, both ids stay 0.
        if (savedInstanceState == null) {
            if (getArguments() != null) {
                linkId = getArguments().getInt("linkId", 0);
                itemId = getArguments().getInt("id", 0);
            }
        }
        else {
            linkId = savedInstanceState.getInt("linkId");
            itemId = (savedInstanceState.getInt("id", 0));
        }
        animating = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the ids under the same keys that onCreate reads back.
        outState.putInt("linkId", linkId);
        outState.putInt("id", itemId);
    }

    /**
     * Only hides the shared loading indicator; registered callbacks are cleared in onPause.
     */
    public void clearSharedListeners() { ApiCallback.hideLoading(); }

    @Override
    public void onPause() {
        // Cancels and forgets every callback registered through registerListener before the pause
        // completes.
        clearListeners();
        animating = false;
        super.onPause();
    }

    /**
     * Remembers the callback for cancellation and returns the shared MainApp.portalApi to enqueue
     * the request on.
     */
    protected Api.PortalApi registerListener(ApiCallback callback) {
        listeners.add(callback);
        return MainApp.portalApi;
    }

    public void clearListeners() {
        for (ApiCallback clearListener : listeners)
        {
            clearListener.cancel();
        }
        listeners.clear();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, final int nextAnim) {
        // No custom handling is applied when there is no animation, or for go_right and
        // right_to_left, which are the pop animations in the back-stack transactions such as the
        // one in ConversationsFragment.
        if(nextAnim != 0 && nextAnim != R.anim.go_right && nextAnim != R.anim.right_to_left) {

            Animation animation = AnimationUtils.loadAnimation(PortalActivityMain.currentActivity, nextAnim);
            if (enter && animation != null) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Halfway through an enter animation, the background image and the
                        // progress bar appear unless animating has been set by then. Exit
                        // animations get no such listener.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!animating) {
                                    PortalActivityMain.hidingBackgroundImage.setVisibility(View.VISIBLE);
                                    PortalActivityMain.progressBar.setVisibility(View.VISIBLE);
                                }
                            }
                        }, animation.getDuration() / 2);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) { }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                });
                AnimationSet anim = new AnimationSet(false);
                anim.addAnimation(animation);
                return anim;
            }
            return animation;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }
}
