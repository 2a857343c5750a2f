package com.renvaren.dmdplayground;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Intent;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's component factory puts its guarded receiver in place of the datatransport alarm
 *  receiver, which lets only alarms that name a backend and a numeric priority through. */
@RunWith(RobolectricTestRunner.class)
public class DmdComponentFactoryTest {

    @Test
    public void datatransportAlarmsGoThroughTheGuardedReceiver() throws Exception {
        DmdComponentFactory factory = new DmdComponentFactory();
        ClassLoader loader = getClass().getClassLoader();
        BroadcastReceiver alarms = factory.instantiateReceiver(loader,
                AlarmManagerSchedulerBroadcastReceiver.class.getName(), new Intent());
        assertTrue(alarms instanceof DmdComponentFactory.BackendAlarmReceiver);
        BroadcastReceiver other = factory.instantiateReceiver(loader, AppWidgetProvider.class.getName(), new Intent());
        assertFalse(other instanceof DmdComponentFactory.BackendAlarmReceiver);

        assertTrue(DmdComponentFactory.hasValidBackendAndPriority("cct", "2"));
        assertFalse(DmdComponentFactory.hasValidBackendAndPriority("cct", "abc"));
        assertFalse(DmdComponentFactory.hasValidBackendAndPriority(null, "2"));
        assertFalse(DmdComponentFactory.hasValidBackendAndPriority("cct", null));
    }
}
