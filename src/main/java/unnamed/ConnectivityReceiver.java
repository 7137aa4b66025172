/*
 * Keeps one flag between broadcasts so events are posted only when the state changes; repeated
 * broadcasts with the same state post nothing.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.greenrobot.eventbus.EventBus;

/**
 * Registered by MainApp for CONNECTIVITY_CHANGE. Losing the network posts OfflineEvent and
 * OfflineModeEvent; getting it back after a loss posts OfflineRefreshEvent.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    /**
     * Starts false, so a first broadcast while connected posts nothing.
     */
    private boolean offline;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network counts as disconnected, as does a network that is not yet connected.
        boolean connected = networkInfo != null && networkInfo.isConnected();
        if (!connected && !offline) {
            offline = true;
            EventBus.getDefault().post(new OfflineEvent());
            // Subscribers receive OfflineEvent first, then OfflineModeEvent.
            EventBus.getDefault().post(new OfflineModeEvent());
        } else if (connected && offline) {
            offline = false;
            EventBus.getDefault().post(new OfflineRefreshEvent());
        }
    }
}
