package com.renvaren.dmd2launcher.Database;

import static org.junit.Assert.assertEquals;

import com.renvaren.dmd2launcher.Database.entity.EntityLocations;
import com.renvaren.dmd2launcher.Database.entity.EntityObdErrors;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The legacy database on DbRoom_Impl's tables: the trouble codes the rider ignores, and saved
 *  locations with their show-on-map flag. */
@RunWith(RobolectricTestRunner.class)
public class DbInstanceTest {

    @Test
    public void ignoredTroubleCodesAreStoredAndReleased() {
        DbInstance.getInstance().init(RuntimeEnvironment.getApplication());
        DbInstance.getInstance().getObdErrorsDb().insert(new EntityObdErrors("P0301"));
        DbInstance.getInstance().getObdErrorsDb().insert(new EntityObdErrors("P0420"));
        DbInstance.getInstance().getObdErrorsDb().deleteByError("P0301");
        List<EntityObdErrors> ignored = DbInstance.getInstance().getObdErrorsDb().getAllErrors();
        assertEquals(1, ignored.size());
        assertEquals("P0420", ignored.get(0).getErrorToIgnore());
    }

    @Test
    public void onlyLocationsShownOnTheMapAreListedForIt() {
        DbInstance.getInstance().init(RuntimeEnvironment.getApplication());
        EntityLocations home = new EntityLocations();
        home.setTitle("Home");
        home.setLatitude(45.5);
        home.setLongitude(9.2);
        home.setShowOnMap(true);
        DbInstance.getInstance().getLocationsDb().insert(home);
        EntityLocations camp = new EntityLocations();
        camp.setTitle("Camp");
        DbInstance.getInstance().getLocationsDb().insert(camp);
        List<EntityLocations> shown = DbInstance.getInstance().getLocationsDb().getAllLocationsShownOnMap();
        assertEquals(1, shown.size());
        assertEquals("Home", shown.get(0).getTitle());
        assertEquals(45.5, shown.get(0).getLatitude(), 1e-9);
        DbInstance.getInstance().getLocationsDb().updateShowOnMap(false, shown.get(0).getId());
        assertEquals(0, DbInstance.getInstance().getLocationsDb().getAllLocationsShownOnMap().size());
    }
}
