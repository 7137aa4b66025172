/*
 * Shows the current user's membership site in a WebView when its URL is non-empty; otherwise the
 * inflated layout is returned as it is. A loader covers the web view until the first page
 * finishes. Then jQuery scripts hide site chrome and the view is revealed, and every page start
 * and finish adds an "embedded" class to the body. Setup also installs
 * MainActivity.backPressCondition, so Back walks the web history before leaving. The client
 * callbacks and the back handler reach the web view only through webViewRef.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenlatia.MainApp;
import com.zenlatia.model.BackStackFunction;
import com.zenlatia.seh.R;
import com.zenlatia.ui.MainActivity;

import java.lang.ref.WeakReference;

/**
 * Display account membership website
 */
public class MembershipAccountFragment extends Fragment {
    /**
     * The flag is static and shared across instances; the loader belongs to this instance and
     * the web view is held only weakly.
     */
    private View pageLoader;
    private static Boolean pageLoaded;
    private WeakReference<WebView> webViewRef;

    static Boolean isPageLoaded() {
        return pageLoaded;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Unlike the other fragments there is no container check; with attachToRoot false,
        // inflating against a null container still returns a view.
        final View view = inflater.inflate(R.layout.fragment_membership_account, container, false);
        // An empty membership URL skips all web setup, leaving pageLoaded, pageLoader and
        // webViewRef as they were.
        if (MainApp.getCurrentUser().getMembershipUrl().length() > 0) {
            WebView webView = view.findViewById(R.id.wvMembershipAccount);
            pageLoader = view.findViewById(R.id.page_loader);
            pageLoaded = false;
            pageLoader.setVisibility(View.VISIBLE);
            CookieManager.getInstance().setAcceptCookie(true);
            webView.setVisibility(View.INVISIBLE);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (!isPageLoaded()) {
                        String papi = "javascript:$('#header,div.header_mvt,div.fil_ariane,div.serv_rew,div.b_ser_rew,div.bas_rewards,div.avntg_footer,div.footer_mvt').hide();";
                        // Reaches the view through webViewRef, which is assigned before the load
                        // at the end of this block starts.
                        webViewRef.get().loadUrl(papi);
                        pageLoader.setVisibility(View.GONE);
                        webViewRef.get().setVisibility(View.VISIBLE);
                        pageLoaded = true;
                    }
                    webViewRef.get().loadUrl("javascript:$('body').addClass('embedded');");
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    webViewRef.get().loadUrl("javascript:$('body').addClass('embedded');");
                }
            });
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.setFocusableInTouchMode(true);
            // A wide viewport is on here, so the page's viewport meta tag sets its layout width.
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setAllowContentAccess(true);
            // Set before the back handler and the first load need it; the callbacks can only fire
            // after loadUrl below.
            webViewRef = new WeakReference<>(webView);

            // Back navigates inside the web view history before leaving the fragment
            MainActivity.backPressCondition = new BackStackFunction() {
                @Override
                public Boolean call() {
                    WebView accountWebView = webViewRef.get();
                    if (accountWebView != null && accountWebView.canGoBack()) {
                        accountWebView.goBack();
                        return false;
                    }
                    // If the weak reference is already cleared, nothing is removed and true is
                    // returned.
                    if (accountWebView != null) {
                        accountWebView.removeAllViews();
                    }
                    return true;
                }
            };
            webViewRef.get().loadUrl(MainApp.getCurrentUser().getMembershipUrl());
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Destroys only when web setup ran (non-empty URL) and the view is still reachable through
        // the weak reference.
        if (webViewRef != null && webViewRef.get() != null) {
            webViewRef.get().destroy();
        }
    }
}
