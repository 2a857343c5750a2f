package com.renvaren.dmdplayground.views;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.osm.ImproveMapController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The road card: a stored OSM pair is read back under its menu, in the wording of the rider's vehicle. */
@RunWith(RobolectricTestRunner.class)
public class TrackAttributesTest {

    @After
    public void forgetTheController() { ImproveMapController.instance = null; }

    @Test
    public void aStoredPairIsLabelledFromItsMenuInTheVehiclesWording() {
        Context c = RuntimeEnvironment.getApplication();
        ImproveMapController.instance = null;
        // Every access key shares the one sign category; a value with no menu entry shows as written.
        assertEquals(c.getString(R.string.improve_map_cat_sign), TrackAttributes.getLabel(c, "motorcycle"));
        assertEquals(c.getString(R.string.improve_map_sign_no_motorcycles), TrackAttributes.getTagLabel(c, "motorcycle", "no"));
        assertEquals("very rough", TrackAttributes.getTagLabel(c, "surface", "very_rough"));
        assertEquals("lanes", TrackAttributes.getLabel(c, "lanes"));

        assertEquals(c.getString(R.string.improve_map_smooth_bad), TrackAttributes.getTagLabel(c, "smoothness", "bad"));
        ImproveMapController.getInstance(c).setVehicleFamily("four_wheels");
        assertEquals(c.getString(R.string.improve_map_smooth_car_bad), TrackAttributes.getTagLabel(c, "smoothness", "bad"));
    }
}
