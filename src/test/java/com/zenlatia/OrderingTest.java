package com.zenlatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.zenlatia.portal.PortalActivityMain;
import com.zenlatia.seh.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J45–J47: room service in the native portal, opened from its menu as a guest does. */
@RunWith(RobolectricTestRunner.class)
public class OrderingTest extends AppTest {

    private static PortalActivityMain openRoomService(String key) {
        Api.debugMode = true;
        PortalActivityMain p = enterHotel(startHome(), key);
        waitForText(p, "Room service");
        tapItem(p, "Room service");
        waitForText(p, "Drinks");
        return p;
    }

    private static View findIn(View v, String part) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findIn(((ViewGroup) v).getChildAt(i), part);
                if (f != null) return f;
            }
        return null;
    }

    /** The shown dialog's title. */
    private static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvHeaderTitle)).getText().toString();
    }

    /** In the shown choices dialog: ticks the option with that text, then confirms. */
    private static void choose(PortalActivityMain p, String option) {
        Dialog d = ShadowDialog.getLatestDialog();
        View v = findIn(d.getWindow().getDecorView(), option);
        assertNotNull("no option " + option, v);
        v.performClick();
        d.findViewById(R.id.btnConfirm).performClick();
        settle(p);
    }

    /** Breakfast → continental breakfast with a hot chocolate (+1.50) and a yoghurt (+2.00). */
    private static void addContinentalBreakfast(PortalActivityMain p) {
        tapItem(p, "Breakfast");
        tapItem(p, "Continental breakfast");
        choose(p, "Hot chocolate");
        choose(p, "Yoghurt");
        waitForText(p, "1 article");
    }

    /** J45: categories and items with their prices and pictures; an item with choices opens its choices dialog. */
    @Test
    public void browseItemsAndTheirChoices() {
        PortalActivityMain p = openRoomService("PARC69");
        assertTrue(texts(p).toString(), texts(p).containsAll(java.util.Arrays.asList("Breakfast", "Morning menu", "Drinks", "€0")));
        android.widget.ImageView picture = p.findViewById(R.id.ivPhoto);
        assertTrue(picture.isShown());
        waitInTime(() -> picture.getDrawable() != null);
        tapItem(p, "Drinks");
        waitForText(p, "Orange juice");
        waitForText(p, "€4.50");
        waitForText(p, "€5.00");
        p.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        settle(p);
        tapItem(p, "Breakfast");
        tapItem(p, "Continental breakfast");
        assertEquals("Hot drink", dialogTitle());
        assertNotNull(findIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Hot chocolate\t(+1.50 €)"));
        choose(p, "Tea");
        assertEquals("Extras", dialogTitle());
    }

    /** J46: the cart holds the line with its choices; one more, one less, then cleared; totals from the server. */
    @Test
    public void cartAddRemoveClear() {
        PortalActivityMain p = openRoomService("PARC69");
        addContinentalBreakfast(p);
        // 14.50 + 1.50 + 2.00
        assertTrue(texts(p).toString(), texts(p).contains("€18.00"));
        tap(p, R.id.tvShowCommand);
        waitForText(p, "Continental breakfast");
        assertTrue(texts(p).toString(), texts(p).containsAll(java.util.Arrays.asList("Hot chocolate, Yoghurt", "€18.00")));

        tap(p, R.id.tvQuantityMore);
        waitForText(p, "2 articles");
        assertEquals("2", ((TextView) p.findViewById(R.id.tvQuantity)).getText().toString());
        assertTrue(texts(p).toString(), texts(p).contains("€36.00"));
        tap(p, R.id.tvQuantityLess);
        waitForText(p, "1 article");
        assertTrue(texts(p).toString(), texts(p).contains("€18.00"));

        ((Toolbar) p.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).getActionView().performClick();
        settle(p);
        waitForText(p, "Votre panier est vide");
        assertFalse(texts(p).toString(), texts(p).contains("Continental breakfast"));
    }

    /** J47: delivery options from the server, the guest identified when the portal asks, the order confirmed and stored, the cart emptied. */
    @Test
    public void checkoutStoresTheOrder() {
        PortalActivityMain p = openRoomService("PARC69");
        addContinentalBreakfast(p);
        tap(p, R.id.tvShowCommand);
        tap(p, R.id.buttonCheckout);
        waitForText(p, "Room");
        assertTrue(p.findViewById(R.id.spTimeSelectorDay).isShown());
        assertTrue(((android.widget.Spinner) p.findViewById(R.id.spPlaces)).getCount() == 3);
        ((android.widget.Spinner) p.findViewById(R.id.spPlaces)).setSelection(1);
        ((EditText) p.findViewById(R.id.additionalInstructions)).setText("No sugar please");
        tap(p, R.id.buttonConfirm);

        // this guest entered with the hotel's key: the portal asks for a name and a room before the order
        // (the host has no Google Play services: the guest first closes the dialog that says so)
        waitFor(() -> p.getSupportFragmentManager().findFragmentByTag("dialog_infos") != null);
        settle(p);
        tapText(ShadowDialog.getLatestDialog(), "OK");
        Dialog identify = ((android.support.v4.app.DialogFragment) p.getSupportFragmentManager().findFragmentByTag("dialog_infos")).getDialog();
        ((EditText) identify.findViewById(R.id.etLastName)).setText("Martin");
        ((EditText) identify.findViewById(R.id.etRoom)).setText("108");
        tapText(identify, "Valider");
        waitFor(() -> !identify.isShowing());

        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && findIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Commande envoyée") != null);
        // back on the cart, which the server emptied
        waitFor(() -> !texts(p).contains("Continental breakfast"));
        // the order reached the hotel as a conversation
        tap(p, R.id.btnPagerMsg);
        waitForText(p, "Room service #");
    }
}
