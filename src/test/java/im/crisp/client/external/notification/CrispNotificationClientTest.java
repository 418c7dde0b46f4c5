package im.crisp.client.external.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.storage.SessionStorage;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CrispNotificationClientTest {

    static final String WEBSITE = "site1";
    static final String SESSION = "session1";
    static final String CHANNEL = "chat_site1";

    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager =
            context.getSystemService(NotificationManager.class);

    @Before
    public void setUp() {
        Crisp.configure(context, WEBSITE);
        SessionStorage.getInstance(context).setSession(WEBSITE, new SessionJoinedEvent(SESSION));
    }

    /**
     * What an app's merged manifest and start-up do for Firebase.
     */
    static void initializeFirebase(Context context) {
        ServiceInfo discovery = new ServiceInfo();
        discovery.packageName = context.getPackageName();
        discovery.name = "com.google.firebase.components.ComponentDiscoveryService";
        discovery.metaData = new Bundle();
        for (String registrar : new String[]{
                "com.google.firebase.messaging.FirebaseMessagingRegistrar",
                "com.google.firebase.installations.FirebaseInstallationsRegistrar",
                "com.google.firebase.datatransport.TransportRegistrar"}) {
            discovery.metaData.putString("com.google.firebase.components:" + registrar,
                    "com.google.firebase.components.ComponentRegistrar");
        }
        shadowOf(context.getPackageManager()).addOrUpdateService(discovery);
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                .setApplicationId("1:123456789012:android:0123456789abcdef")
                .setProjectId("test-project")
                .setApiKey("AIzaSyA0123456789abcdefghijklmnopqrstuv")
                .setGcmSenderId("123456789012")
                .build());
    }

    static Bundle metaData(Context context) {
        Bundle metaData = new Bundle();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(
                context.getPackageName()).applicationInfo.metaData = metaData;
        return metaData;
    }

    /**
     * A server on 127.0.0.1 that takes the place of the chat service's push-token endpoint; the
     * application meta-data points the SDK at it.
     */
    static BlockingQueue<JSONObject> startTokenServer(Context context) throws IOException {
        BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/push/token", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                received.add(new JSONObject(new String(body.readAllBytes(),
                        StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        metaData(context).putString("chat_sdk_base_url",
                "http://127.0.0.1:" + server.getAddress().getPort());
        return received;
    }

    static Bundle chatMessage(String sessionId) {
        Bundle data = new Bundle();
        data.putString("sender", "crisp");
        data.putString("website_id", WEBSITE);
        data.putString("session_id", sessionId);
        data.putString("gcm.n.e", "1");
        data.putString("gcm.notification.title", "Operator");
        data.putString("gcm.notification.body", "Hello");
        return data;
    }

    private static Intent intent(String action, String sender, String websiteId, String sessionId) {
        return new Intent(action)
                .putExtra("sender", sender)
                .putExtra("website_id", websiteId)
                .putExtra("session_id", sessionId);
    }

    private List<Notification> shown() {
        return shadowOf(notificationManager).getAllNotifications();
    }

    @Test
    public void initializeCreatesTheWebsiteChannelOnce() {
        initializeFirebase(context);
        CrispNotificationClient.initialize(context, WEBSITE, "Support");
        NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL);
        assertEquals("Support", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals(Notification.VISIBILITY_PRIVATE, channel.getLockscreenVisibility());

        notificationManager.deleteNotificationChannel(CHANNEL);
        CrispNotificationClient.initialize(context, WEBSITE, "Support");
        assertNull(notificationManager.getNotificationChannel(CHANNEL));
    }

    @Test
    public void receivedChatMessageGetsTheSdkExtras() {
        Intent receive = intent("com.google.android.c2dm.intent.RECEIVE", "crisp", WEBSITE, SESSION)
                .putExtra("gcm.notification.body", "Hello");
        assertTrue(CrispNotificationClient.isCrispIntent(context, receive));
        assertEquals(CHANNEL, receive.getStringExtra("gcm.n.android_channel_id"));
        assertEquals(WEBSITE, receive.getStringExtra("gcm.notification.tag"));
        assertEquals("crisp_chat_message_receive", receive.getStringExtra("gcm.n.sound"));
        assertEquals(Integer.toString(Notification.VISIBILITY_PRIVATE),
                receive.getStringExtra("gcm.n.visibility"));
        assertEquals("Hello", receive.getStringExtra("gcm.notification.body"));

        // A shown notification of the website is replaced: the body says so
        notificationManager.notify(WEBSITE, 0, new Notification());
        Intent next = intent("com.google.android.c2dm.intent.RECEIVE", "crisp", WEBSITE, SESSION)
                .putExtra("gcm.notification.body", "Again");
        assertTrue(CrispNotificationClient.isCrispIntent(context, next));
        assertEquals("[…]\nAgain", next.getStringExtra("gcm.notification.body"));
    }

    @Test
    public void onlyReceivedOrOpenedChatIntentsAreChatIntents() {
        Intent opened = intent(Intent.ACTION_MAIN, "crisp", WEBSITE, SESSION);
        assertTrue(CrispNotificationClient.isCrispIntent(context, opened));
        assertFalse(opened.hasExtra("gcm.n.android_channel_id"));
        assertFalse(CrispNotificationClient.isCrispIntent(context,
                intent("com.google.android.c2dm.intent.RECEIVE", "other", WEBSITE, SESSION)));
        assertFalse(CrispNotificationClient.isCrispIntent(context,
                intent(Intent.ACTION_VIEW, "crisp", WEBSITE, SESSION)));

        assertTrue(CrispNotificationClient.isCrispNotification(
                new RemoteMessage(chatMessage(SESSION))));
        assertFalse(CrispNotificationClient.isCrispNotification(
                new RemoteMessage.Builder("to").addData("sender", "other").build()));
    }

    @Test
    public void sessionExistsOnlyForTheSavedSessionOfTheWebsite() {
        assertTrue(CrispNotificationClient.isSessionExist(context,
                intent(Intent.ACTION_MAIN, "crisp", WEBSITE, SESSION)));
        assertFalse(CrispNotificationClient.isSessionExist(context,
                intent(Intent.ACTION_MAIN, "crisp", WEBSITE, "session2")));
        assertFalse(CrispNotificationClient.isSessionExist(context,
                intent(Intent.ACTION_MAIN, "crisp", null, SESSION)));
        // No saved session and no session ID
        assertTrue(CrispNotificationClient.isSessionExist(context,
                intent(Intent.ACTION_MAIN, "crisp", "site2", null)));
    }

    @Test
    public void currentSessionIsTheSessionOfTheCurrentWebsite() {
        Intent current = intent(Intent.ACTION_MAIN, "crisp", WEBSITE, SESSION);
        assertTrue(CrispNotificationClient.isCurrentSession(context, current));
        assertEquals(WEBSITE, CrispNotificationClient.getWebsite(current));
        SessionStorage.getInstance(context).setSession("site2", new SessionJoinedEvent(SESSION));
        assertFalse(CrispNotificationClient.isCurrentSession(context,
                intent(Intent.ACTION_MAIN, "crisp", "site2", SESSION)));
        assertFalse(CrispNotificationClient.isCurrentSession(context,
                intent(Intent.ACTION_MAIN, "crisp", WEBSITE, "session2")));
    }

    @Test
    public void chatMessageOfTheSavedSessionIsShownAndOpensTheApp() {
        ComponentName launcher = new ComponentName(context, "im.crisp.client.MainActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        CrispNotificationClient.handleNotification(context, new RemoteMessage(chatMessage(SESSION)));
        assertEquals(1, shown().size());
        Notification notification = shown().get(0);
        assertEquals(WEBSITE, shadowOf(notificationManager).getActiveNotifications()[0].getTag());
        assertEquals(0, shadowOf(notificationManager).getActiveNotifications()[0].getId());
        assertEquals(CHANNEL, notification.getChannelId());
        assertEquals("Operator", notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.crisp_sdk_notification_icon, notification.getSmallIcon().getResId());
        assertEquals(ContextCompat.getColor(context, R.color.crisp_theme_blue_regular),
                notification.color);
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(launcher, opened.getComponent());
        assertTrue(CrispNotificationClient.isCrispIntent(context, opened));
        assertTrue(CrispNotificationClient.isCurrentSession(context, opened));
    }

    @Test
    public void chatMessageOfAnotherSessionIsDropped() {
        CrispNotificationClient.handleNotification(context,
                new RemoteMessage(chatMessage("session2")));
        assertTrue(shown().isEmpty());
    }

    @Test
    public void metaDataOverridesTheIconAndColor() {
        Bundle metaData = metaData(context);
        metaData.putInt("com.google.firebase.messaging.default_notification_icon",
                android.R.drawable.star_on);
        metaData.putInt("com.google.firebase.messaging.default_notification_color",
                android.R.color.holo_red_dark);
        CrispNotificationClient.handleNotification(context, new RemoteMessage(chatMessage(SESSION)));
        Notification notification = shown().get(0);
        assertEquals(android.R.drawable.star_on, notification.getSmallIcon().getResId());
        assertEquals(context.getColor(android.R.color.holo_red_dark), notification.color);
        assertNull(notification.contentIntent);
    }

    @Test
    public void newTokenIsSavedAndForwardedOnce() throws Exception {
        BlockingQueue<JSONObject> received = startTokenServer(context);
        CrispNotificationClient.sendTokenToCrisp(context, "token1");
        JSONObject body = received.poll(10, TimeUnit.SECONDS);
        assertEquals(WEBSITE, body.getString("website_id"));
        assertEquals(SESSION, body.getString("session_id"));
        assertEquals("token1", body.getString("token"));

        CrispNotificationClient.sendTokenToCrisp(context, "token1");
        assertNull(received.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void fetchTokenCallsBackOnceWithNullWithoutPlayServices() throws Exception {
        initializeFirebase(context);
        List<String> tokens = new ArrayList<>();
        CrispNotificationClient.fetchToken(tokens::add);
        for (int i = 0; i < 300 && tokens.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tokens.size());
        assertNull(tokens.get(0));
    }
}
