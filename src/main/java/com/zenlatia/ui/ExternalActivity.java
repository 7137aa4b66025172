/*
 * Shows an external URL full-screen, either as an HLS video stream or as a web page with a toolbar
 * of back, forward, title and close controls. The web view, video view, layout, URL and current
 * activity sit in static fields. Every close path (toolbar close, hardware back, special URLs
 * caught by the web client) therefore works on whatever instance last ran onCreate. The web client
 * keeps the screen on at full brightness for pages whose URL contains "qr-code" and refreshes the
 * toolbar state after each page. onStop and onDetachedFromWindow restore normal brightness.
 */
package com.zenlatia.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.zenlatia.MainApp;
import com.zenlatia.seh.R;

import java.lang.ref.WeakReference;

import unnamed.AppServices;
import unnamed.AppUtils;
import unnamed.PersistentMediaController;

public class ExternalActivity extends AppCompatActivity {

    /**
     * Static, so these are shared by every instance and overwritten by each new onCreate.
     */
    static String url = "";
    static WebView webView;
    static VideoView videoView;
    public static Activity activity;
    MediaController mediaController;
    private static LinearLayout layout;
    private WeakReference<View> pageLoader;
    /**
     * Reset to false before loading, so only the first onPageFinished reveals the web view and
     * hides the loader.
     */
    private boolean pageLoaded = false;
    private TextView backButton, nextButton, titleView, closeButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is custom to the hotel, let's check hotel data
        if (MainApp.getCurrentUser().getVisit() != null) {
            // Apply theme
            if ("light".equals(MainApp.getCurrentUser().getVisit().hotelDatas.get("theme"))) {
                setTheme(R.style.LuMainThemeLight);
            }
        }

        // Runs after the optional setTheme call so the layout inflates with the chosen theme.
        setContentView(R.layout.external);
        activity = this;

        // The launching intent must carry extras with a non-null "url"; otherwise the getString
        // call or the indexOf check below throws.
        Bundle extra = getIntent().getExtras();
        url = extra.getString("url");
        extra.remove("url");

        pageLoader = new WeakReference<View>(findViewById(R.id.page_loader));

        webView = (WebView) findViewById(R.id.webview2);
        layout = (LinearLayout) findViewById(R.id.layout_external);

        backButton = (TextView) findViewById(R.id.external_toolbar_back);
        nextButton = (TextView) findViewById(R.id.external_toolbar_next);
        titleView = (TextView) findViewById(R.id.external_toolbar_text);
        closeButton = (TextView) findViewById(R.id.external_toolbar_close);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        backButton.setOnClickListener((View v) -> {
            if(webView.canGoBack())
                webView.goBack();
        });

        // goForward does nothing when there is no forward history; onPageFinished also disables
        // this button in that case.
        nextButton.setOnClickListener((View v) -> {
            webView.goForward();
        });

        // Acts only while the web view exists; after it has been destroyed, another tap does
        // nothing.
        closeButton.setOnClickListener((View v) -> {
            if (webView != null) {
                webView.removeAllViews();
                webView.destroy();
                webView = null;
                layout.removeAllViews();
                activity.finish();
            }
        });

        // Nothing has loaded yet, so this is normally empty; onPageFinished sets the real page
        // title.
        titleView.setText(webView.getTitle());

        if (url.indexOf(".m3u8") >= 0) {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            videoView = (VideoView) findViewById(R.id.video_view);
            RelativeLayout vcontainer = (RelativeLayout) findViewById(R.id.wrapper_vv);
            // Set the media controller buttons
            mediaController = new PersistentMediaController(ExternalActivity.this);
            // Set the videoView that acts as the anchor for the MediaController.
            mediaController.setAnchorView(videoView);
            // The prepared listener later shows the controller with show(0), which keeps it up
            // with no timeout; the touch listener re-shows it only when the controller's
            // visibility is not GONE.
            mediaController.setVisibility(View.GONE);
            videoView.setMediaController(mediaController);


            videoView.refreshDrawableState();
            videoView.setDrawingCacheEnabled(true);
            videoView.setDrawingCacheQuality(VideoView.DRAWING_CACHE_QUALITY_HIGH);
            vcontainer.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);

            // Set video link
            Uri video = Uri.parse(url);
            videoView.setVideoURI(video);
            videoView.start();


            videoView.setOnPreparedListener(mp -> {
                mediaController.show(0);
                mediaController.setEnabled(true);
                mediaController.requestFocus();
            });

            videoView.setMediaController(mediaController);
            videoView.setOnTouchListener((View v, MotionEvent event) -> {
                if (mediaController.getVisibility() != View.GONE)
                    mediaController.show(0);
                // Returning false leaves the touch to the video view's own handling as well.
                return false;
            });

        } else {
            AppUtils.applyScreenOrientation(ExternalActivity.this);
            pageLoaded = false;
            webView.setWebViewClient(createWebViewClient());
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setDatabasePath("/data/data/" + webView.getContext().getPackageName() + "/databases/");
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setDatabaseEnabled(true);
            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            // Pages are always fetched from the network rather than from the HTTP cache, while the
            // separate app cache below stays enabled.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            // Scale 1, together with wide viewport and overview mode, opens the page zoomed out to
            // fit the screen width.
            webView.setInitialScale(1);
            webView.getSettings().setAppCacheEnabled(true);
            String cacheDirectory = this.getApplicationContext().getCacheDir().getAbsolutePath();
            webView.getSettings().setAppCachePath(cacheDirectory);
            webView.getSettings().setAllowContentAccess(true);
            //set the max size of the app cache resource to 50 MB
            webView.getSettings().setAppCacheMaxSize(50 * 1024 * 1024);

            if (MainApp.getInstance().getString(R.string.app_code).equals("campingsonline")) {
                // Add new UA for external Webviews Android
                webView.getSettings().setUserAgentString("Campings.online ZenlaTia Android");

            }


            // For this app code the toolbar is hidden only when the URL contains both "paymytable"
            // and "callback_uri", compared in lower case. Both app-code branches set the same
            // custom user agent.
            if (getString(R.string.app_code).equals("newrest")) {
                if (url.toLowerCase().contains("paymytable") && (url.toLowerCase().contains("callback_uri"))) {
                    findViewById(R.id.external_toolbar).setVisibility(View.GONE);
                }
                // Add new UA for external Webviews Android
                webView.getSettings().setUserAgentString("Campings.online ZenlaTia Android");

            }


            webView.loadUrl(url);

        }


    }

    public WebViewClient createWebViewClient() {
        return new WebViewClient() {
            // Always returns true and loads the URL in this same view, so links never go to
            // another app. URLs containing "no_previous_page" or "invalid_access_token" close the
            // screen instead. The url parameter here hides the static field.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url.toLowerCase().contains("no_previous_page") || url.toLowerCase().contains("invalid_access_token")) {
                    closeExternal();
                    return true;
                }
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // A screenBrightness of 1 forces full brightness, and -1 hands control back to the
                // system setting. The check runs at each page start, so moving from a "qr-code"
                // page to any other page undoes it.
                if (url.toLowerCase().contains("qr-code")) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                    layoutParams.screenBrightness = 1F;
                    getWindow().setAttributes(layoutParams);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                    layoutParams.screenBrightness = -1F;
                    getWindow().setAttributes(layoutParams);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The web view is null after a close, so late callbacks must skip these UI
                // updates.
                if (webView != null) {
                    if (!pageLoaded) {
                        webView.setVisibility(View.VISIBLE);
                        pageLoader.get().setVisibility(View.GONE);
                        pageLoaded = true;
                    }

                    // A button with no history to use is disabled and dimmed to 30% opacity; once
                    // history exists it is re-enabled at full opacity.
                    if(webView.canGoBack()) {
                        backButton.setEnabled(true);
                        backButton.setAlpha(1f);
                    } else {
                        backButton.setEnabled(false);
                        backButton.setAlpha(0.3f);
                    }

                    if(webView.canGoForward()) {
                        nextButton.setEnabled(true);
                        nextButton.setAlpha(1f);
                    } else {
                        nextButton.setEnabled(false);
                        nextButton.setAlpha(0.3f);
                    }

                    titleView.setText(webView.getTitle());
                }
            }
        };
    }



    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // The hardware back key always closes the screen instead of stepping back through web
        // history; only the toolbar back button does that.
        if (event != null && keyCode == KeyEvent.KEYCODE_BACK) {
            closeExternal();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stops any video, detaches and destroys the web view, clears the layout and the stored URL,
     * then finishes the activity held in the static field.
     */
    public void closeExternal() {
        // Go back to MainAPP
        AppServices.getInstance().logger.log(3, "class PortalActivity", "External Physicial Back button pressed : ");
        if (videoView != null) {
            videoView.stopPlayback();
            videoView = null;
            url = "";
        }
        if (webView != null) {

            // The web view is taken out of its parent before destroy, as WebView requires a view
            // to be detached before it is destroyed.
            layout.removeView(webView);
            webView.removeAllViews();
            webView.destroy();
            webView = null;

        }

        layout.removeAllViews();
        pageLoaded = false;
        url = "";
        activity.finish();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Second teardown path, for exits that bypass closeExternal; the null check avoids
        // destroying the web view twice.
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        // Restores the default screen behaviour in case a "qr-code" page left the screen forced on
        // and bright.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = -1F;
        getWindow().setAttributes(layoutParams);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing here returns the screen to normal whenever this screen goes to the background,
        // not only when it is destroyed.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = -1F;
        getWindow().setAttributes(layoutParams);
    }
}
