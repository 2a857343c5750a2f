package com.renvaren.dmdplayground.devices.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Maintenance reminders kept with their service record and judged against the odometer. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceStoreTest {

    @Test
    public void servicedItemIsStoredAndItsUrgencyFollowsTheOdometer() {
        Context context = RuntimeEnvironment.getApplication();
        MaintenanceStore store = new MaintenanceStore(context);
        MaintenanceItem oil = MaintenanceItem.fromType(MaintenanceItem.ItemType.OIL_CHANGE, true, 12_000, System.currentTimeMillis());
        MaintenanceItem chain = MaintenanceItem.fromType(MaintenanceItem.ItemType.CHAIN_LUBE, true, 0, 0);
        store.addItem(oil);
        store.addItem(chain);
        store.updateService(chain.id, 12_000, 0);

        MaintenanceStore again = new MaintenanceStore(context);
        assertEquals(2, again.getItems().size());
        again.setCurrentKm(12_700);
        MaintenanceStatus top = MaintenanceStatus.mostUrgent(again.getItems(), again.getCurrentKm(), System.currentTimeMillis());
        assertEquals(chain.id, top.item.id);
        assertEquals(MaintenanceStatus.Urgency.SOON, top.urgency);
        assertSame(MaintenanceStatus.Urgency.DUE, MaintenanceStatus.oilChangeStatus(again.getItems(), 18_500, System.currentTimeMillis()).urgency);

        again.removeItem(chain.id);
        assertEquals(1, new MaintenanceStore(context).getItems().size());
    }
}
