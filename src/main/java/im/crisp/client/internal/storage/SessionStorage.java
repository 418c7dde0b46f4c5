package im.crisp.client.internal.storage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;

/**
 * Stores the push token, the current website and the session joined by each website, in the
 * application's shared preferences so they outlive a restart.
 */
public final class SessionStorage {

    private static final String PREFERENCES_NAME = "chat_sdk_session";
    private static final String KEY_PUSH_TOKEN = "push_token";
    private static final String KEY_WEBSITE_ID = "website_id";
    private static final String KEY_SESSION_ID_PREFIX = "session_id_";

    /**
     * One instance per application context.
     */
    private static SessionStorage instance = null;

    @NonNull
    private final Context context;

    @NonNull
    private final SharedPreferences preferences;

    private SessionStorage(@NonNull final Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SessionStorage getInstance(@NonNull final Context context) {
        final Context applicationContext = context.getApplicationContext();
        if (instance == null || instance.context != applicationContext) {
            instance = new SessionStorage(applicationContext);
        }
        return instance;
    }

    /**
     * Save the push token.
     *
     * @param token notification token
     * @return true if the token differs from the saved one and is saved, false otherwise
     */
    public boolean updatePushToken(@NonNull final String token) {
        if (token.equals(preferences.getString(KEY_PUSH_TOKEN, null))) {
            return false;
        }
        preferences.edit().putString(KEY_PUSH_TOKEN, token).apply();
        return true;
    }

    /**
     * @return the current website ID, or null if none
     */
    @Nullable
    public String getWebsiteId() {
        return preferences.getString(KEY_WEBSITE_ID, null);
    }

    public void setWebsiteId(@NonNull final String websiteId) {
        preferences.edit().putString(KEY_WEBSITE_ID, websiteId).apply();
    }

    /**
     * @param websiteId website ID
     * @return the saved session of the website, or null if none
     */
    @Nullable
    public SessionJoinedEvent getSession(@NonNull final String websiteId) {
        final String sessionId = preferences.getString(KEY_SESSION_ID_PREFIX + websiteId, null);
        return sessionId != null ? new SessionJoinedEvent(sessionId) : null;
    }

    /**
     * Save the session joined by the website's chat.
     *
     * @param websiteId website ID
     * @param session joined session
     */
    public void setSession(@NonNull final String websiteId,
                           @NonNull final SessionJoinedEvent session) {
        preferences.edit()
                .putString(KEY_SESSION_ID_PREFIX + websiteId, session.getSessionId())
                .apply();
    }

    /**
     * @return the saved session of the current website, or null if none
     */
    @Nullable
    public SessionJoinedEvent getCurrentSession() {
        final String websiteId = getWebsiteId();
        return websiteId != null ? getSession(websiteId) : null;
    }
}
