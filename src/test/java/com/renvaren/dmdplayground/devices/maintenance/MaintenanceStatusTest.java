package com.renvaren.dmdplayground.devices.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

/** Service intervals by distance and by months, and which item is most urgent. */
public class MaintenanceStatusTest {

    private static final long DAY = 86_400_000L;

    @Test
    public void kmIntervalWarnsInItsLastFifthCappedAtFiveHundred() {
        MaintenanceItem oil = MaintenanceItem.fromType(MaintenanceItem.ItemType.OIL_CHANGE, true, 10_000, 0);
        oil.months = 0;
        assertEquals(MaintenanceStatus.Urgency.OK, MaintenanceStatus.evaluate(oil, 15_499, 0).urgency);
        MaintenanceStatus soon = MaintenanceStatus.evaluate(oil, 15_500, 0);
        assertEquals(MaintenanceStatus.Urgency.SOON, soon.urgency);
        assertEquals(500, soon.kmLeft, 1e-9);
        assertEquals(MaintenanceStatus.Urgency.DUE, MaintenanceStatus.evaluate(oil, 16_000, 0).urgency);

        MaintenanceItem chain = MaintenanceItem.fromType(MaintenanceItem.ItemType.CHAIN_LUBE, true, 0, 0);
        assertEquals(MaintenanceStatus.Urgency.OK, MaintenanceStatus.evaluate(chain, 639, 0).urgency);
        assertEquals(MaintenanceStatus.Urgency.SOON, MaintenanceStatus.evaluate(chain, 640, 0).urgency);
    }

    @Test
    public void milesDefaultsAreStoredInKilometres() {
        MaintenanceItem oil = MaintenanceItem.fromType(MaintenanceItem.ItemType.OIL_CHANGE, false, -5, 0);
        assertEquals(6437.376, oil.km, 1e-9);
        assertEquals(0, oil.kmSince, 0);
    }

    @Test
    public void monthIntervalTakesTheWorseUrgencyAndGoesOverdue() {
        long serviced = 1_700_000_000_000L;
        MaintenanceItem fluid = MaintenanceItem.fromType(MaintenanceItem.ItemType.BRAKE_FLUID, true, 0, serviced);
        long due = MaintenanceStatus.addMonths(serviced, 24);
        assertEquals(MaintenanceStatus.Urgency.OK, MaintenanceStatus.evaluate(fluid, 0, due - 15 * DAY).urgency);
        assertEquals(MaintenanceStatus.Urgency.SOON, MaintenanceStatus.evaluate(fluid, 0, due - 14 * DAY).urgency);
        MaintenanceStatus late = MaintenanceStatus.evaluate(fluid, 0, due + 3_600_000L);
        assertEquals(MaintenanceStatus.Urgency.DUE, late.urgency);
        assertEquals(-1, late.daysLeft);
        assertTrue(late.isOverdue());

        MaintenanceItem service = MaintenanceItem.fromType(MaintenanceItem.ItemType.SERVICE, true, 0, serviced);
        MaintenanceStatus both = MaintenanceStatus.evaluate(service, 100, MaintenanceStatus.addMonths(serviced, 12));
        assertEquals("km fine, date due", MaintenanceStatus.Urgency.DUE, both.urgency);
    }

    @Test
    public void mostUrgentIsTheSmallestFractionLeft() {
        MaintenanceItem tyre = MaintenanceItem.fromType(MaintenanceItem.ItemType.TYRE_REAR, true, 0, 0);
        tyre.months = 0;
        MaintenanceItem chain = MaintenanceItem.fromType(MaintenanceItem.ItemType.CHAIN_KIT, true, 0, 0);
        MaintenanceStatus top = MaintenanceStatus.mostUrgent(Arrays.asList(chain, tyre), 6000, 0);
        assertSame(tyre, top.item);
        assertFalse(MaintenanceStatus.isMoreUrgent(top, top));
    }
}
