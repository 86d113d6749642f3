/*
 * Checks the FCM service's two entry points under Robolectric. A new token must be saved in
 * FcmManager and must trigger a fresh login to the server set in UserInfoManager, which the test
 * captures with a local ReplyServer. A message built from a notification bundle must post a
 * notification that opens the login screen, but only when it has both a title and a body.
 */
package ru.obvevex.mydiary.fcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.TimeUnit;

import ru.obvevex.mydiary.ActivityLogin;
import ru.obvevex.mydiary.App;
import ru.obvevex.mydiary.ReplyServer;
import ru.obvevex.mydiary.ServerTestBase;
import ru.obvevex.mydiary.manager.FcmManager;
import ru.obvevex.mydiary.manager.UserInfoManager;

/** FCM tokens and messages. */
public class PushJobsTest extends ServerTestBase {

    @Test
    public void newTokenIsStoredAndSentByAReLogin() throws Exception {
        // a server of the test's own that keeps the requests it gets
        ReplyServer http = new ReplyServer().reply(200, "{\"success\":false}");
        try {
            UserInfoManager.setServerURL(http.url());
            UserInfoManager.setLogin(PARENT);
            UserInfoManager.setPassword(PARENT_PASSWORD);
            // The nanoTime suffix makes the token unique, so a token stored by an earlier run
            // cannot satisfy the check.
            String token = "fcm-token-" + System.nanoTime();
            Robolectric.setupService(FcmMessagingService.class).onNewToken(token);
            assertEquals(token, FcmManager.getInstance(App.context).getRegistrationId());
            // Waits up to ten seconds for the login the service sends; if none arrives, poll gives
            // null and the next line fails.
            String login = http.requests.poll(10, TimeUnit.SECONDS);
            // The recorded request starts with its path and a space; the token and both
            // credentials must appear somewhere in it.
            assertTrue(login.startsWith("/rest/login "));
            assertTrue(login.contains(token));
            assertTrue(login.contains(PARENT) && login.contains(PARENT_PASSWORD));
        } finally {
            // Kept in finally so the server is stopped even when an assertion fails.
            http.stop();
        }
    }

    private static RemoteMessage message(String title, String body, long sentTime) {
        // The gcm.n keys carry the notification title and body that RemoteMessage exposes, and
        // google.sent_time carries its sent time.
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", title);
        bundle.putString("gcm.n.body", body);
        bundle.putLong("google.sent_time", sentTime);
        return new RemoteMessage(bundle);
    }

    @Test
    public void messageWithTitleAndBodyBecomesANotificationOpeningTheApp() {
        FcmMessagingService service = Robolectric.setupService(FcmMessagingService.class);
        ShadowNotificationManager notifications = shadowOf(App.context.getSystemService(NotificationManager.class));
        service.onMessageReceived(message("Новая оценка", "Математика: 5", 1700000123456L));
        assertEquals(1, notifications.size());
        // The notification is looked up by id 23456, the last five digits of the sent time
        // 1700000123456.
        Notification shown = notifications.getNotification(23456);
        assertEquals("Новая оценка", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Математика: 5", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent must target ActivityLogin, so a tap opens the app at its login
        // screen.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ActivityLogin.class.getName(), open.getComponent().getClassName());

        // without a title or a body nothing is shown
        service.onMessageReceived(message("", "Математика: 4", 1700000000001L));
        // Neither the empty title before nor this null body posts anything, so the count stays at
        // one.
        service.onMessageReceived(message("Новая оценка", null, 1700000000002L));
        assertEquals(1, notifications.size());
    }
}
