package im.crisp.client.internal.util;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;

/**
 * Utilities for coloring buttons.
 */
public final class ButtonColors {

    /**
     * Highlight the pressed, focused and hovered states of the button with the specific color.
     *
     * @param button the button to color
     * @param color ARGB color of the states
     */
    public static void applyColor(@NonNull final MaterialButton button, @ColorInt final int color) {
        button.setRippleColor(ColorUtils.buildStateColors(color));
    }
}
