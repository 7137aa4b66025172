package com.zenlatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import com.zenlatia.seh.R;
import com.zenlatia.ui.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J25-J28: the membership screens, opened from the home's "Mon compte" and "Ma réservation" features. */
@RunWith(RobolectricTestRunner.class)
public class MembershipTest extends AppTest {

    /** J25: no membership yet, the form shows; an empty field, a wrong password, then a good login opens the account page. */
    @Test
    public void loginWithTheStoredAccount() {
        MainActivity home = openLogin();
        type(home, R.id.etLogin, "claire.durand@example.com");
        tap(home, R.id.btnLogin);
        assertTrue(texts(home).contains("Veuillez remplir tous les champs"));

        type(home, R.id.etPassword, "wrong");
        tap(home, R.id.btnLogin);
        waitForText(home, "Identifiants incorrects");
        assertFalse(home.findViewById(R.id.tvError).isShown());

        type(home, R.id.etPassword, "secret123");
        tap(home, R.id.btnLogin);
        assertEquals("https://api.hotelapp.example/membership/account/70000001", accountPage(home));
    }

    /** J26: the form opens, is filled and sent; the new member's page shows, and the account logs in from another install. */
    @Test
    public void createAMembershipThenLogIn() {
        MainActivity home = openLogin();
        tap(home, R.id.btnCreate);
        Spinner months = home.findViewById(R.id.spBirthdayMonth);
        assertEquals(12, months.getAdapter().getCount());
        tap(home, R.id.btnCreate);
        assertTrue(home.findViewById(R.id.formError).isShown());

        home.<Spinner>findViewById(R.id.spGender).setSelection(1);
        type(home, R.id.etFirstName, "Louis");
        type(home, R.id.etLastName, "Moreau");
        type(home, R.id.etEmail, "louis.moreau@example.com");
        type(home, R.id.etConfirmEmail, "louis.moreau@example.com");
        type(home, R.id.etPassword, "lyon2027");
        type(home, R.id.etConfirmPassword, "lyon2027");
        type(home, R.id.etAddress, "3 rue Merciere");
        type(home, R.id.etZipcode, "69002");
        type(home, R.id.etCity, "Lyon");
        type(home, R.id.etPhone, "+33 6 00 00 00 00");
        type(home, R.id.etBirthdayDay, "5");
        months.setSelection(6);
        type(home, R.id.etBirthdayYear, "1985");
        home.findViewById(R.id.cbPolicy).performClick();
        tap(home, R.id.btnCreate);
        // created: the screens close, back to the home, which names the new member; "Mon compte" opens the new account
        waitForText(home, "Louis Moreau");
        waitForText(home, "Mon compte");
        tapText(home, "Mon compte");
        String mine = accountPage(home);
        assertTrue(mine, mine.matches("https://api.hotelapp.example/membership/account/7000000[2-9]"));

        // another install, the same account logs in
        freshInstallAgain();
        MainActivity other = openLogin();
        type(other, R.id.etLogin, "louis.moreau@example.com");
        type(other, R.id.etPassword, "lyon2027");
        tap(other, R.id.btnLogin);
        String page = accountPage(other);
        assertTrue(page, page.matches("https://api.hotelapp.example/membership/account/7000000[2-9]"));
    }

    /** J27: a known e-mail gets the confirmation, an unknown one the error. */
    @Test
    public void forgotPassword() {
        MainActivity home = openLogin();
        tap(home, R.id.tvLostPassword);
        tap(home, R.id.btnSend);
        assertTrue(home.findViewById(R.id.tvError).isShown());
        type(home, R.id.etLogin, "nobody@example.com");
        tap(home, R.id.btnSend);
        waitFor(() -> home.findViewById(R.id.identificationError).isShown());
        type(home, R.id.etLogin, "claire.durand@example.com");
        tap(home, R.id.btnSend);
        waitFor(() -> home.findViewById(R.id.identificationSuccess).isShown());
        assertTrue(texts(home).contains("Un e-mail vient de vous être envoyé."));
    }

    /** J28: a booking reference and last name open that booking's account page. */
    @Test
    public void bookingReferenceLogin() {
        MainActivity home = startHome();
        tapText(home, "Ma réservation");
        type(home, R.id.etIdResa, "RES4521");
        tap(home, R.id.btnLogin);
        assertTrue(home.findViewById(R.id.tvError).isShown());
        type(home, R.id.etLastName, "Dupont");
        tap(home, R.id.btnLogin);
        waitFor(() -> home.findViewById(R.id.identificationError).isShown());
        type(home, R.id.etLastName, "Martin");
        tap(home, R.id.btnLogin);
        assertEquals("https://api.hotelapp.example/booking/RES4521", accountPage(home));
    }

    /** From a fresh home, "Mon compte": the stand-in knows no membership for this device, the login form shows. */
    static MainActivity openLogin() {
        MainActivity home = startHome();
        tapText(home, "Mon compte");
        waitFor(() -> home.findViewById(R.id.svMembershipLogin) != null && home.findViewById(R.id.svMembershipLogin).isShown());
        return home;
    }

    /** The account page's web view, once it has been given its URL: that URL. */
    static String accountPage(MainActivity home) {
        waitFor(() -> home.findViewById(R.id.wvMembershipAccount) != null && shadowOf((WebView) home.findViewById(R.id.wvMembershipAccount)).getLastLoadedUrl() != null);
        return shadowOf((WebView) home.findViewById(R.id.wvMembershipAccount)).getLastLoadedUrl();
    }

    static void type(MainActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    void freshInstallAgain() {
        try {
            clearPicasso();
            freshInstall();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
