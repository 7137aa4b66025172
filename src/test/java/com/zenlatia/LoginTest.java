/*
 * Enters hotels and events through the home's login features and checks both the screens shown and
 * what the server then holds. The tests use a key, a login with remember-me, an event key followed
 * by an identity, and a tablet dialog. Success is always read the same way: the next activity is
 * PortalActivityWebview and the current user's visit names the site. welcome() and stayIdentity()
 * then query the server directly through MainApp's APIs with the current user's auth or the
 * visit's session.
 */
package com.zenlatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.webkit.WebView;
import com.zenlatia.model.UserVisit;
import com.zenlatia.portal.PortalActivityWebview;
import com.zenlatia.seh.R;
import com.zenlatia.ui.MainActivity;
import java.util.Map;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J17–J19: entering a hotel with a key, with a login and password, and at an event with an identity. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {
    @Test
    public void keyOpensTheHotelsPortalWithItsStay() throws Exception {
        MainActivity home = startHome();
        // enterHotel returns the portal reached with key PARC69. The current visit's site must
        // then be that hotel.
        PortalActivityWebview portal = enterHotel(home, "PARC69");
        UserVisit visit = MainApp.getCurrentUser().getVisit();
        assertEquals("Hotel du Parc", visit.getSite().getName());
        WebView page = portal.findViewById(R.id.wvPortal);
        // The portal web view loads the visit URL, which ends with the visit's API session as the
        // session query parameter.
        assertEquals(visit.getUrl(), shadowOf(page).getLastLoadedUrl());
        assertTrue(visit.getUrl(), visit.getUrl().endsWith("?session=" + visit.getApiSession()));
        // the stand-in holds the device's stay at that hotel
        assertEquals("Hotel du Parc", ((Map<?, ?>) welcome().get("current")).get("name"));
    }

    /** The key is trimmed by the app and matched without case by the server; a wrong or empty key shows the error. */
    @Test
    public void keyMatching() {
        MainActivity home = startHome();
        tapText(home, "J'ai une clé");
        EditText key = home.findViewById(R.id.etIdResa);
        TextInputLayout keyLayout = home.findViewById(R.id.tilUserKey);

        // A key of only spaces is rejected on the device: the layout shows the error and no visit
        // is set.
        key.setText("   ");
        tap(home, R.id.submit);
        assertEquals("Clé invalide", String.valueOf(keyLayout.getError()));
        assertNull(MainApp.getCurrentUser().getVisit());

        // An unknown key is sent out. identificationError shows, the layout error reads the same
        // text, submit stays enabled for another try, and no activity starts.
        key.setText("NOPE00");
        tap(home, R.id.submit);
        waitFor(() -> home.findViewById(R.id.identificationError).isShown());
        assertEquals("Clé invalide", String.valueOf(keyLayout.getError()));
        assertTrue(home.findViewById(R.id.submit).isEnabled());
        assertNull(shadowOf(home).peekNextStartedActivity());

        // Lower case with surrounding spaces must still open the residence's portal.
        key.setText(" tetedor69 ");
        tap(home, R.id.submit);
        assertTrue(next(home) instanceof PortalActivityWebview);
        assertEquals("Residence Tete d'Or", MainApp.getCurrentUser().getVisit().getSite().getName());
    }

    @Test
    public void loginAndPasswordEnterAndRememberMeFillsTheFormNextTime() throws Exception {
        MainActivity home = startHome();
        tapText(home, "Connexion");
        ((EditText) home.findViewById(R.id.etLogin)).setText("durand");
        // With only the login filled, the empty-field message shows.
        tap(home, R.id.btnSubmit);
        assertTrue(texts(home).contains("Veuillez remplir tous les champs"));
        ((EditText) home.findViewById(R.id.etPassword)).setText("parc2025");
        ((CheckBox) home.findViewById(R.id.cbRememberMe)).setChecked(true);
        // Both fields are filled and remember-me is checked, but this password is refused, and the
        // empty-field message is gone.
        tap(home, R.id.btnSubmit);
        waitForText(home, "Identifiants incorrects");
        assertFalse(texts(home).contains("Veuillez remplir tous les champs"));
        // After the refused attempt something is stored under authLogin in ZenlaTiaKeyStore, and
        // it must not contain the login as typed.
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("ZenlaTiaKeyStore", Context.MODE_PRIVATE).getString("authLogin", "");
        assertFalse(stored, stored.isEmpty() || stored.contains("durand"));

        // the next time the guest opens the form, it holds what was remembered
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back, then Connexion, reopens the form, which must be prefilled from what was stored.
        settle(home);
        tapText(home, "Connexion");
        assertEquals("durand", ((EditText) home.findViewById(R.id.etLogin)).getText().toString());
        EditText password = home.findViewById(R.id.etPassword);
        assertEquals("parc2025", password.getText().toString());
        // parc2026 is accepted. The room number is read from the identity held for the stay that
        // opens.
        password.setText("parc2026");
        tap(home, R.id.btnSubmit);
        assertTrue(next(home) instanceof PortalActivityWebview);
        assertEquals("Hotel du Parc", MainApp.getCurrentUser().getVisit().getSite().getName());
        assertEquals("214", stayIdentity().getString("roomnumber"));
    }

    @Test
    public void eventKeyThenIdentityOpensTheEventsPortal() throws Exception {
        MainActivity home = startHome();
        tapText(home, "Événement");
        ((EditText) home.findViewById(R.id.etEventKey)).setText("congres26");
        // Key congres26 loads the event, whose name is shown. Its phone row is hidden, so only
        // first name, last name and company are filled.
        tap(home, R.id.btnEventLogin);
        waitForText(home, "Lyon Medical Congress");
        assertEquals(View.GONE, home.findViewById(R.id.llEventPhone).getVisibility());
        ((EditText) home.findViewById(R.id.etEventFirstname)).setText("Anna");
        ((EditText) home.findViewById(R.id.etEventLastname)).setText("Berg");
        ((EditText) home.findViewById(R.id.etEventCompany)).setText("Hopital Nord");
        tap(home, R.id.btnEventIdentity);
        // The event's portal opens on Hotel du Parc's site, and the identity sent is the one
        // stored for the stay.
        assertTrue(next(home) instanceof PortalActivityWebview);
        assertEquals("Hotel du Parc", MainApp.getCurrentUser().getVisit().getSite().getName());
        JSONObject identity = stayIdentity();
        assertEquals("Berg", identity.getString("lastname"));
        assertEquals("Hopital Nord", identity.getString("company"));
    }

    /** An event that asks for no identity opens the identity step with none of its fields. */
    @Test
    public void eventWithoutIdentityOpensTheIdentityStep() {
        MainActivity home = startHome();
        tapText(home, "Événement");
        ((EditText) home.findViewById(R.id.etEventKey)).setText("salon27");
        tap(home, R.id.btnEventLogin);
        waitForText(home, "Lyon Wine Fair");
        // For salon27 the identity step opens with its first-name row hidden.
        assertEquals(View.GONE, home.findViewById(R.id.llEventFirstname).getVisibility());
    }

    /** On a tablet the key step is a dialog: a press of back closes it and leaves the home open. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp-land")
    public void tabletBackClosesTheEventDialogOnly() {
        MainActivity home = startHome();
        tapText(home, "Événement");
        // The sw600dp-land qualifier gives the tablet layout, where the key step is a Dialog.
        android.app.Dialog keyStep = StayTest.dialog(home, "eventsLogin");
        // Both down and up are dispatched because a dialog acts on back at key-up, after tracking
        // the key-down.
        keyStep.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        keyStep.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle(home);
        // Only the dialog closes. The home is not finishing.
        assertFalse(keyStep.isShowing());
        assertFalse(home.isFinishing());
    }

    /** The sites the stand-in gives this device (/v3/sites/welcome). */
    static Map<String, Object> welcome() throws Exception {
        // The body is the JSON object {"auth": ...} built from the current user's auth.
        // blockingGet waits for the single result.
        JSONObject auth = new JSONObject().put("auth", MainApp.getCurrentUser().getAuth());
        return MainApp.luApi.userSites(RequestBody.create(MediaType.parse("application/json"), auth.toString())).blockingGet();
    }

    /** The identity the stand-in holds for the stay, read with the stay's portal session as the native portal opens it. */
    private static JSONObject stayIdentity() throws Exception {
        // The visit's API session is exchanged for a portal session id, which is set on the visit
        // before the identity request. The identity is returned from the response's identity
        // object.
        UserVisit visit = MainApp.getCurrentUser().getVisit();
        JSONObject session = new JSONObject(MainApp.portalApi.getSessionId(visit.getApiSession(), "{}").execute().body().string());
        visit.setSessionId(session.getString("session"));
        return new JSONObject(MainApp.portalApi.editIdentificationInfos(null).execute().body().string()).getJSONObject("identity");
    }
}
