/*
 * Runs a web login flow in a web view and hands the resulting token back to the caller as an
 * activity result. Navigation is intercepted in shouldOverrideUrlLoading: a URL containing
 * "/callback" is fetched through the portal API. The token read from its response header is
 * returned with the login method, after which the visit's session id is cleared. The session id
 * passed in the extras is stored on the current visit while the login runs. Leaving by the back
 * key or by special URLs finishes without a result, which the caller sees as RESULT_CANCELED.
 */
package com.zenlatia.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import com.zenlatia.MainApp;
import com.zenlatia.seh.R;

import java.lang.ref.WeakReference;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.AppServices;
import unnamed.AppUtils;

public class SocialLoginActivity extends AppCompatActivity {

    /**
     * Static, so these values persist across instances and are replaced by each onCreate; method
     * is read again when the token is returned.
     */
    static String url = "";
    static String method = "";
    static String session = "";

    static WebView webView;
    static VideoView videoView;
    public static Activity activity;
    private WeakReference<View> pageLoader;
    private boolean pageLoaded = false;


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
        setContentView(R.layout.social_login_activity);
        activity = this;

        Bundle extra = getIntent().getExtras();
        url = extra.getString("url");
        method = extra.getString("method");
        session = extra.getString("session");
        // The session is stored only if the user currently has a visit.
        if (MainApp.getCurrentUser().getVisit() != null) {
            MainApp.getCurrentUser().getVisit().setSessionId(session);
        }

        extra.remove("url");

        pageLoader = new WeakReference<View>(findViewById(R.id.page_loader));

        webView = (WebView) findViewById(R.id.webview);


        // A URL containing "callback_uri", in any letter case, hides the toolbar.
        if (url.toLowerCase().contains("callback_uri")) {
            findViewById(R.id.toolbar).setVisibility(View.GONE);
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        AppUtils.applyScreenOrientation(SocialLoginActivity.this);
        pageLoaded = false;
        webView.setWebViewClient(createWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);


        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + webView.getContext().getPackageName() + "/databases/");
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // Unlike the external viewer, file access is off here. File-URL access to other files or
        // origins is also disabled on API 16 and above, where those setters exist.
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setInitialScale(1);
        webView.getSettings().setAppCacheEnabled(true);
        String cacheDirectory = this.getApplicationContext().getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(cacheDirectory);
        webView.getSettings().setAllowContentAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        //set the max size of the app cache resource to 10 MB
        webView.getSettings().setAppCacheMaxSize(10 * 1024 * 1024);


        webView.loadUrl(url);
    }

    public WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Log.d("loading url", "ok" + url);
                // get the callback URL and get the token , than close the activity and return the token
                if (url.toLowerCase().contains("/callback")) {
                    Log.d("stop calling", "callback");
                    Call<ResponseBody> callback = MainApp.portalApi.callFreeUrl(url);
                    callback.enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                            String token = (response.headers().get("X-ZenlaTia-OAuth"));
                            Log.d("token", "ok" + (token != null));
                            // Without the header the activity stays open on the current page and
                            // sets no result.
                            if (token != null) {
                                setResult(Activity.RESULT_OK, new Intent().putExtra("token", token).putExtra("method", method));
                                MainApp.getCurrentUser().getVisit().setSessionId("");
                                finish();
                            }

                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                            // A failed request ends the login as cancelled.
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    });

                    return true;


                }

                if ((url.toLowerCase().contains("no_previous_page") || url.toLowerCase().contains("invalid_access_token"))) {
                    exitLogin();
                    return true;
                }
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only the first finished page swaps the loader for the web view.
                if (webView != null && !pageLoaded) {
                    webView.setVisibility(View.VISIBLE);
                    pageLoader.get().setVisibility(View.GONE);
                    pageLoaded = true;
                }
            }
        };
    }


    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        if (event != null && keyCode == KeyEvent.KEYCODE_BACK) {
            exitLogin();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Leaves without calling setResult, so the caller receives RESULT_CANCELED; the web view
     * itself is destroyed later, in onDetachedFromWindow.
     */
    public void exitLogin() {
        // Go back to MainAPP
        AppServices.getInstance().logger.log(3, "class PortalActivity", "External Physicial Back button pressed : ");
        if (videoView != null) {
            videoView.stopPlayback();
            videoView = null;
            url = "";
        }
        if (webView != null) {
            webView.removeAllViews();
        }
        activity.finish();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        videoView = null;
        // Clears the static reference only if it still points here, so a newer instance's
        // reference survives.
        if (activity == this) {
            activity = null;
        }

    }

}
