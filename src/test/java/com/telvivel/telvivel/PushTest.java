/*
 * Feeds data messages to MyFirebaseMessagingService and checks the notifications it posts or
 * cancels, and the title and text it picks by language. It also follows the tap path through
 * NotificationActivity into MainActivity loading the message's path. Messages are built from flat
 * key/value pairs: "id" gives the notification id and "action" chooses show or hide. Config is
 * reset before each test because the tests check that the override URL is empty once a tap has
 * been handled.
 */
package com.telvivel.telvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private MyFirebaseMessagingService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        Config.override_url = "";
        Config.check_dns_required = true;
        // The shadow notification manager records posted notifications by id, so tests can look up
        // id 7 or count all of them.
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void receive(String... pairs) {
        Map<String, String> data = new HashMap<>();
        // Reads the arguments two at a time as key then value; an odd count runs past the end of
        // the array.
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(data));
    }

    private void show(String title) {
        // Both French and Arabic texts are sent; with no language preference set, the French ones
        // are shown.
        receive("id", "7", "action", "show", "title_fr", title, "text_fr", "Bonjour",
                "title_ar", "عنوان", "text_ar", "مرحبا", "url", "/some/path");
    }

    private CharSequence title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE);
    }

    @Test
    public void showPostsNotificationThatOpensThePath() throws Exception {
        show("Nouveau");
        Notification notification = notifications.getNotification(7);
        assertEquals("Nouveau", title(notification));
        assertEquals("Bonjour", notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());

        // The tap intent targets NotificationActivity. Built with that intent, the activity starts
        // MainActivity and finishes itself.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
        NotificationActivity forwarder = Robolectric.buildActivity(NotificationActivity.class, tap).setup().get();
        Intent main = shadowOf(forwarder).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(forwarder.isFinishing());

        // MainActivity loads HOME plus the message path and saves that path. The override is empty
        // again afterward, so it applies to this one start only.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals("https://www.car.example/some/path",
                MainActivityTest.loaded(activity.findViewById(R.id.webview), "https://www.car.example/some/path"));
        assertEquals("/some/path", PreferenceManager.getDefaultSharedPreferences(activity).getString("last_url", null));
        assertEquals("", Config.override_url);
    }

    @Test
    public void titleFallsBackAndArabicIsChosenByPreference() {
        show("");
        // An empty title falls back to "CarApp".
        assertEquals("CarApp", title(notifications.getNotification(7)));
        // commit() writes synchronously, so the next message already sees Arabic; the same id 7
        // replaces the earlier notification.
        PreferenceManager.getDefaultSharedPreferences(service).edit().putString("language", "ar").commit();
        show("Nouveau");
        assertEquals("عنوان", title(notifications.getNotification(7)));
        assertEquals("مرحبا", notifications.getNotification(7).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void notificationActivityWithoutExtrasForwardsNothing() {
        // Without extras, nothing is started and the override stays empty.
        NotificationActivity forwarder = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        assertNull(shadowOf(forwarder).getNextStartedActivity());
        assertEquals("", Config.override_url);
    }

    @Test
    public void hideCancelsAndBadMessagesAreDropped() {
        show("Nouveau");
        // Hide with the same id cancels the notification.
        receive("id", "7", "action", "hide");
        assertNull(notifications.getNotification(7));

        // These three messages are missing the id, have a non-numeric id, or have no action; none
        // of them posts anything, so the count stays 0.
        receive("action", "show", "title_fr", "t", "text_fr", "m", "url", "/");
        receive("id", "seven", "action", "show", "title_fr", "t", "text_fr", "m", "url", "/");
        receive("id", "8", "title_fr", "t", "text_fr", "m", "url", "/");
        assertEquals(0, notifications.size());
    }

    @Test
    public void newTokenSubscribesToAll() {
        // The topic set is shared through the static instance, so it is cleared to make sure that
        // "all" comes from onNewToken.
        FirebaseMessaging.getInstance().getSubscribedTopics().clear();
        service.onNewToken("token");
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("all"));
    }
}
