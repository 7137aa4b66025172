/*
 * Drives the native portal in a landscape tablet configuration, where settings, the guest's
 * details and the social dialog are reached from the top bar. Each test enters the portal through
 * PortalMainTest.enterNativePortal and then uses shown() to wait until a tagged dialog fragment is
 * both attached and displayed before touching its views. The first test goes from settings to the
 * legal notice, the guest's details, the language and leaving the hotel, and checks what the
 * current user holds along the way. The second test turns social visibility on, pages to the guest
 * list, and then checks that a portal reload restores that flag.
 */
package com.zenlatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.Spinner;
import com.facebook.AccessToken;
import com.zenlatia.portal.PortalActivityMain;
import com.zenlatia.seh.R;
import com.zenlatia.ui.MainActivity;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The native portal on a tablet, where settings, the guest's identity and the social dialog sit in the top bar (J39, J40). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class PortalTabletTest extends AppTest {

    /**
     * Waits in two steps: first until the fragment manager holds a fragment under the tag, then
     * until that fragment's dialog exists and is showing. Reading getDialog() before the first
     * wait would dereference a null fragment.
     */
    static DialogFragment shown(PortalActivityMain p, String tag) {
        waitFor(() -> p.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment f = (DialogFragment) p.getSupportFragmentManager().findFragmentByTag(tag);
        waitFor(() -> f.getDialog() != null && f.getDialog().isShowing());
        return f;
    }

    /** J39: legal notices, the guest's identity sent to the portal, Google sign-in handed back, language, leaving the hotel. */
    @Test
    public void settingsIdentityLanguageAndLogout() {
        PortalActivityMain p = PortalMainTest.enterNativePortal();

        // The settings entry is an action view inside the toolbar item, so the click goes to that
        // view and not through the menu item.
        p.toolbar.getMenu().findItem(R.id.abSettings).getActionView().performClick();
        DialogFragment settings = shown(p, "settings_fragment");
        settings.getView().findViewById(R.id.llLegalsMentions).performClick();
        DialogFragment legal = shown(p, "dialog_success");
        // The assertion message is the dialog's whole text list, so a failure shows what the legal
        // dialog actually contained.
        assertTrue(texts(legal.getDialog()).toString(), texts(legal.getDialog()).stream().anyMatch(t -> t.contains("Hotel du Parc")));
        legal.dismiss();

        settings.getView().findViewById(R.id.llUserInfos).performClick();
        DialogFragment user = shown(p, "dialog_user_infos");
        settle(p);
        ((EditText) user.getDialog().findViewById(R.id.etFirstName)).setText("Claire");
        ((EditText) user.getDialog().findViewById(R.id.etLastName)).setText("Durand");
        ((EditText) user.getDialog().findViewById(R.id.etRoom)).setText("214");
        // Tapping the Google option starts an activity for result. The test checks that request
        // code and answers with the same code and RESULT_CANCELED, so the dialog goes on without a
        // signed-in account.
        tapText(user.getDialog(), "Google");
        ShadowActivity.IntentForResult google = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(1000, google.requestCode);
        p.onActivityResult(1000, Activity.RESULT_CANCELED, new Intent());
        user.getDialog().findViewById(R.id.btnConfirm).performClick();
        // Waiting until the dialog has left the fragment manager lets the confirmed details be
        // applied before the current user is read below.
        waitFor(() -> !user.isAdded());

        // Selecting entry 1 of the language spinner reloads the texts. The French string shows
        // that the switch happened, and the user fields checked next must have survived it.
        Spinner languages = settings.getView().findViewById(R.id.spLanguage);
        languages.setSelection(1);
        waitForText(p, "L'hotel");
        assertEquals("Claire", MainApp.getCurrentUser().getFirstName());
        assertEquals("214", MainApp.getCurrentUser().getRoomNumber());
        settings.dismiss();
        settle(p);

        // Leaving the hotel must both start MainActivity and finish the portal.
        tapItem(p, "Quitter l'hotel");
        Intent home = shadowOf(p).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(p.isFinishing());
    }

    /** J40: a guest signed in with Facebook turns visible; the stand-in stores it and lists the visible guests of the hotel. */
    @Test
    public void meetOtherGuests() {
        // the login SDK's answer from an earlier sign-in: its current token
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-claire", "fb-app", "fb-user-1", null, null, null, null, null));
        PortalActivityMain p = PortalMainTest.enterNativePortal();
        tap(p, R.id.llSocial);
        DialogFragment social = shown(p, "social_fragment");
        settle(p);
        // Turning visibility on comes before paging, so the list that is reached below is the one
        // for a visible guest.
        social.getView().findViewById(R.id.bVisibility).performClick();
        android.support.v4.view.ViewPager pages = social.getView().findViewById(R.id.vpSocial);
        // Each pass advances the main looper by one step and lets the pager continue its scroll,
        // until one expected guest's name is in the dialog.
        waitFor(() -> {
            // the host draws no frames: the pager's slide runs as frames would run it
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            pages.computeScroll();
            return texts(social.getDialog()).contains("Anna Berg");
        });
        List<String> people = texts(social.getDialog());
        // One guest must appear and another must not, so the list holds only the hotel's visible
        // guests.
        assertTrue(people.toString(), people.contains("Marco Conti") && !people.contains("Paul Petit"));

        // The flag is cleared locally after the reload is requested. The wait then passes only
        // when the reload's answer sets it back to true, which shows the visibility turned on
        // above was stored on the server.
        p.loadPortalInfos(true);
        MainApp.getCurrentUser().setFbVisibility(false);
        waitFor(() -> MainApp.getCurrentUser().getFbVisibility());
    }
}
