package com.renvaren.dmdplayground.map.gpx;

import static org.junit.Assert.assertEquals;

import com.renvaren.dmdplayground.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A GPX waypoint's {@code <sym>} picks its map pin. */
@RunWith(RobolectricTestRunner.class)
public class GpxSymbolUtilsTest {

    @Test
    public void symbolsResolveByAliasThenByNeedle() {
        assertEquals(R.drawable.gpx_pin_gas_station, GpxSymbolUtils.getDrawableForSym("Gas_Station"));
        assertEquals("an exact alias beats the needles", R.drawable.gpx_pin_lake,
                GpxSymbolUtils.getDrawableForSym("River or Lake Side"));
        assertEquals("needle order", R.drawable.gpx_pin_parking, GpxSymbolUtils.getDrawableForSym("truck parking"));
        assertEquals(R.drawable.gpx_pin_other, GpxSymbolUtils.getDrawableForSym(null));
        assertEquals(R.drawable.gpx_pin_other, GpxSymbolUtils.getDrawableForSym("zzz"));
    }
}
