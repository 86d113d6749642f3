/*
 * Turns Firebase Cloud Messaging pushes into system notifications and passes refreshed
 * registration tokens to FcmManager for storage. onMessageReceived accepts only messages that
 * carry a notification payload with a non-empty title and body. It derives a notification id from
 * the send time and hands off to sendNotification. That method builds a notification that opens
 * the login screen, makes sure the channel exists on Android 8 and later, and then posts it.
 */
package ru.obvevex.mydiary.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ru.obvevex.mydiary.ActivityLogin;
import ru.obvevex.mydiary.App;
import ru.obvevex.mydiary.R;
import ru.obvevex.mydiary.manager.FcmManager;
import ru.obvevex.mydiary.tools.Logger;

public class FcmMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FcmMessagingService";


    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        Logger.d(TAG, "From: " + message.getFrom());

        if (message.getNotification() != null) {
            final String title = message.getNotification().getTitle();
            final String body  = message.getNotification().getBody();

            // The id keeps only the last five digits of the send time in milliseconds, so it
            // always fits 0 to 99999; for example, 1234567 becomes 34567. Two messages whose send
            // times differ by a multiple of 100000 get the same id, and the later one replaces the
            // earlier.
            final int msgId = (int) (message.getSentTime() % 100000);

            // A payload with a null or empty title or body is only logged and never shown.
            if(!TextUtils.isEmpty(title) && !TextUtils.isEmpty(body)) {
                Logger.d(TAG, "Got message with: " + title + "," + body);
                sendNotification(msgId, title, body);
            } else {
                Logger.w(TAG, "Empty title or body");
            }
        } else {
            Logger.w(TAG, "Empty notification");
        }

    }

    @Override
    public void onNewToken(@NonNull String token) {
        Logger.d("FcmMessagingService", "Refreshed token: " + token);
        FcmManager.getInstance(this).storeRegistrationId(token);
    }

    private void sendNotification(int msgId, String messageTitle, String messageBody) {
        final Intent intent = ActivityLogin.getIntent(this);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        final int flags;
        // From Android 12 a PendingIntent must state its mutability, and creating one without a
        // mutability flag fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
        } else flags = PendingIntent.FLAG_ONE_SHOT;
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                flags);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(messageBody));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android 8 and later a notification posted to a channel that does not exist is not
        // shown, so the channel is created before notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            App.getInstance().createNotificationChannel();
        }

        notificationManager.notify(msgId, notificationBuilder.build());
    }
}
