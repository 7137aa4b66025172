/*
 * Hosts a web check-in portal in a WebView, but only for a few app codes. For those codes it
 * builds the portal URL from a base chosen by app code, a check-in path and the device language.
 * The WebView stays hidden behind a loader until a page finishes loading. Navigations to
 * access-key URLs are intercepted to start a visit. A back-press hook on MainActivity sends back
 * presses into the page's own history handling. For other app codes, the inflated layout is
 * returned with nothing set up.
 */
package unnamed;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zenlatia.MainApp;
import com.zenlatia.model.BackStackFunction;
import com.zenlatia.seh.R;
import com.zenlatia.ui.MainActivity;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class OnlineCheckinFragment extends Fragment {

    /**
     * Both references stay null for app codes that skip setup, and the back-press hook checks for
     * that.
     */
    private WeakReference<WebView> webView;
    private WeakReference<ProgressBar> progressBar;
    private Boolean pageLoaded = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_online_checkin, container, false);

        // Only these app codes configure the WebView. For any other code the layout is returned as
        // inflated, and no back-press hook is installed.
        if (MainApp.getInstance().getString(R.string.app_code).equals("amac") || MainApp.getInstance().getString(R.string.app_code).equals("mmv") || MainApp.getInstance().getString(R.string.app_code).equals("tohapi")) {
            // Pick the check-in portal for this app code.
            String loadURL;

            if (MainApp.getInstance().getString(R.string.app_code).equals("amac")) {

                loadURL = "https://app.first-portal.example/";
            } else if (MainApp.getInstance().getString(R.string.app_code).equals("homair")) {

                loadURL = "https://my.second-portal.example/";
            } else if (MainApp.getInstance().getString(R.string.app_code).equals("tohapi")) {

                loadURL = "https://service.third-portal.example/";
            } else {
                loadURL = "https://portal.fourth-portal.example/";
            }
            // getLanguage() gives the locale's language code, so on a French device this appends
            // "int/checkin?lang=fr" to the chosen base URL.
            loadURL += "int/checkin?lang=" + Locale.getDefault().getLanguage();

            WebView tempWebView = (WebView) v.findViewById(R.id.wvOnlineCheckin);
            this.webView = new WeakReference<>(tempWebView);
            this.progressBar = new WeakReference<ProgressBar>((ProgressBar) v.findViewById(R.id.pbLoader));

            tempWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // pageLoaded is false at this point, so a finished page shows the WebView and
                    // hides the loader.
                    if (!pageLoaded && OnlineCheckinFragment.this.webView != null) {
                        OnlineCheckinFragment.this.webView.get().setVisibility(View.VISIBLE);
                        progressBar.get().setVisibility(View.GONE);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Such a URL is not loaded. Its last path segment is used as the key: for
                    // ".../access/key/ABC123" the key is "ABC123". split drops trailing empty
                    // strings, so ".../access/key/ABC123/" gives the same key. Returning true
                    // stops the WebView from navigating.
                    if (url.contains("/access/key/")) {
                        String[] splitKey = url.split("/");
                        MainApp.getCurrentUser().startVisit(splitKey[splitKey.length - 1], "current");
                        return true;
                    }
                    return false;
                }
            });

            // JavaScript must be enabled for the back hook's "javascript:" URL to run in the page.
            tempWebView.getSettings().setJavaScriptEnabled(true);
            tempWebView.getSettings().setAllowFileAccess(true);

            tempWebView.setFocusableInTouchMode(true);
            tempWebView.getSettings().setUseWideViewPort(false);
            tempWebView.getSettings().setSupportZoom(false);
            tempWebView.getSettings().setDomStorageEnabled(true);
            tempWebView.getSettings().setAppCacheEnabled(true);
            tempWebView.getSettings().setAllowContentAccess(true);

            // Exposes an instance to the page's scripts as window.checkinInterface.
            tempWebView.addJavascriptInterface(new OnlineCheckinFragment.CheckinInterface(), "checkinInterface");
            pageLoaded = false;
            tempWebView.loadUrl(loadURL);

            // The hook returns false after asking the page to run window._goBack() whenever the
            // WebView has history. It returns true when there is no history or no WebView.
            MainActivity.backPressCondition = new BackStackFunction() {
                @Override
                public Boolean call() {
                    if (OnlineCheckinFragment.this.webView != null && OnlineCheckinFragment.this.webView.get() != null && OnlineCheckinFragment.this.webView.get().canGoBack()) {
                        OnlineCheckinFragment.this.webView.get().loadUrl("javascript:window._goBack();");
                        return false;
                    }
                    return true;
                }

            };
        }

        return v;
    }

    /**
     * Has no methods, so the checkinInterface bridge gives page scripts nothing to call.
     */
    public class CheckinInterface {

    }
}
