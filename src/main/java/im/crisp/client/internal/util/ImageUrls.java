package im.crisp.client.internal.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Utilities for Image URLs.
 */
public final class ImageUrls {

    /**
     * Different avatar types.
     */
    public enum AvatarType {

        /**
         * These values become the type segment of the avatar URL path.
         */
        OPERATOR("operator"),
        VISITOR("visitor"),
        WEBSITE("website");

        private final String value;

        AvatarType(@NonNull final String value) {
            this.value = value;
        }

        @NonNull
        private String getValue() {
            return value;
        }
    }

    private static final String BASE_URL = "https://image.chatservice.example";

    private static final int DEFAULT_SIZE = 200;

    private static final String UNKNOWN = "unknown";

    /**
     * Charset name for URLEncoder. UTF-8 is always supported by Java, so the
     * UnsupportedEncodingException branches below cannot run.
     */
    private static final String ENCODING = StandardCharsets.UTF_8.name();

    /**
     * Generate an avatar URL from the given name.
     *
     * @param type avatar type
     * @param id avatar owner ID
     * @param name avatar owner name
     * @return a valid uri for loading avatar
     */
    @NonNull
    public static String avatarUrl(@NonNull final AvatarType type,
                                   @NonNull final String id,
                                   @Nullable final String name) {
        return avatarUrl(type, id, name, DEFAULT_SIZE);
    }

    /**
     * Generate an avatar URL from the given name.
     *
     * @param type avatar type
     * @param id avatar owner ID
     * @param name avatar owner name
     * @param size the avatar output size
     * @return a valid uri for loading avatar
     */
    @NonNull
    public static String avatarUrl(@NonNull final AvatarType type,
                                   @NonNull final String id,
                                   @Nullable final String name,
                                   final int size) {
        String avatarName;
        try {
            // The name is URL-encoded because it goes into the query, and a null name becomes
            // "unknown". Type and id are inserted without encoding.
            avatarName = name != null ? URLEncoder.encode(name, ENCODING) : UNKNOWN;
        } catch (UnsupportedEncodingException e) {
            // Will never happen
            avatarName = UNKNOWN;
        }
        // For example, OPERATOR, id "abc" and name "Jo Doe" at the default size give BASE_URL +
        // "/avatar/operator/abc/200/?avatar=Jo+Doe".
        return BASE_URL + "/avatar/" + type.getValue() + '/' + id + '/' + size + "/?avatar=" + avatarName;
    }

    /**
     * Resize the specific image.
     *
     * @param originalUrl the image to resize
     * @param width new width in pixel
     * @param height new height in pixel
     * @return the resized image URL, or the original URL if it can not be encoded
     */
    @NonNull
    public static String resizeUrl(@NonNull final String originalUrl,
                                     final int width,
                                     final int height) {
        String encodedOriginalUrl;
        try {
            // The whole URL is encoded so its own '?', '&' and '=' stay inside the url parameter.
            // For example, "a?b=1" becomes "a%3Fb%3D1".
            encodedOriginalUrl = URLEncoder.encode(originalUrl, ENCODING);
        } catch (UnsupportedEncodingException e) {
            // It will never happen
            return originalUrl;
        }
        return BASE_URL + "/process/resize/?"
                + "url=" + encodedOriginalUrl
                + "&width=" + width
                + "&height=" + height;
    }

    /**
     * Get the original image.
     *
     * @param encodedOriginalUrl the encoded image URL
     * @return the original image URL
     */
    @NonNull
    public static String originalUrl(@NonNull final String encodedOriginalUrl) {
        // The argument must already be encoded; unlike resizeUrl, no encoding is done here.
        return BASE_URL + "/process/original/?url=" + encodedOriginalUrl;
    }

    /**
     * Check if the specific drawable is a real, non-animated image.
     *
     * @param drawable the drawable to check
     * @return true if this is a real image, false otherwise
     */
    public static boolean isRealDrawable(@NonNull final Drawable drawable) {
        // GIFs are excluded. A size of 1 or less, including the -1 a drawable reports when it has
        // no intrinsic size, counts as a placeholder.
        return !(drawable instanceof GifDrawable)
                && drawable.getIntrinsicHeight() > 1
                && drawable.getIntrinsicWidth() > 1;
    }

    /**
     * Check if the specific bitmap is a real bitmap or fake.
     *
     * @param bitmap the bitmap to check
     * @return true if this is a real image, false otherwise
     */
    public static boolean isRealBitmap(@NonNull final Bitmap bitmap) {
        // A bitmap with a side of 1 pixel or less counts as a placeholder.
        return bitmap.getHeight() > 1 && bitmap.getWidth() > 1;
    }
}
