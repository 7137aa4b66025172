/*
 * Checks push in both directions. A rotated Firebase token must reach FcmInstanceListenerService,
 * be stored on User and appear in the server's device record. An incoming message must become a
 * notification whose tap opens the home and is reported to the server as an open. The private
 * helpers read the server state from standIn(): fcm() gives the current device's stored push
 * token, and tracked() finds the push event for a notification's udid.
 */
package com.zenlatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenlatia.model.User;
import com.zenlatia.ui.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** J10: push messages (FcmListenerService) and the push token (FcmInstanceListenerService, /v3/device/update). */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {

    @Test
    public void newTokenReachesTheServiceAndTheServer() throws Exception {
        startHome();
        Application app = RuntimeEnvironment.getApplication();
        String first = FirebaseInstanceId.getInstance().getToken();
        // Waiting until the first token has reached the server means the later check is not met by
        // the initial registration.
        waitFor(() -> first.equals(fcm()));
        // the push service rotates the token: the SDK starts its token-refresh service, the system hands that intent to the manifest's service
        shadowOf(app).clearStartedServices();
        FirebaseInstanceId.getInstance().deleteInstanceId();
        String token = FirebaseInstanceId.getInstance().getToken();
        Intent refresh = shadowOf(app).getNextStartedService();
        assertEquals("com.google.firebase.INSTANCE_ID_EVENT", refresh.getAction());
        // The manifest must resolve the refresh action to the app's own
        // FcmInstanceListenerService.
        assertEquals(FcmInstanceListenerService.class.getName(),
                app.getPackageManager().resolveService(refresh, 0).serviceInfo.name);
        // The resolved service is run directly. It stores the new token on User at once, and the
        // server copy arrives later.
        Robolectric.buildService(FcmInstanceListenerService.class, refresh).create().startCommand(0, 1);
        assertEquals(token, User.getFcmId());
        waitFor(() -> token.equals(fcm()));
    }

    @Test
    public void messageShowsANotificationThatOpensTheHomeAndTracksTheOpen() {
        MainActivity home = startHome();
        waitForText(home, "Rechercher");
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("content", "Votre chambre est prête").putExtra("target", "home")
                .putExtra("udid", "notif-42").putExtra("csid", "7");
        Robolectric.buildService(FcmListenerService.class, push).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted. Its title is a fixed text and its body is the
        // message's content extra.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Nouveau message", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Votre chambre est prête", n.extras.getString(Notification.EXTRA_TEXT));

        // the guest taps it: MainActivity (single top, so the home shown) gets the intent
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // onNewIntent is called through reflection, as a single-top MainActivity already in front
        // would receive the tap.
        ReflectionHelpers.callInstanceMethod(home, "onNewIntent", ClassParameter.from(Intent.class, open));
        // The open is sent asynchronously, and the tracked event carries the message's csid.
        waitFor(() -> tracked("notif-42") != null);
        assertEquals("open", tracked("notif-42").get("event").getAsString());
        assertEquals("7", tracked("notif-42").get("csid").getAsString());
    }

    /** The push token that the stand-in holds for the device registered now. */
    private static String fcm() {
        JsonElement f = standIn().getAsJsonObject("devices").getAsJsonObject(User.getId()).get("fcm");
        // Returns null while the device record has no fcm field.
        return f == null ? null : f.getAsString();
    }

    private static JsonObject tracked(String udid) {
        for (JsonElement e : standIn().getAsJsonArray("tracked")) {
            JsonObject t = e.getAsJsonObject();
            // Returns the first tracked entry of type push whose udid matches, or null. Entries
            // without a udid are skipped.
            if ("push".equals(t.get("type").getAsString()) && t.has("udid") && udid.equals(t.get("udid").getAsString())) return t;
        }
        return null;
    }
}
