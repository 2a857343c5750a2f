/*
 * Turns choices made in CameraOptionsPanel into Insta360Client settings and keeps the panel and
 * camera UI in step with the client. Choosing an option sets capture mode and the HDR flag, then
 * refreshes the UI straight away. Choosing a lens rebuilds the panel only inside the runnable
 * handed to setLens. That runnable reads the mode list, HDR support and persisted mode back from
 * the client.
 */
package com.renvaren.dmdplayground;

import static com.renvaren.dmdplayground.MapScreen.*;

import com.renvaren.dmdplayground.devices.camera.insta360.CameraLens;
import com.renvaren.dmdplayground.devices.camera.insta360.CaptureMode;
import com.renvaren.dmdplayground.devices.camera.insta360.Insta360Client;
import com.renvaren.dmdplayground.devices.camera.insta360.ModeListBuilder;
import com.renvaren.dmdplayground.devices.camera.insta360.ui.CameraOptionsPanel;

// Applies option and lens choices from the camera panel, then refreshes the camera UI.
public class CameraSessionListener implements CameraOptionsPanel.OptionListener {
    public final MapScreen mapScreen;
    public final Insta360Client client;
    public final CameraOptionsPanel panel;

    public CameraSessionListener(MapScreen mapScreen, Insta360Client client, CameraOptionsPanel panel) {
        this.mapScreen = mapScreen;
        this.client = client;
        this.panel = panel;
    }

    @Override
    public void onOptionSelected(CameraOptionsPanel.OptionItem item) {
        client.setCaptureMode(item.mode);
        client.setHdrRecordEnabled(item.enabled);
        refreshCameraUi(mapScreen);
    }

    @Override
    public void onModeSelected(CameraLens lens) {
        client.setLens(lens, () -> {
            CaptureMode last = client.getPersistedCaptureMode();
            // HDR shows as on only when the client reports HDR recording enabled and the persisted
            // mode is RECORD_NORMAL; any other persisted mode shows it off.
            panel.updateOptions(
                    ModeListBuilder.buildItems(getHostContext(mapScreen),
                            client.getCaptureModes(), client.isHdrVideoSupported()),
                    last,
                    client.isHdrRecordEnabled() && last == CaptureMode.RECORD_NORMAL);
            refreshCameraUi(mapScreen);
        });
    }
}
