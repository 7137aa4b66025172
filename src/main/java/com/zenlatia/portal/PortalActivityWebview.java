/*
 * Hosts the guest portal web app in a WebView and connects it to native features. onCreate closes
 * the activity unless a current user, visit and hotel data exist. It then themes the window,
 * configures the WebView, registers four JavaScript bridge objects and loads the visit URL. The
 * WebViewClient serves image requests from a local file cache and turns social login, logout, map,
 * kiosk and offline URLs into native actions; other hosts go to openExternalUrl. Native results
 * reach the page through loaded "javascript:" URLs, while EventBus events, received only between
 * onStart and onStop, carry download, offline, notification and permission results. Static fields
 * hold the current activity, fragment manager and callbacks so bridges and callbacks can reach
 * them.
 */
package com.zenlatia.portal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CalendarContract;
import android.support.annotation.MainThread;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zenlatia.Api;
import com.zenlatia.MainApp;
import com.zenlatia.model.User;
import com.zenlatia.model.UserVisit;
import com.zenlatia.seh.R;
import com.zenlatia.ui.ExternalActivity;
import com.zenlatia.ui.SocialLoginActivity;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionError;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;

import dagger.android.AndroidInjection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import unnamed.AppServices;
import unnamed.PdfDownloadManager;
import unnamed.AppUtils;
import unnamed.BeaconTracker;
import unnamed.LocationHelper;
import unnamed.KeyedBundle;
import unnamed.OfflineModeEvent;
import unnamed.OfflineRefreshEvent;
import unnamed.DownloadFinishDialogFragment;
import unnamed.DownloadFinishedEvent;
import unnamed.PermissionResult;

@SuppressLint("JavascriptInterface")
public class PortalActivityWebview extends AppCompatActivity {


    /**
     * Shared by every instance. onDestroy and both logout branches cancel and purge it whenever it
     * is set.
     */
    public static Timer timer;
    /**
     * Static so LoadFinishedBridge can hide the loader once the page reports that it has finished
     * loading.
     */
    public static View progressBar;
    /**
     * Set in onCreate to the newest instance. Bridges, the WebViewClient and login callbacks start
     * activities through it, so once a newer instance exists they act on that one.
     */
    public static Activity currentActivity;
    /**
     * Single-Uri upload callback. Request code 10 in onActivityResult delivers its value and then
     * clears it.
     */
    private static ValueCallback<Uri> mUploadMessage;
    /**
     * Array form of the upload callback, stored by onShowFileChooser. It is answered and cleared
     * when the chooser started with request code 10 returns.
     */
    private static ValueCallback<Uri[]> mUploadMessages;
    /**
     * Captured in onCreate so the static getHostFragmentManager can give the download dialog a
     * host.
     */
    private static FragmentManager fragmentManager;
    /**
     * Created by loginWithFacebook. onActivityResult forwards otherwise unhandled request codes to
     * it only once it exists.
     */
    private static CallbackManager callbackManager;
    public WebView wv;
    @Inject
    public ConnectivityManager connectivityManager;
    /**
     * While false, loadFinished reveals the WebView and hides the progress view.
     */
    private boolean loading = false;
    /**
     * Attached to every PermissionResult built in onRequestPermissionsResult. The request-30
     * handler needs it to hold both "key" and "vendor" before acting.
     */
    private Bundle permState = new Bundle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Injection must run before any bridge reads connectivityManager.
        AndroidInjection.inject(this);
        AppUtils.initLogging();

        // The code below reads the site name, the visit URL and hotel data. Without all three the
        // activity finishes and returns before any layout is set.
        if (MainApp.getCurrentUser() == null || MainApp.getCurrentUser().getVisit() == null || UserVisit.hotelDatas == null) {
            finish();
            return;
        }
        // setTheme has to come before setContentView so the layout inflates with the light theme.
        if ("light".equals(UserVisit.hotelDatas.get("theme"))) {
            setTheme(R.style.LuMainThemeLight);
        }
        // The status bar is tinted only for this app code and only on Lollipop or newer, where
        // setStatusBarColor exists. The first theme substring that matches picks the colour; a
        // theme with no match keeps the default bar colour.
        if (MainApp.getInstance().getString(R.string.app_code).equals("seh")) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (UserVisit.hotelDatas.containsKey("theme")) {
                    String theme = UserVisit.hotelDatas.get("theme");

                    if (theme.contains("seh-qualys")) {
                        getWindow().setStatusBarColor(Color.parseColor("#29170d"));
                    } else if (theme.contains("seh-ih")) {
                        getWindow().setStatusBarColor(Color.parseColor("#b02328"));
                    } else if (theme.contains("seh-pdj")) {
                        getWindow().setStatusBarColor(Color.parseColor("#faba00"));
                    } else if (theme.contains("seh-rds")) {
                        getWindow().setStatusBarColor(Color.parseColor("#506c73"));
                    } else if (theme.contains("tohapi-decouverte")) {
                        getWindow().setStatusBarColor(Color.parseColor("#a7c13a"));
                    }

                }
            }
        }

        // The layout fills the window, so the window background is not drawn behind it.
        getWindow().setBackgroundDrawable(null);

        AppUtils.applyScreenOrientation(this);

        // Must be set before the bridges, clients and beacon check below use it.
        currentActivity = this;
        fragmentManager = getSupportFragmentManager();

        // The SDK is initialised only when the app id resource is non-empty.
        if (getString(R.string.fb_app_id).length() > 0) {
            FacebookSdk.sdkInitialize(getApplicationContext());
        }

        setContentView(R.layout.portal_activity_webview);
        wv = findViewById(R.id.wvPortal);

        progressBar = findViewById(R.id.pbPortal);
        TextView tvLoader = findViewById(R.id.tvLoader);

        // Both branches fill the {SITENAME} placeholder of the welcome label with the visit's site
        // name, so a label "Welcome to {SITENAME}" and a site "Lake Camp" give "Welcome to Lake
        // Camp".
        if (MainApp.getInstance().getString(R.string.app_code).equals("tohapi")) {

            tvLoader.setText(getResources().getString(R.string.label_welcome_to).replace("{SITENAME}", MainApp.getCurrentUser().getVisit().getSite().getName()));
        } else {
            tvLoader.setText(getResources().getString(R.string.label_welcome_to).replace("{SITENAME}", MainApp.getCurrentUser().getVisit().getSite().getName()));
        }
        // Each bridge appears in page script as a global object under the given name, for example
        // window.androidJ.loadFinished().
        wv.addJavascriptInterface(new LoadFinishedBridge(), "androidJ");
        wv.addJavascriptInterface(new OfflineBridge(), "androidOffline");
        wv.addJavascriptInterface(new PreloadQueueBridge(), "androidPreloadQueue");
        wv.addJavascriptInterface(new LocationBridge(), "androidLocation");

        wv.setWebViewClient(createWebViewClient());

        // This plain chrome client is replaced further down by the one that handles file choosing;
        // only the last setWebChromeClient call stays in effect.
        wv.setWebChromeClient(new WebChromeClient());
        wv.getSettings().setBuiltInZoomControls(false);
        wv.getSettings().setDisplayZoomControls(false);
        wv.getSettings().setJavaScriptEnabled(true);

        wv.getSettings().setDomStorageEnabled(true);
        // Places the WebView databases inside this package's private data directory.
        wv.getSettings().setDatabasePath("/data/data/" + wv.getContext().getPackageName() + "/databases/");

        wv.getSettings().setPluginState(WebSettings.PluginState.ON);
        wv.getSettings().setAllowFileAccess(true);
        wv.getSettings().setDatabaseEnabled(true);


        wv.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Cached responses are used even when stale, and the network is used only on a cache miss.
        // This lets the portal open offline but can show older content.
        wv.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wv.getSettings().setUseWideViewPort(false);

        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setLoadsImagesAutomatically(true);
        wv.setFocusableInTouchMode(true);
        wv.getSettings().setSupportZoom(false);

        // The application cache lives in the app cache directory and is capped at 50 MB further
        // down.
        wv.getSettings().setAppCacheEnabled(true);
        String cacheDirPath = getApplicationContext().getCacheDir().getAbsolutePath();
        wv.getSettings().setAppCachePath(cacheDirPath);

        wv.getSettings().setAllowContentAccess(true);
        // Lets pages loaded from file URLs read other file URLs.
        wv.getSettings().setAllowFileAccessFromFileURLs(true);
        wv.getSettings().setAppCacheMaxSize(50 * 1024 * 1024);// 50MB
        CookieManager.getInstance().setAcceptCookie(true);

        // onShowFileChooser stores the WebView callback and opens an image picker with request
        // code 10. Returning true tells the WebView that the callback will be answered later from
        // onActivityResult.
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                mUploadMessages = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                currentActivity.startActivityForResult(Intent.createChooser(intent, "File Chooser"), 10);
                return true;
            }
        });


        // The page stays hidden behind the loader until it calls androidJ.loadFinished().
        wv.loadUrl(MainApp.getCurrentUser().getVisit().getUrl());


        // Beacon setup runs only when hotel data flags "hasBeacons" as "true". Any exception is
        // swallowed so the portal still opens.
        if (UserVisit.hotelDatas.containsKey("hasBeacons")) {
            if (UserVisit.hotelDatas.get("hasBeacons").equals("true")) {
                try {
                    User thisUser = MainApp.getCurrentUser();
                    thisUser.getBeaconsManager();
                    BeaconTracker.checkRequirements(true, currentActivity);
                } catch (Exception ex) {

                }
            }
        }

        // Stays true while this activity lives; onDestroy resets it.
        MainApp.debugEnabled = true;
    }

    /**
     * Dispatches by request code. 80 is the social login started in startSocialLogin, 10 is the
     * file chooser, and 20 re-runs the beacon check. 30 is skipped here because the permission
     * event handles it, and any other code goes to the login callback manager.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 80) {
            if (resultCode == RESULT_OK) {
                Bundle returnExtras = data.getExtras();
                // The returned method and token are placed inside single-quoted script literals
                // and passed to the page's identification handler.
                wv.loadUrl("javascript:ZenlaTia.Identification.connectedTo('" + returnExtras.getString("method") + "',{authtoken:'" + returnExtras.getString("token") + "'});");
            }
        } else if (requestCode == 10) {
            // No chooser is waiting, so the result is dropped.
            if (mUploadMessage == null && mUploadMessages == null)
                return;
            if (mUploadMessage != null) {
                // A cancelled pick or missing data yields null so the page's pending chooser is
                // released.
                Uri result = (data == null || resultCode != RESULT_OK) ? null : data.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            } else {
                Uri[] results = new Uri[1];
                Uri result = (data == null || resultCode != RESULT_OK) ? null : data.getData();
                results[0] = result;
                // A failed pick is reported as a null array rather than an array holding null,
                // which is how the WebView expects a cancellation.
                if (results[0] != null)
                    mUploadMessages.onReceiveValue(results);
                else {
                    mUploadMessages.onReceiveValue(null);
                }
                // Cleared so the next chooser starts with no stale callback.
                mUploadMessages = null;
            }
        } else if (requestCode == 20) {
            // Unlike the startup check in onCreate, this call passes false as its first argument.
            BeaconTracker.checkRequirements(false, this);
        } else if (requestCode != 30) {
            // Only set after loginWithFacebook has run; before that, these results are ignored.
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is shared statically, so cancelling it here also stops tasks scheduled for any
        // other instance.
        if ( timer != null ) {
            timer.cancel();
            timer.purge();
        }
        if ( wv != null ) {
            wv.stopLoading();
            wv.destroyDrawingCache();
            // clearCache(true) also removes disk files, so the next start refills the cache from
            // the network.
            wv.clearCache(true);
            wv.destroy();
        }
        MainApp.debugEnabled = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the register call in onStart, so events posted while the activity is stopped
        // are not delivered to it.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onEvent(DownloadFinishedEvent event) {
        // Uses the static fragment manager captured in onCreate to show the dialog.
        DownloadFinishDialogFragment.newInstance(event.getLinkId(), event.getDownloadId(), event.getFilePath(), event.getTitle()).show(PortalActivityWebview.getHostFragmentManager(), "download_finished");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A relaunch carrying extras is handled like a "message" KeyedBundle event, which opens
        // the matching conversation in the page.
        if (intent.getExtras() != null) onEvent(new KeyedBundle("message", intent.getExtras()));
    }

    @Subscribe
    @MainThread
    public void onEvent(KeyedBundle evt) {
        // The int under "message" becomes the conversation id, so extras with message 42 produce
        // openConversation(42). If the value is absent or not an int, getInt yields 0.
        if (evt.getBundle().containsKey("message")) {
            wv.loadUrl("javascript:ZenlaTia.Conversations.openConversation(" + evt.getBundle().getInt("message", 0) + ");");
        }
    }

    @Subscribe
    public void onEvent(PermissionResult evt) {
        if (evt.getRequestCode() == 30) {

            // Granted only when at least one result exists and none is denied. An empty array, as
            // with an interrupted request, counts as not granted, and [GRANTED, DENIED] also gives
            // false.
            boolean hasPermission = evt.getGrantResults().length > 0;
            for (int i = 0; i < evt.getGrantResults().length; i++) {
                if (evt.getGrantResults()[i] == PackageManager.PERMISSION_DENIED) {
                    hasPermission = false;
                }
            }

            if (hasPermission) {
                if (permState == null) {
                    return;
                }
                // Both keys must have been stored in permState before the request. The values read
                // below come from the event bundle, which onRequestPermissionsResult set to
                // permState.
                if (!permState.containsKey("key") || !permState.containsKey("vendor")) {
                    return;
                }

                String thisKey = evt.getBundle().getString("key");
                handleModuleLock(evt.getBundle().getString("vendor"), thisKey);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Wraps the platform callback as an EventBus event so every registered subscriber, this
        // activity included, can react to it.
        PermissionResult evt = new PermissionResult(requestCode, permissions, grantResults);
        if (permState != null) {
            evt.setBundle(permState);
        }
        EventBus.getDefault().post(evt);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((event != null) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            // Back is always consumed and handed to the page's own navigation, so the key never
            // finishes the activity through the default path.
            wv.loadUrl("javascript:ZenlaTia.Navigation.goBack();");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // only image requests go through the local file cache
                if (url.indexOf(".png") > 0 || url.indexOf(".jpg") > 0 || url.indexOf(".jpeg") > 0) {
                    // ".png" anywhere in the URL selects image/png; every other match is served as
                    // image/jpeg. indexOf > 0 means an extension at position 0 is not counted.
                    String mimeType = url.indexOf(".png") > 0 ? "image/png" : "image/jpeg";

                    boolean connected = AppUtils.isConnected();
                    {

                        // Cache directory: the data directory, then "/data", then
                        // Api.customBaseUrl, then "/images/". It is created on first use.
                        StringBuilder folderName = new StringBuilder();
                        folderName.append(Environment.getDataDirectory());
                        folderName.append("/data");
                        folderName.append(Api.customBaseUrl);
                        folderName.append("/images/");
                        File cachFileDir = new File(folderName.toString());
                        if (!cachFileDir.exists()) {
                            cachFileDir.mkdirs();
                        }
                        folderName.setLength(0);
                        folderName.append(cachFileDir);
                        folderName.append("/");

                        folderName.append(url.replace("http://", "").replace("/", "_").replace(".", "_"));


                        File file = new File(folderName.toString());
                        InputStream is;
                        try {
                            // Downloads only when online and the file is missing or empty;
                            // otherwise the stored file is served. Offline with no file, the
                            // FileInputStream throws, the IOException is logged, and the request
                            // falls through to default loading.
                            if (connected && (!file.exists() || file.length() == 0)) {
                                URL urlToFetch = new URL(url);
                                HttpURLConnection urlConnection = (HttpURLConnection) urlToFetch.openConnection();
                                boolean complete = false;
                                try {
                                    file.createNewFile();
                                    // Skips the HTTP cache so the stored copy comes straight from
                                    // the server.
                                    urlConnection.setUseCaches(false);
                                    final BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                                    FileOutputStream fout = null;
                                    try {
                                        final int IO_BUFFER_SIZE = 4096;

                                        byte[] buffer = new byte[IO_BUFFER_SIZE];
                                        int bytesRead;
                                        fout = new FileOutputStream(file);
                                        // Copies in 4096-byte chunks until read returns -1 at end
                                        // of stream.
                                        while ((bytesRead = in.read(buffer, 0, IO_BUFFER_SIZE)) >= 0) {
                                            fout.write(buffer, 0, bytesRead);
                                        }

                                        // complete is set only after the whole body is written. An
                                        // exception before this point leaves it false.
                                        fout.close();
                                        complete = true;
                                    } finally {
                                        try {
                                            if (fout != null) {
                                                fout.close();
                                            }
                                        } finally {
                                            in.close();
                                        }
                                    }
                                } finally {
                                    urlConnection.disconnect();
                                    // A partly written file is deleted so it is never served and
                                    // the next request downloads it again.
                                    if (!complete) {
                                        file.delete();
                                    }
                                }

                                is = new FileInputStream(file);
                            } else {
                                is = new FileInputStream(file);
                            }
                            // The WebView reads the body from this stream. Text encoding has no
                            // effect on image bytes.
                            return new WebResourceResponse(mimeType, "UTF-8", is);
                        } catch (MalformedURLException e) {
                            Log.d("Malformed url exception", "ok");
                        } catch (IOException e) {
                            Log.d("IOexception", "ok");
                        }
                    }
                }
                // Non-image URLs and failed cache attempts load normally.
                return super.shouldInterceptRequest(view, url);
            }


            // Branches are tested in order and the first match wins. The method always returns
            // true, so the WebView never follows a link by itself; portal URLs are reloaded
            // explicitly below.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Group 3 is the vendor segment before the final "/login". ".../social/xyz/login"
                // yields "xyz", and because group 1 is greedy, "a/social/p/social/q/login" yields
                // "q".
                Pattern p2 = Pattern.compile("(.*)(social/)(.*)(/login)");
                Matcher m2 = p2.matcher(url);

                if (url.startsWith("mailto:") || url.startsWith("tel:")) {

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    currentActivity.startActivity(i);

                } else if (m2.matches()) {
                    startSocialLogin(m2.group(3));
                } else if (url.contains("/module/lock/")) {
                    String[] pl = url.split("/");
                    String op_flag = pl[5];
                    String op_uri = pl[6];
                    handleModuleLock(op_flag, op_uri);
                } else if (url.contains("guestportal.example/logout")) {
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                    }

                        wv.stopLoading();
                        wv.destroyDrawingCache();
                        wv.clearCache(true);

                    if (MainApp.getCurrentUser().getVisit() != null) {
                        MainApp.getCurrentUser().getVisit().siteLogout(currentActivity);
                    }
                } else if (isPortalUrl(url)) {
                    // isPortalUrl compares the parsed host, so a portal-looking path on another
                    // host still goes to openExternalUrl.
                    view.loadUrl(url);
                } else {
                    openExternalUrl(url);
                    // open external.
                }
                return true;
            }

            // Also runs for loads that shouldOverrideUrlLoading never sees, such as loadUrl calls
            // and redirects. Many of its branches therefore repeat the routing above.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                Pattern p2 = Pattern.compile("(.*)(social/)(.*)(/login)");
                Matcher m2 = p2.matcher(url);
                // Unlike the override path, this logout branch calls siteLogout without checking
                // that a visit exists.
                if (url.contains("guestportal.example/logout")) {


                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                    }


                        wv.stopLoading();
                        wv.destroyDrawingCache();
                        wv.clearCache(true);

                    MainApp.getCurrentUser().getVisit().siteLogout(currentActivity);
                } else if (url.contains("social/facebook/")) {
                        // The "social/facebook/" test comes before the generic social pattern, so
                        // ".../social/facebook/login" uses the native SDK login and not the OAuth
                        // screen.
                        wv.stopLoading();
                    loginWithFacebook();
                } else if (m2.matches()) {
                    startSocialLogin(m2.group(3));
                } else if (url.contains("/module/map") || url.contains("/module/paths")) {
                    Pattern p = Pattern.compile("(.*)(/module/map/)(.*)");

                    // URLs carrying "getOffline" load in the WebView unchanged; all others open
                    // the native map.
                    boolean getOffline = url.contains("getOffline");

                    if (!getOffline) {
                        wv.stopLoading();

                        // The URL is decoded, then "::" becomes ":", every ":" becomes "/", and
                        // "//" collapses. This turns ":"-separated parameters into path segments
                        // that the pattern and split below can read.
                        url = URLDecoder.decode(url).toString();

                        url = url.replace("::", ":");
                        url = url.replace(":", "/");
                        url = url.replace("//", "/");
                        Matcher m = p.matcher(url);

                        String[] cmd = url.split("/");

                        Intent myIntent = new Intent(currentActivity, PortalMapActivity.class);

                        try {

                            // A URL ending in ".../paths/12" opens path 12. The id must be the
                            // last segment, directly after "paths".
                            if (url.contains("/paths") && cmd[cmd.length - 2].equals("paths")) {
                                myIntent.putExtra("path_id", Integer.parseInt(cmd[cmd.length - 1]));
                            } else if (m.matches()) {

                                // For ".../module/map/(48.85,2.35)/Cafe+Central/1+Main+St", group
                                // 3 gives "(48.85,2.35)/Cafe+Central/1+Main+St". Splitting that
                                // produces coordinates 48.85 and 2.35, the name "Cafe Central" and
                                // the address "1 Main St".
                                String poiUrl = m.group(3);

                                String[] details = poiUrl.split("/");

                                String[] params = details[0].split(",");

                                // Brackets are stripped from each coordinate, so "(48.85" becomes
                                // "48.85" and "2.35)" becomes "2.35".
                                params[0] = params[0].replace("(", "").replace(")", "");
                                params[1] = params[1].replace("(", "").replace(")", "");

                                myIntent.putExtra("gps_lat", Double.parseDouble(params[0]));
                                myIntent.putExtra("gps_long", Double.parseDouble(params[1]));

                                // The name and address segments are optional and are added only
                                // when present.
                                if (details.length >= 2) {
                                    myIntent.putExtra("poi_name", URLDecoder.decode(details[1].replace("+", " "), "UTF-8"));
                                }
                                if (details.length >= 3) {
                                    myIntent.putExtra("poi_address", URLDecoder.decode(details[2].replace("+", " "), "UTF-8"));
                                }
                            }
                        } catch (Exception e) {
                            // Any parse failure is only logged.
                            AppServices.getInstance().logger.log(Log.DEBUG, "error formatting map", "url : " + url);
                            AppServices.getInstance().logger.logException(e);
                            e.printStackTrace();
                        } finally {
                            // The finally block still opens the map, so a malformed URL shows the
                            // map with whatever extras were set before the failure.
                            AppServices.log("starting map activity " + MainApp.getCurrentUser() + " visit: " + MainApp.getCurrentUser().getVisit());
                            currentActivity.startActivity(myIntent);
                        }
                    }

                } else if (url.contains("/module/kiosk/read")) {
                        wv.stopLoading();


                    String[] cmd = url.split("/");

                    String folder = cmd[6];
                    String kioskId = cmd[7];
                    String iconId = "";

                    String decodedFolder = URLDecoder.decode(folder);
                    // The folder becomes part of a file path below. A value containing "..", "/"
                    // or a backslash, either raw or decoded, ends the handler without any
                    // download.
                    if (decodedFolder.contains("..") || decodedFolder.contains("/") || decodedFolder.contains("\\") || folder.contains("..") || folder.contains("\\")) {
                        return;
                    }

                    if (cmd.length > 8) {
                        // Turns "%20" and "+" in the icon id into spaces.
                        iconId = cmd[8].replace("%20", " ").replace("+", " ");
                    }


                    String url_api = Api.apiUrl + "/v3/kiosk/download/" + kioskId;

                    // check if file exists or is online
                    String path = Environment.getDataDirectory() + "/data/" + Api.customBaseUrl + "/files/" + folder + ".pdf";
                    // The local copy lives under the app data directory in a files folder named
                    // after the folder segment, with a .pdf suffix.
                    File file = new File(path);

                    // Kiosk id "0" with no local file hands control back to the page's
                    // kioskDownload callback; every other case goes to the download manager.
                    if ((!file.exists() && kioskId.equals("0"))) {
                        wv.loadUrl("javascript:ZenlaTia.Interface.callbacks.features.kioskDownload();");
                    } else {
                        PdfDownloadManager pdf = new PdfDownloadManager();
                        pdf.startDownload(currentActivity, url_api, kioskId, iconId, folder, 0, 0);
                    }


                } else if (url.contains("/module/offline/get")) {
                        wv.stopLoading();
                    // Puts the page into its images step and asks it for its preload queue. The
                    // map step is driven by the page calling androidPreloadQueue.get.
                    wv.loadUrl("javascript:ZenlaTia.Offline.setState('images');");
                    wv.loadUrl("javascript:ZenlaTia.Offline.getPreloadQueue();");


                } else if (!url.contains("/module/offline/cancel") && !url.contains(Api.portalHost)) {
                    // This check is a plain substring test on portalHost, unlike the host
                    // comparison in isPortalUrl. Offline-cancel URLs are left alone.
                    openExternalUrl(url);
                    // open external.
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // The latest URL ending in "/app/" is saved as the visit URL, which onCreate loads
                // on the next start.
                if (url.endsWith("/app/")) {
                    if ((MainApp.getCurrentUser().getVisit().getUrl() != url)) {
                        MainApp.getCurrentUser().getVisit().setUrl(url);
                    }
                }
                super.onPageFinished(view, url);
            }
        };
    }

    @Subscribe
    public void onEvent(OfflineModeEvent event) {
        // OfflineModeEvent marks page elements offline and OfflineRefreshEvent marks them online
        // again.
        updateOfflineState(true);
    }

    @Subscribe
    public void onEvent(OfflineRefreshEvent event) {
        updateOfflineState(false);
    }

    public void updateOfflineState(boolean utlog) {
        String url = wv.getUrl();
        // Nothing is sent before the WebView has loaded a URL, because the page script would not
        // exist yet.
        if ((url != null)) {
            if (utlog) {
                wv.loadUrl("javascript:ZenlaTia.Offline.setElementsOffline('true');");
            } else {
                wv.loadUrl("javascript:ZenlaTia.Offline.setElementsOnline('true');");
            }
        }
    }

    /**
     * Checks run in order and the first match wins: video extension, inline calendar data, ".pdf"
     * anywhere, "#native=", "#deeplink", and finally the in-app browser.
     */
    public void openExternalUrl(String url) {
        Log.d("url", "ok" + url);
        if (url.toLowerCase().endsWith(".mp4") || url.toLowerCase().endsWith(".avi") || url.toLowerCase().endsWith(".mpeg") || url.toLowerCase().endsWith(".flv") || url.toLowerCase().endsWith(".mov") || url.toLowerCase().endsWith(".mkv")) {
            AppServices.getInstance().logger.log(Log.DEBUG, "class PortalActivity", "external video link : " + url);
            Uri myUri = Uri.parse(url);
            String type = "*";

            if (url.toLowerCase().endsWith(".mp4"))
                type = "mp4";
            else if (url.toLowerCase().endsWith(".avi"))
                type = "avi";
            if (url.toLowerCase().endsWith(".flv"))
                type = "flv";

            Intent i = new Intent(Intent.ACTION_VIEW, myUri);
            i.setDataAndType(myUri, "video/" + type);
            currentActivity.startActivity(i);
        } else if (url.toLowerCase().contains("data:text/calendar")) {
            // The calendar data URL is decoded and read line by line. Recognised fields are copied
            // into an insert-event intent for the system calendar.
            Intent intent = new Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event");

            try {
                String ndata = URLDecoder.decode(url, "UTF-8");
                String[] lines = ndata.split("\n");

                // Times are read as local times in CET. parse reads only the leading part of the
                // value, so a trailing "Z" is ignored and the time is still treated as CET.
                SimpleDateFormat ics = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
                ics.setTimeZone(TimeZone.getTimeZone("CET"));
                for (String line : lines) {
                    String lUp = line.toUpperCase();
                    // Field names are matched in upper case, but SUMMARY, LOCATION and DESCRIPTION
                    // values come from the original line and keep their case. Fields with
                    // parameters, such as "DTSTART;TZID=...", are not matched.
                    if (lUp.startsWith("DTSTART:")) {
                        try {
                            long startTime = ics.parse(lUp.replace("DTSTART:", "").trim()).getTime();
                            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                    } else if (lUp.startsWith("DTEND:")) {
                        try {
                            long endTime = ics.parse(lUp.replace("DTEND:", "").trim()).getTime();
                            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else if (lUp.startsWith("SUMMARY:")) {
                        intent.putExtra(CalendarContract.Events.TITLE, line.substring("SUMMARY:".length()).trim());
                    } else if (lUp.startsWith("LOCATION:")) {
                        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, line.substring("LOCATION:".length()).trim());
                    } else if (lUp.startsWith("DESCRIPTION:")) {
                        intent.putExtra(CalendarContract.Events.DESCRIPTION, line.substring("DESCRIPTION:".length()).trim());
                    }
                }
            } catch (UnsupportedEncodingException e) {

            }
            // The event timezone is the site's, even though start and end were parsed as CET.
            intent.putExtra(CalendarContract.Events.STATUS, 1);
            intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, MainApp.getCurrentUser().getVisit().getSite().getTimezone());
            currentActivity.startActivity(intent);
        } else if (url.toLowerCase().contains(".pdf")) {

            String folder = url.split("\\?")[0];
            folder = folder.replace("/", "_").replace(":", "");

            PdfDownloadManager pdf = new PdfDownloadManager();
            pdf.startDownload(currentActivity, url, "1", "pdf", folder, -1, -1);

        } else if (url.contains("#native=")) {
            AppServices.getInstance().logger.log(Log.DEBUG, "class PortalActivity", "external native link : " + url);

            try {
                // Takes everything after the 8-character "#native=" marker as a package name. A
                // name starting with the prefix shown is replaced by a fixed package.
                String packageUrl = url.substring(url.indexOf("#native=") + 8);

                if (packageUrl.startsWith("wiidii")) {
                    packageUrl = "com.wiidii.wiidii";
                }

                // Throws when the package is not installed, which sends the link to the in-app
                // browser in the catch block.
                currentActivity.getPackageManager().getPackageInfo(packageUrl, 0);

                PackageManager pm = MainApp.getInstance().getPackageManager();
                MainApp.getInstance().startActivity(pm.getLaunchIntentForPackage(packageUrl));


            } catch (Exception ex) {

                Intent myIntent = new Intent(currentActivity, ExternalActivity.class);
                myIntent.putExtra("url", url);
                currentActivity.startActivity(myIntent);

            }
        } else if (url.contains("#deeplink")) {
            // Hands the whole URL to any app that can view it.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            PortalActivityWebview.this.startActivity(i);
        } else {

            AppServices.getInstance().logger.log(Log.DEBUG, "class PortalActivity", "external link : " + url);

            // The portal home link and about:blank never open an in-app browser.
            if (!url.contains("www.guestportal.example/") && !url.contains("about:blank")) {
                Intent myIntent = new Intent(currentActivity, ExternalActivity.class);
                myIntent.putExtra("url", url);
                currentActivity.startActivity(myIntent);
            }
        }
    }

    public void handleModuleLock(String flag, String op) {
    }

    /**
     * Matches either the bare host or host:port, ignoring case. A portalHost without a port
     * therefore does not match a URL with an explicit port through the authority test.
     */
    private static boolean isPortalUrl(String url) {
        Uri uri = Uri.parse(url);
        return Api.portalHost.equalsIgnoreCase(uri.getHost()) || Api.portalHost.equalsIgnoreCase(uri.getAuthority());
    }

    private void startSocialLogin(String vendor) {
        // The session id is the value after the first "=" of the last cookie containing
        // "ZenlaTiaSession", so "a=1; ZenlaTiaSession=abc" gives "abc". It stays empty when no
        // such cookie exists.
        String cookieString = CookieManager.getInstance().getCookie(Api.portalUrl);
        String[] cookies = cookieString.split(";");
        String session = "";
        for (int i = 0; i < cookies.length; i++) {
            if (cookies[i].contains("ZenlaTiaSession")) {
                session = cookies[i].split("=")[1];
            }
        }

        // Vendors with no configured OAuth link are ignored.
        if (!UserVisit.oauthLinks.containsKey(vendor)) {
            return;
        }

        String url = UserVisit.oauthLinks.get(vendor);
        Intent myIntent = new Intent(currentActivity, SocialLoginActivity.class);
        myIntent.putExtra("url", url);
        myIntent.putExtra("method", vendor);

        myIntent.putExtra("session", session);

        // The result returns to onActivityResult as request 80, which passes the method and token
        // to the page.
        currentActivity.startActivityForResult(myIntent, 80);
    }

    private void loginWithFacebook() {
        // Each login replaces the shared callback manager, so onActivityResult forwards results to
        // the latest one.
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {

                    @Override
                    public void onSuccess(LoginResult loginResults) {

                        Log.d("loginResults", "ok // expires : " + loginResults.getAccessToken().getExpires());
                        wv.clearCache(true);
                        // The token is stored on the user and the device is updated before the
                        // token is saved in activity preferences and passed to the page.
                        MainApp.getCurrentUser().setAccessToken(AccessToken.getCurrentAccessToken().getToken(), AccessToken.getCurrentAccessToken().getExpires().getTime());
                        MainApp.getCurrentUser().updateDevice();

                        SharedPreferences.Editor ed = currentActivity.getPreferences(Context.MODE_PRIVATE).edit();
                        ed.putString("access_token", loginResults.getAccessToken().getToken());
                        ed.putString("access_expires", String.valueOf(loginResults.getAccessToken().getExpires().getTime()));
                        ed.apply();
                        wv.loadUrl("javascript:ZenlaTia.Social.connectedToFacebook('" + loginResults.getAccessToken().getToken() + "');");


                    }

                    @Override
                    public void onCancel() {

                        // A cancelled login tells the page to leave its social login state.
                        wv.loadUrl("javascript:ZenlaTia.Social.cancelSocialLogin();");

                    }

                    @Override
                    public void onError(FacebookException exception) {
                    }
                });


        // Asks only for the public profile read permission.
        LoginManager.getInstance().logInWithReadPermissions(currentActivity, Arrays.asList("public_profile"));
    }

    public static FragmentManager getHostFragmentManager() {
        return fragmentManager;
    }


    /**
     * Bridge methods run on a WebView background thread, not the UI thread, so view changes below
     * are posted with runOnUiThread.
     */
    public class LoadFinishedBridge {

        @JavascriptInterface
        public void loadFinished() {

            Log.d("load Finished", "ok" + UserVisit.hotelDatas.get("hasBeacons"));

            AppServices.getInstance().logger.log(Log.DEBUG, "LoadFinishedBridge", "Js Interface : loading webview is finished");

            // Repeats the beacon requirement check from onCreate once the page reports it has
            // loaded.
            if ("true".equals(UserVisit.hotelDatas.get("hasBeacons"))) {
                User thisUser = MainApp.getCurrentUser();
                thisUser.getBeaconsManager();
                BeaconTracker.checkRequirements(true, currentActivity);
            }

            if (loading == false) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        wv.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                });

            }
        }
    }

    public class OfflineBridge {
        @JavascriptInterface
        public int navigatorOffline() {
            // Returns 1 when there is no active network or it is not connected, and 0 when
            // connected. The page gets an int rather than a boolean.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = networkInfo != null && networkInfo.isConnected();

            return isConnected ? 0 : 1;
        }
    }

    public class PreloadQueueBridge {
        @JavascriptInterface
        public void get(String category) {
            Log.d("ok", "get Maps");


            // The page shows the map step starting at 50%; map tile progress then fills the range
            // from 50 to 100.
            runOnUiThread(() -> {
                wv.loadUrl("javascript:ZenlaTia.Offline.setState('map');");
                wv.loadUrl("javascript:ZenlaTia.Offline.setProgress('50');");
            });

            // No offline region is created unless the northeast corner is known.
            if (UserVisit.latNE != null && UserVisit.longNE != null) {


                OfflineManager offlineManager = OfflineManager.getInstance(currentActivity);

                // Create a bounding box for the offline region
                Log.d("Mapbox", "region bounds" + UserVisit.longNE + " // " + UserVisit.latNE + " // " + UserVisit.longSW);
                LatLngBounds latLngBounds = new LatLngBounds.Builder()
                        .include(new LatLng(UserVisit.latNE, UserVisit.longNE)) // Northeast
                        .include(new LatLng(UserVisit.latSW, UserVisit.longSW)) // Southwest
                        .build();

                // Define the offline region
                float px = currentActivity.getResources().getDisplayMetrics().density;
                // Covers zoom levels 0 to 20 for the visit bounds, at the screen density's pixel
                // ratio.
                OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(
                        "mapbox://styles/mapbox/bright-v9",
                        latLngBounds, 0.0,
                        20.0,
                        px
                );

                // The site name is stored as region metadata. If encoding fails, the region is
                // created without metadata.
                byte[] metadata;
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("FIELD_REGION_NAME", MainApp.getCurrentUser().getVisit().getSite().getName());
                    String json = jsonObject.toString();
                    metadata = json.getBytes("UTF-8");
                } catch (Exception exception) {
                    Log.e("Mapbox", "Failed to encode metadata: " + exception.getMessage());
                    metadata = null;
                }


                offlineManager.createOfflineRegion(
                        definition,
                        metadata,
                        new OfflineManager.CreateOfflineRegionCallback() {
                            @Override
                            public void onCreate(OfflineRegion offlineRegion) {
                                // Starts the tile download right away; the observer reports
                                // progress.
                                offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE);
                                Log.d("Mapbox", "OnCreate");
                                offlineRegion.setObserver(new OfflineRegion.OfflineRegionObserver() {
                                    @Override
                                    public void onStatusChanged(OfflineRegionStatus status) {

                                        Log.d("Mapbox", "On Status Changed.");

                                        // For example, 300 of 600 required resources gives 50%,
                                        // and the page receives 50 + 25 = 75.
                                        double percentage = status.getRequiredResourceCount() >= 0
                                                ? (100.0 * status.getCompletedResourceCount() / status.getRequiredResourceCount())
                                                : 0.0;

                                        // On completion the page gets 100 and "done", and the
                                        // region is set inactive, which stops further downloading.
                                        if (status.isComplete()) {

                                            Log.d("Mapbox", "Region downloaded successfully.");

                                            runOnUiThread(() -> {
                                                wv.loadUrl("javascript:ZenlaTia.Offline.setProgress('100');");
                                                wv.loadUrl("javascript:ZenlaTia.Offline.setState('done');");
                                            });

                                            // Set the region state to STATE_INACTIVE
                                            offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE);
                                        } else if (status.isRequiredResourceCountPrecise()) {
                                            // Progress is sent only while the required count is
                                            // precise, so the bar is not driven by an estimated
                                            // total.
                                            wv.loadUrl("javascript:ZenlaTia.Offline.setProgress('" + (50 + (int) Math.round(percentage / 2)) + "');");
                                            Log.d("Mapbox", "download percent : " + (int) Math.round(percentage));
                                            try {
                                                Log.d("Mapbox", "user" + MainApp.getCurrentUser());
                                                Log.d("Mapbox", "visit" + MainApp.getCurrentUser().getVisit());
                                                Log.d("Mapbox", "categories" + MainApp.getCurrentUser().getVisit().getMapCategories());
                                            } catch (java.lang.NullPointerException ex) {

                                            }
                                        }

                                        Log.d("get size", "total " + status.getCompletedResourceSize() + " // tile size : " + status.getCompletedTileSize());
                                    }

                                    @Override
                                    public void onError(OfflineRegionError error) {
                                        Log.e("Mapbox", "onError reason: " + error.getReason());
                                        Log.e("Mapbox", "onError message: " + error.getMessage());
                                    }

                                    @Override
                                    public void mapboxTileCountLimitExceeded(long limit) {
                                        Log.e("Mapbox", "Mapbox tile count limit exceeded: " + limit);
                                    }
                                });


                            }

                            @Override
                            public void onError(String error) {
                                Log.e("Mapbox", "Error: " + error);
                            }
                        });
            }
        }
    }

    public class LocationBridge {

        @JavascriptInterface
        public void getLocation() {
            // Fixes are sent to the page as latitude, longitude and accuracy, and failures raise
            // an error there. Request code 20 leads to the beacon check in onActivityResult.
            LocationHelper.requestLocation(new LocationHelper.LocationCallback() {
                @Override
                public void onLocationFound(double lat, double lng, float accuracy) {
                    wv.loadUrl("javascript:ZenlaTia.Services.Location.update(" + lat + ", " + lng + "," + accuracy + ");");
                }

                @Override
                public void onLocationFailed() {
                    wv.loadUrl("javascript:ZenlaTia.Services.Location.raiseError('message');");
                }

                @Override
                public void onSearchStarted() {

                }
            }, true, currentActivity, 20);
        }

        @JavascriptInterface
        public void stopTracking() {
        }
    }


}
