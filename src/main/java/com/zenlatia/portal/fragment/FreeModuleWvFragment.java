/*
 * Shows a server-supplied content page in a WebView and links page elements back to native
 * features. onCreateView sets up the WebView and a JavaScript bridge, then requests the module.
 * Its callback posts the title, starts offline image downloads and builds a gallery-size script,
 * then builds and loads the HTML page on the UI thread. The client from createWebViewClient sends
 * link navigations to FeatureNavigator and serves local fonts and cached resources when offline.
 * On the first http resource load it injects scripts that attach click handlers calling back into
 * the bridge. The static fields titleId, scriptsInjected and galleryScript are shared by the
 * callback, the client and every instance.
 */
package com.zenlatia.portal.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenlatia.Api;
import com.zenlatia.MainApp;
import com.zenlatia.model.BackStackFunction;
import com.zenlatia.model.UserVisit;
import com.zenlatia.portal.PortalActivityMain;
import com.zenlatia.seh.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiCallback;
import unnamed.AppUtils;
import unnamed.BaseFragment;
import org.greenrobot.eventbus.EventBus;
import unnamed.FeatureNavigator;
import unnamed.ThreadPools;
import unnamed.TickerEvent;
import unnamed.WebImageCache;
import unnamed.WriteMessageDialog;

public class FreeModuleWvFragment extends BaseFragment {
    /**
     * Static and reset on each view creation. A non-zero value makes the injected script show only
     * the line whose title has a matching data-loc.
     */
    private static int titleId;
    private View rootView;
    private Context appContext;
    /**
     * Cleared in onCreateView and set after the first injection, so the scripts are injected once
     * per view creation.
     */
    private static boolean scriptsInjected;
    /**
     * A JavaScript statement defining gSizes, a map from 'id:<gallery id>' to item count, rebuilt
     * on each successful response.
     */
    private static String galleryScript;
    private Fragment currentFragment;

    private WebView webView;
    private WebImageCache offlineCache;

    private boolean listViewShown;
    /**
     * The WebView scroll offset saved when a list line opens its detail, and restored by the
     * back-stack function.
     */
    private int savedScrollY;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container there is nothing to attach to, so no view is created.
        if (container == null) {
            return null;
        }

        Log.d("fragment creation", "ok");
        // Reset so that the page about to be loaded gets its scripts injected.
        scriptsInjected = false;

        rootView = inflater.inflate(R.layout.portal_fragment_free_module_wv, container, false);

        webView = (WebView) rootView.findViewById(R.id.free_module_webview);

        // add JavaScript interface
        webView.addJavascriptInterface(new FreeModuleBridge(), "jsFreeModule");

        CookieManager.getInstance().setAcceptCookie(true);

        // clear shared listeners
        this.clearSharedListeners();

        appContext = rootView.getContext();
        currentFragment = this;
        offlineCache = new WebImageCache(this.getActivity());
        webView.setBackgroundColor(getResources().getColor(R.color.transparent));

        // getArguments must be non-null; a missing titleId key reads as 0, so both branches store
        // the argument's value.
        if (getArguments().getInt("titleId") != 0) {
            titleId = getArguments().getInt("titleId");
        } else {
            titleId = 0;
        }

        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(final JSONObject result) {
                try {
                    EventBus.getDefault().post(new TickerEvent(result.getString("title")));
                    // The response must contain offline.images; each URL is queued on the
                    // high-priority pool to download into offlineCache.
                    JSONArray images = result.getJSONObject("offline").getJSONArray("images");
                    int length = images.length();
                    for (int i = 0; i < length; i++) {
                        ThreadPools.executeHighPriority(new WebImageCache.DownloadTask(offlineCache, images.getString(i)));
                    }

                    // Example: galleries {"12":{"items":[a,b,c]}} gives "var gSizes =
                    // {'id:12':3,};", and JavaScript accepts the trailing comma.
                    galleryScript = "var gSizes = {";

                    // Galleries are read only when the value is a JSON object; any other type
                    // leaves gSizes empty.
                    if (result.get("galleries").getClass() == JSONObject.class) {
                        JSONObject galleries = result.getJSONObject("galleries");
                        Iterator<String> keys = galleries.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            JSONObject galleryResult = galleries.getJSONObject(key);
                            // The key is parsed as an int, so a non-numeric key throws
                            // NumberFormatException, which neither JSONException handler catches.
                            AppUtils.storeClientGallery(Integer.parseInt(key), galleryResult);
                            galleryScript += "'id:" + key + "':" + (galleryResult.optJSONArray("items").length()) + ",";
                        }
                    }
                    galleryScript += "};";

                    // WebView settings and loading must run on the UI thread;
                    // PortalActivityMain.currentActivity must be non-null here.
                    PortalActivityMain.currentActivity.runOnUiThread(() -> {
                        try {
                            // The file-URL access settings exist only from API 16.
                            if (Build.VERSION.SDK_INT >= 16) {
                                FreeModuleWvFragment.this.webView.getSettings().setAllowFileAccessFromFileURLs(true);
                                FreeModuleWvFragment.this.webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
                            }

                            // build the page html
                            String css = AppUtils.isTablet() ? Api.staticUrl + "/css/native_browser.css" : Api.staticUrl + "/css/native_smartphone.css";
                            String htmlcode = "<html><head><link type='text/css' charset='utf-8' href='" + css + "' rel='stylesheet' />";

                            String clientClass = "clientpage ";
                            // For one specific app code, an extra theme stylesheet is added, and
                            // the information template also gets the bw-legal class.
                            if(getString(R.string.app_code).equals("bestwestern")){
                                htmlcode += "<link type='text/css' charset='utf-8' href='" + Api.staticUrl + "/css/themes/bestwestern.css' rel='stylesheet' />";
                                if(result.optString("tplName").equals("information")){
                                    clientClass += "bw-legal ";
                                }
                            }

                            htmlcode += "</head>";

                            // Example: list_view true, hide_images false and any other app code
                            // give "clientpage nodetail ". The injected line script looks for
                            // nodetail.
                            if (result.optBoolean("list_view")) {
                                clientClass += "nodetail ";
                            }
                            if (result.optBoolean("hide_images")) {
                                clientClass += "hide_images ";
                            }

                            Log.d("free module", "ok" + result.optBoolean("list_view") + "id" + result.getString("id"));
                            Log.d("mainclasses", clientClass);
                            MainApp.getCurrentUser().getVisit();
                            // The theme comes from the static hotelDatas map and becomes the body
                            // class; a missing entry turns into the text "null".
                            String theme = UserVisit.hotelDatas.get("theme");
                            String legal = "";
                            if(getString(R.string.app_code).equals("bestwestern")){
                                legal  = "data-legal=\"" + getString(R.string.welcome_legal_bw) + "\"";
                            }
                            // The body id is the app code and the content div id is "page" plus
                            // the module id; the module's css string goes in before that div.
                            htmlcode += "<body class='" + theme + "' id='" + FreeModuleWvFragment.this.getString(R.string.app_code) + "'>" + result.optString("css") + "<div id='page" + result.getString("id") + "' class='" + clientClass + "' " + legal + ">" + result.optString("html") + "</div>" + "</body></html>";
                            Log.d("htmlcode", htmlcode);
                            FreeModuleWvFragment.this.webView.getSettings().setJavaScriptEnabled(true);
                            FreeModuleWvFragment.this.webView.getSettings().setAllowFileAccess(true);
                            FreeModuleWvFragment.this.webView.getSettings().setDomStorageEnabled(true);
                            FreeModuleWvFragment.this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

                            // LOAD_CACHE_ELSE_NETWORK uses any cached copy even if it has expired,
                            // and goes to the network only when nothing is cached.
                            FreeModuleWvFragment.this.webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                            FreeModuleWvFragment.this.webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 50); // 50MB
                            String cacheDirPath = FreeModuleWvFragment.this.appContext.getCacheDir().getAbsolutePath();
                            FreeModuleWvFragment.this.webView.getSettings().setAppCachePath(cacheDirPath);
                            FreeModuleWvFragment.this.webView.getSettings().setAllowContentAccess(true);
                            FreeModuleWvFragment.this.webView.getSettings().setAppCacheEnabled(true);
                            FreeModuleWvFragment.this.webView.getSettings().setLoadsImagesAutomatically(true);


                            // With a null base URL the page gets about:blank as its base, so the
                            // page's resources rely on absolute URLs like the stylesheet's.
                            FreeModuleWvFragment.this.webView.loadDataWithBaseURL(null, htmlcode, "text/html", "UTF-8", null);
                            Log.d("webview", "init");

                            FreeModuleWvFragment.this.webView.setWebViewClient(createWebViewClient());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs as soon as the UI work is posted, and also after a JSONException, not after
                // the page has finished loading.
                hideLoading();
            }

            // Nothing happens on error, so hideLoading is not called on this path.
            @Override
            public void onError() {
            }
        };

        // register listener
        this.registerListener(callback)
                .getFreeModule(this.linkId, this.itemId)
                .enqueue(callback);

        return rootView;
    }

    /**
     * Static, so it reaches only static state: galleryScript, titleId, scriptsInjected and
     * PortalActivityMain.currentActivity.
     */
    static WebViewClient createWebViewClient() {
        return new WebViewClient() {
            // This cache is built from PortalActivityMain.currentActivity at the moment the client
            // is created.
            private WebImageCache responseCache = new WebImageCache(PortalActivityMain.currentActivity);

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url + galleryScript);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation goes to FeatureNavigator; returning true stops the WebView from
                // loading the URL itself.
                FeatureNavigator.openFeature(url);
                Log.d("webview OverrideUrlLoad", "url" + url);
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Log.d("webview interceptReques", "url" + url);
                WebResourceResponse response = null;
                // This font URL is served from a bundled asset whether online or offline. If the
                // asset fails to open, null is returned and the WebView loads the URL normally.
                if (url.endsWith(".ttf") && url.endsWith("/font/gotham-light.ttf")) {
                    InputStream inputStream = null;
                    try {
                        inputStream = PortalActivityMain.currentActivity.getAssets().open("fonts/gotham.ttf");
                        // The constructor taking a status and headers exists from API 21. The
                        // Access-Control-Allow-Origin header lets the page use the font across
                        // origins, and older versions fall back to the three-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Map<String, String> headers = new HashMap<>();
                            headers.put("Access-Control-Allow-Origin", "*");
                            response = new WebResourceResponse("font/ttf", "UTF-8", 200, "OK", headers, inputStream);
                        } else {
                            response = new WebResourceResponse("font/ttf", "UTF-8", inputStream);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return response;

                }
                Log.d("load", url);
                // Offline: webfont .ttf files map to the bundled icon font, .css returns null, and
                // other URLs come from responseCache. Online, null lets the WebView fetch
                // normally.
                if (PortalActivityMain.offline) {
                    if (url.endsWith("-webfont.ttf")) {
                        InputStream inputStream = null;
                        try {
                            inputStream = PortalActivityMain.currentActivity.getAssets().open("fonts/lufonticon.ttf");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Map<String, String> headers = new HashMap<>();
                                headers.put("Access-Control-Allow-Origin", "*");
                                response = new WebResourceResponse("font/ttf", "UTF-8", 200, "OK", headers, inputStream);
                            } else {
                                response = new WebResourceResponse("font/ttf", "UTF-8", inputStream);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else if (url.endsWith(".css")) {
                        response = null;
                    } else {
                        response = responseCache.loadResponse(url);
                    }
                }
                return response;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // The first resource whose URL starts with http, which includes https, triggers
                // injection; later loads skip it once the flag is set.
                if (!scriptsInjected && url.startsWith("http")) {
                    // A click on a message pop-up passes its rel, its title and the .baseMessage
                    // inner HTML (empty if absent) to showCannedMsg.
                    view.loadUrl("javascript:" +
                            "for(var cmMsg=document.querySelectorAll('.messagePopUp'),i=0;i<cmMsg.length;i++)" +
                            "cmMsg[i].addEventListener('click',function(e){" +
                            "var r=" +
                            "null!=e.currentTarget.querySelector('.baseMessage')?" +
                            "e.currentTarget.querySelector('.baseMessage').innerHTML:" +
                            "'';jsFreeModule.showCannedMsg(e.currentTarget.getAttribute('rel'),e.currentTarget.getAttribute('title'),r)" +
                            "});"
                    );

                    // Prepends the gSizes definition. Each gallery's parent is marked and given
                    // data-nb-items, and a click passes its rel, such as 'id:12', to showGallery.
                    view.loadUrl("javascript:" + galleryScript +
                                    "for(var gals=document.querySelectorAll('.onpage-gallery'),i=0;i<gals.length;i++){" +
                                    "var parent=gals[i].parentNode;" +
                                    "parent.classList.add('has-gallery');" +
                                    "var id=gals[i].getAttribute('rel');" +
                                    "'undefined'!=typeof gSizes&&id in gSizes&&parent.setAttribute('data-nb-items',gSizes[id])," +
                                    "gals[i].addEventListener('click'," +
                                    "function(e){" +
                                    "jsFreeModule.showGallery(e.currentTarget.getAttribute('rel'))" +
                                    "})" +
                                    "}"
                    );

                    // Links in .content stop their default navigation and pass rel (or href when
                    // rel is absent) to load; links containing an image also get a corner-arrow
                    // element.
                    view.loadUrl("javascript:var links=document.querySelectorAll(\".content a, .content div.innernav\"); for (var i = 0; i < links.length; i++){  if(links[i].querySelector('img')){links[i].insertAdjacentHTML('beforeend', '<div class=\"link-corner-arrow\"></div>')}; links[i].addEventListener(\"click\", function(e){e.preventDefault(); jsFreeModule.load((e.currentTarget.getAttribute('rel') != null) ? e.currentTarget.getAttribute('rel') : e.currentTarget.getAttribute('href'));}); };");

                    Log.d("titleId", "value" + titleId);
                    // With no titleId, clicking a nodetail line marks it selected, switches the
                    // page to detail and calls showListView. Otherwise every line is hidden except
                    // the one whose title data-loc matches, and nodetail is removed.
                    if (titleId == 0) {
                        view.loadUrl("javascript:" +
                                "for(var lines=document.querySelectorAll(\".nodetail .line\"),i=0;i<lines.length;i++)" +
                                "lines[i].addEventListener(\"click\",function(e){jsFreeModule.showListView(),e.currentTarget.className=e.currentTarget.className+\" selected\",document.querySelector(\".clientpage\").className=\"clientpage detail\"});");
                    } else {
                        view.loadUrl("javascript:" +
                                "for(var lines=document.querySelectorAll('div.line'),i=0;i<lines.length;i++){var e=lines[i];null!=e.querySelector('.title[data-loc=\"" + titleId + "\"]')?document.querySelector('.clientpage').classList.remove('nodetail'):e.setAttribute('style','display:none')}");
                    }


                    // Hides each .col.hideifempty element whose legend, image and description
                    // contents add up to zero characters once the characters matched by re are
                    // removed.
                    view.loadUrl("javascript:" +
                            "for(var elts=document.querySelectorAll('.col.hideifempty'),total,elt,legend,image,description,re=new RegExp('[&nbsp;|\\\\s]','gm'),i=0;i<elts.length;i++)total=0,elt=elts[i],legend=elt.querySelector('.legend'),image=elt.querySelector('.image'),description=elt.querySelector('.description'),null!=legend&&(total+=legend.innerHTML.replace(re,'').length),null!=image&&(total+=image.innerHTML.replace(re,'').length),null!=description&&(total+=description.innerHTML.replace(re,'').length),0==total&&elt.setAttribute('style','display:none;');");

                    // The flag is static, so other instances see it too until the next
                    // onCreateView resets it.
                    scriptsInjected = true;
                }
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("pause", "onPause");
        // Pauses and resumes the WebView together with the fragment.
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onDestroyView() {
        // The client is detached and the WebView destroyed before super, so webView must not be
        // used after this point.
        webView.setWebViewClient(null);
        webView.removeAllViews();
        webView.stopLoading();
        webView.destroy();
        super.onDestroyView();
    }

    /**
     * An inner class, so it can reach the fragment's fields. WebView calls methods annotated with
     * JavascriptInterface on its own background thread, not the UI thread.
     */
    public class FreeModuleBridge {
        @JavascriptInterface
        public void load(String link) {
            FeatureNavigator.openFeature(link);
        }

        @JavascriptInterface
        public void showCannedMsg(String dat, String title, String content) {
            // dat must have at least three ';'-separated parts, or indexing throws. Example:
            // "x;42;editable=true" gives "42" as the first dialog argument and editable true.
            String dataa[] = dat.split(";");
            WriteMessageDialog.newInstance(dataa[1], title, currentFragment, content, dataa[2].replace("editable=", "").equals("true")).show(PortalActivityMain.getPortalFragmentManager(), "dialog_write_message");
        }

        @JavascriptInterface
        public void showGallery(String galleryId) {
            // Strips the prefix the gallery script puts into rel, for example "id:12" becomes 12.
            FeatureNavigator.showGallery(Integer.parseInt(galleryId.replace("id:", "")));
        }

        @JavascriptInterface
        public void showListView() {

            listViewShown = true;
            // Scroll access is posted to the WebView because bridge calls do not arrive on the UI
            // thread.
            webView.post(() -> {
                savedScrollY = webView.getScrollY();
                webView.setScrollY(0);
            });
            // The back handler restores the list: it resets the page classes, deselects the first
            // selected line, restores the saved scroll and removes itself.
            PortalActivityMain.backStackFunction = new BackStackFunction() {
                @Override
                public Boolean call() {
                    webView.loadUrl("javascript:document.querySelector(\".clientpage\").setAttribute('class','clientpage nodetail');document.querySelectorAll(\".line.selected\")[0].setAttribute('class','line')");
                    webView.setScrollY(savedScrollY);
                    PortalActivityMain.backStackFunction = null;
                    return false;
                }
            };
        }
    }
}
