/*
 * Checks the push-message service under Robolectric in one pass, with each step depending on the
 * one before. A token passed to onNewToken must come back from a freshly built
 * EasySquareCallBuilder. A data message must then post exactly one notification with its title. A
 * second, unattached service instance must still clear what the first one posted.
 */
package com.zenrivo.easysquare.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.util.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Push messages: the token reaches the calls that send it, a message becomes a notification on the
 * app's channel, and cancelAll (as the logout calls it) clears them.
 */
@RunWith(RobolectricTestRunner.class)
public class ESQFirebaseMessagingServiceTest {

    @Test
    public void keepsTokenShowsAndCancelsNotifications() {
        ESQFirebaseMessagingService service = Robolectric.setupService(ESQFirebaseMessagingService.class);
        // The token is read back through a new EasySquareCallBuilder, so onNewToken has to store
        // it where any builder can read it, not only on this service instance.
        service.onNewToken("token-1");
        assertEquals("token-1", new EasySquareCallBuilder().addFcmToken().build()
                .get(APIConstants.GETParameter.FCM_TOKEN.toString()));

        Bundle bundle = new Bundle();
        bundle.putString("title", "Repairs");
        bundle.putString("body", "Your request was answered");
        bundle.putString("link", "https://example.com/deeplink?serviceid=repairs");
        // RemoteMessage is built straight from the Bundle, so title, body and link arrive as the
        // message's data fields.
        service.onMessageReceived(new RemoteMessage(bundle));

        NotificationManager manager = (NotificationManager) EasysquareApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // A size of exactly 1 shows that the single message posted one notification, and no
        // duplicate.
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(AppConstants.CHANNEL_ID, notification.getChannelId());
        assertEquals("Repairs", notification.extras.getString(Notification.EXTRA_TITLE));

        // cancelAll runs on a new, unattached instance, so it has to reach the system
        // NotificationManager rather than anything held by the first service.
        new ESQFirebaseMessagingService().cancelAll();
        assertEquals(0, shadowOf(manager).size());
    }
}
