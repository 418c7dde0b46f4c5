package im.crisp.client.external.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.storage.ChannelStorage;
import im.crisp.client.internal.storage.SessionStorage;
import im.crisp.client.internal.theme.ColorPalette;
import im.crisp.client.internal.util.ResourceStrings;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

/**
 * <h1>CrispNotificationClient</h1>
 * Client that integrates the chat SDK with Firebase Cloud Messaging to show native notifications.
 * <p></p>
 * 1. Call {@link #initialize(Context, String, String)} to enable Firebase and create the
 * notification channel of the website.
 * <p></p>
 * 2. Call {@link #fetchToken(TokenCallback)} to fetch the registration token.
 * <p></p>
 * 3. Call {@link #sendTokenToCrisp(Context, String)} to forward the token. Token updates are also
 * forwarded by {@link CrispNotificationService}.
 * <p></p>
 * 4. Use {@link #isCrispIntent(Context, Intent)} to detect intents opened from these notifications.
 */
public final class CrispNotificationClient {

    /**
     * Action of the broadcast that delivers an FCM message; isCrispIntent treats it as a
     * notification being received.
     */
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * Extras of the incoming FCM intent that putNotificationExtras sets before the intent reaches
     * FirebaseMessagingService. They give the message this SDK's channel, tag, sound and
     * visibility.
     */
    private static final String KEY_CHANNEL_ID = "gcm.n.android_channel_id";
    private static final String KEY_SOUND = "gcm.n.sound";
    private static final String KEY_VISIBILITY = "gcm.n.visibility";
    private static final String KEY_TAG = "gcm.notification.tag";
    private static final String KEY_SENDER = "sender";
    private static final String KEY_BODY = "gcm.notification.body";

    /**
     * Website and session of a chat message. They are read from the FCM data and written again
     * into the launch intent by buildContentIntent.
     */
    private static final String KEY_WEBSITE_ID = "website_id";
    private static final String KEY_SESSION_ID = "session_id";

    /**
     * Value of KEY_SENDER that marks a message or launch intent as coming from the chat service.
     */
    private static final String SENDER_CRISP = "crisp";

    /**
     * Manifest meta-data keys. When set to a non-zero resource they replace the SDK's default icon
     * and color.
     */
    private static final String META_ICON = "com.google.firebase.messaging.default_notification_icon";
    private static final String META_COLOR = "com.google.firebase.messaging.default_notification_color";

    /**
     * Stored per website. Raising it makes the next initialize call createNotificationChannel
     * again for every website whose stored version is lower.
     */
    private static final int CHANNEL_VERSION = 1;

    /**
     * Enable Firebase auto-init and create the notification channel of the website, if its
     * stored version is older than {@link #CHANNEL_VERSION}.
     *
     * @param context Context
     * @param websiteId used for creating a notification channel ID
     * @param channelName used as the notification channel name
     */
    public static void initialize(@NonNull final Context context, @NonNull final String websiteId,
                                  @NonNull final String channelName) {
        // With auto-init enabled, Firebase may generate a registration token without an explicit
        // getToken call.
        FirebaseMessaging.getInstance()
                .setAutoInitEnabled(true);
        createNotificationChannel(context, websiteId, channelName);
    }

    private static void createNotificationChannel(@NonNull final Context context,
                                                  @NonNull final String websiteId,
                                                  @NonNull final String channelName) {
        // Notification channels exist only from API 26. Older versions take sound, lights and
        // priority from the builder in handleNotification instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        ChannelStorage channelStorage = ChannelStorage.getInstance(context);
        int channelVersion = channelStorage.getChannelVersion(websiteId);
        // The version check keeps repeated initialize calls from touching a channel that was
        // already created at this version.
        if (channelVersion >= CHANNEL_VERSION) {
            // Channel is up to date, nothing to do here
            return;
        }
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel ID is built from the website ID with the same string resource used by
        // handleNotification and putNotificationExtras. All three must produce the same ID.
        NotificationChannel channel = new NotificationChannel(context.getString(
                R.string.crisp_sdk_notification_channel_id, websiteId),
                context.getString(R.string.crisp_sdk_notification_channel_name, channelName),
                NotificationManager.IMPORTANCE_HIGH);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.setShowBadge(false);
        channel.setSound(getSoundUri(context),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build());
        channel.enableVibration(true);
        channel.enableLights(true);
        channel.setLightColor(getColor(context));
        notificationManager.createNotificationChannel(channel);
        // The version is saved only after the channel is created, so a failure before this point
        // retries on the next initialize.
        channelStorage.setChannelVersion(websiteId, CHANNEL_VERSION);
    }

    /**
     * Fetch a unique registration token for this application instance.
     *
     * @param tokenCallback called after notification token is ready
     */
    public static void fetchToken(@NonNull final TokenCallback tokenCallback) {
        // The callback runs once, on completion. It receives null when the task fails or yields no
        // token.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    String token = null;
                    // The assignment inside the condition leaves token null unless the task
                    // succeeded with a result.
                    if (task.isSuccessful() && (token = task.getResult()) != null) {
                        Log.d("ChatSdk", "Fetched FCM registration token");
                    } else {
                        Log.w("ChatSdk", "Fetching FCM registration token failed",
                                task.getException());
                    }
                    tokenCallback.onToken(token);
                });
    }

    /**
     * Store the notification token and forward it when the storage accepts it.
     *
     * @param context Context
     * @param token notification token
     */
    public static void sendTokenToCrisp(@NonNull final Context context,
                                        @NonNull final String token) {
        // The token is forwarded only when the storage reports it accepted the update; otherwise
        // nothing is sent.
        if (SessionStorage.getInstance(context).updatePushToken(token)) {
            Crisp.sendPushToken(token);
        }
    }

    /**
     * Check if the specific intent comes from a notification of the chat service.
     *
     * @param context Context
     * @param intent intent to validate
     * @return true if intent is a received or opened chat notification, false otherwise
     */
    public static boolean isCrispIntent(@NonNull final Context context,
                                        @NonNull final Intent intent) {
        // Both the FCM receive broadcast and an activity launch (ACTION_MAIN) from
        // buildContentIntent count, but only with the "crisp" sender extra.
        String action = intent.getAction();
        boolean receiveNotification = ACTION_RECEIVE.equals(action);
        boolean openNotification = Intent.ACTION_MAIN.equals(action);
        boolean isCrisp = SENDER_CRISP.equals(intent.getStringExtra(KEY_SENDER));

        if ((receiveNotification || openNotification) && isCrisp) {
            // Only a received message gets its extras rewritten. An opened notification's intent
            // is left as is.
            if (receiveNotification) {
                putNotificationExtras(context, intent);
            }
            return true;
        }
        return false;
    }

    /**
     * Check if the specific notification is sent from the chat service.
     *
     * @param remoteMessage remote notification to validate
     * @return true if notification is from the chat service, false otherwise
     */
    public static boolean isCrispNotification(@NonNull RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // A message without a sender key yields null here, so it is not a chat notification.
        return SENDER_CRISP.equals(data.get(KEY_SENDER));
    }

    /**
     * Check if the session of the intent is the one saved for its website.
     *
     * @param context Context
     * @param intent a chat notification intent to check
     * @return true if the saved session of the website matches the intent, false otherwise
     */
    public static boolean isSessionExist(@NonNull final Context context,
                                         @NonNull final Intent intent) {
        return isActiveSession(context,
                intent.getStringExtra(KEY_WEBSITE_ID),
                intent.getStringExtra(KEY_SESSION_ID));
    }

    /**
     * A null website ID never matches. Objects.equals treats two nulls as equal, so a message
     * without a session ID matches a website with no saved session.
     */
    private static boolean isActiveSession(@NonNull final Context context,
                                           @Nullable final String websiteId,
                                           @Nullable final String sessionId) {
        if (websiteId == null) {
            return false;
        }
        SessionJoinedEvent sessionJoinedEvent = SessionStorage.getInstance(context).getSession(websiteId);
        final String savedSessionId = sessionJoinedEvent != null ? sessionJoinedEvent.getSessionId() : null;
        return Objects.equals(sessionId, savedSessionId);
    }

    /**
     * Check if the specific website and session ID from an intent is equal to the saved,
     * so the two chat sessions are the same.
     *
     * @param context Context
     * @param intent a chat notification intent to check
     * @return true if the specific intent belongs to the same chat session, false otherwise
     */
    public static boolean isCurrentSession(@NonNull final Context context,
                                           @NonNull final Intent intent) {
        // Compares against the current website and session, not the per-website session used by
        // isSessionExist. Missing values on both sides count as a match.
        final String intentWebsiteId = intent.getStringExtra(KEY_WEBSITE_ID);
        final String intentSessionId = intent.getStringExtra(KEY_SESSION_ID);

        SessionStorage sessionStorage = SessionStorage.getInstance(context);
        final String websiteId = sessionStorage.getWebsiteId();
        String sessionId = null;
        SessionJoinedEvent sessionJoinedEvent = sessionStorage.getCurrentSession();
        if (sessionJoinedEvent != null) {
            sessionId = sessionJoinedEvent.getSessionId();
        }

        return Objects.equals(intentWebsiteId, websiteId)
                && Objects.equals(intentSessionId, sessionId);
    }

    /**
     * Retrieve the web site ID used in the notification.
     *
     * @param intent a chat notification intent to retrieve
     * @return the web site ID if found, otherwise null
     */
    public static String getWebsite(@NonNull final Intent intent) {
        return intent.getStringExtra(KEY_WEBSITE_ID);
    }

    /**
     * Show a native notification for a chat message, if its session is the saved one.
     *
     * @param context Context
     * @param remoteMessage remote notification
     */
    public static void handleNotification(@NonNull final Context context,
                                          @NonNull final RemoteMessage remoteMessage) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 24, nothing is built when the user has disabled the app's notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && !notificationManager.areNotificationsEnabled()) {
            return;
        }
        Map<String, String> data = remoteMessage.getData();
        final String websiteId = data.get(KEY_WEBSITE_ID);
        final String sessionId = data.get(KEY_SESSION_ID);

        // Messages for another session, or without a website ID, are dropped. Past this check
        // websiteId is non-null.
        if (!isActiveSession(context, websiteId, sessionId)) {
            return;
        }
        // Build notification
        String channelId = context.getString(R.string.crisp_sdk_notification_channel_id, websiteId);
        int smallIconId = getIconRes(context);
        int color = getColor(context);

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        CharSequence contentTitle = notification != null ? notification.getTitle() : null;
        CharSequence contentBody = notification != null ? notification.getBody() : null;
        Long eventTime = notification != null ? notification.getEventTime() : null;
        // Falls back to the current time when the message carries no event time.
        long when = eventTime != null ? eventTime : new Date().getTime();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIconId)
                .setContentTitle(contentTitle)
                .setContentText(contentBody)
                .setWhen(when)
                .setShowWhen(true)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(buildContentIntent(context, websiteId, sessionId))
                .setColor(color)
                .setLights(color, 500, 2000)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setSound(getSoundUri(context))
                .setDefaults(Notification.DEFAULT_VIBRATE);
        // Tag is the website ID and id is 0, so a new message from the same website replaces the
        // previous notification. hasActiveNotification looks it up by this tag.
        notificationManager.notify(websiteId, 0, builder.build());
    }

    /**
     * Rewrites a received chat message's FCM extras so it uses this SDK's channel, tag, sound and
     * private visibility.
     */
    private static void putNotificationExtras(@NonNull final Context context,
                                              @NonNull final Intent intent) {
        String websiteId = intent.getStringExtra(KEY_WEBSITE_ID);
        if (websiteId != null) {
            intent.putExtra(KEY_CHANNEL_ID,
                    context.getString(R.string.crisp_sdk_notification_channel_id, websiteId));
            intent.putExtra(KEY_TAG, websiteId);
        }
        // This name must match the raw resource that getSoundUri points the channel at.
        intent.putExtra(KEY_SOUND, "crisp_chat_message_receive");
        intent.putExtra(KEY_VISIBILITY,
                Integer.toString(NotificationCompat.VISIBILITY_PRIVATE));
        if (websiteId != null) {
            String bodyOld = intent.getStringExtra(KEY_BODY);
            // A "[…]" line is prepended while a notification with this website's tag is still
            // shown, because the new one replaces it.
            String bodyNew = (hasActiveNotification(context, websiteId) ? "[…]\n" : "") + bodyOld;
            intent.putExtra(KEY_BODY, bodyNew);
        }
    }

    private static boolean hasActiveNotification(@NonNull final Context context,
                                                 @NonNull final String tag) {
        // getActiveNotifications exists from API 23. Below that this always reports no active
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            StatusBarNotification[] notifications = notificationManager
                    .getActiveNotifications();
            for (StatusBarNotification notification : notifications) {
                if (tag.equals(notification.getTag())) {
                    return true;
                }
            }
        }
        return false;
    }

    @DrawableRes
    private static int getIconRes(@NonNull final Context context) {
        Bundle metaData = getMetaData(context);
        // Bundle.getInt returns 0 for a missing key, and 0 selects the SDK's own icon.
        int iconRes = metaData != null ? metaData.getInt(META_ICON, 0) : 0;
        return iconRes == 0 ? R.drawable.crisp_sdk_notification_icon : iconRes;
    }

    private static int getColor(@NonNull final Context context) {
        Bundle metaData = getMetaData(context);
        // The meta-data holds a color resource ID, which is resolved to a color value here.
        int colorRes = metaData != null ? metaData.getInt(META_COLOR, 0) : 0;
        // Falls back to the default blue color
        return colorRes == 0 ? ColorPalette.ThemeColor.BLUE.getRegular(context) :
                context.getResources().getColor(colorRes);
    }

    @Nullable
    private static Bundle getMetaData(@NonNull final Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // The own package should always be found
            return null;
        }
    }

    @Nullable
    private static PendingIntent buildContentIntent(@NonNull final Context context,
                                                    @Nullable final String websiteId,
                                                    @Nullable final String sessionId) {
        // Null when the app has no launcher activity. The notification then has no content intent.
        Intent itNotification = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        if (itNotification == null) {
            return null;
        }
        itNotification.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // These extras let isCrispIntent recognize the opened activity's intent and let
        // isCurrentSession compare its session.
        itNotification.putExtra(KEY_SENDER, SENDER_CRISP);
        itNotification.putExtra(KEY_WEBSITE_ID, websiteId);
        itNotification.putExtra(KEY_SESSION_ID, sessionId);
        // The request code keeps one PendingIntent per website, as each website has its own
        // notification; FLAG_UPDATE_CURRENT replaces its session. From API 31 a mutability flag is
        // mandatory.
        int requestCode = websiteId != null ? websiteId.hashCode() : 0;
        return PendingIntent.getActivity(context, requestCode, itNotification,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Uri getSoundUri(@NonNull final Context context) {
        return Uri.parse("android.resource://"
                + context.getApplicationContext().getPackageName()
                + "/" + ResourceStrings.getRawId(context, "crisp_chat_message_receive"));
    }

    /**
     * Interface definition for a callback receiving the notification token.
     */
    public interface TokenCallback {

        /**
         * Called when notification token is ready. It can be null and should be nullable handled.
         *
         * @param token notification token, if succeed; otherwise null
         */
        void onToken(@Nullable String token);
    }
}
