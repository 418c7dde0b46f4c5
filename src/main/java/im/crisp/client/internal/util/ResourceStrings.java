package im.crisp.client.internal.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RawRes;
import androidx.annotation.StringRes;

/**
 * Looks up the SDK's resources by name in the application's package, where they are merged.
 */
public final class ResourceStrings {

    /**
     * @param context Context
     * @param name string resource name
     * @return the string resource ID, or 0 if not found
     */
    @StringRes
    public static int getStringId(@NonNull final Context context, @NonNull final String name) {
        return getId(context, name, "string");
    }

    /**
     * @param context Context
     * @param name raw resource name
     * @return the raw resource ID, or 0 if not found
     */
    @RawRes
    public static int getRawId(@NonNull final Context context, @NonNull final String name) {
        return getId(context, name, "raw");
    }

    private static int getId(@NonNull final Context context, @NonNull final String name,
                             @NonNull final String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
