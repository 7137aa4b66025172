/*
 * Shows an external booking site in a WebView inside the main content area. The URL comes from the
 * "bookingUrl" argument, or from a default chosen by app code when there are no arguments. It is
 * then adjusted by app code: a language subdomain for one code, an appended lang parameter for
 * most others. The WebViewClient injects JavaScript to hide site chrome on each page, swaps the
 * full-page loader for the WebView on the first finished page, and hands mailto and tel links to
 * other apps. The views, URL, handler and spinner are static, so one copy is shared by every
 * instance. MainActivity.backPressCondition walks WebView history on back, and onDestroyView
 * releases the WebView.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zenlatia.MainApp;
import com.zenlatia.model.BackStackFunction;
import com.zenlatia.seh.R;
import com.zenlatia.ui.MainActivity;

import java.util.Arrays;
import java.util.Locale;

public class ExternalBookingFragment extends Fragment {
    /**
     * These static references outlive any single view. onCreateView overwrites them, and
     * onDestroyView clears them only while containerLayout still belongs to the view being
     * destroyed, which leaves a newer instance's views untouched.
     */
    private static WebView webView;
    private static View pageLoader;
    private static Boolean pageLoaded;
    private static RelativeLayout containerLayout;
    private static String bookingUrl;
    /**
     * One Handler carries every spinner-hiding task. Calling removeCallbacksAndMessages(null) on
     * it drops all pending ones, whichever page or instance posted them.
     */
    private static Handler handler = new Handler();
    private static ProgressBar progressBar;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MainApp.getInstance().getString(R.string.app_code).equals("seh")) {
            // Only the "seh" app code gets the menu, and with it progressBar. The progressBar
            // calls below sit in "seh" branches only.
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (MainApp.getInstance().getString(R.string.app_code).equals("seh")) {
            inflater.inflate(R.menu.menu_spinner, menu);
            MenuItem item = menu.findItem(R.id.loading_spinner);
            // The spinner is the menu item's action view, so it exists only after the options menu
            // has been created.
            progressBar = (ProgressBar) item.getActionView();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container the fragment returns no view and loads nothing.
        if (container == null) {
            return null;
        }

        // Three app codes fall back to a built-in URL when no arguments were given. Every other
        // app code requires arguments, since getArguments() is read without a check.
        if (MainApp.getInstance().getString(R.string.app_code).equals("mmv") && getArguments() == null) {
            bookingUrl = "http://www.alpine-stays.example";
        } else if (MainApp.getInstance().getString(R.string.app_code).equals("homair") && getArguments() == null) {
            bookingUrl = "https://www.holiday-parks.example/";
        } else if (MainApp.getInstance().getString(R.string.app_code).equals("seh") && getArguments() == null) {
            bookingUrl = "https://www.city-stays.example/search/embbed";
        } else {
            bookingUrl = getArguments().getString("bookingUrl");
        }

        // Set the style
        View rootView = inflater.inflate(R.layout.external_booking, container, false);
        webView = (WebView) rootView.findViewById(R.id.wvExternalBooking);
        containerLayout = (RelativeLayout) rootView.findViewById(R.id.layout_external_booking);

        // Enable page loader
        pageLoader = rootView.findViewById(R.id.page_loader);
        // Until the first onPageFinished, the loader stays visible and the WebView stays GONE.
        pageLoaded = false;
        pageLoader.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        // Enable cookies
        CookieManager.getInstance().setAcceptCookie(true);

        // Load external website on webview
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // A "customTitle" argument replaces the action bar title each time a page
                // finishes.
                if (getArguments() != null && getArguments().containsKey("customTitle")) {
                    ActionBar actionBar = ((AppCompatActivity) MainActivity.currentActivity).getSupportActionBar();
                    actionBar.setTitle(getArguments().getString("customTitle"));
                }

                // Hide the header based on css selectors
                if (webView != null) {
                    // One app code skips script injection entirely but still gets the loader swap
                    // below.
                    if (!MainApp.getInstance().getString(R.string.app_code).equals("gatecollection")) {
                        if (MainApp.getInstance().getString(R.string.app_code).equals("bestwestern")) {
                            webView.loadUrl("javascript:jQuery('#header,div.header_mvt,div.pathway,div.serv_rew,div.b_ser_rew,div.bas_rewards,div.avntg_footer,div.footer_mvt').hide();");
                        } else if (MainApp.getInstance().getString(R.string.app_code).equals("seh")) {
                            webView.loadUrl("javascript:jQuery('#topper').hide();");
                            webView.loadUrl("javascript:$('body').addClass('embedded');");
                            // Clearing pending tasks first means only the newest timer hides the
                            // spinner. A finished page shortens the 10-second timer from
                            // onPageStarted to 2 seconds: a page starting at 0s and finishing at
                            // 3s loses its spinner at 5s, not 10s.
                            handler.removeCallbacksAndMessages(null);
                            handler.postDelayed(() -> {
                                // The delayed task posts a second message to the same handler, so
                                // the hide runs one message later on the same looper.
                                handler.post(() -> {
                                    progressBar.setVisibility(View.GONE);
                                });
                            }, 2000 /* 2 seconds */);
                        } else if (MainApp.getInstance().getString(R.string.app_code).equals("mmv")) {
                            webView.loadUrl("javascript:jQuery('header, #my-account').hide();");
                        } else {
                            webView.loadUrl("javascript:jQuery('#block-header').hide();");
                            if (AppUtils.isTablet()) {
                                webView.loadUrl("javascript: jQuery('#block-main').css(\"margin-top\",\"-166px\");");
                            }
                        }
                    }
                    // Disable page loader
                    if (!pageLoaded) {
                        pageLoader.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                        pageLoaded = true;
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Open local links directly with mail and phone apps
                boolean localLinkMail = url.startsWith("mailto:");
                boolean localLinkTel = url.startsWith("tel:");

                if (localLinkMail || localLinkTel) {
                    // Any Throwable from startActivity, such as no app handling the scheme, is
                    // swallowed. Returning true still keeps the WebView from loading the link
                    // itself.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        getActivity().startActivity(intent);
                    } catch (Throwable e) {
                        // do nothing
                    }

                    // Override url loading
                    return true;
                }

                // false lets the WebView load every other URL on its own.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (MainApp.getInstance().getString(R.string.app_code).equals("seh")) {
                    webView.loadUrl("javascript:jQuery('#topper').hide();");
                    webView.loadUrl("javascript:$('body').addClass('embedded');");
                    // For "seh", each page start hides the full-page loader at once and shows the
                    // toolbar spinner instead, with a 10-second fallback that hides the spinner.
                    pageLoader.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(() -> {
                        handler.post(() -> {
                            progressBar.setVisibility(View.GONE);
                        });
                    }, 10000 /* 10 seconds */);
                }
            }
        });

        // Enable javascript
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.setFocusableInTouchMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAllowContentAccess(false);

        // Update booking URL
        if (getString(R.string.app_code).equals("seh")) {
            String[] locales = {"en", "es", "de", "it", "nl"};
            String displayLanguage = Locale.getDefault().getLanguage();
            if (Arrays.asList(locales).contains(displayLanguage)) {
                bookingUrl = bookingUrl.replace("/www.", "/" + displayLanguage + ".");
            }
        } else if (!getString(R.string.app_code).equals("airellescollection") && !getString(R.string.app_code).equals("gatecollection") && !getString(R.string.app_code).equals("mmv") && !getString(R.string.app_code).equals("homair")) {
            // Appends with "&", so the URL is expected to already carry a query. For example,
            // "…?id=5" becomes "…?id=5&lang=fr" when the resource is "fr".
            bookingUrl += "&lang=" + getString(R.string.bookingengine_lang);
        }

        // Set user agent for some apps to enable the mobile template
        if (getString(R.string.app_code).equals("tiara")) {
            // Only the phone string carries "Mobile", so tablets are served the site's non-mobile
            // template.
            String userAgent = AppUtils.isTablet()
                    ? "Mozilla/5.0  AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.115 Safari/537.36"
                    : "Mozilla/5.0 AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.115 Mobile Safari/537.36";
            webView.getSettings().setUserAgentString(userAgent);
        }

        // Go Back with hardware button
        MainActivity.backPressCondition = new BackStackFunction() {
            @Override
            public Boolean call() {
                // If not on the booking confirmation page and the browser can go back, go back in the browser
                if (webView != null && webView.getUrl() != null && !webView.getUrl().contains("resaConfirm.do") && webView.canGoBack()) {
                    webView.goBack();

                    // false reports that back was handled inside the page; true is returned only
                    // after the WebView is released.
                    return false;
                }

                // Release the web view and leave the page
                if (webView != null) {
                    // The WebView is removed from its parent before destroy() and set to null, so
                    // later hook calls and onDestroyView skip it.
                    containerLayout.removeView(webView);
                    webView.removeAllViews();
                    webView.destroy();
                    webView = null;
                }

                containerLayout.removeAllViews();
                MainActivity.backPressCondition = null;

                return true;
            }
        };

        // The URL is loaded only after the client, settings and hook are in place, so the first
        // page already gets the injection and loader handling.
        webView.loadUrl(bookingUrl);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Pending spinner tasks are dropped first, so none can run against a progressBar that is
        // cleared below.
        handler.removeCallbacksAndMessages(null);
        // The identity check ensures only the instance whose view owns containerLayout releases
        // the shared statics.
        if (getView() != null && containerLayout != null
                && containerLayout == getView().findViewById(R.id.layout_external_booking)) {
            if (webView != null) {
                containerLayout.removeView(webView);
                webView.removeAllViews();
                webView.destroy();
            }
            // The statics and the shared hook are cleared even when the WebView was already
            // destroyed by the back hook.
            webView = null;
            pageLoader = null;
            containerLayout = null;
            progressBar = null;
            MainActivity.backPressCondition = null;
        }
        super.onDestroyView();
    }
}
