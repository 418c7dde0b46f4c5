package im.crisp.client.internal.util;

import android.content.res.ColorStateList;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

/**
 * Utilities for handling colors.
 */
public final class ColorUtils {

    /**
     * Replace the alpha of a color.
     *
     * @param color ARGB color
     * @param alpha new alpha value between 0f and 1f
     * @return the color with the new alpha
     */
    @ColorInt
    public static int withAlpha(@ColorInt final int color, final float alpha) {
        // Keeps the RGB channels and replaces only the alpha. For example, 0xFF2196F3 with 0.5f
        // gives alpha round(127.5) = 128, which is 0x802196F3.
        return Color.argb(
                alphaToByte(alpha),
                Color.red(color),
                Color.green(color),
                Color.blue(color)
        );
    }

    /**
     * Convert float alpha to its equivalent byte value.
     *
     * @param alpha alpha value in between 0f and 1f
     * @return byte value of the alpha between 0 and 255
     */
    public static int alphaToByte(float alpha) {
        // Not clamped: inputs outside 0f..1f give values outside 0..255. For example, 0.12f gives
        // round(30.6) = 31.
        return Math.round(alpha * 255.0f);
    }

    /**
     * Convert byte alpha to its equivalent decimal value.
     *
     * @param alpha byte alpha value between 0 and 255
     * @return decimal value between 0f and 1f
     */
    public static float byteToAlpha(int alpha) {
        // For example, 128 gives about 0.502f.
        return alpha / 255.0f;
    }

    /**
     * Build a single color state list for the specific color.
     *
     * @param color a single color to apply to the color state
     * @return a single-color state list
     */
    @NonNull
    public static ColorStateList singleColorStateList(@ColorInt final int color) {
        // An empty state set matches every state, so the single color applies always.
        return new ColorStateList(
                new int[][]{
                        new int[]{}
                },
                new int[]{
                        color
                }
        );
    }

    /**
     * Build a state list for the specific color, highlighting pressed, focused and hovered
     * states and transparent otherwise.
     *
     * @param themeColorArgb a color to apply to the color state
     * @return color-state list
     */
    @NonNull
    public static ColorStateList buildStateColors(@ColorInt int themeColorArgb) {
        // 0.12f gives alpha 31 and 0.08f gives alpha 20. Pressed and focused use the first,
        // hovered uses the second.
        final int pressedArgb = withAlpha(themeColorArgb, 0.12f);
        final int hoveredArgb = withAlpha(themeColorArgb, 0.08f);
        // ColorStateList picks the first matching state set. The empty set matches everything, so
        // it must stay last.
        final int[][] states = new int[][] {
                new int[] { android.R.attr.state_pressed },
                new int[] { android.R.attr.state_focused },
                new int[] { android.R.attr.state_hovered },
                new int[] {},
        };
        final int[] colors = new int[] {
                pressedArgb,
                pressedArgb,
                hoveredArgb,
                Color.TRANSPARENT // Stateless, default
        };
        return new ColorStateList(states, colors);
    }
}
