package im.crisp.client.internal.storage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

/**
 * Stores the version of each website's notification channel, in the application's shared
 * preferences so it outlives a restart.
 */
public final class ChannelStorage {

    private static final String PREFERENCES_NAME = "chat_sdk_channel";
    private static final String KEY_VERSION_PREFIX = "channel_version_";

    /**
     * One instance per application context.
     */
    private static ChannelStorage instance = null;

    @NonNull
    private final Context context;

    @NonNull
    private final SharedPreferences preferences;

    private ChannelStorage(@NonNull final Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized ChannelStorage getInstance(@NonNull final Context context) {
        final Context applicationContext = context.getApplicationContext();
        if (instance == null || instance.context != applicationContext) {
            instance = new ChannelStorage(applicationContext);
        }
        return instance;
    }

    /**
     * @param websiteId website ID
     * @return the version of the website's notification channel, 0 if never created
     */
    public int getChannelVersion(@NonNull final String websiteId) {
        return preferences.getInt(KEY_VERSION_PREFIX + websiteId, 0);
    }

    public void setChannelVersion(@NonNull final String websiteId, final int version) {
        preferences.edit().putInt(KEY_VERSION_PREFIX + websiteId, version).apply();
    }
}
