/*
 * Component factory that swaps in a guarded subclass for the datatransport alarm receiver and
 * leaves every other receiver to CoreComponentFactory. BackendAlarmReceiver reads backendName and
 * priority from the query of the intent's data URI. It hands the broadcast to the library receiver
 * only if both values are present and priority parses as an int; otherwise it logs a warning and
 * drops the broadcast.
 */
package com.renvaren.dmdplayground;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.CoreComponentFactory;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

public class DmdComponentFactory extends CoreComponentFactory {

    @Override
    public BroadcastReceiver instantiateReceiver(ClassLoader cl, String className, Intent intent)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // Matches only this exact class name, so subclasses and other receivers fall through to
        // the default.
        if ("com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver".equals(className)) {
            return new BackendAlarmReceiver();
        }
        return super.instantiateReceiver(cl, className, intent);
    }

    public static boolean hasValidBackendAndPriority(String backendName, String priority) {
        if (backendName == null || priority == null) {
            return false;
        }
        try {
            // The parsed value is discarded, so only whether it parses counts: "2" passes, while
            // "high" or "" fails, and backendName may even be empty.
            Integer.parseInt(priority);
            return true;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    public static final class BackendAlarmReceiver extends AlarmManagerSchedulerBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String backendName = null;
            String priority = null;
            try {
                Uri data = intent != null ? intent.getData() : null;
                // getQueryParameter throws UnsupportedOperationException on opaque URIs, so those
                // are skipped and both values stay null.
                if (data != null && data.isHierarchical()) {
                    backendName = data.getQueryParameter("backendName");
                    priority = data.getQueryParameter("priority");
                }
            } catch (Throwable ignored) {
                // Keep delegating only if metadata looks valid
            }

            // A caught failure or any missing value leaves a null here, which sends the broadcast
            // down the drop path.
            if (!hasValidBackendAndPriority(backendName, priority)) {
                Log.w("DmdComponentFactory", "datatransport alarm with no backend/priority ignored (DMD Ops #2129)");
                return;
            }
            super.onReceive(context, intent);
        }
    }
}
