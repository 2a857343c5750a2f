/*
 * Forwards store callbacks to one TpmsSensorView. Readings for other sensor ids are dropped, and
 * matching readings and clear events are posted to the view. On clear, it rebinds the store's
 * current reading, or falls back to the paired-device name when there is none.
 */
package com.renvaren.dmdplayground.devices.tpms.ui;

import com.renvaren.dmdplayground.devices.tpms.SensorReading;
import com.renvaren.dmdplayground.devices.tpms.TpmsStore;

class SensorListenerAdapter implements TpmsStore.StoreListener {

    private final TpmsSensorView view;

    SensorListenerAdapter(TpmsSensorView view) {
        this.view = view;
    }

    @Override
    public void onReading(final SensorReading rd) {
        if (rd == null || !TpmsSensorView.getSensorId(view).equals(rd.sensorId)) return;
        view.post(() -> TpmsSensorView.applySensor(view, rd));
    }

    @Override
    public void onClear() {
        view.post(() -> {
            SensorReading rd = TpmsSensorView.getManager(view).getStore().get(TpmsSensorView.getSensorId(view));
            if (rd != null) TpmsSensorView.applySensor(view, rd);
            else TpmsSensorView.refreshName(view);
        });
    }
}
