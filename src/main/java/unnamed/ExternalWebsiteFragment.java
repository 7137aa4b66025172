/*
 * Shows a site's web page inside a WebView and offers a button that opens the site's booking page
 * in a separate fragment. onCreateView reads the site from its arguments, sets the action bar
 * title, configures the web view and starts loading the site URL. A loader covers the web view
 * until the first page finishes; at that point a jQuery script hides page chrome and the web view
 * is revealed. onDestroyView destroys the web view and nulls the view fields, which the client's
 * callback checks before touching them.
 */
package unnamed;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.zenlatia.MainApp;
import com.zenlatia.model.UserSite;
import com.zenlatia.seh.R;
import com.zenlatia.ui.MainActivity;

import java.util.Locale;

/**
 * Display an external website
 */
public class ExternalWebsiteFragment extends Fragment {
    /**
     * The loaded flag is static, so every instance shares it and the newest onCreateView
     * overwrites it; the web view and loader belong to this instance until its view is destroyed.
     */
    private WebView externalWebView;
    private View pageLoader;
    private static Boolean pageLoaded;

    /**
     * Returns the flag shared by all instances; it is null until some instance has run
     * onCreateView, since the field has no initializer.
     */
    static Boolean isPageLoaded() {
        return pageLoaded;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so no view is built and none of the
        // setup below runs.
        if (container == null) return null;
        View view = inflater.inflate(R.layout.external_website, container, false);
        // Precondition: the arguments must hold a parcelable UserSite under "userSite"; its name,
        // booking URL and web URL drive everything below.
        UserSite site = getArguments().getParcelable("userSite");
        externalWebView = view.findViewById(R.id.wvExternalWebsite);
        ((AppCompatActivity) MainActivity.currentActivity).getSupportActionBar().setTitle(site.getName());
        ToolbarHelper.animateTitleIn(MainActivity.toolbar, 2);
        Button buttonExternalBooking = view.findViewById(R.id.btnExternalBooking);
        pageLoader = view.findViewById(R.id.page_loader);
        // Reset before loading so that only the first onPageFinished of this view does the reveal;
        // later navigations inside the page skip it.
        pageLoaded = false;
        pageLoader.setVisibility(View.VISIBLE);
        CookieManager.getInstance().setAcceptCookie(true);
        // INVISIBLE keeps the web view laid out and loading while the loader sits over it.
        externalWebView.setVisibility(View.INVISIBLE);
        externalWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The null check keeps a late callback from touching a web view whose fragment
                // view was already destroyed.
                if (!isPageLoaded() && externalWebView != null) {
                    // Sent as a javascript: URL, so it only works once the page has jQuery
                    // available as $, and with JavaScript enabled below.
                    String hidePageElements = "javascript:$('#masthead,#colophon,.bouton,.boutonnofloat').hide();";
                    externalWebView.loadUrl(hidePageElements);
                    pageLoader.setVisibility(View.GONE);
                    externalWebView.setVisibility(View.VISIBLE);
                    pageLoaded = true;
                }
            }
        });
        externalWebView.getSettings().setJavaScriptEnabled(true);
        externalWebView.getSettings().setAllowFileAccess(true);
        externalWebView.setFocusableInTouchMode(true);
        externalWebView.getSettings().setUseWideViewPort(false);
        externalWebView.getSettings().setSupportZoom(false);
        externalWebView.getSettings().setDomStorageEnabled(true);
        externalWebView.getSettings().setAppCacheEnabled(true);
        externalWebView.getSettings().setAllowContentAccess(true);
        // Only one app code, read from resources, gets a custom user agent; every other build
        // keeps the WebView default.
        if (MainApp.getInstance().getString(R.string.app_code).equals("campingsonline")) externalWebView.getSettings().setUserAgentString("Outdoor.example Vendor Android");
        // The booking URL is read from the button's tag at click time; the tag is set further
        // down, before the page load starts.
        buttonExternalBooking.setOnClickListener(bookingButton -> {
            String bookingUrl = bookingButton.getTag().toString();
            // When the site has no booking engine URL the tag is empty and the click does nothing.
            if (bookingUrl.length() > 0) {
                // Display external booking page
                Bundle extras = new Bundle();
                extras.putString("bookingUrl", bookingUrl);
                ExternalBookingFragment externalBooking = new ExternalBookingFragment();
                externalBooking.setArguments(extras);
                // Replaces the main container and pushes onto the back stack, so Back returns to
                // this site; commitAllowingStateLoss lets the commit go through even after state
                // has been saved.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.left_to_right, R.anim.go_left, R.anim.go_right, R.anim.right_to_left)
                        .replace(R.id.fragment_main, externalBooking)
                        .addToBackStack("externalBooking")
                        .commitAllowingStateLoss();
            }
        });
        String showButton = site.getBookingEngineUrl();
        buttonExternalBooking.setTag(showButton);
        String webSiteUrl = site.getUrlWeb();
        // The language name comes out in the device language, e.g. "français" on a French device,
        // which contains "fr" and leaves the URL as is, while "english" fails the check and the
        // path gets the "en/" segment.
        String userLangCode = Locale.getDefault().getDisplayLanguage().toLowerCase();
        // String.replace inserts "en/" after every occurrence of the host segment; a URL that
        // lacks it is loaded unchanged.
        if (!userLangCode.contains("fr")) webSiteUrl = webSiteUrl.replace("lodging.example/", "lodging.example/en/");
        externalWebView.loadUrl(webSiteUrl);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (externalWebView != null) {
            // Releases the WebView's native resources; the fields are nulled after, so the
            // onPageFinished guard sees null.
            externalWebView.destroy();
        }
        externalWebView = null;
        pageLoader = null;
    }
}
