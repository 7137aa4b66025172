/*
 * Shows a fixed customer-account login page in a WebView, keeping a loader visible until the first
 * page finishes. The client injects jQuery scripts through javascript: URLs. On the first finish
 * it hides a top element and reveals the web view. On every page start and finish it adds an
 * "embedded" class to the body. The static pageLoaded flag, reset in each onCreateView, limits the
 * reveal to once per created view. onDestroyView swaps in a plain client before destroying the web
 * view.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenlatia.seh.R;

/**
 * Display the fidelity account website
 */
public class FidelityAccountFragment extends Fragment {
    /**
     * Views of this instance; each onCreateView replaces the views the client callbacks use.
     */
    private View rootView;
    private WebView webView;
    private View pageLoader;
    /**
     * Static, so it is shared by every instance; it is null until an instance runs onCreateView.
     */
    private static Boolean pageLoaded;

    static Boolean isPageLoaded() {
        return pageLoaded;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (container == null) return null;
        rootView = inflater.inflate(R.layout.fidelity_account, container, false);
        webView = rootView.findViewById(R.id.wvFidelityAccount);
        pageLoader = rootView.findViewById(R.id.page_loader);
        // Reset here so the next onPageFinished counts as the first one for this view.
        pageLoaded = false;
        pageLoader.setVisibility(View.VISIBLE);
        CookieManager.getInstance().setAcceptCookie(true);
        webView.setVisibility(View.INVISIBLE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only the first finished page reveals the web view; later navigations go straight
                // to the class injection below.
                if (!isPageLoaded()) {
                    pageLoader.setVisibility(View.GONE);
                    webView.loadUrl("javascript:$('#topper').hide();");
                    webView.setVisibility(View.VISIBLE);
                    pageLoaded = true;
                }
                Log.d("page finished", "ok");
                // Repeated on every finish, because each newly loaded document starts without the
                // class.
                webView.loadUrl("javascript:$('body').addClass('embedded');");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d("page started", "ok");
                // Injected at page start too; the onPageFinished call adds it again on the
                // finished document.
                webView.loadUrl("javascript:$('body').addClass('embedded');");
            }
        });
        // Needed for every javascript: URL the client above injects.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setFocusableInTouchMode(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.loadUrl("https://www.customer.example/m/account/login");
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) {
            // A plain client replaces the one above first, so its callbacks, which use the fields
            // nulled below, no longer run on this web view.
            webView.setWebViewClient(new WebViewClient());
            webView.destroy();
        }
        rootView = null;
        webView = null;
        pageLoader = null;
    }
}
