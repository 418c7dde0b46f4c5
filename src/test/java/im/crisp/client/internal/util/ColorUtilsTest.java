package im.crisp.client.internal.util;

import static org.junit.Assert.assertEquals;

import android.content.res.ColorStateList;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorUtilsTest {

    private static final int BLUE = 0xFF2196F3;

    @Test
    public void withAlphaKeepsRgbAndSetsTheAlphaByte() {
        assertEquals(0x802196F3, ColorUtils.withAlpha(BLUE, 0.5f));
        assertEquals(0x002196F3, ColorUtils.withAlpha(BLUE, 0f));
    }

    @Test
    public void alphaConvertsBetweenFloatAndByte() {
        assertEquals(31, ColorUtils.alphaToByte(0.12f));
        assertEquals(255, ColorUtils.alphaToByte(1f));
        assertEquals(128 / 255f, ColorUtils.byteToAlpha(128), 1e-6f);
    }

    @Test
    public void stateColorsHighlightPressedFocusedAndHoveredOnly() {
        ColorStateList colors = ColorUtils.buildStateColors(BLUE);
        assertEquals(0x1F2196F3, colors.getColorForState(
                new int[]{android.R.attr.state_pressed}, 0));
        assertEquals(0x1F2196F3, colors.getColorForState(
                new int[]{android.R.attr.state_focused}, 0));
        assertEquals(0x142196F3, colors.getColorForState(
                new int[]{android.R.attr.state_hovered}, 0));
        assertEquals(Color.TRANSPARENT, colors.getColorForState(
                new int[]{android.R.attr.state_enabled}, 0));
    }

    @Test
    public void singleColorStateListAppliesToEveryState() {
        ColorStateList colors = ColorUtils.singleColorStateList(BLUE);
        assertEquals(BLUE, colors.getColorForState(new int[]{android.R.attr.state_pressed}, 0));
        assertEquals(BLUE, colors.getDefaultColor());
    }
}
