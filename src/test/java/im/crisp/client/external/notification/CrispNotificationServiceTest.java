package im.crisp.client.external.notification;

import static im.crisp.client.external.notification.CrispNotificationClientTest.CHANNEL;
import static im.crisp.client.external.notification.CrispNotificationClientTest.SESSION;
import static im.crisp.client.external.notification.CrispNotificationClientTest.WEBSITE;
import static im.crisp.client.external.notification.CrispNotificationClientTest.chatMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import im.crisp.client.external.Crisp;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.storage.SessionStorage;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CrispNotificationServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager =
            context.getSystemService(NotificationManager.class);
    private CrispNotificationService service;

    @Before
    public void setUp() {
        CrispNotificationClientTest.initializeFirebase(context);
        Crisp.configure(context, WEBSITE);
        SessionStorage.getInstance(context).setSession(WEBSITE, new SessionJoinedEvent(SESSION));
        service = Robolectric.buildService(CrispNotificationService.class).create().get();
    }

    private static Intent receive(String sessionId) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtras(chatMessage(sessionId));
    }

    @Test
    public void chatMessageOfTheSavedSessionIsShownByFirebaseWithTheSdkExtras() {
        CrispNotificationClient.initialize(context, WEBSITE, "Support");
        // In the background, FCM builds the notification from the intent's extras
        shadowOf(context.getSystemService(KeyguardManager.class)).setInRestrictedInputMode(true);
        service.handleIntent(receive(SESSION));
        StatusBarNotification[] shown = notificationManager.getActiveNotifications();
        assertEquals(1, shown.length);
        assertEquals(WEBSITE, shown[0].getTag());
        assertEquals(CHANNEL, shown[0].getNotification().getChannelId());
        assertEquals("Hello", shown[0].getNotification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void chatMessageOfAnotherSessionIsDropped() {
        service.handleIntent(receive("session2"));
        assertEquals(0, notificationManager.getActiveNotifications().length);
    }

    @Test
    public void messagesOfOtherSendersAreIgnored() {
        Bundle data = chatMessage(SESSION);
        data.putString("sender", "other");
        service.onMessageReceived(new RemoteMessage(data));
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }

    @Test
    public void newTokenIsForwarded() throws Exception {
        BlockingQueue<JSONObject> received = CrispNotificationClientTest.startTokenServer(context);
        service.onNewToken("token2");
        assertEquals("token2", received.poll(10, TimeUnit.SECONDS).getString("token"));
    }
}
