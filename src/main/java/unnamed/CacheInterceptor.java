/*
 * OkHttp interceptor that chooses between network and cache for each request and opens dialogs
 * based on response headers. When connectivity is available it proceeds normally and builds a
 * UserInfoDialog if the X-ZenlaTia-Auth header is present. It also refetches from the network when
 * a cached response's release header differs from the current user's version. When there is no
 * network or the call times out, it retries with a forced-cache request. ApiCallback reads the
 * static dialog fields to dismiss them when a call is cancelled or fails.
 */
package unnamed;

import android.util.Log;

import com.zenlatia.MainApp;
import com.zenlatia.portal.PortalActivityMain;
import com.zenlatia.seh.R;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class CacheInterceptor implements Interceptor {

    public static OfflineRetryDialogFragment loadingDialog;
    public static UserInfoDialog userInfoDialog;

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Cleared on each request so that a dialog from an earlier response is not picked up. With
        // several calls in flight, the field holds the latest one.
        userInfoDialog = null;
        Request request = chain.request();
        Response response;

        try {
            AppUtils.checkConnectivity();
            response = chain.proceed(request);

            if (response.header("X-ZenlaTia-Auth") != null) {

                // Bitmask of the field names found in the header by substring match: phone 1,
                // firstname 2, lastname 4, email 8, roomnumber 16, useroutside 32. A header naming
                // firstname and email gives 2 + 8 = 10.
                int state = 0;
                if (response.header("X-ZenlaTia-Auth").contains("firstname")) state += 0b10;
                if (response.header("X-ZenlaTia-Auth").contains("lastname")) state += 0b100;
                if (response.header("X-ZenlaTia-Auth").contains("email")) state += 0b1000;
                if (response.header("X-ZenlaTia-Auth").contains("phone")) state += 0b1;
                if (response.header("X-ZenlaTia-Auth").contains("roomnumber")) state += 0b10000;
                if (response.header("X-ZenlaTia-Auth").contains("useroutside")) state += 0b100000;

                userInfoDialog = UserInfoDialog.newInstance(request, chain, state, 1);
                if(!PortalActivityMain.stopped)
                    userInfoDialog.show(PortalActivityMain.fragmentActivity.getSupportFragmentManager(), "dialog_infos");
            }

            // A cached response is replaced only when its release header differs from a non-empty
            // user version. The cached response is closed before the second proceed.
            if(response.cacheResponse() != null && response.header("X-ZenlaTia-Release") != null && !MainApp.getCurrentUser().getVersion().isEmpty() &&
                    !response.header("X-ZenlaTia-Release").contentEquals(MainApp.getCurrentUser().getVersion()))
            {
                request = request.newBuilder().cacheControl(CacheControl.FORCE_NETWORK).build();
                response.close();
                response = chain.proceed(request);
            }

            Log.d("cache", "url : " + request.url() + " ; Network: "+ (response.networkResponse() != null) + "   ; Cache: "+ (response.cacheResponse() != null));

        } catch (NoNetworkException e) {
            e.printStackTrace();

            // When a forced-cache request misses, OkHttp returns a synthetic 504 with no
            // cacheResponse. The check below uses that to show the offline-unavailable dialog for
            // foreground GET requests; requests with a BG-REQUEST header stay silent.
            request = request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build();
            response = chain.proceed(request);

            if(request.method().contentEquals("GET") && request.header("BG-REQUEST") == null && response.cacheResponse() == null)
                MessageDialogFragment.newInstance(PortalActivityMain.currentActivity.getString(R.string.offline_data_not_available_title), PortalActivityMain.currentActivity.getString(R.string.offline_data_not_available_text),true).show(PortalActivityMain.fragmentActivity.getSupportFragmentManager(), "dialog_not_available");

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // A timed-out request falls back to the cache in the same way, but no dialog is shown.
            request = request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build();
            response = chain.proceed(request);

            if (response.cacheResponse() == null && request.header("BG-REQUEST") == null)
                request.url().toString().contains("track?");
        }

        Log.d("return", "response");
        return response;
    }
}
