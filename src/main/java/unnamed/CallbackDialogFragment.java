/*
 * Dialog-fragment base that cancels and drops its tracked API callbacks when paused.
 * clearSharedListeners only hides the shared loading indicator.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.HashSet;
import java.util.Set;

public abstract class CallbackDialogFragment extends DialogFragment {
    private final Set<ApiCallback> listeners = new HashSet<>();

    @Override public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }

    @Override
    public void onPause() {
        // Callbacks are cancelled before the superclass pause runs.
        clearListeners();
        super.onPause();
    }

    public void clearSharedListeners() { ApiCallback.hideLoading(); }

    public void clearListeners() {
        for (ApiCallback clearListener : listeners)
        {
            clearListener.cancel();
        }
        listeners.clear();
    }
}
