package com.zenlatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.google.firebase.messaging.RemoteMessage;
import com.zenlatia.portal.PortalActivityMain;
import com.zenlatia.seh.R;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J42–J44: the native portal's messages, opened from the portal home as a guest does. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends AppTest {

    private PortalActivityMain openInbox() {
        Api.debugMode = true;
        PortalActivityMain p = enterHotel(startHome(), "PARC69");
        waitForText(p, "Messages");
        tapText(p, "Messages");
        waitForText(p, "Welcome");
        return p;
    }

    /** J42: the unread bar shows the count and opens the inbox, which lists the stay's conversations; a push reloads it. */
    @Test
    public void inboxListsConversationsAndAPushReloadsIt() throws Exception {
        Api.debugMode = true;
        PortalActivityMain p = enterHotel(startHome(), "PARC69");
        tapItem(p, "The hotel");
        TextView unread = p.findViewById(R.id.tvMsgNumber);
        waitFor(unread::isShown);
        assertEquals("1", unread.getText().toString());
        tap(p, R.id.navigation_show_pager);
        waitFor(() -> p.findViewById(R.id.lvConversations) != null && p.findViewById(R.id.lvConversations).isShown());
        waitForText(p, "Welcome");

        // a message written elsewhere reaches the server, then its push reaches the device
        assertTrue(MainApp.portalApi.sendNewMessage("concierge", "Is the spa open late tonight?").execute().isSuccessful());
        assertFalse(texts(p).toString().contains("Is the spa open late tonight?"));
        Robolectric.buildService(FcmListenerService.class).create().get()
                .onMessageReceived(new RemoteMessage(Collections.singletonMap("id_message", "7")));
        waitForText(p, "Is the spa open late tonight?");
    }

    /** J43: a conversation read, the star survey answered, then a reply sent; read, the unread badge goes. */
    @Test
    public void readReplyAndAnswerTheStarSurvey() {
        PortalActivityMain p = openInbox();
        tapItem(p, "Welcome");
        waitForText(p, "How was your arrival?");
        waitFor(() -> !p.findViewById(R.id.tvMsgNumber).isShown());

        // the survey, the last message above the reply box, which it hides until answered
        android.widget.ListView list = p.findViewById(R.id.lvMessages);
        View survey = list.getChildAt(list.getChildCount() - 2);
        assertTrue(survey.findViewById(R.id.llSurvey).isShown());
        assertFalse(p.findViewById(R.id.etAnswer).isShown());
        View star = ((android.view.ViewGroup) survey.findViewById(R.id.llStars)).getChildAt(3);
        assertTrue(star.isShown());
        star.performClick();
        settle(p);
        assertEquals("(Very good)", ((TextView) survey.findViewById(R.id.tvStars)).getText().toString());
        tapText(p, "Valider");
        waitForText(p, " Very good");
        waitFor(() -> p.findViewById(R.id.etAnswer).isShown());

        ((EditText) p.findViewById(R.id.etAnswer)).setText("Lovely, thank you");
        tap(p, R.id.buttonSend);
        waitForText(p, "Lovely, thank you");
    }

    /** J42 on a tablet: the unread bar opens the inbox dialog with its two pages (list, messages), listing the stay's conversations. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp-land")
    public void tabletInboxOpensFromTheUnreadBar() {
        Api.debugMode = true;
        PortalActivityMain p = enterHotel(startHome(), "PARC69");
        waitFor(() -> p.findViewById(R.id.llMsgNotif).isShown());
        assertEquals("1 conversation non lue", ((TextView) p.findViewById(R.id.tvMsgNumber)).getText().toString());
        p.findViewById(R.id.llNotifContent).performClick();
        // the host's part: on a device the shown dialog's first frame (attach, layout: the pager's
        // pages) runs before the server's reply is handled; Robolectric draws no frames, so the test does
        PortalActivityMain.getPortalFragmentManager().executePendingTransactions();
        View window = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Runnable frame = () -> org.robolectric.util.ReflectionHelpers.callInstanceMethod(window.getParent(), "doTraversal");
        frame.run();
        // the inbox dialog with its pager: the conversation list page and the messages page
        android.view.ViewGroup inbox = window.findViewById(R.id.vpFeatureMessages);
        assertTrue(inbox.isShown());
        assertEquals(2, inbox.getChildCount());
        waitFor(() -> { frame.run(); return StartApp.texts(window).contains("Welcome"); });
        assertTrue(inbox.findViewById(R.id.lvConversations).isShown());
    }

    /** J44: a new message to the reception: empty text shows the error, a text opens the new conversation. */
    @Test
    public void writeANewMessage() {
        PortalActivityMain p = openInbox();
        tap(p, R.id.fab);
        tap(p, R.id.buttonSendNew);
        assertTrue(p.findViewById(R.id.tvSendError).isShown());

        ((EditText) p.findViewById(R.id.etBody)).setText("Could I have an extra pillow?");
        tap(p, R.id.buttonSendNew);
        waitFor(() -> p.findViewById(R.id.lvMessages) != null);
        waitForText(p, "Could I have an extra pillow?");

        tap(p, R.id.btnPagerMsg);
        waitForText(p, "Welcome");
        waitForText(p, "Could I have an extra pillow?");
    }
}
