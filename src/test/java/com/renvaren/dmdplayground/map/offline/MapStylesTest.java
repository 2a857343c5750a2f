package com.renvaren.dmdplayground.map.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvaren.dmdplayground.map.offline.MapStyles.ColorScheme;
import com.renvaren.dmdplayground.map.offline.ThemeUtils.MapTheme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Map appearance, the colour-blind schemes written into the render theme. */
@RunWith(RobolectricTestRunner.class)
public class MapStylesTest {

    private static final String THEME = "<rendertheme version=\"1\" map-background=\"#F8F8F8\">\n"
            + "<style-line id=\"stripe:red\" stroke=\"#00000000\" stipple=\"8\" stipple-stroke=\"#FFFF0000\"/>\n"
            + "<style-line id=\"stripe:red:bridge\" stroke=\"#00000000\" stipple-stroke=\"#FFFF0000\"/>\n"
            + "<style-line id=\"dmd2_track_grade5\" stroke=\"#FF990000\" width=\"2\"/>\n"
            + "</rendertheme>";

    @Test
    public void redGreenSchemeRecoloursStripesBridgesAndTracks() {
        String themed = MapStyles.applyScheme(THEME, ColorScheme.RED_GREEN, MapTheme.LIGHT);
        assertTrue(themed.contains("id=\"dmd2_track_grade5\" stroke=\"#FF3B1800\""));
        assertEquals(Integer.valueOf(MapStyles.dimColor(0xFFD15F0B, 0.75f)),
                StyleRecolorer.findStippleColour(themed, "stripe:red:bridge"));

        int[] palette = MapStyles.stripeColors(THEME, ColorScheme.RED_GREEN, MapTheme.DARK);
        assertEquals(0xFFF8F8F8, palette[0]);
        assertEquals(0xFFDE6429, palette[1]);
        // no stripe line for the other keys: their slots stay empty
        assertEquals(0, palette[2]);
    }

    @Test
    public void standardSchemeAndUnknownLinesLeaveTheThemeAlone() {
        assertEquals(THEME, MapStyles.applyScheme(THEME, ColorScheme.STANDARD, MapTheme.HC));
        assertEquals(THEME, StyleRecolorer.recolourStyleLine(THEME, "stripe:blue", "#FF000000"));
        assertEquals(ColorScheme.STANDARD, ColorScheme.fromKey("nope"));
        assertNull(StyleRecolorer.parseColour("red"));
        assertEquals(Integer.valueOf(0xFF112233), StyleRecolorer.parseColour("#112233"));
    }
}
