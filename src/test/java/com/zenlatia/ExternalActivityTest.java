package com.zenlatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;
import com.zenlatia.seh.R;
import com.zenlatia.ui.ExternalActivity;
import com.zenlatia.ui.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J9: the in-app browser (ExternalActivity), opened from a home promotion with its link. */
@RunWith(RobolectricTestRunner.class)
public class ExternalActivityTest extends AppTest {

    /** The renderer's part: the page loaded goes into the history, then the WebViewClient hears it finished. */
    private static void loaded(WebView web, String url) {
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    /** The link a guest follows in the page, handed to the activity's WebViewClient as the renderer would: loaded unless the client takes it, or loaded as the client asked. */
    private static void follow(WebView web, String url) {
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url) || url.equals(shadowOf(web).getLastLoadedUrl())) loaded(web, url);
    }

    @Test
    public void pageLinksBackNextAndClose() {
        MainActivity home = startHome();
        waitForText(home, "Rechercher");
        tapPromotion(home, "https://api.hotelapp.example/book/101");
        ExternalActivity browser = next(home);
        WebView web = browser.findViewById(R.id.webview2);
        assertEquals("https://api.hotelapp.example/book/101", shadowOf(web).getLastLoadedUrl());
        loaded(web, "https://api.hotelapp.example/book/101");
        assertFalse(browser.findViewById(R.id.external_toolbar_back).isEnabled());

        follow(web, "https://api.hotelapp.example/book/103");
        assertEquals("https://api.hotelapp.example/book/103", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, browser.findViewById(R.id.page_loader).getVisibility());
        assertTrue(browser.findViewById(R.id.external_toolbar_back).isEnabled());
        assertFalse(browser.findViewById(R.id.external_toolbar_next).isEnabled());

        tap(browser, R.id.external_toolbar_back);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://api.hotelapp.example/book/101");
        tap(browser, R.id.external_toolbar_next);
        assertEquals(1, shadowOf(web).getGoForwardInvocations());

        // the page's link to the app's "no previous page" closes the browser
        follow(web, "https://api.hotelapp.example/book/103?no_previous_page=1");
        assertTrue(browser.isFinishing());

        tapPromotion(home, "https://api.hotelapp.example/book/103");
        ExternalActivity again = next(home);
        tap(again, R.id.external_toolbar_close);
        assertTrue(again.isFinishing());
    }

    @Test
    public void videoLinkPlaysInTheVideoView() {
        MainActivity home = startHome();
        waitForText(home, "Rechercher");
        tapPromotion(home, "https://static.hotelapp.example/video/parc-tour.m3u8");
        ExternalActivity browser = next(home);
        VideoView video = browser.findViewById(R.id.video_view);
        assertEquals(View.VISIBLE, browser.findViewById(R.id.wrapper_vv).getVisibility());
        assertEquals(View.GONE, browser.findViewById(R.id.webview2).getVisibility());
        assertEquals("https://static.hotelapp.example/video/parc-tour.m3u8", shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
    }
}
