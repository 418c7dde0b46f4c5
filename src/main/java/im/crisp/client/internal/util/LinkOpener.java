package im.crisp.client.internal.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.widget.Toast;

import androidx.annotation.NonNull;

/**
 * Opens web links.
 */
public final class LinkOpener {

    /**
     * Returns true only when an activity was started for an http or https link. Any other scheme,
     * or no handler, shows a toast and returns false.
     */
    public static boolean openLink(@NonNull final Context context,
                                   @NonNull final String linkUri) {
        Uri uri = Uri.parse(linkUri).normalizeScheme();
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            // HTTP scheme, open URL in a browser
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Identify the calling application to the browser
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
            // Start the activity if available
            try {
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException | SecurityException ignore) {
                // No browser available, fallback to a Toast
            }
        }
        // No valid application to open the URL for the specific scheme
        // Fallback Toast message
        Toast.makeText(context,
                ResourceStrings.getStringId(context, "crisp_link_open_failure"),
                Toast.LENGTH_LONG).show();
        return false;
    }
}
