/*
 * Handles push messages for the app. onNewToken stores the current token in the default shared
 * preferences. onMessageReceived turns each message into a notification whose tap starts the
 * onboarding activity with the message's link. notificationManager creates the app's channel on
 * Android 8 and later whenever it is missing, before returning the manager, so both notify and
 * cancelAll run against an existing channel.
 */
package com.zenrivo.easysquare.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.util.AppConstants;

import java.util.Map;

/**
 * Push messages: keeps the current token where EasySquareCallBuilder.addFcmToken reads it, and
 * shows each message as a notification on the app's channel; a tap opens the message's link
 * (data "link") through onboarding, which signs in first. cancelAll clears them, e.g. at logout.
 */
public class ESQFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * These data keys are read only when the message carries no notification payload.
     */
    private static final String DATA_TITLE = "title";
    private static final String DATA_BODY = "body";

    @Override
    public void onNewToken(@NonNull String token) {
        // apply writes asynchronously. The application context is used because the preferences are
        // shared app-wide.
        PreferenceManager.getDefaultSharedPreferences(EasysquareApplication.getInstance())
                .edit().putString(AppConstants.PREFERENCES_FCM_TOKEN, token).apply();
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Once a notification payload is present, its title and body are used even when they are
        // null; the data map is not consulted as a fallback.
        String title = message.getNotification() != null ? message.getNotification().getTitle() : data.get(DATA_TITLE);
        String body = message.getNotification() != null ? message.getNotification().getBody() : data.get(DATA_BODY);
        String link = data.get(AppConstants.URI_KEY);

        Context context = EasysquareApplication.getInstance();
        // A message without a link still opens onboarding, with a null uri.
        Intent intent = IntentUtils.getOnBoardingActivityIntent(link != null ? Uri.parse(link) : null);
        // The mask clears the sign bit of the millisecond clock, giving a non-negative int. The
        // same id serves as the request code and the notification id, so two messages in the same
        // millisecond share it, and the later one replaces the earlier.
        int id = (int) (System.currentTimeMillis() & 0x7fffffff);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later;
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // BigTextStyle lets a long body expand. AutoCancel removes the notification when it is
        // tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppConstants.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        notificationManager().notify(id, builder.build());
    }

    /**
     * Removes every notification the app shows.
     */
    public void cancelAll() {
        notificationManager().cancelAll();
    }

    private static NotificationManager notificationManager() {
        NotificationManager manager = (NotificationManager) EasysquareApplication.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8 (API 26) on. The null check creates the
        // channel once, on the first call that finds it missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && manager.getNotificationChannel(AppConstants.CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(AppConstants.CHANNEL_ID,
                    AppConstants.CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
        }
        return manager;
    }
}
