/*
 * Receives Firebase Cloud Messaging messages and splits them by whether they carry a notification
 * payload. Visible messages become a system notification; tapping it opens
 * NotificationEventActivity with the message data wrapped in a NotificationEvent. Data-only
 * messages mark the party or its chat as obsolete in shared preferences and then notify slots.
 */
package com.lorvivan.roleplayerpages;

import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Map;

public class RPPNotificationService extends FirebaseMessagingService {

    /**
     * Two event names held in a static, mutable list filled by an instance initialiser.
     */
    public static final ArrayList notificationEvents = new ArrayList<String>()
    {{
        add("evento_notifica_community");
        add("evento_notifica_store");
    }};



    private void showNotification(RemoteMessage.Notification notification, Map<String, String> data) {
        // The channel named in the message wins, and the news channel is the fallback when the
        // message gives none.
        String notificationChannelId = getString(R.string.notification_channel_id_news);

        String notificationLinkedChannel = notification.getChannelId();

        if (notificationLinkedChannel != null)
            notificationChannelId = notificationLinkedChannel;

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), notificationChannelId)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(notification.getTitle())
                        .setContentText(notification.getBody())
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.getBody()))
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setAutoCancel(true);

        NotificationEvent eventAttached = new NotificationEvent(data);

        // Request code 0 and notification id 1 are fixed, so a new message replaces the previous
        // notification and FLAG_UPDATE_CURRENT refreshes the intent's extras; recent Android
        // versions require FLAG_IMMUTABLE or FLAG_MUTABLE on a PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                NotificationEventActivity.createIntent(getApplicationContext(), eventAttached),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManagerCompat.from(getApplicationContext())
                .notify(1, notificationBuilder.build());
    }

    private void handleDataMessage(Map<String, String> data) {
        // Only the msg_type values party_refresh_chat and party_refresh are acted on, and other
        // values or a missing key are ignored. Each sets its obsolete flag before notifying: the
        // chat with slot 15, the party with slot 14.
        String event = data.get("msg_type");

        //data message da messaggio party refresh
        if (event != null) {
            if (event.equals("party_refresh_chat")) {
                PartyEngine.setChatObsolete(getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE), true);

                SourcesLoader.notifySlots(getApplicationContext(), 15);
            } else if (event.equals("party_refresh")) {
                PartyEngine.setPartyObsolete(getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE), true);

                SourcesLoader.notifySlots(getApplicationContext(), 14);
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        //se ha attributo notifica è un messaggio visibile da user
        if (message.getNotification() != null)
            showNotification(message.getNotification(), message.getData());
        else
            handleDataMessage(message.getData());

        super.onMessageReceived(message);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }
}
