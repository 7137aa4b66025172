/*
 * Base Retrofit callback that parses a raw ResponseBody into a JSONObject and routes it to
 * onSuccess, onError or onInterrupted. Each constructor stores the new instance in
 * MainApp.networkState, so that field holds the most recently created callback. onResponse checks
 * cancellation first, then follows a server redirect if one is present. It then treats a response
 * carrying the X-ZenlaTia-Auth header, which CacheInterceptor turns into a user-info dialog, as an
 * error. onFailure shows an error dialog only for non-cancelable calls and hides the loading UI
 * before reporting the error. cancel only sets a flag that is read when the call finishes.
 */
package unnamed;

import android.os.Process;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;

import com.zenlatia.MainApp;
import com.zenlatia.portal.PortalActivityMain;
import com.zenlatia.seh.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class ApiCallback implements Callback<ResponseBody> {

    protected Response response;
    /**
     * Set by cancel() and honoured only while cancelable is true, so a non-cancelable callback
     * still delivers its result after cancel().
     */
    private boolean cancelled = false;
    private boolean cancelable = true;

    public abstract void onSuccess(JSONObject response);

    public abstract void onError();

    public void onInterrupted() {
    }

    public ApiCallback(){
        super();
        MainApp.networkState = this;
    }

    /**
     * Passing false makes the callback ignore cancel(). On a network failure it also shows an
     * error dialog naming the API resource.
     */
    public ApiCallback(boolean cancelable) {
        super();
        this.cancelable = cancelable;
        MainApp.networkState = this;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        JSONObject json = null;

        this.response = response;
        // A cancelled call skips both onSuccess and onError. Any pending user-info dialog is
        // dismissed unless the activity is stopped, and then onInterrupted runs.
        if (this.cancelled && this.cancelable) {
            Log.d("CANCELABLE", call.request().url() + " : INTERRUPTED !");
            if (CacheInterceptor.userInfoDialog != null && !PortalActivityMain.stopped)
                CacheInterceptor.userInfoDialog.dismiss();

            this.onInterrupted();
            return;
        }
        if (this.response.body() != null) {

            json = AppUtils.parseJsonResponse(response);

            if (json != null) {
                // optString returns an empty string when the key is absent, so only a non-empty
                // redirect value leads to navigation.
                String redirect = json.optString("redirect");

                // Redirects are not followed on lowest-priority threads
                if (!redirect.isEmpty() && Process.getThreadPriority(Process.myTid()) < 18) {
                    // The current fragment is popped before the redirect target opens, so the
                    // target replaces the screen that issued the request; neither onSuccess nor
                    // onError is called.
                    PortalActivityMain.getPortalFragmentManager().popBackStack();
                    FeatureNavigator.openFeature(redirect);
                    return;
                }
            }
        }

        // This check runs after the redirect, so a redirect wins. The same header makes
        // CacheInterceptor open a user-info dialog, and here it makes the caller get onError even
        // when the body parsed.
        if (response.headers().get("X-ZenlaTia-Auth") != null) {
            Log.d("DialogUserInfos", "set callback : " + call.request().url());
            this.onError();
            return;
        }
        // When the body is missing or cannot be parsed as JSON, onError is called.
        if (json != null)
            this.onSuccess(json);
        else
            this.onError();
    }

    /**
     * BaseFragment.animating is set before posting to the UI thread, because view visibility is
     * changed there. splashScreen is nulled after hiding it, so later calls skip it.
     */
    public static void hideLoading() {
        BaseFragment.animating = true;
        PortalActivityMain.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PortalActivityMain.progressBar.setVisibility(View.GONE);
                PortalActivityMain.hidingBackgroundImage.setVisibility(View.GONE);
                if(PortalActivityMain.splashScreen != null) {
                    PortalActivityMain.splashScreen.setVisibility(View.GONE);
                    PortalActivityMain.splashScreen = null;
                }
        }
        });
    }


    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        Request originalRequest = call.request();

        // A cancelled cancelable call only dismisses the loading dialog and returns, without
        // hideLoading or onError.
        if (this.cancelled && this.cancelable) {
            if (CacheInterceptor.loadingDialog != null && !PortalActivityMain.stopped)
                CacheInterceptor.loadingDialog.dismiss();
            return;
        } else {
            if(!this.cancelable) {
                // Extracts the path segment after api/v1.1/ for the dialog title. For
                // .../api/v1.1/restaurants/12, group 2 is restaurants; with no match, the title
                // ends in an empty name.
                Matcher matcher = Pattern.compile("(api/v1.1/)([^/]*)/").matcher(originalRequest.url().toString());
                String url = matcher.find() ? matcher.group(2) : "";
                DialogFragment dialog = SuccessDialogFragment.newInstance(
                        PortalActivityMain.currentActivity.getString(R.string.error_title) + " : " + url,
                        "Une erreur est survenue durant l'envoi de la requ\u00eate, veuillez r\u00e9essayer",
                        PortalActivityMain.currentActivity.getString(R.string.ic_modalerror), false);
                // While the activity is stopped, the dialog is queued in pendingDialogs rather
                // than shown.
                if (PortalActivityMain.stopped)
                    PortalActivityMain.pendingDialogs.add(dialog);
                else
                    dialog.show(PortalActivityMain.fragmentActivity.getSupportFragmentManager(), "dialog_failure");
            }

        }
        // Reached for every failure except a cancelled cancelable call, whether or not a dialog
        // was shown.
        this.hideLoading();
        this.onError();
    }

    public void cancel() {
        this.cancelled = true;
    }

}
