/*
 * Handles data-only push messages that carry an integer id and an action: "show" posts a
 * notification and "hide" removes the one with the same id. The title and text come from the _ar
 * or _fr payload keys, chosen by the stored language preference. Tapping the notification opens
 * NotificationActivity with the payload's url. Below API 26 notifications are posted under the tag
 * String.valueOf(id) with id 0, and from API 26 under the numeric id on the "default" channel.
 * "hide" cancels in the matching form.
 */
package com.telvivel.telvivel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        // A fresh token re-subscribes to the "all" topic, the subscription MainActivity also makes
        // at launch.
        FirebaseMessaging.getInstance().subscribeToTopic("all");
    }

    @Override
    public void onDeletedMessages() {

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try{
            Map<String,String> payload=remoteMessage.getData();
            // A missing key makes toString throw, and the outer catch drops the whole message; id
            // must parse as an int.
            final int id=Integer.parseInt(payload.get("id").toString());
            final String action=payload.get("action").toString();
            final NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if(action.equals("show")) {
                // "ar" selects the Arabic fields; any other value, including the default "fr",
                // uses the French ones.
                String lang = PreferenceManager.getDefaultSharedPreferences(this).getString("language", "fr");
                String notificationTitle = "";
                String message = "";

                if (lang.equals("ar")) {
                    message = payload.get("text_ar").toString();
                    notificationTitle = payload.get("title_ar").toString();
                    // An empty title falls back to "CarApp"; an empty text is kept as it is.
                    if (notificationTitle.equals("")) {
                        notificationTitle = "CarApp";
                    }
                } else {
                    message = payload.get("text_fr").toString();
                    notificationTitle = payload.get("title_fr").toString();
                    if (notificationTitle.equals("")) {
                        notificationTitle = "CarApp";
                    }
                }
                // url is a site path; MainActivity prefixes it with the site origin before
                // loading.
                final String url=payload.get("url").toString();

                Intent resultIntent = new Intent(this, NotificationActivity.class);
                // With CLEAR_TOP and SINGLE_TOP, an existing NotificationActivity is reused
                // instead of a new one being stacked, and activities above it are cleared.
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                resultIntent.putExtra("url", url);
                // Request code 0 with FLAG_UPDATE_CURRENT: a matching existing PendingIntent has
                // its url extra replaced by this one.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        this,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // Before API 26, sound, vibration, lights and priority are set on each
                // notification; from API 26 they belong to the channel.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {


                final Notification.Builder mBuilder = new Notification.Builder(this)
                        .setContentTitle(notificationTitle)
                        .setContentText(message)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .setTicker(message)
                        .setVibrate(new long[]{1000, 1000, 1000})
                        .setStyle(new Notification.BigTextStyle()
                                .bigText(message))
                        .setLights(Color.BLUE, 500, 500)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent);

                    Notification notification = mBuilder.build();
                    // The sound goes on the built Notification's public sound field, not through
                    // the builder.
                    notification.sound = soundUri;
                    // Payload id 42 posts with tag "42" and id 0; "hide" cancels the same pair.
                    mNotifyMgr.notify(String.valueOf(id), 0, notification);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The channel is created for each message; re-creating the id "default" is
                    // allowed, and it takes this notification's title and text as its name and
                    // description.
                    NotificationChannel androidChannel = new NotificationChannel("default", notificationTitle, NotificationManager.IMPORTANCE_HIGH);
                    androidChannel.setDescription(message);
                    androidChannel.enableLights(true);
                    androidChannel.setLightColor(Color.BLUE);
                    androidChannel.enableVibration(true);
                    androidChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                    androidChannel.setSound(soundUri, null);
                    androidChannel.setShowBadge(true);
                    mNotifyMgr.createNotificationChannel(androidChannel);

                    final Notification.Builder mBuilder = new Notification.Builder(MyFirebaseMessagingService.this, "default")
                            .setContentTitle(notificationTitle)
                            .setContentText(message)
                            .setSmallIcon(R.drawable.notification_icon)
                            .setAutoCancel(true)
                            .setOnlyAlertOnce(true)
                            .setTicker(message)
                            .setContentIntent(pendingIntent);
                    // Posted under the numeric id alone, so a later "hide" removes it with
                    // cancel(id).
                    mNotifyMgr.notify(id, mBuilder.build());
                }
            }
            // Checked apart from "show"; an action that is neither one does nothing.
            if(action.equals("hide")) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    mNotifyMgr.cancel(String.valueOf(id), 0);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                     mNotifyMgr.cancel(id);
                }
            }
        }catch (Exception ignored) {}
    }
    private void sendNotification(String messageBody) {

    }
}
