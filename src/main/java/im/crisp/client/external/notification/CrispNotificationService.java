package im.crisp.client.external.notification;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * <h1>CrispNotificationService</h1>
 * Listener for messages from Firebase Cloud Messaging (FCM) that shows chat notifications and
 * forwards registration token updates.
 *
 * @see CrispNotificationClient
 */
public final class CrispNotificationService extends FirebaseMessagingService {

    /**
     * Runs for every FCM intent before Firebase handles it. isCrispIntent also rewrites a chat
     * message's notification extras, so it must run before super.handleIntent.
     */
    @Override
    public void handleIntent(final Intent intent) {
        if (CrispNotificationClient.isCrispIntent(this, intent)
                && !CrispNotificationClient.isSessionExist(this, intent)) {
            // Chat intents whose session is not the saved one are dropped
            return;
        }
        super.handleIntent(intent);
    }

    /**
     * Called when message is received. Chat notifications are shown by
     * {@link CrispNotificationClient#handleNotification}, other messages are ignored.
     *
     * @param remoteMessage remote notification
     */
    @Override
    public void onMessageReceived(@NonNull final RemoteMessage remoteMessage) {
        // Messages from other senders are ignored here.
        if (!CrispNotificationClient.isCrispNotification(remoteMessage)) {
            return;
        }
        CrispNotificationClient.handleNotification(this, remoteMessage);
    }

    /**
     * Called when the FCM registration token is created or updated; forwards it through
     * {@link CrispNotificationClient#sendTokenToCrisp}.
     *
     * @param token notification token
     */
    @Override
    public void onNewToken(@NonNull final String token) {
        // Every new token goes through the storage check in sendTokenToCrisp.
        CrispNotificationClient.sendTokenToCrisp(this, token);
    }
}
