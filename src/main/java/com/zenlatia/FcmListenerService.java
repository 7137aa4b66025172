/*
 * Turns each incoming push message into a local notification and event-bus posts.
 * onMessageReceived copies the data payload into a Bundle and tags it new_message when the payload
 * has any entry. showNewMessageNotification then builds the tap intent, ensures the notification
 * channel exists, shows the notification and posts the bundle. A message with no data shows
 * nothing but still produces both event-bus posts.
 */
package com.zenlatia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenlatia.portal.PortalActivityWebview;
import com.zenlatia.seh.R;
import com.zenlatia.ui.MainActivity;

import java.util.Map;

import unnamed.AppUtils;
import unnamed.KeyedBundle;
import org.greenrobot.eventbus.EventBus;

public class FcmListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> map = message.getData();

        Bundle data = new Bundle();

        // Each value is stored as a String, so numeric fields such as id_message still need
        // parsing later.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            data.putString(entry.getKey(), entry.getValue());
        }

        // Any non-empty payload counts as a new message, whatever keys it holds.
        String action = map.isEmpty() ? "" : "new_message";

        showNewMessageNotification(this, action, data);
    }

    private void showNewMessageNotification(Context context, String action, Bundle data) {
        KeyedBundle componentBundle;
        PendingIntent resultPendingIntent;
        String shortContentText;
        int id_message = 0;//Id du nouveau message s'il y a une mise a jour

        if (action.equals("new_message")) {
            Log.d("extras", data.toString());

            if (data.containsKey("content")) {
                shortContentText = data.getString("content");
            } else {
                shortContentText = context.getResources().getString(R.string.message_read);
            }

            //Recup de l'id du message
            if (data.containsKey("id_message")) {
                String id_message_string = data.getString("id_message");
                // A non-numeric value throws NumberFormatException here, before any notification
                // or post. The parsed id is also stored as an int under message, so receivers of
                // the bundle can read it without parsing.
                id_message = Integer.parseInt(id_message_string);
                data.putInt("message", id_message);
            }

            // With a content text, a tap opens MainActivity with routing extras. Without one, a
            // fallback text is shown and the debug flag chooses which screen a tap opens.
            if (data.containsKey("content")) {
                String target = data.getString("target");

                Intent resultIntent = new Intent(context, MainActivity.class);

                resultIntent.putExtra("target", target);

                String udid = "";
                String csid = "";

                // udid and csid default to empty strings, so the intent always carries both
                // extras.
                if (data.containsKey("udid")) {
                    udid = data.getString("udid");
                }

                if (data.containsKey("csid")) {
                    csid = data.getString("csid");
                }

                resultIntent.putExtra("target", target);
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (target.equals("external")) {
                    // On tablets the tablet link is passed unchanged; otherwise the smartphone
                    // link has its #smartphone: marker removed, so #smartphone:page becomes page.
                    resultIntent.putExtra("link_external", AppUtils.isTablet() ? data.getString("link_external_tablet") : data.getString("link_external_smartphone").replace("#smartphone:", ""));
                }

                resultIntent.putExtra("udid", udid);
                resultIntent.putExtra("csid", csid);

                // Using the message id as request code with FLAG_UPDATE_CURRENT keeps one pending
                // intent per id and refreshes its extras when a later message has the same id.
                resultPendingIntent = PendingIntent.getActivity(context, id_message, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                Intent resultIntent;
                if (MainApp.debugEnabled) {
                    resultIntent = new Intent(context, PortalActivityWebview.class);
                } else {
                    resultIntent = new Intent(context, MainActivity.class);
                }
                resultIntent.putExtra("message", id_message);
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                resultPendingIntent = PendingIntent.getActivity(context, id_message, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // The notification id and the request code are both id_message, so messages without an
            // id all use 0 and replace each other's notification and pending intent.
            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Create the NotificationChannel, only on API 26+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String name = getString(R.string.welcome_ticker_messages);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                // Creating a channel that already exists keeps the importance, lights and
                // vibration it was first created with, so later changes to these settings do not
                // reach existing installs.
                NotificationChannel channel = new NotificationChannel("default", name, importance);
                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setLightColor(getColor(com.estimote.sdk.R.color.colorAccent));
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mNotifyMgr.createNotificationChannel(channel);
            }

            // The channel id must match the one created above. setLights and setVibrate take
            // effect only below API 26, where the channel settings do not apply. The light stays
            // on 1000 ms and off 3000 ms; the vibration waits 100 ms, vibrates 200 ms, then pauses
            // 300 ms.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context, "default")
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle(context.getResources().getString(R.string.message_title))
                            .setContentText(shortContentText)
                            .setAutoCancel(true)
                            .setLights(MainApp.getInstance().getResources().getColor(com.estimote.sdk.R.color.colorAccent), 1000, 3000)
                            .setVibrate(new long[]{100, 200, 300})
                            .setContentIntent(resultPendingIntent);

            //Id du nouveau message s'il y a une mise a jour de la notification
            mNotifyMgr.notify(id_message, mBuilder.build());
        }
        // Posted for every message, including the empty-action case that showed nothing; the
        // bundle also carries the int message key added above.
        componentBundle = new KeyedBundle(action, data);
        EventBus.getDefault().post(componentBundle);
        EventBus.getDefault().post(new unnamed.NotificationEvent());
    }
}
