/*
 * Plays the hotel's web portal from end to end. Each test enters a hotel from the home and then
 * acts as the page: it fetches the page's URL over HTTP, calls the JavaScript bridge objects the
 * activity registered, and follows links through the web view's client. Results are read from the
 * last URL loaded into the WebView, which is where the activity's javascript: calls to the page
 * land, and also from started activities and from the server state that standIn() returns. The
 * static helpers at the end do this work: fetching a page with its cookies, calling a bridge by
 * reflection, switching connectivity, delivering a push, and building the login SDK's result.
 */
package com.zenlatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.zenlatia.model.User;
import com.zenlatia.portal.PortalActivityWebview;
import com.zenlatia.portal.PortalMapActivity;
import com.zenlatia.seh.R;
import com.zenlatia.ui.ExternalActivity;
import com.zenlatia.ui.MainActivity;
import com.zenlatia.ui.SocialLoginActivity;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

/** J30–J34: the web portal (PortalActivityWebview) that entering a hotel opens; the test plays the page. */
@RunWith(RobolectricTestRunner.class)
public class PortalWebviewTest extends AppTest {

    /** J30: the portal URL with the stay's session, the page's bridges, the back key, offline and online. */
    @Test
    public void portalLoadsWithSessionAndAnswersThePage() throws Exception {
        // The host location is set before entering, so the later getLocation answer carries
        // exactly these coordinates.
        hostLocation(45.7601, 4.8402);
        PortalActivityWebview portal = enterHotel(startHome(), "PARC69");
        WebView wv = portal.findViewById(R.id.wvPortal);
        ShadowWebView page = shadowOf(wv);
        assertTrue(texts(portal).contains("Bienvenue à Hotel du Parc"));
        // loadPage fetches the URL the activity loaded, together with its session, from the server
        // and keeps any cookies it sets.
        assertTrue(loadPage(wv).contains("<h1>Hotel du Parc</h1>"));

        // Until the page reports loadFinished, the progress bar stays up. After it, the bar is
        // gone and the web view is visible.
        bridge(wv, "androidJ", "loadFinished");
        waitFor(() -> portal.findViewById(R.id.pbPortal).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, wv.getVisibility());
        // navigatorOffline returns 0 while the host is connected and 1 after network(false).
        assertEquals(0, bridge(wv, "androidOffline", "navigatorOffline"));
        bridge(wv, "androidLocation", "getLocation");
        // The location bridge answers asynchronously, by loading a javascript: call that carries
        // the coordinates set at the start.
        waitFor(() -> page.getLastLoadedUrl().equals("javascript:ZenlaTia.Services.Location.update(45.7601, 4.8402,20.0);"));

        // Each connectivity broadcast makes the activity tell the page it is offline or online.
        // The wait is for that call to become the last URL loaded.
        network(false);
        waitFor(() -> page.getLastLoadedUrl().equals("javascript:ZenlaTia.Offline.setElementsOffline('true');"));
        assertEquals(1, bridge(wv, "androidOffline", "navigatorOffline"));
        network(true);
        waitFor(() -> page.getLastLoadedUrl().equals("javascript:ZenlaTia.Offline.setElementsOnline('true');"));

        // back goes back in the page; at its root the page leaves the portal through its logout link
        assertTrue(portal.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("javascript:ZenlaTia.Navigation.goBack();", page.getLastLoadedUrl());
        assertFalse(portal.isFinishing());
        // The logout link is what finishes the portal and brings back MainActivity.
        openLink(wv, "https://www.guestportal.example/logout");
        assertTrue(portal.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(portal).getNextStartedActivity().getComponent().getClassName());
    }

    /** J31: the page asks for the offline map; the hotel's region is created and its progress reaches the page. */
    @Test
    public void offlineMapRegionIsDownloadedWithProgress() throws Exception {
        PortalActivityWebview portal = enterHotel(startHome(), "PARC69");
        WebView wv = portal.findViewById(R.id.wvPortal);
        // Holds each distinct value of the last loaded URL, in order, so progress calls that a
        // later call overwrites are still seen.
        List<String> calls = new ArrayList<>();
        bridge(wv, "androidPreloadQueue", "get", "map");
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs one main-looper task at a time, for at most 500 tasks, and stops as soon as the
        // done state has been recorded.
        for (int i = 0; i < 500 && !calls.contains("javascript:ZenlaTia.Offline.setState('done');"); i++) {
            main.runOneTask();
            String now = shadowOf(wv).getLastLoadedUrl();
            // A URL is added only when it differs from the last one recorded, so tasks that do not
            // touch the web view add nothing.
            if (!now.equals(calls.isEmpty() ? null : calls.get(calls.size() - 1))) calls.add(now);
        }
        assertEquals("javascript:ZenlaTia.Offline.setProgress('50');", calls.get(0));
        // The second call must report progress from 51 to 99, that is, above the first value and
        // below completion.
        assertTrue(calls.toString(), calls.get(1).matches("javascript:ZenlaTia.Offline.setProgress\\('(5[1-9]|[6-9]\\d)'\\);"));
        assertEquals("javascript:ZenlaTia.Offline.setState('done');", calls.get(calls.size() - 1));
        // The region created last is the one the page asked for. Its north and west bounds and the
        // hotel's name stored in its metadata are checked.
        List<OfflineRegion> regions = OfflineManager.getInstance(portal).getOfflineRegions();
        OfflineRegion region = regions.get(regions.size() - 1);
        assertEquals(45.77, region.getDefinition().getBounds().getLatNorth(), 1e-9);
        assertEquals(4.83, region.getDefinition().getBounds().getLonWest(), 1e-9);
        assertEquals("{\"FIELD_REGION_NAME\":\"Hotel du Parc\"}", new String(region.getMetadata(), StandardCharsets.UTF_8));
    }

    /** J32: OAuth sign-in in SocialLoginActivity, then Facebook login answered by the SDK's result. */
    @Test
    public void signInFromThePortal() throws Exception {
        PortalActivityWebview portal = enterHotel(startHome(), "PARC69");
        WebView wv = portal.findViewById(R.id.wvPortal);
        loadPage(wv);
        // The social login link opens SocialLoginActivity, which shows the provider's OAuth page
        // in its own web view.
        openLink(wv, "https://portal.hotelapp.example/social/google/login");
        SocialLoginActivity login = next(portal);
        WebView oauth = login.findViewById(R.id.webview);
        // The first single-quoted href on the OAuth page is the grant link. Following it makes the
        // login activity finish with a token in its result.
        Matcher allow = Pattern.compile("href='([^']+)'").matcher(loadPage(oauth));
        assertTrue(allow.find());
        openLink(oauth, allow.group(1));
        waitFor(login::isFinishing);
        Intent result = shadowOf(login).getResultIntent();
        String token = result.getStringExtra("token");
        assertNotNull(token);
        // The result is handed back with the login activity's own intent. The portal then passes
        // the token to the page and registers it on the server, which records the provider, the
        // site and the token.
        shadowOf(portal).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), result);
        assertEquals("javascript:ZenlaTia.Identification.connectedTo('google',{authtoken:'" + token + "'});", shadowOf(wv).getLastLoadedUrl());
        assertTrue(standIn().getAsJsonArray("tracked").toString().contains("\"provider\":\"google\",\"site\":101,\"token\":\"" + token + "\""));

        // The Facebook connect link starts the SDK's FacebookActivity and not an app screen.
        openLink(wv, "https://portal.hotelapp.example/social/facebook/connect");
        Intent facebook = shadowOf(portal).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
        // The granted token expires one hour (3,600,000 ms) from now, so the SDK treats it as
        // still valid.
        AccessToken granted = new AccessToken("EAAGuestToken42", FacebookSdk.getApplicationId(), "10042",
                Collections.singletonList("public_profile"), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(System.currentTimeMillis() + 3600_000L), new Date());
        shadowOf(portal).receiveResult(facebook, Activity.RESULT_OK, facebookAnswer(facebook, granted));
        // The SDK's token must reach three places: the page, the current user and the device
        // record on the server.
        waitFor(() -> shadowOf(wv).getLastLoadedUrl().equals("javascript:ZenlaTia.Social.connectedToFacebook('EAAGuestToken42');"));
        assertEquals("EAAGuestToken42", MainApp.getCurrentUser().getAccessToken());
        waitFor(() -> standIn().getAsJsonObject("devices").get(User.getId()).toString().contains("\"facebook\":\"EAAGuestToken42\""));
    }

    /** J33: links of the page handled by the WebViewClient. */
    @Test
    public void portalLinksOpenTheirScreens() throws Exception {
        PortalActivityWebview portal = enterHotel(startHome(), "PARC69");
        WebView wv = portal.findViewById(R.id.wvPortal);

        // Map links carry coordinates, name and address as path segments. The pieces may be
        // separated by '/' or by ':', and '+' is decoded to a space, as the address check below
        // shows.
        openLink(wv, "https://portal.hotelapp.example/module/map/(45.7652,4.8341)/Le+Bouchon/3+rue+Merciere");
        Intent map = shadowOf(portal).getNextStartedActivity();
        assertEquals(PortalMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(45.7652, map.getDoubleExtra("gps_lat", 0), 1e-9);
        assertEquals("Le Bouchon", map.getStringExtra("poi_name"));
        openLink(wv, "https://portal.hotelapp.example/module/map/(45.7652,4.8341):Le+Bouchon:3+rue+Merciere");
        map = shadowOf(portal).getNextStartedActivity();
        assertEquals(4.8341, map.getDoubleExtra("gps_long", 0), 1e-9);
        assertEquals("3 rue Merciere", map.getStringExtra("poi_address"));
        // The number after the paths segment becomes the path_id extra.
        openLink(wv, "https://portal.hotelapp.example/module/paths/2");
        assertEquals(2, shadowOf(portal).getNextStartedActivity().getIntExtra("path_id", 0));

        // A text/calendar data link becomes a calendar insert intent whose title is taken from the
        // event's summary and which carries a start time.
        openLink(wv, "data:text/calendar;charset=utf8,BEGIN:VEVENT%0ADTSTART:20261218T180000%0ASUMMARY:Wine tasting%0ALOCATION:Bar%0AEND:VEVENT");
        Intent event = shadowOf(portal).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals("Wine tasting", event.getStringExtra(CalendarContract.Events.TITLE));
        assertTrue(event.hasExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME));

        // Mail and phone links are passed on unchanged as the data of the intent that is started.
        openLink(wv, "mailto:reception@hotel-du-parc.example");
        assertEquals("mailto:reception@hotel-du-parc.example", shadowOf(portal).getNextStartedActivity().getDataString());
        openLink(wv, "tel:+33400000101");
        assertEquals("tel:+33400000101", shadowOf(portal).getNextStartedActivity().getDataString());

        // Any other http link opens ExternalActivity with the link in its url extra.
        openLink(wv, "https://static.hotelapp.example/poi/bouchon.html");
        Intent external = shadowOf(portal).getNextStartedActivity();
        assertEquals(ExternalActivity.class.getName(), external.getComponent().getClassName());
        assertEquals("https://static.hotelapp.example/poi/bouchon.html", external.getStringExtra("url"));
    }

    /** J34: a push about a conversation opens it in the portal: at once, and later from its notification. */
    @Test
    public void pushAboutAConversationOpensIt() {
        PortalActivityWebview portal = enterHotel(startHome(), "PARC69");
        WebView wv = portal.findViewById(R.id.wvPortal);
        // The push arrives while the portal is in front, so the portal opens the conversation in
        // the page at once.
        push("7");
        waitFor(() -> "javascript:ZenlaTia.Conversations.openConversation(7);".equals(shadowOf(wv).getLastLoadedUrl()));
        portal.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        push("8");
        waitFor(() -> "javascript:ZenlaTia.Conversations.openConversation(8);".equals(shadowOf(wv).getLastLoadedUrl()));

        // later the guest taps the first message's notification: it comes to the portal, which opens that conversation again
        NotificationManager nm = (NotificationManager) portal.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under id 7, the conversation number of the first push, and
        // its saved intent targets the portal.
        Intent tap = shadowOf(shadowOf(nm).getNotification(7).contentIntent).getSavedIntent();
        assertEquals(PortalActivityWebview.class.getName(), tap.getComponent().getClassName());
        // The tap intent is delivered to the running portal as a new intent. The portal opens
        // conversation 7 again, even though 8 was opened last.
        new Instrumentation().callActivityOnNewIntent(portal, tap);
        assertEquals("javascript:ZenlaTia.Conversations.openConversation(7);", shadowOf(wv).getLastLoadedUrl());
    }

    /** The push service hands the message to the app's service (its MESSAGING_EVENT start). */
    static void push(String conversation) {
        // The message carries only the conversation number. The service is built and started
        // directly, with start id 1, as the system would start it.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("id_message", conversation);
        Robolectric.buildService(FcmListenerService.class, message).create().startCommand(0, 1);
    }

    /** The web view's part: it loads the URL it shows from the stand-in and keeps the cookies the page sets. */
    static String loadPage(WebView wv) throws Exception {
        // Works only when the web view's last URL is an http(s) address the server answers.
        String url = shadowOf(wv).getLastLoadedUrl();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.getHeaderFields().forEach((name, values) -> {
            // The name is compared as "Set-Cookie".equalsIgnoreCase(name) because getHeaderFields
            // maps the status line under a null key, which this form skips. Each cookie is stored
            // under the page URL before the body is read.
            if ("Set-Cookie".equalsIgnoreCase(name)) for (String cookie : values) CookieManager.getInstance().setCookie(url, cookie);
        });
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            // The body is decoded as UTF-8.
            return out.toString("UTF-8");
        }
    }

    /** The page's script calling a bridge object that the activity registered. */
    static Object bridge(WebView wv, String name, String method, Object... args) throws Exception {
        // Takes the first public method with the given name and number of arguments. Its return
        // value is handed back, boxed, or null for void. When no method matches, the call fails
        // with an AssertionError.
        Object bridge = shadowOf(wv).getJavascriptInterface(name);
        for (java.lang.reflect.Method m : bridge.getClass().getMethods())
            if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(bridge, args);
        throw new AssertionError("no " + name + "." + method);
    }

    /** The host's network: connected or not, as the system broadcasts it. */
    static void network(boolean connected) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is Wi-Fi, either connected or disconnected. Setting it alone notifies
        // nobody, so the broadcast below is what lets the activity's receiver react.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** What the login SDK's activity returns once the guest accepted: its LoginClient.Result for the app's request. */
    static Intent facebookAnswer(Intent started, AccessToken token) throws Exception {
        // The request the app sent is taken from the started intent, so the result answers that
        // same request.
        Parcelable request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Parcel p = Parcel.obtain();
        // The fields are written in the order LoginClient.Result's CREATOR reads them: a status
        // name, the token, two null strings, the request and an int.
        p.writeString("SUCCESS");
        p.writeParcelable(token, 0);
        p.writeString(null);
        p.writeString(null);
        p.writeParcelable(request, 0);
        p.writeInt(-1);
        // The parcel is rewound to position 0 so that the creator reads it from the start.
        p.setDataPosition(0);
        Parcelable.Creator<?> creator = (Parcelable.Creator<?>) Class.forName("com.facebook.login.LoginClient$Result").getField("CREATOR").get(null);
        Parcelable result = (Parcelable) creator.createFromParcel(p);
        p.recycle();
        // The result goes under the extra key that the SDK's login fragment reads back.
        return new Intent().putExtra("com.facebook.LoginFragment:Result", result);
    }
}
