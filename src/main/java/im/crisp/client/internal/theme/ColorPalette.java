package im.crisp.client.internal.theme;

import android.content.Context;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import im.crisp.client.R;

/**
 * Colors of the SDK's theme.
 */
public final class ColorPalette {

    /**
     * Theme colors, each backed by a color resource.
     */
    public enum ThemeColor {

        BLUE(R.color.crisp_theme_blue_regular);

        @ColorRes
        private final int regularRes;

        ThemeColor(@ColorRes final int regularRes) {
            this.regularRes = regularRes;
        }

        /**
         * @param context Context
         * @return the regular shade of this color
         */
        @ColorInt
        public int getRegular(@NonNull final Context context) {
            return ContextCompat.getColor(context, regularRes);
        }
    }
}
