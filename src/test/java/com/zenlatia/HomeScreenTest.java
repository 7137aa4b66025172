/*
 * Drives the home shell through whole guest journeys: the first-use carousel and its reopening,
 * the toolbar's popup entries and their dialogs or intents, the device reset, the promotions and
 * feature icons, and the switch to the offline screen and back. Each test starts from startHome(),
 * except the carousel test, and waits for "Rechercher" before it acts. The screen in use is
 * identified by the class of the fragment in fragment_main. Dialog text is read from the most
 * recent dialog only, so each check follows the tap that opened it.
 */
package com.zenlatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import com.zenlatia.model.User;
import com.zenlatia.seh.R;
import com.zenlatia.ui.ExternalActivity;
import com.zenlatia.ui.MainActivity;
import com.zenlatia.ui.WelcomeSliderActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import unnamed.ExternalBookingFragment;
import unnamed.GeoSearchFragment;
import unnamed.OfflineFragment;
import unnamed.PostStayFragment;
import unnamed.PreAccessFragment;
import unnamed.SearchTextFragment;
import unnamed.SearchTreeFragment;
import unnamed.SitesListFragment;

/** The home shell (MainActivity): carousel, toolbar and its menu, the pre-access screen, offline mode. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends AppTest {

    /** The guest taps the toolbar item (its action view, as the code listens there). */
    private static void tapToolbarItem(MainActivity home, int itemId) {
        // The menu is reached through the static MainActivity.toolbar. settle(home) follows the
        // click, so callers inspect the screen after its effects.
        MainActivity.toolbar.getMenu().findItem(itemId).getActionView().performClick();
        settle(home);
    }

    /**
     * findFragmentById returns null when nothing is attached, so an instanceof check on the result
     * then fails.
     */
    private static Fragment shown(MainActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
    }

    /**
     * ShadowDialog keeps only the latest dialog shown, so this reads whichever dialog the last tap
     * opened.
     */
    private static String latestDialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** J3: next/back move through the pages, the last one opens the home; "help" and the toolbar's carousel item reopen it. */
    @Test
    public void carouselPagesThenHomeAndReopened() {
        // Built without startHome, the activity starts WelcomeSliderActivity on its first launch,
        // and next returns that slider.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        WelcomeSliderActivity slider = next(first);
        ViewPager pager = slider.findViewById(R.id.view_pager);
        // Next and then back move the pager index by one each way, from 0 to 1 and back to 0.
        tap(slider, R.id.slider_next);
        assertEquals(1, pager.getCurrentItem());
        tap(slider, R.id.slider_back);
        assertEquals(0, pager.getCurrentItem());
        tap(slider, R.id.slider_next);
        tap(slider, R.id.slider_next);
        // Two more taps reach index 2, the last page, where the next button reads label_letsgo
        // instead of moving on.
        assertEquals(slider.getString(R.string.label_letsgo), ((Button) slider.findViewById(R.id.slider_next)).getText().toString());
        tap(slider, R.id.slider_next);
        // On the last page, next finishes the slider and starts MainActivity.
        assertTrue(slider.isFinishing());
        MainActivity home = next(slider);
        waitForText(home, "Rechercher");

        tapToolbarItem(home, R.id.ab_popup);
        tapPopupItem(home, R.id.it_help);
        // The help entry finishes the home and starts the slider again.
        assertTrue(home.isFinishing());
        // The loop below taps next until the slider has started an activity, so it does not depend
        // on the page count.
        WelcomeSliderActivity again = next(home);
        while (shadowOf(again).peekNextStartedActivity() == null) tap(again, R.id.slider_next);
        MainActivity home2 = next(again);
        waitForText(home2, "Rechercher");

        tapToolbarItem(home2, R.id.ab_carousel);
        assertTrue(home2.isFinishing());
        // getNextStartedActivity consumes the started intent, unlike peekNextStartedActivity used
        // in the loops.
        assertEquals(WelcomeSliderActivity.class.getName(), shadowOf(home2).getNextStartedActivity().getComponent().getClassName());
    }

    /** J4: the toolbar menu's version, legal, support, advisor and share entries; booking-cancel without a booking URL does nothing. */
    @Test
    public void homeMenuEntries() {
        MainActivity home = startHome();
        waitForText(home, "Rechercher");

        tapToolbarItem(home, R.id.ab_popup);
        tapPopupItem(home, R.id.it_version);
        // The dialog text is also passed as the failure message, so a mismatch prints the whole
        // version text.
        assertTrue(latestDialogText(), latestDialogText().contains("-1.0\n"));
        // The version dialog's last line is the current user's device id.
        assertTrue(latestDialogText(), latestDialogText().endsWith("\n" + MainApp.getCurrentUser().getDeviceId()));

        tapPopupItem(home, R.id.it_legals);
        assertTrue(latestDialogText().contains("Application éditée pour les hôtels SEH."));
        tapPopupItem(home, R.id.it_support);
        assertTrue(latestDialogText().contains("support@hotelapp.example"));
        tapPopupItem(home, R.id.it_advisor);
        assertTrue(latestDialogText().contains("Donnez votre avis"));

        tapPopupItem(home, R.id.it_share);
        // Share starts an ACTION_SEND intent whose EXTRA_TEXT carries the store link.
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.zenlatia.seh", share.getStringExtra(Intent.EXTRA_TEXT));

        tapPopupItem(home, R.id.it_booking_cancel);
        // With no booking URL held, booking-cancel leaves PreAccessFragment in the container.
        assertTrue(shown(home) instanceof PreAccessFragment);
    }

    /** J4: booking-cancel with a booking URL held opens it in ExternalBookingFragment. */
    @Test
    public void bookingCancelOpensTheHeldBookingUrl() {
        MainActivity home = startHome();
        waitForText(home, "Rechercher");
        // The static field is set before the tap, so booking-cancel finds a URL to open.
        MainActivity.bookingUrl = "https://api.hotelapp.example/booking/R1001?x=1";
        tapToolbarItem(home, R.id.ab_popup);
        tapPopupItem(home, R.id.it_booking_cancel);
        assertTrue(shown(home) instanceof ExternalBookingFragment);
        // The URL reaches the fragment's arguments unchanged, query string included, under the key
        // bookingUrl.
        assertEquals("https://api.hotelapp.example/booking/R1001?x=1", shown(home).getArguments().getString("bookingUrl"));
    }

    /** J5: the logout action asks first (cancel keeps the device); "clear_user" confirmed clears it and registers a new device. */
    @Test
    public void resetTheDeviceRegistersAgain() {
        MainActivity home = startHome();
        waitForText(home, "Rechercher");
        String oldId = User.getId();

        // Logout first shows a confirmation, and its negative button must leave User.getId() as it
        // was.
        tapToolbarItem(home, R.id.ab_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(home);
        assertEquals(oldId, User.getId());

        tapToolbarItem(home, R.id.ab_popup);
        tapPopupItem(home, R.id.clear_user);
        // clear_user's confirmation message is exactly the logout_text string.
        assertEquals(home.getString(R.string.logout_text), latestDialogText());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button clears the user. The wait ends once a non-null id different from the
        // old one exists, which means the device was registered again.
        waitFor(() -> User.getId() != null && !User.getId().equals(oldId));
        // the calls that follow go out as the new device: the push token held reaches it
        String token = com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken();
        // The new device is looked up by its id in standIn()'s devices object, and its JSON must
        // contain the Firebase token.
        waitFor(() -> standIn().getAsJsonObject("devices").getAsJsonObject(User.getId()).toString().contains(token));
        // registered anew as a first use: the carousel shows again, then the home, whose version entry shows the new device
        WelcomeSliderActivity slider = next(home);
        while (shadowOf(slider).peekNextStartedActivity() == null) tap(slider, R.id.slider_next);
        // The same loop as above gets through the first-use carousel to the new home.
        MainActivity home2 = next(slider);
        tapToolbarItem(home2, R.id.ab_popup);
        tapPopupItem(home2, R.id.it_version);
        // The version dialog now ends with the new id, not oldId.
        assertTrue(latestDialogText(), latestDialogText().endsWith("\n" + User.getId()));
    }

    /** J7: the promotions pager shows the seed's pictures (a tap opens its link); each feature icon opens its screen. */
    @Test
    public void preAccessPromotionsAndFeatureIcons() {
        MainActivity home = startHome();
        waitForText(home, "Rechercher");
        assertTrue(shown(home) instanceof PreAccessFragment);
        ViewPager promos = home.findViewById(R.id.vpAccessFeatures);
        // The adapter holds three promotions. Only the first two pages are checked for drawables,
        // because a ViewPager keeps just the pages next to the current one attached by default.
        assertEquals(3, promos.getAdapter().getCount());
        waitInTime(() -> ((ImageView) promos.getChildAt(0)).getDrawable() != null && ((ImageView) promos.getChildAt(1)).getDrawable() != null);
        tapPromotion(home, "https://api.hotelapp.example/book/101");
        // A promotion tap starts ExternalActivity with its link in the url extra.
        Intent link = shadowOf(home).getNextStartedActivity();
        assertEquals(ExternalActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("https://api.hotelapp.example/book/101", link.getStringExtra("url"));

        // These are parallel arrays: the icon label at index i must open the fragment class at the
        // same index.
        String[] icons = {"Rechercher", "Autour de moi", "Destinations", "Mes hôtels", "Mes séjours"};
        Class<?>[] screens = {SearchTextFragment.class, GeoSearchFragment.class, SearchTreeFragment.class, SitesListFragment.class, PostStayFragment.class};
        for (int i = 0; i < icons.length; i++) {
            tapText(home, icons[i]);
            assertTrue(icons[i] + " opened " + shown(home), screens[i].isInstance(shown(home)));
            // Back is sent straight to onKeyDown, and PreAccessFragment must return, so each icon
            // is tapped from the home.
            home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            settle(home);
            assertTrue(shown(home) instanceof PreAccessFragment);
        }
    }

    /** J8: losing the network shows the offline screen; its retry, with the network back, returns to the home. */
    @Test
    public void offlineScreenThenRetry() {
        MainActivity home = startHome();
        waitForText(home, "Rechercher");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The active network is saved so the retry below can restore it.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // The broadcast is sent by hand because the shadow setter only changes what
        // getActiveNetworkInfo returns and notifies nobody.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle(home);
        assertTrue(shown(home) instanceof OfflineFragment);

        // A retry while the network is still missing keeps the offline screen.
        tap(home, R.id.offline_retry_button);
        assertTrue(shown(home) instanceof OfflineFragment);

        shadowOf(cm).setActiveNetworkInfo(online);
        tap(home, R.id.offline_retry_button);
        // waitFor is used because the return to PreAccessFragment after the retry may not be
        // immediate.
        waitFor(() -> shown(home) instanceof PreAccessFragment);
        waitForText(home, "Rechercher");
    }
}
