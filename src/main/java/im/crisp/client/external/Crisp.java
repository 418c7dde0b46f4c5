package im.crisp.client.external;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.storage.SessionStorage;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * <h1>Crisp</h1>
 * Entry point of the chat SDK.
 * <p></p>
 * 1. Call {@link #configure(Context, String)} once, from the application, to set the website.
 * <p></p>
 * 2. Push tokens given to {@link #sendPushToken(String)} are sent to the chat service for the
 * current website and session.
 */
public final class Crisp {

    private static final String BASE_URL = "https://client.chatservice.example";

    private static final String PATH_PUSH_TOKEN = "/push/token";

    /**
     * Manifest meta-data key. When set, its URL replaces {@link #BASE_URL}.
     */
    private static final String META_BASE_URL = "chat_sdk_base_url";

    @Nullable
    private static Context applicationContext = null;

    /**
     * Configure the SDK for the specific website.
     *
     * @param context Context
     * @param websiteId the website ID, saved as the current website
     */
    public static void configure(@NonNull final Context context, @NonNull final String websiteId) {
        applicationContext = context.getApplicationContext();
        SessionStorage.getInstance(applicationContext).setWebsiteId(websiteId);
    }

    /**
     * Send the push token of the current website and session to the chat service, off the main
     * thread.
     *
     * @param token notification token
     */
    public static void sendPushToken(@NonNull final String token) {
        final Context context = applicationContext;
        if (context == null) {
            Log.w("ChatSdk", "Push token not sent: configure was not called");
            return;
        }
        SessionStorage sessionStorage = SessionStorage.getInstance(context);
        SessionJoinedEvent sessionJoinedEvent = sessionStorage.getCurrentSession();
        final JSONObject body = new JSONObject();
        try {
            // A null value leaves the key out.
            body.put("website_id", sessionStorage.getWebsiteId());
            body.put("session_id", sessionJoinedEvent != null
                    ? sessionJoinedEvent.getSessionId() : null);
            body.put("token", token);
        } catch (JSONException e) {
            // Will never happen with string values
            return;
        }
        final String url = getBaseUrl(context) + PATH_PUSH_TOKEN;
        new Thread(() -> post(url, body.toString())).start();
    }

    private static void post(@NonNull final String url, @NonNull final String json) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.w("ChatSdk", "Sending push token failed with HTTP " + responseCode);
            }
        } catch (IOException e) {
            Log.w("ChatSdk", "Sending push token failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @NonNull
    private static String getBaseUrl(@NonNull final Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String baseUrl = metaData != null ? metaData.getString(META_BASE_URL) : null;
            return baseUrl != null ? baseUrl : BASE_URL;
        } catch (PackageManager.NameNotFoundException e) {
            // The own package should always be found
            return BASE_URL;
        }
    }
}
